/*
 * Base class for text panes that can be read-only or editable. The constructor builds an
 * anti-aliased JEditorPane, applies the shared editor styles, optionally attaches a line-number
 * margin, and then passes the pane to the subclass through configureEditor. showText lets the
 * subclass set highlighting, loads the text, collapses the selection to the start, and returns a
 * TimeComparison built from the pane and, if the user's settings enable line numbers, the margin.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.AntiAliasingJEditorPane;
import com.xk72.charles.gui.lib.EditorStyles;
import com.xk72.charles.gui.lib.LineNumberMargin;
import com.xk72.charles.gui.transaction.viewers.lib.TimeComparison;

import java.awt.Color;

import javax.swing.JEditorPane;

public abstract class AbstractTextViewer {

    private final JEditorPane editor;
    /**
     * Null when the constructor was told not to show line numbers; showText then passes null even
     * if the user configuration enables them.
     */
    private final LineNumberMargin lineNumbers;

    public AbstractTextViewer() {

        // Defaults to a non-editable pane with a line-number margin.
        this(false, true);

    }

    public AbstractTextViewer(boolean editable, boolean showLineNumbers) {

        editor = new AntiAliasingJEditorPane();
        editor.setEditable(editable);

        EditorStyles.apply(editor);

        if (showLineNumbers) {
            lineNumbers = new LineNumberMargin(editor);
            if (EditorStyles.isTintedMargin()) {
                lineNumbers.setBackground(new Color(0xd6d6d6));
            }
        } else {
            lineNumbers = null;
        }

        // Called last, so the override sees a fully styled editor; because this runs inside the
        // base constructor, subclass field initialisers have not run yet.
        configureEditor(editor);

    }

    protected abstract void configureEditor(JEditorPane editor);

    protected abstract void configureHighlighting(JEditorPane editor);

    public final JEditorPane getEditor() {

        return editor;

    }

    public final TimeComparison showText(String text) {

        // A null text leaves the editor untouched and returns null rather than a TimeComparison.
        if (text != null) {

            configureHighlighting(editor);

            final UserInterfaceConfiguration userInterfaceConfiguration = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();

            editor.setText(text);

            // Collapsing the selection to offset 0 makes the view start at the beginning of the
            // newly loaded text.
            editor.setSelectionStart(0);
            editor.setSelectionEnd(0);
            editor.invalidate();

            return new TimeComparison(editor, userInterfaceConfiguration.isShowLineNumbers() ? lineNumbers : null);

        }

        return null;

    }

}
