/*
 * Keeps a list that grows on demand: writing past the end pads the gap with nulls, and reading
 * past the end returns a default chosen by the caller. setIfAbsent combines the two to build
 * missing slots lazily. forEach skips null slots, so the padding never reaches its consumers.
 * Lists above a size threshold are sorted in parallel directly on the backing array.
 */
package rallemex.common.collection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public class CdArrayList<T> extends ArrayList<T> {

    private static final int MIN_ARRAY_SORT_GRAN = 8192;
    private static final long serialVersionUID = 1609218840809456034L;

    public CdArrayList() {}

    public CdArrayList(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public T set(int index, T element) {
        // Appends rather than replaces, e.g. size 3 and set(5, x) adds nulls at 3 and 4, then x at
        // 5; in this branch the new element is returned, not a previous value.
        if (index >= size()) {
            ensureCapacity(index + 1);
            int itemsToAdd = index - size();
            for (int i = 0; i < itemsToAdd; i++) {
                add(null);
            }
            add(element);
            return element;
        }
        return super.set(index, element);
    }

    @Nullable
    public T getExtra(int index, @Nullable T offSizeValue) {
        if (index >= size()) {
            return offSizeValue;
        }
        try {
            return super.get(index);
        } catch (IndexOutOfBoundsException ex) {
            return offSizeValue;
        }
    }

    public void addIfNotPresent(T member) {
        if (!contains(member)) {
            add(member);
        }
    }

    public void parallelSort(Comparator<? super T> cmp) {
        // Only lists above 8192 elements use reflection; any exception from the reflective access
        // falls through to the plain sort below.
        if (size() > MIN_ARRAY_SORT_GRAN) {
            try {
                Field elementDataField = ArrayList.class.getDeclaredField("elementData");
                elementDataField.setAccessible(true);
                final T[] elementData = (T[]) elementDataField.get(this);
                // Limited to size() because the backing array may have spare capacity past the
                // live elements.
                Arrays.parallelSort(elementData, 0, size(), cmp);
                return;
            } catch (Exception ignored) {}
        }
        sort(cmp);
    }

    @Override
    public void forEach(Consumer<? super T> action) {
        for (T t : this) {
            if (t != null) {
                action.accept(t);
            }
        }
    }

    public T setIfAbsent(int index, Function<Integer, T> builder) {
        T t = getExtra(index, null);
        // A null slot and an index past the end both trigger the builder, and set pads the list
        // when needed.
        if (t == null) {
            t = builder.apply(index);
            set(index, t);
        }
        return t;
    }

}
