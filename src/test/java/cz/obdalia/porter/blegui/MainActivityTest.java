/*
 * Checks MainActivity's drawer. Each item puts its fragment into the container and sets the action
 * bar title. Back returns to SendIdFragment without finishing the activity, and the chosen screen
 * survives recreation. select is also used by the other screen tests in this package.
 */
package cz.obdalia.porter.blegui;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cz.obdalia.porter.secamcctv.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static void select(MainActivity activity, int itemId) {
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.navigation_view);
        navigation.getMenu().performIdentifierAction(itemId, 0);
        // Runs the fragment transaction at once, so the new fragment is in the container when
        // select returns.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void drawerSwapsScreensAndKeepsTheChoice() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(shown(activity) instanceof SendIdFragment);
        assertEquals("Available doors", activity.getSupportActionBar().getTitle());

        // Three arrays matched by index: the drawer item, the fragment class it must show and the
        // title it must set.
        int[] items = {R.id.drawer_my_doors, R.id.drawer_credentials, R.id.drawer_settings, R.id.drawer_about};
        Class<?>[] screens = {KnownReadersListFragment.class, CredentialsListFragment.class,
                SettingsFragment.class, AboutFragment.class};
        String[] titles = {"My doors", "Credentials", "Settings", "About"};
        for (int i = 0; i < items.length; i++) {
            select(activity, items[i]);
            assertEquals(screens[i], shown(activity).getClass());
            assertEquals(titles[i], activity.getSupportActionBar().getTitle());
        }

        // Back from About leads to SendIdFragment, not to Settings before it, and the activity
        // stays open.
        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(activity) instanceof SendIdFragment);
        assertEquals("Available doors", activity.getSupportActionBar().getTitle());
        assertFalse(activity.isFinishing());

        select(activity, R.id.drawer_credentials);
        // recreate builds a new activity instance, which must still show Credentials with its
        // title.
        activity = controller.recreate().get();
        assertTrue(shown(activity) instanceof CredentialsListFragment);
        assertEquals("Credentials", activity.getSupportActionBar().getTitle());
    }
}
