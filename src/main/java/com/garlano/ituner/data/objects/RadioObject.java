/*
 * Maps one row of the radio table through ORMLite and supplies the queries that build station
 * lists by country, city, state, genre, text search, rank and nearness to the device. Most list
 * queries follow one pattern: fetch the DAO through the application's helper, drop hidden rows,
 * sort ascending by ord, and return null after printing any SQLException. Four of them build a
 * PreparedQuery once into a static field and rebind its single argument on every call. The raw-SQL
 * queries put a display subtitle in the first result column, which their row mappers strip off and
 * store in mCustomSubtitle for getSubTitle. As a Playable, a radio opens in MediaService when
 * clicked and supplies stream URLs built from its StreamObject rows.
 */
package com.garlano.ituner.data.objects;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.media.StreamWrapper;
import com.garlano.ituner.media.URLWrapper;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.Utils;
import com.garlano.ituner.version.VersionManager;
import com.garlano.itunerlib.R;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.FileDescriptor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The table name radio and the column names below also appear literally in the raw SQL of
 * searchForStringFTS and getClosest (r.id, r.hidden, r.ord), so a rename must touch those strings
 * too.
 */
@DatabaseTable(tableName = "radio")
public class RadioObject extends Playable {

    private static final long serialVersionUID = -2961626689494469262L;

    /**
     * Sort key: every QueryBuilder list query sorts ascending on it, getClosest uses it to break
     * distance ties, and searchForStringFTS passes it into its ranking function.
     */
    public static final String FIELD_ORD = "ord";

    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_SEARCH_TERMS = "search_terms";
    public static final String FIELD_IMAGE_URL = "image_url";
    public static final String FIELD_HAS_METADATA = "has_metadata";
    public static final String FIELD_HIDDEN = "hidden";
    public static final String FIELD_COUNTRY = "country";

    /**
     * Primary key; equals, hashCode and getId all rely on this value alone.
     */
    @DatabaseField(columnName = FIELD_ID, id = true)
    public long mId;

    @DatabaseField(columnName = FIELD_ORD)
    public long mOrd;

    @DatabaseField(columnName = FIELD_NAME)
    public String mName;

    @DatabaseField(columnName = FIELD_SEARCH_TERMS)
    public String mSearchTerms;

    @DatabaseField(columnName = FIELD_IMAGE_URL)
    public String mImageUrl;

    /**
     * True rows are excluded by every list query except searchForStringFTS, whose SQL has no
     * hidden filter; get(long) also returns them.
     */
    @DatabaseField(columnName = FIELD_HIDDEN)
    public boolean mHidden;

    /**
     * When true, getTitle puts the metadata icon in front of the name.
     */
    @DatabaseField(columnName = FIELD_HAS_METADATA)
    public boolean mHasMetadata;

    /**
     * With foreignAutoRefresh, reading a radio also queries its CountryObject. getSubTitle falls
     * back to that country's name, and getAllForCountry, getTopRadiosForCountry and
     * getAllForGenreAndCountry filter on this column.
     */
    @DatabaseField(columnName = FIELD_COUNTRY, foreign = true, foreignAutoRefresh = true, dataType = DataType.SERIALIZABLE)
    public CountryObject mCountry;

    /**
     * For custom subtitle on lists
     */
    private String mCustomSubtitle = "";

    /**
     * Lazy collections of link rows that point at this radio; with eager = false ORMLite queries
     * them only when they are iterated.
     */
    @ForeignCollectionField(eager = false)
    ForeignCollection<RadiosCitiesObject> mRadiosCities;

    @ForeignCollectionField(eager = false)
    ForeignCollection<RadiosGenresObject> mRadiosGenres;


    /**
     * Built on first use and kept for the life of the process. The parameterized ones hold one
     * SelectArg, which is overwritten at index 0 before each run, so every caller shares the same
     * query object.
     */
    private static PreparedQuery<RadioObject> mGetAllQuery;
    private static PreparedQuery<RadioObject> mGetAllForGenreQuery;
    private static PreparedQuery<RadioObject> mAllForCountryQuery;
    private static PreparedQuery<RadioObject> mAllForCityQuery;
    private static PreparedQuery<RadioObject> mAllForStateQuery;

    /**
     * Applies only to searchForString; searchForStringFTS writes its own limit of 100 into the
     * SQL.
     */
    private static final long SEARCH_RESULT_LIMIT = 100;


    /**
     * Every query method below starts by fetching the DAO here, from the application's database
     * helper.
     */
    public static Dao<RadioObject, Long> getDao() throws java.sql.SQLException {
        return MyApplication.getInstance().getHelper().getDao(RadioObject.class);
    }

    /**
     * Looks up by primary key with no hidden filter; null means either no such id or a failed
     * query.
     */
    public static RadioObject get(long id) {
        try {
            return getDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns non-hidden radios in ord order; the prepared query is built only while the static
     * field is still null.
     */
    public static List<RadioObject> getAll() {
        try {
            Dao<RadioObject, Long> d = getDao();

            if (mGetAllQuery == null) {
                QueryBuilder<RadioObject, Long> qb = d.queryBuilder();
                qb.orderBy(FIELD_ORD, true);
                Where<RadioObject, Long> w = qb.where();
                w.eq(FIELD_HIDDEN, false);

                mGetAllQuery = qb.prepare();
            }

            return d.query(mGetAllQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static List<RadioObject> getAllForCountry(CountryObject obj) {
        try {
            Dao<RadioObject, Long> d = getDao();

            if (mAllForCountryQuery == null) {
                QueryBuilder<RadioObject, Long> qb = d.queryBuilder();
                qb.orderBy(FIELD_ORD, true);
                Where<RadioObject, Long> w = qb.where();
                w.eq(FIELD_HIDDEN, false);

                SelectArg arg = new SelectArg();

                Where<RadioObject, Long> w2 = qb.where();
                w2.eq(FIELD_HIDDEN, false);
                w2.and().eq(FIELD_COUNTRY, arg);

                mAllForCountryQuery = qb.prepare();
            }

            // Binds the country to the query's only argument, replacing the value the previous
            // caller left in the shared static query.
            mAllForCountryQuery.setArgumentHolderValue(0, obj);

            return d.query(mAllForCountryQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static List<RadioObject> getAllForCity(CityObject city) {
        try {
            Dao<RadioObject, Long> d = getDao();

            if (mAllForCityQuery == null) {
                QueryBuilder<RadioObject, Long> qb = d.queryBuilder();
                qb.orderBy(FIELD_ORD, true);
                Where<RadioObject, Long> w = qb.where();
                w.eq(FIELD_HIDDEN, false);

                QueryBuilder<RadiosCitiesObject, ?> qb2 = RadiosCitiesObject.getDao().queryBuilder();

                SelectArg arg = new SelectArg();

                // Subquery of DISTINCT radio ids from radios_cities rows for the bound city; the
                // outer query keeps non-hidden radios whose id is IN that set.
                qb2.distinct().selectColumns(RadiosCitiesObject.FIELD_RADIO).where().eq(RadiosCitiesObject.FIELD_CITY, arg);

                Where<RadioObject, Long> w2 = qb.where();
                w2.eq(FIELD_HIDDEN, false);
                w2.and().in(FIELD_ID, qb2);

                mAllForCityQuery = qb.prepare();
            }

            // The city is the only SelectArg, so it sits at index 0 even though it lives inside
            // the subquery.
            mAllForCityQuery.setArgumentHolderValue(0, city);

            return d.query(mAllForCityQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static List<RadioObject> getAllForState(StateObject state) {
        try {
            Dao<RadioObject, Long> d = getDao();

            if (mAllForStateQuery == null) {
                // Three nested levels: city ids in the state feed the radio ids in radios_cities,
                // which feed the radio query. The single SelectArg is in the innermost subquery
                // and is bound at index 0 below.
                QueryBuilder<CityObject, ?> qb2 = CityObject.getDao().queryBuilder();
                SelectArg arg = new SelectArg();
                qb2.selectColumns("id").where().eq("state", arg);

                QueryBuilder<RadiosCitiesObject, ?> qb3 = RadiosCitiesObject.getDao().queryBuilder();
                qb3.distinct().selectColumns(RadiosCitiesObject.FIELD_RADIO).where().in(RadiosCitiesObject.FIELD_CITY, qb2);

                QueryBuilder<RadioObject, Long> qb = d.queryBuilder();

                qb.orderBy(FIELD_ORD, true).where().eq(FIELD_HIDDEN, false).and().in(FIELD_ID, qb3);

                mAllForStateQuery = qb.prepare();
            }

            mAllForStateQuery.setArgumentHolderValue(0, state);

            return d.query(mAllForStateQuery);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static List<RadioObject> getAllForGenre(GenreObject obj) {
        try {
            Dao<RadioObject, Long> d = getDao();

            if (mGetAllForGenreQuery == null) {
                QueryBuilder<RadioObject, Long> qb = d.queryBuilder();
                qb.orderBy(FIELD_ORD, true);
                Where<RadioObject, Long> w = qb.where();
                w.eq(FIELD_HIDDEN, false);

                QueryBuilder<RadiosGenresObject, ?> qb2 = RadiosGenresObject.getDao().queryBuilder();

                SelectArg arg = new SelectArg();

                // Same shape as the city lookup, but through radios_genres: DISTINCT radio ids for
                // the bound genre feed an IN clause.
                qb2.distinct().selectColumns(RadiosGenresObject.FIELD_RADIO).where().eq(RadiosGenresObject.FIELD_GENRE, arg);

                Where<RadioObject, Long> w2 = qb.where();
                w2.eq(FIELD_HIDDEN, false).and().in(FIELD_ID, qb2);

                mGetAllForGenreQuery = qb.prepare();
            }

            mGetAllForGenreQuery.setArgumentHolderValue(0, obj);

            return d.query(mGetAllForGenreQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static List<RadioObject> getAllForGenreAndCountry(GenreObject genre, CountryObject country) {
        try {
            Dao<RadioObject, Long> d = getDao();

            // Built fresh on every call instead of cached; genre and country are passed as plain
            // values rather than SelectArgs.
            QueryBuilder<RadioObject, Long> qb = d.queryBuilder();
            qb.orderBy(FIELD_ORD, true);
            Where<RadioObject, Long> w = qb.where();
            w.eq(FIELD_HIDDEN, false);

            QueryBuilder<RadiosGenresObject, ?> qb2 = RadiosGenresObject.getDao().queryBuilder();
            qb2.distinct().selectColumns(RadiosGenresObject.FIELD_RADIO).where().eq(RadiosGenresObject.FIELD_GENRE, genre);

            Where<RadioObject, Long> w2 = qb.where();
            w2.eq(FIELD_HIDDEN, false).and().in(FIELD_ID, qb2).and().eq(RadioObject.FIELD_COUNTRY, country);


            return qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static List<RadioObject> searchForString(String str) {

        try {
            Dao<RadioObject, Long> d = getDao();

            QueryBuilder<RadioObject, Long> qb = d.queryBuilder();

            qb.orderBy(FIELD_ORD, true);

            Where<RadioObject, Long> w = qb.where();

            int i = 0;
            // Each whitespace-separated word adds one OR clause that tests name and search terms,
            // both as typed and with accents removed. For "rock fm" two clauses are added and i
            // ends at 2. An empty string still yields one word, "", whose pattern "%%" matches any
            // non-null name.
            for (String s : str.split("\\s+")) {
                w.or(
                        w.like(FIELD_NAME, "%" + s + "%"),
                        w.like(FIELD_NAME, "%" + Utils.removeAccents(s) + "%"),
                        w.like(FIELD_SEARCH_TERMS, "%" + s + "%"),
                        w.like(FIELD_SEARCH_TERMS, "%" + Utils.removeAccents(s) + "%")
                );
                // Counts the clauses so that w.and(i) joins exactly the ones added by this loop.
                i++;
            }

            // every word has to match
            w.and(i);

            // Adds the hidden filter on top of the AND of the word clauses, so hidden radios drop
            // out even when all words match.
            w.and().eq(FIELD_HIDDEN, false);

            // Keeps the first SEARCH_RESULT_LIMIT matches in ord order.
            qb.limit(SEARCH_RESULT_LIMIT);
            return qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Appending * turns the query's last term into an SQLite FTS prefix match, so "roc" also finds
     * "rock".
     */
    public static List<RadioObject> searchForStringFTS(String query) {

        try {

            final Dao<RadioObject, ?> d2 = getDao();
            // Runs a full-text MATCH on v_radio, joined to radio by rowid, and sorts by the
            // okapi_bm25f rank over matchinfo. That function receives 30 rather than 0 when the
            // row's country equals the default country's name. The first column is the name of one
            // linked city other than city 0, followed by " - " and the frequency when that is not
            // empty.
            return d2.queryRaw(
                    "SELECT ("
                            + "select c.name "
                            + "|| case when rc.frequency!='' then ' - ' || rc.frequency else '' end "
                            + "from radios_cities rc,city c where r.id=rc.radio and rc.city=c.id and rc.city!=0 limit 1"
                            + ")"
                            + ", okapi_bm25f(matchinfo(v_radio, 'pcxnal'),"
                            + "3,1,1,1,0, "
                            + "(select case when vr.country = ? then 30 else 0 end), "
                            + "r.ord) as rank, r.*"
                            + " from v_radio vr inner join radio r on r.id = vr.rowid where v_radio match ? "
                            + "order by rank desc limit 100",
                    new RawRowMapper<RadioObject>() {
                        @Override
                        public RadioObject mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                            // subtitle and rank come first, the radio columns follow
                            RadioObject radio = d2.getRawRowMapper().mapRow(
                                    Arrays.copyOfRange(columnNames, 2, columnNames.length),
                                    Arrays.copyOfRange(resultColumns, 2, resultColumns.length));
                            // Lets getSubTitle show the city and frequency instead of the country.
                            radio.mCustomSubtitle = resultColumns[0];

                            return radio;
                        }
                    },
                    Preferences.getDefaultCountry().mName,
                    String.format("%s*", query)).getResults();
        } catch (Exception e) {
            // Any exception, including runtime ones from the row mapper, is printed and turns into
            // a null result.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the first limit non-hidden radios by ord, regardless of country.
     */
    public static List<RadioObject> getTopRadios(long limit) {
        try {

            Dao<RadioObject, Long> d = getDao();

            QueryBuilder<RadioObject, Long> qb = d.queryBuilder();

            qb.orderBy(FIELD_ORD, true);

            qb.limit(limit);

            qb.where().eq(FIELD_HIDDEN, false);

            return qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Same as getTopRadios, but also restricted to radios whose country column equals the given
     * country.
     */
    public static List<RadioObject> getTopRadiosForCountry(CountryObject country, long limit) {

        try {
            Dao<RadioObject, Long> d = getDao();

            QueryBuilder<RadioObject, Long> qb = d.queryBuilder();

            qb.orderBy(FIELD_ORD, true);

            qb.limit(limit);

            qb.where().eq(FIELD_HIDDEN, false).and().eq(FIELD_COUNTRY, country);

            return qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static List<RadioObject> getClosest() {
        // Default cap of 300 radios.
        return getClosest(300);
    }

    public static List<RadioObject> getClosest(final long limit) {

        // With no known location nothing is queried and null is returned, the same result as a
        // failed query.
        Location location = MytunerLocationManager.getInstance().getBestLocation();

        try {
            if (location != null) {
                final Dao<RadioObject, ?> d2 = getDao();
                // Joins each radio to its cities and keeps one row per radio through GROUP BY.
                // Radios are ordered by the smallest distance from the device to any of their
                // cities, then by ord. Latitude, longitude and limit are bound as strings.
                return d2.queryRaw(
                        "SELECT (SELECT c.name || CASE WHEN rc.frequency!='' THEN ' - ' || rc.frequency ELSE '' END), r.* "
                                + "FROM radios_cities rc "
                                + "INNER JOIN radio r ON rc.radio=r.id "
                                + "INNER JOIN city c ON rc.city=c.id "
                                + "WHERE r.hidden=0 "
                                + "GROUP BY rc.radio "
                                + "ORDER BY MIN(distance(c.latitude, c.longitude, ?, ?)), r.ord "
                                + "LIMIT ?",
                        new RawRowMapper<RadioObject>() {
                            @Override
                            public RadioObject mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                                // the subtitle comes first, the radio columns follow
                                RadioObject radio = d2.getRawRowMapper().mapRow(
                                        Arrays.copyOfRange(columnNames, 1, columnNames.length),
                                        Arrays.copyOfRange(resultColumns, 1, resultColumns.length));
                                // The city and frequency text becomes the list subtitle in place
                                // of the country name.
                                radio.mCustomSubtitle = resultColumns[0];

                                return radio;
                            }
                        },
                        "" + location.getLatitude(),
                        "" + location.getLongitude(),
                        "" + limit).getResults();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * ORMLite creates rows through this no-argument constructor.
     */
    public RadioObject() {
        super();
    }

    @Override
    public int getSelectedEntityType() {
        return UserSelectedEntitiesObject.TYPE_RADIO;
    }

    /**
     * Radios are marked recordable, and isPausable below marks them as not pausable.
     */
    @Override
    public int getPlayerTypeFlags() {
        return PLAYER_RECORDABLE;
    }

    @Override
    public boolean isPausable() {
        return false;
    }

    @Override
    public MusicObject getMusic() {
        return null;
    }


    /**
     * Shows the zapping interstitial, and the conversion dialog when VersionManager asks for it,
     * before playback. If MediaService has no running instance, those still appear, but nothing is
     * reported or opened.
     */
    @Override
    public void onClick(FragmentActivity activity) {

        // show interstitial
        AdManager.getInstance().showInterstitialForZapping();

        //show nag?
        if (VersionManager.getInstance().shouldShowDialogOnZapping()) {
            VersionManager.getInstance().showConversionDialog(activity, false);
        }

        MediaService service = MediaService.sService;
        if (service != null) {

            AnalyticsManager.getInstance().reportEvent("TRIED_TO_PLAY", "RADIO", toString(), 0);

            service.open(this);
        }
    }



    /**
     * Wraps each StreamObject of this radio in a StreamWrapper that keeps the stream id. An
     * exception ends the loop, so streams handled before the failing one are kept and the rest are
     * skipped. With no streams the result is an empty list, not null.
     */
    @Override
    public List<StreamWrapper> getUrls() {

        List<StreamWrapper> sw = new ArrayList<StreamWrapper>();

        List<StreamObject> streams = StreamObject.getAllForRadio(mId);

        if (streams != null) {
            try {
                for (StreamObject stream : streams) {
                    URLWrapper wrapper = new URLWrapper(stream.deObfuscate());
                    sw.add(new StreamWrapper(stream.mId, wrapper));
                }
            } catch (Exception e) {
                Log.e(RadioObject.class.getSimpleName(), e.getMessage());
            }
        }
        return sw;
    }

    @Override
    public CharSequence getTitle(boolean isShowing) {

        if (mName == null)
            return "";

        SpannableStringBuilder builder = new SpannableStringBuilder();

        // The icon shows only when the radio has metadata and isShowing is false. Its 18dp size is
        // converted to pixels, so at density 2.0 the bounds are 36 by 36.
        if (mHasMetadata && !isShowing) {
            builder.append("  "); // leave space for the drawable span

            Drawable dr = MyApplication.getInstance().getApplicationContext().getResources().getDrawable(R.drawable.metadata);

            float dimen = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, MyApplication.getInstance().getResources().getDisplayMetrics());

            dr.setBounds(0, 0, (int) dimen, (int) dimen);
            // The image covers only the first of the two spaces; the second one separates the icon
            // from the name.
            builder.setSpan(new ImageSpan(dr), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        builder.append(mName);

        return builder;
    }

    @Override
    public CharSequence getSubTitle(boolean isShowing) {
        // mCustomSubtitle is set only by the raw-SQL mappers; rows loaded through the DAO keep the
        // empty default and fall through to the country name, then to "".
        if (mCustomSubtitle != null && !mCustomSubtitle.isEmpty()) {
            return mCustomSubtitle;
        } else if (mCountry != null && mCountry.mName != null) {
                return mCountry.mName;
        } else {
            return "";
        }
    }

    @Override
    public String getSearchString() {
        return mSearchTerms;
    }

    @Override
    public String getImageURL() {
        return mImageUrl;
    }

    /**
     * Identity is the id alone, consistent with hashCode, so two separately loaded copies of one
     * radio are equal and collapse in sets and maps.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RadioObject)
            if (this.mId == ((RadioObject) obj).mId)
                return true;
        return false;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(mId).hashCode();
    }

    @Override
    public long getId() {
        return mId;
    }

    /**
     * Radios play from the stream URLs in getUrls rather than a file, so there is no descriptor;
     * offset and length return -1.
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
}
