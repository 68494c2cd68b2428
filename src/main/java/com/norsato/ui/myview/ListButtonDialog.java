/*
 * Builds a bottom-anchored list dialog of text buttons with a separate cancel button. The
 * constructor prepares an inner Dialog from dialog_listbutton that fills the screen width.
 * addButton appends a one-pixel separator and a button tagged with its zero-based index, and
 * create_2 styles the buttons by position, attaches click handling and returns that inner dialog.
 * A tap on an item dismisses the activity-managed dialog with the id given to the constructor,
 * then passes that id and the index to the item listener, so setOnDialogItemClickListener must be
 * called before create_2.
 */
package com.norsato.ui.myview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个仿ios7风格 列表按钮dialog
 *
 */
public class ListButtonDialog extends Dialog implements View.OnClickListener{

	private Activity m_Activity;
	/**
	 * The dialog actually shown; create_2 returns it, while this object acts as its builder and
	 * click handler.
	 */
	private Dialog m_Dialog;
	private Resources m_Res;
	private List<TextView> m_Buttons;
	private OnDialogItemClick m_ItemClickListener;
	private ViewGroup m_GpBtn;
	private TextView m_TvCancel;
	private int m_TvColor;
	private int m_lineColor;
	/**
	 * Button height: 46 dp converted to pixels for the current screen.
	 */
	private int m_Height;
	private DisplayMetrics m_Metrics;
	
	/**
	 * Id under which the activity manages the dialog; it is passed to dismissDialog and to the
	 * listener.
	 */
	private int m_DialogId;
	
	private ListButtonDialog(Context context) {
		super(context);
		m_Activity=(Activity) context;
		m_Res=m_Activity.getResources();
		m_Metrics=m_Res.getDisplayMetrics();
		m_Height=PageHelp.dip2px(m_Metrics, 46);
		m_TvColor=m_Res.getColor(R.color.col_importment_blue);
		m_lineColor=m_Res.getColor(R.color.col_press);
		m_Buttons=new ArrayList<TextView>();
		m_Dialog=new Dialog(context, R.style.theme_list_dialog);
		m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_Dialog.setContentView(R.layout.dialog_listbutton);
		m_GpBtn=(ViewGroup) m_Dialog.findViewById(R.id.v_buttons);
		m_TvCancel=(TextView) m_Dialog.findViewById(R.id.tv_cancel);
		m_TvCancel.setOnClickListener(this);
		m_Dialog.getWindow().setWindowAnimations(R.style.dialogListAnim);
		m_Dialog.setCanceledOnTouchOutside(true);
		
		Window window = m_Dialog.getWindow();
		WindowManager.LayoutParams params=window.getAttributes();
		params.gravity=Gravity.BOTTOM;
		params.width=WindowManager.LayoutParams.FILL_PARENT;
		// Gravity BOTTOM with y 0 pins the dialog flush to the bottom edge, at full width.
		params.y=0;
		window.setAttributes(params);
	}
	
	public ListButtonDialog(Context context,int id) {
		this(context);
		this.m_DialogId=id;
	}
	
	/**
	 * 添加一个item按钮
	 * @param buttonsTxt 可传入多个item名称
	 */
	public void addButton(String... buttonsTxt){
		if(buttonsTxt==null||buttonsTxt.length==0)
			return;
		for (String txt : buttonsTxt) {
			addButton(txt);
		}
	}
	
	/**
	 * 添加一个item按钮
	 * @param buttons item名称集合
	 */
	public void addButton(List<String> buttons){
		if(buttons==null||buttons.size()==0)
			return;
		for (String txt : buttons) {
			addButton(txt);
		}
	}
	
	/**
	 * 添加一个item按钮
	 * @param buttonTxt
	 * @return item的TextView
	 */
	public TextView addButton(String buttonTxt){
		View line=new View(m_Activity);
		LinearLayout.LayoutParams linetp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		line.setLayoutParams(linetp);
		line.setBackgroundColor(m_lineColor);
		m_GpBtn.addView(line);
		
		TextView view=new TextView(m_Activity);
		LinearLayout.LayoutParams tvlp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, m_Height);
		view.setLayoutParams(tvlp);
		view.setText(buttonTxt);
		view.setTextSize(16);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(m_TvColor);
		// The index tag equals the list size before adding, so buttons are numbered 0, 1, 2 in the
		// order they were added.
		view.setTag(R.id.listbuttondialog, m_Buttons.size());
		m_GpBtn.addView(view);
		m_Buttons.add(view);
		return view;
	}
	
	public Dialog create_2(){
		int size=m_Buttons.size();
		// A single button gets the fully rounded style. With more, e.g. three, index 0 takes the
		// top style, index 2 the bottom style, and the loop styles only index 1 as a plain
		// rectangle. Click handlers are attached only if a listener is already set.
		if(m_Buttons.size()==1){
			m_Buttons.get(0).setBackgroundDrawable(m_Res.getDrawable(R.drawable.style_btn_ios7));
			if(m_ItemClickListener!=null)
				m_Buttons.get(0).setOnClickListener(this);
		}else if(m_Buttons.size()>1){
			m_Buttons.get(0).setBackgroundDrawable(m_Res.getDrawable(R.drawable.style_btn_ios7top));
			m_Buttons.get(m_Buttons.size()-1).setBackgroundDrawable(m_Res.getDrawable(R.drawable.style_btn_ios7bottom));

			if(m_ItemClickListener!=null){
				m_Buttons.get(0).setOnClickListener(this);
				m_Buttons.get(m_Buttons.size()-1).setOnClickListener(this);
			}
			
			for (int i = 1; i < size-1; i++) {
				m_Buttons.get(i).setBackgroundDrawable(m_Res.getDrawable(R.drawable.style_btn_ios7_rect));
				if(m_ItemClickListener!=null)
					m_Buttons.get(i).setOnClickListener(this);
			}
		}
		return m_Dialog;
	}

	@Override
	public void onClick(View v) {
		if(v==m_TvCancel)
			m_Dialog.dismiss();
		else{
			// Only views that carry an index tag count as items; the cancel button is handled
			// above.
			if(!Misc.isEmpty(Misc.toString(v.getTag(R.id.listbuttondialog)))){
				if(m_ItemClickListener!=null){
					int pos=Misc.toInt(Misc.toString(v.getTag(R.id.listbuttondialog)), 0);
					// dismissDialog acts on the activity's managed dialog with this id, so the
					// dialog has to be shown through showDialog with the same id. It is dismissed
					// before the listener runs.
					m_Activity.dismissDialog(m_DialogId);
					this.m_ItemClickListener.onDialogItemClick(this.m_DialogId, pos);
				}
			}
		}
	}

	public static interface OnDialogItemClick {
		void onDialogItemClick(int dialogID, int pos);
	}
	
	public void setOnDialogItemClickListener(
			OnDialogItemClick itemClickListener) {
		this.m_ItemClickListener = itemClickListener;
	}

}
