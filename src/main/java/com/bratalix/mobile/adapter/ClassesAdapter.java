/*
 * Drives an expandable list of Classes groups. Each group row shows the group's head icon, user
 * text, count and an arrow that points down only when it is expanded and has children. Child rows
 * read their data directly from the group. The group's clazzList is tried first, then its
 * memoryList, and group 0 falls back to its single clazz. setSelected and the two getters only
 * store and report positions for callers; nothing in the drawing code reads them.
 */
package com.bratalix.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratalix.mobile.R;
import com.bratalix.mobile.data.Classes;
import com.bratalix.mobile.data.Contact;
import com.bratalix.mobile.snsp.protocol.SNSP;

import java.util.List;

public class ClassesAdapter extends BaseExpandableListAdapter {
    private List<Classes> mClasses;
    private Context mContext;
    private int mGroupPosition = 0;
    private int mChildPosition = 0;
    private int mGroupP = 0;

    public ClassesAdapter(Context context, List<Classes> categoryList) {
        this.mContext = context;
        this.mClasses = categoryList;
    }

    /**
     * Only records the positions; no redraw is requested.
     */
    public void setSelected(int groupPos, int childPos) {
        this.mGroupPosition = groupPos;
        this.mChildPosition = childPos;
    }

    public int getCurrentGroup() {
        return mGroupPosition;
    }

    public int getCurrentChild() {
        return mChildPosition;
    }

    @Override
    public int getGroupCount() {
        return mClasses.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group's count is used as its child total only when hasChild is set. It must not exceed
        // the size of the group's clazzList or memoryList, or getChildView's get will throw.
        return mClasses.get(groupPosition).hasChild ? mClasses.get(groupPosition).count : 0;
    }

    @Override
    public Classes getGroup(int groupPosition) {
        return mClasses.get(groupPosition);
    }

    @Override
    public Contact getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder viewHoler;
        if (convertView == null) {
            // Group rows and child rows use different layouts but share the ViewHolder class;
            // group rows fill arrow and never left or right.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.classes_item_view, null);
            viewHoler = new ViewHolder();
            viewHoler.head = (ImageView) convertView.findViewById(R.id.ivHead);
            viewHoler.user = (TextView) convertView.findViewById(R.id.tvUser);
            viewHoler.count = (TextView) convertView.findViewById(R.id.tvCount);
            viewHoler.arrow = (ImageView) convertView.findViewById(R.id.ivArrow);
            convertView.setTag(viewHoler);
        } else {
            viewHoler = (ViewHolder) convertView.getTag();
        }

        Classes classes = mClasses.get(groupPosition);

        viewHoler.head.setImageResource(classes.head);
        viewHoler.user.setText(classes.user);
        viewHoler.count.setText(classes.count +"");

        // An expanded group without children has nothing to show, so it keeps the right arrow.
        if (isExpanded && classes.hasChild) {
            viewHoler.arrow.setImageResource(R.drawable.arrow_blue_down);
        } else {
            viewHoler.arrow.setImageResource(R.drawable.arrow_blue_right);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_item_view, null);
            ViewHolder viewHoler = new ViewHolder();
            viewHoler.head = (ImageView) convertView.findViewById(R.id.ivHead);
            viewHoler.user = (TextView) convertView.findViewById(R.id.tvUser);
            viewHoler.count = (TextView) convertView.findViewById(R.id.tvCount);
            viewHoler.left = (TextView) convertView.findViewById(R.id.tvLeftC);
            viewHoler.right = (TextView) convertView.findViewById(R.id.tvRightC);
            convertView.setTag(viewHoler);
        }
        ViewHolder viewHoler = (ViewHolder) convertView.getTag();
        // Icons cycle in threes by position: 0, 3 and 6 get class_one_icon, 1 and 4 get
        // class_two_icon, and 2 and 5 get class_three_icon.
        int p = childPosition % 3;
        if (p == 0) {
            viewHoler.head.setImageResource(R.drawable.class_one_icon);
        } else if (p == 1) {
            viewHoler.head.setImageResource(R.drawable.class_two_icon);
        } else {
            viewHoler.head.setImageResource(R.drawable.class_three_icon);
        }

        // Each branch sets the visibility of count, left and right, because a recycled child row
        // may come from a branch that hid or showed them.
        if (mClasses.get(groupPosition).clazzList != null) {
            SNSP.SNSPClazz clazz = mClasses.get(groupPosition).clazzList.get(childPosition);
            viewHoler.user.setText(clazz.getName());
            viewHoler.count.setVisibility(View.VISIBLE);
            viewHoler.left.setVisibility(View.VISIBLE);
            viewHoler.right.setVisibility(View.VISIBLE);
            viewHoler.count.setText(clazz.getMemberCount()+"");
        }
        else if (mClasses.get(groupPosition).memoryList != null) {
            SNSP.SNSPMemory memory = mClasses.get(groupPosition).memoryList.get(childPosition);
            viewHoler.user.setText(memory.getName());
            viewHoler.count.setVisibility(View.GONE);
            viewHoler.left.setVisibility(View.GONE);
            viewHoler.right.setVisibility(View.GONE);
        }
        else if (groupPosition == 0) {
            viewHoler.user.setText(mClasses.get(0).clazz.getName());
            viewHoler.count.setVisibility(View.GONE);
            viewHoler.left.setVisibility(View.GONE);
            viewHoler.right.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Swaps the backing list without notifying the list view, so callers must call
     * notifyDataSetChanged for the change to appear.
     */
    public void setClassesList(List<Classes> lst) {
        mClasses = lst;
    }

    public class ViewHolder {
        public ImageView head;
        public TextView user;
        public TextView count;
        public TextView left;
        public TextView right;
        public ImageView arrow;
    }
}
