/*
 * Wraps a fastutil CharArrayList behind three operations: append a char, read one by index, and
 * get the size.
 */
package rallemex.common.collection;

import it.unimi.dsi.fastutil.chars.CharArrayList;

/**
 * A growable list of chars.
 */
public class TCharArrayList {

    private final CharArrayList list = new CharArrayList();

    public void add(char value) {
        list.add(value);
    }

    public char get(int index) {
        return list.getChar(index);
    }

    public int size() {
        return list.size();
    }

}
