/*
 * Pairs each kind of suggestion comment with two display strings: a type text that names the
 * suspected problem and an action text, starting with "FIX:", that names the remedy. The
 * constructor fills both once per constant, the getters read them, and the setters overwrite them
 * in place.
 */
package cdt.code.comments.core;

/**
 * This class represent each type of suggest-comment and
 * holds all the necessary data for the user to understand
 * the problem and take an action.
 *
 */
public enum MarkerInfoConstants {
	insideCriticalSectionComment("Expression is inside Critical Section","FIX: Inside Critical Section"),
	byValParamComment("Function Has By-Value Parameter", "FIX: By-Value Parameter"),
	implicitCastingComment("Possible Implicit Type Cast","FIX: Implicit Type Cast"),							                                                                
	invariantCodeComment ("Possible Invariant Code", "FIX: Invariant Code"),
	//CC comments
	classInliningComment ("Class Inlining of the Class Should be Considered", "FIX: Class Inlining"),
	structSplittingOrReorderComment ("Structure Splitting/Reordering Should be Considered", "FIX: Structure Splitting/Reordering"),
	constantPropagationComment ("Constant Propagation Should be Considered", "FIX: Constant Propagation"),
	algebricSimpComment ("Algebric Simplification Should be Considered", "FIX: Algebric Simplification"),
	copyPropagationComment ("Copy Propagation Should be Considered", "FIX: Copy Propagation"),
	strengthReducComment ("Strength Reduction (via Shifting) Should be Considered", "FIX: Strength Reduction"),
	deadCodeEliminationComment ("Dead Code Elimination  Should be Considered", "FIX: Eliminate the dead code"),
	/**
	 * This constant and the next share the same action text, so the action text alone cannot tell
	 * them apart; only the type text differs.
	 */
	FunctionSpecializationComment ("Function Specialization should be considered", "FIX: Create a Specialized Function"),
	FunctionSpecializationComment2 ("Function that has conditions that are always true or always false ", "FIX: Create a Specialized Function");
			
	private String type;
	private String actionText;
	
	MarkerInfoConstants(String type, String actionText) {
		this.type = type;
		this.actionText = actionText;
	}

	public String getActionText() {
		return actionText;
	}
	public String getType() {
		return type;
	}


	/**
	 * An enum constant exists once, so a change made here is seen by every later reader of that
	 * constant for the rest of the run.
	 */
	public void setActionText(String actionText) {
		this.actionText = actionText;
	}

	public void setType(String type) {
		this.type = type;
	}
}
