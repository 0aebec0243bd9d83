package obbemex.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Supplies the mail account from the system properties {@code mail.smtp.user} (default
 * dss.mailer@example.com) and {@code mail.smtp.password}; without a password no mail is sent.
 */
final class GmailAuthenticator extends Authenticator {
  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    return new PasswordAuthentication(System.getProperty("mail.smtp.user", "dss.mailer@example.com"), System.getProperty("mail.smtp.password"));
  }
}
