/*
 * Drives a Twitter account through username-and-password sign-in (xAuth client_auth mode),
 * verification, linking to and unlinking from the Garbevan user, posting a status and importing
 * the friend graph. The token pair is kept in instance fields set by login, link or verifyToken.
 * verifyAccount, say and importGraph sign their requests with that pair, so one of those setters
 * must have succeeded first. importGraph also needs userId and screenName, which only
 * verifyAccount fills in. Results come back asynchronously through TwitterManagerListener
 * callbacks. link chains the token exchange, account verification and the server-side social link,
 * then updates and persists the current user.
 */
package com.garbevan.api.manager;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.User;
import com.garbevan.api.networklmpl.http.models.TokensModel;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.api.tasks.SocialTokensTask;
import com.garbevan.api.tasks.SocialUnlinkTask;
import com.garbevan.api.tasks.TwitterAccessTokenTask;
import com.garbevan.api.tasks.TwitterFriendsIdsTask;
import com.garbevan.api.tasks.TwitterSayTask;
import com.garbevan.api.tasks.TwitterVerifyTask;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.api.util.Preferences;
import com.garbevan.api.util.ValidationUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterManager {
	
	/**
	 * Set by login, link or verifyToken, and read by every request signed after that.
	 */
	private String accessToken;
	private String tokenSecret; 
	private static final String X_AUTH_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String X_AUTH_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	/**
	 * Written only from a successful verify response; until then importGraph sends 0 and a null
	 * screen name.
	 */
	private int userId;
	private String screenName;
	
	/**
	 * Returns null when username or password fails validation, and reports that failure only if a
	 * listener was passed. Otherwise the returned task is already executing.
	 */
	public final TwitterAccessTokenTask login(String username, String password, 
											  final TwitterManagerListener twitterManagerListener) {
		TwitterAccessTokenTask task = null;
		if (ValidationUtil.hasInvalidParams(null, username, password)) {
			if (twitterManagerListener != null) {
				twitterManagerListener.onFailure(new GarbevanError(null, -1, 
						"invalid_param", 
						"invalid_param", 
						"invalid_param"));
			}
		} else {
			List<BasicNameValuePair> optionParams = new ArrayList<BasicNameValuePair>();
			optionParams.add(new BasicNameValuePair("x_auth_username", username));
			optionParams.add(new BasicNameValuePair("x_auth_password", password));
			// client_auth mode asks the token endpoint to exchange the username and password
			// directly for an access token pair.
			optionParams.add(new BasicNameValuePair("x_auth_mode", "client_auth"));
			task = (TwitterAccessTokenTask) new TwitterAccessTokenTask(X_AUTH_CONSUMER_KEY, X_AUTH_CONSUMER_SECRET) {

				@Override
				protected void onPostExecute(Exception e) {
					twitterManagerListener.onException(e);
				}

				@Override
				protected void onPostHttpExecute(TwitterAccessToken result) {
					if(result == null) {
						twitterManagerListener.onFailure(new GarbevanError(null, -1, "invalid_parameter", "twitter_signin_error", "Can't sing in to Twitter"));
					} else {
						// Stored on this manager so later verify, say and importGraph calls sign
						// with this pair.
						accessToken = result.oAuthToken;
						tokenSecret = result.oAuthTokenSecret;
						twitterManagerListener.onTwitterLoginSuccess(accessToken, tokenSecret);
					}
				}
				
			}.execute(optionParams);
		}
		return task;
	}
	
	/**
	 * Asks Twitter for the account behind the held token pair. On success it records the id and
	 * screen name for importGraph, then calls onTwitterVerifySuccess and then onComplete. An
	 * exception goes to onException without onComplete.
	 */
	private final void verifyAccount(final TwitterManagerListener listener) {
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// skip_status asks Twitter to leave the latest tweet out of the account response.
		params.add(new BasicNameValuePair("skip_status", "true"));
	
		new TwitterVerifyTask(X_AUTH_CONSUMER_KEY, X_AUTH_CONSUMER_SECRET, accessToken, tokenSecret) {

			@Override
			protected void onPostExecute(int id, String userName, String screenName, String iconUrl, JSONObject result) {
				
				TwitterManager.this.userId = id;
				TwitterManager.this.screenName = screenName;
				
				listener.onTwitterVerifySuccess(id, screenName, iconUrl, true, result);
				listener.onComplete();
				
			}

			@Override
			protected void onPostExecute(Exception e) {
				e.printStackTrace();
				listener.onException(e);
			}

		}.execute(params);
		
	}

	/**
	 * Makes the same token exchange as login, plus an import flag, and then runs a chain: verify
	 * the account, link it on the server, update the current user. Each step runs inside the
	 * previous step's success callback, so a failure at any step stops the chain there.
	 */
	public final TwitterAccessTokenTask link(String username, String password, final TwitterManagerListener listener) {
		
		TwitterAccessTokenTask task = null;
		
		if (ValidationUtil.hasInvalidParams(null, username, password)) {
			if (listener != null) {
				listener.onFailure(new GarbevanError(null, -1, 
						"invalid_param", 
						"invalid_param", 
						"invalid_param"));
			}
		} else {
			
			List<BasicNameValuePair> optionParams = new ArrayList<BasicNameValuePair>();
			optionParams.add(new BasicNameValuePair("x_auth_username", username));
			optionParams.add(new BasicNameValuePair("x_auth_password", password));
			optionParams.add(new BasicNameValuePair("x_auth_mode", "client_auth"));
			optionParams.add(new BasicNameValuePair("import", String.valueOf(true)));
						
			task = (TwitterAccessTokenTask) new TwitterAccessTokenTask(X_AUTH_CONSUMER_KEY, X_AUTH_CONSUMER_SECRET) {

				@Override
				protected void onPostExecute(Exception e) {
					listener.onException(e);
				}

				@Override
				protected void onPostHttpExecute(TwitterAccessToken result) {
					
					if(result == null) {
						listener.onFailure(new GarbevanError(null, -1, "invalid_parameter", "twitter_signin_error", "Can't sing in to Twitter"));
						// Unlike login, the null-result path here also signals onComplete.
						listener.onComplete();
					} else {
						
						accessToken = result.oAuthToken;
						tokenSecret = result.oAuthTokenSecret;
						
						// Verification runs with the token pair stored just above, and its success
						// callback is what starts the server-side link.
						verifyAccount(new NullTwitterManagerListener(listener) {

							@Override
							public void onTwitterVerifySuccess(final int id, final String twitterAccount,
									final String iconUrl, final boolean isLinkTwitter, JSONObject result) {
								
								final GarbevanController garbevan = GarbevanController.getInstance();
								
								// Sends the same pair to the server's "twitter" link call.
								garbevan.getSocialServiceManager().link("twitter", accessToken, tokenSecret, true, new NullSocialServiceManagerListener(delegate) {

									@Override
									public void onLinkSuccess(UserModel userModel) {
										
										User currentUser = garbevan.getCurrentUser();
										// Server fields are copied first and the Twitter id, name
										// and icon from verification are set after them, so the
										// saved and announced user carries the verified Twitter
										// status.
										currentUser.updateFieldsFromUserModel(userModel);
										currentUser.setTwitterStatus(id, twitterAccount, iconUrl);
										
										garbevan.saveCurrentUserIcon();
										Preferences.saveCurrentUserData(garbevan.getAppContext(), currentUser);
										garbevan.getGarbevanListener().onTwitterLinkChange();
										((TwitterManagerListener)delegate).onTwitterLinkSuccess(id, twitterAccount, iconUrl, isLinkTwitter, userModel);
										delegateOnComplete();
										
									}
									
								});
								
							}
							
						});
							
					}
					
				}
				
			}.execute(optionParams);
			
		}
		
		return task;
	}

	/**
	 * Only the Garbevan-side link is removed; the held Twitter tokens stay in this object.
	 */
	public final SocialUnlinkTask unlink(final TwitterManagerListener twitterManagerListener) {
		
		final GarbevanController garbevan = GarbevanController.getInstance();
		SocialUnlinkTask task = garbevan.getSocialServiceManager().unlink("twitter", new NullSocialServiceManagerListener(twitterManagerListener) {

			@Override
			public void onUnlinkSuccess(UserModel userModel) {
				
				// On success the current user drops its Twitter status and is saved to
				// preferences. The app-wide listener hears of the link change before the caller's
				// own callback runs.
				User currentUser = garbevan.getCurrentUser();
				currentUser.updateFieldsFromUserModel(userModel);
				currentUser.resetTwitterStatus();
				
				garbevan.saveCurrentUserIcon();
				Preferences.saveCurrentUserData(garbevan.getAppContext(), currentUser);
				garbevan.getGarbevanListener().onTwitterLinkChange();
				twitterManagerListener.onTwitterUnlinkSuccess(userModel);
				
			}
			
		});
		
		return task;
		
	}
	
	/**
	 * Fetches the server's stored social tokens using the game secret. If a "twitter" entry
	 * exists, that pair is verified against Twitter; if it is absent, the caller gets a not_linked
	 * failure.
	 */
	public SocialTokensTask verify(SocialServiceManager socialServiceManager,
			final TwitterManagerListener twitterManagerListener) {
		
		return socialServiceManager.tokens(GarbevanController.getInstance().getConfig().getGameSecret(), new NullSocialServiceManagerListener(twitterManagerListener) {
			
			@Override
			public void onTokensSuccess(TokensModel tokensModel) {
				
				final TokensModel.Token token = tokensModel.tokens.get("twitter");
				if (token != null) {
					verifyToken(token, ((TwitterManagerListener)delegate));
				} else {
					((TwitterManagerListener)delegate).onFailure(new GarbevanError(null, -1, 
							"not_linked", "not_linked", "Not linked with Twitter"));
				}
				
			}
			
		});
		
	}

	/**
	 * Throws IllegalArgumentException when either argument is null. Otherwise it replaces the held
	 * pair before verifying, so later calls use the new pair even if verification then fails.
	 */
	public void verifyToken(TokensModel.Token token, TwitterManagerListener twitterManagerListener) throws IllegalArgumentException {
		
		if (token == null || twitterManagerListener == null) {
			throw new IllegalArgumentException();
		}
		
		accessToken = token.getAccessToken();
		this.tokenSecret = token.getSecret();
		verifyAccount(twitterManagerListener);
		
	}
	
	public final TwitterSayTask say(String comment, TwitterManagerListener listener) {
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("status", comment));
		// trim_user asks Twitter to return only the author's id in the posted-status response
		// instead of the full user object.
		params.add(new BasicNameValuePair("trim_user", "true"));

		return (TwitterSayTask) (new TwitterSayTask(listener, X_AUTH_CONSUMER_KEY, X_AUTH_CONSUMER_SECRET, this.accessToken, this.tokenSecret)).execute(params);
	}
	
	/**
	 * Fetches the friend ids of the verified account, finds the Garbevan users matching them, and
	 * then follows those not yet followed, one at a time.
	 */
	public TwitterFriendsIdsTask importGraph(final TwitterManagerListener twitterManagerListener) {
	
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("user_id", Integer.toString(userId)));
		params.add(new BasicNameValuePair("screen_name", screenName));
		
		return (TwitterFriendsIdsTask) new TwitterFriendsIdsTask(X_AUTH_CONSUMER_KEY, X_AUTH_CONSUMER_SECRET, this.accessToken, this.tokenSecret) {

			@Override
			protected void onPostExecute(Exception e) {
				twitterManagerListener.onException(e);
			}

			@Override
			protected void onPostHttpExecute(JSONArray result) {
				
				final UserManager userManager = GarbevanController.getInstance().getUserManager();
				userManager.findBySocial("twitter", JSONUtil.asStringList(result), new NullUserManagerListener(twitterManagerListener) {

					// Holds the users still to follow. Each successful follow re-enters the filter
					// with this list, which drives the next follow.
					private List<User> mCandidates;

					@Override
					public void onUserFollowSuccess() {
						onUserFindBySocialSuccess(mCandidates);
					}

					@Override
					public void onUserFindBySocialSuccess(List<User> users) {
						mCandidates = users;
						
						// keep only users not yet followed
						Iterator<User> i = users.iterator();
						while(i.hasNext()) {
							User user = i.next();
							if (user == null || user.isFollowing()) {
								i.remove();
							}
						}
						
						// Example with unfollowed candidates [a, b]: a is removed and followed,
						// and its success re-runs this with [b]. Then b is followed, and the next
						// run sees an empty list and reports success.
						if (users.size() == 0) {
							twitterManagerListener.onTwitterImportGraphSuccess();
							delegateOnComplete();
						} else {
							String name = users.get(0).getUsername();
							// Removed before the follow call so the next round does not follow the
							// same user again.
							users.remove(0);
							userManager.follow(name, this);
						}
						
					}
					
				});
				
			}

		}.execute(params);

	}

	/**
	 * Null until a token pair has been set on this manager.
	 */
	public String getAccessToken() {
		return this.accessToken;
	}
	
	public String getSecret() {
		return this.tokenSecret;
	}
	
}
