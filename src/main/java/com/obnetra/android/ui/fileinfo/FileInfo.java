/*
 * Shows one recorded stream, picked from intent extras by file name or else by index, and lets the
 * user edit its title, play it, upload it, toggle its privacy, share it and delete it. The stream
 * record and the upload percentage mProgress are the shared state that every handler reads.
 * Network callbacks filter upload events by stream id, store the progress and post codes to
 * mainHandler, which redraws the status views on the activity's thread. Title edits are saved when
 * typing ends, on pause, and before upload or share. The thumbnail loads asynchronously through
 * thumbnailHandler, and sharing dialogs and their results go to StreamSharingDelegate.
 */
package com.obnetra.android.ui.fileinfo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnetra.android.R;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.database.model.Privacy;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.database.model.UploadState;
import com.obnetra.android.network.NetworkEvent;
import com.obnetra.android.network.NetworkEventDispatcher;
import com.obnetra.android.network.NetworkEventListener;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.ui.ScreenHeader;
import com.obnetra.android.ui.ShareToTwitter;
import com.obnetra.android.ui.StreamSharingDelegate;
import com.obnetra.android.ui.TypingFinalizer;
import com.obnetra.android.ui.dialogs.DialogAction;
import com.obnetra.android.ui.dialogs.Dialogs;
import com.obnetra.android.ui.dialogs.QikCustomDialogBuilder;
import com.obnetra.android.ui.dialogs.StreamDeleteListener;
import com.obnetra.android.ui.dialogs.aspect.QikActivity;
import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.CreamExecutor;
import com.obnetra.android.utilities.NsBindUtil;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.SocialAuthHelper;
import com.obnetra.android.utilities.StringUtils;

/**
 * Registered as a network event listener through networkServiceBinder, and as a delete listener so
 * that a confirmed delete closes the screen.
 */
public class FileInfo extends QikActivity implements NetworkEventListener, StreamDeleteListener {
    private static final String TAG = FileInfo.class.getSimpleName();
    /**
     * Intent extra key for the stream's file name; when present and non-empty it takes precedence
     * over STREAM_INDEX in retrieveStreamData.
     */
    public static final String STREAM_FILENAME = "streamFilename";
    /**
     * Intent extra key for the stream's position, read with getInt, so a missing value reads as 0.
     */
    public static final String STREAM_INDEX = "streamMetadataIndex";
    /**
     * Is {@link FileInfo} called from viewfinder.
     */
    public static final String LAUNCHED_FROM_VIEWFINDER = "launchedFromViewfinder";
    /**
     * Appended to the upload percentage, so a progress of 42 is shown as "42 %".
     */
    public static final String PERCENT_UNIT = " %";
    /**
     * Opaque ARGB colour for the status line while an upload runs; it is also set once on the
     * percent view in onCreate.
     */
    private static final int UPLOADING_TEXT_COLOR = 0xff00adee;
    /**
     * Colour for the status line when the stream is local or already uploaded.
     */
    private static final int UPLOAD_TEXT_COLOR = 0xff99b6bf;
    /**
     * Message codes understood by mainHandler.
     */
    enum Messages {
        PROGRESS,
        UPLOAD,
        SHOW_HINT,
        SHOW_PRIVACY_HINT,
        HIDE_PRIVACY_HINT;
        /**
         * Ids start at 1: PROGRESS is 1, UPLOAD 2, SHOW_HINT 3, SHOW_PRIVACY_HINT 4 and
         * HIDE_PRIVACY_HINT 5, so a message with what 0 matches none of them.
         */
        final int id = ordinal() + 1;
    }
    private boolean launchedFromViewfinder = false;
    private SuggestionDropdown title;
    private TextView uploadStatus;
    private TextView uploadPercent;
    private ProgressBar uploadProgress;
    private ImageButton playButton;
    private ImageButton uploadButton;
    private ImageButton deleteButton;
    private RelativeLayout bodyLayout;
    private StreamMetadataImpl stream;
    private ImageView thumbnailView;
    private TextView durationView;
    private TextView sizeView;
    private TextView dateView;
    private Button shareButton;
    private Button privacyButton;
    private NsBindUtil networkServiceBinder;
    private StreamSharingDelegate streamSharingDelegate;

    /**
     * Last known upload percentage for this stream. retrieveStreamData seeds it from the database
     * and onProgressUpload updates it from a network callback; the handler reads it to draw the
     * views.
     */
    private int mProgress = 0;
    /**
     * Set from the moment a privacy hint is shown until HIDE_PRIVACY_HINT arrives 2000 ms later;
     * showPrivacyHint sends nothing while it is set.
     */
    private boolean mIsPrivacyHintShown = false;

    /**
     * A handler for processing thumbnail-related callbacks from the StreamMetadataDao.
     */
    private Handler thumbnailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // negative codes carry no bitmap
            if (msg.what == CreamExecutor.CREAM_IDLE || msg.what == CreamExecutor.CREAM_ACTIVE) {
                return;
            }
            // Any other code is treated as a finished thumbnail, with the bitmap in obj.
            Bitmap thumbnail = (Bitmap) msg.obj;

            thumbnailView.setImageBitmap(thumbnail);
        }
    };

    /**
     * Processes messages from other threads. (Like updating the view to reflect upload status.)
     */
    private final Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Messages.PROGRESS.id) {
                // The message carries no value, so the latest mProgress is drawn even when several
                // progress messages were queued.
                if (mProgress < 100) {
                    configureUploadingStreamView();
                } else {
                    // At 100 % the record is reloaded, so the uploaded view and later saves work
                    // on the state the upload wrote.
                    stream = StreamMetadataDao.getEntryByFilename(stream.getFileName());
                    configureUploadedStreamView();
                }
            } else if (msg.what == Messages.UPLOAD.id) {
                if (stream != null) {
                    QLog.v(TAG, "Uploading stopped, updating views");
                    // Reloads the record so updateViews picks the view from its new upload state,
                    // then stores it back.
                    stream = StreamMetadataDao.getEntryByFilename(stream.getFileName());
                    updateViews();
                    StreamMetadataDao.persist(stream);
                }
            } else if (msg.what == Messages.SHOW_PRIVACY_HINT.id) {
                mIsPrivacyHintShown = true;
                showHint(msg.obj.toString());
                // The delayed message clears the flag, so a toggle made more than 2 s later can
                // show its hint again.
                sendEmptyMessageDelayed(Messages.HIDE_PRIVACY_HINT.id, 2000);
            } else if(msg.what == Messages.HIDE_PRIVACY_HINT.id) {
                mIsPrivacyHintShown = false;
            } else if (msg.what == Messages.SHOW_HINT.id) {
                showHint(msg.obj.toString());
            } else if(msg.what == 11) {
                showHint(msg.obj.toString());
            }
        }
    };

    /**
     * When the user finishes editing the title, the base handling runs first and then the changed
     * title is written to the database.
     */
    private final TypingFinalizer typingFinalizer = new TypingFinalizer() {
        @Override
        protected void finishTyping(TextView editedTextView) {
            super.finishTyping(editedTextView);
            saveStreamMetadataToDatabase();
        }
    };

    private View.OnClickListener uploadButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            uploadClicked();
        }
    };

    private View.OnClickListener deleteButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            deleteClicked();
        }
    };

    private View.OnClickListener shareButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            shareClicked();
        }
    };


    private View.OnClickListener bodyLayoutClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            textBodyClicked();
        }
    };

    private View.OnClickListener privacyButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            privacyClicked();
        }
    };

    private View.OnClickListener thumbnailViewClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            thumbnailClicked();
        }
    };

    /**
     * The play button acts the same as tapping the thumbnail.
     */
    private View.OnClickListener playViewClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            thumbnailClicked();
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        streamSharingDelegate = new StreamSharingDelegate(this);
        networkServiceBinder = new NsBindUtil(this);
        networkServiceBinder.bindListener();

        launchedFromViewfinder = getIntent().getBooleanExtra(FileInfo.LAUNCHED_FROM_VIEWFINDER, false);
        // Opened from the viewfinder, the network service is asked to go online.
        if (launchedFromViewfinder) {
            NetworkService.sendGoOnlineIntent();
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.stream_details);

        thumbnailView = (ImageView) findViewById(R.id.thumbnail);
        privacyButton = (Button) findViewById(R.id.privacy_btn);
        shareButton = (Button) findViewById(R.id.share);
        durationView = (TextView) findViewById(R.id.duration);
        sizeView = (TextView) findViewById(R.id.size);
        dateView = (TextView) findViewById(R.id.date);

        // Looks up the stream before the rest of the views are set up, because most of the setup
        // below reads it.
        retrieveStreamData();
        exitIfStreamIsNull();
        // finish() only schedules the close and onCreate keeps running, so this return is what
        // skips the setup that dereferences stream.
        if (stream == null) {
            return;
        }
        initHeader();
        initStreamTitle();

        uploadProgress = (ProgressBar) findViewById(R.id.upload_progress);
        uploadProgress.setVisibility(View.GONE); // initially
        uploadButton = (ImageButton) findViewById(R.id.upload);
        deleteButton = (ImageButton) findViewById(R.id.delete);
        playButton = (ImageButton) findViewById(R.id.play);
        uploadPercent = (TextView) findViewById(R.id.percent);
        uploadPercent.setTextColor(UPLOADING_TEXT_COLOR);

        uploadStatus = (TextView) findViewById(R.id.upload_status);
        bodyLayout = (RelativeLayout) findViewById(R.id.body);

        uploadButton.setOnClickListener(uploadButtonClickListener);
        deleteButton.setOnClickListener(deleteButtonClickListener);
        shareButton.setOnClickListener(shareButtonClickListener);
        bodyLayout.setOnClickListener(bodyLayoutClickListener);
        privacyButton.setOnClickListener(privacyButtonClickListener);
        thumbnailView.setOnClickListener(thumbnailViewClickListener);
        playButton.setOnClickListener(playViewClickListener);

        Display display = getWindowManager().getDefaultDisplay();
        float width = display.getWidth();
        float height = display.getHeight();
        // Size limits for the thumbnail: on a 480 by 800 display the request is at most min(480,
        // 320) = 320 wide and min(400, 240) = 240 high.
        float widthLimit = Math.min(width, 320);
        float heightLimit = Math.min(height / 2, 240);

        // Asynchronous; the bitmap arrives later on thumbnailHandler.
        StreamMetadataDao.requestThumbnail(stream, widthLimit, heightLimit, false, thumbnailHandler, stream.getStreamId());

        Bundle b = getIntent().getExtras();
        // When the metadata holds no positive duration, the "duration" string from the intent
        // extras is shown instead.
        if (stream.getDuration() > 0) {
            durationView.setText(stream.getFormattedDuration());
        } else {
            durationView.setText(b.getString("duration"));
        }
        sizeView.setText(stream.getFormattedSize());
        dateView.setText(stream.getFormattedDate() + ", " + stream.getFormattedTime());

        SocialAuthHelper.requestSocialNetworks();
        // Runs last, after every status view has been found, because it draws all of them.
        updateViews();
    }

    protected void onSaveInstanceState(Bundle outState) {
        streamSharingDelegate.saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        streamSharingDelegate.restoreInstanceState(savedInstanceState);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Twitter result is matched on its result code alone, whatever the request code. A
        // missing or empty "text" extra falls back to QikUtil.getTwitterOptMessage.
        if (resultCode == ShareToTwitter.RESULT_CODE) {
            Bundle bundle = data.getExtras();
            String message = bundle == null ? "" : bundle.getString("text");
            if (TextUtils.isEmpty(message)) {
                message = QikUtil.getTwitterOptMessage();
            }
            streamSharingDelegate.shareToTwitter(message);
        } else if((requestCode == StreamSharingDelegate.SHARE_VIA_SMS || requestCode == StreamSharingDelegate.SHARE_VIA_EMAIL)
                && resultCode == RESULT_OK) {
            streamSharingDelegate.shareToContacts(requestCode, data);
        }
    }

    private void retrieveStreamData() {
        Bundle b = getIntent().getExtras();

        //try to get metadata by filename, otherwise get by index
        String streamName = b.getString(FileInfo.STREAM_FILENAME);
        if (TextUtils.isEmpty(streamName)) {
            stream = StreamMetadataDao.getEntryByIndex(b.getInt(FileInfo.STREAM_INDEX));
        } else {
            stream = StreamMetadataDao.getEntryByFilename(streamName);
        }

        if (stream != null) {
            // Restores the progress of a partly uploaded stream when the screen reopens; the
            // second value is the percentage, as in onProgressUpload.
            mProgress = DB.getInstance().getStreamUploadingStatus(stream.getStreamId()).second();
        }
    }

    private void exitIfStreamIsNull() {
        if (stream == null) {
            QLog.w(TAG, "Stream not found, closing activity.");
            finish();
        }
    }

    private void initHeader() {
        ScreenHeader header = (ScreenHeader) findViewById(R.id.header);
        header.initHeader(R.string.fileinfo);
    }

    private void initStreamTitle() {
        EditText t = (EditText) findViewById(R.id.video_title);

        // Ending an edit in this field triggers saveStreamMetadataToDatabase through
        // typingFinalizer.
        typingFinalizer.attachTo(t);

        String[] titles = StreamMetadataDao.getTitles();
        // Wraps the title field and the presets button and offers earlier titles; onCreateDialog
        // builds its TITLE_PRESETS dialog from it.
        title = new SuggestionDropdown(this, R.id.video_title, R.id.presets_btn, titles, Dialogs.TITLE_PRESETS.id);
        if (stream.getTitle().length() > 0) {
            title.setText(stream.getTitle());
        }
    }

    @Override
    public void onPause() {
        // Saving here keeps a title edit that was left without finishing typing.
        saveStreamMetadataToDatabase();
        QLog.v(TAG, "Activity has stopped");

        super.onPause();
    }

    @Override
    public void onDestroy() {
        StreamMetadataDao.unsubscribeFromThumbnailCreator();
        streamSharingDelegate.destroy();
        if (networkServiceBinder != null) {
            networkServiceBinder.unbindListener();
            networkServiceBinder = null;
        }
        // hint holds the last Toast made by showHint; cancelling it keeps that toast from
        // outliving the screen.
        if (hint != null) {
            hint.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onStreamDeleted(StreamMetadataImpl stream) {
        //need to finish the activity and go back to list
        setResult(RESULT_CANCELED);
        finish();
    }
    @Override
    public void onEvent(NetworkEvent event) {
        // Progress events are filtered by stream id inside onProgressUpload; finish events are
        // filtered here. Activation results are posted to the handler as a hint.
        if(event.type() == NetworkEventDispatcher.NetworkEvents.UPLOADING) {
            onProgressUpload(((NetworkEvent.Uploading) event).uploadProgress);
        } else if(event.type() == NetworkEventDispatcher.NetworkEvents.UPLOAD_FINISHED) {
            if(((NetworkEvent.Uploaded) event).streamId == stream.getStreamId()) {
                onUploadEnd();
            }
        } else if(event.type() == NetworkEventDispatcher.NetworkEvents.ACTIVATION_RESULT) {
            Message msg = mainHandler.obtainMessage(Messages.SHOW_HINT.id, ((NetworkEvent.TextEvent) event).msg);
            mainHandler.sendMessage(msg);
        }
    }

    @Override
    public void onError(String error) {
        showHint(error);
    }

    @Override
    public boolean isActive() {
        return false;
    }

    void onProgressUpload(CollectionUtils.Pair<Integer, Integer> progress) {
        // Ignores a null pair and any progress that belongs to another stream.
        if(progress != null && progress.first() == stream.getStreamId()) {
            mProgress = progress.second();
            // Only the value is stored here; the drawing happens when mainHandler handles the
            // message.
            mainHandler.sendEmptyMessage(Messages.PROGRESS.id);
        }
    }

    void onUploadEnd() {
        mainHandler.sendEmptyMessage(Messages.UPLOAD.id);
    }

    /**
     * Updates the upload status views and privacy button to match current state of the stream.
     */
    private void updateViews() {
        // The order matters: a local stream always shows the upload button, whatever mProgress
        // holds. Otherwise either the uploaded flag or 100 % counts as uploaded.
        if (isStreamLocal()) {
            configureLocalStreamView();
        } else if (stream.isExpectedlyUploaded() || mProgress >= 100) {
            configureUploadedStreamView();
        } else {
            configureUploadingStreamView();
        }
        updatePrivacyButton();
    }

    private void configureLocalStreamView() {
        uploadStatus.setTextColor(UPLOAD_TEXT_COLOR);
        uploadStatus.setText(R.string.stream_details_not_uploaded);
        uploadProgress.setVisibility(View.GONE);
        uploadButton.setVisibility(View.VISIBLE);
        uploadPercent.setVisibility(View.GONE);
    }

    private void configureUploadedStreamView() {
        uploadStatus.setTextColor(UPLOAD_TEXT_COLOR);
        uploadStatus.setText(R.string.fileinfo_stream_uploaded);
        uploadProgress.setVisibility(View.GONE);
        uploadButton.setVisibility(View.GONE);
        uploadPercent.setVisibility(View.GONE);
    }

    private void configureUploadingStreamView() {
        uploadStatus.setTextColor(UPLOADING_TEXT_COLOR);
        uploadStatus.setText(R.string.gallery_stream_uploading);
        uploadProgress.setVisibility(View.VISIBLE);
        uploadProgress.setProgress(mProgress);
        uploadPercent.setText(Integer.toString(mProgress) + PERCENT_UNIT);
        uploadButton.setVisibility(View.GONE);
        uploadPercent.setVisibility(View.VISIBLE);
    }

    /**
     * Shows an overlayed hint based on privacy state
     */
    private void showPrivacyHint() {
        Message msg;
        // Runs after the toggle, so the hint names the state the stream now has.
        if (stream.getPrivacy() == Privacy.PUBLIC) {
            msg = mainHandler.obtainMessage(Messages.SHOW_PRIVACY_HINT.id, getResources()
                    .getString(R.string.View_Finder_Redraw_Txt_public));
        } else {
            msg = mainHandler.obtainMessage(Messages.SHOW_PRIVACY_HINT.id, getResources()
                    .getString(R.string.View_Finder_Redraw_Txt_private));
        }

        // The message is sent only when no privacy hint was shown in the last 2 s.
        if (!mIsPrivacyHintShown) {
            mainHandler.sendMessage(msg);
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        QLog.d(TAG, "Showing dialog, ID = " + id);
        // The base class builds the dialog; here it only gets listeners or, for title presets, is
        // replaced by the one from SuggestionDropdown.
        Dialog dialog = super.onCreateDialog(id);

        if (id == Dialogs.LOCAL_STREAM_CHANGE_PRIVACY.id) {
            // Yes starts an upload through uploadClicked.
            QikCustomDialogBuilder.editPositiveButton(dialog,
                    R.string.r_qik_common_yes, privacyDialogClickListener);
        } else if(id == Dialogs.CONTACT_DATA_LIST.id) {
            Dialogs.setItemClickListener(dialog, streamSharingDelegate.getPhonesClickListener());
            dialog.setOnCancelListener(streamSharingDelegate.getPhonesCancelListener());
        } else if(id == Dialogs.EMAILS_LIST.id) {
            Dialogs.setItemClickListener(dialog, streamSharingDelegate.getEmailsClickListener());
            dialog.setOnCancelListener(streamSharingDelegate.getEmailsCancelListener());
        } else if (Dialogs.TITLE_PRESETS.id == id) {
            dialog = title.createTitlePresetsDialog();
        }
        return dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Runs before each showing, so listeners that depend on args or on the current stream are
        // set here.
        if(id == Dialogs.SHARE.id){
            Dialogs.setItemClickListener(dialog, streamSharingDelegate.getItemClickedAction(args));
        } else if(id == Dialogs.LOCAL_STREAM_SHARE_TO_NETWORK.id
                || id == Dialogs.LOCAL_STREAM_SHARE_TO_CONTACTS.id) {
            streamSharingDelegate.prepareLocalStreamShareDialog(id, dialog);
        } else if(id == Dialogs.LOCAL_STREAM_CHANGE_PRIVACY.id) {
            // Sets the positive button again with the confirm label; confirming uploads the local
            // stream and then toggles its privacy.
            QikCustomDialogBuilder.editPositiveButton(dialog,
                    DialogAction.CONFIRM_ACTION.getLabelId(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    uploadStream();
                    switchPrivacy();
                }
            });
        }
        super.onPrepareDialog(id, dialog, args);
    }

    /**
     * Updates privacy button with proper resources.
     */
    private void updatePrivacyButton() {
        // Any privacy other than PRIVATE gets the public icon and text.
        boolean isPrivate = stream.getPrivacy() == Privacy.PRIVATE;

        int privacyImageResourceId = isPrivate ? R.drawable.fileinfo_private_video_icon : R.drawable.fileinfo_public_video_icon;
        Drawable privacyImage = getResources().getDrawable(privacyImageResourceId);

        privacyButton.setCompoundDrawablesWithIntrinsicBounds(privacyImage, null, null, null);

        int privacyTextResourceId = isPrivate ? R.string.View_Finder_Redraw_Txt_private : R.string.View_Finder_Redraw_Txt_public;
        privacyButton.setText(getString(privacyTextResourceId));
    }

    public void privacyClicked() {
        title.unsetTitleFocus();
        // For a local stream the change goes through a confirm dialog that also uploads; for other
        // streams privacy toggles at once.
        if (isStreamLocal()) {
            showDialog(Dialogs.LOCAL_STREAM_CHANGE_PRIVACY.id);
        } else {
            switchPrivacy();
        }
    }

    private DialogInterface.OnClickListener privacyDialogClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            uploadClicked();
        }
    };

    private void switchPrivacy() {
        // update stream with the new privacy settings
        stream = StreamMetadataDao.togglePrivacy(stream);
        updatePrivacyButton();

        showPrivacyHint();
    }

    public void thumbnailClicked() {
        title.unsetTitleFocus();
        QikUtil.playVideoFile(this, stream.getFileName());
    }

    public void textBodyClicked() {
        title.unsetTitleFocus();
    }

    public void uploadClicked() {
        // Saving first means the upload works on the current title.
        saveStreamMetadataToDatabase();

        // Streams that are uploading or uploaded ignore the button.
        if (isStreamLocal()) {
            if (QikUtil.isNetworkAvailable()) {
                uploadStream();
            } else {
                showDialog(Dialogs.NO_CONNECTION.id);
            }
        }
    }

    private void uploadStream() {
        // When tryUploadStream refuses, the upload-limit dialog opens. Otherwise the status
        // switches to uploading at the current mProgress and the metadata is saved.
        if (!StreamMetadataDao.tryUploadStream(stream)) {
            showDialog(Dialogs.UPLOAD_LIMIT.id);
        } else {
            configureUploadingStreamView();
            saveStreamMetadataToDatabase();
        }
    }

    public void deleteClicked() {
        // The dialog carries the file name; a confirmed delete comes back through onStreamDeleted.
        showDialog(Dialogs.DELETE_STREAM, Dialogs.packFile(stream.getFileName()));
    }

    public void shareClicked() {
        // Saves the title first, so the share works on the current one.
        saveStreamMetadataToDatabase();
        streamSharingDelegate.showShareDialog(stream.getFileName());
    }

    private void saveStreamMetadataToDatabase() {
        // Writes only when the title differs from the stored one. The text passes through
        // prepareStringForSQLite, and the record that persist returns replaces stream.
        if (title.hasChanged(stream.getTitle())) {
            stream.setTitle(StringUtils.prepareStringForSQLite(title.getText()));
            stream = StreamMetadataDao.persist(stream);
            // For a stream that is not local, the network service is also asked to go online after
            // the change is stored.
            if(!stream.isLocal()) {
                NetworkService.sendGoOnlineIntent();
            }
        } else {
            QLog.v(TAG, "Saving metadata: no changes necessary");
        }
    }

    /**
     * Last toast made, kept so onDestroy can cancel it.
     */
    private Toast hint;
    void showHint(final String text) {
        // Posted to the UI thread so that callers on any thread, such as the onError callback, can
        // show a hint; each call builds a new Toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hint = Toast.makeText(FileInfo.this, "", Toast.LENGTH_SHORT);
                hint.setText(text);
                hint.show();
            }
        });
    }

    private boolean isStreamLocal() {
        // Only the LOCAL upload state counts as local; every other state is treated as uploading
        // or uploaded.
        return stream.getUploadState() == UploadState.LOCAL;
    }
}
