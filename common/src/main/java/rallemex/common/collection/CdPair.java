/*
 * Holds two values in final public fields, fst and snd, set once by the constructor.
 */
package rallemex.common.collection;

public class CdPair<A, B> {

    public final A fst;
    public final B snd;

    public CdPair(A fst, B snd) {
        this.fst = fst;
        this.snd = snd;
    }

}
