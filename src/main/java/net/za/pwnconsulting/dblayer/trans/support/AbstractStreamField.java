/*
 * Holds an input stream together with a length, both set at construction and returned unchanged by
 * the getters.
 */
package net.za.pwnconsulting.dblayer.trans.support;

import java.io.InputStream;

public abstract class AbstractStreamField
{
	private int mLength;
	private InputStream mInputStream;
	
	public AbstractStreamField(int pLength, InputStream pInputStream)
	{
		mLength = pLength;
		mInputStream = pInputStream;
	}
	
	public int getLength()
	{
		return mLength;
	}
	
	public InputStream getInputStream()
	{
		return mInputStream;
	}
}
