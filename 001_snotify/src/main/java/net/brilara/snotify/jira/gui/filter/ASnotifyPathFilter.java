/*
 * Answers 404 when a protected action is reached by any path other than its canonical URL, and
 * throws when one is included. Subclasses pass a directory and action aliases, from which the
 * constructor builds a loose pattern that finds an alias anywhere in a path and a strict one for
 * the canonical form. doFilter runs the loose check on both the dispatch path and the URI and then
 * applies the strict check before passing the request on.
 */
package net.brilara.snotify.jira.gui.filter;

import java.io.IOException;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public abstract class ASnotifyPathFilter implements Filter {

  private final Pattern actionPath;
  private final Pattern canonicalPath;

  protected ASnotifyPathFilter(String directory, String... aliases) {
    StringJoiner alternatives = new StringJoiner("|", "(?:", ")");
    for (String alias : aliases) {
      alternatives.add(Pattern.quote(alias));
    }
    // An alias must start the path or follow a slash, and then end the path or be followed by '!',
    // '.' or ';'. With find(), this catches "/x/TweakSnotifyAction;foo" as well as
    // "TweakSnotifyAction!default.jspa".
    this.actionPath = Pattern.compile("(?:^|/)" + alternatives + "(?:[!.;].*|$)");
    // The whole path after the context path must match: the directory, an alias, an optional
    // "!command" of word characters, and ".jspa", e.g.
    // "/secure/admin/TweakSnotifyAction!default.jspa".
    this.canonicalPath =
        Pattern.compile(Pattern.quote(directory) + alternatives + "(?:![A-Za-z0-9_]+)?\\.jspa");
  }

  @Override
  public final void doFilter(
      ServletRequest request,
      ServletResponse response,
      FilterChain chain) throws IOException, ServletException {
    HttpServletRequest httpRequest = (HttpServletRequest) request;
    HttpServletResponse httpResponse = (HttpServletResponse) response;
    // During an include, the getters report the including request, so the target's paths are read
    // from the include attributes.
    boolean included = httpRequest.getDispatcherType() == DispatcherType.INCLUDE;
    String servletPath = included
        ? (String) httpRequest.getAttribute(RequestDispatcher.INCLUDE_SERVLET_PATH)
        : httpRequest.getServletPath();
    String pathInfo = included
        ? (String) httpRequest.getAttribute(RequestDispatcher.INCLUDE_PATH_INFO)
        : httpRequest.getPathInfo();
    String uri = included
        ? (String) httpRequest.getAttribute(RequestDispatcher.INCLUDE_REQUEST_URI)
        : httpRequest.getRequestURI();
    String dispatchPath = (servletPath == null ? "" : servletPath)
        + (pathInfo == null ? "" : pathInfo);
    // A match in either the joined servlet path and pathInfo or the raw URI triggers the checks.
    if (isProtectedAction(dispatchPath) || isProtectedAction(uri)) {
      String originalUri = (String) httpRequest
          .getAttribute(RequestDispatcher.FORWARD_REQUEST_URI);
      String originalContext = (String) httpRequest
          .getAttribute(RequestDispatcher.FORWARD_CONTEXT_PATH);
      if (included) {
        throw new ServletException("Protected actions cannot be included");
      }
      // For a forward, both the current URI and the original URI, taken with its own context path,
      // must be canonical; an original URI with a null context fails.
      if (!isCanonical(uri, httpRequest.getContextPath())
          || originalUri != null && !isCanonical(originalUri, originalContext)) {
        httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
    }
    chain.doFilter(request, response);
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    // No configuration needed.
  }

  @Override
  public void destroy() {
    // No resources to release.
  }

  private boolean isProtectedAction(String path) {
    return path != null && actionPath.matcher(path).find();
  }

  /**
   * Null input, or a URI outside the context, fails. With context "/jira",
   * "/jira/secure/project/SnotifyProjectSettingsAction.jspa" is tested as
   * "/secure/project/SnotifyProjectSettingsAction.jspa".
   */
  private boolean isCanonical(String uri, String contextPath) {
    return uri != null
        && contextPath != null
        && uri.startsWith(contextPath)
        && canonicalPath.matcher(uri.substring(contextPath.length())).matches();
  }

}
