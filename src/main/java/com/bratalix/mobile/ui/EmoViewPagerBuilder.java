/*
 * Builds an emoticon picker inside a ViewPager and writes picks into an EditText. The constructor
 * splits FaceExpressions.emoImgs into pages of NUM images, builds one GridView per page with a
 * delete cell appended, and adds one dot per page to llPageSelect before installing the pager
 * adapter. A tapped image is inserted at the cursor as its name text covered by an ImageSpan, and
 * the delete cell sends a delete key event to the EditText. The page listener keeps the dot for
 * the current page highlighted.
 */
package com.bratalix.mobile.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.andruby.logutils.FLog;
import com.bratalix.mobile.R;
import com.bratalix.mobile.util.FaceExpressions;
import com.bratalix.mobile.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmoViewPagerBuilder implements OnItemClickListener {

    private Context mContext;
    private ViewPager mViewPager;
    private EditText mEditSendMessage;

    private ArrayList<GridView> grids;
    /**
     * Images per page. Each grid shows these 27 plus one delete cell, so on a full page the delete
     * cell sits at position 27.
     */
    private final static int NUM = 24 +3;
    /**
     * Ceiling of the image count over NUM. For example, 60 images give 60/27 = 2 with remainder 6,
     * so 3 pages, and an empty table gives 0 pages.
     */
    private int pages = FaceExpressions.emoImgs.length % NUM == 0 ? FaceExpressions.emoImgs.length / NUM : FaceExpressions.emoImgs.length / NUM + 1;
    private LinearLayout llPageSelect;
    /**
     * A single delete key-down event, reused and passed to the EditText for every tap on a delete
     * cell.
     */
    private final KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);

    public EmoViewPagerBuilder(Context context, ViewPager viewPager, EditText et, LinearLayout pageSelect) {
        mContext = context;
        mViewPager = viewPager;
        mEditSendMessage = et;
        llPageSelect = pageSelect;
        initGrids();
        initViewPagerAdapter();
        FLog.i("EmoViewPagerBuilder", "pages = %d", pages);
    }

    private void initGrids() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        grids = new ArrayList<GridView>();
        GridView gView;
        for (int i = 0; i < pages; i++) {
            gView = (GridView) inflater.inflate(R.layout.grid1, null);
            // The grid id is its page index. onItemClick reads it back to turn a cell position
            // into an image index.
            gView.setId(i);
            gView.setOnItemClickListener(this);
            grids.add(gView);
            initPage(i);
            ImageView image = new ImageView(mContext);
            // Dots are added in page order with the first one focused, so child i of llPageSelect
            // stands for page i.
            if (i == 0) {
                image.setImageResource(R.drawable.page_focused);
            } else {
                image.setImageResource(R.drawable.page_unfocused);
            }
            image.setPadding(Utils.dip2px(mContext, 10), 0, 0, 0);
            image.setId(i);
            llPageSelect.addView(image);
        }
    }

    private void initPage(int index) {
        // 生成27个表情的数据绑定到gridview上
        List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
        int max = 0;
        // The last page runs to the end of the table and may hold fewer than NUM images; with 60
        // images, page 2 holds images 54 to 59.
        if (index == pages - 1) {
            max = FaceExpressions.emoImgs.length;
        } else {
            max = (index + 1) * NUM;
        }
        for (int i = index * NUM; i < max; i++) {
            Map<String, Object> listItem = new HashMap<String, Object>();
            listItem.put("image", FaceExpressions.emoImgs[i]);
            listItems.add(listItem);
        }

        // The delete cell always follows the page's images, so on a short last page it comes right
        // after them rather than at position NUM.
        Map<String, Object> listItem = new HashMap<String, Object>();
        listItem.put("image", R.drawable.emo_delete);
        listItems.add(listItem);

        SimpleAdapter simpleAdapter = new SimpleAdapter(mContext, listItems,
                R.layout.singleexpression, new String[] { "image" },
                new int[] { R.id.image });

        grids.get(index).setAdapter(simpleAdapter);

    }

    public void initViewPagerAdapter() {
        // ViewPager的适配器
        PagerAdapter mPagerAdapter = new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            @Override
            public int getCount() {
                return grids.size();
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(grids.get(position));
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(grids.get(position));
                return grids.get(position);
            }
        };
        // 设置viewpager的适配器和监听事件
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new GuidePageChangeListener());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // 判断是否是删除键
        int pageId = parent.getId();
        // Image index = page * 27 + position. A cell counts as an image only if it is not position
        // 27 and the index is inside the table. The delete cell on a short last page fails the
        // range test: with 60 images, page 2 position 6 gives index 60.
        int index = pageId * NUM + position;
        if (NUM != position && index < FaceExpressions.emoImgs.length) {
            Drawable drawable = mContext.getResources().getDrawable(FaceExpressions.emoImgs[index]);
            int size = mContext.getResources().getDimensionPixelSize(R.dimen.chat_face_size);
            drawable.setBounds(0, 0, size, size);
            ImageSpan imageSpan = new ImageSpan(drawable);
            // The span covers the whole name text, so the text stores the name but draws the
            // image, sized by chat_face_size.
            SpannableString spannableString = new SpannableString(FaceExpressions.emoNames[index]);
            spannableString.setSpan(imageSpan, 0, FaceExpressions.emoNames[index].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 在光标所在处插入表情
            int pos = mEditSendMessage.getSelectionStart();
            mEditSendMessage.getText().insert(pos, spannableString);

        } else {
            // Every cell that is not an image acts as a backspace on the EditText.
            mEditSendMessage.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
        }
    }

    class GuidePageChangeListener implements OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // Highlights the dot whose index matches the selected page and clears all the others.
            final int count = llPageSelect.getChildCount();
            int i = 0;
            for (i = 0; i < count; i++) {
                ImageView view = (ImageView) llPageSelect.getChildAt(i);
                if (i == arg0) {
                    view.setImageResource(R.drawable.page_focused);
                } else {
                    view.setImageResource(R.drawable.page_unfocused);
                }
            }
        }
    }
}
