/*
 * Boolean scalar; the primitive argument means it is never the empty value.
 */
package rallemex.iccube.olap.entity.scalar;

public class OlapBooleanEntity extends OlapAbstractScalarEntity<Boolean> {

    public OlapBooleanEntity(boolean value) {
        super(value);
    }

    @Override
    public String getFriendlyTypeName() {
        return "Boolean";
    }

}
