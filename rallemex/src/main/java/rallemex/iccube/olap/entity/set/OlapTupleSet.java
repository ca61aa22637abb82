/*
 * Wraps a list kept by reference and offers indexed access plus a resettable cursor that returns
 * null at the end.
 */
package rallemex.iccube.olap.entity.set;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.List;

/**
 * An ordered list of tuples.
 */
public class OlapTupleSet<T extends OlapTuple> implements OlapNonScalarEntity {

    private final List<T> tuples;

    /**
     * The list is not copied, so later changes by its owner show through size, get and every
     * iterator.
     */
    public OlapTupleSet(List<T> tuples) {
        this.tuples = tuples;
    }

    public int size() {
        return tuples.size();
    }

    public T get(int index) {
        return tuples.get(index);
    }

    /**
     * The tuples are held in memory, so every iterator walks the same list whatever the flag.
     */
    public OlapIterator<T> getIterator(boolean tidy) {
        return new OlapIterator<>() {
            // Each iterator has its own cursor starting at 0, so several walks can run without
            // sharing a position.
            private int pos;

            @Override
            public T next() {
                // Reads the size on each call, so items added after the iterator was created are
                // still returned.
                return pos < tuples.size() ? tuples.get(pos++) : null;
            }

            @Override
            public void reset() {
                pos = 0;
            }

            @Override
            public int _sizeSlow() {
                return tuples.size();
            }
        };
    }

    @Override
    public String getFriendlyTypeName() {
        return "Set";
    }

    @Override
    public String toString() {
        return tuples.toString();
    }

}
