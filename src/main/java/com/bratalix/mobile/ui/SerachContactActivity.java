/*
 * Searches stored contacts by name as the user types and shows the matches in a grid; tapping one
 * opens that contact's profile. initView wires the text watcher, the clear icon and a placeholder
 * empty view. Each non-empty edit calls initData, which replaces both memories and the adapter
 * with a fresh database lookup. The clear icon, the text watcher and onItemClick all work on that
 * same shared list, so a grid position always indexes into memories.
 */
package com.bratalix.mobile.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.adapter.SearchContactListAdapter;
import com.bratalix.mobile.data.Memory;
import com.bratalix.mobile.db.DBAdapter;

import java.util.List;

/**
 * 通讯录搜索界面
 */
public class SerachContactActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private ImageView cancelImage;
    private EditText serachWords;
    private GridView gvContact;
    private TextView emptyView;

    /**
     * Result of the latest name lookup, null until the first non-empty search. It is reassigned by
     * each initData call, and it is cleared in place before notifying the adapter to empty the
     * grid.
     */
    private List<Memory> memories;
    /**
     * Rebuilt on every search; null until then.
     */
    private SearchContactListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.serach_contact_activity);
        initView();
    }

    private void initView() {
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);
        cancelImage = (ImageView) findViewById(R.id.cancel_image);
        cancelImage.setOnClickListener(this);
        // Starts hidden; afterTextChanged shows it only while the field holds text.
        cancelImage.setVisibility(View.GONE);
        serachWords = (EditText) findViewById(R.id.serach_words);
        serachWords.addTextChangedListener(textWatcher);
        //设置默认就显示打开软键盘
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks for the keyboard at once, so the user can type without first tapping
        // the field.
        imm.showSoftInput(serachWords, InputMethodManager.SHOW_FORCED);
        gvContact = (GridView) findViewById(R.id.search_contact);
        gvContact.setOnItemClickListener(this);
        // The placeholder is added to the grid's parent so setEmptyView has a view to show when a
        // lookup finds nothing; its text stays empty until a search has run.
        emptyView = new TextView(this);
        ((ViewGroup)(gvContact.getParent())).addView(emptyView);
        emptyView.setText("");
        emptyView.setGravity(Gravity.CENTER);
        // The 100 px top padding moves the no-results message down from the top edge.
        emptyView.setPadding(0, 100, 0, 0);
        gvContact.setEmptyView(emptyView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                finish();
                break;
            case R.id.cancel_image:
                // Setting empty text also fires afterTextChanged, which hides this icon; the
                // explicit clear and notify that follow act on the same list.
                serachWords.setText("");
                memories.clear();
                adapter.notifyDataSetChanged();
                break;
        }
        // BaseActivity's handler runs after the local switch, so it sees every click here too.
        super.onClick(v);
    }

    /** EditText 输入发生变化的时候监听事件 */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit runs a new name lookup. Non-empty text shows the clear icon and the
            // no-results message. Empty text hides both and empties the grid, if a search has
            // filled it (a restored empty field fires this before any search).
            if (!TextUtils.isEmpty(s.toString())) {
                cancelImage.setVisibility(View.VISIBLE);
                initData(s.toString());
                emptyView.setText("对不起,无搜索结果!");
            } else {
                cancelImage.setVisibility(View.GONE);
                if (memories != null) {
                    memories.clear();
                    adapter.notifyDataSetChanged();
                }
                emptyView.setText("");
            }
        }

    };

    private void initData(String searchWords) {
        // Each edit re-queries by name. A new adapter is set rather than notifying the old one,
        // since memories now refers to the list this lookup returned.
        memories = DBAdapter.instance(mContext).getMemorysByName(searchWords);
        adapter = new SearchContactListAdapter(SerachContactActivity.this, memories, gvContact);
        gvContact.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position maps straight into memories because the adapter was built from this same list.
        startActivity(memories.get(position));
    }

    private void startActivity(Memory m) {
        Intent it = new Intent(mContext, UserInfoActivity.class);
        it.putExtra("memory", m);
        // The selected Memory and the SEARCH_CONTACT_ACTIVITY tag travel as extras.
        it.putExtra("come_from", UserInfoActivity.SEARCH_CONTACT_ACTIVITY);
        mContext.startActivity(it);
    }
}
