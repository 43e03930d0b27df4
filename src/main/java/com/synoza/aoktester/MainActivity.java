/*
 * Hosts the sensor screens for one BLE device chosen on the scan screen. onCreate binds BleService
 * and shows the pressure init fragment. Once the service is bound, it is initialized and told to
 * connect to the ADDRESS extra. Broadcasts from the service arrive while the activity is resumed.
 * They enable notifications on connect, feed notified pressure and breath arrays to whichever
 * fragment is current, and send the user back to scanning on disconnect. The fragments report
 * through the two interface callbacks, which write calibration, read it back or disconnect. A DFU
 * request switches the device to DFU mode and hands over to DfuActivity.
 */
package com.synoza.aoktester;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.synoza.aoktester.ble.BleService;

public class MainActivity extends FragmentActivity implements SensorInfoFragment.ISensorInfoFragment, SensorPressureInitFragment.ISensorPressureInitFragment{
    /**
     * Broadcast action strings shared with the BLE service. The receiver acts on five of them
     * (connected, disconnected, data notify, disconnect request, DFU request), which are exactly
     * the actions makeGattUpdateIntentFilter registers.
     */
    public final static String ACTION_GATT_CONNECTED = "com.imlabworld.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_CONNECTED_ID = "com.imlabworld.bluetooth.le.ACTION_GATT_CONNECTED_ID";
    public final static String ACTION_GATT_CONNECTED_BREATH = "com.imlabworld.bluetooth.le.ACTION_GATT_CONNECTED_BREATH";
    public final static String ACTION_GATT_DISCONNECTED = "com.imlabworld.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_DISCONNECTED_ID = "com.imlabworld.bluetooth.le.ACTION_GATT_DISCONNECTED_ID";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.imlabworld.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_REQUEST_DISCONNECT = "com.imlabworld.bluetooth.le.ACTION_GATT_REQUEST_DISCONNECT";
    public final static String ACTION_GATT_REQUEST_DFU = "com.imlabworld.bluetooth.le.ACTION_GATT_REQUEST_DFU";

    public final static String ACTION_DATA_READ = "com.imlabworld.bluetooth.le.ACTION_DATA_READ";
    public final static String ACTION_DATA_NOTIFY = "com.imlabworld.bluetooth.le.ACTION_DATA_NOTIFY_A";

    /**
     * Extra keys for broadcast payloads; COMPRESS_ARRAY_DATA and BREATH_ARRAY_DATA carry the int
     * arrays read on ACTION_DATA_NOTIFY.
     */
    public final static String DATA_TYPE = "com.imlabworld.bluetooth.le.DATA_TYPE";
    public final static String CONNECTION_DATA = "com.imlabworld.bluetooth.le.CONNECTION_DATA";
    public final static String COMPRESS_ARRAY_DATA = "com.imlabworld.bluetooth.le.COMPRESS_ARRAY_DATA";
    public final static String BREATH_ARRAY_DATA = "com.imlabworld.bluetooth.le.BREATH_ARRAY_DATA";
    public final static String TIME_STEP = "com.imlabworld.bluetooth.le.TIME_STEP";
    public final static String COLOR_ID_SUPPORT_DATA = "com.imlabworld.bluetooth.le.COLOR_ID_DATA";
    public final static String COLOR_UNIV_MODEL_DATA = "com.imlabworld.bluetooth.le.UNIV_MODEL_DATA";


    /**
     * GATT UUID strings kept as constants. Most are full 128-bit forms, while the serial number
     * and firmware entries hold only the leading eight hex digits.
     */
    public final static String UUID00_01_DeviceManufacturerName = "00002a29-0000-1000-8000-00805f9b34fb"; //Manufacture name
    public final static String UUID01_01_LedFeedBackControl = "f000feed-6865-6172-7469-73656e7365ae"; //LED Control
    public final static String UUID01_01_SensorNotificationDistance = "f000feeb-6865-6172-7469-73656e7365ae"; //distance pressure
    public final static String UUID01_01_SensorNotificationConnection = "f000feec-6865-6172-7469-73656e7365ae"; //connection status
    public final static String UUID01_SensorService = "f000feea-6865-6172-7469-73656e7365ae";
    public final static String UUID02_01_DeviceName = "f0001111-6865-6172-7469-73656e7365ae"; //device name
    public final static String UUID02_02_Calibration = "f0001112-6865-6172-7469-73656e7365ae"; //device calibration
    public final static String UUID02_03_DeviceModelNumber = "00002a24-0000-1000-8000-00805f9b34fb"; // Model number
    public final static String UUID02_04_DeviceSerialNumber = "00002a25"; //serial number
    public final static String UUID02_05_DeviceFirmware = "00002a26";
    public final static String UUID02_06_DeviceBattery = "00002a19-0000-1000-8000-00805f9b34fb";  //battery level
    public final static String UUID02_07_ColorNumber = "f0001113-6865-6172-7469-73656e7365ae"; //color number set
    public final static String UUID02_08_PiezoCalibration = "f0001114-6865-6172-7469-73656e7365ae"; //piezo calibration
    public final static String UUID02_09_UnivModelChange = "f0001115-6865-6172-7469-73656e7365ae";
    public final static String UUID02_10_UserPiezoCalibration = "f0001116-6865-6172-7469-73656e7365ae";

    public final static String UUID03_01_DFU_UUID = "f0000001-6865-6172-7469-73656e7365ae"; //dfu uuid
    public final static String UUID04_01_ALERT_UUID = "00001525-0000-1000-8000-00805f9b34fb";

    private SYSTEM_ENUMS colorIdCalibrationEnums, breathCalibrationEnums;

    private SensorPressureInitFragment sensorPressureInitFragment;
    private SensorInfoFragment sensorInfoFragment;

    private String address;
    private BleService bleService;
    // 0: no connection, 1: connection requested through the service
    private int connectionState = 0;
    /**
     * Set by dfuCommandSend. While true, a disconnect broadcast neither closes the service nor
     * opens the scan screen, so the delayed hand-off to DfuActivity is left in place.
     */
    private boolean dfuSate = false;

    /**
     * Runs after bindService in onCreate. Binding callbacks are delivered on the main thread after
     * onCreate returns, so address is already set when connect uses it. If initialize fails, the
     * activity finishes without connecting.
     */
    private final ServiceConnection serviceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    bleService = ((BleService.LocalBinder) service).getService();
                    if (!bleService.initialize(MainActivity.this)) {
                        finish();
                        return;
                    }
                    connectionState = 1;
                    bleService.connect(address);
                    Log.i("Service","Start Connect");
                }
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    bleService = null;
                    connectionState = 0;
                }
            };

    private final BroadcastReceiver broadcastReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    if (ACTION_GATT_CONNECTED.equals(action)) {
                        Log.i("Serivce","Connecto");
                        // bleService is set before connect is issued in onServiceConnected, so it
                        // is available when the connected broadcast arrives.
                        bleService.setSensoreNotify();
                    } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
                        Log.i("Connection","Discconect");
                        // Outside DFU, a lost link closes the service, opens ScanActivity and
                        // finishes this activity, so a device has to be picked again.
                        if (!dfuSate) {
                            if (bleService != null) {
                                bleService.close();
                            }
                            Intent scanActivityIntent = new Intent(MainActivity.this, ScanActivity.class);
                            startActivity(scanActivityIntent);
                            finish();
                        }
                    } else if (ACTION_DATA_NOTIFY.equals(action)) {
                        int[] pressureArray = intent.getIntArrayExtra(COMPRESS_ARRAY_DATA);
                        int[] breathArray = intent.getIntArrayExtra(BREATH_ARRAY_DATA);
                        // Only one fragment gets the samples: the pressure init fragment while it
                        // is shown, otherwise the sensor info fragment, which also receives the
                        // breath array. Submitting calibration clears the init reference, which
                        // switches the routing.
                        if(sensorPressureInitFragment != null) {
                            sensorPressureInitFragment.updatePressureValue(pressureArray);
                        } else if (sensorInfoFragment != null) {
                            sensorInfoFragment.updateSensorData(pressureArray, breathArray);
                        }
                    } else if (ACTION_GATT_REQUEST_DISCONNECT.equals(action)){
                        Log.i("Serivce","requeset disconnect");
                        if (bleService != null) bleService.disconnect();
                    } else if (ACTION_GATT_REQUEST_DFU.equals(action)) {
                        Log.i("Serivce","requeset dfu");
                        // The device id extra selects the firmware package: NIB200 and NIP200 map
                        // to their zip names, and any other id starts no update.
                        String device_id = intent.getStringExtra(ACTION_GATT_CONNECTED_ID);
                        if (device_id.equals("NIB200")) {
                            dfuCommandSend("app_dfu_buddy_6.zip");
                        } else if (device_id.equals("NIP200")) {
                            dfuCommandSend("app_dfu_prompt_6.zip");
                        }
                    }
                }
            };

    @Override
    public void iSensorPressureInitFragment(SYSTEM_ENUMS systemEnums, int[] defaultCalibrationValue) {
        if (systemEnums.equals(SYSTEM_ENUMS.DEVICE_UPDATE_CALIB)) {
            if (bleService != null) {
                byte[] changeCalibrationByteArray = new byte[20];
                // Each of the first 20 values is narrowed to a byte, keeping its low 8 bits: 130
                // becomes -126 and 300 becomes 44. The array must hold at least 20 values.
                for(int i=0;i < 20;i++) changeCalibrationByteArray[i] = (byte) defaultCalibrationValue[i];
                bleService.piezoUserCalibrationSet(changeCalibrationByteArray);
                sensorInfoFragment = SensorInfoFragment.newInstance(MainActivity.this);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.activity_main, sensorInfoFragment, "SESNSOR_INFO")
                        .commit();
                // Cleared so that later notify broadcasts go to the sensor info fragment.
                sensorPressureInitFragment = null;
            }
        } else if (systemEnums.equals(SYSTEM_ENUMS.DEVICE_DISCONNECT)) {
            if (bleService != null) {
                bleService.disconnect();
            }
        }
    }

    @Override
    public void iSensorInfoFragment(SYSTEM_ENUMS systemEnums) {
        if (systemEnums.equals(SYSTEM_ENUMS.DEVICE_DISCONNECT)) {
            if (bleService != null) {
                bleService.disconnect();
            }
        } else if (systemEnums.equals(SYSTEM_ENUMS.DEVICE_CALIB_READ)) {
            if (bleService != null) {
                bleService.piezoUserCalibrationRead();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final Intent intent = new Intent(this, BleService.class);
        // Binding creates the service if needed; the connection attempt itself starts later in
        // onServiceConnected.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        address = getIntent().getStringExtra("ADDRESS");
        // Starts on the pressure init screen; the same tag is reused when the sensor info fragment
        // replaces it.
        sensorPressureInitFragment = SensorPressureInitFragment.newInstance(MainActivity.this);
        getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_main, sensorPressureInitFragment, "SESNSOR_INFO")
                    .commit();
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_DATA_NOTIFY);
        intentFilter.addAction(ACTION_GATT_REQUEST_DISCONNECT);
        intentFilter.addAction(ACTION_GATT_REQUEST_DFU);
        return intentFilter;
    }

    /**
     * Marks DFU as active even when no service is bound, then puts the device into DFU mode. After
     * a 1000 ms delay on the main thread, it opens DfuActivity with the zip name in
     * FW_VERSION_NAME and finishes this activity.
     */
    public void dfuCommandSend(final String pathName) {
        dfuSate = true;
        if (bleService != null) {
            Log.i("DFU","DFU Start");
            bleService.setDFUMode();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    final Intent intent = new Intent(MainActivity.this, DfuActivity.class);
                    intent.putExtra("FW_VERSION_NAME", pathName);
                    startActivity(intent);
                    finish();
                }
            }, 1000);
        }
    }

    @Override
    protected void onResume() {
        // Pairing registration here with unregistration in onPause means broadcasts arriving while
        // paused are not handled. The permission argument limits delivery to senders holding that
        // app-specific permission. The null handler runs onReceive on the main thread.
        registerReceiver(broadcastReceiver, makeGattUpdateIntentFilter(), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // close is only called if the service connected and was asked to connect. Any exception
        // from close or unbindService is caught and ignored.
        try {
            if (connectionState == 1 && bleService != null) {
                bleService.close();
            }
            unbindService(serviceConnection);
        } catch (Exception e) {
        }
    }
}
