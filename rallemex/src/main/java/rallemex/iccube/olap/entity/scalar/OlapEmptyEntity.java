package rallemex.iccube.olap.entity.scalar;

/**
 * The empty value, such as the value of a tuple without facts.
 */
public class OlapEmptyEntity extends OlapAbstractScalarEntity<Object> {

    public static final OlapEmptyEntity INSTANCE = new OlapEmptyEntity();

    private OlapEmptyEntity() {
        super(null);
    }

    @Override
    public String getFriendlyTypeName() {
        return "Empty";
    }

}
