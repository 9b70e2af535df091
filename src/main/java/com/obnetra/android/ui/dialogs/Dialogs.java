/*
 * Describes each of the app's dialogs as an enum constant holding title, icon and message resource
 * ids plus up to two DialogAction buttons, and builds a Dialog for an activity on request.
 * getDialog hand-builds the dialogs for RECIPIENT, AUTO_FOCUS and CALLING. Every other constant is
 * first fed once into its own QikDialogBuilder by customize(), and postCustomize() then adjusts
 * the created dialog. List dialogs are marked by a nonzero getItemLayout(). They are created with
 * an empty list and filled afterwards by parseDefaultExtras() from a Bundle made by packList() or
 * packFile(). Numeric ids are ordinal()+1, so zero (NULL) never names a dialog, and valueOf(int)
 * maps back.
 */
package com.obnetra.android.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnetra.android.Compose;
import com.obnetra.android.R;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StartupCheckStatus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementing MagicIds lets every constant and method use NULL (zero) unqualified as the "no
 * resource" marker.
 */
public enum Dialogs implements MagicIds {

  /**
   * Data items selection dialog.
   */
  CONTACT_DATA_LIST(R.string.contact_phone_list_title, NULL, NULL) {
    // A nonzero item layout is what makes isList() true, so this constant is built as an
    // AlertDialog list rather than through the custom builder.
    @Override
    public int getItemLayout() {
      return android.R.layout.simple_spinner_dropdown_item;
    }
  },

  /**
   * Email addresses selection dialog.
   */
  EMAILS_LIST(R.string.contact_email_list_title, NULL, NULL) {
    @Override
    public int getItemLayout() {
      return android.R.layout.simple_spinner_dropdown_item;
    }
  },

  /**
   * Uses the platform's plain select-dialog row instead of the spinner dropdown row used by the
   * other selection lists.
   */
  SMS_OR_EMAIL(R.string.gallery_share_title, NULL, NULL) {
    @Override
    public int getItemLayout() {
      return android.R.layout.select_dialog_item;
    }
  },
  /**
   * About screen
   */
  ABOUT(DialogAction.CANCEL_ACTION) {
    // Runs after the builder has produced the dialog, so the generated about view replaces the
    // inner content of an already created dialog.
    @Override
    protected void postCustomize(Dialog d, Activity activity) {
      QikCustomDialogBuilder.editInnerView(d, createAboutPageView(activity));
    }
  },
  UPLOAD_LIMIT(NULL, NULL, R.string.limit_reached_dialog_text, DialogAction.PREMIUM_LIMIT_ACTION) {
    // super.customize() must run first: it applies the title, message and positive action and
    // clears lazyInitPending, and the skip button is then added on top.
    @Override
    protected void customize() {
      super.customize();
      builder.setNegativeButton(R.string.qik_premium_skip, DialogAction.CANCEL_ACTION);
    }
  },
  /**
   * Same configuration as CONNECTION_FAILED: error title, alert icon, connection-error text and a
   * button that runs WIRELESS_ACTION.
   */
  NO_CONNECTION(R.string._qtn_error, R.drawable.ic_dialog_alert,
          R.string._qtn_connection_error, DialogAction.WIRELESS_ACTION),
  NO_SDCARD(R.string.viewfinder_no_sdcard_title, R.drawable.ic_dialog_alert,
          R.string.viewfinder_no_sdcard_message, DialogAction.CANCEL_ACTION),
  CONTACT_DATA_IS_EMPTY(R.string._qtn_error, R.drawable.ic_dialog_alert,
          R.string.gallery_error_no_phone, DialogAction.CANCEL_ACTION),
  EMAIL_IS_EMPTY(R.string._qtn_error, R.drawable.ic_dialog_alert,
          R.string.gallery_error_no_email, DialogAction.CANCEL_ACTION),
  NO_SDCARD_FATAL(R.string._qtn_error, R.drawable.ic_dialog_alert,
          R.string.qtn_insert_sd_card, DialogAction.FINISH_ACTION),
  FAILED_TO_START_RECORDING(R.string.errordialog_title, NULL,
          R.string.failed_to_start_recording, DialogAction.CANCEL_ACTION),
  /**
   * No resources or actions; getDialog builds this one by hand, so its builder content is never
   * used.
   */
  AUTO_FOCUS,
  LIVE_WARNING(NULL, NULL, R.string.recording_live_quality_warning, DialogAction.CANCEL_ACTION) {
    @Override
    protected void customize() {
      super.customize();
      // Each click writes the preference from the checkbox's current state: checked disables the
      // live-quality warning, unchecked enables it again.
      builder.setCheckBox(R.string.dont_show_again, new View.OnClickListener() {
        public void onClick(View v) {
          if (v instanceof CheckBox) {
            if (((CheckBox)v).isChecked()) {
              QikPreferences.disableShowLiveWarning();
            } else {
              QikPreferences.enableShowLiveWarning();
            }
          }
        }
      });
    }
  },
  NATIVE_VIDEOS_WARNING(NULL, NULL, R.string.upload_share_videos_dialog_text, DialogAction.PREMIUM_NVIDEO_ACTION) {
    @Override
    protected void customize() {
      super.customize();
      builder.setNegativeButton(R.string.qik_premium_skip, DialogAction.CANCEL_ACTION);
      // Same pattern as LIVE_WARNING, but toggling the native-videos warning preference.
      builder.setCheckBox(R.string.dont_show_again, new View.OnClickListener() {
        public void onClick(View v) {
          if (((Checkable)v).isChecked()) {
            QikPreferences.disableNativeVideosWarning();
          } else {
            QikPreferences.enableNativeVideosWarning();
          }
        }
      });
    }
  },
  USB_STORAGE_OVERFLOW(R.string._qtn_error, R.drawable.ic_dialog_alert, R.string.usb_storage_error,
          DialogAction.FINISH_ACTION),
  OUT_OF_MEMORY(R.string._qtn_error, R.drawable.ic_dialog_alert,
          R.string.qtn_qik_fatalError_notEnoughMemory, DialogAction.FINISH_ACTION),

  /**
   * No-argument constant: default custom layout with no title, icon, message or buttons set by
   * customize().
   */
  GALLERY_ITEM_CONTEXT,
  /**
   * LocalStreamDetails screen dialogs:
   *   - change privacy
   *   - Share to my network
   *   - Share to contacts
   */
  LOCAL_STREAM_CHANGE_PRIVACY(NULL, NULL, R.string.stream_details_local_change_privacy,
          DialogAction.CONFIRM_ACTION, DialogAction.REJECT_ACTION),
  /**
   * Message id is NULL, so customize() sets no message text for this dialog or the next one.
   */
  LOCAL_STREAM_SHARE_TO_NETWORK(NULL, NULL, NULL, DialogAction.CONFIRM_ACTION, DialogAction.REJECT_ACTION),
  LOCAL_STREAM_SHARE_TO_CONTACTS(NULL, NULL, NULL, DialogAction.CONFIRM_ACTION, DialogAction.REJECT_ACTION),

  /**
   * Title presets dialog.
   */
  TITLE_PRESETS,
  DELETE_STREAM(NULL, NULL, R.string.deletedialog_message,
          DialogAction.CONFIRM_ACTION, DialogAction.REJECT_ACTION) {

    // Expects a Bundle from packFile(); the stream row is looked up by its "fileName" value.
    @Override
    void parseDefaultExtras(Dialog dialog, Bundle extras) {
      super.parseDefaultExtras(dialog, extras);
      final StreamMetadataImpl meta = StreamMetadataDao.getEntryByFilename(extras.getString("fileName"));

      // Local streams take priority over uploading ones: a stream that is local and uploading gets
      // the local text, and one that is neither gets the plain delete message.
      int messageId = meta.isLocal() ? R.string.deletedialog_message_local :
              meta.isUploading() ? R.string.deletedialog_message_uploading : R.string.deletedialog_message;
      QikCustomDialogBuilder.editMessage(dialog, messageId);
      // Replaces the positive button's listener so that confirming acts on this particular stream,
      // captured in meta, rather than on the generic CONFIRM_ACTION.
      QikCustomDialogBuilder.editPositiveButton(dialog, DialogAction.CONFIRM_ACTION.getLabelId(),
              new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // The dialog is dismissed before the delete runs; afterwards the owning activity is
          // notified if it implements StreamDeleteListener, and otherwise a warning is logged.
          dialog.dismiss();
          StreamMetadataDao.deleteStream(meta);
          Activity activity = ((Dialog)dialog).getOwnerActivity();
          if (activity instanceof StreamDeleteListener) {
            ((StreamDeleteListener)activity).onStreamDeleted(meta);
          } else {
            QLog.w(TAG, "Not a StreamDeleteListener: " + activity.getClass().getName());
          }
        }
      });
    }
  },
  IN_CELL_CALL(R.string.in_cellular_call_title, R.drawable.ic_dialog_alert,
          R.string.in_cellular_call_message, DialogAction.CANCEL_ACTION),
  CALL_YOURSELF(R.string.info, NULL, R.string.call_yourself,
          DialogAction.CANCEL_ACTION),
  NOT_CONNECTED_TO_SERVER(R.string._qtn_error, R.drawable.ic_dialog_alert,
          R.string.contacts_you_not_connected_to_server, DialogAction.CANCEL_ACTION),
  NO_COMMUNICATION_FIELDS(R.string._qtn_error, R.drawable.ic_dialog_alert,
          R.string.contacts_no_comunications_fields, DialogAction.CANCEL_ACTION),
  /**
   * Only messageId matters here: getDialog turns it into the text of an indeterminate
   * ProgressDialog.
   */
  CALLING(NULL, NULL, R.string.contacts_connecting),
  CALL_TIMED_OUT(R.string.contacts_unable_to_connect_title, R.drawable.ic_dialog_alert,
          R.string.contacts_unable_to_connect_message, DialogAction.FINISH_ACTION),
  CALL_FAILED(R.string.errordialog_title, R.drawable.ic_dialog_alert, R.string.invalid_user_name,
          DialogAction.CALL_FAILED_ACTION) {
    @Override
    protected void postCustomize(Dialog dialog, Activity activity) {
      // Back and outside taps cannot close this error, so only the CALL_FAILED_ACTION button
      // dismisses it.
      dialog.setCancelable(false);
    }
  },
  VERSION_UNSUPPORTED(R.string._qtn_error, R.drawable.ic_dialog_alert,
          R.string.qtn_error_version_notsupported, DialogAction.CANCEL_ACTION),
  SIGN_OFF(NULL, NULL, R.string._qtn_sign_off_logout,
          DialogAction.SIGNOFF_ACTION, DialogAction.REJECT_ACTION),
  AUTHENTICATION_TIMEOUT(R.string._qtn_error, R.drawable.ic_dialog_alert,
          R.string.qtn_authentication_timeout, DialogAction.CANCEL_ACTION),
  AUTHENTICATION_FAILED(R.string._qtn_error, R.drawable.ic_dialog_alert, NULL,
          DialogAction.CANCEL_ACTION),
  CONNECTION_FAILED(R.string._qtn_error, R.drawable.ic_dialog_alert,
          R.string._qtn_connection_error, DialogAction.WIRELESS_ACTION),
  /**
   * Share handler dialogs
   * Share shortcuts dialogs
   */
  SHARE_SHORTCUT_ALREADY_EXISTS(NULL, NULL, R.string.qtn_shortcut_already_exists, DialogAction.CANCEL_ACTION),
  SHARE_SHORTCUT_IMPOSSIBLE_TO_CREATE(NULL, NULL, R.string.qtn_impossible_to_create_shortcut, DialogAction.CANCEL_ACTION),
  /**
   * Dialog that appears when an HTTPS error occurs.
   */
  HTTPS_ERROR(R.string.qik_https_error_title, NULL, R.string.qik_https_error_message, DialogAction.CANCEL_ACTION) {
    @Override
    protected void postCustomize(Dialog dialog, Activity activity) {
      // Explicitly allows back-key cancellation after the builder's dialog is created.
      dialog.setCancelable(true);
    }
  },
  PRESETS_LIST(R.string.title_presets_dialog, R.drawable.ic_dialog_alert, NULL),
  USER_NA(R.string.notAvailable, R.drawable.ic_dialog_alert, NULL,
          DialogAction.COMPOSE_ACTION, DialogAction.REJECT_ACTION),
  LOW_NETWORK(R.string.notAvailable, R.drawable.ic_dialog_alert, R.string.low_network,
          DialogAction.COMPOSE_ACTION, DialogAction.REJECT_ACTION),
  MOBILE_DATA(R.string.notAvailable, R.drawable.ic_dialog_alert, R.string.qik_wifi_only_warning,
          DialogAction.COMPOSE_ACTION, DialogAction.REJECT_ACTION),
  UPLOAD_FINISHED(NULL, NULL, R.string.qtn_upload_finished_dialog,
          DialogAction.FINISH_ACTION),
  /**
   * Buttons only; no title, icon or message resources.
   */
  TOGGLE_STAGE_MODE(DialogAction.STAGE_ACTION, DialogAction.REJECT_ACTION),
  /**
   * Compose activity - email/recipient chooser
   */
  RECIPIENT(R.string.compose_dialog_title, NULL, NULL) {
    @Override
    protected int getItemLayout() {
      return android.R.layout.simple_spinner_dropdown_item;
    }

    // The inherited parse fills the list from "list" if present; the recipient-specific click
    // handling then comes from the "contact_datas" array.
    @Override
    void parseDefaultExtras(Dialog dialog, Bundle extras) {
      super.parseDefaultExtras(dialog, extras);
      final String[] dataItems = extras.getStringArray("contact_datas");
      // The picker receives the dialog and the tapped position, and the dialog is dismissed right
      // after.
      setItemClickListener(dialog, new Compose.RecipientPicker(dataItems));
    }
  },
  DELETE_SHORTCUT(NULL, NULL, R.string.qtn_delete_contact, DialogAction.CONFIRM_ACTION, DialogAction.REJECT_ACTION),
  WIFI_REQUIRED(R.string.wifichk_dialog_title, R.drawable.icon, R.string.wifichk_message) {
    @Override
    protected void customize() {
      super.customize();
      // Both buttons are wired to StartupCheckStatus handlers rather than DialogActions: positive
      // exits, negative opens settings. Cancellation is disabled so one of them must be chosen.
      builder.setPositiveButton(R.string.wifichk_exit_button, StartupCheckStatus.WIFI_REQUIRED_EXIT);
      builder.setNegativeButton(R.string.wifichk_settings_button, StartupCheckStatus.WIFI_REQUIRED_SETTINGS);
      builder.setCancelable(false);
    }
  },
  ADD_CONTACT(R.string.addContactDialog_title, R.drawable.ic_dialog_alert, NULL,
          DialogAction.CONFIRM_ACTION, DialogAction.REJECT_ACTION),
  SHARE(R.string.gallery_share_title, NULL, NULL) {
    @Override
    protected int getItemLayout() {
      return R.layout.share_dialog_item;
    }

    @Override
    void parseDefaultExtras(Dialog dialog, Bundle extras) {
      // Does not call super: it needs two parallel arrays, labels in "list" and drawable ids in
      // "networkIcons", and does nothing if either is missing.
      if (isList()) {
        final String[] items = extras.getStringArray("list");
        final int[] networks = extras.getIntArray("networkIcons");
        if (items == null || networks == null) {
          return;  
        }
        ListView listView = findListView(dialog);
        if (listView != null) {
          final Context context = dialog.getContext();
          // The adapter is built on the same item layout and the same labels, but getView fills
          // each row itself so it can show an icon next to the text.
          listView.setAdapter(new ArrayAdapter<String>(dialog.getContext(), R.layout.share_dialog_item, items) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
              ViewHolder holder;
              LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
                // Recycles rows: a new row is inflated and its icon and title views are cached in
                // a ViewHolder tag, while a reused row reads the cached holder back.
                if (convertView == null) {
                  convertView = inflater.inflate(R.layout.share_dialog_item, null);
                  holder = new ViewHolder();
                  holder.icon = (ImageView)convertView.findViewById(R.id.icon);
                  holder.title = (TextView)convertView.findViewById(R.id.title);
                  convertView.setTag(holder);
                } else {
                    holder = (ViewHolder)convertView.getTag();
                }
                // Row i shows items[i] with drawable networks[i], so networkIcons must hold at
                // least as many entries as list.
                Drawable icon = context.getResources().getDrawable(networks[position]);
                holder.title.setText(items[position]);
                holder.icon.setImageDrawable(icon);
              return convertView;
            }

            class ViewHolder {
                ImageView icon;
                TextView title;
            }
        });
        }
      }
    }
  },
  /**
   * No-argument constant with no builder content of its own.
   */
  PREMIUM_PROGRESS,
  SETUP_SOCIAL_NETWORKS(R.string.qtn_qik_sharing, R.drawable.ic_dialog_alert, R.string.set_up_network,
          DialogAction.SOCIAL_ACTION, DialogAction.REJECT_ACTION),
  NOMEDIA_DETECTED(R.string.wifichk_dialog_title, R.drawable.ic_dialog_alert, R.string.nomedia_marker_detected,
          DialogAction.CONFIRM_ACTION, DialogAction.REJECT_ACTION),
  NOMEDIA_REMOVED(R.string.wifichk_dialog_title, R.drawable.ic_dialog_alert, R.string.nomedia_marker_removed,
          DialogAction.CONFIRM_ACTION, DialogAction.REJECT_ACTION),
  REBOOT_TO_PROCEED(R.string.upgraded, R.drawable.ic_dialog_alert, R.string.reboot_to_proceed,
          DialogAction.CANCEL_ACTION);

  /**
   * ordinal()+1, e.g. CONTACT_DATA_LIST is 1 and EMAILS_LIST is 2; reordering constants changes
   * every id, and valueOf(int) depends on this formula.
   */
  public final int id;
  private final static String TAG = Dialogs.class.getSimpleName();
  /**
   * Mutable state on the enum singleton: true until customize() first runs for this constant, then
   * false for the rest of the process.
   */
  boolean lazyInitPending = true;
  protected final int layoutId;
  protected final int titleId;
  protected final int titleImageId;
  protected final int messageId;
  protected final DialogAction positiveAction;
  protected final DialogAction negativeAction;
  /**
   * One builder per constant, created in the constructor and reused by every getDialog() call for
   * that constant, so settings made by customize() persist.
   */
  protected final QikDialogBuilder builder;

  /**
   * Each shorter constructor fills missing resource ids with NULL and missing actions with null,
   * and ends in the full one with the qik_custom_dialog layout.
   */
  Dialogs() {
    this(NULL, NULL, NULL);
  }

  Dialogs(DialogAction positiveAction) {
    this(NULL, NULL, NULL, positiveAction);
  }  
    
  Dialogs(DialogAction positiveAction, DialogAction negativeAction) {
    this(NULL, NULL, NULL, positiveAction, negativeAction);
  }

  Dialogs(int titleId, int titleImageId, int messageId) {
    this(R.layout.qik_custom_dialog, titleId, titleImageId, messageId, null, null);
  }
  
  Dialogs(int titleId, int titleImageId, int messageId,
          DialogAction positiveAction) {
    this(R.layout.qik_custom_dialog, titleId, titleImageId, messageId, positiveAction, null);
  }
  
  Dialogs(int titleId, int titleImageId, int messageId,
          DialogAction positiveAction, DialogAction negativeAction) {
    this(R.layout.qik_custom_dialog, titleId, titleImageId, messageId, positiveAction, negativeAction);
  }

  Dialogs(int layoutId, int titleId, int titleImageId, int messageId,
         DialogAction positiveAction, DialogAction negativeAction) {
    // ordinal() is already valid inside an enum constructor, so the id can be fixed here.
    this.id = ordinal() + 1;
    this.layoutId = layoutId;
    this.titleId = titleId;
    this.titleImageId = titleImageId;
    this.messageId = messageId;
    this.positiveAction = positiveAction;
    this.negativeAction = negativeAction;
    this.builder = new QikCustomDialogBuilder();
  }

  /**
   * Packs a list item index into a bundle.
   * @param item index of the item
   * @return bundle containing the item index
   */
  public static Bundle packItem(int item) {
    Bundle extra = new Bundle();
    // Stored under "item"; nothing in this enum reads that key back.
    extra.putInt("item", item);
    return extra;
  }

  /**
   * Creates and copies values into default extras
   * @param fileName File name of recording
   * @return default extras, doesn't contain any extra dialog details
   */
  public static Bundle packFile(String fileName) {
    // "fileName" is the key DELETE_STREAM.parseDefaultExtras reads to find the stream to delete.
    Bundle extra = new Bundle();
    extra.putString("fileName", fileName);
    return extra;
  }

  /**
   * Pack list items array into a bundle.
   * @param list list of items to display in the dialog
   * @return bundle containing list of items to display in the list dialog.
   *         such bundle (packed into dialog extras) can be used to construct
   *         list dialog which (through normal override mechanism) will get
   *         items set directly to list view
   */
  public static Bundle packList(String[] list) {
    Bundle listBundle = new Bundle();
    // "list" is the key the default and SHARE parsers read the item labels from.
    listBundle.putStringArray("list", list);
    return listBundle;
  }

  /**
   * Fills a list dialog's ListView with the "list" strings, using getItemLayout() rows whose text
   * goes to android.R.id.text1. It does nothing for non-list dialogs, when "list" is absent, or
   * when no ListView is found yet in the dialog's window.
   */
  void parseDefaultExtras(Dialog dialog, Bundle extras) {
    if (isList()) {
      int layoutId = getItemLayout();
      final String[] items = extras.getStringArray("list");
      if (items == null) {
        return;
      }
      ListView listView = findListView(dialog);
      if (listView != null) {
        listView.setAdapter(new ArrayAdapter<String>(dialog.getContext(), layoutId,
                android.R.id.text1, items));
      }
    }
  }

  /**
   * Returns array item layout id or 0.
   * A non-zero value indicates that dialog is anticipated to display a list
   * with the chosen layout.
   * List dialog may override this method.
   * <p/>
   * It is also used for dialog type identification - lists are to be handled in
   * generic manner (event- rather than UI-wise).
   * 
   * @return id of item layout
   */
  protected int getItemLayout() {
    // NULL means "not a list"; list constants override this with a row layout.
    return NULL;
  }

  public boolean isList() {
    return getItemLayout() != NULL;
  }

  /**
   * Searches from the window's decor view; with no window the error is logged and null is passed
   * on, and the View overload then returns null.
   */
  static ListView findListView(Dialog dialog) {
    View view = null;
    Window window = dialog.getWindow();
    if (window != null) {
      view = window.getDecorView();
    }
    if (view == null) {
      Log.e(TAG, "Dialog not initialized: " + dialog);
    }
    return findListView(view);
  }

  /**
   * Depth-first, children in index order; the first ListView met is returned, and null comes back
   * when none exists or the view is null.
   */
  static ListView findListView(View view) {
    if (view instanceof ListView) {
      return (ListView)view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup)view;
      int childCount = group.getChildCount();
      for (int i = 0; i < childCount; ++i) {
        ListView listView = findListView(group.getChildAt(i));
        if (listView != null) return listView;
      }
    }
    return null;
  }

  public static void setItemClickListener(final Dialog dialog, final DialogInterface.OnClickListener clickListener) {
    ListView listView = findListView(dialog);
    // Assumes a ListView is present in the dialog. The client listener runs before dismissal and
    // gets the row position as its "which" argument.
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        clickListener.onClick(dialog, position);
        dialog.dismiss();
      }
    });
  }

  public static Dialogs valueOf(int id) {
    // Reverses id = ordinal()+1: id 1 returns values()[0]. An id of 0 or above the constant count
    // throws ArrayIndexOutOfBoundsException.
    return values()[id - 1];
  }
  /**
   * Creates the dialog.
   *
   * @param activity activity which should be made normal dialogs' owner
   * @return an instance of dialog
   */
  public Dialog getDialog(Activity activity) {
    Dialog dialog;
    // These three branches bypass the builder entirely, so customize() and postCustomize() never
    // run for them.
    if (this.id == RECIPIENT.id) {
      dialog = new Dialog(activity);
      dialog.setContentView(R.layout.selection_dialog);
    } else if (this.id == AUTO_FOCUS.id) {
      // A bare ProgressBar in the AutoFocus style; it cannot be cancelled, so the caller must
      // dismiss it.
      dialog = new Dialog(activity, R.style.AutoFocus);
      dialog.setCancelable(false);
      ProgressBar pb = new ProgressBar(activity);
      ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
      dialog.addContentView(pb, lp);
    } else if (this.id == CALLING.id) {
      //Calling dialog needs no custom dialog
      ProgressDialog progress = new ProgressDialog(activity);
      progress.setIndeterminate(true);
      progress.setMessage(activity.getString(messageId));
      // Cancelling with back runs FINISH_ACTION; outside taps are ignored.
      progress.setOnCancelListener(DialogAction.FINISH_ACTION);
      progress.setCanceledOnTouchOutside(false);
      dialog = progress;
    } else {
      // The builder is filled on the first call only; later calls reuse what it already holds.
      if (lazyInitPending) {
        customize();
      }
      if (isList()) {
        // List dialogs get a fresh AlertDialog with an empty item array, so the AlertDialog
        // supplies a ListView for parseDefaultExtras to fill later; the builder's buttons and
        // message are not used for them.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleId);
        builder.setItems(new String[] {}, null);
        dialog = builder.create();
      } else {
        dialog = builder.getDialog(activity);
      }
      // Runs for both list and builder dialogs, after creation, so overrides can change the
      // finished dialog.
      postCustomize(dialog, activity);
    }
    return dialog;
  }

  /**
   * Returning an empty string makes each link's URL exactly the scheme string passed to
   * Linkify.addLinks.
   */
  static final Linkify.TransformFilter STRIP_LINKS = new Linkify.TransformFilter() {
    public final String transformUrl(Matcher match, String url) {
        return "";
    }
  };
  
  /**
   * Accepts every regex match, so all matched text is linked.
   */
  static final Linkify.MatchFilter MATCH_LINKS = new Linkify.MatchFilter() {
    public final boolean acceptMatch(CharSequence s, int start, int end) {
        return true;
    }
  };

  private static View createAboutPageView(Activity activity) {
    LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View aboutView = inflater.inflate(R.layout.about_layout, null);
    TextView text = (TextView)aboutView.findViewById(R.id.qik_name);
    String appVersion = activity.getString(R.string.app_for);
    String qik = activity.getString(R.string.app_name);
    // With app_for "X" the name line reads "<app_name> for X"; an empty app_for leaves just the
    // app name.
    text.setText(appVersion.length() > 0 ? qik + " for " + appVersion : qik);
    text = (TextView)aboutView.findViewById(R.id.version);
    text.setText(QikUtil.getVersionString());
    text = (TextView)aboutView.findViewById(R.id.terms_of_service);
    // The pattern is the view's own text, so the whole visible label becomes one link whose target
    // is the terms-of-service URL resource.
    Linkify.addLinks(text, Pattern.compile(text.getText().toString()),
      activity.getString(R.string.qtn_terms_of_service_link),
      MATCH_LINKS, STRIP_LINKS);
    text = (TextView)aboutView.findViewById(R.id.privacy_policy);
    // Same technique for the privacy-policy label and its URL resource.
    Linkify.addLinks(text, Pattern.compile(text.getText().toString()),
      activity.getString(R.string.qtn_privacy_policy_link),
      MATCH_LINKS, STRIP_LINKS);
    return aboutView;
  }

  /**
   * Copies each nonzero resource id and non-null action into the builder, with button labels taken
   * from the actions. Overrides must call super.customize(), because clearing lazyInitPending
   * happens only here; otherwise customize() would run again on every getDialog().
   */
  protected void customize() {
    if (titleId != NULL) {
      builder.setTitle(titleId);
    }
    if (titleImageId != NULL) {
      builder.setTitleImage(titleImageId);
    }
    if (messageId != NULL) {
      builder.setMessage(messageId);
    }
    if (positiveAction != null) {
      builder.setPositiveButton(positiveAction.getLabelId(), positiveAction);
    }
    if (negativeAction != null) {
      builder.setNegativeButton(negativeAction.getLabelId(), negativeAction);
    }
    if (isList()) {
    }
    builder.setLayoutId(layoutId);
    lazyInitPending = false;
  }

  /**
   * No-op hook, called once on every dialog built through the builder or as a list.
   */
  protected void postCustomize(Dialog dialog, Activity activity) {
  }
}
