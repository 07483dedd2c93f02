/*
 * Checks decimal values against an optional range before storing them as their own text, and wraps
 * stored text in a CMDbStoreString on read. Each limit is a nullable Double, and a null limit
 * means no bound on that side. The no-argument constructor leaves both limits null. An exclusive
 * flag makes a value equal to its limit fail too. A value out of range throws CMException with the
 * property name, the value and the limit as parameters.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.server.CMException;

/**
 * Serialize/deserialize decimal values
 */
public class CMDbStoreDecimalSerializer implements CMDbStoreDataSerializer {

    /* the limits (as double) */
    Double minValue_;
    Double maxValue_;
    boolean minExclusive_;
    boolean maxExclusive_;
    private String propName;

    /**
     * Unlimited range
     */
    public CMDbStoreDecimalSerializer() {
    }

    /**
     * constructor (Decimal with range)
     */
    public CMDbStoreDecimalSerializer(Double minValue, Double maxValue,
            boolean minExclusive, boolean maxExclusive, String propName) {
        minValue_ = minValue;
        maxValue_ = maxValue;
        minExclusive_ = minExclusive;
        maxExclusive_ = maxExclusive;
        this.propName = propName;

    }

    @Override
    public Object serialize(Object input) throws CMException {
        // for Double simply store it, but check for null
        if (input == null) {
            return null;
        }

        // check if we fall into the range
        Double result = Double.valueOf(input.toString());

        // With minValue_ 0 and minExclusive_ true, input "0" fails with cmLTMinimumExclusive. With
        // minExclusive_ false it passes. Input "-1" fails either way.
        if ((minValue_ != null) && (result < minValue_ || minExclusive_
                && result.doubleValue() == minValue_.doubleValue())) {

            throw new CMException(
                    minExclusive_ ? "cmLTMinimumExclusive" //$NON-NLS-1$
                            : "cmLTMinimum", new CMException.Parm("Name", //$NON-NLS-1$ //$NON-NLS-2$
                                    propName), new CMException.Parm("Value", //$NON-NLS-1$
                                    result.toString()), new CMException.Parm(
                                    "Limit", //$NON-NLS-1$
                                    minValue_.toString()));
        }

        // Mirrors the minimum test. With maxValue_ 10, input "10" fails only when maxExclusive_ is
        // set, and "11" always fails.
        if ((maxValue_ != null) && (result > maxValue_ || maxExclusive_
                && result.doubleValue() == maxValue_.doubleValue())) {

            throw new CMException(
                    maxExclusive_ ? "cmGTMaximumExclusive" //$NON-NLS-1$
                            : "cmGTMaximum", new CMException.Parm("Name", //$NON-NLS-1$ //$NON-NLS-2$
                                    propName), new CMException.Parm("Value", //$NON-NLS-1$
                                    result.toString()), new CMException.Parm(
                                    "Limit", //$NON-NLS-1$
                                    maxValue_.toString()));
        }

        // The input's own text is returned, not the parsed Double, so "1.50" keeps its trailing
        // zero.
        return input.toString();
    }

    @Override
    public Object deserialize(Object input) {
        if (input == null) {
            return null;
        }

        return new CMDbStoreString(input.toString());
    }

    @Override
    public boolean lobIsNull(Object input) {
        // Only a null input counts as null here. Empty text does not.
        return input == null;
    }
}
