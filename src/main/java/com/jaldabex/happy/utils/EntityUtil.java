/*
 * Turns server reply strings into entity objects. Every list parser reads its rows through rows,
 * which goes through toObject. A null reply, unparseable JSON, a reply whose type is Error, or a
 * type other than List all give an empty list, never null. Each field is read with a default, so
 * missing keys do not throw, and getString checks isNull first so a JSON null is not confused with
 * the text null. toUser returns a freshly built User instead of null when the reply has no id.
 */
package com.jaldabex.happy.utils;

import com.jaldabex.happy.entity.Cadver;
import com.jaldabex.happy.entity.Joke;
import com.jaldabex.happy.entity.Msg;
import com.jaldabex.happy.entity.Prime;
import com.jaldabex.happy.entity.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 把服务器返回的JSON转换成实体
 * 列表格式：{"type":"List","min":最小时间,"data":[...]}，出错时返回空列表
 */
public class EntityUtil {

    /**
     * 帖子列表
     */
    public static List<Joke> toJokeList(String result) {
        List<Joke> list = new ArrayList<Joke>();
        for (JSONObject obj : rows(result)) {
            Joke joke = new Joke();
            joke.setOid(getString(obj, "oid", null));
            joke.setUid(getString(obj, "uid", null));
            joke.setNick(getString(obj, "nick", null));
            joke.setType(getString(obj, "type", null));
            joke.setInfo(getString(obj, "info", null));
            // A missing or null shot becomes the literal none, the marker that PubUtil.isNone
            // checks.
            joke.setShot(getString(obj, "shot", "none"));
            joke.setZan(obj.optInt("zan", 0));
            joke.setSha(obj.optInt("sha", 0));
            joke.setCmt(obj.optInt("cmt", 0));
            joke.setCt(obj.optLong("ct", 0));
            joke.setUt(obj.optLong("ut", 0));
            // -1 marks an unknown review state and matches the Joke field's initial value.
            joke.setStus(obj.optInt("stus", -1));
            list.add(joke);
        }
        return list;
    }

    /**
     * 精华列表
     */
    public static List<Prime> toPrimeList(String result) {
        List<Prime> list = new ArrayList<Prime>();
        for (JSONObject obj : rows(result)) {
            Prime prime = new Prime();
            prime.setOid(getString(obj, "oid", null));
            prime.setDate(getString(obj, "date", ""));
            prime.setCount(obj.optInt("count", 0));
            prime.setCt(obj.optLong("ct", 0));
            list.add(prime);
        }
        return list;
    }

    /**
     * 消息列表
     */
    public static List<Msg> toMsgList(String result) {
        List<Msg> list = new ArrayList<Msg>();
        for (JSONObject obj : rows(result)) {
            Msg msg = new Msg();
            msg.setOid(getString(obj, "oid", null));
            msg.setUid(getString(obj, "uid", null));
            msg.setFid(getString(obj, "fid", null));
            msg.setNick(getString(obj, "nick", null));
            msg.setType(getString(obj, "type", null));
            msg.setJid(getString(obj, "jid", ""));
            msg.setInfo(getString(obj, "info", ""));
            msg.setCt(obj.optLong("ct", 0));
            list.add(msg);
        }
        return list;
    }

    /**
     * 广告列表
     */
    public static List<Cadver> toCadverList(String result) {
        List<Cadver> list = new ArrayList<Cadver>();
        for (JSONObject obj : rows(result)) {
            Cadver cadver = new Cadver();
            cadver.setId(getString(obj, "id", null));
            cadver.setHead(getString(obj, "head", null));
            cadver.setTitle(getString(obj, "title", ""));
            cadver.setImage(getString(obj, "image", null));
            cadver.setCount(obj.optInt("count", 0));
            cadver.setUrl(getString(obj, "url", null));
            list.add(cadver);
        }
        return list;
    }

    /**
     * 用户信息（/user/info），出错时返回空的User
     */
    public static User toUser(String result) {
        JSONObject obj = toObject(result);
        // A reply without an id, including every reply that toObject rejects, yields a freshly
        // constructed User rather than null, so callers should check getId before trusting the
        // fields.
        if (obj == null || !obj.has("id")) {
            return new User();
        }
        User user = new User();
        user.setId(getString(obj, "id", null));
        user.setNick(getString(obj, "nick", null));
        // A missing sex becomes -1, while the numeric counters below default to 0.
        user.setSex(obj.optInt("sex", -1));
        user.setBirth(getString(obj, "birth", null));
        user.setHome(getString(obj, "home", null));
        user.setCt(obj.optLong("ct", 0));
        user.setLv(obj.optInt("lv", 0));
        user.setGao(obj.optInt("gao", 0));
        user.setJing(obj.optInt("jing", 0));
        user.setFans(obj.optInt("fans", 0));
        user.setHot(obj.optInt("hot", 0));
        return user;
    }

    /**
     * 登录用户自己的信息（/user/self），含生日和故乡
     */
    public static User toSelf(String result) {
        // Parsed exactly like toUser, which already reads birth and home along with the other
        // fields.
        return toUser(result);
    }

    /**
     * 列表的分页时间 "min"，出错时为0
     */
    public static long getMinTime(String result) {
        JSONObject obj = toObject(result);
        if (obj == null) {
            return 0;
        }
        // For example, a reply with "min":1500 gives 1500. A reply without min gives 0, which
        // DataHandler treats as the first page.
        return obj.optLong("min", 0);
    }

    //****************************************************************

    private static JSONObject toObject(String result) {
        if (result == null) {
            return null;
        }
        try {
            // trim allows leading or trailing whitespace and newlines around the body.
            JSONObject obj = new JSONObject(result.trim());
            // Error replies are reported the same way as unparseable ones, as null.
            if ("Error".equals(obj.optString("type"))) {
                return null;
            }
            return obj;
        } catch (Exception e) {
            return null;
        }
    }

    // 列表答复 {"type":"List","min":..,"data":[..]} 的各行，出错时为空
    private static List<JSONObject> rows(String result) {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        JSONObject obj = toObject(result);
        // A missing type counts as List, so a reply that has only a data array still yields its
        // rows. A reply typed as anything else, or one without data, yields none.
        JSONArray data = obj == null || !"List".equals(obj.optString("type", "List")) ? null : obj.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            // Entries that are not objects, such as numbers or JSON null, are skipped instead of
            // failing the whole list.
            if (data.optJSONObject(i) != null) {
                rows.add(data.optJSONObject(i));
            }
        }
        return rows;
    }

    private static String getString(JSONObject obj, String key, String defValue) {
        // Checking has and isNull keeps a JSON null from turning into the four-letter text null
        // that optString would return.
        if (!obj.has(key) || obj.isNull(key)) {
            return defValue;
        }
        // Values that are not strings are converted to text, so a number 12 becomes "12".
        return obj.optString(key, defValue);
    }
}
