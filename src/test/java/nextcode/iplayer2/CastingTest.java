/*
 * Tests casting end to end under Robolectric. P2pHost replaces the Wi-Fi Direct radio with
 * discovery and cancel flags and a fixed one-peer list. formGroup gives the app's controller and a
 * second WifiDirectController made in the test connection info over loopback, then broadcasts the
 * change. Both then run real session threads and exchange TransferInfo over a socket, and await
 * polls both sides while running the main looper. The tests drive PlayerHarness on each side of a
 * session and check dialogs, buttons, notifications, toasts, downloads and the served bytes.
 */
package nextcode.iplayer2;

import static nextcode.iplayer2.PlayerHarness.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;

import java.io.File;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import nextcode.iplayer2.p2p.WifiDirectController;
import nextcode.iplayer2.util.MediaUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CastingTest.P2pHost.class)
public class CastingTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Eight known bytes form the clip, so the HTTP stream can be checked byte for byte and for its
     * end.
     */
    private final byte[] bytes = {1, 2, 3, 4, 5, 6, 7, 8};
    private Uri file;
    private PlayerHarness harness;

    /** The radio's part of Wi-Fi Direct that Robolectric's own shadow lacks. */
    @Implements(WifiP2pManager.class)
    public static class P2pHost extends ShadowWifiP2pManager
    {
        /**
         * Static so every shadow instance shares them; setUp resets both.
         */
        static boolean discovering, cancelled;

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener)
        {
            discovering = true;
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener)
        {
            discovering = false;
        }

        /**
         * Answers at once with a single peer named Tablet, built into a WifiP2pDeviceList through
         * ReflectionHelpers.
         */
        @Implementation
        protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener)
        {
            WifiP2pDevice device = new WifiP2pDevice();
            device.deviceName = "Tablet";
            device.deviceAddress = "02:00:00:00:00:01";
            listener.onPeersAvailable(ReflectionHelpers.callConstructor(WifiP2pDeviceList.class,
                    ReflectionHelpers.ClassParameter.from(java.util.ArrayList.class, new java.util.ArrayList<>(Collections.singletonList(device)))));
        }

        @Implementation
        protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener)
        {
            cancelled = true;
        }
    }

    @Before
    public void setUp() throws Exception
    {
        File video = folder.newFile("clip.mp4");
        Files.write(video.toPath(), bytes);
        file = Uri.fromFile(video);
        harness = new PlayerHarness(60000, file).tutorialSeen();
        // Maps .mp4 to video/mp4, the MIME type the remote intent is expected to carry.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        ((WifiManager) harness.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        P2pHost.discovering = P2pHost.cancelled = false;
    }

    private WifiDirectController app()
    {
        // The app's own controller, held by the application object, as against the peers built in
        // the tests.
        return iPlayer.getInstance().getP2pController();
    }

    /** The group forms over loopback: the owner side listens, the other connects to it. */
    private void formGroup(WifiDirectController owner, WifiDirectController client) throws Exception
    {
        for (WifiDirectController side : new WifiDirectController[]{owner, client})
        {
            WifiP2pInfo info = new WifiP2pInfo();
            info.groupFormed = true;
            // Each side's channel gets its own info: only the owner flag differs, and both name
            // loopback, so the client reaches the owner's listening socket on this machine.
            info.isGroupOwner = side == owner;
            info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
            P2pHost shadow = Shadow.extract(harness.app.getSystemService(Context.WIFI_P2P_SERVICE));
            shadow.setConnectionInfo(ReflectionHelpers.getField(side, "channel"), info);
        }
        // One broadcast reaches the receiver of every controller registered on the app, and each
        // one asks for its own channel's info.
        harness.app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        await(owner, client, true);
    }

    private static void await(WifiDirectController a, WifiDirectController b, boolean inSession) throws Exception
    {
        // Up to 300 rounds of 10 ms, about 3 seconds, idling the main looper each time so that
        // runnables posted by the session threads run.
        for (int i = 0; i < 300 && (a.isInfoReceived() != inSession || b.isInfoReceived() != inSession); i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // infoReceived changes before endSession posts its disconnect callback, so a short wait
        // and more idling let that callback run before the checks.
        Thread.sleep(50);
        idle(10);
        // For inSession false this only requires that the two are not both still in session.
        assertEquals(inSession, a.isInfoReceived() && b.isInfoReceived());
    }

    private int backgroundOf(int id)
    {
        return shadowOf(((ImageButton) harness.view(id)).getBackground()).getCreatedFromResId();
    }

    private String notification()
    {
        NotificationManager manager = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification shown = shadowOf(manager).getNotification(301);
        // Null when no notification with that id is shown.
        return shown == null ? null : shadowOf(shown).getContentText().toString();
    }

    @Test
    public void senderPicksADeviceStreamsToItAndASecondTapEndsTheSession() throws Exception
    {
        harness.open(file);
        harness.view(R.id.cast_button).performClick();
        assertFalse(harness.mediaPlayer.isPlaying());
        assertTrue(P2pHost.discovering);

        // The broadcast makes the controller request peers, which the shadow answers with Tablet,
        // filling the device dialog.
        harness.app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        idle(10);
        Dialog devices = ShadowDialog.getLatestDialog();
        RecyclerView list = devices.findViewById(R.id.recycler_view);
        assertEquals("Tablet", ((android.widget.TextView) list.getChildAt(0)).getText().toString());
        // Picking Tablet closes the device list, resumes playback, makes the app the sender and
        // leaves a new dialog showing until the group forms.
        list.getChildAt(0).performClick();
        idle(10);
        assertFalse(devices.isShowing());
        assertTrue(harness.mediaPlayer.isPlaying());
        assertTrue(app().isSender());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A second controller on the same app acts as the receiving device.
        WifiDirectController receiver = new WifiDirectController(harness.app);
        formGroup(app(), receiver);
        // Once both sides have the info, the dialog is gone, the cast button shows its on
        // background and the notification names the peer.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(R.drawable.button_on_background, backgroundOf(R.id.cast_button));
        assertEquals(harness.app.getString(R.string.streaming_to) + WifiDirectController.getCurrentInfo().getDeviceName(), notification());

        // The peer, not being the sender, started the remote player; its intent carries the stream
        // URL, fetched here over real HTTP from the app's file server.
        Intent remote = shadowOf(harness.app).getNextStartedActivity();
        assertTrue(remote.getBooleanExtra("nextcode.iplayer2.videoIsRemote", false));
        assertEquals("video/mp4", remote.getStringExtra("nextcode.iplayer2.videoMimeType"));
        try (DataInputStream stream = new DataInputStream(new URL(remote.getStringExtra("nextcode.iplayer2.videoUri")).openStream()))
        {
            byte[] served = new byte[bytes.length];
            stream.readFully(served);
            assertArrayEquals(bytes, served);
            assertEquals(-1, stream.read());
        }

        // A second tap on cast ends the session on both sides, turns the button off, shows the
        // client-disconnected toast, clears the notification and stops discovery.
        harness.view(R.id.cast_button).performClick();
        await(app(), receiver, false);
        assertEquals(R.drawable.button_off_background, backgroundOf(R.id.cast_button));
        assertEquals(harness.app.getString(R.string.client_disconnected), ShadowToast.getTextOfLatestToast());
        assertNull(notification());
        assertFalse(P2pHost.discovering);
    }

    /** A sender device casts to this app, which opens the remote player; returns the sender. */
    private WifiDirectController receive() throws Exception
    {
        WifiDirectController sender = new WifiDirectController(harness.app);
        // Roles swap here: this controller sends, and its file server has to run before formGroup
        // because exchangeInfo reads its port.
        sender.setSender(true);
        sender.setMedia(file, "video/mp4");
        sender.startFileServer();
        formGroup(sender, app());

        Intent remote = shadowOf(harness.app).getNextStartedActivity();
        Uri stream = Uri.parse(remote.getStringExtra("nextcode.iplayer2.videoUri"));
        // The shadow player needs media info for the stream URI, so it gets the harness's media.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(harness.app, stream), harness.media);
        harness.open(remote);
        return sender;
    }

    @Test
    public void receiverPlaysTheStreamDownloadsItAndLeavesWhenTheHostEnds() throws Exception
    {
        WifiDirectController sender = receive();
        assertEquals(View.GONE, harness.view(R.id.control_panel).getVisibility());
        assertTrue(harness.mediaPlayer.isPlaying());

        harness.view(R.id.download_button).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) harness.app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        // The download id is read through the private fields controls, then downloader, then
        // downloadId.
        long id = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(harness.activity, "controls"), "downloader"), "downloadId");
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        assertEquals(WifiDirectController.getCurrentInfo().getUri(), request.getUri());
        String name = request.getDestination().getLastPathSegment();
        // The file is named after the sending device, followed by groups of 8 and 6 digits and the
        // .mp4 extension.
        assertTrue(name, name.matches(WifiDirectController.getCurrentInfo().getDeviceName() + "-\\d{8}-\\d{6}\\.mp4"));
        assertEquals(harness.app.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
        harness.view(R.id.download_button).performClick();
        assertEquals(harness.app.getString(R.string.download_progress), ShadowToast.getTextOfLatestToast());

        harness.controller.pause();
        assertEquals(harness.app.getString(R.string.playing_from) + WifiDirectController.getCurrentInfo().getDeviceName(), notification());

        // The sender closing its socket ends the app's session: the player finishes with the
        // host-disconnected toast, the download request is removed and its completion receiver is
        // gone.
        sender.sendDisconnect();
        await(sender, app(), false);
        assertTrue(harness.activity.isFinishing());
        assertEquals(harness.app.getString(R.string.host_disconnected), ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads.getRequestCount());
        harness.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle(10);
        assertTrue(shadowOf(harness.app).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }

    /** The host's MediaStore, keeping the last cursor it gave. */
    public static class RecordingStore extends ChildModeTest.MediaStoreProvider
    {
        static Cursor last;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
        {
            // Keeps the cursor before returning it, so the test can check that it was closed.
            return last = super.query(uri, projection, selection, args, sortOrder);
        }
    }

    @Test
    public void aContentUriIsServedFromItsFileAndItsCursorIsClosed()
    {
        Robolectric.setupContentProvider(RecordingStore.class, MediaStore.AUTHORITY);
        ContentValues row = new ContentValues();
        // A MediaStore row whose DATA column holds the clip's path; getFilePath must return that
        // path and close the cursor it read it from.
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        Uri video = harness.app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        assertEquals(file.getPath(), MediaUtils.getFilePath(harness.app, video));
        assertTrue(RecordingStore.last.isClosed());
    }

    @Test
    public void backOnTheRemotePlayerEndsTheSessionAndNoDownloadWhenNotAllowed() throws Exception
    {
        // With downloads disallowed, the sender sends downloadable false and the receiving screen
        // shows no download button.
        PreferenceManager.getDefaultSharedPreferences(harness.app).edit()
                .putBoolean(harness.app.getString(R.string.key_cast_allow_download), false).commit();
        WifiDirectController sender = receive();
        assertEquals(View.GONE, harness.view(R.id.download_button).getVisibility());

        // Back on the remote player ends the cast, and both controllers leave the session.
        harness.activity.onBackPressed();
        await(sender, app(), false);
    }

    @Test
    public void withWifiOffTheCastButtonSaysSo()
    {
        ((WifiManager) harness.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        harness.open(file);
        harness.view(R.id.cast_button).performClick();
        // With Wi-Fi off no discovery starts, and a dialog shows instead.
        assertFalse(P2pHost.discovering);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheConnection()
    {
        harness.open(file);
        harness.view(R.id.cast_button).performClick();
        harness.app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        idle(10);
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        idle(10);
        // Cancelling the dialog left by picking a device must reach cancelConnect on the manager.
        ShadowDialog.getLatestDialog().cancel();
        idle(10);
        assertTrue(P2pHost.cancelled);
    }
}
