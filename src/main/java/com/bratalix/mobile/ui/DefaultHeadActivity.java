/*
 * Shows one local drawable full-screen in a gesture-enabled image view, taking its resource id
 * from the "imageId" extra that invoke sets.
 */
package com.bratalix.mobile.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.polites.android.GestureImageView;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.R;

/**
 * 默认大图预览
 */
public class DefaultHeadActivity extends BaseActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pic_layout);
        // Falls back to head_boy_big when no imageId extra was given.
        int resId = getIntent().getIntExtra("imageId", R.drawable.head_boy_big);
        GestureImageView imgDisplay = (GestureImageView) findViewById(R.id.wivPhoto);
        // The loading indicator is hidden at once, because a bundled resource needs no download.
        findViewById(R.id.llLoading).setVisibility(View.GONE);
        imgDisplay.setImageResource(resId);
    }

    public static void invoke(Context context,int imageId){
        Intent intent = new Intent(context, DefaultHeadActivity.class);
        intent.putExtra("imageId", imageId);
        context.startActivity(intent);
    }

}
