/*
 * Opens MainActivity and picks each drawer item in turn. For each screen it prints the action bar
 * title and every non-empty visible text under the container. It asserts nothing, so it only
 * reports what the screens show.
 */
package cz.obdalia.porter.blegui;

import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.obdalia.porter.secamcctv.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (see README): opens MainActivity, picks each drawer item in turn and prints the
 * screen's title and the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AppCompatActivity activity = Robolectric.setupActivity(MainActivity.class);
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            // Idles the main looper so the item's screen change has run before the title and views
            // are read.
            shadowOf(activity.getMainLooper()).idle();
            System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
            print(activity.findViewById(R.id.container));
        }
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE is skipped along with its whole
     * subtree, and an empty TextView prints nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // An AdapterView's rows are built from its adapter with getView(i, null, list), so every
        // row the adapter holds is printed, not only attached children. The else keeps its
        // children from being walked as well.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                print(list.getAdapter().getView(i, null, list));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
