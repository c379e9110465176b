package cdt.code.comments.core;

/**
 * This class is responsible to generate a "good code"
 * example for each comment type.
 *
 */
public class Examples {
	
	/**
	 * Every example string opens with "\nFor Example:\n", so it can be appended straight after a
	 * description. This one shows a variable set to a constant being replaced by that constant
	 * where it is later read.
	 */
	private static String constantPropExample =
		"\nFor Example:\n" +
		"{\n" +
		".\n" +
		".\n" +
		" i=5;\n" +
		" j=i;\n" +
		" .\n" +
		".\n" +
		"}\n" + 
		"** Becomes **\n" +
		"{\n" +
		".\n" +
		".\n" +
		" i=5;\n" +
		" j=5;\n" +
		" .\n" +
		".\n" +
		"}";
	
	/**
	 * Copy propagation: after "i=y", later reads of i are replaced by y, so "j=5+i/3" becomes
	 * "j=5+y/3".
	 */
	private static String copyPropExample = 
		"\nFor Example:\n" +
		"{\n" +
		".\n" +
		".\n" +
		" i=y;\n" +
		" j=5+i/3;\n" +
		" .\n" +
		".\n" +
		"}\n" +
		"** Becomes **\n" +
		"{\n" +
		".\n" +
		".\n" +
		" i=y;\n" +
		" j=5+y/3;\n" +
		" .\n" +
		".\n" +
		"}";
	
	private static String classInliningExample =
		"\nFor Example:\n" +
		"public class A {\n"+
		"  private B bObj = new B();\n"+
		"  public void action1(){ bObj.methodIncX();}\n"+
		"}\n\n"+
		"public class B{\n"+
		"private int x;\n"+
		"public void methodIncX(){ x++; }\n"+
		"}\n\n\n"+
		"** Becomes: **\n\n"+
		"public class AB {\n"+
		"private int bObj_x;\n"+
		"public void action1(){ bObj_methodIncX(); }\n"+
		"public void bObj_methodIncX() { bObj_x++; }\n"+
		"}\n\n"+
		"Watch out for:\n"+
		"1. Fields with the same names.\n"+
		"2. If B's c'tor is called at A.\n"+
		"3. If B inherits from another class.\n"+
		"4. If there are functions called from A that take b as an argument.\n"+
		"5. If b is public and is used outside of A.";
	
	private static String structureSplittingExample = 
		"\nFor Example:\n"+
		"#define NUM_OF_ELL_IN_STRU  16\n\n"+
		"typedef struct {\n"+
		"  unsigned int firstInStruct[NUM_OF_ELL_IN_STRU];\n"+
		"  unsigned int midInStruct;\n"+
		"  unsigned int secondInStruct[NUM_OF_ELL_IN_STRU-1];\n"+
		"}  ArrayType;\n\n\n"+
		"** If midInStruct is used more frequently than other fields\n"+
		"then the code should become like: **\n\n"+
		"typedef struct {\n"+
		"  unsigned int midInStruct;\n"+
		"}  ArrayType_1;\n"+
		"typedef struct {\n"+
		"  unsigned int firstInStruct[NUM_OF_ELL_IN_STRU];\n"+
		"  unsigned int secondInStruct[NUM_OF_ELL_IN_STRU-1];\n"+
		"}  ArrayType_2;\n\n"+
		"Watch out that:\n"+
		"1. In order to get a useful splitting each time the stucture is used there should be a field\n"+
		"   or a collection of small fields that is used more frequently than the others at that time!";

	/**
	 * 1024 is 2^10, so multiplying by 1024 equals shifting left by 10. Unlike the others, this
	 * string opens with two newlines and ends with one.
	 */
	private static String strengthReductionExample = 
	  "\n\nFor Example:\n"+
	  "i *= 1024;\n"+
	  "Can be written as:\n"+
	  "i <<= 10;\n";
	
	private static String algebricSimpExample = 
		"\nFor Example:\n" +
		"{\n" +
		".\n" +
		".\n" +
		" i=3*j+0 .\n" +
		".\n" +
		"}\n" +
		"** Becomes **\n" +
		"{\n" +
		".\n" +
		".\n" +
		" i=3*j\n" +
		" .\n" +
		".\n" +
		"}";
	
	/**
	 * Only the unused declaration of j is removed; i and z keep their order.
	 */
	private static String deadCodeEliminationExample = 
		"\nFor Example:\n" +
		"{\n" +
		" int i,j,z;\n" +
		" .\n" +
		".\n" +
		"}\n" +
		"** If j is the only var which isn't used in the whole scope, the code will become **\n"+
		"{\n" +
		" int i,z;\n" +
		" .\n" +
		".\n" +
		"}";
	
	/**
	 * This method is in charge to return an example for this type of instruction (constant propegation)
	 */
    public static String getConstantPropExample() {
		return constantPropExample;
	}
    /**
	 * This method is in charge to return an example for this type of instruction (copy propegation)
	 */
    public static String getCopyPropExample() {
		return copyPropExample;
	}
    /**
   	 * This method is in charge to return an example for this type of instruction (class inlining)
   	 */
	public static String getClassInliningExample() {
		return classInliningExample;
	}
	/**
	 * Returns the fixed splitting example. Strings are immutable, so callers cannot alter the
	 * shared text.
	 */
	public static String getStructureSplittingExample() {
		return structureSplittingExample;
	}
	/**
	 * This method is in charge to return an example for this type of instruction (algebric simplification)
	 */
	public static String getAlgebricSimpExample() {
		return algebricSimpExample;
	}
	/**
	 * This method is in charge to return an example for this type of instruction (dead code elimintion)
	 */
	public static String getDeadCodeEliminationExample() {
		return deadCodeEliminationExample;
	}

	/**
	 * Returns the fixed shift example for strength reduction.
	 */
	public static String getStrengthReducExample() {
		return strengthReductionExample;
	}
	
	/**
	 * This method is in charge to return an example for this type of instruction (function specialization)
	 */
	
	public static String getFunctionSpecializationExample(String commentText) {
		// Unlike the other getters, this builds its text per call from the caller's text. A null
		// commentText is appended as the word "null".
		String out = "Consider creating a specialized function as follows:\n";
		out += commentText + "\n";
		return out;
	}
}
