// Stand-in for the host kernel's binary stream aspect: only what SMTPAccessor calls.
package com.ten60.netkernel.urii.aspect;

import java.io.IOException;
import java.io.OutputStream;

public interface IAspectBinaryStream
{
	void write(OutputStream aStream) throws IOException;
}
