/*
 * STAND-IN for the Twitter API that twitter4j 4.0.4 talks to: the OAuth 1.0a PIN sign-in
 * (api.twitter.com/oauth/...), the REST API 1.1 calls the app makes and the images (avatars on
 * pbs.twimg.com, photo media) their JSON points at. It is a small HTTP server on 127.0.0.1 that
 * serves a world read from a JSON file and records what the app does to it.
 *
 * OAuth signatures are NOT verified: the server only checks that the consumer key of a request
 * token call is the world's, that the PIN matches the request token, and that every 1.1/ call
 * carries an access token it issued (the oauth_token of the Authorization header).
 *
 * World JSON:
 * {
 *   "consumerKey":    "stub-consumer-key",       // the only consumer request_token accepts
 *   "consumerSecret": "stub-consumer-secret",    // documentation only (signatures are not checked)
 *   "signedIn":       "retweet_me",              // screen_name of the user a PIN signs in
 *   "users": [
 *     { "id": 1001, "screen_name": "droid_news", "name": "Droid News", "avatar": "droid_news" }
 *   ],
 *   "statuses": [
 *     { "id": 5001, "user": "droid_news", "text": "New release #android",
 *       "created_at": "-2h",                      // epoch millis (number), ISO-8601 instant
 *                                                 // ("2025-01-31T10:00:00Z") or a time relative to
 *                                                 // load(): -/+ number and s, m, h or d
 *       "source": "web",                          // optional, default "web"
 *       "photos": [ "release_shot" ],             // optional image names
 *       "retweeted": false, "favorited": false }  // optional, default false: already done by
 *   ]                                             // the signed-in user
 * }
 * Images are made at load() as solid PNGs, the colour taken from the name:
 *   avatar "x"  -> /img/x_normal.png (48x48) and /img/x_mini.png (24x24)
 *   photo  "y"  -> /img/y.png (200x150)
 * The home timeline holds every status of the world, ordered by id (newest = highest id).
 * Ids must be above 0; retweets get new ids above every status id.
 */
package twitterserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import twitter4j.JSONArray;
import twitter4j.JSONException;
import twitter4j.JSONObject;

/**
 * The Twitter API stand-in: one server per class loader, started by the app's start-up (or a test)
 * before twitter4j reads its configuration, and reached through twitter4j's system properties.
 */
public final class TwitterServer
{
    private static final String TAG = TwitterServer.class.getSimpleName();
    private static final Logger logger = Logger.getLogger(TwitterServer.class.getName());

    /** Twitter's home_timeline window: 15 calls per 15 minutes. */
    private static final int DEFAULT_RATE_LIMIT = 15;
    private static final long WINDOW_MILLIS = 15 * 60 * 1000L;

    private static final DateTimeFormatter TWITTER_DATE =
            DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US)
                    .withZone(ZoneOffset.UTC);

    private static volatile TwitterServer instance;

    private final HttpServer http;
    private final String baseUrl;
    private final Random random = new Random();

    // sign-in state; it outlives load() so a token issued before a reload stays good
    private final Map<String, RequestToken> requestTokens = new HashMap<String, RequestToken>();
    private final Set<String> accessTokens = new HashSet<String>();

    // the world
    private volatile String consumerKey;
    private volatile User signedIn;
    private final Map<String, User> users = new HashMap<String, User>();
    private final TreeMap<Long, Post> posts = new TreeMap<Long, Post>();
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private volatile long nextId;

    // what was recorded
    private volatile int retweetCalls;
    private volatile int rateLimit = DEFAULT_RATE_LIMIT;
    private volatile long windowStart;
    private volatile int windowCalls;

    private static final class User
    {
        long id;
        String screenName;
        String name;
        String avatar;
    }

    private static final class Post
    {
        long id;
        User user;
        String text;
        long createdAt;
        String source;
        final List<String> photos = new ArrayList<String>();
        final List<Long> mediaIds = new ArrayList<Long>();
        boolean retweeted;
        long retweetId = -1;
        int retweetCount;
        boolean favorited;
        int favoriteCount;
    }

    private static final class RequestToken
    {
        final String secret;
        final String pin;

        RequestToken(String secret, String pin)
        {
            this.secret = secret;
            this.pin = pin;
        }
    }

    private static final class Reply
    {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<String, String>();

        Reply(int code, String type, String body)
        {
            this(code, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int code, String type, byte[] body)
        {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private TwitterServer() throws IOException
    {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        http.createContext("/", this::handle);
        // the app asks for avatars while a timeline page is being read
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    /**
     * Starts the server once and points twitter4j at it; later calls only load the world again.
     * twitter4j reads these properties once, so this must run before its first use.
     */
    public static synchronized TwitterServer start(File worldJson) throws IOException
    {
        if (instance == null)
        {
            TwitterServer server = new TwitterServer();
            server.load(worldJson);
            String base = server.baseUrl;
            System.setProperty("twitter4j.restBaseURL", base + "1.1/");
            System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
            System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
            System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
            // the rest of twitter4j's addresses, so that nothing reaches a real host
            System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
            System.setProperty("twitter4j.oauth2.tokenURL", base + "oauth2/token");
            System.setProperty("twitter4j.oauth2.invalidateTokenURL", base + "oauth2/invalidate_token");
            System.setProperty("twitter4j.streamBaseURL", base + "stream/1.1/");
            System.setProperty("twitter4j.userStreamBaseURL", base + "userstream/1.1/");
            System.setProperty("twitter4j.siteStreamBaseURL", base + "sitestream/1.1/");
            instance = server;
            logger.log(Level.INFO, "{0} listening on {1}", new Object[]{TAG, base});
        }
        else
        {
            instance.load(worldJson);
        }
        return instance;
    }

    /** http://127.0.0.1:PORT/ */
    public String getBaseUrl()
    {
        return baseUrl;
    }

    /**
     * Replaces the world, and clears the recorded calls, the marks and the rate-limit window (the
     * limit goes back to 15). Issued access tokens stay valid.
     */
    public synchronized void load(File worldJson) throws IOException
    {
        try
        {
            JSONObject world = new JSONObject(
                    new String(Files.readAllBytes(worldJson.toPath()), StandardCharsets.UTF_8));
            long now = now();

            users.clear();
            posts.clear();
            images.clear();

            consumerKey = world.getString("consumerKey");

            JSONArray jsonUsers = world.getJSONArray("users");
            for (int i = 0; i < jsonUsers.length(); i++)
            {
                JSONObject ju = jsonUsers.getJSONObject(i);
                User user = new User();
                user.id = ju.getLong("id");
                user.screenName = ju.getString("screen_name");
                user.name = ju.getString("name");
                user.avatar = ju.getString("avatar");
                users.put(user.screenName.toLowerCase(Locale.US), user);
                images.put(user.avatar + "_normal", png(user.avatar, 48, 48));
                images.put(user.avatar + "_mini", png(user.avatar, 24, 24));
            }
            signedIn = user(world.getString("signedIn"));

            long maxId = 0;
            long mediaId = 1;
            JSONArray jsonStatuses = world.getJSONArray("statuses");
            for (int i = 0; i < jsonStatuses.length(); i++)
            {
                JSONObject js = jsonStatuses.getJSONObject(i);
                Post post = new Post();
                post.id = js.getLong("id");
                post.user = user(js.getString("user"));
                post.text = js.getString("text");
                post.createdAt = time(js.get("created_at"), now);
                post.source = js.has("source") ? js.getString("source") : "web";
                if (js.has("photos"))
                {
                    JSONArray photos = js.getJSONArray("photos");
                    for (int p = 0; p < photos.length(); p++)
                    {
                        String photo = photos.getString(p);
                        post.photos.add(photo);
                        post.mediaIds.add(mediaId++);
                        images.put(photo, png(photo, 200, 150));
                    }
                }
                post.favorited = js.has("favorited") && js.getBoolean("favorited");
                post.favoriteCount = post.favorited ? 1 : 0;
                posts.put(post.id, post);
                maxId = Math.max(maxId, post.id);
            }
            nextId = maxId + 1;

            // a status retweeted beforehand needs the id of the user's retweet
            for (int i = 0; i < jsonStatuses.length(); i++)
            {
                JSONObject js = jsonStatuses.getJSONObject(i);
                if (js.has("retweeted") && js.getBoolean("retweeted"))
                {
                    Post post = posts.get(js.getLong("id"));
                    post.retweeted = true;
                    post.retweetId = nextId++;
                    post.retweetCount = 1;
                }
            }

            retweetCalls = 0;
            rateLimit = DEFAULT_RATE_LIMIT;
            windowStart = 0;
            windowCalls = 0;
        }
        catch (JSONException ex)
        {
            throw new IOException("bad world " + worldJson + ": " + ex.getMessage(), ex);
        }
    }

    public synchronized boolean isRetweeted(long id)
    {
        Post post = posts.get(id);
        return post != null && post.retweeted;
    }

    public synchronized boolean isFavorited(long id)
    {
        Post post = posts.get(id);
        return post != null && post.favorited;
    }

    /** Authorized calls to statuses/retweet, failed ones (327, 144) included. */
    public synchronized int getRetweetCalls()
    {
        return retweetCalls;
    }

    /** home_timeline calls allowed per 15-minute window before 429. */
    public synchronized void setRateLimit(int callsPerWindow)
    {
        rateLimit = callsPerWindow;
    }

    //---- http ----------------------------------------------------------------------------------
    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            Reply reply;
            try
            {
                reply = route(exchange);
            }
            catch (Exception ex)
            {
                // HttpServer drops a handler's exception silently
                logger.log(Level.SEVERE, TAG + " " + exchange.getRequestURI(), ex);
                reply = error(500, 131, "Internal error.");
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            for (Map.Entry<String, String> header : reply.headers.entrySet())
            {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(reply.body);
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private Reply route(HttpExchange exchange) throws IOException, JSONException
    {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange);
        Map<String, String> oauth = oauthHeader(exchange.getRequestHeaders().getFirst("Authorization"));

        synchronized (this)
        {
            if ("GET".equals(method) && path.startsWith("/img/") && path.endsWith(".png"))
            {
                byte[] png = images.get(path.substring("/img/".length(), path.length() - ".png".length()));
                return png != null ? new Reply(200, "image/png", png)
                        : new Reply(404, "text/plain", "no such image");
            }
            if ("POST".equals(method) && path.equals("/oauth/request_token"))
            {
                return requestToken(oauth);
            }
            if ("GET".equals(method) && path.equals("/oauth/authorize"))
            {
                return authorize(params.get("oauth_token"));
            }
            if ("POST".equals(method) && path.equals("/oauth/access_token"))
            {
                return accessToken(oauth, params);
            }
            if (path.startsWith("/1.1/"))
            {
                if (!accessTokens.contains(oauth.get("oauth_token")))
                {
                    return error(401, 89, "Invalid or expired token.");
                }
                return api(method, path.substring("/1.1/".length()), params);
            }
            return error(404, 34, "Sorry, that page does not exist.");
        }
    }

    private Reply api(String method, String call, Map<String, String> params) throws JSONException
    {
        if ("GET".equals(method) && call.equals("account/verify_credentials.json"))
        {
            return json(userJson(signedIn).toString());
        }
        // Only home_timeline is rate-limited and sends x-rate-limit headers. Twitter gives every
        // REST 1.1 endpoint, verify_credentials and users/show included, its own window and these
        // headers.
        if ("GET".equals(method) && call.equals("statuses/home_timeline.json"))
        {
            return homeTimeline(params);
        }
        if ("POST".equals(method) && call.startsWith("statuses/retweet/") && call.endsWith(".json"))
        {
            retweetCalls++;
            return retweet(Long.parseLong(
                    call.substring("statuses/retweet/".length(), call.length() - ".json".length())));
        }
        if ("POST".equals(method) && call.equals("favorites/create.json"))
        {
            return favorite(Long.parseLong(params.get("id")));
        }
        if ("GET".equals(method) && call.equals("users/show.json"))
        {
            User user = user(params.get("screen_name"));
            return user != null ? json(userJson(user).toString()) : error(404, 50, "User not found.");
        }
        return error(404, 34, "Sorry, that page does not exist.");
    }

    //---- sign-in -------------------------------------------------------------------------------
    private Reply requestToken(Map<String, String> oauth)
    {
        if (!consumerKey.equals(oauth.get("oauth_consumer_key")))
        {
            return error(401, 32, "Could not authenticate you.");
        }
        String token = token();
        String secret = token();
        requestTokens.put(token, new RequestToken(secret, String.format("%07d", random.nextInt(10000000))));
        return new Reply(200, "text/html; charset=utf-8",
                "oauth_token=" + token + "&oauth_token_secret=" + secret
                        + "&oauth_callback_confirmed=true");
    }

    /**
     * Twitter's authorize page asks the user to log in and approve the app. Here a known request
     * token is enough: the page signs in the world's signedIn user at once and shows the PIN,
     * asking for no credentials.
     */
    private Reply authorize(String token)
    {
        RequestToken requestToken = requestTokens.get(token);
        if (requestToken == null)
        {
            return new Reply(401, "text/html; charset=utf-8",
                    "<html><body><p>This page is no longer valid.</p></body></html>");
        }
        return new Reply(200, "text/html; charset=utf-8",
                "<html><head><title>Authorize app</title></head><body>"
                        + "<p>You signed in as @" + signedIn.screenName + ". Enter this PIN in the app:</p>"
                        + "<p id=\"pin\">" + requestToken.pin + "</p></body></html>");
    }

    private Reply accessToken(Map<String, String> oauth, Map<String, String> params)
    {
        RequestToken requestToken = requestTokens.get(oauth.get("oauth_token"));
        String pin = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier")
                : params.get("oauth_verifier");
        if (requestToken == null || !requestToken.pin.equals(pin))
        {
            return error(401, 32, "Could not authenticate you.");
        }
        requestTokens.remove(oauth.get("oauth_token"));
        // Twitter's access tokens start with the user id
        String token = signedIn.id + "-" + token();
        accessTokens.add(token);
        return new Reply(200, "text/html; charset=utf-8",
                "oauth_token=" + token + "&oauth_token_secret=" + token()
                        + "&user_id=" + signedIn.id + "&screen_name=" + signedIn.screenName);
    }

    //---- api -----------------------------------------------------------------------------------
    private Reply homeTimeline(Map<String, String> params) throws JSONException
    {
        long now = now();
        if (now >= windowStart + WINDOW_MILLIS)
        {
            windowStart = now;
            windowCalls = 0;
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-rate-limit-limit", String.valueOf(rateLimit));
        // rounded up so a caller never sees a reset already past
        headers.put("x-rate-limit-reset", String.valueOf((windowStart + WINDOW_MILLIS + 999) / 1000));

        Reply reply;
        if (windowCalls >= rateLimit)
        {
            headers.put("x-rate-limit-remaining", "0");
            reply = error(429, 88, "Rate limit exceeded");
        }
        else
        {
            windowCalls++;
            headers.put("x-rate-limit-remaining", String.valueOf(rateLimit - windowCalls));

            long sinceId = params.containsKey("since_id") ? Long.parseLong(params.get("since_id")) : 0;
            long maxId = params.containsKey("max_id") ? Long.parseLong(params.get("max_id")) : Long.MAX_VALUE;
            // The default of 20 matches Twitter. Twitter caps count at 200, but no cap is applied
            // here, so a larger count returns that many statuses.
            int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 20;

            JSONArray page = new JSONArray();
            // A retweet made through statuses/retweet only marks the original and gets an id. It
            // is never stored as a status of its own, so it never shows in a page or in
            // statuses_count, unlike on Twitter.
            for (Post post : posts.descendingMap().values())
            {
                if (page.length() >= count)
                {
                    break;
                }
                if (post.id > sinceId && post.id <= maxId)
                {
                    page.put(postJson(post));
                }
            }
            reply = json(page.toString());
        }
        reply.headers.putAll(headers);
        return reply;
    }

    private Reply retweet(long id) throws JSONException
    {
        Post post = posts.get(id);
        if (post == null)
        {
            return error(404, 144, "No status found with that ID.");
        }
        if (post.retweeted)
        {
            return error(403, 327, "You have already retweeted this Tweet.");
        }
        post.retweeted = true;
        post.retweetId = nextId++;
        post.retweetCount++;

        // the retweet is a status of the signed-in user that wraps the original
        JSONObject retweet = statusJson(post.retweetId, signedIn,
                "RT @" + post.user.screenName + ": " + post.text, now(), post.source, post);
        retweet.put("retweeted", true);
        retweet.put("retweet_count", post.retweetCount);
        retweet.put("favorite_count", 0);
        retweet.put("retweeted_status", postJson(post));
        return json(retweet.toString());
    }

    private Reply favorite(long id) throws JSONException
    {
        Post post = posts.get(id);
        if (post == null)
        {
            return error(404, 144, "No status found with that ID.");
        }
        if (post.favorited)
        {
            return error(403, 139, "You have already favorited this status.");
        }
        post.favorited = true;
        post.favoriteCount++;
        return json(postJson(post).toString());
    }

    //---- json ----------------------------------------------------------------------------------
    private JSONObject userJson(User user) throws JSONException
    {
        int count = 0;
        for (Post post : posts.values())
        {
            if (post.user == user)
            {
                count++;
            }
        }
        String avatar = baseUrl + "img/" + user.avatar + "_normal.png";
        // Only these user fields are sent. Twitter's user object carries many more, such as
        // followers_count, description and created_at, which a client reading this reply does not
        // receive.
        JSONObject json = new JSONObject();
        json.put("id", user.id);
        json.put("id_str", String.valueOf(user.id));
        json.put("name", user.name);
        json.put("screen_name", user.screenName);
        json.put("protected", false);
        json.put("statuses_count", count);
        json.put("profile_image_url", avatar);
        // plain HTTP only: the https form names the same address
        json.put("profile_image_url_https", avatar);
        return json;
    }

    private JSONObject postJson(Post post) throws JSONException
    {
        JSONObject json = statusJson(post.id, post.user, post.text, post.createdAt, post.source, post);
        json.put("retweeted", post.retweeted);
        json.put("favorited", post.favorited);
        json.put("retweet_count", post.retweetCount);
        json.put("favorite_count", post.favoriteCount);
        if (post.retweetId > 0)
        {
            JSONObject mine = new JSONObject();
            mine.put("id", post.retweetId);
            mine.put("id_str", String.valueOf(post.retweetId));
            json.put("current_user_retweet", mine);
        }
        return json;
    }

    /**
     * Text, entities and media as Twitter sends them: the text HTML-escaped, a link to the photos
     * at its end, indices into that escaped text.
     */
    private JSONObject statusJson(long id, User user, String plainText, long createdAt,
            String source, Post media) throws JSONException
    {
        String text = plainText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

        JSONArray hashtags = new JSONArray();
        for (int i = 0; i < text.length(); i++)
        {
            // Twitter does not link a tag made only of digits, such as "#123". Here any run of
            // letters, digits or '_' right after a '#' becomes a hashtag; for example "New release
            // #android" yields "android" with indices 12 and 20.
            boolean starts = text.charAt(i) == '#' && (i == 0 || !word(text.charAt(i - 1)));
            int end = i + 1;
            while (starts && end < text.length() && word(text.charAt(end)))
            {
                end++;
            }
            if (starts && end > i + 1)
            {
                JSONObject hashtag = new JSONObject();
                hashtag.put("text", text.substring(i + 1, end));
                hashtag.put("indices", new JSONArray(Arrays.asList(i, end)));
                hashtags.put(hashtag);
                i = end - 1;
            }
        }

        JSONObject entities = new JSONObject();
        entities.put("hashtags", hashtags);
        entities.put("urls", new JSONArray());
        // urls, user_mentions and symbols are always empty, even when the text holds @names or
        // links. Twitter fills them.
        entities.put("user_mentions", new JSONArray());
        entities.put("symbols", new JSONArray());

        JSONObject json = new JSONObject();
        if (!media.photos.isEmpty())
        {
            // like Twitter: one link for all photos, the first in entities, all in extended_entities
            String link = baseUrl + "img/" + media.photos.get(0) + ".png";
            int start = text.length() + 1;
            text = text + " " + link;
            JSONArray all = new JSONArray();
            for (int p = 0; p < media.photos.size(); p++)
            {
                String photo = baseUrl + "img/" + media.photos.get(p) + ".png";
                JSONObject entity = new JSONObject();
                entity.put("id", media.mediaIds.get(p));
                entity.put("id_str", String.valueOf(media.mediaIds.get(p)));
                entity.put("indices", new JSONArray(Arrays.asList(start, text.length())));
                entity.put("media_url", photo);
                entity.put("media_url_https", photo);
                // On Twitter, url is a t.co short link and display_url a shortened form of it.
                // Here both are the photo's own address on this server, so the link appended to
                // the text opens the image itself.
                entity.put("url", link);
                entity.put("display_url", link.substring("http://".length()));
                entity.put("expanded_url", link);
                entity.put("type", "photo");
                JSONObject sizes = new JSONObject();
                sizes.put("thumb", size(150, 150, "crop"));
                sizes.put("small", size(200, 150, "fit"));
                sizes.put("medium", size(200, 150, "fit"));
                sizes.put("large", size(200, 150, "fit"));
                entity.put("sizes", sizes);
                all.put(entity);
            }
            entities.put("media", new JSONArray().put(all.getJSONObject(0)));
            json.put("extended_entities", new JSONObject().put("media", all));
        }

        json.put("created_at", TWITTER_DATE.format(Instant.ofEpochMilli(createdAt)));
        json.put("id", id);
        json.put("id_str", String.valueOf(id));
        json.put("text", text);
        json.put("source", source);
        json.put("truncated", false);
        json.put("user", userJson(user));
        json.put("entities", entities);
        return json;
    }

    private static JSONObject size(int w, int h, String resize) throws JSONException
    {
        return new JSONObject().put("w", w).put("h", h).put("resize", resize);
    }

    private static boolean word(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private Reply json(String body)
    {
        return new Reply(200, "application/json; charset=utf-8", body);
    }

    private Reply error(int status, int code, String message)
    {
        return new Reply(status, "application/json; charset=utf-8",
                "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}");
    }

    //---- helpers -------------------------------------------------------------------------------
    private User user(String screenName)
    {
        return screenName == null ? null : users.get(screenName.toLowerCase(Locale.US));
    }

    private static String token()
    {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // Instant, not System.currentTimeMillis(): Robolectric may swap the latter for its own clock
    private static long now()
    {
        return Instant.now().toEpochMilli();
    }

    private static long time(Object value, long now)
    {
        if (value instanceof Number)
        {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.startsWith("-") || text.startsWith("+"))
        {
            long amount = Long.parseLong(text.substring(1, text.length() - 1));
            long unit;
            switch (text.charAt(text.length() - 1))
            {
                case 's':
                    unit = 1000L;
                    break;
                case 'm':
                    unit = 60 * 1000L;
                    break;
                case 'h':
                    unit = 60 * 60 * 1000L;
                    break;
                case 'd':
                    unit = 24 * 60 * 60 * 1000L;
                    break;
                default:
                    throw new IllegalArgumentException("bad relative time " + text);
            }
            return now + (text.startsWith("-") ? -amount : amount) * unit;
        }
        return Instant.parse(text).toEpochMilli();
    }

    private static byte[] png(String name, int width, int height) throws IOException
    {
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The query and the form body together; twitter4j puts favorites/create's id in the query. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException
    {
        Map<String, String> params = new HashMap<String, String>();
        decode(exchange.getRequestURI().getRawQuery(), "&", params);
        decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&", params);
        return params;
    }

    /** OAuth oauth_consumer_key="..", oauth_token="..", ... */
    private static Map<String, String> oauthHeader(String header)
    {
        Map<String, String> oauth = new HashMap<String, String>();
        if (header != null && header.startsWith("OAuth "))
        {
            decode(header.substring("OAuth ".length()).replace("\"", ""), ",", oauth);
        }
        return oauth;
    }

    private static void decode(String text, String separator, Map<String, String> into)
    {
        if (text == null || text.isEmpty())
        {
            return;
        }
        for (String pair : text.split(separator))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                into.put(URLDecoder.decode(pair.substring(0, eq).trim(), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1).trim(), StandardCharsets.UTF_8));
            }
        }
    }
}
