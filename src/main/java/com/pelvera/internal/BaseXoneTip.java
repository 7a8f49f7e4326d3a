package com.pelvera.internal;

import com.pelvera.LocationContext;

/**
* This class is for showing a Xone tip to the user and tracking its presentation.
*/
public abstract class BaseXoneTip {

    protected LocationContext mLocationContext;

    /**
     * Only LocationContextImpl is accepted, because the record methods cast mLocationContext to
     * that type.
     */
    protected BaseXoneTip(LocationContext locationContext) {
        if (locationContext instanceof LocationContextImpl) {
            mLocationContext = locationContext;
        } else {
            throw new IllegalArgumentException("Incorrect implementation for LocationContext");
        }
    }

    /**
     * Records to Xone's service that this tip was dismissed by the user
     */
    protected void recordDismissedByUser() {
        // Recording is posted to the service thread, so callers return before the event is
        // recorded.
        XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                XoneService.getInstance().stockTipDismissedByUser((LocationContextImpl)
                        mLocationContext);
            }
        });
    }

    /**
     * Records that this tip was hidden to Xone's service
     */
    protected void recordHidden() {
        XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                XoneService.getInstance().stockTipHidden();
            }
        });
    }

    /**
     * Records that this tip was shown to Xone's service
     */
    protected void recordShown() {
        XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                XoneService.getInstance().stockTipShown((LocationContextImpl) mLocationContext);
            }
        });
    }
}
