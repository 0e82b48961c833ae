/*
 * Gathers boolean switches as compile-time constants, plus logging methods with empty bodies.
 * Every flag is false except SHOW_BUG_REPORT. Because they are static final literals, code guarded
 * by a false flag can be dropped at compile time.
 */
package params;

public class Ruslan {
	/**
	 * This is the only flag set to true here.
	 */
	public final static boolean SHOW_BUG_REPORT = true;
	/**
	 * Changing any flag needs a rebuild of the classes that read it, since constant values are
	 * inlined into them.
	 */
	public final static boolean WEB_SOCKET = false;

	/**
	 * This flag and every L-prefixed flag below is false, so any block guarded by one stays off.
	 */
	public final static boolean LOG = false;
	public final static boolean LUI = false;
	public final static boolean LFU = false;
	public final static boolean LNV = false;
	public final static boolean LEU = false;
	public final static boolean LEDITUPD = false;
	public final static boolean LSPT = false;
	public final static boolean LTE = false;
	public final static boolean LOAR = false;
	public final static boolean LS = false;
	public final static boolean LSF = false;
	public final static boolean LSR = false;
	public final static boolean LRIA = false;
	/**
	 * From here some flags are written "static final" rather than "final static"; in Java the two
	 * orders mean the same.
	 */
	public static final boolean LIU = false;
	public static final boolean LIF = false;
	public static final boolean LIL = false;
	public static final boolean LCR = false;
	public static final boolean LAP = false;
	public static final boolean LDE = false;
	public static final boolean LBM = false;
	public static final boolean LDTR = false;

	public final static boolean LW = false;
	public final static boolean LNS = false;
	public final static boolean LSD = false;
	public final static boolean LBR = false;
	public final static boolean LTM = false;
	public final static boolean LTO = false;
	public final static boolean LDT = false;

	public final static boolean LFM = false;
	public final static boolean LUS = false;
	public final static boolean LSH = false;

	public final static boolean LDM = false;
	public final static boolean LNVP = false;
	public final static boolean LNVLA = false;
	public final static boolean LPCT = false;
	public final static boolean LCP = false;
	public final static boolean LLG = false;
	public final static boolean LLG_POST = false;
	public final static boolean LLG_SERVICE = false;
	public final static boolean LFB = false;
	public final static boolean LFBA = false;
	/**
	 * This single declaration sets three flags, all false.
	 */
	public final static boolean LAPP = false,
			LAPPMGR = false, LCPWR = false;
	public final static boolean LCM = false;
	public final static boolean LWF = false;
	public final static boolean LWBP = false;
	public final static boolean LCHDS = false;
	public final static boolean LSOUND = false;
	public final static boolean LER = false;
	public final static boolean LFTH = false;
	public final static boolean LUTL = false;
	public final static boolean LNCH = false;
	public final static boolean LWS = false;
	public final static boolean LWS_ST = false;
	public final static boolean LUSINF = false;
	public final static boolean LSYNCMGR = false;
	public final static boolean LBNCH = false;
	public final static boolean LLCH = false;
	public final static boolean LMB = false;

	public final static boolean LDATAMGR = false;
	public final static boolean LETH = false;
	public final static boolean LSE = false;
	public final static boolean LID = false;
	public final static boolean LQH = false;
	public final static boolean LRECEIVER = false;
	public static final boolean LACSMGR = false;
	public static final boolean LAM = false;
	public static final boolean LAVS = false;
	public static final boolean LNC = false;
	public static final boolean LOBR = false;
	public static final boolean LOBS = false;

	/**
	 * These bodies are empty, so a call does nothing whatever the flags say, though its arguments,
	 * such as concatenated strings, are still evaluated before the call.
	 */
	public static void e(String tag, String message) {
	}
	public static void i(String tag, String message) {
	}
	public static void w(String tag, String message) {
	}
	public static void d(String tag, String message) {
	}
	/**
	 * The Object overload likewise discards its argument.
	 */
	public static void d(String tag, Object o) {
	}

	/**
	 * v completes the set and, like the rest, produces no output.
	 */
	public static void v(String tag, String message) {
	}

}
