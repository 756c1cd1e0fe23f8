/*
 * Checked exception raised when a Java value has no mapped JDBC type.
 */
package net.za.pwnconsulting.dblayer.sproc;

public class JavaJDBCTypeConversionException extends Exception
{
  public JavaJDBCTypeConversionException(String s) {
    super(s);
  }
}
