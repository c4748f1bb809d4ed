/*
 * Lists enterprise search results, one company name per row, using the bean's full name and
 * falling back to its email when the full name is empty.
 */
package com.solnorix.etc.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnorix.etc.model.entities.NewEnterpriseBean;
import com.solnorix.phantom.plugin.etcmanager.R;

import java.util.ArrayList;

public class EnterpriseSearchAdapter extends BaseListAdapter<NewEnterpriseBean> {


    public EnterpriseSearchAdapter(Context context, ArrayList<NewEnterpriseBean> objects) {
        super(context, objects);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            // Passing the parent with attachToRoot false keeps the row's layout parameters without
            // attaching it, since the list view adds the returned row itself.
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_enterprise_search_result, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        NewEnterpriseBean search = items.get(position);
        if (search != null) {
            // A null bean sets no text. For example, an empty fullName with an email shows the
            // email, and when both are set the full name is shown.
            if (TextUtils.isEmpty(search.fullName)) {
                viewHolder.nameText.setText(search.email);
            } else {
                viewHolder.nameText.setText(search.fullName);
            }
        }
        return convertView;
    }

    static class ViewHolder {
        TextView nameText;

        ViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.tv_company_name);
        }
    }

}
