/*
 * Shows read-only help for whatever is selected in the configuration tree or parameter table. A
 * wrapped text area holds the folder's or parameter's description and help, and above it an error
 * icon and message appear when the parameter has an error. Tree selections, table row selections
 * and focus gains all end in displayInfo, which fills the areas and then asks a CRConfigFrame to
 * resize the info pane. For that resizing, resizeWidth measures the text in two hidden scratch
 * areas whose UI builds a CnfgWrappedPlainView, and widens a visible area when its wrapped text
 * needs more than the requested width.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.Folder;
import com.norbevia.crconfig.data.Parameter;
import com.norbevia.i18n.ui.I18NBasicTextAreaUI;
import com.norbevia.i18n.ui.I18NTextArea;
import com.norbevia.i18n.ui.I18NWrappedPlainView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.WrappedPlainView;
import javax.swing.tree.DefaultMutableTreeNode;

public class InformationPanel extends JPanel implements ListSelectionListener,
TreeSelectionListener, FocusListener {

    private CnfgTableModel  m_tableModel;
    private CnfgTable       m_table;
    private JSplitPane      m_parentSplitPane;
    private JScrollPane     m_parentScrollPane;
    private CRConfigFrame   m_parentFrame;
    /**
     * Visible description and error areas; the error area sits beside the icon label inside
     * m_cPanelError, which is shown only while there is an error message.
     */
    private I18NTextArea     m_cInfoDesc;
    private I18NTextArea     m_cInfoError;
    private JLabel          m_cLabelError;
    private JPanel          m_cPanelError;
    /**
     * Scratch copies of the error and description areas that are never added to the panel;
     * resizeWidth puts text in them only to measure how it wraps at a given width.
     */
    private I18NTextArea sErrorTmp;  //temporary for error message
    private I18NTextArea sDescTmp;   //temporary for description

    private static final Color m_BColor = new Color(255, 255, 204);
    private static final Color m_FColor = new Color(66, 66, 0);

    /**
     * For a panel placed in panes other than the frame's own; displayInfo and setFont then resize
     * through these panes via CRConfigFrame.getInstance().
     */
    public InformationPanel(CnfgTable table, 
                CnfgTableModel tableModel, 
                JSplitPane parentPane, 
                JScrollPane scrollPane) {
        super();
        m_parentSplitPane = parentPane;
        m_parentScrollPane = scrollPane;
        m_parentFrame = null;

        initUI(table, tableModel);
    }

    /**
     * For the frame's own info panel; resizing then goes through the frame's m_infoTableSplitPane,
     * m_infoScrollPane and m_infoPanel, and m_parentScrollPane stays null unless setParentPanels
     * sets it.
     */
    public InformationPanel(CnfgTable table, 
                CnfgTableModel tableModel, 
                CRConfigFrame pframe) {
        super();
        m_parentFrame = pframe;
        m_parentSplitPane = null;

        initUI(table, tableModel);
    }

    /**
     * Lays out the error panel in NORTH and the description in CENTER; both visible areas are
     * read-only, do not take focus on click, and wrap at word boundaries.
     */
    private void initUI(CnfgTable table, CnfgTableModel tableModel) {
        m_table = table;
        m_tableModel = tableModel;

        setLayout(new BorderLayout());

        m_cInfoDesc = new I18NTextArea(CnfgResource.getLocale());
        m_cInfoDesc.setEditable(false);
        m_cInfoDesc.setRequestFocusEnabled(false);
        m_cInfoDesc.setLineWrap(true);
        m_cInfoDesc.setWrapStyleWord(true);
        m_cInfoDesc.setForeground(m_FColor);
        m_cInfoDesc.setBackground(m_BColor);

        m_cPanelError = new JPanel(new BorderLayout());

        m_cPanelError.setVisible(false);
        m_cPanelError.setBackground(Color.white);
        m_cPanelError.setForeground(Color.black);

        m_cLabelError = new JLabel(" ");

        Icon cWarnIcon = CnfgImageLoader.loadIcon("parameter_error.gif");
        m_cLabelError.setIcon(cWarnIcon);
        m_cLabelError.setVerticalAlignment(SwingConstants.TOP);
        m_cLabelError.setBackground(Color.white);
        m_cLabelError.setIconTextGap(0);

        m_cInfoError = new I18NTextArea(CnfgResource.getLocale());
        m_cInfoError.setEditable(false);
        m_cInfoError.setRequestFocusEnabled(false);
        m_cInfoError.setLineWrap(true);
        m_cInfoError.setWrapStyleWord(true);
        m_cInfoError.setBackground(Color.white);

        m_cPanelError.add(m_cLabelError, BorderLayout.WEST);
        m_cPanelError.add(m_cInfoError, BorderLayout.CENTER);

        add(m_cPanelError,BorderLayout.NORTH);
        add(m_cInfoDesc, BorderLayout.CENTER);
        
        // The scratch areas get CnfgBasicTextAreaUI so getMinimumWidth can reach the wrapped view
        // it records; wrapping is switched on after setUI, as for the visible areas.
        sErrorTmp = new I18NTextArea("", CnfgResource.getLocale());
        sErrorTmp.setUI(new CnfgBasicTextAreaUI(CnfgResource.getLocale()));
        sErrorTmp.setLineWrap(true);
        sErrorTmp.setWrapStyleWord(true);

        sDescTmp = new I18NTextArea("", CnfgResource.getLocale());
        sDescTmp.setUI(new CnfgBasicTextAreaUI(CnfgResource.getLocale()));
        sDescTmp.setLineWrap(true);
        sDescTmp.setWrapStyleWord(true);
    }

    /**
     * Changes the panes used for resizing, but only while m_parentFrame is null, since displayInfo
     * and setFont prefer the frame's panes.
     */
    public void setParentPanels(JSplitPane splitPane, JScrollPane scrollPane)
    {
        m_parentSplitPane = splitPane;
        m_parentScrollPane = scrollPane;
    }

    /**
     * The node's user object must be a Folder, otherwise the cast throws; a null path leaves the
     * panel unchanged.
     */
    public void valueChanged(TreeSelectionEvent e) {
        if (e.getPath() != null) {
            DefaultMutableTreeNode cNode = 
                    (DefaultMutableTreeNode)e.getPath().getLastPathComponent();
            Folder f = (Folder)cNode.getUserObject();
            updateContent(f);
        }
    }

    public void valueChanged(ListSelectionEvent e) {
        updateContent();
    }

    /**
     * Refreshes when the tree or table gains focus, so switching between them shows the item
     * selected in the focused one. Classes are compared exactly, so a subclass of CnfgTree or
     * CnfgTable is ignored. A tree with no selection clears the text; because the description is
     * an empty string rather than null, no not-available message appears.
     */
    public void focusGained(FocusEvent focusEvent) {
        Object obj = focusEvent.getSource();
        if (obj != null) {
            if (obj.getClass() == CnfgTree.class) {
                CnfgTree tree = (CnfgTree)obj;
                if (tree.getSelectionPath() != null) {
                    DefaultMutableTreeNode cNode = 
                            (DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent();
                    updateContent((Folder)cNode.getUserObject());
                } else {
                    displayInfo("", null, null);
                }
            } else if (obj.getClass() == CnfgTable.class) {
                updateContent();
            }
        } else {
            displayInfo("", null, null);
        }
    }

    public void focusLost(FocusEvent focusEvent) {
    }

    private void updateContent(Folder f) {
        displayInfo(f.getDesc(), f.getHelp(), null);
    }

    /**
     * Uses the lowest selected row. With no selection (index -1) the panel keeps its current text,
     * and a row whose model item is null clears it.
     */
    public void updateContent() {
        int row = m_table.getSelectionModel().getMinSelectionIndex();
        if (row != -1) { 
            Parameter parm = m_tableModel.getItem(row);
            
            if (parm!=null){
                displayInfo(parm.getDesc(), parm.getHelp(), parm.getErrorMsgString());
            }else{
                displayInfo("", null, null);
            }
        }
    }

    /**
     * Description and help are joined with a blank line between them, and a null description is
     * replaced by the localized not-available message; for example, desc null and help "H" give
     * that message, two newlines, then "H". A non-empty error shows the error panel, while null or
     * empty hides it.
     */
    private void displayInfo(String desc, String help, String error) {

        if ((desc != null) && (help != null)) {
            StringBuffer sb = new StringBuffer(desc);
            sb.append("\n\n").append(help);
            m_cInfoDesc.setText(sb.toString());
        } else if ((desc != null) && (help == null)) {
            m_cInfoDesc.setText(desc);
        } else if ((desc == null) && (help == null)) {
            m_cInfoDesc.setText(CnfgResource.getMessage("Label.information.notavailable"));
        } else if ((desc == null) && (help != null)) {
            StringBuffer sb = new StringBuffer();
            sb.append(CnfgResource.getMessage("Label.information.notavailable")).append("\n\n").append(help);
            m_cInfoDesc.setText(sb.toString());
        }

        if (error != null && error.length() > 0) {
            m_cInfoError.setText(error);
            m_cPanelError.setVisible(true);
        } else {
            m_cPanelError.setVisible(false);
        }

        // Both carets return to offset 0 so each area starts at the beginning of its new text.
        m_cInfoDesc.setCaretPosition(0);
        m_cInfoError.setCaretPosition(0);

                
        // Resizing runs last because the pane size depends on the final text and on whether the
        // error panel is visible; the frame's own panes take precedence over those given to the
        // constructor or setParentPanels.
        if (m_parentFrame != null) {
            m_parentFrame.resizeInfoPane(m_parentFrame.m_infoTableSplitPane, m_parentFrame.m_infoScrollPane, m_parentFrame.m_infoPanel);
        } else if (m_parentSplitPane != null && m_parentScrollPane != null) {
            CRConfigFrame.getInstance().resizeInfoPane(m_parentSplitPane, m_parentScrollPane, this);
        }
    }
    
    /**
     * The null checks are needed because JPanel's constructor installs look-and-feel defaults
     * through setFont before initUI has created the children. The scratch areas also get the font,
     * so resizeWidth measures with the displayed font, and the scroll pane's minimum size is then
     * recomputed.
     */
    public void setFont(Font f) {
        super.setFont(f);
        if (m_cInfoDesc != null) m_cInfoDesc.setFont(f);
        if (m_cLabelError != null) m_cLabelError.setFont(f);
        if (m_cInfoError != null) m_cInfoError.setFont(f);
        if (sErrorTmp != null) sErrorTmp.setFont(f);
        if (sDescTmp != null) sDescTmp.setFont(f);

        if (m_parentFrame != null) {
            m_parentFrame.setScrollPaneMinSize(m_parentFrame.m_infoPanel, m_parentFrame.m_infoScrollPane);        
        } else if (m_parentSplitPane != null) {
            CRConfigFrame.getInstance().setScrollPaneMinSize(this, m_parentScrollPane);
        }
    }

    /**
     * Each visible area gets the target width, or its measured wrapped-line width if that is
     * larger; the error area's target excludes the icon label's width, and heights are kept.
     * Example: width 300, label 20, error text measuring 150 and description measuring 420 give
     * the error area 280 and the description 420.
     */
    public void resizeWidth(int width) {
        int len1 = 0;
        int len2 = 0;
        // The scratch area is given the current text and the target width before measuring,
        // because the wrap positions depend on that width.
        sDescTmp.setText(m_cInfoDesc.getText());
        if (m_cPanelError.isVisible()) {
            int labelWidth = m_cLabelError.getSize().width;
            sErrorTmp.setText(m_cInfoError.getText());
            sErrorTmp.setSize(width - labelWidth, m_cInfoError.getSize().height);
            len1 = getMinimumWidth((CnfgBasicTextAreaUI)sErrorTmp.getUI());
            sDescTmp.setSize(width, m_cInfoError.getSize().height);
            len2 = getMinimumWidth((CnfgBasicTextAreaUI)sDescTmp.getUI());
            if (len2 > width){
                m_cInfoDesc.setSize(len2, m_cInfoDesc.getSize().height);
            } else {
                m_cInfoDesc.setSize(width, m_cInfoDesc.getSize().height);
            }
            if (len1 > width) {
                m_cInfoError.setSize(len1, m_cInfoError.getSize().height);
            } else {
                m_cInfoError.setSize(width - labelWidth, m_cInfoError.getSize().height);
            }

        } else {
            sDescTmp.setSize(width, m_cInfoError.getSize().height);
            len2 = getMinimumWidth((CnfgBasicTextAreaUI)sDescTmp.getUI());
            if (len2 > width) {
                m_cInfoDesc.setSize(len2, m_cInfoDesc.getSize().height);
            } else {
                m_cInfoDesc.setSize(width, m_cInfoDesc.getSize().height);
            }
        }
    }
    
    /**
     * Returns the width reported by the UI's recorded wrapped view, or 0 if that UI has not
     * created one.
     */
    protected int getMinimumWidth(CnfgBasicTextAreaUI bui)
    {
        int min = 0;
        CnfgWrappedPlainView v = bui.getCnfgView();
        if (v != null) {
            min = v.getWrappedLineWidth();
        }
        return min;
    }
    
    /**
     * Text area UI used by the scratch areas; it swaps in a measurable wrapped view and keeps a
     * reference to it.
     */
    class CnfgBasicTextAreaUI extends I18NBasicTextAreaUI
    {
        /**
         * The most recent wrapped view this UI created; it is replaced each time the UI rebuilds
         * its view.
         */
        CnfgWrappedPlainView cnfgView;
        
        public CnfgBasicTextAreaUI(Locale locale)
        {
            super(locale);
        }
        
        /**
         * Creates the view for this Document.  This method can
         * be reimplemented to provide special extensions.
         */
        public View create(Element elem) {
            // Only a WrappedPlainView from the superclass is replaced and recorded, always with
            // word wrap and the resource locale; any other view is returned unchanged.
            View view = super.create(elem);
            if (view instanceof WrappedPlainView) {
                CnfgWrappedPlainView i18nView = new CnfgWrappedPlainView(elem, true, CnfgResource.getLocale());                
                cnfgView = i18nView;
                return i18nView;
            }
            return view;
        }
        
        public CnfgWrappedPlainView getCnfgView()
        {
            return cnfgView;
        }
        
    }
    
    
    /**
     * Wrapped view that can report how wide its longest wrapped segment is.
     */
    public class CnfgWrappedPlainView extends I18NWrappedPlainView
    {
        /**
         * Reused buffer for the segment being measured; metrics are fetched again on every
         * measurement from the host's current font.
         */
        Segment lineBuffer;
        FontMetrics metrics;        
        
        public CnfgWrappedPlainView(Element elem, boolean wordWrap, Locale locale)
        {
            super(elem, wordWrap, locale);
        } 
        
        /**
         * Returns the pixel width of the longest wrapped line segment.
         * @return the width of the longest line segment
         */
        public int getWrappedLineWidth()
        {
            // min holds the character count of the longest segment so far and w its pixel width.
            // Because segments are compared by character count, w is the width of the segment with
            // the most characters. Example: segments "abcd " then "xy" give min 5 and w the width
            // of "abcd ".
            int min = 0;
            int w = 0;
            // Get information about the text.
            Component host = getContainer();
            Font f = host.getFont();
            metrics = host.getFontMetrics(f);

            // Determine the text layout.
            int end = getEndOffset();
            if (lineBuffer == null) {
                lineBuffer = new Segment();
            }
            for (int start = getStartOffset(); start < end;) {
                int breakPos = calculateBreakPosition(start, end);
                // calculateBreakPosition returns start when nothing fits on the line; the whole
                // rest of the element is then measured as one segment, and the loop ends.
                if (start == breakPos) {
                    // can not fit any thing on the line 
                    // use safe alternative and force the break
                    if (min < (end - start)) {
                        // update the width to use a portion of the text.
                        loadText(start, end);
                        // start is passed as the tab base offset so tabs expand according to their
                        // position in the document.
                        w = Utilities.getTabbedTextWidth(lineBuffer, metrics, getTabSize(), this, start);
                        min = end-start;
                    }
                    breakPos = end;
                } else {
                    if (min < (breakPos - start)) {
                        loadText(start, breakPos);
                        min = breakPos - start;
                        w = Utilities.getTabbedTextWidth(lineBuffer, metrics, getTabSize(), this, start);
                    }
                }
                // In the forced case breakPos was set to end, so start always advances.
                start = (breakPos == start) ? end : breakPos;
            }
            return w;
        }
        
        /**
         * Loads the give text range into the segment that is
         * being used internally to represent a line.
         */
        final void loadText(int start, int end) {
            // Fills lineBuffer with the document text in [start, end); on BadLocationException the
            // error is logged and lineBuffer keeps its previous content.
            try {
                Document doc = getDocument();
                doc.getText(start, end - start, lineBuffer);
            } catch (BadLocationException bl) {
                CnfgLog.error(CnfgResource.getMessage("Message.errorOnWrapping.getDocument"));
            }
        }
    }    
}
