/*
 * Sends a plain-text UTF-8 mail through the JavaMailSender bean from the application context. The
 * sender, recipient list, subject and body come from the Mail model.
 */
package com.lc.ibps.components.mail;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.components.mail.model.Mail;

/**
 * 邮件发送：通过 Spring 的 JavaMailSender（spring.mail.*）发送纯文本邮件。
 */
public class EmailUtil {

	private EmailUtil() {
	}

	/**
	 * 发送邮件；构造邮件失败时抛出 RuntimeException，发送失败抛出 Spring 的 MailException。
	 */
	public static void sendEmail(Mail mail) {
		JavaMailSender sender = AppUtil.getBean(JavaMailSender.class);
		MimeMessage message = sender.createMimeMessage();
		try {
			MimeMessageHelper helper = new MimeMessageHelper(message, false, "UTF-8");
			helper.setFrom(mail.getSenderAddress());
			// Recipients may be separated by commas or semicolons with any spaces around them: "
			// a, b;c " gives a, b and c. Trimming first stops surrounding spaces from producing an
			// empty first or last entry.
			helper.setTo(mail.getReceiverAddresses().trim().split("\\s*[,;]\\s*"));
			helper.setSubject(mail.getSubject());
			helper.setText(mail.getContent(), false);
		} catch (MessagingException e) {
			// MessagingException is checked, so it is wrapped; no message is sent when building
			// fails.
			throw new RuntimeException("build mail failed: " + e.getMessage(), e);
		}
		sender.send(message);
	}
}
