/*
 * Plain LinearLayout subclass whose two constructors hand their arguments straight to
 * LinearLayout.
 */
package com.norsato.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class GroupItemView extends LinearLayout{

	public GroupItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GroupItemView(Context context) {
		super(context);
	}
	
	private void init(Context context){
		setOrientation(LinearLayout.VERTICAL);

	}
	
	public void putData(String msg,String value){}
}
