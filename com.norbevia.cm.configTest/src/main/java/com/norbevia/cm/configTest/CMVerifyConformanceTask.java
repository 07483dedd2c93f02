/*
 * Checks whether the content store database and its JDBC driver conform to the supported versions
 * and reports the result as an optional task. run reads version details from the connection's
 * metadata through getDBVersion, passes them to verify for validation, and shows the outcome. The
 * connection is fetched lazily from the store factory and is closed whenever run ends.
 */
package com.norbevia.cm.configTest;

import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.server.CMException;
import com.norbevia.crconfig.ICnfgFeedback;
import com.ibm.cognos.conformance.CNFMCheckResult;
import com.ibm.cognos.conformance.CNFMDBVersionInfo;
import com.ibm.cognos.conformance.CNFMJDBCDatabaseChecking;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ResourceBundle;

public class CMVerifyConformanceTask extends CMConfigTask {

	/**
	 * Cached after the first successful read, so a later getDBVersion call skips the connection.
	 */
	private DatabaseMetaData m_dbMetadata;

	private Connection connection;
	public CMVerifyConformanceTask(ResourceBundle bundle) {
		super(bundle);
	}

	protected String getLabelResourceKey() {
		return ("task3.label");
	}

	public String getDescription() {
		// The description reuses the label text.
		return(getResourceString("task3.label"));
	}

	public boolean isMandatory() {
		return false;
	}
	/**
	 * Returns true only when validation passes; a failed check or a null check result gives a
	 * warning, while missing version data or any exception gives an error.
	 */
	public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception {
	      boolean result = false;
	      try {
	         
	         CNFMDBVersionInfo dbVer = getDBVersion();
	         
	         if (dbVer != null) {
	            CNFMCheckResult checkResult = verify(dbVer);
	            if (checkResult != null) {
	               result=checkResult.isCheckingOk();
	               if (true == result)
	                  feedback.showInformational(checkResult.buildOutput());
	               else
	                  feedback.showWarning(checkResult.buildOutput());
	            }
	            else {
	               feedback.showWarning(getResourceString("task3.message.error"));
	            }
	         } else {
	        	 feedback.showError(getResourceString("task3.message.error"));
	         }
	      } catch (Exception e) {
	    	  feedback.showError(getResourceString("task3.message.error"));
	      } finally {
	    	  // Runs even when getDBVersion or verify throws, so the connection is released on
	    	  // every path.
	    	  closeConnection();
	      }
	      
	      return (result);
	}


	protected CNFMCheckResult verify(CNFMDBVersionInfo dbVer)  {
         CNFMJDBCDatabaseChecking dbchecking = new CNFMJDBCDatabaseChecking();
         dbchecking.setVersionInfo(dbVer.convertToItemInfo());
         return(dbchecking.validate());
	}


	private void closeConnection() {
		CMDbStoreFactory.closeInitialConnection(connection);
	}
	

	/**
	 * A failure to connect is swallowed and leaves the connection null, which getDBVersion treats
	 * as no version data.
	 */
	protected Connection getConnection() {
		try {
			if (connection == null)
				connection = CMDbStoreFactory.configTestGetConnection();
		} catch (CMException e) {
			// no-op
		}
		return connection;
	}

	protected CNFMDBVersionInfo getDBVersion() {

		CNFMDBVersionInfo dbVerInfo = null;

		try {
			if (m_dbMetadata == null) {
				getConnection();
				if ( this.connection != null) {
					m_dbMetadata = this.connection.getMetaData();
				}
			}

			if (m_dbMetadata != null) {
				dbVerInfo = new CNFMDBVersionInfo();

				dbVerInfo.setDBMajorVersion(m_dbMetadata.getDatabaseMajorVersion());
				dbVerInfo.setDBMinorVersion(m_dbMetadata.getDatabaseMinorVersion());
				dbVerInfo.setProductName(m_dbMetadata.getDatabaseProductName());
				dbVerInfo.setProductVersion(m_dbMetadata.getDatabaseProductVersion());

				
				dbVerInfo.setDriverName(m_dbMetadata.getDriverName());
				dbVerInfo.setDriverVersion(m_dbMetadata.getDriverVersion());
				dbVerInfo.setDriverMajorVersion(m_dbMetadata.getDriverMajorVersion());
				dbVerInfo.setDriverMinorVersion(m_dbMetadata.getDriverMinorVersion());
			}
		}
		catch (SQLException e) {
			// A metadata failure yields null, which run reports as an error; the trimmed text goes
			// to the inherited message field.
			message = CMError.trimErrorCode(e.getLocalizedMessage());
		}

		return (dbVerInfo);
	}
	   
	   /**
	    * Lets a caller supply the connection that getConnection then returns instead of asking the
	    * factory.
	    */
	   protected void setConnection(Connection mockConnection) {
		   connection = mockConnection;
	   }

}
