// Stand-in for the host kernel's XML document, on the JDK's DOM and javax.xml.xpath.
package org.teldafen.netkernel.xml.xda;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMXDA implements IXDAReadOnlyIterator
{
	private XPath mXPath = XPathFactory.newInstance().newXPath();
	private Node mNode;
	private NodeList mNodes;
	private int mIndex;

	public DOMXDA(InputStream aStream) throws Exception
	{
		mNode = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(aStream);
	}

	private DOMXDA(NodeList aNodes)
	{
		mNodes = aNodes;
	}

	public String getText(String aXPath, boolean aTrim) throws XPathExpressionException
	{
		Node node = (Node)mXPath.evaluate(aXPath, mNode, XPathConstants.NODE);
		if (node == null)
		{
			throw new XPathExpressionException("Nothing matches " + aXPath);
		}
		String text = node.getTextContent();
		return aTrim ? text.trim() : text;
	}

	public boolean isTrue(String aXPath) throws XPathExpressionException
	{
		return ((Boolean)mXPath.evaluate(aXPath, mNode, XPathConstants.BOOLEAN)).booleanValue();
	}

	public IXDAReadOnlyIterator readOnlyIterator(String aXPath) throws XPathExpressionException
	{
		return new DOMXDA((NodeList)mXPath.evaluate(aXPath, mNode, XPathConstants.NODESET));
	}

	public boolean hasNext()
	{
		return mIndex < mNodes.getLength();
	}

	public void next()
	{
		mNode = mNodes.item(mIndex++);
	}
}
