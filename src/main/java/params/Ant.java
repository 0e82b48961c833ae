package params;

/**
 * Every method here is a no-op, so nothing logged through this class is kept.
 */
public class Ant {

	/**
	 * These logging methods have empty bodies, like those of EMP and Ruslan.
	 */
	public static void e(String tag, String message) {
	}
	public static void d(String tag, String message) {
	}
	public static void d(String tag, Object o) {
	}

}
