/*
 * Settings screen for ride help, with two toggles whose state is read from and written to
 * PageHelp. A ring chooser row is visible only while the reminder toggle is on. initItem loads the
 * stored toggle values and builds a column of five lead-time items at runtime. Each toggle click
 * writes its new value back immediately. Item clicks go to a SelectionClickListener. onResume
 * refreshes the ring name, so a choice made in ChooseRingActivity shows on return.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norsato.chezhang.R;
import com.norsato.ui.app.PageHelp;

/**
 * 乘车助手
 */
public class BusHelperActivity extends FragmentBaseActivity implements View.OnClickListener {

	private ToggleButton remindToggle;
	private ToggleButton guideToggle;
	private View ringChooser;
	private TextView ringNameView;
	/**
	 * Drives both the inflation loop and the labelling loop, so item i is labelled i + 1 hours (1
	 * to 5).
	 */
	private int itemCount = 5;
	private ViewGroup radioGroup;
	private View.OnClickListener itemClickListener = new SelectionClickListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bushelper);
		initHeader(R.string.bushelper, true);
		PageHelp.getAllRing(BusHelperActivity.this);
		initItem();
	}

	private void initItem() {
		ringChooser = findViewById(R.id.v_chooseRing);
		remindToggle = (ToggleButton) findViewById(R.id.tb_remaind);
		guideToggle = (ToggleButton) findViewById(R.id.tb_guide);
		ringNameView = (TextView) findViewById(R.id.tv_defualtring);

		ringChooser.setOnClickListener(this);
		remindToggle.setOnClickListener(this);
		guideToggle.setOnClickListener(this);

		boolean isAwokEnabled = PageHelp.getToggleAwoke(this);
		remindToggle.setChecked(isAwokEnabled);
		ringChooser.setVisibility(isAwokEnabled ? View.VISIBLE : View.GONE);
		guideToggle.setChecked(PageHelp.getToggleGuide(this));

		// Stored selection compared against each item's position. A value of 0 marks the first
		// item ("1 hour") as checked. A value outside 0 to 4 leaves no item checked.
		int index = m_SystemService.getAssistantTime();
		radioGroup = (ViewGroup) findViewById(R.id.radiogroup_helper);
		// Clearing first makes the children at indices 0 to itemCount-1 exactly the inflated
		// items. inflate with a root attaches each item and returns the root, so the second loop
		// has to fetch the items by index.
		radioGroup.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < itemCount; i++) {
			inflater.inflate(R.layout.bushelper_item, radioGroup);
		}

		for (int i = 0; i < itemCount; i++) {
			TextView childAt = (TextView) radioGroup.getChildAt(i);
			childAt.setText("提前" + (i + 1) + "小时");
			// Padding is read before the background is replaced, because setting a drawable
			// background can change it. The top value is then reapplied on all four sides.
			int padding = childAt.getPaddingTop();
			childAt.setBackgroundResource(i == 0 ? R.drawable.style_bg_solid_bottomtop : R.drawable.style_bg_solid_bottom);
			childAt.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(
					index == i ? R.drawable.bg_twocoach_check : R.drawable.bg_twocoach), null);
			childAt.setPadding(padding, padding, padding, padding);
			// The id becomes the position 0 to 4, which lets the shared click listener tell the
			// items apart.
			childAt.setId(i);
			childAt.setOnClickListener(itemClickListener);
		}
	}

	@Override
	public void onClick(View v) {
		if (ringChooser == v) {
			startActivity(new Intent(this, ChooseRingActivity.class));
		} else if (remindToggle == v) {
			// ToggleButton has already flipped its state before onClick, so isChecked is the new
			// value.
			boolean awokEnabled = remindToggle.isChecked();
			PageHelp.setToggleAwoke(this, awokEnabled);
			ringChooser.setVisibility(awokEnabled ? View.VISIBLE : View.GONE);
		} else if (guideToggle == v) {
			boolean guideEnabled = guideToggle.isChecked();

			PageHelp.setToggleGuide(this, guideEnabled);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so the ring name is filled on first display
		// too.
		ringNameView.setText(PageHelp.getDefaultRing(this).title);
	}

}
