/*
 * Guards EmailSecurityEdit, whose only canonical form lies directly under /secure/.
 */
package net.brilara.snotify.jira.gui.filter;

public class SnotifyUserPathFilter extends ASnotifyPathFilter {

  public SnotifyUserPathFilter() {
    super("/secure/", "EmailSecurityEdit");
  }

}
