package com.garlano.ituner.data.objects;

import android.content.Context;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.data.api.API;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.utils.LoginUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

/**
 * Local queue of favorite changes waiting to reach the server. A row is deleted only after the
 * server call for it reports success, so failed changes stay queued and are sent again on the next
 * sync.
 */
@DatabaseTable(tableName = "operations")
public class OperationObject
{
    private static final String TAG = OperationObject.class.getSimpleName();

    // operation types
    public static final int OPERATION_FAVS_REMOVE = 1;
    public static final int OPERATION_FAVS_ADD = 2;

    // object types
    public static final int OBJECT_TYPE_FAVORITE_MUSIC = 1;
    public static final int OBJECT_TYPE_FAVORITE_RADIO = 2;
    public static final int OBJECT_TYPE_FAVORITE_PODCAST = 3;
    public static final int OBJECT_TYPE_FAVORITE_BUNDLED_MUSIC = 4;

    // database fields
    public static final String FIELD_OBJECT_ID = "object_id";
    public static final String FIELD_OPERATION_TYPE = "operation_type";
    public static final String FIELD_OBJECT_TYPE = "object_type";
    public static final String FIELD_TIMESTAMP = "timestamp";

    // database fields
    @DatabaseField(columnName = FIELD_OBJECT_ID)
    public long mObjectId;

    @DatabaseField(columnName = FIELD_OPERATION_TYPE)
    public int mOperationType;

    @DatabaseField(columnName = FIELD_OBJECT_TYPE)
    public int mObjectType;

    @DatabaseField(columnName = FIELD_TIMESTAMP)
    public long mTimestamp;

    /**
     * Positional parameters follow the column order object_id, operation_type, object_type,
     * timestamp. The arguments in registerOperation must be passed in this same order.
     */
    public static final String QUERY_CREATE = "INSERT OR REPLACE INTO operations (" + FIELD_OBJECT_ID + ", " + FIELD_OPERATION_TYPE + ", " + FIELD_OBJECT_TYPE + ", " + FIELD_TIMESTAMP + ") VALUES (?, ?, ?, ?)";

    /**
     * private constructor. You should use static create functions
     */
    private OperationObject()
    {
    }

    /*
     * === STATIC FUNCTIONS
	 */

    /**
     * Will return a dao for the {@link OperationObject}
     *
     * @return Dao instance
     * @throws SQLException
     */
    public static Dao<OperationObject, Object> getDao() throws SQLException
    {
        // No field is marked as id, so a row cannot be found by id. unregisterOperation matches
        // rows on all four columns instead.
        return MyApplication.getInstance().getHelper().getDao(OperationObject.class);
    }

    /**
     * Add a favorite operation to the table of operations to perform
     *
     * @param context          The context
     * @param objectId         The object id
     * @param favoriteTabIndex The index of the tab the object is in
     */
    public static void registerFavoriteAddOperation(Context context, long objectId, int favoriteTabIndex)
    {
        // tab indices: 0 stations, 1 podcasts, 2 music, 3 bundled music
        switch (favoriteTabIndex)
        {
            // Tab index to object type: 0 radio, 1 podcast, 2 music, 3 bundled music. Any other
            // index registers nothing and starts no sync.
            case 0:
                registerOperation(context, objectId, OPERATION_FAVS_ADD, OBJECT_TYPE_FAVORITE_RADIO);
                break;
            case 1:
                registerOperation(context, objectId, OPERATION_FAVS_ADD, OBJECT_TYPE_FAVORITE_PODCAST);
                break;
            case 2:
                registerOperation(context, objectId, OPERATION_FAVS_ADD, OBJECT_TYPE_FAVORITE_MUSIC);
                break;
            case 3:
                registerOperation(context, objectId, OPERATION_FAVS_ADD, OBJECT_TYPE_FAVORITE_BUNDLED_MUSIC);
                break;
        }
    }

    /**
     * Add a favorite remove operation to the table of operations to perform
     *
     * @param context          The context
     * @param objectId         The object id
     * @param favoriteTabIndex The index of the tab the objects is in
     */
    public static void registerFavoriteRemoveOperation(Context context, long objectId, int favoriteTabIndex)
    {
        // tab indices: 0 stations, 1 podcasts, 2 music, 3 bundled music
        switch (favoriteTabIndex)
        {
            // Uses the same tab mapping as registerFavoriteAddOperation. An index outside 0 to 3
            // is ignored.
            case 0:
                registerOperation(context, objectId, OPERATION_FAVS_REMOVE, OBJECT_TYPE_FAVORITE_RADIO);
                break;
            case 1:
                registerOperation(context, objectId, OPERATION_FAVS_REMOVE, OBJECT_TYPE_FAVORITE_PODCAST);
                break;
            case 2:
                registerOperation(context, objectId, OPERATION_FAVS_REMOVE, OBJECT_TYPE_FAVORITE_MUSIC);
                break;
            case 3:
                registerOperation(context, objectId, OPERATION_FAVS_REMOVE, OBJECT_TYPE_FAVORITE_BUNDLED_MUSIC);
                break;
        }
    }

    /**
     * Add an operation to the table of operations and sync them
     *
     * @param context       The context
     * @param objectId      The object id
     * @param operationType The operation type
     * @param objectType    The type of the object for this connection
     */
    public static void registerOperation(Context context, long objectId, int operationType, int objectType)
    {
        // The sync runs in finally, so it is tried even when the insert fails. That still flushes
        // rows queued earlier.
        try
        {
            // All values are passed as strings. The timestamp sets the sync order and is also part
            // of the delete match.
            getDao().queryRaw(QUERY_CREATE, ((Long) objectId).toString(), ((Integer) operationType).toString(), ((Integer) objectType).toString(), ((Long) System.currentTimeMillis()).toString());
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // try to sync pending operations
            OperationObject.syncPendingOperations(context);
        }
    }

    /**
     * Sync a favorite operation
     *
     * @param context      The context
     * @param operation    The OperationObject to sync
     * @param notifyServer Notify the server on favorite changes
     */
    private static void syncFavoriteOperation(final Context context, final OperationObject operation, final boolean notifyServer)
    {
        // api values: 0 radio, 1 podcast, 2 music, 3 bundled music
        int apiValue = UserSelectedEntitiesObject.TYPE_NONE;
        String countryCode = null;
        // Object type to API value. An unknown type leaves apiValue at -1 and countryCode null.
        // Only music and podcasts send a country code, read from the local row; it stays null if
        // that row is missing.
        switch (operation.mObjectType)
        {
            case OBJECT_TYPE_FAVORITE_MUSIC:
                apiValue = UserSelectedEntitiesObject.TYPE_MUSIC;
                MusicObject musicObject = MusicObject.get(operation.mObjectId);
                if(musicObject != null)
                {
                    countryCode = musicObject.mCountryCode;
                }
                break;
            case OBJECT_TYPE_FAVORITE_RADIO:
                apiValue = UserSelectedEntitiesObject.TYPE_RADIO;
                break;
            case OBJECT_TYPE_FAVORITE_PODCAST:
                apiValue = UserSelectedEntitiesObject.TYPE_PODCAST;
                PodcastObject podcastObject = PodcastObject.get(operation.mObjectId);
                if(podcastObject != null)
                {
                    countryCode = podcastObject.mCountry;
                }
                break;
            case OBJECT_TYPE_FAVORITE_BUNDLED_MUSIC:
                apiValue = UserSelectedEntitiesObject.TYPE_BUNDLED_MUSIC;
                break;
        }
        String token = LoginUtils.getUserToken();

        // Operation types other than add and remove send nothing, and the row stays queued.
        if (operation.mOperationType == OPERATION_FAVS_ADD)
        {
            // Reporting to the server happens whether or not the call succeeded. Only success
            // removes the row.
            API.addFavorite(context, token, apiValue, operation.mObjectId, countryCode, new API.OnSuccess()
            {
                @Override
                public void onSuccess(boolean success)
                {
                    if (success)
                    {
                        // remove operation
                        unregisterOperation(operation);
                    }
                    if(notifyServer)
                    {
                        MediaService.sService.notifyServerOnRemoteUpdate();
                    }
                }
            });
        }
        else if (operation.mOperationType == OPERATION_FAVS_REMOVE)
        {
            API.removeFavorite(context, token, apiValue, operation.mObjectId, countryCode, new API.OnSuccess()
            {
                @Override
                public void onSuccess(boolean success)
                {
                    if (success)
                    {
                        unregisterOperation(operation);
                    }
                    if(notifyServer)
                    {
                        MediaService.sService.notifyServerOnRemoteUpdate();
                    }
                }
            });
        }
    }

    /**
     * Synchronize all pending operations with the server
     *
     * @param context The context
     */
    public static void syncPendingOperations(final Context context)
    {
        syncPendingOperations(context, false);
    }

    /**
     * Synchronize all pending operations with the server
     *
     * @param context      The context
     * @param notifyServer Notify the server on favorite changes
     */
    public static void syncPendingOperations(final Context context, final boolean notifyServer)
    {
        try
        {
            // Oldest first, so requests for the same object are issued in the order they were
            // registered.
            List<OperationObject> pendingOperations = getDao().queryBuilder().orderBy(FIELD_TIMESTAMP, true).query();
            if (pendingOperations != null)
            {
                // A row stays in the table until its callback reports success. A sync started
                // before that callback runs sends the same row again.
                for (OperationObject op : pendingOperations)
                {
                    // Only favorite object types are synced. Rows of any other type are left
                    // untouched.
                    switch (op.mObjectType)
                    {
                        case OBJECT_TYPE_FAVORITE_MUSIC:
                        case OBJECT_TYPE_FAVORITE_RADIO:
                        case OBJECT_TYPE_FAVORITE_BUNDLED_MUSIC:
                        case OBJECT_TYPE_FAVORITE_PODCAST:
                            syncFavoriteOperation(context, op, notifyServer);
                    }
                }
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Unregister (and remove from db) an operation
     *
     * @param operation The operation to remove
     */
    public static void unregisterOperation(OperationObject operation)
    {
        try
        {
            // Matching the timestamp as well removes only this registration. A later operation
            // queued for the same object stays pending.
            DeleteBuilder<OperationObject, Object> deleteBuilder = getDao().deleteBuilder();
            Where<OperationObject, Object> where = deleteBuilder.where();
            where.eq(FIELD_OBJECT_ID, operation.mObjectId);
            where.and().eq(FIELD_OPERATION_TYPE, operation.mOperationType);
            where.and().eq(FIELD_OBJECT_TYPE, operation.mObjectType);
            where.and().eq(FIELD_TIMESTAMP, operation.mTimestamp);
            deleteBuilder.delete();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Delete all the inserted operations from the database
     */
    public static void deleteAllOperations()
    {
        try
        {
            // There is no where clause, so every queued operation is removed.
            DeleteBuilder<OperationObject, Object> deleteBuilder = getDao().deleteBuilder();
            deleteBuilder.delete();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }
}
