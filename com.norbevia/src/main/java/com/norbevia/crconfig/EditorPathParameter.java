/*
 * Edits a path-valued parameter through a file chooser. actionPerformed builds a CnfgFileChooser
 * whose approveSelection enforces the parameter's folder and file rules, and adds an extension
 * filter when the parameter has one. It starts browsing from the path already in the shared
 * m_textField, then shows the chooser over the parent when that is a Frame or Dialog. An approved
 * choice is written back into m_textField as a canonical path with forward slashes, and editing is
 * stopped whether or not the user approved. getCellEditorValue then reads that same text field.
 */
package com.norbevia.crconfig;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.crconfig.data.PathParameter;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class EditorPathParameter extends EditorDialog
{
    /**
     * Describes the parameter: folder or file mode, the extension list and the filter description.
     * The edited value itself lives in m_textField.
     */
    private PathParameter   m_param;

    public EditorPathParameter(Container parent, JTextField textField,
            boolean isSupportContext, PathParameter param)
    {
        super(parent, textField, isSupportContext);
        m_param = param;
    }

    public EditorPathParameter(Container parent, JTextField textField,
            boolean isSupportContext, CnfgButton button, PathParameter param)
    {
        super(parent, textField, isSupportContext, button);
        m_param = param;
    }

    /**
     * The path in the text field is resolved through CCLConfigurationFactory. In file mode
     * (bIsFile) the directory checked is that path's parent, otherwise it is the path itself. A
     * missing directory can be created on request; if the user declines or creation fails, the
     * chooser opens in the resolved "." directory instead.
     */
    private void setCurrentBrowseLocation(CnfgFileChooser browseDlg,
            boolean bIsFile)
    {
        File curDir;
        // If there is a path associated with this parameter, use its value.
        String sDefaultPath = m_textField.getText();
        boolean bFound = false;

        String sResolvedPath = CCLConfigurationFactory.getInstance()
                .resolveEffectivePath(sDefaultPath);
        File curFile = new File(sResolvedPath);
        if (bIsFile)
            curDir = new File(curFile.getParent());
        else
            curDir = curFile;

        if (!curDir.isDirectory())
        {
            String sPath = "";
            // The canonical path is only used in the message text; if it cannot be computed, the
            // message shows an empty path.
            try
            {
                sPath = curDir.getCanonicalPath();
            }
            catch (Exception ee)
            {}

            Object[] pathArgs = new Object[] { sPath };
            Object[] msgs = new Object[] {
                    (new StringBuffer(CnfgResource
                            .getMessage("Message.errorOnEditPath.pathnotexist.notification",
                                    pathArgs))).append("\n").toString(),
                    CnfgResource
                            .getMessage("Message.errorOnEditPath.pathnotexist.resolution") };
            // A return of 0 (the first option, yes) means the user agreed to create the missing
            // directory.
            if (DialogMessage.showDialog(msgs,
                    DialogMessage.DEFAULT_CAPTION, DialogMessage.ICON_WARNING,
                    DialogMessage.OPTS_YESNO,
                    1) == 0)
            {
                // mkdirs also creates missing parent directories. If it fails, the warning names
                // the resolved path rather than the canonical one.
                if (!curDir.mkdirs())
                {
                    Object[] errorArgs = new Object[] { sResolvedPath };
                    String sErrorMessage = CnfgResource.getMessage(
                            "Message.saveConfig.failed.unableToMkdir.explanation",
                            errorArgs);
                    DialogMessage
                            .showDialog(sErrorMessage,
                                    DialogMessage.DEFAULT_CAPTION,
                                    DialogMessage.ICON_WARNING,
                                    DialogMessage.OPTS_OK,
                                    1);
                    bFound = false;
                }
                else
                {
                    bFound = true;
                }
            }
            else
            {
                bFound = false;
            }

        }
        else
        {
            bFound = true;
        }
        // In file mode curFile may not exist yet, but its directory now does, so the chooser can
        // preselect the intended file name.
        if (bFound)
            browseDlg.setSelectedFile(curFile);
        else
        {
            curDir = new File(CCLConfigurationFactory.getInstance()
                    .resolveEffectivePath("."));
            browseDlg.setCurrentDirectory(curDir);
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        // If approveSelection returns without calling super, the chooser stays open. In folder
        // mode anything that is not a directory is refused. In file mode with exactly one filter
        // extension, that extension is appended in lower case when it is missing or different:
        // "report" with filter "XML" becomes "report.xml", and "report.txt" becomes
        // "report.txt.xml". A file that does not exist is accepted only after the user answers
        // yes.
        CnfgFileChooser browseDlg = new CnfgFileChooser()
        {
            public void approveSelection()
            {
                File file = getSelectedFile();

                if (m_param.isFolderPath() && file.isDirectory() == false)
                {

                    String sErrorMessage = CnfgResource
                            .getMessage("Message.errorOnEditPath.selectionwrong.resolution");
                    DialogMessage
                            .showDialog(sErrorMessage,
                                    DialogMessage.DEFAULT_CAPTION,
                                    DialogMessage.ICON_WARNING,
                                    DialogMessage.OPTS_OK,
                                    1);
                }
                else
                {
                    if (m_param.isFilePath())
                    {
                        if (m_param.getFileFilterExtList() != null
                                && m_param.getFileFilterExtList().size() == 1)
                        {
                            String sExt = CnfgUtils.getFileExtension(file);
                            String sFilterExt = (String) m_param
                                    .getFileFilterExtList().get(0);
                            // The comparison ignores case, so "data.XML" with the filter "xml" is
                            // kept unchanged.
                            if (sExt == null
                                    || sExt.equalsIgnoreCase(sFilterExt) == false)
                            {
                                // No extension or the extension is wrong, add
                                // the extension to the file object
                                file = new File(file.getAbsolutePath() + "."
                                        + sFilterExt.toLowerCase());
                                // The changed name is stored back in the chooser, so
                                // getSelectedFile returns it after the dialog closes.
                                setSelectedFile(file);
                            }
                        }

                        if (file.isFile() == false && file.isDirectory() == false)
                        {
                            // ask user whether to continue
                            String sPath = "";
                            try
                            {
                                sPath = file.getCanonicalPath();
                            }
                            catch (Exception ee)
                            {}

                            Object[] args = new Object[] { sPath };
                            Object[] msgs = new Object[] {
                                    (new StringBuffer(
                                            CnfgResource
                                                    .getMessage("Message.errorOnEditPath.filenotexist.notification",
                                                            args))).append(
                                            "\n").toString(),
                                    CnfgResource
                                            .getMessage("Message.errorOnEditPath.selectionnotexist.resolution") };
                            if (DialogMessage
                                    .showDialog(msgs,
                                            DialogMessage.DEFAULT_CAPTION,
                                            DialogMessage.ICON_WARNING,
                                            DialogMessage.OPTS_YESNO,
                                            1) == 0)
                            {
                                super.approveSelection();
                            }
                        }
                        else
                        {
                            super.approveSelection();
                        }
                    }
                    else
                    {
                        super.approveSelection();
                    }
                }
            }
        };
        // Directories always pass so the user can move between folders. Files pass only if
        // List.contains finds their extension, which uses equals and so is case-sensitive.
        if (m_param.hasFilter())
        {
            final ArrayList lExt = m_param.getFileFilterExtList();
            FileFilter filter = new FileFilter()
            {
                public boolean accept(File f)
                {
                    if (f != null)
                    {
                        if (f.isDirectory())
                        {
                            return true;
                        }
                        String extension = CnfgUtils.getFileExtension(f);
                        if (extension != null && lExt.contains(extension))
                        {
                            return true;
                        }
                    }
                    return false;
                }

                public String getDescription()
                {
                    return m_param.getFileFilterDesc();
                }
            };

            browseDlg.setFileFilter(filter);
        }

        // Browsing starts from the parameter's current value. Passing isFilePath makes file
        // parameters check their parent directory.
        setCurrentBrowseLocation(browseDlg, m_param.isFilePath());
        String sApproveButtonText;
        if (m_param.isFilePath())
        {
            browseDlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
            browseDlg.setDialogTitle(CnfgResource
                    .getMessage("Label.DialogFileBrowser.file.Title"));
        }
        else
        {
            // Folder mode still lets the user pick files in the chooser; approveSelection rejects
            // anything that is not a directory when isFolderPath is true.
            browseDlg.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES );
            browseDlg.setDialogTitle(CnfgResource
                    .getMessage("Label.DialogFileBrowser.folder.Title"));
        }
        sApproveButtonText = CnfgResource
                .getMessage("Label.DialogFileBrowser.approveButton");
        browseDlg.setApproveButtonMnemonic(CnfgResource.getLastAccelerator());
        browseDlg.setApproveButtonText(sApproveButtonText);
        browseDlg
                .setApproveButtonToolTipText(CnfgResource
                        .getMessage("Label.DialogFileBrowser.approveButtonToolTip"));
        int returnVal;
        // Only a Frame or Dialog parent can own the chooser. Any other container is treated as a
        // cancel: the text field is left as it was, but editing still stops.
        if (java.awt.Frame.class.isInstance(m_parent))
        {
            returnVal = browseDlg.showDialog((Frame) m_parent,
                    sApproveButtonText);
        }
        else if (java.awt.Dialog.class.isInstance(m_parent))
        {
            returnVal = browseDlg.showDialog((Dialog) m_parent,
                    sApproveButtonText);
        }
        else
            returnVal = JFileChooser.CANCEL_OPTION;
        // Backslashes become forward slashes, so C:\data\fonts is stored as C:/data/fonts. If
        // getCanonicalPath throws, the text field silently keeps its old value.
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File selectedFile = browseDlg.getSelectedFile();
            try
            {
                String sPath = selectedFile.getCanonicalPath();
                m_textField.setText(sPath.replace('\\', '/'));
            }
            catch (Exception ee)
            {}
        }
        // stopCellEditing also runs after a cancel, so it commits whatever the text field holds at
        // that point.
        m_parent.requestFocus();
        stopCellEditing();
    }

    /**
     * Both typed text and chooser results reach the caller, because both end up in the text field.
     */
    public Object getCellEditorValue()
    {
        return m_textField.getText();
    }

    /*
     * Sets the path shown in the editor's text field.
     */
    public void setPathEditorValue(String sValue)
    {
        m_textField.setText(sValue);
    }

    public void setButtonSize(int width, int height)
    {
        m_button.setDim(new Dimension(width, height));
    }

}
