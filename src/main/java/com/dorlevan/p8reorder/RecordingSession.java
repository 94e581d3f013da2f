/*
 * Records the screen to an MP4 file by feeding a MediaRecorder surface from a virtual display of a
 * media projection. The constructor fetches the system services and the output folder.
 * startRecording picks the video size through getRecordingInfo and calculateRecordingInfo,
 * prepares the recorder, then obtains the projection and mirrors the screen into the recorder's
 * surface. stopRecording and destroy tear everything down. The Listener reports start, stop and
 * end to the owner, and the running flag guards stopping.
 */
package com.dorlevan.p8reorder;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class RecordingSession {
    static final int NOTIFICATION_ID = 522592;

    private static final String MIME_TYPE = "video/mp4";
    /**
     * The name given to the virtual display.
     */
    private static final String DISPLAY_NAME = "HUAWEI";

    private final MediaProjectionManager projectionManager;
    private final WindowManager windowManager;

    private final Context context;
    private final Listener listener;
    private final int resultCode;
    private final Intent data;
    /**
     * A subfolder of the public DCIM directory, created on demand by startRecording.
     */
    private final File outputRoot;
    private final DateFormat fileFormat = new SimpleDateFormat("'Huawei_'yyyy-MM-dd-HH-mm-ss'.mp4'", Locale.US);

    private MediaRecorder recorder;
    private MediaProjection projection;
    private VirtualDisplay display;
    /**
     * Becomes true only after recorder.start succeeds, and stopRecording requires it.
     */
    private boolean running;
    private long recordingStartNanos;
    private String outputFile;

    RecordingSession(Context context, Listener listener, int resultCode, Intent data) {
        this.context = context;
        this.listener = listener;
        this.resultCode = resultCode;
        this.data = data;

        Log.d("HP", "Recording Session");
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        outputRoot = new File(dcimDir, "CaiShen");
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * getRealMetrics reports the full physical size, including system bar areas. The configuration
     * orientation decides how the camcorder frame is turned. With no high-quality profile, sizes
     * become -1 and the frame rate 30, which calculateRecordingInfo treats as no size cap. A
     * percentage of 100 leaves the display size unscaled.
     */
    private RecordingInfo getRecordingInfo() {
        final DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;
        int displayDensity = metrics.densityDpi;
        final Configuration configuration = context.getResources().getConfiguration();
        final boolean isLandscapeDevice = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;

        CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        int cameraWidth = camcorderProfile != null ? camcorderProfile.videoFrameWidth : -1;
        int cameraHeight = camcorderProfile != null ? camcorderProfile.videoFrameHeight : -1;
        int frameRate = camcorderProfile != null ? camcorderProfile.videoFrameRate : 30;
        int sizePercentage = 100;
        return calculateRecordingInfo(displayWidth, displayHeight, displayDensity,
                isLandscapeDevice, cameraWidth, cameraHeight, frameRate, sizePercentage);
    }

    @SuppressWarnings("WeakerAccess")
    public void startRecording() {
        // If the folder cannot be made, this returns after a toast, before any recorder is
        // created.
        if (!outputRoot.exists() && !outputRoot.mkdirs()) {
            Toast.makeText(context, "Unable to create output directory.\nCannot record screen.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        final RecordingInfo recordingInfo = getRecordingInfo();

        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs its sources set before the output format, then encoders and
            // size, then prepare, so this order must be kept. The bit rate is 8,000,000 bits per
            // second.
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoFrameRate(recordingInfo.frameRate);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoSize(recordingInfo.width, recordingInfo.height);
            recorder.setVideoEncodingBitRate(8 * 1000 * 1000);

            // The name is fixed, so each recording replaces the previous file.
            String name = "Huawei_p8.mp4";
            File file = new File(outputRoot, name);
            if(file.exists()) {
                file.delete();
            }

            outputFile = file.getAbsolutePath();
            recorder.setOutputFile(outputFile);
            recorder.prepare();
        }
        catch (IllegalStateException e) {
            Log.d("HP", e.getMessage());
            recorder.release();
            listener.onEnd();
            return;
        } catch(IOException e) {
            Log.d("HP", e.getMessage());
            recorder.release();
            listener.onEnd();
            return;
        }

        // The grant is consumed only after prepare succeeds, because the display needs the
        // recorder's surface.
        projection = projectionManager.getMediaProjection(resultCode, data);
        // Android 14 and later refuse a virtual display until a callback is registered. A projection
        // that the system stops ends the session.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // Fires when the system ends the projection, and also after projection.stop() in
                // stopRecording.
                listener.onEnd();
            }
        }, null);
        // The surface is available only after prepare with a SURFACE video source.
        Surface surface = recorder.getSurface();
        display = projection.createVirtualDisplay(DISPLAY_NAME, recordingInfo.width,
                recordingInfo.height,
                recordingInfo.density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION, surface, null, null);

        // Started after the display exists, so frames are already flowing into the surface.
        recorder.start();
        running = true;
        recordingStartNanos = System.nanoTime();
        listener.onStart();
        Log.d("HP", "Recording started.");
    }


    @SuppressWarnings("WeakerAccess")
    public void stopRecording() {
        // A second stop throws, so destroy checks running first.
        if (!running) {
            throw new IllegalStateException("Not running.");
        }
        // Cleared before teardown, so a failure below still leaves the session marked as stopped.
        running = false;
        boolean failed = true;
        try {
            // Stopping the projection first ends the frames before the recorder finalises the
            // file.
            projection.stop();
            recorder.stop();
            failed = false;
        }
        finally {
            try {
                listener.onStop();
            }
            catch (RuntimeException e) {
                // Only rethrow when stopping itself succeeded, so the original failure is not masked.
                if (!failed) {
                    throw e;
                }
            }
            // Runs even when stopping failed, so the native recorder and display are released in
            // every case.
            recorder.release();
            display.release();
        }
    }

    /**
     * Caps the display size at the camcorder size and keeps the display aspect ratio. Example: a
     * 2560x1440 landscape display with a 1920x1080 profile gives 1080 * 2560 / 1440 = 1920, so the
     * result is 1920x1080; a 1080x2400 portrait display gives 1920 * 1080 / 2400 = 864, so 864x1920.
     */
    static RecordingInfo calculateRecordingInfo(int displayWidth, int displayHeight, int displayDensity, boolean isLandscapeDevice, int cameraWidth, int cameraHeight, int cameraFrameRate, int sizePercentage) {
        // Scale the display size before any maximum size calculations.
        displayWidth = displayWidth * sizePercentage / 100;
        displayHeight = displayHeight * sizePercentage / 100;

        // Both -1 means no camcorder profile, so the scaled display size is used as is.
        if (cameraWidth == -1 && cameraHeight == -1) {
            return new RecordingInfo(displayWidth, displayHeight, cameraFrameRate, displayDensity);
        }

        // Camcorder sizes are landscape, so for a portrait device width and height are swapped;
        // for example, 1920x1080 becomes a 1080x1920 frame.
        int frameWidth = isLandscapeDevice ? cameraWidth : cameraHeight;
        int frameHeight = isLandscapeDevice ? cameraHeight : cameraWidth;

        // When the display fits inside the frame, it is recorded at its own size.
        if (frameWidth >= displayWidth && frameHeight >= displayHeight) {
            return new RecordingInfo(displayWidth, displayHeight, cameraFrameRate, displayDensity);
        } else {
            // The side whose ratio to the display's is smaller caps both. Multiplying before
            // dividing keeps integer truncation to the final step.
            if (frameHeight * displayWidth <= frameWidth * displayHeight) {
                frameWidth = frameHeight * displayWidth / displayHeight;
            } else {
                // Example: a 2000x1000 landscape display with a 1920x1080 frame gives 1080 * 2000
                // = 2,160,000 > 1920 * 1000 = 1,920,000, so this branch runs. frameHeight = 1920 *
                // 1000 / 2000 = 960, giving 1920x960.
                frameHeight = frameWidth * displayHeight / displayWidth;
            }
            return new RecordingInfo(frameWidth, frameHeight, cameraFrameRate, displayDensity);
        }
    }

    /**
     * Centre-crops to a square on the shorter side. For example, 400x300 gives x = (400 - 300) / 2
     * = 50, a 300x300 crop. When the sides are equal, the else branch keeps the whole bitmap.
     */
    private static Bitmap createSquareBitmap(Bitmap bitmap){

        int newWidth = bitmap.getWidth();
        int newHeight = bitmap.getHeight();
        int newX = 0, newY = 0;

        if(newWidth > newHeight) {
            newX = (newWidth - newHeight)/2;
            newWidth = newHeight;
        }
        else {
            newY = (newHeight - newWidth)/2;
            newHeight = newWidth;
        }

        return Bitmap.createBitmap(bitmap, newX, newY, newWidth, newHeight, null, true);
    }

    /**
     * Does nothing if recording never started or has already stopped.
     */
    void destroy() {
        if (running) {
            stopRecording();
        }
    }

    /**
     * An immutable result of the size calculation. The width, height and frame rate go to the
     * recorder, and the density goes to the virtual display.
     */
    static final class RecordingInfo {
        final int width;
        final int height;
        final int frameRate;
        final int density;

        RecordingInfo(int width, int height, int frameRate, int density) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.density = density;
        }
    }

    /**
     * Callbacks to the session's owner. onEnd means the owner should shut the session down.
     */
    interface Listener {
        void onStart();

        void onStop();

        void onEnd();
    }
}
