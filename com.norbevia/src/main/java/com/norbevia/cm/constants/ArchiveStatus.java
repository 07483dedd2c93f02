package com.norbevia.cm.constants;

/**
 * Archive status of an object. The value is what the archive status property stores, the decimal
 * digits of the id, so SQL may compare the column with the id directly.
 */
public enum ArchiveStatus
{
    /**
     * The ids run from 0 to 3 in declaration order. getValue returns "0" for NOTSET through "3"
     * for NOARCHIVINGTRIGGER.
     */
    NOTSET(0),
    HOLD(1),
    ARCHIVED(2),
    NOARCHIVINGTRIGGER(3);

    private final int id;

    private ArchiveStatus(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public String getValue()
    {
        return Integer.toString(id);
    }
}
