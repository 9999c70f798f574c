package com.bw.sinsimliberty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.Backend;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The backend stand-in's own rules that the screens rest on. */
public class BackendRulesTest {

    private final Backend backend = new Backend();

    private JSONObject call(String endpoint, boolean get, String token, String... pairs) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("TokenNo", token);
        for (int i = 0; i < pairs.length; i += 2) params.put(pairs[i], pairs[i + 1]);
        return backend.handle(endpoint, params, get);
    }

    private String login(String user, String password) throws Exception {
        return call("CheckLogin", true, "", "UserName", user, "Password", password, "CompCode", "").getString("TOKEN_NO");
    }

    private static List<String> ids(JSONObject answer) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray data = answer.getJSONArray("Data");
        for (int i = 0; i < data.length(); i++) ids.add(data.getJSONObject(i).getString("TOKEN_ID"));
        return ids;
    }

    private static String returnId(JSONObject answer) throws Exception {
        return answer.getJSONArray("Data").getJSONObject(0).getString("P_RETURN_ID");
    }

    private Map<String, String> token(String id) {
        for (Map<String, String> t : backend.tokens) if (t.get("TOKEN_ID").equals(id)) return t;
        return null;
    }

    @Test
    public void tokenListFiltersShapesAndPages() throws Exception {
        assertEquals("Unauthorised", call("TokenMasList", true, "forged").getString("Message"));
        String opr = login("opr", "opr123");
        assertEquals(opr, login("opr", "opr123"));

        assertEquals(List.of("5", "2", "1"), ids(call("TokenMasList", true, opr, "Status", "In progress, new")));
        assertEquals(List.of("8", "7"), ids(call("TokenMasList", true, opr, "CustomerCode", "P01", "Status", "COMPLETED")));
        // Token dates by calendar day, both ends inclusive, in the forms the screens send.
        assertEquals(List.of("7", "6", "5"), ids(call("TokenMasList", true, opr, "FromTokenDate", "01-12-2026 00:00", "ToTokenDate", "06-12-2026 00:00")));
        assertEquals(List.of("6", "5", "4"), ids(call("TokenMasList", false, opr, "FromTokenDate", "05-Dec-2026", "ToTokenDate", "07-Dec-2026")));
        assertEquals(List.of("3", "2", "1"), ids(call("TokenMasList", true, opr, "FromCreatedDate", "08-12-2026 00:00", "ToCreatedDate", "10-12-2026 00:00", "RaisedBy", "3")));

        JSONObject got = call("TokenMasList", true, opr, "TokenID", "1").getJSONArray("Data").getJSONObject(0);
        JSONObject posted = call("TokenMasList", false, opr, "TokenID", "1").getJSONArray("Data").getJSONObject(0);
        assertEquals("10-Dec-2026+10:00 AM", got.getString("TOKEN_DATE"));
        assertEquals("10-Dec-2026", posted.getString("TOKEN_DATE"));
        assertEquals("Asha Traders", got.getString("PARTYNAME"));
        assertEquals("Asha Traders", posted.getString("PARTY_NAME"));
        assertTrue(posted.isNull("ASSIGN_DATE") && got.isNull("SOLVED_DATE"));

        for (int i = 0; i < 25; i++) {
            call("TokenMasInUpDe", false, opr, "TransType", "I", "CustomerCode", "P02", "TokenDate", "14-Dec-2026", "TokenTime", "10:00", "Reason", "r" + i);
        }
        JSONObject page1 = call("TokenMasList", false, opr, "Status", "NEW", "PageNo", "1");
        JSONObject page2 = call("TokenMasList", false, opr, "Status", "NEW", "PageNo", "2");
        assertEquals(27, page1.getInt("TOT_RECORD"));
        assertEquals(20, page1.getJSONArray("Data").length());
        assertEquals(List.of("2", "1"), ids(page2).subList(5, 7));
        assertEquals(27, call("TokenMasList", false, opr, "Status", "NEW", "PageNo", "").getJSONArray("Data").length());
    }

    @Test
    public void tokenUpdatesFollowTheTokenLife() throws Exception {
        String opr = login("opr", "opr123");
        JSONObject added = call("TokenMasInUpDe", false, opr, "TransType", "I", "CustomerCode", "P03", "TokenDate", "20-Dec-2026",
                "TokenTime", "14:30", "Reason", "No water", "Charge", "300", "Emergency", "1", "AssignedTo", "", "MobileNo", "9811111111");
        Map<String, String> t = token("10");
        assertEquals("1", returnId(added));
        assertEquals("NEW|S|true|02:30 PM|3|9811111111", String.join("|", t.get("STATUS"), t.get("TOKEN_TYPE"), t.get("EMERGENCY"), t.get("TOKEN_TIME"), t.get("RAISED_BY"), t.get("PARTY_MOBILE")));
        assertEquals("0", returnId(call("TokenMasInUpDe", false, opr, "TransType", "U", "TokenID", "")));

        // An engineer takes the NEW token; nobody can take it twice.
        String ravi = login("ravi", "ravi123");
        assertEquals("1", returnId(call("TokenMasInUpDe", false, ravi, "TransType", "U", "TokenID", "10", "AssignedTo", "E01", "AssignedDate", "15-12-2026 09:05", "Status", "WAITING")));
        assertEquals("WAITING|E01|15-Dec-2026|09:05", String.join("|", t.get("STATUS"), t.get("EMP_CODE"), t.get("ASSIGN_DATE"), t.get("ASSIGN_TIME")));
        assertEquals("0", returnId(call("TokenMasInUpDe", false, opr, "TransType", "U", "TokenID", "10", "AssignedTo", "E02", "Status", "")));

        // Ravi already works token 5, so starting another is refused until 5 is on hold.
        assertEquals("0", returnId(call("TokenMasInUpDe", false, ravi, "TransType", "U", "TokenID", "10", "AssignedTo", "E01", "Status", "IN PROGRESS")));
        assertEquals("1", returnId(call("TokenMasInUpDe", false, ravi, "TransType", "U", "TokenID", "5", "AssignedTo", "E01", "Status", "HOLD", "Reason", "Part awaited")));
        assertEquals("HOLD|Part awaited", token("5").get("STATUS") + "|" + token("5").get("REASON"));
        assertEquals("1", returnId(call("TokenMasInUpDe", false, ravi, "TransType", "U", "TokenID", "10", "AssignedTo", "E01", "Status", "IN PROGRESS")));
        assertEquals("0", returnId(call("TokenMasInUpDe", false, ravi, "TransType", "U", "TokenID", "3", "Status", "COMPLETED")));

        // Cancel puts it back to NEW and unassigned; complete keeps charge, solve time and the party's location.
        assertEquals("1", returnId(call("TokenMasInUpDe", false, ravi, "TransType", "U", "TokenID", "10", "AssignedTo", "", "Status", "NEW", "Reason", "Customer away")));
        assertEquals("NEW||", t.get("STATUS") + "|" + t.get("EMP_CODE") + "|" + t.get("ASSIGN_DATE"));
        call("TokenMasInUpDe", false, ravi, "TransType", "U", "TokenID", "5", "AssignedTo", "E01", "Status", "IN PROGRESS");
        assertEquals("1", returnId(call("TokenMasInUpDe", false, ravi, "TransType", "U", "TokenID", "5", "AssignedTo", "E01", "Status", "COMPLETED",
                "SolvedDate", "15-Dec-2026", "SolvedTime", "16:20", "Charge", "450", "CustomerCode", "P03", "Location", "21.17, 72.83", "EncodedImage", "iVBO\nRw0K")));
        Map<String, String> done = token("5");
        assertEquals("COMPLETED|15-Dec-2026|16:20|450|iVBORw0K", String.join("|", done.get("STATUS"), done.get("SOLVE_DATE"), done.get("SOLVE_TIME"), done.get("CHARGE"), done.get("SIGNATURE")));
        assertEquals("21.17, 72.83", backend.parties.get(2).get("LOCATION"));

        assertEquals("1", returnId(call("TokenMasInUpDe", false, opr, "TransType", "D", "TokenID", "10")));
        assertEquals(null, token("10"));
    }

    @Test
    public void attendanceTogglesPerEmployeeAndDayAndTravelIsReplaced() throws Exception {
        String ravi = login("ravi", "ravi123");
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH));
        Map<String, String> stale = new HashMap<>(Map.of("EMP_CODE", "E01", "ATTENDANCE_DATE", "01-Dec-2026", "IN_TIME", "09:00", "OUT_TIME", ""));
        backend.attendance.add(stale);

        assertEquals("Punch In Successfully", call("AttendanceInUpDe", false, ravi, "EmpCode", "E01").getString("Message"));
        assertEquals("23:59", stale.get("OUT_TIME"));
        assertEquals("Punch Out Successfully", call("AttendanceInUpDe", false, ravi, "EmpCode", "E01").getString("Message"));
        JSONObject days = call("EmpAttendanceList", false, ravi, "EmpCode", "E01");
        assertEquals(today, days.getJSONArray("Data").getJSONObject(0).getString("ATTENDANCE_DATE"));
        assertFalse(days.getJSONArray("Data").getJSONObject(0).getString("OUT_TIME").isEmpty());
        assertEquals(2, days.getJSONArray("Data").length());
        assertEquals("Punch In Successfully", call("AttendanceInUpDe", false, ravi, "EmpCode", "E01").getString("Message"));
        assertEquals("", call("EmpAttendanceList", false, ravi, "EmpCode", "E01").getJSONArray("Data").getJSONObject(0).getString("OUT_TIME"));

        call("TravelMasInUpDe", false, ravi, "EmpCode", "E01", "TravelDate", "14-Dec-2026", "Kilometers", "3,50", "Location", "[1]");
        call("TravelMasInUpDe", false, ravi, "EmpCode", "E01", "TravelDate", "14-Dec-2026", "Kilometers", "7.25", "Location", "[1,2]");
        call("TravelMasInUpDe", false, ravi, "EmpCode", "E01", "TravelDate", "10-Dec-2026", "Kilometers", "1", "Location", "[3]");
        JSONArray travel = call("EmpTravelList", false, ravi, "EmpCode", "E01", "FromDate", "12-Dec-2026", "ToDate", "14-Dec-2026").getJSONArray("Data");
        assertEquals(1, travel.length());
        assertEquals("7.25|[1,2]", travel.getJSONObject(0).getString("KILOMETERS") + "|" + travel.getJSONObject(0).getString("LOCATION"));
    }
}
