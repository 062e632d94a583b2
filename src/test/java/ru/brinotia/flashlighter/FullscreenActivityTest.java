/*
 * Robolectric tests drive FullscreenActivity through setup, clicks and lifecycle steps, checking
 * that it lights either the camera torch or a white screen overlay depending on whether the
 * package manager reports a camera flash. Each test sets that feature on the shadow package
 * manager before building the activity, then inspects the static camera and cameraParameters
 * fields that the activity exposes. Helpers read the flash mode, the visibility of the
 * inactive-button image and whether the main frame's foreground is white, so assertions stay
 * short.
 */
package ru.brinotia.flashlighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    private ActivityController<FullscreenActivity> controller;
    private FullscreenActivity activity;

    /**
     * The camera fields are static, so without this reset a camera or parameters object left by an
     * earlier test could be seen by the next one.
     */
    @Before
    public void resetCamera() {
        FullscreenActivity.camera = null;
        FullscreenActivity.cameraParameters = null;
    }

    /**
     * The feature is set before building because setup() runs the activity through create, start
     * and resume, so the camera or screen light is already on when this returns.
     */
    private void start(boolean hasFlash) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, hasFlash);
        controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String flashMode(Camera camera) {
        return camera.getParameters().getFlashMode();
    }

    private int inactiveImage() {
        return activity.findViewById(R.id.buttonImageInactive).getVisibility();
    }

    /**
     * Only a ColorDrawable of exactly white counts as lit; a null foreground or any other drawable
     * or colour counts as dark.
     */
    private boolean screenLit() {
        FrameLayout frame = activity.findViewById(R.id.appMainFrameLayout);
        return frame.getForeground() instanceof ColorDrawable
                && ((ColorDrawable) frame.getForeground()).getColor() == Color.WHITE;
    }

    @Test
    public void startWithFlashLightsTorchWithPreview() {
        start(true);
        Window window = activity.getWindow();
        // Masking the window flags with the expected set ignores any other flags the window
        // carries, so only these three must be present.
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        assertEquals(flags, window.getAttributes().flags & flags);
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        Camera camera = FullscreenActivity.camera;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(camera));
        SurfaceView preview = activity.findViewById(R.id.PREVIEW);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(preview.getHolder(), shadowOf(camera).getPreviewDisplay());
        // The activity registers itself as the preview's SurfaceHolder callback, which is how it
        // learns when the surface is created or destroyed.
        assertTrue(shadowOf(preview).getFakeSurfaceHolder().getCallbacks().contains(activity));
        assertEquals(View.INVISIBLE, inactiveImage());
        assertFalse(screenLit());
    }

    @Test
    public void startWithoutFlashLightsScreen() {
        start(false);
        assertNull(FullscreenActivity.camera);
        // A brightness of 1f is the maximum; the zero delta demands an exact match.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue(screenLit());
    }

    @Test
    public void lightButtonTogglesTorch() {
        start(true);
        click(R.id.buttonLight);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(FullscreenActivity.camera));
        assertEquals(View.VISIBLE, inactiveImage());
        click(R.id.buttonLight);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(FullscreenActivity.camera));
        assertEquals(View.INVISIBLE, inactiveImage());
    }

    @Test
    public void lightButtonTogglesScreen() {
        start(false);
        click(R.id.buttonLight);
        assertFalse(screenLit());
        click(R.id.buttonLight);
        assertTrue(screenLit());
    }

    @Test
    public void screenLightToggleSwitchesBetweenCameraAndScreen() {
        start(true);
        Camera camera = FullscreenActivity.camera;
        // Switching to screen light turns the torch off, releases the camera and clears the static
        // reference, so the old camera object is checked here.
        click(R.id.toggleUseScreenLight);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(camera));
        assertTrue(shadowOf(camera).isReleased());
        assertNull(FullscreenActivity.camera);
        click(R.id.buttonLight);
        assertTrue(screenLit());

        click(R.id.toggleUseScreenLight);
        assertFalse(screenLit());
        // Switching back only darkens the screen; the torch returns once a pause and resume
        // reacquire the camera.
        controller.pause().resume();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(FullscreenActivity.camera));
    }

    @Test
    public void lifecycleTurnsTorchOffAndOn() {
        start(true);
        Camera camera = FullscreenActivity.camera;
        controller.pause();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(camera));
        assertTrue(shadowOf(camera).isReleased());
        assertNull(FullscreenActivity.camera);
        controller.resume();
        camera = FullscreenActivity.camera;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode(camera));

        // The camera checked here is the one acquired on the resume above, not the first one.
        controller.stop();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(camera));
        assertTrue(shadowOf(camera).isReleased());
        // After a restart the camera is reacquired but the inactive image is shown, so the light
        // is reported as off.
        controller.restart().resume();
        assertNotNull(FullscreenActivity.camera);
        assertEquals(View.VISIBLE, inactiveImage());
    }

    @Test
    public void lifecycleTurnsScreenLightOffAndOn() {
        start(false);
        controller.pause();
        assertFalse(screenLit());
        controller.resume();
        assertTrue(screenLit());
        controller.stop();
        assertFalse(screenLit());
        // The screen light likewise stays off after stop and restart, unlike after a plain pause
        // and resume.
        controller.restart().resume();
        assertFalse(screenLit());
    }

    @Test
    public void surfaceCallbacksAttachAndForgetHolder() {
        start(true);
        SurfaceView preview = activity.findViewById(R.id.PREVIEW);
        SurfaceHolder holder = new SurfaceView(activity).getHolder();
        // Each registered callback gets a destroy then a create with a fresh holder; the destroy
        // must clear the activity's holder, and the create must attach the camera preview to the
        // new one.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(preview.getHolder());
            assertNull(activity.surfaceHolder);
            callback.surfaceCreated(holder);
        }
        assertEquals(holder, shadowOf(FullscreenActivity.camera).getPreviewDisplay());
    }

    @Test
    public void cameraExceptionShowsToast() {
        start(true);
        // Clearing the parameters after setup makes the flash calls fail; the activity catches
        // this and shows a toast. The second toast comes from the turn-on path, showing the first
        // failed click still flipped the on/off state.
        FullscreenActivity.cameraParameters = null;
        click(R.id.buttonLight);
        assertEquals("Exception flashLightOff", ShadowToast.getTextOfLatestToast());
        click(R.id.buttonLight);
        assertEquals("Exception flashLightOn()", ShadowToast.getTextOfLatestToast());
    }
}
