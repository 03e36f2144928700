/*
 * Holds a game's listing details together with the player's grade and achievement progress for
 * that game. The JSON constructor fills it through updateFieldsFromJSONObject: a missing key keeps
 * the current value, and an array that is present replaces the matching list.
 * updateFieldsFromInstall then adds grade and achievement status from an Install. The copy
 * constructor builds new lists and arrays and new Feature, User and VersionModel objects, so the
 * copy does not share those containers with the source. toJSONObject writes most listing fields
 * back under the same keys the reader uses.
 */
package com.garbevan;

import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.api.networklmpl.http.models.VersionModel;
import com.garbevan.api.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Game implements JSONSerializable {
	private String gameId;
	private String gameTitle;
	private String description;
	private String iconUrl;
	private boolean gradeEnabled;
	private String gradeName;
	private String gradePoint;
	private List<Feature> features;
	private String marketURL;
	private String manifestURL;
	private String backgroundImageURL;
	private String[] screenshotUrls;
	private boolean hasDeveloper;
	private String developerName;
	private String price;
	private List<User> followees;
	private VersionModel currentVersion;
	private int achievementPoint;
	private int achievementTotal;

	/**
	 * Starts as an empty string and is replaced by the value of current_version whenever the JSON
	 * carries one.
	 */
	private String version  = "";
	private String os;
	
	@Deprecated
	public Game() {
	}
	
	/**
	 * Deep copy of the containers. A null features, screenshotUrls, followees or currentVersion in
	 * the source stays null in the copy.
	 */
	public Game(Game model) {
		this.gameId             = model.gameId;
		this.gameTitle          = model.gameTitle;
		this.description        = model.description;
		this.iconUrl            = model.iconUrl;
		this.gradeEnabled       = model.gradeEnabled;
        this.gradeName          = model.gradeName;
        this.gradePoint         = model.gradePoint;
        this.version            = model.version;
        if (model.features != null) {
            this.features           = new ArrayList<Feature>(model.features.size());
            for (Feature feature : model.features) {
                this.features.add(new Feature(feature));
            }
        }
        this.marketURL          = model.marketURL;
        this.manifestURL        = model.manifestURL;
        this.backgroundImageURL = model.backgroundImageURL;
        
        if (model.screenshotUrls != null) {
        	this.screenshotUrls = new String[model.screenshotUrls.length];
        	System.arraycopy(model.screenshotUrls, 0, this.screenshotUrls, 0, model.screenshotUrls.length);
        }
        
        this.os                 = model.os;
        this.hasDeveloper       = model.hasDeveloper;
        this.developerName      = model.developerName;
        this.price				= model.price;
        if (model.followees != null) {
        	this.followees			= new ArrayList<User>(model.followees.size());
        	for (User user : model.followees) {
        		this.followees.add(new User(user));
        	}
        }
        if (model.currentVersion != null) {
        	this.currentVersion     = new VersionModel(model.currentVersion);        	
        }
		this.achievementPoint   = model.achievementPoint;
		this.achievementTotal   = model.achievementTotal;
	}
	
	/**
	 * Every field starts at its default, so keys missing from the JSON leave null, false or 0, and
	 * version stays "".
	 */
	public Game(JSONObject value) {
		updateFieldsFromJSONObject(value);
	}
	
	public String getGameId() {
		return gameId;
	}
	
	public String getGameTitle() {
		return gameTitle;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getIconUrl() {
		return iconUrl;
	}
	
	public boolean isGradeEnabled() {
		return gradeEnabled;
	}
	
	public String getGradeName() {
		return gradeName;
	}
	
	public String getGradePoint() {
		return gradePoint;
	}
	
	public String getVersion() {
		return version;
	}
	
	public List<Feature> getFeatures() {
		// Returns the stored list itself, so changes the caller makes to it show up here.
		return features;
	}
	
	public String getMarketURL() {
		return marketURL;
	}
	
	public String getManifestUrl() {
		return manifestURL;
	}
	
	public String getBackgroundImageUrl() {
		return backgroundImageURL;
	}
	
	
	public String[] getScreenshotUrls() {
		return screenshotUrls;
	}
	
	public String getOS() {
		return os;
	}

	public boolean getHasDeveloper() {
		return hasDeveloper;
	}
	
	public String getDeveloperName() {
		return developerName;
	}
	
	public String getPrice() {
		return price;
	}
	
	public List<User> getFollowees() {
		return followees;
	}
	
	public int getAchievementPoint() {
		return achievementPoint;
	}
	public int getAchievementTotal() {
		return achievementTotal;
	}
	
	
	
	public void setGameId(String gameId) {
		this.gameId = gameId;
	}
	
	public void setGameTitle(String gameTitle) {
		this.gameTitle = gameTitle;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public void setMarketURL(String marketURL) {
		this.marketURL = marketURL;
	}
	
	public void setManifestURL(String manifestURL) {
		this.manifestURL = manifestURL;
	}
	
	public void setFollowees(List<User> followees) {
		// Stores the caller's list itself, not a copy.
		this.followees = followees;
	}
	
	public void setGradeEnabled(boolean gradeEnabled) {
		this.gradeEnabled = gradeEnabled;
	}
	
	public void setFeatures(List<Feature> features) {
		this.features = features;
	}
	
	

	
	private void updateFieldsFromJSONObject(JSONObject value) {
		this.gameId             = JSONUtil.optString(value, "id"                   , gameId);
		this.gameTitle          = JSONUtil.optString(value, "name"                 , gameTitle);
		this.description        = JSONUtil.optString(value, "description"          , description);
		this.iconUrl            = JSONUtil.optString(value, "icon_url"             , iconUrl);
		// When current_version is present, both currentVersion and version are replaced; when it
		// is absent, both keep their earlier values.
		JSONObject current_version = value.optJSONObject("current_version");
		if (current_version != null) {
			this.currentVersion = new VersionModel(current_version);
			this.version = this.currentVersion.value;
		}		
		this.marketURL          = JSONUtil.optString(value, "market_url"           , marketURL);
		this.manifestURL        = JSONUtil.optString(value, "manifest_url"         , manifestURL);
		this.backgroundImageURL = JSONUtil.optString(value, "background_image_url" , backgroundImageURL);
		this.os                 = JSONUtil.optString(value, "os"                   , os);
		JSONObject developer = value.optJSONObject("developer");
		// A developer object sets hasDeveloper to true even when it has no name. This method never
		// sets it back to false.
		if (developer != null) {
			this.hasDeveloper = true;
			this.developerName = JSONUtil.optString(developer, "name", developerName);			
		}
		this.price              = JSONUtil.optString(value, "price"                , price);
		
		JSONArray json_screenshot_urls = value.optJSONArray("screenshot_urls");
		// Each slot is read with null as the fallback, so the array always matches the JSON length
		// even when an entry is not usable.
		if (json_screenshot_urls != null) {
			int length = json_screenshot_urls.length();
			screenshotUrls = new String[length];
			for (int index = 0; index < length; index++) {
				screenshotUrls[index] = JSONUtil.optString(json_screenshot_urls, index, null);
			}			
		}

		JSONArray json_followees = value.optJSONArray("followees");
		// Entries that are not objects, or that make UserModel throw, are skipped. The list can
		// therefore be shorter than the JSON array.
		if (json_followees != null) {
			int length = json_followees.length();
			followees = new ArrayList<User>(length);
			for (int index = 0; index < length; index++) {
				JSONObject object = json_followees.optJSONObject(index);
				if (object != null) {
					try {
						followees.add(new User(new UserModel(object)));						
					} catch (JSONException error) {
						error.printStackTrace();
					}
				}
			}
		}
		
		JSONArray json_features = value.optJSONArray("features");
		// This early return leaves the method when features is missing, so any field read placed
		// after this point would be skipped in that case; features is read last for that reason.
		if (json_features == null)
			return;
		
		int length = json_features.length();
		features = new ArrayList<Feature>(length);
		for (int index = 0; index < length; index++) {
			JSONObject object = json_features.optJSONObject(index);
			if (object != null) {
				features.add(new Feature(object));
			}
		}
	}	
	
	/**
	 * gradePoint is stored as text, for example 42 becomes "42". gradeName is replaced only when
	 * the install carries a Grade. Without grade status, gradeEnabled turns false but the old
	 * point and name remain. Achievement numbers change only when the install has achievement
	 * status.
	 */
	public void updateFieldsFromInstall(Install installModel) {		
		// for Grade
		if (installModel.hasGradeStatus()) {
			gradePoint      = String.valueOf(installModel.getGradePoint());
            Grade gradeModel = installModel.getGrade();
            if (gradeModel != null) {
            	gradeName = gradeModel.getName();
            }
			gradeEnabled    = true;
		}
		else {
			gradeEnabled  = false;			
		}
		
		// for Achievement		
		if (installModel.hasAchievementStatus()) {
			achievementPoint = installModel.getAchievementPoint();
			achievementTotal = installModel.getAchievementTotal();
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject hash = new JSONObject();		
		try {
			hash.put("id", gameId);
			hash.put("name", gameTitle);
			hash.put("icon_url", iconUrl);
			hash.put("description", description);
			hash.put("market_url", marketURL);
			hash.put("manifest_url", manifestURL);
			hash.put("background_image_url", backgroundImageURL);
			
			if (currentVersion != null) {
				JSONObject version = new JSONObject();
				version.put("name", currentVersion.name);
				version.put("value", currentVersion.value);				
				version.put("is_current", currentVersion.isCurrent);				
				hash.put("current_version", version);
			}
			JSONArray screenshotUrlsJson = new JSONArray();
			if (screenshotUrls != null) {
				for (String url : screenshotUrls) {
					screenshotUrlsJson.put(url);
				}
			}
			hash.put("screenshot_urls", screenshotUrlsJson);
			hash.put("os", os);
			if (developerName != null) {
				JSONObject developer = new JSONObject();
				developer.put("name", developerName);
				hash.put("developer", developer);
			}			
			if (features != null) {
				JSONArray featuresJson = new JSONArray();
				for (int i = 0; i < features.size(); i++){
					Feature feature = features.get(i);
					// This local JSONObject shadows the features field, so inside the loop the
					// name refers to the entry being built, not the list.
					JSONObject features = new JSONObject();
					features.put("key", feature.getKey());
					features.put("min_version", feature.getMinVersion());
					features.put("max_version", feature.getMaxVersion());
					featuresJson.put(features);
				}
				hash.put("features", featuresJson);
			}
			hash.put("price", price);
			JSONArray followeesArray = new JSONArray();
			if (followees != null && followees.size() > 0) {
				for (int i = 0; i < followees.size(); i++){
					User user = followees.get(i);
					followeesArray.put(user.toJSONObject());
				}
			}
			hash.put("followees", followeesArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return hash;
	}
}
