/*
 * Integer codes for why a call ended, plus toString, which maps each code to the text that
 * CallDetailsRecord sends as its teardown reason. The codes fall in bands: -1 means no reason yet,
 * 0 to 7 are declines, 10 to 16 and 25 to 26 cancels, 20 to 24 and 27 aborts, and 30 an unhandled
 * client error. CallDetailsRecord compares against INVALID_REASON to tell whether a call has
 * finished, and against CANCEL_REASON_OTHER_PARTY_HANGUP to decide which side tore it down.
 */
package com.obnetra.android.metrics.cdr;

public class CallFinishReasons {

    /**
     * The value a record holds before onCallFinish; toString turns it into "unknown_-1".
     */
    public static final int INVALID_REASON = -1;

    public static final int DECLINE_REASON_USER_DECLINE = 0;
    public static final int DECLINE_REASON_POOR_NETWORK = 1;
    public static final int DECLINE_REASON_CODECS_MISSMATCH = 2;
    public static final int DECLINE_REASON_CALL_IN_PROGRESS = 3;
    public static final int DECLINE_REASON_CELL_CALL_IN_PROGRESS = 4;
    public static final int DECLINE_REASON_PRIVACY = 5;
    public static final int DECLINE_REASON_ACCEPTED_ON_OTHER_PHONE = 6;
    public static final int DECLINE_REASON_OTHER_USER = 7;

    // Same value as DECLINE_REASON_ACCEPTED_ON_OTHER_PHONE
    public static final int DECLINE_REASON_ALREADY_ACCEPTED = 6;

    public static final int CANCEL_REASON_USER_HANGUP = 10;
    /**
     * The only code for which CallDetailsRecord records this device as not the teardown initiator.
     */
    public static final int CANCEL_REASON_OTHER_PARTY_HANGUP = 11;
    public static final int CANCEL_REASON_MEDIA_TIMEOUT = 12;
    public static final int CANCEL_REASON_SERVER_GONE = 13;
    public static final int CANCEL_REASON_NETWORK_GONE = 14;
    /**
     * 15 and 16 have no case in toString, so they serialize as "unknown_15" and "unknown_16".
     */
    public static final int CANCEL_REASON_AUDIO_FOCUS_LOSS = 15;
    public static final int CANCEL_REASON_HARNESS_TEST_HANGUP = 16;
    /**
     * Numbered 25, after the abort codes, though named as a cancel; the bands are grouped by name,
     * not by range.
     */
    public static final int CANCEL_REASON_MEDIA_TIMEOUT_INITIAL = 25;

    public static final int CANCEL_REASON_LATE_TO_THE_PARTY = 26;

    public static final int ABORT_REASON_USER = 20;
    public static final int ABORT_REASON_TIMEOUT = 21;
    public static final int ABORT_REASON_USER_NOT_EXIST = 22;

    public static final int ABORT_REASON_NO_SERVER = 23;
    public static final int ABORT_REASON_NO_NETWORK = 24;

    public static final int ABORT_REASON_USER_IMPLICIT = 27;

    public static final int UNHANDLED_REASON = 30;
    
    //----------------------------------------------------------------

    public static String toString(int code) {
        String resStr;

        // Case labels must be distinct, so value 6 has one case, reached by both
        // DECLINE_REASON_ACCEPTED_ON_OTHER_PHONE and DECLINE_REASON_ALREADY_ACCEPTED, and both
        // give "already_accepted".
        switch (code) {
            case DECLINE_REASON_USER_DECLINE:
                resStr = "user_decline";
                break;
            case DECLINE_REASON_POOR_NETWORK:
                resStr = "rejected_poor_network";
                break;
            case DECLINE_REASON_CODECS_MISSMATCH:
                resStr = "rejected_codec_mismatch";
                break;
            case DECLINE_REASON_CALL_IN_PROGRESS:
                resStr = "rejected_call_in_progress";
                break;
            case DECLINE_REASON_CELL_CALL_IN_PROGRESS:
                resStr = "rejected_cell_call_in_progress";
                break;
            case DECLINE_REASON_PRIVACY:
                resStr = "rejected_privacy_declined";
                break;
            case DECLINE_REASON_ACCEPTED_ON_OTHER_PHONE:
                resStr = "already_accepted";
                break;
            case DECLINE_REASON_OTHER_USER:
                resStr = "other_user_decline";
                break;
            //------------------------------------------------------
            case CANCEL_REASON_USER_HANGUP:
                resStr = "user_hang_up";
                break;
            case CANCEL_REASON_OTHER_PARTY_HANGUP:
                resStr = "conversation_end";
                break;
            case CANCEL_REASON_MEDIA_TIMEOUT:
                resStr = "media_timeout";
                break;
            case CANCEL_REASON_MEDIA_TIMEOUT_INITIAL:
                resStr = "media_timeout_initial";
                break;
            case CANCEL_REASON_SERVER_GONE:
                resStr = "server_gone";
                break;
            case CANCEL_REASON_NETWORK_GONE:
                resStr = "network_gone";
                break;
            //------------------------------------------------------
            case ABORT_REASON_USER:
                resStr = "user_abort";
                break;
            case ABORT_REASON_TIMEOUT:
                resStr = "timeout";
                break;
            case ABORT_REASON_USER_NOT_EXIST:
                resStr = "invalid_user";
                break;

            case ABORT_REASON_NO_SERVER:
                resStr = "no_server";
                break;
            case ABORT_REASON_NO_NETWORK:
                resStr = "no_network";
                break;

            //------------------------------------------------------
            case UNHANDLED_REASON:
                resStr = "client_unhandled_error";
                break;
                
            case CANCEL_REASON_LATE_TO_THE_PARTY:
                resStr = "late_to_the_party";
                break;
                
            case ABORT_REASON_USER_IMPLICIT:
                resStr = "user_abort_implicit";
                break;
                
            // Codes without a case keep their number in the text, so 99 gives "unknown_99" and the
            // method never fails.
            default:
                resStr = "unknown_" + Integer.toString(code);
                break;
        }

        return resStr;
    }
}
