package nextcode.iplayer2.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import nextcode.iplayer2.features.ChildMode;

/**
 * Broadcast receiver class for listening for when the device
 * receives a phone call or is on a call.
 */
public class CallStateReceiver extends BroadcastReceiver {
    /**
     * Set when a ring pauses ChildMode, and cleared only after playback has been restarted.
     */
    private boolean wasInterrupted;
    private boolean wasPlaying;

    private Uri mediaUri;
    private int position;
    private Context context;
    /**
     * The one CallStateListener of the process. Each broadcast reaches a new receiver, so a
     * listener per broadcast would pile up and restart playback once for each.
     */
    private static CallStateListener callStateListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);

            // Start a CallStateListener to listen for when the call stops ringing/end etc.
            if (callStateListener == null) {
                callStateListener = new CallStateListener();
                telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }

            // The listener needs this context to start the service when the call ends.
            this.context = context;
        }
    }

    /**
     * Class that acts as a Phone state listener.
     */
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                // A phone call is ringing.
                if (ChildMode.getController() != null && ChildMode.getController().isChildModeEnabled()) {
                    wasInterrupted = true;
                    // Playback state is captured before pausing, so the same media and position
                    // can be restored.
                    wasPlaying = ChildMode.getController().isPlaying();
                    mediaUri = ChildMode.getController().getVideoUri();
                    position = ChildMode.getController().getPosition();
                    ChildMode.getController().pause();
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // The call has ended, restart ChildMode if necessary.
                if (wasInterrupted && wasPlaying) {
                    Intent childIntent = IntentBuilder.create(context)
                            .withTarget(ChildMode.class)
                            .withUri(mediaUri)
                            .withSeekPosition(position)
                            .build();
                    context.startService(childIntent);
                    // wasPlaying keeps its value until the next ring overwrites it.
                    wasInterrupted = false;
                }
            }
        }
    }
}
