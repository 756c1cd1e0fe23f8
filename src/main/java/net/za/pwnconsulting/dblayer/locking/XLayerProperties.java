package net.za.pwnconsulting.dblayer.locking;

import java.sql.Connection;
import java.sql.ResultSet;

import net.za.pwnconsulting.dblayer.parser.QLIntegrityCheck;

/**
 * The settings that the layers run a query, transaction or stored procedure
 * with. Subclass it for other values.
 */
public class XLayerProperties
{
	public int getTransactionIsolationLevel()
	{
		// Read committed: a transaction sees only rows that other transactions have committed.
		return Connection.TRANSACTION_READ_COMMITTED;
	}

	/**
	 * Forward-only and read-only: rows are read once, in order, and never updated through the
	 * result set.
	 */
	public int getResultSetType()
	{
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	public int getResultSetConcurrency()
	{
		return ResultSet.CONCUR_READ_ONLY;
	}

	/**
	 * @return PARANOIA_UNASSIGNED, so that the configured ParanoiaLevel applies
	 */
	public int getParanoiaLevel()
	{
		return QLIntegrityCheck.PARANOIA_UNASSIGNED;
	}

	/**
	 * True: a select is followed by a commit, as a write is.
	 */
	public boolean isCommitAfterSelect()
	{
		return true;
	}

	/**
	 * @return false: the vendors read the serial themselves
	 */
	public boolean isGeneratedKeys()
	{
		return false;
	}

	public boolean isUseTransactions()
	{
		return true;
	}
}
