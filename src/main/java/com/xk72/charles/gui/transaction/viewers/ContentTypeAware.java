package com.xk72.charles.gui.transaction.viewers;

/**
 * A viewer that shows one kind of content and can be told, by a viewer mapping, how to read it.
 */
public interface ContentTypeAware {

    TransactionViewer$ViewerContentType getViewerContentType();

    /**
     * The mapping's config for the shown transaction, or null to go by its Content-Type again.
     */
    void setContentTypeConfig(TransactionViewerContentTypeManager$ViewerContentTypeConfig contentTypeConfig);

}
