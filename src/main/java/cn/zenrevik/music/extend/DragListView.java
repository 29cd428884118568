/*
 * Lets a row be reordered by pressing that row's drag icon and releasing over another row. A down
 * event on the icon is intercepted and its row is remembered. Every later event then goes to
 * onTouchEvent, which on release reports the old and new positions to the listener, and on cancel
 * forgets the drag.
 */
package cn.zenrevik.music.extend;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cn.zenrevik.music.R;

/**
 * 可拖动排序的列表: 按住一行的拖动图标拖到另一行松开, 由 DropListener 收到原位置和新位置
 */
public class DragListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private int mDragPos = INVALID_POSITION;

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mDropListener != null) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION) {
				// getChildAt counts only the rows on screen, so the position is shifted by the
				// first visible one. The icon's rect is then mapped into list coordinates before
				// the hit test.
				View icon = getChildAt(pos - getFirstVisiblePosition()).findViewById(R.id.list_row_drag_icon);
				if (icon != null) {
					Rect r = new Rect();
					icon.getDrawingRect(r);
					offsetDescendantRectToMyCoords(icon, r);
					if (r.contains(x, y)) {
						mDragPos = pos;
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPos == INVALID_POSITION)
			return super.onTouchEvent(ev);
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP) {
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (to == INVALID_POSITION)
				to = ev.getY() < 0 ? 0 : getCount() - 1;
			int from = mDragPos;
			mDragPos = INVALID_POSITION;
			if (to != from)
				mDropListener.drop(from, to);
		} else if (action == MotionEvent.ACTION_CANCEL) {
			mDragPos = INVALID_POSITION;
		}
		return true;
	}
}
