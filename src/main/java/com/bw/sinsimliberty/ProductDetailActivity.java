/*
 * Reads a HashMap with lower-cased keys from the "productmap" extra and fills the title and six
 * text fields from it. Without the extra, the empty map created with the field is kept and every
 * field shows "-".
 */
package com.bw.sinsimliberty;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bw.sinsimliberty.Utils.Const;

import java.util.HashMap;

/**
 * Shows the product row handed in the "productmap" extra: a purchase row of MyPurchaseActivity or
 * a product row of SubProductActivity. A value the row lacks shows "-".
 */
public class ProductDetailActivity extends AppCompatActivity {

    Toolbar toolBar;
    TextView tvProdName, tvProductCode, tvGroupCode, tvInvoiceNo, tvDate, tvQuantity;
    HashMap<String, String> productMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_detail_activity);
        initView();
        setSupportActionBar(toolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent().hasExtra("productmap")) {
            // The cast is unchecked: a value that is not a HashMap throws ClassCastException here,
            // while a HashMap of other types fails only when a value is read.
            productMap = (HashMap<String, String>) getIntent().getSerializableExtra("productmap");
        }
        // The product name is used both as the toolbar title and as the first field.
        setTitle(Const.notNullString(productMap.get("product_name"), "-"));
        tvProdName.setText(Const.notNullString(productMap.get("product_name"), "-"));
        tvProductCode.setText(Const.notNullString(productMap.get("product_code"), "-"));
        tvGroupCode.setText(Const.notNullString(productMap.get("p_group_code"), "-"));
        tvInvoiceNo.setText(Const.notNullString(productMap.get("inv_no"), "-"));
        // Every slash in the date becomes a dash, so "a/b/c" shows as "a-b-c".
        tvDate.setText(Const.notNullString(productMap.get("date"), "-").replaceAll("/", "-"));
        tvQuantity.setText(Const.notNullString(productMap.get("quantity"), "-"));
    }

    private void initView() {
        toolBar = findViewById(R.id.toolBar);
        tvProdName = findViewById(R.id.tvProdName);
        tvProductCode = findViewById(R.id.tvProductCode);
        tvGroupCode = findViewById(R.id.tvGroupCode);
        tvInvoiceNo = findViewById(R.id.tvInvoiceNo);
        tvDate = findViewById(R.id.tvDate);
        tvQuantity = findViewById(R.id.tvQuantity);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
