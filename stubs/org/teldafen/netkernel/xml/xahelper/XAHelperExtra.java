// Stand-in for the host kernel's helper with access to the request: only what SMTPAccessor calls.
package org.teldafen.netkernel.xml.xahelper;

import java.io.UnsupportedEncodingException;
import java.net.URI;

public class XAHelperExtra extends XAHelper
{
	public XAHelperExtra(URI aURI) throws UnsupportedEncodingException
	{
		super(aURI);
	}

	/** The helper serves one request, so it answers for that request itself. */
	public XAHelperExtra getRequest()
	{
		return this;
	}

	/** The request's active URI. */
	public URI getURI()
	{
		return mURI;
	}
}
