/*
 * Builds the Protocol Buffers options shown under a content-type combo: a descriptor field with a
 * valid or invalid icon, a message-type combo filled from the descriptor, and three payload-mode
 * radio buttons. Descriptor edits are debounced. DescriptorChangeListener calls scheduleLookup,
 * which stores the latest text and starts at most one DelayedLookupTask. That task calls
 * applyPendingLookup, which takes the pending text and queues a LookupTask on the event thread to
 * run lookupMessageTypes. The setters and getters translate between these widgets and a stored
 * config's descriptor, message type and Boolean delimited value.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProtobufConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.IconLoader;
import com.xk72.protobuf.DescriptorCache;
import com.xk72.protobuf.DescriptorSet;
import com.xk72.util.TaskScheduler;

import java.awt.Dialog;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public final class ProtobufOptionsPanel {

    private static final Icon validIcon = IconLoader.load("valid", "tree");
    private static final Icon invalidIcon = IconLoader.load("invalid", "tree");

    private final JTextField descriptorField = new JTextField(30);
    /**
     * Starts with the invalid icon; lookupMessageTypes switches it to the valid icon only after a
     * descriptor loads.
     */
    private final JLabel descriptorLabel = new JLabel(invalidIcon);

    private final JComboBox messageTypeCombo = new JComboBox();

    private final JRadioButton unknownRadio = new JRadioButton("Unknown", true);
    private final JRadioButton singleRadio = new JRadioButton("Single Message");
    private final JRadioButton delimitedRadio = new JRadioButton("Delimited List");

    /**
     * Latest descriptor text waiting for lookup, or null when no delayed task is outstanding; the
     * null value is what tells scheduleLookup to start a new task.
     */
    private volatile AtomicReference<String> pendingDescriptor = new AtomicReference<String>();

    /**
     * Holds the radio-button row, which is shown and hidden as one unit with the captions.
     */
    private JPanel optionsPanel;
    private JLabel descriptorCaption;
    private JLabel messageTypeCaption;
    private JLabel payloadCaption;

    public ProtobufOptionsPanel() {

        descriptorField.getDocument().addDocumentListener(new DescriptorChangeListener(this));

        final ButtonGroup payloadGroup = new ButtonGroup();
        payloadGroup.add(unknownRadio);
        payloadGroup.add(singleRadio);
        payloadGroup.add(delimitedRadio);

        // Zero insets and three columns, one for each payload radio button.
        final EnableAwareJPanel radioPanel = new EnableAwareJPanel(new MigLayout("ins 0", "[][][]"));
        radioPanel.add(unknownRadio);
        radioPanel.add(singleRadio);
        radioPanel.add(delimitedRadio);

        optionsPanel = radioPanel;

        descriptorCaption = new JLabel("Descriptor:");
        messageTypeCaption = new JLabel("Message type:");
        payloadCaption = new JLabel("Payload:");

    }

    public final boolean isDescriptorVisible() {

        return descriptorField.isVisible();

    }

    /**
     * Toggles the captions, the field, the icon, the combo and the radio row together, so the
     * whole protobuf block appears or disappears at once.
     */
    public final void setOptionsVisible(boolean visible) {

        descriptorCaption.setVisible(visible);
        descriptorField.setVisible(visible);
        descriptorLabel.setVisible(visible);
        messageTypeCaption.setVisible(visible);
        messageTypeCombo.setVisible(visible);
        payloadCaption.setVisible(visible);
        optionsPanel.setVisible(visible);

    }

    public final void addToPanel(final JPanel target) {

        target.add(descriptorCaption);
        // 'split 2' puts the descriptor field and its status icon in one layout cell, with the
        // field growing to fill it.
        target.add(descriptorField, "split 2, grow");
        target.add(descriptorLabel);
        target.add(messageTypeCaption);
        target.add(messageTypeCombo);
        target.add(payloadCaption);
        target.add(optionsPanel);

    }

    protected final void scheduleLookup() {

        // getAndSet returns the previous pending text. If it was null, no task is waiting, so one
        // is scheduled; otherwise the task already waiting will pick up this newer text. For
        // example, typing 'a', 'b' and 'c' quickly schedules one task, which later looks up 'abc'.
        final String desc = pendingDescriptor.getAndSet(descriptorField.getText());
        if (desc == null) {
            TaskScheduler.schedule(new DelayedLookupTask(this));
        }

    }

    protected final void applyPendingLookup() {

        // Clearing the pending value here lets the next edit schedule a fresh task; a null result
        // means nothing is waiting, so no lookup is queued.
        final String desc = pendingDescriptor.getAndSet(null);
        if (desc != null) {
            SwingUtilities.invokeLater(new LookupTask(this, desc));
        }

    }

    protected final void lookupMessageTypes(String d) {

        // A null or empty descriptor counts as invalid and empties the message-type list.
        if (d != null && d.length() != 0) {

            try {

                final DescriptorCache cache = DescriptorCache.getInstance();
                final ProtobufConfiguration configuration = CharlesContext.getInstance().getConfiguration().getProtobufConfiguration();
                // Loads through the shared DescriptorCache, using the cache-descriptors flag and
                // heuristic TTL from the user's protobuf configuration.
                final DescriptorSet descriptor = cache.load(configuration.isCacheDescriptors(), configuration.getHeuristicTTL(), d);

                final Set<String> types = descriptor.getMessageTypes();
                final String[] typeList = types.toArray(new String[types.size()]);
                // Sorted into natural String order so the combo lists message types
                // alphabetically.
                Arrays.sort(typeList);

                descriptorLabel.setIcon(validIcon);
                updateMessageTypes(typeList);

            } catch (Exception e) {
                // A failed load only marks the descriptor invalid; the message-type list from the
                // previous successful load stays as it was.
                descriptorLabel.setIcon(invalidIcon);
            }

        } else {

            descriptorLabel.setIcon(invalidIcon);
            updateMessageTypes(null);

        }

    }

    private void updateMessageTypes(String[] typeList) {

        // Saved before the model is replaced, so the user's choice survives a refresh whenever the
        // new list still contains it.
        final Object value = messageTypeCombo.getSelectedItem();
        if (typeList == null) {
            messageTypeCombo.setModel(new DefaultComboBoxModel());
            // Returns early, so clearing the list does not repack the dialog.
            return;
        } else {
            messageTypeCombo.setModel(new DefaultComboBoxModel(typeList));
            if (value != null) {
                messageTypeCombo.setSelectedItem(value);
            }
        }

        // Repacks the enclosing dialog, if there is one, so it can resize to fit the new combo
        // contents.
        final Dialog dialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, descriptorField);
        if (dialog != null) {
            dialog.pack();
        }

    }

    public final void setDescriptor(String descriptor) {

        // Null is shown as empty text. The lookup runs immediately here, and setting the text also
        // fires the document listener, which schedules a delayed lookup as well.
        descriptorField.setText(descriptor == null ? "" : descriptor);
        lookupMessageTypes(descriptor);

    }

    public final String getDescriptor() {

        final String d = descriptorField.getText();
        // Empty text is reported as null, so a blank field stores no descriptor.
        return d.equals("") ? null : d;

    }

    public final void setMessageType(String messageType) {

        // Takes effect only if the type is already in the combo's list, because the combo is not
        // editable.
        messageTypeCombo.setSelectedItem(messageType);

    }

    public final String getMessageType() {

        return (String) messageTypeCombo.getSelectedItem();

    }

    public final void setDelimitedMode(Boolean mode) {

        // Tri-state mapping: null selects Unknown, TRUE selects Delimited List and FALSE selects
        // Single Message.
        if (mode == null) {
            unknownRadio.setSelected(true);
        } else if (Boolean.TRUE.equals(mode)) {
            delimitedRadio.setSelected(true);
        } else if (Boolean.FALSE.equals(mode)) {
            singleRadio.setSelected(true);
        }

    }

    public final Boolean isDelimited() {

        // Reverses setDelimitedMode, with Unknown mapping back to null.
        if (singleRadio.isSelected()) {
            return Boolean.FALSE;
        } else if (delimitedRadio.isSelected()) {
            return Boolean.TRUE;
        } else {
            return null;
        }

    }

}
