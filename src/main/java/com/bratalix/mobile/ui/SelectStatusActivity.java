/*
 * Lets the user pick a relationship status from a grid and then logs in with that choice. The grid
 * is filled from the statuses string array, and the adapter also receives the integer list passed
 * in the "types" extra. A tap highlights one selectable cell and records its position. The finish
 * control turns that position into a relative type, stores it, and posts a "login" request built
 * from the "name" and "pwd" extras. A successful reply is saved to preferences and the database
 * before MainActivity opens and this screen closes with RESULT_OK.
 */
package com.bratalix.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.andruby.logutils.FLog;
import com.google.protobuf.Message;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.MainActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.adapter.StatusesAdapter;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.Utils;
import com.bratalix.youmemg.UmengData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SelectStatusActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, BrataLixAsyncClient.AsyncTcpListener {

    /**
     * logcat输出标签
     */
    private final static String LOG_TAG = "SelectStatusActivity";

    private GridView gvStatus;
    private List<String> statusList;
    private StatusesAdapter statusesAdapter;
    /**
     * Holder of the cell that is currently highlighted, kept so the next tap can restore its
     * unchecked look; null until the first selection.
     */
    private StatusesAdapter.ViewHolder mHolder;

    /**
     * Grid position of the chosen status, or -1 while nothing is chosen; onClickFinish refuses to
     * log in while it is -1.
     */
    private int mType = -1;

    private List<Integer> mServerTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_status_layout);
        // Read before init() because init() passes this list into the adapter.
        mServerTypes = getIntent().getIntegerArrayListExtra("types");
        init();
        MobclickAgent.onEvent(this, "active", UmengData.babyChoiceStar);
    }

    private void init() {
        gvStatus = (GridView) findViewById(R.id.gvStatus);
        gvStatus.setOnItemClickListener(this);
        // Must run before the adapter is built, since the adapter takes statusList as it is then.
        initData();
        statusesAdapter = new StatusesAdapter(this, statusList, mServerTypes);
        gvStatus.setAdapter(statusesAdapter);
    }

    private void initData() {
        statusList = new ArrayList<String>();
        String[] strs = getResources().getStringArray(R.array.statuses);
        if (null != strs) {
            for (int i = 0; i < strs.length; i++)
                statusList.add(strs[i]);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MobclickAgent.onEvent(this, "active", UmengData.babyChoiceEnd);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is the StatusesAdapter.ViewHolder of the tapped cell; its type decides which
        // check-box drawables and text colour apply.
        StatusesAdapter.ViewHolder h = (StatusesAdapter.ViewHolder) view
                .getTag();
        // Cells of type 2 cannot be chosen; the earlier selection and mType stay unchanged.
        if (h.type == 2)
            return;

        if (mHolder != null) {
            // Resets the previous cell to the plain unchecked box first; a type 1 cell then gets
            // the green unchecked box, and a type 0 cell also gets its normal text colour back.
            mHolder.iv.setImageResource(R.drawable.identity_check_box_normal);
            if (mHolder.type == 0) {
                mHolder.iv.setImageResource(R.drawable.identity_check_box_normal);
                mHolder.user.setTextColor(getResources().getColor(R.color.status_text));
            } else if (mHolder.type == 1) {
                mHolder.iv.setImageResource(R.drawable.green_identity_check_box_normal);
            }
        }

        if (h.type == 0) {
            h.iv.setImageResource(R.drawable.identity_check_box_checked);
            h.user.setTextColor(getResources().getColor(R.color.status_text_green));
        } else if (h.type == 1) {
            h.iv.setImageResource(R.drawable.green_identity_check_box_checked);
        }
        // Only one cell stays highlighted, because each tap unchecks the holder remembered here.
        mHolder = h;
        mType = position;
    }

    /**
     * Shows the select-relationship toast when no status is chosen, otherwise starts the login
     * request.
     */
    public void onClickFinish(View v) {
        if (mType == -1)
            Toast.makeText(mContext, getString(R.string.select_relationship),
                    Toast.LENGTH_SHORT).show();
        else
            connect();
    }

    private void connect() {
        String name = getIntent().getStringExtra("name");
        String pwd = getIntent().getStringExtra("pwd");

        SNSP.SNSPUser.Builder user = SNSP.SNSPUser.newBuilder();
        user.setLoginName(name);
        user.setPassword(pwd);
        // The stored type is the grid position plus 2, so position 0 saves 2 and position 3 saves
        // 5.
        PreManager.instance(mContext).saveType(name, mType + 2);
        FLog.i(SelectStatusActivity.class.getSimpleName(), "relative type = %d", PreManager.instance(mContext).getType(name));
        // The relative type is read back from PreManager and converted to an SNSPRelativeType by
        // its number, so it matches what was saved.
        user.setRelativeType(SNSP.SNSPRelativeType.valueOf(PreManager.instance(mContext).getType(name)));

        // This activity is both context and listener, so startListener, failedListener and
        // finishListener below receive the request's progress.
        BrataLixAsyncClient brataLixAsyncClient = new BrataLixAsyncClient(this, this);
        brataLixAsyncClient.postData("login", user.build());
    }

    @Override
    public <T extends Message> Message getReponseClass() {
        return SNSP.SNSPMemory.getDefaultInstance();
    }

    @Override
    public void startListener() {
        showLoading();
    }

    @Override
    public void failedListener(Throwable error) {
        dismissLoading();
        Toast.makeText(mContext, getString(R.string.login_failed_msg),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void finishListener(Message response) {
        dismissLoading();

        SNSP.SNSPMemory m = (SNSP.SNSPMemory) response;
        Log.i(LOG_TAG, "memoryId = " + m.getMemoryId());
        // Compared before setCurrentMemoryId below overwrites the stored id. Room info is cleared
        // only when the server returns a different memory id than the one stored.
        if (PreManager.instance(mContext).getCurrentMemoryId() != m.getMemoryId()) {
            DBAdapter.instance(this).cleanRoomInfo(this);
        }
        PreManager.instance(this).setCurrentMemoryId(m.getMemoryId());
        PreManager.instance(this).setOrganization(m.getOrganizationName());
        // Both boundary lines are stored under the memory id from this response.
        PreManager.instance(mContext).setBoundLine(m.getMemoryId(), m.getMessageBoundaryLine());
        PreManager.instance(mContext).setNoticeBoundLine(m.getMemoryId(), m.getNoticeBoundaryLine());
        PreManager.instance(mContext).setAuthKey(m.getAuthKey());

        FLog.i(SelectStatusActivity.class.getSimpleName(), "getMessageBoundaryLine=" + m.getMessageBoundaryLine());
        FLog.i(SelectStatusActivity.class.getSimpleName(), "getNoticeBoundaryLine=" + m.getNoticeBoundaryLine());


        Log.i(LOG_TAG, "subChannel = " + m.getSubChannel());
        Log.i(LOG_TAG, "subServerHost = " + m.getSubServerHost());
        Log.i(LOG_TAG, "subServerPort = " + m.getSubServerPort());

        // The login user and memory rows are built from the response. The login user is then
        // updated with the name and password from this screen's intent.
        DBAdapter.instance(this).insertLoginUser(Utils.convertToLoginUser(m));
        DBAdapter.instance(this).insertMemory(Utils.convertToMemory(m));
        PreManager.instance(mContext).setLogin(true);
        DBAdapter.instance(this).updateLoginUser(m.getMemoryId(),
                getIntent().getStringExtra("name"),
                getIntent().getStringExtra("pwd"));

        // Once the login state is saved, MainActivity is started and this activity finishes with
        // RESULT_OK for whichever screen opened it.
        startActivity(new Intent(this, MainActivity.class));
        setResult(RESULT_OK);
        finish();
    }
}
