/*
 * Tests ShareActivity's four buttons on the screenshot that setUp writes to appwall.jpg. Mail and
 * file are checked through the started chooser and a toast. The facebook and twitter buttons
 * upload the file through HTTPUploader to a local server process that the JVM's HTTP proxy
 * settings point at, so the app's own URL stays unchanged. assertSharesUpload then fetches the
 * shared link and compares it with the bytes written. tearDown kills that server and clears the
 * proxy properties.
 */
package com.dalralia.appwall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * The content has CR, LF and "--" in the middle, so the upload and the parsing on the server
     * have to pass the file's bytes through unchanged.
     */
    private final byte[] wall = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, '\r', '\n', '-', '-', 4};
    private File jpg;
    private ShareActivity activity;
    private Process server;

    @Before
    public void setUp() throws Exception {
        jpg = new File(Environment.getExternalStorageDirectory(), "appwall.jpg");
        // The file must exist before the activity is built, because the activity is built right
        // below.
        Files.write(jpg.toPath(), wall);
        LauncherApps.runTasksInline();
        activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Only the upload tests start a server.
        if (server != null) {
            server.destroy();
        }
        // Clearing the proxy keeps later tests from sending HTTP to a port whose process is gone.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Starts the upload server stand-in and points the JVM's HTTP proxy at it. */
    private void startServer() throws Exception {
        // Port 0 lets the server pick a free port, and a temporary directory holds the uploads.
        // Its stderr is passed through so that failures show up in the test output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UploadServer.java", "0",
                Files.createTempDirectory("uploads").toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // This blocks until the server prints its "listening on <port>" line; the port is whatever
        // follows the prefix.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // Setting http.proxyHost and http.proxyPort makes HttpURLConnection send plain HTTP
        // through this server, full URL included.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", line.substring("listening on ".length()));
    }

    private Intent click(int id) {
        activity.findViewById(id).performClick();
        // idle delivers the task's result, which is where the activity starts the next intent or
        // shows a toast.
        LauncherApps.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The wall's URL carries the id the stand-in handed out, and that id serves the upload back. */
    private void assertSharesUpload(String wallUrl) throws Exception {
        Uri shared = Uri.parse(wallUrl);
        assertEquals("uploads.example", shared.getHost());
        // 36 is the length of a UUID string, which is the form of id the server hands out.
        assertEquals(36, shared.getQueryParameter("id").length());
        // This goes through the same proxy, so it fetches back the stored upload and checks that
        // it matches the written bytes exactly.
        HttpURLConnection conn = (HttpURLConnection) new URL(wallUrl).openConnection();
        try (InputStream in = conn.getInputStream()) {
            assertArrayEquals(wall, in.readAllBytes());
        }
    }

    @Test
    public void mailOpensChooserWithScreenshot() {
        Intent chooser = click(R.id.btnShareByMail);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Check out my AppWall :)", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNotNull(send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(jpg), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void fileShowsSavedToast() {
        click(R.id.btnShareByFile);
        assertEquals("Saved 'appwall.jpg' to SD-Card.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookUploadsAndOpensShareLink() throws Exception {
        startServer();
        Intent view = click(R.id.btnShareByFacebook);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("www.facebook.com", view.getData().getHost());
        assertEquals("/share.php", view.getData().getPath());
        assertSharesUpload(view.getData().getQueryParameter("u"));
    }

    @Test
    public void twitterUploadsAndOpensShareLink() throws Exception {
        startServer();
        Intent view = click(R.id.btnShareByTwitter);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("twitter.com", view.getData().getHost());
        assertEquals("This is my #AppWall", view.getData().getQueryParameter("text"));
        assertSharesUpload(view.getData().getQueryParameter("url"));
    }

    @Test
    public void uploadFailureShowsErrorToasts() throws Exception {
        startServer();
        // The server is killed and waited on, so the proxy port refuses connections and both
        // uploads fail.
        server.destroy();
        server.waitFor();
        // On failure, nothing is started and the error is reported only by a toast.
        assertNull(click(R.id.btnShareByFacebook));
        assertEquals("An error appeared. Your AppWall could not be prepared for facebook sharing.",
                ShadowToast.getTextOfLatestToast());
        assertNull(click(R.id.btnShareByTwitter));
        assertEquals("An error appeared. Your AppWall could not be prepared for twitter sharing.",
                ShadowToast.getTextOfLatestToast());
    }
}
