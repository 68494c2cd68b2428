/*
 * Lets the user pick a ringtone from a list, hear it on tap and store it as the default with the
 * title-bar commit button. onCreate wires the list and button, then loadRing reads every ring on a
 * worker thread into m_Data and posts message 1, whose handler passes the list to RingAdapter and
 * hides the loading indicator. m_Seleted is shared by the click handler, the adapter's check mark
 * and the commit action. One MediaPlayer is created lazily on the first tap, reused for every
 * later tap and released in onDestroy.
 */
package com.norsato.chezhang.ui;

import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.MediaEntry;
import com.norsato.ui.app.PageHelp;

import java.util.ArrayList;
import java.util.List;

// 选择铃声标准列表
public class ChooseRingActivity extends FragmentBaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener
{
    private ListView m_List;    
    private RingAdapter m_Adapter;   
	private List<MediaEntry> m_Data;
	private MediaPlayer m_MP;
	private ImageButton m_BtnEnter;
	/**
	 * -1 means nothing picked yet, so commit then leaves without saving.
	 */
	private int m_Seleted = -1;
    private Handler m_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The worker thread is not tied to the lifecycle, so its message can arrive after the
            // screen is closing and is then dropped.
            if (isFinishing() || isDestroyed() || m_Handler == null) {
                return;
            }
            switch (msg.what) {
            case 1:
            	// m_Data is written by the worker thread before it sends message 1, so it is read
            	// here only after loading finishes.
            	m_Adapter.setData(m_Data);
            	hideLoading();
                break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_ring);
        m_BtnEnter =(ImageButton)getVTitleRight();
        m_BtnEnter.setOnClickListener(this);
        m_BtnEnter.setImageResource(R.drawable.style_btn_commit);        
        initHeader("选择铃声", true);
        m_List = (ListView)findViewById(R.id.lv_ring);
        m_Adapter = new RingAdapter();
        m_List.setAdapter(m_Adapter);
        m_List.setOnItemClickListener(this);
        loadRing();
    }
	private void loadRing() {	
        showLoading("铃声资源读取中");
        new Thread(new Runnable() { 
            @Override
            public void run() {
                m_Data=PageHelp.getAllRing(getApplicationContext());
                m_Handler.sendEmptyMessage(1);
            }
        }).start();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping the already selected row does nothing, so its sound is not restarted.
		if (m_Seleted != position) {
			m_Seleted = position;
			// Redraws every row so the check mark moves to the new position.
			m_Adapter.notifyDataSetChanged();
			MediaEntry me=(MediaEntry)parent.getAdapter().getItem(position);
			play(me);
		}
	}
	private void play(MediaEntry me) {
		if (m_MP == null) {
			m_MP = new MediaPlayer();
		}
		try {
			// stop followed by reset puts the reused player back to idle, which is required before
			// a new data source can be set.
			m_MP.stop();
			m_MP.reset();
			if (me.data != null) {
				m_MP.setDataSource(me.data);
			} else {
				AssetFileDescriptor afd = getResources()
						.openRawResourceFd(R.raw.beep);
				m_MP.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
			}
			m_MP.prepare();
			m_MP.setScreenOnWhilePlaying(true);
			m_MP.start();
		} catch (Exception e) {
		}
	}
	@Override
	protected void onDestroy() {
		// The player only exists if some row was tapped.
		if (m_MP != null) {
			m_MP.release();
		}
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		if(m_BtnEnter==v){
			if(m_Seleted>=0){ 
				// m_Seleted is the list position, so it indexes the adapter's list directly.
				MediaEntry me=m_Adapter.getItem(m_Seleted);
				PageHelp.saveDefaultRing(getApplicationContext(), me);
			}
			onBackPressed();
		}
	} 
	private class RingAdapter extends BaseAdapter {		
		    List<MediaEntry> list = new ArrayList<MediaEntry>();
		    public void setData(List<MediaEntry> list) {
			// A null or empty result is ignored, leaving the current list (initially empty, so
			// getCount is 0).
			if (list == null || list.size() <= 0) {
			    return;
			}
			this.list = list;
			notifyDataSetChanged();
		    }       
            @Override
            public int getCount() {
                return list.size();
            }            
            @Override
            public MediaEntry getItem(int position) {
                return list.get(position);
            }           
            @Override
            public long getItemId(int position) {
                return position;
            };          
            @Override
            public View getView(int pos, View cv, ViewGroup parent) {
            	TextView tv;
                MediaEntry entry = getItem(pos);
                int pd10 =PageHelp.dip2px(getMetrics(),10);
                // Rows are plain TextViews built in code; a recycled view keeps its styling and
                // only gets new text, icon and padding below.
                if (cv == null) {
                	tv = new TextView(getApplicationContext()); 
                	AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, PageHelp.dip2px(getMetrics(), 45));
                	tv.setLayoutParams(lp);
                	tv.setSingleLine();
                	tv.setEllipsize(TextUtils.TruncateAt.END);
                	tv.setTextColor(getResources().getColor(R.color.col_first));
                	tv.setTextSize(16);
                	tv.setGravity(Gravity.CENTER_VERTICAL);
                	tv.setBackgroundResource(R.drawable.style_btn_ios7);               	
                } else {
                	tv=(TextView)cv;
                }
                // Numbers are 1-based: position 0 shows "1 .title", with the number passed through
                // addMainToText and the whole string rendered as HTML.
                tv.setText(Html.fromHtml(PageHelp.addMainToText(Misc.toString(pos+1))+"&nbsp;."+entry.title));
                // The selected row gets the checked drawable on its right edge; all others get the
                // unchecked one.
                Drawable db= getResources().getDrawable(m_Seleted==pos?R.drawable.bg_twocoach_check:R.drawable.bg_twocoach);
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, db, null);
                tv.setPadding(pd10, 0, pd10, 0);
                return tv;
            }
    }	
}
