package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stand-in for the recognition server (POST /ws/services/MainServlet, JSON in and out) used by
 * StartActivity/ResultActivity/StartHisActivity. Keeps its own users, face models and identify
 * records in memory; a recognition scores the sent picture against the kept model pixel by pixel.
 */
public class Recognition {
    /** Score at or above which completeIdentify records a recognition as passed. */
    public float passScore = 0.7f;

    private final Map<String, String> users = new HashMap<>();      // idCard -> MD5 password
    private final Map<String, byte[]> models = new HashMap<>();     // idCard -> picture
    private final Map<String, String> sessions = new HashMap<>();   // sessionId -> idCard
    private final Map<Integer, String> batches = new HashMap<>();   // batchId -> idCard
    private final Map<Integer, Float> scores = new HashMap<>();     // batchId -> last score
    private final Map<String, List<long[]>> records = new HashMap<>(); // idCard -> {time, result, live}
    private int sysNo, batchId;

    /** Adds a user; the password is given in plain text and kept as its MD5 hex. */
    public synchronized void addUser(String idCard, String password) {
        users.put(idCard, md5(password));
    }

    /** Keeps a model picture (Base64, as the app sends it) for an idCard. */
    public synchronized void addModel(String idCard, String base64Picture) {
        models.put(idCard, decode(base64Picture));
    }

    /** Adds an identify record for an idCard. */
    public synchronized void addRecord(String idCard, long time, int identifyResult, int liveResult) {
        records.computeIfAbsent(idCard, k -> new ArrayList<>()).add(0, new long[] {time, identifyResult, liveResult});
    }

    public void register(HttpServer http) {
        http.createContext("/ws/services/MainServlet", ex -> {
            String body = new String(StubServer.readBody(ex), StandardCharsets.UTF_8);
            String fnId = str(body, "fnId");
            String reply;
            try {
                reply = handle(fnId, body);
            } catch (RuntimeException e) {
                reply = reply(fnId, 9999, String.valueOf(e), "{}");
            }
            StubServer.send(ex, 200, "application/json;charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
        });
    }

    synchronized String handle(String fnId, String body) {
        if ("userLogin".equals(fnId)) {
            String idCard = str(body, "idCard");
            String pass = users.get(idCard);
            if (pass == null) {
                return reply(fnId, 1002, "用户不存在", "{}");
            }
            if (!pass.equalsIgnoreCase(str(body, "password"))) {
                return reply(fnId, 1003, "密码错误", "{}");
            }
            String sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, idCard);
            return reply(fnId, 0, "成功", "{\"sessionId\":" + q(sessionId) + ",\"sysNo\":" + (++sysNo) + "}");
        }
        String idCard = sessions.get(str(body, "sessionId"));
        if (idCard == null) {
            return reply(fnId, 1001, "会话无效", "{}");
        }
        if ("ifCanCreateModel".equals(fnId) || "ifCanIdentify".equals(fnId)) {
            if ("ifCanIdentify".equals(fnId) && !models.containsKey(idCard)) {
                return reply(fnId, 1025, "模板不存在", "{}");
            }
            batches.put(++batchId, idCard);
            return reply(fnId, 0, "成功", "{\"batchId\":" + batchId + "}");
        }
        if ("getIdentifyList".equals(fnId)) {
            List<long[]> list = records.getOrDefault(str(body, "idCard"), new ArrayList<>());
            int size = Integer.parseInt(str(body, "pageSize"));
            int from = Math.min(list.size(), (Integer.parseInt(str(body, "pageNo")) - 1) * size);
            StringBuilder sb = new StringBuilder();
            for (long[] r : list.subList(from, Math.min(list.size(), from + size))) {
                sb.append(sb.length() == 0 ? "" : ",").append("{\"identifyTime\":").append(r[0])
                        .append(",\"identifyResult\":").append(r[1]).append(",\"liveResult\":").append(r[2]).append('}');
            }
            return reply(fnId, 0, "成功", "{\"list\":[" + sb + "]}");
        }
        Integer batch = Integer.valueOf(num(body, "batchId"));
        if (!idCard.equals(batches.get(batch))) {
            return reply(fnId, 1004, "批次无效", "{}");
        }
        if ("backendCreateModel".equals(fnId)) {
            if (models.containsKey(idCard)) {
                return reply(fnId, 1026, "模板已存在", "{}");
            }
            models.put(idCard, decode(pic(body)));
            return reply(fnId, 0, "成功", "{}");
        }
        if ("backendRecognize".equals(fnId)) {
            float score = similarity(models.get(idCard), decode(pic(body)));
            scores.put(batch, score);
            String s = "\"" + score + "\"";
            return reply(fnId, 0, "成功", "{\"score\":{\"avgScore\":" + s + ",\"maxScore\":" + s + ",\"minScore\":" + s + "}}");
        }
        if ("completeIdentify".equals(fnId)) {
            Float score = scores.get(batch);
            addRecord(idCard, Long.parseLong(num(body, "createTime")), score != null && score >= passScore ? 1 : 0,
                    Integer.parseInt(num(body, "result")));
            return reply(fnId, 0, "成功", "{}");
        }
        return reply(fnId, 9998, "未知功能", "{}");
    }

    /** 1 minus the mean colour difference of two pictures of the same size; 0 otherwise. */
    static float similarity(byte[] a, byte[] b) {
        try {
            BufferedImage x = ImageIO.read(new ByteArrayInputStream(a));
            BufferedImage y = ImageIO.read(new ByteArrayInputStream(b));
            if (x == null || y == null || x.getWidth() != y.getWidth() || x.getHeight() != y.getHeight()) {
                return 0f;
            }
            double diff = 0;
            for (int i = 0; i < x.getWidth(); i++) {
                for (int j = 0; j < x.getHeight(); j++) {
                    int p = x.getRGB(i, j), r = y.getRGB(i, j);
                    for (int shift = 0; shift < 24; shift += 8) {
                        diff += Math.abs(((p >> shift) & 0xff) - ((r >> shift) & 0xff));
                    }
                }
            }
            return (float) (1 - diff / (255.0 * 3 * x.getWidth() * x.getHeight()));
        } catch (IOException e) {
            return 0f;
        }
    }

    static String reply(String fnId, int code, String msg, String respData) {
        return "{\"fnId\":" + q(fnId) + ",\"data\":{\"respCode\":" + code + ",\"isReUpload\":0,\"respMsg\":" + q(msg)
                + ",\"respData\":" + respData + "}}";
    }

    /** The first string value of key, or null. */
    static String str(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/") : null;
    }

    /** The first number (or quoted number) value of key, or null. */
    static String num(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?(-?\\d+)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String pic(String json) {
        Matcher m = Pattern.compile("\"pics\"\\s*:\\s*\\[\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/") : "";
    }

    static byte[] decode(String base64) {
        return java.util.Base64.getMimeDecoder().decode(base64.replace("\\n", "\n"));
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
