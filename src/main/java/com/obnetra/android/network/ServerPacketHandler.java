/*
 * Routes each packet from the network reader by application protocol. Mobile-signalling packets
 * are decoded by opcode into callbacks on the events handler passed to the constructor. Media
 * packets are only counted, query packets are only logged, and the other protocols are dropped. A
 * single packet counter is shared by the media and signalling paths. For an OK response, at most
 * one primary event fires, chosen by precedence: delivery report, then stream start, then session
 * start, then key/value map. After that, an optional update notice and onResOk are sent.
 */
package com.obnetra.android.network;

import android.util.Log;

import com.obnetra.android.nwobject.ObjectProtocol;
import com.obnetra.android.nwprotocols.BlobElement;
import com.obnetra.android.nwprotocols.Element;
import com.obnetra.android.nwprotocols.IntegerElement;
import com.obnetra.android.nwprotocols.MapElement;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.Protocols;
import com.obnetra.android.nwprotocols.ShortElement;
import com.obnetra.android.nwprotocols.StringElement;
import com.obnetra.android.nwprotocols.UuidElement;
import com.obnetra.android.nwsignalling.SignallingProtocol;
import com.obnetra.android.utilities.QLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class ServerPacketHandler
	implements NetworkReader.iNetworkReaderPacketProcessor
{
	public static final String TAG = "Handler"; 

	/**
	 * Receives every decoded event. It must be non-null before any signalling packet arrives that
	 * leads to a callback.
	 */
	private INetworkEventsHandler _nweh;
		
	public ServerPacketHandler(INetworkEventsHandler nweh) 
	{
		_nweh = nweh;
	}
	
	/**
	 * Packets of this protocol and the ones below are accepted and dropped without any effect.
	 */
	private void handleCAPABILITIESPacket(Packet p) {
		// not used
	}
	private void handleAUTHPacket(Packet p) {
		// not used
	}
	/**
	 * Plain signalling packets are dropped as well; only the mobile signalling protocol is
	 * decoded.
	 */
	private void handleSIGNALLINGPacket(Packet p) {
	}
	private void handleMRCONTROLPacket(Packet p) {
		// not used
	}
	private void handleMOBILE_LOGGINGPacket(Packet p) {
		// not used
	}
	private void handleMOBILE_MEDIAPacket(Packet p) {
		// not used
	}
	
	/**
	 * Nothing here reaches the events handler; the packet is only traced to the log.
	 */
	private void handleMOBILE_QUERYPacket(Packet p) {
		QLog.d(TAG, "handleMOBILE_QUERYPacket(len = "+p.getLength()+")");

		switch(p.getOpcode()) {
			case ObjectProtocol.OPCODE_RES_OK:			QLog.d(TAG, "MOBILE_QUERY: OPCODE_RES_OK"); break;				
			case ObjectProtocol.OPCODE_GET_DIFF:	 		QLog.d(TAG, "MOBILE_QUERY: OPCODE_GET_DIFF"); break;
			case ObjectProtocol.OPCODE_SUBSCRIBE:			QLog.d(TAG, "MOBILE_QUERY: OPCODE_SUBSCRIBE"); break;
			case ObjectProtocol.OPCODE_NOTIFY_OBJ:		QLog.d(TAG, "MOBILE_QUERY: OPCODE_NOTIFY_OBJ");
				// Only notify-object packets have their elements inspected. An element whose name
				// matches but whose class does not is skipped silently.
				for (Element e : p.getElements()) {
					switch (e.getName()) {					
						case ObjectProtocol.ELEMENT_OBJECT_QUERY:
							if (e instanceof StringElement) QLog.d(TAG, "MOBILE_QUERY:       ELEMENT_OBJECT_QUERY = '"+((StringElement)e).getValue()+"'");
							break;
						case ObjectProtocol.ELEMENT_OBJECT_VERSION:
							if (e instanceof IntegerElement) QLog.d(TAG, "MOBILE_QUERY:       ELEMENT_OBJECT_VERSION ("+((IntegerElement)e).getValue()+")");
							break;
						default: QLog.d(TAG, "MOBILE_QUERY:       ELEMENT_UNKNOWN! ("+e.getName()+"), type = "+e.getType()+", size = "+e.getPayloadSize()); break;
					}
				}					
				break;				
			default: QLog.d(TAG, "MOBILE_QUERY: OPCODE_UNKNOWN ("+p.getOpcode()+")"); break;
		}				
    }
	
	/**
	 * Incremented for both media and mobile-signalling packets, so the number logged per
	 * signalling response counts both kinds. It is read only for logging.
	 */
	private int _serverPacketNumber;

	private void handleMEDIAPacket(Packet p) {
		// content is ignored, only counted
		_serverPacketNumber++;
	}	

	/**
	 * The following parameters are recognized:
	 * command		the command; only "comment" is delivered
	 * author 		the author of the message
	 * text			the message text
	 */
	private void onMobileSignalling_GenericMessage(Packet p) {
		// A message is delivered only if the last "command" entry equals "comment" and an "author"
		// entry was seen. For example, command=comment followed by command=edit gives false. The
		// text stays null when no "text" entry arrives.
		boolean isComment = false;
		boolean isAuthor = false;
		String author = null;
		String text = null;
		
		for (Element e:p.getElements()) {
			if (e instanceof MapElement) {
				MapElement m = (MapElement)e;
				// Key and value are cast to StringElement without a check, unlike the guarded map
				// parsing in onMobileSignalling_Ok.
				String k = ((StringElement)m.getKey()).getValue();
				String v = ((StringElement)m.getValue()).getValue();
				QLog.d(TAG, "listener: generic msg: key="+k+", value="+v);
				if ("command".equals(k)) {
					isComment = "comment".equals(v);
				} else if ("author".equals(k)) {
					isAuthor = true;
					author = v;
				} else if ("text".equals(k)) {
					text = v;
				}
			}
			
		}
		if (isComment && isAuthor)
			_nweh.onChatMessage(author, text);
	}
	
	/**
	 * Handles both RES_OK and RES_ASSET_INCOMPLETE. Elements are first collected by name, with a
	 * later element of the same name overwriting an earlier one; the events are fired afterwards.
	 */
	private void onMobileSignalling_Ok(Packet p) {
		String session_id = null;
		String device_id = null;
		String stream_id = null;
		String sw_version = null;
		UuidElement streamId = null;
		String update_url = null;
		// -1 marks the server time as absent, so a real value of -1 would not be reported.
		int time = -1;
		
		BlobElement deliveryReport = null;
		ShortElement streamRefId = null;
		
		Hashtable<String, String> map = null;
		
		// With no parameters the loop is skipped, but onResOk still fires at the end.
		if (p.getParamCount() >= 1) {
			List<Element> els = p.getElements();
			QLog.d(TAG, "listener: Elements:"+Integer.toString(els.size()));
			
			for (Element e: els) {
				if (e.getName() == SignallingProtocol.ELEMENT_CLIENT_SW_VERSION) { // sw version
					sw_version = ((StringElement)e).getValue();
					QLog.d(TAG, "listener: sw_version:"+sw_version);
				} else if (e.getName() == SignallingProtocol.ELEMENT_DOWNLOAD_URL) { // update url
					update_url = ((StringElement)e).getValue();
					QLog.d(TAG, "listener: update_url:"+update_url);
				} else if (e.getName() == SignallingProtocol.ELEMENT_SESSION_UUID) { // session id
					// Session and stream ids are taken from toString(), not from a typed
					// getValue().
					session_id = e.toString();
					QLog.d(TAG, "listener: session_id:"+session_id);					
				} else if (e.getName() == SignallingProtocol.ELEMENT_DEVICE_ID) { // device id
					device_id = ((StringElement)e).getValue();
					QLog.d(TAG, "listener: device_id:"+device_id);					
				} else if (e.getName() == SignallingProtocol.ELEMENT_STREAM_UUID) { // stream id
					stream_id = e.toString();
					// The typed element is kept as well, so that onStreamStart receives both the
					// string and the UUID element.
					streamId = (UuidElement)e;
					QLog.d(TAG, "listener: stream_id:"+stream_id);
				} else if (e.getName() == SignallingProtocol.ELEMENT_SHORT_ASSET_ID) { // stream ref id
					streamRefId = (ShortElement)e;
				} else if (e.getName() == SignallingProtocol.ELEMENT_STREAM_DELIVERY_REPORT) { // delivery report
					deliveryReport = (BlobElement)e;
					QLog.d(TAG, "listener: delivery_report");
				} else if (e.getName() == SignallingProtocol.ELEMENT_TIME) { // server time
					time = ((IntegerElement)e).getValue();
					QLog.d(TAG, "listener: time: "+time);
				} else if (e.getName() == SignallingProtocol.ELEMENT_GENERIC_PARAM) { // key/value map entry
					// A generic entry that is not a MapElement, or has a non-string key or value,
					// is logged and skipped. The remaining elements are still processed.
					try {
						if (map == null) map = new Hashtable<String, String>();
						MapElement m = (MapElement)e;
						String k = ((StringElement)m.getKey()).getValue();
						String v = ((StringElement)m.getValue()).getValue();
						map.put(k, v);
						QLog.d(TAG, "listener: map:"+k+","+v);
					} catch (Exception ex) {
						QLog.d(TAG, "ERROR: listener: map:"+ex.toString());
					}
				} else {
					QLog.d(TAG, "listener: Unexpected packet element name="+e.getName()+":"+e.toString());
				}				
			}
		}
		
		if (time != -1)
			_nweh.onServerTime(time);
		
		// The chain below fires at most one primary event. A delivery report wins over a stream
		// id, which wins over a session id, which wins over the map.
		if (deliveryReport != null) {
			int incomplete;
			// The opcode alone decides the delivery status, because both opcodes share this
			// method.
			switch (p.getOpcode()) {
				case SignallingProtocol.OPCODE_RES_ASSET_INCOMPLETE: incomplete = INetworkEventsHandler.DELIVERY_INCOMPLETE; break;
				default: incomplete = INetworkEventsHandler.DELIVERY_OK; break;
			}
			// The UUID stream id is preferred over the short asset id. If neither is present, the
			// report is dropped, but onResOk still fires.
			if (stream_id != null) {
				_nweh.onDeliveryReport(stream_id, incomplete, deliveryReport.getData());
			} else if (streamRefId != null) {
				_nweh.onDeliveryReport(streamRefId.getValue(), incomplete, deliveryReport.getData());
			} else {
				QLog.d(TAG, "listener: delivery report ignored");
			}
		} else if (stream_id != null) {
				_nweh.onStreamStart(stream_id, streamId, p.getRefId());
		} else if (session_id != null) {
			// The device id is optional and selects the two-argument overload.
			if (device_id != null) {
				_nweh.onSessionStart(session_id, device_id);
			} else {
				_nweh.onSessionStart(session_id);
			}
		}	
		else if (map != null) {
			// The enumeration is taken here and used only by the network-availability loop below.
			Enumeration<String> e = map.keys();
			// Map keys are checked in this order: a profile URL wins over location_setting, which
			// wins over result/response handling.
			if (map.containsKey("user_profile_url")) {
				String profile_url = map.get("user_profile_url");
				String phone_verification_url = map.get("user_phone_verification_url");
				if (phone_verification_url != null) {
					try {
						// Only the verification URL is URL-decoded; the profile URL is passed on
						// as received. UTF-8 is always supported by the Java platform, so the
						// catch keeps the raw value only in theory.
						phone_verification_url = URLDecoder.decode(phone_verification_url, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				}
				String has_verified_phone = map.get("user_has_verified_phone");
					
				_nweh.onProfileURL(profile_url, has_verified_phone, phone_verification_url);
			} else if (map.containsKey("location_setting")) {
				_nweh.onLocationPrecision(map.get("location_setting"));
			} else {
				String result = map.get("result");
				if ("success".equals(result)) {
					// On success the "code" value is preferred, falling back to "message" when
					// "code" is absent.
					String activation_result = map.get("code");
					String errorcode = map.get("errorcode");
					// An absent or empty errorcode becomes 0, and "42" becomes 42.
					int errCode = errorcode != null && errorcode.length() > 0 ? Integer.parseInt(errorcode) : 0;
					if (activation_result == null) {
						activation_result = map.get("message");
					} 
					_nweh.onActivationResult(true, activation_result, errCode);
				} else if ("failure".equals(result)) {
					String message = map.get("message");
					String errorcode = map.get("errorcode");
					int errCode = errorcode != null && errorcode.length() > 0 ? Integer.parseInt(errorcode) : 0;
					_nweh.onActivationResult(false, message, errCode);					
				} else {
					// Only response=ok triggers availability reporting; any other or missing
					// response value produces no map event.
					String response = map.get("response");
					if ("ok".equals(response)) {
						// checking network availability
						for (; e.hasMoreElements(); ){
							String k = e.nextElement(); 
							if ("response".equals(k)) continue;
							try {
								int v = Integer.parseInt(map.get(k));
		
								_nweh.onNetworkAvailability(k, v);								
							} catch (Exception ex) {
								QLog.d(TAG, "listener: sharing settings "+ex);
							}
						}
						// The (null, 0) call marks the end of the availability list for the
						// receiver.
						_nweh.onNetworkAvailability(null, 0); // done!
					}
				}
			}
		}
		
		// The update offer is non-mandatory here and fires whichever primary event was chosen
		// above.
		if (update_url != null) {
			_nweh.onUpdateAvailable(update_url, sw_version, false);
		}
		// Always the last callback for an OK or asset-incomplete response, carrying the packet's
		// reference id.
		_nweh.onResOk(p.getRefId());
	}

	/**
	 * Parses version and URL the same way as onMobileSignalling_Ok but flags the update as
	 * mandatory. Without a URL nothing is reported, and unlike the OK path no onResOk follows.
	 */
	private void onMobileSignalling_UpdateRequired(Packet p) {
		String update_url = null;
		String sw_version = null;
		if (p.getParamCount() >= 1) {
			List<Element> els = p.getElements();
			QLog.d(TAG, "listener: Elements:"+Integer.toString(els.size()));
			
			for (Element e: els) {
				if (e.getName() == SignallingProtocol.ELEMENT_CLIENT_SW_VERSION) { // sw version
					sw_version = ((StringElement)e).getValue();
					QLog.d(TAG, "listener: sw_version:"+sw_version);
				} else if (e.getName() == SignallingProtocol.ELEMENT_DOWNLOAD_URL) { // update url
					update_url = ((StringElement)e).getValue();
					QLog.d(TAG, "listener: update_url:"+update_url);
				} else {
					QLog.d(TAG, "listener: Unexpected packet element name="+e.getName()+":"+e.toString());
				}				
			}
		}
		
		if (update_url != null) {
			_nweh.onUpdateAvailable(update_url, sw_version, true);
		}
	}
	
	private void handleMOBILE_SIGNALINGPacket(Packet p) {
		// The counter is advanced before dispatch, so the first signalling response is logged as
		// #1 when no media packets came before it.
		_serverPacketNumber++;
		QLog.d(TAG, "listener: sig: response#"+_serverPacketNumber+", opcode:"+p.getOpcode()+", refId:"+p.getRefId());
		
		// Opcodes not listed below are ignored without a log entry.
		switch (p.getOpcode()) {
			case SignallingProtocol.OPCODE_GENERIC_MESSAGE:
				QLog.d(TAG, "listener: generic message");
				onMobileSignalling_GenericMessage(p);
				break;
			case SignallingProtocol.OPCODE_RES_OK:
				QLog.d(TAG, "listener: server said ok");
				onMobileSignalling_Ok(p);
				break;
			case SignallingProtocol.OPCODE_RES_ASSET_INCOMPLETE:
				QLog.d(TAG, "listener: server said asset incomplete");
				onMobileSignalling_Ok(p);
				break;
			case SignallingProtocol.OPCODE_RES_ASSET_DELETED:
				QLog.d(TAG, "listener: asset deleted");
				_nweh.onNetworkErrorAssetDeleted(p.getRefId());
				break;
			case SignallingProtocol.OPCODE_RES_UPDATE_REQUIRED:
				QLog.d(TAG, "listener: server requires client update");
				onMobileSignalling_UpdateRequired(p);
				break;
			case SignallingProtocol.OPCODE_RES_AUTH_FAILED:
				QLog.d(TAG, "listener: server said AUTH_FAILED");
				_nweh.onNetworkErrorAuthenticationFailed();
				break;
			// Four distinct server-side failures collapse into the same "server error" message for
			// the handler.
			case SignallingProtocol.OPCODE_RES_INVALID_PROTOCOL:
				QLog.d(TAG, "listener: invalid protocol");
				_nweh.onNetworkError("server error");
				break;
			case SignallingProtocol.OPCODE_RES_INVALID_OPCODE:
				QLog.d(TAG, "listener: invalid opcode");
				_nweh.onNetworkError("server error");
				break;
			case SignallingProtocol.OPCODE_RES_MALFORMED_PACKET:
				QLog.d(TAG, "listener: malformed packet");
				_nweh.onNetworkError("server error");
				break;
			case SignallingProtocol.OPCODE_RES_SERVER_ERROR:
				QLog.d(TAG, "listener: server reports error");
				_nweh.onNetworkError("server error");
				break;
			case SignallingProtocol.OPCODE_RES_STREAM_DOES_NOT_EXIST:
				// This case logs through android.util.Log directly rather than QLog.
				Log.d(TAG, "listener: stream does not exists, delivery report is zero");
				_nweh.onNetworkErrorAssetDoesNotExist(p.getRefId());
				break;
			case SignallingProtocol.OPCODE_RES_ACTIVATION_FAILED:
				QLog.d(TAG, "listener: activation failure");
				_nweh.onNetworkError("activation failure");
				break;
		}
	}

	@Override
	public void onNetworkReaderPacketReady(Packet p) {
		// Protocols not listed below fall through without any handling or log entry.
		switch (p.getApplicationProtocol()) {
			// MEDIA-ONLY
			case Protocols.PROTO_MEDIA:
				handleMEDIAPacket(p); break;
					
			// MOBILE
			case Protocols.PROTO_MOBILE_MEDIA:
				handleMOBILE_MEDIAPacket(p); break; 
			case Protocols.PROTO_MOBILE_SIGNALING:
				handleMOBILE_SIGNALINGPacket(p); break;
			case Protocols.PROTO_MOBILE_LOGGING:
				handleMOBILE_LOGGINGPacket(p); break;
			case Protocols.PROTO_MOBILE_QUERY:
				handleMOBILE_QUERYPacket(p); break;
					
			case Protocols.PROTO_SIGNALLING:
				handleSIGNALLINGPacket(p); break;
					
			case Protocols.PROTO_CAPABILITIES:
				handleCAPABILITIESPacket(p); break;
			case Protocols.PROTO_AUTH:
				handleAUTHPacket(p); break;
			case Protocols.PROTO_MRCONTROL:
				handleMRCONTROLPacket(p); break;	
		}
	}

}
