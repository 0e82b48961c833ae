package ruslan.research.sync.queue;

import java.util.concurrent.atomic.AtomicReference;

import ru.selrotor.info.SPAppInfo;
import ru.selrotor.info.SPRunInfo;

import ruslan.research.access.SPAccessChangeListener;
import ruslan.research.access.SPAccessInfo;

/**
 * Keeper of the queue info of the signed-in user; follows the access of the run.
 */
public class SPQueueInfoSaveHelper implements SPAccessChangeListener {

    /**
     * An AtomicReference lets an access change made on one thread be seen by other threads without
     * locking.
     */
    private final AtomicReference<SPAccessInfo> refAccessInfo = new AtomicReference<SPAccessInfo>();

    public SPQueueInfoSaveHelper(SPAppInfo appInfo, SPRunInfo runInfo, SPAccessInfo accessInfo) {
        refAccessInfo.set(accessInfo);
    }

    @Override
    public void accessChanged(SPAccessInfo accessInfo) {
        refAccessInfo.set(accessInfo);
    }
}
