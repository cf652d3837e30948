// Stand-in for the host kernel's resource representation: only what SMTPAccessor calls.
package com.ten60.netkernel.urii;

public interface IURRepresentation
{
	/** The aspect of the given class, or null when the representation has none. */
	Object getAspect(Class aAspect);

	IURMeta getMeta();
}
