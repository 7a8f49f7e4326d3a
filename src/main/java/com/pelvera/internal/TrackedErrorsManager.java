/*
 * Singleton queue for error items. Its capacity comes from maxErrorEventsToRecord in
 * ConfigManager.
 */
package com.pelvera.internal;

class TrackedErrorsManager extends TrackedItemManager {

    private static class SingletonHolder {
        private static TrackedErrorsManager INSTANCE = new TrackedErrorsManager();
    }

    public static TrackedErrorsManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private TrackedErrorsManager() {
    }

    @Override
    protected int getMaxItemsToRecord() {
        return ConfigManager.getInstance().maxErrorEventsToRecord;
    }

    @Override
    public void onChange(ConfigManager newConfig, ConfigManager oldConfig) {
        super.onChange(newConfig, oldConfig);

        //send queued errors if max items to record increases
        if (oldConfig.maxErrorEventsToRecord < newConfig.maxErrorEventsToRecord) {
            sendItems();
        }
    }

}
