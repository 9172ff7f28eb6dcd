package com.xk72.charles.lib.multipart;

/**
 * The file of a multipart part: the name the client gave it, its content type and its size.
 */
public class MultipartAttachment {

    private final String clientFileName;
    private final String contentType;
    /**
     * Size of the part's content. MultipartBody counts it in bytes.
     */
    private final long length;

    /**
     * Any field may be null; a part with its own Content-Type but no filename has a null
     * clientFileName.
     */
    public MultipartAttachment(String clientFileName, String contentType, long length) {
        this.clientFileName = clientFileName;
        this.contentType = contentType;
        this.length = length;
    }

    public String getClientFileName() {
        return clientFileName;
    }

    public String getContentType() {
        return contentType;
    }

    public long getLength() {
        return length;
    }

}
