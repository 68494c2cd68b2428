/*
 * Lets the user pick a refund reason for an order, re-checks the refund fee, then submits the
 * refund. onCreate takes a TicketDetail from the "object" extra and loads the Order from the
 * persister by "unite_id". The starting fee comes from getCost when "iseasy" is set, otherwise
 * from getDistance. Confirming builds refundCause from the selected row and runs FeeQueryTask. If
 * the fee it reloads differs, dialog 1 asks the user to accept it before SubmitRefundTask runs;
 * otherwise submission starts at once. On success the refreshed order is persisted and RESULT_OK
 * is returned.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.ticket.TicketDetail;
import com.norsato.chezhang.ticket.TicketService;
import com.norsato.tern.util.Misc;
import com.norsato.ui.myview.ConfirmDialog;

import java.io.Serializable;

public class OrderRefundCauseActivity extends FragmentBaseActivity implements View.OnClickListener {
    private Button confirmButton;
    ViewGroup itemsContainer;
    View tipView;

    private TicketService ticketManager;
    /**
     * Fee last shown to the user. FeeQueryTask compares the freshly loaded fee against it to
     * decide whether the user must confirm again.
     */
    private double poundage;
    private String uniteId;
    private Order order;
    private boolean isEasy;

    /**
     * The last entry is the free-text option. initView and onClick find it by its last position
     * and its label, so it must stay last.
     */
    String[] causes = { "赶不上车", "计划有变", "定错日期", "定错路线", "重复下单", "突然不想买了", "其他原因" };
    /**
     * Index of the chosen row, null until the user taps one. It equals both the child position in
     * itemsContainer and the view id that initView sets.
     */
    Integer selectedIndex = null;
    /** 退票原因 */
    private String refundCause;
    /** 临时保存的票务详情信息 */
    private TicketDetail ticketDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_refund_cause);
        initHeader("退票原因", true);

        ticketManager = m_DataSource.getService(TicketService.class);
        Serializable object = getIntent().getSerializableExtra("object");
        if (object == null) {
            showmsg("退票信息异常，请稍后再试~");
        } else {
            // Only a TicketDetail extra is kept. Any other Serializable leaves ticketDetail null,
            // which leads to the error branch below.
            if (object instanceof TicketDetail) ticketDetail = (TicketDetail) object;
            uniteId = getIntent().getStringExtra("unite_id");
            order = m_DataSource.getPersister(Order.class).get(uniteId);
            isEasy = getIntent().getBooleanExtra("iseasy", false);
            if (order == null || ticketDetail == null) {
                showmsg("订单数据异常，请稍后再试~");
                finish();
            } else {
                // For example, with iseasy true the fee is ticketDetail.getCost(); with it false
                // or absent the fee is getDistance().
                poundage = isEasy ? ticketDetail.getCost() : ticketDetail.getDistance();
                initView();
            }
        }
    }

    private void initView() {
        tipView = findViewById(R.id.v_tip);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
        itemsContainer = (ViewGroup) findViewById(R.id.v_refunditems);
        // Clearing first makes child i line up exactly with causes[i], which every index lookup
        // below relies on.
        itemsContainer.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        // 加载可见内容
        for (int i = 0; i < causes.length; i++) {
            // Passing the container as root attaches each inflated row to it, so rows are appended
            // in causes order.
            inflater.inflate(R.layout.order_refund_item, itemsContainer);
        }

        for (int i = 0; i < causes.length; i++) {
            View item = itemsContainer.getChildAt(i);
            TextView contentView = (TextView) item.findViewById(R.id.tv_content);
            EditText editText = (EditText) item.findViewById(R.id.et_content);
            View line = item.findViewById(R.id.v_line);
            // Hides the divider under the last row only.
            line.setVisibility(i == causes.length - 1 ? View.GONE : View.VISIBLE);
            // The row's id is set to its index (0 to 6), so the click handler can recover the
            // position through getId.
            item.setId(i);
            contentView.setText(causes[i]);
            item.setOnClickListener(itemClickListener);
            // 其他原因 手工输入
            editText.setVisibility(i == causes.length - 1 ? View.VISIBLE : View.GONE);
            // 编辑框获取焦点 选中该项
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // 已选中的项获得焦点时不再选（选中时编辑框隐藏再显示，会再次获得焦点）
                    if (hasFocus && !Integer.valueOf(item.getId()).equals(selectedIndex)) itemClickListener.onClick(item);
                }
            });
        }

    }

    /**
     * Swaps label and edit box. The previously selected row goes back to showing its label. The
     * newly selected row hides its label and shows a focused edit box. The hidden TextView keeps
     * its text, and confirm reads that text.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (selectedIndex != null) {// 取消已经选择的项目
                View item = itemsContainer.getChildAt(selectedIndex);
                TextView contentView = (TextView) item.findViewById(R.id.tv_content);
                EditText editText = (EditText) item.findViewById(R.id.et_content);
                contentView.setVisibility(View.VISIBLE);
                editText.setVisibility(View.GONE);
            }
            selectedIndex = v.getId();
            if (selectedIndex != null) {
                View item = itemsContainer.getChildAt(selectedIndex);
                TextView contentView = (TextView) item.findViewById(R.id.tv_content);
                EditText editText = (EditText) item.findViewById(R.id.et_content);
                contentView.setVisibility(View.GONE);
                editText.setVisibility(View.VISIBLE);
                // Requesting focus fires the row's focus listener. selectedIndex already equals
                // this row's id, so the listener does not call back into this handler.
                editText.requestFocus();
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (confirmButton == v) {
            if (selectedIndex == null) {
                showmsg("请选择退票原因");
                return;
            }
            String selectedCause;
            View item = itemsContainer.getChildAt(selectedIndex);
            TextView contentView = (TextView) item.findViewById(R.id.tv_content);
            // The free-text row is found by comparing its label with the last cause. If the user
            // typed "x", the cause becomes the last label followed by ",x". With nothing typed, it
            // is the label alone.
            if (causes[causes.length - 1].equals(contentView.getText())) {
                EditText editText = (EditText) item.findViewById(R.id.et_content);
                selectedCause = causes[causes.length - 1];
                if (!Misc.isEmpty(Misc.toString(editText.getText()))) {
                    selectedCause += "," + Misc.toString(editText.getText());
                }
            } else {
                selectedCause = Misc.toString(contentView.getText());
            }
            refundCause = selectedCause;
            // The fee is always queried again before submission. Submission then goes through
            // FeeQueryTask.onSuccess, either directly or via dialog 1.
            new FeeQueryTask(this).execute();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // FeeQueryTask shows this id when the fee has changed. Both buttons call removeDialog(1)
        // so Android does not cache the dialog, and the next showDialog(1) rebuilds it with the
        // current poundage.
        if (1 == id) {
            // 确认退票对话框
            ConfirmDialog payDailog = new ConfirmDialog(this);
            payDailog.setTitle("注意");
            payDailog.setMessage("退票手续费已更新为 ￥" + poundage + "元，是否要继续退票？");
            payDailog.setPositiveText("继续退票");
            payDailog.setNegativeText("返回");
            payDailog.setOnCancelListener(new ConfirmDialog.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    removeDialog(1);
                }
            });
            payDailog.setOnConfirmedListener(new ConfirmDialog.OnConfirmedListener() {

                @Override
                public void onClick(View button) {
                    removeDialog(1);
                    new SubmitRefundTask().execute();
                }
            });
            dialog = payDailog.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Saves both fee values from the fresh detail onto the order and flushes it. The guard checks
     * the fields, not the argument.
     */
    private void updatePoundage(TicketDetail info) {
        if (order != null && ticketDetail != null) {
            order.setOnlineRefundFee(info.getDistance());
            order.setEasyRefundFee(info.getCost());
            order.markUpdate();
            order.flush();
        }
    }

    private final class FeeQueryTask extends AbstractAsyncTask<String, Void> {

        public FeeQueryTask(Activity activity) {
            super(activity, "请稍候...", true, false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Replaces the stored detail with the server's current one. A null result makes the
            // task report failure.
            ticketDetail = ticketManager.loadRefundSituation(order.getPersistenceId().getRemoteId());
            return ticketDetail != null ? true : false;
        }

        @Override
        protected void onSuccess() {
            double latestPoundage;
            if (isEasy) {
                latestPoundage = ticketDetail.getCost();
            } else {
                latestPoundage = ticketDetail.getDistance();
            }
            // Exact double comparison, so any difference asks for confirmation. For example, a
            // shown fee of 5.0 and a fresh 6.0 set poundage to 6.0, save it on the order, and open
            // dialog 1.
            if (latestPoundage != poundage) {// 退票手续费有了变化，要提示用户重新确认
                poundage = latestPoundage;
                updatePoundage(ticketDetail);
                showDialog(1);
            } else {
                new SubmitRefundTask().execute();
            }
        }

        @Override
        protected void onFailure() {
            showmsg("更新退票信息失败，请稍后再试！");
        }
    }

    final class SubmitRefundTask extends AbstractAsyncTask<String, Void> {

        public SubmitRefundTask() {
            super(OrderRefundCauseActivity.this, "申请退票中...", true, false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (order == null) return false;
            // The task's result is applyRefund's return value. The order is reloaded from the
            // service either way and may come back null, which is why onSuccess checks it.
            boolean rs = order.applyRefund(refundCause, isEasy);
            order = ticketManager.updateOrderdata(order.getPersistenceId().getRemoteId());
            return rs;
        }

        @Override
        protected void onSuccess() {
            super.onSuccess();
            if (order != null) {
                order.markUpdate();
                order.flush();
            }
            setResult(RESULT_OK);
            finish();
        }
    }
}
