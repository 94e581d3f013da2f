package com.beltelor.multifacetrackerlib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Face;
import android.hardware.Camera.FaceDetectionListener;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class UlsCamera {

    private static final String TAG = "Unity-UlsCamera";
    public int previewWidth = 640;
    public int previewHeight = 480;
    public int previewFPS = 30;
    public boolean frontalCamera = true;

    // Whether the tracker was activated successfully
    private boolean mbActivationOK = false;

    // Whether to switch the recording hint when toggling face detection
    private boolean mUseRecordingHint = false;

    public int activeCamera = -1;

    public static UlsCamera instance = null;

    private CameraThread mCameraThread;
    private ProcessAndRenderThread mProcessingThread;

    /*
     * The constructor
     */
    public UlsCamera() {
        // Constructing directly replaces the shared instance but starts no threads. Use instance()
        // so the thread fields are set.
        instance = this;
    }

    /*
     * Get or create an instance
     */
    public static UlsCamera instance() {
        // Creates the instance lazily and starts both threads, blocking until each can receive
        // messages.
        if (instance == null) {
            instance = new UlsCamera();
            instance.InitializeThreads();
        }
        return instance;
    }

    /*
     * Create a SurfaceTexture and pass it to native side
     */
    static void OnCreatedSurfaceTexture(int tex){
        if(instance!=null) {
            instance._createdSurfaceTexture(tex);
        }
    }

    /*
     * Update SurfaceTexture to prepare next frame rendering
     */
    static void UpdateSurfaceTexture() {
        // updateTexImage must run on the thread that owns the GL context of the texture. It is a
        // no-op before a texture exists or after TerminateOperations.
        if(instance!=null && instance.PreviewTexture!=null) {
            instance.PreviewTexture.updateTexImage();
            instance.frameDirty = false;
        }
    }

    // Create a camera preview
    public void _createdSurfaceTexture(int tex) {
        PreviewHandle = tex;
        PreviewTexture = new SurfaceTexture(tex);
        // Frame notifications go to the processing thread object. They are detached again before
        // every release.
        PreviewTexture.setOnFrameAvailableListener(mProcessingThread);

        // Completes a PlayPreview call that arrived before the texture existed.
        if (playQueued)
            PlayPreview();
    }

    SurfaceTexture PreviewTexture;
    int PreviewHandle;
    boolean playQueued;

    // Turn on or off the flash light
    public void SetFlashLight(boolean enable) {
        // Applied on the camera thread, after any open or close request still pending there.
        CameraHandler ch = mCameraThread.getHandler();
        if (ch != null) {
            ch.sendSetFlashLight(enable);
        }
    }

    // Check flash light status
    public boolean GetFlashLight() {
        return mCameraThread.getFlashLight();
    }

    // Setup camera parameters, returns true if the texture needs to be recreated
    public boolean SetupCamera(int width, int height, int fps, boolean use_front_camera) {
        boolean recreate_texture = false;

        // Before activation, settings are only stored. After activation, the camera is rebuilt
        // only when a value actually changed; identical settings return false and touch nothing.
        if (!mbActivationOK) {
            // Not activated yet, just store the settings
            previewWidth = width;
            previewHeight = height;
            previewFPS = fps;
            frontalCamera = use_front_camera;
        } else if (previewWidth != width || previewHeight != height || previewFPS != fps
                || frontalCamera != use_front_camera) {
            // Close current preview first
            previewWidth = width;
            previewHeight = height;
            previewFPS = fps;
            frontalCamera = use_front_camera;
            SuspendProcess();

            // Detach current surface texture because it will be disposed. There is none before
            // the first or a recreated texture arrives.
            if (PreviewTexture != null) {
                PreviewTexture.setOnFrameAvailableListener(null);
                PreviewTexture.release();
            }
            PreviewTexture = null;
            PreviewHandle = 0;
            playQueued = false;

            // Ask to recreate texture later
            RequestRenderCallback(3);
            // PreviewHandle is now 0, so a PlayPreview call queues until a new texture arrives
            // through OnCreatedSurfaceTexture.
            recreate_texture = true;
        }

        return recreate_texture;
    }

    // Check application permissions
    // Returns true if we have a permission
    public static boolean hasPermission(String permissionStr) {
        // Below API 23, permissions are granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            return context.checkCallingOrSelfPermission(permissionStr) ==
                    PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    // Open and start a camera preview
    public void PlayPreview() {

        // A handle of 0 means no texture yet.
        if (PreviewHandle == 0) {
            // We don't have a texture to render to yet,
            // the preview starts once the surface texture has been created.
            playQueued = true;
            return;
        }

        // Cleared before the permission check, so a denied permission drops the request instead of
        // keeping it queued.
        playQueued = false;

        // Request for camera permission
        if (hasPermission(Manifest.permission.CAMERA)) {
            // Opens and prepares the selected camera
            CameraHandler ch = mCameraThread.getHandler();
            // The handler is null once the camera thread's looper has quit. The request is then
            // dropped.
            if (ch != null) {
                ch.sendOpenCamera(previewWidth, previewHeight, frontalCamera);
            }
        }
    }

    /*
     * Returns true if the camera facing indicated by cameraId is rear facing
     */
    public boolean IsRearFacing(int cameraId) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    // Will shut down everything
    public void TerminateOperations() {
        Log.d(TAG, "TerminateOperations");
        // There is no texture to release when none was created.
        if (PreviewTexture != null) {
            PreviewTexture.setOnFrameAvailableListener(null);
            PreviewTexture.release();
        }
        PreviewTexture = null;
        PreviewHandle = 0;
        playQueued = false;

        RequestRenderCallback(2);

        // The camera thread is shut down first, which also closes the camera, before the
        // processing thread that receives frame notifications.
        deleteCameraThread();
        deleteProcessThread();

        // Cleared last so later static calls and frame callbacks become no-ops.
        instance = null;
    }

    // Suspends and stops the camera thread closing the camera
    // This would require to re-prepare the camera before we can play again
    public void SuspendProcess() {
        // Cleared so that resuming does not request a render for a frame from the closed camera.
        frameDirty = false;
        // Closed on the camera thread, so an open request still pending there is closed too.
        CameraHandler ch = mCameraThread.getHandler();
        if (ch != null) {
            ch.sendCloseCamera();
        }
        Log.d(TAG, "SuspendProcess");
    }

    public void ResumeProcess(boolean wasPlaying) {
        if (wasPlaying) {
            // A frame that arrived before suspension is rendered before the camera reopens.
            if (frameDirty) {
                RequestRenderCallback(1);
            }
            PlayPreview();
        }
    }

    /*
     * Initialize the camera and processing threads
     */
    Activity _activity = UnityPlayer.currentActivity;

    void InitializeThreads() {
        if (mCameraThread == null) {
            Log.d(TAG, "InitializeThreads");
            mCameraThread = new CameraThread(_activity);
            mCameraThread.setName("Camera thread");
            mCameraThread.start();
            // Blocks until the camera thread's handler exists, so getHandler is non-null right
            // after start.
            mCameraThread.waitUntilReady();
        }

        if (mProcessingThread == null) {
            mProcessingThread = new ProcessAndRenderThread();
            mProcessingThread.setName("Processing thread");
            mProcessingThread.start();
            mProcessingThread.waitUntilReady();
        }
    }

    /*
     * Initialize the ULS activation by a given activation key and the maximum number of tracked faces
     */
    public int initialize(String activationKey, int maxCount) {
        int ac = Tracker_Initialize(_activity.getAssets(), _activity.getCacheDir().getAbsolutePath(),
                activationKey, _activity.getPackageName(), maxCount);
        Log.d(TAG, "Tracker activated: " + ac);

        // Any positive result counts as activated. This flag gates Tracker_AddFaces and how
        // SetupCamera applies changes.
        mbActivationOK = ac > 0;
        if (!mbActivationOK) {
            Toast.makeText(_activity, "Activation key is invalid or expired.", Toast.LENGTH_LONG)
                    .show();
        }

        Log.d(TAG, "Vendor: " + Build.MANUFACTURER + ", Model: " + Build.DEVICE);

        // Notify the native renderer
        RequestRenderCallback(0);

        return ac;
    }

    /*
     * Initialize the ULS activation by a given activation key, tracking a single face
     */
    public int initialize(String activationKey) {
        // Same as the two-argument overload with maxCount fixed at 1.
        int ac = Tracker_Initialize(_activity.getAssets(), _activity.getCacheDir().getAbsolutePath(),
                activationKey, _activity.getPackageName(), 1);
        Log.d(TAG, "Tracker activated: " + ac);

        mbActivationOK = ac > 0;
        if (!mbActivationOK) {
            Toast.makeText(_activity, "Activation key is invalid or expired.", Toast.LENGTH_LONG)
                    .show();
        }

        Log.d(TAG, "Vendor: " + Build.MANUFACTURER + ", Model: " + Build.DEVICE);

        // Notify the native renderer
        RequestRenderCallback(0);

        return ac;
    }

    // Shuts down the camera thread and waits for it to finish
    void deleteCameraThread() {
        Log.d(TAG, "deleteCameraThread");
        CameraHandler ch = mCameraThread.getHandler();
        // With no handler the looper has already quit, so there is nothing to join. The field is
        // still cleared.
        if (ch != null) {
            ch.sendShutdown();
            try {
                mCameraThread.join();
            } catch (InterruptedException ie) {
                throw new RuntimeException("camera thread join in onPause was interrupted");
            }
        }
        mCameraThread = null;
    }

    // Shuts down the processing thread and waits for it to finish
    public void deleteProcessThread() {
        Log.d(TAG, "deleteProcessThread");
        RenderHandler rh = mProcessingThread.getHandler();
        if (rh != null) {
            rh.sendShutdown();
            try {
                mProcessingThread.join();
            } catch (InterruptedException ie) {
                throw new RuntimeException("process shutdown join was interrupted", ie);
            }
        }
        mProcessingThread = null;
    }

    // Messages handled on the camera thread
    private static class CameraHandler extends Handler {
        private static final int MSG_SET_SURFACE_TEXTURE = 0;
        private static final int MSG_OPEN_CAMERA = 1;
        private static final int MSG_SHUTDOWN = 2;
        private static final int MSG_START_FACE_DETECTION = 3;
        private static final int MSG_STOP_FACE_DETECTION = 4;
        private static final int MSG_CLOSE_CAMERA = 5;
        private static final int MSG_SET_FLASH_LIGHT = 6;

        // Weak reference to the camera thread
        private WeakReference<CameraThread> mWeakCameraThread;

        public CameraHandler(CameraThread cameraThread) {
            // Held weakly so queued messages do not keep the thread object alive. Messages are
            // dropped once it has been collected.
            mWeakCameraThread = new WeakReference<>(cameraThread);
        }

        /**
         * Send a "open camera" message.
         */
        public void sendOpenCamera(int desiredWidth, int desiredHeight, boolean use_front_camera) {
            // Width and height travel in arg1 and arg2, and the facing flag travels as a Boolean
            // in obj.
            sendMessage(obtainMessage(MSG_OPEN_CAMERA, desiredWidth, desiredHeight,
                    Boolean.valueOf(use_front_camera)));
        }

        /**
         * Sends the "close camera" message.
         */
        public void sendCloseCamera() {
            sendMessage(obtainMessage(MSG_CLOSE_CAMERA));
        }

        /**
         * Sends the "set flash light" message; the flag travels as arg1.
         */
        public void sendSetFlashLight(boolean enable) {
            sendMessage(obtainMessage(MSG_SET_FLASH_LIGHT, enable ? 1 : 0, 0));
        }

        /**
         * Sends the "shutdown" message, which tells the Camera thread to stop running.
         */
        public void sendShutdown() {
            sendMessage(obtainMessage(CameraHandler.MSG_SHUTDOWN));
        }

        /**
         * Sends a "set texture" message, to be handled on the Camera thread.
         */
        public void sendSetSurfaceTexture(SurfaceTexture st) {
            sendMessage(obtainMessage(MSG_SET_SURFACE_TEXTURE, st));
        }

        /**
         * Sends the "start face detection" message
         */
        public void sendStartFaceDetection() {
            sendMessage(obtainMessage(MSG_START_FACE_DETECTION));
        }

        /**
         * Sends the "stop face detection" message
         */
        public void sendStopFaceDetection() {
            sendMessage(obtainMessage(MSG_STOP_FACE_DETECTION));
        }

        @Override  // runs on CameraThread
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;

            CameraThread cameraThread = mWeakCameraThread.get();
            if (cameraThread == null) {
                Log.w(TAG, "CameraHandler.handleMessage: cameraThread is null");
                return;
            }

            switch (what) {
                case MSG_OPEN_CAMERA:
                    cameraThread.openCamera(inputMessage.arg1, inputMessage.arg2, (Boolean) inputMessage.obj);
                    break;
                case MSG_SET_SURFACE_TEXTURE:
                    cameraThread.setSurfaceTexture((SurfaceTexture) inputMessage.obj);
                    break;
                case MSG_START_FACE_DETECTION:
                    cameraThread.startFaceDetection();
                    break;
                case MSG_STOP_FACE_DETECTION:
                    cameraThread.stopFaceDetection();
                    break;
                case MSG_CLOSE_CAMERA:
                    cameraThread.closeCamera();
                    break;
                case MSG_SET_FLASH_LIGHT:
                    cameraThread.setFlashLight(inputMessage.arg1 != 0);
                    break;
                case MSG_SHUTDOWN:
                    cameraThread.shutdown();
                    break;
                default:
                    // Any message code not listed here throws on the camera thread.
                    throw new RuntimeException("unknown msg " + what);
            }
        }
    }

    private class CameraThread
            extends Thread implements FaceDetectionListener {

        // Max number of faces reported from face detection
        public static final int MAX_FACE_COUNT = 8;

        // Object must be created on the camera thread to get the correct Handler
        private volatile CameraHandler mCameraHandler;

        private CameraInfo mCameraInfo = new CameraInfo();
        private Camera mCamera;

        // Current rotation of the camera
        public int mCameraRotation;

        // Whether hardware supports native face detection
        public boolean mDeviceSupportsFaceDetection = false;

        // Whether currently is in face detection
        private volatile boolean mFaceDetectionOn;

        private DeviceRotationDetector mRotationDetector;
        private Activity mActivity;

        private final Object mLockObject = new Object();
        private boolean mReady = false;

        private Matrix mMatrix;
        RectF rotateRect = new RectF();
        /**
         * Five ints per face, in the order left, top, width, height, rotation. Eight faces fill 40
         * ints; slots past the last accepted face keep stale values.
         */
        int[] face_rects = new int[MAX_FACE_COUNT * 5];

        private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback(){
            public void onPreviewFrame(byte[] data, Camera c) {
                // openCamera runs on the camera thread's looper, so this callback and
                // onFaceDetection arrive on that thread.
                boolean rear_facing = mCameraInfo.facing == CameraInfo.CAMERA_FACING_BACK;

                UpdateTracker(previewWidth, previewHeight, CamRendering._find_faces,
                        CamRendering._rotation, data, rear_facing);

                // Cleared only after UpdateTracker returns for this frame.
                CamRendering.waitForTrackerUpdate = false;
            }
        };

        public CameraThread(Activity activity) {
            mActivity = activity;
            mRotationDetector = new DeviceRotationDetector(activity);
        }

        @Override
        public void run() {
            Looper.prepare();

            // Looper.prepare must come first, so the handler binds to this thread's looper rather
            // than the caller's.
            mCameraHandler = new CameraHandler(this);

            // notify any blocked threads that we are ready to receive messages
            synchronized (mLockObject) {
                // Set under the lock and followed by notify, which releases waitUntilReady only
                // once the handler exists.
                mReady = true;
                mLockObject.notify();
            }

            Looper.loop();

            // After the looper quits, getHandler returns null. Callers check for null before
            // sending.
            mCameraHandler = null;
            synchronized (mLockObject) {
                mReady = false;
            }
        }

        /**
         * Waits until the camera thread is ready to receive messages.
         */
        public void waitUntilReady() {
            synchronized (mLockObject) {
                // Waits in a loop so a spurious wakeup cannot return early. Interrupts are ignored
                // and waiting continues.
                while (!mReady) {
                    try {
                        mLockObject.wait();
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * Returns the CameraHandler, which is used to send messages to the camera thread.
         */
        public CameraHandler getHandler() {
            return mCameraHandler;
        }

        public boolean isPlaying() {
            return mCamera != null;
        }

        // Face detection callback from the camera
        public void onFaceDetection(Face[] faces, Camera camera) {
            // Find the number of any face to track
            int n = faces.length > MAX_FACE_COUNT ? MAX_FACE_COUNT : faces.length;

            // Add each face to tracking
            int k = 0;

            int degree = mRotationDetector.getRotationDegree();
            // Example: sensor orientation 270 and device rotation 90 give (270 + 90) % 360 = 0,
            // then (360 - 0) % 360 = 0. Orientation 90 and rotation 0 give 90, then 270.
            int rotate = (mCameraInfo.orientation + degree) % 360;
            rotate = (360 - rotate) % 360;

            for (int i = 0; i < n; i++) {
                rotateRect.set(faces[i].rect);
                mMatrix.mapRect(rotateRect);

                // skip any face with w/h > 2.0 or w/h < 0.5
                float aspect = rotateRect.width() / rotateRect.height();
                // Example: a 300 x 100 box has a ratio of 3.0 and is dropped. A 120 x 100 box has
                // a ratio of 1.2 and is kept. Dropped faces do not advance k, so accepted faces
                // stay packed at the front of the array.
                if (aspect > 2.0f || aspect < 0.5f)
                    continue;

                face_rects[k * 5] = (int) rotateRect.left;

                if (mCameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                    face_rects[k * 5 + 1] = (int) rotateRect.top;      // top
                } else {
                    // The rear camera's rectangle is flipped vertically. Example: previewHeight
                    // 480, top 100, height 200 gives 480 - 300 = 180.
                    face_rects[k * 5 + 1] = previewHeight - (int) (rotateRect.top + rotateRect.height());
                }

                face_rects[k * 5 + 2] = (int) rotateRect.width();  // width
                face_rects[k * 5 + 3] = (int) rotateRect.height();  // height
                face_rects[k * 5 + 4] = rotate;                  // Android rotation

                k += 1;
            }

            // The count passed is the number of ints, not faces: k * 5. Nothing is sent when no
            // face survives the filter or the tracker is not activated.
            if (k > 0 && mbActivationOK)
                Tracker_AddFaces(face_rects, k * 5);
        }

        // Opens and prepares the selected camera
        private void openCamera(int desiredWidth, int desiredHeight, boolean use_front_camera) {
            // Wait for the camera release completely from previous preview
            SystemClock.sleep(500);

            // Opening twice is an error. A new preview needs closeCamera first, through
            // SuspendProcess or SetupCamera.
            if (mCamera != null) {
                throw new RuntimeException("Camera already open");
            }

            // find the desired camera
            int cameraNum = Camera.getNumberOfCameras();
            int desiredFace = use_front_camera ?
                    CameraInfo.CAMERA_FACING_FRONT :
                    CameraInfo.CAMERA_FACING_BACK;

            mCamera = null;
            for (int i = 0; i < cameraNum; i++) {
                Camera.getCameraInfo(i, mCameraInfo);
                if (mCameraInfo.facing == desiredFace) {
                    mCamera = Camera.open(i);
                    activeCamera = i;
                    break;
                }
            }

            if (mCamera == null) {
                activeCamera = 0;
                mCamera = Camera.open(0);   // falls back to the first camera
                // Info is re-read for camera 0 so that facing and orientation match the camera
                // actually opened. Otherwise they would describe the last camera probed in the
                // loop.
                Camera.getCameraInfo(0, mCameraInfo);
                if (mCamera == null) {
                    throw new RuntimeException("Unable to open camera");
                }
            }

            // Determine the current rotation of the camera
            mCameraRotation = computeCameraRotation(mCameraInfo);

            // Compute the mapping matrix from face detection coordinates
            // ([-1000, 1000]) to preview pixel coordinates
            mMatrix = new Matrix();
            // Scale is applied before the translation, so the order matters. With a width of 640,
            // x = -1000 becomes -320 + 320 = 0, and x = 1000 becomes 320 + 320 = 640.
            mMatrix.postScale(desiredWidth / 2000f, desiredHeight / 2000f);
            mMatrix.postTranslate(desiredWidth / 2f, desiredHeight / 2f);

            // configure parameters
            Camera.Parameters parms = mCamera.getParameters();

            List<String> FocusModes = parms.getSupportedFocusModes();

            // The focus-mode list can be null, which leaves the default focus mode.
            if (FocusModes != null && FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parms.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            List<Camera.Size> sizes = parms.getSupportedPreviewSizes();

            // Find and use the matched size
            Camera.Size optimalSize = getOptimalPreviewSize(sizes, desiredWidth, desiredHeight);

            // Without a match the preview size falls back to 640 x 480, whether or not the camera
            // lists that size; a camera that rejects it keeps its own size, read back below. The
            // face-rectangle matrix above still uses the desired size.
            if (optimalSize == null) {
                previewWidth = 640;
                previewHeight = 480;
            } else {
                previewWidth = optimalSize.width;
                previewHeight = optimalSize.height;
            }

            // set the preview size by width and height
            parms.setPreviewSize(previewWidth, previewHeight);

            Log.d(TAG, "preview size: " + previewWidth + " x " + previewHeight);

            // Determine if using native or software face detection
            if (parms.getMaxNumDetectedFaces() > 0) {
                // With hardware detection, the native side is told not to search for faces itself.
                mDeviceSupportsFaceDetection = true;
                CamRendering._find_faces = false;
            } else {
                mDeviceSupportsFaceDetection = false;
                CamRendering._find_faces = true;
            }

            // Force software face detection on the listed device models
            List<String> faceDetectionDisabledPhones = Arrays.asList("hwSCL-Q");
            // Matched exactly against Build.DEVICE.
            if (faceDetectionDisabledPhones.contains(Build.DEVICE)) {
                mDeviceSupportsFaceDetection = false;
                CamRendering._find_faces = true;
                Log.d(TAG, "Using software face detection.");
            }

            if (mUseRecordingHint) {
                parms.setRecordingHint(false);
            }

            //to find a best fit for our required FPS value
            try {
                List<int[]> rangelist = parms.getSupportedPreviewFpsRange();

                if (rangelist != null) {
                    int best = 0;

                    // Fps ranges are scaled by 1000, so only each range's maximum is compared with
                    // previewFPS * 1000. Example: target 30 against [15000,15000], [7000,30000],
                    // [30000,30000] gives differences 15000, 0 and 0. Because the comparison is
                    // strict, the first tie wins, which is [7000,30000].
                    int dmin = Math.abs(rangelist.get(0)[1] - previewFPS * 1000);
                    for (int i = 1; i < rangelist.size(); ++i) {
                        int high = rangelist.get(i)[1];
                        int d = Math.abs(high - previewFPS * 1000);
                        if (d < dmin) {
                            dmin = d;
                            best = i;
                        }
                    }

                    int[] selrange = rangelist.get(best);
                    int minfps = selrange[0];
                    int maxfps = selrange[1];

                    parms.setPreviewFpsRange(minfps, maxfps);
                    Log.d(TAG, "preview fps: " + minfps + ", " + maxfps + ", target: " + previewFPS);
                }

                // An empty range list throws inside this try. That skips setParameters and the
                // face-detection listener, but the preview still starts below.
                mCamera.setParameters(parms);

                if (mDeviceSupportsFaceDetection) {
                    mCamera.setFaceDetectionListener(this);
                }

            } catch (RuntimeException ex) {
                ex.printStackTrace();
                // Parameters that were not applied leave the camera at its own preview size,
                // which is then the size of the frames that reach the tracker.
                Camera.Size size = mCamera.getParameters().getPreviewSize();
                previewWidth = size.width;
                previewHeight = size.height;
            }

            // Set even when the hardware has no face detection, so the first start request is
            // ignored and the first stop request takes effect.
            mFaceDetectionOn = true;

            // Uses the outer PreviewTexture as it is at this moment on the camera thread, not a
            // texture passed with the open request.
            setSurfaceTexture(PreviewTexture);
        }

        /**
         * Accepts only sizes whose height equals h exactly and whose ratio is within 0.1 of w/h.
         * The last match in the list wins. Example: 640 x 480 has a target ratio of 1.333, so 720
         * x 480 (1.5) is rejected. Returns null when nothing matches.
         */
        private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
            final float ASPECT_TOLERANCE = 0.1f;
            float targetRatio = (float) w / h;

            Camera.Size optimalSize = null;

            for (Camera.Size size : sizes) {
                if (size.height != h) continue;

                float ratio = (float) size.width / size.height;
                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;

                optimalSize = size;
            }

            // Cannot find any proper size
            if (optimalSize == null) {
                Log.d(TAG, "not fit: " + w + " x " + h);
            }

            return optimalSize;
        }

        // get current flash light status
        public boolean getFlashLight() {
            boolean ret = false;

            if (mCamera != null) {
                String mode = mCamera.getParameters().getFlashMode();
                // Any mode other than off counts as on, including auto and torch. A null mode, as
                // on cameras without flash, counts as off.
                if (mode != null && mode.equals(Camera.Parameters.FLASH_MODE_OFF) == false)
                    ret = true;
            }

            return ret;
        }

        // Turn on or off flash light
        public void setFlashLight(boolean enable) {
            // Nothing to do while no camera is open.
            if (mCamera != null
                    && mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                // Flash parameters are applied with the preview stopped and then restarted. If the
                // mode is unsupported, the parameters are left as they were but the preview is
                // still restarted.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();

                Camera.Parameters params = mCamera.getParameters();
                List<String> modes = params.getSupportedFlashModes();
                String mode = enable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;

                // Check if the flash mode is supported
                if (modes != null && modes.contains(mode)) {
                    params.setFlashMode(mode);
                }

                mCamera.setParameters(params);
                mCamera.setPreviewCallback(mPreviewCallback);
                mCamera.startPreview();
            }
        }

        // Closes the camera and terminates the looper
        private void shutdown() {
            closeCamera();
            Looper.myLooper().quit();
        }

        // Closes the camera if opened
        private void closeCamera() {
            if (mCamera != null) {
                // The callback is removed before stopPreview, so no frame reaches the tracker
                // while the camera is torn down. Face detection is stopped before release.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();

                try {
                    if (mDeviceSupportsFaceDetection) {
                        mCamera.stopFaceDetection();
                    }
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }

                mCamera.release();
                // Clearing the reference makes isPlaying false, which stops onFrameAvailable from
                // requesting renders.
                mCamera = null;
                Log.d(TAG, "Camera released");
            }
        }

        // Sets the camera preview texture
        private void setSurfaceTexture(SurfaceTexture st) {
            try {
                mCamera.setPreviewTexture(st);
            } catch (Exception ex) {
                ex.printStackTrace();
                // On failure the preview callback and startPreview are skipped, so the camera
                // stays open without delivering frames.
                return;
            }

            RenderHandler rh = mProcessingThread.getHandler();
            if (rh != null) {
                rh.sendDeviceSupportsFaceDetection(mDeviceSupportsFaceDetection);
                rh.sendUpdateTrackerConfig(mCameraRotation, mFaceDetectionOn);
            }

            // Set callback before preview start
            mCamera.setPreviewCallback(mPreviewCallback);

            mCamera.startPreview();

            // Hardware face detection is started only after startPreview, because the camera API
            // requires a running preview for it.
            try {
                if (mDeviceSupportsFaceDetection) {
                    mCamera.startFaceDetection();
                }
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }

        // Starts native face detection
        private void startFaceDetection() {
            Log.d(TAG, "CameraThread.startFaceDetection()");
            if (!mFaceDetectionOn) {
                try {
                    if (mUseRecordingHint) {
                        mCamera.stopPreview();

                        Camera.Parameters parms = mCamera.getParameters();
                        parms.setRecordingHint(false);
                        mCamera.setParameters(parms);

                        mCamera.startPreview();
                    }

                    if (mDeviceSupportsFaceDetection) {
                        mCamera.startFaceDetection();
                    }
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
                mFaceDetectionOn = true;

                RenderHandler rh = mProcessingThread.getHandler();
                if (rh != null) {
                    rh.sendUpdateTrackerConfig(mCameraRotation, mFaceDetectionOn);
                }
            }
        }

        // Stops native face detection
        private void stopFaceDetection() {
            Log.d(TAG, "CameraThread.stopFaceDetection()");
            if (mFaceDetectionOn) {
                try {
                    if (mUseRecordingHint) {
                        mCamera.stopPreview();
                        Camera.Parameters parms = mCamera.getParameters();
                        parms.setRecordingHint(true);
                        mCamera.setParameters(parms);
                        mCamera.startPreview();
                    }

                    if (mDeviceSupportsFaceDetection) {
                        mCamera.stopFaceDetection();
                    }
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }

                mFaceDetectionOn = false;
                RenderHandler rh = mProcessingThread.getHandler();
                if (rh != null) {
                    rh.sendUpdateTrackerConfig(mCameraRotation, mFaceDetectionOn);
                }
            }
        }

        // Computes the current rotation of the phone
        private int computeCameraRotation(CameraInfo info) {
            int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            // Example: sensor orientation 270 with display rotation 0 gives 270, which becomes 90
            // after the mirror step. Orientation 90 with display rotation 90 gives 180, which
            // stays 180.
            int result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror

            // Example: display rotation 0 and orientation 270 give (0 - 270 + 360) % 360 = 90.
            // Adding 360 keeps the value non-negative before the modulo.
            CamRendering._rotation = (degrees - info.orientation + 360) % 360;
            Log.d(TAG, "surface:"+degrees+", orient:"+info.orientation+", result:"+result+", adjust:"+CamRendering._rotation);

            return result;
        }
    }

    boolean frameDirty = false;



    // Messages handled on the processing thread
    private static class RenderHandler extends Handler {
        private static final int MSG_SURFACE_CREATED = 0;
        private static final int MSG_SHUTDOWN = 2;
        private static final int MSG_RESET_CAMERA_WITH_SURFACE = 3;
        private static final int MSG_UPDATE_TRACKER_CONFIG = 10;
        private static final int MSG_RESET_TRACKER = 11;
        private static final int MSG_DEVICE_SUPPORTS_FACE_DETECTION = 12;
        private static final int MSG_ADD_FACES = 13;

        private WeakReference<ProcessAndRenderThread> mWeakRenderThread;

        /**
         * Call from render thread.
         */
        public RenderHandler(ProcessAndRenderThread renderThread) {
            mWeakRenderThread = new WeakReference<>(renderThread);
        }

        /**
         * Sends the "surface created" message
         */
        public void sendSurfaceCreated() {
            sendMessage(obtainMessage(RenderHandler.MSG_SURFACE_CREATED));
        }

        /**
         * Reset the camera surface
         */
        public void sendResetCameraSurface() {
            sendMessage(obtainMessage(RenderHandler.MSG_RESET_CAMERA_WITH_SURFACE));
        }

        /**
         * Sends the "shutdown" message, which tells the render thread to stop running.
         */
        public void sendShutdown() {
            sendMessage(obtainMessage(RenderHandler.MSG_SHUTDOWN));
        }

        /**
         * Sends a "reset tracker" message, to be handled on the processing thread.
         */
        public void sendResetTracker(RectF faceRect, int rotation) {
            sendMessage(obtainMessage(MSG_RESET_TRACKER, rotation, 0, faceRect));
        }

        /**
         * Sends the "device supports face detection" event
         */
        public void sendDeviceSupportsFaceDetection(boolean deviceSupportsFaceDetection) {
            sendMessage(obtainMessage(MSG_DEVICE_SUPPORTS_FACE_DETECTION,
                    (deviceSupportsFaceDetection ? 1 : 0), 0));
        }

        /**
         * Sends the updating tracking configuration.
         */
        public void sendUpdateTrackerConfig(int cameraRotation, boolean faceDetectionOn) {
            sendMessage(obtainMessage(MSG_UPDATE_TRACKER_CONFIG, cameraRotation, faceDetectionOn ? 1 : 0));
        }

        @Override  // runs on the processing thread
        public void handleMessage(Message msg) {
            int what = msg.what;

            ProcessAndRenderThread renderThread = mWeakRenderThread.get();

            if (renderThread == null) {
                Log.w(TAG, "RenderHandler.handleMessage: weak ref is null");
                return;
            }

            switch (what) {
                case MSG_SHUTDOWN: {
                    renderThread.shutdown();
                    break;
                }
                case MSG_DEVICE_SUPPORTS_FACE_DETECTION: {
                    // The boolean travels as arg1: 1 for true, 0 for false.
                    boolean deviceSupportsFaceDetection = (msg.arg1 != 0);
                    renderThread.setDeviceSupportsFaceDetection(deviceSupportsFaceDetection);
                    break;
                }
                case MSG_UPDATE_TRACKER_CONFIG: {
                    boolean faceDetectionOn = (msg.arg2 != 0);
                    renderThread.updateTracking(msg.arg1, faceDetectionOn);
                    break;
                }
                case MSG_RESET_TRACKER: {
                    // Accepted and ignored.
                    break;
                }
                default:
                    throw new RuntimeException("RenderHandler - unknown message " + what);
            }
        }
    }

    // Thread that receives camera frame notifications and requests rendering.
    private class ProcessAndRenderThread
            extends Thread implements SurfaceTexture.OnFrameAvailableListener {

        // Object must be created on the render thread to get the correct Handler
        private volatile RenderHandler mHandler;

        // Current rotation of the camera
        private int mCameraRotation;

        // Whether hardware supports native face detection.
        private boolean mDeviceSupportsFaceDetection = false;

        // Whether currently is in face detection.
        private boolean mFaceDetectionOn;

        private final Object mLockObject = new Object();
        private boolean mReady = false;

        public ProcessAndRenderThread() {

        }

        @Override
        public void run() {
            // Prepare to deal with messages
            Looper.prepare();

            mHandler = new RenderHandler(this);

            // notify any blocked threads that we are ready to receive messages
            synchronized (mLockObject) {
                mReady = true;
                mLockObject.notify();
            }

            Looper.loop();

            mHandler = null;
            synchronized (mLockObject) {
                mReady = false;
            }
        }

        /**
         * Waits until the render thread is ready to receive messages.
         * <p>
         * Call from the UI thread.
         */
        public void waitUntilReady() {
            synchronized (mLockObject) {
                while (!mReady) {
                    try {
                        mLockObject.wait();
                    } catch (Exception e) {
                        Log.w(TAG, "exception:" + e);
                    }
                }
            }
        }

        /**
         * Returns the RenderHandler used to send messages to the render thread.
         */
        public RenderHandler getHandler() {
            return mHandler;
        }

        /**
         * Asks this thread's looper to quit.
         */
        private void shutdown() {
            Looper.myLooper().quit();
        }

        /**
         * Called when a new camera frame is available in the surface texture.
         */
        @Override
        public void onFrameAvailable(SurfaceTexture st) {
            // Only marks the frame. The texture itself is updated by UpdateSurfaceTexture. A
            // render is requested only while a camera is open.
            if (instance != null) {
                // We don't update the surface texture in the thread here
                // because Unity will attempt to do it when updating the GL texture
                instance.frameDirty = true;
                // Only check if we have started a camera
                if (instance.mCameraThread.isPlaying()) {
                    // Request an update and render
                    RequestRenderCallback(1);
                }
            }
        }

        /**
         * Sets whether the device supports face detection.
         */
        private void setDeviceSupportsFaceDetection(boolean supportsFaceDetection) {
            mDeviceSupportsFaceDetection = supportsFaceDetection;
        }

        /**
         * Updates the tracking configuration.
         */
        private void updateTracking(int cameraRotation,
                                    boolean faceDetectionOn) {
            mCameraRotation = cameraRotation;
            mFaceDetectionOn = faceDetectionOn;
        }
    }


    // Implemented in the native tracker library
    static native int Tracker_Initialize(AssetManager asset_mgr, String basePath,
                                         String activeKey, String activePkg, int maxTracks);

    static native boolean Tracker_SetupOpenGL(int w, int h, int degree);

    static native void Tracker_Dispose();

    static native boolean Tracker_FindFaces(int numOfTracks);

    // Adds detected face rectangles to the tracker
    static native boolean Tracker_AddFaces(int[] faces, int num_of_ints);

    // Update the face tracking
    static native int Tracker_Update(boolean is_portrait, boolean deflicker, boolean inputIsRgba);

    // Update the camera texture
    static native void UpdateTexture(int camera_tex, int previewWidth, int previewHeight, int flip);

    // Update the NV21 pixel data
    static native void UpdateTracker(int previewWidth, int previewHeight, boolean can_findFaces,
                                     int rotation, byte[] pixels, boolean facing_rear);

    // Sends a render event to the native side
    static native void RequestRenderCallback(int msg);

    // Load tracking library
    static {
        System.loadLibrary("ulsCppTracker_unity_lite");
        System.loadLibrary("ulsCppTracker_native_lite");
    }
}
