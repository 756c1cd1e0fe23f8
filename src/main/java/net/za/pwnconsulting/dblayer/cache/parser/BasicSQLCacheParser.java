/*
 * Turns a SQL SELECT string into a ParsedSQLSelect. parseSQLSelect checks the SELECT and optional
 * DISTINCT keywords, then cuts the raw text at the first space-delimited FROM and WHERE keywords
 * into three parts: a field list, a comma-separated table list and an optional condition. Each
 * table entry goes through parseFromTable, which reads an alias and at most one join and hands the
 * text after ON to parseWhereClause. The WHERE text goes through that same routine. Any
 * NoSuchElementException or StringIndexOutOfBoundsException raised during a SELECT parse,
 * including inside these helpers, is rethrown as InvalidOrUnsupportedSQLSyntaxException.
 */
package net.za.pwnconsulting.dblayer.cache.parser;

import java.util.List;
import java.util.NoSuchElementException;

import net.za.pwnconsulting.javaconfig.utils.IntelligentStringTokenizer;

public class BasicSQLCacheParser implements SQLCacheParser {
	/**
	 * Date and time format strings handed unchanged to every WhereCommandOperation built by
	 * parseWhereClause; both are null when the no-argument constructor is used.
	 */
	private String mDateFormat;
	private String mTimeFormat;
	
	public BasicSQLCacheParser(String pDateFormat, String pTimeFormat) {
		mDateFormat = pDateFormat;
		mTimeFormat = pTimeFormat;
	}
	public BasicSQLCacheParser() {
		this(null, null);
	}

	/**
	 * Tokens are read only to check the SELECT/DISTINCT prefix. The clauses themselves are cut
	 * from the raw string by upper-cased index searches, so FROM and WHERE are found only with a
	 * single space on each side.
	 */
	public ParsedSQLSelect parseSQLSelect(String pSQL) throws InvalidOrUnsupportedSQLSyntaxException {
		ParsedSQLSelect vParsedSQLSelect = new ParsedSQLSelect();
		try {
			IntelligentStringTokenizer vST = new IntelligentStringTokenizer(pSQL);
			if (!vST.hasMoreTokens()) throw new InvalidOrUnsupportedSQLSyntaxException("Expected SELECT token, found none");
			String vToken = vST.nextToken();
			if (!vToken.equalsIgnoreCase("SELECT")) throw new InvalidOrUnsupportedSQLSyntaxException("SQL Statement does not start with SELECT [" + pSQL + "]");
			if (!vST.hasMoreTokens()) throw new InvalidOrUnsupportedSQLSyntaxException("Expected DISTINCT or field list, found none");
			vToken = vST.nextToken();
			if (vToken.equalsIgnoreCase("DISTINCT")) {
				vParsedSQLSelect.setDistinct(true);
				if (!vST.hasMoreTokens()) throw new InvalidOrUnsupportedSQLSyntaxException("Expected field list after DISTINCT, found none");
				vToken = vST.nextToken();
			}
			// Handle field list
			String vFieldClause = pSQL.substring(vParsedSQLSelect.isDistinct()?pSQL.toUpperCase().indexOf(" DISTINCT ") + " DISTINCT ".length():pSQL.toUpperCase().indexOf("SELECT ") + "SELECT ".length(), pSQL.toUpperCase().indexOf(" FROM "));
			IntelligentStringTokenizer vST2 = new IntelligentStringTokenizer(vFieldClause, ",", "'\"", "'\"");
			while (vST2.hasMoreTokens()) {
				vParsedSQLSelect.addFieldName(vST2.nextToken());
			}
			// Handle table list
			String vFromClause = pSQL.substring(pSQL.toUpperCase().indexOf(" FROM ") + " FROM ".length(), pSQL.toUpperCase().indexOf(" WHERE ")!=-1?pSQL.toUpperCase().indexOf(" WHERE "):pSQL.length()).trim();
			vST2 = new IntelligentStringTokenizer(vFromClause, ",", "'\"", "'\"");
			while (vST2.hasMoreTokens()) {
				vParsedSQLSelect.addFromTable(parseFromTable(vST2.nextToken()));
			}
			// Handle WHERE clause if present
			if (pSQL.toUpperCase().indexOf(" WHERE ") == -1) return vParsedSQLSelect;
			WhereCommand vWhereCommand = parseWhereClause(pSQL.substring(pSQL.toUpperCase().indexOf(" WHERE ") + " WHERE ".length()));
			vParsedSQLSelect.setWhereCommand(vWhereCommand);
		} catch (NoSuchElementException | StringIndexOutOfBoundsException e) {
			// The original exception is kept as the cause.
			throw new InvalidOrUnsupportedSQLSyntaxException("Invalid SQL SELECT Statement [" + pSQL + "]: " + e.getMessage(), e);
		}
		return vParsedSQLSelect;
	}
	
	/**
	 * Reads 'table [[AS] alias] [join]' from one FROM entry, and the alias defaults to the table
	 * name. Example: 'orders o LEFT OUTER JOIN customers c ON o.cid = c.id' gives table orders
	 * with alias o, a left outer join to customers with alias c, and the text after ON parsed as a
	 * WHERE clause.
	 */
	private FromTable parseFromTable(String pTableDef) throws InvalidOrUnsupportedSQLSyntaxException {
		FromTable vFT = new FromTable();
		// This default stays when no join follows the table and its alias.
		vFT.setJoinType(FromTable.JOIN_TYPE_NO_JOIN);
		IntelligentStringTokenizer vST2 = new IntelligentStringTokenizer(pTableDef);
		if (!vST2.hasMoreTokens()) {
			throw new InvalidOrUnsupportedSQLSyntaxException("A SQL SELECT statement must have a FROM clause");
		}
		String vTableName = vST2.nextToken();
		String vAliasName = vTableName;
		if (vST2.hasMoreTokens()) {
			String vToken = vST2.nextToken();
			String vJoinToken = null;
			// A join keyword in the alias position is not taken as an alias, so 'orders JOIN ...'
			// keeps 'orders' as the alias.
			if (vToken.toLowerCase().equals("as")) {
				if (!vST2.hasMoreTokens()) {
					throw new InvalidOrUnsupportedSQLSyntaxException("Expected alias name for table [" + vTableName + "] with AS clause");
				}
				vAliasName = vST2.nextToken();
			} else if (vToken.toLowerCase().equals("join") 
					|| vToken.toLowerCase().equals("inner")
					|| vToken.toLowerCase().equals("outer")
					|| vToken.toLowerCase().equals("left")
					|| vToken.toLowerCase().equals("right")
					|| vToken.toLowerCase().equals("full")) {
				// No alias name, this token starts the join clause below
				vJoinToken = vToken;
			} else {
				// No AS clause, but an alias nonetheless, assume this is the alias name
				vAliasName = vToken;
			}
			// A join keyword seen in place of an alias, or any token after the alias, starts the
			// join clause.
			if (vJoinToken != null || vST2.hasMoreTokens()) {
				// Join clause
				if (vJoinToken == null) {
					vJoinToken = vST2.nextToken();
				}
				// INNER JOIN and bare JOIN are inner joins. LEFT, RIGHT and FULL are accepted only
				// when followed by OUTER JOIN. OUTER JOIN on its own is taken as a left outer
				// join.
				if (vJoinToken.toLowerCase().equals("inner")) {
					if (!vST2.hasMoreTokens()) {
						throw new InvalidOrUnsupportedSQLSyntaxException("Expected JOIN, found none for table [" + vTableName + "]");
					}
					String vKeyword = vST2.nextToken();
					if (!vKeyword.toLowerCase().equals("join")) {
						throw new InvalidOrUnsupportedSQLSyntaxException("Expected JOIN, found [" + vKeyword + "] for table [" + vTableName + "]");
					}
					vFT.setJoinType(FromTable.JOIN_TYPE_INNER_JOIN);
				} else if (vJoinToken.toLowerCase().equals("join")) {
					vFT.setJoinType(FromTable.JOIN_TYPE_INNER_JOIN);
				} else if (vJoinToken.toLowerCase().equals("left")
						|| vJoinToken.toLowerCase().equals("right")
						|| vJoinToken.toLowerCase().equals("full")) {
					if (!vST2.hasMoreTokens()) {
						throw new InvalidOrUnsupportedSQLSyntaxException("Expected OUTER, found none for table [" + vTableName + "]");
					}
					String vKeyword = vST2.nextToken();
					if (!vKeyword.toLowerCase().equals("outer")) {
						throw new InvalidOrUnsupportedSQLSyntaxException("Expected OUTER, found [" + vKeyword + "] for table [" + vTableName + "]");
					}
					if (!vST2.hasMoreTokens()) {
						throw new InvalidOrUnsupportedSQLSyntaxException("Expected JOIN, found none for table [" + vTableName + "]");
					}
					String vJoinKeyword = vST2.nextToken();
					if (!vJoinKeyword.toLowerCase().equals("join")) {
						throw new InvalidOrUnsupportedSQLSyntaxException("Expected JOIN, found [" + vJoinKeyword + "] for table [" + vTableName + "]");
					}
					if (vJoinToken.toLowerCase().equals("left")) {
						vFT.setJoinType(FromTable.JOIN_TYPE_LEFT_OUTER_JOIN);
					} else if (vJoinToken.toLowerCase().equals("full")) {
						vFT.setJoinType(FromTable.JOIN_TYPE_FULL_OUTER_JOIN);
					} else if (vJoinToken.toLowerCase().equals("right")) {
						vFT.setJoinType(FromTable.JOIN_TYPE_RIGHT_OUTER_JOIN);
					}
				} else if (vJoinToken.toLowerCase().equals("outer")) {
					if (!vST2.hasMoreTokens()) {
						throw new InvalidOrUnsupportedSQLSyntaxException("Expected JOIN, found none for table [" + vTableName + "]");
					}
					String vKeyword = vST2.nextToken();
					if (!vKeyword.toLowerCase().equals("join")) {
						throw new InvalidOrUnsupportedSQLSyntaxException("Expected JOIN, found [" + vKeyword + "] for table [" + vTableName + "]");
					}
					vFT.setJoinType(FromTable.JOIN_TYPE_LEFT_OUTER_JOIN);
				}
				if (!vST2.hasMoreTokens()) {
					throw new InvalidOrUnsupportedSQLSyntaxException("Expected join table name, found none for table [" + vTableName + "]");
				}
				String vJoinTableName = vST2.nextToken();
				String vJoinTableAlias = vJoinTableName;
				String vOnToken = null;
				// The join table may be followed by AS alias, a bare alias, or ON directly; in the
				// last case the ON token is kept so it is not read twice.
				if (vST2.hasMoreTokens()) {
					String vJoinAliasToken = vST2.nextToken();
					if (vJoinAliasToken.toLowerCase().equals("as")) {
						if (!vST2.hasMoreTokens()) {
							throw new InvalidOrUnsupportedSQLSyntaxException("Expected alias name for join table [" + vJoinTableName + "] with AS clause");
						}
						vJoinTableAlias = vST2.nextToken();
					} else if (vJoinAliasToken.toLowerCase().equals("on")) {
						// No alias name, this token starts the join condition below
						vOnToken = vJoinAliasToken;
					} else {
						// Assume no AS clause, and this is the alias name
						vJoinTableAlias = vJoinAliasToken;
					}
				}
				vFT.setJoinTableReference(new FromTable.TableReference(vJoinTableName, vJoinTableAlias));
				// ON is required after the join table and its alias.
				if (vOnToken == null && !vST2.hasMoreTokens()) {
					throw new InvalidOrUnsupportedSQLSyntaxException("Expected join condition, found none for table [" + vTableName + "]");
				}
				if (vOnToken == null) {
					vOnToken = vST2.nextToken();
				}
				if (!vOnToken.toLowerCase().equals("on")) {
					throw new InvalidOrUnsupportedSQLSyntaxException("Expected ON, found [" + vOnToken + "] for table [" + vTableName + "]");
				}
				// Everything after ON, including any AND/OR chain, becomes the join condition, so
				// a join must be the last part of its FROM entry.
				String vPartialStringFromCurrentPosition = vST2.getPartialStringFromCurrentPosition();
				if (vPartialStringFromCurrentPosition == null) {
					throw new InvalidOrUnsupportedSQLSyntaxException("Expected a join_condition, found none for table [" + vTableName + "]");
				}
				vFT.setJoinCondition(parseWhereClause(vPartialStringFromCurrentPosition));
			}
		}
		vFT.setTableReference(new FromTable.TableReference(vTableName, vAliasName));
		return vFT;
	}
	
	/**
	 * Reads repeated 'field operator value' triples, separated by connector tokens such as AND or
	 * OR, into one WhereCommand. A '(' at the start of a field raises the nesting depth and a ')'
	 * at the end of a value lowers it. Each operand is stored with the depth before its closing
	 * bracket, and each connector with the depth after. Example: '(a = 1 OR b = 2) AND c = 3'
	 * gives a at depth 1, OR at 1, b with value '2' at depth 1, then AND at 0 and c at 0.
	 */
	private WhereCommand parseWhereClause(String pWhereClause) throws InvalidOrUnsupportedSQLSyntaxException {
		IntelligentStringTokenizer vST = new IntelligentStringTokenizer(pWhereClause);
		String vFieldName = "";
		String vOperation = "";
		String vValue = "";
		boolean vNegatedLogic = false;
		WhereCommand vWhereCommand = new WhereCommand();
		int vBracesIndex = 0;
		String vToken = "";
		while (vST.hasMoreTokens()) {
			if (!vST.hasMoreTokens()) {
				throw new InvalidOrUnsupportedSQLSyntaxException("Expected field name for operation in where clause, found none");
			}
			vFieldName = vST.nextToken();
			// Only one leading bracket is stripped, so '((a' counts as one level with field name
			// '(a'.
			if (vFieldName.startsWith("(")) {
				vBracesIndex++;
				vFieldName = vFieldName.substring(1);
			}
			if (!vST.hasMoreTokens()) {
				throw new InvalidOrUnsupportedSQLSyntaxException("Expected operator for operation in where clause, found none");
			}
			vOperation = vST.nextToken();
			// IS stays the operator and the value is read after an optional NOT, so 'x IS NOT
			// NULL' becomes operator IS, value NULL, negated.
			if (vOperation.equalsIgnoreCase("IS")) {
				if (!vST.hasMoreTokens()) {
					throw new InvalidOrUnsupportedSQLSyntaxException("Expected NOT or value for IS operation in where clause, found none");
				}
				vToken = vST.nextToken();
				if (vToken.equalsIgnoreCase("NOT")) {
					vNegatedLogic = true;
					if (!vST.hasMoreTokens()) {
						throw new InvalidOrUnsupportedSQLSyntaxException("Expected value for IS NOT operation in where clause, found none");
					}
					vToken = vST.nextToken();
				}
			} else if (vOperation.equalsIgnoreCase("NOT")) {
				// NOT must be followed by BETWEEN, LIKE or IN. That keyword replaces NOT as the
				// operator, while the negation flag records the NOT.
				vNegatedLogic = true;
				if (!vST.hasMoreTokens()) {
					throw new InvalidOrUnsupportedSQLSyntaxException("Invalid SQL SELECT WHERE clause - NOT found without matching BETWEEN, LIKE or IN [" + pWhereClause + "]");
				}
				vToken = vST.nextToken();
				if (!(vToken.equalsIgnoreCase("BETWEEN") || vToken.equalsIgnoreCase("LIKE") || vToken.equalsIgnoreCase("IN"))) {
					throw new InvalidOrUnsupportedSQLSyntaxException("Invalid SQL SELECT WHERE clause - NOT found without matching BETWEEN, LIKE or IN [" + pWhereClause + "]");
				}
				vOperation = vToken;
				if (!vST.hasMoreTokens()) {
					throw new InvalidOrUnsupportedSQLSyntaxException("Expected value for NOT operation in where clause, found none");
				}
				vToken = vST.nextToken();
			} else {
				if (!vST.hasMoreTokens()) {
					throw new InvalidOrUnsupportedSQLSyntaxException("Expected value for operation in where clause, found none");
				}
				vToken = vST.nextToken();
			}
			// BETWEEN joins its lower bound, the AND token and the upper bound into one value,
			// e.g. '1 AND 5', so that this AND is not read as a connector.
			if (vOperation.equalsIgnoreCase("BETWEEN")) {
				if (!vST.hasMoreTokens()) {
					throw new InvalidOrUnsupportedSQLSyntaxException("Expected AND for BETWEEN operation in where clause, found none");
				}
				String vAnd = vST.nextToken();
				if (!vAnd.equalsIgnoreCase("and")) {
					throw new InvalidOrUnsupportedSQLSyntaxException("Expected AND for BETWEEN operation in where clause, found none");
				}
				if (!vST.hasMoreTokens()) {
					throw new InvalidOrUnsupportedSQLSyntaxException("Expected upper bound value for BETWEEN operation in where clause, found none");
				}
				String vUpperBoundValue = vST.nextToken();
				vValue = vToken + " " + vAnd + " " + vUpperBoundValue;
			} else if (vOperation.equalsIgnoreCase("LIKE")) {
				vValue = vToken;
			} else if (vOperation.equalsIgnoreCase("IN")) {
				// An IN list may contain spaces, so it is re-read by a second tokenizer built with
				// whitespace and ')' as separators and '(' and ')' as the enclosing pair. The main
				// tokenizer is then rebuilt from where the remaining text is found in the original
				// clause, or left empty when nothing remains.
				String vFragment = vST.getPartialStringFromPreviousPosition().trim();
				IntelligentStringTokenizer vInListTokenizer = new IntelligentStringTokenizer(vFragment, " \r\n\f\t)", "(", ")");
				if (!vInListTokenizer.hasMoreTokens()) {
					throw new InvalidOrUnsupportedSQLSyntaxException("Expected list () for IN operation in where clause, found none");
				}
				vToken = vInListTokenizer.nextToken();
				vValue = vToken;
				String vPartialStringFromCurrentPosition = vInListTokenizer.getPartialStringFromCurrentPosition();
				if (vPartialStringFromCurrentPosition != null) {
					vST = new IntelligentStringTokenizer(pWhereClause.substring(pWhereClause.indexOf(vPartialStringFromCurrentPosition)));
				} else {
					vST = new IntelligentStringTokenizer("");
				}
			} else {
				vValue = vToken;
			}
			int vOldBracesIndex = vBracesIndex;
			// Only one trailing ')' is removed per value.
			if (vValue.endsWith(")")) {
				vBracesIndex--;
				vValue = vValue.substring(0, vValue.length() - 1);
			}
			vWhereCommand.addWhereCommandOperand(new WhereCommandOperation(vFieldName, vValue, vOperation, vNegatedLogic, mDateFormat, mTimeFormat, vOldBracesIndex));
			// Negation applies only to the operand just stored.
			vNegatedLogic = false;
			// The token after an operand is recorded as the connector to the next operand, at the
			// depth left after any closing bracket.
			if (vST.hasMoreTokens()) {
				vWhereCommand.addWhereCommandOperation(vST.nextToken(), vBracesIndex);
			}
		}
		return vWhereCommand;
	}

	public List parseSQLUpdate(String pSQL) throws InvalidOrUnsupportedSQLSyntaxException {
		throw new InvalidOrUnsupportedSQLSyntaxException("Not yet implemented");
	}

	public List parseSQLDelete(String pSQL) throws InvalidOrUnsupportedSQLSyntaxException {
		throw new InvalidOrUnsupportedSQLSyntaxException("Not yet implemented");
	}

	public List parseSQLInsert(String pSQL) throws InvalidOrUnsupportedSQLSyntaxException {
		throw new InvalidOrUnsupportedSQLSyntaxException("Not yet implemented");
	}
}
