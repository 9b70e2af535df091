/*
 * Runs the screen for sending one video to one recipient string. The static composeMessage helpers
 * start it with that string in the extras. The user fills in the recipient and title, then
 * attaches a video from QikGallery or records one with VideoCamera. Both results come back through
 * onActivityResult, which sets mAttachedFile and videoFrom and calls handleSelectedVideo; that
 * loads the stored metadata into mMeta and builds a thumbnail on a Timer thread, handed back
 * through a Handler. Send validates the recipient, and sendVideo then persists mMeta, possibly
 * schedules an upload, and shares the file name via SMS.
 */
package com.obnetra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obnetra.android.contacts.ContactData;
import com.obnetra.android.contacts.ContactManagerProvider;
import com.obnetra.android.contacts.ContactsManager;
import com.obnetra.android.database.dao.SharingEndpoint;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.database.model.UploadState;
import com.obnetra.android.network.NetworkEvent;
import com.obnetra.android.network.NetworkEventListener;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.record.VideoCamera;
import com.obnetra.android.ui.ScreenHeader;
import com.obnetra.android.ui.ToasterSharingEndpoint;
import com.obnetra.android.ui.dialogs.Dialogs;
import com.obnetra.android.ui.dialogs.aspect.DialogAspect;
import com.obnetra.android.ui.dialogs.aspect.QikActivity;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StartupCheckStatus;
import com.obnetra.android.utilities.StringUtils;

import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Compose extends QikActivity implements NetworkEventListener {
	
	private static final String TAG = Compose.class.getSimpleName();
	
	/**
	 * Request codes for startActivityForResult, read back in onActivityResult; SEND_AFTER_RECORD
	 * doubles as an mHandler message code that does nothing.
	 */
	public static final int PICK_CONTACT	= 1;
	public static final int PICK_FROM_GALLERY = 2;
	public static final int SEND_AFTER_RECORD = 3;
	
	/**
	 * Extra key under which composeMessage stores the recipient, whichever of contact data, user
	 * id or email is non-blank first; onCreate reads it into the recipient field.
	 */
	public static final String CONTACT_DATA_KEY = "contact_data";
	public static final String QIKUSERID_KEY = "qikUserId";
	public static final String EMAIL_KEY = "email";
	
	/**
	 * Values of videoFrom; -1 means no video attached. Only a gallery video can have its upload
	 * scheduled in sendVideo.
	 */
	private static final int VIDEO_FROM_GALLERY = 1;
	private static final int VIDEO_FROM_CAMERA = 2;
	
	private static final int MENU_SETTINGS = 3;
	
	private ImageButton mDiscardButton;
	private Button mSendButton;
	private ImageButton mSpinnerTitle;
	private ImageButton mSpinnerContact;
	private EditText mContact;
	private EditText mTitle;
	private String[] presets;
	private ImageView mGalleryIcon;
	private RelativeLayout mBrowseLayout;
	private LinearLayout mSelectAttachment;
	private Button mRecordButton;
	private Button mBrowseGallery;
	private Toast mToast;
	/**
	 * Time in milliseconds of the last toast shown by showToast, used to throttle toasts.
	 */
	private long time;
	private StreamMetadataImpl mMeta;
	private final int mProgress = 0;
	private String mAttachedFile;
	private Timer mTimer;
	private int videoFrom = -1;
	private SharingEndpoint sharingEndpoint;
	
	private List<ContactData> contactDataList;
	private ContactsManager contactsManager;
	
	/**
	 * Message 0 redraws window progress, 1 hides the progress bars after an upload stops and
	 * pushes sharing, SEND_AFTER_RECORD is a no-op, and 11 shows msg.obj as a toast and discards
	 * the attached video, so msg.obj must be non-null for 11.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				QLog.v(TAG, String.format("Upload redraw requested (%d%%)", mProgress));
				
				getWindow().setFeatureInt(Window.FEATURE_PROGRESS, mProgress);
				
			} else if (msg.what == 1) {
				QLog.v(TAG, "Uploading stopped, updating views");
				
				QikUtil.hideIndeterminiteProgressBar(Compose.this);
				setProgressBarVisibility(false);
				StreamMetadataDao.pushSharing();
				
			} else if (msg.what == SEND_AFTER_RECORD) {
				// no action needed
			} else if (msg.what == 11) {
				showToast(msg.obj.toString());
				discardVideo();
			}
		}
	};
	
	/**
	 * With exactly one ContactData, its data opens Compose directly; with several, the RECIPIENT
	 * dialog gets the formatted labels plus the raw values under "contact_datas" and the lookup
	 * key. A null or empty collection falls back to qikUserId when it is not blank, and otherwise
	 * nothing happens. The context is cast to DialogAspect.
	 */
	public static void composeMessage(Activity context, String lookupKey, Collection<ContactData> contactData, String qikUserId) {
		if (contactData != null && contactData.size() > 0){
			ContactData[] contactDataArray = contactData.toArray(new ContactData[contactData.size()]);
			String singleContactData = null;
			if (contactDataArray.length == 1) {
				singleContactData = contactDataArray[0].data();
			}
			
			if (singleContactData != null){
				composeMessage(context, singleContactData, "", null);
			}
			else {
				QLog.d(TAG, "Showing selection dialog");
				Bundle bundle = Dialogs.packList(toStringArray(contactData, true));
				bundle.putStringArray("contact_datas", toStringArray(contactData, false));
				bundle.putString("lookupKey", lookupKey);
				((DialogAspect)context).showDialog(Dialogs.RECIPIENT, bundle);
			}
		} else if(!StringUtils.isBlank(qikUserId)){
			composeMessage(context, null, qikUserId, null);
		}
	}
	
	/**
	 * Fills the array in the collection's iteration order, so the formatted and raw arrays built
	 * from one collection line up index by index.
	 */
	public static String[] toStringArray(Collection<ContactData> contactData, boolean formatted) {
		String[] array = new String[contactData.size()];
		int i = 0;
		for (ContactData data : contactData)
			array[i++] = formatted ? data.format() : data.data();
		
		return array;
	}

	/**
	 * Only one recipient value is passed, chosen in the order contact data, user id, email; if all
	 * are blank the bundle is empty and Compose opens with an empty recipient field.
	 */
	public static void composeMessage(Context context, String contact_data, String qikUserId, String email) {
		QLog.d(TAG, String.format("composeMessage: phone=%s, qikUserId=%s", contact_data, qikUserId));
		
		Intent intent = new Intent(context, Compose.class);
		Bundle bundle = new Bundle();
		if (!StringUtils.isBlank(contact_data)){
			bundle.putString(CONTACT_DATA_KEY, contact_data);
		}
		else if (!StringUtils.isBlank(qikUserId)){
			bundle.putString(CONTACT_DATA_KEY, qikUserId);
		}
		else if (!StringUtils.isBlank(email)){
			bundle.putString(CONTACT_DATA_KEY, email);
		}
		
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QLog.d(TAG, "Compose.onCreate()");
		
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.compose);
		
		sharingEndpoint = new ToasterSharingEndpoint(this);
		
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		String contact_data = null;
		
		if (getIntent() != null)
			contact_data = getIntent().getStringExtra(CONTACT_DATA_KEY);
		
		mTimer = new Timer();
		mContact = (EditText) findViewById(R.id.contact);
		// The text is set before the watcher is added, so the initial value does not pass through
		// it; the Send button's first state is set further down instead.
		mContact.setText(contact_data);
		mContact.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {			
			}
	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
	
			@Override
			public void afterTextChanged(Editable s) {
				// Re-validates on every edit, so Send is enabled only while the recipient parses
				// as a user name, phone number or email.
				mSendButton.setEnabled(performValidation());
			}
		});
		mContact.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The contact preset button is visible only while the recipient field has focus,
				// and focusing selects the whole text.
				if(hasFocus) {
					mContact.selectAll();
					mSpinnerContact.setVisibility(View.VISIBLE);
				}else {
					mSpinnerContact.setVisibility(View.GONE);
				}
			}
		});

		((ScreenHeader) findViewById(R.id.header))
				.initHeader(R.string.footer_compose);

		mTitle = (EditText) findViewById(R.id.title);
		// When launched with a recipient, focus goes to the title.
		if ((contact_data != null) && (contact_data.length() > 0))
			mTitle.requestFocus();
		
		InputFilter[] FilterArray = new InputFilter[1];
		// Title input is capped at 128 characters.
		FilterArray[0] = new InputFilter.LengthFilter(128);
		mTitle.setFilters(FilterArray);
		mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					mTitle.selectAll();
					mSpinnerTitle.setVisibility(View.VISIBLE);
				}else {
					mSpinnerTitle.setVisibility(View.GONE);
				}
			}
		});
		mSpinnerTitle = (ImageButton) findViewById(R.id.title_presets);
		mSpinnerContact = (ImageButton) findViewById(R.id.contact_presets);
		mGalleryIcon = (ImageView) findViewById(R.id.gallery_icon);
    	mBrowseLayout = (RelativeLayout) findViewById(R.id.browse_control);
    	mSelectAttachment = (LinearLayout) findViewById(R.id.select_attach);
    	mSelectAttachment.bringToFront();
    	
    	mSpinnerTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(Dialogs.PRESETS_LIST.id);
			}
		});
    	
    	mSpinnerContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// contactsManager is assigned at the end of onCreate; this click can only run
					// after that.
					startActivityForResult(contactsManager.getContactPickerIntent(), PICK_CONTACT);
			}
		});

		mBrowseGallery = (Button) findViewById(R.id.browse_button);
		mBrowseGallery.setOnClickListener(mListenerGallery);
		mGalleryIcon.setOnClickListener(mListenerGallery);

		mDiscardButton = (ImageButton) findViewById(R.id.discard_gallery_button);
		mDiscardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				discardVideo();
			}
		});

		mRecordButton = (Button) findViewById(R.id.record_button);
		mRecordButton.setOnClickListener(mListenerRecord);

		mSendButton = (Button) findViewById(R.id.send_button);
		// A non-blank but invalid recipient leaves Send enabled here, but the click handler runs
		// performValidation again.
		if (StringUtils.isBlank(mContact.getText().toString()))
			mSendButton.setEnabled(false);

		mSendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				QLog.d(TAG, "Trying to send the video...");
				
				// Network is checked first: without it the NO_CONNECTION dialog appears and the
				// screen stays open. When validation fails, nothing happens.
				if (QikUtil.isNetworkAvailable()) {
					
					if (performValidation()) {
						
						QLog.d(TAG, "Network connection: OK; Validation: OK");
						sendVideo();
						
						// The caller gets RESULT_FIRST_USER, and the activity finishes right after
						// sendVideo, whatever path sendVideo took.
						setResult(RESULT_FIRST_USER);
						QLog.d(TAG, "Finishing...");
						finish();
					}
					
				} else {
					QLog.d(TAG, "No network");
					showDialog(Dialogs.NO_CONNECTION.id);
				}
			}
		});

		// Preset titles are loaded once; the PRESETS_LIST dialog maps the clicked index straight
		// into this array.
		presets = getResources().getStringArray(R.array.video_title_presets);
		
		contactsManager = ContactManagerProvider.getContactManager();
	}
	
	@Override
	public Dialog onCreateDialog(int dialogID)
	{
		Dialog dialog;
		
		// PRESETS_LIST is built here and copies the chosen preset into the title. Other dialogs
		// come from the superclass, and CONTACT_DATA_LIST additionally gets the click and cancel
		// listeners below.
		if (dialogID == Dialogs.PRESETS_LIST.id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(
					R.string.title_presets_dialog))
					.setItems(presets, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							mTitle.setText(presets[which]);
						}

					});
			dialog = builder.create();
			
		} else {
			
			dialog = super.onCreateDialog(dialogID);
			
			if (Dialogs.CONTACT_DATA_LIST.id == dialogID) {
				Dialogs.setItemClickListener(dialog, contactDataClickListener);
				dialog.setOnCancelListener(contactDataCancelListener);
			}
		}
				
		return dialog;
	}
	
	private boolean performValidation()
	{
		String contactText = mContact.getText().toString();
		return QikUtil.isValidUserName(contactText) || QikUtil.isValidPhoneNumber(contactText) || QikUtil.isValidEmail(contactText);
	}
	
	/**
	 * The position indexes contactDataList, which pickContact filled in the same order as the
	 * dialog entries, and the chosen entry's raw data replaces the recipient text.
	 */
	DialogInterface.OnClickListener contactDataClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int position) {
			String contactData = contactDataList.get(position).data();
			mContact.setText(contactData);
		}
	};
	
	/**
	 * Cancelling the contact-data choice reopens the system contact picker.
	 */
	DialogInterface.OnCancelListener contactDataCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			startActivityForResult(contactsManager.getContactPickerIntent(), PICK_CONTACT);
		}
	};
	
	@Override
	public void onDestroy() {
		// Cancelling the timer drops pending thumbnail tasks; the sharing endpoint is destroyed
		// and cleared.
		if (mTimer != null) {
			mTimer.cancel();
		}		
		
		if(sharingEndpoint != null) {
			sharingEndpoint.destroy();
			sharingEndpoint = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		QLog.d(TAG, "Compose.onResume()");
		

		// finish() does not return from this method, so the startup check below still runs.
		if ( ! QikUtil.isComposingVideoMailAllowed()) {
			finish();
		}
		
		if (StartupCheckStatus.checkStartupStatus(this)) {
			if (mSpinnerContact != null) {
				mSpinnerContact.requestFocus();
			}
		}
		
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only RESULT_OK results are handled. Gallery and camera both return the file under
		// "filename", and videoFrom records which one it was.
		switch (requestCode) {
			case PICK_CONTACT:
				if (resultCode == RESULT_OK) 
					pickContact(intent);
				break;
	
			case PICK_FROM_GALLERY:
				if (resultCode == RESULT_OK) {
					mAttachedFile = intent.getExtras().getString("filename");
					videoFrom = VIDEO_FROM_GALLERY;
					handleSelectedVideo(mAttachedFile);
				}
				break;
			
			case SEND_AFTER_RECORD:
				if (resultCode == RESULT_OK) {
					mAttachedFile = intent.getExtras().getString("filename");
					videoFrom = VIDEO_FROM_CAMERA;
					handleSelectedVideo(mAttachedFile);
				}
				break;
			default:
				break;
		}
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) 
    {
		// Only non-empty strings are saved, while videoFrom is always saved.
		String contact = mContact.getText().toString();
		String title = mTitle.getText().toString();
		String attach = mAttachedFile;
		
		if (notEmpty(contact))
			outState.putString("contactData", contact);
		
		if (notEmpty(title))
			outState.putString("title", title);
		
		if (notEmpty(attach))
			outState.putString("file", attach);
		
		outState.putInt("videoFrom", videoFrom);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);

		String contact = savedInstanceState.getString("contactData");
		String title = savedInstanceState.getString("title");
		String file = savedInstanceState.getString("file");
		
		if (notEmpty(contact))
			mContact.setText(contact);
		
		if (notEmpty(title)) {
			// Clearing and then appending leaves the cursor at the end of the restored title.
			mTitle.setText("");
			mTitle.append(title);
		}
		
		if (notEmpty(file)) {
			mAttachedFile = file;
			// videoFrom is restored with the file so a gallery video still schedules its upload.
			videoFrom = savedInstanceState.getInt("videoFrom", -1);
			handleSelectedVideo(mAttachedFile);
		}
	}
	
	private boolean notEmpty(String s)
	{
		return s != null && ! "".equals(s);
	}
	
	/**
	 * No data shows CONTACT_DATA_IS_EMPTY, and one entry fills the recipient directly. Several
	 * show CONTACT_DATA_LIST with formatted labels; contactDataList stays in the field for the
	 * click listener.
	 */
	private void pickContact(Intent contactIntent)
	{
		contactDataList = contactsManager.getContactData(contactIntent);
		
		if (QikUtil.isEmpty(contactDataList)) {
			showDialog(Dialogs.CONTACT_DATA_IS_EMPTY.id);
		} else if (contactDataList.size() == 1) {
			String contactData = contactDataList.get(0).data();
			mContact.setText(contactData);
		} else {
			String[] contactDataArray = new String[contactDataList.size()];
			for (int i = 0; i < contactDataArray.length; i ++) 
				contactDataArray[i] = contactDataList.get(i).format();
			
			showDialog(Dialogs.CONTACT_DATA_LIST, Dialogs.packList(contactDataArray));
		}
	}

	private final View.OnClickListener mListenerGallery = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The gallery opens only when external storage is MEDIA_MOUNTED; otherwise NO_SDCARD
			// is shown.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				QLog.d(TAG,
						"android.os.Environment.getExternalStorageState():"
								+ Environment.getExternalStorageState());
				showDialog(Dialogs.NO_SDCARD.id);
			}
			else {
				QLog.d(TAG, "Choosing video to attach");
				attachVideo();
			}
		}
	};

	private final View.OnClickListener mListenerRecord = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			QLog.d(TAG, "Recording video to attach");
			recordVideo();
		}
	};

	private void attachVideo()
	{
		Intent intent = new Intent(Compose.this, QikGallery.class);
		intent.putExtra("mode", QikGallery.MODE_PICK);
		startActivityForResult(intent, PICK_FROM_GALLERY);
	}

	/**
	 * Returns the UI to the attachment selector and hides Send. mAttachedFile becomes an empty
	 * string, not null, and videoFrom goes back to -1; the delayed message is a no-op.
	 */
	private void discardVideo()
	{
		mBrowseLayout.setVisibility(View.GONE);
		mSelectAttachment.setVisibility(View.VISIBLE);
		mSendButton.setVisibility(View.GONE);
		mHandler.sendEmptyMessageDelayed(SEND_AFTER_RECORD, 500);
		mAttachedFile = "";
		videoFrom = -1;
	}

	/**
	 * Shows the browse button again and restores the default gallery icon before opening the
	 * camera with mode 3; its result returns as SEND_AFTER_RECORD.
	 */
	private void recordVideo()
	{
		mBrowseGallery.setVisibility(View.VISIBLE);
		mGalleryIcon.setImageResource(R.drawable.qik_gallery);
		
		Intent intent = new Intent();
		intent.setClass(Compose.this, VideoCamera.class);
		intent.putExtra("mode", 3);
		startActivityForResult(intent, SEND_AFTER_RECORD);
	}

	private void sendVideo()
	{
		// mMeta is set only by handleSelectedVideo; without an attached video it is null.
		final String fn = mMeta != null ? mMeta.getFileName() : null;
		QLog.d(TAG, "Sending video: " + fn);

		if (mAttachedFile == null) {
			showToast(getString(R.string.compose_no_video_to_send));
			
		} else {
			String contact_data = mContact.getText().toString();
			if(contact_data != null && !"".equals(contact_data)) {
				final String title = mTitle.getText().toString();
				
				// The title is prepared for SQLite before persisting, and the instance returned by
				// persist replaces mMeta for the steps below.
				mMeta.setTitle(StringUtils.prepareStringForSQLite(title));
				mMeta = StreamMetadataDao.persist(mMeta);
				
				// Only a gallery video still in LOCAL upload state starts an upload here, with
				// progress bars shown; otherwise the network service is asked to go online. Both
				// paths then share the file name via SMS.
				if (videoFrom == VIDEO_FROM_GALLERY && mMeta.getUploadState() == UploadState.LOCAL) {
					QLog.d(TAG, "Video is local, scheduling upload");
					
					setProgressBarVisibility(true);
					QikUtil.showIndeterminiteProgressBar(Compose.this);
					getWindow().setFeatureInt(Window.FEATURE_PROGRESS, 20000);
					
					StreamMetadataDao.tryUploadStream(mMeta);
				} else {
					NetworkService.sendGoOnlineIntent();
				}
				
				sharingEndpoint.shareViaSMS(mMeta.getFileName(), contact_data);	
			}
			else{
				showToast(getString(R.string.compose_no_contact));
			}
		}
	}

	/**
	 * The thumbnail task runs at once on the timer thread while the UI switches to show the
	 * attachment and Send. mMeta comes from the database by file name and must be non-null; its
	 * title fills the title field only if that field is empty.
	 */
	private void handleSelectedVideo(final String os_path)
	{
		mTimer.schedule(new ThumbTask(mGalleryIcon, os_path), 0);
		mSelectAttachment.setVisibility(View.GONE);
		mBrowseLayout.setVisibility(View.VISIBLE);
		mSendButton.setVisibility(View.VISIBLE);
		
		mMeta = StreamMetadataDao.getEntryByFilename(os_path);
		
		if (TextUtils.isEmpty(mTitle.getText().toString()))
			mTitle.append(mMeta.getTitle());
	}

	/**
	 * Drops a toast if one was shown within the last 3000 ms: for example, shown at 10000, dropped
	 * at 12000, shown at 13500. Since time starts at 0, the first toast always shows.
	 */
	private void showToast(String text)
	{
		long now = System.currentTimeMillis();
		if (now - time > 3000) {
			mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
			mToast.show();
			time = now;
		}
	}

	/**
	 * Built in handleSelectedVideo on the UI thread, so its Handler belongs to that thread; run()
	 * makes the bitmap on the timer thread and posts it back for setImageBitmap.
	 */
	private class ThumbTask extends TimerTask
	{
		final private ImageView mIcon;
		final private String mFileName;

		private final static float icon_size_dip = 100f; // icons are squares

		private final float scale = getResources().getDisplayMetrics().density;

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mIcon.setImageBitmap((Bitmap) msg.obj);
				mHandler.sendEmptyMessageDelayed(SEND_AFTER_RECORD, 0);
			}
		};
		
		@Override
		public void run() {
			Bitmap rawThumb = QikUtil.createVideoThumbnail(mFileName);
			// If no thumbnail can be made, the icon keeps its current image.
			if (rawThumb != null) {
				// Converts 100 dip to pixels with rounding: at density 1.5, 100 × 1.5 + 0.5 =
				// 150.5, giving 150 px; at 0.75 it gives 75 px.
				int icon_size = (int) (icon_size_dip * scale + 0.5f);
				Bitmap pic = Bitmap.createScaledBitmap(rawThumb, icon_size,
						icon_size, false);
				rawThumb.recycle();
				rawThumb = null;
				
				pic = QikUtil.drawRect(pic);
				
				handler.sendMessage(handler.obtainMessage(1, pic));
			}
		}

		public ThumbTask(ImageView icon, final String fileName)
		{
			mFileName = fileName;
			mIcon = icon;
		}
	}
	
	@Override
	protected void onPause() {
		// A pending toast is cancelled when the screen pauses.
		if(mToast != null) {
			mToast.cancel();
		}
		
		super.onPause();
	}
	
	/**
	 * Dialog listener whose clicked index picks a raw value from the array, reopening Compose with
	 * it through the dialog's context.
	 */
	public static class RecipientPicker implements DialogInterface.OnClickListener 
	{

		private final String[] contactDataArray;
		
		public RecipientPicker(String[] contactDataArray) 
		{
			this.contactDataArray = contactDataArray;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			dialog.dismiss();
			composeMessage(((Dialog)dialog).getContext(), contactDataArray[which], null, null);
		}

	}

	@Override
	public void onEvent(NetworkEvent event) {
		// nothing
	}

	@Override
	public void onError(String error) {
		showToast(error);
	}

	@Override
	public boolean isActive() {
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The settings item is added only when the menu is not disabled; returning true shows the
		// menu either way.
		if (!QikUtil.isMenuDisabled())
			menu.add(0, MENU_SETTINGS, 0, R.string.r_qik_common_settings)
			.setIcon(android.R.drawable.ic_menu_preferences);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean toReturn = true;
		
		// Only MENU_SETTINGS is handled; any other id returns false.
		switch (item.getItemId()) {
		case MENU_SETTINGS:
			Settings.showSettingsActivity(this);			
			break;
			
		default:
			toReturn = false;
		}
		
		return toReturn;
	}
}
