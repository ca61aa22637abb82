/*
 * Wraps one MDX statement execution context for a fast crossjoin, forwarding cancellation checks,
 * properties and tuning values to it. The init, initReduce and reduce calls each gather the
 * session and statement cluster references and the local cluster from that statement context, then
 * pass them on together with this object's own cluster reference and its non-empty behavior. The
 * two init calls first make sure the cluster-side context exists. An optional extra execution lock
 * is held between acquireParallelExecutor and releaseParallelExecutor. A flag set by
 * hackForNonEmptyX turns off the initial non-empty row limit and carries over to copies.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.collection.CdPair;
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.cluster.shared.context.S_FastCrossjoinContextInitData;
import rallemex.iccube.cluster.shared.context.S_FastCrossjoinContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef_;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef_;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper;
import rallemex.iccube.common.IOlapCancellingContext;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.dimension.OlapDimensionality;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapFastCrossjoinContext implements IOlapCancellingContext {
	/**
	 * Set by hackForNonEmptyX and never cleared; while set, getInitialNonEmptyMaxRow returns -1
	 * instead of the captured limit.
	 */
	private final AtomicBoolean hackForNonEmptyX = new AtomicBoolean(false);
	/**
	 * Read from the statement context once at construction and kept as a copy.
	 */
	private final int initialNonEmptyMaxRow;
	/**
	 * Created with each instance, so every copy made by newInstanceForCrossjoinIterator gets its
	 * own cluster-side context rather than sharing this one.
	 */
	private final S_FastCrossjoinContextRef clusterContextRef;
	private final OlapMdxStatementExecutionContext sContext;
	private final IOlapEvaluationExceptionContext eContext;
	private final S_NonEmptyBehavior nonEmptyBehavior;
	private final boolean parallelProcessing;
	/**
	 * Non-null only between an acquireParallelExecutor that obtained a lock and the matching
	 * releaseParallelExecutor.
	 */
	@Nullable
	private OlapMdxExtraExecutionLock mtEvalLock;

	public OlapFastCrossjoinContext(OlapMdxStatementExecutionContext sContext, IOlapEvaluationExceptionContext eContext, S_NonEmptyBehavior nonEmptyBehavior) {
		this(sContext, eContext, nonEmptyBehavior, true);
	}

	/**
	 * Only this constructor sets parallelProcessing; when it is false, acquireParallelExecutor
	 * never takes a lock.
	 */
	private OlapFastCrossjoinContext(OlapMdxStatementExecutionContext sContext, IOlapEvaluationExceptionContext eContext, S_NonEmptyBehavior nonEmptyBehavior, boolean parallelProcessing) {
		this.parallelProcessing = parallelProcessing;
		clusterContextRef = new S_FastCrossjoinContextRef(this);
		this.sContext = sContext;
		this.eContext = eContext;
		this.nonEmptyBehavior = nonEmptyBehavior;
		this.initialNonEmptyMaxRow = sContext.getInitialNonEmptyMaxRow();
	}

	public OlapProperties getRequestProperties() {
		return sContext.getRequestProperties();
	}

	/**
	 * Takes the statement's extra execution lock at most once per instance, and repeat calls reuse
	 * the held lock. Returns false when parallel processing is off or the statement context hands
	 * back null, so false means no lock is held.
	 */
	public boolean acquireParallelExecutor() {
		if (parallelProcessing && mtEvalLock == null) {
			mtEvalLock = sContext.acquireMdxExtraExecutionLock();
		}
		return mtEvalLock != null;
	}

	/**
	 * Does nothing when no lock is held; clearing the field lets a later acquireParallelExecutor
	 * take a fresh lock.
	 */
	public void releaseParallelExecutor() {
		if (mtEvalLock != null) {
			sContext.releaseMdxExtraExecutionLock(mtEvalLock);
			mtEvalLock = null;
		}
	}

	@Override
	public boolean isCancelling() {
		return sContext.isCancelling();
	}

	public boolean isForTidyEvaluation() {
		return sContext.isForTidyEvaluation();
	}

	@Override
	public void assertNotCancelling(String message) {
		sContext.assertNotCancelling(message);
	}

	public void registerHousekeeper(MdxHousekeeper housekeeper) {
		sContext.registerHousekeeper(housekeeper);
	}

	/**
	 * Copies the statement context, error context and non-empty behavior, but not the held lock or
	 * the cluster context; the non-empty flag is copied so the copy also reports -1 as its initial
	 * max row.
	 */
	public OlapFastCrossjoinContext newInstanceForCrossjoinIterator() {
		OlapFastCrossjoinContext ctxt = new OlapFastCrossjoinContext(sContext, eContext, nonEmptyBehavior);
		if (hackForNonEmptyX.get()) {
			ctxt.hackForNonEmptyX();
		}
		return ctxt;
	}

	public String __debug() {
		return "";
	}

	public S_FastCrossjoinContextRef getClusterContextRef() {
		return clusterContextRef;
	}

	public OlapMdxStatementExecutionContext getStatementContext() {
		return sContext;
	}

	/**
	 * A GFContext error context supplies the count in place of the statement context.
	 */
	public int getInternalTupleListCountCJ() {
		if (eContext instanceof GFContext gContext) {
			return gContext.getInternalTupleListCountCJ();
		}
		return sContext.getInternalTupleListCountCJ();
	}

	public IOlapEvaluationExceptionContext getErrorContext() {
		return eContext;
	}

	public OlapTupleDimensionalityCache getTupleDimensionalityCache() {
		return sContext.getTupleDimensionalityCache();
	}

	@Nullable
	public OlapInstrExecListener getInstrExecListener() {
		return sContext.getInstrExecListener();
	}

	public void logOnCompleted(Logger logger) {
	}

	/**
	 * Each inner tuple list becomes one cluster tuple set, kept in input order, and limitSize is
	 * passed through to the cluster unchanged.
	 */
	public List<CjBitmapHelper.CjBitmap> fastcrossjoin_init(List<List<OlapTuple>> tuples, OlapTupleDimensionality cjTupleDimensionality, int limitSize) {
		createClusterContext();
		List<S_FactTuplesDef> clusterTuples = tuples.stream().map(OlapFastCrossjoinContext::transform).collect(Collectors.toList());
		S_MdxSessionContextRef sessionContextRef = sContext.getSessionContext().getClusterContextRef();
		S_MdxStatementRequestContextRef mdxStatementContextRef = sContext.getClusterContextRef();
		OlapEngineRequestContext requestContext = sContext.getRequestContext();
		M_LocalCluster cluster = requestContext.getCluster();
		return cluster.fastcrossjoin_init(sessionContextRef, mdxStatementContextRef, clusterContextRef, nonEmptyBehavior, cjTupleDimensionality, clusterTuples, limitSize);
	}

	/**
	 * Same preparation as fastcrossjoin_init, then hands the cluster the bitmap together with the
	 * start and end range for the list at tupleListIndex.
	 */
	public void fastcrossjoin_initReduce(CjBitmapHelper.CjBitmap isNotEmpty, int tupleListIndex, int start, int end) {
		createClusterContext();
		S_MdxSessionContextRef sessionContextRef = sContext.getSessionContext().getClusterContextRef();
		S_MdxStatementRequestContextRef mdxStatementContextRef = sContext.getClusterContextRef();
		OlapEngineRequestContext requestContext = sContext.getRequestContext();
		M_LocalCluster cluster = requestContext.getCluster();
		cluster.fastcrossjoin_initReduce(sessionContextRef, mdxStatementContextRef, clusterContextRef, nonEmptyBehavior, isNotEmpty, tupleListIndex, start, end);
	}

	/**
	 * Only a filter tuple that is neither calculated nor an All tuple reaches the cluster;
	 * otherwise the reducers come back unchanged, paired with 0. Unlike the two init methods, this
	 * one does not call createClusterContext itself.
	 */
	public CdPair<List<CjBitmapHelper.CjTupleListReducer>, Integer> fastcrossjoin_reduce(int tupleListIndex, List<CjBitmapHelper.CjTupleListReducer> tuplesReducer, OlapTuple filterMembers) {
		if (!filterMembers.isCalculated() && !filterMembers.isAll()) {
			S_MdxSessionContextRef sessionContextRef = sContext.getSessionContext().getClusterContextRef();
			S_MdxStatementRequestContextRef mdxStatementContextRef = sContext.getClusterContextRef();
			OlapEngineRequestContext requestContext = sContext.getRequestContext();
			M_LocalCluster cluster = requestContext.getCluster();
			S_FactTupleDef_ s_filterMembers = new S_FactTupleDef_(filterMembers);
			return cluster.fastcrossjoin_reduce(sessionContextRef, mdxStatementContextRef, clusterContextRef, nonEmptyBehavior, tupleListIndex, tuplesReducer, s_filterMembers);
		} else {
			return new CdPair<>(tuplesReducer, 0);
		}
	}

	private static S_FactTuplesDef transform(List<? extends S_FactTupleDef> tuples) {
		return new S_FactTuplesDef_(tuples);
	}

	/**
	 * The check and the creation run under the reference's monitor, so concurrent init calls on
	 * the same instance cannot both pass the isCreated check at the same time; once the reference
	 * reports created, later calls return at once.
	 */
	private void createClusterContext() {
		synchronized (clusterContextRef) {
			if (clusterContextRef.isCreated()) {
				return;
			}
			S_MdxSessionContextRef sessionContextRef = sContext.getSessionContext().getClusterContextRef();
			S_MdxStatementRequestContextRef mdxStatementContextRef = sContext.getClusterContextRef();
			OlapEngineRequestContext requestContext = sContext.getRequestContext();
			M_LocalCluster cluster = requestContext.getCluster();
			cluster.createFastCrossjoinContext(sessionContextRef, new S_FastCrossjoinContextInitData(mdxStatementContextRef, clusterContextRef));
		}
	}

	public OlapDimensionality toDimensionality(OlapTupleDimensionality iterTupleDimensionality) {
		return getStatementContext().getSchema().toDimensionality(iterTupleDimensionality);
	}

	public boolean isNonEmptyZero() {
		return nonEmptyBehavior.isZero();
	}

	/**
	 * Transparent behavior is treated as an internal error here; otherwise non-empty applies when
	 * the behavior has at least one node.
	 */
	public boolean hasNonEmpty() {
		if (nonEmptyBehavior.isTransparent()) {
			throw new RuntimeException("internal error: crossjoin w/ transparent non-empty behavior!");
		}
		return !nonEmptyBehavior.getNodes().isEmpty();
	}

	public String logNonEmptyBehavior() {
		return nonEmptyBehavior.toString();
	}

	/**
	 * Once the flag is set, -1 replaces the captured limit, e.g. a captured 1000 reads as -1
	 * afterwards.
	 */
	public int getInitialNonEmptyMaxRow() {
		if (hackForNonEmptyX.get()) {
			return -1;
		}
		return initialNonEmptyMaxRow;
	}

	public void hackForNonEmptyX() {
		hackForNonEmptyX.set(true);
	}

	public int getNeCjThreadCount() {
		return sContext.getNeCjThreadCount();
	}

	public int getNeCjMaxPreCalculated() {
		return sContext.getNeCjMaxPreCalculated();
	}

	public int getNeCjMaxPreCalculatedTuples() {
		return sContext.getNeCjMaxPreCalculatedTuples();
	}

	public boolean isNeCjAsyncActivated() {
		return sContext.isNeCjAsyncActivated();
	}

	public boolean isNeCjParallelActivated() {
		return sContext.isNeCjParallelActivated();
	}
}
