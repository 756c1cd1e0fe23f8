/*
 * Marks a length-and-stream pair as ASCII data; it adds no state.
 */
package net.za.pwnconsulting.dblayer.trans.support;

import java.io.InputStream;

public class AsciiStreamField extends AbstractStreamField
{
	public AsciiStreamField(int pLength, InputStream pInputStream)
	{
		super(pLength, pInputStream);
	}
}
