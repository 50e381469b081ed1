/*
 * Shows a fixed list of label and value pairs: the app name, a version string, and whether the
 * device supports BLE and NFC host card emulation. onCreateView inflates the layout and keeps the
 * list view. onActivityCreated then builds the items from string resources and the two device
 * checks, and binds them through an adapter that fills a two-text row for each item. The items are
 * rebuilt on each onActivityCreated call, so the support values reflect the device at that moment.
 */
package cz.obdalia.porter.blegui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.obdalia.porter.blegui.scanner.BleUtils;
import cz.obdalia.porter.secamcctv.R;

import java.util.ArrayList;
import java.util.List;

public class AboutFragment extends Fragment {

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    /**
     * The order of the add calls is the order of the rows on screen. Each support row shows one of
     * the two shared resource texts, chosen by a boolean device check.
     */
    private List<AboutFragment.AboutItem> buildAboutItems(Context context) {

        List<AboutFragment.AboutItem> aboutItems = new ArrayList<>();
        Resources resources = context.getResources();

        String supported = resources.getString(R.string.about_supported);
        String nonSupported = resources.getString(R.string.about_not_supported);

        aboutItems.add(new AboutFragment.AboutItem(resources.getString(R.string.about_app_name_label),
                resources.getString(R.string.app_name)));

        // The version is a literal, so the screen shows exactly this text whatever the installed
        // package reports.
        aboutItems.add(new AboutFragment.AboutItem(resources.getString(R.string.about_version_label), "1.2.6"));

        aboutItems.add(new AboutFragment.AboutItem(resources.getString(R.string.about_ble_support_label),
                BleUtils.isBleSupported(context) ? supported : nonSupported));

        aboutItems.add(new AboutFragment.AboutItem(resources.getString(R.string.about_nfc_hce_support_label),
                DeviceUtils.isNfcHceSupported(context) ? supported : nonSupported));

        return aboutItems;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_about, container, false);
        // Kept in a field because the adapter is attached later, in onActivityCreated, once the
        // activity is available as context for resources and the support checks.
        aboutList = (ListView) v.findViewById(R.id.listAboutItems);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Binding is skipped for a detached fragment, because getActivity is then needed for both
        // the adapter context and the support checks.
        if (!isDetached()) {

            AboutFragment.AboutItemAdapter adapter = new AboutFragment.AboutItemAdapter(getActivity(), buildAboutItems(getActivity()));
            aboutList.setAdapter(adapter);
        }
    }

    static class AboutItem {
        String label;
        String value;

        public AboutItem(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    private class AboutItemAdapter extends ArrayAdapter<AboutFragment.AboutItem> {

        public AboutItemAdapter(Context context, List<AboutFragment.AboutItem> aboutItems) {
            super(context, 0, aboutItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // A null parent means the row's root layout parameters are not applied by the
                // inflater.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_about, null);
            }

            // The two text views are looked up on every call, including for recycled rows, because
            // no holder is cached on the view.
            TextView aboutItemDescription = (TextView) convertView.findViewById(R.id.textAboutItemDescription);
            TextView aboutItemValue = (TextView) convertView.findViewById(R.id.textAboutItemValue);

            // Get the data item for this position
            AboutFragment.AboutItem aboutItem = getItem(position);

            // Populate the data into the template view using the data object
            aboutItemDescription.setText(aboutItem.label);
            aboutItemValue.setText(aboutItem.value);

            // Return the completed view to render on screen
            return convertView;
        }
    }

    private ListView aboutList;
}
