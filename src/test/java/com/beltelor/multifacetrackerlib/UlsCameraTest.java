/*
 * Checks the camera plug-in on Robolectric's fake cameras. It covers threads and activation,
 * preview setup, frame hand-off, flash, suspend and resume, and termination. It also checks how
 * preview size, frame-rate range and rotation are chosen. setUp registers a back camera as id 0
 * and a front camera as id 1, and keeps the front camera's Parameters, which persist across opens.
 * Tests can therefore offer capabilities before the plug-in opens the camera and read the applied
 * settings afterwards. Requests run on the plug-in's "Camera thread" looper, so tests idle it
 * before asserting. tearDown stops both plug-in threads and clears the singleton.
 */
package com.beltelor.multifacetrackerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UlsCameraTest {

    /**
     * The ids match the order in which setUp registers the cameras.
     */
    private static final int BACK = 0;
    private static final int FRONT = 1;

    private Activity activity;
    /**
     * Used by tests both to offer capabilities and to check what PlayPreview applied.
     */
    private Camera.Parameters front;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any UlsCamera call, so the plug-in finds the activity as it would under
        // Unity.
        UnityPlayer.currentActivity = activity;
        addCamera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        front = addCamera(FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    @After
    public void tearDown() {
        // The singleton's threads are stopped and the instance cleared, so no test sees another
        // test's instance.
        if (UlsCamera.instance != null) {
            UlsCamera.instance.deleteCameraThread();
            UlsCamera.instance.deleteProcessThread();
            UlsCamera.instance = null;
        }
    }

    // The device's camera: its parameters persist from one open to the next.
    private static Camera.Parameters addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // Opening once creates the shadow's Parameters. The same object is returned later, so
        // settings the plug-in applies show up in it.
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        return parameters;
    }

    private UlsCamera startedCamera() {
        // PlayPreview needs both the permission and a surface texture before it opens a camera;
        // two tests below show each one missing.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        UlsCamera camera = UlsCamera.instance();
        UlsCamera.OnCreatedSurfaceTexture(5);
        return camera;
    }

    private static Looper looper(String threadName) {
        // Returns null when no looper's thread has that name.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(threadName)) {
                return looper;
            }
        }
        return null;
    }

    // Waits until the camera thread has handled what was sent to it.
    private static void idleCameraThread() {
        // Runs everything posted to the camera thread so far; results are read only after this.
        shadowOf(looper("Camera thread")).idle();
    }

    private static Camera openedCamera(UlsCamera camera) {
        // The opened Camera is private to the camera thread and is null when none is open.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "mCameraThread"), "mCamera");
    }

    @Test
    public void instanceStartsThreadsAndActivationIsRefused() {
        UlsCamera camera = UlsCamera.instance();
        // Calling instance() alone is enough to start both named threads.
        assertTrue(looper("Camera thread").getThread().isAlive());
        assertTrue(looper("Processing thread").getThread().isAlive());

        assertEquals(0, camera.initialize("key"));
        assertEquals("Activation key is invalid or expired.", ShadowToast.getTextOfLatestToast());
        // Cleared so the next assertion reads the second call's toast, not the first one's.
        ShadowToast.reset();
        assertEquals(0, camera.initialize("key", 4));
        assertEquals("Activation key is invalid or expired.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setupBeforeActivationStoresTheSettings() {
        UlsCamera camera = UlsCamera.instance();
        assertFalse(camera.SetupCamera(320, 240, 15, false));
        assertEquals(320, camera.previewWidth);
        assertEquals(240, camera.previewHeight);
        assertEquals(15, camera.previewFPS);
        assertFalse(camera.frontalCamera);
    }

    @Test
    public void playPreviewOpensAndConfiguresTheWantedCamera() {
        // Offered before the camera opens; continuous-video is expected to be picked when it is
        // listed.
        front.set("focus-mode-values", "auto,continuous-video");
        UlsCamera camera = startedCamera();
        // true asks for the front camera, which has id 1.
        camera.SetupCamera(640, 480, 30, true);
        camera.PlayPreview();
        idleCameraThread();

        assertEquals(FRONT, camera.activeCamera);
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals(640, front.getPreviewSize().width);
        assertEquals(480, front.getPreviewSize().height);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, front.getFocusMode());
        assertTrue(shadowOf(openedCamera(camera)).isPreviewing());
    }

    @Test
    public void playPreviewWaitsForTheTextureAndFallsBackToCameraZero() {
        // With only camera 0 left, that camera is the one opened.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        UlsCamera camera = UlsCamera.instance();
        // No surface texture yet, so the request waits and activeCamera stays at -1.
        camera.PlayPreview();
        idleCameraThread();
        assertEquals(-1, camera.activeCamera);

        // When the texture arrives, the waiting preview goes ahead.
        UlsCamera.OnCreatedSurfaceTexture(5);
        idleCameraThread();
        assertEquals(0, camera.activeCamera);
    }

    @Test
    public void noCameraOpensWithoutThePermission() {
        // Unlike startedCamera, this test grants no permission.
        UlsCamera camera = UlsCamera.instance();
        UlsCamera.OnCreatedSurfaceTexture(5);
        camera.PlayPreview();
        idleCameraThread();
        assertEquals(-1, camera.activeCamera);
    }

    @Test
    public void previewFrameReachesTheTrackerAndTheTextureUpdates() {
        UlsCamera camera = startedCamera();
        camera.PlayPreview();
        idleCameraThread();

        CamRendering.waitForTrackerUpdate = true;
        shadowOf(openedCamera(camera)).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertFalse(CamRendering.waitForTrackerUpdate);

        // frameDirty is forced on so the texture update can be seen clearing it.
        camera.frameDirty = true;
        UlsCamera.UpdateSurfaceTexture();
        assertFalse(camera.frameDirty);
    }

    @Test
    public void flashLightTurnsOnAndOff() {
        // Turning the flash on needs both the system feature and a torch mode in the front
        // camera's parameters.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        front.set("flash-mode-values", "off,torch");
        UlsCamera camera = startedCamera();
        // Before PlayPreview no camera is open, so the flash stays off.
        camera.SetFlashLight(true);
        idleCameraThread();
        assertFalse(camera.GetFlashLight());

        // PlayPreview and SetFlashLight are queued in that order, and the one idle below runs
        // both.
        camera.PlayPreview();
        camera.SetFlashLight(true);
        idleCameraThread();
        assertTrue(camera.GetFlashLight());
        camera.SetFlashLight(false);
        idleCameraThread();
        assertFalse(camera.GetFlashLight());
    }

    @Test
    public void suspendReleasesTheCameraAndResumeOpensItAgain() {
        UlsCamera camera = startedCamera();
        camera.PlayPreview();
        idleCameraThread();
        Camera first = openedCamera(camera);

        camera.SuspendProcess();
        idleCameraThread();
        assertTrue(shadowOf(first).isReleased());
        assertNull(openedCamera(camera));

        // Resume opens a camera again, and the preview is running once the thread is idled.
        camera.ResumeProcess(true);
        idleCameraThread();
        assertTrue(shadowOf(openedCamera(camera)).isPreviewing());

        // Suspended while the open request is still pending on the camera thread.
        camera.SuspendProcess();
        // The three requests are queued in order, open between two suspends, so after the idle no
        // camera is left open.
        camera.ResumeProcess(true);
        camera.SuspendProcess();
        idleCameraThread();
        assertNull(openedCamera(camera));
    }

    @Test
    public void terminateStopsBothThreads() throws InterruptedException {
        UlsCamera camera = startedCamera();
        // Taken before terminating, while their loopers can still be found by name.
        Thread cameraThread = looper("Camera thread").getThread();
        Thread processingThread = looper("Processing thread").getThread();

        camera.TerminateOperations();
        // Waits up to five seconds for each thread to finish.
        cameraThread.join(5000);
        processingThread.join(5000);
        assertFalse(cameraThread.isAlive());
        assertFalse(processingThread.isAlive());
        assertNull(UlsCamera.instance);

        // Before any texture was created.
        UlsCamera.instance().TerminateOperations();
        assertNull(UlsCamera.instance);
    }

    @Test
    public void isRearFacing() {
        UlsCamera camera = UlsCamera.instance();
        assertTrue(camera.IsRearFacing(BACK));
        assertFalse(camera.IsRearFacing(FRONT));
    }

    @Test
    public void previewSizeIsTheLastOfTheWantedHeightAndRatio() {
        // With these sizes and no SetupCamera call, the preview comes out 600 wide; a later
        // 1280x720 request, which matches no listed size, gets 640x480.
        front.set("preview-size-values", "320x240,640x480,720x480,600x480");
        UlsCamera camera = startedCamera();
        camera.PlayPreview();
        idleCameraThread();
        assertEquals(600, camera.previewWidth);

        // The camera is suspended before the setup changes, so the next PlayPreview opens it with
        // the new values.
        camera.SuspendProcess();
        camera.SetupCamera(1280, 720, 30, true);
        camera.PlayPreview();
        idleCameraThread();
        assertEquals(640, camera.previewWidth);
        assertEquals(480, camera.previewHeight);
    }

    @Test
    public void fpsRangeIsTheFirstWithTheNearestMaximum() {
        // Ranges are in thousandths of a frame per second. By default, the first range with
        // maximum 30000 wins over the equal (30000,30000).
        front.set("preview-fps-range-values", "(15000,15000),(7000,30000),(30000,30000)");
        UlsCamera camera = startedCamera();
        camera.PlayPreview();
        idleCameraThread();
        int[] range = new int[2];
        front.getPreviewFpsRange(range);
        assertArrayEquals(new int[]{7000, 30000}, range);

        camera.SuspendProcess();
        // A request for 14 fps is 14000: the maximum 15000 is 1000 away, against 16000 for the
        // others.
        camera.SetupCamera(640, 480, 14, true);
        camera.PlayPreview();
        idleCameraThread();
        front.getPreviewFpsRange(range);
        assertArrayEquals(new int[]{15000, 15000}, range);
    }

    @Test
    public void rotationIsTheDisplayLessTheSensorOrientation() {
        UlsCamera camera = startedCamera();
        camera.PlayPreview();
        idleCameraThread();
        // Display rotation 0 less sensor 270 is -270, which wraps to 90.
        assertEquals(90, CamRendering._rotation);

        camera.SuspendProcess();
        // Changed while suspended, so the camera reopened on resume uses it: 90 - 270 = -180,
        // which wraps to 180.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        camera.ResumeProcess(true);
        idleCameraThread();
        assertEquals(180, CamRendering._rotation);

        DeviceRotationDetector detector = new DeviceRotationDetector(activity);
        detector.onOrientationChanged(44);
        assertEquals(0, detector.getRotationDegree());
        // 226 + 45 = 271, which rounds down to 270.
        detector.onOrientationChanged(226);
        assertEquals(270, detector.getRotationDegree());
        detector.onOrientationChanged(DeviceRotationDetector.ORIENTATION_UNKNOWN);
        assertEquals(270, detector.getRotationDegree());
        detector.onOrientationChanged(350);
        assertEquals(0, detector.getRotationDegree());
    }
}
