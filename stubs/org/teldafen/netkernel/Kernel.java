// Stand-in start for the host kernel: hands each argument, an active URI, to one SMTPAccessor.
package org.teldafen.netkernel;

import java.net.URI;

import org.teldafen.netkernel.xml.xahelper.XAHelperExtra;
import org.teldafen.smtp.accessor.SMTPAccessor;

public class Kernel
{
	public static void main(String[] aArgs) throws Throwable
	{
		SMTPAccessor accessor = new SMTPAccessor();
		for (int i = 0; i < aArgs.length; i++)
		{
			accessor.source(new XAHelperExtra(URI.create(aArgs[i])));
		}
		// The accessor's mail processor thread keeps the JVM up to send the queue; Ctrl-C ends it.
	}
}
