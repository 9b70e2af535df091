/*
 * Drives a stream screen's sharing from the choice of target to the call on the endpoint. The
 * activity shows the dialogs and forwards picker results and dialog callbacks here. The delegate
 * keeps the stream name, the target awaiting upload confirmation and the last contact's phones and
 * addresses in fields, and these are saved to and restored from the activity's Bundle.
 * showShareDialog must run first, because every later share reads the stream name it stores.
 * Twitter, e-mail and SMS shares finish asynchronously, when the activity passes a result back to
 * shareToTwitter or shareToContacts.
 */
package com.obnetra.android.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.obnetra.android.R;
import com.obnetra.android.contacts.ContactData;
import com.obnetra.android.contacts.ContactManagerProvider;
import com.obnetra.android.contacts.ContactsByContractManager;
import com.obnetra.android.contacts.ContactsManager;
import com.obnetra.android.contacts.Email;
import com.obnetra.android.database.dao.SharingEndpoint;
import com.obnetra.android.database.dao.SharingEndpoint.ShareTargets;
import com.obnetra.android.database.dao.SharingLimitReached;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.ui.dialogs.DialogAction;
import com.obnetra.android.ui.dialogs.Dialogs;
import com.obnetra.android.ui.dialogs.QikCustomDialogBuilder;
import com.obnetra.android.ui.dialogs.aspect.QikActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the "share this stream" flow of a stream screen: the SHARE dialog listing the
 * ShareTargets, the set-up dialog for a social network that is not integrated, the confirmation
 * that a local stream is uploaded first, the contact picker with the phone and e-mail lists, and
 * the Twitter text screen. Shares go through a ToasterSharingEndpoint; the activity passes its
 * results, dialogs and saved state on to this delegate.
 */
public class StreamSharingDelegate {

	/**
	 * Request codes of the contact picker, which the activity hands back to shareToContacts.
	 */
	public static final int SHARE_VIA_SMS = 21, SHARE_VIA_EMAIL = 22;
	/**
	 * Request code of ShareToTwitter; its text comes back with result code ShareToTwitter.RESULT_CODE.
	 */
	public static final int SHARE_TO_TWITTER = 23;

	/**
	 * Bundle keys for the state that must survive the activity being recreated between a dialog or
	 * picker and its result.
	 */
	private static final String FILE_NAME = "sharing_file_name";
	private static final String PENDING_TARGET = "sharing_pending_target";
	private static final String PHONES = "sharing_phones";
	private static final String EMAILS = "sharing_emails";

	private final QikActivity activity;
	private final SharingEndpoint sharingEndpoint;
	/**
	 * Provides the contact picker intent and reads the picked contact's phones and data.
	 */
	private final ContactsManager contactsManager = ContactManagerProvider.getContactManager();
	/**
	 * Stream being shared; every share call reads it.
	 */
	private String fileName;
	/**
	 * The ShareTargets index waiting for the local stream upload confirmation.
	 */
	private int pendingTarget = -1;
	/**
	 * Numbers and addresses of the last picked contact. The list click listeners index these
	 * arrays by the clicked position.
	 */
	private String[] phones;
	private String[] emails;

	public StreamSharingDelegate(final QikActivity activity) {
		this.activity = activity;
		sharingEndpoint = new ToasterSharingEndpoint(activity);
		// The endpoint calls this when the user has reached the sharing limit.
		sharingEndpoint.setSharingLimitReached(new SharingLimitReached() {
			public void onSharingLimitReached() {
				activity.showDialog(Dialogs.UPLOAD_LIMIT);
			}
		});
	}

	public void saveInstanceState(Bundle outState) {
		outState.putString(FILE_NAME, fileName);
		outState.putInt(PENDING_TARGET, pendingTarget);
		outState.putStringArray(PHONES, phones);
		outState.putStringArray(EMAILS, emails);
	}

	public void restoreInstanceState(Bundle savedInstanceState) {
		fileName = savedInstanceState.getString(FILE_NAME);
		// Falls back to -1, the no-pending value, when the Bundle lacks the key.
		pendingTarget = savedInstanceState.getInt(PENDING_TARGET, -1);
		phones = savedInstanceState.getStringArray(PHONES);
		emails = savedInstanceState.getStringArray(EMAILS);
	}

	/**
	 * Shows the SHARE dialog for the stream; its item positions are the ShareTargets indexes.
	 */
	public void showShareDialog(String fileName) {
		this.fileName = fileName;
		// Names and icons are parallel arrays, so list position i is ShareTargets index i.
		Bundle args = Dialogs.packList(ShareTargets.getNetworkNames());
		args.putIntArray("networkIcons", ShareTargets.networkIcons);
		activity.showDialog(Dialogs.SHARE, args);
	}

	/**
	 * Click action for the SHARE dialog shown with the given args.
	 */
	public DialogInterface.OnClickListener getItemClickedAction(Bundle args) {
		// args is not read; the listener only forwards the clicked position.
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onTargetChosen(which);
			}
		};
	}

	private void onTargetChosen(int target) {
		// A social target whose network is not set up leads to the set-up dialog instead of a
		// share.
		if (ShareTargets.isSocialNetwork(target)
				&& !SharingEndpoint.isNetworkAvailable(SharingEndpoint.SOCIAL_NETWORKS[target])) {
			activity.showDialog(Dialogs.SETUP_SOCIAL_NETWORKS);
		} else if (StreamMetadataDao.getEntryByFilename(fileName).isLocal()) {
			// the share uploads the stream, so the user confirms that first
			pendingTarget = target;
			// The confirmation text depends on whether the target is a social network;
			// prepareLocalStreamShareDialog fills it in.
			activity.showDialog(ShareTargets.isSocialNetwork(target)
					? Dialogs.LOCAL_STREAM_SHARE_TO_NETWORK : Dialogs.LOCAL_STREAM_SHARE_TO_CONTACTS);
		} else {
			shareTo(target);
		}
	}

	private void shareTo(int target) {
		// A target outside these five cases does nothing. The Twitter, e-mail and SMS cases only
		// start an activity, and the share happens once its result returns.
		switch (target) {
		case ShareTargets.YOUTUBE:
			sharingEndpoint.shareToYoutube(fileName);
			break;
		case ShareTargets.FACEBOOK:
			sharingEndpoint.shareToFacebook(fileName);
			break;
		case ShareTargets.TWITTER:
			activity.startActivityForResult(new Intent(activity, ShareToTwitter.class), SHARE_TO_TWITTER);
			break;
		case ShareTargets.EMAIL:
			activity.startActivityForResult(contactsManager.getContactPickerIntent(), SHARE_VIA_EMAIL);
			break;
		case ShareTargets.SMS:
			activity.startActivityForResult(contactsManager.getContactPickerIntent(), SHARE_VIA_SMS);
			break;
		}
	}

	/**
	 * Sets the message and the confirm button of a LOCAL_STREAM_SHARE_TO_NETWORK or
	 * LOCAL_STREAM_SHARE_TO_CONTACTS dialog.
	 */
	public void prepareLocalStreamShareDialog(int id, Dialog dialog) {
		QikCustomDialogBuilder.editMessage(dialog, id == Dialogs.LOCAL_STREAM_SHARE_TO_NETWORK.id
				? R.string.stream_details_local_share_to_networks : R.string.stream_details_local_share_to_contacts);
		QikCustomDialogBuilder.editPositiveButton(dialog, DialogAction.CONFIRM_ACTION.getLabelId(),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				// Dismisses the dialog first, then shares to pendingTarget as it was stored when
				// the dialog was requested, including after a state restore.
				dialogInterface.dismiss();
				shareTo(pendingTarget);
			}
		});
	}

	public void shareToTwitter(String message) {
		// Receives the text that ShareToTwitter returned.
		sharingEndpoint.shareToTwitter(fileName, message);
	}

	/**
	 * Shares to the contact picked for SHARE_VIA_SMS or SHARE_VIA_EMAIL: at once when it has one
	 * phone or address, through a list when it has several.
	 */
	public void shareToContacts(int requestCode, Intent data) {
		if (requestCode == SHARE_VIA_SMS) {
			// One phone is texted at once. Several go to CONTACT_DATA_LIST, whose clicks reach
			// getPhonesClickListener.
			phones = ContactsByContractManager.getPhonesAsStrings(contactsManager.getPhones(data));
			if (phones == null || phones.length == 0) {
				activity.showDialog(Dialogs.CONTACT_DATA_IS_EMPTY);
			} else if (phones.length == 1) {
				sharingEndpoint.shareViaSMS(fileName, phones[0]);
			} else {
				activity.showDialog(Dialogs.CONTACT_DATA_LIST, Dialogs.packList(phones));
			}
		} else if (requestCode == SHARE_VIA_EMAIL) {
			// getEmails never returns null, so only the length needs checking.
			emails = getEmails(contactsManager.getContactData(data));
			if (emails.length == 0) {
				activity.showDialog(Dialogs.EMAIL_IS_EMPTY);
			} else if (emails.length == 1) {
				sharingEndpoint.shareViaEmail(fileName, emails[0], emails[0]);
			} else {
				activity.showDialog(Dialogs.EMAILS_LIST, Dialogs.packList(emails));
			}
		}
	}

	private static String[] getEmails(List<ContactData> contactData) {
		List<String> result = new ArrayList<String>();
		// Only Email entries are kept, in their original order. A null list gives an empty array.
		if (contactData != null) {
			for (ContactData data : contactData) {
				if (data instanceof Email) {
					result.add(data.data());
				}
			}
		}
		return result.toArray(new String[result.size()]);
	}

	public DialogInterface.OnClickListener getPhonesClickListener() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the clicked row, and rows follow the order of phones as packed into the
				// list.
				sharingEndpoint.shareViaSMS(fileName, phones[which]);
			}
		};
	}

	public DialogInterface.OnClickListener getEmailsClickListener() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sharingEndpoint.shareViaEmail(fileName, emails[which], emails[which]);
			}
		};
	}

	/**
	 * Cancelling the phone list goes back to the contact picker.
	 */
	public DialogInterface.OnCancelListener getPhonesCancelListener() {
		return new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Reopens the contact picker under SHARE_VIA_SMS, so another contact can be
				// chosen.
				shareTo(ShareTargets.SMS);
			}
		};
	}

	/**
	 * Cancelling the e-mail list goes back to the contact picker.
	 */
	public DialogInterface.OnCancelListener getEmailsCancelListener() {
		return new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				shareTo(ShareTargets.EMAIL);
			}
		};
	}

	public void destroy() {
		// Ends the endpoint created in the constructor.
		sharingEndpoint.destroy();
	}
}
