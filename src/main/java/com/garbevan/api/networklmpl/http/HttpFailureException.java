package com.garbevan.api.networklmpl.http;

/**
 *Expansion class of exception, that occurs in the HTTP communication, contains information of HTTP request failures and any other causes
 */
public class HttpFailureException extends Exception{
    public final int status;
    public final String content;
    private static final long serialVersionUID = -6966683415301118532L;

    /**
     * Wraps a cause. Status 0 with null content marks this form.
     */
    public HttpFailureException(Exception src) {
        super();
        this.initCause(src);
        this.status = 0;
        this.content = null;
    }
    
    public HttpFailureException(int status, String content) {
        super();
        this.status = status;
        this.content = content;
    }

    @Override
    public String getMessage() {
        // With status 0 the message falls back to Exception's, which is null here because super()
        // was given no message.
        if (status != 0) {
            if (content != null) {
                return "HTTP status:" + status + " content:" + content;
            } else {
                return "HTTP status:" + status;
            }
        } else {
            return super.getMessage();
        }
    }
}
