/*
 * A vertical LinearLayout that puts an inflated pull-down header above a ListView child and drives
 * it by touch, and also adds a message header row and an optional load-more footer to that list.
 * Dragging at the top of the list moves the header by changing its top margin. On release, a
 * background thread steps that margin toward a target and posts each step to a Handler, which
 * applies it on the view's thread and, on the last step of a show or refresh, calls the refresh
 * listener. m_CurrentStatus, m_LlastStatus and the header's layout params are shared by the touch
 * path, the animation threads and the handler. init() must run before initFooter() or
 * setOnLoadMoreListener(), and finishRefreshing() is what hides the header again after a refresh.
 */
package com.norsato.ui.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norsato.chezhang.R;

import java.util.Date;

/**
 * 下拉刷新
 */
public class RefreshListView extends LinearLayout implements View.OnTouchListener, View.OnClickListener {
    // 正常下拉阶段
    public final static int STATUS_PULL = 0;
    // 待刷新阶段
    public final static int STATUS_RELEASE = 1;
    // 正在刷新阶段
    public final static int STATUS_REFRESHING = 2;
    // 刷新完成阶段
    public final static int STATUS_FINISHED = 3;
    // 上次更新时间在SharedPreferences中的键前缀
    private static final String UPDATED_AT = "updated_at";
    // 下拉头的布局
    private View m_Header;
    /**
     * Message view, placed by init() as the list's first header row; it holds m_Msg.
     */
    private View m_MsgView;
    /**
     * Default preferences holding the last update time, one entry per m_DateId.
     */
    private SharedPreferences m_SP;
    // 下拉头部回滚的速度
    public static final int SCROLL_SPEED = -6;
    // 上一次更新时间
    private String m_LastTime;
    // 下拉头中间显示的文本
    private TextView m_Description;
    // 下拉头中显示上次更新时间的textview
    private TextView m_UpdateAt;
    // 箭头图片的ImageView
    private ImageView m_Arrow;
    // 刷新图标的ImageView
    private ImageView m_Loading;
    //msg
    private TextView m_Msg;
    //加载更多
    private View m_Vfooter;
    //footer
    private View m_Footer;
    /**
     * Footer label and progress bar; both exist only after initFooter() has run.
     */
    private TextView m_TvFooter;
    private ProgressBar m_Pb;
    /**
     * Inflater taken from the constructor's context, used again by initFooter().
     */
    private LayoutInflater m_Inflater;
    /**
     * Load-more callback; onClick calls it only while m_HasNoMore is false.
     */
    private OnloadMoreListener m_loadMoreListener;
    // 为了防止不同界面的下拉刷新在上次更新时间上互相有冲突，
    // 使用id来做区分
    private int m_DateId = -1;
    /**
     * The operation codes double as Handler message codes: a thread posts msg.what equal to its
     * operation, and arg1 equal to TYPE_HIDE marks its last step.
     */
    private final int TYPE_HIDE = 1;
    private final int TYPE_SHOW = 2;
    private final int TYPE_REFRESH = 3;
    // 下拉头的布局参数
    private MarginLayoutParams m_HDLP;
    // 箭头图标进行旋转动画的对象
    private RotateAnimation m_Ani;
    // 松开刷新的监听器
    private PullToRefreshListener m_Listener;
    // 分别记录上次下拉的状态
    private int m_CurrentStatus = STATUS_FINISHED;
    /**
     * Status at the end of the previous touch event; updateHeaderView compares it with
     * m_CurrentStatus, so header text and icons change once per transition rather than on every
     * move.
     */
    private int m_LlastStatus = m_CurrentStatus;
    // 记录当没有更多数据时的状态
    private boolean m_HasNoMore = false;
    // 在被判定为滚动之前用户手指可以移动的最大值。
    private int m_TouchSlop;
    // 当前是否可以下拉，只有ListView滚动到头的时候才允许下拉
    private boolean m_AbleToPull;
    // 下拉头的高度
    private int m_HeaderHt;
    // 需要去下拉刷新的ListView
    private ListView m_ListView;
    /**
     * Operation chosen by startOperation and read by the new thread when it runs.
     */
    private int m_Operation;
    // 隐藏下拉头之前在动画线程里等的毫秒数，只用于刷新完成后的那次隐藏
    private volatile int m_HideDelay;

    /**
     * Animation thread; startOperation lets only one run at a time.
     */
    private Thread m_Thread;

    /**
     * Built without a Looper, so it is bound to the thread that constructs the view; the animation
     * threads post here so that margins and header text change only on that thread. Each message's
     * arg2 carries the new top margin.
     */
    private Handler m_Handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Hide steps, including the last one, only move the header; arg1 is not read here.
                case 1:
                    m_HDLP.topMargin = msg.arg2;
                    m_Header.setLayoutParams(m_HDLP);
                    break;
                // Show steps; the last one, flagged by arg1 == TYPE_HIDE, switches the header to
                // its refreshing look and starts the refresh callback.
                case 2:
                    m_HDLP.topMargin = msg.arg2;
                    m_Header.setLayoutParams(m_HDLP);
                    if (TYPE_HIDE == msg.arg1) {
                        if (m_Listener != null) {
                            updateHeaderView();
                            m_Listener.onRefresh(m_ListView);
                        }
                    }
                    break;
                // updateHeaderView runs on every refresh step but changes nothing until the last
                // step, whose thread has already set STATUS_REFRESHING; that step then calls
                // onRefresh. The case falls into default, which does nothing.
                case 3:
                    updateHeaderView();
                    m_HDLP.topMargin = msg.arg2;
                    m_Header.setLayoutParams(m_HDLP);
                    if (TYPE_HIDE == msg.arg1) {
                        if (m_Listener != null)
                            m_Listener.onRefresh(m_ListView);
                    }
                default:
                    break;
            }
        }
    };

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_MsgView = m_Inflater.inflate(R.layout.pull_to_refresh_msg, null);
        m_Msg = (TextView) m_MsgView.findViewById(R.id.tv_msg);
        m_SP = PreferenceManager.getDefaultSharedPreferences(context);
        m_Header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, null, true);
        m_Loading = (ImageView) m_Header.findViewById(R.id.iv_loading);
        m_Arrow = (ImageView) m_Header.findViewById(R.id.arrow);
        // Spinner turns once per second about its own centre and repeats until cleared in
        // stopLoading.
        m_Ani = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        m_Ani.setInterpolator(new LinearInterpolator());
        m_Ani.setDuration(1000);
        m_Ani.setRepeatCount(Animation.INFINITE);
        m_Description = (TextView) m_Header.findViewById(R.id.description);
        m_UpdateAt = (TextView) m_Header.findViewById(R.id.updated_at);
        // 获取ViewConfiguration相关常量
        m_TouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        m_UpdateAt.setText("");
        setOrientation(VERTICAL);
        addView(m_Header, 0);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Negative margin that pushes the 60dp header fully above the view; every hide returns to
        // it, and a margin above 0 means the header has been pulled past its full height.
        m_HeaderHt = -PageHelp.dip2px(dm, 60);
        m_HDLP = (MarginLayoutParams) m_Header.getLayoutParams();
        m_HDLP.topMargin = m_HeaderHt;
        m_Header.setLayoutParams(m_HDLP);
        m_Msg.setHeight(PageHelp.dip2px(dm, 250));
    }

    /**
     * 进行绑定监听
     */
    public RefreshListView init() {
        // The header went in at index 0 during construction, before the inflated children, so the
        // ListView must be the first child declared inside this layout.
        m_ListView = (ListView) getChildAt(1);
        // Added as not selectable, so the message row takes no clicks or selection.
        m_ListView.addHeaderView(m_MsgView, null, false);
        m_ListView.setOnTouchListener(this);
        return this;
    }

    public TextView getMsgView() {
        return m_Msg;
    }

    //设置提示信息
    public void showMsg(CharSequence msg) {
        if (m_Msg.getVisibility() == View.GONE)
            m_Msg.setVisibility(View.VISIBLE);
        m_Msg.setText(msg);
    }

    public RefreshListView initFooter() {
        // The footer's inner v_footer starts hidden, so showFooter() is needed before it can be
        // clicked or auto-loaded.
        m_Footer = m_Inflater.inflate(R.layout.pull_to_refresh_footer, null);
        m_TvFooter = (TextView) m_Footer.findViewById(R.id.tv_footer);
        m_Pb = (ProgressBar) m_Footer.findViewById(R.id.pb_bt);
        m_Pb.setVisibility(GONE);
        m_Vfooter = m_Footer.findViewById(R.id.v_footer);
        m_Vfooter.setOnClickListener(this);
        hideFooter();
        m_ListView.addFooterView(m_Footer, null, false);
        return this;
    }

    /**
     * 完成加载更多 (设置footer默认文本，隐藏进度条)
     */
    public void finishLoadMore() {
        // Restores the footer's idle text and hides the progress bar that onClick showed.
        setFooterText("正在加载更多");
        m_Pb.setVisibility(GONE);
    }

    //显示加载更多
    public void showFooter() {
        m_Vfooter.setVisibility(VISIBLE);
    }

    //隐藏加载更多
    public void hideFooter() {
        m_Vfooter.setVisibility(GONE);
    }

    public void setFooterText(String text) {
        m_TvFooter.setText(text);
    }

    /**
     * 添加加载更多监听
     */
    public void setOnLoadMoreListener(OnloadMoreListener listener) {
        setOnLoadMoreListener(listener, false);
    }

    /**
     * With autoload false, any scroll listener is removed and loading happens only when the footer
     * is clicked.
     */
    public void setOnLoadMoreListener(OnloadMoreListener listener, boolean autoload) {
        m_loadMoreListener = listener;
        if (!autoload) {
            m_ListView.setOnScrollListener(null);
        } else {
            m_ListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                // Fires only once scrolling stops with the last adapter position visible and the
                // first row scrolled off. The count includes header and footer rows, because
                // getAdapter returns the wrapping adapter once headers exist. The first-position
                // test keeps a list that fits on one screen from loading by itself. performClick
                // goes through onClick, so the listener and no-more checks still apply.
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    //为列表滑动到底部的时候并且列表滑动停止才自动加载更多
                    if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && m_ListView.getLastVisiblePosition() == (m_ListView.getAdapter().getCount() - 1) && m_ListView.getFirstVisiblePosition() != 0)
                        m_Vfooter.performClick();
                }

                /**
                 * firstVisibleItem表示第一个可见的Item
                 * visibleItemCount表示可见的item个数
                 * totalItemCount表示item的总个数
                 */
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        }
    }

    //把提示信息视图隐藏
    public void hideMsg() {
        if (m_Msg.getVisibility() == View.VISIBLE)
            m_Msg.setVisibility(View.GONE);
    }

    /**
     * Returns true, consuming the event so the list does not scroll, only while the status ends as
     * PULL or RELEASE; when the list is not at its top or a refresh is running, the event is left
     * to the list.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        // 设置当前是否可以下拉
        setIsAbleToPull(event);
        // 使能下拉
        if (m_AbleToPull) {
            switch (event.getAction()) {
                // 按下屏幕
                case MotionEvent.ACTION_DOWN:
                    m_YDown = event.getRawY();
                    break;
                // 移动手指
                case MotionEvent.ACTION_MOVE:
                    float currentYMove = event.getRawY();
                    // 手指相对按下位置的移动距离
                    int distance = (int) (currentYMove - m_YDown);
                    // 如果手指是上滑状态，并且下拉头是完全隐藏的，就屏蔽下拉事件
                    if (distance <= 0 && m_HDLP.topMargin <= m_HeaderHt) {
                        return result;
                    }
                    // Moves shorter than the touch slop, upward ones included, are left to the
                    // list.
                    if (distance < m_TouchSlop) {
                        return result;
                    }
                    // The header follows a third of the finger's travel. If m_HeaderHt were -120,
                    // a 300-pixel drag gives margin -20 (PULL), and past 360 pixels the margin
                    // goes above 0. The status is taken from the margin before this move is
                    // applied, so RELEASE shows on the following move.
                    if (m_CurrentStatus != STATUS_REFRESHING) {
                        if (m_HDLP.topMargin > 0) {
                            m_CurrentStatus = STATUS_RELEASE;
                        } else {
                            m_CurrentStatus = STATUS_PULL;
                        }
                        // 通过偏移下拉头的topMargin值，来实现下拉效果
                        m_HDLP.topMargin = distance / 3 + m_HeaderHt;
                        m_Header.setLayoutParams(m_HDLP);
                    }
                    break;
                // 松开屏幕
                case MotionEvent.ACTION_UP:
                // Any other action, cancel included, ends the drag the same way as ACTION_UP.
                default:
                    if (m_CurrentStatus == STATUS_RELEASE) {
                        // 开启线程去完成松手后的一个数据刷新
                        startOperation(TYPE_REFRESH);
                    } else if (m_CurrentStatus == STATUS_PULL) {
                        // 下拉状态，往上滑，则隐藏下拉头
                        // 开启线程去完成下拉头的隐藏
                        startOperation(TYPE_HIDE);
                    }
                    break;
            }
            if (m_CurrentStatus == STATUS_PULL || m_CurrentStatus == STATUS_RELEASE) {
                updateHeaderView();
                m_LlastStatus = m_CurrentStatus;
                result = true;
            }
        }
        return result;
    }

    // 手指按下时的屏幕纵坐标
    private float m_YDown;

    /**
     * The id becomes part of the preference key, so each screen keeps its own last update time.
     */
    public void setOnRefreshListener(PullToRefreshListener listener, int id) {
        m_Listener = listener;
        m_DateId = id;
    }

    /**
     * 下拉刷新时需要使用的接口回调，当释放图标回到原始位置后，
     * 需要将当前状态设置为finished，并且需要更新上次更新时间。
     */
    public void finishRefreshing() {
        // Status is set before the hide thread starts, so onTouch can accept pulls again at once.
        m_CurrentStatus = STATUS_FINISHED;
        updateRefreshTime();
        // 加一个回滚间隔，以防止列表的弹回太生硬
        // The 400 ms wait runs on the hide thread, so the calling thread is not blocked.
        m_HideDelay = 400;
        // 这里从松手刷新回滚的完成状态，去完成下拉头的隐藏
        startOperation(TYPE_HIDE);
    }

    /**
     * commit writes synchronously; the key is "updated_at" followed by the id, for example
     * "updated_at-1" when no id was set.
     */
    public void updateRefreshTime() {
        // 更新时间完成处理
        m_SP.edit().putString(UPDATED_AT + m_DateId, PageHelp.formatLongTime(new java.util.Date())).commit();
    }

    /**
     * 当前是否可以下拉，只有ListView滚动到头的时候才允许下拉
     */
    private void setIsAbleToPull(MotionEvent event) {
        if (m_CurrentStatus != STATUS_REFRESHING) {
            View firstChild = m_ListView.getChildAt(0);
            if (firstChild != null) {
                int firstVisiblePos = m_ListView.getFirstVisiblePosition();
                if (firstVisiblePos == 0 && firstChild.getTop() == 0) {
                    // m_YDown restarts at the event where the list first reaches its top, so
                    // scrolling that brought the list up does not count as pull distance.
                    if (!m_AbleToPull) {
                        m_YDown = event.getRawY();
                    }
                    // 如果首个元素的上边缘，距离父布局值为0，就说明ListView滚动到了最顶部，此时应该允许下拉刷新
                    m_AbleToPull = true;
                } else {
                    // Once the list is scrolled away from its top, any partly shown header snaps
                    // back to hidden.
                    if (m_HDLP.topMargin != m_HeaderHt) {
                        // 设置下拉头View的参数
                        m_HDLP.topMargin = m_HeaderHt;
                        m_Header.setLayoutParams(m_HDLP);
                    }
                    m_AbleToPull = false;
                }
            } else {
                // 如果ListView中没有元素，也应该允许下拉刷新
                m_AbleToPull = true;
            }
        } else
            m_AbleToPull = false;
    }

    /**
     * 更新下拉头中的信息
     */
    private void updateHeaderView() {
        // Only PULL, RELEASE and REFRESHING change the icons; the updated-at text is reloaded on
        // any change.
        if (m_LlastStatus != m_CurrentStatus) {
            if (m_CurrentStatus == STATUS_PULL) {
                m_Description.setText(R.string.pull_to_refresh);
                stopLoading();
            } else if (m_CurrentStatus == STATUS_RELEASE) {
                m_Description.setText(R.string.release_to_refresh);
                stopLoading();
            } else if (m_CurrentStatus == STATUS_REFRESHING) {
                m_Description.setText(R.string.refreshing);
                startLoading();
            }
            refreshUpdatedAtValue();
        }
    }

    /**
     * 停止图标动画
     */
    private void stopLoading() {
        m_Loading.clearAnimation();
        if (m_Arrow.getVisibility() == View.GONE) {
            m_Arrow.setVisibility(View.VISIBLE);
        }
        if (m_Loading.getVisibility() == View.VISIBLE) {
            m_Loading.setVisibility(View.GONE);
        }
        rotateArrow();
    }

    /**
     * 启动图标动画
     */
    private void startLoading() {
        if (m_Arrow.getVisibility() == View.VISIBLE) {
            m_Arrow.clearAnimation();
            m_Arrow.setVisibility(View.GONE);
        }
        if (m_Loading.getVisibility() == View.GONE) {
            m_Loading.setVisibility(View.VISIBLE);
        }
        m_Loading.startAnimation(m_Ani);
    }

    /**
     * 箭头图标进行旋转
     */
    private void rotateArrow() {
        // The pivot comes from the arrow's current pixel size. PULL turns 180 to 360 and RELEASE
        // turns 0 to 180; any other status gives a zero-degree turn. fillAfter keeps the final
        // angle after the 100 ms run.
        float pivotX = m_Arrow.getWidth() / 2f;
        float pivotY = m_Arrow.getHeight() / 2f;
        float fromDegrees = 0f;
        float toDegrees = 0f;
        if (m_CurrentStatus == STATUS_PULL) {
            fromDegrees = 180f;
            toDegrees = 360f;
        } else if (m_CurrentStatus == STATUS_RELEASE) {
            fromDegrees = 0f;
            toDegrees = 180f;
        }
        RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees, pivotX, pivotY);
        animation.setDuration(100);
        animation.setFillAfter(true);
        m_Arrow.startAnimation(animation);
    }

    /**
     * 更新上次更新时间文本
     */
    private void refreshUpdatedAtValue() {
        // Falls back to a fixed text when no time has been saved under this id.
        m_LastTime = m_SP.getString(UPDATED_AT + m_DateId, "从未更新过");
        m_UpdateAt.setText("最后更新:" + m_LastTime);
    }

    /**
     * 隐藏头部
     */
    public void hideHeaderView() {
        // Sets the margin directly, with no animation and no status change.
        m_HDLP.topMargin = m_HeaderHt;
        m_Header.setLayoutParams(m_HDLP);
    }

    /**
     * 设置headerView是可见状态
     */
    public void performRefreshing() {
        // Starts from hidden so the show animation always travels the full header height; if
        // another animation thread is alive, the show is dropped.
        m_HDLP.topMargin = m_HeaderHt;
        m_Header.setLayoutParams(m_HDLP);
        startOperation(TYPE_SHOW);
    }

    /**
     * 下拉头部逐步显示的任务方法
     */
    private void processshowHeader() {
        // Adds 6 pixels every 20 ms until the margin reaches 0; from -120 that is 19 plain steps,
        // then the flagged last step at 0. The status becomes REFRESHING here, before that
        // message, so the handler shows the refreshing text.
        int topMargin = m_HDLP.topMargin;
        while (true) {
            android.os.Message msg = m_Handler.obtainMessage();
            msg.what = TYPE_SHOW;
            topMargin = topMargin - SCROLL_SPEED;
            if (topMargin < 0) {
                msg.arg1 = 0;
                msg.arg2 = topMargin;
                m_Handler.sendMessage(msg);
                SystemClock.sleep(20);
            } else {
                topMargin = 0;
                m_CurrentStatus = STATUS_REFRESHING;
                msg = m_Handler.obtainMessage();
                msg.what = TYPE_SHOW;
                msg.arg1 = TYPE_HIDE;
                msg.arg2 = topMargin;
                m_Handler.sendMessage(msg);
                break;
            }
        }
    }

    /**
     * 松开刷新的线程
     */
    private void processRefresh() {
        // Takes 12 pixels every 20 ms; from 30 it sends 18 and 6, then -6 ends the loop and the
        // last step is clamped to 0, so the header rests fully shown during the refresh.
        int topMargin = m_HDLP.topMargin;
        while (true) {
            topMargin = topMargin + 2 * SCROLL_SPEED;
            if (topMargin > 0) {
                android.os.Message msg = m_Handler.obtainMessage();
                msg.what = TYPE_REFRESH;
                msg.arg1 = 0;
                msg.arg2 = topMargin;
                m_Handler.sendMessage(msg);
                SystemClock.sleep(20);
            } else {
                m_CurrentStatus = STATUS_REFRESHING;
                final android.os.Message msg = m_Handler.obtainMessage();
                msg.what = TYPE_REFRESH;
                msg.arg1 = TYPE_HIDE;
                msg.arg2 = 0;
                m_Handler.sendMessage(msg);
                break;
            }
        }
    }

    /**
     * 下拉状态,隐藏头部任务方法
     */
    private void processHideHeader() {
        // The delay is read once and cleared, so only the hide started by finishRefreshing waits
        // 400 ms, and a hide after a plain pull starts at once.
        SystemClock.sleep(m_HideDelay);
        m_HideDelay = 0;
        int topMargin = m_HDLP.topMargin;
        while (true) {
            // Steps 6 pixels up every 20 ms until at or below m_HeaderHt; from 0 with -120 that is
            // 19 plain steps, then a last step clamped to -120 with status FINISHED.
            topMargin = topMargin + SCROLL_SPEED;
            if (topMargin > m_HeaderHt) {
                android.os.Message msg = m_Handler.obtainMessage();
                msg.what = TYPE_HIDE;
                msg.arg1 = 0;
                msg.arg2 = topMargin;
                m_Handler.sendMessage(msg);
                SystemClock.sleep(20);
            } else {
                topMargin = m_HeaderHt;
                m_CurrentStatus = STATUS_FINISHED;
                android.os.Message msg = m_Handler.obtainMessage();
                msg.what = TYPE_HIDE;
                msg.arg1 = TYPE_HIDE;
                msg.arg2 = topMargin;
                m_Handler.sendMessage(msg);
                break;
            }
        }
    }

    /**
     * 下拉刷新 头部头部显示以及隐藏
     */
    private void startOperation(int operation) {
        // A request made while a thread is still alive is dropped, not queued.
        if (m_Thread == null || !m_Thread.isAlive()) {
            m_Operation = operation;
            m_Thread = new Thread(new Runnable() {
                public void run() {
                    switch (m_Operation) {
                        case TYPE_HIDE:
                            processHideHeader();
                            break;
                        case TYPE_SHOW:
                            processshowHeader();
                            break;
                        case TYPE_REFRESH:
                            processRefresh();
                            break;
                    }
                }
            });
            m_Thread.start();
        }
    }

    /**
     * True only while refreshing, from the end of a show or refresh animation until
     * finishRefreshing.
     */
    public boolean isPulling() {
        return m_CurrentStatus == STATUS_REFRESHING;
    }

    @Override
    public void onClick(View v) {
        // The label and progress bar are set before the callback, which finishLoadMore later
        // undoes.
        if (v == m_Vfooter && m_loadMoreListener != null && !m_HasNoMore) {
            setFooterText("正在加载更多");
            m_Pb.setVisibility(VISIBLE);
            m_loadMoreListener.onLoadMore(m_ListView);
        }
    }

    /**
     * 当没有更多数据时需要调用这次方法
     */
    public void hasNoMoreData(boolean hasNoMore) {
        // While true, footer clicks and auto-loads call no listener.
        m_HasNoMore = hasNoMore;
    }


    /**
     * 下拉刷新的监听器，使用下拉刷新的地方应该注册此监听器来获取刷新回调。
     */
    public interface PullToRefreshListener {
        /**
         * 刷新时会去回调此方法，在方法内编写具体的刷新逻辑。
         */
        void onRefresh(ListView refreshableView);

    }

    /**
     * Called from onClick on the view's thread when the footer is clicked or auto-load fires.
     */
    public interface OnloadMoreListener {
        void onLoadMore(ListView listView);
    }
}
