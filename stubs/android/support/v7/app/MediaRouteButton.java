/*
 * Stand-in for mediarouter-v7's MediaRouteButton (the artifact is not served). A click stands for the
 * route chooser: with the phone's own route selected it selects the first route matching the
 * selector (the stand-in cast device); otherwise it returns to the phone's route (the disconnect).
 * It draws the word "Cast".
 */
package android.support.v7.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private MediaRouteSelector mSelector;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        mPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        mSelector = selector;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return showDialog();
    }

    public boolean showDialog() {
        if (mSelector == null) {
            return false;
        }
        MediaRouter router = MediaRouter.getInstance(getContext());
        if (!router.getSelectedRoute().isDefault()) {
            router.selectRoute(router.getDefaultRoute());
            return true;
        }
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route.matchesSelector(mSelector)) {
                router.selectRoute(route);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean connected = !MediaRouter.getInstance(getContext()).getSelectedRoute().isDefault();
        mPaint.setColor(connected ? Color.rgb(0, 120, 215) : Color.DKGRAY);
        canvas.drawText("Cast", getWidth() / 2f, (getHeight() - mPaint.ascent() - mPaint.descent()) / 2f, mPaint);
    }
}
