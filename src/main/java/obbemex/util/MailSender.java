package obbemex.util;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends mail over SMTP with the {@link GmailAuthenticator} account. The server is taken from the
 * system properties {@code mail.smtp.host} and {@code mail.smtp.port} (default Gmail's, port 587),
 * the account from {@code mail.smtp.user} and {@code mail.smtp.password}.
 */
public class MailSender {

	/**
	 * Sends the message to each of the comma-separated recipients, one mail each, with the file at
	 * {@code attachment} attached when it is not null. True when every mail was sent.
	 */
	public static boolean send(String message, String attachment, String recipients, String subject) {
		Properties props = new Properties();
		props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
		props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "587"));
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");
		GmailAuthenticator authenticator = new GmailAuthenticator();
		Session session = Session.getInstance(props, authenticator);
		try {
			InternetAddress from = new InternetAddress(authenticator.getPasswordAuthentication().getUserName());
			InternetAddress[] addresses = InternetAddress.parse(recipients);
			for (InternetAddress to : addresses) {
				MimeMessage mail = new MimeMessage(session);
				mail.setFrom(from);
				mail.setRecipient(Message.RecipientType.TO, to);
				mail.setSubject(subject);
				mail.setSentDate(new Date());
				if (attachment == null) {
					mail.setText(message);
				} else {
					MimeBodyPart text = new MimeBodyPart();
					text.setText(message);
					MimeBodyPart file = new MimeBodyPart();
					file.attachFile(attachment);
					Multipart parts = new MimeMultipart();
					parts.addBodyPart(text);
					parts.addBodyPart(file);
					mail.setContent(parts);
				}
				Transport.send(mail);
			}
			return addresses.length != 0;
		} catch (MessagingException | java.io.IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
