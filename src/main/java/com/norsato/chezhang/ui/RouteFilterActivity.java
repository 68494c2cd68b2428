/*
 * Edits a route filter made of three check boxes for flag bits and two station pickers, seeded
 * from the FilterParams passed as "object" (a new one if absent). Each picker's header row toggles
 * a dropdown panel whose ListView is sized to show every station. Picking a station or the "全部"
 * entry writes the header text and closes the panel. Nothing is written back until back is
 * pressed; onBackPressed then rebuilds the flag mask and stations from the widgets and returns the
 * filter as the result.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ui.model.FilterParams;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;

import java.util.ArrayList;
import java.util.List;

/**
 * 路线过滤页面
 */
public class RouteFilterActivity extends FragmentBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private ImageButton backButton;
    private TextView headRightView;
    /** 优惠车次标志 */
    private CheckBox discountCheck;
    /** 当前可以购买车票 */
    private CheckBox canBuyCheck;
    /** 团购车次标志 */
    private CheckBox groupCheck;
    /** 上车站的布局框 */
    private View upStationView;
    /** 下车站的布局框 */
    private View downStationView;
    /** 上车站的名称 */
    private TextView upStationText;
    /** 下车站的名称 */
    private TextView downStationText;
    /** 上车站的向下的箭头 */
    private ImageView upArrow;
    /** 下车站的向下的箭头 */
    private ImageView downArrow;
    /** 上车站下拉图层 */
    private View upSelectPanel;
    /** 下车站下拉图层 */
    private View downSelectPanel;
    /** 上车站的可选车站集合 */
    private ListView upList;
    /** 下车站的可选车站集合 */
    private ListView downList;
    /** 上车站列表的适配器 */
    private StationAdapter upAdapter;
    /** 下车站列表的适配器 */
    private StationAdapter downAdapter;
    /** 可选的上车站 */
    private List upStations;
    /** 可选的下车站 */
    private List downStations;
    /** 上车站的全部选框 */
    private TextView upAllText;
    /** 下车的全部选框 */
    private TextView downAllText;
    /** 过滤参数 */
    private FilterParams routeFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_filter);
        routeFilter = (FilterParams) getIntent().getSerializableExtra("object");
        if (routeFilter == null) {
            routeFilter = new FilterParams();
        }
        // The order matters. initView binds the widgets that initData and reset use.
        initView();
        initData();
        reset();
    }

    private void initView() {
        backButton = (ImageButton) findViewById(R.id.btnBackOff);
        headRightView = (TextView) findViewById(R.id.v_headRight);
        backButton.setOnClickListener(this);
        headRightView.setOnClickListener(this);
        discountCheck = (CheckBox) findViewById(R.id.ctv_yh);
        canBuyCheck = (CheckBox) findViewById(R.id.ctv_canbuy);
        groupCheck = (CheckBox) findViewById(R.id.ctv_group);
        upStationView = findViewById(R.id.v_up_station);
        downStationView = findViewById(R.id.v_down_station);
        upStationView.setOnClickListener(this);
        downStationView.setOnClickListener(this);
        upStationText = (TextView) findViewById(R.id.tv_upstation);
        downStationText = (TextView) findViewById(R.id.tv_downstation);
        upArrow = (ImageView) findViewById(R.id.iv_up);
        downArrow = (ImageView) findViewById(R.id.iv_down);
        upSelectPanel = findViewById(R.id.v_select_up);
        downSelectPanel = findViewById(R.id.v_select_down);
        upList = (ListView) findViewById(R.id.lv_up_stations);
        downList = (ListView) findViewById(R.id.lv_down_stations);
        upAllText = (TextView) findViewById(R.id.tv_up_all);
        downAllText = (TextView) findViewById(R.id.tv_down_all);
        upAllText.setOnClickListener(this);
        downAllText.setOnClickListener(this);
    }

    private void initData() {
        upAdapter = new StationAdapter();
        downAdapter = new StationAdapter();
        upList.setAdapter(upAdapter);
        downList.setAdapter(downAdapter);
        upList.setOnItemClickListener(this);
        downList.setOnItemClickListener(this);
        // 加载上车站的数据
        upStations = routeFilter.getUpStations();
        upAdapter.setData(upStations);
        // A null station list returns early and leaves the list's layout height as it is.
        setListViewHight(upList, upStations);
        // 加载可选的下车站
        downStations = routeFilter.getDownStations();
        downAdapter.setData(downStations);
        setListViewHight(downList, downStations);

    }

    @Override
    public void onClick(View v) {
        if (upStationView == v) {
            // isShown is true only if the panel and all its ancestors are visible. Each tap
            // therefore toggles the panel and flips the arrow icon.
            if (upSelectPanel.isShown()) {
                hideUpSelect();
            } else {// 显示上车站的可选站集合
                upSelectPanel.setVisibility(View.VISIBLE);
                upArrow.setImageResource(R.drawable.icon_up);
            }
        } else if (downStationView == v) {
            if (downSelectPanel.isShown()) {
                hideDownSelect();
            } else {// 显示下车站的可选站集合
                downSelectPanel.setVisibility(View.VISIBLE);
                downArrow.setImageResource(R.drawable.icon_up);
            }
        } else if (backButton == v) {
            onBackPressed();
        } else if (headRightView == v) {// 重置上车站和下车站和过滤条件
            // Because routeFilter is unchanged until back is pressed, reset restores the values
            // that came in with the intent, not blank defaults.
            reset();
        } else if (upAllText == v) {
            // "全部" is the marker for no station chosen. onBackPressed turns it back into null.
            upStationText.setText("全部");
            hideUpSelect();
        } else if (downAllText == v) {
            downStationText.setText("全部");
            hideDownSelect();
        }
    }

    private void hideUpSelect() {
        upSelectPanel.setVisibility(View.GONE);
        upArrow.setImageResource(R.drawable.icon_down);
    }

    private void hideDownSelect() {
        downSelectPanel.setVisibility(View.GONE);
        downArrow.setImageResource(R.drawable.icon_down);
    }

    /** 重置过滤条件和上下车站 */
    private void reset() {
        // Each box is checked when its bit is set in the mask. For example, a filter holding the
        // discount and group bits checks those two boxes and leaves can-buy unchecked.
        discountCheck.setChecked(FilterParams.FILTER_DISCOUNT == (routeFilter.filter & FilterParams.FILTER_DISCOUNT));
        canBuyCheck.setChecked(FilterParams.FILTER_CAN_BUY == (routeFilter.filter & FilterParams.FILTER_CAN_BUY));
        groupCheck.setChecked(FilterParams.FILTER_GROUP == (routeFilter.filter & FilterParams.FILTER_GROUP));
        upStationText.setText(routeFilter.upStation == null ? "全部" : routeFilter.upStation);
        downStationText.setText(routeFilter.downStation == null ? "全部" : routeFilter.downStation);
    }

    @Override
    public void onBackPressed() {
        // Starting from FILTER_NONE and OR-ing only the checked flags means an unchecked box
        // always clears its bit.
        routeFilter.filter = FilterParams.FILTER_NONE;
        if (discountCheck.isChecked()) {
            routeFilter.filter = routeFilter.filter | FilterParams.FILTER_DISCOUNT;
        }
        if (canBuyCheck.isChecked()) {
            routeFilter.filter = routeFilter.filter | FilterParams.FILTER_CAN_BUY;
        }
        if (groupCheck.isChecked()) {
            routeFilter.filter = routeFilter.filter | FilterParams.FILTER_GROUP;
        }
        String upStation = upStationText.getText().toString();
        String downStation = downStationText.getText().toString();
        // Mirrors reset: a null station is shown as "全部", and "全部" is stored back as null.
        routeFilter.upStation = "全部".equals(upStation) ? null : upStation;
        routeFilter.downStation = "全部".equals(downStation) ? null : downStation;
        // The result goes to whichever activity started this one. The class named here only sets
        // the intent's component.
        Intent data = new Intent(this, CoachResultActivity.class);
        data.putExtra("object", routeFilter);
        setResult(RESULT_OK, data);
        // The result is set before super finishes the activity, so the caller receives it.
        super.onBackPressed();
    }

    /** 重新设置listView的高度 */
    private void setListViewHight(ListView list, List data) {
        if (data == null) return;
        ViewGroup.LayoutParams params = list.getLayoutParams();
        params.height = data.size() * PageHelp.dip2px(getMetrics(), 45)
                + Math.max(0, data.size() - 1) * list.getDividerHeight();
        list.setLayoutParams(params);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (upList == parent) {
            String station = (String) upStations.get(position);
            if (!Misc.isEmpty(station)) {
                upStationText.setText(station);
                hideUpSelect();
            }
        } else if (downList == parent) {
            String station = (String) downStations.get(position);
            if (!Misc.isEmpty(station)) {
                downStationText.setText(station);
                hideDownSelect();
            }
        }
    }

    private final class StationAdapter extends BaseAdapter {
        /**
         * Starts empty so getCount is 0 before setData. setData ignores null and keeps the current
         * list.
         */
        List items = new ArrayList();
        LayoutInflater inflater = getLayoutInflater();

        public final void setData(List data) {
            if (data == null) return;
            this.items = data;
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            String item = (String) items.get(position);
            if (convertView == null) {
                // Rows are reused through convertView, and only their text is reset. Inflating
                // with a null parent drops the layout_* attributes on the row's root.
                convertView = inflater.inflate(R.layout.routeresult_filter_item, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.name);
            textView.setText(item);
            return convertView;
        }
    }
}
