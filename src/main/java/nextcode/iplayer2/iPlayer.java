package nextcode.iplayer2;

import android.app.Application;

import nextcode.iplayer2.p2p.WifiDirectController;

/**
 * The application: holds the one Wi-Fi Direct controller, so a cast session outlives the screens
 * that start and show it.
 */
public class iPlayer extends Application
{
    private static iPlayer instance;
    private WifiDirectController p2pController;

    public static iPlayer getInstance()
    {
        return instance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        instance = this;
        p2pController = new WifiDirectController(this);
    }

    public WifiDirectController getP2pController()
    {
        return p2pController;
    }
}
