package ru.selrotor.info;

import android.os.Environment;

/**
 * Memory of the app's heap and size of the external storage.
 */
public class SPMemoryInfo {

	/**
	 * MB is a double, so the divisions below keep fractions: 268435456 bytes / MB = 256.0.
	 */
	private static final double MB = 1024 * 1024;

	/** Heap the app may grow to, in MB. */
	public static double getMemoryTotal() {
		return Runtime.getRuntime().maxMemory() / MB;
	}

	/** Heap in use now, in bytes. */
	public static long getMemoryUsed() {
		Runtime rt = Runtime.getRuntime();
		// Heap reserved so far minus its free part. Unlike the other two methods, this is in
		// bytes, not MB.
		return rt.totalMemory() - rt.freeMemory();
	}

	/** Size of the external storage, in MB. */
	public static double getExternalStorageTotalSpace() {
		return Environment.getExternalStorageDirectory().getTotalSpace() / MB;
	}
}
