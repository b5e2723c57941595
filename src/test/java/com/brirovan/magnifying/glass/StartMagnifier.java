/*
 * Launches the Magnifier activity under Robolectric with a faked back camera and automatic
 * brightness, then prints the visible view tree of its window and of every showing dialog. start
 * sets the device state before setup(), fires the preview's surface callback by hand, waits and
 * drains the main looper so posted work lands, and only then reads the screen through the
 * recursive print.
 */
package com.brirovan.magnifying.glass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, its host here, and prints what the screen shows; not a test
 * (README: mvn test -Dtest=StartMagnifier). It does the device's part: a back camera, the
 * brightness setting and the preview's surface.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMagnifier {

    @Test
    public void start() throws InterruptedException {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Registered as camera id 0 before setup(), so a camera already exists when the activity
        // is built.
        ShadowCamera.addCameraInfo(0, back);
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

        Magnifier magnifier = Robolectric.buildActivity(Magnifier.class).setup().get();
        Preview preview = magnifier.findViewById(R.id.preview);
        // Robolectric creates no real surface, so the SurfaceHolder callback is invoked directly;
        // whatever the preview does on surface creation runs only from here.
        preview.surfaceCreated(preview.getHolder());
        Thread.sleep(1000); // the update check's reply, when its server runs
        // Runs everything queued on the main looper, including work posted during the sleep.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen of " + magnifier.getLocalClassName() + ", camera previewing: "
                + (magnifier.mCamera != null && shadowOf(magnifier.mCamera).isPreviewing()));
        print(magnifier.getWindow().getDecorView(), "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView(), "  ");
            }
        }
    }

    /**
     * Walks the tree depth-first, adding two spaces per level; a view that is not VISIBLE is
     * skipped with its whole subtree, while a view with neither id name nor text is not printed
     * but its children still are, e.g. an unnamed layout holding a TextView "Hi" at indent "  "
     * prints only the TextView, at "    ".
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // View.NO_ID is -1, so views without an id get an empty name instead of a resource lookup.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!name.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + text
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
