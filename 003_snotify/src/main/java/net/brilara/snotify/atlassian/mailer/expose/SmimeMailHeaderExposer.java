package net.brilara.snotify.atlassian.mailer.expose;

/**
 * S/MIME variant; all behaviour comes unchanged from AMailHeaderExposer.
 */
public class SmimeMailHeaderExposer extends AMailHeaderExposer {

}
