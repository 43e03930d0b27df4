/*
 * Fragment that only inflates the fragment_sensor_dfu layout without attaching it to the
 * container; it has no behaviour of its own.
 */
package com.synoza.aoktester;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SensorDfuFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sensor_dfu, container, false);
    }
}
