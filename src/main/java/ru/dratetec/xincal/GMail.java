/*
 * Builds and sends a single email. The constructor stores the sender, password, recipient, subject
 * and body and prepares the SMTP properties. createEmailMessage turns these into a session and a
 * MIME message, and sendEmail opens an authenticated transport and delivers that message. The two
 * methods share mailSession and emailMessage, so createEmailMessage has to run before sendEmail.
 */
package ru.dratetec.xincal;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one HTML mail through Gmail's SMTP server, logging in with the sender's address and
 * password.
 */
public class GMail {

    final String emailHost = "smtp.gmail.com";
    final String emailPort = "587";

    String fromEmail;
    String fromPassword;
    String toEmail;
    String emailSubject;
    String emailBody;

    Properties emailProperties;
    Session mailSession;
    MimeMessage emailMessage;

    public GMail(String fromEmail, String fromPassword, String toEmail, String emailSubject, String emailBody) {
        this.fromEmail = fromEmail;
        this.fromPassword = fromPassword;
        this.toEmail = toEmail;
        this.emailSubject = emailSubject;
        this.emailBody = emailBody;

        // Sets port 587 with STARTTLS and login turned on; the host is not put here but is passed
        // to connect in sendEmail.
        emailProperties = new Properties();
        emailProperties.put("mail.smtp.port", emailPort);
        emailProperties.put("mail.smtp.auth", "true");
        emailProperties.put("mail.smtp.starttls.enable", "true");
    }

    public MimeMessage createEmailMessage() throws MessagingException, UnsupportedEncodingException {
        mailSession = Session.getInstance(emailProperties);
        emailMessage = new MimeMessage(mailSession);
        emailMessage.setFrom(new InternetAddress(fromEmail));
        emailMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(toEmail));
        // The subject is encoded as UTF-8, so it may hold Cyrillic text.
        emailMessage.setSubject(emailSubject, "UTF-8");
        // The body comes as UTF-8 bytes held in ISO-8859-1 characters (ResZakazActivity.convertToUTF8).
        emailMessage.setText(new String(emailBody.getBytes("ISO-8859-1"), "UTF-8"), "UTF-8", "html");
        return emailMessage;
    }

    public void sendEmail() throws MessagingException {
        // mailSession is still null until createEmailMessage has run, so calling this first fails.
        Transport transport = mailSession.getTransport("smtp");
        transport.connect(emailHost, fromEmail, fromPassword);
        // The recipients are taken from the message itself, so the mail goes only to the single TO
        // address added in createEmailMessage.
        transport.sendMessage(emailMessage, emailMessage.getAllRecipients());
        transport.close();
    }
}
