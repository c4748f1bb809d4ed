// Stand-in for the maker's dialog library ListItemClickListener: an item click of a list dialog,
// taken under either of its two method names.
package com.solnorix.common.dialog;

import android.view.View;
import android.widget.AdapterView;

public abstract class ListItemClickListener implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onItemClicked(parent, view, position, id);
    }

    public void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
    }
}
