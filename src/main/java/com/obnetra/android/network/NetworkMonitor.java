/*
 * Polls a NetworkReader on its own thread, letting it handle one header or body step whenever
 * enough bytes are buffered, then sleeping 100 ms. Any IOException or interrupt ends the loop, and
 * the duration interval is closed either way.
 */
package com.obnetra.android.network;

import com.obnetra.android.utilities.QLog;
import com.obnetra.util.stat.Factor;

import java.io.IOException;

public class NetworkMonitor extends Thread
{	
	private final static String TAG = "NetworkMonitor";
	
	private boolean 			mStop;
	private ConnectionContext 	mContext;
	private NetworkReader       mReader;
	
	public NetworkMonitor(ConnectionContext context, ServerPacketHandler parser)
	{
		super("NetworkMonitor");
		mContext = context;
		mReader = new NetworkReader(parser);
	}
	
	public void stopMonitor()
	{
		// The loop sees this only after its current sleep and work step finish.
		mStop = true;
	}
	
	@Override
	public void run()
	{
		Factor.edgeNetMonDuration.startInterval();
		
		// Clears the reader's buffers and binds it to the context before the first poll.
		mReader.init(mContext);
		
		try 
		{
			while (!mStop)
			{
				if (mReader.isReady())
					mReader.doWork();
				
				Thread.sleep(100);
			}
		} 
		catch (IOException e) 
		{
			QLog.w(TAG, "run() has thrown an exception" + e.toString());
		} 
		catch (InterruptedException e) 
		{
			QLog.w(TAG, "thread was interrupted");
		}
		finally
		{
			Factor.edgeNetMonDuration.stopInterval();
		}		
		
		QLog.w(TAG, "thread exit");
	}
}
