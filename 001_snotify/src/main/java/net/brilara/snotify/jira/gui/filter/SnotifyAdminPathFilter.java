/*
 * Guards five admin action aliases, each canonical only as /secure/admin/ followed by the alias,
 * an optional command and ".jspa".
 */
package net.brilara.snotify.jira.gui.filter;

public class SnotifyAdminPathFilter extends ASnotifyPathFilter {

  public SnotifyAdminPathFilter() {
    super(
        "/secure/admin/",
        "SnotifyGlobalSettingsAction",
        "SnotifyKeystoreSettingsAction",
        "SnotifyPrivateKeystoreSettingsAction",
        "SnotifyInstallationGuideAction",
        "TweakSnotifyAction");
  }

}
