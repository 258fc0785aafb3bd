/*
 * Mutable holder for the sender, recipient, subject and text of one plain-text mail. Every field
 * starts null and is returned as set. SimpleMailSender parses the recipient string with
 * InternetAddress.parse, so it may hold a comma-separated list.
 */
package com.renvetro.rio.umb.util;

/**
 * A plain-text mail: who sends it, to whom, its subject and its content.
 */
public class MailSenderInfo {

    private String fromAddress;
    private String toAddress;
    private String subject;
    private String content;

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
