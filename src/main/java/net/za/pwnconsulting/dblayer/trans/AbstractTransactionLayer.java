/*
 * Pairs the config-loading base with TransactionLayer, leaving every submit method to subclasses.
 */
package net.za.pwnconsulting.dblayer.trans;

import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;

import org.apache.log4j.Logger;

/**
 * Supports basic Transaction Layer functions
 */
public abstract class AbstractTransactionLayer extends AbstractBaseDBLayerConfiguration implements TransactionLayer {
    
    /**
     * Hides the inherited mLogger; both resolve the same logger name.
     */
    protected final Logger mLogger = Logger.getLogger(getClass().getName());
}
