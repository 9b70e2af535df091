package com.obnetra.android.record.util;

import com.obnetra.android.record.Constants;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Fetches aux information out of quicktime video containers using
 * well-known boxes in the format.
 */
public class AuxDetector {
	private static final byte[] ESDS_HEADER = {0x65, 0x73, 0x64, 0x73};
	private static final byte[] AVCC_HEADER = {0x61, 0x76, 0x63, 0x43};
	
	private BoxFinder finder;

	public AuxDetector() {
		finder = new BoxFinder();
	}
	
	/**
	 * Reads the audio aux out of the media container, located via the esds box.
	 * @param fileChannel the media container channel
	 * @param startingPosition where to look for the aux from
	 * @return the audio aux
	 */
	public byte[] getAudioAux(FileChannel fileChannel, int startingPosition) throws IOException {
		int offset = finder.findBoxOffset(fileChannel, ESDS_HEADER, startingPosition, Integer.MAX_VALUE, true);
		
		// The audio aux is assumed to start 30 bytes past the "esds" tag, with its one-byte length
		// just before it.
		int dataOffset = offset + 30;
		
		if (offset >= 0) {
			ByteBuffer sizeBuffer = ByteBuffer.allocate(Constants.BUFFER_CAPACITY_ONE_BYTE);
			fileChannel.read(sizeBuffer, dataOffset - 1);
			
			int size = sizeBuffer.array()[0];
	        // Turns the signed byte into 0..255; e.g. byte -16 gives length 240.
	        size = size < 0 ? (256 + size) : size;
	        
			ByteBuffer bytesBuffer = ByteBuffer.allocate(size);
			fileChannel.read(bytesBuffer, dataOffset);
			
			return bytesBuffer.array();
		}
		
		throw new IOException("audio-aux couldn't be determined");
	}

    /**
     * Reads the video aux out of the media container, located via the avcC box.
     * @param fileChannel the media container channel
     * @param startingPosition where to look for the aux from
     * @return the video aux
     * @throws IOException if the aux can't be found or read
     */
	public byte[] getVideoAux(FileChannel fileChannel, int startingPosition) throws IOException {
		int offset = finder.findBoxOffset(fileChannel, AVCC_HEADER, startingPosition, Integer.MAX_VALUE, true);
		
		if (offset >= 0) {
			// The four bytes before the "avcC" tag are the big-endian box size, which counts those
			// 4 size bytes and the 4 tag bytes.
			ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
			fileChannel.read(sizeBuffer, offset - 4);
			
			byte[] bytes = sizeBuffer.array();
			int size = toInt(bytes);

			// Payload length is box size minus 8; e.g. a size of 47 leaves 39 bytes read starting
			// right after the tag.
			ByteBuffer bytesBuffer = ByteBuffer.allocate(size - 8);
			fileChannel.read(bytesBuffer, offset + 4);
			
			return bytesBuffer.array();
		}
		
		throw new IOException("video-aux couldn't be determined");
	}
	
	private static int toInt(byte[] bytes) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
        return dis.readInt();
	}
}
