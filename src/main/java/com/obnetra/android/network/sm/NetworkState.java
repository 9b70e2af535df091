package com.obnetra.android.network.sm;

import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

/**
 * States of the network state machine:
 * <ul>
 * <li>OFFLINE: not connected, no data to send</li>
 * <li>CONNECTING: try to connect to Qik server</li>
 * <li>AUTHORIZING: session is being started</li>
 * <li>ONLINE: we are connected to Qik</li>
 * <li>RECONNECTING: reconnect with growing delay, not ready to process user
 * requests</li>
 * </ul>
 */
public enum NetworkState {
	OFFLINE {
		@Override
		void onEnter(final NetworkStateMachine m) {
			// Only logs; the sender thread stops whether or not the app is paused.
			if (m.getService().allListenersOnPause()) {
				QLog.v(TAG, "app paused");
			}
			
			m.getService().stopSenderThread();
		}

		@Override
		void onEvent(NetworkStateMachine m, NetworkStateSignal evt) {
		
			switch (evt) {
				case CONNECT:
					// auth error could be received resetting to offline state already
					if( QikUtil.getDeviceId() != null) {
						m.setState(NetworkState.CONNECTING);
					}
					break;
			}
		}
	},

	CONNECTING {
		@Override
		void onEnter(final NetworkStateMachine m) {
			// connectEdge runs inside onEnter on the executor thread, so its result picks the next
			// state directly.
			if (m.getService().connectEdge()) {
				m.setState(AUTHORIZING);
			} else {
				m.setState(RECONNECTING);
			}
		}

		@Override
		void onEvent(final NetworkStateMachine m, NetworkStateSignal evt) {
			switch (evt) {
				case DISCONNECT:
					m.setState(NetworkState.OFFLINE);
					break;

				case ERROR:
					m.setState(RECONNECTING);
					break;

				default:
					break;
			}
		}
	},

	AUTHORIZING {
		@Override
		void onEnter(final NetworkStateMachine m) {
			m.getService().startSession();
		}

		@Override
		void onEvent(final NetworkStateMachine m, final NetworkStateSignal evt) {
			switch (evt) {
				// A new CONNECT while authorizing restarts the handshake by going through OFFLINE,
				// then re-sending CONNECT.
				case CONNECT:
					m.setState(NetworkState.OFFLINE);
					m.onEvent(NetworkStateSignal.CONNECT);
					break;

				case DISCONNECT:
					m.setState(NetworkState.OFFLINE);
					break;

				case ERROR:
					m.setState(RECONNECTING);
					break;
					
				case AUTHORIZED:
					m.setState(NetworkState.ONLINE);
					break;

				default:
					break;
			}
		}
	},
	
	ONLINE {
		@Override
		void onEnter(NetworkStateMachine m) {
			// Resets the attempt count so a later drop starts backoff at the shortest delay again.
			m.resetReconnectHandler();
			m.getService().processIntentOnConnection();
			m.getService().requestUserInfo();
			m.getService().runSenderThread();
		}

		@Override
		void onEvent(NetworkStateMachine m, NetworkStateSignal evt) {
			switch (evt) {
				case DISCONNECT:
					m.setState(NetworkState.OFFLINE);
					break;

				case ERROR:
					m.setState(NetworkState.RECONNECTING);
					break;

				default:
					break;
			}
		}
	},
	
	RECONNECTING {
		@Override
		void onEnter(NetworkStateMachine m) {
			// Sending stops before the timer is set, so nothing is sent while the link is down.
			m.getService().stopSenderThread();
			m.scheduleReconnect();
		}

		@Override
		void onEvent(NetworkStateMachine m, NetworkStateSignal evt) {
			switch (evt) {
				case CONNECT:
					// auth error could be received resetting to offline state already
					if( QikUtil.getDeviceId() != null) {
						m.setState(NetworkState.CONNECTING);
					}
					break;

				case DISCONNECT:
					m.setState(NetworkState.OFFLINE);
					break;

				default:
					break;
			}
		}
	};
	
	protected static final String TAG = "NetworkStateMachine";
	
	abstract void onEnter(NetworkStateMachine m);
	abstract void onEvent(NetworkStateMachine m, NetworkStateSignal evt);

	
	/**
	 * Empty and final, so no state runs exit code during a transition.
	 */
	final void onExit(NetworkStateMachine m) {
	}

}
