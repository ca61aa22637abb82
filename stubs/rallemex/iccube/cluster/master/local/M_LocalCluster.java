package rallemex.iccube.cluster.master.local;

import rallemex.common.collection.CdPair;
import rallemex.iccube.cluster.shared.context.S_FastCrossjoinContextInitData;
import rallemex.iccube.cluster.shared.context.S_FastCrossjoinContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper.CjBitmap;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper.CjTupleListReducer;
import rallemex.iccube.olap.entity.scalar.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.roaringbitmap.RoaringBitmap;

/**
 * STAND-IN for the cluster master that commands the nodes holding the facts. It holds the fact rows
 * given to its constructor and computes every answer from them.
 */
public class M_LocalCluster {

    /**
     * A fact: the keys of its members, one per hierarchy, and its value.
     */
    public static class FactRow {
        private final Set<String> memberKeys;
        private final double value;

        public FactRow(double value, String... memberKeys) {
            this.memberKeys = Set.of(memberKeys);
            this.value = value;
        }
    }

    private final List<FactRow> rows;
    /**
     * Per crossjoin context, the tuple lists its init gave.
     */
    private final Map<S_FastCrossjoinContextRef, AtomicReference<List<S_FactTuplesDef>>> crossjoins = new ConcurrentHashMap<>();

    public M_LocalCluster(List<FactRow> rows) {
        this.rows = rows;
    }

    /**
     * An All member (null key) matches every row; any other member the rows holding its key.
     */
    private static boolean matches(FactRow row, S_FactTupleDef tuple) {
        return tuple.getMemberKeys().stream().allMatch(key -> key == null || row.memberKeys.contains(key));
    }

    /**
     * True when one row matches every tuple.
     */
    private boolean hasFacts(S_FactTupleDef... tuples) {
        return rows.stream().anyMatch(row -> Arrays.stream(tuples).allMatch(tuple -> matches(row, tuple)));
    }

    /**
     * The tuple's cell value: the sum of its rows' values, empty when it has none.
     */
    public OlapScalarEntity getTupleValue(S_FactTupleDef tuple) {
        List<FactRow> matching = rows.stream().filter(row -> matches(row, tuple)).toList();
        return matching.isEmpty() ? OlapEmptyEntity.INSTANCE : new OlapNumericEntity(matching.stream().mapToDouble(r -> r.value).sum());
    }

    public void createFastCrossjoinContext(S_MdxSessionContextRef sessionContextRef, S_FastCrossjoinContextInitData initData) {
        crossjoins.put(initData.crossjoinContextRef(), new AtomicReference<>());
        initData.crossjoinContextRef().setCreated();
    }

    /**
     * Per tuple list, its positions below limitSize (all when negative) whose tuple has facts.
     */
    public List<CjBitmap> fastcrossjoin_init(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef statementContextRef, S_FastCrossjoinContextRef crossjoinContextRef, S_NonEmptyBehavior nonEmptyBehavior,
                                             OlapTupleDimensionality cjTupleDimensionality, List<S_FactTuplesDef> tuples, int limitSize) {
        crossjoins.get(crossjoinContextRef).set(tuples);
        return tuples.stream().map(list -> {
            int size = list.getTuples().size();
            CjBitmap bitmap = new CjBitmap(new RoaringBitmap());
            markNotEmpty(list, bitmap, 0, limitSize >= 0 ? Math.min(limitSize, size) : size);
            return bitmap;
        }).toList();
    }

    /**
     * Marks in isNotEmpty the positions [start, end) of the init's tuple list whose tuple has facts.
     */
    public void fastcrossjoin_initReduce(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef statementContextRef, S_FastCrossjoinContextRef crossjoinContextRef, S_NonEmptyBehavior nonEmptyBehavior,
                                         CjBitmap isNotEmpty, int tupleListIndex, int start, int end) {
        markNotEmpty(crossjoins.get(crossjoinContextRef).get().get(tupleListIndex), isNotEmpty, start, end);
    }

    private void markNotEmpty(S_FactTuplesDef list, CjBitmap bitmap, int start, int end) {
        for (int pos = start; pos < end; pos++) {
            if (hasFacts(list.getTuples().get(pos))) {
                bitmap.positions().add(pos);
            }
        }
    }

    /**
     * Keeps in each reducer the positions whose tuple shares a row with the filter tuple (taken
     * from the list tupleListIndex); returns the reducers with the count of positions kept.
     */
    public CdPair<List<CjTupleListReducer>, Integer> fastcrossjoin_reduce(S_MdxSessionContextRef sessionContextRef, S_MdxStatementRequestContextRef statementContextRef, S_FastCrossjoinContextRef crossjoinContextRef, S_NonEmptyBehavior nonEmptyBehavior,
                                                                          int tupleListIndex, List<CjTupleListReducer> reducers, S_FactTupleDef filter) {
        List<S_FactTuplesDef> lists = crossjoins.get(crossjoinContextRef).get();
        int kept = 0;
        for (CjTupleListReducer reducer : reducers) {
            List<? extends S_FactTupleDef> tuples = lists.get(reducer.tupleListIndex()).getTuples();
            for (int pos : reducer.positions().toArray()) {
                if (!hasFacts(tuples.get(pos), filter)) {
                    reducer.positions().remove(pos);
                }
            }
            kept += reducer.positions().getCardinality();
        }
        return new CdPair<>(reducers, kept);
    }

}
