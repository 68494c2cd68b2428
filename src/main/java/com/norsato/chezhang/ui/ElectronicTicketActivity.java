/*
 * Shows one order's outbound or return tickets as swipeable pages. Each page shows the route,
 * price, seat, entrance, a QR code built from the ticket's number string and an image loaded in
 * the background. onCreate looks up the Order in m_DataSource using the "object" extra, picks go
 * or back tickets from the "isGo" extra, and finishes when the order or its ticket list is
 * missing. The selected pager index drives the header "page/total" text and picks the ticket for
 * the SMS share text. QR bitmaps are cached under the ticket number through getCache/putCache, so
 * the page and the full-screen dialog reuse the same bitmap.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.ImageInfo;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.ticket.Ticket;
import com.norsato.chezhang.ticket.TicketService;
import com.norsato.chezhang.ui.background.AsyncImage;
import com.norsato.scaleView.GestureImageView;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.Erweima;
import com.norsato.ui.app.PageHelp;

import java.util.ArrayList;
import java.util.List;

/**
 * 电子票显示界面
 */
public class ElectronicTicketActivity extends FragmentBaseActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener,AsyncImage.OnAsyncListener{
    private LayoutInflater m_Inflater;
    private ImageButton m_BtnShare;
    private ViewPager m_ViewPage;
    private TicketAdapter m_TicketAdapter;

    /**
     * Tickets shown, one pager page each, in list order; onCreate finishes the screen when this is
     * null or empty.
     */
    private List<Ticket> m_Tickets;
    private String m_Oid;
    private Order m_Order;
    /**
     * True for the outbound leg; onCreate, onClick and instantiateItem each use it to choose the
     * ticket list or coach, so the tickets and the coach always come from the same leg.
     */
    private boolean isGoCoach;
    private TicketService m_TicketService;
    /**
     * Picture for each page's image view. It is loaded by the first ProcessLoadImage that
     * succeeds, and later tasks return early and reuse it without calling the service again.
     */
    private ImageInfo m_Pic;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.electronicticket);
        m_Res = getResources();
        m_Inflater = getLayoutInflater();
        m_TicketService =m_DataSource.getService(TicketService.class);
        m_VtitleRight=m_BtnShare=(ImageButton)findViewById(R.id.v_headRight);
        m_BtnShare.setImageDrawable(getResources().getDrawable(R.drawable.style_btn_share));
        initHeader("电子票",true);
        m_BtnShare.setOnClickListener(this);
        m_BtnShare.setVisibility(View.GONE);
        m_TicketAdapter =new TicketAdapter();
        m_ViewPage=(ViewPager)findViewById(R.id.vp_etickets);
        m_ViewPage.setOnPageChangeListener(this);
        m_Oid=getIntent().getStringExtra("object");
        m_Order=(Order)m_DataSource.getObject(m_Oid);
        // finish() alone would not stop onCreate; the else branch is what keeps the code below
        // from using a null order.
        if(m_Order==null){
            showmsg("订单数据丢失~");
            finish();
        }else{
            // The extra defaults to true, so an intent without "isGo" shows the outbound tickets.
            isGoCoach=getIntent().getBooleanExtra("isGo",true);
            if(isGoCoach){
                m_Tickets=m_Order.getGoTickets();
            }else{
                m_Tickets=m_Order.getBackTickets();
            }
            if(m_Tickets!=null&&m_Tickets.size()>0){
                // setData inflates one view per ticket and calls notifyDataSetChanged so the
                // attached pager builds its pages; changeTitle(1) then shows, for three tickets,
                // "1/3".
                m_ViewPage.setAdapter(m_TicketAdapter);
                m_TicketAdapter.setData(m_Tickets);
                changeTitle(1);
            }else{
                finish();
            }
        }
    }
    /**
     * page is 1-based, while pager positions are 0-based; onPageSelected(2) with three tickets
     * shows "3/3".
     */
    private void changeTitle(int page){
        if(m_Tickets!=null&&m_Tickets.size()>0){
            m_TvHeaderTitle.setText(page+"/"+m_Tickets.size());
        }
    }

    /**展示二维码
     * */
    private void showBigCode(Bitmap bmp){
        final Dialog dialog =new Dialog(ElectronicTicketActivity.this, R.style.theme_list_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window win = dialog.getWindow();
        WindowManager.LayoutParams wlp  = win.getAttributes();
        wlp.width = WindowManager.LayoutParams.FILL_PARENT; ;
        wlp.height = WindowManager.LayoutParams.FILL_PARENT  ;
        win.setAttributes(wlp);
        GestureImageView iv=(GestureImageView) getLayoutInflater().inflate(R.layout.include_image, null);
        iv.setImageBitmap(bmp);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(iv);
        dialog.setCancelable(true);
        dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
        dialog.show();
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {
        m_CurPosition=i;
        changeTitle(i+1);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
    /**
     * Index of the selected page, 0 until the first onPageSelected; onClick uses it to pick the
     * ticket to share.
     */
    private int m_CurPosition=0;
    @Override
    public void onClick(View v) {
        // Share text always starts with the ticket number. The seat is added only for non-Tejia
        // coaches, and the password, entrance and card number only when not empty. The number
        // string is added only when shorter than 24 characters. With a Tejia coach, no password
        // and entrance "3", the text is the ticket number line followed by the entrance line.
        if(m_BtnShare==v){
            Ticket tk=m_Tickets.get(m_CurPosition);
            Coach c;
          if(isGoCoach){
              c=m_Order.getGoCoach();
          }else{
              c=m_Order.getBackCoach();
          }
            if(tk!=null&&c!=null&&tk.getNumber()!=null){
                String content="电子票号："+tk.getTicketNum()+
                        (c.isTejia()?"":"\n座位号："+tk.getSeatNum())+
                        (!Misc.isEmpty(tk.getPassword())?"\n取票密码："+tk.getPassword():"")+
                        (!Misc.isEmpty(tk.getEntrance())?"\n检票口："+tk.getEntrance():"")+
                        (!Misc.isEmpty(tk.getNumber())&&tk.getNumber().length()<24?"\n车票串号："+tk.getNumber():"")+
                        (!Misc.isEmpty(tk.getCardNum())?"\n证件号："+tk.getCardNum():"");

                sendmsg(content);
            }else{
                showmsg("数据异常~");
            }
        }
    }
    /**
     * Opens the SMS composer with "smsto:" and no recipient, prefilled with the text through the
     * "sms_body" extra; the user picks the recipient there.
     */
    private void sendmsg(String content){
        Uri smsToUri = Uri.parse("smsto:");
        Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        mIntent.putExtra("sms_body", content);
        startActivity(mIntent);
    }

    @Override
    public Bitmap asyncImage(Object... obj) {
        ImageInfo img=(ImageInfo)obj[0];
        return m_SystemService.loadImage(img.getImageId(), img.getImageId(), true);
    }

    @Override
    public void onloaded(Bitmap bmp, Object... obj) {
        // obj[1] is the ImageView given to AsyncImage; a null bitmap falls back to the
        // bg_commonticket drawable.
        ImageView imgview=(ImageView) obj[1];
        if(bmp==null){
            imgview.setImageResource(R.drawable.bg_commonticket);
        }else {
            imgview.setImageBitmap(bmp);
        }
    }


    /**********************************************************************************************
     * ELEC_TICKET_ADVERT_PHOTO
     *************************************************************************************************
     */

    private class ProcessLoadImage extends AbstractAsyncTask<String,Boolean> {
        private ImageView img;
        public ProcessLoadImage(Activity activity,ImageView img) {
            super(activity);
            this.img=img;
        }

        /**
         * Returns true at once when m_Pic is already set, otherwise asks TicketService and keeps
         * the result in m_Pic.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            if(m_Pic!=null){
                return true;
            }
            m_Pic=m_TicketService.loadTicketPic();
            if(m_Pic!=null){
                return true;
            }
            return false;
        }
        @Override
        protected void onSuccess() {
            // Passes the picture and this task's ImageView to AsyncImage, with the activity as
            // listener, so asyncImage and onloaded receive them as obj[0] and obj[1].
            AsyncImage ai = new AsyncImage(ElectronicTicketActivity.this, m_Pic,img);
            ai.setListener(ElectronicTicketActivity.this);
            ai.execute();
        }
        @Override
        protected void onFailure() {
            img.setImageResource(R.drawable.bg_commonticket);
        }
    }

    /**********************************************************************************************
     *
     * APPTER
     *
     ************************************************************************************************/
    private class TicketAdapter extends PagerAdapter {
        /**
         * One inflated view per ticket, at the same index as tickets. Pages reuse these views
         * instead of inflating in instantiateItem, so destroyItem only detaches them.
         */
        private List<View> list=new ArrayList<View>();
        List<Ticket> tickets=new ArrayList<Ticket>();
        public void setData(List<Ticket> tickets) {

            // A null list leaves the current views and tickets unchanged.
            if (tickets != null){
                this.tickets=tickets;
                list.clear();
                for (int i = 0; i < tickets.size(); i++) {
                    View v = m_Inflater.inflate(R.layout.electronicticket_page, null);
                    list.add(v);
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            // Counts views, which after setData equals the number of tickets.
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }
        /**
         * Handles a tap on any page's QR image. It takes the ticket at the pager's current item
         * and reuses the cached bitmap for its ticket number, else builds a 500x500 QR code,
         * caches it and shows it full screen.
         */
        private View.OnClickListener imgclick=new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLoading();
                Ticket tk=tickets.get(m_ViewPage.getCurrentItem());
                if(tk!=null){
                    String tknum=tk.getTicketNum();
                    Bitmap bmp=getCache(tknum);
                    if(bmp!=null){
                        showBigCode(bmp);
                    }else{
                        // Built the same way as in instantiateItem, with any "null" text removed,
                        // so both places encode the same string.
                        String qrcode=Misc.toString(tk.getNumber()).replace("null","");
                        Bitmap bp=Erweima.createQRImage(qrcode,500,500);
                        putCache(tknum,bp);
                        showBigCode(bp);
                    }
                    hideLoading();
                    changeTitle(m_ViewPage.getCurrentItem()+1);
                }
            }
        };

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The stored view for this position is filled again each time the pager creates the
            // page.
            View view =list.get(position);
            final Ticket tk=tickets.get(position);

            TextView stName=(TextView)view.findViewById(R.id.tv_startname);
            TextView edName=(TextView)view.findViewById(R.id.tv_endname);
            TextView ticketnum=(TextView)view.findViewById(R.id.tv_eticketcode);
            TextView seatnum=(TextView)view.findViewById(R.id.tv_seatnum);
            TextView entrance=(TextView)view.findViewById(R.id.tv_ticket_entrance);
            TextView time=(TextView)view.findViewById(R.id.tv_time);
            TextView price=(TextView)view.findViewById(R.id.tv_price);
            TextView coachname=(TextView)view.findViewById(R.id.tv_coach);
            TextView pricemark=(TextView)view.findViewById(R.id.tv_ticketmark);
            View seatentrance=view.findViewById(R.id.v_stentrance);
            View v_entrance=view.findViewById(R.id.v_entrance);
            View v_seatnum=view.findViewById(R.id.v_seatnum);

            ImageView qrCode=(ImageView)view.findViewById(R.id.iv_rqcode);
            ImageView adimg=(ImageView)view.findViewById(R.id.iv_adimg);
            ImageView hascheck=(ImageView)view.findViewById(R.id.iv_hascheck);
            ImageView ticketmark=(ImageView)view.findViewById(R.id.iv_ticketmark);

            // The checked stamp is shown only when the ticket status equals the TICKET_STATE_CHECK
            // id.
            if(Ticket.TICKET_STATE_CHECK.id==tk.getStatus()){
                showView(hascheck);
            }else{
                hideView(hascheck);
            }
            // Starts a background load of the picture into this page's image view each time the
            // page is created.
            new ProcessLoadImage(ElectronicTicketActivity.this, adimg).execute();
            Coach c;
            if(isGoCoach){
                c=m_Order.getGoCoach();
            }else{
                c=m_Order.getBackCoach();
            }
            // For a Tejia coach the seat and entrance block is hidden, the mark uses bg_tjmark and
            // the label reads 特价票; otherwise bg_ptmark and 正价票.
            boolean needhideticketno=c.isTejia();
            seatnum.setText(Misc.toString(tk.getSeatNum()));
            stName.setText(c.getStart().getName());


            edName.setText("往 "+c.getEnd().getName());
            String tknum=tk.getTicketNum();
            ticketnum.setText(tknum);
            seatentrance.setVisibility(needhideticketno?View.GONE:View.VISIBLE);
            ticketmark.setImageResource(needhideticketno?R.drawable.bg_tjmark:R.drawable.bg_ptmark);
            qrCode.setOnClickListener(imgclick);
            pricemark.setText(needhideticketno?"特价票":"正价票");
            // A Tejia coach with a positive cash fee shows the sale price plus the fee, so 40 and
            // 2 show their sum 42; every other case shows the full price.
            if(needhideticketno&&c.getCashFee()>0){
                price.setText("￥"+(c.getSalePrice()+c.getCashFee()));
            }else{
                price.setText("￥"+c.getFullPrice());
            }
            coachname.setText(c.getCoachNumber()+"班次");
            // Without flow departure text the formatted depart time is shown. Otherwise smaller
            // text holds the date and the flow text, and a tap shows the whole string.
            if(Misc.isEmpty(c.getFlowDepart())) {
                time.setText(PageHelp.formatLongTime(c.getDepartTime()));

            }else{
                time.setTextSize(12);
                final String timestr=PageHelp.formatDate(c.getDepartTime())+"\t"+c.getFlowDepart();
                time.setText(timestr);
                // 文字较长时点击弹出完整发车时间
                time.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showmsg(timestr);
                    }
                });

            }
            // Reuses the bitmap cached under the ticket number, or creates and caches it. The
            // image is hidden when the encoded string is empty.
            Bitmap bmp=getCache(tknum);
            final String qrcode=Misc.toString(tk.getNumber()).replace("null","");
            if(bmp==null){
                bmp=Erweima.createQRImage(qrcode,500,500);
                putCache(tknum,bmp);
            }
            qrCode.setImageBitmap(bmp);
            qrCode.setVisibility(Misc.isEmpty(qrcode)?View.GONE:View.VISIBLE);
            // An empty entrance hides the entrance cell and gives the seat cell a plain white
            // background; otherwise the entrance is shown and the seat cell uses the right-side
            // style.
            if(Misc.isEmpty(tk.getEntrance())){
                v_entrance.setVisibility(View.GONE);
                v_seatnum.setBackgroundResource(R.color.white);
            }else{
                v_entrance.setVisibility(View.VISIBLE);
                entrance.setText(tk.getEntrance());
                v_seatnum.setBackgroundResource(R.drawable.style_bg_solid_right);
            }

            // The view itself is returned as the page key, which isViewFromObject matches by
            // identity.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays in list and is filled again when the page returns.
            container.removeView(list.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }
}
