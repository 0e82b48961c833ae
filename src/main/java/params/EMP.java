/*
 * Holds compile-time build switches and logging entry points whose bodies are empty, so calls to
 * v, d, i, w and e do nothing. Only dF has a body: it rewrites a file on external storage with one
 * more timestamped line appended.
 */
package params;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.selrotor.utils.BNUtils;

public class EMP {

	public final static boolean DEV = false;
	public final static boolean NO_SYNC = false ;
	public final static boolean SWITCH = false;
	/**
	 * The non-short-circuit & with DEV keeps LOG false while DEV is false.
	 */
	public final static boolean LOG = false & DEV;

	/**
	 * Formats hours and minutes only, so entries from different days show the same times. Its one
	 * use here is inside the synchronized dF, so those calls never overlap.
	 */
	static SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");

	public static void v(String tag, String message) {
	}
	public static void v(String tag, boolean DEV, String message) {
	}
	public static void v(String tag, Object o) {
	}

	public static void d(String tag, String message) {
	}
	public static void d(String tag, boolean DEV, String message) {
	}
	public static void d(String tag, Object o) {
	}

	public static void i(String tag, String message) {
	}
	public static void i(String tag, boolean DEV, String message) {
	}
	public static void i(String tag, Object o) {
	}

	public static void w(String tag, String message) {
	}
	public static void w(String tag, boolean DEV, String message) {
	}
	public static void w(String tag, Object o) {
	}

	public static void e(String tag, String message) {
	}
	public static void e(String tag, boolean DEV, String message) {
	}
	public static void e(String tag, boolean DEV, String message, Throwable e) {
	}
	public static void e(String tag, Object o) {
	}
	public static void e(String tag, Object o, Throwable e) {
	}

	// Appends a timestamped line to log.txt on external storage
	public static synchronized void dF(String tag, String msg) {
		d(tag, msg);
		File root = Environment.getExternalStorageDirectory();
		File file = new File(root, "log.txt");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e1) {
				// A failed create is reported through the empty e and a stack trace, and the
				// method still goes on to read and write the file.
				EMP.e(tag, " " + e1.toString());
				e1.printStackTrace();
			}
		}

		StringBuilder sb = new StringBuilder();

		String textOld = BNUtils.loadFromFile(file.getPath());
		// Old text over 10000 chars is cut to its first 9999, keeping the oldest part. For
		// example, 12000 chars become 9999 before the new line is appended.
		if (textOld.length() > 10000) textOld = textOld.substring(0, 9999);
		sb.append(textOld);
		// The appended line looks like "|14:05| tag : msg" followed by a newline.
		sb.append("|");
		sb.append(formatter.format(new Date()));
		sb.append("| ");
		sb.append(tag);
		sb.append(" : ");
		sb.append(msg);
		sb.append("\n");

		BNUtils.saveToFile(file.getPath(), sb.toString());
	}
}
