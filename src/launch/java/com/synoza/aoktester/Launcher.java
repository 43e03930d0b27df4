/*
 * The start. Robolectric plays the phone, and this launcher does only the phone's part: the BLE
 * feature is present, location permission is granted, Bluetooth is on, BleService is bound for
 * MainActivity (Robolectric creates no service by itself), and each activity that the app starts
 * is started. A stand-in sensor is in range. Run it with: mvn -B test -Pstart
 */
package com.synoza.aoktester;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synoza.aoktester.ble.BleService;
import com.synoza.aoktester.standin.StandInSensor;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs under Robolectric so that the phone's part below gets a simulated application, package
 * manager and Bluetooth adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;
    public BleService bleService;

    /** The phone's part, done before the app starts. */
    public static Launcher phone() {
        Launcher phone = new Launcher();
        // BLE feature, location permission and an enabled adapter are set before open(), which the
        // scan screen's checks depend on.
        shadowOf(phone.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(phone.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent intent = new Intent(phone.application, BleService.class);
        // The one BleService instance is kept in bleService, so tests read the same service that
        // MainActivity binds to.
        phone.bleService = Robolectric.setupService(BleService.class);
        // Any bindService for this intent gets this service's binder.
        shadowOf(phone.application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(phone.application, BleService.class), phone.bleService.onBind(intent));
        return phone;
    }

    /** Starts the app from its launcher icon. */
    public ScanActivity open() {
        // setup() takes the activity through create, start and resume, so it is showing and
        // scanning when this returns.
        controller = Robolectric.buildActivity(ScanActivity.class).setup();
        return (ScanActivity) controller.get();
    }

    public Activity activity() {
        return controller.get();
    }

    /**
     * Lets the phone run until done holds, for at most a few seconds: the main looper and its
     * clock, the app's own threads, and the activities that the app starts.
     */
    public void runUntil(BooleanSupplier done) throws Exception {
        // At most 500 rounds, each moving the looper clock 20 ms (10 s in all) and sleeping 10 ms
        // of real time; this returns on timeout without failing, so callers check done again.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent = shadowOf(application).getNextStartedActivity();
            if (intent != null) {
                ActivityController<? extends Activity> previous = controller;
                // Pause the old activity, set up the new one, then stop the old one, in the order
                // Android uses when one activity starts another.
                previous.pause();
                controller = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
                previous.stop();
                // The old activity is destroyed only if it called finish(); otherwise it stays
                // stopped.
                if (previous.get().isFinishing()) {
                    previous.destroy();
                }
            }
            // Real time for the app's own threads, which the looper clock does not drive.
            Thread.sleep(10);
        }
    }

    @Test
    public void start() {
        StandInSensor sensor = new StandInSensor("C4:64:E3:5A:10:01", "Sensor 1", "NIB200", "2.0.2");
        ScanActivity scanActivity = phone().open();
        // Advertised after open(), so the scan screen's callback is registered to hear it.
        sensor.advertise(-58);
        ListView listView = scanActivity.findViewById(R.id.activity_scan_listview);
        System.out.println("The scan screen lists " + listView.getAdapter().getCount() + " sensor(s):");
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // A null view makes the adapter inflate a new row.
            View row = listView.getAdapter().getView(i, null, listView);
            System.out.println("  " + ((TextView) row.findViewById(R.id.listitem_device_name_textview)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.listitem_device_rssi_textview)).getText());
        }
    }
}
