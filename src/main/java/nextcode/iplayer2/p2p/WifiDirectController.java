/*
 * Built once with the app context, it listens for three Wi-Fi Direct broadcasts. Peer changes go
 * to the PeerListener, a formed group starts a session thread, and this device's name is kept for
 * the info it sends. The session thread connects the two sides; each side writes its own
 * TransferInfo, reads the peer's and posts the result to the main thread, where a sender calls its
 * InfoListener and a receiver opens PlayerActivity on the stream. When the socket closes or fails,
 * endSession clears the state, stops the file server, removes the group and posts the
 * DisconnectListener call.
 */
package nextcode.iplayer2.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import fi.iki.elonen.NanoHTTPD;
import nextcode.iplayer2.PlayerActivity;
import nextcode.iplayer2.iPlayer;
import nextcode.iplayer2.util.AppPreferences;
import nextcode.iplayer2.util.IntentBuilder;
import nextcode.iplayer2.util.MediaUtils;

/**
 * Casting over Wi-Fi Direct. The sender serves its video over HTTP and connects to a peer; once
 * the group forms, both sides exchange TransferInfo over a socket to the group owner, and the
 * session lasts while that socket stays open. The receiver then plays the sender's stream.
 */
public class WifiDirectController
{
    private static final String TAG = "WifiDirectController";
    /** The group owner listens here for the other side's socket. */
    private static final int INFO_PORT = 8988;
    /**
     * With a 500 ms pause between attempts, the client tries 20 times and waits through at most 19
     * pauses, about 9.5 seconds, for the owner to listen.
     */
    private static final int CONNECT_TRIES = 20;

    private final Context context;
    private final WifiP2pManager manager;
    private final WifiP2pManager.Channel channel;
    /**
     * The session thread posts its results here so that listeners and startActivity run on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PeerListener peerListener;
    private InfoListener infoListener;
    private DisconnectListener disconnectListener;

    /**
     * Chooses which TransferInfo exchangeInfo writes and what onInfoReceived does; set by
     * setSender and reset to false after each session ends.
     */
    private boolean sender;
    private boolean infoReceived;
    /**
     * Not cleared by endSession, so the last peer's info stays readable after a session.
     */
    private TransferInfo currentInfo;
    private Uri mediaUri;
    private String mimeType;
    private String deviceName = Build.MODEL;
    private FileServer fileServer;
    private Socket socket;
    /**
     * Guarded by this object's lock together with socket; keeps a repeated CONNECTION_CHANGED
     * broadcast from starting a second session.
     */
    private boolean sessionStarted;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action))
            {
                // The peer list arrives asynchronously; with no PeerListener set it is dropped.
                manager.requestPeers(channel, new WifiP2pManager.PeerListListener()
                {
                    @Override
                    public void onPeersAvailable(WifiP2pDeviceList peers)
                    {
                        if (peerListener != null)
                            peerListener.onPeersAvailable(peers);
                    }
                });
            }
            else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action))
            {
                manager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener()
                {
                    @Override
                    public void onConnectionInfoAvailable(WifiP2pInfo info)
                    {
                        // This broadcast also arrives when no group is formed; only a formed group
                        // starts a session, with this side's owner role.
                        if (info != null && info.groupFormed)
                            startSession(info.isGroupOwner, info.groupOwnerAddress);
                    }
                });
            }
            else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action))
            {
                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                // An empty or missing name keeps the previous one, at first Build.MODEL.
                if (device != null && device.deviceName != null && !device.deviceName.isEmpty())
                    deviceName = device.deviceName;
            }
        }
    };

    public WifiDirectController(Context context)
    {
        this.context = context.getApplicationContext();
        manager = (WifiP2pManager) this.context.getSystemService(Context.WIFI_P2P_SERVICE);
        channel = manager.initialize(this.context, Looper.getMainLooper(), null);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        this.context.registerReceiver(receiver, filter);
    }

    /**
     * The other side's info in the app's running session, or in its last one.
     */
    public static TransferInfo getCurrentInfo()
    {
        // Reads the controller held by the application object, not this instance, so info received
        // by any other WifiDirectController is not returned.
        return iPlayer.getInstance().getP2pController().currentInfo;
    }

    public boolean isWifiEnabled()
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    public boolean isInfoReceived()
    {
        return infoReceived;
    }

    public boolean isSender()
    {
        return sender;
    }

    public void setSender(boolean sender)
    {
        this.sender = sender;
    }

    public void setMedia(Uri mediaUri, String mimeType)
    {
        this.mediaUri = mediaUri;
        this.mimeType = mimeType;
    }

    public void setPeerListener(PeerListener peerListener)
    {
        this.peerListener = peerListener;
    }

    public void setInfoListener(InfoListener infoListener)
    {
        this.infoListener = infoListener;
    }

    public void setDisconnectListener(DisconnectListener disconnectListener)
    {
        this.disconnectListener = disconnectListener;
    }

    public void startDiscovery()
    {
        // No ActionListener is given, so the outcome is not reported; found peers arrive through
        // the PEERS_CHANGED broadcast.
        manager.discoverPeers(channel, null);
    }

    public void stopDiscovery()
    {
        manager.stopPeerDiscovery(channel, null);
    }

    public void connect(WifiP2pDevice device)
    {
        WifiP2pConfig config = new WifiP2pConfig();
        // Only the peer's address is set; success shows up later as a CONNECTION_CHANGED broadcast
        // with a formed group.
        config.deviceAddress = device.deviceAddress;
        manager.connect(channel, config, null);
    }

    public void cancelConnect()
    {
        // The file server is stopped too, as no session will read from it.
        manager.cancelConnect(channel, null);
        stopFileServer();
    }

    /**
     * Serves the media on a port of its own, on every address of this device.
     */
    public void startFileServer()
    {
        // Any earlier server is stopped first, so a repeated call leaves only one running; each
        // new server takes a fresh free port.
        stopFileServer();
        fileServer = new FileServer();
        try
        {
            fileServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        }
        catch (IOException e)
        {
            Log.e(TAG, "File server failed to start", e);
            fileServer = null;
        }
    }

    private void stopFileServer()
    {
        if (fileServer != null)
        {
            fileServer.stop();
            fileServer = null;
        }
    }

    /**
     * Tells the peer that the session ends, by closing the session's socket; both sides then
     * remove the group and run their DisconnectListener.
     */
    public void sendDisconnect()
    {
        // Closing makes this side's blocked read throw and the peer's read return -1, so both
        // session threads reach endSession.
        closeSocket();
    }

    private synchronized void closeSocket()
    {
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                Log.w(TAG, "Closing the session socket", e);
            }
        }
    }

    private synchronized void startSession(final boolean isGroupOwner, final InetAddress groupOwnerAddress)
    {
        // Every connection change asks again for the info; one session runs per group.
        if (sessionStarted)
            return;
        sessionStarted = true;

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The blocking accept or connect runs off the main thread: the owner listens
                    // and the client dials the owner's address.
                    Socket session = isGroupOwner ? accept() : connectTo(groupOwnerAddress);
                    // Published under the lock so that a closeSocket from the main thread sees the
                    // open socket.
                    synchronized (WifiDirectController.this)
                    {
                        socket = session;
                    }
                    exchangeInfo(session);
                }
                catch (IOException e)
                {
                    Log.i(TAG, "Session ended: " + e.getMessage());
                }
                // Runs whether the exchange ended with the peer closing (a normal return) or with
                // an IOException, including a failure to connect.
                endSession();
            }
        }, "CastSession").start();
    }

    private Socket accept() throws IOException
    {
        // Reuse is set before bind so a new session can bind the port right after the last one
        // closed. The listening socket closes once one peer is accepted, while the accepted socket
        // stays open.
        ServerSocket server = new ServerSocket();
        try
        {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(INFO_PORT));
            return server.accept();
        }
        finally
        {
            server.close();
        }
    }

    private Socket connectTo(InetAddress address) throws IOException
    {
        // The group owner may not listen yet when the group forms, so the connection is retried.
        for (int i = 1; ; i++)
        {
            try
            {
                // If the owner starts listening during the third try, two attempts fail and the
                // client has waited 1 second.
                return new Socket(address, INFO_PORT);
            }
            catch (IOException e)
            {
                if (i == CONNECT_TRIES)
                    throw e;
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException interrupted)
                {
                    // An interrupt gives up at once, rethrowing the last connect error.
                    throw e;
                }
            }
        }
    }

    private void exchangeInfo(Socket session) throws IOException
    {
        DataInputStream in = new DataInputStream(session.getInputStream());
        DataOutputStream out = new DataOutputStream(session.getOutputStream());

        if (sender)
        {
            // The URL carries this socket's local address, the one the peer reached, and the
            // server's port; any path works since the server ignores it. fileServer must already
            // be running here.
            String streamUri = "http://" + session.getLocalAddress().getHostAddress() + ":" + fileServer.getListeningPort() + "/video";
            new TransferInfo(deviceName, streamUri, mimeType, new AppPreferences(context).isDownloadAllowed()).writeTo(out);
        }
        else
        {
            // A receiver sends only its name; TransferInfo turns the null URI and type into empty
            // strings.
            new TransferInfo(deviceName, null, null, false).writeTo(out);
        }

        // Each side writes before reading, so neither waits on the other; readFrom takes the
        // fields in the order writeTo wrote them.
        final TransferInfo info = TransferInfo.readFrom(in);
        currentInfo = info;
        infoReceived = true;

        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                onInfoReceived(info);
            }
        });

        // Nothing more is sent: the session lasts until either side closes the socket.
        while (in.read() != -1)
        {
            // Skips anything unexpected.
        }
    }

    private void onInfoReceived(TransferInfo info)
    {
        if (sender)
        {
            if (infoListener != null)
                infoListener.onInfoReceived(info);
        }
        else
        {
            Intent intent = IntentBuilder.create(context)
                    .withTarget(PlayerActivity.class)
                    .withUri(info.getUri())
                    .withMimeType(info.getMimeType())
                    .withRemote(true)
                    .build();
            // Starting an activity from the application context rather than an activity requires a
            // new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private void endSession()
    {
        // Closing here also tells the peer when this side failed first; the field is then cleared
        // so a later session starts fresh.
        closeSocket();
        synchronized (this)
        {
            socket = null;
            sessionStarted = false;
        }
        // Snapshot before clearing: DisconnectListener runs only if info had been exchanged, so a
        // failed connection attempt raises no disconnect.
        final boolean wasInSession = infoReceived;
        infoReceived = false;
        stopFileServer();
        // With sessionStarted cleared and the group removed, the next formed group can start a new
        // session.
        manager.removeGroup(channel, null);

        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (wasInSession && disconnectListener != null)
                    disconnectListener.onDisconnect();
                // Reset after the listener, which can still read isSender during onDisconnect.
                sender = false;
            }
        });
    }

    /**
     * Serves the media being cast, whatever path is asked for.
     */
    private class FileServer extends NanoHTTPD
    {
        FileServer()
        {
            // Port 0 lets the system pick a free port, read back through getListeningPort.
            super(0);
        }

        @Override
        public Response serve(IHTTPSession session)
        {
            // mediaUri and mimeType are read on each request, so setMedia takes effect without a
            // restart; an unset or unresolvable URI gives 404.
            String path = mediaUri == null ? null : MediaUtils.getFilePath(context, mediaUri);
            File file = path == null ? null : new File(path);

            if (file == null || !file.isFile())
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");

            try
            {
                // The file's length becomes the response length, and the opened stream is handed
                // to the response.
                return newFixedLengthResponse(Response.Status.OK, mimeType, new FileInputStream(file), file.length());
            }
            catch (IOException e)
            {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
            }
        }
    }

    public interface PeerListener
    {
        void onPeersAvailable(WifiP2pDeviceList list);
    }

    public interface InfoListener
    {
        void onInfoReceived(TransferInfo info);
    }

    public interface DisconnectListener
    {
        void onDisconnect();
    }
}
