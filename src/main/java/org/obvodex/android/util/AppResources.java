/*
 * Hard-coded copies of generated resource ids, letting util code reach string and style resources
 * through constants. The numbers must match the app's resource table, or lookups hit the wrong
 * resource or none.
 */
package org.obvodex.android.util;

/**
 * Static resource identifiers, as defined in R.java
 */
public final class AppResources {

	public static final class StringRes {
		/**
		 * Fields assigned in the static block are not compile-time constants, so callers read them
		 * at run time instead of copying the value in.
		 */
		public static final int admob_testing_device_id;
		/**
		 * Inline literals are compile-time constants copied into calling classes, so changing one
		 * needs those callers recompiled.
		 */
		public static final int trial_server_url = 2131099823;
		public static final int trial_server_checkLicense = 2131099822;
		public static final int trial_pubkey_asset = 2131099821;

		// LVL specific strings
		public static final int lvl_error_contactingServer;
		public static final int lvl_error_retry;
		public static final int lvl_error_title;
		public static final int lvl_notLicensed_buy;
		public static final int lvl_notLicensed_exit;
		/**
		 * Used as a prefix to which LicenseActivity appends a package name to build the market
		 * link.
		 */
		public static final int lvl_notLicensed_marketUrl;
		public static final int lvl_notLicensed_message;
		public static final int lvl_notLicensed_title;
		public static final int lvl_notLicensed_trialExpired;

		// Permission Strings
		public static final int permission_rationaleDialogBox_title;
		public static final int permission_rationaleDialogBox_OK;

		public static final int error_camera_access = 2131099708;

		static {
			admob_testing_device_id = 2131099824;
			lvl_error_contactingServer = 2131099728;
			lvl_error_retry = 2131099729;
			lvl_error_title = 2131099730;
			lvl_notLicensed_buy = 2131099731;
			lvl_notLicensed_exit = 2131099732;
			lvl_notLicensed_marketUrl = 2131099733;
			lvl_notLicensed_message = 2131099734;
			lvl_notLicensed_title = 2131099735;
			lvl_notLicensed_trialExpired = 2131099736;
			permission_rationaleDialogBox_OK = 2131099758;
			permission_rationaleDialogBox_title = 2131099759;
		}
	}

	public static final class StyleRes {
		public static final int style_help;

		static {
			// DialogHelper opens this id with openRawResource and substitutes its text for the
			// @cssHelp marker in help pages.
			style_help = 2131034115;
		}
	}

}
