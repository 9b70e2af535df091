/*
 * Finds a byte pattern, such as a box type tag, in a file channel. It reads fixed-size chunks from
 * a start position and feeds each byte to a HeaderMatcher whose state carries over between chunks,
 * so a pattern split across two reads is still found. If a bounded search finds nothing after the
 * start, it rescans once from the beginning of the file up to the start.
 */
package com.obnetra.android.record.util;

import com.obnetra.android.record.Constants;
import com.obnetra.android.utilities.QLog;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class BoxFinder {

	private static final String TAG = BoxFinder.class.getSimpleName();
	private int bufferCapacity;

	public BoxFinder() {
		bufferCapacity = Constants.BUFFER_CAPACITY;
	}

	public BoxFinder(int bufferCapacity) {
		this.bufferCapacity = bufferCapacity;
	}

	public int findBoxOffset(FileChannel fileChannel, byte[] boxHeader) {
		return findBoxOffset(fileChannel, boxHeader, 0, Integer.MAX_VALUE, false);
	}

	/**
	 * Returns the file offset of the pattern's first byte, or -1 if the pattern is absent or an
	 * IOException occurs. maxDepth is compared only with the start of each chunk.
	 */
	public int findBoxOffset(FileChannel fileChannel, byte[] boxHeader, int startingPosition, int maxDepth, boolean boundedSearch) {
		HeaderMatcher headerMatcher = new HeaderMatcher(boxHeader);
		ByteBuffer bytesBuffer = ByteBuffer.allocate(bufferCapacity);
		
		QLog.d(TAG, "Looking for box offset: " + new String(boxHeader));
		
		try {
			int iter = 0;
			ITER: while (true) {
				QLog.d(TAG, "============ Entering the main cycle, iteration " + iter);
				
				((Buffer) bytesBuffer).clear();
				
				// Chunk n starts at startingPosition + n * bufferCapacity. For example, start 100
				// with capacity 4096 reads at 100, 4196 and 8292.
				int pos = startingPosition + (iter * bufferCapacity);

				if (pos < maxDepth) {
					int bytesRead = fileChannel.read(bytesBuffer, pos);
					
					QLog.d(TAG, "Bytes read: " + bytesRead);
					
					byte[] bytes = bytesBuffer.array();
					
					for (int i = 0; i < bytes.length; i++) {
						byte b = bytes[i];
						
						headerMatcher.addByte(b);
						
						if (headerMatcher.isMatched()) {
							QLog.d(TAG, "MATCHED!");
							
							// Turns the index of the header's last byte into the offset of its
							// first byte. A 4-byte header ending at i = 9 in the chunk read at
							// 1000 gives 1000 + 9 - 4 + 1 = 1006.
							int offset = pos + i - boxHeader.length + 1;
							return offset;
						}
					}
					
					if (bytesRead <= 0) {
						break ITER;
					}
					
					iter++;
				} else {
					break ITER;
				}
			}
			
			// Nothing found after the starting position: search the part before it.
			if (startingPosition != 0 && boundedSearch) {
				// boundedSearch is false in this call, so the fallback runs at most once.
				return findBoxOffset(fileChannel, boxHeader, 0, startingPosition, false);
			}
		} catch (IOException e) {
			QLog.e(TAG, "Exception", e);
		}
		
		return -1;
	}

	/**
	 * Reads the byte just before offset and returns true only if it equals 1. On success the
	 * channel's earlier position is restored.
	 */
	public boolean is64Bit(FileChannel fileChannel, int offset) {
		ByteBuffer header = ByteBuffer.allocate(Constants.BUFFER_CAPACITY_ONE_BYTE);
		QLog.d(TAG, "Determining 64 bit mp4");
		long position;

		try {
			position = fileChannel.position();
			fileChannel.position(offset - 1);
			boolean size8Bit = (fileChannel.read(header) == 1 && header.get(0) == 1);
			fileChannel.position(position);
			QLog.v(TAG, "64 bit mp4: " + size8Bit);
			return size8Bit;
		} catch (RuntimeException e) {
			QLog.e(TAG, "Exception", e);
		} catch (IOException e) {
			QLog.e(TAG, "Exception", e);
		}
		
		return false;
	}

	private static class HeaderMatcher {
		int position = 0;
		byte[] header;

		public HeaderMatcher(byte[] header) {
			this.header = header;
		}

		/**
		 * After a full match, position stays at header.length because neither branch applies, so
		 * isMatched keeps returning true.
		 */
		public boolean addByte(byte b) {
			boolean matched = (position < header.length && header[position] == b);

			if (position < header.length && header[position] == b) {
				position++;
			} else if (position < header.length) {
				// The mismatching byte may itself start a new match.
				position = (header[0] == b) ? 1 : 0;
			}

			return matched;
		}

		public boolean isMatched() {
			return position == header.length;
		}
	}
}
