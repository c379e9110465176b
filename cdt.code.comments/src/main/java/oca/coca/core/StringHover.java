/*
 * Accumulates comment text in a buffer and can insert new comment text in front of a node's source
 * text found in that buffer.
 */
package oca.coca.core;

import org.eclipse.cdt.core.dom.ast.IASTNode;

public class StringHover {
	private StringBuilder m_sHoverInformation;
	public StringHover(){
		m_sHoverInformation = new StringBuilder();
	}
	public void setComment(String comment){		
		m_sHoverInformation.append(comment);
	}
	public void initComment(String comment){
		m_sHoverInformation.delete(0, m_sHoverInformation.length());
		setComment(comment);
	}
	
	public void insertCommentBeforNode(IASTNode node, String comment){
		String sNodeString = node.getRawSignature();
		// The first occurrence of the node's raw text is used; if it is absent, the comment goes
		// at the very start.
		int iIndex = m_sHoverInformation.indexOf(sNodeString);
		int iOffset = 0;
		if (iIndex>=0){
			iOffset = adjustStringIdentation(iIndex);			
		}
		m_sHoverInformation.insert(iOffset, comment);
	}
	
	/**
	 * Steps back over spaces and tabs, so in "x;\n\t\tint a;" index 5 becomes 3 and the node keeps
	 * its indentation after the inserted comment.
	 */
	private int adjustStringIdentation(int offset){
		int iAdjustedOffset = offset;
		while(iAdjustedOffset >0 && (m_sHoverInformation.charAt(iAdjustedOffset-1)==' ' || m_sHoverInformation.charAt(iAdjustedOffset-1)=='\t')){			
			iAdjustedOffset--;
		}
		return iAdjustedOffset;
	}
	
	public String toString() {
		return m_sHoverInformation.toString();		
	} 
}
