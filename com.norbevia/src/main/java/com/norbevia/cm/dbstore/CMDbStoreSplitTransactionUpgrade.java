/*
 * Runs a large insert or update in separately committed chunks, keyed by CMID. execute first
 * validates a six-element argument array and prepares two statements: the DML statement, whose
 * where clause is limited to a CMID range, and a delete that removes the same range from CMSPLIT.
 * If CMSYSPROPS has no property named by the transaction ID, one transaction copies the matching
 * CMIDs, tagged with that ID, into CMSPLIT and records the ID in CMSYSPROPS. The code then reads
 * the minimum and maximum CMID left in CMSPLIT and runs one transaction per range. The last
 * transaction also removes the CMSYSPROPS entry, so a rerun with the same ID works only on the
 * CMSPLIT rows that are left.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.CMException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CMDbStoreSplitTransactionUpgrade
{
	
	/**
	 * Argument order: chunk size as an integer string, insert or update, the text after that
	 * command, the source table name, the where text and the transaction ID.
	 */
	private static final int    CMSPLITTRANSACTION_ARGUMENT_ARRAY_LENGTH  = 6;	
	
	private static final int CHUNK_SIZE_ARG_IDX = 0;
	private static final int DML_SQL_COMMAND_ARG_IDX = 1;
	private static final int START_DML_SQL_ARG_IDX = 2;
	private static final int SELECT_FROM_TABLE_NAME_ARG_IDX = 3;
	private static final int DML_WHERE_SQL_ARG_IDX = 4;
	private static final int TRANSACTION_ID_ARG_IDX = 5;
	
	private static final String INSERT_OPERATION =  "insert";
	private static final String UPDATE_OPERATION =   "update";
	
	
	protected CMDbConnection con = null;
	protected CMDbmsInfo dbmsInfo = null;
	private int chunkSize = 0;
	/**
	 * Set to -1 by readStatsFromCMSPLIT when CMSPLIT holds no rows for the transaction ID.
	 */
	private int maxCMID;
	private int minCMID;
	/**
	 * A value of -1 means no chunk has been set yet, so setCurrentChunkLimits starts at minCMID.
	 */
	protected int currentChunkStart = -1;
	protected int currentChunkEnd = -1;
	protected String transactionID;
	protected PreparedStatement dmlStatement = null;
	private PreparedStatement cleanupStatement = null;
	
	public CMDbStoreSplitTransactionUpgrade(){
		
	}
	
	public int getmaxCMID()	{
		return maxCMID;
	}
	
	public int getminCMID(){
		return minCMID;
	}
	
	public String transactionID(){
		return transactionID;
	}
	
	public int getChunkSize(){
		return chunkSize;
	}
	
	private void validateConnection(CMDbConnection connection) throws IllegalStateException{
		if (connection == null){
			IllegalStateException cmex = new IllegalStateException("Invalid connection");
			throw cmex;
		}
	}
	
	/**
	 * Runs an aggregate such as max or min over the CMSPLIT rows of this transaction ID and
	 * returns -1 when there is no row or the aggregate is SQL NULL, as it is over zero rows.
	 */
	private int readStatsFromCMSPLIT(String function) throws SQLException{
		PreparedStatement stmt = null;	
		int value = -1;
		try
		{
			String singleQuote = con.getSqlGenerator().createStringLiteralSingleQuote();
			stmt = con.prepareStatement("select " + dbmsInfo.getAgregatedSQLFunction(function) +" (split.CMID) from CMSPLIT split " +
			"where split.TRANSACTIONID = " + singleQuote + transactionID + singleQuote);
			ResultSet rs = stmt.executeQuery();				
			if (rs != null && rs.next())
			{				
				// The first read is needed because wasNull reports on the column that was read
				// last.
				rs.getInt(1);
				if (!rs.wasNull())
					value = rs.getInt(1);
			}
			stmt.close();
		} finally		{
			CMDbStoreUtil.safeCloseStatement(stmt);
		}
		return value;
	}
	
	/**
	 * A chunk size that is not numeric fails while it is parsed, with a NumberFormatException
	 * rather than IllegalStateException.
	 */
	protected void validateArguments(String[] args){
		if (args.length != getRequiredArgumentsArrayLength()){
			throw new IllegalStateException("Invalid number of arguments to Split Transaction");
		}
		if (getChunkSize(args) <=0 ){
			throw new IllegalStateException("Invalid ChunkSize");
		}
		if (getTransactionID(args) == null || getTransactionID(args).length() == 0){
			throw new IllegalStateException("Invalid transactionID");
		}
		if (!isSupportedOperation(getDmlSqlCommand(args))){
			throw new IllegalStateException("Unsupported Operation");
		}	
	}
	
	private boolean isSupportedOperation(String dmlSqlCommand){
		if (dmlSqlCommand != null && dmlSqlCommand.length() != 0){
			if (dmlSqlCommand.equalsIgnoreCase(INSERT_OPERATION) || dmlSqlCommand.equalsIgnoreCase(UPDATE_OPERATION)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only the presence of the property matters, since getSysProp returns null when the property
	 * is absent.
	 */
	protected boolean isTransactionIDinCMSYSPROPS() throws CMException{		
		String result = CMDbStoreSysProperties.getSysProp(con,
				transactionID);
		return result != null;
		
	}
	
	protected void insertTransactionIDintoCMSYSPROPS() throws CMException{		
		CMDbStoreSysProperties.addSysProp(con,
				transactionID, "dummy");
	}
	
	public void deleteTransactionIDfromCMSYSPROPS(CMDbConnection con, String transactionID) throws CMException{
		CMDbStoreSysProperties.deleteSysProp(con, transactionID);
	}
	
	private boolean isLastChunk(){
		return currentChunkEnd >= maxCMID;
	}
	
	/**
	 * Copies every CMID matched by the caller's table and where text into CMSPLIT through a single
	 * insert-select.
	 */
	private void readCMIDsIntoCMSPLIT(String selectFromTableName, String dmlWhereSql)throws SQLException{
    	PreparedStatement stmt = null;
    	String selectStmt = selectCMIDsForCMSPLITSqlExpression(selectFromTableName, dmlWhereSql);
    	try
	        {                               
    			stmt = con.prepareStatement("insert into CMSPLIT (CMID, TRANSACTIONID ) "+ selectStmt);     
	            stmt.executeUpdate();				
				stmt.close();             
	        } finally
	        {
	        	CMDbStoreUtil.safeCloseStatement(stmt);
	        }
	}
	
	/**
	 * Example: table T, where text "where X=1" and ID tx1 give "select CMID, 'tx1'" followed by
	 * the generator's from clause and "T where X=1".
	 */
	private String selectCMIDsForCMSPLITSqlExpression(String fromTableName, String whereSql){
		 String singleQuote	= con.getSqlGenerator().createStringLiteralSingleQuote();
		 String selectStmt = "select CMID, " + singleQuote +  transactionID + singleQuote +
		 	                con.getSqlGenerator().createFromSql() + fromTableName + " " + whereSql;
		 return selectStmt; 
	}
	
	/**
	 * Each iteration commits one CMID range. A failure rolls back only the current range, and
	 * ranges committed earlier stay done. The marker is deleted inside the last range's
	 * transaction, so it goes only when that range commits.
	 */
	private void processSplitTransactionInChunks() throws SQLException, CMException{
        boolean isLastChunkProcessed = false;
        while (!isLastChunkProcessed)
        {
        	try
        	{
        		con.beginTransaction();        		
        		processChunk();
        		if (isLastChunk()) {
					isLastChunkProcessed = true;
					deleteTransactionIDfromCMSYSPROPS(con, transactionID);
				}
        		con.commitTransaction();
        	} catch (SQLException sqlex){
        		con.rollbackTransaction();
            	throw sqlex;
            }catch (CMException cmex){
        		con.rollbackTransaction();
            	throw cmex;
            }
        }
	}
	
	/**
	 * Skipped when the marker exists, so a rerun does not copy CMIDs into CMSPLIT a second time.
	 * The copy and the marker commit or roll back together.
	 */
	private void prepareSplitTransactionData(String fromTableName, String whereSql) throws SQLException, CMException{
		 if (!isTransactionIDinCMSYSPROPS()){
        	try{           		
        		con.beginTransaction();
        		readCMIDsIntoCMSPLIT(fromTableName, whereSql);
        		insertTransactionIDintoCMSYSPROPS();       		
        		con.commitTransaction();	
        		
        	}catch (SQLException sqlex){
        		con.rollbackTransaction();
            	throw sqlex;
            }catch (CMException cmex){
        		con.rollbackTransaction();
            	throw cmex;
            }
        }
	}
	
	/**
	 * Both bounds are inclusive, so each range spans chunkSize+1 CMIDs. Example: min 10 and chunk
	 * size 100 give [10,110] and then [111,211].
	 */
	private void setCurrentChunkLimits(){
        if (currentChunkStart < 0 ) {
            currentChunkStart = minCMID;
        } else {
            currentChunkStart = currentChunkEnd + 1;
        }
        currentChunkEnd = currentChunkStart + chunkSize;
    }

	/**
	 * The test looks only for lowercase or uppercase "where". Text without either is replaced by "
	 * where ". Otherwise "where S=1" becomes "where S=1 and CMID in (select split.CMID from
	 * CMSPLIT split where split.CMID >=? and ...)".
	 */
	protected String appendChunkConditionSqlExpression(String whereExpression) {
    	StringBuffer newWhereExpression = new StringBuffer();
    	if (whereExpression.indexOf("where") == -1 &&
    			whereExpression.indexOf("WHERE") == -1){
    		newWhereExpression.append(" where ");
    	}else{
    		newWhereExpression.append(whereExpression + " and ");
    	}
    	newWhereExpression.append("CMID in (select split.CMID from CMSPLIT split " + constructChunkConditionSqlExpression() + ")");
    	return newWhereExpression.toString();
    }
    
    /**
     * Placeholders 1 and 2 receive the range bounds from setChunkConditionSQLParameters.
     */
    private String constructChunkConditionSqlExpression(){
    	String singleQuote  = con.getSqlGenerator().createStringLiteralSingleQuote();
    	return ("where split.CMID >=? and split.CMID <=? and "+
    	"split.TRANSACTIONID = " + singleQuote + transactionID + singleQuote);
    }
    
    private String constructDmlSql(String dmlSqlCommand, String startDmlSql, String selectFromTableName, String dmlWhereSql){
    	return  constructDmlSqlExpression(dmlSqlCommand, startDmlSql, selectFromTableName)  + " " +
    	        constructDmlSqlWhereExpression(dmlWhereSql) ;
    }
    
    protected String constructDmlSqlWhereExpression(String dmlWhereSql){
    	return appendChunkConditionSqlExpression(dmlWhereSql);
    }
    
    /**
     * Insert becomes "insert <start> <table>" and update becomes "update <start>". The table name
     * is added only for insert.
     */
    private String constructDmlSqlExpression(String dmlSqlCommand, String startDmlSql, String selectFromTableName){
    	if (dmlSqlCommand.equalsIgnoreCase(INSERT_OPERATION)){
    		return dmlSqlCommand + " " + startDmlSql + " " + selectFromTableName;
    	}else{
    		return dmlSqlCommand + " " + startDmlSql;
    	}    		
    }
    
    private String  constructCleanupSQL(){
    	String singleQuote = con.getSqlGenerator().createStringLiteralSingleQuote();
    	return "delete from CMSPLIT where CMID >=? and CMID <=? and TRANSACTIONID = "  + singleQuote + transactionID + singleQuote;
    }
    
    /**
     * Runs inside the caller's transaction. The processed range is deleted from CMSPLIT only after
     * its DML, so a rerun after a rollback finds those CMIDs still there.
     */
    private void processChunk() throws SQLException
    {    	
        setCurrentChunkLimits();
        executeDmlSqlForCurrentChunk();     
        setChunkConditionSQLParameters(cleanupStatement);
        cleanupStatement.executeUpdate();
    }    
    
    protected void executeDmlSqlForCurrentChunk() throws SQLException{      
        setChunkConditionSQLParameters(dmlStatement);
        dmlStatement.executeUpdate();
    } 
    
    /**
     * Both prepared statements must keep the chunk bounds as parameters 1 and 2, including any
     * where clause that a subclass supplies.
     */
    protected void setChunkConditionSQLParameters(PreparedStatement statement) throws SQLException{
    	statement.setInt(1, currentChunkStart);
    	statement.setInt(2, currentChunkEnd);
    }
    
    private void initializeConnection(CMDbConnection connection){
    	con = connection;
    	dbmsInfo = CMDbConnection.getDbmsInfo();
    }
    
    /**
     * Both statements are prepared once per execute and reused for every chunk.
     */
    protected void initializePreparedStatements(String[] args) throws SQLException{    	
		dmlStatement = con.prepareStatement(constructDmlSql(getDmlSqlCommand(args), getStartDmlSql(args), getSelectFromTableName(args), getDmlWhereSql(args)));
	    cleanupStatement = con.prepareStatement(constructCleanupSQL());
    }
    
    private String getTransactionID(String[] args){
    	return args[TRANSACTION_ID_ARG_IDX];
    }
    private String getDmlWhereSql(String[] args){
    	return args[DML_WHERE_SQL_ARG_IDX];
    }
    
    protected String getSelectFromTableName(String[] args){
    	return args[SELECT_FROM_TABLE_NAME_ARG_IDX];
    }
    private String getStartDmlSql(String[] args){
    	return args[START_DML_SQL_ARG_IDX];	
    }
    private String getDmlSqlCommand(String[] args){
    	return args[DML_SQL_COMMAND_ARG_IDX];
    }
    private int getChunkSize(String[] args){
    	return  new Integer(args[CHUNK_SIZE_ARG_IDX]);
    }

    /**
     * Returns false without running any DML when CMSPLIT holds no CMIDs for the transaction ID.
     * Statements are closed even on failure.
     */
    public boolean execute(CMDbConnection connection, String[] args) throws CMException, SQLException{
    	try{
    		initialize(connection, args);
			prepareSplitTransactionData(getSelectFromTableName(args), getPopulatingCMSPLITWhereSql(args));	    	
			maxCMID = readStatsFromCMSPLIT("max");
			minCMID = readStatsFromCMSPLIT("min");
			if (maxCMID < 0 || minCMID < 0)
				return false;				
	    	processSplitTransactionInChunks();
	    	return true;
    	}finally{
    		closeStatements();
    	}
    	
    }
    
   /**
    * Default hook: CMSPLIT is filled with the same where text that the DML uses.
    */
   protected   String getPopulatingCMSPLITWhereSql(String[] args){
    	return getDmlWhereSql(args);
    }
    
    
    /**
     * Order matters: con must be set before statements are prepared, and transactionID before the
     * SQL that embeds it is built.
     */
    protected void initialize(CMDbConnection connection, String[] args) throws SQLException{
    	validateConnection(connection);
		initializeConnection(connection);	
		validateArguments(args);
		chunkSize = getChunkSize(args);
		transactionID = getTransactionID(args);
		initializePreparedStatements(args);
	}		
    
    protected void closeStatements(){
		CMDbStoreUtil.safeCloseStatement(dmlStatement);	
		CMDbStoreUtil.safeCloseStatement(cleanupStatement);
    }
    
    protected int getRequiredArgumentsArrayLength(){
    	return CMSPLITTRANSACTION_ARGUMENT_ARRAY_LENGTH;
    }
}
