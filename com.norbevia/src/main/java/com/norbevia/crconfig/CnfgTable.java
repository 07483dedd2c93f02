package com.norbevia.crconfig;

import com.norbevia.crconfig.data.ArrayParameter;
import com.norbevia.crconfig.data.CnfgSelectionEvent;
import com.norbevia.crconfig.data.CnfgSelectionListener;
import com.norbevia.crconfig.data.CnfgValueChangedEvent;
import com.norbevia.crconfig.data.CnfgValueChangedListener;
import com.norbevia.crconfig.data.CredentialParameter;
import com.norbevia.crconfig.data.DataManager;
import com.norbevia.crconfig.data.Folder;
import com.norbevia.crconfig.data.FontsEmbedParameter;
import com.norbevia.crconfig.data.FontsMapParameter;
import com.norbevia.crconfig.data.Group;
import com.norbevia.crconfig.data.Parameter;
import com.norbevia.crconfig.data.PathParameter;
import com.norbevia.crconfig.data.SystemPasswordParameter;
import com.norbevia.crconfig.data.TemplatedParameter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Property sheet table showing the parameters of the selected folder.
 * <p>
 * The table rebuilds its rows from the CnfgTableModel when a folder is selected
 * (selectionChanged) and refreshes rows when values change (valueChanged).
 * </p>
 * <p>
 * Automatic column resizing is turned off, so the column widths are set directly
 * with setPreferredWidth() and stored in the preferences.
 * </p>
 */
public class CnfgTable extends JTable
                       implements CnfgSelectionListener,
                                  CnfgValueChangedListener,
                                  KeyListener
{
    private Container m_parent;
    private final CnfgTableModel m_dataModel;
    private RenderHeader m_leftHeaderRender;
    private static final Icon m_imageEdit = CnfgImageLoader.loadIcon("action_edit_10.gif");

    private JTableHeader m_tableHeader;

    // The selected cell.
    protected int m_rowIndex;
    protected int m_columnIndex;

    public static final int COL_GROUP = 0;
    public static final int COL_NAME = 1;
    public static final int COL_CUSTOM = 2;
    public static final int COL_VALUE = 3;
    public static final int COL_TOTAL_COUNT = 4;

    protected static HashMap m_lFonts = new HashMap();

    public CnfgTable( Dialog parent, CnfgTableModel dataModel )
    {
        super( dataModel );
        m_parent = parent;
        m_dataModel = dataModel;

        this.initUI();
    }

    public CnfgTable( CRConfigFrame parent, CnfgTableModel dataModel )
    {
        super( dataModel );
        m_parent = parent;
        m_dataModel = dataModel;

        this.initUI();

        // Add the popup listener when the frame provides a popup menu.
        if ( parent.tablePopupMenu != null )
        {
            this.addMouseListener( new TablePopupListener( parent.tablePopupMenu, parent, this ) );
        }
    }

    private void initUI()
    {
        this.setColumnSelectionAllowed( false );
        this.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        this.setShowGrid( false );
        this.setIntercellSpacing( new Dimension( 0, 0 ) );
        this.setAutoCreateColumnsFromModel( false );

        this.addKeyListener( this );

        m_tableHeader = this.getTableHeader();
        m_tableHeader.setReorderingAllowed( false );
        m_tableHeader.setResizingAllowed( true );

        this.initKeyActionMap();

        m_leftHeaderRender = new RenderHeader( SwingConstants.LEFT );

        // Double-clicking a column border fits the name or value column to its content.
        m_tableHeader.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() != 2) {
                    return;
                }
                // A double click within 3 pixels of a column border picks the column left of that
                // border; a click nearer the middle of a header returns null and does nothing.
                TableColumn column = getResizingColumn(e.getPoint());
                if (column == null) {
                    return;
                }
                int columnId = column.getModelIndex();
                if (columnId == COL_VALUE || columnId == COL_NAME) {
                    int maxStringWidth = 0;
                    String str = null;
                    if (columnId == COL_VALUE) {
                        str = CnfgResource.getMessage("Label.value");
                    } else {
                        str = CnfgResource.getMessage("Label.property");
                    }
                    if (str != null) {
                        FontMetrics fm = m_tableHeader.getFontMetrics(getElementFont("PropertySheet.Header"));
                        maxStringWidth = SwingUtilities.computeStringWidth(fm, str);
                    }
                    for (int i = 0; i < m_dataModel.getRowCount(); ++i)
		    {
                        Object value = m_dataModel.getValueAt(i, columnId);
                        Parameter p = (Parameter)value;
                        String string = "";
                        if (columnId == COL_VALUE) {
                            if (p.isEncrypted() ||
                                p.getClass() == CredentialParameter.class ||
                                p.getClass() == SystemPasswordParameter.class) {
                                // Encrypted, credential and system password values are measured as
                                // a fixed row of asterisks, so the fitted width never depends on
                                // the hidden value.
                                string = "***************";
                            } else {
                                string = p.getDisplayValue();
                            }
                        } else if (columnId == COL_NAME) {
                            if (value.getClass() == TemplatedParameter.class) {
                                string = ((TemplatedParameter) value).getFormattedLabel();
                            } else {
                                string = p.getLabel();
                            }
                        } else {
                            // Unreachable for the two columns allowed above, but any other column
                            // ends the whole resize without changing a width.
                            return;
                        }
                        if (string != null) {
                            // The font is looked up by the parameter's class name first, then the
                            // generic Parameter entry, then the table font, matching the keys that
                            // setFont stores.
                            Font f = getElementFont(p.getClass().getName());
                            if (f == null) {
                                f = getElementFont(Parameter.class.getName() );
                                if (f == null) {
                                  f = getFont();
                                }
                            }
                            FontMetrics fm = m_tableHeader.getFontMetrics(f);
                            int wd = SwingUtilities.computeStringWidth(fm, string);
                            if (maxStringWidth < wd) {
                                maxStringWidth = wd;
                            }
                        }
                    }
                    if (maxStringWidth > 0) {
                        // Six pixels are added to the widest text as padding. For example, a
                        // widest label of 194 pixels gives a preferred width of 200.
                        column.setPreferredWidth(maxStringWidth + 6);
                    }
                }
            }

            private TableColumn getResizingColumn(Point p)
            {
                return getResizingColumn(p, m_tableHeader.getColumnModel().getColumnIndexAtX(p.x));
            }

            private TableColumn getResizingColumn(Point p, int column)
            {
                if (column == -1)
                    return null;
                Rectangle r = m_tableHeader.getHeaderRect(column);
                // Shrinking the header rectangle by 3 pixels on each side leaves only the strips
                // next to the borders as the area that counts as a resize hit.
                r.grow(-3, 0);
                if (r.contains(p))
                    return null;
                int midPoint = r.x + r.width / 2;
                // A click in the left half of the border strip belongs to the border of the
                // previous column, so the column to its left is the one resized.
                int columnIndex = p.x < midPoint ? column - 1 : column;
                // Returns null for the left edge of the first column, since no column lies to its
                // left.
                if (columnIndex == -1)
                    return null;
                return m_tableHeader.getColumnModel().getColumn(columnIndex);
            }
        });

        // Column settings are applied by model index, so they still match if the view order of the
        // columns differs.
        Enumeration e = m_tableHeader.getColumnModel().getColumns();
        while ( e.hasMoreElements() )
        {
            TableColumn tc = (TableColumn) e.nextElement();
            int idx = tc.getModelIndex();

            if ( idx == COL_GROUP )
            {
                Integer iGroupWidthTableCell = (Integer) CnfgPreferences.getInstance().getProperty( "GroupWidthTableCell", Integer.class );
                if ( iGroupWidthTableCell != null )
                {
                    tc.setPreferredWidth( iGroupWidthTableCell.intValue() );
                }
                // The group column is capped at 16 pixels, so a larger saved width is clamped to
                // 16.
                tc.setMaxWidth( 16 );
                tc.setResizable( true );
                tc.setHeaderRenderer( m_leftHeaderRender );
            }
            else if ( idx == COL_NAME )
            {
                tc.setMinWidth( 80 ); // Minimum width.

                Integer iNameWidthTableCell = (Integer) CnfgPreferences.getInstance().getProperty( "NameWidthTableCell", Integer.class );
                if ( iNameWidthTableCell != null )
                {
                    tc.setPreferredWidth( iNameWidthTableCell.intValue() );
                }else{
                    tc.setPreferredWidth( 200 );
                }

                tc.setResizable( true );
                tc.setHeaderRenderer( m_leftHeaderRender );
            }
            else if ( idx == COL_CUSTOM )
            {
                // The customize column is fixed to at most 23 pixels and cannot be resized by the
                // user.
                tc.setMaxWidth( 23 );
                tc.setResizable( false );
                tc.setHeaderRenderer( m_leftHeaderRender );
            }
            else if ( idx == COL_VALUE )
            {
                tc.setMinWidth( 80 ); // Minimum width.
                tc.setResizable( true );

                Integer iValueWidthTableCell = (Integer) CnfgPreferences.getInstance().getProperty( "ValueWidthTableCell", Integer.class );
                if ( iValueWidthTableCell != null )
                {
                    tc.setPreferredWidth( iValueWidthTableCell.intValue() );
                }
                else
                {
                    tc.setPreferredWidth( 250 );
                }
                tc.setHeaderRenderer( m_leftHeaderRender );
            }
        }

        // With automatic resizing off, the preferred widths set above and saved by setPreferences
        // are the real column widths.
        setAutoResizeMode( AUTO_RESIZE_OFF );
        // Row height depends on the table font, so it is set after the columns are set up; setFont
        // does not recompute it.
        setCnfgTableHeight();
    }

    private void initKeyActionMap()
    {
        // Define a new TAB key action map
        InputMap im = getInputMap( WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        ActionMap am = getActionMap();
        final KeyStroke tab = KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 );
        final KeyStroke shiftTab = KeyStroke.getKeyStroke( KeyEvent.VK_TAB, InputEvent.SHIFT_MASK );
        // TAB and Shift+TAB are rebound to move whole rows, wrapping at each end, instead of
        // moving between cells.
        im.put( tab, "selectNextRow" );
        im.put( shiftTab, "selectPreviousRow" );
        am.put( "selectNextRow", new SelectNextRow( this ) );
        am.put( "selectPreviousRow", new SelectPreviousRow( this ) );
    }

    /**
     * Saves the group, name and value column widths under the same preference keys that initUI
     * reads; the customize column width is not saved.
     */
    public void setPreferences()
    {
        if ( m_tableHeader != null )
        {
            Enumeration e = m_tableHeader.getColumnModel().getColumns();
            while ( e.hasMoreElements() )
            {
                TableColumn tc = (TableColumn) e.nextElement();
                int idx = tc.getModelIndex();

                if ( idx == COL_GROUP )
                {
                    CnfgPreferences.getInstance().setProperty( "GroupWidthTableCell", tc.getPreferredWidth() );
                }
                else if ( idx == COL_NAME )
                {
                    CnfgPreferences.getInstance().setProperty( "NameWidthTableCell", tc.getPreferredWidth() );
                }
                else if ( idx == COL_VALUE )
                {
                    CnfgPreferences.getInstance().setProperty( "ValueWidthTableCell", tc.getPreferredWidth() );
                }
            }
        }
    }


    /**
     *
     * @param e CnfgSelectionEvent
     */
    public void selectionChanged( CnfgSelectionEvent e )
    {
        Object o;

        /** Make sure all cell editting has stopped */
        TableCellEditor tceTable = getCellEditor();
        if ( tceTable != null )
        {
            // Editing is stopped before the model is rebuilt, so a pending value goes to the
            // parameter of the old folder and not to a row of the new one.
            tceTable.stopCellEditing();
        }

        //  Remove any editors currently displayed
        removeEditor();

        // Use instanceof if there are more than one class we need to worry about
        o = e.getSource();
        if ( Folder.class.isInstance( o ) )
        {
            Folder currentFolder = (Folder) e.getSource();
            // Sources other than a Folder leave the rows unchanged.
            m_dataModel.buildDisplayData( currentFolder );
        }
    }

    public void valueChanged( CnfgValueChangedEvent e )
    {
        Object o;

        // Make sure we don't have an editor open
        removeEditor();

        // Use instanceof if there are more than one class we need to worry about
        o = e.getSource();
        if ( Folder.class.isInstance( o ) )
        {
            // A folder change refreshes every row; with no rows this fires the range 0 to -1.
            m_dataModel.fireTableRowsUpdated( 0, m_dataModel.getRowCount() - 1 );
        }
        else if ( Parameter.class.isInstance( o ) )
        {
            // A parameter change refreshes only the selected row, so it assumes the changed
            // parameter is the selected one.
            m_dataModel.fireTableRowsUpdated( this.getSelectedRow(), this.getSelectedRow() );
        }
    }
    /**
     * This will return the appropriate cell renderer based on row and column number.
     * <p>
     * Some notes about this method.
     * <ol>
     * <li>Called internal to the JTable.  Do not need to call it.</li>
     * <li>Used when the JTable (this) PropSheet needs to render a value to the screen.
     * </ol>
     * </p>
     * @param row int
     * @param column int
     * @return TableCellRenderer
     */
    public TableCellRenderer getCellRenderer( int row, int column )
    {
        Color tableLineColor;

        if ( CnfgUtils.isWindowsPlatform() )
        {
            tableLineColor = SystemColor.control;
        }
        else
        {
            tableLineColor = Color.lightGray;
        }

        if ( column == COL_NAME || column == COL_GROUP )
        {
            // A new renderer is built on every call; the group and name columns share a
            // left-aligned bold label renderer.
            return new RendererParameterLabel( SwingConstants.LEFT, tableLineColor, COL_NAME );
        }
        else if ( column == COL_CUSTOM )
        {
            return new RendererParameterCustomize( tableLineColor );
        }
        else if ( column == COL_VALUE )
        {
            // Value column
            return new RendererParameterValue( SwingConstants.LEFT, tableLineColor );
        }
        else
        {
            return new DefaultTableCellRenderer();
        }
    }
    /**
     * This will return the appropriate table cell editor based on the row number.
     * <p>
     * Some notes about this method.
     * <ol>
     * <li>Only the value column has an editor; other columns return null.
     * <li>The row contains a Parameter in the CnfgTableModel located at the same row.
     * <li>A parameter with a list of values is edited with a combo box.
     * </ol>
     * </p>
     * @param row int
     * @param column int
     * @return TableCellEditor
     */
    public TableCellEditor getCellEditor( int row, int column )
    {
        JPasswordField pwdField;
        CnfgComboBox cbox;
        CnfgButton button;
        Parameter parm = m_dataModel.getItem( row );

        // Only the value column is editable; other columns get no editor.
        if ( column != COL_VALUE )
        {
            return null;
        }
        // Exact class comparisons are used, so a subclass of one of these parameter types falls
        // through to the generic editors below.
        if ( parm.getClass() == CredentialParameter.class )
        {
            button = new CnfgButton( m_imageEdit );
            pwdField = new JPasswordField();
            pwdField.setEchoChar('*');
            return new EditorCredential( m_parent, pwdField, false, button );
        }
        else if ( parm.getClass() == SystemPasswordParameter.class )
        {
            button = new CnfgButton( m_imageEdit );
            pwdField = new JPasswordField();
            pwdField.setEchoChar('*');
            return new EditorSystemPassword( m_parent, pwdField, false, button );
        }
        else if ( parm.getClass() == FontsMapParameter.class )
        {
            button = new CnfgButton( m_imageEdit );
            Object[] args = { parm.getLabel() };
            String title = CnfgResource.getMessage( "Title.DialogEditValue.Parameter", args );
            return new EditorFontsMap( m_parent, new JTextField(), false, button, title);
        }
        else if ( parm.getClass() == FontsEmbedParameter.class )
        {
            button = new CnfgButton( m_imageEdit );
            Object[] args = { parm.getLabel() };
            Parameter parm2;
            DataManager dm = DataManager.getInstance();
            // The embeddable font list is edited together with its matching non-embeddable list;
            // the name is compared ignoring case.
            if (parm.getName().compareToIgnoreCase("brsPDFEmbeddableFonts" ) == 0)
            {
                parm2 = dm.findParm("brsPDFNonEmbeddableFonts");
            }
            else
            {
                parm2 = dm.findParm("rsPDFNonEmbeddableFonts");
            }
            String title = CnfgResource.getMessage( "Title.DialogEditValue.Parameter", args );
            return new EditorFontEmbedBrowser( m_parent, new JTextField(), false, button, title, parm, parm2);
        }
        else if ( parm.getClass() == ArrayParameter.class )
        {
            button = new CnfgButton( m_imageEdit );
            return new EditorArrayParameter( m_parent, new JTextField(), false, button, (ArrayParameter)parm );
        }
        else if ( parm.getClass() == PathParameter.class )
        {
            button = new CnfgButton( m_imageEdit );
            return new EditorPathParameter( m_parent, new JTextField(), true, button, (PathParameter)parm );
        }
        else
            if ( parm.getValues() != null )
            {
                // A list is present, allow editing via a combo box.
                cbox = new CnfgComboBox();
                // Set combo box background to be the same as the table background.
                cbox.setBackground( this.getBackground() );
                return new EditorBase(  m_parent,  cbox );
            }
            else
                if ( parm.isEncrypted() )
                {
                    button = new CnfgButton( m_imageEdit );
                    pwdField = new JPasswordField();
                    pwdField.setEchoChar( '*' );
                    return new EditorEncrypted(  m_parent,  pwdField, false, button );
                }
                else
                {
                    return new EditorBase(  m_parent,
                                      new JTextField() );
                }
    }

    /**
     * Stores the editor value in the edited Parameter when it differs from the
     * current value, marks the global configuration dialog dirty, and shows the
     * validation messages when the value was rejected.
     * @param ce ChangeEvent
     */
    public void editingStopped( ChangeEvent ce )
    {
        boolean bRetVal;
        int iRow = this.getEditingRow();

        if ( iRow != -1 ) // try to track that there is a row being edited
        {
            TableCellEditor editor = this.getCellEditor();
            if ( editor != null )
            {
                Object value = editor.getCellEditorValue();
                if ( value != null )
                {
                    Parameter parm = m_dataModel.getItem( iRow );

                    bRetVal = true;
                    // The value is stored only when it differs; bRetVal stays true when nothing
                    // changed, so no warning appears.
                    if ( !parm.isEqual( value ) )
                    {
                        bRetVal = parm.setValue( value );

                        // Mark the dialog dirty.
                        if ( DialogEditGlobalConfig.class.isInstance( m_parent ) )
                        {
                             ((DialogEditGlobalConfig) m_parent).setDirtyFlag( true );

                             // Initiate a Property (Value) changed event.
                             CnfgValueChangedEvent vce = new CnfgValueChangedEvent( parm );
                             valueChanged( vce );
                        }
                    }
                    // The editor is removed and the edited row reselected before any warning
                    // dialog opens, so the selection survives the modal message.
                    removeEditor();
                    this.getSelectionModel().setSelectionInterval( iRow, iRow );
                    if ( !bRetVal ) // There was an error on the validation method
                    {
                        ArrayList lMsg;
                        // The error list is cloned so that adding the leading info line does not
                        // change the list held by the parameter.
                        lMsg = (ArrayList) (parm.getErrorMsg().clone());
                        lMsg.add(0,CnfgResource.getMessage("Message.errorOnValidation.info"));
                        // A parameter that kept its value holds the value the cell shows, not
                        // the refused one.
                        if ( !parm.isEqual( value ) )
                            parm.setBadValue();
                        DialogMessage.showDialog(lMsg, DialogMessage.DEFAULT_CAPTION, DialogMessage.ICON_WARNING, DialogMessage.OPTS_NOARGS, 0);
                    }
                }
                else
                {
                    removeEditor();
                    this.getSelectionModel().setSelectionInterval( iRow, iRow );
                }
            }
        }
        repaint();
    }

    /** Set the Font used when rendering the table cells */
    public void setFont( Font f )
    {
        super.setFont( f );
        if ( m_leftHeaderRender != null )
          m_leftHeaderRender.setFont( f );

         // BOLD highlight for name column labels, same as the tree pane.
         //
         Font fb = f.deriveFont( Font.BOLD );        // bolded version of default table font
         
         // Groups use a bold form of the table font; plain parameters and the header use the font
         // as given. The font map is static, so all tables share it.
         m_lFonts.put(Group.class.getName(), fb );
         m_lFonts.put(Parameter.class.getName(), f );
         m_lFonts.put("PropertySheet.Header", f);

    }

    /**
     * Return the Font that matches a given element. "Group" and "Parameter" for example.
     * @param name String
     * @return Font associoated with requested table element
     */
    public Font getElementFont(String name)
    {
        // Returns null for a null name or an unknown key; callers fall back to other fonts.
        return name == null ? null : (Font) m_lFonts.get( name );
    }

    public void setCnfgTableHeight()
    {
        int height = CRConfigFrame.getInstance().getMaxHeight( this.getFont() );
        // Rows are at least as tall as the edit icon, so the editor button is never clipped.
        if ( height < m_imageEdit.getIconHeight() )
        {
            this.setRowHeight( m_imageEdit.getIconHeight() );
        }
        else
        {
            this.setRowHeight( height );
        }
    }

    public void changeSelection( int rowIndex, int columnIndex, boolean toggle, boolean extend )
    {
        // Remember the selected row; the remembered column is reset to the GROUP column.
        if ( columnIndex != COL_GROUP )
        {
            m_columnIndex = COL_GROUP;
        }

        m_rowIndex = rowIndex;
        super.changeSelection( rowIndex, columnIndex, toggle, extend );
    }

    /** Select the Value field on the Property Table when the user pressed a key */
    public void keyPressed( KeyEvent e )
    {
        Object obj = e.getSource();
        int key = e.getKeyCode();

       // Only F2, letters and digits move the selection to the value cell
       if ((CnfgTable.class.isInstance(obj)) &&
           ( key == KeyEvent.VK_F2 || //F2
            (key >= KeyEvent.VK_A  && key <= KeyEvent.VK_Z) || // A-Z
            (key >= KeyEvent.VK_0  && key <= KeyEvent.VK_9) || // 0-9
            (key >= KeyEvent.VK_NUMPAD0 && key <= KeyEvent.VK_NUMPAD9))) // Numpad 0-9
            {
                m_columnIndex = COL_VALUE;
                super.changeSelection(m_rowIndex, m_columnIndex, false , false);
            }

    }

    public void keyReleased( KeyEvent e )
    {

    }

    public void keyTyped(KeyEvent e )
    {

    }

    class SelectNextRow extends AbstractAction
    {
        JTable table;

        public SelectNextRow(JTable aTable ) {
            table = aTable;
        }

        public void actionPerformed(ActionEvent ae ) {
            int row;

            if (table.isEditing() && !(table.getCellEditor().stopCellEditing() ))
            {
                // An attempt to stop the cell editing failed.
                return;
            }
            row = table.getSelectedRow();
            // The last row wraps to the first. With no selection, row -1 becomes 0.
            if (row == table.getModel().getRowCount() - 1 )
            {
                row = 0;
            }
            else
            {
                row++;
            }

            table.changeSelection(row, COL_GROUP, false, false);
        }
    }

    class SelectPreviousRow extends AbstractAction
    {
        JTable table;

        public SelectPreviousRow( JTable aTable )
        {
            table = aTable;
        }

        public void actionPerformed( ActionEvent ae )
        {
            int row;

            if ( table.isEditing() && !( table.getCellEditor().stopCellEditing() ) )
            {
                // An attempt to stop the cell editing failed.
                return;
            }
            row = table.getSelectedRow();
            // The first row wraps to the last. With no selection, the last row is selected.
            if ( row <= 0 )
            {
                row = table.getModel().getRowCount() - 1;
            }
            else
            {
                row--;
            }

            table.changeSelection(row, COL_GROUP, false, false);
        }
    }
}
