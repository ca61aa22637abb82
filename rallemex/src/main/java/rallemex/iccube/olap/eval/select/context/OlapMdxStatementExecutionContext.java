/*
 * Holds the state of one statement, shared by every thread that evaluates it: properties,
 * executors, permit, tuple dimensionality cache, session and cluster references, and the cancel
 * and cells-evaluation flags. It is the root prepare context, which is never inside a lambda, and
 * the cancelling context: cancel() sets a flag, and assertNotCancelling then throws
 * STATEMENT_CANCELLED. Extra execution locks are counted by a semaphore sized to the extra pool,
 * and taking one never waits. Housekeepers registered while the statement runs are called on
 * close(), for example at the end of a try-with-resources block.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.common.IOlapCancellingContext;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutionPermit;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutors;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.jetbrains.annotations.Nullable;

/**
 * The context of one MDX statement: its settings, executors and state. Closing it ends the
 * statement and runs its housekeepers.
 */
public class OlapMdxStatementExecutionContext implements IOlapPrepareContext, IOlapCancellingContext, AutoCloseable {

    private final OlapEngineRequestContext requestContext;
    private final OlapProperties properties;
    private final OlapMdxExecutors executors;
    private final OlapMdxExecutionPermit permit = new OlapMdxExecutionPermit();
    private final OlapTupleDimensionalityCache tupleDimensionalityCache = new OlapTupleDimensionalityCache();
    private final OlapMdxSessionContext sessionContext = new OlapMdxSessionContext();
    private final S_MdxStatementRequestContextRef clusterContextRef = new S_MdxStatementRequestContextRef();
    /**
     * No cube here: a schema without indexing hierarchies.
     */
    private final S_SchemaDef schema = new S_SchemaDef(0);
    /**
     * One extra execution lock per thread of the extra pool.
     */
    private final Semaphore extraExecutionPermits;
    /**
     * Copy-on-write, so housekeepers can be registered from any thread while close() iterates over
     * a snapshot, without a ConcurrentModificationException.
     */
    private final List<MdxHousekeeper> housekeepers = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that a cancel issued on one thread is seen by the evaluating threads without
     * locking.
     */
    private volatile boolean cancelling;
    private volatile boolean cellsEvaluation;

    public OlapMdxStatementExecutionContext(OlapEngineRequestContext requestContext, OlapProperties properties, OlapMdxExecutors executors) {
        this.requestContext = requestContext;
        this.properties = properties;
        this.executors = executors;
        // As many permits as the extra pool has threads; with 0, every acquire returns null.
        this.extraExecutionPermits = new Semaphore(executors.extraThreadCount());
    }

    @Override
    public OlapProperties getRequestProperties() {
        return properties;
    }

    @Override
    public boolean isPreparingLambda() {
        // The root context is never inside a lambda; OlapFunction.prepare wraps it in a context
        // that returns true for lambda arguments.
        return false;
    }

    public OlapEngineRequestContext getRequestContext() {
        return requestContext;
    }

    public OlapMdxSessionContext getSessionContext() {
        return sessionContext;
    }

    public S_MdxStatementRequestContextRef getClusterContextRef() {
        return clusterContextRef;
    }

    public S_SchemaDef getSchema() {
        return schema;
    }

    public OlapMdxExecutors getMdxExecutors() {
        return executors;
    }

    public OlapMdxExecutionPermit getMdxExecutionPermit() {
        return permit;
    }

    public OlapTupleDimensionalityCache getTupleDimensionalityCache() {
        return tupleDimensionalityCache;
    }

    /**
     * No tidy evaluation in this engine.
     */
    public boolean isForTidyEvaluation() {
        return false;
    }

    @Nullable
    public OlapInstrExecListener getInstrExecListener() {
        return null;
    }

    public int getInitialNonEmptyMaxRow() {
        // Like the getters below, this reads the request properties on every call and keeps no
        // copy.
        return properties.getInitialNonEmptyMaxRow();
    }

    public int getInternalTupleListCountCJ() {
        return properties.getInternalTupleListCountCJ();
    }

    public int getNeCjThreadCount() {
        return properties.getNeCjThreadCount();
    }

    public int getNeCjMaxPreCalculated() {
        return properties.getNeCjMaxPreCalculated();
    }

    public int getNeCjMaxPreCalculatedTuples() {
        return properties.getNeCjMaxPreCalculatedTuples();
    }

    public boolean isNeCjAsyncActivated() {
        return properties.isNeCjAsyncActivated();
    }

    public boolean isNeCjParallelActivated() {
        return properties.isNeCjParallelActivated();
    }

    /**
     * True while the statement evaluates its cells.
     */
    public boolean isCellsEvaluation() {
        return cellsEvaluation;
    }

    public void setCellsEvaluation(boolean cellsEvaluation) {
        this.cellsEvaluation = cellsEvaluation;
    }

    public void cancel() {
        cancelling = true;
    }

    @Override
    public boolean isCancelling() {
        return cancelling;
    }

    @Override
    public void assertNotCancelling(String message) {
        // The message is passed through unchanged as the exception's text.
        if (cancelling) {
            throw new OlapEvaluationException(OlapErrorCode.STATEMENT_CANCELLED, message);
        }
    }

    /**
     * Null when every extra execution lock of the statement is taken.
     */
    @Nullable
    public OlapMdxExtraExecutionLock acquireMdxExtraExecutionLock() {
        // tryAcquire does not wait: with 2 extra threads, a third lock held at the same time gives
        // null until one of the first two is released.
        return extraExecutionPermits.tryAcquire() ? new OlapMdxExtraExecutionLock(this) : null;
    }

    public void releaseMdxExtraExecutionLock(OlapMdxExtraExecutionLock lock) {
        // Call this once for each lock that acquire returned; the lock is not inspected, and one
        // permit is simply returned.
        extraExecutionPermits.release();
    }

    public void registerHousekeeper(MdxHousekeeper housekeeper) {
        housekeepers.add(housekeeper);
    }

    @Override
    public void close() {
        // Housekeepers run in the order they were registered; if one throws, the rest are not run
        // and the list is not cleared.
        housekeepers.forEach(MdxHousekeeper::cleanup);
        // Clearing means that a second close() runs no housekeeper again.
        housekeepers.clear();
    }

}
