package org.velvolor.sportapp.classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This is the singleton image cache kept under "images": an image is downloaded once into the
 * cache, then read from its file.
 */
public class ImageCache extends FileCache {
    private static ImageCache ourInstance = new ImageCache();

    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    public interface ImageCacheListener {
        void onSuccess(String url, Bitmap bitmap);

        void onFailed(String url);
    }

    public static ImageCache getInstance() {
        return ourInstance;
    }

    protected ImageCache() {
        super("images");
    }

    /**
     * The listener is called on the main thread; a file that does not decode gives a null bitmap.
     */
    public void loadImage(final String url, final ImageCacheListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = getFile(url);
                final boolean loaded = file.exists() || Downloader.download(url, file);
                final Bitmap bitmap = loaded ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded)
                            listener.onSuccess(url, bitmap);
                        else
                            listener.onFailed(url);
                    }
                });
            }
        });
    }
}
