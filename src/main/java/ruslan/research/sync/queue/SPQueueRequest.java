package ruslan.research.sync.queue;

import ruslan.research.sync.SPSyncContext;

/**
 * One queue request of the research sync: the sync context that fetches the queue, the buffer
 * the answer goes to, the parser that reads it and the keeper of the queue info.
 */
public class SPQueueRequest {

    private final SPSyncContext sync;
    private final SPFileBuffer fileBuffer;
    private final SPQueueParser parser;
    private final SPQueueInfoSaveHelper infoHolder;

    public SPQueueRequest(SPSyncContext sync, SPFileBuffer fileBuffer, SPQueueParser parser,
                          SPQueueInfoSaveHelper infoHolder) {
        // Construction only keeps the four parts. Nothing is fetched or parsed here.
        this.sync = sync;
        this.fileBuffer = fileBuffer;
        this.parser = parser;
        this.infoHolder = infoHolder;
    }
}
