/*
 * Shows the bound-accounts screen as a ListView backed by BindAdapter. Its data list starts empty
 * and changes only through setData with a non-null list. A ProcessBindAccount task is started on
 * every onResume; its doInBackground returns false without loading anything.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.system.RcmdApp;

import java.util.Collections;
import java.util.List;

public class BindAccountActivity extends FragmentBaseActivity {    //绑定账号界面

    private ListView m_BindAccount;
    private BindAdapter m_BindAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bindaccount);
        initHeader(R.string.bindaccount, true);
        m_BindAccount = (ListView) findViewById(R.id.lv_bindaccount);
        m_BindAdapter = new BindAdapter();
        m_BindAccount.setAdapter(m_BindAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on first display and every return to the screen, so a new task starts each
        // time.
        new ProcessBindAccount().execute();
    }

    private class ProcessBindAccount extends FragmentBaseActivity.AbstractAsyncTask<String, Boolean> {

        public ProcessBindAccount(Activity activity, String msg,
                                  boolean showloading, boolean cancelable) {
            super(activity, msg, true, true);
        }

        public ProcessBindAccount() {
            this(BindAccountActivity.this, "请稍候", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Returns false with no work done, so the task produces no data for the adapter.
            return false;
        }

        @Override
        protected void onSuccess() {
            super.onSuccess();
        }
    }

    private class BindAdapter extends BaseAdapter {
        private LayoutInflater inflater = getLayoutInflater();
        /**
         * Starts as an empty list, so getCount is 0 and no rows appear until setData supplies
         * data.
         */
        List<RcmdApp> list = Collections.emptyList();

        public void setData(List<RcmdApp> list) {
            // A null list is ignored and the current rows stay as they are.
            if (list != null) {
                this.list = list;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the item id, so ids are not stable across data changes.
            return position;
        }

        @Override
        public View getView(int position, View cv, ViewGroup parent) {
            Holder hd;
            // Recycled rows reuse the child views stored in their tag instead of inflating and
            // searching again.
            if (cv == null) {
                hd = new Holder();
                cv = inflater.inflate(R.layout.bindaccount_item, null);
                hd.title = (TextView) cv.findViewById(R.id.tv_bind_title);
                hd.content = (TextView) cv.findViewById(R.id.tv_bind_content);
                hd.line = cv.findViewById(R.id.v_bind_line);
                hd.fullline = cv.findViewById(R.id.v_full_line);
                hd.btn = (ImageButton) cv.findViewById(R.id.btn_unbind);
                hd.iv_bindforwrad = (ImageView) cv.findViewById(R.id.iv_bindforwrad);
                cv.setTag(hd);
            } else {
                hd = (Holder) cv.getTag();
            }

            // 最后一项显示整行分隔线
            if (list.size() - 1 == position) {
                // Both branches set visibility on every bind, because a recycled row keeps the
                // state it had at its previous position.
                hd.line.setVisibility(View.GONE);
                hd.fullline.setVisibility(View.VISIBLE);
            } else {
                hd.line.setVisibility(View.VISIBLE);
                hd.fullline.setVisibility(View.GONE);
            }

            return cv;
        }

        /**
         * Caches each row's child views so getView avoids findViewById on recycled rows.
         */
        private class Holder {
            TextView title;
            TextView content;
            View line;
            View fullline;
            ImageButton btn;
            ImageView iv_bindforwrad;
        }
    }
}
