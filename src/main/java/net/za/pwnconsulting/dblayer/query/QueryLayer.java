package net.za.pwnconsulting.dblayer.query;

import java.util.List;

import net.za.pwnconsulting.dblayer.DBLayerException;
import net.za.pwnconsulting.dblayer.locking.XLayerProperties;
import net.za.pwnconsulting.javaconfig.core.ConfigurationException;

import org.dom4j.Node;

/**
 * Every method runs against the connection pool named by pPoolName and reports failures as
 * DBLayerException. The variants without XLayerProperties behave as their overloads with default
 * settings; StandardQueryLayer passes a new XLayerProperties. The plain and IN variants put
 * pParameters into the SQL text before execution, whereas queryDatabasePrepared binds them in
 * order to '?' placeholders. A null from the scalar methods means either that no row came back or
 * that the single value was SQL NULL; the caller cannot tell these apart. The List variants return
 * an empty List when there are no rows, never null. queryDatabaseUsingCallback hands each row to
 * the callback as it is read, so large results need not be held in memory. Only the calls that
 * complete normally call finalisation().
 */
public interface QueryLayer
{
	/**
	 * Initialises this QueryLayer from its configuration node.
	 */
	void init(Node pConfig) throws ConfigurationException;

	/**
	 * This method is used for viewing scalar data from a database, or a single returned value
	 * eg. "select min(id) from tab;"
	 * 
	 * @return unlike <code>queryDatabase()</code>, only a single value of the single returned row,
	 *         or <code>null</code> if no row was returned; more than one row is an error
	 */
	Object queryDatabaseScalar(String pSQL, Object pParameters[], String pPoolName) throws DBLayerException;

	/**
	 * This method is used for viewing tabular data from a database
	 * 
	 * @return A <code>List</code> of <code>Map</code>s, where each <code>Map</code> represents one
	 *         record, mapping each column name returned by the <code>pSQL</code> <code>SELECT</code>
	 *         statement to its value
	 */
	List queryDatabase(String pSQL, Object pParameters[], String pPoolName) throws DBLayerException;

	/**
	 * See {@link #queryDatabase(String, Object[], String)}
	 * 
	 * @param pXLayerProperties
	 *            query settings such as isolation level, result set type and concurrency
	 */
	List queryDatabase(String pSQL, Object pParameters[], String pPoolName, XLayerProperties pXLayerProperties)
			throws DBLayerException;

	/**
	 * Same as <code>queryDatabase</code> but executes <code>pSQL</code> as a
	 * <code>PreparedStatement</code>
	 * 
	 * @param pParameters
	 *            an <code>Object[]</code> of data bound in order to the <code>PreparedStatement</code>
	 *            parameters
	 */
	List queryDatabasePrepared(String pSQL, Object pParameters[], String pPoolName) throws DBLayerException;

	/**
	 * See {@link #queryDatabasePrepared(String, Object[], String)}
	 * 
	 * @param pXLayerProperties
	 *            query settings such as isolation level, result set type and concurrency
	 */
	List queryDatabasePrepared(String pSQL, Object pParameters[], String pPoolName, XLayerProperties pXLayerProperties)
			throws DBLayerException;

	/**
	 * This is a special case of query, where a scalar result is wanted and where a SQL statement is
	 * to be used with an <code>IN</code> statement, where it must be expanded beforehand. This is used
	 * when the internal <code>PreparedStatement</code>'s functionality does not accomodate for
	 * <code>IN</code> statements with variable length arrays of variable length elements (e.g. strings)
	 * This method is used instead of calling <code>SQLParser.expandIn</code> manually
	 * 
	 * @param pInParameters
	 *            the values to expand into the <code>IN</code> statement
	 * @return only a single value of the single returned row, or <code>null</code> if no row was
	 *         returned; more than one row is an error
	 */
	Object queryDatabaseScalarUsingIn(String pSQLWithInKeyword, Object pParameters[], Object pInParameters[],
			String pPoolName) throws DBLayerException;

	/**
	 * This is a special case of query, where a set of results is wanted and where a SQL statement
	 * is to be used with an <code>IN</code> statement, where it must be expanded beforehand. This is
	 * used when the internal <code>PreparedStatement</code>'s functionality does not accomodate
	 * for
	 * <code>IN</code> statements with variable length arrays of variable length elements (e.g. strings)
	 * This method is used instead of calling <code>SQLParser.expandIn</code> manually
	 * 
	 * @param pInParameters
	 *            the values to expand into the <code>IN</code> statement
	 * @return A <code>List</code> of <code>Map</code>s, where each <code>Map</code> represents one
	 *         record, mapping each column name returned by the <code>SELECT</code> statement to its value
	 */
	List queryDatabaseUsingIn(String pSQLWithInKeyword, Object pParameters[], Object pInParameters[],
			String pPoolName) throws DBLayerException;

	/**
	 * See {@link #queryDatabaseUsingIn(String, Object[], Object[], String)}
	 * 
	 * @param pXLayerProperties
	 *            query settings such as isolation level, result set type and concurrency
	 */
	List queryDatabaseUsingIn(String pSQLWithInKeyword, Object pParameters[], Object pInParameters[],
			String pPoolName, XLayerProperties pXLayerProperties) throws DBLayerException;

	/**
	 * Instead of a <code>List</code> being returned (for possibly results with many rows),
	 * a <code>SQLQueryCallback</code> interface class is needed, which takes as a callback the
	 * <code>ResultSet</code> per row from this method
	 * 
	 * @see #queryDatabase(String, Object[], String)
	 */
	void queryDatabaseUsingCallback(String pSQL, Object pParameters[], String pPoolName, SQLQueryCallback pCallback)
			throws DBLayerException;

	/**
	 * See {@link #queryDatabaseUsingCallback(String, Object[], String, SQLQueryCallback)}
	 * 
	 * @param pXLayerProperties
	 *            query settings such as isolation level, result set type and concurrency
	 */
	void queryDatabaseUsingCallback(String pSQL, Object pParameters[], String pPoolName, SQLQueryCallback pCallback,
			XLayerProperties pXLayerProperties) throws DBLayerException;
}
