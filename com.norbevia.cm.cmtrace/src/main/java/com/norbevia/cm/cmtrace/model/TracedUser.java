package com.norbevia.cm.cmtrace.model;

/**
 * Represents a trace session user.
 */
public class TracedUser {

  /** Encodes the user's CAMID */
  public String id;

  /** Indicates whether or not soap tracing should be enabled for user */
  public boolean soapEnabled;

  /** Indicates whether or not sql tracing should be enabled for user */
  public boolean sqlEnabled;

  /**
   * Create it.
   *
   * @param id
   *          User's CAM ID
   * @param sql
   *          enable tracing for SQL queries
   * @param soap
   *          enable tracing for SOAP requests
   */
  public TracedUser(String id, boolean sql, boolean soap) {
    // The id is kept exactly as given; the view only adds users whose trimmed id is non-empty, and
    // the id is never edited after that.
    this.id = id;
    sqlEnabled = sql;
    soapEnabled = soap;
  }

  /** plain and simple ctor. */
  public TracedUser() {
  //
  }

  /**
   * Dump everything to a string.
   *
   * @return string representation of this object
   */
  public String toString() {
    // The output has one "name: value" line per field, each ending in a newline, e.g. "id: x\nsql:
    // true\nsoap: false\n".
    StringBuilder os = new StringBuilder();
    os.append("id: ").append(id).append("\n").append("sql: ")
    .append(sqlEnabled).append("\n").append("soap: ")
    .append(soapEnabled).append("\n");
    return os.toString();
  }

}
