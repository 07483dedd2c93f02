/*
 * Encodes an array of repository rules, each pairing an object class with a data source name, into
 * one string of length-prefixed records, and parses that string back. Reading resolves each class
 * name through the store of the current execution context. Deserialize therefore needs such a
 * context, and a lookup that throws drops only that rule.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreRepositoryRule;
import com.norbevia.cm.dbstore.properties.CMDbStoreRepositoryRuleArray;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.Scanner;

public class CMDbStoreRepositoryRuleSerializer implements CMDbStoreDataSerializer
{

    /**
     * Here is the format:
     * lineLength\nobjectClassName,dataSourceName, (for each rule)
     */
    public Object deserialize(Object value)
    {
        if(value == null)
            return null;
        String strValue = null;
        if(value instanceof java.io.Reader)
        {
            try
            {
                strValue = CMStreamUtils.readReaderIntoString((java.io.Reader)value);
            }
            catch(IOException e)
            {
                return null;
            }
        }
        else
            strValue = value.toString();
        
        if(strValue == null || strValue.length() == 0)
            return null;

        CMDbStoreRepositoryRuleArray rules = new CMDbStoreRepositoryRuleArray();
        int start = 0;
        int end = 0;
        end = strValue.indexOf("\n",start);
        int dataLen = 0;
        while(end >= 0)
        {
            // Parses the decimal length before the newline; end++ then steps past the newline, so
            // end marks the first character of the record and start lands just past the record.
            // Example: "11\nfolder,ds1," gives length 11, end 3, start 14 and data "folder,ds1,".
            dataLen = Integer.parseInt(strValue.substring(start,end++));
            start = end + dataLen;
            String data = strValue.substring(end, start);
            
            // The trailing comma on each record ends the data source name; the two tokens are the
            // class name and then the data source name.
            Scanner s = new Scanner(data).useDelimiter(",");
            String objectClassName = null;
            String dataSourceName = null;
            if(s.hasNext())
                objectClassName = s.next();
            else
                continue;
            if(s.hasNext())
                dataSourceName = s.next();
            else
                continue;
            
            // Any failure while resolving the class or building the rule is caught, and that
            // record is left out.
            try
            {
                CMStore store = CMExecutionContext.get().getStore();
                CMObjectClass oc = store.getObjectClasses().getClassByName(objectClassName);
                CMDbStoreRepositoryRule rule = new CMDbStoreRepositoryRule(oc, dataSourceName);
                rules.add(rule);
            }
            catch(Exception e){}
            // The next record's length starts at start, directly after this record, because
            // serialize writes records with no separator between them.
            end = strValue.indexOf("\n",start);
        }
        
        return rules;
    }

    public Object serialize(Object value) throws CMException
    {
        CMDbStoreRepositoryRuleArray rules = (CMDbStoreRepositoryRuleArray)value;
        if(rules == null || rules.getSize() == 0)
            return null;
        StringBuffer output = new StringBuffer(1024);
        StringBuffer data = new StringBuffer(1024);
        
        for(int i = 0; i!=rules.getSize();i++)
        {
            CMDbStoreRepositoryRule rule = (CMDbStoreRepositoryRule)rules.getRule(i);
            data.append(rule.getObjectClass().getName());
            data.append(",");
            data.append(rule.getDataSourceName());
            data.append(",");
            // The length counts both commas, so the reader's substring covers the whole record,
            // including the trailing comma.
            output.append(data.length());
            output.append("\n");
            output.append(data.toString());
            
            data.setLength(0);
        }
        return output.toString();
    }

    public boolean lobIsNull(Object value)
    {
        return (value == null) || (((CMArrayPropertyValue)value).getSize() == 0);
    }
}
