/*
 * Buffers tracked items as JSON objects in a bounded queue and asks the server, through a single
 * "sendEvents" request, to collect them. record appends an item and then either sends at once or
 * schedules a delayed send on the service thread. fetchItemsToSend drains the buffer, clears the
 * pending-request flag and stamps the send time that spaces out background sends.
 * itemsFailedToSend puts undelivered items back at the front and reschedules. Subclasses set the
 * capacity, and record, fetchItemsToSend and itemsFailedToSend work on the shared buffer, future,
 * date and flag under the instance lock.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;

import com.pelvera.internal.utilities.DebugLog;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(16)
abstract class TrackedItemManager implements ConfigManager.ConfigListener
{
    private static final String TAG = "TrackedItemManager";

    /**
     * Oldest item sits at the head and newest at the tail; eviction removes from the head, and
     * failed items are pushed back onto the head.
     */
    private Deque<JSONObject> mTrackedItemJsonObjects = new ArrayDeque<JSONObject>();
    /**
     * Pending delayed send; it is replaced on each reschedule and cancelled by fetchItemsToSend.
     */
    private Future<?> mSendItemsFuture;
    /**
     * Time of the last fetch; while it is null the background delay is skipped.
     */
    private Date mLastSendItemsSendDate;
    /**
     * True once a "sendEvents" request has gone out and its items have not yet been fetched.
     */
    private boolean mPendingSend;

    protected TrackedItemManager()
    {
        // Registering here means every instance hears config changes from construction on, without
        // a separate call.
        ConfigManager.getInstance().addListener(this);
    }

    private void record(TrackedItem item, boolean immediate, boolean recursive)
    {
        synchronized(this)
        {
            // A capacity of zero or less, or a null item, records nothing and schedules nothing.
            if (getMaxItemsToRecord() > 0 && item != null)
            {
                // Evicts the oldest items until one slot is free: with capacity 3 and 3 buffered,
                // one is removed, so after the add the size is 3 again.
                while (mTrackedItemJsonObjects.size() >= getMaxItemsToRecord())
                {
                    mTrackedItemJsonObjects.removeFirst();
                }

                try
                {
                    mTrackedItemJsonObjects.addLast(item.toJson());
                    // The item is marked recorded only after toJson succeeded and its object is in
                    // the buffer.
                    item.setRecorded(true);
                    if (immediate)
                    {
                        sendItems();
                    }
                    else
                    {
                        scheduleFutureSendOfItems();
                    }
                }
                catch (Exception e)
                {
                    // An exception from toJson or the send step is recorded once as a TrackedError
                    // through that error's own manager; passing false stops a failure while
                    // recording that error from recording yet another one.
                    if (recursive)
                    {
                        TrackedError error = new TrackedError(e);
                        error.getTrackedItemManager().record(error, immediate, false);
                    }
                }
            }
        }
    }

    private void scheduleFutureSendOfItems()
    {
        long delayMs = 0;

        // With no earlier fetch, or in the foreground, only the buffer delay applies.
        if (mLastSendItemsSendDate != null && XoneService.getInstance().isBackground())
        {
            // We don't want to schedule a send until at least >backgroundThreshold seconds from the last
            // items sent if we are in the background.
            long backgroundSendTime = mLastSendItemsSendDate.getTime() +
                    (ConfigManager.getInstance().eventSendBackgroundThresholdSeconds * 1000);
            // Last fetch 10 s ago, threshold 60 s and buffer 5 s give 50000 + 5000 = 55000 ms;
            // this part goes negative once the threshold has already passed.
            delayMs = backgroundSendTime - (new Date()).getTime();
        }

        delayMs += ConfigManager.getInstance().eventSendBufferSeconds * 1000;

        boolean cancelledExistingFuture = false;
        // Each call replaces the pending send, so a burst of records keeps pushing the send back
        // by the buffer time; cancel(false) lets a send that is already running finish.
        if (mSendItemsFuture != null)
        {
            mSendItemsFuture.cancel(false);
            mSendItemsFuture = null;
            cancelledExistingFuture = true;
        }

        DebugLog.i(TAG, (cancelledExistingFuture ? "Rescheduling" : "Scheduling") +
                " items to send in " + delayMs + " ms");
        mSendItemsFuture = XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run()
            {
                sendItems();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Called when the server collects the items: hands the caller a JSONArray holding the whole
     * buffer, empties the buffer and lets the next sendItems go out again. An empty buffer yields
     * an empty array.
     */
    public JSONArray fetchItemsToSend()
    {
        synchronized(this)
        {
            if (mSendItemsFuture != null)
            {
                mSendItemsFuture.cancel(false);
                mSendItemsFuture = null;
                DebugLog.i(TAG, "Cancelled scheduled force event send");
            }

            mPendingSend = false;
            // Stamped even for an empty buffer, because this is the base for the background delay.
            mLastSendItemsSendDate = new Date();
            JSONArray array = new JSONArray(mTrackedItemJsonObjects);
            mTrackedItemJsonObjects.clear();

            return array;
        }
    }

    protected abstract int getMaxItemsToRecord();

    /**
     * Re-queues items the server could not take: the send is rescheduled first, then as many
     * failed items as fit are prepended, in their original order, ahead of newer ones.
     */
    public void itemsFailedToSend(JSONArray failedItems)
    {
        synchronized(this)
        {
            if (failedItems != null && failedItems.length() != 0)
            {
                scheduleFutureSendOfItems();

                int leftToPrepend = failedItems.length();
                // Failed items below this index are dropped, oldest first: capacity 10, 7 buffered
                // and 5 failed give 7 + 5 - 10 = 2, so items 4, 3 and 2 are prepended and items 0
                // and 1 are lost.
                int addToCollectionStartIndex = Math.max(mTrackedItemJsonObjects.size() +
                        leftToPrepend - getMaxItemsToRecord(), 0);

                // Start with the last failed item and prepend backwards so the original order is kept.
                for (int i = leftToPrepend - 1; i >= addToCollectionStartIndex; i--)
                {
                    try
                    {
                        mTrackedItemJsonObjects.addFirst(failedItems.getJSONObject(i));
                    }
                    catch (JSONException e)
                    {
                        // getJSONObject throws when the element is not an object, and that is
                        // turned into an unchecked exception.
                        throw new RuntimeException(e); // Should never happen
                    }
                }
            }
        }
    }

    @Override
    public void onChange(ConfigManager newConfig, ConfigManager oldConfig)
    {
        // Only a change of the background threshold triggers a send attempt; other config changes
        // are ignored here.
        if (oldConfig.eventSendBackgroundThresholdSeconds != newConfig.eventSendBackgroundThresholdSeconds)
        {
            sendItems();
        }
    }

    public void record(TrackedItem item, boolean immediate)
    {
        // Java monitors are reentrant, so the private overload taking the same lock again does not
        // block.
        synchronized (this)
        {
            record(item, immediate, true);
        }
    }

    /**
     * At most one "sendEvents" request goes out until fetchItemsToSend clears mPendingSend. The
     * flag is set only when the buffer holds items. The request carries no parameters; items leave
     * the buffer only through fetchItemsToSend.
     */
    protected void sendItems()
    {
        // Calls made while a request is pending, or while the buffer is empty, do nothing.
        if (!mPendingSend)
        {
            if (mTrackedItemJsonObjects.size() != 0)
            {
                mPendingSend = true;
                Mothership.getInstance().sendRequest("sendEvents",
                        null, new Mothership.MothershipCallbacks()
                {
                    @Override
                    public void onRequestComplete(JSONObject responseJSON)
                    {
                        DebugLog.i(TAG, "Events sent");
                    }

                    @Override
                    public void onRequestFailure(Exception exception)
                    {
                        DebugLog.e(TAG, "Events sent failure", exception);
                    }
                });
            }
        }
    }
}
