/*
 * Tests the fast crossjoin context against a local cluster with two fact rows, FR with A and US
 * with B. It counts how often the cluster context is created. init marks the positions in each
 * tuple list that have facts, and two concurrent inits must create the cluster context only once.
 * reduce narrows another list's positions to those that co-occur with a plain filter tuple. The
 * tests also cover acquiring and releasing the parallel executor, and reading settings from the
 * statement or from a GFContext.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.collection.CdPair;
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.cluster.shared.context.S_FastCrossjoinContextInitData;
import rallemex.iccube.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper.CjBitmap;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper.CjTupleListReducer;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutors;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.roaringbitmap.RoaringBitmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OlapFastCrossjoinContextTest {

    static final OlapTupleDimensionality GEO = new OlapTupleDimensionalityCache().instance(List.of("Geo"));
    static final S_NonEmptyBehavior BEHAVIOR = new S_NonEmptyBehavior(List.of("Sales"), false, false);
    /**
     * An exception context that is not a GFContext, so settings fall back to the statement, as
     * answersTheNonEmptyBehaviourAndTheStatementSettings shows.
     */
    static final IOlapEvaluationExceptionContext NO_GF = new IOlapEvaluationExceptionContext() {
    };

    /**
     * Counts cluster context creations, so the test can check that concurrent inits create it only
     * once.
     */
    final AtomicInteger creates = new AtomicInteger();
    final M_LocalCluster cluster = new M_LocalCluster(List.of(new M_LocalCluster.FactRow(1, "FR", "A"), new M_LocalCluster.FactRow(2, "US", "B"))) {
        @Override
        public void createFastCrossjoinContext(S_MdxSessionContextRef sessionContextRef, S_FastCrossjoinContextInitData initData) {
            creates.incrementAndGet();
            super.createFastCrossjoinContext(sessionContextRef, initData);
        }
    };

    /**
     * The calculated and all flags select the tuples that reduce leaves untouched.
     */
    static OlapTuple tuple(String key, boolean calculated, boolean all) {
        return new OlapTuple(GEO, new OlapMember("Geo", key, calculated, all));
    }

    static List<OlapTuple> tuples(String... keys) {
        return List.of(keys).stream().map(key -> tuple(key, false, false)).toList();
    }

    /**
     * Settings alternate property name and value, so an even count is needed.
     */
    OlapMdxStatementExecutionContext statement(String... settings) {
        Properties properties = new Properties();
        for (int ii = 0; ii < settings.length; ii += 2) {
            properties.setProperty(settings[ii], settings[ii + 1]);
        }
        OlapProperties olapProperties = new OlapProperties(properties);
        return new OlapMdxStatementExecutionContext(new OlapEngineRequestContext(cluster), olapProperties, new OlapMdxExecutors(olapProperties));
    }

    @Test
    void initMarksTheNonEmptyPositionsAndCreatesTheClusterContextOnce() throws Exception {
        var cj = new OlapFastCrossjoinContext(statement(), NO_GF, BEHAVIOR);
        List<List<OlapTuple>> lists = List.of(tuples("FR", "UK", "US"), tuples("C", "B", "A"));
        Callable<List<CjBitmap>> init = () -> cj.fastcrossjoin_init(lists, GEO, -1);
        // Two threads run the same init at once, to check the result and the single cluster
        // context creation under a race.
        try (var pool = Executors.newFixedThreadPool(2)) {
            for (Future<List<CjBitmap>> result : pool.invokeAll(List.of(init, init))) {
                // In FR, UK, US, only FR (0) and US (2) have facts; in C, B, A, only B (1) and A
                // (2) do.
                assertEquals(List.of(new CjBitmap(RoaringBitmap.bitmapOf(0, 2)), new CjBitmap(RoaringBitmap.bitmapOf(1, 2))), result.get());
            }
        }
        var range = new CjBitmap(new RoaringBitmap());
        // With list index 0 and bounds 1 and 3, only position 2 is left, which is US in the first
        // list.
        cj.fastcrossjoin_initReduce(range, 0, 1, 3);
        assertEquals(RoaringBitmap.bitmapOf(2), range.positions());
        // The counter shows a single creation, although init ran twice.
        assertEquals(1, creates.get());
        assertTrue(cj.getClusterContextRef().isCreated());
    }

    @Test
    void reduceNarrowsForAPlainFilterTupleOnly() {
        var cj = new OlapFastCrossjoinContext(statement(), NO_GF, BEHAVIOR);
        cj.fastcrossjoin_init(List.of(tuples("FR", "US"), tuples("A", "B", "C")), GEO, -1);
        // A calculated tuple and an all tuple each return the very same reducer list, with its
        // bitmap intact and a count of 0.
        for (OlapTuple skipped : List.of(tuple("Calc", true, false), tuple("All", false, true))) {
            var reducers = List.of(new CjTupleListReducer(1, RoaringBitmap.bitmapOf(0, 1, 2)));
            CdPair<List<CjTupleListReducer>, Integer> unchanged = cj.fastcrossjoin_reduce(0, reducers, skipped);
            assertSame(reducers, unchanged.fst);
            assertEquals(RoaringBitmap.bitmapOf(0, 1, 2), reducers.get(0).positions());
            assertEquals(0, unchanged.snd);
        }
        // US appears only in the fact row with B, so list 1's positions {0, 1, 2} (A, B, C) narrow
        // to {1}, and the count is 1.
        var reduced = cj.fastcrossjoin_reduce(0, List.of(new CjTupleListReducer(1, RoaringBitmap.bitmapOf(0, 1, 2))), tuple("US", false, false));
        assertEquals(RoaringBitmap.bitmapOf(1), reduced.fst.get(0).positions());
        assertEquals(1, reduced.snd);
    }

    @Test
    void acquiresTheParallelExecutorOnceUntilReleased() {
        // Counts how often the statement is asked for the extra execution lock.
        AtomicInteger asks = new AtomicInteger();
        var properties = new OlapProperties(new Properties());
        var statement = new OlapMdxStatementExecutionContext(new OlapEngineRequestContext(cluster), properties, new OlapMdxExecutors(properties)) {
            @Override
            public OlapMdxExtraExecutionLock acquireMdxExtraExecutionLock() {
                asks.incrementAndGet();
                return super.acquireMdxExtraExecutionLock();
            }
        };
        var cj = new OlapFastCrossjoinContext(statement, NO_GF, BEHAVIOR);
        assertTrue(cj.acquireParallelExecutor());
        // A second acquire reuses the lock already held instead of asking the statement again.
        assertTrue(cj.acquireParallelExecutor());
        assertEquals(1, asks.get());
        cj.releaseParallelExecutor();
        // After a release, the next acquire has to ask the statement again, which brings the count
        // to 2.
        assertTrue(cj.acquireParallelExecutor());
        assertEquals(2, asks.get());
    }

    @Test
    void answersTheNonEmptyBehaviourAndTheStatementSettings() {
        var statement = statement("internalTupleListCountCJ", "7", "initialNonEmptyMaxRow", "100");
        // The GFContext's own statement sets 9, which takes precedence over this statement's 7.
        var cj = new OlapFastCrossjoinContext(statement, new GFContext(statement("internalTupleListCountCJ", "9")), BEHAVIOR);
        assertEquals(9, cj.getInternalTupleListCountCJ());
        // With a context that is not a GFContext, the statement's value of 7 is used.
        assertEquals(7, new OlapFastCrossjoinContext(statement, NO_GF, BEHAVIOR).getInternalTupleListCountCJ());
        assertTrue(cj.hasNonEmpty());
        var transparent = new OlapFastCrossjoinContext(statement, NO_GF, new S_NonEmptyBehavior(List.of(), false, true));
        // hasNonEmpty throws for a behaviour with no measures and the third flag set.
        assertThrows(RuntimeException.class, transparent::hasNonEmpty);
        assertEquals(100, cj.getInitialNonEmptyMaxRow());
        // hackForNonEmptyX sets initialNonEmptyMaxRow from 100 to -1, and an instance made for the
        // crossjoin iterator inherits -1.
        cj.hackForNonEmptyX();
        assertEquals(-1, cj.getInitialNonEmptyMaxRow());
        assertEquals(-1, cj.newInstanceForCrossjoinIterator().getInitialNonEmptyMaxRow());
    }

}
