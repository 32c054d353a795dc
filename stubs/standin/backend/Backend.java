/*
 * Stands in for the app's backend service (the server behind R.string.api_url, paths /api/...):
 * its data and rules. Seeded from backend-seed.json beside this file; keeps the state that the
 * app's calls change (sign-in tokens, reservations, favourites, ratings, push registrations,
 * air-con requests, payments) and computes every answer from that state and the time asked.
 * BackendServer serves it over HTTP; tests read the state through the public methods.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.MonthDay;
import java.time.OffsetDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class Backend {

    /** An answer other than 2xx: HTTP status and the `message` the app reads from the error body. */
    public static final class Fail extends RuntimeException {
        public final int status;

        public Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static final String SEED_RESOURCE = "standin/backend/backend-seed.json";
    static final String LEVELS = "L0,L1,L2,L3";
    static final int REFUND_WINDOW_HOURS = 24;
    /** An ad hoc search or reservation may start this much before or after now. */
    static final Duration NOW_SLACK = Duration.ofMinutes(15);

    static final DateTimeFormatter JSON_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");
    static final DateTimeFormatter STATUS_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final ZoneId zone = ZoneId.systemDefault();
    /** The server's clock: the system's, or one a test sets (e.g. fixed at a time of day). */
    public volatile Clock clock = Clock.system(zone);
    /** Prefixed to the seed's picture paths ("/pictures/…"); BackendServer sets its own address. */
    volatile String publicUrl = "http://127.0.0.1:18080";
    private final SecureRandom random = new SecureRandom();
    final JsonObject seed;

    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, JsonObject> identities = new LinkedHashMap<>();
    final Map<String, Building> buildings = new LinkedHashMap<>();
    final Map<String, Facility> facilities = new LinkedHashMap<>();

    /** API token → user id (from the sign-in endpoints and the e-mail tenant's middleware token). */
    final Map<String, String> tokens = new HashMap<>();
    final List<Reservation> reservations = new ArrayList<>();
    private int nextReservationId = 1001;
    /** identity id → facility keys "building/space". */
    final Map<String, Set<String>> favourites = new HashMap<>();
    /** facility key → identity id → rating. */
    final Map<String, Map<String, Integer>> ratings = new HashMap<>();
    final List<PushRegistration> pushRegistrations = new ArrayList<>();
    final List<TemperatureRequest> temperatureRequests = new ArrayList<>();
    final Map<String, Payment> payments = new LinkedHashMap<>();

    public Backend(JsonObject seed) {
        this.seed = seed;
        for (JsonElement e : seed.getAsJsonArray("users")) users.put(str(e, "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("identities")) identities.put(str(e, "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("buildings")) {
            Building b = new Building(e.getAsJsonObject());
            buildings.put(b.code, b);
        }
        for (JsonElement e : seed.getAsJsonArray("facilities")) {
            Facility f = new Facility(e.getAsJsonObject());
            facilities.put(f.key(), f);
        }
        LocalDate today = LocalDate.now(clock);
        for (JsonElement e : seed.getAsJsonArray("reservations")) {
            JsonObject r = e.getAsJsonObject();
            LocalDate day = today.plusDays(r.get("day").getAsInt());
            Reservation res = new Reservation(nextReservationId++, str(r, "identity"), str(r, "buildingCode"), str(r, "spaceId"),
                    at(day, str(r, "from")), at(day, str(r, "to")), r.get("persons").getAsInt(), "prereservation");
            res.title = str(r, "title");
            reservations.add(res);
        }
    }

    /** The seed from the class path, else from stubs/ in the project directory (or -Dstandin.backend.seed). */
    public static JsonObject loadSeed() {
        String override = System.getProperty("standin.backend.seed");
        if (override != null) return readSeed(Paths.get(override));
        InputStream in = Backend.class.getClassLoader().getResourceAsStream(SEED_RESOURCE);
        if (in != null) {
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return readSeed(Paths.get(System.getProperty("user.dir"), "stubs", SEED_RESOURCE));
    }

    public static JsonObject readSeed(Path path) {
        try {
            return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("backend seed not readable: " + path, e);
        }
    }

    // ---- state kept ----

    static final class Building {
        final String code;
        final JsonObject seed;
        final Map<DayOfWeek, LocalTime[]> week = new HashMap<>();
        final Set<MonthDay> holidays = new HashSet<>();

        Building(JsonObject seed) {
            this.seed = seed;
            code = str(seed, "buildingCode");
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("hours").entrySet()) {
                JsonArray h = e.getValue().getAsJsonArray();
                week.put(DayOfWeek.of(Integer.parseInt(e.getKey())),
                        new LocalTime[]{LocalTime.parse(h.get(0).getAsString()), LocalTime.parse(h.get(1).getAsString())});
            }
            for (JsonElement h : seed.getAsJsonArray("holidays")) holidays.add(MonthDay.parse("--" + h.getAsString()));
        }

        /** Opening hours of a day, null when closed. */
        LocalTime[] hours(LocalDate day) {
            return holidays.contains(MonthDay.from(day)) ? null : week.get(day.getDayOfWeek());
        }
    }

    static final class Facility {
        final JsonObject seed;
        final String building, spaceId, name, type;
        final int capacity;
        final Map<String, String> levels = new HashMap<>();
        int temperature, ventilationBoost;

        Facility(JsonObject seed) {
            this.seed = seed;
            building = str(seed, "buildingCode");
            spaceId = str(seed, "spaceId");
            name = str(seed, "spaceType");
            type = str(seed, "type");
            capacity = seed.get("capacity").getAsInt();
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("levels").entrySet()) levels.put(e.getKey(), e.getValue().getAsString());
            temperature = seed.has("temperature") ? seed.get("temperature").getAsInt() : 0;
            ventilationBoost = seed.has("ventilationBoost") ? seed.get("ventilationBoost").getAsInt() : 0;
        }

        String key() {
            return building + "/" + spaceId;
        }

        /** Service level flag: v visible, a ad hoc, p in advance, w whole, c chargeable. */
        boolean can(String level, char flag) {
            return levels.getOrDefault(level, "").indexOf(flag) >= 0;
        }
    }

    /** A reservation as the backend keeps it. */
    public static final class Reservation {
        public final int id;
        public final String identityId, buildingCode, spaceId;
        public Instant start, end;
        public final int persons;
        /** adhoc, prereservation or asio (a whole-day office). */
        public final String type;
        public String title;
        public boolean fullday;
        /** null when no payment is needed, else unstarted, registered, completed or failed. */
        public String paymentStatus;
        public boolean cancelled, refunded;

        Reservation(int id, String identityId, String buildingCode, String spaceId, Instant start, Instant end, int persons, String type) {
            this.id = id;
            this.identityId = identityId;
            this.buildingCode = buildingCode;
            this.spaceId = spaceId;
            this.start = start;
            this.end = end;
            this.persons = persons;
            this.type = type;
        }

        /** Holds its seats: not cancelled and no failed payment. */
        public boolean active() {
            return !cancelled && !"failed".equals(paymentStatus);
        }

        boolean overlaps(Instant from, Instant to) {
            return start.isBefore(to) && end.isAfter(from);
        }

        boolean ongoing(Instant now) {
            return !start.isAfter(now) && end.isAfter(now);
        }

        @Override
        public String toString() {
            return "Reservation#" + id + "[" + identityId + " " + buildingCode + "/" + spaceId + " " + start + ".." + end + " x" + persons
                    + " " + type + (paymentStatus != null ? " payment=" + paymentStatus : "") + (cancelled ? " cancelled" : "") + "]";
        }
    }

    public record PushRegistration(String userId, String apiToken, String fcmId) { }

    public record TemperatureRequest(String identityId, String buildingCode, String spaceId, int temperature, int ventilation, Instant at) { }

    public static final class Payment {
        public final String transactionId, identityId, amount, email;
        public final int reservationId;
        /** registered or completed. */
        public String status = "registered";
        /** The payment terminal's answer on the redirect page (OK, Cancel, …), null before it. */
        public String terminalResponse;

        Payment(String transactionId, String identityId, int reservationId, String amount, String email) {
            this.transactionId = transactionId;
            this.identityId = identityId;
            this.reservationId = reservationId;
            this.amount = amount;
            this.email = email;
        }
    }

    // ---- reading state (tests) ----

    public synchronized List<Reservation> reservations() {
        return new ArrayList<>(reservations);
    }

    public synchronized Reservation reservation(int id) {
        return reservations.stream().filter(r -> r.id == id).findFirst().orElse(null);
    }

    public synchronized Set<String> favourites(String identityId) {
        return new LinkedHashSet<>(favourites.getOrDefault(identityId, Set.of()));
    }

    public synchronized Integer rating(String buildingCode, String spaceId, String identityId) {
        return ratings.getOrDefault(buildingCode + "/" + spaceId, Map.of()).get(identityId);
    }

    public synchronized List<PushRegistration> pushRegistrations() {
        return new ArrayList<>(pushRegistrations);
    }

    public synchronized List<TemperatureRequest> temperatureRequests() {
        return new ArrayList<>(temperatureRequests);
    }

    public synchronized List<Payment> payments() {
        return new ArrayList<>(payments.values());
    }

    /** The user a token was issued for, null if this server never issued it. */
    public synchronized String userOfToken(String token) {
        return tokens.get(token);
    }

    // ---- sign-in ----

    synchronized String issueToken(String userId) {
        String token = randomHex(24);
        tokens.put(token, userId);
        return token;
    }

    /** POST /api/auth/firebase: the Firebase ID token is a JWT whose phone_number names the user; an expired one is refused. */
    synchronized JsonObject authFirebase(JsonObject body) {
        String phone;
        try {
            JsonObject claims = Oidc.claims(str(body, "firebase_token"));
            boolean expired = claims.has("exp") && claims.get("exp").getAsLong() <= Instant.now().getEpochSecond();
            phone = expired ? null : str(claims, "phone_number");
        } catch (RuntimeException notJwt) {
            phone = null;
        }
        String wanted = phone;
        JsonObject user = userBy(u -> wanted != null && wanted.equals(str(u, "phone")));
        if (user == null) throw new Fail(401, "Firebase token not accepted");
        return tokenAnswer(issueToken(str(user, "id")));
    }

    static JsonObject tokenAnswer(String token) {
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        return o;
    }

    JsonObject userBy(Predicate<JsonObject> p) {
        return users.values().stream().filter(p).findFirst().orElse(null);
    }

    List<String> identityIdsOf(String userId) {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : users.get(userId).getAsJsonArray("identities")) ids.add(e.getAsString());
        return ids;
    }

    /** The identity named by the Identity-id header, if it is the signed-in user's. */
    synchronized JsonObject identityFor(String userId, String identityId) {
        if (identityId == null || !identityIdsOf(userId).contains(identityId)) throw new Fail(403, "Identity not found");
        return identities.get(identityId);
    }

    // ---- identities ----

    synchronized JsonObject identitiesJson(String userId) {
        JsonArray list = new JsonArray();
        for (String id : identityIdsOf(userId)) list.add(identityJson(identities.get(id)));
        return wrap("identities", list);
    }

    synchronized JsonObject identityAnswer(String userId, String identityId) {
        if (!identityIdsOf(userId).contains(identityId)) throw new Fail(404, "Identity not found");
        return wrap("identity", identityJson(identities.get(identityId)));
    }

    JsonObject identityJson(JsonObject i) {
        JsonObject user = users.get(str(i, "user"));
        JsonObject o = new JsonObject();
        o.addProperty("id", str(i, "id"));
        o.addProperty("email", str(user, "email"));
        o.addProperty("fullname", str(user, "name"));
        o.addProperty("campusGroup", str(i, "campusGroup"));
        o.addProperty("organization", str(i, "organization"));
        o.addProperty("serviceLevel", str(i, "serviceLevel"));
        o.addProperty("phonenumber", str(user, "phone") == null ? "" : str(user, "phone"));
        for (String k : List.of("weekdaysToFuture", "reservationLengthMax", "maxPersonsForReservation", "maxCurrentReservations",
                "maxFutureReservations", "maxCurrentFulldayReservations", "maxFutureFulldayReservations")) {
            o.add(k, i.get(k));
        }
        if (i.has("validUntil")) o.addProperty("validUntil", time(LocalDateTime.parse(str(i, "validUntil")).atZone(zone).toInstant()));
        o.addProperty("lastAllowedEndTime", time(lastAllowedEnd(i)));
        o.add("pricingMultiplier", i.get("pricingMultiplier"));
        return o;
    }

    /** End of the last weekday the identity may book: today plus weekdaysToFuture weekdays. */
    Instant lastAllowedEnd(JsonObject identity) {
        LocalDate day = LocalDate.now(clock);
        for (int left = identity.get("weekdaysToFuture").getAsInt(); left > 0; ) {
            day = day.plusDays(1);
            if (day.getDayOfWeek().getValue() <= 5) left--;
        }
        return day.atTime(23, 59, 59).atZone(zone).toInstant();
    }

    // ---- buildings, hours, status ----

    List<Facility> visible(JsonObject identity) {
        String level = str(identity, "serviceLevel");
        return facilities.values().stream().filter(f -> f.can(level, 'v')).collect(Collectors.toList());
    }

    synchronized JsonObject buildingsJson(JsonObject identity) {
        Set<String> codes = visible(identity).stream().map(f -> f.building).collect(Collectors.toSet());
        JsonArray list = new JsonArray();
        LocalDate today = LocalDate.now(clock);
        for (Building b : buildings.values()) {
            if (!codes.contains(b.code)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("buildingCode", b.code);
            o.addProperty("name", str(b.seed, "name"));
            JsonObject address = new JsonObject();
            address.addProperty("street", str(b.seed, "street"));
            o.add("address", address);
            o.add("picture_urls", pictures(b.seed.getAsJsonArray("picture_urls")));
            o.add("coordinates", b.seed.get("coordinates"));
            JsonObject week = new JsonObject();
            for (int d = 0; d < 7; d++) putHours(week, b, today.plusDays(d));
            o.add("opening_hours_next_seven_days", week);
            JsonArray floors = new JsonArray();
            for (JsonElement e : b.seed.getAsJsonArray("floors")) {
                JsonObject floor = e.getAsJsonObject().deepCopy();
                floor.addProperty("picture_url", publicUrl + str(floor, "picture_url"));
                floors.add(floor);
            }
            o.add("floors", floors);
            list.add(o);
        }
        return wrap("buildings", list);
    }

    static void putHours(JsonObject into, Building b, LocalDate day) {
        LocalTime[] h = b.hours(day);
        if (h == null) return;
        JsonObject range = new JsonObject();
        range.addProperty("from", HOUR.format(h[0]));
        range.addProperty("to", HOUR.format(h[1]));
        into.add(DAY.format(day), range);
    }

    /** Days of the month the identity can book in this building: open, not past, within its booking window. */
    synchronized JsonObject reservableHours(JsonObject identity, String buildingCode, int year, int month) {
        Building b = building(buildingCode);
        if (month < 1 || month > 12) throw new Fail(404, "No such month");
        JsonObject days = new JsonObject();
        LocalDate today = LocalDate.now(clock);
        LocalDate last = lastAllowedEnd(identity).atZone(zone).toLocalDate();
        for (LocalDate d = LocalDate.of(year, month, 1); d.getMonthValue() == month; d = d.plusDays(1)) {
            if (!d.isBefore(today) && !d.isAfter(last)) putHours(days, b, d);
        }
        return wrap("reservable_hours", days);
    }

    Building building(String code) {
        Building b = buildings.get(code);
        if (b == null) throw new Fail(404, "Building not found");
        return b;
    }

    Facility facility(JsonObject identity, String buildingCode, String spaceId) {
        Facility f = facilities.get(buildingCode + "/" + spaceId);
        if (f == null || !f.can(str(identity, "serviceLevel"), 'v')) throw new Fail(404, "Facility not found");
        return f;
    }

    boolean open(Facility f, Instant t) {
        ZonedDateTime z = t.atZone(zone);
        LocalTime[] h = buildings.get(f.building).hours(z.toLocalDate());
        return h != null && !z.toLocalTime().isBefore(h[0]) && z.toLocalTime().isBefore(h[1]);
    }

    /** The closing instant of the day t falls on, null when closed that day. */
    Instant closing(Facility f, Instant t) {
        LocalDate day = t.atZone(zone).toLocalDate();
        LocalTime[] h = buildings.get(f.building).hours(day);
        return h == null ? null : day.atTime(h[1]).atZone(zone).toInstant();
    }

    List<Reservation> bookings(Facility f) {
        return reservations.stream().filter(r -> r.active() && r.buildingCode.equals(f.building) && r.spaceId.equals(f.spaceId))
                .collect(Collectors.toList());
    }

    int seatsAt(Facility f, Instant t) {
        return bookings(f).stream().filter(r -> r.ongoing(t)).mapToInt(r -> r.persons).sum();
    }

    /** Most seats taken at any moment of [from, to), leaving out one reservation (or none: -1). */
    int peakSeats(Facility f, Instant from, Instant to, int exceptId) {
        List<Reservation> rs = bookings(f).stream().filter(r -> r.id != exceptId && r.overlaps(from, to)).collect(Collectors.toList());
        int peak = 0;
        for (Reservation point : rs) {
            Instant t = point.start.isBefore(from) ? from : point.start;
            peak = Math.max(peak, rs.stream().filter(r -> r.ongoing(t)).mapToInt(r -> r.persons).sum());
        }
        return peak;
    }

    String status(Facility f, Instant t) {
        if (!open(f, t)) return "closed";
        int used = seatsAt(f, t);
        return used == 0 ? "free" : used >= f.capacity ? "booked" : "in_use";
    }

    int freeSeats(Facility f, Instant t) {
        return open(f, t) ? Math.max(0, f.capacity - seatsAt(f, t)) : 0;
    }

    JsonArray serviceLevels(Facility f) {
        JsonArray list = new JsonArray();
        for (String level : LEVELS.split(",")) {
            JsonObject s = new JsonObject();
            s.addProperty("level_name", level);
            s.addProperty("visible", f.can(level, 'v'));
            s.addProperty("reservable_adhoc", f.can(level, 'a'));
            s.addProperty("reservable_in_advance", f.can(level, 'p'));
            s.addProperty("reservable_whole", f.can(level, 'w'));
            s.addProperty("chargeable", f.can(level, 'c'));
            list.add(s);
        }
        return list;
    }

    JsonArray pricing(Facility f) {
        return f.seed.has("pricing") ? f.seed.getAsJsonArray("pricing") : new JsonArray();
    }

    float rating(Facility f) {
        Map<String, Integer> given = ratings.getOrDefault(f.key(), Map.of());
        int count = f.seed.get("ratingCount").getAsInt() + given.size();
        double sum = f.seed.get("rating").getAsDouble() * f.seed.get("ratingCount").getAsInt()
                + given.values().stream().mapToInt(Integer::intValue).sum();
        return count == 0 ? 0f : (float) (sum / count);
    }

    int ratingCount(Facility f) {
        return f.seed.get("ratingCount").getAsInt() + ratings.getOrDefault(f.key(), Map.of()).size();
    }

    JsonObject reservationStatus(Facility f, Instant now, Instant onTime) {
        JsonObject s = new JsonObject();
        s.addProperty("now", status(f, now));
        if (onTime != null) s.addProperty("on_time", status(f, onTime));
        return s;
    }

    /** The full Facility JSON; reservations (everyone's, from today on for the period) only when asked. */
    JsonObject facilityJson(Facility f, JsonObject identity, Instant onTime, Period reservationsFor) {
        Instant now = Instant.now(clock);
        JsonObject o = new JsonObject();
        o.addProperty("buildingCode", f.building);
        o.addProperty("spaceType", f.name);
        o.addProperty("capacity", f.capacity);
        o.addProperty("spaceId", f.spaceId);
        o.addProperty("floor", str(f.seed, "floor"));
        o.addProperty("freeSeats", freeSeats(f, now));
        o.addProperty("rating", rating(f));
        Integer mine = ratings.getOrDefault(f.key(), Map.of()).get(str(identity, "id"));
        o.addProperty("userRating", mine == null ? 0 : mine);
        o.addProperty("type", f.type);
        if (onTime != null) o.addProperty("freeSeatsStartTime", freeSeats(f, onTime));
        o.addProperty("ratingCount", ratingCount(f));
        o.add("pictureUrls", pictures(f.seed.getAsJsonArray("pictureUrls")));
        o.addProperty("category", str(f.seed, "category"));
        o.add("equipments", f.seed.get("equipments"));
        if (reservationsFor != null) {
            Instant from = LocalDate.now(clock).atStartOfDay(zone).toInstant();
            Instant to = LocalDate.now(clock).plus(reservationsFor).atStartOfDay(zone).toInstant();
            JsonArray list = new JsonArray();
            bookings(f).stream().filter(r -> r.overlaps(from, to)).sorted(Comparator.comparing(r -> r.start))
                    .forEach(r -> list.add(reservationJson(r)));
            o.add("reservations", list);
        }
        o.add("filterCategories", f.seed.get("filterCategories"));
        o.addProperty("additionalInformation", str(f.seed, "additionalInformation"));
        o.addProperty("adjustable", f.seed.has("adjustable") && f.seed.get("adjustable").getAsBoolean());
        o.addProperty("ventilationBoost", f.ventilationBoost);
        o.addProperty("temperature", f.temperature);
        o.add("serviceLevels", serviceLevels(f));
        o.addProperty("nextReservationAt", bookings(f).stream().filter(r -> r.start.isAfter(now)).map(r -> r.start)
                .min(Comparator.naturalOrder()).map(this::time).orElse(""));
        o.add("reservationStatus", reservationStatus(f, now, onTime));
        o.add("pricing", pricing(f));
        return o;
    }

    /** The stripped form (FacilityResult) for search answers. */
    JsonObject facilityResultJson(Facility f, JsonObject identity, Instant start, int freeAtStart) {
        Instant now = Instant.now(clock);
        JsonObject o = new JsonObject();
        o.addProperty("spaceId", f.spaceId);
        o.addProperty("spaceType", f.name);
        o.addProperty("buildingCode", f.building);
        o.addProperty("capacity", f.capacity);
        o.addProperty("free_seats", freeSeats(f, now));
        o.addProperty("rating", rating(f));
        o.addProperty("floor", str(f.seed, "floor"));
        o.addProperty("rating_count", ratingCount(f));
        o.addProperty("free_seats_start_time", freeAtStart);
        o.addProperty("type", f.type);
        o.add("picture_urls", pictures(f.seed.getAsJsonArray("pictureUrls")));
        o.add("reservation_status", reservationStatus(f, now, start));
        o.addProperty("chargeable", f.can(str(identity, "serviceLevel"), 'c'));
        o.add("pricing", pricing(f));
        return o;
    }

    synchronized JsonObject buildingFacilities(JsonObject identity, String buildingCode) {
        building(buildingCode);
        return facilitiesAnswer(identity, f -> f.building.equals(buildingCode));
    }

    synchronized JsonObject facilityAnswer(JsonObject identity, String buildingCode, String spaceId, String statusOnTime, String reservationsFor) {
        Facility f = facility(identity, buildingCode, spaceId);
        Instant onTime = statusOnTime == null ? null : LocalDateTime.parse(statusOnTime, STATUS_TIME).atZone(zone).toInstant();
        return wrap("facility", facilityJson(f, identity, onTime, reservationsFor == null ? null : Period.parse(reservationsFor)));
    }

    synchronized JsonObject facilitiesAnswer(JsonObject identity, Predicate<Facility> which) {
        JsonArray list = new JsonArray();
        visible(identity).stream().filter(which).forEach(f -> list.add(facilityJson(f, identity, null, null)));
        return wrap("facilities", list);
    }

    /** GET /api/facilities/search: by a name or space id fragment, or by a list of space ids. */
    synchronized JsonObject searchFacilities(JsonObject identity, String space, String ids) {
        if (ids != null) {
            Set<String> wanted = new HashSet<>(Arrays.asList(ids.split(",")));
            return facilitiesAnswer(identity, f -> wanted.contains(f.spaceId));
        }
        String term = space == null ? "" : space.toLowerCase(Locale.ROOT);
        return facilitiesAnswer(identity, f -> f.spaceId.toLowerCase(Locale.ROOT).contains(term)
                || f.name.toLowerCase(Locale.ROOT).contains(term));
    }

    synchronized JsonObject favouritesAnswer(JsonObject identity, boolean stripped) {
        Set<String> mine = favourites.getOrDefault(str(identity, "id"), Set.of());
        if (!stripped) return facilitiesAnswer(identity, f -> mine.contains(f.key()));
        JsonArray list = new JsonArray();
        Instant now = Instant.now(clock);
        visible(identity).stream().filter(f -> mine.contains(f.key()))
                .forEach(f -> list.add(facilityResultJson(f, identity, now, freeSeats(f, now))));
        return wrap("facilities", list);
    }

    /**
     * GET /api/facilities/available/reservable: spaces the identity may reserve for the whole asked
     * session (start_time, session_length minutes) with space_for seats free throughout, open the
     * whole time, narrowed by type, services (features), building and only_favorites.
     */
    synchronized JsonObject searchAvailable(JsonObject identity, Map<String, String> q) {
        Instant now = Instant.now(clock);
        Instant start = q.containsKey("start_time") ? parseTime(q.get("start_time")) : now;
        int minutes = Integer.parseInt(q.getOrDefault("session_length", "60"));
        int spaceFor = Integer.parseInt(q.getOrDefault("space_for", "1"));
        Instant end = start.plus(minutes, ChronoUnit.MINUTES);
        boolean adHoc = start.isBefore(now.plus(NOW_SLACK));
        String level = str(identity, "serviceLevel");
        Set<String> types = csv(q.get("type"));
        Set<String> services = csv(q.get("services"));
        Set<String> inBuildings = csv(q.get("building"));
        Set<String> mine = favourites.getOrDefault(str(identity, "id"), Set.of());
        JsonArray list = new JsonArray();
        for (Facility f : visible(identity)) {
            boolean reservable = adHoc ? f.can(level, 'a') : f.can(level, 'p') && !end.isAfter(lastAllowedEnd(identity));
            Set<String> features = new HashSet<>();
            f.seed.getAsJsonArray("filterCategories").forEach(e -> features.add(e.getAsString()));
            Instant closes = closing(f, start);
            if (!reservable || minutes <= 0 || !open(f, start) || closes == null || end.isAfter(closes)) continue;
            if (!types.isEmpty() && !types.contains(f.type)) continue;
            if (!features.containsAll(services)) continue;
            if (!inBuildings.isEmpty() && !inBuildings.contains(f.building)) continue;
            if ("true".equals(q.get("only_favorites")) && !mine.contains(f.key())) continue;
            int free = f.capacity - peakSeats(f, start, end, -1);
            if (free < spaceFor) continue;
            list.add(facilityResultJson(f, identity, start, free));
        }
        return wrap("facilities", list);
    }

    static Set<String> csv(String s) {
        return s == null || s.isEmpty() ? Set.of() : new HashSet<>(Arrays.asList(s.split(",")));
    }

    // ---- reservations ----

    JsonObject reservationJson(Reservation r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("title", r.title);
        o.addProperty("startTime", time(r.start));
        o.addProperty("endTime", time(r.end));
        o.addProperty("persons", r.persons);
        o.addProperty("fullday", r.fullday);
        o.addProperty("halfday", false);
        o.addProperty("paymentStatus", r.paymentStatus);
        o.addProperty("type", r.type);
        JsonObject f = new JsonObject();
        f.addProperty("id", r.spaceId);
        f.addProperty("buildingCode", r.buildingCode);
        f.addProperty("spaceId", r.spaceId);
        o.add("facility", f);
        return o;
    }

    List<Reservation> mine(JsonObject identity, Instant now) {
        String id = str(identity, "id");
        return reservations.stream().filter(r -> r.active() && r.identityId.equals(id) && r.end.isAfter(now)).collect(Collectors.toList());
    }

    synchronized JsonObject reservationsAnswer(JsonObject identity) {
        JsonArray list = new JsonArray();
        mine(identity, Instant.now(clock)).stream().sorted(Comparator.comparing(r -> r.start)).forEach(r -> list.add(reservationJson(r)));
        return wrap("reservations", list);
    }

    /**
     * POST /api/reservations: ad hoc (no startTime: from now) or in advance; checked against the
     * identity's service level, limits and booking window, the opening hours, the user's own
     * bookings of the space and the seats left.
     */
    synchronized JsonObject reserve(JsonObject identity, JsonObject body) {
        JsonObject r = body.getAsJsonObject("reservation");
        JsonObject fj = r.getAsJsonObject("facility");
        Facility f = facility(identity, str(fj, "buildingCode"), str(fj, "spaceId"));
        String level = str(identity, "serviceLevel");
        Instant now = Instant.now(clock);
        boolean adHoc = !r.has("startTime") || r.get("startTime").isJsonNull();
        Instant start = adHoc ? now.truncatedTo(ChronoUnit.MINUTES) : parseTime(str(r, "startTime"));
        int duration = r.get("duration").getAsInt();
        int persons = r.get("persons").getAsInt();
        Instant end = start.plus(duration, ChronoUnit.MINUTES);
        if (!f.can(level, adHoc ? 'a' : 'p')) {
            throw new Fail(403, adHoc ? "This space cannot be reserved on the spot" : "This space cannot be reserved in advance");
        }
        if (duration <= 0 || duration > identity.get("reservationLengthMax").getAsInt()) throw new Fail(422, "Reservation is too long");
        boolean whole = f.can(level, 'w') && persons == f.capacity;
        if (persons < 1 || persons > f.capacity || (persons > identity.get("maxPersonsForReservation").getAsInt() && !whole)) {
            throw new Fail(422, "Too many persons for this reservation");
        }
        if (start.isBefore(now.minus(NOW_SLACK))) throw new Fail(422, "Reservation cannot start in the past");
        Instant closes = closing(f, start);
        if (!open(f, start) || closes == null || end.isAfter(closes)) throw new Fail(422, "Cannot reserve outside opening hours");
        if (end.isAfter(lastAllowedEnd(identity))) throw new Fail(422, "Reservation is too far in the future");
        List<Reservation> mine = mine(identity, now);
        if (mine.stream().anyMatch(m -> m.buildingCode.equals(f.building) && m.spaceId.equals(f.spaceId) && m.overlaps(start, end))) {
            throw new Fail(409, "Cannot overlap your reservations");
        }
        if (adHoc ? mine.stream().filter(m -> m.ongoing(now)).count() >= identity.get("maxCurrentReservations").getAsInt()
                : mine.stream().filter(m -> !m.ongoing(now)).count() >= identity.get("maxFutureReservations").getAsInt()) {
            throw new Fail(422, "Too many reservations");
        }
        if (peakSeats(f, start, end, -1) + persons > f.capacity) throw new Fail(409, "All seats are taken");
        boolean chargeable = f.can(level, 'c');
        if (chargeable && !(r.has("payable") && r.get("payable").getAsBoolean())) throw new Fail(402, "Reservation must be paid");
        Reservation res = new Reservation(nextReservationId++, str(identity, "id"), f.building, f.spaceId, start, end, persons,
                adHoc ? "adhoc" : "prereservation");
        res.title = f.name;
        res.paymentStatus = chargeable ? "unstarted" : null;
        reservations.add(res);
        return wrap("reservation", reservationJson(res));
    }

    /** POST /api/reservations/fullday: the whole opening day of a space reservable whole. */
    synchronized JsonObject reserveFullDay(JsonObject identity, JsonObject body) {
        JsonObject r = body.getAsJsonObject("reservation");
        JsonObject fj = r.getAsJsonObject("facility");
        Facility f = facility(identity, str(fj, "buildingCode"), str(fj, "spaceId"));
        String level = str(identity, "serviceLevel");
        if (!f.can(level, 'w')) throw new Fail(403, "This space cannot be reserved for a whole day");
        LocalDate day = LocalDate.parse(str(r, "date"), DAY);
        LocalTime[] h = buildings.get(f.building).hours(day);
        if (h == null) throw new Fail(422, "Cannot reserve outside opening hours");
        Instant now = Instant.now(clock);
        Instant start = day.atTime(h[0]).atZone(zone).toInstant();
        Instant end = day.atTime(h[1]).atZone(zone).toInstant();
        if (!end.isAfter(now)) throw new Fail(422, "Reservation cannot start in the past");
        if (end.isAfter(lastAllowedEnd(identity))) throw new Fail(422, "Reservation is too far in the future");
        boolean today = day.equals(LocalDate.now(clock));
        List<Reservation> mine = mine(identity, now);
        if (today ? mine.stream().filter(m -> m.fullday && m.ongoing(now)).count() >= identity.get("maxCurrentFulldayReservations").getAsInt()
                : mine.stream().filter(m -> m.fullday).count() >= identity.get("maxFutureFulldayReservations").getAsInt()) {
            throw new Fail(422, "Too many full-day reservations");
        }
        if (bookings(f).stream().anyMatch(o -> o.overlaps(start, end))) throw new Fail(409, "Cannot overlap reservations");
        Reservation res = new Reservation(nextReservationId++, str(identity, "id"), f.building, f.spaceId, start, end, f.capacity, "asio");
        res.title = f.name;
        res.fullday = true;
        res.paymentStatus = f.can(level, 'c') ? "unstarted" : null;
        reservations.add(res);
        return wrap("reservation", reservationJson(res));
    }

    Reservation own(JsonObject identity, int id) {
        Reservation r = reservation(id);
        if (r == null || r.cancelled) throw new Fail(404, "Reservation not found");
        if (!r.identityId.equals(str(identity, "id"))) throw new Fail(403, "The reservation belongs to another identity");
        return r;
    }

    /** DELETE /api/reservations/{id}: cancels a reservation not yet ended; a paid one more than 24 h ahead is refunded. */
    synchronized JsonObject cancel(JsonObject identity, int id) {
        Reservation r = own(identity, id);
        Instant now = Instant.now(clock);
        if (!r.end.isAfter(now)) throw new Fail(422, "The reservation has already ended");
        r.cancelled = true;
        r.refunded = "completed".equals(r.paymentStatus) && !r.start.isBefore(now.plus(REFUND_WINDOW_HOURS, ChronoUnit.HOURS));
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("status", "cancelled");
        o.addProperty("refunded", r.refunded);
        return o;
    }

    /** POST /api/reservations/{id}/extension: lengthens an ongoing unpaid reservation if the seats and hours allow. */
    synchronized JsonObject extend(JsonObject identity, int id, JsonObject body) {
        Reservation r = own(identity, id);
        Instant now = Instant.now(clock);
        if (!r.ongoing(now)) throw new Fail(422, "Only an ongoing reservation can be extended");
        if (r.paymentStatus != null) throw new Fail(422, "A paid reservation cannot be extended");
        int minutes = body.has("duration") ? body.get("duration").getAsInt() : 30;
        Facility f = facilities.get(r.buildingCode + "/" + r.spaceId);
        Instant end = r.end.plus(minutes, ChronoUnit.MINUTES);
        Instant closes = closing(f, r.start);
        if (minutes <= 0 || closes == null || end.isAfter(closes)) throw new Fail(422, "Cannot reserve outside opening hours");
        if (Duration.between(r.start, end).toMinutes() > identity.get("reservationLengthMax").getAsInt()) {
            throw new Fail(422, "Reservation is too long");
        }
        if (peakSeats(f, r.end, end, r.id) + r.persons > f.capacity) throw new Fail(409, "All seats are taken");
        r.end = end;
        return wrap("reservation", reservationJson(r));
    }

    // ---- favourites, rating, air-con, push ----

    synchronized JsonObject favourite(JsonObject identity, String buildingCode, String spaceId, boolean add) {
        Facility f = facility(identity, buildingCode, spaceId);
        Set<String> mine = favourites.computeIfAbsent(str(identity, "id"), k -> new LinkedHashSet<>());
        if (add) {
            mine.add(f.key());
        } else if (!mine.remove(f.key())) {
            throw new Fail(404, "Not a favourite");
        }
        JsonObject o = new JsonObject();
        o.addProperty("space_id", f.spaceId);
        o.addProperty("building_code", f.building);
        o.addProperty("favourite", add);
        return o;
    }

    synchronized void rate(JsonObject identity, String buildingCode, String spaceId, JsonObject body) {
        Facility f = facility(identity, buildingCode, spaceId);
        int rating = body.get("rating").getAsInt();
        if (rating < 1 || rating > 5) throw new Fail(422, "Rating must be 1 to 5");
        ratings.computeIfAbsent(f.key(), k -> new HashMap<>()).put(str(identity, "id"), rating);
    }

    synchronized void temperature(JsonObject identity, String buildingCode, String spaceId, JsonObject body) {
        Facility f = facility(identity, buildingCode, spaceId);
        if (!f.seed.has("adjustable") || !f.seed.get("adjustable").getAsBoolean()) throw new Fail(422, "This space cannot be adjusted");
        int temperature = body.get("temperature").getAsInt();
        int ventilation = body.get("ventilation").getAsInt();
        temperatureRequests.add(new TemperatureRequest(str(identity, "id"), f.building, f.spaceId, temperature, ventilation, Instant.now()));
        f.temperature = temperature;
        f.ventilationBoost = ventilation;
    }

    synchronized JsonObject registerPush(String userId, String apiToken, JsonObject body) {
        String fcmId = str(body.getAsJsonObject("device"), "fcm_id");
        pushRegistrations.removeIf(p -> p.apiToken().equals(apiToken));
        pushRegistrations.add(new PushRegistration(userId, apiToken, fcmId));
        JsonObject device = new JsonObject();
        device.addProperty("fcm_id", fcmId);
        return wrap("device", device);
    }

    synchronized JsonObject unregisterPush(String apiToken) {
        int before = pushRegistrations.size();
        pushRegistrations.removeIf(p -> p.apiToken().equals(apiToken));
        JsonObject o = new JsonObject();
        o.addProperty("removed", before - pushRegistrations.size());
        return o;
    }

    // ---- payments ----

    /** POST /api/payments: registers a payment of an unpaid reservation of the identity. */
    synchronized JsonObject registerPayment(JsonObject identity, JsonObject body, String baseUrl) {
        int reservationId;
        try {
            reservationId = Integer.parseInt(str(body, "reservation_id"));
        } catch (NumberFormatException e) {
            throw new Fail(404, "Reservation not found");
        }
        Reservation r = own(identity, reservationId);
        if (r.paymentStatus == null) throw new Fail(422, "The reservation needs no payment");
        if ("completed".equals(r.paymentStatus)) throw new Fail(409, "The reservation is already paid");
        Payment p = new Payment(randomHex(16), str(identity, "id"), r.id, str(body, "amount"), str(body, "customer_email"));
        payments.put(p.transactionId, p);
        r.paymentStatus = "registered";
        JsonObject o = new JsonObject();
        o.addProperty("transactionId", p.transactionId);
        o.addProperty("redirectOK", baseUrl + "/payments/" + p.transactionId + "/return");
        o.addProperty("redirectCancel", baseUrl + "/payments/" + p.transactionId + "/cancel");
        return o;
    }

    /** PUT /api/payments/{transactionId}/process: commits a registered payment; its reservation becomes paid. */
    synchronized JsonObject processPayment(JsonObject identity, String transactionId) {
        Payment p = payments.get(transactionId);
        if (p == null || !p.identityId.equals(str(identity, "id"))) throw new Fail(404, "Payment not found");
        Reservation r = reservation(p.reservationId);
        if (!"registered".equals(p.status)) throw new Fail(409, "The payment is already processed");
        if (r.cancelled) throw new Fail(409, "The reservation is cancelled");
        p.status = "completed";
        r.paymentStatus = "completed";
        JsonObject o = new JsonObject();
        o.addProperty("transactionId", p.transactionId);
        o.addProperty("reservationId", r.id);
        o.addProperty("status", p.status);
        o.addProperty("amount", p.amount);
        return o;
    }

    /** The terminal's redirect back (OK or Cancel) is recorded on the payment. */
    synchronized boolean terminalReturn(String transactionId, String responseCode) {
        Payment p = payments.get(transactionId);
        if (p == null) return false;
        p.terminalResponse = responseCode;
        return true;
    }

    // ---- FAQ, feedback ----

    synchronized JsonObject sorted(String key) {
        List<JsonElement> list = new ArrayList<>();
        seed.getAsJsonArray(key).forEach(list::add);
        list.sort(Comparator.comparingInt(e -> e.getAsJsonObject().get("order").getAsInt()));
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return wrap(key, out);
    }

    // ---- helpers ----

    String time(Instant t) {
        return JSON_TIME.format(t.atZone(zone));
    }

    /** The app's times: yyyy-MM-dd'T'HH:mm:ss.SSSZ or ISO-8601 with an offset (Joda's toString). */
    Instant parseTime(String s) {
        String t = s.trim().replace(' ', '+');
        try {
            return OffsetDateTime.parse(t).toInstant();
        } catch (RuntimeException e) {
            try {
                return ZonedDateTime.parse(t, JSON_TIME).toInstant();
            } catch (RuntimeException e2) {
                throw new Fail(422, "Bad time: " + s);
            }
        }
    }

    Instant at(LocalDate day, String hhmm) {
        return day.atTime(LocalTime.parse(hhmm)).atZone(zone).toInstant();
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    JsonArray pictures(JsonArray paths) {
        JsonArray urls = new JsonArray();
        if (paths != null) paths.forEach(p -> urls.add(publicUrl + p.getAsString()));
        return urls;
    }

    static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    static String str(JsonElement o, String key) {
        JsonElement e = o.getAsJsonObject().get(key);
        return e == null || e instanceof JsonNull ? null : e.getAsString();
    }
}
