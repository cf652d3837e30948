// Stand-in for the host kernel's read-only XML document: only what SMTPAccessor calls.
package org.teldafen.netkernel.xml.xda;

import javax.xml.xpath.XPathExpressionException;

public interface IXDAReadOnly
{
	/** The text of the first node that aXPath matches; throws when nothing matches. */
	String getText(String aXPath, boolean aTrim) throws XPathExpressionException;

	/** XPath's boolean of the expression: a node that exists is true. */
	boolean isTrue(String aXPath) throws XPathExpressionException;

	IXDAReadOnlyIterator readOnlyIterator(String aXPath) throws XPathExpressionException;
}
