/*
 * Numeric scalar boxing a double; the primitive argument means it is never the empty value.
 */
package rallemex.iccube.olap.entity.scalar;

public class OlapNumericEntity extends OlapAbstractScalarEntity<Double> {

    public OlapNumericEntity(double value) {
        super(value);
    }

    @Override
    public String getFriendlyTypeName() {
        return "Numeric";
    }

}
