/*
 * Lists the strings passed in the "data" extra under the title given in "title", and on a tap
 * returns the chosen string to the caller under result code 1000 and closes.
 */
package com.solnorix.etc.activity.common;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solnorix.etc.adapter.SelectorAdapter;
import com.solnorix.etc.open.OpenCardUserInfoActivity;
import com.solnorix.phantom.plugin.etcmanager.R;

import java.util.ArrayList;
import java.util.List;

public class SelectorActivity extends BaseActivity {

    ListView listView;

    private ArrayList<String> dataList;

    @Override
    protected int getPageTitle() {
        // No title resource; the title text is taken from the intent in bindViews instead.
        return 0;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_selector;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        listView = (ListView) findViewById(R.id.lv_data);
        titleBar.setTitleText(getIntent().getStringExtra("title"));
        // The extra is copied into a new list, and a missing extra makes the copy constructor
        // throw.
        dataList = new ArrayList<>((List<String>) getIntent().getSerializableExtra("data")); // callers put a Serializable list
        listView.setAdapter(new SelectorAdapter(activity, dataList));
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes dataList directly, which works because the adapter was
                // built from that same list.
                String data = dataList.get(position);
                // This intent only carries the result through setResult and is never started.
                Intent intent = new Intent(activity, OpenCardUserInfoActivity.class);
                intent.putExtra("data", data);
                setResult(1000, intent);
                finish();
            }
        });
    }
}
