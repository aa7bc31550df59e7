/*
 * Stand-in for the app's backend server, the part behind StubServer's HTTP: the in-memory store and
 * every method the client sends (Api.java and VolleyHelper.java). Replies carry the keys the client's
 * model classes and onResult parsers read. Not the real server.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Period;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

class Backend {
    /** Diamonds per started call minute (AccountActivity shows balance / 4 as minutes). */
    static final int CALL_PRICE = 4;

    static class Reply {
        int code;
        JsonElement value;
        String message;

        static Reply ok(JsonElement value) {
            Reply r = new Reply();
            r.code = 200;
            r.value = value;
            r.message = "成功";
            return r;
        }

        static Reply err(int code, String message) {
            Reply r = new Reply();
            r.code = code;
            r.message = message;
            return r;
        }
    }

    static class U {
        int id;
        String nickname, gender, password, token, imToken;
        String phone = "", avstar = "", birthday = "", city = "", signature = "";
        int height, weight, renqi, zan, meili, balance, isVerify;
        List<String> tagRenwu = new ArrayList<String>();
        List<String> tagXingqu = new ArrayList<String>();
        List<Photo> album = new ArrayList<Photo>();
        Set<Integer> contacts = new LinkedHashSet<Integer>();
        Set<Integer> blacklist = new LinkedHashSet<Integer>();
        Map<Integer, String> remarks = new HashMap<Integer, String>();
        List<JsonObject> ledger = new ArrayList<JsonObject>();
        int answerSwitch;
        String answerBegin = "", answerEnd = "";
    }

    static class Photo {
        int id;
        String url, voice = "";
        int voiceLength;
        Set<Integer> zans = new LinkedHashSet<Integer>();
    }

    static class Call {
        int id, caller, target, pay, seconds;
        String state; // REQUESTED, CALLING, ENDED, ACCEPTED, REFUSED, CANCELLED
        long start;
    }

    final Map<Integer, U> users = new LinkedHashMap<Integer, U>();
    /**
     * Entries here are never removed, so a token issued by register stays valid until the process
     * ends; the 401 branch in call is reached only for a missing or unknown user_token.
     */
    private final Map<String, Integer> tokens = new HashMap<String, Integer>();
    private final Map<String, Integer> imTokens = new HashMap<String, Integer>();
    private final Map<String, String> smsCodes = new HashMap<String, String>(); // phone|type -> code
    private final Map<String, Long> messageRights = new HashMap<String, Long>(); // pair -> expiry
    private final Map<Integer, Call> calls = new LinkedHashMap<Integer, Call>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final List<JsonObject> orders = new ArrayList<JsonObject>();
    private final List<JsonObject> reports = new ArrayList<JsonObject>();
    private final List<JsonObject> feedbacks = new ArrayList<JsonObject>();
    private final Random random = new Random();
    private int nextUserId = 10001, nextPhotoId = 1, nextCallId = 1, nextFile = 1;

    private static final String[][] GIFTS = {
            {"1", "玫瑰", "2"}, {"2", "棒棒糖", "5"}, {"3", "巧克力", "10"}, {"4", "香吻", "19"},
            {"5", "香水", "29"}, {"6", "钻戒", "52"}, {"7", "跑车", "99"}, {"8", "城堡", "199"}};
    private static final String[][] RENWU = {
            {"男生", "暖男", "大叔", "学霸", "运动达人", "文艺青年", "技术宅", "型男", "幽默"},
            {"女生", "萌妹子", "御姐", "女神", "文艺女青年", "吃货", "小清新", "运动女孩", "知性"}};
    private static final String[][] XINGQU = {
            {"运动", "跑步", "健身", "篮球", "足球", "游泳", "瑜伽"},
            {"音乐", "流行", "摇滚", "民谣", "古典", "说唱", "电子"},
            {"电影", "喜剧", "爱情", "科幻", "动作", "动画", "悬疑"},
            {"美食", "火锅", "烧烤", "甜品", "日料", "川菜", "咖啡"},
            {"旅行", "海边", "古镇", "自驾", "徒步", "露营", "出国游"}};

    synchronized byte[] file(String name) {
        return files.get(name);
    }

    synchronized Integer resolveImToken(String token) {
        return token == null ? null : imTokens.get(token);
    }

    /** apiSide: the request came from Api.java (its user_info is wrapped). base: URL prefix for files. */
    synchronized Reply call(String method, JsonObject p, boolean apiSide, String base) {
        switch (method) {
            case "user_register":
                return register(p);
            case "user_login":
                return login(p);
            case "sms_code":
                return smsCode(p);
            case "forget_password":
                return forgetPassword(p);
            case "renwu_tags":
                return Reply.ok(catalogue(RENWU));
            case "xingqu_tags":
                return Reply.ok(catalogue(XINGQU));
            case "share_content": {
                JsonObject o = new JsonObject();
                o.addProperty("boy", "我在这里认识了很多有趣的朋友，快来和我一起聊天吧！");
                o.addProperty("girl", "来这里展示你的魅力，和有趣的人一起聊天吧！");
                return Reply.ok(o);
            }
            case "gift_list":
                return Reply.ok(giftList());
        }
        // A missing user_token reads as "" through str, tokens has no "" key, so users.get(null)
        // gives null and the request gets 401.
        U me = users.get(tokens.get(str(p, "user_token")));
        if (me == null) {
            return Reply.err(401, "登录已过期，请重新登录");
        }
        switch (method) {
            case "user_info":
                return Reply.ok(apiSide ? loginValue(me) : userJson(me, me));
            case "update_profile":
                return updateProfile(me, p);
            case "friend_info": {
                U u = users.get(num(p, "user_id"));
                if (u == null) return Reply.err(400, "用户不存在");
                if (u != me) u.renqi++;
                return Reply.ok(userJson(u, me));
            }
            case "search_list":
                return Reply.ok(search(me, str(p, "key"), num(p, "page"), num(p, "count")));
            case "user_find":
                return Reply.ok(find(me, str(p, "gender"), num(p, "page"), num(p, "count")));
            case "contact_list": {
                List<U> list = new ArrayList<U>();
                for (Integer id : me.contacts) {
                    if (users.containsKey(id) && !me.blacklist.contains(id)) list.add(users.get(id));
                }
                return Reply.ok(usersJson(list, me));
            }
            case "modify_remarks": {
                int id = num(p, "user_id");
                if (str(p, "content").isEmpty()) me.remarks.remove(id);
                else me.remarks.put(id, str(p, "content"));
                return Reply.ok(null);
            }
            case "delete_friend":
                me.contacts.remove(num(p, "user_id"));
                return Reply.ok(null);
            case "add_blacklist": {
                int id = num(p, "user_id");
                if (!users.containsKey(id) || id == me.id) return Reply.err(400, "用户不存在");
                me.blacklist.add(id);
                me.contacts.remove(id);
                return Reply.ok(null);
            }
            case "black_list": {
                List<U> list = new ArrayList<U>();
                for (Integer id : me.blacklist) list.add(users.get(id));
                return Reply.ok(usersJson(list, me));
            }
            case "out_blacklist":
                me.blacklist.remove(num(p, "user_id"));
                return Reply.ok(null);
            case "report_user": {
                if (!users.containsKey(num(p, "user_id"))) return Reply.err(400, "用户不存在");
                JsonObject o = new JsonObject();
                o.addProperty("from", me.id);
                o.addProperty("user_id", num(p, "user_id"));
                o.addProperty("reason", str(p, "reason"));
                o.addProperty("time", now());
                reports.add(o);
                return Reply.ok(null);
            }
            case "feedback": {
                if (str(p, "content").trim().isEmpty()) return Reply.err(400, "反馈内容不能为空");
                JsonObject o = new JsonObject();
                o.addProperty("from", me.id);
                o.addProperty("content", str(p, "content"));
                o.addProperty("time", now());
                feedbacks.add(o);
                return Reply.ok(null);
            }
            case "bind_mobilephone":
                return bindPhone(me, p);
            case "modify_password": {
                if (!str(p, "old_password").equals(me.password)) return Reply.err(400, "原密码错误");
                if (badPassword(str(p, "new_password"))) return Reply.err(400, "请输入6-12位密码");
                me.password = str(p, "new_password");
                return Reply.ok(null);
            }
            case "apply_certification":
                if (!basicComplete(me) || me.phone.isEmpty() || me.album.size() < 3) {
                    return Reply.err(400, "请先完成以上认证步骤");
                }
                me.isVerify = 1;
                return Reply.ok(userJson(me, me));
            case "hotrenwutag_list":
                return Reply.ok(hotTags());
            case "account_details": {
                JsonArray a = new JsonArray();
                for (int i = me.ledger.size() - 1; i >= 0; i--) a.add(me.ledger.get(i));
                return Reply.ok(a);
            }
            case "update_answer_time":
                me.answerSwitch = num(p, "answer_time_switch");
                if (p.has("answer_time_begin_time")) me.answerBegin = str(p, "answer_time_begin_time");
                if (p.has("answer_time_end_time")) me.answerEnd = str(p, "answer_time_end_time");
                return Reply.ok(null);
            case "upload_avstar_android": {
                String url = store(base, "avstar_" + me.id, ".jpg", str(p, "image"));
                if (url == null) return Reply.err(400, "请选择图片");
                me.avstar = url;
                return Reply.ok(userJson(me, me));
            }
            case "upload_record_android":
                return uploadRecord(me, p, base);
            case "album_praise":
                return praise(me, num(p, "album_id"));
            case "remove_photo":
                return removePhotos(me, p);
            case "send_gift":
                return sendGift(me, p);
            case "message_auth":
                return messageAuth(me, p);
            case "send_message": {
                // Messages themselves are not stored here; a 200 only confirms that the pair holds
                // an unexpired right, and it makes both users contacts.
                U u = users.get(num(p, "user_id"));
                // 400 makes the client offer to buy messaging, so other refusals use 1001
                if (u == null || u == me) return Reply.err(1001, "用户不存在");
                if (u.blacklist.contains(me.id)) return Reply.err(1001, "对方已将你拉黑");
                // The key from pair puts the smaller id first, so a right bought by either user
                // covers both directions, and an expired entry stays in the map until it is
                // extended.
                Long until = messageRights.get(pair(me.id, u.id));
                if (until == null || until < System.currentTimeMillis()) {
                    return Reply.err(400, "开通消息服务后才能发送消息");
                }
                befriend(me, u);
                return Reply.ok(null);
            }
            case "apply_phone":
                return applyPhone(me, p);
            case "accept_phone":
                return acceptPhone(me, p);
            case "cancel_phone":
            case "check_phone":
                return phoneState(me, num(p, "tel_id"), method.equals("cancel_phone"));
            case "rongyun_token": {
                JsonObject o = new JsonObject();
                o.addProperty("rongyun_token", me.imToken);
                return Reply.ok(o);
            }
            case "do_charge": {
                JsonObject o = new JsonObject();
                // The order only records the request with status "unpaid"; nothing in this class
                // marks it paid or adds diamonds, so do_charge never raises balance here.
                o.addProperty("order_id", "CZ" + System.currentTimeMillis() + (orders.size() + 1));
                o.addProperty("user_id", me.id);
                o.addProperty("money", num(p, "money"));
                o.addProperty("zuanshi_count", num(p, "zuanshi_count"));
                o.addProperty("pay_type", str(p, "pay_type"));
                o.addProperty("status", "unpaid");
                orders.add(o);
                JsonObject v = new JsonObject();
                v.addProperty("order_id", o.get("order_id").getAsString());
                return Reply.ok(v);
            }
        }
        return Reply.err(400, "未知方法");
    }

    // ---- accounts

    private Reply register(JsonObject p) {
        String nickname = str(p, "nickname").trim();
        String gender = str(p, "gender");
        gender = gender.contains("女") ? "女" : gender.contains("男") ? "男" : "";
        if (nickname.isEmpty()) return Reply.err(400, "昵称不能为空");
        if (badPassword(str(p, "password"))) return Reply.err(400, "请输入6-12位密码");
        if (gender.isEmpty()) return Reply.err(400, "请选择性别");
        for (U u : users.values()) {
            if (u.nickname.equals(nickname)) return Reply.err(400, "该昵称已被注册");
        }
        U u = new U();
        u.id = nextUserId++;
        u.nickname = nickname;
        u.gender = gender;
        u.password = str(p, "password");
        // within the ranges EditActivity's pickers offer
        u.height = gender.equals("男") ? 170 : 160;
        u.weight = gender.equals("男") ? 60 : 48;
        u.token = UUID.randomUUID().toString().replace("-", "");
        u.imToken = "im" + UUID.randomUUID().toString().replace("-", "");
        users.put(u.id, u);
        tokens.put(u.token, u.id);
        imTokens.put(u.imToken, u.id);
        return Reply.ok(loginValue(u));
    }

    /** login_id is the user id, the nickname or the bound phone number. */
    private Reply login(JsonObject p) {
        String id = str(p, "login_id").trim();
        for (U u : users.values()) {
            boolean match = id.equals(String.valueOf(u.id)) || id.equals(u.nickname) || id.equals(u.phone);
            if (match && !id.isEmpty() && u.password.equals(str(p, "password"))) return Reply.ok(loginValue(u));
        }
        return Reply.err(400, "用户名或密码错误");
    }

    private JsonObject loginValue(U u) {
        JsonObject o = new JsonObject();
        o.add("user_info", userJson(u, u));
        o.addProperty("user_token", u.token);
        o.addProperty("rongyun_token", u.imToken);
        return o;
    }

    /** type "password" (ForgotActivity) needs a bound number, "mobile" (BindActivity) a free one. */
    private Reply smsCode(JsonObject p) {
        String phone = str(p, "mobilephone");
        String type = str(p, "type");
        if (!phone.matches("1\\d{10}")) return Reply.err(400, "请输入正确的手机号");
        U owner = byPhone(phone);
        if (type.equals("password") && owner == null) return Reply.err(400, "该手机号未绑定账号");
        if (!type.equals("password") && owner != null) return Reply.err(400, "该手机号已被绑定");
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone + "|" + type, code);
        // there is no SMS: the code goes to stdout
        System.out.println("[stub server] SMS code for " + phone + " (" + type + "): " + code);
        return Reply.ok(null);
    }

    private boolean checkCode(String phone, String type, String code) {
        if (!code.equals(smsCodes.get(phone + "|" + type))) {
            return false;
        }
        smsCodes.remove(phone + "|" + type);
        return true;
    }

    private Reply forgetPassword(JsonObject p) {
        String phone = str(p, "mobilephone");
        U u = byPhone(phone);
        if (u == null) return Reply.err(400, "该手机号未绑定账号");
        if (badPassword(str(p, "new_password"))) return Reply.err(400, "请输入6-12位密码");
        if (!checkCode(phone, "password", str(p, "sms_code"))) return Reply.err(400, "验证码错误");
        u.password = str(p, "new_password");
        return Reply.ok(null);
    }

    private Reply bindPhone(U me, JsonObject p) {
        String phone = str(p, "mobilephone");
        U owner = byPhone(phone);
        if (owner != null && owner != me) return Reply.err(400, "该手机号已被绑定");
        if (!checkCode(phone, "mobile", str(p, "sms_code"))) return Reply.err(400, "验证码错误");
        me.phone = phone;
        return Reply.ok(userJson(me, me));
    }

    /** The flat fields of Utility.getUserJSON; avatar changes only through upload_avstar_android. */
    private Reply updateProfile(U me, JsonObject p) {
        if (p.has("nickname") && !str(p, "nickname").trim().isEmpty()) me.nickname = str(p, "nickname").trim();
        if (p.has("birthday")) me.birthday = str(p, "birthday");
        if (p.has("height") && num(p, "height") > 0) me.height = num(p, "height");
        if (p.has("weight") && num(p, "weight") > 0) me.weight = num(p, "weight");
        if (p.has("city")) me.city = str(p, "city");
        if (p.has("signature")) me.signature = str(p, "signature");
        if (p.has("tag_renwu") && p.get("tag_renwu").isJsonArray()) me.tagRenwu = strings(p.getAsJsonArray("tag_renwu"));
        if (p.has("tag_xingqu") && p.get("tag_xingqu").isJsonArray()) me.tagXingqu = strings(p.getAsJsonArray("tag_xingqu"));
        return Reply.ok(userJson(me, me));
    }

    // ---- lists

    private JsonArray search(U me, String key, int page, int count) {
        List<U> list = new ArrayList<U>();
        key = key.trim();
        if (!key.isEmpty()) {
            for (U u : users.values()) {
                if (u == me || me.blacklist.contains(u.id)) continue;
                if (key.equals(String.valueOf(u.id)) || u.nickname.contains(key)
                        || u.tagRenwu.contains(key) || u.tagXingqu.contains(key)) {
                    list.add(u);
                }
            }
        }
        return usersJson(page(list, page, count), me);
    }

    /** "魅力" ranks by charm, "人气" by popularity, anything else newest first; "男"/"女" filter. */
    private JsonArray find(U me, final String filter, int page, int count) {
        List<U> list = new ArrayList<U>();
        for (U u : users.values()) {
            if (u == me || me.blacklist.contains(u.id)) continue;
            if ((filter.equals("男") || filter.equals("女")) && !u.gender.equals(filter)) continue;
            list.add(u);
        }
        Collections.sort(list, new Comparator<U>() {
            @Override
            public int compare(U a, U b) {
                if (filter.equals("魅力")) return b.meili - a.meili;
                if (filter.equals("人气")) return b.renqi - a.renqi;
                return b.id - a.id;
            }
        });
        return usersJson(page(list, page, count), me);
    }

    private static List<U> page(List<U> list, int page, int count) {
        if (page < 1) page = 1;
        if (count < 1) count = 10;
        int from = Math.min((page - 1) * count, list.size());
        return list.subList(from, Math.min(from + count, list.size()));
    }

    private static JsonArray catalogue(String[][] cats) {
        JsonArray a = new JsonArray();
        for (String[] cat : cats) {
            JsonObject o = new JsonObject();
            o.addProperty("category_title", cat[0]);
            JsonArray tags = new JsonArray();
            for (int i = 1; i < cat.length; i++) tags.add(cat[i]);
            o.add("tags", tags);
            a.add(o);
        }
        return a;
    }

    /** Role tags in use, most used first, filled up from the catalogue to ten. */
    private JsonArray hotTags() {
        final Map<String, Integer> n = new LinkedHashMap<String, Integer>();
        for (U u : users.values()) {
            for (String t : u.tagRenwu) {
                if (!t.isEmpty()) n.put(t, n.containsKey(t) ? n.get(t) + 1 : 1);
            }
        }
        List<String> tags = new ArrayList<String>(n.keySet());
        Collections.sort(tags, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return n.get(b) - n.get(a);
            }
        });
        for (String[] cat : RENWU) {
            for (int i = 1; i < cat.length; i++) {
                if (!tags.contains(cat[i])) tags.add(cat[i]);
            }
        }
        JsonArray a = new JsonArray();
        for (String t : tags.subList(0, Math.min(10, tags.size()))) a.add(t);
        return a;
    }

    // ---- album

    private Reply uploadRecord(U me, JsonObject p, String base) {
        String url = store(base, "album_" + me.id, ".jpg", str(p, "image"));
        if (url == null) return Reply.err(400, "请选择图片");
        Photo ph = new Photo();
        ph.id = nextPhotoId++;
        ph.url = url;
        if (!str(p, "voice").isEmpty()) {
            byte[] voice = Base64.getMimeDecoder().decode(str(p, "voice"));
            ph.voice = store(base, "voice_" + me.id, ".amr", str(p, "voice"));
            ph.voiceLength = amrSeconds(voice);
        }
        me.album.add(ph);
        return Reply.ok(userJson(me, me));
    }

    private Reply praise(U me, int albumId) {
        for (U owner : users.values()) {
            for (Photo ph : owner.album) {
                if (ph.id == albumId) {
                    if (!ph.zans.add(me.id)) return Reply.err(400, "您已经赞过了");
                    owner.zan++;
                    JsonObject o = new JsonObject();
                    o.addProperty("count_zan", owner.zan);
                    return Reply.ok(o);
                }
            }
        }
        return Reply.err(400, "照片不存在");
    }

    /** album_id_list comes as the JSON text of an id array. */
    private Reply removePhotos(U me, JsonObject p) {
        JsonElement e = p.get("album_id_list");
        JsonArray ids = e == null ? new JsonArray()
                : e.isJsonArray() ? e.getAsJsonArray() : JsonParser.parseString(e.getAsString()).getAsJsonArray();
        Set<Integer> remove = new LinkedHashSet<Integer>();
        for (JsonElement id : ids) remove.add(id.getAsInt());
        for (int i = me.album.size() - 1; i >= 0; i--) {
            if (remove.contains(me.album.get(i).id)) me.album.remove(i);
        }
        return Reply.ok(userJson(me, me));
    }

    // ---- gifts, messaging, calls

    /** No icon: the app shows its own fallback image. */
    private JsonArray giftList() {
        JsonArray a = new JsonArray();
        for (String[] g : GIFTS) {
            JsonObject o = new JsonObject();
            o.addProperty("gift_id", Integer.parseInt(g[0]));
            o.addProperty("gift_name", g[1]);
            o.addProperty("gift_icon", "");
            o.addProperty("gift_value", Integer.parseInt(g[2]));
            a.add(o);
        }
        return a;
    }

    private Reply sendGift(U me, JsonObject p) {
        U u = users.get(num(p, "user_id"));
        if (u == null || u == me) return Reply.err(400, "用户不存在");
        if (u.blacklist.contains(me.id)) return Reply.err(1001, "对方已将你拉黑");
        String[] gift = null;
        for (String[] g : GIFTS) {
            if (g[0].equals(str(p, "gift_id"))) gift = g;
        }
        if (gift == null) return Reply.err(400, "礼物不存在");
        int value = Integer.parseInt(gift[2]);
        if (me.balance < value) return Reply.err(1003, "余额不足，请充值");
        debit(me, value, "赠送礼物-" + gift[1]);
        u.meili += value;
        befriend(me, u);
        JsonObject o = new JsonObject();
        o.addProperty("remaining_zuanshi", me.balance);
        return Reply.ok(o);
    }

    /** count_zuanshi 9 opens messaging with user_id (both ways) for a day, 99 for 30 days. */
    private Reply messageAuth(U me, JsonObject p) {
        U u = users.get(num(p, "user_id"));
        if (u == null || u == me) return Reply.err(400, "用户不存在");
        if (u.blacklist.contains(me.id)) return Reply.err(1001, "对方已将你拉黑");
        int price = num(p, "count_zuanshi");
        int days = price == 9 ? 1 : price == 99 ? 30 : 0;
        if (days == 0) return Reply.err(400, "参数错误");
        if (me.balance < price) return Reply.err(1003, "余额不足，请充值");
        debit(me, price, days == 1 ? "开通消息(1天)" : "开通消息(30天)");
        String key = pair(me.id, u.id);
        long from = Math.max(System.currentTimeMillis(), messageRights.containsKey(key) ? messageRights.get(key) : 0L);
        messageRights.put(key, from + days * 24L * 3600 * 1000);
        JsonObject o = new JsonObject();
        o.addProperty("remaining_zuanshi", me.balance);
        return Reply.ok(o);
    }

    /**
     * is_friend 1 (the target has the caller among its contacts) opens the call at once; otherwise
     * the call is a request the target answers with accept_phone. A failure message with "对方"
     * is about the target; the others send the caller to bind a phone number.
     */
    private Reply applyPhone(U me, JsonObject p) {
        U u = users.get(num(p, "user_id"));
        if (u == null || u == me) return Reply.err(1001, "对方不存在");
        if (me.phone.isEmpty()) return Reply.err(1002, "绑定手机号后才能拨打电话");
        if (u.blacklist.contains(me.id)) return Reply.err(1001, "对方已将你拉黑");
        for (Call c : calls.values()) {
            if (c.state.equals("CALLING") && (c.caller == u.id || c.target == u.id)) {
                return Reply.err(1001, "对方正在通话中");
            }
        }
        if (u.answerSwitch == 1 && inWindow(u.answerBegin, u.answerEnd)) {
            return Reply.err(1001, "对方处于免打扰时段");
        }
        Call c = new Call();
        c.id = nextCallId++;
        c.caller = me.id;
        c.target = u.id;
        boolean friend = u.contacts.contains(me.id);
        c.state = friend ? "CALLING" : "REQUESTED";
        c.start = System.currentTimeMillis();
        calls.put(c.id, c);
        JsonObject o = new JsonObject();
        o.addProperty("tel_id", String.valueOf(c.id));
        o.addProperty("is_friend", friend ? 1 : 0);
        return Reply.ok(o);
    }

    /** action "1" accepts the latest request from user_id (both become contacts), "0" refuses it. */
    private Reply acceptPhone(U me, JsonObject p) {
        U caller = users.get(num(p, "user_id"));
        if (caller == null) return Reply.err(400, "用户不存在");
        boolean accept = str(p, "action").equals("1");
        for (Call c : calls.values()) {
            if (c.caller == caller.id && c.target == me.id && c.state.equals("REQUESTED")) {
                c.state = accept ? "ACCEPTED" : "REFUSED";
            }
        }
        if (accept) befriend(me, caller);
        return Reply.ok(null);
    }

    /**
     * check_phone: 1004 while the call runs, 1003 when the caller cannot pay the started minute
     * (the call then ends), 200 with time_length and pay_zuanshi once ended. cancel_phone ends it.
     */
    private Reply phoneState(U me, int telId, boolean cancel) {
        Call c = calls.get(telId);
        if (c == null || (c.caller != me.id && c.target != me.id)) return Reply.err(400, "通话不存在");
        if (c.state.equals("CALLING")) {
            if (cancel) {
                endCall(c);
            } else {
                long seconds = (System.currentTimeMillis() - c.start) / 1000;
                // The balance must cover the minute now running, e.g. 61 s gives 4 * (1 + 1) = 8
                // diamonds; with less, the call is ended and billed through endCall.
                long needed = CALL_PRICE * (seconds / 60 + 1);
                if (users.get(c.caller).balance < needed) {
                    endCall(c);
                    return Reply.err(1003, "余额不足，请充值");
                }
                return Reply.err(1004, "通话中");
            }
        } else if (c.state.equals("REQUESTED")) {
            if (!cancel) return Reply.err(1004, "等待对方接听");
            c.state = "CANCELLED";
        }
        JsonObject o = new JsonObject();
        o.addProperty("time_length", String.format("%02d:%02d", c.seconds / 60, c.seconds % 60));
        o.addProperty("pay_zuanshi", c.pay);
        return Reply.ok(o);
    }

    /** The caller pays CALL_PRICE per started minute, at most the balance; the target gains as much charm. */
    private void endCall(Call c) {
        U caller = users.get(c.caller);
        c.seconds = (int) ((System.currentTimeMillis() - c.start) / 1000);
        // Started minutes round up, e.g. 61 s gives (61 + 59) / 60 = 2 minutes and 8 diamonds, but
        // never more than the caller holds, so balance stays at zero or above.
        c.pay = Math.min(CALL_PRICE * ((c.seconds + 59) / 60), caller.balance);
        if (c.pay > 0) debit(caller, c.pay, "语音通话");
        users.get(c.target).meili += c.pay;
        c.state = "ENDED";
    }

    // ---- helpers

    /** Sending a message or a gift, or accepting a call, makes both users contacts. */
    private static void befriend(U a, U b) {
        a.contacts.add(b.id);
        b.contacts.add(a.id);
    }

    private static String pair(int a, int b) {
        return Math.min(a, b) + "-" + Math.max(a, b);
    }

    private static boolean basicComplete(U u) {
        return !u.birthday.isEmpty() && !u.city.isEmpty() && !u.signature.isEmpty();
    }

    private void debit(U u, int count, String title) {
        u.balance -= count;
        u.ledger.add(entry(title, "2", count));
    }

    static JsonObject entry(String title, String type, int count) {
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.addProperty("create_time", now());
        o.addProperty("type", type);
        o.addProperty("count", count);
        return o;
    }

    private U byPhone(String phone) {
        for (U u : users.values()) {
            if (!phone.isEmpty() && u.phone.equals(phone)) return u;
        }
        return null;
    }

    /** The User JSON the client's model.User reads; balance and phone only for the user itself. */
    private JsonObject userJson(U u, U viewer) {
        boolean self = u == viewer;
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.id);
        o.addProperty("height", u.height);
        o.addProperty("count_renqi", u.renqi);
        o.addProperty("count_zan", u.zan);
        o.addProperty("count_meili", u.meili);
        o.addProperty("remaining_zuanshi", self ? u.balance : 0);
        o.addProperty("is_verify", u.isVerify);
        o.addProperty("is_complete_basic_info", basicComplete(u) ? 1 : 0);
        o.addProperty("is_complete_bind_mobilephone", u.phone.isEmpty() ? 0 : 1);
        o.addProperty("is_complete_upload_images", u.album.size() >= 3 ? 1 : 0);
        o.addProperty("is_friend", !self && viewer.contacts.contains(u.id) ? 1 : 0);
        JsonObject b = new JsonObject();
        b.addProperty("nickname", u.nickname);
        b.addProperty("gender", u.gender);
        b.addProperty("avstar", u.avstar);
        b.addProperty("avstar_small", u.avstar);
        b.addProperty("city", u.city);
        b.addProperty("xingzuo", xingzuo(u.birthday));
        b.addProperty("age", age(u.birthday));
        b.addProperty("birthday", u.birthday);
        b.addProperty("height", u.height);
        b.addProperty("weight", u.weight);
        b.addProperty("signature", u.signature);
        o.add("basic_info", b);
        JsonArray xq = new JsonArray();
        for (String t : u.tagXingqu) xq.add(t);
        o.add("tag_xingqu", xq);
        JsonArray rw = new JsonArray();
        for (String t : u.tagRenwu) rw.add(t);
        o.add("tag_renwu", rw);
        o.addProperty("bind_mobilephone", self ? u.phone : "");
        String remark = viewer.remarks.get(u.id);
        o.addProperty("remark", self || remark == null ? "" : remark);
        JsonArray album = new JsonArray();
        for (Photo ph : u.album) {
            JsonObject a = new JsonObject();
            a.addProperty("album_id", ph.id);
            a.addProperty("url", ph.url);
            a.addProperty("voice", ph.voice);
            a.addProperty("voice_length", ph.voiceLength);
            a.addProperty("is_zan", ph.zans.contains(viewer.id) ? 1 : 0);
            album.add(a);
        }
        o.add("album", album);
        return o;
    }

    private JsonArray usersJson(List<U> list, U viewer) {
        JsonArray a = new JsonArray();
        for (U u : list) a.add(userJson(u, viewer));
        return a;
    }

    /** Stores Base64 data as a file and returns its URL, or null when there is none. */
    private String store(String base, String prefix, String ext, String b64) {
        if (b64 == null || b64.isEmpty()) return null;
        String name = prefix + "_" + (nextFile++) + ext;
        files.put(name, Base64.getMimeDecoder().decode(b64));
        return base + "/files/" + name;
    }

    /** Length of an AMR-NB file (MediaRecorder's AMR_NB): 20 ms per frame. */
    private static int amrSeconds(byte[] data) {
        int[] sizes = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
        String head = "#!AMR\n";
        if (data.length < head.length() || !new String(data, 0, head.length(), StandardCharsets.ISO_8859_1).equals(head)) {
            return 0;
        }
        int frames = 0;
        for (int i = head.length(); i < data.length; frames++) {
            // Bits 3 to 6 of each frame's first byte index sizes, and the step adds that byte
            // itself, e.g. type 7 steps 1 + 31 = 32 bytes; the loop assumes the data ends on a
            // frame boundary.
            i += 1 + sizes[(data[i] >> 3) & 0x0F];
        }
        return (frames * 20 + 999) / 1000;
    }

    /** begin/end as "H:m:s"; a window past midnight wraps. */
    private static boolean inWindow(String begin, String end) {
        try {
            int b = minutes(begin), e = minutes(end);
            LocalTime t = LocalTime.now();
            int n = t.getHour() * 60 + t.getMinute();
            return b <= e ? n >= b && n < e : n >= b || n < e;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    private static int minutes(String hms) {
        String[] s = hms.split(":");
        return Integer.parseInt(s[0].trim()) * 60 + Integer.parseInt(s[1].trim());
    }

    private static int age(String birthday) {
        try {
            return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String xingzuo(String birthday) {
        try {
            LocalDate d = LocalDate.parse(birthday);
            String[] names = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座",
                    "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
            int[] starts = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
            int m = d.getMonthValue();
            // starts[m - 1] is the day the next sign begins in month m, e.g. 1990-03-25: 25 is not
            // below starts[2] = 21, so names[3] is returned; the trailing 摩羯座 covers late
            // December.
            return d.getDayOfMonth() < starts[m - 1] ? names[m - 1] : names[m];
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static boolean badPassword(String password) {
        return password.length() < 6 || password.length() > 12;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String str(JsonObject p, String key) {
        JsonElement e = p.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int num(JsonObject p, String key) {
        try {
            return Integer.parseInt(str(p, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static List<String> strings(JsonArray a) {
        List<String> list = new ArrayList<String>();
        for (JsonElement e : a) list.add(e.isJsonNull() ? "" : e.getAsString());
        return list;
    }
}
