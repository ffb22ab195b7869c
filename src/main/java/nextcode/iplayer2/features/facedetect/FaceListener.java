package nextcode.iplayer2.features.facedetect;

/**
 * Interface for listening for detected faces.
 */
interface FaceListener {
    /**
     * Receives the face count for one frame; zero means none were found.
     */
    void onFacesDetected(int faces);
}
