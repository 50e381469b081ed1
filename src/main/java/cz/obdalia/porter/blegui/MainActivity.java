/*
 * Hosts the app's screens in one container and switches between them from a navigation drawer.
 * onCreate sets up the toolbar and drawer toggle, restores or defaults the selected drawer item,
 * shows its fragment and starts BleProximityService. selectDrawerItem maps a menu id to a new
 * fragment instance, records the id and replaces the container. Back navigation and saved state
 * both rely on that recorded id. Permission results are passed to the current fragment, so a
 * fragment can handle the results of requests made through this activity.
 */
package cz.obdalia.porter.blegui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import cz.obdalia.porter.secamcctv.R;

/**
 * Main activity consisting of drawer layout, toolbar and
 * frame layout for displaying current fragment.
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Setups drawer toggle and navigation view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Load preferences xml only first time
        android.support.v7.preference.PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        // Sync the drawer toggle state once the layout is ready
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        drawerLayout.setDrawerListener(drawerToggle);

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                selectDrawerItem(menuItem);
                return true;
            }
        });

        // After recreation the saved id is used, falling back to the available-doors item if it is
        // missing. A first launch always starts on that item.
        if(savedInstanceState != null) {
            selectedMenuItemId = savedInstanceState.getInt(SAVED_SELECTED_MENU_ITEM_KEY, R.id.drawer_available_doors);
            Log.d(TAG, "Restoring drawer state");
        } else {
            selectedMenuItemId = R.id.drawer_available_doors;
            Log.d(TAG, "Initiating drawer state");
        }
        // This runs on every create, including recreation, so a fresh fragment instance replaces
        // whatever the fragment manager restored into the container.
        selectDrawerItem(navigationView.getMenu().findItem(selectedMenuItemId));

        // The service is started on every onCreate. Starting a service that is already running
        // only delivers another start request.
        this.startService(new Intent(this, BleProximityService.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first chance so the home icon opens and closes the drawer. Items it
        // does not consume fall through to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Change fragment, according to item selected from drawer menu.
     *
     * @param menuItem - menu item element selected.
     */
    private void selectDrawerItem(MenuItem menuItem) {
        menuItem.setChecked(true);

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(menuItem.getTitle());
        }

        // Cleared before the switch so that an id the switch does not know leaves the fragment
        // null. The container, the recorded id and the open drawer are then left unchanged,
        // although the item is already checked and titled.
        currentFragment = null;
        switch (menuItem.getItemId()) {
            case R.id.drawer_available_doors:
                currentFragment = SendIdFragment.newInstance();
                break;
            case R.id.drawer_my_doors:
                currentFragment = KnownReadersListFragment.newInstance();
                break;
            case R.id.drawer_credentials:
                currentFragment = CredentialsListFragment.newInstance();
                break;
            case R.id.drawer_settings:
                currentFragment = SettingsFragment.newInstance();
                break;
            case R.id.drawer_about:
                currentFragment = AboutFragment.newInstance();
                break;
        }

        if(currentFragment != null) {
            selectedMenuItemId = menuItem.getItemId();
            // commit schedules the replacement, so the new fragment is attached after this method
            // returns.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Pass result to displayed fragment, if any.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the fragment created by the last successful selectDrawerItem receives results.
        if(currentFragment != null) {
            currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Back button pressed. If currently displayed fragment isn't default, move to default fragment,
     * otherwise do default behaviour.
     */
    @Override
    public void onBackPressed() {
        // Back from any other screen returns to the available-doors screen. Only from that screen
        // does the default back behaviour run.
        if(selectedMenuItemId != R.id.drawer_available_doors) {
            selectedMenuItemId = R.id.drawer_available_doors;

            selectDrawerItem(((NavigationView) findViewById(R.id.navigation_view)).getMenu().findItem(selectedMenuItemId));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so that onCreate can reselect the same screen after recreation.
        outState.putInt(SAVED_SELECTED_MENU_ITEM_KEY, selectedMenuItemId);
        Log.d(TAG, "Saving drawer state");
        super.onSaveInstanceState(outState);
    }

    /**
     * Drawer toggle.
     */
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;

    /**
     * Fragment drawer container.
     */
    private DrawerLayout drawerLayout;

    /**
     * Currently active menu item.
     */
    private int selectedMenuItemId;

    private Fragment currentFragment;

    private final static String TAG = "MainActivity";

    private final static String SAVED_SELECTED_MENU_ITEM_KEY = "savedSelectedMenuItem";
}
