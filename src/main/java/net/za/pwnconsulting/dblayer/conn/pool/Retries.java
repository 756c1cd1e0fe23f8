package net.za.pwnconsulting.dblayer.conn.pool;

/**
 * Retry settings for broken connections and locked rows.
 */
public class Retries
{
	/**
	 * The broken connection retry count. Set to 0 for no retries.
	 */
	private int mBrokenConnectionRetryCount;
	
	/**
	 * The time to wait between retries.
	 */
	private int mBrokenConnectionRetryWait;
	
	/**
	 * The locked row retry count. Set to 0 for no retries.
	 */
	private int mLockedRowRetryCount;
	
	/**
	 * The time to wait between retries.
	 */
	private int mLockedRowRetryWait;

	/**
	 * Argument order is broken-connection count, broken-connection wait, locked-row count,
	 * locked-row wait; swapping two of them still compiles. Values are stored with no range check.
	 * This class has no setters, so the values are fixed after construction.
	 */
	public Retries(final int pBrokenConnectionRetryCount,
		final int pBrokenConnectionRetryWait,
		final int pLockedRowRetryCount,
		final int pLockedRowRetryWait)
	{
		mBrokenConnectionRetryCount = pBrokenConnectionRetryCount;
		mBrokenConnectionRetryWait = pBrokenConnectionRetryWait;
		mLockedRowRetryCount = pLockedRowRetryCount;
		mLockedRowRetryWait = pLockedRowRetryWait;
	}
	
	/**
	 * @return the brokenConnectionRetryCount
	 */
	public int getBrokenConnectionRetryCount()
	{
		return mBrokenConnectionRetryCount;
	}

	/**
	 * @return the brokenConnectionRetryWait
	 */
	public int getBrokenConnectionRetryWait()
	{
		return mBrokenConnectionRetryWait;
	}

	/**
	 * @return the lockedRowRetryCount
	 */
	public int getLockedRowRetryCount()
	{
		return mLockedRowRetryCount;
	}

	/**
	 * @return the lockedRowRetryWait
	 */
	public int getLockedRowRetryWait()
	{
		return mLockedRowRetryWait;
	}
}
