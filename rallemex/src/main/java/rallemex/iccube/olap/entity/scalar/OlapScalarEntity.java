package rallemex.iccube.olap.entity.scalar;

import rallemex.iccube.olap.entity.OlapEntity;

public interface OlapScalarEntity extends OlapEntity {

    /**
     * True for the empty value.
     */
    boolean isMdxNull();

}
