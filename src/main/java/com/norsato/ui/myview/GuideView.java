/*
 * Guide overlay built from an icon, a message text, a button text and a detail container.
 * showGuideText shows the detail with the message, optionally fades it in, and with a positive
 * delay posts a hide task after the fade duration plus that delay. Each hide task stamps its own
 * toString into the detail's tag and fades out only if the tag still matches, so a task outdated
 * by a newer message does nothing; the fade-out's end listener then removes the detail. Clicks on
 * the icon, button or detail go to GuideListener.onGuide with the clicked view and this view.
 */
package com.norsato.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.tern.util.Misc;

/**
 * <p>Description:该View 实现引导效果</p>
 */
public class GuideView extends LinearLayout implements View.OnClickListener {
    private ImageView m_IvIcon;
    private TextView m_TvText;
    private AlphaAnimation m_FadeIn;
    AlphaAnimation m_FadeOut;
    View m_VDetail;
    private TextView m_TvBtn;
    private GuideListener m_Event;
    /**
     * Length of both fades in ms; also added to the auto-hide delay so the wait begins after the
     * fade-in.
     */
    private int m_AniDuration = 1000;
    /**
     * Any delay of 0 or less, this value included, skips the auto-hide.
     */
    public final int SHOWBUTTONTEXT_DELAY_NONE = -1;
    /**
     * Last posted hide task, so clearAction can cancel it before a new message is shown.
     */
    private Runnable m_LastCallbacks;

    public GuideView(Context context) {
        super(context);
        init(context);
    }

    public GuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflated with this view as parent, so the layout's views become its children.
        LayoutInflater.from(context).inflate(R.layout.guide, this);
        m_IvIcon = get(R.id.iv_icon);
        m_TvText = get(R.id.tv_msg);
        m_TvBtn = get(R.id.tv_btn);
        m_VDetail = get(R.id.v_detail);
        m_TvBtn.setOnClickListener(this);
        m_IvIcon.setOnClickListener(this);
        m_VDetail.setOnClickListener(this);
        initAnimation();//动画初始化
    }

    /**
     * 设置界面切换动画
     */
    private void initAnimation() {
        m_FadeIn = new AlphaAnimation(0, 1);
        m_FadeIn.setDuration(m_AniDuration);
        // Fill-after keeps the final alpha once an animation ends, so faded-in text stays opaque
        // and faded-out text stays transparent until the animation is cleared.
        m_FadeIn.setFillAfter(true);
        m_FadeOut = new AlphaAnimation(1, 0);
        m_FadeOut.setDuration(m_AniDuration);
        m_FadeOut.setFillAfter(true);
        m_FadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The detail must be visible for the fade-out to be seen.
                m_VDetail.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once faded out, the detail is taken out of the layout.
                hideGuideText();
            }
        });
    }

    public TextView getGuideView() {
        return m_TvText;
    }

    public boolean isButtonArea(View v) {
        return m_TvBtn == v;
    }

    public ImageView getIconView() {
        return m_IvIcon;
    }

    public TextView getButton() {
        return m_TvBtn;
    }

    public void show() {
        setVisibility(View.VISIBLE);
        // The container becomes visible with no message until showGuideText is called.
        hideGuideText();
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void showButtonText(String text) {
        m_TvBtn.setText(text);
        m_TvBtn.setVisibility(View.VISIBLE);
        m_VDetail.invalidate();
    }

    /**
     * 显示引导文字
     *
     * @param text                引导文字
     * @param hideDelayInMillis   自动隐藏文字,毫秒为单位
     * @param animation
     */
    public void showGuideText(CharSequence text, int hideDelayInMillis, boolean animation) {
        clearAction();
        // Clearing drops a fill-after fade-out left by an earlier hide, which would otherwise keep
        // the detail transparent.
        m_VDetail.clearAnimation();
        m_VDetail.setVisibility(View.VISIBLE);
        m_TvText.setText(text);
        if (animation)
            m_VDetail.startAnimation(m_FadeIn);
        m_VDetail.invalidate();

        if (hideDelayInMillis > 0) {
            Runnable rb = getRBHide();
            // The tag marks which hide task is current; see getRBHide.
            m_VDetail.setTag(rb.toString());
            m_LastCallbacks = rb;
            // Posted on the message view: with the 1000 ms fade and hideDelayInMillis 3000, the
            // fade-out starts 4000 ms later.
            m_TvText.postDelayed(rb, m_AniDuration + hideDelayInMillis);
        }
    }

    public void clearAction() {
        if (m_LastCallbacks != null)
            m_TvText.removeCallbacks(m_LastCallbacks);
    }

    /**
     * 显示引导文字
     *
     * @param text              引导文字
     * @param hideDelayInMillis 自动隐藏文字,毫秒为单位
     */
    public void showGuideText(CharSequence text, int hideDelayInMillis) {
        showGuideText(text, hideDelayInMillis, true);
    }

    /**
     * @param text      引导文字
     * @param animation
     */
    public void showGuideText(CharSequence text, boolean animation) {
        showGuideText(text, SHOWBUTTONTEXT_DELAY_NONE, animation);
    }

    /**
     * @param text 引导文字
     */
    public void showGuideText(CharSequence text) {
        showGuideText(text, SHOWBUTTONTEXT_DELAY_NONE, true);
    }

    private Runnable getRBHide() {
        return new Runnable() {
            public void run() {
                // 只有最近一次发出的隐藏任务才执行淡出
                boolean needhide = Misc.toString(m_VDetail.getTag()).equals(toString());
                if (needhide) {
                    m_VDetail.clearAnimation();
                    m_VDetail.startAnimation(m_FadeOut);
                }
            }
        };
    }

    void hideGuideText() {
        m_VDetail.setVisibility(View.GONE);
    }

    public void hideButton() {
        m_TvBtn.setVisibility(View.GONE);
    }

    @SuppressWarnings("unchecked")
    private <T> T get(int id) {
        // The cast is unchecked, so a view of another type fails at the caller's assignment.
        return (T) findViewById(id);
    }

    public void setOnGuideListener(GuideListener listener) {
        m_Event = listener;
    }

    @Override
    public void onClick(View v) {
        // Icon, button and detail clicks all land here; the listener tells them apart by the view,
        // for example with isButtonArea.
        if (m_Event != null)
            m_Event.onGuide(v, this);
    }

    public interface GuideListener {
        void guide();

        void onGuide(View view, GuideView guideView);
    }
}
