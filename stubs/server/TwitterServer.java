/*
 * STAND-IN for Twitter's API, which can't be had here: the calls twitter4j 4.0.7 makes for ExrTwitter.
 * Plain HTTP for the API (request token, access token, verify credentials, update with media) and
 * HTTPS for the authorize page the app opens (its certificate is made by keytool at start). The
 * authorize page approves for the stand-in's user and redirects to the callback given with the request
 * token; only that token's verifier is traded for an access token. Each post is kept and printed.
 * twitter4j is pointed here by the twitter4j.* settings (see README).
 *
 * Start: java stubs/server/TwitterServer.java [http port] [https port]   (defaults 18781, 18782)
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TwitterServer {

    /** The stand-in's only user. */
    public static final long USER_ID = 4242;
    public static final String SCREEN_NAME = "happily_tester";

    /** What was posted with update_with_media. */
    public static class Post {
        public final String text;
        public final String mediaName;
        public final byte[] media;

        Post(String text, String mediaName, byte[] media) {
            this.text = text;
            this.mediaName = mediaName;
            this.media = media;
        }
    }

    public final List<Post> posts = new CopyOnWriteArrayList<>();
    private final Map<String, String> callbacks = new HashMap<>();
    private final Map<String, String> verifiers = new HashMap<>();
    private final Map<String, Boolean> accessTokens = new HashMap<>();
    private final HttpServer api;
    private final HttpsServer authorize;
    private final File keystore;

    public TwitterServer(int port, int httpsPort) throws Exception {
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        api.createContext("/", wrap(this::handleApi));
        keystore = File.createTempFile("twitter-stand-in", ".p12");
        keystore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stand-in", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-validity", "30", "-storetype", "PKCS12", "-storepass", "stand-in", "-keystore", keystore.getPath())
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "stand-in".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        authorize = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        authorize.setHttpsConfigurator(new HttpsConfigurator(ssl));
        authorize.createContext("/oauth/authorize", wrap(this::handleAuthorize));
    }

    public TwitterServer start() {
        api.start();
        authorize.start();
        System.out.println("twitter stand-in on http://127.0.0.1:" + api.getAddress().getPort()
                + "/ and https://127.0.0.1:" + authorize.getAddress().getPort() + "/oauth/authorize");
        return this;
    }

    public void stop() {
        api.stop(0);
        authorize.stop(0);
        keystore.delete();
    }

    public static void main(String[] args) throws Exception {
        new TwitterServer(args.length > 0 ? Integer.parseInt(args[0]) : 18781,
                args.length > 1 ? Integer.parseInt(args[1]) : 18782).start();
    }

    private interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    private static HttpHandler wrap(Handler h) {
        return ex -> {
            try {
                h.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "{\"errors\":[{\"code\":131,\"message\":\"" + e + "\"}]}");
            }
        };
    }

    private synchronized void handleAuthorize(HttpExchange ex) throws IOException {
        String token = params(ex.getRequestURI().getRawQuery()).get("oauth_token");
        String callback = callbacks.get(token);
        if (callback == null) {
            send(ex, 400, "unknown request token");
            return;
        }
        String verifier = "v" + UUID.randomUUID().toString().replace("-", "");
        verifiers.put(token, verifier);
        ex.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
                + "oauth_token=" + token + "&oauth_verifier=" + verifier);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private synchronized void handleApi(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> oauth = oauthHeader(ex.getRequestHeaders().getFirst("Authorization"));
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/")) {
            oauth.putAll(params(new String(body, StandardCharsets.UTF_8)));
        }
        String token = oauth.get("oauth_token");
        if (path.equals("/oauth/request_token")) {
            String requestToken = "rt" + UUID.randomUUID().toString().replace("-", "");
            callbacks.put(requestToken, oauth.get("oauth_callback"));
            send(ex, 200, "oauth_token=" + requestToken + "&oauth_token_secret=rs" + requestToken.substring(2)
                    + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/access_token")) {
            String expected = verifiers.remove(token);
            if (expected == null || !expected.equals(oauth.get("oauth_verifier"))) {
                send(ex, 401, "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
                return;
            }
            callbacks.remove(token);
            String access = USER_ID + "-" + UUID.randomUUID().toString().replace("-", "");
            accessTokens.put(access, true);
            send(ex, 200, "oauth_token=" + access + "&oauth_token_secret=as" + UUID.randomUUID().toString().replace("-", "")
                    + "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
        } else if (!accessTokens.containsKey(token)) {
            send(ex, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
        } else if (path.endsWith("/account/verify_credentials.json")) {
            send(ex, 200, "{\"id\":" + USER_ID + ",\"screen_name\":\"" + SCREEN_NAME + "\"}");
        } else if (path.endsWith("/statuses/update_with_media.json")) {
            Post post = multipart(body, type.replaceFirst(".*boundary=", ""));
            posts.add(post);
            System.out.println("twitter stand-in: tweet \"" + post.text + "\" with " + post.mediaName
                    + " (" + post.media.length + " bytes)");
            String created = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
            send(ex, 200, "{\"id\":" + posts.size() + ",\"text\":\"" + jsonText(post.text) + "\",\"created_at\":\""
                    + created + "\"}");
        } else {
            send(ex, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
        }
    }

    /** The text as the inside of a JSON string. */
    private static String jsonText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : (text == null ? "" : text).toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }

    /** The parts status and media[] of a multipart/form-data body. */
    private static Post multipart(byte[] body, String boundary) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String text = null;
        String name = null;
        byte[] media = null;
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int end = part.endsWith("\r\n") ? part.length() - 2 : part.length();
            if (split < 0 || split + 4 > end) continue;
            String head = part.substring(0, split);
            byte[] content = part.substring(split + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("name=\"status\"")) {
                text = new String(content, StandardCharsets.UTF_8);
            } else if (head.contains("name=\"media[]\"")) {
                Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                name = m.find() ? m.group(1) : "";
                media = content;
            }
        }
        return new Post(text, name, media);
    }

    private static Map<String, String> oauthHeader(String header) {
        Map<String, String> map = new HashMap<>();
        if (header != null) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
            while (m.find()) {
                map.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = Arrays.copyOf(pair.split("=", 2), 2);
                if (kv[1] != null) map.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
