/*
 * Supplies four dashes, which Jira wiki markup renders as a horizontal rule.
 */
package net.brilara.snotify.jira.mailer.decorator;

public class HorizontalLineDecoration implements ITicketDecoration {

    @Override
    public String getDecoration() {
        return "----";
    }

}
