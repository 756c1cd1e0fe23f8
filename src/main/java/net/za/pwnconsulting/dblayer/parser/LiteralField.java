package net.za.pwnconsulting.dblayer.parser;

/**
 * A <code>LiteralField</code> value represents a field for an SQL statement that is to be literally
 * inserted into an SQL statement, as returned by the <code>toString</code> method.
 */
public class LiteralField {

    /**
     * Not final, but nothing here changes it after construction.
     */
    private String mFieldValue;

    /**
     * Creates a literal field holding the supplied value. No coercions are performed on a
     * literal field.
     */
    public LiteralField( String pFieldValue ) {

        mFieldValue = pFieldValue;

    }

    public String getFieldValue() {

        return mFieldValue;

    }

    /**
     * Returns the stored value unchanged, so a null value yields null rather than the text "null".
     */
    public String toString() {

        return mFieldValue;

    }

}
