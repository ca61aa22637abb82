package rallemex.iccube.cluster.shared.schema;

import java.util.List;

/**
 * What tells a crossjoin's tuples empty: the facts of its nodes (measures). Zero: a zero value
 * counts as empty. Transparent: it leaves that to the cells, so no crossjoin may use it.
 */
public class S_NonEmptyBehavior {

    private final List<String> nodes;
    private final boolean zero;
    private final boolean transparent;

    public S_NonEmptyBehavior(List<String> nodes, boolean zero, boolean transparent) {
        this.nodes = nodes;
        this.zero = zero;
        this.transparent = transparent;
    }

    public List<String> getNodes() {
        return nodes;
    }

    public boolean isZero() {
        return zero;
    }

    public boolean isTransparent() {
        return transparent;
    }

    @Override
    public String toString() {
        return nodes + (zero ? " zero" : "") + (transparent ? " transparent" : "");
    }

}
