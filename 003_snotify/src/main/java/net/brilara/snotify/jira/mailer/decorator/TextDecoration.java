/*
 * Passes the given text through unchanged; a null text is appended as "null" by MessageDecorator.
 */
package net.brilara.snotify.jira.mailer.decorator;

public class TextDecoration implements ITicketDecoration {

    private final String text;

    public TextDecoration(String text) {
        this.text = text;
    }

    public String getDecoration() {
        return text;
    }

}
