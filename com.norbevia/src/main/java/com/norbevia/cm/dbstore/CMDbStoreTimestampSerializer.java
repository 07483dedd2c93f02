package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMLocalTimestamp;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Converts between ISO formatted date strings and Timestamps.
 * <br><b>Not public interface. Not to be used by clients of the CM.</b>
 */
class CMDbStoreTimestampSerializer implements CMDbStoreDataSerializer
{
    //for an ISO formatted date string, returns a Timestamp
    public Object serialize(Object input) throws CMException
    {
        // Non-Timestamp input is cast to String, so any other type throws ClassCastException; null
        // and Timestamp pass through unchanged.
        if(input != null && !(input instanceof Timestamp))
            return CMDateUtils.getTimestamp(CMDateUtils.parse((String) input), CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY);
        else
            return input;
    }

    //converts Timestamp and CMLocalTimestamp to ISO formatted date string
    public Object deserialize(Object input)
    {
        // The cast runs before the null check; a null input is still allowed and gives null.
        Timestamp value = (Timestamp)input;
        if(value == null)
            return null;
        // Local timestamps are formatted with a DST-neutral calendar, and every other timestamp
        // uses the default calendar.
        if(input instanceof CMLocalTimestamp)
            return new CMDbStoreString(CMDateUtils.getIsoDate(value, CMDateUtils.getDSTNeutralCalendar()));
        else
            return new CMDbStoreString(CMDateUtils.getIsoDate(value, Calendar.getInstance()));
    }

    // returns true if the value is null
    public boolean lobIsNull(Object input)
    {
        return (input == null);
    }
}
