package rallemex.iccube.cluster.node.backup;

/**
 * The context of one restore of a node; cancel() asks the restore to stop.
 */
public class N_RestoreContext {

    private volatile boolean cancelling;

    public void cancel() {
        cancelling = true;
    }

    public boolean isCancelling() {
        return cancelling;
    }
}
