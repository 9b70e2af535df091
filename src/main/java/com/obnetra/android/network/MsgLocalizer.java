/*
 * Turns a numeric server notification code into a string taken from the app's resources. Codes it
 * does not know fall back to the server's own text. Codes 111, 112 and 114 fill a resource pattern
 * with a network name picked out of the server message. Codes 121 and 122 strip the placeholder
 * instead. Registration errors map to a few fixed messages, some of which insert a field label.
 */
package com.obnetra.android.network;

import android.content.Context;

import com.obnetra.android.R;
import com.obnetra.android.utilities.QLog;

/**
 * @see SignallingConfig 
 */

public class MsgLocalizer {
	
	private static final String TAG = "MsgLocalizer";
	
    private static final int SRV_BANNED_BY_QIK          = 5;
    private static final int SRV_SHARE_PREFERENCE       = 112;
    private static final int SRV_SUCCESS_SHARED_ON      = 111;
    private static final int SRV_CANT_SHARE_ON          = 114;
    private static final int SRV_NOT_HAVE_SETUP         = 115;
    private static final int SRV_SUCCESS_SHARED         = 121;
    private static final int SRV_CANT_SHARE             = 122;

	/**
	 * Registration error codes. Seven of them share one invalid-username message, while the
	 * "exists" codes name the clashing field.
	 */
	private static final int SRV_ERROR_INVALID_NAME_OR_PASS  =  210;
	private static final int SRV_ERROR_INVALID_NAME          =  211; 
	private static final int SRV_ERROR_TOO_LONG_NAME         =  212;
	private static final int SRV_ERROR_NAME_EXIST            =  213;
	private static final int SRV_ERROR_BLANK_NAME            =  214;
	private static final int SRV_ERROR_BLANK_PASS            =  220;
	private static final int SRV_ERROR_FAILED_PASS           =  221;
	private static final int SRV_ERROR_TOO_LONG_PASS         =  222;
	private static final int SRV_ERROR_PHONE_NUM_EXIST       =  230;
	private static final int SRV_ERROR_EMAIL_EXIST           =  250;
	private static final int SRV_ERROR_EMAIL_INVALID         =  251;
	
	/**
	 * Removes every %s, then at most one trailing space, then at most one trailing colon. For
	 * example, "Shared on: %s" becomes "Shared on: ", then "Shared on:", then "Shared on". A
	 * string without %s comes back unchanged.
	 */
	private static String removeFormat(String message) {
		if ( message.contains("%s") ) {
			message = message.replaceAll("%s", "");
			if ( message.endsWith(" ") ) message = message.substring(0, message.length()-1);
			if ( message.endsWith(":") ) message = message.substring(0, message.length()-1);
		}
		return message;
	}
	
	/**
	 * The name is chosen by substrings of the lowercased server text, tested in order, so the
	 * first match wins; "Scheduled for upload" gives YouTube. With no match, the %s is filled with
	 * an empty string. A null network throws NullPointerException.
	 */
	private static String fillShareNetwork(String pattern, String network) {
		String message = null;
		if ( network.toLowerCase().contains("facebook") ) message = String.format(pattern, "Facebook");
		else if ( network.toLowerCase().contains("twitter") || 
				  network.toLowerCase().contains("twitt") ||
				  network.toLowerCase().contains("tweet") ) message = String.format(pattern, "Twitter");
		else if ( network.toLowerCase().contains("youtube") ||
                  network.toLowerCase().contains("scheduled for upload") ) message = String.format(pattern, "YouTube");
		else message = String.format(pattern, "");
		return message;
	}
	
	
	/**
	 * User-friendly server notification
	 * @param context
	 * @param code  - server notification code
	 * @param msg   - server notification message
	 * @return user-friendly message
	 */
	public static String getMessage(Context context, int code, String msg) {
		
		// Starting from the server text means any code not listed in the switch returns msg as
		// given, which may be null.
		String message = msg;
		
		switch ( code ) {
		case SRV_BANNED_BY_QIK:
			message = context.getString(R.string.srv_banned_by_qik);
			break;
		case SRV_SHARE_PREFERENCE: 
			message = fillShareNetwork(context.getString(R.string.srv_share_preference), msg);
			break;
	    case SRV_SUCCESS_SHARED_ON:
	    	message = fillShareNetwork(context.getString(R.string.srv_successfully_shared_on), msg);
	    	break;
	    case SRV_CANT_SHARE_ON:
	    	message = fillShareNetwork(context.getString(R.string.srv_cant_be_shared_on), msg);
	    	break;
	    case SRV_NOT_HAVE_SETUP:
	    	message = context.getString(R.string.srv_not_have_set_up);
		    break;
	    case SRV_SUCCESS_SHARED:
	    	message = removeFormat(context.getString(R.string.srv_successfully_shared));
	    	break;
	    case SRV_CANT_SHARE:
	    	message = removeFormat(context.getString(R.string.srv_cant_be_shared));
	    	break;    
		case SRV_ERROR_INVALID_NAME_OR_PASS:
		case SRV_ERROR_INVALID_NAME:
		case SRV_ERROR_TOO_LONG_NAME:
		case SRV_ERROR_BLANK_NAME:
		case SRV_ERROR_BLANK_PASS: 				
		case SRV_ERROR_FAILED_PASS:
		case SRV_ERROR_TOO_LONG_PASS:
		     message = context.getString(R.string.srv_invalid_username);
		     break;
		case SRV_ERROR_NAME_EXIST:
			 // Fills the shared "exists" pattern with the localized label of the field that
			 // clashes.
			 message = String.format(context.getString(R.string.srv_smth_exists), context.getString(R.string.Registration_List_Field_Name_User_Name));
			 break;
		case SRV_ERROR_PHONE_NUM_EXIST:
			 message = String.format(context.getString(R.string.srv_smth_exists), context.getString(R.string.Registration_List_Field_Name_Phone));
			 break;
		case SRV_ERROR_EMAIL_EXIST:
			 message = String.format(context.getString(R.string.srv_smth_exists), context.getString(R.string.Registration_List_Field_Name_EMail));
			 break;
		case SRV_ERROR_EMAIL_INVALID:
			 message = context.getString(R.string.rls_error_text);
			 break;
		}
		
		// Logs the code together with the final text, including fallbacks, at verbose level.
		QLog.v(TAG, "GetMessage> " + code + " -> " + message);
		return message;
	}
}
