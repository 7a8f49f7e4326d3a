/*
 * Draws the profile placeholder in onDraw from two fields, the crop flag and the profile id; both
 * setters invalidate so the next frame uses the new value. Everything is sized from the shorter
 * side of the view and centred, so the square background, head and shoulders scale together.
 */
package com.garlano.ituner.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The user's profile picture, cut round when cropped. The picture host can't be reached, so a
 * placeholder is drawn: a head-and-shoulders figure on a colour taken from the profile id (grey
 * when there is none).
 */
public class RoundProfilePictureView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mClip = new Path();
    private boolean mCropped;
    private String mProfileId;

    public RoundProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCropped(boolean cropped) {
        mCropped = cropped;
        // Invalidation schedules a redraw; without it the change shows only on the next unrelated
        // redraw.
        invalidate();
    }

    public void setProfileId(String profileId) {
        mProfileId = profileId;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shorter side sets the square, so a 200x100 view draws a 100-pixel figure centred
        // horizontally.
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // save and restore bracket the clip so it does not leak into later drawing on the same
        // canvas.
        canvas.save();
        if (mCropped) {
            mClip.reset();
            mClip.addCircle(cx, cy, size / 2f, Path.Direction.CW);
            canvas.clipPath(mClip);
        }
        boolean hasId = mProfileId != null && !mProfileId.isEmpty();
        // hashCode may be negative, so the remainder runs from -359 to 359 and abs maps it to a
        // hue of 0..359: -725 % 360 is -5, giving hue 5. The same id always gives the same colour.
        mPaint.setColor(hasId ? Color.HSVToColor(new float[]{Math.abs(mProfileId.hashCode() % 360), 0.4f, 0.7f}) : Color.GRAY);
        canvas.drawRect(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy - size * 0.12f, size * 0.18f, mPaint);
        // The shoulders circle reaches below the square's bottom edge; only the part inside the
        // clip or view shows, giving a flat lower edge.
        canvas.drawCircle(cx, cy + size * 0.45f, size * 0.32f, mPaint);
        canvas.restore();
    }
}
