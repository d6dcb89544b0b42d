package net.brilara.snotify.atlassian.mailer.visitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimePart;

/**
 * A {@link IMessageVisitor} implementation using regex to find content with matching patterns.
 */
public class RegexVisitor extends ContentTypeVisitor {
  /** The applied pattern to search for matching text */
  private final Pattern pattern;

  /** The matches to return */
  private final List<MatchResult> matches = new ArrayList<>();

  /**
   * Constructor taking the pattern to use for finding relevant text.
   * 
   * @param pattern The pattern to search with
   */
  public RegexVisitor(final Pattern pattern) {
    // The pattern must be non-null, because its source is read right away for logging.
    this.pattern = pattern;
    getLogger().trace("Pattern used: {}", pattern.pattern());
  }

  @Override
  protected boolean isRelevant(final ContentType contentType) {
    // Any text subtype is searched, not only text/plain.
    return contentType.match("text/*");
  }

  /**
   * Checks the content of the given part for regex matches.
   * 
   * @param part The part to check
   */
  @Override
  protected void handlePart(final MimePart part) throws Exception {
    getLogger().trace("Found text content. Content transfer encoding: {}",
        part.getHeader("Content-Transfer-Encoding", null));
    // A text part whose content is not a String is logged and skipped instead of failing the
    // visit.
    final Object content = part.getContent();
    if (content instanceof String) {
      checkForMatch((String) content);
    } else {
      getLogger().warn("Expected content of type string, but was: {}",
          content == null ? null : content.getClass());
    }
  }

  /**
   * Checks if the given text matches the set pattern.
   * 
   * @param content The text to check
   */
  private void checkForMatch(final String content) {
    final Matcher matcher = this.pattern.matcher(content);
    while (matcher.find()) {
      getLogger().trace("Found match: {}", matcher.group());
      // toMatchResult takes a snapshot, since the matcher's groups change on the next find.
      // Matches collect across all text parts of the message in visit order.
      this.matches.add(matcher.toMatchResult());
    }
  }

  /**
   * Resets this visitor including found matches.
   */
  @Override
  protected void reset() {
    super.reset();
    // This runs at the start of each message visit, so matches never mix messages.
    this.matches.clear();
  }

  /**
   * Gets the matches this visitor found.
   * 
   * @return All known matches, may be empty but never {@code null}
   */
  public List<MatchResult> getMatches() {
    // This is a read-only view, not a copy, so it follows later visits and resets.
    return Collections.unmodifiableList(matches);
  }
}
