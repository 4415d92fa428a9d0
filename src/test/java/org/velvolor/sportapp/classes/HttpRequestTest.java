/*
 * Exercises HttpRequest, ImageCache and Downloader against the API at BuildConfig.API_URL under
 * Robolectric, turning each callback-based call into a plain return value. The helpers call,
 * loadImage and download register a listener that stores its outcome in an AtomicReference, then
 * wait through Screens.idleUntil until that reference is set or the 10000 limit passes.
 * Screens.freshDatabase runs before each test, and tearDown resets the User and SportApp
 * singletons after it, so a sign-in made in one test does not carry into the next.
 */
package org.velvolor.sportapp.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.velvolor.sportapp.BuildConfig;
import org.velvolor.sportapp.Screens;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    /** What a request delivered: success flag, answer, and whether the worker step ran first, off the main thread. */
    static class Answer {
        /**
         * onMain records whether the final callback ran on the main looper; bgFirst copies the
         * flag set by onSuccessBgThread, so it is true only when that step ran off the main looper
         * before the final callback.
         */
        boolean success, onMain, bgFirst;
        Object body;
    }

    @Before
    public void freshDatabase() throws Exception {
        Screens.freshDatabase();
    }

    @After
    public void tearDown() throws Exception {
        Screens.resetSingletons(User.class, SportApp.class);
    }

    /**
     * Runs the request and blocks until onSuccess or onFailed has stored an Answer, returning null
     * if neither arrives within the wait limit.
     */
    private static Answer call(HttpRequest request) throws Exception {
        final AtomicReference<Answer> out = new AtomicReference<>();
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals but must still write this flag.
        final boolean[] bgOffMain = {false};
        request.execute(new HttpRequest.HttpResponse() {
            @Override
            public void onSuccess(String url, Object response) {
                deliver(true, response);
            }

            @Override
            public void onSuccessBgThread(String url, Object response) {
                // Stays false if this callback is never called, which the success test then
                // catches through bgFirst.
                bgOffMain[0] = Looper.myLooper() != Looper.getMainLooper();
            }

            @Override
            public void onFailed(String url, Object response) {
                deliver(false, response);
            }

            private void deliver(boolean success, Object response) {
                Answer a = new Answer();
                a.success = success;
                a.body = response;
                a.onMain = Looper.myLooper() == Looper.getMainLooper();
                a.bgFirst = bgOffMain[0];
                out.set(a);
            }
        });
        // Returns whatever was stored when the wait ends.
        Screens.idleUntil(() -> out.get() != null, 10000);
        return out.get();
    }

    private static HttpRequest request(String path, boolean withToken, String method, String body) throws Exception {
        // The third argument chooses whether the signed-in user's token is sent; a null method
        // keeps the request's default, and valueOf throws IllegalArgumentException for a name not
        // in HttpMethod.
        HttpRequest request = new HttpRequest(BuildConfig.API_URL + path, true, withToken);
        if (body != null) request.setJSONBody(new JSONObject(body));
        if (method != null) request.setHttpMethod(HttpRequest.HttpMethod.valueOf(method));
        return request;
    }

    @Test
    public void tokenIsSentOnlyWhenAskedAndAnErrorBringsItsBody() throws Exception {
        Screens.signIn("anna", "athlete1");
        Answer mine = call(request("entries", true, null, null));
        assertTrue(mine.success && mine.onMain && mine.bgFirst);
        assertTrue(((JSONArray) mine.body).length() > 0);

        // The same endpoint without the token fails, yet the error body still reaches onFailed on
        // the main thread as a JSONObject.
        Answer anonymous = call(request("entries", false, null, null));
        assertFalse(anonymous.success);
        assertTrue(anonymous.onMain);
        assertEquals("UNAUTHORIZED", ((JSONObject) anonymous.body).getString("status"));
    }

    @Test
    public void eachMethodCarriesItsBody() throws Exception {
        Screens.signIn("anna", "athlete1");
        // POST is the default with a body: the search filters by the text sent.
        JSONArray found = (JSONArray) call(request("person/search", true, null, "{\"q\":\"keller\"}")).body;
        assertEquals(1, found.length());
        assertEquals("Keller", found.getJSONObject(0).getString("familyName"));

        // Sends an invitation to 20005 and keeps the roleInvitationUid from the answer, so the PUT
        // and DELETE below act on that same invitation.
        int uid = ((JSONObject) call(request("entries/invitations/sent/20005", true, null,
                "{\"connectionTypeCode\":\"OTHER\",\"roleTypeCode\":\"V_ACCEPT_ENTRIES\"}")).body).getInt("roleInvitationUid");
        assertTrue(call(request("entries/invitations/sent/" + uid, true, "PUT", "{\"roleTypeCode\":\"V_ALL_ENTRIES\"}")).success);
        assertEquals("V_ALL_ENTRIES", sent(uid).getString("roleTypeCode"));
        // A DELETE answers with an empty object, still a success.
        assertTrue(call(request("entries/invitations/" + uid, true, "DELETE", null)).success);
        assertNull(sent(uid));
    }

    /**
     * Scans the sent list for uid and returns null when it is absent, which is how the DELETE is
     * observed.
     */
    private static JSONObject sent(int uid) throws Exception {
        JSONArray sent = (JSONArray) call(request("entries/invitations/sent", true, null, null)).body;
        for (int i = 0; i < sent.length(); i++)
            if (sent.getJSONObject(i).getInt("roleInvitationUid") == uid) return sent.getJSONObject(i);
        return null;
    }

    @Test
    public void anImageIsDownloadedOnceThenReadFromTheCache() throws Exception {
        String url = "https://api.equestrian.example/flags/GER.png", other = "https://api.equestrian.example/flags/FRA.png";
        // Both files are deleted first so the first load must go to the network rather than to a
        // file left by an earlier run.
        ImageCache.getInstance().deleteFile(url);
        ImageCache.getInstance().deleteFile(other);
        assertNotNull(loadImage(url));
        assertTrue(ImageCache.getInstance().getFile(url).exists());

        // With the server out of reach, the cached file still gives the image.
        String server = System.getProperty("sportapp.server");
        System.setProperty("sportapp.server", "http://127.0.0.1:9");
        try {
            assertNotNull(loadImage(url));
            // This flag was never loaded while the server was reachable, so nothing is cached and
            // the load fails.
            assertNull(loadImage(other));
        } finally {
            System.setProperty("sportapp.server", server);
        }
    }

    /** The decoded bitmap, or null when the load failed. */
    private static Bitmap loadImage(String url) throws Exception {
        final AtomicReference<Object> out = new AtomicReference<>();
        ImageCache.getInstance().loadImage(url, new ImageCache.ImageCacheListener() {
            @Override
            public void onSuccess(String url, Bitmap bitmap) {
                out.set(bitmap);
            }

            @Override
            public void onFailed(String url) {
                // A String marker rather than null, because idleUntil waits for a non-null value;
                // the instanceof check below turns it into null.
                out.set("failed");
            }
        });
        Screens.idleUntil(() -> out.get() != null, 10000);
        return out.get() instanceof Bitmap ? (Bitmap) out.get() : null;
    }

    @Test
    public void aDraftScheduleIsDownloadedIntoItsFile() throws Exception {
        File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "schedule");
        assertTrue(download(scheduleUrl("2026_BEL_0009_01"), dest));
        // A PDF file starts with the bytes "%PDF", so the first four characters show the real
        // document was written.
        assertEquals("%PDF", new String(Files.readAllBytes(dest.toPath()), "US-ASCII").substring(0, 4));

        // An event without a schedule answers 404: a failure, and no file.
        File none = new File(dest.getParent(), "none");
        assertFalse(download(scheduleUrl("2026_SUI_0004_01"), none));
        assertFalse(none.exists());
    }

    private static String scheduleUrl(String code) throws Exception {
        // A minimal Event with an empty Show is enough to derive the schedule URL from the event
        // code.
        return Event.fromJSONObject(new JSONObject().put("eventUid", 1).put("code", code), new Show()).getDraftScheduleUrl();
    }

    private static boolean download(String url, File dest) throws Exception {
        final AtomicReference<Boolean> out = new AtomicReference<>();
        Downloader.DownloadFile(url, dest, new SportApp.DownloadFileListener() {
            @Override
            public void onSuccess() {
                // Reports success only when it arrives on the main looper, so a success delivered
                // on another thread reads as false.
                out.set(Looper.myLooper() == Looper.getMainLooper());
            }

            @Override
            public void onFailed() {
                out.set(false);
            }
        });
        Screens.idleUntil(() -> out.get() != null, 10000);
        return out.get();
    }
}
