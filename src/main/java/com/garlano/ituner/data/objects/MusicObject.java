/*
 * Represents a playable track from the tops table. It supplies a single stream URL to the media
 * layer, icon-decorated title and artist text, and a click handler that plays either a stored
 * recording or a preview. Deletion is guarded so that rows still referenced as recent, favorite or
 * recorded are kept. Playback goes through the static MediaService.sService; when that is null,
 * clicking does nothing.
 */
package com.garlano.ituner.data.objects;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.widget.Toast;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.media.StreamWrapper;
import com.garlano.ituner.media.URLWrapper;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.FileDescriptor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "tops")
public class MusicObject extends Playable {
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_ARTIST = "artist";
    public static final String FIELD_STREAM_URL = "stream_url";
    public static final String FIELD_IMAGE_URL = "image_url";
    public static final String FIELD_ITUNES_URL = "itunes_url";
    public static final String FIELD_COUNTRY_CODE = "country_code";
    private static final long serialVersionUID = -3129371983552449618L;
    @DatabaseField(columnName = FIELD_ID, id = true)
    public long mId;
    @DatabaseField(columnName = FIELD_NAME)
    public String mName;
    @DatabaseField(columnName = FIELD_ARTIST)
    public String mArtist;
    @DatabaseField(columnName = FIELD_STREAM_URL)
    public String mStreamUrl;
    @DatabaseField(columnName = FIELD_IMAGE_URL)
    public String mImageUrl;
    @DatabaseField(columnName = FIELD_ITUNES_URL)
    public String mItunesUrl;
    @DatabaseField(columnName = FIELD_COUNTRY_CODE)
    public String mCountryCode;

    /**
     * Returns null both for a missing id and for a failed query.
     */
    public static MusicObject get(long id) {
        try {
            return getDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Dao<MusicObject, Long> getDao() throws SQLException {
        return MyApplication.getInstance().getHelper().getDao(MusicObject.class);
    }

    /**
     * Deletes the row only when it is neither recent nor favorite and RecordObject.hasRecord is
     * false for this id. Otherwise it is kept.
     */
    public void delete() throws SQLException {
        if (!UserSelectedEntitiesObject.isRecentOrFavorite(this) && !RecordObject.hasRecord(mId)) {
            getDao().delete(this);
        }
    }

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

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public String getImageURL() {
        return mImageUrl;
    }

    @Override
    public MusicObject getMusic() {
        return this;
    }

    @Override
    public int getPlayerTypeFlags() {
        // Reports the track to the player as seekable.
        return PLAYER_SEEKABLE;
    }

    @Override
    public String getSearchString() {
        // Joins name and artist with a space; for example, "Song" and "Band" give "Song Band".
        return mName + " " + mArtist;
    }

    @Override
    public int getSelectedEntityType() {
        return UserSelectedEntitiesObject.TYPE_MUSIC;
    }

    @Override
    public CharSequence getSubTitle(boolean usePadding) {
        // With no artist the text is empty. When usePadding is false, two spaces are prepended and
        // an ImageSpan over the first one replaces it with the artist icon, leaving the second
        // space as a gap before the name. When usePadding is true, only the artist text is
        // returned.
        if (mArtist == null) {
            return "";
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();

        if (!usePadding) {
            builder.append("  ");
            Drawable d = MyApplication.getInstance().getApplicationContext().getResources().getDrawable(R.drawable.metadata_icon_artist);
            // applyDimension turns 18dp into pixels by display density; for example, density 2.0
            // gives 36, and the int cast truncates any fraction for the icon bounds.
            float dp18 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, MyApplication.getInstance().getResources().getDisplayMetrics());
            d.setBounds(0, 0, (int) dp18, (int) dp18);
            ImageSpan span = new ImageSpan(d);
            builder.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        builder.append(mArtist);

        return builder;
    }

    @Override
    public CharSequence getTitle(boolean usePadding) {
        // Follows the same layout as getSubTitle, but uses the track icon and mName.
        if (mName == null) {
            return "";
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();

        if (!usePadding) {
            builder.append("  ");
            Drawable d = MyApplication.getInstance().getApplicationContext().getResources().getDrawable(R.drawable.metadata_icon_track);
            float dp18 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, MyApplication.getInstance().getResources().getDisplayMetrics());
            d.setBounds(0, 0, (int) dp18, (int) dp18);
            ImageSpan span = new ImageSpan(d);
            builder.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        builder.append(mName);

        return builder;
    }

    @Override
    public List<StreamWrapper> getUrls() {
        // Always returns a one-entry list wrapping mStreamUrl.
        List<StreamWrapper> list = new ArrayList<>();
        list.add(new StreamWrapper(new URLWrapper(mStreamUrl)));
        return list;
    }

    @Override
    public boolean isPausable() {
        return true;
    }

    @Override
    public void onClick(final FragmentActivity a) {
        // Reads the shared service once; both dialog callbacks use this same captured reference.
        final MediaService service = MediaService.sService;

        if (service != null) {
            // If a saved recording of this track exists, the user is offered a choice. The
            // positive button plays the recording; the negative button plays the preview and shows
            // a toast.
            final RecordObject record = RecordObject.getWithMusicId(mId);
            if (record != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(a);
                builder.setTitle(a.getString(R.string.trans_tops_record_available));
                builder.setMessage(a.getString(R.string.trans_tops_record_or_preview));
                builder.setPositiveButton(a.getString(R.string.trans_tops_play_record), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        service.open(MusicObject.this, record);
                    }
                });
                builder.setNegativeButton(a.getString(R.string.trans_tops_play_preview), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        service.open(MusicObject.this);
                        Utils.showToast(a, a.getString(R.string.trans_tops_preview_message), Toast.LENGTH_LONG);
                    }
                });
                // show() returns at once, so the base click handling below runs before the user
                // picks a button.
                builder.show();
            } else {
                // The analytics event is reported only on this no-recording path, right before the
                // preview starts.
                AnalyticsManager.getInstance().reportEvent("TRIED_TO_PLAY", "TOP", "", 0L);
                service.open(this);
                Utils.showToast(a, a.getString(R.string.trans_tops_preview_message), Toast.LENGTH_LONG);
            }

            // Runs whenever the service exists, whichever branch was taken.
            super.onClick(a);
        }
    }
}
