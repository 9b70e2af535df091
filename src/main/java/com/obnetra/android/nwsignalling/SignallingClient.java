/*
 * Builds outgoing Packet objects for the mobile signalling, logging and performance protocols;
 * nothing here sends them. Each create method assembles an ordered set of Elements, such as UUID
 * or short asset descriptors, typed values and key/value MapElements. It wraps them with a
 * protocol id, an opcode and a reference id. The only shared state is the reference-id counter.
 * Every builder takes the next id from the synchronized incRefId, except the registration packet,
 * which carries a fixed reserved id. Many requests share OPCODE_GENERIC_MESSAGE and differ only in
 * their map entries, often a "method" entry.
 */
package com.obnetra.android.nwsignalling;

import android.text.TextUtils;

import com.obnetra.android.network.ParsedRLE;
import com.obnetra.android.nwprotocols.BlobElement;
import com.obnetra.android.nwprotocols.ByteElement;
import com.obnetra.android.nwprotocols.Element;
import com.obnetra.android.nwprotocols.FlagElement;
import com.obnetra.android.nwprotocols.IntegerElement;
import com.obnetra.android.nwprotocols.MapElement;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.Protocols;
import com.obnetra.android.nwprotocols.ShortElement;
import com.obnetra.android.nwprotocols.StringElement;
import com.obnetra.android.nwprotocols.UuidElement;
import com.obnetra.android.utilities.PhoneInfo;
import com.obnetra.android.utilities.QikUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Each instance counts reference ids on its own, so two instances hand out the same sequence
 * starting from 0.
 */
public class SignallingClient {
    /**
     * Both reserved ids have the top bit set, so as ints they are negative. The counter starts at
     * 0 and only reaches them after wrapping past Integer.MAX_VALUE.
     */
    public final static int SPECIAL_REF_ID_GET_ALL_NETWORKS=0xcafe0001;
    public final static int SPECIAL_REF_ID_ACTIVATION_PACKET=0xcafe0002;
    /**
     * Next reference id to hand out; it is read and advanced only inside incRefId.
     */
    protected int mRefId=0;

    public Packet createLogPacket(String logString) {
        // The log text travels as one StringElement under the logging protocol rather than the
        // signalling one.
        StringElement dataElement = new StringElement(SignallingProtocol.ELEMENT_LOG_STRING, logString);
        return new Packet(Protocols.PROTO_MOBILE_LOGGING, SignallingProtocol.OPCODE_LOG_STRING_EOL,
            incRefId(), dataElement);
    }

    public Packet createSetPrivacyRequest(UuidElement ssGuid, String privacy) {
        // The guid comes first, then the method entry, then the privacy value.
        Element [] elements = new Element[3];
        elements[0] = ssGuid;
        elements[1] = new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "method",
            "set_privacy");
        elements[2] = new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "privacy", privacy);

        return new Packet(Protocols.PROTO_MOBILE_SIGNALING,
            SignallingProtocol.OPCODE_GENERIC_MESSAGE, incRefId(), elements);
    }

    public Packet createSetPropertyRequest(UuidElement ssGuid, String key, String value) {
        Element [] elements = new Element[2];
        elements[0] = ssGuid;
        // The key and value pass through unchanged, with no method entry, so the caller decides
        // what the generic message carries.
        elements[1] = new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, key, value);

        return new Packet(Protocols.PROTO_MOBILE_SIGNALING,
            SignallingProtocol.OPCODE_GENERIC_MESSAGE, incRefId(), elements);
    }

    public Packet createGenericRequest(String key, String value) {
        Element [] elements = new Element[1];
        // Carries no guid, only the one caller-given key/value pair.
        elements[0] = new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, key, value);

        return new Packet(Protocols.PROTO_MOBILE_SIGNALING,
            SignallingProtocol.OPCODE_GENERIC_MESSAGE, incRefId(), elements);
    }

    public Packet createLocationRequest(String scaleString, UuidElement ssGuid, String locationLat, String locationLng,
            String precision, String time) {
        // scaleString is read two characters at a time as hex bytes, and each byte v turns scale
        // into 2*scale + v, starting from 1. For "0A03": 1, then 2+10 = 12, then 24+3 = 27. An
        // empty string keeps 1. An odd length makes charAt(i+1) throw
        // StringIndexOutOfBoundsException, a non-hex pair throws NumberFormatException, and long
        // strings overflow int.
        int scale = 1;
        for (int i=0; i < scaleString.length(); i +=2) {
            int value = Integer.parseInt(new String(new char[]{ scaleString.charAt(i), scaleString.charAt(i+1)}), 16);
            scale = (scale << 1) + value;
        }

        // The scale passes through float before the multiply, so scales above 2^24 are rounded.
        float fscale = scale;

        // Coordinates must parse as doubles, or NumberFormatException is thrown. They are
        // multiplied by the scale and sent as Double.toString text, so with scale 27 a latitude of
        // "1.5" goes out as "40.5".
        double tmp = Double.parseDouble(locationLat);
        locationLat = Double.toString(tmp * fscale);

        tmp = Double.parseDouble(locationLng);
        locationLng = Double.toString(tmp * fscale);

        Element [] elements = new Element[7];
        elements[0] = ssGuid;
        // Uses a "command" key with "lc" instead of a "method" entry, and fixes "version" at "2";
        // precision and time pass through unscaled.
        elements[1] = new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "command", "lc");
        elements[2] = new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "lt", locationLat);
        elements[3] = new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "lg", locationLng);
        elements[4] = new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "precision", precision);
        elements[5] = new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "version", "2");
        elements[6] = new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "time", time);

        return new Packet(Protocols.PROTO_MOBILE_SIGNALING,
            SignallingProtocol.OPCODE_GENERIC_MESSAGE, incRefId(), elements);
    }

    public Packet createShareRequest(UuidElement ssGuid, String network, String optMessage) {
        ArrayList<Element> listElements = new ArrayList<Element>();

        listElements.add(ssGuid);
        listElements.add(new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "method",
            "share"));
        listElements.add(new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "network", network));

        // An empty message is treated like null and left out.
        if (optMessage != null && optMessage.length() > 0) {
            listElements.add(new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "optMessage", optMessage));
        }

        return new Packet(Protocols.PROTO_MOBILE_SIGNALING,
            SignallingProtocol.OPCODE_GENERIC_MESSAGE, incRefId(), listElements);
    }

    public Packet createUploadPerfomanceDataRequest(String rawData) {
        ArrayList<Element> listElements = new ArrayList<Element>();

        // Perf data uses plain element names 0 and 1 and opcode 1 under the performance protocol,
        // with a fixed label string ahead of the raw data.
        listElements.add(new StringElement(0, "client.perf_data"));
        listElements.add(new StringElement(1, rawData));

        return new Packet(Protocols.PROTO_MOBILE_PERF,
                1, incRefId(), listElements);
    }

    public Packet createShareBySMSRequest(UuidElement ssGuid, String senderName, String recipients, String mcc) {
        ArrayList<Element> listElements = new ArrayList<Element>();

        listElements.add(ssGuid);
        listElements.add(new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "method",
                "send_share_link_by_sms"));
        listElements.add(new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "recipients", recipients));
        listElements.add(new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "senderName", senderName));

        // Only null leaves out the mcc; an empty string is still sent.
        if (mcc != null) {
            listElements.add(new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "mcc", mcc));
        }
        
        return new Packet(Protocols.PROTO_MOBILE_SIGNALING,
            SignallingProtocol.OPCODE_GENERIC_MESSAGE, incRefId(), listElements);
    }

    public Packet createDeleteRequest(UuidElement ssGuid) {
        ArrayList<Element> listElements = new ArrayList<Element>();

        listElements.add(ssGuid);
        listElements.add(new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "method",
            "delete"));

        return new Packet(Protocols.PROTO_MOBILE_SIGNALING,
            SignallingProtocol.OPCODE_GENERIC_MESSAGE, incRefId(), listElements);
    }

    private synchronized int incRefId() {
        // Returns the value held before the increment. Because the method is synchronized, two
        // threads on one instance cannot take the same value from one increment. The reserved-id
        // check below looks at the advanced counter, not at the id being returned.
        int id = mRefId;

        ++mRefId;
        // Skip the reference ids reserved for special packets.
        switch (mRefId) {
        // A nested call advances the counter again, and its result replaces id. Java's intrinsic
        // lock is reentrant, so this recursion inside the synchronized method does not block
        // itself.
        case SPECIAL_REF_ID_ACTIVATION_PACKET:
        case SPECIAL_REF_ID_GET_ALL_NETWORKS: {
            id = incRefId();
        }
            break;
        }

        return id;
    }

    public Packet createODRRequest(String existingOSS,
            String phoneNumber,
            String userEmail,
            String login,
            String password,
            boolean registerExisting) {

        ArrayList<Element> listElements = new ArrayList<Element>();

        // Both branches start with the device string and a method entry, but then differ in order.
        // Existing users send login and password before the phone entry. New users send locale, an
        // optional email and the phone entry first, with login and password last.
        if (registerExisting) {
            listElements.add(new StringElement(SignallingProtocol.ELEMENT_DEVICE_UNIQUE_STRING, existingOSS));
            listElements.add(new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "method",
                    "register_existing_user"));

            listElements.add(new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "login", login));
            listElements.add(new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "password", password));

            // The phone key depends on the system number. If it is longer than 5 characters, the
            // caller's number goes out as "valid_phone_number"; otherwise it goes as
            // "phone_number", so a system number of "12345" picks the latter. A null phoneNumber
            // sends neither key.
            String phoneFromSystem = QikUtil.getPhoneNumber();

            if (phoneFromSystem != null && phoneFromSystem.length() > 5) {
                if (phoneNumber != null) {
                    listElements.add(
                            new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "valid_phone_number",
                                    phoneNumber));
                }
            } else {
                if (phoneNumber != null) {
                    listElements.add(
                            new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "phone_number",
                                    phoneNumber));
                }
            }
        } else {

            listElements.add(new StringElement(SignallingProtocol.ELEMENT_DEVICE_UNIQUE_STRING, existingOSS));
            listElements.add(new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "method",
                "register_new_user"));
            // The locale comes from QikUtil, not from the caller.
            listElements.add(new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "locale", QikUtil.getLocale()));

            if (userEmail != null) {
                listElements.add(new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "user_email", userEmail));
            }

            String phoneFromSystem = QikUtil.getPhoneNumber();

            if (phoneFromSystem != null && phoneFromSystem.length() > 5) {
                if (phoneNumber != null) {
                    listElements.add(
                            new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "valid_phone_number",
                                    phoneNumber));
                }
            } else {
                if (phoneNumber != null) {
                    listElements.add(
                            new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "phone_number",
                                    phoneNumber));
                }
            }

            listElements.add(new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "login", login));
            listElements.add(new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "password", password));
        }

        // Uses the anonymous generic opcode and the fixed activation reference id, so the counter
        // is untouched and every registration packet carries the same id.
        Packet packet = new Packet(Protocols.PROTO_MOBILE_SIGNALING,
            SignallingProtocol.OPCODE_ANONYMOUS_GENERIC_MESSAGE, SPECIAL_REF_ID_ACTIVATION_PACKET, listElements);

        return packet;
    }

    public Packet createDeliveryReportRequest(UuidElement ssGuid) {
        // The id is taken before the element array is built; this order does not change the
        // packet.
        int refId = incRefId();

        Element [] elements = {ssGuid};
        return new Packet(Protocols.PROTO_MOBILE_SIGNALING, SignallingProtocol.OPCODE_DELIVERY_REPORT_REQUEST, refId,
            elements);
    }

    public Packet createDeliveryReportRequest(int shortId) {
        int refId = incRefId();

        // The short-id variant puts a ShortElement in the single slot that the other overload
        // fills with the guid.
        Element shortElement = new ShortElement(SignallingProtocol.ELEMENT_SHORT_ASSET_ID, shortId);
        Element [] elements = {shortElement};
        return new Packet(Protocols.PROTO_MOBILE_SIGNALING, SignallingProtocol.OPCODE_DELIVERY_REPORT_REQUEST, refId,
            elements);
    }

    public Packet createActivateRequest(String userCode,
            String clientVersion,
            int platformId,
            String model,
            String osVersion) {

        // Five fixed elements come first. MCC and MNC follow only when PhoneInfo reports them,
        // then the network type, which is always added. The 7 is only a starting capacity for the
        // list.
        ArrayList<Element> listElements = new ArrayList<Element>(7);

        listElements.add(new StringElement(SignallingProtocol.ELEMENT_USER_CODE, userCode));

        listElements.add(new IntegerElement(SignallingProtocol.ELEMENT_CLIENT_PLATFORM, platformId));

        listElements.add(new StringElement(SignallingProtocol.ELEMENT_CLIENT_SW_VERSION, clientVersion));
        listElements.add(new StringElement(SignallingProtocol.ELEMENT_DEVICE_MODEL, model));
        listElements.add(new StringElement(SignallingProtocol.ELEMENT_BI_DEVICE_OS_VERSION, osVersion));

        Integer mcc = PhoneInfo.getMcc();
        if(mcc != null) {
            listElements.add(new IntegerElement(SignallingProtocol.ELEMENT_BI_GSM_MCC, mcc.intValue()));
        }

        Integer mnc = PhoneInfo.getMnc();
        if(mnc != null) {
            listElements.add(new IntegerElement(SignallingProtocol.ELEMENT_BI_GSM_MNC, mnc.intValue()));
        }

        String networkType = PhoneInfo.getNetworkType();
        listElements.add(new StringElement(SignallingProtocol.ELEMENT_BI_DATALINK_TYPE_STR, networkType));

        return new Packet(Protocols.PROTO_MOBILE_SIGNALING,
            SignallingProtocol.OPCODE_ACTIVATE, incRefId(), listElements);
    }

    public Packet createSessionStartRequest(String deviceId,
            String clientVersion,
            int platformId,
            String model,
            String osVersion,
            int [] list) {

        int currentLen = 0;
        // A null list counts as empty. Its ids follow the fixed elements as ShortElements, in
        // array order.
        if (list != null) {
            currentLen = list.length;
        }

        ArrayList<Element> listElements = new ArrayList<Element>(7 + currentLen);

        // Same layout as the activation request, except that a device id leads where that request
        // sends the user code.
        listElements.add(new StringElement(SignallingProtocol.ELEMENT_DEVICE_ID, deviceId));
        
        listElements.add(new IntegerElement(SignallingProtocol.ELEMENT_CLIENT_PLATFORM, platformId));

        listElements.add(new StringElement(SignallingProtocol.ELEMENT_CLIENT_SW_VERSION, clientVersion));
        listElements.add(new StringElement(SignallingProtocol.ELEMENT_DEVICE_MODEL, model));
        listElements.add(new StringElement(SignallingProtocol.ELEMENT_BI_DEVICE_OS_VERSION, osVersion));

        Integer mcc = PhoneInfo.getMcc();
        if(mcc != null) {
            listElements.add(new IntegerElement(SignallingProtocol.ELEMENT_BI_GSM_MCC, mcc.intValue()));
        }

        Integer mnc = PhoneInfo.getMnc();
        if(mnc != null) {
            listElements.add(new IntegerElement(SignallingProtocol.ELEMENT_BI_GSM_MNC, mnc.intValue()));
        }

        String networkType = PhoneInfo.getNetworkType();
        listElements.add(new StringElement(SignallingProtocol.ELEMENT_BI_DATALINK_TYPE_STR, networkType));

        for (int i=0; i < currentLen; ++i) {
            listElements.add(new ShortElement(SignallingProtocol.ELEMENT_SHORT_ASSET_ID, list[i]));
        }
        
        return new Packet(Protocols.PROTO_MOBILE_SIGNALING,
            SignallingProtocol.OPCODE_SESSION_START, incRefId(), listElements);
    }

    public Packet createSessionEndRequest() {
        // Carries no elements, only protocol, opcode and a fresh reference id.
        return new Packet(Protocols.PROTO_MOBILE_SIGNALING,
            SignallingProtocol.OPCODE_SESSION_END, incRefId());
    }

    private Packet _createStreamStartRequest(Element tempDescriptor,
            int qssType,
            int audioCodec,
            int videoCodec,
            int width,
            int height,
            String optPrivacy,
            String title,
            boolean live,
            int unixTimeStamp,
            byte [] videoAux,
            byte [] audioAux,
            Integer audioChannels,
            Integer audioSampleRate,
            int angle) {
        // Audio and video clocks are both sent as the ratio 1/1000, whatever the codecs are.
        int audioClockNum = 1;

        // qssType and angle travel as ByteElements.
        ByteElement qssTypeElement = new ByteElement(SignallingProtocol.ELEMENT_STREAM_ID, qssType);
        IntegerElement creationTimeElement = new IntegerElement(SignallingProtocol.ELEMENT_TIME, unixTimeStamp);
        IntegerElement audioCodecElement = new IntegerElement(SignallingProtocol.ELEMENT_AUDIO_CODEC, audioCodec);
        IntegerElement audioClockNumElement = new IntegerElement(SignallingProtocol.ELEMENT_AUDIO_CLOCK_NUM, audioClockNum);
        IntegerElement audioClockDenumElement = new IntegerElement(SignallingProtocol.ELEMENT_AUDIO_CLOCK_DENUM, 1000);

        IntegerElement videoCodecElement = new IntegerElement(SignallingProtocol.ELEMENT_VIDEO_CODEC, videoCodec);
        IntegerElement widthElement = new IntegerElement(SignallingProtocol.ELEMENT_VIDEO_HSIZE, width);
        IntegerElement heightElement = new IntegerElement(SignallingProtocol.ELEMENT_VIDEO_VSIZE, height);
        IntegerElement timeScaleElement = new IntegerElement(SignallingProtocol.ELEMENT_VIDEO_CLOCK_NUM, 1);
        IntegerElement timeBaseElement = new IntegerElement(SignallingProtocol.ELEMENT_VIDEO_CLOCK_DENUM, 1000);

        ByteElement angleElement = new ByteElement(SignallingProtocol.ELEMENT_VIDEO_ROTATION_ANGLE, angle);

        // 18 is the largest possible count: the descriptor, 3 leading elements, the not-live flag,
        // 4 video size and clock elements, 3 audio codec and clock elements, title, privacy, video
        // aux, two audio extras and the angle.
        final int ELEMENTS_MAX = 18;

        ArrayList<Element> listElements = new ArrayList<Element>(ELEMENTS_MAX);

        // A null descriptor is left out, so the qssType element then comes first.
        if (tempDescriptor != null) {
            listElements.add(tempDescriptor);
        }

        listElements.add(qssTypeElement);
        listElements.add(creationTimeElement);
        listElements.add(videoCodecElement);
        
        // The flag element is present only when the stream is not live; its absence means live.
        if (live == false) {
            listElements.add(new FlagElement(SignallingProtocol.ELEMENT_NOT_LIVE_STREAM));
        }
        
        listElements.add(widthElement);
        listElements.add(heightElement);
        listElements.add(timeScaleElement);
        listElements.add(timeBaseElement);

        listElements.add(audioCodecElement);
        listElements.add(audioClockNumElement);
        listElements.add(audioClockDenumElement);
        
        // When both are present, the title always comes before privacy.
        if (title != null) {
            listElements.add(new MapElement(SignallingProtocol.ELEMENT_STREAM_ATTRIBUTE, "title", title));
        }

        if (optPrivacy != null) {
            listElements.add(new MapElement(SignallingProtocol.ELEMENT_STREAM_ATTRIBUTE, "privacy", optPrivacy));
        }
        
        if (videoAux != null) {
        	listElements.add(new BlobElement(SignallingProtocol.ELEMENT_VIDEO_AUX_DATA, videoAux));
        }
        // When audioAux is given, audioChannels and audioSampleRate are never sent, even if non-null.
        if (audioAux != null) {
        	listElements.add(new BlobElement(SignallingProtocol.ELEMENT_AUDIO_AUX_DATA, audioAux));
        } else {
            // Only the low 8 bits of audioChannels survive byteValue().
            if (audioChannels != null) {
                listElements.add(new ByteElement(SignallingProtocol.ELEMENT_AUDIO_CHANNELS, audioChannels.byteValue()));
            }

            if (audioSampleRate != null) {
                listElements.add(new IntegerElement(SignallingProtocol.ELEMENT_AUDIO_SAMPLE_RATE, audioSampleRate.intValue()));
            }
        }

        // The rotation angle is always the last element.
        listElements.add(angleElement);

        return new Packet(Protocols.PROTO_MOBILE_SIGNALING,
                SignallingProtocol.OPCODE_STREAM_START, incRefId(), listElements);
    }

    public Packet createStreamStartRequest(int shortId,
            int qssType,
            int audioCodec,
            int videoCodec,
            int width,
            int height,
            String optPrivacy,
            String title,
            boolean live,
            int unixTimeStamp,
            byte [] videoAux,
            byte [] audioAux,
            Integer audioChannels,
            Integer audioSampleRate,
            int angle) {
        Element tempDescriptor = null;
        // -1 means no short id; the request then has no leading ShortElement.
        if (shortId != -1) {
            tempDescriptor = new ShortElement(SignallingProtocol.ELEMENT_SHORT_ASSET_ID, shortId);
        }

        return _createStreamStartRequest(tempDescriptor,
            qssType,
            audioCodec,
            videoCodec,
            width,
            height,
            optPrivacy,
            title,
            live,
            unixTimeStamp,
            videoAux,
            audioAux,
            audioChannels,
            audioSampleRate,
            angle);
    }

    public Packet createStreamStartRequest(UuidElement tempDescriptor,
            int qssType,
            int audioCodec,
            int videoCodec,
            int width,
            int height,
            String optPrivacy,
            String title,
            boolean live,
            int unixTimeStamp,
            byte [] videoAux,
            byte [] audioAux,
            Integer audioChannels,
            Integer audioSampleRate,
            int angle) {
        // A null UUID descriptor passes straight through and also leaves out the leading
        // descriptor.
        return _createStreamStartRequest(tempDescriptor,
            qssType,
            audioCodec,
            videoCodec,
            width,
            height,
            optPrivacy,
            title,
            live,
            unixTimeStamp,
            videoAux,
            audioAux,
            audioChannels,
            audioSampleRate,
            angle);
    }

    public Packet createStreamEndRequest(int qssType, String optPrivacy, String title) {
        ByteElement qssTypeElement = new ByteElement(SignallingProtocol.ELEMENT_STREAM_ID, qssType);
        // The end time is read from the clock here, in whole seconds since the epoch, truncated to
        // int.
        int currentTimeInSeconds = (int)(System.currentTimeMillis()/1000);
        IntegerElement timeElement = new IntegerElement(SignallingProtocol.ELEMENT_TIME, currentTimeInSeconds);

        Element [] elements;
        // The array gets 2, 3 or 4 slots depending on which optional strings are present, so every
        // slot is filled; title precedes privacy when both are given. Slots 0 and 1 are filled
        // after the branch.
        if (optPrivacy == null && title == null) {
            elements = new Element[2];
        } else if (optPrivacy != null && title != null) {
            elements = new Element[4];
            elements[2] = new MapElement(SignallingProtocol.ELEMENT_STREAM_ATTRIBUTE, "title", title);
            elements[3] = new MapElement(SignallingProtocol.ELEMENT_STREAM_ATTRIBUTE, "privacy", optPrivacy);
        } else {
            elements = new Element[3];
            if (optPrivacy != null) {
                elements[2] = new MapElement(SignallingProtocol.ELEMENT_STREAM_ATTRIBUTE, "privacy",
                    optPrivacy);
            } else {
                elements[2] = new MapElement(SignallingProtocol.ELEMENT_STREAM_ATTRIBUTE, "title", title);
            }
        }
        elements[0] = qssTypeElement;
        elements[1] = timeElement;
        return new Packet(Protocols.PROTO_MOBILE_SIGNALING,
            SignallingProtocol.OPCODE_STREAM_END, incRefId(), elements);
    }

    public Packet createFileStartRequest(int qssType, int shortId, UuidElement tempDescriptor,
    	String fileTypeString, String fileName, Hashtable<String, String> attributes) {
    	// A null or empty name is replaced by "test.3gp", so this overload always sends a name.
    	if (fileName == null)
    		fileName = "test.3gp";
    	else if (TextUtils.isEmpty(fileName))
    		fileName = "test.3gp";
    	
    	int additionalElementsSize = 1;
    	
        final int BASE_MANDATORY_ELEMENTS = 4;
    	int n = BASE_MANDATORY_ELEMENTS + additionalElementsSize;
    	int nattribs = attributes == null ? 0 : attributes.size();
        // Four fixed elements, plus the descriptor or else the short id, plus one per attribute.
        // Every slot is filled, because the name always goes in slot 4.
        Element [] elements = new Element[n + nattribs];
    	
        elements[0] = new ByteElement(SignallingProtocol.ELEMENT_STREAM_ID, qssType);
        elements[1] = new IntegerElement(SignallingProtocol.ELEMENT_TIME, (int) (System.currentTimeMillis() / 1000));
        elements[2] = new StringElement(SignallingProtocol.ELEMENT_CONTENT_TYPE, fileTypeString);
    	
    	int narr = 3;
        // With a UUID descriptor, the shortId argument is ignored. Otherwise shortId is sent as a
        // ShortElement, whatever its value.
        if (tempDescriptor != null) {
            elements[narr++] = tempDescriptor;
            elements[narr++] = new StringElement(SignallingProtocol.ELEMENT_FILE_NAME, fileName);
        } else {
            elements[narr++] = new ShortElement(SignallingProtocol.ELEMENT_SHORT_ASSET_ID, shortId);
            elements[narr++] = new StringElement(SignallingProtocol.ELEMENT_FILE_NAME, fileName);
        }
        
        // Attributes follow the Hashtable's iteration order, which need not match the order they
        // were put in.
        if (attributes != null) {
		    for (Map.Entry<String, String> ma: attributes.entrySet()) {
		    	String v = ma.getValue();
		    	elements[narr++] = new MapElement(SignallingProtocol.ELEMENT_STREAM_ATTRIBUTE, ma.getKey(), v);
		    }
        }
        
        return new Packet(Protocols.PROTO_MOBILE_SIGNALING,
            SignallingProtocol.OPCODE_FILE_START, incRefId(), elements);
    }
    
    public Packet createFileStartRequest(int qssType, int shortId,
        String fileTypeString, String fileName, Hashtable<String, String> attributes) {
    	// This overload has no time element and no UUID descriptor. The name slot exists only for
    	// a non-null name, and an empty name is sent as it is.
    	int additionalElementsSize = 0;
    	if (fileName != null) {
    		++additionalElementsSize;
    	}
        final int BASE_MANDATORY_ELEMENTS = 3;
    	int n = BASE_MANDATORY_ELEMENTS + additionalElementsSize;
    	int nattribs = attributes == null ? 0 : attributes.size();
        Element [] elements = new Element[n + nattribs];

        elements[0] = new ByteElement(SignallingProtocol.ELEMENT_STREAM_ID, qssType);
        elements[1] = new StringElement(SignallingProtocol.ELEMENT_CONTENT_TYPE, fileTypeString);
        // The short id is sent as a ShortElement, so only values that fit that type are
        // meaningful.
        elements[2] = new ShortElement(SignallingProtocol.ELEMENT_SHORT_ASSET_ID, shortId);
    	
    	int narr = 3;
        if (fileName != null) {
            elements[narr++] = new StringElement(SignallingProtocol.ELEMENT_FILE_NAME, fileName);
        }
        
        if (attributes != null) {
		    for (Map.Entry<String, String> ma: attributes.entrySet()) {
		    	String v = ma.getValue();
		    	elements[narr++] = new MapElement(SignallingProtocol.ELEMENT_STREAM_ATTRIBUTE, ma.getKey(), v);
		    }
        }
        
        return new Packet(Protocols.PROTO_MOBILE_SIGNALING,
            SignallingProtocol.OPCODE_FILE_START, incRefId(), elements);    	
    }
    
    public Packet createFileStopRequest(int qssType) {
        // Carries only the stream id byte.
        ByteElement qssTypeElement = new ByteElement(SignallingProtocol.ELEMENT_STREAM_ID, qssType);
        return new Packet(Protocols.PROTO_MOBILE_SIGNALING,
            SignallingProtocol.OPCODE_FILE_STOP, incRefId(), qssTypeElement);
    }

    public Packet createCloseAssetConditionallyRequest(UuidElement tempDescriptor, ParsedRLE rle) {
        Element [] elements = new Element[2];
        elements[0] = tempDescriptor;
        // The ParsedRLE builds the delivery-report element itself under
        // ELEMENT_STREAM_DELIVERY_REPORT, so rle must be non-null.
        elements[1] = rle.toBlob(SignallingProtocol.ELEMENT_STREAM_DELIVERY_REPORT);
        
        return new Packet(Protocols.PROTO_MOBILE_SIGNALING,
            SignallingProtocol.OPCODE_CLOSE_ASSET_CONDITIONALLY, incRefId(), elements);
    }

    public Packet createCloseAssetConditionallyRequest(int shortId, ParsedRLE rle) {
        Element [] elements = new Element[2];
        // The short id goes in the same descriptor slot the UUID overload uses.
        elements[0] = new ShortElement(SignallingProtocol.ELEMENT_SHORT_ASSET_ID, shortId);
        elements[1] = rle.toBlob(SignallingProtocol.ELEMENT_STREAM_DELIVERY_REPORT);

        return new Packet(Protocols.PROTO_MOBILE_SIGNALING,
            SignallingProtocol.OPCODE_CLOSE_ASSET_CONDITIONALLY, incRefId(), elements);
    }

    public Packet createPingRequest() {
        return new Packet(Protocols.PROTO_MOBILE_SIGNALING, SignallingProtocol.OPCODE_PING, incRefId());
    }

    public Packet createNetworkInfoRequest(UuidElement ssGuid, String networkInfo, String precision) {
        // The guid comes first, then network info, then precision, with no method entry.
        Element [] elements = new Element[3];
        elements[0] = ssGuid;
        elements[1] = new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "network_info", networkInfo);
        elements[2] = new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "precision", precision);

        return new Packet(Protocols.PROTO_MOBILE_SIGNALING,
            SignallingProtocol.OPCODE_GENERIC_MESSAGE, incRefId(), elements);
    }

    public Packet createAutoshareRequest(String network, boolean enabled) {
        Element [] elements = new Element[3];
        elements[0] = new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "method",
            "share");
        elements[1] = new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "network",
            network);
        // Uses the same "share" method as createShareRequest, but with no guid and an "auto" flag
        // sent as "1" or "0".
        elements[2] = new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "auto",
            enabled == true ? "1" : "0");

        return new Packet(Protocols.PROTO_MOBILE_SIGNALING,
            SignallingProtocol.OPCODE_GENERIC_MESSAGE, incRefId(), elements);
    }

    public Packet createSetLocationRequest(String locationSetting) {
        Element [] elements = new Element[2];
        // Carries no guid; the setting string passes through unchanged.
        elements[0] = new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "method",
            "set_default_user_location_setting");
        elements[1] = new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "locationSetting", locationSetting);

        return new Packet(Protocols.PROTO_MOBILE_SIGNALING,
            SignallingProtocol.OPCODE_GENERIC_MESSAGE, incRefId(), elements);
    }

    public Packet createNetworkAccountRequest(String qssServiceName, String networkUsername, String networkPassword) {
        Element [] elements = new Element[4];
        // Carries no guid; network name, user name and password follow the method entry in that
        // order.
        elements[0] = new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "method",
            "create_third_party_network_account");
        elements[1] = new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "thirdPartyNetwork", qssServiceName);
        elements[2] = new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "networkUserName", networkUsername);
        elements[3] = new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "networkPassword", networkPassword);

        return new Packet(Protocols.PROTO_MOBILE_SIGNALING,
            SignallingProtocol.OPCODE_GENERIC_MESSAGE, incRefId(), elements);
    }

    public Packet createShareByEmailRequest(UuidElement ssGuid, String senderName, String recipients) {
        ArrayList<Element> listElements = new ArrayList<Element>();

        // Same layout as the SMS share request, minus the optional mcc entry.
        listElements.add(ssGuid);
        listElements.add(new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "method",
                "send_share_link_by_email"));
        listElements.add(new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "recipients", recipients));
        listElements.add(new MapElement(SignallingProtocol.ELEMENT_GENERIC_PARAM, "senderName", senderName));

        return new Packet(Protocols.PROTO_MOBILE_SIGNALING,
            SignallingProtocol.OPCODE_GENERIC_MESSAGE, incRefId(), listElements);
    }
}
