package rallemex.iccube.common;

/**
 * Read side of an int to int map: absent keys read 0.
 */
public interface CdIntIntMapReader {

    int getValue(int idx);
}
