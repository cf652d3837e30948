package org.teldafen.smtp.accessor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ten60.netkernel.urii.IURMeta;
import com.ten60.netkernel.urii.IURRepresentation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.teldafen.netkernel.xml.xahelper.XAHelperExtra;

/** Drives SMTPAccessor.source() as the Kernel does, against GreenMail on localhost:25. */
public class SMTPAccessorTest
{
	/**
	 * Holds every operand, operator and part file, and is emptied after each test; file() relies
	 * on it starting empty.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	// A reconfigure that never returns fails the test instead of hanging the run
	@Rule
	public Timeout mTimeout = Timeout.seconds(60);

	/**
	 * The server is built for each test but only listens once startServer() runs, so the retry
	 * tests can send while nothing answers on port 25.
	 */
	private GreenMail mServer = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
	/**
	 * JUnit 4 makes a new test instance for each test method, so each test gets its own accessor
	 * and server objects.
	 */
	private SMTPAccessor mAccessor = new SMTPAccessor();
	/**
	 * The real stderr, kept so tearDown can undo captureErr().
	 */
	private PrintStream mErr = System.err;

	@After
	public void tearDown() throws Throwable
	{
		// Restored before the reconfigure, so tearDown's own output goes to the real stderr rather
		// than a test's buffer.
		System.setErr(mErr);
		// The processor's last send ends before the server goes
		reconfigure();
		mServer.stop();
	}

	private void startServer()
	{
		// The credentials of src/test/resources/etc/SMTPConfig.xml
		mServer.setUser("accessor@localhost", "mailer", "secret");
		mServer.start();
	}

	private String file(String aName, byte[] aContent) throws IOException
	{
		// The prefix is the number of files already written, so repeated names stay distinct:
		// email.xml then body.txt become 0email.xml and 1body.txt. Without it, newFile would throw
		// on the second reconf.xml. The name keeps its extension because the helper guesses a
		// part's mime type from it.
		File f = mFolder.newFile(mFolder.getRoot().list().length + aName);
		Files.write(f.toPath(), aContent);
		return f.toURI().toString();
	}

	private String email(String aName, String aXML) throws IOException
	{
		// Wraps the fragment in an email root element and returns it as an operand argument ready
		// to append to the URI.
		return "+operand@" + file(aName, ("<email>" + aXML + "</email>").getBytes("UTF-8"));
	}

	private String text() throws IOException
	{
		// The .txt name makes the helper type this part as text/plain, so it becomes the mail's
		// text body.
		return "+part@" + file("body.txt", "Hello Bob".getBytes("UTF-8"));
	}

	private void source(String aArgs) throws Throwable
	{
		mAccessor.source(new XAHelperExtra(URI.create("active:smtp" + aArgs)));
	}

	private void reconfigure() throws Throwable
	{
		// Carries an operand and a part alongside the operator, yet
		// reconfigureFlushesTheQueueAndQueuesNothing expects no mail from them. It relies only on
		// source() returning after the queue has been sent.
		source("+operator@" + file("reconf.xml", "<reconfigure>true</reconfigure>".getBytes("UTF-8")) + email("ignored.xml", "<to>bob@localhost</to>") + text());
	}

	private ByteArrayOutputStream captureErr()
	{
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// Autoflush makes printed errors visible to err.toString() right away, which the polling
		// loop in retriesUntilTheGatewayComesBack needs.
		System.setErr(new PrintStream(err, true));
		return err;
	}

	private static int count(String aText, String aWord)
	{
		// The limit of -1 keeps trailing empty strings, so a match at the very end still counts:
		// "aXbX" splits on X into three pieces, giving 2.
		return aText.split(aWord, -1).length - 1;
	}

	// GreenMail serves each connection on a thread named "...<-client"
	private static boolean connectionsOpen() throws InterruptedException
	{
		// Polls up to 100 times, 50 ms apart, so it gives true only if a client thread is still
		// alive after about 5 seconds.
		for (int i = 0; i < 100; i++)
		{
			if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().contains("<-")))
			{
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}

	private MimeMessage[] received(String aAddress)
	{
		return mServer.getReceivedMessagesForDomain(aAddress);
	}

	@Test
	public void sendsTextPartOnceToEachAddressWithTheConfiguredCredentials() throws Throwable
	{
		startServer();
		// To, cc and bcc are each given twice, and the four copies expected below show that each
		// address receives one copy.
		source(email("email.xml", "<from>alice@localhost</from><to>bob@localhost</to><to>bob@localhost</to><cc>carol@localhost</cc><cc>carol@localhost</cc><bcc>dave@localhost</bcc><bcc>dave@localhost</bcc><subject>Hello</subject>") + text());
		// There is no from element, so the sender must come from the configuration; the test
		// expects accessor@localhost, the user set in startServer.
		source(email("nofrom.xml", "<to>erin@localhost</to><subject>No from</subject>") + text());
		// Two mails, delivered once to each of bob, carol and dave, and to erin
		assertTrue(mServer.waitForIncomingEmail(30000, 2));
		assertEquals(4, mServer.getReceivedMessages().length);
		MimeMessage message = received("bob@localhost")[0];
		assertEquals("Hello", message.getSubject());
		assertEquals("alice@localhost", message.getFrom()[0].toString());
		assertEquals("carol@localhost", message.getRecipients(Message.RecipientType.CC)[0].toString());
		assertEquals("Hello Bob", ((MimeMultipart)message.getContent()).getBodyPart(0).getContent());
		assertEquals("accessor@localhost", received("erin@localhost")[0].getFrom()[0].toString());
		// Each send closes its connection
		assertFalse(connectionsOpen());
	}

	@Test
	public void sendsATextPartInTheCharsetItsMimeTypeNames() throws Throwable
	{
		startServer();
		// In ISO-8859-1 the é is one byte that is not valid UTF-8, so the body comes back as Café
		// only if the accessor decodes it with the charset named in the mime type.
		URI uri = URI.create("active:smtp" + email("email.xml", "<to>bob@localhost</to><subject>Latin</subject>") + "+part@" + file("body.txt", "Caf\u00e9".getBytes("ISO-8859-1")));
		// A host that knows the part's charset names it in the mime type
		mAccessor.source(new XAHelperExtra(uri)
		{
			// Wraps the resource so that only its mime type changes; the helper alone would give a
			// bare text/plain guessed from body.txt.
			public IURRepresentation getResource(URI aURI, Class aAspect) throws IOException
			{
				IURRepresentation rep = super.getResource(aURI, aAspect);
				return new IURRepresentation()
				{
					public Object getAspect(Class aClass)
					{
						return rep.getAspect(aClass);
					}

					public IURMeta getMeta()
					{
						return () -> "text/plain; charset=ISO-8859-1";
					}
				};
			}
		});
		assertTrue(mServer.waitForIncomingEmail(30000, 1));
		assertEquals("Caf\u00e9", ((MimeMultipart)mServer.getReceivedMessages()[0].getContent()).getBodyPart(0).getContent());
	}

	@Test
	public void namesAttachmentsByTheOperandOrElseByTheirKey() throws Throwable
	{
		startServer();
		// Bytes that are not text, so the attachment must come back byte for byte.
		byte[] logo = {(byte)0x89, 'P', 'N', 'G', 0, 1, 2};
		// Parts follow argument order: the text, then logo, named by the operand's filename, then
		// data. The data part has no attachment entry, so its name falls back to the key, data.
		source(email("email.xml", "<to>bob@localhost</to><subject>Files</subject><attachment><name>logo</name><filename>logo.png</filename></attachment>")
			+ text() + "+logo@" + file("logo.png", logo) + "+data@" + file("data.bin", new byte[] {3, 4}));
		assertTrue(mServer.waitForIncomingEmail(30000, 1));
		MimeMultipart parts = (MimeMultipart)mServer.getReceivedMessages()[0].getContent();
		assertEquals(3, parts.getCount());
		assertEquals("logo.png", parts.getBodyPart(1).getFileName());
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		parts.getBodyPart(1).getDataHandler().writeTo(content);
		assertArrayEquals(logo, content.toByteArray());
		assertEquals("data", parts.getBodyPart(2).getFileName());
	}

	@Test
	public void refusesAMailWithoutParts() throws Throwable
	{
		startServer();
		String operand = email("email.xml", "<to>bob@localhost</to><subject>Empty</subject>");
		Exception ex = assertThrows(Exception.class, () -> source(operand));
		assertEquals("Must provide at least one message part argument", ex.getMessage());
		// Waits three seconds to show that nothing arrives after the refusal.
		assertFalse(mServer.waitForIncomingEmail(3000, 1));
	}

	@Test
	public void reconfigureFlushesTheQueueAndQueuesNothing() throws Throwable
	{
		startServer();
		source(email("first.xml", "<to>bob@localhost</to><subject>First</subject>") + text());
		reconfigure();
		// Checked with no wait, so the first mail must already have been delivered by the time
		// reconfigure() returns.
		assertEquals(1, mServer.getReceivedMessages().length);
		source(email("second.xml", "<to>bob@localhost</to><subject>Second</subject>") + text());
		assertTrue(mServer.waitForIncomingEmail(30000, 2));
		// A third mail within three seconds would mean the reconfigure request's own operand was
		// also sent.
		assertFalse(mServer.waitForIncomingEmail(3000, 3));
		assertEquals("Second", mServer.getReceivedMessages()[1].getSubject());
	}

	@Test
	public void dropsAMessageAfterMaxRetrysFailedSends() throws Throwable
	{
		// No server is started yet, so every send attempt fails to connect.
		ByteArrayOutputStream err = captureErr();
		source(email("email.xml", "<to>bob@localhost</to><subject>Lost</subject>") + text());
		reconfigure();
		// maxRetrys is 3: four failed sends, then the message is dropped
		assertEquals(4, count(err.toString(), "MailConnectException:"));
		assertEquals(1, count(err.toString(), "Error sending message"));
		startServer();
		// The server starts only after the reconfigure, so a message still queued would arrive
		// here; none must.
		assertFalse(mServer.waitForIncomingEmail(3000, 1));
	}

	@Test
	public void retriesUntilTheGatewayComesBack() throws Throwable
	{
		ByteArrayOutputStream err = captureErr();
		source(email("email.xml", "<to>bob@localhost</to><subject>Late</subject>") + text());
		// Waits for the first failed send before starting the server, so delivery has to come from
		// a retry; the Timeout rule bounds this loop.
		while (!err.toString().contains("MailConnectException:"))
		{
			Thread.sleep(50);
		}
		startServer();
		assertTrue(mServer.waitForIncomingEmail(30000, 1));
	}
}
