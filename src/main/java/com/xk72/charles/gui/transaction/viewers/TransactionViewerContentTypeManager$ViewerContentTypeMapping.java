/*
 * Persistent, enableable rule that ties a Location to the content types forced on its request and
 * response, each a ViewerContentTypeConfig that may be null. The settings table holds a list of
 * these, the form panel edits one in place, and MappingSaveListener enables it and adds new ones
 * to the configuration. clone is shallow, and equals and hashCode use all four fields.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.lib.Enableable;
import com.xk72.net.Locatable;
import com.xk72.net.Location;
import com.xk72.util.Persistent;
import com.xk72.util.PersistentMembers;

@XStreamAlias("viewerMapping")
@Persistent
@PersistentMembers
public class TransactionViewerContentTypeManager$ViewerContentTypeMapping implements Enableable, Locatable, Cloneable {

    /**
     * New mappings start enabled.
     */
    private boolean enabled = true;
    private Location location;
    private TransactionViewerContentTypeManager$ViewerContentTypeConfig requestType;
    private TransactionViewerContentTypeManager$ViewerContentTypeConfig responseType;

    public TransactionViewerContentTypeManager$ViewerContentTypeMapping() {
    }

    public TransactionViewerContentTypeManager$ViewerContentTypeMapping(Location location, TransactionViewerContentTypeManager$ViewerContentTypeConfig requestType, TransactionViewerContentTypeManager$ViewerContentTypeConfig responseType) {
        this.location = location;
        this.requestType = requestType;
        this.responseType = responseType;
    }

    /**
     * Object.clone copies fields shallowly, so the copy shares its Location and both config
     * objects with the original. The catch branch cannot run, because the class implements
     * Cloneable.
     */
    public TransactionViewerContentTypeManager$ViewerContentTypeMapping clone() {
        try {
            return (TransactionViewerContentTypeManager$ViewerContentTypeMapping) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public TransactionViewerContentTypeManager$ViewerContentTypeConfig getRequestType() {
        return requestType;
    }

    public void setRequestType(TransactionViewerContentTypeManager$ViewerContentTypeConfig requestType) {
        this.requestType = requestType;
    }

    public TransactionViewerContentTypeManager$ViewerContentTypeConfig getResponseType() {
        return responseType;
    }

    public void setResponseType(TransactionViewerContentTypeManager$ViewerContentTypeConfig responseType) {
        this.responseType = responseType;
    }

    public int hashCode() {
        // Standard multiply-by-31 hash. The values 1231 and 1237 are what Boolean.hashCode returns
        // for true and false, and each null field adds 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + (enabled ? 1231 : 1237);
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        result = prime * result + ((requestType == null) ? 0 : requestType.hashCode());
        result = prime * result + ((responseType == null) ? 0 : responseType.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // instanceof also accepts subclasses, and it is false for null, so the explicit null check
        // above only returns earlier.
        if (obj instanceof TransactionViewerContentTypeManager$ViewerContentTypeMapping) {
            TransactionViewerContentTypeManager$ViewerContentTypeMapping other = (TransactionViewerContentTypeManager$ViewerContentTypeMapping) obj;
            if (enabled != other.enabled)
                return false;
            // Two null locations count as equal, and a non-null location is compared with equals.
            if (location == null) {
                if (other.location != null)
                    return false;
            } else if (!location.equals(other.location))
                return false;
            // The request and response configs are compared with !=, so they match only when both
            // mappings hold the very same config objects, or both hold null.
            if (requestType != other.requestType)
                return false;
            if (responseType != other.responseType)
                return false;
            return true;
        }
        return false;
    }

}
