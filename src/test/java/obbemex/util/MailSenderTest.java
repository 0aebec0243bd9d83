/*
 * Starts a GreenMail SMTP server on a free local port before each test and points the mail.smtp.*
 * system properties at it, so SMS.sendSMS_PH and MailSender.send deliver into that server, and the
 * tests read back what it received. After each test the server stops and the properties are
 * cleared, so no setting carries over into the next test.
 */
package obbemex.util;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * SMS.sendSMS_PH and MailSender against a local SMTP server (GreenMail).
 */
public class MailSenderTest {
	private GreenMail server;
	private int port;

	@Before
	public void startServer() throws Exception {
		// Binding port 0 lets the system choose a free port; the socket is closed at once so
		// GreenMail can bind the same number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		server.start();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", "" + port);
		System.setProperty("mail.smtp.password", "secret");
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
		System.clearProperty("mail.smtp.password");
	}

	@Test
	public void smsGoesAsOneMailPerNumber() throws Exception {
		assertTrue(SMS.sendSMS_PH("09171234567,09281112222", "Apply 2 bags of urea"));
		MimeMessage[] got = server.getReceivedMessages();
		assertEquals(2, got.length);
		String[] to = { got[0].getRecipients(Message.RecipientType.TO)[0].toString(),
				got[1].getRecipients(Message.RecipientType.TO)[0].toString() };
		// The two messages may arrive in either order, so the recipients are sorted before they
		// are compared.
		java.util.Arrays.sort(to);
		assertArrayEquals(new String[] { "+639171234567@m2techtronix.com", "+639281112222@m2techtronix.com" }, to);
		for (MimeMessage m : got) {
			assertEquals("Apply 2 bags of urea", ((String) m.getContent()).trim());
			assertEquals("dss.mailer@example.com", m.getFrom()[0].toString());
		}
	}

	@Test
	public void attachmentAndFailures() throws Exception {
		File report = File.createTempFile("report", ".html");
		Files.write(report.toPath(), "<p>report</p>".getBytes("UTF-8"));
		assertTrue(MailSender.send("see attached", report.getPath(), "farmer@example.com", "Report"));
		MimeMessage m = server.getReceivedMessages()[0];
		assertEquals("Report", m.getSubject());
		Multipart parts = (Multipart) m.getContent();
		// The text body comes first and the attached file second, and that part keeps the temp
		// file's name.
		assertEquals(2, parts.getCount());
		assertEquals(report.getName(), parts.getBodyPart(1).getFileName());

		// Each failing case returns false rather than throwing: an empty recipient, an attachment
		// path that does not exist, no password property, and finally a stopped server.
		assertFalse(MailSender.send("x", null, "", "none"));
		assertFalse(MailSender.send("x", report.getPath() + ".missing", "farmer@example.com", "no file"));
		System.clearProperty("mail.smtp.password");
		assertFalse(MailSender.send("x", null, "farmer@example.com", "no password"));
		server.stop();
		assertFalse(MailSender.send("x", null, "farmer@example.com", "server down"));
	}
}
