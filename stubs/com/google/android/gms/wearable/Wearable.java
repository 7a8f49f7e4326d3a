/*
 * Stand-in for Google Play services' Wearable API (a client of the Play services app, which can't run
 * here). Data items go to the in-process stand-in watch (StandInWatch); a client that is neither
 * connected nor connecting gets a failed result.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Only DataApi is offered here; the library's Wearable also gives MessageApi, NodeApi and other
 * APIs.
 */
public final class Wearable {
    public static final Api<Void> API = new Api<>("Wearable.API");

    public static final DataApi DataApi = new DataApi() {
        @Override
        public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
            final Status status;
            if (client == null || !client.hasApi(API) || !(client.isConnected() || client.isConnecting())) {
                status = new Status(17);
            } else {
                StandInWatch.receive(request);
                status = Status.SUCCESS;
            }
            return new PendingResult<DataItemResult>(new DataItemResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }
    };

    private Wearable() {
    }
}
