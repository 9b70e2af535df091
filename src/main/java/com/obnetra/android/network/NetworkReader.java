/*
 * Reassembles server packets from a socket in two steps per packet: it buffers a fixed-size
 * header, lets ReturnMessageParser decide how many body bytes follow, then buffers that many and
 * parses again. isReady pulls whatever the socket has into _unparsed and reports whether the
 * current step can complete, and doWork performs that step and hands each parsed packet to the
 * processor. init must run before either, since both read through the context.
 */
package com.obnetra.android.network;

import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.Presentation;
import com.obnetra.android.utilities.QLog;
import com.obnetra.util.stat.Factor;

import java.io.IOException;

final class NetworkReader
{
	public interface iNetworkReaderPacketProcessor
	{
		void onNetworkReaderPacketReady(Packet p);
	}
	
	private static final String TAG = "NetworkReader";
	
	private byte[]                  _packetHeader; 
	private boolean                 _readHeader;
	private iNetworkReaderPacketProcessor _proc;
	private ByteQueue               _byteQueue; 
	private ParserResult            _resultFromParser;
	private ConnectionContext       context;
	private ByteQueue _unparsed;
	
	public NetworkReader(iNetworkReaderPacketProcessor proc) 
	{
		_unparsed = new ByteQueue();
		_byteQueue = new ByteQueue();
		_packetHeader = new byte[Presentation.PACKET_HEADER_LENGTH];
		_readHeader = true;
		
		_proc = proc;
	}
	
	private void reset() 
	{
		QLog.i(TAG, "nr: reset");
		
		_byteQueue = new ByteQueue();
		_unparsed = new ByteQueue();
		_readHeader = true;
		_resultFromParser = null;
	}
	
	public void init(ConnectionContext context) 
	{
		QLog.i(TAG, "nr: init");
		
		this.context = context;
		
		reset();
	}
	
	public synchronized boolean isReady() throws IOException
	{
		//first we read from network into unparsed queue
		for (int b = context.getSocketInput().available(); b > 0; b = context.getSocketInput().available())
		{
			byte[] buf = new byte[b];
			int bytesRead = context.getSocketInput().read(buf); 
			
			Factor.edgeDataReceived.report(bytesRead);
			
			_unparsed.write(buf, 0, bytesRead);
		}

		//true if the header or the rest of the packet can be read completely
		boolean ready = true;
		if (_readHeader) 
		{
			if (_unparsed.available() < Presentation.PACKET_HEADER_LENGTH)
				ready = false;
		} 
		else 
		{
			// _resultFromParser is set whenever _readHeader is false; for example, with mToRead 20
			// and 12 bytes buffered, this stays false until 8 more arrive.
			if (_unparsed.available() < _resultFromParser.mToRead)
				ready = false;
		}

		return ready;
	}
	
	public synchronized void doWork() throws IOException
	{
		if (_readHeader)
		{
			_unparsed.read(_packetHeader, 0, _packetHeader.length);
			_unparsed.commitRead();
			_byteQueue.write(_packetHeader, 0, Presentation.PACKET_HEADER_LENGTH);
			_resultFromParser = ReturnMessageParser.parsePacket(_byteQueue);
			// NOT_PARSED after the header means a body of mToRead bytes is still owed; a header
			// that already parses as PARSED skips the body phase and is dispatched below.
			if (_resultFromParser.mResult == ParserResult.NOT_PARSED) 
			{
				if (_resultFromParser.mToRead < 0)
				{
					QLog.i(TAG, "ERROR: nw_reader: invalid packet length");
					QLog.i(TAG, "ERROR: nw_reader: packet header dumped");
					
					throw new IOException("invalid server message");
				}
				_readHeader = false;
			} 
			else if (_resultFromParser.mResult == ParserResult.PROTOCOL_ERROR) 
			{
				QLog.i(TAG, "ERROR: nw_reader: proto error");
				QLog.i(TAG, "ERROR: nw_reader: packet header dumped");
	
				throw new IOException("invalid server message");
			}
		} 
		else 
		{
			byte[] tmp = new byte[_resultFromParser.mToRead];
			_unparsed.read(tmp, 0, tmp.length);
			_unparsed.commitRead();
			_byteQueue.write(tmp, 0, _resultFromParser.mToRead);
			_resultFromParser = null;
			_resultFromParser = ReturnMessageParser.parsePacket(_byteQueue);
			// The body must complete the packet; any result short of PARSED is treated as a
			// corrupt stream.
			if (_resultFromParser.mResult != ParserResult.PARSED) 
			{
				QLog.i(TAG, "ERROR: nw_reader: packet was not parsed");
				QLog.i(TAG, "ERROR: nw_reader: rest of packet dumped");
	
				throw new IOException("invalid server message");
			}  
			else 
			{
				_readHeader = true;
			}
		}
		if (_resultFromParser.mResult == ParserResult.PARSED)
		{
			// After dispatch the result is cleared and _readHeader is true again, so the next call
			// starts a new header.
			_proc.onNetworkReaderPacketReady(_resultFromParser.mPacket);
			_resultFromParser = null;
		}
	}
	
	public void close() 
	{
		context = null;
		_proc = null;
	}
}
