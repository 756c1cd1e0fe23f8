/*
 * Describes one entry of a FROM clause: a table reference with its alias and, optionally, a second
 * table, a join type and a join condition held as a WhereCommand. applyJoin hands the shared
 * table-data map to that condition, together with the join type.
 */
package net.za.pwnconsulting.dblayer.cache.parser;

import java.util.List;
import java.util.Map;

public class FromTable
{
    private TableReference mTableReference;
    private TableReference mJoinTableReference;
    /**
     * Starts at 0, which is JOIN_TYPE_NO_JOIN, until setJoinType is called.
     */
    private int mJoinType;
    private WhereCommand mJoinCondition;

    public final static int JOIN_TYPE_NO_JOIN = 0;
    public final static int JOIN_TYPE_INNER_JOIN = 1;
    public final static int JOIN_TYPE_LEFT_OUTER_JOIN = 2;
    public final static int JOIN_TYPE_RIGHT_OUTER_JOIN = 3;
    public final static int JOIN_TYPE_FULL_OUTER_JOIN = 4;

    public FromTable()
    {
    }

    public TableReference getTableReference()
    {
        return mTableReference;
    }

    public void setTableReference(TableReference pTableReference)
    {
        mTableReference = pTableReference;
    }

    public TableReference getJoinTableReference()
    {
        return mJoinTableReference;
    }

    public void setJoinTableReference(TableReference pJoinTableReference)
    {
        mJoinTableReference = pJoinTableReference;
    }

    public int getJoinType()
    {
        return mJoinType;
    }

    public void setJoinType(int pJoinType)
    {
        mJoinType = pJoinType;
    }

    public WhereCommand getJoinCondition()
    {
        return mJoinCondition;
    }

    public void setJoinCondition(WhereCommand pJoinCondition)
    {
        mJoinCondition = pJoinCondition;
    }

    /**
     * Does nothing for NO_JOIN. For any other type, mJoinCondition must already be set, since it
     * is used without a null check. PoolCache passes pData as a map from table alias to row list.
     */
    public void applyJoin(Map pData, List pFromTables) throws InvalidOrUnsupportedSQLSyntaxException
    {
        if (mJoinType != JOIN_TYPE_NO_JOIN)
        {
            mJoinCondition.applyWhereCommand(pData, pFromTables, mJoinType);
        }
    }

    public static class TableReference
    {
        private String mTableName;
        private String mTableAlias;

        public TableReference(String pTableName, String pTableAlias)
        {
            mTableName = pTableName;
            mTableAlias = pTableAlias;
        }

        public String getTableName()
        {
            return mTableName;
        }

        public String getTableAlias()
        {
            return mTableAlias;
        }
    }
}
