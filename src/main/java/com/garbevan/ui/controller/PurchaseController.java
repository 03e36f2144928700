package com.garbevan.ui.controller;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.api.manager.MasterManager;

import java.util.Map;

/**
 * Controller class for managing in-app purchase.
 *
 */
public class PurchaseController extends NativeController implements Garbevan.PurchaseListener {

	/**
	 * FieldFieldName: history
	 * Description: User's purchase information.
	 * Parameters:
	 *    [No Param]
	 */
	public void history() {
		asyncRequest("/purchase/history");
	}

	/**
	 * Name: requestPurchase
	 * Description: Request of purchase
	 * Parameters:
	 *    merchandise_id : String
	 */
	public void requestPurchase() {
		this.request.waitForServerResponse();
		GarbevanController garbevan = GarbevanController.getInstance();
		Map<String, String> params = request.getParams();
		String merchandise = params.get("merchandise_id");
		// The result comes back through onSuccess or onFailure on this controller, which answers
		// the pending request.
		garbevan.purchase(merchandise, this);
	}
	
	/**
	 * Same synchronous answer as GameController.merchandises, served under the purchase path.
	 */
	public void merchandises() {
		request.response = MasterManager.getInstance().getMerchandisesAtJSONString();
	}

	@Override
	public void onSuccess() {
		request.setAsOk();
		request.performCallback();
	}

	@Override
	public void onFailure(String reason) {
		request.setAsError(reason);
		request.performCallback();
	}

}
