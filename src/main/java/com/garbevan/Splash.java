package com.garbevan;

import com.garbevan.api.networklmpl.http.models.SplashModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A splash (announcement) shown between start_at and end_at, at most display_limit times. The
 * times are ISO 8601 with a zone, e.g. "2012-04-01T09:00:00+09:00" or "2012-04-01T00:00:00Z".
 */
public class Splash implements JSONSerializable {

	/**
	 * XXX reads both "Z" and "+09:00" offsets; a time with fractional seconds does not parse.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

	private int mSplashId;
	private int mGameId;
	private String mStartAt;
	private String mEndAt;
	private String mImageUrl;
	private String mLinkUrl;
	private String mText;
	private boolean mIsDebug;
	private boolean mIsSubmarine;
	/**
	 * 0 or less means no limit.
	 */
	private int mDisplayLimit;
	/**
	 * Not part of SplashModel; starts at 0 and survives restarts only through toJSONObject and
	 * Preferences.
	 */
	private int mDisplayCount;

	public Splash(SplashModel model) {
		this.mSplashId = model.id;
		this.mGameId = model.game_id;
		this.mStartAt = model.start_at;
		this.mEndAt = model.end_at;
		this.mImageUrl = model.image_url;
		this.mLinkUrl = model.link_url;
		this.mText = model.text;
		this.mIsDebug = model.is_debug;
		this.mIsSubmarine = model.is_submarine;
		this.mDisplayLimit = model.display_limit;
	}

	public static List<Splash> modelsToList(List<SplashModel> models) {
		List<Splash> splashes = new ArrayList<Splash>();
		if (models != null) {
			for (SplashModel model : models) {
				splashes.add(new Splash(model));
			}
		}
		return splashes;
	}

	public int getSplashId() {
		return mSplashId;
	}

	public int getDisplayCount() {
		return mDisplayCount;
	}

	public void setDisplayCount(int displayCount) {
		this.mDisplayCount = displayCount;
	}

	public void incrementDisplayCount() {
		// No cap at the limit; isActiveAtTime does the comparison.
		this.mDisplayCount++;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public String getLinkUrl() {
		return mLinkUrl;
	}

	public String getStartAt() {
		return mStartAt;
	}

	public String getText() {
		return mText;
	}

	public boolean isSubmarine() {
		return mIsSubmarine;
	}

	/**
	 * A missing or unreadable start_at gives the epoch, i.e. the splash counts as already started.
	 */
	public Date getStartAtToDate() {
		Date date = parseDate(mStartAt);
		// Epoch 0 makes any time after it count as started.
		return date != null ? date : new Date(0);
	}

	/**
	 * @param time UTC epoch milliseconds (TimeUtil.getUTC())
	 * @return true when started, not yet ended and not shown display_limit times
	 */
	public boolean isActiveAtTime(long time) {
		// Start is inclusive. Display limit 3 with count 3 is inactive; limit 0 ignores the count.
		return getStartAtToDate().getTime() <= time && !isExpiredAtTime(time)
				&& (mDisplayLimit <= 0 || mDisplayCount < mDisplayLimit);
	}

	/**
	 * @param time UTC epoch milliseconds
	 * @return true when end_at is at or before time; a missing end_at never expires
	 */
	public boolean isExpiredAtTime(long time) {
		Date end = parseDate(mEndAt);
		// Expired at exactly end_at; an unreadable end_at also never expires.
		return end != null && end.getTime() <= time;
	}

	private static Date parseDate(String value) {
		if (value == null) return null;
		try {
			// A new formatter per call, since SimpleDateFormat is not thread-safe and must not be
			// shared.
			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
			// Only the default zone; an offset in the text takes precedence.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.parse(value);
		} catch (ParseException e) {
			e.printStackTrace();
			// Callers treat null as "no date": start becomes the epoch, end never expires.
			return null;
		}
	}

	/**
	 * Written with SplashModel's keys plus "display_count", as Preferences stores it.
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject hash = new JSONObject();
		try {
			hash.put("id", mSplashId);
			hash.put("game_id", mGameId);
			hash.put("start_at", mStartAt);
			hash.put("end_at", mEndAt);
			hash.put("image_url", mImageUrl);
			hash.put("link_url", mLinkUrl);
			hash.put("text", mText);
			hash.put("is_debug", mIsDebug);
			hash.put("is_submarine", mIsSubmarine);
			hash.put("display_limit", mDisplayLimit);
			hash.put("display_count", mDisplayCount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return hash;
	}

	@Override
	public String toString() {
		return "Splash id:" + mSplashId + " start_at:" + mStartAt + " end_at:" + mEndAt + " submarine:" + mIsSubmarine;
	}
}
