package rallemex.iccube.configuration.component.properties;

/**
 * How Filter() and NonEmpty() walk their set: LAMBDA on the caller's thread, ITERATOR by pages in
 * parallel when it can, ITERATOR_ST by pages on the caller's thread.
 */
public enum OlapFilterProcessingMode {
    LAMBDA,
    ITERATOR,
    ITERATOR_ST
}
