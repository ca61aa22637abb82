/*
 * Builds one tuple by putting the members of several tuples together, reusing a shared
 * dimensionality.
 */
package rallemex.iccube.olap.entity.tuple;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

public abstract class OlapTupleFactory {

    protected OlapTupleFactory() {
    }

    /**
     * Joins the tuples into one, their members in order. Without a dimensionality, the cache gives
     * the one of the joined hierarchies.
     */
    public static OlapTuple instance(GFContext context, OlapTupleDimensionalityCache cache,
                                     @Nullable OlapTupleDimensionality dimensionality, OlapTuple[] tuples) {
        // Members follow argument order, then each tuple's own order: joining (A, B) with (C)
        // gives A, B, C.
        OlapMember[] members = Arrays.stream(tuples).flatMap(t -> t.getMembers().stream()).toArray(OlapMember[]::new);
        // A given dimensionality is used unchecked, so it must list the joined hierarchies in this
        // same order.
        if (dimensionality == null) {
            // The cache returns the shared instance for these hierarchies, so equal joins share
            // one dimensionality.
            dimensionality = cache.instance(Arrays.stream(members).map(OlapMember::getHierarchy).toList());
        }
        return new OlapTuple(dimensionality, members);
    }

}
