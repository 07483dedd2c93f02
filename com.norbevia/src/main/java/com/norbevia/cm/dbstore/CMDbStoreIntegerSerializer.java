package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.server.CMException;

/**
 * This class is responsible for serializing and deserializing integer values to and from the database
 */
class CMDbStoreIntegerSerializer implements CMDbStoreDataSerializer
{
    /**
    * Create a new integer serializer
    */
    public CMDbStoreIntegerSerializer()
    {
    }

    /**
    * Create a new integer serializer that will check value ranges
    * 
    * @param minValue The minimum allowed value or null if none
    * @param maxValue The maximum allowed value or null if none
    * @param minExclusive Whether the minimum allowed value is exclusive or not
    * @param maxExclusive Whether the maximum allowed value is exclusive or not
    */
    public CMDbStoreIntegerSerializer(Integer minValue, Integer maxValue, boolean minExclusive, boolean maxExclusive)
    {
        minValue_ = minValue;
        maxValue_ = maxValue;
        minExclusive_ = minExclusive;
        maxExclusive_ = maxExclusive;
    }

    
    /**
     * Serialize a value. This normalizes it for use with the
     * database.
     * @param input the value to serialize
     * @exception CMException thrown if the value is invalid
     * @return the serialized value
     */
    public Object serialize(Object input) throws CMException
    {
        if (input == null)
            return null;

        Integer inputInt = null;

        try
        {
            // Any input is parsed through its string form, so a non-numeric or out-of-int-range
            // value raises NumberFormatException and becomes cmBadInteger.
            inputInt = new Integer(input.toString());

            // Bounds are optional; with minExclusive the minimum itself is rejected, e.g. min 0
            // exclusive rejects 0 but accepts 1.
            if (minValue_ != null  &&
                (inputInt.intValue() < minValue_.intValue() || 
                    (minExclusive_  &&  inputInt.intValue() == minValue_.intValue())))
                throw new CMException (minExclusive_ ? "cmLTMinimumExclusive" : "cmLTMinimum",
                                       new CMException.Parm("Value", inputInt.toString()),
                                       new CMException.Parm("Limit", minValue_.toString()) );

            // Same rule for the maximum: max 10 inclusive accepts 10, exclusive rejects it.
            if (maxValue_ != null &&
                (inputInt.intValue() > maxValue_.intValue() || 
                    (maxExclusive_  &&  inputInt.intValue() == maxValue_.intValue())))
                throw new CMException(maxExclusive_ ? "cmGTMaximumExclusive" : "cmGTMaximum",
                                      new CMException.Parm("Value", inputInt.toString()),
                                      new CMException.Parm("Limit", maxValue_.toString()) );
        }
        catch (NumberFormatException e)
        {
            throw new CMException("cmBadInteger", new CMException.Parm("Value", input.toString()));
        }

        return inputInt;
    }

    /**
     * Deserializes a value taken from the database. This returns an object
     * with the appropriate display form.
     * @param input the value taken from the db
     * @return the deserialized value.
     */
    public Object deserialize(Object input)
    {
        if (input == null)
            return null;

        // Values from the database come back as a string wrapper, not an Integer.
        return new CMDbStoreString(input.toString());
    }
    
    /**
    * Returns a flag as to whether the given input is essentially a null LOB value or not.
    * Long strings will treat blank strings as null, other serializers will regard this as non-null
    *
    * @param input The object to check
    * @return  true if the object represents a null LOB value
    */
    public boolean lobIsNull(Object input)
    {
        // Only a real null counts as a null LOB for integers.
        return input == null;
    }
    
    Integer minValue_;
    Integer maxValue_;
    boolean minExclusive_;
    boolean maxExclusive_;
}
