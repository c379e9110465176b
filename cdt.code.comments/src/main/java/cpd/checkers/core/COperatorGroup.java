package cpd.checkers.core;

import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;

/**
 * Groups of C operators that the loop checkers tell apart: plain assignment, compound assignment
 * and the unary operators that modify their operand.
 */
public class COperatorGroup {

	public static boolean IsAssignmentOperator(int nOperator) {
		return nOperator == IASTBinaryExpression.op_assign;
	}

	public static boolean IsCompoundAssignmentOperator(int nOperator) {
		return CompoundAssignmentToString(nOperator) != null;
	}

	/**
	 * ++ and -- in prefix and postfix form.
	 */
	public static boolean IsUnaryModifier(int nOperator) {
		switch (nOperator) {
		case IASTUnaryExpression.op_prefixIncr:
		case IASTUnaryExpression.op_prefixDecr:
		case IASTUnaryExpression.op_postFixIncr:
		case IASTUnaryExpression.op_postFixDecr:
			return true;
		default:
			return false;
		}
	}

	/**
	 * The operator of a compound assignment without its '=', e.g. "*" for *=, as the reduction
	 * clause names it; null for any other operator.
	 */
	public static String CompoundAssignmentToString(int nOperator) {
		switch (nOperator) {
		case IASTBinaryExpression.op_multiplyAssign:	return "*";
		case IASTBinaryExpression.op_divideAssign:		return "/";
		case IASTBinaryExpression.op_moduloAssign:		return "%";
		case IASTBinaryExpression.op_plusAssign:		return "+";
		case IASTBinaryExpression.op_minusAssign:		return "-";
		case IASTBinaryExpression.op_shiftLeftAssign:	return "<<";
		case IASTBinaryExpression.op_shiftRightAssign:	return ">>";
		case IASTBinaryExpression.op_binaryAndAssign:	return "&";
		case IASTBinaryExpression.op_binaryXorAssign:	return "^";
		case IASTBinaryExpression.op_binaryOrAssign:	return "|";
		default:										return null;
		}
	}
}
