/*
 * Collects the pieces of one parsed SELECT for PoolCache to run against cached rows: select-list
 * fields, aggregates, FROM tables, an optional WHERE and a DISTINCT flag. addFieldName splits each
 * select item. Any item with parentheses becomes a ColumnCommandOperation added to one shared
 * ColumnCommand, and the method refuses to mix aggregates with plain columns.
 */
package net.za.pwnconsulting.dblayer.cache.parser;

import java.util.ArrayList;
import java.util.List;

import net.za.pwnconsulting.javaconfig.utils.Pair;

public class ParsedSQLSelect
{
    private List mFieldNames = new ArrayList();
    private ColumnCommand mColumnCommand;
    private List mFromTables = new ArrayList();
    private WhereCommand mWhereCommand = null;
    private boolean mDistinct;

    public ParsedSQLSelect()
    {
        mColumnCommand = null;
        mDistinct = false;
    }

    public void addFieldName(String pFieldName) throws InvalidOrUnsupportedSQLSyntaxException
    {
        String vFieldName = pFieldName;
        String vFieldExpression = vFieldName;
        String vAlias = "";
        // Any item containing " as ", matched in any letter case, is rejected before anything is
        // recorded.
        int vAsIndex = pFieldName.toLowerCase().indexOf(" as ");
        if (vAsIndex != -1)
        {
            vFieldExpression = pFieldName.substring(0, vAsIndex).trim();
            vAlias = pFieldName.substring(vAsIndex+4).trim();
            throw new InvalidOrUnsupportedSQLSyntaxException("Sorry!  Aliasing is not yet supported.");
        }

        // An item containing both parentheses is treated as an aggregate. The name is the text
        // before the first "(", and the field runs from after it to the last character, which is
        // taken to be ")". So "SUM(amount)" gives name SUM, field amount and alias SUM(amount).
        if (vFieldExpression.indexOf("(") != -1 && vFieldExpression.indexOf(")") != -1)
        {
            String vColumnOperation = vFieldExpression.substring(0, vFieldExpression.indexOf("("));
            vColumnOperation = vColumnOperation.trim();
            vFieldName = vFieldExpression.substring(vFieldExpression.indexOf("(")+1, vFieldExpression.length()-1);
            if (mColumnCommand == null)
            {
                mColumnCommand = new ColumnCommand();
            }

            if (vAlias.equals(""))
            {
                vAlias = vFieldExpression;
            }
            mColumnCommand.addColumnCommandOperation(new ColumnCommandOperation(vColumnOperation, vFieldName, vAlias, pFieldName));
        }

        if (vAlias.equals(""))
        {
            vAlias = vFieldExpression;
        }
        mFieldNames.add(new Pair(vAlias, vFieldExpression));

        // Once any aggregate exists, the field list is checked against the ColumnCommand's
        // count(), so an item added after the aggregates that pushes the list past that count is
        // rejected.
        if ((mColumnCommand != null) && (mFieldNames.size() > mColumnCommand.count()))
        {
            throw new InvalidOrUnsupportedSQLSyntaxException("Mixing of GROUP columns (MIN(),MAX(),COUNT()...) with non GROUP columns is illegal if there is no GROUP BY clause.  Since GROUP BY is not currently supported, this is invalid syntax");
        }
    }

    public void addFromTable(FromTable pFromTable) throws InvalidOrUnsupportedSQLSyntaxException
    {
        mFromTables.add(pFromTable);
    }

    public void setWhereCommand(WhereCommand pWhereCommand)
    {
        mWhereCommand = pWhereCommand;
    }

    public void setDistinct(boolean pDistinct)
    {
        mDistinct = pDistinct;
    }

    public List getFieldNames()
    {
        return mFieldNames;
    }

    public List getFromTables()
    {
        return mFromTables;
    }

    public WhereCommand getWhereCommand()
    {
        return mWhereCommand;
    }

    public ColumnCommand getColumnCommand()
    {
        return mColumnCommand;
    }

    public boolean isDistinct()
    {
        return mDistinct;
    }

    public boolean hasWhereClause()
    {
        return (mWhereCommand != null);
    }

    public boolean hasColumnCommand()
    {
        return (mColumnCommand != null);
    }
}
