/*
 * Holds one aggregate from a select list (COUNT, SUM, AVG, MIN or MAX) and computes it over cached
 * rows, where each row is a Map from field name to value. The command arrives either as an int
 * code or as its name and is checked on construction. It is then run by applyColumnCommand, which
 * counts rows itself and passes the other four commands to performOperation. On success the result
 * is a one-row list whose single key is the original column text, so callers read the value back
 * under exactly what the user wrote.
 */
package net.za.pwnconsulting.dblayer.cache.parser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColumnCommandOperation
{
    /**
     * Command codes. The int constructor accepts only these five values, and the String
     * constructor maps the names COUNT, SUM, AVG, MIN and MAX onto them in any letter case.
     */
    public static final int COL_CMD_COUNT = 0;
    public static final int COL_CMD_SUM = 1;
    public static final int COL_CMD_AVG = 2;
    public static final int COL_CMD_MIN = 3;
    public static final int COL_CMD_MAX = 4;
    private int mColumnCommand;
    private String mField;
    private String mAlias;
    /**
     * Exact text of the select-list item, such as SUM(amount). It becomes the key of the result
     * row and is also the key PoolCache compares when applying DISTINCT.
     */
    private String mOriginalColumnCommand;

    /**
     * Rejects any code outside the five constants, and rejects a field of exactly "*" for every
     * command except COUNT. A null field passes both checks.
     */
    public ColumnCommandOperation(int pColumnCommand, String pField, String pAlias, String pOriginalColumnCommand) throws InvalidOrUnsupportedSQLSyntaxException
    {
        if ((pColumnCommand == COL_CMD_COUNT) || (pColumnCommand == COL_CMD_AVG) || (pColumnCommand == COL_CMD_SUM) || (pColumnCommand == COL_CMD_MIN) || (pColumnCommand == COL_CMD_MAX) )
        {
        }
        else
        {
            throw new InvalidOrUnsupportedSQLSyntaxException("The column command ["+pColumnCommand+"] is unknown");
        }

        if ( (pColumnCommand != COL_CMD_COUNT) && (pField != null) && (pField.equals("*")) )
        {
            throw new InvalidOrUnsupportedSQLSyntaxException("Cannot specify * with column command ["+pColumnCommand+"]");
        }

        mColumnCommand = pColumnCommand;
        mField = pField;
        mAlias = pAlias;
        mOriginalColumnCommand = pOriginalColumnCommand;
    }

    public ColumnCommandOperation(String pColumnCommand, String pField, String pAlias, String pOriginalColumnCommand) throws InvalidOrUnsupportedSQLSyntaxException
    {
        // Delegating with COUNT sets the shared fields but skips the star check, so SUM(*) and the
        // like are accepted here and are rejected only when performOperation runs.
        this(COL_CMD_COUNT, pField, pAlias, pOriginalColumnCommand);
        // A null name throws NullPointerException here, and any unrecognised name throws the
        // syntax exception.
        if (pColumnCommand.equalsIgnoreCase("COUNT"))
        {
            mColumnCommand = COL_CMD_COUNT;
        }
        else if (pColumnCommand.equalsIgnoreCase("SUM"))
        {
            mColumnCommand = COL_CMD_SUM;
        }
        else if (pColumnCommand.equalsIgnoreCase("AVG"))
        {
            mColumnCommand = COL_CMD_AVG;
        }
        else if (pColumnCommand.equalsIgnoreCase("MIN"))
        {
            mColumnCommand = COL_CMD_MIN;
        }
        else if (pColumnCommand.equalsIgnoreCase("MAX"))
        {
            mColumnCommand = COL_CMD_MAX;
        }
        else
        {
            throw new InvalidOrUnsupportedSQLSyntaxException("The column command ["+pColumnCommand+"] is unknown");
        }
    }

    public String getField()
    {
        return  mField;
    }

    public String getAlias()
    {
        return  mAlias;
    }

    public int getColumnCommand()
    {
        return  mColumnCommand;
    }

    public String getOriginalColumnCommand()
    {
        return mOriginalColumnCommand;
    }

    /**
     * Returns a new list holding one Map with one entry, keyed by mOriginalColumnCommand; the
     * input rows are only read.
     */
    public List applyColumnCommand(List pData) throws InvalidOrUnsupportedSQLSyntaxException
    {
        List vRes = new ArrayList();
        Map vRow = new HashMap();
        switch (mColumnCommand)
        {
            case COL_CMD_COUNT:
                // COUNT(field) counts the rows where the field is not null
                long vCount = 0;
                for (int i = 0; i < pData.size(); i++)
                {
                    // For rows {a=1}, {a=null}, {a=3}, COUNT(*) gives 3 and COUNT(a) gives 2. An
                    // empty list gives 0 rather than null.
                    if (mField.equals("*") || ((Map)pData.get(i)).get(mField) != null)
                    {
                        vCount++;
                    }
                }
                // The count is stored as a Long.
                vRow.put(mOriginalColumnCommand, new Long(vCount));
                vRes.add(vRow);
                break;
            case COL_CMD_AVG:
            case COL_CMD_SUM:
            case COL_CMD_MIN:
            case COL_CMD_MAX:
                // The result can be null when there are no rows or when every value of the field
                // is null.
                Object vResult = performOperation(pData, mField, mColumnCommand);
                vRow.put(mOriginalColumnCommand, vResult);
                vRes.add(vRow);
                break;
            default:
                throw new InvalidOrUnsupportedSQLSyntaxException("Could not compute unknown function [" + mColumnCommand +"]");
        }
        return vRes;
    }

    /**
     * Validates every non-null value first, then runs the single loop that matches the command.
     */
    private Object performOperation(List pData, String pField, int pColumnCommand) throws InvalidOrUnsupportedSQLSyntaxException
    {
        if (pField.equals("*"))
        {
            throw new InvalidOrUnsupportedSQLSyntaxException("Cannot specify * with column command ["+pColumnCommand+"]");
        }

        // With no rows, all four commands return null rather than 0.
        if (pData.size() <= 0)
        {
            return null;
        }

        // First pass counts nulls and checks types: SUM and AVG need a Number, MIN and MAX need a
        // Comparable. One bad value anywhere fails the whole call, even when it comes after valid
        // ones.
        int vNullCount = 0;
        for (int i = 0; i < pData.size(); i++)
        {
            Map vRow = (Map)pData.get(i);
            if (vRow.get(pField) == null)
            {
                vNullCount++;
            }
            else
            {
                if ( ((pColumnCommand == COL_CMD_AVG) || (pColumnCommand == COL_CMD_SUM)) && (!(vRow.get(pField) instanceof Number)) )
                {
                    throw new InvalidOrUnsupportedSQLSyntaxException("Cannot determine the average or sum of a non numeric value");
                }
                if ( ((pColumnCommand == COL_CMD_MIN) || (pColumnCommand == COL_CMD_MAX)) && (!(vRow.get(pField) instanceof Comparable)) )
                {
                    throw new InvalidOrUnsupportedSQLSyntaxException("Cannot determine the minimum or maximum of a non comparable value");
                }
            }
        }

        // An all-null column also gives null, so each loop below finds at least one value.
        if (vNullCount == pData.size())
        {
            return null;
        }

        if (pColumnCommand == COL_CMD_MIN)
        {
            // The first non-null value seeds the minimum, and later values replace it only when
            // strictly smaller, so among equal values the earliest row wins.
            Comparable vMin = null;
            for (int i = 0; i < pData.size(); i++)
            {
                Map vRow = (Map)pData.get(i);
                if (vRow.get(pField) != null)
                {
                    Comparable vC = (Comparable)vRow.get(pField);
                    if (vMin == null)
                    {
                        vMin = vC;
                    }
                    else
                    {
                        if (vC.compareTo(vMin) < 0)
                        {
                            vMin = vC;
                        }
                    }
                }
            }

            return vMin;
        }

        if (pColumnCommand == COL_CMD_MAX)
        {
            // Same as MIN but replaces only on a strictly greater value, keeping the earliest of
            // equal maxima.
            Comparable vMax = null;
            for (int i = 0; i < pData.size(); i++)
            {
                Map vRow = (Map)pData.get(i);
                if (vRow.get(pField) != null)
                {
                    Comparable vC = (Comparable)vRow.get(pField);
                    if (vMax == null)
                    {
                        vMax = vC;
                    }
                    else
                    {
                        if (vC.compareTo(vMax) > 0)
                        {
                            vMax = vC;
                        }
                    }
                }
            }

            return vMax;
        }


        if (pColumnCommand == COL_CMD_SUM)
        {
            // Each Number goes through its toString into a BigDecimal, so mixed types add exactly
            // in decimal: an Integer 2 and a Double 1.5 give 3.5.
            BigDecimal vSum = null;
            for (int i = 0; i < pData.size(); i++)
            {
                Map vRow = (Map)pData.get(i);
                if (vRow.get(pField) != null)
                {
                    if (vSum == null)
                    {
                        vSum = new BigDecimal(BigInteger.ZERO);
                    }
                    vSum = vSum.add(new BigDecimal(vRow.get(pField).toString()));
                }
            }

            return vSum;
        }

        if (pColumnCommand == COL_CMD_AVG)
        {
            // Sums as SUM does while counting the non-null values, so nulls are left out of both
            // the total and the divisor: values 1, null, 2 give 3 / 2.
            BigDecimal vAvg = null;
            int vNotNullCount = 0;
            for (int i = 0; i < pData.size(); i++)
            {
                Map vRow = (Map)pData.get(i);
                if (vRow.get(pField) != null)
                {
                    vNotNullCount++;
                    if (vAvg == null)
                    {
                        vAvg = new BigDecimal(vRow.get(pField).toString());
                    }
                    else
                    {
                        vAvg = vAvg.add(new BigDecimal(vRow.get(pField).toString()));
                    }
                }
            }

            if (vAvg != null)
            {
                // Divides to 17 decimal places, rounding half up: values 1, 1 and 2 give 4 / 3 =
                // 1.33333333333333333, and values 1 and 2 give 1.50000000000000000.
                return vAvg.divide(new BigDecimal(vNotNullCount), 17, BigDecimal.ROUND_HALF_UP);
            }

            return null;
        }

        // Reached only for a code that none of the four branches above handles.
        throw new InvalidOrUnsupportedSQLSyntaxException("Could not compute unknown function [" + pColumnCommand +"]");
    }
}
