package org.velvolor.sportapp.classes;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base for caches kept in a named subdirectory of the app cache directory, with files keyed by the
 * MD5 of their URL.
 */
public abstract class FileCache
{
    private final static String INDIVIDUAL_DIR_NAME = "uil-images";
    private File cacheDir;

    protected FileCache(String cacheDirectoryName) {
        File cacheDirectory = getCacheDirectory(SportAppApplication.getAppContext());

        // The mkdirs result is ignored, so later writes fail if the directory could not be made.
        cacheDir = new File(cacheDirectory.getAbsolutePath() + "/" + cacheDirectoryName);
        if(!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public File getCacheDirectory() {
        return cacheDir;
    }

    /**
     * Only builds the path; the file may not exist yet. Hashing keeps any URL usable as a file
     * name.
     */
    public File getFile(String url){
        return new File(cacheDir.getAbsolutePath() + "/" + SportApp.md5(url));
    }

    public boolean deleteFile(String url) {
        File f = getFile(url);
        if (f != null && f.exists()) {
            return f.delete();
        }
        return false;
    }

    public boolean deleteFile(File f) {
        return f.delete();
    }

    /**
     * Deletes plain files not modified within expiration_time milliseconds, e.g. 86400000 drops
     * anything older than a day.
     */
    public void deleteFiles(long expiration_time) {
        File[] files = cacheDir.listFiles();
        if (files == null) return;
        Long currentTime = System.currentTimeMillis();
        for (File f : files) {
            if (!f.isDirectory()) {
                if (currentTime - f.lastModified() > expiration_time) {
                    deleteFile(f);
                }
            }
        }
    }

    public static File getCacheDirectory(Context context) {
        return getCacheDirectory(context, true);
    }

    /**
     * Tries external storage first, then the internal cache, then a path built from the package
     * name, so a directory is always returned.
     */
    public static File getCacheDirectory(Context context, boolean preferExternal) {
        File appCacheDir = null;
        String externalStorageState;
        try {
            externalStorageState = Environment.getExternalStorageState();
        } catch (NullPointerException e) {
            externalStorageState = "";
        }
        if (preferExternal && Environment.MEDIA_MOUNTED.equals(externalStorageState) && hasExternalStoragePermission(context)) {
            appCacheDir = getExternalCacheDir(context);
        }
        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }
        if (appCacheDir == null) {
            String cacheDirPath = "/data/data/" + context.getPackageName() + "/cache/";
            appCacheDir = new File(cacheDirPath);
        }
        return appCacheDir;
    }

    /**
     * Returns the "uil-images" subdirectory of the application cache directory, creating it if needed.
     * Falls back to the application cache directory itself if the subdirectory can't be created.
     *
     * @param context Application context
     * @return Cache {@link File directory}
     */
    public static File getIndividualCacheDirectory(Context context) {
        File cacheDir = getCacheDirectory(context);
        File individualCacheDir = new File(cacheDir, INDIVIDUAL_DIR_NAME);
        if (individualCacheDir.exists() || individualCacheDir.mkdir()) {
            cacheDir = individualCacheDir;
        }
        return cacheDir;
    }

    /**
     * Returns specified application cache directory. Cache directory will be created on SD card by defined path if card is mounted and app has appropriate permission. Else - Android defines
     * cache directory on device's file system.
     *
     * @param context  Application context
     * @param cacheDir Cache directory path (e.g.: "AppCacheDir", "AppDir/cache/images")
     * @return Cache {@link File directory}
     */
    public static File getOwnCacheDirectory(Context context, String cacheDir) {
        File appCacheDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && hasExternalStoragePermission(context)) {
            appCacheDir = new File(Environment.getExternalStorageDirectory(), cacheDir);
        }
        if (appCacheDir == null || (!appCacheDir.exists() && !appCacheDir.mkdirs())) {
            appCacheDir = context.getCacheDir();
        }
        return appCacheDir;
    }

    /**
     * Returns application cache directory on external storage
     * <i>("/Android/data/[app_package_name]/cache")</i>, creating it if needed. Returns null if it can't be created.
     *
     * @param context Application context
     * @return Cache {@link File directory}, or null
     */
    private static File getExternalCacheDir(Context context) {
        File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
        File appCacheDir = new File(new File(dataDir, context.getPackageName()), "cache");
        if (!appCacheDir.exists()) {
            if (!appCacheDir.mkdirs()) {
                return null;
            }
            try {
                // The .nomedia marker keeps media scanners out of the cache; failing to create it
                // is not fatal.
                new File(appCacheDir, ".nomedia").createNewFile();
            } catch (IOException e) {
            }
        }
        return appCacheDir;
    }

    private static final String copyCacheDirectory = "copy-cache/";

    /**
     * Returns null when the directory can't be made, and both copy and deleteCopyFiles then fail.
     */
    private static File getCopyCacheDir(Context context) {
        File appCacheDir = new File(getCacheDirectory(context, true), copyCacheDirectory);
        if (!appCacheDir.exists()) {
            if (!appCacheDir.mkdirs()) {
                return null;
            }
            try {
                new File(appCacheDir, ".nomedia").createNewFile();
            } catch (IOException e) {
            }
        }
        return appCacheDir;
    }

    private static final String EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Checks whether the app holds the external storage write permission.
     * @param context Used to check the permission.
     * @return Whether the permission is granted by the system.
     */
    public static boolean hasExternalStoragePermission(Context context) {
        int perm = context.checkCallingOrSelfPermission(EXTERNAL_STORAGE_PERMISSION);
        return perm == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Keeps one copy at a time: earlier copies are cleared before the new file is written.
     */
    public static File copy(Context context, File inputFile, String filename) throws IOException {
        deleteCopyFiles(context);

        File copyFile = new File(getCopyCacheDir(context) + "/" + filename);

        // Streams in 1 KB chunks; both streams are closed, also on an IOException.
        try (FileInputStream input = new FileInputStream(inputFile);
             FileOutputStream output = new FileOutputStream(copyFile)) {
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) != -1) {
                output.write(buf, 0, bytesRead);
            }
        }

        return copyFile;
    }

    public static void deleteCopyFiles(Context context) {
        // listFiles returns null when the directory is unreadable, which is treated as empty.
        File[] files = getCopyCacheDir(context).listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory()) continue;
            f.delete();
        }
    }


}
