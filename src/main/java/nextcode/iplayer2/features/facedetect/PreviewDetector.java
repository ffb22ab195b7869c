package nextcode.iplayer2.features.facedetect;

/**
 * Helper class that handles implementations for face detection across
 * old Camera API (API < 21) and new Camera API (API >= 21).
 */
abstract class PreviewDetector {
    /**
     * Subclasses read this directly and skip reporting while it is null.
     */
    FaceListener listener;
    private volatile boolean active = false;
    private volatile boolean detecting = false;

    void setListener(FaceListener listener){
        this.listener = listener;
    }

    boolean isOpen() {
        return active;
    }

    boolean isDetecting() {
        return detecting;
    }

    void openCamera() {
        active = true;
    }

    void startDetecting() {
        detecting = true;
    }

    void stopDetecting() {
        detecting = false;
    }

    /**
     * Clears both flags, so isDetecting never stays true once closed.
     */
    void close() {
        detecting = false;
        active = false;
    }
}
