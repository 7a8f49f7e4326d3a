/*
 * Maps a radios_genres link row that ties one radio to one genre. RadioObject.getAllForGenre and
 * getAllForGenreAndCountry select DISTINCT radio ids from it by genre and use them in an IN
 * clause. The display methods throw an Error, since these rows have no text of their own.
 */
package com.garlano.ituner.data.objects;

import com.garlano.ituner.MyApplication;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = "radios_genres")
public class RadiosGenresObject extends DataObject {

    private static final long serialVersionUID = -7842844918889703514L;

    public static final String FIELD_RADIO = "radio";
    public static final String FIELD_GENRE = "genre";

    /**
     * Both foreign fields auto-refresh, so reading one link row also loads its radio and genre
     * objects.
     */
    @DatabaseField(columnName = FIELD_RADIO, foreign = true, foreignAutoRefresh = true, dataType = DataType.SERIALIZABLE)
    public RadioObject mRadio;

    @DatabaseField(columnName = FIELD_GENRE, foreign = true, foreignAutoRefresh = true, dataType = DataType.SERIALIZABLE)
    public GenreObject mGenre;


    public static Dao<RadiosGenresObject, Object> getDao() throws SQLException {
        return MyApplication.getInstance().getHelper().getDao(RadiosGenresObject.class);
    }

    @Override
    public CharSequence getTitle(boolean isShowing) {
        throw new Error("Not supported!");
    }

    @Override
    public CharSequence getSubTitle(boolean isShowing) {
        throw new Error("Not supported!");
    }

    @Override
    public String getSearchString() {
        throw new Error("Unusable in this object!");
    }

    @Override
    public String getImageURL() {
        throw new Error("Not supported!");
    }
}
