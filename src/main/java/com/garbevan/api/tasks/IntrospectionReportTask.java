/*
 * Calls /introspection/report and, once a response arrives, tells the ReportManagerListener it
 * succeeded without reading the response body.
 */
package com.garbevan.api.tasks;

import com.garbevan.api.manager.ReportManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import org.json.JSONObject;

public class IntrospectionReportTask extends GarbevanTask<ReportManagerListener> {

    public IntrospectionReportTask(HTTPService http, ReportManagerListener listener) {
        super(http, "/introspection/report", listener, true);
    }

    @Override
    protected void onPostGarbevanExecute(JSONObject json, String data) {
        mListener.onSuccess();
    }

}
