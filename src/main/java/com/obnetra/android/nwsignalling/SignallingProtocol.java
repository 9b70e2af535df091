/*
 * Shared numeric and string constants for a binary signalling protocol and its JSON payloads, with
 * no logic of its own. Integer opcodes name requests and responses, integer element ids tag the
 * fields inside a message, and the string constants are JSON keys and values used by stream,
 * activation and response messages. Several groups reuse the same numbers, so a value means
 * something only together with the group or message it is read in. Callers compare raw ints
 * against these fields, so changing a value changes what is sent and how replies are matched.
 */
package com.obnetra.android.nwsignalling;

public class SignallingProtocol
{
	/**
	 * Every response opcode has bit 0x8000 set, and every request opcode below keeps that bit
	 * clear, so a test such as (opcode & 0x8000) != 0 tells a reply from a request. OK is 0x8000
	 * and each error code counts up from it.
	 */
	public static final int OPCODE_RES_OK = 0x8000;
	public static final int OPCODE_RES_AUTH_FAILED = 0x8001;
	public static final int OPCODE_RES_UPDATE_REQUIRED = 0x8002;
	public static final int OPCODE_RES_STREAM_DOES_NOT_EXIST = 0x8003;
	public static final int OPCODE_RES_INVALID_PROTOCOL = 0x8004;
	public static final int OPCODE_RES_INVALID_OPCODE = 0x8005;
	public static final int OPCODE_RES_MALFORMED_PACKET = 0x8006;
	public static final int OPCODE_RES_REQUEST_UNEXPECTED = 0x8007;
	public static final int OPCODE_RES_SERVER_ERROR = 0x8008;
	public static final int OPCODE_RES_ACTIVATION_FAILED = 0x8009;
	public static final int OPCODE_RES_ASSET_INCOMPLETE = 0x800C;

	public static final int OPCODE_RES_ASSET_DELETED = 0x800D;

	/**
	 * The two log opcodes have the same values as SESSION_START (0) and SESSION_END (1), so a bare
	 * 0 or 1 cannot be read back as one name without knowing which kind of message is being
	 * handled.
	 */
	public static final int OPCODE_LOG_STRING = 0x0000;
	public static final int OPCODE_LOG_STRING_EOL = 0x0001;
	public static final int OPCODE_SESSION_START = 0x0000;
	public static final int OPCODE_SESSION_END = 0x0001;
	public static final int OPCODE_STREAM_START = 0x0002;
	public static final int OPCODE_STREAM_END = 0x0003;
	public static final int OPCODE_STREAM_ATTRIBUTES = 0x0004;
	public static final int OPCODE_DEVICE_REPORT = 0x0005;
	public static final int OPCODE_UPDATE_AVAILABLE = 0x0006;
	public static final int OPCODE_ACTIVATE = 0x0007;
	public static final int OPCODE_PING = 0x0008;
	public static final int OPCODE_GENERIC_MESSAGE = 0x0009;
	public static final int OPCODE_DELIVERY_REPORT_REQUEST = 0x000B;
	public static final int OPCODE_FILE_START = 0x000C;
	public static final int OPCODE_FILE_STOP = 0x000D;
	public static final int OPCODE_ADD_ASSET_TO_EDIT = 0x000E;
	public static final int OPCODE_ANONYMOUS_GENERIC_MESSAGE = 0x0010;
	public static final int OPCODE_CLOSE_ASSET_CONDITIONALLY = 0x0012;

	/**
	 * URI, LOG_STRING, LOG_STRING_BLOB and DEVICE_ID all use element id 0, so these ids stay
	 * distinct only within the message type that carries them.
	 */
	public static final int ELEMENT_URI = 0x0000;
	public static final int ELEMENT_LOG_STRING = 0x0000;
	public static final int ELEMENT_LOG_STRING_BLOB = 0x0000;
	public static final int ELEMENT_USER_PHONE = 0x0001;
	public static final int ELEMENT_USER_NAME = 0x000C;
	public static final int ELEMENT_USER_CODE = 0x0002;
	public static final int ELEMENT_DEVICE_ID = 0x0000;
	public static final int ELEMENT_CLIENT_SW_VERSION = 0x0003;
	public static final int ELEMENT_CLIENT_PLATFORM = 0x0004;
	public static final int ELEMENT_CLIENT_APP_CYCLE = 0x0008;
	public static final int ELEMENT_DOWNLOAD_URL = 0x0005;
	public static final int ELEMENT_SESSION_UUID = 0x0007;
	public static final int ELEMENT_DEVICE_UNIQUE_STRING = 0x000B;
	public static final int ELEMENT_DEVICE_MODEL = 0x000E;
	public static final int ELEMENT_SERVER_CAPS = 0x000A;
	public static final int ELEMENT_CLIENT_CAPS = 0x0009;
	public static final int ELEMENT_STREAM_ID = 0x0010;
	public static final int ELEMENT_STREAM_UUID = 0x0011;
	public static final int ELEMENT_STREAM_ATTRIBUTE = 0x0014;
	public static final int ELEMENT_STREAM_DELIVERY_REPORT = 0x0018;
	public static final int ELEMENT_TRANSMITTER_TZ = 0x0013;
	public static final int ELEMENT_NOT_LIVE_STREAM = 0x0015;
	public static final int ELEMENT_TIME = 0x0012;
	public static final int ELEMENT_CONTENT_TYPE = 0x001A;
	public static final int ELEMENT_FILE_NAME = 0x001C;
	public static final int ELEMENT_SHORT_ASSET_ID = 0x001B;
	public static final int ELEMENT_BI_DATALINK_TYPE_STR = 0x0092;
	public static final int ELEMENT_BI_DEVICE_OS_VERSION = 0x0093;
	public static final int ELEMENT_BI_GSM_MCC = 0x0090;
	public static final int ELEMENT_BI_GSM_MNC = 0x0091;

	/**
	 * Audio and video attributes sit in their own id blocks, 0x0030 to 0x0037 for audio and 0x0020
	 * to 0x0028 for video.
	 */
	public static final int ELEMENT_AUDIO_CODEC = 0x0030;
	public static final int ELEMENT_AUDIO_CLOCK_NUM = 0x0033;
	public static final int ELEMENT_AUDIO_CLOCK_DENUM = 0x0034;
	public static final int ELEMENT_AUDIO_AUX_DATA = 0x0035;
	public static final int ELEMENT_AUDIO_CHANNELS = 0x0036;
	public static final int ELEMENT_AUDIO_SAMPLE_RATE = 0x0037;

	/**
	 * These are values carried inside an ELEMENT_AUDIO_CODEC element, not element ids, so they
	 * overlap the element numbers above.
	 */
	public static final int ELEMENT_AUDIO_CODEC_AMR_NB = 0x0000;
	public static final int ELEMENT_AUDIO_CODEC_AMR_WB = 0x0001;
	public static final int ELEMENT_AUDIO_CODEC_AAC = 0x0002;

	public static final int ELEMENT_VIDEO_CODEC = 0x0020;
	public static final int ELEMENT_VIDEO_HSIZE = 0x0021;
	public static final int ELEMENT_VIDEO_VSIZE = 0x0022;
	public static final int ELEMENT_VIDEO_CLOCK_NUM = 0x0023;
	public static final int ELEMENT_VIDEO_CLOCK_DENUM = 0x0024;
	public static final int ELEMENT_VIDEO_AUX_DATA = 0x0025;
	public static final int ELEMENT_VIDEO_ROTATION_ANGLE = 0x0028;

	/**
	 * Values for an ELEMENT_VIDEO_CODEC element, not element ids; MPEG4 is 0, and 3GPP at 0x1000
	 * lies well apart from the small codec numbers.
	 */
	public static final int ELEMENT_VIDEO_CODEC_H263 = 0x0001;
	public static final int ELEMENT_VIDEO_CODEC_H264 = 0x0002;
	public static final int ELEMENT_VIDEO_CODEC_MPEG4 = 0x0000;
	public static final int ELEMENT_VIDEO_CODEC_3GPP = 0x1000;

	public static final int ELEMENT_DONT_INVALIDATE_SHORT_IDS = 0x000D;
	
	/**
	 * Value 1 is the same as ELEMENT_USER_PHONE, so the two can only be told apart by the message
	 * they appear in.
	 */
	public static final int ELEMENT_JSON_PARAMS = 1;

	public static final int ELEMENT_EDIT_UUID =	0x0050;

	public static final int ELEMENT_STREAM_PAUSE = 0x0019;

	public static final int ELEMENT_GENERIC_PARAM = 0x0006;

	/**
	 * Key and value strings for stream attributes: "privacy" takes either PRIVACY_SELF or
	 * PRIVACY_ALL as its value.
	 */
	public static final String STREAM_ATTRIBUTE_TITLE = "title";
	public static final String STREAM_ATTRIBUTE_PRIVACY = "privacy";
	public static final String STREAM_ATTRIBUTE_PRIVACY_SELF = "self";
	public static final String STREAM_ATTRIBUTE_PRIVACY_ALL = "all";

	/**
	 * JSON keys and values for activation requests; the METHOD_* strings are the values given
	 * under the "method" key and pick which operation the request asks for.
	 */
	public static final String ACTIVATION_ATTRIBUTE_PHONE_NUMBER = "phone_number";
	public static final String ACTIVATION_ATTRIBUTE_LOGIN = "login";
	public static final String ACTIVATION_ATTRIBUTE_PASSWORD = "password";
	public static final String ACTIVATION_ATTRIBUTE_EMAIL = "user_email";
	public static final String ACTIVATION_ATTRIBUTE_METHOD = "method";
	public static final String ACTIVATION_ATTRIBUTE_METHOD_NEW_USER = "register_new_user";
	public static final String ACTIVATION_ATTRIBUTE_METHOD_EXISTING_USER = "register_existing_user";
	public static final String ACTIVATION_ATTRIBUTE_METHOD_DELETE = "delete";
	public static final String ACTIVATION_ATTRIBUTE_METHOD_SHARE = "share";
	public static final String ACTIVATION_ATTRIBUTE_METHOD_AUTO = "auto";
	public static final String ACTIVATION_ATTRIBUTE_METHOD_GET_LOCATION_PRECISION = "get_default_user_location_setting";
	public static final String ACTIVATION_ATTRIBUTE_METHOD_SET_LOCATION_PRECISION = "set_default_user_location_setting";
	public static final String ACTIVATION_ATTRIBUTE_METHOD_GET_USER_INFO = "get_user_info";
	public static final String ACTIVATION_ATTRIBUTE_METHOD_SHARE_BY_EMAIL = "send_share_link_by_email";
	public static final String ACTIVATION_ATTRIBUTE_METHOD_SHARE_BY_SMS = "send_share_link_by_sms";
	public static final String ACTIVATION_ATTRIBUTE_METHOD_GET_ALL_NETWORKS = "get_all_networks";
	public static final String ACTIVATION_ATTRIBUTE_METHOD_SET_PRIVACY = "set_privacy";
	public static final String ACTIVATION_ATTRIBUTE_METHOD_NETWORK = "network";
	public static final String ACTIVATION_ATTRIBUTE_METHOD_OPT_MESSAGE = "optMessage";
	public static final String ACTIVATION_ATTRIBUTE_VALID_PHONE_NUMBER = "valid_phone_number";
	public static final String ACTIVATION_ATTRIBUTE_LOCALE = "locale";

	/**
	 * NETWORK_ATTRIBUTE holds the same text as ACTIVATION_ATTRIBUTE_METHOD_NETWORK, and
	 * TITLE_ATTRIBUTE the same as STREAM_ATTRIBUTE_TITLE.
	 */
	public static final String NETWORK_ATTRIBUTE = "network";

	public static final String DESCRIPTION_ATTRIBUTE = "description";
	public static final String TITLE_ATTRIBUTE = "title";
	public static final String TAG_ATTRIBUTE = "tag";
	public static final String TWITTER_ATTRIBUTE = "twitter";

	/**
	 * Keys expected in a JSON response: KEY_CODE is compared against VALUE_OK or VALUE_ERROR, and
	 * the message and profile URL keys carry the details.
	 */
	public static final String KEY_CODE = "code";
	public static final String KEY_RESPONSE = "response";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_USER_PROFILE_URL = "user_profile_url";

	public static final String VALUE_OK = "ok";
	public static final String VALUE_ERROR = "error";
	
	/**
	 * Capability flags are single bits, so a set is built with bitwise OR and tested with AND; for
	 * example PING | MEDIA_ACK is 0x0030, and (0x0030 & CAPABILITY_PING) != 0 is true.
	 */
	public static final int CAPABILITY_SERVER_CAPS = 0x0001;
	public static final int CAPABILITY_EXPLICIT_MUTE = 0x0002;
	public static final int CAPABILITY_VIEWERS_CNT = 0x0004;
	public static final int CAPABILITY_SERVER_LIST = 0x0008;
	public static final int CAPABILITY_MEDIA_ACK = 0x0010;
	public static final int CAPABILITY_PING = 0x0020;
	public static final int CAPABILITY_USER_NAME = 0x0040;
	public static final int CAPABILITY_MEDIA_GRP_ACK = 0x0100;
	public static final int CAPABILITY_ASSET_COMPLETION_STATUS = 0x0200;
	public static final int CAPABILITY_SERVER_TIME = 0x0400;
	public static final int CAPABILITY_CHAT_MSG = 0x0800;
}
