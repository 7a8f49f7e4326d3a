/*
 * Base for queued items: a date plus a recorded flag that blocks later edits. record hands the
 * item to the manager chosen by the subclass, which decides when it is sent.
 */
package com.pelvera.internal;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

abstract class TrackedItem {
    private Date mDate;
    private boolean mRecorded = false;

    public TrackedItem() {
        this(new Date());
    }

    public TrackedItem(Date date) {
        mDate = date;
    }

    public void record() {
        record(false);
    }

    /**
     * A second record is not thrown; it is logged as a new TrackedError instead. This method never
     * sets the flag itself; it changes only through setRecorded.
     */
    public void record(boolean willSendImmediately) {
        if (getRecorded()) {
            new TrackedError(new RuntimeException("Attempted to record an already recorded TrackedItem")).record();
            return;
        }

        getTrackedItemManager().record(this, willSendImmediately);
    }

    /**
     * Allowed only before recording, the same rule TrackedEvent.addParam enforces.
     */
    public TrackedItem setDate(Date date) {
        if (mRecorded) {
            throw new IllegalStateException("Cannot change parameters after recording");
        }

        mDate = date;
        return this;
    }

    abstract JSONObject toJson() throws JSONException;

    abstract TrackedItemManager getTrackedItemManager();

    public Date getDate() {
        return mDate;
    }

    public boolean getRecorded() {
        return mRecorded;
    }

    public void setRecorded(boolean recorded) {
        mRecorded = recorded;
    }
}
