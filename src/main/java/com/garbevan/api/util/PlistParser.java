/*
 * Loads game configuration from a plist XML file in the app's assets into lists of Achievement,
 * Leaderboard, Lobby, Item, ItemCategory, Grade and Merchandise objects, plus a theme string. Each
 * public getLocal method opens the asset, walks the key elements with an XmlPullParser and passes
 * each key to changeReadState, which updates the shared static READ_STATE when the key names a
 * section. When the state matches the requested section, the matching private add method takes
 * over the same parser and builds one object per id key, consuming keys and values until another
 * section key or the closing plist tag. Because READ_STATE is a single static field, each public
 * method resets it first, and all of them are static synchronized on the class, so only one read
 * runs at a time. Caught I/O, parser and IllegalStateException errors end the read, and whatever
 * was parsed up to that point is returned.
 */
package com.garbevan.api.util;

import android.content.Context;
import android.util.Xml;

import com.garbevan.Achievement;
import com.garbevan.Grade;
import com.garbevan.Item;
import com.garbevan.ItemCategory;
import com.garbevan.Leaderboard;
import com.garbevan.LeaderboardFormat;
import com.garbevan.Lobby;
import com.garbevan.Merchandise;
import com.garbevan.devel.PNLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Every member is static, and the parse position within the file's sections lives in the
 * class-wide READ_STATE field.
 */
public class PlistParser {

    /**
     * Section codes that are only compared for equality with READ_STATE. READ_NONE means no
     * section key has been seen since the last reset. The number is also printed in the
     * NumberFormatException log lines, so a logged 4 means the items section.
     */
    private static final int READ_NONE = 0;
    private static final int READ_ACHIEVEMETS = 1;
    private static final int READ_LEADERBOARDS = 2;
    private static final int READ_LOBBIES = 3;
    private static final int READ_ITEMS = 4;
    private static final int READ_CATEGORIES = 5;
    private static final int READ_GRADES = 6;
    private static final int READ_MERCHANDISES = 7;
    private static final int READ_THEME = 8;
    /**
     * Shared by every parse method: the public readers reset it, changeReadState sets it, and each
     * add method leaves its loop as soon as the value stops naming its own section. It changes
     * only on one of the eight section key names, so ordinary field keys inside an entry leave it
     * as it is.
     */
    private static int READ_STATE = READ_NONE;

    // read achievemnts from plist file
    public static synchronized List<Achievement> getLocalAchievements(Context context, String plistPath){

        // Needed because READ_STATE keeps whatever section the previous call ended in. If it still
        // held READ_ACHIEVEMETS, the first key of this file, whatever its name, would start
        // addAchievement before the achievements section was reached.
        READ_STATE = READ_NONE;

        InputStream is = null;
        ArrayList<Achievement> achievements = new ArrayList<Achievement>();
        try {
            // read plist file
            is = context.getResources().getAssets().open(plistPath);

            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(is, "UTF-8");
            // Only key start tags are examined here. safeNextText reads the key text and leaves
            // the parser on the key's end tag, so next() moves on to the value element. After
            // addAchievement returns, this loop resumes from wherever that method stopped, so the
            // section's entries are not scanned twice.
            for(int e= xmlPullParser.getEventType(); e != XmlPullParser.END_DOCUMENT; e=xmlPullParser.next()){
                if(e == XmlPullParser.START_TAG && xmlPullParser.getName().equals("key")){
                    String key =  safeNextText (xmlPullParser);
                    changeReadState(key);
                    // addAchievement consumes events itself and returns on the next section key,
                    // having already switched READ_STATE, or at </plist>. A later "achievements"
                    // key in the same file would call it again and append to the same list.
                    if(READ_STATE==READ_ACHIEVEMETS) addAchievement(achievements, xmlPullParser);
                }
            }
        }
        catch(IOException e) {
            // When the asset cannot be opened, the list stays empty but is still sorted and
            // returned below.
            PNLog.e("plist doesn't exist in "+ plistPath + ".");
        }
        catch(XmlPullParserException e) {
            // Malformed XML stops the whole read; entries built before the error are kept.
            e.printStackTrace();
        }
        catch(IllegalStateException e) {
        }

        // Runs on every path, including after a caught exception, and orders the list by
        // Achievement.comparator. The other getLocal methods return their entries in file order
        // instead.
        Collections.sort(achievements, Achievement.comparator);
        return achievements;
    }

    /**
     * An "id" key creates an Achievement, and the field keys after it fill in the newest one.
     * tmpkey remembers which field the next non-key element belongs to. translations records that
     * the current entry has reached its translations dict, and languageChange records that the
     * current language key matches the device language.
     */
    private static void addAchievement(List<Achievement> achievements, XmlPullParser xmlPullParser) throws XmlPullParserException, IOException, IllegalStateException {


        boolean translations = false;
        boolean languageChange = false;

        // get language code
        Locale local = Locale.getDefault();
        // getLanguage gives a lowercase code such as "en" for an English locale; its first two
        // letters are what the language keys of a translations block are compared with.
        String countrycode = local.getLanguage().substring(0, 2);

        String tmpkey = "";
        // Starts from the parser's current event, which is the end tag of the "achievements" key,
        // so the first next() reaches the section's container element.
        for(int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()){

            if(eventType == XmlPullParser.START_TAG && xmlPullParser.getName().equals("key")){
                String key =  safeNextText (xmlPullParser);
                changeReadState(key);
                // A section key such as "leaderboards" was read here. READ_STATE already names
                // that section, and since the key itself is consumed, the caller's loop simply
                // carries on in the new state.
                if(READ_STATE!=READ_ACHIEVEMETS) break;

                // Each id starts a new entry, so translation tracking must not leak over from the
                // previous one. Without this reset, the next entry's default name would be skipped
                // unless the last language block happened to match.
                if(key.equals("id")){
                    // reset translations and languagechange flag when encolntered new 'id' key
                    translations = false;
                    languageChange = false;
                }

                // Operator precedence makes this (!translations && id) || is_secret || value ||
                // ...: only "id" is blocked while inside a translations block, so a new
                // achievement can only start from a top-level id. The other keys are matched
                // everywhere, but inside a translations block "name" and "description" only take
                // a value when they belong to the device language (see below).
                if (!translations && key.equals("id") || key.equals("is_secret") || key.equals("value")  || key.equals("min_version") || key.equals("max_version") || key.equals("name") || key.equals("description") || key.equals("position") || key.equals("icon_url")) {
                    // Because the id check above has already cleared translations, an id key
                    // always reaches this branch. Inside a translations block, name and
                    // description are not taken here; they wait for the languageChange check
                    // below. Example with device language "ja": the keys translations, en, name
                    // skip that name, then ja, name sets tmpkey to "name", so the Japanese title
                    // is passed to setTitle after the default one.
                    if(!translations || !(key.equals("name") || key.equals("description"))) tmpkey = key;
                }else if(key.equals("translations")){
                    // translations stays true until the next id key. Any name or description keys
                    // that come after the translations dict within the same entry are therefore
                    // also treated as translated.
                    translations = true;
                }else if(translations == true){

                    // Any key in the block that is not a listed field switches languageChange.
                    // Lowercasing lets a key like "JA" match "ja". A non-matching language key
                    // turns the flag off again, so only text under the device's language key is
                    // taken.
                    if(key.toLowerCase().equals(countrycode))languageChange = true;
                    else languageChange = false;

                }
                // This overrides the skip above for a translated name or description under the
                // device language. The translated value goes to the same setter as the default,
                // after it in file order.
                if(languageChange && (key.equals("name") || key.equals("description"))){
                    tmpkey = key;
                }

            } else if(eventType == XmlPullParser.START_TAG) {
                // Plist booleans are empty elements such as <true/> that carry no text, so the tag
                // name decides is_secret, and any other empty tag name sets false. A non-empty
                // is_secret value falls through to the branch below, which has no case for it, so
                // its text is read and ignored.
                if(xmlPullParser.isEmptyElementTag() && tmpkey.equals("is_secret") ) {

                    if(xmlPullParser.getName().equals("true")){
                        achievements.get(achievements.size()-1).setSecret(true);
                    }else achievements.get(achievements.size()-1).setSecret(false);

                } else if(!tmpkey.equals("")) {
                    // A non-key start tag with no pending field, such as the section's array or an
                    // entry's dict, is passed over without reading any text.
                    String value = safeNextText (xmlPullParser);
                    try{
                        // For example, <key>id</key><integer>12</integer> appends an Achievement
                        // with id 12. A non-numeric id throws before the add, so no entry is
                        // created and the fields that follow update the previous entry.
                        if(tmpkey.equals("id")){
                            Achievement achievement = new Achievement();
                            achievement.setAchievementId(Integer.parseInt(value));
                            achievements.add(achievement);
                        }else if(tmpkey.equals("value")){
                            // Field keys always update the last entry in the list, so they rely on
                            // appearing after their entry's id. Before any id, size()-1 is -1 and
                            // get fails.
                            achievements.get(achievements.size()-1).setValue(value);
                        }else if(tmpkey.equals("min_version")){
                            achievements.get(achievements.size()-1).setMinVersion(value);
                        }else if(tmpkey.equals("max_version")){
                            achievements.get(achievements.size()-1).setMaxVersion(value);
                        }else if(tmpkey.equals("name")){
                            achievements.get(achievements.size()-1).setTitle(value);
                        }else if(tmpkey.equals("description")){
                            achievements.get(achievements.size()-1).setDescription(value);
                        }else if(tmpkey.equals("position")){
                            // position must parse as an int; otherwise the catch below logs the
                            // value and setPosition is not called.
                            achievements.get(achievements.size()-1).setPosition(Integer.parseInt(value));
                        }else if(tmpkey.equals("icon_url")){
                            achievements.get(achievements.size()-1).setIconUrl(value);
                        }
                    }catch(NumberFormatException e){
                        // A bad id or position value is logged together with the current section
                        // code and the raw text, and parsing continues with the next event.
                        e.printStackTrace();
                        PNLog.e("READ_STATE is " + READ_STATE + ". Value is "+ value);
                    }catch(ArrayIndexOutOfBoundsException e){
                        // A logged size of 0 points to a field value that came before any id.
                        e.printStackTrace();
                        PNLog.e("achievements size is " + achievements.size() + ".Value is "+ value);
                    }
                }
                // Reset after every non-key start tag, so a pending field key applies only to the
                // element right after it.
                tmpkey = "";

            } else if(eventType == XmlPullParser.END_TAG && xmlPullParser.getName().equals("plist")) break;
        }
    }

    // read leaderboards from plist file
    public static synchronized List<Leaderboard> getLocalLeaderboards(Context context, String plistPath){

        // Cleared so that a section state left over from an earlier read of any section cannot
        // start addLeaderboard before the leaderboards key is reached.
        READ_STATE = READ_NONE;

        InputStream is = null;
        List<Leaderboard> leaderboards = new ArrayList<Leaderboard>();
        try {
            // read plist file
            is = context.getResources().getAssets().open(plistPath);

            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(is, "UTF-8");
            for(int e=xmlPullParser.getEventType(); e != XmlPullParser.END_DOCUMENT; e=xmlPullParser.next()){
                if(e == XmlPullParser.START_TAG && xmlPullParser.getName().equals("key")){
                    String key =  safeNextText (xmlPullParser);
                    changeReadState(key);
                    // Returns on the next section key or at </plist>. The key that switched
                    // sections was consumed inside addLeaderboard, and this loop keeps reading
                    // after it.
                    if(READ_STATE==READ_LEADERBOARDS) addLeaderboard(leaderboards, xmlPullParser);
                }
            }
            // Entries stay in file order; nothing sorts this list.
            return leaderboards;
        }
        catch(IOException e) {
            PNLog.e("plist doesn't exist in "+ plistPath + ".");
        }
        catch(XmlPullParserException e) {
            e.printStackTrace();
        }
        catch(IllegalStateException e) {
        }

        // Reached only after a caught exception, and returns the partly filled list.
        return leaderboards;
    }


    /**
     * Follows the same scheme as addAchievement for Leaderboard fields, but only name is
     * localizable and no value is read as a boolean tag; every value is taken as element text.
     */
    private static void addLeaderboard(List<Leaderboard> leaderboards, XmlPullParser xmlPullParser) throws XmlPullParserException, IOException, IllegalStateException {

        boolean translations = false;
        boolean languageChange = false;

        // get language code
        Locale local = Locale.getDefault();
        String countrycode = local.getLanguage().substring(0, 2);

        String tmpkey = "";
        for(int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()){

            if(eventType == XmlPullParser.START_TAG && xmlPullParser.getName().equals("key")){
                String key =  safeNextText (xmlPullParser);
                changeReadState(key);
                // Leaves the loop once a key names another section, with READ_STATE already
                // switched for the caller.
                if(READ_STATE!=READ_LEADERBOARDS) break;

                // Clears the translation flags so a new leaderboard starts from its default name.
                if(key.equals("id")){
                    // reset translations and languagechange flag when encolntered new 'id' key
                    translations = false;
                    languageChange = false;
                }

                // Unlike in addAchievement, id is not guarded by translations here. It makes no
                // difference, because the reset above has already cleared the flag.
                if(key.equals("id") || key.equals("min_version") || key.equals("max_version") || key.equals("position") || key.equals("name") || key.equals("sort_by") || key.equals("score_base") || key.equals("parser")) {
                    // Inside translations only name is deferred to the language check. A listed
                    // key such as sort_by nested in the block is still stored as a field of the
                    // current leaderboard.
                    if(!translations || !key.equals("name")) tmpkey = key;
                } else if(key.equals("translations")){
                    translations =  true;
                }else if(translations == true){

                    // Marks whether the following name keys belong to the device's two-letter
                    // language.
                    if(key.toLowerCase().equals(countrycode))languageChange = true;
                    else languageChange = false;

                }
                if(languageChange && key.equals("name")){
                    tmpkey = key;
                }

            } else if(eventType == XmlPullParser.START_TAG && !tmpkey.equals("")) {
                // Reached for the start tag right after a listed key; tmpkey picks the setter.
                String value = safeNextText (xmlPullParser);
                try{
                    if(tmpkey.equals("id")){
                        Leaderboard leaderboard = new Leaderboard();
                        // For example, <integer>3</integer> after an id key adds Leaderboard 3. A
                        // non-numeric id adds nothing, and later fields go to the previous
                        // leaderboard.
                        leaderboard.setLeaderboardId(Integer.parseInt(value));
                        leaderboards.add(leaderboard);
                    }else if(tmpkey.equals("min_version")){
                        leaderboards.get(leaderboards.size()-1).setMinVersion(value);
                    }else if(tmpkey.equals("max_version")){
                        leaderboards.get(leaderboards.size()-1).setMaxVersion(value);
                    }else if(tmpkey.equals("position")){
                        leaderboards.get(leaderboards.size()-1).setPosition(Integer.parseInt(value));
                    }else if(tmpkey.equals("name")){
                        leaderboards.get(leaderboards.size()-1).setName(value);
                    }else if(tmpkey.equals("sort_by")){
                        leaderboards.get(leaderboards.size()-1).setSortBy(value);
                    }else if(tmpkey.equals("score_base")){
                        // score_base is parsed as a long, so "1000000" becomes 1000000L. Text that
                        // is not a long is logged below, and setScoreBase is not called.
                        leaderboards.get(leaderboards.size()-1).setScoreBase(Long.parseLong(value));
                    }else if(tmpkey.equals("parser")){
                        // The raw parser text is converted by LeaderboardFormat.valueOfFormat
                        // before it is stored.
                        leaderboards.get(leaderboards.size()-1).setFormat(LeaderboardFormat.valueOfFormat(value));
                    }
                }catch(NumberFormatException e){
                    e.printStackTrace();
                    PNLog.e("READ_STATE is " + READ_STATE + ". Value is "+ value);
                }catch(ArrayIndexOutOfBoundsException e){
                    e.printStackTrace();
                    PNLog.e("leaderboards size is " + leaderboards.size() + ".Value is "+ value);
                }
                // Clears the pending key so the next value element is taken only after another
                // listed key.
                tmpkey = "";

            } else if(eventType == XmlPullParser.END_TAG && xmlPullParser.getName().equals("plist")) break;
        }
    }


    // read Lobby from plist file
    public static synchronized List<Lobby> getLocalLobbies(Context context, String plistPath){

        // Cleared so that a lobby read is not started by a section state left from an earlier
        // call.
        READ_STATE = READ_NONE;

        InputStream is = null;
        List<Lobby> lobbies = new ArrayList<Lobby>();
        try {
            // read plist file
            is = context.getResources().getAssets().open(plistPath);

            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(is, "UTF-8");
            for(int e= xmlPullParser.getEventType(); e != XmlPullParser.END_DOCUMENT; e=xmlPullParser.next()){
                if(e == XmlPullParser.START_TAG && xmlPullParser.getName().equals("key")){
                    String key =  safeNextText (xmlPullParser);
                    changeReadState(key);
                    // addLobby runs from this point until the next section key or </plist>.
                    if(READ_STATE==READ_LOBBIES) addLobby(lobbies, xmlPullParser);
                }
            }
            return lobbies;
        }
        catch(IOException e) {
            PNLog.e("plist doesn't exist in "+ plistPath + ".");
        }
        catch(XmlPullParserException e) {
            e.printStackTrace();
        }
        catch(IllegalStateException e) {
        }

        return lobbies;
    }

    /**
     * Builds Lobby objects: an id key starts one, and the version range, position, name and
     * version_reader keys fill it. Only name is localizable.
     */
    private static void addLobby(List<Lobby> lobbies, XmlPullParser xmlPullParser) throws XmlPullParserException, IOException, IllegalStateException {

        boolean translations = false;
        boolean languageChange = false;

        // get language code
        Locale local = Locale.getDefault();
        String countrycode = local.getLanguage().substring(0, 2);

        String tmpkey = "";
        for(int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()){

            if(eventType == XmlPullParser.START_TAG && xmlPullParser.getName().equals("key")){
                String key =  safeNextText (xmlPullParser);
                changeReadState(key);
                // A section key ends the lobbies, and the caller continues in the new state.
                if(READ_STATE!=READ_LOBBIES) break;
                if(key.equals("id")){
                    // reset translations and languagechange flag when encolntered new 'id' key
                    translations = false;
                    languageChange = false;
                }
                // version_reader is taken as a plain string field; none of its values is parsed
                // here.
                if(key.equals("id") || key.equals("min_version") || key.equals("max_version") || key.equals("position") || key.equals("name") || key.equals("version_reader")) {
                    // Inside translations, a name is held back until the language check below
                    // allows it.
                    if(!translations || !key.equals("name")) tmpkey = key;
                } else if(key.equals("translations")){
                    translations =  true;
                }else if(translations == true){

                    if(key.toLowerCase().equals(countrycode))languageChange = true;
                    else languageChange = false;

                }
                if(languageChange && key.equals("name")){
                    tmpkey = key;
                }
            } else if(eventType == XmlPullParser.START_TAG && !tmpkey.equals("")) {
                String value =  safeNextText (xmlPullParser);
                try{
                    if(tmpkey.equals("id")){
                        Lobby lobby = new Lobby();
                        // The id must parse as an int. A failure is logged, no Lobby is added, and
                        // the fields that follow attach to the previous lobby.
                        lobby.setId(Integer.parseInt(value));
                        lobbies.add(lobby);
                    }else if(tmpkey.equals("min_version")){
                        lobbies.get(lobbies.size()-1).setMinVersion(value);
                    }else if(tmpkey.equals("max_version")){
                        lobbies.get(lobbies.size()-1).setMaxVersion(value);
                    }else if(tmpkey.equals("position")){
                        // position is parsed as an int; a bad value is logged, and setPosition is
                        // not called.
                        lobbies.get(lobbies.size()-1).setPosition(Integer.parseInt(value));
                    }else if(tmpkey.equals("name")){
                        lobbies.get(lobbies.size()-1).setName(value);
                    }else if(tmpkey.equals("version_reader")){
                        // The version_reader text is stored unchanged.
                        lobbies.get(lobbies.size()-1).setVersionReader(value);
                    }
                }catch(NumberFormatException e){
                    e.printStackTrace();
                    PNLog.e("READ_STATE is " + READ_STATE + ". Value is "+ value);
                }catch(ArrayIndexOutOfBoundsException e){
                    e.printStackTrace();
                    PNLog.e("lobbies size is " + lobbies.size() + ".Value is "+ value);
                }
                // Resets the pending key after every value that was read.
                tmpkey = "";

            } else if(eventType == XmlPullParser.END_TAG && xmlPullParser.getName().equals("plist")) break;
        }
    }

    // read items from plist file
    public static synchronized List<Item> getLocalItems(Context context, String plistPath){

        // Cleared so that a state left by a previous call cannot start addItem early.
        READ_STATE = READ_NONE;

        InputStream is = null;
        List<Item> items = new ArrayList<Item>();
        try {
            // read plist file
            is = context.getResources().getAssets().open(plistPath);

            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(is, "UTF-8");
            for(int e= xmlPullParser.getEventType(); e != XmlPullParser.END_DOCUMENT; e=xmlPullParser.next()){
                if(e == XmlPullParser.START_TAG && xmlPullParser.getName().equals("key")){
                    String key =  safeNextText (xmlPullParser);
                    changeReadState(key);
                    // addItem consumes the items section and leaves the parser after the key that
                    // ends it.
                    if(READ_STATE==READ_ITEMS) addItem(items, xmlPullParser);
                }
            }
            return items;
        }
        catch(IOException e) {
            PNLog.e("plist doesn't exist in "+ plistPath + ".");
        }
        catch(XmlPullParserException e) {
            e.printStackTrace();
        }
        catch(IllegalStateException e) {
        }

        return items;
    }


    /**
     * Builds Item objects from id, version, quantity, category, icon and text keys. Both name and
     * description can be localized, using the same translations handling as achievements.
     */
    private static void addItem(List<Item> items, XmlPullParser xmlPullParser) throws XmlPullParserException, IOException, IllegalStateException {

        boolean translations = false;
        boolean languageChange = false;

        // get language code
        Locale local = Locale.getDefault();
        String countrycode = local.getLanguage().substring(0, 2);

        String tmpkey = "";
        for(int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()){

            if(eventType == XmlPullParser.START_TAG && xmlPullParser.getName().equals("key")){
                String key =  safeNextText (xmlPullParser);
                changeReadState(key);
                if(READ_STATE!=READ_ITEMS) break;
                if(key.equals("id")){
                    // reset translations and languagechange flag when encolntered new 'id' key
                    translations = false;
                    languageChange = false;
                }
                // category_id and version are stored as strings; only id and max_quantity go
                // through number parsing.
                if(key.equals("id") || key.equals("min_version") || key.equals("max_version") || key.equals("position") || key.equals("icon_url") || key.equals("name") || key.equals("description") || key.equals("version") || key.equals("max_quantity") || key.equals("category_id")) {
                    // Inside translations, name and description wait for the language check; the
                    // other listed keys are stored even when they sit inside the block.
                    if(!translations || !(key.equals("name") || key.equals("description"))) tmpkey = key;
                } else if(key.equals("translations")){
                    translations =  true;
                }else if(translations == true){

                    if(key.toLowerCase().equals(countrycode))languageChange = true;
                    else languageChange = false;

                }

                // Under the device's language key, the translated name or description is passed to
                // the setter after the default one.
                if(languageChange && (key.equals("name") || key.equals("description"))){
                    tmpkey = key;
                }

            } else if(eventType == XmlPullParser.START_TAG && !tmpkey.equals("")) {
                String value =  safeNextText (xmlPullParser);
                try{
                    if(tmpkey.equals("id")){
                        Item item = new Item();
                        // The id must parse as an int, so "7" adds Item 7, while a non-numeric id
                        // adds nothing and later fields go to the previous item.
                        item.setItemId(Integer.parseInt(value));
                        items.add(item);
                    }else if(tmpkey.equals("min_version")){
                        items.get(items.size()-1).setMinVersion(value);
                    }else if(tmpkey.equals("max_version")){
                        items.get(items.size()-1).setMaxVersion(value);
                    }else if(tmpkey.equals("name")){
                        items.get(items.size()-1).setName(value);
                    }else if(tmpkey.equals("description")){
                        items.get(items.size()-1).setDescription(value);
                    }else if(tmpkey.equals("version")){
                        items.get(items.size()-1).setVersion(value);
                    }
                    else if(tmpkey.equals("max_quantity")){
                        // max_quantity is parsed as a long; a bad value is logged and
                        // setMaxQuantity is skipped.
                        items.get(items.size()-1).setMaxQuantity(Long.parseLong(value));
                    }else if(tmpkey.equals("category_id")){
                        items.get(items.size()-1).setCategoryId(value);
                    }else if(tmpkey.equals("icon_url")){
                        items.get(items.size()-1).setIconUrl(value);
                    }
                }catch(NumberFormatException e){
                    e.printStackTrace();
                    PNLog.e("READ_STATE is " + READ_STATE + ". Value is "+ value);
                }catch(ArrayIndexOutOfBoundsException e){
                    e.printStackTrace();
                    PNLog.e("Items size is " + items.size() + ".Value is "+ value);
                }
                // Resets the pending key so the following element is ignored unless another listed
                // key precedes it.
                tmpkey = "";

            } else if(eventType == XmlPullParser.END_TAG && xmlPullParser.getName().equals("plist")) break;
        }
    }

    // read categories from plist file
    public static synchronized List<ItemCategory> getLocalCategories(Context context, String plistPath){

        // Cleared so that a stale section state from another read cannot start addCategory early.
        READ_STATE = READ_NONE;

        InputStream is = null;
        List<ItemCategory> categories = new ArrayList<ItemCategory>();
        try {
            // read plist file
            is = context.getResources().getAssets().open(plistPath);

            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(is, "UTF-8");
            for(int e= xmlPullParser.getEventType(); e != XmlPullParser.END_DOCUMENT; e=xmlPullParser.next()){
                if(e == XmlPullParser.START_TAG && xmlPullParser.getName().equals("key")){
                    String key =  safeNextText (xmlPullParser);
                    changeReadState(key);
                    // addCategory returns once a key names another section, or at </plist>.
                    if(READ_STATE==READ_CATEGORIES) addCategory(categories, xmlPullParser);
                }
            }
            return categories;
        }
        catch(IOException e) {
            PNLog.e("plist doesn't exist in "+ plistPath + ".");
        }
        catch(XmlPullParserException e) {
            e.printStackTrace();
        }
        catch(IllegalStateException e) {
        }

        return categories;
    }


    /**
     * Builds ItemCategory objects, one per id key, and stores only the id and the name; the name
     * can be localized through translations.
     */
    private static void addCategory(List<ItemCategory> categories, XmlPullParser xmlPullParser) throws XmlPullParserException, IOException, IllegalStateException {

        boolean translations = false;
        boolean languageChange = false;

        // get language code
        Locale local = Locale.getDefault();
        String countrycode = local.getLanguage().substring(0, 2);

        String tmpkey = "";
        for(int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()){

            if(eventType == XmlPullParser.START_TAG && xmlPullParser.getName().equals("key")){
                String key =  safeNextText (xmlPullParser);
                changeReadState(key);
                if(READ_STATE!=READ_CATEGORIES) break;
                if(key.equals("id")){
                    // reset translations and languagechange flag when encolntered new 'id' key
                    translations = false;
                    languageChange = false;
                }
                // Listing a key here makes the element after it be read through safeNextText. Keys
                // not listed leave tmpkey empty, so their values are skipped.
                if(key.equals("id") || key.equals("min_version") || key.equals("max_version") || key.equals("position") || key.equals("name") || key.equals("version")) {
                    if(!translations || !key.equals("name")) tmpkey = key;
                } else if(key.equals("translations")){
                    translations =  true;
                }else if(translations == true){

                    if(key.toLowerCase().equals(countrycode))languageChange = true;
                    else languageChange = false;

                }
                if(languageChange && key.equals("name")){
                    tmpkey = key;
                }
            } else if(eventType == XmlPullParser.START_TAG && !tmpkey.equals("")) {
                String value =  safeNextText (xmlPullParser);
                try{
                    if(tmpkey.equals("id")){
                        ItemCategory category = new ItemCategory();
                        // The id is kept as text without parsing, so an id like "weapons" still
                        // creates a category; NumberFormatException cannot come from this branch.
                        category.setId(value);
                        categories.add(category);
                    }else if(tmpkey.equals("min_version")){

                    }else if(tmpkey.equals("max_version")){
                    }else if(tmpkey.equals("position")){
                    }else if(tmpkey.equals("name")){
                        // A name before any id leads to the index failure that is logged below.
                        categories.get(categories.size()-1).setName(value);
                    }else if(tmpkey.equals("version_reader")){
                    }
                }catch(NumberFormatException e){
                    e.printStackTrace();
                    PNLog.e("READ_STATE is " + READ_STATE + ". Value is "+ value);
                }catch(ArrayIndexOutOfBoundsException e){
                    e.printStackTrace();
                    PNLog.e("categories size is " + categories.size() + ".Value is "+ value);
                }
                // Resets the pending key after each value.
                tmpkey = "";

            } else if(eventType == XmlPullParser.END_TAG && xmlPullParser.getName().equals("plist")) break;
        }
    }

    // read grades from plist file
    public static synchronized List<Grade> getLocalGrades(Context context, String plistPath){

        // Cleared so that a state left by a previous call cannot start addGrade early.
        READ_STATE = READ_NONE;

        InputStream is = null;
        List<Grade> grades = new ArrayList<Grade>();
        try {
            // read plist file
            is = context.getResources().getAssets().open(plistPath);

            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(is, "UTF-8");
            for(int e= xmlPullParser.getEventType(); e != XmlPullParser.END_DOCUMENT; e=xmlPullParser.next()){
                if(e == XmlPullParser.START_TAG && xmlPullParser.getName().equals("key")){
                    String key =  safeNextText (xmlPullParser);
                    changeReadState(key);
                    // addGrade consumes the grades section and returns at the next section key or
                    // at </plist>.
                    if(READ_STATE==READ_GRADES) addGrade(grades, xmlPullParser);
                }
            }
            return grades;
        }
        catch(IOException e) {
            PNLog.e("plist doesn't exist in "+ plistPath + ".");
        }
        catch(XmlPullParserException e) {
            e.printStackTrace();
        }
        catch(IllegalStateException e) {
        }

        return grades;
    }


    /**
     * Builds Grade objects, one per id key, storing id, name and point. The name can be localized
     * through translations.
     */
    private static void addGrade(List<Grade> grades, XmlPullParser xmlPullParser) throws XmlPullParserException, IOException, IllegalStateException {

        boolean translations = false;
        boolean languageChange = false;

        // get language code
        Locale local = Locale.getDefault();
        String countrycode = local.getLanguage().substring(0, 2);

        String tmpkey = "";
        for(int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()){

            if(eventType == XmlPullParser.START_TAG && xmlPullParser.getName().equals("key")){
                String key =  safeNextText (xmlPullParser);
                changeReadState(key);
                if(READ_STATE!=READ_GRADES) break;
                if(key.equals("id")){
                    // reset translations and languagechange flag when encolntered new 'id' key
                    translations = false;
                    languageChange = false;
                }
                // point is the only key here beyond those used for categories, and it is parsed as
                // an int below.
                if(key.equals("id") || key.equals("min_version") || key.equals("max_version") || key.equals("position") || key.equals("name") || key.equals("version") || key.equals("point")) {
                    if(!translations || !key.equals("name")) tmpkey = key;
                } else if(key.equals("translations")){
                    translations =  true;
                }else if(translations == true){

                    if(key.toLowerCase().equals(countrycode))languageChange = true;
                    else languageChange = false;

                }
                if(languageChange && key.equals("name")){
                    tmpkey = key;
                }
            } else if(eventType == XmlPullParser.START_TAG && !tmpkey.equals("")) {
                String value =  safeNextText (xmlPullParser);
                try{
                    if(tmpkey.equals("id")){
                        Grade grade = new Grade();
                        // The id must parse as an int; otherwise nothing is added and later fields
                        // go to the previous grade.
                        grade.setId(Integer.parseInt(value));
                        grades.add(grade);
                    }else if(tmpkey.equals("min_version")){
                    }else if(tmpkey.equals("max_version")){
                    }else if(tmpkey.equals("position")){
                    }else if(tmpkey.equals("name")){
                        grades.get(grades.size()-1).setName(value);
                    }else if(tmpkey.equals("version_reader")){
                    }else if(tmpkey.equals("point")){
                        // For example, <integer>500</integer> after a point key sets point 500;
                        // "5.5" throws NumberFormatException and is logged.
                        grades.get(grades.size()-1).setPoint(Integer.parseInt(value));
                    }
                }catch(NumberFormatException e){
                    e.printStackTrace();
                    PNLog.e("READ_STATE is " + READ_STATE + ". Value is "+ value);
                }catch(ArrayIndexOutOfBoundsException e){
                    e.printStackTrace();
                    PNLog.e("grades size is " + grades.size() + ".Value is "+ value);
                }
                // Resets the pending key after each value.
                tmpkey = "";

            } else if(eventType == XmlPullParser.END_TAG && xmlPullParser.getName().equals("plist")) break;
        }
    }

    // read merchandises from plist file
    public static synchronized List<Merchandise> getLocalMerchandis(Context context, String plistPath){

        // Cleared so that a state left by a previous call cannot start addMerchandise early.
        READ_STATE = READ_NONE;

        InputStream is = null;
        List<Merchandise> merchandises = new ArrayList<Merchandise>();
        try {
            // read plist file
            is = context.getResources().getAssets().open(plistPath);

            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(is, "UTF-8");
            for(int e= xmlPullParser.getEventType(); e != XmlPullParser.END_DOCUMENT; e=xmlPullParser.next()){
                if(e == XmlPullParser.START_TAG && xmlPullParser.getName().equals("key")){
                    String key =  safeNextText (xmlPullParser);
                    changeReadState(key);
                    // addMerchandise consumes the merchandises section and returns at the next
                    // section key or at </plist>.
                    if(READ_STATE==READ_MERCHANDISES) addMerchandise(merchandises, xmlPullParser);
                }
            }
            return merchandises;
        }
        catch(IOException e) {
            PNLog.e("plist doesn't exist in "+ plistPath + ".");
        }
        catch(XmlPullParserException e) {
            e.printStackTrace();
        }
        catch(IllegalStateException e) {
        }

        return merchandises;
    }


    /**
     * Builds Merchandise objects, one per id key, storing the product identifier, name,
     * description and multiple. Name and description can be localized through translations.
     */
    private static void addMerchandise(List<Merchandise> merchandises, XmlPullParser xmlPullParser) throws XmlPullParserException, IOException, IllegalStateException {


        boolean translations = false;
        boolean languageChange = false;

        // get language code
        Locale local = Locale.getDefault();
        String countrycode = local.getLanguage().substring(0, 2);

        String tmpkey = "";
        for(int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()){

            if(eventType == XmlPullParser.START_TAG && xmlPullParser.getName().equals("key")){
                String key =  safeNextText (xmlPullParser);
                changeReadState(key);
                if(READ_STATE!=READ_MERCHANDISES) break;
                if(key.equals("id")){
                    // reset translations and languagechange flag when encolntered new 'id' key
                    translations = false;
                    languageChange = false;
                }
                // As in addItem, both name and description are listed so that either can be
                // localized.
                if(key.equals("id") || key.equals("min_version") || key.equals("max_version") || key.equals("position") || key.equals("name") || key.equals("version") || key.equals("multiple") || key.equals("category_id")|| key.equals("description")) {
                    if(!translations || !(key.equals("name") || key.equals("description"))) tmpkey = key;
                } else if(key.equals("translations")){
                    translations =  true;
                }else if(translations == true){

                    if(key.toLowerCase().equals(countrycode))languageChange = true;
                    else languageChange = false;

                }
                if(languageChange && (key.equals("name") || key.equals("description"))){
                    tmpkey = key;
                }
            } else if(eventType == XmlPullParser.START_TAG && !tmpkey.equals("")) {
                String value =  safeNextText (xmlPullParser);
                try{
                    if(tmpkey.equals("id")){
                        Merchandise merchandise = new Merchandise();
                        // The id text is stored unparsed as the product identifier, so any string
                        // starts an entry.
                        merchandise.setProductIdentifier(value);
                        merchandises.add(merchandise);
                    }else if(tmpkey.equals("min_version")){
                    }else if(tmpkey.equals("max_version")){
                    }else if(tmpkey.equals("position")){
                    }else if(tmpkey.equals("name")){
                        merchandises.get(merchandises.size()-1).setName(value);
                    }else if(tmpkey.equals("description")){
                        merchandises.get(merchandises.size()-1).setDescription(value);
                    }
                    else if(tmpkey.equals("multiple")){
                        // multiple is parsed as a long, so "10" gives 10L; a bad value is logged
                        // below.
                        merchandises.get(merchandises.size()-1).setMultiple(Long.parseLong(value));
                    }
                }catch(NumberFormatException e){
                    e.printStackTrace();
                    PNLog.e("READ_STATE is " + READ_STATE + ". Value is "+ value);
                }catch(ArrayIndexOutOfBoundsException e){
                    e.printStackTrace();
                    PNLog.e("merchandises size is " + merchandises.size() + ".Value is "+ value);
                }
                // Resets the pending key after each value.
                tmpkey = "";

            } else if(eventType == XmlPullParser.END_TAG && xmlPullParser.getName().equals("plist")) break;
        }
    }

    // read theme from plist file
    public static synchronized String getLocalTheme(Context context, String plistPath){

        // Cleared so that a theme state left by a previous call does not arm tmpkey before the
        // theme key is reached.
        READ_STATE = READ_NONE;

        InputStream is = null;
        // Stays empty when the file has no theme key or opening the asset fails.
        String theme = new String();
        String tmpkey = new String();
        try {
            // read plist file
            is = context.getResources().getAssets().open(plistPath);

            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(is, "UTF-8");
            for(int e= xmlPullParser.getEventType(); e != XmlPullParser.END_DOCUMENT; e=xmlPullParser.next()){
                if(e == XmlPullParser.START_TAG && xmlPullParser.getName().equals("key")){
                    String key =  safeNextText (xmlPullParser);
                    changeReadState(key);
                    // READ_STATE stays READ_THEME until another section key appears, so every key
                    // read in between arms tmpkey again, and the value after it replaces the theme
                    // read earlier.
                    if(READ_STATE==READ_THEME) tmpkey = "theme";
                }else if(e == XmlPullParser.START_TAG && tmpkey.equals("theme")){
                    // Takes the text of the first start tag after the armed key, e.g.
                    // <string>dark</string> gives "dark".
                    theme = safeNextText (xmlPullParser);
                    tmpkey = "";
                }
            }
            // Returns the last theme value read in the file, or the empty string if there was
            // none.
            return theme;
        }
        catch(IOException e) {
            PNLog.e("plist doesn't exist in "+ plistPath + ".");
        }
        catch(XmlPullParserException e) {
            e.printStackTrace();
        }
        catch(IllegalStateException e) {
        }

        return theme;
    }

    // state of xml tree
    private static void changeReadState(String key){
        // Exact, case-sensitive matches against the eight section names. Any other key leaves
        // READ_STATE unchanged. Because every key in the file passes through here, an entry field
        // whose name equals a section name, such as "items", also switches the state.
        if(key.equals("achievements")){
            READ_STATE = READ_ACHIEVEMETS;
        }else if(key.equals("leaderboards")){
            READ_STATE = READ_LEADERBOARDS;
        }else if(key.equals("categories")){
            READ_STATE = READ_CATEGORIES;
        }else if(key.equals("grades")){
            READ_STATE = READ_GRADES;
        }else if(key.equals("items")){
            READ_STATE = READ_ITEMS;
        }else if(key.equals("lobbies")){
            READ_STATE = READ_LOBBIES;
        }else if(key.equals("merchandises")){
            READ_STATE = READ_MERCHANDISES;
        }else if(key.equals("theme")){
            READ_STATE = READ_THEME;
        }
    }

    /**
     * Reads the text of the element the parser is on, for use on both key and value tags.
     */
    private static String safeNextText(XmlPullParser parser) throws XmlPullParserException, IOException {

        // On a start tag, nextText returns the element's text and normally leaves the parser on
        // the matching end tag. An element that contains child tags instead causes an
        // XmlPullParserException.
        String result = parser.nextText();
        // If the parser is not left on an end tag, nextTag advances it to the next tag, so the
        // callers' next() continues after the element that was just read.
        if (parser.getEventType() != XmlPullParser.END_TAG) {
            parser.nextTag();
        }
        return result;
    }

}
