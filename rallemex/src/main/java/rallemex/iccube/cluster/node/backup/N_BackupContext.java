package rallemex.iccube.cluster.node.backup;

/**
 * The context of one backup of a node.
 */
public class N_BackupContext {
}
