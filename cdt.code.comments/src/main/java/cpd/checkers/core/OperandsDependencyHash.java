package cpd.checkers.core;

import java.util.HashMap;

/**
 * Maps an assigned operand to the set of operands its value was computed from.
 */
public class OperandsDependencyHash extends HashMap<String, OperandsSet> {
	private static final long serialVersionUID = 1L;
}
