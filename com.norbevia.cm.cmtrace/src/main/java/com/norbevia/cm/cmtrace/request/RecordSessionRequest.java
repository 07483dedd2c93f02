package com.norbevia.cm.cmtrace.request;

import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtools.core.request.XMLRequestRenderer;
import com.norbevia.cm.cmtrace.model.TracedUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

/**
* Generates a recordSession SOAP request.
*/
public class RecordSessionRequest extends CMRequest {

  /** contains a list of traced users */
  private List<TracedUser> m_tracedUsers;

  /** indicates that next request is the one to refresh data */
  private boolean nextIsRefresh = false;

  /**
   * Ctor, initialize list of traced users.
   */
  public RecordSessionRequest() {
    m_tracedUsers = new ArrayList<TracedUser>();
  }

  /**
   * Return a copy of the internal list of traced users.
   *
   * @return list of all traced users
   */
  public List<TracedUser> getTracedUsers() {
    return new ArrayList<TracedUser>(m_tracedUsers);
  }

  /**
   * Add a user to this request.
   *
   * @param u the user to be added
   */
  public void addTracedUser(TracedUser u) {
    m_tracedUsers.add(u);
  }

  /**
   * Remove a user from this request.
   *
   * @param u the user to be removed
   */
  public void removeTracedUser(TracedUser u) {
    m_tracedUsers.remove(u);
  }

 /**
  * indicates that the next published request should be the one to update the
  * traced users.
  */
  public void makeNextRefresh() {
    nextIsRefresh = true;
  }

  /**
   * Fill the body part. A refresh request carries no user list.
   *
   * @param body the body element
   * @param biBusNS the bibus namespace
   */
  public void buildSoapBody(Element body, Namespace biBusNS) {
    // The recordSession element is always written; only its users child depends on the refresh
    // flag.
    Element session = body.addElement(new QName("recordSession", biBusNS));

    // A refresh sends an empty recordSession so the reply reports the current traced users without
    // changing them. The flag is reset here, so only one send is affected.
    if (nextIsRefresh) {
      this.nextIsRefresh = false;
    } else {
      Element users = XMLRequestRenderer.addElementTo(session, "users",
          "SOAP-ENC" + ":Array", null);
      // The declared array length must match the number of item elements written below. Both come
      // from the same list during this call, e.g. three users give "bus:traceUser[3]".
      users.addAttribute(
          new QName("arrayType",
          XMLRequestRenderer.NS_SOAPENC),
          "bus:traceUser[" + m_tracedUsers.size() + "]");

      // Items are written in list order with user, soap and sql children. parse reads those same
      // child names back.
      for (TracedUser u : m_tracedUsers) {
        Element item = XMLRequestRenderer.addElementTo(users, "item",
            "bus:traceUser", null);

        XMLRequestRenderer.addElementTo(item, "user", "xsd:string", u.id);
        XMLRequestRenderer.addElementTo(item, "soap", "xsd:boolean",
            String.valueOf(u.soapEnabled));
        XMLRequestRenderer.addElementTo(item, "sql", "xsd:boolean",
            String.valueOf(u.sqlEnabled));
      }
    }
  }

  /**
   * Parse the SOAP response and replace the list of traced users with the
   * users it contains.
   *
   * @param resp the response document
   * @throws CMToolsException in case some exception occured
   */
  public void parse(Document resp) throws CMToolsException {
    // The list is cleared first, so the reply fully replaces local users. A reply with no items
    // leaves the list empty.
    m_tracedUsers.clear();
    // local-name() matches envelope elements whatever their namespace prefix. The users and item
    // steps are unprefixed and only match elements in no namespace.
    String path = "/*[local-name()='Envelope']/*[local-name()='Body']"
        + "/*[local-name()='recordSession']/users/item";
    List<Node> items = resp.selectNodes(path);
    for (Iterator<Node> i = items.iterator(); i.hasNext();) {
      Node cur = i.next();
      TracedUser u = new TracedUser();
      // Each item must have user, soap and sql children. If one is missing, selectSingleNode
      // yields null and getText throws.
      u.id = cur.selectSingleNode("./user").getText();
      // Boolean.valueOf gives true only for "true", ignoring case. Any other text, including "1",
      // becomes false.
      u.soapEnabled = Boolean.valueOf(cur.selectSingleNode("./soap").getText());
      u.sqlEnabled = Boolean.valueOf(cur.selectSingleNode("./sql").getText());
      m_tracedUsers.add(u);
    }
  }

}
