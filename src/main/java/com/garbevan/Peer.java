package com.garbevan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * ゲーム内でキャッシュするピア情報
 *
 */
public abstract class Peer implements Serializable {

	/**
	 * Subclasses inherit this serialized form. Changing or adding fields affects compatibility
	 * with previously serialized peers.
	 */
	private static final long serialVersionUID = 1L;

	/** ピアのユーザ情報 */
	private User user;
	/** オーナーフラグ */
	private boolean isOwner;
	/** 入室順のインデックス */
	private int joinedNumber;
	/** Unixタイムとの差分 */
	private long subDeviceTime;
	/**  ゲームスレッドからのパケット更新タイムスタンプ */
	private long packetTimeStamp;
	/**  ゲーム Joinしたピアか再接続中のピアかどうかのフラグ */
	private boolean isConnecting;
	/**  リマッチのためにパケットを受け取ろうとしているかのフラグ */
	private boolean isTryRematch;
	/**  リマッチのために再接続リクエストが届いているかのフラグ */
	private boolean hasReceivedRematchMessage;
	/** pingパケットを受け取るためのハッシュ. */
	private HashMap<Integer, Long> received_packets_for_rtt = new HashMap<Integer, Long>();
	/** RTTのリスト */
	private ArrayList<Long> saved_rtts = new ArrayList<Long>();
	/** NTPタイムのハッシュ */
	private HashMap<Integer, Long> saved_NTPTimeStamps = new HashMap<Integer, Long>();
	/** syncハッシュ */
	private HashMap<String, String> syncPackets = new HashMap<String, String>();
	/** 自分と相手の回線速度のレベル 0は低速 */
	private int speedLevel;

	/**
	 * A public, mutable field outside the fluent setters; it holds a millisecond value.
	 */
	public long previousTimeMillis = 0;
	/**
	 * ユーザデータを設定する
	 * @param _user ユーザデータ
	 * @return Peer 自インスタンス参照
	 */
	public Peer setUser(User _user) {
		user = _user;
		return this;
	}

	/**
	 * 自分がオーナーか否かをセット
	 * @param _is オーナー真偽値
	 * @return Peer 自インスタンス参照
	 */
	public Peer setIsOwer(boolean _is) {
		isOwner = _is;
		return this;
	}

	/**
	 * 入室インデックスのセット
	 * @param _num 入室順インデックス
	 * @return Peer 自インスタンス参照
	 */
	public Peer setJoinedNumber(int _num) {
		joinedNumber = _num;
		return this;
	}

	/**
	 * Unix時間との差分のセット
	 * @param _time Unix時間との差分
	 * @return Peer 自インスタンス参照
	 */
	public Peer setSubDeviceTime(long _time) {
		subDeviceTime = _time;
		return this;
	}

	/**
	 *  ゲームスレッドからのパケット更新タイムスタンプをセット
	 *  @param _time ミリ秒
	 * @return Peer 自インスタンス参照
	 */
	public Peer setPacketTimeStamp(long _time) {
		packetTimeStamp = _time;
		return this;
	}

	/**
	 *  ゲーム Joinしたピアか再接続中のピアか
	 * @param _is
	 * @return
	 */
	public Peer setIsConnecting(boolean _is) {
		isConnecting = _is;
		return this;
	}

	/**
	 *  リマッチのためにパケットを受け取ろうとしているか
	 * @param _is
	 * @return
	 */
	public Peer setIsTryRematch(boolean _is) {
		isTryRematch = _is;
		return this;
	}

	/**
	 *  リマッチのために再接続リクエストが届いているかのフラグ
	 * @param _is
	 * @return
	 */
	public Peer setHasReceivedRematchMessage(boolean _is) {
		hasReceivedRematchMessage = _is;
		return this;
	}

	/**
	 * pingパケットを受け取るためのハッシュ
	 * @param _key
	 * @param _value
	 * @return
	 */
	public Peer setReceivedPacketsForRtt(Integer _key, Long _value) {
		// The map is recreated if it is null. The other collection setters do the same, but
		// setSavedRtts() does not.
		if (received_packets_for_rtt == null)
			received_packets_for_rtt = new HashMap<Integer, Long>();
		received_packets_for_rtt.put(_key, _value);
		return this;
	}

	/**
	 * RTTを追加
	 * @param _rtts
	 * @return
	 */
	public Peer setSavedRtts(long _rtts) {
		// Appends rather than replaces, so the list grows by one per measured RTT until a caller
		// clears it through getSavedRtts().
		saved_rtts.add(_rtts);
		return this;
	}

	/**
	 * NTPタイムのセット
	 * @param _key
	 * @param _value
	 * @return
	 */
	public Peer setSavedNTTPTimeStamps(Integer _key, long _value) {
		// Keys are packet numbers, mirroring received_packets_for_rtt.
		if (saved_NTPTimeStamps == null)
			saved_NTPTimeStamps = new HashMap<Integer, Long>();
		saved_NTPTimeStamps.put(_key, _value);
		return this;
	}

	/**
	 * syncハッシュ
	 * @param _key
	 * @param _value
	 * @return
	 */
	public Peer setSyncPackets(String _key, String _value) {
		// A repeated key overwrites the earlier sync value.
		if (syncPackets == null)
			syncPackets = new HashMap<String, String>();
		syncPackets.put(_key, _value);
		return this;
	}

	/**
	 * 自分と相手の回線速度のレベルセット
	 * @param _level 0は低速
	 * @return Peer 自インスタンス参照
	 */
	public Peer setSpeedLevel(int _level) {
		speedLevel = _level;
		return this;
	}

	/**
	 * ユーザデータを取得する
	 * @return User ユーザデータ
	 */
	public User getUser() {
		return user;
	}

	/**
	 * オーナーか否かを取得する
	 * @return boolean 真偽値
	 */
	public boolean isOwner() {
		return isOwner;
	}

	/**
	 * 入室インデックス
	 * @return 入室順
	 */
	public int getJoinedNumber() {
		return joinedNumber;
	}

	/**
	 * Unix時間との差分
	 * @return Unix時間との差分
	 */
	public long getSubDeviceTime() {
		return subDeviceTime;
	}

	/**
	 *  ゲームスレッドからのパケット更新タイムスタンプを取得
	 *  @return ミリ秒
	 */
	public long getPacketTimeStamp() {
		return packetTimeStamp;
	}

	/**
	 *  ゲーム Joinしたピアか再接続中のピアかどうかを取得
	 */
	public boolean isConnecting() {
		return isConnecting;
	}

	/**
	 *  リマッチのためにパケットを受け取ろうとしているか
	 * @return
	 */
	public boolean isTryRematch() {
		return isTryRematch;
	}

	/**
	 *  リマッチのために再接続リクエストが届いているか
	 * @return
	 */
	public boolean hasReceivedRematchMessage() {
		return hasReceivedRematchMessage;
	}

	/**
	 * pingパケットを受け取るためのハッシュを取得
	 * @return
	 */
	public HashMap<Integer, Long> getReceivedPacketsForRtt() {
		// Returns the live map, not a copy, so callers can change peer state directly.
		return received_packets_for_rtt;
	}

	/**
	 * RTTのリストを取得
	 * @return
	 */
	public ArrayList<Long> getSavedRtts() {
		// Live list; edits by callers affect later RTT readings.
		return saved_rtts;
	}

	/**
	 * NTPタイムを取得
	 * @return
	 */
	public HashMap<Integer, Long> getSavedNTPTimeStamps() {
		return saved_NTPTimeStamps;
	}

	/**
	 * syncハッシュを取得
	 * @return
	 */
	public HashMap<String, String> getSyncPackets() {
		return syncPackets;
	}

	/**
	 * 0は低速
	 * @return
	 */
	public int getSpeedLevel() {
		return speedLevel;
	}

	/**
	 * 文字列表現を取得する
	 * @return 文字列
	 */
	@Override
	public String toString() {
		// Builds JSON-like key/value fragments without surrounding braces. A peer with no user
		// throws a NullPointerException here.
		return String.format("\"Address\":\"%s\",\"Type\":\"%s\",\"User\":\"%s\"",
						toStringAddress(), isOwner ? "Owner" : "Common", user.toString()).toString();
	}

	/**
	 * アドレスの情報文字列表現
	 * @return アドレス情報の文字列表現
	 */
	public abstract String toStringAddress();

}
