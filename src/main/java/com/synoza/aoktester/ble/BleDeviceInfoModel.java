/*
 * Holds the state of one device as public mutable fields that callers read and write directly.
 * Every field starts at the default shown, and the constructor sets only the id and the student
 * name.
 */
package com.synoza.aoktester.ble;

import android.bluetooth.BluetoothDevice;

import com.synoza.aoktester.HSManikinAge;
import com.synoza.aoktester.HSModelIdentifier;

public class BleDeviceInfoModel {
    public int deviceId = 0;
    public String studentName = "Student 1";

    public boolean connectionState = false;
    public BluetoothDevice bluetoothDevice = null;

    public String manufactorName = null;
    public String nickName = null;
    public String modelNumber = null;
    public String serialNumber = null;
    public String firmwareNumber = null;
    public int batteryLevel = 0;

    public int breathCalibration = 0;
    /**
     * Both calibration arrays have 20 entries, the same length as the array
     * SensorPressureInitFragment sends with DEVICE_UPDATE_CALIB.
     */
    public int pizeoCalibration[] = new int[20];
    public int[] userPizeoCalibration = new int[20];

    public boolean piezoSensor = false;
    public boolean colorIdSupport = false;
    public int color = 0;
    public int number = 0;
    public boolean ledFeedBackControl = false;
    public boolean dfuSupport = false;

    public boolean breathSensorConnection = false;

    public boolean breathSensorCalibrationState = false;

    public boolean univModelState = false;

    public HSModelIdentifier hsModelIdentifier = null;
    public HSManikinAge hsManikinAge = HSManikinAge.Adult;

    public BleDeviceInfoModel(int mDeviceId, String mStudentName) {
        deviceId = mDeviceId;
        studentName = mStudentName;
    }

}
