/*
 * Shared log4j loggers as constants, each looked up by name once.
 */
package rallemex.iccube.olap.loggers;

import org.apache.log4j.Logger;

/**
 * The server's named loggers.
 */
public abstract class OlapLoggers {

    public static final Logger SCHEDULER = Logger.getLogger("scheduler");

    protected OlapLoggers() {}

}
