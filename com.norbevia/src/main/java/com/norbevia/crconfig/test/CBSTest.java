/*
 * Supplies one mandatory configuration task that runs the CBS service test. The task searches the
 * stored configuration for a dispatcherMaxMemory parameter and passes it to ServiceManager.testCBS
 * as an extra argument. initialize must run first, because run reads the saved config API and
 * returns false while it is null.
 */
package com.norbevia.crconfig.test;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.crconfig.CnfgResource;
import com.norbevia.crconfig.ICnfgFeedback;
import com.norbevia.crconfig.ICnfgTask;
import com.norbevia.crconfig.ICnfgTest;
import com.norbevia.crconfig.data.CnfgTask;
import com.norbevia.crconfig.data.ServiceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class CBSTest implements ICnfgTest
{   
    /**
     * Set only by initialize and read from inside the anonymous task.
     */
    private ICCLConfiguration m_cfgapi = null;

    public boolean initialize(ICCLConfiguration cfgapi, ICnfgFeedback feedback)
    {
        // save config api object so we can try to read in the dispatcher max memory number, if any
    	m_cfgapi = cfgapi;

    	return true;
    }

    public ICnfgTask[] getTasks(String arg, ICnfgFeedback feedback)
    {
        // Always exactly one task; arg is ignored.
        return new ICnfgTask[] {
            new CnfgTask() {
                public String getLabel() {
                    return CnfgResource.getMessage("Message.testcbs.label");
                }
                public String getDescription() {
                    // The description reuses the label message.
                    return CnfgResource.getMessage("Message.testcbs.label");
                }
                public boolean isMandatory() {
                    return true;
                }
				public boolean run(Object[] wEnvVars, ICnfgFeedback feedback)	throws Exception 
				{
                    // A null config API means initialize was not called or got null, which fails
                    // the task at the final return.
                    if (m_cfgapi != null) {
                        String  sDispatcherMaxMemoryValue = null;
                        ArrayList additionArgList = new ArrayList();

                    	// Only the first instance element under CBS/instances is searched.
                    	Element cbsElement = m_cfgapi.getValueElement("CBS", true);
                    	if (cbsElement != null) {
                        	Element instancesElement = cbsElement.element("instances");
                        	if (instancesElement != null) {
                                Element instanceElement = instancesElement.element("instance");
                                if (instanceElement != null) {
                                    List parameterList = instanceElement.elements("parameter");
                                    for(Iterator iter = parameterList.iterator();iter.hasNext(); ) {
                                        Element parameterElement = (Element)iter.next();
                                        
                                        String sDispatcherMaxMemoryAttribute = parameterElement.attributeValue("name");
                                        final String DISPATCHERMAXMEMORY = "dispatcherMaxMemory";
                                        // Parameters without a name attribute are skipped.
                                        if (sDispatcherMaxMemoryAttribute != null) {
                                            if (sDispatcherMaxMemoryAttribute.compareTo(DISPATCHERMAXMEMORY) == 0) {
                                                Element valueElement = parameterElement.element("value");
                                                sDispatcherMaxMemoryValue = valueElement.getTextTrim();
                                                // For value text " 512 " the trimmed argument
                                                // becomes "$$dispatcherMaxMemory=512".
                                                additionArgList.add(new String("$$" + DISPATCHERMAXMEMORY + "=" + sDispatcherMaxMemoryValue));
                                                // Only the first matching parameter is used.
                                                break;
                                            }
                                        }
                                    }
                                }
                        	}
                    	}
                        // The test runs even when no parameter was found, with an empty argument
                        // list.
                        ServiceManager.testCBS(additionArgList);      

                        // The memory value is reported only when one was found; the return value
                        // is true either way.
                        if (sDispatcherMaxMemoryValue != null) {
        				    Object[] msgArgs = new Object[] { sDispatcherMaxMemoryValue };
        				    feedback.showInformational(CnfgResource.getMessage("Message.testcbs.success", msgArgs));                         
                        }
				        return true;
                    }
                    return false;
				}

            }
        };
    }

    public void terminate(ICnfgFeedback feedback){}

	/**
	 * Empty entry point; it does nothing when run.
	 */
	public static void main(String[] args) {
	}

}
