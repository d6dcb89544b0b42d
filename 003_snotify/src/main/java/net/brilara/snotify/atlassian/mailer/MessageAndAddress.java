/*
 * Pairs one MIME message with one recipient; AMailer returns one per address and swaps in the
 * processed, report or do-not-send copy of the message.
 */
package net.brilara.snotify.atlassian.mailer;

import jakarta.mail.Address;
import jakarta.mail.internet.MimeMessage;

public class MessageAndAddress {
	/**
	 * Starts as the caller's message, shared by every entry from one getMessages call.
	 */
	public MimeMessage message;
	public Address address;

	public MessageAndAddress() {
	}

	public MessageAndAddress(final MimeMessage message, final Address address) {
		this.message = message;
		this.address = address;
	}

	@Override
	public String toString() {
		return "MessageAndAddress [message=" + message + ", address=" + address + "]";
	}
}
