/*
 * Lets the user import or export the app's configuration from a file path given in the string
 * resources. Each action runs SettingsTransfer in a job, shows a toast only on success, then
 * closes with RESULT_OK. Done closes with RESULT_CANCELED. If the license is rejected, the
 * connectivity receiver and the monitor service are switched off.
 */
package org.obvodex.android.netmonitor;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.obvodex.android.license.LicenseActivity;
import org.obvodex.android.util.license.LicenseBase.Factory;
import org.obvodex.android.util.concurrent.OperationScheduler;
import org.obvodex.android.util.concurrent.OperationScheduler.Job;
import org.obvodex.android.netmonitor.free.R;
import org.obvodex.android.netmonitor.helpers.AdHelper;
import org.obvodex.android.netmonitor.helpers.ChannelFactory;
import org.obvodex.android.netmonitor.helpers.SettingsTransfer;

public class ImportExportActivity extends LicenseActivity {

	@Override
	protected final Class<? extends Factory> getCheckerClass() {
		return ChannelFactory.class;
	}

	@Override
	final protected void onLicenseRejected() {
		// Both monitoring components get setEnabled(false) when the license check rejects.
		ConnectivityReceiver.setEnabled(false);
		MonitorService.setEnabled(false);
	}

	@Override
    protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.import_export);

		syncBackgroundColor();

		final TextView importMessage = (TextView) findViewById(R.id.importExport_import_explanation);
		final TextView exportMessage = (TextView) findViewById(R.id.importExport_export_explanation);
		final Button importButton = (Button) findViewById(R.id.importExport_import_button);
		final Button exportButton = (Button) findViewById(R.id.importExport_export_button);
		final Button doneButton = (Button) findViewById(R.id.importExport_done_button);
		
		// The explanation texts from the layout serve as format patterns, and the configured path
		// fills their placeholder.
		final String configFilePath = getString(R.string.importExport_configFilepath);
		importMessage.setText(String.format(importMessage.getText().toString(), configFilePath));
		exportMessage.setText(String.format(exportMessage.getText().toString(), configFilePath));

		// One SettingsTransfer is shared by both buttons' jobs.
		final SettingsTransfer transfer = new SettingsTransfer(this);
		
		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				OperationScheduler.schedule(ImportExportActivity.this, 1, new Job() {
					private boolean imported = false;
					
					@Override
					public void work() {
						// imported keeps its false start value unless importFromStorage reports
						// success.
						imported = transfer.importFromStorage();
					}
					
					@Override
					public void finish() {
						if (imported) {
							Toast.makeText(ImportExportActivity.this, R.string.importExport_import_success, Toast.LENGTH_SHORT).show();
						}
						// The activity finishes with RESULT_OK even if the import failed. Only the
						// success toast depends on the outcome.
						ImportExportActivity.this.setResult(RESULT_OK);
						ImportExportActivity.this.finish();
					}
				});
			}
		});
		
		exportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				OperationScheduler.schedule(ImportExportActivity.this, 1, new Job() {
					private boolean exported = false;
					
					@Override
					public void work() {
						// As with import, the outcome only decides the toast, and the screen then
						// closes with RESULT_OK.
						exported = transfer.exportConfig();
					}
					
					@Override
					public void finish() {
						if (exported) {
							Toast.makeText(ImportExportActivity.this, R.string.importExport_export_success, Toast.LENGTH_SHORT).show();
						}
						ImportExportActivity.this.setResult(RESULT_OK);
						ImportExportActivity.this.finish();
					}
				});
			}
		});
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RESULT_CANCELED tells the caller nothing was imported or exported.
				ImportExportActivity.this.setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		// Ads are set up once all the listeners are attached.
		AdHelper.setupAds(ImportExportActivity.this);
	}
	

}
