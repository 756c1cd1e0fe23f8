/*
 * Holds one stored-procedure call: its call text, ordered parameters, pool name and
 * XLayerProperties, which StandardStoredProcLayer reads. The shorter constructors fill in an empty
 * ArrayList and default XLayerProperties.
 */
package net.za.pwnconsulting.dblayer.sproc;

import java.util.ArrayList;
import java.util.List;

import net.za.pwnconsulting.dblayer.locking.XLayerProperties;

public class StoredProcCall
{
	private String mStoredProcCall;
	private List mParameters;
	private String mPoolName;
    private XLayerProperties mXLayerProperties;

	public StoredProcCall(String pStoredProcCall,
			 			  String pPoolName)
	{
		this(pStoredProcCall,
                new ArrayList(),
                pPoolName);
	}

	public StoredProcCall(String pStoredProcCall,
			 			  String pPoolName,
                          XLayerProperties pXLayerProperties)
	{
		this(pStoredProcCall,
                new ArrayList(),
                pPoolName,
                pXLayerProperties);
	}

	public StoredProcCall(String pStoredProcCall,
						  List pParameters,
						  String pPoolName)
	{
        this(pStoredProcCall,
             pParameters,
             pPoolName,
             new XLayerProperties());
	}

	/**
	 * The list is stored by reference, not copied, so changes through addParameter or by the
	 * caller change what gets bound; its order must match the ? placeholders.
	 */
	public StoredProcCall(String pStoredProcCall,
						  List pParameters,
						  String pPoolName,
                          XLayerProperties pXLayerProperties)
	{
		mStoredProcCall = pStoredProcCall;
		mParameters = pParameters;
		mPoolName = pPoolName;
        mXLayerProperties = pXLayerProperties;
	}

	/**
	 * Throws NullPointerException if a null list was passed to the constructor.
	 */
	public void addParameter(StoredProcParameter pStoredProcParameter)
	{
		mParameters.add(pStoredProcParameter);
	}

	public String getStoredProcCall()
	{
		return (mStoredProcCall);
	}

	public List getParameters()
	{
		return (mParameters);
	}

	public String getPoolName()
	{
		return (mPoolName);
	}

    public XLayerProperties getXLayerProperties() {
        return mXLayerProperties;
    }
}
