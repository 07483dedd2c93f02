package com.norbevia.cm.util;

import com.norbevia.cm.properties.CMProperty;

/**
 * Composite key for cache of property values, stored into temp files.
 * This (lightweight) object can be created for objects with unique content,
 * without reading actual streams (if, for example, metadata informations will
 * help to identify them).
 */
public class CMTempFileCacheKey
{
  /**
   * Keys match on object id plus property name only; stream content is never compared.
   */
  public int objectId_;
  public String propName_;

  public CMTempFileCacheKey(int id, CMProperty prop)
  {
    setup(id, prop);
  }

  private void setup(int id, CMProperty prop)
  {
    if (prop == null)
      throw new IllegalStateException("property must not be null");

    objectId_ = id;
    // Throws IllegalStateException for a null property before any field is set.
    propName_ = new String(prop.getName());
  }

  public boolean equals(Object other)
  {
    if (this == other)
      return true;

    if (!(other instanceof CMTempFileCacheKey))
      return false;

    CMTempFileCacheKey otherKey = (CMTempFileCacheKey) other;
    return objectId_ == otherKey.objectId_ &&
        propName_.equals(otherKey.propName_);
  }

  public int hashCode()
  {
    // Consistent with equals: equal id and name always give the same sum.
    return objectId_ + propName_.hashCode();
  }

  public String toString()
  {
    return String.valueOf(objectId_) + "[" + propName_ + "]";
  }

}
