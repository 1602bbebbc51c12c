package com.ralvotro.cozycozy.view.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.ralvotro.cozycozy.common.Constants;

import java.util.Arrays;

/**
 * Scratch card: the prize text lies under an opaque coating that the finger wipes away.
 *
 * The cleared share is counted on a coarse grid of GRID x GRID cells: a cell counts as cleared once
 * the finger's path passes within the brush radius of its centre. The first cleared cell fires
 * onScratched(). When OPEN_PERCENT (50 %) of the cells are cleared, the rest of the coating goes,
 * the view disables itself and onOpen() fires. Each fires once per card; after that touches are
 * ignored until setScratchText prepares a fresh card.
 *
 * The bitmaps follow the view size, so before layout (zero size) only the state is kept and the
 * bitmaps are made in onSizeChanged.
 */
public class ScratchPaintView extends View {

	private static final int GRID = 10;
	private static final int OPEN_PERCENT = 50;
	private static final int FACE_COLOR = Color.WHITE;
	private static final int TEXT_COLOR = Color.BLACK;
	private static final int COATING_COLOR = 0xFFC0C0C0;

	public interface OnScratchListener {
		/** Scratching has begun (first cell cleared). */
		void onScratched();
		/** Enough is cleared; the card is revealed. */
		void onOpen();
	}

	private OnScratchListener mListener;
	private float mDensity;
	private String mText = "";

	private Bitmap mFaceBitmap;		// card with the prize text
	private Bitmap mCoatingBitmap;	// coating, erased along the finger
	private Canvas mCoatingCanvas;
	private Bitmap mUsedBitmap;		// own copy of the "used" image

	private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mErasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final boolean[] mCleared = new boolean[GRID * GRID];
	private int mClearedCount;
	private boolean mScratched;
	private boolean mOpened;
	private float mLastX;
	private float mLastY;

	public ScratchPaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mTextPaint.setColor(TEXT_COLOR);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mErasePaint.setStyle(Paint.Style.STROKE);
		mErasePaint.setStrokeCap(Paint.Cap.ROUND);
		mErasePaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setOnScratchListener(OnScratchListener listener) {
		mListener = listener;
	}

	/** A fresh playable card with text under a whole coating. */
	public void setScratchText(Context context, String text) {
		mDensity = context.getResources().getDisplayMetrics().density;
		mText = (text != null) ? text : "";
		mScratched = false;
		mOpened = false;
		recycleUsed();
		setEnabled(true);
		drawCanvas();
	}

	/** Shows text already revealed; no scratching and no callbacks. */
	public void open(Context context, String text) {
		mDensity = context.getResources().getDisplayMetrics().density;
		mText = (text != null) ? text : "";
		mScratched = true;
		mOpened = true;
		recycleUsed();
		setEnabled(false);
		drawCanvas();
	}

	/** Recreates the face and coating at the view size, when the size is known. */
	public void initBitmaps(Context context) {
		mDensity = context.getResources().getDisplayMetrics().density;
		createBitmaps(getWidth(), getHeight());
	}

	/** Paints face and coating from the current state; a covered card starts with no cell cleared. */
	public void drawCanvas() {
		if (!mOpened) {
			Arrays.fill(mCleared, false);
			mClearedCount = 0;
		}
		if (mFaceBitmap != null && mCoatingBitmap != null) {
			mFaceBitmap.eraseColor(FACE_COLOR);
			drawText(new Canvas(mFaceBitmap));
			mCoatingBitmap.eraseColor(mOpened ? Color.TRANSPARENT : COATING_COLOR);
		}
		invalidate();
	}

	/** Lays bitmap over the card. A copy is kept, so the caller may recycle bitmap at once. */
	public void setUsed(Bitmap bitmap) {
		recycleUsed();
		mUsedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
		invalidate();
	}

	public void release() {
		recycleUsed();
		if (mFaceBitmap != null) {
			mFaceBitmap.recycle();
			mFaceBitmap = null;
		}
		if (mCoatingBitmap != null) {
			mCoatingBitmap.recycle();
			mCoatingBitmap = null;
		}
		mCoatingCanvas = null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		createBitmaps(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mFaceBitmap != null) {
			canvas.drawBitmap(mFaceBitmap, 0, 0, mBitmapPaint);
		}
		if (mCoatingBitmap != null && !mOpened) {
			canvas.drawBitmap(mCoatingBitmap, 0, 0, mBitmapPaint);
		}
		if (mUsedBitmap != null) {
			// fit centre, keeping the image's aspect ratio
			float scale = Math.min((float) getWidth() / mUsedBitmap.getWidth(),
					(float) getHeight() / mUsedBitmap.getHeight());
			float w = mUsedBitmap.getWidth() * scale;
			float h = mUsedBitmap.getHeight() * scale;
			float left = (getWidth() - w) / 2;
			float top = (getHeight() - h) / 2;
			canvas.drawBitmap(mUsedBitmap, null, new RectF(left, top, left + w, top + h), mBitmapPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || mOpened || getWidth() == 0 || getHeight() == 0) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// keep a scrolling parent from taking the stroke
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			scratch(x, y, x, y);
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			scratch(mLastX, mLastY, x, y);
			break;
		default:
			return true;
		}
		mLastX = x;
		mLastY = y;
		checkProgress();
		return true;
	}

	/** Erases the coating from (x0, y0) to (x1, y1) and marks the cells the brush passes. */
	private void scratch(float x0, float y0, float x1, float y1) {
		float cellW = (float) getWidth() / GRID;
		float cellH = (float) getHeight() / GRID;
		// wide enough that a straight stroke anywhere reaches the nearest row or column of centres
		float radius = Math.max(cellW, cellH) * 0.75f;

		if (mCoatingCanvas != null) {
			mErasePaint.setStrokeWidth(radius * 2);
			if (x0 == x1 && y0 == y1) {
				mErasePaint.setStyle(Paint.Style.FILL);
				mCoatingCanvas.drawCircle(x1, y1, radius, mErasePaint);
				mErasePaint.setStyle(Paint.Style.STROKE);
			} else {
				mCoatingCanvas.drawLine(x0, y0, x1, y1, mErasePaint);
			}
			invalidate();
		}

		float step = Math.min(cellW, cellH) / 2;
		int steps = (int) Math.ceil(Math.hypot(x1 - x0, y1 - y0) / step);
		for (int i = 0; i <= steps; i++) {
			float t = (steps == 0) ? 0 : (float) i / steps;
			markCells(x0 + (x1 - x0) * t, y0 + (y1 - y0) * t, radius, cellW, cellH);
		}
	}

	private void markCells(float px, float py, float radius, float cellW, float cellH) {
		int colFrom = Math.max(0, (int) Math.floor((px - radius) / cellW));
		int colTo = Math.min(GRID - 1, (int) Math.floor((px + radius) / cellW));
		int rowFrom = Math.max(0, (int) Math.floor((py - radius) / cellH));
		int rowTo = Math.min(GRID - 1, (int) Math.floor((py + radius) / cellH));
		for (int row = rowFrom; row <= rowTo; row++) {
			for (int col = colFrom; col <= colTo; col++) {
				float dx = (col + 0.5f) * cellW - px;
				float dy = (row + 0.5f) * cellH - py;
				int index = row * GRID + col;
				if (!mCleared[index] && dx * dx + dy * dy <= radius * radius) {
					mCleared[index] = true;
					mClearedCount++;
				}
			}
		}
	}

	/** Fires onScratched and onOpen once each; the state is set before the listener runs. */
	private void checkProgress() {
		if (!mScratched && mClearedCount > 0) {
			mScratched = true;
			if (mListener != null) {
				mListener.onScratched();
			}
		}
		if (!mOpened && mClearedCount * 100 >= GRID * GRID * OPEN_PERCENT) {
			mOpened = true;
			setEnabled(false);
			drawCanvas();
			if (mListener != null) {
				mListener.onOpen();
			}
		}
	}

	private void createBitmaps(int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		if (mFaceBitmap != null) {
			mFaceBitmap.recycle();
		}
		if (mCoatingBitmap != null) {
			mCoatingBitmap.recycle();
		}
		mFaceBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCoatingBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCoatingCanvas = new Canvas(mCoatingBitmap);
		drawCanvas();
	}

	/** Centred lines in Constants.SCRATCH_TEXT_SIZE dp, shrunk to fit the card. */
	private void drawText(Canvas canvas) {
		String[] lines = mText.split("\n");
		float size = Constants.SCRATCH_TEXT_SIZE * mDensity;
		mTextPaint.setTextSize(size);
		float widest = 0;
		for (String line : lines) {
			widest = Math.max(widest, mTextPaint.measureText(line));
		}
		float maxW = canvas.getWidth() * 0.9f;
		float maxH = canvas.getHeight() * 0.9f;
		if (widest > maxW) {
			size = size * maxW / widest;
		}
		if (size * lines.length > maxH) {
			size = maxH / lines.length;
		}
		mTextPaint.setTextSize(size);
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		float lineH = fm.descent - fm.ascent;
		float top = (canvas.getHeight() - lineH * lines.length) / 2 - fm.ascent;
		for (int i = 0; i < lines.length; i++) {
			canvas.drawText(lines[i], canvas.getWidth() / 2f, top + lineH * i, mTextPaint);
		}
	}

	private void recycleUsed() {
		if (mUsedBitmap != null) {
			mUsedBitmap.recycle();
			mUsedBitmap = null;
		}
	}
}
