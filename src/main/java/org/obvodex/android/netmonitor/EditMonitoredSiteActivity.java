/*
 * Edits one monitored site record through a form. onCreate queues a job that opens the database
 * and loads or inserts the site, then binds the views and listeners in its finish step. onResume
 * queues a job that copies the in-memory site into the form with loadingFields set, so the
 * listeners do not count that as an edit. onPause and onSaveInstanceState call saveForm. saveForm
 * either drops an untouched new record or deletes and rewrites the record from the form in a job,
 * then optionally exports the configuration.
 */
package org.obvodex.android.netmonitor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import org.obvodex.android.util.TimeUtils;
import org.obvodex.android.util.license.LicenseBase.Factory;
import org.obvodex.android.util.net.UrlUtils;
import org.obvodex.android.util.concurrent.OperationScheduler;
import org.obvodex.android.util.concurrent.OperationScheduler.Job;
import org.obvodex.android.netmonitor.database.SitesDao;
import org.obvodex.android.netmonitor.free.R;
import org.obvodex.android.netmonitor.helpers.AdHelper;
import org.obvodex.android.netmonitor.helpers.ChannelFactory;
import org.obvodex.android.netmonitor.helpers.MonitorActivityBase;
import org.obvodex.android.netmonitor.helpers.MonitoredSite;
import org.obvodex.android.netmonitor.helpers.Settings;
import org.obvodex.android.netmonitor.helpers.SettingsTransfer;
import org.obvodex.android.netmonitor.helpers.SiteChecker;
import org.obvodex.android.netmonitor.helpers.SiteDetailDialog;

public class EditMonitoredSiteActivity extends MonitorActivityBase {

	// Resources
	SitesDao database = null;
	/**
	 * The record being edited. When an id is known it is replaced by the database copy, and
	 * saveForm and the Test button overwrite its fields from the form.
	 */
	MonitoredSite site = null;
	/**
	 * -1 until the load job has run, 0 for a blank record inserted by this screen, 1 for an
	 * existing record reopened by id.
	 */
	private int editMode = -1;

	// Form state
	boolean modified = false;
	/**
	 * True while code fills the form, so the listeners do not set modified or re-gate the buttons.
	 */
	boolean loadingFields = false;
	
	// Form inputs
	EditText urlInput = null;
	EditText loginInput = null;
	EditText passwordInput = null;
	TimePicker scanSchedule = null;
	CheckBox vibrateCheckBox = null;
	CheckBox flashLedCheckBox = null;
	CheckBox ringCheckBox = null;
	CheckBox notifyUnknownCheckBox = null;
	CheckBox monitoredCheckBox = null;
	private Button testButton = null;
	private Button resetDefaultButton = null;
	Button doneButton = null;
	private Button deleteButton = null;
	
	final boolean isUrlValid() {
		String url = urlInput.getText().toString().toLowerCase();
		if (!UrlUtils.isValidUrl(url)) {
			return false;
		}
		if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("ftp://")) {
			return false;
		}
		
		return true;
	}

	@Override
	protected final Class<? extends Factory> getCheckerClass() {
		return ChannelFactory.class;
	}
	
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before the load job's finish looks up the views by id.
        this.setContentView(R.layout.edit_site);

		// The database is opened and the site loaded off the UI thread. The views are only bound
		// in finish(), so no listener can touch site or database before this job ends.
		OperationScheduler.schedule(this, 1, new Job() {
			public void work() {
				//Database
				database = new SitesDao(EditMonitoredSiteActivity.this);
				database.openWritableDatabase();
				
				//Site
		        site = new MonitoredSite();
		        final Bundle extras = getIntent().getExtras();
		        // The id kept in onSaveInstanceState takes priority over the launch intent, so a
		        // recreated activity reopens the record it was editing. With neither present, a
		        // blank record is inserted at once to get an id. A kept id whose record is gone, as
		        // the blank record of a new site left untouched, counts as none.
		        if (savedInstanceState != null && savedInstanceState.containsKey("key") && database.getSite((Long) savedInstanceState.getSerializable("key")) != null) {
		        	// The id is read from the bundle again and re-fetched, so site becomes the
		        	// stored copy with all its fields.
		        	site.siteId = (Long) savedInstanceState.getSerializable("key");
		        	site = database.getSite(site.siteId);
		        	editMode = 1;
		        }
		        else if (extras != null) {
		        	// Bundle.getLong returns 0 when the extras lack "key".
		        	site.siteId = extras.getLong("key");
		        	site = database.getSite(site.siteId);
		        	editMode = 1;
		        }
		        else {
					// saveSite gives the blank site its id, which the later save, delete and
					// onSaveInstanceState all use.
					database.saveSite(site);
					editMode = 0;
		        }
			}

			public void finish() {
				// Form inputs
				urlInput = (EditText) findViewById(R.id.editSite_url);
				loginInput = (EditText) findViewById(R.id.editSite_login);
				passwordInput = (EditText) findViewById(R.id.editSite_password);
				scanSchedule = (TimePicker) findViewById(R.id.editSite_scanSchedule);
				vibrateCheckBox = (CheckBox) findViewById(R.id.editSite_actionVibrate);
				flashLedCheckBox = (CheckBox) findViewById(R.id.editSite_actionFlashLed);
				ringCheckBox = (CheckBox) findViewById(R.id.editSite_actionRing);
				notifyUnknownCheckBox = (CheckBox) findViewById(R.id.editSite_notifyUnknown);
				monitoredCheckBox = (CheckBox) findViewById(R.id.editSite_monitored);
				testButton = (Button) findViewById(R.id.editSite_test);
				resetDefaultButton = (Button) findViewById(R.id.editSite_resetDefault);
				doneButton = (Button) findViewById(R.id.editSite_done);
				deleteButton = (Button) findViewById(R.id.editSite_delete);
				
				// Events
				final TextWatcher textModified = new TextWatcher() {
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						if (!loadingFields) {
							modified = true;
							final boolean urlValid = isUrlValid();
							doneButton.setEnabled(urlValid);
							monitoredCheckBox.setEnabled(urlValid);
						}
					}
					
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}
					
					public void afterTextChanged(Editable s) {
					}
				};
				
				// Check boxes use click listeners, so only a user tap marks the form modified.
				final View.OnClickListener checkBoxModified = new View.OnClickListener() {
					public void onClick(View v) {
						if (!loadingFields) {
							modified = true;
						}
					}
				};

				// The picker reports programmatic changes too, such as those made in onResume,
				// hence the loadingFields guard.
				final TimePicker.OnTimeChangedListener timeModified = new TimePicker.OnTimeChangedListener() {
					public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
						if (!loadingFields) {
							modified = true;
						}
					}
				};

				urlInput.addTextChangedListener(textModified);
				loginInput.addTextChangedListener(textModified);
				passwordInput.addTextChangedListener(textModified);

				scanSchedule.setOnTimeChangedListener(timeModified);

				vibrateCheckBox.setOnClickListener(checkBoxModified);
				flashLedCheckBox.setOnClickListener(checkBoxModified);
				ringCheckBox.setOnClickListener(checkBoxModified);
				notifyUnknownCheckBox.setOnClickListener(checkBoxModified);
				monitoredCheckBox.setOnClickListener(checkBoxModified);

				resetDefaultButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Confirm dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(EditMonitoredSiteActivity.this);
						builder.setMessage(R.string.editSite_confirmResetDefault_text).setCancelable(true)
								.setPositiveButton(R.string.editSite_confirmResetDefault_ok,
						                new DialogInterface.OnClickListener() {
						                    public void onClick(DialogInterface dialog, int id) {
						                    	// Reset
						                    	final TimePicker t = scanSchedule;
						                    	// Below API 23 (M) only the setCurrentHour and
						                    	// setCurrentMinute setters exist, so each picker
						                    	// access branches on the SDK level. The Monitored
						                    	// box is left as it is.
						                    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
													t.setCurrentHour(Settings.hour);
													t.setCurrentMinute(Settings.minute);
						                    	}
						                    	else {
													t.setHour(Settings.hour);
													t.setMinute(Settings.minute);
						                    	}
						                   		
						                   		vibrateCheckBox.setChecked(Settings.vibrate);
						                   		flashLedCheckBox.setChecked(Settings.flashLed);
						                   		ringCheckBox.setChecked(Settings.ring);
						                   		notifyUnknownCheckBox.setChecked(Settings.notifyUnknown);
						                   		// setChecked fires no click listener, and the time may not change.
						                   		modified = true;
						                   		
												  Toast.makeText(EditMonitoredSiteActivity.this, R.string.editSite_resetDefault_done, Toast.LENGTH_SHORT).show();
						                   		
						                   		dialog.dismiss();
						                    }
						                })
				               .setNegativeButton(R.string.editSite_confirmResetDefault_cancel, new DialogInterface.OnClickListener() {
				                   public void onClick(DialogInterface dialog, int id) {
				                        dialog.dismiss();
				                   }
				               });
						
						AlertDialog alert = builder.create();
						alert.show();						
					}
				});

				testButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Test copies the form into the in-memory site without saving it and
						// checks that copy. The box-to-flag mapping (vibrate to alertOnDown, ring
						// to alertOnError, flash LED to alertOnUp, notify-unknown to
						// alertOnChange) is repeated in saveForm and onResume and must stay the
						// same in all three.
						site.url = urlInput.getText().toString();
						site.login = loginInput.getText().toString();
						site.password = passwordInput.getText().toString();
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
							site.intervalSeconds = TimeUtils.toSeconds(scanSchedule.getCurrentHour(), scanSchedule.getCurrentMinute());
						}
						else {
							site.intervalSeconds = TimeUtils.toSeconds(scanSchedule.getHour(), scanSchedule.getMinute());
						}
						site.alertOnDown = vibrateCheckBox.isChecked();
						site.alertOnError = ringCheckBox.isChecked();
						site.alertOnUp = flashLedCheckBox.isChecked();
						site.alertOnChange = notifyUnknownCheckBox.isChecked();
						site.enabled = monitoredCheckBox.isChecked();
						
						(new SiteDetailDialog(EditMonitoredSiteActivity.this, new SiteChecker(service, site))).showDetails();
					}
				});
				
				deleteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						AlertDialog.Builder builder = new AlertDialog.Builder(EditMonitoredSiteActivity.this);
						builder.setMessage(R.string.editSite_confirmDelete_text).setCancelable(true)
								.setPositiveButton(R.string.editSite_confirmDelete_ok,
						                new DialogInterface.OnClickListener() {
						                    public void onClick(final DialogInterface dialog, int id) {
						                    	
						                    	modified = false; // Don't restore
						                    	
						                    	// The delete runs in a job, and the result is set
						                    	// and the screen closed only in finish, after the
						                    	// delete has run. With modified false, the onPause
						                    	// that follows finish takes saveForm's early branch,
						                    	// so the record is not written back.
						                    	OperationScheduler.schedule(EditMonitoredSiteActivity.this, 1, new Job() {
													public void work() {
														database.deleteSite(site.siteId);
													}
													
													public void finish() {
							                    		Toast.makeText(EditMonitoredSiteActivity.this, R.string.editSite_deleteSite_done, Toast.LENGTH_SHORT).show();
							                    		// Result 100 tells the caller the site was deleted.
							                    		// RESULT_OK from Done means it was edited.
							                    		EditMonitoredSiteActivity.this.setResult(100);
							                    		dialog.dismiss();
							                    		EditMonitoredSiteActivity.this.finish();
													}
												});
						                    }
						                })
				               .setNegativeButton(R.string.editSite_confirmDelete_cancel, new DialogInterface.OnClickListener() {
				                   public void onClick(DialogInterface dialog, int id) {
				                        dialog.dismiss();
				                   }
				               });
						
						AlertDialog alert = builder.create();
						alert.show();						
					}
				});

				doneButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Done only closes the screen. The form is saved by saveForm, which
						// onPause calls.
						EditMonitoredSiteActivity.this.setResult(RESULT_OK);
						EditMonitoredSiteActivity.this.finish();
					}
				});
				
				// Ads are set up only after the views exist.
				AdHelper.setupAds(EditMonitoredSiteActivity.this);
			}
		});
    }

	
	@Override
	protected void onPause() {
		super.onPause();
		// Each time the screen leaves the foreground the form is saved, including after Done or
		// Delete.
		saveForm();
	}
	
	/**
	 * Normalizes the URL, unchecks Monitored for an invalid URL and raises a 0:00 interval to 0:01
	 * on the UI thread. A job then deletes the stored record and saves the form's values in its
	 * place.
	 */
	private void saveForm() {
		// Becomes 1 when the interval is raised from 0:00, which triggers the warning toast.
		int adjustedTo = 0;
		
		// Before the load job has bound the views, the form holds no edit.
		String url = (urlInput == null) ? "" : urlInput.getText().toString().trim();
		// A new site (editMode 0) was inserted empty in onCreate, so it must be deleted here when
		// left untouched or blank. An existing site left unmodified is kept as it is. Before the
		// load job has run (editMode -1), the job below tells them apart once it has.
		if (!modified || (editMode == 0 && url.length() == 0)) {
			// An existing record left unmodified needs no job at all.
			if (editMode != 1) {
				// A new site left unmodified or without URL is deleted.
				OperationScheduler.schedule(EditMonitoredSiteActivity.this, 1, new Job() {
					public void work() {
						// editMode is read when the job runs, so a save queued before the load job
						// has finished sees the mode that job set.
						if (editMode == 0) {
							database.deleteSite(site.siteId);
						}
					}
					
					public void finish() {
						// The export is queued from finish, so it is queued only after the delete
						// job has ended, even when nothing was deleted.
						if (Settings.autoExport) {
							OperationScheduler.schedule(EditMonitoredSiteActivity.this, 1, new Job() {
								public void work() {
									new SettingsTransfer(EditMonitoredSiteActivity.this).exportConfig();
								}
								
								public void finish() {
									
								}
							});
						}
					}
				});
			}
			
			return;
		}

		// setText below would fire the watcher. loadingFields is restored in finally even if toUri
		// throws, and the previous value is kept rather than forced to false.
		final boolean wasLoadingFields = loadingFields;
		loadingFields = true;
		
		//Autofill scheme if possible
		try
		{
			String orgUrl = urlInput.getText().toString();
			// When toUri fails, the URL stays as typed and the remaining checks run on it.
			url = UrlUtils.toUri(orgUrl).toString();
			urlInput.setText(url);
			// Replacing the text would otherwise leave the cursor at the start.
			urlInput.setSelection(url.length());
		}
		catch (Exception e) {
			// Ignore
		}
		finally
		{
			loadingFields = wasLoadingFields;
		}
		
		// The check runs after the rewrite, so a record is never saved as monitored with a URL
		// this check rejects.
		if (!isUrlValid()) {
			monitoredCheckBox.setChecked(false);
		}
		
		int hour = 0;
		int minute = 0;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			hour = scanSchedule.getCurrentHour();
			minute = scanSchedule.getCurrentMinute();
		}
		else {
			hour = scanSchedule.getHour();
			minute = scanSchedule.getMinute();
		}
		
		// The job below reads the picker, so moving it to 0:01 is what changes the stored
		// interval.
		if (hour == 0 && minute == 0) {
			// Minimum round would be 1-min
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				scanSchedule.setCurrentHour(0);
				scanSchedule.setCurrentMinute(1);
			}
			else {
				scanSchedule.setHour(0);
				scanSchedule.setMinute(1);
			}
			adjustedTo = 1;
		}
		
		if (adjustedTo != 0) {
			Toast.makeText(EditMonitoredSiteActivity.this, R.string.editSite_zeroTimepicker, Toast.LENGTH_LONG).show();
		}
		
		OperationScheduler.schedule(EditMonitoredSiteActivity.this, 1, new Job() {
			// Set when saveSite refuses the edit.
			boolean refused = false;

			public void work() {
				// The old copy is kept before the delete, so a refused save can be undone.
				final MonitoredSite stored = database.getSite(site.siteId);
				database.deleteSite(site.siteId);
				site.url = urlInput.getText().toString();
				site.login = loginInput.getText().toString();
				site.password = passwordInput.getText().toString();
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					site.intervalSeconds = TimeUtils.toSeconds(scanSchedule.getCurrentHour(), scanSchedule.getCurrentMinute());
				}
				else {
					site.intervalSeconds = TimeUtils.toSeconds(scanSchedule.getHour(), scanSchedule.getMinute());
				}
				site.alertOnDown = vibrateCheckBox.isChecked();
				site.alertOnError = ringCheckBox.isChecked();
				site.alertOnUp = flashLedCheckBox.isChecked();
				site.alertOnChange = notifyUnknownCheckBox.isChecked();
				site.enabled = monitoredCheckBox.isChecked();
				database.saveSite(site);
				refused = site.siteId < 0;
				// A refused edit keeps the stored site, and the form goes on under its id, unless
				// that is the blank record of a new site.
				if (refused && stored != null && !"".equals(stored.url)) {
					database.saveSite(stored);
					site.siteId = stored.siteId;
				}
			}
			
			public void finish() {
				// The toast is shown only here, on the UI thread.
				if (refused) {
					Toast.makeText(EditMonitoredSiteActivity.this, R.string.editSite_siteAlreadyExists, Toast.LENGTH_LONG).show();
				}
				if (Settings.autoExport) {
					OperationScheduler.schedule(EditMonitoredSiteActivity.this, 1, new Job() {
						public void work() {
							new SettingsTransfer(EditMonitoredSiteActivity.this).exportConfig();
						}
						
						public void finish() {
							
						}
					});
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The job only exists to refill the form in finish. It reads the in-memory site, not the
		// database, so after saveForm it shows what was last saved from the form.
		OperationScheduler.schedule(this, 1, new Job() {
			public void work() {
				// Do nothing
			}
			
			public void finish() {
				// Just reload the fields
				loadingFields = true;
				urlInput.setText(site.url);
				loginInput.setText(site.login);
				passwordInput.setText(site.password);
				// The picker shows an interval rather than a clock time, so it is kept in 24-hour
				// mode.
				scanSchedule.setIs24HourView(true);
				
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					// The hour is intervalSeconds / 3600 and the minute is the remaining whole
					// minutes. For example 5400 seconds shows 1:30, and leftover seconds are
					// dropped.
					scanSchedule.setCurrentHour(site.intervalSeconds / 3600);
					scanSchedule.setCurrentMinute(site.intervalSeconds / 60 % 60);
				}
				else {
					scanSchedule.setHour(site.intervalSeconds / 3600);
					scanSchedule.setMinute(site.intervalSeconds / 60 % 60);
				}
				
				vibrateCheckBox.setChecked(site.alertOnDown);
				flashLedCheckBox.setChecked(site.alertOnUp);
				ringCheckBox.setChecked(site.alertOnError);
				notifyUnknownCheckBox.setChecked(site.alertOnChange);
				monitoredCheckBox.setChecked(site.enabled);
				
				// The flag is cleared before the gating below, and the gating here matches the
				// watcher's, since setText was silent.
				loadingFields = false;
				final boolean urlValid = isUrlValid();
				doneButton.setEnabled(urlValid);
				monitoredCheckBox.setEnabled(urlValid);
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The save job keeps the record's id, so the id written is the one the recreated screen
		// reopens. Before the load job has run there is no site, and no id to keep.
		saveForm();
		if (site != null) {
			outState.putSerializable("key", site.siteId);
		}
	}

	/**
	 * The database is closed by a job, after those that the screen left queued.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing in a job keeps the database open for jobs this screen queued before it.
		OperationScheduler.schedule(this, 1, new Job() {
			public void work() {
				database.close();
			}
			
			public void finish() {
				
			}
		});
	}
}
