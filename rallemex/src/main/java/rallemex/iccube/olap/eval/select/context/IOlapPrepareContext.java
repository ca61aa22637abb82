package rallemex.iccube.olap.eval.select.context;

import rallemex.iccube.configuration.component.properties.OlapProperties;

/**
 * What preparing an instruction may ask.
 */
public interface IOlapPrepareContext {

    OlapProperties getRequestProperties();

    /**
     * True while a lambda argument of a function is prepared.
     */
    boolean isPreparingLambda();

}
