package nextcode.iplayer2.p2p;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * What one side of a cast session tells the other: its device name and, from the sender, the
 * stream's URI, its MIME type and whether the receiver may download it.
 */
public class TransferInfo
{
    private final String deviceName;
    private final String uri;
    private final String mimeType;
    private final boolean downloadable;

    TransferInfo(String deviceName, String uri, String mimeType, boolean downloadable)
    {
        this.deviceName = deviceName;
        this.uri = uri == null ? "" : uri;
        this.mimeType = mimeType == null ? "" : mimeType;
        this.downloadable = downloadable;
    }

    static TransferInfo readFrom(DataInputStream in) throws IOException
    {
        return new TransferInfo(in.readUTF(), in.readUTF(), in.readUTF(), in.readBoolean());
    }

    void writeTo(DataOutputStream out) throws IOException
    {
        out.writeUTF(deviceName);
        out.writeUTF(uri);
        out.writeUTF(mimeType);
        out.writeBoolean(downloadable);
        out.flush();
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public Uri getUri()
    {
        return Uri.parse(uri);
    }

    /**
     * The stream's MIME type, null when the sender did not know it.
     */
    public String getMimeType()
    {
        return mimeType.isEmpty() ? null : mimeType;
    }

    public boolean isDownloadable()
    {
        return downloadable;
    }
}
