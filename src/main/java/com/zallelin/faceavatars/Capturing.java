/*
 * Encodes frames drawn from a GL texture into an H.264 MP4 file. The calls must come in order:
 * initCapturing makes the encoder and its input surface, and startCapturing starts the encoder and
 * opens the muxer. Each captureFrame draws the texture over the whole surface and then moves any
 * finished output into the muxer. stopCapturing ends the input, drains what remains and releases
 * everything. The EGL context, surface and program are created lazily on the first frame, sharing
 * the caller's current context. Because the muxer's track is added only when the codec reports its
 * format, output arriving before that is dropped.
 */
package com.zallelin.faceavatars;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Records a Unity texture to an MP4 file: each captured frame is drawn into the input surface of an
 * H.264 encoder through an EGL context shared with Unity's, and the encoded stream goes to a muxer.
 */
public class Capturing {

    private static final String TAG = "Capturing";
    private static final String MIME_TYPE = "video/avc";
    /**
     * Asks the encoder for a key frame every second.
     */
    private static final int IFRAME_INTERVAL = 1;

    // A codec that never reports the end of the stream is given up on after this many empty polls.
    private static final long DRAIN_TIMEOUT_US = 10000;
    /**
     * Each final poll waits 10,000 microseconds, so 50 empty polls bound the final drain at about
     * half a second.
     */
    private static final int MAX_EMPTY_DRAINS = 50;

    /**
     * Passed to eglChooseConfig so the chosen config can render into the encoder's input surface.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Passes each corner through unchanged and hands its texture coordinate to the fragment
     * shader, which samples the texture on unit 0.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    // Full-frame quad as a triangle strip: x, y, then u, v for each corner.
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    /**
     * Encoder frame size; initCapturing replaces it, and every frame uses it as the viewport.
     */
    private int width;
    private int height;

    private MediaCodec encoder;
    private Surface inputSurface;
    private MediaMuxer muxer;
    /**
     * The muxer's video track; it stays -1 until the codec's output format has been added.
     */
    private int trackIndex = -1;
    /**
     * Samples may be written only after addTrack and start; until then drainEncoder drops them.
     */
    private boolean muxerStarted;
    /**
     * Read only by isRunning; startCapturing sets it and stopCapturing clears it.
     */
    private boolean running;
    /**
     * Presentation times are measured from this instant, so the first frame's timestamp is close
     * to zero.
     */
    private long startNanos;
    /**
     * Reused by every dequeueOutputBuffer call; its flags, offset and size describe the buffer
     * just dequeued.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * These stay at the NO_ values until the first captureFrame, which checks eglContext to decide
     * whether setup is still needed.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private int program;
    /**
     * Direct and in native byte order because GL reads it outside the Java heap; the 16 floats
     * take 64 bytes.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);

    /**
     * Only the size is kept here; initCapturing must run before startCapturing, because the
     * encoder and the input surface are made there.
     */
    public Capturing(Activity activity, int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static String getDirectoryDCIM() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Created if missing so the muxer can write into it.
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    public void initCapturing(int width, int height, int frameRate, int bitRate) {
        this.width = width;
        this.height = height;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // Surface color format means frames arrive through inputSurface rather than through input
        // buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        try {
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException e) {
            throw new IllegalStateException("No " + MIME_TYPE + " encoder", e);
        }
        // configure has to come before createInputSurface, which the codec allows only between
        // configure and start.
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
    }

    public void startCapturing(String path) {
        encoder.start();
        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + path, e);
        }
        // Track and muxer state start fresh for each new file; the track is added once the codec
        // reports its format.
        trackIndex = -1;
        muxerStarted = false;
        startNanos = System.nanoTime();
        running = true;
        Log.d(TAG, "Recording to " + path);
    }

    /**
     * Runs on Unity's render thread with Unity's context current, which is made current again
     * afterwards.
     */
    public void captureFrame(int textureId) {
        // The caller's display, surfaces and context are saved first and restored at the end,
        // because Unity keeps drawing with them after this returns.
        EGLDisplay unityDisplay = EGL14.eglGetCurrentDisplay();
        EGLSurface unityDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface unityRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext unityContext = EGL14.eglGetCurrentContext();

        // The encoder's context is made on the first frame, on the thread that owns Unity's.
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            // Sharing Unity's context is what lets the encoder's context read textureId, a texture
            // that belongs to Unity's context.
            setupEgl(unityContext);
        }
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

        // The whole encoder frame is covered, whatever the size of the source texture.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        // Each vertex is 4 floats, or 16 bytes. Positions start at float 0 and texture coordinates
        // at float 2 of the same buffer, and both use that 16-byte stride.
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler reads texture unit 0, where textureId was just bound.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        // Four strip vertices make the two triangles of the full-frame quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Timestamps are nanoseconds since startCapturing; for example, a frame drawn 33 ms after
        // the start gets 33,000,000.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, System.nanoTime() - startNanos);
        // The swap submits the frame to the codec; drainEncoder(false) then takes whatever output
        // is ready without waiting.
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        drainEncoder(false);

        // Puts Unity's own binding back, so Unity's rendering continues as before.
        EGL14.eglMakeCurrent(unityDisplay, unityDraw, unityRead, unityContext);
    }

    public void stopCapturing() {
        running = false;
        // Ends the surface input; the codec then flushes its remaining frames and flags the last
        // buffer END_OF_STREAM, which the bounded drain waits for.
        encoder.signalEndOfInputStream();
        drainEncoder(true);
        // The muxer is stopped only if it was started, which happens only once the codec has
        // reported its output format.
        if (muxerStarted) {
            muxer.stop();
        }
        muxer.release();
        muxer = null;
        encoder.stop();
        encoder.release();
        encoder = null;
        if (inputSurface != null) {
            inputSurface.release();
        }
        // The display is Unity's too, so it is not terminated.
        if (eglContext != EGL14.EGL_NO_CONTEXT) {
            // These are torn down only if captureFrame ever created them.
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        Log.d(TAG, "Recording stopped");
    }

    public boolean isRunning() {
        return running;
    }

    private void setupEgl(EGLContext sharedContext) {
        // Uses the default display and asks for at most one config with 8-bit RGB, GLES 2 support
        // and recordable output.
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0);
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // Client version 2 matches the GLES 2 shaders, and sharedContext makes Unity's textures
        // visible in this context.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], sharedContext, contextAttributes, 0);
        // The window surface wraps the encoder's input surface, so each swap hands one frame to
        // the codec.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface,
                new int[]{EGL14.EGL_NONE}, 0);
        // The program is built while this context is current, so it belongs to the encoder's
        // context.
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        program = createProgram();
    }

    /**
     * Builds the texture-copy program from the two shaders above.
     */
    private static int createProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Hands what the encoder has produced to the muxer. At the end of the stream it waits for the
     * codec's end-of-stream flag, but only for a bounded number of empty polls.
     */
    private void drainEncoder(boolean endOfStream) {
        int emptyDrains = 0;
        while (true) {
            // During normal frames the poll does not wait; at the end of the stream each poll
            // waits up to DRAIN_TIMEOUT_US.
            int index = encoder.dequeueOutputBuffer(bufferInfo, endOfStream ? DRAIN_TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // In the middle of a recording, the first empty poll returns at once. At the end,
                // the drain gives up after MAX_EMPTY_DRAINS empty polls.
                if (!endOfStream || ++emptyDrains >= MAX_EMPTY_DRAINS) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Happens once per codec, before its first real sample: the track is added and the
                // muxer started.
                trackIndex = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                // Codec config data already went to the muxer with the output format.
                boolean config = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // Empty buffers, and data that arrives before the muxer has started, are released
                // without being written.
                if (!config && bufferInfo.size > 0 && muxerStarted) {
                    // The muxer reads from position to limit, so both are set to span exactly this
                    // sample.
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, data, bufferInfo);
                }
                // Every dequeued buffer is returned, whether written or not, so the codec can
                // reuse it.
                encoder.releaseOutputBuffer(index, false);
                // Returns as soon as the last buffer is seen; that buffer can end even a
                // mid-recording drain.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }
}
