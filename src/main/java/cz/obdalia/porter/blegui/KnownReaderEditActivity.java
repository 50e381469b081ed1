/*
 * Edits the settings of one reader named by a MAC address passed in the launching intent: its
 * name, auto-open, and whether to use the default signal strength threshold or a custom one.
 * onCreate finds the views, sets the seek bar range and listeners, then loads the reader from
 * ReaderDatabase or creates one, and copies it into the views. The save action copies the form
 * back into the reader and stores it only when the trimmed name is not empty; only then does the
 * activity finish. The seek bar works with an offset of 5, so its progress of 0 to 45 maps to
 * thresholds of 5 to 50.
 */
package cz.obdalia.porter.blegui;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cz.obdalia.porter.blegui.model.Reader;
import cz.obdalia.porter.blegui.model.ReaderDatabase;
import cz.obdalia.porter.secamcctv.R;

public class KnownReaderEditActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Returns true only when the reader was stored. The menu handler finishes the activity only in
     * that case, so an empty name leaves the form open with a toast.
     */
    public boolean saveReader() {

        boolean result = false;
        // The form is copied into the reader before the name check, so the reader object holds the
        // edited values even when saving is refused.
        readFormIntoReader();

        if (reader.getName() != null && !reader.getName().isEmpty()) {
            // The same call stores both new readers and readers that were already known.
            readerStore.addReader(reader);
            result = true;
        } else {
            Toast.makeText(this, R.string.errorEmptyReaderName, Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    /**
     * The two switches only change which controls are enabled, and the seek bar listener only
     * updates the number beside it. The reader itself changes only in readFormIntoReader, at save
     * time.
     */
    private void setupListeners() {

        autoOpenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateEnabledStates();
            }
        });

        useDefaultThresholdSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateEnabledStates();
            }
        });

        signalThresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the real threshold rather than the raw progress: a progress of 25 is
                // displayed as 30.
                signalThresholdValue.setText(String.valueOf(progress + 5));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Nothing to do
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Nothing to do
            }
        });
    }

    private void populateViews() {
        readerMacView.setText(reader.getMacAddress());
        readerNameEdit.setText(reader.getName());
        autoOpenSwitch.setChecked(reader.isAutoOpenEnabled());
        useDefaultThresholdSwitch.setChecked(reader.isUseDefaultSignalStrengthThreshold());
        // This is the inverse of the offset: a threshold of 30 becomes a progress of 25.
        signalThresholdSeekBar.setProgress(reader.getSignalStrengthThreshold() - 5);
        // The label shows the stored value directly, so it matches progress plus 5 only while the
        // threshold lies between 5 and 50.
        signalThresholdValue.setText(String.valueOf(reader.getSignalStrengthThreshold()));
        // Runs last so the enabled states follow the switch values set just above.
        updateEnabledStates();
    }

    private void readFormIntoReader() {

        // The name is trimmed, so a name of only spaces counts as empty in saveReader.
        reader.setName(readerNameEdit.getText().toString().trim());
        reader.setAutoOpenEnabled(autoOpenSwitch.isChecked());
        reader.setUseDefaultSignalStrengthThreshold(useDefaultThresholdSwitch.isChecked());
        // The seek bar value is saved even while the default-threshold switch is on and the seek
        // bar is disabled.
        reader.setSignalStrengthThreshold(signalThresholdSeekBar.getProgress() + 5);
    }

    /**
     * The default-threshold controls depend only on auto-open. The custom threshold controls also
     * need the default switch off. For example, auto-open on with the default on enables the
     * switch but disables the seek bar.
     */
    private void updateEnabledStates() {
        boolean isEnabled = autoOpenSwitch.isChecked();
        useDefaultThresholdLabel.setEnabled(isEnabled);
        useDefaultThresholdSwitch.setEnabled(isEnabled);

        isEnabled = isEnabled && !useDefaultThresholdSwitch.isChecked();
        signalThresholdLabel.setEnabled(isEnabled);
        signalThresholdSeekBar.setEnabled(isEnabled);
        signalThresholdValue.setEnabled(isEnabled);
    }

    private TextView readerMacView;

    private EditText readerNameEdit;

    private Switch autoOpenSwitch;

    private TextView useDefaultThresholdLabel;

    private Switch useDefaultThresholdSwitch;

    private TextView signalThresholdLabel;

    private SeekBar signalThresholdSeekBar;

    private TextView signalThresholdValue;

    private ReaderDatabase readerStore;

    private Reader reader;

    private boolean isNewReader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_known_reader_edit);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        readerMacView = (TextView) findViewById(R.id.textViewReaderMac);
        readerNameEdit = (EditText) findViewById(R.id.editReaderName);
        autoOpenSwitch = (Switch) findViewById(R.id.checkAutoOpenEnabled);
        useDefaultThresholdLabel = (TextView) findViewById(R.id.textViewUseDefaultSignalStrengthThresholdLabel);
        useDefaultThresholdSwitch = (Switch) findViewById(R.id.checkUseDefaultSignalStrengthThreshold);
        signalThresholdLabel = (TextView) findViewById(R.id.textViewSignalStrengthThresholdLabel);
        signalThresholdSeekBar = (SeekBar) findViewById(R.id.seekBarSignalStrengthThreshold);
        signalThresholdValue = (TextView) findViewById(R.id.textViewSignalStrengthThreshold);

        // A maximum of 45 plus the offset of 5 gives thresholds from 5 to 50.
        signalThresholdSeekBar.setMax(45);

        // The listeners are attached before populateViews, so its setChecked and setProgress calls
        // fire them and refresh the value label and enabled states.
        setupListeners();

        Bundle extras = getIntent().getExtras();
        String readerMac = extras.getString("paramMacAddress");

        // finish only schedules the close, so the rest of onCreate still runs.
        if (readerMac == null) {
            this.finish();
        }

        readerStore = new ReaderDatabase(this.getApplicationContext());
        reader = readerStore.findByMacAddress(readerMac);
        isNewReader = reader == null;

        if (isNewReader) {
            // A reader not yet in the database starts with an empty name and the threshold from
            // the shared preference, which is 30 when the preference is unset.
            reader = new Reader(readerMac, "", false, true, PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_auto_open_default_signal_threshold", 30));
        }

        populateViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        this.getMenuInflater().inflate(R.menu.only_save_action, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // The null check, together with clearing the field, keeps close from running twice.
        if (readerStore != null) {
            readerStore.close();
            readerStore = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {

            case R.id.action_save:
                // The save item counts as handled whether or not saving succeeded, so the event is
                // consumed in both cases.
                if (saveReader()) {
                    this.finish();
                }
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
