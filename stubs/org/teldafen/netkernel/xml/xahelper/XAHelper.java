// Stand-in for the host kernel's helper for one request: only what SMTPAccessor calls.
package org.teldafen.netkernel.xml.xahelper;

import com.ten60.netkernel.urii.IURMeta;
import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.urii.aspect.IAspectBinaryStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;

import org.teldafen.netkernel.layer1.util.CompoundURIdentifier;
import org.teldafen.netkernel.xml.representation.IAspectXDA;
import org.teldafen.netkernel.xml.xda.DOMXDA;
import org.teldafen.netkernel.xml.xda.IXDAReadOnly;

public class XAHelper
{
	protected URI mURI;
	private HashMap mArgs = new HashMap();

	public XAHelper(URI aURI) throws UnsupportedEncodingException
	{
		mURI = aURI;
		Iterator i = new CompoundURIdentifier(aURI).getArgs();
		while (i.hasNext())
		{
			CompoundURIdentifier.CompoundURIStruct struct = (CompoundURIdentifier.CompoundURIStruct)i.next();
			mArgs.put(struct.getKey(), struct.getURI());
		}
	}

	/** An ffcpl:/ URI is read from the classpath, any other through java.net.URL. */
	public IURRepresentation getResource(URI aURI, Class aAspect) throws IOException
	{
		URL url = "ffcpl".equals(aURI.getScheme()) ? XAHelper.class.getResource(aURI.getPath()) : aURI.toURL();
		if (url == null)
		{
			throw new FileNotFoundException(aURI.toString());
		}
		return new Resource(url);
	}

	public IAspectXDA getOperand() throws IOException
	{
		return getArgument("operand");
	}

	public boolean hasOperator()
	{
		return mArgs.containsKey("operator");
	}

	public IAspectXDA getOperator() throws IOException
	{
		return getArgument("operator");
	}

	private IAspectXDA getArgument(String aKey) throws IOException
	{
		return (IAspectXDA)getResource(URI.create((String)mArgs.get(aKey)), IAspectXDA.class).getAspect(IAspectXDA.class);
	}

	/** A resource read from its URL at each use, typed by its file name. */
	static class Resource implements IURRepresentation, IURMeta, IAspectBinaryStream, IAspectXDA
	{
		private URL mURL;

		Resource(URL aURL)
		{
			mURL = aURL;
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
			String type = URLConnection.guessContentTypeFromName(mURL.getPath());
			return type == null ? "application/octet-stream" : type;
		}

		public void write(OutputStream aStream) throws IOException
		{
			InputStream is = mURL.openStream();
			try
			{
				byte[] buffer = new byte[8192];
				int n;
				while ((n = is.read(buffer)) != -1)
				{
					aStream.write(buffer, 0, n);
				}
			}
			finally
			{
				is.close();
			}
		}

		public IXDAReadOnly getXDA() throws Exception
		{
			InputStream is = mURL.openStream();
			try
			{
				return new DOMXDA(is);
			}
			finally
			{
				is.close();
			}
		}
	}
}
