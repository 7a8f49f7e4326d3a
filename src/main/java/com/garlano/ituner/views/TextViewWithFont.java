/*
 * Text view that applies a typeface from the app's assets, named either by the customFont
 * attribute in layout XML or passed later by a call. Loaded typefaces go into the application-wide
 * cache, so each asset file is read once and then shared by every view that names it.
 */
package com.garlano.ituner.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.garlano.ituner.MyApplication;
import com.garlano.itunerlib.R;

public class TextViewWithFont extends TextView {

	private static final String TAG = TextViewWithFont.class.getSimpleName();

	public TextViewWithFont(Context context) {
		super(context);
	}

	public TextViewWithFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, attrs);
	}

	public TextViewWithFont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}

	private void setCustomFont(Context ctx, AttributeSet attrs) {
		// Only the XML constructors reach this, so a view built in code keeps the default typeface
		// until setCustomFont is called directly.
		TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.ViewWithFont);
		String customFont = ta.getString(R.styleable.ViewWithFont_customFont);
		setCustomFont(ctx, customFont);
		ta.recycle();
	}

	/**
	 * Returns false and keeps the current typeface when loading fails, for example if the asset
	 * can't be found; any exception is caught and logged.
	 */
	public boolean setCustomFont(Context ctx, String asset) {
		Typeface tf;
		try {
			// Initialize typeface from cache
			tf = MyApplication.getInstance().getFontFromCache(asset);
			// Check if typeface isn't present in cache
			if (tf == null) {
				// Initialize new typeface
				tf = Typeface.createFromAsset(ctx.getAssets(), asset);
				// Save it into cache
				MyApplication.getInstance().addFontToCache(asset, tf);
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not get typeface: " + e.getMessage());
			return false;
		}
		// Assign typeface
		setTypeface(tf);
		return true;
	}
}
