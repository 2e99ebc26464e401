/*
 * Scrapes media listings from the web site at WEB_URL, for either a user's profile or a hashtag
 * page, and delivers them as InstaResponse objects on the thread that created the shared instance.
 * makeRequest picks one of two paths. A first request downloads the HTML page and pulls out its
 * embedded shared-data JSON. A follow-up request, built from the previous response, posts a paged
 * query to the /query/ endpoint using the saved cursor, CSRF token and session cookies. Both paths
 * pass the media nodes to fillMediaItems, which fetches each post page in parallel for details,
 * applies the tag filter and sorts before the callback fires. Session state is copied forward per
 * InstaRequest, so pages must be requested in order, each from the previous response.
 */
package com.allevan.graava.instagram.parser;

import android.os.Handler;

import com.allevan.graava.Graava;
import com.allevan.graava.R;
import com.allevan.graava.instagram.model.InstagramMedia;
import com.allevan.graava.instagram.parser.functions.Action0;
import com.allevan.graava.instagram.parser.functions.Action1;
import com.allevan.graava.instagram.parser.functions.Func1;
import com.allevan.graava.instagram.parser.utils.Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstagramParser {

    /**
     * Read from app resources once, when the class loads, so the application context must exist
     * before InstagramParser is first used; every page, post and query URL is built from it.
     */
    private static final String WEB_URL = Graava.getAppContext().getString(R.string.instagram_web_url);

    /**
     * The constructor is private, so all callers share this one instance and with it one client,
     * executor, Handler and currentRequest.
     */
    public static final InstagramParser sharedInstance = new InstagramParser();

    /**
     * Serves as the origin for parsing Set-Cookie headers and as the Origin header of paged
     * queries.
     */
    private final HttpUrl baseUrl = HttpUrl.parse(WEB_URL);

    /**
     * These three values go on every page and query request through fillCommonHeaders.
     */
    private final String acceptEncodingValue = "deflate, sdch, br";
    private final String acceptLanguageValue = "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4";
    private final String userAgentValue = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.116 Safari/537.36";

    private OkHttpClient okHttpClient;

    /**
     * Set only in loadNextPage and read by the cookie jar for every outgoing call, including post
     * detail fetches; it stays null until the first paged request.
     */
    private InstaRequest currentRequest;

    /**
     * URL-encoded form body for a user's next page; loadNextPage replaces USER_ID_VAR with the
     * user id from the previous PageInfo, AFTER_ID_VAR with its end cursor and COUNT_VAR with 12.
     */
    private final String userTimelineQueryTemplate = "q=ig_user(USER_ID_VAR)+%7B+media.after(AFTER_ID_VAR%2C+COUNT_VAR)+%7B%0A++count%2C%0A++nodes+%7B%0A++++caption%2C%0A++++code%2C%0A++++comments+%7B%0A++++++count%0A++++%7D%2C%0A++++comments_disabled%2C%0A++++date%2C%0A++++dimensions+%7B%0A++++++height%2C%0A++++++width%0A++++%7D%2C%0A++++display_src%2C%0A++++id%2C%0A++++is_video%2C%0A++++likes+%7B%0A++++++count%0A++++%7D%2C%0A++++owner+%7B%0A++++++id%0A++++%7D%2C%0A++++thumbnail_src%2C%0A++++video_views%0A++%7D%2C%0A++page_info%0A%7D%0A+%7D&ref=users%3A%3Ashow";
    /**
     * Form body for a hashtag's next page; HASHTAG_VAR becomes the request parameter, AFTER_ID_VAR
     * the previous end cursor and COUNT_VAR 10.
     */
    private final String hashtagQueryTemplate = "q=ig_hashtag(HASHTAG_VAR)+%7B+media.after(AFTER_ID_VAR%2C+COUNT_VAR)+%7B%0A++count%2C%0A++nodes+%7B%0A++++caption%2C%0A++++code%2C%0A++++comments+%7B%0A++++++count%0A++++%7D%2C%0A++++comments_disabled%2C%0A++++date%2C%0A++++dimensions+%7B%0A++++++height%2C%0A++++++width%0A++++%7D%2C%0A++++display_src%2C%0A++++id%2C%0A++++is_video%2C%0A++++likes+%7B%0A++++++count%0A++++%7D%2C%0A++++owner+%7B%0A++++++id%0A++++%7D%2C%0A++++thumbnail_src%2C%0A++++video_views%0A++%7D%2C%0A++page_info%0A%7D%0A+%7D&ref=tags%3A%3Ashow";

    /**
     * A # must follow whitespace, the start of the text, a double quote or a literal backslash-n,
     * which is how a line break appears in serialized JSON. Group 1 must hold at least one letter
     * or underscore, so "\"#sun and #2016 #a1" yields "sun" and "a1" but not "2016".
     */
    private final Pattern tagsRegex = Pattern.compile("(?<=\\s|^|\"|\\\\n)#(\\w*[A-Za-z_]+\\w*)");

    /**
     * Shared by makeRequest tasks and per-post detail fetches, so at most five of this class's
     * tasks run at once and the rest wait in the queue.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(5);

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that first
     * loaded this class; that thread must have a Looper, and every makeRequest callback runs on
     * it.
     */
    private Handler handler = new Handler();

    /**
     * The cookie jar ignores cookies from responses, because updateSession keeps them per request
     * instead, and it supplies cookies for every call.
     */
    private InstagramParser() {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

        httpClientBuilder.cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {

            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                // The session cookies of currentRequest come first, then the two fixed cookies are
                // appended on every call, including page and post fetches.
                List<Cookie> cookies = new ArrayList<>();

                if (currentRequest != null) {
                    cookies.addAll(Arrays.asList(currentRequest.sessionCookies));
                }

                cookies.add(new Cookie.Builder()
                        .domain("www.instagram.com")
                        .name("ig_pr")
                        .value("2")
                        .build());

                cookies.add(new Cookie.Builder()
                        .domain("www.instagram.com")
                        .name("ig_vw")
                        .value("1000")
                        .build());

                return cookies;
            }
        });

        okHttpClient = httpClientBuilder.build();
    }

    /**
     * Uses header() rather than addHeader(), so these three values replace any earlier ones; it
     * returns the same builder, which lets callers ignore the return value.
     */
    private Request.Builder fillCommonHeaders(Request.Builder builder) {
        return builder
                .header("Accept-Encoding", acceptEncodingValue)
                .header("Accept-Language", acceptLanguageValue)
                .header("User-Agent", userAgentValue);
    }

    /**
     * The first response sets the whole cookie array; later responses only replace cookies whose
     * names are already present, and new names are not added. For example, a session {a,
     * csrftoken} and a response setting {csrftoken, c} becomes {a, new csrftoken}. A fresh array
     * is assigned each time, so other requests that shared the old array keep it unchanged.
     */
    private void updateSession(Response response, InstaRequest request) {

        List<Cookie> responseCookies = new ArrayList<>();

        for (String cookieString : response.headers("Set-Cookie")) {
            responseCookies.add(Cookie.parse(baseUrl, cookieString));
        }

        if (request.sessionCookies == null) {
            request.sessionCookies = new Cookie[responseCookies.size()];
            responseCookies.toArray(request.sessionCookies);
        }
        else {
            List<Cookie> updatedCookies = new ArrayList<>();
            for (Cookie cookie : request.sessionCookies) {
                Cookie updatedCookie = cookie;
                for (Cookie responseCookie : responseCookies) {
                    if (responseCookie.name().equals(cookie.name())) {
                        updatedCookie = responseCookie;
                        break;
                    }
                }
                updatedCookies.add(updatedCookie);
            }
            request.sessionCookies = new Cookie[updatedCookies.size()];
            updatedCookies.toArray(request.sessionCookies);
        }

        // Takes the token from any csrftoken cookie in this response, merged above or not, and the
        // last one wins; loadNextPage sends it as X-Csrftoken.
        for (Cookie cookie : responseCookies) {
            if ("csrftoken".equals(cookie.name())) {
                request.crftoken = cookie.value();
            }
        }
    }

    /**
     * Each constant builds the page URL for its kind of parameter. For example, "cats" gives
     * WEB_URL + "/cats/" for a user or WEB_URL + "/explore/tags/cats/" for a hashtag; the same URL
     * is the Referer of paged queries.
     */
    public enum RequestType {

        USERNAME_REQUEST(new Func1<String, String>() {
            @Override
            public String call(String parameter) {
                return String.format("%s/%s/", WEB_URL, parameter);
            }
        }),
        HASHTAG_REQUEST(new Func1<String, String>() {
            @Override
            public String call(String parameter) {
                return String.format("%s/explore/tags/%s/", WEB_URL, parameter);
            }
        });

        public final Func1<String, String> urlFunction;

        RequestType(Func1<String, String> urlFunction) {
            this.urlFunction = urlFunction;
        }

        public String makeRequestUrl(String parameter) {
            return urlFunction.call(parameter);
        }
    }

    /**
     * State of one page load, passed to makeRequest and changed in place by worker threads
     * (cookies, token, no-result counter). A null previousPage means a first-page request.
     */
    public static class InstaRequest {

        /**
         * Every kept item must contain all of these tags; an empty array keeps every item.
         */
        public String[] filter = new String[0];

        public RequestType type;
        public String parameter;
        /**
         * Zero for the first page, then one more for each request built from a response.
         */
        public int numberOfRequests = 0;
        /**
         * Consecutive pages whose items were all filtered out; reset to zero once a page keeps an
         * item, and left unchanged when a page has no nodes.
         */
        public int numberOfNoResultRequests = 0;
        public boolean canceled = false;
        public String crftoken;
        public Cookie[] sessionCookies;
        /**
         * Supplies endCursor and userId for the query template of the next page.
         */
        public PageInfo previousPage;

        public InstaRequest(RequestType type, String parameter) {
            this.type = type;
            this.parameter = parameter;
        }

        /**
         * Carries the session forward so the next page reuses the cookies and token; filter and
         * cookie arrays are assigned by reference.
         */
        public InstaRequest(InstaResponse previousResponse) {
            this.type = previousResponse.request.type;
            this.parameter = previousResponse.request.parameter;
            this.filter = previousResponse.request.filter;
            this.crftoken = previousResponse.request.crftoken;
            this.sessionCookies = previousResponse.request.sessionCookies;
            this.previousPage = previousResponse.pageInfo;
            this.numberOfRequests = previousResponse.request.numberOfRequests + 1;
            this.numberOfNoResultRequests = previousResponse.request.numberOfNoResultRequests;
        }
    }

    /**
     * Missing booleans default to false. userId never comes from JSON: the caller sets it to the
     * profile id for users and to null for hashtags, and paged responses copy it from the previous
     * page.
     */
    public static class PageInfo {

        public boolean hasPreviousPage;
        public boolean hasNextPage;
        public String startCursor;
        public String endCursor;
        public String userId;

        public PageInfo(JSONObject json) {
            hasPreviousPage = json.optBoolean("has_previous_page", false);
            hasNextPage = json.optBoolean("has_next_page", false);
            startCursor = json.optString("start_cursor");
            endCursor = json.optString("end_cursor");
        }
    }

    /**
     * error is null on success; every error response has a null pageInfo.
     */
    public static class InstaResponse {

        public InstaRequest request;
        /**
         * Set by fillMediaItems to the kept items, newest first; stays null when there were no
         * nodes or an error occurred.
         */
        public List<InstagramMedia> items;
        public String error;
        public PageInfo pageInfo;

        public InstaResponse(InstaRequest request, String error, PageInfo pageInfo) {
            this.request = request;
            this.error = error;
            this.pageInfo = pageInfo;
        }
    }

    /**
     * Runs the work on the executor and answers through completed on the Handler's thread, either
     * with items or with an error message; exceptions inside the task become error responses
     * instead of reaching the caller.
     */
    public void makeRequest(final InstaRequest request, final Action1<InstaResponse> completed) {
        // Inner paths call back on executor threads; this wrapper moves each call to the Handler
        // so callers can use the result directly on their thread.
        final Action1<InstaResponse> wrappedCompleted =  new Action1<InstaResponse>() {
            @Override
            public void call(final InstaResponse instaResponse) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        completed.call(instaResponse);
                    }
                });
            }
        };

        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // No previous page means the HTML page is scraped; otherwise the JSON query
                    // for the next page is sent.
                    if (request.previousPage == null) {

                        String requestUrl = request.type.makeRequestUrl(request.parameter);

                        Request.Builder httpRequestBuilder = new Request.Builder()
                                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                                .header("Cookie", "")
                                .header("Upgrade-Insecure-Requests", "1");

                        fillCommonHeaders(httpRequestBuilder);

                        httpRequestBuilder.url(requestUrl);

                        Request httpRequest = httpRequestBuilder.build();

                        // load main content
                        Response response;
                        try {
                            // A synchronous call on the executor thread; parseResponse reads or
                            // closes the body on every path it takes.
                            response = okHttpClient.newCall(httpRequest).execute();
                            parseResponse(response, wrappedCompleted, request);
                        } catch (IOException e) {
                            wrappedCompleted.call(new InstaResponse(request, e.getMessage(), null));
                        }
                    }
                    else {
                        loadNextPage(request, wrappedCompleted);
                    }
                } catch(Exception ex) {
                    // Catch-all so a failure while building the URL or inside loadNextPage still
                    // produces an error response.
                    ex.printStackTrace();
                    wrappedCompleted.call(new InstaResponse(request, "unexpected exception: " + ex.getMessage(), null));
                }
            }
        });
    }

    /**
     * Checks the status, saves session cookies, cuts the shared-data JSON out of the HTML, then
     * takes media nodes and page_info from the ProfilePage or TagPage entry, depending on the
     * request type.
     */
    private void parseResponse(Response response, Action1<InstaResponse> completed, InstaRequest request) {
        try {
            if (!response.isSuccessful()) {
                response.body().close();
                completed.call(new InstaResponse(request, "request failed (via response.isSuccessful())", null));
                return;
            }

            // update session info
            updateSession(response, request);

            // isSuccessful accepts any 2xx code, so this rejects other 2xx codes such as 204; the
            // cookies were already saved above.
            if (response.code() != 200) {
                response.body().close();
                completed.call(new InstaResponse(request, String.format("http status %s", response.code()), null));
                return;
            }

            String responseString;
            try {
                responseString = response.body().string();
                // An empty body is reported as an error instead of being passed to the extractor.
                if (responseString.length() == 0) {
                    completed.call(new InstaResponse(request, "Empty response", null));
                    return;
                }
            } catch (Throwable t) {
                completed.call(new InstaResponse(request, t.getMessage(), null));
                return;
            }

            // get json part
            JSONObject firstPageData = extractData(responseString, "window._sharedData = ", ";</script>");
            // Null when a marker is missing or the text between the markers is not valid JSON.
            if (firstPageData == null) {
                completed.call(new InstaResponse(request, "Can't load Instagram data", null));
                return;
            }

            JSONArray nodes = null;
            PageInfo pageInfo = null;

            // Users follow entry_data.ProfilePage[0].user.media. A missing entry_data, ProfilePage
            // or media level leaves nodes and pageInfo null, which yields a successful response
            // without items.
            if (request.type == RequestType.USERNAME_REQUEST) {
                // get user info data
                JSONObject entry_data = firstPageData.optJSONObject("entry_data");
                if (entry_data != null) {
                    JSONArray profile_pages = entry_data.optJSONArray("ProfilePage");
                    if (profile_pages != null) {
                        if (profile_pages.length() > 0) {
                            JSONObject profile_page = profile_pages.optJSONObject(0);
                            if (profile_page != null) {
                                JSONObject user = profile_page.getJSONObject("user");
                                String userId = user.optString("id");

                                JSONObject media = user.optJSONObject("media");
                                if (media != null) {
                                    JSONObject pageInfoObj = media.optJSONObject("page_info");
                                    // The profile id is kept in PageInfo because the user timeline
                                    // query for later pages needs it.
                                    pageInfo = new PageInfo(pageInfoObj);
                                    pageInfo.userId = userId;

                                    nodes = media.optJSONArray("nodes");
                                }
                            }
                        }
                    }
                }
            }
            else {
                // get tag data
                JSONObject entry_data = firstPageData.optJSONObject("entry_data");
                if (entry_data != null) {
                    JSONArray tag_pages = entry_data.optJSONArray("TagPage");
                    if (tag_pages != null) {
                        if (tag_pages.length() > 0) {
                            // Hashtags follow entry_data.TagPage[0].tag.media; userId stays null
                            // because the hashtag query uses the request parameter instead.
                            JSONObject tag = tag_pages.optJSONObject(0).optJSONObject("tag");
                            if (tag != null) {
                                JSONObject media = tag.optJSONObject("media");
                                if (media != null) {
                                    JSONObject pageInfoObj = media.optJSONObject("page_info");
                                    if (pageInfoObj != null) {
                                        String userId = null;
                                        pageInfo = new PageInfo(pageInfoObj);
                                        pageInfo.userId = userId;
                                    }

                                    nodes = media.optJSONArray("nodes");
                                }
                            }
                        }
                    }
                }
            }

            // A null error marks success even when nodes is null; fillMediaItems then calls back
            // at once and items stays null.
            final InstaResponse instaResponse = new InstaResponse(request, null, pageInfo);

            // The callback waits until every media detail fetch has finished.
            fillMediaItems(request, instaResponse, nodes, new Action0() {
                @Override
                public void call() {
                    completed.call(instaResponse);
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
            completed.call(new InstaResponse(request, "unexpected exception: " + ex.getMessage(), null));
        }
    }

    /**
     * Returns the JSON between the first occurrence of prefix and the last occurrence of postfix;
     * a null prefix starts at 0 and a null postfix ends at the end of the text. For example, "x
     * window._sharedData = {\"k\":1};</script>" gives {"k":1}. A missing marker or unparsable text
     * returns null.
     */
    private JSONObject extractData(String responseString, String prefix, String postfix) {
        JSONObject result = null;

        int startRange = 0;

        if (prefix != null) {
            startRange = responseString.indexOf(prefix);
            if (startRange == -1) {
                return result;
            }
            startRange += prefix.length();
        }

        int endRange = responseString.length();

        if (postfix != null) {
            endRange = responseString.lastIndexOf(postfix);
            if (endRange == -1) {
                return result;
            }
        }

        String jsonString = responseString.substring(startRange, endRange);

        // Parse errors are swallowed, so result stays null.
        try {
            result = new JSONObject(jsonString);
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * POSTs the filled query template to WEB_URL + "/query/", with the page URL as Referer and the
     * saved CSRF token, then reads media.page_info and media.nodes from the JSON reply. It needs
     * request.previousPage, runs on an executor thread and reports errors through completed on
     * that same thread.
     */
    private void loadNextPage(final InstaRequest request, final Action1<InstaResponse> completed) {

        // Publishes this request so the shared cookie jar attaches its session cookies to this
        // query and to the post detail fetches that follow.
        currentRequest = request;

        String requestUrl = request.type.makeRequestUrl(request.parameter);

        String body;
        // Users page by user id and cursor, 12 items at a time; hashtags page by tag name and
        // cursor, 10 items at a time.
        if (request.type == RequestType.USERNAME_REQUEST) {
            body = userTimelineQueryTemplate
                    .replace("USER_ID_VAR", request.previousPage.userId)
                    .replace("AFTER_ID_VAR", request.previousPage.endCursor)
                    .replace("COUNT_VAR", "12");
        }
        else {
            body = hashtagQueryTemplate
                    .replace("HASHTAG_VAR", request.parameter)
                    .replace("AFTER_ID_VAR", request.previousPage.endCursor)
                    .replace("COUNT_VAR", "10");
        }

        Request.Builder httpRequestBuilder = new Request.Builder()
                .url(WEB_URL + "/query/")
                .addHeader("Accept", "*/*")
                .addHeader("Origin", baseUrl.toString())
                .addHeader("Referer", requestUrl);

        fillCommonHeaders(httpRequestBuilder);

        httpRequestBuilder.header("content-type", "application/x-www-form-urlencoded");
        httpRequestBuilder.header("content-length", String.valueOf(body.length()));
        // An empty token is sent when no csrftoken cookie has been seen yet.
        httpRequestBuilder.header("X-Csrftoken", request.crftoken != null ? request.crftoken : "");
        httpRequestBuilder.header("X-Instagram-Ajax", "1");
        httpRequestBuilder.header("X-Requested-With", "XMLHttpRequest");

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), body);
        httpRequestBuilder.post(requestBody);

        Request httpRequest = httpRequestBuilder.build();

        Response response;
        try {
            response = okHttpClient.newCall(httpRequest).execute();
        } catch (IOException e) {
            e.printStackTrace();
            completed.call(new InstaResponse(request, e.getMessage(), null));
            return;
        }

        if (!response.isSuccessful()) {
            response.body().close();
            completed.call(new InstaResponse(request, "request failed (via response.isSuccessful())", null));
            return;
        }

        // update session info
        updateSession(response, request);

        if (response.code() != 200) {
            response.body().close();
            completed.call(new InstaResponse(request, String.format("http status %s", response.code()), null));
            return;
        }

        String responseString;
        try {
            responseString = response.body().string();
        } catch (Throwable t) {
            completed.call(new InstaResponse(request, t.getMessage(), null));
            return;
        }

        // get json part
        JSONObject pageData = Json.fromString(responseString);
        // A null result from Json.fromString is treated as unreadable data.
        if (pageData == null) {
            completed.call(new InstaResponse(request, "Can't load Instagram data", null));
            return;
        }

        PageInfo pageInfo = null;

        JSONArray nodes = null;

        JSONObject media = pageData.optJSONObject("media");
        if (media != null) {
            JSONObject pageInfoObj = media.optJSONObject("page_info");
            if (pageInfoObj != null) {
                pageInfo = new PageInfo(pageInfoObj);
                // Copying userId lets the page after this one be requested with the same user; for
                // hashtags it stays null.
                pageInfo.userId = request.previousPage.userId;
            }

            nodes = media.optJSONArray("nodes");
        }

        final InstaResponse instaResponse = new InstaResponse(request, null, pageInfo);

        fillMediaItems(request, instaResponse, nodes, new Action0() {
            @Override
            public void call() {
                completed.call(instaResponse);
            }
        });
    }

    /**
     * Creates an InstagramMedia for each node and fetches its details in its own executor task,
     * counting finished tasks with an atomic counter. The task whose finish brings the count to
     * nodes.length() sorts, stores the list and calls completed on its own worker thread. A node
     * that cannot be read throws, and the surrounding catch turns that into an error response.
     */
    private void fillMediaItems(final InstaRequest request, final InstaResponse response, final JSONArray nodes, final Action0 completed) {
        if (nodes == null || nodes.length() == 0) {
            completed.call();
            return;
        }

        // Counts every finished detail fetch, kept or filtered out, so filtering never holds back
        // completion.
        final AtomicInteger completedDetailsRequestCount = new AtomicInteger(0);

        final List<InstagramMedia> items = new ArrayList<>();

        for (int i = 0; i < nodes.length(); i++) {

            JSONObject node = Json.nodeByIndex(nodes, i);
            if (node == null) {
                throw new RuntimeException("parse error");
            }

            final InstagramMedia item = new InstagramMedia(node);

            executor.submit(new Runnable() {
                @Override
                public void run() {
                    loadMediaItemDetails(item, new Action0() {
                        @Override
                        public void call() {
                            boolean satisfyFilter = true;

                            // Applies AND across filter tags: once one tag is missing, the flag
                            // stays false. For example, filter {"a","b"} keeps tags [a,b,c] and
                            // drops [a,c].
                            if (request.filter.length > 0) {

                                satisfyFilter = true;

                                for (String filterTag : request.filter) {
                                    if (satisfyFilter) {
                                        satisfyFilter = item.tags.contains(filterTag);
                                    }
                                    else {
                                        satisfyFilter = false;
                                    }
                                }
                            }

                            if (satisfyFilter) {
                                // Several worker threads add items at the same time, so each
                                // addition locks the list.
                                synchronized (items) {
                                    items.add(item);
                                }
                            }

                            if (completedDetailsRequestCount.incrementAndGet() == nodes.length()) {
                                // Orders items newest first by created timestamp; this runs only
                                // in the last task to finish, after all additions.
                                Collections.sort(items, new Comparator<InstagramMedia>() {
                                    @Override
                                    public int compare(InstagramMedia m1, InstagramMedia m2) {
                                        return (m1.getCreatedTimestamp() < m2.getCreatedTimestamp()) ? 1 : -1;
                                    }
                                });

                                response.items = items;

                                // A page whose items were all filtered out adds one to the
                                // request's empty streak; any kept item resets the streak to zero.
                                if (items.size() == 0) {
                                    request.numberOfNoResultRequests++;
                                }
                                else {
                                    request.numberOfNoResultRequests = 0;
                                }

                                completed.call();
                            }
                        }
                    });
                }
            });

        }
    }

    /**
     * Fetches the post page WEB_URL/p/<code>/ and reads video_url and the owner username from
     * entry_data.PostPage[0].media, then collects hashtags from the whole shared-data JSON. On a
     * network error, an empty body or missing shared data, it calls completed without setting
     * tags, and loadingDetails stays true.
     */
    private void loadMediaItemDetails(final InstagramMedia item, final Action0 completed) {

        // Cleared only at the end of the full path below.
        item.loadingDetails = true;

        String mediaUrl = String.format("%s/p/%s/", WEB_URL, item.getCode());

        // This plain request carries none of the common headers; its cookies still come from the
        // jar.
        Request request = new Request.Builder().url(mediaUrl).build();
        Response response;

        String responseString = null;

        try {
            response = okHttpClient.newCall(request).execute();
            responseString = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();

            completed.call();
            return;
        }

        if (responseString == null || responseString.length() == 0) {
            completed.call();
            return;
        }

        // get json part
        JSONObject firstPageData = extractData(responseString, "window._sharedData = ", ";</script>");
        if (firstPageData == null) {
            completed.call();
            return;
        }

        JSONObject entryData = firstPageData.optJSONObject("entry_data");
        if (entryData != null) {
            JSONArray postPages = entryData.optJSONArray("PostPage");
            if (postPages != null && postPages.length() > 0) {
                JSONObject post = postPages.optJSONObject(0).optJSONObject("media");
                if (post != null && post.has("video_url")) {
                    item.setVideoURL(post.optString("video_url"));
                }

                JSONObject owner = post != null ? post.optJSONObject("owner") : null;
                if (owner != null && owner.has("username")) {
                    item.setUsername(owner.optString("username"));
                }
            }
        }

        // Scans the whole serialized shared data rather than the caption alone, so a hashtag in
        // any string in it counts toward the filter.
        item.tags = extractTags(firstPageData.toString());
        item.loadingDetails = false;

        completed.call();
    }

    /**
     * Collects capture group 1 of each match in order, without the "#"; duplicates are kept.
     */
    private List<String> extractTags(String page) {
        List<String> result = new ArrayList<>();

        Matcher matcher = tagsRegex.matcher(page);

        while (matcher.find()) {
            result.add(matcher.group(1));
        }

        return result;
    }
}
