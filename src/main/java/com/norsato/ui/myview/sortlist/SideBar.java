/*
 * Draws a vertical strip of labels, each taking an equal slice of the view's height, and maps
 * touches on the strip to a label. While a finger is down, the strip shows a background and
 * reports each newly touched label to the listener. The hint TextView then shows the label, or for
 * the three special labels the ImageButton shows an icon. On release, both hint views are hidden
 * and the highlight is cleared. setBarDatas swaps the labels and redraws, and the hint views are
 * attached through setTextView and setImageDialog.
 */
package com.norsato.ui.myview.sortlist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norsato.chezhang.R;

/**
 * 侧边栏显示的滑动控制控件
 * 
 */
public class SideBar extends View {
	/**
	 * Loaded from the context on the first draw or touch, because both the icon drawing and the
	 * pressed icons need it.
	 */
	protected Resources resources;

    /**
     * The entries "附近", "热门" and "历史" are drawn and indicated with icons instead of text.
     */
    private String[] letters = { "A", "B", "C", "D", "E", "F", "G",
            "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
            "U", "V", "W", "X", "Y", "Z", "#" };

    /**
     * Index of the highlighted label, or -1 when no label is touched.
     */
    private int selectedIndex = -1;
    private OnTouchingLetterChangedListener listener;
    private Paint paint = new Paint();

    private TextView hintView;
    private ImageButton indicatorButton;

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context) {
        super(context);
    }

    public final void setTextView(TextView hintView) {
    	this.hintView = hintView;
    }

	public final void setImageDialog(ImageButton indicatorButton) {
		this.indicatorButton = indicatorButton;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (resources == null) {
			resources = getContext().getResources();
		}
		int height = getHeight();
		int width = getWidth();
		// Example: a height of 540 with 27 labels gives 20px per label, so label i has its
		// baseline at 20*i+20, the bottom of its slice. Pixels left over from the integer division
		// stay unused at the bottom.
		int singleHeight = height / letters.length;

		for (int i = 0; i < letters.length; i++) {
			// The paint is set up again for every label because the reset at the end of each pass
			// clears the earlier settings, including the selected colour.
			paint.setColor(Color.rgb(33, 65, 98));
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setTextSize(25);
			if (i == selectedIndex) {
				paint.setColor(Color.parseColor("#3399ff"));
				paint.setFakeBoldText(true);
			}
			float x = width / 2 - paint.measureText(letters[i]) / 2;
			float y = singleHeight * i + singleHeight;
			// The special labels are drawn as icons when their drawable loads and as text
			// otherwise. The icon's top is placed one bitmap height below the top of its slice.
			if ("附近".equals(letters[i])) {
				BitmapDrawable bd = (BitmapDrawable) resources
						.getDrawable(R.drawable.icon_near);
				if (bd != null) {
					float fx = width / 2 - bd.getBitmap().getWidth() / 2;
					float fy = singleHeight * i + bd.getBitmap().getHeight();
					canvas.drawBitmap(bd.getBitmap(), fx, fy, paint);
				} else {
					canvas.drawText(letters[i], x, y, paint);
				}
			} else if ("热门".equals(letters[i])) {
				BitmapDrawable bd = (BitmapDrawable) resources
						.getDrawable(R.drawable.icon_hit);
				if (bd != null) {
					float fx = width / 2 - bd.getBitmap().getWidth() / 2;
					float fy = singleHeight * i + bd.getBitmap().getHeight();
					canvas.drawBitmap(bd.getBitmap(), fx, fy, paint);
				} else {
					canvas.drawText(letters[i], x, y, paint);
				}
			} else if ("历史".equals(letters[i])) {
				BitmapDrawable bd = (BitmapDrawable) resources
						.getDrawable(R.drawable.icon_his);
				if (bd != null) {
					float fx = width / 2 - bd.getBitmap().getWidth() / 2;
					float fy = singleHeight * i + bd.getBitmap().getHeight();
					canvas.drawBitmap(bd.getBitmap(), fx, fy, paint);
				} else {
					canvas.drawText(letters[i], x, y, paint);
				}
			} else {
				canvas.drawText(letters[i], x, y, paint);
			}
			paint.reset();
		}
	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float y = event.getY();
        int oldIndex = selectedIndex;
        OnTouchingLetterChangedListener listener = this.listener;
		// Example: with a height of 540 and 27 labels, y=105 gives 5.25, which truncates to 5
		// ("F"). Just above the top, the small negative result truncates to 0. Past the bottom,
		// the index falls out of range and is ignored below.
		int newIndex = (int) (y / getHeight() * letters.length);
		if (resources == null) {
			resources = getContext().getResources();
		}

        switch (action) {
        // Release clears the background, the highlight and both hint views.
        case MotionEvent.ACTION_UP:
            setBackgroundDrawable(new ColorDrawable(0x00000000));
            selectedIndex = -1;
            invalidate();
            if (hintView != null) {
            	hintView.setVisibility(GONE);
            }
            if (indicatorButton != null) {
            	indicatorButton.setVisibility(GONE);
            }
            break;
        // Down, move and any other action show the strip background. They act only when the finger
        // has entered a different label.
        default:
			setBackgroundResource(R.drawable.sidebar_background);
			if (oldIndex != newIndex) {
				if (newIndex >= 0 && newIndex < letters.length) {
					String letterText = letters[newIndex];
					if (listener != null) {
						listener.onTouchingLetterChanged(letterText);
					}
					// The listener is notified in any case, but the selection and the redraw
					// happen only once both hint views have been attached.
					if (indicatorButton != null && hintView != null) {
						boolean found = false;
						if ("附近".equals(letterText)) {
							BitmapDrawable bd = (BitmapDrawable) resources
									.getDrawable(R.drawable.icon_near_press);
							if (bd != null) {
								indicatorButton.setImageDrawable(bd);
								found = true;
							}
						} else if ("热门".equals(letterText)) {
							BitmapDrawable bd = (BitmapDrawable) resources
									.getDrawable(R.drawable.icon_hit_press);
							if (bd != null) {
								indicatorButton.setImageDrawable(bd);
								found = true;
							}
						} else if ("历史".equals(letterText)) {
							BitmapDrawable bd = (BitmapDrawable) resources
									.getDrawable(R.drawable.icon_his_press);
							if (bd != null) {
								indicatorButton.setImageDrawable(bd);
								found = true;
							}
						}
						// Ordinary labels, and special ones whose pressed icon did not load, use
						// the text hint instead of the icon.
						if (!found) {
							hintView.setText(letterText);
							hintView.setVisibility(VISIBLE);
							indicatorButton.setVisibility(GONE);
						} else {
							hintView.setVisibility(GONE);
							indicatorButton.setVisibility(VISIBLE);
						}
						selectedIndex = newIndex;
						invalidate();
					}
				}
			}
        }
        // Every event is consumed, so the strip keeps receiving the whole gesture.
        return true;
    }

    public final void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    public interface OnTouchingLetterChangedListener {
        public void onTouchingLetterChanged(String s);
    }

    /**
     * 设置标签栏的内容并重绘。
     */
    public final void setBarDatas(String[] letters){
    	// The given array is stored as is, and the touch mapping and the drawing both read its
    	// length.
    	this.letters = letters;
    	invalidate();
    }

	public final String[] getBarDatas() {
    	return letters;
    }
}
