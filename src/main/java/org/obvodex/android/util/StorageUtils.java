package org.obvodex.android.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public abstract class StorageUtils {
	
	/**
	 * Returns the path to the app external files directory
	 * 
	 * @param context
	 * The context
	 * @return
	 * - Dir name ("path/dir/") -- IMPORTANT : the directory *ends* with a "/" ! --
	 * - {@code null} if the external files directory is not accessible
	 * 
	 * @see {@link StorageUtils#isExternalStorageMounted()}
	 */
	public static String getExternalFilesDirPath(final Context context) {
		String result = null;

		// Returns null when the external files directory cannot be reached, for example when
		// storage is not mounted.
		final File f = context.getExternalFilesDir(null);
		if (f != null) {
			// The trailing slash lets callers append a file name directly.
			result = f.getAbsolutePath() + "/";
		}

		return result;
	}
	
	/**
	 * Is external storage mounted?
	 * 
	 * @return
	 * - {@code true} : External Storage is mounted
	 * - {@code false} : otherwise
	 */
	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
}
