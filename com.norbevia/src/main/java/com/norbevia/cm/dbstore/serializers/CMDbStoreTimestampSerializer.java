package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMLocalTimestamp;
import com.norbevia.cmutils.date.DateUtils;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Class which assists in serializing timestamps
 */
public class CMDbStoreTimestampSerializer
    implements CMDbStoreDataSerializer
{
    /**
     * Serialize data. This method will convert an ISO 8601 string into a timestamp.
     * @param oData the data to serialize
     * @return the serialized data
     */
    public Object serialize( Object oData )
        throws CMException
    {
        Object retVal = oData;

        // Null and values that are already a Timestamp pass through unchanged; anything else must
        // be a String or the cast fails.
        if ( oData != null &&
              !(oData instanceof java.sql.Timestamp)  )
          {
            //  Convert an ISO 8601 timezone string into a timestamp.
            //
            // Adjustments are only requested when working with Derby (dbms 5)
            boolean needsAdjustments = CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY;
            java.util.Date tzCal = DateUtils.parse( (String)oData );
            // The adjustment flag is true only when dbms_ is 5, so other databases get the plain
            // conversion.
            retVal = CMDateUtils.getTimestamp( tzCal, needsAdjustments );
        }

        return retVal;
    }

    /**
      * Deserialize an object from the database
      * @param oData the object to deserialize
      * @return an object of the correct class
      */
      public Object deserialize( Object oData )
      {
        // The cast runs before the null check, so a non-null value that is not a Timestamp throws
        // ClassCastException.
        Timestamp lobData = (Timestamp)oData;

        if (lobData == null)
            return null;

        // Local timestamps are formatted with a DST-neutral calendar; all others use the default
        // calendar's zone.
        if (oData instanceof CMLocalTimestamp)
            return new CMDbStoreString(CMDateUtils.getIsoDate(lobData, DateUtils.getDSTNeutralCalendar()));

        return new CMDbStoreString(CMDateUtils.getIsoDate(lobData, Calendar.getInstance()));
      }

      /**
        * Determines if the LOB is null
        * @param oValue the value to check
        * @return true if the LOB is null
        */
        public boolean lobIsNull( Object oValue )
        {
            return oValue == null;
        }
}
