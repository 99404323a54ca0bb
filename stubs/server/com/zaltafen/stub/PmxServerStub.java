package com.zaltafen.stub;

import com.google.gson.*;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.*;

import javax.imageio.ImageIO;

/**
 * Stand-in of the PMX content and account server the app talks to: anonymous and registered
 * accounts, the delivery profile, paged covers, editions with previews, placeholder page, widget and media files,
 * search, vouchers, purchases and subscriptions. Content comes from pmx-server-data.json. Payments are refused
 * until a test grants them in-process (grantVoucher, grantPurchase, grantSubscription).
 */
public class PmxServerStub {

    private static final String LOG_TAG = PmxServerStub.class.getSimpleName();
    private static final String DATA_FILE = "pmx-server-data.json";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String[] USER_LINKS = {"login", "api/login", "logout", "api/logout", "registration",
            "api/registrations", "google_purchases", "api/google/purchases", "google_subscriptions",
            "api/google/subscriptions", "amazon_purchases", "api/amazon/purchases", "amazon_subscriptions",
            "api/amazon/subscriptions", "google_restorations", "api/google/restorations", "push_tokens", "api/push_tokens"};
    private static final Map<String, String> FILE_SUFFIXES = Map.of("IMAGE", "jpg", "IMAGE_CLIPPING", "jpg",
            "VIDEO", "mp4", "AUDIO", "mp3", "CLASSIC", "zip", "GALLERY", "zip", "MAPS", "zip");
    private static final Map<String, String> CONTENT_TYPES = Map.of("jpg", "image/jpeg", "mp4", "video/mp4",
            "mp3", "audio/mpeg", "zip", "application/zip", "html", "text/html");

    private static PmxServerStub sInstance;

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4);
    private final String mBaseUrl;
    private final JsonObject mData;
    private final Map<Long, JsonObject> mCovers = new LinkedHashMap<>();
    private final Map<Long, JsonObject> mSubscriptionTypes = new HashMap<>();
    private final Map<Long, JsonObject> mEditions = new LinkedHashMap<>();
    private final Map<Long, JsonObject> mWidgets = new HashMap<>();
    private final Map<String, Account> mAccounts = new HashMap<>();
    /** Registered accounts by lower-case email; they outlive their sessions' tokens. */
    private final Map<String, Account> mRegisteredAccounts = new HashMap<>();
    private final Map<String, Long> mVouchers = new HashMap<>();
    private final List<Route> mRoutes = new ArrayList<>();
    private long mNextSubscriptionId = 1;

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** An account; several auth tokens may lead to it. */
    private static class Account {
        final String mPublicId = UUID.randomUUID().toString();
        final Set<Long> mEditionIds = new HashSet<>();
        final List<JsonObject> mSubscriptions = new ArrayList<>();
        boolean mIsAnonymous = true;
        String mEmail;
        String mPassword;
        String mPushToken;
        JsonElement mDevice;
    }

    /** A refused request, answered with a ServerError body. */
    private static class HttpError extends RuntimeException {
        final int mCode;

        HttpError(int code, String message) {
            super(message);
            mCode = code;
        }
    }

    private static class Request {
        HttpExchange mExchange;
        Matcher mMatcher;
        String mToken;
        Account mAccount;
        JsonObject mBody;
        String mETagSource;

        long id() {
            return Long.parseLong(mMatcher.group(1));
        }
    }

    /** Answers the JSON to send, or null when it sent the response itself. */
    private interface Handler {
        JsonElement handle(Request request) throws IOException;
    }

    private record Route(String mMethod, Pattern mPattern, boolean mNeedsAccount, int mStatus, Handler mHandler) {
    }

    private PmxServerStub(int port) throws IOException {
        mBaseUrl = "http://localhost:" + port + "/";
        mData = loadData();
        mData.getAsJsonArray("covers").forEach(c -> mCovers.put(num(c, "edition_id"), c.getAsJsonObject()));
        mData.getAsJsonArray("subscription_types").forEach(t -> mSubscriptionTypes.put(num(t, "id"), t.getAsJsonObject()));
        mData.getAsJsonArray("editions").forEach(e -> buildEdition(e.getAsJsonObject()));
        addRoutes();
        mServer = HttpServer.create(new InetSocketAddress(port), 0);
        mServer.createContext("/", this::dispatch);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /** Starts a fresh server (data reloaded, no accounts, no grants), stopping a running one first. */
    public static synchronized PmxServerStub start(int port) throws IOException {
        stop();
        sInstance = new PmxServerStub(port);
        return sInstance;
    }

    public static synchronized void stop() {
        if (sInstance != null) {
            sInstance.mServer.stop(0);
            sInstance.mExecutor.shutdownNow();
            sInstance = null;
        }
    }

    /** Makes the code valid: redeeming it unlocks the edition for the redeeming account. */
    public static void grantVoucher(String code, long editionId) {
        synchronized (sInstance) {
            sInstance.mVouchers.put(code, editionId);
        }
    }

    /** The token's account owns the edition: full edition, and its store purchase and restoration succeed. */
    public static void grantPurchase(String authToken, long editionId) {
        synchronized (sInstance) {
            sInstance.mAccounts.get(authToken).mEditionIds.add(editionId);
        }
    }

    /** Gives the token's account a 30 day subscription of the first subscription type (its store purchase succeeds). */
    public static void grantSubscription(String authToken) {
        synchronized (sInstance) {
            PmxServerStub stub = sInstance;
            long id = stub.mNextSubscriptionId++;
            JsonObject links = obj("cancellation", stub.href("api/subscriptions/" + id + "/cancellation"));
            stub.mAccounts.get(authToken).mSubscriptions.add(obj("id", id, "subscription_type_id",
                    num(stub.mData.getAsJsonArray("subscription_types").get(0), "id"), "valid_to",
                    Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString(),
                    "cancelled", false, "_links", links));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println(LOG_TAG + " listening on http://localhost:" + port + "/");
    }

    /** From the test class path, else from the stubs/server folder of the working directory. */
    private static JsonObject loadData() throws IOException {
        InputStream in = PmxServerStub.class.getResourceAsStream("/" + DATA_FILE);
        try (Reader reader = in != null ? new InputStreamReader(in, StandardCharsets.UTF_8)
                : Files.newBufferedReader(Paths.get("stubs/server", DATA_FILE), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** Turns the data file's page lists into the full Edition json: ids, image urls, widget contents and hotzones. */
    private void buildEdition(JsonObject data) {
        long editionId = num(data, "edition_id");
        int width = mData.get("page_width").getAsInt();
        JsonArray pageData = data.getAsJsonArray("pages");
        JsonArray pages = new JsonArray();
        for (int index = 0; index < pageData.size(); index++) {
            long pageId = pageId(editionId, index);
            JsonArray widgets = new JsonArray();
            JsonArray widgetData = pageData.get(index).getAsJsonArray();
            for (int i = 0; i < widgetData.size(); i++) {
                JsonObject spec = widgetData.get(i).getAsJsonObject();
                String type = string(spec, "type");
                long widgetId = pageId * 100 + i + 1;
                // Files are served by the stand-in; a page link names the target page's id.
                String content = FILE_SUFFIXES.containsKey(type)
                        ? mBaseUrl + "files/widgets/" + widgetId + "." + FILE_SUFFIXES.get(type)
                        : type.equals("PAGE") ? String.valueOf(pageId(editionId, spec.get("content").getAsInt()))
                        : string(spec, "content");
                JsonObject widget = obj("id", widgetId, "type", type, "content", content, "description",
                        string(spec, "description"), "x", 40, "y", 40 + i * 110, "width", width - 80, "height", 100);
                widgets.add(widget);
                mWidgets.put(widgetId, widget);
            }
            pages.add(obj("id", pageId, "position", index + 1, "width", width, "height", mData.get("page_height"),
                    "image", mBaseUrl + "files/editions/" + editionId + "/pages/" + index + ".jpg", "widgets", widgets));
        }
        mEditions.put(editionId, obj("edition_id", editionId, "name", string(data, "name"), "number_of_pages",
                pages.size(), "preview", false, "pages", pages));
    }

    private static long pageId(long editionId, int index) {
        return editionId * 100 + index + 1;
    }

    private void addRoutes() {
        route("POST", "api/delivery_profiles/(\\d+)/accounts", false, 200, this::handleAccount);
        route("GET", "api/delivery_profiles/(\\d+)", false, 200, this::handleProfile);
        route("GET", "api/categories/(\\d+)/covers", false, 200, this::handleCovers);
        route("POST", "api/login", false, 200, this::handleLogin);
        route("POST", "api/registrations", false, 201, this::handleRegistration);
        route("POST", "api/logout", true, 200, this::handleLogout);
        route("POST", "api/push_tokens", true, 201, this::handlePushToken);
        route("GET", "api/editions/(\\d+)/download", false, 200, this::handleEditionDownload);
        route("GET", "api/editions/(\\d+)\\.json", false, 200, r -> editionJson(r.id(), r.mAccount));
        route("POST", "api/search", false, 200, this::handleSearch);
        route("POST", "api/vouchers", true, 201, this::handleVoucher);
        route("POST", "api/(google|amazon)/purchases", true, 201, this::handlePurchase);
        route("POST", "api/(google|amazon)/subscriptions", true, 201, this::handleSubscription);
        route("POST", "api/google/restorations", true, 200, this::handleRestoration);
        route("GET", "api/subscriptions/(\\d+)/cancellation", true, 200, this::handleCancellation);
        route("GET", "(conditions|terms)\\.html", false, 200, this::handleHtml);
        route("GET", "files/(.+)\\.(jpg|mp4|mp3|zip)", false, 200, this::handleFile);
    }

    private void route(String method, String pattern, boolean needsAccount, int status, Handler handler) {
        mRoutes.add(new Route(method, Pattern.compile(pattern), needsAccount, status, handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request();
            request.mExchange = exchange;
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            request.mToken = authorization != null && authorization.startsWith("Token ") ? authorization.substring(6).trim() : "";
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement json = body.isBlank() ? null : JsonParser.parseString(body);
            request.mBody = json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
            String path = exchange.getRequestURI().getPath().substring(1);
            Route route = null;
            for (Route candidate : mRoutes) {
                request.mMatcher = candidate.mPattern().matcher(path);
                if (candidate.mMethod().equals(exchange.getRequestMethod()) && request.mMatcher.matches()) {
                    route = candidate;
                    break;
                }
            }
            if (route == null) {
                throw new HttpError(404, "Not found: " + exchange.getRequestMethod() + " /" + path);
            }
            JsonElement reply;
            synchronized (this) {
                request.mAccount = mAccounts.get(request.mToken);
                if (route.mNeedsAccount() && request.mAccount == null) {
                    throw new HttpError(401, "Unknown auth token");
                }
                reply = route.mHandler().handle(request);
            }
            if (reply != null && !(request.mETagSource != null && isNotModified(exchange, request.mETagSource))) {
                send(exchange, route.mStatus(), JSON, reply.toString());
            }
        } catch (HttpError error) {
            send(exchange, error.mCode, JSON, obj("code", error.mCode, "message", error.getMessage()).toString());
        } catch (RuntimeException exception) {
            send(exchange, 500, JSON, obj("code", 500, "message", exception.toString()).toString());
        } finally {
            exchange.close();
        }
    }

    // region accounts
    /** With an unknown or empty token a new anonymous account; otherwise the token's account. */
    private JsonElement handleAccount(Request r) {
        checkDeliveryProfile(r.id());
        if (r.mAccount == null) {
            return newAnonymousUser();
        }
        r.mAccount.mDevice = r.mBody.get("device");
        return userJson(r.mAccount, r.mToken);
    }

    /** Ends the token's session (a registered account stays) and answers a new anonymous account. */
    private JsonElement handleLogout(Request r) {
        mAccounts.remove(r.mToken);
        return newAnonymousUser();
    }

    private JsonObject newAnonymousUser() {
        Account account = new Account();
        return userJson(account, newToken(account));
    }

    private String newToken(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        mAccounts.put(token, account);
        return token;
    }

    private Account registeredAccount(String email) {
        return mRegisteredAccounts.get(email.toLowerCase());
    }

    private JsonElement handleLogin(Request r) {
        JsonObject user = r.mBody.has("user") ? r.mBody.getAsJsonObject("user") : r.mBody;
        Account account = registeredAccount(string(user, "email"));
        if (account == null || !account.mPassword.equals(string(user, "password"))) {
            throw new HttpError(401, "Wrong email or password");
        }
        return userJson(account, newToken(account));
    }

    /** Turns the caller's anonymous account (with its purchases) into a registered one, else makes a new one. */
    private JsonElement handleRegistration(Request r) {
        JsonObject user = r.mBody.has("user") ? r.mBody.getAsJsonObject("user") : r.mBody;
        if (string(user, "email").isEmpty() || string(user, "password").isEmpty()) {
            throw new HttpError(422, "Email and password must not be empty");
        }
        if (registeredAccount(string(user, "email")) != null) {
            throw new HttpError(422, "Email has already been taken");
        }
        boolean isUpgrade = r.mAccount != null && r.mAccount.mIsAnonymous;
        Account account = isUpgrade ? r.mAccount : new Account();
        String token = isUpgrade ? r.mToken : newToken(account);
        account.mIsAnonymous = false;
        account.mEmail = string(user, "email");
        account.mPassword = string(user, "password");
        mRegisteredAccounts.put(account.mEmail.toLowerCase(), account);
        return userJson(account, token);
    }

    private JsonElement handlePushToken(Request r) {
        JsonObject pushToken = r.mBody.has("push_token") ? r.mBody.getAsJsonObject("push_token") : r.mBody;
        if (string(pushToken, "token").isEmpty()) {
            throw new HttpError(422, "Token must not be empty");
        }
        r.mAccount.mPushToken = string(pushToken, "token");
        return new JsonObject();
    }

    private JsonObject userJson(Account account, String token) {
        JsonObject links = new JsonObject();
        for (int i = 0; i < USER_LINKS.length; i += 2) {
            links.add(USER_LINKS[i], href(USER_LINKS[i + 1]));
        }
        JsonArray subscriptions = new JsonArray();
        account.mSubscriptions.forEach(subscriptions::add);
        return obj("anonymous", account.mIsAnonymous, "auth_token", token, "email", account.mEmail, "public_id",
                account.mPublicId, "_links", links, "_embedded",
                obj("google_subscriptions", subscriptions, "amazon_subscriptions", new JsonArray()));
    }

    private JsonObject href(String path) {
        return obj("href", mBaseUrl + path);
    }
    // endregion

    // region profile and covers
    private void checkDeliveryProfile(long id) {
        if (id != num(mData.get("delivery_profile"), "id")) {
            throw new HttpError(404, "Unknown delivery profile " + id);
        }
    }

    /** The first covers page of every category, deduplicated; the ETag is the body's hash. */
    private JsonElement handleProfile(Request r) {
        checkDeliveryProfile(r.id());
        if (!query(r.mExchange, "token").equals(string(mData.getAsJsonObject("delivery_profile"), "token"))) {
            throw new HttpError(401, "Wrong delivery profile token");
        }
        JsonArray categories = new JsonArray();
        JsonArray covers = new JsonArray();
        Set<Long> coverIds = new HashSet<>();
        for (JsonObject category : allCategories()) {
            categories.add(categoryJson(category, 1));
            for (JsonObject cover : coversPage(num(category, "id"), 1)) {
                if (coverIds.add(num(cover, "edition_id"))) {
                    covers.add(coverJson(cover, r.mAccount));
                }
            }
        }
        JsonArray specialInterests = new JsonArray();
        for (JsonElement interest : mData.getAsJsonArray("special_interests")) {
            JsonObject copy = interest.getAsJsonObject().deepCopy();
            copy.addProperty("image", mBaseUrl + "files/interests/" + num(interest, "id") + ".jpg");
            specialInterests.add(copy);
        }
        JsonObject profile = obj("categories", categories, "covers", covers, "subscription_types",
                mData.getAsJsonArray("subscription_types").deepCopy(), "special_interests", specialInterests);
        r.mETagSource = profile.toString();
        return profile;
    }

    private JsonElement handleCovers(Request r) {
        JsonObject category = null;
        for (JsonObject candidate : allCategories()) {
            category = num(candidate, "id") == r.id() ? candidate : category;
        }
        String page = query(r.mExchange, "page");
        if (category == null || !page.matches("\\d+") || Integer.parseInt(page) < 1
                || Integer.parseInt(page) > totalPages(r.id())) {
            throw new HttpError(404, "No covers page " + page + " of category " + r.id());
        }
        JsonArray covers = new JsonArray();
        coversPage(r.id(), Integer.parseInt(page)).forEach(cover -> covers.add(coverJson(cover, r.mAccount)));
        return obj("category", categoryJson(category, Integer.parseInt(page)), "covers", covers);
    }

    /** The data file's categories after category 0, which holds all editions. */
    private List<JsonObject> allCategories() {
        List<JsonObject> categories = new ArrayList<>();
        categories.add(obj("id", 0, "name", mData.get("all_category_name")));
        mData.getAsJsonArray("categories").forEach(category -> categories.add(category.getAsJsonObject()));
        return categories;
    }

    private List<JsonObject> coversOf(long categoryId) {
        List<JsonObject> covers = new ArrayList<>();
        for (JsonObject cover : mCovers.values()) {
            if (categoryId == 0 || num(cover, "category_id") == categoryId) {
                covers.add(cover);
            }
        }
        return covers;
    }

    private int totalPages(long categoryId) {
        int pageSize = mData.get("covers_page_size").getAsInt();
        return Math.max(1, (coversOf(categoryId).size() + pageSize - 1) / pageSize);
    }

    private List<JsonObject> coversPage(long categoryId, int page) {
        int pageSize = mData.get("covers_page_size").getAsInt();
        List<JsonObject> covers = coversOf(categoryId);
        return covers.subList(Math.min(covers.size(), (page - 1) * pageSize), Math.min(covers.size(), page * pageSize));
    }

    /** Without a next page the next_page_url is left out. */
    private JsonObject categoryJson(JsonObject data, int page) {
        long id = num(data, "id");
        int totalPages = totalPages(id);
        return obj("id", id, "name", data.get("name"), "current_page", page, "total_pages", totalPages,
                "next_page_url", page < totalPages ? mBaseUrl + "api/categories/" + id + "/covers?page=" + (page + 1) : null);
    }

    private JsonObject coverJson(JsonObject data, Account account) {
        long editionId = num(data, "edition_id");
        JsonObject cover = data.deepCopy();
        cover.addProperty("image", mBaseUrl + "files/covers/" + editionId + ".jpg");
        cover.addProperty("edition_request_url", mBaseUrl + "api/editions/" + editionId + "/download");
        cover.addProperty("purchased", hasAccess(account, editionId));
        return cover;
    }
    // endregion

    // region editions and search
    /** True when the account owns the edition or holds a running subscription of its category. */
    private boolean hasAccess(Account account, long editionId) {
        if (account == null || account.mEditionIds.contains(editionId)) {
            return account != null;
        }
        JsonPrimitive categoryId = mCovers.get(editionId).getAsJsonPrimitive("category_id");
        for (JsonObject subscription : account.mSubscriptions) {
            JsonObject type = mSubscriptionTypes.get(num(subscription, "subscription_type_id"));
            if (type.getAsJsonArray("category_ids").contains(categoryId)
                    && Instant.parse(string(subscription, "valid_to")).isAfter(Instant.now())) {
                return true;
            }
        }
        return false;
    }

    /** Without access a preview: only the first pages, number_of_pages still the full count. */
    private JsonObject editionJson(long editionId, Account account) {
        if (!mEditions.containsKey(editionId) || !mCovers.containsKey(editionId)) {
            throw new HttpError(404, "Unknown edition " + editionId);
        }
        JsonObject edition = mEditions.get(editionId).deepCopy();
        if (!hasAccess(account, editionId)) {
            JsonArray pages = edition.getAsJsonArray("pages");
            while (pages.size() > mData.get("preview_pages").getAsInt()) {
                pages.remove(pages.size() - 1);
            }
            edition.addProperty("preview", true);
        }
        return edition;
    }

    /** The ETag follows the edition json the account would get, so a purchase changes it. */
    private JsonElement handleEditionDownload(Request r) {
        r.mETagSource = editionJson(r.id(), r.mAccount).toString();
        return obj("edition_json_url", mBaseUrl + "api/editions/" + r.id() + ".json");
    }

    /** Case-insensitive search of the TEXT widgets of all editions, in SearchResult's Gson shape. */
    private JsonElement handleSearch(Request r) {
        String query = string(r.mBody, "query");
        if (query.isEmpty()) {
            throw new HttpError(422, "Query must not be empty");
        }
        JsonArray results = new JsonArray();
        for (JsonObject edition : mEditions.values()) {
            JsonObject cover = mCovers.get(num(edition, "edition_id"));
            for (JsonElement page : edition.getAsJsonArray("pages")) {
                for (JsonElement widget : page.getAsJsonObject().getAsJsonArray("widgets")) {
                    String text = string(widget.getAsJsonObject(), "content");
                    if (string(widget.getAsJsonObject(), "type").equals("TEXT")
                            && text.toLowerCase().contains(query.toLowerCase())) {
                        results.add(obj("mEditionId", edition.get("edition_id"), "page_id", page.getAsJsonObject().get("id"),
                                "page_position", page.getAsJsonObject().get("position"), "widget_id",
                                widget.getAsJsonObject().get("id"), "content", text, "mSearchPhrase", query,
                                "mEditionTitle", cover.get("title"), "mCoverImageUrl", mBaseUrl + "files/covers/"
                                + num(cover, "edition_id") + ".jpg", "mIndex", results.size(),
                                "mEditionPublishedAt", cover.get("published_at")));
                    }
                }
            }
        }
        return results;
    }
    // endregion

    // region payments
    private JsonElement handleVoucher(Request r) {
        JsonObject voucher = r.mBody.has("voucher") ? r.mBody.getAsJsonObject("voucher") : r.mBody;
        Long editionId = mVouchers.get(string(voucher, "code"));
        if (editionId == null) {
            throw new HttpError(422, "Invalid voucher");
        }
        r.mAccount.mEditionIds.add(editionId);
        return coverJson(mCovers.get(editionId), r.mAccount);
    }

    /** Succeeds only for an edition granted to the account whose store product id is in the receipt. */
    private JsonElement handlePurchase(Request r) {
        List<JsonObject> covers = grantedCovers(r, r.mMatcher.group(1));
        if (covers.isEmpty()) {
            throw new HttpError(422, "Purchase could not be verified");
        }
        return coverJson(covers.get(0), r.mAccount);
    }

    /** Succeeds only for a subscription granted to the account whose store product id is in the receipt. */
    private JsonElement handleSubscription(Request r) {
        Set<String> receiptValues = strings(r.mBody, new HashSet<>());
        for (JsonObject subscription : r.mAccount.mSubscriptions) {
            JsonObject type = mSubscriptionTypes.get(num(subscription, "subscription_type_id"));
            if (receiptValues.contains(string(type, r.mMatcher.group(1) + "_product_id"))) {
                return userJson(r.mAccount, r.mToken);
            }
        }
        throw new HttpError(422, "Subscription could not be verified");
    }

    /** The covers of the granted editions among the receipts; without grants an empty list. */
    private JsonElement handleRestoration(Request r) {
        JsonArray covers = new JsonArray();
        grantedCovers(r, "google").forEach(cover -> covers.add(coverJson(cover, r.mAccount)));
        return covers;
    }

    private List<JsonObject> grantedCovers(Request r, String store) {
        Set<String> receiptValues = strings(r.mBody, new HashSet<>());
        List<JsonObject> covers = new ArrayList<>();
        for (long editionId : r.mAccount.mEditionIds) {
            JsonObject cover = mCovers.get(editionId);
            if (cover != null && receiptValues.contains(string(cover, store + "_product_id"))) {
                covers.add(cover);
            }
        }
        return covers;
    }

    /** Every string value in a receipt json, whatever the store's receipt shape. */
    private static Set<String> strings(JsonElement element, Set<String> strings) {
        if (element.isJsonObject()) {
            element.getAsJsonObject().entrySet().forEach(entry -> strings(entry.getValue(), strings));
        } else if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(child -> strings(child, strings));
        } else if (element.isJsonPrimitive()) {
            strings.add(element.getAsString());
        }
        return strings;
    }

    /** Marks the account's subscription cancelled; it stays valid until valid_to. */
    private JsonElement handleCancellation(Request r) {
        for (JsonObject subscription : r.mAccount.mSubscriptions) {
            if (num(subscription, "id") == r.id()) {
                subscription.addProperty("cancelled", true);
                return subscription;
            }
        }
        throw new HttpError(404, "Unknown subscription " + r.id());
    }
    // endregion

    // region files
    private JsonElement handleHtml(Request r) throws IOException {
        send(r.mExchange, 200, CONTENT_TYPES.get("html"), "<html><body><h1>" + r.mMatcher.group(1) + "</h1></body></html>");
        return null;
    }

    private JsonElement handleFile(Request r) throws IOException {
        String name = r.mMatcher.group(1);
        String suffix = r.mMatcher.group(2);
        Matcher page = Pattern.compile("editions/(\\d+)/(pages|thumbs)/(\\d+)").matcher(name);
        Matcher widget = Pattern.compile("widgets/(\\d+)").matcher(name);
        byte[] bytes;
        if (page.matches() && suffix.equals("jpg") && mEditions.containsKey(Long.parseLong(page.group(1)))
                && Integer.parseInt(page.group(3)) < num(mEditions.get(Long.parseLong(page.group(1))), "number_of_pages")) {
            int scale = page.group(2).equals("pages") ? 1 : 4;
            int index = Integer.parseInt(page.group(3));
            checkPageAccess(r.mAccount, pageId(Long.parseLong(page.group(1)), index));
            bytes = jpeg(mData.get("page_width").getAsInt() / scale, mData.get("page_height").getAsInt() / scale,
                    index, String.valueOf(index + 1));
        } else if (widget.matches() && mWidgets.containsKey(Long.parseLong(widget.group(1)))
                && string(mWidgets.get(Long.parseLong(widget.group(1))), "content").endsWith(name + "." + suffix)) {
            checkPageAccess(r.mAccount, Long.parseLong(widget.group(1)) / 100);
            bytes = widgetFile(mWidgets.get(Long.parseLong(widget.group(1))), suffix);
        } else if (suffix.equals("jpg") && name.matches("logo|covers/\\d+|interests/\\d+")) {
            bytes = jpeg(300, 400, name.hashCode(), name.replaceAll("\\D", ""));
        } else {
            throw new HttpError(404, "Unknown file " + name + "." + suffix);
        }
        send(r.mExchange, 200, CONTENT_TYPES.get(suffix), bytes);
        return null;
    }

    /** As editionJson serves the pages: the preview pages' files to anyone, the others with access only. */
    private void checkPageAccess(Account account, long pageId) {
        if (pageId % 100 > mData.get("preview_pages").getAsInt() && !hasAccess(account, pageId / 100)) {
            throw new HttpError(403, "No access to page " + pageId);
        }
    }

    /** Placeholder media: a picture, the first bytes of an mp4/mp3, or a zip holding index.html. */
    private static byte[] widgetFile(JsonObject widget, String suffix) throws IOException {
        switch (suffix) {
            case "jpg":
                return jpeg(400, 300, widget.get("id").getAsInt(), string(widget, "description"));
            case "mp4":
                return new byte[] {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'};
            case "mp3":
                return new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0};
            default:
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(out)) {
                    zip.putNextEntry(new ZipEntry("index.html"));
                    zip.write(("<html><body><h1>" + string(widget, "type") + "</h1><p>" + string(widget, "description")
                            + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
                return out.toByteArray();
        }
    }

    /** A coloured rectangle on a light background with the label drawn on it. */
    private static byte[] jpeg(int width, int height, int colourKey, String label) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(240, 240, 235));
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.getHSBColor(Math.floorMod(colourKey, 12) / 12f, 0.5f, 0.85f));
        graphics.fillRect(width / 10, height / 10, width * 8 / 10, height * 8 / 10);
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, Math.min(width, height) / 6)));
        graphics.drawString(label, width / 5, height / 2);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
    // endregion

    // region helpers
    /** A JsonObject of key/value pairs; null values are left out. */
    private static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value != null) {
                object.add((String) pairs[i], value instanceof JsonElement ? (JsonElement) value
                        : value instanceof Number ? new JsonPrimitive((Number) value)
                        : value instanceof Boolean ? new JsonPrimitive((Boolean) value) : new JsonPrimitive(value.toString()));
            }
        }
        return object;
    }

    private static long num(JsonElement object, String key) {
        return object.getAsJsonObject().get(key).getAsLong();
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private static String query(HttpExchange exchange, String key) {
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            if (URLDecoder.decode(parts[0], StandardCharsets.UTF_8).equals(key)) {
                return parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
            }
        }
        return "";
    }

    /** Sets the ETag (the hash of tagSource); when If-None-Match holds it, answers 304 without a body. */
    private static boolean isNotModified(HttpExchange exchange, String tagSource) throws IOException {
        String eTag = String.format("\"%08x\"", tagSource.hashCode());
        setETagHeader(exchange.getResponseHeaders(), eTag);
        if (eTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            return true;
        }
        return false;
    }

    /**
     * Headers.set would send the name as "Etag", but the app matches "ETag" case-sensitively, so the name goes
     * into the headers' own map unchanged (through Unsafe, as the map is not reachable otherwise).
     */
    @SuppressWarnings("unchecked")
    private static void setETagHeader(Headers headers, String eTag) {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field unsafeField = unsafeClass.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            Object offset = unsafeClass.getMethod("objectFieldOffset", Field.class)
                    .invoke(unsafe, Headers.class.getDeclaredField("map"));
            ((Map<String, List<String>>) unsafeClass.getMethod("getObject", Object.class, long.class)
                    .invoke(unsafe, headers, offset)).put("ETag", List.of(eTag));
        } catch (ReflectiveOperationException | RuntimeException e) {
            headers.set("ETag", eTag);
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        send(exchange, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
    // endregion
}
