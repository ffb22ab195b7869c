package nextcode.iplayer2.features.facedetect;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Class that handles face detection using Camera.
 */
public class CameraFaceDetector implements FaceListener {

    private final Activity activity;
    private final PreviewDetector detector;
    private FaceStateListener listener;

    /**
     * Creates an instance of {@link CameraFaceDetector}
     *
     * @param activity The calling activity of this class, activity is
     *                 necessary to access device camera services
     */
    public CameraFaceDetector(Activity activity) {
        this.activity = activity;

        // Decide on what detector to use based on system's capabilities
        detector = supportsCamera2() ? new Camera2Detector(activity)
                : new LegacyFaceDetector();
        // The detector reports counts back here, and they are forwarded to the FaceStateListener
        // on the UI thread.
        detector.setListener(this);
    }

    /**
     * Helper function to check if the system supports new Camera API
     *
     * @return true if new Camera API is supported
     */
    private boolean supportsCamera2() {
        // LOLLIPOP is API 21, the first level that has android.hardware.camera2.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * This is called when the detector has finished detecting.
     * This invokes a callback that is turned by FaceStateListener
     *
     * @param faces The amount of detected faces
     */
    @Override
    public void onFacesDetected(final int faces) {
        // Camera2Detector reports on its own handler thread, so listener calls are moved to the UI
        // thread. setListener must be called before detection starts, because listener is not
        // checked for null here.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any positive count means found. Every frame with zero faces reports lost again,
                // so a listener can be called repeatedly.
                if (faces > 0) {
                    listener.onFaceFound();
                } else {
                    listener.onFaceLost();
                }
            }
        });
    }

    /**
     * Checks to see if the device has front camera
     *
     * @return true if the device has front camera
     */
    public boolean hasFrontCamera() {
        return activity.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FRONT);
    }

    /**
     * Set the listener to listen to camera events
     *
     * @param listener A FaceStateListener that will receive camera events
     */
    public void setListener(FaceStateListener listener) {
        this.listener = listener;
    }

    /**
     * Check if the detector is active
     *
     * @return true if active
     */
    public boolean isDetecting() {
        return detector.isDetecting();
    }

    /**
     * Start detecting
     */
    public void startDetection() {
        // This opens the camera first if needed. With Camera2, detection itself starts later, once
        // the session is configured.
        detector.startDetecting();
    }

    /**
     * Stop detecting
     */
    public void stopDetection() {
        detector.stopDetecting();
    }

    /**
     * Disposes of the current detector
     */
    public void release() {
        detector.close();
    }

    /**
     * Listener for listening for camera events
     */
    public interface FaceStateListener {
        void onFaceLost();

        void onFaceFound();
    }

}
