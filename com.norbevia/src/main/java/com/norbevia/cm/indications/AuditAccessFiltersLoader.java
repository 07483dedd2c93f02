/*
 * Builds the audit filters from an XML document, keyed by upper-cased operation name. The named
 * groups under groups/group are resolved first, each into a set of upper-cased class names. Each
 * operations/operation element then combines the groups it references with its own class children
 * into one AuditAccessFilter. Filters that report isEmpty are dropped, so such operations get no
 * map entry.
 */
package com.norbevia.cm.indications;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.server.CMException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class AuditAccessFiltersLoader {

  /**
   * Returned for a baseClass entry. Because it is empty, AuditAccessFilter.addGroup turns the
   * filter into one that matches any non-null class name.
   */
  private final HashSet<String> EMPTY_SET = new HashSet<String>();
  private final CMObjectClasses objectClasses;

  public AuditAccessFiltersLoader(CMObjectClasses objectClasses) {
    this.objectClasses = objectClasses;
  }

  public HashMap<String, AuditAccessFilter> load(InputStream is) throws DocumentException, CMException {
    SAXReader reader = new SAXReader();
    // Do not resolve external entities or DTDs
    try {
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (SAXException e) {
      // parser does not support these features; keep its defaults
    }
    // The whole stream is parsed before any element is checked, so malformed XML fails here as a
    // DocumentException.
    Document doc = reader.read(is);
    return load(doc.getRootElement());
  }

  protected HashMap<String, AuditAccessFilter> load(Element el) throws CMException {
    if (!el.getName().equals("auditFilters"))
      throw new CMException("cmExpectedElement", new CMException.Parm("Name",
                                                                      "auditFilters"),
                            new CMException.Parm("Found", el.getName()));
    // Groups must be loaded before operations, because operations refer to groups by name.
    HashMap<String, Set<String>> groups = loadGroups(el);
    return loadOperations(el, groups);
  }

  private HashMap<String, AuditAccessFilter> loadOperations(Element el,
                                                           HashMap<String, Set<String>> groups) throws CMException {
    HashMap<String, AuditAccessFilter> result = new HashMap<String, AuditAccessFilter>();
    for (Iterator i = el.selectNodes("operations/operation").iterator(); i.hasNext();) {
      el = (Element) i.next();
      String name = el.attributeValue("name");
      if (name == null || name.length() == 0)
        throw new CMException("cmExpectedAttributeMissing",
                              new CMException.Parm("Name", "name"),
                              new CMException.Parm("Element", el.getName()));
      AuditAccessFilter filter = createFilter(el, groups);
      // The key is upper-cased, and a later operation with the same name replaces an earlier one.
      if (!filter.isEmpty())
        result.put(name.toUpperCase(), filter);
    }
    return result;
  }

  private AuditAccessFilter createFilter(Element el, HashMap<String, Set<String>> groups)
      throws CMException {
    String text = el.attributeValue("filterUndefined");
    // Boolean.parseBoolean returns true only for "true", ignoring case. Any other text, such as
    // "yes", leaves undefined objects unmatched.
    boolean filterUndefined = text == null ? false : Boolean.parseBoolean(text);
    AuditAccessFilter filter = new AuditAccessFilter(filterUndefined);
    for (Iterator i = el.elements("group").iterator(); i.hasNext();) {
      Element groupEl = (Element) i.next();
      text = groupEl.getText();
      // The group element's text is looked up exactly as written, without trimming. A declared
      // group that had no class entries was never stored, so referring to it also throws here.
      Set<String> group = groups.get(text);
      if (group == null)
        throw new CMException("cmUnresolvedClassGroup", new CMException.Parm("Name",
                                                                             text));
      filter.addGroup(group);
    }
    // The operation's own class elements act as one extra unnamed group.
    Set<String> group = loadClasses(el.elements("class").iterator());
    if (group != null)
      filter.addGroup(group);
    return filter;
  }

  private HashMap<String, Set<String>> loadGroups(Element el) throws CMException {
    HashMap<String, Set<String>> groups = new HashMap<String, Set<String>>();
    for (Iterator i = el.selectNodes("groups/group").iterator(); i.hasNext();) {
      el = (Element) i.next();
      String name = el.attributeValue("name");
      if (name == null || name.length() == 0)
        throw new CMException("cmExpectedAttributeMissing",
                              new CMException.Parm("Name", "name"),
                              new CMException.Parm("Element", el.getName()));
      // All child elements are read as class entries, whatever their element name.
      Set<String> classes = loadClasses(el.elements().iterator());
      if (classes != null)
        groups.put(name, classes);
    }
    return groups;
  }

  private Set<String> loadClasses(Iterator it) throws CMException {
    HashSet<String> result = new HashSet<String>();
    while (it.hasNext()) {
      Element el = (Element) it.next();
      String name = el.getText();
      // A baseClass entry stops the scan at once and discards any classes already collected, so
      // the entries after it are not validated.
      if (name.equals("baseClass"))
        return EMPTY_SET;
      addObjectClassToSet(name, result);
    }
    // Returns null when there are no entries, so callers skip adding the group.
    return result.size() == 0 ? null : result;
  }

  private void addObjectClassToSet(String name, Set<String> set) throws CMException {
    CMObjectClass cls = objectClasses.getClassByName(name);
    if (cls == null)
      throw new CMException("cmInvalidObjectClass", new CMException.Parm("Class", name));
    ArrayList derived = cls.getDerivedClasses();
    for (int i = 0; i < derived.size(); i++) {
      cls = (CMObjectClass) derived.get(i);
      // The names are stored upper-cased, so AuditAccessFilter.matches finds a class only when it
      // is given the name in upper case.
      set.add(cls.getName().toUpperCase());
    }
  }
}
