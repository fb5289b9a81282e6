/*
 * Displays recorded monitoring stats with a site selector, a clear action and an export action,
 * behind a license check whose rejection switches off the connectivity receiver and monitor
 * service. onCreate schedules one job that loads the records and the site list in work(), then in
 * finish() attaches the adapters to the views and installs the listeners. Choosing a site, or
 * finishing a delete, schedules a StatsLoader that reloads records for that site and rebuilds the
 * summary. StatsLoader reads the statsAdapter, siteUrls and dateFormat members held here, so it
 * must only be scheduled after the first load has set them.
 */
package org.obvodex.android.netmonitor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.obvodex.android.license.LicenseActivity;
import org.obvodex.android.util.concurrent.OperationScheduler;
import org.obvodex.android.util.license.LicenseBase.Factory;
import org.obvodex.android.netmonitor.helpers.AdHelper;
import org.obvodex.android.netmonitor.helpers.ChannelFactory;
import org.obvodex.android.netmonitor.helpers.SettingsTransfer;
import org.obvodex.android.netmonitor.helpers.StatAdapter;
import org.obvodex.android.netmonitor.helpers.StatRecord;
import org.obvodex.android.netmonitor.free.R;

/**
 * The activity showing stats.
 */
public class StatsActivity extends LicenseActivity {
	/**
	 * Shared with StatsLoader, which formats the first and last record timestamps with it; chosen
	 * once, when the class loads, from the default display language.
	 */
	static SimpleDateFormat dateFormat;

	static {
		if (Locale.getDefault().getDisplayLanguage().equals(Locale.FRENCH.getDisplayLanguage())) {
			// French display language: day-first date format.
			dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
		} else {
			// Otherwise: year-first date format.
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH);
		}

		dateFormat.setTimeZone(TimeZone.getDefault());
	}

	/**
	 * Filled in work(); once two or more URLs exist an all-sites label is prepended, so the list
	 * then has at least three entries and each index matches the spinner position.
	 */
	List<String> siteUrls = null;
	StatAdapter statsAdapter = null;
	private ArrayAdapter<String> dropdownAdapter = null;

	/**
	 * Supplies the factory class that the LicenseActivity base works with for the license check.
	 */
	@Override
	protected final Class<? extends Factory> getCheckerClass() {
		return ChannelFactory.class;
	}

	/**
	 * On a rejected license, background monitoring stops: both the connectivity receiver and the
	 * monitor service are disabled.
	 */
	@Override
	protected final void onLicenseRejected() {
		ConnectivityReceiver.setEnabled(false);
		MonitorService.setEnabled(false);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.stats);

		// Loading runs in work() and the views are wired in finish(), so the adapters built
		// here must exist before finish() touches them.
		OperationScheduler.schedule(this, 1, new OperationScheduler.Job() {
			public final void work() {
				List<StatRecord> records = StatRecord.listForUrl(StatsActivity.this, null);

				statsAdapter = new StatAdapter(StatsActivity.this, records);
				siteUrls = StatRecord.listUrls(StatsActivity.this);

				// Example: URLs [a, b] become [label, a, b], so position 1 is a and position 2 is
				// b; a single URL gets no label and stays at position 0.
				if (siteUrls.size() > 1) {
					siteUrls.add(0, getString(R.string.stats_allSites));
				}

				dropdownAdapter = new ArrayAdapter<String>(StatsActivity.this, R.layout.stats_dropdown_closed, siteUrls);
			}
			// Runs after work(), so statsAdapter, siteUrls and dropdownAdapter are set here.
			public final void finish() {
				final Spinner spinner = (Spinner) findViewById(R.id.selector);
				final Button clearButton = (Button) findViewById(R.id.clearstats);
				final Button exportButton = (Button) findViewById(R.id.exportstats);
				final ListView list = (ListView) findViewById(R.id.list);

				list.setAdapter(statsAdapter);

				statsAdapter.notifyDataSetChanged();

				dropdownAdapter.setDropDownViewResource(R.layout.stats_dropdown_item);

				spinner.setAdapter(dropdownAdapter);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg2) {
						// Position 0 maps to a null site, the same filter the initial load used;
						// any other position picks that URL from siteUrls.
						OperationScheduler.schedule(StatsActivity.this, 1, new StatsLoader(StatsActivity.this, pos == 0 ? null : siteUrls.get(pos)));
					}

					public void onNothingSelected(AdapterView<?> arg0) {
						Log.w("StatsActivity", "Nothing selected in the dropdown list.");
					}

				});

				clearButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						// Skips building the dialog while the activity is finishing, so no dialog
						// is shown over a closing screen.
						if (!isFinishing()) {
							final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(StatsActivity.this);

							alertBuilder
									.setTitle(R.string.stats_deleteAlert_title)
									.setMessage(R.string.stats_deleteAlert_text)
									.setCancelable(false)
									.setPositiveButton(
											R.string.stats_deleteAlert_ok,
											new DialogInterface.OnClickListener() {
												public final void onClick(DialogInterface dialog, int arg1) {
													// The site is read when the user confirms, so the
													// delete targets whatever the spinner shows at that
													// moment, with position 0 again meaning null.
													final int pos = spinner.getSelectedItemPosition();
													final String site = (pos == 0 ? null : siteUrls.get(pos));

													// The reload is started from finish() so it runs
													// only after the delete has completed.
													OperationScheduler.schedule(StatsActivity.this, 1, new OperationScheduler.Job() {
														public final void work() {
															StatRecord.deleteForUrl(StatsActivity.this, site);
														}
														public final void finish() {
															OperationScheduler.schedule(StatsActivity.this, 1, new StatsLoader(StatsActivity.this, site));
														}
													});

													dialog.dismiss();
												}
											}
									)
									.setNegativeButton(
											R.string.stats_deleteAlert_cancel,
											new DialogInterface.OnClickListener() {
												public final void onClick(DialogInterface dialog, int arg1) {
													dialog.dismiss();
												}
											}
									)
							;

							final AlertDialog alert = alertBuilder.create();

							alert.show();
						}
					}
				});

				exportButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						OperationScheduler.schedule(StatsActivity.this, 1, new OperationScheduler.Job() {
							// Written in work() and read in finish(), so the toast appears only
							// when the export reports success; a failed export shows nothing.
							private boolean exported = false;
							public void work() {
								exported = new SettingsTransfer(StatsActivity.this).exportStats();
							}
							public void finish() {
								if (exported) {
									Toast.makeText(StatsActivity.this, R.string.stats_exportedConfirmation, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				});

				// A site_url extra preselects the spinner entry at that URL's index in siteUrls.
				Bundle bundle = StatsActivity.this.getIntent().getExtras();

				if (bundle != null) {
					String site = bundle.getString("site_url");

					int pos = siteUrls.indexOf(site);

					((Spinner) findViewById(R.id.selector)).setSelection(pos);
				}
			}
		});

		// Ads are set up right away, without waiting for the scheduled load to finish.
		AdHelper.setupAds(this);
	}
}
