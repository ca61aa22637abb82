package rallemex.iccube.olap.entity.scalar;

import org.apache.commons.lang3.ClassUtils;
import org.jetbrains.annotations.Nullable;

/**
 * A scalar holding one Java value; a null value is the empty value.
 */
public abstract class OlapAbstractScalarEntity<T> implements OlapScalarEntity {

    @Nullable
    protected final T value;

    protected OlapAbstractScalarEntity(@Nullable T value) {
        this.value = value;
    }

    @Override
    public boolean isMdxNull() {
        return value == null;
    }

    /**
     * The value as the given Java type (a primitive type gives its wrapper), or null when it is
     * not of that type.
     */
    @Nullable
    public Object doAsJavaNativeValue(Class<?> type) {
        return ClassUtils.primitiveToWrapper(type).isInstance(value) ? value : null;
    }

}
