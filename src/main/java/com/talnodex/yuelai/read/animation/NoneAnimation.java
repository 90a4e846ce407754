/*
 * Turns pages with no motion: while a turn is in progress and once it settles, it paints the
 * current page bitmap if the turn was cancelled and the next page bitmap otherwise, and
 * startAnimation does nothing.
 */
package com.talnodex.yuelai.read.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.Scroller;

public class NoneAnimation extends AnimationProvider{

	public NoneAnimation(Bitmap cur, Bitmap next, int screenWidth,
						 int screenHeight) {
		super(cur, next, screenWidth, screenHeight);
	}

	@Override
	public void drawStatic(Canvas canvas) {
		if(getCancel()){
			canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
        }else {
        	canvas.drawBitmap(mNextPageBitmap, 0,0, null);
        }
	}

	@Override
	public void drawMove(Canvas canvas) {
		if(getCancel()){
			canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
        }else{
			canvas.drawBitmap(mNextPageBitmap, 0, 0, null);
        }
	}

	@Override
	public void startAnimation(Scroller scroller) {
	}
}
