package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import javax.imageio.ImageIO;

/**
 * Stand-in for the portal server (PubInfo.URL): the welcome page the app shows, the photo
 * certification servlet, the message queue PollingService asks, and the newest version
 * UpdateManager reads. Its data are the persons, messages and version set on it.
 */
public class Portal {
    private static final Charset GBK = Charset.forName("GBK");
    private static final int MAX_FAILS = 3;
    private final Set<String> persons = new HashSet<>();
    private final Map<String, Integer> fails = new HashMap<>();
    private final Map<String, Queue<String>> messages = new HashMap<>();
    private int versionCode = 1;
    private String versionName = "1.0";

    /** A person (ID number) whose photos pass certification. */
    public synchronized void addPerson(String sfzhm) {
        persons.add(sfzhm);
    }

    /** Keeps a message for the user with this ID number; each query takes the next one. */
    public synchronized void addMessage(String sfzhm, String message) {
        messages.computeIfAbsent(sfzhm, k -> new ArrayDeque<>()).add(message);
    }

    public synchronized void setVersion(int code, String name) {
        versionCode = code;
        versionName = name;
    }

    void register(HttpServer http) {
        http.createContext("/", this::root);
        http.createContext("/mhso/welcome.jsp", ex -> html(ex, welcomePage()));
        http.createContext("/mhso/hanwangServlet", this::certify);
        http.createContext("/mhso/msg.m", this::queryMsg);
        http.createContext("/mhso/version.jsp", this::version);
    }

    // The bare address answers with the welcome page, so a city's base address checks as live.
    private void root(HttpExchange ex) throws IOException {
        if ("/".equals(ex.getRequestURI().getPath())) {
            html(ex, welcomePage());
        } else {
            StubServer.send(ex, 404, "text/plain", new byte[0]);
        }
    }

    // Photo certification: bz 0 passed, 1 failed, 2 once this person has failed MAX_FAILS times.
    private void certify(HttpExchange ex) throws IOException {
        Map<String, String> form = StubServer.form(ex, StandardCharsets.ISO_8859_1);
        String sfzhm = form.getOrDefault("sfzhm", "");
        String bz;
        String errtext;
        synchronized (this) {
            if (fails.getOrDefault(sfzhm, 0) >= MAX_FAILS) {
                bz = "2";
                errtext = "认证失败次数过多，请明天再试";
            } else if (!isPicture(form.get("dataImage"))) {
                bz = "1";
                errtext = "照片无法识别";
            } else if (!persons.contains(sfzhm)) {
                bz = "1";
                errtext = "照片与身份信息不符";
            } else {
                bz = "0";
                errtext = "认证通过";
            }
            if ("1".equals(bz)) {
                fails.merge(sfzhm, 1, Integer::sum);
            }
        }
        String json = "{\"bz\":\"" + bz + "\",\"errtext\":\"" + errtext + "\"}";
        StubServer.send(ex, 200, "application/json;charset=GBK", json.getBytes(GBK));
    }

    private static boolean isPicture(String base64) {
        try {
            byte[] bytes = java.util.Base64.getMimeDecoder().decode(base64);
            return ImageIO.read(new ByteArrayInputStream(bytes)) != null;
        } catch (Exception e) {
            return false;
        }
    }

    // The next message kept for sfzhm, or an empty body.
    private void queryMsg(HttpExchange ex) throws IOException {
        Map<String, String> form = StubServer.form(ex, StandardCharsets.UTF_8);
        String message = null;
        if ("queryMsg".equals(form.get("method"))) {
            synchronized (this) {
                Queue<String> queue = messages.get(form.getOrDefault("sfzhm", ""));
                message = queue == null ? null : queue.poll();
            }
        }
        StubServer.send(ex, 200, "text/plain;charset=utf-8", message == null ? new byte[0] : message.getBytes(StandardCharsets.UTF_8));
    }

    private void version(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String json;
        synchronized (this) {
            json = "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName
                    + "\",\"downloadUrl\":\"http://" + host + "/mhso/rsmc-" + versionName + ".apk\"}";
        }
        StubServer.send(ex, 200, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange ex, String page) throws IOException {
        StubServer.send(ex, 200, "text/html;charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String welcomePage() {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>网上服务大厅</title><script>\n"
                + "function doLogon(u, p, zddl) { document.getElementById('u').value = u; document.getElementById('p').value = p;"
                + " if (zddl == '1') { logon(); } }\n"
                + "function logon() { var u = document.getElementById('u').value, p = document.getElementById('p').value;"
                + " androidInt.updateLog(u, p, document.getElementById('s').checked ? '1' : '0', document.getElementById('a').checked ? '1' : '0');"
                + " androidInt.setPathLength('1'); document.getElementById('msg').innerText = '已登录: ' + u; }\n"
                + "function returnQRCode(code) { document.getElementById('msg').innerText = '二维码: ' + code; }\n"
                + "function show() { document.getElementById('msg').innerText = '照片认证通过'; }\n"
                + "function goBack() { androidInt.setPathLength('0'); document.getElementById('msg').innerText = ''; }\n"
                + "function setButtonToMiddle() { document.body.style.textAlign = 'center'; }\n"
                + "window.onload = function () { androidInt.setPathLength('0'); androidInt.initLogon(); };\n"
                + "</script></head><body>\n"
                + "<p>身份证号 <input id=\"u\"> 密码 <input id=\"p\" type=\"password\"></p>\n"
                + "<p><label><input id=\"s\" type=\"checkbox\">记住密码</label> <label><input id=\"a\" type=\"checkbox\">自动登录</label>"
                + " <button onclick=\"logon()\">登录</button> <button onclick=\"androidInt.cancle()\">注销</button></p>\n"
                + "<p><button onclick=\"androidInt.DeteFace()\">人脸认证</button> <button onclick=\"androidInt.DeteCard()\">证件认证</button>"
                + " <button onclick=\"androidInt.Eye('1,4,5,8', '2')\">活体检测</button> <button onclick=\"androidInt.QRCode()\">扫一扫</button></p>\n"
                + "<p id=\"msg\"></p></body></html>";
    }
}
