package com.norbevia.cm.properties;

/**
 * This interface defines the methods supported by a retention rule value.
 */
public interface CMRetentionRule extends CMPropertyValue
{
    /**
     * The class this rule applies to.
     */
    CMObjectClass		getObjectClass();
    CMProperty		getProperty();
    /**
     * A negative value means no count limit, and is not rendered.
     */
    int				getMaxObjects();
    String			getMaxDuration();
    boolean				isOptional();
}
