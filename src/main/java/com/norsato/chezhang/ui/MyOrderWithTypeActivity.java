package com.norsato.chezhang.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.BookOrder;
import com.norsato.chezhang.ticket.Order;
import com.norsato.tern.util.StringUtil;
import com.norsato.ui.app.AppUtil;

import java.util.Collections;
import java.util.List;

/**
 * Single order list filtered by the type passed in the "object" extra.
 */
public class MyOrderWithTypeActivity extends FragmentBaseActivity implements AdapterView.OnItemClickListener {
    int orderType;
    List orders;
    ListView orderList;
    TextView tipView;
    OrderAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myorder_with_type);
        // A missing extra gives -1. Types 6, 11 and 12 get their own titles; any other value keeps
        // R.string.myorder.
        orderType = getIntent().getIntExtra("object", -1);
        String header = getString(R.string.myorder);
        if (6 == orderType) {
            header = "待付款";
        } else if (11 == orderType) {
            header = "待坐车";
        } else if (12 == orderType) {
            header = "已坐车";
        }
        initHeader(header, true);
        currentUser = userSession.getCurrentUser();
        tipView = (TextView) findViewById(R.id.tv_tip);
        orderList = (ListView) findViewById(R.id.lv_orders);
        orderList.setOnItemClickListener(this);
        adapter = new OrderAdapter();
        orderList.setAdapter(adapter);
        if (!hasLogin()) {
            goToLogin(1000);
        } else {
            // orders is still null on a fresh create, so the tip view is shown to carry the
            // loading text.
            if (orders == null) {
                showView(tipView);
            }
            processOrderdelay();
        }
    }

    /**
     * The load is posted to the list's message queue after 10 ms rather than run inline.
     */
    private void processOrderdelay() {
        orderList.postDelayed(new OrderTypeProcessRunnable(this), 10);
    }

    /**
     * Sets the loading text first, then loads on a new thread so the calling thread is not
     * blocked.
     */
    final void processOrder() {
        tipView.setText("加载订单中...");
        new Thread(new OrderTypeLoader(this)).start();
    }

    /**
     * position indexes orders, which must match the adapter's items in the same order. Phone
     * orders have no detail screen.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Order order = (Order) orders.get(position);
        if (order.isPhone()) {
            showmsg("此订单为电话订票，无更详细的信息");
            return;
        }
        Intent intent = new Intent(this, OrderActivity.class);
        intent.putExtra("object", order.getDetail().getId());
        startActivity(intent);
    }

    /**
     * 1000 is the login request. On RESULT_OK (-1) the login user is refreshed before reloading;
     * any other result closes the screen.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000) {
            if (resultCode == -1) {
                updateLoginUser();
                processOrderdelay();
                return;
            }
            finish();
        }
    }

    final class OrderAdapter extends BaseAdapter {
        LayoutInflater inflater = MyOrderWithTypeActivity.this.getLayoutInflater();
        private List<Order> items = Collections.emptyList();

        private OrderAdapter() {
        }

        /**
         * Null is ignored and the current rows stay. A non-null list is kept by reference.
         */
        public final void setData(List<Order> items) {
            if (items != null) {
                this.items = items;
                notifyDataSetChanged();
            }
        }

        public final int getCount() {
            return items.size();
        }

        public final Order getItem(int position) {
            return (Order) items.get(position);
        }

        public final long getItemId(int position) {
            return (long) position;
        }

        /**
         * Reused rows keep the last order's visibility, so each branch explicitly sets the state
         * bar, return-coach block, amount and state view.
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
            if (item.isPhone()) {
                BookOrder phoneOrder = (BookOrder) item;
                holder.goCoachView.setText(phoneOrder.getTypeName());
                holder.goTimeView.setText(AppUtil.formatDateMinute(phoneOrder.getExpireTime()));
                // 8 is View.GONE, so phone orders show no amount.
                holder.amountView.setVisibility(8);
                hideView(new View[]{holder.stateBarView, holder.backCoachLayout});
                holder.createTimeView.setText("创建时间：" + AppUtil.formatDateMinute(item.getCreateTime()));
            } else {
                showView(holder.stateBarView);
                // The label is 去程 with a return coach and 单程 without, followed by the count, e.g.
                // 单程1张.
                StringBuilder label = new StringBuilder();
                if (item.getReturnCoach() != null) {
                    holder.backCoachView.setText(item.getReturnCoach().getName());
                    // With no weekday the time includes minutes. With a weekday, only the date and
                    // the weekday are shown.
                    if (StringUtil.isEmpty(item.getReturnCoach().getWeekday())) {
                        holder.backTimeView.setText(AppUtil.formatDateMinute(item.getReturnCoach().getDepartTime()) + "  回程" + item.getReturnTicketCount() + "张");
                    } else {
                        holder.backTimeView.setText(AppUtil.formatDate(item.getReturnCoach().getDepartTime()) + "  " + item.getReturnCoach().getWeekday() + "  回程" + item.getReturnTicketCount() + "张");
                    }
                    label.append("去程");
                    showView(holder.backCoachLayout);
                } else {
                    label.append("单程");
                    hideView(new View[]{holder.backCoachLayout});
                }
                if (item.getGoCoach() != null) {
                    holder.goCoachView.setText(item.getGoCoach().getName());
                    if (StringUtil.isEmpty(item.getGoCoach().getWeekday())) {
                        holder.goTimeView.setText(AppUtil.formatDateMinute(item.getGoCoach().getDepartTime()) + "  " + label.append(item.getTicketCount()).append("张"));
                    } else {
                        holder.goTimeView.setText(AppUtil.formatDate(item.getGoCoach().getDepartTime()) + "  " + item.getGoCoach().getWeekday() + "  " + label.append(item.getTicketCount()).append("张"));
                    }
                }
                // 0 is View.VISIBLE, undoing GONE left by a recycled phone-order row.
                holder.amountView.setVisibility(0);
                holder.amountView.setText(AppUtil.formatPrice(Double.valueOf(item.getAmount())));
                holder.createTimeView.setText("下单时间：" + AppUtil.formatDateMinute(item.getCreateTime()));
                if (StringUtil.isEmpty(item.getStateName())) {
                    hideView(new View[]{holder.stateView});
                } else {
                    showView(holder.stateView);
                    holder.stateView.setText(item.getStateName());
                    // These states get main_color; any other named state gets col_first.
                    if (item.matchesState(Order.STATUS_WAIT_PAY) || item.matchesState(Order.STATUS_PAY_FAILED) || item.matchesState(Order.STATUS_CONFIRMING) || item.matchesState(Order.STATUS_REFUNDED) || item.matchesState(Order.STATUS_REFUNDING) || item.matchesState(Order.STATUS_CHANGED) || item.matchesState(Order.STATUS_RETURNED) || item.matchesState(Order.STATUS_TIMEOUT_PAID)) {
                        holder.stateView.setTextColor(MyOrderWithTypeActivity.this.getResources().getColor(R.color.main_color));
                    } else {
                        holder.stateView.setTextColor(MyOrderWithTypeActivity.this.getResources().getColor(R.color.col_first));
                    }
                }
            }
            return convertView;
        }
    }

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
