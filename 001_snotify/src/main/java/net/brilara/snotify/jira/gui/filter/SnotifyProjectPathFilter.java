/*
 * Guards SnotifyProjectSettingsAction, whose only canonical form lies under /secure/project/.
 */
package net.brilara.snotify.jira.gui.filter;

public class SnotifyProjectPathFilter extends ASnotifyPathFilter {

  public SnotifyProjectPathFilter() {
    super("/secure/project/", "SnotifyProjectSettingsAction");
  }

}
