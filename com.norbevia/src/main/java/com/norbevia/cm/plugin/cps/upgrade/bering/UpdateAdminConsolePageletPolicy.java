package com.norbevia.cm.plugin.cps.upgrade.bering;

import com.norbevia.cm.constants.CMError;

/**
 * Builds one content manager update request that applies the given policy XML to the admin console
 * pagelets tied to one capability name.
 */
public class UpdateAdminConsolePageletPolicy {
  private String name_;
  private String policy_;
  /**
   * The buffer is never cleared, so a second call to execute appends a second request after the
   * first; after an unknown name it is null and a later call to execute throws.
   */
  private StringBuffer command = new StringBuffer();
  UpdateAdminConsolePageletPolicy(String name, String policy) {
    name_ = name;
    policy_ = policy;
  }

  /*
   * Appends update searchpath xml tags to the buffer
   *
   */
  public void execute() {
    command.append("<cm:update xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
    command.append("<objects xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:baseClass[]\">");

    // Each known capability maps to a fixed set of pagelets; the names must match exactly,
    // including case.
    if (name_.equals("canUseScheduling")) {
      appendCanUseSchedulingPagelet();
    }
    else if (name_.equals("canUseServerAdministrationTool")) {
      appendCanUseServerAdministrationTool();
    }
    else if (name_.equals("canUseDirectoryTool")) {
      appendCanUseDirectoryTool();
    }
    else if (name_.equals("canUseCapabilitiesTool")) {
      appendCanUseCapabilitiesTool();
    }
    else if (name_.equals("canUsePortalAdministrationTool")) {
      appendCanUsePortalAdministrationTool();
    }
    else if (name_.equals("canUseContentStoreTool")) {
      appendCanUseContentStoreTool();
    }
    else {
      // unknown policy name, no command
      command = null;
      return;
    }

    // Reached only for a known name, so the closing tags always pair with the opening tags
    // appended above.
    command.append("</objects>");
    command.append("</cm:update>");
  }


  /*
   * Appends Portal Administration pagelets to the buffer.
   *
   */
  private void appendCanUsePortalAdministrationTool() {
    String console = getConsoleSearchPath();

    //configuration
    String parentPath = getConfigurationSearchPath(console);

    //styles
    String path = getPageletSearchPath(parentPath, "cmInitPageletStyles");
    buildItem(path);

    //portlet imports
    path = getPageletSearchPath(parentPath, "cmInitPageletPortletImports");
    buildItem(path);

    //security
    parentPath = getSecuritySearchPath(console);

    //administration security
    path = getPageletSearchPath(parentPath, "cmInitPageletNorbeviaAdministrationCapabilities");
    buildItem(path);
  }


  /*
   * Appends pagelets to the buffer.
   *
   */
  private void appendCanUseContentStoreTool() {
    String console = getConsoleSearchPath();

    //configuration
    String parentPath = getConfigurationSearchPath(console);

    //administrative tasks
    String path = getPageletSearchPath(parentPath, "cmInitPageletAdministrativeTasks");
    buildItem(path);

  }


  /*
   * Appends pagelets to the buffer.
   *
   */
  private void appendCanUseCapabilitiesTool() {
    String console = getConsoleSearchPath();

    //security
    String parentPath = getSecuritySearchPath(console);

    //capabilities
    String path = getPageletSearchPath(parentPath, "cmInitPageletCapabilities");
    buildItem(path);
  }


  /*
   * Appends pagelets to the buffer.
   *
   */
  private void appendCanUseDirectoryTool() {
    String console = getConsoleSearchPath();

    //configuration
    String parentPath = getConfigurationSearchPath(console);

    //Data Source connection
    String path = getPageletSearchPath(parentPath, "cmInitPageletDataSourceConnection");
    buildItem(path);

    //Distribution Lists and Contacts
    path = getPageletSearchPath(parentPath, "cmInitPageletDistributionListsandContacts");
    buildItem(path);

    //printers
    path = getPageletSearchPath(parentPath, "cmInitPageletPrinters");
    buildItem(path);

    //security
    parentPath = getSecuritySearchPath(console);

    //users, groups and roles
    path = getPageletSearchPath(parentPath, "cmInitPageletUsersGroupsandRoles");
    buildItem(path);
  }


  /*
   * Appends pagelets to the buffer.
   *
   */
  private void appendCanUseServerAdministrationTool() {
    String console = getConsoleSearchPath();

    //dispatchers and services
    String parentPath = getConfigurationSearchPath(console);
    String path = getPageletSearchPath(parentPath, "cmInitPageletDispatchersandServices");
    buildItem(path);

    //status
    parentPath = getStatusSearchPath(console);

    //system
    path = getPageletSearchPath(parentPath, "cmInitPageletSystem");
    buildItem(path);

    //security
    parentPath = getSecuritySearchPath(console);

    //UI Profile Administration
    path = getPageletSearchPath(parentPath, "cmInitPageletUIProfileAdministration");
    buildItem(path);
  }


  /*
   * Appends pagelets to the buffer.
   *
   */
  private void appendCanUseSchedulingPagelet() {
    String console = getConsoleSearchPath();

    //status
    String parentPath = getStatusSearchPath(console);

    //current activities
    String path = getPageletSearchPath(parentPath, "cmInitPageletCurrentActivities");
    buildItem(path);
    //past activities
    path = getPageletSearchPath(parentPath, "cmInitPageletPastActivities");
    buildItem(path);
    //upcoming activities
    path = getPageletSearchPath(parentPath, "cmInitPageletUpcomingActivities");
    buildItem(path);

    //schedules
    path = getPageletSearchPath(parentPath, "cmInitPageletSchedules");
    buildItem(path);
  }


  /*
   * Appends a pagelet item with the search path and the policy to the buffer.
   *
   */
  private void buildItem(String searchPath) {
    //item
    command.append("<item xsi:type=\"cm:pagelet\">");
    //the search path
    command.append("<searchPath xsi:type=\"cm:stringProp\"><value>");
    // The search path is inserted without escaping, so a localized name containing markup
    // characters would change the request XML.
    command.append(searchPath);
    command.append("</value></searchPath>");
    //the policy
    command.append(policy_);
    //close off
    command.append("</item>");
  }


  /*
   * Gets the searchpath that locates Console folder
   *
   */
  private String getConsoleSearchPath() {
    // Folder and pagelet names come from localized message lookups, so the path follows the
    // message resources rather than fixed strings.
    StringBuffer buf = new StringBuffer("/portal");
    buf.append("/portalPackage[@name='");
    buf.append(CMError.getMessage("cmInitPortalPackageAdmin", null, null));
    buf.append("']/pageletFolder[@name='");
    buf.append(CMError.getMessage("cmInitPageletFolderPagelets", null, null));
    buf.append("']/pageletFolder[@name='");
    buf.append(CMError.getMessage("cmInitPageletFolderConsole", null, null));
    // Example result:
    // /portal/portalPackage[@name='A']/pageletFolder[@name='B']/pageletFolder[@name='C'], where A,
    // B and C are the looked-up names.
    buf.append("']");

    return buf.toString();
  }


  /*
   * Appends the status folder search path to the console folder search path
   *
   */
  private String getStatusSearchPath(String path) {
    StringBuffer buf = new StringBuffer(path);
    buf.append("/pageletFolder[@name='");
    buf.append(CMError.getMessage("cmInitPageletFolderStatus", null, null));
    buf.append("']");

    return buf.toString();
  }


  /*
   * Appends the security folder search path to the console folder search path
   *
   */
  private String getSecuritySearchPath(String path) {
    StringBuffer buf = new StringBuffer(path);
    buf.append("/pageletFolder[@name='");
    buf.append(CMError.getMessage("cmInitPageletFolderSecurity", null, null));
    buf.append("']");

    return buf.toString();
  }


  /*
   * Appends the configuration folder search path to the console folder search path
   *
   */
  private String getConfigurationSearchPath(String path) {
    StringBuffer buf = new StringBuffer(path);
    buf.append("/pageletFolder[@name='");
    buf.append(CMError.getMessage("cmInitPageletFolderConfiguration", null, null));
    buf.append("']");

    return buf.toString();
  }


  /*
   * Appends the pagelet search path to the folder search path
   *
   */
  private String getPageletSearchPath(String parentPath, String initMsgCode) {
    StringBuffer buf = new StringBuffer(parentPath);
    buf.append("/pagelet[@name='");
    buf.append(CMError.getMessage(initMsgCode, null, null));
    buf.append("']");

    return buf.toString();
  }


  /*
   * Returns the update xml built by execute, or null if the policy name was not recognized
   *
   */
  public String getCommand() {
    if (command == null) {
      return null;
    }

    return command.toString();
  }
}
