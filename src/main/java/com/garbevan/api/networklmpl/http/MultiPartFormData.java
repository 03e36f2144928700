/*
 * Builds a multipart/form-data body as text from the map's entries. A value is either a String or
 * a nested HashMap with "FileName", "ContentType" and "Content" entries for a file part. The text
 * accumulates in the field formData: each helper reassigns it, so the next part is appended to the
 * updated text. Both public methods reset formData first and then append the closing delimiter.
 */
package com.garbevan.api.networklmpl.http;

import java.util.ArrayList;
import java.util.HashMap;

/*
 A HashMap of form fields with helpers for a multipart form data representation.
 */
public class MultiPartFormData extends HashMap {
    private final String TAG;
    private String formData;

    public MultiPartFormData() {
        TAG = "MultiPartFormData";
    }

    private void addPartForData(String data, String key, String value){
        String format_name = "Content-Disposition: form-data; name=\"" + key +"\"\r\n\r\n";
        // Produces "Content-Disposition: form-data; name=\"k\"", a blank line, then the value.
        formData = data = new StringBuilder(data).append(format_name).append(value).toString();
    }

    private void addPartForData(String data, String key, String fileName, String contentType, String value){
        String format_name_file = new String("Content-Disposition: form-data; name=\"" + key +"\"; filename=\"" + fileName + "\"\r\n");
        String format_contenttype = new String("Content-Type: " + contentType +"\r\n\r\n");
        formData = data = new StringBuilder(data).append(format_name_file).append(format_contenttype).append(value).toString();
    }

    private void appendPartToData(String data, String key, String boundary){
        String format_boundary = new String("--" + boundary +"\r\n");
        formData = data = new StringBuilder(data).append(format_boundary).toString();

        // A nested HashMap becomes a file part with filename and Content-Type lines. Any other
        // value is cast to String, and a non-string value throws ClassCastException.
        if (get(key) instanceof HashMap){
        	HashMap value = (HashMap)get(key);
            addPartForData(data, key, (String)value.get("FileName"), (String)value.get("ContentType"), (String)value.get("Content"));
        } else {
            addPartForData(data, key, (String)get(key));
        }
    }

    public String multiPartFormDataRepresentationWithBoundary(String boundary){
        formData = new String();
        // Parts follow the HashMap's iteration order, which is unspecified.
        for (Object key : this.keySet()) {
            appendPartToData(formData, (String) key, boundary);
        }

        // The returned string ends with the closing delimiter, e.g. "--abc--" for boundary "abc".
        return formData + "--" + boundary + "--";
    }

    /**
     * Emits only the seven listed fields, in this fixed order with "file" last.
     */
    public String multiPartFormDataRepresetationForAmazonWithBoundary(String boundary){
        ArrayList<String> orderedKeys = new ArrayList<String>(7);
        orderedKeys.add("key");
        orderedKeys.add("acl");
        orderedKeys.add("AWSAccessKeyId");
        orderedKeys.add("policy");
        orderedKeys.add("success_action_redirect");
        orderedKeys.add("signature");
        orderedKeys.add("file");

        formData = new String();
        for (String key : orderedKeys) {
            // Fields that are missing or mapped to "" are left out of the body.
            if(get(key)==null || "".equals(get(key))){
                continue;
            }
            appendPartToData(formData, key, boundary);
        }

        return formData + "--" + boundary + "--";
    }

}
