package rallemex.iccube.cluster.shared.context;

/**
 * What the cluster needs to create a crossjoin context: the statement and crossjoin references.
 */
public record S_FastCrossjoinContextInitData(S_MdxStatementRequestContextRef statementContextRef, S_FastCrossjoinContextRef crossjoinContextRef) {
}
