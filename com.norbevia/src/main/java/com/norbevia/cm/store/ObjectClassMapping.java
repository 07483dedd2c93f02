/*
 * Declares lookups that resolve a class name, or one of several fixed roles such as root, account
 * and group, to a CMObjectClass.
 */
package com.norbevia.cm.store;

import com.norbevia.cm.properties.CMObjectClass;

public interface ObjectClassMapping {

  public abstract CMObjectClass get(String className);

  public abstract CMObjectClass root();

  public abstract CMObjectClass account();

  public abstract CMObjectClass group();

  public abstract CMObjectClass contact();

  public abstract CMObjectClass distributionList();

  public abstract CMObjectClass aliasRoot();

}
