/*
 * Contract for one piece of markup placed in the message's status panel.
 */
package net.brilara.snotify.jira.mailer.decorator;

public interface ITicketDecoration {

    String getDecoration();

}
