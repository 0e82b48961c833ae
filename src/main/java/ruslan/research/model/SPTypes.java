/*
 * Integer codes for field kinds, stored per key by SPModel and switched on in
 * SPRestoreUtils.restoreByType.
 */
package ruslan.research.model;

public interface SPTypes
{
	public static final int T_OBJECT = 1;
	public static final int T_HASH = 2;
	public static final int T_ARRAY = 3;
	public static final int T_STRING = 4;
	public static final int T_INTEGER = 5;
	public static final int T_DOUBLE = 6;

}
