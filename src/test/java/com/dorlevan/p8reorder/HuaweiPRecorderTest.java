/*
 * Checks the screen-recording plug-in against a device with a ProjectionToken answering the
 * consent request. Each test begins in callRecorder. It registers a rear camera with a small
 * high-quality profile, launches the recorder activity through Call from a plain activity, and
 * captures the consent request that the recorder makes. Tests then answer that request, build the
 * service the activity starts, and read that service's MediaRecorder by reflection. The last test
 * instead calls the static size calculation directly.
 */
package com.dorlevan.p8reorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.Display;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import stubs.ProjectionToken;

@RunWith(RobolectricTestRunner.class)
public class HuaweiPRecorderTest {

    private Activity unity;
    private HuaweiPRecorder recorder;
    private ShadowActivity.IntentForResult consent;
    private final ProjectionToken token = new ProjectionToken();

    @Before
    public void callRecorder() {
        // The device: a rear camera whose high-quality profile is smaller than the 320x470 screen.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Camera 0's high-quality profile records 200x150 at 30 frames per second, which is
        // smaller than the screen.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, 1, 2, 2, 8000000, 30, 200, 150, 3, 96000, 44100, 2));

        unity = Robolectric.buildActivity(Activity.class).setup().get();
        // Call only starts an activity; its launch intent is taken from the caller and the
        // recorder activity is built from it.
        HuaweiPRecorder.Call(unity);
        Intent launch = shadowOf(unity).getNextStartedActivity();
        recorder = Robolectric.buildActivity(HuaweiPRecorder.class, launch).setup().get();
        // The consent request the recorder made while it was being set up.
        consent = shadowOf(recorder).getNextStartedActivityForResult();
    }

    private ServiceController<HuaweiRecordService> consentAndStartService() {
        // A RESULT_OK answer makes the recorder start its service, whose intent is then used to
        // create the service and start it once.
        shadowOf(recorder).receiveResult(consent.intent, Activity.RESULT_OK, token.consentResult());
        Intent start = shadowOf(recorder.getApplication()).getNextStartedService();
        return Robolectric.buildService(HuaweiRecordService.class, start).create().startCommand(0, 1);
    }

    private static Display virtualDisplay(Activity activity) {
        for (Display display : activity.getSystemService(DisplayManager.class).getDisplays()) {
            // The recording's virtual display is found by its name; null means it has been
            // released.
            if (display.getName().equals("HUAWEI")) {
                return display;
            }
        }
        return null;
    }

    private static ShadowMediaRecorder recorderOf(ServiceController<HuaweiRecordService> service) {
        // Both the session and its MediaRecorder are private, so reflection is needed to reach
        // them.
        Object session = ReflectionHelpers.getField(service.get(), "recordingSession");
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(session, "recorder"));
    }

    @Test
    public void consentStartsTheRecording() {
        assertEquals(4242, consent.requestCode);
        ServiceController<HuaweiRecordService> service = consentAndStartService();
        HuaweiPRecorder.startRecord();

        // After consent, the recorder activity finishes while the token stays valid for the
        // recording.
        assertTrue(recorder.isFinishing());
        assertTrue(token.isValid());
        ShadowMediaRecorder media = recorderOf(service);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, media.getState());
        File output = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "CaiShen/Huawei_p8.mp4");
        assertEquals(output.getAbsolutePath(), media.getOutputPath());
        // Portrait: the profile's 200 caps the height, and 200 * 320 / 470 keeps the screen's ratio.
        assertEquals(136, media.getVideoWidth());
        // 200 * 320 / 470 is 136.17, which truncates to 136.
        assertEquals(200, media.getVideoHeight());
        Point size = new Point();
        // The virtual display takes the recording's size, not the screen's.
        virtualDisplay(unity).getRealSize(size);
        assertEquals(new Point(136, 200), size);
    }

    @Test
    public void stopRecordEndsTheRecording() {
        ServiceController<HuaweiRecordService> service = consentAndStartService();
        ShadowMediaRecorder media = recorderOf(service);

        HuaweiPRecorder.stopRecord();
        // Robolectric only records the stopService request. The test checks that it targets the
        // service, then destroys the service by hand.
        Intent stop = shadowOf(recorder.getApplication()).getNextStoppedService();
        assertEquals(HuaweiRecordService.class.getName(), stop.getComponent().getClassName());
        service.destroy();

        // Destroying the service stops the projection, releases the MediaRecorder and removes the
        // virtual display.
        assertTrue(token.stopped);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, media.getState());
        assertNull(virtualDisplay(unity));
    }

    @Test
    public void projectionStoppedBySystemEndsTheService() throws Exception {
        ServiceController<HuaweiRecordService> service = consentAndStartService();
        // The end of the projection arrives through the main looper, so the looper is idled before
        // checking that the service stopped itself.
        token.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void deniedConsentRecordsNothing() {
        // A canceled answer carries no data, so no service starts.
        shadowOf(recorder).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);

        assertTrue(recorder.isFinishing());
        assertNull(shadowOf(recorder.getApplication()).getNextStartedService());
        // With nothing recording, stopRecord asks for no service stop.
        HuaweiPRecorder.stopRecord();
        assertNull(shadowOf(recorder.getApplication()).getNextStoppedService());
    }

    @Test
    public void recordingSizeIsTheDisplayCappedByTheProfile() {
        // No profile, or one at least as large: the display's size.
        assertSize(1080, 1920, RecordingSession.calculateRecordingInfo(1080, 1920, 480, false, -1, -1, 30, 100));
        assertSize(1280, 720, RecordingSession.calculateRecordingInfo(1280, 720, 320, true, 1920, 1080, 30, 100));
        // A smaller profile: capped, with the display's aspect ratio.
        assertSize(1920, 1080, RecordingSession.calculateRecordingInfo(2560, 1440, 640, true, 1920, 1080, 30, 100));
        // The portrait case mirrors this: 1920 high and 1440 * 1920 / 2560 = 1080 wide.
        assertSize(1080, 1920, RecordingSession.calculateRecordingInfo(1440, 2560, 640, false, 1920, 1080, 30, 100));
        // A display taller than the profile's ratio: its height reaches the cap first.
        assertSize(864, 1920, RecordingSession.calculateRecordingInfo(1080, 2400, 420, false, 1920, 1080, 30, 100));
    }

    private static void assertSize(int width, int height, RecordingSession.RecordingInfo info) {
        assertEquals(width, info.width);
        assertEquals(height, info.height);
    }
}
