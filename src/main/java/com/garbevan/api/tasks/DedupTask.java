/*
 * Sends requests that carry a dedup counter and a verifier. execute registers the task with
 * DedupRequestManager and starts it only when the manager returns a positive counter. Before
 * sending, the counter and a verifier built from the game secret, session ID and counter are added
 * to the parameters. After each task finishes, the manager's pending task, if any, is started with
 * this task's counter plus one, which chains queued requests one after another.
 */
package com.garbevan.api.tasks;

import android.os.AsyncTask;

import com.garbevan.GarbevanController;
import com.garbevan.api.manager.DedupRequestManager;
import com.garbevan.api.manager.ManagerListener;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.util.MiscUtil;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public abstract class DedupTask<Listener extends ManagerListener> extends GarbevanTask<Listener> {

	private DedupRequestManager mDedupRequestManager;
	private List<BasicNameValuePair> params;
	private int dedupCounter;
	
	public DedupTask(HTTPService httpService, String api, Listener listener ,boolean isPostRequest){
		super(httpService, api, listener, isPostRequest);
		init();
	}
	
	public DedupTask(HTTPService httpService, String api, Listener listener){
		super(httpService, api, listener, true);
		init();
	}

	private void init(){
		mDedupRequestManager = GarbevanController.getInstance().getDedupRequestManager();
	}
	
	@Override
	public AsyncTask<Void, Void, Object> execute(List<BasicNameValuePair> params){
		this.params = params;
		// A counter of zero or less leaves the request unsent by this call.
		int counter = mDedupRequestManager.request(this);
		if(counter > 0){
			execute(counter);
		}
		return this;
	}

	private void execute(int counter){
		dedupCounter = counter;
		// The caller's list is mutated, so it must accept add().
		params.add(new BasicNameValuePair("dedup_counter",String.valueOf(counter)));
		params.add(new BasicNameValuePair("verifier", MiscUtil.getVerifier(GarbevanController.getInstance().getConfig().getGameSecret(), GarbevanController.getSessionID(), counter)));
		super.execute(params);
	}

	final protected void onPostExecute(Object result){
		super.onPostExecute(result);
		DedupTask<?> dedupTask = mDedupRequestManager.getPendingTask();
		if(dedupTask != null){
			// The pending task gets the next counter; if this one ran with 5, it runs with 6.
			dedupTask.execute(dedupCounter + 1);
		}
	}
}
