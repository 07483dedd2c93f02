package com.norbevia.cm.server;

public interface Header {

  public void setUserPreferenceValue(String key, String value);
  public void setCookie(String name, String value, String tokens);
  /**
   * The flag sets whether the cookie gets the HttpOnly attribute.
   */
  public void setCookie(String name, String value, String tokens, boolean HttpOnly);
  public void setMaxAgeForCookie(String name, String Tokens);
  public String getCookie(String name);

  
}
