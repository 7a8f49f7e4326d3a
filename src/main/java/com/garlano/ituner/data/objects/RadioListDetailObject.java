/*
 * A join row that links a RadioListObject to a RadioObject at a given rank. RadioListObject reads
 * these rows through its foreign collection, sorted by rank, and collects the radios. Both foreign
 * fields auto-refresh, so loading a row also loads its list and radio. The display getters return
 * empty text.
 */
package com.garlano.ituner.data.objects;

import com.garlano.ituner.MyApplication;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * Database object to represent the connection between the radios and the radio lists
 */
@DatabaseTable(tableName = "radio_list_detail")
public class RadioListDetailObject extends DataObject
{
    // database fields
    public static final String FIELD_RADIO_LIST = "radio_list";
    public static final String FIELD_RANK = "rank";
    public static final String FIELD_RADIO = "radio";

    // database fields
    @DatabaseField(columnName = FIELD_RADIO_LIST, dataType = DataType.SERIALIZABLE, foreign = true, foreignAutoRefresh = true)
    public RadioListObject mRadioList;

    /**
     * The position of the radio within its list. RadioListObject sorts its detail rows by this
     * value in ascending order.
     */
    @DatabaseField(columnName = FIELD_RANK)
    public int mRank;

    /**
     * This can be null. RadioListObject.getAllRadios skips rows whose radio is null.
     */
    @DatabaseField(columnName = FIELD_RADIO, dataType = DataType.SERIALIZABLE, foreign = true, foreignAutoRefresh = true)
    public RadioObject mRadio;

    /**
     * Returns a Dao for the {@link RadioListDetailObject}
     *
     * @return Dao instance
     * @throws java.sql.SQLException
     */
    public static Dao<RadioListDetailObject, Long> getDao() throws SQLException
    {
        return MyApplication.getInstance().getHelper().getDao(RadioListDetailObject.class);
    }

    @Override
    public String getImageURL()
    {
        return "";
    }

    @Override
    public String getSearchString()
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
        return "";
    }
}
