package rallemex.iccube.olap.eval.cache.result.store;

/**
 * What the result store keeps about a stored result.
 */
public class OlapResultStoreInformation {
}
