package net.za.pwnconsulting.dblayer.trans.support;

/**
 * A statement parameter that stands for the serial returned by the named
 * statement of the named batch, earlier in the same submission.
 */
public class SerialField
{
	private String mBatchName;
	private String mSQLCommandName;

	/**
	 * The named statement may sit in the same batch, provided it runs earlier.
	 */
	public SerialField(String pBatchName, String pSQLCommandName)
	{
		mBatchName = pBatchName;
		mSQLCommandName = pSQLCommandName;
	}

	public String getBatchName()
	{
		return mBatchName;
	}

	public String getSQLCommandName()
	{
		return mSQLCommandName;
	}
}
