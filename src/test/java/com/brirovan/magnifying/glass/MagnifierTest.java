/*
 * Robolectric tests that drive the real Magnifier activity and check its camera, views,
 * preferences, dialogs and started activities. setUp gives camera 0 a sensor orientation, sets
 * manual brightness and marks the first run as done, and start() brings the activity up to resume,
 * hands the preview its surface by hand and drains the main looper. Tests shape the camera through
 * the shared parameters that cameraParameters reaches, before the magnifier opens it, or swap in a
 * shadow that makes Camera.open fail or makes takePicture deliver a JPEG at once. Work that
 * finishes off the main thread is awaited by polling with short sleeps.
 */
package com.brirovan.magnifying.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** What the magnifier does, each through the real Magnifier as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class MagnifierTest {

    /** Camera.open fails, as when another app holds the camera. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Every Camera.open in the test throws, which drives the magnifier's error path.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("camera in use");
        }
    }

    /** takePicture hands the JPEG callback a real 64x48 JPEG. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Robolectric injects the Camera this shadow belongs to, so the callback gets the same
         * object the app holds.
         */
        @RealObject
        Camera camera;

        /**
         * Skips the shutter and raw callbacks and calls jpeg synchronously, so a capture finishes
         * inside performClick and the files can be checked at once.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A 64x48 landscape image; the capture tests expect it saved as 48 wide and 64 tall.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    SharedPreferences pref;

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        // The start test expects this 90 as the preview's display orientation.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // Brightness is put in manual mode before each test; the start test then expects the
        // window brightness at full.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Keeps the privacy message out of tests that don't expect it; the two privacy tests
        // remove the key.
        pref.edit().putBoolean("first_time", false).commit();
    }

    /** The live parameters of camera 0, which the magnifier's camera gets when it opens it. */
    static Camera.Parameters cameraParameters() {
        // Opening and releasing a Camera only serves to reach the parameters the magnifier's
        // camera will see.
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        return parameters;
    }

    /**
     * Offers hardware zoom up to 10, which the hardware zoom test sees as the seek bar maximum;
     * without this call the software zoom test sees a maximum of 8.
     */
    static void hardwareZoom() {
        Camera.Parameters parameters = cameraParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
    }

    /** Starts the magnifier as the device does, its preview's surface included. */
    static ActivityController<Magnifier> start() {
        ActivityController<Magnifier> controller = Robolectric.buildActivity(Magnifier.class).setup();
        Preview preview = controller.get().findViewById(R.id.preview);
        // Preview starts previewing only once it has both a camera and a surface, so
        // surfaceCreated is called here by hand.
        preview.surfaceCreated(preview.getHolder());
        // Drains work posted during start, such as dialogs.
        idle();
        return controller;
    }

    static void idle() {
        // Runs every task that is due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int drawableId(ImageView view) {
        // Gives the drawable resource id the ImageView was set from, which tells the pause and
        // play icons apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static Bitmap bitmap(ImageView view) {
        // Only works when the ImageView holds a BitmapDrawable, as it does once a Bitmap has been
        // set.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** A 640x480 NV21 frame of one colour. */
    static byte[] frame(int y, int u, int v) {
        // 640*480 luma bytes followed by 640*480/2 interleaved chroma bytes, 460,800 bytes in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            // In the chroma half even indexes hold V and odd ones U, the order
            // Preview.onPreviewFrame reads; 640*480 is even, so the plane begins on a V byte.
            nv21[i] = (byte) (i < 640 * 480 ? y : (i % 2 == 0 ? v : u));
        }
        return nv21;
    }

    @Test
    public void startPreviewsWithBannerAndFullBrightnessAndReleasesOnPause() {
        ActivityController<Magnifier> controller = start();
        Magnifier magnifier = controller.get();
        // Kept in a local so the checks after pause look at this same camera object.
        Camera camera = magnifier.mCamera;

        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        // The first child of the banner container must be an ad view.
        assertTrue(((ViewGroup) magnifier.findViewById(R.id.banner_container)).getChildAt(0) instanceof AdView);
        assertEquals(1f, magnifier.getWindow().getAttributes().screenBrightness, 0f);
        // Start leaves "auto" stored as focus_mode.
        assertEquals("auto", pref.getString("focus_mode", ""));

        // Pausing releases the camera and hands brightness back to the system setting.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                magnifier.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void cameraThatFailsToOpenShowsErrorAndOkFinishes() {
        // The failing open makes the magnifier show an error dialog whose message begins with the
        // text checked below.
        Magnifier magnifier = start().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("The application failed to connect"));

        // Drains the looper after OK so that finish has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(magnifier.isFinishing());
    }

    @Test
    @Config(qualifiers = "w320dp-h160dp")
    public void privacyMessageAcceptedOnceScrolledToTheBottomIsNotShownAgain() {
        // The 320x160 dp screen makes the privacy text overflow, so OK starts out disabled.
        pref.edit().remove("first_time").commit();
        start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The scroll view is the first child of the dialog's custom frame.
        ObservableScrollView text = (ObservableScrollView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        assertFalse(ok.isEnabled());

        // 10000 lies past any bottom; ScrollView clamps to its end, and the scroll report enables
        // OK.
        text.scrollTo(0, 10000);
        idle();
        assertTrue(ok.isEnabled());
        ok.performClick();
        idle();
        assertFalse(pref.getBoolean("first_time", true));

        // After acceptance a second start adds no dialog: the latest is still the first one.
        start();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void privacyMessageThatFitsCanBeAcceptedAtOnce() {
        pref.edit().remove("first_time").commit();
        // On the default screen the text fits, and ObservableScrollView's size-change report
        // counts as being at the bottom, so OK is enabled without any scrolling.
        start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    /** Two fingers on the preview at the given spans: down, then each span in turn. */
    static void pinch(View view, float... spans) {
        for (int i = 0; i < spans.length; i++) {
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
            for (int p = 0; p < 2; p++) {
                properties[p] = new MotionEvent.PointerProperties();
                properties[p].id = p;
                coords[p] = new MotionEvent.PointerCoords();
                // Pointer 0 stays at x 20 and pointer 1 at 20 plus the span, both at y 100, so the
                // distance between them is exactly the given span.
                coords[p].x = 20 + p * spans[i];
                coords[p].y = 100;
            }
            // The first span adds pointer 1 with its index in the pointer-index bits; later spans
            // are moves 20 ms apart.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            if (i == 0) {
                // With a count of 1, obtain uses only the first entry of each array, so this is
                // the lone first finger going down.
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    static void press(Magnifier magnifier, int keyCode) {
        // Calls onKeyDown directly, with no dispatch and no onKeyUp.
        magnifier.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void hardwareZoomFollowsSeekBarVolumeKeysAndPinchAndIsRestored() {
        hardwareZoom();
        // Level 3 is stored before start so the test can check that it is restored.
        pref.edit().putInt("zoom_level", 3).commit();
        Magnifier magnifier = start().get();
        SeekBar bar = magnifier.findViewById(R.id.zoomSeekBar);
        assertEquals(10, bar.getMax());
        assertEquals(3, bar.getProgress());
        assertEquals(3, magnifier.mCamera.getParameters().getZoom());

        // Passes fromUser true, as a user drag would, to set level 6.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6, true);
        assertEquals(6, magnifier.mCamera.getParameters().getZoom());
        // Volume up raises the zoom by one step, 6 to 7.
        press(magnifier, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(7, magnifier.mCamera.getParameters().getZoom());
        // The test expects this pinch to give exactly one step, 7 to 8, and the bar and stored
        // level to follow it.
        pinch(magnifier.findViewById(R.id.preview), 200, 300, 400);
        assertEquals(8, magnifier.mCamera.getParameters().getZoom());
        assertEquals(8, bar.getProgress());
        assertEquals(8, pref.getInt("zoom_level", 0));

        // btn_zoom toggles the bar between invisible and visible.
        magnifier.findViewById(R.id.btn_zoom).performClick();
        assertEquals(View.INVISIBLE, bar.getVisibility());
        magnifier.findViewById(R.id.btn_zoom).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void softwareZoomShowsConvertedFramesAndLevelZeroHidesIt() {
        // Without hardwareZoom the camera offers no zoom, so level 1 is software zoom; rotation
        // "0" gives a display turn of 0 degrees, as the rotate-preview test shows for that value.
        pref.edit().putInt("zoom_level", 1).putString("rotation", "0").commit();
        Magnifier magnifier = start().get();
        ImageView zoomed = magnifier.findViewById(R.id.softwareZoomImage);
        assertEquals(View.VISIBLE, zoomed.getVisibility());
        assertEquals(8, ((SeekBar) magnifier.findViewById(R.id.zoomSeekBar)).getMax());

        // Worked through Preview: lum = (82-16)*1192 = 78672, v = 112, u = -38; r = 78672+183008 =
        // 261680, which clamps to 255; g = 78672-93296+15200 = 576, which gives 0; b = 78672-78508
        // = 164, which gives 0, so the pixel is opaque red.
        shadowOf(magnifier.mCamera).invokePreviewCallback(frame(82, 90, 240));
        assertEquals(426, bitmap(zoomed).getWidth());
        assertEquals(0xffff0000, bitmap(zoomed).getPixel(10, 10));

        // Volume down from 1 to 0 turns software zoom off and stores 0.
        press(magnifier, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(View.INVISIBLE, zoomed.getVisibility());
        assertEquals(0, pref.getInt("zoom_level", -1));
    }

    @Test
    public void freezeShowsTheNextFrameWithControlsDisabledAndResumes() {
        Magnifier magnifier = start().get();
        ImageView pause = magnifier.findViewById(R.id.ic_pause);
        ImageView frozen = magnifier.findViewById(R.id.freezeImage);

        // The freeze takes hold on the next frame, so a frame is fed after the click.
        pause.performClick();
        shadowOf(magnifier.mCamera).invokePreviewCallback(frame(82, 90, 240));
        assertEquals(View.VISIBLE, frozen.getVisibility());
        // The frozen image is the very bitmap held in mPreviewBitmap.
        assertSame(magnifier.mPreviewBitmap, bitmap(frozen));
        assertFalse(shadowOf(magnifier.mCamera).isPreviewing());
        assertEquals(R.drawable.ic_play, drawableId(pause));
        assertFalse(magnifier.findViewById(R.id.btn_flashlight).isEnabled());

        // A second click undoes each change: the preview runs again, the pause icon returns and
        // the flashlight is enabled.
        pause.performClick();
        assertEquals(View.GONE, frozen.getVisibility());
        assertTrue(shadowOf(magnifier.mCamera).isPreviewing());
        assertEquals(R.drawable.ic_pause, drawableId(pause));
        assertTrue(magnifier.findViewById(R.id.btn_flashlight).isEnabled());
    }

    static File[] savedPhotos() {
        // Photos go to a magnifyingglass folder under the public Pictures directory; listFiles
        // gives null when that folder is missing or is not a directory, and this returns an empty
        // array then.
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "magnifyingglass").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void captureSavesTheCameraShotRotatedAtTheLargestSizeUnderAMegapixel() {
        hardwareZoom();
        // 1280x960 is 1,228,800 pixels, over a million; 1280x720 is 921,600, the largest size
        // under that, and is the size expected; 640x480 is smaller.
        cameraParameters().set("picture-size-values", "1280x960,1280x720,640x480");
        Magnifier magnifier = start().get();

        // JpegCamera delivers at once, so the file exists when the click returns.
        magnifier.findViewById(R.id.btn_camera).performClick();
        assertEquals(1280, magnifier.mCamera.getParameters().getPictureSize().width);
        assertEquals(720, magnifier.mCamera.getParameters().getPictureSize().height);
        File[] photos = savedPhotos();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().endsWith(".jpg"));
        Bitmap saved = android.graphics.BitmapFactory.decodeFile(photos[0].getPath());
        // The 64x48 shot comes back 48 wide and 64 tall, a quarter turn.
        assertEquals(48, saved.getWidth());
        assertEquals(64, saved.getHeight());
        // last_image holds the path of the saved file.
        assertEquals(photos[0].getPath(), pref.getString("last_image", ""));
    }

    @Test
    public void captureSavesTheSoftwareZoomedFrame() {
        Magnifier magnifier = start().get();
        // With no hardware zoom the capture saves the last software-zoomed frame, so a frame is
        // fed first.
        shadowOf(magnifier.mCamera).invokePreviewCallback(frame(82, 90, 240));
        magnifier.findViewById(R.id.btn_camera).performClick();
        assertEquals(1, savedPhotos().length);
    }

    @Test
    public void captureThatCannotBeWrittenIsNotReportedAsSaved() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A plain file takes the folder's name, so the photo can't be written there; last_image
        // stays unset and the toast must not begin with "Saved".
        new File(pictures, "magnifyingglass").createNewFile();
        Magnifier magnifier = start().get();
        shadowOf(magnifier.mCamera).invokePreviewCallback(frame(82, 90, 240));
        magnifier.findViewById(R.id.btn_camera).performClick();
        assertEquals("", pref.getString("last_image", ""));
        assertFalse(ShadowToast.getTextOfLatestToast().startsWith("Saved"));
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void photoDialogRotatesSharesAndTrashes() {
        hardwareZoom();
        // With automatic saving off, a capture opens photoDialog and writes nothing.
        pref.edit().putBoolean("save_automatically", false).commit();
        Magnifier magnifier = start().get();
        magnifier.findViewById(R.id.btn_camera).performClick();
        assertEquals(0, savedPhotos().length);
        AlertDialog dialog = magnifier.photoDialog;
        assertTrue(dialog.isShowing());
        ImageView image = dialog.findViewById(R.id.imageView1);
        assertEquals(48, bitmap(image).getWidth());

        // Rotate turns the 48-wide image to 64 wide.
        dialog.findViewById(R.id.rotateBtn).performClick();
        assertEquals(64, bitmap(image).getWidth());

        dialog.findViewById(R.id.shareBtn).performClick();
        // Share starts a chooser whose EXTRA_INTENT is the ACTION_SEND; by then the photo has been
        // saved, and its file URI is the stream.
        Intent send = shadowOf(magnifier).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("file://" + savedPhotos()[0].getPath(),
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        dialog.findViewById(R.id.trashBtn).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void torchTurnsOnAndOff() {
        // Offers "off" and "torch" on camera 0's shared parameters.
        shadowOf(cameraParameters()).setSupportedFlashModes("off", "torch");
        Magnifier magnifier = start().get();
        View torch = magnifier.findViewById(R.id.btn_flashlight);

        torch.performClick();
        assertEquals("torch", magnifier.mCamera.getParameters().getFlashMode());
        torch.performClick();
        assertEquals("off", magnifier.mCamera.getParameters().getFlashMode());
    }

    @Test
    public void focusButtonAndTapOnThePreviewAskTheCameraToFocus() {
        Magnifier magnifier = start().get();
        magnifier.findViewById(R.id.btn_focus).performClick();
        assertTrue(shadowOf(magnifier.mCamera).hasRequestedAutoFocus());

        // Clears the button's request on the shadow, so the next check can pass only if the tap
        // asks for focus again.
        magnifier.mCamera.cancelAutoFocus();
        magnifier.findViewById(R.id.preview).performClick();
        assertTrue(shadowOf(magnifier.mCamera).hasRequestedAutoFocus());
    }

    @Test
    public void invertTurnsTheNegativeEffectOnAndOffByReopeningTheCamera() throws InterruptedException {
        cameraParameters().set("effect-values", "none,negative");
        Magnifier magnifier = start().get();
        Camera camera = magnifier.mCamera;

        // The first click sets the negative effect on the camera already open.
        magnifier.findViewById(R.id.invertBtn).performClick();
        assertEquals("negative", camera.getParameters().getColorEffect());
        assertTrue(magnifier.mInvertOn);

        // Turning the effect off releases that camera and opens another.
        magnifier.findViewById(R.id.invertBtn).performClick();
        assertFalse(magnifier.mInvertOn);
        assertTrue(shadowOf(camera).isReleased());
        // The new camera shows up later, so this polls up to 100 times 20 ms, about 2 s, draining
        // the main looper each time.
        for (int i = 0; i < 100 && (magnifier.mCamera == null || !shadowOf(magnifier.mCamera).isPreviewing()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotSame(camera, magnifier.mCamera);
        assertTrue(shadowOf(magnifier.mCamera).isPreviewing());
    }

    @Test
    public void rotatePreviewTurnsAQuarterAndWrapsAfterThree() {
        pref.edit().putString("rotation", "3").commit();
        Magnifier magnifier = start().get();
        // The stored "3" gives 3 quarter turns, 270 degrees.
        assertEquals(270, shadowOf(magnifier.mCamera).getDisplayOrientation());

        // One more quarter turn wraps to "0" and 0 degrees, with the preview still running.
        magnifier.findViewById(R.id.rotatePreviewBtn).performClick();
        assertEquals("0", pref.getString("rotation", ""));
        assertEquals(0, shadowOf(magnifier.mCamera).getDisplayOrientation());
        assertTrue(shadowOf(magnifier.mCamera).isPreviewing());
    }

    @Test
    public void proVersionOfferComesOnTheSeventhStartAndYesOpensTheStore() {
        pref.edit().putInt("counter", 5).commit();
        // From a stored 5, this start stores 6 and shows no dialog.
        start();
        assertEquals(6, pref.getInt("counter", 0));
        assertNull(ShadowDialog.getLatestDialog());

        // After two more starts the latest dialog is the ad-free offer.
        start();
        Magnifier magnifier = start().get();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(magnifier.getString(R.string.ad_free_version),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // Yes opens the store page of the package checked below.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.example.photoeditor",
                shadowOf(magnifier).getNextStartedActivity().getDataString());
    }

    @Test
    public void backKeyOpensIndexAndKeepsTheMagnifier() {
        Magnifier magnifier = start().get();
        // Back goes down and then up through dispatchKeyEvent, the way a device delivers it.
        magnifier.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        magnifier.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(IndexActivity.class.getName(),
                shadowOf(magnifier).getNextStartedActivity().getComponent().getClassName());
        // The magnifier is not finishing, and pausingInternally is set.
        assertFalse(magnifier.isFinishing());
        assertTrue(magnifier.pausingInternally);
    }

    @Test
    public void rotateCropsTheCentreAndRecyclesOnlyWhenTurningOrZooming() {
        Bitmap bitmap = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
        // Turning by 180 with factor 2 gives 500x400, half of 1000x800 on each side, and recycles
        // the source.
        Bitmap turned = Magnifier.rotate(bitmap, 180, 2);
        assertEquals(500, turned.getWidth());
        assertEquals(400, turned.getHeight());
        assertTrue(bitmap.isRecycled());

        Bitmap still = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // Angle 0 with factor 0 returns the same object unrecycled, and null in gives null out.
        assertSame(still, Magnifier.rotate(still, 0, 0));
        assertFalse(still.isRecycled());
        assertNull(Magnifier.rotate(null, 90, 2));
    }

    @Test
    public void crossPromotionOpensTheFirstCachedAppNotInstalledOnlyOnOutsideStops() throws InterruptedException {
        // With no active network, the featured apps come from the cached featured_apps_raw_data.
        shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        android.content.pm.PackageInfo installed = new android.content.pm.PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        // Three lines, one of them blank; the two package names are expected in the list, and the
        // first one is installed.
        pref.edit().putString("featured_apps_raw_data", "com.example.installed\n\ncom.example.missing\n").commit();
        ActivityController<Magnifier> controller = start();
        Magnifier magnifier = controller.get();
        // The list fills off the main thread, so this polls for up to about 2 s.
        for (int i = 0; i < 100 && magnifier.mFeaturedAppsPackages.size() < 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(2, magnifier.mFeaturedAppsPackages.size());

        // A stop the app did not start itself opens the store page of the first listed package
        // that is not installed.
        controller.pause().stop();
        assertEquals("market://details?id=com.example.missing",
                shadowOf(magnifier).getNextStartedActivity().getDataString());

        controller.restart().resume();
        // Back opens the index screen, and the stop that follows launches nothing.
        press(magnifier, KeyEvent.KEYCODE_BACK);
        controller.pause().stop();
        assertNull(shadowOf(magnifier).getNextStartedActivity());

        // With promote_counter3 at 10, a stop from outside also launches nothing.
        pref.edit().putInt("promote_counter3", 10).commit();
        controller.restart().resume().pause().stop();
        assertNull(shadowOf(magnifier).getNextStartedActivity());
    }
}
