/*
 * Static helpers for a relational content store. They close JDBC statements, read array-valued
 * properties through SQL built by the connection's SQL generator, and narrow cache query results
 * to output objects with XPath admin queries. They also record upgrade steps and the store version
 * as system properties inside transactions, lock rows, delete objects across several tables, and
 * return DBMS-specific SQL fragments and type names. The DBMS-dependent choices read the static
 * DBMS settings of CMDbConnection on every call. The only state this class keeps itself is a
 * shared archive status updater, which is used when deletes touch the archive status table.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreNameValuePairArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePairArray;
import com.norbevia.cm.dbstore.serializers.CMDbStoreIDBasedBaseClassArraySingletonSerializer;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.CMLockManager;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.IArchiveStatusUpdater;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMIntList;
import com.norbevia.cm.util.CMMethodInvoker;
import com.norbevia.cm.util.CMXMLUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.BitSet;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Every method except setArchiveStatusUpdater is static, so callers never need an instance to use
 * the helpers.
 */
public class CMDbStoreUtil {
	
	// close a statement safely
	public static final void safeCloseStatement( Statement stmt )
	{
		// A null statement is accepted and ignored, so callers can pass a variable that was never
		// assigned from a finally block.
		if ( stmt != null )
		{
			// on this DBMS, close a pending result set before closing the statement
			if( CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY )
			{
				try 
				{
					// In JDBC an update count of -1 means the current result is a result set or
					// there are no more results. Only then is there a pending result set to close
					// first on Derby.
					if( stmt.getUpdateCount() == -1 )
					{
						ResultSet rs = stmt.getResultSet();
						if( rs != null ) rs.close();
					}				
				}
				catch ( SQLException ignore ) 
				{
				}
			}
			
			// Any Throwable from close is swallowed, so an exception already propagating from the
			// caller's try block is not replaced by a close failure.
			try
			{
				stmt.close();
			}
			catch ( Throwable ignore )
			{
			}
		}
	}
	
	// close a statement safely via closing result set
	public static final void safeCloseStatementViaResultSet( ResultSet rs )
	{
		if ( rs != null )
		{
			try
			{
				// Closes the statement that produced the result set; closing a JDBC statement also
				// closes its current result set. Failures from getStatement are swallowed like
				// those from the close.
				safeCloseStatement( rs.getStatement() );
			}
			catch ( Throwable ignore )
			{
			}
		}
	}
	
   /**
    * Reads the array without ORD synchronisation, so null entries are dropped and the remaining
    * entries are packed from index 0.
    */
   public static Object getArray(ICMDbConnection con, CMDbProperty prop, int objectID) throws CMException
   {
      return getArray(con, prop, objectID, false);
   }

   /**
    * Builds a SELECT of the property's columns for one object, binds the parameters, and collects
    * each row's value into a container chosen by property type. ID-based base class arrays are
    * then resolved against the lock manager's cached properties, and arrays from base-class-array
    * subproperties are appended. The result is null when nothing was collected. With
    * synchronizeORDAndIndex set, gaps in stored ordinals become null entries, so that index i
    * holds the row with ORD i.
    */
   public static Object getArray(ICMDbConnection con, CMDbProperty prop, int objectID, boolean synchronizeORDAndIndex) throws CMException
   {
      ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
      
      CMArrayPropertyValue value = null;

      // The first matching branch decides the container, so a base class array never becomes a
      // plain string array even if it is also stored as an array.
      if (prop.getType() == CMPropertyTypes.BIBUS_BASECLASSARRAY)
         value = new CMDbStoreBaseClassArray();
      else if (prop.getType() == CMPropertyTypes.BIBUS_PARAMETERVALUEARRAY)
         value = new CMDbStoreNameValuePairArray();
      else if (prop.getType() == CMPropertyTypes.BIBUS_RUNOPTIONARRAY)
          value = new CMDbStoreTypedNameValuePairArray();
      else if ( prop.getType() == CMPropertyTypes.BIBUS_MULTILINGUALSTRING )
          value = new CMDbStoreLocalizedStringArray();
      else if (prop.isStoredAsArray())
         value = new CMDbStoreStringArray();

      StringBuffer buffer = new StringBuffer( 1024 );
      
      buffer.append( sqlGenerator.createSelectSql() );
      
      // Columns are selected in the property's own order, which the per-row deserialisation relies
      // on when it reads from column 1.
      for (int colIdx=0; colIdx!=prop.columnCount(); ++colIdx) 
      {
         if (colIdx>0)  {
            buffer.append( sqlGenerator.createColumnsSeparator() );
         }
          
         buffer.append(prop.getColumn(colIdx).getName());
      }

      boolean bORDIsSelected = false;

      // Select ORD as well, so that array indexes can be kept
      // in sync with the stored ordinals
      if (synchronizeORDAndIndex && prop.isStoreIDBased() && prop.hasOrdinal())
      {
          // ORD goes after all property columns and is later read by name, so adding it does not
          // shift the column positions the property deserialiser reads.
          buffer.append( sqlGenerator.createColumnsSeparator() );
          buffer.append("ORD");
          bORDIsSelected = true;
      }

      buffer.append( sqlGenerator.createFromSql() );
      buffer.append(prop.getColumn(0).getTable());
      buffer.append( sqlGenerator.createWhereSql() );
      buffer.append( "CMID" );
      // CMID is always the first bind parameter; the optional PROPNAME and PROPID conditions
      // follow in the same order in which they are bound below.
      buffer.append( sqlGenerator.createEqualsBindParameterSymbol() );
      
      // add the multilingual property name, if one exists
      if ( prop.isMultilingualRelated() )
      {
         buffer.append( sqlGenerator.createAndSql() );
         buffer.append("PROPNAME");
         buffer.append( sqlGenerator.createEqualsBindParameterSymbol() );
      }

      // add the property id, if one is present
      if (prop.hasPropertyID())
      {
         buffer.append( sqlGenerator.createAndSql() );
         buffer.append("PROPID");
         buffer.append( sqlGenerator.createEqualsBindParameterSymbol() );
      }

      //add the filtering 
      String filter = prop.getFilter();
      if (filter!=null && filter.length()>0) {
        buffer.append( sqlGenerator.createAndSql() );
        // With null name and value arrays, substituteVars removes every $(name) reference and
        // copies the rest. The filter is inserted as literal SQL, with nothing bound for it.
        buffer.append(substituteVars(filter, null, null));
        }

      buffer.append( sqlGenerator.createOrderBySql() );
      
      // Ordering by ORD when it exists gives the padding loop below ascending ordinals; otherwise
      // the rows are ordered by the first column's value.
      if (prop.hasOrdinal())  
         buffer.append("ORD");
      else
         buffer.append(prop.getColumn(0).getName());
      
      PreparedStatement stmt = null;
      
      try
      {
         stmt = con.prepareStatement(buffer.toString());
         
         // Bind positions follow the SQL text: CMID at 1, then PROPNAME if multilingual, then
         // PROPID, each taking the next free index.
         int colIdx = 1;
         
         stmt.setInt( colIdx++, objectID );
         
         if ( prop.isMultilingualRelated() )
         {
            stmt.setString( colIdx++, prop.getNameInTable() );
         }
         
         if (prop.hasPropertyID())
         {
            stmt.setInt( colIdx++, prop.getPropertyID() );
         }

         ResultSet rs = stmt.executeQuery();

         int previousORD = -1;
         
         while (rs.next()) 
         {
            // Each row is turned into one array entry starting at column 1; the property
            // serialiser decides how many columns it consumes.
            Object arrayEntry = CMDbStorePropertySerialization.getColumnByProperty(rs, 1, prop);
            if (!bORDIsSelected)
            {
                // If ORD is not selected just add the column without considering ORD
                if(null != arrayEntry)
                {
                    value.add(arrayEntry);
                }

                continue;
            }

            // "int" below automatically converts "null" ORD value to 0
            int currentORD = rs.getInt("ORD");

            // Fills skipped ordinals with nulls. For example, with previousORD -1, rows with ORD 0
            // and 2 give deltas of 1 and 2. Only the second delta adds a null, so the entries land
            // at indexes 0 and 2.
            for (int deltaORD = currentORD - previousORD; deltaORD > 1; deltaORD--)
            {
                value.add(null);
            }

            value.add(arrayEntry);

            previousORD = currentORD;
         }
         
         // Post-processing applies only to ID-based base class arrays that read at least one row;
         // in all other cases the deserialised entries are returned as read.
         if (prop.getType() == CMPropertyTypes.BIBUS_BASECLASSARRAY &&
             prop.isStoreIDBased() &&
             value.getSize() > 0)
         {
            CMDbStoreBaseClassArray arrayValue = (CMDbStoreBaseClassArray)value;

            if (prop.getMaxOccurs() != 1)
            {
               // 
               // Properties that are stored ID-Based in the database
               // should contain IDs of objects in the array value.
               // Entries referring to objects that no longer exist
               // are cleaned up here.
               //

               int[] objectIds = new int[value.getSize()];
            
               // Collects the integer IDs read from the database in array order, using -1 for null
               // entries. Any other entry type is rejected with IllegalStateException.
               for (int i = 0; i < arrayValue.getSize(); i++)
               {
                  Object entry = arrayValue.getItem(i);
            
                  if (entry == null)
                  {
                     objectIds[i] = -1;
                  }
                  else if (entry instanceof Integer)
                  {
                     objectIds[i] = ((Integer)entry).intValue();
                  }
                  else
                  {
                     throw new IllegalStateException("Unexpected class of the object deserialized as entry of base class array: " + entry.getClass().getName() + ". Integer is expected");
                  }
               }

           	   int[] properties = { 4, 1, 2, 3 };
               // The lock manager returns one cached entry per ID, positionally aligned with
               // objectIds. A null entry means that object has no cached properties.
               Object[] cachedValues = CMLockManager.getObjectsCachedPropertiesInsideLockMutex(objectIds, properties);

               // i walks the mutable array while j walks the fixed objectIds and cachedValues.
               // After a removal, i-- keeps i on the item that moved into the slot, while j still
               // advances. For example, with IDs [10,11,12] and no cache entry for 11, item 11 is
               // removed at i=1, and the next pass pairs i=1 (now 12) with j=2 (ID 12).
               for (int i = 0, j = 0; i < arrayValue.getSize() && j < cachedValues.length; i++, j++)
               {
                  if (arrayValue.getItem(i) == null)
                  {
                     continue;
                  }

                  if (cachedValues[j] == null)
                  {
                     // When indexes must match ordinals, a vanished object leaves a null in its
                     // slot instead of shifting later entries down.
                     if (synchronizeORDAndIndex)
                     {
                        arrayValue.set(i, null);
                     }
                     else
                     {
                        arrayValue.removeItem(i);
                        i--;
                     }
                  }
                  else if (cachedValues[j] instanceof Object[])
                  {
                      Object[] cachedValue = (Object[])cachedValues[j];
                      
                      // The four parts of each cached value are read in the order class, search
                      // path, store ID and security reference, and they are combined into an
                      // object reference.
                      CMObjectClass objectClass = (CMObjectClass)cachedValue[0];
                      String searchPath = (String)cachedValue[1];
                      String storeID = (String)cachedValue[2];
                      String securityReference = (String)cachedValue[3];
                      
                      CMObjectReference ref = CMDbStoreIDBasedBaseClassArraySingletonSerializer.postDeserializeEntry(objectIds[j], objectClass, searchPath, storeID, securityReference);
                      
                      // A null reference from postDeserializeEntry drops the entry, even when ORD
                      // synchronisation was requested.
                      if (ref != null)
                      {
                          arrayValue.set(i, ref);
                      }
                      else
                      {
                          arrayValue.removeItem(i);
                          i--;
                      }
                  }
                  else
                  {
                     throw new IllegalStateException("Unexpected class of the object cached values: " + cachedValues[j].getClass().getName() + ". Object[] is expected");
                  }
               }
            }
            else
            {
               // Single-occurrence, no need to check rowcount against objectIds.
               // Replace CMBaseClassArray with the single CMObjectReference

               Object arrayEntry = arrayValue.getItem(0);
               
               // With maxOccurs 1, the first item is expected to be a nested base class array
               // whose first item is an object reference. That reference replaces the nested array
               // at index 0, and any other shape is rejected with IllegalStateException.
               if (arrayEntry instanceof CMDbStoreBaseClassArray)
               {
                  Object ref = ((CMBaseClassArray)arrayEntry).getItem(0);

                  if (ref instanceof CMObjectReference)
                  {
                     arrayValue.set(0, (CMObjectReference)ref);
                  }
                  else
                  {
                     throw new IllegalStateException("Unexpected class of the object cached values: " + ref.getClass().getName() + ". CMObjectReference is expected");
                  }
               }
               else
               {
                  throw new IllegalStateException("Unexpected class of the object cached values: " + arrayEntry.getClass().getName() + ". CMBaseClassArray is expected");
               }
            }
         }
      }
      catch (SQLException ex)
      {
    	  // SQL failures go to the shared handler, which receives the connection and a message
    	  // describing the failed read.
    	  CMDbStoreExceptionUtil.handleSQLException( con, ex, "failed to read array");
      }
      finally
      {
         // Closing the statement also closes the result set opened from it.
         safeCloseStatement( stmt );
      }

      //Move inherited property graph into an array (output.properties)
      if( prop.getType( ) == CMPropertyTypes.BIBUS_BASECLASSARRAY )
         for( int subpropertyIdx = 0; subpropertyIdx < prop.getSubproperties().size(); subpropertyIdx++ )
         {
            // Each subproperty that is itself a stored base class array is read recursively,
            // without ORD synchronisation. Its entries are appended after this property's own
            // entries.
            CMDbProperty currentProperty = (CMDbProperty)prop.getSubproperties().get( subpropertyIdx );
            if( currentProperty.isStoredAsArray() &&
                currentProperty.getType() == CMPropertyTypes.BIBUS_BASECLASSARRAY )
            {
               CMDbStoreBaseClassArray subpropertyValue = (CMDbStoreBaseClassArray)getArray( con, currentProperty, objectID );
               if( subpropertyValue != null )
                  for( int i = 0; i < subpropertyValue.getSize(); i++ )
                  {
                     Object arrayEntry = subpropertyValue.getItem( i );
                     value.add( arrayEntry );
                  }
            }
         }
      
      // An empty container is reported as null, which is why the subproperty loop above checks for
      // null instead of a zero size.
      return value.getSize()!=0 ? value : null;
   }

	// Search for patterns "$" followed by "(", 
	// followed by a named variable string, followed by ")"
	// The name inside the parentheses is looked up in the passed arrays,
	// which map names to values.
	public static final String substituteVars( String original, String[] varNames, String[] varValues ) 
	{
		// Null input returns null; an input with no "$" is copied unchanged.
		if ( original == null )
		{
			return null;
		}
		
	    int     startOfVar = original.indexOf("$");

	    //create buffer and pre-allocate the capacity to reduce
	    //the number we have to perform during the loop
	    int     lastPos = 0;
	    // Twice the input length is only an initial capacity; the buffer grows if the substituted
	    // values are longer.
	    StringBuffer    result = new StringBuffer(original.length() * 2);

	    /****************************************************************
	    **   Break the input into string replacements based on 
	    **   names in the input
	    ****************************************************************/
	    for ( ; startOfVar >= 0 && original.length() > startOfVar+2 ; 
	                startOfVar = original.indexOf("$", lastPos) ) {
	        // The loop runs only while at least two characters follow the "$", so a "$" among the
	        // last two characters is left for the trailing copy. The text before each "$" is
	        // copied as is.
	        result.append( original.substring(lastPos, startOfVar) );
	        lastPos = startOfVar;
	        //
	        //  check to make sure that the value following $ is a
	        //  left bracket
	        //
	        if ((original.charAt(startOfVar + 1) == '(') == false) {
	            // A "$" not followed by "(" is copied literally, and the search resumes right
	            // after it.
	            startOfVar++;
	            lastPos = startOfVar;
	            result.append("$");
	            continue;
	        }

	        //let's find the end of this variable
	        int     endOfVar = original.indexOf(")", startOfVar + 2);

	        //at this point we have an unmatched leading symbol.
	        //We just copy that unmatched string as is and return
	        if ( endOfVar < 0 )
	            break;

	        // For "a$(x)b", startOfVar is 1 and endOfVar is 4, so varName is "x". Parsing resumes
	        // at index 5, and the result is "a", then the value for x, then "b".
	        String  varName = original.substring(startOfVar + 2, endOfVar);

	        // A name with no match, or null name arrays, appends nothing, so the reference is
	        // removed. Every matching position appends its value, so duplicated names append all
	        // their values in order.
	        if ( varNames != null )
	        {	        
		        int varCnt = varNames.length;
		        
		        for ( int varIdx=0; varIdx != varCnt; ++varIdx )
		        {
		            if ( varName.equals( varNames[varIdx] ) )
		                result.append( varValues[varIdx] );
		        }
	        }
	        
	        //eat the last variable symbol
	        lastPos = endOfVar + 1;
	    }

	    //check to see if we have and left over string data
	    if (lastPos < original.length())
	        result.append( original.substring(lastPos) );

	    return result.toString();
	}
	
	/**
	 * XPath filters for output objects: the first selects outputs with recipients but no e-mail
	 * recipients, the second selects the reverse.
	 */
	private final static String BO_QUERIES[] =
	{
		"/output[@_hasRecipients='true' and @_hasRecipientsEMail='false']",
		"/output[@_hasRecipients='false' and @_hasRecipientsEMail='true']",
	};

	/**
	 * Shared archive status updater, created on first use by getArchiveStatusUpdater unless one
	 * was set with setArchiveStatusUpdater.
	 */
	private static IArchiveStatusUpdater archiveStatusUpdater = null;

	/**
	 * Narrows the IDs from baseQuery to output objects matching one recipient filter: the first
	 * filter when hasRecipientsValue is true, otherwise the second. Returns null if baseQuery has
	 * no results.
	 */
	static final int[] getBurstOutputObjects( CMDbStore store, CMCacheQueryInstance baseQuery, boolean hasRecipientsValue ) 
        throws Exception
	{
		CMCacheQueryInstance burstOutputTest = null;
		
		try
		{
			int[] results = baseQuery.resultObjects();
			 
			if( results.length <= 0 )
	           return null;
			 
			CMStoreXPath newPath = new CMStoreXPath( hasRecipientsValue ? BO_QUERIES[0] : BO_QUERIES[1] );
			
			// The admin query is evaluated only over the base query's result IDs, so the returned
			// IDs are a subset of them.
			burstOutputTest = store.getCache().executeAdminQuery( results, results.length, newPath, 0 );
			
			return burstOutputTest.resultObjects();
			
		}
		finally 
		{
			// Only the admin query created here is released; baseQuery stays with the caller. The
			// release runs on both the return and the exception paths.
			if ( burstOutputTest != null )
			{
				burstOutputTest.release();
			}
		}
	}
		 
	/**
	 * Returns the IDs among rootQuery's results that are outputs flagged as burst output, or null
	 * when rootQuery has no results.
	 */
	static final int[] getBurstOutputObjects( CMDbStore store, CMCacheQueryInstance rootQuery ) 
        throws Exception
	{
		CMCacheQueryInstance burstOutputTest = null;
		
		try
		{
			int[] results = rootQuery.resultObjects();
			 
			if( results.length <= 0 )
	           return null;
			 
			CMStoreXPath newPath = new CMStoreXPath( "/output[@_IsBurstOutput='true']" );
			
			burstOutputTest = store.getCache().executeAdminQuery( results, results.length, newPath, 0 );
			 
			return burstOutputTest.resultObjects();
		}
		finally 
		{
			if ( burstOutputTest != null )
			{
				burstOutputTest.release();
			}
		}
	}

	/**
	 * Same pattern as the burst variant, but selects outputs whose burst flag is 'false'; outputs
	 * without the attribute are not matched by this comparison.
	 */
	static final int[] getNonBurstOutputObjects( CMDbStore store, CMCacheQueryInstance rootQuery ) 
        throws Exception
	{
		CMCacheQueryInstance burstOutputTest = null;
		
		try
		{
			int[] results = rootQuery.resultObjects();
			 
			if( results.length <= 0 )
	           return null;
			 
			CMStoreXPath newPath = new CMStoreXPath( "/output[@_IsBurstOutput='false']" );
			
			burstOutputTest = store.getCache().executeAdminQuery( results, results.length, newPath, 0 );
			 
			return burstOutputTest.resultObjects();
		}
		finally 
		{
			if ( burstOutputTest != null )
			{
				burstOutputTest.release();
			}
		}
	}

	/**
	 * Keeps every output object among rootQuery's results, whatever its burst or recipient
	 * attributes, and returns null when there are none to test.
	 */
	static final int[] getOutputObjects( CMDbStore store, CMCacheQueryInstance rootQuery ) 
        throws Exception
	{
		CMCacheQueryInstance burstOutputTest = null;
		
		try
		{
			int[] results = rootQuery.resultObjects();
			 
			if( results.length <= 0 )
	           return null;
			 
			CMStoreXPath newPath = new CMStoreXPath( "/output" );
			
			burstOutputTest = store.getCache().executeAdminQuery( results, results.length, newPath, 0 );
			
			return burstOutputTest.resultObjects();
		}
		finally 
		{
			if ( burstOutputTest != null )
			{
				burstOutputTest.release();
			}
		}
	}

   /**
    * Answers with a count instead of returning IDs; an empty rootQuery gives false without running
    * the admin query.
    */
   public static final boolean mightSelectBurstOutput( CMDbStore store, CMCacheQueryInstance rootQuery ) 
      throws Exception
   {
      CMCacheQueryInstance burstOutputTest = null;

      try
      {
         int[] results = rootQuery.resultObjects();

         if( results.length <= 0 )
            return false;

         CMStoreXPath newPath = new CMStoreXPath( "/output[@_IsBurstOutput='true']" );

         burstOutputTest = store.getCache().executeAdminQuery( results, results.length, newPath, 0 );

         return burstOutputTest.count( ) > 0;
      }
      finally 
      {
         if ( burstOutputTest != null )
         {
            burstOutputTest.release();
         }
      }
   }

   /**
    * Returns the SQL text that selects or compares one property column, qualified by alias unless
    * the alias is empty. Three forms exist: upper-cased for case-insensitive predicates, the
    * text-pointer LOB form, and the plain column.
    */
   public static String getPropertySelectString(CMDbConnection con, String alias, CMDbProperty prop, boolean isLOB, boolean forPredicate, boolean forIsNullPredicate)
   {
      ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
      
      int colIdx = 0;
      
     // Multi-column name, default name and multilingual properties use their second column.
     // addLiteral picks the same column, so both sides of a comparison match.
     if ( prop.columnCount() > 1 &&
    	(prop == CMProperty.NAME ||
         prop == CMProperty.DEFAULTNAME ||
         prop.isMultilingualRelated()) )
      {
         ++colIdx;
      }
      
      CMDbColumn column = prop.getColumn( colIdx );
      
      String aliasAndDot = (alias.length()>0) ? alias + sqlGenerator.createAliasSeparator() : "";
      
      // An IS NULL test must see the raw column, so upper-casing applies only to other predicates.
      if ( forPredicate && !forIsNullPredicate &&
   		   prop.requiresCIHandling() )
      {
         return sqlGenerator.createStartUpperSql() + 
            aliasAndDot + column.getName() + 
            sqlGenerator.createClosingBracket();
      }
      else if ( isLOB && !forPredicate && CMDbConnection.getDbmsInfo().getUseTextPtr() )
      {
         // This form puts the column name before the alias and uses the generator's LOB separator
         // instead of the alias separator.
         return sqlGenerator.createStartJsqllobSql() + 
            column.getName() + sqlGenerator.createJsqllobSeparator() + 
            alias + sqlGenerator.createClosingBracket();
      }
      else
      {
         return aliasAndDot + prop.getColumn(colIdx).getName();
      }
   }

   /**
    * Adds the step name as a system property with a null value in its own transaction. A failure
    * is swallowed, and the finally block rolls back whatever is still open.
    */
   public static void storeScriptStepName(CMDbConnection con, String stepName) {
	  try {        
	     con.beginTransaction();                
	     CMDbStoreSysProperties.addSysProp(con, stepName, null);
	     con.commitTransaction();
	  }
	  catch (Exception e) {
	     // rolled back below
	  }
      finally
      {
         // After a successful commit the connection is no longer in a transaction, so the rollback
         // only runs on the failure path.
         if( con.inTransaction() )
            try {con.rollbackTransaction();} catch (Exception e) {}
      }
   }
   /**
    * Deleting the old step and adding the new one share one transaction, so either both take
    * effect or, after a rollback, neither does.
    */
   public static void storeScriptStepNameReplacePrevious(CMDbConnection con, String nextStepName, String previousStepName) {
	  try {        
	     con.beginTransaction();                
	     CMDbStoreSysProperties.deleteSysProp(con, previousStepName);
		 CMDbStoreSysProperties.addSysProp(con, nextStepName, null);
	     con.commitTransaction();
	  }
	  catch (Exception e) {
	     // rolled back below
	  }
      finally
      {
         if( con.inTransaction() )
            try {con.rollbackTransaction();} catch (Exception e) {}
      }
   }
   /**
    * Removes the step marker and records the new version in one transaction; failures are logged
    * as unexpected store errors and rolled back.
    */
   public static void deleteScriptStepNameUpdateDbversion(CMDbConnection con, String dbversion, String stepName) 
   {                 				
      try {        
         con.beginTransaction();                
         CMDbStoreSysProperties.deleteSysProp(con, stepName);
         // updateDbversion sees the open transaction and does not commit or roll back itself. Its
         // failures reach the catch below as a RuntimeException.
         updateDbversion(con, dbversion);
         con.commitTransaction();
      }
      catch (Exception ex) {
    	  CMIndications.logException(new CMStoreUnexpected(ex, "cmStoreUnexpected"));
      }
      finally
      {
         if( con.inTransaction() )
            try {con.rollbackTransaction();} catch (Exception e) {}
      }
   }
   
   /**
    * Deletes one step marker in its own transaction, logging and rolling back on failure.
    */
   public static void deleteScriptStepName(CMDbConnection con, String stepName)
   {
      try {        
         con.beginTransaction();                
         CMDbStoreSysProperties.deleteSysProp(con, stepName);
         con.commitTransaction();
      }
      catch (Exception ex) {
    	  CMIndications.logException(new CMStoreUnexpected(ex, "cmStoreUnexpected"));
      }
      finally
      {
         if( con.inTransaction() )
            try {con.rollbackTransaction();} catch (Exception e) {}
      }
   }
   /**
    * Sets CMStoreVersion and adds a history property named "CMDbUpgradeHistory_" followed by the
    * version, with the version as its value. It joins the caller's transaction if one is open and
    * otherwise runs its own.
    */
   public static void updateDbversion(CMDbConnection con, String dbversion) 
   {
      boolean inNestedTransaction = false;
      
      try {        
         // An open transaction belongs to the caller, so this method leaves commit and rollback to
         // it.
         if( con.inTransaction() )
            inNestedTransaction = true;
         else
         con.beginTransaction();                
            
         CMDbStoreSysProperties.updateSysProp(con, "CMStoreVersion", dbversion);
         CMDbStoreSysProperties.addSysProp( con, "CMDbUpgradeHistory_" + dbversion, dbversion);
            
         if( !inNestedTransaction )
         con.commitTransaction();
      }
      catch (Exception ex) {
         // Inside a caller's transaction, the error is rethrown so the caller can roll back; on
         // its own, the error is logged and then rolled back in finally.
         if( inNestedTransaction )
            throw new RuntimeException(ex);
    	  CMIndications.logException(new CMStoreUnexpected(ex, "cmStoreUnexpected"));
      }
      finally
      {
         if( !inNestedTransaction && con.inTransaction() )
            try {con.rollbackTransaction();} catch (Exception e) {}
      }
   }

   /**
    * Returns one cache ancestor result per input ID, at the same index; the element type is
    * whatever the cache returns.
    */
   public static Object [] getAncestorIds(CMDbStore store, int [] objectIds ) throws CMException
   {
      Object [] ancestorIds = new Object[objectIds.length];
      for ( int i = 0; i < objectIds.length; i++)
      {
         ancestorIds[i] = store.getCache().CMCacheGetAncestorObjects(objectIds[i]);
      }

      return ancestorIds;
   }

   /**
    * Method invoker that reports the invoked method's own exception instead of the reflection
    * wrapper.
    */
   static class CMDbStoreMethodInvoker extends CMMethodInvoker
   {
      CMDbStoreMethodInvoker(Object instance, Method method, Object[] args)
      {
         super(instance, method, args);
      }

      @Override
      public Object invoke() throws Throwable
      {
         try
         {
            return method_.invoke(object_, args_);
         }
         catch (InvocationTargetException ex)
         {
            // Unwrapping InvocationTargetException lets callers catch the original exception type
            // thrown by the target method.
            throw ex.getTargetException();
         }
      }
   }

   /**
    * Runs the generator's lock statement over the given objects' rows. The CMID restriction uses
    * the alias i, and the helper's FROM fragment comes before the WHERE clause.
    */
   public static void lockObjectParentsInDatabase(CMDbConnection con, int[] objectIDs) throws java.sql.SQLException, CMException
   {
      PreparedStatement statement = null;
      ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();

      try
      {
         //CMID IN (CMIDS(CMID)) OR CMID IN (SELECT CMID FROM ##TMP)
         CMDbStoreDMLDef dmlDefIn = new CMDbStoreDMLDef( "" );
         // The helper returns a WHERE condition for the IDs and, when it needs one, an extra FROM
         // fragment. It also carries the information that bindWhereCMIDsInfo uses to bind the IDs.
         CMDbStoreDMLDef.CMDbStoreWhereCMIDsInfo whereCMIDsInfoIn =
             dmlDefIn.constructWhereCMIDs(con, objectIDs, "i.CMID", true, false);
         String whereCMIDsIn = whereCMIDsInfoIn.whereClause_;
         String joinWhereCMIDsIn = whereCMIDsInfoIn.fromClause_;

         StringBuffer statementBuffer = new StringBuffer();
         statementBuffer.append( sqlGenerator.createLockInDbSql() );
         statementBuffer.append( joinWhereCMIDsIn );

         statementBuffer.append( sqlGenerator.createWhereSql() );
         statementBuffer.append( whereCMIDsIn );
         statementBuffer.append(")");
         String statementString = statementBuffer.toString();
         
         statement = con.prepareStatement(statementString);
        int bindOffset = 1;
         // IDs are bound from position 1, because the lock SQL text contains no other bind
         // parameters.
         bindOffset = CMDbStoreDMLDef.bindWhereCMIDsInfo(bindOffset, statement, objectIDs, whereCMIDsInfoIn);
         statement.execute();
      }
      finally
      {
         CMDbStoreUtil.safeCloseStatement(statement);
      }
   }

   /**
    * Locks CMOBJECTS rows by setting VERSION to itself, an update that leaves the data unchanged
    * but makes the database lock the matched rows for the transaction. A null or empty ID array
    * runs no SQL.
    */
   public static void lockObjectsInDatabase(CMDbConnection con, int[] objectIDs) throws java.sql.SQLException, CMException
   {
	      if( null == objectIDs || objectIDs.length == 0 )
	          return;
	      
	      
	      PreparedStatement statement = null;
	      ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();

	      try
	      {
	         String tableName = "CMOBJECTS";
	         
	         //CMID IN (CMIDS(CMID)) OR CMID IN (SELECT CMID FROM ##TMP)
	         CMDbStoreDMLDef dmlDefIn = new CMDbStoreDMLDef( "" );
	         CMDbStoreDMLDef.CMDbStoreWhereCMIDsInfo whereCMIDsInfoIn =
	             dmlDefIn.constructWhereCMIDs(con, objectIDs, "CMID", true, false);
	         String whereCMIDsIn = whereCMIDsInfoIn.whereClause_;
	         String joinWhereCMIDsIn = whereCMIDsInfoIn.fromClause_;

	         StringBuffer statementBuffer = new StringBuffer();
	         String columnName = "VERSION";
	         
	         statementBuffer
	            .append( sqlGenerator.createUpdateFromTableSetSql(tableName) )
	            .append( columnName )
	            .append( sqlGenerator.createEqualsSql() )
	            .append( columnName )
	            .append( sqlGenerator.createWhereSql() );
	 
	         // When the ID condition needs a join fragment, it is wrapped in "CMID IN (SELECT CMID
	         // FROM CMOBJECTS ... WHERE ...)", so the UPDATE itself stays single-table. Otherwise
	         // the condition is appended directly.
	         if( joinWhereCMIDsIn.length() > 0)
	         {
	             statementBuffer
	                .append( "CMID" )
	                .append( sqlGenerator.createInSql() )
	                .append( sqlGenerator.createOpeningBracket() )
	                .append( sqlGenerator.createSelectCMIDFromCMOBJECTSSql() );
	             statementBuffer.append( joinWhereCMIDsIn );

	             statementBuffer.append( sqlGenerator.createWhereSql() );
	             statementBuffer.append( whereCMIDsIn );
	             statementBuffer.append( sqlGenerator.createClosingBracket() );
	         }
	         else
	             statementBuffer.append( whereCMIDsIn );

	         String statementString = statementBuffer.toString();
	         
	         statement = con.prepareStatement(statementString);
	         int bindOffset = 1;
	         bindOffset = CMDbStoreDMLDef.bindWhereCMIDsInfo(bindOffset, statement, objectIDs, whereCMIDsInfoIn);
	         statement.execute();
	      }
	      finally
	      {
	         CMDbStoreUtil.safeCloseStatement( statement );
	      }
   }

   /**
    * Returns the bind placeholder SQL for a literal compared with the property. It is upper-cased
    * when the DBMS is case sensitive and either the property needs case-insensitive handling or,
    * with no property, the literal is a non-null non-Integer value.
    */
   public static String addLiteral(CMDbConnection con, CMProperty property, Object literal)
   {
	   ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
	   
	   CMDbProperty prop = (CMDbProperty)property;
	   if(CMDbConnection.getDbmsInfo().getDbmsIsCaseSensitive()
         && ((property == null && literal != null && !(literal instanceof Integer)) ||
             (property != null && prop.requiresCIHandling())))
	   {
		   if (parametersRequireCasting())
		   {
		       // Cast length used for the upper-cased VARCHAR parameter; with no property it is
		       // used directly.
		       int strLength = 4000;
		       
		       if (property == null) {
		           return sqlGenerator.createUpperCastAsVarcharSql(strLength);
		       }
		       
		       int colIdx = 0;
		       
		       // Chooses the same column as getPropertySelectString, so the type check below
		       // applies to the column actually compared.
		       if ( prop.columnCount() > 1 &&
			        (prop == CMProperty.NAME ||
			         prop == CMProperty.DEFAULTNAME ||
			         prop.isMultilingualRelated()) )
		       {
		          ++colIdx;
		       }
		       
		       CMDbColumn baseColumn = prop.getColumn(colIdx);		       
		       
		       if (baseColumn.getDbType() == Types.VARCHAR || baseColumn.getDbType() == Types.LONGVARCHAR || baseColumn.getDbType() == Types.LONGNVARCHAR) {
		           if (strLength < 0) {
		               strLength = baseColumn.getLength();
		           }
		       }
		       else {
		           // Only VARCHAR, LONGVARCHAR and LONGNVARCHAR columns can be compared through
		           // the upper-cased cast; any other type is rejected here.
		           throw new IllegalStateException("Unexpected column type to be used for upper function, from column: " + property.getName());
		       }
		       
		       return sqlGenerator.createUpperCastAsVarcharSql(strLength);
		   }
		   else
		   {
		       return sqlGenerator.createUpperBindParameterSql();
		   }
	   }
	   else
	   {		   
		   // Non-case-sensitive DBMSs, Integer literals and properties that need no case handling
		   // get a plain bind marker.
		   return sqlGenerator.createBindParameterSymbol();
	   }
   }

   /**
    * True exactly when the DBMS is case sensitive, independent of any particular property.
    */
   public static boolean requiresCIHandling()
   {
	   return CMDbConnection.getDbmsInfo().getDbmsIsCaseSensitive();
   }

   /**
    * Only DB2 returns true; addLiteral then wraps upper-cased parameters in a VARCHAR cast.
    */
   public static boolean parametersRequireCasting()
   {
	   // Only one DBMS type needs bind parameters to be cast
	   return CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2;
   }

   /**
    * Maps driver-reported types to the JDBC types the store works with. Only Oracle's Types.OTHER
    * values and DB2 for z/OS LONGVARCHAR change; all other input comes back unchanged.
    */
   public static int correctColumnType(String typeName, int dbType)
   {
	   int dbTypeCorrected = dbType;

	   if (dbType == Types.OTHER)
	   {
		   if (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE)
		   {
			   if (typeName.equalsIgnoreCase("clob")) {
				   dbTypeCorrected = Types.CLOB;
			   }
			   else if (typeName.equalsIgnoreCase("blob")) {
				   dbTypeCorrected = Types.BLOB;
			   }
			   else if (typeName.equalsIgnoreCase("float")) {
				   dbTypeCorrected = Types.FLOAT;
			   }
			   else if (typeName.regionMatches(true, 0, "TIMESTAMP", 0, 9)) {
				   dbTypeCorrected = Types.TIMESTAMP;
			   }
		   }
	   }
	   else if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2 &&
		   CMDbConnection.getDbmsInfo().getDbmsSubtype() == CMDbConnection.DBMSSUBTYPE_DB2ZOS &&
		   dbType == Types.LONGVARCHAR)
	   {
		   // On DB2 for z/OS, LONGVARCHAR columns are handled as VARCHAR.
		   dbTypeCorrected = Types.VARCHAR;
		   typeName = "varchar";
	   }

	   return dbTypeCorrected;
   }
   
   /**
    * Hashes the literal's string form with SHA-256 and returns the Base64 text. The same literal
    * always gives the same value, and a null literal gives null.
    */
   public static String getIndexValue(Object literal) throws CMException
   {
 	  if (literal == null)
 	  {
 		  return null;
 	  }
 	  
 	  String literalStr = literal.toString();

 	  MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
	           // A missing SHA-256 provider is reported as a CMException naming the algorithm, not
	           // as the checked JCA exception.
	           throw new CMException(
			           new CMException(
			              "cmFailedToCreateMessageDigest",
			               new CMException.Parm("Algorithm", "SHA-256") ) );
		}
	  md.update(literalStr.getBytes());
	  byte[] raw = md.digest();
	  
	  // A 32-byte SHA-256 digest encodes to 44 Base64 characters, including one padding character.
	  return Base64.getEncoder().encodeToString(raw);
   }

  // returns the number of objects deleted from CMOBJECTS
  public static int deleteFromTables(CMDbConnection con, String[] delQueries, BitSet tableMask, 
		 int[] objectIDs, ArrayList<CMIntList> levelIds, Integer maxObjsInTransaction, boolean verifyObjectsCanBeDeleted)
		 throws CMException, java.sql.SQLException
  {
	 ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
	 int numOfObjectsDeleted = 0;
	 
	//remove the objects themselves
	 CMDbStoreDMLDef deleteDef = new CMDbStoreDMLDef("");

	// CMOBJECTS rows go first. With levelIds each level's IDs are deleted in list order; otherwise
	// all objectIDs are deleted in one call. Each executeInGroups call splits the IDs by
	// maxObjsInTransaction.
	String deleteFromCMOBJECTSWhereSql = sqlGenerator.createDelStmtFragment("CMOBJECTS") + sqlGenerator.createWhereSql();
    if(null != levelIds)
    {
        for (int i=0; i<levelIds.size(); i++)
        {
        	CMIntList oneLevelIds = levelIds.get(i);
			int[] oneLevelObjectIDs = oneLevelIds.toArray();
			// Only these CMOBJECTS deletes add to the returned count; the other table deletes
			// below are not counted.
			numOfObjectsDeleted += deleteDef.executeInGroups(con, deleteFromCMOBJECTSWhereSql, oneLevelObjectIDs, maxObjsInTransaction);
        }
    }
    else
    {
		numOfObjectsDeleted = deleteDef.executeInGroups(con, deleteFromCMOBJECTSWhereSql, objectIDs, maxObjsInTransaction);
    }
		 
	 // Bit i of tableMask enables delQueries[i], and null entries are skipped. Each enabled query
	 // gets a WHERE clause and runs over all objectIDs, not level by level.
	 for (int i=0; i<delQueries.length; i++) {
	 	if (delQueries[i]!=null && tableMask.get(i))
	 	{
	 		// Verification runs table by table, after the CMOBJECTS rows are gone; a CMException
	 		// from it stops the remaining table deletes.
	 		if (verifyObjectsCanBeDeleted) {
				verifyObjectsCanBeModified(delQueries[i], objectIDs, con);
			}
	 		deleteDef.executeInGroups(con, delQueries[i] + sqlGenerator.createWhereSql(), objectIDs, maxObjsInTransaction);
	 	}
	 }
	 
	 return numOfObjectsDeleted;
  }
   
  /**
   * Checks only when the SQL text or table name contains the archive status table name as a
   * substring. The updater then decides, and a refusal raises cmBadDeleteUnarchivedObjects.
   */
  public static void verifyObjectsCanBeModified(String deleteSQLOrTableName, int[] objectIDs, CMDbConnection con) throws CMException, SQLException {
        String archiveStatusTableName = ((CMDbProperty) CMProperty._ARCHIVESTATUS).getColumn(0).getTable();

        if (deleteSQLOrTableName.contains(archiveStatusTableName)) {
            IArchiveStatusUpdater updater = getArchiveStatusUpdater();
            if (!updater.canObjectsBeDeleted(con, objectIDs)) {
                throw new CMException("cmBadDeleteUnarchivedObjects");
            }
        }
  }
  
  /**
   * Creates the default ArchiveStatusUpdater on first use and returns the same instance
   * afterwards, unless setArchiveStatusUpdater replaced it.
   */
  private static IArchiveStatusUpdater getArchiveStatusUpdater() {
      if (archiveStatusUpdater == null) {
          archiveStatusUpdater = new ArchiveStatusUpdater();
      }
      return archiveStatusUpdater;
  }
  
  /**
   * Replaces the shared updater for every caller, since the field is static even though this
   * setter is an instance method.
   */
  protected void setArchiveStatusUpdater(IArchiveStatusUpdater updater) {
      archiveStatusUpdater = updater;
  }

   /**
    * Byte-length function name per DBMS; DBMSs not listed get an empty string.
    */
   public static String getLengthFunctionName()
   {
	   if (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE ||
		   CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2 ||
		   CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY ||
		   CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX)
		   return "LENGTH";
	   else if (CMDbConnection.dbms_ == CMDbConnection.DBMS_MSSQLSERVER ||
		   CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE)
		   return "DATALENGTH";
	   else
		   return "";
   }

   /**
    * SQL type name for 64-bit integers: decimal (19) on Oracle and Sybase, integer on DB2 for
    * z/OS, and bigint elsewhere.
    */
   public static String getBigintDatatypeName()
   {
	   if (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE ||
		   CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE)
	   {
		   return "decimal (19)";
	   }
	   else if ((CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2 &&
				CMDbConnection.getDbmsInfo().getDbmsSubtype() == CMDbConnection.DBMSSUBTYPE_DB2ZOS))
	   {
		   return "integer";
	   }
	   else
	   {
		   return "bigint";
	   }
   }

   /**
    * Parses the whole XML string and wraps its root element as a property definition; parse errors
    * surface as SAXException or IOException.
    */
   public static CMDbPropertyDef parseXMLPropertyDef(String xml) throws SAXException, IOException 
   {
	    Document propDoc = CMXMLUtils.parseString(xml);
	    CMDbPropertyDef propEl = new CMDbPropertyDefXMLImpl(propDoc.getDocumentElement());
	    
	    return propEl;
    }
}
