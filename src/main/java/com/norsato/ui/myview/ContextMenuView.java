/*
 * Horizontal bar of white text buttons for a popup menu: addButton appends labels and rebuilds
 * every button, with a thin white divider between neighbours. Each button's tag is its index, and
 * a click passes that index to the listener and then dismisses the WindowButton. Sizes are set in
 * dp in init and converted to pixels once. Clipboard copying with an optional toast is also
 * offered.
 */
package com.norsato.ui.myview;

import android.content.Context;
import android.graphics.Color;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.chezhang.R;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContextMenuView extends LinearLayout implements View.OnClickListener{
	private WindowButton m_Wb;
	private List<String> m_Btns = new ArrayList<String>();
	private int m_SplitHeigth;
	private int m_PaddingWidth;
	private int m_Height;
	private int m_OrtherWidth;
	private int m_FirstWidth;
	private OnMenuButtonClickListener m_Listener;
	private DisplayMetrics m_Mc;
	private ClipboardManager m_Cb;
	
	public ContextMenuView(Context context,WindowButton wb) {
		super(context);
		m_Wb = wb;
		init();
	}
	
	public void copyToClipboard(String text,boolean notice){
		m_Cb.setText(Misc.toString(text));
		if (notice) {
			Toast.makeText(getContext(), "已复制到剪贴板", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void copyToClipboard(String text){
		copyToClipboard(text,true);
	}

	public ContextMenuView(Context context) {
		super(context);
		init();
	}
	
	public ContextMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	@SuppressWarnings("deprecation")
	private void init(){
		m_Mc = getResources().getDisplayMetrics();
		// The older text-only clipboard service, looked up by its service name.
		m_Cb =(ClipboardManager)getContext().getSystemService("clipboard");
		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundResource(R.drawable.bg_contxt_menu);
		// The first button's minimum width is 69 dp instead of 70, and only when there are at
		// least two buttons.
		m_FirstWidth = PageHelp.dip2px(m_Mc, 69);
		m_OrtherWidth = PageHelp.dip2px(m_Mc, 70);
		m_PaddingWidth = PageHelp.dip2px(m_Mc, 5);
		m_SplitHeigth = PageHelp.dip2px(m_Mc, 15);
		m_Height = PageHelp.dip2px(m_Mc, 40);
	}
	
	public void setWindowButton(WindowButton wb){
		m_Wb = wb;
	}
	
	public void addButton(String... btntexts){
		if (null!=btntexts) {
			// Labels accumulate across calls, and all views are rebuilt from the full list, so
			// tags stay 0 to n-1; removeAllButtons starts over.
			m_Btns.addAll(Arrays.asList(btntexts));
			removeAllViews();
			int size = m_Btns.size();
			for(int i = 0;i<size;i++){
				TextView v = new TextView(getContext());
				v.setPadding(m_PaddingWidth, 0, m_PaddingWidth, 0);
				v.setTextSize(14);
				v.setMinWidth(size>1&&i==0?m_FirstWidth:m_OrtherWidth);
				v.setTextColor(Color.WHITE);
				v.setGravity(Gravity.CENTER);
				v.setBackgroundColor(Color.TRANSPARENT);
				v.setText(Misc.toString(m_Btns.get(i)));
				LayoutParams lp = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, m_Height);
				v.setLayoutParams(lp);
				v.setTag(i);
				v.setOnClickListener(this);
				addView(v);
				// Dividers go only between buttons, so n buttons get n-1 dividers.
				if (i!=size-1) {
					View splitLine = new View(getContext());
					splitLine.setBackgroundColor(Color.WHITE);
					LayoutParams slp = new LayoutParams(1, m_SplitHeigth);
					slp.gravity = Gravity.CENTER_VERTICAL;
					splitLine.setLayoutParams(slp);
					addView(splitLine);
				}
			}
		}
	}
	
	public void removeAllButtons(){
		m_Btns.clear();
		removeAllViews();
	}
	
	public void setOnMenuButtonClickListener(OnMenuButtonClickListener listener){
		m_Listener = listener;
	}
	
	@Override
	public void onClick(View v) {
		if (null!=m_Listener) {
			// A tag that cannot be parsed falls back to index 0.
			int position= Misc.toInt(Misc.toString(v.getTag()),0);
			v.setTag(R.id.longclickargs, v.getTag(R.id.longclickargs));
			m_Listener.onMenuButtonClick(v, position);
			// Constructors without a WindowButton leave m_Wb unset, so setWindowButton must be
			// called before a click reaches here with a listener set.
			m_Wb.dismiss();
		}
	}
	
	public interface OnMenuButtonClickListener{
		public void onMenuButtonClick(View view,int position);
	}
}
