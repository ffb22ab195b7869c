package nextcode.iplayer2.features.facedetect;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.ContextCompat;

import java.util.Collections;

/**
 * {@link PreviewDetector} class that handles activating the front camera
 * using Camera2 API which supports new features and improvements. Note that
 * create an instance of this class, API must be LOLLIPOP and above.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class Camera2Detector extends PreviewDetector {
    private final CameraManager cameraManager;
    private final DeviceCallback deviceCallback;
    private final SessionCallback sessionCallback;
    private final CaptureCallback captureCallback;
    private final Handler handler;
    private final Context context;
    private final ImageReader imageReader;
    /**
     * Set in onOpened and cleared in onClosed. It is non-null while a device is held.
     */
    private volatile CameraDevice cameraDevice;
    private volatile CaptureRequest.Builder requestBuilder;
    private volatile CameraCaptureSession captureSession;

    Camera2Detector(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        deviceCallback = new DeviceCallback();
        sessionCallback = new SessionCallback();
        captureCallback = new CaptureCallback();

        this.context = context;
        // All camera callbacks run on this background looper, so the fields they write change off
        // the caller's thread.
        HandlerThread ht = new HandlerThread("PreviewThread");
        ht.start();
        handler = new Handler(ht.getLooper());

        // A single-buffer reader used only as the capture target, in a format every camera
        // outputs. Each image is dropped at once so the buffer frees; only the face statistics in
        // capture results are used.
        imageReader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 1);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireLatestImage();
                if (image != null) image.close();
            }
        }, handler);
    }

    /**
     * Check to see if we can open the front camera, if the camera permission
     * is not granted the method will exit. If there is already an opened
     * camera, this method will also exit.
     *
     * @throws CameraAccessException thrown if camera cannot be accessed
     */
    private void openFrontCamera() throws CameraAccessException {
        // Prevents opening a second device while one is already held.
        if (cameraDevice != null) return;
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Without camera permission this returns silently, but openCamera still marks the
            // detector open.
            return;
        }

        String[] cameras = cameraManager.getCameraIdList();
        for (String id : cameras) {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // LENS_FACING can be null, so it is checked before unboxing. The first front camera
            // found is used; with none, nothing opens.
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                // Opening is asynchronous. The device arrives in DeviceCallback.onOpened on the
                // handler thread, which then creates the session.
                cameraManager.openCamera(id, deviceCallback, handler);
                break;
            }
        }
    }


    /**
     * Asks device to create a session
     *
     * @throws CameraAccessException thrown if camera cannot be accessed
     */
    private void createSession() throws CameraAccessException {
        // The reader surface is the session's only output, and the request target added in
        // onConfigured must be one of these outputs.
        cameraDevice.createCaptureSession(Collections.singletonList(
                imageReader.getSurface()), sessionCallback, handler);
    }

    /**
     * Asks the session for an interminable barrage of detection requests
     *
     * @throws CameraAccessException thrown if camera cannot be accessed
     */
    private void startRepeatingRequest() throws CameraAccessException {
        // This repeats until stopRepeating is called, and each result reaches CaptureCallback on
        // the handler thread.
        captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, handler);
        // super sets the flag without re-entering the overridden startDetecting.
        super.startDetecting();
    }

    /**
     * Asks the session to end the never ending flow of detection requests
     *
     * @throws CameraAccessException thrown if camera cannot be accessed
     */
    private void stopRepeatingRequest() throws CameraAccessException {
        captureSession.stopRepeating();
        // super clears the flag without re-entering the overridden stopDetecting.
        super.stopDetecting();
    }

    /**
     * Closes the camera session
     */
    private void closeSession() {
        // Null while no session was configured, e.g. without permission or before onConfigured.
        if (captureSession != null) captureSession.close();
        captureSession = null;
    }

    /**
     * Closes the camera device
     */
    private void closeDevice() {
        if (cameraDevice != null) cameraDevice.close();
    }

    /**
     * Opens the front camera to prepare for detecting
     */
    @Override
    void openCamera() {
        // The open flag is set here, before onOpened fires. Detection then starts from
        // onConfigured rather than from this call.
        super.openCamera();
        try {
            openFrontCamera();
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // Nothing opens, so the flag is cleared again.
            super.close();
        }
    }

    /**
     * Start detecting faces. The flow of actions are different depending
     * on if the camera is open or closed. If camera is open, skip opening
     * camera and proceed to face detect. If no, open camera then face detect.
     */
    @Override
    void startDetecting() {
        // The first call only opens the device. The detecting flag is set later, when onConfigured
        // starts the repeating request; until then there is no session to repeat on.
        if (!isOpen()) {
            openCamera();
        } else if (captureSession != null) {
            try {
                startRepeatingRequest();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tells the detector to stop detecting for faces
     */
    @Override
    void stopDetecting() {
        if (isDetecting()) {
            try {
                stopRepeatingRequest();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tells the detector to close resources entirely
     */
    @Override
    void close() {
        if (isOpen()) {
            // Order matters: stop the repeating request, then close the session, then the device.
            stopDetecting();
            closeSession();
            closeDevice();
        }
        super.close();
    }

    /**
     * Handles device state change with camera
     */
    private class DeviceCallback extends CameraDevice.StateCallback {

        @Override
        public void onOpened(CameraDevice camera) {
            // Stored on the handler thread; onConfigured builds the capture request from it.
            cameraDevice = camera;
            if (!isOpen()) {
                // close() ran before the device arrived, so it is released at once.
                camera.close();
                return;
            }
            try {
                createSession();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Closing leads to onClosed, which clears cameraDevice so a later open can proceed;
            // the flags are cleared so the next startDetecting opens it.
            camera.close();
            Camera2Detector.super.close();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            Camera2Detector.super.close();
        }

        @Override
        public void onClosed(CameraDevice camera) {
            // Clearing this lets openFrontCamera open a device again.
            cameraDevice = null;
        }
    }

    /**
     * Handles state changes with the capture session
     */
    private class SessionCallback extends CameraCaptureSession.StateCallback {

        @Override
        public void onConfigured(CameraCaptureSession session) {
            captureSession = session;
            try {
                requestBuilder = cameraDevice.createCaptureRequest(
                        CameraDevice.TEMPLATE_PREVIEW);

                // SIMPLE mode reports face rectangles and scores, which is enough to count faces.
                requestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                        CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE);
                requestBuilder.addTarget(imageReader.getSurface());

                // This is the first point where both the session and the request exist.
                startRepeatingRequest();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {

        }
    }

    /**
     * Handles capture results after the end of every request for it's detected faces
     */
    private class CaptureCallback extends CameraCaptureSession.CaptureCallback {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request, TotalCaptureResult result) {

            // STATISTICS_FACES can be null, and such results are skipped. An empty array is
            // reported as zero.
            Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
            if (faces != null && listener != null) {
                listener.onFacesDetected(faces.length);
            }
        }
    }
}
