package com.torlatro.commons.mail;

import com.torlatro.commons.utils.SharedUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for sending mail notifications
 */
public class MailSupport implements IMailSupport {
	/**
	 * Filled with personality, then server name: ("web", "srv1") gives "Error in web on srv1".
	 */
	private static final String EXCEPTION_SUBJECT_FORMAT = "Error in %s on %s";
	/**
	 * Filled with source, then subject: ("Scheduler", "Done") gives "[Scheduler]: Done".
	 */
	private static final String INTERNAL_EMAIL_SUBJECT_FORMAT = "[%s]: %s";

	/**
	 * These three stay null until their setters are called.
	 */
	private InternetAddress serverAlertsRecipient;
	private InternetAddress serverInfoRecipient;
	private InternetAddress internalSender;

	private final Logger mailLogger = LoggerFactory.getLogger(getClass());

	/**
	 * Supplies the SMTP username and password to the Session. getSession also reads the username
	 * from it.
	 */
	private class CustomAuthenticator extends Authenticator {
		/**
		 * The authentication info
		 */
		private PasswordAuthentication auth;

		/**
		 * Ctor
		 * @param smtpSettings SMTP settings to use in the authentication
		 */
		public CustomAuthenticator(SmtpSettings smtpSettings) {
			auth = new PasswordAuthentication(smtpSettings.getSmtpUsername(), smtpSettings.getSmtpPassword());
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see javax.mail.Authenticator#getPasswordAuthentication()
		 */
		public PasswordAuthentication getPasswordAuthentication() {
			return auth;
		}
	}

	/**
	 * Builds multipart/alternative with the plain text part first and the HTML wrapper last. If
	 * both texts are null, the multipart is empty.
	 */
	private Multipart createAlternativeMainBodyPart(String plainText, String html)
			throws MessagingException, IOException {
		Multipart mainMultipart = new MimeMultipart("alternative");

		if (plainText != null) {
			// Main part whit the plain text
			MimeBodyPart txtBodyPart = new MimeBodyPart();
			txtBodyPart.setContent(plainText, "text/plain; charset=UTF-8");
			mainMultipart.addBodyPart(txtBodyPart);
		}

		if (html != null) {
			Multipart htmlMultipart = new MimeMultipart("mixed");
			MimeBodyPart htmlBodyPart = new MimeBodyPart();
			htmlBodyPart.setContent(html, "text/html; charset=UTF-8");
			htmlMultipart.addBodyPart(htmlBodyPart);
			// Inline images referenced by the HTML
			if (html.contains("cid:scto_logo.png")) {
				htmlMultipart.addBodyPart(createImagePart("scto_logo.png", "/com/torlatro/commons/mail/TorlaTro-Logo-CMYK.png", "image/png"));
			}
			if (html.contains("cid:trash.png")) {
				htmlMultipart.addBodyPart(createImagePart("trash.png", "/com/torlatro/commons/mail/trash.png", "image/png"));
			}

			MimeBodyPart wrapper = new MimeBodyPart();
			wrapper.setContent(htmlMultipart);
			mainMultipart.addBodyPart(wrapper);
		}

		return mainMultipart;
	}

	/**
	 * Reads the whole classpath resource into memory. The Content-ID "<fileName>" is what an HTML
	 * "cid:fileName" reference resolves to.
	 */
	private MimeBodyPart createImagePart(String fileName, String resourcePath, String mimeType)
			throws IOException, MessagingException {
		MimeBodyPart messagePart = new MimeBodyPart();
		DataSource img;
		try (InputStream in = getClass().getResourceAsStream(resourcePath)) {
			img = new ByteArrayDataSource(IOUtils.toByteArray(in), mimeType);
		}
		((ByteArrayDataSource) img).setName(fileName);
		messagePart.setDataHandler(new DataHandler(img));
		messagePart.setFileName(fileName);
		messagePart.setHeader("Content-ID", "<" + fileName + ">");

		return messagePart;
	}

	private InternetAddress getAppropriateRecipient(boolean isServerAlerts) {
		return isServerAlerts ? getServerAlertsRecipient() : getServerInfoRecipient();
	}

	/**
	 * Returns null, not an empty list, when no addresses are found, so callers must check for
	 * null. Each address is used as both the address and the personal name.
	 */
	protected List<InternetAddress> createInternetAddresses(String recipients) throws UnsupportedEncodingException {
		List<InternetAddress> names;
		List<String> addresses = SharedUtils.separateEmailAddresses(recipients);
		if (addresses.size() > 0) {
			names = new ArrayList<>();
			for (String s : addresses) {
				InternetAddress internetAddress = new InternetAddress(s, s);
				names.add(internetAddress);
			}
		} else {
			names = null;
		}
		return names;
	}

	/**
	 * Create a {@link MimeMessage} object
	 * 
	 * @param session
	 *            The mail session to be used
	 * @param from
	 *            senders
	 * @param recipients
	 *            the recipients
	 * @param ccRecipients
	 *            CC recipients
	 * @param subject
	 *            email subject
	 * @param htmlText
	 *            email text, in HTML format
	 * @param plainText
	 *            email text, in plain text format
	 * @param bccRecipient
	 *            BCC recipient
	 * @param replyTo
	 *            email address to reply to in case the recipients respond directly to the
	 *            message (not using the email client's Reply option)
	 * @param attachmentCreator
	 *            object that provides email attachments
	 * @return The email message object
	 * @throws MessagingException
	 * @throws IOException
	 */
	protected MimeMessage createMimeMessage(Session session, InternetAddress from, Collection<InternetAddress> recipients,
			List<InternetAddress> ccRecipients, String subject, String htmlText, String plainText,
			InternetAddress bccRecipient, InternetAddress replyTo, AttachmentCreator attachmentCreator)
					throws MessagingException, IOException {
		// recipients is iterated directly and must not be null. CC, BCC, reply-to and the
		// attachment creator are optional and skipped when null.
		MimeMessage message = new MimeMessage(session);

		// -- Set the FROM and TO fields --
		message.setFrom(from);
		for (InternetAddress recipient : recipients) {
			message.addRecipient(Message.RecipientType.TO, recipient);
		}
		if (ccRecipients != null) {
			for (InternetAddress ccRecipient : ccRecipients) {
				message.addRecipient(Message.RecipientType.CC, ccRecipient);
			}
		}
		if (bccRecipient != null) {
			message.addRecipient(Message.RecipientType.BCC, bccRecipient);
		}
		if (replyTo != null) {
			message.setReplyTo(new Address[] { replyTo });
		}
		// A blank subject becomes an empty subject. Any other subject is set with UTF-8 so
		// non-ASCII text is encoded.
		if (StringUtils.isBlank(subject)) {
			message.setSubject("");
		} else {
			message.setSubject(subject, "UTF-8");
		}

		// -- create the possibly multiple parts for the mail message --
		Multipart multipart;
		// Result is multipart/mixed: the alternative body wrapped in one part, then each
		// attachment.
		if (attachmentCreator != null && attachmentCreator.canCreateAttachments()) {
			multipart = new MimeMultipart("mixed");
			MimeBodyPart wrap = new MimeBodyPart();
			wrap.setContent(createAlternativeMainBodyPart(plainText, htmlText));
			final List<MimeBodyPart> createdAttachments = new ArrayList<>();
			// The callback runs synchronously inside createBodyParts. ByteArrayDataSource copies
			// the stream before the callback returns, which the file creator needs because it
			// closes the stream right after.
			attachmentCreator.createBodyParts(new AttachmentProcessor() {
				@Override
				public void onNewAttachment(InputStream is, String name, String mimeType) throws IOException {
					try {
						MimeBodyPart attachmentBodyPart = new MimeBodyPart();
						DataSource attachment = new ByteArrayDataSource(is, mimeType);
						((ByteArrayDataSource) attachment).setName(name);
						attachmentBodyPart.setDataHandler(new DataHandler(attachment));
						// Encode the filename:
						attachmentBodyPart.setFileName(MimeUtility.encodeText(name));
						createdAttachments.add(attachmentBodyPart);
					} catch (MessagingException e) {
						// onNewAttachment may only throw IOException, so MessagingException is
						// wrapped and reaches the caller as IOException.
						throw new IOException(e.getMessage(), e);
					}
				}
			});
			// The body always goes first, then the attachments in the order the creator produced
			// them.
			multipart.addBodyPart(wrap);
			for (MimeBodyPart part : createdAttachments) {
				if (part != null) {
					multipart.addBodyPart(part);
				}
			}
		} else {
			// -- Set the CONTENT field --
			multipart = createAlternativeMainBodyPart(plainText, htmlText);
		}
		message.setContent(multipart);
		// Updates the derived headers before the message is sent.
		message.saveChanges();

		return message;
	}

	/**
	 * Create {@link MimeMessage} object
	 * 
	 * @param session
	 *            The {@link Session} object 
	 * @param from
	 *            sender
	 * @param recipients
	 *            recipients
	 * @param subject
	 *            message subject
	 * @param htmlText
	 *            email text, in HTML format
	 * @param plainText
	 *            email text, in plain text format
	 * @return the email message object
	 * @throws MessagingException
	 * @throws IOException
	 */
	protected MimeMessage createMimeMessage(Session session, InternetAddress from, List<InternetAddress> recipients,
			String subject, String htmlText, String plainText) throws MessagingException, IOException {
		return createMimeMessage(session, from, recipients, null /* cc recipients */, subject, htmlText, plainText,
				null /* bcc recipient */, null /* reply to */, null /* attachment creator */);
	}

	/**
	 * Create {@link MimeMessage} object
	 * 
	 * @param session
	 *            The {@link Session} object 
	 * @param from
	 *            sender
	 * @param recipient
	 *            recipient
	 * @param subject
	 *            message subject
	 * @param htmlText
	 *            email text, in HTML format
	 * @param plainText
	 *            email text, in plain text format
	 * @return The email message object
	 * @throws MessagingException
	 * @throws IOException
	 */
	protected MimeMessage createMimeMessage(Session session, InternetAddress from, InternetAddress recipient,
			String subject, String htmlText, String plainText) throws MessagingException, IOException {
		return createMimeMessage(session, from, recipient, null, subject, htmlText, plainText);
	}

	/**
	 * Create {@link MimeMessage} object
	 * 
	 * @param session
	 *            The {@link Session} object 
	 * @param from
	 *            sender
	 * @param recipient
	 *            recipient
	 * @param ccRecipients
	 *            CC recipients
	 * @param subject
	 *            message subject
	 * @param htmlText
	 *            email text, in HTML format
	 * @param plainText
	 *            email text, in plain text format
	 * @return The email message object
	 * @throws MessagingException
	 * @throws IOException
	 */
	protected MimeMessage createMimeMessage(Session session, InternetAddress from, InternetAddress recipient,
			List<InternetAddress> ccRecipients, String subject, String htmlText, String plainText)
					throws MessagingException, IOException {
		return createMimeMessage(session, from, recipient, ccRecipients, subject, htmlText, plainText,
				null /* bcc recipient */, null /* reply to */, null /* attachment creator */);
	}

	/**
	 * Create {@link MimeMessage} object
	 * 
	 * @param session
	 *            The {@link Session} object 
	 * @param from
	 *            sender
	 * @param recipient
	 *            recipient
	 * @param ccRecipients
	 *            CC recipients
	 * @param subject
	 *            message subject
	 * @param htmlText
	 *            email text, in HTML format
	 * @param plainText
	 *            email text, in plain text format
	 * @param bccRecipient
	 *            BCC recipient
	 * @param replyTo
	 *            address to reply to in case the recipients respond directly to the message
	 *            (not using the email client's Reply option)
	 * @param attachmentCreator
	 *            object that provides email attachments
	 * @return The email message object
	 * @throws MessagingException
	 * @throws IOException
	 */
	protected MimeMessage createMimeMessage(Session session, InternetAddress from, InternetAddress recipient,
			List<InternetAddress> ccRecipients, String subject, String htmlText, String plainText,
			InternetAddress bccRecipient, InternetAddress replyTo, AttachmentCreator attachmentCreator)
					throws MessagingException, IOException {
		// Wraps the single recipient so every overload shares the collection-based implementation.
		return createMimeMessage(session, from, Collections.singletonList(recipient), ccRecipients, subject, htmlText,
				plainText, bccRecipient, replyTo, attachmentCreator);
	}

	/**
	 * Send the mail
	 * @param session The {@link Session} object that contains the requested session
	 * @param message The message to send
	 * @param smtpSettings SMTP settings to use to send the message
	 * @param logger a {@link Logger} object to use while sending the mail
	 * @throws MessagingException In case of an exception during the process of sending the email message
	 */
	protected void doSend(Session session, MimeMessage message, SmtpSettings smtpSettings, Logger logger)
			throws MessagingException {
		// Read once so that TO, CC and BCC addresses are all passed explicitly to sendMessage.
		Address[] recipients = message.getAllRecipients();

		logger.warn("Sending email (" + message.getSubject() + ") to " + Arrays.toString(recipients)
		+ " using: " + smtpSettings.getSmtpHost());

		// -- Do send (with retries if needed)
		for (int retry = 0; retry < smtpSettings.getRetryCount(); retry++) {
			boolean shouldRetry = false;
			MessagingException retryCause = null;

			Transport transport = null;
			try {
				// Connect to the appropriate transport
				transport = session.getTransport(smtpSettings.isUseTLS() ? "smtps" : "smtp");
				transport.connect(smtpSettings.getSmtpHost(), smtpSettings.getSmtpPort(), smtpSettings.getSmtpUsername(),
						smtpSettings.getSmtpPassword());

				// Send the message
				transport.sendMessage(message, recipients);
				logger.info("Mail sent successfully to " + Arrays.toString(recipients) + " using: "
						+ smtpSettings.getSmtpHost());

				// Sent, no further attempts needed
				break;
			} catch (MessagingException e) {
				// Only the last attempt rethrows. Earlier failures are logged at debug level and
				// retried. With a count of 3, attempts 0 and 1 retry and attempt 2 throws.
				shouldRetry = retry + 1 < smtpSettings.getRetryCount();
				if (shouldRetry) {
					retryCause = e;
				} else {
					throw e;
				}
			} finally {
				// The transport is closed after every attempt, whether it succeeded or failed. A
				// close failure is logged and never replaces the send result.
				if (transport != null) {
					try {
						transport.close();
					} catch (MessagingException e) {
						logger.error("Cannot close SMTP Transport object.", e);
					}
				}
				if (shouldRetry) {
					logger.debug("Retrying to send mail due to error: " + retryCause);
					// The pause is retry + 1 + 1000 ms: 1001 ms after the first failure, 1002 ms
					// after the second.
					long millisToSleep = retry + 1 + 1000;
					try {
						Thread.sleep(millisToSleep);
					} catch (InterruptedException e) {
						// An interrupt stops the retries; the interrupt flag is restored and the
						// last send failure is thrown.
						logger.debug("Interrupted while trying to sleep: " + e);
						Thread.currentThread().interrupt();
						throw retryCause;
					}
				}
			}
		}
	}

	/**
	 * Return the internal message sender
	 * 
	 * @return The internal "sender" as an {@link InternetAddress} object that can be used as the
	 * "from" address when sending emails
	 */
	public InternetAddress getInternalSender() {
		return internalSender;
	}

	/**
	 * @return The server alerts recipient, as an {@link InternetAddress} object
	 */
	public InternetAddress getServerAlertsRecipient() {
		return serverAlertsRecipient;
	}

	/**
	 * @return The server info recipient, as an {@link InternetAddress} object
	 */
	public InternetAddress getServerInfoRecipient() {
		return serverInfoRecipient;
	}

	/**
	 * Returns the {@link Session} to use when sending email messages
	 * @param smtpSettings SMTP settings to use when constructing the {@link Session}
	 * @return The mail {@link Session} object that contains the requested session
	 */
	protected Session getSession(SmtpSettings smtpSettings) {
		// Creates a new Session on every call from these settings. Only the property prefix
		// depends on the TLS setting.
		CustomAuthenticator authenticator = new CustomAuthenticator(smtpSettings);

		String protocol = smtpSettings.isUseTLS() ? "mail.smtps" : "mail.smtp";
		String boolAsString = smtpSettings.isSmtpAuthentication() ? "true" : "false";

		Properties mailProperties = new Properties();
		mailProperties.setProperty(protocol + ".submitter", authenticator.getPasswordAuthentication().getUserName());
		mailProperties.setProperty(protocol + ".auth", boolAsString);
		mailProperties.setProperty(protocol + ".host", smtpSettings.getSmtpHost());
		mailProperties.setProperty(protocol + ".port", String.valueOf(smtpSettings.getSmtpPort()));

		return Session.getInstance(mailProperties, authenticator);
	}

	/* (non-Javadoc)
	 * @see com.torlatro.commons.mail.IMailSupport#notifyOnException(java.lang.Throwable, java.lang.String, java.lang.String, com.torlatro.commons.mail.SmtpSettings, org.slf4j.Logger)
	 */
	@Override
	public void notifyOnException(Throwable e, String serverName, String personality, SmtpSettings smtpSettings, 
			Logger l) throws GeneralMailException {
		// A null logger falls back to this class's own logger.
		Logger logger = l != null ? l : mailLogger;
		try {
			String subject = String.format(EXCEPTION_SUBJECT_FORMAT, personality, serverName);

			// The same HTML stack trace is used for both the plain and HTML parts.
			String messageText = SharedUtils.getFullStackTraceAsHTML(e);

			Session session = getSession(smtpSettings);
			MimeMessage message = createMimeMessage(session, getInternalSender(),
					getServerAlertsRecipient(), subject, messageText, messageText);
			doSend(session, message, smtpSettings, logger);
		} catch (Throwable ex) {
			// Any Throwable, including runtime errors, is logged and rethrown wrapped in
			// GeneralMailException.
			logger.error(ex.getMessage(), ex);
			throw new GeneralMailException(ex);
		}
	}

	/* (non-Javadoc)
	 * @see com.torlatro.commons.mail.IMailSupport#sendInternalEmail(java.lang.String, java.lang.String, java.lang.String, javax.mail.internet.InternetAddress, com.torlatro.commons.mail.SmtpSettings, org.slf4j.Logger)
	 */
	@Override
	public void sendInternalEmail(String subject, String body, String source, InternetAddress recipient, 
			SmtpSettings smtpSettings, Logger l) throws GeneralMailException {
		sendInternalEmail(subject, body, source, recipient, smtpSettings, l, null);
	}

	/* (non-Javadoc)
	 * @see com.torlatro.commons.mail.IMailSupport#sendInternalEmail(java.lang.String, java.lang.String, java.lang.String, javax.mail.internet.InternetAddress, com.torlatro.commons.mail.SmtpSettings, org.slf4j.Logger, com.torlatro.commons.mail.AttachmentCreator)
	 */
	@Override
	public void sendInternalEmail(String subject, String body, String source, InternetAddress recipient, 
			SmtpSettings smtpSettings, Logger l, AttachmentCreator attachmentCreator) throws GeneralMailException {
		Logger logger = l != null ? l : mailLogger;
		try {
			// The subject is prefixed with the source before the message is built.
			subject = String.format(INTERNAL_EMAIL_SUBJECT_FORMAT, source, subject);
			Session session = getSession(smtpSettings);
			MimeMessage message = createMimeMessage(session, getInternalSender(), recipient, null,
					subject, body, body, null, null, attachmentCreator);
			doSend(session, message, smtpSettings, logger);
		} catch (Throwable ex) {
			logger.error(ex.getMessage(), ex);
			throw new GeneralMailException(ex);
		}
	}

	/* (non-Javadoc)
	 * @see com.torlatro.commons.mail.IMailSupport#sendInternalEmail(java.lang.String, java.lang.String, java.lang.String, boolean, com.torlatro.commons.mail.SmtpSettings, org.slf4j.Logger)
	 */
	@Override
	public void sendInternalEmail(String subject, String body, String source, boolean isServerAlerts, 
			SmtpSettings smtpSettings, Logger logger) throws GeneralMailException {
		// MailSupport.this is the same object as this; the call resolves to the InternetAddress
		// overload. The recipient may be null if its setter was never called.
		MailSupport.this.sendInternalEmail(subject, body, source, getAppropriateRecipient(isServerAlerts), 
				smtpSettings, logger, null);
	}

	/* (non-Javadoc)
	 * @see com.torlatro.commons.mail.IMailSupport#sendInternalEmail(java.lang.String, java.lang.String, java.lang.String, boolean, com.torlatro.commons.mail.SmtpSettings, org.slf4j.Logger, com.torlatro.commons.mail.AttachmentCreator)
	 */
	@Override
	public void sendInternalEmail(String subject, String body, String source, boolean isServerAlerts, 
			SmtpSettings smtpSettings, Logger logger, AttachmentCreator attachmentCreator) throws GeneralMailException {
		MailSupport.this.sendInternalEmail(subject, body, source, getAppropriateRecipient(isServerAlerts), 
				smtpSettings, logger, attachmentCreator);
	}

	/**
	 * Sets the internal message sender
	 * 
	 * @param internalSender to set
	 *            The {@link InternetAddress} object that represents the internal message sender
	 */
	public void setInternalSender(InternetAddress internalSender) {
		this.internalSender = internalSender;
	}

	/**
	 * @param serverAlertsRecipient
	 *            the serverAlertsRecipient to set
	 */
	public void setServerAlertsRecipient(InternetAddress serverAlertsRecipient) {
		this.serverAlertsRecipient = serverAlertsRecipient;
	}

	/**
	 * @param serverInfoRecipient
	 *            the serverInfoRecipient to set
	 */
	public void setServerInfoRecipient(InternetAddress serverInfoRecipient) {
		this.serverInfoRecipient = serverInfoRecipient;
	}
}
