/*
 * Points Magnifier at a local HTTP server that answers at the port and path of update_url with a
 * chosen body, then checks what the update check does with that reply. Each test calls startWith,
 * which starts the server, builds the activity and polls until "onexit" appears in the default
 * shared preferences. tearDown stops that server, so every test has to call startWith. setUp
 * registers a camera and stores first_time as false before any activity starts.
 */
package com.brirovan.magnifying.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

/** The update check as the magnifier starts it, against a local server at update_url. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * Assigned only in startWith; tearDown calls stop on it.
     */
    HttpServer server;
    SharedPreferences pref;

    @Before
    public void setUp() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the value is stored before the activity is built.
        pref.edit().putBoolean("first_time", false).commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Serves the update info, starts the magnifier and waits until the attribute has landed. */
    Magnifier startWith(String updateInfo) throws Exception {
        URI url = URI.create(RuntimeEnvironment.getApplication().getString(R.string.update_url));
        // Binds loopback on the URL's own port; a backlog of 0 leaves the queue length to the
        // system default, and creation fails if the port is taken.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            byte[] body = updateInfo.getBytes("UTF-8");
            // The declared length equals the body's byte count; closing the stream in the try
            // block ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Magnifier magnifier = Robolectric.buildActivity(Magnifier.class).setup().get();
        // At most 250 rounds of 20 ms, about 5 seconds, each draining the main looper so work
        // posted by the reply runs; the loop stops early once "onexit" is stored, and if it never
        // is, the caller's assertions fail.
        for (int i = 0; i < 250 && pref.getString("onexit", null) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return magnifier;
    }

    @Test
    public void newerVersionAsksAndYesOpensTheStore() throws Exception {
        Magnifier magnifier = startWith("version_code=2\nonexit=false\n");
        assertEquals("false", pref.getString("onexit", null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(magnifier.getString(R.string.update_available),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The click's effects are posted, so the looper is drained before the started intent is
        // read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the intent instead of launching anything, and getNextStartedActivity
        // hands it back.
        assertEquals("market://details?id=com.brirovan.magnifying.glass",
                shadowOf(magnifier).getNextStartedActivity().getDataString());
        assertTrue(magnifier.pausingInternally);
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        startWith("version_code=1\nonexit=true\n");
        // The stored "true" shows that the reply was read, so the missing dialog comes from the
        // version and not from a lost reply.
        assertEquals("true", pref.getString("onexit", null));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
