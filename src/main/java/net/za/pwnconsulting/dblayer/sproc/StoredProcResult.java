/*
 * Collects what one stored-procedure run produced: out parameters in call order, result sets each
 * as a list of rows, and update counts, each in its own list.
 */
package net.za.pwnconsulting.dblayer.sproc;

import java.util.ArrayList;
import java.util.List;

public class StoredProcResult
{
	private List mOutParameters;

	private List mResultSets;

	private List mUpdateCounts;

	public StoredProcResult()
	{
		mOutParameters = new ArrayList();
		mResultSets = new ArrayList();
		mUpdateCounts = new ArrayList();
	}

	/**
	 * Takes the lists as given, uncopied; a null list makes the matching add method throw
	 * NullPointerException.
	 */
	public StoredProcResult(List pOutParameters, List pResultSets, List pUpdateCounts)
	{
		mOutParameters = pOutParameters;
		mResultSets = pResultSets;
		mUpdateCounts = pUpdateCounts;
	}

	public void addOutParameter(StoredProcParameter pStoredProcParameter)
	{
		mOutParameters.add(pStoredProcParameter);
	}

	public void addResultSet(List pResultSet)
	{
		mResultSets.add(pResultSet);
	}

	public void addUpdateCount(Integer pUpdateCount)
	{
		mUpdateCounts.add(pUpdateCount);
	}

	public List getOutParameters()
	{
		return (mOutParameters);
	}

	public List getResultSets()
	{
		return (mResultSets);
	}

	public List getUpdateCounts()
	{
		return (mUpdateCounts);
	}
}
