/*
 * Top folder of the configuration tree, whose icon summarises whether the enabled service folders
 * below it are running. serviceStatusChecking resets two counters and, when any services are
 * installed, walks the whole tree with checkServiceStatus. serviceFolderStatusChanged then picks
 * an icon from the counts and notifies listeners through DataManager.
 */
package com.norbevia.crconfig.data;

import com.norbevia.crconfig.CnfgResource;

public class RootFolder extends Folder implements ServiceManager.ServiceManagerListener
{
    private Integer m_isRunning = null;
    /**
     * Running and stopped counts are summed over the whole tree and only reset by
     * serviceStatusChecking, so a direct call to checkServiceStatus adds to earlier totals.
     */
    private int m_runningServ = 0;
    private int m_stoppedServ = 0;

    /**
     * The label stays the same whatever the service state.
     */
    public String getLabel()
    {
        return LABEL_NOT_INSTALLED;
    }

    private final String LABEL_NOT_INSTALLED = CnfgResource.getMessage("Label.ServiceManagerNotInstalled");

    public String getIcon()
    {
        if (m_icon == null)
        {
            m_icon = "root";
        }
        return m_icon;
    }
 
    public void checkServiceStatus(Folder cf) throws InterruptedException
    {
        for (int i=0; i<cf.getFolders().size(); i++)
        {
            Folder f = (Folder)cf.getFolders().get(i);
            // Only folders whose class is exactly ServiceFolder are counted, not subclasses, and
            // disabled ones are skipped. The walk still descends into every folder.
            if (f.getClass() == ServiceFolder.class && !f.getDisabled())
            {
                if (((ServiceFolder)f).isRunning())
                    m_runningServ++;
                else
                    m_stoppedServ++;
            }
            checkServiceStatus(f); // go down the folders
        }
    }

    public void serviceStatusChecking(String msg) throws InterruptedException
    {
        // A null or empty message leaves counters and icon untouched; any other message text is
        // not read.
        if (msg == null || msg.length() == 0 )
        {
            return;
        }
        m_runningServ = 0;
        m_stoppedServ = 0;
        if ( DataManager.getInstance().isBTSVInstalled() ||
             ServiceManager.hasOtherServicesInstalled())
        {
            checkServiceStatus(this);
        }
        serviceFolderStatusChanged();
    }
    
    public void serviceFolderStatusChanged()
    {
        // Example: 2 running and 1 stopped gives "root_mixed", 3 running and none stopped gives
        // "root_start", and no counted services gives "root".
        if ( !DataManager.getInstance().isBTSVInstalled() &&
             !ServiceManager.hasOtherServicesInstalled())
        {
            m_icon = "root";
        }
        else if (m_runningServ == 0 &&
            m_stoppedServ == 0)
        {
            m_icon = "root";
        }
        else if (m_runningServ > 0 &&
            m_stoppedServ > 0)
        {
            m_icon = "root_mixed"; // some are running but some are not
        }
        else if (m_runningServ > 0 &&
            m_stoppedServ == 0)
        {
            m_icon = "root_start"; // all running
        }
        else if (m_runningServ == 0 && 
            m_stoppedServ > 0)
        {
            m_icon = "root_stop"; // all stopped
        }
        else
        {
            m_icon = "root";
        }

        // The event is fired even when the icon has not changed.
        CnfgServiceFolderChangedEvent e = new CnfgServiceFolderChangedEvent(this);
        DataManager.getInstance().fireServiceFolderChanged(e);
    }
}
