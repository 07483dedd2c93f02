/*
 * Works out cache validator strings for a request, so the server can tell whether a response is
 * unchanged. The constructor resolves the request's search paths to store IDs and swaps the
 * incoming validator for a newer mapped one if there is one. It then builds a validator front from
 * locale, format, passport, a paths hash and the latest modification time that
 * CMCacheValidatorManager reports. Call initialValidatorMatches before running the query, then
 * calculateNewValidator on the response, then responsesMatch. The static responsesCache_ and
 * validatorMapping_ caches are shared by all instances.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreID;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMGZIPOutputStream;
import com.norbevia.cm.util.CMSynchronizedLRUCache;
import com.norbevia.perfMonitor.PerfCounter;
import com.norbevia.perfMonitor.PerfMonitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class creates and manages cache validators.
 */
 
public class CMCacheValidator
{
    /**
     * Holds the gzip-compressed bytes of a response under the validator it produced, so a later
     * response with the same CRC can be compared byte for byte before it counts as unchanged.
     */
    private static class ValidatorRecord
    {
        public byte[] zippedResponse_;
        public ValidatorRecord(byte[] response)
        {
            zippedResponse_ = response;
        }
    }    

    
    
    /**
     * Everything up to and including the '!' separator, or null when no usable modification time
     * exists; calculateNewValidator sets it to NOT_SUPPORTED in that case.
     */
    private String validatorFront_;
    /**
     * requestValidator_ keeps the value the client sent; validator_ starts equal to it and may be
     * replaced by a mapped validator in the constructor.
     */
    private String requestValidator_;
    private String validator_;
    /**
     * Text after the first '!' of validator_, that is, the response CRC the client's cached copy
     * was built from.
     */
    private String requestCRC_;
    private boolean checkSumMatched_ = false;
    /**
     * Keys are store IDs; values are the CMObjectClass found by a store query, or the marker
     * string "_valid" for IDs taken from the path itself.
     */
    protected HashMap storeIDs_;
    
    /**
     * Ends in '!' so an unsupported validator still splits into a front and a CRC like a supported
     * one.
     */
    private static final String NOT_SUPPORTED = "ZnotSupported!";
    /**
     * Keyed by the full validator string (front plus CRC) and holds ValidatorRecord entries.
     */
    static CMSynchronizedLRUCache responsesCache_ = new CMSynchronizedLRUCache (AdvancedSettings.VALIDATORCACHESIZE,"ResponsesCache");
    /**
     * Created lazily in calculateNewValidator, so it stays null until the first request validator
     * is mapped to a newer one.
     */
    static CMSynchronizedLRUCache validatorMapping_;
    private ArrayList paths_;
    
    // Static perf counters
    private static final PerfCounter PERF_COUNTER_PREQUERY_HITS = PerfMonitor.getCounter(
            "com.norbevia.cm.request.cacheValidator.preQueryHits",
            "The number of times that the validator prevented running the query",
            6);

    private static final PerfCounter PERF_COUNTER_PREQUERY_MISSES = PerfMonitor.getCounter(
            "com.norbevia.cm.request.cacheValidator.preQueryMisses",
            "The number of times that the validator did not prevent running the query",
            6);
    
    private static final PerfCounter PERF_COUNTER_SUPPORTED_HITS = PerfMonitor.getCounter(
            "com.norbevia.cm.request.cacheValidator.supportedHits",
            "The number of cache validator queries that contained supported classes",
            6);

    private static final PerfCounter PERF_COUNTER_SUPPORTED_MISSES = PerfMonitor.getCounter(
            "com.norbevia.cm.request.cacheValidator.supportedMisses",
            "The number of cache validator queries that did not contain at least one supported class",
            6);
            
    private static final PerfCounter PERF_COUNTER_RESPONSE_HITS = PerfMonitor.getCounter(
            "com.norbevia.cm.request.cacheValidator.responseHits",
            "The number of cache validator queries in which the responses matched",
            6);
            
    private static final PerfCounter PERF_COUNTER_RESPONSE_MISSES = PerfMonitor.getCounter(
            "com.norbevia.cm.request.cacheValidator.responseMisses",
            "The number of cache validator queries where the responses did not match",
            6);

    
    /**
     * getStoreIds must run first, since buildValidatorFront needs storeIDs_ to find the
     * modification time.
     */
    public CMCacheValidator(ArrayList paths, String validator)
    {
        paths_ = paths;
        getStoreIds(paths_);
        requestValidator_ = validator;
        this.validator_ = requestValidator_;

        // check if the etv request validator has been recently mapped
        // to another validator
        if (validatorMapping_ != null && requestValidator_ != null )
        {
            // The mapping holds the newer validator for a request validator whose response was
            // found unchanged under a different front.
            String mappedValidator =
                (String)validatorMapping_.get(requestValidator_);
            if (mappedValidator != null)
            {
                this.validator_ = mappedValidator;
            }
	}

        // a validator already marked as not supported gets no front
        if(validator != null && validator.startsWith(NOT_SUPPORTED))
    	{
        	// The NOT_SUPPORTED check uses the validator as sent, not the mapped one; returning
        	// here leaves validatorFront_ null, so initialValidatorMatches reports a miss.
        	return;
    	}

        buildValidatorFront();
    }


    /**
     * Splits validator_ at its first '!' and compares the front with the freshly built one. For
     * example "Zen:P:17:T!42" gives front "Zen:P:17:T!" and sets requestCRC_ to "42", which
     * calculateNewValidator reuses.
     */
    public boolean initialValidatorMatches()
    {
        if (validatorFront_ == null)
        {
            return false;
        }

        String validatorFront = null;

        if(validator_ != null && validator_.length() > 1)
        {
            int pos = validator_.indexOf("!");

            // With no '!' pos is -1, so there is no front and requestCRC_ becomes the whole
            // validator; a '!' at index 0 or 1 also yields no front.
            if(pos > 1)
            {
                validatorFront = validator_.substring(0, pos + 1);
            }

            requestCRC_ = validator_.substring(pos + 1);
        }

        if (validatorFront != null && validatorFront_.equals(validatorFront))
        {
            PERF_COUNTER_PREQUERY_HITS.incr();
            PERF_COUNTER_SUPPORTED_HITS.incr();
            return true;
        }

        // On a miss only the pre-query counter moves; the supported hit or miss is counted in
        // calculateNewValidator.
        PERF_COUNTER_PREQUERY_MISSES.incr();
        return false;
    }

    /**
     * Gzips the whole response into memory, builds front plus CRC, and checks whether the
     * compressed bytes equal those cached for the request validator. Returns null on a null stream
     * or a read failure.
     */
    public String calculateNewValidator(InputStream responseStream)
    {
        if(responseStream == null)
        {
            return null;
        }

        // The pre-query check will have already seen any supported namespaces.
        // Now check the post-query namespaces
        if(validatorFront_ == null && addStoreIDsToWatch()) 
        {
            // After the query, addStoreIDsToWatch has registered every queried store ID with the
            // manager, so a modification time now exists and a front can be built.
            buildValidatorFront();
        }

        if(validatorFront_ == null)
        {
            validatorFront_ = NOT_SUPPORTED;
        }

        if(validatorFront_.equals(NOT_SUPPORTED))
        {
    	    PERF_COUNTER_SUPPORTED_MISSES.incr(); 
        }
        else
        {
    	    PERF_COUNTER_SUPPORTED_HITS.incr();
        }

        String responseCRC = null;
        String newValidator = null;
        ByteArrayOutputStream byteResponseOutStream =
            new ByteArrayOutputStream(1024);
        CMGZIPOutputStream zipoutputStream = null;
        try
        {
            // The CRC used below is the one the gzip stream reports after close, so it reflects
            // the full response.
            zipoutputStream = new CMGZIPOutputStream(byteResponseOutStream);
            byte[] buf = new byte[2048];

            int nBytesRead = responseStream.read(buf);
            // read returns -1 at end of stream; a 0 return also ends the loop.
            while(nBytesRead > 0)
            {
                zipoutputStream.write(buf, 0, nBytesRead);
                nBytesRead = responseStream.read(buf);
            }
            zipoutputStream.close();
        }
        catch(Exception ex)
        {
            // No validator is produced when the response cannot be read or compressed.
            CMIndications.logException( new CMException(ex, "cmValidatorErrorReadingResponse"));
            return null;
        }

        long crc =  zipoutputStream.getCRC();
        responseCRC = String.valueOf(crc);
        byte[] zippedResponseBytes = byteResponseOutStream.toByteArray();
        checkSumMatched_ = false;

        // Covers the case where initialValidatorMatches did not set requestCRC_, for example when
        // validatorFront_ was null at that point.
        if(requestCRC_ == null && validator_ != null && validator_.length() > 1)
        {          
            int pos = validator_.indexOf("!");
            requestCRC_ = validator_.substring(pos + 1);
        }

        // A CRC match alone is not trusted; the cached compressed bytes must also be equal, or the
        // stale cache entry is removed.
        if(requestCRC_ != null && requestValidator_ != null &&
            requestCRC_.equals(responseCRC))
        {
            ValidatorRecord vRec =
                (ValidatorRecord)responsesCache_.get(requestValidator_);

            if (vRec != null)
            {
                if (Arrays.equals(zippedResponseBytes, vRec.zippedResponse_))
                {
                    checkSumMatched_ = true;
                }
                else
                {
                    // Remove corresponding entry in responses cache
                    responsesCache_.remove(requestValidator_);
                }
            }
        }

        
        // For example front "Zen:P:17:T!" and CRC "42" give "Zen:P:17:T!42".
        StringBuffer valbuf = new StringBuffer();
        valbuf.append(validatorFront_);
        valbuf.append(responseCRC);
        newValidator = valbuf.toString();

        
        if (!checkSumMatched_)
        {
            // The compressed response is stored under the new validator so the next request that
            // carries it can be compared byte for byte.
            PERF_COUNTER_RESPONSE_MISSES.incr();
            // Add to responsesCache_
            this.responsesCache_.add(newValidator,
                                     new ValidatorRecord(zippedResponseBytes));
        }
        else
        {
            PERF_COUNTER_RESPONSE_HITS.incr();;
        }

        // The etv response validator is different from the etv request validator
        // Its possible that this is occurring because the etv response
        // validator recently changed.  So create an entry in the validatorMappings_
        // cache so that future equivilant etv request validators will be mapped to
        // this etv response validator.
        if (checkSumMatched_ && requestValidator_ != null &&
            !newValidator.equals(requestValidator_))
        {
            // The mapping cache holds at most 2048 entries.
            if (validatorMapping_ == null)
            {
                validatorMapping_ =
                    new CMSynchronizedLRUCache (2048, "ValidatorMapping");
            }
            validatorMapping_.add(requestValidator_, newValidator);
            // The client keeps its old validator, so its cached copy stays valid; later requests
            // carrying it are mapped to the new one in the constructor.
            newValidator = requestValidator_;
        }

        return newValidator;
    }

    /**
     * Reflects only the last calculateNewValidator call; false before any call.
     */
    public boolean responsesMatch()
    {
        return checkSumMatched_;
    }

    /**
     * Sorts the path list in place so the same paths in any order give the same hash; returns -1
     * when there are no paths.
     */
    private int getPathsHashCode()
    {
        if (paths_ == null)
        {
            return -1;
        }
        Collections.sort(paths_);
        return paths_.hashCode();
    }

    /**
     * Builds a front of the form Z<locale>[-format]:<passport>:<pathsHash>:<modified>! and sets
     * validatorFront_ to null when there is no modification date.
     */
    private void buildValidatorFront()
    {
        CMExecutionContext exContext = CMExecutionContext.get();

        StringBuffer valbuf = new StringBuffer();

        valbuf.append('Z');

        // StringBuffer writes a null locale as the text "null".
        String locale = exContext.getPreference(CMPreference.CONTENTLOCALE);
        valbuf.append(locale);
        String format = exContext.getPreference(CMPreference.FORMAT);

        if (format != null)
        {
             valbuf.append('-');
             valbuf.append(format);
        }
        valbuf.append(':');
        valbuf.append(exContext.getAccManPassportID());

        valbuf.append(':');
        valbuf.append(getPathsHashCode());

        valbuf.append(':');


        // A null date means at least one store ID has no tracked time, so no front can be trusted.
        Date modifiedTime = getModifiedDate();
        if(modifiedTime == null)
        {
            validatorFront_ = null;
            return;
        }

        valbuf.append(CMDateUtils.getIsoDate(modifiedTime));
        valbuf.append('!');
        this.validatorFront_ = valbuf.toString();
    }

    protected CMCacheValidatorManager getCacheValidatorManager()
    {
        return CMCacheValidatorManager.get();
    }

    /**
     * Returns the latest tracked modification time across all store IDs, for example the later of
     * two times. Returns null when the map is missing or empty, or as soon as any ID has no cached
     * time.
     */
    private Date getModifiedDate()
    {
        CMCacheValidatorManager mgr = getCacheValidatorManager();
        Date mostRecent = null;

        if(storeIDs_ == null || storeIDs_.keySet() == null)
        {
            return mostRecent;
        }

        Iterator iter = storeIDs_.keySet().iterator();
        while(iter.hasNext())
        {
            String storeID = (String)iter.next();

            Date modTime = mgr.getModTime(storeID);

            if(modTime == null)
            {
                return null;
            }

            if(mostRecent == null)
            {
                // Starting at the epoch lets the first real modification time replace it.
                mostRecent = new Date((long)0);
            }

            if(mostRecent.before(modTime))
            {
                mostRecent = modTime;
            }

        }

        return mostRecent;
    }

    /**
     * Returns true only when the map is non-empty, every value is a CMObjectClass, and the manager
     * accepts each ID. IDs registered before a failing entry stay registered.
     */
    private boolean addStoreIDsToWatch()
    {
        CMCacheValidatorManager mgr = getCacheValidatorManager();

        if(storeIDs_ == null || storeIDs_.keySet() == null)
        {
            return false;
        }

        Iterator iter = storeIDs_.keySet().iterator();

        if(iter.hasNext())
        {
            while(iter.hasNext())
            {
                String sID = (String)iter.next();
                Object objectClass = storeIDs_.get(sID);

                // object class map value stores object class or "_valid"
                if( ( objectClass instanceof CMObjectClass) == false) 
                {
                    return false;
                }
                if(mgr.tryAddStoreIDToWatchList(sID,
                                                (CMObjectClass)objectClass) == false)
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Resolves a store ID from the path alone, without querying the store. A "/content" path maps
     * to the remembered content store ID. Any other path uses the store ID in the path, which must
     * already be tracked or have a trackable class in the map.
     */
    protected boolean addCheatedStoreIDs(String searchPath, CMStoreXPath path)
    {
        if (searchPath == null)
        {
            return false;
        }

        if (isPathCheatable(path) == false)
        {
            return false;
        }

        if (searchPath.startsWith("/content"))
        {
            String contentStoreID =
                getCacheValidatorManager().getContentStoreID();
            if (contentStoreID != null)
            {
                if (storeIDs_ == null)
                {
                    storeIDs_ = new HashMap();
                }
                storeIDs_.put(contentStoreID,CMObjectClass.CONTENT);
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            String storeID = getStoreID(path);
            if (CMStoreID.validate(storeID) == false)
            {
                return false;
            }
            if (getCacheValidatorManager().isBeingTracked(storeID) == false &&
                checkCheatedStoreID(storeID) == false)
            {
                return false;
            }
            if (storeIDs_ == null)
            {
                storeIDs_ = new HashMap();
            }
            if (storeIDs_.containsKey(storeID) == false)
            {
                // The "_valid" marker makes addStoreIDsToWatch return false, so such an ID only
                // counts if the manager already tracks it.
                storeIDs_.put(storeID,"_valid");
            }
            return true;
        }
    }

    /**
     * True only when the map already holds a CMObjectClass for this ID that the manager subscribes
     * to.
     */
    private boolean checkCheatedStoreID(String storeID)
    {
        if (storeIDs_ == null)
        {
             return false;
        }
        Object objClass = storeIDs_.get(storeID);
        if (objClass == null)
        {
             return false;
        }
        if ((objClass instanceof CMObjectClass) == false)
        {
             return false;
        }
        return getCacheValidatorManager().
            isTrackable((CMObjectClass)objClass);

    }

    /**
     * Uses the last step when it is a storeID function, otherwise the step before it; this matches
     * the path shapes that isPathCheatable accepts.
     */
    private String getStoreID(CMStoreXPath path)
    {
        if (path.stepAt(path.size()-1).getNodeSetFunction() ==
            CMConstants.FUNC_STOREID_DEF)
        {
            return CMStoreID.resolveStoreID(path.stepAt(path.size()-1));
        }
        return CMStoreID.resolveStoreID(path.stepAt(path.size()-2));
    }

    private boolean isPathCheatable(CMStoreXPath path)
    {
        if (path == null || path.size() == 0)
        {
            return false;
        }

        if (path.stepAt(0).toString().equals("/content"))
        {
             if (path.size() == 1)
             {
                 return true;
             }
             if (path.size() == 2 &&
                 path.stepAt(1).toString().startsWith("/*"))
             {
                 return true;
             }
             return false;
        }
        if (path.stepAt(path.size()-1).getNodeSetFunction() ==
            CMConstants.FUNC_STOREID_DEF)
        {
            return true;
        }
        if (path.size() > 1 &&
            path.stepAt(path.size()-1).toString().startsWith("/*"))
        {
            if (path.stepAt(path.size()-2).getNodeSetFunction() ==
                CMConstants.FUNC_STOREID_DEF)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * For each path, tries the cheap resolution first; otherwise it runs an admin-permission query
     * for STOREID and OBJECTCLASS and keeps only the first row. Any exception sets storeIDs_ to
     * null and stops, so no front can be built.
     */
    protected void getStoreIds(ArrayList paths)
    {
        if(paths == null)
        {
            return;
        }

        Iterator iter = paths.iterator();
        while(iter.hasNext())
        {
            try
            {
                String searchPath = (String)iter.next();
                CMStoreXPath path = new CMStoreXPath(searchPath);
                if (addCheatedStoreIDs(searchPath,path))
                {
                    continue;
                }

                CMStoreQueryResults rs = null;
                try
                {
                    rs = CMExecutionContext.get().getStore().executeQuery(
                        path,
                        new CMProperty[] {CMProperty.STOREID, CMProperty.OBJECTCLASS},
                        null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY , null);
                    if(rs != null && rs.next())
                    {
                        if(storeIDs_ == null)
                        {
                            storeIDs_ = new HashMap();
                        }

                        if(rs.getValue(0) != null)
                        {
                            String storeID = rs.getValue(0).toString();
                            storeIDs_.put(storeID, rs.getObjectClass());
                            // Remembers the content store ID so later "/content" requests skip the
                            // query; the manager keeps it only when subscribed to content.
                            if (searchPath.equals("/content"))
                            {
                                getCacheValidatorManager().
                                    setContentStoreID(storeID);
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    this.storeIDs_ = null;
                    return;
                }
                finally
                {
                    if(rs != null)
                    {
                        // The results are released whether the query succeeded or threw.
                        rs.release();
                    }
                }
            }
            catch(Exception ce)
            {
                // Catches failures outside the query, such as parsing the path or a non-String
                // list element.
                this.storeIDs_ = null;
                return;
            }
        }
    }
}
