/*
 * Unchecked exception built from a message alone.
 */
package net.za.pwnconsulting.dblayer.cache.parser;

public class UncomparableObjectException extends RuntimeException
{
    public UncomparableObjectException(String s)
    {
        super(s);
    }
}
