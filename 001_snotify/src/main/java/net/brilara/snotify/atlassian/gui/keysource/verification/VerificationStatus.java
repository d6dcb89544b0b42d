package net.brilara.snotify.atlassian.gui.keysource.verification;

/**
 * One result of a verification: its kind and the texts shown for it. The texts are plain text, not
 * HTML. Callers set the fields directly.
 */
public class VerificationStatus {

	/** The kind of the result. */
	public EVerificationStatusType type;

	/** The title, usually naming the verified source. */
	public String title;

	/** The sub title, naming the step of the verification; may be null. */
	public String subTitle;

	/** The message. */
	public String message;
}
