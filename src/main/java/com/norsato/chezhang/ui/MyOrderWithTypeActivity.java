/*
 * Lists the user's orders of a single type, taken from the int extra "object", in one list. Types
 * 6, 11 and 12 set their own header text; any other value, including the default -1, keeps the
 * myorder title. onCreate sets up the adapter and then either opens login or calls
 * processOrderdelay, which posts OrderTypeProcessRunnable on the list view. After a successful
 * login, onActivityResult refreshes the login user and posts the runnable again. processOrder
 * shows a loading tip and starts an OrderTypeLoader thread. Tapped rows open OrderActivity unless
 * the order was booked on phone.
 */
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
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;

import java.util.Collections;
import java.util.List;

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
        // -1 is used when the extra is missing, which falls through to the default header.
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
        // Stores the current user in the inherited login-user field before the login check below.
        m_LoginUser = m_SystemService.getCurrentUser();
        tipView = (TextView) findViewById(R.id.tv_tip);
        orderList = (ListView) findViewById(R.id.lv_orders);
        orderList.setOnItemClickListener(this);
        adapter = new OrderAdapter();
        orderList.setAdapter(adapter);
        if (!hasLogin()) {
            goToLogin(REQUEST_LOGIN);
        } else {
            // orders is still null on a fresh create, so the tip view is made visible to carry the
            // loading text.
            if (orders == null) {
                showView(tipView);
            }
            processOrderdelay();
        }
    }

    /**
     * Posts the load on the list view 10 ms later; both the first creation and a successful login
     * return go through here.
     */
    private void processOrderdelay() {
        orderList.postDelayed(new OrderTypeProcessRunnable(this), 10);
    }

    /**
     * Sets the loading text on the UI thread before the background thread starts.
     */
    final void processOrder() {
        tipView.setText("加载订单中...");
        new Thread(new OrderTypeLoader(this)).start();
    }

    /**
     * position indexes orders directly, so orders must match the adapter's rows in the same order.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Order order = (Order) orders.get(position);
        // Phone bookings have no detail page, so only a message is shown and no activity starts.
        if (order.isBookOnPhone()) {
            showmsg("此订单为电话订票，无更详细的信息");
            return;
        }
        Intent intent = new Intent(this, OrderActivity.class);
        intent.putExtra("object", order.getPersistenceId().getRemoteId());
        startActivity(intent);
    }

    /**
     * A successful login reloads the user before the orders are fetched; any other result closes
     * the screen.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == RESULT_OK) {
                updateLoginUser();
                processOrderdelay();
                return;
            }
            finish();
        }
    }

    /**
     * Starts with an empty list, so the list shows no rows until setData supplies one.
     */
    final class OrderAdapter extends BaseAdapter {
        LayoutInflater inflater = MyOrderWithTypeActivity.this.getLayoutInflater();
        private List<Order> items = Collections.emptyList();

        private OrderAdapter() {
        }

        /**
         * A null list is ignored and the previous rows stay; the given list is stored as it is.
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

        /**
         * The row position doubles as the item id.
         */
        public final long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the holder kept in a recycled row's tag. Each branch resets visibility because a
         * row can switch between a phone booking and a regular order.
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
            // The cast relies on every order booked on phone being a BookOrder; the state bar,
            // return section and state text are hidden.
            if (item.isBookOnPhone()) {
                BookOrder phoneOrder = (BookOrder) item;
                holder.goCoachView.setText(phoneOrder.getCoachName());
                holder.goTimeView.setText(PageHelp.formatLongTime(phoneOrder.getDepartTime()));
                // Phone orders show no amount.
                holder.amountView.setVisibility(View.GONE);
                hideView(new View[]{holder.stateBarView, holder.backCoachLayout, holder.stateView});
                holder.createTimeView.setText("创建时间：" + PageHelp.formatLongTime(item.getCreateTime()));
            } else {
                showView(holder.stateBarView);
                // The label is "去程" when there is a return coach and "单程" otherwise, then the
                // outbound count and "张" are appended; an outbound count of 1 with no return gives
                // "单程1张".
                StringBuilder label = new StringBuilder();
                if (item.getBackCoach() != null) {
                    holder.backCoachView.setText(item.getBackCoach().getCoachTitle());
                    // With no flow-depart text the full departure time is shown; otherwise only
                    // the date is shown, followed by the flow-depart text.
                    if (Misc.isEmpty(item.getBackCoach().getFlowDepart())) {
                        holder.backTimeView.setText(PageHelp.formatLongTime(item.getBackCoach().getDepartTime()) + "  回程" + item.getBackCount() + "张");
                    } else {
                        holder.backTimeView.setText(PageHelp.formatDate(item.getBackCoach().getDepartTime()) + "  " + item.getBackCoach().getFlowDepart() + "  回程" + item.getBackCount() + "张");
                    }
                    label.append("去程");
                    showView(holder.backCoachLayout);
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
                // This undoes the GONE left by a recycled phone-order row.
                holder.amountView.setVisibility(View.VISIBLE);
                holder.amountView.setText(PageHelp.formatFee(Double.valueOf(item.getSumAmount())));
                holder.createTimeView.setText("下单时间：" + PageHelp.formatLongTime(item.getCreateTime()));
                // An empty state text hides the state view, so a recycled row does not keep an old
                // state.
                if (Misc.isEmpty(item.getStateDisplay())) {
                    hideView(new View[]{holder.stateView});
                } else {
                    showView(holder.stateView);
                    holder.stateView.setText(item.getStateDisplay());
                    // The states listed here are coloured main_color; every other state uses
                    // col_first.
                    if (item.isState(Order.ORDER_STATE_WAITTING) || item.isState(Order.ORDER_STATE_PAYFAIL) || item.isState(Order.ORDER_STATE_PAYCONFIRM) || item.isState(Order.ORDER_STATE_RETURNED) || item.isState(Order.ORDER_STATE_RETURNEDING) || item.isState(Order.ORDER_STATE_CHANGERED) || item.isState(Order.ORDER_STATE_APPLYRETURNEDING) || item.isState(Order.ORDER_STATE_TIMEOUTPAYSUCC)) {
                        holder.stateView.setTextColor(MyOrderWithTypeActivity.this.getResources().getColor(R.color.main_color));
                    } else {
                        holder.stateView.setTextColor(MyOrderWithTypeActivity.this.getResources().getColor(R.color.col_first));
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
