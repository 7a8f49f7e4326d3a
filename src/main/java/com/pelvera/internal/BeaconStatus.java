/*
 * Records when a beacon was first and last seen, as nanosecond timestamps, and derives the whole
 * seconds between them.
 */
package com.pelvera.internal;

class BeaconStatus {
    private long mEnteredTimeNanos;
    private long mLastSeenTimeNanos;

    public BeaconStatus(long enteredTimeNanos) {
        mEnteredTimeNanos = mLastSeenTimeNanos = enteredTimeNanos;
    }

    public long getLastSeenTimeNanos() {
        return mLastSeenTimeNanos;
    }

    /**
     * Integer division truncates: entered at 0 and last seen at 2_500_000_000 gives 2 seconds.
     */
    public int getSecondsInside() {
        return (int)((mLastSeenTimeNanos - mEnteredTimeNanos) / 1000000000L);
    }

    public void setLastSeenTimeNanos(long timeNanos) {
        mLastSeenTimeNanos = timeNanos;
    }
}
