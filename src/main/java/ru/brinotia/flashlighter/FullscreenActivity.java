/*
 * Turns the device into a flashlight, either by switching the camera flash to torch mode or, when
 * there is no flash or the user picks screen mode, by covering the main frame with a white
 * foreground at full window brightness. onCreate picks the mode and turns the light on. onPause
 * and onStop release the camera and switch the light off, and onResume reopens it and relights
 * only while flashEnabled is set. The camera and its parameters are static, and the parameters
 * must be read from the open camera before flashLightOn or flashLightOff write into them.
 */
package ru.brinotia.flashlighter;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.IOException;

public class FullscreenActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Null means no camera is held. Every open path checks for null first, and every release sets
     * it back to null so the next onResume reopens it.
     */
    public static Camera camera = null;
    public static Camera.Parameters cameraParameters = null;
    public SurfaceHolder surfaceHolder = null;
    public SurfaceView previewSurface = null;
    /**
     * Whether the light should be on. onPause keeps it so onResume can relight, while onStop
     * clears it.
     */
    boolean flashEnabled = false;
    /**
     * Chooses between camera torch and white screen overlay. Both light methods and every
     * lifecycle method branch on it.
     */
    boolean useCamera = true;

    final int overlayColor = Color.WHITE;
    final Drawable overlayDrawable = new ColorDrawable(overlayColor);
    public FrameLayout mainFrameLayout = null;

    /**
     * In camera mode it does nothing while camera is null, and any failure is printed and shown as
     * a toast instead of propagating. Screen mode needs mainFrameLayout to be set first.
     */
    public void flashLightOn() {
        if (useCamera) {
            try {
                if (camera != null) {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(cameraParameters);
                    ImageView buttonImageInactive = findViewById(R.id.buttonImageInactive);
                    buttonImageInactive.setVisibility(View.INVISIBLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(getBaseContext(), "Exception flashLightOn()", Toast.LENGTH_SHORT).show();
            }
        } else {
            mainFrameLayout.setForeground(overlayDrawable);
        }
    }

    /**
     * Mirrors flashLightOn: the inactive image is shown again, and screen mode removes the
     * foreground.
     */
    public void flashLightOff() {
        if (useCamera) {
            try {
                if (camera != null) {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(cameraParameters);
                    ImageView buttonImageInactive = findViewById(R.id.buttonImageInactive);
                    buttonImageInactive.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), "Exception flashLightOff", Toast.LENGTH_SHORT).show();
            }
        } else {
            mainFrameLayout.setForeground(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Lets the activity appear over the lock screen, and the next flag keeps the display awake
        // while it is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_fullscreen);

        // Only devices that report a camera flash use torch mode; all others fall through to
        // screen mode.
        if (getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)) {

            //getting camera parameters
            if (camera == null) {
                // Reached only when no static camera is already held. Otherwise nothing is opened,
                // flashEnabled stays false and the light is not switched on here.
                camera = Camera.open();
                try {
                    previewSurface = findViewById(R.id.PREVIEW);
                    surfaceHolder = previewSurface.getHolder();
                    surfaceHolder.addCallback(this);
                    camera.setPreviewDisplay(surfaceHolder);
                } catch (IOException e) {
                    // A failed preview attach is only printed, and the preview is still started.
                    e.printStackTrace();
                }
                camera.startPreview();

                // Must run before flashLightOn, which writes into these parameters.
                cameraParameters = camera.getParameters();
                flashEnabled = true;
                flashLightOn();
            }

        } else {
            // No flash available: light up the screen instead.
            useCamera = false;
            // Looked up before flashLightOn, which sets the foreground on this frame.
            mainFrameLayout = findViewById(R.id.appMainFrameLayout);

            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // The brightness override applies to this window only.
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            getWindow().setAttributes(layoutParams);

            flashEnabled = true;
            flashLightOn();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if(useCamera) {
            if (camera != null) {
                if (flashEnabled) {
                    flashLightOff();
                }
                // The camera is freed while paused, but flashEnabled is kept so onResume turns the
                // torch back on.
                camera.release();
                camera = null;
            }
        } else {
            if (flashEnabled) {
                flashLightOff();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(useCamera) {
            // Reopens the camera as onCreate does. The parameters are read again because the
            // previous camera object was released.
            if (camera == null) {
                camera = Camera.open();
                try {
                    previewSurface = findViewById(R.id.PREVIEW);
                    surfaceHolder = previewSurface.getHolder();
                    surfaceHolder.addCallback(this);
                    camera.setPreviewDisplay(surfaceHolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                camera.startPreview();
                cameraParameters = camera.getParameters();

                if (flashEnabled) {
                    flashLightOn();
                }
            }
        } else {
            if(flashEnabled) {
                flashLightOn();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(useCamera) {
            if (camera != null) {
                if (flashEnabled) {
                    flashLightOff();
                    // Unlike onPause, this clears flashEnabled, so a later onResume leaves the
                    // light off until it is toggled.
                    flashEnabled = false;
                }
                camera.release();
                camera = null;
            }
        } else {
            if (flashEnabled) {
                flashLightOff();
                flashEnabled = false;
            }
        }
    }

    /**
     * flashEnabled is flipped before the light call, so it always records the requested state even
     * if the camera call fails.
     */
    public void toggleFlashLighter(View view) {
        if(!flashEnabled) {
            flashEnabled = true;
            flashLightOn();
        } else {
            flashEnabled = false;
            flashLightOff();
        }
    }

    /**
     * Switching to screen mode calls onStop directly: it turns the torch off, releases the camera
     * and clears flashEnabled, so no overlay appears until the light is toggled.
     */
    public void onToggleUseScreenLightClicked(View view) {
        boolean on = ((ToggleButton) view).isChecked();
        if (on) {
            onStop();
            useCamera = false;
            // Camera-mode onCreate never looks this frame up, so it is found here on first use.
            if (mainFrameLayout == null) {
                mainFrameLayout = findViewById(R.id.appMainFrameLayout);
            }
        } else {
            // Removes the white overlay of screen mode. The camera is opened again only in
            // onResume. Until then camera is null and flashLightOn does nothing.
            if (!useCamera) {
                flashLightOff();
            }
            useCamera = true;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The newest holder is kept. If no camera is open yet, onResume attaches the preview
        // later.
        surfaceHolder = holder;
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the holder is cleared; the camera and its preview are left as they are.
        surfaceHolder = null;
    }
}
