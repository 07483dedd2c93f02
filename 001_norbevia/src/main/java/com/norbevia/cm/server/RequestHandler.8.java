package com.norbevia.cm.server;
import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.norbevia.cm.connectors.SDSConnector.SDSConnector;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreDeploymentReferenceArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreNavigationPathArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.dbstore.properties.CMNamedReference;
import com.norbevia.cm.dbstore.properties.CMNamedReferenceArray;
import com.norbevia.cm.multipart.Base64;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.MultilingualProperty;
import com.norbevia.cm.server.CMException.Parm;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMXMLUtils;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

public abstract class RequestHandler implements iRequestHandler
{
    /**
     * store_ is the CMStore used by this RequestHandler.
     */
    protected CMStore store_;

    private boolean
        isObjectGoingToBeDeleted( HashSet<Integer> objectsToBeDeleted, int objID )
        throws CMCacheException
    {
        if ( objectsToBeDeleted.contains( objID ) )
        {
            return true;
        }

        // An object counts as deleted when it or any ancestor is in the set, so deleting a folder
        // marks everything beneath it without listing each descendant.
        int[]  ancestorsIDs = (int[]) store_.getCache().CMCacheGetAncestorObjects( objID );

        for ( int i = 0; i < ancestorsIDs.length; ++ i )
        {
            if ( objectsToBeDeleted.contains( ancestorsIDs[ i ] ) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Moves one property from the import AddDef into a companion update AddDef, creating that
     * companion on first use with the same class, path, build version and name.
     */
    private void
        addPropForImportUpdate(AddDef addDef, AddDef.Entry entry)
    {
        AddDef  importUpdateAddDef = addDef.updateAddDef;

        if ( importUpdateAddDef == null )
        {
            importUpdateAddDef = new AddDef();

            importUpdateAddDef.objectClass = addDef.objectClass;
            importUpdateAddDef.isImport = true;
            importUpdateAddDef.searchPath = addDef.searchPath;
            importUpdateAddDef.buildVersion = addDef.buildVersion;
            importUpdateAddDef.localizedName = addDef.localizedName;

            addDef.updateAddDef = importUpdateAddDef;
        }

        CMProperty  prop = entry.getProperty();
        importUpdateAddDef.put( prop, entry.getValue() );

        // Removing the entry through it lets the caller keep iterating over the original AddDef
        // while it shrinks.
        entry.remove();
    }

    static CMProperty   navigationPathTargetProperty_ = null;

    private CMNamedReferenceArray
        readNavigationPathArray(XMLElement xmlElValue, CMProperty prop, boolean fromImport)
        throws CMException
    {
        // Look up the "target" subproperty once and cache it.
        //
        ArrayList<? extends CMProperty> subproperties = prop.getSubproperties();

        for ( int i = 0; navigationPathTargetProperty_ == null && i < subproperties.size(); ++ i )
        {
            // The cache is a static shared by every instance, so the first "target" subproperty
            // found is reused for any prop passed later; the loop stops as soon as it is set.
            CMProperty subproperty = (CMProperty) subproperties.get( i );

            if ( subproperty.getName().equalsIgnoreCase( "target" ) )
            {
                navigationPathTargetProperty_ = subproperty;
            }
        }

        if ( navigationPathTargetProperty_ == null )
        {
            throw new IllegalStateException( "readNavigationPathArray: cannot find target subproperty." );
        }

        CMDbStoreNavigationPathArray propValue = new CMDbStoreNavigationPathArray();
        List<XMLElement> children = xmlElValue.getChildren();
        int      childCount = children.size();

        for (int childIndex = 0; childIndex != childCount; childIndex++)
        {
            XMLElement elEntry = children.get( childIndex );
            XMLElement elName = elEntry.getChildWithName("name");
            XMLElement elTarget = elEntry.getOptionalChildWithName("target");
            CMDbStoreBaseClassArray target = elTarget == null ? null :
                        readBaseClassArrayFromList( navigationPathTargetProperty_, elTarget );
            // A missing name or more than one target is rejected; a nav entry holds at most one
            // target reference, and the inner exception carries the specific reason.
            if ( elName == null || ( target != null && target.getSize() > 1 ) )
            {
                throw new CMException( new CMException( "cmMissingNavElement" ), "cmBadPropertyData",
                                       new Parm[]{ new Parm( "Property", prop.getName() ) } );
            }

            CMDbStoreLocalizedStringArray strArray = MultilingualProperty.readToken(elName, fromImport);
            propValue.add(new CMNamedReference(strArray, target));
        }

        return propValue;
    }

    /**
     * Unlike navigation paths, name and objects are both optional here and no single-target limit
     * applies, so any number of object references per entry is accepted.
     */
    private CMNamedReferenceArray
        readDeploymentReferenceArray(XMLElement xmlElValue, CMProperty prop, boolean fromImport)
        throws CMException
    {
        // Looked up per call rather than cached, and matched case-sensitively, unlike the
        // navigation path "target" lookup.
        CMProperty objRefSubproperty = null;
        ArrayList<? extends CMProperty> subproperties = prop.getSubproperties();

        for ( int i = 0; objRefSubproperty == null && i < subproperties.size(); ++ i )
        {
            CMProperty subproperty = (CMProperty) subproperties.get( i );

            if ( subproperty.getName().equals( "objects" ) )
            {
                objRefSubproperty = subproperty;
            }
        }

        if ( objRefSubproperty == null )
        {
            throw new IllegalStateException( "readDeploymentReferenceArray: cannot find objects subproperty." );
        }

        CMDbStoreDeploymentReferenceArray propValue = new CMDbStoreDeploymentReferenceArray();
        List<XMLElement> children = xmlElValue.getChildren();
        int      childCount = children.size();

        for (int childIndex = 0; childIndex != childCount; childIndex++)
        {
            XMLElement elEntry = children.get( childIndex );
            XMLElement elName = elEntry.getOptionalChildWithName("name");
            XMLElement elObjects = elEntry.getOptionalChildWithName("objects");
            CMDbStoreBaseClassArray objects = elObjects == null ? null :
                        readBaseClassArrayFromList( objRefSubproperty, elObjects );

            CMDbStoreLocalizedStringArray strArray = MultilingualProperty.readToken(elName, fromImport);
            propValue.add(new CMNamedReference(strArray, objects));
        }

        return propValue;
    }

    private CMDbStoreBaseClassArray
        readBaseClassArrayFromList(CMProperty property, XMLElement xmlElValue)
        throws CMException
    {
        // A null element or one with no children yields null rather than an empty array, so
        // callers store no value for an empty list.
        if ( !arrayHasItems( xmlElValue ) )
        {
            return null;
        }

        List<XMLElement> children = xmlElValue.getChildren();
        CMDbStoreBaseClassArray baseClassArray = new CMDbStoreBaseClassArray();

        ListIterator<XMLElement> iterBaseClass = children.listIterator();
        while (iterBaseClass.hasNext())
          {
          XMLElement xmlItem = (XMLElement)iterBaseClass.next();
          // searchPath is required in each item; storeID is optional and applied only when
          // present.
          XMLElement xmlEl = xmlItem.getChildWithName("searchPath");

          String strSearchPath = xmlEl.getChildValueWithName("value");

          xmlEl = xmlItem.getOptionalChildWithName(CMProperty.STOREID.getName());
          String storeID = null;

          if (xmlEl != null)
            {
            storeID = xmlEl.getChildValueWithName("value");
            }

          if (strSearchPath == null)
            {
            throw new CMException("cmExpectedElementMissing", new Parm("Name", "searchPath"), new Parm("Parent", xmlItem.name_));
            }

          CMDbStoreObjectReference objRef = new CMDbStoreObjectReference(strSearchPath);

          if (storeID != null)
              {
              objRef.setStoreID(storeID);
              }

          baseClassArray.add(objRef);
          }

        //
        // Check # of items
        //
        if ( baseClassArray.getSize() > property.getMaxOccurs() )
        {
          throw new CMException( "cmInvalidReferenceMaxOccurs", new Parm( "property", property.getName() ), new Parm( "MaxOccurs", String.valueOf( property.getMaxOccurs() ) ) );
        }

        // Null is returned for an empty result to match the empty-input case above.
        return baseClassArray.getSize() > 0 ? baseClassArray : null;
    }

    /**
     * Tries three places in order: searchPath/value, then searchPath's own text, then the class
     * element's own text; the last is used only when there is no searchPath child at all.
     */
    protected CMStoreXPath
        getClassObjSearchPath(XMLElement xmlElClass) throws CMStoreParseException, CMException
    {
      if (xmlElClass == null)
        {
        throw new CMException("cmEmptySearchPath");
        }

      // Get the search path from the class object.
      String value;
      XMLElement searchPathEl = xmlElClass.getOptionalChildWithName("searchPath");

      if ( searchPathEl != null )
      {
        value = searchPathEl.getOptionalChildValueWithName( "value" );

        if ( value != null )
        {
          CMStoreXPath objectContext = (CMStoreXPath) CMStoreXPath.parse( value );

          return objectContext;
        }

        // Reached only when searchPath has no value child; its direct text is used instead.
        value = searchPathEl.value_;

        if ( value != null )
        {
          CMStoreXPath objectContext = (CMStoreXPath) CMStoreXPath.parse( value );

          return objectContext;
        }
      }
      else
      {
        value = xmlElClass.value_;

        if ( value != null )
        {
          CMStoreXPath objectContext = (CMStoreXPath) CMStoreXPath.parse( value );

          return objectContext;
        }
      }

      // Reached when a searchPath child exists but has neither a value child nor text, or when the
      // class element has no text.
      throw new CMException( "cmEmptySearchPath" );
    }

    protected final static boolean arrayHasItems(XMLElement element)
    {
      if ((element == null) || (element.getChildren() == null))
        return false;

      if (element.getChildren().size() > 0)
        return true;

      return false;
    }

    /**
     * A new encrypting session is created for each call; nothing is shared between calls.
     */
    protected static byte[] encryptBytes(byte[] inputData) throws Exception {
        // Encrypt the credentials
        EncryptingSession es = CMServlet.CAMFactory_.createEncryptingSession();
        byte[] encryptedData = es.encryptData(inputData);
        return encryptedData;
    }

    /**
     * Encrypts the credentials unless they are already encrypted.
     * @param iCredentials the credentials
     * @param bReturnEncryptedCredentials indicates whether only the encrypted value is returned
     * @param bImport indicates whether the credentials come Base64 encoded from an import
     */
    protected static String readCredentials(String iCredentials, boolean bReturnEncryptedCredentials, boolean bImport) throws Exception {
        boolean bIsEncrypted = false;
        // parse credentials to determine if they are encrypted
        XMLDocParser parser = new XMLDocParser();
        XMLDoc xmlDoc = null;
        XMLElement xmlEncryptedValue = null;
        // Import data is Base64 and never parsed as XML, so imported credentials are always
        // encrypted again here.
        if (!bImport) {
            xmlDoc = (XMLDoc)parser.readXML(iCredentials);

            if (xmlDoc != null && xmlDoc.baseElement_ != null) {
                XMLElement rootEL = xmlDoc.getRootXMLElement();
                if (rootEL != null) {
                    xmlEncryptedValue = rootEL.getOptionalChildWithName("encryptedValue");
                    if (xmlEncryptedValue != null) {
                        // Skip encryption only when the "encryptedValue" element is found
                        bIsEncrypted = true;
                    }
                }
            }
        }
        if (!bIsEncrypted) {
            // Make the credentials into a byte array.
            byte[] decryptedData = null;
            if (!bImport) {
                // Plain credentials are encrypted as their UTF-8 bytes, so the same text gives the
                // same plaintext bytes on any platform.
                decryptedData = iCredentials.getBytes("utf-8");
            } else {
                decryptedData = Base64.decode(iCredentials);
            }
            byte[] encryptedData = encryptBytes(decryptedData);
            // Change the data back in to a string of credentials.
            String sEncryptedEncodedCredentials = Base64.encode(encryptedData);

            if (bReturnEncryptedCredentials) {
                return sEncryptedEncodedCredentials;
            } else {
                StringBuffer newCredentialsValue = new StringBuffer();
                newCredentialsValue.append("<credential><encryptedValue>");
                newCredentialsValue.append(sEncryptedEncodedCredentials);
                newCredentialsValue.append("</encryptedValue></credential>");
                return newCredentialsValue.toString();
            }
        } else {
            // xmlEncryptedValue is non-null whenever bIsEncrypted is true, so this returns the
            // element text directly.
            if (bReturnEncryptedCredentials && xmlEncryptedValue != null) {
                // return the already encrypted value
                return xmlEncryptedValue.value_;
            } else {
                // Already encrypted input is handed back unchanged, so calling this twice does not
                // encrypt twice.
                return iCredentials;
            }
        }
    }

    /**
     * Schedule types listed here skip the type-specific checks below; see
     * scheduleValidationNotRequired.
     */
    static final HashSet<String> noValidationTypeList = new HashSet<String>();

    /**
     * When exists is true, the object is being updated, so type, start date and end type may be
     * absent; values that are present are still checked.
     */
    protected void validateScheduleObject(AddDef addDef, boolean exists) throws CMException
    {
        // Remove taskID if the request does not come from the SDS Connector
        if (!SDSConnector.currentRequestIsFromSDS()) {
            // taskID is accepted only from the SDS connector and silently dropped from any other
            // request.
            addDef.remove(CMProperty.TASKID);
        }
        // Check Type property
        String strType = (String)addDef.get(CMProperty.TYPE);
        if (!exists && strType == null){
                throw new CMException("cmMissingRequiredProp",
                                       new Parm("Object", CMObjectClass.SCHEDULE.getLocalizedName()),
                                       new Parm("Property", CMProperty.TYPE.getName()));
        }
        // Trigger schedules need no start date or end type, since they do not run on a calendar.
        boolean triggered = strType!=null && strType.equals("trigger");
        //  Check StartDate property
        if (!exists && !triggered && addDef.get(CMProperty.STARTDATE) == null){
                throw new CMException("cmMissingRequiredProp",
                                       new Parm("Object", CMObjectClass.SCHEDULE.getLocalizedName()),
                                       new Parm("Property", CMProperty.STARTDATE.getName()));
        }
        //  Check EndType property
        if (!exists && !triggered && addDef.get(CMProperty.ENDTYPE) == null){
            throw new CMException("cmMissingRequiredProp",
                                   new Parm("Object", CMObjectClass.SCHEDULE.getLocalizedName()),
                                   new Parm("Property", CMProperty.ENDTYPE.getName()));
        }

        // currentProperty tracks which property is being checked so the wrapping cmFailReadProp
        // error names it; it must be updated before each throw.
        CMProperty currentProperty = CMProperty.ENDTYPE;
        try {
            String strValue = (String)addDef.get(currentProperty);
            if (strValue != null){
                // Check associated properties
                if (strValue.equalsIgnoreCase("onDate")){
                    // check that EndDate property exists
                    if (addDef.get(CMProperty.ENDDATE) == null)
                        throw new CMException("cmMissingAssociatedProp",
                                                    new Parm("Property",
                                                    CMProperty.ENDDATE.getName()));
                } else if (!strValue.equalsIgnoreCase("indefinite")){
                  // report error
                    throw new CMException("cmBadPropValue",
                                         new Parm("Value", strValue));
                }
            }
            // From here on errors are reported against TYPE unless a more specific property is set
            // before the throw.
            currentProperty = CMProperty.TYPE;
            if (strType != null && !scheduleValidationNotRequired(strType)) {
                String   strValue2;
                // Daily schedules need either EVERYNPERIODS or a DAILYPERIOD of day, hour or
                // minute; DAILYPERIOD is only checked when EVERYNPERIODS is absent.
                if (strType.equalsIgnoreCase("daily")){
                    // Check associated properties.
                    if (addDef.get(CMProperty.EVERYNPERIODS) == null){
                            strValue = (String)addDef.get(CMProperty.DAILYPERIOD);
                        if (strValue == null ){
                          // report error that one of the properties should be present
                            throw new CMException("cmMissingAssociatedProps2",
                                                new Parm("Property1",
                                                CMProperty.DAILYPERIOD.getName()),
                                                new Parm("Property2",
                                                CMProperty.EVERYNPERIODS.getName()));
                        } else if (!strValue.equalsIgnoreCase("day") &&
                                     !strValue.equalsIgnoreCase("hour") &&
                                     !strValue.equalsIgnoreCase("minute")){
                            // report error
                            currentProperty = CMProperty.DAILYPERIOD;
                            throw new CMException("cmBadPropValue",
                                                 new Parm("Value", strValue));
                        }
                    }
                } else if (strType.equalsIgnoreCase("monthlyAbsolute")) {
                    // Check associated properties
                    if (addDef.get(CMProperty.MONTHLYABSOLUTEDAY) == null &&
                          addDef.get(CMProperty.MONTHLYRELATIVEWEEK) == null){
                        // report error
                        throw new CMException("cmMissingAssociatedProps2",
                                                new Parm("Property1",
                                                CMProperty.MONTHLYABSOLUTEDAY.getName()),
                                                new Parm("Property2",
                                                CMProperty.MONTHLYRELATIVEWEEK.getName()));
                    }
                    // ISSUE: should we check first value of WEEKLY

                } else if (strType.equalsIgnoreCase("monthlyRelative")) {
                    // A valid relative day is enough; the relative week is only required and
                    // checked when the day is absent.
                    strValue = (String)addDef.get(CMProperty.MONTHLYRELATIVEDAY);
                    if (strValue != null){
                        if (!isValidDaysEnum(strValue)){
                            currentProperty = CMProperty.MONTHLYRELATIVEDAY;
                            // report error
                            throw new CMException("cmBadPropValue",
                                                 new Parm("Value", strValue));
                        }
                    } else {
                        // check whether MonthlyRWeek exists
                        strValue2 = (String)addDef.get(CMProperty.MONTHLYRELATIVEWEEK);
                        if (strValue2 == null){
                            // report error
                            throw new CMException("cmMissingAssociatedProps2",
                                                    new Parm("Property1",
                                                    CMProperty.MONTHLYRELATIVEDAY.getName()),
                                                    new Parm("Property2",
                                                    CMProperty.MONTHLYRELATIVEWEEK.getName()));
                        } else if (!isValidWeeksEnum(strValue2)){
                            // report error
                            currentProperty = CMProperty.MONTHLYRELATIVEWEEK;
                            throw new CMException("cmBadPropValue",
                                                 new Parm("Value", strValue2));
                        }
                    }
                } else if (strType.equalsIgnoreCase("weekly")) {
                    // check that there is at least 1 day is set
                    String weekly;
                    // All seven flags are counted; at least one must be true, e.g. only
                    // WEEKLYMONDAY="true" gives a count of 1 and passes.
                    int trueCount = 0;
                    if ((weekly = (String)addDef.get(CMProperty.WEEKLYSUNDAY))!=null && CMXMLUtils.isBooleanAttrTrue(weekly)) {
                        trueCount++;
                    }
                    if ((weekly = (String)addDef.get(CMProperty.WEEKLYMONDAY))!=null && CMXMLUtils.isBooleanAttrTrue(weekly)) {
                        trueCount++;
                    }
                    if ((weekly = (String)addDef.get(CMProperty.WEEKLYTUESDAY))!=null && CMXMLUtils.isBooleanAttrTrue(weekly)) {
                        trueCount++;
                    }
                    if ((weekly = (String)addDef.get(CMProperty.WEEKLYWEDNESDAY))!=null && CMXMLUtils.isBooleanAttrTrue(weekly)) {
                        trueCount++;
                    }
                    if ((weekly = (String)addDef.get(CMProperty.WEEKLYTHURSDAY))!=null && CMXMLUtils.isBooleanAttrTrue(weekly)) {
                        trueCount++;
                    }
                    if ((weekly = (String)addDef.get(CMProperty.WEEKLYFRIDAY))!=null && CMXMLUtils.isBooleanAttrTrue(weekly)) {
                        trueCount++;
                    }
                    if ((weekly = (String)addDef.get(CMProperty.WEEKLYSATURDAY))!=null && CMXMLUtils.isBooleanAttrTrue(weekly)) {
                        trueCount++;
                    }
                    if (trueCount<1) {
                        // no day is set to true
                        throw new CMException("cmNoWeeklySetting");
                    }
                } else if (strType.equalsIgnoreCase("yearlyAbsolute")) {
                    // Check associated properties
                    strValue = (String)addDef.get(CMProperty.YEARLYABSOLUTEDAY);
                    if (strValue != null){
                        currentProperty = CMProperty.YEARLYABSOLUTEDAY;
                        // Any parse failure and an out-of-range value both end up as
                        // cmBadPropValue; the inner exception thrown for a bad range is itself
                        // caught and rethrown here.
                        try {
                            int num = Integer.parseInt(strValue);
                            // Accepts 1 to 31 regardless of month, so 31 passes even for a 30-day
                            // month.
                            if (num < 1 || num > 31){
                               throw new CMException("cmBadPropValue",
                                                 new Parm("Value", strValue));
                            }
                        } catch (Exception ex)
                        {
                           throw new CMException("cmBadPropValue",
                                                 new Parm("Value", strValue));
                        }
                    } else {
                        // check Month property
                        strValue2 = (String)addDef.get(CMProperty.YEARLYABSOLUTEMONTH);
                        if (strValue2 == null){
                            // report error
                            throw new CMException("cmMissingAssociatedProps2",
                                                    new Parm("Property1",
                                                    CMProperty.YEARLYABSOLUTEDAY.getName()),
                                                    new Parm("Property2",
                                                    CMProperty.YEARLYABSOLUTEMONTH.getName()));
                        } else if (!isValidMonthsEnum(strValue2)){
                            // report error
                            currentProperty = CMProperty.YEARLYABSOLUTEMONTH;
                            throw new CMException("cmBadPropValue",
                                                 new Parm("Value", strValue2));
                        }

                    }

                } else if (strType.equalsIgnoreCase("yearlyRelative")) {
                    // Check associated properties
                    if ( (strValue = (String)addDef.get(CMProperty.YEARLYRELATIVEDAY)) != null){
                        if (!isValidDaysEnum(strValue)){
                            currentProperty = CMProperty.YEARLYRELATIVEDAY;
                            throw new CMException("cmBadPropValue",
                                                 new Parm("Value", strValue));
                        }

                    } else if ( (strValue = (String)addDef.get(CMProperty.YEARLYRELATIVEMONTH)) != null){
                        if (!isValidMonthsEnum(strValue)) {
                            currentProperty = CMProperty.YEARLYRELATIVEMONTH;
                            throw new CMException("cmBadPropValue",
                                                 new Parm("Value", strValue));
                        }

                    } else if ( (strValue = (String)addDef.get(CMProperty.YEARLYRELATIVEWEEK)) != null){
                        if (!isValidWeeksEnum(strValue)) {
                            currentProperty = CMProperty.YEARLYRELATIVEWEEK;
                            throw new CMException("cmBadPropValue",
                                                 new Parm("Value", strValue));
                        }
                    } else {
                        throw new CMException("cmMissingAssociatedProps3",
                                                    new Parm("Property1",
                                                    CMProperty.YEARLYRELATIVEDAY.getName()),
                                                    new Parm("Property2",
                                                    CMProperty.YEARLYRELATIVEWEEK.getName()),
                                                    new Parm("Property2",
                                                    CMProperty.YEARLYRELATIVEMONTH.getName()));
                    }
                } else {
                    // report error
                    throw new CMException("cmBadPropValue",
                                         new Parm("Value", strType));
                }
            } // if == null no validation is required
        } catch (CMException ex)
        {
           // Every validation error is wrapped so the message names the schedule class and the
           // property last recorded in currentProperty.
           throw new CMException(ex, "cmFailReadProp",
                                   new Parm[]{new Parm("Class", CMObjectClass.SCHEDULE.getLocalizedName()),
                                              new Parm("Property", currentProperty.getName())});
        }
    }
}
