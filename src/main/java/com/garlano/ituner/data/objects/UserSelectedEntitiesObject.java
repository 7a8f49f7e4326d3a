/*
 * Stores the user's favorite and recent picks as rows in an ORMLite table, where a row is
 * identified by entity id, type code and subtype. Static helpers insert rows with a raw INSERT OR
 * REPLACE, copy music and podcast objects into their own tables, and delete rows while clearing
 * those copies. After each change they broadcast an action string through
 * FavoriteEntity.notifyChange. Adding or removing a favorite also registers a sync operation with
 * OperationObject, and toggling then asks WearConnectionManager to sync. Rows read back through
 * getAll are turned into real playables by getDBObject according to their type code.
 */
package com.garlano.ituner.data.objects;

import android.content.Context;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.navigation.entities.FavoriteEntity;
import com.garlano.ituner.utils.Utils;
import com.garlano.ituner.wear.WearConnectionManager;
import com.garlano.itunerlib.R;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDiskIOException;

@DatabaseTable(tableName = "user_selected_entities")
public class UserSelectedEntitiesObject extends DataObject
{
	/**
	 * Returned by translateTypeStringToInt for unknown names.
	 */
	public static final int TYPE_NONE = -1;

	/**
	 * Values stored in the type column; translateTypeIntToString and translateTypeStringToInt map
	 * them to and from "radio", "podcast", "music" and "app_music".
	 */
	public static final int TYPE_RADIO = 0;
	public static final int TYPE_PODCAST = 1;
	public static final int TYPE_MUSIC = 2;
	public static final int TYPE_BUNDLED_MUSIC = 3; // Music that is local to the application

	/**
	 * Values stored in the subtype column, saying which list a row belongs to.
	 */
	public static final int SUBTYPE_FAVORITE = 0;
	public static final int SUBTYPE_RECENT = 1;
	public static final int SUBTYPE_DISABLED = 2;

	public static final String FIELD_ID = "id";
	public static final String FIELD_SUBTYPE = "subtype";
	public static final String FIELD_TYPE = "type";

	/**
	 * Every delete and lookup below matches on all three of these columns together.
	 */
	@DatabaseField(columnName = FIELD_ID)
	public long mId;

	@DatabaseField(columnName = FIELD_SUBTYPE)
	public long mSubType;

	@DatabaseField(columnName = FIELD_TYPE)
	public long mType;

	/**
	 * Placeholders are bound in the order id, subtype, type, and createRaw passes its values as
	 * strings in that order.
	 */
	private static final String QUERY_CREATE_RAW = "INSERT OR REPLACE INTO user_selected_entities (id,subtype,type) VALUES (?, ?, ?)";

	/**
	 * Returns false for a null playable or when a SQLException is caught, and true otherwise. That
	 * includes an id of -1 or a TYPE_NONE type, where nothing is written but the toast and sync
	 * registration still happen.
	 */
	public static boolean createFavorite(Context c, Playable p) {

		if (p == null) {
			return false;
		}

		long id = p.getId();
		int type = p.getSelectedEntityType();

		try {

			if (id != -1 && type != TYPE_NONE) {

				try {

					createRaw(id, type, SUBTYPE_FAVORITE);
					// The row is inserted first. If this base-table write then throws, the row
					// stays and false is returned.
					createOnBaseTable(p);

					FavoriteEntity.notifyChange(c, "com.garlano.ituner.UserSelectedEntities.favoritesUpdated");
				}

				catch(java.sql.SQLException sqle) {

					sqle.printStackTrace();
					return false;
				}
			}
		}

		finally {

			//Track it
			switch(type) {
				case TYPE_RADIO:
					AnalyticsManager.getInstance().reportEvent("ADDED_FAVORITE", "RADIO", "", 0L);
					Utils.showToast(c, c.getString(R.string.trans_favorite_add_radio, p.getTitle(true)));
					break;
				case TYPE_PODCAST:
					AnalyticsManager.getInstance().reportEvent("ADDED_FAVORITE", "PODCAST", "", 0L);
					Utils.showToast(c, c.getString(R.string.trans_favorite_add_podcast, p.getTitle(true)));
					break;
				case TYPE_MUSIC:
					AnalyticsManager.getInstance().reportEvent("ADDED_FAVORITE", "MUSIC", "", 0L);
					Utils.showToast(c, c.getString(R.string.trans_favorite_add_song, p.getTitle(true)));
					break;
				case TYPE_BUNDLED_MUSIC:
					AnalyticsManager.getInstance().reportEvent("ADDED_FAVORITE", "APP_MUSIC", "", 0L);
					Utils.showToast(c, c.getString(R.string.trans_favorite_add_song, p.getTitle(true)));
					break;
			}
		}

		// Register the operation for syncing
		OperationObject.registerFavoriteAddOperation(c, p.getId(), p.getSelectedEntityType());

		return true;
	}

	/**
	 * Writes only the row, with no base-table copy, notification, toast or sync registration.
	 */
	public static void createFavoriteRaw(long id, int type) throws SQLException {
		createRaw(id, type, SUBTYPE_FAVORITE);
	}

	/**
	 * Only MusicObject is stored as itself. For a podcast episode, the parent PodcastObject is
	 * stored instead of the episode. Other playables are not written.
	 */
	private static void createOnBaseTable(Playable p) throws SQLException    {

		if (p instanceof MusicObject) {

            MusicObject m = (MusicObject) p;
            MusicObject.getDao().createOrUpdate(m);
        }
		else if (p instanceof PodcastEpisodeRemoteObject) {

            PodcastObject o = ((PodcastEpisodeRemoteObject) p).getPodcast();
			PodcastObject.getDao().createOrUpdate(o);
        }
	}

	/**
	 * Runs the insert through queryRaw, converting each number to a string. Every write is logged
	 * at error level.
	 */
	public static void createRaw(long id, int type, int subtype) throws SQLException {

		getDao().queryRaw(QUERY_CREATE_RAW, "" + id, "" + subtype, "" + type);
		Log.e(TAG, "createRaw -> id=" + id + ";selected type= " + type + ";subtype= "+subtype);
	}

	/**
	 * A null playable is silently ignored.
	 */
	public static void createRaw(Playable p, int subtype) throws SQLException
	{
		if (p == null) {

			return;
		}

		createRaw(p.getId(), p.getSelectedEntityType(), subtype);
	}

	/**
	 * Inserts a recent row, copies the base object, then trims that type's recent list. Errors are
	 * printed and swallowed, including SQLiteDiskIOException.
	 */
	public static void createRecent(Context c, Playable p) {

		if (p == null) {

			return;
		}

		try {
			createRaw(p.getId(), p.getSelectedEntityType(), SUBTYPE_RECENT);
			createOnBaseTable(p);

			// One insert adds at most one row and deleteOlder removes at most one. For example, 11
			// recents after the insert go back to 10.
			deleteOlder(p.getSelectedEntityType(), SUBTYPE_RECENT, 10);

			FavoriteEntity.notifyChange(c, "com.garlano.ituner.UserSelectedEntities.recentsUpdated");
		}
		catch(java.sql.SQLException sqle)   {
			sqle.printStackTrace();
		}
		catch(SQLiteDiskIOException sqlException) {

			sqlException.printStackTrace();
		}
	}

	/**
	 * The argument order is id, subtype, type, unlike createRaw(id, type, subtype), so callers
	 * must not swap them.
	 */
	public static void delete(long id, int sub, int type) throws java.sql.SQLException  {

		DeleteBuilder delete = getDao().deleteBuilder();
		delete.where().eq(FIELD_ID, id).and().eq(FIELD_SUBTYPE, sub).and().eq(FIELD_TYPE, type);

		int deleted = delete.delete();
		Log.e(TAG, "deleted " + deleted + " objects");
	}

	/**
	 * A null playable is a no-op.
	 */
	public static void delete(Playable p, int subType) throws java.sql.SQLException   {

		if (p == null) {

			return;
		}

		delete(p.getId(), subType, p.getSelectedEntityType());
	}

	/**
	 * Returns true only if both the row delete and the base-table cleanup succeed. If cleanup
	 * throws, the row is already gone and false is returned. The action is the broadcast string
	 * handed to notifyChange.
	 */
	public static boolean delete(Context c, Playable p, int subType, String action)
	{
		if (p == null) {

			return false;
		}

		try {
			delete(p.getId(), subType, p.getSelectedEntityType());
			deleteFromBaseTable(p);

			FavoriteEntity.notifyChange(c, action);

			return true;
		}
		catch(java.sql.SQLException sqle)   {

			sqle.printStackTrace();
		}

		return false;
	}

	/**
	 * Removes favorites of every type, with no base-table cleanup, notification or sync
	 * registration. Errors are swallowed.
	 */
	public static void deleteAllFavorites() {
		try {
			DeleteBuilder delete = getDao().deleteBuilder();
			delete.where().eq(FIELD_SUBTYPE, SUBTYPE_FAVORITE);

			delete.delete();
		}

		catch(java.sql.SQLException sqle)   {

			sqle.printStackTrace();
		}
	}

	/**
	 * The sync operation and toast happen only when the delete returned true. Here the toast is
	 * chosen by the playable's class, not by its type code; any other class gets the generic
	 * message.
	 */
	public static boolean deleteFavorite(Context c, Playable p)     {

		final boolean result = delete(c, p, SUBTYPE_FAVORITE, "com.garlano.ituner.UserSelectedEntities.favoritesUpdated");

		if (result) {

			// Register the operation for syncing
			OperationObject.registerFavoriteRemoveOperation(c, p.getId(), p.getSelectedEntityType());

            if (p instanceof RadioObject) {
                Utils.showToast(c, c.getString(R.string.trans_favorite_remove_radio, p.getTitle(true)));
            }
            else if (p instanceof PodcastObject) {
                Utils.showToast(c, c.getString(R.string.trans_favorite_remove_podcast, p.getTitle(true)));
            }
            else if((p instanceof MusicObject) || (p instanceof BundledMusic)) {
                Utils.showToast(c, c.getString(R.string.trans_favorite_remove_song, p.getTitle(true)));
            }
            else {
                Utils.showToast(c, c.getString(R.string.trans_favorite_remove, p.getTitle(true)));
            }
		}

		return result;
	}

	/**
	 * A MusicObject is deleted outright. For a podcast episode, the parent podcast is deleted only
	 * when no row with its id and TYPE_PODCAST remains in any subtype. This runs after the row
	 * delete, so the removed row is not counted.
	 */
	private static void deleteFromBaseTable(Playable x) throws java.sql.SQLException   {

		if (x instanceof MusicObject) {

            MusicObject m = (MusicObject) x;
            m.delete();
        }
		else if (x instanceof PodcastEpisodeRemoteObject) {

            PodcastEpisodeRemoteObject e = (PodcastEpisodeRemoteObject) x;
            PodcastObject o = e.getPodcast();

			//Check if last isn't used
			long count = getDao().queryBuilder().setCountOf(true).where().eq(FIELD_ID, o.mId).and().eq(FIELD_TYPE, TYPE_PODCAST).countOf();

			if (count < 1) {
				PodcastObject.getDao().delete(o);
			}
        }
	}

	/**
	 * The query has no ordering, so the first row in whatever order the database returns is
	 * treated as the one to drop. Only one row is deleted per call: with a limit of 10, 12 rows
	 * become 11.
	 */
	public static void deleteOlder(int type, int subType, int maxToReach) throws SQLException
	{
		Dao<UserSelectedEntitiesObject, Object> dao = getDao();
		List<UserSelectedEntitiesObject> recentEntities = dao.queryBuilder().where().eq(FIELD_TYPE, type).and()
				.eq(FIELD_SUBTYPE, subType).query();

		if ((recentEntities != null) && (recentEntities.size() > maxToReach)) {

			UserSelectedEntitiesObject removeMe = recentEntities.get(0);
			DeleteBuilder delete = dao.deleteBuilder();

			delete.where().eq(FIELD_ID, removeMe.mId).and().eq(FIELD_SUBTYPE, removeMe.mSubType).and().eq(FIELD_TYPE, removeMe.mType);
			delete.delete();
		}
	}

	public static boolean deleteRecent(Context c, Playable p){
		return delete(c, p, SUBTYPE_RECENT, "com.garlano.ituner.UserSelectedEntities.recentsUpdated");
	}

	/**
	 * Returns null on SQLException. The list is reversed so that rows the database returned last
	 * come first.
	 */
	public static List<UserSelectedEntitiesObject> getAll(int subType, int[] types) {

        List<UserSelectedEntitiesObject> result = null;

		try {

			QueryBuilder<UserSelectedEntitiesObject, Object> query = getDao().queryBuilder();
            // in() takes Object varargs, so the ints are boxed one by one. Casting the int[]
            // itself would pass a single array object.
            Integer typeIntegers[] = new Integer[types.length];

            for (int i = 0; i < types.length; i++) {

                typeIntegers[i] = types[i];
            }

			query.where().eq(FIELD_SUBTYPE, subType).and().in(FIELD_TYPE, (Object[])typeIntegers);

			result = query.query();
		}
		catch(SQLException sqle) {
			sqle.printStackTrace();
		}

		if (result != null) {

			Collections.reverse(result);
		}


		return result;
	}

	/**
	 * Every call fetches the DAO again through the application's helper.
	 */
	public static Dao<UserSelectedEntitiesObject, Object> getDao() throws SQLException {

        return MyApplication.getInstance().getHelper().getDao(UserSelectedEntitiesObject.class);
	}

	public static boolean isFavorite(Playable p) {
		
		return isUserSelectedEntity(p, SUBTYPE_FAVORITE);
	}

	public static boolean isRecent(Playable p) {
		
		return isUserSelectedEntity(p, SUBTYPE_RECENT);
	}

	/**
	 * Runs up to two count queries, checking recents first.
	 */
	public static boolean isRecentOrFavorite(Playable p) {
		
		return ((isRecent(p)) || (isFavorite(p)));
	}

	/**
	 * Matches on the playable's id, the given subtype and the playable's selected type. A null
	 * playable or a SQLException gives false.
	 */
	public static boolean isUserSelectedEntity(Playable p, int subtype) {
		
		if (p == null) {
			
			return false;
		}
		
		try
		{
			QueryBuilder<UserSelectedEntitiesObject, Object> query = getDao().queryBuilder();
			query.where().eq(FIELD_ID, p.getId()).and().eq(FIELD_SUBTYPE, subtype).and().eq(FIELD_TYPE, p.getSelectedEntityType());
			long count = query.setCountOf(true).countOf();

			return (count > 0);
		}
		catch(java.sql.SQLException sqle)
		{
			sqle.printStackTrace();
			Log.e(TAG, sqle.getClass().getSimpleName() + ": " + sqle.getMessage());

			return false;
		}
	}

	/**
	 * The Wear sync runs whatever happened before it. For a null playable, isFavorite is false and
	 * createFavorite returns false.
	 */
	public static void togglePlayableAsFavorite(Context c, Playable p) {
		
		if (isFavorite(p)) {
			
			deleteFavorite(c, p);
		}
		else {
			
			createFavorite(c, p);
		}

		WearConnectionManager.getInstance().syncFavorites();
	}

	/**
	 * Inverse of translateTypeStringToInt. Unknown codes give null.
	 */
	public static String translateTypeIntToString(int i)
	{
		switch(i) {
		
		case TYPE_RADIO:
			return "radio";
		case TYPE_BUNDLED_MUSIC:
			return "app_music";
		case TYPE_PODCAST:
			return "podcast";
		case TYPE_MUSIC:
			return "music";
		default:
			return null;
		}
	}

	/**
	 * s must be non-null, since equals is called on it. Unknown names give TYPE_NONE.
	 */
	public static int translateTypeStringToInt(String s) {
		if(s.equals("app_music"))   {return TYPE_BUNDLED_MUSIC;}
		else if(s.equals("music"))  {return TYPE_MUSIC;}
		else if(s.equals("radio"))  {return TYPE_RADIO;}
		else if(s.equals("podcast")){return TYPE_PODCAST;}
		else                        {return TYPE_NONE;}
	}

	/**
	 * Rows carry no display data, so these DataObject methods throw Error. Callers resolve the
	 * real object through getDBObject.
	 */
	@Override
	public void setEnabled(boolean b) {
		throw new Error("Not supported!");
	}

	@Override
	public boolean isEnabled() {
		throw new Error("Not supported!");
	}

	@Override
	public CharSequence getTitle(boolean withArticle) {
		throw new Error("Not supported!");
	}

	@Override
	public CharSequence getSubTitle(boolean withArticle) {
		throw new Error("Not supported!");
	}

	@Override
	public String getImageURL() {
		throw new Error("Not supported!");
	}

	/**
	 * Dispatches on mType and passes mId unchanged to that type's lookup. Any other type throws
	 * Error, which catch(Exception) does not catch.
	 */
	public Playable getDBObject() {

        if (isRadio()) {
			return RadioObject.get(mId);
		}
		else if (isPodcast()) {
			return PodcastObject.get(mId);
		}
		else if(isMusic()) {
			return MusicObject.get(mId);
		}
		else if(isBundledMusic()) {
			return BundledMusic.get(mId);
		}
		else {
			throw new Error("Unsupported type!");
		}
	}

	/**
	 * These checks read the loaded columns without touching the database.
	 */
	public boolean isFavorite() {
		return (mSubType == SUBTYPE_FAVORITE);
	}

	public boolean isRecent() {
		return (mSubType == SUBTYPE_RECENT);
	}

	public boolean isRadio() {
		return (mType == TYPE_RADIO);
	}
	public boolean isPodcast() {
		return (mType == TYPE_PODCAST);
	}
	public boolean isMusic() {
		return (mType == TYPE_MUSIC);
	}
	public boolean isBundledMusic() {
		return (mType == TYPE_BUNDLED_MUSIC);
	}

    /**
     * Tag for the Log calls above.
     */
    private static final String TAG = UserSelectedEntitiesObject.class.getSimpleName();
	private static final long serialVersionUID = -4607157857489330617L;

    @Override
    public String getSearchString() {

        throw new Error("Unusable in this object!");
    }
}
