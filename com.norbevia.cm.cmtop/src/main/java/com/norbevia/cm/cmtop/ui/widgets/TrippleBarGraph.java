/*
 * Draws three overlaid horizontal bars on a canvas. The full width is painted in the max colour,
 * then a bar for total, then a bar for current, each starting at the left edge and painting over
 * the earlier ones. updateValues stores the three numbers and requests a repaint, and the paint
 * listener added in the constructor calls paintControl, which scales total and current against
 * max. The default colours come from Display.getCurrent() when the class loads, so the class must
 * first be used on the UI thread.
 */
package com.norbevia.cm.cmtop.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class TrippleBarGraph extends Canvas
{
    public final static Color DCOLORMAX = Display.getCurrent().getSystemColor(SWT.COLOR_GREEN);
    public final static Color DCOLORTOTAL = Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
    public final static Color DCOLORCURRENT = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
    
    private long max;
    private long total;
    private long current;
    
    private Color maxColor = DCOLORMAX;
    private Color totalColor = DCOLORTOTAL;
    private Color currentColor = DCOLORCURRENT;
    
    public TrippleBarGraph(Composite parent, int style)
    {
        super(parent, style);
        
        addPaintListener(new PaintListener()
        {

            public void paintControl(PaintEvent e)
            {
                TrippleBarGraph.this.paintControl(e);
            }
            
        });
    }
    
    public void updateValues(long max, long total, long current)
    {
        this.max = max;
        this.total = total;
        this.current = current;
        
        redraw();
    }
    
    /**
     * The colour setters only store the colour and do not redraw, so a new colour appears at the
     * next paint.
     */
    public void setMaxColor(Color color)
    {
        maxColor = color;
    }
    
    public void setTotalColor(Color color)
    {
        totalColor = color;
    }

    public void setCurrentColor(Color color)
    {
        currentColor = color;
    }

    public void paintControl(PaintEvent e)
    {
        final GC pen = e.gc;
        final Point dimensions = getSize();
        
        // When max is zero nothing is painted, which avoids scaling by zero; the canvas keeps its
        // own background.
        if (max != 0)
        {
            int x;
            
            pen.setBackground(maxColor);
            pen.fillRectangle(0, 0, dimensions.x, dimensions.y);
            
            // Example: total 300, max 1200 and width 200 give (300/1200)*200 = 50 pixels. A value
            // above max produces a rectangle wider than the canvas, and the part outside the
            // canvas is not drawn.
            x = (int)((total / (float)max) * dimensions.x);
            pen.setBackground(totalColor);
            pen.fillRectangle(0, 0, x, dimensions.y);

            x = (int)((current / (float)max) * dimensions.x);
            pen.setBackground(currentColor);
            // Current is painted last, so it stays visible on top of total. If current is larger
            // than total, it covers the total bar completely.
            pen.fillRectangle(0, 0, x, dimensions.y);
        }
    }
}
