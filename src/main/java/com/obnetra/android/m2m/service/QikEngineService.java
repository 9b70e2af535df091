/*
 * Runs a background service that keeps a push connection (QikPushService) open and routes its
 * notifications to mail, call and presence handlers. The connection is started only when the app
 * is an M2M application and the user is signed in, and it is torn down again in onDestroy. Intents
 * received in onStart are turned into actions such as a mail fetch, host resolution or a presence
 * subscribe or unsubscribe. AlarmManager alarms deliver some of these intents back to the service
 * later. Network work runs on a two-thread pool, and presence updates run on a separate
 * single-thread executor. A connectivity receiver forwards network-lost and network-appeared
 * events to the push service, and the methods that start, stop or set alarms require the main
 * thread.
 */
package com.obnetra.android.m2m.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.obnetra.android.HTTPResolver;
import com.obnetra.android.Inbox;
import com.obnetra.android.database.DB;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.network.Timeline;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.push.QikPushService;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class QikEngineService extends Service { 

    private static final String TAG = "QikEngineService";
    public static final String INTENT_INBOX_UPDATE = "com.obnetra.android.intent.action.INBOX_UPDATE";

    /**
     * Private, yet it reaches onStart in two ways: from the daily repeating alarm set in
     * startHTTPResolver, and from the static actionResolveHttp helper.
     */
    private static final String ACTION_HTTP_RESOLVER = "com.obnetra.android.keepalive.HTTP";    
    
    /**
     * Delivered by the alarm from requestInboxUpdate, or sent directly; onStart answers it with
     * fetchVideoMail.
     */
    public static final String ACTION_MAIL_FETCH = "com.obnetra.android.keepalive.MAIL";        
    
    public static final String ACTION_STOP = "com.obnetra.android.keepalive.STOP";
        
    
    /**
     * action invoked when app has user activity e.g. user actions, it is not invoked from background alarm or automatically from the app 
     */
    public static final String ACTION_USER_ACTIVITY = "com.obnetra.android.keepalive.USER_ACTIVITY";    
    /**
     * Carries a "presence_client_id" extra; onStart treats it as user activity and then subscribes
     * that client in the state machine.
     */
    private static final String ACTION_SUBSCRIBE_PRESENCE = "com.obnetra.android.subscribe.presence";
    /**
     * Asks the state machine to unsubscribe a client; the real unsubscribe only happens later,
     * through ACTION_DO_UNSUBSCRIBE_PRESENCE.
     */
    private static final String ACTION_SCHEDULE_UNSUBSCRIBE_PRESENCE = "com.obnetra.android.unsubscribe.presence";
    /**
     * Fired by the 30-second alarm set in scheduleUnsubscribe, unless cancelUnsubscribe removes
     * that alarm first.
     */
    private static final String ACTION_DO_UNSUBSCRIBE_PRESENCE = "com.obnetra.android.do.unsubscribe.presence";
    private static final String ACTION_RESUBSCRIBE_PRESENCE = "com.obnetra.android.resubscribe.presence";
    
    /**
     * 30 * 60 * 1000 = 1,800,000 ms (30 minutes). It is taken off the last timeline fetch time so
     * that a refresh asks from slightly before the previous fetch.
     */
    private static final long OFFSET_REQUEST_SAFE_TIME = 30 * 60 * 1000; 
    
    /**
     * Created when the object is built and handed to PresenceSubscriptionHandler, so presence
     * updates run one at a time and apart from the main pool; stopExecutors shuts it down and
     * clears it.
     */
    private ExecutorService presenceUpdater = Executors.newSingleThreadExecutor();    
    private QikPushService qikpush;
    private MailNotificationHandler mailHandler;
    private NotificationHandler callHanlder;
    
    // presence
    private PresenceSubscriptionHandler presenceHandler;
    private PresenceStateMachine presenceStateMachine;
    
    /**
     * Built at field initialisation with the service itself; the push service and resolveHTTP
     * share this one instance.
     */
    private HTTPResolver httpResolver = new HTTPResolver(this);
    private QikEngineServiceBinder mBinder;  
    
    private Timeline timeline;
    
    /**
     * Set by tryStart and cleared by stop, so start runs at most once between two stops.
     */
    private volatile boolean started;

    /**
     * Two-thread pool created in onCreate; onDestroy clears the field after shutdown, so later
     * executeTask calls do nothing.
     */
    private ExecutorService executor;

	
	/**
	 * Queues refreshTimeline on the pool and returns at once; the fetch result is not reported to
	 * the caller.
	 */
	public void fetchVideoMail() {
        QLog.d(TAG, "ACTION_MAIL_FETCH");
        executeTask(new Runnable() {
            public void run() {
                refreshTimeline();
            }
        });
    }
    
    /**
     * Called when the service is first created. Sets up the push service,
     * its notification handlers and the presence state machine.
     */
    public void onCreate() {
        super.onCreate(); 
        QLog.d(TAG, "service created");
        
        // Must be created before MailNotificationHandler, which receives this pool.
        executor = Executors.newFixedThreadPool(2);
        mBinder = new QikEngineServiceBinder(this);
        timeline = new Timeline();         
        
        qikpush = new QikPushService(new NotificationsConfig(), httpResolver);

        mailHandler = new MailNotificationHandler(this, timeline, executor); 
        callHanlder = new NotificationHandler();
        
        presenceStateMachine = new PresenceStateMachine();
        // The callback is installed before the handler is built, so any state change already leads
        // to alarms or executor tasks.
        presenceStateMachine.setCallback(presenceStateMachineCallback);
        
        presenceHandler = new PresenceSubscriptionHandler(presenceStateMachine, presenceUpdater); 
        
        // Each of the three handlers is registered with the same push service, which passes
        // incoming notifications to them.
        qikpush.subscribeHandler(mailHandler);
        qikpush.subscribeHandler(callHanlder);
        qikpush.subscribeHandler(presenceHandler);         
        
        // If the user is not signed in yet, started stays false; a later onUserActivity call can
        // start the service then.
        tryStart();
        
        // Registered last, after the push service exists; onDestroy unregisters it.
        registerReceiver(mConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));        
    }
    
    private void tryStart() {
    	// All three conditions must hold; otherwise the call does nothing and may be retried
    	// later.
    	if (!this.started && QikUtil.isM2MApplication(this) && QikUtil.isSignedIn()) {
    		started = true;
    		start();
    	}
    }
    
    private void start() {
    	Log.w(TAG, "NOTIFICATION: start");
    	
    	// Throws IllegalStateException off the main thread, before any alarm is set.
    	assertMainThread();
    	// The daily resolver alarm is set on the calling thread, while connect, which does network
    	// work, goes to the pool.
    	startHTTPResolver();    	
    	executeTask(new Runnable() {
			public void run() {
				QikEngineService.this.qikpush.connect();
			}
    	});
    }
    
    private void stop() {
    	started = false;
    	Log.w(TAG, "NOTIFICATION: stop");
    	assertMainThread();
    	stopHTTPResolver();
    	// The runnable keeps a local copy, so it disconnects the old instance even though the
    	// field is cleared right away; clearing the field makes the event methods ignore later
    	// events.
    	final QikPushService qikpush = this.qikpush;    	
    	if (qikpush != null) {
    		this.qikpush = null;    		
    		executeTask(new Runnable() {
    			public void run() {
    				qikpush.disconnect();
    			}
    		});
    	} 
	}
    
    /**
     * Called when it becomes possible to connect to the network.
     */
	private void onNetworkAppeared() {
		assertMainThread();
		// The field is null after stop, so network events that arrive after that are dropped.
		if (this.qikpush != null) {
			this.qikpush.onNetworkAppearedEvent();
		}		
	}
	
	private void onUserActivity() {
		assertMainThread();
		// tryStart is reached only while a push service exists; it does nothing if the service has
		// already started.
		if (this.qikpush != null) {
			tryStart();
			this.qikpush.onUserActivity();
		}		
	}

	private void onNetworkLost() {
		// Unlike the other event methods, this one does not check the thread; it reads the field
		// once into a local before using it.
		QikPushService qikpush = this.qikpush;
		if (qikpush != null) {
			qikpush.onNoNetworkEvent();
		}
	}
    
    public void onDestroy() {
        QLog.v(TAG, "onDestroy");
        // stop runs first so its disconnect task is queued before the pool shuts down; shutdown
        // still lets tasks that were already queued run.
        stop();
        if (mConnectivityChanged != null) {
        	unregisterReceiver(mConnectivityChanged);
        }
        // Removes any mail-fetch alarm still pending from requestInboxUpdate.
        cancelInboxUpdate();
        stopExecutors();
        super.onDestroy();
    }

    private void stopExecutors() {
    	QLog.d(TAG, "stopping executor");
		assertMainThread();
		stopExecutor(executor);
		executor = null;
		
		QLog.d(TAG, "stopping presence updater");
		stopExecutor(presenceUpdater);
		presenceUpdater = null;		
	}

	/**
	 * Does nothing for a null executor or one that is already shut down. It waits up to 2 seconds;
	 * if that time runs out, the remaining tasks keep running, and shutdownNow is called only on
	 * interrupt.
	 */
	private void stopExecutor(ExecutorService executor) {
		if (executor != null && !executor.isShutdown()) {
			QLog.d(TAG, "stopExecutor() shutdown method call");
			executor.shutdown();
			try {
				QLog.d(TAG, "stopExecutor() await termination");
			    executor.awaitTermination(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				QLog.d(TAG, "stopExecutor() shutdownNow");
			    // cancel if the current thread was interrupted
			    executor.shutdownNow();
			}
		}
	}

	private void executeTask(Runnable runnable) {
        // Reads the field once, so a concurrent change to null cannot happen between the check and
        // the call.
        Executor executor = this.executor;
        if (executor != null) {
            // executor is null once the service has been destroyed
            executor.execute(runnable);    
        }
    }
    
    /**
     * The service is starting, due to a call to startService()
     */
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // A null intent or an intent without an action is ignored.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
                
            if (action.equals(ACTION_STOP)) {                
                QLog.d(TAG, "ACTION_STOP");
                stopSelf();    
            } else if (action.equals(ACTION_MAIL_FETCH)) {                
                fetchVideoMail();                                
            } else if (action.equals(ACTION_USER_ACTIVITY)) {                
                QLog.d(TAG, "ACTION_USER_ACTIVITY");
                onUserActivity();                                
            } else if (action.equals(ACTION_HTTP_RESOLVER)) {                
                QLog.d(TAG, "ACTION_HTTP_RESOLVER");
                resolveHTTP();                                
            } else if (action.equals(ACTION_SUBSCRIBE_PRESENCE)) {                
                QLog.d(TAG, "ACTION_SUBSCRIBE_PRESENCE");
				onUserActivity();
                // Stays at the default id when the intent has no extras; if the extras lack the
                // key, getInt returns the same default.
                int clientId = PresenceStateMachine.DEFAULT_PRESENCE_CLIENT_ID;
                if (intent.getExtras() != null) {
                    clientId= (intent.getExtras().getInt("presence_client_id", PresenceStateMachine.DEFAULT_PRESENCE_CLIENT_ID));
                }
                presenceStateMachine.subscribe(clientId);
            } else if (action.equals(ACTION_SCHEDULE_UNSUBSCRIBE_PRESENCE)) {
                // Without a device id the request is dropped; actionUnsubscribePresence applies
                // the same check before it sends the intent.
                if (QikUtil.getDeviceId() != null) {
                	int clientId = PresenceStateMachine.DEFAULT_PRESENCE_CLIENT_ID;
                    if (intent.getExtras() != null) {
                        clientId = intent.getExtras().getInt("presence_client_id", PresenceStateMachine.DEFAULT_PRESENCE_CLIENT_ID);
                    }
                    QLog.d(TAG, "ACTION_SCHEDULE_UNSUBSCRIBE_PRESENCE " + clientId);
                    presenceStateMachine.unsubscribe(clientId);
                }            
            } else if (action.equals(ACTION_DO_UNSUBSCRIBE_PRESENCE)) {                
                QLog.d(TAG, "ACTION_DO_UNSUBSCRIBE_PRESENCE");                
                // Runs on the main thread here, but doUnsubscribe moves the network work onto the
                // pool.
                presenceStateMachineCallback.doUnsubscribe();
            } else if (ACTION_RESUBSCRIBE_PRESENCE.equals(action)) {                
                QLog.d(TAG, "ACTION_RESUBSCRIBE_PRESENCE");                
                presenceStateMachine.resubscribe();
            }
        }
    }    

    private void resolveHTTP() {
        if (QikUtil.isNetworkAvailable()) {
            // Resolution runs when the network is up and either more than 24 hours have passed
            // since the stored time or no hosts are resolved yet. For example, with hosts resolved
            // 23 hours ago it is skipped, and at 25 hours it runs.
            if (((System.currentTimeMillis() - getLastHTTPResolveTime()) > HOURS_24_IN_MILLIS) || !httpResolver.hasResolvedHosts()) {
                // only update hosts if network up, and hasn't been resolved in last 24 hours.
                Log.i(TAG, "Time to update notification hosts...");
                executeTask(new Runnable() {
                	public void run() {
		                if (httpResolver.resolveHosts()) {
		                    // The time is stored only on success, so a failed resolve is tried
		                    // again on the next trigger.
		                    setHTTPResolveTime(System.currentTimeMillis());
		                }
	                }
                });
            }
        }
    }
    
    private String getUsername() {
        return QikPreferences.getUsername();
    }

    public boolean refreshTimeline() {
    	return fetchTimelineLowPriority(true, 0);
    }
    
    public boolean fetchOlderTimeline(long timestamp) {
    	return fetchTimelineLowPriority(false, timestamp);
    }
    
    private boolean fetchTimelineLowPriority(boolean refresh, long timestamp) {
    	boolean mailFetched = false;
	    if (QikUtil.isSignedIn()) {
	        QLog.d(TAG, "Starting to fetch mail");
            // Pool threads are reused, so the earlier priority is saved and restored in finally,
            // even when the fetch throws.
            int prevThreadPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                mailFetched = internalFetchTimeline(refresh, timestamp);
            } finally {
                android.os.Process.setThreadPriority(prevThreadPriority);
            }
	    } else {
            QLog.d(TAG, "User not logged in so, can't fetch mail");
	    }
        return mailFetched;		
	}
    
	private boolean internalFetchTimeline(boolean refresh, long m0) {
		// Default page size for a refresh or an older-page fetch; only the first-time path below
		// lowers it to 20.
		int count = 49;

        // For example, a last fetch stored at 10:00 gives a safeTime of 9:30, in milliseconds.
        long safeTime = QikPreferences.getLastTimelineFetch() - OFFSET_REQUEST_SAFE_TIME;
        
        long maxUpdate;
        if (refresh) {
        	// refreshTimeline passes 0, so in practice this picks safeTime whenever it is
        	// positive.
        	maxUpdate = Math.max(m0, safeTime);
        	// A stored last-fetch time of 0 gives a safeTime of -1,800,000, so with m0 = 0 this
        	// branch runs: it fetches 20 items without a time bound, as a non-refresh.
        	if (maxUpdate <= 0) {
        		maxUpdate = Inbox.INDIFFERENT;
        		count = 20;  
        		refresh = false;
        	}
        } else {
        	if (safeTime > 0) {
        		// Takes the earlier of the two times. With safeTime 9:30, a timestamp of 9:00
        		// gives 9:00 and a timestamp of 10:00 gives 9:30.
        		maxUpdate = Math.min(safeTime, m0);
        	} else {
        		maxUpdate = m0;
        	}
        }    		    

        
        
        boolean updated = timeline.fetchTimeline(refresh, maxUpdate, count, getUsername());
        // Listeners for INTENT_INBOX_UPDATE are told only when the timeline reports a change.
        if (updated) {
	        Intent updateIntent = new Intent(INTENT_INBOX_UPDATE); // use the constant action so receivers match
	        sendBroadcast(updateIntent);        	
        }
		return updated;
	}
	
    public void requestInboxUpdate(int delay) {
    	// Throws when called off the main thread; the binder's requestUpdate relies on its caller
    	// being on the main thread.
    	assertMainThread();
        
        Intent intent = new Intent();
        intent.setClass(this, QikEngineService.class);
        intent.setAction(ACTION_MAIL_FETCH);            
        // Request code 0 with the same class and action gives an equal PendingIntent, so a new
        // request replaces any earlier pending fetch; cancelInboxUpdate builds the same one.
        PendingIntent oPostponeIntent = PendingIntent.getService(this,
                0,      
                intent,  
                0); 
        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);         
        // The delay is in milliseconds from now; RTC_WAKEUP wakes the device when the alarm fires.
        alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, oPostponeIntent);
        QLog.d(TAG, "requestUpdate in :" + delay + " ms");
    }
    
    public void cancelInboxUpdate() {
        assertMainThread();
    	Intent intent = new Intent();
        intent.setClass(this, QikEngineService.class);
        intent.setAction(ACTION_MAIL_FETCH);            
        PendingIntent oPostponeIntent = PendingIntent.getService(this,
                0,      
                intent,  
                0); 
        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);         
        alarm.cancel(oPostponeIntent);
    }
    
    public IBinder onBind(Intent listener) {
        QLog.d(TAG, "onBind");
        // The same binder object, created in onCreate, is returned to every client.
        return mBinder; 
    }
    
    public boolean onUnbind(Intent listener) {
        QLog.d(TAG, "onUnbind");
        return super.onUnbind(listener);
    }
        
    private void startHTTPResolver() {
        Intent intent = new Intent();
        intent.setClass(this, QikEngineService.class);
        intent.setAction(ACTION_HTTP_RESOLVER);            
        PendingIntent pendingIntent = PendingIntent.getService(this,
                0,      
                intent,  
                0);         
        AlarmManager mAlarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);       
        // A first trigger of 0 is already in the past, so the alarm fires soon and then about once
        // a day; RTC does not wake the device.
        mAlarm.setInexactRepeating(AlarmManager.RTC, 0, AlarmManager.INTERVAL_DAY, pendingIntent);
    }
    
    private void stopHTTPResolver() {
        Intent intent = new Intent();
        intent.setClass(this, QikEngineService.class);
        intent.setAction(ACTION_HTTP_RESOLVER);            
        PendingIntent pendingIntent = PendingIntent.getService(this,
                0,      
                intent,  
                0);        
        AlarmManager mAlarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);       
       // Cancels the alarm because the intent is equal to the one in startHTTPResolver.
       mAlarm.cancel(pendingIntent);
    }
    
    private PresenceStateMachineCallback presenceStateMachineCallback = new PresenceStateMachineCallback() {        
    	
    	// 30 * 1000 = 30,000 ms.
    	private static final int UNSUBSCRIBE_TIME = 30 * 1000; // 30 sec
    	
    	public void scheduleUnsubscribe() {
            Intent intent = new Intent();
            intent.setClass(QikEngineService.this, QikEngineService.class);
            intent.setAction(ACTION_DO_UNSUBSCRIBE_PRESENCE);            
            PendingIntent oPostponeIntent = PendingIntent.getService(QikEngineService.this,
                    0,      
                    intent,  
                    0);        	
    		
            AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);    		
    		// Unsubscribing later, through an alarm, gives cancelUnsubscribe a 30-second window to
    		// keep the subscription.
    		alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + UNSUBSCRIBE_TIME, oPostponeIntent);
    		
		}
    	
    	public void doUnsubscribe() {
            executeTask(new Runnable() {
            	public void run() {
                	// Both steps run in order on one pool task, so the state machine hears of the
                	// unsubscribe only after the handler call has returned.
                	presenceHandler.unsubscribe();
                	presenceStateMachine.onUnsubscribe();
            	}
            });			
		}
    	
    	public void doSubscribe() {
    		executeTask(new Runnable() {
            	public void run() {
                	presenceHandler.subscribe();            		
        		}
            });    		
		}
    	
    	public void cancelUnsubscribe() {
    		QLog.d(TAG, "cancelUnsubscribe");
        	Context context = QikEngineService.this;
            Intent intent = new Intent();
            intent.setClass(context, QikEngineService.class);
            intent.setAction(ACTION_DO_UNSUBSCRIBE_PRESENCE);            
            // Matches the intent built in scheduleUnsubscribe, so a pending unsubscribe alarm is
            // removed; if none is pending, nothing happens.
            PendingIntent oPendingIntent = PendingIntent.getService(context,
                    0,      
                    intent,  
                    0);              
            
            AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);                
            alarm.cancel(oPendingIntent);
		}		
	};

	private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
        // -1 means no network type has been recorded yet; it is kept across broadcasts for the
        // life of the receiver.
        private int mNetworkType = -1;

        @Override
        public void onReceive(Context context, Intent intent) {
            // When the user is signed out, the whole broadcast is ignored and mNetworkType is left
            // as it was.
            if (QikUtil.isSignedIn()) {
                final NetworkInfo networkInfo = (NetworkInfo)
                        intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);                    
               
                boolean networkAvailable = QikUtil.isNetworkAvailable();
                if (networkAvailable) {
                    QLog.v(TAG, "NOTIFICATION: connectivity changed ['connected'] ");
                    // A non-zero result from hasDBUpdates(0) sends the go-online intent, which
                    // triggers a sync.
                    if (DB.dbMonitor.hasDBUpdates(0) != 0) {                
                    	NetworkService.sendGoOnlineIntent(); // force synchronization when connection is restored.
                    }
                } else {                	
                	QLog.v(TAG, "NOTIFICATION: connectivity changed ['disconnected'] ");
                	onNetworkLost();
                }

                int networkType = -1;

                // With no network info in the extras, the type stays -1 and is stored that way
                // below.
                if (networkInfo != null) {        
                	networkType = networkInfo.getType();
                	
                    QLog.v(TAG, "NOTIFICATION: network type [" + networkType + "  :" + networkInfo.getTypeName()
                            + "] : subtype [" + networkInfo.getSubtypeName() + "]");            		                	
                }
                    
                if (networkAvailable) {
                    // onNetworkAppeared fires only if the previous handled broadcast recorded a
                    // type. For example, -1 then Wi-Fi gives no event, while Wi-Fi then Wi-Fi does
                    // give one.
                    if (mNetworkType != -1) {
                    	onNetworkAppeared();
                    }                        
                }
                
                mNetworkType = networkType;                    
            }
        }
    };
    
    /**
     * Accepts the thread named "main", the name "Gui Thread" that Main gives the main thread, a
     * layout-tool thread, or a thread whose class is ActivityThread; anything else logs and
     * throws IllegalStateException.
     */
    public static void assertMainThread() {
    	Thread currentThread = Thread.currentThread();
    	String name = currentThread.getName();
    	String className = currentThread.getClass().getName();
		
		if (!(name.equals("main") || name.equals("Gui Thread") || name.equals("Layout Thread") || className.equals("android.app.ActivityThread"))) {
			IllegalStateException illegalStateException = new IllegalStateException(name + "/" + className);
			Log.e(TAG, "Method called from a wrong thread", illegalStateException);
			throw illegalStateException;
		}
	}
    
    /**
     * The long argument is boxed to a Long before it is passed to the preferences store.
     */
    private void setHTTPResolveTime(Long time) {
        QikPreferences.setHostsResolveTime(time);
    }

    private long getLastHTTPResolveTime() {
        return QikPreferences.getHostsResolveTime();
    }  
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in int arithmetic before it is widened
     * to long.
     */
    private final long HOURS_24_IN_MILLIS = 24*60*60*1000;     
    
    public static void actionSubscribePresence(Context context) {
        QLog.v(TAG, "actionSubscribePresence");        
        // Presence requests are sent only when a device id exists, and they always target
        // QIK_PRESENCE_CLIENT_ID.
        if (QikUtil.getDeviceId() != null) {
            Intent intent = new Intent(context, QikEngineService.class);      
            intent.setAction(ACTION_SUBSCRIBE_PRESENCE);
            intent.putExtra("presence_client_id", PresenceStateMachine.QIK_PRESENCE_CLIENT_ID);
            context.startService(intent);            
        } else {
            QLog.w(TAG, "Ignore Subscribe to presence without deviceId");            
        }
    } 

    public static void actionUnsubscribePresence(Context context) {
        QLog.v(TAG, "actionUnsubscribePresence");        
        if (QikUtil.getDeviceId() != null) {
            Intent unsubscribeIntent = new Intent(context, QikEngineService.class);
            unsubscribeIntent.setAction(ACTION_SCHEDULE_UNSUBSCRIBE_PRESENCE);
            unsubscribeIntent.putExtra("presence_client_id", PresenceStateMachine.QIK_PRESENCE_CLIENT_ID);
            context.startService(unsubscribeIntent);
        } else {
            QLog.w(TAG, "Ignore Unsubscribe from presence without deviceId");            
        }
    }
    
    public static void actionResolveHttp(Context context) {
        QLog.v(TAG, "actionResolveHttp");                
        // The intent starts the service if it is not running; resolveHTTP still applies the
        // 24-hour and resolved-hosts rule, so an immediate resolve is not certain.
        Intent intent = new Intent(context, QikEngineService.class);        
        intent.setAction(ACTION_HTTP_RESOLVER);
        intent.putExtra("presence_client_id", PresenceStateMachine.QIK_PRESENCE_CLIENT_ID);
        context.startService(intent);            
        
    }    
	
}
