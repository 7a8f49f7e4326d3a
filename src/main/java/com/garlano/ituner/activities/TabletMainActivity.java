/*
 * Runs the tablet home screen. A row of menu buttons built from DrawerRowObject options decides
 * what NavigationManager shows. Home and Favorites fill a secondary container that stays
 * underneath, and the other options open in the main container above a clickable overlay.
 * mCurrentOption and mCurrentSecondaryOption track the highlighted button, and closing the main
 * content falls back to the last secondary option. A search field, toggled by its button, shows a
 * SearchEntity list that reloads on each text change. Lifecycle callbacks start and stop billing,
 * analytics, casting, ads, the network receiver and the in-car connection listener in matching
 * pairs.
 */
package com.garlano.ituner.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.billing.BillingManager;
import com.garlano.ituner.chromecast.ChromecastManager;
import com.garlano.ituner.data.objects.CountryObject;
import com.garlano.ituner.navigation.NavigationManager;
import com.garlano.ituner.navigation.drawer.DrawerRowObject;
import com.garlano.ituner.navigation.entities.BundledMusicEntity;
import com.garlano.ituner.navigation.entities.FavoriteTabsEntity;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.ituner.navigation.entities.PodcastEntity;
import com.garlano.ituner.navigation.entities.PodcastEpisodeEntity;
import com.garlano.ituner.navigation.entities.PreferencesEntity;
import com.garlano.ituner.navigation.entities.RadioEntity;
import com.garlano.ituner.navigation.entities.RadiosMenuEntity;
import com.garlano.ituner.navigation.entities.SearchEntity;
import com.garlano.ituner.navigation.entities.TopsEntity;
import com.garlano.ituner.navigation.fragments.NavigationListFragment;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.user.UserManager;
import com.garlano.ituner.utils.Utils;
import com.garlano.ituner.version.VersionManager;
import com.garlano.ituner.wear.WearConnectionManager;
import com.garlano.itunerlib.R;
import com.renvatec.beaudiencesdk.BeAudience;
import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.pelvera.XoneManager;
import com.pelvera.XoneTipStyle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main activity for tablet devices
 */
public class TabletMainActivity extends AppCompatActivity implements MySpinServerSDK.ConnectionStateListener {
    /**
     * Maps each inflated menu button to the option it stands for. The click handler and
     * selectButtonForOption look buttons up here, so the keys are only the views added by
     * setupMenuButtons.
     */
    private HashMap<View, DrawerRowObject> buttonsOptions = new HashMap<>();
    /**
     * Option whose button is highlighted. It is -1 until the first showFragmentForOption call,
     * which onCreate makes with Home.
     */
    private int mCurrentOption = -1;
    /**
     * Last option shown in the secondary container, Home or Favorites. Closing the main content
     * with reset restores mCurrentOption to this value, and picking this option again closes the
     * main content instead of rebuilding it.
     */
    private int mCurrentSecondaryOption = -1;
    private View mOverlay;
    private ImageButton mSearchButton;
    private EditText mSearchText;
    private View mSearchBackground;
    /**
     * Last typed query. It survives hiding search because the watcher is removed before the field
     * is cleared, so reopening search reloads the list with the previous query.
     */
    private String mSearchString = "";
    /**
     * Entity and fragment of the open search list, replaced each time search is shown; the text
     * watcher only reloads when both are set.
     */
    private SearchEntity mSearchEntity;
    private NavigationListFragment mSearchFragment;
    /**
     * Reacts to connectivity changes. With no connected active network it shows the app's
     * no-network dialog; otherwise it dismisses that dialog and toasts the localized name of the
     * network type now in use. Registered in onStart and unregistered in onStop.
     */
    private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork == null || !activeNetwork.isConnected()) {
                MyApplication.getInstance().showNoNetworkDialog(TabletMainActivity.this);
            } else {
                MyApplication.getInstance().dismissNoNetworkDialog();
                String networkType = Utils.getLocalizedNetworkTypeName(TabletMainActivity.this, activeNetwork.getType());
                Utils.showToast(
                        TabletMainActivity.this,
                        getString(R.string.trans_no_network_toast_connected_over, networkType)
                );
            }
        }
    };
    /**
     * Binding to the app's service, taken in onCreate and released in onDestroy.
     */
    private Utils.ServiceToken mServiceToken;

    /**
     * Shared by the menu buttons, the overlay and the search button, which it tells apart by view
     * id. A menu button hides search and then shows its option. The overlay hides search and
     * returns to the secondary content. The search button flips search based on its own selected
     * state.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vId = v.getId();
            if (vId == R.id.tablet_central_menu_button) {
                if (buttonsOptions != null) {
                    toggleSearchFragment(false);
                    int optionId = buttonsOptions.get(v).getOptionId();
                    showFragmentForOption(optionId);
                }
            } else if (vId == R.id.tablet_container_secondary_overlay) {
                toggleSearchFragment(false);
                closeAllContentFragments(true);
            } else if (vId == R.id.tablet_search_button) {
                // Selected means search is open, so a tap on a selected button closes it.
                toggleSearchFragment(!v.isSelected());
            }
        }
    };
    private TextWatcher mSearchTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit reloads the search list with the full current text; for example, typing
            // three letters triggers three reloads.
            mSearchString = s.toString();
            if (mSearchEntity != null && mSearchFragment != null) {
                mSearchEntity.setSearchString(mSearchString);
                mSearchFragment.forceReload();
            }
        }
    };

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent e) {
        // ChromecastManager sees each key first, and only keys it does not consume reach the
        // normal dispatch.
        return ChromecastManager.getInstance().dispatchKeyEvent(e) || super.dispatchKeyEvent(e);
    }

    /**
     * Public entry point that selects the Preferences option as if its menu button had been
     * tapped.
     */
    public void goToSettings() {
        showFragmentForOption(NavigationManager.OPTION_PREFERENCES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BillingManager.getInstance().handleBillingActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // With exactly one back-stack entry, back closes the main content and search instead of
        // popping. The secondary option stays selected and the activity stays open. With more
        // entries or none, the default handling runs.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            closeAllContentFragments(true);
            toggleSearchFragment(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AnalyticsManager.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onConnectionStateChanged(boolean connected) {
        // In the paid version, a connected in-car session hands off to CarActivity and ends this
        // activity; the free version stays here.
        if (connected && !VersionManager.getInstance().isFree()) {
            startActivity(new Intent(this, CarActivity.class));
            finish();
        }
    }

    /*
     * Called when the activity is created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AdManager.getInstance().onCreate(this, R.id.banner_container, R.id.audio_banner_container);

        if (mServiceToken != null)
            Utils.unbindFromService(mServiceToken);
        mServiceToken = Utils.bindToService(TabletMainActivity.this);

        // The layout must be set before setupViews and setupMenuButtons look up their views.
        setContentView(R.layout.tablet_main_layout);

        setupViews();
        // Buttons are built before the first option is shown, because showFragmentForOption
        // highlights a button through buttonsOptions.
        setupMenuButtons();
        // Home is a secondary option, so this also sets mCurrentSecondaryOption to Home, the
        // fallback for every later close.
        showFragmentForOption(NavigationManager.OPTION_HOME);
        // Hides the search field and its background and detaches the watcher, so the screen starts
        // without search.
        toggleSearchFragment(false);

        MediaRouteButton mediaRouteButton = (MediaRouteButton) findViewById(R.id.media_route_button);
        mediaRouteButton.setRouteSelector(ChromecastManager.getInstance().getMediaRouteSelector());

        // The audience SDK is started only in the free version.
        if (VersionManager.getInstance().isFree()) {
            BeAudience.onCreate(this, false, null);
        }

        // A registration failure is only printed; creation continues.
        try {
            MySpinServerSDK.sharedInstance().registerApplication(this.getApplication());
        } catch (MySpinException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.unbindFromService(mServiceToken);

        AdManager.getInstance().onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        AnalyticsManager.getInstance().onActivityPause(this);
        ChromecastManager.getInstance().onPause();
        try {
            // The connection listener is registered in onResume and removed here, so a car
            // connection only switches activities while this one is in the foreground.
            MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(this);
        } catch (MySpinException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Main-activity variants of the analytics callbacks are used for resume, start and stop,
        // while pause uses the generic onActivityPause.
        AnalyticsManager.getInstance().onMainActivityResume(this);
        ChromecastManager.getInstance().onResume();
        try {
            MySpinServerSDK.sharedInstance().registerConnectionStateListener(this);
        } catch (MySpinException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Billing is set up on every start and torn down in onStop.
        BillingManager.getInstance().init(this);
        MyApplication.getInstance().startUpdateService();

        AnalyticsManager.getInstance().onMainActivityStart(this);
        ChromecastManager.getInstance().onStart();
        UserManager.getInstance().init(this);

        // Paired with unregisterReceivers in onStop.
        registerReceivers();
        AdManager.getInstance().onStart();
        WearConnectionManager.getInstance().syncFavorites();

        // An intent_radio_id extra marks a start from a radio notification; -1 is the default and
        // means no such extra.
        int notificationRadioId = -1;
        Intent launchIntent = getIntent();
        if (getIntent() != null) {
            notificationRadioId = launchIntent.getIntExtra("intent_radio_id", -1);
        }
        boolean launchedFromRadioNotification = notificationRadioId != -1;

        // Free version only: starts the tips SDK with the app's main color for location names. It
        // shows the opt-in popup unless the activity was opened from a radio notification.
        if (VersionManager.getInstance().isFree()) {
            XoneManager.init(this, "YOUR_XONE_APP_KEY");
            XoneTipStyle.Builder builder = XoneTipStyle.newBuilder();
            builder.setLocationNameColor(getResources().getColor(R.color.mytuner_main_color));
            XoneManager.enableAutoTips(this, builder.build());
            if (!launchedFromRadioNotification) {
                Utils.showYextOptinPopup(this);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Each manager torn down here was started in onStart, which keeps starts and stops
        // balanced across visibility changes.
        BillingManager.getInstance().destroy();
        AnalyticsManager.getInstance().onMainActivityStop(this);
        ChromecastManager.getInstance().onStop();
        AdManager.getInstance().onStop();
        unregisterReceivers();
    }

    /**
     * Clears the fragment back stack and hides the overlay, leaving only the secondary content
     * visible. With resetSelection, the highlighted option falls back to the last secondary one.
     * For example, after Tops is opened over Home, mCurrentOption goes from TOPS back to HOME and
     * the Home button is highlighted. Hiding search passes false, so the selection is kept.
     */
    private void closeAllContentFragments(boolean resetSelection) {
        if (resetSelection) {
            mCurrentOption = mCurrentSecondaryOption;
            selectButtonForOption(mCurrentOption);
        }
        NavigationManager.getInstance().clearBackstack(getSupportFragmentManager());
        toggleOverlay(false);
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateReceiver, filter);
    }

    /**
     * Highlights the single button whose option id matches and gives every other button the normal
     * text color and icon. An id that no button has, such as -1, leaves all buttons unselected.
     * Missing title or image views are skipped.
     */
    private void selectButtonForOption(int optionId) {
        for (View button : buttonsOptions.keySet()) {
            DrawerRowObject buttonOption = buttonsOptions.get(button);
            TextView title = (TextView) button.findViewById(R.id.menu_button_text);
            ImageView image = (ImageView) button.findViewById(R.id.menu_button_image);

            if (buttonOption.getOptionId() == optionId) {
                button.setSelected(true);
                if (title != null)
                    title.setTextColor(getResources().getColor(R.color.tablet_center_menu_text_sel));
                if (image != null)
                    image.setImageResource(buttonOption.getImageSelectedId());
            } else {
                button.setSelected(false);
                if (title != null)
                    title.setTextColor(getResources().getColor(R.color.tablet_center_menu_text));
                if (image != null)
                    image.setImageResource(buttonOption.getImageId());
            }
        }
    }

    /**
     * Builds the menu in a fixed order: Home; then Bundled music and Radios for the music app, or
     * Radios menu and Podcasts otherwise; then Tops, Favorites and Preferences. That makes six
     * buttons either way. Each button is inflated from the same layout, gets the shared click
     * listener and is recorded in buttonsOptions.
     */
    private void setupMenuButtons() {
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup buttonContainer = (ViewGroup) findViewById(R.id.tablet_central_menu_button_container);

        ArrayList<DrawerRowObject> options = new ArrayList<>();

        options.add(new DrawerRowObject(NavigationManager.OPTION_HOME, R.string.trans_drawer_home, R.drawable.drawer_icon_home, R.drawable.drawer_icon_home_sel));

        if (VersionManager.getInstance().isMusicApp()) {
            options.add(new DrawerRowObject(NavigationManager.OPTION_BUNDLED_MUSICS, R.string.trans_drawer_bundled_music, R.drawable.drawer_icon_songs, R.drawable.drawer_icon_songs_sel));
            options.add(new DrawerRowObject(NavigationManager.OPTION_RADIOS, R.string.trans_drawer_radios, R.drawable.drawer_icon_radios, R.drawable.drawer_icon_radios_sel));
        } else {
            options.add(new DrawerRowObject(NavigationManager.OPTION_RADIOS_MENU, R.string.trans_drawer_radios, R.drawable.drawer_icon_radios, R.drawable.drawer_icon_radios_sel));
            options.add(new DrawerRowObject(NavigationManager.OPTION_PODCASTS, R.string.trans_drawer_podcasts, R.drawable.drawer_icon_podcasts, R.drawable.drawer_icon_podcasts_sel));
        }

        options.add(new DrawerRowObject(NavigationManager.OPTION_TOPS, R.string.trans_drawer_tops, R.drawable.drawer_icon_tops, R.drawable.drawer_icon_tops_sel));
        options.add(new DrawerRowObject(NavigationManager.OPTION_FAVORITES, R.string.trans_drawer_favs, R.drawable.drawer_icon_favs, R.drawable.drawer_icon_favs_sel));
        options.add(new DrawerRowObject(NavigationManager.OPTION_PREFERENCES, R.string.trans_drawer_prefs, R.drawable.drawer_icon_prefs, R.drawable.drawer_icon_prefs_sel));

        for (DrawerRowObject option : options) {
            // Inflated with attachToRoot false so the returned view is the button itself rather
            // than the container; addView below attaches it once.
            View buttonView = inflater.inflate(R.layout.tablet_central_menu_button_layout, buttonContainer, false);
            TextView title = (TextView) buttonView.findViewById(R.id.menu_button_text);
            if (title != null)
                title.setText(option.getTitleId());
            ImageView image = (ImageView) buttonView.findViewById(R.id.menu_button_image);
            if (image != null)
                image.setImageResource(option.getImageId());
            buttonContainer.addView(buttonView);
            buttonView.setOnClickListener(mOnClickListener);
            buttonsOptions.put(buttonView, option);
        }
    }

    private void setupViews() {
        mOverlay = findViewById(R.id.tablet_container_secondary_overlay);
        if (mOverlay != null)
            mOverlay.setOnClickListener(mOnClickListener);

        mSearchButton = (ImageButton) findViewById(R.id.tablet_search_button);
        if (mSearchButton != null)
            mSearchButton.setOnClickListener(mOnClickListener);

        mSearchText = (EditText) findViewById(R.id.tablet_search_text);
        mSearchBackground = findViewById(R.id.tablet_search_text_bg);
    }

    /**
     * Shows the content for a menu option. Picking the current secondary option again only closes
     * the main content. Home and Favorites go to the secondary container without an overlay and
     * become the new fallback; the other options go to the main container with the overlay shown.
     * For example, with Home as the secondary option, choosing Tops shows TopsEntity in
     * tablet_container, sets mCurrentOption to TOPS and shows the overlay.
     */
    private void showFragmentForOption(int optionId) {
        if (optionId == mCurrentSecondaryOption) {
            closeAllContentFragments(true);
            return;
        }

        VersionManager version = VersionManager.getInstance();

        int container = R.id.tablet_container;
        NavigationEntity entity = null;
        boolean isSecondaryOption = false;

        // Country filter passed to the entities that take one.
        CountryObject defaultCountry = Preferences.getDefaultCountry();
        // Depending on VersionManager, some options also open a conversion dialog on top of the
        // content they show.
        switch (optionId) {
            case NavigationManager.OPTION_HOME:
                AnalyticsManager.getInstance().reportScreenView("HOME");
                container = R.id.tablet_container_secondary;
                isSecondaryOption = true;

                entity = FavoriteTabsEntity.Factory.createTabletHomeEntity(this, container, R.id.tablet_container);
                entity.setFilters(null, defaultCountry);
                break;
            case NavigationManager.OPTION_RADIOS:
                AnalyticsManager.getInstance().reportScreenView("RADIOS");
                entity = new RadioEntity(this, container);

                if (version.shouldShowDialogOnRadios()) {
                    VersionManager.getInstance().showConversionDialog(this, false);
                }
                break;
            case NavigationManager.OPTION_PODCASTS:
                if (version.isPodcastAvailable()) {
                    AnalyticsManager.getInstance().reportScreenView("PODCASTS");
                    entity = new PodcastEntity(this, container);
                    // Podcasts chain to an episode entity in the same container, set as the list's
                    // next entity.
                    NavigationEntity secondaryEntity = new PodcastEpisodeEntity(this, container);
                    entity.setNextEntity(secondaryEntity);
                    entity.setFilters(null, defaultCountry);
                    if (version.shouldShowDialogOnPodcasts()) {
                        VersionManager.getInstance().showConversionDialog(this, false);
                    }
                } else {
                    // When podcasts are unavailable, only the conversion dialog is shown, called
                    // with true rather than false. The main content is closed, so nothing new
                    // appears and the selection falls back to the secondary option.
                    VersionManager.getInstance().showConversionDialog(this, true);
                    closeAllContentFragments(true);
                    return;
                }
                break;
            case NavigationManager.OPTION_TOPS:
                AnalyticsManager.getInstance().reportScreenView("TOPS");
                entity = new TopsEntity(this, container);
                entity.setFilters(null, defaultCountry);
                if (version.shouldShowDialogOnTops()) {
                    VersionManager.getInstance().showConversionDialog(this, false);
                }
                break;
            case NavigationManager.OPTION_FAVORITES:
                AnalyticsManager.getInstance().reportScreenView("FAVORITES");
                container = R.id.tablet_container_secondary;
                isSecondaryOption = true;
                entity = FavoriteTabsEntity.Factory.createFavoritesEntity(this, container, R.id.tablet_container);
                break;
            case NavigationManager.OPTION_PREFERENCES:
                AnalyticsManager.getInstance().reportScreenView("PREFERENCES");
                container = R.id.tablet_container;
                entity = new PreferencesEntity(this, container);
                break;
            case NavigationManager.OPTION_BUNDLED_MUSICS:
                AnalyticsManager.getInstance().reportScreenView("APP_SONGS");
                entity = new BundledMusicEntity(this, container);
                break;
            case NavigationManager.OPTION_RADIOS_MENU:
                AnalyticsManager.getInstance().reportScreenView("RADIOS");
                entity = new RadiosMenuEntity(this, container);
                entity.setFilters(null, defaultCountry);

                if (version.shouldShowDialogOnRadios()) {
                    VersionManager.getInstance().showConversionDialog(this, false);
                }
                break;
        }

        // Option ids without a case leave entity null, so nothing changes.
        if (entity != null) {
            // Main-container options replace what is shown there; secondary options are passed
            // replace false. The back stack is cleared before either is shown.
            boolean replace = !isSecondaryOption;

            NavigationManager.getInstance().clearBackstack(getSupportFragmentManager());
            NavigationManager.getInstance().showFragment(getSupportFragmentManager(), entity, optionId, replace);
            mCurrentOption = optionId;
            if (isSecondaryOption) {
                mCurrentSecondaryOption = optionId;
                toggleOverlay(false);
            } else {
                toggleOverlay(true);
            }

            selectButtonForOption(mCurrentOption);
        }
    }

    private void toggleOverlay(boolean show) {
        if (mOverlay != null)
            mOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens or closes the search list, and does nothing if any search view is missing from the
     * layout. Opening first closes the main content with reset and shows the overlay, field and
     * background. It then attaches the watcher, shows a new SearchEntity in
     * tablet_search_container animated from the top, and loads it with the stored query. Closing
     * clears the back stack without changing the selection, hides the views and keyboard, and
     * closes the search entity.
     */
    private void toggleSearchFragment(boolean show) {
        if (mSearchButton == null || mSearchText == null || mSearchBackground == null)
            return;

        if (show) {
            closeAllContentFragments(true);
            mSearchButton.setSelected(true);
            toggleOverlay(true);

            mSearchText.setVisibility(View.VISIBLE);
            mSearchText.addTextChangedListener(mSearchTextChangedListener);
            mSearchBackground.setVisibility(View.VISIBLE);
            mSearchEntity = new SearchEntity(this, R.id.tablet_search_container);
            mSearchFragment = (NavigationListFragment) NavigationManager.getInstance().showFragment(getSupportFragmentManager(), mSearchEntity, -1, true, NavigationManager.ANIMATE_FROM_TOP);
            mSearchEntity.setSearchString(mSearchString);
            mSearchFragment.forceReload();
        } else {
            closeAllContentFragments(false);
            toggleOverlay(false);
            mSearchButton.setSelected(false);
            // The watcher is removed before the text is cleared, so setText("") neither reloads
            // the list nor erases mSearchString.
            mSearchText.removeTextChangedListener(mSearchTextChangedListener);
            mSearchText.setText("");
            mSearchText.setVisibility(View.GONE);
            mSearchBackground.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
            if (mSearchEntity != null)
                mSearchEntity.close(null);
        }
    }

    private void unregisterReceivers() {
        unregisterReceiver(mNetworkStateReceiver);
    }
}
