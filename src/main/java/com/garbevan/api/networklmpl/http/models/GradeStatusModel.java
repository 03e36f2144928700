/*
 * Reads a point total and, when the grade key is present and non-null, a nested Grade built from
 * that object; otherwise grade stays null.
 */
package com.garbevan.api.networklmpl.http.models;

import com.garbevan.Grade;

import org.json.JSONException;
import org.json.JSONObject;

public class GradeStatusModel {
	public int grade_point = 0;
	public Grade grade = null;
	
	public GradeStatusModel ( JSONObject json) throws JSONException {
		this.grade_point = json.optInt("grade_point", 0);
		if(json.has("grade") && !json.isNull("grade"))
			this.grade = new Grade(json.getJSONObject("grade"));
	}
}
