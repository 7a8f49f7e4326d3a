/*
 * Singleton queue for tracked events. Its capacity comes from maxTrackedEventsToRecord in
 * ConfigManager.
 */
package com.pelvera.internal;

class TrackedEventsManager extends TrackedItemManager {

    private static class SingletonHolder {
        private static TrackedEventsManager INSTANCE = new TrackedEventsManager();
    }

    public static TrackedEventsManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private TrackedEventsManager() {
    }

    @Override
    protected int getMaxItemsToRecord() {
        return ConfigManager.getInstance().maxTrackedEventsToRecord;
    }

    @Override
    public void onChange(ConfigManager newConfig, ConfigManager oldConfig) {
        super.onChange(newConfig, oldConfig);

        //send queued events if max items to record increases
        if (oldConfig.maxTrackedEventsToRecord < newConfig.maxTrackedEventsToRecord) {
            sendItems();
        }
    }

}
