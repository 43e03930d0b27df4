/*
 * Shows a connected sensor's device info and live compression depth, and saves the session's peak
 * depths when the user taps done. Device info arrives through an observer on an activity-scoped
 * view model; the observer fills the text views and sets init. Only after that does
 * updateSensorData convert raw piezo samples to grams through the device's user calibration, then
 * to centimetres. It also colours and sizes the pressure bar and collects one peak per compression
 * into arrayList. The done button turns the date and peaks into a CSV row, uploads the accumulated
 * rows to Firebase Storage, writes the peaks to the Realtime Database and reports
 * DEVICE_DISCONNECT to the host.
 */
package com.synoza.aoktester;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.synoza.aoktester.ble.BleDeviceInfoModel;
import com.synoza.aoktester.ble.BleDeviceViewModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SensorInfoFragment extends Fragment {
	/**
	 * Callback the host implements; this fragment sends ENTER_DFU_MODE on a firmware mismatch and
	 * DEVICE_DISCONNECT when the done flow ends.
	 */
	public interface ISensorInfoFragment {
		public void iSensorInfoFragment(SYSTEM_ENUMS state);
	}
	
	private BleDeviceViewModel bleDeviceViewModel;
	/**
	 * Last device info delivered by the observer; getGram reads its userPizeoCalibration and the
	 * done handler reads its serialNumber.
	 */
	private BleDeviceInfoModel bleDeviceInfoModel;
	
	private TextView nickNameTextView;
	private TextView modelNumberTextView;
	private TextView serialNumberTextView;
	private TextView firmwareTextView;
	private TextView breathCalTextView;
	private TextView facoryCalTextView;
	private TextView batteryTextView;
	private TextView depthTextView;
	private TextView breathTextView;
	
	private RelativeLayout compMainLayout;
	private RelativeLayout pressureLayout;
	private RelativeLayout okayArrayLayout;
	/**
	 * Set by the first observer delivery; until then updateSensorData ignores samples, so getGram
	 * never runs without device info.
	 */
	private boolean init = false;
	/**
	 * Peak depths in cm, one per finished compression, in the order found; written to the CSV row
	 * and the database on done.
	 */
	private ArrayList<Float> arrayList = new ArrayList<>();
	/**
	 * True while a compression is in progress, from depth rising above 20 cm until it falls below
	 * 10 cm.
	 */
	private boolean maxDepthFind = false;
	private float maxDepth = 0;
	private float printMaxDepth = 0;
	private String date;
	public ISensorInfoFragment iSensorInfoFragment;
	
	public static SensorInfoFragment newInstance(ISensorInfoFragment iSensorInfoFragment) {
		SensorInfoFragment fragment = new SensorInfoFragment();
		fragment.iSensorInfoFragment = iSensorInfoFragment;
		return fragment;
	}

	private String getDateTime() {
        // get date time in custom format
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        return sdf.format(new Date());
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sensor_info, container, false);
	    
		// Session timestamp fixed when the view is created; it names the uploaded CSV file, starts
		// the CSV row and keys the database entry.
		this.date = getDateTime();
	    Button doneButton = view.findViewById(R.id.fragment_sensor_info_done_textview);
	    doneButton.setOnClickListener(doneOnClickListener);
	    
	    nickNameTextView = view.findViewById(R.id.fragment_sensor_info_nick_name_textview);
	    modelNumberTextView = view.findViewById(R.id.fragment_sensor_info_model_name_textview);
	    serialNumberTextView = view.findViewById(R.id.fragment_sensor_info_serial_name_textview);
	    firmwareTextView = view.findViewById(R.id.fragment_sensor_info_firmware_value_textview);
	    breathCalTextView = view.findViewById(R.id.fragment_sensor_info_breath_cal_value_textview);
	    facoryCalTextView = view.findViewById(R.id.fragment_sensor_info_factory_cal_value_textview);
	    batteryTextView = view.findViewById(R.id.fragment_sensor_info_battery_value_textview);
	    depthTextView = view.findViewById(R.id.fragment_sensor_info_depth_value_textview);
	    breathTextView = view.findViewById(R.id.fragment_sensor_info_breath_value_textview);
	    
	    compMainLayout = view.findViewById(R.id.fragment_sensor_info_comp_main_layout);
	    okayArrayLayout = view.findViewById(R.id.fragment_sensor_info_comp_okay);
	    pressureLayout = view.findViewById(R.id.fragment_sensor_info_comp_value);

	    // Sizes the okay band from compMainLayout's current width; updateSensorData repeats this
	    // on every call.
	    updateBreathCalibreationDoneLayout();
	    
		return view;
	}

	@Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Scoped to the activity, so the view model and its live data are shared with the activity
        // rather than owned by this fragment.
        bleDeviceViewModel = ViewModelProviders.of(getActivity()).get(BleDeviceViewModel.class);
        
        final Observer<BleDeviceInfoModel> bleDeviceViewModelObserver = new Observer<BleDeviceInfoModel>() {
			@Override
			public void onChanged(BleDeviceInfoModel bleDeviceInfoModel) {
				
				SensorInfoFragment.this.bleDeviceInfoModel = bleDeviceInfoModel;
				
				// Each string field is written only when the model value is non-null, otherwise
				// the previous text stays.
				if(nickNameTextView != null) {
					String str = bleDeviceInfoModel.nickName;
					if(str != null)
						nickNameTextView.setText(str);
				}
				
				if(modelNumberTextView != null) {
					String str = bleDeviceInfoModel.modelNumber;
					if(str != null)
						modelNumberTextView.setText(str);
				}
				
				if(serialNumberTextView != null) {
					String str = bleDeviceInfoModel.serialNumber;
					if(str != null)
						serialNumberTextView.setText(str);
				}
				
				if(firmwareTextView != null) {
					String str = bleDeviceInfoModel.firmwareNumber;
					if(str != null) {
						firmwareTextView.setText(str);
						
						// Any firmware string other than exactly "2.0.1" asks the host to enter
						// DFU mode, and this repeats on every delivery carrying such a string.
						if(str.compareTo("2.0.1") != 0) {
							if(iSensorInfoFragment != null) {
								iSensorInfoFragment.iSensorInfoFragment(SYSTEM_ENUMS.ENTER_DFU_MODE);
							}
						}
						
					}
				}
				
				if(breathCalTextView != null) {
					breathCalTextView.setText(Integer.toString(bleDeviceInfoModel.breathCalibration));
				}
				
				if(facoryCalTextView != null) {
					int data[] = bleDeviceInfoModel.pizeoCalibration;
					// Shows "1" when the factory calibration values sum above zero and "0"
					// otherwise; a null or empty array leaves the text unchanged.
					if(data != null && data.length > 0) {
						int acc = 0;
						for(int i=0; i<data.length; i++) {
							acc += data[i];
						}
						if(acc > 0)
							facoryCalTextView.setText("1");
						else
							facoryCalTextView.setText("0");
					}
				}
				
				if(batteryTextView != null) {
					batteryTextView.setText(bleDeviceInfoModel.batteryLevel+" %");
				}
				
				init = true;
			}	
		};
		
		// Observed with this fragment as lifecycle owner, so deliveries stop once it is destroyed.
		bleDeviceViewModel.getBluetoothDeviceMutableLiveData().observe(this, bleDeviceViewModelObserver);
    }
	
	/**
	 * Converts a raw piezo reading to grams by linear interpolation over the running sums of the
	 * 20 user calibration entries, each entry being one 500 g step. Example: entries all 100 give
	 * thresholds 100, 200, 300 and so on; x = 250 first falls below 300 at i = 2, so
	 * (250-200)*500/100 + 1*500 = 750 g. Readings at or below the first threshold give 0, and
	 * readings above the last give 9500, which is 19 steps.
	 */
	private float getGram(int x) {
		float gramsPerStep = 500;
		int[] weights = new int[20];
		
		int tmpGram = 0;
		for(int i=0; i<20; i++) {
			tmpGram += bleDeviceInfoModel.userPizeoCalibration[i];
			weights[i] = tmpGram;
		}
		
		for(int i=0; i<20; i++) {
			if(x == weights[i])
				return (i*gramsPerStep);
			
			if(x < weights[i]) {
				if(i == 0)
					return 0;
				
				return (((x-weights[i-1])*gramsPerStep)/(weights[i]-weights[i-1]))+(i-1)*gramsPerStep;
			}
		}
		
		return 9500;
	}
	
	/**
	 * Converts grams to depth in cm, where each table entry is one 5 cm step. Example: 750 g lies
	 * between 540 and 1020 g, giving (750-540)*5/480 + 5 ≈ 7.19 cm. Anything past the last entry
	 * returns 55.
	 */
	private float piezoToDepth(int x) {
		float depthPerStep = 5;
		float gram = getGram(x);
		// Entry i is the gram value reached at i*5 cm depth, from 0 to 55 cm; the steps between
		// entries are not equal.
		float[] gramArray = new float[] {0f, 500*1.08f, 500*2.04f, 500*3, 500*4.08f, 500*5.16f, 500*6.12f, 500*7.08f, 500*8.16f, 500*9, 500*10.2f, 500*11.4f};
		
		for(int i=0; i<gramArray.length; i++) {
			if(gram == gramArray[i])
				return i*depthPerStep;
			
			if(gram < gramArray[i]) {
				if(i == 0)
					return 0;
				
				return (((gram-gramArray[i-1])*depthPerStep)/(gramArray[i]-gramArray[i-1]))+(i-1)*depthPerStep;
			}
		}
		
		return 55;
	}
	
	/**
	 * Sets the bar width to ratio times the container width; updateSensorData passes depth/50, so
	 * 25 cm gives half the width and 50 cm the full width.
	 */
	private void updatePressure(double ratio) {
		if(pressureLayout != null) {
			double width = compMainLayout.getWidth()*ratio;
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pressureLayout.getLayoutParams();
			layoutParams.width = (int)width;
			pressureLayout.setLayoutParams(layoutParams);
		}
	}
	
	/**
	 * Places the okay band from 64% to 96% of the container width; for example, 1000 px gives
	 * leftMargin 640 and width 320.
	 */
	private void updateBreathCalibreationDoneLayout() {
		float avaibleWidth = compMainLayout.getWidth();
    	float leftMargin = 0.64f;
		float rightMargin = 0.32f;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) okayArrayLayout.getLayoutParams();
    	layoutParams.width = (int)(avaibleWidth*rightMargin);
		layoutParams.leftMargin = (int) (avaibleWidth*leftMargin);
		okayArrayLayout.setLayoutParams(layoutParams);
	}
	
	//one depth 5 cm
	//Pressure width = avaibleWidth*(depth/50)
	
	 public void updateSensorData(int[] pressureArray, int[] breath) {
		 
		 // Samples before the first device info delivery are dropped, breath values included; only
		 // the okay band layout at the end still runs.
		 if(init) {
		 
		 if(depthTextView != null) {
			 
			 // Every sample updates the bar and the peak tracking, but the text view ends up
			 // showing only the batch's last depth.
			 for(int i=0; i<pressureArray.length; i++) {

				 float depth =  piezoToDepth(pressureArray[i]);
				 
				 // Truncates toward zero to one decimal, so 7.19 becomes 7.1.
				 depth = ((int)(depth * 10))/10.0f;
				 
				 // Depths from 32 to 48 cm get one colour; depths below or above that range share
				 // a second colour.
				 if(depth < 32) {
					 pressureLayout.setBackgroundColor(Color.parseColor("#80FF3B30"));
				 } else if(depth <= 48) {
					 pressureLayout.setBackgroundColor(Color.parseColor("#804CD964"));
				 } else {
					 pressureLayout.setBackgroundColor(Color.parseColor("#80FF3B30"));
				 }
				 
				 updatePressure(depth/50.0);
				 
				 // A compression starts above 20 cm, its maximum is tracked, and that maximum is
				 // recorded once depth drops below 10 cm. Example: samples 15, 25, 40, 30, 8 start
				 // tracking at 25, reach 40, and add 40 to arrayList at 8. Depths between 10 and
				 // 20 neither start nor end a compression.
				 if(maxDepthFind) {
					 maxDepth = Math.max(depth, maxDepth);
					 if(depth < 10) {
						 Log.i("max", printMaxDepth+" depth");
						 if(arrayList != null)
							 arrayList.add(printMaxDepth);
						 maxDepthFind = false;
						 maxDepth = 0;
					 } else
						 printMaxDepth = maxDepth;
				 } else if(depth > 20) {
					 maxDepthFind = true;
					 maxDepth = Math.max(depth, maxDepth);
					 printMaxDepth = maxDepth;
				 }
				 depthTextView.setText(Float.toString(depth));
			 }
		 }
		 
		 // Only the last breath value of the batch remains on screen.
		 if(breathTextView != null && breath != null) {
			 for(int i=0; i<breath.length; i++) {
				 breathTextView.setText(Integer.toString(breath[i]));
			 }
		 }
		 
		 }
		 
		 // Runs on every call, initialised or not, so the band keeps following the container's
		 // current width.
		 updateBreathCalibreationDoneLayout();
	 }
	 
	 private View.OnClickListener doneOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap does nothing when no host callback was given through newInstance.
				if(iSensorInfoFragment != null) {

					final ProgressDialog progressDialog = new ProgressDialog(getActivity());
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					// The user cannot cancel the dialog; the success, failure and exception paths
					// below each dismiss it and report DEVICE_DISCONNECT.
					progressDialog.setCancelable(false);
					progressDialog.show();

					try {
						String result = "";
						String filename = date+".csv";
						// The CSV row is the date, the serial, then each recorded peak depth. When
						// no peaks were recorded, the row ends with a comma.
						result = date+","+bleDeviceInfoModel.serialNumber+",";
						for(int i=0; i<arrayList.size(); i++) {
							if(arrayList.size()-1 != i)
								result += arrayList.get(i)+",";
							else
								result += arrayList.get(i)+"\n";
						}
						if(arrayList.isEmpty())
							result += "\n";
						
						// Prepends all rows saved by earlier sessions under "DATA", so the stored
						// and uploaded text grows with each session.
						SharedPreferences pref = getActivity().getSharedPreferences("DATA_SAVE", Activity.MODE_PRIVATE);
						String exResult = pref.getString("DATA", "");
						result = exResult + result;
						
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("DATA", result);
						editor.commit();
						
						StorageReference storageRef = FirebaseStorage.getInstance().getReference();
						StorageReference dirRef = storageRef.child(filename);
						
						// The uploaded file holds the whole accumulated text, not only this
						// session's row, encoded with the platform default charset.
						UploadTask uploadTask = dirRef.putBytes(result.getBytes());
						uploadTask.addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(@NonNull Exception exception) {
								progressDialog.dismiss();
								iSensorInfoFragment.iSensorInfoFragment(SYSTEM_ENUMS.DEVICE_DISCONNECT);
							}
						}).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
							@Override
							public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
								progressDialog.dismiss();
								iSensorInfoFragment.iSensorInfoFragment(SYSTEM_ENUMS.DEVICE_DISCONNECT);
							}
						});
					} catch(Exception e) {
						Log.i("Error", e.toString());
						Toast.makeText(getActivity(), "Data Upload Error", Toast.LENGTH_SHORT).show();
						progressDialog.dismiss();
						iSensorInfoFragment.iSensorInfoFragment(SYSTEM_ENUMS.DEVICE_DISCONNECT);
					}
					
					// This runs regardless of whether the upload started or threw, once device info
					// has been delivered, and it is keyed by session date, then by serial.
					if(bleDeviceInfoModel != null)
						FirebaseDatabase.getInstance().getReference().child("aok-tester").child(date).child(bleDeviceInfoModel.serialNumber).setValue(arrayList);
				}
			}
		};
}
