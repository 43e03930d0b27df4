/*
 * Runs a bound Android service that connects to one BLE device over GATT, reads its identity and
 * calibration characteristics, and relays the device's sensor notifications to the app as
 * broadcast intents. Callers bind through LocalBinder, call initialize with the activity, then
 * connect to an address. The GATT callback discovers services, caches each characteristic it
 * recognises by UUID, and starts InitAoKDeviceInfo to read them one by one. Read results fill a
 * shared BleDeviceInfoModel that is pushed into the activity's BleDeviceViewModel. The last read
 * marks the device connected and sends one broadcast: a disconnect request, a firmware update
 * request, or connected. After that, callers enable the sensor stream and write settings through
 * the cached characteristics.
 */
package com.synoza.aoktester.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.lifecycle.ViewModelProviders;

import com.synoza.aoktester.HSModelIdentifier;
import com.synoza.aoktester.MainActivity;

import java.util.List;
import java.util.UUID;

/**
 * Holds one GATT connection at a time. bluetoothGatt, bluetoothDeviceAddress and the cached
 * characteristic fields all refer to the current device, and bleDeviceInfoModel is the single
 * object that the read callbacks fill and that is republished to the view model after changes.
 */
public class BleService extends Service {

    private final static String TAG = "GATT SERVICE";
    /**
     * Set by initialize. Its ViewModel scope is where bleDeviceViewModel comes from, so initialize
     * must run before any method that publishes the model.
     */
    private MainActivity mainActivity;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private String bluetoothDeviceAddress;
    private BluetoothGatt bluetoothGatt;

    /**
     * Replaced by a new instance in initialize and connect, and by the caller's instance in
     * setBreathCalibrationValue and setColorIdValue. Callback code writes into whichever instance
     * is current at that moment.
     */
    private BleDeviceInfoModel bleDeviceInfoModel;
    private BleDeviceViewModel bleDeviceViewModel;

    /**
     * Stop flag for InitAoKDeviceInfo. It is set on disconnect so the read loop ends, and cleared
     * in onServicesDiscovered just before a new loop starts.
     */
    private boolean killThread = false;
    /**
     * True once disconnect has been called and cleared again by connect, so getRequestDisconnect
     * tells whether a disconnect was requested since the last connect.
     */
    private boolean requestDisconnect = false;
    /**
     * Set from the model-number read: false only for the model strings NIB200 and NIP200, true for
     * any other. It decides whether the final init read broadcasts a disconnect request.
     */
    private boolean modelRequestDisconnect = false;
    /**
     * Set from the firmware read: false only for firmware "2.0.2". When true and the model is
     * accepted, the final init read broadcasts a firmware update request instead of connected.
     */
    private boolean dfuRequest = false;

    /**
     * One binder per service instance. LocalBinder hands back this object, so binding clients in
     * the same process call the service's methods directly.
     */
    private final IBinder iBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding releases the GATT client through close, so a later connect has to open a new
        // connection.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Returns false if the system has no BluetoothManager or no adapter; the model and view model
     * are then not set up, and methods that publish cannot be used. On success it creates a fresh
     * model and publishes it before any connect takes place.
     */
    public boolean initialize(MainActivity mainActivity) {

        this.mainActivity = mainActivity;

        if (bluetoothManager == null) {
            // The manager is looked up once and kept across initialize calls, while the adapter
            // below is fetched again on every call.
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }


        bleDeviceInfoModel = new BleDeviceInfoModel(0,"Student 1");
        // The view model is scoped to the activity, so observers in that activity see the same
        // LiveData that this service updates.
        bleDeviceViewModel = ViewModelProviders.of(mainActivity).get(BleDeviceViewModel.class);
        bleDeviceViewModel.setBluetootDeviceMutableLiveData(bleDeviceInfoModel);

        return true;
    }

    /**
     * Reports false when no model exists yet. Otherwise it returns the model's flag, which the
     * shown code sets to true only at the end of the init read sequence and to false on
     * disconnect.
     */
    public boolean getConnectionState() {
        if (bleDeviceInfoModel != null)
            return bleDeviceInfoModel.connectionState;
        else
            return false;
    }

    /**
     * Writes the user piezo calibration only while connected and only if the device exposes that
     * characteristic. The local copy and the publish happen right after the write is started, not
     * after the device confirms it, because the callback below handles no write results.
     */
    public void piezoUserCalibrationSet(byte[] userCalibration) {

        if (bleDeviceInfoModel.connectionState && HSUserPiezoCalibrationCharacteristic != null) {

            HSUserPiezoCalibrationCharacteristic.setValue(userCalibration);
            bluetoothGatt.writeCharacteristic(HSUserPiezoCalibrationCharacteristic);

            if (bleDeviceViewModel != null) {
                // The array must hold at least 20 bytes, since indexes 0 to 19 are copied. This is
                // the same table size the read path accepts.
                for (int i = 0; i < 20; i++)
                    bleDeviceInfoModel.userPizeoCalibration[i] = userCalibration[i];
                bleDeviceViewModel.setBluetootDeviceMutableLiveData(bleDeviceInfoModel);
            }
        }
    }

    /**
     * Starts an asynchronous read. The value arrives in onCharacteristicRead, which copies it into
     * the model and republishes it while connected. A missing characteristic is silently ignored.
     */
    public void piezoUserCalibrationRead() {
        readDeviceInfoInitValueNotify(HSUserPiezoCalibrationCharacteristic);
    }

    /**
     * True from a disconnect call until the next connect.
     */
    public boolean getRequestDisconnect() {
        return requestDisconnect;
    }

    /**
     * Receives every GATT event for the current connection. Each handler updates the shared model
     * and reports through broadcast intents named by MainActivity's action constants.
     */
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Reaching the connected link state does not mark the device connected. Services
                // are discovered first, and the connected flag is set only after the whole read
                // sequence finishes.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.e("BLE", status + " " + newState);
                if (bleDeviceViewModel != null && bleDeviceInfoModel != null) {
                    bleDeviceInfoModel.connectionState = false;
                    bleDeviceViewModel.setBluetootDeviceMutableLiveData(bleDeviceInfoModel);
                }
                // Stops InitAoKDeviceInfo if it is still reading, so it does not keep issuing
                // reads on a dropped link.
                killThread = true;
                // The extra is 0 here, matching the device id 0 given to each model this service
                // constructs.
                Intent intent = new Intent(MainActivity.ACTION_GATT_DISCONNECTED);
                intent.putExtra(MainActivity.ACTION_GATT_DISCONNECTED_ID, 0);
                sendBroadcast(intent);
            }
        }

        // Rebuilds the characteristic cache for the newly discovered services, then starts the
        // read sequence. On a failed discovery it requests a disconnect instead.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // The decision flags and all cached characteristics are reset first so nothing
                // from a previous device survives. Anything the new device lacks stays null, and
                // the write methods check for null and then do nothing.
                modelRequestDisconnect = false;
                dfuRequest = false;
                HSDeviceManufactureNameCharacteristic = null;
                HSDistanceCharacteristic = null;
                HSLedFeedBackharacteristic = null;
                HSBreathConnectionCharacteristic = null;
                HSNicknameCharacteristic = null;
                HSCalibrationCharateristic = null;
                HSModelNumberCharacteristic = null;
                HSSerialNumCharacteristic = null;
                HSFirmwareRevCharacteristic = null;
                HSBatteryCharacteristic = null;
                HSColorNumberIdCharacteristic = null;
                HSBuzzerSoundCharacteristic = null;
                HSPiezoCalibrationCharacteristic = null;
                HSUnivModelChangeCharacteristic = null;
                HSDfuCharacteristic = null;
                HSUserPiezoCalibrationCharacteristic = null;
                List<BluetoothGattService> serviceList = gatt.getServices();

                for (int i = 0; i < serviceList.size(); i++) {
                    BluetoothGattService bluetoothGattService = serviceList.get(i);
                    // Both service and characteristic UUIDs are compared in lowercase. The first
                    // branch that matches wins, so the order of the chain below decides where a
                    // UUID goes.
                    final String inputDataServiceUUID = bluetoothGattService.getUuid().toString().toLowerCase();
                    Log.i("UUID Service", inputDataServiceUUID);
                    List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();
                    for (int j = 0; j < characteristics.size(); j++) {
                        BluetoothGattCharacteristic bluetoothGattCharacteristic = characteristics.get(j);
                        final String uuidString = bluetoothGattCharacteristic.getUuid().toString().toLowerCase();
                        Log.i("UUID", uuidString);
                        if (uuidString.equals(MainActivity.UUID00_01_DeviceManufacturerName)) {
                            HSDeviceManufactureNameCharacteristic = bluetoothGattCharacteristic;
                        } else if (uuidString.equals(MainActivity.UUID01_01_SensorNotificationDistance)) {
                            HSDistanceCharacteristic = bluetoothGattCharacteristic;
                        } else if (uuidString.equals(MainActivity.UUID01_01_SensorNotificationConnection)) {
                            HSBreathConnectionCharacteristic = bluetoothGattCharacteristic;
                        } else if (uuidString.equals(MainActivity.UUID02_01_DeviceName)) {
                            HSNicknameCharacteristic = bluetoothGattCharacteristic;
                        } else if (uuidString.equals(MainActivity.UUID02_02_Calibration)) {
                            HSCalibrationCharateristic = bluetoothGattCharacteristic;
                        } else if (uuidString.equals(MainActivity.UUID02_03_DeviceModelNumber)) {
                            HSModelNumberCharacteristic = bluetoothGattCharacteristic;
                        } else if (uuidString.contains(MainActivity.UUID02_04_DeviceSerialNumber)) {
                            HSSerialNumCharacteristic = bluetoothGattCharacteristic;
                        } else if (uuidString.contains(MainActivity.UUID02_05_DeviceFirmware)) {
                            HSFirmwareRevCharacteristic = bluetoothGattCharacteristic;
                        } else if (uuidString.contains(MainActivity.UUID02_06_DeviceBattery)) {
                            HSBatteryCharacteristic = bluetoothGattCharacteristic;
                            Log.i("BatteryFind","BatteryChar Find");
                        } else if (uuidString.contains(MainActivity.UUID02_07_ColorNumber)) {
                            // Capability flags like this one are set only to true in this loop.
                            // They start from whatever the model held, which connect renews for
                            // each new device.
                            bleDeviceInfoModel.colorIdSupport = true;
                            HSColorNumberIdCharacteristic = bluetoothGattCharacteristic;
                        } else if (uuidString.contains(MainActivity.UUID04_01_ALERT_UUID)) {
                            HSBuzzerSoundCharacteristic = bluetoothGattCharacteristic;
                        } else if (uuidString.contains(MainActivity.UUID03_01_DFU_UUID)) {
                            bleDeviceInfoModel.dfuSupport = true;
                            HSDfuCharacteristic = bluetoothGattCharacteristic;
                        } else if (uuidString.contains(MainActivity.UUID01_01_LedFeedBackControl)) {
                            bleDeviceInfoModel.ledFeedBackControl = true;
                            HSLedFeedBackharacteristic = bluetoothGattCharacteristic;
                            Log.i("Led","Led Find");
                        } else if (uuidString.contains(MainActivity.UUID02_08_PiezoCalibration)) {
                            bleDeviceInfoModel.piezoSensor = true;
                            HSPiezoCalibrationCharacteristic = bluetoothGattCharacteristic;
                        } else if (uuidString.contains(MainActivity.UUID02_09_UnivModelChange)) {
                            bleDeviceInfoModel.univModelState = true;
                            HSUnivModelChangeCharacteristic = bluetoothGattCharacteristic;
                        } else if (uuidString.contains(MainActivity.UUID02_10_UserPiezoCalibration)) {
                            HSUserPiezoCalibrationCharacteristic = bluetoothGattCharacteristic;
                        }
                            Log.i("UUID", "!!! Character UUID 확인 --> uuidString : " + uuidString);

                    }
                }
                // Cleared just before the new thread starts, so a stop flag left by an earlier
                // disconnect does not end it at once.
                killThread = false;
                // Each successful discovery starts its own thread, and the read results come back
                // through onCharacteristicRead.
                new InitAoKDeviceInfo().start();
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
                // A failed discovery ends the link. The resulting disconnected state change then
                // clears the connected flag and sends the disconnect broadcast.
                disconnect();
            }
        }


        // Dispatches on the characteristic UUID and stores each value in the model. Only the
        // breath-connection branch publishes and broadcasts for the init sequence, because it is
        // the last read that InitAoKDeviceInfo issues.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().toString().equals(MainActivity.UUID00_01_DeviceManufacturerName)) {
                String manufactorName = characteristic.getStringValue(0);
                if (manufactorName != null) {
                    bleDeviceInfoModel.manufactorName = manufactorName;
                } else
                    disconnect();

                Log.i("ManufactorName", manufactorName);
            } else if (characteristic.getUuid().toString().equals(MainActivity.UUID02_01_DeviceName)) {
                // Example: a value holding 'A', 'B', 0, 0 gives the nickname "AB".
                char[] value = characteristic.getStringValue(0).toCharArray();
                String nickName = "";
                // The nickname ends at the first zero character
                for (int i = 0; i < value.length; i++) {
                    if (value[i] != 0x0)
                        nickName = nickName + value[i];
                    else {
                        break;
                    }
                }

                if (nickName != null) {
                    bleDeviceInfoModel.nickName = nickName;
                    Log.i("NickName", nickName);
                } else
                    disconnect();
            } else if (characteristic.getUuid().toString().equals(MainActivity.UUID02_03_DeviceModelNumber)) {
                String modelNumber = characteristic.getStringValue(0);
                if (modelNumber != null) {
                    bleDeviceInfoModel.modelNumber = modelNumber;
                    HSModelIdentifier hsModelIdentifier = new HSModelIdentifier(modelNumber);
                    bleDeviceInfoModel.hsModelIdentifier = hsModelIdentifier;
                    // Example: "NIB200" or "NIP200" leaves modelRequestDisconnect false. Any other
                    // string, such as "NIB100", sets it true and later leads to a disconnect
                    // request broadcast.
                    if(bleDeviceInfoModel.modelNumber.equals("NIB200"))
                        modelRequestDisconnect = false;
                    else if(bleDeviceInfoModel.modelNumber.equals("NIP200"))
                        modelRequestDisconnect = false;
                    else
                        modelRequestDisconnect = true;
                    Log.i("ModelNumber", modelNumber);
                } else
                    disconnect();
            } else if (characteristic.getUuid().toString().contains(MainActivity.UUID02_04_DeviceSerialNumber)) {
                String serialNumber = characteristic.getStringValue(0);
                if (serialNumber != null) {
                    bleDeviceInfoModel.serialNumber = serialNumber;
                } else
                    disconnect();
                Log.i("SerialNumber", serialNumber);
            } else if (characteristic.getUuid().toString().contains(MainActivity.UUID02_05_DeviceFirmware)) {
                String firmwareRev = characteristic.getStringValue(0);
                if (firmwareRev != null) {
                    bleDeviceInfoModel.firmwareNumber = firmwareRev;
                    // This is an exact string match. "2.0.2" clears dfuRequest, while "2.0.1" or
                    // "2.0.3" both set it, so any version other than 2.0.2 leads to a firmware
                    // update request.
                    if(bleDeviceInfoModel.firmwareNumber.equals("2.0.2"))
                        dfuRequest = false;
                    else
                        dfuRequest = true;
                    Log.i("Firmware", firmwareRev);
                } else
                    disconnect();
            } else if (characteristic.getUuid().toString().equals(MainActivity.UUID02_02_Calibration)) {
                byte[] data = characteristic.getValue();
                if (data != null) {
                    if (data.length == 2) {
                        // The two bytes are read as an unsigned 16-bit value, low byte first, and
                        // scaled by 10 for the model. Example: bytes 0x2C, 0x01 give 300, stored
                        // as 3000; setBreathCalibrationValue divides by 10 again when writing
                        // back.
                        int calibValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                        bleDeviceInfoModel.breathCalibration = calibValue * 10;
                        Log.i("CalibState", calibValue + " Calibvalue");
                    } else {
                        // Any length other than 2, or no value at all, is stored as 0, which the
                        // breath-connection branch treats as not calibrated.
                        bleDeviceInfoModel.breathCalibration = 0;
                    }
                } else {
                    bleDeviceInfoModel.breathCalibration = 0;
                }
            } else if (characteristic.getUuid().toString().equals(MainActivity.UUID02_06_DeviceBattery)) {
                // One unsigned byte at offset 0, so the level ranges from 0 to 255 as sent by the
                // device.
                int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                Log.i("Battery Level", batteryLevel + " battery level");
                bleDeviceInfoModel.batteryLevel = batteryLevel;
            } else if (characteristic.getUuid().toString().equals(MainActivity.UUID02_07_ColorNumber)) {
                byte[] value = characteristic.getValue();
                // Only a 2-byte value is used: byte 0 is the colour and byte 1 the number, and
                // other lengths leave the model unchanged. The bytes are copied without & 0xFF, so
                // values above 127 arrive negative.
                if (value.length == 2) {
                    bleDeviceInfoModel.color = value[0];
                    bleDeviceInfoModel.number = value[1];
                }
            } else if (characteristic.getUuid().toString().equals(MainActivity.UUID02_08_PiezoCalibration)) {
                byte[] pizeoCalibration = characteristic.getValue();
                // A calibration table of exactly 20 bytes is copied; any other length leaves the
                // previous table in the model.
                if (pizeoCalibration != null && pizeoCalibration.length == 20) {
                    for (int i = 0; i < 20; i++) {
                        bleDeviceInfoModel.pizeoCalibration[i] = pizeoCalibration[i];
                    }
                }
            } else if (characteristic.getUuid().toString().equals(MainActivity.UUID02_10_UserPiezoCalibration)) {
                byte[] pizeoCalibration = characteristic.getValue();
                if (pizeoCalibration != null && pizeoCalibration.length == 20) {
                    for (int i = 0; i < 20; i++) {
                        bleDeviceInfoModel.userPizeoCalibration[i] = pizeoCalibration[i];
                    }
                }
                Log.i("UserCalibration",bleDeviceInfoModel.userPizeoCalibration.toString());
                // Publishes only when already connected, so a later piezoUserCalibrationRead
                // updates observers. During the init sequence the value waits for the
                // breath-connection read to publish the whole model.
                if (bleDeviceInfoModel.connectionState) {
                    bleDeviceViewModel.setBluetootDeviceMutableLiveData(bleDeviceInfoModel);
                }

            } else if (characteristic.getUuid().toString().equals(MainActivity.UUID01_01_SensorNotificationConnection)) {
                // Last step of the init sequence. A value of 0 means the breath sensor is not
                // connected and any other byte means connected; only in that case is the
                // calibration state derived from the earlier calibration read.
                int intConstate = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                Log.i("Connection Level", intConstate + " connection");
                if (intConstate == 0)
                    bleDeviceInfoModel.breathSensorConnection = false;
                else {
                    bleDeviceInfoModel.breathSensorConnection = true;
                    // Both 0 and 65535 mean not calibrated. 65535 is the largest UINT16 value, here
                    // compared after the value was scaled by 10.
                    if (bleDeviceInfoModel.breathCalibration != 0 && bleDeviceInfoModel.breathCalibration != 655350)
                        bleDeviceInfoModel.breathSensorCalibrationState = true;
                    else
                        bleDeviceInfoModel.breathSensorCalibrationState = false;
                }

                // The only place in this class that marks the device connected. setSensoreNotify,
                // deleteSensorNotify and piezoUserCalibrationSet require this flag.
                bleDeviceInfoModel.connectionState = true;
                bleDeviceViewModel.setBluetootDeviceMutableLiveData(bleDeviceInfoModel);

                // Exactly one broadcast is sent, checked in this order: an unsupported model comes
                // before a firmware update, which comes before a plain connection. Example: model
                // "NIP200" with firmware "2.0.1" sends the firmware update request carrying
                // "NIP200".
                if(modelRequestDisconnect){
                    Intent intent = new Intent(MainActivity.ACTION_GATT_REQUEST_DISCONNECT);
                    intent.putExtra(MainActivity.ACTION_GATT_CONNECTED_ID, bleDeviceInfoModel.deviceId);
                    sendBroadcast(intent);
                }
                else if(dfuRequest) {
                    Intent intent = new Intent(MainActivity.ACTION_GATT_REQUEST_DFU);
                    // The firmware update intent carries the model string under the connected-id
                    // key instead of a device id. The model-number read clears
                    // modelRequestDisconnect only for these two models.
                    if(bleDeviceInfoModel.modelNumber.equals("NIB200"))
                        intent.putExtra(MainActivity.ACTION_GATT_CONNECTED_ID, "NIB200");
                    else if(bleDeviceInfoModel.modelNumber.equals("NIP200"))
                        intent.putExtra(MainActivity.ACTION_GATT_CONNECTED_ID, "NIP200");
                    sendBroadcast(intent);
                }
                else {
                    // Normal case: a supported model with firmware 2.0.2. Receivers get the device
                    // id from the model.
                    Intent intent = new Intent(MainActivity.ACTION_GATT_CONNECTED);
                    intent.putExtra(MainActivity.ACTION_GATT_CONNECTED_ID, bleDeviceInfoModel.deviceId);
                    sendBroadcast(intent);
                }
            }
            Log.i("DataInputService", "InputRead");
        }

        // Handles notifications. Sensor frames are decoded by their length and broadcast as int
        // arrays, and breath-connection notifications are forwarded with their raw level.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().toString().equals(MainActivity.UUID01_01_SensorNotificationDistance)) {
                Intent intent = new Intent(MainActivity.ACTION_DATA_NOTIFY);
                byte[] value = characteristic.getValue();
                // Frame layouts by length: byte 0 is a time step in every layout. 5 bytes carry
                // four 8-bit compression values, 9 bytes add two 16-bit breath values, and 13
                // bytes carry 16-bit values for both. Any other length is dropped without a
                // broadcast.
                if (value.length == 5) {
                    // & 0xFF turns the signed byte into 0 to 255, so a raw byte of 0xC8 gives 200
                    // rather than -56.
                    int time = (value[0] & 0xFF);
                    Log.i("InputDataA", time + " time");

                    int[] rawArrayData = new int[4];
                    rawArrayData[0] = (value[1] & 0xFF);
                    rawArrayData[1] = (value[2] & 0xFF);
                    rawArrayData[2] = (value[3] & 0xFF);
                    rawArrayData[3] = (value[4] & 0xFF);

                    intent.putExtra(MainActivity.TIME_STEP, time);
                    intent.putExtra(MainActivity.COMPRESS_ARRAY_DATA, rawArrayData);
                    // The 5-byte frame has no breath data, so zeros are sent to keep the breath
                    // extra present with the same two-element shape.
                    intent.putExtra(MainActivity.BREATH_ARRAY_DATA, new int[]{0, 0});
                    sendBroadcast(intent);
                } else if (value.length == 9) {
                    int time = (value[0] & 0xFF);
                    Log.i("InputDataA", time + " time");

                    int[] rawArrayData = new int[4];
                    rawArrayData[0] = (value[1] & 0xFF);
                    rawArrayData[1] = (value[2] & 0xFF);
                    rawArrayData[2] = (value[3] & 0xFF);
                    rawArrayData[3] = (value[4] & 0xFF);

                    // Breath values are little-endian 16-bit words, scaled by 10
                    int[] breathArrayData = new int[2];
                    // Bytes 5..8 hold two 16-bit breath values, low byte first, then scaled by 10.
                    // Example: bytes 5 and 6 of 0x34, 0x12 give (0x12*256+0x34)*10 = 4660*10 =
                    // 46600.
                    breathArrayData[0] = ((value[6] & 0xFF) * 256 + (value[5] & 0xFF)) * 10;
                    breathArrayData[1] = ((value[8] & 0xFF) * 256 + (value[7] & 0xFF)) * 10;

                    intent.putExtra(MainActivity.TIME_STEP, time);
                    intent.putExtra(MainActivity.COMPRESS_ARRAY_DATA, rawArrayData);
                    intent.putExtra(MainActivity.BREATH_ARRAY_DATA, breathArrayData);
                    sendBroadcast(intent);
                } else if (value.length == 13) {
                    int time = (value[0] & 0xFF);

                    int[] rawArrayData = new int[4];
                    // In the 13-byte frame each of the four compression values is a 16-bit
                    // little-endian word in bytes 1..8. Example: bytes 1 and 2 of 0x10, 0x01 give
                    // 1*256+16 = 272.
                    rawArrayData[0] = (value[2] & 0xFF) * 256 + (value[1] & 0xFF);
                    rawArrayData[1] = (value[4] & 0xFF) * 256 + (value[3] & 0xFF);
                    rawArrayData[2] = (value[6] & 0xFF) * 256 + (value[5] & 0xFF);
                    rawArrayData[3] = (value[8] & 0xFF) * 256 + (value[7] & 0xFF);


                    int[] breathArrayData = new int[2];
                    // Breath words sit in bytes 9 to 12, four bytes later than in the 9-byte frame
                    // because the compression values now take two bytes each. Example: bytes 9 and
                    // 10 of 0xE8, 0x03 give 1000*10 = 10000.
                    breathArrayData[0] = ((value[10] & 0xFF) * 256 + (value[9] & 0xFF)) * 10;
                    breathArrayData[1] = ((value[12] & 0xFF) * 256 + (value[11] & 0xFF)) * 10;

                    intent.putExtra(MainActivity.TIME_STEP, time);
                    intent.putExtra(MainActivity.COMPRESS_ARRAY_DATA, rawArrayData);
                    intent.putExtra(MainActivity.BREATH_ARRAY_DATA, breathArrayData);
                    sendBroadcast(intent);
                }
            } else if (characteristic.getUuid().toString().equals(MainActivity.UUID01_01_SensorNotificationConnection)) {
                int intConstate = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                Log.i("Connection Level", intConstate + " connection level");
                Intent intent = new Intent(MainActivity.ACTION_DATA_READ);
                // Sent as a generic data-read intent with type 7 rather than as a state change,
                // and the level is the raw unsigned byte.
                intent.putExtra(MainActivity.DATA_TYPE, 7);
                intent.putExtra(MainActivity.CONNECTION_DATA, intConstate);
                sendBroadcast(intent);
            }
        }
    };

    /**
     * Returns true once a connection attempt has started, not once the device is connected. The
     * connected state arrives later through the callback and the final init read. A null address
     * or a missing adapter returns false.
     */
    public boolean connect(String bluetoothDeviceAddress) {
        requestDisconnect = false;
        if (bluetoothAdapter == null || bluetoothDeviceAddress == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // For the same address with an open client, this asks the existing client to reconnect.
        // The current model and cached characteristics are kept until the next discovery replaces
        // them.
        if (this.bluetoothDeviceAddress != null && bluetoothDeviceAddress.equals(this.bluetoothDeviceAddress)
                && bluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (bluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(bluetoothDeviceAddress);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // Any previous client is released before a new one is opened, so only one connection is
        // held. An autoConnect of false makes this a direct connection attempt.
        close();
        bluetoothGatt = device.connectGatt(this, false, bluetoothGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        this.bluetoothDeviceAddress = bluetoothDeviceAddress;


        // A fresh model is made for each new device so that values and capability flags from the
        // previous device do not carry over. It reaches observers the next time the callback
        // publishes.
        bleDeviceInfoModel = new BleDeviceInfoModel(0,"Student 1");
        bleDeviceInfoModel.bluetoothDevice = device;
        return true;
    }

    /**
     * Starts one asynchronous read and returns whether Android accepted it; a null characteristic
     * returns false. The GATT client allows one outstanding operation, so this also returns false
     * while a previous read or write is pending, which is what makes InitAoKDeviceInfo retry.
     * bluetoothGatt must be open.
     */
    public boolean readDeviceInfoInitValueNotify(BluetoothGattCharacteristic characteristic) {
        if (characteristic != null)
            return bluetoothGatt.readCharacteristic(characteristic);
        else
            return false;
    }

    public BleDeviceInfoModel getBleDeviceInfoModel() {
        return bleDeviceInfoModel;
    }

    /**
     * Turns on the sensor frame stream in two steps: it enables local delivery for the
     * characteristic, then writes the enable value to its configuration descriptor so the device
     * starts sending. It needs a completed init sequence and returns whether the descriptor write
     * started, or false if any piece is missing.
     */
    public boolean setSensoreNotify() {
        if (bleDeviceInfoModel.connectionState && HSDistanceCharacteristic != null && bluetoothGatt != null) {
            // The characteristic is looked up again through its service UUID rather than taken
            // from HSDistanceCharacteristic, so the service must also exist under that UUID.
            BluetoothGattService inputService = bluetoothGatt.getService(UUID.fromString(MainActivity.UUID01_SensorService));
            if (inputService != null) {
                BluetoothGattCharacteristic inputA = inputService.getCharacteristic(UUID.fromString(MainActivity.UUID01_01_SensorNotificationDistance));
                if (inputA != null) {
                    bluetoothGatt.setCharacteristicNotification(inputA, true);

                    // This is the standard Bluetooth client characteristic configuration
                    // descriptor UUID, which controls whether the device sends notifications.
                    BluetoothGattDescriptor descriptor = inputA.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                    return bluetoothGatt.writeDescriptor(descriptor);
                }
            }
        }
        return false;
    }

    /**
     * Reverse of setSensoreNotify, with the same preconditions. It stops local delivery and writes
     * the disable value so the device stops sending frames.
     */
    public boolean deleteSensorNotify() {
        if (bleDeviceInfoModel.connectionState && HSDistanceCharacteristic != null && bluetoothGatt != null) {
            BluetoothGattService inputService = bluetoothGatt.getService(UUID.fromString(MainActivity.UUID01_SensorService));
            if (inputService != null) {
                BluetoothGattCharacteristic inputA = inputService.getCharacteristic(UUID.fromString(MainActivity.UUID01_01_SensorNotificationDistance));
                if (inputA != null) {
                    bluetoothGatt.setCharacteristicNotification(inputA, false);

                    BluetoothGattDescriptor descriptor = inputA.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);


                    return bluetoothGatt.writeDescriptor(descriptor);
                }
            }
        }
        return false;
    }

    /**
     * A null nickname does nothing. The model takes the new name even when the device lacks the
     * characteristic, but the name is written and published only when the characteristic exists.
     */
    public void setNickName(String nickname) {
        if (nickname != null) {
            if (bleDeviceInfoModel != null) {
                bleDeviceInfoModel.nickName = nickname;
            }
            if (HSNicknameCharacteristic != null) {
                HSNicknameCharacteristic.setValue(nickname);
                bluetoothGatt.writeCharacteristic(HSNicknameCharacteristic);
                if (bleDeviceViewModel != null)
                    if (bleDeviceInfoModel != null)
                        bleDeviceViewModel.setBluetootDeviceMutableLiveData(bleDeviceInfoModel);
            }
        }
    }

    /**
     * Adopts the caller's model as the current one, then writes only a positive calibration,
     * divided by 10 as a 16-bit value to undo the read-side scaling. Example: 3000 is written as
     * 300, and integer division drops remainders, so 3005 also writes 300.
     */
    public void setBreathCalibrationValue(BleDeviceInfoModel bleDeviceInfoModel) {
        this.bleDeviceInfoModel = bleDeviceInfoModel;
        if (bleDeviceInfoModel.breathCalibration > 0) {
            if (HSCalibrationCharateristic != null) {
                HSCalibrationCharateristic.setValue(bleDeviceInfoModel.breathCalibration / 10, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                bluetoothGatt.writeCharacteristic(HSCalibrationCharateristic);
                if (bleDeviceViewModel != null)
                    bleDeviceViewModel.setBluetootDeviceMutableLiveData(bleDeviceInfoModel);
            }
        }
    }

    /**
     * Adopts the caller's model, then writes colour and number as two bytes in the order the read
     * path expects: byte 0 colour, byte 1 number. The casts keep only the low 8 bits, so 256
     * becomes 0.
     */
    public void setColorIdValue(BleDeviceInfoModel bleDeviceInfoModel) {
        this.bleDeviceInfoModel = bleDeviceInfoModel;
        if (HSColorNumberIdCharacteristic != null) {
            byte[] colorIdentifier = new byte[2];
            colorIdentifier[0] = (byte) bleDeviceInfoModel.color;
            colorIdentifier[1] = (byte) bleDeviceInfoModel.number;

            HSColorNumberIdCharacteristic.setValue(colorIdentifier);
            bluetoothGatt.writeCharacteristic(HSColorNumberIdCharacteristic);
            if (bleDeviceViewModel != null)
                bleDeviceViewModel.setBluetootDeviceMutableLiveData(bleDeviceInfoModel);
        }

    }

    /**
     * Writes the single byte 0x01. It is skipped when there is no client or the device lacks the
     * alert characteristic.
     */
    public void sendColorIdBuzzerSound() {
        if (bluetoothGatt != null && HSBuzzerSoundCharacteristic != null) {
            byte[] data = new byte[1];
            data[0] = 0x01;
            HSBuzzerSoundCharacteristic.setValue(data);
            bluetoothGatt.writeCharacteristic(HSBuzzerSoundCharacteristic);
        }
    }

    /**
     * The feedback value is cut to its low byte, so 258 is sent as 2. Nothing is sent without a
     * client or without the LED characteristic.
     */
    public void setLedFeedBackControl(int feedback){
        if(bluetoothGatt!=null && HSLedFeedBackharacteristic!=null){
            byte[] data = new byte[1];
            data[0] = (byte)feedback;
            HSLedFeedBackharacteristic.setValue(data);
            bluetoothGatt.writeCharacteristic(HSLedFeedBackharacteristic);
            Log.i("Led","Led Write");
        }
    }

    /**
     * Same one-byte write pattern for the model-switch characteristic, with the value cut to 8
     * bits.
     */
    public void setUnivModelValue(int univModel){
        if(bluetoothGatt != null && HSUnivModelChangeCharacteristic !=null){
            byte[] data = new byte[1];
            data[0] = (byte)univModel;
            HSUnivModelChangeCharacteristic.setValue(data);
            bluetoothGatt.writeCharacteristic(HSUnivModelChangeCharacteristic);
            Log.i("Led","Led Write");
        }
    }

    /**
     * Writes 0x01 to the update characteristic and returns whether the write was started. It
     * returns false without a client or without the characteristic.
     */
    public boolean setDFUMode(){
        if(bluetoothGatt!=null && HSDfuCharacteristic!=null){
            byte[] data = new byte[1];
            data[0] = 0x01;
            HSDfuCharacteristic.setValue(data);
            Log.i("DFU","DFU Write");
            return bluetoothGatt.writeCharacteristic(HSDfuCharacteristic);
        }
        else
            return false;
    }

    // Reads the device info characteristics one at a time until all are read or the thread is stopped
    public class InitAoKDeviceInfo extends Thread {
        /**
         * Each 100 ms tick tries only the first unfinished step. A step counts as done when its
         * read is accepted or, for optional characteristics, when the device lacks it. Because the
         * client takes one operation at a time, a step retries until the previous read has
         * finished. The fixed order matters: model, firmware and calibration are read before the
         * breath connection, whose result uses them to choose the final broadcast.
         */
        @Override
        public void run() {
            boolean isAllInputSuccess = false;
            boolean modelNumber = false;
            boolean nickname = false;
            boolean firmwareNumber = false;
            boolean batteryLevel = false;
            boolean userPiezoCalibration = false;
            boolean serialNumber = false;
            boolean calibState = false;
            boolean colorModel = false;
            boolean piezoCalibration = false;
            boolean breathConnectionState = false;
            try {
                // Loops until every step is done or killThread is set. An interrupt during the
                // sleep ends the thread through the catch below.
                while (!isAllInputSuccess) {
                    if (!modelNumber) {
                        // Model number, nickname, firmware, calibration and breath connection have
                        // no null skip. If one of them is missing, its read keeps returning false
                        // and the loop retries until the link drops and sets killThread.
                        if (readDeviceInfoInitValueNotify(HSModelNumberCharacteristic))
                            modelNumber = true;
                    } else if (!nickname) {
                        if (readDeviceInfoInitValueNotify(HSNicknameCharacteristic))
                            nickname = true;
                    } else if (!firmwareNumber) {
                        if (readDeviceInfoInitValueNotify(HSFirmwareRevCharacteristic))
                            firmwareNumber = true;
                    } else if (!batteryLevel) {
                        // Battery, user piezo calibration, serial, colour and piezo steps are
                        // optional: a null characteristic marks the step done without a read.
                        if(HSBatteryCharacteristic ==null) {
                            batteryLevel = true;
                        }
                        else
                            if (readDeviceInfoInitValueNotify(HSBatteryCharacteristic))
                                batteryLevel = true;
                    }else if(!userPiezoCalibration){
                        if(HSUserPiezoCalibrationCharacteristic == null)
                            userPiezoCalibration = true;
                        else
                            if(readDeviceInfoInitValueNotify(HSUserPiezoCalibrationCharacteristic))
                                userPiezoCalibration =true;
                    }else if(!serialNumber){
                        if(HSSerialNumCharacteristic == null)
                            serialNumber = true;
                        else
                            if(readDeviceInfoInitValueNotify(HSSerialNumCharacteristic))
                                serialNumber = true;
                    }else if (!calibState) {
                        Log.i("Breath", "Breath Calibration Check");
                        if (readDeviceInfoInitValueNotify(HSCalibrationCharateristic))
                            calibState = true;
                    } else if (!colorModel) {
                        if(HSColorNumberIdCharacteristic == null)
                            colorModel = true;
                        else
                            if (readDeviceInfoInitValueNotify(HSColorNumberIdCharacteristic))
                            colorModel = true;
                    } else if(!piezoCalibration) {
                        if(HSPiezoCalibrationCharacteristic == null)
                            piezoCalibration = true;
                        else
                            if(readDeviceInfoInitValueNotify(HSPiezoCalibrationCharacteristic))
                                piezoCalibration = true;
                    }else if(!breathConnectionState){
                        if(readDeviceInfoInitValueNotify(HSBreathConnectionCharacteristic))
                            breathConnectionState = true;
                    } else
                        isAllInputSuccess = true;

                    // killThread is checked after each tick, so a disconnect ends the loop within
                    // one sleep. The tick that sets isAllInputSuccess exits through the while
                    // test.
                    if (killThread)
                        break;
                    else
                        Thread.sleep(100);

                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Marks the request first, so getRequestDisconnect reports it even when there is no client.
     * The GATT disconnect is asynchronous: the disconnected state change follows in the callback,
     * and the client stays open until close.
     */
    public void disconnect() {
        requestDisconnect = true;
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
    }

    /**
     * Releases the client and drops the reference, which also stops connect from reusing it. A
     * second call does nothing.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Lets a bound client in the same process get this service object.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }

    }

    /**
     * Cached characteristic handles, filled in onServicesDiscovered and reset there on each
     * discovery. A null handle means the current device does not offer that characteristic.
     */
    private BluetoothGattCharacteristic HSDeviceManufactureNameCharacteristic;
    private BluetoothGattCharacteristic HSDistanceCharacteristic;
    private BluetoothGattCharacteristic HSLedFeedBackharacteristic;
    private BluetoothGattCharacteristic HSBreathConnectionCharacteristic;

    private BluetoothGattCharacteristic HSNicknameCharacteristic;
    private BluetoothGattCharacteristic HSCalibrationCharateristic;
    private BluetoothGattCharacteristic HSModelNumberCharacteristic;
    private BluetoothGattCharacteristic HSSerialNumCharacteristic;
    private BluetoothGattCharacteristic HSFirmwareRevCharacteristic;
    private BluetoothGattCharacteristic HSBatteryCharacteristic;
    private BluetoothGattCharacteristic HSColorNumberIdCharacteristic;
    private BluetoothGattCharacteristic HSBuzzerSoundCharacteristic;
    private BluetoothGattCharacteristic HSPiezoCalibrationCharacteristic;
    private BluetoothGattCharacteristic HSUnivModelChangeCharacteristic;
    private BluetoothGattCharacteristic HSDfuCharacteristic;
    private BluetoothGattCharacteristic HSUserPiezoCalibrationCharacteristic;

}
