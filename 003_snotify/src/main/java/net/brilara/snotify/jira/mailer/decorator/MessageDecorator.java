/*
 * Puts a gray status panel in front of a mail message. Each decoration's markup is joined inside
 * one panel. The message then becomes a two-part multipart: the panel text first, the original
 * content second.
 */
package net.brilara.snotify.jira.mailer.decorator;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.brilara.cryptography.util.MessageUtil;

public class MessageDecorator {

    private final List<ITicketDecoration> decorations = new ArrayList<>(5);

    public List<ITicketDecoration> getDecorations() {
        return decorations;
    }

    public void apply(MimeMessage msg) throws MessagingException, IOException {
        // With no decorations the message is left untouched, with no panel and no change to its
        // structure.
        if (getDecorations().isEmpty()) {
            return;
        }
        StringBuilder builder = new StringBuilder(500);
        builder.append("{panel:bgColor=#f8f8f8|borderColor=#f0f0f0}{color:gray}");
        // Each decoration is followed by a space, so there is a trailing space before the closing
        // color tag.
        for (ITicketDecoration decoration : getDecorations()) {
            builder.append(decoration.getDecoration());
            builder.append(' ');
        }
        builder.append("{color}{panel}\n\n");
        // Create new body part
        MimeBodyPart part1 = new MimeBodyPart();
        part1.setText(builder.toString(), "UTF-8");
        part1.setDescription("Security Status as Markup.");
        // Move old content
        MimeBodyPart part2 = new MimeBodyPart();
        // The old content is moved into part2 before setContent replaces it, so it is not lost
        // when the multipart takes its place.
        MessageUtil.movePart(msg, part2);
        part2.setDescription("Actual Content from Message.");
        // Set full message as new content
        MimeMultipart multi = new MimeMultipart();
        multi.addBodyPart(part1);
        multi.addBodyPart(part2);
        msg.setContent(multi);
        // Remove any content disposition
        msg.setDisposition(null);
        // Required so the headers match the new multipart content.
        msg.saveChanges();
    }

}
