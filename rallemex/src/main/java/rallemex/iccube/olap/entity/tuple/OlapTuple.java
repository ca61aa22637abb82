/*
 * Stores a dimensionality and a member array in matching order. It serves the engine through
 * getMembers and the cluster through getMemberKeys, and it tells whether it is calculated or made
 * only of All members.
 */
package rallemex.iccube.olap.entity.tuple;

import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.Arrays;
import java.util.List;

/**
 * One member of each hierarchy of its dimensionality, in the same order.
 */
public class OlapTuple implements S_FactTupleDef {

    private final OlapTupleDimensionality dimensionality;
    private final OlapMember[] members;

    public OlapTuple(OlapTupleDimensionality dimensionality, OlapMember... members) {
        this.dimensionality = dimensionality;
        // The varargs array is kept as given, so a caller that later edits its array changes this
        // tuple.
        this.members = members;
    }

    public OlapTupleDimensionality getDimensionality() {
        return dimensionality;
    }

    public List<OlapMember> getMembers() {
        // A fixed-size view over the array: set writes through, while add and remove throw.
        return Arrays.asList(members);
    }

    @Override
    public List<String> getMemberKeys() {
        // Keeps positions aligned with the hierarchies: an All member becomes null instead of
        // being skipped, and Stream.toList accepts these nulls.
        return Arrays.stream(members).map(m -> m.isAll() ? null : m.getUniqueName()).toList();
    }

    /**
     * True when any member is calculated.
     */
    public boolean isCalculated() {
        return Arrays.stream(members).anyMatch(OlapMember::isCalculated);
    }

    /**
     * True when every member is an All member.
     */
    public boolean isAll() {
        // An empty member array gives true here and false in isCalculated.
        return Arrays.stream(members).allMatch(OlapMember::isAll);
    }

    @Override
    public String toString() {
        return getMembers().toString();
    }

}
