/*
 * Builds on ReadersScanAndChooseFragment. When a scanned reader is chosen, the scan stops, a
 * cancelable progress dialog opens and an IdSendWorker sends the ID to that reader's address. The
 * worker reports through an IdSendCallback whose methods post their UI work to a Handler made in
 * onCreate: they update the dialog message, show toasts for the PIN check and final status, and
 * dismiss the dialog when done. If the reader asks for a PIN, BlePinActivity is started and its
 * answer goes back to the worker through sendPin or cancelPin. progressDialog doubles as a busy
 * flag, cleared on finish, on cancel and in onDestroy.
 */
package cz.obdalia.porter.blegui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import cz.obdalia.porter.IdSendCallback;
import cz.obdalia.porter.IdSendWorker;
import cz.obdalia.porter.TransferStatus;
import cz.obdalia.porter.blegui.model.ScannedDevice;
import cz.obdalia.porter.secamcctv.R;

import java.util.Arrays;

public class SendIdFragment extends ReadersScanAndChooseFragment {

    /**
     * Created in onCreate, so it is bound to that thread's looper. Every worker callback posts its
     * UI work through it.
     */
    private Handler handler;
    /**
     * Non-null while a send is running. startSendingId will not start another until it is back to
     * null.
     */
    private ProgressDialog progressDialog;
    private IdSendWorker sender;

    /**
     * The UI updates in these callbacks go through handler, which is created in onCreate(Bundle). The
     * worker must not call back before then.
     */
    private IdSendCallback sendIdListener = new IdSendCallback() {

        @Override
        public void onSendingId() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.setMessage(SendIdFragment.this.getString(R.string.progress_sending_id));
                    }
                }
            });
        }

        @Override
        public void onPinRequested(final String location) {
            // Only setScanOnResume is posted to the handler. The PIN activity is started directly
            // from the calling thread.
            final Activity activity = getActivity();
            if (activity != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setScanOnResume(false);
                    }
                });

                Intent requestIntent = new Intent(activity, BlePinActivity.class);
                // FLAG_ACTIVITY_SINGLE_TOP reuses a BlePinActivity already on top instead of
                // stacking a second one.
                requestIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                requestIntent.putExtra("PIN_FOR_LOCATION", location);
                // The answer is handled in onActivityResult(int, int, Intent) under code 2.
                SendIdFragment.this.startActivityForResult(requestIntent, 2);
            }
        }

        @Override
        public void onPinResult(final boolean good) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (good) {
                        showToast(R.string.toast_pin_ok);
                    }
                    else {
                        showToast(R.string.toast_pin_bad);
                    }
                }
            });
        }

        @Override
        public void onFinished() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The null check covers a dialog already cleared by the cancel listener or by
                    // onDestroy.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            });
        }

        @Override
        public void onResult(final TransferStatus status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int msg;
                    // Each listed status has its own toast, and any status not listed falls
                    // through to the generic failure toast.
                    switch (status) {
                        case OK:
                            msg = R.string.toast_sending_id_success;
                            break;
                        case ERROR_UNKNOWN_LOCATION:
                            msg = R.string.toast_unknown_system_id;
                            break;
                        case ERROR_WRONG_KEY:
                            msg = R.string.toast_wrong_porter_key;
                            break;
                        default:
                            msg = R.string.toast_sending_id_failed;
                    }
                    showToast(msg);
                }
            });
        }
    };

    private DialogInterface.OnCancelListener progressCancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the field first lets a new send start, and makes onFinished
                            // skip dismissing a dialog that is already gone.
                            progressDialog = null;
                            sender.cancel();
                        }
                    });
                }
            };

    public static SendIdFragment newInstance() {
        SendIdFragment fragment = new SendIdFragment();
        fragment.setScanDuration(500);
        fragment.setReportOnStop(true);
        return fragment;
    }

    private void startSendingId(final String location) {
        // A second selection while a send is running is ignored, because progressDialog is still
        // set.
        if (progressDialog == null && !isDetached()) {
            stopScan();

            final Activity activity = getActivity();
            if (activity != null) {
                String title = getString(R.string.sending_id_progress_title);
                String msg = getString(R.string.progress_connecting);
                // Indeterminate and cancelable. Backing out goes through progressCancelListener,
                // which cancels the worker.
                progressDialog = ProgressDialog.show(
                        activity, title, msg, true, true, progressCancelListener);

                // The worker is created on the first send and reused after that. It is closed in
                // onDestroy() but not set to null.
                if (sender == null) {
                    sender = new IdSendWorker(getActivity().getApplicationContext(), getBluetoothAdapter(), sendIdListener);
                }

                // The location here is the chosen reader's address, passed in from selectReader.
                sender.sendId(location);
            }
        }
    }

    private void showToast(int msgId) {
        final Activity activity = getActivity();
        if (activity != null) {
            Toast toast = Toast.makeText(activity, msgId, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result for code 2 ends in one worker call: sendPin for a non-zero PIN, otherwise
        // cancelPin. For example, RESULT_OK with 1234 sends 1234, while RESULT_OK with 0 or no
        // extra, or any other result code, cancels.
        switch (requestCode) {
            case 2:
                if (resultCode == BlePinActivity.RESULT_OK) {
                    // A missing RESULT_PIN reads as 0, and 0 is treated as no PIN.
                    int pin = data.getIntExtra("RESULT_PIN", 0);
                    if (pin != 0) {
                        sender.sendPin(pin);
                        Log.d("ReadersScanFragment", "Sending pin " + pin);
                    }
                    else {
                        sender.cancelPin();
                        Log.d("ReadersScanFragment", "Pin request canceled");
                    }
                }
                else {
                    sender.cancelPin();
                    Log.d("ReadersScanFragment", "Pin request canceled");
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        handler = new Handler();
    }

    /**
     * Overridden with an empty body, so no activity listener is attached here.
     */
    @Override
    protected void attachListener(Activity activity) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.readers_scan_and_open, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.action_ble_calibration:
                Intent calibIntent = new Intent(getActivity(), CalibrationActivity.class);
                startActivity(calibIntent);
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissed here so the dialog does not outlive the fragment.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (sender != null) {
            sender.close();
        }
    }

    @Override
    protected void selectReader(ScannedDevice reader) {
        // The reader's address serves as the location handed to the worker.
        startSendingId(reader.getAddress());
    }

    @Override
    protected void onReadersScanned(ScannedDevice[] values) {
        // Sorts the scanned array in place with RssiComparator. Nothing else is done with the scan
        // result here.
        Arrays.sort(values, new ScannedDevice.RssiComparator());
    }
}
