/*
 * Shows a SeekBar on its side. The superclass measures and sizes itself with width and height
 * swapped and draws rotated a quarter turn. Touches map y to progress with the top at the maximum,
 * and the touch handler itself reports start and stop tracking to the stored listener.
 */
package cn.zenrevik.music.extend;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 竖直的 SeekBar: 旋转绘制, 触摸的 y 坐标换算成进度(顶端为最大值)
 */
public class VerticalSeekBar extends SeekBar {

	private int mWidth;
	private int mHeight;
	private OnSeekBarChangeListener mListener;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmWidth(int width) {
		mWidth = width;
		requestLayout();
	}

	public void setmHeight(int height) {
		mHeight = height;
		requestLayout();
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mListener = l;
		super.setOnSeekBarChangeListener(l);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The specs are measured swapped and the result is swapped back. The fixed sizes win only
		// when both setters were given positive values.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		if (mWidth > 0 && mHeight > 0)
			setMeasuredDimension(mWidth, mHeight);
		else
			setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		// Rotating by -90 degrees and then shifting by -height lays the superclass's horizontal
		// track along the view's height.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getHeight() <= 0)
			return false;
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN && mListener != null)
			mListener.onStartTrackingTouch(this);
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
				|| action == MotionEvent.ACTION_UP) {
			// With max 100 and height 200, a touch at y = 50 gives 100 - 25 = 75.
			setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
			onSizeChanged(getWidth(), getHeight(), 0, 0);
		}
		if (action == MotionEvent.ACTION_UP && mListener != null)
			mListener.onStopTrackingTouch(this);
		return true;
	}
}
