package com.norbevia.cm.repositoryPluginAPI;

import java.util.Set;

/**
 * These parameters are used to further narrow any query against the repository.  This
 * interface allows inspection of the parameters and adding them.
 *
 */
public interface IQueryParameters {

    /**
     * These names are keys for IQueryParameter entries put into and read from this collection.
     * Changing a value breaks any plugin that looks the parameter up by its literal name.
     */
    public static final String FORMAT_LIST = "formatList";

    public static final String LOCALE_LIST         = "localeList";
    
    public static final String BYTE_RANGE = "byteRange";

    /**
     * MAX_COUNT and SKIP_ITEMS are paging parameter names, for example a skip of 20 with a count
     * of 10 for the third page of ten.
     */
    public static final String MAX_COUNT = "maxCount";
    public static final String SKIP_ITEMS = "skipItems";
    public static final String BEFORE_TIME = "beforeCreationTime";
    public static final String AFTER_TIME = "afterCreationTime";
    /**
     * These are values for the SORT_ORDER parameter, not parameter names.
     */
    public static final String SORT_ASC_VALUE = "ASC";
    public static final String SORT_DESC_VALUE = "DESC";

    public static final String SORT_RESULTS_PAGE_BY = "sortResultsPageBy";
    public static final String SORT_ORDER = "sortingOrder";
    
    /**
     * The identity of the user as which this query should be executed.
     */
    public static final String IDENTITY = "identity";

    /**
     * Several of these strings are also used in PropertyNames, such as objectID, userTenantID and
     * connectionTenantID, and REPORT_ID matches PropertyNames.REPORT_STOREID. Changing one side
     * alone makes the two disagree.
     */
    public static final String VERSION_ID = "versionObjectID";

    public static final String OUTPUT_ID = "outputObjectID";
    
    public static final String REPORT_ID = "reportStoreID";
    
    public static final String OUTPUT_STORE_ID = "outputStoreID";

    public static final String OUTPUT_FILECLASS = "outputFileClass";

    public static final String OUTPUT_FILENAME = "outputFileName";
            
    public static final String OBJECT_ID = "objectID";
        
    /**
     * Declared with a different modifier order, but like every field of an interface it is still
     * public, static and final.
     */
    public final static String ACCEPT_ENCODING = "acceptEncoding";
    
    public static final String USER_TENANTID = "userTenantID";
    public static final String CONNECTION_TENANTID = "connectionTenantID";
    
    public static final String FORMAT_HINT = "formatHint";
    public static final String LOCALE_HINT = "localeHint";
    
    /**
     * Get the requested query parameter.
     * @param parameterName Name of the parameter to get.
     * @return Requested query parameter or <code>null</code> if it was not set in this object.
     */
    
    IQueryParameter getParameter(String parameterName);
    
    /**
     * Get the set of all query parameters
     * @return Set of IQueryParameter objects.
     */
    Set<IQueryParameter> getParameters();
    
    /**
     * Add a query parameter.
     * @param parameter object to add.
     */
    void put(IQueryParameter parameter);
}
