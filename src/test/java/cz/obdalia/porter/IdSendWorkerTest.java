/*
 * Checks that an IdSendWorker connected to a simulated BLE reader calls its callback once when the
 * exchange ends, even though cancel, cancelPin and disconnect are all called, and that after close
 * a new sendId opens no second connection and calls the callback no more.
 */
package cz.obdalia.porter;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IdSendWorkerTest {

    @Test
    public void anExchangeEndsOnceAndAClosedWorkerStartsNoOther() {
        BluetoothAdapter adapter = Bench.bluetoothOn();
        // The count is kept in a one-element array because the anonymous callback can only capture
        // effectively final locals.
        final int[] finished = {0};
        IdSendWorker worker = new IdSendWorker(Bench.app(), adapter, new IdSendCallback() {
            @Override
            public void onFinished() {
                finished[0]++;
            }
        });
        BleReaderLink link = new BleReaderLink(adapter, "00:11:22:33:44:55", "IMA door");
        worker.sendId("00:11:22:33:44:55");
        link.accept();
        assertTrue(worker.isConnected());

        // Three ways of stopping are called in a row; the count of 1 below shows the exchange ends
        // once, not once per call.
        worker.cancel();
        worker.cancelPin();
        worker.disconnect();
        Bench.settle();
        assertEquals(1, finished[0]);
        assertFalse(worker.isConnected());
        assertTrue(link.isClosed());

        worker.close();
        worker.sendId("00:11:22:33:44:55");
        assertEquals(1, link.connectionCount());
        assertEquals(1, finished[0]);
    }
}
