package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.JLabel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

/**
 * Layouts and pieces shared by the settings forms: a caption column and a field column.
 */
public final class FormHelper {

    private FormHelper() {
    }

    public static LayoutManager createLayout(String constraints) {
        // wrap 2 starts a new row after every second component. The caption column is
        // right-aligned and the field column takes all spare width.
        return new MigLayout("wrap 2" + (constraints == null ? "" : ", " + constraints), "[right][grow,fill]");
    }

    public static Component createBlurb(String text) {
        // The fixed div width makes long text wrap instead of widening the form.
        return new JLabel("<html><div style='width:360px'>" + text + "</div></html>");
    }

    /**
     * Ends the header part of a form with a separator across the form.
     */
    public static void finishHeader(Container form) {
        // Only MigLayout gets the span and gap constraints; any other layout is given null.
        form.add(new JSeparator(), form.getLayout() instanceof MigLayout ? "span, growx, gapy 4 4" : null);
    }

}
