/*
 * Lets the user apply to refund an order through either the easy-refund or the online-refund path,
 * chosen by the "isEasy" intent extra. onCreate loads the order from the local persister by
 * "unite_id", takes the refund situation from the "object" extra and writes its two fees into the
 * order. initView then binds the views, and initData shows either the price breakdown or the
 * deadline-passed layout. A refund goes either through OrderRefundCauseActivity (request code 2)
 * or through FetchRefundInfoTask. That task reloads the refund situation and then either asks for
 * confirmation when the fee changed or runs SubmitRefundTask. The fields order, refundInfo,
 * poundage and handlingFee are shared by these steps and are replaced as fresh data arrives.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.ticket.TicketDetail;
import com.norsato.chezhang.ticket.TicketService;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.ConfirmDialog;

import java.io.Serializable;
import java.math.BigDecimal;

public class OrderOnlineRefundActivity extends FragmentBaseActivity implements View.OnClickListener {
    private TextView refundTipView;
    private TextView refundDescView, amountView, handlingFeeView, refundAmountView;
    private TextView refundButtonView;
    private View amountLayout;
    private View refundTipLayout;
    private View overtimeLayout;
    private View refundSuccLayout;
    private View refundBtnsLayout;
    private TextView refundSuccText;
    private TextView overtimeText;
    private Button causeButton;
    private Button selfRefundButton;
    private Order order;
    private String uniteId;
    /**
     * Set from the "isEasy" extra; it picks the fees, the texts and which refundInfo getters are
     * read throughout.
     */
    boolean isEasyRefund = false;//易退票
    private TicketService ticketManager;
    private TicketDetail refundInfo;
    /**
     * handlingFee is the fee shown and checked against the paid amount; poundage is the fee last
     * shown to the user, compared with the freshly loaded fee before submitting.
     */
    private double poundage, handlingFee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_online_refund);
        isEasyRefund = getIntent().getBooleanExtra("isEasy", false);
        ticketManager = m_DataSource.getService(TicketService.class);
        initHeader(isEasyRefund ? "易退票" : "线上退票", true);

        Serializable serializable = getIntent().getSerializableExtra("object");
        if (serializable == null) {
            showmsg("退票信息异常，请稍后再试~");
        } else {
            if (serializable instanceof TicketDetail) {
                refundInfo = (TicketDetail) serializable;
            }
            uniteId = getIntent().getStringExtra("unite_id");
            order = m_DataSource.getPersister(Order.class).get(uniteId);
            // refundInfo stays null when the extra is not a TicketDetail, so that case also ends
            // here.
            if (order == null || refundInfo == null) {
                showmsg("订单数据异常，请稍后再试~");
                finish();
            } else {
                // Runs before initData, so updatePriceView reads the fees just copied into the
                // order.
                updatePoundage(refundInfo);// 显示的手续费是打开时的退票情况中的
                initView();
                initData();
            }
        }
    }

    private void initView() {
        refundDescView = ((TextView) findViewById(R.id.tv_refund_desc));
        amountView = (TextView) findViewById(R.id.tv_amount);
        handlingFeeView = (TextView) findViewById(R.id.tv_handing_fee);
        refundAmountView = (TextView) findViewById(R.id.tv_refund_amount);
        refundButtonView = (TextView) findViewById(R.id.tv_refund);
        refundButtonView.setOnClickListener(this);
        causeButton = (Button) findViewById(R.id.btn_refund_cause);
        causeButton.setOnClickListener(this);
        selfRefundButton = (Button) findViewById(R.id.btn_self_refund);
        selfRefundButton.setOnClickListener(this);
        overtimeLayout = findViewById(R.id.v_overtime);
        overtimeText = (TextView) findViewById(R.id.tv_overtime);
        refundSuccLayout = findViewById(R.id.v_refund_succ);
        refundSuccText = (TextView) findViewById(R.id.tv_refund_succ);
        refundBtnsLayout = findViewById(R.id.v_refundbtns);
        selfRefundButton = (Button) findViewById(R.id.btn_self_refund);

        refundTipLayout = findViewById(R.id.v_refund_tip);
        amountLayout = findViewById(R.id.v_amount);
        refundTipView = (TextView) findViewById(R.id.tv_refund_tip);
    }

    private void initData() {

        // Easy refund reads the rule text from getTime() and online refund from getToStation(); an
        // empty text hides the description.
        String refundRules = isEasyRefund ? refundInfo.getTime() : refundInfo.getToStation();

        if (!Misc.isEmpty(refundRules)) {
            showView(refundDescView);
            refundDescView.setText(refundRules);
        } else {
            hideView(refundDescView);
        }
        // The price view appears only while the chosen service is still open: isRefundable() for
        // easy refund, isChargeable() for online refund; otherwise the overtime layout is shown.
        if ((isEasyRefund && refundInfo.isRefundable()) || (!isEasyRefund && refundInfo.isChargeable()))
            updatePriceView();
        else
            showOvertimeView();
    }

    private void updatePriceView() {
        handlingFee = isEasyRefund ? order.getEasyRefundFee() : order.getOnlineRefundFee();
        poundage = handlingFee;
        amountView.setText("￥" + PageHelp.formatFee(order.getSumAmount()));
        handlingFeeView.setText("￥" + PageHelp.formatFee(handlingFee));

        double fee = order.getPayAmount();

        // Both amounts go through decimal strings into BigDecimal so the subtraction avoids binary
        // rounding; for example 25.5 paid minus a 3 fee gives 22.5.
        double refAmount = new BigDecimal(Misc.toDecimalString(fee)).subtract(new BigDecimal(Misc.toDecimalString(handlingFee))).doubleValue();
        // A zero or negative result is shown as ￥0 without the arrival note, as when 3 is paid and
        // the fee is 3.
        String refundAmount = "￥" + (refAmount > 0 ? PageHelp.formatFee(refAmount) : 0);
        String refunAmStr = refAmount > 0 ? refundAmount + PageHelp.addColorToText(" (预计7个工作日到账)", "#5d5a5a") : refundAmount;
        refundAmountView.setText(Html.fromHtml(refunAmStr));
        refundTipView.setText(isEasyRefund
                ? "购买本班次的旅客，可以享受由畅途平台提供的付费易退票服务，轻松一点即可退票！"
                : "购买本班次的旅客，可以享受由畅途平台提供的付费线上退票服务，轻松一点即可退票！");

        // The cause button only looks disabled (gray) when nothing would be refunded; onClick
        // still decides by recomputing the difference.
        if (refAmount <= 0) {
            causeButton.setBackgroundResource(R.drawable.bg_btn_gray_press);
            causeButton.setTextColor(getResources().getColor(R.color.col_first));
        } else {
            causeButton.setBackgroundResource(R.drawable.style_btn_bgred);
            causeButton.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    public void onClick(View v) {
        if (causeButton == v) {
            // Same rule as the price view: paid amount minus fee must be positive, so 3 paid with
            // a 3 fee only shows a message.
            if ((order.getPayAmount() - handlingFee <= 0)) {
                showmsg("订单实际支付金额小于或等于退票手续费时，暂不支持在线退票服务");
            } else {
                Intent intent = new Intent(this, OrderRefundCauseActivity.class);
                intent.putExtra("iseasy", isEasyRefund);
                intent.putExtra("unite_id", order.getPersistenceId().getId());
                intent.putExtra("object", refundInfo);
                // Request code 2 is matched in onActivityResult.
                startActivityForResult(intent, 2);
            }
        } else if (refundButtonView == v) {
            if ((order.getPayAmount() - handlingFee <= 0)) {
                showmsg("订单实际支付金额小于或等于退票手续费时，暂不支持在线退票服务");
            } else {
                // The fee is reloaded before submitting, so a changed fee can be confirmed first.
                new FetchRefundInfoTask(this).execute();
            }
        } else if (selfRefundButton == v) {
            //地面自理退票
            Intent intent = new Intent(this, OrderSelfRefundActivity.class);
            intent.putExtra("refundtext", refundInfo.getFromStation());
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 1:
                ConfirmDialog cfd = new ConfirmDialog(this);
                cfd.setTitleText("注意");
                // Shows poundage, which FetchRefundInfoTask has already set to the new fee before
                // calling showDialog(1).
                cfd.setMessage("退票手续费已更新为 ￥" + poundage + "元，是否要继续退票？");
                cfd.setPositiveText("继续退票");
                cfd.setNegativeText("返回");
                cfd.setListener(new ContinueRefundListener(this));
                cfd.setListener(new CloseRefundDialogListener(this, cfd));
                dialog = cfd.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * 更新订单退票信息
     */
    private void updatePoundage(TicketDetail r) {
        // Guards on the fields, not on r; in onCreate both were checked before the call.
        if (order == null || refundInfo == null)
            return;
        // getDistance() feeds the online fee and getCost() the easy fee; the order is then marked
        // updated and flushed so the local copy keeps them.
        order.setOnlineRefundFee(r.getDistance());
        order.setEasyRefundFee(r.getCost());
        order.markUpdate();
        order.flush();
    }

    private void showOvertimeView() {
        overtimeText.setText(isEasyRefund ? "已超过易退票申请时限" : "已超过线上退票申请时限");
        selfRefundButton.setVisibility(Misc.isEmpty(refundInfo.getFromStation()) ? View.GONE : View.VISIBLE);
        showView(overtimeLayout, refundTipLayout);
        hideView(refundSuccLayout, amountLayout, refundTipView, refundBtnsLayout);
    }

    private void showSussView() {
        m_TvHeaderTitle.setText("申请成功");
        refundSuccText.setText(isEasyRefund ? "你已成功申请易退票" : "你已成功申请线上退票");
        showView(refundSuccLayout, amountLayout);
        hideView(overtimeLayout, refundTipLayout, refundBtnsLayout, selfRefundButton);

        Intent intent = new Intent("update_recommend");
        sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from the cause screen leads to the success layout; any other result redraws
        // the state from refundInfo.
        if (2 == requestCode) {
            if (RESULT_OK == resultCode) {
                updatePriceView();
                showSussView();
            } else {
                initData();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 订票退票信息
     */
    private final class FetchRefundInfoTask extends AbstractAsyncTask<String, Void> {

        public FetchRefundInfoTask(Activity activity) {
            super(activity, "请稍候...", true, false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            TicketDetail info = ticketManager.loadRefundSituation(order.getPersistenceId().getRemoteId());
            if (info != null)
                refundInfo = info;
            // True only when a refund situation was loaded; on null the previous refundInfo is
            // kept.
            return info != null ? true : false;
        }

        @Override
        protected void onSuccess() {
            double cpoundage = isEasyRefund ? refundInfo.getCost() : refundInfo.getDistance();

            // An exact double comparison. An unchanged fee, such as 3 against 3, submits directly;
            // a change to 5 is persisted, the prices are redrawn and dialog 1 asks the user.
            if (cpoundage != poundage) {
                poundage = cpoundage;
                updatePoundage(refundInfo);
                updatePriceView();
                showDialog(1);
            } else {
                new SubmitRefundTask(OrderOnlineRefundActivity.this).execute();
            }
        }

        @Override
        protected void onFailure() {
            showmsg("更新退票信息失败，请稍后再试！");
        }
    }


    /***
     * 提交订单退票申请
     */
    final class SubmitRefundTask extends AbstractAsyncTask<String, Void> {
        public SubmitRefundTask(Activity activity) {
            super(activity, "申请退票中...", true, false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean cutoff = false;
            if (order == null) {
                return cutoff;
            }

            // The outcome of applyRefund is the task result; the order is reloaded from the
            // service afterwards in either case and replaced only when the reload returns one.
            cutoff = order.applyRefund(null, isEasyRefund);
            Order updated = ticketManager.updateOrderdata(order.getPersistenceId().getRemoteId());
            if (updated != null)
                order = updated;

            return cutoff;
        }

        @Override
        protected void onSuccess() {
            // Persists the possibly reloaded order locally before the success layout is shown.
            if (order != null) {
                order.markUpdate();
                order.flush();
            }
            showSussView();
        }
    }
}
