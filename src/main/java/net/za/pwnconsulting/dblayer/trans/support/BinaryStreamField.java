/*
 * Marks a length-and-stream pair as binary data; it adds no state.
 */
package net.za.pwnconsulting.dblayer.trans.support;

import java.io.InputStream;

public class BinaryStreamField extends AbstractStreamField
{
	public BinaryStreamField(int pLength, InputStream pInputStream)
	{
		super(pLength, pInputStream);
	}
}
