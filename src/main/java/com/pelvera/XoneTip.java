/*
 * Shows a banner for a LocationContext inside a given ViewGroup or, with none, over the activity
 * content. show and dismiss move to the main thread if needed and then call showInternal or
 * dismissInternal. showInternal builds the view, keeps the location name refreshed through the
 * context's update listener, and wires a tap to open the listing and a close button to dismiss. It
 * then attaches the view and animates it in. dismissInternal clears that listener, animates out,
 * removes the view and calls didHide. autoSizeLocationName fits the name into the available width
 * by shrinking the font, truncating with "..." and then growing the font again. dismiss needs show
 * to have run first, because mTipView, mLocationNameView and mListener are set only there.
 */
package com.pelvera;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources.NotFoundException;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvera.internal.BaseXoneTip;

@TargetApi(19)
public final class XoneTip extends BaseXoneTip {

    private static final String TAG = "XoneTip";
    /**
     * Tip height in dp, converted with dpToPixels for layout. getWidth passes it unconverted as
     * the AT_MOST height bound.
     */
    private static final int VIEW_HEIGHT = 90;
    private static final int SUBVIEW_MARGIN = 16;

    private Activity mActivity;
    private XoneTipStyle mStyle;
    private View mTipView;
    private ViewGroup mViewGroup;
    private TextView mLocationNameView;

    /**
     * Set by each show and read when the tip is removed, to call didHide.
     */
    private XoneTipListener mListener;

    /**
     * willShow is called before the view is built or attached. didHide is called after the view
     * has been removed from its parent.
     */
    public interface XoneTipListener {
        public void willShow(XoneTip tip);
        public void didHide(XoneTip tip);
    }

    /**
     * With no ViewGroup, showInternal attaches the tip to the activity's content view.
     */
    public XoneTip(Activity activity, LocationContext context) {
        this(activity, context, (ViewGroup) null, null);
    }

    /**
     * The id must name a ViewGroup, or the cast throws ClassCastException. An id that is not found
     * gives null, which is treated like having no group.
     */
    public XoneTip(Activity activity, LocationContext context, int viewId) {
        this(activity, context, (ViewGroup) activity.findViewById(viewId), null);
    }

    public XoneTip(Activity activity, LocationContext context, int viewId, XoneTipStyle style) {
        this(activity, context, (ViewGroup) activity.findViewById(viewId), style);
    }

    public XoneTip(Activity activity, LocationContext context, ViewGroup viewGroup) {
        this(activity, context, viewGroup, null);
    }

    /**
     * A null style is replaced by the builder's defaults, so mStyle is never null after
     * construction.
     */
    public XoneTip(Activity activity, 
                   LocationContext context, 
                   ViewGroup viewGroup, 
                   XoneTipStyle style) {
        super(context);
        mActivity = activity;
        mViewGroup = viewGroup;
        if (style == null) {
            style = XoneTipStyle.newBuilder().build();
        }
        mStyle = style;
    }

    public XoneTip(Activity activity, LocationContext context, XoneTipStyle style) {
        this(activity, context, (ViewGroup) null, style);
    }

    /**
     * Rounds down after scaling by density: 90 dp at density 1.33 is 119.7, which gives 119 px; 16
     * dp at 1.5 gives 24 px.
     */
    private int dpToPixels(float dp) {
        return (int) Math.floor(
                dp * mActivity.getResources().getDisplayMetrics().density);
    }

    public LocationContext getContext() {
        return mLocationContext;
    }

    /**
     * willShow and recordShown run before buildView, so the listener sees the tip before any view
     * exists.
     */
    private void showInternal(boolean animate, XoneTipListener listener) {
        // notify will show
        if (listener != null) {
            listener.willShow(this);
        }

        recordShown();
        mTipView = buildView();

        // When the context reports a change, the new name is shown and fitted again. The null
        // check covers updates that arrive before buildView has set the view.
        mLocationContext.setUpdateListener(new Runnable() {
            @Override
            public void run() {
                if (mLocationNameView != null) {
                    mLocationNameView.setText(mLocationContext.getLocationName());
                    autoSizeLocationName(true);
                }
            }
        });

        mListener = listener;

        final View relativeLayout = mTipView.findViewById(R.id.relativeLayoutViewGroup);
        // A tap disables clicks for 500 ms so that quick repeated taps do not open the listing
        // twice. Clicking is turned back on only if the tip is still attached by then.
        relativeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                relativeLayout.setClickable(false);
                // A no-argument Handler binds to the current thread's looper; onClick runs on the
                // main thread, so this is the main looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mTipView != null && mTipView.getParent() != null) {
                            relativeLayout.setClickable(true);
                        }
                    }
                }, 500);
                XoneManager.showListingActivity(mLocationContext, mActivity);
            }
        });

        final Button closeButton = (Button) mTipView.findViewById(R.id.closeButton);
        // Closing marks the context as dismissed by the user and records it before the animated
        // dismiss.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clicked) {
                mLocationContext.setDismissedByUser(true);
                recordDismissedByUser();
                dismiss(true);
            }
        });

        // Frame and relative groups get the tip appended, so it sits above siblings. Adapter groups
        // take no added children, so the tip goes to the activity content as with no group. Other
        // groups get it at index 0, so it comes first.
        MarginLayoutParams params = new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT);
        if (mViewGroup == null || mViewGroup instanceof AdapterView<?>) {
            mActivity.addContentView(mTipView, params);
        } else if (mViewGroup instanceof FrameLayout ||
                   mViewGroup instanceof RelativeLayout) {
            mViewGroup.addView(mTipView, params);
        } else {
            mViewGroup.addView(mTipView, 0, params);
        }
        // Only the inner relative layout is animated, not the full-size tip view. The style
        // chooses a slide from the bottom or top, or a fade for any other animation style.
        if (animate) {
            Animation slideDownAnimation;
            if (mStyle.animationStyle == XoneTipStyle.ANIMATION_STYLE_SLIDE) {
                if (mStyle.showFromBottom) {
                    slideDownAnimation = AnimationUtils.loadAnimation(mActivity.getBaseContext(), 
                                                                      R.anim.xone_slide_in_bottom);
                } else {
                    slideDownAnimation = AnimationUtils.loadAnimation(mActivity.getBaseContext(), 
                                                                      R.anim.xone_slide_in_top);
                }
            } else {
                slideDownAnimation = AnimationUtils.loadAnimation(mActivity.getBaseContext(), 
                                                                  R.anim.xone_fade_in);
            }
            slideDownAnimation.setStartOffset(0);
            relativeLayout.startAnimation(slideDownAnimation);
        }
    }

    /**
     * The update listener is cleared before the attachment check, so name updates stop even for a
     * detached tip. A second dismiss returns early and calls neither didHide nor recordHidden
     * again.
     */
    private void dismissInternal(final boolean animate) {
        mLocationContext.setUpdateListener(null);
        if (mTipView.getParent() == null) {
            return;
        }
        if (animate) {
            Animation slideUpAnimation;
            if (mStyle.animationStyle == XoneTipStyle.ANIMATION_STYLE_SLIDE) {
                if (mStyle.showFromBottom) {
                    slideUpAnimation = AnimationUtils.loadAnimation(mActivity.getBaseContext(), 
                                                                    R.anim.xone_slide_out_bottom);
                } else {
                    slideUpAnimation = AnimationUtils.loadAnimation(mActivity.getBaseContext(), 
                                                                    R.anim.xone_slide_out_top);
                }
            } else {
                slideUpAnimation = AnimationUtils.loadAnimation(mActivity.getBaseContext(), 
                                                                R.anim.xone_fade_out);
            }
            slideUpAnimation.setStartOffset(0);
            // When animating, recordHidden runs right after the animation starts, before the view
            // is removed and didHide is called.
            slideUpAnimation.setAnimationListener(new AnimationListener() {
                // The removal is posted to the parent's queue, so it runs in a later message
                // rather than inside the animation callback.
                public void onAnimationEnd(Animation animation) {
                    ((ViewGroup) mTipView.getParent()).post(new Runnable() {
                        public void run() {
                            ((ViewGroup) mTipView.getParent()).removeView(mTipView);
                            if (mListener != null) {
                                mListener.didHide(XoneTip.this);
                            }
                        }
                    });
                }
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationStart(Animation animation) {}
            });
            mTipView.findViewById(R.id.relativeLayoutViewGroup).startAnimation(slideUpAnimation);
        } else {
            ((ViewGroup) mTipView.getParent()).removeView(mTipView);
            if (mListener != null) {
                mListener.didHide(this);
            }
        }
        recordHidden();
    }

    /**
     * Inflating with mViewGroup as parent but attachToRoot false gives the root layout params for
     * that parent without adding it; showInternal does the adding.
     */
    private View buildView() {
        final int viewHeight = dpToPixels(VIEW_HEIGHT);
        final int subViewMargin = dpToPixels(SUBVIEW_MARGIN);

        LayoutInflater layoutInflater = mActivity.getLayoutInflater();
        View tipView = layoutInflater.inflate(R.layout.xone_tip, mViewGroup, false);

        View frameLayout = tipView.findViewById(R.id.frameLayoutViewGroup);
        View innerView = tipView.findViewById(R.id.relativeLayoutViewGroup);
        innerView.setBackgroundColor(mStyle.backgroundColor);

        // Both vertical margins start at the style offset. For a top tip over a showing action bar
        // in overlay mode, they are raised to the bar height so the tip is not covered. For
        // example, offset 0 and a 168 px bar give 168.
        int padding = mStyle.offset;
        if (!mStyle.showFromBottom && !mStyle.ignoreActionBar) {
            ActionBar actionBar = mActivity.getActionBar();
            if (actionBar != null && actionBar.isShowing()) {
                if (mActivity.getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY) &&
                    padding < actionBar.getHeight()) {
                    padding = actionBar.getHeight();
                }
            }
        }
        // The frame's layout params must be LinearLayout.LayoutParams, or the cast throws. Gravity
        // is set on this same params object.
        LayoutParams params = ((LayoutParams) frameLayout.getLayoutParams());
        params.setMargins(0, padding, 0, padding);
        params.height = viewHeight;
        if (mStyle.showFromBottom) {
            ((LayoutParams) frameLayout.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        } else {
            ((LayoutParams) frameLayout.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        }

        TextView promptTextView = (TextView) tipView.findViewById(R.id.promptTextView);
        promptTextView.setTextColor(mStyle.promptColor);
        promptTextView.setTextSize(mStyle.promptTextSize);
        setTextViewFont(promptTextView, mStyle.promptFontName, mStyle.promptFontNameResId);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) promptTextView.getLayoutParams();
        // viewHeight/2 is integer division, so for example 135 px with a 24 px margin gives 67 -
        // 24 = 43. The prompt takes the upper half and the name the lower half.
        layoutParams.height = (int) Math.floor(((viewHeight/2) - subViewMargin));
        layoutParams.setMargins(subViewMargin, subViewMargin, subViewMargin, 0);

        mLocationNameView = (TextView) tipView.findViewById(R.id.locationNameTextView);
        mLocationNameView.setTextColor(mStyle.locationNameColor);
        mLocationNameView.setText(mLocationContext.getLocationName());
        setTextViewFont(mLocationNameView, mStyle.locationNameFontName, mStyle.locationNameFontNameResId);
        layoutParams = (RelativeLayout.LayoutParams) mLocationNameView.getLayoutParams();
        layoutParams.height = (int) Math.ceil((viewHeight/2) - subViewMargin);
        layoutParams.setMargins(subViewMargin, 0, subViewMargin, subViewMargin);
        autoSizeLocationName(true);

        Button closeButton = (Button) tipView.findViewById(R.id.closeButton);
        
        // The close icon is tinted by multiplying with closeButtonColor; a null drawable leaves
        // the button with no background.
        Drawable drawable = mActivity.getResources().getDrawable(R.drawable.xone_ic_clear_mtrl_alpha);
        if (drawable != null) {
            drawable.setColorFilter(mStyle.closeButtonColor, PorterDuff.Mode.MULTIPLY);
        }
        closeButton.setBackground(drawable);
        
        RelativeLayout.LayoutParams closeLayoutParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        // The button is square, closeButtonLength dp per side, inset from the right by one margin.
        closeLayoutParams.width = dpToPixels(mStyle.closeButtonLength);
        closeLayoutParams.height = dpToPixels(mStyle.closeButtonLength);
        closeLayoutParams.rightMargin = subViewMargin;

        return tipView;
    }

    /**
     * An explicit font name takes priority over the resource id, and an id of 0 means none. A
     * missing resource is logged, and the code falls back to sans-serif-light, as it does when
     * neither is given. A path is read from the app's assets.
     */
    private void setTextViewFont(TextView textView, String fontName, int fontNameResId) {
        
        String fontPath = fontName;
        if (fontPath == null && fontNameResId != 0) {
            try {
                fontPath = mActivity.getResources().getString(fontNameResId);
            } catch (NotFoundException e) {
                Log.e(TAG, "Font not found for resourceId: " + fontNameResId);
            }
        }
        
        Typeface font;
        if (fontPath != null) {
            font = Typeface.createFromAsset(mActivity.getAssets(), fontPath);
        } else {
            font = Typeface.create("sans-serif-light", Typeface.NORMAL);
        }
        textView.setTypeface(font);
    }

    /**
     * With an UNSPECIFIED width spec, the measured width is the width the text asks for with no
     * width limit, which is compared against the available space.
     */
    private float getWidth(TextView textView) {
        final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec = MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.AT_MOST);
        textView.measure(widthMeasureSpec, heightMeasureSpec);
        return textView.getMeasuredWidth();
    }

    /**
     * Moves down one unit but not below the minimum: 14 with a minimum of 10 gives 13, and 10
     * stays 10.
     */
    private float smaller(float size) {
        return Math.max(size - 1, mStyle.locationNameMinTextSize);
    }

    /**
     * Moves up one unit but not past the style's full text size.
     */
    private float larger(float size) {
        return Math.min(size + 1, mStyle.locationNameTextSize);
    }

    /**
     * A width of 0 means the container has not been laid out yet. One retry is posted to the main
     * looper; if the width is still 0 then, the size is left unchanged.
     */
    private void autoSizeLocationName(boolean retry) {
        if (calculateViewWidth() == 0) {
            if (retry) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        autoSizeLocationName(false);
                    }
                });
            }
            return;
        }

        boolean tooBig;
        float fontSize = mStyle.locationNameTextSize;

        mLocationNameView.setTextSize(fontSize);
        // Space held back for the close button and three margins. At density 2 with a 24 dp
        // button, this is 48 + 3 × 32 = 144 px, so a 1080 px container leaves 936 px for the name.
        int oneEm = dpToPixels(mStyle.closeButtonLength) + (dpToPixels(SUBVIEW_MARGIN) * 3);
        int containerSize = calculateViewWidth() - oneEm;

        // shrink the font until the name fits or the minimum size is reached
        while (true) {
            // Each step sets the trial size on the view, so when this loop ends with a fit the
            // size is already applied. For example, size 20 with a minimum of 12 tries 20, 19 and
            // so on down to 12.
            float width = resizeAndGetWidth(mLocationNameView, fontSize);
            tooBig = width > containerSize;
            if (!tooBig || !(fontSize > mStyle.locationNameMinTextSize)) {
                break;
            }
            fontSize = smaller(fontSize);
        }
        if (tooBig) {
            // Cutting stops at the bare ellipsis, as nothing is left to cut.
            while (tooBig && !"...".equals(mLocationNameView.getText().toString())) {
                float width = truncateAndGetWidth(mLocationNameView);
                tooBig = width > containerSize;
            }
            // After truncation the shorter text may fit at a larger size, so the font grows one
            // unit at a time until the next step would overflow or the full size is reached.
            while (fontSize < mStyle.locationNameTextSize) {
                float width = resizeAndGetWidth(mLocationNameView, larger(fontSize));
                if (width > containerSize) {
                    break;
                }
                fontSize = larger(fontSize);
            }
            // The last trial may have left a larger size that did not fit, so the accepted size is
            // set again.
            mLocationNameView.setTextSize(fontSize);
        }
    }

    private float resizeAndGetWidth(TextView textView, float fontSize) {
        textView.setTextSize(fontSize);
        return getWidth(textView);
    }

    /**
     * Any trailing "..." is removed first, then the last word is dropped if a space appears after
     * index 0; otherwise the last character is dropped. For example, "Main Street Cafe..." gives
     * "Main Street..." and "Cafe" gives "Caf...". Empty text gives "...", which ends the
     * truncation loop.
     */
    private float truncateAndGetWidth(TextView textView) {
        String text = textView.getText().toString();
        String oldText = text.endsWith("...") ? text.substring(0, text.length() - 3) : text;
        String newText;
        if (oldText.lastIndexOf(' ') > 0) {
            newText = oldText.substring(0, oldText.lastIndexOf(' '));
        } else {
            newText = oldText.length() > 0 ? oldText.substring(0, oldText.length() - 1) : oldText;
        }
        textView.setText(newText + "...");
        return getWidth(textView);
    }

    /**
     * This is the group's width, or the window decor width when there is no group. It is 0 before
     * layout.
     */
    private int calculateViewWidth() {
        return (mViewGroup != null) ? 
                mViewGroup.getWidth() : mActivity.getWindow().getDecorView().getWidth();
    }

    public void show(final boolean animate) {
        show(animate, null);
    }

    /**
     * On the main thread the tip is shown immediately; otherwise showing is posted and happens
     * after this returns.
     */
    public void show(final boolean animate, final XoneTipListener listener) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            showInternal(animate, listener);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showInternal(animate, listener);
                }
            });
        }
    }

    /**
     * Must follow show, since dismissInternal uses mTipView without a null check.
     */
    public void dismiss(final boolean animate) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            dismissInternal(animate);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismissInternal(animate);
                }
            });
        }
    }

}
