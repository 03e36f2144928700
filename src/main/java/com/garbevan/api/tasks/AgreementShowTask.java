/*
 * Posts to /agreement/show and wraps the response's single "agreement" object in a one-element
 * list for onAgreementShowSuccess, so the listener receives a list even though only one agreement
 * is read.
 */
package com.garbevan.api.tasks;

import com.garbevan.Agreement;
import com.garbevan.api.manager.AgreementManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * request:
 * POST /agreement/show
 * 
 * response:
 * an "agreement" object, passed to the listener as a one-element list
 */

public class AgreementShowTask extends GarbevanTask<AgreementManagerListener> {

	public AgreementShowTask(HTTPService httpService, AgreementManagerListener listener) {
		super(httpService, "/agreement/show", listener, true);
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject json, String jsonStr) throws JSONException {
			// optJSONObject yields null instead of throwing when "agreement" is absent, and that
			// value goes straight into the Agreement constructor.
			List<Agreement> list = getAgreements(json.optJSONObject("agreement"));
			mListener.onAgreementShowSuccess(list);
	}
	
	private List<Agreement> getAgreements(JSONObject data) throws JSONException {
		List<Agreement> agreements = new ArrayList<Agreement>();
		agreements.add(new Agreement(data));
		return agreements;
	}
}
