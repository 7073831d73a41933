/*
 * Settings screen that binds to DemoService and shows its language list in a spinner, plus a
 * repeat checkbox and count field. Binding is requested in onCreate. When the service broadcasts
 * SOME_ACTION, the receiver copies saved preferences into the service and refills the spinner. UI
 * changes go straight into the service through its setters, and saveConfiguration copies the
 * service's values back to the "tmprefs" preferences on pause, stop and destroy.
 */
package com.ds.tmessage;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public class MainActivity extends ActionBarActivity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	/**
	 * Null until onServiceConnected runs, so every use is guarded.
	 */
	DemoService mService;
	boolean mBound = false;
	private static final int MAX_REPEAT = 5;
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// pos indexes the service's own language list, because the adapter wraps that list.
		if (mService != null)
			mService.setCurrentLanguageSelected(pos);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Bind to DemoService
		if (!mBound) {
			Intent intent = new Intent(MainActivity.this, DemoService.class);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	
	SharedPreferences settings;
	@Override
	public void onDestroy() {
		super.onDestroy();
		saveConfiguration();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
		if (mBound == true) {
			unbindService(mConnection);
			mBound = false;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		saveConfiguration();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		saveConfiguration();
	}
	
	/**
	 * Does nothing while unbound; commit writes the three keys synchronously.
	 */
	private void saveConfiguration() {
		if (mService != null) {
			settings.edit()
					.putInt("language", mService.getCurrentLanguageSelected())
					.putBoolean("repeatChecked", mService.getRepeatChecked())
					.putInt("repeatTimes", mService.getRepeatTimes()).commit();
		}
	}
	
	private void readConfiguration() {
		if (mService != null) {
			// Defaults are the service's current values, so a missing key leaves that setting
			// unchanged.
			mService.setCurrentLanguageSelected(settings.getInt("language",
					mService.getCurrentLanguageSelected()));
			mService.setRepeatChecked(settings.getBoolean("repeatChecked",
					mService.getRepeatChecked()));
			mService.setRepeatTimes(settings.getInt("repeatTimes",
					mService.getRepeatTimes()));
		}
	}
	
	public static final String PREFS_NAME = "tmprefs";
	
	/**
	 * The adapter wraps the service's list itself, so the spinner shows whatever the service holds
	 * when this runs. Exceptions are swallowed, leaving the views as they were.
	 */
	private void initSpinner() {
		try {
			if (mService != null) {
				Spinner spinner = (Spinner) findViewById(R.id.planets_spinner);

				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
						this, android.R.layout.simple_spinner_item,
						mService.getLanguages());
				spinnerArrayAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(spinnerArrayAdapter);

				spinner.setOnItemSelectedListener(this);

				spinner.setSelection(mService.getCurrentLanguageSelected());
				mRepeat.setChecked(mService.getRepeatChecked());
				mRepeatNum.setText(String.valueOf(mService
						.getRepeatTimes()));
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Here mBound is set right away, while the other bind calls rely on onServiceConnected to
		// set it.
		if (!mBound) {
			Intent intent = new Intent(MainActivity.this, DemoService.class);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			mBound = true;
		}

		initSpinner();
	}

	Button mStartService;
	Button mStopService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Must be set before any save or read of the configuration.
		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		Intent intent = new Intent(MainActivity.this, DemoService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		// This receiver fills the settings and spinner once the service has built its language
		// list.
		registerReceiver(receiver, new IntentFilter(DemoService.SOME_ACTION));
		mStartService = (Button) findViewById(R.id.btn_start_service);
		mStopService = (Button) findViewById(R.id.btn_stop_service);
		mRepeat = (CheckBox) findViewById(R.id.checkbox_repeat);
		mRepeatNum = (EditText) findViewById(R.id.repeat_num);

		// The count stays hidden until the repeat box is checked.
		mRepeatNum.setVisibility(View.INVISIBLE);
		mRepeatNum.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					int repeatTimes = 1;
					String sValue = mRepeatNum.getText().toString();
					if (sValue == null || TextUtils.isEmpty(sValue)) {
						repeatTimes = 1;
					}
					else {
						repeatTimes = Integer.parseInt(sValue);
						if (repeatTimes > MAX_REPEAT) {
							repeatTimes = MAX_REPEAT;
							mRepeatNum.setText(String.valueOf(repeatTimes));
						}
					}
					if (mService != null) {
						mService.setRepeatTimes(repeatTimes);
					}
				} catch (Exception e) {
				}
			}
		});

		mStartService.setOnClickListener(this);
		mStopService.setOnClickListener(this);
		// After these calls the stop button is visible and enabled and the start button is hidden.
		mStopService.setEnabled(false);
		mStartService.setEnabled(true);
		mStartService.setVisibility(View.INVISIBLE);
		mStopService.setVisibility(View.VISIBLE);
		mStopService.setEnabled(true);

		initSpinner();
	}

	@Override
	public void onClick(View v) {
		// Any view other than the start button is treated as stop: it unbinds if bound and then
		// stops the service.
		if (v.getId() == R.id.btn_start_service) {
			mStartService.setVisibility(View.INVISIBLE);
			mStopService.setVisibility(View.VISIBLE);
			mStopService.setEnabled(true);
			startService(new Intent(getBaseContext(), DemoService.class));
			bindService(new Intent(getBaseContext(), DemoService.class), mConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			mStartService.setVisibility(View.VISIBLE);
			mStartService.setEnabled(true);
			mStopService.setVisibility(View.INVISIBLE);
			if (mBound == true) {
			      unbindService(mConnection);
			      mBound = false;
			}
			stopService(new Intent(getBaseContext(), DemoService.class));
		}
	}

	/**
	 * Checking shows the count field filled from the service, or 1 when unbound; unchecking resets
	 * the service's count to 1.
	 */
	public void onCheckboxClicked(View view) {
		boolean checked = ((CheckBox) view).isChecked();
		switch (view.getId()) {
		case R.id.checkbox_repeat:
			if (checked == true) {
				mRepeatNum.setVisibility(View.VISIBLE);
				if (mService != null) {
					mRepeatNum.setText(String.valueOf(mService
							.getRepeatTimes()));
					mService.setRepeatChecked(checked);
				} else
					mRepeatNum.setText(String.valueOf(1));
			} else {
				if (mService != null) {
					mService.setRepeatTimes(1);
					mService.setRepeatChecked(checked);
				}
				mRepeatNum.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			break;
		}
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to DemoService, cast the IBinder and get
			// the DemoService instance
			DemoService.LocalBinder binder = (DemoService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};

	CheckBox mRepeat;
	EditText mRepeatNum;

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra is read but not used; only the arrival of the broadcast matters.
			intent.getStringExtra("testdata");
			readConfiguration();
			initSpinner();
		}

	};
}
