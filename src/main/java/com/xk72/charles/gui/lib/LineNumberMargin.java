/*
 * Paints one right-aligned number for each line of a text component, placed at the height where
 * that line starts. A listener on the component's document calls changed() on every edit, which
 * revalidates and repaints. Revalidating matters because the line count sets the margin's width.
 * The margin's height copies the text's preferred height, so in a row header it scrolls in step
 * with the text.
 */
package com.xk72.charles.gui.lib;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/**
 * Shows the line numbers of a text component, for use as the row header of its scroll pane.
 */
public class LineNumberMargin extends JComponent
{
    private static final int GAP = 4;
    private final JTextComponent text;

    public LineNumberMargin(JTextComponent text)
    {
        this.text = text;
        setOpaque(true);
        setFont(text.getFont());
        DocumentListener listener = new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                changed();
            }

            public void removeUpdate(DocumentEvent e)
            {
                changed();
            }

            public void changedUpdate(DocumentEvent e)
            {
                changed();
            }
        };
        // The same listener instance is kept, so it can be removed from the old document when the
        // document property changes.
        text.getDocument().addDocumentListener(listener);
        // Editor kits replace the document, so the listener follows it.
        text.addPropertyChangeListener("document", e -> {
            if (e.getOldValue() != null)
                ((javax.swing.text.Document) e.getOldValue()).removeDocumentListener(listener);
            text.getDocument().addDocumentListener(listener);
            changed();
        });
    }

    private void changed()
    {
        // Revalidate makes the layout ask getPreferredSize again, so the width grows once the line
        // count gains a digit.
        revalidate();
        repaint();
    }

    private Element lines()
    {
        return text.getDocument().getDefaultRootElement();
    }

    @Override
    public Dimension getPreferredSize()
    {
        // The font is taken from the text on each call, so a font change in the text shows here at
        // the next layout.
        setFont(text.getFont());
        FontMetrics fm = getFontMetrics(getFont());
        // The width always holds at least two digits. For example, 5 lines give max(2, 1) = 2
        // digits, and 150 lines give 3, so the width is three zero-widths plus 2 * GAP.
        int digits = Math.max(2, String.valueOf(lines().getElementCount()).length());
        return new Dimension(fm.charWidth('0') * digits + 2 * GAP, text.getPreferredSize().height);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        Rectangle clip = g.getClipBounds();
        g.setColor(getBackground());
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
        g.setColor(getForeground());
        g.setFont(text.getFont());
        FontMetrics fm = g.getFontMetrics();
        Element root = lines();
        for (int i = 0; i < root.getElementCount(); i++)
        {
            try
            {
                // Each root child element is one line. Its start offset is turned into view
                // coordinates to find the line's y position.
                Rectangle2D r = text.modelToView2D(root.getElement(i).getStartOffset());
                // Lines come in document order and lower on screen, so painting stops at the first
                // line below the clip.
                if (r == null || r.getY() > clip.y + clip.height)
                    break;
                // Lines wholly above the clip are skipped, but the loop still walks them from the
                // first line.
                if (r.getMaxY() < clip.y)
                    continue;
                String n = String.valueOf(i + 1);
                // Right-aligned, GAP pixels from the right edge. The baseline is the line's top
                // plus the font ascent.
                g.drawString(n, getWidth() - GAP - fm.stringWidth(n), (int) r.getY() + fm.getAscent());
            }
            catch (BadLocationException e)
            {
                // An offset the view can't place ends painting for the rest of the lines.
                break;
            }
        }
    }
}
