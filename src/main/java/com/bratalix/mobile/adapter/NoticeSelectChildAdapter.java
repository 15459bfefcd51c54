/*
 * Shows classes as groups of an expandable list, each with at most one child: a grid of the class
 * members with check marks. Checked state lives in the model, in Clazz.isChecked and in each
 * Memory.isChecked, and the views are redrawn from it. Ticking a group box copies its state to
 * every member and to the grid items on screen. Tapping a grid item toggles that member and
 * recomputes the group box as true only when all members are checked. mGridViews keeps the latest
 * grid built for each group so a group click can reach its items, and each change ends by calling
 * the activity's onUpdateBtn.
 */
package com.bratalix.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.andruby.logutils.FLog;
import com.bratalix.mobile.R;
import com.bratalix.mobile.data.Clazz;
import com.bratalix.mobile.data.Memory;
import com.bratalix.mobile.ui.NoticeSelectChildActivity;
import com.bratalix.mobile.util.Utils;
import com.bratalix.mobile.view.GridItem;

import java.util.HashMap;
import java.util.List;

public class NoticeSelectChildAdapter extends BaseExpandableListAdapter {
	private List<Clazz> mClasses;
	private NoticeSelectChildActivity mActivity;
	/**
	 * Group and child positions stored by setSelected and read back by getCurrentGroup and
	 * getCurrentChild; nothing else in this adapter reads them.
	 */
	private int mGroupPosition = 0;
	private int mChildPosition = 0;
	/**
	 * The activity's list, used by updateGroupChecked to find a group row by the id set in
	 * getGroupView.
	 */
	private ExpandableListView elContacts;

	// 记录GridView的Adapter，当需要选择和清除的时候从这里取
	private HashMap<Integer, GridView> mGridViews = new HashMap<Integer, GridView>();

	public NoticeSelectChildAdapter(NoticeSelectChildActivity activity,
			List<Clazz> dataList) {
		this.mActivity = activity;
		this.mClasses = dataList;
		elContacts = activity.getListView();
	}

	public void setSelected(int groupPosition, int childPosition) {
		mGroupPosition = groupPosition;
		mChildPosition = childPosition;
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
		// A group has one child, the whole member grid, or none when memoryList is null or empty,
		// so an empty class has nothing to expand.
		return mClasses.get(groupPosition).memoryList != null
				&& mClasses.get(groupPosition).memoryList.size() > 0 ? 1 : 0;
	}

	@Override
	public Clazz getGroup(int groupPosition) {
		return mClasses.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the whole member list whatever childPosition is, matching the single child per
		// group.
		return mClasses.get(groupPosition).memoryList;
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
		return false;
	}

	public class ViewHolder {
		public ImageView head;
		public TextView name;
		public CheckBox checkBox;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(
					R.layout.notice_select_group_item, null);
			ViewHolder viewHoler = new ViewHolder();
			viewHoler.head = (ImageView) convertView.findViewById(R.id.ivHead);
			viewHoler.name = (TextView) convertView.findViewById(R.id.tvUser);
			viewHoler.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox);
			convertView.setTag(viewHoler);
		}

		ViewHolder viewHoler = (ViewHolder) convertView.getTag();
		// The row id is the group position, which lets updateGroupChecked look the row up with
		// findViewById after a grid tap.
		convertView.setId(groupPosition);
		final Clazz clazz = mClasses.get(groupPosition);
		viewHoler.name.setText(clazz.name);

		// Icons cycle by position: groups 0, 3 and 6 get the first, 1 and 4 the second, 2 and 5
		// the third; a clazzType of 1 then replaces the icon with the teacher icon.
		int iTmp = groupPosition % 3;
		if (iTmp == 0) {
			viewHoler.head.setImageResource(R.drawable.class_one_icon);
		} else if (iTmp == 1) {
			viewHoler.head.setImageResource(R.drawable.class_two_icon);
		} else {
			viewHoler.head.setImageResource(R.drawable.class_three_icon);
		}
		if (clazz.clazzType == 1) {
			viewHoler.head.setImageResource(R.drawable.teacher_icon);
		}
		FLog.i("NoticeSelectChildAdapter", " groupPosition=" + groupPosition
				+ "clazz.isChecked=" + clazz.isChecked);
		// On a user tap CompoundButton toggles before calling the click listener, so
		// onCheckedChanged has already stored the new state in clazz.isChecked when this runs; the
		// member flags and the visible grid items are then set to match it.
		viewHoler.checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FLog.i("NoticeSelectChildAdapter",
						"checkBox onClick groupPosition=" + groupPosition);
				setAllChecked(clazz, clazz.isChecked);
				notifyChildChange(groupPosition, clazz.isChecked);
				mActivity.onUpdateBtn();
			}

		});

		// Both listeners are set before setChecked below, so on a recycled row that call changes
		// the clazz of this position and not the row's earlier one.
		viewHoler.checkBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						clazz.isChecked = isChecked;
						FLog.i("NoticeSelectChildAdapter",
								"onCheckedChanged groupPosition="
										+ groupPosition + "isChecked="
										+ isChecked);
						
						mActivity.onUpdateBtn();
					}

				});
		// If the box was showing another state, this fires onCheckedChanged, which writes the same
		// value back and refreshes the activity button; it does not fire onClick, so members keep
		// their own flags.
		viewHoler.checkBox.setChecked(clazz.isChecked);
		FLog.d("NoticeSelectChildAdapter", "getGroupView");
		return convertView;
	}

	/**
	 * Copies the group state to each member in the model; memoryList must be non-null here.
	 */
	private void setAllChecked(final Clazz clazz, boolean isChecked) {
		for (int i = 0; i < clazz.memoryList.size(); i++) {
			clazz.memoryList.get(i).isChecked = isChecked;
		}
	}

	/**
	 * Only updates grid items that currently exist as child views; items built later take their
	 * state from Memory.isChecked in GridAdapter.getView. Does nothing for a group whose grid was
	 * never built.
	 */
	private void notifyChildChange(final int groupPosition, boolean isChecked) {
		if (mGridViews.containsKey(groupPosition)) {
			int iCnt = mGridViews.get(groupPosition).getChildCount();
			for (int i = 0; i < iCnt; i++) {
				GridItem item = (GridItem) mGridViews.get(groupPosition)
						.getChildAt(i);
				item.setChecked(isChecked);
			}

		}

	}

	@Override
	public View getChildView(final int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		boolean needCreat = true;
		// A fresh grid is inflated on every call, so mGridViews always holds the most recently
		// built grid for each group.
		View view = LayoutInflater.from(mActivity).inflate(R.layout.grid2, null);
		view.setTag(groupPosition);
		GridView grid = (GridView) view.findViewById(R.id.gridView);
		if (needCreat) {
			final GridAdapter adapter = new GridAdapter(mActivity,
					mClasses.get(groupPosition).memoryList);
			grid.setAdapter(adapter);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					((GridItem) arg1).toggle();
					adapter.getData().get(position).isChecked = ((GridItem) arg1)
							.isChecked();
					// Recomputes the group box from all members before the activity updates its
					// button.
					updateGroupChecked(groupPosition);
					FLog.d("NoticeSelectChildAdapter", "GridView onItemClick");
					mActivity.onUpdateBtn();
				}
			});
		}
		// Replaces any earlier grid for this group so notifyChildChange reaches the one just
		// built.
		mGridViews.put(groupPosition, grid);
		((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();

		FLog.d("NoticeSelectChildAdapter", "getChildView");

		return view;
	}

	/**
	 * The group counts as checked only when every member is: for members checked, checked,
	 * unchecked, the loop clears the flag at index 2 and stops. An empty list leaves it true.
	 */
	private void updateGroupChecked(int groupPosition) {
		FLog.i("NoticeSelectChildAdapter", "updateGroupChecked groupPosition="
				+ groupPosition);
		final Clazz clazz = mClasses.get(groupPosition);
		clazz.isChecked = true;
		for (int i = 0; i < clazz.memoryList.size(); i++) {
			if (clazz.memoryList.get(i).isChecked == false) {
				clazz.isChecked = false;
				break;
			}
		}

		// 更新groupviwe的显示
		View view = elContacts.findViewById(groupPosition);
		// The row is null when the group is not on screen; then only the model changes and
		// getGroupView shows it later. Setting the box here fires onCheckedChanged but not
		// onClick, so members are left as they are.
		if (view != null) {
			CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox);
			cb.setChecked(clazz.isChecked);
		}

	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Feeds one group's members to its GridView; getItem and getItemId both return the position.
	 */
	private class GridAdapter extends BaseAdapter {
		private Context mContext;
		private List<Memory> memories;

		public GridAdapter(Context ctx, List<Memory> memories) {
			this.mContext = ctx;
			this.memories = memories;
		}

		public List<Memory> getData() {
			return memories;
		}

		@Override
		public int getCount() {
			return memories == null ? 0 : memories.size();// 设置绘制数量
		}

		@Override
		public Integer getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			GridItem item;
			if (convertView == null) {
				item = new GridItem(mContext);
				// 设置网格项的布局参数
				item.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				FLog.d("NoticeSelectChildAdapter", "GridAdapter new GridItem");
			} else {
				item = (GridItem) convertView;
			}
			Memory m = memories.get(position);
			// State, image and name are set on every call, new or recycled, so a reused GridItem
			// shows only its current member.
			item.setChecked(m.isChecked);
			item.setImage(m.fileKey, Utils.getDefaultHead(mContext, m.sex));
			item.settext(m.name);
			FLog.d("NoticeSelectChildAdapter", "GridAdapter getView");
			return item;
		}

	}
}
