package ruslan.research.sycnadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import ru.selrotor.sync.SPSyncManager;

/**
 * Sync adapter of the app's account: a sync the system asks for runs one pass of the app's
 * own sync queue.
 */
public class BossnoteSyncAdapter extends AbstractThreadedSyncAdapter {

    public BossnoteSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        // With no sync manager the pass is skipped, and syncResult is never filled in.
        SPSyncManager syncMgr = SPSyncManager.getInstance(getContext());
        if (syncMgr != null) {
            syncMgr.forceSync();
        }
    }
}
