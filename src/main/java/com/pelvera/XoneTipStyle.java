package com.pelvera;

import android.graphics.Color;

/**
 * <p> A class that stores tip style options.
 */
public final class XoneTipStyle {
    /**
     * Animation style codes. setAnimationStyle stores any int unchecked, so values other than
     * these two can reach the built style.
     */
    public final static int ANIMATION_STYLE_SLIDE = 0;
    public final static int ANIMATION_STYLE_FADE = 1;

    final int backgroundColor;
    final int closeButtonLength;
    final boolean showFromBottom;
    final boolean ignoreActionBar;
    final int closeButtonColor;

    final int animationStyle;

    final String promptFontName;
    final int promptFontNameResId;
    final float promptTextSize;
    final int promptColor;

    final String locationNameFontName;
    final int locationNameFontNameResId;
    final float locationNameTextSize;
    final int locationNameColor;
    final float locationNameMinTextSize;

    final int offset;

    /**
     * Copies every builder field. The builder can keep changing or be built again without
     * affecting this instance.
     */
    private XoneTipStyle(Builder builder) {
        this.backgroundColor = builder.backgroundColor;
        this.closeButtonLength = builder.closeButtonLength;
        this.animationStyle = builder.animationStyle;

        this.promptFontName = builder.promptFontName;
        this.promptFontNameResId = builder.promptFontNameResId;
        this.promptTextSize = builder.promptTextSize;

        this.locationNameFontName = builder.locationNameFontName;
        this.locationNameFontNameResId = builder.locationNameFontNameResId;
        this.locationNameTextSize = builder.locationNameTextSize;
        this.locationNameMinTextSize = builder.locationNameMinTextSize;

        this.promptColor = builder.promptColor;
        this.locationNameColor = builder.locationNameColor;

        this.closeButtonColor = builder.closeButtonColor;

        this.showFromBottom = builder.showFromBottom;
        this.offset = builder.offset;

        this.ignoreActionBar = builder.ignoreActionBar;
    }

    /** Get a new builder that is initially populated with default values. */
    public static Builder newBuilder() {
        return new Builder();
    }

    /** Get a new builder that is initialized with the current options. */
    public Builder toBuilder() {
        // Every field must be copied here, in the constructor, and declared in Builder. A field
        // left out here silently reverts to its Builder default on a toBuilder() round trip, for
        // example when AutoTipper layers annotations over the global style.
        final Builder builder = new Builder();

        builder.animationStyle = animationStyle;
        builder.backgroundColor = backgroundColor;
        builder.closeButtonLength = closeButtonLength;
        builder.closeButtonColor = closeButtonColor;

        builder.promptColor = promptColor;
        builder.promptFontName = promptFontName;
        builder.promptFontNameResId = promptFontNameResId;
        builder.promptTextSize = promptTextSize;

        builder.locationNameColor = locationNameColor;
        builder.locationNameFontName = locationNameFontName;
        builder.locationNameFontNameResId = locationNameFontNameResId;
        builder.locationNameTextSize = locationNameTextSize;
        builder.locationNameMinTextSize = locationNameMinTextSize;

        builder.showFromBottom = showFromBottom;
        builder.offset = offset;
        builder.ignoreActionBar = ignoreActionBar;

        return builder;
    }
    
    public static class Builder {
        /**
         * Black with alpha 210 of 255, so the background is about 82% opaque.
         */
        private int backgroundColor = Color.argb(210, 0, 0, 0);
        private int closeButtonLength = 40;
        private int animationStyle = ANIMATION_STYLE_SLIDE;

        private String promptFontName;
        /**
         * Android never assigns resource ID 0, so 0 here means no font resource has been set.
         */
        private int promptFontNameResId = 0;
        private float promptTextSize = 16.0f;

        private String locationNameFontName;
        private int locationNameFontNameResId = 0;
        /**
         * Defaults to 26, above the 16 default minimum for the location name.
         */
        private float locationNameTextSize = 26.0f;

        /**
         * Colors are packed ARGB ints. The 0xff alpha makes all three defaults fully opaque.
         */
        private int promptColor = 0xffffffff;
        private int locationNameColor = 0xff33b5e5;
        private int closeButtonColor = 0xffffffff;

        private boolean showFromBottom = false;
        /**
         * No initializer, so this defaults to false like showFromBottom.
         */
        private boolean ignoreActionBar;

        private int offset = 0;

        /**
         * Defaults to 16, the same as promptTextSize and below locationNameTextSize.
         */
        public float locationNameMinTextSize = 16.0f;

        /**
         * Private constructor, so a Builder can only be obtained from newBuilder() or toBuilder().
         */
        private Builder() {
        }

        /** Create an immutable options object from this builder. */
        public XoneTipStyle build() {
            // Each call returns a new, independent style, so one builder can produce several
            // variants.
            return new XoneTipStyle(this);
        }

        /**
         * <p> Set the animation style for the tip.
         *
         * @param animationStyle One of {@link XoneTipStyle#ANIMATION_STYLE_SLIDE}
         *        and {@link XoneTipStyle#ANIMATION_STYLE_FADE}. Defaults to 0, which is
         *        {@link XoneTipStyle#ANIMATION_STYLE_SLIDE}. 
         */
        public Builder setAnimationStyle(int animationStyle) {
            this.animationStyle = animationStyle;
            return this;
        }
        
        /**
         * <p> Set the background color for the tip.
         *
         * @param backgroundColor A color from {@link Color} or
         *        {@link android.content.res.Resources#getColor(int)}.
         */
        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        /**
         * <p> Set the close button color for the tip.
         *
         * @param closeButtonColor A color from {@link Color} or
         *        {@link android.content.res.Resources#getColor(int)}.
         */
        public Builder setCloseButtonColor(int closeButtonColor) {
            this.closeButtonColor = closeButtonColor;
            return this;
        }
        
        /**
         * <p> Set the length of each side of the square close button.
         *
         * @param closeButtonLength An integer length.
         */
        public Builder setCloseButtonLength(int closeButtonLength) {
            this.closeButtonLength = closeButtonLength;
            return this;
        }

        /**
         * <p> Set whether the XoneTip ignores the ActionBar (if present).
         *
         * @param ignoreActionBar Whether to ignore the action bar.
         */
        public Builder setIgnoreActionBar(boolean ignoreActionBar) {
            this.ignoreActionBar = ignoreActionBar;
            return this;
        }

        /**
         * <p> Set the color of the location name text of the tip.
         *
         * @param locationNameColor A color from {@link Color} or
         *        {@link android.content.res.Resources#getColor(int)}.
         */
        public Builder setLocationNameColor(int locationNameColor) {
            this.locationNameColor = locationNameColor;
            return this;
        }
        
        /**
         * <p> Set the font name of the location name text of the tip.
         *
         * @param locationNameFontName A font name for the location name text.
         */
        public Builder setLocationNameFontName(String locationNameFontName) {
            this.locationNameFontName = locationNameFontName;
            return this;
        }
        
        /**
         * <p> Set the font resource ID of the location name text of the 
         * tip.
         *
         * @param locationNameFontNameResId A font resource ID.
         */
        public Builder setLocationNameFontNameResId(int locationNameFontNameResId) {
            this.locationNameFontNameResId = locationNameFontNameResId;
            return this;
        }

        /**
         * <p> Set the minimum text size for the location name of the tip.
         *
         * @param locationNameMinTextSize The minimum text size of the
         * location name of the tip. Must be greater than 0.
         */
        public Builder setLocationNameMinTextSize(float locationNameMinTextSize) {
            // Rejects both zero and negative sizes. The field keeps its previous value when this
            // throws.
            if (locationNameMinTextSize <= 0) {
                throw new IllegalArgumentException("locationNameMinTextSize must be > 0");
            }
            this.locationNameMinTextSize = locationNameMinTextSize;
            return this;
        }

        /**
         * <p> Set the text size for the location name of the tip.
         *
         * @param locationNameTextSize The main text size of the location
         * name of the tip.
         */
        public Builder setLocationNameTextSize(float locationNameTextSize) {
            this.locationNameTextSize = locationNameTextSize;
            return this;
        }
        
        /**
         * Stored unchanged; the default is 0. AutoTipper also sets it from a TipOffset annotation.
         */
        public Builder setOffset(int offset) {
            this.offset = offset;
            return this;
        }

        /**
         * <p> Set the color of the prompt text of the tip.
         *
         * @param promptColor A color from {@link Color} or
         *        {@link android.content.res.Resources#getColor(int)}.
         */
        public Builder setPromptColor(int promptColor) {
            this.promptColor = promptColor;
            return this;
        }
        
        /**
         * <p> Set the font name of the prompt text of the tip.
         *
         * @param promptFontName A font name for the prompt text.
         */
        public Builder setPromptFontName(String promptFontName) {
            this.promptFontName = promptFontName;
            return this;
        }
        
        /**
         * <p> Set the font resource ID of the prompt text of the 
         * tip.
         *
         * @param promptFontNameResId A font resource ID.
         */
        public Builder setPromptFontNameResId(int promptFontNameResId) {
            this.promptFontNameResId = promptFontNameResId;
            return this;
        }

        /**
         * <p> Set the text size for the prompt of the tip.
         *
         * @param promptTextSize The main text size of the prompt of the tip.
         */
        public Builder setPromptTextSize(float promptTextSize) {
            this.promptTextSize = promptTextSize;
            return this;
        }
        
        /**
         * Defaults to false. AutoTipper can override it per activity through TipShowFromBottom.
         */
        public Builder setShowFromBottom(boolean showFromBottom) {
            this.showFromBottom = showFromBottom;
            return this;
        }
    }
}
