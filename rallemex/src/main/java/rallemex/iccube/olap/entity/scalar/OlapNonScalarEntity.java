/*
 * Marks entities that aren't single scalar values, such as OlapTupleSet.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.iccube.olap.entity.OlapEntity;

public interface OlapNonScalarEntity extends OlapEntity {
}
