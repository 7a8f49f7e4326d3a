/*
 * Wraps the platform RemoteControlClient and its metadata editor in small forwarding methods, so
 * callers work through this class and reach the platform object only through
 * getActualRemoteControlClient. The editor wrapper returns itself from each put, so edits can be
 * chained and then committed with apply.
 */
package com.garlano.ituner.media.service;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * The lock-screen controls: a wrapper over the platform RemoteControlClient, which the helper
 * registers with the AudioManager.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {

    private final RemoteControlClient mActualRemoteControlClient;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        // The pending intent is what the client fires for media button presses; it goes straight
        // to the platform constructor.
        mActualRemoteControlClient = new RemoteControlClient(mediaButtonIntent);
    }

    public static class MetadataEditorCompat {
        public static final int METADATA_KEY_ARTWORK = RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK;

        private final RemoteControlClient.MetadataEditor mActualMetadataEditor;

        /**
         * Private, so editors are made only by editMetadata.
         */
        private MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
            mActualMetadataEditor = actualMetadataEditor;
        }

        public MetadataEditorCompat putString(int key, String value) {
            mActualMetadataEditor.putString(key, value);
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            mActualMetadataEditor.putBitmap(key, bitmap);
            return this;
        }

        public void apply() {
            // Commits the collected values to the platform client; after apply the platform editor
            // accepts no more puts, so the next change needs a new editMetadata call.
            mActualMetadataEditor.apply();
        }
    }

    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        // true discards the current metadata; false starts from the values already set.
        return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
    }

    public void setPlaybackState(int state) {
        mActualRemoteControlClient.setPlaybackState(state);
    }

    public void setTransportControlFlags(int transportControlFlags) {
        mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    public RemoteControlClient getActualRemoteControlClient() {
        return mActualRemoteControlClient;
    }
}
