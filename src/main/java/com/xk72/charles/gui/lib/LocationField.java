/*
 * Shows a labelled text field for a location and turns its text into a Location. parse splits off
 * the parts in a fixed order: first the protocol before "://", then the path from the first "/",
 * then the port after the last ":". Whatever remains is the host.
 */
package com.xk72.charles.gui.lib;

import com.xk72.net.Location;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Edits a location as text: [protocol://]host[:port][/path], each part may hold * wildcards.
 */
public class LocationField {

    private final JTextField field = new JTextField(30);
    private final JPanel panel = new JPanel(new MigLayout("ins 0, fillx", "[][grow,fill]"));

    public LocationField() {
        panel.add(new JLabel("Location:"));
        panel.add(field);
    }

    public Component getComponent() {
        return panel;
    }

    public void setLocation(Location location) {
        field.setText(location == null ? "" : location.toString());
    }

    /**
     * The location typed, or null when the field is blank.
     */
    public Location getLocation() {
        return parse(field.getText());
    }

    static Location parse(String text) {
        String s = text.trim();
        if (s.isEmpty()) {
            return null;
        }
        String protocol = null;
        final int scheme = s.indexOf("://");
        if (scheme >= 0) {
            protocol = s.substring(0, scheme);
            s = s.substring(scheme + 3);
        }
        String path = null;
        final int slash = s.indexOf('/');
        // The path is split off before the port, so a colon inside the path is never read as a
        // port.
        if (slash >= 0) {
            path = s.substring(slash);
            s = s.substring(0, slash);
        }
        String port = null;
        // lastIndexOf is used, so only the text after the final colon becomes the port. "host:"
        // gives an empty port string, not null.
        final int colon = s.lastIndexOf(':');
        if (colon >= 0) {
            port = s.substring(colon + 1);
            s = s.substring(0, colon);
        }
        // An empty host or a bare "*" becomes a null host. For example, "*:80" gives host null and
        // port "80".
        return new Location(protocol, s.isEmpty() || s.equals("*") ? null : s, port, path);
    }

}
