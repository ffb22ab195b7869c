package nextcode.iplayer2.util;

import android.app.Activity;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import nextcode.iplayer2.R;

/**
 * Helper class that handles things like showing the tutorial sequence.
 */
public class TutorialHelper {

    private final Activity activity;
    private final AppPreferences preferences;
    private TutorialListener listener;

    private TutorialHelper(Activity activity) {
        this.activity = activity;
        // Preferences record whether the tutorial has already run.
        preferences = new AppPreferences(activity);
    }

    private TapTarget createTarget(int viewResId, String title, String message) {
        // The view ids must exist in the activity's current layout.
        return TapTarget.forView(activity.findViewById(viewResId), title, message);
    }

    private TapTargetSequence createSequence(TapTarget... targets) {
        return new TapTargetSequence(activity).targets(targets);
    }

    /**
     * Creates an instance of this helper class
     *
     * @param activity The activity that holds the views the tutorial points at
     */
    public static TutorialHelper create(Activity activity) {
        return new TutorialHelper(activity);
    }

    /**
     * Set optional listener to listen when the tutorial is done playing
     *
     * @param listener The listener for tutorial events
     */
    public TutorialHelper setListener(TutorialListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Shows the tutorial sequence itself on first run. Starts showing targets
     * from the face detect, to popup button, to lock button, to cast button.
     */
    public void show() {
        // On later runs the listener fires at once, so callers get one finish signal either way.
        if (preferences.isFirstTime()) {
            createSequence(
                    createTarget(R.id.face_button, activity.getString(R.string.tutorial_title_1),
                            activity.getString(R.string.tutorial_desc_1)),
                    createTarget(R.id.popup_button, activity.getString(R.string.tutorial_title_2),
                            activity.getString(R.string.tutorial_desc_2)),
                    createTarget(R.id.lock_button, activity.getString(R.string.tutorial_title_3),
                            activity.getString(R.string.tutorial_desc_3)),
                    createTarget(R.id.cast_button, activity.getString(R.string.tutorial_title_4),
                            activity.getString(R.string.tutorial_desc_4))
            ).continueOnCancel(true)
                    .listener(new TapTargetSequence.Listener() {
                        @Override
                        public void onSequenceStep(TapTarget t, boolean completed) {
                        }

                        @Override
                        public void onSequenceCanceled(TapTarget lastTarget) {
                        }

                        @Override
                        public void onSequenceFinish() {
                            // The first-run flag is cleared only here, so the tutorial shows again
                            // on the next start until this callback runs.
                            preferences.markFirstTimeDone();
                            if (listener != null) {
                                listener.onTutorialFinished();
                            }
                        }
                    })
                    .start();
        } else if (listener != null) {
            listener.onTutorialFinished();
        }
    }

    /**
     * Listener for tutorial events
     */
    public interface TutorialListener {
        void onTutorialFinished();
    }
}
