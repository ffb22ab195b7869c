package nextcode.iplayer2.features.facedetect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nextcode.iplayer2.FaceDetectionTest;

@RunWith(RobolectricTestRunner.class)
public class PreviewDetectorTest
{
    @Test
    public void detectingStartsOnceTheSessionIsReadyAndClosingClearsBothFlags() throws Exception
    {
        FaceDetectionTest.addFrontCamera(RuntimeEnvironment.getApplication());
        Camera2Detector detector = new Camera2Detector(RuntimeEnvironment.getApplication());

        detector.startDetecting();
        assertTrue(detector.isOpen());
        for (int i = 0; i < 100 && !detector.isDetecting(); i++)
            Thread.sleep(20);
        assertTrue(detector.isDetecting());

        detector.stopDetecting();
        assertFalse(detector.isDetecting());
        assertTrue(detector.isOpen());

        detector.startDetecting();
        assertTrue(detector.isDetecting());
        detector.close();
        assertFalse(detector.isDetecting());
        assertFalse(detector.isOpen());
    }
}
