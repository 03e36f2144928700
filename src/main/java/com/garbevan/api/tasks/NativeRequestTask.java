/*
 * Fetches a JSON reply for a NativeRequest and walks it to find each "user" object outside
 * "friends" and "pending_friends". For each user found, it asks the user manager for an icon URL.
 * A lookup raises callCount when it starts and completeCount when its callback fires. onComplete
 * hands the reply to the request only after the walk has finished and both counts match. If any
 * callback supplied a URL, the modified tree is serialised; otherwise the original reply string is
 * passed on unchanged.
 */
package com.garbevan.api.tasks;

import com.garbevan.GarbevanController;
import com.garbevan.User;
import com.garbevan.api.manager.ManagerListener;
import com.garbevan.api.manager.NullManagerListener;
import com.garbevan.api.manager.UserManager;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.NativeRequest;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeRequestTask extends GarbevanTask<ManagerListener> {
	
	private JSONObject result;
	String originalJson;
	
	int callCount = 0;
	int completeCount = 0;
	/**
	 * Stays -1 until the walk ends, so callbacks that finish during the walk never match
	 * completeCount, which is never negative, and cannot deliver early.
	 */
	int length = -1;
	/**
	 * Set by any callback that writes an icon_url; it decides between the rebuilt response text
	 * and the original one.
	 */
	boolean isChanged = false;
	
	final NativeRequest mRequest;

	public NativeRequestTask(HTTPService httpService, String api, NativeRequest request) {
		super(httpService, api, new NullManagerListener(request.defaultManagerListener), false);
		mRequest = request;
	}

	@Override
	protected void onPostGarbevanExecute(JSONObject result, String json) {
		this.result = result;
		
		dictionaryByAppendingUserIconURL(result);
		originalJson = json;
		// Example: if two users are found, length is 2, and if one callback has already run,
		// completeCount is 1, so delivery waits for the second. If no users are found, length 0
		// equals completeCount 0 and onComplete delivers at once.
		length = callCount;
		onComplete();
	}
	
	void onComplete(){
		// ユーザー情報処理が全て処理されたとき
        if(length == completeCount){	
    		if (isChanged) {
    			mRequest.response = result.toString();
    		} else {
    			mRequest.response = originalJson;
    		}
    		mRequest.performCallback();
        }
	}
	
	public void cancel(){
		// Cancels both the HTTP task and the request it serves.
		super.cancel(false);
		mRequest.cancel();
	}
	
	/**
	 * Edits node in place and returns it. Objects and arrays are walked recursively; other values
	 * are left as they are.
	 */
	private JSONObject dictionaryByAppendingUserIconURL(final JSONObject node) {
		
        for (Iterator<?> iterator = node.keys(); iterator.hasNext();) {
            String key = iterator.next().toString();
            Object newNode = null;
            
            // ユーザー情報を取得
            if (key.equals("user")) {
            	// Only the user object itself is enriched; values nested inside it are not walked
            	// further.
            	try {
					newNode = userDictionaryByAppendingUserIconURL(node.getJSONObject("user"));
					if (newNode != null) {
						node.put("user", newNode);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	
            // "pending_friends" または "friends" はスキップ
            } else if (key.equals("pending_friends") || key.equals("friends")) {
            	
            } else {
            
            	// A value that fails to read is logged and skipped, so the remaining keys are
            	// still walked.
            	try {
					Object obj = node.get(key);
					if (obj instanceof JSONObject) {
						newNode = dictionaryByAppendingUserIconURL((JSONObject) obj);
					} else if (obj instanceof JSONArray) {
						 newNode = dictionaryByAppendingUserIconURL((JSONArray) obj);
					}
				
					if(newNode != null) {
						node.put(key, newNode);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        }
		
		return node;
	}
	
	
	private JSONArray dictionaryByAppendingUserIconURL(final JSONArray array) {
		
		for (int i = 0, max = array.length() ; i < max ; i++ ) {
			Object newNode = null;
			
			try {
				Object obj = array.get(i);
				if (obj instanceof JSONObject) {
					newNode = dictionaryByAppendingUserIconURL((JSONObject) obj);
				} else if (obj instanceof JSONArray) {
					 newNode = dictionaryByAppendingUserIconURL((JSONArray) obj);
				}
				
				if(newNode != null) {
					array.put(i, newNode);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return array;
		
	}
	
	/**
	 * Returns the same node. Its icon_url is set later by the callback, and the change shows up in
	 * the result because node is the object held in the result tree.
	 */
	private JSONObject userDictionaryByAppendingUserIconURL(final JSONObject node) {

		final User user = new User();
		UserModel userModel;
		
		// callCount is raised only after UserModel parses, so a parse failure leaves no pending
		// callback and the counts stay equal.
		try {
			userModel = new UserModel(node);
			
			// Userを更新
			user.updateFieldsFromUserModel(userModel);
		
			// API呼び出し回数カウント
			callCount++;

			// 独自ユーザーアイコン取得APIを呼ぶ
			GarbevanController.getInstance().getUserManager().getImageURLForUser(user, new UserManager.getImageURLUserListener() {
				public void onComplete(User user) {
					// 完了回数カウント
					completeCount++;

					if (user != null) {
						try {
							String newUrl = user.getIconUrl();
							if(newUrl != null) {
								isChanged = true;
								node.put("icon_url", newUrl);
							}

						} catch (JSONException e) {
							PNLog.e("catch Exception");
							e.printStackTrace();
						}
					}
					
					// Every callback, with or without a user, rechecks the counts, so the last one
					// to finish triggers delivery.
					NativeRequestTask.this.onComplete();
				}
			});

		} catch (JSONException e1) {
			
			PNLog.e("Failed Get UserModel.");

			e1.printStackTrace();
		}
			
		return node;
		
	}
	
}
