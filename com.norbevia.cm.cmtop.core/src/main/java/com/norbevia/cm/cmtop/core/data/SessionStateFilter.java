package com.norbevia.cm.cmtop.core.data;

/**
 * One filter of a sessionState request: the rows whose field compares by the operator to the
 * operand.
 */
public class SessionStateFilter
{
    /**
     * Fields are public and unchecked, so any may be null or change after construction.
     */
    public String field;
    public String operator;
    public String operand;

    public SessionStateFilter(String field, String operator, String operand)
    {
        this.field = field;
        this.operator = operator;
        this.operand = operand;
    }
}
