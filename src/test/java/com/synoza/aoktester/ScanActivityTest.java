/*
 * Drives ScanActivity on the phone that Launcher prepares. A StandInSensor advertises, the list is
 * read through its adapter, and a row click is checked for the MainActivity intent, the finish and
 * the stopped scan. The second test revokes location permission after Launcher.phone() has granted
 * it, so only the permission request is seen and no scan callback is registered.
 */
package com.synoza.aoktester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synoza.aoktester.standin.StandInSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Test
    public void listsEachSensorOnceAndOpensTheTappedOne() {
        StandInSensor sensor = new StandInSensor("C4:64:E3:5A:10:01", "Sensor 1", "NIB200", "2.0.2");
        ScanActivity scanActivity = Launcher.phone().open();
        ListView listView = scanActivity.findViewById(R.id.activity_scan_listview);

        sensor.advertise(-70);
        // Two advertisements from one address leave a single row, which shows the later RSSI, -52.
        sensor.advertise(-52);
        // a device without the FEEA record
        StandInSensor.hear(new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66"),
                ScanRecord.parseFromBytes(new byte[]{2, 0x01, 0x06, 4, 0x09, 'P', 'e', 'n', 3, 0x03, 0x0F, 0x18}), -40, 0));

        // The record without FEEA is left out even though its -40 dBm is the strongest signal.
        assertEquals(1, listView.getAdapter().getCount());
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Sensor 1", ((TextView) row.findViewById(R.id.listitem_device_name_textview)).getText().toString());
        assertEquals("-52 dBm", ((TextView) row.findViewById(R.id.listitem_device_rssi_textview)).getText().toString());

        // refresh empties the list and scans again
        scanActivity.findViewById(R.id.activity_scan_refresh_imagebutton).performClick();
        assertEquals(0, listView.getAdapter().getCount());
        sensor.advertise(-60);
        // A count of 1 after the next advertisement shows that the scan was restarted, not just
        // that the list was cleared.
        assertEquals(1, listView.getAdapter().getCount());

        shadowOf(listView).performItemClick(0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("C4:64:E3:5A:10:01", intent.getStringExtra("ADDRESS"));
        assertTrue(scanActivity.isFinishing());
        // No scan callback is left registered, so the click also stopped the scan.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void withoutLocationPermissionAsksForItAndDoesNotScan() {
        Launcher phone = Launcher.phone();
        // The denial must come between phone() and open(), because phone() grants the permission
        // and the request is made while open() sets the activity up.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ScanActivity scanActivity = phone.open();

        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(scanActivity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
