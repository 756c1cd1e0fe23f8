package net.za.pwnconsulting.dblayer.cache.parser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.za.pwnconsulting.javaconfig.beans.CoercionException;
import net.za.pwnconsulting.javaconfig.beans.Coercions;
import net.za.pwnconsulting.javaconfig.utils.IntelligentStringTokenizer;
import net.za.pwnconsulting.javaconfig.utils.Pair;

public class WhereCommandOperation{
	// The (table, field) name the clause applies to
	private	Pair		mFieldName;
	
	// The value to compare
	private Pair		mValue;
	
	// The mathematical operation
	private int			mOperation;
	
	// The logic (negative or positive) 
	private boolean		mNegatedLogic;
	
	// The format to coerce dates with
	private String		mDateFormat;
	
	// The format to coerce timestamps with
	private String		mTimeFormat;
	
	// The depth (expression priority)
	private	int			mDepth;
	
	// The mathematical operation values
	public final static int OP_EQUALS			= 0;
	public final static int OP_LESS				= 1;
	public final static int OP_GREATER			= 2;
	public final static int OP_LESSEQUALS		= 3;
	public final static int	OP_GREATEREQUALS	= 4;
	public final static int OP_LIKE				= 5;
	public final static int OP_IS				= 6;
	public final static int OP_BETWEEN			= 7;
	public final static int OP_IN				= 8;
	
	// Will create a where clause object with the given parameters
	public WhereCommandOperation(String pFieldName, String pValue, int pOperation, boolean pNegatedLogic, String pDateFormat, String pTimeFormat){
		String vToken1	= null;
		String vToken2	= null;
		
		// Quoted parts are kept whole when splitting on dots. "t.col" gives (t, col) and "col"
		// gives (null, col). Only the first two parts are used, and a name with no tokens leaves
		// the field null.
		IntelligentStringTokenizer vST		= new IntelligentStringTokenizer(pFieldName, ".", "'\"", "'\"");
		if (vST.hasMoreTokens()){
			vToken1	= vST.nextToken();
			if (vST.hasMoreTokens()){
				vToken2 = vST.nextToken();
				mFieldName		= new Pair(vToken1, vToken2);
			}else{
				mFieldName		= new Pair(null, vToken1);
			}
		}else{
			mFieldName	= null;
		}
		
		// The value to compare
		mValue				= new Pair(null, pValue);
		
		// The mathematical operation
		mOperation			= pOperation;
		
		// The logic (negative or positive)
		mNegatedLogic		= pNegatedLogic;
		
		// The format to use when coercing string values to dates
		mDateFormat			= pDateFormat;
		
		// The format to use when coercing string values to timestamps
		mTimeFormat			= pTimeFormat;
	}
	
	// Will create a where clause object with the given parameters
	public WhereCommandOperation(String pFieldName, String pValue, String pOperation, boolean pNegatedLogic, String pDateFormat, String pTimeFormat, int pDepth){
		// Starts with -1 so an unrecognised operator string keeps -1, which performOperation
		// rejects with InvalidOrUnsupportedSQLSyntaxException.
		this(pFieldName, pValue, -1, pNegatedLogic, pDateFormat, pTimeFormat);
		if (pOperation.equalsIgnoreCase("=")){
			this.mOperation		= WhereCommandOperation.OP_EQUALS;
		}else if (pOperation.equalsIgnoreCase("<>") || pOperation.equalsIgnoreCase("!=")){
			// Both inequality spellings become a negated OP_EQUALS, and negation is set to true
			// whatever pNegatedLogic was.
			this.mOperation		= WhereCommandOperation.OP_EQUALS;
			this.mNegatedLogic	= true;
		}else if (pOperation.equalsIgnoreCase("<")){
			this.mOperation		= WhereCommandOperation.OP_LESS;
		}else if (pOperation.equalsIgnoreCase("<=")){
			this.mOperation		= WhereCommandOperation.OP_LESSEQUALS;
		}else if (pOperation.equalsIgnoreCase(">")){
			this.mOperation		= WhereCommandOperation.OP_GREATER;
		}else if (pOperation.equalsIgnoreCase(">=")){
			this.mOperation		= WhereCommandOperation.OP_GREATEREQUALS;
		}else if (pOperation.equalsIgnoreCase("LIKE")){
			this.mOperation		= WhereCommandOperation.OP_LIKE;
		}else if (pOperation.equalsIgnoreCase("IS")){
			this.mOperation		= WhereCommandOperation.OP_IS;
		}else if (pOperation.equalsIgnoreCase("BETWEEN")){
			this.mOperation		= WhereCommandOperation.OP_BETWEEN;
		}else if (pOperation.equalsIgnoreCase("IN")){
			this.mOperation		= WhereCommandOperation.OP_IN;
		}
		// Depth is set only by this constructor. The other one leaves it at 0.
		this.mDepth				= pDepth;
	}
	
	public Pair	getFieldName(){
		return mFieldName;
	}
	
	public Pair getValue(){
		return mValue;
	}
	
	public int	getOperation(){
		return mOperation;
	}
	
	public boolean	isNegatedLogic(){
		return mNegatedLogic;
	}
	
	public int	getDepth(){
		return mDepth;
	}
	
	// This will apply a where command operation to the generic data type mapping
	public Map applyCommandOperation(Map pData, List pFromTables, int pJoinType) throws InvalidOrUnsupportedSQLSyntaxException{
		// We will first check whether the data set contains any rows before attempting anything
		if (isEmpty(pData)) return new HashMap();
		
		// Check if the field in the where clause is a field of any of the cached tables
		if (!isField((String)mFieldName.getValue2(), pData)){
			throw new InvalidOrUnsupportedSQLSyntaxException("The field [" + mFieldName.getValue2() + "] does not exist in the list of tables cached");
		}
		
		try{
			Map	vFiltered	= new HashMap();
			
			Iterator			vI			= pData.keySet().iterator();
			while (vI.hasNext()){
				String				vTableName	= (String)vI.next();
				List				vData		= (List)pData.get(vTableName);
				List				vFilteredData= new ArrayList();
				// Check if the table does not contain the actual field set... if it doesn't contain it and there is no join, we will skip
				// this table
				if (hasField((String)mFieldName.getValue2(), vData) || pJoinType != FromTable.JOIN_TYPE_NO_JOIN){
					if (pJoinType == FromTable.JOIN_TYPE_NO_JOIN){
						for (int i = 0; i < vData.size(); i++){
							Map		vEntry	= (Map)vData.get(i);
							switch (mOperation){
								case WhereCommandOperation.OP_BETWEEN:
									String	vLowerBound	= null;
									String	vUpperBound	= null;
								
									// The value is split on whitespace and must read "low AND
									// high", for example "1 AND 5". The middle word is matched
									// case-insensitively, and tokens after the upper bound are
									// ignored.
									StringTokenizer		vST	= new StringTokenizer((String)mValue.getValue2());
									if (vST.hasMoreTokens())	vLowerBound	= vST.nextToken();
									if (vST.hasMoreTokens() && !vST.nextToken().toUpperCase().equals("AND"))
										throw new InvalidOrUnsupportedSQLSyntaxException("Could not compare the field value to the BETWEEN clause as it contains invalid syntax [" + mValue.getValue2() + "]");
									if (vST.hasMoreTokens())	vUpperBound	= vST.nextToken();
		
									// Either the lower or the upper bounds are null
									if (vLowerBound == null || vUpperBound == null)
										throw new InvalidOrUnsupportedSQLSyntaxException("Could not compare the field value to the BETWEEN clause as it contains invalid syntax [" + mValue.getValue2() + "]");
									
									if (isField(vLowerBound, pData) || isField(vUpperBound, pData)){
										// Experimental
										throw new InvalidOrUnsupportedSQLSyntaxException("Although the join syntax is correctly parsed in this version, it is not yet supported to perform operations on fields");
									}else{
										// Quotes are stripped only when the row value is a String
										// or Date. Numeric rows get the bound text as written.
										if (vEntry.get(mFieldName.getValue2()) instanceof String || vEntry.get(mFieldName.getValue2()) instanceof Date){
											// Remove single quotes and / or double quotes
											vLowerBound	= unescapeString(vLowerBound);
											vUpperBound	= unescapeString(vUpperBound);
										}
		
										// Values that are bigger than or equal to the lower bound and smaller than or equal to
										// the upper bound are acceptable... if we are in a negated logic situation, we need
										// any met condition that meets those criteria... if it is a positive logic situation,
										// we need only those conditions that meet both those criteria.
										boolean	vRes1	= performOperation(vEntry.get(mFieldName.getValue2()), vLowerBound, WhereCommandOperation.OP_GREATEREQUALS, mNegatedLogic);
										boolean	vRes2	= performOperation(vEntry.get(mFieldName.getValue2()), vUpperBound, WhereCommandOperation.OP_LESSEQUALS, mNegatedLogic);
										if (mNegatedLogic){
											if (vRes1 || vRes2)	vFilteredData.add(vEntry);
										}else{
											if (vRes1 && vRes2)	vFilteredData.add(vEntry);
										}
									}
									break;
								case WhereCommandOperation.OP_IN:
									List					vValues	= new ArrayList();
									// IN items are split on commas and trimmed. An empty item list
									// never keeps a row, even when negated.
									StringTokenizer			vST2	= new StringTokenizer((String)mValue.getValue2(), ",");
									while (vST2.hasMoreTokens()){
										String	vNextToken	= vST2.nextToken().trim();
										if (vEntry.get(mFieldName.getValue2()) instanceof String || vEntry.get(mFieldName.getValue2()) instanceof Date)
											vNextToken	= unescapeString(vNextToken);
										vValues.add(vNextToken);
									}				
									
									boolean		vFound	= false;
									for (int z = 0; z < vValues.size(); z++){
										if (isField((String)vValues.get(z), pData)){
											// Experimental
											throw new InvalidOrUnsupportedSQLSyntaxException("Although the join syntax is correctly parsed in this version, it is not yet supported to perform operations on fields");
										}
										
										// Negated, each call is true when the value differs. One
										// match clears vFound and stops, so NOT IN keeps a row
										// only if it differs from every item. Value 3 against
										// "1,2" is kept. Positive logic stops at the first match.
										if (performOperation(vEntry.get(mFieldName.getValue2()), (String)vValues.get(z), WhereCommandOperation.OP_EQUALS, mNegatedLogic)){
											vFound	= true;
											if (!mNegatedLogic){
												break;
											}
										}else{
											if (mNegatedLogic){
												vFound = false;
												break;
											}
										}
									}
									
									if (vFound)	vFilteredData.add(vEntry);
									break;
								default:
									if (isField((String)mValue.getValue2(), pData)){
										// Experimental
										throw new InvalidOrUnsupportedSQLSyntaxException("Although the join syntax is correctly parsed in this version, it is not yet supported to perform operations on fields");
									}else{
										if (performOperation(vEntry.get(mFieldName.getValue2()), (String)mValue.getValue2(), mOperation, mNegatedLogic))
											vFilteredData.add(vEntry);
									}
									break;
							}
						}
					}else{
						// Experimental
						throw new InvalidOrUnsupportedSQLSyntaxException("Although the join syntax is correctly parsed in this version, it is not yet supported to perform operations on fields");
					}
					vFiltered.put(vTableName, vFilteredData);
				}
			}
			return vFiltered;
		}catch (CoercionException e){
			throw new InvalidOrUnsupportedSQLSyntaxException("Could not convert value to the type of the specified field: " + e.getMessage(), e);
		}catch (UncomparableObjectException e){
			throw new InvalidOrUnsupportedSQLSyntaxException("Could not compare the value to the value of the specified field: " + e.getMessage(), e);
		}
	}
	
	// Will return true when none of the tables in the data view contain a row entry
	private boolean isEmpty(Map pData){
		Iterator		vI	= pData.keySet().iterator();
		while (vI.hasNext()){
			List		vTableData	= (List)pData.get(vI.next());
			if (vTableData.size() > 0) return false;
		}
		return true;
	}
	
	// Will retrieve a value indicating whether the value passed in is a field or not
	private boolean isField(String pValue, Map pData){
		Iterator	vI	= pData.keySet().iterator();
		while (vI.hasNext()){
			List	vData	= (List)pData.get(vI.next());
			if (hasField(pValue, vData)) return true;
		}
		return false;
	}
	
	// Will retrieve a value indicating whether the first row of the table data contains the given column
	private boolean hasField(String pFieldName, List pData){
		// Only the first row's columns are read, so all rows of a table are taken to share them.
		// An empty table never has the field.
		if (pData.size() > 0){
			Map			vData	= (Map)pData.get(0);
			Iterator	vI		= vData.keySet().iterator();
			while(vI.hasNext()){
				String		vColumnName	= (String)vI.next();
				if (vColumnName.equals(pFieldName)) return true;
			}
		}
		return false;
	}
	
	private	boolean performOperation(Object pValue1, String pValue2, int pOperation, boolean pNegatedLogic) throws CoercionException, UncomparableObjectException, InvalidOrUnsupportedSQLSyntaxException{
		if (pValue1 == null){
			// A null row value matches only IS: IS NULL gives true and IS NOT NULL gives false.
			// Every other operation gives false whatever the negation.
			if (pOperation == WhereCommandOperation.OP_IS && pNegatedLogic){
				return !pValue2.trim().equalsIgnoreCase("null");
			}else if (pOperation == WhereCommandOperation.OP_IS && !pNegatedLogic){
				return pValue2.trim().equalsIgnoreCase("null");
			}
			return false;
		}
		
		// A literal null against a non-null value yields the negation flag, so IS NOT NULL and <>
		// null match while = null does not.
		if (pValue2.trim().equalsIgnoreCase("null")) return pNegatedLogic;
		
		// If we are comparing booleans, we can shortcut the comparison operation
		if ((pValue1 instanceof Boolean) &&
			((Boolean)pValue1).booleanValue() == Boolean.valueOf(pValue2).booleanValue()){
			if (pNegatedLogic){
				return false;
			}else{
				return true;
			}
		}
		
		// Check if the value1 object implements the comparable interface
		if (!Comparable.class.isAssignableFrom(pValue1.getClass())){
			throw new UncomparableObjectException("The object [" + pValue1.getClass().getName() + 
													"] does not implement the Comparable interface");
		}
		
		Comparable		vValue1			= (Comparable)pValue1;
		Object			vValue2;
		String			vParsedValue2	= pValue2;
		if (pValue1 instanceof String || pValue1 instanceof Date){
			vParsedValue2	= unescapeString(vParsedValue2);
		}
	
		// Only the date format is given to the coercion, and the text is converted to the row
		// value's class before comparing.
		Coercions			vC			= new Coercions(mDateFormat);
		vValue2	= vC.coerceString(vParsedValue2, pValue1.getClass());

		int			vRes		= vValue1.compareTo(vValue2);
		switch (pOperation){
			case WhereCommandOperation.OP_EQUALS:
				if (pNegatedLogic){
					if (vRes != 0)
						return true;
					else
						return false;
				}else{
					if (vRes == 0)
						return true;
					else
						return false;
				}
			case WhereCommandOperation.OP_LESS:
				if (vRes < 0)
					return !pNegatedLogic;
				else
					return pNegatedLogic;
			case WhereCommandOperation.OP_GREATER:
				if (vRes > 0)
					return !pNegatedLogic;
				else
					return pNegatedLogic;
			case WhereCommandOperation.OP_LESSEQUALS:
				if (vRes <= 0)
					return !pNegatedLogic;
				else
					return pNegatedLogic;
			case WhereCommandOperation.OP_GREATEREQUALS:
				if (vRes >= 0)
					return !pNegatedLogic;
				else
					return pNegatedLogic;
			case WhereCommandOperation.OP_LIKE:
				// We will interpret these as SQL like operators
				if (pValue1 instanceof String){
					String		vValue		= (String)pValue1;
					int			vResult		= -2;
					if (vParsedValue2.startsWith("%") && vParsedValue2.endsWith("%")){
						vResult	= vValue.indexOf(vParsedValue2.substring(1, vParsedValue2.length()-1));
					}else if (vParsedValue2.startsWith("%")){
						vResult = vValue.endsWith(vParsedValue2.substring(1)) ? 0 : -1;
					}else if (vParsedValue2.endsWith("%")){
						vResult	= vValue.startsWith(vParsedValue2.substring(0, vParsedValue2.length()-1)) ? 0 : -1;
					}else{
						vResult	= vValue.equals(vParsedValue2) ? 0 : -1;
					}
					
					if (pNegatedLogic){
						if (vResult == -1) return true;
						else return false;
					}else{
						if (vResult == -1)	return false;
						else return true;
					}
				}else{
					throw new UncomparableObjectException("Can not perform the LIKE operation on data of type [" + pValue1.getClass().getName() + "]");
				}
			case WhereCommandOperation.OP_IS:
				// Here the value is non-null and the operand is not null, so IS matches only when
				// negated.
				if (pNegatedLogic)	return true;
				else return false;
			default:
				throw new InvalidOrUnsupportedSQLSyntaxException("Could not compare value of type [" + pValue1.getClass().getName() + "] with value [" + pValue2 + "] using operation [" + pOperation + "] as the operation [" + pOperation + "] is unknown");
		}
	}
	
	// Removes surrounding single or double quotes
	private String unescapeString(String pString){
		// One matching pair of outer quotes is removed, so "'abc'" becomes abc. Mismatched quotes
		// are kept as they are.
		if ((pString.startsWith("'") && pString.endsWith("'")) ||
				(pString.startsWith("\"") && pString.endsWith("\""))){
			return pString.substring(1, pString.length()-1);
		}
		return pString;
	}
}
