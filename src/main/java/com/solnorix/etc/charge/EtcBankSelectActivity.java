/*
 * Lets the user pick a bank name from the string array R.array.bank and returns it to the caller.
 * A tap on a row finishes with RESULT_OK and the name in the extra "bank". The title bar's back
 * button and the system back finish without setting a new result, so the caller receives the
 * RESULT_CANCELED set in bindViews.
 */
package com.solnorix.etc.charge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;

import java.util.ArrayList;
import java.util.Collections;

public class EtcBankSelectActivity extends BaseActivity {
    public static final String TAG = EtcBankSelectActivity.class.getSimpleName();
    ListView bankListView;
    private BankCardTextAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getPageTitle() {
        return R.string.bank_select;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_select_bank;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        bankListView = (ListView) findViewById(R.id.lv_bank);
        // Set before any choice is made, so every exit other than a row tap reports cancellation.
        setResult(RESULT_CANCELED);
        ArrayList<String> arrayList = new ArrayList<>();
        // Copies the resource array into a list for the adapter.
        Collections.addAll(arrayList, getResources().getStringArray(R.array.bank));
        adapter = new BankCardTextAdapter(this, arrayList);
        bankListView.setAdapter(adapter);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        bankListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (adapter != null) {
                    // The cast relies on the adapter holding the Strings built from the bank array
                    // above.
                    @SuppressWarnings("unchecked") String bankName = (String) (adapter.getItem(i));
                    if (bankName != null) {
                        // A null item is ignored and the screen stays open.
                        returnBank(bankName);
                    }
                }
            }
        });
        titleBar.setOnBtnClickListener(new BaseTitleBar.ButtonClickListener() {
            @Override
            public void onLeftBtnClick(View view) {
                finish();
            }

            @Override
            public void onRightBtnClick(View view) {

            }
        });
    }

    private void returnBank(String bankName) {
        if (bankName != null) {
            Intent intent = new Intent();
            intent.putExtra("bank", bankName);

            // The result must be set before finish for the caller to receive the chosen bank.
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Finishing here keeps the RESULT_CANCELED set earlier.
        closePage();
    }

    private void closePage() {
        this.finish();
    }
}
