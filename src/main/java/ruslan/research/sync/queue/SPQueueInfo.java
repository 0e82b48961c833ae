package ruslan.research.sync.queue;

/**
 * What a queue answer tells besides its entities: the last queue timestamp, the server's message
 * code, the number of entities, the server time and the number of notes in the cloud.
 */
public class SPQueueInfo {

    public String lastQTS;
    public int srvMessageCode;
    public int count;
    public long srvTime;
    public int notesCount;

    /**
     * The fields are public and mutable so the parser can fill them in place as it reads.
     */
    public SPQueueInfo(String lastQTS, int srvMessageCode, int count, long srvTime, int notesCount) {
        this.lastQTS = lastQTS;
        this.srvMessageCode = srvMessageCode;
        this.count = count;
        this.srvTime = srvTime;
        this.notesCount = notesCount;
    }
}
