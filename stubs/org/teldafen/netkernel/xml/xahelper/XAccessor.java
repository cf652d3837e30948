// Stand-in for the host kernel's accessor base class: only what SMTPAccessor calls.
package org.teldafen.netkernel.xml.xahelper;

import com.ten60.netkernel.urii.IURRepresentation;

public abstract class XAccessor
{
	/** This stand-in checks no arguments, so there is nothing to disable. */
	protected void declareDisableArgumentChecking()
	{
	}

	public abstract IURRepresentation source(XAHelper aHelper) throws Throwable;
}
