/*
 * A HashSet of operand strings, with a static intersection that builds a new set and a way to pick
 * one member.
 */
package cpd.checkers.core;

import java.util.HashSet;
import java.util.Iterator;

public class OperandsSet extends HashSet<String>
{
    private static final long serialVersionUID = 1L;

    //  Returns the operands present in both sets
    public static OperandsSet intersection(OperandsSet setA, OperandsSet setB)
	{
        OperandsSet tmp = new OperandsSet();
        for (String x : setA)
        {
            if (setB.contains(x))
            {
                tmp.add(x);
            }
        }
        return tmp;
    }

    /**
     * Takes the first element in hash order, so with several members the pick is arbitrary; an
     * empty set yields an empty string.
     */
    public String getOper()
    {
        Iterator<String> i = this.iterator();
        if( i.hasNext() )
        {
            return i.next();
        }
        return "";
    }
}
