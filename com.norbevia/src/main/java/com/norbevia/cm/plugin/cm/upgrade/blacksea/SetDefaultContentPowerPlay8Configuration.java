/*
 * Supplies a default powerPlay8Configuration property during a content upgrade when a node does
 * not already carry one. The framework reaches the class through the CMUpgradePlugin methods
 * initialize, upgrade and terminate. Only upgrade does any work, and the class keeps no instance
 * state, so nothing depends on the order of those calls. Upgrade reads the current property value
 * from the supplied data and returns null when a value is already present. Otherwise it returns a
 * result whose data map sets the property to the fixed XML in DEFAULT_POWERPLAY8CONFIGURATION,
 * marked as upgraded with the continue action.
 */
package com.norbevia.cm.plugin.cm.upgrade.blacksea;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;

import java.util.HashMap;
import java.util.Map;

/**
 * The plugin has no mutable fields; the only data it holds is the static final default string, so
 * nothing carries over from one upgrade call to the next.
 */
public class SetDefaultContentPowerPlay8Configuration implements CMUpgradePlugin
{
    /**
     * Default value written into the powerPlay8Configuration property. The inner configuration
     * tree is XML-escaped (&lt;, &gt;, &amp;quot;) so it is stored as text inside the value
     * element rather than as child elements. Attribute values follow a comma-separated pattern of
     * type code, constraint and default, for example "IN,N:1,15" or "TX,H,localhost:8010". Host
     * names and ports such as localhost:8010, the gateway and the dispatch URL are fixed literals
     * and are not rewritten per installation. Edits must keep the escaping intact, because an
     * unescaped '<' would change the structure of the outer XML.
     */
    public static final String DEFAULT_POWERPLAY8CONFIGURATION = "" +
    "<powerPlay8Configuration xsi:type=\"cm:xmlEncodedXMLProp\">" +
    "<value xsi:type=\"xsd:xmlEncodedXML\">" +
    "&lt;?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?&gt;" +
    " &lt;CfgTree Revision=\"TX,,106,10,7,21,54,45\" Class=\"TX,,SRV\" LocalSource=\"TX,,\" Mirrors=\"TX,,\" Enabled=\"IN,,1\" Name=\"TX,,localhost:8010\" Version=\"70400\" ID=\"TX,,localhost:8010\" Label=\"TX,,\" Description=\"TX,,\"&gt;" +
    "   &lt;FLD&gt;" +
    "     &lt;Control MinProcess=\"IN,,0\" MaxProcess=\"IN,,1\"/&gt;" +
    "     &lt;Options Shared=\"IN,Y,1\" MountAt=\"TX,,\"/&gt;" +
    "     &lt;Publish CRN_report_path=\"TX,CF,/content\" Upfront_url=\"TX,H,\" Upfront_report_newsbox=\"TX,NB,//\" Portal_enable=\"IN,Y,1\" Upfront_template=\"TX,,pp_saveas.utml\" Alert_enable=\"IN,Y,0\" AlertAgent_template=\"TX,,nc_publish_agent_rule.utml\" UpdateAgent_template=\"TX,,nc_publish_agent_rule.utml\" TOC_enable=\"IN,Y,1\" Upfront_cube_newsbox=\"TX,NB,//\" Upfront_server=\"TX,H,localhost:8010\" CRN_cube_path=\"TX,CF,/content\"/&gt;" +
    "   &lt;/FLD&gt;" +
    "   &lt;PWQ&gt;" +
    "     &lt;Authentication NameSpace=\"TX,,\"/&gt;" +
    "     &lt;Control PassportVerificationTimeout=\"IN,N:0,15\" PPDSTimeoutSec=\"IN,N:1,900\" ProcessExpirationTime=\"IN,N:0,1440\" ProcessTimeout=\"IN,N:1,15\" QPThreshold=\"IN,N:0:10,10\" ConnectTimeout=\"IN,N:0,15\" MinProcess=\"IN,N:0,0\" ReadCacheSize=\"IN,N:0,0\" QueueMirrorThreshold=\"IN,N:0,0\" MaxProcess=\"IN,N:0,1\" ExclusiveQPforClient=\"IN,Y,0\"/&gt;" +
    "     &lt;Display Resolution=\"IN,L:Resolution,1\" HTMLRenderAs=\"IN,L:HTMLRenderAs,1\"&gt;" +
    "       &lt;ChartFrame TextColor=\"TX,C,#000000\" Transparent=\"IN,Y,0\" LinkColor=\"TX,C,#000099\" Image=\"TX,G,\" UseImage=\"IN,Y,0\" Color=\"TX,C,#FFFFFF\"/&gt;" +
    "       &lt;Dimension Transparent=\"IN,Y,0\" Banner_enable=\"IN,Y,1\" Image=\"TX,G,\" UseImage=\"IN,Y,0\" Color=\"TX,C,#CCCCCC\"/&gt;" +
    "       &lt;Menu ListLimit=\"IN,N:1,200\" LabelWidth=\"IN,N:10,40\"/&gt;" +
    "       &lt;Page RowLimit=\"TX,L:PageLimit,50\" ColLimit=\"TX,L:PageLimit,20\"/&gt;" +
    "       &lt;Toolbar RowsPerPage_enable=\"IN,Y,1\" Custom1_enable=\"IN,Y,0\" SuppressZeroRows_enable=\"IN,Y,1\" CustomSubsets_enable=\"IN,Y,1\" Custom4_enable=\"IN,Y,0\" Bookmark_enable=\"IN,Y,1\" SuppressZeroCols_enable=\"IN,Y,1\" Reset_enable=\"IN,Y,1\" PDFOptions_enable=\"IN,Y,1\" Transparent=\"IN,Y,0\" SplitView_enable=\"IN,Y,1\" Custom7_enable=\"IN,Y,0\" Back_enable=\"IN,Y,1\" SwapAxis_enable=\"IN,Y,1\" DrillThru_enable=\"IN,Y,1\" CustomException_enable=\"IN,Y,1\" StackedBar_enable=\"IN,Y,1\" Pie_enable=\"IN,Y,1\" DisplayOptions_enable=\"IN,Y,1\" Alert_enable=\"IN,Y,1\" Help_enable=\"IN,Y,1\" Explain_enable=\"IN,Y,1\" Custom2_enable=\"IN,Y,0\" Correlation_enable=\"IN,Y,1\" ExportCSV_enable=\"IN,Y,1\" SuppressZeroOptions_enable=\"IN,Y,1\" SaveAs_enable=\"IN,Y,1\" Image=\"TX,G,\" Custom5_enable=\"IN,Y,0\" SimpleLine_enable=\"IN,Y,1\" SimpleBar_enable=\"IN,Y,1\" FitCharts_enable=\"IN,Y,1\" Find_enable=\"IN,Y,1\" Custom8_enable=\"IN,Y,0\" ExportPDF_enable=\"IN,Y,0\" UseImage=\"IN,Y,0\" Save_enable=\"IN,Y,1\" ColumnsPerPage_enable=\"IN,Y,1\" SuppressZero_enable=\"IN,Y,1\" Suppress8020_enable=\"IN,Y,1\" EditTitle_enable=\"IN,Y,1\" Custom3_enable=\"IN,Y,0\" ClusterBar_enable=\"IN,Y,1\" Rank_enable=\"IN,Y,1\" MultiLine_enable=\"IN,Y,1\" HideShow_enable=\"IN,Y,1\" Xtab_enable=\"IN,Y,1\" IndentedXtab_enable=\"IN,Y,1\" GetDataLater_enable=\"IN,Y,1\" Custom6_enable=\"IN,Y,0\" ChartOpts_enable=\"IN,Y,1\" ThreeD_enable=\"IN,Y,1\" Scatter_enable=\"IN,Y,1\" ExportXLS_enable=\"IN,Y,1\" Exception_enable=\"IN,Y,0\" Color=\"TX,C,#CCCCCC\" Calculation_enable=\"IN,Y,1\"/&gt;" +
    "       &lt;Xtab Transparent=\"IN,Y,0\" Image=\"TX,G,\" UseImage=\"IN,Y,0\" Color=\"TX,C,#FFFFFF\"/&gt;" +
    "       &lt;XtabFrame TextColor=\"TX,C,#000000\" Transparent=\"IN,Y,0\" LinkColor=\"TX,C,#000099\" Image=\"TX,G,\" UseImage=\"IN,Y,0\" Color=\"TX,C,#FFFFFF\"/&gt;" +
    "     &lt;/Display&gt;" +
    "     &lt;DrillThru MDC_url=\"TX,H,\" IWR_enable=\"IN,Y,0\" IWR_newsbox=\"TX,NB,\" MDC_newsbox=\"TX,NB,\" CRR_location=\"TX,H,\" CRR_enable=\"IN,Y,0\" CQ_enable=\"IN,Y,0\" IWR_url=\"TX,H,\" CRR_url=\"TX,H,\" CRR_assist=\"IN,Y,0\" MDC_server=\"TX,H,localhost:8010\" MDC_enable=\"IN,Y,0\" CQ_url=\"TX,H,\" MDC_CRN_folder=\"TX,CF,\"/&gt;" +
    "     &lt;Options GroupOtherLegendOfPie=\"IN,Y,1\" Title=\"TX,MT,\" Shared=\"IN,Y,1\" MaxBookmarkUrlSize=\"IN,,2048\" SecureTempFiles=\"IN,Y,0\" SaveAsMDC=\"IN,Y,0\" TimeoutQueuedRequest=\"IN,,30\" GetData=\"IN,Y,1\" ClientAccess=\"IN,L:Access,2\" AuditLevel=\"IN,L:Audit,0\" HtmlTitleEncode=\"IN,Y,1\" UseServerSideTransformation=\"IN,Y,1\" PrintTo=\"TX,,Print Settings\" CSVDimLine=\"IN,Y,0\" PDFRenderingLayout=\"IN,L:PDFRenderingLayout,0\" JavaScriptArraySize=\"IN,,16000\" ExcelTitleInWorksheet=\"IN,Y,1\"/&gt;" +
    "     &lt;Publish Portal_enable=\"IN,Y,1\" Alert_enable=\"IN,Y,0\" TOC_enable=\"IN,Y,1\"/&gt;" +
    "   &lt;/PWQ&gt;" +
    "   &lt;PWR&gt;" +
    "     &lt;Control ProcessExpirationTime=\"IN,N:0,1440\" OpenReportTimeout=\"IN,N:1,5\" ProcessTimeout=\"IN,N:1,15\" ConnectTimeout=\"IN,N:0,15\" MinProcess=\"IN,N:0,0\" QueueMirrorThreshold=\"IN,N:0,0\" MaxProcess=\"IN,N:0,1\"/&gt;" +
    "     &lt;Display Resolution=\"IN,L:Resolution,1\"&gt;" +
    "       &lt;Page SimulatePatterns_enable=\"IN,Y,1\" EmbedFonts_enable=\"IN,Y,0\"/&gt;" +
    "     &lt;/Display&gt;" +
    "     &lt;DrillThru MDC_url=\"TX,H,\" IWR_enable=\"IN,Y,0\" IWR_newsbox=\"TX,NB,\" CRR_location=\"TX,H,\" CRR_enable=\"IN,Y,0\" CQ_enable=\"IN,Y,0\" IWR_url=\"TX,H,\" CRR_url=\"TX,H,\" CRR_assist=\"IN,Y,0\" MDC_server=\"TX,H,\" MDC_enable=\"IN,Y,0\" CQ_url=\"TX,H,\"/&gt;" +
    "&lt;Options Shared=\"IN,Y,1\" StatusLine=\"IN,Y,1\" WordWrap=\"IN,Y,1\" IncludeLayers=\"IN,Y,0\" TimeoutQueuedRequest=\"IN,,30\" AuditLevel=\"IN,L:Audit,0\" EnableExplainInPDF=\"IN,Y,1\" PWE_enable=\"IN,Y,1\" WebLaunch_enable=\"IN,Y,0\" PDFPaginationOptions=\"TX,MB,\" PaperOrientation=\"IN,L:PaperOrientation,0\" ByteServing_enable=\"IN,Y,1\" PaperSize=\"IN,L:PaperSize,0\" PDFRenderingLayout=\"IN,L:PDFRenderingLayout,0\" DisplayFrameBorder=\"IN,Y,1\"/&gt;" +
    "     &lt;Publish UpfrontDefaultLaunchMode=\"TX,,R\" Portal_enable=\"IN,Y,1\" TOC_enable=\"IN,Y,1\"/&gt;" +
    "   &lt;/PWR&gt;" +
    "   &lt;SRV&gt;" +
    "     &lt;Audit MaxFileSize=\"IN,N:0,256\" RemoteRequestTimeOut=\"IN,L:RemoteRequestTimeOut,0\" LogFileLocation=\"TX,D,../logs/powerplay\"/&gt;" +
    "     &lt;Control CfgCheckIntervalSec=\"IN,,60\" CfgNodeAgeLimitSec=\"IN,,7200\"/&gt;" +
    "     &lt;Options FontPath=\"TX,D,&amp;quot;../bin/fonts&amp;quot;\" SkipOutdoorsCube=\"IN,,0\" SilentUserClassSwitch=\"IN,Y,0\" ShowRegionalSettings=\"IN,Y,0\" PPServerTemp=\"TX,D,../temp/powerplay_pdf\" PromptForUserClass=\"IN,Y,0\" MaxRestrictClientConnections=\"IN,N:0,50\" ForceSSL=\"IN,,0\" TOC=\"IN,Y,1\" Password=\"TX,,\" AnonymousPublishFolder=\"TX,,Imported Reports\" AuditLevel=\"IN,L:Audit,0\" ACL=\"TX,,\" ShowPasswordDlg=\"IN,Y,1\" RegisteredCompany=\"TX,,\" FetchFiles=\"IN,Y,1\" ServerDiagnostics=\"IN,,0\" AdministratorsNameSpace=\"TX,,\" AdministratorsEmailAddress=\"TX,,\" RestrictClientTimeout=\"IN,N:0,60\" PPWB=\"TX,D,../webcontent/ppwb\" UseCompiledStylesheets=\"IN,Y,1\" PortNumber=\"IN,,8010\" CleanupTempInterval=\"IN,N:0,15\" StartupThreads=\"IN,,10\" GatewayURL=\"TX,,http://localhost:80/norbevia8/cgi-bin/norbevia.cgi\" FwdToMovedObjects=\"IN,Y,1\"/&gt;" +
    "     &lt;PWQ Alerts=\"IN,Y,0\" LogReceivedRequest=\"IN,Y,0\" TempFileDeletionTime=\"IN,,900\"/&gt;" +
    "     &lt;PWR LogReceivedRequest=\"IN,Y,0\" TempFileDeletionTime=\"IN,,30\"/&gt;" +
    "     &lt;Publish CRNConnectTimeout=\"IN,,0\" CRNRetryCount=\"IN,,3\" PortalType=\"IN,L:PortalType,1\" CRNProxyURL=\"TX,H,http://localhost:9300/p2pd/servlet/dispatch\" CRNDeletePortalObjects=\"IN,Y,1\"/&gt;" +
    "   &lt;/SRV&gt;" +
    " &lt;/CfgTree&gt;" +
    "</value>" +
    "</powerPlay8Configuration>";
	
	/**
	 * Does nothing: neither the descriptor nor the configuration is read or stored. As a result,
	 * upgrade behaves the same whatever is passed here, and calling this first is not a
	 * precondition for upgrade.
	 */
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) {
	}
	
	/**
	 * Has nothing to release, since initialize acquires nothing and the class keeps no state
	 * between calls.
	 */
	public void terminate() {
	}
	
	/**
	 * Decides per node whether to write the default. A present value is left alone, while a
	 * missing value yields the default, and so does a null upgradeData, because the existence
	 * check is then skipped entirely. Example: a node whose getPropertyValue returns null gets a
	 * result with data {powerPlay8Configuration -> default XML}, status upgraded and next action
	 * continue. A node already holding any String value gets null back, and this plugin sends
	 * nothing for it.
	 */
	public CMUpgradeResult upgrade(CMUpgradeData upgradeData){
		
		// Check if property is not set on node.
		if(upgradeData != null){
			// The cast assumes the stored value is a String; a value of another type would throw
			// ClassCastException here instead of being treated as missing. The property name read
			// here must match the key put into the updates map below. Otherwise the check would
			// never see the value this plugin writes, and every run would produce the default
			// again.
			String propVal = (String)upgradeData.getPropertyValue("powerPlay8Configuration");
			
			// Only null counts as absent, so an existing value is never replaced, even one that
			// differs from the default. Returning early means no map or result object is built for
			// this node.
			if(propVal != null){
				// Property exists, do not modify.
				return null;
			}
		}
		
		// Use the default configuration XML.
	    Map<String, String> updates = new HashMap<String, String>();
	    
	    // One entry is enough. The key is the property name, and the value is the whole escaped
	    // XML string, already wrapped in its own powerPlay8Configuration and value elements, so no
	    // further assembly happens here.
	    updates.put("powerPlay8Configuration", DEFAULT_POWERPLAY8CONFIGURATION);
		
	    // Add to result object.
		CMUpgradeResult result = new CMUpgradeResult();
		// The result carries the updates map as its data, which is how the default value reaches
		// the caller. The status and action set below describe the outcome but do not contain the
		// value.
		result.setData(updates);
		
		// Set next action and upgrade status.
		result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
		// Status and next action are set on every non-null return, so each result from this method
		// reports upgraded with continue. This method has no path that builds a result with any
		// other status.
		result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
		
		// A fresh map and result are created on each call, so results for different nodes share
		// nothing but the constant default string.
		return result;
	}
}
