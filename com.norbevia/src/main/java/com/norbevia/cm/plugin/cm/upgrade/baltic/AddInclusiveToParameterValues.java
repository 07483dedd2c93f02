/*
 * Walks a stored parameters XML string and makes sure each value item of a listed type carries an
 * inclusive element set to true. upgrade parses the parameters property, finds the list of
 * parameters under the value child of the root's first element, and passes each parameter down a
 * chain of helpers: a parameter's value children are items, and each item is fixed and then
 * descended into through subNodes and value for the hierarchical type, or start and end for the
 * others. Each helper reports whether it changed anything, and upgrade returns null when nothing
 * changed.
 */
package com.norbevia.cm.plugin.cm.upgrade.baltic;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMXMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/* Upgrades stored parameter values by setting an inclusive element to true
 * on parameter value items where it is missing or nil.
 */
public class AddInclusiveToParameterValues implements CMUpgradePlugin
{
    static final String hierarchicalParmValueItemType = "hierarchicalParmValueItem";
    /**
     * Only items whose xsi type is one of these five get an inclusive element; the hierarchical
     * type is also the one that recurses into subNodes and value instead of start and end.
     */
    private static final String[] PARAMETER_TYPES
        = new String[] {"boundRangeParmValueItem", hierarchicalParmValueItemType, "simpleParmValueItem", "unboundedEndRangeParmValueItem", "unboundedStartRangeParmValueItem"};

    static final String INCLUSIVE_ELEMENT_NAME        = "inclusive";
    static final String START_ELEMENT_NAME        = "start";
    static final String END_ELEMENT_NAME        = "end";

    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config)
    throws Exception
    {}

    public void terminate()
    throws Exception
    {}

    /**
     * Outcomes: null for missing data, empty parameters, or items needing no change; status not
     * upgraded with the message when a CMException is thrown; status upgraded with the new
     * parameters XML when something changed; and status upgraded with no data when the parameters
     * or value elements are absent. Every returned result has next action continue.
     */
    public CMUpgradeResult upgrade(CMUpgradeData data)
    throws Exception
    {
        String errorMessage = null;
        if (data == null)
        {
            return null;
        }//If

        String parameters = (String) data.getPropertyValue("parameters");

        // use NULL return to do nothing and retain existing data
        if( parameters==null || parameters.length() == 0 )
        {
            return null;
        }//If

        String upgradedParameters = null;

        try
        {
            XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(parameters);
            if( rootEl != null )
            {
                // Only the first child of the parsed root is treated as the parameters element,
                // and that element, not the outer root, is what gets serialized back.
                XMLElement parametersEl = rootEl.getChild(0);

                if( parametersEl != null )
                {
                    XMLElement parametersValueEl = parametersEl.getOptionalChildWithName("value");

                    if( parametersValueEl != null && parametersValueEl.children_ != null )
                    {
                        // upgrade the parameter values
                        if( !upgradeParametersValue(parametersValueEl.children_) )
                        {
                            // if the parameter values was not upgraded then nothing was changed
                            return null;
                        } else {
                            upgradedParameters = parametersEl.makeXML("", true, false, false);
                        }//If
                    }//If
                }//If
            }//If
        }
        catch(CMException e)
        {
            errorMessage = e.getMessage();
        }


        CMUpgradeResult result = new CMUpgradeResult();

        if( errorMessage != null )
        {
            result.setMessage(errorMessage);
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
        } else {
            if( upgradedParameters != null )
            {
                HashMap upgradedData = new HashMap();
                upgradedData.put("parameters", upgradedParameters);
                result.setData(upgradedData);
            }//If

            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
        }//If
        result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);

        return result;
    }//()


    // Upgrade the XML for the parameter values.  The XML in parameterValues is the
    // whole array of parameter items.
    //
    // Returns true if the parameter values were changed
    private boolean upgradeParametersValue( ArrayList parameterValues )
    {
        if( parameterValues == null )
        {
            return false;
        }//If

        boolean upgraded = false;

        Iterator i = parameterValues.iterator();

        while( i.hasNext() )
        {
            XMLElement parameterValueItemEl = (XMLElement) i.next();
            // Or-assign rather than a short-circuit form, so every parameter is visited even after
            // an earlier one has already changed.
            upgraded |=  upgradeOneParameter(parameterValueItemEl);
        }

        return upgraded;
    }//()


    // Upgrade the XML for one parameter
    //
    // Returns true if the parameter values were changed
    private boolean upgradeOneParameter( XMLElement parameterValue )
    {
        if( parameterValue == null )
        {
            return false;
        }//If

        boolean upgraded = false;

        // A parameter's own value child holds the list of value items to fix.
        XMLElement valueEl
            = parameterValue.getOptionalChildWithName("value");

        if( valueEl != null && valueEl.children_ != null )
        {
            // upgrade each parameter value item XML
            upgraded = upgradeParameterItemValues(valueEl.children_);
        }//If

        return upgraded;
    }//()


    // Upgrade the items for one parameter value
    //
    // Returns true if the items were upgraded
    private boolean upgradeParameterItemValues( ArrayList parameterValueItems )
    {
        if( parameterValueItems == null )
        {
            return false;
        }//If

        boolean upgraded = false;

        Iterator i = parameterValueItems.iterator();

        while( i.hasNext() )
        {
            XMLElement parameterValueItemEl = (XMLElement) i.next();

            upgraded |= AddInclusiveToParameterValueItem(parameterValueItemEl);
        }//While

        return upgraded;

    }//()


    // Upgrade one value item
    //
    // Returns true if the item was upgraded
    private boolean AddInclusiveToParameterValueItem( XMLElement parameterValueItem )
    {
        if( parameterValueItem == null )
        {
            return false;
        }//If

        boolean upgraded = false;

        // get the parameter type.  If not found leave the data unchanged
        String parameterType = parameterValueItem.xsiType_;
        // Items without an xsi type are left unchanged and nothing below them is visited.
        if( parameterType == null )
        {
            return false;
        }//If

        // only upgrade elements that need it
        if( !shouldUpgradeParameterType(parameterType) )
        {
            return false;
        }//If

        // The EvenIfNil lookup finds a nil inclusive element so it is reused rather than a second
        // one being added.
        XMLElement inclusiveEl = parameterValueItem.getOptionalChildWithNameEvenIfNil(INCLUSIVE_ELEMENT_NAME);

        // Three cases: nil becomes true, a missing element is created as true, and an existing
        // non-nil value is kept, so an explicit false stays false.
        if(inclusiveEl != null && inclusiveEl.isNil_)
        {
            inclusiveEl.value_ = "true";
            inclusiveEl.isNil_ = false;
            upgraded = true;
        } else if (inclusiveEl == null) {
          // The new element goes in at index 0, before the item's other children, typed as XML
          // Schema boolean; the cast on null selects which addChild overload is called.
          inclusiveEl = parameterValueItem.addChild(0, (CMSOAPConstants.XMLNamespace)null, INCLUSIVE_ELEMENT_NAME,
              CMSOAPConstants.NS_XMLSCHEMA, "boolean", "true");
          inclusiveEl.isNil_ = false;
          upgraded = true;
        }

        // Example: a boundRangeParmValueItem without inclusive gets one, then its start and end
        // children are visited; each of those changes only if its own xsi type is also in
        // PARAMETER_TYPES, since the recursive call checks that first.
        if( parameterType.equals(hierarchicalParmValueItemType) )
        {
            // Child items under subNodes go through the same list walk, so hierarchies are handled
            // to any depth.
            XMLElement subNodesEl = parameterValueItem.getOptionalChildWithName("subNodes");

            if( subNodesEl != null && subNodesEl.children_ != null )
            {
                upgraded |= upgradeParameterItemValues(subNodesEl.children_);
            }//If

            XMLElement valueEl = parameterValueItem.getOptionalChildWithName("value");

            if( valueEl != null )
            {
                upgraded |= AddInclusiveToParameterValueItem(valueEl);
            }//If
        } else {
            XMLElement startEl = parameterValueItem.getOptionalChildWithName(START_ELEMENT_NAME);

            if( startEl != null )
            {
                upgraded |= AddInclusiveToParameterValueItem(startEl);
            }//If

            XMLElement endEl = parameterValueItem.getOptionalChildWithName(END_ELEMENT_NAME);

            if( endEl != null )
            {
                upgraded |= AddInclusiveToParameterValueItem(endEl);
            }//If
        }//If

        return upgraded;
    }//()

    /**
     * Case-sensitive linear match against PARAMETER_TYPES; a null type gives false.
     */
    public boolean shouldUpgradeParameterType(String parameterType)
    {
        for( int i = 0; i < PARAMETER_TYPES.length ; i++ )
        {
            if( PARAMETER_TYPES[i].equals(parameterType) )
            {
                return true;
            }//If
        }//For

        return false;
    }//()

    // main for testing only
    public static void main(String[] args)
    {

        // Reads parametersInput.xml from the working directory, trims each line and drops blank
        // ones before joining them, then prints the upgraded parameters or a null notice.
        File scriptFolder = new File(".");
        File scriptFile = new File (scriptFolder,"parametersInput.xml");
        boolean eof = false;
        String currentLine = null;
        String parametersInput = new String();
        try
        {
            BufferedReader script = new BufferedReader(new InputStreamReader(new FileInputStream(scriptFile)));
            while (!eof) {
                currentLine = script.readLine();
                if (currentLine == null) {
                    eof = true; currentLine = "";
                } else {
                    currentLine = currentLine.trim();
                }
                if (currentLine.length() > 0) {
                    parametersInput += currentLine;
                }
            }
            HashMap inputData = new HashMap();
            inputData.put("parameters", parametersInput);
            CMUpgradeData data = new CMUpgradeData();
            data.setData(inputData);

            AddInclusiveToParameterValues plugin = new AddInclusiveToParameterValues();

            CMUpgradeResult results;
            results = plugin.upgrade(data);

            // A null result means the input was empty or needed no change, and the run exits with
            // status 0.
            if ( results == null ) {
              System.out.println("results is NULL");
              System.exit(0);
            }

            Object parameters = results.getPropertyValue("parameters");

            if (parameters != null)
                System.out.println(parameters.toString());
            else
                System.out.println("NULL");


        }
        catch (Exception ex)
        {
            System.out.println("Exception thrown:");
            ex.printStackTrace();
        }
    }//main()
}//class
