/*
 * Renders each Message as a card row by parsing its JSON content into a date, time, weekday, name,
 * card number, role, class and photo. The photo comes from one of three sources. If msg.fileUri is
 * set, the shared image loader shows it. Otherwise a local "_min" thumbnail is used if one exists.
 * Failing both, the server is asked for a download URL for the photo key, the file is downloaded
 * to the thumbnail path and then shown. The binding flag links getView to the shared load listener
 * so that completed loads can refresh the list without looping.
 */
package com.bratalix.mobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andruby.logutils.FLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.bratalix.mobile.R;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.data.Message;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.ui.NewPicActivity;
import com.bratalix.mobile.util.DownloadTask;
import com.bratalix.mobile.util.DownloadTaskListener;
import com.bratalix.mobile.util.SysConstants;
import com.bratalix.mobile.util.Utils;
import com.bratalix.mobile.view.CardRoundAngleImageView;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CardAdapter extends ArrayAdapter<Message>{
    private Context context;
    private MyImageLoadingListener imageLoadingListener;
    /** True while getView runs. */
    private boolean binding;
    
    /**
     * Caches the row's child views in the row's tag, so recycled rows skip findViewById.
     */
    public class ViewHolder {
        public TextView yearMonthDay;
        public TextView time;
        public TextView week;
        public CardRoundAngleImageView head;
        public TextView cardName;
        public TextView cardNumber;
        public TextView cardRule;
        public TextView cardClass;
        public LinearLayout headLayout;
    }

    public CardAdapter(Context context, List<Message> msgs) {
        super(context, 0, msgs);
        this.context = context;
        // One listener is shared by all rows. Each image load completed after getView refreshes
        // the whole list.
        imageLoadingListener = new MyImageLoadingListener(this);
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        binding = true;
        ViewHolder viewHolder;
        if (convertView == null) {
            // The layout is inflated without a parent, so the row's root layout params come from
            // the list.
            convertView = LayoutInflater.from(context).inflate(R.layout.card_item_view,null);
            viewHolder = new ViewHolder();

            viewHolder.yearMonthDay = (TextView) convertView.findViewById(R.id.year_month_day_view);
            viewHolder.time = (TextView)convertView.findViewById(R.id.time_view);
            viewHolder.week = (TextView)convertView.findViewById(R.id.week_view);

            viewHolder.head = (CardRoundAngleImageView)convertView.findViewById(R.id.card_head);
            viewHolder.cardName = (TextView)convertView.findViewById(R.id.card_name_view);
            viewHolder.cardNumber = (TextView)convertView.findViewById(R.id.card_number_view);
            viewHolder.cardRule = (TextView)convertView.findViewById(R.id.card_rule_view);
            viewHolder.cardClass = (TextView)convertView.findViewById(R.id.card_class_view);
            viewHolder.headLayout = (LinearLayout)convertView.findViewById(R.id.head_view);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Only the first row shows the header block. Recycled rows must reset it, because the view
        // may previously have been row 0.
        viewHolder.headLayout.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        final Message msg = getItem(position);
        String jsonContent = msg.content;
        try {
            JSONObject json = new JSONObject(jsonContent);
            // "时间" must hold a date part "yyyy-MM-dd", a single space, then a time part. The date
            // part feeds both the date text and the weekday. A value without a space throws
            // ArrayIndexOutOfBoundsException, which the handler below catches like a
            // JSONException.
            viewHolder.yearMonthDay.setText(getMyFormat(json.getString("时间").split(" ")[0]));
            viewHolder.time.setText(json.getString("时间").split(" ")[1]);
            viewHolder.week.setText(getWeekOfDate(json.getString("时间").split(" ")[0]));
            viewHolder.cardName.setText(json.getString("姓名"));
            viewHolder.cardNumber.setText(json.getString("卡号"));
            viewHolder.cardRule.setText(json.getString("身份"));
            viewHolder.cardClass.setText(json.getString("班级"));
            // "附件" holds the photo key. It names the thumbnail file, builds the download request
            // and is passed on to the full-picture screen.
            final String photoKeyPath = json.getString("附件");
            // The head is tagged with the record's key; a download for a record the row no longer
            // shows leaves it alone.
            viewHolder.head.setTag(photoKeyPath);
            
            // A non-empty fileUri takes priority. The key-based thumbnail lookup and download are
            // then skipped entirely.
            if (!TextUtils.isEmpty(msg.fileUri)) {
                Log.i("bratalix", "msg.fileUri = " + msg.fileUri);

                ImageLoader imageLoader = ImageLoader.getInstance();
                // The image is cached in memory and on disk and drawn with 15-pixel rounded
                // corners. card_head is shown while loading, for an empty URI and on failure.
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .displayer(new RoundedBitmapDisplayer(15))
                        .showImageOnLoading(R.drawable.card_head)
                        .showImageForEmptyUri(R.drawable.card_head)
                        .showImageOnFail(R.drawable.card_head)
                        .cacheOnDisk(true)
                        .considerExifParams(false);
                imageLoader.displayImage(msg.fileUri,viewHolder.head,builder.build(),imageLoadingListener);
            } else {
                // The thumbnail path is FILE_DIR_ROOT, then the key, then "_min". For example, key
                // "abc" gives FILE_DIR_ROOT + "abc_min", which is also where the download below
                // writes.
                final String smallFilePath = SysConstants.FILE_DIR_ROOT + photoKeyPath + "_min";
                File smallFile = new File(smallFilePath);
                if (smallFile.exists()) {
                    setImageBitmap(viewHolder.head,smallFilePath);
                } else {
                    final ViewHolder holder = viewHolder;
                    // Clears a recycled row's old picture so it isn't shown against this record
                    // while the fetch runs.
                    holder.head.setImageDrawable(null);
                    String uri = "file-download-url";
                    SNSP.SNSPString.Builder reqBuilder = SNSP.SNSPString.newBuilder();
                    reqBuilder.setValue(photoKeyPath + "" + "?imageView/1/w/128/h/96/q/100");
                    // The reply is parsed against the SNSPString prototype from getReponseClass,
                    // and its value is taken as the download URL. A failure does nothing, so the
                    // thumbnail file is still missing and the next bind of the row asks again.
                    BrataLixAsyncClient asyncClient = new BrataLixAsyncClient(context, new BrataLixAsyncClient.AsyncTcpListener() {
                        public void startListener() {
                        }

                        public void finishListener(com.google.protobuf.Message p) {
                            SNSP.SNSPString result = (SNSP.SNSPString) p;
                            String url = result.getValue();
                            Log.i("bratalix", "根据key收到的url = " + url);

                            // Once downloaded, the file at smallFilePath lets later binds of this
                            // record take the local-file branch with no network use.
                            DownloadTask downloadTask = new DownloadTask(url,smallFilePath, new DownloadTaskListener() {

                                public void onStartDownload() {
                                }

                                public void onProgress(long currentLength, long totalLength) {

                                }

                                // desc is treated as the downloaded file path. The image is set
                                // only when that file exists and the row still shows this record.
                                public void onFinished(int result, String desc) {
                                    File file = new File(desc);
                                    if (file.exists() && photoKeyPath.equals(holder.head.getTag())) {
                                        setImageBitmap(holder.head,desc);
                                    }
                                }
                            });
                            downloadTask.execute();
                        }

                        public void failedListener(Throwable e) {
                        }

                        public <T extends com.google.protobuf.Message> com.google.protobuf.Message getReponseClass() {
                            return SNSP.SNSPString.getDefaultInstance();
                        }
                    });
                    asyncClient.postData(uri, reqBuilder.build());
                }
            }
            // Tapping the head opens NewPicActivity with the photo key and the flag true.
            viewHolder.head.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("bratalix","msg.fileKey(photoKeyPath) = " + photoKeyPath);
                    NewPicActivity.invoke(context,photoKeyPath,true);
                }
            });
        } catch (JSONException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        // Cleared before returning, so loads that complete after getView can trigger a refresh.
        binding = false;
        return convertView;
    }

    /**
     * The decode size is chosen from the heap headroom, maxMemory minus totalMemory, in KB. For
     * example, a 65,536 KB maximum with 63,488 KB allocated leaves 2,048 KB, which is below 3000,
     * so IMAGEIMPLESIZE_1024 is used; more headroom uses IMAGEIMPLESIZE_2048. A successful decode
     * is then shown with 15-pixel rounded corners.
     */
    private void setImageBitmap(ImageView image, String file) {
        long totalMemory = Runtime.getRuntime().totalMemory();
        long maxMemory = Runtime.getRuntime().maxMemory();
        Bitmap curBitmap;
        if ((maxMemory - totalMemory)/1024 < 3000) {
            curBitmap = Utils.revitionImageSize(file,SysConstants.IMAGEIMPLESIZE_1024);
            FLog.e("GridAdapter","1024");
        } else {
            curBitmap = Utils.revitionImageSize(file,SysConstants.IMAGEIMPLESIZE_2048);
            FLog.e("GridAdapter","2048");
        }
        if (curBitmap != null) {
            FLog.e("GridAdapter",file + " =" + (curBitmap.getRowBytes() * curBitmap.getHeight()/1024));
            image.setImageBitmap(curBitmap);
			        image.setImageBitmap(Utils.roundCorners(curBitmap,image,15));
        }
    }

    /**
     * Parses a "yyyy-MM-dd" string and maps Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to
     * 7 for Saturday, minus one onto the name array. For example, a Wednesday gives 4 - 1 = 3,
     * which is "星期三".
     */
    public static String getWeekOfDate(String dateStr) {

        DateFormat dd = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = dd.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String[] weekDaysName = {"星期日","星期一","星期二","星期三","星期四","星期五","星期六"};
        String[] weekDaysCode = {"0","1","2","3","4","5","6"};
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int intWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return weekDaysName[intWeek];
    }

    /**
     * Re-renders a "yyyy-MM-dd" string in the "yyyy年MM月dd日" pattern, parsing and formatting in the
     * same default time zone so the day does not shift.
     */
    public static String getMyFormat(String dateStr) {
        DateFormat dd = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat dd2 = new SimpleDateFormat("yyyy年MM月dd日");
        Date date = null;
        try {
            date = dd.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dd2.format(date);
    }

    /**
     * Holds the adapter explicitly so it can read the binding flag and request a refresh.
     */
    private class MyImageLoadingListener extends SimpleImageLoadingListener {

        private CardAdapter mAdapter;

        public MyImageLoadingListener(CardAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Redraws every visible row, unless the load finished inside getView (memory cache):
            // that redraw would complete the same loads and redraw again.
            if (!mAdapter.binding)
                mAdapter.notifyDataSetChanged();
        }
    }
    
}
