/*
 * Maps each kind of content the server handles to its MIME type string, read through
 * getContentType when responses are built.
 */
package app.album.http;

public enum  ContentType {
    Text_Plain("text/plain"),
    App_Json("application/json"),
    App_Stream("application/octet-stream"),
    App_Urlencoded("application/x-www-form-urlencoded"),
    Multipart_Form("multipart/form-data");

    private String mContentType;

    private ContentType(String string) {
        this.mContentType = string;
    }

    public String getContentType() {
        return this.mContentType;
    }
}
