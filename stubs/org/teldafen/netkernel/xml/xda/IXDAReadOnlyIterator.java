// Stand-in for the host kernel's XML node iterator: only what SMTPAccessor calls.
package org.teldafen.netkernel.xml.xda;

/** Reads relative to the current node, which next() moves on to. */
public interface IXDAReadOnlyIterator extends IXDAReadOnly
{
	boolean hasNext();

	void next();
}
