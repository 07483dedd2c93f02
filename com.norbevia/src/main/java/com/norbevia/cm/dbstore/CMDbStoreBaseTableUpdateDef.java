package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.CMException;

import java.sql.SQLException;

/**
 * Update on CMOBJECTS that can also increment the row's version.
 */
public class CMDbStoreBaseTableUpdateDef extends CMDbStoreUpdateDef
{
	private boolean modifyVersion_;
	
	
    /**
       Constructor
       @param modifyVersion
     **/
    public CMDbStoreBaseTableUpdateDef(boolean modifyVersion)
    {
       super("CMOBJECTS");
			 modifyVersion_ = modifyVersion;
    }  
    

    /**
       This is the core method for the class. It constructs the column name/
       value pairs and adds them to the update statement we are creating.
       
       @param con
       @param sql
       @param previousPropertyPresent
       @returns true if a property was written to the sql
       @throws java.sql.SQLException
       @throws CMException
     **/

     protected boolean addPropertiesToSQL(CMDbConnection con, StringBuffer sql, boolean previousPropertyPresent)
         throws SQLException, CMException
     {
         ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
        
         boolean bNextPrependComma = previousPropertyPresent;
        
         // The version increment is written before all other properties.
         if(this.modifyVersion_) {
           // A separator is needed only if the caller already wrote a property.
           if(previousPropertyPresent) {
             // append a comma                   
             sql.append(sqlGenerator.createColumnsSeparator());
           }                
          
           sql.append(sqlGenerator.createIncrementVersionSql());
           bNextPrependComma = true;
         }

         // After a version increment, the parent must prepend a separator before its first
         // property.
         bNextPrependComma = super.addPropertiesToSQL(con, sql, bNextPrependComma);
         
         return bNextPrependComma;
     }    
}
