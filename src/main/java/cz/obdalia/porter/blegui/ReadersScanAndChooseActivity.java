package cz.obdalia.porter.blegui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import cz.obdalia.porter.secamcctv.R;

/**
 * Hosts the scan fragment and returns the chosen reader's MAC address to the activity that started
 * it.
 */
public class ReadersScanAndChooseActivity extends android.support.v7.app.AppCompatActivity implements ReadersScanAndChooseFragment.OnReaderSelectedListener {

    /**
     * When fragment reports selected reader, its address is returned as activity result.
     *
     * @param readerAddress MAC address of reader.
     */
    @Override
    public void onReaderSelected(String readerAddress) {

        Intent intent = new Intent();
        // Callers read the address under this key together with RESULT_OK. Leaving without a
        // choice sets no result here.
        intent.putExtra("RESULT_READER_ADDRESS", readerAddress);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_readers_scan_and_choose);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Looked up from the layout. It stays null if the layout holds no fragment with that id,
        // and forwarding is then skipped.
        scanFragment = getSupportFragmentManager().findFragmentById(R.id.readersScanAndChooseFragment);
    }

    /**
     * Call superclass and then pass request to fragment.
     *
     * @param requestCode  Request code created in fragment code.
     * @param permissions  Permissions requested.
     * @param grantResults States of permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(scanFragment != null) {
            // The location permission request code is handled only inside the fragment, so results
            // are passed on to it.
            scanFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Scan fragment.
     */
    private Fragment scanFragment;
}
