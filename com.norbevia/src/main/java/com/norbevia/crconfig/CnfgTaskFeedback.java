/*
 * Routes a configuration task's feedback to the task dialog. Error, warning and informational
 * messages are added to the current task label's detail list and appended to a shared text area.
 * Confirmation and prompt requests show modal dialogs on the Swing event thread and pass the
 * answer back to the calling task thread. setValues must run before any message is sent, because
 * addDetailsMessage appends to the details view without a null check. Prompts are described by an
 * XML specification, parsed with dom4j, that chooses the paragraphs, buttons, default button, icon
 * and caption.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.Constants;
import com.norbevia.i18n.ui.I18NTextArea;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
* ICnfgFeedback implementation for Cnfg Tasks.  A Cnfg Task will create these
* and run them.  They just pass on the messages to a CnfgTaskLabel which
* contains the details.
* 
* Contains dialog prompting methods needed to support task feedback
*/
public class CnfgTaskFeedback extends Constants implements ICnfgFeedback {

    /**
     * Owner for prompt dialogs. When it is null, dialogs are shown without this parent, and the
     * CMUpgrade prompt uses the main frame instead.
     */
    private JDialog m_taskDialog = null;
    /**
     * Label holding the per-task detail list. It may be null, in which case messages only reach
     * the details view.
     */
    private CnfgTaskLabel m_currentTask = null;
    private List m_taskList = new ArrayList();
    private I18NTextArea m_detailsView = null;
    /**
     * True until the first message is appended. It controls where addDetailsMessage puts the
     * newline separators.
     */
    private boolean m_firstMessage = true;
    
    /**
     * Set the contextual information for this class.
     * @param curTask - CnfgTaskLabel, the details will be sent to here.
     */
    public void setValues(CnfgTaskLabel curTask, 
                          ArrayList tasklist,
                          I18NTextArea detailsView,
                          JDialog taskdialog)
    {
        // Each call replaces all four references, so one feedback object can be pointed at another
        // task. The first-message flag is not reset here.
        m_currentTask = curTask;
        m_taskList = tasklist;
        m_detailsView = detailsView;
        m_taskDialog = taskdialog;
    }

    /**
    * Add a message to the details for the current task and append it
    * to the details view.
    */
    private void addDetailsMessage(String message)
    {
        if (null != m_currentTask)
            m_currentTask.addDetailsMessage(message);

        // Separator rule: the first message gets a trailing newline, and each later non-empty
        // message gets a leading newline. For "A" then "B" the view receives "A\n" and then "\nB",
        // giving "A\n\nB". An empty later message adds nothing.
        if (!message.equals("") && !m_firstMessage)
            m_detailsView.append("\n");
            
        m_detailsView.append(message);
        if (m_firstMessage)
            m_detailsView.append("\n");

        m_firstMessage = false;
    }

    /**
     * The error text is substituted as argument 0 into the localized Message.task.error template
     * before it is recorded.
     */
    public void showError(String message) {
        addDetailsMessage(
            CnfgResource.getMessage(
                "Message.task.error",
                new Object[] {
                    message
                }));
    }

    public void showInformational(String message) {
        addDetailsMessage(message);
    }

    /**
     * Warnings are wrapped the same way, using the Message.task.warning template.
     */
    public void showWarning(String message) {
        addDetailsMessage(
            CnfgResource.getMessage(
                "Message.task.warning",
                new Object[] {
                    message
                }));
    }

    /**
     * Parameter invalidation has no visible effect in task feedback.
     */
    public void invalidateParameter(String parameterPath) {
        // do nothing.
    }

    public boolean promptForConfirmation(String message)
    {
        // A local Runnable lets the dialog run on the event thread while the waiting caller can
        // still read m_result after invokeAndWait returns.
        class PromptRunnable implements Runnable
        {
            private int m_result;
            public void run()
            {
                if (m_taskDialog != null)
                {
                    // Yes/No buttons with index 0 as the default. The returned index is the button
                    // chosen, so 0 means yes.
                    m_result = DialogMessage.showDialog(
                                    m_taskDialog, 
                                    message, 
                                    CnfgResource.getMessage("Application.title"), 
                                    DialogMessage.ICON_WARNING, 
                                    DialogMessage.OPTS_YESNO, 
                                    0);
                }
                else
                {
                    // Same dialog, shown without an owner window when no task dialog was set.
                    m_result = DialogMessage.showDialog(
                                    message, 
                                    CnfgResource.getMessage("Application.title"), 
                                    DialogMessage.ICON_WARNING, 
                                    DialogMessage.OPTS_YESNO, 
                                    0);
                }
            }
        }
        
        PromptRunnable pr = new PromptRunnable();

        try
        {
            // Blocks the task thread until the dialog closes. This method must not be called on
            // the event dispatch thread, where invokeAndWait throws an Error.
            SwingUtilities.invokeAndWait(pr);
        }
        catch(InvocationTargetException e)
        {
            if (CnfgLog.isDebugEnabled())
                CnfgLog.debug("InvocationException occured while trying to display message dialog in Swing thread. "+e.getMessage());
            return false;
        }
        catch(InterruptedException e)
        {
            if (CnfgLog.isDebugEnabled())
                CnfgLog.debug("InterruptedException occured while trying to display message dialog in Swing thread. "+e.getMessage());
            return false;
        }
        
        // If invokeAndWait fails or is interrupted, the prompt counts as a no.
        return (pr.m_result == 0);
    }
    
    public String prompt(String promptSpec)
    {
        // Defaults used when the specification leaves an element out: information icon,
        // application title as caption, Yes/No buttons, and the first button as default.
        String sPromptName = "";
        boolean bPromptNameExists = false;
        ArrayList paragraphs = new ArrayList();
        int defaultAction = 0;
        Icon icon = DialogMessage.ICON_INFORMATION;
        String caption = CnfgResource.getMessage("Application.title");
        Object[] buttons = DialogMessage.OPTS_YESNO;
        // Button count is tracked so that a requested default index past the last button is
        // ignored. okcancel and exitcontinue keep the count of 2.
        int numberOfButtons = 2;
        
        try{
            Document doc = null;
            // A malformed specification raises DocumentException, which is caught below. It is
            // logged and an empty string is returned without showing any dialog.
            doc = DocumentHelper.parseText(promptSpec);
            
            Element rootElement = doc.getRootElement();
            // The name attribute selects the dedicated CMUpgrade dialog. A missing attribute
            // yields null and leaves the flag false.
            sPromptName = rootElement.attributeValue("name");
            if(sPromptName != null && sPromptName != "")
                bPromptNameExists = true;
            else if (CnfgLog.isDebugEnabled())
                CnfgLog.debug("No prompt name specified.");
            
            List paragraphNodes = rootElement.elements("paragraph");
            for(int i=0; i<paragraphNodes.size(); i++)
            {
                Element paragraphElement = (Element)paragraphNodes.get(i);
                // Each paragraph gets a trailing newline unless addBlankLine is exactly "false".
                // For example, <paragraph addBlankLine="false">Hi</paragraph> adds just "Hi".
                String addBlankLine = paragraphElement.attributeValue("addBlankLine");
                String newline = "";
                if(addBlankLine == null || !addBlankLine.equals("false"))
                    newline = "\n";
                
                paragraphs.add(paragraphElement.getStringValue() + newline);
            }
            
            Element confirmationNode = rootElement.element("confirmation");
            // The confirmation text is added after all paragraphs, with no trailing newline.
            if (confirmationNode != null)
                paragraphs.add(confirmationNode.getStringValue());
            
            Element dialogTypeNode = rootElement.element("dialogType");
            if (dialogTypeNode != null)
            {
                String dialogTypeNodeValue = dialogTypeNode.getStringValue();
                // Matching is case-insensitive, and an unrecognised value keeps the Yes/No
                // buttons.
                if (dialogTypeNodeValue.equalsIgnoreCase("yesnocancel"))
                {
                    buttons = DialogMessage.OPTS_YESNOCANCEL;
                    numberOfButtons=3;
                }
                else if(dialogTypeNodeValue.equalsIgnoreCase("okcancel"))
                    buttons = DialogMessage.OPTS_OKCANCEL;
                else if (dialogTypeNodeValue.equalsIgnoreCase("ok"))
                {
                    buttons = DialogMessage.OPTS_OK;
                    numberOfButtons=1;
                }
                else if (dialogTypeNodeValue.equalsIgnoreCase("exitcontinue"))
                    buttons = DialogMessage.OPTS_EXITCONTINUE;
            }
            
            Element defaultNode = rootElement.element("default");
            if (defaultNode != null)
            {
                String defaultNodeValue = defaultNode.getStringValue();
                if (defaultNodeValue != "")
                {
                    // Default 1 needs at least two buttons, and default 2 needs three, which only
                    // yesnocancel gives. For example, <default>2</default> with okcancel keeps
                    // default 0.
                    if (defaultNodeValue.equalsIgnoreCase("1") && numberOfButtons > 1)
                        defaultAction=1;
                    else if(defaultNodeValue.equalsIgnoreCase("2") && numberOfButtons > 2)
                        defaultAction=2;
                }
            }
            
            Element typeNode = rootElement.element("type");
            if (typeNode != null)
            {
                String iconType = typeNode.getStringValue();
                // An unrecognised type keeps the information icon.
                if(iconType.equalsIgnoreCase("error"))
                    icon = DialogMessage.ICON_ERROR;
                else if(iconType.equalsIgnoreCase("warning"))
                    icon = DialogMessage.ICON_WARNING;
                else if(iconType.equalsIgnoreCase("progress"))
                    icon = DialogMessage.ICON_ACTION_RUNNING;
            }
            
            Element captionNode = rootElement.element("caption");
            if (captionNode != null)
            {
                String captionNodeValue = captionNode.getStringValue();
                // An empty caption element keeps the application title.
                if (captionNodeValue != "")
                    caption = captionNodeValue;
            }
        }
        catch(DocumentException e)
        {
            CnfgLog.error(e);
            // On a parse error the caller gets an empty string and no dialog is shown.
            return "";
        }
        
        // These are copied into final locals so the local class below can capture them.
        final ArrayList alParagraphs = paragraphs;
        final int iDefault = defaultAction;
        final Icon iconType = icon;
        final String szCaption = caption;
        final Object[] oButtons = buttons;
        final boolean bPromptName = bPromptNameExists;
        
        class PromptRunnable implements Runnable
        {
            private String m_sResult;
            private String m_sPromptName;
            
            PromptRunnable(final String sPromptName)
            {
                this.m_sPromptName = sPromptName;
            }
            
            public void run()
            {
                // CMUpgrade prompts get their own dialog, which receives the raw specification and
                // supplies its own result string. Every other prompt returns the chosen button
                // index as text, for example "1" for the second button.
                if (bPromptName && m_sPromptName.equalsIgnoreCase("CMUpgrade"))
                {
                    if (m_taskDialog != null)
                    {
                        DialogCMUpgrade dlg = new DialogCMUpgrade(m_taskDialog, promptSpec);
                        this.m_sResult = dlg.getRetValue();
                    }
                    else 
                    {
                        // Without a task dialog, the main frame owns the upgrade dialog.
                        DialogCMUpgrade dlg = new DialogCMUpgrade(CRConfigFrame.getInstance(), promptSpec);
                        this.m_sResult = dlg.getRetValue();
                    }
                }
                else
                {
                    int iResult = 0;
                    if (m_taskDialog != null)
                        iResult = DialogMessage.showDialog(m_taskDialog,
                                                        alParagraphs,
                                                        szCaption,
                                                        iconType,
                                                        oButtons,
                                                        iDefault);
                    else
                        iResult = DialogMessage.showDialog(alParagraphs,
                                                        szCaption,
                                                        iconType,
                                                        oButtons,
                                                        iDefault);
                    
                    this.m_sResult = Integer.toString(iResult);
                }
            }
        }
        
        PromptRunnable pr = new PromptRunnable(sPromptName);
        
        try
        {
            // Blocks until the dialog has been answered on the event thread.
            SwingUtilities.invokeAndWait(pr);
        }
        catch(InvocationTargetException e)
        {
            if (CnfgLog.isDebugEnabled())
                CnfgLog.debug("InvocationException occured while trying to display message dialog in Swing thread. "+e.getMessage());
        }
        catch(InterruptedException e)
        {
            if (CnfgLog.isDebugEnabled())
                CnfgLog.debug("InterruptedException occured while trying to display message dialog in Swing thread. "+e.getMessage());
        }
        
        // If invokeAndWait threw, m_sResult was never assigned and null is returned here. The
        // parse-error path returns an empty string instead.
        return pr.m_sResult;
    }
}
