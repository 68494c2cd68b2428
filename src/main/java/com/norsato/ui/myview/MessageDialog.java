/*
 * Alert dialog that extends Dialog but displays a separate inner Dialog built from a layout with a
 * title, content, an optional checkbox and up to two text buttons. Callers set texts and
 * listeners, and the first show() calls prepare(), which hides each button whose listener is null
 * and aligns the content. A click on either button first dismisses the inner dialog and then calls
 * the matching listener with this MessageDialog. The negative button defaults to cancelling; the
 * positive one appears only once a listener is set.
 */
package com.norsato.ui.myview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.tern.util.StringUtil;
import com.norsato.ui.app.AppUtil;

/**
 * 消息显示，标题、内容； 1～2个按钮,点击按钮之后，默认自动关闭。
 */
public final class MessageDialog extends Dialog implements View.OnClickListener {
    /**
     * Set by prepare(). Once true, show() skips preparing, so later show() calls keep the button
     * visibility, margin and alignment computed the first time.
     */
    private boolean shown;

    /**
     * This is the dialog actually displayed; the outer Dialog itself is not shown by the code
     * here.
     */
    private Dialog innerDialog;
    private TextView positiveButton;
    private TextView negativeButton;
    private TextView titleView;
    private TextView contentView;
    private CheckBox extraCheckBox;

    // 确定事件。
    private OnPositiveClickListener positiveListener;
    /**
     * Ready-made listeners that callers can pass to the setters; each one cancels this dialog.
     */
    public final OnPositiveClickListener dismissOnPositive = new DismissOnPositiveListener(
            this);

    // 返回事件。
    public final OnNegativeClickListener dismissOnNegative = new DismissOnNegativeListener(
            this);
    /**
     * Setting this to null hides the negative button in prepare().
     */
    private OnNegativeClickListener negativeListener = dismissOnNegative; // 默认点击返回取消Dialog.

    public MessageDialog(Context context) {
        this(context, null, null); // 默认显示只有取消键
    }

    public MessageDialog(Context context, String title, String msg) {
        super(context); // 父级Dialog
        // Every view below is looked up in the inner dialog, so its content view must be set
        // before these findViewById calls.
        this.innerDialog = new Dialog(context, R.style.theme_list_dialog);
        this.innerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.innerDialog.setContentView(R.layout.dialog_alerts);

        this.titleView = ((TextView) this.innerDialog.findViewById(R.id.tv_title));
        this.contentView = ((TextView) this.innerDialog.findViewById(R.id.tv_content));
        // A null or empty title and null content leave the text from the layout in place.
        this.setTitle(title);
        this.setContent(msg);

        this.positiveButton = ((TextView) this.innerDialog.findViewById(R.id.tv_positive));
        this.negativeButton = ((TextView) this.innerDialog.findViewById(R.id.tv_negative));

        // 复选框，默认隐藏。
        this.extraCheckBox = ((CheckBox) this.innerDialog.findViewById(R.id.cb_extra));
        this.extraCheckBox.setVisibility(View.GONE);

        this.positiveButton.setOnClickListener(this);
        this.negativeButton.setOnClickListener(this);
        this.innerDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Overridden so the flag reaches the inner dialog, which is the one on screen.
     */
    @Override
    public final void setCanceledOnTouchOutside(boolean flag) {
        this.innerDialog.setCanceledOnTouchOutside(flag);
    }

    public final Dialog prepare() { // 准备Dialog对象.
        // This cast requires the negative button's parent to be a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) negativeButton
                .getLayoutParams();
        positiveButton.setVisibility(positiveListener == null ? View.GONE
                : View.VISIBLE);
        // When a positive button is shown, the negative one gets a 20dp right margin to space the
        // pair; otherwise the margin is 0.
        lp.rightMargin = positiveListener == null ? 0 : AppUtil.dpToPx(
                getContext().getResources().getDisplayMetrics(), 20);
        negativeButton.setLayoutParams(lp);
        negativeButton.setVisibility(negativeListener == null ? View.GONE
                : View.VISIBLE);
        shown = true;

        // 设置填充内容的对齐,如果短于10个字，居中；否则，居左。
        boolean lack = StringUtil.asString(contentView.getText()).length() < 10;
        contentView.setGravity(lack ? Gravity.CENTER : Gravity.LEFT);
        return innerDialog;
    }

    /**
     * 设置默认的确定。
     */
    public final void useDefaultPositive() {
        // This only sets the text and listener; the button becomes visible when prepare() runs
        // after this call.
        setPositiveText("确定");
        positiveListener = new DismissOnConfirmListener(this);
    }

    /**
     * 设置确定。
     */
    public final TextView setPositiveText(String text) {
        positiveButton.setText(text);
        return positiveButton;
    }

    /**
     * 设置返回。
     */
    public final TextView setNegativeText(String text) {
        negativeButton.setText(text);
        return negativeButton;
    }

    public final void setTitle(String title) {
        if (!StringUtil.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    /**
     * 设置消息显示
     */
    public final void setContent(CharSequence content) {
        if (content != null) {
            contentView.setText(content);
        }
    }

    public final void setSmallContent() {
        contentView.setTextSize(14);
    }

    @Override
    public final void onClick(View view) {
        // The inner dialog is dismissed before any listener runs, and also when no listener is
        // set.
        innerDialog.dismiss();
        if(positiveButton == view && positiveListener != null) {
            positiveListener.onPositiveClick(view, this);
        } else if(negativeButton == view && negativeListener != null) {
            negativeListener.onNegativeClick(view, this);
        }
    }

    public final void setPositiveListener(OnPositiveClickListener listener) {
        this.positiveListener = listener;
    }

    public final void setNegativeListener(OnNegativeClickListener listener) {
        this.negativeListener = listener;
    }

    public final void showExtraCheckBox() {
        String text = null; // CheckBox的描述信息
        if (!StringUtil.isEmpty(text)) {
            extraCheckBox.setText(text);
        }
        // The checkbox is shown unchecked on every call.
        extraCheckBox.setVisibility(View.VISIBLE);
        extraCheckBox.setChecked(false);
    }

    public final boolean isChecked() {
        return extraCheckBox.isChecked();
    }

    @Override
    public final void show() {
        if (!shown) prepare();
        innerDialog.show();
    }

    @Override
    public final void setCancelable(boolean flag) {
        if (innerDialog != null) {
            innerDialog.setCancelable(flag);
        }
    }

    @Override
    public final void dismiss() {
        // Only the inner dialog is dismissed, since it is the visible one.
        this.innerDialog.dismiss();
    }

    /**
     * Both listener types receive the clicked view and this MessageDialog after the inner dialog
     * has already been dismissed.
     */
    public interface OnPositiveClickListener {
        void onPositiveClick(View view, MessageDialog dlg);
    }

    public interface OnNegativeClickListener {
        void onNegativeClick(View view, MessageDialog dlg);
    }
}
