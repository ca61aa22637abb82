/*
 * Declares sizeOf and trimToSize for int array list implementations.
 */
package rallemex.common.collection;

public interface CdIIntArrayList {

    long sizeOf();

    void trimToSize();

}
