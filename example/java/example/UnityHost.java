/*
 * Runs all three plug-ins in one Robolectric test, in a fixed order: texture recording, then
 * screen recording, then face tracking. run builds a plain activity and publishes it through
 * UnityPlayer.currentActivity. It then calls each step, and all three share that activity and its
 * application. Each step first prepares what the device must offer: an encoder, a consent answer,
 * or a camera with flash. It then makes the calls Unity's scripts make and prints what it observes
 * through show. Camera requests run on the plug-in's own looper, so idleCameraThread has to run
 * before any of their results is read.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.Display;

import com.beltelor.multifacetrackerlib.CamRendering;
import com.beltelor.multifacetrackerlib.UlsCamera;
import com.dorlevan.p8reorder.HuaweiPRecorder;
import com.dorlevan.p8reorder.HuaweiRecordService;
import com.unity3d.player.UnityPlayer;
import com.zallelin.faceavatars.CaptureGUI;
import com.zallelin.faceavatars.Capturing;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.ProjectionToken;

/**
 * Plays Unity's part for the three plug-ins, with Robolectric as the Android host: it makes the
 * activity that the game runs in and calls what Unity's scripts call. Android's own part (the
 * device's codec and cameras, starting what is asked for, the consent screen) is played here too.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    /**
     * Set once in run, before any step uses them.
     */
    private Activity activity;
    private Application app;

    @Test
    public void run() throws Exception {
        // Routes Android log output to the console, so the plug-ins' own Log lines appear among
        // the show lines.
        ShadowLog.stream = System.out;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = activity.getApplication();
        // Set before any plug-in call, as Unity would, so code that reads this static finds the
        // host activity.
        UnityPlayer.currentActivity = activity;
        recordTexture();
        recordScreen();
        trackFaces();
    }

    private void recordTexture() {
        // Registers an H.264 encoder whose codec copies input to output. Capturing asks for an
        // encoder by this MIME type, and without one its setup throws.
        ShadowMediaCodec.addEncoder("video/avc",
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        CaptureGUI.createCapturing(activity, 320, 240, 30, 2000000);
        CaptureGUI.startRecord("demo.mp4");
        show("faceavatars: recording, isRunning() = " + CaptureGUI.isRunning());
        // Thirty capture calls, which is about one second at the 30 frames per second given above.
        for (int i = 0; i < 30; i++) {
            CaptureGUI.captureFrame(1);
        }
        CaptureGUI.stopRecord();
        // getDirectoryDCIM already ends in a separator, so the file name is appended directly.
        File mp4 = new File(Capturing.getDirectoryDCIM() + "demo.mp4");
        show("faceavatars: stopped, isRunning() = " + CaptureGUI.isRunning() + "; " + mp4 + ", "
                + mp4.length() + " bytes (Robolectric's codec encodes nothing drawn on a surface)");
    }

    private void recordScreen() {
        // Robolectric only records the launch Call makes, so the recorder activity is built here
        // from that same intent.
        HuaweiPRecorder.Call(activity);
        HuaweiPRecorder recorder = Robolectric.buildActivity(HuaweiPRecorder.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Setting up the recorder asks for consent through startActivityForResult; that request is
        // answered below instead of showing a screen.
        ShadowActivity.IntentForResult consent = shadowOf(recorder).getNextStartedActivityForResult();
        show("p8reorder: consent asked with request code " + consent.requestCode + "; answered RESULT_OK");
        // A RESULT_OK answer carrying the token's result intent makes the recorder start its
        // service, which is picked up next.
        shadowOf(recorder).receiveResult(consent.intent, Activity.RESULT_OK, new ProjectionToken().consentResult());
        // Builds the service from the intent it was started with, creates it and delivers one
        // start command, as Android would.
        ServiceController<HuaweiRecordService> service = Robolectric.buildService(
                HuaweiRecordService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Called only once the service has handled its start command, in the same order
        // HuaweiPRecorderTest uses.
        HuaweiPRecorder.startRecord();
        // The MediaRecorder lives inside the service's private recordingSession, so reflection
        // reaches it and its shadow is inspected.
        MediaRecorder media = ReflectionHelpers.getField(
                ReflectionHelpers.getField(service.get(), "recordingSession"), "recorder");
        show("p8reorder: recording to " + shadowOf(media).getOutputPath() + ", "
                + shadowOf(media).getVideoWidth() + "x" + shadowOf(media).getVideoHeight());
        // While recording, the first non-default display listed is the one the recording draws
        // into.
        showVirtualDisplay();

        HuaweiPRecorder.stopRecord();
        // Robolectric only notes the stopService request; destroying the controller is what
        // releases the recorder and the virtual display.
        if (shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
        }
        show("p8reorder: stopped, recorder released = "
                + (shadowOf(media).getState() == ShadowMediaRecorder.STATE_RELEASED));
        // Once the service is destroyed, this is expected to report no virtual display.
        showVirtualDisplay();
    }

    private void showVirtualDisplay() {
        // Any display other than the default counts; only the first one found is printed.
        for (Display display : app.getSystemService(DisplayManager.class).getDisplays()) {
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                show("p8reorder: virtual display \"" + display.getName() + "\", "
                        + display.getWidth() + "x" + display.getHeight());
                return;
            }
        }
        show("p8reorder: no virtual display");
    }

    private void trackFaces() throws Exception {
        // The permission, the flash feature and a front camera at 270 degrees are installed before
        // the plug-in looks for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        // Opening the camera once creates its shadow Parameters, which persist across opens, so
        // the flash modes set here are what the plug-in later sees.
        Camera device = Camera.open(0);
        device.getParameters().set("flash-mode-values", "off,torch");
        device.release();

        UlsCamera camera = UlsCamera.instance();
        // Prints the activation result together with the text of any toast the call raised.
        int activation = camera.initialize("demo-key");
        show("multifacetrackerlib: initialize = " + activation + ", toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        show("multifacetrackerlib: SetupCamera = " + camera.SetupCamera(640, 480, 30, true));
        // Reports a surface texture as Unity's render thread would; per UlsCameraTest, PlayPreview
        // opens no camera until this arrives.
        callHidden("OnCreatedSurfaceTexture", 1);
        camera.PlayPreview();
        // PlayPreview only posts the open to the camera thread, so that thread is idled before
        // mCameraThread.mCamera is read.
        idleCameraThread();
        Camera opened = ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "mCameraThread"), "mCamera");
        show("multifacetrackerlib: camera " + camera.activeCamera + " opened, preview "
                + camera.previewWidth + "x" + camera.previewHeight + ", previewing = " + shadowOf(opened).isPreviewing());

        // Set as the render side does while a frame waits; handing a frame to the preview callback
        // is expected to clear it.
        CamRendering.waitForTrackerUpdate = true;
        // A YUV 4:2:0 frame of 640x480 takes 640 * 480 * 3 / 2 = 460800 bytes.
        shadowOf(opened).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        show("multifacetrackerlib: frame handed to the tracker, waitForTrackerUpdate = " + CamRendering.waitForTrackerUpdate);
        // Latches the new frame into the texture, as Unity's render thread would.
        callHidden("UpdateSurfaceTexture");

        // The flash change is handled on the camera thread, so GetFlashLight is read only after
        // that thread is idled.
        camera.SetFlashLight(true);
        idleCameraThread();
        show("multifacetrackerlib: GetFlashLight = " + camera.GetFlashLight());
        // Suspend releases the opened camera on the camera thread, and resume opens one again;
        // each needs an idle before its effect is visible.
        camera.SuspendProcess();
        idleCameraThread();
        show("multifacetrackerlib: suspended, camera released = " + shadowOf(opened).isReleased());
        camera.ResumeProcess(true);
        idleCameraThread();
        show("multifacetrackerlib: resumed, camera " + camera.activeCamera + " opened again");
        // Stops both plug-in threads and clears the static instance, so null is expected here.
        camera.TerminateOperations();
        show("multifacetrackerlib: terminated, UlsCamera.instance = " + UlsCamera.instance);
    }

    // Unity reaches these package-private methods through JNI, which ignores access.
    private static void callHidden(String name, Object... args) throws Exception {
        // Each declared method with this name is invoked without a receiver, so every match must
        // be static and must accept args.
        for (Method method : UlsCamera.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(null, args);
            }
        }
    }

    // Waits until the camera thread has handled what was sent to it.
    private static void idleCameraThread() {
        // The looper is found by its thread's name; if no thread has that name, nothing is idled.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("Camera thread")) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * The "== " prefix sets these lines apart from the log lines ShadowLog writes to the same
     * stream.
     */
    private static void show(String line) {
        System.out.println("== " + line);
    }
}
