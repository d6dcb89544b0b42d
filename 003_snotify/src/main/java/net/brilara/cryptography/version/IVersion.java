package net.brilara.cryptography.version;

/**
 * Something that has a version.
 */
public interface IVersion {

    /**
     * @return The version, e.g. "1.2.3"; may be <code>null</code> if unknown.
     */
    String getVersion();
}
