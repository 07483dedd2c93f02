package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.server.CMException;

/**
 *  Data serializer for decimal values.
 */
class CMDbStoreDecimalSerializer implements CMDbStoreDataSerializer {
    Double minValue_;
    Double maxValue_;
    boolean minExclusive_;
    boolean maxExclusive_;
    
    public CMDbStoreDecimalSerializer() {
    }

    /**
     * A null bound means there is no limit on that side. The exclusive flags only take effect when
     * their bound is set.
     */
    public CMDbStoreDecimalSerializer(Double minValue, Double maxValue,
                                      boolean minExclusive, boolean maxExclusive) {
        minValue_ = minValue;
        maxValue_ = maxValue;
        minExclusive_ = minExclusive;
        maxExclusive_ = maxExclusive;
    }

    /**
     *  Serialize an object to an object that can be passed directly to a database call.
     *
     *  @param input  an object that is passed to the serializer to convert to an object that can 
     *                be passed directly to a database call.  
     *
     *  @return The object that should be used by the database call.  A null return value signifies
     *          a value of null in the property.
     */
    public Object serialize(Object input) throws CMException {
        if (input == null) return null;

        // Convert the object to a decimal value
        //
        Double result = new Double(input.toString());
        // An exclusive bound rejects a value equal to the limit. For example, min 0 exclusive
        // rejects 0 but accepts 0.0001. A non-numeric input throws NumberFormatException from the
        // Double parse before any range check.
        if ((minValue_ != null) && ((result < minValue_) ||
                                    (minExclusive_ && (result.doubleValue() == minValue_.doubleValue())))) {
            throw new CMException( minExclusive_ ? "cmLTMinimumExclusive" : "cmLTMinimum",
                                   new CMException.Parm("Value", result.toString()),
                                   new CMException.Parm("Limit", minValue_.toString()) );
        }
        if ((maxValue_ != null) && ((result > maxValue_) ||
                                    (maxExclusive_ && (result.doubleValue() == maxValue_.doubleValue())))) {
            throw new CMException( maxExclusive_ ? "cmGTMaximumExclusive" : "cmGTMaximum",
                                   new CMException.Parm("Value", result.toString()),
                                   new CMException.Parm("Limit", maxValue_.toString()) );
        }

        // Return the string version of the input.  If the decimal value needs to
        // be reduced to a particular size then the database must handle the 
        // rounding.
        //
        return input.toString();
    }        

    /**
     *  Deserialize an object from an object returned by a database call.
     *
     *  @param input  an object coming back from the database that is to be deserialized into an 
     *                object that can be passed as a property value.  
     *
     *  @return The object that should be passed as a property to the engine.  A null return value
     *          signifies a value of null in the property.
     */
    public Object deserialize(Object input) {
        if (input == null) return null;

        // Convert to a CMDbStoreString as that is what the engine needs.  
        // Use Object.toString as the input might be something with data 
        // encoded into it such as a long string.
        //
        return new CMDbStoreString(input.toString());
    }

    /**
     *  Determine if the LOB is null.
     *
     *  @param input LOB value returned from database that needs to be checked to
     *               see if the value is null.
     *
     *  @return true if the LOB should be considered null.
     */
    public boolean lobIsNull(Object input) {
        // Only a Java null counts as a null LOB.
        return input == null;
    }
} // CMDbStoreDecimalSerializer
