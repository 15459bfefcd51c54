/*
 * Lists Memory entries as rows of a round head image and a name, keeping the row's views in a
 * ViewHolder stored as the row tag so recycled rows skip the lookups. The GridView given at
 * construction is passed to every image call.
 */
package com.bratalix.mobile.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.bratalix.mobile.R;
import com.bratalix.mobile.data.Memory;
import com.bratalix.mobile.util.Utils;
import com.bratalix.mobile.view.SerachRoundAngleImageView;

import java.util.List;

public class SearchContactListAdapter extends ArrayAdapter<Memory> {
    private Context context;
    private GridView teacherGridView;

    public SearchContactListAdapter(Context context, List<Memory> objects, GridView gv) {
        super(context, 0, objects);
        this.context = context;
        this.teacherGridView = gv;
    }

    public class ViewHolder {
        public SerachRoundAngleImageView head;
        public TextView user;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHoler;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.search_contact_head_item_view, null);
            viewHoler = new ViewHolder();
            viewHoler.head = (SerachRoundAngleImageView) convertView.findViewById(R.id.ivContactListItem);
            viewHoler.user = (TextView) convertView.findViewById(R.id.tvContactListItem);
            convertView.setTag(viewHoler);
        } else {
            viewHoler = (ViewHolder) convertView.getTag();
        }

        Memory memory = getItem(position);
        // Both branches pass the default head for the member's sex; only a non-empty file key is
        // set as the head's tag and passed along with this adapter, otherwise both key and adapter
        // are given as null.
        if (!TextUtils.isEmpty(memory.fileKey)) {
            viewHoler.head.setTag(memory.fileKey);
            viewHoler.head.setImageUrl(memory.fileKey, Utils.getDefaultHead(context, memory.sex), this, teacherGridView);
        } else {
           viewHoler.head.setImageUrl(null, Utils.getDefaultHead(context, memory.sex), null, teacherGridView);
        }

        viewHoler.user.setText(memory.name);
        return convertView;
    }

}
