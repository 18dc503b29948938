/*
 * Stand-in for the kankan wheel widget library's WheelView: a vertical picker that draws its
 * adapter's current item in a highlighted band with two neighbours above and below. Dragging up or
 * down moves through the items, a tap above or below the band steps by one. Every change of the
 * current item is reported to the changing listeners; "animated" moves happen at once.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {

	/** Items drawn on each side of the current one. */
	private static final int SIDE_ITEMS = 2;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private boolean cyclic = false;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bandPaint = new Paint();
	private final float itemHeight;
	private final int touchSlop;
	private float lastY;
	private float downY;
	private boolean dragging;
	/** Pixels the items are drawn shifted by while dragging, within half an item. */
	private float scrollOffset = 0;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = getResources().getDisplayMetrics().density;
		textPaint.setTextSize(18 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		bandPaint.setColor(Color.argb(0x40, 0x70, 0x90, 0xc0));
		itemHeight = 36 * density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		int count = getItemsCount();
		// A shorter new adapter keeps the current item inside its range.
		if (currentItem >= count) {
			currentItem = Math.max(count - 1, 0);
		}
		scrollOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Without an adapter or items, and out of range on a wheel that is not cyclic, this does
	 * nothing; a cyclic wheel wraps the index round.
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			index = ((index % count) + count) % count;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			invalidate();
			for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
				listener.onChanged(this, old, index);
			}
		}
	}

	private int getItemsCount() {
		return viewAdapter != null ? viewAdapter.getItemsCount() : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float width = 0;
		for (int i = 0; i < getItemsCount(); i++) {
			CharSequence text = viewAdapter.getItemText(i);
			if (text != null) {
				width = Math.max(width, textPaint.measureText(text.toString()));
			}
		}
		int desiredWidth = (int) (width + itemHeight) + getPaddingLeft() + getPaddingRight();
		int desiredHeight = (int) (itemHeight * (2 * SIDE_ITEMS + 1)) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerY = getHeight() / 2f;
		canvas.drawRect(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2, bandPaint);
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		float textShift = -(textPaint.ascent() + textPaint.descent()) / 2;
		for (int k = -SIDE_ITEMS - 1; k <= SIDE_ITEMS + 1; k++) {
			int index = currentItem + k;
			if (index < 0 || index >= count) {
				if (!cyclic) {
					continue;
				}
				index = ((index % count) + count) % count;
			}
			CharSequence text = viewAdapter.getItemText(index);
			if (text == null) {
				continue;
			}
			textPaint.setColor(k == 0 && isEnabled() ? Color.BLACK : Color.GRAY);
			canvas.drawText(text.toString(), getWidth() / 2f, centerY + k * itemHeight + scrollOffset + textShift, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = event.getY();
			dragging = false;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				scrollBy(event.getY() - lastY);
			}
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			// A tap here steps the current item by one, while the kankan library's WheelView
			// leaves it as is and reports the tapped item to its click listeners.
			if (!dragging) {
				// A tap above the band moves up one item, below it down one.
				float fromCenter = event.getY() - getHeight() / 2f;
				if (Math.abs(fromCenter) > itemHeight / 2) {
					setCurrentItem(currentItem + (fromCenter < 0 ? -1 : 1));
				}
				performClick();
			}
			// Falls through: the drawing settles on the current item.
		case MotionEvent.ACTION_CANCEL:
			// Release settles at once with no fling, while the kankan wheel keeps scrolling after
			// a fling and then glides onto the nearest item.
			dragging = false;
			scrollOffset = 0;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** Dragging down by dy shows earlier items; each full item passed moves the current item. */
	private void scrollBy(float dy) {
		scrollOffset += dy;
		while (scrollOffset > itemHeight / 2) {
			int before = currentItem;
			setCurrentItem(currentItem - 1);
			if (currentItem == before) {
				scrollOffset = itemHeight / 2;
				break;
			}
			scrollOffset -= itemHeight;
		}
		while (scrollOffset < -itemHeight / 2) {
			int before = currentItem;
			setCurrentItem(currentItem + 1);
			if (currentItem == before) {
				scrollOffset = -itemHeight / 2;
				break;
			}
			scrollOffset += itemHeight;
		}
		invalidate();
	}
}
