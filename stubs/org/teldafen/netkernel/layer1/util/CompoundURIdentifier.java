// Stand-in for the host kernel's active URI parser: only what SMTPAccessor calls.
package org.teldafen.netkernel.layer1.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Parses an active URI such as active:smtp+operand@file:/tmp/email.xml+part@file:/tmp/body.txt
 * into its arguments, in order. Each value is URL-decoded, so a nested URI can carry %2B.
 */
public class CompoundURIdentifier
{
	private ArrayList mArgs = new ArrayList();

	public CompoundURIdentifier(URI aURI) throws UnsupportedEncodingException
	{
		String[] parts = aURI.getRawSchemeSpecificPart().split("\\+");
		// parts[0] names the accessor; the arguments follow it
		for (int i = 1; i < parts.length; i++)
		{
			int at = parts[i].indexOf('@');
			mArgs.add(new CompoundURIStruct(parts[i].substring(0, at), URLDecoder.decode(parts[i].substring(at + 1), "UTF-8")));
		}
	}

	public Iterator getArgs()
	{
		return mArgs.iterator();
	}

	public static class CompoundURIStruct
	{
		private String mKey;
		private String mURI;

		CompoundURIStruct(String aKey, String aURI)
		{
			mKey = aKey;
			mURI = aURI;
		}

		public String getKey()
		{
			return mKey;
		}

		public String getURI()
		{
			return mURI;
		}
	}
}
