package com.torlatro.commons.mail;

import javax.mail.internet.InternetAddress;

import org.slf4j.Logger;

/**
 * An interface for providing e-mail related functionalities like
 * - sending exception e-mails
 * - sending internal e-mails
 */
public interface IMailSupport {
	/**
	 * Send an email notifying the "server alerts" recipient of the exception
	 * @param e The exception
	 * @param serverName Server name
	 * @param personality A description of the place that threw the exception
	 * @param smtpSettings SMTP settings to use to send the message
	 * @param logger If a remote {@link Logger} is available, provide its reference. If <code>null</code>, a 
	 * logger object will be initialized with the calling class
	 * @throws GeneralMailException In case of an exception during the process of sending the email message
	 */
	void notifyOnException(Throwable e, String serverName, String personality, SmtpSettings smtpSettings, 
			Logger logger) throws GeneralMailException;

	/**
	 * Send an internal email message.
	 * @param subject The message subject
	 * @param body The message body
	 * @param source The source of the mail
	 * @param recipient The recipient
	 * @param smtpSettings SMTP settings to use to send the message
	 * @param logger If a remote {@link Logger} is available, provide its reference. If <code>null</code>, a 
	 * logger object will be initialized with the calling class
	 * @throws GeneralMailException In case of an exception during the process of sending the email message
	 */
	void sendInternalEmail(String subject, String body, String source, InternetAddress recipient, 
			SmtpSettings smtpSettings, Logger logger) throws GeneralMailException;

	/**
	 * Send an internal email message with attachments
	 * @param subject The message subject
	 * @param body The message body
	 * @param source The source of the mail
	 * @param recipient The recipient
	 * @param smtpSettings SMTP settings to use to send the message
	 * @param logger If a remote {@link Logger} is available, provide its reference. If <code>null</code>, a 
	 * logger object will be initialized with the calling class
	 * @param attachmentCreator If not <code>null</code>, it will provide body parts to attach to the created message
	 * @throws GeneralMailException In case of an exception during the process of sending the email message
	 */
	void sendInternalEmail(String subject, String body, String source, InternetAddress recipient, 
			SmtpSettings smtpSettings, Logger logger, AttachmentCreator attachmentCreator)
					throws GeneralMailException;

	/**
	 * Send an internal email message. The recipient will be based on the <code>isServerAlerts</code>
	 * argument
	 * @param subject The message subject
	 * @param body The message body
	 * @param source The source of the mail
	 * @param isServerAlerts if <code>true</code> the "server alerts" recipient will be used, if <code>false"</code>
	 * the "server info" recipient will be used
	 * @param smtpSettings SMTP settings to use to send the message
	 * @param logger If a remote {@link Logger} is available, provide its reference. If <code>null</code>, a 
	 * logger object will be initialized with the calling class
	 * @throws GeneralMailException In case of an exception during the process of sending the email message
	 */
	void sendInternalEmail(String subject, String body, String source, boolean isServerAlerts, 
			SmtpSettings smtpSettings, Logger logger) throws GeneralMailException;

	/**
	 * Send an internal email message with attachments. The recipient will be based on the <code>isServerAlerts</code>
	 * argument
	 * @param subject The message subject
	 * @param body The message body
	 * @param source The source of the mail
	 * @param isServerAlerts if <code>true</code> the "server alerts" recipient will be used, if <code>false"</code>
	 * the "server info" recipient will be used
	 * @param smtpSettings SMTP settings to use to send the message
	 * @param logger If a remote {@link Logger} is available, provide its reference. If <code>null</code>, a 
	 * logger object will be initialized with the calling class
	 * @param attachmentCreator If not <code>null</code>, it will provide body parts to attach to the created message
	 * @throws GeneralMailException In case of an exception during the process of sending the email message
	 */
	void sendInternalEmail(String subject, String body, String source, boolean isServerAlerts, 
			SmtpSettings smtpSettings, Logger logger, AttachmentCreator attachmentCreator)
					throws GeneralMailException;

}
