package org.velvolor.sportapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.velvolor.sportapp.classes.EntriesDatabase;
import org.velvolor.sportapp.classes.HttpRequest;
import org.velvolor.sportapp.classes.User;

/** Test helpers: waiting for background work, screenshots, and fresh app singletons per test. */
public final class Screens {
    private Screens() {}

    /** Lets animations finish: advances the fake clock by half a second. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the main looper (moving its clock) until cond is true; background threads run for real. */
    public static void idleUntil(Callable<Boolean> cond, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (cond.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
    }

    public static void signIn(String id, String password) throws Exception {
        signIn(id, password, false);
    }

    /** Logs in through User as the app does, and waits until the server has let the user in. */
    public static void signIn(String id, String password, boolean stayLogged) throws Exception {
        boolean[] done = {false};
        User.getInstance().login(id, password, stayLogged, new User.LoginListener() {
            public void onSuccess() { done[0] = true; }
            public void onFailed(boolean connectionDown) { done[0] = true; }
        });
        idleUntil(() -> done[0], 10000);
        assertTrue(User.getInstance().isLogged());
    }

    /** Pulls a pull-to-refresh layout down from (x, y) as a finger does: 60 moves of 10 px, then lifts. */
    public static void pull(View ptr, float x, float y) {
        long t = SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 60; i++)
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * 10, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, y + 600, 0));
    }

    public interface Step {
        void run() throws Exception;
    }

    /** Runs the steps with the app's requests sent to url, then points them back at the test server. */
    public static void withServer(String url, Step steps) throws Exception {
        String server = System.getProperty("sportapp.server");
        System.setProperty("sportapp.server", url);
        try {
            steps.run();
        } finally {
            System.setProperty("sportapp.server", server);
        }
    }

    /** Runs the steps with the server out of reach. */
    public static void offline(Step steps) throws Exception {
        withServer("http://127.0.0.1:1", steps);
    }

    /** Runs the steps against a server that takes each request but answers (with a reset) only after them. */
    public static void withLateServer(Step steps) throws Exception {
        try (ServerSocket late = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            withServer("http://127.0.0.1:" + late.getLocalPort(), steps);
        }
    }

    /**
     * Lets answers still on their way (real time) land on the main looper: 300 ms, and on until no
     * request thread runs any more (20 s at most).
     */
    public static void quiet() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        for (int i = 0; i < 30 || requestsRunning() && System.currentTimeMillis() < end; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** A request thread just started may not show its frames yet: an unnamed one without them counts. */
    private static boolean requestsRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getValue().length == 0 && thread.getKey().getName().startsWith("Thread-")) return true;
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().startsWith(HttpRequest.class.getName() + "$")) return true;
        }
        return false;
    }

    /** Draws the activity's window into a PNG under target/screenshots (or -Dscreenshot.dir). */
    public static File save(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        File out = new File(dir, name + ".png");
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }

    /**
     * Drops a database helper that an answer of the previous test may have made again with that
     * test's application, whose database is closed. Call it from a @Before method.
     */
    public static void freshDatabase() throws Exception {
        drop(EntriesDatabase.class);
    }

    /**
     * Lets the test's own answers land, then drops the app's singletons (the static field of their
     * own type), so that the next test's application builds them anew. Call it from an @After method.
     */
    public static void resetSingletons(Class<?>... classes) throws Exception {
        quiet();
        List<Class<?>> all = new ArrayList<>(Arrays.asList(classes));
        all.add(EntriesDatabase.class); // its database is closed with each test's application
        drop(all.toArray(new Class<?>[0]));
    }

    private static void drop(Class<?>... classes) throws Exception {
        for (Class<?> c : classes)
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
    }
}
