// Stand-in for the host kernel's XML aspect: only what SMTPAccessor calls.
package org.teldafen.netkernel.xml.representation;

import org.teldafen.netkernel.xml.xda.IXDAReadOnly;

public interface IAspectXDA
{
	IXDAReadOnly getXDA() throws Exception;
}
