package net.brilara.snotify.confluence.mailer.security.key;

/**
 * A generic key for the S/Notify Confluence Plugin.
 *
 * @param T
 *            The type of the key that can be used to encrypt the data.
 */
public abstract class ASnotifyKey<T> implements ISnotifyKey<T> {

	private EKeyValidity keyValidity = EKeyValidity.VALID;

	@Override
	public EKeyValidity getKeyValidity() {
		return keyValidity;
	}

	/**
	 * Null falls back to VALID, so getKeyValidity never returns null.
	 */
	protected void setKeyValidity(EKeyValidity keyValidity) {
		this.keyValidity = keyValidity;
		if (keyValidity == null) {
			this.keyValidity = EKeyValidity.VALID;
		}
	}
}
