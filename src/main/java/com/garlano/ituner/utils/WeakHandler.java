/*
 * Subclasses read the owner through get() inside their message handling and must handle null,
 * which appears once the owner has been collected.
 */
package com.garlano.ituner.utils;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * A Handler on the creating thread's looper that holds its owner only weakly, so pending messages
 * do not keep the owner alive; get() is null once the owner is gone.
 */
public abstract class WeakHandler<T> extends Handler {

    private final WeakReference<T> mReferent;

    public WeakHandler(T referent) {
        // The no-argument Handler constructor takes the current thread's Looper and throws when
        // that thread has none.
        super();
        mReferent = new WeakReference<>(referent);
    }

    public T get() {
        return mReferent.get();
    }
}
