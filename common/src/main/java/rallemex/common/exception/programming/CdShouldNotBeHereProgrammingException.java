package rallemex.common.exception.programming;

/**
 * Thrown where the code reaches a branch that it never expects to reach.
 */
public class CdShouldNotBeHereProgrammingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CdShouldNotBeHereProgrammingException(String message) {
        super(message);
    }

}
