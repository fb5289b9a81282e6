/*
 * Loads stat records for one site, or for a null site when position 0 is chosen, in work(), then
 * in finish() puts them into the activity's list adapter and rebuilds the summary panel. The panel
 * shows the time range of the records, counts of up, down and unknown results, an availability
 * range and the average round-trip time. An arrow toggles the panel between collapsed and expanded
 * by swapping its own click listener. The job depends on the activity's statsAdapter, siteUrls and
 * dateFormat, so it is scheduled only from handlers installed after the activity's first load.
 */
package org.obvodex.android.netmonitor;

import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.obvodex.android.util.concurrent.OperationScheduler;
import org.obvodex.android.netmonitor.helpers.StatRecord;
import org.obvodex.android.netmonitor.free.R;

final class StatsLoader implements OperationScheduler.Job {
	final StatsActivity activity;
	final String site;
	/**
	 * Null until work() runs; finish() dereferences it, so work() must run first.
	 */
	private List<StatRecord> stats;

	StatsLoader(StatsActivity activity, String site) {
		this.activity = activity;
		this.site = site;
		this.stats = null;
	}

	public final void work() {
		stats = StatRecord.listForUrl(activity, site);
	}

	public final void finish() {
		// Swaps the records inside the existing adapter rather than replacing the adapter, then
		// tells the list to redraw.
		activity.statsAdapter.records = stats;
		activity.statsAdapter.notifyDataSetChanged();

		// Unicode code points drawn as text: up and down triangles for the toggle arrow, and a dot
		// that prefixes the availability and RTT lines.
		final int CHAR_UP = 0x25B2;
		final int CHAR_DOWN = 0x25BC;
		final int CHAR_TINY_COLORED_DOT = 0x25CF;

		// The current spinner position decides whether the summary applies; with siteUrls of
		// [label, a, b], position 0 hides it.
		int pos = ((Spinner) activity.findViewById(R.id.selector)).getSelectedItemPosition();
		int up = 0;
		int down = 0;
		int unknown = 0;
		int total = stats.size();
		double rttSum = 0;
		// The summary is hidden for the all-sites entry (when several sites exist) or when there are no stats.
		int shown = pos == 0 && activity.siteUrls.size() > 2 || total == 0 ? View.GONE : View.VISIBLE;

		((ImageView) activity.findViewById(R.id.up_img)).setVisibility(shown);
		((ImageView) activity.findViewById(R.id.down_img)).setVisibility(shown);
		((ImageView) activity.findViewById(R.id.unknown_img)).setVisibility(shown);
		((TextView) activity.findViewById(R.id.empty)).setVisibility(total > 0 ? View.GONE : View.VISIBLE);
		((TextView) activity.findViewById(R.id.filler1)).setVisibility(shown);
		((TextView) activity.findViewById(R.id.filler2)).setVisibility(shown);
		((TextView) activity.findViewById(R.id.filler3)).setVisibility(shown);
		((TextView) activity.findViewById(R.id.subArrow1)).setVisibility(shown);
		((TextView) activity.findViewById(R.id.subArrow2)).setVisibility(shown);

		// The arrow starts pointing up with the panel expanded, and a click collapses it.
		final TextView arrow = (TextView) activity.findViewById(R.id.arrow);

		if (shown == View.GONE) {
			arrow.setVisibility(View.GONE);
		} else {
			arrow.setVisibility(View.VISIBLE);
			arrow.setText(Character.toString((char)CHAR_UP));

			// Collapsing hides the summary views and installs a new expand listener; expanding
			// shows them again and restores this collapse listener through self, so clicks
			// alternate between the two states.
			final View.OnClickListener collapseListener = new View.OnClickListener() {
				public void onClick(View v) {
					final View.OnClickListener self = this;

					((TextView)v).setText(Character.toString((char)CHAR_DOWN));
					activity.findViewById(R.id.up_img).setVisibility(View.GONE);
					activity.findViewById(R.id.down_img).setVisibility(View.GONE);
					activity.findViewById(R.id.unknown_img).setVisibility(View.GONE);
					activity.findViewById(R.id.filler1).setVisibility(View.GONE);
					activity.findViewById(R.id.filler2).setVisibility(View.GONE);
					activity.findViewById(R.id.filler3).setVisibility(View.GONE);
					activity.findViewById(R.id.fromTo).setVisibility(View.GONE);
					activity.findViewById(R.id.up_number).setVisibility(View.GONE);
					activity.findViewById(R.id.down_number).setVisibility(View.GONE);
					activity.findViewById(R.id.unknown_number).setVisibility(View.GONE);
					activity.findViewById(R.id.total_number).setVisibility(View.GONE);
					activity.findViewById(R.id.overallAvailability).setVisibility(View.GONE);
					activity.findViewById(R.id.averageRTT).setVisibility(View.GONE);

					final View.OnClickListener expandListener = new View.OnClickListener() {
						public void onClick(View v) {
							((TextView)v).setText(Character.toString((char)CHAR_UP));
							v.setOnClickListener(self);
							activity.findViewById(R.id.up_img).setVisibility(View.VISIBLE);
							activity.findViewById(R.id.down_img).setVisibility(View.VISIBLE);
							activity.findViewById(R.id.unknown_img).setVisibility(View.VISIBLE);
							activity.findViewById(R.id.filler1).setVisibility(View.VISIBLE);
							activity.findViewById(R.id.filler2).setVisibility(View.VISIBLE);
							activity.findViewById(R.id.filler3).setVisibility(View.VISIBLE);
							activity.findViewById(R.id.fromTo).setVisibility(View.VISIBLE);
							activity.findViewById(R.id.up_number).setVisibility(View.VISIBLE);
							activity.findViewById(R.id.down_number).setVisibility(View.VISIBLE);
							activity.findViewById(R.id.unknown_number).setVisibility(View.VISIBLE);
							activity.findViewById(R.id.total_number).setVisibility(View.VISIBLE);
							activity.findViewById(R.id.overallAvailability).setVisibility(View.VISIBLE);
							activity.findViewById(R.id.averageRTT).setVisibility(View.VISIBLE);
						}
					};

					v.setOnClickListener(expandListener);
				}
			};

			arrow.setOnClickListener(collapseListener);
		}

		final TextView fromToView = (TextView) activity.findViewById(R.id.fromTo);

		if (shown == View.GONE) {
			fromToView.setVisibility(View.GONE);
		} else {
			// Uses the first and last records in the list as the ends of the range; this indexing
			// runs only when total is nonzero, because shown is GONE for an empty list.
			final String fromTo = StatsActivity.dateFormat.format(stats.get(0).timestamp) + " (" + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.getDefault()) + ")" + "\n" + StatsActivity.dateFormat.format(stats.get(stats.size() - 1).timestamp) + " (" + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.getDefault()) + ")";
			fromToView.setVisibility(View.VISIBLE);
			fromToView.setText(fromTo);
		}

		// Counting is skipped on the all-sites entry, leaving the counters at zero; since siteUrls
		// has at most one entry or at least three, this matches the case where shown is GONE.
		if (!(pos == 0 && activity.siteUrls.size() != 1)) {
			for (StatRecord record : stats) {
				// Status 2 counts as down and 3 as up, and only up results add their round-trip
				// time; any other value counts as unknown.
				switch(record.status) {
				case 2:
					++down;
					break;
				case 3:
					++up;
					rttSum += record.roundTripMillis;
					break;
				default:
					++unknown;
					break;
				}
			}

			// Turns the sum into a mean over up results only: RTTs of 100, 200 and 300 ms give
			// 200, shown as 200ms. With no up results the sum stays zero and the not-applicable
			// text is shown instead.
			if (up > 0) {
				rttSum /= up;
			}
		}

		final TextView upText = (TextView) activity.findViewById(R.id.up_number);

		if (shown == View.GONE) {
			upText.setVisibility(View.GONE);
		} else {
			upText.setVisibility(View.VISIBLE);
			// Locale.US keeps the digits ASCII whatever the device locale.
			upText.setText(String.format(Locale.US, "%d", up));
		}

		final TextView downText = (TextView) activity.findViewById(R.id.down_number);

		if (shown == View.GONE) {
			downText.setVisibility(View.GONE);
		} else {
			downText.setVisibility(View.VISIBLE);
			downText.setText(String.format(Locale.US, "%d", down));
		}

		final TextView unknownText = (TextView) activity.findViewById(R.id.unknown_number);

		if (shown == View.GONE) {
			unknownText.setVisibility(View.GONE);
		} else {
			unknownText.setVisibility(View.VISIBLE);
			unknownText.setText(String.format(Locale.US, "%d", unknown));
		}

		final TextView totalText = (TextView) activity.findViewById(R.id.total_number);

		if (shown == View.GONE) {
			totalText.setVisibility(View.GONE);
		} else {
			totalText.setVisibility(View.VISIBLE);
			// total is the full record count, including down and unknown results.
			totalText.setText(String.format(Locale.US, "(%s %d)", activity.getString(R.string.stats_summary_testsNumber), total));
		}

		final TextView availabilityView = (TextView) activity.findViewById(R.id.overallAvailability);

		if (shown == View.GONE) {
			availabilityView.setVisibility(View.GONE);
		} else {
			String availabilityText;

			// The worst case counts unknown results as failures and the best case counts them as
			// successes: 6 up, 2 down and 2 unknown out of 10 gives 60.00% ~ 80.00%. With no
			// unknowns only one figure is shown. total is nonzero here because shown excludes
			// empty lists.
			float worstCase = ((float)up / total) * 100;

			if (unknown == 0) {
				availabilityText = String.format(Locale.US, "%c %s %.2f%%", (char)CHAR_TINY_COLORED_DOT, activity.getString(R.string.stats_summary_availability), worstCase);
			} else {
				float bestCase = ((float)(up + unknown) / total) * 100;
				availabilityText = String.format(Locale.US, "%c %s %.2f%% ~ %.2f%%", (char)CHAR_TINY_COLORED_DOT, activity.getString(R.string.stats_summary_availability), worstCase, bestCase);
			}

			availabilityView.setVisibility(View.VISIBLE);
			availabilityView.setText(availabilityText);
		}

		final TextView averageRttView = (TextView) activity.findViewById(R.id.averageRTT);

		if (shown == View.GONE) {
			averageRttView.setVisibility(View.GONE);
		} else {
			String averageRttText;

			if (up > 0) {
				// %.0f rounds the mean to whole milliseconds.
				averageRttText = String.format(Locale.US, "%c %s %.0fms", (char)CHAR_TINY_COLORED_DOT, activity.getString(R.string.stats_summary_averageRTT), rttSum);
			} else {
				averageRttText = String.format(Locale.US, "%c %s %s", (char)CHAR_TINY_COLORED_DOT, activity.getString(R.string.stats_summary_averageRTT), activity.getString(R.string.stats_summary_averageRTT_notApplicable));
			}

			averageRttView.setVisibility(View.VISIBLE);
			averageRttView.setText(averageRttText);
		}
	}
}
