/*
 * Fetches agreement data for the dashboard and replies asynchronously. show marks the request as
 * waiting and asks the controller for agreements. On success it replies with an object under
 * "agreement", performs the callback and completes the delegate. agree has no body.
 */
package com.garbevan.ui.controller;

import com.garbevan.Agreement;
import com.garbevan.GarbevanController;
import com.garbevan.api.manager.NullAgreementManagerListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreementController extends NativeController {

    public void agree() {
    }

    public void show() {
        request.waitForServerResponse();
        final GarbevanController garbevan = GarbevanController.getInstance();
        garbevan.getAgreement(new NullAgreementManagerListener(request.defaultManagerListener) {
            @Override
            public void onAgreementShowSuccess(List<Agreement> agreements) {
                JSONObject json = new JSONObject();
                for(Agreement agreement : agreements) {
                    // A failure to write one agreement's field is printed and the loop moves on,
                    // so the reply is still sent.
                    try {
                        json.put("created_at", agreement.getCreatedAt());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                request.setAsOkWithObject(json, "agreement");
                request.performCallback();
                delegate.onComplete();
            }
        });


    }
}
