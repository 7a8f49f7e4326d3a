/*
 * Tracks one playback attempt for a stream: candidate URLs still to resolve wait in a first-in
 * first-out queue, resolved URLs sit on a stack whose top is the one being tried, and the start,
 * first-play and end times are each recorded once. Callers step through URLs with the getNext and
 * removeNext pairs, mark progress with the date and play setters, and finish with reportSuccess or
 * reportError. Both report methods look up the stream record and write an AppPlaybackEventsObject
 * row through its DAO. Rows are written only when a stream id was given, and an error row only
 * once both URL collections are empty.
 */
package com.garlano.ituner.media;

import com.garlano.ituner.data.objects.AppPlaybackEventsObject;
import com.garlano.ituner.data.objects.StreamObject;
import com.garlano.ituner.utils.Utils;

import java.sql.SQLException;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

public class StreamWrapper {

    /**
     * -1 marks a wrapper built without a stream id; both report methods then write nothing.
     */
    private long mStreamId = -1;
    /**
     * Each date stays null until its setter is first called and is not overwritten by later calls.
     */
    private Date mStartDate;
    private Date mPlayDate;
    private Date mEndDate;

    private boolean mDidPlay = false;
    private boolean mHasMetadata = false;
    /**
     * Resolved URLs come back last-in first-out, so the most recently added one is tried next;
     * unresolved ones come back in insertion order.
     */
    private Stack<URLWrapper> mResolvedUrls = new Stack<>();
    private Queue<URLWrapper> mUnresolvedUrls = new LinkedList<>();

    public StreamWrapper(URLWrapper unresolved) {
        mUnresolvedUrls.add(unresolved);
    }

    public StreamWrapper(long streamId, URLWrapper unresolved) {
        mStreamId = streamId;
        mUnresolvedUrls.add(unresolved);
    }

    public void addResolved(URLWrapper url) {
        if (mResolvedUrls != null) {
            mResolvedUrls.push(url);
        }
    }

    public void addUnresolved(URLWrapper url) {
        if (mUnresolvedUrls != null) {
            mUnresolvedUrls.add(url);
        }
    }

    /**
     * True when no URL is left in either collection, for example after the only URL was resolved,
     * tried and removed from both; a null collection also counts as failed.
     */
    public boolean didFail() {
        return !(this.mResolvedUrls != null && this.mUnresolvedUrls != null && (!this.mResolvedUrls.isEmpty() || !this.mUnresolvedUrls.isEmpty()));
    }

    public boolean didPlay() {
        return mDidPlay;
    }

    public URLWrapper getNextResolved() {
        return !mResolvedUrls.isEmpty() ? mResolvedUrls.peek() : null;
    }

    public URLWrapper getNextUnresolved() {
        return !mUnresolvedUrls.isEmpty() ? mUnresolvedUrls.peek() : null;
    }

    public boolean hasResolved() {
        return !(mResolvedUrls == null || mResolvedUrls.empty());
    }

    public boolean hasUnresolved() {
        return !(mUnresolvedUrls == null || mUnresolvedUrls.isEmpty());
    }

    /**
     * Popping an empty stack throws EmptyStackException, which is caught and printed, so the call
     * then changes nothing.
     */
    public void removeNextResolved() {
        try {
            this.mResolvedUrls.pop();
        } catch (EmptyStackException e) {
            e.printStackTrace();
        }
    }

    public void removeNextUnresolved() {
        // poll returns null on an empty queue instead of throwing, so no guard is needed.
        this.mUnresolvedUrls.poll();
    }

    public void reportError(String errorType, String errorDescription) {
        if (mStreamId != -1) {
            StreamObject stream = StreamObject.get(mStreamId);

            // While any URL remains in either collection, the error is not recorded.
            if (stream != null && didFail()) {

                // The end date is fixed before formatting; if an earlier report already set it,
                // that earlier time is kept.
                setEndDateToNow();

                String startDateString = Utils.formatDateToServer(mStartDate);
                String endDateString = Utils.formatDateToServer(mEndDate);
                String playDateString = Utils.formatDateToServer(mPlayDate);

                AppPlaybackEventsObject playback = new AppPlaybackEventsObject();
                playback.mErrorDomain = errorType;
                playback.mErrorDescription = errorDescription;
                playback.mStream = mStreamId;
                playback.mSuccess = 0L;
                playback.mRadio = stream.mRadio;
                playback.mStartDate = startDateString;
                playback.mEndDate = endDateString;
                // If the formatted play date is empty, the start date string is stored in its
                // place.
                playback.mPlayDate = playDateString.equals("") ? startDateString : playDateString;
                playback.mMetadata = mHasMetadata;


                try {
                    AppPlaybackEventsObject.getDao().create(playback);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void reportSuccess() {
        if (mStreamId != -1) {
            StreamObject stream = StreamObject.get(mStreamId);
            if (stream != null) {
                // Unlike reportError there is no didFail check: a success row is written whenever
                // an id was set and the stream exists, with mSuccess 1 and no error fields.
                setEndDateToNow();

                String startDateString = Utils.formatDateToServer(mStartDate);
                String endDateString = Utils.formatDateToServer(mEndDate);
                String playDateString = Utils.formatDateToServer(mPlayDate);

                AppPlaybackEventsObject playback = new AppPlaybackEventsObject();
                playback.mStream = mStreamId;
                playback.mSuccess = 1L;
                playback.mRadio = stream.mRadio;
                playback.mStartDate = startDateString;
                playback.mEndDate = endDateString;
                playback.mPlayDate = playDateString.equals("") ? startDateString : playDateString;
                playback.mMetadata = mHasMetadata;

                try {
                    AppPlaybackEventsObject.getDao().create(playback);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setDidPlay(boolean didPlay) {
        mDidPlay = didPlay;
        // The flag is copied onto the resolved URL on top of the stack, so to reach that URL this
        // has to run before removeNextResolved.
        URLWrapper url = getNextResolved();
        if (url != null) {
            url.setDidPlay(didPlay);
        }
    }

    public void setEndDateToNow() {
        if (mEndDate == null) {
            mEndDate = Utils.getCurrentDate();
        }
    }

    public void setHasMetadata(boolean hasMetadata) {
        mHasMetadata = hasMetadata;
    }

    public void setPlayDateToNow() {
        if (mPlayDate == null) {
            mPlayDate = Utils.getCurrentDate();
        }
    }

    public void setStartDateToNow() {
        if (mStartDate == null) {
            mStartDate = Utils.getCurrentDate();
        }
    }
}
