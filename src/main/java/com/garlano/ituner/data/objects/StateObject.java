/*
 * Maps the "state" table, where each state has a name and a foreign country, and provides
 * name-ordered lists of states. Each list method builds its prepared query on the first call and
 * keeps it in a static field. The radio-filtered variants first run raw SQL to collect the
 * distinct state ids of cities linked to radios whose hidden flag is 0, then restrict the query to
 * those ids. Because that id list is placed in the query when it is built, later calls reuse the
 * list read on the first call. SQLException is printed and null is returned.
 */
package com.garlano.ituner.data.objects;

import com.garlano.ituner.MyApplication;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "state")
public class StateObject extends DataObject {

    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_COUNTRY = "country";
    @SuppressWarnings("unused")
    private static final long serialVersionUID = 5845015048076475425L;

	//---------------------------------------------------------------------------------------------
    // FIELDS
    //---------------------------------------------------------------------------------------------

    @DatabaseField(id = true, columnName = FIELD_ID)
    public long mId; 
	
    @DatabaseField(columnName = FIELD_NAME)
    public String mName;
    
    /**
     * With foreignAutoRefresh, the country row is loaded whenever a state is read.
     */
    @DatabaseField(columnName = FIELD_COUNTRY, dataType = DataType.SERIALIZABLE, foreign = true, foreignAutoRefresh = true)
    public CountryObject mCountry;

    //---------------------------------------------------------------------------------------------
    // OVERRIDES
    //---------------------------------------------------------------------------------------------
    
    @Override
    public String getSearchString() {
            return mName;
    }
    
    @Override
    public CharSequence getTitle(boolean redundancyPrevention) {
        return mName;
    }

    @Override
    public CharSequence getSubTitle(boolean redundancyPrevention) {
        // States have no subtitle or image, so empty strings are returned instead of null.
        return "";
    }

    @Override
    public String getImageURL() {
        return "";
    }
    
    //---------------------------------------------------------------------------------------------
    // STATIC METHODS
    //---------------------------------------------------------------------------------------------

    /**
     * Get DAO of this table
     * @return the Dao
     * @throws SQLException
     */
    public static Dao<StateObject, Long> getDao() throws SQLException {

        return MyApplication.getInstance().getHelper().getDao(StateObject.class);
    }
    
    private static PreparedQuery<StateObject> mAllQuery;
	/**
	 * Returns every state sorted by name in ascending order, with no filter.
	 */
	public static List<StateObject> getAll() {

		try {

			Dao<StateObject, Long> dao = getDao();

			if (mAllQuery == null) {

				QueryBuilder<StateObject, Long> builder = dao.queryBuilder();
				builder.orderBy(FIELD_NAME, true);

				mAllQuery = builder.prepare();
			}
			
			return dao.query(mAllQuery);

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	private static PreparedQuery<StateObject> mAllWithRadiosFromCountryQuery;
	public static List<StateObject> getAllWithRadiosFromCountry(CountryObject country) {

		try {

			Dao<StateObject, Long> dao = getDao();

			if (mAllWithRadiosFromCountryQuery == null) {
				
				// The placeholder for the country; its value is bound anew at each call, below.
				SelectArg countryArg = new SelectArg();
				
				// Collects distinct state ids of cities that have at least one radio with
				// hidden=0; each row's first column is parsed as a long.
				List<Long> list = dao.queryRaw("SELECT DISTINCT c.state FROM radios_cities rc INNER JOIN city c ON rc.city=c.id INNER JOIN radio r ON rc.radio=r.id WHERE r.hidden=0", new RawRowMapper<Long>() {
			
					@Override
					public Long mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
						return Long.parseLong(resultColumns[0]);
					}
					

				}).getResults();
				
				QueryBuilder<StateObject, Long> builder = dao.queryBuilder()
						.orderBy(FIELD_NAME, true);
				
				// Requires both the bound country and membership in the id list. The SelectArg is
				// the first argument holder in the clause, which is why it is index 0.
				builder.where().eq(FIELD_COUNTRY, countryArg).and().in(FIELD_ID, list);

				mAllWithRadiosFromCountryQuery = builder.prepare();
			}
			
			// Rebinds the country before every run, so one cached query serves any country.
			mAllWithRadiosFromCountryQuery.setArgumentHolderValue(0, country);
			return dao.query(mAllWithRadiosFromCountryQuery);

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	private static PreparedQuery<StateObject> mAllWithRadiosQuery;
	public static List<StateObject> getAllWithRadios() {

		try {

			Dao<StateObject, Long> dao = getDao();

			if (mAllWithRadiosQuery == null) {

				List<Long> list = dao.queryRaw("SELECT DISTINCT c.state FROM radios_cities rc INNER JOIN city c ON rc.city=c.id INNER JOIN radio r ON rc.radio=r.id WHERE r.hidden=0", new RawRowMapper<Long>() {
			
					@Override
					public Long mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
						return Long.parseLong(resultColumns[0]);
					}
					

				}).getResults();
				
				QueryBuilder<StateObject, Long> builder = dao.queryBuilder()
						.orderBy(FIELD_NAME, true);
				
				// Same id filter as the country variant but across all countries.
				builder.where().in(FIELD_ID, list);

				mAllWithRadiosQuery = builder.prepare();
			}
			

			return dao.query(mAllWithRadiosQuery);

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}
}
