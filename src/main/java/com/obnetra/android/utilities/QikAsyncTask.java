/*
 * Caps how many instances of each concrete subclass may be running or queued at once.
 * checkedExecute reads a static per-class counter, then either increments it and executes, or
 * drops the task with a verbose log once the count reaches the limit. The counter is decremented
 * when doInBackground finishes or the task is cancelled. Tasks started with plain execute are
 * never counted.
 */
package com.obnetra.android.utilities;

import android.os.AsyncTask;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base Qik extension of AsyncTask that limits the number of concurrently scheduled tasks per class.
 */
public abstract class QikAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private static final int DEFAULT_CUNCURRENT_LIMIT = 50;
    private static final int MIN_WARNING_LIMIT = 5;
    private static final String TAG = "QikAsyncTask";

    /**
     * Keyed by runtime class, so each subclass has one counter shared by all its instances.
     */
    private static ConcurrentHashMap<Class<?>, AtomicInteger> queueSize = new ConcurrentHashMap<Class<?>, AtomicInteger>();

    /**
     * Set only by checkedExecute and cleared with getAndSet in deleteInfo, so a task that both
     * finishes and is cancelled decrements the counter once.
     */
    private final AtomicBoolean activated = new AtomicBoolean(false);

    private final int concurrentTaskLimit;

    public QikAsyncTask(int limit) {
        concurrentTaskLimit = limit;
    }

    public QikAsyncTask() {
        this(DEFAULT_CUNCURRENT_LIMIT);
    }

    protected abstract Result doInBackgroundInternal(Params... params);

    @Override
    protected final Result doInBackground(Params... params) {
        try {
            return doInBackgroundInternal(params);
        } finally {
            deleteInfo();
        }
    }

    private void deleteInfo() {
        if (activated.getAndSet(false)) {
            deleteInfo(getClass());
        }
    }

    @Override
    protected final void onCancelled() {
        try {
            super.onCancelled();
        } finally {
            deleteInfo();
        }
    }

    public void checkedExecute(Params... params) {
        final Class<?> currentClass = getClass();
        // With the default limit of 50, a task runs while fewer than 50 of its class are counted;
        // at 50 it is dropped, not queued.
        if (couldExecute(getClass(), getConcurrentTasksLimit())) {
            activated.set(true);
            addInfo(currentClass);
            super.execute(params);
        } else {
            QLog.v(TAG, currentClass.getName() + " Task is ignored Concurrent limit exceeded: " + getConcurrentTasksLimit());
        }
    }

    protected final int getConcurrentTasksLimit() {
        return concurrentTaskLimit;
    }

    /**
     * Marks current async task as active
     */
    static void addInfo(final Class<?> tasksClass) {
        // putIfAbsent keeps one counter per class: if another thread inserted first, its counter
        // is used and this new one is discarded. Counts above 5 only log a warning.
        final int supposedCount = 0;
        AtomicInteger queueCounter = new AtomicInteger(supposedCount);
        AtomicInteger preInitialized = queueSize.putIfAbsent(tasksClass, queueCounter);
        if (preInitialized != null) {
            queueCounter = preInitialized;
        }
        final int newResult = queueCounter.incrementAndGet();
        if (newResult > MIN_WARNING_LIMIT) {
            QLog.w(TAG, tasksClass.getName() + " too much tasks: " + newResult);
        }
    }

    /**
     * Marks current scheduled async task as stopped
     */
    static void deleteInfo(final Class<?> tasksClass) {
        QLog.v(TAG, tasksClass.getName() + " stopped");
        // Expects addInfo to have already created this class's counter.
        queueSize.get(tasksClass).decrementAndGet();
    }

    /**
     * Checks if there are no too much tasks running in Async task queue in parallel
     * @return true if task could be safely started, otherwise false
     */
    static boolean couldExecute(final Class<?> tasksClass, final int concurrentTasksLimit) {
        final AtomicInteger queueCounter = queueSize.get(tasksClass);
        return (null == queueCounter) || queueCounter.get() < concurrentTasksLimit;
    }
}
