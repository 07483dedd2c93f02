package com.norbevia.cm.server;

public interface Header {

  public void setUserPreferenceValue(String key, String value);
  public void setCookie(String name, String value, String maxAge);
  /**
   * With the flag set, the max age is set only when the cookie has none yet.
   */
  public void setCookie(String name, String value, String maxAge, boolean onlySetMaxAgeIfEmpty);
  public void setMaxAgeForCookie(String name, String maxAge);
  public String getCookie(String name);

  
}
