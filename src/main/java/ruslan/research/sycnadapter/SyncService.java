/*
 * Exposes one shared sync adapter through a bound service. The adapter lives in a static field, is
 * created only on the first onCreate, and its binder is returned on every bind.
 */
package ruslan.research.sycnadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {

    private static BossnoteSyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();

        if (sSyncAdapter == null) {
            sSyncAdapter = new BossnoteSyncAdapter(getApplicationContext(), true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }

}
