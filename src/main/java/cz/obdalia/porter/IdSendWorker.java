package cz.obdalia.porter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cz.obdalia.framing.FrameCodec;
import cz.obdalia.framing.MldpConnection;
import cz.obdalia.framing.MldpListener;

/**
 * Sends the stored credential to a door reader over BLE. Every message either way is one
 * FrameCodec frame. The reader speaks first with its location id; the credential stored for it
 * then answers the reader's requests through PatronCommunicator, as CardEmulationService does over
 * NFC. One exchange runs at a time and ends with a disconnect and one onFinished().
 */
public class IdSendWorker {

    private static final String TAG = IdSendWorker.class.getSimpleName();

    private static final byte[] STATUS_OK = { (byte)0x90, 0x00 };

    private final Context context;
    private final BluetoothAdapter adapter;
    private final IdSendCallback callback;
    private final FrameCodec codec = new FrameCodec();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MldpConnection connection;
    private PatronCommunicator communicator;
    private boolean closed;
    private boolean pinSendRequested;
    private int pin;

    private final MldpListener mldpListener = new MldpListener() {
        @Override
        public void onStatus(MldpConnection source, int status) {
            synchronized (IdSendWorker.this) {
                // Our own disconnect has already ended the exchange, so only a link lost on its
                // own gets here.
                if (source == connection) {
                    Log.d(TAG, "Link ended with status " + status);
                    fail(TransferStatus.ERROR_COMMUNICATION_FAILED);
                }
            }
        }

        @Override
        public void onReady(MldpConnection source) {
            synchronized (IdSendWorker.this) {
                if (source == connection) {
                    callback.onSendingId();
                }
            }
        }

        @Override
        public void onData(MldpConnection source, byte[] data) {
            synchronized (IdSendWorker.this) {
                if (source != connection) {
                    return;
                }
                try {
                    codec.feed(data);
                    if (codec.isDataReady()) {
                        byte[] message = codec.getData();
                        codec.reset();
                        handleMessage(message);
                    }
                } catch (FrameCodec.FrameException e) {
                    Log.d(TAG, "Bad frame: " + e.getMessage());
                    fail(TransferStatus.ERROR_COMMUNICATION_FAILED);
                } catch (PatronCommunicator.BadKeyException e) {
                    fail(TransferStatus.ERROR_WRONG_KEY);
                } catch (PatronCommunicator.ProtocolException e) {
                    fail(TransferStatus.ERROR_COMMUNICATION_FAILED);
                }
            }
        }
    };

    public IdSendWorker(Context context, BluetoothAdapter adapter, IdSendCallback callback) {
        this.context = context;
        this.adapter = adapter;
        this.callback = callback;
    }

    /**
     * Connects to the reader at the address and sends it the credential stored for its location.
     * An exchange still running is ended first.
     */
    public synchronized void sendId(String address) {
        if (closed) {
            return;
        }
        end();
        callback.onStart();
        codec.reset();
        pinSendRequested = false;
        pin = 0;
        connection = new MldpConnection(adapter);
        connection.connect(context, address, mldpListener);
    }

    private void handleMessage(byte[] message) throws PatronCommunicator.ProtocolException {
        if (communicator == null) {
            // The reader's first message is its location id.
            if (message.length != 8) {
                fail(TransferStatus.ERROR_COMMUNICATION_FAILED);
                return;
            }
            CredentialDatabase database = new CredentialDatabase(context);
            Credential credential;
            try {
                credential = database.findByLocId(message);
            } finally {
                database.close();
            }
            if (credential == null) {
                fail(TransferStatus.ERROR_UNKNOWN_LOCATION);
                return;
            }
            communicator = new PatronCommunicator(credential);
            write(STATUS_OK);
            return;
        }

        PatronCommunicator.ProtocolState state = communicator.processMessage(message);
        // Every state but a PIN send request has a response to go back at once.
        write(communicator.getResponse());
        switch (state) {
            case CARD_SENT:
                callback.onResult(TransferStatus.OK);
                end();
                break;

            case PIN_INSERT_REQUEST:
                callback.onPinRequested(communicator.getCredential().getLocation());
                break;

            case PIN_SEND_REQUEST:
                // Answered as soon as sendPin has given the PIN.
                pinSendRequested = true;
                if (pin != 0) {
                    sendPinCommand();
                }
                break;

            case PIN_OK:
            case PIN_BAD:
                callback.onPinResult(state == PatronCommunicator.ProtocolState.PIN_OK);
                end();
                break;

            default:
                break;
        }
    }

    private void sendPinCommand() {
        pinSendRequested = false;
        write(communicator.buildPinCommand(pin));
    }

    private void write(byte[] data) {
        if (data != null) {
            connection.write(codec.encode(data));
        }
    }

    /**
     * Gives the PIN the reader asked for in onPinRequested.
     */
    public synchronized void sendPin(int pin) {
        if (communicator != null) {
            this.pin = pin;
            if (pinSendRequested) {
                sendPinCommand();
            }
        }
    }

    /**
     * No PIN is given: the exchange ends.
     */
    public synchronized void cancelPin() {
        end();
    }

    public synchronized void cancel() {
        end();
    }

    public synchronized void disconnect() {
        end();
    }

    public synchronized boolean isConnected() {
        return connection != null;
    }

    /**
     * Ends any exchange; no later sendId starts one.
     */
    public synchronized void close() {
        closed = true;
        end();
    }

    private void fail(TransferStatus status) {
        callback.onResult(status);
        end();
    }

    private void end() {
        MldpConnection ending = connection;
        if (ending != null) {
            // Cleared first, so the status that disconnect reports is not taken as a lost link.
            connection = null;
            communicator = null;
            ending.disconnect();
            // Posted, so it runs after what the callback has posted to the main thread in
            // onResult.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinished();
                }
            });
        }
    }
}
