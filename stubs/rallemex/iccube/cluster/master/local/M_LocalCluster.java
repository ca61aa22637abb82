package rallemex.iccube.cluster.master.local;

import rallemex.iccube.olap.entity.scalar.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.List;
import java.util.Set;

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

    public M_LocalCluster(List<FactRow> rows) {
        this.rows = rows;
    }

    /**
     * An All member matches every row; any other member the rows holding its key.
     */
    private static boolean matches(FactRow row, OlapTuple tuple) {
        return tuple.getMembers().stream().allMatch(m -> m.isAll() || row.memberKeys.contains(m.getUniqueName()));
    }

    /**
     * The tuple's cell value: the sum of its rows' values, empty when it has none.
     */
    public OlapScalarEntity getTupleValue(OlapTuple tuple) {
        List<FactRow> matching = rows.stream().filter(row -> matches(row, tuple)).toList();
        return matching.isEmpty() ? OlapEmptyEntity.INSTANCE : new OlapNumericEntity(matching.stream().mapToDouble(r -> r.value).sum());
    }

}
