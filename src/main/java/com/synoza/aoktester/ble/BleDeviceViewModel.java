/*
 * Shares the current device between an activity and its fragments through a LiveData that only
 * this class can write.
 */
package com.synoza.aoktester.ble;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class BleDeviceViewModel extends ViewModel {
    private final MutableLiveData<BleDeviceInfoModel> bluetootDeviceMutableLiveData = new MutableLiveData<BleDeviceInfoModel>();

    public void setBluetootDeviceMutableLiveData(BleDeviceInfoModel mBluetootDeviceMutableLiveData) {
        // postValue can be called from any thread. Observers receive the value on the main thread,
        // and when several posts come in quickly only the last one is delivered.
        bluetootDeviceMutableLiveData.postValue(mBluetootDeviceMutableLiveData);
    }

    public LiveData<BleDeviceInfoModel> getBluetoothDeviceMutableLiveData() {
        return bluetootDeviceMutableLiveData;
    }
}
