/*
 * Decodes packets from a byte queue into Packet objects holding typed elements. parsePacket checks
 * that a full header and payload are buffered, copies the payload into its own queue and hands it
 * to parsePayload, which reads elements until that queue is empty. parseElement reads a type byte
 * and a two-byte id per element and recurses for ESD and map elements. Malformed payloads surface
 * as ArrayIndexOutOfBoundsException and are turned into a protocol error result.
 */
package com.obnetra.android.network;

import com.obnetra.android.nwprotocols.BlobElement;
import com.obnetra.android.nwprotocols.ByteElement;
import com.obnetra.android.nwprotocols.Element;
import com.obnetra.android.nwprotocols.EsdElement;
import com.obnetra.android.nwprotocols.FlagElement;
import com.obnetra.android.nwprotocols.IntegerElement;
import com.obnetra.android.nwprotocols.LongElement;
import com.obnetra.android.nwprotocols.MapElement;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.Presentation;
import com.obnetra.android.nwprotocols.ShortElement;
import com.obnetra.android.nwprotocols.StringElement;
import com.obnetra.android.nwprotocols.TimeElement;
import com.obnetra.android.nwprotocols.UuidElement;
import com.obnetra.android.utilities.QLog;

import java.util.ArrayList;

public class ReturnMessageParser {

	private static final String TAG = "ReturnMessageParser";

	/**
	 * Sets the same PROTOCOL_ERROR state as ParserResult's no-argument constructor.
	 */
	public static class ProtocolErrorParserResult extends ParserResult {

		public ProtocolErrorParserResult() {
			mResult = PROTOCOL_ERROR;
		}
	}

	/**
	 * Parse an ESD element. These are generic elements that hold a collection of other elements.
	 * 
	 * @param type
	 *          element type
	 * @param id
	 *          element id
	 * @param input
	 *          input queue holding the inner payload of the ESD element
	 * @param length
	 *          length of the inner payload of the ESD element
	 * @return parsed element
	 */
	private static EsdElement parseEsd(int type, int id, ByteQueue input, int length) {
		// Copying exactly length bytes into a separate queue keeps the nested parse from reading
		// past the ESD's end into sibling elements.
		ByteQueue tmp = new ByteQueue();
		tmp.write(input, length);
		ArrayList<Element> list = new ArrayList<Element>();
		parsePayload(list, tmp);
		return new EsdElement(type, id, list);
	}

	private static int checkLength(ByteQueue is, int length) {
		// Rejects negative lengths, which a signed 4-byte length can produce, and lengths larger
		// than the bytes left.
		if (length < 0 || length > is.available()) {
			throw new ArrayIndexOutOfBoundsException();
		}
		return length;
	}

	private static Element parseElement(ByteQueue is) {
		// header: 1 byte type, 2 bytes id
		byte[] header = is.readBytes(3);
		// Makes the type byte unsigned; for example, -1 becomes 255.
		int type = header[0] < 0 ? 0x100 + header[0] : header[0];
		int id = Bits.getUnsignedShort(header, 1);

		int length;
		switch (type) {
		case Presentation.ELEMENT_TYPE_FLAG:
			return new FlagElement(id);

		case Presentation.ELEMENT_TYPE_BYTE1:
			byte bData = is.readByte();
			return new ByteElement(id, bData);

		case Presentation.ELEMENT_TYPE_BYTE2:
			byte[] shortData = is.readBytes(2);
			int iShortData = Bits.getUnsignedShort(shortData, 0);
			return new ShortElement(id, iShortData);

		case Presentation.ELEMENT_TYPE_BYTE4:
			byte[] intData = is.readBytes(4);
			int iVal = Bits.getInt(intData, 0);
			return new IntegerElement(id, iVal);

		case Presentation.ELEMENT_TYPE_BYTE8:
			long lVal = Bits.getLong(is.readBytes(8), 0);
			return new LongElement(id, lVal);
		// Returning null makes parsePayload treat the whole payload as malformed.
		case Presentation.ELEMENT_TYPE_FLOAT:
			return null;

		case Presentation.ELEMENT_TYPE_TIME8:
			return new TimeElement(id, Bits.getLong(is.readBytes(8), 0));

		case Presentation.ELEMENT_TYPE_BYTE16:
			return new UuidElement(id, is.readBytes(16));

		case Presentation.ELEMENT_TYPE_ESD16: // 2 byte length
			length = checkLength(is, Bits.getUnsignedShort(is.readBytes(2), 0));
			return parseEsd(type, id, is, length);

		case Presentation.ELEMENT_TYPE_MAP16:
			// The count is read and dropped; exactly one key element and one value element follow.
			Bits.getUnsignedShort(is.readBytes(2), 0); // array length
			Element elementKey = parseElement(is);
			Element elementValue = parseElement(is);
			return new MapElement(id, elementKey, elementValue);

		case Presentation.ELEMENT_TYPE_UTF8:
			length = checkLength(is, Bits.getUnsignedShort(is.readBytes(2), 0)); // string length
			// Decoded with the platform default charset.
			return new StringElement(id, new String(is.readBytes(length)));

		case Presentation.ELEMENT_TYPE_UTF8_LONG: // 4 byte length
			length = checkLength(is, Bits.getInt(is.readBytes(4), 0)); // string length
			return new StringElement(id, new String(is.readBytes(length)));

		case Presentation.ELEMENT_TYPE_ESD32: // 4 byte length
			length = checkLength(is, Bits.getInt(is.readBytes(4), 0));
			return parseEsd(type, id, is, length);

		case Presentation.ELEMENT_TYPE_MAP32:
			Bits.getInt(is.readBytes(4), 0); // array length
			Element elementKey2 = parseElement(is);
			Element elementValue2 = parseElement(is);
			return new MapElement(id, elementKey2, elementValue2);

		case Presentation.ELEMENT_TYPE_BLOB16:
			length = checkLength(is, Bits.getUnsignedShort(is.readBytes(2), 0)); // blob length
			return new BlobElement(id, is.readBytes(length));

		case Presentation.ELEMENT_TYPE_BLOB32: // 4 byte length
			length = checkLength(is, Bits.getInt(is.readBytes(4), 0)); // blob length
			return new BlobElement(id, is.readBytes(length));

		default:
			QLog.e(TAG, "Element type unknown (" + type + ")");
			return null;
		}
	}

	public static void parsePayload(ArrayList<Element> response, ByteQueue is) {
		while (is.available() > 0) {
			Element element = parseElement(is);
			// Unknown and float types come back as null and abort the whole payload.
			if (element == null) {
				throw new ArrayIndexOutOfBoundsException();
			}
			response.add(element);
		}
	}

	public static ParserResult parsePacket(ByteQueue request) {
		ParserResult result = null;
		// Too few bytes for a header: the result asks for PACKET_HEADER_LENGTH and nothing is
		// consumed.
		if (request.available() < Presentation.PACKET_HEADER_LENGTH) {
			result = new ParserResult(Presentation.PACKET_HEADER_LENGTH);
		} else {
			byte protocol = request.readByte();
			if (protocol != 1) {
				return new ProtocolErrorParserResult();
			}

			// Rewinds so the header read below starts at the protocol byte, which becomes
			// header[0].
			request.resetRead();

			byte header[] = request.readBytes(Presentation.PACKET_HEADER_LENGTH);

			// Header layout: protocol, flags, 2-byte type, 4-byte total length including the
			// header, 4-byte ref.
			byte flags = header[1];
			int type = Bits.getUnsignedShort(header, 2);
			int length = Bits.getInt(header, 4);
			int ref = Bits.getInt(header, 8);

			// A total length below the header size is a protocol error; a length equal to it means
			// a packet without elements.
			length = length - Presentation.PACKET_HEADER_LENGTH;
			if (length < 0) {
				return new ProtocolErrorParserResult();
			}
			if (length == 0) {
				request.commitRead();
				return new ParserResult(new Packet(flags, type, ref));
			}

			// Payload not fully buffered yet: rewinds and reports the payload length, not the
			// total length, as still to read.
			if (request.available() < length) {
				request.resetRead();
				return new ParserResult(length);
			} else {
				// The payload is committed before it is parsed, so a malformed payload is still
				// consumed from request when the error is returned.
				ByteQueue byteIS = new ByteQueue(request.readBytes(length));
				request.commitRead();
				ArrayList<Element> response = new ArrayList<Element>();
				try {
					parsePayload(response, byteIS);
				}
				catch (ArrayIndexOutOfBoundsException e) {
					return new ProtocolErrorParserResult();
				}
				finally{
					request.commitRead();
				}
				return new ParserResult(new Packet(flags, type, ref, response));
			}
		}
		return result;
	}
}
