package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

/**
 * The stand-in for the app's backend web service, which can't be had here: a small but working
 * replacement that keeps all its state in memory for the life of one run. It follows
 * shared/SERVER.md: every call is POST {url()}apiservice.asmx/{method}; success is HTTP 200 with a
 * bare JSON object or array, failure a 4xx with {"Status":code,"Message":text} (an empty Message
 * where the app must show its generic error). Dates are "yyyy-MM-dd HH:mm:ss" UTC; tokens live 24 h.
 * One set of texts serves every language. The state is public so tests can read and arrange it;
 * requests are handled one at a time while holding this object's lock.
 *
 * Seed data (see seed()):
 * - nations: 1 Italy IT, 2 Germany DE, 3 France FR, 4 Spain ES.
 * - users: 1 mario@example.com / "password1" (e-mail login, FREE, "en", GUID a000...0001);
 *   2 anna@example.com / "password2" (e-mail login, TOP until now+180 days, "it", GUID a000...0002,
 *   LossGUID "Lb000...0002"); 3 giulia@example.com (Google login, no password, FREE, GUID a000...0003).
 * - promo codes: 1 "PROMO2025" (type 2, active); 2 "SUMMER2020" (type 2, expired).
 * - contents: 1 car (101, 102, 103 SubscriptionRequired 2, 104 FreeText); 2 guide (201, 202 needs 2);
 *   3 boat (301, 302 FreeText needs 2); 4 bag (401 needs 2, 402 needs 4); 5 pet (501 needs 2).
 * - answers: 1, 2 for AnswereType 1 (car); 3, 4 for type 2 (boat); 5, 6 for type 3 (loss).
 * - ads 1..4 at Positions 1..4; announcements 1 (everyone) and 2 (mario).
 * - notifications: 1 anna to mario (item 101), 2 giulia to mario (item 104 with a CustomMessage),
 *   3 giulia to anna's LossGUID (item 401 with a PhoneNumber); all unanswered.
 */
public class BackendStandIn {

    // ---- data model ------------------------------------------------------------------------
    // Fields marked transient are kept here but never written by Gson into a reply.

    public static class User {
        public int ID;
        public String GUID, Email;
        public transient String Password; // null for social users; never sent
        public String Name, Surname, Phone, Picture, ReferralCode;
        public int PromocodeID;
        public String Promocode;
        public int LoginType, SubscriptionType; // LoginType 1 e-mail, 2 Facebook, 3 Google; Subscription 1 FREE, 2 TOP, 3 B2B, 4 GOV
        public String SubscriptionExpire;
        public int NationID;
        public String Nation, Nation2D, Zip, Language;
        public int Enabled;
        public String RegisterDate, Carrier, FriendGUID, LossGUID;
        public boolean FirstNotificationSended;
        public transient String VerifyCode; // the code in the e-mailed verifyAccount link
    }

    public static class Token {
        public String Token;
        public int UserID;
        public Instant Expire;
        public boolean Revoked;
    }

    public static class Device {
        public String Token;
        public int UserID, Platform;
        public String Name;
    }

    public static class Nation {
        public int ID;
        public String Name, Code2D, Code3D;
    }

    public static class PromoCode {
        public int ID;
        public String Code;
        public int SubscriptionType;
        public int Status; // 1 active, 2 expired
        public String StatusLabel;
        public transient String Expire; // null = no end date
    }

    public static class FirstLevel {
        public int ID, Type; // 1 car, 2 guide, 3 boat, 4 loss
        public String Title, Icon;
        public List<SecondLevel> SecondLevel = new ArrayList<>();
    }

    public static class SecondLevel {
        public int ID;
        public String Title, Message;
        public int AnswereType, FreeText, SubscriptionRequired;
    }

    public static class Answer {
        public int ID;
        public String Title, Messagge;
        public int Type;
    }

    public static class Notification {
        public int ID, SenderID, ReceiverID, AnnounceID;
        public String CustomMessage, PhoneNumber, Timestamp;
        public int IDAnswer, AnswerType;
        public String AnswerTimestamp;
    }

    public static class Announcement {
        public int ID, TargetUserID; // 0 = everyone
        public String Timestamp, Title, Message;
    }

    public static class Ad {
        public int ID, Position;
        public String Language; // null = every language
        public String Title, Message, Image, LinkURL;
        public boolean Active = true;
        public int Views, Clicks;
    }

    public static class Payment {
        public int UserID, SubscriptionType;
        public double Amount;
        public int PromocodeID;
        public String PurchaseToken, Time, NewExpire;
    }

    public static class AbuseReport {
        public int ID, UserID;
        public String Message, Language, Timestamp;
    }

    public static class Mail {
        public String To, Subject, Body, Time;
    }

    // ---- state -----------------------------------------------------------------------------

    public final List<User> users = new ArrayList<>();
    public final Map<String, Token> tokens = new LinkedHashMap<>();
    public final Map<String, Device> devices = new LinkedHashMap<>();
    public final List<Nation> nations = new ArrayList<>();
    public final List<PromoCode> promoCodes = new ArrayList<>();
    public final List<FirstLevel> contents = new ArrayList<>();
    public final List<Answer> answers = new ArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();
    public final List<Announcement> announcements = new ArrayList<>();
    public final List<Ad> ads = new ArrayList<>();
    public final List<Payment> payments = new ArrayList<>();
    public final List<AbuseReport> abuseReports = new ArrayList<>();
    public final List<Mail> outbox = new ArrayList<>();
    public final Map<String, byte[]> uploads = new LinkedHashMap<>();

    public static final List<String> LANGUAGES = List.of("it", "en", "de", "fr", "es");
    public static final Duration TOKEN_LIFETIME = Duration.ofHours(24);
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    /** A 16x16 green PNG served for every file under uploads/. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mPwWR9AEmIY1TCqYfhqAAD0tksQZnkWnQAAAABJRU5ErkJggg==");

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Integer> adTurn = new HashMap<>();
    private HttpServer server;

    // ---- life cycle ------------------------------------------------------------------------

    public static BackendStandIn start(int port) {
        BackendStandIn b = new BackendStandIn();
        try {
            b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        b.server.createContext("/", b::handle);
        b.seed();
        b.server.start();
        return b;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        BackendStandIn b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(b.url());
    }

    // ---- seed ------------------------------------------------------------------------------

    private void seed() {
        Instant now = Instant.now();
        nation(1, "Italy", "IT", "ITA");
        nation(2, "Germany", "DE", "DEU");
        nation(3, "France", "FR", "FRA");
        nation(4, "Spain", "ES", "ESP");

        User mario = seedUser(1, "mario@example.com", "password1", 1, "Mario", "Rossi", "+393331234567", 1, "en");
        mario.SubscriptionType = 1;
        User anna = seedUser(2, "anna@example.com", "password2", 1, "Anna", "Bianchi", "+491701234567", 2, "it");
        anna.SubscriptionType = 2;
        anna.SubscriptionExpire = fmt(now.plus(180, ChronoUnit.DAYS));
        anna.LossGUID = "L" + String.format("b%031d", 2);
        anna.FirstNotificationSended = true;
        User giulia = seedUser(3, "giulia@example.com", null, 3, "Giulia", "Verdi", "+393471112233", 1, "en");
        giulia.SubscriptionType = 1;
        giulia.FirstNotificationSended = true;

        promo(1, "PROMO2025", 2, 1, "Active", null);
        promo(2, "SUMMER2020", 2, 2, "Expired", "2020-09-30 23:59:59");

        FirstLevel car = first(1, 1, "Car warnings", "car.png");
        second(car, 101, "Lights left on", "Your car's <b>lights</b> are on.", 1, 0, 1);
        second(car, 102, "Window open", "A window of your car is open.", 1, 0, 1);
        second(car, 103, "Car blocking", "Your car is blocking mine, please move it.", 1, 0, 2);
        second(car, 104, "Write a message", "Write your own message to the owner.", 1, 1, 1);
        FirstLevel guide = first(2, 2, "Parking guide", "guide.png");
        second(guide, 201, "Parking rules", "<p>Where you may and may not park.</p>", 0, 0, 1);
        second(guide, 202, "Towing", "<p>What to do if your car was towed.</p>", 0, 0, 2);
        FirstLevel boat = first(3, 3, "Boat warnings", "boat.png");
        second(boat, 301, "Mooring line loose", "A mooring line of your boat is loose.", 2, 0, 1);
        second(boat, 302, "Write a message", "Write your own message to the boat owner.", 2, 1, 2);
        FirstLevel bag = first(4, 4, "Bag", "bag.png");
        second(bag, 401, "I found your bag", "I found your bag, contact me.", 3, 0, 2);
        second(bag, 402, "Bag handed in", "Your bag has been handed in to the authorities.", 3, 0, 4);
        FirstLevel pet = first(5, 4, "Pet", "pet.png");
        second(pet, 501, "I found your pet", "I found your pet, contact me.", 3, 0, 2);

        answer(1, 1, "I'm coming", "Thanks, I'm on my way.");
        answer(2, 1, "Can't come now", "Thanks, I can't come right now.");
        answer(3, 2, "I'll check", "Thanks, I'll check my boat.");
        answer(4, 2, "Already handled", "Thanks, it has already been handled.");
        answer(5, 3, "Thank you", "Thank you! I'll contact you soon.");
        answer(6, 3, "Please keep it", "Please keep it safe, I'm coming.");

        for (int p = 1; p <= 4; p++) {
            Ad a = new Ad();
            a.ID = p;
            a.Position = p;
            a.Title = "Advert " + p;
            a.Message = "Advert shown at position " + p + ".";
            a.Image = "ad" + p + ".png";
            a.LinkURL = url() + "info/en/faq";
            ads.add(a);
        }
        for (FirstLevel f : contents) uploads.put(f.Icon, PNG);
        for (Ad a : ads) uploads.put(a.Image, PNG);

        announce(1, 0, fmt(now.minus(1, ChronoUnit.DAYS)), "Welcome", "Welcome to the service.");
        announce(2, 1, fmt(now.minus(2, ChronoUnit.HOURS)), "Try TOP", "Upgrade to TOP to send every warning.");

        note(1, anna.ID, mario.ID, 101, null, null, now.minus(3, ChronoUnit.HOURS));
        note(2, giulia.ID, mario.ID, 104, "Your car blocks my garage exit, please move it.", null, now.minus(2, ChronoUnit.HOURS));
        note(3, giulia.ID, anna.ID, 401, null, giulia.Phone, now.minus(1, ChronoUnit.HOURS));
    }

    private void nation(int id, String name, String c2, String c3) {
        Nation n = new Nation();
        n.ID = id; n.Name = name; n.Code2D = c2; n.Code3D = c3;
        nations.add(n);
    }

    private User seedUser(int id, String email, String password, int loginType, String name, String surname,
                          String phone, int nationId, String lang) {
        User u = new User();
        u.ID = id;
        u.GUID = String.format("a%031d", id);
        u.Email = email; u.Password = password; u.LoginType = loginType;
        u.Name = name; u.Surname = surname; u.Phone = phone;
        Nation n = nationById(nationId);
        u.NationID = n.ID; u.Nation = n.Name; u.Nation2D = n.Code2D;
        u.Zip = "00100"; u.Language = lang; u.Enabled = 1; u.Carrier = "Carrier";
        u.RegisterDate = fmt(Instant.now().minus(30, ChronoUnit.DAYS));
        users.add(u);
        return u;
    }

    private void promo(int id, String code, int type, int status, String label, String expire) {
        PromoCode p = new PromoCode();
        p.ID = id; p.Code = code; p.SubscriptionType = type; p.Status = status; p.StatusLabel = label; p.Expire = expire;
        promoCodes.add(p);
    }

    private FirstLevel first(int id, int type, String title, String icon) {
        FirstLevel f = new FirstLevel();
        f.ID = id; f.Type = type; f.Title = title; f.Icon = icon;
        contents.add(f);
        return f;
    }

    private void second(FirstLevel f, int id, String title, String message, int answerType, int freeText, int required) {
        SecondLevel s = new SecondLevel();
        s.ID = id; s.Title = title; s.Message = message; s.AnswereType = answerType; s.FreeText = freeText;
        s.SubscriptionRequired = required;
        f.SecondLevel.add(s);
    }

    private void answer(int id, int type, String title, String message) {
        Answer a = new Answer();
        a.ID = id; a.Type = type; a.Title = title; a.Messagge = message;
        answers.add(a);
    }

    private void announce(int id, int target, String ts, String title, String message) {
        Announcement a = new Announcement();
        a.ID = id; a.TargetUserID = target; a.Timestamp = ts; a.Title = title; a.Message = message;
        announcements.add(a);
    }

    private void note(int id, int from, int to, int item, String custom, String phone, Instant when) {
        Notification n = new Notification();
        n.ID = id; n.SenderID = from; n.ReceiverID = to; n.AnnounceID = item;
        n.CustomMessage = custom; n.PhoneNumber = phone; n.Timestamp = fmt(when);
        n.AnswerType = item(item).AnswereType;
        notifications.add(n);
    }

    // ---- lookups and helpers ---------------------------------------------------------------

    public User user(String email) {
        if (email == null) return null;
        for (User u : users) if (u.Email != null && u.Email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    public User userById(int id) {
        for (User u : users) if (u.ID == id) return u;
        return null;
    }

    /** The user whose GUID or LossGUID is this code (case-insensitive), or null. */
    public User userByGuid(String guid) {
        if (blank(guid)) return null;
        for (User u : users)
            if (guid.trim().equalsIgnoreCase(u.GUID) || guid.trim().equalsIgnoreCase(u.LossGUID)) return u;
        return null;
    }

    /** Issues a fresh 24-hour token for the user. */
    public Token newToken(User u) {
        Token t = new Token();
        t.Token = hex(24);
        t.UserID = u.ID;
        t.Expire = Instant.now().truncatedTo(ChronoUnit.SECONDS).plus(TOKEN_LIFETIME);
        tokens.put(t.Token, t);
        return t;
    }

    private Nation nationById(int id) {
        for (Nation n : nations) if (n.ID == id) return n;
        return null;
    }

    private SecondLevel item(int id) {
        for (FirstLevel f : contents) for (SecondLevel s : f.SecondLevel) if (s.ID == id) return s;
        return null;
    }

    private FirstLevel parentOf(SecondLevel s) {
        for (FirstLevel f : contents) if (f.SecondLevel.contains(s)) return f;
        return null;
    }

    private Answer answerById(int id) {
        for (Answer a : answers) if (a.ID == id) return a;
        return null;
    }

    private PromoCode validPromo(int id, String code) {
        for (PromoCode p : promoCodes) {
            boolean match = id > 0 ? p.ID == id : code != null && p.Code.equalsIgnoreCase(code.trim());
            if (match && p.Status == 1 && (p.Expire == null || parse(p.Expire).isAfter(Instant.now()))) return p;
        }
        return null;
    }

    static String fmt(Instant i) { return TS.format(i); }

    static Instant parse(String s) { return Instant.from(TS.parse(s)); }

    static String now() { return fmt(Instant.now()); }

    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private String newPassword() {
        String abc = "0123456789abcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(abc.charAt(random.nextInt(abc.length())));
        return sb.toString();
    }

    private static <T> int nextId(List<T> list, ToIntFunction<T> id) {
        return list.stream().mapToInt(id).max().orElse(0) + 1;
    }

    private void mail(String to, String subject, String body) {
        Mail m = new Mail();
        m.To = to; m.Subject = subject; m.Body = body; m.Time = now();
        outbox.add(m);
    }

    /** A subscription whose SubscriptionExpire has passed counts as FREE again. */
    private void expireCheck(User u) {
        try {
            if (u.SubscriptionType > 1 && u.SubscriptionExpire != null
                    && parse(u.SubscriptionExpire).isBefore(Instant.now())) u.SubscriptionType = 1;
        } catch (RuntimeException ignored) {
            // an unreadable date set by a test leaves the type as it is
        }
    }

    static String str(JsonObject b, String key) {
        JsonElement e = b.get(key);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int num(JsonObject b, String key) {
        try {
            JsonElement e = b.get(key);
            return e == null || e.isJsonNull() ? 0 : e.getAsInt();
        } catch (RuntimeException x) {
            return 0;
        }
    }

    static double dbl(JsonObject b, String key) {
        try {
            JsonElement e = b.get(key);
            return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
        } catch (RuntimeException x) {
            return 0;
        }
    }

    static String lang(String l) {
        return l != null && LANGUAGES.contains(l.trim().toLowerCase()) ? l.trim().toLowerCase() : "en";
    }

    /** A failure reply: HTTP status and the Message the app shows ("" = its generic error). */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }
    }

    static JsonObject msg(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Status", status);
        o.addProperty("Message", message);
        return o;
    }

    static JsonObject ok() { return msg(200, "OK"); }

    private JsonObject tokenJson(Token t) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", t.UserID);
        o.addProperty("Token", t.Token);
        o.addProperty("Expire", fmt(t.Expire));
        return o;
    }

    private JsonObject userJson(User u, Token t) {
        expireCheck(u);
        if (u.Language == null) u.Language = "en";
        JsonObject o = gson.toJsonTree(u).getAsJsonObject();
        o.add("AuthToken", tokenJson(t));
        return o;
    }

    private JsonObject noteJson(Notification n, int viewer) {
        SecondLevel s = item(n.AnnounceID);
        String ansTitle = null, ansMessage = null;
        if (n.IDAnswer == -1) { ansTitle = "Calling you"; ansMessage = "The owner is calling you from a hidden number."; }
        else if (n.IDAnswer == -2) { ansTitle = "Call declined"; ansMessage = "The owner will not call you."; }
        else if (n.IDAnswer > 0 && answerById(n.IDAnswer) != null) {
            ansTitle = answerById(n.IDAnswer).Title;
            ansMessage = answerById(n.IDAnswer).Messagge;
        }
        JsonObject o = new JsonObject();
        o.addProperty("ID", n.ID);
        o.addProperty("InOut", n.SenderID == viewer ? "OUT" : "IN");
        o.addProperty("SenderID", n.SenderID);
        o.addProperty("ReceiverID", n.ReceiverID);
        o.addProperty("AnnounceID", n.AnnounceID);
        o.addProperty("IDAnswer", n.IDAnswer);
        o.addProperty("AnswerType", n.AnswerType);
        o.addProperty("AnswerMessage", ansMessage);
        o.addProperty("AnswerTimestamp", n.AnswerTimestamp);
        o.addProperty("Timestamp", n.Timestamp);
        o.addProperty("PhoneNumber", n.PhoneNumber);
        o.addProperty("CustomMessage", n.CustomMessage);
        o.addProperty("AnsewerTitle", ansTitle);
        o.addProperty("AnnounceTitle", s == null ? "" : s.Title);
        o.addProperty("AnnounceMessage", s == null ? "" : s.Message);
        return o;
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private record Reply(int status, String type, byte[] body) { }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Reply r;
            synchronized (this) {
                int i = path.indexOf("apiservice.asmx/");
                try {
                    if (i >= 0) {
                        r = api(ex.getRequestMethod(), path.substring(i + "apiservice.asmx/".length()),
                                ex.getRequestHeaders().getFirst("Authorization"), body);
                    } else {
                        r = page(path.startsWith("/") ? path.substring(1) : path, ex.getRequestURI().getRawQuery());
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    r = json(500, msg(500, ""));
                }
            }
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body());
            }
        } finally {
            ex.close();
        }
    }

    private Reply json(int status, JsonElement e) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private Reply api(String httpMethod, String name, String header, String body) {
        if (!"POST".equalsIgnoreCase(httpMethod)) return json(405, msg(405, ""));
        JsonObject b;
        try {
            JsonElement e = blank(body) ? null : JsonParser.parseString(body);
            b = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            b = new JsonObject(); // a non-JSON body (getAllNation sends "") counts as no keys
        }
        try {
            JsonElement out = switch (name) {
                case "getAllNation" -> gson.toJsonTree(nations);
                case "verifyFriendCode" -> verifyFriendCode(b);
                case "verifyPromoCode" -> verifyPromoCode(b);
                case "verifyEmail" -> verifyEmail(b);
                case "registerAccount" -> registerAccount(b);
                case "verifyRegistration" -> verifyRegistration(b);
                case "login" -> login(b);
                case "checkSocialLogin" -> checkSocialLogin(b);
                case "recoveryPassword" -> recoveryPassword(b);
                case "renewToken" -> renewToken(b);
                case "updateAccount" -> updateAccount(auth(header, false), tokenOf(header), b);
                case "updatePassword" -> updatePassword(auth(header, false), b);
                case "updateLanguage" -> updateLanguage(auth(header, false), b);
                case "resetGUID" -> resetGUID(auth(header, false), b);
                case "sendGUIDCopy" -> sendQrCopy(auth(header, false), b, "car");
                case "sendBoatGUIDCopy" -> sendQrCopy(auth(header, false), b, "boat");
                case "sendLossGUIDCopy" -> sendQrCopy(auth(header, false), b, "loss");
                case "requestLossGUID" -> requestLossGUID(auth(header, false), b);
                case "registerPayment" -> registerPayment(auth(header, false), b);
                case "registerUserDevice" -> registerUserDevice(auth(header, false), b);
                case "deleteUserDevice" -> deleteUserDevice(auth(header, false), b);
                case "getAllContent" -> { auth(header, true); yield gson.toJsonTree(contents); }
                case "getAllAnswer" -> { auth(header, true); yield gson.toJsonTree(answers); }
                case "getAdvertising" -> getAdvertising(auth(header, false), b);
                case "registerAdvertisingView" -> countAd(auth(header, false), b, false);
                case "registerAdvertisingClick" -> countAd(auth(header, false), b, true);
                case "sendNotification" -> sendNotification(auth(header, false), b);
                case "getNotification" -> getNotification(auth(header, false), b);
                case "getPushNotification" -> getPushNotification(auth(header, false), b);
                case "sendAnswer" -> sendAnswer(auth(header, false), b);
                case "sendAbuseReport" -> sendAbuseReport(auth(header, false), b);
                default -> throw new Fail(404, "");
            };
            return json(200, out);
        } catch (Fail f) {
            return json(f.status, msg(f.status, f.getMessage()));
        }
    }

    /** The caller of an authenticated endpoint; silent = fail with an empty Message. */
    private User auth(String header, boolean silent) {
        Token t = tokenOf(header);
        User u = t == null ? null : userById(t.UserID);
        if (t == null || t.Revoked || !t.Expire.isAfter(Instant.now()) || u == null || u.Enabled == 0)
            throw new Fail(401, silent ? "" : "Session expired, please log in again");
        expireCheck(u);
        return u;
    }

    private static void self(User me, int id) {
        if (id != me.ID) throw new Fail(403, "You can only act on your own account");
    }

    /** The token named by an Authorization value ("token <raw>", any case, or the bare token). */
    private Token tokenOf(String header) {
        String raw = header == null ? "" : header.trim();
        if (raw.regionMatches(true, 0, "token ", 0, 6)) raw = raw.substring(6).trim();
        return tokens.get(raw);
    }

    // ---- anonymous endpoints ---------------------------------------------------------------

    private JsonElement verifyFriendCode(JsonObject b) {
        String code = str(b, "Filter");
        for (User u : users)
            if (!blank(code) && code.trim().equalsIgnoreCase(u.GUID)) return ok();
        throw new Fail(404, "Invalid friend code");
    }

    private JsonElement verifyPromoCode(JsonObject b) {
        PromoCode p = validPromo(0, str(b, "Filter"));
        if (p == null) throw new Fail(404, "Invalid or expired promo code");
        return gson.toJsonTree(p);
    }

    private JsonElement verifyEmail(JsonObject b) {
        String email = str(b, "Filter");
        if (blank(email) || !email.contains("@")) throw new Fail(400, "Please enter a valid e-mail address");
        if (user(email) != null) throw new Fail(409, "Email already registered");
        return ok();
    }

    private JsonElement registerAccount(JsonObject b) {
        String email = str(b, "Email");
        if (blank(email) || !email.contains("@")) throw new Fail(400, "Please enter a valid e-mail address");
        if (user(email) != null) throw new Fail(409, "Email already registered");
        int loginType = num(b, "LoginType");
        if (loginType < 1 || loginType > 3) loginType = 1;
        String password = str(b, "Password");
        if (loginType == 1 && blank(password)) throw new Fail(400, "Password missing");
        User u = new User();
        u.ID = nextId(users, x -> x.ID);
        do u.GUID = hex(16); while (userByGuid(u.GUID) != null);
        u.Email = email.trim();
        u.Password = loginType == 1 ? password : null;
        u.LoginType = loginType;
        u.Name = str(b, "Name"); u.Surname = str(b, "Surname"); u.Picture = str(b, "Picture");
        u.Phone = str(b, "Phone"); u.Zip = str(b, "Zip"); u.Carrier = str(b, "Carrier");
        u.ReferralCode = str(b, "ReferralCode");
        u.Language = lang(str(b, "Language"));
        setNation(u, num(b, "NationID"), str(b, "Nation"), str(b, "Nation2D"));
        String friend = str(b, "FriendGUID");
        User f = userByGuid(friend);
        if (f != null && friend.trim().equalsIgnoreCase(f.GUID)) u.FriendGUID = f.GUID;
        u.RegisterDate = now();
        u.Enabled = loginType == 1 ? 0 : 1;
        u.SubscriptionType = 1;
        PromoCode p = validPromo(num(b, "PromocodeID"), null);
        if (p == null && num(b, "PromocodeID") == 0) p = validPromo(0, str(b, "Promocode"));
        users.add(u);
        if (p != null) subscribe(u, p.SubscriptionType, 0, p, null);
        if (loginType == 1) {
            u.VerifyCode = hex(16);
            mail(u.Email, "Confirm your account", "Your password: " + password + "\nConfirm your account: "
                    + url() + "verifyAccount?c=" + u.VerifyCode);
        }
        return userJson(u, newToken(u));
    }

    private void setNation(User u, int id, String name, String code2) {
        if (id > 0) {
            Nation n = nationById(id);
            if (n == null) throw new Fail(400, "Unknown nation");
            u.NationID = n.ID; u.Nation = n.Name; u.Nation2D = n.Code2D;
        } else if (u.NationID == 0) {
            u.Nation = name; u.Nation2D = code2;
        }
    }

    private JsonElement verifyRegistration(JsonObject b) {
        User u = user(str(b, "Email"));
        if (u == null) u = userById(num(b, "ID"));
        if (u == null || u.Password == null || !u.Password.equals(str(b, "Password")))
            throw new Fail(401, "Wrong e-mail or password");
        u.Enabled = 1;
        return ok();
    }

    private JsonElement login(JsonObject b) {
        User u = user(str(b, "Email"));
        if (u == null || u.Password == null || !u.Password.equals(str(b, "Password")))
            throw new Fail(401, "Wrong e-mail or password");
        if (u.Enabled == 0) throw new Fail(403, "Account not verified: please open the link in the e-mail we sent you");
        return userJson(u, newToken(u));
    }

    private JsonElement checkSocialLogin(JsonObject b) {
        String email = str(b, "Email");
        if (blank(email)) throw new Fail(400, "E-mail missing");
        User u = user(email);
        if (u == null) return msg(200, ""); // new user: the app opens sign-up
        if (u.LoginType == 1) throw new Fail(409, "This e-mail signs in with a password: please log in with e-mail and password");
        if (u.Enabled == 0) throw new Fail(403, "This account is disabled");
        return userJson(u, newToken(u));
    }

    private JsonElement recoveryPassword(JsonObject b) {
        User u = user(str(b, "Email"));
        if (u == null) throw new Fail(404, "Email not found");
        if (u.LoginType != 1) throw new Fail(400, "This account signs in with Google or Facebook and has no password");
        u.Password = newPassword();
        mail(u.Email, "Your new password", "Your new password: " + u.Password);
        return ok();
    }

    private JsonElement renewToken(JsonObject b) {
        Token old = tokenOf(str(b, "Token"));
        User u = old == null ? null : userById(old.UserID);
        // an expired token is accepted here; the old one stays usable for renewal so that several
        // calls renewing at once all succeed
        if (old == null || old.Revoked || old.UserID != num(b, "ID") || u == null || u.Enabled == 0)
            throw new Fail(401, "");
        return tokenJson(newToken(u));
    }

    // ---- account endpoints -----------------------------------------------------------------

    private JsonElement updateAccount(User me, Token t, JsonObject b) {
        self(me, num(b, "ID"));
        if (str(b, "Phone") != null) me.Phone = str(b, "Phone");
        if (str(b, "Zip") != null) me.Zip = str(b, "Zip");
        if (str(b, "Carrier") != null) me.Carrier = str(b, "Carrier");
        if (str(b, "Name") != null) me.Name = str(b, "Name");
        if (str(b, "Surname") != null) me.Surname = str(b, "Surname");
        if (str(b, "Picture") != null) me.Picture = str(b, "Picture");
        if (num(b, "NationID") > 0) setNation(me, num(b, "NationID"), null, null);
        return userJson(me, t);
    }

    private JsonElement updatePassword(User me, JsonObject b) {
        self(me, num(b, "ID"));
        if (me.Password == null) throw new Fail(400, "This account signs in with Google or Facebook and has no password");
        if (!me.Password.equals(str(b, "OldPassword"))) throw new Fail(400, "Old password is wrong");
        String p = str(b, "NewPassword");
        if (p == null || p.length() < 8) throw new Fail(400, "The new password must be at least 8 characters long");
        me.Password = p;
        return ok();
    }

    private JsonElement updateLanguage(User me, JsonObject b) {
        self(me, num(b, "ID"));
        String l = str(b, "Language");
        if (l == null || !LANGUAGES.contains(l.trim().toLowerCase())) throw new Fail(400, "Unsupported language");
        me.Language = l.trim().toLowerCase();
        return ok();
    }

    private JsonElement resetGUID(User me, JsonObject b) {
        self(me, num(b, "UserID"));
        String g = str(b, "NewGuid");
        if (blank(g) || !g.trim().matches("[A-Za-z0-9_-]{1,64}")) throw new Fail(400, "Invalid code");
        User other = userByGuid(g);
        if (other != null && !(other == me && g.trim().equalsIgnoreCase(me.GUID))) throw new Fail(409, "This code is already in use");
        me.GUID = g.trim();
        return msg(200, me.GUID);
    }

    private JsonElement sendQrCopy(User me, JsonObject b, String kind) {
        self(me, num(b, "ID"));
        String guid = kind.equals("loss") ? me.LossGUID : me.GUID;
        if (blank(guid)) throw new Fail(404, "You have no lost-and-found QR code yet");
        mail(me.Email, "Your " + kind + " QR code", "The QR code holds: " + url() + "ScanQR?g=" + guid);
        return ok();
    }

    private JsonElement requestLossGUID(User me, JsonObject b) {
        self(me, num(b, "ID"));
        if (me.SubscriptionType < 2) throw new Fail(403, "A TOP subscription is needed for the lost-and-found QR code");
        if (blank(me.LossGUID)) {
            String g;
            do g = "L" + hex(16); while (userByGuid(g) != null);
            me.LossGUID = g;
            mail(me.Email, "Your lost-and-found QR code", "The QR code holds: " + url() + "ScanQR?g=" + me.LossGUID);
        }
        return msg(200, me.LossGUID);
    }

    private JsonElement registerPayment(User me, JsonObject b) {
        self(me, num(b, "UserID"));
        int promoId = num(b, "PromocodeID");
        String purchase = str(b, "purchaseToken");
        boolean active = me.SubscriptionType > 1;
        if (promoId > 0) {
            PromoCode p = validPromo(promoId, null);
            if (p == null) throw new Fail(400, "Invalid or expired promo code");
            for (Payment x : payments)
                if (x.UserID == me.ID && x.PromocodeID == promoId) {
                    if (active) return msg(200, me.SubscriptionExpire); // a repeated call
                    throw new Fail(409, "You have already used this promo code");
                }
            return msg(200, subscribe(me, p.SubscriptionType, dbl(b, "Amount"), p, null));
        }
        if (!blank(purchase)) {
            for (Payment x : payments)
                if (purchase.equals(x.PurchaseToken)) {
                    if (x.UserID != me.ID) throw new Fail(409, "This purchase belongs to another account");
                    if (active) return msg(200, me.SubscriptionExpire); // already registered
                }
            return msg(200, subscribe(me, 2, dbl(b, "Amount"), null, purchase));
        }
        throw new Fail(400, "No promo code or purchase to register");
    }

    /** Records a payment and sets the subscription for a year (from its current end if same type). */
    private String subscribe(User u, int type, double amount, PromoCode p, String purchaseToken) {
        expireCheck(u);
        Instant from = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        if (u.SubscriptionType == type && u.SubscriptionExpire != null && parse(u.SubscriptionExpire).isAfter(from))
            from = parse(u.SubscriptionExpire);
        u.SubscriptionType = type;
        u.SubscriptionExpire = fmt(from.plus(365, ChronoUnit.DAYS));
        if (p != null) { u.PromocodeID = p.ID; u.Promocode = p.Code; }
        Payment pay = new Payment();
        pay.UserID = u.ID; pay.SubscriptionType = type; pay.Amount = amount; pay.PromocodeID = p == null ? 0 : p.ID;
        pay.PurchaseToken = purchaseToken; pay.Time = now(); pay.NewExpire = u.SubscriptionExpire;
        payments.add(pay);
        return u.SubscriptionExpire;
    }

    private JsonElement registerUserDevice(User me, JsonObject b) {
        self(me, num(b, "UserID"));
        String t = str(b, "Token");
        if (blank(t)) throw new Fail(400, "Device token missing");
        Device d = new Device();
        d.Token = t; d.UserID = me.ID; d.Platform = num(b, "Platform"); d.Name = str(b, "Name");
        devices.put(t, d);
        return ok();
    }

    private JsonElement deleteUserDevice(User me, JsonObject b) {
        self(me, num(b, "UserID"));
        String t = str(b, "Token");
        if (t != null && devices.containsKey(t) && devices.get(t).UserID == me.ID) devices.remove(t);
        return ok();
    }

    // ---- adverts ---------------------------------------------------------------------------

    private JsonElement getAdvertising(User me, JsonObject b) {
        int pos = num(b, "Position");
        if (pos < 1 || pos > 4) throw new Fail(400, "Unknown advertising position");
        String l = lang(str(b, "Language"));
        List<Ad> found = new ArrayList<>();
        for (Ad a : ads) if (a.Active && a.Position == pos && (a.Language == null || a.Language.equals(l))) found.add(a);
        JsonArray out = new JsonArray();
        int turn = adTurn.merge(pos, 1, Integer::sum) - 1;
        for (int i = 0; i < found.size(); i++) {
            Ad a = found.get((i + turn) % found.size()); // a different ad comes first each time
            JsonObject o = new JsonObject();
            o.addProperty("ID", a.ID);
            o.addProperty("Title", a.Title);
            o.addProperty("Message", a.Message);
            o.addProperty("Image", a.Image);
            o.addProperty("LinkURL", a.LinkURL == null ? "" : a.LinkURL);
            out.add(o);
        }
        return out;
    }

    private JsonElement countAd(User me, JsonObject b, boolean click) {
        for (Ad a : ads)
            if (a.ID == num(b, "ID")) {
                if (click) a.Clicks++; else a.Views++;
                return ok();
            }
        throw new Fail(404, "Unknown advertising");
    }

    // ---- notifications ---------------------------------------------------------------------

    private JsonElement sendNotification(User me, JsonObject b) {
        self(me, num(b, "SenderID"));
        User to = userByGuid(str(b, "ReceiverGUID"));
        if (to == null) throw new Fail(404, "QR code not recognised");
        if (to == me) throw new Fail(400, "You cannot send a warning to yourself");
        SecondLevel s = item(num(b, "AnnounceID"));
        if (s == null || parentOf(s).Type == 2) throw new Fail(404, "Unknown warning");
        if (s.SubscriptionRequired > me.SubscriptionType && me.FirstNotificationSended)
            throw new Fail(403, "This warning needs a higher subscription");
        Notification n = new Notification();
        n.ID = nextId(notifications, x -> x.ID);
        n.SenderID = me.ID; n.ReceiverID = to.ID; n.AnnounceID = s.ID;
        n.Timestamp = now();
        n.AnswerType = s.AnswereType;
        n.CustomMessage = blank(str(b, "Message")) ? null : str(b, "Message");
        n.PhoneNumber = blank(str(b, "SenderPhone")) ? null : str(b, "SenderPhone");
        notifications.add(n);
        me.FirstNotificationSended = true;
        return noteJson(n, me.ID);
    }

    private JsonElement getNotification(User me, JsonObject b) {
        self(me, num(b, "ReceiverID"));
        List<Notification> mine = new ArrayList<>();
        for (Notification n : notifications) if (n.SenderID == me.ID || n.ReceiverID == me.ID) mine.add(n);
        mine.sort(Comparator.comparing((Notification n) -> n.Timestamp).thenComparingInt(n -> n.ID).reversed());
        JsonArray out = new JsonArray();
        for (Notification n : mine) out.add(noteJson(n, me.ID));
        return out;
    }

    private JsonElement getPushNotification(User me, JsonObject b) {
        self(me, num(b, "ReceiverID"));
        List<Announcement> mine = new ArrayList<>();
        for (Announcement a : announcements) if (a.TargetUserID == 0 || a.TargetUserID == me.ID) mine.add(a);
        mine.sort(Comparator.comparing((Announcement a) -> a.Timestamp).thenComparingInt(a -> a.ID).reversed());
        JsonArray out = new JsonArray();
        for (Announcement a : mine) {
            JsonObject o = new JsonObject();
            o.addProperty("ID", a.ID);
            o.addProperty("InOut", "IN");
            o.addProperty("SenderID", 0);
            o.addProperty("ReceiverID", me.ID);
            o.addProperty("IDAnswer", 0);
            o.addProperty("AnswerType", 0);
            o.addProperty("Timestamp", a.Timestamp);
            o.addProperty("AnnounceTitle", a.Title == null ? "" : a.Title);
            o.addProperty("AnnounceMessage", a.Message);
            out.add(o);
        }
        return out;
    }

    private JsonElement sendAnswer(User me, JsonObject b) {
        Notification n = null;
        for (Notification x : notifications) if (x.ID == num(b, "NotificationID")) n = x;
        if (n == null) throw new Fail(404, "Warning not found");
        if (n.ReceiverID != me.ID) throw new Fail(403, "You can only answer warnings sent to you");
        if (n.IDAnswer != 0) throw new Fail(409, "Already answered");
        int id = num(b, "AnswerID");
        int type;
        if (id == -1 || id == -2) {
            if (blank(n.PhoneNumber)) throw new Fail(400, "This warning has no phone number");
            type = id;
        } else {
            Answer a = answerById(id);
            if (id <= 0 || a == null) throw new Fail(404, "Unknown answer");
            type = a.Type;
        }
        n.IDAnswer = id;
        n.AnswerType = type;
        n.AnswerTimestamp = now();
        return noteJson(n, me.ID);
    }

    private JsonElement sendAbuseReport(User me, JsonObject b) {
        self(me, num(b, "SenderID"));
        String m = str(b, "Message");
        if (blank(m)) throw new Fail(400, "Please write a message");
        AbuseReport r = new AbuseReport();
        r.ID = nextId(abuseReports, x -> x.ID);
        r.UserID = me.ID; r.Message = m; r.Language = lang(str(b, "Language")); r.Timestamp = now();
        abuseReports.add(r);
        return ok();
    }

    // ---- other pages -----------------------------------------------------------------------

    private Reply page(String path, String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery != null)
            for (String kv : rawQuery.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        if (path.startsWith("uploads/")) {
            byte[] img = uploads.get(path.substring("uploads/".length()));
            return img == null ? html(404, "Not found", "No such file.") : new Reply(200, "image/png", img);
        }
        String[] s = path.split("/");
        Map<String, String> info = Map.of(
                "faq", "Frequently asked questions|<h2>How do I warn a driver?</h2><p>Scan the QR code on the car and pick a warning.</p>",
                "privacy_policy", "Privacy policy|<p>We keep your e-mail, phone and warnings only to deliver warnings.</p>",
                "terms_condition", "Terms and conditions|<p>Use the service fairly; abuse can be reported from the app.</p>");
        String key = null;
        if (s.length == 3 && s[0].equals("info") && LANGUAGES.contains(s[1])) key = s[2];
        if (s.length == 2 && LANGUAGES.contains(s[0]) && s[1].equals("faq")) key = "faq";
        if (key != null && info.containsKey(key)) {
            String[] t = info.get(key).split("\\|", 2);
            return html(200, t[0], t[1]);
        }
        switch (path) {
            case "download_android_app":
            case "download_ios_app":
                return html(200, "Get the app", "<div id=\"download_app\"><p>Install the app from your device's store.</p></div>");
            case "ScanQR": {
                User u = userByGuid(q.get("g"));
                if (u == null) return html(404, "Unknown QR code", "<p>This QR code is not registered.</p>");
                return html(200, "Registered QR code", "<p>This QR code is registered. Scan it with the app to warn its owner.</p>"
                        + "<div id=\"download_app\"><a href=\"" + url() + "download_android_app\">Get the app</a></div>");
            }
            case "verifyAccount": {
                for (User u : users)
                    if (u.VerifyCode != null && u.VerifyCode.equals(q.get("c"))) {
                        u.Enabled = 1;
                        return html(200, "Account verified", "<p>Your account is verified: open the app to log in.</p>");
                    }
                return html(404, "Invalid link", "<p>This verification link is not valid.</p>");
            }
            case "debug/outbox":
                return json(200, gson.toJsonTree(outbox));
            default:
                return html(404, "Not found", "<p>Page not found.</p>");
        }
    }

    private Reply html(int status, String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
