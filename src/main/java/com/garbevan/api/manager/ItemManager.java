package com.garbevan.api.manager;

import com.garbevan.Item;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.api.db.ItemHistory;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.tasks.ItemAcquireItemsTask;
import com.garbevan.api.tasks.ItemConSumeItemsTask;
import com.garbevan.api.tasks.ItemOwnershipTask;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * This class is a manager of item ownership.
 *
 */
public class ItemManager {
	
	/**
	 * Contribute of an acquire or consume 
	 * @param itemId Item id
	 * @param quantity Quantity value of an item acquiring or consuming.
	 * @return Result of the quantity change, or -1 for an invalid item id or a coin
	 */
	public long acquireOrConsumeItem(int itemId, long quantity, ItemHistory.ChangeItemQuantityListener listener) {
		// Only an id found in the master item list that is not a coin reaches the quantity store;
		// coins and unknown ids fall through to the failure path.
		for (Item item : MasterManager.getInstance().getItems()) {
			if (item.getItemId() == itemId && !item.isCoin()) {
				return ItemHistory.getInstance().increaseOrDecreaseQuantityForItemId(itemId, quantity, listener);
			}
		}
		
		// The listener is told of the failure here as well as through the -1 return, so callers
		// using either one see the rejection.
		PNLog.w("Invalid item id or coin. ID:" + String.valueOf(itemId));
		if (listener != null) {
			listener.onFailure(GarbevanError.invalidParamError);
		}
		
		return -1;
	}
	
	/**
	 * Contribute of an acquire.
	 * @param itemsArray Items id
	 * @param quantitiesArray Quantity value of an item acquiring.
	 * @param listener
	 * @return ItemAcquireItemsTask
	 */
	public final ItemAcquireItemsTask acquireItems(
			List<Integer> itemsArray, 
			List<Long> quantitiesArray, 
			ItemAcquireItemsListener listener) {
		HTTPService httpService = GarbevanController.getInstance().getHttpService();
		ItemAcquireItemsTask acquireItemsTask = 
			new ItemAcquireItemsTask(httpService, listener);
		// Each id is followed by a comma, so ids 3, 7 become "3,7," and the last character is cut
		// off when the parameter is built.
		StringBuffer items = new StringBuffer();
		Iterator<Integer> itemIterator= itemsArray.iterator();
		while (itemIterator.hasNext()) {
			items.append(itemIterator.next());
			items.append(",");
		}
		StringBuffer quantities = new StringBuffer();
		Iterator<Long> quantityIterator= quantitiesArray.iterator();
		while (quantityIterator.hasNext()) {
			quantities.append(quantityIterator.next());
			quantities.append(",");
		}
		List<BasicNameValuePair> params = 
		 	new ArrayList<BasicNameValuePair>();
		params.add(
				new BasicNameValuePair("session", GarbevanController.getSessionID()));
		// Cutting the trailing comma assumes the list holds at least one id; an empty list gives
		// an empty buffer and substring(0, -1) throws.
		params.add(
				new BasicNameValuePair(
						"items", 
						items.toString().substring(0,items.toString().length()-1)));
		// The quantities list is joined the same way, and the server pairs it by position with the
		// ids, so both lists must be the same length and order.
		params.add(
				new BasicNameValuePair(
						"quantities", 
						quantities.toString().substring(0,quantities.toString().length()-1)));
		return (ItemAcquireItemsTask) acquireItemsTask.execute(params);
	}
	
	/**
	 * Contribute of a consume.
	 * @param itemsArray Items id
	 * @param quantitiesArray Quantity value of an item consuming.
	 * @param listener
	 * @return ItemConSumeItemsTask
	 */
	public ItemConSumeItemsTask consumeItems(
			List<Integer> itemsArray, 
			List<Long> quantitiesArray, 
			ItemConsumeItemsListener listener) {
		HTTPService httpService = GarbevanController.getInstance().getHttpService();
		ItemConSumeItemsTask consumeItemsTask = 
			new ItemConSumeItemsTask(httpService, listener);
		// Same comma-joined encoding as acquireItems; an empty list throws when the trailing comma
		// is cut off.
		StringBuffer items = new StringBuffer();
		Iterator<Integer> itemIterator= itemsArray.iterator();
		while (itemIterator.hasNext()) {
			items.append(itemIterator.next());
			items.append(",");
		}
		StringBuffer quantities = new StringBuffer();
		Iterator<Long> quantityIterator= quantitiesArray.iterator();
		while (quantityIterator.hasNext()) {
			quantities.append(quantityIterator.next());
			quantities.append(",");
		}
		List<BasicNameValuePair> params = 
		 	new ArrayList<BasicNameValuePair>();
		params.add(
				new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(
				new BasicNameValuePair(
						"items", 
						items.toString().substring(0,items.toString().length()-1)));
		params.add(
				new BasicNameValuePair(
						"quantities", 
						quantities.toString().substring(0,quantities.toString().length()-1)));

		// The returned user is not used.
		GarbevanController.getInstance().getCurrentUser();
		
		return (ItemConSumeItemsTask) consumeItemsTask.execute(params);
	}

	/**
	 * Gets current items per user
	 * @param listener
	 * @return ItemOwnershipTask
	 */
	public ItemOwnershipTask itemOwnerships(ItemOwnershipListener listener) {
		HTTPService httpService = GarbevanController.getInstance().getHttpService();
		ItemOwnershipTask itemOwnershipTask = 
			new ItemOwnershipTask(httpService, listener);
		List<BasicNameValuePair> params = 
		 	new ArrayList<BasicNameValuePair>();
		params.add(
				new BasicNameValuePair("session", GarbevanController.getSessionID()));
		return (ItemOwnershipTask) itemOwnershipTask.execute(params);
	}

	
	/**
	 * Gets current items per user
	 * @return itemOwnerships (list of maps with "item_id" and "quantity")
	 */
	public List<Map<String, String>> itemOwnerships() {
		List<Map<String, String>> itemOwnerships = new ArrayList<Map<String, String>>();
		// Only items with a positive stored quantity are listed; items at zero or below are left
		// out.
		Iterator<Item> iterator = GarbevanController.getInstance().getAllItems().iterator();
		while(iterator.hasNext()) {
			Item item = iterator.next();
			String itemId = String.valueOf(item.getItemId());
			long quantity = quantityForItemId(itemId);
			if (quantity > 0) {
				Map<String, String> itemOwnership = new HashMap<String, String>();
				itemOwnership.put("item_id", itemId);
				itemOwnership.put("quantity", String.valueOf(quantity));
				itemOwnerships.add(itemOwnership);
			}
		}
		return itemOwnerships;
	}

	/**
	 * Gets current quantity of an item
	 * @param itemId Item id
	 * @return Quantity value
	 */
	public final long quantityForItemId(String itemId) {
		// Quantities come from the local item history, not from the server.
		return ItemHistory.getInstance().currentQuantityForItemId(String.valueOf(itemId));
	}
}
