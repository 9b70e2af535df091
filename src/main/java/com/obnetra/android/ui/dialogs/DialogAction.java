/*
 * Defines what a dialog button press or cancel does, with each constant serving as both the click
 * and the cancel listener. A click dismisses the dialog and a cancel does not; both then pass the
 * dialog's owner Activity to apply. Each constant overrides apply to finish that activity, start a
 * settings or premium screen, sign off and so on, while the base apply does nothing. Each constant
 * also carries the string id for its positive button label, read through getLabelId.
 */
package com.obnetra.android.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.obnetra.android.Compose;
import com.obnetra.android.DialpadActivity;
import com.obnetra.android.M2MSettings;
import com.obnetra.android.PrivacySettings;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.RequestCode;
import com.obnetra.android.SharingSettings;
import com.obnetra.android.ShortcutsSettings;
import com.obnetra.android.SignOffTask;
import com.obnetra.android.SocialSettings;
import com.obnetra.android.Welcome;
import com.obnetra.android.contacts.ContactData;
import com.obnetra.android.m2m.activity.OutCallScreen;
import com.obnetra.android.premium.PremiumScreen;
import com.obnetra.android.utilities.QikUtil;

import java.util.Collections;

/**
 * Actions which can be performed via dialog callbacks.
 */
public enum DialogAction implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    /**
     * Simple cancel action.
     */
    CANCEL_ACTION,
    /**
     * Simple confirm action.<br/>
     * Needed as separate enum entry, because {@link #positiveLabelId} is different
     * to the default 'R.string.r_qik_common_ok'
     */
    CONFIRM_ACTION(R.string.r_qik_common_yes),
    /**
     * Simple rejection action.<br/>
     * Needed as separate enum entry, because {@link #positiveLabelId} is different
     * to the default 'R.string.r_qik_common_ok'
     */
    REJECT_ACTION(R.string.r_qik_common_no),

    /**
     * Starts whatever activity handles the shutdown-request action string; the button label is the
     * reboot string.
     */
    REBOOT_ACTION(R.string.r_qik_common_reboot) {
        @Override
        protected void apply(final Activity activity) {
            activity.startActivity(new Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN"));
        }
    },
    /**
     * Finish calling activity.
     */
    FINISH_ACTION {
        @Override
        public void apply(final Activity activity) {
            activity.finish();
        }
    },
    CALL_FAILED_ACTION {
        @Override
        public void apply(final Activity activity) {
            // The result code is set before finish so the launching activity receives
            // OutCallScreen.CONVERSATION_CREATION_FAILED as the result.
            activity.setResult(OutCallScreen.CONVERSATION_CREATION_FAILED);
            activity.finish();
        }
    },

    /**
     * Start activity for wireless settings.
     */
    WIRELESS_ACTION {
        @Override
        public void apply(final Activity activity) {
            activity.startActivity(WIRELESS_INTENT);
        }
    },
    /**
     * Start activity for social settings.
     */
    SOCIAL_ACTION(R.string.r_qik_common_yes) {
        @Override
        public void apply(final Activity activity) {
            activity.startActivity(SOCIAL_INTENT);
        }
    },
    /**
     * Go (upgrade) premium.
     */
    PREMIUM_LIMIT_ACTION(R.string.qik_premium_go_premium) {
        @Override
        public void apply(final Activity activity) {
            // Started for a result under RequestCode.GO_PREMIUM.id so the outcome returns to this
            // activity; the intent carries the entry_point gallery.over_limit.
            activity.startActivityForResult(GALLERY_PREMIUM_LIMIT_INTENT, RequestCode.GO_PREMIUM.id);
        }
    },
    PREMIUM_NVIDEO_ACTION(R.string.qik_premium_go_premium) {
        @Override
        public void apply(final Activity activity) {
            activity.startActivityForResult(GALLERY_PREMIUM_NVIDEO_INTENT, RequestCode.GO_PREMIUM.id);
        }
    },
    SIGNOFF_ACTION(R.string.r_qik_common_yes) {

        @Override
        protected void apply(final Activity activity) {
            // Navigation waits for the sign-off task: only in onPostExecute, after super, is
            // Welcome started with CLEAR_TOP and the activity finished.
            SignOffTask signOffTask = new SignOffTask(activity) {

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    activity.startActivity(SIGNED_OFF_INTENT);
                    activity.finish();
                }
            };
            signOffTask.checkedExecute();
        }
    },
    /**
     * Starts compose activity, or the premium page if composing is not allowed.
     */
    COMPOSE_ACTION(R.string.r_qik_common_yes) {
        @Override
        protected void apply(final Activity activity) {
            if (QikUtil.isComposingVideoMailAllowed()) {
                // Opens compose with empty message text, no contacts and DialpadActivity.qikId;
                // otherwise the premium page opens with the vm.compose entry point.
                Compose.composeMessage(activity, "", Collections.<ContactData>emptyList(), DialpadActivity.qikId);
            } else {
                PremiumScreen.showPremiumPage(activity, "vm.compose");
            }
        }
    },
    STAGE_ACTION(R.string.r_qik_common_yes) {
        @Override
        public void apply(Activity activity) {
            // The mode changes first. A signed-in user then gets a sign-off task that is not
            // waited on, because the activity finishes right away.
            com.obnetra.android.Status.changeStageMode();
            if (QikUtil.isSignedIn()) {
                // sign off and continue
                new SignOffTask(activity).checkedExecute();
            }
            activity.finish();
        }
    },

    ;

    /**
     * These Intents are built once, when the enum class is loaded, so QikApp.context() must
     * already be available then, and every use shares the same instance.
     */
    public final static Intent WIRELESS_INTENT = new Intent("android.settings.WIRELESS_SETTINGS").setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    public final static Intent GALLERY_PREMIUM_LIMIT_INTENT = new Intent(QikApp.context(), PremiumScreen.class).putExtra("entry_point", "gallery.over_limit");
    public final static Intent GALLERY_PREMIUM_NVIDEO_INTENT = new Intent(QikApp.context(), PremiumScreen.class).putExtra("entry_point", "gallery.upload_from_camera");
    public final static Intent SIGNED_OFF_INTENT = new Intent(QikApp.context(), Welcome.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    public final static Intent M2M_INTENT = new Intent(QikApp.context(), M2MSettings.class);
    public final static Intent SHARING_INTENT = new Intent(QikApp.context(), SharingSettings.class);
    public final static Intent SOCIAL_INTENT = new Intent(QikApp.context(), SocialSettings.class);
    public final static Intent SHORTCUT_INTENT = new Intent(QikApp.context(), ShortcutsSettings.class);
    public final static Intent PRIVACY_INTENT = new Intent(QikApp.context(), PrivacySettings.class);

    final private int positiveLabelId;

    DialogAction() {
        // Constants declared without a label id get the common OK string.
        this(R.string.r_qik_common_ok);
    }

    DialogAction(final int positiveLabelId) {
        this.positiveLabelId = positiveLabelId;
    }

    public static Activity getActivity(final DialogInterface dialog) {
        // The cast requires a Dialog. The activity is whatever was set as the dialog's owner, and
        // getOwnerActivity returns null if none was set.
        return ((Dialog) dialog).getOwnerActivity();
    }

    public final void onClick(final DialogInterface dialog, final int which) {
        // Dismissed before apply, so the dialog is closed before the action runs, including an
        // action that finishes the activity.
        dialog.dismiss();
        apply(getActivity(dialog));
    }

    public void onCancel(final DialogInterface dialog) {
        // There is no dismiss here because a cancel has already closed the dialog.
        apply(getActivity(dialog));
    }

    /**
     * Does nothing by default. CANCEL_ACTION, CONFIRM_ACTION and REJECT_ACTION keep this, so they
     * only close the dialog.
     */
    protected void apply(final Activity activity) {
    }

    public int getLabelId() {
        return positiveLabelId;
    }
}
