/*
 * A ListView that starts a refresh when the user drags down from the top by more than 60 dp and
 * lets go. The constructor adds a text header that is not selectable; it takes adapter position 0,
 * so the first data row is position 1. On ACTION_DOWN, onTouchEvent records the start only if
 * position 0 is visible. On ACTION_UP it compares the drag distance with the threshold, then hands
 * every event on to ListView. The refreshing flag blocks a second refresh until finishLoading is
 * called.
 */
package com.ovpnspider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list with a header that refreshes it when pulled down from the top
 */
public class AutoListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int PULL_DISTANCE_DP = 60;

    private final TextView header;
    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private boolean loadEnable = true;
    private int resultSize;
    /**
     * -1 means no drag from the top is being tracked, and the ACTION_UP check requires startY >=
     * 0.
     */
    private float startY = -1;

    public AutoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        header.setPadding(padding, padding, padding, padding);
        header.setText(R.string.pull_to_refresh);
        addHeaderView(header, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void setLoadEnable(boolean loadEnable) {
        this.loadEnable = loadEnable;
    }

    public void setResultSize(int resultSize) {
        this.resultSize = resultSize;
    }

    public void finishLoading() {
        refreshing = false;
        header.setText(R.string.pull_to_refresh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                float pulled = ev.getY() - startY;
                if (startY >= 0 && !refreshing && onRefreshListener != null
                        && pulled > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
                    refreshing = true;
                    header.setText(R.string.refreshing);
                    onRefreshListener.onRefresh();
                }
                startY = -1;
                break;
        }
        return super.onTouchEvent(ev);
    }
}
