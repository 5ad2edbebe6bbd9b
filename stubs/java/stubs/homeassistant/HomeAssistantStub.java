// Stands in for a Home Assistant server (the host the app commands): its websocket API (/api/websocket), the REST
// API, the login/OAuth endpoints, mobile_app webhooks and camera images, served on loopback by OkHttp's MockWebServer.
// It holds the entities it is given (a states file or putState) and computes every answer from them; what it is sent
// is kept in the public lists below. JSON is the platform's org.json, so it runs inside Robolectric.
package stubs.homeassistant;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeAssistantStub extends Dispatcher {

    /** Services per domain ("domain:svc,svc"); offered for the domains of the entities and of {@link #components}. */
    private static final String SERVICES = "homeassistant:turn_on,turn_off,toggle,restart,stop,reload_core_config"
            + " light:turn_on,turn_off,toggle switch:turn_on,turn_off,toggle input_boolean:turn_on,turn_off,toggle"
            + " fan:turn_on,turn_off,toggle,set_speed lock:lock,unlock scene:turn_on script:turn_on,turn_off,toggle,reload"
            + " cover:open_cover,close_cover,stop_cover,toggle,set_cover_position,set_cover_tilt_position"
            + " climate:turn_on,turn_off,set_temperature,set_hvac_mode,set_preset_mode,set_fan_mode,set_swing_mode"
            + " media_player:turn_on,turn_off,toggle,media_play_pause,media_play,media_pause,media_stop,media_next_track,"
            + "media_previous_track,volume_set,volume_mute,select_source,select_sound_mode"
            + " automation:trigger,turn_on,turn_off,toggle,reload"
            + " alarm_control_panel:alarm_disarm,alarm_arm_home,alarm_arm_away,alarm_arm_night,alarm_arm_custom_bypass"
            + " vacuum:turn_on,turn_off,start,pause,stop,clean_spot,locate,return_to_base,set_fan_speed"
            + " input_number:set_value input_select:select_option input_text:set_value input_datetime:set_datetime"
            + " camera:turn_on,turn_off,snapshot group:reload,set persistent_notification:create,dismiss mqtt:publish"
            + " device_tracker:see tts:google_say";
    private static final String[][] ON_OFF = {{"on", "off"}, {"home", "not_home"}, {"open", "closed"}, {"locked", "unlocked"}};

    public String version = "0.110.0";
    /** Legacy API password (websocket api_password, x-ha-access, ?api_password=); null accepts none. */
    public String apiPassword;
    /** Result url of camera/stream; null answers start_stream_failed. */
    public String cameraStreamUrl;
    /** Errors reported by check_config; null = valid. */
    public String configErrors;
    public final Set<String> components = Collections.synchronizedSet(new LinkedHashSet<>(Arrays.asList("api", "auth",
            "config", "device_tracker", "frontend", "group", "history", "homeassistant", "lovelace", "mobile_app", "mqtt",
            "persistent_notification", "shopping_list", "system_log", "webhook", "websocket_api")));
    /** access token -> user id */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** entity id -> integration; these entities make up the entity registry */
    public final Map<String, String> platforms = new ConcurrentHashMap<>();
    /** further GET paths served as given (e.g. /local/... images, stream files) */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final String ownerId;

    // What it was sent, and what it holds
    public final List<JSONObject> wsMessages = list(), serviceCalls = list(), restPosts = list(), webhooks = list(),
            registrations = list(), savedLovelace = list(), history = list(), errorLog = list(), users = list(),
            shoppingList = list();

    private final MockWebServer server = new MockWebServer();
    private final Map<String, JSONObject> states = new LinkedHashMap<>();
    private final Map<String, String[]> credentials = new HashMap<>(); // username -> {password, user id}
    private final Map<String, String> codes = new HashMap<>();         // client_id + " " + code -> user id
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String> sensors = new HashMap<>();       // webhook id + "_" + unique_id -> entity id
    private final Map<String, JSONObject> customize = new HashMap<>();
    private final Set<String> flows = new HashSet<>();
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private JSONObject lovelace;

    public HomeAssistantStub() {
        server.setDispatcher(this);
        ownerId = addUser("Owner", null, null, true);
    }

    /** Listens on loopback; port 0 takes any free port. */
    public HomeAssistantStub start(int port) throws IOException {
        server.start(InetAddress.getLoopbackAddress(), port);
        return this;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** Closes every open websocket from the server's side (1001 going away), as a restarting server does. */
    public void dropWebsockets() {
        for (Conn c : conns) c.ws.close(1001, "going away");
    }

    public int port() {
        return server.getPort();
    }

    /** e.g. http://127.0.0.1:8123 (no trailing slash) */
    public String url() {
        String h = InetAddress.getLoopbackAddress().getHostAddress();
        return "http://" + (h.contains(":") ? "[" + h + "]" : h) + ":" + port();
    }

    // ---- what a test or a start command gives it

    /** A JSON array of {entity_id, state, attributes[, platform]}. */
    public synchronized void loadStates(String json) {
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                JSONObject s = a.getJSONObject(i);
                String id = s.getString("entity_id");
                if (s.has("platform")) platforms.put(id, s.getString("platform"));
                setState(id, s.getString("state"), s.optJSONObject("attributes") == null ? new JSONObject() : s.getJSONObject("attributes"));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Sets (and announces) an entity's state; attributesJson may be null. Returns the state object. */
    public synchronized JSONObject putState(String entityId, String state, String attributesJson) {
        try {
            return setState(entityId, state, attributesJson == null ? new JSONObject() : new JSONObject(attributesJson));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized JSONObject getState(String entityId) {
        return states.get(entityId);
    }

    /** The Lovelace config (null: lovelace/config answers config_not_found); announces lovelace_updated. */
    public synchronized void setLovelace(String json) {
        try {
            lovelace = json == null ? null : new JSONObject(json);
            fire("lovelace_updated", obj("url_path", null));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized JSONObject getLovelace() {
        return lovelace;
    }

    /** Calls a service as the websocket does (e.g. mqtt.publish to reach the phone); null if there is no such service. */
    public synchronized JSONArray callService(String domain, String service, String dataJson) {
        try {
            return call(domain, service, dataJson == null ? new JSONObject() : new JSONObject(dataJson));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String addToken(String token) {
        tokens.put(token, ownerId);
        return token;
    }

    /** Adds a user; with a username it can log in with that password. Returns the user id. */
    public synchronized String addUser(String name, String username, String password, boolean owner) {
        String id = hex();
        users.add(obj("id", id, "name", name, "is_owner", owner, "is_active", true, "system_generated", false,
                "group_ids", new JSONArray().put(owner ? "system-admin" : "system-users"), "credentials", new JSONArray()));
        if (username != null) addCredentials(id, username, password);
        return id;
    }

    public synchronized void addCredentials(String userId, String username, String password) {
        credentials.put(username, new String[]{password, userId});
        user(userId).optJSONArray("credentials").put(obj("type", "homeassistant"));
    }

    /** Adds an entry to the error log (/api/error/all). */
    public void log(String level, String message, String source) {
        errorLog.add(obj("name", "homeassistant", "message", message, "level", level, "source", source,
                "timestamp", System.currentTimeMillis() / 1000.0, "exception", "", "count", 1, "first_occurred", now()));
    }

    // ---- state

    private JSONObject setState(String id, String state, JSONObject attrs) throws JSONException {
        JSONObject old = states.get(id);
        boolean same = old != null && old.getString("state").equals(state);
        if (same && old.getJSONObject("attributes").toString().equals(attrs.toString())) return old;
        String now = now();
        JSONObject s = obj("entity_id", id, "state", state, "attributes", attrs,
                "last_changed", same ? old.getString("last_changed") : now, "last_updated", now,
                "context", obj("id", hex(), "parent_id", null, "user_id", null));
        states.put(id, s);
        history.add(s);
        fire("state_changed", obj("entity_id", id, "old_state", old, "new_state", s));
        if (!id.startsWith("group.")) updateGroups(id);
        return s;
    }

    private void updateGroups(String member) throws JSONException {
        for (JSONObject g : new ArrayList<>(states.values())) {
            JSONArray m = g.getJSONObject("attributes").optJSONArray("entity_id");
            if (!g.getString("entity_id").startsWith("group.") || m == null || !m.toString().contains("\"" + member + "\"")) continue;
            for (String[] pair : ON_OFF) {
                if (!Arrays.asList(pair).contains(g.getString("state"))) continue;
                String st = pair[1];
                for (int i = 0; i < m.length(); i++) {
                    JSONObject s = states.get(m.getString(i));
                    if (s != null && pair[0].equals(s.getString("state"))) st = pair[0];
                }
                setState(g.getString("entity_id"), st, g.getJSONObject("attributes"));
            }
        }
    }

    private void fire(String type, JSONObject data) {
        JSONObject ev = obj("event_type", type, "data", data, "origin", "LOCAL", "time_fired", now());
        for (Conn c : conns) {
            for (Map.Entry<Integer, String> e : c.subs.entrySet()) {
                if (e.getValue().equals("*") || e.getValue().equals(type)) {
                    c.ws.send(text(obj("id", e.getKey(), "type", "event", "event", ev)));
                }
            }
        }
    }

    private Set<String> domains() {
        Set<String> d = new TreeSet<>(components);
        for (String id : states.keySet()) d.add(id.substring(0, id.indexOf('.')));
        return d;
    }

    private JSONObject services() throws JSONException {
        Set<String> ds = domains();
        JSONObject r = new JSONObject();
        for (String e : SERVICES.split(" ")) {
            String[] p = e.split(":");
            if (!ds.contains(p[0])) continue;
            JSONObject o = new JSONObject();
            for (String s : p[1].split(",")) o.put(s, obj("description", "", "fields", new JSONObject()));
            r.put(p[0], o);
        }
        for (String id : states.keySet()) { // every script is also a service of its own
            if (id.startsWith("script.")) r.getJSONObject("script").put(id.substring(7), obj("description", "", "fields", new JSONObject()));
        }
        return r;
    }

    /** Runs a service: records it, announces call_service, changes the targeted entities; returns the changed states. */
    private JSONArray call(String domain, String service, JSONObject data) throws JSONException {
        serviceCalls.add(obj("domain", domain, "service", service, "service_data", data));
        JSONObject known = services().optJSONObject(domain);
        if (known == null || !known.has(service)) return null;
        fire("call_service", obj("domain", domain, "service", service, "service_data", data));
        int before = history.size();
        if (domain.equals("persistent_notification") && service.equals("create")) {
            setState("persistent_notification." + data.optString("notification_id", hex().substring(0, 8)), "notifying",
                    obj("title", data.optString("title", null), "message", data.optString("message")));
        } else if (domain.equals("persistent_notification") && service.equals("dismiss")) {
            JSONObject old = states.remove("persistent_notification." + data.optString("notification_id"));
            if (old != null) fire("state_changed", obj("entity_id", old.getString("entity_id"), "old_state", old, "new_state", null));
        } else if (domain.equals("device_tracker") && service.equals("see")) {
            locate("device_tracker." + data.optString("dev_id"), data, "battery");
        } else {
            Deque<String> queue = new ArrayDeque<>();
            Object t = data.opt("entity_id");
            if (t instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) t).length(); i++) queue.add(((JSONArray) t).getString(i));
            } else if (t != null) {
                for (String s : t.toString().split(",")) queue.add(s.trim());
            }
            Set<String> seen = new HashSet<>();
            while (!queue.isEmpty()) {
                String id = queue.poll();
                JSONObject s = states.get(id);
                if (s == null || !seen.add(id)) continue;
                String d = id.substring(0, id.indexOf('.'));
                JSONArray members = s.getJSONObject("attributes").optJSONArray("entity_id");
                if (d.equals("group") && members != null) {
                    for (int i = 0; i < members.length(); i++) queue.add(members.getString(i));
                } else if (domain.equals("homeassistant") || domain.equals(d)) {
                    apply(d, service, s, data);
                }
            }
        }
        JSONArray changed = new JSONArray();
        for (int i = before; i < history.size(); i++) changed.put(history.get(i));
        return changed;
    }

    /** The new state of one entity after a service: mapped per service, service data kept as attributes otherwise. */
    private void apply(String d, String sv, JSONObject s, JSONObject data) throws JSONException {
        String st = s.getString("state");
        JSONObject a = new JSONObject(text(s.getJSONObject("attributes")));
        boolean merge = true;
        switch (sv) {
            case "turn_on":
                if (d.equals("climate")) {
                    JSONArray modes = a.optJSONArray("hvac_modes");
                    st = "heat";
                    for (int i = 0; modes != null && i < modes.length(); i++) if (!"off".equals(modes.getString(i))) { st = modes.getString(i); break; }
                } else if (!d.equals("scene") && !d.equals("script")) st = "on";
                break;
            case "turn_off": st = "off"; a.remove("brightness"); merge = false; break;
            case "toggle": st = d.equals("cover") ? (st.equals("open") ? "closed" : "open") : (st.equals("off") ? "on" : "off"); break;
            case "lock": st = "locked"; break;
            case "unlock": st = "unlocked"; break;
            case "open_cover": st = "open"; break;
            case "close_cover": st = "closed"; break;
            case "set_cover_position":
                a.put("current_position", data.optInt("position"));
                st = data.optInt("position") > 0 ? "open" : "closed";
                merge = false;
                break;
            case "set_cover_tilt_position": a.put("current_tilt_position", data.optInt("tilt_position")); merge = false; break;
            case "set_hvac_mode": st = data.optString("hvac_mode", st); merge = false; break;
            case "select_option": st = data.optString("option", st); merge = false; break;
            case "set_value":
                Object v = data.opt("value");
                st = v instanceof Number ? String.valueOf(((Number) v).doubleValue()) : String.valueOf(v);
                merge = false;
                break;
            case "set_datetime": st = (data.optString("date") + " " + data.optString("time")).trim(); merge = false; break;
            case "media_play_pause": st = st.equals("playing") ? "paused" : "playing"; break;
            case "media_play": st = "playing"; break;
            case "media_pause": case "pause": st = "paused"; break;
            case "media_stop": case "stop": st = "idle"; break;
            case "start": case "clean_spot": st = "cleaning"; break;
            case "return_to_base": st = "returning"; break;
            case "trigger": a.put("last_triggered", now()); break;
            default:
                if (sv.startsWith("alarm_")) { st = sv.equals("alarm_disarm") ? "disarmed" : "armed_" + sv.substring(10); merge = false; }
        }
        if (merge) {
            for (Iterator<String> k = data.keys(); k.hasNext(); ) {
                String key = k.next();
                if (!key.equals("entity_id")) a.put(key, data.get(key));
            }
            if (data.has("temperature")) a.put("temperature", data.optDouble("temperature")); // may come as a string
        }
        setState(s.getString("entity_id"), st, a);
    }

    /** A device tracker at data.gps (in the zone that holds it) or at data.location_name. */
    private void locate(String id, JSONObject data, String batteryKey) throws JSONException {
        JSONObject old = states.get(id);
        JSONObject a = old == null ? new JSONObject() : new JSONObject(text(old.getJSONObject("attributes")));
        a.put("source_type", data.optString("source_type", "gps"));
        for (String k : new String[]{"gps_accuracy", "mac", "host_name"}) if (data.has(k)) a.put(k, data.get(k));
        if (data.has("battery")) a.put(batteryKey, data.get("battery"));
        String st = data.optString("location_name", "home");
        JSONArray gps = data.optJSONArray("gps");
        if (gps != null) {
            double lat = gps.getDouble(0), lon = gps.getDouble(1);
            a.put("latitude", lat);
            a.put("longitude", lon);
            st = "not_home";
            for (JSONObject z : states.values()) {
                JSONObject za = z.getJSONObject("attributes");
                String zid = z.getString("entity_id");
                if (!zid.startsWith("zone.") || !za.has("latitude")) continue;
                double p1 = Math.toRadians(lat), p2 = Math.toRadians(za.getDouble("latitude"));
                double h = Math.pow(Math.sin((p2 - p1) / 2), 2)
                        + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(za.getDouble("longitude") - lon) / 2), 2);
                if (2 * 6371000 * Math.asin(Math.sqrt(h)) <= za.optDouble("radius", 100)) {
                    st = zid.equals("zone.home") ? "home" : za.optString("friendly_name", zid.substring(5));
                }
            }
        }
        setState(id, st, a);
    }

    // ---- websocket

    private final class Conn extends WebSocketListener {
        final String from;
        WebSocket ws;
        String user;
        final Map<Integer, String> subs = new ConcurrentHashMap<>();

        Conn(String from) {
            this.from = from;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            ws = webSocket;
            conns.add(this);
            ws.send(obj("type", "auth_required", "ha_version", version).toString());
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            handle(this, text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            conns.remove(this);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            conns.remove(this);
        }
    }

    private static final class Err extends Exception {
        final String code;

        Err(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private synchronized void handle(Conn c, String text) {
        JSONObject m;
        try {
            m = new JSONObject(text);
        } catch (JSONException e) {
            m = new JSONObject();
        }
        wsMessages.add(m);
        if (c.user == null) { // auth phase: anything but a valid auth message ends the connection
            String tok = m.optString("access_token", null), pw = m.optString("api_password", null);
            String user = !"auth".equals(m.optString("type")) ? null
                    : tok != null ? tokens.get(tok) : pw != null && pw.equals(apiPassword) ? ownerId : null;
            if (user == null) {
                log("WARNING", "Login attempt or request with invalid authentication from " + c.from, "components/http/ban.py");
                c.ws.send(obj("type", "auth_invalid", "message", "Invalid access token or password").toString());
                c.ws.close(1000, null);
            } else {
                c.user = user;
                c.ws.send(obj("type", "auth_ok", "ha_version", version).toString());
            }
            return;
        }
        Object id = m.opt("id");
        JSONObject reply;
        if (!(id instanceof Integer) || !m.has("type")) {
            reply = obj("id", id, "type", "result", "success", false,
                    "error", obj("code", "invalid_format", "message", "Message incorrectly formatted."));
        } else {
            try {
                reply = obj("id", id, "type", "result", "success", true, "result", command(c, (Integer) id, m.getString("type"), m));
            } catch (Err e) {
                reply = obj("id", id, "type", "result", "success", false, "error", obj("code", e.code, "message", e.getMessage()));
            } catch (JSONException e) {
                reply = obj("id", id, "type", "result", "success", false, "error", obj("code", "invalid_format", "message", e.getMessage()));
            }
        }
        c.ws.send(text(reply));
    }

    private Object command(Conn c, int id, String type, JSONObject m) throws JSONException, Err {
        switch (type) {
            case "get_states":
                return new JSONArray(states.values());
            case "subscribe_events":
                c.subs.put(id, m.optString("event_type", "*"));
                return null;
            case "call_service":
                JSONObject data = m.optJSONObject("service_data");
                if (call(m.getString("domain"), m.getString("service"), data == null ? new JSONObject() : data) == null) {
                    throw new Err("not_found", "Service not found.");
                }
                return null;
            case "get_config":
                JSONObject home = states.get("zone.home");
                JSONObject ha = home == null ? new JSONObject() : home.getJSONObject("attributes");
                return obj("latitude", ha.optDouble("latitude", 0), "longitude", ha.optDouble("longitude", 0), "elevation", 0,
                        "unit_system", obj("length", "km", "mass", "g", "temperature", "°C", "volume", "L"),
                        "location_name", ha.optString("friendly_name", "Home"), "time_zone", "UTC",
                        "components", new JSONArray(domains()), "config_dir", "/config",
                        "whitelist_external_dirs", new JSONArray(), "version", version, "config_source", "storage");
            case "get_services":
                return services();
            case "auth/long_lived_access_token":
                String token = hex() + hex();
                tokens.put(token, c.user);
                return token;
            case "lovelace/config":
            case "frontend/lovelace_config":
                if (lovelace == null) throw new Err("config_not_found", "No config found.");
                return lovelace;
            case "lovelace/config/save":
                lovelace = m.getJSONObject("config");
                savedLovelace.add(lovelace);
                fire("lovelace_updated", obj("url_path", null));
                return null;
            case "camera/stream":
                JSONObject cam = states.get(m.optString("entity_id"));
                if (cam == null || !m.getString("entity_id").startsWith("camera.")) throw new Err("start_stream_failed", "Camera not found");
                if (cameraStreamUrl == null) throw new Err("start_stream_failed", "Stream integration not loaded");
                return obj("url", cameraStreamUrl);
            case "config/auth/list":
                return new JSONArray(users);
            case "config/auth/create":
                return obj("user", user(addUser(m.getString("name"), null, null, false)));
            case "config/auth/delete":
                String uid = m.getString("user_id");
                if (uid.equals(c.user)) throw new Err("no_delete_self", "Unable to delete your own account");
                if (!users.remove(user(uid))) throw new Err("not_found", "User not found");
                credentials.values().removeIf(v -> v[1].equals(uid));
                tokens.values().removeIf(uid::equals);
                return null;
            case "config/auth_provider/homeassistant/create":
                JSONObject u = user(m.getString("user_id"));
                if (u == null) throw new Err("not_found", "User not found");
                if (u.getJSONArray("credentials").length() > 0) throw new Err("credentials_exist", "User already has Home Assistant credentials.");
                if (credentials.containsKey(m.getString("username"))) throw new Err("username_exists", "Username already exists");
                addCredentials(m.getString("user_id"), m.getString("username"), m.getString("password"));
                return null;
            case "config/entity_registry/list":
                JSONArray reg = new JSONArray();
                for (Map.Entry<String, String> e : platforms.entrySet()) {
                    JSONObject s = states.get(e.getKey());
                    if (s == null) continue;
                    reg.put(obj("config_entry_id", null, "device_id", null, "disabled_by", null, "entity_id", e.getKey(),
                            "name", s.getJSONObject("attributes").optString("friendly_name", null), "icon", null, "platform", e.getValue()));
                }
                return reg;
            case "shopping_list/items":
                return new JSONArray(shoppingList);
            case "shopping_list/items/add":
                JSONObject item = obj("name", m.getString("name"), "id", hex(), "complete", false);
                shoppingList.add(item);
                fire("shopping_list_updated", new JSONObject());
                return item;
            case "shopping_list/items/update":
                for (JSONObject it : shoppingList) {
                    if (!it.getString("id").equals(m.getString("item_id"))) continue;
                    if (m.has("name")) it.put("name", m.getString("name"));
                    if (m.has("complete")) it.put("complete", m.getBoolean("complete"));
                    fire("shopping_list_updated", new JSONObject());
                    return it;
                }
                throw new Err("item_not_found", "Item not found");
            case "shopping_list/items/clear":
                shoppingList.removeIf(it -> it.optBoolean("complete"));
                fire("shopping_list_updated", new JSONObject());
                return null;
            default:
                throw new Err("unknown_command", "Unknown command.");
        }
    }

    // ---- HTTP

    @Override
    public MockResponse dispatch(RecordedRequest r) {
        if (r.getPath().startsWith("/api/websocket")) return new MockResponse().withWebSocketUpgrade(new Conn(r.getRequestUrl().host()));
        try {
            return rest(r);
        } catch (JSONException e) {
            return json(400, obj("message", "Invalid JSON."));
        } catch (Exception e) {
            return json(500, obj("message", String.valueOf(e)));
        }
    }

    private synchronized MockResponse rest(RecordedRequest r) throws Exception {
        String method = r.getMethod(), full = r.getPath(), body = r.getBody().clone().readUtf8();
        int q = full.indexOf('?');
        String path = q < 0 ? full : full.substring(0, q);
        HttpUrl url = r.getRequestUrl();
        boolean get = method.equals("GET");
        if (!get) restPosts.add(obj("method", method, "path", full, "body", body));
        if (get && (path.equals("/") || path.startsWith("/lovelace"))) {
            return page("<p>Home Assistant " + version + "</p>");
        }
        if (get && files.containsKey(path)) return new MockResponse().setBody(new Buffer().write(files.get(path)));
        if (path.startsWith("/auth/")) return auth(path, q < 0 ? "" : full.substring(q + 1), body);
        if (path.startsWith("/api/webhook/")) return webhook(path.substring(13), new JSONObject(body));
        if (path.equals("/api/notify.fcm-android/callback")) return json(200, new JSONObject());
        boolean authorized = authorized(r);
        if (get && path.startsWith("/api/camera_proxy/")) {
            JSONObject cam = states.get(path.substring(18));
            if (cam == null || !path.startsWith("/api/camera_proxy/camera.")) return text(404, "404: Not Found");
            String tok = url.queryParameter("token");
            if (!authorized && (tok == null || !tok.equals(cam.getJSONObject("attributes").optString("access_token")))) {
                return text(401, "401: Unauthorized");
            }
            return new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(jpeg(cam.getString("entity_id"))));
        }
        if (!authorized) {
            log("WARNING", "Login attempt or request with invalid authentication from " + url.host(), "components/http/ban.py");
            return text(401, "401: Unauthorized");
        }
        JSONObject in = get || body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        if (path.equals("/api/") && get) return json(200, obj("message", "API running."));
        if (path.equals("/api/states") && get) return json(200, new JSONArray(states.values()));
        if (path.startsWith("/api/states/")) {
            String id = path.substring(12);
            if (get) return states.containsKey(id) ? json(200, states.get(id)) : json(404, obj("message", "Entity not found."));
            if (!in.has("state")) return json(400, obj("message", "No state specified."));
            boolean isNew = !states.containsKey(id);
            JSONObject attrs = in.optJSONObject("attributes");
            return json(isNew ? 201 : 200, setState(id, in.getString("state"), attrs == null ? new JSONObject() : attrs))
                    .setHeader("Location", "/api/states/" + id);
        }
        if (path.startsWith("/api/services/") && !get) {
            String[] p = path.substring(14).split("/");
            JSONArray changed = p.length == 2 ? call(p[0], p[1], in) : null;
            return changed == null ? text(400, "400: Bad Request") : json(200, changed);
        }
        if (path.equals("/api/error/all") && get) return json(200, new JSONArray(errorLog));
        if (path.equals("/api/config/core/check_config") && !get) {
            return json(200, obj("result", configErrors == null ? "valid" : "invalid", "errors", configErrors));
        }
        if (path.startsWith("/api/config/customize/config/")) {
            String id = path.substring(29);
            if (get) return json(200, obj("local", customize.containsKey(id) ? customize.get(id) : new JSONObject(), "global", new JSONObject()));
            customize.put(id, in);
            JSONObject s = states.get(id);
            if (s != null) { // the core config reload applies the customization
                JSONObject a = new JSONObject(text(s.getJSONObject("attributes")));
                for (Iterator<String> k = in.keys(); k.hasNext(); ) {
                    String key = k.next();
                    a.put(key, in.get(key));
                }
                setState(id, s.getString("state"), a);
            }
            return json(200, obj("result", "ok"));
        }
        if (path.startsWith("/api/history/period/") && get) return history(path.substring(20), url);
        if (path.equals("/api/mobile_app/registrations") && !get) {
            for (String k : "app_id app_name app_version device_name manufacturer model os_name".split(" ")) {
                if (!in.has(k)) return json(400, obj("message", "Message format incorrect: required key not provided @ data['" + k + "']"));
            }
            in.put("webhook_id", hex() + hex());
            in.put("secret", hex() + hex());
            registrations.add(in);
            return json(201, obj("webhook_id", in.get("webhook_id"), "secret", in.get("secret"), "cloudhook_url", null, "remote_ui_url", null));
        }
        return text(404, "404: Not Found");
    }

    private boolean authorized(RecordedRequest r) {
        String a = r.getHeader("Authorization");
        if (a != null && a.startsWith("Bearer ") && tokens.containsKey(a.substring(7))) return true;
        String pw = r.getHeader("x-ha-access");
        if (pw == null) pw = r.getRequestUrl().queryParameter("api_password");
        return apiPassword != null && apiPassword.equals(pw);
    }

    private MockResponse history(String when, HttpUrl url) throws Exception {
        OffsetDateTime start, end;
        try {
            start = OffsetDateTime.parse(URLDecoder.decode(when.replace("+", "%2B"), "UTF-8"));
            String e = url.queryParameter("end_time");
            end = e == null ? start.plusDays(1) : OffsetDateTime.parse(e);
        } catch (RuntimeException e) {
            return json(400, obj("message", "Invalid datetime"));
        }
        String filter = url.queryParameter("filter_entity_id");
        JSONArray out = new JSONArray();
        for (String id : filter == null ? new ArrayList<>(states.keySet()) : Arrays.asList(filter.split(","))) {
            JSONArray list = new JSONArray();
            JSONObject atStart = null;
            for (JSONObject h : history) {
                if (!h.getString("entity_id").equals(id.trim())) continue;
                OffsetDateTime t = OffsetDateTime.parse(h.getString("last_updated"));
                if (t.isBefore(start)) atStart = h;
                else if (!t.isAfter(end)) list.put(h);
            }
            if (atStart != null) {
                JSONArray l = new JSONArray().put(atStart);
                for (int i = 0; i < list.length(); i++) l.put(list.get(i));
                list = l;
            }
            if (list.length() > 0) out.put(list);
        }
        return json(200, out);
    }

    private MockResponse webhook(String webhookId, JSONObject in) throws JSONException {
        webhooks.add(obj("webhook_id", webhookId, "type", in.opt("type"), "data", in.opt("data")));
        JSONObject reg = null;
        for (JSONObject x : registrations) if (x.getString("webhook_id").equals(webhookId)) reg = x;
        if (reg == null) return new MockResponse(); // unknown webhook: 200, empty
        JSONObject data = in.optJSONObject("data");
        String device = reg.optString("device_name");
        switch (in.optString("type")) {
            case "update_registration":
                JSONObject out = new JSONObject();
                for (String k : "app_data app_version device_name manufacturer model os_version".split(" ")) {
                    if (data.has(k)) reg.put(k, data.get(k));
                    out.put(k, reg.opt(k));
                }
                return json(200, out);
            case "update_location":
                locate("device_tracker." + slug(device), data, "battery_level");
                return json(200, new JSONObject());
            case "register_sensor":
                String uid = data.getString("unique_id"), type = data.optString("type", "sensor");
                if (sensors.containsKey(webhookId + "_" + uid)) {
                    return json(409, obj("success", false, "error", obj("code", "duplicate_unique_id", "message", type + " " + uid + " already exists!")));
                }
                String eid = type + "." + slug(device + " " + data.optString("name"));
                sensors.put(webhookId + "_" + uid, eid);
                platforms.put(eid, "mobile_app");
                sensorState(eid, data, device + " " + data.optString("name"));
                return json(201, obj("success", true));
            case "update_sensor_states":
                Object d = in.opt("data");
                JSONArray all = d instanceof JSONArray ? (JSONArray) d : new JSONArray().put(d);
                JSONObject res = new JSONObject();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject s = all.getJSONObject(i);
                    String id = sensors.get(webhookId + "_" + s.optString("unique_id"));
                    if (id == null) {
                        res.put(s.optString("unique_id"), obj("success", false, "error",
                                obj("code", "not_registered", "message", s.optString("type") + " " + s.optString("unique_id") + " is not registered")));
                    } else {
                        sensorState(id, s, null);
                        res.put(s.optString("unique_id"), obj("success", true));
                    }
                }
                return json(200, res);
            case "fire_event":
                fire(data.getString("event_type"), data.optJSONObject("event_data") == null ? new JSONObject() : data.getJSONObject("event_data"));
                return json(200, new JSONObject());
            default:
                return json(200, new JSONObject());
        }
    }

    private void sensorState(String id, JSONObject d, String name) throws JSONException {
        JSONObject old = states.get(id);
        JSONObject a = d.optJSONObject("attributes") == null ? new JSONObject() : new JSONObject(text(d.getJSONObject("attributes")));
        for (String k : new String[]{"friendly_name", "unit_of_measurement", "device_class", "icon"}) {
            if (d.has(k)) a.put(k, d.get(k));
            else if (old != null && old.getJSONObject("attributes").has(k)) a.put(k, old.getJSONObject("attributes").get(k));
        }
        if (name != null) a.put("friendly_name", name);
        Object v = d.opt("state");
        setState(id, v instanceof Boolean ? ((Boolean) v ? "on" : "off") : v == null || v == JSONObject.NULL ? "unknown" : v.toString(), a);
    }

    private MockResponse auth(String path, String query, String body) throws JSONException {
        if (path.equals("/auth/login_flow")) {
            String flow = hex();
            flows.add(flow);
            return json(200, flow(flow, new JSONObject()));
        }
        if (path.startsWith("/auth/login_flow/")) {
            String flow = path.substring(17);
            if (!flows.contains(flow)) return json(404, obj("message", "Invalid flow specified"));
            JSONObject in = new JSONObject(body);
            String user = login(in.optString("username"), in.optString("password"));
            if (user == null) return json(200, flow(flow, obj("base", "invalid_auth")));
            flows.remove(flow);
            return json(200, obj("version", 1, "type", "create_entry", "flow_id", flow, "handler", new JSONArray("[\"homeassistant\",null]"),
                    "title", "Home Assistant Local", "description", null, "description_placeholders", null,
                    "result", code(in.optString("client_id"), user)));
        }
        Map<String, String> f = form(query + "&" + body);
        if (path.equals("/auth/token")) {
            String user;
            JSONObject out = obj("token_type", "Bearer", "expires_in", 1800);
            if ("authorization_code".equals(f.get("grant_type"))) {
                user = codes.remove(f.get("client_id") + " " + f.get("code"));
                if (user == null) return json(400, obj("error", "invalid_request", "error_description", "Invalid code"));
                String refresh = hex() + hex();
                refreshTokens.put(refresh, user);
                out.put("refresh_token", refresh);
            } else if ("refresh_token".equals(f.get("grant_type"))) {
                user = refreshTokens.get(f.get("refresh_token"));
                if (user == null) return json(400, obj("error", "invalid_grant"));
            } else {
                return json(400, obj("error", "unsupported_grant_type"));
            }
            String token = hex() + hex();
            tokens.put(token, user);
            out.put("access_token", token);
            return json(200, out);
        }
        if (path.equals("/auth/authorize")) { // the sign-in page; valid credentials redirect to redirect_uri with the code
            String redirect = f.getOrDefault("redirect_uri", ""), user = null;
            if (f.containsKey("username")) user = login(f.get("username"), f.get("password"));
            if (user != null) {
                return new MockResponse().setResponseCode(302).setHeader("Location",
                        redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code(f.get("client_id"), user));
            }
            return page((f.containsKey("username") ? "<p>Invalid username or password</p>" : "")
                    + "<form method=\"post\" action=\"/auth/authorize\">"
                    + "<input type=\"hidden\" name=\"client_id\" value=\"" + esc(f.getOrDefault("client_id", "")) + "\">"
                    + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + esc(redirect) + "\">"
                    + "<input name=\"username\"><input name=\"password\" type=\"password\"><button>Log in</button></form>");
        }
        return text(404, "404: Not Found");
    }

    private JSONObject flow(String flow, JSONObject errors) throws JSONException {
        return obj("type", "form", "flow_id", flow, "handler", new JSONArray("[\"homeassistant\",null]"), "step_id", "init",
                "data_schema", new JSONArray("[{\"name\":\"username\",\"type\":\"string\"},{\"name\":\"password\",\"type\":\"string\"}]"),
                "errors", errors, "description_placeholders", null);
    }

    private String login(String username, String password) {
        String[] c = credentials.get(username);
        return c != null && c[0].equals(password) && user(c[1]).optBoolean("is_active") ? c[1] : null;
    }

    private String code(String clientId, String user) {
        String code = hex();
        codes.put(clientId + " " + code, user);
        return code;
    }

    private JSONObject user(String id) {
        for (JSONObject u : users) if (u.optString("id").equals(id)) return u;
        return null;
    }

    // ---- helpers

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String p : s.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(dec(p.substring(0, i)), dec(p.substring(i + 1)));
        }
        return m;
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String slug(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
    }

    private static String hex() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx"));
    }

    private static <T> List<T> list() {
        return new CopyOnWriteArrayList<>(); // tests read these while the server adds to them
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** JSON text as Home Assistant writes it: a float stays a float (org.json would write 0.0 as 0). */
    static String text(Object v) {
        if (v instanceof JSONObject) {
            StringBuilder b = new StringBuilder("{");
            for (Iterator<String> k = ((JSONObject) v).keys(); k.hasNext(); ) {
                String key = k.next();
                b.append(JSONObject.quote(key)).append(':').append(text(((JSONObject) v).opt(key))).append(k.hasNext() ? "," : "");
            }
            return b.append('}').toString();
        }
        if (v instanceof JSONArray) {
            StringBuilder b = new StringBuilder("[");
            for (int i = 0; i < ((JSONArray) v).length(); i++) b.append(i > 0 ? "," : "").append(text(((JSONArray) v).opt(i)));
            return b.append(']').toString();
        }
        if (v instanceof String) return JSONObject.quote((String) v);
        return String.valueOf(v);
    }

    private static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(text(body));
    }

    private static MockResponse text(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/plain").setBody(body);
    }

    private static MockResponse page(String html) {
        return new MockResponse().setHeader("Content-Type", "text/html")
                .setBody("<!DOCTYPE html><html><head><title>Home Assistant</title></head><body>" + html + "</body></html>");
    }

    /** A small JPEG in the camera's own colour, with a bar that moves every half second. */
    private static byte[] jpeg(String seed) throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        int colour = seed.hashCode() & 0xffffff, bar = (int) (System.currentTimeMillis() / 500 % 64);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, x == bar ? 0xffffff : colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** Start command: port [states.json [lovelace.json [token [username password]]]]; the password is also the API password. */
    public static void main(String[] args) throws Exception {
        HomeAssistantStub ha = new HomeAssistantStub();
        if (args.length > 1) ha.loadStates(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        if (args.length > 2) ha.setLovelace(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
        if (args.length > 3) ha.addToken(args[3]);
        if (args.length > 5) {
            ha.addCredentials(ha.ownerId, args[4], args[5]);
            ha.apiPassword = args[5];
        }
        ha.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(ha.url());
        Thread.currentThread().join();
    }
}
