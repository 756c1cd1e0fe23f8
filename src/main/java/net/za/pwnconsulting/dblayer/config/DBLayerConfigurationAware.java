/*
 * Marker interface that extends ConfigurationAware without declaring any members of its own.
 */
package net.za.pwnconsulting.dblayer.config;

import net.za.pwnconsulting.javaconfig.core.ConfigurationAware;

public interface DBLayerConfigurationAware extends ConfigurationAware
{
}
