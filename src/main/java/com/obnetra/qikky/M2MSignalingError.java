/*
 * Maps each native signalling error to the CallFinishReasons code recorded when the call ends.
 * Because the engine sends ordinals, reordering or inserting constants changes the meaning of
 * every later code; for example, code M2M_USER_DOES_NOT_EXIST + 3 gives INCOMPATIBLE_CODECS.
 * Several errors share a reason, such as both timeouts.
 */
package com.obnetra.qikky;

import com.obnetra.android.metrics.cdr.CallFinishReasons;

/**
 * Call-signalling error reported by the native engine by ordinal (onM2MSignallingError). The order
 * follows the QikEngine.M2M_* message codes: ordinal = code - M2M_USER_DOES_NOT_EXIST.
 */
public enum M2MSignalingError {
	USER_NOT_EXISTS(CallFinishReasons.ABORT_REASON_USER_NOT_EXIST),
	INCOMING_CALL_TIMEOUT(CallFinishReasons.ABORT_REASON_TIMEOUT),
	OUTGOING_CALL_TIMEOUT(CallFinishReasons.ABORT_REASON_TIMEOUT),
	INCOMPATIBLE_CODECS(CallFinishReasons.DECLINE_REASON_CODECS_MISSMATCH),
	REMOTE_INCOMPATIBLE_CODECS(CallFinishReasons.DECLINE_REASON_CODECS_MISSMATCH),
	REMOTE_BUSY(CallFinishReasons.DECLINE_REASON_CALL_IN_PROGRESS),
	REMOTE_POOR_NET(CallFinishReasons.DECLINE_REASON_POOR_NETWORK),
	REMOTE_UNKNOWN(CallFinishReasons.UNHANDLED_REASON);

	private final int declineReason;

	private M2MSignalingError(int declineReason) {
		this.declineReason = declineReason;
	}

	/** The CallFinishReasons code recorded for a call that ends with this error. */
	public int getDeclineReason() {
		return declineReason;
	}
}
