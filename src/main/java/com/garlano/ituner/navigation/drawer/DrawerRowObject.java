/*
 * Immutable value object pairing a menu option id with three resource ids, one for the title and
 * one for each icon state. Nothing here checks that the ids are valid; the code that builds rows
 * supplies them.
 */
package com.garlano.ituner.navigation.drawer;

/**
 * One entry of the main menu (drawer row or tablet menu button): the NavigationManager option it
 * opens, its title and its icon in the normal and selected states.
 */
public class DrawerRowObject {

    private final int mOptionId;
    private final int mTitleId;
    private final int mImageId;
    private final int mImageSelectedId;

    public DrawerRowObject(int optionId, int titleId, int imageId, int imageSelectedId) {
        mOptionId = optionId;
        mTitleId = titleId;
        mImageId = imageId;
        mImageSelectedId = imageSelectedId;
    }

    public int getOptionId() {
        return mOptionId;
    }

    public int getTitleId() {
        return mTitleId;
    }

    public int getImageId() {
        return mImageId;
    }

    public int getImageSelectedId() {
        return mImageSelectedId;
    }
}
