/*
 * Ties the engine's instance lock to one screen through a per-manager locked flag, so each manager
 * adds and removes at most one lock however often lock and unlock run. A lock can be handed over:
 * startLockedActivity locks before launch and marks the intent, and the new screen's constructor
 * adopts that lock. lockEngine and clean synchronize on QikEngine.class, so creating-and-locking
 * and checking-and-cleaning cannot interleave.
 */
package com.obnetra.qikky;

import android.content.Context;
import android.content.Intent;

import com.obnetra.android.utilities.QLog;

/**
 * Holds one QikEngine instance lock for a screen, so the engine is not shut down while the screen
 * lives: lock when the screen starts, unlock and clean when it ends. clean shuts the engine down
 * only once no screen holds a lock any more.
 */
public class QikEngineLockManager {
	private static final String TAG = "QikEngineLockManager";

	/**
	 * Marks an intent whose activity was started with a lock already taken for it.
	 */
	private static final String EXTRA_ENGINE_LOCKED = "com.obnetra.qikky.extra.ENGINE_LOCKED";

	private final String owner;
	private boolean locked;

	/**
	 * A lock taken by startLockedActivity for this intent becomes this manager's lock.
	 */
	public QikEngineLockManager(Context context, Intent intent) {
		owner = context.getClass().getSimpleName();
		if (intent != null && intent.getBooleanExtra(EXTRA_ENGINE_LOCKED, false)) {
			// Removing the flag keeps a second manager built from the same intent from adopting
			// the same lock twice.
			intent.removeExtra(EXTRA_ENGINE_LOCKED);
			locked = true;
			QLog.d(TAG, owner + " took over the lock of its intent");
		}
	}

	/**
	 * Takes the lock once; the engine is created if it does not exist yet, since a lock needs an
	 * instance.
	 */
	public void lock() {
		if (!locked) {
			lockEngine();
			locked = true;
			QLog.d(TAG, owner + " locked");
		}
	}

	/**
	 * Releases this manager's lock, if it holds one.
	 */
	public void unlock() {
		if (locked) {
			QikEngine.unlockInstance();
			locked = false;
			QLog.d(TAG, owner + " unlocked");
		}
	}

	/**
	 * Shuts the engine down unless some lock is still held; returns true if it was shut down.
	 */
	public boolean clean() {
		synchronized (QikEngine.class) {
			// The && stops at checkInstance, so getInstance is reached only when checkInstance
			// returns true.
			return QikEngine.checkInstance() && QikEngine.getInstance().clean();
		}
	}

	/**
	 * Locks the engine for the activity before starting it, so the engine survives until the
	 * activity's own manager takes the lock over.
	 */
	public static void startLockedActivity(Context context, Intent intent) {
		lockEngine();
		// Marks the intent so the lock taken above is adopted by the new screen's manager instead
		// of being taken again.
		intent.putExtra(EXTRA_ENGINE_LOCKED, true);
		context.startActivity(intent);
	}

	private static void lockEngine() {
		synchronized (QikEngine.class) {
			QikEngine.getInstance();
			QikEngine.lockInstance();
		}
	}
}
