/*
 * Base for stored-procedure layers that adds to the shared configuration base a log4j logger named
 * after the runtime class.
 */
package net.za.pwnconsulting.dblayer.sproc;

import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;

import org.apache.log4j.Logger;

public abstract class AbstractStoredProcLayer extends AbstractBaseDBLayerConfiguration
		implements
			StoredProcLayer
{
	protected final Logger mLogger = Logger.getLogger(getClass().getName());
}
