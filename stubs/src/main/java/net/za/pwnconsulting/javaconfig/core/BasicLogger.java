// Stand-in for the maker's javaconfig library, which can't be had: only what DBLayer calls.
package net.za.pwnconsulting.javaconfig.core;

import java.util.Arrays;

import net.za.pwnconsulting.logmon.clientapi.LogMonPerfCounter;

import org.apache.log4j.Logger;

/**
 * Writes through the given log4j logger, tagging each line with its owner.
 */
public class BasicLogger {
    private static final BasicLogger mBasicLogger = new BasicLogger();

    public static BasicLogger getBasicLogger() {
        return mBasicLogger;
    }

    public void debug(Logger pLogger, String pOwner, String pMessage) {
        pLogger.debug(tag(pOwner, pMessage));
    }

    public void info(Logger pLogger, String pOwner, String pMessage) {
        pLogger.info(tag(pOwner, pMessage));
    }

    public void warn(Logger pLogger, String pOwner, String pMessage) {
        pLogger.warn(tag(pOwner, pMessage));
    }

    public void error(Logger pLogger, String pOwner, String pMessage) {
        pLogger.error(tag(pOwner, pMessage));
    }

    public void error(Logger pLogger, String pOwner, String pMessage, Throwable pThrowable) {
        pLogger.error(tag(pOwner, pMessage), pThrowable);
    }

    public boolean isDebugEnabled(Logger pLogger) {
        return pLogger.isDebugEnabled();
    }

    public void performance(Logger pLogger, String pOwner, LogMonPerfCounter[] pCounters) {
        if (pLogger.isDebugEnabled()) {
            pLogger.debug(tag(pOwner, "Performance " + Arrays.asList(pCounters)));
        }
    }

    private String tag(String pOwner, String pMessage) {
        return "[" + pOwner + "] " + pMessage;
    }
}
