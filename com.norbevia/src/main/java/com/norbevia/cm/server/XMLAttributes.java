package com.norbevia.cm.server;

/**
 * Simple base interface for a 'SAX' like attributes object
 * 
 */
public interface XMLAttributes {

  /**
   * Number of attributes contained in this object
   * 
   * @return Number of attributes contained in this object
   */
  int getLength();

  /**
   * Get the 'fully qualified name' of the Nth Attribute value
   * 
   * @param i
   *          index of attribute
   * @return
   */
  String getQName(int i);

  /**
   * Get the 'type' of the Nth Attribute
   * 
   * @param i
   *          index of attribute
   * @return the 'type' of the Nth Attribute
   */
  String getType(int i);

  /**
   * Get the 'Local Name' of the Nth Attribute value
   * 
   * @param i
   *          index of attribute
   * @return
   */
  String getLocalName(int i);

  /**
   * Get the 'URI' of the Nth Attribute value
   * 
   * @param i
   *          index of attribute
   * @return
   */
  String getURI(int i);

  /**
   * Get the 'value' of the Nth Attribute value
   * 
   * @param i
   *          index of attribute
   * @return
   */
  String getValue(int i);
}
