package com.garlano.ituner.data.objects;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "radio_list")
public class RadioListObject extends DataObject
{
    // database fields
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_RANK = "rank";

    // database fields
    @DatabaseField(columnName = FIELD_ID, id = true)
    public long mId;

    @DatabaseField(columnName = FIELD_NAME)
    public String mName;

    @DatabaseField(columnName = FIELD_RANK)
    public int mRank;

    /**
     * Lazy collection: iterating it queries the detail table, ordered by detail rank ascending. It
     * is filled only on lists read through the DAO.
     */
    @ForeignCollectionField(eager = false, orderColumnName = FIELD_RANK, orderAscending = true)
    ForeignCollection<RadioListDetailObject> mListDetail;

    @Override
    public String getImageURL()
    {
        return "";
    }

    @Override
    public CharSequence getSubTitle(boolean includeStyling)
    {
        return "";
    }

    @Override
    public CharSequence getTitle(boolean includeStyling)
    {
        return mName;
    }

    @Override
    public String getSearchString()
    {
        return mName;
    }

    /**
     * Set the current radio list
     */
    public static void setCurrent(RadioListObject radioList)
    {
        // A null list is ignored, and the previously stored list stays current.
        if (radioList == null)
        {
            return;
        }
        Preferences.setLongSetting(R.string.pref_key_cr_current_radio_list, radioList.mId);
    }

    /**
     * Returns a Dao for the {@link RadioListObject}
     *
     * @return Dao instance
     * @throws java.sql.SQLException
     */
    public static Dao<RadioListObject, Long> getDao() throws SQLException
    {
        return MyApplication.getInstance().getHelper().getDao(RadioListObject.class);
    }

    /**
     * Check if there is more than one radio list
     */
    public static boolean hasStates()
    {
        try
        {
            // True only with two or more lists. Zero or one list, or a query error, gives false.
            return RadioListObject.getDao().countOf() > 1L;
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Will get a {@link RadioListObject} from the database or null if it doesn't exist
     *
     * @param id The id of the object
     * @return The RadioListObject instance or null
     */
    public static RadioListObject get(long id)
    {
        try
        {
            return getDao().queryForId(id);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Return the current radio list
     */
    public static RadioListObject getCurrent()
    {
        // -1 is the default when no list has been stored. get(-1) returns null unless a row has
        // that id.
        long currentRadioListId = Preferences.getLongSetting(R.string.pref_key_cr_current_radio_list, -1);
        return get(currentRadioListId);
    }

    /**
     * Will get all {@link RadioListObject}'s from the database
     *
     * @return List of RadioListObject's
     */
    public static List<RadioListObject> getAllWithRadios()
    {
        // Only the list rows are queried, sorted by rank. Their radios load later, when
        // mListDetail is iterated. Returns null on error, not an empty list.
        try
        {
            QueryBuilder<RadioListObject, Long> radioBuilder = getDao().queryBuilder();
            radioBuilder.orderBy(FIELD_RANK, true);
            return radioBuilder.query();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Compare for equality on ids
     */
    @Override
    public boolean equals(Object o)
    {
        // Equality depends on the id alone. Name and rank are ignored.
        return o instanceof RadioListObject && this.mId == ((RadioListObject) o).mId;
    }

    /**
     * Return a list of all RadioObject's for this list
     *
     * @return List of RadioObject's
     */
    public List<RadioObject> getAllRadios()
    {
        List<RadioObject> radios = new ArrayList<>();
        // Keeps the detail rank order and skips details whose radio is null. A list built without
        // the DAO has a null mListDetail.
        for (RadioListDetailObject radioDetail : mListDetail)
        {
            if (radioDetail.mRadio != null)
            {
                radios.add(radioDetail.mRadio);
            }
        }
        return radios;
    }

    @Override
    public String toString()
    {
        // A null name throws NullPointerException here.
        return this.getTitle(true).toString();
    }
}
