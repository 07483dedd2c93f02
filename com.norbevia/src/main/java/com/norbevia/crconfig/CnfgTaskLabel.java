/*
 * Shows one task's description with a status icon in the task dialog, and collects that task's
 * detail messages. On request it renders them as a numbered block headed by the task label.
 * addDetailsMessage clears the cached text so that getDetails rebuilds it on the next call. The
 * static icon map is shared by all labels and is refilled by each constructor.
 */
package com.norbevia.crconfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JLabel;

/**
* A Class that encapsulates the label and icons that represent a task
* for the Task Configuration Dialog.
*/
public class CnfgTaskLabel extends JLabel {

    /* Task Completion Icons */
    public static final String ICON_TASK_CURRENT = "current.gif";
    public static final String ICON_TASK_COMPLETE = "symbol_success.gif";
    public static final String ICON_TASK_FAILED = "symbol_error.gif";
    public static final String ICON_TASK_WARNING = "symbol_warning.gif";
    public static final String ICON_TASK_CANCELLED = "cancelled.gif";
    public static final String ICON_TASK_NONE = "none.gif";

    public static final String ICON_ACTION_RUNNING = "progress.gif";
    public static final String ICON_ACTION_COMPLETE = "dialog.information";
    public static final String ICON_ACTION_FAILED = "dialog.failed";
    public static final String ICON_ACTION_NONE = "none64.gif";

    /**
     * Static and shared, so every new label reloads the icons and overwrites the same entries,
     * keyed by the constants above.
     */
    public static Map m_iconMap = new HashMap();

    public ICnfgTask m_task;
    public LinkedList m_detailsList;
    
    private StringBuffer m_buffer;
    /**
    * Default Constructor.
    * @param task ICnfgTask : the task whose description is shown
    */
    public CnfgTaskLabel(ICnfgTask task) {

        // A new label starts with the ICON_TASK_NONE icon, shown before the description text.
        super(task.getDescription(), CnfgImageLoader.loadIcon(ICON_TASK_NONE), JLabel.LEADING);

        m_iconMap.put(ICON_TASK_CURRENT, CnfgImageLoader.loadIcon(ICON_TASK_CURRENT));
        m_iconMap.put(ICON_TASK_COMPLETE, CnfgImageLoader.loadIcon(ICON_TASK_COMPLETE));
        m_iconMap.put(ICON_TASK_FAILED, CnfgImageLoader.loadIcon(ICON_TASK_FAILED));
        m_iconMap.put(ICON_TASK_WARNING, CnfgImageLoader.loadIcon(ICON_TASK_WARNING));
        m_iconMap.put(ICON_TASK_CANCELLED, CnfgImageLoader.loadIcon(ICON_TASK_CANCELLED));
        m_iconMap.put(ICON_TASK_NONE, CnfgImageLoader.loadIcon(ICON_TASK_NONE));

        m_iconMap.put(ICON_ACTION_RUNNING, CnfgImageLoader.loadIcon(ICON_ACTION_RUNNING));
        // The two action entries reuse dialog icons instead of loading image files.
        m_iconMap.put(ICON_ACTION_COMPLETE, DialogMessage.ICON_INFORMATION);
        m_iconMap.put(ICON_ACTION_FAILED, DialogMessage.ICON_ERROR);

        m_detailsList      = new LinkedList();
        m_buffer           = new StringBuffer();
        m_task             = task;
    }


    /**
    * Retrieve the message details for this task.
    * @return String: the set of message details.
    */
    public String getDetails()
    {
        // With no messages the cache is cleared and an empty string is returned.
        if (0 >= m_detailsList.size())
        {
            m_buffer.delete(0, m_buffer.length());
            return m_buffer.toString();
        }
        
        // An empty buffer means the cached text is stale. For example, task label "Setup" with
        // messages "a" and "b" gives "[Setup]\n1. a\n2. b\n".
        if (0 == m_buffer.length())
        {
            int i = 1;
            m_buffer.append('[');
            m_buffer.append(m_task.getLabel());
            m_buffer.append("]\n");
            Iterator it = m_detailsList.iterator();
            while (it.hasNext())
            {
                m_buffer.append(String.valueOf(i++));
                m_buffer.append(". ");
                m_buffer.append((String)it.next());
                m_buffer.append('\n');
            }
        }
        
        return m_buffer.toString();
    }


    /**
    * Append a new message to the details for this task.
    * @param message String: the message to append.
    */
    public void addDetailsMessage(String message)
    {
        m_detailsList.add(message);
        // Clearing the buffer invalidates the cached text, so the new message appears on the next
        // getDetails call.
        m_buffer.delete(0, m_buffer.length());
    }

    /**
        * @return m_iconMap
    */
    public static Map getIconMap() {
        return m_iconMap;
    }

}
