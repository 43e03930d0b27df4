/*
 * Scans for BLE advertisers and lists those whose advertising data carries "FEEA" under AD type
 * 20, then passes the chosen device's address to MainActivity. Scanning starts in onCreate and
 * again from the refresh button, after checks for BLE support, the coarse location permission and
 * Bluetooth being on. bleScanState keeps start and stop paired. The scan callback parses each raw
 * scan record into a map of type to reversed hex payload and adds matching devices to the list
 * adapter. Selecting a row or destroying the activity stops the scan.
 */
package com.synoza.aoktester;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanActivity extends Activity {

    /**
     * Request code used both for the location permission request and for the Bluetooth enable
     * request. After either is granted, a scan starts again when the refresh button is pressed.
     */
    private static final int REQUEST_ENABLE_BT = 11;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private ScanCallbackClass scanCallbackClass;

    /**
     * True between a started scan and stopBleScanner. It prevents a second scan from starting with
     * a new callback and skips stopping when nothing was started.
     */
    private boolean bleScanState = false;

    private ListView listView;
    private ImageButton scanImageButton;
    private BleDeviceScanAdapter bleDeviceScanAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        listView = findViewById(R.id.activity_scan_listview);
        listView.setOnItemClickListener(deviceOnItemClickListener);
        bleDeviceScanAdapter = new BleDeviceScanAdapter(ScanActivity.this);
        listView.setAdapter(bleDeviceScanAdapter);
        scanImageButton = findViewById(R.id.activity_scan_refresh_imagebutton);
        scanImageButton.setOnClickListener(scanOnClickListener);
        startBleScanner();
    }

    private View.OnClickListener scanOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Refresh empties the device list, reattaches the adapter and starts scanning. A scan
            // already running is left as is rather than started twice.
            if (listView != null) {
                if (bleDeviceScanAdapter != null) {
                    bleDeviceScanAdapter.clear();
                }
                listView.setAdapter(bleDeviceScanAdapter);
                startBleScanner();
            }
        }
    };

    private AdapterView.OnItemClickListener deviceOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Stops scanning before leaving, then hands the chosen address to MainActivity in the
            // ADDRESS extra. Finishing removes this screen from the back stack.
            stopBleScanner();
            if (bleDeviceScanAdapter != null) {
                String address = bleDeviceScanAdapter.getBluetoothDevice(i).getAddress();
                Intent intent = new Intent(ScanActivity.this, MainActivity.class);
                intent.putExtra("ADDRESS", address);
                startActivity(intent);
                finish();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopBleScanner();
    }

    /**
     * Returns false when BLE is missing, when the coarse location permission has to be requested,
     * or when Bluetooth is off and the enable dialog is shown. Returns true whenever a scan is
     * running, whether it started now or earlier.
     */
    private boolean startBleScanner() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (ContextCompat.checkSelfPermission(ScanActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ENABLE_BT);
                return false;
            }
            bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (!bluetoothAdapter.isEnabled()) {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
                return false;
            }
            if (!bleScanState) {
                bleScanState = true;
                bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                ScanSettings scanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                // An empty filter matches every advertiser; devices are narrowed in onScanResult
                // instead.
                ScanFilter scanFilter = new ScanFilter.Builder()
                        .build();
                List<ScanFilter> scanFilterList = Arrays.asList(scanFilter);
                scanCallbackClass = new ScanCallbackClass();
                bluetoothLeScanner.startScan(scanFilterList, scanSettings, scanCallbackClass);
            }
            return true;
        } else {
            return false;
        }
    }

    private void stopBleScanner() {
        if (bleScanState && scanCallbackClass != null && bluetoothLeScanner != null) {
            bleScanState = false;
            bluetoothLeScanner.stopScan(scanCallbackClass);
        }
    }

    public class ScanCallbackClass extends ScanCallback {
        // Splits advertising data into (type -> reversed hex payload) entries
        private Map<Integer, String> ParseRecord(byte[] scanRecord) {
            Map<Integer, String> records = new HashMap<Integer, String>();
            int index = 0;
            while (index < scanRecord.length) {
                // Each AD structure is a length byte followed by that many bytes: one type byte,
                // then the payload. For example, bytes 03 14 EA FE give len 3, type 0x14 (20) and
                // payload EA FE, stored as "FEEA".
                int len = scanRecord[index++] & 0xFF;
                if (len == 0) break;
                // A structure running past the end of the array stops parsing and keeps what was
                // read so far.
                if (index + len > scanRecord.length) break;
                // Read as a signed byte, so types 0x80 and above come out negative.
                int type = scanRecord[index];
                if (type == 0) break;
                byte[] data = Arrays.copyOfRange(scanRecord, index + 1, index + len);
                if (data != null && data.length > 0) {
                    StringBuilder hex = new StringBuilder(data.length * 2);
                    // Bytes are appended last to first, turning a little-endian payload into the
                    // usual hex order.
                    for (int i = data.length - 1; i >= 0; i--)
                        hex.append(String.format("%02X", data[i]));
                    records.put(type, hex.toString());
                }
                // len counts the type byte plus the payload, so this lands on the next length
                // byte.
                index += len;
            }
            return records;
        }
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result != null) {
                // Only scan records that include a device name are parsed.
                if (result.getScanRecord() != null && result.getScanRecord().getDeviceName() != null) {
                    Map<Integer, String> btRecord = ParseRecord(result.getScanRecord().getBytes());
                    // The whole type 20 entry must equal "FEEA", so a structure listing more than
                    // one value under that type does not match.
                    if(btRecord != null && btRecord.containsKey(20) && ("FEEA").equals(btRecord.get(20))){
                        if (bleDeviceScanAdapter != null) {
                            // Called for every matching result, including repeats from the same
                            // device.
                            bleDeviceScanAdapter.addDevice(result.getDevice(), result.getRssi());
                            bleDeviceScanAdapter.notifyDataSetChanged();
                        } else {
                            // With no adapter yet, one is created and attached; this particular
                            // result is not added to it.
                            bleDeviceScanAdapter = new BleDeviceScanAdapter(ScanActivity.this);
                            listView.setAdapter(bleDeviceScanAdapter);
                        }
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {

        }
        @Override
        public void onScanFailed(int errorCode) {
        }
    }

    static class ViewHolder {
        TextView deviceNameTextView;
        TextView deviceRssiTextView;
    }
}
