package com.zallelin.faceavatars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaCodec;
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureGUITest {

    /**
     * Directory where the tests look for the file named in startRecord.
     */
    private final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

    @Before
    public void setUp() {
        // The device's H.264 encoder: it hands each input buffer on as encoded output.
        ShadowMediaCodec.addEncoder("video/avc",
                new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CaptureGUI.createCapturing(activity, 320, 240, 30, 2000000);
    }

    @Test
    public void recordsTextureToMp4() {
        CaptureGUI.startRecord("a.mp4");
        assertTrue(CaptureGUI.isRunning());
        // The file already exists before any frame is captured.
        assertTrue(new File(dcim, "a.mp4").exists());

        for (int i = 0; i < 3; i++) {
            CaptureGUI.captureFrame(7);
        }
        // Robolectric's codec never sends the end of stream of a surface input: stop still returns.
        CaptureGUI.stopRecord();
        assertFalse(CaptureGUI.isRunning());
    }

    @Test
    public void encodedFramesGoToTheMuxerButCodecConfigDoesNot() {
        CaptureGUI.startRecord("b.mp4");
        // The static field capturing and its encoder field are read by name, so renaming either
        // breaks this test.
        Capturing capturing = ReflectionHelpers.getStaticField(CaptureGUI.class, "capturing");
        MediaCodec encoder = ReflectionHelpers.getField(capturing, "encoder");

        queue(encoder, 16, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        queue(encoder, 10, 0);
        CaptureGUI.captureFrame(7);
        queue(encoder, 6, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        CaptureGUI.stopRecord();

        // The buffers queued were 16 bytes (codec config), 10 bytes (plain) and 6 bytes (end of
        // stream).
        assertEquals(16, new File(dcim, "b.mp4").length());
    }

    /**
     * Takes an input buffer without waiting (timeout 0), fills it with size zero bytes and queues
     * it at time 0 with the given flags.
     */
    private static void queue(MediaCodec encoder, int size, int flags) {
        int index = encoder.dequeueInputBuffer(0);
        encoder.getInputBuffer(index).put(new byte[size]);
        encoder.queueInputBuffer(index, 0, size, 0, flags);
    }
}
