/*
 * Checks Camera2Detector's open and detecting flags across start, stop, close and device loss,
 * against a front camera registered by a FaceDetectionTest helper. Detection begins
 * asynchronously. Tests therefore poll isDetecting or the private cameraDevice field up to 100
 * times at 20 ms intervals, about 2 s, before asserting.
 */
package nextcode.iplayer2.features.facedetect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.camera2.CameraDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import nextcode.iplayer2.FaceDetectionTest;

@RunWith(RobolectricTestRunner.class)
public class PreviewDetectorTest
{
    @Test
    public void detectingStartsOnceTheSessionIsReadyAndClosingClearsBothFlags() throws Exception
    {
        FaceDetectionTest.addFrontCamera(RuntimeEnvironment.getApplication());
        Camera2Detector detector = new Camera2Detector(RuntimeEnvironment.getApplication());

        // Start is expected to open the camera at once, while detecting turns true only later.
        detector.startDetecting();
        assertTrue(detector.isOpen());
        for (int i = 0; i < 100 && !detector.isDetecting(); i++)
            Thread.sleep(20);
        assertTrue(detector.isDetecting());

        // Stop ends detection but keeps the camera open.
        detector.stopDetecting();
        assertFalse(detector.isDetecting());
        assertTrue(detector.isOpen());

        // With the camera still open, a new start is expected to detect without waiting.
        detector.startDetecting();
        assertTrue(detector.isDetecting());
        detector.close();
        assertFalse(detector.isDetecting());
        assertFalse(detector.isOpen());
    }

    @Test
    public void withoutPermissionAStartAgainAndACloseDoNotFail()
    {
        FaceDetectionTest.addFrontCamera(RuntimeEnvironment.getApplication());
        // With the camera permission denied, repeated starts and a close must not throw, and
        // neither flag may be reported true.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Camera2Detector detector = new Camera2Detector(RuntimeEnvironment.getApplication());

        detector.startDetecting();
        detector.startDetecting();
        assertFalse(detector.isDetecting());
        detector.close();
        assertFalse(detector.isOpen());
    }

    @Test
    public void aDisconnectedCameraOpensAgainOnTheNextStart() throws Exception
    {
        FaceDetectionTest.addFrontCamera(RuntimeEnvironment.getApplication());
        Camera2Detector detector = new Camera2Detector(RuntimeEnvironment.getApplication());
        detector.startDetecting();
        for (int i = 0; i < 100 && !detector.isDetecting(); i++)
            Thread.sleep(20);

        // The device callback is invoked directly to simulate a disconnect, which must clear
        // cameraDevice.
        CameraDevice.StateCallback callback = ReflectionHelpers.getField(detector, "deviceCallback");
        callback.onDisconnected(ReflectionHelpers.<CameraDevice>getField(detector, "cameraDevice"));
        for (int i = 0; i < 100 && ReflectionHelpers.getField(detector, "cameraDevice") != null; i++)
            Thread.sleep(20);
        // The next start must open a device again.
        detector.startDetecting();
        for (int i = 0; i < 100 && ReflectionHelpers.getField(detector, "cameraDevice") == null; i++)
            Thread.sleep(20);
        assertTrue(ReflectionHelpers.getField(detector, "cameraDevice") != null);
        detector.close();
        assertFalse(detector.isOpen());
    }
}
