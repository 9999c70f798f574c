/*
 * Robolectric tests that drive the operator's side of the app through its screens. They cover the
 * home tiles, the token form with its customer, product and engineer pickers, and token assignment
 * from both the list and the detail screen. They also cover deletion, the filtered report, today's
 * list and the engineer-wise view. Every test signs in as the operator, clicks views, confirms
 * dialogs and waits for background loads. It then checks both the screen and the records in the
 * shared backend, whose fixture starts with nine tokens. Some tests hold the backend's lock to
 * control when a load can answer, or restart an ActivityController to force a screen to reload.
 */
package com.bw.sinsimliberty;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bw.sinsimliberty.Utils.Const;
import com.bw.sinsimliberty.Utils.Pref;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OperatorTest extends AppTestBase {

    /**
     * Launches the token form and waits until the service, product and employee lists have all
     * loaded. arrayService is null before its first load, so it is tested for null before isEmpty.
     */
    private EmpAddTokenActivity openForm(Intent intent) {
        EmpAddTokenActivity form = launch(EmpAddTokenActivity.class, intent);
        waitFor(() -> form.arrayService != null && !form.arrayService.isEmpty() && !form.arrayProducts.isEmpty() && !form.arrayEmployee.isEmpty());
        return form;
    }

    /**
     * Clicking a picker field opens a list dialog, and the item is then chosen by its text in that
     * newest dialog.
     */
    private static void choose(EmpAddTokenActivity form, int field, String item) {
        form.findViewById(field).performClick();
        pick(latestDialog(), R.id.listView, item);
    }

    private static void set(EmpAddTokenActivity form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    @Test
    public void homeTilesOpenTheirScreens() {
        signIn("opr", "opr123");
        EmpHomeActivity home = launch(EmpHomeActivity.class);
        // Tiles and expected results pair by index. The title extra tells the shared category
        // screen which status to show, and it is null for every other screen.
        int[] tiles = {R.id.imgNew, R.id.imgHold, R.id.imgWaiting, R.id.imgCompleted, R.id.imgReport, R.id.imgUser};
        String[] expected = {".EmpAddTokenActivity null", ".EnginEmpCatActivity HOLD", ".EnginEmpCatActivity WAITING",
                ".EnginEmpCatActivity COMPLETED", ".EmpReportActivity null", ".EnginListActivity null"};
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(expected[i], next.getComponent().getShortClassName() + " " + next.getStringExtra("title"));
        }
    }

    @Test
    public void raisingATokenStoresItForTheChosenCustomerProductAndEngineer() {
        signIn("opr", "opr123");
        EmpAddTokenActivity form = openForm(new Intent(app, EmpAddTokenActivity.class));
        // Choosing a customer fills in the mobile number and address from the stored party, which
        // the next two asserts check.
        choose(form, R.id.etName, "Asha Traders");
        assertEquals("9800000001", text(form, R.id.etMobile));
        assertEquals("12 Market Road Navrangpura Ahmedabad", text(form, R.id.etAddress));
        form.findViewById(R.id.etProducts).performClick();
        // The product dialog offers three entries before one is picked.
        assertEquals(3, ((ListView) latestDialog().findViewById(R.id.listView)).getAdapter().getCount());
        pick(latestDialog(), R.id.listView, "PUMPS");
        choose(form, R.id.etService, "WATER PUMP 1HP");
        choose(form, R.id.etEmployee, "Ravi Kumar");
        set(form, R.id.etCmplnMessage, "Leaking seal");
        Spinner time = form.findViewById(R.id.spTime);
        // Only times still ahead today are offered: it is about noon.
        assertEquals("12:00 PM", time.getAdapter().getItem(1));
        // Index 1 holds 12:00 PM, so index 2 is the next slot, which is stored below as 12:30 PM.
        time.setSelection(2);

        // Saving first asks for confirmation. clickYes answers it and the store then runs in the
        // background, hence the wait for the success message.
        form.findViewById(R.id.btnComplain).performClick();
        assertEquals("Are you sure you want to add this Token ?", latestMessage());
        clickYes();
        waitFor(() -> latestMessage().equals("Token 10 added successfully"));
        // The fixture holds nine tokens, so the new one gets number 10. It is stored as WAITING
        // with the chosen engineer's code and today's date.
        Map<String, String> t = token("10");
        assertEquals("WAITING|P01|PR01|E01|12:30 PM|Leaking seal|" + today("dd-MMM-yyyy"), String.join("|", t.get("STATUS"),
                t.get("PARTY_CODE"), t.get("PRODUCT_CODE"), t.get("EMP_CODE"), t.get("TOKEN_TIME"), t.get("REASON"), t.get("TOKEN_DATE")));
        // A successful save clears the form.
        assertEquals("", text(form, R.id.etName));
    }

    @Test
    public void theTokenFormRefusesEachMissingField() {
        signIn("opr", "opr123");
        EmpAddTokenActivity form = openForm(new Intent(app, EmpAddTokenActivity.class));
        // Each click stops at the first field still missing, so the messages follow form order:
        // name, phone, service, comment, then date before time.
        form.findViewById(R.id.btnComplain).performClick();
        assertEquals("Please enter full name", latestMessage());
        choose(form, R.id.etName, "Bharat Industries");
        set(form, R.id.etMobile, "98000");
        // Five digits fail the phone check, and ten digits pass it.
        form.findViewById(R.id.btnComplain).performClick();
        assertEquals("Please enter valid phone number", latestMessage());
        set(form, R.id.etMobile, "9800000002");
        form.findViewById(R.id.btnComplain).performClick();
        assertEquals("Please select service", latestMessage());
        choose(form, R.id.etService, "MOTOR 2HP");
        form.findViewById(R.id.btnComplain).performClick();
        assertEquals("Please enter customer comment", latestMessage());
        set(form, R.id.etCmplnMessage, "Noise");
        form.findViewById(R.id.btnComplain).performClick();
        assertEquals("Please select time", latestMessage());
        set(form, R.id.etDate, "");
        form.findViewById(R.id.btnComplain).performClick();
        assertEquals("Please enter date", latestMessage());
        // No refused attempt reached the backend, so the fixture's nine tokens are unchanged.
        assertEquals(9, backend.tokens.size());
    }

    @Test
    public void addingAProductStoresItAndReplacesTheProductList() {
        signIn("opr", "opr123");
        EmpAddTokenActivity form = openForm(new Intent(app, EmpAddTokenActivity.class));
        form.findViewById(R.id.tvAddProd).performClick();
        Dialog dialog = latestDialog();
        // An empty name is refused with a toast, and the dialog stays open.
        dialog.findViewById(R.id.btnAdd).performClick();
        assertEquals("Please Add Product Name", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.etProdName)).setText("Valve kit");
        dialog.findViewById(R.id.btnAdd).performClick();
        // A successful add closes the dialog once the store answers, then replaces the service
        // list. The list grows to five and holds the new name upper-cased.
        waitFor(() -> !dialog.isShowing());
        assertTrue(form.arrayService.contains("VALVE KIT"));
        assertEquals(5, form.arrayService.size());
        choose(form, R.id.etService, "VALVE KIT");
        // Choosing the new entry sets productCode to the code the backend assigned, PR06.
        assertEquals("PR06", form.productCode);
    }

    @Test
    public void aNewCustomerIsStoredAndCanBePickedOnTheForm() {
        signIn("opr", "opr123");
        // A controller is kept so that the same form can be restarted after the customer screen
        // finishes, as returning to it would do.
        ActivityController<EmpAddTokenActivity> controller = Robolectric.buildActivity(EmpAddTokenActivity.class).setup();
        EmpAddTokenActivity form = controller.get();
        // Three customers load before any is added.
        waitFor(() -> form.arrayUser != null && form.arrayUser.size() == 3);
        form.findViewById(R.id.tvAddParty).performClick();
        // The add-customer screen is launched from the intent the form started, so it gets
        // whatever extras the form passed.
        AddPartyActivity add = launch(AddPartyActivity.class, shadowOf(form).getNextStartedActivity());

        add.findViewById(R.id.btnSave).performClick();
        assertEquals("Please enter full name", latestMessage());
        ((EditText) add.findViewById(R.id.etName)).setText("Asha Traders");
        ((EditText) add.findViewById(R.id.etMobile)).setText("12345");
        add.findViewById(R.id.btnSave).performClick();
        assertEquals("Please enter valid phone number", latestMessage());
        ((EditText) add.findViewById(R.id.etMobile)).setText("9800000044");
        add.findViewById(R.id.btnSave).performClick();
        // A duplicate name is refused only after the backend answers, which is why this message
        // needs a wait while the earlier ones do not.
        waitFor(() -> latestMessage().equals("Customer Asha Traders already exists"));
        ((EditText) add.findViewById(R.id.etName)).setText("Delta Dairy");
        ((EditText) add.findViewById(R.id.etAdd1)).setText("Dairy Road");
        add.findViewById(R.id.btnSave).performClick();
        // Saving a new name finishes the screen. The customer becomes the fourth party, P04, with
        // the mobile number and first address line that were entered.
        waitFor(add::isFinishing);
        assertEquals("P04|9800000044|Dairy Road", backend.parties.get(3).get("PARTY_CODE") + "|" + backend.parties.get(3).get("MOBILE_NO") + "|" + backend.parties.get(3).get("ADD_1"));

        // Cycling the controller through restart makes the form reload its lists, which is how the
        // new customer reaches the picker.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> form.arrayUser.contains("Delta Dairy") && form.arrayService.size() == 4);
        choose(form, R.id.etName, "Delta Dairy");
        assertEquals("9800000044", text(form, R.id.etMobile));
    }

    @Test
    public void anEditChangesTheTokenItWasOpenedWith() throws Exception {
        signIn("opr", "opr123");
        // Edit mode takes the token's row from the hm extra; listRow builds the row for token 1.
        Intent edit = new Intent(app, EmpAddTokenActivity.class).putExtra("edit", true).putExtra("hm", listRow("1", true));
        EmpAddTokenActivity form = openForm(edit);
        // The form is prefilled from that row, with the date shown as dd-MM-yyyy and the matching
        // time slot selected.
        assertEquals("Edit Token|Asha Traders|10-12-2026|10:00 AM", text(form, R.id.tvTitle) + "|" + text(form, R.id.etName) + "|"
                + text(form, R.id.etDate) + "|" + ((Spinner) form.findViewById(R.id.spTime)).getSelectedItem());
        set(form, R.id.etCmplnMessage, "Pump not starting after rain");
        set(form, R.id.etSrlNumber, "SN-111");
        form.findViewById(R.id.btnComplain).performClick();
        assertEquals("Are you sure you want to update this Token ?", latestMessage());
        clickYes();
        waitFor(() -> latestMessage().equals("Token 1 updated successfully"));
        // An update rewrites the comment and serial number in place, keeps the status NEW and adds
        // no token.
        assertEquals("Pump not starting after rain|SN-111|NEW", token("1").get("CUSTOMER_COMMENT") + "|" + token("1").get("SERIAL_NO") + "|" + token("1").get("STATUS"));
        assertEquals(9, backend.tokens.size());
    }

    @Test
    public void theOperatorAssignsANewTokenFromTheList() {
        signIn("opr", "opr123");
        // The WAITING list shows a tab bar. Tapping its NEW tab reloads the list, so the test
        // waits for the refresh spinner to stop and then for the rows.
        EnginEmpCatActivity list = launch(EnginEmpCatActivity.class, new Intent(app, EnginEmpCatActivity.class).putExtra("title", "WAITING"));
        RecyclerView rows = list.findViewById(R.id.rvList);
        waitForRows(rows, 2);
        assertEquals(View.VISIBLE, list.findViewById(R.id.llTab).getVisibility());
        list.findViewById(R.id.tvNew).performClick();
        SwipeRefreshLayout refresh = list.findViewById(R.id.srlView);
        waitFor(() -> !refresh.isRefreshing());
        waitForRows(rows, 2);
        // A NEW row offers assignment, and the engineer dialog refuses OK until an engineer is
        // picked.
        assertEquals("Take Assign to Engineer", text(row(rows, 0), R.id.btnTakeAssign));
        row(rows, 0).findViewById(R.id.btnTakeAssign).performClick();
        Dialog picker = latestDialog();
        picker.findViewById(R.id.btnOk).performClick();
        assertEquals("Please select Engineer", ShadowToast.getTextOfLatestToast());
        pick(picker, R.id.lvEngin, "Suresh Patel");
        picker.findViewById(R.id.btnOk).performClick();
        // Confirming the assignment moves token 2 to WAITING under E02, and the reloaded NEW list
        // keeps only token 1.
        clickYes();
        waitFor(() -> latestMessage().equals("Token Assign Successfully !"));
        assertEquals("WAITING|E02", token("2").get("STATUS") + "|" + token("2").get("EMP_CODE"));
        waitForRows(rows, 1);
        assertEquals("1", text(row(rows, 0), R.id.tvTokenNo));
    }

    @Test
    public void aTabChosenWhileTheListLoadsShowsOnlyThatTabsTokens() {
        signIn("opr", "opr123");
        EnginEmpCatActivity list;
        // Holding the backend's monitor while launching and tapping the tab is meant to keep the
        // WAITING load from answering first. The list must then show only the NEW tokens, 2 then
        // 1.
        synchronized (backend) {
            list = launch(EnginEmpCatActivity.class, new Intent(app, EnginEmpCatActivity.class).putExtra("title", "WAITING"));
            list.findViewById(R.id.tvNew).performClick();
        }
        SwipeRefreshLayout refresh = list.findViewById(R.id.srlView);
        waitFor(() -> !refresh.isRefreshing());
        RecyclerView rows = list.findViewById(R.id.rvList);
        waitForRows(rows, 2);
        assertEquals("2|1", text(row(rows, 0), R.id.tvTokenNo) + "|" + text(row(rows, 1), R.id.tvTokenNo));
    }

    @Test
    public void leavingAListWhileItLoadsDropsItsAnswer() throws Exception {
        signIn("opr", "opr123");
        // Each list screen is launched and left by Back while the backend is held, so its request
        // is still pending when the screen closes.
        for (Class<? extends Activity> type : List.of(EnginListActivity.class, EnginEmpCatActivity.class, PartyListActivity.class)) {
            Activity screen;
            synchronized (backend) {
                screen = launch(type, new Intent(app, type).putExtra("title", "NEW"));
                screen.onBackPressed();
            }
            // The sleep lets the pending answer arrive once the lock is released, and idling the
            // main looper runs any callback it posted. The adapter must still be null, showing
            // that the answer was dropped.
            Thread.sleep(500);
            shadowOf(getMainLooper()).idle();
            assertNull(type.getSimpleName(), ((RecyclerView) screen.findViewById(R.id.rvList)).getAdapter());
        }
    }

    @Test
    public void theOperatorAssignsFromTheDetailAndTheListReloads() {
        signIn("opr", "opr123");
        // Built through a controller so the list can be restarted after the detail screen
        // finishes.
        ActivityController<EnginEmpCatActivity> controller = Robolectric.buildActivity(EnginEmpCatActivity.class,
                new Intent(app, EnginEmpCatActivity.class).putExtra("title", "NEW")).setup();
        RecyclerView rows = controller.get().findViewById(R.id.rvList);
        waitForRows(rows, 2);
        // Row 1 of the NEW list is token 1, and clicking it opens the detail for that row.
        row(rows, 1).findViewById(R.id.llClick).performClick();
        TaskDetailActivity detail = launch(TaskDetailActivity.class, shadowOf(controller.get()).getNextStartedActivity());
        // The detail loads two engineers to choose from before its assign button is used.
        waitFor(() -> detail.enginArray.size() == 2);
        assertEquals("1|Asha Traders|Take assign to Engineer", text(detail, R.id.tvTokenNo) + "|" + text(detail, R.id.tvName) + "|" + text(detail, R.id.btnStartToken));
        detail.findViewById(R.id.btnStartToken).performClick();
        pick(latestDialog(), R.id.lvEngin, "Ravi Kumar");
        latestDialog().findViewById(R.id.btnOk).performClick();
        // The first clickYes confirms the assignment, and the second dismisses the success dialog,
        // which finishes the detail screen.
        clickYes();
        waitFor(() -> latestMessage().equals("Token Assign Successfully !"));
        clickYes();
        assertTrue(detail.isFinishing());
        assertEquals("WAITING|E01", token("1").get("STATUS") + "|" + token("1").get("EMP_CODE"));

        // Restarting the list reloads it. Token 1 has left NEW, so only token 2 remains.
        controller.pause().stop().restart().start().resume();
        waitForRows(rows, 1);
        assertEquals("2", text(row(rows, 0), R.id.tvTokenNo));
    }

    @Test
    public void theDetailMenuDeletesTheToken() throws Exception {
        signIn("opr", "opr123");
        TaskDetailActivity detail = launch(TaskDetailActivity.class, new Intent(app, TaskDetailActivity.class)
                .putExtra("title", "WAITING").putExtra("hm", listRow("4", false)));
        // For a WAITING token the detail hides the assign button.
        assertEquals(View.GONE, detail.findViewById(R.id.btnStartToken).getVisibility());
        detail.findViewById(R.id.imgMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu's listener is taken from the shadow and called with item 0, the delete entry.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertEquals("Are you sure you want to Delete this Token ?", latestMessage());
        clickYes();
        waitFor(() -> latestMessage().equals("Token 4 deleted successfully"));
        // Deletion removes the token from the backend instead of changing its status.
        assertNull(token("4"));
        clickYes();
        // Dismissing the success dialog leaves a true flag under the TaskDetailActivity key in
        // Pref.
        assertTrue(Pref.getBooleanValue(app, "TaskDetailActivity", false));
    }

    @Test
    public void theReportFiltersByDatesAndStatuses() {
        signIn("opr", "opr123");
        EmpReportActivity report = launch(EmpReportActivity.class);
        ((EditText) report.findViewById(R.id.etFromDate)).setText("01-12-2026");
        ((EditText) report.findViewById(R.id.etToDate)).setText("07-12-2026");
        report.findViewById(R.id.etStatus).performClick();
        Dialog statuses = latestDialog();
        ListView list = statuses.findViewById(R.id.listView);
        // The status dialog offers five statuses.
        assertEquals(5, list.getAdapter().getCount());
        tapItem(statuses, "Waiting");
        tapItem(statuses, "Hold");
        statuses.findViewById(R.id.btnDone).performClick();
        // The chosen statuses are joined with a comma and a space in an order the test does not
        // fix, so either order is accepted.
        assertTrue(text(report, R.id.etStatus).matches("Waiting, Hold|Hold, Waiting"));
        report.findViewById(R.id.btnSearch).performClick();
        RecyclerView rows = report.findViewById(R.id.rvList);
        waitForRows(rows, 2);
        // Within the date range only tokens 6 (HOLD) and 4 match. Token 6 is listed first, and its
        // mobile number is shown with a +91 prefix.
        assertEquals("6|HOLD|Bharat Industries|+91 9800000002", text(row(rows, 0), R.id.tvTokenNo) + "|" + text(row(rows, 0), R.id.tvStatus)
                + "|" + text(row(rows, 0), R.id.tvCustomerName) + "|" + text(row(rows, 0), R.id.tvMobile));
        assertEquals("4", text(row(rows, 1), R.id.tvTokenNo));

        report.findViewById(R.id.etStatus).performClick();
        // Clearing the status filter widens the same date range to four tokens.
        latestDialog().findViewById(R.id.btnClear).performClick();
        assertEquals("", text(report, R.id.etStatus));
        report.findViewById(R.id.btnSearch).performClick();
        waitForRows(rows, 4);
        // The screen's clear button blanks both dates and the status text.
        report.findViewById(R.id.btnClear).performClick();
        assertEquals("||", text(report, R.id.etFromDate) + "|" + text(report, R.id.etToDate) + "|" + text(report, R.id.etStatus));

        ((CheckBox) report.findViewById(R.id.cbHold)).setChecked(true);
        // With the Hold checkbox ticked, the dialog opens with Hold already selected, so Done
        // alone writes Hold.
        report.findViewById(R.id.etStatus).performClick();
        statuses = latestDialog();
        assertEquals(5, ((ListView) statuses.findViewById(R.id.listView)).getAdapter().getCount());
        statuses.findViewById(R.id.btnDone).performClick();
        assertEquals("Hold", text(report, R.id.etStatus));
    }

    @Test
    public void todaysListShowsTheTokensTheOperatorRaisedToday() throws Exception {
        signIn("opr", "opr123");
        EmpTodayTaskActivity todays = launch(EmpTodayTaskActivity.class);
        // No token has been raised today yet, so the screen starts on its no-data view.
        waitFor(() -> todays.findViewById(R.id.llNoData).getVisibility() == View.VISIBLE);
        // The token is raised directly through the handler rather than the form, so a swipe
        // refresh is needed before the screen shows it.
        backend.handle("TokenMasInUpDe", params("TokenNo", pref(Const.loginToken), "TransType", "I", "CustomerCode", "P03",
                "TokenDate", today("dd-MM-yyyy"), "TokenTime", "15:00", "Reason", "Check wiring"), false);
        pullToRefresh(todays.findViewById(R.id.srlView));
        RecyclerView rows = todays.findViewById(R.id.rvList);
        waitForRows(rows, 1);
        assertEquals(View.GONE, todays.findViewById(R.id.llNoData).getVisibility());
        // The token is listed as NEW with number 10, and its 15:00 time is shown as 03:00 PM.
        assertEquals("10|NEW|City Hospital|03:00 PM", text(row(rows, 0), R.id.tvTokenNo) + "|" + text(row(rows, 0), R.id.tvStatus)
                + "|" + text(row(rows, 0), R.id.tvCustomerName) + "|" + text(row(rows, 0), R.id.tvTime));
    }

    @Test
    public void theEngineerListsInProgressPathShowsThatEngineersToken() {
        signIn("opr", "opr123");
        // The IN PROGRESS path lists engineers; the first row is E01's, and its token is 5.
        EnginViseTaskActivity engineers = launch(EnginViseTaskActivity.class, new Intent(app, EnginViseTaskActivity.class).putExtra("title", "IN PROGRESS"));
        RecyclerView rows = engineers.findViewById(R.id.rvList);
        waitForRows(rows, 2);
        assertEquals("Ravi Kumar", text(row(rows, 0), R.id.tvName));
        row(rows, 0).findViewById(R.id.llClick).performClick();
        TaskDetailActivity detail = launch(TaskDetailActivity.class, shadowOf(engineers).getNextStartedActivity());
        // The detail loads the token's data asynchronously, so the test waits for the token number
        // to become 5.
        waitFor(() -> text(detail, R.id.tvTokenNo).equals("5"));
        assertEquals("City Hospital|06-Dec-2026|09:00 AM|06-Dec-2026 09:30|Motor overheating", text(detail, R.id.tvName) + "|" + text(detail, R.id.tvDate)
                + "|" + text(detail, R.id.tvTime) + "|" + text(detail, R.id.tvAssignedDate) + "|" + text(detail, R.id.tvJobDescription));
        // For this token the assign button is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.btnStartToken).getVisibility());
    }
}
