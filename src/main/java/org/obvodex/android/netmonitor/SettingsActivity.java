/*
 * Settings screen that mirrors static fields of Settings into checkboxes, a time picker and a
 * radio group, and writes each user change straight back. onCreate finds the views, opens one
 * writable SettingsDao kept for the activity's life, fills the views through populateViews, and
 * only then attaches the listeners. Each listener copies its new value into one static field and
 * calls saveSettings on that shared dao. populateViews raises the initializing flag while it sets
 * widgets, so listeners fired by those programmatic changes return before saving. The factory
 * reset and onResume both refill the views the same way, and onDestroy closes the dao.
 */
package org.obvodex.android.netmonitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import org.obvodex.android.util.license.LicenseBase;
import org.obvodex.android.license.LicenseActivity;
import org.obvodex.android.netmonitor.database.SettingsDao;
import org.obvodex.android.netmonitor.free.R;
import org.obvodex.android.netmonitor.helpers.AdHelper;
import org.obvodex.android.netmonitor.helpers.ChannelFactory;
import org.obvodex.android.netmonitor.helpers.Settings;

public class SettingsActivity extends LicenseActivity {
	/**
	 * Opened for writing in onCreate and closed in onDestroy; every listener and the reset dialog
	 * save through this one instance, so it is null before onCreate runs.
	 */
	SettingsDao dao = null;
	
	// Set while views are being filled so the listeners do not save settings back
	boolean initializing = false;
	
	private Button resetFactoryButton = null;
	private TimePicker schedulePicker = null;
	private CheckBox vibrateCheck = null;
	private CheckBox flashLedCheck = null;
	private CheckBox ringCheck = null;
	private CheckBox notifyUnknownCheck = null;
	private CheckBox networkNotifyCheck = null;
	
	CheckBox networkVibrateCheck = null;
	CheckBox networkFlashLedCheck = null;
	CheckBox networkRingCheck = null;
	
	private CheckBox runInRoamingCheck = null;
	private CheckBox autoStartCheck = null;
	private CheckBox autoExportCheck = null;
	
	private RadioGroup orderByGroup = null;
	
	/**
	 * Needs only a Context, not a running activity: opens its own short-lived readable dao, calls
	 * loadSettings on it and closes it again.
	 */
	public static void loadSettings(Context c) {
		SettingsDao dao = new SettingsDao(c);
		dao.openReadableDatabase();
		dao.loadSettings();
		dao.close();
	}
	
	/**
	 * Copies the static Settings values into the widgets; this only reads Settings and never
	 * saves.
	 */
	final void populateViews() {
		initializing = true;
		
		schedulePicker.setIs24HourView(true);
		// setHour and setMinute exist only from API level 23 (M); older devices need the
		// deprecated setCurrentHour and setCurrentMinute.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			schedulePicker.setCurrentHour(Settings.hour);
			schedulePicker.setCurrentMinute(Settings.minute);
		} else {
			schedulePicker.setHour(Settings.hour);
			schedulePicker.setMinute(Settings.minute);
		}
		
		vibrateCheck.setChecked(Settings.vibrate);
		flashLedCheck.setChecked(Settings.flashLed);
		ringCheck.setChecked(Settings.ring);
		notifyUnknownCheck.setChecked(Settings.notifyUnknown);
		
		networkNotifyCheck.setChecked(Settings.networkNotify);
		networkVibrateCheck.setChecked(Settings.networkVibrate);
		networkFlashLedCheck.setChecked(Settings.networkFlashLed);
		networkRingCheck.setChecked(Settings.networkRing);

		runInRoamingCheck.setChecked(Settings.runInRoaming);
		autoStartCheck.setChecked(Settings.autoStart);
		autoExportCheck.setChecked(Settings.autoExport);
		
		// Exact string match against the same two strings the orderBy listener writes; if
		// Settings.orderBy equals neither, no radio button is checked here and the group keeps its
		// previous state.
		if (Settings.orderBy.equals("monitor_enabled DESC,desc_url ASC"))
			orderByGroup.check(R.id.settings_radio_display_orderBy_monitored_url);
		else if (Settings.orderBy.equals("desc_url ASC"))
			orderByGroup.check(R.id.settings_radio_display_orderBy_url);
			
		// The three network sub-options can be changed only while network notification is on; the
		// networkNotify listener keeps this same rule when the box is toggled.
		networkVibrateCheck.setEnabled(Settings.networkNotify);
		networkFlashLedCheck.setEnabled(Settings.networkNotify);
		networkRingCheck.setEnabled(Settings.networkNotify);
		
		// Cleared only after all setters ran, because checkbox and picker listeners fire
		// synchronously inside setChecked and setHour when a value changes.
		initializing = false;
	}
	
    @Override
    protected final Class<? extends LicenseBase.Factory> getCheckerClass() {
    	return ChannelFactory.class;
    }
    
    @Override
    protected final void onLicenseRejected() {
		ConnectivityReceiver.setEnabled(false);
		MonitorService.setEnabled(false);
    }

	@Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.settings);
        syncBackgroundColor();

        dao = new SettingsDao(this);
        // Held open until onDestroy, so listeners can save without reopening the database on each
        // change.
        dao.openWritableDatabase();
        
        resetFactoryButton = (Button)findViewById(R.id.settings_resetFactory);
        schedulePicker = (TimePicker)findViewById(R.id.settings_picker_schedule);
        vibrateCheck = (CheckBox)findViewById(R.id.settings_check_action_vibrate);
        flashLedCheck = (CheckBox)findViewById(R.id.settings_check_action_flashLed);
        ringCheck = (CheckBox)findViewById(R.id.settings_check_action_ring);
        notifyUnknownCheck = (CheckBox)findViewById(R.id.settings_check_notifyUnknown);
        
        networkNotifyCheck = (CheckBox)findViewById(R.id.settings_check_network_notify);
        networkVibrateCheck = (CheckBox)findViewById(R.id.settings_check_network_vibrate);
        networkFlashLedCheck = (CheckBox)findViewById(R.id.settings_check_network_flashLed);
        networkRingCheck = (CheckBox)findViewById(R.id.settings_check_network_ring);

        runInRoamingCheck = (CheckBox)findViewById(R.id.settings_check_service_runInRoaming);
        autoStartCheck = (CheckBox)findViewById(R.id.settings_check_service_autoStart);
        autoExportCheck = (CheckBox)findViewById(R.id.settings_check_service_autoExport);
        
        orderByGroup = (RadioGroup)findViewById(R.id.settings_radiogroup_display_orderBy);
        
        // Runs before any listener is attached, so this first fill cannot trigger saves even
        // without the flag.
        populateViews();
        
        resetFactoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				builder
					.setMessage(R.string.settings_ConfirmResetFactory_text)
					.setCancelable(true)
					.setPositiveButton(R.string.settings_ConfirmResetFactory_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Order matters: defaults go into the static fields first, are then
							// persisted, and only then shown; populateViews raises the flag, so
							// refreshing the widgets does not save once per listener.
							SettingsDao.setDefaults();
							dao.saveSettings();
							populateViews();
							Toast.makeText(SettingsActivity.this, R.string.settings_resetFactoryDone, Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.settings_ConfirmResetFactory_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
				// Cancelling, by the negative button or by back since the dialog is cancelable,
				// leaves the settings untouched.
				builder.create().show();
			}
        });
        
        schedulePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hour, int minute) {
				// Skips saving while populateViews is setting the picker, otherwise each refill
				// would write the stored values back once per widget.
				if (initializing) return;
				Settings.hour = hour;
				Settings.minute = minute;
				dao.saveSettings();
			}
        });
        
        vibrateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initializing) return;
				Settings.vibrate = isChecked;
				dao.saveSettings();
			}
        });
        
        flashLedCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initializing) return;
				Settings.flashLed = isChecked;
				dao.saveSettings();
			}
        });
        
        ringCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initializing) return;
				Settings.ring = isChecked;
				dao.saveSettings();
			}
        });
        
        notifyUnknownCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initializing) return;
				Settings.notifyUnknown = isChecked;
				dao.saveSettings();
			}
        });
        
        // Besides saving, this toggles whether the three dependent network checkboxes can be
        // changed; their checked state is kept, only enabled changes.
        networkNotifyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initializing) return;
				Settings.networkNotify = isChecked;
				networkVibrateCheck.setEnabled(isChecked);
				networkFlashLedCheck.setEnabled(isChecked);
				networkRingCheck.setEnabled(isChecked);
				dao.saveSettings();
			}
        });
        
        networkVibrateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initializing) return;
				Settings.networkVibrate = isChecked;
				dao.saveSettings();
			}
        });
        
        networkFlashLedCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initializing) return;
				Settings.networkFlashLed = isChecked;
				dao.saveSettings();
			}
        });
        
        networkRingCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initializing) return;
				Settings.networkRing = isChecked;
				dao.saveSettings();
			}
        });
        
        runInRoamingCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initializing) return;
				Settings.runInRoaming = isChecked;
				dao.saveSettings();
			}
        });
        
        autoStartCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initializing) return;
				Settings.autoStart = isChecked;
				dao.saveSettings();
			}
        });
        
        autoExportCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initializing) return;
				Settings.autoExport = isChecked;
				dao.saveSettings();
			}
        });
        
        // Maps the checked radio id to a sort clause, e.g. the monitored-url button stores
        // "monitor_enabled DESC,desc_url ASC".
        orderByGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (initializing) return;
				// Any other checkedId leaves Settings.orderBy unchanged, yet saveSettings is still
				// called below.
				if (checkedId == R.id.settings_radio_display_orderBy_monitored_url)
					Settings.orderBy = "monitor_enabled DESC,desc_url ASC";
				else if (checkedId == R.id.settings_radio_display_orderBy_url)
					Settings.orderBy = "desc_url ASC";
				dao.saveSettings();
			}
		});
        
        // Ads are set up last, after the layout and all listeners are in place.
        AdHelper.setupAds(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refills the widgets from the static fields each time the screen returns, so values
		// changed while it was paused are shown; on first start this repeats the fill done in
		// onCreate.
		populateViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the dao opened in onCreate; no listener may save after this point.
		dao.close();
	}
}
