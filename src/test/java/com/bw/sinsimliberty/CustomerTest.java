/*
 * Drives the customer screens end to end through the test base's sign-in, launch and wait helpers
 * against the in-memory backend. The tests cover the home profile and product-group search, the
 * group-to-product-to-detail path, purchases with pull-to-refresh, and pending and history token
 * lists with feedback. Each test signs in first, because every screen reads the signed-in account.
 * Navigation is followed by taking the intent a click started from the shadow and launching the
 * next activity with it, so extras pass between screens exactly as the app sets them.
 */
package com.bw.sinsimliberty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomerTest extends AppTestBase {

    @Test
    public void homeShowsTheProfileAndSearchesTheProductGroups() {
        signIn("asha", "asha123");
        HomeActivity home = launch(HomeActivity.class);
        RecyclerView list = home.findViewById(R.id.rvList);
        waitForRows(list, 3);
        // The profile fields fill separately from the list, so the test waits for the mobile
        // number before it reads the email.
        waitFor(() -> text(home, R.id.tvMobile).equals("+91 9800000001"));
        assertEquals("asha@example.com", text(home, R.id.tvEmail));
        assertEquals("PUMPS", text(row(list, 0), R.id.tvProdName));

        SearchView search = home.findViewById(R.id.svSearch);
        // "mot" matching the motors group shows the filter matches part of the name regardless of
        // case.
        search.setQuery("mot", false);
        waitForRows(list, 1);
        assertEquals("MOTORS", text(row(list, 0), R.id.tvProdName));
        search.setQuery("pipes", false);
        // A query with no match empties the list and shows the not-found text with the query
        // quoted inside it.
        waitForRows(list, 0);
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvNot).getVisibility());
        assertEquals("No results found for 'pipes'", text(home, R.id.tvNot));
    }

    @Test
    public void aGroupListsItsProductsAndAProductOpensItsDetail() {
        signIn("asha", "asha123");
        HomeActivity home = launch(HomeActivity.class);
        RecyclerView groups = home.findViewById(R.id.rvList);
        waitForRows(groups, 3);
        row(groups, 0).findViewById(R.id.tvProdName).performClick();
        // The intent the group row started is reused so the product screen receives the group the
        // app chose.
        Intent toGroup = shadowOf(home).getNextStartedActivity();

        SubProductActivity products = launch(SubProductActivity.class, toGroup);
        RecyclerView list = products.findViewById(R.id.rvList);
        waitForRows(list, 2);
        assertEquals("SUBMERSIBLE PUMP", text(row(list, 1), R.id.tvProdName));
        row(list, 1).findViewById(R.id.tvProdName).performClick();

        ProductDetailActivity detail = launch(ProductDetailActivity.class, shadowOf(products).getNextStartedActivity());
        assertEquals("SUBMERSIBLE PUMP", text(detail, R.id.tvProdName));
        assertEquals("SUBMERSIBLE PUMP", ((Toolbar) detail.findViewById(R.id.toolBar)).getTitle().toString());
        assertEquals("PR02", text(detail, R.id.tvProductCode));
        assertEquals("G01", text(detail, R.id.tvGroupCode));
        // Opened from a product list there is no invoice, so the detail shows "-" in that field.
        assertEquals("-", text(detail, R.id.tvInvoiceNo));
    }

    @Test
    public void purchasesListTheCustomersOwnAndOpenTheirDetail() throws Exception {
        signIn("asha", "asha123");
        MyPurchaseActivity purchases = launch(MyPurchaseActivity.class);
        RecyclerView list = purchases.findViewById(R.id.rvList);
        waitForRows(list, 2);
        assertEquals("12-10-2026", text(row(list, 0), R.id.tvDate));
        row(list, 0).findViewById(R.id.llClick).performClick();
        ProductDetailActivity detail = launch(ProductDetailActivity.class, shadowOf(purchases).getNextStartedActivity());
        assertEquals("WATER PUMP 1HP|INV-1001|12-10-2026|1", text(detail, R.id.tvProdName) + "|" + text(detail, R.id.tvInvoiceNo)
                + "|" + text(detail, R.id.tvDate) + "|" + text(detail, R.id.tvQuantity));

        // The purchases are copied before clearing so they can be put back; a refresh with none
        // must drop the adapter and show the no-data view, and the next refresh must hide it
        // again.
        List<Map<String, String>> bought = new ArrayList<>(backend.purchases);
        backend.purchases.clear();
        pullToRefresh(purchases.findViewById(R.id.srlView));
        waitFor(() -> list.getAdapter() == null);
        assertEquals(View.VISIBLE, purchases.findViewById(R.id.llNoData).getVisibility());
        backend.purchases.addAll(bought);
        pullToRefresh(purchases.findViewById(R.id.srlView));
        waitForRows(list, 2);
        assertEquals(View.GONE, purchases.findViewById(R.id.llNoData).getVisibility());

        // The admin account sees 3 rows against the customer's 2, so the list depends on the
        // signed-in role.
        signIn("admin", "admin123");
        waitForRows(launch(MyPurchaseActivity.class).findViewById(R.id.rvList), 3);
    }

    @Test
    public void pendingListsTheCustomersOpenTokensWithDateAndTimeApart() {
        signIn("asha", "asha123");
        // Blanking token 1's time checks that the row prints "-" in place of an empty time.
        token("1").put("TOKEN_TIME", "");
        UserStatusActivity pending = launch(UserStatusActivity.class, new Intent(app, UserStatusActivity.class).putExtra("type", "pending"));
        RecyclerView list = pending.findViewById(R.id.rvList);
        waitForRows(list, 2);
        View first = row(list, 0);
        // Token 3 comes before token 1, and its date and time show in separate fields.
        assertEquals("3|WAITING|08-Dec-2026|09:30 AM|Ravi Kumar", text(first, R.id.tvTokenNo) + "|" + text(first, R.id.tvStatus) + "|"
                + text(first, R.id.tvDate) + "|" + text(first, R.id.tvTime) + "|" + text(first, R.id.tvAssignBy));
        assertEquals("1|-", text(row(list, 1), R.id.tvTokenNo) + "|" + text(row(list, 1), R.id.tvTime));
    }

    @Test
    public void historyFiltersByDateAndTakesFeedbackOnlyWithARating() {
        signIn("asha", "asha123");
        UserStatusActivity history = launch(UserStatusActivity.class, new Intent(app, UserStatusActivity.class).putExtra("type", "history"));
        RecyclerView list = history.findViewById(R.id.rvList);
        waitForRows(list, 2);
        assertEquals("06-Nov-2026 10:00", text(row(list, 0), R.id.tvSolveDate));

        ((EditText) history.findViewById(R.id.etFromDate)).setText("20-11-2026");
        history.findViewById(R.id.btnSearch).performClick();
        waitForRows(list, 1);
        assertEquals("7", text(row(list, 0), R.id.tvTokenNo));

        row(list, 0).findViewById(R.id.btnFeedback).performClick();
        Dialog feedback = latestDialog();
        // Pressing OK with no rating must show the toast and store nothing.
        feedback.findViewById(R.id.btnOk).performClick();
        assertEquals("Please fill the Rate", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.feedback.isEmpty());

        ((RatingBar) feedback.findViewById(R.id.rbRating)).setRating(4);
        ((EditText) feedback.findViewById(R.id.etReason)).setText("Quick and tidy");
        feedback.findViewById(R.id.btnOk).performClick();
        waitFor(() -> !feedback.isShowing());
        Map<String, String> stored = backend.feedback.get(0);
        // The stored feedback carries the token, the customer code, the rating as text and the
        // comment.
        assertEquals("7|P01|4|Quick and tidy", stored.get("TOKEN_ID") + "|" + stored.get("CUSTOMER_CODE") + "|" + stored.get("RATING") + "|" + stored.get("COMMENT"));
        assertFalse(feedback.isShowing());
        assertEquals("Feedback Send Successfully !", latestMessage());
        // This dismisses the success message so the next message read belongs to the empty search.
        clickYes();

        ((EditText) history.findViewById(R.id.etFromDate)).setText("25-11-2026");
        ((EditText) history.findViewById(R.id.etToDate)).setText("25-11-2026");
        history.findViewById(R.id.btnSearch).performClick();
        // A range that holds no tokens shows a message and leaves the list without an adapter.
        assertEquals("No Record Found", latestMessage());
        assertNull(list.getAdapter());
    }
}
