/*
 * Builds a loading dialog: a centered LinearLayout holding a spinning image and a text label, laid
 * out horizontally or vertically. The label is stored in a static field shared by every call, so
 * each create() replaces the label that the text setter updates. Margins and gravity depend on the
 * orientation flag; cancelability comes from the caller, while touching outside never cancels.
 */
package com.norsato.ui.myview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsato.chezhang.R;

public final class LoadingDialogs {
    /**
     * Refers only to the label of the most recently created dialog; labels of earlier dialogs are
     * no longer reachable here.
     */
    private static TextView processText;

    /**
     * 设置进度条的文本信息.
     */
    private static void setProcessText(String text) {
        // The field is null until create() has run at least once, and then the call does nothing.
        if (processText != null) {
            processText.setText(text);
        }
    }

    public static Dialog create(Context context, String message, boolean enableCancel, boolean horizontal) {
        // Despite its name, this set is WRAP_CONTENT in both dimensions, like the next one. Only
        // the margins differ: lp_matchParent goes to the text and lp_wrapParent to the image.
        LinearLayout.LayoutParams lp_matchParent = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp_wrapParent = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout container = new LinearLayout(context);
        container.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.style_dialog_process));
        if (horizontal) { // 是否水平方向
            container.setOrientation(LinearLayout.HORIZONTAL);

            // Horizontal layout: the image gets 45px on the left and 25px top and bottom; the text
            // gets 10px on the left and 45px on the right.
            lp_matchParent.setMargins(10, 0, 45, 0);
            lp_wrapParent.setMargins(45, 25, 0, 25);
        } else {
            container.setOrientation(LinearLayout.VERTICAL);

            // Vertical layout: the image is inset 85px on each side and sits above the text, which
            // has a 38px bottom margin.
            lp_matchParent.setMargins(13, 8, 13, 38);
            lp_wrapParent.setMargins(85, 45, 85, 10);
        }
        container.setGravity(Gravity.CENTER); // 居中

        ImageView img = new ImageView(context);
        img.setImageResource(R.drawable.publicloading); // 设置图片

        processText = new TextView(context);
        processText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        // This default text stays when the message is null or empty; any other message replaces it
        // below.
        setProcessText("请稍候");
        processText.setTextColor(Color.parseColor("#fa6648"));
        processText.setId(R.id.processtextid);

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation); // 加载动画
        img.startAnimation(animation); // 开始动画

        if (message != null && !"".equals(message)) {
            setProcessText(message);
        }

        Dialog dlg = new Dialog(context, R.style.loading_dialog); // 使用样式
        dlg.setCancelable(enableCancel); // 是否可以取消
        dlg.setCanceledOnTouchOutside(false);

        container.addView(img, lp_wrapParent);
        container.addView(processText, lp_matchParent);
        // The container fills the dialog's content area.
        LinearLayout.LayoutParams params_parent = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        dlg.setContentView(container, params_parent);
        dlg.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
        return dlg;
    }
}
