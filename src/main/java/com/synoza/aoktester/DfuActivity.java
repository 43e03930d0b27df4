/*
 * Scans for a device advertising the DFU service, copies the named firmware package out of the
 * assets into the cache, and hands it to DfuService through the Nordic DFU initiator. Completion,
 * abort and error all end the same way: the scan screen is started and this activity finishes. The
 * scan callback and stopBleScanner share the scan state flag, so DFU starts only for the first
 * matching result. onDestroy releases both the scan and the progress listener.
 */
package com.synoza.aoktester;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Finds the sensor that restarted into its bootloader and updates it with the firmware package
 * that FW_VERSION_NAME names, then goes back to the scan screen.
 */
public class DfuActivity extends FragmentActivity {
    // The bootloader advertises the Nordic Secure DFU service
    private static final ParcelUuid DFU_SERVICE_UUID = ParcelUuid.fromString("0000fe59-0000-1000-8000-00805f9b34fb");

    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * True only while the scan started in onCreate is running; it gates both starting DFU and
     * stopping the scanner.
     */
    private boolean bleScanState = false;
    private String fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SensorDfuFragment())
                .commit();
        fileName = getIntent().getStringExtra("FW_VERSION_NAME");
        // The listener is registered before the scan starts, so no progress event from a DFU that
        // the first result starts can arrive before it is listening.
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
        bluetoothLeScanner = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        bleScanState = true;
        bluetoothLeScanner.startScan(scanCallback);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            List<ParcelUuid> serviceUuids = result.getScanRecord() != null ? result.getScanRecord().getServiceUuids() : null;
            // The flag is checked before stopBleScanner clears it, so only the first matching
            // result starts DFU, even if more results reach this callback.
            if (bleScanState && serviceUuids != null && serviceUuids.contains(DFU_SERVICE_UUID)) {
                stopBleScanner();
                startDfu(result.getDevice());
            }
        }
    };

    // The DFU library takes a file path, not an asset, so the package is copied to a file first
    private void startDfu(BluetoothDevice device) {
        File file = new File(getCacheDir(), fileName);
        try (InputStream inputStream = getAssets().open(fileName);
             OutputStream outputStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int length;
            // read returns -1 at the end of the stream, which ends the loop; a zero-byte read can
            // only happen with an empty buffer, so the > 0 test does not stop early.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        } catch (IOException e) {
            Log.e("DFU", "Firmware package " + fileName + " not copied", e);
            // A missing or unreadable package sends the tester back to the scan screen instead of
            // starting DFU with a partial file.
            backToScan();
            return;
        }
        DfuServiceInitiator.createDfuNotificationChannel(this);
        // The initiator addresses the sensor by its Bluetooth address and takes the path of the
        // copied file, then starts DfuService, whose events come back through dfuProgressListener.
        new DfuServiceInitiator(device.getAddress())
                .setZip(file.getPath())
                .start(this, DfuService.class);
    }

    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDfuCompleted(String deviceAddress) {
            backToScan();
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            backToScan();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Log.e("DFU", message);
            backToScan();
        }
    };

    private void backToScan() {
        // Every outcome ends here. Finishing lets the activity be destroyed, and onDestroy then
        // stops the scan and unregisters the listener.
        startActivity(new Intent(DfuActivity.this, ScanActivity.class));
        finish();
    }

    private void stopBleScanner() {
        // The flag makes this idempotent, so onDestroy can call it even after a result has already
        // stopped the scan.
        if (bleScanState) {
            bleScanState = false;
            bluetoothLeScanner.stopScan(scanCallback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopBleScanner();
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
    }
}
