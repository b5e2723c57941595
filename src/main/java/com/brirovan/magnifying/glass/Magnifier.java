/*
 * Runs a full-screen magnifier over the device camera: onResume opens the camera and wires up the
 * preview and buttons, and onPause releases it. Zoom uses the camera's own zoom when the camera
 * supports it; otherwise each preview frame is cropped and rotated by rotate and shown in a
 * separate image view. Freezing, capturing, torch and negative-colour modes all change the shared
 * camera parameters and a few boolean flags that the preview and picture callbacks read later.
 * Captured bitmaps pass through photoBitmap to saveBitmapToSDCard, which writes them to a JPEG
 * file and frees them. A background thread loads a list of package names, and onStop may open a
 * store page for one of them unless pausingInternally shows that the app itself caused the stop.
 */
package com.brirovan.magnifying.glass;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.brirovan.magnifying.glass.autoupdate.AutoUpdateListener;
import com.brirovan.magnifying.glass.autoupdate.Checker;
import com.brirovan.magnifying.glass.util.ToolBox;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most methods assume mCamera is open. It is null from onPause until the next onResume, and also
 * during resetCamera's delayed reopen, so camera calls made in those windows fail.
 */
public class Magnifier extends AppCompatActivity {

    static public final int FLIP_HORIZONTAL = 2;
    static public final int FLIP_VERTICAL = 1;
    public static int adcount = -1;
    private final String TAG = "Magnifier";
    /**
     * Stays -1 until onResume reads the system brightness mode, which it does only above
     * ECLAIR_MR1.
     */
    int brightnessMode = -1;
    int cameraCurrentlyLocked;
    Camera mCamera;
    int defaultCameraId = 0;

    private List<String> effectsList = null;
    /**
     * Receives the JPEG that capture asks for. It decodes the data, rotates it by the
     * camera_rotation preference, and crops it to the software zoom when that view is showing. The
     * result goes to photoBitmap, which is then saved or offered in the photo dialog.
     */
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] byteImage, Camera camera) {
            try {

                // onResume sets this flag only for a fixed list of model strings. The retake comes
                // back into this callback with the flag already cleared, so at most one photo is
                // discarded.
                if (mIgnoreFirstPhoto) {
                    Log.v("MAGNIFIER", "ignoring first photo");
                    mIgnoreFirstPhoto = false;

                    // takePicture stops the preview, so the preview must restart before a second
                    // picture can be taken.
                    mCamera.startPreview();
                    mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);

                    return;
                }


                // convert byte array into bitmap
                Bitmap loadedImage = BitmapFactory.decodeByteArray(byteImage, 0,
                        byteImage.length, null);


                // The preference counts quarter turns, so the default "1" gives 90 degrees and "0"
                // skips the block. With 0, even a visible software zoom is not cropped into the
                // photo.
                int rot = 90 * Integer.parseInt(pref.getString("camera_rotation", "1"));
                if (rot != 0) {
                    // Passing mSWZoomLevel makes the saved photo show the same crop as the
                    // magnified view; a level of 2 keeps the middle half of each side. rotate
                    // recycles the decoded bitmap when it returns a new one, so loadedImage is
                    // reassigned here.
                    loadedImage = rotate(loadedImage, rot, findViewById(R.id.softwareZoomImage).getVisibility() == View.VISIBLE ? mSWZoomLevel : 0);
                }


                if (String.valueOf(pref.getBoolean("camera_add_frame",true)).equals("true")) {
                    // The copy gives photoBitmap its own mutable pixels, so recycling loadedImage
                    // below leaves it intact.
                    photoBitmap = loadedImage.copy(Bitmap.Config.ARGB_8888,true);
                } else {
                    photoBitmap = loadedImage.copy(Bitmap.Config.ARGB_8888,true);
                }


                mCamera.startPreview();


                if (pref.getBoolean("save_automatically",true)) {
                    // save image into gallery
                    saveBitmapToSDCard();

                } else {
                    showPhotoDialog();

                }


                loadedImage.recycle();

                // capture replaced the torch flash mode with ON or OFF for the shot, so the torch
                // is set again here.
                if (mLightOn) {
                    turnOnFlash();
                }

                // When the view is frozen, the preview restarted above is stopped again so the
                // still image stays in place.
                if (!mPreviewOn) {
                    mCamera.stopPreview();
                }
            } catch (Exception ex) {
                ex.printStackTrace();

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Path of the most recent saved file, or empty before the first save. share sends this path.
     */
    String lastPhotoTaken = "";
    private boolean mClosing = false;
    /**
     * Starting zoom for initButtons, which caps it at the hardware maximum or at 8. A saved
     * zoom_level preference takes precedence over it.
     */
    int mCurrentZoom = 30;
    /**
     * initFeaturedApps fills this list on a background thread and onStop reads it on the main
     * thread, so both access it under its own lock.
     */
    ArrayList<String> mFeaturedAppsPackages = new ArrayList<String>();
    /**
     * freeze sets this flag, and the next preview frame does the actual freezing and clears it.
     */
    boolean mFreezing = false;
    private boolean mHelpOpen = false;
    boolean mIgnoreFirstPhoto = false;

    private Preview mPreview;
    private AdView adView;
    boolean mInvertOn = false;
    boolean mLightOn = false;
    /**
     * Latest rotated or cropped preview frame shown in the freeze or software-zoom view. The frame
     * callback recycles it before replacing it.
     */
    Bitmap mPreviewBitmap = null;
    /**
     * False while the view is frozen. It blocks new frame processing and picture taking.
     */
    boolean mPreviewOn = true;
    /**
     * Software zoom level from 0 to 8. rotate crops by 1 + level / 2, so level 2 magnifies twice
     * and level 8 five times.
     */
    float mSWZoomLevel = 2;
    Timer mTimer = null;
    Activity mActivity;
    LinearLayout layout_banner;
    private AlertDialog mFirstTimeDialog;

    /**
     * Set whenever the app itself starts a dialog, share, store page or back navigation, so that
     * onStop skips cross-promotion. onResume clears it.
     */
    boolean pausingInternally = false;

    /**
     * Holds the bitmap waiting to be saved. saveBitmapToSDCard recycles it and sets it to null, so
     * a fresh bitmap is needed for every save.
     */
    Bitmap photoBitmap = null;
    AlertDialog photoDialog = null;

    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] byteImage, Camera camera) {
        }
    };
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };

    int numberOfCameras;

    SharedPreferences pref;

    /**
     * Crops a centred region shrunk by factor = 1 + zoomLevel / 2, then rotates it about the
     * bitmap centre. Example: zoomLevel 2 on a
     * 1000x800 bitmap gives factor 2, so a 500x400 crop starting at (250, 200). When a new bitmap
     * results, the input is recycled, so callers must use only the returned one. A zero rotation
     * at zoomLevel 0, or a null input, comes back unchanged.
     */
    public static Bitmap rotate(Bitmap b, int degrees, float zoomLevel) {
        // A zoomLevel of 0 gives factor 1, so only the rotation is applied and the whole bitmap is
        // kept.
        float factor = 1.0f + (zoomLevel / 2);
        if ((degrees != 0 || zoomLevel != 0) && b != null) {
            Matrix m = new Matrix();
            m.postRotate(degrees, b.getWidth() / 2.0f,
                    b.getHeight() / 2.0f);
            try {
                int w = (int) (b.getWidth() / factor);
                int h = (int) (b.getHeight() / factor);
                float x = (b.getWidth() - w) / 2.0f;
                float y = (b.getHeight() - h) / 2.0f;
                Bitmap b2 = Bitmap.createBitmap(b, (int) x, (int) y, w, h, m,
                        true);
                if (b != b2) {
                    b.recycle();
                    b = b2;
                }
            } catch (OutOfMemoryError ex) {
                // Rethrown unchanged; jpegCallback catches it through its Throwable handler.
                throw ex;
            }
        }
        return b;
    }

    /**
     * Shows the privacy notice on first launch, or whenever overwrite is true, unless it is
     * already on screen.
     */
    private void firstTimeMessage(boolean overwrite) {
        if (overwrite || pref.getBoolean("first_time", true)) {
            if (mFirstTimeDialog == null || !mFirstTimeDialog.isShowing()) {
                // The link inside the notice can leave the app, and this flag keeps that exit from
                // triggering cross-promotion in onStop.
                pausingInternally = true;
                final ObservableScrollView myScrollView = new ObservableScrollView(this);
                LinearLayout ll = new LinearLayout(this);
                ll.setOrientation(LinearLayout.VERTICAL);

                final TextView view = new TextView(this);
                view.setText(Html.fromHtml(
                        "We care about your privacy!" + "<br><br>" +
                                "To read about how your privacy is protected, please click this link:" + "<br><br>" +
                                "<a href=\"https://policy.example/privacy\">Privacy Policy</a>" + "<br>"));
                view.setMovementMethod(LinkMovementMethod.getInstance());
                view.setTextSize(15);
                view.setPadding(10, 10, 10, 10);

                ll.addView(view);

                myScrollView.addView(ll);


                myScrollView.setScrollViewListener(new ScrollViewListener() {

                    @Override
                    public void onScrollChanged(ObservableScrollView scrollView,
                                                int x, int y, int oldx, int oldy) {
                        // With a scroll view 600 pixels tall scrolled to y = 400, diff is 1000,
                        // which enables OK once the text measures 1000 pixels or less.
                        int diff = (myScrollView.getHeight() + y);
                        // the bottom is reached once the visible height plus the offset covers the text
                        if (diff >= view.getMeasuredHeight()) {

                            mFirstTimeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);

                        }
                    }
                });

                mFirstTimeDialog = new AlertDialog.Builder(this).setView(myScrollView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putBoolean("first_time", false);
                                // Once first_time is false, later launches skip the notice unless
                                // overwrite is passed.
                                editor.commit();
                            }
                        }).create();
                mFirstTimeDialog.show();
                // getButton only works after show(), so OK is disabled here. It stays disabled
                // until the scroll listener finds that the bottom has been reached.
                mFirstTimeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen stays on while the activity is visible, which matters because the user holds
        // the phone still to read through it.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Anonymous listeners and timer tasks use this reference to reach the activity.
        mActivity = this;

        checkOldSDK();
        // Reads the counter that onResume raises for each successful camera open.
        suggestProVersion();


        // initFeaturedApps can download over the network, which the platform does not allow on the
        // main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    initFeaturedApps();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();


        Checker autoUpdate = new Checker();
        autoUpdate.startCheck(this, new AutoUpdateListener() {

            public void OnDialogClick(DialogButton clickedButton) {
                if(clickedButton == DialogButton.YES) {
                    // Choosing YES leaves the app, so the following onStop must not count as a
                    // user exit.
                    pausingInternally = true;
                }
            }

            // Stores any key/value pair the update checker supplies straight into the default
            // preferences.
            public void OnAttributeSet(String key, String value) {

                SharedPreferences.Editor editor = pref.edit();
                editor.putString(key, value);
                editor.commit();
            }
        });


        firstTimeMessage(false);

        // Fills in photos_folder only when it is missing or empty; a value the user has chosen is
        // kept.
        if (pref.getString("photos_folder", "").equals("")) {
            SharedPreferences.Editor ed = pref.edit();
            ed.putString("photos_folder", Environment.getExternalStorageDirectory().toString() + "/Magnifier");
            ed.commit();
        }
    }

    /**
     * Maps a preference key to its fallback text. onexit matches exactly; the other two keys match
     * by substring, so a key such as x_noads_counter gives "5". Any other key gives "0".
     */
    private String getDefaultValue(String key) {
        if (key.equals("onexit")) {
            return "true";
        } else if (key.contains("_noads_counter")) {
            return "5";
        } else if (key.contains("_ads_interval")) {
            return "3";
        }

        return "0";


    }




	@Override
	protected void onResume() {

		super.onResume();

        Log.e("MAGNIFIER", "pausingInternally = false;");
        // A resume means the app is in front again, so the next stop is treated as a user exit
        // unless something sets the flag again.
        pausingInternally = false;

		mLightOn = false;
        // The layout is inflated again on every resume, so all views, listeners and the banner
        // must be set up again below.
        setContentView(R.layout.activity_magnifier);

        // onPause destroys this banner, so every resume creates and loads a new one.
        adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_90);
        ((RelativeLayout) findViewById(R.id.banner_container)).addView(adView);
        adView.loadAd();

		updateUI();

		// set brightness to max
		if (String.valueOf(pref.getBoolean("set_brightness",true)).equals("true")) {
			try {
				// The current mode is read before the override, which changes only this window and
				// leaves the system setting alone.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					brightnessMode = Settings.System
							.getInt(getContentResolver(),
									Settings.System.SCREEN_BRIGHTNESS_MODE);
				}
				setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		}

		final ImageView softwareZoomView = findViewById(R.id.softwareZoomImage);

		mPreview = findViewById(R.id.preview);
		// A pinch step dir is added to the current hardware zoom and clamped to 0..max. Zoom 5
		// with dir -1 gives 4, and the seek bar is updated to match.
		mPreview.setZoomGesturesCallback(new Preview.ZoomGesturesCallback() {

			@Override
			public void onZoomEvent(int dir) {
				int zoomLevel = mCamera.getParameters().getZoom();
				zoomLevel = Math.max(0, Math.min(zoomLevel + dir, mCamera.getParameters().getMaxZoom()));

				((SeekBar) findViewById(R.id.zoomSeekBar)).setProgress(zoomLevel);

				setZoomLevel(zoomLevel);
			}
		});



		mPreview
		.setPreviewFramesCallback(new Preview.PreviewFrameCallback() {

			@Override
			public void onPreviewFrame(Bitmap frame) {

				// The old frame is freed only while the preview runs. Once frozen, the freeze view
				// still displays that bitmap.
				if (mPreviewOn && mPreviewBitmap != null) {
					mPreviewBitmap.recycle();
				}

				if (!mPreviewOn) {
					return;
				}

				// This is the first frame after a pause tap. The torch goes off, the preview stops
				// and this frame becomes the still image.
				if (mFreezing) {
					softwareZoomView.setVisibility(View.GONE);

					Camera.Parameters parameters = mCamera.getParameters();
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(parameters);

					mCamera.stopPreview();
					mPreviewOn = false;
					mFreezing = false;

					int rotation = 90
							* Integer.parseInt(pref.getString(
									"rotation", getDefaultRotation()));
					Log.v("MAGNIFIER", "rotation=" + rotation);


					// Hardware zoom is already present in the frame, so a crop is added only when
					// the camera cannot zoom.
					mPreviewBitmap = rotate(frame, rotation,
							isZoomSupported() ? 0 : mSWZoomLevel);


					int screenWidth = getApplicationContext().getResources()
							.getDisplayMetrics().widthPixels;
					// The still image fills the screen width and keeps its aspect ratio. For a
					// 480x640 bitmap on a 1080-pixel-wide screen, the height is 640 / 480 * 1080 =
					// 1440.
					int newHeight = (int) Math
							.floor((float) mPreviewBitmap.getHeight()
									/ mPreviewBitmap.getWidth()
									* screenWidth);


					findViewById(R.id.freezeImage)
					.setLayoutParams(
							new RelativeLayout.LayoutParams(screenWidth,
									newHeight));

					((ImageView) findViewById(R.id.freezeImage)).setImageBitmap(mPreviewBitmap);
					findViewById(R.id.freezeImage).setVisibility(
							View.VISIBLE);
				} else if (softwareZoomView.getVisibility() == View.VISIBLE) {
					// Every live frame is rotated and cropped for the software zoom view; the
					// previous copy was freed at the top of this callback.
					int rotation = 90 * Integer.parseInt(pref.getString("rotation", getDefaultRotation()));
					Log.v("MAGNIFIER", "rotation=" + rotation);
					mPreviewBitmap = rotate(frame, rotation, mSWZoomLevel);

					softwareZoomView.setImageBitmap(mPreviewBitmap);
				}
			}
		});

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) mPreview
					.getLayoutParams();
			lp.leftMargin = -160;
			mPreview.setLayoutParams(lp);
		}

		// A tap asks for one focus pass. Failures, such as a tap while no camera is open, are only
		// logged.
		mPreview.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					mCamera.autoFocus(null);
				} catch (Exception ex) {
					Log.e("MAGNIFIER", "Auto focus failed.");
				}
			}
		});

		// The preference holds quarter turns; any value above 3, such as "5", falls back to 0.
		int rotation = Integer.valueOf(pref.getString("rotation", getDefaultRotation()));
		if (rotation > 3) {
			rotation = 0;
		}

		try {
			mPreview.setRotation(90 * rotation);
		} catch (Exception ex) {
			Log.v("Magnifier", "Rotation failed.");
		}

		defaultCameraId = Integer.valueOf(pref.getString("camera_in_use",
				String.valueOf(defaultCameraId)));

		try {

			// Opens the first back-facing camera. If the camera is in use, the exception goes to
			// the outer catch, which shows an error and finishes the activity.
			mCamera = Camera.open();
			cameraCurrentlyLocked = defaultCameraId;


			mPreview.setCamera(mCamera);

			Camera.Parameters parameters = mCamera.getParameters();
			try {

				Log.e("MAGNIFIER", "modes=" + parameters.getSupportedFocusModes());
				// The counter rises once for each camera open that gets this far;
				// suggestProVersion tests multiples of 7 of it.
				int counter = pref.getInt("counter",0);
				Log.v("MAGNIFIER", "counter=" + counter);

				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("counter", counter + 1).commit();

				// A saved focus mode is used only if this camera still lists it. Otherwise a
				// default is chosen and saved.
				if (!pref.getString("focus_mode", "").equals("") &&
						parameters.getSupportedFocusModes().contains(pref.getString("focus_mode", ""))) {

					parameters
					.setFocusMode(pref.getString("focus_mode", ""));



				} else {

					// Only on the first open, for models matched by isGalaxyS4, is a macro mode
					// chosen and saved. The block that follows still sets and saves
					// continuous-picture or auto, and that later choice is the one applied.
					if (counter == 0 && isGalaxyS4() &&
							(parameters.getSupportedFocusModes().contains("macro") ||
									parameters.getSupportedFocusModes().contains("continuous-picture-macro"))) {
						if (parameters.getSupportedFocusModes().contains("continuous-picture-macro")) {
							parameters.setFocusMode("continuous-picture-macro");
							editor.putString("focus_mode","continuous-picture-macro");
						} else {
							parameters.setFocusMode("macro");
							editor.putString("focus_mode","macro");
						}
						editor.commit();
					}

					if (parameters.getSupportedFocusModes().contains(
							Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
						// set the focus mode
						parameters
						.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
						editor.putString("focus_mode",Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					} else
						// set the focus mode
					{
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
						editor.putString("focus_mode",Camera.Parameters.FOCUS_MODE_AUTO);
					}
					editor.commit();
				}

				mCamera.setParameters(parameters);
			} catch (Exception ex) {
				Log.e("MAGNIFIER",
						"Failed to set ic_camera parameters.");
			}

			// initButtons reads zoom support and limits from mCamera, so it must run after the
			// camera is open.
			initButtons();

			try {
				effectsList = mCamera.getParameters()
						.getSupportedColorEffects();
				if (effectsList != null && effectsList.size() > 0) {
				}
			} catch (Exception ex) {
			}

			whatsNew();
			// For these model strings jpegCallback throws away the first photo and takes it again.
			if (Build.MODEL.contains("GT-I9300") ||
					Build.MODEL.contains("SCH-I535") ||
					Build.MODEL.contains("SGH-I747") ||
					Build.MODEL.contains("SPH-L710") ||
					Build.MODEL.contains("SGH-T999") ||
					Build.MODEL.contains("SCH-R530")) {
				Log.v("MAGNIFIER", "Galaxy S3 patch");
				mIgnoreFirstPhoto = true;
			} else {
				Log.v("MAGNIFIER", "Build.MODEL=" + Build.MODEL);

			}

		} catch (Exception ex) {
			ToolBox.showErrorMessage(mActivity, "Error",
					"The application failed to connect to the ic_camera.\n\n" +
							"Please try to reboot your phone / tablet.",
							new Runnable() {

						@Override
						public void run() {
							mActivity.finish();
						}
					});
		}

	}

	/**
	 * True when Build.MODEL contains any of the listed strings. It controls the first-run macro
	 * focus and the focus button's behaviour.
	 */
	private boolean isGalaxyS4() {
		return Build.MODEL.contains("GT-I9500") ||
				Build.MODEL.contains("SGH-I337") ||
				Build.MODEL.contains("SHG-I337") ||
				Build.MODEL.contains("GT-I9505") ||
				Build.MODEL.contains("SGH-M919") ||
				Build.MODEL.contains("GT-I9295") ;
	}


    /**
     * Returns false when no camera is open or the parameters cannot be read, which sends callers
     * down the software zoom path.
     */
    private boolean isZoomSupported() {
        if (this.mCamera != null) {
            try {
                return mCamera.getParameters().isZoomSupported();
            } catch (Exception ex1) {}
        }

        return false;
    }



	/**
	 * Shows the captured photoBitmap with save, discard, rotate and share buttons; it is used when
	 * automatic saving is off.
	 */
	protected void showPhotoDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View dialogView = factory.inflate(R.layout.photodialog, null);
		ImageView iv = dialogView.findViewById(R.id.imageView1);

		iv.setImageBitmap(photoBitmap);

		dialogView.findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					saveBitmapToSDCard();
				} catch (Throwable e) {
					e.printStackTrace();
				}

			}
		});
		dialogView.findViewById(R.id.trashBtn).setOnClickListener(new View.OnClickListener() {


			public void onClick(View v) {
				photoDialog.dismiss();
			}
		});

		dialogView.findViewById(R.id.rotateBtn).setOnClickListener(new View.OnClickListener() {


			public void onClick(View v) {
				// rotate recycles the old bitmap and returns a new one, so the field and the image
				// view must both switch to it.
				photoBitmap = rotate(photoBitmap, 90, 0f);
				ImageView iv = dialogView.findViewById(R.id.imageView1);
				iv.setImageBitmap(photoBitmap);
			}
		});

		dialogView.findViewById(R.id.shareBtn).setOnClickListener(new View.OnClickListener() {


			public void onClick(View v) {
				// Sharing opens a chooser outside the app, so onStop must not treat it as a user
				// exit.
				pausingInternally = true;
				try {
					share("Baby Mirror for Android",
							"Captured using Baby Mirror for Android");
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});

		photoDialog = new AlertDialog.Builder(this).setView(dialogView).create();
		photoDialog.show();
	}

	public void share(String subject, String text) throws Throwable {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		// Saving first sets lastPhotoTaken, which the stream URI below points to.
		saveBitmapToSDCard();
		intent.setType("image/jpeg");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"
				+ lastPhotoTaken));
		startActivity(Intent.createChooser(intent, "Share"));
	}

	/**
	 * Chooses the largest size of at most one million pixels. From 1280x720 (921,600) and
	 * 1600x1200 (1,920,000) it picks 1280x720. If no size fits, it returns null.
	 */
	private Camera.Size getLargestSupportedPictureSize() {

        Camera.Parameters parameters = this.mCamera.getParameters();
        List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
        Camera.Size camSize = null;
        int maxSupportedPixels = 0;
        for (int idx = 0; idx < supportedPictureSizes.size(); ++idx) {
            Camera.Size size = supportedPictureSizes.get(idx);
            int numPixels = size.width * size.height;
            if (numPixels <= (1000 * 1000) && numPixels > maxSupportedPixels) {
                camSize = size;
                maxSupportedPixels = numPixels;
            }
        }
        return camSize;
    }

	private void initButtons() {
		int zoom = this.mCurrentZoom;

		SeekBar zoomBar = findViewById(R.id.zoomSeekBar);

		zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags are handled here; code that calls setProgress also calls
				// setZoomLevel itself.
				if (fromUser) {
					setZoomLevel(progress);
				}
			}
		});



		if (isZoomSupported() == true) {
			zoomBar.setMax(this.mCamera.getParameters().getMaxZoom());

			zoom = Math.min(this.mCamera.getParameters().getMaxZoom(), zoom);

			// A saved zoom_level takes precedence over the capped default.
			zoom = pref.getInt("zoom_level", zoom);

			setZoomLevel(zoom);

			zoomBar.setProgress(zoom);

		} else {
			((ImageView) findViewById(R.id.softwareZoomImage)).setImageDrawable(null);
			// Without hardware zoom, the cropped frames shown in this view act as the magnifier,
			// and the bar runs from 0 to 8.
			findViewById(R.id.softwareZoomImage).setVisibility(View.VISIBLE);

			zoomBar.setMax(8);

			zoom = Math.min(8, zoom);

			zoom = pref.getInt("zoom_level", zoom);

			setZoomLevel(zoom);

			zoomBar.setProgress(zoom);

		}

		final ImageView btnCamera = findViewById(R.id.btn_camera);
		btnCamera.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				capture();
			}
		});

		findViewById(R.id.ic_pause).setOnClickListener(new View.OnClickListener() {


			public void onClick(View v) {
				freeze((ImageView) v, btnCamera);
			}
		});

		findViewById(R.id.btn_zoom).setOnClickListener(new View.OnClickListener() {


			public void onClick(View v) {
				zoom((ImageView) v);
			}
		});


		findViewById(R.id.btn_focus).setOnClickListener(new View.OnClickListener() {


			public void onClick(View v) {
				focus();
			}
		});


		findViewById(R.id.btn_flashlight).setOnClickListener(new View.OnClickListener() {


			public void onClick(View v) {
				torch();
			}
		});

		findViewById(R.id.invertBtn).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Turning the effect off reopens the camera, because a freshly opened camera
				// starts without the negative effect.
				if (mInvertOn) {
					mInvertOn = false;
					resetCamera();
				} else {
					turnInvertOn();
				}
			}
		});

		findViewById(R.id.rotatePreviewBtn).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Cycles through quarter turns: 3 + 1 wraps round to 0.
				int rotation = (Integer.valueOf(pref.getString("rotation", getDefaultRotation())) + 1) % 4;
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("rotation", String.valueOf(rotation));
				editor.commit();
				mPreview.setRotationDuringPreview(90 * rotation, true);
			}
		});


		// Writes the value back, so the key exists with its default from then on.
		boolean showCamBtn = pref.getBoolean("show_camera_btn", true);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("show_camera_btn", showCamBtn);
		editor.commit();


	}

	/**
	 * Takes a photo from whichever view is showing: a copy of the frozen image, a copy of the
	 * software-zoom frame, or a new camera picture.
	 */
	private void capture() {
		// While frozen, the saved photo is a copy of the pixels the freeze view shows.
		if (mActivity.findViewById(R.id.freezeImage).getVisibility() == View.VISIBLE) {
			mActivity.findViewById(R.id.freezeImage).buildDrawingCache();
			photoBitmap = Bitmap.createBitmap(mActivity
					.findViewById(R.id.freezeImage).getDrawingCache());
			try {
				saveBitmapToSDCard();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			mActivity.findViewById(R.id.freezeImage).destroyDrawingCache();
		} else if (mActivity.findViewById(R.id.softwareZoomImage).getVisibility() == View.VISIBLE) {
			// The copy is needed because saving recycles photoBitmap, while mPreviewBitmap must
			// stay on screen.
			photoBitmap = Bitmap.createBitmap(mPreviewBitmap);
			try {
				saveBitmapToSDCard();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			if (mPreviewOn) {
				try {

					Camera.Parameters params = mCamera.getParameters();

					Camera.Size pictureSize = getLargestSupportedPictureSize();

					params.setPictureSize(pictureSize.width,
							pictureSize.height);

					// update settings
					params.setFlashMode(mLightOn ? Camera.Parameters.FLASH_MODE_ON
							: Camera.Parameters.FLASH_MODE_OFF);

					// White balance is locked for the shot, and the lock is released below
					// straight after the call.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						params.setAutoWhiteBalanceLock(true);
					}

					mCamera.setParameters(params); 

					// Returns at once; the picture arrives later in jpegCallback.
					mCamera.takePicture(shutterCallback, rawCallback,
							jpegCallback);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						params.setAutoWhiteBalanceLock(false);
						mCamera.setParameters(params);
					}
				} catch (Exception e) {
					// Any failure here, including a takePicture call while an earlier picture is
					// still in progress, shows this message.
					Toast.makeText(mActivity, "Camera still busy...", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Toggles the torch. mLightOn changes only when the camera accepts the new flash mode.
	 */
	private void torch() {

		Camera.Parameters params = mCamera.getParameters();

		List<String> flashModes = params
				.getSupportedFlashModes();
		String flashMode = params.getFlashMode();

		if (mLightOn) {

			try {
				if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
					// turn off flash
					params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(params);
					mLightOn = false;
				}
			} catch (Exception ignore) {
			}
		} else {
			// If the torch mode is already active, nothing is changed.
			if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
				turnOnFlash();
			}
		}
		((ImageView) findViewById(R.id.btn_flashlight)).setImageResource(R.drawable.ic_flash);
	}

	private void focus() {

		Camera.Parameters params = mCamera.getParameters();

		// For models matched by isGalaxyS4 in a continuous mode, the button applies the same mode
		// again rather than starting an autoFocus pass.
		if (isGalaxyS4() && params.getFocusMode().contains("continuous")) {
			params.setFocusMode(params.getFocusMode());
			mCamera.setParameters(params);
		} else {
			try {
				mCamera.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {


						// After focusing, these model strings get a preview restart.
						if (Build.MODEL.contains("GT-I9300") ||
								Build.MODEL.contains("SCH-I535") ||
								Build.MODEL.contains("SGH-I747") ||
								Build.MODEL.contains("SPH-L710") ||
								Build.MODEL.contains("SGH-T999")) {
							camera.stopPreview();
							camera.startPreview();
						}


					}
				});
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only shows or hides the zoom bar; the zoom level stays the same.
	 */
	private void zoom(ImageView btnZoom) {
		findViewById(R.id.zoomSeekBar).setVisibility(
				findViewById(R.id.zoomSeekBar).getVisibility() == View.VISIBLE ? View.INVISIBLE
						: View.VISIBLE);
		btnZoom.setPressed(true);
	}

	private void freeze(final ImageView btnPlayPause, final ImageView btnCamera) {
		try {
			// Pausing only marks the request and routes frames to mPreview. The next frame in the
			// frame callback stops the camera and shows the still image.
			if (mPreviewOn) {
				mFreezing = true;
				mCamera.setPreviewCallback(mPreview);
			} else {

				// Resuming restarts the live preview and turns the torch back on if it was on
				// before.
				mCamera.startPreview();

				if (mLightOn) {
					turnOnFlash();
				}

				mPreviewOn = true;

				findViewById(R.id.freezeImage).setVisibility(View.GONE);

				if (isZoomSupported() == false) {
					((ImageView) findViewById(R.id.softwareZoomImage)).setImageBitmap(null);

					findViewById(R.id.softwareZoomImage).setVisibility(View.VISIBLE);
				}

				// The reopen in resetCamera clears the negative effect, which is applied again
				// after one second, once both of its 50 ms steps have finished.
				if (mInvertOn) {
					resetCamera();
					new Timer().schedule(new TimerTask() {

						@Override
						public void run() {
							turnInvertOn();
						}
					}, 1000);
				}

			}
			btnCamera.setEnabled(mPreviewOn);
		} catch (Exception ex) {
			Toast.makeText(mActivity, "Failed to ic_freeze image.",
					Toast.LENGTH_SHORT).show();
		}

		// The play icon appears while the view is frozen or a freeze is pending.
		btnPlayPause.setImageResource((!mPreviewOn || mFreezing) ? R.drawable.ic_play
				: R.drawable.ic_pause);

		// These controls are disabled from the pause tap until the resume tap, because that is
		// when mFreezing is true inside this method.
		findViewById(R.id.btn_flashlight).setEnabled(!mFreezing);
		findViewById(R.id.btn_focus).setEnabled(!mFreezing);
		findViewById(R.id.invertBtn).setEnabled(!mFreezing);
		findViewById(R.id.btn_zoom).setEnabled(!mFreezing);
		findViewById(R.id.zoomSeekBar).setEnabled(!mFreezing);
		findViewById(R.id.rotatePreviewBtn).setEnabled(!mFreezing);

	}

	/**
	 * mInvertOn becomes true only if the camera accepts the negative effect.
	 */
	private void turnInvertOn() {
		try {
			Camera.Parameters params = mCamera.getParameters();
			params.setColorEffect(Camera.Parameters.EFFECT_NEGATIVE);
			mCamera.setParameters(params);
			mInvertOn = true;
		} catch (Exception e) {
		}
	}

	/**
	 * Releases the camera, then reopens it on the UI thread after 50 ms and starts the preview
	 * after another 50 ms. Callers see mCamera as null until then.
	 */
	private void resetCamera() {
		if (mCamera != null) {
			mPreview.setCamera(null);
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;

		}

		new Timer().schedule(new TimerTask() {

			@Override
			public void run() {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						// The preview view is removed and added again at index 0, so it is drawn
						// beneath the other children of the layout.
						mCamera = Camera.open();

						((RelativeLayout) mActivity.findViewById(R.id.preview_layout))
						.removeView(mPreview);
						((RelativeLayout) findViewById(R.id.preview_layout))
						.addView(mPreview, 0, new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT));

						mPreview.setCamera(mCamera);

						new Timer().schedule(new TimerTask() {

							@Override
							public void run() {
								mActivity.runOnUiThread(new Runnable() {
									public void run() {

										mCamera.startPreview();

										// Rebinds the buttons and restores the zoom on the new
										// camera.
										initButtons();


										mPreview.setRotationDuringPreview(Integer.valueOf(pref
												.getString("rotation", getDefaultRotation())) * 90, true);

										if (mLightOn) {
											turnOnFlash();
										}
									}
								});
							}

						}, 50);
					}
				});


			}

		}, 50);

	}

	/**
	 * mLightOn becomes true only when the camera supports torch mode and accepts it.
	 */
	protected void turnOnFlash() {
		Camera.Parameters params = mCamera.getParameters();

		List<String> flashModes = params
				.getSupportedFlashModes();
		// Check if camera flash exists
		if (flashModes != null) {
			try {
				if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
					// turn on flash
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					mCamera.setParameters(params);
					mLightOn = true;
				}
			} catch (Exception ignore) {
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Leaving with the back key counts as an exit started by the app, so onStop skips
			// cross-promotion.
			pausingInternally = true;

		}

		// Volume keys move the zoom by one step, clamped to 0..max for hardware zoom and 0..8 for
		// software zoom. For example, software level 8 with volume up stays at 8.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 && mCamera != null
				&& (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			int zoomLevel;
			if (isZoomSupported() == true) {
				zoomLevel = mCamera.getParameters().getZoom();
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					zoomLevel = Math.min(zoomLevel + 1, mCamera.getParameters().getMaxZoom());
				}
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					zoomLevel = Math.max(zoomLevel - 1, 0);
				}

				((SeekBar) findViewById(R.id.zoomSeekBar)).setProgress(zoomLevel);

				setZoomLevel(zoomLevel);
			} else {

				zoomLevel = (int) mSWZoomLevel;
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					zoomLevel = Math.min(zoomLevel + 1, 8);
				}
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					zoomLevel = Math.max(zoomLevel - 1, 0);
				}


				((SeekBar) findViewById(R.id.zoomSeekBar)).setProgress(zoomLevel);

				setZoomLevel(zoomLevel);
			}
			// The key is consumed, so the system volume does not change.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Applies the level through the camera or the software crop, and saves it as zoom_level for
	 * the next initButtons.
	 */
	private void setZoomLevel(int zoomLevel) {
		Camera.Parameters zoomParams = mCamera.getParameters();

		if (isZoomSupported() == true) {

			try {

				zoomParams.setZoom(zoomLevel);
				mCamera.setParameters(zoomParams);
			} catch (Exception ignore) {
			}
		} else {

			// Coming up from level 0, the old frame is cleared so it does not appear before a
			// fresh crop arrives.
			if (mSWZoomLevel == 0) {
				((ImageView) findViewById(R.id.softwareZoomImage)).setImageDrawable(null);
			}
			// Level 0 hides the view, and capture and the frame callback then treat the software
			// zoom as off.
			mSWZoomLevel = zoomLevel;

			findViewById(R.id.softwareZoomImage).setVisibility(mSWZoomLevel == 0 ? View.INVISIBLE : View.VISIBLE);
		}

		mCurrentZoom = zoomLevel;

		SharedPreferences.Editor ed = pref.edit();
		ed.putInt("zoom_level", zoomLevel);
		ed.commit();


	}

	/**
	 * Uses reflection to find the number of cameras and the facing of each, then opens a
	 * front-facing one by index. If none opens, it opens the default camera and sets the extra
	 * parameter shown.
	 */
	private Camera openFrontFacingCamera() {
		Camera cam = null;
		Class cameraClass = null;


		Method meth = null;
		Class cameraInfoClass = null;
		Field field = null;
		int camCount = 0;
		Object cameraInfoObject = null;

		try {
			cameraClass = Class.forName("android.hardware.Camera");
			meth = cameraClass.getMethod("getNumberOfCameras");
			if (meth != null) {
				camCount = (int) meth.invoke(null);
			}

			cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
			if (cameraInfoClass != null) {
				cameraInfoObject = cameraInfoClass.newInstance();
			}
			if (cameraInfoObject != null) {
				field = cameraInfoObject.getClass().getField("facing");
			}
			meth = cameraClass.getMethod("getCameraInfo", Integer.TYPE, cameraInfoClass);
			if (meth != null && cameraInfoClass != null && field != null) {
				// Every front-facing index is tried; when more than one opens, the last one is
				// kept in cam.
				for (int i = 0; i < camCount; i++) {
					meth.invoke(null, i, cameraInfoObject);
					int facing = field.getInt(cameraInfoObject);
					if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {

						Method meth1 = null;
						try {
							meth1 = cameraClass.getMethod("open", int.class);
							if (meth1 != null) {
								cam = (Camera) meth1.invoke(null, i);
							}
						} catch (RuntimeException e) {
							Log.e("Magnifier", "Camera failed to open: " + e.getLocalizedMessage());

						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
			Log.e("Magnifier", "ClassNotFoundException" + e.getLocalizedMessage());
		} catch (NoSuchMethodException e) {
			Log.e("Magnifier", "NoSuchMethodException" + e.getLocalizedMessage());
		} catch (NoSuchFieldException e) {
			Log.e("Magnifier", "NoSuchFieldException" + e.getLocalizedMessage());
		} catch (IllegalAccessException e) {
			Log.e("Magnifier", "IllegalAccessException" + e.getLocalizedMessage());
		} catch (InvocationTargetException e) {
			Log.e("Magnifier", "InvocationTargetException" + e.getLocalizedMessage());
		} catch (InstantiationException e) {
			Log.e("Magnifier", "InstantiationException" + e.getLocalizedMessage());
		} catch (SecurityException e) {
			Log.e("Magnifier", "SecurityException" + e.getLocalizedMessage());
		}

		if (cam != null) {
			return cam;
		}

		try {
			cam = Camera.open();
			Camera.Parameters params = cam.getParameters();
			params.set("ic_camera-id", 2);
			cam.setParameters(params);
		} catch(RuntimeException e) {
			Log.e("Magnifier", "Camera failed to open: " + e.getLocalizedMessage());
		}

		return cam;
	}

	/**
	 * Returns true only once, on a version below GINGERBREAD, and records old_sdk so later calls
	 * return false.
	 */
	private boolean checkOldSDK() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
				&& pref.getInt("old_sdk", 0) != 1) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("old_sdk", 1);
			editor.commit();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shows the offer when counter is a nonzero multiple of 7, such as 7 or 14. Both 0 and 8
	 * return false.
	 */
	private boolean suggestProVersion() {

		int counter = pref.getInt("counter", 0);
		int clickedSuggestPro = pref.getInt("clickedSuggestPro", 0);
		if (counter == 0 || counter % 7 != 0) {
			return false;
		} else {

				final AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage(R.string.ad_free_version)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						SharedPreferences.Editor editor = pref
								.edit();
						editor.putInt("clickedSuggestPro", 1);
						editor.commit();
						pausingInternally = true;
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id="
										+ "com.example.photoeditor")));
					}
				})
				.setNeutralButton(R.string.not_now, null);
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			return true;
		}
	}

	public Location getLastKnownLocation() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		List<String> providers = lm.getProviders(true);

		/* Loop over the providers backwards and stop at the first known location */
		Location l = null;

		// Enabled providers are checked from the last to the first; the first one with a known fix
		// wins, and null comes back if none has one.
		for (int i=providers.size()-1; i>=0; i--) {
			l = lm.getLastKnownLocation(providers.get(i));
			if (l != null) break;
		}

		return l;
	}


	private void updateUI() {
		ImageView frameImage = findViewById(R.id.frameImage);
		frameImage.setVisibility(View.INVISIBLE);
	}

    /**
     * Sets only this window's brightness: BRIGHTNESS_OVERRIDE_FULL forces maximum and
     * BRIGHTNESS_OVERRIDE_NONE returns to the system value.
     */
    public void setBrightness(float f) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = f;
        window.setAttributes(lp);
    }

    /**
     * Turns camera 0's orientation into quarter turns; 90 becomes "1" and 270 becomes "3". Older
     * versions get "0".
     */
    private String getDefaultRotation() {
        String result = "0";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(0, cameraInfo);
            result = String.valueOf(cameraInfo.orientation / 90);
        }
        Log.v("MAGNIFIER", "defaultRotation=" + result);
        return result;
    }

	@Override
	public void onPause() {
		super.onPause();

		// onResume makes a new banner, so this one is released.
		adView.destroy();

		if (mCamera != null) {
			// release the camera so other applications can use it while paused
			mPreview.setCamera(null);
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;

		}
		if (brightnessMode > -1) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {

			}
		}
		// Gives brightness control back to the system while the app is not visible.
		setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
	}


	/**
	 * On a user exit, this may open a store page for the first featured package that is not
	 * installed, for at most 10 exits after each reset of promote_counter3.
	 */
	@Override
	protected void onStop() {

		boolean disableCrossPromotion = pref.getBoolean("stop_cross_promotion", false);

		Log.v("MAGNIFIER", "cross promotion disabled=" + disableCrossPromotion);

		if (!pausingInternally &&
				!disableCrossPromotion) {


			int promotionCounter = pref.getInt("promote_counter3", 0);
			promotionCounter++;
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("promote_counter3", promotionCounter);
			editor.commit();

			Log.e("MAGNIFIER", "promote_counter3=" + promotionCounter);

			// The counter is raised first, so the 11th exit and every later one skip the
			// promotion.
			if (promotionCounter > 10) {
				super.onStop();
				return;
			}

			Log.v("MAGNIFIER", "mFeaturedAppsPackages.size()=" + mFeaturedAppsPackages.size());


			synchronized (mFeaturedAppsPackages) {
				for (int i=0; i<mFeaturedAppsPackages.size(); i++) {
					boolean exists = applicationExists(mFeaturedAppsPackages.get(i));
					Log.v("MAGNIFIER", mFeaturedAppsPackages.get(i) + "=" + exists);
					if (exists) {
						continue;
					}
					try {
						Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id="
										+ mFeaturedAppsPackages.get(i)));

						newIntent
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(newIntent);
					} catch (Exception ex) {

					}
					// The loop stops after the first missing package, even when its page failed to
					// open.
					break;
				}
			}
		}

		super.onStop();
	}


	private boolean whatsNew() {
		return false;
	}

	/**
	 * Reads the URL line by line and adds a newline after each line. On any error it returns what
	 * was read so far, which may be empty.
	 */
	public static String getStringContent(String url) {

		StringBuffer buff = new StringBuffer();
		InputStreamReader reader = null;

		try {
			reader = new InputStreamReader(
					new URL(url).openStream());
			BufferedReader bufferedReader = new BufferedReader(reader);

			String readLine = "";
			while (true) {

				readLine = bufferedReader.readLine();

				if (readLine == null) {
					bufferedReader.close();

					reader.close();
					break;
				} else {
					buff.append(readLine + "\n");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ex) {
			}
		}
		return buff.toString();
	}



	/**
	 * Returns true only when an active network exists and is connected or connecting.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() == null) {
			return false;
		}
		return cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}


	/**
	 * Loads newline-separated package names from the featured-apps URL when online; otherwise, or
	 * on error or an empty reply, it uses the cached copy.
	 */
	void initFeaturedApps() {


		Log.v("MAGNIFIER", "initFeaturedApps");


		String str = "";

		try {
			if (isOnline()) {
				str = Magnifier
						.getStringContent(getString(R.string.featured_apps_url));

				Log.v("MAGNIFIER", "1 appsData=" + str);
				if (!str.equals("")) {
					SharedPreferences.Editor editor = pref.edit();

					// When the fetched text matches the stored copy, the promotion counter starts
					// again from 0.
					if (str.equals(pref.getString("featured_apps_raw_data", "com.brirovan.magnifying.glass.with.flashlight"))) {
						editor.putInt("promote_counter3", 0);
					}

					editor.putString("featured_apps_raw_data", str);
					editor.commit();
				}
			} else {
				str = pref.getString("featured_apps_raw_data", "com.brirovan.magnifying.glass.with.flashlight");
				Log.v("MAGNIFIER", "2 appsData=" + str);
			}
		} catch (Exception ex) {
			str = pref.getString("featured_apps_raw_data", "com.brirovan.magnifying.glass.with.flashlight");
			Log.v("MAGNIFIER", "3 appsData=" + str);
			ex.printStackTrace();
		}

		if (str.equals("")) {
			str = pref.getString("featured_apps_raw_data", "com.brirovan.magnifying.glass.with.flashlight");
			Log.v("MAGNIFIER", "4 appsData=" + str);
		}

		// onStop reads the list on the main thread, so it is refilled under its lock.
		synchronized (mFeaturedAppsPackages) {
			mFeaturedAppsPackages.clear();

			// Blank lines are dropped, so "a\n\nb\n" gives two packages.
			String[] arr = str.split("\\n");
			for (int i=0; i<arr.length; i++) {
				if (!arr[i].equals("")) {
					mFeaturedAppsPackages.add(arr[i]);
				}
			}
		}
	}

	public boolean applicationExists(String packageName) {
		try {
			getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens IndexActivity and leaves this activity in place; its onPause then releases the camera.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, IndexActivity.class));
	}

	private void scanFile(String path) {

		MediaScannerConnection.scanFile(this,
				new String[] { path }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Log.i("TAG", "Finished scanning " + path);
					}
				});
	}

	/**
	 * Writes photoBitmap as a quality-100 JPEG under Pictures/magnifyingglass, then recycles it
	 * and sets it to null. Callers must not use photoBitmap afterwards. The path is kept in
	 * lastPhotoTaken and in last_image. When the write fails, the exception is passed on and
	 * neither is changed.
	 */
	private void saveBitmapToSDCard() throws Throwable{

		Toast.makeText(getApplicationContext(), "Image Captured..", Toast.LENGTH_SHORT).show();

		// The name comes from a pattern of month, day, two-digit year and 12-hour time.
		CharSequence timestamp = DateFormat.format("MM-dd-yy hh-mm-ss", new Date().getTime());

		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+ "/magnifyingglass" );

		if(!folder.exists()){
			folder.mkdirs();
		}
		final String filePath = folder + File.separator + timestamp.toString() + ".jpg";

		// s is the path used for writing, for the broadcasts and in lastPhotoTaken; the media scan
		// below uses filePath.
		String s = String.format(filePath, 1900 + (new Date().getYear()) + "-"
				+ (new Date().getMonth() + 1) + "-"
				+ (new Date().getDate()) + " "
				+ (new Date().getHours()) + "-"
				+ (new Date().getMinutes()) + "-"
				+ (new Date().getSeconds()));

		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(s);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
					baos);
			byte[] imageData = baos.toByteArray();
			baos.close();

			fout.write(imageData);


			fout.close();

			// The media scan lets gallery apps list the new file.
			MediaScannerConnection.scanFile(Magnifier.this, new String[]{filePath},
					null, new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							Log.i("ExternalStorage", "Scanned " + path + ":");
							Log.i("ExternalStorage", "-> uri=" + uri);
						}
					});
		} catch(IOException exception) {
			exception.printStackTrace();


			photoBitmap.recycle();

			photoBitmap = null;

			Toast.makeText(mActivity, "Not saved: " + s,
					Toast.LENGTH_SHORT).show();

			if (fout != null) {
				fout.close();
			}
			throw exception;
		}

		photoBitmap.recycle();

		photoBitmap = null;

		// Both broadcasts carry a file URI of the saved path for any receivers of new-picture
		// events.
		sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE",
				Uri.parse("file://" + s)));
		sendBroadcast(new Intent(
				"com.android.ic_camera.NEW_PICTURE", Uri.parse("file://" + s)));


		Toast.makeText(mActivity, "Saved: " + s,
				Toast.LENGTH_SHORT).show();

			// Recorded only after a successful write, so share never points at a file that failed
			// to save.
			lastPhotoTaken = s;

		SharedPreferences.Editor editor = pref.edit();
		editor.putString("last_image", lastPhotoTaken);
		editor.commit();
	}
}
