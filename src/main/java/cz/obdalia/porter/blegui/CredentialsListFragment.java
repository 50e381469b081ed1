/*
 * Shows the stored credentials in a list where each row has a delete button, and a floating button
 * opens CredentialEditActivity to add one. The view fields are set in onCreateView and the click
 * handlers in onActivityCreated, so those handlers can use them. The list is rebuilt from the
 * store in onResume(), so entries saved in the editor appear on return. It is also rebuilt after
 * each confirmed deletion. Rows are drawn by an inner FooterAdapter subclass that reuses row views
 * through a tag holder and shares one delete listener across all rows.
 */
package cz.obdalia.porter.blegui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cz.obdalia.porter.Credential;
import cz.obdalia.porter.CredentialDatabase;
import cz.obdalia.porter.blegui.adapter.FooterAdapter;
import cz.obdalia.porter.secamcctv.R;

import java.util.List;

/**
 * Lists stored credentials with a delete button on each row. The store is opened in onAttach(Activity)
 * and closed and set to null in onDestroy(), so setupAdapter only works between those two calls.
 */
public class CredentialsListFragment extends Fragment {

    private FloatingActionButton addButton;
    private ListView credentialsList;
    private CredentialDatabase credentialStore;
    private CredentialsAdapter adapter;

    /**
     * One listener serves the delete button of every row. The credential is found from the clicked
     * view's position at click time, so reused row views still map to the row they currently show.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isDetached()) {
                int pos = credentialsList.getPositionForView(v);
                // Captured as final so the confirm callback removes the credential named in the
                // dialog, even if the adapter has been replaced by then.
                final Credential credential = adapter.getItem(pos);

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setTitle(R.string.deleteCredentialQueryTitle);
                alertBuilder.setMessage(credential.getDescription());
                alertBuilder.setPositiveButton(R.string.deleteQueryOkButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // After removal a new adapter is built, because the old one still holds
                        // the removed credential and would keep showing it.
                        credentialStore.remove(credential);
                        setupAdapter(getActivity());
                    }
                });
                // A null listener just closes the dialog and removes nothing.
                alertBuilder.setNegativeButton(R.string.cancelButtonText, null);
                alertBuilder.show();
            }
        }
    };

    public static CredentialsListFragment newInstance() {
        return new CredentialsListFragment();
    }

    /**
     * Builds a new adapter from a fresh listing instead of updating the old one. This runs after
     * every deletion and from onResume().
     */
    private void setupAdapter(Context context) {
        adapter = new CredentialsAdapter(context, credentialStore.listCredentials());
        credentialsList.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_credentials_list, container, false);
        addButton = (FloatingActionButton) v.findViewById(R.id.fab);
        credentialsList = (ListView) v.findViewById(R.id.credentialsList);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The store gets the application context rather than the activity itself.
        credentialStore = new CredentialDatabase(activity.getApplicationContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The button only opens the editor. A saved credential appears because onResume() rebuilds
        // the adapter when the editor closes.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    Intent editIntent = new Intent(activity, CredentialEditActivity.class);
                    startActivity(editIntent);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            setupAdapter(activity);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (credentialStore != null) {
            credentialStore.close();
            credentialStore = null;
        }
    }

    /**
     * Credential rows come from getItemView. The footer layout handed to the superclass is
     * listfooter_blank.
     */
    private class CredentialsAdapter extends FooterAdapter<Credential> {

        public CredentialsAdapter(Context context, List<Credential> objects) {
            super(context, objects, R.layout.listfooter_blank);
        }

        @Override
        public View getItemView(int pos, View convertView, ViewGroup parent) {
            CredentialViewHolder holder;
            Credential credential = getItem(pos);

            // A view with no tag carries no holder, so a fresh row is inflated instead of casting
            // a missing tag.
            if (convertView == null || convertView.getTag() == null) {
                holder = new CredentialViewHolder();

                convertView = LayoutInflater.from(CredentialsListFragment.this.getContext())
                        .inflate(R.layout.listitem_credential, parent, false);

                holder.description = (TextView) convertView.findViewById(R.id.credentialDescription);
                holder.location = (TextView) convertView.findViewById(R.id.credentialLocation);
                holder.card = (TextView) convertView.findViewById(R.id.credentialCard);

                ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.credentialDeleteButton);
                // Every row gets the same shared listener, and which credential it deletes is
                // worked out when it is clicked.
                deleteButton.setOnClickListener(deleteClickListener);

                convertView.setTag(holder);
            }

            // The holder is read back from the tag on both paths, so the fill code below runs the
            // same way for new and reused rows.
            holder = (CredentialViewHolder) convertView.getTag();
            holder.description.setText(credential.getDescription());
            holder.location.setText(credential.getLocation());
            holder.card.setText(String.valueOf(credential.getCard()));

            return convertView;
        }

        private class CredentialViewHolder {
            TextView description;
            TextView location;
            TextView card;
        }
    }
}
