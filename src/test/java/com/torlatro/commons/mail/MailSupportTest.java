package com.torlatro.commons.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;

/**
 * Sends through GreenMail, an SMTP server in this process on a free local port.
 */
public class MailSupportTest {

	private GreenMail server;

	@BeforeClass
	public static void trustTheTestServersCertificate() throws Exception {
		// GreenMail's SMTPS certificate is self-signed: this JVM trusts it.
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		SSLContext.setDefault(context);
	}

	@After
	public void stop() {
		if (server != null) {
			server.stop();
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static SmtpSettings settings(int port, boolean useTLS, int retryCount) {
		SmtpSettings settings = new SmtpSettings();
		settings.setSmtpHost("127.0.0.1");
		settings.setSmtpPort(port);
		settings.setSmtpUsername("alerts@example.org");
		settings.setSmtpPassword("secret");
		settings.setSmtpAuthentication(true);
		settings.setUseTLS(useTLS);
		settings.setRetryCount(retryCount);
		return settings;
	}

	private static MailSupport mailSupport() throws Exception {
		MailSupport mailSupport = new MailSupport();
		mailSupport.setInternalSender(new InternetAddress("alerts@example.org"));
		mailSupport.setServerAlertsRecipient(new InternetAddress("admin@example.org"));
		return mailSupport;
	}

	private GreenMail start(String protocol, int port) {
		server = new GreenMail(new ServerSetup(port, "127.0.0.1", protocol));
		server.setUser("alerts@example.org", "secret");
		server.start();
		return server;
	}

	@Test
	public void sendsAnInternalMailWithInlineLogoAndAttachmentOverSmtp() throws Exception {
		int port = freePort();
		start(ServerSetup.PROTOCOL_SMTP, port);
		File attachment = File.createTempFile("report", ".txt");
		Files.write(attachment.toPath(), "42 submissions".getBytes("UTF-8"));

		mailSupport().sendInternalEmail("Nightly report", "<img src=\"cid:scto_logo.png\"/> Done", "Scheduler", true,
				settings(port, false, 1), null, new AttachmentCreatorFileImpl(attachment));

		MimeMessage[] received = server.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("[Scheduler]: Nightly report", received[0].getSubject());
		assertEquals("admin@example.org", received[0].getAllRecipients()[0].toString());
		String raw = GreenMailUtil.getWholeMessage(received[0]);
		assertTrue(raw.contains("Content-ID: <scto_logo.png>"));
		assertTrue(raw.contains("filename=" + attachment.getName()));
		attachment.delete();
	}

	@Test
	public void notifiesOnExceptionOverSmtps() throws Exception {
		int port = freePort();
		start(ServerSetup.PROTOCOL_SMTPS, port);

		mailSupport().notifyOnException(new IllegalStateException("disk full"), "srv1", "web", settings(port, true, 1), null);

		MimeMessage[] received = server.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Error in web on srv1", received[0].getSubject());
		assertTrue(GreenMailUtil.getWholeMessage(received[0]).contains("java.lang.IllegalStateException: disk full"));
	}

	@Test
	public void retriesAFailedSendAndGivesUpAfterTheLastAttempt() throws Exception {
		final int port = freePort();
		final Logger log = LoggerFactory.getLogger(getClass());
		// The first attempt finds no server; the server starts when the retry is announced.
		Logger startOnRetry = new LegacyAbstractLogger() {
			public boolean isTraceEnabled() {
				return true;
			}

			public boolean isDebugEnabled() {
				return true;
			}

			public boolean isInfoEnabled() {
				return true;
			}

			public boolean isWarnEnabled() {
				return true;
			}

			public boolean isErrorEnabled() {
				return true;
			}

			protected String getFullyQualifiedCallerName() {
				return null;
			}

			protected void handleNormalizedLoggingCall(Level level, Marker marker, String msg, Object[] arguments,
					Throwable throwable) {
				log.info(msg);
				if (msg.startsWith("Retrying") && server == null) {
					start(ServerSetup.PROTOCOL_SMTP, port);
				}
			}
		};

		mailSupport().sendInternalEmail("Retry", "body", "Test", true, settings(port, false, 2), startOnRetry);
		assertEquals(1, server.getReceivedMessages().length);

		try {
			mailSupport().sendInternalEmail("Lost", "body", "Test", true, settings(freePort(), false, 2), null);
			fail("no server answers");
		} catch (GeneralMailException expected) {
			assertEquals(1, server.getReceivedMessages().length);
		}
	}

}
