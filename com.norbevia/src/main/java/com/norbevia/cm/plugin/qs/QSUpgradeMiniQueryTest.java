/*
 * Unit tests for QSUpgradeMiniQuery, which reads and rewrites the member unique names (MUNs)
 * inside a CRQReport mini-query XML string. setUp builds a new QSUpgradeMiniQuery and one sample
 * mini-query before each test method, and every test reads that shared fixture. collectMUNs should
 * gather the MUNs into an upgradeMembers document, and createMUNMap should turn an upgradeResponse
 * document into an old-to-replacement map. upgradeMUNs should return the mini-query with each MUN
 * rewritten, and retrieveVersion should read a numeric version attribute from the root element.
 * Each test checks a valid input, an empty string and a non-XML string, and each pins down its own
 * rule for the empty case.
 */
package com.norbevia.cm.plugin.qs;

import java.util.HashMap;

import junit.framework.TestCase;

/**
 * JUnit 3 style test case: the runner finds the test methods by their public void test prefix and
 * calls setUp before each one, so the test methods need no particular order.
 */
public class QSUpgradeMiniQueryTest extends TestCase
{
    /**
     * Static, but setUp assigns a new instance before every test method, so no state held by the
     * object under test carries from one test into the next.
     */
    private static QSUpgradeMiniQuery m_oQSUpgradeMiniQuery;
    /**
     * Sample mini-query built in setUp. The expected strings in testCollectMUNs and
     * testUpgradeMUNs are written against this exact text, so any edit to it means editing those
     * expectations too.
     */
    private String m_sMiniQuery;

    /**
     * Runs before every test method, so both fields are always set by the time a test reads them.
     */
    @Override
    protected void setUp() throws Exception
    {
        // Lets TestCase do its own setup before the fixture is built.
        super.setUp();
        
        // Fresh object under test for each test method.
        m_oQSUpgradeMiniQuery = new QSUpgradeMiniQuery();
        
        // The fixture has a CRQReport root with majorVersion 2 and minorVersion 10, which
        // testRetrieveVersion reads. It has eight Column elements and a CombinedFilter between the
        // seventh and eighth. MUNs are the paths containing the escaped arrow -&gt;: in the
        // Quarter and Month expressions, the Value use attributes under GroupExpression and
        // CalculatedExpression, and the Region filter values. Level paths such as Year, the
        // measure path and the range value From use="500" contain no arrow.
        m_sMiniQuery = new String(
"<CRQReport expressionLocale=\"en\" majorVersion=\"2\" minorVersion=\"10\" srcModel=\"/content/package[@name=&apos;outdoors2&apos;]/model[@name=&apos;2005-06-22T17:50:17.533Z&apos;]\" enableDrill=\"true\" enableModelDrill=\"true\" listSeparator=\",\" decimalSeparator=\".\">" +
"<Column id=\"Year\" originalName=\"Year\" expression=\"[outdoors2].[Years].[Years].[Year]\" regularAggregate=\"none\" type=\"60\" usage=\"7\" metadataType=\"level\" hun=\"[outdoors2].[Years].[Years]\" levelNumber=\"1\" tag=\"C1\" hide=\"all\"/>" +
"<Column id=\"Region\" originalName=\"Region\" expression=\"[outdoors2].[Locations].[Locations].[Region]\" regularAggregate=\"none\" type=\"60\" usage=\"7\" metadataType=\"level\" hun=\"[outdoors2].[Locations].[Locations]\" levelNumber=\"1\" tag=\"C2\"/>" +
"<Column id=\"Quarter\" originalName=\"Quarter\" expression=\"[outdoors2].[Years].[Years].[Quarter]-&gt;:[PC].[Years (Root)].[19960101-19961231].[19960101-19960331]\" regularAggregate=\"none\" type=\"60\" usage=\"7\" metadataType=\"member\" hun=\"[outdoors2].[Years].[Years]\" levelNumber=\"2\" tag=\"C3\" originalExpression=\"[outdoors2].[Years].[Years].[Quarter]\" originalMetadataType=\"level\"/>" +
"<Column id=\"Month\" originalName=\"Month\" expression=\"children([outdoors2].[Years].[Years].[Quarter]-&gt;:[PC].[Years (Root)].[19960101-19961231].[19960101-19960331])\" regularAggregate=\"none\" type=\"60\" usage=\"7\" metadataType=\"member\" hun=\"[outdoors2].[Years].[Years]\" levelNumber=\"3\" tag=\"C4\"/>" +
"<Column id=\"Product Line\" originalName=\"Product Line\" expression=\"[outdoors2].[Products].[Products].[Product Line]\" regularAggregate=\"none\" type=\"60\" usage=\"7\" metadataType=\"level\" hun=\"[outdoors2].[Products].[Products]\" levelNumber=\"1\" tag=\"C5\"/>" +
"<Column id=\"Product Line Groups\" originalName=\"Product Line Groups\" regularAggregate=\"none\" type=\"62\" usage=\"7\" metadataType=\"calculation\" calcOp=\"groupString\" detailAgg=\"none\" tag=\"C6\">" +
"<GroupExpression columnExpr=\"RoleValue(&apos;_memberCaption&apos;, [outdoors2].[Products].[Products].[Product Line])\" generatedExpression=\"if(RoleValue(&apos;_memberCaption&apos;, [outdoors2].[Products].[Products].[Product Line]) in (&apos;Environmental Line&apos;))then(CAST(&apos;Non Sports&apos; as nvarchar(30)))else if(RoleValue(&apos;_memberCaption&apos;, [outdoors2].[Products].[Products].[Product Line]) in (&apos;Outdoor Products&apos;,&apos;GO Sport Line&apos;))then(CAST(&apos;Sports&apos; as nvarchar(30)))else(CAST(RoleValue(&apos;_memberCaption&apos;, [outdoors2].[Products].[Products].[Product Line]) as nvarchar(30)))\">" +
"<FE filterType=\"enum\" dataType=\"MUN\" label=\"Non Sports\"><Value use=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[Products (Root)].[Environmental Line]\" display=\"Environmental Line\"/></FE><FE filterType=\"enum\" dataType=\"MUN\" label=\"Sports\"><Value use=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[Products (Root)].[Outdoor Products]\" display=\"Outdoor Products\"/><Value use=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[Products (Root)].[GO Sport Line]\" display=\"GO Sport Line\"/></FE></GroupExpression>" +
"<CalculatedExpression columnExpr=\"RoleValue(&apos;_memberCaption&apos;, [outdoors2].[Products].[Products].[Product Line])\" generatedExpression=\"if(RoleValue(&apos;_memberCaption&apos;, [outdoors2].[Products].[Products].[Product Line]) in (&apos;Environmental Line&apos;))then(CAST(&apos;Non Sports&apos; as nvarchar(30)))else if(RoleValue(&apos;_memberCaption&apos;, [outdoors2].[Products].[Products].[Product Line]) in (&apos;Outdoor Products&apos;,&apos;GO Sport Line&apos;))then(CAST(&apos;Sports&apos; as nvarchar(30)))else(CAST(RoleValue(&apos;_memberCaption&apos;, [outdoors2].[Products].[Products].[Product Line]) as nvarchar(30)))\">" +
"<FE filterType=\"enum\" dataType=\"MUN\" label=\"Non Sports\"><Value use=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[Products (Root)].[Environmental Line]\" display=\"Environmental Line\"/></FE><FE filterType=\"enum\" dataType=\"MUN\" label=\"Sports\"><Value use=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[Products (Root)].[Outdoor Products]\" display=\"Outdoor Products\"/><Value use=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[Products (Root)].[GO Sport Line]\" display=\"GO Sport Line\"/></FE></CalculatedExpression></Column>" +
"<Column id=\"Quantity Sold\" originalName=\"Quantity Sold\" expression=\"[outdoors2].[Measures].[Quantity Sold]\" regularAggregate=\"total\" agg=\"default\" type=\"32\" usage=\"3\" metadataType=\"measure\" tag=\"C7\"/>" +
"<CombinedFilter><SummaryFilter><FilterGroup operator=\"AND\"><Filter columnId=\"Region\" id=\"F2\" type=\"picklist\" summary=\"true\" use=\"optional\"><FilterExpression><FE filterType=\"enum\" dataType=\"MUN\"><Value use=\"[outdoors2].[Locations].[Locations].[Region]-&gt;:[PC].[Locations (Root)].[Europe]\" display=\"Europe\"/><Value use=\"[outdoors2].[Locations].[Locations].[Region]-&gt;:[PC].[Locations (Root)].[Far East]\" display=\"Far East\"/></FE></FilterExpression></Filter><Filter columnId=\"Quantity Sold\" id=\"F3\" type=\"measure\" summary=\"true\" use=\"optional\"><FilterExpression><FE filterType=\"range\"><From use=\"500\" display=\"500\"/></FE></FilterExpression></Filter></FilterGroup></SummaryFilter></CombinedFilter>" +
"<Column id=\"Small/Large\" originalName=\"Small/Large\" expression=\"if (total([outdoors2].[Measures].[Quantity Sold]) in_range {:1000}) then (&apos;Small&apos;) else if (total([outdoors2].[Measures].[Quantity Sold]) in_range {1500:}) then (&apos;Large&apos;) else (CAST(CAST(total([outdoors2].[Measures].[Quantity Sold]) as decimal(20,2)) as nvarchar(20)))\" regularAggregate=\"none\" type=\"62\" usage=\"7\" metadataType=\"calculation\" calcOp=\"rangeNumber\" detailAgg=\"none\" calculatedExpression=\"if (total([outdoors2].[Measures].[Quantity Sold]) in_range {:1000}) then (&apos;Small&apos;) else if (total([outdoors2].[Measures].[Quantity Sold]) in_range {1500:}) then (&apos;Large&apos;) else (CAST(CAST(total([outdoors2].[Measures].[Quantity Sold]) as decimal(20,2)) as nvarchar(20)))\" tag=\"C8\"/>" +
"</CRQReport>");
    }

    
    /**
     * Covers collectMUNs on the full fixture, on an empty string and on text that is not XML.
     */
    public void testCollectMUNs()
    {
        // Both success cases share one try, so an exception from either one fails the test through
        // the catch below instead of being reported as an error.
        try
        {
            //test that the MUNs are properly collected and the XML is properly built
            String sMUNOutput = m_oQSUpgradeMiniQuery.collectMUNs(m_sMiniQuery);
            
            // Duplicates are kept and nothing is de-duplicated: the Quarter MUN appears twice,
            // once from the Quarter column expression and once inside children() in the Month
            // column, and each product MUN appears twice, once from GroupExpression and once from
            // CalculatedExpression. Order follows document order, so the Region filter values come
            // last even though the Region column comes early. MUNs stay XML-escaped (-&gt;) in the
            // output. Level-only expressions such as Year and Region and the Small/Large
            // calculation add no members.
            String sExpectedMUNOutput = "<upgradeMembers><members><member>[outdoors2].[Years].[Years].[Quarter]-&gt;:[PC].[Years (Root)].[19960101-19961231].[19960101-19960331]</member><member>[outdoors2].[Years].[Years].[Quarter]-&gt;:[PC].[Years (Root)].[19960101-19961231].[19960101-19960331]</member><member>[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[Products (Root)].[Environmental Line]</member><member>[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[Products (Root)].[Outdoor Products]</member><member>[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[Products (Root)].[GO Sport Line]</member><member>[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[Products (Root)].[Environmental Line]</member><member>[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[Products (Root)].[Outdoor Products]</member><member>[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[Products (Root)].[GO Sport Line]</member><member>[outdoors2].[Locations].[Locations].[Region]-&gt;:[PC].[Locations (Root)].[Europe]</member><member>[outdoors2].[Locations].[Locations].[Region]-&gt;:[PC].[Locations (Root)].[Far East]</member></members></upgradeMembers>";
            
            // Exact string comparison: the member elements must be in the expected order, with no
            // whitespace between elements and no XML declaration in front.
            assertEquals("MUNs should be properly collected", sExpectedMUNOutput, sMUNOutput);
        
            //passing in an empty mini-query should give an empty result
            sMUNOutput = m_oQSUpgradeMiniQuery.collectMUNs("");
            // An empty mini-query is not an error here: the result is still the upgradeMembers and
            // members wrapper with nothing inside. retrieveVersion, by contrast, is expected to
            // throw on an empty string.
            sExpectedMUNOutput = "<upgradeMembers><members></members></upgradeMembers>";
            // Any text inside members, even whitespace, would make this exact comparison fail.
            assertEquals("No members if an empty string is passed in", sExpectedMUNOutput, sMUNOutput);
        }
        catch (Exception e)
        {
            // Turns an unexpected exception into a test failure and puts the exception text in the
            // message.
            fail("Exception thrown: " + e);
        }
        
        //an exception is expected if an invalid mini-query is passed in
        boolean bCaughtException = false;
        
        // JUnit 3 has no expected-exception attribute, so a flag records whether the call threw.
        // If collectMUNs returns normally, the flag stays false and the assertion below fails.
        try
        {
            // The return value is ignored, because only the exception matters for this input.
            m_oQSUpgradeMiniQuery.collectMUNs("adfj;adf;kasjdf;jwe;rj");
        }
        catch (Exception e)
        {
            // Any Exception subtype counts, so the test does not fix which exception type
            // collectMUNs throws.
            bCaughtException = true;
        }
        
        // Fails if the non-XML string was accepted.
        assertTrue("Invalid mini-query should cause an exception", bCaughtException);
    }
    
    /**
     * Covers createMUNMap on an empty response, on a full response with duplicate members and on
     * text that is not XML.
     */
    public void testCreateMUNMap()
    {
        try
        {
            //create a hash map directly from the upgrade response
            String sMUNConversionXMLInput  = "<upgradeResponse><members></members></upgradeResponse>";
            // createMUNMap returns a raw HashMap, so the result is compared with equals against a
            // typed map instead of being read entry by entry.
            HashMap hmssMUNConversionXMLOutput = m_oQSUpgradeMiniQuery.createMUNMap(sMUNConversionXMLInput);
        
            //test that no mappings are created if the upgrade response contains no members
            HashMap<String, String> hmssTestMap = new HashMap<String, String>();
        
            // HashMap equality with a new empty map, so the result must hold zero entries. An
            // empty members element gives an empty map, not an exception.
            assertTrue("Empty upgrade response should give an empty hash map", hmssTestMap.equals(hmssMUNConversionXMLOutput));
        
            //test with a larger upgrade response
            sMUNConversionXMLInput = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><upgradeResponse><members><member mun=\"[outdoors2].[Years].[Years].[Quarter]-&gt;:[PC].[Years (Root)].[19960101-19961231].[19960101-19960331]\" replacement=\"[outdoors2].[Years].[Years].[Quarter]-&gt;:[PC].[@MEMBER].[19960101-19960331]\"/><member mun=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[Products (Root)].[Environmental Line]\" replacement=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[@MEMBER].[Environmental Line]\"/><member mun=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[Products (Root)].[Outdoor Products]\" replacement=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[@MEMBER].[Outdoor Products]\"/><member mun=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[Products (Root)].[GO Sport Line]\" replacement=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[@MEMBER].[GO Sport Line]\"/><member mun=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[Products (Root)].[Environmental Line]\" replacement=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[@MEMBER].[Environmental Line]\"/><member mun=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[Products (Root)].[Outdoor Products]\" replacement=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[@MEMBER].[Outdoor Products]\"/><member mun=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[Products (Root)].[GO Sport Line]\" replacement=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[@MEMBER].[GO Sport Line]\"/><member mun=\"[outdoors2].[Locations].[Locations].[Region]-&gt;:[PC].[Locations (Root)].[Europe]\" replacement=\"[outdoors2].[Locations].[Locations].[Region]-&gt;:[PC].[@MEMBER].[Europe]\"/><member mun=\"[outdoors2].[Locations].[Locations].[Region]-&gt;:[PC].[Locations (Root)].[Far East]\" replacement=\"[outdoors2].[Locations].[Locations].[Region]-&gt;:[PC].[@MEMBER].[Far East]\"/></members></upgradeResponse>";
            // This response has nine member elements but only six distinct mun values, because the
            // three product MUNs each appear twice with the same replacement. The expected map
            // therefore has six entries. It also starts with an XML declaration, which the empty
            // response above does not, and both forms are accepted. Each replacement keeps the
            // hierarchy prefix and the last path segment and puts [@MEMBER] in place of the
            // segments between them.
            hmssMUNConversionXMLOutput = m_oQSUpgradeMiniQuery.createMUNMap(sMUNConversionXMLInput);
            
            //create a test HashMap with the correct results
            hmssTestMap.put("[outdoors2].[Locations].[Locations].[Region]->:[PC].[Locations (Root)].[Far East]", "[outdoors2].[Locations].[Locations].[Region]->:[PC].[@MEMBER].[Far East]");
            // Entries are put in a different order from the response, which is fine because
            // HashMap equality ignores order.
            hmssTestMap.put("[outdoors2].[Products].[Products].[Product Line]->:[PC].[Products (Root)].[GO Sport Line]", "[outdoors2].[Products].[Products].[Product Line]->:[PC].[@MEMBER].[GO Sport Line]");
            hmssTestMap.put("[outdoors2].[Products].[Products].[Product Line]->:[PC].[Products (Root)].[Environmental Line]", "[outdoors2].[Products].[Products].[Product Line]->:[PC].[@MEMBER].[Environmental Line]");
            hmssTestMap.put("[outdoors2].[Years].[Years].[Quarter]->:[PC].[Years (Root)].[19960101-19961231].[19960101-19960331]", "[outdoors2].[Years].[Years].[Quarter]->:[PC].[@MEMBER].[19960101-19960331]");
            hmssTestMap.put("[outdoors2].[Products].[Products].[Product Line]->:[PC].[Products (Root)].[Outdoor Products]", "[outdoors2].[Products].[Products].[Product Line]->:[PC].[@MEMBER].[Outdoor Products]");
            hmssTestMap.put("[outdoors2].[Locations].[Locations].[Region]->:[PC].[Locations (Root)].[Europe]", "[outdoors2].[Locations].[Locations].[Region]->:[PC].[@MEMBER].[Europe]");
            
            // Equality needs the same six keys and the same replacement for each. An extra entry,
            // a missing one or an escaped key fails it.
            assertTrue("Hashmaps should be equal", hmssTestMap.equals(hmssMUNConversionXMLOutput));
        }
        catch (Exception e)
        {
            // Turns an unexpected exception from either success case into a failure with the
            // exception text.
            fail("Exception thrown: " + e);
        }
        
        //an exception is expected if an invalid upgrade response is passed in
        boolean bCaughtException = false;
        
        try
        {
            // Non-XML input for the upgrade response. Only the exception is checked, not what was
            // partly built.
            m_oQSUpgradeMiniQuery.createMUNMap("d;afjld;afj;adj");
        }
        catch (Exception e)
        {
            // Any Exception subtype sets the flag.
            bCaughtException = true;
        }
        
        // Fails if createMUNMap returned normally for non-XML input.
        assertTrue("Invalid upgrade response should throw an exception", bCaughtException);
    }
    
    /**
     * Covers upgradeMUNs on an empty string, on the full fixture and on text that is not XML.
     */
    public void testUpgradeMUNs()
    {
        // The expected upgrade output is the fixture with only the MUN paths changed, and each
        // change matches the replacements in the createMUNMap test. For example, [PC].[Years
        // (Root)].[19960101-19961231].[19960101-19960331] becomes
        // [PC].[@MEMBER].[19960101-19960331] in both the Quarter expression and inside children()
        // in the Month expression. The arrow stays escaped as -&gt;, and the level paths and the
        // range value 500 are left as they are.
        try
        {
            //test with an empty string
            String sUpgradedMiniQuery = m_oQSUpgradeMiniQuery.upgradeMUNs("");
            
            // Empty input gives back an empty string, with no wrapper and no exception.
            // collectMUNs gives a wrapper for the same input, and retrieveVersion throws.
            assertEquals("Empty input should return an empty output", "", sUpgradedMiniQuery);
            
            //test with a larger mini-query
            sUpgradedMiniQuery = m_oQSUpgradeMiniQuery.upgradeMUNs(m_sMiniQuery);
            
            //this is the expected output after MUNs have been changed
            String sExpectedMiniQueryUpgrade = "<CRQReport expressionLocale=\"en\" majorVersion=\"2\" minorVersion=\"10\" srcModel=\"/content/package[@name=&apos;outdoors2&apos;]/model[@name=&apos;2005-06-22T17:50:17.533Z&apos;]\" enableDrill=\"true\" enableModelDrill=\"true\" listSeparator=\",\" decimalSeparator=\".\"><Column id=\"Year\" originalName=\"Year\" expression=\"[outdoors2].[Years].[Years].[Year]\" regularAggregate=\"none\" type=\"60\" usage=\"7\" metadataType=\"level\" hun=\"[outdoors2].[Years].[Years]\" levelNumber=\"1\" tag=\"C1\" hide=\"all\"/><Column id=\"Region\" originalName=\"Region\" expression=\"[outdoors2].[Locations].[Locations].[Region]\" regularAggregate=\"none\" type=\"60\" usage=\"7\" metadataType=\"level\" hun=\"[outdoors2].[Locations].[Locations]\" levelNumber=\"1\" tag=\"C2\"/><Column id=\"Quarter\" originalName=\"Quarter\" expression=\"[outdoors2].[Years].[Years].[Quarter]-&gt;:[PC].[@MEMBER].[19960101-19960331]\" regularAggregate=\"none\" type=\"60\" usage=\"7\" metadataType=\"member\" hun=\"[outdoors2].[Years].[Years]\" levelNumber=\"2\" tag=\"C3\" originalExpression=\"[outdoors2].[Years].[Years].[Quarter]\" originalMetadataType=\"level\"/><Column id=\"Month\" originalName=\"Month\" expression=\"children([outdoors2].[Years].[Years].[Quarter]-&gt;:[PC].[@MEMBER].[19960101-19960331])\" regularAggregate=\"none\" type=\"60\" usage=\"7\" metadataType=\"member\" hun=\"[outdoors2].[Years].[Years]\" levelNumber=\"3\" tag=\"C4\"/><Column id=\"Product Line\" originalName=\"Product Line\" expression=\"[outdoors2].[Products].[Products].[Product Line]\" regularAggregate=\"none\" type=\"60\" usage=\"7\" metadataType=\"level\" hun=\"[outdoors2].[Products].[Products]\" levelNumber=\"1\" tag=\"C5\"/><Column id=\"Product Line Groups\" originalName=\"Product Line Groups\" regularAggregate=\"none\" type=\"62\" usage=\"7\" metadataType=\"calculation\" calcOp=\"groupString\" detailAgg=\"none\" tag=\"C6\"><GroupExpression columnExpr=\"RoleValue(&apos;_memberCaption&apos;, [outdoors2].[Products].[Products].[Product Line])\" generatedExpression=\"if(RoleValue(&apos;_memberCaption&apos;, [outdoors2].[Products].[Products].[Product Line]) in (&apos;Environmental Line&apos;))then(CAST(&apos;Non Sports&apos; as nvarchar(30)))else if(RoleValue(&apos;_memberCaption&apos;, [outdoors2].[Products].[Products].[Product Line]) in (&apos;Outdoor Products&apos;,&apos;GO Sport Line&apos;))then(CAST(&apos;Sports&apos; as nvarchar(30)))else(CAST(RoleValue(&apos;_memberCaption&apos;, [outdoors2].[Products].[Products].[Product Line]) as nvarchar(30)))\"><FE filterType=\"enum\" dataType=\"MUN\" label=\"Non Sports\"><Value use=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[@MEMBER].[Environmental Line]\" display=\"Environmental Line\"/></FE><FE filterType=\"enum\" dataType=\"MUN\" label=\"Sports\"><Value use=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[@MEMBER].[Outdoor Products]\" display=\"Outdoor Products\"/><Value use=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[@MEMBER].[GO Sport Line]\" display=\"GO Sport Line\"/></FE></GroupExpression><CalculatedExpression columnExpr=\"RoleValue(&apos;_memberCaption&apos;, [outdoors2].[Products].[Products].[Product Line])\" generatedExpression=\"if(RoleValue(&apos;_memberCaption&apos;, [outdoors2].[Products].[Products].[Product Line]) in (&apos;Environmental Line&apos;))then(CAST(&apos;Non Sports&apos; as nvarchar(30)))else if(RoleValue(&apos;_memberCaption&apos;, [outdoors2].[Products].[Products].[Product Line]) in (&apos;Outdoor Products&apos;,&apos;GO Sport Line&apos;))then(CAST(&apos;Sports&apos; as nvarchar(30)))else(CAST(RoleValue(&apos;_memberCaption&apos;, [outdoors2].[Products].[Products].[Product Line]) as nvarchar(30)))\"><FE filterType=\"enum\" dataType=\"MUN\" label=\"Non Sports\"><Value use=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[@MEMBER].[Environmental Line]\" display=\"Environmental Line\"/></FE><FE filterType=\"enum\" dataType=\"MUN\" label=\"Sports\"><Value use=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[@MEMBER].[Outdoor Products]\" display=\"Outdoor Products\"/><Value use=\"[outdoors2].[Products].[Products].[Product Line]-&gt;:[PC].[@MEMBER].[GO Sport Line]\" display=\"GO Sport Line\"/></FE></CalculatedExpression></Column><Column id=\"Quantity Sold\" originalName=\"Quantity Sold\" expression=\"[outdoors2].[Measures].[Quantity Sold]\" regularAggregate=\"total\" agg=\"default\" type=\"32\" usage=\"3\" metadataType=\"measure\" tag=\"C7\"/><CombinedFilter><SummaryFilter><FilterGroup operator=\"AND\"><Filter columnId=\"Region\" id=\"F2\" type=\"picklist\" summary=\"true\" use=\"optional\"><FilterExpression><FE filterType=\"enum\" dataType=\"MUN\"><Value use=\"[outdoors2].[Locations].[Locations].[Region]-&gt;:[PC].[@MEMBER].[Europe]\" display=\"Europe\"/><Value use=\"[outdoors2].[Locations].[Locations].[Region]-&gt;:[PC].[@MEMBER].[Far East]\" display=\"Far East\"/></FE></FilterExpression></Filter><Filter columnId=\"Quantity Sold\" id=\"F3\" type=\"measure\" summary=\"true\" use=\"optional\"><FilterExpression><FE filterType=\"range\"><From use=\"500\" display=\"500\"/></FE></FilterExpression></Filter></FilterGroup></SummaryFilter></CombinedFilter><Column id=\"Small/Large\" originalName=\"Small/Large\" expression=\"if (total([outdoors2].[Measures].[Quantity Sold]) in_range {:1000}) then (&apos;Small&apos;) else if (total([outdoors2].[Measures].[Quantity Sold]) in_range {1500:}) then (&apos;Large&apos;) else (CAST(CAST(total([outdoors2].[Measures].[Quantity Sold]) as decimal(20,2)) as nvarchar(20)))\" regularAggregate=\"none\" type=\"62\" usage=\"7\" metadataType=\"calculation\" calcOp=\"rangeNumber\" detailAgg=\"none\" calculatedExpression=\"if (total([outdoors2].[Measures].[Quantity Sold]) in_range {:1000}) then (&apos;Small&apos;) else if (total([outdoors2].[Measures].[Quantity Sold]) in_range {1500:}) then (&apos;Large&apos;) else (CAST(CAST(total([outdoors2].[Measures].[Quantity Sold]) as decimal(20,2)) as nvarchar(20)))\" tag=\"C8\"/></CRQReport>";

            
            // This is an exact string comparison, so only the MUN text may change. Attribute
            // order, the &apos; escapes, the self-closed elements and the absence of an XML
            // declaration must all come through the upgrade unchanged. Any reserialization that
            // alters them fails here even when every MUN is replaced correctly.
            assertEquals("After upgrade MUNs should be changed", sExpectedMiniQueryUpgrade, sUpgradedMiniQuery);
        }
        catch (Exception e)
        {
            // Turns an exception from the empty case or the full case into a failure with the
            // exception text.
            fail("Exception thrown: " + e);
        }
        
        //an exception is expected if an invalid mini-query is passed in
        boolean bCaughtException = false;
        
        // Flag pattern again: the test passes only if upgradeMUNs throws for non-XML text.
        try
        {
            // Unlike the empty string above, non-empty text that is not XML must be rejected, not
            // passed back unchanged.
            m_oQSUpgradeMiniQuery.upgradeMUNs("a;djf;ajsdf;ajs;df");
        }
        catch (Exception e)
        {
            // Any Exception subtype counts.
            bCaughtException = true;
        }
        
        // Fails if upgradeMUNs returned normally for non-XML input.
        assertTrue("Invalid mini-query should cause an exception", bCaughtException);
    }
    
    /**
     * Covers retrieveVersion for both version attributes, each with the fixture and an empty
     * string, plus one non-XML input.
     */
    public void testRetrieveVersion()
    {
        // The first argument names the root attribute to read, and the second is the XML to read
        // it from.
        try 
        {
            //test that the correct version is properly retrieved from the mini-query XML
            int iMajorVersion = m_oQSUpgradeMiniQuery.retrieveVersion("majorVersion", m_sMiniQuery);
            
            // The fixture's root has majorVersion="2", so the attribute text must come back as the
            // int 2.
            assertEquals("Mini-query major version should be 2", 2, iMajorVersion);
        }
        catch (Exception e)
        {
            fail("Exception thrown: " + e);
        }

        //need to know if an exception is thrown
        boolean bCaughtException = false;
        
        //test with an empty query
        try
        {
            // An empty string must throw here, unlike collectMUNs and upgradeMUNs, which accept
            // it.
            m_oQSUpgradeMiniQuery.retrieveVersion("majorVersion", "");
        }
        catch (Exception e)
        {
            // Any Exception subtype sets the flag.
            bCaughtException = true;
        }
        
        // Fails if retrieveVersion returned a value for an empty string.
        assertTrue("empty mini-query causes an exception to be thrown", bCaughtException);
        
        //test with an invalid query
        bCaughtException = false;
        
        // The flag is reset before each negative case, so an earlier catch cannot make a later
        // assertion pass.
        try
        {
            // The input is not XML, so an exception is expected whatever attribute name is passed.
            m_oQSUpgradeMiniQuery.retrieveVersion("majorVersin", "a;djf;adkjf");
        }
        catch (Exception e)
        {
            // Any Exception subtype sets the flag.
            bCaughtException = true;
        }
        
        // Fails if the non-XML input gave back a number.
        assertTrue("invalid mini-query causes an exception to be thrown", bCaughtException);
        
        //test minor version retrieval
        try 
        {
            //test that the correct version is properly retrieved from the mini-query XML
            int iMinorVersion = m_oQSUpgradeMiniQuery.retrieveVersion("minorVersion", m_sMiniQuery);
            
            // The fixture's root has minorVersion="10", so the expected int is 10. Two digits
            // confirm the whole attribute text is parsed, not just its first character.
            assertEquals("Mini-query major version should be 10", 10, iMinorVersion);
        }
        catch (Exception e)
        {
            // Turns an exception from the minorVersion read into a failure with the exception
            // text.
            fail("Exception thrown: " + e);
        }
        
        //test with an empty query
        bCaughtException = false;
        
        try
        {
            // Same empty-input rule as for majorVersion: reading minorVersion from an empty string
            // must throw.
            m_oQSUpgradeMiniQuery.retrieveVersion("minorVersion", "");
        }
        catch (Exception e)
        {
            // Any Exception subtype sets the flag.
            bCaughtException = true;
        }
        
        // Fails if an empty string gave back a minor version number.
        assertTrue("invalid mini-query causes an exception to be thrown", bCaughtException);
        
    }
}
