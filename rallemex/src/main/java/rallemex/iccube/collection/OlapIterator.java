package rallemex.iccube.collection;

import org.jetbrains.annotations.Nullable;

public interface OlapIterator<T> {

    /**
     * Null past the last item.
     */
    @Nullable
    T next();

    /**
     * Starts again from the first item.
     */
    void reset();

    /**
     * The number of items, which may take a walk over all of them.
     */
    int _sizeSlow();

}
