/*
 * Holds the devices a scan has heard, in first-seen order, and renders each as a list row showing
 * its name and latest RSSI. addDevice and clear change two parallel lists, and getView reads them
 * by position, reusing row views through a ViewHolder kept in each view's tag. Changes reach a
 * ListView only once the caller notifies the adapter.
 */
package com.synoza.aoktester;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * One row per scanned device, with the latest RSSI it was seen at.
 */
public class BleDeviceScanAdapter extends BaseAdapter {

    private final LayoutInflater layoutInflater;
    /**
     * Parallel to rssis: index i in both lists describes the same device, so every add and clear
     * must touch both.
     */
    private final ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<>();
    private final ArrayList<Integer> rssis = new ArrayList<>();

    public BleDeviceScanAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
    }

    public void addDevice(BluetoothDevice bluetoothDevice, int rssi) {
        // Devices are matched with BluetoothDevice.equals, so a device heard at -70 and then at
        // -52 keeps one row, and only its RSSI changes to -52.
        int index = bluetoothDevices.indexOf(bluetoothDevice);
        if (index < 0) {
            bluetoothDevices.add(bluetoothDevice);
            rssis.add(rssi);
        } else {
            rssis.set(index, rssi);
        }
    }

    public BluetoothDevice getBluetoothDevice(int position) {
        return bluetoothDevices.get(position);
    }

    public void clear() {
        bluetoothDevices.clear();
        rssis.clear();
    }

    @Override
    public int getCount() {
        return bluetoothDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return bluetoothDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift after clear and are not stable between scans.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ScanActivity.ViewHolder viewHolder;
        // A recycled row already carries its ViewHolder in the tag, so the view lookups run only
        // for newly inflated rows.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.listitem_device, viewGroup, false);
            viewHolder = new ScanActivity.ViewHolder();
            viewHolder.deviceNameTextView = view.findViewById(R.id.listitem_device_name_textview);
            viewHolder.deviceRssiTextView = view.findViewById(R.id.listitem_device_rssi_textview);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ScanActivity.ViewHolder) view.getTag();
        }
        viewHolder.deviceNameTextView.setText(bluetoothDevices.get(position).getName());
        viewHolder.deviceRssiTextView.setText(rssis.get(position) + " dBm");
        return view;
    }
}
