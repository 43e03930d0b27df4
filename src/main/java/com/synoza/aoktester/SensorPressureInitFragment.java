/*
 * Tracks pressure samples from a connected device, counts strokes until seven are stored, and then
 * derives and sends a 20-entry calibration to the host. The host creates the fragment with
 * newInstance and receives commands through the ISensorPressureInitFragment callback. In
 * onViewCreated the fragment subscribes to the activity-scoped BleDeviceViewModel to learn the
 * current device. Each batch of samples passed to updatePressureValue updates the stroke state,
 * lights one check icon per stored stroke, sizes a bar from the first sample and, once, triggers
 * updateCalibration. The done button asks the host to disconnect.
 */
package com.synoza.aoktester;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.synoza.aoktester.ble.BleDeviceInfoModel;
import com.synoza.aoktester.ble.BleDeviceViewModel;

public class SensorPressureInitFragment extends Fragment {
    /**
     * Implemented by the host to receive a command plus optional data: null for DEVICE_DISCONNECT,
     * and a 20-element calibration array for DEVICE_UPDATE_CALIB.
     */
    public interface ISensorPressureInitFragment {
        void iSensorPressureInitFragment(SYSTEM_ENUMS mCmd, int[] mArrayData);
    }

    /**
     * Assigned only by newInstance. Every call through it is null-checked, so a fragment built
     * with the empty constructor never reports anything.
     */
    public ISensorPressureInitFragment iSensorPressureInitFragment;
    private BleDeviceViewModel bleDeviceViewModel;
    /**
     * Holds the latest device delivered by the view model observer. It stays null until the first
     * delivery, and updateCalibration does nothing while it is null.
     */
    private BleDeviceInfoModel bleDeviceInfoModel;

    private TextView deviceNameTextView;
    private RelativeLayout animationMainLayout;
    private RelativeLayout pressureMoveMainLayout;
    private ImageView check1, check2, check3, check4, check5, check6, check7;

    /**
     * Stroke detector state kept across calls to updatePressureValue: whether the signal is inside
     * a stroke, the running maximum, how many strokes are stored, and the stored peaks, at most
     * seven of them.
     */
    private boolean strokeOverThr = false;
    private int strokeMaxValue = 0;
    private int strokeArrayIndex = 0;
    private int[] strokeArray = new int[7];
    /**
     * Makes sure updateCalibration runs at most once per fragment instance.
     */
    private boolean calibrationDone = false;

    /**
     * Twenty-entry reference curves. updateCalibration picks one by the device model number and
     * scales it by the seventh stored stroke peak.
     */
    int[] promptStandardCalibration = {6, 40, 42, 39, 36, 32, 27, 22, 19, 16, 14, 13, 12, 11, 10, 9, 9, 8, 8, 6};
    int[] buddyStandardCalibration = {3, 19, 26, 26, 27, 27, 27, 26, 25, 23, 20, 18, 16, 14, 13, 11, 10, 9, 8, 6};

    public SensorPressureInitFragment() {
        // Required empty public constructor
    }

    /**
     * Factory that attaches the host callback, because the public constructor has to stay empty.
     */
    public static SensorPressureInitFragment newInstance(ISensorPressureInitFragment mISensorPressureInitFragment) {
        SensorPressureInitFragment fragment = new SensorPressureInitFragment();
        fragment.iSensorPressureInitFragment = mISensorPressureInitFragment;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sensor_pressure_init, container, false);

        deviceNameTextView = root.findViewById(R.id.fragment_sensor_pressure_init_device_name_textview);

        animationMainLayout = root.findViewById(R.id.fragment_sensor_pressure_init_animation_main_layout);
        pressureMoveMainLayout = root.findViewById(R.id.fragment_sensor_pressure_init_animation_breath_move_layout);

        check1 = root.findViewById(R.id.fragment_sensor_pressure_init_check_1_imageview);
        check2 = root.findViewById(R.id.fragment_sensor_pressure_init_check_2_imageview);
        check3 = root.findViewById(R.id.fragment_sensor_pressure_init_check_3_imageview);
        check4 = root.findViewById(R.id.fragment_sensor_pressure_init_check_4_imageview);
        check5 = root.findViewById(R.id.fragment_sensor_pressure_init_check_5_imageview);
        check6 = root.findViewById(R.id.fragment_sensor_pressure_init_check_6_imageview);
        check7 = root.findViewById(R.id.fragment_sensor_pressure_init_check_7_imageview);

        // The listener field already holds a value here, because field initializers run during
        // construction, before onCreateView.
        TextView doneTextView = root.findViewById(R.id.fragment_sensor_pressure_init__done_textview);
        doneTextView.setOnClickListener(doneOnClickListener);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scoping the view model to the activity lets the fragment see the device that other parts
        // of the activity set. Observing with the fragment as lifecycle owner stops delivery once
        // the fragment is destroyed.
        bleDeviceViewModel = ViewModelProviders.of(getActivity()).get(BleDeviceViewModel.class);
        bleDeviceViewModel.getBluetoothDeviceMutableLiveData().observe(this, bleDeviceViewModelObserver);
    }

    /**
     * Preconditions: the view must already exist, because the check icons are used directly.
     * mArrayData must also have at least one element, because element 0 sizes the bar.
     */
    public void updatePressureValue(int[] mArrayData) {
        for (int i = 0; i < mArrayData.length; i++) {
            // Hysteresis: a stroke starts when a sample exceeds 60 and ends when one drops below
            // 50, and samples from 50 to 60 keep the current state. On a fresh fragment, input 30,
            // 70, 90, 55, 40 opens a stroke at 70, raises the maximum to 90, and closes the stroke
            // at 40, storing 90.
            if (strokeOverThr == true) {
                strokeMaxValue = Math.max(mArrayData[i], strokeMaxValue);
                if (mArrayData[i] < 50) {
                    // Strokes after the seventh still switch the state on and off but are not
                    // stored, so the index never goes above 7.
                    if (strokeArrayIndex < strokeArray.length) {
                        strokeArray[strokeArrayIndex] = strokeMaxValue;
                        strokeArrayIndex++;
                    }
                    strokeOverThr = false;
                }
            } else {
                if (mArrayData[i] > 60) {
                    strokeOverThr = true;
                    strokeMaxValue = Math.max(mArrayData[i], strokeMaxValue);
                }
            }
        }

        // Lights the first strokeArrayIndex icons. The default branch handles an index of 7, which
        // is the cap.
        switch (strokeArrayIndex) {
            case 0:
                check1.setImageResource(R.drawable.vent_unchecked_icon);
                check2.setImageResource(R.drawable.vent_unchecked_icon);
                check3.setImageResource(R.drawable.vent_unchecked_icon);
                check4.setImageResource(R.drawable.vent_unchecked_icon);
                check5.setImageResource(R.drawable.vent_unchecked_icon);
                check6.setImageResource(R.drawable.vent_unchecked_icon);
                check7.setImageResource(R.drawable.vent_unchecked_icon);
                break;
            case 1:
                check1.setImageResource(R.drawable.vent_check_icon);
                check2.setImageResource(R.drawable.vent_unchecked_icon);
                check3.setImageResource(R.drawable.vent_unchecked_icon);
                check4.setImageResource(R.drawable.vent_unchecked_icon);
                check5.setImageResource(R.drawable.vent_unchecked_icon);
                check6.setImageResource(R.drawable.vent_unchecked_icon);
                check7.setImageResource(R.drawable.vent_unchecked_icon);
                break;
            case 2:
                check1.setImageResource(R.drawable.vent_check_icon);
                check2.setImageResource(R.drawable.vent_check_icon);
                check3.setImageResource(R.drawable.vent_unchecked_icon);
                check4.setImageResource(R.drawable.vent_unchecked_icon);
                check5.setImageResource(R.drawable.vent_unchecked_icon);
                check6.setImageResource(R.drawable.vent_unchecked_icon);
                check7.setImageResource(R.drawable.vent_unchecked_icon);
                break;
            case 3:
                check1.setImageResource(R.drawable.vent_check_icon);
                check2.setImageResource(R.drawable.vent_check_icon);
                check3.setImageResource(R.drawable.vent_check_icon);
                check4.setImageResource(R.drawable.vent_unchecked_icon);
                check5.setImageResource(R.drawable.vent_unchecked_icon);
                check6.setImageResource(R.drawable.vent_unchecked_icon);
                check7.setImageResource(R.drawable.vent_unchecked_icon);
                break;
            case 4:
                check1.setImageResource(R.drawable.vent_check_icon);
                check2.setImageResource(R.drawable.vent_check_icon);
                check3.setImageResource(R.drawable.vent_check_icon);
                check4.setImageResource(R.drawable.vent_check_icon);
                check5.setImageResource(R.drawable.vent_unchecked_icon);
                check6.setImageResource(R.drawable.vent_unchecked_icon);
                check7.setImageResource(R.drawable.vent_unchecked_icon);
                break;
            case 5:
                check1.setImageResource(R.drawable.vent_check_icon);
                check2.setImageResource(R.drawable.vent_check_icon);
                check3.setImageResource(R.drawable.vent_check_icon);
                check4.setImageResource(R.drawable.vent_check_icon);
                check5.setImageResource(R.drawable.vent_check_icon);
                check6.setImageResource(R.drawable.vent_unchecked_icon);
                check7.setImageResource(R.drawable.vent_unchecked_icon);
                break;
            case 6:
                check1.setImageResource(R.drawable.vent_check_icon);
                check2.setImageResource(R.drawable.vent_check_icon);
                check3.setImageResource(R.drawable.vent_check_icon);
                check4.setImageResource(R.drawable.vent_check_icon);
                check5.setImageResource(R.drawable.vent_check_icon);
                check6.setImageResource(R.drawable.vent_check_icon);
                check7.setImageResource(R.drawable.vent_unchecked_icon);
                break;
            default:
                check1.setImageResource(R.drawable.vent_check_icon);
                check2.setImageResource(R.drawable.vent_check_icon);
                check3.setImageResource(R.drawable.vent_check_icon);
                check4.setImageResource(R.drawable.vent_check_icon);
                check5.setImageResource(R.drawable.vent_check_icon);
                check6.setImageResource(R.drawable.vent_check_icon);
                check7.setImageResource(R.drawable.vent_check_icon);
                break;
        }

        // Calibration
        if (strokeArrayIndex == 7 && calibrationDone == false) {
            updateCalibration();
            calibrationDone = true;
        }

        // The bar width follows only the first sample of the batch. For example, a first sample of
        // 256 gives a ratio of 0.5.
        updatePressure(mArrayData[0] / 512.0);
    }

    /**
     * Sets the moving layout's width to mRatio times the container's current width, so a width of
     * 1000 with a ratio of 0.5 gives 500. Before layout the container width is 0, so the bar gets
     * a width of 0. Ratios above 1 make the bar wider than the container.
     */
    private void updatePressure(double mRatio) {
        if (animationMainLayout != null) {
            int mWidth = animationMainLayout.getWidth();
            Log.i("Breath", mWidth + " width");
            RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) pressureMoveMainLayout.getLayoutParams();
            mLayoutParams.width = (int) (mWidth * mRatio);
            pressureMoveMainLayout.setLayoutParams(mLayoutParams);
        }
    }

    /**
     * Asks the host to disconnect; no data is sent with the command.
     */
    private View.OnClickListener doneOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (iSensorPressureInitFragment != null) {
                iSensorPressureInitFragment.iSensorPressureInitFragment(SYSTEM_ENUMS.DEVICE_DISCONNECT, null);
            }
        }
    };

    /**
     * Each entry is the reference value times the seventh peak, divided by a per-model constant,
     * multiplied by a per-model factor, and then truncated. For model NIB200 with strokeArray[6] =
     * 206, entry 1 is 19 * 206 / 206 * 1.03 = 19.57, which is sent as 19. Any model number other
     * than these two sends nothing.
     */
    private void updateCalibration() {
        if (bleDeviceInfoModel != null) {
            if (bleDeviceInfoModel.modelNumber.equals("NIB200")) {
                int[] calibartionArray = new int[20];
                for (int i = 0; i < calibartionArray.length; i++) {
                    // The float cast stops the division from truncating before the factor is
                    // applied; only the final int cast drops the fraction.
                    calibartionArray[i] = (int) ((float) buddyStandardCalibration[i] * strokeArray[6] / 206 * 1.03f);
                }
                if (iSensorPressureInitFragment != null) {
                    iSensorPressureInitFragment.iSensorPressureInitFragment(SYSTEM_ENUMS.DEVICE_UPDATE_CALIB, calibartionArray);
                }
            } else if (bleDeviceInfoModel.modelNumber.equals("NIP200")) {
                int[] calibartionArray = new int[20];
                for (int i = 0; i < calibartionArray.length; i++) {
                    calibartionArray[i] = (int) ((float) promptStandardCalibration[i] * strokeArray[6] / 263 * 1.05f);
                }
                if (iSensorPressureInitFragment != null) {
                    iSensorPressureInitFragment.iSensorPressureInitFragment(SYSTEM_ENUMS.DEVICE_UPDATE_CALIB, calibartionArray);
                }
            }
        }
    }

    /**
     * Runs on the main thread for each posted device. It caches the device for updateCalibration
     * and shows the device's nick name when the view exists and the name is set.
     */
    private Observer<BleDeviceInfoModel> bleDeviceViewModelObserver = new Observer<BleDeviceInfoModel>() {
        @Override
        public void onChanged(BleDeviceInfoModel bleDeviceInfoModel) {
            SensorPressureInitFragment.this.bleDeviceInfoModel = bleDeviceInfoModel;

            if (deviceNameTextView != null) {
                String nickName = bleDeviceInfoModel.nickName;
                if (nickName != null) {
                    deviceNameTextView.setText(nickName);
                }
            }
        }
    };
}
