package cpd.checkers.core;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTArraySubscriptExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFieldReference;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;

/**
 * Collects the operands of the expression it visits into the given set: variable names, and
 * array accesses and field references whole (b[i] stays "b[i]"); literals are not operands.
 */
public class ExpressionExtractor extends ASTVisitor {
	private final OperandsSet m_Operands;

	public ExpressionExtractor(OperandsSet operands) {
		shouldVisitExpressions = true;
		m_Operands = operands;
	}

	public int visit(IASTExpression expr) {
		if (expr instanceof IASTArraySubscriptExpression || expr instanceof IASTFieldReference) {
			m_Operands.add(expr.getRawSignature());
			return PROCESS_SKIP;
		}
		if (expr instanceof IASTIdExpression)
			m_Operands.add(expr.getRawSignature());
		return PROCESS_CONTINUE;
	}
}
