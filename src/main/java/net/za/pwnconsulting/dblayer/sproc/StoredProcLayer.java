/*
 * Contract for running stored procedures: init takes a dom4j configuration fragment, the String
 * forms run a call and return nothing, and the StoredProcCall form returns rows, update counts and
 * out parameters.
 */
package net.za.pwnconsulting.dblayer.sproc;

import net.za.pwnconsulting.dblayer.DBLayerException;
import net.za.pwnconsulting.dblayer.locking.XLayerProperties;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import org.dom4j.Node;

public interface StoredProcLayer
{
	public void init(Node pConfigFragment) throws ConfigurationException;

	public void executeStoredProcedure(String pStoredProcCall, String pPoolName) throws DBLayerException;

    public void executeStoredProcedure(String pStoredProcCall, String pPoolName, XLayerProperties pXLayerProperties) throws DBLayerException;

    public StoredProcResult executeStoredProcedure(StoredProcCall pStoredProcCall) throws DBLayerException;
}
