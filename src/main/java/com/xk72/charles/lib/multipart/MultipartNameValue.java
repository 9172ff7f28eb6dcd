package com.xk72.charles.lib.multipart;

/**
 * One part of a multipart body: a form field with its text value, or an attachment.
 */
public class MultipartNameValue {

    private final String name;
    /**
     * A String for a form field or a MultipartAttachment for a file. The name is null when the
     * part had no Content-Disposition name.
     */
    private final Object value;

    public MultipartNameValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /** The text of a form field, or the MultipartAttachment of a file part. */
    public Object getValue() {
        return value;
    }

    public boolean isAttachment() {
        return value instanceof MultipartAttachment;
    }

    @Override
    public String toString() {
        // May return null, because the name may be null.
        return name;
    }

}
