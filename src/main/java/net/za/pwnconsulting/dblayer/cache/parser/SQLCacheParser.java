/*
 * Contract for turning SQL text into forms the cache can use: a ParsedSQLSelect for SELECT, and
 * lists for UPDATE, DELETE and INSERT.
 */
package net.za.pwnconsulting.dblayer.cache.parser;

import java.util.List;

public interface SQLCacheParser
{
    ParsedSQLSelect parseSQLSelect(String pSQL) throws  InvalidOrUnsupportedSQLSyntaxException;

    List parseSQLUpdate(String pSQL) throws  InvalidOrUnsupportedSQLSyntaxException;

    List parseSQLDelete(String pSQL) throws  InvalidOrUnsupportedSQLSyntaxException;

    List parseSQLInsert(String pSQL) throws  InvalidOrUnsupportedSQLSyntaxException;
}
