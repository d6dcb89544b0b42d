package net.brilara.snotify.atlassian.gui.keysource.verification;

import java.util.List;

/**
 * A check of one key source setting, giving the results to show to the administrator.
 */
public interface IKeySourceVerification {

	/**
	 * Runs the check.
	 *
	 * @return the results in the order of the checked steps
	 */
	List<VerificationStatus> verify();
}
