// Stand-in for the host kernel's representation metadata: only what SMTPAccessor calls.
package com.ten60.netkernel.urii;

public interface IURMeta
{
	/** Never null: application/octet-stream when the type is unknown. */
	String getMimeType();
}
