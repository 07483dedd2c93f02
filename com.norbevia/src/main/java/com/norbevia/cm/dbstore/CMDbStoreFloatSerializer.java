/*
 * Checks a value as a double against optional lower and upper bounds before storing it, and hands
 * stored values back as strings.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.server.CMException;

class CMDbStoreFloatSerializer implements CMDbStoreDataSerializer
{
    /**
     * A null bound means no limit on that side. The exclusive flags decide whether a value equal
     * to the bound is rejected.
     */
    Double minValue_;
    Double maxValue_;
    boolean minExclusive_;
    boolean maxExclusive_;

    public CMDbStoreFloatSerializer()
    {
    }

    public CMDbStoreFloatSerializer(Double minValue, Double maxValue, boolean minExclusive, boolean maxExclusive)
    {
        minValue_ = minValue;
        maxValue_ = maxValue;
        minExclusive_ = minExclusive;
        maxExclusive_ = maxExclusive;
    }
    public Object serialize(Object value) throws CMException
    {
        if (value == null)
            return null;

        // The value is parsed from its string form, so any object whose text is numeric is
        // accepted, and non-numeric text throws NumberFormatException.
        Double result = new Double(value.toString());
        // With a minimum of 0.0, the value 0.0 is rejected as cmLTMinimumExclusive when exclusive
        // and passes when inclusive. The value -1.0 is always rejected.
        if ((minValue_ != null) && ((result < minValue_)  || (minExclusive_ && (result.doubleValue() == minValue_.doubleValue()))))
            throw new  CMException(minExclusive_ ? "cmLTMinimumExclusive" : "cmLTMinimum",
                    new CMException.Parm("Value", result.toString()),
                    new CMException.Parm("Limit", minValue_.toString()));

        // This mirrors the minimum check. A value equal to the maximum fails only when
        // maxExclusive_ is set.
        if ((maxValue_ != null) && ((result > maxValue_) || (maxExclusive_ && (result.doubleValue() == maxValue_.doubleValue()))))
            throw new  CMException(maxExclusive_ ? "cmGTMaximumExclusive" : "cmGTMaximum",
                    new CMException.Parm("Value", result.toString()),
                    new CMException.Parm("Limit", maxValue_.toString()));

        return result;

    }

    public Object deserialize(Object value)
    {
        if (value == null)
            return null;
        // Reading returns the stored number as a CMDbStoreString of its text, not as a Double.
        return new CMDbStoreString(value.toString());
    }
    public boolean lobIsNull(Object value)
    {
        return value == null;
    }

}
