package uk.co.zalnovik.fireballUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base view of a board game played on a grid of squares. It lays the squares out from relative
 * size tables, draws a background and per-square image layers, animates a piece between squares,
 * and turns pointer presses into calls to the game's hooks.
 */
public abstract class GridBaseView3 extends View {

	/* viewAccessMode values */
	private static final int ACCESS_NORMAL = 0;
	private static final int ACCESS_ANIMATING = 1;

	/* Messages to the activity when an animation ends */
	private static final int MESSAGE_ANIMATION_MOVE_MADE = 1;
	private static final int MESSAGE_ANIMATION_DONE = 2;

	/* The activity's handler; the game's search thread reads it too */
	protected volatile Handler mActivityHandler;

	/* Squares indexed [row][column] */
	protected GridSquareBase[][] gridDefinition;

	/* View size in pixels, from onSizeChanged */
	protected int mControlWidth, mControlHeight;

	/* 0 when idle; non-zero while an animation runs */
	protected int viewAccessMode = ACCESS_NORMAL;

	/* Selected square id, -1 for none; the game owns it */
	protected int mHighlightedID = -1;

	/* True while a piece is being dragged */
	protected boolean mPieceSelected;

	/* Focus state, kept by the game */
	protected boolean mHasFocus;

	/* Set by the game once the grid is defined; nothing is drawn or handled before */
	protected boolean mViewInitialised;

	/* When false, a pointer press clears the selection after the game has handled it */
	protected boolean mKeepSelectionAfterPointerPress;

	/* What onTouchEvent returns for a press the game consumed */
	protected boolean mTouchBooleanOnConsume;

	/* Relative cell sizes given to defineGrid */
	private short[][] mEstateX, mEstateY;

	/* Decoded images by resource id */
	private SparseArray<Bitmap> mBitmaps = new SparseArray<Bitmap>();
	private Bitmap mBackground;

	/* Animation: the square whose floater moves, its offset and its alpha */
	private GridSquareBase mAnimSquare;
	private int mOffX, mOffY, mAlpha = 255;

	/* Current animation stage: start and change of offset and alpha, frame count and timing */
	private int mStartX, mStartY, mDeltaX, mDeltaY, mStartAlpha, mDeltaAlpha;
	private int mFrame, mFrames, mFrameMs;

	private final Handler mTicker = new Handler(Looper.getMainLooper());
	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			nextFrame();
		}
	};

	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mMovingPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect mRect = new Rect();

	/* Constructors */
	public GridBaseView3(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridBaseView3(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	//********************************** Hooks the game provides

	/* Stops the game's work and releases what the view holds; the activity calls it */
	public abstract void cleanUpGridBaseView();

	/* After a size change, once the squares have their new positions */
	public abstract void onSizeChangedSpecific(int width, int height);

	/* At the end of refreshGridPositions */
	public abstract void postRefreshGridPositionsSpecific(int width, int height);

	/* How many images the cache is sized for */
	public abstract int getMaxBitmaps();

	/* At the end of each animation stage; true when it set up another stage */
	public abstract boolean gameSpecificGetNextAnimation();

	/* Once an animation is over; true when a move was played */
	public abstract boolean gameSpecificMakeMove(boolean duringDrag);

	/* After gameSpecificMakeMove */
	public abstract void postAnimationRefreshBoardState(boolean duringDrag);

	/* A pointer press at view coordinates; true when the game used it */
	public abstract boolean selectPieceFromPointer(short x, short y);

	/* Drag hooks: this view starts no drag, so it never calls them */
	public abstract boolean gameSpecificIsLegalDragTarget(int squareID);
	public abstract int gameSpecificDragFunction(short x, short y);
	public abstract int gameSpecificFinishDrag(short x, short y);

	public abstract boolean isGameOver();

	/* Reloads every image from the game state */
	public abstract void refreshBoardState(boolean duringDrag);

	//********************************** Set up and layout

	/**
	 * Resets the view for a new game and keeps the activity's handler for messages.
	 */
	public void InitGridBaseView(Handler aActivityHandler) {
		clearAllDraggingAndAnimation();
		mActivityHandler = aActivityHandler;
		mHighlightedID = -1;
		mBitmaps = new SparseArray<Bitmap>(getMaxBitmaps());
		mBackground = null;
	}

	/**
	 * Makes one square per cell of aIDs, replacing any earlier grid. aEstateX and aEstateY give
	 * the cells' relative widths and heights, in the same layout.
	 */
	public void defineGrid(short[][] aIDs, short[][] aEstateX, short[][] aEstateY) {
		mEstateX = aEstateX;
		mEstateY = aEstateY;
		gridDefinition = new GridSquareBase[aIDs.length][];

		for (int row = 0; row < aIDs.length; row++) {
			gridDefinition[row] = new GridSquareBase[aIDs[row].length];

			for (int col = 0; col < aIDs[row].length; col++) {
				GridSquareBase square = new GridSquareBase();
				square.id = aIDs[row][col];
				square.gridPosX = (short) col;
				square.gridPosY = (short) row;
				gridDefinition[row][col] = square;
			}
		}
	}

	/**
	 * Gives every square its pixel rectangle. Each row is split across the width in proportion to
	 * its estate widths, each column across the height in proportion to its estate heights, with
	 * no gaps.
	 */
	public void refreshGridPositions(int aWidth, int aHeight) {
		for (int row = 0; row < gridDefinition.length; row++) {
			int total = 0;
			for (int col = 0; col < gridDefinition[row].length; col++) {
				total += mEstateX[row][col];
			}

			int sum = 0;
			for (int col = 0; col < gridDefinition[row].length; col++) {
				GridSquareBase square = gridDefinition[row][col];
				square.posX = (short) (aWidth * sum / total);
				sum += mEstateX[row][col];
				square.sizeX = (short) (aWidth * sum / total - square.posX);
			}
		}

		for (int col = 0; col < gridDefinition[0].length; col++) {
			int total = 0;
			for (int row = 0; row < gridDefinition.length; row++) {
				total += mEstateY[row][col];
			}

			int sum = 0;
			for (int row = 0; row < gridDefinition.length; row++) {
				GridSquareBase square = gridDefinition[row][col];
				square.posY = (short) (aHeight * sum / total);
				sum += mEstateY[row][col];
				square.sizeY = (short) (aHeight * sum / total - square.posY);
			}
		}

		postRefreshGridPositionsSpecific(aWidth, aHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mControlWidth = w;
		mControlHeight = h;

		if (gridDefinition != null) {
			refreshGridPositions(w, h);
		}
		onSizeChangedSpecific(w, h);
	}

	/* The first square with this id, or null */
	public GridSquareBase getSquare(int aID) {
		for (GridSquareBase[] row : gridDefinition) {
			for (GridSquareBase square : row) {
				if (square.id == aID) {
					return square;
				}
			}
		}
		return null;
	}

	/* The square under view point (aX, aY), or null */
	public GridSquareBase getSquareFromPointer(short aX, short aY) {
		for (GridSquareBase[] row : gridDefinition) {
			for (GridSquareBase square : row) {
				if ((aX >= square.posX) && (aX < square.posX + square.sizeX) &&
						(aY >= square.posY) && (aY < square.posY + square.sizeY)) {
					return square;
				}
			}
		}
		return null;
	}

	//********************************** Images

	/* Decodes a resource once and keeps it; -1 gives no image */
	private Bitmap getBitmap(int aResID, Bitmap.Config aConfig) {
		if (aResID == -1) {
			return null;
		}

		Bitmap bitmap = mBitmaps.get(aResID);
		if (bitmap == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = aConfig;
			bitmap = BitmapFactory.decodeResource(getResources(), aResID, options);
			mBitmaps.put(aResID, bitmap);
		}
		return bitmap;
	}

	/* The image stretched over the whole view, under everything else */
	public void loadBackgroundImage(int aResID) {
		mBackground = getBitmap(aResID, Bitmap.Config.ARGB_8888);
	}

	/* Layers of one square; a resource id of -1 clears the layer */
	public void loadBaseImage(int aSquareID, int aResID, Bitmap.Config aConfig) {
		getSquare(aSquareID).baseImage = getBitmap(aResID, aConfig);
	}

	public void loadFloaterImage(int aSquareID, int aResID, short aTypeID, Bitmap.Config aConfig) {
		GridSquareBase square = getSquare(aSquareID);
		square.floaterImage = getBitmap(aResID, aConfig);
		square.floaterTypeID = aTypeID;
	}

	public void loadExtraImage(int aSquareID, int aResID, Bitmap.Config aConfig) {
		getSquare(aSquareID).extraImage = getBitmap(aResID, aConfig);
	}

	/* Empties every square's layers; the background stays */
	public void clearGridSquareTempData() {
		for (GridSquareBase[] row : gridDefinition) {
			for (GridSquareBase square : row) {
				square.baseImage = null;
				square.floaterImage = null;
				square.extraImage = null;
				square.floaterTypeID = -1;
			}
		}
	}

	/* Drops every image, the background and the cache included */
	public void clearAllBitmaps() {
		clearGridSquareTempData();
		mBackground = null;
		mBitmaps.clear();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!mViewInitialised) {
			return;
		}

		if (mBackground != null) {
			mRect.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(mBackground, null, mRect, mPaint);
		}

		for (int layer = 0; layer < 3; layer++) {
			for (GridSquareBase[] row : gridDefinition) {
				for (GridSquareBase square : row) {
					Bitmap image = (layer == 0) ? square.baseImage : (layer == 1) ? square.floaterImage : square.extraImage;

					/* The moving floater is drawn last */
					if ((image != null) && !((layer == 1) && (square == mAnimSquare))) {
						drawImage(canvas, image, square, 0, 0, mPaint);
					}
				}
			}
		}

		if ((mAnimSquare != null) && (mAnimSquare.floaterImage != null)) {
			mMovingPaint.setAlpha(mAlpha);
			drawImage(canvas, mAnimSquare.floaterImage, mAnimSquare, mOffX, mOffY, mMovingPaint);
		}
	}

	private void drawImage(Canvas canvas, Bitmap aImage, GridSquareBase aSquare, int aOffX, int aOffY, Paint aPaint) {
		int left = aSquare.posX + aOffX;
		int top = aSquare.posY + aOffY;
		mRect.set(left, top, left + aSquare.sizeX, top + aSquare.sizeY);
		canvas.drawBitmap(aImage, null, mRect, aPaint);
	}

	//********************************** Animation

	/**
	 * Slides the floater of square aFrom onto square aTo over aFrames frames, aFrameMs apart.
	 * The two floats are not used.
	 */
	public void setupAnimation_Auto(int aFrom, int aTo, float aUnused1, float aUnused2, int aFrames, int aFrameMs) {
		GridSquareBase from = getSquare(aFrom);
		GridSquareBase to = getSquare(aTo);

		mAnimSquare = from;
		setupAnimation(0, 0, to.posX - from.posX, to.posY - from.posY, aUnused1, aUnused2, aFrames, aFrameMs);
	}

	/**
	 * Moves the same floater again, from offset (aStartX, aStartY) off its own square by
	 * (aDeltaX, aDeltaY). The two floats are not used.
	 */
	public void setupAnimation(int aStartX, int aStartY, int aDeltaX, int aDeltaY, float aUnused1, float aUnused2, int aFrames, int aFrameMs) {
		mStartX = aStartX;
		mStartY = aStartY;
		mDeltaX = aDeltaX;
		mDeltaY = aDeltaY;
		mStartAlpha = 255;
		mDeltaAlpha = 0;
		startStage(aFrames, aFrameMs);
	}

	/**
	 * Keeps the floater where the last stage left it while its alpha goes from aAlphaFrom to
	 * aAlphaTo, over aFrames frames aFrameMs apart: equal alphas make a pause. The other
	 * arguments are not used.
	 */
	public void setupAnimation_Alpha(int aAlphaFrom, int aAlphaTo, int aUnused1, int aFrames, int aUnused2, int aFrameMs, boolean aUnused3) {
		mStartX += mDeltaX;
		mStartY += mDeltaY;
		mDeltaX = 0;
		mDeltaY = 0;
		mStartAlpha = aAlphaFrom;
		mDeltaAlpha = aAlphaTo - aAlphaFrom;
		startStage(aFrames, aFrameMs);
	}

	private void startStage(int aFrames, int aFrameMs) {
		viewAccessMode = ACCESS_ANIMATING;
		mFrame = 0;
		mFrames = aFrames;
		mFrameMs = aFrameMs;
		applyFrame();

		mTicker.removeCallbacks(mTick);
		mTicker.postDelayed(mTick, mFrameMs);
	}

	private void applyFrame() {
		mOffX = mStartX + mDeltaX * mFrame / mFrames;
		mOffY = mStartY + mDeltaY * mFrame / mFrames;
		mAlpha = mStartAlpha + mDeltaAlpha * mFrame / mFrames;
		invalidate();
	}

	/**
	 * One tick on the UI thread. When a stage ends the game may set up the next one; when it
	 * doesn't, the animation is over: the move is made, the board refreshed, and the activity told
	 * whether a move was played.
	 */
	private void nextFrame() {
		mFrame++;
		applyFrame();

		if (mFrame < mFrames) {
			mTicker.postDelayed(mTick, mFrameMs);
			return;
		}

		if (gameSpecificGetNextAnimation()) {
			return;
		}

		/* Idle before the hooks, so their refresh sees the board as free */
		clearAllDraggingAndAnimation();

		boolean moved = gameSpecificMakeMove(false);
		postAnimationRefreshBoardState(false);

		Handler handler = mActivityHandler;
		if (handler != null) {
			handler.sendEmptyMessage(moved ? MESSAGE_ANIMATION_MOVE_MADE : MESSAGE_ANIMATION_DONE);
		}
	}

	/* Stops any animation without calling the game */
	public void clearAllDraggingAndAnimation() {
		handlerCleanUp();
		mAnimSquare = null;
		mPieceSelected = false;
		mOffX = 0;
		mOffY = 0;
		mAlpha = 255;
		viewAccessMode = ACCESS_NORMAL;
		invalidate();
	}

	/* Drops pending animation ticks */
	public void handlerCleanUp() {
		mTicker.removeCallbacks(mTick);
	}

	//********************************** Touch

	/**
	 * A press (ACTION_DOWN) goes to selectPieceFromPointer. Nothing is handled while an
	 * animation runs.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mViewInitialised || (viewAccessMode != ACCESS_NORMAL) || (event.getActionMasked() != MotionEvent.ACTION_DOWN)) {
			return false;
		}

		boolean consumed = selectPieceFromPointer((short) event.getX(), (short) event.getY());
		if (!mKeepSelectionAfterPointerPress) {
			mHighlightedID = -1;
		}
		return consumed && mTouchBooleanOnConsume;
	}
}
