/*
 * Text field with a right-edge clear icon that shows only while it is focused and non-empty. A
 * touch on that icon becomes a delayed handler message instead of a touch on the field. Focus and
 * text callbacks both drive updateClearIcon, and the focused flag keeps them in step. It also
 * offers a shake animation and a call that takes focus and opens the keyboard.
 */
package com.norsato.ui.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.norsato.chezhang.R;
import com.norsato.tern.util.Misc;

public class ClearEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {

  Activity activity;

  private Drawable clearDrawable;

  private boolean focused;

  private InputMethodManager imm;
  private Handler handler = new ClearTextHandler(this);
  private static final int HANDLE_DEALING = 1;

  private onFocusChangeListener focusChangeListener;
  ClearDealingListener dealingListener;

  public ClearEditText(Context context) {

    this(context, null);
  }

  public ClearEditText(Context context, AttributeSet attrs) {

    this(context, attrs, android.R.attr.editTextStyle);
  }

  public ClearEditText(Context context, AttributeSet attrs, int defStyle) {

    super(context, attrs, defStyle);
    // The view must be inflated with an Activity context, because any other Context fails this
    // cast.
    activity = (Activity) context;

    imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

    // Index 2 is the right-hand compound drawable, so an icon set in the layout is kept and the
    // resource is only the fallback.
    clearDrawable = getCompoundDrawables()[2];
    if (clearDrawable == null) {
      clearDrawable = getResources().getDrawable(R.drawable.style_bg_delete_selector);
    }

    // setCompoundDrawables draws with the drawable's own bounds, so they must be set here or the
    // icon has zero size.
    clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(),
        clearDrawable.getIntrinsicHeight());
    updateClearIcon(false);
    setOnFocusChangeListener(this);
    addTextChangedListener(this);

  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    boolean isClear = false;

    // The right drawable is non-null only while the icon is shown, so no hit test runs when it is
    // hidden.
    if (getCompoundDrawables()[2] != null) {
      // A touch on the right-hand clear icon is handled by the handler instead of the text field
      isClear = event.getX() > getWidth() - getTotalPaddingRight() && event.getX() < getWidth()
          - getPaddingRight();
      // Example: width 300, padding right 10 and total padding right 50 give a hit zone of x
      // between 250 and 290. Each event in the zone, down and up alike, queues its own message and
      // is consumed, so the cursor does not move.
      if (isClear) {
        handler.sendEmptyMessageDelayed(HANDLE_DEALING, 100);
        return true;
      } else {
        try {
          return super.onTouchEvent(event);
        } catch (Exception e) {
          Misc._Logger.error("===> ClearEditText error，" + e.getMessage());
        }
      }
    } else {
      try {
        return super.onTouchEvent(event);
      } catch (Exception e) {
        Misc._Logger.error("===> ClearEditText error，" + e.getMessage());
      }
    }
    // Reached only when the superclass touch handling threw.
    return false;
  }

  public final void setClearDealing(ClearDealingListener dealingListener) {

    this.dealingListener = dealingListener;
  }

  public void onFocusChange(View v, boolean hasFocus) {

    focused = hasFocus;
    if (hasFocus) {
      updateClearIcon(getText().length() > 0);
    } else {
      updateClearIcon(false);
    }
    if (focusChangeListener != null) {
      focusChangeListener.onFocusChange(this, hasFocus());
    }
  }

  /**
   * This overload takes the nested interface rather than View's listener, so the constructor's
   * self-registration stays in place and onFocusChange forwards to this one.
   */
  public final void setOnFocusChangeListener(onFocusChangeListener fc) {

    focusChangeListener = fc;
  }

  private void updateClearIcon(boolean show) {

    Drawable d = show ? clearDrawable : null;
    setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], d,
        getCompoundDrawables()[3]);
  }

  public void onTextChanged(CharSequence s, int start, int before, int count) {

    // Text set while unfocused leaves the icon hidden.
    if (focused) {
      updateClearIcon(s.length() > 0);
    }
  }

  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

  public void afterTextChanged(Editable s) {}

  public final void shake(String text) {

    // With a 3-cycle interpolator over 500 ms, the field swings back and forth three times by up
    // to 10 pixels. The text goes to the animation listener.
    Animation translateAnimation =
        new TranslateAnimation(0.0F, 10.0F, 0.0F, 0.0F);
    translateAnimation.setInterpolator(new CycleInterpolator(3.0F));
    translateAnimation.setDuration(500L);
    translateAnimation.setAnimationListener(new ClearTextAnimListener(this, text));
    startAnimation(translateAnimation);
  }

  /**
   * 获取焦点并弹出键盘。
   */
  public final void getFocus() {

    // requestFocus does nothing on a view that is not focusable, so both flags are set first.
    this.setFocusable(true);
    this.setFocusableInTouchMode(true);
    requestFocus();
    this.imm.showSoftInput(this, 0);
  }

  public static interface onFocusChangeListener {

    void onFocusChange(View view, boolean isFocus);
  }

  public static interface ClearDealingListener {

    void dealing();
  }
}
