/*
 * Maps a Java value to a java.sql.Types code by its runtime class, so a caller can register an OUT
 * parameter from a sample value. The private constructor leaves only the static method.
 */
package net.za.pwnconsulting.dblayer.sproc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class MapJavaJDBCTypes {

  private MapJavaJDBCTypes() {

  }

  /**
   * Tests null first, then each supported class in turn; e.g. an Integer gives Types.INTEGER and
   * null gives Types.NULL. Any other class, such as java.util.Date, Character or a byte array,
   * throws instead of returning a code.
   */
  public static int getJDBCTypeForJavaType(Object pObject) throws JavaJDBCTypeConversionException {
    if (pObject == null) {
      return (Types.NULL);
    }
    if (pObject instanceof String) {
      return (Types.VARCHAR);
    }
    if (pObject instanceof BigDecimal) {
      return (Types.NUMERIC);
    }
    if (pObject instanceof Boolean) {
      return (Types.BIT);
    }
    if (pObject instanceof Byte) {
      return (Types.TINYINT);
    }
    if (pObject instanceof Short) {
      return (Types.SMALLINT);
    }
    if (pObject instanceof Integer) {
      return (Types.INTEGER);
    }
    if (pObject instanceof Long) {
      return (Types.BIGINT);
    }
    if (pObject instanceof Float) {
      return (Types.REAL);
    }
    if (pObject instanceof Double) {
      return (Types.DOUBLE);
    }
    if (pObject instanceof Date) {
      return (Types.DATE);
    }
    if (pObject instanceof Time) {
      return (Types.TIME);
    }
    if (pObject instanceof Timestamp) {
      return (Types.TIMESTAMP);
    }

    throw (new JavaJDBCTypeConversionException("Could not find SQL type for Java type [" +
            pObject.getClass().getName() + "]"));
  }
}
