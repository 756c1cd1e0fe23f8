/*
 * One stored-procedure parameter value with its direction: IN, OUT or INOUT. For OUT the value
 * only picks the JDBC type, and results reuse this class for returned values.
 */
package net.za.pwnconsulting.dblayer.sproc;

public class StoredProcParameter
{
	private Object mParameterValue;

	private int mType;

	public static final int SP_PARAM_TYPE_IN = 0;

	public static final int SP_PARAM_TYPE_OUT = 1;

	public static final int SP_PARAM_TYPE_INOUT = 2;

	public StoredProcParameter(Object pParameterValue, int pType)
	{
		mParameterValue = pParameterValue;
		mType = pType;
	}

	public Object getParameterValue()
	{
		return (mParameterValue);
	}

	public int getType()
	{
		return (mType);
	}
}
