/*
 * Extends ListView with pull-down-to-refresh and pull-up or tap-to-load-more, driven by touch
 * tracking in onTouchEvent. Finger movement is scaled and applied to the header container's height
 * or the footer content's bottom margin. Releasing past a threshold calls onRefresh or onLoadMore,
 * and the host must later call stopRefresh or stopLoadMore to return to normal. The view registers
 * itself as its own scroll listener and forwards to any outside listener, which also lets it load
 * more when scrolling stops at the bottom.
 */
package com.jaldabex.happy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaldabex.happy.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新, 上拉(点击或滑到底部自动)加载更多的ListView
 * 头部: 下拉 → 松开 → 刷新中 (onRefresh), stopRefresh 收起
 * 底部: 查看更多 → 加载中 (onLoadMore), stopLoadMore 复原; setPullLoadEnable(false) 隐藏底部
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** 刷新, 加载更多回调接口 **/
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	// 头部状态
	private static final int HEADER_NORMAL = 0;
	private static final int HEADER_READY = 1;
	private static final int HEADER_REFRESHING = 2;
	// 底部状态
	private static final int FOOTER_NORMAL = 0;
	private static final int FOOTER_READY = 1;
	private static final int FOOTER_LOADING = 2;

	// 手指移动距离与头部(底部)变化的比例
	private static final float OFFSET_RADIO = 1.8f;
	// 上拉超过此距离(dp)松开即加载更多
	private static final int PULL_LOAD_MORE_DELTA = 50;

	/**
	 * -1 marks that no touch is being tracked; onTouchEvent sets it from the first event it sees
	 * and resets it on release.
	 */
	private float mLastY = -1;
	private OnScrollListener mScrollListener;
	private IXListViewListener mListener;

	// 头部
	private LinearLayout mHeader;
	private View mHeaderContainer;
	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private int mHeaderHeight;
	private int mHeaderState = HEADER_NORMAL;

	// 底部
	private LinearLayout mFooter;
	private View mFooterContent;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	private int mPullLoadDelta;
	private boolean mIsFooterReady = false;

	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;
	private boolean mEnablePullLoad = true;
	private boolean mEnableAutoLoad = false;
	private boolean mPullLoading = false;

	public XListView(Context context) {
		super(context);
		initView(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// Registers through super because the override below only stores the caller's listener;
		// without this the auto-load check in onScrollStateChanged would never run.
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);
		float density = context.getResources().getDisplayMetrics().density;
		// For example, density 2 gives 100 px: a footer margin above that on release loads more.
		mPullLoadDelta = (int) (PULL_LOAD_MORE_DELTA * density);

		// 头部: 容器高度随下拉变化, 初始为0 (ListView不按0高度测量子View, 所以外面再包一层)
		mHeader = (LinearLayout) inflater.inflate(R.layout.xlistview_header, null);
		mHeader.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mHeaderContainer = mHeader.findViewById(R.id.xlistview_header_container);
		mHeaderContent = mHeader.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) mHeader.findViewById(R.id.xlistview_header_hint_text);
		mHeaderTime = (TextView) mHeader.findViewById(R.id.xlistview_header_time);
		mHeaderArrow = (ImageView) mHeader.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) mHeader.findViewById(R.id.xlistview_header_progressbar);
		mHeaderTime.setVisibility(View.GONE);
		ViewGroup.LayoutParams clp = mHeaderContent.getLayoutParams();
		// Refresh threshold and resting height while refreshing: the content's fixed layout height
		// if it has one, else 60 dp (180 px at density 3).
		mHeaderHeight = (clp != null && clp.height > 0) ? clp.height : (int) (60 * density);
		// Passed as not selectable, so tapping the header is not an item click.
		addHeaderView(mHeader, null, false);

		// 底部: 在setAdapter时加入, 保证在最后
		mFooter = (LinearLayout) inflater.inflate(R.layout.xlistview_footer, null);
		mFooter.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mFooterContent = mFooter.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) mFooter.findViewById(R.id.xlistview_footer_hint_text);
		mFooterProgress = (ProgressBar) mFooter.findViewById(R.id.xlistview_footer_progressbar);
		mFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The flag keeps repeated setAdapter calls from adding the footer twice, and
		// isFooterVisible treats the footer as absent until it is added.
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooter, null, false);
		}
		super.setAdapter(adapter);
	}

	/**
	 * 是否可以下拉刷新
	 */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 是否可以加载更多, false时隐藏底部
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Clears any pending load, so a later startLoadMore is allowed again.
			mPullLoading = false;
			mFooterContent.setVisibility(View.VISIBLE);
			setFooterState(FOOTER_NORMAL);
		} else {
			// Collapses any pulled margin and hides the footer content; startLoadMore then returns
			// early because mEnablePullLoad is false.
			setFooterBottomMargin(0);
			mFooterContent.setVisibility(View.GONE);
		}
	}

	/**
	 * 滑到底部时是否自动加载更多
	 */
	public void setAutoLoadEnable(boolean enable) {
		mEnableAutoLoad = enable;
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	/**
	 * 停止刷新, 收起头部
	 */
	public void stopRefresh() {
		// Does nothing unless a refresh is running, so calling it when idle changes nothing.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(HEADER_NORMAL);
			resetHeaderHeight();
			mHeaderTime.setText("上次更新: " + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date()));
			mHeaderTime.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 停止加载更多
	 */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(FOOTER_NORMAL);
		}
	}

	/**
	 * 显示正在刷新的头部并刷新
	 */
	public void autoRefresh() {
		if (!mEnablePullRefresh || mPullRefreshing) {
			return;
		}
		setHeaderVisibleHeight(mHeaderHeight);
		if (getFirstVisiblePosition() != 0) {
			// 回到顶部, 显示刷新中的头部
			setSelection(0);
		}
		startRefresh();
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no tracked position, the current event becomes the baseline, so the first move
		// yields a zero delta.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header branch wins at the top, and a header already open can also be pushed back
			// up; movement is divided by 1.8, so 90 px of finger travel grows the header by 50 px.
			// Otherwise, at the bottom with no load pending, upward movement (the negated delta)
			// grows the footer's bottom margin.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// 在顶部, 下拉头部
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mEnablePullLoad && !mPullLoading && isFooterVisible()
					&& (getFooterBottomMargin() > 0 || deltaY < 0)) {
				// 在底部, 上拉底部
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		// Any other action, including release and cancel, ends the drag and decides whether to
		// refresh or load.
		default:
			// 松开或取消
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// startRefresh runs before resetHeaderHeight so the reset sees mPullRefreshing and
				// parks the header at mHeaderHeight instead of collapsing it.
				if (mEnablePullRefresh && !mPullRefreshing && getHeaderVisibleHeight() > mHeaderHeight) {
					startRefresh();
				}
				resetHeaderHeight();
			}
			if (getFooterBottomMargin() > 0) {
				// Releasing beyond mPullLoadDelta starts a load; either way the margin drops back
				// to 0.
				if (mEnablePullLoad && getFooterBottomMargin() > mPullLoadDelta) {
					startLoadMore();
				}
				setFooterBottomMargin(0);
			}
			break;
		}
		// Always passed on, so ListView still scrolls normally during a pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
		// 停在底部时自动加载更多
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && mEnableAutoLoad && isFooterVisible()
				&& getCount() > getHeaderViewsCount() + getFooterViewsCount()) {
			// Only fires when the list has at least one adapter row besides the header and footer,
			// so an empty list stays idle at the bottom.
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	private void startRefresh() {
		mPullRefreshing = true;
		setHeaderState(HEADER_REFRESHING);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Rejects a second load until stopLoadMore or setPullLoadEnable(true) clears mPullLoading,
		// so taps, pulls and auto-load cannot overlap.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterBottomMargin(0);
		setFooterState(FOOTER_LOADING);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private boolean isFooterVisible() {
		// getCount includes the header and footer, so the last position is the footer row.
		return mIsFooterReady && getLastVisiblePosition() == getCount() - 1;
	}

	// ---------------- 头部 ----------------

	private int getHeaderVisibleHeight() {
		// The container's layout height is the visible part of the header; it is changed only
		// through setHeaderVisibleHeight.
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		if (height < 0) {
			height = 0;
		}
		ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
		lp.height = height;
		mHeaderContainer.setLayoutParams(lp);
	}

	private void updateHeaderHeight(float delta) {
		// For example, a height of 40 plus a delta of 30 gives 70, and the result is clamped at 0
		// when pushed up; the state is left alone while refreshing so the refreshing hint stays.
		setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
		if (!mPullRefreshing) {
			setHeaderState(getHeaderVisibleHeight() > mHeaderHeight ? HEADER_READY : HEADER_NORMAL);
		}
	}

	/**
	 * 刷新中停在头部高度, 否则收起
	 */
	private void resetHeaderHeight() {
		setHeaderVisibleHeight(mPullRefreshing ? mHeaderHeight : 0);
	}

	private void setHeaderState(int state) {
		if (state == mHeaderState) {
			return;
		}
		if (state == HEADER_REFRESHING) {
			mHeaderArrow.setVisibility(View.INVISIBLE);
			mHeaderProgress.setVisibility(View.VISIBLE);
			mHeaderHint.setText("正在刷新...");
		} else {
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderProgress.setVisibility(View.INVISIBLE);
			if (state == HEADER_READY) {
				mHeaderArrow.setRotation(180);
				mHeaderHint.setText("松开刷新数据");
			} else {
				mHeaderArrow.setRotation(0);
				mHeaderHint.setText("下拉刷新");
			}
		}
		mHeaderState = state;
	}

	// ---------------- 底部 ----------------

	private int getFooterBottomMargin() {
		// The cast requires the footer content's layout params to be LinearLayout ones; the margin
		// doubles as the pulled distance.
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterBottomMargin(int height) {
		if (height < 0) {
			height = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		lp.bottomMargin = height;
		mFooterContent.setLayoutParams(lp);
	}

	private void updateFooterHeight(float delta) {
		int height = getFooterBottomMargin() + (int) delta;
		setFooterBottomMargin(height);
		// With mPullLoadDelta at 100, a margin of 120 shows the release hint and a margin of 80
		// shows the normal one.
		setFooterState(height > mPullLoadDelta ? FOOTER_READY : FOOTER_NORMAL);
	}

	private void setFooterState(int state) {
		if (state == FOOTER_LOADING) {
			mFooterProgress.setVisibility(View.VISIBLE);
			mFooterHint.setText("正在加载...");
		} else {
			mFooterProgress.setVisibility(View.GONE);
			mFooterHint.setText(state == FOOTER_READY ? "松开载入更多" : "查看更多");
		}
	}
}
