/* Stand-in for Google Play services' wearable DataApi: puts data items where the watch reads them. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Only putDataItem is offered; the library's DataApi also reads, deletes and listens for data
 * items.
 */
public interface DataApi {
    interface DataItemResult extends Result {
    }

    PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request);
}
