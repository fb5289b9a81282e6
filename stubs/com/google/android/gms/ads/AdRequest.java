package com.google.android.gms.ads;

import android.location.Location;

/**
 * Stand-in for the Mobile Ads SDK's ad request: only the builder calls that AdHelper makes. It
 * keeps what it is given and sends nothing anywhere.
 */
public final class AdRequest {
	public final Location location;

	AdRequest(final Location location) {
		this.location = location;
	}

	public static final class Builder {
		private Location location = null;

		/** Registers a test device id; the stand-in has no use for it. */
		public Builder addTestDevice(final String testDeviceId) {
			return this;
		}

		public Builder setLocation(final Location location) {
			this.location = location;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(location);
		}
	}
}
