/*
 * Immutable member data: hierarchy, unique name, and calculated and All flags, which OlapTuple
 * reads for fact keys and hierarchy lists.
 */
package rallemex.iccube.olap.entity.member;

/**
 * A member of a hierarchy. Its unique name is also its key in the facts.
 */
public class OlapMember {

    private final String uniqueName;
    private final String hierarchy;
    private final boolean calculated;
    private final boolean all;

    /**
     * The hierarchy comes before the unique name here, unlike the field order; swapped arguments
     * would put hierarchy names into fact keys.
     */
    public OlapMember(String hierarchy, String uniqueName, boolean calculated, boolean all) {
        this.hierarchy = hierarchy;
        this.uniqueName = uniqueName;
        this.calculated = calculated;
        this.all = all;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getHierarchy() {
        return hierarchy;
    }

    public boolean isCalculated() {
        return calculated;
    }

    /**
     * OlapTuple.getMemberKeys turns an All member into a null key.
     */
    public boolean isAll() {
        return all;
    }

    @Override
    public String toString() {
        return uniqueName;
    }

}
