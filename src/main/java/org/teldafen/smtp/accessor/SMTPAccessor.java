/*
 * Turns each email request's XML operand and extra URI arguments into a MIME message and queues it
 * on a shared outbox instead of sending it at once. A background MailProcessor thread, started by
 * configure, polls the outbox and sends each message over SMTP through sendMessage. A message
 * leaves the outbox after it is sent, or once its failure count reaches the retry limit.
 * Configuration loads on the first source call, or again when the operator's reconfigure flag is
 * true. Before a new processor starts, terminate waits for the old outbox to drain. Request
 * threads and the processor share the outbox list and synchronize on it.
 */
package org.teldafen.smtp.accessor;

import com.ten60.netkernel.urii.IURRepresentation;
import com.ten60.netkernel.urii.aspect.IAspectBinaryStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.teldafen.netkernel.layer1.representation.VoidAspect;
import org.teldafen.netkernel.layer1.util.CompoundURIdentifier;
import org.teldafen.netkernel.xml.representation.IAspectXDA;
import org.teldafen.netkernel.xml.xahelper.XAHelper;
import org.teldafen.netkernel.xml.xahelper.XAHelperExtra;
import org.teldafen.netkernel.xml.xahelper.XAccessor;
import org.teldafen.netkernel.xml.xda.IXDAReadOnly;
import org.teldafen.netkernel.xml.xda.IXDAReadOnlyIterator;

public class SMTPAccessor extends XAccessor
{
	static final String MESSAGE_ARGUMENT = "part";
	/**
	 * Retry limit used when maxRetrys cannot be read or parsed.
	 */
	static final int DEFAULT_MAX_RETRYS = 3;
	
	private Session mSession;
	private MailProcessor mMailProcessor;
	private ArrayList mOutBox;
	private String mMailAddress;
	private String mSMTPGateway;
	private String mSMTPUser;
	private String mSMTPPassword;
	/**
	 * Compared against a message's failure count, which starts at zero; with 3, a message fails at
	 * counts 0, 1 and 2 and is removed on its fourth failure, so it is tried up to four times.
	 */
	private int mMaxRetrys = DEFAULT_MAX_RETRYS;
	
	//10 seconds
	private int mPollInterval = 1000 * 10;
	
	private boolean mConfigured = false;
	
	public SMTPAccessor()
	{
		declareDisableArgumentChecking();
	}
	
	/**
	 * Reads gateway, user, password and sender, then builds the Session, a fresh outbox and a new
	 * processor thread. mConfigured is set last, so a failure before that makes source try
	 * configuring again on its next call.
	 */
	private void configure(XAHelper aHelper) throws Throwable
	{
		URI configURI = URI.create("ffcpl:/etc/SMTPConfig.xml");
		IURRepresentation rep = aHelper.getResource(configURI, IAspectXDA.class);
		IAspectXDA config = (IAspectXDA)rep.getAspect(IAspectXDA.class);
		IXDAReadOnly aConfig = config.getXDA();
		mSMTPGateway = aConfig.getText("/SMTPConfig/SMTPGateway", true);
		mSMTPUser = aConfig.getText("/SMTPConfig/SMTPUser", true);
		mSMTPPassword = aConfig.getText("/SMTPConfig/SMTPPassword", true);		
		mMailAddress = aConfig.getText("/SMTPConfig/sender", true);
		// If reading or parsing throws, the catch keeps the current value, which is the default on
		// a first run.
		try
		{
			mPollInterval = Integer.parseInt(aConfig.getText("/SMTPConfig/pollInterval", true));
		}
		catch (Exception ex) { }			
		try
		{
			mMaxRetrys = Integer.parseInt(aConfig.getText("/SMTPConfig/maxRetrys", true));
		}
		catch (Exception ex) { }
		
		// Only the protocols go into the Session properties; the gateway host and credentials are
		// passed at connect time.
		StringBuffer mailsettings = new StringBuffer("mail.store.protocol=pop3\n");
		mailsettings.append("mail.transport.protocol=smtp\n");
		
		ByteArrayInputStream bis = new ByteArrayInputStream(mailsettings.toString().getBytes());
		Properties ps = new Properties();
		ps.load(bis);
		mSession = Session.getInstance(ps);
		
		mOutBox = new ArrayList(10);
		mMailProcessor = new MailProcessor(this);
		mMailProcessor.start();		
		mConfigured = true;
	}
	
	public IURRepresentation source(XAHelper aHelper) throws Throwable
	{
		// Stops the running processor first; its terminate blocks until the old outbox is empty,
		// so replacing the list in configure drops no queued mail.
		if (!mConfigured || (aHelper.hasOperator() && aHelper.getOperator().getXDA().isTrue("/reconfigure")))
		{
			if (mMailProcessor != null)
			{
				mMailProcessor.terminate();
			}
			configure(aHelper);
		}
		
		// A request with an operator only configures and returns void; only operator-less requests
		// build and queue a mail.
		if (!aHelper.hasOperator())
		{
			//Construct the message of the header information
			IXDAReadOnly opd = aHelper.getOperand().getXDA();
			MimeMessage message = new MimeMessage(mSession);
			message.setSubject(opd.getText("/email/subject", true));
			String from = null;
			// Falls back to the configured sender when isTrue rejects /email/from.
			if (opd.isTrue("/email/from"))
			{
				from = opd.getText("/email/from", true);
			}
			else
			{
				from = mMailAddress;
			}
			
			//Sender
			InternetAddress IAfrom = new InternetAddress(from);
			message.setSender(IAfrom);
			message.setFrom(IAfrom);
						
			//Receivers
			IXDAReadOnlyIterator ir = opd.readOnlyIterator("/email/to");
			// Records addresses already added, so two to elements with the same text yield one
			// recipient; each type gets a fresh map, so one address can still appear in both To
			// and Cc.
			Map map = new HashMap(5);
			String to;
			while (ir.hasNext())
			{
				ir.next();
				to = ir.getText(".", true);
				if (!map.containsKey(to))
				{
					message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
					map.put(to, new Boolean(true));
				}
			}
			
			String cc = null;
			ir = opd.readOnlyIterator("/email/cc");
			map = new HashMap(5);
			while (ir.hasNext())
			{
				ir.next();
				cc = ir.getText(".", true);
				if (!map.containsKey(cc))
				{
					message.addRecipient(Message.RecipientType.CC, new InternetAddress(cc));
					map.put(cc, new Boolean(true));
				}
			}
			
			String bcc = null;
			ir = opd.readOnlyIterator("/email/bcc");
			map = new HashMap(5);
			while (ir.hasNext())
			{
				ir.next();
				bcc = ir.getText(".", true);
				if (!map.containsKey(bcc))
				{
					message.addRecipient(Message.RecipientType.BCC, new InternetAddress(bcc));
					map.put(bcc, new Boolean(true));
				}
			}
			
			
			//Now, construct the message body of the email
			MimeMultipart replymp = new MimeMultipart();
			XAHelperExtra extra = (XAHelperExtra)aHelper;
			CompoundURIdentifier curi = new CompoundURIdentifier(extra.getRequest().getURI());
			Iterator i = curi.getArgs();
			CompoundURIdentifier.CompoundURIStruct struct = null;
			boolean messageflag = false;
			// Every argument except operand becomes one body part, fetched as a binary stream and
			// typed with its resource's MIME type; parts keep the arguments' order.
			while (i.hasNext())
			{
				struct = (CompoundURIdentifier.CompoundURIStruct)i.next();
				
				/** If we find that there is an argument then convert the value of that
				 * argument to a Mime Body part **/
				if (!struct.getKey().equals("operand"))
				{
					messageflag = true;
					IURRepresentation rep = aHelper.getResource(URI.create(struct.getURI()), IAspectBinaryStream.class);
					IAspectBinaryStream bsAspect = (IAspectBinaryStream)rep.getAspect(IAspectBinaryStream.class);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bsAspect.write(baos);
					baos.flush();
					MimeBodyPart mbp = new MimeBodyPart();
					DataHandler dh = new DataHandler(new ByteArrayDataSource(baos.toByteArray(), rep.getMeta().getMimeType()));
					//Every part goes in as its bytes; anything but text also becomes a named attachment
					if (!rep.getMeta().getMimeType().startsWith("text"))
					{
						try
						{
							// Looks up the attachment element whose name equals the argument key;
							// if that throws, the key itself becomes the filename.
							mbp.setFileName(aHelper.getOperand().getXDA().getText("//attachment[name='" + struct.getKey()+ "']/filename", true));	
						}
						catch (Exception ex)
						{
							mbp.setFileName(struct.getKey());
						}
					}
					mbp.setDataHandler(dh);
					replymp.addBodyPart(mbp);
				}
			}
			
			//If no message parts have been added abort sending the message
			if (!messageflag)
			{
				// Nothing has been queued yet, so this exception means no mail goes out for the
				// request.
				throw new Exception("Must provide at least one message part argument");
			}
			
			message.setContent(replymp);
			
			//Save the headers and add the message wrapper to the outbound mailbox
			message.saveChanges();
			// The processor iterates the outbox under this same lock, so adding without it could
			// disturb a pass.
			synchronized (mOutBox)
			{
				mOutBox.add(new MessageWrapper(message));	
			}
		}
		return VoidAspect.create();
	}
	
	
	/**
	 * Opens a new connection for each attempt, passing port -1 for the transport's default. It
	 * returns true only if the send completes; any exception is printed and yields false, which
	 * the processor counts as a failed try.
	 */
	private boolean sendMessage(MimeMessage message)
	{
		Transport t = null;
		try
		{
			// Retrieve the javax.mail.Transport object
			t = mSession.getTransport();
		
			// Connect 
			t.connect(mSMTPGateway, -1, mSMTPUser, mSMTPPassword);
			
			//Abort is we haven't got a connection
			if (!t.isConnected())
			{
				return false;
			}
			
			// Each attempt stamps its own date, and saveChanges refreshes the headers, so a
			// retried message carries its latest attempt's date.
			message.setSentDate(new Date());
			message.saveChanges();
			
			// Send the message
			t.sendMessage(message, message.getAllRecipients());
			
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// Each attempt closes its connection, whether it sent or not
			try
			{
				if (t != null)
				{
					t.close();
				}
			}
			catch (Exception ex)
			{
			}
		}
		return false;
	}
	
	protected void finalize()
	{
		mMailProcessor.terminate();
	}
	
	/**
	 * Static, so it reaches the outbox, retry limit and poll interval through the accessor
	 * reference it is given.
	 */
	static class MailProcessor extends Thread
	{
		boolean mRun;
		private final SMTPAccessor accessor;
		
		public MailProcessor(SMTPAccessor accessor) 
		{
			this.accessor = accessor;
			mRun = true;
		}
		
		public void terminate()
		{
			// Cuts any poll sleep short so the processor makes its next pass at once.
			interrupt();
			//Wait for outstanding messages to be sent, releasing the lock so the processor can send
			synchronized (accessor.mOutBox)
			{
				while (!accessor.mOutBox.isEmpty())
				{
					try
					{
						// The timed wait releases the lock so run can take it and send; nothing
						// calls notify, so the emptiness check repeats every 100 ms.
						accessor.mOutBox.wait(100);
					}
					catch (InterruptedException ex) { }
				}
			}
			// Once the outbox is empty, clearing mRun and interrupting the sleep ends the run loop
			// at its next check.
			mRun = false;
			interrupt();
		}
		
		public void run()
		{
			Iterator i;
			MessageWrapper message;	
			while (mRun)
			{
				// A whole pass holds the lock, so source calls that queue mail block until each
				// queued message has been attempted once.
				synchronized (accessor.mOutBox)
				{
					i = accessor.mOutBox.iterator();
					while (i.hasNext())
					{
						message = (MessageWrapper)i.next();
						if (accessor.sendMessage(message.getMessage()))
						{
							i.remove();
						}
						else
						{
							// Removes the message once its failure count equals the limit;
							// otherwise the count rises and the next pass retries it.
							if (message.getTrys() == accessor.mMaxRetrys)
							{
								System.err.println("Error sending message");
								i.remove();
							}
							else
							{
								message.incrementTrys();	
							}
						}
					}
				}
				try
				{
					// An interrupt ends the sleep early; it is ignored and the loop rechecks mRun.
					sleep(accessor.mPollInterval);
				}
				catch (InterruptedException ex)
				{
					
				}
			}
		}
	}
	
	
	/**
	 * Pairs a queued message with its failure count, which starts at zero.
	 */
	class MessageWrapper
	{
		private MimeMessage mMessage;
		private int trys;
		
		public MessageWrapper(MimeMessage message)
		{
			mMessage = message;
		}
		
		public MimeMessage getMessage()
		{
			return mMessage;
		}
		
		public void incrementTrys()
		{
			++trys;
		}
		
		public int getTrys()
		{
			return trys;
		}
	}

	/**
	 * In-memory, read-only DataSource; source builds it only from a byte array plus a MIME type.
	 */
	class ByteArrayDataSource implements DataSource
	{
		private byte[] mData;
		private String mType;
		private String mName;
		
		/* Create a datasource from an input stream */
		public ByteArrayDataSource(InputStream is, String type)
		{
			mType = type;
			try
			{
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				int ch;
				// Copies byte by byte; an IOException leaves mData null, so getInputStream later
				// reports no data.
				while ((ch = is.read()) != -1)
					os.write(ch);
				mData = os.toByteArray();
			}
			catch (IOException ioex) { }
		}

		/* Create a datasource from a byte array */
		public ByteArrayDataSource(byte[] data, String type)
		{
			mData = data;
			mType = type;
		}

		/* Create a datasource from a String */
		public ByteArrayDataSource(String data, String type)
		{
			try
			{
				// ISO-8859-1 turns each character into exactly one byte.
				mData = data.getBytes("iso-8859-1");
			}
			catch (UnsupportedEncodingException uex) { }
			mType = type;
		}

		public InputStream getInputStream() throws IOException
		{
			if (mData == null)
				throw new IOException("no data");
			return new ByteArrayInputStream(mData);
		}

		public OutputStream getOutputStream() throws IOException
		{
			// Only reading is supported.
			throw new IOException("not supported");
		}

		public String getContentType()
		{
			return mType;
		}

		public String getName()
		{
			// Stays null unless setName was called.
			return mName;
		}
		public void setName(String name)
		{
			mName = name;
		}
	}
	
}
