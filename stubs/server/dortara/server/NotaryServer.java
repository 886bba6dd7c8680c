// Stand-in for the notary identity server the library calls: registration, SMS codes, faces, keys, signatures (in memory).
package dortara.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every reply is JSON {code, msg, data}; code 0 is success, any other code carries the message the
 * screens show. Requests made by RequestHelper carry a "sign" param: hex of the SM2 encryption (key
 * SsRelay.ENC_PRIV) of the other params sorted by key as "k1=v1&k2=v2"; a request whose sign does
 * not decrypt to that string is refused. Registration steps are tied to a session id (sid); signed-in
 * calls find the user by the "token" header.
 */
public class NotaryServer {

    static final int OK = 0, BAD_SIGN = 1001, BAD_PARAM = 1002, BAD_CODE = 2006, NO_CODE = 2007, NO_LOGIN = 2401,
            NO_USER = 3001, NO_SESSION = 3003, NO_SMS = 3004, FACE_FAIL = 3005, VIDEO_FAIL = 3008,
            SIGNATURE_FAIL = 3009, PHONE_USED = 3010;

    private static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOM = new ECDomainParameters(X9);
    private static final byte[] IDA = "1234567812345678".getBytes();
    private static final SecureRandom RND = new SecureRandom();
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    private static HttpServer server;
    private static ExecutorService executor;

    private static final Map<String, String> codes = new HashMap<>();      // phone -> last SMS code
    private static final Map<String, Session> sessions = new HashMap<>();  // sid -> registration session
    private static final Map<String, User> byId = new HashMap<>();         // id number -> user
    private static final Map<String, User> byPhone = new HashMap<>();      // phone -> user
    private static final Map<String, User> byToken = new HashMap<>();      // token -> user
    private static final Map<String, Sign> signs = new HashMap<>();        // signName -> signature image
    private static final Map<String, JSONObject> bizCodes = new HashMap<>(); // bizNo -> signed request data
    private static int signCount = 0;

    static class Session {
        String sid, name, idNumber, mobile, idType = "1", scene = "REGISTER";
        boolean smsOk, faceCodeSent;
        byte[] face, video;
        Map<String, byte[]> files = new HashMap<>();
    }

    static class User {
        String name, idNumber, mobile, idType = "1", token, publicKey, rsaPublic, rsaPrivate;
        byte[] face, video;
        Map<String, byte[]> files = new HashMap<>();
        boolean smsOk;
        Sign sign;
    }

    static class Sign {
        String name, sn, type, owner;
        byte[] png;
    }

    static class Req {
        Map<String, String> params = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("dortara.server.port", "8086"));
        start(port);
        System.out.println("Notary server listening on http://127.0.0.1:" + port);
    }

    public static synchronized HttpServer start(int port) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", NotaryServer::serve);
        executor = Executors.newCachedThreadPool();
        s.setExecutor(executor);
        s.start();
        server = s;
        return s;
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        executor = null;
    }

    /** The last code texted to this phone, as the user would read it on the phone; null if none. */
    public static String lastCode(String phone) {
        synchronized (NotaryServer.class) {
            return codes.get(phone);
        }
    }

    // ---- HTTP ----

    static void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] raw = readAll(ex.getRequestBody());
            Req r = new Req();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                if (!h.getValue().isEmpty()) r.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            if (path.startsWith("/app/ss/")) {
                send(ex, 200, "application/json;charset=utf-8",
                        SsRelay.handle(path, r.headers, new String(raw, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/app/image/sign/")) {
                byte[] png = image(path.substring("/app/image/sign/".length()), r.headers.get("token"));
                if (png == null) send(ex, 404, "text/plain", "not found".getBytes());
                else send(ex, 200, "image/png", png);
                return;
            }
            parseBody(r, ex.getRequestHeaders().getFirst("Content-Type"), raw);
            JSONObject reply;
            if (!signOk(r.params)) {
                reply = fail(BAD_SIGN, "签名校验失败");
            } else {
                synchronized (NotaryServer.class) {
                    reply = route(path, r);
                }
            }
            int status = reply == null ? 404 : 200;
            if (reply == null) reply = fail(404, "接口不存在");
            send(ex, status, "application/json;charset=utf-8", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json;charset=utf-8",
                    fail(500, "服务器错误: " + e.getMessage()).toJSONString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Fills r.params and r.files from a multipart, urlencoded or JSON body. */
    static void parseBody(Req r, String type, byte[] raw) throws IOException {
        type = type == null ? "" : type;
        String lower = type.toLowerCase();
        if (lower.startsWith("multipart/")) {
            Matcher m = BOUNDARY.matcher(type);
            if (!m.find()) return;
            // ISO-8859-1 maps bytes to chars one to one, so offsets found in the text are byte offsets
            String s = new String(raw, StandardCharsets.ISO_8859_1);
            String b = "--" + m.group(1);
            int pos = s.indexOf(b);
            while (pos >= 0 && !s.startsWith("--", pos + b.length())) {
                int start = s.indexOf("\r\n", pos) + 2;
                int next = s.indexOf("\r\n" + b, start);
                int headEnd = s.indexOf("\r\n\r\n", start);
                if (next < 0 || headEnd < 0 || headEnd > next) break;
                String head = s.substring(start, headEnd);
                byte[] content = s.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
                String name = attr(head, "name"), filename = attr(head, "filename");
                if (name != null) {
                    if (filename != null) r.files.put(name, content);
                    else r.params.put(name, new String(content, StandardCharsets.UTF_8));
                }
                pos = next + 2;
            }
        } else if (lower.startsWith("application/x-www-form-urlencoded")) {
            for (String kv : new String(raw, StandardCharsets.UTF_8).split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) r.params.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        } else if (raw.length > 0) {
            JSONObject json = JSONObject.parseObject(new String(raw, StandardCharsets.UTF_8));
            if (json != null) {
                for (Map.Entry<String, Object> e : json.entrySet()) {
                    if (e.getValue() != null) r.params.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }
    }

    static String attr(String head, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /** The sign param must decrypt to the other params sorted by key and joined as k=v with '&'. */
    static boolean signOk(Map<String, String> params) {
        String sign = params.get("sign");
        if (sign == null || sign.isEmpty()) return false;
        try {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
                if (e.getKey().equals("sign")) continue;
                if (sb.length() > 0) sb.append('&');
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
            SM2Engine eng = new SM2Engine(SM2Engine.Mode.C1C3C2);
            eng.init(false, new ECPrivateKeyParameters(new BigInteger(SsRelay.ENC_PRIV, 16), DOM));
            byte[] c = Hex.decode(sign);
            return new String(eng.processBlock(c, 0, c.length), StandardCharsets.UTF_8).equals(sb.toString());
        } catch (Exception e) {
            return false;
        }
    }

    static JSONObject ok(JSONObject data) {
        JSONObject o = new JSONObject();
        o.put("code", OK);
        o.put("msg", "success");
        o.put("data", data == null ? new JSONObject() : data);
        return o;
    }

    static JSONObject fail(int code, String msg) {
        JSONObject o = new JSONObject();
        o.put("code", code);
        o.put("msg", msg);
        return o;
    }

    // ---- endpoints ----

    static JSONObject route(String path, Req r) throws Exception {
        Map<String, String> p = r.params;
        switch (path) {
            case "/app/register/nopic": {
                String name = p.get("name"), idNumber = p.get("idNumber"), mobile = p.get("mobile");
                if (empty(name)) return fail(BAD_PARAM, "姓名不能为空");
                if (idNumber == null || idNumber.length() != 18) return fail(BAD_PARAM, "身份证号格式有误");
                if (!isPhone(mobile)) return fail(BAD_PARAM, "请输入有效的手机号");
                Session s = newSession(name, idNumber, mobile, "REGISTER");
                return ok(data("sid", s.sid));
            }
            case "/app/register/sms/send1": {
                String mobile = p.get("mobile");
                if (!isPhone(mobile)) return fail(BAD_PARAM, "请输入有效的手机号");
                Session s = newSession(null, null, mobile, "REGISTER");
                sendCode(mobile);
                return ok(data("sid", s.sid));
            }
            case "/app/register/apply1": {
                Session s = sessions.get(p.get("sid"));
                if (s == null) return fail(NO_SESSION, "会话已失效，请重新获取验证码");
                JSONObject err = checkCode(s.mobile, p.get("code"));
                if (err != null) return err;
                if (empty(p.get("name")) || empty(p.get("idNumber"))) return fail(BAD_PARAM, "姓名和证件号码不能为空");
                s.name = p.get("name");
                s.idNumber = p.get("idNumber");
                if (!empty(p.get("idType"))) s.idType = p.get("idType");
                s.smsOk = true;
                return ok(null);
            }
            case "/app/register/active": {
                User u = byId.get(p.get("idNumber"));
                if (u == null) return fail(NO_USER, "用户不存在，请先注册");
                if (!empty(p.get("idType")) && !p.get("idType").equals(u.idType)) return fail(NO_USER, "证件类型与注册信息不符");
                Session s = newSession(u.name, u.idNumber, u.mobile, "ACTIVE");
                s.idType = u.idType;
                JSONObject d = data("sid", s.sid);
                d.put("mobile", u.mobile);
                d.put("lastName", u.name.substring(0, 1));
                d.put("firstName", u.name.substring(1));
                d.put("scene", "ACTIVE");
                return ok(d);
            }
        }
        if (path.startsWith("/app/register/")) return registerStep(path, r);
        return userStep(path, r);
    }

    /** Registration steps that work on an existing session. */
    static JSONObject registerStep(String path, Req r) throws Exception {
        Map<String, String> p = r.params;
        Session s = sessions.get(p.get("sid"));
        if (s == null) return fail(NO_SESSION, "会话已失效，请重新开始");
        switch (path) {
            case "/app/register/sms/send":
                sendCode(s.mobile);
                return ok(null);
            case "/app/register/sms/verify": {
                JSONObject err = checkCode(s.mobile, p.get("code"));
                if (err != null) return err;
                s.smsOk = true;
                return ok(null);
            }
            case "/app/register/face/sms":
                sendCode(s.mobile);
                s.faceCodeSent = true;
                return ok(data("mobile", s.mobile));
            case "/app/register/face": {
                if (!s.smsOk) return fail(NO_SMS, "请先完成短信验证");
                byte[] face = r.files.get("upFile");
                if (face == null || face.length == 0) return fail(FACE_FAIL, "人脸认证未通过");
                s.face = face;
                return ok(null);
            }
            case "/app/register/face/video": {
                if (!s.smsOk && !s.faceCodeSent) return fail(NO_SMS, "请先完成短信验证");
                byte[] video = r.files.get("videoFile");
                if (video == null || video.length == 0) return fail(VIDEO_FAIL, "视频人脸核验未通过");
                s.video = video;
                s.smsOk = true; // the user read the texted code aloud in the video (the words are not checked)
                return ok(null);
            }
            case "/app/register/face1": {
                User u = byId.get(s.idNumber);
                if (u == null) return fail(NO_USER, "用户不存在，请先注册");
                if (!faceMatches(u, r.files.get("file"))) return fail(FACE_FAIL, "人脸比对不通过");
                return ok(null);
            }
            case "/app/register/upload": {
                if (empty(s.idNumber) || !s.smsOk) return fail(NO_SMS, "请先完成身份信息和短信验证");
                if (r.files.isEmpty()) return fail(BAD_PARAM, "请上传证件照片");
                s.files.putAll(r.files);
                // the manual review is taken as passed at once: the user can now activate
                User u = saveUser(s);
                byte[] face = r.files.containsKey("avatarFile") ? r.files.get("avatarFile") : r.files.get("handFile");
                if (face != null && face.length > 0) u.face = face;
                u.files.putAll(r.files);
                System.out.println("Manual review of " + u.idNumber + " passed (" + r.files.keySet() + ")");
                return ok(null);
            }
            case "/app/register/preset":
                if (!s.smsOk) return fail(NO_SMS, "请先完成短信验证");
                return ok(null);
            case "/app/register/finish":
                return finish(s, p);
        }
        return null;
    }

    static JSONObject finish(Session s, Map<String, String> p) throws Exception {
        if (!s.smsOk) return fail(NO_SMS, "请先完成短信验证");
        JSONObject d = JSONObject.parseObject(empty(p.get("data")) ? "{}" : p.get("data"));
        if (d.getString("idNumber") != null && !d.getString("idNumber").equals(s.idNumber)) return fail(BAD_PARAM, "注册信息不一致");
        User u;
        if ("ACTIVE".equals(p.get("scene"))) {
            u = byId.get(s.idNumber);
            if (u == null) return fail(NO_USER, "用户不存在，请先注册");
        } else {
            if (s.face == null && s.video == null) return fail(FACE_FAIL, "请先完成人脸认证");
            u = saveUser(s);
        }
        if (!empty(p.get("publicKey"))) u.publicKey = p.get("publicKey");
        if (u.token != null) byToken.remove(u.token);
        u.token = UUID.randomUUID().toString().replace("-", "");
        byToken.put(u.token, u);
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024, RND);
        KeyPair kp = g.generateKeyPair();
        u.rsaPublic = Base64.getEncoder().encodeToString(kp.getPublic().getEncoded());
        u.rsaPrivate = Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded());
        sessions.remove(s.sid);
        JSONObject out = data("token", u.token);
        out.put("encryptPrivateKey", u.rsaPrivate);
        out.put("encryptPublicKey", u.rsaPublic);
        out.put("name", u.name);
        out.put("idNumber", u.idNumber);
        out.put("mobile", u.mobile);
        System.out.println("Registered " + u.idNumber + " (" + u.name + ", " + u.mobile + ")");
        return ok(out);
    }

    /** Calls of a signed-in user, found by the token header; /app/user/check needs no token. */
    static JSONObject userStep(String path, Req r) throws Exception {
        Map<String, String> p = r.params;
        if (path.equals("/app/user/check")) {
            User u = byId.get(p.get("idNumber"));
            if (u == null) return fail(NO_USER, "用户不存在，请先注册");
            if (!u.name.equals(p.get("name"))) return fail(FACE_FAIL, "姓名与身份证号不匹配");
            byte[] photo = empty(p.get("photo")) ? null : Base64.getMimeDecoder().decode(p.get("photo"));
            if (!faceMatches(u, photo)) return fail(FACE_FAIL, "人脸比对不通过");
            return ok(null);
        }
        if (!path.startsWith("/app/")) return null;
        User u = byToken.get(r.headers.get("token"));
        if (u == null) return fail(NO_LOGIN, "登录已失效，请重新认证");
        switch (path) {
            case "/app/face":
                if (!faceMatches(u, r.files.get("file"))) return fail(FACE_FAIL, "人脸比对不通过");
                return ok(null);
            case "/app/sms/send":
                sendCode(u.mobile);
                return ok(null);
            case "/app/sms/verify": {
                JSONObject err = checkCode(u.mobile, p.get("code"));
                if (err != null) return err;
                u.smsOk = true;
                return ok(null);
            }
            case "/app/preset":
                if (!u.smsOk) return fail(NO_SMS, "请先完成短信验证");
                return ok(null);
            case "/app/signature/check": {
                if (!u.smsOk) return fail(NO_SMS, "请先完成短信验证");
                JSONObject d = JSONObject.parseObject(empty(p.get("data")) ? "{}" : p.get("data"));
                if (!u.idNumber.equals(d.getString("idnumber"))
                        || !verify(p.get("publicKey"), p.get("data"), p.get("signature"))) return fail(SIGNATURE_FAIL, "签名验证失败");
                u.publicKey = p.get("publicKey");
                u.smsOk = false;
                return ok(null);
            }
            case "/app/sms/send/phone": {
                String mobile = p.get("mobile");
                if (!isPhone(mobile)) return fail(BAD_PARAM, "请输入有效的手机号");
                if (byPhone.containsKey(mobile) && byPhone.get(mobile) != u) return fail(PHONE_USED, "该手机号已被使用");
                sendCode(mobile);
                return ok(null);
            }
            case "/app/user/phone": {
                String mobile = p.get("mobile");
                if (!isPhone(mobile)) return fail(BAD_PARAM, "请输入有效的手机号");
                if (byPhone.containsKey(mobile) && byPhone.get(mobile) != u) return fail(PHONE_USED, "该手机号已被使用");
                JSONObject err = checkCode(mobile, p.get("code"));
                if (err != null) return err;
                byPhone.remove(u.mobile);
                u.mobile = mobile;
                byPhone.put(mobile, u);
                return ok(null);
            }
            case "/app/getCode": {
                JSONObject d = JSONObject.parseObject(empty(p.get("data")) ? "{}" : p.get("data"));
                if (empty(d.getString("bizNo"))) return fail(BAD_PARAM, "业务编号不能为空");
                d.put("idNumber", u.idNumber);
                bizCodes.put(d.getString("bizNo"), d);
                System.out.println("Sign code for biz " + d.getString("bizNo") + " by " + u.idNumber + ": hash " + d.getString("hash"));
                return ok(data("bizNo", d.getString("bizNo")));
            }
            case "/app/sign/get":
                if (u.sign == null) u.sign = newSign(u, nameImage(u.name, 0), "系统生成");
                return ok(signData(u.sign));
            case "/app/sign/generate":
                return ok(signData(newSign(u, nameImage(u.name, signCount), "系统生成")));
            case "/app/sign/set": {
                Sign s = signs.get(p.get("signName"));
                if (s == null || !s.owner.equals(u.idNumber)) return fail(BAD_PARAM, "签名不存在");
                u.sign = s;
                return ok(signData(s));
            }
            case "/app/sign/hand": {
                byte[] png = r.files.get("file");
                if (png == null || png.length == 0) return fail(BAD_PARAM, "请先手写签名");
                u.sign = newSign(u, png, "手写签名");
                return ok(signData(u.sign));
            }
        }
        return null;
    }

    // ---- helpers ----

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static boolean isPhone(String s) {
        return s != null && s.matches("\\d{11}");
    }

    static JSONObject data(String key, Object value) {
        JSONObject d = new JSONObject();
        d.put(key, value);
        return d;
    }

    static Session newSession(String name, String idNumber, String mobile, String scene) {
        Session s = new Session();
        s.sid = UUID.randomUUID().toString().replace("-", "");
        s.name = name;
        s.idNumber = idNumber;
        s.mobile = mobile;
        s.scene = scene;
        sessions.put(s.sid, s);
        return s;
    }

    /** Creates or refreshes the user of a registration session, keyed by id number and phone. */
    static User saveUser(Session s) {
        User u = byId.get(s.idNumber);
        if (u == null) {
            u = new User();
            byId.put(s.idNumber, u);
        }
        if (u.mobile != null) byPhone.remove(u.mobile);
        u.name = s.name;
        u.idNumber = s.idNumber;
        u.mobile = s.mobile;
        u.idType = s.idType;
        if (s.face != null) u.face = s.face;
        if (s.video != null) u.video = s.video;
        u.files.putAll(s.files);
        byPhone.put(u.mobile, u);
        return u;
    }

    static void sendCode(String phone) {
        String code = String.format("%06d", RND.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
    }

    /** null when the code is the last one texted to the phone, else the failure reply. */
    static JSONObject checkCode(String phone, String code) {
        String sent = codes.get(phone);
        if (sent == null) return fail(NO_CODE, "请先获取验证码");
        if (!sent.equals(code == null ? "" : code.trim())) return fail(BAD_CODE, "验证码错误");
        return null;
    }

    /** A user passes a face check when a face is on file for them and a face picture was sent. */
    static boolean faceMatches(User u, byte[] face) {
        return u != null && u.face != null && u.face.length > 0 && face != null && face.length > 0;
    }

    /** SM2 signature (DER) over SM3(Za || data), Za with the fixed user id 1234567812345678. */
    static boolean verify(String pubHex, String data, String sigHex) {
        try {
            SM2Signer signer = new SM2Signer();
            signer.init(false, new ParametersWithID(new ECPublicKeyParameters(DOM.getCurve().decodePoint(Hex.decode(pubHex)), DOM), IDA));
            byte[] m = data.getBytes(StandardCharsets.UTF_8);
            signer.update(m, 0, m.length);
            return signer.verifySignature(Hex.decode(sigHex));
        } catch (Exception e) {
            return false;
        }
    }

    static Sign newSign(User u, byte[] png, String type) {
        Sign s = new Sign();
        s.name = UUID.randomUUID().toString().replace("-", "") + ".png";
        s.sn = String.format("QM%08d", ++signCount);
        s.type = type;
        s.owner = u.idNumber;
        s.png = png;
        signs.put(s.name, s);
        return s;
    }

    static JSONObject signData(Sign s) {
        JSONObject d = data("signName", s.name);
        d.put("signSn", s.sn);
        d.put("signType", s.type);
        return d;
    }

    /** The image of a signature, only for its owner (token header). */
    static synchronized byte[] image(String name, String token) {
        Sign s = signs.get(name);
        User u = byToken.get(token);
        return s != null && u != null && s.owner.equals(u.idNumber) ? s.png : null;
    }

    /** A PNG of the name in one of three font styles; without fonts, a pen stroke per character. */
    static byte[] nameImage(String name, int style) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(360, 140, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.BLACK);
        g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        try {
            g.setFont(new java.awt.Font(java.awt.Font.SERIF, style % 3, 72));
            g.drawString(name, 20, 100);
        } catch (Throwable t) {
            g.setStroke(new java.awt.BasicStroke(5));
            for (int i = 0; i < name.length(); i++) {
                int c = name.charAt(i), x = 20 + i * 80;
                g.drawLine(x, 30 + c % 40, x + 60, 110 - c % 30);
                g.drawLine(x + 10, 110 - c % 50, x + 50 + c % 20, 40);
            }
        }
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }
}
