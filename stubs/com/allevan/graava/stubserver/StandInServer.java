/*
 * Stand-in for the remote HTTP services the app calls, which can't be reached here. One small server on
 * 127.0.0.1 (port 8089 by default) that implements just the requests the app sends, keeping real state:
 *   /                  the app's own backend (R.string.graava_api_url): registeruser, login, rest/post, rest/post/<id>/view
 *   /vimeo             the Vimeo API (R.string.vimeo_api_url): oauth, me/videos, the upload PUT, the complete DELETE,
 *                      the video PATCH
 *   /vine/api          the Vine API (R.string.vine_api_url): users/authenticate, posts
 *   /vine/media        the Vine media host (R.string.vine_media_url): the video and thumbnail PUTs
 *   /instagram/api     the Instagram API (R.string.instagram_api_url): oauth/authorize (implicit flow), v1/users/self,
 *                      v1/users/self/media/recent
 *   /instagram/www     the Instagram web pages (R.string.instagram_web_url): user, tag, query and post pages
 *   /instagram/media   the Instagram media files (images and videos the test or run put in)
 *   /music             the music catalogue CDN (R.string.music_catalogue_url): audio files served from a folder
 *   /cognito-identity  Amazon Cognito Identity (R.string.cognito_identity_url), JSON 1.1: GetId, GetOpenIdToken,
 *                      GetCredentialsForIdentity
 *   /s3                Amazon S3, path-style (R.string.s3_url): object PUT and GET, the multipart upload calls
 * Tests start it with new StandInServer(folder).start() and stop it afterwards; main() runs it on its own.
 */
package com.allevan.graava.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    public static final int DEFAULT_PORT = 8089;

    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");
    private static final Pattern QUERY = Pattern.compile("ig_(user|hashtag)\\((.*?)\\)\\s*\\{\\s*media\\.after\\((.*?),\\s*(\\d+)\\)");
    private static final int PAGE_SIZE = 12;

    private final int port;
    private final File musicDir;
    private final Gson gson = new Gson();
    private HttpServer server;
    private ExecutorService executor;

    // the app's backend
    private final Map<String, String[]> accounts = new HashMap<>();        // username -> {password, identityId}
    private final Map<String, String> loginTokens = new HashMap<>();       // token -> username
    private final List<JsonObject> posts = new ArrayList<>();
    private long lastPostTimestamp;
    private int lastPostId;

    // Vimeo
    private final Map<String, String> vimeoCodes = new HashMap<>();        // authorization code -> redirect_uri
    private final List<String> vimeoTokens = new ArrayList<>();
    private final Map<String, VimeoTicket> vimeoTickets = new HashMap<>();
    private final Map<String, JsonObject> vimeoVideos = new HashMap<>();
    private final Map<String, byte[]> vimeoVideoBytes = new HashMap<>();
    private final Map<String, String> vimeoVideoOwners = new HashMap<>(); // video id -> token
    private int lastVimeoVideoId = 100000;

    // Vine
    private final Map<String, String> vineUsers = new HashMap<>();         // username -> password
    private final Map<String, String> vineSessions = new HashMap<>();      // session key -> username
    private final Map<String, byte[]> vineUploads = new HashMap<>();       // upload key -> bytes
    private final Map<String, String> vineUploadOwners = new HashMap<>();  // upload key -> username
    private final List<Map<String, String>> vinePosts = new ArrayList<>();

    // Instagram
    private final Map<String, String> instagramUserIds = new LinkedHashMap<>(); // username -> id
    private final Map<String, String> instagramTokens = new HashMap<>();        // access token -> username
    private final List<InstagramItem> instagramMedia = new ArrayList<>();       // oldest first
    private final List<String> csrfTokens = new ArrayList<>();
    private long lastInstagramTime;

    // Cognito Identity and S3
    private final List<String> cognitoIdentities = new ArrayList<>();      // made by GetId
    private final Map<String, String> cognitoLogins = new HashMap<>();     // provider + " " + token -> identity id
    private final Map<String, String> openIdTokens = new HashMap<>();      // token -> identity id
    private final Map<String, S3Object> s3Objects = new HashMap<>();       // bucket/key -> object
    private final Map<String, Map<Integer, byte[]>> s3Uploads = new HashMap<>(); // multipart upload id -> parts

    private static class VimeoTicket {
        final String token;
        byte[] bytes = new byte[0];

        VimeoTicket(String token) {
            this.token = token;
        }
    }

    private static class S3Object {
        byte[] bytes;
        String contentType;
        final Map<String, String> metadata = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    private static class InstagramItem {
        String id;
        String code;
        String username;
        String caption;
        File image;
        File video;
        int width;
        int height;
        long time;
    }

    public StandInServer(File musicDir) {
        this(DEFAULT_PORT, musicDir);
    }

    public StandInServer(int port, File musicDir) {
        this.port = port;
        this.musicDir = musicDir;
    }

    /**
     * Binds 127.0.0.1:port. While another run holds the port (tests of other builds on this machine), it waits for
     * it, up to two minutes.
     */
    public StandInServer start() throws IOException {
        long giveUpAt = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > giveUpAt) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    throw new IOException(ie);
                }
            }
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Arguments: [music folder] [port]; defaults "music" and 8089. */
    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "music");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        StandInServer standIn = new StandInServer(port, folder).start();
        System.out.println("Stand-in server on " + standIn.getBaseUrl() + ", music from " + folder.getAbsolutePath());
    }

    // ---- what a test or run puts in, and reads back ----

    /** A Vimeo user who already authorized the app: returns the access token. */
    public synchronized String addVimeoToken() {
        String token = newKey();
        vimeoTokens.add(token);
        return token;
    }

    public synchronized byte[] getVimeoVideoBytes(String videoId) {
        return vimeoVideoBytes.get(videoId);
    }

    /** The video's metadata as JSON (uri, name, description, privacy.view), or null. */
    public synchronized String getVimeoVideo(String videoId) {
        JsonObject video = vimeoVideos.get(videoId);
        return video == null ? null : video.toString();
    }

    /** The object S3 holds at bucket/key, or null. */
    public synchronized byte[] getS3Object(String bucketAndKey) {
        S3Object object = s3Objects.get(bucketAndKey);
        return object == null ? null : object.bytes;
    }

    public synchronized void addVineUser(String username, String password) {
        vineUsers.put(username, password);
    }

    public synchronized byte[] getVineUpload(String uploadKey) {
        return vineUploads.get(uploadKey);
    }

    /** Published Vine posts: username, videoUrl, thumbnailUrl, description. */
    public synchronized List<Map<String, String>> getVinePosts() {
        return new ArrayList<>(vinePosts);
    }

    /** An Instagram user who logged in to the app: returns the access token. */
    public synchronized String addInstagramUser(String username) {
        if (!instagramUserIds.containsKey(username)) {
            instagramUserIds.put(username, String.valueOf(1000 + instagramUserIds.size()));
        }
        String token = newKey();
        instagramTokens.put(token, username);
        return token;
    }

    /**
     * Adds a media item of the user, newer than all before: a picture, or a video when video isn't null (image is
     * then its cover). Hashtags in the caption make it show on those tag pages. Returns the item's code.
     */
    public synchronized String addInstagramMedia(String username, String caption, File image, File video, int width, int height) {
        if (!instagramUserIds.containsKey(username)) {
            addInstagramUser(username);
        }
        InstagramItem item = new InstagramItem();
        item.id = String.valueOf(5000 + instagramMedia.size());
        item.code = "c" + Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()), 36);
        item.username = username;
        item.caption = caption;
        item.image = image;
        item.video = video;
        item.width = width;
        item.height = height;
        lastInstagramTime = Math.max(System.currentTimeMillis() / 1000, lastInstagramTime + 1);
        item.time = lastInstagramTime;
        instagramMedia.add(item);
        return item.code;
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/vimeo/")) {
            vimeo(ex, path.substring("/vimeo".length()));
        } else if (path.startsWith("/vine/api/")) {
            vineApi(ex, path.substring("/vine/api".length()));
        } else if (path.startsWith("/vine/media/")) {
            vineMedia(ex, path.substring("/vine/media".length()));
        } else if (path.startsWith("/instagram/api/")) {
            instagramApi(ex, path.substring("/instagram/api".length()));
        } else if (path.startsWith("/instagram/www/")) {
            instagramWeb(ex, path.substring("/instagram/www".length()));
        } else if (path.startsWith("/instagram/media/")) {
            instagramFile(ex, path.substring("/instagram/media/".length()));
        } else if (path.startsWith("/music/")) {
            music(ex, path.substring("/music/".length()));
        } else if (path.startsWith("/cognito-identity")) {
            cognitoIdentity(ex);
        } else if (path.startsWith("/s3/")) {
            s3(ex, path.substring("/s3/".length()));
        } else {
            backend(ex, path);
        }
    }

    // ---- the app's backend ----

    private synchronized void backend(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod();
        if (method.equals("POST") && path.equals("/registeruser")) {
            Map<String, String> form = form(ex);
            String username = form.get("username");
            String password = form.get("password");
            if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
                sendJson(ex, 400, error("username and password are required"));
            } else if (accounts.containsKey(username)) {
                sendJson(ex, 406, error("e-mail already in use"));
            } else {
                String identityId = "us-east-1:" + UUID.randomUUID();
                accounts.put(username, new String[]{password, identityId});
                JsonObject answer = new JsonObject();
                answer.addProperty("username", username);
                answer.addProperty("identityId", identityId);
                sendJson(ex, 200, answer);
            }
        } else if (method.equals("POST") && path.equals("/login")) {
            Map<String, String> form = form(ex);
            String[] account = accounts.get(form.get("username"));
            if (account == null || !account[0].equals(form.get("password"))) {
                sendJson(ex, 401, error("wrong username or password"));
            } else {
                String token = newKey();
                loginTokens.put(token, form.get("username"));
                JsonObject answer = new JsonObject();
                answer.addProperty("identityId", account[1]);
                answer.addProperty("token", token);
                sendJson(ex, 200, answer);
            }
        } else if (method.equals("GET") && (path.equals("/rest/post") || path.equals("/rest/post/"))) {
            Map<String, String> query = query(ex);
            int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 20;
            Long maxId = query.containsKey("max_id") ? Long.valueOf(query.get("max_id")) : null;
            Long sinceId = query.containsKey("since_id") ? Long.valueOf(query.get("since_id")) : null;
            JsonArray page = new JsonArray();
            // newest first; max_id and since_id are timestamps, both exclusive
            for (int i = posts.size() - 1; i >= 0 && page.size() < count; i--) {
                long timestamp = posts.get(i).get("timestamp").getAsLong();
                if ((maxId == null || timestamp < maxId) && (sinceId == null || timestamp > sinceId)) {
                    page.add(posts.get(i));
                }
            }
            sendJson(ex, 200, page);
        } else if (method.equals("POST") && path.equals("/rest/post")) {
            JsonElement body;
            try {
                body = new JsonParser().parse(new String(body(ex), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                body = null;
            }
            if (body == null || !body.isJsonObject()) {
                sendJson(ex, 400, error("a JSON object is required"));
                return;
            }
            JsonObject post = body.getAsJsonObject();
            lastPostTimestamp = Math.max(System.currentTimeMillis(), lastPostTimestamp + 1);
            post.addProperty("id", String.valueOf(++lastPostId));
            post.addProperty("timestamp", lastPostTimestamp);
            post.addProperty("createdDate", Instant.ofEpochMilli(lastPostTimestamp).toString());
            if (!post.has("userId") && post.has("video") && post.getAsJsonObject("video").has("userId")) {
                post.add("userId", post.getAsJsonObject("video").get("userId"));
            }
            if (!post.has("counter")) {
                post.addProperty("counter", 0);
            }
            posts.add(post);
            sendJson(ex, 200, post);
        } else if (method.equals("POST") && path.matches("/rest/post/[^/]+/view")) {
            String id = path.split("/")[3];
            for (JsonObject post : posts) {
                if (post.get("id").getAsString().equals(id)) {
                    post.addProperty("counter", post.get("counter").getAsLong() + 1);
                    sendJson(ex, 200, post);
                    return;
                }
            }
            sendJson(ex, 404, error("no such post"));
        } else {
            sendJson(ex, 404, error("not found"));
        }
    }

    // ---- Vimeo ----

    private synchronized void vimeo(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod();
        if (method.equals("GET") && path.equals("/oauth/authorize")) {
            // the user approves at once: back to redirect_uri with a code
            Map<String, String> query = query(ex);
            String redirectUri = query.get("redirect_uri");
            if (redirectUri == null || query.get("client_id") == null) {
                sendJson(ex, 400, error("client_id and redirect_uri are required"));
                return;
            }
            String code = newKey();
            vimeoCodes.put(code, redirectUri);
            String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
                    + (query.containsKey("state") ? "&state=" + encode(query.get("state")) : "");
            ex.getResponseHeaders().set("Location", location);
            send(ex, 302, null, null);
        } else if (method.equals("POST") && path.equals("/oauth/access_token")) {
            Map<String, String> form = form(ex);
            // Only the code and its redirect_uri are matched here. No client credentials are asked
            // for, unlike Vimeo's token exchange, which authenticates the app with its client id
            // and secret.
            String redirectUri = vimeoCodes.remove(String.valueOf(form.get("code")));
            if (redirectUri == null || !redirectUri.equals(form.get("redirect_uri"))) {
                sendJson(ex, 400, error("invalid_grant"));
                return;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("access_token", addVimeoToken());
            answer.addProperty("token_type", "bearer");
            answer.addProperty("scope", form.containsKey("scope") ? form.get("scope") : "public upload edit");
            sendJson(ex, 200, answer);
        } else if (method.equals("PUT") && path.startsWith("/upload/")) {
            VimeoTicket ticket = vimeoTickets.get(path.substring("/upload/".length()));
            if (ticket == null) {
                sendJson(ex, 404, error("no such upload"));
                return;
            }
            byte[] body = body(ex);
            String range = ex.getRequestHeaders().getFirst("Content-Range");
            if (range != null && range.startsWith("bytes */")) {
                // status query: how much is stored
                ex.getResponseHeaders().set("Range", "bytes=0-" + ticket.bytes.length);
                send(ex, 308, null, null);
                return;
            }
            if (range != null && range.matches("bytes \\d+-\\d+/\\d+")) {
                String[] parts = range.substring(6).split("[-/]");
                int from = Integer.parseInt(parts[0]);
                int total = Integer.parseInt(parts[2]);
                byte[] stored = Arrays.copyOf(ticket.bytes, Math.max(ticket.bytes.length, from + body.length));
                System.arraycopy(body, 0, stored, from, body.length);
                ticket.bytes = Arrays.copyOf(stored, Math.min(stored.length, total));
            } else {
                ticket.bytes = body;
            }
            send(ex, 200, null, null);
        } else {
            String token = bearer(ex);
            if (!vimeoTokens.contains(token)) {
                sendJson(ex, 401, error("a valid access token is required"));
            } else if (method.equals("POST") && path.equals("/me/videos")) {
                String ticketId = newKey();
                vimeoTickets.put(ticketId, new VimeoTicket(token));
                JsonObject answer = new JsonObject();
                answer.addProperty("ticket_id", ticketId);
                answer.addProperty("upload_link_secure", getBaseUrl() + "/vimeo/upload/" + ticketId);
                answer.addProperty("complete_uri", "/uploads/" + ticketId);
                sendJson(ex, 201, answer);
            } else if (method.equals("DELETE") && path.startsWith("/uploads/")) {
                String ticketId = path.substring("/uploads/".length());
                VimeoTicket ticket = vimeoTickets.get(ticketId);
                if (ticket == null || !ticket.token.equals(token)) {
                    sendJson(ex, 404, error("no such upload"));
                } else if (ticket.bytes.length == 0) {
                    sendJson(ex, 400, error("nothing was uploaded"));
                } else {
                    vimeoTickets.remove(ticketId);
                    String videoId = String.valueOf(++lastVimeoVideoId);
                    JsonObject video = new JsonObject();
                    video.addProperty("uri", "/videos/" + videoId);
                    video.addProperty("name", "");
                    video.addProperty("description", "");
                    JsonObject privacy = new JsonObject();
                    privacy.addProperty("view", "anybody");
                    video.add("privacy", privacy);
                    vimeoVideos.put(videoId, video);
                    vimeoVideoBytes.put(videoId, ticket.bytes);
                    vimeoVideoOwners.put(videoId, token);
                    ex.getResponseHeaders().set("Location", "/videos/" + videoId);
                    send(ex, 201, null, null);
                }
            } else if (method.equals("PATCH") && path.startsWith("/videos/")) {
                String videoId = path.substring("/videos/".length());
                JsonObject video = vimeoVideos.get(videoId);
                if (video == null || !token.equals(vimeoVideoOwners.get(videoId))) {
                    sendJson(ex, 404, error("no such video"));
                    return;
                }
                JsonObject changes = new JsonParser().parse(new String(body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
                for (String field : new String[]{"name", "description"}) {
                    if (changes.has(field)) {
                        video.add(field, changes.get(field));
                    }
                }
                if (changes.has("privacy") && changes.getAsJsonObject("privacy").has("view")) {
                    video.getAsJsonObject("privacy").add("view", changes.getAsJsonObject("privacy").get("view"));
                }
                sendJson(ex, 200, video);
            } else {
                sendJson(ex, 404, error("not found"));
            }
        }
    }

    // ---- Vine ----

    private synchronized void vineApi(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod();
        if (method.equals("POST") && path.equals("/users/authenticate")) {
            Map<String, String> form = multipart(ex);
            String username = form.get("username");
            if (username == null || !vineUsers.containsKey(username) || !vineUsers.get(username).equals(form.get("password"))) {
                sendJson(ex, 401, vineError("Authenticate failed"));
                return;
            }
            String key = newKey();
            vineSessions.put(key, username);
            JsonObject data = new JsonObject();
            data.addProperty("key", key);
            data.addProperty("username", username);
            JsonObject answer = new JsonObject();
            answer.addProperty("success", true);
            answer.add("data", data);
            sendJson(ex, 200, answer);
        } else if (method.equals("POST") && path.equals("/posts")) {
            String username = vineSessions.get(ex.getRequestHeaders().getFirst("vine-session-id"));
            Map<String, String> form = multipart(ex);
            if (username == null) {
                sendJson(ex, 401, vineError("Not logged in"));
            } else if (!username.equals(vineUploadOwners.get(form.get("videoUrl")))
                    || !username.equals(vineUploadOwners.get(form.get("thumbnailUrl")))) {
                sendJson(ex, 400, vineError("Unknown video or thumbnail"));
            } else {
                Map<String, String> post = new HashMap<>();
                post.put("username", username);
                post.put("videoUrl", form.get("videoUrl"));
                post.put("thumbnailUrl", form.get("thumbnailUrl"));
                post.put("description", form.get("description"));
                vinePosts.add(post);
                JsonObject data = new JsonObject();
                data.addProperty("postId", vinePosts.size());
                JsonObject answer = new JsonObject();
                answer.addProperty("success", true);
                answer.add("data", data);
                sendJson(ex, 200, answer);
            }
        } else {
            sendJson(ex, 404, vineError("not found"));
        }
    }

    private synchronized void vineMedia(HttpExchange ex, String path) throws IOException {
        String username = vineSessions.get(ex.getRequestHeaders().getFirst("vine-session-id"));
        if (!ex.getRequestMethod().equals("PUT") || !path.matches("/upload/(videos|thumbs)/[^/]+")) {
            sendJson(ex, 404, vineError("not found"));
        } else if (username == null) {
            sendJson(ex, 401, vineError("Not logged in"));
        } else {
            String key = path.substring("/upload/".length());
            vineUploads.put(key, body(ex));
            vineUploadOwners.put(key, username);
            ex.getResponseHeaders().set("X-Upload-Key", key);
            send(ex, 200, null, null);
        }
    }

    private JsonObject vineError(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("error", message);
        return answer;
    }

    // ---- Instagram ----

    private synchronized void instagramApi(HttpExchange ex, String path) throws IOException {
        Map<String, String> query = query(ex);
        if (ex.getRequestMethod().equals("GET") && path.matches("/oauth/authorize/?")) {
            // the implicit flow: the first user the stand-in holds approves at once, back to redirect_uri with a token
            String redirectUri = query.get("redirect_uri");
            if (redirectUri == null || query.get("client_id") == null || !"token".equals(query.get("response_type"))
                    || instagramUserIds.isEmpty()) {
                sendJson(ex, 400, instagramMeta(400, "OAuthException", "client_id, redirect_uri, response_type=token and a user are required"));
                return;
            }
            ex.getResponseHeaders().set("Location", redirectUri + "#access_token=" + addInstagramUser(instagramUserIds.keySet().iterator().next()));
            send(ex, 302, null, null);
            return;
        }
        if (!ex.getRequestMethod().equals("GET") || !(path.equals("/v1/users/self/media/recent") || path.equals("/v1/users/self"))) {
            sendJson(ex, 404, instagramMeta(404, "APINotFoundError", "invalid parameters"));
            return;
        }
        String username = instagramTokens.get(query.get("access_token"));
        if (username == null) {
            sendJson(ex, 400, instagramMeta(400, "OAuthAccessTokenException", "The access_token provided is invalid."));
            return;
        }
        if (path.equals("/v1/users/self")) {
            // the token's owner; no full names are kept, so full_name is the username
            JsonObject user = new JsonObject();
            user.addProperty("id", instagramUserIds.get(username));
            user.addProperty("username", username);
            user.addProperty("full_name", username);
            JsonObject answer = instagramMeta(200, null, null);
            answer.add("data", user);
            sendJson(ex, 200, answer);
            return;
        }
        int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 20;
        List<InstagramItem> page = page(mediaOf(username, null), query.get("max_id"), count);
        JsonArray data = new JsonArray();
        for (InstagramItem item : page) {
            data.add(apiMedia(item));
        }
        JsonObject answer = instagramMeta(200, null, null);
        answer.add("data", data);
        JsonObject pagination = new JsonObject();
        if (!page.isEmpty() && hasOlder(mediaOf(username, null), page.get(page.size() - 1))) {
            pagination.addProperty("next_max_id", page.get(page.size() - 1).id);
        }
        answer.add("pagination", pagination);
        sendJson(ex, 200, answer);
    }

    private synchronized void instagramWeb(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod();
        if (method.equals("POST") && path.equals("/query/")) {
            String csrf = ex.getRequestHeaders().getFirst("X-Csrftoken");
            String cookies = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
            if (csrf == null || !csrfTokens.contains(csrf) || !cookies.matches("(.*;\\s*)?csrftoken=" + Pattern.quote(csrf) + "(;.*)?")) {
                send(ex, 403, "text/plain", "CSRF check failed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Matcher matcher = QUERY.matcher(decode(new String(body(ex), StandardCharsets.UTF_8)));
            if (!matcher.find()) {
                send(ex, 400, "text/plain", "bad query".getBytes(StandardCharsets.UTF_8));
                return;
            }
            List<InstagramItem> all = matcher.group(1).equals("user")
                    ? mediaOf(usernameOfId(matcher.group(2)), null) : mediaOf(null, matcher.group(2));
            JsonObject answer = new JsonObject();
            answer.add("media", webMedia(all, matcher.group(3), Integer.parseInt(matcher.group(4))));
            answer.addProperty("status", "ok");
            sendJson(ex, 200, answer);
            return;
        }
        if (!method.equals("GET")) {
            send(ex, 404, "text/html", "<html></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject entryData = new JsonObject();
        String[] parts = path.substring(1).split("/");
        if (parts.length == 3 && parts[0].equals("explore") && parts[1].equals("tags")) {
            JsonObject tag = new JsonObject();
            tag.addProperty("name", parts[2]);
            tag.add("media", webMedia(mediaOf(null, parts[2]), "", PAGE_SIZE));
            entryData.add("TagPage", pageArray("tag", tag));
        } else if (parts.length == 2 && parts[0].equals("p")) {
            InstagramItem item = null;
            for (InstagramItem candidate : instagramMedia) {
                if (candidate.code.equals(parts[1])) {
                    item = candidate;
                }
            }
            if (item == null) {
                send(ex, 404, "text/html", "<html><body>Page Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject media = node(item);
            if (item.video != null) {
                media.addProperty("video_url", getBaseUrl() + "/instagram/media/" + item.id + ".mp4");
            }
            media.getAsJsonObject("owner").addProperty("username", item.username);
            entryData.add("PostPage", pageArray("media", media));
        } else if (parts.length == 1 && instagramUserIds.containsKey(parts[0])) {
            JsonObject user = new JsonObject();
            user.addProperty("id", instagramUserIds.get(parts[0]));
            user.addProperty("username", parts[0]);
            user.add("media", webMedia(mediaOf(parts[0], null), "", PAGE_SIZE));
            entryData.add("ProfilePage", pageArray("user", user));
        } else {
            send(ex, 404, "text/html", "<html><body>Page Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String csrf = newKey();
        csrfTokens.add(csrf);
        ex.getResponseHeaders().add("Set-Cookie", "csrftoken=" + csrf + "; Path=/");
        JsonObject sharedData = new JsonObject();
        sharedData.add("entry_data", entryData);
        String html = "<!DOCTYPE html><html><body><script type=\"text/javascript\">window._sharedData = "
                + gson.toJson(sharedData) + ";</script></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void instagramFile(HttpExchange ex, String name) throws IOException {
        for (InstagramItem item : instagramMedia) {
            if (name.equals(item.id + ".jpg")) {
                sendFile(ex, item.image, "image/jpeg");
                return;
            } else if (name.equals(item.id + ".mp4") && item.video != null) {
                sendFile(ex, item.video, "video/mp4");
                return;
            }
        }
        send(ex, 404, null, null);
    }

    /** Newest first: the user's media, or the media whose caption has #tag. */
    private List<InstagramItem> mediaOf(String username, String tag) {
        List<InstagramItem> result = new ArrayList<>();
        for (InstagramItem item : instagramMedia) {
            if (username != null && username.equals(item.username)) {
                result.add(item);
            } else if (tag != null && item.caption != null) {
                Matcher matcher = HASHTAG.matcher(item.caption);
                while (matcher.find()) {
                    if (matcher.group(1).equalsIgnoreCase(tag)) {
                        result.add(item);
                        break;
                    }
                }
            }
        }
        Collections.reverse(result);
        return result;
    }

    /** Up to count items after the one with id afterId (all from the start when afterId is null or empty). */
    private List<InstagramItem> page(List<InstagramItem> all, String afterId, int count) {
        int from = 0;
        if (afterId != null && !afterId.isEmpty()) {
            from = all.size();
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).id.equals(afterId)) {
                    from = i + 1;
                }
            }
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + count)));
    }

    private boolean hasOlder(List<InstagramItem> all, InstagramItem item) {
        return all.indexOf(item) < all.size() - 1;
    }

    private String usernameOfId(String id) {
        for (Map.Entry<String, String> user : instagramUserIds.entrySet()) {
            if (user.getValue().equals(id)) {
                return user.getKey();
            }
        }
        return null;
    }

    private JsonObject webMedia(List<InstagramItem> all, String afterId, int count) {
        List<InstagramItem> page = page(all, afterId, count);
        JsonArray nodes = new JsonArray();
        for (InstagramItem item : page) {
            nodes.add(node(item));
        }
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("has_previous_page", afterId != null && !afterId.isEmpty());
        pageInfo.addProperty("has_next_page", !page.isEmpty() && hasOlder(all, page.get(page.size() - 1)));
        if (!page.isEmpty()) {
            pageInfo.addProperty("start_cursor", page.get(0).id);
            pageInfo.addProperty("end_cursor", page.get(page.size() - 1).id);
        }
        JsonObject media = new JsonObject();
        media.addProperty("count", all.size());
        media.add("nodes", nodes);
        media.add("page_info", pageInfo);
        return media;
    }

    private JsonObject node(InstagramItem item) {
        String imageUrl = getBaseUrl() + "/instagram/media/" + item.id + ".jpg";
        JsonObject node = new JsonObject();
        node.addProperty("id", item.id);
        node.addProperty("code", item.code);
        node.addProperty("date", item.time);
        JsonObject dimensions = new JsonObject();
        dimensions.addProperty("width", item.width);
        dimensions.addProperty("height", item.height);
        node.add("dimensions", dimensions);
        if (item.caption != null) {
            node.addProperty("caption", item.caption);
        }
        node.addProperty("display_src", imageUrl);
        node.addProperty("thumbnail_src", imageUrl);
        node.addProperty("is_video", item.video != null);
        JsonObject owner = new JsonObject();
        owner.addProperty("id", instagramUserIds.get(item.username));
        node.add("owner", owner);
        return node;
    }

    private JsonObject apiMedia(InstagramItem item) {
        JsonObject image = new JsonObject();
        image.addProperty("url", getBaseUrl() + "/instagram/media/" + item.id + ".jpg");
        image.addProperty("width", item.width);
        image.addProperty("height", item.height);
        JsonObject images = new JsonObject();
        images.add("thumbnail", image);
        images.add("standard_resolution", image);
        JsonObject user = new JsonObject();
        user.addProperty("id", instagramUserIds.get(item.username));
        user.addProperty("username", item.username);
        JsonObject media = new JsonObject();
        media.addProperty("id", item.id);
        media.addProperty("type", item.video != null ? "video" : "image");
        media.add("user", user);
        media.addProperty("created_time", String.valueOf(item.time));
        media.add("images", images);
        if (item.caption != null) {
            JsonObject caption = new JsonObject();
            caption.addProperty("text", item.caption);
            media.add("caption", caption);
        }
        if (item.video != null) {
            JsonObject video = new JsonObject();
            video.addProperty("url", getBaseUrl() + "/instagram/media/" + item.id + ".mp4");
            video.addProperty("width", item.width);
            video.addProperty("height", item.height);
            JsonObject videos = new JsonObject();
            videos.add("standard_resolution", video);
            media.add("videos", videos);
        }
        media.addProperty("link", getBaseUrl() + "/instagram/www/p/" + item.code + "/");
        return media;
    }

    private JsonObject instagramMeta(int code, String errorType, String errorMessage) {
        JsonObject meta = new JsonObject();
        meta.addProperty("code", code);
        if (errorType != null) {
            meta.addProperty("error_type", errorType);
            meta.addProperty("error_message", errorMessage);
        }
        JsonObject answer = new JsonObject();
        answer.add("meta", meta);
        return answer;
    }

    private JsonArray pageArray(String name, JsonObject value) {
        JsonObject page = new JsonObject();
        page.add(name, value);
        JsonArray pages = new JsonArray();
        pages.add(page);
        return pages;
    }

    // ---- Cognito Identity ----

    private synchronized void cognitoIdentity(HttpExchange ex) throws IOException {
        String target = String.valueOf(ex.getRequestHeaders().getFirst("X-Amz-Target"));
        JsonObject request = new JsonParser().parse(new String(body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
        Map<String, String> logins = new HashMap<>();
        if (request.has("Logins")) {
            for (Map.Entry<String, JsonElement> login : request.getAsJsonObject("Logins").entrySet()) {
                logins.put(login.getKey(), login.getValue().getAsString());
            }
        }
        JsonObject answer = new JsonObject();
        // The request's IdentityPoolId is never read, so every GetId draws from one shared set of
        // identities. This differs from Cognito, where GetId requires an IdentityPoolId and
        // identities belong to that pool.
        if (target.equals("AWSCognitoIdentityService.GetId")) {
            // the identity that one of the logins already names, else a new one
            String identityId = null;
            for (Map.Entry<String, String> login : logins.entrySet()) {
                identityId = identityId != null ? identityId : cognitoLogins.get(login.getKey() + " " + login.getValue());
            }
            if (identityId == null) {
                identityId = "us-east-1:" + UUID.randomUUID();
                cognitoIdentities.add(identityId);
            }
            for (Map.Entry<String, String> login : logins.entrySet()) {
                // Provider tokens are stored as given and never checked with the provider, unlike
                // Cognito, which validates each login token with its identity provider before
                // linking it.
                cognitoLogins.put(login.getKey() + " " + login.getValue(), identityId);
            }
            answer.addProperty("IdentityId", identityId);
        } else {
            String identityId = request.has("IdentityId") ? request.get("IdentityId").getAsString() : "";
            boolean developerIdentity = false;
            for (String[] account : accounts.values()) {
                developerIdentity |= account[1].equals(identityId);
            }
            if (!developerIdentity && !cognitoIdentities.contains(identityId)) {
                cognitoError(ex, "ResourceNotFoundException", "Identity '" + identityId + "' not found.");
                return;
            }
            answer.addProperty("IdentityId", identityId);
            // an OpenID token is one this service or the backend's /login (developer logins) handed out for the identity
            String token = logins.get("cognito-identity.amazonaws.com");
            String[] account = token == null ? null : accounts.get(loginTokens.get(token));
            if (target.equals("AWSCognitoIdentityService.GetOpenIdToken")) {
                String openIdToken = newKey();
                openIdTokens.put(openIdToken, identityId);
                answer.addProperty("Token", openIdToken);
            } else if (!target.equals("AWSCognitoIdentityService.GetCredentialsForIdentity")) {
                cognitoError(ex, "UnknownOperationException", target);
                return;
            } else if (token != null && !identityId.equals(account != null ? account[1] : openIdTokens.get(token))) {
                cognitoError(ex, "NotAuthorizedException", "Invalid login token.");
                return;
            } else {
                JsonObject credentials = new JsonObject();
                credentials.addProperty("AccessKeyId", "ASIA" + newKey().substring(0, 16).toUpperCase());
                credentials.addProperty("SecretKey", newKey());
                credentials.addProperty("SessionToken", newKey());
                credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
                answer.add("Credentials", credentials);
            }
        }
        send(ex, 200, "application/x-amz-json-1.1", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void cognitoError(HttpExchange ex, String type, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("__type", type);
        answer.addProperty("message", message);
        ex.getResponseHeaders().set("x-amzn-ErrorType", type + ":");
        send(ex, 400, "application/x-amz-json-1.1", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    // ---- S3 ----

    private synchronized void s3(HttpExchange ex, String bucketAndKey) throws IOException {
        String method = ex.getRequestMethod();
        Map<String, String> query = query(ex);
        // Requests are served without checking any AWS signature or credentials, unlike S3, which
        // refuses requests whose signature does not match.
        if (bucketAndKey.indexOf('/') <= 0) {
            s3Error(ex, 400, "InvalidRequest", "a bucket and a key are required");
        } else if (method.equals("PUT") && query.containsKey("uploadId")) {
            Map<Integer, byte[]> parts = s3Uploads.get(query.get("uploadId"));
            if (parts == null) {
                s3Error(ex, 404, "NoSuchUpload", query.get("uploadId"));
                return;
            }
            byte[] part = s3Body(ex);
            // Parts of any size are kept, unlike S3, which refuses to complete an upload whose
            // parts other than the last are under 5 MB.
            parts.put(Integer.valueOf(query.get("partNumber")), part);
            ex.getResponseHeaders().set("ETag", "\"" + md5(part) + "\"");
            send(ex, 200, null, null);
        } else if (method.equals("PUT")) {
            S3Object object = s3Object(ex);
            object.bytes = s3Body(ex);
            s3Objects.put(bucketAndKey, object);
            ex.getResponseHeaders().set("ETag", "\"" + md5(object.bytes) + "\"");
            send(ex, 200, null, null);
        } else if (method.equals("POST") && query.containsKey("uploads")) {
            String uploadId = newKey();
            S3Object object = s3Object(ex);
            s3Uploads.put(uploadId, new TreeMap<>());
            s3Objects.put(uploadId, object); // the object to be, under its upload id until complete
            sendXml(ex, "<InitiateMultipartUploadResult><Bucket>" + bucketAndKey.substring(0, bucketAndKey.indexOf('/'))
                    + "</Bucket><Key>" + bucketAndKey.substring(bucketAndKey.indexOf('/') + 1) + "</Key><UploadId>" + uploadId
                    + "</UploadId></InitiateMultipartUploadResult>");
        } else if (method.equals("POST") && query.containsKey("uploadId")) {
            Map<Integer, byte[]> parts = s3Uploads.remove(query.get("uploadId"));
            if (parts == null) {
                s3Error(ex, 404, "NoSuchUpload", query.get("uploadId"));
                return;
            }
            // the parts the list names, in its order
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            // Listed part numbers are taken in the order given, and their ETags are ignored. S3
            // instead answers InvalidPartOrder when the numbers do not ascend and InvalidPart when
            // an ETag does not match.
            Matcher listed = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(new String(body(ex), StandardCharsets.UTF_8));
            while (listed.find()) {
                byte[] part = parts.get(Integer.valueOf(listed.group(1)));
                if (part == null) {
                    s3Error(ex, 400, "InvalidPart", "part " + listed.group(1) + " was not uploaded");
                    return;
                }
                whole.write(part);
            }
            S3Object object = s3Objects.remove(query.get("uploadId"));
            object.bytes = whole.toByteArray();
            s3Objects.put(bucketAndKey, object);
            // The ETag here is the MD5 of the joined bytes plus the number of parts uploaded. S3's
            // multipart ETag is instead the MD5 of the parts' concatenated binary MD5 digests,
            // followed by the number of parts.
            sendXml(ex, "<CompleteMultipartUploadResult><Location>" + getBaseUrl() + "/s3/" + bucketAndKey + "</Location><Bucket>"
                    + bucketAndKey.substring(0, bucketAndKey.indexOf('/')) + "</Bucket><Key>" + bucketAndKey.substring(bucketAndKey.indexOf('/') + 1)
                    + "</Key><ETag>\"" + md5(object.bytes) + "-" + parts.size() + "\"</ETag></CompleteMultipartUploadResult>");
        } else if (method.equals("GET") && s3Objects.containsKey(bucketAndKey)) {
            S3Object object = s3Objects.get(bucketAndKey);
            for (Map.Entry<String, String> metadata : object.metadata.entrySet()) {
                ex.getResponseHeaders().set(metadata.getKey(), metadata.getValue());
            }
            ex.getResponseHeaders().set("ETag", "\"" + md5(object.bytes) + "\"");
            send(ex, 200, object.contentType != null ? object.contentType : "application/octet-stream", object.bytes);
        } else {
            s3Error(ex, 404, "NoSuchKey", "The specified key does not exist.");
        }
    }

    /** A new object with the request's content type and metadata (its x-amz-meta-* headers). */
    private static S3Object s3Object(HttpExchange ex) {
        S3Object object = new S3Object();
        object.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        for (Map.Entry<String, List<String>> header : ex.getRequestHeaders().entrySet()) {
            if (header.getKey().toLowerCase().startsWith("x-amz-meta-")) {
                object.metadata.put(header.getKey(), header.getValue().get(0));
            }
        }
        return object;
    }

    /** The request's bytes; a body the client signed chunk by chunk (aws-chunked) is taken out of its chunks. */
    private static byte[] s3Body(HttpExchange ex) throws IOException {
        byte[] body = body(ex);
        String encoding = String.valueOf(ex.getRequestHeaders().getFirst("Content-Encoding"));
        String sha256 = String.valueOf(ex.getRequestHeaders().getFirst("x-amz-content-sha256"));
        if (!encoding.contains("aws-chunked") && !sha256.startsWith("STREAMING-")) {
            return body;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = new String(body, at, body.length - at, StandardCharsets.ISO_8859_1).indexOf("\r\n");
            String header = new String(body, at, lineEnd, StandardCharsets.ISO_8859_1);
            // Only the hex size before ';' is read, and the chunk signature after it is skipped,
            // unlike S3, which verifies each chunk's signature.
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            data.write(body, at + lineEnd + 2, size);
            at += lineEnd + 2 + size + 2;
        }
        return data.toByteArray();
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void s3Error(HttpExchange ex, int status, String code, String message) throws IOException {
        send(ex, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
    }

    private static void sendXml(HttpExchange ex, String xml) throws IOException {
        send(ex, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    }

    // ---- music catalogue ----

    private void music(HttpExchange ex, String relativePath) throws IOException {
        File root = musicDir.getCanonicalFile();
        File file = new File(root, relativePath).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            send(ex, 404, null, null);
            return;
        }
        sendFile(ex, file, file.getName().endsWith(".m4a") ? "audio/mp4" : "application/octet-stream");
    }

    // ---- HTTP helpers ----

    private static String newKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        return answer;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    private static String bearer(HttpExchange ex) {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    private static Map<String, String> query(HttpExchange ex) {
        return parseForm(ex.getRequestURI().getRawQuery());
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return parseForm(new String(body(ex), StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> result = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    result.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
                } else {
                    result.put(decode(pair), "");
                }
            }
        }
        return result;
    }

    /** Fields of a multipart/form-data body. */
    private static Map<String, String> multipart(HttpExchange ex) throws IOException {
        Map<String, String> result = new HashMap<>();
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int boundaryAt = contentType.indexOf("boundary=");
        String body = new String(body(ex), StandardCharsets.ISO_8859_1);
        if (boundaryAt < 0) {
            return result;
        }
        String boundary = "--" + contentType.substring(boundaryAt + "boundary=".length()).replace("\"", "");
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            String value = part.substring(headersEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            result.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return result;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange ex, File file, String contentType) throws IOException {
        send(ex, 200, contentType, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        if (body == null || body.length == 0 || ex.getRequestMethod().equals("HEAD")) {
            if (body != null && body.length > 0) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            }
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
