/*
 * Defines a long list of public string constants whose values are dotted identifiers grouped by a
 * leading segment (Label, Menu, Title, Tooltip, Message), a separate upper-case CFG_ERR set, and a
 * static findID that maps an identifier to its partner in a two-column String table by linear
 * search. The constants share no state and need no call order. Each is a compile-time constant, so
 * the compiler copies its value into every class that refers to it. findID reads only its
 * arguments, so a caller passes one of these identifiers with its own table to get the matching
 * second column.
 */
package com.norbevia.crconfig;

/**
 * Only static members are declared, so the class is used through its name, and being final it
 * cannot be extended. A changed value reaches other classes only after they are recompiled,
 * because the Java compiler inlines static final String fields set from literals. Because they are
 * constant expressions, these fields can also serve as case labels in a switch on a String.
 */
public final class ResourceIdentifiers {	
	// Overall Application Strings
	public static final String ID_APPLICATION_TITLE = "Application.title";
	/**
	 * This is a separate key from the plain title above rather than something built from it, so
	 * adding a title variant means adding another constant and another entry wherever these
	 * identifiers are paired with text.
	 */
	public static final String ID_APPLICATION_TITLEWITHSERVERNAME = "Application.titleWithServerName";
	public static final String ID_APPLICATION_USAGE = "Application.usage";	
	
	/**
	 * The Label group starts here; every value in it begins with the segment Label followed by a
	 * dot, and the remaining segments keep their mixed case, for example Label.BooleanFalse with
	 * capitals on both words.
	 */
	public static final String ID_LABEL_BOOLEANFALSE = "Label.BooleanFalse";
	public static final String ID_LABEL_BOOLEANTRUE = "Label.BooleanTrue";
	/**
	 * Button labels sit in one flat block sharing the Label.Button stem. Declaration order has no
	 * effect, so new buttons can be added anywhere in the block without changing any existing
	 * value.
	 */
	public static final String ID_LABEL_BUTTONAPPLY = "Label.ButtonApply";
	public static final String ID_LABEL_BUTTONNEXT = "Label.ButtonNext";
	public static final String ID_LABEL_BUTTONBACK = "Label.ButtonBack";
	public static final String ID_LABEL_BUTTONFINISH = "Label.ButtonFinish";
	/**
	 * This is kept as its own key beside Label.ButtonCancel, with NoAccelerator as an extra third
	 * segment. The two are independent constants, so removing either one breaks, at compile time,
	 * only the classes that name it.
	 */
	public static final String ID_LABEL_BUTTONCANCEL_NOACCELERATOR = "Label.ButtonCancel.NoAccelerator";
	public static final String ID_LABEL_BUTTONCANCEL = "Label.ButtonCancel";
	public static final String ID_LABEL_BUTTONCONTINUE = "Label.ButtonContinue";
	public static final String ID_LABEL_BUTTONREGENERATE = "Label.ButtonRegenerate";
	public static final String ID_LABEL_BUTTONEXIT = "Label.ButtonExit";
	public static final String ID_LABEL_BUTTONNO = "Label.ButtonNo";
	public static final String ID_LABEL_BUTTONOK = "Label.ButtonOK";
	/**
	 * Same pattern as the cancel pair: Label.ButtonOK and Label.ButtonOK.NoAccelerator are two
	 * distinct strings, and findID treats them as unrelated because it matches whole strings,
	 * never prefixes.
	 */
	public static final String ID_LABEL_BUTTONOK_NOACCELERATOR = "Label.ButtonOK.NoAccelerator";
	public static final String ID_LABEL_BUTTONYES = "Label.ButtonYes";
	public static final String ID_LABEL_BUTTONCLOSE = "Label.ButtonClose";
	public static final String ID_LABEL_BUTTONDETAILS = "Label.ButtonDetails";
	/**
	 * Details and DetailsHide share a stem but are matched independently; a lookup of
	 * Label.ButtonDetails never returns the entry for Label.ButtonDetailsHide, since findID needs
	 * the whole string to compare equal.
	 */
	public static final String ID_LABEL_BUTTONDETAILSHIDE = "Label.ButtonDetailsHide";
	
	/**
	 * Case varies inside the last segment: cnfgTreeRoot and cryptoInProgress begin in lower case
	 * while DialogAbout is capitalised. Copy each value exactly, because a lookup with
	 * Label.CnfgTreeRoot would not equal Label.cnfgTreeRoot under String.compareTo.
	 */
	public static final String ID_LABEL_CNFGTREEROOT = "Label.cnfgTreeRoot";
	public static final String ID_LABEL_CRYPTOINPROGRESS = "Label.cryptoInProgress";
	public static final String ID_LABEL_EDITCREDENTIALS = "Label.editCredentials";
	public static final String ID_LABEL_EDITBUTTON = "Label.editButton";
	/**
	 * From here on the dialog labels use three or four segments: Label, the dialog name, then one
	 * or two parts such as notforresale or Button.Add.
	 */
	public static final String ID_LABEL_DIALOGABOUT_NOTFORRESALE = "Label.DialogAbout.notforresale";
	/**
	 * Label.DialogArrayParameter is the shared prefix for this block; the input and output header
	 * keys differ only in their last segment, inputHdrValue versus outputHdrValue.
	 */
	public static final String ID_LABEL_DIALOGARRAYPARAMETER_INPUTHDRVALUE = "Label.DialogArrayParameter.inputHdrValue";
	public static final String ID_LABEL_DIALOGARRAYPARAMETER_OUTPUTHDRVALUE = "Label.DialogArrayParameter.outputHdrValue";
	/**
	 * The add key has four segments (Button.Add), while the four move keys below fold Button into
	 * one segment (ButtonUp, ButtonDown, ButtonTop, ButtonBottom). Any code that appends suffixes
	 * to the prefix would need both forms, so naming these constants directly is what keeps the
	 * values right.
	 */
	public static final String ID_LABEL_DIALOGARRAYPARAMETER_BUTTON_ADD = "Label.DialogArrayParameter.Button.Add";
	public static final String ID_LABEL_DIALOGARRAYPARAMETER_BUTTONUP = "Label.DialogArrayParameter.ButtonUp";
	public static final String ID_LABEL_DIALOGARRAYPARAMETER_BUTTONDOWN = "Label.DialogArrayParameter.ButtonDown";
	public static final String ID_LABEL_DIALOGARRAYPARAMETER_BUTTONTOP = "Label.DialogArrayParameter.ButtonTop";
	public static final String ID_LABEL_DIALOGARRAYPARAMETER_BUTTONBOTTOM = "Label.DialogArrayParameter.ButtonBottom";
	/**
	 * The create dialog's name and type keys and the rename dialog's name key end in the same
	 * lowercase segment but differ in the dialog segment, so Label.DialogCreateNew.name and
	 * Label.DialogRename.name are distinct keys.
	 */
	public static final String ID_LABEL_DIALOGCREATENEW_NAME = "Label.DialogCreateNew.name";
	public static final String ID_LABEL_DIALOGCREATENEW_TYPE = "Label.DialogCreateNew.type";
	public static final String ID_LABEL_DIALOGRENAME_NAME = "Label.DialogRename.name";
	/**
	 * The credential and encrypted-value dialogs each carry a confirm key alongside their input
	 * keys: three for the credential dialog (confirm, password, username) and two for the
	 * encrypted dialog (confirm, value).
	 */
	public static final String ID_LABEL_DIALOGEDITCREDENTIAL_CONFIRM = "Label.DialogEditCredential.confirm";
	public static final String ID_LABEL_DIALOGEDITCREDENTIAL_PASSWORD = "Label.DialogEditCredential.password";
	public static final String ID_LABEL_DIALOGEDITCREDENTIAL_USERNAME = "Label.DialogEditCredential.username";
	public static final String ID_LABEL_DIALOGEDITENCRYPTED_CONFIRM = "Label.DialogEditEncrypted.confirm";
	public static final String ID_LABEL_DIALOGEDITENCRYPTED_VALUE = "Label.DialogEditEncrypted.value";
	
	/**
	 * Global configuration dialog keys fall into three families by the start of their last
	 * segment: tab with six keys, hdr with six keys, and Button with add and remove.
	 */
	public static final String ID_LABEL_DIALOGGLOBALCONFIG_TABSUPPORTEDPRODUCTLOCALES = "Label.DialogGlobalConfig.tabSupportedProductLocales";
	public static final String ID_LABEL_DIALOGGLOBALCONFIG_TABSUPPORTEDCONTENTLOCALES = "Label.DialogGlobalConfig.tabSupportedContentLocales";
	public static final String ID_LABEL_DIALOGGLOBALCONFIG_TABPRODUCTLOCALEMAP = "Label.DialogGlobalConfig.tabProductLocaleMap";
	public static final String ID_LABEL_DIALOGGLOBALCONFIG_TABCONTENTLOCALEMAP = "Label.DialogGlobalConfig.tabContentLocaleMap";
	public static final String ID_LABEL_DIALOGGLOBALCONFIG_TABSUPPORTEDCURRENCIES = "Label.DialogGlobalConfig.tabSupportedCurrencies";
	public static final String ID_LABEL_DIALOGGLOBALCONFIG_TABSUPPORTEDFONTS = "Label.DialogGlobalConfig.tabSupportedFonts";	
	public static final String ID_LABEL_DIALOGGLOBALCONFIG_HDRKEY = "Label.DialogGlobalConfig.hdrKey";
	public static final String ID_LABEL_DIALOGGLOBALCONFIG_HDRCURRENCY = "Label.DialogGlobalConfig.hdrCurrency";
	public static final String ID_LABEL_DIALOGGLOBALCONFIG_HDRFONT = "Label.DialogGlobalConfig.hdrFont";
	public static final String ID_LABEL_DIALOGGLOBALCONFIG_HDRSUPPORTEDLOCALE = "Label.DialogGlobalConfig.hdrSupportedLocale";
	public static final String ID_LABEL_DIALOGGLOBALCONFIG_HDRLOCALEMAPPING = "Label.DialogGlobalConfig.hdrLocaleMapping";
	public static final String ID_LABEL_DIALOGGLOBALCONFIG_HDRDESCRIPTION = "Label.DialogGlobalConfig.hdrDescription";
	public static final String ID_LABEL_DIALOGGLOBALCONFIG_BUTTONADD = "Label.DialogGlobalConfig.ButtonAdd";
	public static final String ID_LABEL_DIALOGGLOBALCONFIG_BUTTONREMOVE = "Label.DialogGlobalConfig.ButtonRemove";

	/**
	 * The plain font browser uses Label.DialogFontBrowser; its buttonSearch key sits further down,
	 * after the embed browser block, though it shares this prefix.
	 */
	public static final String ID_LABEL_DIALOGFONTBROWSER_HEADER = "Label.DialogFontBrowser.header";
	public static final String ID_LABEL_DIALOGFONTBROWSER_PATHS = "Label.DialogFontBrowser.paths";
	public static final String ID_LABEL_DIALOGFONTBROWSER_SELECTFONT = "Label.DialogFontBrowser.selectFont";
	
	/**
	 * Embed browser keys use Label.DialogFontEmbedBrowser as the prefix, except the two hdrValue
	 * keys below, which append Brs or Rs to the dialog segment itself.
	 */
	public static final String ID_LABEL_DIALOGFONTEMBEDBROWSER_HEADER = "Label.DialogFontEmbedBrowser.header";
	public static final String ID_LABEL_DIALOGFONTEMBEDBROWSER_SELECTFONT = "Label.DialogFontEmbedBrowser.selectFont";
	/**
	 * Here Brs and Rs are part of the second segment (DialogFontEmbedBrowserBrs), whereas the
	 * matching Title keys put them in a trailing segment (Title.DialogFontEmbedBrowser.Brs).
	 * Because of this, neither family can be derived from the other by swapping the first segment.
	 */
	public static final String ID_LABEL_DIALOGFONTEMBEDBROWSERBRS_HDRVALUE = "Label.DialogFontEmbedBrowserBrs.hdrValue";
	public static final String ID_LABEL_DIALOGFONTEMBEDBROWSERRS_HDRVALUE = "Label.DialogFontEmbedBrowserRs.hdrValue";
	/**
	 * FontTitle, AlwaysTitle and NeverTitle end in Title yet belong to the Label group; it is the
	 * first segment, not the suffix, that decides the group.
	 */
	public static final String ID_LABEL_DIALOGFONTEMBEDBROWSER_FONTTITLE = "Label.DialogFontEmbedBrowser.FontTitle";
	public static final String ID_LABEL_DIALOGFONTEMBEDBROWSER_ALWAYSTITLE = "Label.DialogFontEmbedBrowser.AlwaysTitle";
	public static final String ID_LABEL_DIALOGFONTEMBEDBROWSER_NEVERTITLE = "Label.DialogFontEmbedBrowser.NeverTitle";	

	public static final String ID_LABEL_DIALOGFONTBROWSER_BUTTONSEARCH = "Label.DialogFontBrowser.buttonSearch";

	/**
	 * Fonts mapping keys reuse the global configuration's hdrKey and hdrValue style of naming
	 * under Label.DialogFontsMapping, so Label.DialogFontsMapping.hdrKey and
	 * Label.DialogGlobalConfig.hdrKey are separate entries.
	 */
	public static final String ID_LABEL_DIALOGFONTSMAPPING_HDRKEY = "Label.DialogFontsMapping.hdrKey";
	public static final String ID_LABEL_DIALOGFONTSMAPPING_HDRVALUE = "Label.DialogFontsMapping.hdrValue";
	public static final String ID_LABEL_DIALOGFONTSMAPPING_TABFONTSMAP = "Label.DialogFontsMapping.tabFontsMap";
	
	/**
	 * Font chooser keys capitalise every last segment (Style, Name, Size, FontBold, FontPlain,
	 * FontItalic, Title). A Title-group key for this dialog also exists, Title.DialogFontChooser,
	 * and it is a different string from Label.DialogFontChooser.Title.
	 */
	public static final String ID_LABEL_DIALOGFONTCHOOSER_STYLE = "Label.DialogFontChooser.Style";
	public static final String ID_LABEL_DIALOGFONTCHOOSER_NAME = "Label.DialogFontChooser.Name";
	public static final String ID_LABEL_DIALOGFONTCHOOSER_SIZE = "Label.DialogFontChooser.Size";
	public static final String ID_LABEL_DIALOGFONTCHOOSER_FONTBOLD = "Label.DialogFontChooser.FontBold";
	public static final String ID_LABEL_DIALOGFONTCHOOSER_FONTPLAIN = "Label.DialogFontChooser.FontPlain";
	public static final String ID_LABEL_DIALOGFONTCHOOSER_FONTITALIC = "Label.DialogFontChooser.FontItalic";
	public static final String ID_LABEL_DIALOGFONTCHOOSER_TITLE = "Label.DialogFontChooser.Title";
	
	/**
	 * The error keys HostError and LoadError share this prefix with the caption keys, so they are
	 * told apart by their last segment only.
	 */
	public static final String ID_LABEL_DIALOGPROPERTIES_FRAMETITLE = "Label.DialogProperties.FrameTitle";
	public static final String ID_LABEL_DIALOGPROPERTIES_SYSTEMPANELTITLE = "Label.DialogProperties.SystemPanelTitle";
	public static final String ID_LABEL_DIALOGPROPERTIES_INSTALLEDCOMPONENTSTITLE = "Label.DialogProperties.InstalledComponentsTitle";
	public static final String ID_LABEL_DIALOGPROPERTIES_JAVAVERSION = "Label.DialogProperties.JavaVersion";
	public static final String ID_LABEL_DIALOGPROPERTIES_JAVAVENDOR = "Label.DialogProperties.JavaVendor";
	public static final String ID_LABEL_DIALOGPROPERTIES_JAVAINSTALLPATH = "Label.DialogProperties.JavaInstallPath";
	public static final String ID_LABEL_DIALOGPROPERTIES_LOCALHOSTNAME = "Label.DialogProperties.LocalHostName";
	public static final String ID_LABEL_DIALOGPROPERTIES_LOCALHOSTIP = "Label.DialogProperties.LocalHostIP";
	/**
	 * This constant's name and the last segment of its value differ, so searching the code for the
	 * value text will not lead to this field name; go by the value when matching it against a
	 * table.
	 */
	public static final String ID_LABEL_DIALOGPROPERTIES_COGNOSINSTALLPATH = "Label.DialogProperties.NorbeviaInstallPath";
	public static final String ID_LABEL_DIALOGPROPERTIES_SYSTEMTEXTBOXCAPTION = "Label.DialogProperties.SystemTextBoxCaption";
	public static final String ID_LABEL_DIALOGPROPERTIES_HOSTERROR = "Label.DialogProperties.HostError";
	public static final String ID_LABEL_DIALOGPROPERTIES_LOADERROR = "Label.DialogProperties.LoadError";
	/**
	 * Save dialog keys are one message key and seven keys ending in Task. A related set of task
	 * keys without the Label prefix appears in the Message.task run further down, with names such
	 * as Message.task.validate, and those are different strings.
	 */
	public static final String ID_LABEL_DIALOGSAVE_MESSAGE = "Label.DialogSave.message";
	public static final String ID_LABEL_DIALOGSAVE_VALIDATIONTASK = "Label.DialogSave.validationTask";
	public static final String ID_LABEL_DIALOGSAVE_CHECKENCRYPTEDDATATASK = "Label.DialogSave.checkEncryptedDataTask";
	public static final String ID_LABEL_DIALOGSAVE_CRYPTOTASK = "Label.DialogSave.cryptoTask";
	public static final String ID_LABEL_DIALOGSAVE_BACKUPTASK = "Label.DialogSave.backupTask";
	public static final String ID_LABEL_DIALOGSAVE_PARAMETERTASK = "Label.DialogSave.parameterTask";
	public static final String ID_LABEL_DIALOGSAVE_LOCALETASK = "Label.DialogSave.localeTask";
	public static final String ID_LABEL_DIALOGSAVE_TOMCATTASK = "Label.DialogSave.tomcatTask";
	
	/**
	 * The file browser titles differ only in the third segment, file or folder, which is followed
	 * by Title, giving four-segment keys such as Label.DialogFileBrowser.file.Title.
	 */
	public static final String ID_LABEL_DIALOGFILEBROWSER_FILE_TITLE = "Label.DialogFileBrowser.file.Title";
	public static final String ID_LABEL_DIALOGFILEBROWSER_FOLDER_TITLE = "Label.DialogFileBrowser.folder.Title";
	
	/**
	 * The approve button key and its tooltip key are separate strings that differ by a ToolTip
	 * suffix; nothing here links one to the other.
	 */
	public static final String ID_LABEL_DIALOGFILEBROWSER_APPROVEBUTTON = "Label.DialogFileBrowser.approveButton";
	public static final String ID_LABEL_DIALOGFILEBROWSER_APPROVEBUTTONTOOLTIP = "Label.DialogFileBrowser.approveButtonToolTip";
	/**
	 * These keys keep the Label prefix and then follow the naming of Swing's FileChooser
	 * look-and-feel default keys, such as FileChooser.openButtonText. Each button name here has a
	 * matching ToolTipText key: save, open, cancel, update, help and directoryOpen.
	 */
	public static final String ID_LABEL_FILECHOOSER_ACCEPTALLFILEFILTERTEXT = "Label.FileChooser.acceptAllFileFilterText";
	public static final String ID_LABEL_FILECHOOSER_NEWFOLDERERRORTEXT = "Label.FileChooser.newFolderErrorText";
	public static final String ID_LABEL_FILECHOOSER_FILEDESCRIPTIONTEXT = "Label.FileChooser.fileDescriptionText";
	public static final String ID_LABEL_FILECHOOSER_DIRECTORYDESCRIPTIONTEXT = "Label.FileChooser.directoryDescriptionText";
	public static final String ID_LABEL_FILECHOOSER_SAVEBUTTONTEXT = "Label.FileChooser.saveButtonText";
	public static final String ID_LABEL_FILECHOOSER_SAVEBUTTONTOOLTIPTEXT = "Label.FileChooser.saveButtonToolTipText";
	public static final String ID_LABEL_FILECHOOSER_OPENBUTTONTEXT = "Label.FileChooser.openButtonText";
	public static final String ID_LABEL_FILECHOOSER_OPENBUTTONTOOLTIPTEXT = "Label.FileChooser.openButtonToolTipText";
	public static final String ID_LABEL_FILECHOOSER_SAVEDIALOGTITLETEXT = "Label.FileChooser.saveDialogTitleText";
	public static final String ID_LABEL_FILECHOOSER_OPENDIALOGTITLETEXT = "Label.FileChooser.openDialogTitleText";
	public static final String ID_LABEL_FILECHOOSER_CANCELBUTTONTEXT = "Label.FileChooser.cancelButtonText";
	public static final String ID_LABEL_FILECHOOSER_CANCELBUTTONTOOLTIPTEXT = "Label.FileChooser.cancelButtonToolTipText";
	public static final String ID_LABEL_FILECHOOSER_UPDATEBUTTONTEXT = "Label.FileChooser.updateButtonText";
	public static final String ID_LABEL_FILECHOOSER_UPDATEBUTTONTOOLTIPTEXT = "Label.FileChooser.updateButtonToolTipText";
	public static final String ID_LABEL_FILECHOOSER_HELPBUTTONTEXT = "Label.FileChooser.helpButtonText";
	public static final String ID_LABEL_FILECHOOSER_HELPBUTTONTOOLTIPTEXT = "Label.FileChooser.helpButtonToolTipText";
	public static final String ID_LABEL_FILECHOOSER_DIRECTORYOPENBUTTONTEXT = "Label.FileChooser.directoryOpenButtonText";
	public static final String ID_LABEL_FILECHOOSER_DIRECTORYOPENBUTTONTOOLTIPTEXT = "Label.FileChooser.directoryOpenButtonToolTipText";
	public static final String ID_LABEL_FILECHOOSER_FILENAMELABELTEXT = "Label.FileChooser.fileNameLabelText";
	public static final String ID_LABEL_FILECHOOSER_FILESOFTYPELABELTEXT = "Label.FileChooser.filesOfTypeLabelText";
	/**
	 * Toolbar items come in AccessibleName and ToolTipText pairs: upFolder, homeFolder, newFolder,
	 * listViewButton and detailsViewButton each have both keys.
	 */
	public static final String ID_LABEL_FILECHOOSER_UPFOLDERACCESSIBLENAME = "Label.FileChooser.upFolderAccessibleName";
	public static final String ID_LABEL_FILECHOOSER_UPFOLDERTOOLTIPTEXT = "Label.FileChooser.upFolderToolTipText";
	public static final String ID_LABEL_FILECHOOSER_HOMEFOLDERACCESSIBLENAME = "Label.FileChooser.homeFolderAccessibleName";
	public static final String ID_LABEL_FILECHOOSER_HOMEFOLDERTOOLTIPTEXT = "Label.FileChooser.homeFolderToolTipText";
	public static final String ID_LABEL_FILECHOOSER_NEWFOLDERACCESSIBLENAME = "Label.FileChooser.newFolderAccessibleName";
	public static final String ID_LABEL_FILECHOOSER_NEWFOLDERTOOLTIPTEXT = "Label.FileChooser.newFolderToolTipText";
	public static final String ID_LABEL_FILECHOOSER_LISTVIEWBUTTONACCESSIBLENAME = "Label.FileChooser.listViewButtonAccessibleName";
	public static final String ID_LABEL_FILECHOOSER_LISTVIEWBUTTONTOOLTIPTEXT = "Label.FileChooser.listViewButtonToolTipText";
	public static final String ID_LABEL_FILECHOOSER_DETAILSVIEWBUTTONACCESSIBLENAME = "Label.FileChooser.detailsViewButtonAccessibleName";
	public static final String ID_LABEL_FILECHOOSER_DETAILSVIEWBUTTONTOOLTIPTEXT = "Label.FileChooser.detailsViewButtonToolTipText";
	public static final String ID_LABEL_FILECHOOSER_SAVEINLABELTEXT = "Label.FileChooser.saveInLabelText";
	/**
	 * There are five HeaderText keys, for fileName, fileSize, fileType, fileDate and fileAttr, and
	 * each is matched on its full string.
	 */
	public static final String ID_LABEL_FILECHOOSER_FILENAMEHEADERTEXT = "Label.FileChooser.fileNameHeaderText";
	public static final String ID_LABEL_FILECHOOSER_FILESIZEHEADERTEXT = "Label.FileChooser.fileSizeHeaderText";
	public static final String ID_LABEL_FILECHOOSER_FILETYPEHEADERTEXT = "Label.FileChooser.fileTypeHeaderText";
	public static final String ID_LABEL_FILECHOOSER_FILEDATEHEADERTEXT = "Label.FileChooser.fileDateHeaderText";
	public static final String ID_LABEL_FILECHOOSER_FILEATTRHEADERTEXT = "Label.FileChooser.fileAttrHeaderText";
	/**
	 * New-folder keys come in two families, other and win32, each with a base key and a
	 * .subsequent key; the four are separate strings of four or five segments.
	 */
	public static final String ID_LABEL_FILECHOOSER_OTHER_NEWFOLDER = "Label.FileChooser.other.newFolder";
	public static final String ID_LABEL_FILECHOOSER_OTHER_NEWFOLDER_SUBSEQUENT = "Label.FileChooser.other.newFolder.subsequent";
	public static final String ID_LABEL_FILECHOOSER_WIN32_NEWFOLDER = "Label.FileChooser.win32.newFolder";
	public static final String ID_LABEL_FILECHOOSER_WIN32_NEWFOLDER_SUBSEQUENT = "Label.FileChooser.win32.newFolder.subsequent";
	
	/**
	 * Wizard dialog keys all start with Label.DialogWizard and capitalise the last segment, for
	 * example Name, Type and CreateNew.
	 */
	public static final String ID_LABEL_DIALOGWIZARD_NAME = "Label.DialogWizard.Name";	
	public static final String ID_LABEL_DIALOGWIZARD_TYPE = "Label.DialogWizard.Type";
	public static final String ID_LABEL_DIALOGWIZARD_CREATENEW = "Label.DialogWizard.CreateNew";
	public static final String ID_LABEL_DIALOGWIZARD_EDITINST = "Label.DialogWizard.EditInst";
	public static final String ID_LABEL_DIALOGWIZARD_DELINST = "Label.DialogWizard.DelInst";
	public static final String ID_LABEL_DIALOGWIZARD_EXIT = "Label.DialogWizard.Exit";
	public static final String ID_LABEL_DIALOGWIZARD_SWITCH = "Label.DialogWizard.Switch";
	public static final String ID_LABEL_DIALOGWIZARD_CURRENTSETTING = "Label.DialogWizard.CurrentSetting";
	public static final String ID_LABEL_DIALOGWIZARD_ABOUT = "Label.DialogWizard.About";
	public static final String ID_LABEL_DIALOGWIZARD_HELPLINK = "Label.DialogWizard.HelpLink";
	
	/**
	 * The WAR and EAR keys keep their last segment in upper case, so any table row must use the
	 * same capitals to compare equal.
	 */
	public static final String ID_LABEL_DIALOGGENWARWIZARD_WAR = "Label.DialogGenWarWizard.WAR";
	public static final String ID_LABEL_DIALOGGENWARWIZARD_EAR = "Label.DialogGenWarWizard.EAR";
	
	/**
	 * A general-purpose block follows, with two-segment keys such as Label.general and Label.value
	 * beside three-segment ones such as Label.units.bytes.
	 */
	public static final String ID_LABEL_EXECINPROGRESS = "Label.execInProgress";
	public static final String ID_LABEL_GENERAL = "Label.general";
	public static final String ID_LABEL_INFORMATION_NOTAVAILABLE = "Label.information.notavailable";
	/**
	 * There are two navigation prefix keys, one plain and one WithType. The four Properties keys
	 * after them combine a navigationX segment (Computer, Resource, Component, Group) with a
	 * trailing Properties segment.
	 */
	public static final String ID_LABEL_NAVIGATIONPREFIX = "Label.navigationPrefix";
	public static final String ID_LABEL_NAVIGATIONPREFIXWITHTYPE = "Label.navigationPrefixWithType";
	public static final String ID_LABEL_NAVIGATIONCOMPUTER_PROPERTIES = "Label.navigationComputer.Properties";
	public static final String ID_LABEL_NAVIGATIONRESOURCE_PROPERTIES = "Label.navigationResource.Properties";
	public static final String ID_LABEL_NAVIGATIONCOMPONENT_PROPERTIES = "Label.navigationComponent.Properties";
	public static final String ID_LABEL_NAVIGATIONGROUP_PROPERTIES = "Label.navigationGroup.Properties";
	public static final String ID_LABEL_PROPERTY = "Label.property";
	public static final String ID_LABEL_TREEHEADER = "Label.treeHeader";
	/**
	 * Unit keys all share Label.units. Most last segments are lower case (bytes, day, entries,
	 * hour, min, msec, sec, ticks), while GB, KB and MB are upper case.
	 */
	public static final String ID_LABEL_UNITS_BYTES = "Label.units.bytes";
	public static final String ID_LABEL_UNITS_DAY = "Label.units.day";
	public static final String ID_LABEL_UNITS_ENTRIES = "Label.units.entries";
	public static final String ID_LABEL_UNITS_GB = "Label.units.GB";
	public static final String ID_LABEL_UNITS_HOUR = "Label.units.hour";
	public static final String ID_LABEL_UNITS_KB = "Label.units.KB";
	public static final String ID_LABEL_UNITS_MB = "Label.units.MB";
	public static final String ID_LABEL_UNITS_MIN = "Label.units.min";
	public static final String ID_LABEL_UNITS_MSEC = "Label.units.msec";
	public static final String ID_LABEL_UNITS_SEC = "Label.units.sec";
	public static final String ID_LABEL_UNITS_TICKS = "Label.units.ticks";
	public static final String ID_LABEL_VALUE = "Label.value";
	public static final String ID_LABEL_EXPORT_XML = "Label.export.xml";
	/**
	 * Status keys: three for ServiceManager (NotInstalled, Running, Stopped) and three for Service
	 * (Running, Stopped, Unknown), each its own two-segment key.
	 */
	public static final String ID_LABEL_SERVICEMANAGERNOTINSTALLED = "Label.ServiceManagerNotInstalled";
	public static final String ID_LABEL_SERVICEMANAGERRUNNING = "Label.ServiceManagerRunning";
	public static final String ID_LABEL_SERVICEMANAGERSTOPPED = "Label.ServiceManagerStopped";
	public static final String ID_LABEL_SERVICERUNNING = "Label.ServiceRunning";
	public static final String ID_LABEL_SERVICESTOPPED = "Label.ServiceStopped";
	public static final String ID_LABEL_SERVICEUNKNOWN = "Label.ServiceUnknown";
	public static final String ID_LABEL_TYPE = "Label.Type";
	
	public static final String ID_LABEL_FOLDER_NOTIFICATION_DEFAULT_DATABASE = "Label.Folder.Notification.Default.Database";
	
	// Dialog CM Upgrade
	public static final String ID_LABEL_DIALOGCMUPGRADE_TEXT1 = "Label.DialogCMUpgrade.text1";
	/**
	 * The upgrade dialog text is split across the numbered keys text1, text2 and text3. text3 is
	 * declared after the Warning and checkbox keys, but declaration order does not affect any
	 * value.
	 */
	public static final String ID_LABEL_DIALOGCMUPGRADE_TEXT2 = "Label.DialogCMUpgrade.text2";
	public static final String ID_LABEL_DIALOGCMUPGRADE_DETAILSLINK = "Label.DialogCMUpgrade.detailsLink";
	
	// Dialog CM Upgrade Details
	public static final String ID_LABEL_DIALOGCMUPGRADEDETAILS_TEXT1 = "Label.DialogCMUpgradeDetails.text1";
	/**
	 * The details dialog uses its own prefix, DialogCMUpgradeDetails, so its text1 and text2 are
	 * distinct from the upgrade dialog's keys with the same last segment.
	 */
	public static final String ID_LABEL_DIALOGCMUPGRADEDETAILS_TEXT2 = "Label.DialogCMUpgradeDetails.text2";
	
	public static final String ID_LABEL_DIALOGCMUPGRADE_WARNING = "Label.DialogCMUpgrade.Warning";
	/**
	 * The RSCheckBox key has a .text child key below it; a table must hold both strings to answer
	 * both, since findID never derives one from the other.
	 */
	public static final String ID_LABEL_DIALOGCMUPGRADE_RSCHECKBOX = "Label.DialogCMUpgrade.RSCheckBox";
	public static final String ID_LABEL_DIALOGCMUPGRADE_RSCHECKBOX_TEXT = "Label.DialogCMUpgrade.RSCheckBox.text";
	public static final String ID_LABEL_DIALOGCMUPGRADE_TEXT3 = "Label.DialogCMUpgrade.text3";
	public static final String ID_LABEL_DIALOGCMUPGRADE_SHOWAGAINCHECKBOX = "Label.DialogCMUpgrade.ShowAgainCheckBox";
	
	// Menus
	public static final String ID_MENU_ACTIONS = "Menu.actions";
	/**
	 * Menu keys begin with Menu and nest, so the key for a menu, such as Menu.actions, is a string
	 * prefix of the keys for its entries, such as Menu.actions.start.
	 */
	public static final String ID_MENU_ACTIONS_GLOBALCONFIG = "Menu.actions.globalConfig";
	public static final String ID_MENU_ACTIONS_NEW_EMPTY = "Menu.actions.new.empty";
	public static final String ID_MENU_ACTIONS_RESTART = "Menu.actions.restart";  
	/**
	 * The no.mnemonic variants append two segments to their base key, so Menu.actions.restart
	 * becomes Menu.actions.restart.no.mnemonic. Restart, start and stop each have one; test,
	 * genwar, globalConfig and new.empty do not.
	 */
	public static final String ID_MENU_ACTIONS_RESTART_NO_MNEMONIC = "Menu.actions.restart.no.mnemonic";  
	
	public static final String ID_MENU_ACTIONS_START_NO_MNEMONIC = "Menu.actions.start.no.mnemonic";  
	public static final String ID_MENU_ACTIONS_START = "Menu.actions.start";  
	public static final String ID_MENU_ACTIONS_STOP = "Menu.actions.stop";  
	public static final String ID_MENU_ACTIONS_STOP_NO_MNEMONIC = "Menu.actions.stop.no.mnemonic";  
	public static final String ID_MENU_ACTIONS_TEST = "Menu.actions.test";
	public static final String ID_MENU_ACTIONS_GENWAR = "Menu.actions.genwar";

	public static final String ID_MENU_EDIT = "Menu.edit";
	/**
	 * Under Menu.edit, resetToDefault, new, rename and delete have no.mnemonic variants, while
	 * clear, copy, cut and paste have none.
	 */
	public static final String ID_MENU_EDIT_RESETTODEFAULT = "Menu.edit.resetToDefault";
	public static final String ID_MENU_EDIT_RESETTODEFAULT_NO_MNEMONIC = "Menu.edit.resetToDefault.no.mnemonic";
	public static final String ID_MENU_EDIT_NEW = "Menu.edit.new";
	public static final String ID_MENU_EDIT_NEW_NO_MNEMONIC = "Menu.edit.new.no.mnemonic";
	public static final String ID_MENU_EDIT_RENAME = "Menu.edit.rename";
	public static final String ID_MENU_EDIT_RENAME_NO_MNEMONIC = "Menu.edit.rename.no.mnemonic";
	public static final String ID_MENU_EDIT_CLEAR = "Menu.edit.clear";
	public static final String ID_MENU_EDIT_COPY = "Menu.edit.copy";
	public static final String ID_MENU_EDIT_CUT = "Menu.edit.cut";
	public static final String ID_MENU_EDIT_PASTE = "Menu.edit.paste";
	public static final String ID_MENU_EDIT_DELETE = "Menu.edit.delete";
	public static final String ID_MENU_EDIT_DELETE_NO_MNEMONIC = "Menu.edit.delete.no.mnemonic";
	
	/**
	 * The file, help and view menu keys use the same nesting; saveutf8 is a separate entry beside
	 * save rather than a variant segment under it.
	 */
	public static final String ID_MENU_FILE = "Menu.file";
	public static final String ID_MENU_FILE_EXIT = "Menu.file.exit";
	public static final String ID_MENU_FILE_PRINT = "Menu.file.print";
	public static final String ID_MENU_FILE_SAVE = "Menu.file.save";
	public static final String ID_MENU_FILE_SAVEUTF8 = "Menu.file.saveutf8";
	public static final String ID_MENU_FILE_EXPORT = "Menu.file.export";
	public static final String ID_MENU_HELP = "Menu.help";
	public static final String ID_MENU_HELP_ABOUT = "Menu.help.about";
	/**
	 * As with the install path label earlier, this constant's name differs from its value's last
	 * segment; the value is what any table must contain.
	 */
	public static final String ID_MENU_HELP_COGNOSONTHEWEB = "Menu.help.norbeviaOnTheWeb";
	public static final String ID_MENU_HELP_CONTENTS = "Menu.help.contents";
	public static final String ID_MENU_VIEW = "Menu.view";
	public static final String ID_MENU_VIEW_TOOLBAR = "Menu.view.toolbar";
	public static final String ID_MENU_VIEW_INSTALLPATH = "Menu.view.installPath";
	public static final String ID_MENU_VIEW_FONT = "Menu.view.font";	
	
	public static final String ID_MENU_WIZARD = "Menu.wizard";
			
	/**
	 * The Title group often reuses the dialog segment from that dialog's Label keys, for example
	 * Title.DialogGlobalConfig beside Label.DialogGlobalConfig.tabSupportedFonts.
	 */
	public static final String ID_TITLE_DIALOGABOUT = "Title.DialogAbout";
	public static final String ID_TITLE_DIALOGHELP = "Title.DialogHelp";
	/**
	 * Title.DialogEditValue.Parameter has a third segment, unlike most titles here, which have
	 * two.
	 */
	public static final String ID_TITLE_DIALOGEDITVALUE_PARAMETER = "Title.DialogEditValue.Parameter";
	public static final String ID_TITLE_DIALOGCREATENEW = "Title.DialogCreateNew";
	public static final String ID_TITLE_DIALOGRENAME = "Title.DialogRename";
	
	public static final String ID_TITLE_DIALOGGLOBALCONFIG = "Title.DialogGlobalConfig";
	public static final String ID_TITLE_DIALOGEXPORT = "Title.DialogExport";
	
	public static final String ID_TITLE_DIALOGFONTBROWSER = "Title.DialogFontBrowser"; 
	/**
	 * The Brs and Rs titles extend the plain Title.DialogFontEmbedBrowser key by one segment, so
	 * that plain key is a prefix of both, yet all three are matched separately.
	 */
	public static final String ID_TITLE_DIALOGFONTEMBEDBROWSER_BRS = "Title.DialogFontEmbedBrowser.Brs";
	public static final String ID_TITLE_DIALOGFONTEMBEDBROWSER_RS = "Title.DialogFontEmbedBrowser.Rs";
	public static final String ID_TITLE_DIALOGFONTEMBEDBROWSER = "Title.DialogFontEmbedBrowser";
	public static final String ID_TITLE_DIALOGFONTCHOOSER = "Title.DialogFontChooser";
	
	/**
	 * Title.Test.Initialization is the only title here whose second segment does not start with
	 * Dialog.
	 */
	public static final String ID_TITLE_TEST_INITIALIZATION = "Title.Test.Initialization";
	
	public static final String ID_TITLE_DIALOGCMUPGRADE = "Title.DialogCMUpgrade";
	public static final String ID_TITLE_DIALOGCMUPGRADEDETAILS = "Title.DialogCMUpgradeDetails";

	/**
	 * Tooltip keys spell Tooltip with a lowercase t in tip, while the file chooser keys above
	 * spell ToolTip; the two spellings are different strings under the case-sensitive comparison
	 * that findID uses.
	 */
	public static final String ID_TOOLTIP_ACTIONS_RESETTODEFAULT = "Tooltip.actions.resetToDefault";
	public static final String ID_TOOLTIP_ACTIONS_START = "Tooltip.actions.start";
	public static final String ID_TOOLTIP_ACTIONS_STOP = "Tooltip.actions.stop";
	public static final String ID_TOOLTIP_ACTIONS_RESTART = "Tooltip.actions.restart";
	public static final String ID_TOOLTIP_ACTIONS_TEST = "Tooltip.actions.test";
	public static final String ID_TOOLTIP_EDIT_COPY = "Tooltip.edit.copy";
	public static final String ID_TOOLTIP_EDIT_CUT = "Tooltip.edit.cut";
	public static final String ID_TOOLTIP_EDIT_PASTE = "Tooltip.edit.paste";
	public static final String ID_TOOLTIP_FILE_PRINT = "Tooltip.file.print";
	public static final String ID_TOOLTIP_FILE_SAVE = "Tooltip.file.save";
	public static final String ID_TOOLTIP_HELP_CONTENTS = "Tooltip.help.contents";
	/**
	 * The Message group starts here, directly after the tooltips. Its keys often add a purpose
	 * segment after the topic, such as notification, resolution or explanation.
	 */
	public static final String ID_MESSAGE_COMINGSOON = "Message.comingSoon";
	/**
	 * Many message keys come as a notification and resolution pair sharing a stem, for example
	 * Message.errorExistingServiceName.notification and .resolution. Some stems have only one of
	 * the two, such as Message.errorOnNew.noname.resolution, so code must not assume the partner
	 * key exists.
	 */
	public static final String ID_MESSAGE_CONFIGURATIONLIB_UNABLETOLOAD_EXPLANATION = "Message.configurationlib.unabletoload.explanation";
	public static final String ID_MESSAGE_CRYPTO_SUCCEEDED_NOTIFICATION = "Message.crypto.succeeded.notification";
	public static final String ID_MESSAGE_CRYPTO_CONTINUEINCLEARTEXT = "Message.crypto.continueInClearText";
	public static final String ID_MESSAGE_DELETE_CONFIRMATION = "Message.delete.confirmation";
	public static final String ID_MESSAGE_DELETE_AAA_CONFIRMATION = "Message.delete.aaa.confirmation";
	public static final String ID_MESSAGE_DELETE_CRYPTO_CONFIRMATION = "Message.delete.crypto.confirmation";
	public static final String ID_MESSAGE_ERROREXISTINGSERVICENAME_NOTIFICATION = "Message.errorExistingServiceName.notification";
	public static final String ID_MESSAGE_ERROREXISTINGSERVICENAME_RESOLUTION = "Message.errorExistingServiceName.resolution";
	public static final String ID_MESSAGE_ERRORONEDITCREDENTIAL_CONFIRM_NOTIFICATION = "Message.errorOnEditCredential.confirm.notification";
	public static final String ID_MESSAGE_ERRORONEDITCREDENTIAL_CONFIRM_RESOLUTION = "Message.errorOnEditCredential.confirm.resolution";
	public static final String ID_MESSAGE_ERRORONEDITCREDENTIAL_USERNAMEEMPTY_NOTIFICATION = "Message.errorOnEditCredential.usernameempty.notification";
	public static final String ID_MESSAGE_ERRORONEDITCREDENTIAL_USERNAMEEMPTY_RESOLUTION = "Message.errorOnEditCredential.usernameempty.resolution";
	/**
	 * The edit-path messages mix two notifications (pathnotexist, filenotexist) with three
	 * resolutions (pathnotexist, selectionwrong, selectionnotexist); only pathnotexist has both.
	 */
	public static final String ID_MESSAGE_ERRORONEDITPATH_PATHNOTEXIST_NOTIFICATION = "Message.errorOnEditPath.pathnotexist.notification";
	public static final String ID_MESSAGE_ERRORONEDITPATH_FILENOTEXIST_NOTIFICATION = "Message.errorOnEditPath.filenotexist.notification";
	public static final String ID_MESSAGE_ERRORONEDITPATH_PATHNOTEXIST_RESOLUTION = "Message.errorOnEditPath.pathnotexist.resolution";
	public static final String ID_MESSAGE_ERRORONEDITPATH_SELECTIONWRONG_RESOLUTION = "Message.errorOnEditPath.selectionwrong.resolution";
	public static final String ID_MESSAGE_ERRORONEDITPATH_SELECTIONNOTEXIST_RESOLUTION = "Message.errorOnEditPath.selectionnotexist.resolution";
	/**
	 * The generation wizard has four duplicate-check stems (fileduplicate, pathduplicate,
	 * filenamedup, pathnamedup), each with a notification key and a resolution key, eight keys in
	 * all.
	 */
	public static final String ID_MESSAGE_ERRORONGENWARWIZARD_FILEDUPLICATE_NOTIFICATION = "Message.errorOnGenWarWizard.fileduplicate.notification";
	public static final String ID_MESSAGE_ERRORONGENWARWIZARD_FILEDUPLICATE_RESOLUTION = "Message.errorOnGenWarWizard.fileduplicate.resolution";
	public static final String ID_MESSAGE_ERRORONGENWARWIZARD_PATHDUPLICATE_NOTIFICATION = "Message.errorOnGenWarWizard.pathduplicate.notification";
	public static final String ID_MESSAGE_ERRORONGENWARWIZARD_PATHDUPLICATE_RESOLUTION = "Message.errorOnGenWarWizard.pathduplicate.resolution";
	public static final String ID_MESSAGE_ERRORONGENWARWIZARD_FILENAMEDUP_NOTIFICATION = "Message.errorOnGenWarWizard.filenamedup.notification";
	public static final String ID_MESSAGE_ERRORONGENWARWIZARD_FILENAMEDUP_RESOLUTION = "Message.errorOnGenWarWizard.filenamedup.resolution";
	public static final String ID_MESSAGE_ERRORONGENWARWIZARD_PATHNAMEDUP_NOTIFICATION = "Message.errorOnGenWarWizard.pathnamedup.notification";
	public static final String ID_MESSAGE_ERRORONGENWARWIZARD_PATHNAMEDUP_RESOLUTION = "Message.errorOnGenWarWizard.pathnamedup.resolution";
	public static final String ID_MESSAGE_ERRORONNEW_NAMEDUP_NOTIFICATION = "Message.errorOnNew.namedup.notification";
	public static final String ID_MESSAGE_ERRORONNEW_NAMEDUP_RESOLUTION = "Message.errorOnNew.namedup.resolution";
	public static final String ID_MESSAGE_ERRORONNEW_NONAME_RESOLUTION = "Message.errorOnNew.noname.resolution";
	public static final String ID_MESSAGE_ERRORONRENAME_NOTIFICATION = "Message.errorOnRename.notification";
	public static final String ID_MESSAGE_ERRORONRENAME_RESOLUTION = "Message.errorOnRename.resolution";
	/**
	 * Bad-value resolutions exist for save, locale validation, global parameter validation and the
	 * wizard; each is its own key, with no matching notification declared here.
	 */
	public static final String ID_MESSAGE_ERRORONSAVE_BADVALUE_RESOLUTION = "Message.errorOnSave.badvalue.resolution";
	public static final String ID_MESSAGE_ERRORONVALIDATION_LOCALE_BADVALUE_RESOLUTION = "Message.errorOnValidation.locale.badvalue.resolution";
	public static final String ID_MESSAGE_ERRORONVALIDATION_GLOBALPARAM_BADVALUE_RESOLUTION = "Message.errorOnValidation.globalparam.badvalue.resolution";
	public static final String ID_MESSAGE_ERRORONWIZARD_BADVALUE_RESOLUTION = "Message.errorOnWizard.badvalue.resolution";

	/**
	 * Validation messages follow. Bounds use paired inclusive and exclusive keys (maxIncl,
	 * maxExcl, minIncl, minExcl) alongside range, and lengths use minLength, maxLength and
	 * totalLength.
	 */
	public static final String ID_MESSAGE_ERRORONVALIDATION_NOTINLIST = "Message.errorOnValidation.notInList";
	public static final String ID_MESSAGE_ERRORONVALIDATION_DATATYPE = "Message.errorOnValidation.dataType";
	public static final String ID_MESSAGE_ERRORONVALIDATION_INFO = "Message.errorOnValidation.info";
	public static final String ID_MESSAGE_ERRORONVALIDATION_MANDATORY = "Message.errorOnValidation.mandatory";
	/**
	 * mandatory.values extends the mandatory key by one segment, so
	 * Message.errorOnValidation.mandatory is a prefix of it, but findID still treats the two as
	 * unrelated.
	 */
	public static final String ID_MESSAGE_ERRORONVALIDATION_MANDATORY_VALUES = "Message.errorOnValidation.mandatory.values";
	public static final String ID_MESSAGE_ERRORONVALIDATION_RANGE = "Message.errorOnValidation.range";
	public static final String ID_MESSAGE_ERRORONVALIDATION_MAXEXCL = "Message.errorOnValidation.maxExcl";
	public static final String ID_MESSAGE_ERRORONVALIDATION_MAXINCL = "Message.errorOnValidation.maxIncl";
	public static final String ID_MESSAGE_ERRORONVALIDATION_MAXLENGTH = "Message.errorOnValidation.maxLength";
	public static final String ID_MESSAGE_ERRORONVALIDATION_MINEXCL = "Message.errorOnValidation.minExcl";
	public static final String ID_MESSAGE_ERRORONVALIDATION_MININCL = "Message.errorOnValidation.minIncl";
	public static final String ID_MESSAGE_ERRORONVALIDATION_MINLENGTH = "Message.errorOnValidation.minLength";
	public static final String ID_MESSAGE_ERRORONVALIDATION_TOTALLENGTH = "Message.errorOnValidation.totalLength";
	public static final String ID_MESSAGE_ERRORONVALIDATION_LANGUAGE = "Message.errorOnValidation.language";
	public static final String ID_MESSAGE_ERRORONVALIDATION_URL = "Message.errorOnValidation.url";
	/**
	 * url and url2 are separate keys, as are url.server.local and its .info child; the digit
	 * belongs to the segment itself rather than forming a new one, as with contextroot2 below.
	 */
	public static final String ID_MESSAGE_ERRORONVALIDATION_URL2 = "Message.errorOnValidation.url2";
	public static final String ID_MESSAGE_ERRORONVALIDATION_URL_SERVER_LOCAL = "Message.errorOnValidation.url.server.local";
	public static final String ID_MESSAGE_ERRORONVALIDATION_URL_SERVER_LOCAL_INFO = "Message.errorOnValidation.url.server.local.info";
	public static final String ID_MESSAGE_ERRORONVALIDATION_HOSTONLY = "Message.errorOnValidation.hostOnly";
	public static final String ID_MESSAGE_ERRORONVALIDATION_HOSTPORT = "Message.errorOnValidation.hostPort";
	public static final String ID_MESSAGE_ERRORONVALIDATION_HOSTINSTANCENAME = "Message.errorOnValidation.hostInstanceName";
		
	/**
	 * The instance name checks use instanceNameMissing as one stem and instanceNameInvalid as
	 * another: a plain key plus the reservedWord, firstLetter, character and length children.
	 */
	public static final String ID_MESSAGE_ERRORONVALIDATION_INSTANCENAMEMISSING = "Message.errorOnValidation.instanceNameMissing";
	public static final String ID_MESSAGE_ERRORONVALIDATION_INSTANCENAMEINVALID_RESERVEDWORD = "Message.errorOnValidation.instanceNameInvalid.reservedWord";
	public static final String ID_MESSAGE_ERRORONVALIDATION_INSTANCENAMEINVALID_FIRSTLETTER = "Message.errorOnValidation.instanceNameInvalid.firstLetter";
	public static final String ID_MESSAGE_ERRORONVALIDATION_INSTANCENAMEINVALID_CHARACTER = "Message.errorOnValidation.instanceNameInvalid.character";
	/**
	 * URL checks under Message.errorOnValidation.url cover specifierMissing, protocol, server,
	 * portMissing, portInvalid, path, contextroot and contextroot2.
	 */
	public static final String ID_MESSAGE_ERRORONVALIDATION_URL_SPECIFIERMISSING = "Message.errorOnValidation.url.specifierMissing";
	public static final String ID_MESSAGE_ERRORONVALIDATION_URL_PROTOCOL = "Message.errorOnValidation.url.protocol";
	public static final String ID_MESSAGE_ERRORONVALIDATION_URL_SERVER = "Message.errorOnValidation.url.server";
	public static final String ID_MESSAGE_ERRORONVALIDATION_URL_PORTMISSING = "Message.errorOnValidation.url.portMissing";
	public static final String ID_MESSAGE_ERRORONVALIDATION_URL_PORTINVALID = "Message.errorOnValidation.url.portInvalid";
	public static final String ID_MESSAGE_ERRORONVALIDATION_INSTANCENAMEINVALID = "Message.errorOnValidation.instanceNameInvalid";
	public static final String ID_MESSAGE_ERRORONVALIDATION_INSTANCENAMEINVALID_LENGTH = "Message.errorOnValidation.instanceNameInvalid.length";
	public static final String ID_MESSAGE_ERRORONVALIDATION_URL_PATH = "Message.errorOnValidation.url.path";
	public static final String ID_MESSAGE_ERRORONVALIDATION_URL_CONTEXTROOT = "Message.errorOnValidation.url.contextroot";
	public static final String ID_MESSAGE_ERRORONVALIDATION_URL_CONTEXTROOT2 = "Message.errorOnValidation.url.contextroot2";
	public static final String ID_MESSAGE_ERRORONVALIDATION_INVALIDCHARS = "Message.errorOnValidation.invalidChars";
	/**
	 * The URI keys split by kind: one absoluteURI key and three relativeURI keys for
	 * firstCharError, lastCharError and restInvalid.
	 */
	public static final String ID_MESSAGE_ERRORONVALIDATION_ABSOLUTEURI_ERROR = "Message.errorOnValidation.absoluteURI.error";
	public static final String ID_MESSAGE_ERRORONVALIDATION_RELATIVEURI_FIRSTCHARERROR = "Message.errorOnValidation.relativeURI.firstCharError";
	public static final String ID_MESSAGE_ERRORONVALIDATION_RELATIVEURI_LASTCHARERROR = "Message.errorOnValidation.relativeURI.lastCharError";
	public static final String ID_MESSAGE_ERRORONVALIDATION_RELATIVEURI_RESTINVALID = "Message.errorOnValidation.relativeURI.restInvalid";
	
	/**
	 * Message.FontName.invalid is the only Message key whose second segment starts with a capital
	 * letter, so it must be copied exactly.
	 */
	public static final String ID_MESSAGE_FONTNAME_INVALID = "Message.FontName.invalid";
	public static final String ID_MESSAGE_ERRORONVALIDATION_URI_FILEFORMATINVALID = "Message.errorOnValidation.uri.fileFormatInvalid";
	
	public static final String ID_MESSAGE_ERRORONVALIDATION_SYSTEMPASSWORD = "Message.errorOnValidation.systempassword";
	
	public static final String ID_MESSAGE_ERRORONSAVE_MINOCCURSPARAMETER_RESOLUTION = "Message.errorOnSave.minOccursParameter.resolution";
	public static final String ID_MESSAGE_ERRORONSAVE_MINOCCURSINSTANCE_RESOLUTION = "Message.errorOnSave.minOccursInstance.resolution";
	public static final String ID_MESSAGE_ERRORSUMMARYLABEL = "Message.errorSummaryLabel";
	public static final String ID_MESSAGE_ERROROUTOFMEMORY = "Message.errorOutOfMemory";
	public static final String ID_MESSAGE_ERRORONLOAD_COPYRIGHT = "Message.errorOnLoad.Copyright";
	
	public static final String ID_MESSAGE_ERRORONWRAPPING_GETDOCUMENT = "Message.errorOnWrapping.getDocument";
	
	/**
	 * Exit messages pair notifications with resolutions per topic (dirty, servicedeleted,
	 * servicedirty, servicestopped). The three service topics also carry a notification1 key, a
	 * numbered sibling of the plain notification.
	 */
	public static final String ID_MESSAGE_EXIT_DIRTY_NOTIFICATION = "Message.exit.dirty.notification";
	public static final String ID_MESSAGE_EXIT_DIRTY_RESOLUTION = "Message.exit.dirty.resolution";
	public static final String ID_MESSAGE_EXIT_SERVICEDELETED_NOTIFICATION = "Message.exit.servicedeleted.notification";
	public static final String ID_MESSAGE_EXIT_SERVICEDELETED_NOTIFICATION1 = "Message.exit.servicedeleted.notification1";
	public static final String ID_MESSAGE_EXIT_SERVICEDELETED_RESOLUTION = "Message.exit.servicedeleted.resolution";
	public static final String ID_MESSAGE_EXIT_SERVICEDIRTY_NOTIFICATION1 = "Message.exit.servicedirty.notification1";
	public static final String ID_MESSAGE_EXIT_SERVICEDIRTY_NOTIFICATION = "Message.exit.servicedirty.notification";
	public static final String ID_MESSAGE_EXIT_SERVICEDIRTY_RESOLUTION = "Message.exit.servicedirty.resolution";
	public static final String ID_MESSAGE_EXIT_SERVICESTOPPED_NOTIFICATION1 = "Message.exit.servicestopped.notification1";
	public static final String ID_MESSAGE_EXIT_SERVICESTOPPED_NOTIFICATION = "Message.exit.servicestopped.notification";
	public static final String ID_MESSAGE_EXIT_SERVICESTOPPED_RESOLUTION = "Message.exit.servicestopped.resolution";
	public static final String ID_MESSAGE_EXIT_SERVICEACTION_APPLY_RESOLUTION = "Message.exit.serviceaction.apply.resolution";
	/**
	 * The export keys come as a plain pair and a duplicate pair, each made of a notification and a
	 * resolution.
	 */
	public static final String ID_MESSAGE_EXPORT_NOTIFICATION = "Message.export.notification";
	public static final String ID_MESSAGE_EXPORT_RESOLUTION = "Message.export.resolution";
	public static final String ID_MESSAGE_EXPORT_DUPLICATE_NOTIFICATION = "Message.export.duplicate.notification";
	public static final String ID_MESSAGE_EXPORT_DUPLICATE_RESOLUTION = "Message.export.duplicate.resolution";
	/**
	 * The upgrade and default config keys end in notification or explanation; success and failed
	 * are separate segments before notification rather than flags on one key.
	 */
	public static final String ID_MESSAGE_UPGRADECONFIG_NOTIFICATION = "Message.upgradeConfig.notification";
	public static final String ID_MESSAGE_UPGRADECONFIG_SUCCESS_NOTIFICATION = "Message.upgradeConfig.success.notification";
	public static final String ID_MESSAGE_UPGRADECONFIG_FAILED_NOTIFICATION = "Message.upgradeConfig.failed.notification";
	public static final String ID_MESSAGE_UPGRADECONFIG_STARTUPFAILEDTRANSFORM_EXPLANATION = "Message.upgradeConfig.startupFailedTransform.explanation";
	public static final String ID_MESSAGE_UPGRADECONFIG_LOCALEFAILEDTRANSFORM_EXPLANATION = "Message.upgradeConfig.localeFailedTransform.explanation";		
	public static final String ID_MESSAGE_DEFAULTCONFIG_CREATE_NOTIFICATION = "Message.defaultConfig.create.notification";
	public static final String ID_MESSAGE_DEFAULTCONFIG_FAILED_NOTIFICATION = "Message.defaultConfig.failed.notification";
	/**
	 * Load config messages have one notification, one resolution and six explanations:
	 * invalidFormatStartup, failed, invalidEncoding, invalidFormatUIDoc, ioexception and
	 * missingUIDoc.
	 */
	public static final String ID_MESSAGE_LOADCONFIG_FAILED_NOTIFICATION = "Message.loadConfig.failed.notification";
	public static final String ID_MESSAGE_LOADCONFIG_INVALIDFORMATSTARTUP_EXPLANATION = "Message.loadConfig.invalidFormatStartup.explanation";
	public static final String ID_MESSAGE_LOADCONFIG_FAILED_EXPLANATION = "Message.loadConfig.failed.explanation";
	public static final String ID_MESSAGE_LOADCONFIG_FAILED_RESOLUTION = "Message.loadConfig.failed.resolution";
	public static final String ID_MESSAGE_LOADCONFIG_INVALIDENCODING_EXPLANATION = "Message.loadConfig.invalidEncoding.explanation";
	public static final String ID_MESSAGE_LOADCONFIG_INVALIDFORMATUIDOC_EXPLANATION = "Message.loadConfig.invalidFormatUIDoc.explanation";
	public static final String ID_MESSAGE_LOADCONFIG_IOEXCEPTION_EXPLANATION = "Message.loadConfig.ioexception.explanation";
	public static final String ID_MESSAGE_LOADCONFIG_MISSINGUIDOC_EXPLANATION = "Message.loadConfig.missingUIDoc.explanation";
	/**
	 * actionextps and extps are different second segments, so keys under Message.actionextps and
	 * Message.extps are matched separately even though the names overlap.
	 */
	public static final String ID_MESSAGE_ACTIONEXTPS_NULLISTREAM_NOTIFICATION = "Message.actionextps.nullIStream.notification";
	public static final String ID_MESSAGE_EXTPS_TIMEOUT_NOTIFICATION = "Message.extps.timeout.notification";
	public static final String ID_MESSAGE_EXTPS_IOEXCEPTION_NOTIFICATION = "Message.extps.ioexception.notification";	
	/**
	 * Among the saveConfig keys, modifiedXMLComment is the only one that ends in neither
	 * notification nor explanation.
	 */
	public static final String ID_MESSAGE_SAVECONFIG_FAILED_NOTIFICATION = "Message.saveConfig.failed.notification";
	public static final String ID_MESSAGE_SAVECONFIG_FAILED_UNABLETOMKDIR_EXPLANATION = "Message.saveConfig.failed.unableToMkdir.explanation";
	public static final String ID_MESSAGE_SAVECONFIG_MODIFIEDXMLCOMMENT = "Message.saveConfig.modifiedXMLComment";
	/**
	 * Locale load failures share one notification with three explanation variants (fileformat,
	 * parsing, notfound), which sit under explanation as a fourth segment; saving has a
	 * notification only.
	 */
	public static final String ID_MESSAGE_LOADLOCALE_FAILED_NOTIFICATION = "Message.loadLocale.failed.notification";
	public static final String ID_MESSAGE_LOADLOCALE_FAILED_EXPLANATION_FILEFORMAT = "Message.loadLocale.failed.explanation.fileformat";
	public static final String ID_MESSAGE_LOADLOCALE_FAILED_EXPLANATION_PARSING = "Message.loadLocale.failed.explanation.parsing";
	public static final String ID_MESSAGE_LOADLOCALE_FAILED_EXPLANATION_NOTFOUND = "Message.loadLocale.failed.explanation.notfound";
	public static final String ID_MESSAGE_SAVELOCALE_FAILED_NOTIFICATION = "Message.saveLocale.failed.notification";
	/**
	 * The Tomcat load and save keys end in the failure name rather than a purpose segment
	 * (filenotfound, missingnode, ioexception, parseError). The save keys run to five or six
	 * segments, for example dsnet.different.ssl.
	 */
	public static final String ID_MESSAGE_LOADTOMCAT_FAILED_FILENOTFOUND = "Message.loadTomcat.failed.filenotfound";
	public static final String ID_MESSAGE_SAVETOMCAT_FAILED_IDENTICAL_PORTNUMBER = "Message.saveTomcat.failed.identical.portnumber";
	public static final String ID_MESSAGE_SAVETOMCAT_FAILED_DSNET_DIFFERENTPORT = "Message.saveTomcat.failed.dsnet.differentport";
	public static final String ID_MESSAGE_SAVETOMCAT_FAILED_DSNET_DIFFERENT_SSL = "Message.saveTomcat.failed.dsnet.different.ssl";
	public static final String ID_MESSAGE_LOADTOMCAT_FAILED_MISSINGNODE = "Message.loadTomcat.failed.missingnode";	
	public static final String ID_MESSAGE_LOADTOMCAT_FAILED_IOEXCEPTION = "Message.loadTomcat.failed.ioexception";	
	public static final String ID_MESSAGE_LOADTOMCAT_FAILED_PARSEERROR = "Message.loadTomcat.failed.parseError";
	public static final String ID_MESSAGE_APPLICATION_TOMCAT_ERROR = "Message.application.Tomcat.error";
	
	/**
	 * The browser launch failure has the full triple of notification, explanation and resolution;
	 * the service failure below has only explanation and resolution.
	 */
	public static final String ID_MESSAGE_LAUNCHBROWSER_FAILED_NOTIFICATION = "Message.launchbrowser.failed.notification";
	public static final String ID_MESSAGE_LAUNCHBROWSER_FAILED_EXPLANATION = "Message.launchbrowser.failed.explanation";
	public static final String ID_MESSAGE_LAUNCHBROWSER_FAILED_RESOLUTION = "Message.launchbrowser.failed.resolution";
	public static final String ID_MESSAGE_SERVICE_FAILED_EXPLANATION = "Message.service.failed.explanation";
	public static final String ID_MESSAGE_SERVICE_FAILED_RESOLUTION = "Message.service.failed.resolution";
	public static final String ID_MESSAGE_SERVICE_INTERRUPTED_NOTIFICATION = "Message.service.interrupted.notification";
	
	/**
	 * These two keys add a status segment, with notrunning and notavailable as its children.
	 */
	public static final String ID_MESSAGE_SERVICE_STATUS_NOTRUNNING = "Message.service.status.notrunning";
	public static final String ID_MESSAGE_SERVICE_STATUS_NOTAVAILABLE = "Message.service.status.notavailable";

	/**
	 * The lock keys have a notification, an explanation and an exit resolution under failed, plus
	 * an explanation and a resolution under failedfatal. A silent-mode lock notification appears
	 * separately further down.
	 */
	public static final String ID_MESSAGE_GETLOCK_FAILED_NOTIFICATION = "Message.getlock.failed.notification";
	public static final String ID_MESSAGE_GETLOCK_FAILED_EXPLANATION = "Message.getlock.failed.explanation";
	public static final String ID_MESSAGE_GETLOCK_FAILED_EXIT_RESOLUTION = "Message.getlock.failed.exit.resolution";
	public static final String ID_MESSAGE_GETLOCK_FAILEDFATAL_EXPLANATION = "Message.getlock.failedfatal.explanation";
	public static final String ID_MESSAGE_GETLOCK_FAILEDFATAL_RESOLUTION = "Message.getlock.failedfatal.resolution";

	/**
	 * Action keys under Message.actionX use taskname, tasktext, actionlabel, actiondesc and
	 * actionhelp. actioncheckservice also has taskerror, actiondeletecrn has the five, and
	 * actionsave and actiontest have only the three action keys.
	 */
	public static final String ID_MESSAGE_ACTIONCHECKSERVICE_TASKNAME = "Message.actioncheckservice.taskname";
	public static final String ID_MESSAGE_ACTIONCHECKSERVICE_TASKTEXT = "Message.actioncheckservice.tasktext";
	public static final String ID_MESSAGE_ACTIONCHECKSERVICE_TASKERROR = "Message.actioncheckservice.taskerror";
	public static final String ID_MESSAGE_ACTIONCHECKSERVICE_ACTIONLABEL = "Message.actioncheckservice.actionlabel";
	public static final String ID_MESSAGE_ACTIONCHECKSERVICE_ACTIONDESC = "Message.actioncheckservice.actiondesc";
	public static final String ID_MESSAGE_ACTIONCHECKSERVICE_ACTIONHELP = "Message.actioncheckservice.actionhelp";

	public static final String ID_MESSAGE_ACTIONDELETECRN_TASKNAME = "Message.actiondeletecrn.taskname";
	public static final String ID_MESSAGE_ACTIONDELETECRN_TASKTEXT = "Message.actiondeletecrn.tasktext";
	public static final String ID_MESSAGE_ACTIONDELETECRN_ACTIONLABEL = "Message.actiondeletecrn.actionlabel";
	public static final String ID_MESSAGE_ACTIONDELETECRN_ACTIONDESC = "Message.actiondeletecrn.actiondesc";
	public static final String ID_MESSAGE_ACTIONDELETECRN_ACTIONHELP = "Message.actiondeletecrn.actionhelp";

	public static final String ID_MESSAGE_ACTIONSAVE_ACTIONLABEL = "Message.actionsave.actionlabel";
	public static final String ID_MESSAGE_ACTIONSAVE_ACTIONDESC = "Message.actionsave.actiondesc";
	public static final String ID_MESSAGE_ACTIONSAVE_ACTIONHELP = "Message.actionsave.actionhelp";

	/**
	 * The decrypt and backup actions each have a taskname plus their own error key (jhnotdefined,
	 * renameerror). The renameerrordetail key sits apart below, after a utils key.
	 */
	public static final String ID_MESSAGE_ACTIONDECRYPTCONFIG_TASKNAME = "Message.actiondecryptconfig.taskname";
	public static final String ID_MESSAGE_ACTIONDECRYPTCONFIG_JHNOTDEFINED = "Message.actiondecryptconfig.jhnotdefined";

	public static final String ID_MESSAGE_ACTIONBACKUPCRYPTO_TASKNAME = "Message.actionbackupcrypto.taskname";
	public static final String ID_MESSAGE_ACTIONBACKUPCRYPTO_RENAMEERROR = "Message.actionbackupcrypto.renameerror";
	
	public static final String ID_MESSAGE_UTILS_DELETEERRORDETAIL = "Message.utils.deleteerrordetail";
	
	public static final String ID_MESSAGE_ACTIONBACKUPCRYPTO_RENAMEERRORDETAIL = "Message.actionbackupcrypto.renameerrordetail";
	
	public static final String ID_MESSAGE_ACTIONTEST_ACTIONLABEL = "Message.actiontest.actionlabel";
	public static final String ID_MESSAGE_ACTIONTEST_ACTIONDESC = "Message.actiontest.actiondesc";
	public static final String ID_MESSAGE_ACTIONTEST_ACTIONHELP = "Message.actiontest.actionhelp";

	/**
	 * Message.testcbs has a label and two outcomes, fail and success, as three separate strings.
	 */
	public static final String ID_MESSAGE_TESTCBS_LABEL = "Message.testcbs.label";
	public static final String ID_MESSAGE_TESTCBS_FAIL = "Message.testcbs.fail";
	public static final String ID_MESSAGE_TESTCBS_SUCCESS = "Message.testcbs.success";
	
	
	//ACTION GENWAR
	public static final String ID_MESSAGE_ACTIONGENWAR_BUILDFILE_NOTFOUND = "Message.actiongenwar.buildfile_notfound";
	/**
	 * The key declared just above joins buildfile and notfound with an underscore, so it is a
	 * three-segment key whose last segment is buildfile_notfound, unlike the dotted genwar keys
	 * around it.
	 */
	public static final String ID_MESSAGE_ACTIONGENWAR_BUILDFILE = "Message.actiongenwar.buildfile";
	/**
	 * expand, genwar and genwar.ant each have a success key and a failed key, while updatepropfile
	 * has only a failed key.
	 */
	public static final String ID_MESSAGE_ACTIONGENWAR_EXPAND_SUCCESS = "Message.actiongenwar.expand.success";
	public static final String ID_MESSAGE_ACTIONGENWAR_EXPAND_FAILED = "Message.actiongenwar.expand.failed";
	public static final String ID_MESSAGE_ACTIONGENWAR_GENWAR_SUCCESS = "Message.actiongenwar.genwar.success";
	public static final String ID_MESSAGE_ACTIONGENWAR_GENWAR_FAILED = "Message.actiongenwar.genwar.failed";
	public static final String ID_MESSAGE_ACTIONGENWAR_GENWAR_ANT_FAILED = "Message.actiongenwar.genwar.ant.failed";
	public static final String ID_MESSAGE_ACTIONGENWAR_GENWAR_ANT_SUCCESS = "Message.actiongenwar.genwar.ant.success";
	public static final String ID_MESSAGE_ACTIONGENWAR_UPDATEPROPFILE_FAILED = "Message.actiongenwar.updatepropfile.failed";

	/**
	 * Global configuration messages have four entry and locale outcomes (empty.entry,
	 * existing.entry, language.only, invalid.locale) and a notification and resolution pair for
	 * validation errors. They also have warning keys for deleting several locales or one locale,
	 * each with a child key one segment longer.
	 */
	public static final String ID_MESSAGE_GLOBALCONFIGURATION_EMPTY_ENTRY = "Message.globalConfiguration.empty.entry";
	public static final String ID_MESSAGE_GLOBALCONFIGURATION_EXISTING_ENTRY = "Message.globalConfiguration.existing.entry";
	public static final String ID_MESSAGE_GLOBALCONFIGURATION_LANGUAGE_ONLY = "Message.globalConfiguration.language.only";
	public static final String ID_MESSAGE_GLOBALCONFIGURATION_INVALID_LOCALE = "Message.globalConfiguration.invalid.locale";
	public static final String ID_MESSAGE_GLOBALCONFIGURATION_VALIDATION_ERROR_NOTIFICATION = "Message.globalConfiguration.validation.error.notification";
	public static final String ID_MESSAGE_GLOBALCONFIGURATION_VALIDATION_ERROR_RESOLUTION = "Message.globalConfiguration.validation.error.resolution";
	public static final String ID_MESSAGE_GLOBALCONFIGURATION_WARNING_DELETING_LOCALES = "Message.globalConfiguration.warning.deleting.locales"; 
	public static final String ID_MESSAGE_GLOBALCONFIGURATION_WARNING_DELETING_LOCALES_FIX = "Message.globalConfiguration.warning.deleting.locales.fix";
	public static final String ID_MESSAGE_GLOBALCONFIGURATION_WARNING_DELETING_ONE_LOCALE = "Message.globalConfiguration.warning.deleting.one.locale";
	public static final String ID_MESSAGE_GLOBALCONFIGURATION_WARNING_DELETING_ONE_LOCALE_FIX = "Message.globalConfiguration.warning.deleting.one.locale.fix";
	/**
	 * The array parameter name checks, emptyname and spaceinname, both sit under
	 * Message.arrayParameter.invalid.
	 */
	public static final String ID_MESSAGE_ARRAYPARAMETER_INVALID_EMPTYNAME = "Message.arrayParameter.invalid.emptyname";
	public static final String ID_MESSAGE_ARRAYPARAMETER_INVALID_SPACEINNAME = "Message.arrayParameter.invalid.spaceinname";


	/**
	 * Silent-mode keys under Message.silent name steps such as encrypt, load, save, start,
	 * stopping, validate, registering and unregistering. The status key has failure and success
	 * children.
	 */
	public static final String ID_MESSAGE_SILENT_BEGIN = "Message.silent.begin";
	public static final String ID_MESSAGE_SILENT_ENCRYPT = "Message.silent.encrypt";
	
	public static final String ID_MESSAGE_SILENT_GETLOCK_FAILED_NOTIFICATION = "Message.silent.getlock.failed.notification";

	public static final String ID_MESSAGE_SILENT_END = "Message.silent.end";
	/**
	 * isrunning, isrunning2 and the .true and .false children are four independent keys; a lookup
	 * for one never yields another.
	 */
	public static final String ID_MESSAGE_SILENT_ISRUNNING = "Message.silent.isrunning";
	public static final String ID_MESSAGE_SILENT_ISRUNNING2 = "Message.silent.isrunning2";
	public static final String ID_MESSAGE_SILENT_ISRUNNING_FALSE = "Message.silent.isrunning.false";
	public static final String ID_MESSAGE_SILENT_ISRUNNING_TRUE = "Message.silent.isrunning.true";
	public static final String ID_MESSAGE_SILENT_LOAD = "Message.silent.load";
	public static final String ID_MESSAGE_SILENT_SAVE = "Message.silent.save";
	public static final String ID_MESSAGE_SILENT_START = "Message.silent.start";
	public static final String ID_MESSAGE_SILENT_STATUS_FAILURE = "Message.silent.status.failure";
	public static final String ID_MESSAGE_SILENT_STATUS_SUCCESS = "Message.silent.status.success";
	public static final String ID_MESSAGE_SILENT_STOPPING = "Message.silent.stopping";
	public static final String ID_MESSAGE_SILENT_VALIDATE = "Message.silent.validate";
	//REG / UNREG
	public static final String ID_MESSAGE_SILENT_REGISTERING = "Message.silent.registering";
	public static final String ID_MESSAGE_SILENT_UNREGISTERING = "Message.silent.unregistering";

	/**
	 * The start and stop succeeded notifications, the startupfile keys and the Java check
	 * explanation sit together before the Message.task run.
	 */
	public static final String ID_MESSAGE_START_SUCCEEDED_NOTIFICATION = "Message.start.succeeded.notification";
	public static final String ID_MESSAGE_STARTUPFILE_FAILED_EXIT_RESOLUTION = "Message.startupfile.failed.exit.resolution";
	public static final String ID_MESSAGE_STARTUPFILE_UNABLETOLOAD_EXPLANATION = "Message.startupfile.unabletoload.explanation";
	public static final String ID_MESSAGE_STOP_SUCCEEDED_NOTIFICATION = "Message.stop.succeeded.notification";
	public static final String ID_MESSAGE_JAVA_CHECK_EXPLANATION = "Message.java.check.explanation";
	/**
	 * Task keys include checkWebXML with an .update child; as elsewhere, the child is a separate
	 * string that findID cannot reach through its parent.
	 */
	public static final String ID_MESSAGE_TASK_VALIDATE = "Message.task.validate";
	public static final String ID_MESSAGE_TASK_CHECKENCRYPTEDDATA = "Message.task.checkEncryptedData";
	public static final String ID_MESSAGE_TASK_CRYPTO = "Message.task.crypto";
	public static final String ID_MESSAGE_TASK_BACKUP = "Message.task.backup";
	public static final String ID_MESSAGE_TASK_SAVECONFIG = "Message.task.saveconfig";
	public static final String ID_MESSAGE_TASK_SAVELOCALE = "Message.task.savelocale";
	public static final String ID_MESSAGE_TASK_SAVETOMCAT = "Message.task.savetomcat";
	public static final String ID_MESSAGE_TASK_CHECKWEBXML = "Message.task.checkWebXML";
	public static final String ID_MESSAGE_TASK_CHECKWEBXML_UPDATE = "Message.task.checkWebXML.update";
	
	/**
	 * The service tasks are four keys: stop, start, register and unregister. The CMUpgrade task
	 * below has an opcancelled child.
	 */
	public static final String ID_MESSAGE_TASK_STOPSERVICE = "Message.task.stopservice";
	public static final String ID_MESSAGE_TASK_STARTSERVICE = "Message.task.startservice";
	public static final String ID_MESSAGE_TASK_REGISTERSERVICE = "Message.task.registerservice";
	public static final String ID_MESSAGE_TASK_UNREGISTERSERVICE = "Message.task.unregisterservice";
	
	public static final String ID_MESSAGE_TASK_CMUPGRADE = "Message.task.CMUpgrade";
	public static final String ID_MESSAGE_TASK_CMUPGRADE_OPCANCELLED = "Message.task.CMUpgrade.opcancelled";
	
	public static final String ID_MESSAGE_REQUEST_USER_TO_WAIT = "Message.request.user.to.wait";
	
	public static final String ID_MESSAGE_ERRORONVALIDATION_CRYPTOGRAPHY_SYMETRIC = "Message.errorOnValidation.Cryptography.Symetric";
	public static final String ID_MESSAGE_TASK_VALIDATE_CRYPTOGRAHY = "Message.task.validate.cryptograhy";
	/**
	 * For the crypto key errors, the win32 resolutions are numbered .1 and .2 and unix has one.
	 * The mismatch keys have resolve one and two, regenkey notifications one and two, a regenkey
	 * resolution, and a checkservice child of that resolution.
	 */
	public static final String ID_MESSAGE_TASK_ERROR_CRYPTOKEYS_RESOLVE_WIN32_1 = "Message.task.error.cryptokeys.resolve.win32.1";
	public static final String ID_MESSAGE_TASK_ERROR_CRYPTOKEYS_RESOLVE_WIN32_2 = "Message.task.error.cryptokeys.resolve.win32.2";
	public static final String ID_MESSAGE_TASK_ERROR_CRYPTOKEYS_RESOLVE_UNIX = "Message.task.error.cryptokeys.resolve.unix";
	public static final String ID_MESSAGE_TASK_ERROR_CRYPTOKEYS_MISMATCH_RESOLVE_ONE = "Message.task.error.cryptokeys.mismatch.resolve.one";
	public static final String ID_MESSAGE_TASK_ERROR_CRYPTOKEYS_MISMATCH_RESOLVE_TWO = "Message.task.error.cryptokeys.mismatch.resolve.two";
	public static final String ID_MESSAGE_TASK_ERROR_CRYPTOKEYS_MISMATCH_REGENKEY_NOTIFICATION_ONE = "Message.task.error.cryptokeys.mismatch.regenkey.notification.one";
	public static final String ID_MESSAGE_TASK_ERROR_CRYPTOKEYS_MISMATCH_REGENKEY_NOTIFICATION_TWO = "Message.task.error.cryptokeys.mismatch.regenkey.notification.two";
	public static final String ID_MESSAGE_TASK_ERROR_CRYPTOKEYS_MISMATCH_REGENKEY_RESOLUTION = "Message.task.error.cryptokeys.mismatch.regenkey.resolution";
	public static final String ID_MESSAGE_TASK_ERROR_CRYPTOKEYS_MISMATCH_REGENKEY_RESOLUTION_CHECKSERVICE = "Message.task.error.cryptokeys.mismatch.regenkey.resolution.checkservice";
	public static final String ID_MESSAGE_ERRORONGENCRYPTO = "Message.errorOnGenCrypto";
	
		
	/**
	 * The run failure is another notification, explanation and resolution triple.
	 */
	public static final String ID_MESSAGE_RUN_FAILED_NOTIFICATION = "Message.run.failed.notification";
	public static final String ID_MESSAGE_RUN_FAILED_EXPLANATION = "Message.run.failed.explanation";
	public static final String ID_MESSAGE_RUN_FAILED_RESOLUTION = "Message.run.failed.resolution";

	/**
	 * The SSL consistency keys sit under Message.checkSSL.inconsistency, one per name in the last
	 * segment, and every last segment here is capitalised.
	 */
	public static final String ID_MESSAGE_CHECKSSL_INCONSISTENCY_INTERNALEXTERNALSSL = "Message.checkSSL.inconsistency.InternalExternalSSL";
	public static final String ID_MESSAGE_CHECKSSL_INCONSISTENCY_DISPATCHERURIPREFIX = "Message.checkSSL.inconsistency.DispatcherURIPrefix";
	public static final String ID_MESSAGE_CHECKSSL_INCONSISTENCY_LOGSERVERENABLESSL = "Message.checkSSL.inconsistency.LogServerEnableSSL";
	public static final String ID_MESSAGE_CHECKSSL_INCONSISTENCY_CONSOLIDATORENABLESSL = "Message.checkSSL.inconsistency.ConsolidatorEnableSSL";

	/**
	 * checkTestResults has label, prompt and abort keys.
	 */
	public static final String ID_MESSAGE_CHECKTESTRESULTS_LABEL = "Message.checkTestResults.label";
	public static final String ID_MESSAGE_CHECKTESTRESULTS_PROMPT = "Message.checkTestResults.prompt";
	public static final String ID_MESSAGE_CHECKTESTRESULTS_ABORT = "Message.checkTestResults.abort";
	
	/**
	 * Four short task keys follow: error, warning, info and cancel.
	 */
	public static final String ID_MESSAGE_TASK_ERROR = "Message.task.error";
	public static final String ID_MESSAGE_TASK_WARNING = "Message.task.warning";
	public static final String ID_MESSAGE_TASK_INFO = "Message.task.info";
	public static final String ID_MESSAGE_TASK_CANCEL = "Message.task.cancel";
	
	/**
	 * The wizard exit and load failure keys each pair a notification with a resolution. The undo
	 * failures have a general pair plus save and deletecrn notifications without their own
	 * resolutions.
	 */
	public static final String ID_MESSAGE_WIZARD_EXIT_NOTIFICATION = "Message.wizard.exit.notification";
	public static final String ID_MESSAGE_WIZARD_EXIT_RESOLUTION = "Message.wizard.exit.resolution";
	public static final String ID_MESSAGE_WIZARD_LOAD_FAILED_NOTIFICATION = "Message.wizard.load.failed.notification";
	public static final String ID_MESSAGE_WIZARD_LOAD_FAILED_RESOLUTION = "Message.wizard.load.failed.resolution";
	public static final String ID_MESSAGE_ACTION_UNDO_FAILED_NOTIFICATION = "Message.action.undo.failed.notification";
	public static final String ID_MESSAGE_ACTION_UNDO_FAILED_RESOLUTION = "Message.action.undo.failed.resolution";
	public static final String ID_MESSAGE_ACTION_SAVE_UNDO_FAILED_NOTIFICATION = "Message.action.save.undo.failed.notification";
	public static final String ID_MESSAGE_ACTION_DELETECRN_UNDO_FAILED_NOTIFICATION = "Message.action.deletecrn.undo.failed.notification";
	public static final String ID_MESSAGE_SILENTACTION_FAILED_RESOLUTION = "Message.silentaction.failed.resolution";
	public static final String ID_MESSAGE_ERROR_COPY_FILE = "Message.error.copy.file";


		
		// STANDARD CFG ERROR MESSAGES
		public static final String ID_CFG_ERR_INSTALL_FAILED = "CFG_ERR_INSTALL_FAILED";
		/**
		 * The CFG error identifiers drop the dotted form and use upper case with underscores. They
		 * still work with findID, which compares whole strings whatever their format.
		 */
		public static final String ID_CFG_ERR_UNINSTALL_FAILED = "CFG_ERR_UNINSTALL_FAILED";
		public static final String ID_CFG_ERR_START_FAILED = "CFG_ERR_START_FAILED";
		public static final String ID_CFG_ERR_STOP_FAILED = "CFG_ERR_STOP_FAILED";
		public static final String ID_CFG_ERR_ISRUNNING_FAILED = "CFG_ERR_ISRUNNING_FAILED";
		public static final String ID_CFG_ERR_TIMEOUT = "CFG_ERR_TIMEOUT";
		/**
		 * Unlike the other CFG error values, this one ends in lower case (encrypted_failed).
		 * String.compareTo is case sensitive, so a table row spelled CFG_ERR_ENCRYPTED_FAILED
		 * would not match it.
		 */
		public static final String ID_CFG_ERR_ENCRYPTED_FAILED = "CFG_ERR_encrypted_failed";

		// CFG MESSAGES
		public static final String ID_MESSAGE_SERVICE_DESCRIPTION= "Message.service.description";
		
		// Find the corresponding value for the id in the array arrayIDs 
		public static String findID(String[][] arrayIDs, String id) {
			// Starts as null so that a search finding no row falls through and returns null, which
			// callers must handle.
			String value = null;
			
			// Scans rows from index 0 upward and stops at the first match. For the table
			// {{"a","1"},{"b","2"},{"b","3"}} and id "b", the result is "2" and the third row is
			// never read. Cost grows linearly with the row count. A null arrayIDs throws
			// NullPointerException here, while an empty array skips the loop and yields null.
			for (int i = 0 ; i < arrayIDs.length ; i++) {
	    		// compareTo returns 0 exactly when both strings hold the same characters, so this
	    		// is a case-sensitive equality test: "Label.ButtonOK" matches but "label.buttonok"
	    		// does not. Each row needs a non-null element 0, and once any row is compared the
	    		// id must be non-null, otherwise a NullPointerException is thrown.
	    		if ( arrayIDs[i][0].compareTo(id) == 0 ) {
	    			// Only a matching row's element 1 is read, so a row shorter than two elements
	    			// fails with ArrayIndexOutOfBoundsException only when it matches. The returned
	    			// value may itself be null if the table holds null in that position.
	    			return arrayIDs[i][1];
	    		}		    		
	    	}
			
			// Reached only when no row matched, which includes an empty table; for {{"a","1"}} and
			// id "c", the single comparison is nonzero and null is returned.
			return value;
		}		
}
