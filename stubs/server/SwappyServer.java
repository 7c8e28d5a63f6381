/*
 * Stand-in for the app's server (the web service under Constant.hostUrl): a small working
 * replacement on the JDK's own HTTP server, with its data in memory only. It answers the form
 * POSTs at <...>/process.php/<endpoint> with JSON, as the app reads it, and serves the uploaded
 * pictures under <...>/pics/. Start: java -cp target/classes server.SwappyServer [port].
 * Setting: "swappy.minVersion" (default 11), the lowest app version checkVersion accepts.
 * Users are keyed by what the app stores as "facebookId": the Facebook id, or the email address
 * of an email user. No mail can be sent from here: forgotPassword only records the request. No
 * geocoding can be had here either: getManualLocation records the place typed and gives no
 * coordinates for it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class SwappyServer implements HttpHandler {

    public static final int DEFAULT_PORT = 18089;

    private static HttpServer running;
    private static SwappyServer current;

    /**
     * Uploaded picture bytes keyed by file name, such as "pic7.jpg", exactly the last path segment
     * that handle serves under /pics/.
     */
    private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
    /**
     * Keyed by User.key; signUp rejects an empty key, so get("") for a missing parameter finds
     * nobody.
     */
    private final Map<String, User> users = new HashMap<String, User>();
    /**
     * One user key per forgotPassword call, duplicates kept; nothing is sent.
     */
    private final List<String> passwordResets = new ArrayList<String>();
    /**
     * Insertion order is id order, so getItems, getItemMatches and findMatches list items oldest
     * first.
     */
    private final Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
    /**
     * Each entry is every form value of a sendMessage request plus its "time" in milliseconds.
     */
    private final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
    /**
     * One counter for item ids and picture ids alike, pre-incremented from 0, so ids start at 1
     * and never repeat across both; for example item 1, then picture 2, then item 3.
     */
    private int lastId;

    static class User {
        final String key;
        String firstName, lastName, email, password, sex, birthday, pushToken, place;
        double latitude, longitude;
        /**
         * The radius is in kilometres, as distance returns; likeNotify is kept as 0 or 1 by
         * updateUserPreferences.
         */
        int radius = 100, likeNotify = 1;
        long lastActive = System.currentTimeMillis();
        final List<Picture> pictures = new ArrayList<Picture>();
        final List<String> blocked = new ArrayList<String>();

        User(String key) {
            this.key = key;
        }
    }

    /** An item; a deleted one is kept, marked, so that its matches can tell it is gone. */
    static class Item {
        final int id;
        final String owner;
        String name, description, lowPrice, highPrice;
        boolean deleted;
        final List<Picture> pictures = new ArrayList<Picture>();
        /** This item's answers to other items: "1" like, "2" pass. */
        final Map<Integer, String> actions = new HashMap<Integer, String>();
        /**
         * Reporter keys in arrival order; a repeated report is added again.
         */
        final List<String> reports = new ArrayList<String>();

        Item(int id, String owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    static class Picture {
        final int id;
        /**
         * Slot 0 to 5, 0 being the main picture; makeMain rewrites it.
         */
        int index;
        /**
         * For uploads this ends in the file name keyed in pictures; for a sign-up picture it is
         * the URL the app sent.
         */
        final String url;

        Picture(int id, int index, String url) {
            this.id = id;
            this.index = index;
            this.url = url;
        }
    }

    /** Starts the server on the port once; a port already taken is taken to be this server. */
    public static synchronized void start(int port) throws IOException {
        // A second call returns here even when it names a different port.
        if (running != null) {
            return;
        }
        try {
            running = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            current = new SwappyServer();
            running.createContext("/", current);
            running.setExecutor(Executors.newCachedThreadPool());
            running.start();
        } catch (BindException e) {
            System.out.println("SwappyServer: port " + port + " is in use; using the server there");
        }
    }

    /** Stops the server started here, and forgets its data. */
    public static synchronized void stop() {
        if (running != null) {
            // A delay of 0 closes the listener and open exchanges at once; the next start makes a
            // new instance with empty data.
            running.stop(0);
            running = null;
        }
    }

    /** Who reported the item, for looking into; null for an unknown item. */
    public static synchronized List<String> reportsOf(int itemId) {
        // Gives the item's own list, so later reports appear in it.
        Item item = current.items.get(itemId);
        return item == null ? null : item.reports;
    }

    /** Whom the user blocked; null for an unknown user. */
    public static synchronized List<String> blocksOf(String user) {
        User known = current.users.get(user);
        return known == null ? null : known.blocked;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("SwappyServer: http://127.0.0.1:" + port + "/swappy/servercode/ws/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json";
        int status = 200;
        // Every read and write of the data happens under this lock; the response is written after
        // it is released.
        synchronized (this) {
            if (path.contains("/pics/")) {
                // The last path segment is the key: ".../pics/pic7.jpg" looks up "pic7.jpg", and
                // an unknown one gets 404 with an empty body.
                body = pictures.get(path.substring(path.lastIndexOf('/') + 1));
                type = "image/jpeg";
                if (body == null) {
                    body = new byte[0];
                    status = 404;
                }
            } else {
                // Picture URLs are built from the Host header, so they point back at whatever host
                // and port the client called.
                String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
                int ws = path.indexOf("process.php/");
                Request request = new Request(path.substring(path.lastIndexOf('/') + 1),
                        form(exchange.getRequestBody()),
                        host + (ws < 0 ? "/" : path.substring(0, ws)) + "pics/");
                Map<String, Object> answer = answer(request);
                // answer returns null only for an endpoint it does not know, which becomes 404
                // with an errFlag 1 body.
                status = answer == null ? 404 : 200;
                body = json(answer == null ? error(1, "Unknown request " + request.endpoint) : answer)
                        .getBytes("UTF-8");
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // With the JDK server a length of 0 means chunked encoding, so the empty 404 body still
        // ends correctly.
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** One request: its endpoint, its form values and where its pictures are served. */
    static class Request {
        final String endpoint;
        final Map<String, String> params;
        final String picsUrl;

        Request(String endpoint, Map<String, String> params, String picsUrl) {
            this.endpoint = endpoint;
            this.params = params;
            this.picsUrl = picsUrl;
        }

        String get(String key) {
            String value = params.get(key);
            // A missing value becomes "", so callers compare strings without null checks.
            return value == null ? "" : value;
        }

        int getInt(String key) {
            try {
                return Integer.parseInt(get(key).trim());
            } catch (NumberFormatException e) {
                // Missing or non-numeric values give -1, which matches no id, since ids start at
                // 1, and fails the radius check.
                return -1;
            }
        }
    }

    /** The answer to a request, or null for an unknown endpoint. */
    Map<String, Object> answer(Request r) {
        if (r.endpoint.equals("checkVersion")) {
            // Integer.getInteger reads the system property on every call, so changing it takes
            // effect at once; with 12, version 11 is refused, and a missing version (-1) is always
            // refused.
            int minimum = Integer.getInteger("swappy.minVersion", 11);
            return r.getInt("ent_app_version") < minimum
                    ? error(1, "A new version of Swappy is available. Please update to keep swapping.")
                    : error(0, "Your version of Swappy is up to date.");
        }
        if (r.endpoint.equals("login")) {
            return signUp(r);
        }
        if (r.endpoint.equals("emailLogin")) {
            // Email users are keyed by their address; a Facebook user has no password, so email
            // login fails for them.
            User user = users.get(r.get("ent_email"));
            if (user == null || user.password == null || !user.password.equals(r.get("ent_password"))) {
                return error(1, "Wrong email or password.");
            }
            setLocation(user, r);
            user.pushToken = r.get("ent_push_token");
            return signedIn(user, "Welcome back to Swappy!");
        }
        if (r.endpoint.equals("forgotPassword")) {
            User user = users.get(r.get("ent_email"));
            if (user == null || user.password == null) {
                return error(1, "There is no Swappy account for " + r.get("ent_email") + ".");
            }
            passwordResets.add(user.key);
            return error(0, "A new password for " + user.email + " has been requested.");
        }
        // From here on the caller is found by ent_user_fbid; user may be null, and each branch
        // decides what that means.
        User user = users.get(r.get("ent_user_fbid"));
        if (r.endpoint.equals("updateLastActiveTimeDate") || r.endpoint.equals("updateLocation")) {
            if (user == null) {
                return error(1, "Unknown user.");
            }
            user.lastActive = System.currentTimeMillis();
            setLocation(user, r);
            return error(0, "Updated.");
        }
        if (r.endpoint.equals("getUserPreferences")) {
            if (user == null) {
                return error(1, "Unknown user.");
            }
            Map<String, Object> answer = error(0, "Your preferences.");
            answer.put("radius", user.radius);
            answer.put("likeNotify", user.likeNotify);
            return answer;
        }
        if (r.endpoint.equals("updateUserPreferences")) {
            Map<String, Object> answer;
            // The radius must be a positive integer; errNum 14 marks failure and 13 success, and
            // any like-notify value other than 1 is stored as 0.
            if (user == null || r.getInt("ent_pref_radius") <= 0) {
                answer = error(1, "Your preferences could not be saved.");
                answer.put("errNum", 14);
            } else {
                user.radius = r.getInt("ent_pref_radius");
                user.likeNotify = r.getInt("ent_pref_like_notify") == 1 ? 1 : 0;
                answer = error(0, "Your preferences are saved.");
                answer.put("errNum", 13);
            }
            return answer;
        }
        if (r.endpoint.equals("getManualLocation")) {
            if (user == null) {
                return error(1, "Unknown user.");
            }
            // Stored as "postcode, country", both trimmed; latitude and longitude are left as they
            // were, so findMatches still needs a coordinate fix.
            user.place = r.get("ent_postcode").trim() + ", " + r.get("ent_country").trim();
            Map<String, Object> answer = error(0, "Your location is set.");
            answer.put("formatted_location", user.place);
            return answer;
        }
        // An endpoint that ends this way but matches none of the four falls through to the checks
        // below and ends as unknown.
        if (r.endpoint.endsWith("ProfilePic")) {
            if (user == null) {
                return error(1, "Unknown user.");
            }
            if (r.endpoint.equals("getProfilePic")) {
                return pictureList(user.pictures);
            }
            if (r.endpoint.equals("uploadProfilePic")) {
                return upload(user.pictures, r.getInt("ent_index_id"), r.get("ent_userimage"), r.picsUrl);
            }
            if (r.endpoint.equals("changeProfilePic")) {
                return makeMain(user.pictures, r.getInt("ent_new_image_id"));
            }
            if (r.endpoint.equals("deleteProfilePic")) {
                return deletePicture(user.pictures, r.getInt("ent_image_id"));
            }
        }
        if (r.endpoint.equals("newItemId")) {
            if (user == null) {
                return error(1, "Unknown user.");
            }
            // The item has no name until updateItem, and getItems, findMatches and getItem skip
            // nameless items.
            Item item = new Item(++lastId, user.key);
            items.put(item.id, item);
            Map<String, Object> answer = error(0, "Your new item is ready for its pictures.");
            answer.put("new_item_id", item.id);
            return answer;
        }
        if (r.endpoint.equals("getItems")) {
            List<Object> list = new ArrayList<Object>();
            for (Item item : items.values()) {
                // Ownership is compared with the raw ent_user_fbid, so this works without a known
                // user.
                if (!item.deleted && item.name != null && item.owner.equals(r.get("ent_user_fbid"))) {
                    Map<String, Object> json = new LinkedHashMap<String, Object>();
                    json.put("itemId", item.id);
                    json.put("itemName", item.name);
                    json.put("itemLowPrice", item.lowPrice);
                    json.put("itemHighPrice", item.highPrice);
                    json.put("itemDesc", item.description);
                    json.put("itemPic", item.pictures.isEmpty() ? "" : main(item.pictures).url);
                    list.add(json);
                }
            }
            // An empty list still comes with "items": [], flagged errFlag 1.
            Map<String, Object> answer = error(list.isEmpty() ? 1 : 0,
                    list.isEmpty() ? "You have no items yet." : "Your items.");
            answer.put("items", list);
            return answer;
        }
        Item item = items.get(r.getInt("ent_item_id"));
        // A deleted item counts as missing for every branch below, but stays in items so that
        // getItemMatches can report it.
        if (item != null && item.deleted) {
            item = null;
        }
        if (r.endpoint.equals("getItemPics")) {
            return item == null ? error(1, "Item not found.") : pictureList(item.pictures);
        }
        if (r.endpoint.equals("uploadItemPic")) {
            return item == null ? error(1, "Item not found.")
                    : upload(item.pictures, r.getInt("ent_index_id"), r.get("ent_item_image"), r.picsUrl);
        }
        if (r.endpoint.equals("changeItemPic")) {
            return item == null ? error(1, "Item not found.")
                    : makeMain(item.pictures, r.getInt("ent_new_image_id"));
        }
        if (r.endpoint.equals("deleteItemPic")) {
            return item == null ? error(1, "Item not found.")
                    : deletePicture(item.pictures, r.getInt("ent_image_id"));
        }
        if (r.endpoint.equals("updateItem")) {
            // Only the owner may save; all four fields are overwritten, and a missing one becomes
            // "".
            if (item == null || !item.owner.equals(r.get("ent_user_fbid"))) {
                return error(1, "This item is not yours to change.");
            }
            item.name = r.get("ent_item_name");
            item.description = r.get("ent_item_description");
            item.lowPrice = r.get("ent_item_low_price");
            item.highPrice = r.get("ent_item_high_price");
            return error(0, "Your item is saved.");
        }
        if (r.endpoint.equals("sendMessage")) {
            Item theirs = items.get(r.getInt("ent_receiver_item_id"));
            Item mine = items.get(r.getInt("ent_sender_item_id"));
            Map<String, Object> answer = new LinkedHashMap<String, Object>();
            // This answer uses statusNumber and statusMessage instead of errFlag; it needs both
            // items live, liked both ways, and the receiver id equal to the owner of the receiving
            // item.
            if (user == null || mine == null || theirs == null || mine.deleted || theirs.deleted
                    || !matched(mine, theirs)
                    || !theirs.owner.equals(r.get("ent_user_recever_fbid"))) {
                answer.put("statusNumber", 1);
                answer.put("statusMessage", "You can only write to the owner of a matching item.");
                return answer;
            }
            Map<String, Object> message = new LinkedHashMap<String, Object>(r.params);
            message.put("time", System.currentTimeMillis());
            messages.add(message);
            answer.put("statusNumber", 0);
            answer.put("statusMessage", "Message sent.");
            return answer;
        }
        if (r.endpoint.equals("blockUser")) {
            if (user == null) {
                return error(1, "Unknown user.");
            }
            // Duplicates are appended; the list is read back only through blocksOf.
            user.blocked.add(r.get("ent_fbid"));
            return error(0, "The user is blocked.");
        }
        if (r.endpoint.equals("getItemMatches")) {
            List<Object> likes = new ArrayList<Object>();
            // An unknown or deleted item loops over nothing and so gets "No matches yet.".
            for (Item other : item == null ? new ArrayList<Item>() : items.values()) {
                if (matched(item, other)) {
                    Map<String, Object> card = card(other);
                    // Deleted partners still match, because their actions remain, and are shown
                    // with status "0".
                    card.put("status", other.deleted ? "0" : "1");
                    likes.add(card);
                }
            }
            Map<String, Object> answer = error(likes.isEmpty() ? 1 : 0,
                    likes.isEmpty() ? "No matches yet." : "Your matches.");
            answer.put("likes", likes);
            return answer;
        }
        if (r.endpoint.equals("findMatches")) {
            return findMatches(user, item);
        }
        if (r.endpoint.equals("inviteAction")) {
            Item other = items.get(r.getInt("ent_invitee_item_id"));
            Map<String, Object> answer;
            // errNum 37 covers both a gone item and a second answer; the first answer stays
            // recorded.
            if (item == null || other == null || other.deleted) {
                answer = error(1, "This item is no longer available.");
                answer.put("errNum", 37);
            } else if (item.actions.containsKey(other.id)) {
                answer = error(1, "You have already answered this item.");
                answer.put("errNum", 37);
            } else {
                String action = r.get("ent_user_action");
                item.actions.put(other.id, action);
                // A match needs this answer to be "1" and the other item to have liked this one
                // already: if item 4 liked item 7 earlier, then 7 liking 4 gives errNum 55 with
                // 4's card; otherwise 29.
                boolean match = action.equals("1") && "1".equals(other.actions.get(item.id));
                answer = error(0, match ? "It's a match!" : "Your answer is saved.");
                answer.put("errNum", match ? 55 : 29);
                if (match) {
                    answer.put("matchData", card(other));
                }
            }
            return answer;
        }
        if (r.endpoint.equals("getItem")) {
            if (item == null || item.name == null) {
                return error(1, "This item is no longer available.");
            }
            User owner = users.get(item.owner);
            List<Picture> sorted = new ArrayList<Picture>(item.pictures);
            // Images are listed in slot order here, unlike pictureList, which keeps list order.
            sorted.sort((a, b) -> a.index - b.index);
            List<Object> urls = new ArrayList<Object>();
            for (Picture picture : sorted) {
                urls.add(picture.url);
            }
            Map<String, Object> answer = error(0, "Item.");
            answer.put("itemName", item.name);
            answer.put("itemDesc", item.description);
            answer.put("ownerName", owner.firstName);
            answer.put("images", urls);
            // Rounded to one decimal: 12.345 km gives round(123.45) = 123, that is 12.3; an
            // unknown caller gets 0.
            answer.put("distance", user == null ? 0 : Math.round(distance(user, owner) * 10) / 10.0);
            // Last activity is written in GMT, for example "2000-01-31 13:05:00".
            SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            answer.put("lastActive", gmt.format(new Date(owner.lastActive)));
            return answer;
        }
        if (r.endpoint.equals("reportUser")) {
            if (item == null) {
                return error(1, "This item is no longer available.");
            }
            item.reports.add(r.get("ent_user_fbid"));
            return error(0, "Thank you. We will look into it.");
        }
        if (r.endpoint.equals("deleteItem")) {
            if (item == null) {
                return error(1, "Item not found.");
            }
            // The item is only marked, so matches can still show it as gone; each pass deletes the
            // first picture and its bytes until none are left.
            item.deleted = true;
            while (!item.pictures.isEmpty()) {
                deletePicture(item.pictures, item.pictures.get(0).id);
            }
            return error(0, "Your item is deleted.");
        }
        return null;
    }

    /**
     * Other users' items within the user's radius that this item has not answered yet; errNum 80
     * when the user's location is unknown, 22 when the item is gone and 21 when none is near.
     */
    private Map<String, Object> findMatches(User user, Item item) {
        Map<String, Object> answer;
        // Both coordinates at 0.0 mean no fix; this is checked before the item, so an unknown user
        // also gets 80.
        if (user == null || user.latitude == 0.0 && user.longitude == 0.0) {
            answer = error(1, "We don't know where you are yet.");
            answer.put("errNum", 80);
            return answer;
        }
        if (item == null) {
            answer = error(1, "This item was removed.");
            answer.put("errNum", 22);
            return answer;
        }
        List<Object> matches = new ArrayList<Object>();
        for (Item other : items.values()) {
            User owner = users.get(other.owner);
            // An item counts if it is live, named, owned by someone else, not yet answered by this
            // item (a pass counts too), and its owner has a fix; a radius of 40000 or more skips
            // the distance check, so every located owner qualifies.
            if (!other.deleted && other.name != null && !other.owner.equals(user.key)
                    && !item.actions.containsKey(other.id)
                    && (owner.latitude != 0.0 || owner.longitude != 0.0)
                    && (user.radius >= 40000 || distance(user, owner) <= user.radius)) {
                matches.add(card(other));
            }
        }
        if (matches.isEmpty()) {
            answer = error(1, "No items near you right now. Invite your friends to swap!");
            answer.put("errNum", 21);
        } else {
            answer = error(0, "Items near you.");
            answer.put("errNum", 20);
            answer.put("matches", matches);
        }
        return answer;
    }

    /** An item as the app's MatchesModel names its fields. */
    private Map<String, Object> card(Item item) {
        User owner = users.get(item.owner);
        Map<String, Object> card = new LinkedHashMap<String, Object>();
        // itemId is a string here, while getItems sends it as a number.
        card.put("itemId", "" + item.id);
        card.put("itemName", item.name);
        card.put("itemDesc", item.description);
        card.put("itemPic", item.pictures.isEmpty() ? "" : main(item.pictures).url);
        card.put("ownerFacebookId", owner.key);
        card.put("ownerName", owner.firstName);
        card.put("ownerPic", owner.pictures.isEmpty() ? "" : main(owner.pictures).url);
        return card;
    }

    /** Each item liked the other. */
    private static boolean matched(Item a, Item b) {
        // A pass ("2") on either side, or no answer yet, means no match.
        return "1".equals(a.actions.get(b.id)) && "1".equals(b.actions.get(a.id));
    }

    /** Great-circle distance in kilometres. */
    static double distance(User a, User b) {
        double la1 = Math.toRadians(a.latitude), la2 = Math.toRadians(b.latitude);
        double dLa = la2 - la1, dLo = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLa / 2) * Math.sin(dLa / 2)
                + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        // The haversine formula on a 6371 km sphere, where min(1, ...) keeps asin's argument in
        // range when rounding pushes h just above 1; from (0,0) to (0,1) it gives about 111.2 km.
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Keeps an uploaded picture at its index, in place of the one there before. */
    private Map<String, Object> upload(List<Picture> list, int index, String base64, String picsUrl) {
        byte[] bytes;
        try {
            // Base64 errors raise IllegalArgumentException, and ImageIO.read gives null for bytes
            // it cannot read as an image; since form decoding turns a literal '+' into a space,
            // the data must arrive percent-encoded.
            bytes = Base64.getDecoder().decode(base64);
            if (ImageIO.read(new ByteArrayInputStream(bytes)) == null) {
                return error(1, "The picture could not be read.");
            }
        } catch (IllegalArgumentException | IOException e) {
            return error(1, "The picture could not be read.");
        }
        // Six slots, 0 to 5; the picture is decoded before the slot is checked, so an unreadable
        // picture is reported first.
        if (index < 0 || index > 5) {
            return error(1, "There is no picture slot " + index + ".");
        }
        // The loop runs over a copy because deletePicture removes from list; the old picture's
        // bytes are dropped as well.
        for (Picture old : new ArrayList<Picture>(list)) {
            if (old.index == index) {
                deletePicture(list, old.id);
            }
        }
        // With lastId at 6 this makes id 7 and "pic7.jpg"; the bytes are kept as sent and served
        // as image/jpeg whatever their format.
        String name = "pic" + (++lastId) + ".jpg";
        Picture picture = new Picture(lastId, index, picsUrl + name);
        pictures.put(name, bytes);
        list.add(picture);
        Map<String, Object> answer = error(0, "Your picture is uploaded.");
        answer.put("ent_image_id", picture.id);
        answer.put("picURL", picture.url);
        return answer;
    }

    /** The picture becomes the main one, at index 0; the former main one takes its index. */
    private Map<String, Object> makeMain(List<Picture> list, int imageId) {
        Picture picture = find(list, imageId);
        if (picture == null) {
            return error(1, "Picture not found.");
        }
        // The pictures swap slots: with A at 0 and B at 3, choosing B puts A at 3 and B at 0; if
        // nothing was at 0, B simply moves.
        for (Picture other : list) {
            if (other.index == 0) {
                other.index = picture.index;
            }
        }
        picture.index = 0;
        return pictureList(list);
    }

    private Map<String, Object> deletePicture(List<Picture> list, int imageId) {
        Picture picture = find(list, imageId);
        if (picture == null) {
            return error(1, "Picture not found.");
        }
        // The other slots are not renumbered, so a gap can remain; the bytes are found by the
        // url's last segment.
        list.remove(picture);
        pictures.remove(picture.url.substring(picture.url.lastIndexOf('/') + 1));
        return error(0, "Your picture is deleted.");
    }

    private static Picture find(List<Picture> list, int imageId) {
        // A linear search by id; -1 or an unknown id gives null.
        for (Picture picture : list) {
            if (picture.id == imageId) {
                return picture;
            }
        }
        return null;
    }

    private static Map<String, Object> pictureList(List<Picture> list) {
        List<Object> json = new ArrayList<Object>();
        // List order, not slot order; an empty list still answers errFlag 0.
        for (Picture picture : list) {
            Map<String, Object> one = new LinkedHashMap<String, Object>();
            one.put("imageId", picture.id);
            one.put("index", picture.index);
            one.put("url", picture.url);
            json.add(one);
        }
        Map<String, Object> answer = error(0, "Pictures.");
        answer.put("images", json);
        return answer;
    }

    /** Auth type 1 signs a Facebook user up or in by ent_fbid; 3 signs up an email user. */
    private Map<String, Object> signUp(Request r) {
        // Any auth type other than "1" is taken as an email sign-up.
        boolean facebook = r.get("ent_auth_type").equals("1");
        String key = facebook ? r.get("ent_fbid") : r.get("ent_email");
        if (key.isEmpty()) {
            return error(1, "Sign up failed: no id was given.");
        }
        User user = users.get(key);
        // Facebook sign-up on a known id signs in and updates the profile; email sign-up on a
        // known address is refused.
        if (!facebook && user != null) {
            return error(1, "This email address is already signed up. Please sign in.");
        }
        if (user == null) {
            user = new User(key);
            users.put(key, user);
        }
        // Each Facebook sign-in overwrites these fields, and a missing one becomes "".
        user.firstName = r.get("ent_first_name");
        user.lastName = r.get("ent_last_name");
        user.email = r.get("ent_email");
        user.sex = r.get("ent_sex");
        user.birthday = r.get("ent_dob");
        user.pushToken = r.get("ent_push_token");
        if (!facebook) {
            user.password = r.get("ent_password");
        }
        // The key is looked up exactly as written, leading space included; the URL is stored as
        // given at slot 0, and only while the user has no picture.
        String picture = r.get(" ent_profile_pic");
        if (!picture.isEmpty() && user.pictures.isEmpty()) {
            user.pictures.add(new Picture(++lastId, 0, picture));
        }
        setLocation(user, r);
        return signedIn(user, "Welcome to Swappy!");
    }

    private Map<String, Object> signedIn(User user, String message) {
        Map<String, Object> answer = error(0, message);
        answer.put("userId", user.key);
        answer.put("firstName", user.firstName);
        answer.put("profilePic", user.pictures.isEmpty() ? "" : main(user.pictures).url);
        return answer;
    }

    /** Takes the request's coordinates, where it gives a fix (0.0 means none). */
    private static void setLocation(User user, Request r) {
        try {
            double latitude = Double.parseDouble(r.get("ent_curr_lat"));
            double longitude = Double.parseDouble(r.get("ent_curr_long"));
            // A fix with either coordinate exactly 0.0 is dropped whole and the previous one is
            // kept.
            if (latitude != 0.0 && longitude != 0.0) {
                user.latitude = latitude;
                user.longitude = longitude;
            }
        } catch (NumberFormatException e) {
            // no coordinates sent
        }
    }

    /** The picture at index 0, else the first one. */
    static Picture main(List<Picture> pictures) {
        for (Picture picture : pictures) {
            if (picture.index == 0) {
                return picture;
            }
        }
        // Throws on an empty list; every caller checks isEmpty first.
        return pictures.get(0);
    }

    static Map<String, Object> error(int flag, String message) {
        // Used for successes too, with flag 0; the LinkedHashMap keeps errFlag and errMsg first in
        // the JSON, ahead of later puts.
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("errFlag", flag);
        answer.put("errMsg", message);
        return answer;
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The whole body is read before parsing; an empty body gives no parameters.
        for (int read; (read = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, read);
        }
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without '=' or with an empty name are dropped, a repeated name keeps its last
            // value, and URLDecoder turns '+' into a space.
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** Writes maps, collections, strings, numbers and booleans as JSON. */
    static String json(Object value) {
        StringBuilder out = new StringBuilder();
        if (value instanceof Map) {
            out.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // A comma goes before every entry except the first, because right after '{' the
                // builder's length is 1.
                out.append(out.length() > 1 ? "," : "").append(json(entry.getKey().toString()))
                        .append(':').append(json(entry.getValue()));
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            for (Object item : (Collection<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(json(item));
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        } else {
            // Numbers and booleans go out through toString, and null is written as null.
            out.append(value);
        }
        return out.toString();
    }
}
