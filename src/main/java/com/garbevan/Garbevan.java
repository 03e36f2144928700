package com.garbevan;

import android.content.Context;
import android.view.View;

import com.garbevan.api.db.ItemHistory;
import com.garbevan.api.manager.LeaderboardManager;
import com.garbevan.api.manager.MasterManager;
import com.garbevan.api.networklmpl.http.HttpFailureException;
import com.garbevan.api.networklmpl.http.ScreenURLs;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.parts.GarbevanAlertDialog;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static entry point over the GarbevanController singleton, which every call fetches again. When the
 * singleton is null, getters return null, false or -1, and listener calls mostly report
 * notLoggedInError. Item and purchase calls throw IllegalStateException instead.
 */
public class Garbevan {
	
	private static final String LOGTAG = "Garbevan";
	
	/**
	 * Provides controller of GarbevanRing.
	 *
	 * @return Controller of GarbevanRing
	 */
	private static GarbevanController getController() {
		return GarbevanController.getInstance();
	}

	/**
	 * Checks the GarbevanRing controller state.
	 * 
	 * @return if controller is avaliable, return true, else return false.
	 */
	public static final boolean isAvailable() {
		// Every other method uses this same test, a non-null controller, to decide whether Garbevan
		// can be used.
		return getController() != null;
	}
	
	/**
	 * Indicates whether the user log in or not
	 * 
	 * @return if current player log in, return true, else return false.
	 */
	public static final boolean isLoggedIn() {
		// Needs both a started controller and an active session in GarbevanCore.
		if(getController() == null) return false;
		return GarbevanCore.getInstance().hasActiveSession();
	}
	
	/**
	 * Indicates whether the user agrees with Garbevan&#39;s privacy policy. Returns true if the player agrees with Garbevan&#39;s 
	 * privacy policy; otherwise false.
	 * 
	 * @return Whether agree to privacy policy.
	 */
	public static final boolean hasAcceptanceOfPrivacyPolicy() {
		if(getController() == null) return false;
		// The stored agreement is looked up for the version in InternalSettings.mAgreementVersion.
		return Preferences.getStateOfAgreement(
				getController().getAppContext(), InternalSettings.mAgreementVersion);
	}
	
	/**
	 * Returns a session ID of the user.
	 * 
	 * @return Session ID when succeed to retrieve.
	 */
	public static final String getSessionId() {
		return GarbevanController.getSessionID();
	}

	/**
	 * Returns the current user's profile data as an instance of the <code>User</code> class.
	 * If Garbevan is not available, returns the user cached for the given context, or null.
	 * 
	 * @return User&#x27;s profile.
	 */
	public static final User getCurrentUser(Context context) {
		// The cached user from Preferences is used only when no controller exists and a context is
		// given. When a controller exists, its answer wins, even when that answer is null.
		if(getController() != null) {
			return getController().getCurrentUser();
		} else if(context != null) {
			return Preferences.getCachedUser(context);
		} else {
			return null;
		}
	}
	
	/**
	 * No context means no cache can be read, so this returns null whenever the controller is
	 * absent.
	 */
	public static final User getCurrentUser() {
		return getCurrentUser(null);
	}
	
	public interface FollowUserListener {
		/**
		 * Called when following the user succeeds.
		 */
		void onSuccess();
		/**
		 * Called when following the user fails.
		 * @param error
		 */
		void onFailure(GarbevanError error);
	}
	
	public static final void followUserByName(String userName, FollowUserListener listener) {
		if (getController() == null) {
			// A missing controller is reported as not logged in. When a controller exists, the
			// login state is not checked here and the request is passed on.
			if (listener != null) listener.onFailure(GarbevanError.getNotLoggedInError());
		} else {
			getController().followUserByName(userName, listener);
		}
	}

	/**
	 * Indicates whether the user with a current session is linked to a Twitter account. Returns true if the player is linked to a Twitter account; otherwise returns false.
	 * 
	 * @return Whether the current user is linked to Twitter.
	 */
	public static final boolean isTwitterLinked() {
		if(getController() == null) return false;
		User user = getController().getCurrentUser();
		// A user id of 0 counts as no signed-in user, so the link flag of such a user is never
		// read.
		if (user == null || user.getUserId() == 0)
			return false;
		return user.isLinkTwitter();
	}
	
	public interface RequestToFacebookListener {
		void onSuccess(String json);
		void onFailure(HttpFailureException ex);
	}
	
	public interface PostTweetListener {
		/**
		 * Called when success to set posting text to Twitter.
		 */
		void onSuccess();
		/**
		 * Called when fail to set posting text to Twitter.
		 * @param error
		 */
		void onFailure(GarbevanError error);
	}
	
	/**
	 * Posts a tweet to Twitter.
	 * 
	 * @param message Message to be posted.
	 * @param listener The callbacks when tweet finishes.
	 */
	public static final void postTweet(String message, PostTweetListener listener) {
		if(getController() == null) {
			if (listener != null) listener.onFailure(GarbevanError.getNotLoggedInError());
		} else {
			getController().sayInTwitter(message, listener);
		}
	}

	/**
	 * Indicates whether the user with a current session is linked to a Facebook account. Returns true if the player is linked to a 
	 * Facebook account; otherwise returns false.
	 * 
	 * @return Whether the current user is linked to Facebook.
	 */
	public static final boolean isFacebookLinked() {
		if(getController() == null) return false;
		User user = getController().getCurrentUser();
		// Same rule as isTwitterLinked: a null user or a user id of 0 gives false.
		if (user == null || user.getUserId() == 0)
			return false;
		return user.isLinkFacebook();
	}
	
	public interface PostToFacebookWallListener {
		/**
		 * Called when the posting text is set to Facebook successfully.
		 * 
		 * @param response
		 */
		void onSuccess(String response);
		/**
		 * Called when fail to set posting text to Facebook.
		 * @param ex
		 */
		void onFailure(HttpFailureException ex);
	}

	
	/**
	 * Posts a message to the user's Facebook wall.
	 * 
	 * @param message Message to be posted
	 * @param listener The callbacks when post to wall finishes
	 */
	public static final void postToFacebookWall(String message, PostToFacebookWallListener listener) {
		if (getController() == null) {
			// Without a controller the failure callback receives null rather than an exception, so
			// listeners must accept a null argument.
			if (listener != null) listener.onFailure(null);
		} else {
			getController().postToFacebookWall(message, listener);
		}
	}

	/**
	 * Launches the dashboard view.
	 *
	 * @param context Current view context.
	 */
	public static final void launchDashboard(Context context) {
		launchDashboard(context, ScreenURLs.getHomeScreenURL());
	}

	/**
	 * Launches the Dashboard to display the leaderboards.
	 *
	 */
	public static final void launchDashboardWithLeaderboardsView(Context context) {
		launchDashboard(context, ScreenURLs.getLeaderboardsScreenURL());
	}
	
	/**
	 * Launches the Dashboard to display the achievements.
	 *
	 */
	public static final void launchDashboardWithAchievementsView(Context context) {
		launchDashboard(context, ScreenURLs.getAchievementsScreenURL());
	}

	/**
	 * Launches your in-app store without leaving your app.
	 */
	public static final void launchDashboardWithStoreView(Context context) {
		launchDashboard(context, ScreenURLs.getStoreScreenURL());
	}
	
	/**
	 * Launches a <code>MerchandiseDetailsView</code> in your app without leaving your app.
	 * 
	 * @see {@code launchDashboardWithStoreView} if you don't need to set additional parameters into {@code Merchandise Details view} URL address.
	 * 
	 * @param context Current view context.
	 * @param merchandiseId Product identifier of the merchandise.
	 */
	
	public static final void launchDashbaordWithMerchandiseDetailView(Context context, String merchandiseId) {
		if (getController() == null) return;
		// merchandiseId must be non-null, since equals is called on it. The first merchandise
		// whose product identifier matches wins.
		List<Merchandise> merchandiseList = MasterManager.getInstance().getMerchandises();
		for (Merchandise merchandise : merchandiseList) {
			if (merchandiseId.equals(merchandise.getProductIdentifier())) {
				StringBuilder urlBuilder = new StringBuilder(String.valueOf(ScreenURLs.getMerchandiseDetailScreenURL()));
				// Example: product "gem01" named "Gems" gives base +
				// "?nav_bar_title=Gems&merchandise_id=gem01".
				urlBuilder.append("?nav_bar_title=")
						  .append(merchandise.getName())
						  .append("&merchandise_id=")
						  .append(merchandiseId);
				
				String url = urlBuilder.toString();
				launchDashboard(context, url);
				return;
			}
		}
		// An unknown id only logs a warning. Nothing is launched and the caller gets no result to
		// check.
		PNLog.w("Cannot find the target product. (" + merchandiseId + ")");
	}

	/**
	 * Launches the Dashboard to display the player's settings view.
	 * 
	 * @param context Current view context.
	 */
	public static final void launchDashboardWithSettingsView(Context context) {
		launchDashboard(context, ScreenURLs.getSettingsScreenURL());
	}
	
	/**
	 * Launches the Dashboard directly to the match-up view.
	 *
	 * @param context Current view context.
	 */
	public static final void launchDashboardWithNetworkMatchView(Context context) {
		launchDashboard(context, ScreenURLs.getNetworkMatchScreenURL());
	}
	
	/**
	 * Launches a specific lobby view on match-up. Shows an alert if the lobby is not available for this game version.
	 *
	 * @param context Current view context.
	 * @param lobby_id
	 * @param type Network ("internet") or Local ("local")
	 * @return true if the dashboard was launched.
	 */
	public static final boolean launchDashboardWithLobbyOfMatchView(Context context, int lobby_id, MatchType type) {
		boolean isLaunch = false;
		if (getController() == null) return isLaunch;
		final Config config = getController().getConfig();
		// Launches only when the requested type is enabled in the config. Network needs internet
		// match and Local needs nearby match. A disabled type, or a null type, returns false
		// before the lobby list is read.
		if (!((Garbevan.MatchType.Network == type && config.isInternetMatchEnabled())
			|| (Garbevan.MatchType.Local == type && config.isNearbyMatchEnabled()))) {
			return isLaunch;
		}
		List<Lobby> lobbies = getController().getMasterManager().getLobbies();
		for (final Lobby findLobby : lobbies) {
			if (findLobby.getId() == lobby_id) {
				// A matching lobby that does not accept config.mGameVersion shows an alert instead
				// of launching, and the method still returns false.
				if(findLobby.isAvailableVersion(config.mGameVersion)) {
					String base_url = ScreenURLs.getInLobbyScreenURL();
					// Example: lobby 3 named "Arena" with Network gives base +
					// "?nav_bar_title=Arena&lobby_id=3&type=internet". The lobby name is appended
					// as is.
					base_url = base_url.concat("?nav_bar_title=" + findLobby.getName()).concat("&lobby_id=" + findLobby.getId()).concat("&type="+type.getType());
					launchDashboard(context, base_url);
					isLaunch = true;
				 } else {
					final String title = context.getResources().getString(R.string.PN_MATCHUP_not_available_lobby_title);
					final String message = String.format(context.getResources().getString(R.string.PN_MATCHUP_not_available_lobby_message), findLobby.getName()).toString();
					// Not cancelable, so back presses and outside taps leave it open. Only the OK
					// button closes it, and its listener is attached just after show().
					final GarbevanAlertDialog dialog = new GarbevanAlertDialog(context, title, message, 0);
					dialog.setCancelable(false);
					dialog.show();
					
					dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
				// Stops at the first lobby with this id, so at most one launch or one alert
				// happens. An id with no matching lobby returns false without any message.
				break;
			}
		}
		return isLaunch;
	}

	public enum MatchType {
		/**
		 * This string becomes the lobby URL's type parameter. For example, Network gives
		 * "type=internet".
		 */
		Local("local"), Network("internet");

		private String type;

		MatchType(String _type) {
			type = _type;
		}

		String getType() {
			return type;
		}
	}

	/**
	 * Launches the Dashboard view
	 *
	 * @param context Current view context.
	 * @param dashboard_view My Garbevan Dashboard View URL to launch
	 */
	private static final void launchDashboard(Context context, String dashboard_view) {
		// The context must implement LaunchDashboardDelegate, or this cast throws
		// ClassCastException. Every public launch method shares this precondition. The delegate
		// receives the screen URL and decides how to show it.
		LaunchDashboardDelegate delegate = (LaunchDashboardDelegate)context;
		delegate.launchDashboardDelegate(dashboard_view);
	}

	/* Manage Items and Achievement */
	/**
	 * Returns a list containing active achievements. Returns null if Garbevan is not available.
	 *
	 * @return List of active Achievements.
	 */
	public static final List<Achievement> getAchievements() {
		if(getController() == null) return null;
		return getController().getAllAchievements();
	}

	/**
	 * Returns a list containing the currently unlocked achievements. Returns null if Garbevan is not available.
	 *
	 * @return List of Unlocked Achievements.
	 */
	public static final List<Achievement> getUnlockedAchievements() {
		if(getController() == null) return null;
		return getController().getUnlockedAchievements();
	}

	/**
	 * Unlocks an achievement for the current user.
	 *
	 * @param achievement_id ID of the achievement.
	 */
	public static final void unlockAchievement(int achievement_id) {
		// Without a controller the unlock is dropped, and the caller is not told.
		if(getController() != null) {
			// The single id is wrapped in a list so both unlock methods use the same controller
			// call.
			List<Integer> achievementIds = new ArrayList<Integer>();
			achievementIds.add(Integer.valueOf(achievement_id));
			getController().unlockAchievements(achievementIds);
		}
	}

	/**
	 * Unlocks one or more achievements for the current user.
	 *
	 * @param achievements_ids IDs of the achievements.
	 */
	public static final void unlockAchievements(ArrayList<Integer> achievements_ids) {
		if(getController() != null) {
			getController().unlockAchievements(achievements_ids);
		}
	}

	/**
	 * Answers the unlocked state of an achievement for the current user. Returns true if the user has unlocked the specified achievement; otherwise false.
	 *
	 * @param achievement_id ID of the achievement.
	 * @return {true} If achievement was unlocked.
	 */
	public static final boolean isAchievementUnlocked(int achievement_id) {
		if(getController() != null) {
			return getController().getAchievementManager().isUnlockedAchievement(achievement_id);
		}
		return false;
	}
	
	/* Items */
	/**
	 * Returns items registered in My Garbevan.
	 */
	
	public static final List<Item> getItems() {
		return getController() == null ? null : getController().getAllItems();
	}
	
	/**
	 * Returns items categories registered in My Garbevan.
	 */

	public static final List<ItemCategory> getItemCategories() {
		return getController() == null ? null : getController().getAllCategories();
	}
	
	/**
	 * Returns merchandise registered in My Garbevan.
	 */
	public static final List<Merchandise> getMerchandises() {
		return getController() == null ? null : getController().getAllMerchandises();
	}
	
	/**
	 * Acquires one or more items for the user.
	 * @throws IllegalStateException when GarbevanRing hasn't been started yet.
	 * @throws IllegalArgumentException when itemId or quantity is less than 1, or listener is null.
	 */
	public static final long acquireItem(int itemId, long quantity, AcquireItemListener listener) throws IllegalStateException, IllegalArgumentException {
		// The state check runs first, so a missing controller throws IllegalStateException even
		// when the arguments are also invalid. Ids and quantities must be at least 1, so a
		// quantity of 0 throws before anything is sent.
		if(getController() == null) {
			throw new IllegalStateException("Garbevan hasn't been started.");
		}
		if(itemId < 1) {
			throw new IllegalArgumentException("ItemId should be greater than 0.");
		}
		if(quantity < 1) {
			throw new IllegalArgumentException("Quantity should be greater than 0.");
		}
		if(listener == null) {
			throw new IllegalArgumentException("Listener is null.");
		}
		return getController().acquireItem(itemId, quantity, listener);
	}
	
	/**
	 * Consumes one or more items of the user.
	 * @throws IllegalStateException when GarbevanRing hasn't been started yet.
	 * @throws IllegalArgumentException when itemId or quantity is less than 1, or listener is null.
	 */
	public static final long consumeItem(int itemId, long quantity, ConsumeItemListener listener) throws IllegalStateException, IllegalArgumentException {
		// Same checks in the same order as acquireItem.
		if(getController() == null) {
			throw new IllegalStateException("Garbevan hasn't been started.");
		}
		if(itemId < 1) {
			throw new IllegalArgumentException("ItemId should be greater than 0.");
		}
		if(quantity < 1) {
			throw new IllegalArgumentException("Quantity should be greater than 0.");
		}
		if(listener == null) {
			throw new IllegalArgumentException("Listener is null.");
		}
		return getController().consumeItem(itemId, quantity, listener);
	}
	
	/**
	 * Increments the quantity of an item directly by the specified amount.
	 * @throws IllegalStateException when GarbevanRing hasn't been started yet.
	 * @throws IllegalArgumentException when itemId or quantity is less than 1, or listener is null.
	 */
	public static final void acquireItemDirectly(int itemId, long quantity, AcquireItemListener listener) throws IllegalStateException, IllegalArgumentException {
		if(getController() == null) {
			throw new IllegalStateException("Garbevan hasn't been started.");
		}
		if(itemId < 1) {
			throw new IllegalArgumentException("ItemId should be greater than 0.");
		}
		if(quantity < 1) {
			throw new IllegalArgumentException("Quantity should be greater than 0.");
		}
		if(listener == null) {
			throw new IllegalArgumentException("Listener is null.");
		}
		getController().acquireItemDirectly(itemId, quantity, listener);
	}
	
	/**
	 * Decrements the quantity of an item directly by the specified amount.
	 * @throws IllegalStateException when GarbevanRing hasn't been started yet.
	 * @throws IllegalArgumentException when itemId or quantity is less than 1, or listener is null.
	 */
	public static final void consumeItemDirectly(int itemId, long quantity, ConsumeItemListener listener) throws IllegalStateException, IllegalArgumentException {
		if(getController() == null) {
			throw new IllegalStateException("Garbevan hasn't been started.");
		}
		if(itemId < 1) {
			throw new IllegalArgumentException("ItemId should be greater than 0.");
		}
		if(quantity < 1) {
			throw new IllegalArgumentException("Quantity should be greater than 0.");
		}
		if(listener == null) {
			throw new IllegalArgumentException("Listener is null.");
		}
		getController().consumeItemDirectly(itemId, quantity, listener);
	}
	
	/**
	 * Returns the amount of a specific item your players currently own.
	 *
	 * @throws IllegalStateException when GarbevanRing hasn't been started yet.
	 * @throws IllegalArgumentException when itemId is less than 1.
	 */
	public static final long quantityOfItem(int itemId) throws IllegalArgumentException, IllegalArgumentException {
		if(getController() == null) {
			throw new IllegalStateException("Garbevan hasn't been started.");
		}
		if(itemId < 1) {
			throw new IllegalArgumentException("ItemId should be greater than 0.");
		}
   		return getController().quantityOfItem(itemId);
	}
	
	/**
	 * Asynchronously returns the amount of a specific item your players currently own through the listener.
	 *
	 * @throws IllegalStateException when GarbevanRing hasn't been started yet.
	 * @throws IllegalArgumentException when itemId is less than 1 or listener is null.
	 */
	public static final void getQuantityOfItemDirectly(int itemId, GetQuantityOfItemListener listener) throws IllegalStateException, IllegalArgumentException{
		if(getController() == null) {
			throw new IllegalStateException("Garbevan hasn't been started.");
		}
		if(itemId < 1) {
			throw new IllegalArgumentException("ItemId should be greater than 0.");
		}
		if(listener == null) {
			throw new IllegalArgumentException("Listener is null.");
		}
		getController().getQuantityOfItemDirectly(itemId, listener);
	}
	
	/**
	 * Requests a purchase of the specified product.
	 */
	public static final void purchase(String productIdentifier, PurchaseListener listener) {
		if(getController() == null) {
			throw new IllegalStateException("Garbevan hasn't been started.");
		}
		// Only null is rejected, so an empty product identifier is passed on to the controller.
		if(productIdentifier == null) {
			throw new IllegalArgumentException("Product ID is null.");
		}
		if(listener == null) {
			throw new IllegalArgumentException("Listener is null.");
		}
		getController().purchase(productIdentifier, listener);
	}
	
	public static enum MarketType {
		None,
		GooglePlay,
		Amazon
	}
	
	public static interface PurchaseListener {
		void onSuccess();
		void onFailure(String error_type);
	}
	
	/**
	 * An empty sub-interface keeps acquire listeners a distinct type while reusing the
	 * ChangeItemQuantityListener callbacks.
	 */
	public static interface AcquireItemListener extends ItemHistory.ChangeItemQuantityListener {
	}
	
	/**
	 * Same as AcquireItemListener, so a consume listener cannot be passed where an acquire
	 * listener is expected.
	 */
	public static interface ConsumeItemListener extends ItemHistory.ChangeItemQuantityListener {
	}
	
	public static interface GetQuantityOfItemListener {
		void onSuccess(ItemOwnership item_ownership);
		void onFailure(GarbevanError error);
	}
	
	/* Leaderboard */
	/**
	 * Returns the list of leaderboards, or null if Garbevan is not available.
	 *
	 * @return the list of leaderboards set in the server.
	 */
	public static final List<Leaderboard> getLeaderboards() {
		if(getController() == null) return null;
		return getController().getAllLeaderboards();
	}

	/**
	 * Listener for {@link #fetchAllLeaderboardsRank(FetchRankOnAllLeaderboardListener)}.
	 */
	public interface FetchRankOnAllLeaderboardListener {
		void onSuccess(List<Rank> ranks);
		void onFailure(GarbevanError error);
	}
	
	/**
	 * Fetches the current user's rank on the specified leaderboard for the "forever" period.
	 *
	 * @param listener
	 */
	public static final void fetchRankOnLeaderboard(int leaderboardId, FetchRankOnLeaderboardListener listener) {
		fetchRankOnLeaderboard(leaderboardId, null, listener);
	}
	
	/**
	 * Fetches the current user's rank on the specified leaderboard for the given period.
	 * A null period means "forever".
	 *
	 * @param listener
	 */
	public static final void fetchRankOnLeaderboard(int leaderboardId, String timeScope, FetchRankOnLeaderboardListener listener) {
		if(getController() == null) {
			if(listener != null) listener.onFailure(GarbevanError.notLoggedInError);
		} else {
			// A null timeScope becomes "forever". The five-argument fetchScoresOnLeaderboard does
			// not do this.
			if (timeScope == null) timeScope = "forever";
			getController().fetchRankOnLeaderboard(leaderboardId, timeScope, listener);
		}
	}
	
	/**
	 * Listener for fetching the user's rank on a leaderboard.
	 */
	public interface FetchRankOnLeaderboardListener {
		/**
		 * @param rank Information of the user&#39;s rank on a single leaderboard.
		 */
		void onSuccess(Rank rank);
		/**
		 * @param error Garbevan error
		 */
		void onFailure(GarbevanError error);
	}

	/**
	 * Fetches the current user's ranks on all leaderboards. Does nothing if Garbevan is not available.
	 */
	public static final void fetchAllLeaderboardsRank(FetchRankOnAllLeaderboardListener listener) {
		// Without a controller this does nothing, and the listener is never called.
		if(getController() != null) {
			getController().fetchAllLeaderboardsRank(listener);
		}
	}
	
	/**
	 * Listener for fetching scores on a leaderboard.
	 */
	public interface FetchScoresOnLeaderboardListener {
		/**
		 * @param leaderboardScores 
		 */
		void onSuccess(List<Rank> leaderboardScores);
		/**
		 * @param error The error of Garbevan SDK
		 */
		void onFailure(GarbevanError error);
	}
	
	/**
	 * Fetches a list of scores on the specified leaderboard.
	 *
	 * @param leaderboardId Identifier for the Leaderboard.
	 * @param timeScope Period of the scores.
	 * @param offset is the offset position of the request data so you can skip specified indices of the leaderboard.
	 * @param limit is the maximum number of returned scores
	 * @param listener The <code>FetchScoresOnLeaderboardListener</code> includes a callback for either success or failure.
	 */
	public static final void fetchScoresOnLeaderboard(int leaderboardId, String timeScope, int offset, int limit, FetchScoresOnLeaderboardListener listener) {
		// timeScope is forwarded exactly as given, including null. The four-argument overload
		// supplies "forever".
		if(getController() != null) {
			getController().fetchScoresOnLeaderboard(leaderboardId, timeScope, offset, limit, listener);
		} else if (listener != null) {
			listener.onFailure(GarbevanError.notLoggedInError);
		}
	}

	public static final void fetchScoresOnLeaderboard(int leaderboardId, int offset, int limit, FetchScoresOnLeaderboardListener listener) {
		// Fills in "forever" as the period for callers that do not pick one.
		fetchScoresOnLeaderboard(leaderboardId, "forever", offset, limit, listener);
	}
	
	/**
	 * Fetches the current user&#39;s latest scores on the specified leaderboards.
	 * Does nothing if Garbevan is not available.
	 *
	 * @param leaderboard_ids
	 * @param listener
	 */
	public static final void fetchLatestLeaderboardsScore(ArrayList<Integer> leaderboard_ids, FetchLatestLeaderboardsScoreListener listener) {
		// Without a controller this does nothing, and the listener is never called.
		if(getController() != null) {
			getController().fetchLatestLeaderboardsScore(leaderboard_ids, listener);
		}

	}
	
	public interface FetchLatestLeaderboardsScoreListener {
		void onSuccess(List<Rank> ranks);
		void onFailure(GarbevanError error);
	}
	
	/**
	 * Posts a score directly to the specified leaderboard.
	 * 
	 * @param score
	 * @param leaderboard_id
	 */
	public static final synchronized void postScoreDirectly(long score, int leaderboard_id, boolean incremental, PostScoreListener listener) {
		if(getController() == null) {
			if(listener != null) listener.onFailure(GarbevanError.notLoggedInError);
			return;
		}
		getController().postScoreDirectly(score, leaderboard_id, incremental, listener);
	}


	/**
	 * Posts a raw score to the specified leaderboard.
	 *
	 * @param score
	 * @param lb_id Identifier for the Leaderboard.
	 * @param incremental {true} to increment the score.
	 */
	
	public static final long postScore(long score, int lb_id, boolean incremental) {
		// Posts with no listener, so the outcome is known only from the return value.
		return postScore(score, lb_id, incremental, null);
	}
	
	/**
	 * @param score 
	 * @param lb_id 
	 */
	public static final long postScore(long score, int lb_id) {
		// Posts with incremental set to false and no listener.
		return postScore(score, lb_id, false, null);
	}
	
	/**
	 * @param score 
	 * @param lb_id 
	 * @param listener 
	 * @return Result of posting, or -1 if Garbevan is not available.
	 */
	public static final synchronized long postScore(long score, int lb_id, boolean incremental, PostScoreListener listener) {
		if(getController() == null) {
			if(listener != null) listener.onFailure(GarbevanError.notLoggedInError);
			return Garbevan.LEADERBOARD_SCORE_ERROR;
		} else {
			return getController().postScore(score, lb_id, incremental, listener);
		}
	}
	
	/**
	 * The float, time and money variants each keep their own -1 constant, typed to match their
	 * return value.
	 */
	private static final long LEADERBOARD_SCORE_ERROR = -1;
	
	public interface PostScoreListener {
		void onSuccess(long score);
		void onFailure(GarbevanError error);
	}
	
	/**
	 * Posts a decimal score, converted according to the leaderboard format. Returns the formatted leaderboard score.
	 *
	 * @param listener A {PostFloatScoreListener} Is called when method is succeed.
	 * @return Formatted score that depend on Leaderboard format type, -1.0f if Garbevan is not available, 0 if the score is invalid.
	 */
	public static final float postFloatScore(float score, int lb_id, boolean incremental, PostFloatScoreListener listener) {
		if(getController() == null) {
			if(listener != null) listener.onFailure(GarbevanError.notLoggedInError);
			return Garbevan.FLOAT_SCORE_ERROR;
		} else {
			// The format is read once before posting. The success callback and the returned value
			// therefore convert with the same format.
			final LeaderboardFormat format = getController().getLeaderboard(lb_id).getFormat();
			PostScoreListener postScoreListener = null;
			if (listener != null) {
				// The wrapper converts the posted long back to a float for the caller's listener.
				// With no listener, null is passed on and postScore reports to nobody.
				postScoreListener = new PostScoreListener() {
					@Override
					public void onSuccess(long score) {
						listener.onSuccess(LeaderboardManager.toFloatScore(score, format));
					}
					
					@Override
					public void onFailure(GarbevanError error) {
						listener.onFailure(error);
					}
				};
			}
			try {
				// fromFloatScore throws InvalidParameterException for a value the format cannot
				// take. In that case nothing is posted, the listener gets a GarbevanError wrapping
				// the exception, and 0 is returned.
				final long value = LeaderboardManager.fromFloatScore(score, format);
				final long result = postScore(value, lb_id, incremental, postScoreListener);
				// The long returned by postScore is converted back through the same format, so the
				// caller gets a value in the leaderboard's float form.
				return LeaderboardManager.toFloatScore(result, format);
			} catch (InvalidParameterException e) {
				if (listener != null) listener.onFailure(new GarbevanError(null, e));
				return 0f;
			}
		}
	}
	
	private static final float FLOAT_SCORE_ERROR = -1;
	
	public interface PostFloatScoreListener {
		void onSuccess(float score);
		void onFailure(GarbevanError error);
	}

	/**
	 * @param score 
	 * @param lb_id 
	 */
	public static final float postFloatScore(float score, int lb_id, boolean incremental) {
		return postFloatScore(score, lb_id, incremental, null);
	}

	/**
	 * @param score 
	 * @param lb_id 
	 */
	public static final float postFloatScore(float score, int lb_id) {
		return postFloatScore(score, lb_id, false, null);
	}
	
	/**
	 * Posts a time score, converted according to the leaderboard format. Returns the formatted leaderboard score.
	 *
	 * @param listener A {PostTimeScoreListener} Is called when method is succeed.
	 * @return Formatted score that depend on Leaderboard format type, -1.0 if Garbevan is not available, 0 if the score is invalid.
	 */
	public static final double postTimeScore(double score, int lb_id, boolean incremental, PostTimeScoreListener listener) {
		if(getController() == null) {
			if(listener != null) listener.onFailure(GarbevanError.notLoggedInError);
			return Garbevan.TIME_SCORE_ERROR;
		} else {
			final LeaderboardFormat format = getController().getLeaderboard(lb_id).getFormat();
			PostScoreListener postScoreListener = null;
			if (listener != null) {
				postScoreListener = new PostScoreListener() {
					@Override
					public void onSuccess(long score) {
						listener.onSuccess(LeaderboardManager.toTimeScore(score, format));
					}
					
					@Override
					public void onFailure(GarbevanError error) {
						listener.onFailure(error);
					}
				};
			}
			try {
				// Same pattern as postFloatScore with the time conversions. A time the format
				// cannot take posts nothing and returns 0.0.
				final long value = LeaderboardManager.fromTimeScore(score, format);
				final long result = postScore(value, lb_id, incremental, postScoreListener);
				return LeaderboardManager.toTimeScore(result, format);
			} catch (InvalidParameterException e) {
				if (listener != null) listener.onFailure(new GarbevanError(null, e));
				return 0.0;
			}
		}
	}
	private static final double TIME_SCORE_ERROR = -1;
	
	public interface PostTimeScoreListener {
		void onSuccess(double score);
		void onFailure(GarbevanError error);
	}
	
	/**
	 * @param score 
	 * @param lb_id 
	 */
	public static final double postTimeScore(double score, int lb_id, boolean incremental) {
		return postTimeScore(score, lb_id, incremental, null);
	}

	/**
	 * @param score 
	 * @param lb_id 
	 */
	public static final double postTimeScore(double score, int lb_id) {
		return postTimeScore(score, lb_id, false, null);
	}

	/**
	 * Post an amount of money to the leaderboard specified by the passed leaderboard ID.<br/>
	 * The leaderboard must be configured to have the format LeaderboardFormatMoneyWholeNumbers.<br/>
	 *
	 * @param listener A {PostMoneyScoreListener} Is called when method is succeed.
	 * @return Result of posting, -1 if Garbevan is not available, 0 if the leaderboard format doesn't match.
	 */
	public static final long postMoneyScore(long score, int lb_id, boolean incremental, PostMoneyScoreListener listener) {
		if(getController() == null) {
			if(listener != null) listener.onFailure(GarbevanError.notLoggedInError);
			return Garbevan.MONEY_SCORE_ERROR;
		} else {
			final Leaderboard leaderboard = getController().getLeaderboard(lb_id);
			PostScoreListener postScoreListener = null;
			if (listener != null) {
				// Whole-number money scores need no conversion, so the wrapper only forwards the
				// long.
				postScoreListener = new PostScoreListener() {
					@Override
					public void onSuccess(long score) {
						listener.onSuccess(score);
					}
					
					@Override
					public void onFailure(GarbevanError error) {
						listener.onFailure(error);
					}
				};
			}

			// Only a MoneyWholeNumbers leaderboard accepts this call. Any other format posts
			// nothing, reports a GarbevanError with an explanatory message and returns 0 rather than
			// -1.
			if (leaderboard.getFormat() == LeaderboardFormat.LeaderboardFormatMoneyWholeNumbers) {
				return postScore(score, lb_id, incremental, postScoreListener);
			} else {
				if (listener != null) listener.onFailure(new GarbevanError(null, 0, "unknown", "", "Leaderboard format is required MoneyWholeNumbers."));
				return 0L;
			}
		}
	}
	private static final long MONEY_SCORE_ERROR = -1;
	
	public interface PostMoneyScoreListener {
		void onSuccess(long score);
		void onFailure(GarbevanError error);
	}

	/**
	 * @param score 
	 * @param lb_id 
	 */
	public static final long postMoneyScore(long score, int lb_id, boolean incremental) {
		return postMoneyScore(score, lb_id, incremental, null);
	}

	/**
	 * @param score 
	 * @param lb_id 
	 */
	public static final long postMoneyScore(long score, int lb_id) {
		return postMoneyScore(score, lb_id, false, null);
	}

	/**
	 * Post an amount of money with decimals, converted according to the leaderboard format. Returns the formatted leaderboard score.
	 *
	 * @param listener A {PostFloatMoneyScoreListener} Is called when method is succeed.
	 * @return Formatted score that depend on Leaderboard format type, -1.0f if Garbevan is not available, 0 if the score is invalid.
	 */
	public static final float postFloatMoneyScore(float score, int lb_id, boolean incremental, PostFloatMoneyScoreListener listener) {
		if(getController() == null) {
			if(listener != null) listener.onFailure(GarbevanError.notLoggedInError);
			return Garbevan.FLOAT_MONEY_SCORE_ERROR;
		} else {
			final LeaderboardFormat format = getController().getLeaderboard(lb_id).getFormat();
			PostScoreListener postScoreListener = null;
			if (listener != null) {
				postScoreListener = new PostScoreListener() {
					@Override
					public void onSuccess(long score) {
						listener.onSuccess(LeaderboardManager.toFloatMoneyScore(score, format));
					}
					
					@Override
					public void onFailure(GarbevanError error) {
						listener.onFailure(error);
					}
				};
			}
			try {
				// Same pattern as postFloatScore with the money conversions. An amount the format
				// cannot take posts nothing and returns 0.
				final long value = LeaderboardManager.fromFloatMoneyScore(score, format);
				long result = postScore(value, lb_id, incremental, postScoreListener);
				return LeaderboardManager.toFloatMoneyScore(result, format);
			} catch (InvalidParameterException e) {
				if (listener != null) listener.onFailure(new GarbevanError(null, e));
				return 0f;
			}
		}
	}
	private static final float FLOAT_MONEY_SCORE_ERROR = -1;
	
	public interface PostFloatMoneyScoreListener {
		void onSuccess(float score);
		void onFailure(GarbevanError error);
	}

	/**
	 * @param score 
	 * @param lb_id 
	 */
	public static final float postFloatMoneyScore(float score, int lb_id, boolean incremental) {
		return postFloatMoneyScore(score, lb_id, incremental, (PostFloatMoneyScoreListener)null);
	}

	/**
	 * @param score 
	 * @param lb_id 
	 */
	public static final float postFloatMoneyScore(float score, int lb_id) {
		return postFloatMoneyScore(score, lb_id, false, (PostFloatMoneyScoreListener)null);
	}
	
	/**
	 * Returns the current user's latest score on the specified leaderboard.
	 * 
	 * @param lb_id Leaderboard ID.
	 * @return The latest score, or -1 if Garbevan is not available or the leaderboard is not found.
	 */
	public static final long latestScoreOnLeaderboard(int lb_id) {
		// The controller is read once into a local, so the null check and the later calls use the
		// same instance.
		final GarbevanController controller = getController();
		if (controller == null) {
			PNLog.w("Garbevan has not been started.");
			return Garbevan.LATEST_SCORE_ON_LEADERBOARD_ERROR;
		} else {
			final Leaderboard leaderboard = controller.getMasterManager().getLeaderboardById(lb_id);
			// An unknown leaderboard id returns the same -1 as a missing controller.
			if (leaderboard == null)
				return Garbevan.LATEST_SCORE_ON_LEADERBOARD_ERROR;
			return controller.getLeaderboardManager().latestScoreOnLeaderboard(leaderboard, controller.getCurrentUser());
		}
	}
	private static final long LATEST_SCORE_ON_LEADERBOARD_ERROR = -1;
	
	/**
	 * Returns the current user's latest decimal score on the specified leaderboard.
	 *
	 * @param lb_id Leaderboard ID.
	 * @return The latest score, or -1 if Garbevan is not available.
	 */
	public static final float latestFloatScoreOnLeaderboard(int lb_id) {
		final GarbevanController controller = getController();
		if (controller == null) {
			return Garbevan.LATEST_FLOAT_SCORE_ON_LEADERBOARD_ERROR;
		} else {
			final Leaderboard leaderboard = controller.getLeaderboard(lb_id);
			return controller.getLeaderboardManager().latestFloatScoreOnLeaderboard(leaderboard, controller.getCurrentUser());
		}
	}
	private static final float LATEST_FLOAT_SCORE_ON_LEADERBOARD_ERROR = -1;
	
	/**
	 * Returns the current user's latest time score on the specified leaderboard.
	 *
	 * @param lb_id Leaderboard ID.
	 * @return The latest score, or -1 if Garbevan is not available.
	 */
	public static final double latestTimeScoreOnLeaderboard(int lb_id) {
		final GarbevanController controller = getController();
		if (controller == null) {
			return Garbevan.LATEST_TIME_SCORE_ON_LEADERBOARD_ERROR;
		} else {
			final Leaderboard leaderboard = controller.getLeaderboard(lb_id);
			return controller.getLeaderboardManager().latestTimeScoreOnLeaderboard(leaderboard, controller.getCurrentUser());
		}
	}
	private static final double LATEST_TIME_SCORE_ON_LEADERBOARD_ERROR = -1;
	
	/**
	 * Returns the current user's latest money score on the specified leaderboard.
	 *
	 * @param lb_id Leaderboard ID.
	 * @return The latest score, or -1 if Garbevan is not available.
	 */
	public static final long latestMoneyScoreOnLeaderboard(int lb_id) {
		final GarbevanController controller = getController();
		if (controller == null) {
			return Garbevan.LATEST_MONEY_SCORE_ON_LEADERBORD_ERROR;
		} else {
			final Leaderboard leaderboard = controller.getLeaderboard(lb_id);
			return controller.getLeaderboardManager().latestMoneyScoreOnLeaderboard(leaderboard, controller.getCurrentUser());
		}
	}
	private static final long LATEST_MONEY_SCORE_ON_LEADERBORD_ERROR = -1;
	
	/**
	 * Returns the current user's latest decimal money score on the specified leaderboard.
	 *
	 * @param lb_id Leaderboard ID.
	 * @return The latest score, or -1 if Garbevan is not available.
	 */
	public static final float latestFloatMoneyScoreOnLeaderboard(int lb_id) {
		final GarbevanController controller = getController();
		if (controller == null) {
			return Garbevan.LATEST_FLOAT_MONEY_SCORE_ON_LEADERBORD_ERROR;
		} else {
			final Leaderboard leaderboard = controller.getLeaderboard(lb_id);
			return controller.getLeaderboardManager().latestFloatMoneyScoreOnLeaderboard(leaderboard, controller.getCurrentUser());
		}
	}
	private static final float LATEST_FLOAT_MONEY_SCORE_ON_LEADERBORD_ERROR = -1;
	
	/* Game Session API */
	public static final Session getGameSession() {
		return getController() == null ? null : getController().getGameSession();
	}
	
	/**
	 * Retrieves all lobbies registered on the your app in My Garbevan.
	 * 
	 * @return List of lobby, or null if Garbevan is not available.
	 */
	public static final List<Lobby> getLobbies() {
		// Returns the lobby list held by the master manager, or null without a controller.
		return getController() == null ? null : getController().getMasterManager().getLobbies();
	}
	
	/**
	 * Sets the game session listener
	 *
	 * @param listener Listener to set
	 */
	public static void setGameSessionListener(GameSessionListener listener) {
		// A missing controller throws NullPointerException here, not the IllegalStateException
		// used by the item methods.
		if(getController() == null) {
			throw new NullPointerException("Can't use Garbevan.");
		}
		if(listener == null) {
			throw new IllegalArgumentException("Argument Error");
		}
		getController().setGameSessionListener(listener);
	}
	
	/* Funnel */
	/**
	 * Tracks a step of a funnel. Call this method in the part of the app you want to track.
	 *
	 * @param step The &quot;step&quot; you are in within the funnel of interest.
	 * @return false if Garbevan is not available.
	 */
	public static final boolean trackFunnel(String step) {
		// false covers both a missing controller and a false result from the controller.
		return getController() == null ? false : getController().trackFunnel(step);
	}
}
