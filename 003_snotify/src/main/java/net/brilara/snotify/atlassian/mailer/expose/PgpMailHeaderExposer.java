package net.brilara.snotify.atlassian.mailer.expose;

/**
 * PGP variant; all behaviour comes unchanged from AMailHeaderExposer.
 */
public class PgpMailHeaderExposer extends AMailHeaderExposer {

}
