/*
 * Runs whole tester sessions against a StandInSensor through Launcher. The app opens on the scan
 * screen and the sensor is tapped; runUntil then advances the looper and swaps in each started
 * activity until MainActivity, DfuActivity or ScanActivity is in front. Helpers keep the current
 * sensor and phone in fields, so tap or connect must run before press, frame, text or depthColor.
 * The checks read the sensor's characteristics, the application's broadcasts, BleService's device
 * model, on-screen text and colours, saved preferences, and files under the folder that the
 * firebase.stub.dir property names.
 */
package com.synoza.aoktester;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.synoza.aoktester.ble.BleDeviceInfoModel;
import com.synoza.aoktester.ble.BleService;
import com.synoza.aoktester.standin.StandInSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sessions as a tester runs them: the app starts as the launcher starts it, and the sensor is tapped. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Half-transparent ARGB values, with alpha 0x80, that the depth cell's background is compared
     * against.
     */
    private static final int GREEN = Color.parseColor("#804CD964");
    private static final int RED = Color.parseColor("#80FF3B30");

    /**
     * Set by inRange and used by every helper; each test makes its own sensor, always at the same
     * address.
     */
    private StandInSensor sensor;
    private Launcher phone;

    private void tapSensor(String modelNumber, String firmware) throws Exception {
        // inRange must come before tap, because tap advertises the sensor held in the field.
        inRange(modelNumber, firmware);
        tap();
    }

    private void inRange(String modelNumber, String firmware) {
        sensor = new StandInSensor("C4:64:E3:5A:10:01", "Sensor 1", modelNumber, firmware);
    }

    /** Opens the app and taps the sensor in range. */
    private void tap() throws Exception {
        phone = Launcher.phone();
        ListView listView = phone.open().findViewById(R.id.activity_scan_listview);
        // The sensor advertises after open(), when the scan is running, so row 0 exists for the
        // click.
        sensor.advertise(-55);
        shadowOf(listView).performItemClick(0);
        // The click only starts MainActivity; runUntil is what builds it and brings it to the
        // front.
        phone.runUntil(() -> phone.activity() instanceof MainActivity);
    }

    /** Taps a sensor on current firmware and waits until the app turns its notifications on. */
    private void connect(String modelNumber) throws Exception {
        // 2.0.2 counts as current here, while 2.0.1 sends NIB200 and NIP200 to DFU in the update
        // tests.
        tapSensor(modelNumber, "2.0.2");
        phone.runUntil(this::notifying);
        // runUntil gives up after its 500 rounds without failing, so this assertion is what
        // reports a session that never turned notifications on.
        assertTrue(notifying());
    }

    private static boolean initRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Finds the device-information reader by its thread type; a live one means its reads
            // are still pending.
            if (thread instanceof BleService.InitAoKDeviceInfo && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    private boolean notifying() {
        // Notifications count as on only when the first descriptor of f000feeb holds
        // ENABLE_NOTIFICATION_VALUE.
        return Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                sensor.characteristic("f000feeb").getDescriptors().get(0).getValue());
    }

    /** Presses whose peak sample is 103 */
    private void press(int times) {
        for (int i = 0; i < times; i++) {
            // The first value counts up from 0 and the other four repeat, so press(3) sends three
            // identical presses whose largest value is 103.
            sensor.sendFrame(i, 80, 103, 40, 0);
        }
        // One idle after the batch delivers every queued broadcast to the screen before the caller
        // asserts.
        idle();
    }

    private void frame(int... frame) {
        sensor.sendFrame(frame);
        idle();
    }

    private static void idle() {
        // Runs the main looper's queued tasks without moving its clock, unlike runUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) phone.activity().findViewById(id)).getText().toString();
    }

    private int depthColor() {
        return ((ColorDrawable) phone.activity().findViewById(R.id.fragment_sensor_info_comp_value).getBackground()).getColor();
    }

    private static Intent broadcast(String action) {
        // Returns the first broadcast with the action, or null, so tests that need a fresh one
        // clear the list first.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** The rows saved so far */
    private static String saved() {
        // DATA_SAVE is the preferences file and DATA is the key holding all saved rows; an empty
        // string means nothing has been saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("DATA_SAVE", Activity.MODE_PRIVATE).getString("DATA", "");
    }

    private void backToScan() throws Exception {
        // Used after an action that should end the session; the assertion fails if ScanActivity
        // never comes to the front within runUntil's limit.
        phone.runUntil(() -> phone.activity() instanceof ScanActivity);
        assertTrue(phone.activity() instanceof ScanActivity);
    }

    @Test
    public void connectReadsTheDeviceInformationAndTurnsNotificationsOn() throws Exception {
        connect("NIB200");

        assertTrue(broadcast(MainActivity.ACTION_GATT_CONNECTED) != null);
        assertEquals("Manikin 1", text(R.id.fragment_sensor_pressure_init_device_name_textview));
        BleDeviceInfoModel model = phone.bleService.getBleDeviceInfoModel();
        assertEquals("2.0.2", model.firmwareNumber);
        assertEquals("SN0001", model.serialNumber);
        assertEquals(87, model.batteryLevel);
        assertEquals(1500, model.breathCalibration);
        assertEquals(19, model.pizeoCalibration[1]);
        assertEquals(5, model.number);
        assertTrue(model.breathSensorConnection && model.breathSensorCalibrationState);
    }

    @Test
    public void uncalibratedBreathSensorIsNotReportedCalibrated() throws Exception {
        inRange("NIB200", "2.0.2");
        // The value is set before tap, so it is already in place when the app reads it during
        // connect. 0xFF 0xFF must read as a breath sensor that is connected but not calibrated.
        sensor.characteristic("f0001112").setValue(new byte[]{(byte) 0xFF, (byte) 0xFF});
        tap();
        phone.runUntil(this::notifying);
        BleDeviceInfoModel model = phone.bleService.getBleDeviceInfoModel();
        assertTrue(model.breathSensorConnection);
        assertFalse(model.breathSensorCalibrationState);
    }

    @Test
    public void readsLeftUndoneStopWhenTheLinkDrops() throws Exception {
        inRange("NIB200", "2.0.2");
        BluetoothGattCharacteristic modelNumber = sensor.characteristic("00002a24");
        // Removing the model number characteristic leaves its read unanswered, so the reader
        // thread stays alive until the link drops.
        modelNumber.getService().getCharacteristics().remove(modelNumber);
        tap();
        phone.runUntil(SessionTest::initRunning);
        assertTrue(initRunning());
        sensor.dropLink();
        backToScan();
        phone.runUntil(() -> !initRunning());
        assertFalse(initRunning());
    }

    @Test
    public void connectingToAnotherSensorClosesTheFirstLink() throws Exception {
        connect("NIB200");
        // This is the first GATT the app opened to this address; connecting to another address
        // must close it.
        BluetoothGatt first = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:64:E3:5A:10:01")).getBluetoothGatts().get(0);
        phone.bleService.connect("C4:64:E3:5A:10:03");
        assertTrue(shadowOf(first).isClosed());
    }

    @Test
    public void broadcastsFromAnotherAppAreIgnored() throws Exception {
        connect("NIB200");
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // The other package must be installed for createPackageContext to succeed; the broadcast
        // then comes from that package's context.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        RuntimeEnvironment.getApplication().createPackageContext(other.packageName, 0)
                .sendBroadcast(new Intent(MainActivity.ACTION_GATT_REQUEST_DISCONNECT));
        idle();
        // Notifications are still on, so the disconnect request from the other package had no
        // effect.
        assertTrue(notifying());
    }

    @Test
    public void sevenPressesTickTheChecksWriteTheUserCalibrationAndShowTheInfo() throws Exception {
        connect("NIB200");
        Activity activity = phone.activity();
        View bar = activity.findViewById(R.id.fragment_sensor_pressure_init_animation_breath_move_layout);
        ImageView[] checks = new ImageView[8];
        int[] ids = {0, R.id.fragment_sensor_pressure_init_check_1_imageview, R.id.fragment_sensor_pressure_init_check_2_imageview,
                R.id.fragment_sensor_pressure_init_check_3_imageview, R.id.fragment_sensor_pressure_init_check_4_imageview,
                R.id.fragment_sensor_pressure_init_check_5_imageview, R.id.fragment_sensor_pressure_init_check_6_imageview,
                R.id.fragment_sensor_pressure_init_check_7_imageview};
        for (int i = 1; i <= 7; i++) {
            checks[i] = activity.findViewById(ids[i]);
        }

        press(3);
        assertEquals(R.drawable.vent_check_icon, shadowOf(checks[3].getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.vent_unchecked_icon, shadowOf(checks[4].getDrawable()).getCreatedFromResId());
        int width = activity.findViewById(R.id.fragment_sensor_pressure_init_animation_main_layout).getWidth();
        // The width is checked to be above zero, because a zero width would let the next
        // comparison pass without testing anything.
        assertTrue(width > 0);
        // The bar width is the layout width times 80 over 512; for example, a 1080 px layout gives
        // (int) (1080 * 80 / 512.0) = 168.
        assertEquals((int) (width * 80 / 512.0), bar.getLayoutParams().width);

        press(4);
        assertEquals(R.drawable.vent_check_icon, shadowOf(checks[7].getDrawable()).getCreatedFromResId());
        // the NIB200 curve scaled by the peak, 103 / 206 * 1.03
        assertArrayEquals(new byte[]{1, 9, 13, 13, 13, 13, 13, 13, 12, 11, 10, 9, 8, 7, 6, 5, 5, 4, 4, 3},
                sensor.characteristic("f0001116").getValue());
        // A further idle lets the info screen replace the calibration screen before its model name
        // is read.
        idle();
        assertEquals("NIB200", text(R.id.fragment_sensor_info_model_name_textview));
    }

    @Test
    public void calibrationCurveFollowsTheModel() throws Exception {
        connect("NIP200");
        press(7);
        // After the same seven presses, NIP200 writes its own 20-byte curve to f0001116.
        assertArrayEquals(new byte[]{2, 16, 17, 16, 14, 13, 11, 9, 7, 6, 5, 5, 4, 4, 4, 3, 3, 3, 3, 2},
                sensor.characteristic("f0001116").getValue());
    }

    @Test
    public void noCalibrationForAnotherModel() throws Exception {
        connect("NIB200");
        // The model number is changed after connect and before the presses. As a result f0001116
        // holds only 20 zero bytes, and the info screen has no depth field.
        phone.bleService.getBleDeviceInfoModel().modelNumber = "NBB200";
        press(7);
        assertArrayEquals(new byte[20], sensor.characteristic("f0001116").getValue());
        assertTrue(phone.activity().findViewById(R.id.fragment_sensor_info_depth_value_textview) == null);
    }

    @Test
    public void doneWhileCalibratingDisconnects() throws Exception {
        connect("NIB200");
        phone.activity().findViewById(R.id.fragment_sensor_pressure_init__done_textview).performClick();
        backToScan();
    }

    @Test
    public void infoShowsTheSensorAndItsLiveDepth() throws Exception {
        connect("NIB200");
        press(7);
        // press(7) ends calibration; the extra idle lets the info screen appear before its fields
        // are read.
        idle();
        assertEquals("Manikin 1", text(R.id.fragment_sensor_info_nick_name_textview));
        assertEquals("SN0001", text(R.id.fragment_sensor_info_serial_name_textview));
        assertEquals("2.0.2", text(R.id.fragment_sensor_info_firmware_value_textview));
        assertEquals("1500", text(R.id.fragment_sensor_info_breath_cal_value_textview));
        assertEquals("1", text(R.id.fragment_sensor_info_factory_cal_value_textview));
        assertEquals("87 %", text(R.id.fragment_sensor_info_battery_value_textview));

        // user calibration steps add up to 1, 10, 23, 36, 49, 62, 75, 88, 100, ...
        frame(1, 60, 90, 90, 90);
        assertEquals("35.4", text(R.id.fragment_sensor_info_depth_value_textview));
        // 35.4 is shown green and the next depth, 23.5, is shown red, so the colour follows the
        // depth range.
        assertEquals(GREEN, depthColor());
        frame(2, 90, 60, 60, 60, 0x34, 0x12, 0x34, 0x12);
        assertEquals("23.5", text(R.id.fragment_sensor_info_depth_value_textview));
        assertEquals(RED, depthColor());
        // The first breath pair 0x34, 0x12 is little-endian 0x1234 = 4660, shown times ten as
        // 46600.
        assertEquals("46600", text(R.id.fragment_sensor_info_breath_value_textview));
        frame(3, 90, 0, 90, 0, 5, 0, 5, 0, 0x10, 0, 0x10, 0);
        // The 13-value frame pairs its bytes: 90,0 and 5,0 give the compressions 90 and 5, and
        // 0x10,0 gives a breath of 16, shown as 160.
        assertEquals("2.0", text(R.id.fragment_sensor_info_depth_value_textview));
        assertEquals("160", text(R.id.fragment_sensor_info_breath_value_textview));
    }

    @Test
    public void depthFollowsTheUserCalibration() throws Exception {
        connect("NIB200");
        press(7);
        idle();
        frame(1, 0, 0, 0, 0);
        assertEquals("0.0", text(R.id.fragment_sensor_info_depth_value_textview));
        // on the fourth step: 1500 g, the third depth step
        frame(2, 36, 36, 36, 36);
        assertEquals("15.0", text(R.id.fragment_sensor_info_depth_value_textview));
        // between the fourth and fifth steps
        frame(3, 40, 40, 40, 40);
        assertEquals("16.4", text(R.id.fragment_sensor_info_depth_value_textview));
        // past the last step: 9500 g, past the last depth step
        frame(4, 200, 200, 200, 200);
        assertEquals("55.0", text(R.id.fragment_sensor_info_depth_value_textview));
        assertEquals(RED, depthColor());
    }

    @Test
    public void doneSavesUploadsAndDisconnects() throws Exception {
        // The property names the folder that the upload writes into; storage/<date>.csv and
        // database/aok-tester/<date>/<serial> appear under it.
        File folder = new File(System.getProperty("firebase.stub.dir"));
        // An earlier row is saved first, so the test can show that new rows are appended after it.
        RuntimeEnvironment.getApplication().getSharedPreferences("DATA_SAVE", Activity.MODE_PRIVATE).edit()
                .putString("DATA", "earlier,SN0000,30.0\n").commit();
        connect("NIB200");
        press(7);
        idle();
        // These two frames give the peaks 35.4 and 23.5, which both the saved row and the uploaded
        // list carry.
        frame(1, 60, 90, 5, 5);
        frame(2, 60, 60, 5, 5);
        phone.activity().findViewById(R.id.fragment_sensor_info_done_textview).performClick();

        String saved = saved();
        assertTrue(saved, saved.matches("earlier,SN0000,30.0\n\\d{4}-\\d\\d-\\d\\d-\\d\\d:\\d\\d:\\d\\d,SN0001,35.4,23.5\n"));
        // The seeded row earlier,SN0000,30.0 with its newline is 20 characters, and a date in the
        // form yyyy-MM-dd-HH:mm:ss is 19, so the new row's date runs from index 20 to 39.
        String date = saved.substring(20, 39);
        // The storage file holds the whole saved text, seeded row included, while the database
        // entry holds only this session's peaks.
        assertEquals(saved, new String(Files.readAllBytes(new File(folder, "storage/" + date + ".csv").toPath())));
        assertEquals("[35.4, 23.5]", new String(Files.readAllBytes(new File(folder, "database/aok-tester/" + date + "/SN0001").toPath())));
        backToScan();
    }

    @Test
    public void doneBeforeTheSensorInfoArrivesReportsTheError() {
        // A bare FragmentActivity hosts the fragment on its own, so no sensor data ever reaches
        // it.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ArrayList<SYSTEM_ENUMS> states = new ArrayList<>();
        // states::add records every state the fragment reports, and the test expects exactly one
        // DEVICE_DISCONNECT.
        SensorInfoFragment fragment = SensorInfoFragment.newInstance(states::add);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.getView().findViewById(R.id.fragment_sensor_info_done_textview).performClick();
        assertEquals("Data Upload Error", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(SYSTEM_ENUMS.DEVICE_DISCONNECT), states);
    }

    @Test
    public void failedUploadEndsTheSessionToo() throws Exception {
        String folder = System.getProperty("firebase.stub.dir");
        // Pointing the folder at a regular file makes every write under it fail, because no
        // directory can be created beneath a file.
        File notAFolder = File.createTempFile("upload", ".txt");
        System.setProperty("firebase.stub.dir", notAFolder.getPath());
        try {
            connect("NIB200");
            press(7);
            idle();
            phone.activity().findViewById(R.id.fragment_sensor_info_done_textview).performClick();
            // Nothing reached storage, yet the row was still saved and the session still went back
            // to scan.
            assertFalse(new File(notAFolder, "storage").exists());
            // a row without peaks is ended like any other, so the next row starts on its own line
            String saved = saved();
            assertTrue(saved, saved.matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d:\\d\\d:\\d\\d,SN0001,\n"));
            backToScan();
        } finally {
            // The property is restored in finally, so later tests write to the folder that was set
            // before this test even if this one fails.
            System.setProperty("firebase.stub.dir", folder);
            notAFolder.delete();
        }
    }

    @Test
    public void unsupportedModelDisconnects() throws Exception {
        // an unsupported model is not updated, whatever its firmware
        tapSensor("NPT200", "2.0.1");
        backToScan();
        // A disconnect request was broadcast and no DFU request was sent, and notifications were
        // never left on.
        assertTrue(broadcast(MainActivity.ACTION_GATT_REQUEST_DISCONNECT) != null);
        assertTrue(broadcast(MainActivity.ACTION_GATT_REQUEST_DFU) == null);
        assertFalse(notifying());
    }

    @Test
    public void lostLinkGoesBackToScan() throws Exception {
        connect("NIB200");
        // Dropping the link with no action from the tester must still end the session.
        sensor.dropLink();
        backToScan();
    }

    @Test
    public void framesAreDecodedByLength() throws Exception {
        connect("NIB200");
        // The list is cleared before each frame, because broadcast returns the first match, which
        // would otherwise be the previous frame's.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // A 5-value frame gives four single-byte compressions, with 0xC8 = 200, and a zeroed
        // breath pair.
        frame(1, 0xC8, 2, 3, 4);
        Intent intent = broadcast(MainActivity.ACTION_DATA_NOTIFY);
        assertArrayEquals(new int[]{200, 2, 3, 4}, intent.getIntArrayExtra(MainActivity.COMPRESS_ARRAY_DATA));
        assertArrayEquals(new int[]{0, 0}, intent.getIntArrayExtra(MainActivity.BREATH_ARRAY_DATA));

        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // A 9-value frame adds two little-endian breath words times ten: 0x1234 = 4660 gives
        // 46600, and 0x0001 gives 10.
        frame(2, 1, 2, 3, 0xFF, 0x34, 0x12, 0x01, 0x00);
        intent = broadcast(MainActivity.ACTION_DATA_NOTIFY);
        assertArrayEquals(new int[]{1, 2, 3, 255}, intent.getIntArrayExtra(MainActivity.COMPRESS_ARRAY_DATA));
        assertArrayEquals(new int[]{46600, 10}, intent.getIntArrayExtra(MainActivity.BREATH_ARRAY_DATA));

        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // A 13-value frame makes every value a little-endian word: 0x10,0x01 gives 272 and
        // 0xFF,0xFF gives 65535. The breath word 0,1 is 256, which times ten is 2560.
        frame(3, 0x10, 0x01, 2, 0, 0, 1, 0xFF, 0xFF, 1, 0, 0, 1);
        intent = broadcast(MainActivity.ACTION_DATA_NOTIFY);
        // The first value is the time step, 3 here.
        assertEquals(3, intent.getIntExtra(MainActivity.TIME_STEP, 0));
        assertArrayEquals(new int[]{272, 2, 256, 65535}, intent.getIntArrayExtra(MainActivity.COMPRESS_ARRAY_DATA));
        assertArrayEquals(new int[]{10, 2560}, intent.getIntArrayExtra(MainActivity.BREATH_ARRAY_DATA));

        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        frame(4, 1, 2, 3, 4, 5, 6);
        // A 7-value frame matches none of these lengths, so no broadcast is sent.
        assertTrue(broadcast(MainActivity.ACTION_DATA_NOTIFY) == null);
    }

    @Test
    public void settingsReachTheConnectedSensor() throws Exception {
        connect("NIB200");
        // Each setter is checked by the bytes it leaves on its characteristic.
        phone.bleService.setNickName("Anne 2");
        assertEquals("Anne 2", sensor.characteristic("f0001111").getStringValue(0));

        BleDeviceInfoModel model = phone.bleService.getBleDeviceInfoModel();
        model.breathCalibration = 1800;
        phone.bleService.setBreathCalibrationValue(model);
        // 1800 is stored divided by ten, as the bytes 180, 0.
        assertArrayEquals(new byte[]{(byte) 180, 0}, sensor.characteristic("f0001112").getValue());
        model.breathCalibration = 0;
        // A calibration of 0 leaves the previous 180, 0 in place.
        phone.bleService.setBreathCalibrationValue(model);
        assertArrayEquals(new byte[]{(byte) 180, 0}, sensor.characteristic("f0001112").getValue());

        model.color = 3;
        model.number = 7;
        phone.bleService.setColorIdValue(model);
        assertArrayEquals(new byte[]{3, 7}, sensor.characteristic("f0001113").getValue());
        // 257 is 0x101, and only its low byte, 1, lands on f000feed.
        phone.bleService.setLedFeedBackControl(257);
        assertArrayEquals(new byte[]{1}, sensor.characteristic("f000feed").getValue());
        phone.bleService.setUnivModelValue(2);
        assertArrayEquals(new byte[]{2}, sensor.characteristic("f0001115").getValue());
        phone.bleService.sendColorIdBuzzerSound();
        assertArrayEquals(new byte[]{1}, sensor.characteristic("00001525").getValue());

        byte[] calibration = new byte[20];
        calibration[19] = 42;
        sensor.characteristic("f0001116").setValue(calibration);
        // The read fills the same model object, so byte 19 shows up as 42 in userPizeoCalibration.
        phone.bleService.piezoUserCalibrationRead();
        assertEquals(42, model.userPizeoCalibration[19]);

        phone.bleService.deleteSensorNotify();
        assertFalse(notifying());
    }

    @Test
    public void oldFirmwareGoesToTheUpdateAndBackToScan() throws Exception {
        tapSensor("NIB200", "2.0.1");
        phone.runUntil(() -> phone.activity() instanceof DfuActivity);
        // By the time DfuActivity is in front, 1 has been written to f0000001 and the intent names
        // the NIB200 firmware package.
        assertArrayEquals(new byte[]{1}, sensor.characteristic("f0000001").getValue());
        assertEquals("app_dfu_buddy_6.zip", phone.activity().getIntent().getStringExtra("FW_VERSION_NAME"));

        // DfuActivity's scan picks up this advertisement, and DfuService is then started for the
        // bootloader's address.
        sensor.advertise(-50);
        Intent service = dfuService();
        assertEquals(sensor.getBootloader().getAddress(), service.getStringExtra(DfuService.EXTRA_DEVICE_ADDRESS));
        File zip = new File(service.getStringExtra(DfuService.EXTRA_FILE_PATH));
        // The path points at the package copied into a file, and the file must not be empty.
        assertTrue(zip.getName().equals("app_dfu_buddy_6.zip") && zip.length() > 0);

        // A completed progress event must bring back the scan screen.
        dfuBroadcast(new Intent(DfuService.BROADCAST_PROGRESS).putExtra(DfuService.EXTRA_DATA, DfuService.PROGRESS_COMPLETED));
        backToScan();
    }

    @Test
    public void updateErrorGoesBackToScan() throws Exception {
        tapSensor("NIP200", "2.0.1");
        phone.runUntil(() -> phone.activity() instanceof DfuActivity);
        // NIP200 gets its own package name.
        assertEquals("app_dfu_prompt_6.zip", phone.activity().getIntent().getStringExtra("FW_VERSION_NAME"));
        sensor.advertise(-50);
        assertTrue(dfuService() != null);
        // A disconnect error ends the same way as completion.
        dfuBroadcast(new Intent(DfuService.BROADCAST_ERROR).putExtra(DfuService.EXTRA_DATA, DfuService.ERROR_DEVICE_DISCONNECTED));
        backToScan();
    }

    /**
     * Finds DfuService among all started services, or returns null if it was never started.
     */
    private static Intent dfuService() {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (DfuService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private void dfuBroadcast(Intent intent) {
        // Delivers a DFU event over LocalBroadcastManager, tagged with the bootloader's address;
        // the tests that call it then expect DfuActivity's progress listener to return to scan.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(phone.activity())
                .sendBroadcast(intent.putExtra(DfuService.EXTRA_DEVICE_ADDRESS, sensor.getBootloader().getAddress()));
    }
}
