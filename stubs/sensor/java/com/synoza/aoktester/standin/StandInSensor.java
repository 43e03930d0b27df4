/*
 * Stand-in for the compression sensor, a device that can't be had here. Built on Robolectric's
 * Bluetooth shadows, it plays the sensor's side only: it advertises, offers its GATT services and
 * characteristic values, answers reads, keeps what is written, sends compression frames as
 * notifications, drops the link, and after the DFU command restarts into its bootloader.
 */
package com.synoza.aoktester.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInSensor {
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    private static final String SENSOR_BASE = "-6865-6172-7469-73656e7365ae";
    private static final int READ_WRITE = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;

    private final String name;
    private final BluetoothDevice device;
    private final BluetoothDevice bootloader;
    private final ArrayList<BluetoothGattService> services = new ArrayList<>();
    private BluetoothGatt gatt;
    private boolean inBootloader = false;

    /**
     * A sensor in the shop's state: the run or the test may change any characteristic's value
     * through characteristic(uuid) before the app connects.
     */
    public StandInSensor(String address, String name, String modelNumber, String firmware) {
        this.name = name;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The bootloader advertises one address above the application's
        String last = String.format("%02X", (Integer.parseInt(address.substring(15), 16) + 1) & 0xFF);
        bootloader = adapter.getRemoteDevice(address.substring(0, 15) + last);

        BluetoothGattService information = service("0000180a" + BASE);
        add(information, "00002a29" + BASE, BluetoothGattCharacteristic.PROPERTY_READ, "SYNOZA".getBytes(StandardCharsets.UTF_8));
        add(information, "00002a24" + BASE, BluetoothGattCharacteristic.PROPERTY_READ, modelNumber.getBytes(StandardCharsets.UTF_8));
        add(information, "00002a25" + BASE, BluetoothGattCharacteristic.PROPERTY_READ, "SN0001".getBytes(StandardCharsets.UTF_8));
        add(information, "00002a26" + BASE, BluetoothGattCharacteristic.PROPERTY_READ, firmware.getBytes(StandardCharsets.UTF_8));
        add(information, "00002a19" + BASE, BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{87});

        BluetoothGattService sensor = service("f000feea" + SENSOR_BASE);
        BluetoothGattCharacteristic distance = add(sensor, "f000feeb" + SENSOR_BASE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[5]);
        BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(UUID.fromString("00002902" + BASE),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        distance.addDescriptor(cccd);
        add(sensor, "f000feec" + SENSOR_BASE, BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{1});
        add(sensor, "f000feed" + SENSOR_BASE, READ_WRITE, new byte[]{0});

        BluetoothGattService settings = service("f0001110" + SENSOR_BASE);
        add(settings, "f0001111" + SENSOR_BASE, READ_WRITE, "Manikin 1\0".getBytes(StandardCharsets.UTF_8));
        add(settings, "f0001112" + SENSOR_BASE, READ_WRITE, new byte[]{(byte) 150, 0});
        add(settings, "f0001113" + SENSOR_BASE, READ_WRITE, new byte[]{2, 5});
        add(settings, "f0001114" + SENSOR_BASE, READ_WRITE, new byte[]{3, 19, 26, 26, 27, 27, 27, 26, 25, 23, 20, 18, 16, 14, 13, 11, 10, 9, 8, 6});
        add(settings, "f0001115" + SENSOR_BASE, READ_WRITE, new byte[]{0});
        add(settings, "f0001116" + SENSOR_BASE, READ_WRITE, new byte[20]);
        add(settings, "f0000001" + SENSOR_BASE, READ_WRITE, new byte[]{0});
        add(settings, "00001525" + BASE, READ_WRITE, new byte[]{0});

        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice getBootloader() {
        return bootloader;
    }

    /** The characteristic whose UUID starts with the given 8 hex digits, such as "f0001111". */
    public BluetoothGattCharacteristic characteristic(String uuid) {
        for (BluetoothGattService service : services) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getUuid().toString().startsWith(uuid)) {
                    return characteristic;
                }
            }
        }
        return null;
    }

    /** One advertising packet, heard by every scan that is running. */
    public void advertise(int rssi) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        String advertisedName = inBootloader ? "DfuTarg" : name;
        byte[] nameBytes = advertisedName.getBytes(StandardCharsets.UTF_8);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        if (inBootloader) {
            // complete list of 16-bit service UUIDs: Secure DFU, 0xFE59
            record.write(new byte[]{3, 0x03, 0x59, (byte) 0xFE}, 0, 4);
        } else {
            // 16-bit service solicitation UUIDs (AD type 20): 0xFEEA
            record.write(new byte[]{3, 0x14, (byte) 0xEA, (byte) 0xFE}, 0, 4);
        }
        hear(new ScanResult(inBootloader ? bootloader : device, ScanRecord.parseFromBytes(record.toByteArray()), rssi,
                SystemClock.elapsedRealtimeNanos()));
    }

    /** Hands one advertising packet to every scan that is running, as the radio does. */
    public static void hear(ScanResult scanResult) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Every running scan hears the packet, whatever filters it was started with, unlike
        // Android, which delivers only results matching a scan's filters.
        for (ScanCallback scanCallback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult);
        }
    }

    /** Sends a compression frame (5, 9 or 13 bytes), when the app has turned notifications on. */
    public void sendFrame(int... frame) {
        BluetoothGattCharacteristic distance = characteristic("f000feeb");
        if (gatt != null && Arrays.equals(distance.getDescriptors().get(0).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            byte[] value = new byte[frame.length];
            for (int i = 0; i < frame.length; i++) {
                value[i] = (byte) frame[i];
            }
            distance.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, distance);
        }
    }

    /** The link is lost, as when the sensor is switched off or carried out of range. */
    public void dropLink() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
        }
        shadowGatt.allowCharacteristicNotification(characteristic("f000feeb"));
        shadowGatt.setGattCallback(new SensorSide(shadowGatt.getGattCallback()));
        // The link comes up after connectGatt has returned
        new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(device.getAddress()));
    }

    private BluetoothGattService service(String uuid) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private static BluetoothGattCharacteristic add(BluetoothGattService service, String uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * Sits between the phone's GATT and the app's callback: everything reaches the app, and the
     * sensor acts on the writes that command it.
     */
    private final class SensorSide extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        SensorSide(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // notifications stay off until the next client turns them on
                StandInSensor.this.gatt = null;
                characteristic("f000feeb").getDescriptors().get(0).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (characteristic.getUuid().toString().startsWith("f0000001") && Arrays.equals(characteristic.getValue(), new byte[]{1})) {
                // DFU command: the sensor restarts into its bootloader
                inBootloader = true;
                dropLink();
            }
        }
    }
}
