/*
 * Stores a list of retention rules as one string and parses it back. Each rule becomes a line of
 * class name, property name, maximum object count and optional maximum duration joined by commas,
 * preceded by the line's length in decimal and a newline. deserialize walks these length-prefixed
 * records and rebuilds each rule by looking up the class and property in the current execution
 * context's store.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreRetentionRule;
import com.norbevia.cm.dbstore.properties.CMDbStoreRetentionRuleArray;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.StringTokenizer;

public class CMDbStoreRetentionRuleSerializer implements CMDbStoreDataSerializer
{

	public Object deserialize(Object input)
	{
		if (input == null)
		{
			return null;
		}
		else
		{
			String value = null;
			if (input instanceof Reader)
			{
				try
				{
					value = CMStreamUtils.readReaderIntoString((Reader)input);
				}
				catch (IOException ex)
				{
					value = null;
				}
			}
			else
			{
				value = input.toString();
			}
			if (value == null || value.length() == 0)
				return null;
			
			CMDbStoreRetentionRuleArray rules = new CMDbStoreRetentionRuleArray();
			int curPos = 0;
			// Each record is a length, a newline and exactly that many characters; for example a
			// rule with class a, property b, maximum 5 and no duration is written as "6\na,b,5,".
			int nlPos = value.indexOf("\n", curPos);
			while (nlPos >= 0)
			{
				// nlPos is moved past the newline so it marks the record's first character, and
				// curPos then lands just after the record.
				int lineLen = Integer.parseInt(value.substring(curPos, nlPos++));
				curPos = nlPos + lineLen;
				String line = value.substring(nlPos, curPos);
				// The next record is looked up here, so a skipped record below goes on from it.
				nlPos = value.indexOf("\n", curPos);
				StringTokenizer lineToker = new StringTokenizer(line, ",");
				
				String className = null;
				String propName = null;
				String maxObjsStr = null;
				String maxDur = null;
				
				// StringTokenizer drops empty tokens, so the trailing comma of a rule without a
				// duration yields three tokens and maxDur stays null; a record with fewer than
				// three tokens is skipped.
				if (!lineToker.hasMoreTokens())
					continue;
				className = lineToker.nextToken();

				if (!lineToker.hasMoreTokens())
					continue;
				propName = lineToker.nextToken();

				if (!lineToker.hasMoreTokens())
					continue;
				maxObjsStr = lineToker.nextToken();
				
				if (lineToker.hasMoreTokens())
					maxDur = lineToker.nextToken();

				try
				{
					CMStore store = CMExecutionContext.get().getStore();
					// The property is looked up only in the first property set; an unknown class
					// or property, or a non-numeric count, throws and that rule is silently
					// dropped.
					CMObjectClass objectClass = store.getObjectClasses().getClassByName(className);
					CMDbStoreRetentionRule rule = new CMDbStoreRetentionRule(objectClass,
								store.getPropertySets().getPropertySetAt(0).getProperty(propName, objectClass),
								Integer.parseInt(maxObjsStr), maxDur);
					rules.add(rule);
				}
				catch (Exception ex)
				{
					
				}
			}
			return rules;
		}
	}

	public Object serialize(Object input) throws CMException
	{
		CMDbStoreRetentionRuleArray rules = (CMDbStoreRetentionRuleArray)input;
		final int ruleCount = rules.getSize();
		
		// An empty rule list is stored as null, not as an empty string.
		if (ruleCount == 0)
			return null;
		final StringBuffer buffer = new StringBuffer(1024);
		final StringBuffer line = new StringBuffer(1024);
		
		for (int ruleIdx = 0; ruleIdx != ruleCount; ++ruleIdx)
		{
			CMDbStoreRetentionRule rule = (CMDbStoreRetentionRule)rules.getRule(ruleIdx);
			line.append(rule.getObjectClass().getName());
			line.append(",");
			line.append(rule.getProperty().getName());
			line.append(",");
			line.append(Integer.toString(rule.getMaxObjects()));
			line.append(",");
			String maxDuration = rule.getMaxDuration();
			if (maxDuration != null)
			{
				line.append(maxDuration);
			}
			// The prefix is the line's character count, which the reader uses to find where the
			// record ends, since no separator follows it.
			buffer.append(line.length());
			buffer.append("\n");
			buffer.append(line.toString());
			// The line buffer is reused, so it is cleared after each rule is copied out.
			line.setLength(0);
		}
		return buffer.toString();
	}

	public boolean lobIsNull(Object input)
	{
		return (input == null || ((CMArrayPropertyValue)input).getSize() == 0);
	}

}
