/*
 * Base for QueryLayer implementations; gives each one a Logger named after its concrete runtime
 * subclass.
 */
package net.za.pwnconsulting.dblayer.query;

import net.za.pwnconsulting.dblayer.support.AbstractBaseDBLayerConfiguration;

import org.apache.log4j.Logger;

public abstract class AbstractQueryLayer extends AbstractBaseDBLayerConfiguration implements QueryLayer
{
	protected final Logger mLogger = Logger.getLogger(getClass().getName());
}
