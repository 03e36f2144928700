/*
 * Wraps a membership record from the HTTP model, turning its nested user model into a User and
 * keeping its id and IP string.
 */
package com.garbevan;

import com.garbevan.api.networklmpl.http.models.MembershipModel;

public class Membership {

	private String id;
	private User user;
	private String ipAddress;

	public Membership(MembershipModel model) {
		this.id = model.id;
		this.user = new User(model.user);
		this.ipAddress = model.ip;
	}

	public String getId() {
		return this.id;
	}

	public User getUser() {
		return this.user;
	}

	public String getIp() {
		return this.ipAddress;
	}

}
