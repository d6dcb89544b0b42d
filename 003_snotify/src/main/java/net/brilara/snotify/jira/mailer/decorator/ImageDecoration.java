/*
 * Renders an image in Jira wiki markup as the URL between exclamation marks, with optional alt and
 * title attributes after a pipe. The markup is built once in the constructor and returned
 * unchanged afterwards.
 */
package net.brilara.snotify.jira.mailer.decorator;

public class ImageDecoration implements ITicketDecoration {

    private final String deco;

    public ImageDecoration(String imageUrl) {
        this(imageUrl, null, null);
    }

    public ImageDecoration(final String imageUrl, final String title, final String altName) {
        StringBuilder builder = new StringBuilder(200);
        builder.append('!');
        builder.append(imageUrl);
        // Example: alt "encrypted" and title "ENC OK" give !u|alt="encrypted",title="ENC OK"!;
        // only a title gives !u|title="ENC OK"!; neither gives !u! with no pipe.
        if (title != null || altName != null) {
            builder.append('|');
            if (altName != null) {
                builder.append("alt=\"");
                builder.append(altName);
                builder.append('"');
                // The comma appears only when both attributes are present, so there is never a
                // trailing or leading comma.
                if (title != null) {
                    builder.append(',');
                }
            }
            if (title != null) {
                builder.append("title=\"");
                builder.append(title);
                builder.append('"');
            }
        }
        builder.append('!');
        this.deco = builder.toString();
    }

    @Override
    public String getDecoration() {
        return deco;
    }

}
