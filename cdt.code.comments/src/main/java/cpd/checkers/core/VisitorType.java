/*
 * Holds a fixed advice message about specializing functions that are called with constant
 * arguments, including a before-and-after example, and exposes it through a static getter.
 */
package cpd.checkers.core;

public class VisitorType {
	 
	
/**
 * Built from joined literals; the embedded newlines and tabs lay out the example when the message
 * is shown.
 */
private static String FunctionSpecilization="Function invocation with constant parameters.\n" +
		"Consider creating a new specialized version for this function in which the constant parameters are replaced by their \n constant values in the function's body.  Then, replace this call by a call to the specialkized version \n" +
		"without the constant parameters.   \n" +
		"Example: Before \n" +
		"int foo(int x,int y){\n" +
		"\ts=foo(x,5);\n" +
		"}\n" +
		"Example: After \n" +
		"int foo_y_5(int x){\n" +
		"\treturn 5;\n" +
		"}\n" +
		"s=foo_y_5(x);" ;
	 

public static String getFunctionSpecilization() {
	return FunctionSpecilization;
}


 
}
