/*
 * Connects to a Bluetooth LE device, finds its MLDP data characteristic and uses it as a byte
 * stream reported to an MldpListener. After connect, the GATT callback drives setup: a connection
 * starts service discovery, findMldpService picks the characteristic and writes its configuration
 * descriptor, and a successful descriptor write reports onReady. Incoming values go straight to
 * onData. Outgoing data longer than 20 bytes leaves in 20-byte chunks: write sends the first and
 * each write callback sends the next, and both share pendingData and pendingOffset under the
 * object's lock. Discovery failures, dropped links and disconnect all end in closeWithStatus.
 */
package cz.obdalia.framing;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MldpConnection
{
	private static final String TAG = MldpConnection.class.getSimpleName();
	public static final UUID MLDP_SERVICE_UUID = UUID.fromString("00035b03-58e6-07dd-021a-08123a000300");

	private MldpListener listener;
	/**
	 * The outgoing message still being sent, or null when there is none. pendingOffset is the
	 * index of its first byte not yet handed to a write.
	 */
	private byte[] pendingData;
	private int pendingOffset;
	private BluetoothGatt gatt;
	private BluetoothAdapter adapter;
	/**
	 * Set by findMldpService during discovery, and used by both write and the write callback.
	 */
	private BluetoothGattCharacteristic dataCharacteristic;

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Discovery is started only once the link is up, and its result arrives in
			// onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server.");
				// Attempts to discover services after successful connection.
				MldpConnection.this.gatt.discoverServices();

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Status 3 reports a dropped link to the listener.
				MldpConnection.this.closeWithStatus(3);
				Log.i(TAG, "Disconnected from GATT server.");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A discovery failure reports status 0, and a device without the MLDP characteristic
			// reports status 2. Success alone does not report readiness, which waits for the
			// descriptor write.
			if (status == BluetoothGatt.GATT_SUCCESS && MldpConnection.this.gatt != null) {
				if (findMldpService(MldpConnection.this.gatt.getServices())) {
					Log.w(TAG, "device supports MLDP");
				} else {
					MldpConnection.this.closeWithStatus(2);
				}
			} else {
				MldpConnection.this.closeWithStatus(0);
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic,
										 int status) {
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
											BluetoothGattCharacteristic characteristic) {
			// Each notification or indication value becomes one onData call, with no joining of
			// chunks here.
			byte[] value = characteristic.getValue();
			listener.onData(MldpConnection.this, value);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
										  BluetoothGattCharacteristic characteristic,
										  int status) {
			// Sends the next chunk of at most 20 bytes of pending data
			// Guarded like write(), which the app calls on its own thread.
			synchronized (MldpConnection.this) {
				// Acts only while a longer message is in progress. For 45 bytes, write sends bytes
				// 0 to 20, this callback sends 20 to 40 and then 40 to 45 and clears pendingData,
				// so the callback for that last write does nothing.
				if (status == BluetoothGatt.GATT_SUCCESS && pendingData != null) {
					int offset = pendingOffset+20;
					// The last chunk is cut at the end of the array, so it may be shorter than 20
					// bytes.
					if (offset > pendingData.length) offset = pendingData.length;
					dataCharacteristic.setValue(Arrays.copyOfRange(pendingData, pendingOffset, offset));
					pendingOffset = offset;
					MldpConnection.this.gatt.writeCharacteristic(dataCharacteristic);
					if (pendingOffset >= pendingData.length) {
						pendingData = null;
						pendingOffset = 0;
					}
				}
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
									  BluetoothGattDescriptor descriptor,
									  int status) {
			// Readiness is reported only after the configuration descriptor of the MLDP data
			// characteristic has been written, which enables incoming data.
			if (status == BluetoothGatt.GATT_SUCCESS
				&& "00002902-0000-1000-8000-00805f9b34fb".equals(descriptor.getUuid().toString())
				&& "00035b03-58e6-07dd-021a-08123a000301".equals(descriptor.getCharacteristic().getUuid().toString()))
			{
				listener.onReady(MldpConnection.this);
			}
		}


	};

	private void closeWithStatus(int status)
	{
		// Disconnects and releases the GATT client, then reports the status to the listener, using
		// the codes listed in MldpListener.
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			listener.onStatus(this, status);
		}
	}

	private boolean findMldpService(List<BluetoothGattService> gattServices)
	{
		if (gattServices == null) {
			Log.d(TAG, "findMldpGattService found no Services");
			return false;
		}

		// Cleared first, so a missing service or characteristic makes the method return false.
		dataCharacteristic = null;
		for (BluetoothGattService gattService : gattServices) {
			if (gattService.getUuid().equals(MLDP_SERVICE_UUID)) {
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					if (gattCharacteristic.getUuid().toString().equals("00035b03-58e6-07dd-021a-08123a000301")) {
						dataCharacteristic = gattCharacteristic;
						Log.d(TAG, "Found MLDP data characteristics");
						int cProps = gattCharacteristic.getProperties();
						// Notification is preferred, and indication is used only when notification
						// isn't offered. A characteristic with neither gets no descriptor write
						// and so never reaches onReady.
						if ((cProps & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
							gatt.setCharacteristicNotification(gattCharacteristic, true);
							BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(
								UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							gatt.writeDescriptor(descriptor);

						} else  if ((cProps & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
							gatt.setCharacteristicNotification(gattCharacteristic, true);
							BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(
								UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
							gatt.writeDescriptor(descriptor);
						}
						// Writes without response are chosen whenever the characteristic supports
						// them.
						if ((cProps & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
							gattCharacteristic
								.setWriteType(BluetoothGattCharacteristic
									.WRITE_TYPE_NO_RESPONSE);
						} else if ((cProps & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
							gattCharacteristic.setWriteType(BluetoothGattCharacteristic
									.WRITE_TYPE_DEFAULT);
						}
					}
				}
				// Only the first service with the MLDP UUID is searched.
				break;
			}
		}

		if (dataCharacteristic == null) {
			Log.d(TAG, "findMldpGattService found no MLDP service");
			return false;
		}
		return true;
	}

	public MldpConnection(BluetoothAdapter adapter)
	{
		if (adapter == null) {
			throw new IllegalArgumentException("Bluetooth adapter can't be null.");
		}
		this.adapter = adapter;
	}

	public void disconnect()
	{
		closeWithStatus(1);
	}

	public synchronized void connect(Context context, String deviceAddress, MldpListener listener)
	{
		// Each object connects once: gatt is never cleared, so after a non-null connectGatt result
		// any later connect throws.
		if (gatt != null) {
			throw new IllegalStateException("Connect has been already called on this connection.");
		}
		BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
		// With autoConnect false, this makes a direct connection attempt, and its progress arrives
		// on gattCallback.
		gatt = device.connectGatt(context, false, gattCallback);
		this.listener = listener;
		Log.d(TAG, "Trying to create a new connection.");
		if (gatt == null) Log.w(TAG, "connectGatt returned null");
	}

	public synchronized void write(byte[] data)
	{
		// Without a gatt the data is dropped and only a log entry is written. dataCharacteristic
		// must already be set, which discovery does before onReady.
		if (adapter == null || gatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		// Only the first 20 bytes go out now, and the rest waits in pendingData for
		// onCharacteristicWrite. A new call replaces any message still pending.
		if (data.length > 20) {
			pendingData = data;
			dataCharacteristic.setValue(Arrays.copyOfRange(pendingData, 0, 20));
			pendingOffset = 20;
		} else {
			dataCharacteristic.setValue(data);
			pendingData = null;
			pendingOffset = 0;
		}
		final int properties = dataCharacteristic.getProperties();
		// Nothing is sent if the characteristic allows neither write type.
		if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
			|| (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
			if (gatt.writeCharacteristic(dataCharacteristic)) {
				Log.d(TAG, "writeCharacteristic successful");
			} else {
				Log.d(TAG, "writeCharacteristic failed");
			}
		}
	}
}
