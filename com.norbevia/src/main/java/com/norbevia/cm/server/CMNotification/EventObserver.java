package com.norbevia.cm.server.CMNotification;

import com.norbevia.cm.connectors.BusConnectionPool;
import com.norbevia.cm.connectors.BusSOAPPostMethod;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.util.CMThreadPool;
import com.norbevia.cm.util.CMThreadPoolRunnable;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

/**
 * Observer that gathers store events for one subscriber, renders them as a notifyObserver SOAP
 * body and delivers it to a file or HTTP URI on a thread pool.
 */
public class EventObserver implements Observer, CMThreadPoolRunnable 
{    
	
	//properties of observer defined in the <observer> element
	//of a broadcast request
	public ArrayList operations_; 
	public String observerName_;   //name of the observer
	public URI observerURI_;  //can be a file URI or a http URI
	public ArrayList classNames_;
	public int notifyEveryMin_;
	public long lastTimeOfNotification_;
	public Timestamp expiryTime_;
	public String soapActionValue_; //soap action to be used, when sending messages
	public ArrayList returnPropertyValues_;
	public ArrayList triggerProps_;
	private LinkedList eventObjectQueue_ = null;  //holds a list of events for this observer
	private CMException cme_ = null;
	private long sendTime_; //time of the notification before the send handed to the pool
	private ByteArrayOutputStream baos_ = null;
    private BufferedOutputStream bos_ = null;
    private PrintStream ps_ = null;
    private File f_ = null; //used for file URIs
    private FileWriter fw_ = null;
    private LinkedList outputQueue_ = new LinkedList(); //finished messages, one per send
	
	/**
	 * Starts at success so an observer that has never sent anything is not reported as failed.
	 */
	public int sendNotificationStatus = NOTIFICATION_SENT_SUCCESSFULLY;
	public static int NOTIFICATION_SEND_PENDING=0;
	public static int NOTIFICATION_SENT_SUCCESSFULLY = 1;
	public static int NOTIFICATION_SENT_FAILURE=2;
	public static int NOTIFY_IMMEDIATELY=0;
	
	public EventObserver()
	{
		init();
	}
	
	public void init()
	{
		//initialize the last time of notification
		lastTimeOfNotification_ = System.currentTimeMillis();
		
		// The message is built in this reusable in-memory buffer, then copied for run();
		// constructNotificationMessage must finish before the copy is taken.
		baos_ = new ByteArrayOutputStream(1024);
        bos_ = new BufferedOutputStream(baos_);
        ps_  = new PrintStream(bos_);
        
		eventObjectQueue_ = new LinkedList(); 
	}
	
	/**
	 * Closes the print stream and any open file writer; a close failure on the file is ignored.
	 */
	public void stop()
	{
		ps_.close();
		try {
		if (fw_ != null)
			fw_.close();
		}
		catch (IOException ioe){ }
	}
	
	/**
	 * Locks this object and the queue itself, so it excludes the other queue methods.
	 */
	public synchronized void addEventObject(EventObject eo)
	{
		synchronized(eventObjectQueue_)
		{
			eventObjectQueue_.addLast(eo);
		}
	}
	
	public boolean hasAnyEventObjects()
	{
		synchronized(eventObjectQueue_)
		{
			if (eventObjectQueue_.size() == 0) 
				return false;
			else
				return true;
		}
	}
	
	public void clearEventQueue()
	{
		synchronized(eventObjectQueue_)
		{
			eventObjectQueue_.clear();
		}
	}

	/**
	 * Returns the live queue; callers iterating it should hold its lock.
	 */
	public LinkedList getEventObjectQueue()
	{
		return eventObjectQueue_;
	}
	
	public long getLastTimeOfNotification()
	{
		return lastTimeOfNotification_;
	}
	
	/**
	 * Example: notifyEveryMin_ 5 gives 5*60*1000 = 300000 ms. The product is int arithmetic and
	 * overflows above about 35791 minutes.
	 */
	public long getNotificationInterval()
	{
		//convert minutes to milliseconds
		return (notifyEveryMin_*60*1000);
		
	}
	
	/**
	 * With no expiry time the observer never expires.
	 */
	public boolean hasObserverExpired()
	{
		long currentTime = System.currentTimeMillis();
		
		if (expiryTime_ != null)
		{
			if ((expiryTime_.getTime() - currentTime) < 0)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Builds the notifyObserver body in baos_. Interval observers are filled by the notification
	 * table query; immediate ones from the queued events.
	 */
	private void constructNotificationMessage(CMNotificationTable cmt)
	{  
        // Drops the previous message so each send holds only the current rows.
        baos_.reset();

        ps_.print("<bus:");
        ps_.print("notifyObserver");
        ps_.print(" xmlns:SOAP-ENV=\"");
        ps_.print("http://schemas.xmlsoap.org/soap/envelope/");
        ps_.print("\" xmlns:xsi=\"");
        ps_.print("http://www.w3.org/2001/XMLSchema-instance");
        ps_.print("\" xmlns:SOAP-ENC=\"");
        ps_.print("http://schemas.xmlsoap.org/soap/encoding/");
        ps_.print("\" xmlns:xsd=\"");
        ps_.print("http://www.w3.org/2001/XMLSchema");
        ps_.print("\" xmlns:bus=\"");
        ps_.print("http://developer.norbevia.com/schemas/bibus/3/");
        ps_.println("\">");

        ps_.print("<name xsi:type=\"xsd:string\">");
        ps_.print(observerName_);
        ps_.println("</name>");
        
        ps_.println("<rows xsi:type=\"xsd:string\">");
		
		//for NOTIFY_IMMEDIATELY, only send out the events in this
        //EventObserver's eventObjectQueue
        if (notifyEveryMin_ != NOTIFY_IMMEDIATELY)
        {
        	cmt.queryCMNotificationTable(this);
        }
        else
        {
        	
        
		synchronized(eventObjectQueue_)
		{
			for (int i=0; i<eventObjectQueue_.size();i++)
			{
				EventObject eob = (EventObject) eventObjectQueue_.get(i);
				
				String propertyValues = cmt.queryPropertyValuesToBeReturned(returnPropertyValues_,eob.storeId_); 
				addOutputRow(eob.storeId_,
			             eob.operation_,
			             eob.objectClass_.getName(),
			             eob.eventTime_,
			             propertyValues);	
			}	
		}
        } 
            
        ps_.println("</rows>");
        ps_.print("</bus:");
        ps_.print("notifyObserver");
        ps_.println(">");
        // Pushes the buffered bytes into baos_ so the copy taken for run() holds the whole message.
        ps_.flush();       
    }


	public void update(Observable o, Object arg) {}
    	
	/**
	 * Sends only when the interval has elapsed, unless the observer notifies immediately.
	 */
	public void update(Observable o) 
	{
		 //use a thread pool to deliver messages
		
		CMNotificationTable cmt = (CMNotificationTable)o;
		EventNotificationManager enm = EventNotificationManager.getInstance();
		long currentTime = System.currentTimeMillis();
		
		//immediate notifications should get sent without checking frequency
		if (notifyEveryMin_ != NOTIFY_IMMEDIATELY)
		{
		if ((currentTime - getLastTimeOfNotification()) 
				< getNotificationInterval())
		{
			 //not past the notification threshold yet,
			 //return without doing anything
			return;
		}
		}
		// The message is built on the calling thread before handing off, so the pool thread only
		// reads a finished copy.
		String sOutput;
		synchronized(outputQueue_)
		{
			constructNotificationMessage(cmt);
			sOutput = baos_.toString();
			outputQueue_.addLast(sOutput);
		}
		
		CMThreadPool cmtp = enm.getNotifyObserverThreadPool();
        
         
        try 
        {
        	// Cleared first so getException reflects only this send attempt.
        	cme_ = null; 
        	// Advanced at hand-off, so a round that follows before the send ends does not send the
        	// same rows again; a failed send puts the earlier time back.
        	sendTime_ = lastTimeOfNotification_;
        	lastTimeOfNotification_ = currentTime;
            cmtp.execute(this, "NotifyObserverThread");
        } 
	    catch (InterruptedException ie) 
	    {
	    	synchronized(outputQueue_)
	    	{
	    		outputQueue_.remove(sOutput);
	    	}
	    	sendNotificationStatus = NOTIFICATION_SENT_FAILURE;
	    	lastTimeOfNotification_ = sendTime_;
			CMIndications.logException(ie);
	    }
	}
	    	    
	/**
	 * Delivers the prepared message; a null URI or a scheme other than file or http sends nothing.
	 */
	public void run() 
	{

		String sOutput;
		synchronized(outputQueue_)
		{
			sOutput = outputQueue_.isEmpty() ? baos_.toString() : (String) outputQueue_.removeFirst();
		}
    
        if (observerURI_ != null)
        {
        	String scheme = observerURI_.getScheme();
        	
        	if (scheme.equalsIgnoreCase("file"))
        	{
        		 //create a file and write the output into a file
				
        		try
				{
				// The file is opened once and kept open; later notifications append to the same
				// writer until stop().
				if (fw_ == null) {
					f_ = new File(observerURI_);
					fw_ = new FileWriter(f_);
				}
	            fw_.write(sOutput,0,sOutput.length());
	            fw_.flush();
	            
	            sendNotificationStatus = NOTIFICATION_SENT_SUCCESSFULLY;
				}
	            catch (IOException ioe)
	            {
					
					cme_ = new CMException(ioe);
					CMIndications.logException(ioe);
					
					sendNotificationStatus = NOTIFICATION_SENT_FAILURE;
				}
        	}
        	else if (scheme.equalsIgnoreCase("http"))
        	{
        	   URL url = null;
        	   try 
        	   {
        		   url= observerURI_.toURL();
               }
        	   catch (MalformedURLException mue)
        	   {
        		   cme_ = new CMException(mue);
          		   CMIndications.logException(mue);
        		   sendNotificationStatus = NOTIFICATION_SENT_FAILURE;
        		   lastTimeOfNotification_ = sendTime_;
        		   return;
        	   } 			   
			   
		       //reuse the BusConnectionPool held by the EventNotificationManager
     		   EventNotificationManager enm = EventNotificationManager.getInstance();
    		   BusConnectionPool bcp = null;
     		   try 
     		   {
     		       bcp = enm.getBusConnectionPool(url); 
               } 
     		   catch (CMException cme)
     		   {
     		       cme_ = new CMException(cme);
	     		   CMIndications.logException(cme);
	     		   sendNotificationStatus = NOTIFICATION_SENT_FAILURE; 
	     		   lastTimeOfNotification_ = sendTime_;
	     		   return;
     		   }
     		   
               BusSOAPPostMethod post = new BusSOAPPostMethod(soapActionValue_);          
           		    
               post.addRequestHeaders(url.getPath());
               post.setBody(sOutput);
               // Kept null until a connection is obtained, so finally releases only a connection
               // actually taken.
               BusConnectionPool.BusConnection bc = null;
               
               try {
                   // The pool thread has no execution context of its own; the request's SOAP header
                   // comes from the one set up here.
                   CMExecutionContext.setUp();
                   post.prepareRequest();
                   bc = bcp.get();
                   bc.execute(post);
                   this.processResponse(post);
               }
               catch (CMException cme) 
               {
            	   cme_ = new CMException(cme);
           		   CMIndications.logException(cme);
           		   sendNotificationStatus = NOTIFICATION_SENT_FAILURE;
               }
               catch (IOException e) 
               {
	          		   cme_ = new CMException(e);
	          		   CMIndications.logException(e);
	          		   sendNotificationStatus = NOTIFICATION_SENT_FAILURE;
	          		   lastTimeOfNotification_ = sendTime_;
	          		   return;
               }
               finally {
                     if (bc != null)
                           bc.release(post);
                     CMExecutionContext.tearDown();
               }
        	}
        }   
        // A failed send puts back the time of the notification before it, so its rows are sent
        // again at the next update.
        if (cme_ != null)
        	lastTimeOfNotification_ = sendTime_;
	}
	
	  /**
	   * Marks success only if the response body parses as XML; otherwise a CMException is thrown
	   * and the caller records the failure.
	   */
	  public void processResponse(BusSOAPPostMethod post) throws CMException, IOException
	  {
		byte[] responseBytes = post.getResponseBody();
	    
	    // Decodes with the platform default charset.
	    String response = new String(responseBytes);
	    
	    try {
			XMLDocParser parser = new XMLDocParser();
			
			try {
				parser.readXML(response);
			}
			catch (Exception ex) {
				throw new CMException(ex,"cmFailedToParseXMLString");
			}
	    }
	    catch (Exception ex) {
	       	throw new CMException(ex.getLocalizedMessage());
	    }   
		
		sendNotificationStatus = NOTIFICATION_SENT_SUCCESSFULLY;
	  }
	  
	  public void addOutputRow(
            String storeId, 
            String operation,
            String className,
            Timestamp eventTime,
            String properties)
    {
        ps_.println("\t<row xsi:type=\"xsd:string\">");
        
        ps_.println("\t\t<StoreId xsi:type=\"xsd:string\">" + storeId + "</StoreId>");
        
        ps_.println("\t\t<operation xsi:type=\"xsd:string\">" + operation + "</operation>");
        
        ps_.println("\t\t<className xsi:type=\"xsd:string\">" + className + "</className>");
        
        // Formats eventTime with the default locale, short date and long time, so the text depends
        // on the server locale.
        DateFormat df = 
    	       DateFormat.getDateTimeInstance(
    	    		     DateFormat.SHORT, 
                         DateFormat.LONG);
    	String s = 
    	           df.format(eventTime);
        
        ps_.println("\t\t<eventTime xsi:type=\"xsd:string\">" + s + "</eventTime>");
                      
        // The property element is omitted when there are no values to return.
        if (properties != null)
        	ps_.println("\t\t<returnPropertyValues xsi:type=\"xsd:string\">" + 
        	properties +
        	"</returnPropertyValues>");

        ps_.println("\t</row>");
    }
 
    public Object getKey() 
    {
       return observerName_;
    }

    public Exception getException() 
    {
        return cme_;
    }

    /**
     * Builds an SQL filter on OPERATION. A single "*" means no filter and yields an empty string.
     * Example: ops a and b give " AND ( OPERATION='a' OR OPERATION='b')".
     */
    public String getOperationForSQLQuery()
    {
    	//occurs only if the search constraint was an "*"
    	if (operations_.size() == 1)
    	{
    		String op = (String) operations_.get(0);
    		if (op.equalsIgnoreCase("*"))
    			return "";
    	}
    	
    	String s = " AND ( OPERATION='";
    	
    	Iterator it = operations_.iterator();
    	
    	while (it.hasNext())
    	{
    		String op = (String) it.next();
    		// escape quotes inside the SQL string literal
    		s= s+op.replace("'", "''") + "'";
    		if (it.hasNext()) s = s + " OR OPERATION='";	
    	}
    	
    	s = s + ")";
    	
    	return s;
    }
    
	/**
	 * Same as getOperationForSQLQuery but filters on CLASSNAME; a single "*" yields no filter.
	 */
	public String getClassNameForSQLQuery()
	    {
	    	//occurs only if the search constraint was an "*"
	    	if (classNames_.size() == 1)
	    	{
	    		String op = (String) classNames_.get(0);
	    		if (op.equalsIgnoreCase("*"))
	    			return "";
	    	}
	    	
	    	String s = " AND ( CLASSNAME='";
	    	
	    	Iterator it = classNames_.iterator();
	    	
	    	while (it.hasNext())
	    	{
	    		String op = (String) it.next();
	    		// escape quotes inside the SQL string literal
	    		s= s+op.replace("'", "''") + "'";
	    		if (it.hasNext()) s = s + " OR CLASSNAME='";	
	    	}
	    	
	    	s = s + ")";
	    	
	    	return s;
	    }

}
