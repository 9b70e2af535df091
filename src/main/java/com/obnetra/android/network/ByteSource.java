/*
 * Read side of a byte buffer: reads, skip and resetRead move a read position, and available()
 * gives the bytes remaining.
 */
package com.obnetra.android.network;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public interface ByteSource  {
	public byte readByte();
	public void read (byte [] buffer, int bufferOffset, int count);
    public int read(ByteArrayInputStream stream) throws IOException, ArrayIndexOutOfBoundsException;
    public void skip(int count);
    public void resetRead();
    public int getReadPos();
    public int available();
}
