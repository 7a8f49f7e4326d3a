package com.garlano.ituner.data.objects;

import android.util.Base64;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "stream")
public class StreamObject extends DataObject {

	public static final String FIELD_ID = "id";
	public static final String FIELD_RADIO = "radio";
	public static final String FIELD_URL = "url";
	public static final String FIELD_QUALITY = "quality";
	public static final String FIELD_RANK = "rank";
	@SuppressWarnings("unused")
	private static final long serialVersionUID = 5464721604092662591L;
	private static final String KEY = "7SwpX5vPdUrpDe8OxhJf8eKNOqcQmYi331BMxq4plpLoL6QoK6EV7sXttYo4VY9abWWY0KhWQvFR2eL9HC5NNL7hf4uw9TfHlY0Zk3kBAM6L8AGzm4F6sdYzVrAZg8x986f6TcTF6jhJPw9kU1tVgLTgeMC5kRzVck7lUoTKNz5feBB6yW7VVqMgEhmzQ96DAwSH11yNp2gDsDpUUO0D0ocyaY3v523XvK9zmQ5OqlmP59dLG6yFjqunC4Gj9DUISn8GmBqi1TfFk3iSOaQJjea4aUat6O9BjBkY3MeKEYGZdL5aIAI9WjjIYlT9laJKbO1OCXTrzW8uYnsp7mJgaZyHY987qG12Qt7A0UPkPmTea0A2dNdD4XFavuNq6eWkb89Wx52zMsFIkB4wNPHGnx2dbSWZ1JLsB6KiplNsV8DsyMY9ijE2wtBG04uFAkSugyASkwE7ao1RWjyBCBwVO5mJ5NGSpIIEf5pamK0Sg8KbmewPwoj9yLJzhQm4aeRr";

	//---------------------------------------------------------------------------------------------
	// FIELDS
	//---------------------------------------------------------------------------------------------

	@DatabaseField(id = true, columnName = FIELD_ID)
	public long mId;

	@DatabaseField(columnName = FIELD_RADIO)
	public long mRadio;

	@DatabaseField(columnName = FIELD_URL)
	public String mUrl;

	@DatabaseField(columnName = FIELD_QUALITY)
	public int mQuality;

	@DatabaseField(columnName = FIELD_RANK)
	public int mRank;



	//---------------------------------------------------------------------------------------------
	// OVERRIDES
	//---------------------------------------------------------------------------------------------

	@Override
	public CharSequence getTitle(boolean redundancyPrevention) {
		throw new Error("Not supported!");
	}

	@Override
	public CharSequence getSubTitle(boolean redundancyPrevention) {
		throw new Error("Not supported!");
	}

	@Override
	public String getImageURL() {
		throw new Error("Not supported!");
	}

	@Override
	public String getSearchString() {
		throw new Error("Unusable in this object!");
	}


	//---------------------------------------------------------------------------------------------
	// HELPER METHODS
	//---------------------------------------------------------------------------------------------

	public String deObfuscate() {

		// Android Base64.decode throws IllegalArgumentException when mUrl is not valid Base64.
		byte[] encryptedBytes = Base64.decode(mUrl, Base64.DEFAULT);

		String decryptedString = "";

		// The radio id picks both the starting index into KEY and a second byte mask. For example,
		// mRadio 300 gives xk = 300 % 256 = 44 and starts at index 300 % KEY.length().
		int m = KEY.length();
		int n = (int) (mRadio % m);
		int xk = (int) (mRadio % 256);

		for (byte encryptedByte : encryptedBytes) {
			// Masking with 0xFF reads the byte as 0..255 (a byte of -16 becomes 240) before it is
			// XORed with the key character and xk. Each input byte yields exactly one output char.
			decryptedString += (char) ((encryptedByte & 0xFF) ^ (KEY.charAt(n)) ^ xk);

			n++;

			// Wraps back to the start of KEY so inputs longer than the key keep cycling through
			// it.
			if (n >= m) {
				n = 0;
			}
		}

		return decryptedString;
	}


	//---------------------------------------------------------------------------------------------
	// STATIC METHODS
	//---------------------------------------------------------------------------------------------

	/**
	 * Get DAO of this table
	 *
	 * @return the Dao
	 * @throws SQLException
	 */
	public static Dao<StreamObject, Long> getDao() throws SQLException {

		return MyApplication.getInstance().getHelper().getDao(StreamObject.class);
	}

	public static StreamObject get(long streamID) {

		try {

			// queryForId returns null when no row has this id, the same result as after a logged
			// error.
			return getDao().queryForId(streamID);

		} catch (SQLException e) {
			Log.e("StreamURL", e.getMessage());
		}

		return null;
	}

	public static List<StreamObject> getAllForRadio(long radioID) {

		try {

			// Streams of the given radio, lowest rank first.
			return getDao()
					.queryBuilder()
					.orderBy(FIELD_RANK, true)
					.where()
					.eq(StreamObject.FIELD_RADIO, radioID)
					.query();

		} catch (SQLException e) {
			Log.e("StreamURL", e.getMessage());
		}

		return null;
	}

}
