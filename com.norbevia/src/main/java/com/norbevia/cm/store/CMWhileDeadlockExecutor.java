package com.norbevia.cm.store;

import com.norbevia.cm.dbstore.CMDbStoreExceptionUtil;
import com.norbevia.cm.dbstore.ICMDbConnection;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;

/**
 * This class encapsulates the logic asociated with the action of executing a method of a
 * class, retrying the execution if a deadlock occurs.
 *
 */
public class CMWhileDeadlockExecutor {	
	/**
	 * Sleeps the current executing thread on deadlock.
	 */
	private static void sleepOnDeadlock() {
		// thread dependent modifier
		String randomNumberString = String.valueOf(Thread.currentThread().hashCode());
		// Uses at most the last two digits of the thread hash, giving 0 to 99 ms to subtract.
		// Example: hash 123456 with a 500 ms retry time sleeps 444 ms, so contending threads wake
		// at different times.
		int size = randomNumberString.length();
		if (size > 2) {
			randomNumberString = randomNumberString.substring(size-2);
		} 
		long randomNumber = Long.valueOf(randomNumberString).longValue();
		
		long timeToSleep = AdvancedSettings.DBDEADLOCKRETRYTIME;
		// The offset is applied only when the retry time is larger, so the sleep is never
		// negative.
		if (timeToSleep > randomNumber) {
			timeToSleep -= randomNumber;
		}
		
		// An interrupt or any other failure during the sleep is swallowed and the retry goes
		// ahead.
		try {
			Thread.sleep(timeToSleep);
		} catch (Throwable t) {
		}
	}
	
	/**
	 * We test advanced setting defined conditions to simulate a deadlock.
	 * @throws CMStoreDeadlock if necessary. 
	 */
	public static void checkSimulateDeadlock(int deadlockRetryNumber) throws CMStoreDeadlock {
		// Example: with THROW 2 and RETRYMAX 5, the first two attempts (retry numbers 5 and 4)
		// throw and the third goes through.
		if (AdvancedSettings.DBDEADLOCKTHROW > (AdvancedSettings.DBDEADLOCKRETRYMAX - deadlockRetryNumber)) {	
			CMIndications.CMTrace("Deadlock simulated");
			throw new CMStoreDeadlock(new CMException("Deadlock simulated"));
		}
	}
	
	/**
	 * This method is used by implementing classes meant to embrace the non-database or insufficient database deadlock logic that needs to be retried.
	 * It accepts an object and a method to execute using reflection.
	 * 
	 * @param obj The object that will become the target
	 * @param deadlockContext The actual object to pass as an argument
	 * @param deadlockExecuteMethod The method used by Java reflection.
	 * @throws CMException If a CM exception occurred.
	 * @throws Throwable If a Throwable occurred.
	 */
	public static void execute( Object obj,
								Object deadlockContext,
								Method deadlockExecuteMethod) throws CMException, Throwable {
		// The invoked method must take (context, Integer remaining retries); the count starts at
		// the maximum and goes down.
		int deadlockRetryNumber = AdvancedSettings.DBDEADLOCKRETRYMAX;
		boolean bDeadlock = false;		
		do {
			bDeadlock = false;
			try {
				deadlockExecuteMethod.invoke(obj, new Object[] {deadlockContext, new Integer(deadlockRetryNumber)});
			} 
			catch (InvocationTargetException ex) {
				Throwable targetException = ex.getTargetException();
				if (!(targetException instanceof CMStoreDeadlock)) {
					// Non-deadlock failures are rethrown unwrapped, so callers see the method's
					// own exception.
					throw targetException;
				} else {
					bDeadlock = true;
					// Allows RETRYMAX + 1 attempts in all; the deadlock is rethrown once the count
					// reaches 0.
					if (deadlockRetryNumber <= 0) {
						throw targetException;
					} else {
						CMIndications.logException(new CMException(targetException,"cmRetryRequestOnDeadlock"));		        		
						deadlockRetryNumber--;
					}
				}
			}	    	
			if ((bDeadlock == true) && (deadlockRetryNumber >= 0)){
				sleepOnDeadlock();
			}
		}	
		while ((bDeadlock == true) && (deadlockRetryNumber >= 0));
	}

	/**
	 * Work run through the executor; it is run again from the start after a deadlock.
	 */
	public interface DeadlockProtected<T> {
		T run() throws Exception;
	}

	/**
	 * Instance form of execute(DeadlockProtected, ICMDbConnection, String), for callers that are
	 * handed an executor.
	 */
	public <T> T exec(DeadlockProtected<T> runnable, ICMDbConnection connection, String unexpectedMsg) throws CMException {
		return execute(runnable, connection, unexpectedMsg);
	}

	/**
	 * Runs the work and returns its result. A deadlock, whether thrown as CMStoreDeadlock or as a
	 * SQLException the database reports as one, is retried up to DBDEADLOCKRETRYMAX times like the
	 * reflective form. Other SQL failures are mapped by CMDbStoreExceptionUtil, other CMExceptions
	 * pass unchanged and anything else is wrapped with the given message.
	 */
	public static <T> T execute(DeadlockProtected<T> runnable, ICMDbConnection connection, String unexpectedMsg) throws CMException {
		int deadlockRetryNumber = AdvancedSettings.DBDEADLOCKRETRYMAX;
		while (true) {
			CMException ex;
			try {
				return runnable.run();
			}
			catch (SQLException sqlEx) {
				ex = CMDbStoreExceptionUtil.analyzeSQLException(connection, sqlEx, unexpectedMsg);
			}
			catch (CMException cmEx) {
				ex = cmEx;
			}
			catch (Exception e) {
				throw new CMException(e, unexpectedMsg);
			}
			if (!(ex instanceof CMStoreDeadlock) || deadlockRetryNumber <= 0) {
				throw ex;
			}
			CMIndications.logException(new CMException(ex, "cmRetryRequestOnDeadlock"));
			deadlockRetryNumber--;
			sleepOnDeadlock();
		}
	}
}
