/*
 * Robolectric tests for the player's face button. It drives a camera2 detector whose capture
 * results play the video while a face is seen and pause it when none is. The tests reach the
 * detector by reflection, through controls, then faceDetector, then detector, and also read its
 * captureCallback, captureSession and cameraDevice fields, so those names must match the player
 * code. The camera opens and closes off the test thread, so awaitDetecting polls instead of
 * checking once. setUp adds a front camera for every test, and a single test can then switch the
 * feature off or deny the permission.
 */
package nextcode.iplayer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectionTest
{
    private final PlayerHarness harness = new PlayerHarness(60000).tutorialSeen();

    @Before
    public void setUp()
    {
        addFrontCamera(harness.app);
    }

    /** The host's front camera, which the app may use. */
    public static void addFrontCamera(Application app)
    {
        // Registers camera "1" with a front-facing lens, turns on the front-camera feature and
        // grants CAMERA. Those are the three things the app checks before it uses the camera.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(characteristics)).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", characteristics);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    private Object detector()
    {
        // Private fields read by name. Renaming any of them breaks every helper below.
        Object controls = ReflectionHelpers.getField(harness.activity, "controls");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(controls, "faceDetector"), "detector");
    }

    private boolean detecting()
    {
        return ReflectionHelpers.callInstanceMethod(detector(), "isDetecting");
    }

    private void awaitDetecting(boolean expected) throws InterruptedException
    {
        // Polls up to 100 times, sleeping 20 ms between checks, so about 2 seconds. The final
        // assertEquals then reports a timeout as a failure instead of hanging.
        for (int i = 0; i < 100 && detecting() != expected; i++)
            Thread.sleep(20);
        assertEquals(expected, detecting());
    }

    /** The camera reports a capture result with the given number of faces. */
    private void capture(int faces) throws InterruptedException
    {
        // Each face has 10x10 bounds and a score of 90. A count of 0 gives an empty array, which
        // stands for no face seen.
        Face[] found = new Face[faces];
        for (int i = 0; i < faces; i++)
            found[i] = new Face.Builder().setBounds(new Rect(0, 0, 10, 10)).setScore(90).build();
        TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
        ((ShadowCaptureResult) Shadow.extract(result)).set(CaptureResult.STATISTICS_FACES, found);
        // Calls the detector's own capture callback with its session and a null request, as the
        // camera would after a capture.
        CameraCaptureSession.CaptureCallback callback = ReflectionHelpers.getField(detector(), "captureCallback");
        callback.onCaptureCompleted(ReflectionHelpers.getField(detector(), "captureSession"), null, result);
        PlayerHarness.idle(10);
    }

    private int backgroundOf(int id)
    {
        // The drawable resource the button's background was inflated from, which shows whether the
        // button is on or off.
        return shadowOf(((ImageButton) harness.view(id)).getBackground()).getCreatedFromResId();
    }

    @Test
    public void faceButtonStartsDetectionAndFacesPlayOrPauseTheVideo() throws Exception
    {
        harness.open();
        harness.view(R.id.face_button).performClick();
        awaitDetecting(true);
        assertEquals(R.drawable.button_on_background, backgroundOf(R.id.face_button));

        // After 3000 of playback, one face must not move the position back, so the video keeps
        // going.
        PlayerHarness.idle(3000);
        int position = harness.mediaPlayer.getCurrentPosition();
        capture(1);
        assertTrue(harness.mediaPlayer.getCurrentPosition() >= position);
        // A result with no face pauses the video, and the next face resumes it.
        capture(0);
        assertFalse(harness.mediaPlayer.isPlaying());
        capture(1);
        assertTrue(harness.mediaPlayer.isPlaying());

        harness.view(R.id.face_button).performClick();
        awaitDetecting(false);
        assertEquals(R.drawable.button_off_background, backgroundOf(R.id.face_button));
    }

    @Test
    public void withoutCameraPermissionTheTapAsksAndTheGrantStartsDetection() throws Exception
    {
        shadowOf(harness.app).denyPermissions(Manifest.permission.CAMERA);
        harness.open();
        harness.view(R.id.face_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(harness.activity).getLastRequestedPermission();
        // The tap asks only for CAMERA, with request code 1001, and detection stays off until the
        // result arrives.
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        assertFalse(detecting());

        shadowOf(harness.app).grantPermissions(Manifest.permission.CAMERA);
        // Delivers the grant to the activity as the system would. That alone must start detection.
        harness.activity.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        awaitDetecting(true);
    }

    @Test
    public void withoutFrontCameraTheFaceButtonIsRemoved()
    {
        // Turns off the feature that setUp turned on, before the activity opens, so that it sees
        // no front camera.
        shadowOf(harness.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
        harness.open();
        assertEquals(android.view.View.GONE, harness.view(R.id.face_button).getVisibility());
    }

    @Test
    public void leavingFreesTheCameraAndComingBackOpensOnlyOne() throws Exception
    {
        harness.open();
        harness.view(R.id.face_button).performClick();
        awaitDetecting(true);
        Object firstDevice = ReflectionHelpers.getField(detector(), "cameraDevice");

        // Pausing the activity stops detection and closes the detector. The 200 ms sleep gives the
        // close time to clear cameraDevice.
        harness.controller.pause();
        assertFalse(detecting());
        assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(detector(), "isOpen"));
        Thread.sleep(200);
        assertEquals(null, ReflectionHelpers.getField(detector(), "cameraDevice"));

        // After resuming, a new tap must open a new device, not reuse the closed one.
        harness.controller.resume();
        harness.view(R.id.face_button).performClick();
        awaitDetecting(true);
        Object secondDevice = ReflectionHelpers.getField(detector(), "cameraDevice");
        assertTrue(secondDevice != null && secondDevice != firstDevice);
    }
}
