package com.renvetro.rio.umb.util;

import com.renvetro.rio.umb.exception.UmbException;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends plain-text mail through the SMTP server named by the system properties mail.smtp.host
 * (default localhost) and mail.smtp.port (default 25).
 */
public class SimpleMailSender {

    /**
     * A mail that cannot be sent is thrown as an UmbException.
     */
    public void sendTextMail(final MailSenderInfo mailInfo) {
        final Properties props = new Properties();
        props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "localhost"));
        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
        try {
            final Message message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(mailInfo.getFromAddress()));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailInfo.getToAddress()));
            message.setSubject(mailInfo.getSubject());
            message.setText(mailInfo.getContent());
            Transport.send(message);
        } catch (MessagingException e) {
            throw new UmbException("Failed to send the mail to " + mailInfo.getToAddress(), e);
        }
    }
}
