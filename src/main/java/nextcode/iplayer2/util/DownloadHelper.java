package nextcode.iplayer2.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

/**
 * Helper class used for downloading android resources.
 */
public class DownloadHelper {
    /**
     * Static and shared by all instances; each constructor adds the same two actions again.
     */
    private static final IntentFilter downloadFilter = new IntentFilter();
    private final DownloadManager downloadManager;
    private final Context context;
    private DownloadListener listener;
    private boolean downloading = false;
    private final BroadcastReceiver completionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only completion is handled; notification clicks are received but ignored.
            switch (intent.getAction()) {
                case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                    // Any completion broadcast clears the flag, and the download id is not
                    // compared.
                    downloading = false;
                    // download() registers once per download, so each end unregisters.
                    DownloadHelper.this.context.unregisterReceiver(this);
                    if (listener != null) {
                        listener.onDownloadComplete();
                    }
                    break;
            }
        }
    };
    /**
     * -1 means nothing is queued, and cancel does nothing then.
     */
    private long downloadId = -1;

    public DownloadHelper(Context context) {
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        downloadFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        this.context = context;
    }

    /**
     * Downloads a linked file to the device. This only downloads to
     * the public MOVIES directory.
     *
     * @param linkedFileUri The uri path for the file
     * @param filename      The future filename of the downloaded file
     */
    public void download(Uri linkedFileUri, String filename) {
        // Registered before enqueueing so the completion broadcast cannot arrive first.
        context.registerReceiver(completionReceiver, downloadFilter);

        DownloadManager.Request request = new DownloadManager.Request(linkedFileUri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saved under the public Movies directory with the given filename.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, filename);
        request.allowScanningByMediaScanner();
        // Only the latest id is kept, so cancel removes only the most recent download.
        downloadId = downloadManager.enqueue(request);

        downloading = true;
    }

    /**
     * Set a listener to listen for when download is complete
     *
     * @param listener A DownloadListener to listen for specific download events
     */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Is anything being downloaded?
     *
     * @return true if there is a download in progress
     */
    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Cancel an ongoing download
     */
    public void cancel() {
        if (downloadId != -1) {
            downloadManager.remove(downloadId);
            downloadId = -1;
        }
    }

    /**
     * Listener for listening for download events
     */
    public interface DownloadListener {
        /**
         * Called when download is complete
         */
        void onDownloadComplete();
    }

}
