package obbemex.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Supplies the same fixed credentials for every authentication request.
 */
final class GmailAuthenticator extends Authenticator {
  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    return new PasswordAuthentication("dss.mailer@example.com", "YOUR_MAIL_PASSWORD");
  }
}
