package com.bratalix.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratalix.mobile.R;
import com.bratalix.mobile.ui.NoticeDetailActivity.MemoryName;
import com.bratalix.mobile.ui.UserInfoActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists member names for a notice; isRead is fixed per adapter and selects the cap and the row
 * background.
 */
public class NoticeDetailAdapter extends BaseAdapter{
    private List<MemoryName> names;
    private Context mContext;
    private boolean isRead;
    
    public NoticeDetailAdapter(Context mContext, List<MemoryName> names,boolean isRead) {
        
        this.mContext = mContext;
        this.isRead = isRead;
        // A null list is replaced by an empty one, so getCount and getView never see null.
        if(names == null){
            this.names = new ArrayList<MemoryName>();
        }else{
            this.names = names;
        }
    }

    @Override
    public int getCount() {
        // Read lists are capped at 50 rows; for example, 120 names give 50 rows.
        if(isRead && names.size() > 50){
            return 50;
        }
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if(convertView ==null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.notice_item_detail_view, null);
            holder =new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tvContentMsgItem);
            // The background is set only at inflate time, since isRead never changes for this
            // adapter.
            if(isRead){
                holder.tvName.setBackgroundResource(R.drawable.notice_read);
            }else{
                holder.tvName.setBackgroundResource(R.drawable.notice_unread);
            }
            convertView.setTag(holder);            
        }
            holder= (ViewHolder)convertView.getTag();
        // When capped, row 49 shows an ellipsis instead of a name, so only names 0 to 48 appear.
        // Its listener is cleared so a recycled row cannot open a user.
        if (isRead && position == 49 && names.size() > 50){
            holder.tvName.setText("... ...");
            holder.tvName.setOnClickListener(null);
        }else{
            final MemoryName item = names.get(position);
            holder.tvName.setText(item.name);
            // A new listener is set on every bind, so a recycled row opens the user it now shows.
            holder.tvName.setOnClickListener(new View.OnClickListener(){
    
                @Override
                public void onClick(View v) {
                    startActivity(item.memoryId);
                    
                }
            });
        }
        return convertView;
    }
    
    public class ViewHolder{
        public TextView tvName;
    }
    
    public void setNames(List<MemoryName> names){
        if(names == null){
            this.names = new ArrayList<MemoryName>();
        }else{
            this.names = names;
        }
    }
    
    /**
     * Opens the user's profile with their memory id and a come_from value of 1003.
     */
    private void startActivity(int memoryId){
        Intent it = new Intent(mContext,UserInfoActivity.class);
        it.putExtra("memory_id", memoryId);
        it.putExtra("come_from", UserInfoActivity.NOTICE_DETAIL_ACTIVITY);
        mContext.startActivity(it);
    }
}
