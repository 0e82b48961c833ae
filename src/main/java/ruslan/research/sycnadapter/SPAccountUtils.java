/*
 * Reads the sync account type and the sync content authority from the app's string resources for a
 * given context.
 */
package ruslan.research.sycnadapter;

import android.content.Context;

import ru.bossnote.R;

public class SPAccountUtils {

    public static String getAccountType(Context ct) {
        return ct.getResources().getString(R.string.sync_account_type);
    }

    public static String getAuthority(Context ct) {
        return ct.getResources().getString(R.string.sync_authority);
    }
}
