// Stand-in for the host kernel's empty result: only what SMTPAccessor calls.
package org.teldafen.netkernel.layer1.representation;

import com.ten60.netkernel.urii.IURMeta;
import com.ten60.netkernel.urii.IURRepresentation;

public class VoidAspect implements IURRepresentation, IURMeta
{
	public static IURRepresentation create()
	{
		return new VoidAspect();
	}

	public Object getAspect(Class aAspect)
	{
		return aAspect.isInstance(this) ? this : null;
	}

	public IURMeta getMeta()
	{
		return this;
	}

	public String getMimeType()
	{
		return "application/octet-stream";
	}
}
