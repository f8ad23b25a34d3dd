/*
 * A ScrollView whose measured height is capped by the pixel value ImageService.dpToPx returns for
 * 60 and this view's context.
 */
package com.brideza.walletmaster.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.brideza.walletmaster.service.ImageService;

public class ProductDescriptionScrollView extends ScrollView{

	public ProductDescriptionScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public ProductDescriptionScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ProductDescriptionScrollView(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Replaces the incoming height spec entirely, so the parent's own height limit is dropped.
		// AT_MOST lets shorter content measure below the cap.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(ImageService.dpToPx(60, getContext()), MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
