package com.xk72.charles.gui.settings;

/**
 * Marks a settings panel whose configuration of type C can be exported to a file and imported
 * back; the panel then shows Import and Export buttons.
 */
public interface ImportExportPanel<C> {
}
