/*
 * Shows teachers as grid cells with a rounded avatar, a name and two status overlays. Avatars are
 * loaded by the Universal Image Loader from each memory's mini avatar URL and cached in memory and
 * on disk. The default head for the memory's sex is shown while loading, for an empty URL and on
 * failure. The overlays follow the activated and logged-on-recently flags, and both are set on
 * every call, so recycled cells are reset.
 */
package com.bratalix.mobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.bratalix.mobile.R;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.Utils;
import com.bratalix.mobile.view.RoundAngleImageView;

import java.util.List;

/**
 * 老师联系人列表的适配器
 */
public class TeacherContactListAdapter extends ArrayAdapter<SNSP.SNSPMemory> {
    private Context context;
    private MyImageLoadingListener imageLoadingListener;
    private GridView teacherGridView;

    /**
     * Image listener that redraws the whole adapter it was built with once any image finishes
     * loading.
     */
    private class MyImageLoadingListener extends SimpleImageLoadingListener {
        private TeacherContactListAdapter mAdapter;
        public MyImageLoadingListener(TeacherContactListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public TeacherContactListAdapter(Context context, List<SNSP.SNSPMemory> objects, GridView gridView) {
        super(context, 0, objects);
        this.context = context;
        new MyImageLoadingListener(this);
        teacherGridView = gridView;
    }

    public class ViewHolder {
        public RoundAngleImageView head;
        public TextView user;
        public RoundAngleImageView activated;
        public ImageView loggedOnRecently;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHoler;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.teacher_contact_head_item_view, null);
            viewHoler = new ViewHolder();
            viewHoler.head = (RoundAngleImageView) convertView.findViewById(R.id.ivContactListItem);
            viewHoler.user = (TextView) convertView.findViewById(R.id.tvContactListItem);
            viewHoler.activated = (RoundAngleImageView) convertView.findViewById(R.id.ivContactListItem_activated);
            viewHoler.loggedOnRecently = (ImageView) convertView.findViewById(R.id.ivContactListItem_logged_on_recently);
            convertView.setTag(viewHoler);
        } else {
            viewHoler = (ViewHolder) convertView.getTag();
        }

        SNSP.SNSPMemory memory = getItem(position);
        String url = memory.getMiniAvatarUrl();
        // The head is tagged with the URL it is meant to show; the loader is asked for the same
        // URL just below.
        viewHoler.head.setTag(url);

        ImageLoader imageLoader = ImageLoader.getInstance();
        // Options are built per row because the fallback images depend on that memory's sex;
        // RoundedBitmapDisplayer rounds corners with a radius of 15 pixels, and EXIF orientation
        // is not applied.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        DisplayImageOptions displayImageOptions = builder.cacheInMemory(true)
                .displayer(new RoundedBitmapDisplayer(15))
                .showImageOnLoading(Utils.getDefaultHead(context, memory.getSex().getNumber()))
                .showImageForEmptyUri(Utils.getDefaultHead(context, memory.getSex().getNumber()))
                .showImageOnFail(Utils.getDefaultHead(context, memory.getSex().getNumber()))
                .cacheOnDisk(true)
                .considerExifParams(false).build();
        imageLoader.displayImage(url, viewHoler.head, displayImageOptions, imageLoadingListener);

        viewHoler.user.setText(memory.getName());
        Log.i("TeacherContactListAdapter", "memory.getActivated() = " + memory.getActivated() +
                ", memory.getLoggedOnRecently() = " + memory.getLoggedOnRecently());
        // Not activated: show the activated overlay and hide the recent mark. Activated: hide that
        // overlay and show the recent mark only when the teacher logged on recently. Each case
        // sets both views.
        if (!memory.getActivated()) {
            viewHoler.activated.setVisibility(View.VISIBLE);
            viewHoler.loggedOnRecently.setVisibility(View.GONE);
        } else {
            viewHoler.activated.setVisibility(View.GONE);
            if (memory.getLoggedOnRecently()) {
                viewHoler.loggedOnRecently.setVisibility(View.VISIBLE);
            } else {
                viewHoler.loggedOnRecently.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

}
