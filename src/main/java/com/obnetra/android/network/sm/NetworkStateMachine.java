/*
 * Drives the network connection through the states OFFLINE, CONNECTING, AUTHORIZING, ONLINE and
 * RECONNECTING. Outside signals arrive through onEvent, and the states request moves through
 * setState. Both only queue a task on a single-threaded executor, so the state code runs one task
 * at a time. A move is checked against the transition map built in the constructor, then the old
 * state's onExit and the new state's onEnter run. Reconnects are timed by ReconnectScheduler on
 * the same executor. After onDestroy the executor is null, so no further task is queued.
 */
package com.obnetra.android.network.sm;

import com.obnetra.android.database.DB;
import com.obnetra.android.network.INetworkService;
import com.obnetra.android.utilities.QLog;
import com.obnetra.util.stat.Factor;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * State Machine implementation
 * 
 * set and signal(s) are processed on Scheduler thread.
 */
public class NetworkStateMachine {
	/** machine debug tag */ 
	private static final String TAG = "NetworkStateMachine";
	/**
	 * One worker thread means queued events, transitions and delayed reconnects run strictly one
	 * after another.
	 */
	private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

	
	/** current state */ 
	private volatile NetworkState 			mCurrentState;
	
	/**
	 * Reads the volatile field without the lock, so any thread can call it, though the state may
	 * change right after.
	 */
	public boolean isConnected() {
        return mCurrentState == (NetworkState.ONLINE);
	}
	
	public boolean isReconnecting() {
		return mCurrentState == (NetworkState.RECONNECTING);
	}
	
	/**
	 * Depends only on the last scheduled reconnect time still lying ahead, not on the current
	 * state.
	 */
	public boolean isStillReconnecting() {
		return mReconnectScheduler.isStillReconnecting();
	}
	
	public boolean isDisconnected() {
		return mCurrentState == (NetworkState.OFFLINE);
	}


	/**
	 * Holds the newest state asked for but not yet reached; a task clears it back to null once it
	 * has been acted on.
	 */
	private NetworkState 					mLastAskedState = null;
	private ReconnectScheduler 				mReconnectScheduler = new ReconnectScheduler();
	
	/**
	 * allowed state transitions
	 */
	private EnumMap<NetworkState, EnumSet<NetworkState>> mStateMap = new EnumMap<NetworkState, EnumSet<NetworkState>>(NetworkState.class); 
	private final INetworkService mService;
	
	public NetworkStateMachine(final INetworkService service) {
		//build legitimate state transitions
		mStateMap.put(NetworkState.OFFLINE, 	EnumSet.of(NetworkState.OFFLINE, NetworkState.CONNECTING));
		// From CONNECTING the machine may only go back to OFFLINE, move on to AUTHORIZING, or fall
		// back to RECONNECTING.
		mStateMap.put(NetworkState.CONNECTING, 	EnumSet.of(NetworkState.OFFLINE, NetworkState.AUTHORIZING, NetworkState.RECONNECTING));
		mStateMap.put(NetworkState.AUTHORIZING, EnumSet.of(NetworkState.OFFLINE, NetworkState.ONLINE, NetworkState.RECONNECTING));
		mStateMap.put(NetworkState.ONLINE, 		EnumSet.of(NetworkState.OFFLINE, NetworkState.RECONNECTING));
		
		// RECONNECTING cannot reach AUTHORIZING or ONLINE directly and must pass through
		// CONNECTING again.
		mStateMap.put(NetworkState.RECONNECTING, 	EnumSet.of(NetworkState.CONNECTING, NetworkState.OFFLINE));

		mService = service;
		
		// init state machine
		mCurrentState = NetworkState.OFFLINE;
	}
	

	private boolean isTransitionAllowed(final NetworkState destination) {
		// Every state has an entry, so the lookup never yields null. Because OFFLINE lists itself,
		// OFFLINE to OFFLINE also passes.
		return mStateMap.get(mCurrentState).contains(destination);
	}

	/**
	 * passes the signal to the current state on the executor thread
	 * 
	 * @param evt
	 */
	public synchronized void onEvent(final NetworkStateSignal evt) {
		// Catches only failures in submitting the task, not exceptions thrown while the state
		// handles the signal.
		try {
			if (executor != null) {
				executor.execute(new Runnable(){
					
					@Override
					public void run() {
						
						QLog.d(TAG, mCurrentState.name() + "::OnEvent(" + evt.name() + ")");
						mCurrentState.onEvent(NetworkStateMachine.this, evt);
					}
				});
			}
		} catch (Exception e) {
			QLog.d(TAG, "Failed to handle event..");
		}
	}

	public synchronized NetworkState getState() {
		return mCurrentState;
	}

	/**
	 * requests a transition, performed on the executor thread
	 * 
	 * @param state
	 */
	synchronized void setState(final NetworkState state) {
		// A repeat of the request still pending is dropped; for example, a second CONNECTING
		// before the first task runs queues nothing.
		if( mLastAskedState == state) {
			return;
		}
		
		mLastAskedState = state;
		
		try {
			QLog.d(TAG, "setState: "+state.name());
			Factor.edgeSenderState.report(state);
			
			if (executor != null) {
				executor.execute(new Runnable(){
					
					@Override
					public void run() {
						QLog.v("trpool", "<enter setState"+state.name());
						
						// For example, ONLINE gets RECONNECTING and then OFFLINE before either
						// task runs. The first task sees OFFLINE is reachable and enters OFFLINE
						// straight away. The second task then finds the current state equal to its
						// own and returns.
						NetworkState state1 = state;
						
						// jump to the latest requested state if it is reachable
						if( isTransitionAllowed(mLastAskedState) || mLastAskedState == mCurrentState) {
							state1 = mLastAskedState;
							executor.purge();
							mLastAskedState = null;
						}
						
						// This check and the transition check below test this task's own state,
						// while the state entered is state1.
						if( mCurrentState == state ) {
								return;
						}
						
						QLog.d(TAG, "at state: "+mCurrentState.name()+"; requesting state: "+state1.name());
						
						// check state in thread
						if (NetworkStateMachine.this.isTransitionAllowed(state)) {
							QLog.d(TAG, mCurrentState.name() + "::OnExit");
							NetworkStateMachine.this.mCurrentState.onExit(NetworkStateMachine.this);

							mCurrentState = state1; 

							QLog.d(TAG, mCurrentState.name() + "::OnEnter");
							NetworkStateMachine.this.mCurrentState.onEnter(NetworkStateMachine.this);
							QLog.v("trpool", ">exit setState");
							return;
						}
						
						
						// Thrown on the executor thread, where the future made by execute keeps
						// it, so it is only logged and the worker survives.
						IllegalArgumentException e = new IllegalArgumentException(String.format("Transition from state %s to state %s failed", mCurrentState.name(), state.name()));
						QLog.e(TAG, "illegal state", e);
						throw e;
					}
				});
			}
		} catch (Exception e) {
			QLog.d(TAG, "Failed to switch state..");
		}

	}
	
	/**
	 * Tasks already queued still run, and delayed reconnects still fire after shutdown by default.
	 * Their setState calls then find a null executor and queue nothing.
	 */
	public synchronized void onDestroy() {
		try {
			if (executor != null) {
				executor.shutdown();
				executor = null;
			}
		} catch (Exception e) {
			QLog.d(TAG, "Failed to handle event..");
		}
	}

	/**
	 * Called from RECONNECTING.onEnter, and each call lengthens the next delay.
	 */
	void scheduleReconnect() {
		try {
			if (executor != null) {
				final long scheduleTime = mReconnectScheduler.getNextConnectTime();
				Factor.edgeReconnect.report(scheduleTime);
				
				executor.schedule(new Runnable(){
					@Override
					public void run() {
						QLog.v(TAG, "<enter onReconnect");
						
						// The timer may fire after the state has moved on, so it acts only while
						// still RECONNECTING with data left to send. If nothing is left to send,
						// it settles into OFFLINE instead.
						if( !DB.getInstance().haveDataToSend() ) {
							setState(NetworkState.OFFLINE);
						} else if (NetworkStateMachine.this.isConnected()) {
							QLog.v(TAG, "Skipping reconnect: already online");
						} else if (!NetworkStateMachine.this.isReconnecting()) {
							QLog.v(TAG, "Skipping reconnect: no longer reconnecting");
						} else {
							QLog.d(TAG, "reconnecting");
							setState(NetworkState.CONNECTING);
						}
							
						QLog.v(TAG, ">exit onReconnect");

					}	
				}, scheduleTime, TimeUnit.MILLISECONDS);
			}
		} catch (RuntimeException e) {
			QLog.d(TAG, "Failed to schedule reconnect");
		}
	}

    /**
     * Called when ONLINE is entered, so the next outage starts again from the shortest delay.
     */
    void resetReconnectHandler() {
    	mReconnectScheduler.reset();
    }


	public INetworkService getService() {
		return mService;
	}
}
