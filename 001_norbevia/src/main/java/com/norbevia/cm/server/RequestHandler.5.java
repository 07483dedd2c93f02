package com.norbevia.cm.server;
import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreArrayXMLValue;
import com.norbevia.cm.dbstore.properties.CMDbStoreFaultDetailArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreNameValuePairArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringMapEntryArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePairArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreUncheckedArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreUncheckedComplexScalor;
import com.norbevia.cm.multipart.Base64;
import com.norbevia.cm.multipart.RequestAttachment;
import com.norbevia.cm.multitenancy.MultiTenancyUtils;
import com.norbevia.cm.multitenancy.TenantRegistry;
import com.norbevia.cm.properties.CMLocalizedString;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMRepositoryRuleArray;
import com.norbevia.cm.properties.CMRetentionRuleArray;
import com.norbevia.cm.properties.CMStringArray;
import com.norbevia.cm.properties.MultilingualProperty;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMLocaleUtils;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.cm.util.CMTrustedServiceUtil;
import com.norbevia.cmutils.date.DateUtils;
import com.norbevia.perfMonitor.PerfMeasure;
import com.norbevia.perfMonitor.PerfMonitor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

abstract public class RequestHandler implements iRequestHandler
{
	private static final PerfMeasure PERF_OUTPUT_WRITES =
		PerfMonitor.getMeasure("com.norbevia.cm.Class.output.write",
		"The number of class output writes and their size", 5);

	public RequestManager          manager = null;

	protected CMStore                          store_;

	// Multi-tenancy data
	protected TenantRegistry                   tenantRegistry;

	private String                      dataType_   = null;
	private CMProperty                  optionsProperty_ = null;




	/*
	 * Add one property into the add definition.
	 */
	protected void addOnePropertyIntoAddDef(
		AddDef                  activeAddDef,
		String                  propName,
		XMLElement              xmlElValue,
		CMObjectClass           objectClass,
		XMLElement              xmlElSchemaInfo,
		boolean                 bImport)
			throws CMException
	{
		if (activeAddDef == null)
			throw new CMException("Programing error in RequestHandler.addOnePropertyIntoAddDef(). Initialize activeAddDef before calling this function.");
		CMProperty 							currentProperty = null;
		CMExecutionContext                  ctx = CMExecutionContext.get();
		try
		{
			String 							theValue = null;
			Object 							theValueObj = null;
			CMLocalizedStringArray          multilingualStrings = null;
			String                          href = null;

			href = xmlElValue.getAttribute("href");
			// nameID and descriptionID carry a message ID. They resolve to localized strings for
			// NAME and DESCRIPTION, and the multilingual branch below then uses these strings
			// instead of reading the element.
			if (propName.equals("nameID")) {
				multilingualStrings = CMLocaleUtils.getLocalizedStringsForMessageID(xmlElValue.value_);
				currentProperty = CMProperty.NAME;
			} else if (propName.equals("descriptionID")) {
				multilingualStrings = CMLocaleUtils.getLocalizedStringsForMessageID(xmlElValue.value_);
				currentProperty = CMProperty.DESCRIPTION;
			} else {
				currentProperty = objectClass.getProperty(propName);
			}

			if (currentProperty == null)
				throw new CMException(
					"cmInvalidProperty",
					new CMException.Parm("Property", propName),
					new CMException.Parm("Class", activeAddDef.objectClass.getName()));

			// On import, obsolete properties are skipped rather than rejected, so older content
			// still loads.
			if (bImport && currentProperty.isObsolete()) {
				return;
			}
			if (currentProperty.isInternal() && !ctx.executingStaticRequest() && !bImport)
				throw new CMException(
					"cmInvalidProperty",
					new CMException.Parm("Property", propName),
					new CMException.Parm("Class", activeAddDef.objectClass.getName()));
			// Remember properties that only an administrator or a trusted caller may set
			if (!bImport && currentProperty.mustBeSysAdminToSet()) {
				// Properties that need an administrator are only collected here. The actual
				// permission check happens later, against this list.
				if (activeAddDef.canBeSetByAdminOrTrustedProps == null) {
					activeAddDef.canBeSetByAdminOrTrustedProps = new ArrayList<CMProperty>();
				}
				activeAddDef.canBeSetByAdminOrTrustedProps.add(currentProperty);
			}
			if (!bImport && !currentProperty.getTrustAccessLevel().equals(""))
				CMTrustedServiceUtil.validateTrustAccess(objectClass, getClass().getName(), currentProperty);
			/*
			 * Ignore an attempt to SET "active" on a namespace object.
			 */
			if (objectClass == CMObjectClass.NAMESPACE &&
				currentProperty == CMProperty.ACTIVE &&
				!ctx.executingStaticRequest())
			{
				return;
			}
			if (currentProperty.isScalor())
			{
				if (!xmlElValue.isNil_)
					theValue = xmlElValue.value_;
				// When a XML_TOKEN is the value type, compact consecutive whitespace
				// into a single space.
				if (null != theValue && currentProperty.getType() == CMPropertyTypes.XML_TOKEN)
					theValue = CMStringUtils.collapseWhitespace(theValue);
			}

			// defaultName and a multilingual name are mutually exclusive. Whichever arrives second
			// fails with cmDuplicateProperty. A nil defaultName is validated but leaves the name
			// unset.
			if (currentProperty == CMProperty.DEFAULTNAME)
			{
				if (activeAddDef.name != null || activeAddDef.localizedName != null) {
					throw new CMException(
						"cmDuplicateProperty",
						new CMException.Parm("Property", currentProperty.getName()));
				}
				validateName(theValue);
				if (theValue != null) {
					activeAddDef.name = theValue;
				}
				return;
			}

			if (currentProperty == CMProperty.VERSION)
			{
				try {
					activeAddDef.version = theValue;
				}
				catch ( Exception e ) {

				}
			}
			else if ( currentProperty == CMProperty.SEARCHPATH )
			{
				if (activeAddDef.searchPath != null)
					throw new CMException(
							"cmDuplicateProperty",
							new CMException.Parm("Property", currentProperty.getName()));

				if (theValue != null)
				{
					CMStoreXPath objectContext = parsePath(theValue);
					activeAddDef.searchPath = objectContext;
				}
			}
			else if (currentProperty == CMProperty.RUNASOWNER ||
				currentProperty == CMProperty.RUNWITHOWNERCAPABILITIES)
			{
				// Setting run-as-owner properties takes a lock on /directory, through lock-manager
				// flag 10, for the rest of the request.
				CMStoreXPath credentialPath = (CMStoreXPath) CMStoreXPath.parse("/directory");
				credentialPath.setLockManagerUsageFlag(10);
				addObjectContextToLockPaths(credentialPath);
			}
			else if (currentProperty == CMProperty.TASKID)
			{
				// Only the SDS service may set the task ID
				String serviceId = ctx.getServiceId();
				// The task ID is dropped without an error for any service other than SDS.
				if (null == serviceId ||
					!serviceId.equals("SDS"))
				{
					return;
				}
			}
			else if ( currentProperty == CMProperty.TENANTID )
			{
				MultiTenancyUtils.validateTenantId(theValue, objectClass, bImport,tenantRegistry);
				// The tenant ID is validated in both cases. The definition keeps the raw string
				// only on import.
				if (bImport)
		 			activeAddDef.tenantIDStr = theValue;
			}
			else if ((currentProperty == CMProperty.FORMAT) &&
				(objectClass == CMObjectClass.OUTPUT) &&
				bImport && theValue != null && theValue.equals("dataSet"))
			{
				activeAddDef.isDataSetOutput = true;
			}

			// Non-updateable, disabled, and account "parameters" values are dropped without an
			// error unless importing. Static internal requests may still set ID, namespace format
			// and namespace capabilities.
			if ((!currentProperty.isUpdateable() ||
				currentProperty.isDisabled() ||
				(currentProperty == CMProperty.PARAMETERS &&
				objectClass == CMObjectClass.ACCOUNT)) && !bImport) {
				// Always allow imports
				if (ctx.executingStaticRequest()) {
					// Allow internal code to set some read-only properties
					if (currentProperty != CMProperty.ID &&
						currentProperty != CMProperty.NAMESPACEFORMAT &&
						currentProperty != CMObjectClass.NAMESPACE.getProperty("capabilities")) {
						return;
					}
				} else {
					return;
				}
			}

			if (currentProperty.isScalor())
			{
				// Normalize and check the scalar value
				if (theValue != null)
				{
					CMPropertyTypes.Type type = currentProperty.getType();
					if (type != null)
					{
						if (type == CMPropertyTypes.XML_DATETIME)
						{
							// Check DateTime for valid format
							try
							{
								// The date is parsed, rewritten in ISO form, then parsed again.
								// Any failure in either step is reported as cmBadDateProp with the
								// value as it stood at that point.
								Date d = DateUtils.parse(theValue);
								theValue = CMDateUtils.getIsoDate(d);
								// Verify
								d = DateUtils.parse(theValue);
							}
							catch (Exception ex)
							{
								throw new CMException("cmBadDateProp", new CMException.Parm("Value", theValue));
							}
						}
						else if (type == CMPropertyTypes.XML_TIME)
						{
							// Convert an incoming time to canonical form.
							theValue = DateUtils.normailizeTime(theValue);
						}
						else
						{
							if (currentProperty.isEnumeration()) {
								if (!currentProperty.isValidEnumValue(objectClass, theValue)) {
									throw new CMException(
										"cmBadPropValue",
										new CMException.Parm("Value", theValue));
								}
							}

							// Serializing here makes an unserializable value fail now, inside this
							// property's error context, instead of at store time.
							CMDbStoreDataSerializer serializer = currentProperty.getDataSerializer();
							serializer.serialize(theValue);
						}
					}
				}
				// A display sequence requires a value.
				else if (currentProperty == CMProperty.DISPLAYSEQUENCE)
					{
					throw new CMException(
						"cmMissingAssociatedProp",
						new CMException.Parm("Property", currentProperty.getName()));
				}
			}

			if ( currentProperty.getType() == CMPropertyTypes.BIBUS_BASECLASSARRAY )
			{
				if ( arrayHasItems( xmlElValue ))
				{
					theValueObj = xmlElValue;
				}
			}
			else if (currentProperty.getType() == CMPropertyTypes.BIBUS_POWERPLAYDATABLOCKARRAY )
			{
				// Imported values are decoded first
				if (bImport) {
					try {
						XMLElement elem = decodeElementValue(xmlElValue);
						theValueObj = new CMDbStoreArrayXMLValue( elem );
					}
					catch (Exception e) {
						throw new CMException(e,"cmPropReadFail",
							new CMException.Parm[]{
							new CMException.Parm("Prop",currentProperty.getName())});
					}
				} else {
					theValueObj = new CMDbStoreArrayXMLValue( xmlElValue );
				}
			}
			else if ( currentProperty.getType() == CMPropertyTypes.BIBUS_STRINGARRAY  ||
					  currentProperty.getType() == CMPropertyTypes.BIBUS_TOKENARRAY )
			{
				if (xmlElValue.hasChildren())
				{
					CMStringArray stringArray = new CMDbStoreStringArray();
					List<XMLElement> children = xmlElValue.children_;
					int strCount = children.size();
					// Empty or missing child values are skipped. If every child is empty, the
					// property is stored with a null value, not an empty array.
					for (int strIdx = 0; strIdx != strCount; ++strIdx)
					{
						XMLElement child = children.get(strIdx);
						String value = child.value_;
						if (value != null && value.length() > 0) {
							if (currentProperty.isEnumeration()) {
								if (!currentProperty.isValidEnumValue(objectClass, value)) {
									throw new CMException(
										"cmBadPropValue",
										new CMException.Parm("Value", value));
								}
							}
							stringArray.add(new CMDbStoreString(value));
						}
					}
					if (stringArray.getSize() > 0) {
						theValueObj = stringArray;
					}
				}
			}
			else if ( currentProperty.getType() == CMPropertyTypes.BIBUS_NMTOKENARRAY ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_EVENTTYPEENUMARRAY||
					currentProperty.getType() == CMPropertyTypes.BIBUS_UICOMPONENTENUMARRAY ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_ANYURIARRAY )
			{
				if (xmlElValue.hasChildren())
				{
					CMStringArray stringArray = new CMDbStoreStringArray();
					List<XMLElement> children = xmlElValue.children_;
					int strCount = children.size();
					for (int strIdx = 0; strIdx != strCount; ++strIdx)
					{
						XMLElement child = children.get(strIdx);
						String value = child.value_;
						if (value != null && value.length() > 0) {
							if (currentProperty.isEnumeration()) {
								if (!currentProperty.isValidEnumValue(objectClass, value)) {
									throw new CMException(
										"cmBadPropValue",
										new CMException.Parm("Value", value));
								}
							}
							stringArray.add(new CMDbStoreString(value));
						}
					}
					if (stringArray.getSize() > 0)
						theValueObj = stringArray;
				}
			}
			else if ( currentProperty.getType() == CMPropertyTypes.BIBUS_POLICYARRAY ||
				currentProperty.getType() == CMPropertyTypes.BIBUS_USERCAPABILITYPOLICYARRAY)
			{
				// A policy array with text content but no child elements is rejected as malformed.
				if ( (xmlElValue.children_ == null || xmlElValue.children_.size() == 0) &&
						xmlElValue.value_ != null )
					throw new CMException(
							"cmBadPropertyData",
							new CMException.Parm("Property",currentProperty.getName()));

				theValueObj = xmlElValue;
			}
			else if ( href != null )
			{
				// The prefix "cid:" is matched without regard to case. For example, "CID:part1"
				// looks up attachment "part1".
				if ( href.length() >= 4 && href.substring(0,4).compareToIgnoreCase("cid:") == 0 )
				{
					href = href.substring(4);
				}
				Object attach = manager.getRequestAttachments(href);
				if ( attach != null )
				{
					RequestAttachment attachFile = (RequestAttachment) attach;
					theValueObj = attachFile;
					activeAddDef.hasAttachments = true;

					// For a new attachment on a "_data" property, the sibling size,
					// compressed-flag and content-type properties are filled from the attachment.
					// addUnique is used so that values given explicitly are not duplicated.
					if (!bImport)
					{
						// If we are adding an attachment to a class with the
						// "_data" meaning, set the size, compression and
						// data type properties.
						if (currentProperty.hasMeaning(CMPropertyMeaning.DATA))
						{
							activeAddDef.addUnique(
								findProperty(
									CMPropertyMeaning.DATASIZE,
									objectClass),
										String.valueOf(attachFile.getSize()));
							PERF_OUTPUT_WRITES.incr(attachFile.getSize());

							CMProperty extraProp =
								findProperty(
									CMPropertyMeaning._DATAISCOMPRESSED,
									objectClass);

							Object extraValue;
							if (attachFile.isCompressed())
								extraValue = new String("true");
							else
								extraValue = new String("false");
							activeAddDef.addUnique(extraProp, extraValue);
							activeAddDef.addUnique(
								findProperty(
									CMPropertyMeaning.DATATYPE,
									objectClass),
										attachFile.getContentType());
						}
					}
					else if (currentProperty.hasMeaning(CMPropertyMeaning.DATA) &&
						(objectClass == CMObjectClass.OUTPUT))
					{
						activeAddDef.addUnique(currentProperty, theValueObj);
						return;
					}
				}
			}
			else if ( currentProperty == CMProperty.OBJECTCLASS )
			{
				// the object class keeps a null value
			}
				else if ( currentProperty.getType() == CMPropertyTypes.BIBUS_RETENTIONRULEARRAY )
				{
					try
					{
						if (arrayHasItems(xmlElValue))
						{
							final CMRetentionRuleArray retentions = parseRetentionRuleArray(store_.getObjectClasses(), xmlElValue, currentProperty.getName());
							validateRetentionsForClass(retentions, objectClass);
							theValueObj = retentions;
						}
					}
					catch (CMException ex)
					{
						throw new CMException(
								ex,
								"cmBadPropertyData",
								new CMException.Parm[]{
								new CMException.Parm("Property", currentProperty.getName())});
					}
					catch (Exception ex)
					{
						throw new CMException(
								ex,
								"cmBadPropertyData",
								new CMException.Parm[]{
								new CMException.Parm("Property", currentProperty.getName())});
					}
				}
			else if ( currentProperty.getType() == CMPropertyTypes.BIBUS_REPOSITORYRULEARRAY )
			{
				try
				{
					if ( arrayHasItems(xmlElValue) ) // condition this on items, so that neutral value is allowed?
					{
						final CMRepositoryRuleArray repositoryRules = parseRepositoryRuleArray(store_.getObjectClasses(), xmlElValue);
						theValueObj = repositoryRules;
					}
				}
				catch (Exception ex)
				{
					throw new CMException(
							ex,
							"cmBadPropertyData",
							new CMException.Parm[]{
							new CMException.Parm("Property", currentProperty.getName())});
				}
			}
			else if ( currentProperty.getType() == CMPropertyTypes.BIBUS_PARAMETERVALUEARRAY )
			{
				if ( arrayHasItems(xmlElValue) ) // condition this on items, so that neutral value is allowed?
				{
					CMDbStoreNameValuePairArray       propValue = new CMDbStoreNameValuePairArray();
					List<XMLElement>       children = xmlElValue.getChildren();
					int                             childCount = children.size();
					int                             childIndex;

					for (childIndex = 0; childIndex != childCount;
						++childIndex)
					{
						XMLElement      elEntry = children.get(childIndex);
						XMLElement      elName = elEntry.getChildWithName("name");
						XMLElement      elValue = elEntry.getOptionalChildWithName("value");

						// A parameter entry must have a name. Its value may be absent and is then
						// stored as null.
						if (elName == null || elName.value_ == null)
							throw new CMException(
								new CMException("cmMissingNameOrValue"),
								"cmBadPropertyData",
								new CMException.Parm[]{
								new CMException.Parm("Property", currentProperty.getName())});

						if (elValue != null)
						{
							elValue.normalize();
							propValue.add(
								elName.value_,
								elValue.makeXML("", true, false, false));
						}
						else
						{
							propValue.add(elName.value_, null);
						}
					}

					theValueObj = propValue;
				}
			}
			else if ( currentProperty.getType() == CMPropertyTypes.BIBUS_NAVIGATIONPATHARRAY ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_DEPLOYMENTREFERENCEARRAY )
			{
				if ( arrayHasItems(xmlElValue) ) // condition this on items, so that neutral value is allowed?
				{
					theValueObj = xmlElValue;
				}
			}
			else if ( CMPropertyTypes.isUncheckedArrayType(currentProperty.getType()) )
			{
				if ( arrayHasItems(xmlElValue) ) // condition this on items, so that neutral value is allowed?
				{
					CMDbStoreUncheckedArray          propValue = new CMDbStoreUncheckedArray(currentProperty.getType(), xmlElValue.getChildren().size(), xmlElValue.makeXML("", false, false, false));
					theValueObj = propValue;
				}
			}
			else if ( currentProperty.getType() == CMPropertyTypes.BIBUS_RUNOPTIONARRAY ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_DEPLOYMENTOPTIONARRAY ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_OPTIONARRAY )
			{
				// An option-array property other than OPTIONS skips the duplicate bookkeeping and
				// keeps its own name when stored.
				if((currentProperty.getType() == CMPropertyTypes.BIBUS_OPTIONARRAY) &&
					!(currentProperty == CMProperty.OPTIONS))
				{
					// not really an option but a meta property which acts as an option
					//  so that only one will be set if there is more than one
				}
				else
				{
					// optionsProperty_ is instance state, so the duplicate check spans every
					// property added through this handler. The same option-array property twice
					// throws. A plain option array arriving after another options property is
					// ignored. A run or deployment option array replaces any options already
					// recorded under OPTIONS.
					if (optionsProperty_ != null) {
						if (currentProperty == optionsProperty_) {
							throw new CMException(
								"cmDuplicateProperty",
								new CMException.Parm("Property", currentProperty.getName()));
						} else if (optionsProperty_.getType() == CMPropertyTypes.BIBUS_OPTIONARRAY)
						{
							// ignore it - as it is not a properly converted metadata option
							return;
						} else {
							// Otherwise delete the previous options property
							activeAddDef.remove(CMProperty.OPTIONS);
						}
					}
					optionsProperty_ = currentProperty;
				}
				if ( arrayHasItems(xmlElValue) ) // condition this on items, so that neutral value is allowed?
				{
					theValueObj = xmlElValue;
					if(currentProperty.getType() != CMPropertyTypes.BIBUS_OPTIONARRAY){
						// Run and deployment option arrays are stored under the single OPTIONS
						// property, so at most one options value lands in the definition.
						currentProperty = CMProperty.OPTIONS;;
					}
				}
			}
			else if ( currentProperty.getType() == CMPropertyTypes.BIBUS_GOVERNORARRAY ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_POWERPLAYOPTIONARRAY )
			{
				if ( arrayHasItems(xmlElValue) ) // condition this on items, so that neutral value is allowed?
				{
					CMDbStoreTypedNameValuePairArray  propValue = new CMDbStoreTypedNameValuePairArray();

					for (int childIndex = 0; childIndex != xmlElValue.getChildren().size(); ++childIndex)
					{
						XMLElement      elEntry = xmlElValue.getChildren().get(childIndex);
						XMLElement      elName = elEntry.getChildWithName("name");
						XMLElement      elValue = elEntry.getChildWithName("value");

						// Each governor or option entry needs an xsi:type as well as a name and a
						// value, because the type is stored with the pair.
						if (elEntry.xsiType_ == null)
							throw new CMException(
								new CMException("cmMissingXSIType", new CMException.Parm("Name", elEntry.name_)),
								"cmBadPropertyData",
								new CMException.Parm[]{
								new CMException.Parm("Property", currentProperty.getName())});

						if (elName == null || elName.value_ == null || elValue == null)
							throw new CMException(
								new CMException("cmMissingNameOrValue"),
								"cmBadPropertyData",
								new CMException.Parm[]{
								new CMException.Parm("Property", currentProperty.getName())});

						elValue.normalize();
						propValue.add(
							elName.value_,
							elValue.makeXML("", true, false, false),
							elEntry.xsiType_);
					}

					currentProperty.getDataSerializer().serialize(propValue);
					theValueObj = propValue;
				}
			}
			else if ( currentProperty.getType() == CMPropertyTypes.BIBUS_FAULTDETAILARRAY)
			{
				if ( arrayHasItems(xmlElValue) ) // condition this on items, so that neutral value is allowed?
				{
					CMDbStoreFaultDetailArray          propValue = new CMDbStoreFaultDetailArray(xmlElValue.getChildren().size(), xmlElValue.makeXML("", false, false, false));
					theValueObj = propValue;
				}
			}
			else if ( currentProperty.getType() == CMPropertyTypes.BIBUS_STRINGMAPENTRYARRAY)
			{
				if ( arrayHasItems(xmlElValue) ) // condition this on items, so that neutral value is allowed?
				{
					CMDbStoreStringMapEntryArray          propValue = new CMDbStoreStringMapEntryArray(xmlElValue.getChildren().size(), xmlElValue.makeXML("", false, false, false));
					theValueObj = propValue;
				}
			}
			else if ( currentProperty.getMeaning() == CMPropertyMeaning.CREDENTIALS )
			{
				// fKeysDecrypted is always false here, so readCredentials is told the keys are not
				// yet decrypted.
				boolean fKeysDecrypted = false;
				if ( theValue != null )
				{
					try
					{
					    theValueObj = readCredentials( theValue, fKeysDecrypted, bImport );
					}
					catch ( Exception ex )
					{
						throw new CMException(
							ex,
							"cmBadPropertyData",
							new CMException.Parm[]{
							new CMException.Parm("Property", currentProperty.getName())});
					}
				}
			}
			else if (currentProperty.getType() == CMPropertyTypes.XML_BASE64BINARY ||
				currentProperty.getType() == CMPropertyTypes.BIBUS_BASE64BINARYMIME)
			{
				// Convert incoming base 64 to a byte array, if Base64
				if (theValue != null)
				{
					theValueObj = Base64.decode(theValue);
				}

				if ( currentProperty.canBeAttachment() ) {
					dataType_ = "application/octet-stream";
				}
				// For base64 data, the size is the decoded byte count. For example, "AAAA" decodes
				// to 3 bytes, giving a data size of "3".
				if ( currentProperty.hasMeaning( CMPropertyMeaning.DATA ) && (theValue != null))
				{
					activeAddDef.addUnique(
						findProperty(
							CMPropertyMeaning.DATASIZE, objectClass ),
								String.valueOf( ((byte[])theValueObj).length ));
					activeAddDef.addUnique(
						findProperty(
							CMPropertyMeaning._DATAISCOMPRESSED, objectClass ),
							new String("false") );
				}
			}
			else if (currentProperty.getType() == CMPropertyTypes.BIBUS_MULTILINGUALSTRING ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_MULTILINGUALTOKEN)
			{
				// If no strings came from a nameID, they are read from the element. Name
				// validation applies only on this path.
				if (multilingualStrings == null) {
					boolean token = currentProperty.getType() == CMPropertyTypes.BIBUS_MULTILINGUALTOKEN;
					multilingualStrings = MultilingualProperty.read(xmlElValue, token, bImport);
					if (currentProperty == CMProperty.NAME)
					{
						validateNames(multilingualStrings);
					}
				}

				theValueObj = multilingualStrings;
				if (currentProperty == CMProperty.NAME)
				{
					if (activeAddDef.name != null || activeAddDef.localizedName != null) {
						throw new CMException(
							"cmDuplicateProperty",
							new CMException.Parm("Property", currentProperty.getName()));
					}

					// An empty localized name is rejected. If no plain name is set, one is taken
					// from the content-locale entry, falling back to the first entry.
					if (multilingualStrings != null && multilingualStrings.getSize() != 0)
					{
						activeAddDef.localizedName = (CMLocalizedStringArray)theValueObj;
						if (activeAddDef.name == null) {
							CMDbStoreStringLocale currLocale = (CMDbStoreStringLocale)CMDbStoreStringLocales.findLocale(ctx.getPreference(CMPreference.CONTENTLOCALE));
							CMLocalizedString lstr = activeAddDef.localizedName.get(currLocale);
							if (lstr == null) {
								lstr = activeAddDef.localizedName.get(0);
							}
							if (lstr != null) {
								activeAddDef.name = lstr.getValue();
							}
						}
					}
					else
						throw new CMException(
							"cmPropInvalidContent",
							new CMException.Parm("Property", currentProperty.getName()));
					return;
				}
				checkDefaultProperty(activeAddDef, currentProperty);
			}
			else if (currentProperty.getType() == CMPropertyTypes.BIBUS_DATAINTEGRATIONSERVICESPECIFICATION ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_PLANNINGTASKSERVICESPECIFICATION ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_INDEXUPDATESERVICESERVICESPECIFICATION ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_DATAMOVEMENTSERVICESPECIFICATION ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_MIGRATIONSERVICESPECIFICATION ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_REPORTDATASERVICESPECIFICATION ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_PLANNINGADMINISTRATIONCONSOLESERVICESPECIFICATION ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_POWERPLAYSERVICESPECIFICATION ||
					currentProperty.getType() == CMPropertyTypes.BIBUS_REPORTSERVICEDRILLTHROUGHSPECIFICATION )
			{
				CMDbStoreUncheckedComplexScalor          propValue = new CMDbStoreUncheckedComplexScalor(currentProperty.getType(), xmlElValue.makeXML("", false, false, false));
				theValueObj = propValue;
			}
			else
			{	// Remaining values are stored as plain strings
				checkDefaultProperty(activeAddDef, currentProperty);

				// A maximum length of 0 means no limit. The check applies only to string-typed
				// values.
				if ( theValue != null &&
						currentProperty.getMaxLength() != 0 &&
						(currentProperty.getType().getValueType() == CMPropertyTypes.XML_STRING) &&
						theValue.length() > currentProperty.getMaxLength() ) {
					throw new CMException(
							"cmValueTooLong",
							new CMException.Parm("Length", Integer.toString(theValue.length()) ),
							new CMException.Parm("Max", Integer.toString(currentProperty.getMaxLength()) ),
							new CMException.Parm("Property", currentProperty.getName()) );
				}

				theValueObj = theValue;

				// An explicit data type property clears the octet-stream default set by binary
				// properties.
				if ( currentProperty.hasMeaning( CMPropertyMeaning.DATATYPE ) ) {
					dataType_ = null;
				}
			}
			// Either flag asks for the value to be pushed to descendants. This is allowed only for
			// inheritable properties.
			if ( xmlElSchemaInfo != null &&
				(	xmlElSchemaInfo.getOptionalChildBooleanValueWithName(
						"updateAllDescendents", false ) ||
					xmlElSchemaInfo.getOptionalChildBooleanValueWithName(
						"applyUpdateToDescendants", false )
				))
			{
				if ( !currentProperty.isInheritable())
				{
					throw new CMException("cmNotUpdateDescProp", new CMException.Parm("Property", currentProperty.getName()));
				}
				if( activeAddDef.updateAllDescendantNames == null ){
					activeAddDef.updateAllDescendantNames = new ArrayList<CMProperty>();
				}
				activeAddDef.updateAllDescendantNames.add(currentProperty);
			}
			activeAddDef.addUnique( currentProperty, theValueObj );
		}
		catch ( CMException ex )
		{
			// cmFailReadRunOption passes through unchanged. Every other failure is wrapped with
			// the class and property, using the resolved property name when one exists.
			if (ex.getCode().equals("cmFailReadRunOption")) {
				throw ex;
			} else {
				if (currentProperty != null)
					propName = currentProperty.getName();
				throw new CMException(
					ex,
					"cmFailReadProp",
					new CMException.Parm[]{
						new CMException.Parm("Class", objectClass.getLocalizedName()),
						new CMException.Parm("Property", propName)
					});
			}
		}
	}
}
