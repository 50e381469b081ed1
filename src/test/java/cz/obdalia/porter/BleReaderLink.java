package cz.obdalia.porter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a BLE door reader's radio (a device that is not here): it advertises to the phone's scans
 * and, once the phone connects, offers the MLDP service with its data characteristic and
 * notification descriptor. Every message either way is one frame: length, its complement, data,
 * checksum.
 */
public class BleReaderLink {

    private static final UUID SERVICE = UUID.fromString("00035b03-58e6-07dd-021a-08123a000300");
    private static final UUID DATA = UUID.fromString("00035b03-58e6-07dd-021a-08123a000301");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final String address;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic data;
    private BluetoothGattCallback phone;

    public BleReaderLink(BluetoothAdapter adapter, String address, String name) {
        this.adapter = adapter;
        this.address = address;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    public void advertise(int rssi) {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, new byte[0]);
        }
    }

    /** Accepts the phone's latest connection: offers the MLDP service and connects. */
    public void accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        deliverDisconnectsLater();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(data);
        shadowOf(gatt).notifyConnection(address);
    }

    /**
     * Robolectric's gatt reports a disconnect inside disconnect() while still connected, so a
     * phone that disconnects when told it was disconnected recurses. A real stack reports it
     * later, and not at all once the phone has closed the gatt: the reader does the same.
     */
    private void deliverDisconnectsLater() {
        phone = shadowOf(gatt).getGattCallback();
        final Handler handler = new Handler(Looper.getMainLooper());
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt g, final int status, final int state) {
                if (state != BluetoothProfile.STATE_DISCONNECTED) {
                    phone.onConnectionStateChange(g, status, state);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!shadowOf(g).isClosed()) {
                            phone.onConnectionStateChange(g, status, state);
                        }
                    }
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                phone.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                phone.onCharacteristicWrite(g, characteristic, status);
            }
        });
    }

    public int connectionCount() {
        return shadowOf(device).getBluetoothGatts().size();
    }

    public void send(byte[] message) {
        notify(frame(message));
    }

    /** One notification of raw bytes, e.g. part of a frame. */
    public void notify(byte[] bytes) {
        data.setValue(bytes);
        phone.onCharacteristicChanged(gatt, data, bytes);
    }

    /** The message of the last frame the phone wrote. */
    public byte[] received() {
        byte[] frame = shadowOf(gatt).getLatestWrittenBytes();
        int length = frame[0] & 0xFF;
        assertEquals("frame length", length + 3, frame.length);
        assertEquals("length complement", 0, (frame[0] + frame[1]) & 0xFF);
        int sum = 0;
        for (int i = 2; i < frame.length; i++) {
            sum += frame[i];
        }
        assertEquals("checksum", 0, sum & 0xFF);
        return Arrays.copyOfRange(frame, 2, 2 + length);
    }

    /** The reader drops the link. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(address);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public boolean isClosed() {
        return shadowOf(gatt).isClosed();
    }

    public static byte[] frame(byte[] message) {
        byte[] frame = new byte[message.length + 3];
        frame[0] = (byte) message.length;
        frame[1] = (byte) -message.length;
        System.arraycopy(message, 0, frame, 2, message.length);
        int sum = 0;
        for (byte b : message) {
            sum += b;
        }
        frame[frame.length - 1] = (byte) -sum;
        return frame;
    }
}
