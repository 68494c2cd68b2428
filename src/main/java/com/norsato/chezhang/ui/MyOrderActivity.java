/*
 * Shows the signed-in user's orders on two swipeable pages, one list for valid orders and one for
 * invalid orders, with two tab labels above and a sliding bar under them. onCreate builds both
 * pages in initView, gives each list its own OrderAdapter and sizes the bar to half the screen
 * width. It then either opens login or posts OrderInitRunnable. A successful login comes back
 * through onActivityResult to processOrder, which shows a loading tip and starts an OrderLoader
 * thread. Tab clicks call moveBar and switch the pager; moveBar keeps currentPosition, which
 * onItemClick reads to decide which order list a tapped row belongs to.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.BookOrder;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.user.User;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyOrderActivity extends FragmentBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private TextView validOrderTab;
    private TextView invalidOrderTab;
    private View moveBarView;
    private ViewPager viewPager;
    /**
     * Index of the highlighted page: 0 for valid orders and 1 for invalid orders; moveBar updates
     * it and onItemClick reads it.
     */
    private int currentPosition = 0;
    User user;
    /**
     * Holds one translate animation per getAnimation key, so each tab-to-tab slide is built only
     * once.
     */
    private SparseArray animationCache = new SparseArray();
    List pageViews;
    View validOrderView;
    private View invalidOrderView;
    private ListView validOrderList;
    private ListView invalidOrderList;
    List validOrders;
    List invalidOrders;
    OrderAdapter validAdapter;
    OrderAdapter invalidAdapter;
    TextView invalidTipView;
    TextView validTipView;
    private ViewPager.OnPageChangeListener pageChangeListener = new OrderPageChangeListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myorder);
        initHeader(R.string.myorder, true);
        user = m_SystemService.getCurrentUser();
        validOrderView = findViewById(R.layout.myorder_validorder);
        invalidOrderView = findViewById(R.layout.myorder_invalidorder);
        // initView inflates the two page views and their tip views; the list lookups below search
        // those inflated views, so it must run before them.
        initView();
        validOrderList = (ListView) validOrderView.findViewById(R.id.lv_validorder);
        validOrderList.setOnItemClickListener(this);
        validAdapter = new OrderAdapter();
        validOrderList.setAdapter(validAdapter);
        invalidOrderList = (ListView) invalidOrderView.findViewById(R.id.lv_invalidorder);
        invalidOrderList.setOnItemClickListener(this);
        invalidAdapter = new OrderAdapter();
        invalidOrderList.setAdapter(invalidAdapter);
        validOrderTab = (TextView) findViewById(R.id.tv_validorder);
        invalidOrderTab = (TextView) findViewById(R.id.tv_invalidorder);
        validOrderTab.setOnClickListener(this);
        invalidOrderTab.setOnClickListener(this);
        moveBarView = findViewById(R.id.v_login_moveBar);
        DisplayMetrics dMetrics = getMetrics();
        // Each of the two tabs gets half the screen, so the bar is that wide; on a 1080-pixel-wide
        // screen the bar is 540 pixels.
        int w = dMetrics.widthPixels / 2;
        ViewGroup.LayoutParams paramsBar = moveBarView.getLayoutParams();
        paramsBar.width = w;
        moveBarView.setLayoutParams(paramsBar);
        moveBarView.setTag(Integer.valueOf(0));
        // Without a login, orders are loaded only after the login screen returns RESULT_OK to
        // onActivityResult; otherwise OrderInitRunnable is posted on the bar view 10 ms later.
        if (!hasLogin()) {
            goToLogin(REQUEST_LOGIN);
        } else {
            moveBarView.postDelayed(new OrderInitRunnable(this), 10);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // user stays null if the screen was created before a login, so it is read again once a
        // login exists.
        if (user == null && hasLogin()) {
            user = m_SystemService.getCurrentUser();
        }
    }

    /**
     * Sets the loading text on the UI thread before the background thread starts; refresh is
     * passed on to OrderLoader, and validTipView must already be set by initView.
     */
    final void processOrder(boolean refresh) {
        validTipView.setText("加载订单中...");
        new Thread(new OrderLoader(this, refresh)).start();
    }

    public void onClick(View v) {
        // Matches the clicked view by identity against the two tabs; clicks on any other view do
        // nothing.
        if (validOrderTab == v) {
            moveBar(0);
            viewPager.setCurrentItem(0);
        } else if (invalidOrderTab == v) {
            moveBar(1);
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Does nothing when the bar is already at the requested position, so a repeated tap does not
     * restart the slide; otherwise it swaps the two tab colours and animates from the old position
     * to the new one.
     */
    final void moveBar(int position) {
        int oldPosition = currentPosition;
        if (oldPosition != position) {
            currentPosition = position;
            if (currentPosition == 0) {
                validOrderTab.setTextColor(getResources().getColor(R.color.main_color));
                invalidOrderTab.setTextColor(getResources().getColor(R.color.col_first));
            } else {
                validOrderTab.setTextColor(getResources().getColor(R.color.col_first));
                invalidOrderTab.setTextColor(getResources().getColor(R.color.main_color));
            }
            moveBarView.startAnimation(getAnimation(oldPosition, position));
        }
    }

    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.orderviewpager);
        pageViews = new ArrayList();
        getLayoutInflater();
        LayoutInflater inflater = LayoutInflater.from(this);
        validOrderView = inflater.inflate(R.layout.myorder_validorder, null);
        invalidOrderView = inflater.inflate(R.layout.myorder_invalidorder, null);
        invalidTipView = (TextView) invalidOrderView.findViewById(R.id.tv_tip);
        validTipView = (TextView) validOrderView.findViewById(R.id.tv_tip);
        pageViews.add(validOrderView);
        pageViews.add(invalidOrderView);
        OrderPagerAdapter pagerAdapter = new OrderPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
    }

    private Animation getAnimation(int fromPosition, int toPosition) {
        // animations are cached per (from, to) pair
        int key = (fromPosition * 10) + toPosition;
        // Worked keys: sliding 0→1 gives 0*10+1 = 1 and sliding 1→0 gives 1*10+0 = 10, so the two
        // directions never share an entry.
        Animation animation = (Animation) animationCache.get(key);
        if (animation == null) {
            int width = getMetrics().widthPixels / 2;
            // The bar moves horizontally from width*from to width*to; with width 540, a 0→1 slide
            // goes from x=0 to x=540.
            animation = new TranslateAnimation((float) (width * fromPosition), (float) (width * toPosition), 0.0f, 0.0f);
            // A translate animation does not move the view's layout, so fill-after is needed to
            // keep the bar at its end position once the 300 ms slide is over.
            animation.setFillAfter(true);
            animation.setDuration(300);
            animation.setInterpolator(AnimationUtils.loadInterpolator(this, 17432580));
            animationCache.put(key, animation);
        }
        return animation;
    }

    /**
     * Both lists share this listener, so the tapped list is chosen by currentPosition and not by
     * adapterView. position indexes validOrders or invalidOrders, so those lists must hold the
     * same items, in the same order, as the adapter on screen.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Order order;
        if (currentPosition == 0) {
            order = (Order) validOrders.get(position);
        } else {
            order = (Order) invalidOrders.get(position);
        }
        // Phone bookings have no detail page, so only a message is shown; other orders open
        // OrderActivity with their remote id under the "object" extra.
        if (order.isBookOnPhone()) {
            showmsg("此订单为电话订票，无更详细的信息");
        } else {
            startActivity(new Intent(this, OrderActivity.class).putExtra("object", order.getPersistenceId().getRemoteId()));
        }
    }

    /**
     * A cancelled or failed login closes the screen, because there are no orders to show without a
     * user.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == RESULT_OK) {
                processOrder(true);
            } else {
                finish();
            }
        }
    }

    /**
     * Starts with an empty list, so getCount is 0 and the list stays blank until setData is
     * called.
     */
    final class OrderAdapter extends BaseAdapter {
        LayoutInflater inflater = MyOrderActivity.this.getLayoutInflater();
        private List<Order> items = Collections.emptyList();

        private OrderAdapter() {
        }

        /**
         * A null list is ignored and the previous rows stay. The given list is stored as it is,
         * not copied.
         */
        public final void setData(List<Order> its) {
            if (its != null) {
                items = its;
                notifyDataSetChanged();
            }
        }

        public final int getCount() {
            return items.size();
        }

        public final Order getItem(int position) {
            return (Order) items.get(position);
        }

        /**
         * The row position doubles as the item id.
         */
        public final long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled between phone bookings and regular orders, so each branch sets the
         * visibility of every view whose visibility the other branch changes.
         */
        public final View getView(int position, View convertView, ViewGroup parent) {
            Order item = (Order) items.get(position);
            OrderItemHolder holder;
            if (convertView == null) {
                holder = new OrderItemHolder();
                convertView = inflater.inflate(R.layout.myorder_item, null);
                holder.goCoachView = (TextView) convertView.findViewById(R.id.tv_go_coah);
                holder.goTimeView = (TextView) convertView.findViewById(R.id.tv_go_depart_time);
                holder.backCoachView = (TextView) convertView.findViewById(R.id.tv_back_coah);
                holder.backTimeView = (TextView) convertView.findViewById(R.id.tv_back_depart_time);
                holder.amountView = (TextView) convertView.findViewById(R.id.tv_order_amount);
                holder.createTimeView = (TextView) convertView.findViewById(R.id.tv_create_time);
                holder.stateView = (TextView) convertView.findViewById(R.id.tv_state);
                holder.stateBarView = convertView.findViewById(R.id.v_state);
                holder.backCoachLayout = convertView.findViewById(R.id.ly_back_coach);
                convertView.setTag(holder);
            } else {
                holder = (OrderItemHolder) convertView.getTag();
            }
            // The cast relies on every order marked as booked on phone being a BookOrder; phone
            // rows show only coach name, departure time and creation time.
            if (item.isBookOnPhone()) {
                BookOrder phoneOrder = (BookOrder) item;
                hideView(new View[]{holder.stateBarView, holder.backCoachLayout, holder.stateView});
                holder.goCoachView.setText(phoneOrder.getCoachName());
                holder.goTimeView.setText(PageHelp.formatLongTime(phoneOrder.getDepartTime()));
                // Phone orders show no amount.
                holder.amountView.setVisibility(View.GONE);
                holder.createTimeView.setText("创建时间：" + PageHelp.formatLongTime(item.getCreateTime()));
            } else {
                showView(holder.stateBarView);
                // The label is "去程" when the order has a return coach and "单程" otherwise, then the
                // outbound count and "张" are appended; an outbound count of 2 with a return trip
                // gives "去程2张".
                StringBuilder label = new StringBuilder();
                if (item.getBackCoach() != null) {
                    showView(holder.backCoachLayout);
                    holder.backCoachView.setText(item.getBackCoach().getCoachTitle());
                    // With no flow-depart text the full departure time is shown; otherwise only
                    // the date is shown, followed by the flow-depart text.
                    if (Misc.isEmpty(item.getBackCoach().getFlowDepart())) {
                        holder.backTimeView.setText(PageHelp.formatLongTime(item.getBackCoach().getDepartTime()) + "  回程" + item.getBackCount() + "张");
                    } else {
                        holder.backTimeView.setText(PageHelp.formatDate(item.getBackCoach().getDepartTime()) + "  " + item.getBackCoach().getFlowDepart() + "  回程" + item.getBackCount() + "张");
                    }
                    label.append("去程");
                } else {
                    label.append("单程");
                    hideView(new View[]{holder.backCoachLayout});
                }
                if (item.getGoCoach() != null) {
                    holder.goCoachView.setText(item.getGoCoach().getCoachTitle());
                    if (Misc.isEmpty(item.getGoCoach().getFlowDepart())) {
                        holder.goTimeView.setText(PageHelp.formatLongTime(item.getGoCoach().getDepartTime()) + "  " + label.append(item.getGoCount()).append("张"));
                    } else {
                        holder.goTimeView.setText(PageHelp.formatDate(item.getGoCoach().getDepartTime()) + "  " + item.getGoCoach().getFlowDepart() + "  " + label.append(item.getGoCount()).append("张"));
                    }
                }
                // This undoes the GONE that a recycled phone-order row may carry.
                holder.amountView.setVisibility(View.VISIBLE);
                holder.amountView.setText(PageHelp.formatFee(Double.valueOf(item.getSumAmount())));
                holder.createTimeView.setText("下单时间：" + PageHelp.formatLongTime(item.getCreateTime()));
                if (Misc.isEmpty(item.getStateDisplay())) {
                    hideView(new View[]{holder.stateView});
                } else {
                    showView(holder.stateView);
                    holder.stateView.setText(item.getStateDisplay());
                    // The states listed here are coloured main_color; any other state, and any
                    // other state text, uses col_first.
                    if (item.isState(Order.ORDER_STATE_WAITTING) || item.isState(Order.ORDER_STATE_PAYFAIL) || item.isState(Order.ORDER_STATE_PAYCONFIRM) || item.isState(Order.ORDER_STATE_RETURNED) || item.isState(Order.ORDER_STATE_RETURNEDING) || item.isState(Order.ORDER_STATE_CHANGERED) || item.isState(Order.ORDER_STATE_APPLYRETURNEDING) || item.isState(Order.ORDER_STATE_TIMEOUTPAYSUCC)) {
                        holder.stateView.setTextColor(MyOrderActivity.this.getResources().getColor(R.color.main_color));
                    } else {
                        holder.stateView.setTextColor(MyOrderActivity.this.getResources().getColor(R.color.col_first));
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * Caches a row's child views in the row's tag, so findViewById runs only once for each
     * inflated row.
     */
    private final class OrderItemHolder {
        TextView amountView;
        TextView backCoachView;
        View backCoachLayout;
        TextView backTimeView;
        TextView createTimeView;
        TextView goCoachView;
        TextView goTimeView;
        TextView stateView;
        View stateBarView;

        private OrderItemHolder() {
        }
    }
}
