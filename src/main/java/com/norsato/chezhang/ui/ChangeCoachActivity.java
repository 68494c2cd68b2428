/*
 * Lets the user move an existing coach ticket order onto another coach and submit the change
 * request. onCreate loads the Order named by the intent extra and starts ProcessCoach, which
 * searches alternative coaches for the outbound leg and feeds them to CoachAdapter. Tapping a row
 * stores it in m_ChangeCoach and fills the detail panel. Picking a calendar date reloads the list
 * for the current leg. For a round trip, the enter button first records the outbound choice and
 * switches to the return leg, and a second press pairs both legs. m_TransIds and m_Coachs are kept
 * as parallel lists that DIALOG_ALERT shows for confirmation and processChangeCoach sends through
 * Order.applyAlter.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.CoachSearchParams;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.traffic.Route;
import com.norsato.chezhang.traffic.TrafficService;
import com.norsato.tern.UniteId;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.CalendarView;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 改签界面
 */
public class ChangeCoachActivity extends FragmentBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, CalendarView.OnDateClickListener {
    /**
     * Written by ProcessCoach on its background thread and read back in its onSuccess. The result
     * of each search replaces the previous one.
     */
    private List<Coach> coachlist;
    private ImageView m_IVDate;
    private ListView m_LvCoach;
    /**
     * Set while the calendar's show or hide animation runs. Repeated taps are ignored until the
     * fade animation's end listener clears it.
     */
    private boolean m_IsAni;
    private View m_CalendarModal, m_GoCoachMsg;
    private CalendarView m_Cv;
    private Order m_Order;
    /**
     * The coach picked for the leg currently shown, or null when nothing is picked. It is cleared
     * on a date change, on a leg switch and when the outbound leg is edited, so the enter button
     * then asks for a selection again.
     */
    private Coach m_ChangeCoach;
    private TrafficService m_TrafficService;
    private SnsService m_SnsService;
    private TextView m_TvCanbuy;
    private TextView m_Tip;
    private CoachAdapter coachAdapter;

    private TextView m_TopTip;

    private ViewGroup m_Score;
    private View m_VShowDetail;
    private View m_BtnShowDetail;
    private TextView m_RouteDesc;
    private Button m_BtnEnter;
    private Button m_BtnXQ;
    private ProcessRoute m_ProcessRoute;
    private Drawable m_XQBackground;
    private ColorStateList m_XQTextColor;

    /**
     * Parallel to m_Coachs: index 0 holds the outbound transaction id and index 1 the return one.
     * onCreateDialog and processChangeCoach both require the two lists to have equal sizes.
     */
    private List<String> m_TransIds;
    private List<Coach> m_Coachs;
    private Button m_BtnEditGoCoach;
    /**
     * isGoCoach is true while the outbound leg is being chosen. hasBackCoach is set once in
     * onCreate when the order has a return coach.
     */
    private Boolean isGoCoach = true, hasBackCoach = false;

    /**
     * The row whose check icon currently shows as selected, kept so the next tap or date change
     * can reset it to the unchecked drawable.
     */
    private View m_LastView;

    private static final int DIALOG_ALERT = 1;

    // 点击时显示存放在 tag 中的优惠券信息
    private View.OnClickListener lsdialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String info = Misc.toString(v.getTag());
            if (!Misc.isEmpty(info)) {
                showmsg(info);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_coach);
        m_SnsService = m_DataSource.getService(SnsService.class);
        m_VtitleRight = m_IVDate = (ImageView) findViewById(R.id.v_headRight);
        m_IVDate.setImageDrawable(getResources().getDrawable(R.drawable.style_btn_calendar));
        // The "object" extra carries the order id used as the persister key.
        String orderid = getIntent().getStringExtra("object");
        m_Order = (Order) m_DataSource.getPersister(Order.class).get(orderid);
        // With no stored order, the screen reports the error and closes before any view is wired,
        // so the other fields stay null.
        if (m_Order == null) {
            showmsg("数据异常");
            finish();
        } else {
            if (m_Order.getBackCoach() != null) hasBackCoach = true;
            initTicketService();
            m_TrafficService = m_DataSource.getService(TrafficService.class);
            // The "去程 " prefix is shown only for round trips. A one-way order shows just the date.
            String s = (hasBackCoach ? "去程 " : "");
            initHeader(s + PageHelp.formatDate(m_Order.getGoCoach().getDepartTime()), true);
            m_TransIds = new ArrayList<String>();
            m_Coachs = new ArrayList<Coach>();
            m_TopTip = (TextView) findViewById(R.id.tv_changetip);
            m_BtnEditGoCoach = (Button) findViewById(R.id.btn_editgocoach);
            m_BtnEditGoCoach.setOnClickListener(this);
            m_GoCoachMsg = findViewById(R.id.v_gocoachmsg);
            m_Tip = (TextView) findViewById(R.id.tv_tip);
            m_CalendarModal = findViewById(R.id.calendarM);
            m_LvCoach = (ListView) findViewById(R.id.lv_changecoach);
            coachAdapter = new CoachAdapter();
            m_LvCoach.setAdapter(coachAdapter);
            m_LvCoach.setOnItemClickListener(this);

            m_IVDate.setOnClickListener(this);
            m_CalendarModal.setOnClickListener(this);
            m_TvCanbuy = (TextView) findViewById(R.id.tv_canbuy);
            m_Score = (ViewGroup) findViewById(R.id.ll_ch_marks);
            m_VShowDetail = findViewById(R.id.v_showdetail);
            m_BtnShowDetail = findViewById(R.id.btn_showdetail);
            m_BtnShowDetail.setOnClickListener(this);
            m_RouteDesc = (TextView) findViewById(R.id.tv_route_desc);
            m_BtnEnter = (Button) findViewById(R.id.btn_enter);
            m_BtnEnter.setOnClickListener(this);
            m_BtnXQ = (Button) findViewById(R.id.btn_xianquan);
            m_BtnXQ.setOnClickListener(this);
            // The button's original background and text colours are saved so updateDetail can
            // restore them after showing the greyed "已是线粉" state.
            m_XQBackground = m_BtnXQ.getBackground();
            m_XQTextColor = m_BtnXQ.getTextColors();
            m_Res = getResources();
            // The detail panel stays hidden until a coach is selected.
            hideView(m_VShowDetail);
            if (hasBackCoach) {
                m_TopTip.setText("请选择改签的去程班次");
            }
            // The first search uses the outbound coach itself and its original departure time as
            // the base.
            new ProcessCoach(this, m_Order.getGoCoach(), m_Order.getGoCoach()
                    .getDepartTime()).execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Reset the previously selected row's icon before marking the new one, so at most one row
        // looks checked.
        if (m_LastView != null) {
            ImageView iv = (ImageView) m_LastView.findViewById(R.id.iv_check);
            iv.setImageDrawable(m_Res.getDrawable(R.drawable.bg_twocoach));
        }
        m_LastView = v;
        ImageView iv = (ImageView) m_LastView.findViewById(R.id.iv_check);
        iv.setImageDrawable(m_Res.getDrawable(R.drawable.bg_twocoach_check));
        // The adapter position maps directly to the current coach list. A non-null coach refreshes
        // the detail panel.
        m_ChangeCoach = coachAdapter.getItem(position);
        if (m_ChangeCoach != null) {
            m_ChangeCoach.markTimestamp();
            updateDetail(m_ChangeCoach);
        }
    }

    @Override
    public void onClick(View v) {
        if (m_IVDate == v) {
            showCalendar();
        } else if (m_CalendarModal == v) {
            hideCalendar();
        } else if (m_BtnEnter == v) {
            // Order of checks: no selection first, then a coach that cannot be bought; only a
            // buyable selection proceeds.
            if (m_ChangeCoach == null) {
                showmsg("请选择班次");
            } else if (!m_ChangeCoach.isCanBuy()) {
                showmsg("该班次不可购买");
            } else {
                gotochange();
            }
        } else if (m_BtnShowDetail == v) {
        } else if (m_BtnEditGoCoach == v) {
            // Restart the outbound choice: hide the outbound summary, drop any recorded legs and
            // reload outbound coaches for the original departure date rather than any date picked
            // on the calendar.
            m_GoCoachMsg.setVisibility(View.GONE);
            m_TransIds.removeAll(m_TransIds);
            m_Coachs.removeAll(m_Coachs);
            isGoCoach = true;
            m_ChangeCoach = null;
            m_TopTip.setText("请选择改签的去程班次");
            m_TvHeaderTitle.setText("去程 " + PageHelp.formatDate(m_Order.getGoCoach().getDepartTime()));
            new ProcessCoach(this, m_Order.getGoCoach(), m_Order.getGoCoach()
                    .getDepartTime()).execute();
            hideView(m_VShowDetail);
        } else if (v == m_BtnXQ) {
            // This button is visible only when the selected coach has a non-empty getXianQuan
            // value, as set in updateDetail, so m_ChangeCoach is set here.
            Intent intent = new Intent(this, XianquanActivity.class);
            intent.putExtra("object", m_ChangeCoach.getXianQuan());
            intent.putExtra("loadNeeded", true);
            intent.putExtra("ask_att", true);
            startActivity(intent);
        }
    }

    public void gotochange() {
        // Three cases. On the first press of a round trip, record the outbound leg and switch to
        // the return list. On the second press, pair the outbound leg with the return leg and
        // confirm. For one-way orders, record a single leg and confirm. For example, a round trip
        // ends with m_TransIds [goTransId, backTransId] and m_Coachs [A, B].
        if (hasBackCoach && isGoCoach) {//第一次点击下一步时
            // Leftovers from an earlier pass are cleared so the outbound entry always lands at
            // index 0.
            if (m_TransIds.size() > 0) {
                m_TransIds.removeAll(m_TransIds);
                m_Coachs.removeAll(m_Coachs);
            }
            m_TransIds.add(m_Order.getGoTransId());
            m_Coachs.add(m_ChangeCoach);
            // Switching to the return leg clears the selection and reloads the list around the
            // return coach's original departure time.
            isGoCoach = false;
            updateGoCoachMsg(m_ChangeCoach);
            m_ChangeCoach = null;
            m_GoCoachMsg.setVisibility(View.VISIBLE);
            m_TvHeaderTitle.setText("返程 " + PageHelp.formatDate(m_Order.getBackCoach().getDepartTime()));
            m_TopTip.setText("请选择改签的返程班次");
            new ProcessCoach(this, m_Order.getBackCoach(), m_Order.getBackCoach()
                    .getDepartTime()).execute();
        } else if (hasBackCoach && !isGoCoach) {//第二次点击下一步时
            // Fewer than one entry means the outbound leg was never recorded, so no request is
            // built.
            if (m_TransIds.size() < 1) {
                showmsg("信息有误，请稍后再试");
            } else {
                // A size of 2 means the dialog was shown before, for example after a cancel. The
                // old return entry is dropped so the new choice replaces it instead of making
                // three entries.
                if (m_TransIds.size() == 2) {
                    m_TransIds.remove(m_TransIds.size() - 1);
                    m_Coachs.remove(m_Coachs.size() - 1);
                }
                if (m_TransIds.size() == 1) {
                    m_TransIds.add(m_Order.getBackTransId());
                    m_Coachs.add(m_ChangeCoach);
                }
                showDialog(DIALOG_ALERT);
            }
        } else {//不存在返程或者直接点击按钮时
            // Clears entries from any earlier attempt, so a one-way request always carries exactly
            // one pair.
            if (m_Coachs.size() > 0) {
                m_TransIds.removeAll(m_TransIds);
                m_Coachs.removeAll(m_Coachs);
            }
            m_TransIds.add(m_Order.getGoTransId());
            m_Coachs.add(m_ChangeCoach);
            showDialog(DIALOG_ALERT);
        }
    }

    /**
     * Fills the outbound summary shown while the return leg is chosen. The fans-price row appears
     * only when that price is above zero.
     */
    public void updateGoCoachMsg(Coach ch) {
        findViewById(R.id.v_gofanprice).setVisibility(ch.getFansPrice() > 0 ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tv_gotime)).setText(PageHelp.formatLongTime(ch.getDepartTime()));
        ((TextView) findViewById(R.id.tv_goname)).setText(ch.getCoachTitle());
        ((TextView) findViewById(R.id.tv_gofanprice)).setText(PageHelp.formatFee(ch.getFansPrice()));
        ((TextView) findViewById(R.id.tv_goprice)).setText(PageHelp.formatFee(ch.getFullPrice()));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Equal list sizes are required because index i of m_TransIds is paired with index i of
        // m_Coachs.
        if (m_TransIds.size() != m_Coachs.size()) {
            showmsg("信息有误，请稍后再试");
            dialog = null;
        } else {
            // One leg gives "确定要申请改签为 <time> <title> 的班次吗？". Two legs give a 去程 line and a 返程 line
            // built from getCoachSubject instead of the title.
            String showstr = "确定要申请改签为 ";
            if (1 == m_Coachs.size()) {
                showstr = showstr + PageHelp.formatLongTime(m_Coachs.get(0).getDepartTime());
                showstr = showstr + " " + m_Coachs.get(0).getCoachTitle();
            } else if (2 == m_Coachs.size()) {
                showstr = showstr + "去程" + PageHelp.formatLongTime(m_Coachs.get(0).getDepartTime()) +
                        m_Coachs.get(0).getCoachSubject() + "\n";
                showstr = showstr + "返程" + PageHelp.formatLongTime(m_Coachs.get(1).getDepartTime()) +
                        m_Coachs.get(1).getCoachSubject();
            }
            showstr = showstr + " 的班次吗？";

            if (DIALOG_ALERT == id) {
                AlertDialog alertDialog = new AlertDialog(this);
                alertDialog.setContentText(showstr);
                alertDialog.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {
                    @Override
                    public void onPositiveClick(View view, AlertDialog alertDialog) {
                        // The task receives the activity's own lists, not copies.
                        new processChangeCoach(ChangeCoachActivity.this, m_TransIds, m_Coachs).execute();
                        // Dialogs created by onCreateDialog are cached by the activity, so
                        // removing the dialog makes the next showDialog rebuild the text from the
                        // current lists.
                        removeDialog(DIALOG_ALERT);
                    }
                });
                alertDialog.setOnNegativeClickListener(new AlertDialog.OnNegativeClickListener() {
                    @Override
                    public void onNegativeClick(View view, AlertDialog alertDialog) {
                        removeDialog(DIALOG_ALERT);
                    }
                });
                dialog = alertDialog.create_2();
            } else {
                dialog = super.onCreateDialog(id);
            }

        }
        return dialog;
    }

    private void showCalendar() {
        if (!m_IsAni) {
            m_IsAni = true;
            // The calendar is bound only on first use: it opens on today's date and this activity
            // becomes its date listener.
            if (m_Cv == null) {
                m_Cv = (CalendarView) findViewById(R.id.calendarP);
                m_Cv.show(getSupportFragmentManager(), new Date());
                m_Cv.setOnDateClickListener(this);
            }
            m_CalendarModal.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            Animation anicv = AnimationUtils.loadAnimation(this, R.anim.slide_down_in);
            // The slide lasts 500 ms, and fillAfter keeps the calendar at its final position once
            // the slide ends.
            anicv.setDuration(500);
            anicv.setFillAfter(true);

            // Only the modal's fade animation clears m_IsAni, so that fade decides when the
            // calendar can be toggled again.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    m_IsAni = false;
                }
            });
            m_Cv.startAnimation(anicv);
            m_CalendarModal.startAnimation(anim);
        }
    }

    private void hideCalendar() {
        if (!m_IsAni) {
            m_IsAni = true;
            if (m_Cv != null) {
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                Animation anicv = AnimationUtils.loadAnimation(this, R.anim.slide_up_out);
                anicv.setDuration(500);
                anicv.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The modal is hidden only after the fade-out ends, so the fade stays
                        // visible instead of the view vanishing at once.
                        m_CalendarModal.setVisibility(View.GONE);
                        m_IsAni = false;
                    }
                });
                m_Cv.startAnimation(anicv);
                m_CalendarModal.startAnimation(anim);
            }
        }
    }


    @Override
    public void onCalendarClick(Date date, String formatdate, int curMoth, LinearLayout calendar) {
        // Only the chosen date keeps a mark. Earlier marks are removed before the new one is
        // drawn.
        m_Cv.removeAllMarks();
        m_Cv.addMarks(date, Color.parseColor("#54cfb6"), null);
        m_Cv.notifyChanged();

        hideCalendar();

        // A new date means a new list, so the selection, the detail panel and the previous row's
        // check icon are all reset.
        hideView(m_VShowDetail);
        m_ChangeCoach = null;
        if (m_LastView != null) {
            ImageView iv = (ImageView) m_LastView.findViewById(R.id.iv_check);
            iv.setImageDrawable(m_Res.getDrawable(R.drawable.bg_twocoach));
        }
        // The leg being chosen decides which order coach serves as the search base. The header
        // gets the leg prefix only for round trips.
        if (isGoCoach) {
            if (hasBackCoach) {
                m_TvHeaderTitle.setText("去程 " + formatdate);
            } else {
                m_TvHeaderTitle.setText(formatdate);
            }
            new ProcessCoach(this, m_Order.getGoCoach(), date).execute();
        } else {
            if (hasBackCoach) {
                m_TvHeaderTitle.setText("返程 " + formatdate);
            } else {
                m_TvHeaderTitle.setText(formatdate);
            }
            new ProcessCoach(this, m_Order.getBackCoach(), date).execute();
        }
    }

    /**
     * 更新操作区域
     */
    private void updateDetail(Coach ch) {
        hideView(m_VShowDetail);
        showView(m_VShowDetail);
        String info = "";
        // info holds a message only for coaches that cannot be bought. The visibility set here is
        // overridden again by the isCanBuy branch below.
        if (!ch.isCanBuy()) {
            info = "该班次不能购买";
        }
        if (!Misc.isEmpty(info)) {
            m_TvCanbuy.setText(info);
        }
        m_TvCanbuy.setVisibility(Misc.isEmpty(info) ? View.INVISIBLE : View.VISIBLE);
        // The route description is set only when it is non-empty. An empty one leaves the view's
        // earlier text and visibility as they were.
        if (!Misc.isEmpty(ch.getRouteDesc())) {
            m_RouteDesc.setText(Html.fromHtml(ch.getRouteDesc()));
            m_RouteDesc.setVisibility(View.VISIBLE);
        }
        // The panel's tag holds the selected coach's route.
        m_VShowDetail.setTag(ch.getRoute());
        if (ch.isCanBuy()) {
            findViewById(R.id.v_dashedline).setVisibility(View.VISIBLE);
            m_BtnEnter.setVisibility(View.VISIBLE);
            m_TvCanbuy.setVisibility(View.GONE);
        } else {
            findViewById(R.id.v_dashedline).setVisibility(View.GONE);
            m_BtnEnter.setVisibility(View.GONE);
            m_TvCanbuy.setVisibility(View.VISIBLE);
        }
        // The xianquan button has three states: hidden when the coach has no xianquan value;
        // disabled and grey with "已是线粉" when isFans is true; otherwise enabled with "成为线粉" and the
        // look saved in onCreate.
        if (Misc.isEmpty(ch.getXianQuan())) {
            m_BtnXQ.setVisibility(View.GONE);
        } else if (ch.isFans()) {
            m_BtnXQ.setText("已是线粉");
            m_BtnXQ.setVisibility(View.VISIBLE);
            m_BtnXQ.setEnabled(false);
            m_BtnXQ.setBackgroundDrawable(m_Res.getDrawable(R.drawable.style_btn_button_enable));
            m_BtnXQ.setTextColor(m_Res.getColor(R.color.border_gray));
        } else {
            m_BtnXQ.setText("成为线粉");
            m_BtnXQ.setVisibility(View.VISIBLE);
            m_BtnXQ.setEnabled(true);
            m_BtnXQ.setBackgroundDrawable(m_XQBackground);
            m_BtnXQ.setTextColor(m_XQTextColor);
        }

    }

    private void updateScore(double routescore) {
        int scores = (int) routescore;
        if (scores <= 0) scores = 0;
        int post = scores / 10;
        int nagt = scores % 10;
        for (int i = 0; i < m_Score.getChildCount(); i++) {
            ImageView iv = (ImageView) m_Score.getChildAt(i);
            if (i < post) {
                iv.setImageDrawable(m_Res.getDrawable(R.drawable.star_all));
            } else if (nagt >= 5 && i <= post) {
                iv.setImageDrawable(m_Res.getDrawable(R.drawable.star_all));
            } else {
                iv.setImageDrawable(m_Res.getDrawable(R.drawable.star_null));
            }
        }
    }

    private String getRouteId(Coach c) {
        return UniteId.changeTypeKeepRemote(c.getRoute(), Route.class);
    }

    @SuppressWarnings("unused")
    private class Holder {
        TextView name, time, fanprice, price, coachnum, voucher, favourPrice, bustype;
        ImageView check;
        View favourPriceView, fanspriceview, lv_voucher;
    }

    private class CoachAdapter extends BaseAdapter {
        /**
         * Starts as an empty list, so getCount returns 0 before the first search completes.
         */
        private List<Coach> list = Collections.emptyList();
        private LayoutInflater inflater;

        public CoachAdapter() {
            inflater = getLayoutInflater();
        }

        /**
         * A null list is ignored and the previous data stays shown. ProcessCoach passes an empty
         * list instead of null to clear the rows.
         */
        public void setData(List<Coach> list) {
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
        public Coach getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View cv, ViewGroup parent) {
            Holder holder;
            Coach ch = list.get(position);
            View v;
            // View-holder pattern: a row layout is inflated only when no view is recycled, and its
            // looked-up children are kept in the tag for reuse.
            if (cv == null) {
                holder = new Holder();
                v = inflater.inflate(R.layout.change_coach_item, null);
                holder.name = (TextView) v.findViewById(R.id.tv_name);
                holder.time = (TextView) v.findViewById(R.id.tv_time);
                holder.fanprice = (TextView) v.findViewById(R.id.tv_fanprice);
                holder.price = (TextView) v.findViewById(R.id.tv_price);
                holder.check = (ImageView) v.findViewById(R.id.iv_check);
                holder.fanspriceview = v.findViewById(R.id.v_fanprice);
                holder.coachnum = (TextView) v.findViewById(R.id.tv_coachnum);
                holder.voucher = (TextView) v.findViewById(R.id.tv_voucher);
                holder.lv_voucher = v.findViewById(R.id.lv_voucher);
                holder.favourPriceView = v.findViewById(R.id.v_favourprice);
                holder.favourPrice = (TextView) v.findViewById(R.id.tv_favour_price);
                holder.bustype = (TextView) v.findViewById(R.id.tv_bus_type);

                v.setTag(holder);
            } else {
                v = cv;
                holder = (Holder) v.getTag();
            }
            if (!Misc.isEmpty(ch.getBusType())) {
                holder.bustype.setText(ch.getBusType());
                holder.bustype.setVisibility(View.VISIBLE);
            } else {
                holder.bustype.setVisibility(View.INVISIBLE);
            }
            // The fans-price row follows the voucher message: it is shown only when that message
            // is non-empty.
            boolean showFansView = false;
            String sb = ch.getVoucherMsg();
            if (!Misc.isEmpty(sb)) {
                showFansView = true;
                holder.voucher.setText(sb);
                holder.voucher.setVisibility(View.VISIBLE);
                holder.lv_voucher.setVisibility(View.VISIBLE);
                holder.lv_voucher.setTag(sb);
                holder.lv_voucher.setOnClickListener(lsdialog);
            } else {
                holder.voucher.setVisibility(View.GONE);
                holder.lv_voucher.setVisibility(View.GONE);
            }
            holder.fanspriceview.setVisibility(showFansView ? View.VISIBLE : View.GONE);
            // Recycled rows would keep stale icons, so each bind re-checks the row against the
            // selection by persistence id and makes the matching row m_LastView again.
            if (m_ChangeCoach != null) {//第一次onItemClick给查询项加背景
                if (ch.getPersistenceId().getId().equals(m_ChangeCoach.getPersistenceId().getId())) {
                    m_LastView = v;
                    holder.check.setImageDrawable(m_Res.getDrawable(R.drawable.bg_twocoach_check));
                } else {
                    holder.check.setImageDrawable(m_Res.getDrawable(R.drawable.bg_twocoach));
                }
            } else {
                // With no selection, every row is drawn unchecked and the detail panel is kept
                // hidden.
                holder.check.setImageDrawable(m_Res.getDrawable(R.drawable.bg_twocoach));
                hideView(m_VShowDetail);
            }
            // Rows with no flow-depart text show the formatted departure time. Otherwise the
            // flow-depart text replaces the time.
            if (Misc.isEmpty(ch.getFlowDepart())) {
                holder.time.setText(PageHelp.formatShortTime(ch.getDepartTime()));
                String coachnumber = ch.getCoachNumber();
                holder.coachnum.setText(Misc.isEmpty(coachnumber) ? "" : "班次号：" + coachnumber);
                holder.coachnum.setVisibility(View.GONE);
            } else {
                holder.time.setText(ch.getFlowDepart());
                holder.coachnum.setVisibility(View.GONE);
            }
            holder.name.setText(ch.getCoachTitle());
            // Both prices are shown with a "￥" prefix in front of the formatted fee.
            holder.fanprice.setText("￥" + PageHelp.formatFee(ch.getFansPrice()));
            holder.price.setText("￥" + PageHelp.formatFee(ch.getFullPrice()));

            return v;
        }

    }

    private class ProcessLoadXianquan extends AbstractAsyncTask<Void, Void> {
        private RouteGroup group;

        public ProcessLoadXianquan() {
            super(ChangeCoachActivity.this, "线圈信息加载中", true, true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Route route = (Route) m_DataSource.getObject(getRouteId(m_ChangeCoach));
            if (route != null) {
                String xianquanId = UniteId.changeTypeKeepRemote(route.getXianQuan(), RouteGroup.class);
                group = (RouteGroup) m_DataSource.getObject(xianquanId);
                if (group == null) {
                    group = m_SnsService.loadRouteGroup(route.getXianQuan());
                }
            } else {
                group = null;
            }
            return group != null;
        }

        @Override
        protected void onSuccess() {
            group.markTimestamp();
            Intent intent = new Intent(ChangeCoachActivity.this, XianquanActivity.class);
            intent.putExtra("object", group.getPersistenceId().getId());
            intent.putExtra("ask_att", true);
            startActivity(intent);
        }
    }

    private class ProcessRoute extends AsyncTask<Coach, Void, Coach> {

        @Override
        protected Coach doInBackground(Coach... chs) {
            Coach ch = chs[0];
            Route route = m_TrafficService.loadRouteMsg(ch.getPersistenceId().getRemoteId());
            if (route != null) {
                route.markTimestamp();
            } else {
                ch = null;
            }
            return ch;
        }

        @Override
        protected void onPostExecute(Coach result) {
            if (needExcute(this)) {
                if (result != null) {
                    updateDetail(result);
                }
            }
        }
    }

    protected class ProcessCoach extends AbstractAsyncTask<String, Boolean> {
        private Coach ch;
        private Date date;

        public ProcessCoach(Activity activity, Coach ch, Date date) {
            super(activity, "请稍候", true, false);
            this.ch = ch;
            this.date = date;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The search is built from the base coach of the current leg together with the chosen
            // date.
            CoachSearchParams pms = new CoachSearchParams(ch, date);
            coachlist = m_TicketService.loadAlertCoaches(pms);
            // Always reports success. A null or empty search result is handled in onSuccess, not
            // as a failure.
            return true;
        }

        @Override
        protected void onSuccess() {
            super.onSuccess();
            // A null or empty result shows the "no coaches" tip and clears the list.
            if (coachlist == null || coachlist.isEmpty()) {
                m_Tip.setVisibility(View.VISIBLE);
                coachAdapter.setData(Collections.<Coach>emptyList());
            } else {
                m_Tip.setVisibility(View.GONE);
                coachAdapter.setData(coachlist);
            }
        }
    }

    protected class processChangeCoach extends AbstractAsyncTask<String, Boolean> {
        private List<String> transids;
        private List<Coach> coachs;

        public processChangeCoach(Activity activity, List<String> transids, List<Coach> coachs) {
            super(activity);
            this.transids = transids;
            this.coachs = coachs;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Proceeds only when both lists are non-null, non-empty and of equal size. For
            // example, transids [go, back] with coaches [A, B] produce coachids [A's remote id,
            // B's remote id], kept in the same order.
            if (transids != null && coachs != null && transids.size() != 0 && coachs.size() != 0 && coachs.size() == transids.size()) {
                List<String> coachids = new ArrayList<String>(coachs.size());
                for (Coach c : coachs) {
                    coachids.add(c.getPersistenceId().getRemoteId());
                }
                // The result of applyAlter becomes the task result, which decides between
                // onSuccess and onFailure.
                return m_Order.applyAlter(transids, coachids);
            } else {
                return false;
            }
        }

        @Override
        protected void onSuccess() {
            super.onSuccess();
            showmsg("申请改签成功");
            // RESULT_OK tells the calling screen that a change was requested before this one
            // closes.
            setResult(RESULT_OK);
            finish();
        }

        @Override
        protected void onFailure() {
            super.onFailure();
            // On failure the screen stays open with both lists intact, so the user can confirm
            // again.
            showmsg("申请改签失败");
        }
    }

}
