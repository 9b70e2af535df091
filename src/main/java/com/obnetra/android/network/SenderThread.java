/*
 * Runs as a background thread that, while the network state machine reports a connection, polls
 * the database monitor and pushes pending work to the server. That work includes recorded and
 * uploaded stream packets read from their files, live packets from the camera's queue, and stream
 * properties, locations, cell ids, sharings and autoshare settings. Every outgoing packet passes
 * through writePacket, which pins the shared Terminator around the socket write with a runnable
 * that signals ERROR to the state machine. Streams get a start request lazily, on their first sent
 * packet, and a stop request once their packets are handled. stopSender ends the loop, after which
 * the thread ends the session, closes the connection and the open file, and calls the
 * SenderCallback.
 */
package com.obnetra.android.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.obnetra.android.GalleryTab;
import com.obnetra.android.R;
import com.obnetra.android.database.AVPacket;
import com.obnetra.android.database.CellId;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.DBMonitor;
import com.obnetra.android.database.LivePacketQueue;
import com.obnetra.android.database.Location;
import com.obnetra.android.database.Property;
import com.obnetra.android.database.Sharing;
import com.obnetra.android.database.Stream;
import com.obnetra.android.database.dao.SharingEndpoint;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.network.sm.NetworkStateMachine;
import com.obnetra.android.network.sm.NetworkStateSignal;
import com.obnetra.android.nwmedia.MediaStreamClient;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.UuidElement;
import com.obnetra.android.nwsignalling.SignallingClient;
import com.obnetra.android.nwsignalling.SignallingProtocol;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StringUtils;
import com.obnetra.util.stat.Factor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class SenderThread extends Thread implements NetworkConstants {

	private static final int IDLE_CYCLES_LIMIT = 10;
	/**
	 * Static, so one instance is shared by every SenderThread; each constructor call clears its
	 * history, and writePacket pins it around every socket write.
	 */
	private static final Terminator edgeTerminator = new Terminator(20 * 1000, 20);
	private Context context;
	private ConnectionContext mConnectionContext;
	private NetworkServiceInfo serviceInfo;
	/**
	 * Monitor the offline branch of run waits on in half-second slices, so a notify on it from
	 * elsewhere wakes the loop early.
	 */
	private final Object lock;
	private SignallingClient mSignallingClient;
	private NetworkStateMachine mStateMachine;
	private NetworkEventDispatcher eventDispatcher;
	private MediaStreamClient mMediaStreamClient;
	private VideoCameraCallback mVideoCamera;
	private SenderCallback callback;
	private QoS mQos;
	private DeliveryReports deliveryReports;
	private NotificationManager mNotificationManager;
	/* The path to the clip to upload */
	private String mFileNameToUpload;
	/* File currently being uploaded. */
	private RandomAccessFile mFileToUpload;
	/* File channel for the file being uploaded. */
	private FileChannel mFileToUploadChannel;
	/* Whether the "upload finished" notification has already been sent. */
	private boolean readyNotificationSent = true;
	/**
	 * Written by stopSender from another thread and read by the loop; volatile makes the write
	 * visible without holding the lock.
	 */
	private volatile boolean mStopSender = false;
	/**
	 * Handed to edgeTerminator.pin in writePacket; running it turns a stalled write into an ERROR
	 * signal for the state machine.
	 */
	private final Runnable reconnect = new Runnable() {
		public void run() {
			mStateMachine.onEvent(NetworkStateSignal.ERROR);
		}
	};

	/**
	 * Called once, as the last step of run after the session, connection and file are closed.
	 */
	public static interface SenderCallback {
		void onSenderStop();
	}

	/**
	 * Only wires collaborators and builds helpers; nothing is sent until the thread runs. The
	 * DeliveryReports helper shares the signalling client, state machine, DB instance and event
	 * dispatcher with this thread.
	 */
	public SenderThread(Context context, ConnectionContext connectionContext, NetworkServiceInfo networkServiceInfo,
						Object lock, SignallingClient signalingClient, NetworkStateMachine stateMachine, NetworkEventDispatcher eventsDispatcher,
						VideoCameraCallback videoCamera, SenderCallback callback) {
		super(SenderThread.class.getSimpleName());
		this.context = context;
		this.mConnectionContext = connectionContext;
		this.serviceInfo = networkServiceInfo;
		this.lock = lock;
		this.mSignallingClient = signalingClient;
		this.mStateMachine = stateMachine;
		this.eventDispatcher = eventsDispatcher;
		this.mVideoCamera = videoCamera;
		this.callback = callback;

		deliveryReports = new DeliveryReports(mSignallingClient, mStateMachine, getDB(), eventsDispatcher);
		deliveryReports.setConnectionContext(mConnectionContext);

		mQos = new QoS();
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mMediaStreamClient = new MediaStreamClient(0);
		edgeTerminator.resetHistory();
	}

	/**
	 * May be set to null; every use of mVideoCamera in this class checks for null first.
	 */
	public void setCameraCallback(VideoCameraCallback cameraCallback) {
		mVideoCamera = cameraCallback;
	}

	private boolean isSenderStopped() {
		return mStopSender;
	}

	/**
	 * Sends a get_all_networks generic request; does nothing without a connection context, and any
	 * failure signals ERROR instead of propagating.
	 */
	private void requestSharingNetworks() {

		if (mConnectionContext == null) {
			return;
		}

		try {
			QLog.i("NetworkService", "Request available networks");
			QLog.d("SmiraWrath", "Polling server for available networks");
			Packet packet = mSignallingClient.createGenericRequest("method", "get_all_networks");
			writePacket(packet, false);
		} catch (Exception e) {
			QLog.e("NetworkService", "Request activation code failed: " + e);
			mStateMachine.onEvent(NetworkStateSignal.ERROR);
		}
	}

	/**
	 * Only sets the flag; a step already running, such as a packet batch or a half-second wait,
	 * finishes before the loop sees it.
	 */
	public void stopSender() {
		mStopSender = true;
	}

	/**
	 * Main loop: while stopped is false, either waits offline or, when connected, drains DB
	 * updates and pending streams. A NetworkException never ends the loop; it only signals ERROR
	 * so the state machine can reconnect.
	 */
	public void run() {
		Factor.edgeSenderDuration.startInterval();
		QLog.v("NetworkServiceLifeCycle", "SenderThread started");
		// True only for the first pass; afterwards it takes the value of checkPendingAutoSharings,
		// which always returns false, so the networks request goes out once per thread.
		boolean shouldFirePostAuthorizationEvents =true;
		// Used as the DB-monitor timeout and, halved, as each 500 ms wait slice while offline.
		final int socketTimeout = 1000;
		// Serves both as the inactivity limit and as the number of wait slices, so one offline
		// iteration waits up to 10 × 500 ms = 5 s.
		final int maxIdleIterationTime = 10;
		boolean wasIdle = false;
		int idleTime = 0;
		int iteration = 0;
		while (!isSenderStopped()) {
			if (shouldFirePostAuthorizationEvents) {
				requestSharingNetworks();
				shouldFirePostAuthorizationEvents = false;
			}
			// Active listeners keep idleTime at zero, so the inactivity disconnect needs listeners
			// absent and more than 10 consecutive connected iterations with no DB update and no
			// pending stream.
			if (eventDispatcher.hasActiveListeners()) {
				idleTime = 0;
			}
			try {
				// Pings on every second counted iteration (2, 4, 6...); iteration only grows on
				// connected passes or network errors, and pingEdge itself is further gated by QoS.
				if (iteration > 0 && iteration % 2 == 0) {
					pingEdge();
				}
				if (allListenersOnPause() && idleTime > maxIdleIterationTime) {
					QLog.e("NetworkService", "exit on inactivity");
					mStateMachine.onEvent(NetworkStateSignal.DISCONNECT);
				}
				// Offline: waits on the lock until stopped or the slices run out. An
				// InterruptedException breaks the outer loop, so the cleanup after it still runs.
				if (!isConnected()) {
					wasIdle = true;
					QLog.d("NetworkService", "Offline, waiting for explicit stopSenderThread");
					synchronized (lock) {
						if (!isSenderStopped()) {
							try {
								int cycles = maxIdleIterationTime;
								while (!isSenderStopped() && cycles-- > 0) {
									lock.wait(socketTimeout / 2);
								}
							} catch (InterruptedException e) {
								break;
							}
						}
					}
				} else {
					// wasIdle starts false, so a thread that is connected on its first pass skips
					// handleOnlineMode; it runs on the first connected pass after any offline
					// pass.
					if (wasIdle) {
						// We are exiting from inactivity period, do online handling
						handleOnlineMode();
					}
					sendPendingLogs();
					wasIdle = false;
					shouldFirePostAuthorizationEvents = checkPendingAutoSharings();
					syncronizeLocationPrecision();
					// A nonzero result names one kind of update. STREAMS_UPDATED is popped before
					// the upload runs, so a NetworkException from the upload does not leave that
					// flag pending; the other kinds are popped after their handler.
					int result = DB.dbMonitor.hasDBUpdates(socketTimeout);
					if (result!=0) {
						QLog.i("NetworkService", "updateDB result = " + result);
						idleTime = 0;
						switch (result) {
							case DBMonitor.STREAMS_UPDATED:
								DB.dbMonitor.popUpdate(result);
								Stream[] streams = getDB().getStreamsToUpload();
								if (streams != null) {
									handleLiveAndPendingStreams(streams);
								}		
								break;
							case DBMonitor.PROPS_UPDATED:
								checkPendingProperties();
								DB.dbMonitor.popUpdate(result);
								break;
							case DBMonitor.LOCATIONS_UPDATED:
								checkPendingLocations();
								DB.dbMonitor.popUpdate(result);
								break;
							case DBMonitor.CELLIDS_UPDATED:
								checkPendingCellIds();
								DB.dbMonitor.popUpdate(result);
								break;
							case DBMonitor.SHARINGS_UPDATED:
								checkPendingSharings();
								DB.dbMonitor.popUpdate(result);
								break;

						}
					} else {
						idleTime++;
					}
					// Pending streams are re-read on every connected pass whether or not the
					// monitor reported a change, so an upload cut short by an error is retried
					// here.
					Stream[] streams = getDB().getStreamsToUpload();
					if (streams != null && streams.length > 0) {
						idleTime = 0;
						handlePendingStreams(streams);
					}
					if (mVideoCamera != null) {
						mVideoCamera.setRestoringNotificationEnabled(false);
					}
					// readyNotificationSent is cleared by handlePendingStreams when it starts
					// sending; the first pass that finds no streams left posts the finished
					// notification once.
					if (!readyNotificationSent && 
							(streams == null || streams.length == 0)) {
						readyNotificationSent = true;
						notifyUploadFinished();
					}
					iteration++;
				}
			} catch (NetworkException e) {
				QLog.e("NetworkService", "Network unreachable", e);
				iteration++;
				mStateMachine.onEvent(NetworkStateSignal.ERROR);
			}
		}
		QLog.v("NetworkServiceLifeCycle", "Exiting from NetworkService Loop");
		// Order matters: the session end request needs the connection still open, so
		// disconnectEdge comes after stopSession; closing the RandomAccessFile also closes its
		// channel.
		resetQoS();
		stopSession();        
		disconnectEdge();

		mFileNameToUpload = null;
		if (mFileToUpload != null) {
			try {
				mFileToUpload.close();
			} catch (Exception e) {
				QLog.w("NetworkService", "Failed to close file", e);
			}
			mFileToUpload = null;
		}
		Factor.edgeSenderDuration.stopInterval();
		callback.onSenderStop();
		QLog.e("NetworkService", "Thread is finished");
	}

	/**
	 * Runs on the first connected pass after being offline. A null stream list flushes every
	 * metadata queue, requests location precision, then sleeps 1 s and lowers priority; an empty
	 * or nonempty array goes to the stream path instead.
	 */
	private void handleOnlineMode() throws NetworkException {
		Stream[] streams = getDB().getStreamsToUpload();
		if (streams == null) {
			checkPendingProperties();
			checkPendingLocations();
			checkPendingCellIds();
			checkPendingSharings();
			checkPendingAutoSharings();
			updateLocationPrecision();
			if (mVideoCamera != null) {
				mVideoCamera.setRestoringNotificationEnabled(false);
			}
			if (!readyNotificationSent) {
				readyNotificationSent = true;
				notifyUploadFinished();
			}
			try {
				// An interrupt here only logs and returns, leaving the thread priority unchanged.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				QLog.e("NetworkService", "Sender has been interrupted: " + e);
				return;
			}
			// Lowered again here; handleLiveStream raises it to foreground only while a live
			// stream is being sent.
			Process.setThreadPriority(Process.THREAD_PRIORITY_LESS_FAVORABLE);
		} else {
			handleLiveAndPendingStreams(streams);
		}
	}

	private void handleLiveAndPendingStreams(Stream[] streams) throws NetworkException {
		// Live packets are drained before any recorded stream is sent.
		Stream liveStream = findLiveStream(streams);        
		handleLiveStream(liveStream);            
		handlePendingStreams(streams);
	}

	/**
	 * Returns the first stream whose live flag is set, or null; only one live stream is handled
	 * per call.
	 */
	private Stream findLiveStream(Stream[] streams) {
		for (Stream stream : streams) {
			if (stream.live) {
				return stream;
			}
		}
		return null;
	}

	/**
	 * Sends recorded or uploaded streams. If none of them still has pending packets and none is
	 * live, it asks for delivery reports instead of sending. Otherwise it sends each stream's
	 * packet batches and stops the streams it started.
	 */
	private void handlePendingStreams(Stream[] streams) throws NetworkException {
		if (streams == null || streams.length == 0) {
			// With nothing to send, only the capabilities broadcast goes out.
			NetworkService.sendUpdateCapabilitiesIntent();
			return;
		}
		// While the camera records, only the live stream is processed; with no live stream nothing
		// is sent during recording.
		if (mVideoCamera != null && mVideoCamera.isRecordingStarted()) {
			// When recording is in progress, handle only the live stream
			Stream liveStream = findLiveStream(streams);
			if (liveStream == null) {
				QLog.v("NetworkService", "Don't handle pending streams during recording");
				return;
			} else {
				QLog.v("NetworkService", "Handle live streams only");
				streams = new Stream[]{liveStream};
			}
		}
		if (!isConnected() || !QikUtil.isStorageMounted()) {
			return;
		}
		QLog.v("NetworkService", "Handling other streams: " + streams.length);
		// One stream with pending packets, or one live stream, switches the whole call to the
		// sending path. Example: A has 0 pending and B has 3, so both go through the send loop
		// below.
		boolean doDeliveryRequest = true;
		for (Stream stream : streams) {
			if (DB.getInstance().getPendingAVPacketsCount(stream.streamId) > 0 ||
					stream.live) {
				doDeliveryRequest = false;
				break;
			}
		}
		if (doDeliveryRequest) {
			QLog.v("NetworkService", "Request delivery report for streams required");
			// Only for a stream the service has named (its uuid) and whose last packet is stored,
			// if it has packets: the finalizer may still be storing a recording's head and tail.
			for (Stream stream : streams) {
				if (stream.streamUuid != null && (getDB().getAVPacketsCount(stream.streamId) == 0
						|| getDB().getLastAVPacketsCount(stream.streamId) > 0)) {
					deliveryReports.requestFor(stream);
				}
			}
			return;
		}
		QLog.v("NetworkService", "Request delivery report for streams is not required");

		eventDispatcher.pushEvent(NetworkEvent.createUploadStartedEvent(StreamMetadataDao.streamsToIds(streams)));

		// Always true at this point, since an empty array returned above; marks the finished
		// notification as owed.
		if (streams.length > 0) {
			readyNotificationSent = false;
		}
		for (Stream stream : streams) {
			QLog.v("NetworkService", "Handling stream " + stream.streamId);
			boolean streamStarted = false;
			// Fetches pending packet batches until getPendingAVPackets returns null. streamStarted
			// accumulates across batches, so the start request goes out once per stream per call.
			while (!isSenderStopped()) {
				QLog.v("NetworkService", "Stream handler in cycle");
				// During recording upload only live packets
				if (mVideoCamera != null && mVideoCamera.isRecordingStarted() &&
						!stream.live) {
					break;
				}
				if (stream.protocol == Stream.PROTOCOL_SERVER_PARSED) {
					QLog.v("NetworkService", "Handling AV stream");
					AVPacket[] av = getDB().getPendingAVPackets(stream.streamId);
					if (av != null) {
						streamStarted |= sendAVPackets(stream, av, streamStarted);
						pingEdge();
					} else {
						break;
					}
				} else if (stream.protocol == Stream.PROTOCOL_UPLOAD) {
					QLog.v("NetworkService", "Handling upload file");
					AVPacket[] av = getDB().getPendingAVPackets(stream.streamId);
					if (av != null) {
						streamStarted |= sendAVPackets(stream, av, streamStarted);
						pingEdge();
					} else {
						break;
					}
				} else {
					// Streams with any other protocol are skipped without a start or stop request.
					break;
				}
			}
			// A stop request is sent only for a stream this call started.
			if (streamStarted) {
				stopStream(stream);
			}
		}
	}

	/**
	 * Drains the camera's live packet queue for the given stream. It sends each packet as soon as
	 * it appears and checks metadata updates between packets. Otherwise it pings and sleeps 1 s
	 * until the queue reports done or the state machine is disconnected.
	 */
	private void handleLiveStream(Stream liveStream) throws NetworkException {
		if (liveStream != null) {
			QLog.v("NetworkService", "Handling live stream");
			Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
			if (mVideoCamera != null) {
				mVideoCamera.setRestoringNotificationEnabled(false);
			}
			LivePacketQueue lpq = null;
			boolean liveStreamStarted = false;
			boolean finished = false;
			while (mVideoCamera != null) {
				lpq = mVideoCamera.getLive();
				if (lpq == null) {
					break;
				}
				if (liveStream.protocol != Stream.PROTOCOL_SERVER_PARSED) {
					continue;
				}
				// A packet was available, so the loop continues at once without sleeping.
				AVPacket av = lpq.getAVPacket();
				if (av != null) {
					liveStreamStarted |= sendLiveAVPacket(liveStream, av, liveStreamStarted);
					QLog.v("NetworkService", "Live stream started: " + liveStreamStarted);
					handlePendingMetaData();
					continue;
				}
				// Read only for the log line below.
				boolean live = getDB().isStreamLive(liveStream.streamId);
				finished = lpq.isDone();
				if (finished || isDisconnected()) {
					QLog.i("NetworkService",
							"Live stream uploading finished: live=" + live + " nsm=" + mStateMachine.getState());
					break;
				}
				QLog.v("NetworkService", "No live packets so far, waiting for more");
				try {
					pingEdge();
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					QLog.i("NetworkService", "Interrupted!");
					break;
				}
			}
			QLog.i("NetworkService", "Live finished honestly: " + finished);
			QLog.i("NetworkService", "Video Camera available: " + (mVideoCamera != null));
			QLog.i("NetworkService", "LivePacketQueue nempty: " + (lpq != null));
			// Breaking out on disconnect or interrupt leaves a started live stream without a stop
			// request; it is stopped only when the queue finished or the camera returned no queue.
			if (liveStreamStarted && (finished || lpq == null)) {
				stopStream(liveStream);                
			}

		} else {
			// No live stream, so this thread yields to foreground work.
			Process.setThreadPriority(Process.THREAD_PRIORITY_LESS_FAVORABLE);
		}
	}

	/**
	 * Sends a get_default_user_location_setting request; does nothing without a connection context
	 * and signals ERROR on failure.
	 */
	public void updateLocationPrecision() {
		if (mConnectionContext == null) {
			return;
		}
		try {
			QLog.v("NetworkService", "Request 'location prescision' setting from server");
			Packet packet =
					mSignallingClient.createGenericRequest("method", "get_default_user_location_setting");
			writePacket(packet, false);
		} catch (Exception e) {
			QLog.e("NetworkService", "Request location prescision failed: " + e);
			mStateMachine.onEvent(NetworkStateSignal.ERROR);
		}
	}

	/**
	 * Copies the precision preference into serviceInfo on every connected pass, so a changed
	 * setting is picked up within one iteration.
	 */
	private void syncronizeLocationPrecision() {
		String precision = QikPreferences.getPrecision();
		serviceInfo.setLocalPrecision(precision);
	}

	/**
	 * Reads av.size bytes at av.offset from the camera's own file channel, or from this thread's
	 * channel for the stream file if the camera's is closed. The read is skipped when the camera
	 * is gone or records a different file. On the first packet it sends the start request. It
	 * returns whether the stream has been started.
	 */
	private boolean sendLiveAVPacket(Stream liveStream, AVPacket av, boolean started)
			throws NetworkException {
		boolean result = started;
		int offset = av.offset;
		int dataSize = av.size;
		int justRead = 0;
		ByteBuffer audioVideoData = ByteBuffer.allocate(dataSize);
		try {
			if (mVideoCamera == null ||
					!liveStream.streamFile.equals(mVideoCamera.getFilename())) {
				return result;
			}
			FileChannel channel = mVideoCamera.getFileChannel();
			if (!channel.isOpen()) {
				if (!registerFileChannel(liveStream)) {
					throw new FileNotFoundException(liveStream.streamFile);
				}
				channel = mFileToUploadChannel;
			}
			// Any read failure is only logged; justRead stays 0, so the packet below is neither
			// sent nor marked as sent.
			justRead = channel.read(audioVideoData, offset);
		} catch (Exception e) {
			QLog.w_hoptoad("NetworkService", "Reading live packet failed", e);
		}
		if (justRead >= dataSize) {
			try {
				Packet p = mMediaStreamClient.createAVPacket(
						audioVideoData.array(), 0, dataSize, av.refId,
						av.containsAV, av.last, av.timestamp_offset);
				if (mConnectionContext != null) {
					QLog.v("AV", "#" + av.refId);
					if (!result) {
						StartStreamResult startStreamResult = startStream(liveStream);
						switch (startStreamResult) {
							case NO_CONNECTION:
							case BAD_STREAM:
								getDB().deleteStreamPackets(liveStream.streamId);
								getDB().deleteStreamByFilename(liveStream.streamFile);
								result = false;
								break;
							case OK:
								result = true;
								break;
							default:
								break;
						}
					}
					// The last packet of a stream is written as non-idempotent, since !av.last is
					// passed to writePacket.
					writePacket(p, !av.last);
				}
			} catch(Exception e) {
				QLog.e("NetworkService", "Network exception", e);
				// Any failure in building, starting or writing becomes a NetworkException, which
				// reaches run and signals ERROR there.
				throw new NetworkException();
			}
			getDB().onAVPacketSent(av);
			// Marked sent only after the write returned; the camera is then told to show the live
			// state.
			eventDispatcher.pushEvent(NetworkEvent.createUploadingEvent(liveStream.streamId, true));
			// Ask the camera to refresh its views
			sendEmptyMessage(YOU_ARE_LIVE);
		}
		return result;
	}

	/**
	 * Sends one batch of stored packets through a reused 32 KB buffer. Before each packet it
	 * checks for stop or deletion, and it sends the start request before the first write. It
	 * returns whether the stream is started.
	 */
	private boolean sendAVPackets(Stream stream, AVPacket[] avPackets, boolean started)
			throws NetworkException {
		boolean result = started;
		// registerFileChannel already deleted the stream's packets when the file could not be
		// opened.
		if (!registerFileChannel(stream)) {
			return result;
		}

		if(mConnectionContext == null) throw new NetworkException();

		ByteBuffer audioVideoData = ByteBuffer.allocate(32*1024);
		for (AVPacket av : avPackets) {
			if (isSenderStopped() || isStreamDeleted(stream)) {
				return result;
			}
			audioVideoData.clear();
			// Oversized packets are dropped from the DB. Example: size 40000 > 32768, so that
			// packet is deleted and never sent.
			if (av.size > audioVideoData.capacity()) {
				QLog.v("NetworkService", "Packet #" + av.refId + " (total: " + avPackets.length + " last: " + av.last +
						" stream: " + stream.streamFile + " offset: " + av.offset + ") size is " + av.size + ": discarding the packet, very big");
				getDB().deleteStreamAVPacket(stream.streamId, av.refId);
			} else {
				try {
					mFileToUploadChannel.read(audioVideoData, av.offset);
				} catch(Exception e) {
					QLog.e("NetworkService", "Reading packet failed " + e);
					getDB().deleteStreamAVPacket(stream.streamId, av.refId);
					continue;
				}
				try {
					Packet p = null;
					if (stream.protocol == Stream.PROTOCOL_SERVER_PARSED) {
						p = mMediaStreamClient.createAVPacket(audioVideoData.array(),
								0, av.size, av.refId,
								av.containsAV, av.last, av.timestamp_offset);
					} else if (stream.protocol == Stream.PROTOCOL_UPLOAD) {
						p = mMediaStreamClient.getDataPacket(audioVideoData.array(),
								0, av.size, av.refId);
					}
					QLog.v("AV", "#"+av.refId);
					if (!result) {
						StartStreamResult startStreamResult = startStream(stream);
						switch(startStreamResult) {
							case NO_CONNECTION:
								result = false;
								break;
							// An unknown container type deletes the stream's packets and its
							// record, and sending stops.
							case BAD_STREAM:
								getDB().deleteStreamPackets(stream.streamId);
								getDB().deleteStreamByFilename(stream.streamFile);
								result = false;
								return result;
							case OK:
								result = true;
								break;
							default:
								break;
						}
					}                    
					writePacket(p, !av.last);
					getDB().onAVPacketSent(av);
					eventDispatcher.pushEvent(NetworkEvent.createUploadingEvent(stream.streamId, false));
				} catch(IOException ie) {
					QLog.e("NetworkService", "Sending packet failed " + ie);
					throw new NetworkException();
				} catch (NullPointerException ne) {
					QLog.e("NetworkService", "Sending packet failed", ne);
					throw new NetworkException();
				}
			}
		}
		return result;
	}

	/**
	 * Keeps one file open across calls, keyed by path; switching to another stream's file closes
	 * the previous one first. If opening fails, it clears the cached name so the next call
	 * retries, deletes the stream's packets and returns false.
	 */
	private boolean registerFileChannel(Stream stream) {
		boolean success = true;
		// Open the stream's file unless it is the one already open
		if (!stream.streamFile.equals(mFileNameToUpload)) {
			if (mFileNameToUpload != null) {
				try {
					mFileToUpload.close();
				} catch (IOException e) {
					QLog.w("NetworkService", "Failed to close " + mFileNameToUpload);
				}
			}
			try {
				mFileToUpload = new RandomAccessFile(stream.streamFile,"r");
				mFileToUploadChannel = mFileToUpload.getChannel();
				mFileNameToUpload = stream.streamFile;
			} catch (Exception e) {
				success = false;
				mFileNameToUpload = null;
				QLog.e("NetworkService", "Open file failed: " + e + " " + mFileToUpload);
				getDB().deleteStreamPackets(stream.streamId);
			}
		}
		return success;
	}

	/**
	 * Treats a stream as deleted when its DB record is gone or its deleted property is "true"; in
	 * the latter case its pending packets are removed as well.
	 */
	private boolean isStreamDeleted(Stream stream) {
		// If stream is removed or marked to be deleted locally, stop sending packets
		boolean deleted = true;
		if (getDB().getStream(stream.streamId) == null) {
			QLog.v("NetworkService", "Stream " + stream.streamId + " is forgotten");
		} else {
			String deletedStr = getDB().getProperty(stream.streamId, "deleted");
			QLog.v("NetworkService", "Stream " + stream.streamId + " is deleted: " + deletedStr);
			deleted = "true".equals(deletedStr);
			if (deleted) {
				getDB().deleteStreamPackets(stream.streamId);
			}
		}
		return deleted;
	}

	/**
	 * Builds and sends the start request for a stream and reports OK, BAD_STREAM for an unknown
	 * container, or NO_CONNECTION. Any Throwable while building or writing signals ERROR and
	 * yields NO_CONNECTION.
	 */
	private StartStreamResult startStream(Stream stream) {
		if(mConnectionContext == null) return StartStreamResult.NO_CONNECTION;
		// Take the uuid from the stream metadata when the stream has none
		if (stream.streamUuid == null) { 
			StreamMetadataImpl e = StreamMetadataDao.getEntryByFilename(stream.streamFile);
			stream.streamUuid = e.getUuid();
		}
		try {
			// Derive the UTC start time in seconds when it is missing
			if (stream.startTimeUTC == null) {
				// Milliseconds to seconds: a startTime of 1500000 gives 1500.
				stream.startTimeUTC = (int) (stream.startTime / 1000);
			}
			Packet packet;
			String privacy = getDB().getProperty(stream.streamId, "privacy");
			// A live stream without a privacy property defaults to "self"; below, any value other
			// than "all" is sent as "self".
			if (privacy == null && stream.live) {
				privacy = "self";
			}
			String contentType = null;
			String fileName = stream.streamFile;
			if (fileName != null) {
				// Matched case-insensitively, so "CLIP.MP4" gives video/mp4; any other extension,
				// or a null name, makes the stream BAD_STREAM.
				String fileType = fileName.toLowerCase();
				if (fileType.endsWith(".3gp")) {
					contentType = "video/3gpp";
				} else if (fileType.endsWith(".mp4")) {            
					contentType = "video/mp4";
				}				
			}
			if (contentType == null) {
				String containerType = mVideoCamera != null ? "" + mVideoCamera.getContainerType() : "unknown";  
				QLog.w_hoptoad("NetworkService", "Video type mismatch",
						new IOException("Unknown container type format " + containerType +
								" filename=" + fileName));
				return StartStreamResult.BAD_STREAM;
			}
			// File uploads are addressed by shortId plus the uuid element when present; media
			// streams use the uuid when known and fall back to shortId.
			if (stream.protocol == Stream.PROTOCOL_UPLOAD) {
				packet = mSignallingClient.createFileStartRequest(
						0, stream.shortId, stream.streamUuid != null ? 
								new UuidElement(SignallingProtocol.ELEMENT_STREAM_UUID, stream.streamUuid) : null,
										contentType, StringUtils.getShortFilename(stream.streamFile), null);                
				QLog.i("NetworkService", "Stream upload shortid: " + stream.shortId + " file: " + stream.streamFile);
			} else {
				if (stream.streamUuid != null) {
					packet = mSignallingClient.createStreamStartRequest(
							new UuidElement(SignallingProtocol.ELEMENT_STREAM_UUID, stream.streamUuid),
							0, stream.audioCodec, stream.videoCodec,
							stream.width, stream.height, "all".equals(privacy) ? "all" : "self", null, stream.live,
									stream.startTimeUTC.intValue(), stream.videoAux, stream.audioAux,
									stream.audioChannels, stream.audioSampleRate, stream.angle);                    
					QLog.i("NetworkService", "Stream start uuid: " + stream.streamUuid +
							" width: " + stream.width + " height: " + stream.height +
							" acodec: " + stream.audioCodec + " vcodec: " + stream.videoCodec +
							" videoAux: " + (stream.videoAux != null) + " audioAux: " + (stream.audioAux != null)
							+ " + live:" + stream.live);
				} else {
					packet = mSignallingClient.createStreamStartRequest(stream.shortId,
							0, stream.audioCodec, stream.videoCodec,
							stream.width, stream.height, "all".equals(privacy) ? "all" : "self",
									null, stream.live, stream.startTimeUTC.intValue(),
									stream.videoAux, stream.audioAux,
									stream.audioChannels, stream.audioSampleRate, stream.angle);
					QLog.i("NetworkService", "Stream start shortid: " + stream.shortId +
							" width: " + stream.width + " height: " + stream.height +
							" acodec: " + stream.audioCodec + " vcodec: " + stream.videoCodec
							+ " + live:" + stream.live);
				}
			}
			// The request's ref id is mapped to the stream id in serviceInfo before the write.
			serviceInfo.addRefAndStreamId(packet.getRefId(), stream.streamId);
			writePacket(packet, false);
			return StartStreamResult.OK;
		} catch(Throwable e) {
			QLog.e("NetworkService", "Stream start failed: ", e);
			mStateMachine.onEvent(NetworkStateSignal.ERROR);
			return StartStreamResult.NO_CONNECTION;
		}
	}

	/**
	 * Sends a session end request only while the state machine reports connected; a failed write
	 * signals ERROR.
	 */
	private void stopSession() {
		if(mConnectionContext != null && mStateMachine.isConnected()) {
			try {
				Packet packet = mSignallingClient.createSessionEndRequest();
				writePacket(packet, false);
			} catch(Exception e) {
				QLog.e("NetworkService", "Session stop failed: " + e);
				mStateMachine.onEvent(NetworkStateSignal.ERROR);
			}
		}
	}

	/**
	 * Sends a file stop for uploads; for other streams it records the capture stop in the DB and
	 * then sends a stream end with the stream's privacy property. If the stream is deleted, its
	 * requested flag is then cleared, even without a connection.
	 */
	private void stopStream(Stream stream) {
		if(mConnectionContext != null && stream != null) {
			try {
				Packet packet;
				if (stream.protocol == Stream.PROTOCOL_UPLOAD) {
					packet = mSignallingClient.createFileStopRequest(0);
					writePacket(packet, false);
					QLog.e("NetworkService", "File stop: " + stream.streamFile);                    
				} else {
					DB.getInstance().onCaptureStop(stream.streamId);
					packet = mSignallingClient.createStreamEndRequest(
							0, getDB().getProperty(stream.streamId, "privacy"), null);
					writePacket(packet, false);
					QLog.e("NetworkService", "Stream stop uuid: " + stream.streamId);
				}
			} catch(Exception e) {
				QLog.e("NetworkService", "Stop stream failed: " + e);
				mStateMachine.onEvent(NetworkStateSignal.ERROR);
			}
		}
		if (stream != null && isStreamDeleted(stream)) {
			DB.getInstance().setStreamRequested(stream.streamId, false);
		}
	}

	private void notifyUploadFinished() {
		// The status-bar notice is posted only when no listener is active, and only if a device id
		// is available.
		if (!eventDispatcher.hasActiveListeners()) {
			Intent intent = new Intent();
			intent.setClass(context, GalleryTab.class);
			intent.putExtra("showTab", "Feed");
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			final PendingIntent contentIntent = PendingIntent.getActivity(
					context, 0, intent, PendingIntent.FLAG_ONE_SHOT | 
					PendingIntent.FLAG_CANCEL_CURRENT);

			Notification notification = new Notification(
					R.drawable.qik_status_bar_icon, 
					context.getString(R.string.qtn_upload_finished_ticker), 
					System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(
					context, 
					context.getString(R.string.qtn_upload_finished_ticker), 
					context.getString(R.string.qtn_upload_finished_text),
					contentIntent);
			if (QikUtil.getDeviceId() != null) {
				// Using the ticker string resource as the notification id makes a newer notice
				// replace the previous one.
				mNotificationManager.notify(R.string.qtn_upload_finished_ticker, notification);
			}
		}
		// Sent whether or not a notification was shown.
		NetworkService.sendUpdateCapabilitiesIntent();
	}

	/**
	 * The pending setting is removed only after the request was written, so without a connection
	 * it stays pending for a later pass.
	 */
	private void checkAndSendAutosharingRequest(String network) {
		String autoShareKey = network + "Autoshare";
		if (QikPreferences.hasPendingAutosharingSetting(autoShareKey)) {
			QLog.v("NetworkService", "Need to change facebook autosharing");
			boolean enable = QikPreferences.getAutosharingSetting(autoShareKey);
			try {
				if (mConnectionContext != null) {
					Packet packet = mSignallingClient.createAutoshareRequest(network, enable);
					writePacket(packet, false);
					QLog.v("NetworkService", "Autosharing enabled=" + enable);
					QikPreferences.removeAutosharingSetting(autoShareKey);
				}
			} catch (Exception e) {
				QLog.e("NetworkService", "Send autosharing request failed: " + e);
				mStateMachine.onEvent(NetworkStateSignal.ERROR);
			}
		}
	}

	private boolean checkPendingAutoSharings() {
		checkAndSendAutosharingRequest("facebook");
		checkAndSendAutosharingRequest("twitter");
		checkAndSendAutosharingRequest("youtube");
		// Always false, which keeps run from repeating the networks request.
		return false;
	}

	/**
	 * Returns true whenever the QoS gate allows a ping, even if the socket turned out closed and
	 * nothing was written. The ref id is registered with QoS before the write, and the output is
	 * flushed so the ping leaves at once.
	 */
	private boolean pingEdge() {
		boolean result = false;

		if(mConnectionContext != null && mQos.canMakePingRequest()) {
			result = true;
			QLog.v("NetworkService", "Ping Edge");
			if(mConnectionContext.isClosed()) {
				QLog.w("NetworkService", "Socket is closed when pinging: are we reconnecting? " + mStateMachine.getState().name());
			} else {
				try {
					Packet p = mSignallingClient.createPingRequest();
					mQos.registerPingRequest(p.getRefId());
					writePacket(p, false);
					mConnectionContext.getSocketOutput().flush();
				} catch(Exception e) {
					mStateMachine.onEvent(NetworkStateSignal.ERROR);
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the number of incomplete sharings, sent or not. Sharing to sms or email goes out
	 * even while packets are unsent. Other networks wait until the stream has no unsent packets
	 * and are retried on a later call. A stream whose upload state was reset is uploaded first,
	 * and a failed upload cancels the share and reports failure.
	 */
	private int checkPendingSharings() {
		int nPendingSharings = 0;
		Sharing[] shares = getDB().getPendingSharings();
		if (shares!=null) {
			QLog.v("NetworkService", "Handle pending sharings: "+shares.length);
			for (Sharing s : shares) {
				if (!s.completed) {
					nPendingSharings++;
					Packet packet = null;
					Stream stream = getDB().getStream(s.streamId);
					if(stream != null) {
						StreamMetadataImpl entry = StreamMetadataDao.getEntryByFilename(stream.streamFile);
						if (entry.checkAndResetUploadState()) {
							if (!StreamMetadataDao.tryUploadStream(entry)) {
								getDB().onStreamShareCancelled(entry.getStreamId());
								SharingEndpoint.reportSharingFailure(context, entry.getStreamId());
								continue;
							}
							eventDispatcher.pushEvent(NetworkEvent.createUploadingEvent(stream.streamId, false));
						}
						// Prepare packet
						if (stream.streamUuid != null) {
							if ("sms".equals(s.network)) {
								packet = mSignallingClient.createShareBySMSRequest(
										new UuidElement(SignallingProtocol.ELEMENT_STREAM_UUID, stream.streamUuid),
										getUsername(), s.recipients, serviceInfo.getMcc());
							}
							else if ("email".equals(s.network)) {
								packet = mSignallingClient.createShareByEmailRequest(
										new UuidElement(SignallingProtocol.ELEMENT_STREAM_UUID, stream.streamUuid),
										getUsername(), s.recipients);
							} else if (getDB().getUnsentAVPacketsCount(stream.streamId) > 0) {
								// We can't share streams which are not uploaded yet
								packet = null;
							} else {
								packet = mSignallingClient.createShareRequest(
										new UuidElement(SignallingProtocol.ELEMENT_STREAM_UUID, stream.streamUuid),
										s.network, s.optMessage);
							}
							QLog.v("NetworkService", "Sharing to "+s.network+" prepared");
						}
					}
					if (packet!=null) {
						try {
							if(mConnectionContext != null) {
								writePacket(packet, false);                                   
								// The share is recorded as sent with the packet's ref id only
								// after a successful write.
								getDB().onStreamShareSuccess(s.shareId, packet.getRefId());
								SharingEndpoint.reportSharingSuccess(context, s.streamId);
								QLog.v("NetworkService", "Shared to " + s.network);
							}
						} catch(Exception e) {
							QLog.e("NetworkService", "Send sharing request failed: " + e);
							mStateMachine.onEvent(NetworkStateSignal.ERROR);
						}
					}
				}            
			}
		}
		return nPendingSharings;
	}

	/**
	 * Returns the number of incomplete properties. "deleted" sends a delete request and then the
	 * capabilities broadcast. Other properties are held back when the stream's upload state was
	 * reset: the upload is started and the property stays pending for a later pass.
	 */
	private int checkPendingProperties() {
		Property[] props = getDB().getPendingProperties();
		int nPendingProps = 0;
		boolean mergeWithStreamUpload;
		if (props!=null) {
			for (Property p : props) {
				if (!p.completed) {
					nPendingProps++;
					mergeWithStreamUpload = true;
					Packet packet = null;
					Stream stream = getDB().getStream(p.streamId);
					if(stream != null && stream.streamUuid != null) {
						//Prepare packet
						if ("deleted".equals(p.name)) {
							packet = mSignallingClient.createDeleteRequest(
									new UuidElement(SignallingProtocol.ELEMENT_STREAM_UUID, stream.streamUuid));
							QLog.v("NetworkService", "Stream #"+p.streamId+" is prepared to be deleted from server");
							mergeWithStreamUpload = false;
						} else if ("privacy".equals(p.name)) {
							packet = mSignallingClient.createSetPrivacyRequest(
									new UuidElement(SignallingProtocol.ELEMENT_STREAM_UUID, stream.streamUuid),
									p.value);
							QLog.v("NetworkService", "Property "+p.name+"="+p.value+" for stream "+p.streamId+" prepared");
						} else {
							packet = mSignallingClient.createSetPropertyRequest(
									new UuidElement(SignallingProtocol.ELEMENT_STREAM_UUID, stream.streamUuid),
									p.name, p.value);
							QLog.v("NetworkService", "Property "+p.name+"="+p.value+" for stream "+p.streamId+" prepared");
						}
						if (mergeWithStreamUpload) {
							// Upload the stream first if its upload state was reset
							QLog.i("NetworkService", "Uploading stream.");
							StreamMetadataImpl metadata = StreamMetadataDao.getEntryByFilename(stream.streamFile);
							if (metadata.checkAndResetUploadState()) {
								StreamMetadataDao.tryUploadStream(metadata);
								continue;
							}
						}
						try {
							if(mConnectionContext != null) {
								writePacket(packet, false);                                   
								getDB().onStreamProperty(stream.streamId, p.name, packet.getRefId());
								QLog.v("NetworkService", "Property "+p.name+"="+p.value+" for stream "+p.streamId+" sent");
								if (!mergeWithStreamUpload) {
									NetworkService.sendUpdateCapabilitiesIntent();
								}		
							}
						} catch(Exception e) {
							QLog.e("NetworkService", "Send property failed: " + e);
							mStateMachine.onEvent(NetworkStateSignal.ERROR);
						}
					}
				}            
			}
		}
		return nPendingProps;
	}
	
	/**
	 * Returns the number of incomplete locations; each one is sent with the session id, the stream
	 * uuid and its UTC timestamp as a string, and recorded with the packet's ref id.
	 */
	private int checkPendingLocations() {
		Location[] locations = getDB().getPendingLocations();
		int nPendingLocations = 0;
		if (locations!=null) {
			QLog.v("NetworkService", "Handle pending locations: "+locations.length);
			for (Location l : locations) {
				if (!l.completed) {
					nPendingLocations++;
					Packet packet = null;
					Stream stream = getDB().getStream(l.streamId);
					if(stream != null && stream.streamUuid != null) {
						//Prepare packet
						packet = mSignallingClient.createLocationRequest(
								serviceInfo.getSessionId(),
								new UuidElement(SignallingProtocol.ELEMENT_STREAM_UUID, stream.streamUuid),								
								l.lt, l.lg, l.precision, Integer.toString(l.timestampUTC));
						QLog.v("NetworkService", "Location ("+l.lt+","+l.lg+") prepared");
					}
					if (packet != null) {
						try {
							if(mConnectionContext != null) {
								writePacket(packet, false);
								getDB().onStreamLocation(l.id, packet.getRefId());
								QLog.v("NetworkService", "Location ("+l.lt+","+l.lg+") sent");
							}
						} catch(Exception e) {
							QLog.e("NetworkService", "Send location failed: " + e);
							mStateMachine.onEvent(NetworkStateSignal.ERROR);
						}
					}
				}            
			}
		}
		return nPendingLocations;
	}

	/**
	 * The Terminator mark is released in finally, so it never stays pinned. A failed write counts
	 * a failed packet and unpins as non-idempotent whatever the caller passed; the exception still
	 * reaches the caller. Callers check mConnectionContext first.
	 */
	private void writePacket(final Packet packet, boolean idempotent) throws IOException {
		boolean error = true;
		Terminator.Mark mark = edgeTerminator.pin(reconnect);
		try {
			Factor.edgePacketDuration.startInterval();
			packet.write(mConnectionContext.getSocketOutput());
			error = false;
			Factor.edgePacketDuration.stopInterval();
		} finally {
			if (error) {
				Factor.edgePacketsFailed.report(1);
				idempotent = false;
			}
			edgeTerminator.unpin(mark, idempotent);
		}
	}

	/**
	 * Same pattern as locations: sends each incomplete cell id for a stream with a uuid and
	 * records it with the packet's ref id; returns how many were incomplete.
	 */
	private int checkPendingCellIds() {
		int nPendingNetworkInfoPackets = 0;

		CellId[] netWorkInfoPackets = getDB().getPendingCellIds();
		if (netWorkInfoPackets!=null) {
			for (CellId p : netWorkInfoPackets) {
				if (!p.completed) {
					nPendingNetworkInfoPackets++;
					Packet packet = null;
					Stream stream = getDB().getStream(p.streamId);
					if(stream != null && stream.streamUuid != null) {
						//Prepare packet
						packet = mSignallingClient.createNetworkInfoRequest(
								new UuidElement(SignallingProtocol.ELEMENT_STREAM_UUID, stream.streamUuid),
								p.data,
								p.precision);
						QLog.v("NetworkService", "CellId ("+p.data+") prepared");
					}
					if (packet != null) {
						try {
							if(mConnectionContext != null) {
								writePacket(packet, false);
								getDB().onStreamCellId(stream.streamId, packet.getRefId());
								QLog.v("NetworkService", "CellId ("+p.data+") sent");
							}
						} catch(Exception e) {
							QLog.e("NetworkService", "Send CellId failed: " + e);
							mStateMachine.onEvent(NetworkStateSignal.ERROR);
						}
					}
				}            
			}
		}
		return nPendingNetworkInfoPackets;
	}

	private void sendPendingLogs() {
	}

	/**
	 * Sends one log packet when a connection context exists; a failure signals ERROR.
	 */
	public void sendLogString(String string) {
		if (mConnectionContext != null) {
			try {
				Packet packet = mSignallingClient.createLogPacket(string);
				writePacket(packet, false);
			}
			catch (Exception e) {
				mStateMachine.onEvent(NetworkStateSignal.ERROR);
			}
		}
	}

	/**
	 * Non-blocking poll, with timeout 0, used between live packets. STREAMS_UPDATED is not handled
	 * or popped here, so it stays for run.
	 */
	private void handlePendingMetaData() {
		int result = DB.dbMonitor.hasDBUpdates(0);
		if (result!=0) {
			QLog.v("NetworkService", "updateDB result = " + result);
			switch(result) {
				case DBMonitor.PROPS_UPDATED:
					checkPendingProperties();
					DB.dbMonitor.popUpdate(result);
					break;
				case DBMonitor.LOCATIONS_UPDATED:
					checkPendingLocations();
					DB.dbMonitor.popUpdate(result);
					break;
				case DBMonitor.CELLIDS_UPDATED:
					checkPendingCellIds();
					DB.dbMonitor.popUpdate(result);
					break;
				case DBMonitor.SHARINGS_UPDATED:
					checkPendingSharings();
					DB.dbMonitor.popUpdate(result);
					break;
			}
		}
	}

	private String getUsername() {
		return QikPreferences.getUsername();
	}

	public boolean isConnected() {
		return mStateMachine.isConnected();
	}

	public boolean isReconnecting() {
		return mStateMachine.isReconnecting();
	}

	private boolean isDisconnected() {
		return mStateMachine.isDisconnected();
	}

	/**
	 * Does nothing when there is no camera or it has no handler.
	 */
	private void sendEmptyMessage(int what) {
		if (mVideoCamera == null || mVideoCamera.getHandler() == null) {
			return;
		}
		mVideoCamera.getHandler().sendEmptyMessage(what);
	}

	private void resetQoS() {
		mQos.clear();
	}

	/**
	 * Feeds ping replies into QoS, which decides when pingEdge may send the next ping.
	 */
	public void registerPing(int pingRefID){
		mQos.registerPingResponse(pingRefID);
	}

	/**
	 * Nulling the context makes every later send in this class skip or fail fast; the camera is
	 * told the connection is offline even if it was already closed.
	 */
	public void disconnectEdge(){
		if(mConnectionContext != null) {
			mConnectionContext.close();
			mConnectionContext = null;
			QLog.d("NetworkService","DISCONNECTION DONE");                
		}
		// Tell the camera that the connection state changed
		sendEmptyMessage(CONNECTION_OFFLINE);
	}

	private boolean allListenersOnPause() {
		return !eventDispatcher.hasActiveListeners();
	}

	/**
	 * The two overloads forward reports keyed by short id or by stream uuid to the same
	 * DeliveryReports helper.
	 */
	public void onDeliveryReport(int shortId, int deliveryStatus, byte[] data) {
		deliveryReports.onDeliveryReport(shortId, deliveryStatus, data);
	}

	public void onDeliveryReport(String streamUUID, int deliveryStatus, byte[] data) {
		deliveryReports.onDeliveryReport(streamUUID, deliveryStatus, data);
	}

	private DB getDB() {
		return DB.getInstance();
	}
	
}
