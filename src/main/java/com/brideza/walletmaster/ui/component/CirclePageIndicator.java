/*
 * Draws one dot per page of the attached ViewPager and highlights the page it last learned was
 * current. setViewPager registers the view as the pager's page-change listener and reads the
 * starting page. After that, page events update currentPage and are passed on to the optional
 * listener from setOnPageChangeListener. The setters for radius, enlargement and spacing change
 * the measured size, so they request a new layout as well as a redraw. The colour setters only
 * redraw. Until a pager with an adapter is attached, the count is 0, so nothing is drawn and the
 * width is only the padding plus one dot.
 */
package com.brideza.walletmaster.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of a ViewPager. The current page's dot is enlarged by enlargeSelectedRatio and
 * filled with fillColor; the other dots are filled with circleFillColor only when circleFilled.
 * Every dot gets a strokeColor outline. The gap between two dots is spacingRatio x radius.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint circleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float radius;
	private boolean circleFilled;
	private float enlargeSelectedRatio = 1f;
	private float spacingRatio = 1f;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The default radius is 3dp in pixels, so a screen density of 2 gives 6 px.
		radius = 3 * getResources().getDisplayMetrics().density;
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.WHITE);
		circleFillPaint.setStyle(Paint.Style.FILL);
		circleFillPaint.setColor(Color.GRAY);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.WHITE);
	}

	public void setRadius(float radius) {
		this.radius = radius;
		requestLayout();
		invalidate();
	}

	public void setFillColor(int color) {
		fillPaint.setColor(color);
		invalidate();
	}

	public void setStrokeColor(int color) {
		strokePaint.setColor(color);
		invalidate();
	}

	public void setCircleFilled(boolean circleFilled) {
		this.circleFilled = circleFilled;
		invalidate();
	}

	public void setCircleFillColor(int color) {
		circleFillPaint.setColor(color);
		invalidate();
	}

	public void setEnlargeSelectedRatio(float ratio) {
		this.enlargeSelectedRatio = ratio;
		requestLayout();
		invalidate();
	}

	public void setSpacingRatio(float ratio) {
		this.spacingRatio = ratio;
		requestLayout();
		invalidate();
	}

	private int getCount() {
		return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
	}

	/** Distance between two dot centres: room for an enlarged dot, a normal one and the gap. */
	private float getStep() {
		// Worked example: radius 6, enlargeSelectedRatio 1.5 and spacingRatio 1 give 6 x (1 + 1.5
		// + 1) = 21 px. With a ratio below 1 the max keeps room for a full-size dot, so a shrunk
		// selected dot does not pull its neighbours closer.
		return radius * (1 + Math.max(1f, enlargeSelectedRatio) + spacingRatio);
	}

	private float getStrokeWidth() {
		// The outline scales with the radius but is never thinner than 1 px: radius 6 gives 1.2
		// px, and radius 3 gives 1 px.
		return Math.max(1f, radius / 5);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		// The width is set here, not in the constructor, because setRadius can change the radius
		// after construction.
		strokePaint.setStrokeWidth(getStrokeWidth());
		float step = getStep();
		int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// This centres the row in the content area. For example, a content width of 100, 3 pages
		// and a step of 21 give a first centre 29 px right of the left padding.
		float x = getPaddingLeft() + (contentWidth - (count - 1) * step) / 2;
		float y = getPaddingTop() + contentHeight / 2f;
		for (int i = 0; i < count; i++, x += step) {
			float r = radius;
			// The selected dot is always filled, whatever circleFilled says. The outline is drawn
			// after any fill, so it sits on top.
			if (i == currentPage) {
				r *= enlargeSelectedRatio;
				canvas.drawCircle(x, y, r, fillPaint);
			} else if (circleFilled) {
				canvas.drawCircle(x, y, r, circleFillPaint);
			}
			canvas.drawCircle(x, y, r, strokePaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This is the widest dot (the enlarged diameter, or the normal one if larger) plus the
		// outline on both sides. With radius 6, ratio 1.5 and stroke 1.2 it is 18 + 2.4 = 20.4 px.
		float dot = 2 * radius * Math.max(1f, enlargeSelectedRatio) + 2 * getStrokeWidth();
		// With 3 pages and the numbers above, this gives 2 x 21 + 20.4 = 62.4, rounded up to 63 px
		// plus padding. With no pages it is just one dot.
		int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
				+ Math.max(0, getCount() - 1) * getStep() + dot);
		int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + dot);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Attaching the same pager twice returns early, so the view never registers itself twice.
		if (viewPager == view) {
			return;
		}
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		viewPager = view;
		// The view must not be null, because a listener is added to it straight away.
		viewPager.addOnPageChangeListener(this);
		// Reading the pager's current item makes the right dot light up before any page event
		// arrives.
		currentPage = viewPager.getCurrentItem();
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (viewPager != null && viewPager.getCurrentItem() != item) {
			viewPager.setCurrentItem(item);
		}
		// currentPage is set directly, so the highlight also moves when no pager is attached.
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The dot is redrawn before the outside listener hears of the change.
		currentPage = position;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
