// Stand-in for the app's backend, which is gone: the endpoints its screens call, written from
// those callers and ../shared/backend-contract.md. Data lives in memory, seeded from
// backend/seed.json; every answer is computed from the store and the request, so what one screen
// writes the next request reads back. BackendServer serves it over HTTP.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Backend {

    static final int PAGE_SIZE = 20;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH);
    static final DateTimeFormatter TIME_24 = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
    static final DateTimeFormatter TIME_12 = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH);
    private static final List<DateTimeFormatter> DATE_INPUTS = new ArrayList<>();

    static {
        for (String pattern : new String[]{"d-M-yyyy", "d-MMM-yyyy", "d/M/yyyy", "yyyy-M-d"}) {
            DATE_INPUTS.add(new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(pattern).toFormatter(Locale.ENGLISH));
        }
    }

    public final String company;
    public final List<Map<String, String>> users, employees, parties, groups, products, purchases, tokens;
    public final List<Map<String, String>> attendance = new ArrayList<>(), travel = new ArrayList<>(), feedback = new ArrayList<>();
    /** The last one-time password sent to each mobile number. */
    public final Map<String, String> otps = new HashMap<>();
    private final Map<String, Map<String, String>> sessions = new HashMap<>();
    private final Map<String, String> userTokens = new HashMap<>();

    public Backend() {
        try (InputStream in = Backend.class.getResourceAsStream("/backend/seed.json")) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            company = seed.getString("company");
            users = records(seed, "users");
            employees = records(seed, "employees");
            parties = records(seed, "parties");
            groups = records(seed, "groups");
            products = records(seed, "products");
            purchases = records(seed, "purchases");
            tokens = records(seed, "tokens");
        } catch (Exception e) {
            throw new IllegalStateException("backend/seed.json could not be read", e);
        }
    }

    private static List<Map<String, String>> records(JSONObject seed, String name) throws JSONException {
        List<Map<String, String>> list = new ArrayList<>();
        JSONArray array = seed.getJSONArray(name);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Map<String, String> record = new LinkedHashMap<>();
            for (java.util.Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                record.put(key, o.getString(key));
            }
            list.add(record);
        }
        return list;
    }

    /**
     * Answers one request. params holds the query and form fields, whatever their case; get tells
     * a GET from a POST, which read different row shapes of TokenMasList.
     */
    public synchronized JSONObject handle(String endpoint, Map<String, String> params, boolean get) throws JSONException {
        Map<String, String> p = new HashMap<>();
        params.forEach((k, v) -> p.put(k.toLowerCase(Locale.ROOT), v == null ? "" : v.trim()));
        switch (endpoint) {
            case "CheckLogin":
                return checkLogin(p);
            case "SendSms":
                // An SMS gateway refuses a number that is not ten digits.
                if (!p.getOrDefault("mobileno", "").matches("\\d{10}")) return new JSONObject().put("status", "failure");
                otps.put(p.getOrDefault("mobileno", ""), p.getOrDefault("otp", ""));
                return new JSONObject().put("status", "success");
        }
        Map<String, String> session = sessions.get(p.getOrDefault("tokenno", ""));
        if (session == null) return new JSONObject().put("STATUS", "0").put("Message", "Unauthorised").put("Data", new JSONArray());
        switch (endpoint) {
            case "ProductGroupList": return productGroupList(p);
            case "ProductList": return productList(p);
            case "ProductMasInUpDe": return addProduct(p);
            case "PurchaseList": return purchaseList(p);
            case "PartyMasList": return partyList(p);
            case "PartyMasInUpDe": return addParty(p);
            case "EmpMasList": return empList(p);
            case "TokenMasList": return tokenList(p, get);
            case "TokenMasInUpDe": return tokenInUpDe(p, session);
            case "AttendanceInUpDe": return attendanceInUpDe(p, session);
            case "EmpAttendanceList": return attendanceList(p);
            case "TravelMasInUpDe": return travelInUpDe(p, session);
            case "EmpTravelList": return travelList(p);
            case "AddFeedback": return addFeedback(p);
            default: return null;
        }
    }

    // ---- helpers ----

    private static String v(Map<String, String> p, String name) {
        return p.getOrDefault(name.toLowerCase(Locale.ROOT), "");
    }

    private static Map<String, String> find(List<Map<String, String>> list, String key, String value) {
        for (Map<String, String> record : list) {
            if (!value.isEmpty() && value.equalsIgnoreCase(record.get(key))) return record;
        }
        return null;
    }

    private static String field(Map<String, String> record, String key) {
        return record == null ? "" : record.getOrDefault(key, "");
    }

    /** Reads dd-MM-yyyy, dd-MMM-yyyy, dd/MM/yyyy or yyyy-MM-dd, with or without a time after it. */
    static LocalDate parseDate(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        String date = text.trim().split("[ +]")[0];
        for (DateTimeFormatter format : DATE_INPUTS) {
            try {
                return LocalDate.parse(date, format);
            } catch (DateTimeParseException ignored) {
            }
        }
        return null;
    }

    /** Reads "HH:mm" or "hh:mm a". */
    static LocalTime parseTime(String text) {
        String time = text == null ? "" : text.trim().toUpperCase(Locale.ROOT);
        try {
            return time.endsWith("M") ? LocalTime.parse(time, TIME_12) : LocalTime.parse(time, TIME_24);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static boolean inRange(String value, String from, String to) {
        if (from.isEmpty() && to.isEmpty()) return true;
        LocalDate date = parseDate(value), start = parseDate(from), end = parseDate(to);
        if (date == null) return false;
        return (start == null || !date.isBefore(start)) && (end == null || !date.isAfter(end));
    }

    private static JSONObject rows(JSONArray data) throws JSONException {
        return new JSONObject().put("STATUS", "1").put("Message", data.length() == 0 ? "No Record Found" : "Success").put("Data", data);
    }

    private static JSONObject result(boolean done, String message) throws JSONException {
        return new JSONObject().put("STATUS", "1").put("Message", message)
                .put("Data", new JSONArray().put(new JSONObject().put("P_RETURN_ID", done ? "1" : "0").put("P_MESSAGE", message)));
    }

    private static JSONObject row(Map<String, String> record, String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String key : keys) o.put(key, record.getOrDefault(key, ""));
        return o;
    }

    private static String nextCode(List<Map<String, String>> list, String key, String prefix) {
        int max = 0;
        for (Map<String, String> record : list) {
            try {
                max = Math.max(max, Integer.parseInt(record.get(key).substring(prefix.length())));
            } catch (RuntimeException ignored) {
            }
        }
        return prefix + String.format(Locale.ROOT, prefix.isEmpty() ? "%d" : "%02d", max + 1);
    }

    // ---- login ----

    private JSONObject checkLogin(Map<String, String> p) throws JSONException {
        String comp = v(p, "CompCode");
        for (Map<String, String> user : users) {
            if (user.get("USER_NAME").equals(v(p, "UserName")) && user.get("PASSWORD").equals(v(p, "Password"))
                    && (comp.isEmpty() || comp.equalsIgnoreCase(company))) {
                String token = userTokens.computeIfAbsent(user.get("USER_ID"), id -> UUID.randomUUID().toString());
                sessions.put(token, user);
                return new JSONObject().put("RESPONSESTATUS", "1").put("MESSAGE", "Login Successfully")
                        .put("USER_ID", user.get("USER_ID")).put("USERNAME", user.get("USER_NAME"))
                        .put("ROLE_NAME", user.get("ROLE_NAME")).put("COMP_CODE", company)
                        .put("EMP_CODE", user.get("EMP_CODE")).put("PARTY_CODE", user.get("PARTY_CODE"))
                        .put("TOKEN_NO", token).put("EMAIL", user.get("EMAIL")).put("MOBILE", user.get("MOBILE"));
            }
        }
        return new JSONObject().put("RESPONSESTATUS", "0").put("MESSAGE", "Invalid user name or password");
    }

    // ---- products, purchases, parties, employees ----

    private JSONObject productGroupList(Map<String, String> p) throws JSONException {
        JSONArray data = new JSONArray();
        for (Map<String, String> group : groups) {
            if ((v(p, "ProdGrpCode").isEmpty() || v(p, "ProdGrpCode").equals(group.get("P_GROUP_CODE")))
                    && (v(p, "Status").isEmpty() || v(p, "Status").equalsIgnoreCase(group.get("STATUS")))) {
                data.put(row(group, "P_GROUP_CODE", "P_GROUP_NAME"));
            }
        }
        return rows(data);
    }

    private JSONArray productRows(String productCode, String groupCode, String status) throws JSONException {
        JSONArray data = new JSONArray();
        for (Map<String, String> product : products) {
            if ((productCode.isEmpty() || productCode.equals(product.get("PRODUCT_CODE")))
                    && (groupCode.isEmpty() || groupCode.equals(product.get("P_GROUP_CODE")))
                    && (status.isEmpty() || status.equalsIgnoreCase(product.get("STATUS")))) {
                data.put(row(product, "PRODUCT_CODE", "PRODUCT_NAME", "P_GROUP_CODE")
                        .put("P_GROUP_NAME", field(find(groups, "P_GROUP_CODE", product.get("P_GROUP_CODE")), "P_GROUP_NAME")));
            }
        }
        return data;
    }

    private JSONObject productList(Map<String, String> p) throws JSONException {
        return rows(productRows(v(p, "ProductCode"), v(p, "ProdGrpCode"), v(p, "Status")));
    }

    /** Adds an active product and answers with the whole active product list. */
    private JSONObject addProduct(Map<String, String> p) throws JSONException {
        String name = v(p, "ProductName").toUpperCase(Locale.ROOT);
        if (!v(p, "TransType").equals("I") || name.isEmpty()) {
            return new JSONObject().put("STATUS", "0").put("Message", "Product name is required").put("Data", new JSONArray());
        }
        if (find(products, "PRODUCT_NAME", name) != null) {
            return new JSONObject().put("STATUS", "0").put("Message", "Product " + name + " already exists").put("Data", new JSONArray());
        }
        Map<String, String> product = new LinkedHashMap<>();
        product.put("PRODUCT_CODE", nextCode(products, "PRODUCT_CODE", "PR"));
        product.put("PRODUCT_NAME", name);
        product.put("P_GROUP_CODE", v(p, "ProdGrpCode"));
        product.put("STATUS", "Y");
        products.add(product);
        return rows(productRows("", "", "Y")).put("Message", "Product " + name + " added successfully");
    }

    private JSONObject purchaseList(Map<String, String> p) throws JSONException {
        JSONArray data = new JSONArray();
        for (Map<String, String> purchase : purchases) {
            Map<String, String> product = find(products, "PRODUCT_CODE", purchase.get("PRODUCT_CODE"));
            if ((v(p, "PurchaseCode").isEmpty() || v(p, "PurchaseCode").equals(purchase.get("PURCHASE_CODE")))
                    && (v(p, "ProductCode").isEmpty() || v(p, "ProductCode").equals(purchase.get("PRODUCT_CODE")))
                    && (v(p, "ProdGrpCode").isEmpty() || v(p, "ProdGrpCode").equals(field(product, "P_GROUP_CODE")))
                    && (v(p, "PartyCode").isEmpty() || v(p, "PartyCode").equals(purchase.get("PARTY_CODE")))) {
                data.put(row(purchase, "PURCHASE_CODE", "PARTY_CODE", "PRODUCT_CODE", "INV_NO", "DATE", "QUANTITY")
                        .put("PRODUCT_NAME", field(product, "PRODUCT_NAME"))
                        .put("PARTY_NAME", field(find(parties, "PARTY_CODE", purchase.get("PARTY_CODE")), "PARTY_NAME")));
            }
        }
        return rows(data);
    }

    private JSONObject partyList(Map<String, String> p) throws JSONException {
        JSONArray data = new JSONArray();
        for (Map<String, String> party : parties) {
            if (v(p, "PartyCode").isEmpty() || v(p, "PartyCode").equals(party.get("PARTY_CODE"))) {
                data.put(row(party, "PARTY_CODE", "PARTY_NAME", "MOBILE_NO", "EMAIL", "ADD_1", "ADD_2", "ADD_3", "LOCATION"));
            }
        }
        return rows(data);
    }

    private JSONObject addParty(Map<String, String> p) throws JSONException {
        String name = v(p, "PartyName");
        if (!v(p, "TransType").equals("I") || name.isEmpty()) return result(false, "Customer name is required");
        if (find(parties, "PARTY_NAME", name) != null) return result(false, "Customer " + name + " already exists");
        Map<String, String> party = new LinkedHashMap<>();
        party.put("PARTY_CODE", nextCode(parties, "PARTY_CODE", "P"));
        party.put("PARTY_NAME", name);
        party.put("MOBILE_NO", v(p, "MobileNo"));
        party.put("EMAIL", v(p, "Email"));
        party.put("ADD_1", v(p, "Add1"));
        party.put("ADD_2", v(p, "Add2"));
        party.put("ADD_3", v(p, "Add3"));
        party.put("LOCATION", "");
        parties.add(party);
        return result(true, "Customer " + name + " added successfully");
    }

    /** Engineers, each with the token now IN PROGRESS for them, if any. */
    private JSONObject empList(Map<String, String> p) throws JSONException {
        JSONArray data = new JSONArray();
        for (Map<String, String> emp : employees) {
            if (emp.get("ROLE").equals("engineer") && (v(p, "EmpCode").isEmpty() || v(p, "EmpCode").equals(emp.get("EMP_CODE")))) {
                String current = "";
                for (Map<String, String> token : tokens) {
                    if (token.get("STATUS").equals("IN PROGRESS") && token.get("EMP_CODE").equals(emp.get("EMP_CODE"))) current = token.get("TOKEN_ID");
                }
                data.put(row(emp, "EMP_CODE", "EMP_NAME", "MOBILE").put("EMP_NAME1", emp.get("EMP_NAME")).put("TOKEN_ID", current));
            }
        }
        return rows(data);
    }

    // ---- tokens ----

    private JSONObject tokenRow(Map<String, String> t, boolean get) throws JSONException {
        Map<String, String> party = find(parties, "PARTY_CODE", t.get("PARTY_CODE"));
        Map<String, String> emp = find(employees, "EMP_CODE", t.get("EMP_CODE"));
        String address = String.join(" ", field(party, "ADD_1"), field(party, "ADD_2"), field(party, "ADD_3")).trim();
        JSONObject o = row(t, "TOKEN_ID", "STATUS", "TOKEN_TYPE", "EMERGENCY", "TOKEN_TIME", "PARTY_CODE", "PARTY_MOBILE",
                "PRODUCT_CODE", "SERIAL_NO", "WARRANTY", "REASON", "CUSTOMER_COMMENT", "EMP_CODE", "ASSIGN_TIME", "SOLVE_TIME", "RAISED_BY");
        o.put("TOKEN_DATE", get ? t.get("TOKEN_DATE") + "+" + t.get("TOKEN_TIME") : t.get("TOKEN_DATE"));
        o.put("PARTY_NAME", field(party, "PARTY_NAME")).put("PARTYNAME", field(party, "PARTY_NAME")).put("PARTY_ADDRESS", address);
        o.put("PRODUCT_NAME", field(find(products, "PRODUCT_CODE", t.get("PRODUCT_CODE")), "PRODUCT_NAME"));
        o.put("EMP_NAME", field(emp, "EMP_NAME")).put("EMPNAME", field(emp, "EMP_NAME"));
        boolean assigned = !t.get("ASSIGN_DATE").isEmpty(), solved = !t.get("SOLVE_DATE").isEmpty();
        o.put("ASSIGN_DATE", assigned ? t.get("ASSIGN_DATE") : JSONObject.NULL);
        o.put("ASSIGNED_DATE", assigned ? t.get("ASSIGN_DATE") + "+" + t.get("ASSIGN_TIME") : "");
        o.put("SOLVE_DATE", solved ? t.get("SOLVE_DATE") : JSONObject.NULL);
        o.put("SOLVED_DATE", solved ? t.get("SOLVE_DATE") + "+" + t.get("SOLVE_TIME") : JSONObject.NULL);
        o.put("CHARGE", t.get("CHARGE")).put("CHARGES", t.get("CHARGE"));
        o.put("KILOMETERS", t.get("KILOMETERS").isEmpty() ? "0" : t.get("KILOMETERS"));
        return o;
    }

    private JSONObject tokenList(Map<String, String> p, boolean get) throws JSONException {
        Set<String> statuses = new HashSet<>();
        for (String status : v(p, "Status").split(",")) {
            if (!status.trim().isEmpty()) statuses.add(status.trim().toUpperCase(Locale.ROOT));
        }
        List<Map<String, String>> matched = new ArrayList<>();
        for (Map<String, String> t : tokens) {
            if ((v(p, "TokenID").isEmpty() || v(p, "TokenID").equals(t.get("TOKEN_ID")))
                    && (v(p, "AssignedTo").isEmpty() || v(p, "AssignedTo").equals(t.get("EMP_CODE")))
                    && (v(p, "RaisedBy").isEmpty() || v(p, "RaisedBy").equals(t.get("RAISED_BY")))
                    && (v(p, "CustomerCode").isEmpty() || v(p, "CustomerCode").equals(t.get("PARTY_CODE")))
                    && (statuses.isEmpty() || statuses.contains(t.get("STATUS")))
                    && inRange(t.get("CREATED"), v(p, "FromCreatedDate"), v(p, "ToCreatedDate"))
                    && inRange(t.get("TOKEN_DATE"), v(p, "FromTokenDate"), v(p, "ToTokenDate"))
                    && inRange(t.get("ASSIGN_DATE"), v(p, "FromAssignDate"), v(p, "ToAssignDate"))) {
                matched.add(t);
            }
        }
        matched.sort(Comparator.comparing((Map<String, String> t) -> Integer.parseInt(t.get("TOKEN_ID"))).reversed());
        int from = 0, to = matched.size();
        if (v(p, "PageNo").matches("[1-9][0-9]*")) {
            int page = Integer.parseInt(v(p, "PageNo"));
            from = Math.min((page - 1) * PAGE_SIZE, matched.size());
            to = Math.min(page * PAGE_SIZE, matched.size());
        }
        JSONArray data = new JSONArray();
        for (Map<String, String> t : matched.subList(from, to)) data.put(tokenRow(t, get));
        return rows(data).put("TOT_RECORD", matched.size());
    }

    private static String time12(String text) {
        LocalTime time = parseTime(text);
        return time == null ? text : time.format(TIME_12);
    }

    /** I inserts, U changes one token as its parameters ask, D deletes; see the contract's §4.8.4. */
    private JSONObject tokenInUpDe(Map<String, String> p, Map<String, String> session) throws JSONException {
        String type = v(p, "TransType"), id = v(p, "TokenID");
        String assignedTo = v(p, "AssignedTo"), status = v(p, "Status").toUpperCase(Locale.ROOT);
        if (type.equals("I")) {
            Map<String, String> party = find(parties, "PARTY_CODE", v(p, "CustomerCode"));
            LocalDate date = parseDate(v(p, "TokenDate"));
            if (party == null) return result(false, "Please select a customer");
            if (date == null || parseTime(v(p, "TokenTime")) == null) return result(false, "Please enter the token date and time");
            Map<String, String> t = new LinkedHashMap<>();
            t.put("TOKEN_ID", nextCode(tokens, "TOKEN_ID", ""));
            t.put("STATUS", assignedTo.isEmpty() ? "NEW" : "WAITING");
            t.put("TOKEN_TYPE", v(p, "Charge").isEmpty() ? "C" : "S");
            t.put("EMERGENCY", String.valueOf(v(p, "Emergency").equals("1")));
            t.put("TOKEN_DATE", date.format(DATE));
            t.put("TOKEN_TIME", time12(v(p, "TokenTime")));
            t.put("PARTY_CODE", party.get("PARTY_CODE"));
            t.put("PARTY_MOBILE", v(p, "MobileNo").isEmpty() ? party.get("MOBILE_NO") : v(p, "MobileNo"));
            t.put("PRODUCT_CODE", v(p, "ProductCode"));
            t.put("SERIAL_NO", v(p, "SerialNo"));
            t.put("WARRANTY", "");
            t.put("REASON", v(p, "Reason"));
            t.put("CUSTOMER_COMMENT", v(p, "Reason"));
            t.put("EMP_CODE", "");
            t.put("ASSIGN_DATE", "");
            t.put("ASSIGN_TIME", "");
            t.put("SOLVE_DATE", "");
            t.put("SOLVE_TIME", "");
            t.put("CHARGE", v(p, "Charge"));
            t.put("KILOMETERS", "");
            t.put("RAISED_BY", session.get("USER_ID"));
            t.put("CREATED", LocalDate.now().format(DATE));
            if (!assignedTo.isEmpty()) assign(t, assignedTo, v(p, "AssignedDate"), v(p, "AssignedTime"));
            tokens.add(t);
            return result(true, "Token " + t.get("TOKEN_ID") + " added successfully");
        }
        Map<String, String> t = find(tokens, "TOKEN_ID", id);
        if (t == null) return result(false, "Token not found");
        if (type.equals("D")) {
            tokens.remove(t);
            return result(true, "Token " + id + " deleted successfully");
        }
        if (!type.equals("U")) return result(false, "Unknown TransType " + type);
        String current = t.get("STATUS");
        if (!v(p, "TokenDate").isEmpty()) {
            // The operator's edit form: every filled field replaces the stored one.
            LocalDate date = parseDate(v(p, "TokenDate"));
            if (date != null) t.put("TOKEN_DATE", date.format(DATE));
            if (parseTime(v(p, "TokenTime")) != null) t.put("TOKEN_TIME", time12(v(p, "TokenTime")));
            Map<String, String> party = find(parties, "PARTY_CODE", v(p, "CustomerCode"));
            if (party != null) t.put("PARTY_CODE", party.get("PARTY_CODE"));
            for (String[] pair : new String[][]{{"MobileNo", "PARTY_MOBILE"}, {"ProductCode", "PRODUCT_CODE"}, {"SerialNo", "SERIAL_NO"},
                    {"Charge", "CHARGE"}, {"Reason", "REASON"}, {"Reason", "CUSTOMER_COMMENT"}}) {
                if (!v(p, pair[0]).isEmpty()) t.put(pair[1], v(p, pair[0]));
            }
            if (!v(p, "Emergency").isEmpty()) t.put("EMERGENCY", String.valueOf(v(p, "Emergency").equals("1")));
            if (!assignedTo.isEmpty() && current.equals("NEW")) assign(t, assignedTo, v(p, "AssignedDate"), v(p, "AssignedTime"));
            return result(true, "Token " + id + " updated successfully");
        }
        switch (status) {
            case "HOLD":
            case "NEW":
            case "COMPLETED":
                if (!current.equals("IN PROGRESS")) return result(false, "Token " + id + " is not in progress");
                t.put("STATUS", status);
                if (!v(p, "Reason").isEmpty()) t.put("REASON", v(p, "Reason"));
                if (status.equals("NEW")) {
                    t.put("EMP_CODE", "");
                    t.put("ASSIGN_DATE", "");
                    t.put("ASSIGN_TIME", "");
                } else if (status.equals("COMPLETED")) {
                    complete(t, p);
                }
                return result(true, "Token " + id + " " + status.toLowerCase(Locale.ROOT) + " successfully");
            case "IN PROGRESS":
                if (!current.equals("WAITING") && !current.equals("HOLD")) return result(false, "Token " + id + " cannot be started");
                String engineer = assignedTo.isEmpty() ? t.get("EMP_CODE") : assignedTo;
                for (Map<String, String> other : tokens) {
                    if (other != t && other.get("STATUS").equals("IN PROGRESS") && other.get("EMP_CODE").equals(engineer)) {
                        return result(false, "Token " + other.get("TOKEN_ID") + " is already in progress");
                    }
                }
                t.put("STATUS", "IN PROGRESS");
                t.put("EMP_CODE", engineer);
                return result(true, "Token " + id + " started successfully");
            case "":
            case "WAITING":
                if (assignedTo.isEmpty()) return result(false, "Please select an engineer");
                if (!current.equals("NEW")) return result(false, "Token already assigned");
                assign(t, assignedTo, v(p, "AssignedDate"), v(p, "AssignedTime"));
                return result(true, "Token " + id + " assigned successfully");
            default:
                return result(false, "Unknown status " + status);
        }
    }

    /** Assigns to an engineer; the date may carry the time after a space, as the take from the NEW tab sends it. */
    private void assign(Map<String, String> t, String empCode, String date, String time) {
        LocalDate day = parseDate(date);
        LocalTime at = parseTime(time.isEmpty() && date.trim().contains(" ") ? date.trim().split(" ")[1] : time);
        t.put("EMP_CODE", empCode);
        t.put("ASSIGN_DATE", (day == null ? LocalDate.now() : day).format(DATE));
        t.put("ASSIGN_TIME", (at == null ? LocalTime.now() : at).format(TIME_24));
        t.put("STATUS", "WAITING");
    }

    private void complete(Map<String, String> t, Map<String, String> p) {
        LocalDate day = parseDate(v(p, "SolvedDate"));
        LocalTime at = parseTime(v(p, "SolvedTime"));
        t.put("SOLVE_DATE", (day == null ? LocalDate.now() : day).format(DATE));
        t.put("SOLVE_TIME", (at == null ? LocalTime.now() : at).format(TIME_24));
        if (!v(p, "Charge").isEmpty()) t.put("CHARGE", v(p, "Charge").replace(',', '.'));
        if (!v(p, "Kilometers").isEmpty()) t.put("KILOMETERS", v(p, "Kilometers").replace(',', '.'));
        t.put("SIGNATURE", v(p, "EncodedImage").replaceAll("\\s", ""));
        t.put("LOCATION", v(p, "Location"));
        Map<String, String> party = find(parties, "PARTY_CODE", v(p, "CustomerCode"));
        if (party != null && !v(p, "Location").isEmpty()) party.put("LOCATION", v(p, "Location"));
    }

    // ---- attendance and travel ----

    /** Punches the employee in, or out when today's punch is still open. */
    private JSONObject attendanceInUpDe(Map<String, String> p, Map<String, String> session) throws JSONException {
        String emp = v(p, "EmpCode").isEmpty() ? session.get("EMP_CODE") : v(p, "EmpCode");
        String today = LocalDate.now().format(DATE), now = LocalTime.now().format(TIME_24);
        Map<String, String> day = null;
        for (Map<String, String> record : attendance) {
            if (!record.get("EMP_CODE").equals(emp)) continue;
            if (record.get("ATTENDANCE_DATE").equals(today)) day = record;
            else if (record.get("OUT_TIME").isEmpty()) record.put("OUT_TIME", "23:59");
        }
        if (day == null) {
            day = new LinkedHashMap<>();
            day.put("EMP_CODE", emp);
            day.put("ATTENDANCE_DATE", today);
            day.put("IN_TIME", now);
            day.put("OUT_TIME", "");
            attendance.add(day);
            return result(true, "Punch In Successfully");
        }
        if (day.get("OUT_TIME").isEmpty()) {
            day.put("OUT_TIME", now);
            return result(true, "Punch Out Successfully");
        }
        day.put("OUT_TIME", "");
        return result(true, "Punch In Successfully");
    }

    private JSONObject attendanceList(Map<String, String> p) throws JSONException {
        List<Map<String, String>> days = new ArrayList<>();
        for (Map<String, String> record : attendance) {
            if (record.get("EMP_CODE").equals(v(p, "EmpCode"))) days.add(record);
        }
        days.sort(Comparator.comparing((Map<String, String> r) -> parseDate(r.get("ATTENDANCE_DATE"))).reversed());
        JSONArray data = new JSONArray();
        for (Map<String, String> record : days) data.put(row(record, "ATTENDANCE_DATE", "IN_TIME", "OUT_TIME"));
        return rows(data);
    }

    /** One record per employee and travel date, replaced by every upload. */
    private JSONObject travelInUpDe(Map<String, String> p, Map<String, String> session) throws JSONException {
        String emp = v(p, "EmpCode").isEmpty() ? session.get("EMP_CODE") : v(p, "EmpCode");
        LocalDate date = parseDate(v(p, "TravelDate"));
        if (date == null) return result(false, "Travel date is required");
        double km;
        try {
            km = Double.parseDouble(v(p, "Kilometers").replace(',', '.'));
        } catch (NumberFormatException e) {
            km = 0;
        }
        Map<String, String> record = null;
        for (Map<String, String> r : travel) {
            if (r.get("EMP_CODE").equals(emp) && r.get("TRAVEL_DATE").equals(date.format(DATE))) record = r;
        }
        if (record == null) {
            record = new LinkedHashMap<>();
            record.put("EMP_CODE", emp);
            record.put("TRAVEL_DATE", date.format(DATE));
            travel.add(record);
        }
        record.put("KILOMETERS", String.format(Locale.ROOT, "%.2f", km));
        record.put("LOCATION", v(p, "Location").isEmpty() ? "[]" : v(p, "Location"));
        return result(true, "Travel saved successfully");
    }

    private JSONObject travelList(Map<String, String> p) throws JSONException {
        List<Map<String, String>> days = new ArrayList<>();
        for (Map<String, String> r : travel) {
            if (r.get("EMP_CODE").equals(v(p, "EmpCode")) && inRange(r.get("TRAVEL_DATE"), v(p, "FromDate"), v(p, "ToDate"))) days.add(r);
        }
        days.sort(Comparator.comparing((Map<String, String> r) -> parseDate(r.get("TRAVEL_DATE"))).reversed());
        JSONArray data = new JSONArray();
        for (Map<String, String> r : days) data.put(row(r, "LOCATION", "KILOMETERS", "TRAVEL_DATE"));
        return rows(data);
    }

    /** One feedback per token and customer; a new one replaces the old. */
    private JSONObject addFeedback(Map<String, String> p) throws JSONException {
        Map<String, String> t = find(tokens, "TOKEN_ID", v(p, "TokenID"));
        if (t == null || !t.get("PARTY_CODE").equals(v(p, "CustomerCode"))) return result(false, "Token not found");
        if (!Arrays.asList("1", "2", "3", "4", "5").contains(v(p, "FeedbackRating"))) return result(false, "Please give a rating from 1 to 5");
        feedback.removeIf(f -> f.get("TOKEN_ID").equals(t.get("TOKEN_ID")) && f.get("CUSTOMER_CODE").equals(v(p, "CustomerCode")));
        Map<String, String> f = new LinkedHashMap<>();
        f.put("TOKEN_ID", t.get("TOKEN_ID"));
        f.put("CUSTOMER_CODE", v(p, "CustomerCode"));
        f.put("RATING", v(p, "FeedbackRating"));
        f.put("COMMENT", v(p, "FeedBackComment"));
        feedback.add(f);
        return result(true, "Feedback saved");
    }
}
