/*
 * Dialog form that edits one ViewerContentTypeMapping: a location field at the top, an optional
 * blurb, then request and response ContentTypeSelectors in a shared layout. setValue loads the
 * mapping into the widgets and keeps a reference to it. save writes the widgets back into that
 * same object, which getValue then returns, so setValue must be called before save or getValue.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.FormHelper;
import com.xk72.charles.gui.lib.LocationField;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.Component;
import java.util.logging.Logger;

import javax.swing.JPanel;

class TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel

        extends AbstractSettingsFormPanel<TransactionViewerContentTypeManager$ViewerContentTypeMapping> {

    private static Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.ViewerContentTypeMappingFormPanel");

    private final LocationField source;

    private final ContentTypeSelector requestType;
    private final ContentTypeSelector responseType;


    private TransactionViewerContentTypeManager$ViewerContentTypeMapping value;

    public TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel(Component parentComponent) {

        super("Edit Viewer Mapping", parentComponent);

        setHelp(ctx.getBundle().getString("tools.ViewerContentType.editor.help"));

        source = new LocationField();
        add(source.getComponent());

        String blurb = ctx.getBundle().getString("tools.ViewerContentType.editor.blurb");
        // The blurb is added only when the bundle entry exists and is non-empty.
        if (blurb != null && blurb.length() > 0) {
            add(FormHelper.createBlurb(blurb));
        }

        FormHelper.finishHeader(this);

        // With 'hidemode 3', hidden components take no space, so the protobuf options collapse
        // when a selector hides them.
        final JPanel typePanel = new JPanel(FormHelper.createLayout("hidemode 3"));
        requestType = new ContentTypeSelector("Request type");
        requestType.addToPanel(typePanel, null);
        responseType = new ContentTypeSelector("Response type");
        // 'gaptop u' puts MigLayout's unrelated gap above the response type, separating it from
        // the request block.
        responseType.addToPanel(typePanel, "gaptop u");
        add(typePanel);
    }

    public void setValue(TransactionViewerContentTypeManager$ViewerContentTypeMapping value) {

        this.value = value;

        // A null request or response config resets that selector to no type with blank protobuf
        // fields.
        source.setLocation(value.getLocation());

        requestType.setConfiguration(value.getRequestType());
        responseType.setConfiguration(value.getResponseType());

    }

    public TransactionViewerContentTypeManager$ViewerContentTypeMapping getValue() {

        return value;
    }

    public boolean preSave() throws SettingsException {
        return super.preSave();
    }

    /**
     * Changes the mapping given to setValue in place instead of building a new one; a selector
     * with no type chosen stores null.
     */
    public boolean save() {

        value.setLocation(source.getLocation());
        value.setRequestType(requestType.buildConfiguration());
        value.setResponseType(responseType.buildConfiguration());

        return true;

    }

}
