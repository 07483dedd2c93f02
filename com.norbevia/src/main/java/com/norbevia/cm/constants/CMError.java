/*
 * Defines the message keys for the CM server's errors, status reports and log lines as string
 * constants, and turns a key plus optional name/value parameters into text. getMessage picks a
 * locale (the one given, else the server locale from ConfigurationFactory), reads the key from the
 * cmmsgs bundle, falls back to the cmmsgsRL bundle, and last to a MSG_NOT_FOUND=key string,
 * applying each parameter through CMStringUtils.subBraceStringAdd. Loaded bundles are cached per
 * locale string in two static maps shared by all callers. The static useResources switch, set by
 * setUseResources and restored by reset, makes formatting and getSection bypass the bundles and
 * makes trimErrorCode return its input. getSection and isServerFault classify a code by the
 * section written between the first two hyphens of its English message text, where SYS marks a
 * server fault.
 */
package com.norbevia.cm.constants;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.pogo.util.NameValuePair;

import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * CMError holds the Error Codes
 * 
 * The sections refer to the logical location where the error/status code
 * originated. E.g., CFG is for Configuration/RunTime tasks, SYS is for
 * system errors, etc.
 */
 
public class CMError
{
	/**
	 * A bundle key in the same cm-prefixed form as the codes below; what getMessage returns for it
	 * depends only on the cmmsgs and cmmsgsRL contents, and if both lack it the result is
	 * MSG_NOT_FOUND=cmCMError.
	 */
	public static final String GENERAL_EXCEPTION_FAULT_CODE 	= "cmCMError";
	/**
	 * Run through getSectionFromString, this number-style text yields SYS, the part between its
	 * first two hyphens, which equals the SYS section tag; trimErrorCode on this text alone
	 * returns null because no space follows the CM- prefix.
	 */
	public static final String  GENERAL_EXCEPTION_FAULT_CODENUM = "CM-SYS-4999";
    
	/***************************************************************************
	 * Begin Error Codes
	 ***************************************************************************/
	public static final String codeGeneralClientError = "cmGeneralClientError";
    /**
     * Section tags such as this one are plain strings; getSection never looks at the banner a
     * constant sits under, it takes the section from the bundle message text, so moving a constant
     * between groups here changes nothing at run time. Within this class only the SYS tag is
     * compared, by isServerFault.
     */
    public static final String E_REQUEST_SECTION = "REQ";
    /**
     * The three request-handler keys cmNoRequestHandler, cmNoRequestHandlerString and
     * cmNoRequestHandlerSys (in the store group) are separate bundle entries; the field suffix 1
     * does not appear in this key.
     */
    public static final String codeNoRequestHandler1 = "cmNoRequestHandler";
    public static final String codeNoRequestHandlerString = "cmNoRequestHandlerString";
    public static final String codeNoPassport = "cmNoPassport";
    /**
     * The key is cmNotRunning, while the field named codeNotRunning in the SYS group holds
     * cmStartFailed, so the two similarly named fields select different messages.
     */
    public static final String codeNotRunningTOP = "cmNotRunning";
    public static final String codeSuspended = "cmSuspended";
    public static final String codeStartRequestFail1 = "cmStartRequestFail";
    /**
     * This field carries the cm prefix in its name rather than code; the name has no effect on
     * lookup, only the value cmBadXML is read.
     */
    public static final String cmBadXML = "cmBadXML";
    public static final String codeInvalidOrder1 = "cmInvalidOrder";
    public static final String codeUnexpectedStart2 = "cmUnexpectedStart";
    public static final String codeBadPropPrefix1 = "cmBadPropPrefix";
    public static final String codeBadProp1 = "cmBadProp";
    public static final String codeNoRead = "cmNoRead";
    public static final String codeNoWrite = "cmNoWrite";
    public static final String codeNoSetPolicy = "cmNoSetPolicy";
    public static final String codeNoPermission = "cmNoPermission";
    public static final String codeBadProvider2 = "cmBadProvider";
    public static final String codeBadClass1 = "cmBadClass";
    public static final String codeBadPropertyData1 = "cmBadPropertyData";
    public static final String codeBadProperty1 = "cmBadProperty";
    public static final String codeIllegalName1 = "cmIllegalName";
    public static final String codeFileNotFound = "cmFileNotFound";
    /**
     * Here the trailing 1 is part of the key itself, cmPropNotUpdateable1, whereas fields such as
     * codeBadProp1 drop the digit from their value; when adding the matching bundle entry, copy
     * the value, not the field name.
     */
    public static final String cmPropNotUpdateable1 = "cmPropNotUpdateable1";
    public static final String codePropNotUpdateableNamespace = "cmPropNotUpdateableNamespace";
    public static final String codeBadSecNamespace1 = "cmBadSecNamespace";
    public static final String codeBadSelection1 = "cmBadSelection";
    public static final String codeDuplicateName1 = "cmDuplicateName";
    /**
     * Same value as codeDuplicateName1, so both fields resolve to one bundle entry, and a code
     * string received later cannot show which of the two fields produced it.
     */
    public static final String codeDuplicateName2 = "cmDuplicateName";
    public static final String codeDuplicateNameFail1 = "cmDuplicateNameFail";
    public static final String codeNameConflict = "cmNameConflict";
    public static final String codeBadContext1 = "cmBadContext";
    public static final String codeBadName1 = "cmBadName";
    public static final String codeRequestMissingAttr2 = "cmRequestMissingAttr";
    public static final String codeStaticRequest1 = "cmStaticRequest";
    public static final String codeNoSelection = "cmNoSelection";
    public static final String codeBadCopySelectionRoot = "cmBadCopySelectionRoot";
    public static final String codeBadCopyTargetOverwrite = "cmBadCopyTargetOverwrite";
    public static final String codeBadMoveSelectionRoot = "cmBadMoveSelectionRoot";
    public static final String codeBadDeleteSelectionRoot = "cmBadDeleteSelectionRoot";
    public static final String codeBadTargetSelectionMany = "cmBadTargetSelectionMany";
    public static final String codeBadTargetDescendantOfSearch = "cmBadTargetDescendantOfSearch";
    public static final String codeBadDeleteUnarchivedObjects = "cmBadDeleteUnarchivedObjects";
    public static final String codeBadDeleteAccountInUse = "cmBadDeleteAccountInUse";
    public static final String codeBadDeleteSelectionSpecial = "cmBadDeleteSelectionSpecial";
    public static final String codeBadDeleteSelectionExternal = "cmBadDeleteSelectionExternal";
    public static final String cmBadDeleteExternalObjectExists = "cmBadDeleteExternalObjectExists";
    public static final String codeBadCopySelectionSpecial = "cmBadCopySelectionSpecial";
    public static final String codeBadMoveSelectionSpecial = "cmBadMoveSelectionSpecial";
    public static final String codeEmptySelection = "cmEmptySelection";
    public static final String codeBadAttribute1 = "cmBadAttribute";
    public static final String codeDataReadFail   = "cmDataReadFail";
    public static final String cmPropReadFail    = "cmPropReadFail";
    public static final String codeNoReadProp1   = "cmNoReadProp";
    public static final String codeDuplicateObject = "cmDuplicateObject";
    public static final String codeBadEncoding = "cmBadEncoding";
    public static final String codePropMissingAttr2 = "cmPropMissingAttr";
    public static final String codePropBadAttr2 = "cmPropBadAttr";
    public static final String codePropAttrUnknown2 = "cmPropAttrUnknown";
    public static final String codePropInvalidContent1 = "cmPropInvalidContent";
    public static final String codeClassDoesNotMatch = "cmClassDoesNotMatch";
    public static final String codeNameSpaceQueryErr = "cmNameSpaceQueryErr";
    public static final String codeAccManInitError = "cmAccManInitError";
    public static final String codeMissingConfigFolder1 = "cmMissingConfigFolder";
    public static final String codeNoCheckAccess        = "cmNoCheckAccess";
    public static final String codeRetentionFailed = "cmRetentionFailed";
    public static final String codeQuerySecurityFailure = "cmQuerySecurityFailure";
    public static final String codeBadBoolean1 = "cmBadBoolean";
    public static final String codeUnknownRequest1 = "cmUnknownRequest";
    public static final String codeUnknownNamespace = "cmUnknownNamespace";
    public static final String codeBadRequest = "cmBadRequest";
    public static final String codeNoTargetPath = "cmNoTargetPath";
    public static final String codeNoSelectPath = "cmNoSelectPath";
    public static final String codeBadCompareOp1 = "cmBadCompareOp";
    public static final String codeBadPropNameStart    = "cmBadPropNameStart";
    public static final String codeBadAttrNameStart    = "cmBadAttrNameStart";
    public static final String codeEmptyAttrName = "cmEmptyAttrName";
    public static final String codeEmptyPropName = "cmEmptyPropName";
    public static final String codeBadPropInExpr1      = "cmBadPropInExpr";
    public static final String codeUnknownPropInExpr1 = "cmUnknownPropInExpr";
    public static final String codeEmptySysAdmin = "cmEmptySysAdmin";
    public static final String cmCantChangeSysAdminTenantID = "cmCantChangeSysAdminTenantID";
    public static final String codeBadAccountExpr = "cmBadAccountExpr";
    public static final String codeBadSession = "cmBadSession";
    public static final String codeErrParse = "cmErrParse";
    public static final String codeBadPredNoArgs = "cmBadPredNoArgs";
    public static final String codeBadFuncNoEnd = "cmBadFuncNoEnd";
    public static final String codeBadFuncEmptyArg = "cmBadFuncEmptyArg";
    public static final String codeBadArgCount1 = "cmBadArgCount";
    public static final String codeBadFuncArg1 = "cmBadFuncArg";
    public static final String codeBadFuncArgInherit1 = "cmBadFuncArgInherit";
    public static final String codeBadNodeTestDef = "cmBadNodeTestDef";
    public static final String codeBadNodeTestAt1 = "cmBadNodeTestAt";
    public static final String codePathAxisOnce = "cmPathAxisOnce";
    public static final String codeBadAxisDefAt1 = "cmBadAxisDefAt";
    public static final String codeBadCharInNodeTest1 = "cmBadCharInNodeTest";
    public static final String codeBadNodeTest1    = "cmBadNodeTest";
    public static final String codeErrBadContentType1 = "cmErrBadContentType";
    public static final String codeErrBadSoapAction = "cmErrBadSoapAction";
    public static final String codeErrMissingSoapAction = "cmErrMissingSoapAction";
    public static final String codeBadSOAPOrderByProp1 = "cmBadSOAPOrderByProp";
	public static final String codeInvalidProperty2 = "cmInvalidProperty";
	public static final String codeEmptyNodeTest    = "cmEmptyNodeTest";
	public static final String codeEmptyPredicate   = "cmEmptyPredicate";
	public static final String codeUnterminatedPredicate = "cmUnterminatedPredicate";
	public static final String codeBadPredicateAttr = "cmBadPredicateAttr";
	public static final String codeBadPredicateLiteral = "cmBadPredicateLiteral";
	public static final String codeBadPredTerminate1 = "cmBadPredTerminate";
	public static final String codeBadOutputFile = "cmBadOutputFile";
	public static final String	 codeFailImportObject = "cmFailImportObject";
	/**
	 * The digit belongs to the key, cmClassMismatch2, unlike codeExpectedElement2 and similar
	 * fields whose values end without it.
	 */
	public static final String 	 cmClassMismatch2  = "cmClassMismatch2";
	public static final String codePropValueOverflow         = "cmPropValueOverflow";
	public static final String codeBadAttrValue         = "cmBadAttrValue";
	public static final String codeNoDelChild   = "cmNoDelChild";
	public static final String codeDuplicateProperty = "cmDuplicateProperty";
	public static final String codeExpectedElementMissing1 = "cmExpectedElementMissing";
	public static final String codeExpectedSingleElement1 = "cmExpectedSingleElement";
	public static final String codeExpectedElement2  = "cmExpectedElement";
	public static final String codeExpectedArrayElement2  = "cmExpectedArrayElement";
	public static final String codeClassBadLocation2 = "cmClassBadLocation";
	public static final String codePermissionInvalid1 = "cmPermissionInvalid";
	public static final String codeCopyFailed = "cmCopyFailed";
	public static final String codeMoveFailed = "cmMoveFailed";
	public static final String codeConnectorIOError   = "cmConnectorIOError";
	public static final String codeConnectorPostError = "cmConnectorPostError";
	public static final String codeConnectorSAXError  = "cmConnectorSAXError";
	public static final String codeArchiveExists1 = "cmArchiveExists";
	public static final String codeArchiveOverwriteError1 = "cmArchiveOverwriteError";
	public static final String codeArchiveCreateError1   = "cmArchiveCreateError";
	public static final String codeArchivePackageCreateError1 = "cmArchivePackageCreateError";
 	public static final String codeArchiveNoSource = "cmArchiveNoSource";
	public static final String codeArchiveNotExist1 = "cmArchiveNotExist";
	public static final String codeArchiveBad1 = "cmArchiveBad";
	public static final String cmArchiveContentFileBadElement = "cmArchiveContentFileBadElement";
 	public static final String codeExpectedElementEmpty1 = "cmExpectedElementEmpty";
	public static final String codeExportPackageMissing2 = "cmExportPackageMissing";
	public static final String cmArchiveObjectMissingElement  = "cmArchiveObjectMissingElement";
	public static final String codeNotUpdateDescProp1   = "cmNotUpdateDescProp";
	public static final String codeAddNoClass = "cmAddNoClass";
	public static final String codeArchiveDeleteFailed1  = "cmArchiveDeleteFailed";
	public static final String codeExpectedIntElement2 = "cmExpectedIntElement";
	public static final String codeExpectedLongElement2 = "cmExpectedLongElement";
	public static final String  codeDeployObjNotExist1 = "cmDeployObjNotExist";
	public static final String codeObjectNotFound = "cmObjectNotFound";
	public static final String codeCannotEndWithSlash = "cmCannotEndWithSlash";
	public static final String codeUnsupportedDirectoryDescendant = "cmUnsupportedDirectoryDescendant";
 	public static final String codeCAMProtectNoServiceId	= "cmCAMProtectNoServiceId";
 	public static final String codeExpectedElementAttrMissing3  = "cmExpectedElementAttrMissing";
 	/**
 	 * ResourceBundle.getString matches keys case-sensitively, so the lowercase b in cmbadTrustedId
 	 * must appear the same way in the bundle; it is a different key from a cmBadTrustedId spelled
 	 * with a capital.
 	 */
 	public static final String codebadTrustedId = "cmbadTrustedId";
 	public static final String codeFailedTrusted = "cmFailedTrusted";
 	public static final String codeBadNamespaceSelection = "cmBadNamespaceSelection";
 	public static final String codeEmptyRequest = "cmEmptyRequest";
 	public static final String codeUnkownRootClass2 = "cmUnkownRootClass";
 	public static final String codeEmptySearchPath = "cmEmptySearchPath";
 	public static final String codeMissingDeployRunHistory1 = "cmMissingDeployRunHistory";
 	public static final String codeMissingRunHistory = "cmMissingRunHistory";
 	public static final String codeMissingRunnableObj = "cmMissingRunnableObj";
	public static final String codeInvalidNodeSetStep="cmInvalidNodeSetStep";
 	public static final String codeInvalidSearchPath = "cmInvalidSearchPath";
 	public static final String codeHeaderFault = "cmHeaderFault";
  	public static final String codeHeaderMultipleFaults = "cmHeaderMultipleFaults";
  	public static final String codeFailImportAdd = "cmFailImportAdd";
  	public static final String codeFailImportDelete = "cmFailImportDelete";
  	public static final String codeFailImportUpdate = "cmFailImportUpdate";
  	public static final String codeFailImportUpdateDeleteChildren = "cmFailImportUpdateDeleteChildren";
  	/**
  	 * A different key from cmMissingRequiredProp in a later block; the two need separate bundle
  	 * entries and can carry different text.
  	 */
  	public static final String codeWarningMissingRequiredProp  = "cmWarningMissingRequiredProp";
  	public static final String codeNoRootAdd = "cmNoRootAdd";
  	public static final String codeMultipleParents = "cmMultipleParents";
  	public static final String codeFailNoParent = "cmFailNoParent";
 	public static final String  codeFailImportNoParent1 = "cmFailImportNoParent";
  	public static final String codeFailImportUnknownParent = "cmFailImportUnknownParent";
  	public static final String codeFailImportPkgNameNotMatch="cmFailImportPkgNameNotMatch";
  	public static final String codeMissingNameOrValue="cmMissingNameOrValue";
  	public static final String codeMissingNavElement="cmMissingNavElement";
   	public static final String codeMissingXSIType="cmMissingXSIType" ;
  	public static final String codeValueTooLong="cmValueTooLong";
  	public static final String codeFailedToRollbackAdd="cmFailedToRollbackAdd";
 	public static final String codeFailReadProp2 = "cmFailReadProp";
 	public static final String codeFailReadDeployOption1 = "cmFailReadDeployOption";
    public static final String codeExportObjectNotFound1 = "cmExportObjectNotFound";
    public static final String codeExportNoNamespaces = "cmExportNoNamespaces";
 	public static final String codeInvalidArgGT1ObjectSel = "cmInvalidArgGT1ObjectSel";
 	public static final String codeInvalidArgObjectBadClass = "cmInvalidArgObjectBadClass";
 	public static final String codeFuncInvocationFailure = "cmFuncInvocationFailure";
 	public static final String codeBadContentLocale = "cmBadContentLocale";
 	public static final String codeDuplicateLocale = "cmDuplicateLocale";
 	public static final String cmFailedLocaleMapping = "cmFailedLocaleMapping";
 	public static final String codeInvalidDeleteRunhistory = "cmInvalidDeleteRunhistory";
 	public static final String codeInvalidCopyRunhistory = "cmInvalidCopyRunhistory";
 	public static final String codeInvalidMoveRunhistory = "cmInvalidMoveRunhistory";
    public static final String codeArchiveTooOld1 = "cmArchiveTooOld";
    public static final String codeArchiveFormatChanged = "cmArchiveFormatChanged";
    public static final String codeArchiveTooNew1 = "cmArchiveTooNew";
 	public static final String codeAddWithUpdateFailed1 = "cmAddWithUpdateFailed";
 	public static final String codeAddWithReplaceFailed1 = "cmAddWithReplaceFailed";
 	public static final String codeAddWithUpdateFailedBadClass1 = "cmAddWithUpdateFailedBadClass";
 	public static final String codeAddWithReplaceFailedBadClass1 = "cmAddWithReplaceFailedBadClass";
 	public static final String codeCopyWithUpdateFailedBadClass = "cmCopyWithUpdateFailedBadClass" ;
 	public static final String codeCopyWithUpdateFailedUnexpected = "cmCopyWithUpdateFailedUnexpected";
 	public static final String codePropertyNoPermission = "cmPropertyNoPermission";
 	public static final String codeNoCredentialAccess = "cmNoCredentialAccess";
 	public static final String codeNoCredentialAccessSchedule = "cmNoCredentialAccessSchedule";
	public static final String codeNoCredentialAuthenticate = "cmNoCredentialAuthenticate";
	 
 	public static final String codeImportObjMissing = "cmImportObjMissing";
 	public static final String codeBadOwnerProp = "cmBadOwnerProp";
 	public static final String codeAddDupObjectQueryFailed = "cmAddDupObjectQueryFailed";
 	public static final String codeInvalidPathLast = "cmInvalidPathLast";
 	/**
 	 * Field name and key differ here: the key is cmErrInitializingSession, so tracing a logged key
 	 * back to its constant means searching by value, not by name.
 	 */
 	public static final String codeCannotInitializeTrustedSession = "cmErrInitializingSession";
	/**
	 * The key is cmErrDispatcherURL, again differing from the field name.
	 */
	public static final String codeInvalidDispatcherURL = "cmErrDispatcherURL";
 	public static final String codeErrCAMSessionFailed = "cmErrCAMSessionFailed";
 	public static final String codeErrJSMTaskID = "cmErrJSMTaskID";
 	public static final String codeErrJSMFault = "cmErrJSMFault";
 	public static final String codeArchiveEncrypted = "cmArchiveEncrypted";
 	public static final String codeBadTargetNotFound1 = "cmBadTargetNotFound";
 	public static final String codeInvalidNameInNorbeviaNS = "cmInvalidNameInNorbeviaNS";
 	public static final String codeDuplicateAdd1 = "cmDuplicateAdd";
 	public static final String codeInvalidChildClass3 = "cmInvalidChildClass";
 	public static final String codeOverMaxChild3 = "cmOverMaxChild";
	public static final String codeNoCredentialAccessDataSource = "cmNoCredentialAccessDataSource";
 	public static final String codeExpectedArchiveEncryptPassword = "cmExpectedArchiveEncryptPassword";
 	/**
 	 * The five typed-property keys cmBadBoolProp, cmBadFloatProp, cmBadIntegerProp, cmBadDateProp
 	 * and cmBadDurationProp are each their own entry and independent of cmBadPropValue and
 	 * cmBadInteger.
 	 */
 	public static final String cmBadBoolProp = "cmBadBoolProp";
 	public static final String cmBadFloatProp = "cmBadFloatProp";
 	public static final String cmBadIntegerProp = "cmBadIntegerProp";
 	public static final String cmBadDateProp = "cmBadDateProp";
 	public static final String cmBadDurationProp = "cmBadDurationProp";
 	public static final String codeBadSecurityReferenceDoesNotExist    = "cmBadSecurityReferenceDoesNotExist";
 	public static final String codeBadSecurityReferenceMultipleSelect  = "cmBadSecurityReferenceMultipleSelect";
 	/**
 	 * The codecm prefix exists only in the field name; the key starts with cm like the others in
 	 * this block.
 	 */
 	public static final String codecmBadSecurityReferenceCAMError      = "cmBadSecurityReferenceCAMError";
 	public static final String codeBadSecurityReferencePolicy          = "cmBadSecurityReferencePolicy";
 	public static final String cmMissingRequiredProp                   = "cmMissingRequiredProp";
 	public static final String cmBadPropValue                          = "cmBadPropValue";
 	public static final String cmMissingAssociatedProp                 = "cmMissingAssociatedProp"; 
 	/**
 	 * The digits in cmMissingAssociatedProps2 and cmMissingAssociatedProps3 are kept in the keys,
 	 * so each is an entry separate from cmMissingAssociatedProp.
 	 */
 	public static final String cmMissingAssociatedProps2               = "cmMissingAssociatedProps2"; 
 	public static final String cmMissingAssociatedProps3               = "cmMissingAssociatedProps3";
 	public static final String cmNoWeeklySetting                       = "cmNoWeeklySetting"; 
 	public static final String cmPropDoesNotMatch                      = "cmPropDoesNotMatch"; 
 	public static final String codeExportDataWriteFail                 = "cmExportDataWriteFail";
 	public static final String cmInvalidRunOption                      = "cmInvalidRunOption";
 	public static final String cmSaveAsBadObjClass                     = "cmSaveAsBadObjClass";
 	public static final String cmFailReadRunOption                     = "cmFailReadRunOption";
	public static final String cmBadNameQuotes                         = "cmBadNameQuotes";
	public static final String cmImportCryptoFailed                    = "cmImportCryptoFailed";
	public static final String cmImportUpdateFail                      = "cmImportUpdateFail";
	public static final String codeLockManagerFatal                    = "cmLockManagerFatal";
 	public static final String cmOwnerNotDefined                       = "cmOwnerNotDefined";
 	public static final String cmOwnerNotDefinedWithHint               = "cmOwnerNotDefinedWithHint";
 	public static final String cmAccountNotDefined                     = "cmAccountNotDefined";
	public static final String codeCannotReadArchivePassword    	   = "cmCannotReadArchivePassword";
	public static final String codeCAMErrCreateProxy = "cmCAMErrCreateProxy";
	public static final String codeSearchErrCreateProxy = "cmSearchErrCreateProxy";
 	public static final String cmExportNoReadFail                      = "cmExportNoReadFail";
 	public static final String codeObjectNotFoundPath                  = "cmObjectNotFoundPath";
 	public static final String cmBadCompressedData                     = "cmBadCompressedData";
    public static final String cmBadDataEncoding                       = "cmBadDataEncoding";
    public static final String cmVersionMismatch                       = "cmVersionMismatch";
    public static final String cmBadInteger                            = "cmBadInteger";
    public static final String codeLTMinimum                           = "cmLTMinimum";
    public static final String codeGTMaximum                           = "cmGTMaximum";
    public static final String codeLTMinimumExclusive                  = "cmLTMinimumExclusive";
    public static final String codeGTMaximumExclusive                  = "cmGTMaximumExclusive"; 
    public static final String codeNoAdminCapability                   = "cmNoAdminCapability";
    public static final String codeNoRequiredCapability                = "cmNoRequiredCapability";
    public static final String codeFaiedToProcessRepositoryConnectionString = "cmFaiedToProcessRepositoryConnectionString"; 
    public static final String codeFaiedToConnectToRepository          = "cmFaiedToConnectToRepository";
    
	/**
	 * In the cmIO block, and in most fields named with a cm prefix, the field name and the key are
	 * the same string, so a key found in output can be traced to its constant by name.
	 */
	public static final String cmIODenialService 						= "cmIODenialService" ;
	public static final String cmIOMIMEAttachEnd					   = "cmIOMIMEAttachEnd" ;
	public static final String cmIOMIMEAttachEndMissing				   = "cmIOMIMEAttachEndMissing" ;
	public static final String cmIOMissingContentType					= "cmIOMissingContentType" ;
	public static final String cmIOMissingOrInvalidContentType			= "cmIOMissingOrInvalidContentType" ;
	public static final String cmIONotMultiPart						   = "cmIONotMultiPart" ;
	public static final String cmIOContentTooLong						= "cmIOContentTooLong" ;
	public static final String cmIONoSeparationBoundary				   = "cmIONoSeparationBoundary" ;
	public static final String cmIOBadFirstPart							= "cmIOBadFirstPart" ;
	public static final String cmIOMissingCid							= "cmIOMissingCid" ;
	public static final String cmIOMissingLeadBoundary					= "cmIOMissingLeadBoundary" ;
	public static final String cmIOBadContentType						= "cmIOBadContentType" ;
	public static final String cmIOBadContentID						   = "cmIOBadContentID" ;
	public static final String cmIOBadDispositionLine					= "cmIOBadDispositionLine" ;
    public static final String cmBadNewName            				   = "cmBadNewName";
    public static final String cmBodyInLogoff  						   = "cmBodyInLogoff";
	public static final String cmBadRetentionClass 					   = "cmBadRetentionClass";
	public static final String cmBadRepositoryClass 				   = "cmBadRepositoryClass";
	/**
	 * The field ends in 2 but the key is cmBadOption without the digit.
	 */
	public static final String cmBadOption2                            = "cmBadOption";     
	public static final String cmAddReferenceFailed                    = "cmAddReferenceFailed";
	public static final String cmImportMultilingualNameConflict         = "cmImportMultilingualNameConflict";
	public static final String cmDeploymentArchiveInUse                = "cmDeploymentArchiveInUse";
    public static final String cmBadScheduleEmptyCrediential           = "cmBadScheduleEmptyCrediential";
    public static final String cmBadScheduleNoCrediential              = "cmBadScheduleNoCrediential";

    /**
     * The key keeps the digit, cmBadSchedule1, and is separate from cmBadScheduleEmptyCrediential
     * and cmBadScheduleNoCrediential above.
     */
    public static final String cmBadSchedule1                          = "cmBadSchedule1";
    
	public static final String cmFailImportMove						   = "cmFailImportMove" ;
	public static final String cmBadDelete							   = "cmBadDelete" ;
	public static final String cmBadDeleteExist							= "cmBadDeleteExist" ;
	public static final String codeFailedOutputCopy					   = "cmFailedOutputCopy" ;
	public static final String codeFailedOutputDescriptor				= "cmFailedOutputDescriptor" ;
	public static final String codeFailedOutputScript					= "cmFailedOutputScript" ;
	public static final String codeBadPropToCount                      = "cmBadPropToCount";
	/**
	 * cmInStandByMode, cmStandByMode and cmCannotUpgradeInStandByMode (the latter two in the SYS
	 * group) are three distinct keys.
	 */
	public static final String codeInStandByMode                       = "cmInStandByMode";
    public static final String codeFailedActivateNotResponding         = "cmFailedActivateNotResponding";
    public static final String codeBadOutputFormat                      = "cmBadOutputFormat";
	public static final String codeConnectorTimeoutError               = "cmConnectorTimeoutError";
	public static final String cmInfoDeploymentHistoryExport           = "cmInfoDeploymentHistoryExport" ;
	public static final String cmInfoDeploymentHistoryImport           = "cmInfoDeploymentHistoryImport" ;
	public static final String cmInfoDeploymentObsoleteSetting         = "cmInfoDeploymentObsoleteSetting" ;
	public static final String cmErrorDeploymentDetail                 = "cmErrorDeploymentDetail" ;
	/**
	 * cmErrorDeploymentDetail and cmErrorDeploymentDetail2 are two entries; the 2 is part of the
	 * second key.
	 */
	public static final String cmErrorDeploymentDetail2                = "cmErrorDeploymentDetail2" ;
	public static final String cmFailedToQueryRootObject               = "cmFailedToQueryRootObject" ;
	public static final String cmFailedToCreateRootDeployDetail        = "cmFailedToCreateRootDeployDetail" ;
	public static final String cmFailedToUpdateDeployDetail            = "cmFailedToUpdateDeployDetail" ;
	public static final String cmFailedToUpdateImportedObj             = "cmFailedToUpdateImportedObj" ;
	public static final String cmFailedToValidateSchedule              = "cmFailedToValidateSchedule" ;
	public static final String cmBadCompoundPathOp                     = "cmBadCompoundPathOp" ;
	public static final String cmBadCompoundPath                       = "cmBadCompoundPath" ;
	public static final String cmDeployVolumeMissing                   = "cmDeployVolumeMissing" ;
	/**
	 * From here down, names ending in a digit such as cmBadArchiveName1, cmInvalidReference2,
	 * cmProblemImportingObject1, cmUnresolvedReferences1, cmUpdateFailed1 and
	 * cmAttachmentsNotSupported1 keep that digit in their keys, unlike most code-prefixed fields
	 * earlier.
	 */
	public static final String cmBadArchiveName1                       = "cmBadArchiveName1" ;
	public static final String cmExportFailed                          = "cmExportFailed" ;
	public static final String cmImportFailed                          = "cmImportFailed" ;
	public static final String cmFailedToUpdateImportedObjects         = "cmFailedToUpdateImportedObjects" ;
	public static final String cmInvalidReference2                     = "cmInvalidReference2" ;
	public static final String cmAllRecipientsRemoved                  = "cmAllRecipientsRemoved" ;
	public static final String cmFailedToDeleteReferencedObject        = "cmFailedToDeleteReferencedObject" ;
	public static final String cmBadObjectPathUnsupportedClass         = "cmBadObjectPathUnsupportedClass" ;
	public static final String cmBadObjectPathSingleObject             = "cmBadObjectPathSingleObject" ;
	public static final String cmBadConversationId                     = "cmBadConversationId" ;
	/**
	 * A separate key from cmCancel and cmExecutionTimeout in the SYS group.
	 */
	public static final String codeRequestCancelled                    = "cmRequestCancelled" ;
	public static final String cmUpgradeReferenceFailed                = "cmUpgradeReferenceFailed" ;
	public static final String cmInsufficientPermissionsForRequest     = "cmInsufficientPermissionsForRequest" ;
	public static final String cmProblemImportingObject1               = "cmProblemImportingObject1" ;
	public static final String cmUnresolvedReferences1                 = "cmUnresolvedReferences1" ;
	public static final String cmErrorWritingTempFile                  = "cmErrorWritingTempFile" ;
	public static final String cmInvalidReferenceClass                 = "cmInvalidReferenceClass" ;
	public static final String cmInvalidReferenceMaxOccurs             = "cmInvalidReferenceMaxOccurs" ;
	public static final String cmUpdateFailed1                         = "cmUpdateFailed1" ;
	public static final String cmAttachmentsNotSupported1              = "cmAttachmentsNotSupported1" ;
	public static final String cmSearchByAcquirableProperty            = "cmSearchByAcquirableProperty" ;
	public static final String codeRequestNotTrusted                   = "cmRequestNotTrusted" ;
	/**
	 * cmRequestNotTrusted and cmTrustedRequestNotTrusted are distinct keys despite the similar
	 * names.
	 */
	public static final String cmTrustedRequestNotTrusted              = "cmTrustedRequestNotTrusted" ;
	public static final String codeSourceAccountNotSpecified           = "cmSourceAccountNotSpecified" ;
	public static final String cmReportOutputDisabled                  = "cmReportOutputDisabled" ;
	public static final String cmMissingArchiveRoot                    = "cmMissingArchiveRoot" ;
	public static final String cmInvalidArchivePath                    = "cmInvalidArchivePath" ;
	public static final String cmOptionsPasswordsInUnencryptedArchive  = "cmOptionsPasswordsInUnencryptedArchive" ;
	public static final String cmDeploymentOptionElementMissing        = "cmDeploymentOptionElementMissing" ;
	public static final String cmAsyncPostFailed                       = "cmAsyncPostFailed" ;
	public static final String codeAsyncResponseParseFailure           = "cmAsyncResponseParseFailure" ;
	public static final String codeAsyncResponseInvalidState           = "cmAsyncResponseInvalidState" ;
	public static final String codeAsyncRemoteFault                    = "cmAsyncRemoteFault" ;
	public static final String codeMissingEventId                      = "cmMissingEventId" ;
	public static final String cmSubscriptionNotSupported              = "cmSubscriptionNotSupported" ;
	public static final String cmSessionStateFilterWrongDataType       = "cmSessionStateFilterWrongDataType" ;
	/**
	 * The field name is plural but the key ends in the singular Property,
	 * cmFailedToReadAcquiredLobProperty, which is also distinct from
	 * cmFailedToReadAcquiredProperty in the SYS group.
	 */
	public static final String codeFailedToReadAcquiredLobProperties   = "cmFailedToReadAcquiredLobProperty" ;
	public static final String cmValidatorErrorReadingResponse         = "cmValidatorErrorReadingResponse" ;
	public static final String cmCopyOverAncestor                      = "cmCopyOverAncestor" ;
	public static final String cmFailCreateSignature                   = "cmFailCreateSignature" ;
	public static final String cmExportPackageOrFolderWithNameNotFound = "cmExportPackageOrFolderWithNameNotFound" ;
	public static final String cmExportObjectWithPathNotFound          = "cmExportObjectWithPathNotFound" ;
	public static final String cmImportObjectWithPathNotFound          = "cmImportObjectWithPathNotFound" ;
	public static final String cmCantGenerateTC                        = "cmCantGenerateTC" ;
	public static final String codeRequestNotSupported                 = "cmRequestNotSupported" ;
	public static final String cmInvalidContainerPath                  = "cmInvalidContainerPath" ;
	public static final String cmInvalidCommand                        = "cmInvalidCommand" ;
	public static final String cmAddAnnotationNotAllowed               = "cmAddAnnotationNotAllowed" ;
	/**
	 * Keys whose names end in Message go through the same getMessage path as the error keys;
	 * nothing in this class treats them differently, so whether the text reads as a status report
	 * depends only on the bundle content.
	 */
	public static final String cmDeleteSuccessMessage                  = "cmDeleteSuccessMessage" ;
	public static final String cmDeleteFailureMessage                  = "cmDeleteFailureMessage" ;
	public static final String cmDeleteTotalsMessage                   = "cmDeleteTotalsMessage" ;
	public static final String cmDeletionStatusMessage                 = "cmDeletionStatusMessage" ;
	public static final String cmSaveToRepositoryFailureMessage        = "cmSaveToRepositoryFailureMessage" ;
	public static final String cmSaveToRepositoryPluginErrorMessage    = "cmSaveToRepositoryPluginErrorMessage" ;
	public static final String cmSaveToGivenRepositorySuccessMessage   = "cmSaveToGivenRepositorySuccessMessage" ;
	public static final String cmSaveToGivenRepositoryFailureMessage   = "cmSaveToGivenRepositoryFailureMessage" ;
	public static final String cmCollectMetadataFailureMessage         = "cmCollectMetadataFailureMessage" ;
	public static final String cmSaveToRepositoryTotalsMessage         = "cmSaveToRepositoryTotalsMessage" ;
	public static final String cmArchiveStatusSuccessMessage           = "cmArchiveStatusSuccessMessage" ;
	public static final String cmArchiveStatusFailureMessage           = "cmArchiveStatusFailureMessage" ;
	public static final String cmTotalArchiveStatusMessage             = "cmTotalArchiveStatusMessage" ;
	public static final String cmUpdateRetentionRulesSuccessMessage    = "cmUpdateRetentionRulesSuccessMessage" ;
	public static final String cmUpdateExpirationTimeRetentionRulesSuccessMessage = "cmUpdateExpirationTimeRetentionRulesSuccessMessage" ;
	public static final String cmUpdateRetentionRulesFailureMessage    = "cmUpdateRetentionRulesFailureMessage" ;
	public static final String cmTotalUpdateRetentionRulesMessage      = "cmTotalUpdateRetentionRulesMessage" ;
	public static final String cmCannotGetConnectionToRepository       = "cmCannotGetConnectionToRepository" ;
	public static final String cmCannotGetConnectionForTenantID        = "cmCannotGetConnectionForTenantID" ;
	public static final String cmAmbiguousRepositoryConnection         = "cmAmbiguousRepositoryConnection" ;
	public static final String cmLoadEOSPluginFailure                  = "cmLoadEOSPluginFailure" ;
	public static final String cmEOSDeleteFailure                      = "cmEOSDeleteFailure" ;
	public static final String cmCannotParseRepositoryConnectionUrl    = "cmCannotParseRepositoryConnectionUrl" ;
	public static final String cmIncompatibleNSFormat                  = "cmIncompatibleNSFormat" ;
	public static final String cmNamespacesNotImported                 = "cmNamespacesNotImported" ;
	public static final String cmElectRequestReceived                  = "cmElectRequestReceived" ;
	public static final String cmNamespacesNotExported                 = "cmNamespacesNotExported" ;
	public static final String cmConnectionNotFound                    = "cmConnectionNotFound" ;
	public static final String cmAddToFlowFailureMessage               = "cmAddToFlowFailureMessage" ;
	public static final String cmAddToFlowSuccessMessage               = "cmAddToFlowSuccessMessage" ;
	public static final String cmSkipAddToFlowMessage                  = "cmSkipAddToFlowMessage" ;
	public static final String cmTotalsAddToFlowForCleanupMessage      = "cmTotalsAddToFlowForCleanupMessage" ;
	public static final String cmTotalsSkipAddToFlowForCleanupMessage  = "cmTotalsSkipAddToFlowForCleanupMessage" ;
	public static final String cmImportStoreIdNotPreserved             = "cmImportStoreIdNotPreserved" ;
	public static final String cmImportStoreIdConflict                 = "cmImportStoreIdConflict" ;
	public static final String cmImportPreserveStoreIdsArchiveOld      = "cmImportPreserveStoreIdsArchiveOld" ;
	public static final String cmNotGiveOwner                          = "cmNotGiveOwner" ;
	public static final String cmCleanupContentUpdateContextObjectsWithNoRetentions = "cmCleanupContentUpdateContextObjectsWithNoRetentions" ;
	public static final String cmArchivingUnsupportedObjectClass       = "cmArchivingUnsupportedObjectClass" ;
	public static final String cmRequiredComponentNotInstalled         = "cmRequiredComponentNotInstalled" ;
	public static final String cmReadOnlyObject                        = "cmReadOnlyObject" ;
	public static final String cmMustBeSysAdmin                        = "cmMustBeSysAdmin" ;
	public static final String cmMustBeSysAdminOrTenantAdmin           = "cmMustBeSysAdminOrTenantAdmin" ;
	public static final String cmUpdateTenantIDRecursive               = "cmUpdateTenantIDRecursive" ;
	public static final String cmInvalidTenantContainment              = "cmInvalidTenantContainment" ;
	public static final String cmInvalidTenantUpdateDescendants        = "cmInvalidTenantUpdateDescendants" ;
	public static final String cmConflictingUpdates                    = "cmConflictingUpdates" ;
	public static final String cmOperationWithUpdateInvalidTenant      = "cmOperationWithUpdateInvalidTenant" ;
	public static final String cmCantDeletePublicTenant                = "cmCantDeletePublicTenant" ;
	public static final String cmDeleteTenantsError                    = "cmDeleteTenantsError" ;
	public static final String cmMaxInlineDataSizeError                = "cmMaxInlineDataSizeError" ;
	public static final String cmCantDeleteTenantLoggedInto            = "cmCantDeleteTenantLoggedInto" ;
	public static final String cmReadOnlyProperty                      = "cmReadOnlyProperty" ;
	public static final String cmDeleteTenantsActiveSessions           = "cmDeleteTenantsActiveSessions" ;
	public static final String cmCantDeleteTenantObject                = "cmCantDeleteTenantObject" ;
	public static final String cmCantCreatePublicTenantObject          = "cmCantCreatePublicTenantObject" ;
	public static final String cmInvalidTenantMembers                  = "cmInvalidTenantMembers" ;
	public static final String cmContentTaskSkipped                    = "cmContentTaskSkipped" ;
	public static final String cmUnsupportedClass                      = "cmUnsupportedClass" ;
	public static final String cmCantDetermineSearchPath               = "cmCantDetermineSearchPath" ;
	/**
	 * This key contains an underscore; appendParmsToBuffer rewrites only hyphens, so in a
	 * MSG_NOT_FOUND fallback the key appears unchanged.
	 */
	public static final String cmDeleteTenantsActiveSessions_details   = "cmDeleteTenantsActiveSessions_details" ;

	/**
	 * codeUnexpectedErrorReadingClass1 and codeErrClassNotInStore1 below drop the 1 from their
	 * values, while this key matches its field name after the code prefix.
	 */
	public static final String codeErrorMissingClassDef                = "cmErrorMissingClassDef";
 	public static final String codeUnexpectedErrorReadingClass1        = "cmUnexpectedErrorReadingClass";
 	public static final String codeUnexpectedErrLoadingClassDefs       = "cmUnexpectedErrLoadingClassDefs";
 	public static final String codeErrClassNotInStore1                 = "cmErrClassNotInStore";

	// *** An error occurred sending message to client.  Possible cause:
	// *** client dropped connection.
	public static final String codeHTTPWrite  = "cmHTTPWrite";

	//a generic unexpected error was identified
	public static final String codeUnexpectedError = "cmUnexpectedError";
	
	public static final String codeNoRequestHandlerSys = "cmNoRequestHandlerSys";
	
	public static final String codeStoreNotAvailable	= "cmStoreNotAvailable";
	public static final String codeNotImplemented1			= "cmNotImplemented";
	public static final String codeStoreUnexpected	= "cmStoreUnexpected";
	public static final String codeErrCommitCopy  	= "cmErrCommitCopy";
	public static final String codeErrDelPolicyRollback  	  = "cmErrDelPolicyRollback";
	public static final String codeErrCacheAddRollBack 		  = "cmErrCacheAddRollBack";
	public static final String codeErrCache   		  = "cmErrCache";
	public static final String codeErrCacheIn1   		  = "cmErrCacheIn";
	public static final String codeErrResetResultSet   = "cmErrResetResultSet";
	public static final String codeErrUpdateCache      = "cmErrUpdateCache";
	public static final String codeErrDelPolicyCommit  = "cmErrDelPolicyCommit";
	public static final String codeErrAddUserPolicy    = "cmErrAddUserPolicy";
	public static final String codeErrAddSessionFolder = "cmErrAddSessionFolder";
	public static final String codeErrCopyObjectSQL1    = "cmErrCopyObjectSQL";
	public static final String codeErrGetUser          = "cmErrGetUser";
	public static final String codeErrResetQuery       = "cmErrResetQuery";
	public static final String codeErrSQLIn1           = "cmErrSQLIn";
	public static final String codeErrNoObjIn1         = "cmErrNoObjIn";
 	public static final String codeErrCleanSessions    = "cmErrCleanSessions";
  	public static final String cmErrCleanSessionObject = "cmErrCleanSessionObject";
	public static final String codeErrCacheNotThreadSafe ="cmErrCacheNotThreadSafe";
	public static final String codeErrCommitDelete     ="cmErrCommitDelete";
	public static final String codeErrDelPolicyOnDelete = "cmErrDelPolicyOnDelete";
	/**
	 * The codeStoreUnexpected fields share a prefix, but getMessage does no prefix matching, so
	 * each key needs its own bundle entry or falls back to MSG_NOT_FOUND.
	 */
	public static final String codeStoreUnexpectedObjUpdateFailed= "cmStoreUnexpectedObjUpdateFailed";
	public static final String codeStoreUnexpectedCacheQuery= "cmStoreUnexpectedCacheQuery";
	public static final String codeStoreUnexpectedValueFail= "cmStoreUnexpectedValueFail";
	public static final String codeStoreUnexpectedNoObjectClass= "cmStoreUnexpectedNoObjectClass";
	public static final String codeStoreUnexpectedNorbeviaNamespace= "cmStoreUnexpectedNorbeviaNamespace";
	public static final String codeStoreUnexpectedBadExternalDir= "cmStoreUnexpectedBadExternalDir";
	/**
	 * This key keeps the trailing 1, cmStoreUnexpectedParentPathOver1.
	 */
	public static final String codeStoreUnexpectedParentPathOver1= "cmStoreUnexpectedParentPathOver1";
	public static final String codeStoreUnexpectedNoParentInCache= "cmStoreUnexpectedNoParentInCache";
	public static final String codeStoreUnexpectedErrDeleteObjs="cmStoreUnexpectedErrDeleteObjs";
	public static final String codeStoreUnexpectedNoMove="cmStoreUnexpectedNoMove";
	public static final String codeStoreUnexpectedNoIdsInCache="cmStoreUnexpectedNoIdsInCache";
	public static final String codeStoreUnexpectedErrPolicyUpdate="cmStoreUnexpectedErrPolicyUpdate";
	public static final String codeStoreUnexpectedNoCopyChildrenBadPath="cmStoreUnexpectedNoCopyChildrenBadPath";
	public static final String codeStoreUnexpectedNoCopyChildren="cmStoreUnexpectedNoCopyChildren";
	public static final String codeStoreUnexpectedBadSelMovedChild="cmStoreUnexpectedBadSelMovedChild";
	public static final String codeStoreUnexpectedErrUpdateCache="cmStoreUnexpectedErrUpdateCache";
	public static final String codeStoreUnexpectedNoCopyNoParent="cmStoreUnexpectedNoCopyNoParent";
	public static final String codeStoreUnexpectedCreateObj="cmStoreUnexpectedCreateObj";
	public static final String codeStoreUnexpectedErrCacheCheckAccess="cmStoreUnexpectedErrCacheCheckAccess";
	public static final String codeStoreUnexpectedErrCacheCheckParent="cmStoreUnexpectedErrCacheCheckParent";
	public static final String codeStoreUnexpectedErrIsObjShortCut="cmStoreUnexpectedErrIsObjShortCut";
	public static final String codeStoreUnexpectedErrReadCache="cmStoreUnexpectedErrReadCache";
	public static final String codeStoreUnexpectedErrAquirePolicy="cmStoreUnexpectedErrAquirePolicy";
	public static final String codeCurrentDir = "cmCurrentDir";

	/**************************************************************************
	 * BEGIN Section SYS Error Codes
	 **************************************************************************/
 	public static final String E_SYSTEM_SECTION  = "SYS";

	/**
	 * getMessage substitutes this key when given a null errCode, so a null code still produces the
	 * general message, or MSG_NOT_FOUND=cmGeneralCMError if neither bundle has it. Keys in this
	 * SYS group count as server faults for isServerFault only when their English text carries SYS
	 * between its first two hyphens; the SYS tag above is compared ignoring case.
	 */
	public static final String codeGeneralCMError = "cmGeneralCMError";

	//CONFIG erros - system not configured properly
	public static final String codeCMHomeIs        = "cmCMHomeIs";
	public static final String codeStarting        = "cmStarting";                                           
	public static final String codeRootObjsCreated = "cmRootObjsCreated";                                    
	public static final String codeCMStarted       = "cmCMStarted";                                          
	/**
	 * Named codeNotRunning but holding cmStartFailed; the REQ-group field codeNotRunningTOP holds
	 * cmNotRunning.
	 */
	public static final String codeNotRunning      = "cmStartFailed";                                        
	public static final String codeCMStopped       = "cmCMStopped";                                          
	public static final String codeInitializePluginMgr = "cmInitializePluginMgr";                            
	public static final String codeLoadingPlugin  = "cmLoadingPlugin";                                       
	public static final String codeUpgradeCSTables = "cmUpgradeCSTables";                                     
	/**
	 * cmDataUpgradeFail, cmDataUpgradeError and cmDataUpgradeInfo (further down) are three
	 * separate entries.
	 */
	public static final String codeDataUpgradeFail = "cmDataUpgradeFail";                                     
	public static final String codeNoAccManUse      = "cmNoAccManUse";                                        
	public static final String codeNoAuthPolicies   = "cmNoAuthPolicies";                                     
	public static final String codeNotConfigured    = "cmNotConfigured";                                      
	public static final String codeExecuteCreateScript   = "cmExecuteCreateScript";                           
	public static final String codeExecuteCreateScriptResults = "cmExecuteCreateScriptResults";               
	public static final String codeLoadCSAPI 			= "cmLoadCSAPI";                                      
	public static final String codeInitLogging          =  "cmInitLogging";                                   
	public static final String codeLoggingTo            =  "cmLoggingTo";                                     
	public static final String codeInitReqManager        = "cmInitReqManager";                                
	public static final String codeConfigureDBParameter = "cmConfigureDBParameter";                           
	public static final String codeLoadAAALib           = "cmLoadAAALib";                                     
	public static final String codeInitAAA              = "cmInitAAA";                                        
	public static final String codeInitCS               = "cmInitCS";                               
	public static final String codeLoadAMFrom            = "cmLoadAMFrom";                                    
	public static final String codeProp             = "cmProp"; 
	public static final String codeWriteConfigFile      = "cmWriteConfigFile";                                
	public static final String codeFailDestroyPolicy     = "cmFailDestroyPolicy";                             
	public static final String codeRunScript            = "cmRunScript";                                      
	public static final String codeCreateCSTables       = "cmCreateCSTables";                                 
	public static final String codeLoadingCache  		= "cmLoadingCache";                                   
	public static final String codeLoadingWin32PerfJNI   = "cmLoadingWin32PerfJNI";                           
	public static final String codePassportIs            = "cmPassportIs"; 
	public static final String codeDatabaseVendor        = "cmDatabaseVendor";                                
	public static final String codeDatabaseVersion       = "cmDatabaseVersion";                               
	public static final String codeDriverVendor             = "cmDriverVendor";                               
	public static final String codeDriverVersion            = "cmDriverVersion";                              
	public static final String codeConnectedToDB            = "cmConnectedToDB";                              
	public static final String codeConnectedAs              = "cmConnectedAs"; 
	public static final String codeErrUpdateProp           = "cmErrUpdateProp";                                
	public static final String codeErrCommitMoveOp        = "cmErrCommitMoveOp";
	public static final String codeErrCommitCopyOp       = "cmErrCommitCopyOp";	
	public static final String codeErrDelPolicy          = "cmErrDelPolicy"; 
	public static final String codeInterrupted           = "cmInterrupted"; 
	public static final String codeNoCurrentUser           = "cmNoCurrentUser"; 
	public static final String codeNoReadPolicy           = "cmNoReadPolicy"; 
	public static final String codeUnknownUser           = "cmUnknownUser"; 
	public static final String codeEndSession           = "cmEndSession"; 
	public static final String codeEndSessionCount           = "cmEndSessionCount"; 
	public static final String codeBadSecurityID           = "cmBadSecurityID"; 
	public static final String codeInvalidSystemParameter           = "cmInvalidSystemParameter"; 
	public static final String codeSystemParameterIgnored           = "cmSystemParameterIgnored"; 
	public static final String codeBadConfigParm           = "cmBadConfigParm"; 
	public static final String codeDeletedOldSessions           = "cmDeletedOldSessions"; 
	public static final String codeDatabaseClientCS      = "cmDatabaseClientCS";
	public static final String codeDatabaseDbCS      = "cmDatabaseDbCS";
	public static final String codeDatabaseClientCSFatal   = "cmDatabaseClientCSFatal";
	public static final String codeDatabaseDbCSFatal    = "cmDatabaseDbCSFatal";
	public static final String codeDatabaseDbCP       = "cmDatabaseDbCP";
	public static final String codeDatabaseDbCPFatal    = "cmDatabaseDbCPFatal";
	public static final String codeUnexpectedQueryFailure = "cmUnexpectedQueryFailure";
	public static final String codeUnexpectedResultProcessingFailure = "cmUnexpectedResultProcessingFailure"; 
	public static final String codeUnexpectedTransactionFailure = "cmUnexpectedTransactionFailure";
	public static final String codeBadCAMResult         = "cmBadCAMResult";                             
	public static final String codeBadCAMResultWithDoc  = "cmBadCAMResultWithDoc";                      
	public static final String cmCacheInitComplete    = "cmCacheInitComplete";                     
	public static final String codeInitCAMFactoryFailed  = "cmInitCAMFactoryFailed";                    
	public static final String codeErrorTrusted      = "cmErrorTrusted";                          
	public static final String codeErrorTrustedId   = "cmErrorTrustedId";                        
	public static final String codeErrorInitialObjectPolicy = "cmErrorInitialObjectPolicy";              
	public static final String codeErrorInitializeNamespaces = "cmErrorInitializeNamespaces";            
	public static final String codeNamespaceWasAdded     = "cmNamespaceWasAdded";                       
	public static final String codeNamespaceWasDeleted   = "cmNamespaceWasDeleted";                     
	public static final String codeNamespaceWasDeletedFromConf = "cmNamespaceWasDeletedFromConf";       
	public static final String codeReconfigCAMFailed          = "cmReconfigCAMFailed";                  
	public static final String codeReconfig                   = "cmReconfig"; 
	public static final String codeMakeDeployDirFailed1        = "cmMakeDeployDirFailed"; 
	public static final String codeStartingSelf                = "cmStartingSelf";
	public static final String cmAuditAccessFiltersLoaded       = "cmAuditAccessFiltersLoaded";
	public static final String cmErrorLoadingAuditAccessFilters = "cmErrorLoadingAuditAccessFilters";
	public static final String cmUnresolvedClassGroup           = "cmUnresolvedClassGroup";
	public static final String cmErrorLoggingDefaultMeasure     = "cmErrorLoggingDefaultMeasure";
	public static final String codeStartingRejectRequest        = "cmStartingRejectRequest";
	public static final String cmMissingTempFolder              = "cmMissingTempFolder";
	/**
	 * The key is cmMissingLogsFolder, with an s that the field name lacks.
	 */
	public static final String cmMissingLogFolder               = "cmMissingLogsFolder";
	public static final String cmMissingConfigurationFolder     = "cmMissingConfigurationFolder";
	public static final String codeUnsupportedCaseSensitivity   = "cmUnsupportedCaseSensitivity";
	public static final String codeUnsupportedCharacterSet      = "cmUnsupportedCharacterSet";
	public static final String codeDatabaseCollation            = "cmDatabaseCollation";
	public static final String codeDatabaseCollationFatal       = "cmDatabaseCollationFatal";
	
	
	public static final String cmDeployQueryDetailMatchFailed          = "cmDeployQueryDetailMatchFailed" ;
	public static final String cmDeployDetailParentMissing			   = "cmDeployDetailParentMissing" ;
	public static final String cmDeployDetailParentFailed			   = "cmDeployDetailParentFailed" ;
    public static final String codeLockWaitExceeded      ="cmLockWaitExceeded";
    public static final String codeLockExecuteExceeded      ="cmLockExecuteExceeded";
    /**
     * The key cmStandByMode is distinct from cmInStandByMode in the earlier block.
     */
    public static final String codeStandByMode      ="cmStandByMode";
    public static final String codeBadCAMPropValue           = "cmBadCAMPropValue";
    public static final String codeStoreDataException       = "cmStoreDataException";
    public static final String codeStringTruncationException = "cmStringTruncationException";
    public static final String cmNoParent = "cmNoParent" ;
    public static final String codeFailedNegotiate      = "cmFailedNegotiate";
    public static final String codeDatabaseTimeout      = "cmDatabaseTimeout";
    public static final String codeErrGetActiveCM = "cmErrGetActiveCM";
    public static final String codeSqlServerWinAuthError = "cmSqlServerWinAuthError";
    public static final String codeFailedActivate = "cmFailedActivate";
    public static final String codeCannotUpgradeInStandByMode = "cmCannotUpgradeInStandByMode";
    public static final String codeCannotNotifyCMActive = "cmCannotNotifyCMActive";
    public static final String codeFailedToReadActiveCMURI = "cmFailedToReadActiveCMURI";
    public static final String codeCMRunningActive = "cmCMRunningActive";
    public static final String codeCMRunningStandby = "cmCMRunningStandby";
    public static final String codeFailedUpdateDeployStatus = "cmFailedUpdateDeployStatus";
    public static final String codeFailedQueryDeployStatus = "cmFailedQueryDeployStatus";
    public static final String codeMissingDeployHistory = "cmMissingDeployHistory";
    public static final String codeFailedToRollbackUpdate = "cmFailedToRollbackUpdate";
    public static final String codeUnsupportedDBOption = "cmUnsupportedDBOption";
    public static final String codeBadSecurityReferenceFromArchive = "cmBadSecurityReferenceFromArchive";
	/**
	 * The key cmExecutionTimeout differs in case from the field name's TimeOut; only the value has
	 * to match the case-sensitive bundle key.
	 */
	public static final String cmExecutionTimeOut = "cmExecutionTimeout";
	public static final String cmCancel = "cmCancel";
	public static final String cmLongRunningRequest = "cmLongRunningRequest";
	public static final String cmFailedSelectReferenceTables = "cmFailedSelectReferenceTables";
	public static final String cmFailedExecuteMaintenanceTask = "cmFailedExecuteMaintenanceTask";
	public static final String cmFailedCleanDeletedObjects = "cmFailedCleanDeletedObjects";
	public static final String codeFailedToParseXMLString = "cmFailedToParseXMLString";
	/**
	 * Separate from cmRetryRequestOnDeadlock further down; each is looked up independently.
	 */
	public static final String codeDatabaseDeadlock ="cmDatabaseDeadlock";
	public static final String cmErrIncompleteDbInit     = "cmErrIncompleteDbInit";
	public static final String codeErrInitAxisService    = "cmErrInitAxisService";
	public static final String codeMissingPluginInfo     = "cmMissingPluginInfo";
	public static final String codeFailedToUpgradeProperty = "cmFailedToUpgradeProperty";
	public static final String codeFailedToUpgradeObject   = "cmFailedToUpgradeObject";
	public static final String codeDataUpgradeError = "cmDataUpgradeError";
	public static final String codeDataUpgradeInfo  = "cmDataUpgradeInfo";
	public static final String codeBadPropAttachment     = "cmBadPropAttachment";
	public static final String codeFailedToCreateAttachment    = "cmFailedToCreateAttachment";
	public static final String codePluginMessage    = "cmPluginMessage";

	public static final String cmCheckingCSConsistency = "cmCheckingCSConsistency";
	public static final String cmInconsistentCMID = "cmInconsistentCMID";
	public static final String cmCannotUpgradeInconsistentCS = "cmCannotUpgradeInconsistentCS";
	public static final String cmInconsistentCSInfo = "cmInconsistentCSInfo";
	public static final String cmFixedInconsistentCS = "cmFixedInconsistentCS";
	public static final String cmFixedInconsistentCMID = "cmFixedInconsistentCMID";
	public static final String codeDatabaseNotConfigured    = "cmDatabaseNotConfigured";
	
	public static final String codeUserIDEmpty = "cmUserIDEmpty";
	
	public static final String cmFoundMissingCMIDs = "cmFoundMissingCMIDs";
	public static final String cmFoundJunkRows = "cmFoundJunkRows";
	public static final String cmFoundMissingRows = "cmFoundMissingRows";
	public static final String cmFoundJunkRowsInTable = "cmFoundJunkRowsInTable";
	public static final String cmFoundMissingRowInTable = "cmFoundMissingRowInTable";
	public static final String cmFoundCMIDsInTableNotInCMOBJS = "cmFoundCMIDsInTableNotInCMOBJS";
	public static final String cmFoundCircularCMIDs = "cmFoundCircularCMIDs";
	public static final String cmFoundCircularCMIDsInCache = "cmFoundCircularCMIDsInCache";
	public static final String cmFoundInvalidData = "cmFoundInvalidData";
	public static final String cmFoundNullData = "cmFoundNullData";
	public static final String cmFoundDuplicateData = "cmFoundDuplicateData";
	public static final String cmFixedMissingCMIDsInCMOBJS = "cmFixedMissingCMIDsInCMOBJS";
	public static final String cmFixedJunkRowsInTable = "cmFixedJunkRowsInTable";
	public static final String cmFixedJunkRows = "cmFixedJunkRows";
	public static final String cmFixedMissingRowsInTable = "cmFixedMissingRowsInTable";
	public static final String cmFixedMissingRows = "cmFixedMissingRows";
	public static final String cmFixedNullStoreID = "cmFixedNullStoreID";
	public static final String cmFixedTotalNullStoreIDs = "cmFixedTotalNullStoreIDs";
	public static final String cmFixedDuplicateStoreID = "cmFixedDuplicateStoreID";
	public static final String cmFixedTotalDuplicateStoreIDs = "cmFixedTotalDuplicateStoreIDs";
	public static final String cmFoundInconsistentCS = "cmFoundInconsistentCS";
	public static final String cmConsistentCS = "cmConsistentCS";
	public static final String cmConsistencyCheckStart = "cmConsistencyCheckStart";
	public static final String cmConsistencyCheckEnd = "cmConsistencyCheckEnd";
	public static final String cmRepairedNamePrefix = "cmRepairedNamePrefix";
	/**
	 * cmInconsistentCS, cmInconsistentCSInfo and cmFoundInconsistentCS are three keys with
	 * separate entries.
	 */
	public static final String cmInconsistentCS = "cmInconsistentCS";
	
	public static final String cmRetryRequestOnDeadlock = "cmRetryRequestOnDeadlock";
	public static final String cmDeploymentProgressImport = "cmDeploymentProgressImport";
	public static final String cmDeploymentProgressExport = "cmDeploymentProgressExport";
	/**
	 * Distinct from cmFailedToReadAcquiredLobProperty in the REQ group.
	 */
	public static final String cmFailedToReadAcquiredProperty = "cmFailedToReadAcquiredProperty";
	public static final String cmErrQueryMembership = "cmErrQueryMembership";
	public static final String cmErrInsertingIntoTemporaryTable = "cmErrInsertingIntoTemporaryTable";
	public static final String cmFailedToGetUserIdentity = "cmFailedToGetUserIdentity";
	public static final String cmFailedToCreateMessageDigest = "cmFailedToCreateMessageDigest";
	public static final String cmErrEMSSynchronization = "cmErrEMSSynchronization";
	public static final String cmLoadingSubscriptionFile = "cmLoadingSubscriptionFile";

	public static final String cmDeferedInitActionStart = "cmDeferedInitActionStart";
	public static final String cmDeferedInitActionEnd = "cmDeferedInitActionEnd";
	public static final String cmFailedToLoadUserCapabilityPoliciesCache = "cmFailedToLoadUserCapabilityPoliciesCache";
	public static final String cmFailedToInitializePropertyHandler = "cmFailedToInitializePropertyHandler";
	public static final String cmRequiresRestartToCompleteUpgrade = "cmRequiresRestartToCompleteUpgrade"; 
	public static final String cmCacheNullValueForMLEntry = "cmCacheNullValueForMLEntry"; 
	public static final String cmInvalidTenantContainmentOnStartup = "cmInvalidTenantContainmentOnStartup"; 
	public static final String cmFoundInvalidTenantContainment = "cmFoundInvalidTenantContainment"; 
	public static final String cmInvalidTenantHierarchy = "cmInvalidTenantHierarchy"; 
	public static final String cmRepairedTenantHierarchy = "cmRepairedTenantHierarchy"; 
	public static final String cmRepairInvalidTenantContainmentUpdate = "cmRepairInvalidTenantContainmentUpdate"; 
	
	
	
	// **** Begin file i/o erros
	public static final String fileWriteError = "fileWriteError";

	/**
	 * Another key without the cm prefix; getMessage resolves it like any other.
	 */
	public static final String csUtilizationSavedTo = "csUtilizationSavedTo";
	
	
	// **** Background Tasks Error CODES : BEGIN 
		
		public static final String codeErrorParsingTaskConfig = "cmErrorParsingTaskConfig";
		/**
		 * The background-task keys are indented one level deeper than the rest, but they are
		 * ordinary static fields of the same class.
		 */
		public static final String cmErrorInvalidThreadPoolSize = "cmErrorInvalidThreadPoolSize";
		public static final String cmErrorTaskDoesNotExist = "cmErrorTaskDoesNotExist";
		public static final String cmErrorTaskNameNotUnique = "cmErrorTaskNameNotUnique";
		public static final String cmErrorTaskNameDoesNotMatchFileName = "cmErrorTaskNameDoesNotMatchFileName";
		public static final String cmErrorTaskConfigFileNotFound = "cmErrorTaskConfigFileNotFound";
		public static final String cmErrorIllegalTaskRestartTime= "cmErrorIllegalTaskRestartTime";
		public static final String cmErrorTasksManagerNotStarted = "cmErrorTasksManagerNotStarted";
		public static final String cmErrorTasksManagerAlreadyStarted = "cmErrorTasksManagerAlreadyStarted";
		public static final String cmErrorQueuesManagerNotStarted = "cmErrorQueuesManagerNotStarted";
		public static final String cmErrorQueuesManagerAlreadyStarted = "cmErrorQueuesManagerAlreadyStarted";
		public static final String cmErrorInitializeTask = "cmErrorInitializeTask";
		public static final String cmBackgroundTaskStarted ="cmBackgroundTaskStarted";
		public static final String cmBackgroundTaskCompleted = "cmBackgroundTaskCompleted"; 
		public static final String cmInvalidBackgroundPeriod = "cmInvalidBackgroundPeriod";
		public static final String cmOverlappingBackgroundPeriod = "cmOverlappingBackgroundPeriod";
		public static final String cmErrorQueueDoesNotExist ="cmErrorQueueDoesNotExist";
		public static final String cmErrorWorkFlowDoesNotExist  ="cmErrorWorkFlowDoesNotExist";
		public static final String cmQueueNameNotUnique = "cmQueueNameNotUnique";
		public static final String cmErrorQueuesWorkFlowNameNotUnique = "cmErrorQueuesWorkFlowNameNotUnique";
		public static final String cmErrorQueueNotDefined = "cmErrorQueueNotDefined";
		public static final String cmErrorDuplicateFlowElement = "cmErrorDuplicateFlowElement";
		public static final String cmErrorQueueOperationFailure = "cmErrorQueueOperationFailure";
		public static final String cmErrorQueueTableIsNotConfigured = "cmErrorQueueTableIsNotConfigured";

		// **** tenant updates
		public static final String cmInvalidTenantID = "cmInvalidTenantID";
		public static final String cmInvalidDeploymentOptionCombination = "cmInvalidDeploymentOptionCombination";

		public static final String cmImportTenantIDConflict = "cmImportTenantIDConflict";
		public static final String cmImportInvalidTenantContainmentOnObject = "cmImportInvalidTenantContainmentOnObject";
		

		public static final String cmBackgroundTaskUnableConnect = "cmBackgroundTaskUnableConnect";

		public static final String cmTenantCreated	= "cmTenantCreated" ;
		public static final String cmArchiveContainedRestrictedTenants = "cmArchiveContainedRestrictedTenants" ;
		public static final String cmTenantObjectNotCreated = "cmTenantObjectNotCreated" ;
		public static final String cmGeneralPluginMessage = "cmGeneralPluginMessage" ;
		
		public static final String cmUpdateInitialContentNamesSucceeded = "cmUpdateInitialContentNamesSucceeded";
		public static final String cmUpdateInitialContentNamesMessages = "cmUpdateInitialContentNamesMessages";

		public static final String cmUnknownPassportId  = "cmUnknownPassportId" ;	
		
		// initial Index
		public static final String cmIndexInitialSyncResults = "cmIndexInitialSyncResults";
		public static final String cmIndexInfo = "cmIndexInfo";
		public static final String cmIndexNotificationInfo = "cmIndexNotificationInfo";
		public static final String cmIndexPerserved = "cmIndexPerserved";
		public static final String cmIndexRecreation = "cmIndexRecreation";
		public static final String cmIndexDeleted = "cmIndexDeleted";
		public static final String cmIndexCreated = "cmIndexCreated";
		public static final String cmIndexingObjects = "cmIndexingObjects";
		public static final String cmBackgroundIndexTaskStarted = "cmBackgroundIndexTaskStarted";
		public static final String cmCrawlerTaskStarted = "cmCrawlerTaskStarted";
		public static final String cmSynchromeshTaskStarted = "cmSynchromeshTaskStarted";
		
		public static final String cmFailCreateTrustToken = "cmFailCreateTrustToken" ;
		public static final String cmReIndexInfo = "cmReIndexInfo";
        

 	/**************************************************************************
	 * BEGIN Section HDR Error Codes
	 **************************************************************************/
 	public static final String E_HEADER_SECTION  = "HDR";
  	/**
  	 * A message text written as CM-HDR- followed by a number would make getSection return HDR;
  	 * isServerFault does not treat HDR as a server fault, so an exception with such a code counts
  	 * as one only through its nested exception.
  	 */
  	public static final String codeCAMRequired = "cmCAMRequired";
 	public static final String codeHeaderContentRequired = "cmHeaderContentRequired";
 	public static final String codeInvalidPassport = "cmInvalidPassport";
 	public static final String codeBiBusHeaderRequired = "cmBiBusHeaderRequired";
 	public static final String 	codeSOAPHeaderRequired = "cmSOAPHeaderRequired" ;


 	public static final String codeAuthenticateTCNotTrusted = "cmAuthenticateTCNotTrusted";
 	public static final String codeAuthenticateTCNullReference = "cmAuthenticateTCNullReference";
 	public static final String codeAuthenticateTCInvalidReference = "cmAuthenticateTCInvalidReference";
 	public static final String codeAuthenticateTCUnexpectedFault = "cmAuthenticateTCUnexpectedFault";
 	public static final String codeAuthenticateTCInvalidSelection = "cmAuthenticateTCInvalidSelection";


	/**************************************************************************
	 * User specific issues Section CAM
	 **************************************************************************/
 	public static final String  E_CAM_SECTION         		 = "CAM";
	/**
	 * Codes whose English text carries the CAM section are not server faults to isServerFault
	 * unless a nested exception is.
	 */
	public static final String  codeNoCAMLogin			     = "cmNoCAMLogin";
 	public static final String codeNoAuthenticate		     = "cmNoAuthenticate";
 	public static final String codeLoginFailed               = "cmLoginFailed";
 	public static final String codeAuthenticateFailed        = "cmAuthenticateFailed";
 	public static final String codeCAMReAuthenticate         = "cmCAMReAuthenticate";

	/**************************************************************************
	 * Section CFG
	 **************************************************************************/
 	public static final String E_CONFIG_SECTION = "CFG";

    /**
     * As with HDR and CAM, a CFG section in the message text does not make isServerFault return
     * true.
     */
    public static final String codeConfigurationRequired = "cmConfigurationRequired";
    public static final String codeUserInputRequired = "cmUserInputRequired";
    public static final String codeNoDBType = "cmNoDBType";
    public static final String codeNoDBInfo = "cmNoDBInfo";                    
    public static final String codeCMNotConfigured = "cmCMNotConfigured";
    /**
     * The key cmbadConfFile starts with a lowercase b, and the bundle key must match that case
     * exactly.
     */
    public static final String codebadConfFile1 = "cmbadConfFile";
    public static final String codeNoConfigScript1 = "cmNoConfigScript";
    public static final String codeBadCreateScript2 = "cmBadCreateScript";
    public static final String codeBadInitScript = "cmBadInitScript";
    public static final String codeNoConfigFile1 = "cmNoConfigFile";
    public static final String codeWrongConfigFile1 = "cmWrongConfigFile";    
    public static final String codeBadConfigFile1 = "cmBadConfigFile";
    public static final String codeBadRootObj1 = "cmBadRootObj";
    public static final String codeCryptoInitFailed = "cmCryptoInitFailed";
    public static final String codeIPFConfigNoFile1 = "cmIPFConfigNoFile";
    public static final String codeBadCSVersion = "cmBadCSVersion";
    public static final String codeNoCMScriptFile1 = "cmNoCMScriptFile";
    public static final String codeBadCMScript1 = "cmBadCMScript";
    public static final String codeNoUpgradeScript = "cmNoUpgradeScript";
    public static final String codeErrSetVersion = "cmErrSetVersion";
    public static final String codeVersionMissing1 = "cmVersionMissing";
    public static final String codeBadVersion2 = "cmBadVersion";
    public static final String codeNoVersion = "cmNoVersion";
    public static final String codeErrInitialized = "cmErrInitialized";
	public static final String codeNoCSInitScript1 = "cmNoCSInitScript";  
	public static final String codeErrAddRoot   = "cmErrAddRoot";
	public static final String codeMissingCSParm1 = "cmMissingCSParm";
	public static final String codeBadDBType1 = "cmBadDBType";
	public static final String codeErrCSDriver1 = "cmErrCSDriver";
	public static final String codeNoCSConnectStr = "cmNoCSConnectStr";
	public static final String codeNoCSConnect1 = "cmNoCSConnect";
	public static final String codeNoCSConnectDerby = "cmNoCSConnectDerby";
	public static final String codeMissCSInfo = "cmMissCSInfo";
	public static final String codeErrReadCSParm = "cmErrReadCSParm";
	public static final String codeNoPropDefs = "cmNoPropDefs";
	public static final String codeNoClassDefs = "cmNoClassDefs";
	public static final String codeNoInitQueryStrs = "cmNoInitQueryStrs";
	public static final String codeNoConnectPool = "cmNoConnectPool";
    public static final String codeNoTableColumnInfo3   = "cmNoTableColumnInfo";
    public static final String codeErrClassField  = "cmErrClassField";
    public static final String codeMissingClassField1 = "cmMissingClassField";
    public static final String codeMissingClass1 = "cmMissingClass";
	public static final String codeErrSetClass  = "cmErrSetClass";
	public static final String codeMissingPropField1 = "cmMissingPropField";
 	public static final String codeMissingProp1 = "cmMissingProp";
 	public static final String codeErrCacheOnLoad   = "cmErrCacheOnLoad";
	public static final String codeNoCache = "cmNoCache";
	public static final String codeNoMigrateMissingParm1 = "cmNoMigrateMissingParm";
	public static final String codeNoMigrateData = "cmNoMigrateData";
	public static final String codeCryptoWriteFailed = "cmCryptoWriteFailed";
	public static final String codeNoScurityFolders = "cmNoScurityFolders";
	public static final String codeErrLoadingCSAPI = "cmErrLoadingCSAPI";
	public static final String codeErrCMHome1  = "cmErrCMHome";
	public static final String codeErrLogging      = "cmErrLogging";
	public static final String codeErrLoadCrypto  = "cmErrLoadCrypto";
	public static final String codeErrLoadParms = "cmErrLoadParms";
	public static final String codeErrInitReqMan = "cmErrInitReqMan";                                           
	public static final String codeErrAccManLoad                   = "cmErrAccManLoad";                       
	public static final String codeErrAccManInit                   = "cmErrAccManInit";                       
	public static final String codeErrPluginMgrInit                = "cmErrPluginMgrInit"; 
	public static final String codeErrParsingPluginDesc			   = "cmErrParsingPluginDesc";
	public static final String codeErrInitContentStore             = "cmErrInitContentStore";                 
	public static final String codeErrCreateBaseObj                = "cmErrCreateBaseObj";                    
	public static final String codeErrExeInit                      = "cmErrExeInit";                          
	public static final String codeNoAccManConfigFile      = "cmNoAccManConfigFile"; 
	public static final String codeNoNoUsers                        = "cmNoNoUsers";                          
	public static final String codeErrAddUsersPolicy                = "cmErrAddUsersPolicy";                  
	public static final String codeNoIndicationsConfigFile1         = "cmNoIndicationsConfigFile";            
	public static final String codeLoadAMFromFailed                 = "cmLoadAMFromFailed";                   
	public static final String codeNoDepolymentFolder1              = "cmNoDepolymentFolder"; 
	public static final String codeInitIndications1             = "cmInitIndications";                     
	public static final String codeIPFCategory2                = "cmIPFCategory";
	public static final String codeConfigDatabaseError          = "cmConfigDatabaseError";
	public static final String codeConfigInfoError              = "cmConfigInfoError";
	public static final String codeStartupFileNotFound          = "cmStartupFileNotFound";
	public static final String codeStartupFileEmpty             = "cmStartupFileEmpty";
	public static final String codeStartupFileParseError        = "cmStartupFileParseError";
	public static final String codeStartupFileViolation	        = "cmStartupFileViolation";
	public static final String codeRuntimeDocParseError	        = "cmRuntimeDocParseError";
	public static final String codeInitAPIWarning               = "cmInitAPIWarning";
	/**
	 * Separate from cmUnexpectedError in the REQ group; the two resolve to different entries.
	 */
	public static final String codeUnknownException             = "cmUnknownException";
	public static final String codeStartSDSReplicator    		= "cmStartSDSReplicator";
	public static final String cmFailToSyncSearchIndex     = "cmFailToSyncSearchIndex";
    public static final String cmFailToStartSynchromeshTask = "cmFailToStartSynchromeshTask"; 
	public static final String cmSearchNotificationQueueIsFull = "cmSearchNotificationQueueIsFull";
	public static final String cmSynchromeshNotificationQueueIsFull = "cmSynchromeshNotificationQueueIsFull";
	public static final String cmFailedToBuildIndexTree = "cmFailedToBuildIndexTree";
    public static final String cmNoSearchIndexSerializer = "cmNoSearchIndexSerializer";
    public static final String cmErrConfig          = "cmErrConfig";                     
	public static final String codeErrInvalidPropertyDef    = "cmErrInvalidPropertyDef";
	public static final String codeFailedToLockDB    = "cmFailedToLockDB";
	/**
	 * The key cmSybaseIncorrectDB does not share the field's name.
	 */
	public static final String cmSybaseConfigError = "cmSybaseIncorrectDB";  
	public static final String cmUnknownEdition = "cmUnknownEdition";
    public static final String codeLoadLibraryUnsatisifedLink2				= "cmLoadLibraryUnsatisifedLink";
    public static final String codeLoadLibrarySecurityError2				= "cmLoadLibrarySecurityError";
	
	public static final String codeDeleteUsersFailed				 = "cmDeleteUsersFailed";
	
	
	
	public static final String codeIPFConfigFailed				 = "cmIPFConfigFailed";
	
	
	public static final String codeErrScheduleReplication				 = "cmErrScheduleReplication";

	public static final String codeFailedToParseLocaleInfo = "cmFailedToParseLocaleInfo";
	public static final String codeFailedToLoadLocaleInfo = "cmFailedToLoadLocaleInfo";
	public static final String codePropDefHasNoType = "cmPropDefHasNoType";
	public static final String codePropDefHasNoColumn = "cmPropDefHasNoColumn";
	public static final String codePropDefHasNoTable = "cmPropDefHasNoTable";
	public static final String codePropDefInvalidColumnData = "cmPropDefInvalidColumnData";

	public static final String codeMissingCMURLs = "cmMissingCMURLs";
	public static final String codeInvalidCMURLs = "cmInvalidCMURLs";
	public static final String codeMissingLocalCMURL = "cmMissingLocalCMURL";
	public static final String codeInvalidContentManagerURI = "cmInvalidContentManagerURI";

	public static final String codeBadNSConfigured = "cmBadNSConfigured";
	/**
	 * The 2 is part of this key; cmBadNSConfigured and cmBadNSConfigured2 are separate entries.
	 */
	public static final String codeBadNSConfigured2 = "cmBadNSConfigured2";

	public static final String codeFailedToDeleteFile = "cmFailedToDeleteFile";
	public static final String codeErrMissingResourceFiles = "cmErrMissingResourceFiles";

	public static final String codeFailedInitialContentUpdate = "cmFailedInitialContentUpdate";
	public static final String codeErrVerifyDBConfiguration = "cmErrVerifyDBConfiguration";
	public static final String codeErrLoadingPlugin = "cmErrLoadingPlugin";
	public static final String codeErrUnknownPluginType = "cmErrUnknownPluginType";
	public static final String codeErrInitPlugin = "cmErrInitPlugin";
	public static final String codeErrRoutingTableBadEntry = "cmErrRoutingTableBadEntry";
	public static final String codeErrRoutingTableBadTable = "cmErrRoutingTableBadTable";

	// Derby Specific configuration and upgrade errors
	public static final String codeBadNSIDCase1					= "cmBadNSIDCase1";
	/**
	 * cmBadNSIDCase1 and cmBadNSIDCase2 keep their digits in the keys.
	 */
	public static final String codeBadNSIDCase2					= "cmBadNSIDCase2";
	public static final String codeWrongDerbyFuncVer			= "cmWrongDerbyFuncVer";
	public static final String codeDerbyFuncNotInstalled		= "cmDerbyFuncNotInstalled";
	public static final String codeDerbyFuncVersionMissing		= "cmDerbyFuncVersionMissing";
	// File system repository
	public static final String codeInvalidFileScheme		= "cmInvalidFileScheme";
	public static final String codeInvalidFilePath			= "cmInvalidFilePath";
	public static final String codeArchiveRootNotSet		= "cmArchiveRootNotSet";	
	
	public static final String cmErrParsingSubscriptionDesc = "cmErrParsingSubscriptionDesc";
	public static final String cmErrLoadingNotificationImpl = "cmErrLoadingNotificationImpl";
	public static final String cmNoSubscriptions = "cmNoSubscriptions";
	public static final String cmInitializeSubscriptionMgr = "cmInitializeSubscriptionMgr";
	public static final String cmNotificationObserverAdded = "cmNotificationObserverAdded";
	public static final String cmNotificationObserverRemoved = "cmNotificationObserverRemoved";
	public static final String cmNotificationObserverDoesntExist = "cmNotificationObserverDoesntExist";
	public static final String cmExpectedAttributeMissing = "cmExpectedAttributeMissing";
	public static final String cmInvalidObjectClass = "cmInvalidObjectClass";
	public static final String cmInvalidOperation = "cmInvalidOperation";

	// cryptography specific errors
	public static final String cmCAMCryptoInitFailed = "cmCAMCryptoInitFailed";
	public static final String cmUnableToLoadAdvancedProperies = "cmUnableToLoadAdvancedProperies";
	
	//for connections
	public static final String cmNoRepositoryConnection = "cmNoRepositoryConnection";
	public static final String cmErrParsingRepositoryConnectionDesc = "cmErrParsingRepositoryConnectionDesc";
		
	public static final String cmInvalidAliasRoot = "cmInvalidAliasRoot";
	public static final String cmMissingAliasRootName = "cmMissingAliasRootName";
	public static final String cmMissingAliasRootURIs = "cmMissingAliasRootURIs";
	public static final String cmInvalidAliasRootWindowsURI = "cmInvalidAliasRootWindowsURI";
	public static final String cmInvalidAliasRootUnixURI = "cmInvalidAliasRootUnixURI";
	public static final String cmAliasRootsNotConfigured = "cmAliasRootsNotConfigured";

	
	public static final String cmObjectInvalidName = "cmObjectInvalidName";
	
   	public static final String	codeRequestSoap	      				= "cmRequestSoap";
   	public static final String	codeResponseSoap   					= "cmResponseSoap";
	public static final String	codeRequestNoLength 				= "cmRequestNoLength";
	public static final String	cmRequestMIME 						= "cmRequestMIME";
	public static final String	cmResponsetMIME 					= "cmResponsetMIME";

	public static final String cmErrorsWhileRemovingPassword = "cmErrorsWhileRemovingPassword";

	public static final String codeCMAPIRequest               = "cmCMAPIRequest";
	public static final String codeCMAPIResponse              = "cmCMAPIResponse";
	public static final String codeSDSRequest                 = "cmSDSRequest";
	public static final String codeSDSResponse                = "cmSDSResponse";
	  
	public static final String codeSQLExecute				  = "cmSQLExecute";	
	public static final String codeSQLConnectionOp            = "cmSQLConnectionOp";
	public static final String codeSQLConnectionException      = "cmSQLConnectionException";

	public static final String cmExecuteQuery = "cmExecuteQuery";
	public static final String cmExecuteQueryWithStartObjects = "cmExecuteQueryWithStartObjects";
	public static final String cmGetPolicies = "cmGetPolicies";
	public static final String cmGetAccmanInfo = "cmGetAccmanInfo";
	public static final String cmIsCurrentUserOwner = "cmIsCurrentUserOwner";
	
	// locking error
	public static final String codeLocksDenied	= "cmLocksDenied";
	
	// Lock Manager operations
	public static final String codeLockManagerLockQuery	            = "cmLockManagerLockQuery";
    public static final String codeLockManagerLockAdd				= "cmLockManagerLockAdd";
    public static final String codeLockManagerLockAddReplace		= "cmLockManagerLockAddReplace";
    public static final String codeLockManagerLockUpdate			= "cmLockManagerLockUpdate";
    public static final String codeLockManagerLockUpdateRename	    = "cmLockManagerLockUpdateRename";
    public static final String codeLockManagerLockDelete			= "cmLockManagerLockDelete";
    public static final String codeLockManagerLockCopySrc			= "cmLockManagerLockCopySrc";
    public static final String codeLockManagerLockCopyDest		    = "cmLockManagerLockCopyDest";
    public static final String codeLockManagerLockMoveSrc			= "cmLockManagerLockMoveSrc";
    public static final String codeLockManagerLockMoveDest		    = "cmLockManagerLockMoveDest";
    public static final String codeLockManagerLockSecurityRef		= "cmLockManagerLockSecurityRef";
    public static final String codeLockManagerLockRelease			= "cmLockManagerLockRelease";
    public static final String codeLockManagerSuspendingThread		= "cmLockManagerSuspendingThread";
    public static final String codeLockManagerResumingThread		= "cmLockManagerResumingThread";
    public static final String codeLockManagerNotifyThread		    = "cmLockManagerNotifyThread";
    public static final String codeLockManagerSchedulerState		= "cmLockManagerSchedulerState";
    public static final String codeBadLockManagerState              = "cmBadLockManagerState";	
	public static final String codeDeployExportFile = "cmDeployExportFile" ;
	public static final String codeDeployImportFile = "cmDeployImportFile" ;
	public static final String codeDeployAddHistory = "cmDeployAddHistory" ;
	public static final String codeDeployAddHistoryDetail = "cmDeployAddHistoryDetail" ;
	public static final String codeDeployUpdateHistory = "cmDeployUpdateHistory" ;
    public static final String cmDeployTreeBasedExportOff = "cmDeployTreeBasedExportOff";  
	
    public static final String codePerfCMRequestDuration = "cmPerfCMRequestDuration"; 
    public static final String codePerfCMOperationDuration = "cmPerfCMOperationDuration"; 
    
	// Account management resources
	public static final String  cmInitAnonymous = "cmInitAnonymous" ;
	public static final String cmInitAuthors= "cmInitAuthors" ;
	public static final String cmInitEveryone = "cmInitEveryone" ;
	public static final String cmInitAllAuthenticatedUsers = "cmInitAllAuthenticatedUsers" ;
	public static final String cmInitSystemAdministrators = "cmInitSystemAdministrators" ;
	public static final String cmInitServerAdministrators = "cmInitServerAdministrators" ;
	public static final String cmInitDirectoryAdministrators = "cmInitDirectoryAdministrators" ;
	public static final String cmInitReportAdministrators = "cmInitReportAdministrators" ;
	public static final String cmInitQueryUsers = "cmInitQueryUsers" ;
	public static final String cmInitConsumers = "cmInitConsumers" ;
	public static final String cmNameCredential = "cmNameCredential" ;
	public static final String cmInvalidAdvancedSetting = "cmInvalidAdvancedSetting" ;
	public static final String cmInvalidValueForAdvancedSetting = "cmInvalidValueForAdvancedSetting" ;
	public static final String cmCorruptedScheduleSpecification = "cmCorruptedScheduleSpecification" ;
	public static final String cmAxisValidationON = "cmAxisValidationON" ;
	public static final String cmInvalidValueForAdvancedConfigProp = "cmInvalidValueForAdvancedConfigProp" ;
	public static final String cmNotAuthenticatedToTheNamespace  = "cmNotAuthenticatedToTheNamespace" ;
	public static final String cmNotAuthenticatedAll  = "cmNotAuthenticatedAll" ;
	public static final String cmFailedAddHistoryDetail = "cmFailedAddHistoryDetail" ;
	public static final String cmProxyObjDeleted = "cmProxyObjDeleted" ;
	public static final String cmProxyObjObsolete = "cmProxyObjObsolete" ;
	public static final String cmProxyUnknownName = "cmProxyUnknownName" ;
	public static final String cmProxyObjNotDeleted = "cmProxyObjNotDeleted" ;
	public static final String cmNoCheck = "cmNoCheck" ;
	public static final String cmNoRepair  = "cmNoRepair" ;
	public static final String cmContentTaskError = "cmContentTaskError";
	public static final String cmErrSearchInExternalNamespace = "cmErrSearchInExternalNamespace" ;
	public static final String cmNamespaceNonExistent = "cmNamespaceNonExistent" ;
	
	// Data upgrade start
	public static final String cmObjectDataUpgraded = "objectDataUpgraded" ;
	/**
	 * These two keys, objectDataUpgraded and objectDataNotUpgraded, have no cm prefix despite
	 * their field names, and differ from cmDataUpgraded and cmDataNotUpgraded further down.
	 */
	public static final String cmObjectDataNotUpgraded = "objectDataNotUpgraded" ;
	public static final String cmFailedQueryForUpgrade = "cmFailedQueryForUpgrade" ;
	public static final String cmDataUpgradeSummary = "cmDataUpgradeSummary" ;
	public static final String cmDataUpgradeStoreError = "cmDataUpgradeStoreError" ;
	public static final String cmDataUpgradeStoreFailedInit = "cmDataUpgradeStoreFailedInit" ;
	public static final String cmDataUpgradeStoreSQLErr = "cmDataUpgradeStoreSQLErr" ;
	public static final String cmUpgradeLogFilePath = "cmUpgradeLogFilePath" ;
	public static final String cmErrUpgradeLogFile = "cmErrUpgradeLogFile" ;
	public static final String cmFailedSetAccountDefault = "cmFailedSetAccountDefault" ;
	public static final String cmPluginFailUpgrade = "cmPluginFailUpgrade" ;
	
	public static final String cmDataUpgradeStart = "cmDataUpgradeStart" ;
	public static final String cmDataUpgradeSpecial = "cmDataUpgradeSpecial" ;
	public static final String cmDBSchemaUpgradeStart = "cmDBSchemaUpgradeStart" ;
	public static final String cmDBSchemaUpgradeEnd = "cmDBSchemaUpgradeEnd" ;
	public static final String cmContentUpgradeStart = "cmContentUpgradeStart" ;
	public static final String cmContentUpgradeEnd = "cmContentUpgradeEnd" ;

	public static final String cmUpgradeLogUpgradeResults = "cmUpgradeLogUpgradeResults" ;
	public static final String cmUpgradeLogObjectClass = "cmUpgradeLogObjectClass" ;
	public static final String cmUpgradeLogTotal = "cmUpgradeLogTotal" ;
	public static final String cmUpgradeLogSuccess = "cmUpgradeLogSuccess" ;
	public static final String cmUpgradeLogFailure = "cmUpgradeLogFailure" ;
	public static final String cmUpgradeLogNoChangeRequired = "cmUpgradeLogNoChangeRequired" ;
	public static final String cmUpgradeLogErrors = "cmUpgradeLogErrors" ;
	public static final String cmUpgradeLogError = "cmUpgradeLogError" ;
	public static final String cmUpgradeLogSearchPath = "cmUpgradeLogSearchPath" ;
	public static final String cmUpgradeLogInvalidRefs = "cmUpgradeLogInvalidRefs" ;
	public static final String cmUpgradeLogMessage = "cmUpgradeLogMessage" ;
	
	public static final String cmDataUpgradeOneObject = "cmDataUpgradeOneObject" ;
	/**
	 * cmDataUpgraded and cmDataNotUpgraded are distinct from the unprefixed objectDataUpgraded
	 * keys above.
	 */
	public static final String cmDataUpgraded = "cmDataUpgraded" ;
	public static final String cmDataNotUpgraded = "cmDataNotUpgraded" ;
	public static final String cmPluginNoMessage= "cmPluginNoMessage" ;
	public static final String cmPluginSkipObject = "cmPluginSkipObject" ;

	public static final String cmDataUpgradeLogStep = "cmDataUpgradeLogStep" ;
	public static final String cmDataUpgradeLogProgress = "cmDataUpgradeLogProgress" ;
	public static final String cmUpgradePackageFailed = "cmUpgradePackageFailed" ;
	
	public static final String  cmDatabaseRollback = "cmDatabaseRollback" ;
	public static final String  cmDatabaseConstraintViolation = "cmDatabaseConstraintViolation" ;
	
	public static final String  cmPPConfigUpgradeLog = "cmPPConfigUpgradeLog" ;
	// Data upgrade end

	public static final String msgNotFound = "MSG_NOT_FOUND";
	/***************************************************************************
	 * End Error Codes
	 ***************************************************************************/
	
	/***************************************************************************
	 * BEGIN Message utilities, etc.
	 ***************************************************************************/
	
	/**
	 * Formats the message for errCode in the product locale of the request.
	 * 
	 * @param errCode String
	 * @return String
	 */
	public static String getMessageInProductLocale(String errCode)
	{
		// Reads the locale stored under productLocale in the current execution context, so a
		// request context must exist; no parameters are passed, so the bundle text comes back
		// without substitutions. When useResources is false the locale is still resolved but
		// ignored, and the result is the bare code.
		Locale productLocale = CMExecutionContext.get().getRequestLocale("productLocale").toLocale();
		return getMessage(errCode, null, productLocale);
	}
	
	/**
	 * Base name of the main message bundle, handed to ResourceBundle.getBundle. It is a mutable
	 * protected static; bundles already cached under a locale keep being returned after it
	 * changes, because the cache key is only the locale, until reset clears the cache and restores
	 * this name.
	 */
	protected static String CLASS_MESSAGE_RESOURCE = "cmmsgs";
	/**
	 * Base name of the second bundle, searched by formatMessageUsingResources when a key is
	 * missing from cmmsgs and read directly by getRLMessage.
	 */
	protected static String CLASS_MESSAGE_RESOURCE_INIT = "cmmsgsRL";
	/**
	 * Cache of main bundles keyed by Locale.toString, for example en or fr_CA, created with an
	 * initial capacity of 15. It is shared by every caller; reads happen without locking and only
	 * the put holds the map's monitor.
	 */
	private static HashMap<String, ResourceBundle> gmapResourceBundles_ = new HashMap<String, ResourceBundle>(15);
	/**
	 * Same caching scheme for the cmmsgsRL bundles, in a separate map so each locale can hold one
	 * bundle of each kind.
	 */
	private static HashMap<String, ResourceBundle> gmapRLResourceBundles_ = new HashMap<String, ResourceBundle>(15);
	/**
	 * Global switch read by getMessage, getSection and trimErrorCode; when false those paths load
	 * no bundle and codes are returned as raw text. getRLMessage does not read it. It starts true
	 * and reset sets it back to true.
	 */
	private static boolean useResources = true;

	/**
	 * Returns the cmmsgs bundle for locale, loading it on the first request for that locale
	 * string. Callers pass a non-null locale: each caller in this class first substitutes the
	 * server locale or en.
	 */
	private static ResourceBundle getResourceBundle(final Locale locale)
	{
		ResourceBundle ret = null;
		try {
			// The cache key is the locale's string form, so two Locale objects that print the same
			// share one entry.
			String sKey = locale.toString();
			// The lookup takes no lock; if two threads miss on the same locale at once, each loads
			// the bundle and returns the one it loaded, and the later put replaces the earlier
			// entry.
			ret = gmapResourceBundles_.get(sKey);
			if (ret == null) {
				// getBundle walks the candidate locales and falls back toward the default locale
				// and the base bundle, so the bundle stored under fr_CA may be a parent such as
				// fr; it throws MissingResourceException only when no candidate exists, which the
				// catch turns into IllegalStateException.
				ret = ResourceBundle.getBundle(CLASS_MESSAGE_RESOURCE, locale);
				// Only the insertion is synchronized, on the map itself.
				synchronized(gmapResourceBundles_) {
					gmapResourceBundles_.put(sKey, ret);
				}
			}
		} catch (Exception e) {
			//Supportable defect, we should never encounter this.
			throw new IllegalStateException("could not load CM resource bundle for locale=" + locale.toString());
		}
		// A bundle is always returned here; load failures leave through the IllegalStateException
		// rather than as null.
		return ret;
	}	
	/**
	 * Same load-and-cache path as getResourceBundle but for cmmsgsRL and its own map; its failure
	 * message is identical to the main bundle's, so the exception text alone does not show which
	 * bundle failed to load.
	 */
	private static ResourceBundle getRLResourceBundle(final Locale locale)
	{
		ResourceBundle retRL = null;
		try {
			String sKey = locale.toString();
			retRL = gmapRLResourceBundles_.get(sKey);
			if (retRL == null) {
				// Uses the RL base name with the same getBundle locale fallback as the main
				// bundle.
				retRL = ResourceBundle.getBundle(CLASS_MESSAGE_RESOURCE_INIT, locale);
				synchronized(gmapRLResourceBundles_) {
					gmapRLResourceBundles_.put(sKey, retRL);
				}
			}
		} catch (Exception e) {
			//Supportable defect, we should never encounter this.
			throw new IllegalStateException("could not load CM resource bundle for locale=" + locale.toString());
		}
		return retRL;
	}	
	/***************************************************************************
	 * Formats the message in the server locale.
	 * <p>
	 * errCode is the error minus CM tag - this will map to the resource in
	 * the cmmsgs bundle
	 **************************************************************************/
	public static String getMessage(final String errCode,
									final NameValuePair[] listExceptionParms) {

		// The server locale is fetched only when bundles are in use; otherwise null is passed on,
		// and the no-resource path never reads the locale.
		Locale serverLocale;
		if (useResources) {
			// Needs ConfigurationFactory to have a loaded configuration; the server locale is
			// fetched on each call rather than held here.
			serverLocale = ConfigurationFactory.getConfig().getServerLocale().toLocale();
		}
		else {
			serverLocale = null;
		}
		return getMessage(errCode,listExceptionParms,serverLocale);
	}

	/***************************************************************************
	 * To be used for CM Text messages.
	 * <p>
	 * errCode is the error minus CM tag - this will map to the resource in
	 * the cmmsgs bundle<br>
	 **************************************************************************/
	public static String getMessage(final String errCode, final NameValuePair[] listExceptionParms, final Locale locale) {

		// A null code falls back to codeGeneralCMError before any formatting; both branches below
		// produce a non-null string, so getMessage never returns null.
		String sMsg = errCode;
		if (sMsg == null)
			sMsg = codeGeneralCMError;

		// useResources is read once here. With resources the result is localized text with
		// parameters substituted; without, it is the code followed by name='value' pairs, for
		// example cmBadName with name=x gives cmBadName name='x'.
		if (useResources) {
			sMsg = formatMessageUsingResources(sMsg,
					listExceptionParms, locale);
		} else {
			sMsg = formatMessageWithoutResources(sMsg, listExceptionParms);
		}

		return sMsg;

	}

	/***************************************************************************
	 * Returns the re-localization message for messageCode.
	 * <p>
	 * messageCode maps to the resource in the cmmsgsRL bundle<br>
	 **************************************************************************/
	public static String getRLMessage(final String messageCode, Locale locale) 
	{
		//For Re-Localization resources, execution context may not be available 
		// pass through the locole and find the message code
		if (locale == null) {
			// useResources is not consulted, so this reads the cmmsgsRL bundle even when the
			// switch is off, and ConfigurationFactory must be ready when no locale is given.
			locale = ConfigurationFactory.getConfig().getServerLocale().toLocale();
		}
		// No parameters are substituted, and a missing key returns null rather than the
		// MSG_NOT_FOUND text that getMessage produces.
		return formatMessageUsingRLResources(messageCode, null, locale);
	}
	
	/**
	 * Builds the text used when bundles are off: the code followed by one space-separated
	 * name='value' pair per parameter in array order; a null array leaves just the code.
	 */
	private static String formatMessageWithoutResources(final String errCode,
		final NameValuePair[] listExceptionParms) {
		StringBuffer sMsgBuf = new StringBuffer();
		sMsgBuf.append(errCode);
		// appendParmsToBuffer adds the pairs into sMsgBuf in place before the buffer is read back.
		appendParmsToBuffer(listExceptionParms, sMsgBuf);
		return sMsgBuf.toString();
	}

	/***************************************************************************
	 * To be used for CM Text messages.
	 * <p>
	 * errCode is the error minus CM tag - this will map to the resource in
	 * the cmmsgs bundle<br>
	 **************************************************************************/
	private static String formatMessageUsingResources(final String errCode,
		final NameValuePair[] listExceptionParms,
		final Locale locale) {

		ResourceBundle messages = null;
		String sMsg;
		
		// A null locale means the server locale; resolving it once here lets the RL fallback below
		// use the same locale as the first lookup.
		Locale makeLocale = locale;
		if (locale == null) {
			makeLocale = ConfigurationFactory.getConfig().getServerLocale().toLocale();
		}
		// A bundle that cannot be loaded surfaces as IllegalStateException from getResourceBundle,
		// before any key lookup.
		messages = getResourceBundle(makeLocale);

		if(messages != null){
			try {
				// getString throws MissingResourceException for an absent key; the catch then
				// retries the same key and parameters against cmmsgsRL in makeLocale, and a miss
				// there yields null, which leads to the MSG_NOT_FOUND text below.
				sMsg = messages.getString(errCode);
				// Parameters are applied one at a time, each call to
				// CMStringUtils.subBraceStringAdd working on the text returned by the previous
				// one, so array order is substitution order.
				if (listExceptionParms != null) {
					String sParmName;
					String sParmValue;
					for (int i = 0; i < listExceptionParms.length; i++) {
						// A null element in the array makes getName throw NullPointerException,
						// which the MissingResourceException handler does not catch.
						sParmName = listExceptionParms[i].getName();
						sParmValue = listExceptionParms[i].getValue();
						sMsg = CMStringUtils.subBraceStringAdd(sMsg, sParmName, sParmValue);
					}
				}
			} catch (MissingResourceException e) {
				// the key may be in the RL bundle instead
				sMsg = formatMessageUsingRLResources(errCode,listExceptionParms,makeLocale);
			}
		} else
			sMsg = null;

		// Reached when neither bundle has the key. The result is MSG_NOT_FOUND= then the key then
		// any parameters, for example key cmFoo with id=a-1 becomes MSG_NOT_FOUND=cmFoo id='a_1',
		// since every hyphen in the whole string is turned into an underscore. The prefix is
		// written as a literal here, apart from the msgNotFound constant, so changing one does not
		// change the other.
		if (sMsg == null) {
			// No message found: fall back to the code and its parameters.
			sMsg = "MSG_NOT_FOUND="+errCode;
			sMsg = appendParmsToMessage(listExceptionParms, sMsg);
		}
		// Either bundle text with substitutions or the fallback string; never null.
		return sMsg;
	}
	/***************************************************************************
	 * To be used to load all RL messages for re-Localization
	 * <p>
	 **************************************************************************/
	private static String formatMessageUsingRLResources(final String errCode,
		final NameValuePair[] listExceptionParms,
		final Locale makeLocale) {

		// Loads the RL bundle; a load failure propagates as IllegalStateException, while only a
		// missing key is caught below.
		ResourceBundle RLmessages = getRLResourceBundle(makeLocale);
		String sMsg;
		try {
			sMsg = RLmessages.getString(errCode);
			// Same ordered substitution loop as the main path, so a key moved between the two
			// bundles formats its parameters the same way.
			if (listExceptionParms != null) {
				String sParmName;
				String sParmValue;
				for (int i = 0; i < listExceptionParms.length; i++) {
					sParmName = listExceptionParms[i].getName();
					sParmValue = listExceptionParms[i].getValue();
					sMsg = CMStringUtils.subBraceStringAdd(sMsg, sParmName, sParmValue);
				}
			}
		} catch (MissingResourceException e) {
			// A missing key returns null to the caller, which chooses any fallback:
			// formatMessageUsingResources builds MSG_NOT_FOUND text, getRLMessage passes the null
			// on.
			sMsg = null;
		}
		return sMsg;
	}

	/**
	 * Appends each pair as a space, the name, =', the value and ', so pairs a=1 and b=2 add  a='1'
	 * b='2'. A null array appends nothing; a null name or value appears as null, as
	 * StringBuffer.append does for null strings. The returned string has every hyphen replaced by
	 * an underscore, including hyphens in text that was already in the buffer.
	 */
	private static String appendParmsToBuffer(
		final NameValuePair[] listExceptionParms,
		final StringBuffer sMsgBuf) {

		if (listExceptionParms != null) {
			String sParmName;
			String sParmValue;
			for (int i = 0; i < listExceptionParms.length; i++) {
				sParmName = listExceptionParms[i].getName();
				sParmValue = listExceptionParms[i].getValue();
				// Values are quoted but not escaped, so a value containing a quote stays as it is
				// inside the quotes.
				sMsgBuf
					.append(" ")
					.append(sParmName)
					.append("='")
					.append(sParmValue)
					.append("'");
			}

		}

		// hyphens "-" not allowed.
		return sMsgBuf.toString().replace('-', '_');
	}

	/**
	 * Wraps sMsg in a new buffer so the hyphen replacement applied to appendParmsToBuffer's result
	 * covers the message text as well as the parameters.
	 */
	private static String appendParmsToMessage(
		final NameValuePair[] listExceptionParms,
		final String sMsg) {

		StringBuffer sMsgBuf = new StringBuffer();
		sMsgBuf.append(sMsg);
		return appendParmsToBuffer(listExceptionParms, sMsgBuf);

	}
			
	/**
	 * getSection - get the section of an error code
	 * @return String
	 */
	public static String getSection(final String errCode)
	{
		// With bundles off, the code itself is returned as its section; isServerFault then
		// compares the whole code with SYS, which a code longer than three characters cannot
		// equal.
		String sSection = null;
		
		if (!useResources) {
			sSection = errCode;
			return sSection;
		}
		// The section is always read from the bundle for locale en (with getBundle's usual
		// fallback), whatever the request locale, so classification does not vary with the
		// language a message is shown in.
		Locale locale = new Locale("en","");
		ResourceBundle messages = getResourceBundle(locale);
		if(messages == null)
			return null;

		//see if resource has the error
		try
		{
			// Only the raw text is used, without parameters; a message such as CM-REQ-4010 Bad
			// request gives REQ. A missing key returns null, and cmmsgsRL is not consulted here,
			// so keys present only in the RL bundle have no section.
			String sMsg = messages.getString(errCode);
			sSection = getSectionFromString(sMsg);
			return sSection;
		}			
		catch (MissingResourceException e)
		{
			return null;
		}
	}
	/**
	 * getSection - get the section of an error code as String
	 * @return String
	 */
	public static  String getSectionFromString(String sMsg)
	{
		// Returns the text between the first and second hyphen: CM-SYS-5000 text gives SYS, text
		// with one hyphen or none gives null, and two adjacent hyphens give an empty string. The
		// second search starts after the first hyphen, so nSecond, when found, is greater than
		// nFirst. A null sMsg throws NullPointerException.
		int nFirst = sMsg.indexOf('-');
		if (nFirst > -1)
		{
			int nSecond = sMsg.indexOf('-', nFirst + 1);
			if (nSecond > nFirst)
			{
				return sMsg.substring(nFirst + 1, nSecond);
				
			}
		}
		return null;

	}
	/**
	 * trimErrorCode - strip the leading "CM-..." error code from a message
	 * so the code is not repeated in the message.
	 * @param sMsg
	 * @return String
	 */
	public static String trimErrorCode(String sMsg)
	{
		// With bundles off, messages are raw codes with no CM- prefix to strip, so the input is
		// returned as it is.
		if (!useResources) {
			return sMsg;
		}
		// Drops everything up to and including the first space after the first CM-, including any
		// text before CM-: Error CM-REQ-4010 Bad name gives Bad name.
		int nFirst = sMsg.indexOf("CM-");
		if (nFirst > -1)
		{
			int nSecond = sMsg.indexOf(' ', nFirst + 1);
			if (nSecond > -1)
			{
				sMsg = sMsg.substring(nSecond + 1);
				return sMsg;
			}
		}
		// Returns null, not the original message, when there is no CM- or no space after it; for
		// example CM-SYS-4999 alone gives null, so callers must handle null.
		return null;
	}
	
	/**
	 * Determines whether the throwable is a server fault: a CMException in
	 * the SYS section (or with such a nested exception), a RuntimeException
	 * or an Error.
	 * @param throwable
	 * @return boolean
	 */
	public static boolean isServerFault(Throwable throwable)
	{
		// Initialize outgoing.
		boolean bServerFault = false;

		// Handle a CMException.
		if (throwable instanceof CMException)
		{
			// Cast.
			CMException cmx = (CMException)throwable;
			// The code string, not the formatted message, is classified: getSection turns it into
			// a section by reading its English bundle text.
			String sErrorCode = cmx.getCode();

			// Fault by type.
			String strErrType = getSection(sErrorCode);
			// A null section (unknown key, or text without two hyphens) is not a server fault by
			// itself and falls through to the nested exception.
			if ((strErrType != null) && (strErrType.equalsIgnoreCase(E_SYSTEM_SECTION)))
			{
				bServerFault = true;
			}
			else // Check nested exception.
			{
				// getException is followed recursively; a null result is an instance of no tested
				// type, so the recursion ends with false. A chain of CMException with a REQ code,
				// wrapping another REQ CMException, wrapping a NullPointerException, gives true at
				// the third level.
				Exception nestedException = cmx.getException();
				bServerFault = isServerFault(nestedException);
			}
		}
		// Check for runtime exception.
		else if ((throwable instanceof RuntimeException) ||
				 (throwable instanceof Error))
		{
			// Any RuntimeException or Error counts as a server fault; other checked exceptions
			// such as IOException, and a null throwable, give false.
			bServerFault = true;
		}

		return bServerFault;
	}
	
	/**
	 * Sets the useResources
	 * @param value boolean
	 */
	public static void setUseResources(boolean value) {
		// A single static setting, so it changes every later getMessage, getSection and
		// trimErrorCode call for all callers, not just the current request.
		useResources = value;
	}
	
	/**
	 * Gets the useResources
	 * @return Returns a boolean
	 */
	public static boolean getUseResources() {
		// Reports the current global switch; reset returns it to true.
		return useResources;
	}

	/**
	 * Restores the defaults and empties both caches, so the next lookups load bundles again
	 * through getBundle; needed after changing CLASS_MESSAGE_RESOURCE or
	 * CLASS_MESSAGE_RESOURCE_INIT, because the caches are keyed only by locale.
	 */
	public static void reset()
	{
		useResources = true;
		// Clearing forces a new ResourceBundle.getBundle call on next use; getBundle keeps its own
		// cache, so this alone need not reread the property files.
		gmapResourceBundles_.clear();
		gmapRLResourceBundles_.clear();
		CLASS_MESSAGE_RESOURCE = "cmmsgs";
		CLASS_MESSAGE_RESOURCE_INIT = "cmmsgsRL";
	}
	
	/***************************************************************************
	 * End Message utilities, etc.
	 ***************************************************************************/
	//end class CMError
}
