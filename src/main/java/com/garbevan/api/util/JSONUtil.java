/*
 * Helpers for the API's JSON: status checks, a "do" request object, a user's JSON form, recursive
 * conversion of HashMap trees into JSONObject, and string readers with fallbacks. JSON errors are
 * printed and the partly built object returned instead of being thrown.
 */
package com.garbevan.api.util;

import com.garbevan.User;

import java.util.AbstractList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	
	public static boolean isMaintenance(JSONObject json) {
		// A missing "status" defaults to "error", so both checks return false for it.
		return json.optString("status", "error").equals("maintenance");
	}
	public static boolean isStatusOK(JSONObject json) {
		return json.optString("status", "error").equals("ok");
	}
	
	public static JSONObject buildDoJSONObject(String join) 
			throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("do", join);
		jsonObject.put("status", "ok");
		return jsonObject;
	}
	
	/**
	 * @return JSONObject of user object, with the given data under "extra".
	 * @param user
	 * @param data
	 */
	public static JSONObject getUserJson(User user, String data) {
		JSONObject json = getUserJson(user);
		try {
			json.put("extra", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return json;
	}
	
	/**
	 * @return JSONObject of user object.
	 * @param user
	 */
	public static JSONObject getUserJson(User user) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put( "username", user.getUsername() );
			json.put( "id", user.getUserId() );
			json.put( "country", user.getCountryCode() );
			json.put( "icon_url", user.getIconUrl() );
			json.put( "is_guest", user.isGuest() );
			json.put( "is_secured", user.isSecured() );
			// Always written as false here.
			json.put( "is_following", false);

			// "enrollment" is always present, empty when the user has no grade and zero
			// achievements.
			JSONObject installJson = new JSONObject();
			// The grade point is written twice, once in grade_status and once inside the nested
			// grade object.
			if (user.isGradeEnabled()) {
				JSONObject gradeJson = new JSONObject();
				gradeJson.put( "id", user.getGradeId() );
				gradeJson.put( "name", user.getGradeName() );
				gradeJson.put( "point", user.getGradePoint() );

				JSONObject gradeStatusJson = new JSONObject();
				gradeStatusJson.put( "grade_point", user.getGradePoint() );
				gradeStatusJson.put( "grade", gradeJson );

				installJson.put( "grade_status", gradeStatusJson );
			}
			// A zero achievement total omits achievement_status, even when points are nonzero.
			if (user.getAchievementTotal() != 0) {
				JSONObject achievementStatusJson = new JSONObject();
				achievementStatusJson.put( "achievement_point", user.getAchievementPoint());
				achievementStatusJson.put( "achievement_total", user.getAchievementTotal());
				installJson.put("achievement_status", achievementStatusJson);
			}

			json.put( "enrollment", installJson );


		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public static JSONObject hashToJson( HashMap<String,Object> hash ) {
		
		// The map constructor copies every entry first; the loop below then replaces only arrays,
		// lists and nested maps, so scalars and unknown types keep whatever form the constructor
		// gave them.
		JSONObject json = new JSONObject( hash );
		Set<String> keyset = hash.keySet();
		Iterator<String> ite = keyset.iterator();
		while( ite.hasNext() ) {
			String key = ite.next();
			Object value = hash.get( key );
			
			if (value instanceof String || value instanceof Integer || value instanceof Boolean || value instanceof Character ||
				value instanceof Byte || value instanceof Long || value instanceof Float || value instanceof Double) {
					// Do nothing
			} else if( value instanceof String[] ) { // For String list
    			String[] strs = (String[])value;
				JSONArray arr = new JSONArray();
				try {
					for( int i = 0; i < strs.length; i++ ) {
    					// Index-based put fills the array in order, so ["a","b"] becomes a
    					// JSONArray of the same two strings.
    					arr.put(i, strs[i]);
					}
					json.remove( key );
    				json.put( key, arr );
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if( value instanceof List ) {
				
				List<Object> objs = null;
				try {
					objs = (List<Object>)value;
					JSONArray result = new JSONArray();
					// An empty list yields an empty JSONArray; HashMap elements are converted
					// recursively and other elements are stored as they are.
					if( objs != null && objs.size() > 0 ) {
						for ( int i = 0 ; i < objs.size() ; i++ ) {
							Object obj =  objs.get( i );
							if ( obj instanceof HashMap ) {
								result.put( hashToJson( (HashMap<String, Object>)obj ) );
							} else {
								result.put( obj );
							}
						}
					}
					// put replaces the constructor's copy, so no remove is needed here.
					json.put( key, result );
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if( value instanceof JSONArray) {
				try {
					// JSONArray and JSONObject values are stored as they are, without copying or
					// converting.
					json.put( key, value );
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if( value instanceof JSONObject) {
				try {
					json.put( key, value );
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (value instanceof HashMap) {
				try {
					// Nested maps recurse, so a tree of any depth becomes nested JSONObjects.
					JSONObject obj = hashToJson( (HashMap<String, Object>) value );
					json.remove( key );
					json.put( key, obj );
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// Do nothing
			}
		}
		return json; 
	}

    public static List<String> asStringList(final JSONArray array) {
        // Returns a read-only live view: elements are read from the array on each get, and a null
        // array gives size 0.
        return new AbstractList<String>() {
            @Override
            public String get(int index) {
                return array.optString(index);
            }
            @Override
            public int size() {
                return array == null ? 0 : array.length();
            }
        };
    }
    
    public static String optString(JSONObject json, String key, String fallback) {
    	String ret = fallback;
    	Object obj = json.opt(key);
    	// JSONObject.NULL.equals(null) is true, so both a missing key and a JSON null give the
    	// fallback; {"n":5} gives "5", while {"n":null} gives the fallback.
    	if (!JSONObject.NULL.equals(obj)) {
            if (obj instanceof String) {
            	ret = (String) obj;
            } else {
                ret = obj.toString();
            }
        }
        return ret;
    }
    
    public static String optString(JSONObject json, String key) {
        // Uses an empty string as the fallback.
        return optString(json, key, "");
    }
    
    public static String optString(JSONArray json, int key, String fallback) {
    	String ret = fallback;
    	// Same rules as the JSONObject form, applied to an array index.
    	Object obj = json.opt(key);
    	if (!JSONObject.NULL.equals(obj)) {
            if (obj instanceof String) {
            	ret = (String) obj;
            } else {
                ret = obj.toString();
            }
        }
        return ret;
    }
    
    public static String optString(JSONArray json, int key) {
        return optString(json, key, "");
    }
}
