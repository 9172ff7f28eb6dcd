/*
 * Turns on text anti-aliasing for each paint of a JEditorPane.
 */
package com.xk72.charles.gui.lib;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JEditorPane;

/**
 * A JEditorPane that draws its text anti-aliased.
 */
public class AntiAliasingJEditorPane extends JEditorPane
{
    @Override
    protected void paintComponent(Graphics g)
    {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Runs after the hint is set, so the text the superclass paints is anti-aliased.
        super.paintComponent(g);
    }
}
