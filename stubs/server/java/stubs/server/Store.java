/*
 * Stand-in for the app's backend API: the in-memory state (users, posts, comments, likes, follows,
 * notices, orders, remote-camera commands) seeded from stubs/server/seed.json, and one method per
 * `Ucam.<group>.<name>` call. BackendServer does the HTTP part.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * Every account, post, token, code and order lives only in these maps, which reset() rebuilds from
 * seed.json, so a restart or reset drops everything the calls created, where the real service
 * keeps it.
 */
class Store {
    static final String FILES = "http://api.vendor.example/files/";
    static final String SHARE = "http://api.forum.example/ucam/share.php?post_id=";
    static final Set<String> COMMANDS = new HashSet<>(Arrays.asList("1", "2", "3", "4", "6", "10"));

    static class User {
        int id, vip, volumeMb;
        boolean admin;
        String name, pass, nick, phone, email, avatar, qq, volumeId = "", volumeTime = "";
        Set<Integer> follows = new LinkedHashSet<>();
        List<String> devices = new ArrayList<>();
    }
    static class Post {
        int id, author, views;
        long time;
        boolean commend, official;
        String type, file, thumb, content, city, status;
        Set<Integer> likes = new LinkedHashSet<>();
    }
    static class Comment {
        int id, post, user;
        long time;
        String text;
    }
    static class Notice {
        int to, from;
        long time;
        String type, text, post;
        boolean read;
    }
    static class Order {
        String id, prepay, codeUrl;
        int user;
        long time;
    }

    final File dir;
    final SecureRandom rnd = new SecureRandom();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Notice> notices = new ArrayList<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final Map<String, Integer> marks = new LinkedHashMap<>();
    final Map<String, Deque<String>> queued = new HashMap<>();
    JSONObject seed;
    boolean appForce;
    int nextUser, nextPost, nextComment, nextOrder;

    Store(File dir) throws Exception {
        this.dir = dir;
        reset();
    }

    /** Drops every change and loads the seed again. */
    synchronized void reset() throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), "UTF-8"));
        for (Map<?, ?> m : Arrays.asList(uploads, users, posts, tokens, codes, orders, marks, queued)) m.clear();
        comments.clear();
        notices.clear();
        long now = System.currentTimeMillis();
        JSONArray a = seed.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User();
            u.id = o.getInt("id");
            u.name = o.getString("name");
            u.pass = o.getString("password");
            u.nick = o.getString("nick");
            u.phone = o.optString("phone");
            u.email = o.optString("email");
            u.avatar = o.getString("avatar");
            u.vip = o.optInt("vip");
            u.volumeMb = o.optInt("volume_mb", 50);
            u.volumeId = o.optString("volume_id");
            u.volumeTime = o.optString("volume_time");
            u.admin = o.optInt("admin") == 1;
            JSONArray d = o.getJSONArray("devices");
            for (int k = 0; k < d.length(); k++) u.devices.add(d.getString(k));
            users.put(u.id, u);
            nextUser = Math.max(nextUser, u.id);
        }
        a = seed.getJSONArray("follows");
        for (int i = 0; i < a.length(); i++) users.get(a.getJSONArray(i).getInt(0)).follows.add(a.getJSONArray(i).getInt(1));
        a = seed.getJSONArray("posts");
        nextPost = 0;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Post x = new Post();
            x.id = ++nextPost;
            x.author = o.getInt("author");
            x.type = o.getString("type");
            x.file = o.getString("file");
            x.thumb = o.optString("thumb", x.file);
            x.content = o.getString("content");
            x.city = o.getString("city");
            x.views = o.optInt("views");
            x.commend = o.optInt("commend") == 1;
            x.official = o.optInt("official") == 1;
            x.status = o.optString("status", "publish");
            x.time = now - o.getLong("hours") * 3600000L;
            posts.put(x.id, x);
        }
        a = seed.getJSONArray("likes");
        for (int i = 0; i < a.length(); i++) posts.get(a.getJSONArray(i).getInt(1)).likes.add(a.getJSONArray(i).getInt(0));
        a = seed.getJSONArray("comments");
        nextComment = 0;
        for (int i = 0; i < a.length(); i++) {
            JSONArray c = a.getJSONArray(i);
            addComment(c.getInt(0), c.getInt(1), c.getString(2), now - (a.length() - i) * 600000L);
        }
        a = seed.getJSONArray("search_marks");
        for (int i = 0; i < a.length(); i++) marks.put(a.getString(i), a.length() - i);
        appForce = seed.getJSONObject("app_update").optInt("force") == 1;
        nextOrder = 0;
    }

    // ---- helpers ----
    static JSONObject res(int code, String msg) throws Exception { return new JSONObject().put("code", code).put("msg", msg); }
    static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }
    static String time(long t) { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t)); }
    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
    String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        return hex(b);
    }
    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
    User user(String id) { return users.get(num(id == null ? "" : id, -1)); }
    Post post(String id) { return posts.get(num(id == null ? "" : id, -1)); }
    String avatar(User u) { return FILES + u.avatar; }
    boolean visible(Post x, User v) { return "publish".equals(x.status) || (v != null && v.id == x.author); }
    List<Post> newest() {
        List<Post> l = new ArrayList<>(posts.values());
        Collections.reverse(l);
        return l;
    }
    int commentCount(int post) {
        int n = 0;
        for (Comment c : comments) if (c.post == post) n++;
        return n;
    }
    long usedBytes(User u) {
        long n = 0;
        for (Post x : posts.values()) {
            byte[] b = x.author == u.id && "private".equals(x.status) ? fileBytes(x.file) : null;
            n += b == null ? 0 : b.length;
        }
        return n;
    }

    byte[] fileBytes(String name) {
        if (uploads.containsKey(name)) return uploads.get(name);
        File f = new File(dir, "files/" + name);
        try {
            if (!name.contains("..") && f.isFile()) return Files.readAllBytes(f.toPath());
        } catch (Exception ignored) { }
        return null;
    }

    String md5(String name) throws Exception { return hex(MessageDigest.getInstance("MD5").digest(fileBytes(name))); }

    /** The user that username/usertoken (or user_name/user_token) name, or null. */
    User auth(Map<String, String> p) {
        String name = p.containsKey("user_name") ? p.get("user_name") : p.get("username");
        String token = p.containsKey("user_token") ? p.get("user_token") : p.get("usertoken");
        User u = token == null ? null : users.get(tokens.get(token));
        return u != null && u.name.equals(name) ? u : null;
    }

    User byAccount(String s) {
        if (s == null || s.isEmpty()) return null;
        for (User u : users.values()) if (s.equals(u.name) || s.equals(u.phone) || s.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    /** Items keyed "0","1",... of the page the request asks for (page from 1, number); code 0 past the end. */
    static JSONObject page(List<JSONObject> items, Map<String, String> p) throws Exception {
        int n = Math.max(1, num(p.getOrDefault("number", ""), 10)), from = (Math.max(1, num(p.getOrDefault("page", ""), 1)) - 1) * n;
        if (from >= items.size()) return res(0, "没有更多数据了");
        JSONObject r = res(1, "ok");
        for (int i = from; i < Math.min(items.size(), from + n); i++) r.put("" + (i - from), items.get(i));
        return r;
    }

    static JSONObject keyed(List<JSONObject> items) throws Exception {
        JSONObject r = res(1, "ok");
        for (int i = 0; i < items.size(); i++) r.put("" + i, items.get(i));
        return r;
    }

    JSONObject postJson(Post x, User v) throws Exception {
        User a = users.get(x.author);
        JSONObject o = new JSONObject().put("post_id", "" + x.id).put("author_id", "" + a.id).put("author_name", a.nick)
                .put("author_avatar", avatar(a)).put("post_type", x.type).put("post_content", x.content)
                .put("comment_num", "" + commentCount(x.id)).put("like_num", "" + x.likes.size()).put("post_views", "" + x.views)
                .put("city", x.city).put("post_time", time(x.time)).put("post_status", x.status)
                .put("is_follow", v != null && v.follows.contains(a.id) ? 1 : 0)
                .put("is_like", String.valueOf(v != null && x.likes.contains(v.id)))
                .put("url", SHARE + x.id).put("video_data_type", 0).put("vip_grade", a.vip);
        if ("video".equals(x.type)) o.put("video_url", FILES + x.file).put("video_img", FILES + x.thumb);
        else o.put("post_img", FILES + x.file).put("post_thum", FILES + x.thumb);
        return o;
    }

    JSONObject posts(List<Post> l, User v, Map<String, String> p) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (Post x : l) items.add(postJson(x, v));
        return page(items, p);
    }

    JSONObject userJson(User u, String id, String name, String avatar) throws Exception {
        return new JSONObject().put(id, "" + u.id).put(name, u.nick).put(avatar, avatar(u));
    }

    JSONObject loginJson(User u, String msg, int code) throws Exception {
        String token = hex(16);
        tokens.put(token, u.id);
        return res(code, msg).put("user_id", "" + u.id).put("user_name", u.name).put("user_token", token)
                .put("user_avatar", "<img src=\"" + avatar(u) + "\" />");
    }

    void notice(int to, int from, String type, String text, int post) {
        if (to == from || !users.containsKey(to)) return;
        Notice n = new Notice();
        n.to = to;
        n.from = from;
        n.type = type;
        n.text = text;
        n.post = post > 0 ? "" + post : "";
        n.time = System.currentTimeMillis();
        notices.add(n);
    }

    Comment addComment(int post, int user, String text, long time) {
        Comment c = new Comment();
        c.id = ++nextComment;
        c.post = post;
        c.user = user;
        c.text = text;
        c.time = time;
        comments.add(c);
        return c;
    }

    static boolean newer(String current, String next) {
        try {
            return Integer.parseInt(next.substring(next.lastIndexOf('_') + 1)) > Integer.parseInt(current.substring(current.lastIndexOf('_') + 1));
        } catch (Exception e) {
            return false;
        }
    }

    String issueCode(String to) {
        String code = String.format("%06d", rnd.nextInt(1000000));
        codes.put(to, code);
        // The code is only printed to standard output. It is not sent by SMS or email, though
        // get_code and password still answer that it was sent.
        System.out.println("[backend stand-in] verification code for " + to + ": " + code);
        return code;
    }

    static String account(Map<String, String> p) {
        String phone = p.get("phone"), email = p.get("email");
        if (phone != null && phone.matches("\\d{11}")) return phone;
        if (email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return email;
        return null;
    }

    // ---- the calls ----
    synchronized JSONObject call(String s, Map<String, String> p, Map<String, byte[]> files) throws Exception {
        User me = auth(p), v = user(p.get("user_id"));
        Post x = post(p.get("post_id"));
        switch (s) {
            case "Ucam.login.login": {
                User u = byAccount(p.get("username"));
                if (u == null || !u.pass.equals(p.get("password"))) return res(0, "用户名或密码错误");
                return loginJson(u, "登录成功", 1);
            }
            case "Ucam.login.qq": {
                String openid = p.get("openid");
                if (openid == null || openid.isEmpty() || p.getOrDefault("access_token", "").isEmpty()) return res(0, "QQ 授权失败");
                for (User u : users.values()) if (openid.equals(u.qq)) return loginJson(u, "登录成功", 1);
                User u = newUser("qq_" + openid, hex(8));
                u.qq = openid;
                return loginJson(u, "注册成功", 2);
            }
            case "Ucam.login.userrights": {
                if (v == null) return res(0, "用户不存在");
                int a = v.admin ? 1 : 0;
                return res(1, "ok").put("commend_post", a).put("del_post", a).put("show_recommend_extendbar", a);
            }
            case "Ucam.app.get_code": {
                String to = account(p);
                if (to == null) return res(0, "手机号或邮箱不正确");
                if (byAccount(to) != null) return res(0, "该账号已注册");
                issueCode(to);
                return res(1, "验证码已发送");
            }
            case "Ucam.user.reg": {
                String to = account(p), pass = p.getOrDefault("password", "");
                if (to == null || pass.isEmpty()) return res(0, "手机号、邮箱或密码不正确");
                if (byAccount(to) != null) return res(0, "该账号已注册");
                if (!codes.containsKey(to) || !codes.get(to).equals(p.get("code"))) return res(0, "验证码错误");
                codes.remove(to);
                User u = newUser(to, pass);
                if (to.contains("@")) u.email = to;
                else u.phone = to;
                return loginJson(u, "注册成功", 1);
            }
            case "Ucam.user.password": {
                String to = account(p);
                User u = byAccount(to);
                if (u == null) return res(0, "该账号未注册");
                if ("1".equals(p.get("type"))) {
                    issueCode(to);
                    return res(1, "验证码已发送");
                }
                if (!"2".equals(p.get("type"))) return res(0, "参数错误");
                if (!codes.containsKey(to) || !codes.get(to).equals(p.get("code"))) return res(0, "验证码错误");
                if (p.getOrDefault("password", "").isEmpty()) return res(0, "密码不能为空");
                codes.remove(to);
                u.pass = p.get("password");
                tokens.values().removeIf(id -> id == u.id);
                return res(1, "密码已重置，请重新登录");
            }
            case "Ucam.user.info": {
                User u = user(p.get("author_id"));
                if (u == null) return res(0, "用户不存在");
                int pub = 0, priv = 0, liked = 0, followers = 0, tips = 0;
                for (Post y : posts.values()) {
                    if (y.author == u.id) {
                        if ("private".equals(y.status)) priv++;
                        else pub++;
                    }
                    if (y.likes.contains(u.id)) liked++;
                }
                for (User f : users.values()) if (f.follows.contains(u.id)) followers++;
                for (Notice n : notices) if (n.to == u.id && !n.read) tips++;
                String volume = "" + u.volumeMb * 1024L * 1024L;
                return res(1, "ok").put("author_name", u.nick).put("author_avatar", avatar(u)).put("post_number", "" + (pub + priv))
                        .put("post_public_number", "" + pub).put("post_private_number", "" + priv)
                        .put("follower_number", "" + followers).put("following_number", "" + u.follows.size())
                        .put("like_number", "" + liked).put("tips_number", "" + tips).put("vip_grade", "" + u.vip)
                        .put("volume", volume).put("count_size", volume).put("volume_id", u.volumeId)
                        .put("volume_time", u.volumeTime).put("current_size", "" + usedBytes(u));
            }
            case "Ucam.user.like": {
                if (v == null || x == null || !visible(x, v)) return res(0, "操作失败");
                if (x.likes.remove(v.id)) return res(2, "已取消点赞");
                x.likes.add(v.id);
                notice(x.author, v.id, "like", " 赞了你的作品", x.id);
                return res(1, "点赞成功");
            }
            case "Ucam.user.get_like": {
                if (x == null) return res(0, "作品不存在");
                List<JSONObject> l = new ArrayList<>();
                for (int id : x.likes) l.add(0, userJson(users.get(id), "user_id", "name", "avatar"));
                return keyed(l);
            }
            case "Ucam.user.follow": {
                User t = user(p.get("follow_user_id"));
                if (me == null) return res(0, "请先登录");
                if (t == null || t == me) return res(0, "操作失败");
                if (me.follows.remove(t.id)) return res(3, "已取消关注");
                me.follows.add(t.id);
                return res(1, "关注成功");
            }
            case "Ucam.user.is_follow": {
                User a = user(p.get("author_id"));
                return a != null && a.follows.contains(num(p.getOrDefault("user_id", ""), -1)) ? res(1, "已关注") : res(0, "未关注");
            }
            case "Ucam.user.follow_list": {
                User a = user(p.get("author_id"));
                if (a == null) return res(0, "用户不存在");
                boolean following = "following".equals(p.get("type"));
                List<JSONObject> l = new ArrayList<>();
                for (User u : users.values())
                    if (following ? a.follows.contains(u.id) : u.follows.contains(a.id))
                        l.add(userJson(u, "author_id", "author_name", "author_avatar"));
                return page(l, p);
            }
            case "Ucam.user.notice": {
                if (me == null) return res(0, "请先登录");
                List<JSONObject> l = new ArrayList<>();
                for (Notice n : notices) {
                    if (n.to != me.id) continue;
                    User f = users.containsKey(n.from) ? users.get(n.from) : me;
                    l.add(0, userJson(f, "user_id", "name", "avatar").put("notice_time", time(n.time)).put("notice_type", n.type)
                            .put("notice_content", n.text).put("post_id", n.post));
                }
                if (num(p.getOrDefault("page", "1"), 1) == 1) for (Notice n : notices) if (n.to == me.id) n.read = true;
                return page(l, p);
            }
            case "Ucam.post.get_posts": {
                String type = p.getOrDefault("type", "new");
                if ("follow".equals(type) && v == null) return res(0, "请先登录");
                List<Post> l = new ArrayList<>();
                for (Post y : newest()) {
                    if (!"publish".equals(y.status) || y.official) continue;
                    if ("commend".equals(type) && !y.commend) continue;
                    if ("follow".equals(type) && !v.follows.contains(y.author)) continue;
                    l.add(y);
                }
                return posts(l, v, p);
            }
            case "Ucam.post.post_hot": {
                List<Post> l = new ArrayList<>();
                for (Post y : newest()) if ("publish".equals(y.status) && !y.official) l.add(y);
                l.sort((a, b) -> Integer.compare(score(b), score(a)));
                return posts(l, v, p);
            }
            case "Ucam.post.search": {
                String q = p.getOrDefault("name", "").trim().toLowerCase();
                if (q.isEmpty()) return res(0, "请输入关键词");
                marks.merge(q, 1, Integer::sum);
                List<Post> l = new ArrayList<>();
                for (Post y : newest()) {
                    User a = users.get(y.author);
                    if ("publish".equals(y.status) && (y.content.toLowerCase().contains(q) || a.nick.toLowerCase().contains(q) || a.name.toLowerCase().contains(q)))
                        l.add(y);
                }
                return posts(l, v, p);
            }
            case "Ucam.post.search_data": {
                List<Map.Entry<String, Integer>> l = new ArrayList<>(marks.entrySet());
                l.sort((a, b) -> b.getValue() - a.getValue());
                List<JSONObject> items = new ArrayList<>();
                for (int i = 0; i < Math.min(8, l.size()); i++) items.add(new JSONObject().put("name", l.get(i).getKey()));
                return keyed(items);
            }
            case "Ucam.post.post_user": {
                User a = user(p.get("author_id"));
                String type = p.getOrDefault("type", "works");
                if (a == null) return res(0, "用户不存在");
                if ("cloudspace".equals(type) && a != v) return res(0, "没有权限");
                List<Post> l = new ArrayList<>();
                for (Post y : newest()) {
                    if ("like".equals(type) ? y.likes.contains(a.id) && visible(y, v)
                            : "cloudspace".equals(type) ? y.author == a.id && "private".equals(y.status)
                            : y.author == a.id && visible(y, v)) l.add(y);
                }
                return posts(l, v, p);
            }
            case "Ucam.post.official_post": {
                List<Post> l = new ArrayList<>();
                for (Post y : newest()) if (y.official && "publish".equals(y.status)) l.add(y);
                return posts(l, v, p);
            }
            case "Ucam.post.get_postdata": {
                if (x == null || !visible(x, v)) return res(0, "作品不存在");
                JSONObject o = postJson(x, v);
                o.put("code", 1).put("msg", "ok");
                return o;
            }
            case "Ucam.post.views": {
                if (x == null) return res(0, "作品不存在");
                x.views++;
                return res(1, "ok");
            }
            case "Ucam.post.get_comment": {
                if (x == null) return res(0, "作品不存在");
                List<JSONObject> l = new ArrayList<>();
                for (Comment c : comments) {
                    if (c.post != x.id) continue;
                    l.add(0, userJson(users.get(c.user), "comment_user_id", "comment_user_name", "comment_user_avatar")
                            .put("comment_id", "" + c.id).put("comment_content", c.text).put("comment_time", time(c.time)));
                }
                return page(l, p);
            }
            case "Ucam.post.comment": {
                String text = p.getOrDefault("content", "").trim();
                if (me == null) return res(0, "请先登录");
                if (x == null || !visible(x, me)) return res(0, "作品不存在");
                if (text.isEmpty()) return res(0, "评论内容不能为空");
                addComment(x.id, me.id, text, System.currentTimeMillis());
                notice(x.author, me.id, "comment", " 评论了你的作品：" + text, x.id);
                return res(1, "评论成功");
            }
            case "Ucam.post.delete_comment": {
                if (me == null) return res(0, "请先登录");
                for (Comment c : comments) {
                    if (c.id != num(p.getOrDefault("comment_id", ""), -1) || x == null || c.post != x.id) continue;
                    if (c.user != me.id && x.author != me.id && !me.admin) return res(0, "没有权限");
                    comments.remove(c);
                    return res(1, "删除成功");
                }
                return res(0, "评论不存在");
            }
            case "Ucam.post.delete_post": {
                if (me == null) return res(0, "请先登录");
                if (x == null) return res(0, "作品不存在");
                if (x.author != me.id && !me.admin) return res(0, "没有权限");
                posts.remove(x.id);
                comments.removeIf(c -> c.post == x.id);
                uploads.remove(x.file);
                uploads.remove(x.thumb);
                notice(x.author, me.id, "delete_post", " 删除了你的作品：" + x.content, x.id);
                return res(1, "删除成功");
            }
            case "Ucam.post.update_post": {
                String status = p.get("post_status"), content = p.get("post_content");
                if (me == null) return res(0, "请先登录");
                if (x == null) return res(0, "作品不存在");
                if (x.author != me.id) return res(0, "没有权限");
                if (!"publish".equals(status) && !"private".equals(status)) return res(0, "参数错误");
                x.status = status;
                if (content != null && !content.isEmpty()) x.content = content;
                if ("private".equals(status)) x.commend = false;
                return res(1, "publish".equals(status) ? "已设为公开" : "已设为私密");
            }
            case "Ucam.post.commend": {
                if (me == null) return res(0, "请先登录");
                if (!me.admin) return res(0, "没有权限");
                if (x == null || !"publish".equals(x.status)) return res(0, "作品不存在");
                x.commend = !"cancel".equals(p.get("type"));
                return res(1, x.commend ? "推荐成功" : "已取消推荐");
            }
            case "Ucam.post.upload": return upload(me, p, files);
            case "Ucam.post.shop": {
                if (p.getOrDefault("id", "").isEmpty()) return res(0, "参数错误");
                JSONArray l = new JSONArray(), a = seed.getJSONArray("shop");
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    l.put(new JSONObject().put("title", o.getString("title")).put("url", o.getString("url")).put("icon_url", FILES + o.getString("icon")));
                }
                return res(1, "ok").put("0", l);
            }
            case "Ucam.app.slider": {
                JSONArray a = seed.getJSONArray("sliders");
                List<JSONObject> l = new ArrayList<>();
                for (int i = 0; i < a.length(); i++)
                    l.add(new JSONObject().put("link", a.getJSONObject(i).getString("link")).put("images", FILES + a.getJSONObject(i).getString("images")));
                return keyed(l);
            }
            case "Ucam.app.ad": {
                JSONArray a = seed.getJSONArray("ads");
                List<JSONObject> l = new ArrayList<>();
                for (int i = 0; i < a.length(); i++) l.add(new JSONObject().put("ad", a.getString(i)));
                return keyed(l);
            }
            case "Ucam.app.device_operation_video": {
                JSONArray a = seed.getJSONArray("tutorials");
                List<JSONObject> l = new ArrayList<>();
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    l.add(new JSONObject().put("title", o.getString("title")).put("thumb", FILES + o.getString("thumb")).put("url", FILES + o.getString("url")));
                }
                return keyed(l).put("num", l.size());
            }
            case "Ucam.app.firmware_update": {
                JSONArray a = seed.getJSONArray("firmware");
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    if (!o.getString("id").equals(p.get("root_id"))) continue;
                    String next = o.getString("new_version");
                    return res(1, "ok").put("id", o.getString("id")).put("new_version", next).put("url", FILES + o.getString("file"))
                            .put("md5", md5(o.getString("file"))).put("update", newer(p.getOrDefault("version", ""), next) ? "1" : "0");
                }
                return res(0, "没有该设备的固件");
            }
            case "Ucam.app.app_update": {
                JSONObject o = seed.getJSONObject("app_update");
                if (!"100001".equals(p.get("product_id"))) return res(0, "参数错误");
                return res(1, "ok").put("vercode", o.getInt("vercode")).put("version", o.getString("version"))
                        .put("filename", o.getString("filename")).put("downurl", FILES + o.getString("filename"))
                        .put("md5", md5(o.getString("filename"))).put("updateinfo", o.getString("updateinfo")).put("force", appForce ? 1 : 0);
            }
            case "Ucam.order.volume": return res(1, "ok").put("data", seed.getJSONArray("volumes"));
            case "Ucam.order.wechat_pay": return pay(me, p);
            case "Ucam.order.order_details": {
                if (order(p.get("prepayid")) == null) return res(0, "订单不存在");
                // Any order this stub knows reports status 0, unpaid. No call here ever marks an
                // order paid, where the real service reports the payment state WeChat Pay gives
                // it.
                return res(1, "未支付").put("status", "0");
            }
            case "Ucam.order.order_list": {
                if (v == null) return res(0, "用户不存在");
                String st = p.getOrDefault("status", "9");
                List<JSONObject> l = new ArrayList<>();
                for (Order o : orders.values())
                    if (o.user == v.id && ("9".equals(st) || "0".equals(st))) l.add(0, new JSONObject());
                return page(l, p);
            }
            case "Ucam.command.get_online": {
                if (me == null) return res(2, "登录已失效");
                return res(1, "ok").put("deviceList", new JSONArray(me.devices));
            }
            case "Ucam.command.get_user_unread_count": {
                if (me == null) return res(2, "登录已失效");
                int n = 0;
                for (String d : me.devices) n += queued.getOrDefault(d, new ArrayDeque<>()).size();
                return res(1, "ok").put("count", n);
            }
            case "Ucam.command.send_by_user": {
                String uuid = p.get("uuid"), cmd = p.getOrDefault("cmd", "");
                if (me == null) return res(2, "登录已失效");
                if (!me.devices.contains(uuid)) return res(100, "设备不在线");
                Deque<String> q = queued.computeIfAbsent(uuid, k -> new ArrayDeque<>());
                if (!q.isEmpty()) return res(102, "上一条命令还在执行");
                q.add(cmd);
                return res(1, "命令已发送").put("send_time", time(System.currentTimeMillis()));
            }
            case "Ucam.command.get_result_user": {
                String uuid = p.get("uuid");
                if (me == null) return res(2, "登录已失效");
                if (!me.devices.contains(uuid)) return res(100, "设备不在线");
                String c = queued.getOrDefault(uuid, new ArrayDeque<>()).poll();
                if (c == null) return res(0, "暂无结果");
                // No camera runs the command. The result is the user's own queued command handed
                // back on the next poll, and exec_time is simply the time of that poll.
                return res(1, "ok").put("cmd", num(c, 0)).put("ds", COMMANDS.contains(c) ? 2 : 10)
                        .put("exec_time", time(System.currentTimeMillis()));
            }
            default:
                return res(0, "未知接口 " + s);
        }
    }

    int score(Post y) { return y.views + 10 * y.likes.size() + 5 * commentCount(y.id); }

    User newUser(String name, String pass) throws Exception {
        User u = new User();
        u.id = ++nextUser;
        u.name = name;
        u.pass = pass;
        u.nick = "ucam" + u.id;
        u.avatar = seed.getString("default_avatar");
        u.volumeMb = 50;
        users.put(u.id, u);
        return u;
    }

    JSONObject upload(User me, Map<String, String> p, Map<String, byte[]> files) throws Exception {
        String type = p.get("post_type"), status = p.get("post_status");
        byte[] data = files.get("file");
        if (me == null) return res(0, "请先登录");
        if (!"image".equals(type) && !"video".equals(type) || !"publish".equals(status) && !"private".equals(status)) return res(0, "参数错误");
        if (data == null || data.length == 0) return res(0, "没有文件");
        if ("private".equals(status) && usedBytes(me) + data.length > me.volumeMb * 1024L * 1024L) return res(0, "云空间已满");
        Post x = new Post();
        x.id = ++nextPost;
        x.author = me.id;
        x.type = type;
        x.status = status;
        x.city = "中国";
        x.content = p.getOrDefault("post_content", "");
        x.time = System.currentTimeMillis();
        String ext = p.getOrDefault("file.name", "").replaceAll("^.*\\.", "").toLowerCase();
        x.file = "u" + x.id + "." + (ext.matches("[a-z0-9]{2,4}") ? ext : "video".equals(type) ? "mp4" : "jpg");
        uploads.put(x.file, data);
        x.thumb = x.file;
        if ("video".equals(type)) {
            x.thumb = "v1.jpg";
            if (files.containsKey("thumb")) uploads.put(x.thumb = "u" + x.id + "_t.jpg", files.get("thumb"));
        }
        posts.put(x.id, x);
        return res(1, "ok").put("post_id", "" + x.id);
    }

    JSONObject pay(User me, Map<String, String> p) throws Exception {
        if (me == null) return res(0, "请先登录");
        JSONArray a = seed.getJSONArray("volumes");
        JSONObject g = null;
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("id").equals(p.get("id"))) g = a.getJSONObject(i);
        if (g == null || !g.getString("volume").equals(p.get("volume")) || !g.getString("price_discount").equals(p.get("price")))
            return res(0, "商品信息有误");
        Order o = new Order();
        o.id = "UC" + (100000 + ++nextOrder);
        o.prepay = "wx" + hex(14);
        o.codeUrl = "weixin://wxpay/bizpayurl?pr=" + o.id;
        o.user = me.id;
        o.time = System.currentTimeMillis();
        orders.put(o.id, o);
        JSONObject r = res(1, "订单已生成，请完成支付");
        if ("NATIVE".equals(p.get("trade"))) return r.put("code_url", o.codeUrl);
        String nonce = hex(8), ts = "" + o.time / 1000;
        // The sign is an MD5 of only the prepay id, nonce and timestamp. WeChat Pay's app
        // signature instead covers the sorted request parameters and the merchant key, so this
        // value would not pass WeChat's check.
        return r.put("prepayid", o.prepay).put("noncestr", nonce).put("timestamp", ts)
                .put("sign", hex(MessageDigest.getInstance("MD5").digest((o.prepay + nonce + ts).getBytes("UTF-8"))).toUpperCase());
    }

    Order order(String id) {
        for (Order o : orders.values()) if (o.prepay.equals(id) || o.codeUrl.equals(id)) return o;
        return null;
    }

    /** The Me tab's QR login: the scanned page's POST with the app's username/usertoken and type 3. */
    synchronized JSONObject qrAuth(Map<String, String> p) throws Exception {
        if (!"3".equals(p.get("type"))) return res(0, "二维码无效");
        return auth(p) == null ? res(0, "登录已失效，请重新登录") : res(1, "扫码登录成功");
    }

    /** The remote camera's current frame, or null when the user or device is not allowed. */
    synchronized byte[] remoteImage(Map<String, String> p) {
        User me = auth(p);
        // Every allowed device gets the same fixed cam.jpg, not a frame taken from that camera.
        return me != null && me.devices.contains(p.get("uuid")) ? fileBytes("cam.jpg") : null;
    }

    /** The web pages under /ucam/: the seed's pages and a post's share page. */
    synchronized String page(String path, Map<String, String> p) throws Exception {
        String title, body;
        if ("share.php".equals(path)) {
            Post x = post(p.get("post_id"));
            if (x == null || !"publish".equals(x.status)) return null;
            title = esc(users.get(x.author).nick);
            body = "<p>" + esc(x.content) + "</p><img src=\"" + FILES + x.thumb + "\" width=\"100%\">";
        } else {
            JSONObject pages = seed.getJSONObject("pages");
            if (!pages.has(path)) return null;
            if ("checkon.html".equals(path)) return pages.getString(path);
            title = esc(pages.getString(path));
            body = "<p>后台替身的占位页面。</p>";
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
    }
}
