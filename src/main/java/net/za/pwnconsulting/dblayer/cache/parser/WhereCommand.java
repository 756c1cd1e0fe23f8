/*
 * Evaluates a WHERE clause over in-memory table data: operands and AND/OR operators are collected
 * in one alternating list. Each operand is applied to the input map, and the resulting per-table
 * row lists are merged pairwise, by intersection for AND and by union for OR. The merge runs in
 * passes. Each pass walks operand-operator-operand windows and combines a window only when depths
 * and neighbouring precedence allow; otherwise it carries the items forward with lowered depth,
 * until one result remains. Callers must add operands and operators alternately, starting and
 * ending with an operand, before calling applyWhereCommand.
 */
package net.za.pwnconsulting.dblayer.cache.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.za.pwnconsulting.javaconfig.exceptions.InternalConsistencyException;
import net.za.pwnconsulting.javaconfig.exceptions.ProgrammerMistakeException;
import net.za.pwnconsulting.javaconfig.utils.ListUtils;

public class WhereCommand {
	/**
	 * Operator codes; the precedence checks below treat AND as binding tighter than OR.
	 */
	public static final int COND_OP_AND = 0;
	public static final int COND_OP_OR = 1;

	/**
	 * Even indexes must hold WhereCommandOperation operands and odd indexes WhereCommandOper
	 * operators; applyWhereCommand casts on that layout and fails otherwise.
	 */
	private List mWhereCommandOperations = new ArrayList();

	public void addWhereCommandOperand(WhereCommandOperation pOperand) {
		mWhereCommandOperations.add(pOperand);
	}

	public void addWhereCommandOperation(int pOperation, int pDepth) throws InvalidOrUnsupportedSQLSyntaxException {
		if (pOperation == COND_OP_AND || pOperation == COND_OP_OR) {
			mWhereCommandOperations.add(new WhereCommandOper(pOperation, pDepth));
		} else {
			throw new InvalidOrUnsupportedSQLSyntaxException(
					"The conditional WHERE operator is unknown [" + pOperation + "]");
		}
	}

	/**
	 * Matching ignores case, so "and" and "Or" are accepted; any other text throws.
	 */
	public void addWhereCommandOperation(String pOperation, int pDepth) throws InvalidOrUnsupportedSQLSyntaxException {
		if (pOperation.equalsIgnoreCase("OR")) {
			addWhereCommandOperation(COND_OP_OR, pDepth);
		} else if (pOperation.equalsIgnoreCase("AND")) {
			addWhereCommandOperation(COND_OP_AND, pDepth);
		} else {
			throw new InvalidOrUnsupportedSQLSyntaxException(
					"The conditional WHERE operator is unknown [" + pOperation + "]");
		}
	}

	public Map applyWhereCommand(Map pData, List pFromTables, int pJoinType)
			throws InvalidOrUnsupportedSQLSyntaxException {
		// An even count, including zero for an empty clause, cannot alternate
		// operand/operator/operand, so it is rejected before any operand runs.
		if ((mWhereCommandOperations.size() % 2) == 0) {
			throw new InvalidOrUnsupportedSQLSyntaxException(
					"A Where clause cannot have an even number of operands [in this version of the parser]");
		}

		List vProcessedWhereCommandOperations = new ArrayList();

		for (int i = 0; i < mWhereCommandOperations.size(); i += 2) {
			WhereCommandOperation vWCO1 = (WhereCommandOperation) mWhereCommandOperations.get(i);
			Map vData = vWCO1.applyCommandOperation(pData, pFromTables, pJoinType);

			// With a single operand its result is returned directly, without wrapping it or
			// clamping its depth.
			if (mWhereCommandOperations.size() == 1) {
				return vData;
			}

			vProcessedWhereCommandOperations.add(new ProcessedWhereCommand(vData, vWCO1.getDepth()));

			// The last operand has no operator after it, so the guard stops reading past the end.
			if (i + 1 < mWhereCommandOperations.size()) {
				Object vOper = mWhereCommandOperations.get(i + 1);
				if (!(vOper instanceof WhereCommandOper)) {
					throw new ProgrammerMistakeException("Bug in algorithm");
				}
				vProcessedWhereCommandOperations.add(vOper);
			}
		}

		if (mWhereCommandOperations.size() != vProcessedWhereCommandOperations.size()) {
			throw new ProgrammerMistakeException("Bug in algorithm");
		}

		// Remembers the list size of the previous pass, so a pass that combined nothing can be
		// detected.
		int vSameSizeValue = vProcessedWhereCommandOperations.size();
		int vOffset = 0;

		while (vProcessedWhereCommandOperations.size() > 1) {
			List vNewProcessedWhereCommandOperations = new ArrayList();

			// Windows start at every fourth index (operand, operator, operand, next operator), so
			// vOffset 2 shifts them to start at the second operand.
			for (int i = vOffset; i < vProcessedWhereCommandOperations.size(); i += 4) {
				// When windows are shifted, the skipped leading operand and operator are copied
				// first; only the operator's depth is lowered, in step with the rest of the pass.
				if (vOffset > 0 && i == vOffset) {
					for (int z = 0; z < vOffset; z++) {
						Object vCarried = vProcessedWhereCommandOperations.get(z);
						if (vCarried instanceof WhereCommandOper) {
							((WhereCommandOper) vCarried).decDepth();
						}
						vNewProcessedWhereCommandOperations.add(vCarried);
					}
				}

				ProcessedWhereCommand vOperand1 = (ProcessedWhereCommand) vProcessedWhereCommandOperations.get(i);
				WhereCommandOper vOperator = (WhereCommandOper) vProcessedWhereCommandOperations.get(i + 1);

				WhereCommandOper vNextOperator = null;
				if (i + 3 < vProcessedWhereCommandOperations.size()) {
					vNextOperator = (WhereCommandOper) vProcessedWhereCommandOperations.get(i + 3);
				}

				WhereCommandOper vPreviousOperator = null;
				if (i > 0) {
					vPreviousOperator = (WhereCommandOper) vProcessedWhereCommandOperations.get(i - 1);
				}

				ProcessedWhereCommand vOperand2 = (ProcessedWhereCommand) vProcessedWhereCommandOperations.get(i + 2);

				boolean vPredicate1 = vOperand1.getDepth() == vOperand2.getDepth();
				// The window may combine only if it is the last one, or the next operator is
				// shallower, or it is at the same depth and does not bind tighter; equal
				// precedence lets evaluation run left to right.
				boolean vPredicate2 = (((i + 3) == vProcessedWhereCommandOperations.size())
						|| (vNextOperator.getDepth() < vOperator.getDepth()) || ((vNextOperator.getDepth() == vOperator.getDepth())
								&& (vNextOperator.isLowerPrecedenceThan(vOperator) || vNextOperator.isEqualPrecedenceThan(vOperator))));

				// The previous operator is compared by original depth, so depths already lowered
				// in earlier passes do not change which side binds first.
				boolean vPredicate3 = ((i <= 1) || ((i > 1) && ((vOperator.getOriginalDepth() > vPreviousOperator.getOriginalDepth())
						|| ((vOperator.getOriginalDepth() == vPreviousOperator.getOriginalDepth())
								&& (vPreviousOperator.isLowerPrecedenceThan(vOperator) || vPreviousOperator.isEqualPrecedenceThan(vOperator))))));

				if (vPredicate1 && vPredicate2 && vPredicate3) {
					// Combine the two operands into new data
					Map vCombinedData = new HashMap();
					switch (vOperator.getOperation()) {
					case COND_OP_AND:
						vCombinedData.putAll(intersectionWrapper(vOperand1.getData(), vOperand2.getData()));
						break;
					case COND_OP_OR:
						vCombinedData.putAll(unionWrapper(vOperand1.getData(), vOperand2.getData()));
						break;
					default:
						throw new InternalConsistencyException(
								"An unknown conditional operator was specified [" + vOperator.getOperation() + "]");
					}
					// The combined result moves one level shallower; the constructor clamps it at
					// zero.
					vNewProcessedWhereCommandOperations.add(new ProcessedWhereCommand(vCombinedData, vOperand1.getDepth() - 1));
				} else {
					// A window that cannot combine yet is carried forward whole, one level
					// shallower.
					vOperand1.decDepth();
					vOperator.decDepth();
					vOperand2.decDepth();
					vNewProcessedWhereCommandOperations.add(vOperand1);
					vNewProcessedWhereCommandOperations.add(vOperator);
					vNewProcessedWhereCommandOperations.add(vOperand2);
				}

				// With exactly one operand left after the window (i + 5 == size), the trailing
				// operator and operand are carried below and the pass ends; otherwise the next
				// operator is carried and the loop moves on.
				if (i + 5 != vProcessedWhereCommandOperations.size()) {
					if (i + 5 < vProcessedWhereCommandOperations.size()) {
						// Oper
						vNextOperator.decDepth();
						vNewProcessedWhereCommandOperations.add(vNextOperator);
					}

					continue;
				}
				// Conditional operator
				WhereCommandOper vLastOperator = (WhereCommandOper) vProcessedWhereCommandOperations.get(i + 3);
				ProcessedWhereCommand vLastOperand = (ProcessedWhereCommand) vProcessedWhereCommandOperations.get(i + 4);
				vLastOperator.decDepth();
				vLastOperand.decDepth();

				vNewProcessedWhereCommandOperations.add(vLastOperator);
				vNewProcessedWhereCommandOperations.add(vLastOperand);
				break;
			}

			// If nothing combined and every operand is already at depth 0, windows from index 0
			// can never progress. Example A OR B AND C: the first window fails because AND binds
			// tighter, so the size stays 5, and the next pass starts at B and yields A OR (B AND
			// C). A pass that shrinks the list resets the offset; otherwise the offset keeps its
			// value.
			if (vSameSizeValue == vNewProcessedWhereCommandOperations.size()) {
				boolean vNeedDifferentTechnique = true;
				for (int i = 0; i < vNewProcessedWhereCommandOperations.size(); i += 2) {
					ProcessedWhereCommand vProcessedWhereCommand = (ProcessedWhereCommand) vNewProcessedWhereCommandOperations
							.get(i);
					if (vProcessedWhereCommand.getDepth() != 0) {
						vNeedDifferentTechnique = false;
						break;
					}
				}
				if (vNeedDifferentTechnique) {
					vOffset = 2;
				}
			} else {
				vOffset = 0;
			}

			vSameSizeValue = vNewProcessedWhereCommandOperations.size();
			vProcessedWhereCommandOperations.clear();
			vProcessedWhereCommandOperations.addAll(vNewProcessedWhereCommandOperations);
		}

		return ((ProcessedWhereCommand) vProcessedWhereCommandOperations.get(0)).getData();
	}

	/**
	 * The result holds exactly the table names of the first map, each mapped to
	 * ListUtils.intersection of both maps' lists for that name.
	 */
	private Map intersectionWrapper(Map pList1, Map pList2) {
		Map vRes = new HashMap();
		Iterator vI = pList1.keySet().iterator();
		while (vI.hasNext()) {
			String vTableName = (String) vI.next();
			List vData1 = (List) pList1.get(vTableName);
			List vData2 = (List) pList2.get(vTableName);
			vRes.put(vTableName, ListUtils.intersection(vData1, vData2));
		}

		return vRes;
	}

	/**
	 * Like intersectionWrapper, but each table's lists are merged with ListUtils.union.
	 */
	private Map unionWrapper(Map pList1, Map pList2) {
		Map vRes = new HashMap();
		Iterator vI = pList1.keySet().iterator();
		while (vI.hasNext()) {
			String vTableName = (String) vI.next();
			List vData1 = (List) pList1.get(vTableName);
			List vData2 = (List) pList2.get(vTableName);
			vRes.put(vTableName, ListUtils.union(vData1, vData2));
		}

		return vRes;
	}

	/**
	 * Operator entry; mDepth is lowered on each pass and may go below zero, while mOriginalDepth
	 * keeps the depth it was added with.
	 */
	static class WhereCommandOper {
		private int mOperation;
		private int mDepth;
		private int mOriginalDepth;

		public WhereCommandOper(int pOperation, int pDepth) {
			mOperation = pOperation;
			mDepth = pDepth;
			mOriginalDepth = pDepth;
		}

		public int getDepth() {
			return mDepth;
		}

		public int getOriginalDepth() {
			return mOriginalDepth;
		}

		public int getOperation() {
			return mOperation;
		}

		/**
		 * Only OR is lower than AND; nothing is lower than OR.
		 */
		public boolean isLowerPrecedenceThan(WhereCommandOper pOper) {
			switch (pOper.getOperation()) {
			case COND_OP_AND:
				return getOperation() == COND_OP_OR;
			case COND_OP_OR:
				return false;
			default:
				throw new InvalidOrUnsupportedSQLSyntaxException(
						"The conditional WHERE operator is unknown [" + pOper.getOperation() + "]");
			}
		}

		public boolean isEqualPrecedenceThan(WhereCommandOper pOper) {
			switch (pOper.getOperation()) {
			case COND_OP_AND:
				return getOperation() == COND_OP_AND;
			case COND_OP_OR:
				return getOperation() == COND_OP_OR;
			default:
				throw new InvalidOrUnsupportedSQLSyntaxException(
						"The conditional WHERE operator is unknown [" + pOper.getOperation() + "]");
			}
		}

		/**
		 * True only for AND compared against OR.
		 */
		public boolean isHigherPrecedenceThan(WhereCommandOper pOper) {
			return !isLowerPrecedenceThan(pOper) && !isEqualPrecedenceThan(pOper);
		}

		public void decDepth() {
			mDepth--;
		}
	}

	/**
	 * Operand result with a depth that never goes below zero, both when built and when lowered.
	 */
	static class ProcessedWhereCommand {
		private Map mData;
		private int mDepth;

		public ProcessedWhereCommand(Map pData, int pDepth) {
			if (pDepth >= 0) {
				mDepth = pDepth;
			} else {
				mDepth = 0;
			}
			mData = pData;
		}

		public Map getData() {
			return mData;
		}

		public int getDepth() {
			return mDepth;
		}

		public void decDepth() {
			if (mDepth > 0) {
				mDepth--;
			}
		}
	}
}
