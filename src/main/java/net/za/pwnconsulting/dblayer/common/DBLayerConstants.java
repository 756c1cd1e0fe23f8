/*
 * Holds the library version string that is logged at startup and shutdown.
 */
package net.za.pwnconsulting.dblayer.common;

public interface DBLayerConstants
{
	String	DBLAYER_VERSION	= "2.3.48";
}
