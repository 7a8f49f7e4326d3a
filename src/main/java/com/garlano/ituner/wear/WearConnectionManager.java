/*
 * Pushes radio data from the phone to a paired watch as Wearable data items: the favourite and
 * top-ten radio lists, their artwork, and what is playing now. Each sync method first makes sure
 * the shared GoogleApiClient exists and is connecting, then builds a PutDataMapRequest under its
 * own path. Artwork is fetched on pool threads and sent as one extra data item once every radio
 * has reported in through a shared counter.
 */
package com.garlano.ituner.wear;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.data.objects.RadioObject;
import com.garlano.ituner.data.objects.UserSelectedEntitiesObject;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.preference.Preferences;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

public class WearConnectionManager {

	private static final String TAG = WearConnectionManager.class.getSimpleName();

	private static WearConnectionManager sInstance = null;

	/**
	 * Static so one client serves every caller; it is built lazily by connect.
	 */
	private static GoogleApiClient mGoogleApiClient;

	private static Semaphore metadataSemaphore = new Semaphore(1);
	private static Semaphore favoritesSemaphore = new Semaphore(1);

	private WearConnectionManager() {}

	/**
	 * Starts connecting only when the client is neither connected nor connecting, so repeated sync
	 * calls don't restart a connection in progress. It returns without waiting for the connection
	 * to finish.
	 */
	private void connect() {
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(MyApplication.getInstance().getApplicationContext())
					.addApi(Wearable.API)
					.build();
		}

		if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
			mGoogleApiClient.connect();
		}
	}

	/**
	 * Creates the single instance on first call.
	 */
	public static WearConnectionManager getInstance() {
		if (sInstance == null)
			sInstance = new WearConnectionManager();

		return sInstance;
	}

	/**
	 * Puts every non-null asset under its radio id key in one data item, so all collected artwork
	 * reaches the watch together.
	 */
	private void syncImages(final HashMap<String, Asset> assets) {
		PutDataMapRequest dataMap = PutDataMapRequest.create("/com.garlano.mytunerwear/IMAGES_FAVS/");
		DataMap map = dataMap.getDataMap();
		for (String key : assets.keySet()) {
			Asset value = assets.get(key);
			if (value != null) map.putAsset(key, value);
		}

		PutDataRequest request = dataMap.asPutDataRequest();
		Wearable.DataApi.putDataItem(mGoogleApiClient, request);
	}

	/**
	 * Sends the favourite radios and the top ten radios of the default country as two nested maps
	 * keyed by radio id, each entry holding the id and name, then starts loading artwork.
	 * Favourites whose RadioObject lookup returns null are skipped.
	 */
	public void syncFavorites() {
		connect();

		HashMap<Long, String> radioImages = new HashMap<Long, String>();

		DataMap favorites = new DataMap();
		List<UserSelectedEntitiesObject> userSelectedEntitiesObjects = UserSelectedEntitiesObject.getAll(UserSelectedEntitiesObject.SUBTYPE_FAVORITE, new int[] { UserSelectedEntitiesObject.TYPE_RADIO });
		if (userSelectedEntitiesObjects != null) {
			for (UserSelectedEntitiesObject fav : userSelectedEntitiesObjects) {
				RadioObject radio = RadioObject.get(fav.mId);

				if (radio != null) {
					DataMap d = new DataMap();
					d.putLong("com.garlano.mytunerwear.extra.radioid", radio.mId);
					d.putString("com.garlano.mytunerwear.extra.radioname", radio.mName);
					favorites.putDataMap("" + radio.mId, d);

					// Keyed by radio id, so a radio that is both a favourite and in the top ten
					// gets one entry and its image is fetched once.
					radioImages.put(radio.mId, radio.mImageUrl);
				}
			}
		}

		DataMap top10 = new DataMap();
		List<RadioObject> top10Radios = RadioObject.getTopRadiosForCountry(Preferences.getDefaultCountry(), 10L);
		if (top10Radios != null) {
			for (RadioObject radio : top10Radios) {
				if (radio != null) {
					DataMap d = new DataMap();
					d.putLong("com.garlano.mytunerwear.extra.radioid", radio.mId);
					d.putString("com.garlano.mytunerwear.extra.radioname", radio.mName);
					top10.putDataMap("" + radio.mId, d);

					radioImages.put(radio.mId, radio.mImageUrl);
				}
			}
		}

		PutDataMapRequest dataMap = PutDataMapRequest.create("/com.garlano.mytunerwear/APPS/");
		DataMap map = dataMap.getDataMap();
		map.putDataMap("com.garlano.mytunerwear.extra.favorites", favorites);
		map.putDataMap("com.garlano.mytunerwear.extra.mostpopular", top10);

		PutDataRequest request = dataMap.asPutDataRequest();

		// Only failures are reported, by logging the status code; the image sync below does not
		// wait for this result.
		Wearable.DataApi.putDataItem(mGoogleApiClient, request)
						.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
							@Override
							public void onResult(DataApi.DataItemResult dataItemResult) {
								if (!dataItemResult.getStatus().isSuccess()) {
									Log.e(TAG, "ERROR: failed to putDataItem, status code: " + dataItemResult.getStatus().getStatusCode());
								}
							}
						});

		//Sync images
		final HashMap<String, Asset> assets = new HashMap<String, Asset>();

		// One-element array so the anonymous Runnables can decrement a shared count. It starts at
		// the number of distinct radios: 3 favourites plus 10 top radios with 2 in both gives 11.
		final int[] remaining = { radioImages.size() };
		for (Long key : radioImages.keySet()) {
			final long v = key;
			final String u = radioImages.get(v);

			// Radios without an image URL count as done at once, so the counter can still reach
			// zero.
			if (u != null && !u.isEmpty()) {
				AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
					@Override
					public void run() {
						Bitmap bitmap = ImageUtils.getImageBitmap(u);

						if (bitmap != null) {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							// PNG is lossless, so the quality value 100 has no effect on the
							// output.
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
							Asset asset = Asset.createFromBytes(stream.toByteArray());
							// Locked because several pool threads may add to the map at the same
							// time.
							synchronized (assets) {
								assets.put("" + v, asset);
							}
						}

						// Called even when the bitmap is null, so one failed fetch does not stop
						// the other images from being sent.
						imageDone(remaining, assets);
					}
				});
			} else {
				imageDone(remaining, assets);
			}

		}
	}

	// Counts one radio's image as done; the last one sends the images collected.
	private void imageDone(int[] remaining, HashMap<String, Asset> assets) {
		// Locking the array makes the decrement and the zero test one step, so only the thread
		// that brings the count to zero calls syncImages. When radioImages is empty the loop never
		// runs and no image item is sent.
		synchronized (remaining) {
			remaining[0]--;
			if (remaining[0] <= 0)
				syncImages(assets);
		}
	}

	/**
	 * Sends the current image, title, subtitle and player state from MediaService. It sends
	 * nothing when the service isn't running or has no current image.
	 */
	public void syncMetadata() {
		connect();
		MediaService service = MediaService.sService;

		if (service == null) return;

		Bitmap image = service.getCurrentImage();
		Asset asset = null;

		if (image != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.PNG, 100, stream);
			asset = Asset.createFromBytes(stream.toByteArray());
		} else return;

		PutDataMapRequest dataMap = PutDataMapRequest.create("/com.garlano.mytunerwear/CURRENT_METADATA/");
		DataMap map = dataMap.getDataMap();
		map.putAsset("com.garlano.mytunerwear.extra.metadata.image", asset);
		map.putString("com.garlano.mytunerwear.extra.metadata.title", service.getCurrentTitle());
		map.putString("com.garlano.mytunerwear.extra.metadata.subtitle", service.getCurrentSubtitle());
		map.putInt("com.garlano.mytunerwear.extra.metadata.playing", service.getPlayerState());

		PutDataRequest request = dataMap.asPutDataRequest();

		Wearable.DataApi.putDataItem(mGoogleApiClient, request)
						.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
							@Override
							public void onResult(DataApi.DataItemResult dataItemResult) {
								if (!dataItemResult.getStatus().isSuccess()) {
									Log.e(TAG, "ERROR: failed to putDataItem, status code: " + dataItemResult.getStatus().getStatusCode());
								}
							}
						});
	}
}
