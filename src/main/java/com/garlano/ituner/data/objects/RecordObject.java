/*
 * Wraps a row of the "records" table as a Playable that plays a local audio file through
 * MediaService. Display getters defer to the linked music entry when one resolves and otherwise
 * fall back to the record's own name, date and image. That entry is loaded lazily by getMusic and
 * cached in mMusicObject. The two list queries treat a music id of 0 as "no linked entry", and
 * each is prepared once and kept in a static field. Deleting removes the row inside a transaction,
 * then removes the file from disk.
 */
package com.garlano.ituner.data.objects;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.media.StreamWrapper;
import com.garlano.ituner.media.URLWrapper;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.utils.Utils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.FileDescriptor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@DatabaseTable(tableName = "records")
public class RecordObject extends Playable {

	public static final String FIELD_ID = "id";
	public static final String FIELD_RECORD_DATE = "record_date";
	public static final String FIELD_MUSIC_ID = "top_id";
	public static final String FIELD_FILE_NAME = "file_name";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_IMAGE_URL = "image_url";
	@SuppressWarnings("unused")
	private static final long serialVersionUID = 2857099802367542916L;

	//---------------------------------------------------------------------------------------------
	// FIELDS
	//---------------------------------------------------------------------------------------------

	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = FIELD_ID)
	public long mId;
	
	/**
	 * Kept as plain text and shown as the subtitle when no music entry is linked.
	 */
	@DatabaseField(columnName = FIELD_RECORD_DATE)
	public String mRecordDate;
	
	/**
	 * Id of the linked music entry; the list queries below treat 0 as unlinked.
	 */
	@DatabaseField(columnName = FIELD_MUSIC_ID)
	public long mMusic;
	/**
	 * Not a database column; a cache filled on first use by getMusic.
	 */
	public MusicObject mMusicObject;
	
	@DatabaseField(columnName = FIELD_FILE_NAME)
	public String mFileName;
	
	@DatabaseField(columnName = FIELD_NAME)
	public String mName;
	
	@DatabaseField(columnName = FIELD_IMAGE_URL)
	public String mImageUrl;


	//---------------------------------------------------------------------------------------------
	// OVERRIDES
	//---------------------------------------------------------------------------------------------

	@Override
	public String getSearchString() {
		return mName;
	}

	@Override
	public String getImageURL() {

		// If no music entry resolves, mMusicObject stays null, so every getter here repeats the
		// lookup on each call.
		if (getMusic() != null) {
			return getMusic().getImageURL();
		} else
			return mImageUrl;
	}

	@Override
	public CharSequence getTitle(boolean redundancyPrevention) {

		if (getMusic() != null) {
			// Always passes true to the music entry, whatever value the caller gave.
			return getMusic().getTitle(true);
		} else
			return mName;
	}

	@Override
	public CharSequence getSubTitle(boolean redundancyPrevention) {

		if (getMusic() != null) {
			return getMusic().getSubTitle(true);
		} else
			return mRecordDate;
	}

	@Override
	public int getSelectedEntityType() {

		if (getMusic() != null) {
			return getMusic().getSelectedEntityType();
		} else
			return UserSelectedEntitiesObject.TYPE_NONE;
	}

	@Override
	public void onClick(FragmentActivity activity) {

		// If the service is not running, a click does nothing at all, and the file checks below
		// are skipped.
		if (MediaService.sService != null) {

			// A null path and a missing file are handled the same way: the user is told, and the
			// row is removed along with any file still at the path.
			if (mFileName == null) {
				Utils.showToast(activity, "File not found. Deleting record.");
				delete(activity);
				return;
			}

			File f = new File(mFileName);
			if (!f.exists()) {
				Utils.showToast(activity, "File not found. Deleting record.");
				delete(activity);
				return;
			}

			if (MediaService.sService != null)
				MediaService.sService.open(this);
		}
	}

	/**
	 * Reports the linked music id rather than this record's mId, or -1 when the record is
	 * unlinked.
	 */
	@Override
	public long getId() {

		if (getMusic() != null) {
			return getMusic().mId;
		} else
			return -1;
	}

	@Override
	public boolean isPausable() {
		return true;
	}
	
    @Override
    public List<StreamWrapper> getUrls() {   	
    	List<StreamWrapper> wrappers = new ArrayList<StreamWrapper>();
    	wrappers.add( new StreamWrapper(new URLWrapper("file://" + mFileName)));
        return wrappers;
    }

	@Override
	public int getPlayerTypeFlags() {
		// The source is a local file, so seeking is offered.
		return PLAYER_SEEKABLE;
	}

	/**
	 * No descriptor is offered; the offset and length below return -1 to match.
	 */
	@Override
	public FileDescriptor getFileDescriptor() {
		return null;
	}

	@Override
	public long getFileDescriptorOffset() {
		return -1;
	}

	@Override
	public long getFileDescriptorLength() {
		return -1;
	}

	//---------------------------------------------------------------------------------------------
	// HELPER METHODS
	//---------------------------------------------------------------------------------------------

	@Override
	public MusicObject getMusic() {

		// The first lookup that finds an entry is cached, so later calls skip the query.
		if (mMusicObject == null) {

			mMusicObject = MusicObject.get(mMusic);
		}

		return mMusicObject;
	}
	
	/**
	 * Create this record on database
	 * 
	 */
	public void create(final Context context) {

		try {

			// Inserts this row inside a transaction on the application's connection source. A
			// SQLException is printed and swallowed, so the caller gets no sign that the insert
			// failed.
			TransactionManager.callInTransaction(MyApplication.getInstance().getHelper().getConnectionSource(), 
					new Callable<Void>() {

						@Override
						public Void call() throws Exception {

							getDao().create(RecordObject.this);
							return null;
						}
					});

		} catch (SQLException e) {
			e.printStackTrace();
		} 
	}
	
	public void delete(final Context context) {

		String fileName = null;

		try {

			// The path is copied before the transaction starts so the finally block can still
			// remove the file when the row deletion throws.
			if (mFileName != null) {
				fileName = new String(mFileName);
			}

			TransactionManager.callInTransaction(MyApplication.getInstance().getHelper().getConnectionSource(), 
					new Callable<Void>() {

						@Override
						public Void call() throws Exception {

							// Deletes by this record's mId through a separately created
							// RuntimeExceptionDao rather than through getDao.
							RuntimeExceptionDao<RecordObject, Long> dao = RuntimeExceptionDao.createDao(MyApplication.getInstance().getHelper().getConnectionSource(), RecordObject.class);

							DeleteBuilder<RecordObject, Long> deleteBuilder = dao.deleteBuilder();
							deleteBuilder.where().eq(RecordObject.FIELD_ID, mId);
							deleteBuilder.delete();

							return null;
						}
					});

		} catch (SQLException e) {

			e.printStackTrace();

		} finally {

			// Delete file.
			if (fileName != null) {

				File f = new File(fileName);

				if (f.exists()) {

					f.delete();
				}
			}
		} 
	}
	
	//---------------------------------------------------------------------------------------------
	// STATIC METHODS
	//---------------------------------------------------------------------------------------------
	private static PreparedQuery<RecordObject> mAllQueryWithSong;
	/**
	 * Returns linked records, meaning a music id other than 0, in ascending id order. The query is
	 * built on the first call and reused afterwards; null is returned on SQLException.
	 */
	public static List<RecordObject> getAllWithMusic() {

		try {

			Dao<RecordObject, Long> dao = getDao();

			if (mAllQueryWithSong == null) {

				QueryBuilder<RecordObject, Long> builder = dao.queryBuilder();
				builder.where().not().eq(FIELD_MUSIC_ID, 0);
				builder.orderBy(FIELD_ID, true);

				mAllQueryWithSong = builder.prepare();
			}

			return dao.query(mAllQueryWithSong);

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	private static PreparedQuery<RecordObject> mAllQueryWithoutSong;
	/**
	 * Counterpart of getAllWithMusic: returns only records whose music id is exactly 0, in
	 * ascending id order.
	 */
	public static List<RecordObject> getAllWithoutMusic() {

		try {

			Dao<RecordObject, Long> dao = getDao();

			if (mAllQueryWithoutSong == null) {
				
				QueryBuilder<RecordObject, Long> builder = dao.queryBuilder();
				builder.where().eq(FIELD_MUSIC_ID, 0);
				builder.orderBy(FIELD_ID, true);

				mAllQueryWithoutSong = builder.prepare();
			}

			return dao.query(mAllQueryWithoutSong);

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Get DAO of this table
	 *
	 * @return the Dao
	 * @throws SQLException
	 */
	public static Dao<RecordObject, Long> getDao() throws SQLException {

		return MyApplication.getInstance().getHelper().getDao(RecordObject.class);
	}
	
	public static RecordObject getWithMusicId(long musicId) {

		try {
			
			// When several records share a music id, the first row returned is used; no ordering
			// is set.
			List<RecordObject> records = getDao().queryForEq(FIELD_MUSIC_ID, musicId);
			
			if(!records.isEmpty()) {
				
				return records.get(0);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Counts matching rows. On SQLException the count stays 0, so the method answers false.
	 */
	public static boolean hasRecord(long musicId) {
		
		long count = 0;
		try {
		
			count = getDao().queryBuilder().setCountOf(true)
					.where().eq(FIELD_MUSIC_ID, musicId)
					.countOf();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		if(count > 0) {
			return true;
		} else {
			return false;
		}
	}
}
