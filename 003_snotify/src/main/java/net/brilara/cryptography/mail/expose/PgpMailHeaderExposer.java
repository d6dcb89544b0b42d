/*
 * PGP variant; all exposing behavior comes from the abstract base.
 */
package net.brilara.cryptography.mail.expose;

public class PgpMailHeaderExposer extends AMailHeaderExposer {

}
