package nextcode.iplayer2.features.facedetect;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;

/**
 * {@link PreviewDetector} that handles face detection using old
 * Camera API. This will only serve as a way for devices with API <
 * LOLLIPOP. Should be not be instantiated where API >= LOLLIPOP
 */
class LegacyFaceDetector extends PreviewDetector {
    private Camera camera;

    /**
     * Open front camera and prepare for detection
     *
     * @throws IOException thrown if camera cannot be accessed
     */
    private void configureCamera() throws IOException {
        if (camera == null) {
            // Opened only once; later calls reconfigure the same instance.
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int id = 0; camera == null && id < Camera.getNumberOfCameras(); id++) {
                // Camera ids are not facings, so the first front-facing id is looked up.
                Camera.getCameraInfo(id, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) camera = Camera.open(id);
            }
        }

        Camera.Parameters parameters = camera.getParameters();
        parameters.setRecordingHint(true);
        camera.setParameters(parameters);

        // Preview into an offscreen texture that is not attached to any view
        camera.setPreviewTexture(new SurfaceTexture(1));

        // The old Camera API requires the preview to be running before startFaceDetection.
        camera.startPreview();

        Camera.FaceDetectionListener faceDetectionListener = new Camera.FaceDetectionListener() {
            @Override
            public void onFaceDetection(Camera.Face[] faces, Camera camera) {
                // Called for frames while detection is on; an empty array reports zero.
                if (listener != null) {
                    listener.onFacesDetected(faces.length);
                }
            }
        };
        camera.setFaceDetectionListener(faceDetectionListener);
    }

    /**
     * Start detecting for faces
     */
    private void startFaceDetect() {
        camera.startFaceDetection();
    }

    /**
     * Stop detecting for faces
     */
    private void stopFaceDetect() {
        camera.stopFaceDetection();
    }

    /**
     * Closes the front camera
     */
    private void releaseCamera() {
        camera.stopPreview();
        camera.release();
        // Cleared so the next configureCamera opens a fresh camera.
        camera = null;
    }

    @Override
    public void openCamera() {
        try {
            configureCamera();
            // Marked open only if configuration did not throw.
            super.openCamera();
        } catch (IOException e) {
            e.printStackTrace();
            // Not marked open, so close() would skip it: the camera is let go here.
            releaseCamera();
        }
    }

    @Override
    public void startDetecting() {
        // Opens lazily, so calling startDetecting alone is enough to begin.
        if (!isOpen()) openCamera();
        // A failed open leaves no camera to detect on.
        if (!isOpen()) return;
        startFaceDetect();
        super.startDetecting();
    }

    @Override
    public void stopDetecting() {
        if (isDetecting()) {
            stopFaceDetect();
            super.stopDetecting();
        }
    }

    @Override
    public void close() {
        if (isOpen()) {
            // Detection is stopped before the camera is released.
            stopDetecting();
            releaseCamera();
            super.close();
        }
    }
}
