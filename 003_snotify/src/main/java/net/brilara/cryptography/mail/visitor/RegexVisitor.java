package net.brilara.cryptography.mail.visitor;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;

public class RegexVisitor extends ContentTypeVisitor {

    private final Pattern pattern;

    /**
     * Grows with each checkForMatch call, from bodies and headers alike, until reset clears it.
     */
    private final List<MatchResult> matches = new ArrayList<>();

    private boolean checkHeaders;

    private String contentType = "text/*";

    public RegexVisitor(Pattern pattern) {
        super();
        this.pattern = pattern;
        getLogger().trace("Pattern used: {}", pattern.pattern());
    }

    @Override
    public void visit(MimeMessage msg) throws Exception {
        // The body is scanned first, so header matches come after body matches in the list.
        super.visit(msg);
        if(isCheckHeaders()){
            checkHeaders(msg);
        }
    }

    @Override
    protected boolean isRelevant(ContentType contentType){
        return contentType.match(this.contentType);
    }

    @Override
    protected void handlePart(MimePart part) throws Exception {
        getLogger().trace("Found text content. Content transfer encoding: {}",
                        part.getHeader("Content-Transfer-Encoding", null));

        final Object content = part.getContent();
        // Any other content object, or null, is logged and skipped.
        if(content instanceof String){
            checkForMatch((String) content);
        } else {
            getLogger().warn("Expected content of type string, but was: {}",
                            (content == null ? null : content.getClass()));
        }
    }

    @SuppressWarnings("unchecked")
    private void checkHeaders(MimeMessage msg) throws MessagingException {
        final Enumeration<Header> headers = msg.getAllHeaders();
        while(headers.hasMoreElements()){
            final Header header = headers.nextElement();
            try {
                // Decoding encoded words and unfolding line breaks lets a pattern see the value as
                // one plain line.
                final String value = MimeUtility.unfold(MimeUtility.decodeText(header.getValue()));
                checkForMatch(header.getName() + ": " + value);
            } catch(UnsupportedEncodingException e){
                getLogger().warn("Could not decode header \"" + header.getName()
                                + "\" in message with ID \"" + getMsgId()
                                + "\". Error message: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Checks the passed string for any matches to the underlying pattern.
     *
     * @param content
     *         the string that shall be checked.
     */
    private void checkForMatch(String content) {
        Matcher matcher = pattern.matcher(content);
        while(matcher.find()){
            getLogger().trace("Found match: {}", matcher.group());
            // toMatchResult keeps a snapshot of this match, so its groups stay valid after find
            // moves on.
            matches.add(matcher.toMatchResult());
        }
    }

    @Override
    protected void reset() {
        super.reset();
        matches.clear();
    }

    public List<MatchResult> getMatches() {
        // The view is read-only but live, so later matches or a reset show through it.
        return Collections.unmodifiableList(matches);
    }

    public List<MatchResult> getResult() {
        return getMatches();
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isCheckHeaders() {
        return checkHeaders;
    }

    public void setCheckHeaders(boolean checkHeaders) {
        this.checkHeaders = checkHeaders;
    }
}
