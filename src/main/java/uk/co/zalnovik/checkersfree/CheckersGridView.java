/*
 * Drives an Android checkers board view on top of a grid base class, while the rules, move
 * generation, AI search and move history live in a native engine reached through the eng_ methods.
 * Taps and D-pad keys go through processSquareSelection, which matches them against the engine's
 * legal moves and starts an animation. The overridden hooks gameSpecificGetNextAnimation and
 * gameSpecificMakeMove then chain multi-jump legs and commit the move to the engine. AI moves and
 * hints are searched on a background thread that polls shared stop flags and posts
 * MESSAGE_CHECKERS_AI_MOVE_FOUND to the activity handler, after which playAIMove animates the
 * result. refreshBoardState redraws everything from engine state, and initView must run first
 * because it loads the native library and allocates the save buffer.
 */
package uk.co.zalnovik.checkersfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

public class CheckersGridView extends GridBaseView3 {

	//Grid definition
	public final short[][] basicBoardIDs =
	{{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1}, //top margin
	{-1,-32,0,-33,1,-2,2,-3,3,-1},
	{-1,4,-4,5,-5,6,-6,7,-7,-1},
	{-1,-8,8,-9,9,-10,10,-11,11,-1},
	{-1,12,-12,13,-13,14,-14,15,-15,-1},
	{-1,-16,16,-17,17,-18,18,-19,19,-1},
	{-1,20,-20,21,-21,22,-22,23,-23,-1},
	{-1,-24,24,-25,25,-26,26,-27,27,-1},
	{-1,28,-28,29,-29,30,-30,31,-31,-1},
	{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1}};

	/**
	 * Same grid turned through 180 degrees: each board row here is the opposite board row of
	 * basicBoardIDs read backwards, so square 31 sits in the top row and square 0 in the bottom
	 * row when invertBoard is set. In both tables IDs 0 to 31 are the playable squares, -1 marks
	 * the margin and the other negative IDs are squares that selectPieceFromPointer treats as not
	 * a board space.
	 */
	public final short[][] basicBoardIDs_Flip = //all square ID's reversed
			{{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1}, //top margin
					{-1,-31,31,-30,30,-29,29,-28,28,-1},
					{-1,27,-27,26,-26,25,-25,24,-24,-1},
					{-1,-23,23,-22,22,-21,21,-20,20,-1},
					{-1,19,-19,18,-18,17,-17,16,-16,-1},
					{-1,-15,15,-14,14,-13,13,-12,12,-1},
					{-1,11,-11,10,-10,9,-9,8,-8,-1},
					{-1,-7,7,-6,6,-5,5,-4,4,-1},
					{-1,3,-3,2,-2,1,-33,0,-32,-1},
					{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1}};

	/**
	 * Per-cell widths handed to defineGrid with the ID table: 12 for the two margin columns and 76
	 * for each of the eight board columns, in every row, so the grid is 8*76 + 2*12 = 632 units
	 * wide.
	 */
	public final short[][] basicBoardEstateX =
		{
		{12,76,76,76,76,76,76,76,76,12}, //top margin
		{12,76,76,76,76,76,76,76,76,12},
		{12,76,76,76,76,76,76,76,76,12},
		{12,76,76,76,76,76,76,76,76,12},
		{12,76,76,76,76,76,76,76,76,12},
		{12,76,76,76,76,76,76,76,76,12},
		{12,76,76,76,76,76,76,76,76,12},
		{12,76,76,76,76,76,76,76,76,12},
		{12,76,76,76,76,76,76,76,76,12},
		{12,76,76,76,76,76,76,76,76,12}};

	/**
	 * Matching per-cell heights: the top and bottom margin rows are 12 and the eight board rows
	 * 76, so the grid is also 632 units tall.
	 */
	public final short[][] basicBoardEstateY =
			{
			{12,12,12,12,12,12,12,12,12,12}, //top margin
			{76,76,76,76,76,76,76,76,76,76},
			{76,76,76,76,76,76,76,76,76,76},
			{76,76,76,76,76,76,76,76,76,76},
			{76,76,76,76,76,76,76,76,76,76},
			{76,76,76,76,76,76,76,76,76,76},
			{76,76,76,76,76,76,76,76,76,76},
			{76,76,76,76,76,76,76,76,76,76},
			{76,76,76,76,76,76,76,76,76,76},
			{12,12,12,12,12,12,12,12,12,12}};

	//piece values
	public static final int EBlackPawn = 0;
	/**
	 * Piece codes from eng_getPieceOnBoard and eng_getTakenPieces index straight into the
	 * pieceImages arrays, so codes 0 to 3 must keep the same order as those arrays; EPieceNone (4)
	 * marks an empty square and has no image.
	 */
	public static final int EWhitePawn = 1;
	public static final int EBlackKing = 2;
	public static final int EWhiteKing = 3;
	public static final int EPieceNone = 4;

	//game states
	public static final int EGameContinues = 0;
	/**
	 * eng_testGameState yields the continue, win, draw and on-resign codes, which userWonVsAI
	 * tests on its raw result; the multiplayer-only codes reach getGameOverState through
	 * mMultiplayerMatchOver.
	 */
	public static final int EGameHomeWin = 1;
	public static final int EGameOppWin = 2;
	public static final int EGameDraw = 3;
	public static final int EGameHomeWinOnResign = 4;
	public static final int EGameOppWinOnResign = 5;
	public static final int EGameHomeWin_Cancelled_Multiplayer = 6;
	public static final int EGameOppWin_Cancelled_Multiplayer = 7;
	public static final int EGame_Cancelled_Multiplayer = 8;
	public static final int EGameExpired_Multiplayer = 9;
	public static final int EGame_InviteDeclined_Multiplayer = 10;
	public static final int EGame_InviteExpired_Multiplayer = 11;

	/**
	 * From-square value that marks a resignation in move data; it lies outside the playable IDs 0
	 * to 31, and playUserResignMove finds it in the legal move list.
	 */
	public static final int KResign = 33;

	//messages sent to the activity
	public static final int MESSAGE_CHECKERS_GAME_OVER = 101;
	/**
	 * Message codes posted to the activity handler; cleanUpGridBaseView removes each of them by
	 * code, so a new code has to be added there as well.
	 */
	public static final int MESSAGE_CHECKERS_MATCH_OVER = 102;
	public static final int MESSAGE_CHECKERS_PIECE_SFX = 103;
	public static final int MESSAGE_CHECKERS_READY_FOR_ACTION = 104;
	public static final int MESSAGE_CHECKERS_AI_MOVE_FOUND = 105;
	public static final int MESSAGE_CHECKERS_SWISH_SFX = 106;
	public static final int MESSAGE_CHECKERS_FINISH_GAME = 107;
	public static final int MESSAGE_CHECKERS_MOVE_PLAYED = 108;
	public static final int MESSAGE_CHECKERS_MOVE_VIEWED = 109;
	
	/**
	 * D-pad cursor as grid column and row; onKeyDown keeps each within 1 to 8, the board cells
	 * inside the margin, and setUpNewGame starts it at 4,4.
	 */
	public int m_selectorX;
	public int m_selectorY;
	
	private boolean m_showAids;
	public boolean m_landscape = false;
	private boolean m_coords;
	private boolean m_hideUndo;
	private boolean m_openings;
	private boolean m_quickMoves;
	private boolean m_smallScreen;
	/**
	 * When set the board ignores taps and keys and gives up focus on resize, but still shows
	 * last-move highlights.
	 */
	private boolean m_inactiveBoard;
	/**
	 * Draw setting passed to eng_initNewGame on every new game.
	 */
	private int m_allowDraw;
	
	private int m_boardType;
	private int m_pieceType; 
	
	/**
	 * State of the move being animated: m_animateOriginal is the square the piece started on,
	 * m_animateMoveTo the landing square of the current jump leg, and m_animateMoveInfo the move
	 * array being shown, with index 0 the from square, 1 the to square, 2 the capture count and 5
	 * + 3*i the square of the i-th captured piece.
	 */
	public int m_animateMoveTo;
	public int m_animateOriginal;
	public int[] m_animateMoveInfo;
	
	/**
	 * Decides how the animation hooks treat the current move: STANDARD commits it at the end, HINT
	 * pauses and commits nothing, and the PART_JUMP types animate one leg of a multi-jump at a
	 * time, where AI and hint legs chain automatically and UI legs wait for the next tap.
	 */
	public int m_animateMoveType;
	private static final int ANIMATION_TYPE_STANDARD = 0;
	private static final int ANIMATION_TYPE_PART_JUMP_AI = 1;
	private static final int ANIMATION_TYPE_PART_JUMP_UI = 2;
	private static final int ANIMATION_TYPE_HINT = 3;
	private static final int ANIMATION_TYPE_PART_JUMP_HINT = 4;
	
	/**
	 * Jump legs already made in the move being built or animated; for a user-built jump
	 * m_jumpMoves holds each leg's captured square in order, so candidate moves can be matched by
	 * prefix.
	 */
	public int m_animateJumpsDone;
	public int[] m_jumpMoves = new int[10];
	
	public int m_rules;
	public int m_AIStrength;
	public int m_AIStyle;
	
	/**
	 * Cached result of the last eng_generateLegalMoves call; eng_getMoveData is indexed from 0 to
	 * this count minus 1.
	 */
	public int m_currentLegalMoveCount;
	
	/**
	 * From and to squares of a suggested move, drawn with the hint highlight; -1 when no hint is
	 * shown.
	 */
	public int m_hintSquare1;
	public int m_hintSquare2;
	public boolean m_animateHintPauseDone;
	
	/**
	 * Square a user-built multi-jump has reached so far; it equals the selected piece's square
	 * until the first capture is chosen.
	 */
	public int m_currentMidPointSquare;
	
	public static final int PLAYER_HUMAN = 0;
	public static final int PLAYER_CPU = 1;
	/**
	 * Indexed by side as returned by eng_getCurrentPlayer. m_multiplayerOrder is 2,2 outside
	 * multiplayer, which isMultiplayerGame detects from their sum of 4, and m_multiplayerReady
	 * flags whether each side has joined.
	 */
	public int[] m_playerType = new int[2];
	public int[] m_multiplayerOrder = new int[2];
	public int[] m_multiplayerReady = new int[2];
	/**
	 * Non-zero game state code that ends a multiplayer game whatever the engine's own state.
	 */
	public int mMultiplayerMatchOver = 0;

	public long mStartTime = 0;
	public long mTimeIntoMove = 0;
	public long mTargetThinkingTime = 0;
	
	public boolean m_EndGameAnim_InProgress = false;
	public boolean mFirstTimeRender = true;
	public int[] mTempBoard = new int[100];
	public boolean m_finishedAnimating = false;
	/**
	 * Taps and keys are ignored while locked; initView locks the board and unlockBoard has to be
	 * called before input has any effect.
	 */
	public boolean m_boardLocked = true;
	
	/**
	 * Native engine entry points, usable only after initView has loaded the checkersfree-engine
	 * library.
	 */
	public native boolean eng_initNewGame(int seed, int ruleType, int allowDraw);
	public native int eng_getCharacterCount();
	public native int eng_getCurrentPlayer();
	public native int eng_testGameState();
	public native int eng_getGameStage();
	
	public native byte[] eng_getOpening();
	
	/**
	 * Move arrays use the layout described at m_animateMoveInfo; playAIMove reads the searched
	 * move with index -1.
	 */
	public native int eng_generateLegalMoves(); //returns number of legal moves
	public native int[] eng_getMoveData(int which); //returns move data
	public native boolean eng_isMoveLegal(int[] moveData);
	public native boolean eng_playUserMove(int[] moveData);
	
	public native void eng_playAIMove();	
	
	public native boolean eng_generateAIMove_Start(int strengthLevel, int styleLevel);
	public native boolean eng_generateAIMove_Continue();
	
	public native int[] eng_getMoveFromHistory(int which);
	public native int eng_getTotalMovesInHistory();
	public native int eng_getCurrentMoveInHistory();
	
	public native void eng_jumpToGivenMove(int move);
	public native void eng_rewindSingleMove();
	
	public native int eng_getPieceOnBoard(int sq);
	
	public native int[] eng_getTakenPieces();
	
	/**
	 * Scratch move array in the same layout; captured squares sit at 5, 8, 11 and on, so 35
	 * entries hold up to 10 captures, the last at index 32.
	 */
	public int[] mMoveData = new int[35];
	
	/**
	 * Only half of the 64 squares are playable, so loops up to MAX_BOARD_SQUARES / 2 visit IDs 0
	 * to 31.
	 */
	public static final int MAX_BOARD_SQUARES = 64;
	
	/**
	 * From and to squares of the last move for the last-move highlight; refreshBoardState resets
	 * and refills them.
	 */
	public int mLastMoveSquare1 = -1;
	public int mLastMoveSquare2 = -1;	
	
	private ImageView m_thinkingAnim;
	
	/**
	 * Twelve captured-piece image slots per side; refreshBoardState fills them and skips any null
	 * slot.
	 */
	private ImageView[] m_takenArray1 = null;
	private ImageView[] m_takenArray2 = null;
	private LinearLayout m_info1;
	private LinearLayout m_info2;
	
	/**
	 * Flags shared with the AI search thread: m_aiForceStop ends the search but still lets it
	 * report a move, m_abandonSearch ends it without a report, and m_aiThinking is true while the
	 * thread runs.
	 */
	public boolean m_aiThinking = false;
	public boolean m_aiForceStop = false;
	public boolean m_abandonSearch = false;
	
	/**
	 * Save buffer of 11-byte records per move (from, to, capture count, then up to eight captured
	 * squares); initView allocates 44000 bytes, room for 4000 moves.
	 */
	public byte[] mMoveHistory;
	
	/**
	 * Only the most recently started search thread is kept.
	 */
	private Thread m_currentAIThread = null;

	Random randy = new Random();

	public short[] currentPositions = new short[8];

	/**
	 * Image sets for each piece style, chosen by m_pieceType in GetPieces; each is indexed by
	 * piece code 0 to 3.
	 */
	public static final int[] pieceImages_1 = //must match piece values in engine, zero based
		{R.drawable.piece_b, R.drawable.piece_w, R.drawable.piece_bk, R.drawable.piece_wk};
	public static final int[] pieceImages_2 = 
	{R.drawable.alt_piece_b, R.drawable.alt_piece_w, R.drawable.alt_piece_bk, R.drawable.alt_piece_wk};
	public static final int[] pieceImages_3 = 
		{R.drawable.piece_b_03, R.drawable.piece_w_03, R.drawable.piece_bk_03, R.drawable.piece_wk_03};
	public static final int[] pieceImages_4 = 
		{R.drawable.piece_b_04, R.drawable.piece_w_04, R.drawable.piece_bk_04, R.drawable.piece_wk_04};
	public static final int[] pieceImages_5 = 
		{R.drawable.piece_b_05, R.drawable.piece_w_05, R.drawable.piece_bk_05, R.drawable.piece_wk_05};
	public static final int[] pieceImages_6 = 
		{R.drawable.piece_b_06, R.drawable.piece_w_06, R.drawable.piece_bk_06, R.drawable.piece_wk_06};
	/**
	 * Coordinate labels for the 32 playable squares; refreshBoardState uses coords[31 - id], so
	 * square 0 shows the last label and square 31 the first.
	 */
	public static final int[] coords =
		{R.drawable.coords_01, R.drawable.coords_02, R.drawable.coords_03, R.drawable.coords_04, R.drawable.coords_05, R.drawable.coords_06, R.drawable.coords_07, R.drawable.coords_08, R.drawable.coords_09,
		R.drawable.coords_10, R.drawable.coords_11, R.drawable.coords_12, R.drawable.coords_13, R.drawable.coords_14, R.drawable.coords_15, R.drawable.coords_16, R.drawable.coords_17, R.drawable.coords_18, R.drawable.coords_19,
		R.drawable.coords_20, R.drawable.coords_21, R.drawable.coords_22, R.drawable.coords_23, R.drawable.coords_24, R.drawable.coords_25, R.drawable.coords_26, R.drawable.coords_27, R.drawable.coords_28, R.drawable.coords_29,
		R.drawable.coords_30, R.drawable.coords_31, R.drawable.coords_32};	
	
	
	public long mlastMidThinkUpdateTime;
	public int[] mMidThinkMove;
	public int[] mMidThinkMove_Prev;		
	
	/**
	 * Splits an int big-endian, most significant byte first; for example 300 becomes {0, 0, 1,
	 * 44}.
	 */
	public static final byte[] intToByteArray(int value)
	{
	    return new byte[] {
	            (byte)(value >>> 24),
	            (byte)(value >>> 16),
	            (byte)(value >>> 8),
	            (byte)value};
	}	
	
	/**
	 * Inverse of intToByteArray: b[0] is left sign-extended so negative values survive, e.g. {-1,
	 * -1, -1, -1} gives -1, while the lower bytes are masked with 0xFF so each adds 0 to 255. The
	 * array needs at least four bytes.
	 */
	public static final int byteArrayToInt(byte [] b) 
	{
        return (b[0] << 24)
                + ((b[1] & 0xFF) << 16)
                + ((b[2] & 0xFF) << 8)
                + (b[3] & 0xFF);
	}	
	
	public final short[] shifts = {1,11,10,9,-1,-11,-10,-9};
	
	/**
	 * Set while a recorded move is replayed for viewing, so gameSpecificMakeMove posts
	 * MESSAGE_CHECKERS_MOVE_VIEWED instead of MOVE_PLAYED.
	 */
	boolean isMultiplayerViewOnlyMove = false;
	/**
	 * Written first by SaveCurrentGame; RestoreSavedGame refuses higher versions and reads the
	 * multiplayer fields only from version 3 on.
	 */
	public static final byte SAVE_VERSION_NUMBER_GAME = 3;

	public CheckersGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CheckersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	
	
	/**
	 * Chooses a diagonal arrow pointing from sq1 toward sq2 by the signs of the grid column and
	 * row differences; a zero column difference counts as left and a zero row difference as up,
	 * and since rows grow downward a positive row difference picks a bottom arrow.
	 */
	public int GetArrowToDisplay(int sq1, int sq2)
	{
		int from_x = getSquare(sq1).gridPosX;
		int from_y = getSquare(sq1).gridPosY;
		
		int dif_x = getSquare(sq2).gridPosX - from_x;
		int dif_y = getSquare(sq2).gridPosY - from_y;
		
		int arrowToUse = -1;
		if (dif_x > 0)
		{
			//right
			if (dif_y > 0)
			{
				//down
				arrowToUse = R.drawable.arrow_br;
			}
			else
				arrowToUse = R.drawable.arrow_tr;
		}
		else
		{
			//left
			if (dif_y > 0)
			{
				//down
				arrowToUse = R.drawable.arrow_bl;
			}
			else
				arrowToUse = R.drawable.arrow_tl;
		}
		
		return arrowToUse;
	}
	
	
	/**
	 * Finds where a jump from sq1 over sq2 lands by mirroring sq1 through sq2: landing = jumped +
	 * (jumped - from) on each axis, so from column 2 row 3 over column 3 row 4 gives column 4 row
	 * 5. Returns -1 when the result falls outside columns and rows 1 to 8. Being a reflection,
	 * landing(a, c) is b exactly when landing(b, c) is a, which processSquareSelection relies on.
	 */
	public int GetLandingSquareID(int sq1, int sq2)
	{
		int from_x = getSquare(sq1).gridPosX;
		int from_y = getSquare(sq1).gridPosY;

		int jumped_x = getSquare(sq2).gridPosX;
		int jumped_y = getSquare(sq2).gridPosY;
		
		int dif_x = jumped_x - from_x;
		int dif_y = jumped_y - from_y;
		
		// From here the dif values hold the landing position, not a difference.
		dif_x += jumped_x;
		dif_y += jumped_y;
		
		int legal = 0;
		if ((dif_x > 0) && (dif_y > 0) && (dif_x < 9) && (dif_y < 9))
		{
			legal = 1;
		}
		
		if (legal == 1)
		{
			return gridDefinition[dif_y][dif_x].id;
		}		
		

		return -1;
	}
	

	
	/**
	 * Starts an AI search on a new thread and returns true, or returns false without searching.
	 * With evalOnly the search is a hint at fixed level 15 and style 0 whose result is later shown
	 * as ANIMATION_TYPE_HINT; otherwise the stored strength and style are used. The thread calls
	 * eng_generateAIMove_Continue until it finishes or a stop flag is raised, then posts
	 * MESSAGE_CHECKERS_AI_MOVE_FOUND unless the search was abandoned.
	 */
	public boolean findAIMove(boolean evalOnly)
	{
		// Reduces to: refuse only when it is a human turn and no hint was asked for; an AI turn
		// searches whether or not evalOnly is set.
		if ((!isAIMove()) && ((isAIMove()) || (!evalOnly)) ) //allow human move hints
			return false;
			mHighlightedID = -1;
			m_animateJumpsDone = 0;
				
			m_hintSquare1 = -1;
			m_hintSquare2 = -1;
			
			mPieceSelected = false;
			
			m_animateMoveType = ANIMATION_TYPE_STANDARD;
			
			int useLevel = m_AIStrength;
			int useStyle = m_AIStyle;
			
			if (evalOnly)
			{
				useLevel = 15; //fixed strength for hints
				useStyle = 0;
				// Redraws the board now that selection and hint squares are cleared, before the
				// hint search starts.
				refreshBoardState(true);
				m_animateHintPauseDone = false;
				m_animateMoveType = ANIMATION_TYPE_HINT;
			}

			
			// The view gives up focus while the search runs; playAIMove offers it back.
			setFocusable(false);
			
			// The thinking animation is shown only for levels of 10 and above; stopping before
			// starting makes an animation that is already running begin again.
			if ((m_thinkingAnim != null) && (useLevel >= 10))
			{
				m_thinkingAnim.setVisibility(VISIBLE);
				AnimationDrawable frameAnimation =
					 (AnimationDrawable) m_thinkingAnim.getDrawable();
				if ((null != frameAnimation))
				{
					frameAnimation.stop();
					frameAnimation.start();
				}
			}
			
			// Copied into finals so the anonymous thread can read them.
			final int strength_final = useLevel;
			final int style_final = useStyle;
			
			m_currentAIThread = new Thread()
			{
				 public void run()
				  {
					 // The flags are cleared as each search begins, so a stop request only counts
					 // once the thread is running.
					 m_aiThinking = true;
					 m_aiForceStop = false;
					 m_abandonSearch = false;

					 eng_generateAIMove_Start(strength_final, style_final);
					 
					 boolean done = false;
					 while (!done)
					 {
						 done = eng_generateAIMove_Continue();
						 // Stop requests are seen only between Continue calls, so the length of
						 // one call bounds how long a stop takes.
						 if ((m_aiForceStop) || (done) || (m_abandonSearch))
							 break;
					 }
					 
					 m_aiThinking = false;
					 m_aiForceStop = false;
					 					 
					 // The handler is read once into a local; once cleanUpGridBaseView has cleared
					 // mActivityHandler no report is sent.
					 Handler handler = mActivityHandler;
					 if (handler != null)
					 {
						 // An abandoned search ends silently, while a force-stopped one still
						 // reports a move.
						 if (!m_abandonSearch)
							 handler.sendMessage(handler.obtainMessage(MESSAGE_CHECKERS_AI_MOVE_FOUND));							 
					 }
					 
					 m_abandonSearch = false;				 
				  }
				};
				
			m_currentAIThread.start();	

		return true;
	}
	

	/**
	 * Replays the most recent history move for viewing: the engine is moved to history index total
	 * - 1, that entry becomes m_animateMoveInfo, and playAIMove(true) animates it with
	 * isMultiplayerViewOnlyMove set, so its commit posts MOVE_VIEWED.
	 */
	public void animateLastMoveInHistory()
	{
		eng_jumpToGivenMove(eng_getTotalMovesInHistory() - 1);
		int[] moveData = eng_getMoveFromHistory(eng_getTotalMovesInHistory() - 1);
		m_animateMoveInfo = moveData;
		playAIMove(true);
	}
	
	/**
	 * Ends a user-built multi-jump where it stands: the move sent to the engine runs from the
	 * selected piece to the current landing square and carries only the captures chosen so far, at
	 * indexes 5, 8, 11 and on. refreshBoardState shows the end-move button only under rules 1 with
	 * at least one capture made.
	 */
	public void acceptMoveSoFar()
	{
		//play the jumps made so far as the complete move
		mMoveData[0] = mHighlightedID;
		mMoveData[1] = m_currentMidPointSquare;
		mMoveData[2] = m_animateJumpsDone;
		for (int sub0 = 0; sub0 < m_animateJumpsDone; sub0++)
		{
			mMoveData[5 + (sub0 * 3)] = m_jumpMoves[sub0];
		}
		
		eng_playUserMove(mMoveData);
		mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHECKERS_MOVE_PLAYED));
		
		m_animateJumpsDone = 0;
		mHighlightedID = -1;
		refreshBoardState(false);
	}
	
	/**
	 * Tears the view down: animation, base handler work and bitmaps go first, then the AI search
	 * is told to stop, and last, queued messages are removed and the handler dropped so nothing
	 * more reaches the activity.
	 */
	@Override
	public void cleanUpGridBaseView()
	{
		clearAllDraggingAndAnimation();
		handlerCleanUp();
		clearAllBitmaps();
		
		if (m_currentAIThread != null)
		{
			// The search loop leaves on this flag at its next poll; the thread is interrupted as
			// well.
			forceAIStop();
			Thread aiThread = m_currentAIThread;
			m_currentAIThread = null;
			aiThread.interrupt();
			m_aiThinking = false;
		}
		
		if (mActivityHandler != null)
		{
			// Codes 0 to 3 are removed along with each of this class's own message codes.
			mActivityHandler.removeMessages(0);
			mActivityHandler.removeMessages(1);
			mActivityHandler.removeMessages(2);
			mActivityHandler.removeMessages(3);
			mActivityHandler.removeMessages(MESSAGE_CHECKERS_GAME_OVER);
			mActivityHandler.removeMessages(MESSAGE_CHECKERS_MATCH_OVER);
			mActivityHandler.removeMessages(MESSAGE_CHECKERS_PIECE_SFX);
			mActivityHandler.removeMessages(MESSAGE_CHECKERS_READY_FOR_ACTION);
			mActivityHandler.removeMessages(MESSAGE_CHECKERS_AI_MOVE_FOUND);
			mActivityHandler.removeMessages(MESSAGE_CHECKERS_SWISH_SFX);
			mActivityHandler.removeMessages(MESSAGE_CHECKERS_FINISH_GAME);
			mActivityHandler.removeMessages(MESSAGE_CHECKERS_MOVE_PLAYED);
			mActivityHandler.removeMessages(MESSAGE_CHECKERS_MOVE_VIEWED);
		}
		mActivityHandler = null;
		
		m_undoButton = null;
		m_endMoveButton = null;
	}
	
	/**
	 * True only while a hint search runs on a human turn; the tap and key handlers then abandon
	 * the hint when the player acts.
	 */
	public boolean isHintThinkingInProgress()
	{
		if ((m_aiThinking) && (isHumanPieceMove()) && (m_animateMoveType == ANIMATION_TYPE_HINT))
			return true;
		
		return false; 
	}
	
	public boolean lastMoveWasAHint()
	{
		return m_animateMoveType == ANIMATION_TYPE_HINT;
	}


	/**
	 * Starts animating a move that did not come from a tap. With findoldmove false the move is the
	 * finished AI search's choice; with true the caller has already placed a history move in
	 * m_animateMoveInfo and it is shown as a viewed standard move. A hint keeps its from and to
	 * squares for highlighting. A simple move animates in one step; a jump animates its first leg
	 * to the square beyond the capture at index 5, and with more than one capture
	 * gameSpecificGetNextAnimation chains the remaining legs.
	 */
	public boolean playAIMove(boolean findoldmove)
	{
		isMultiplayerViewOnlyMove = false;
		if (!findoldmove)
		{
			int[] moveData = eng_getMoveData(-1);		
			m_animateMoveInfo = moveData;
		}
		else
		{
			m_animateMoveType = ANIMATION_TYPE_STANDARD;
			isMultiplayerViewOnlyMove = true;
		}
		
		m_hintSquare1 = -1;
		m_hintSquare2 = -1;
		if (m_animateMoveType == ANIMATION_TYPE_HINT)
		{
			m_hintSquare1 = m_animateMoveInfo[0];
			m_hintSquare2 = m_animateMoveInfo[1];			
		}
		
		if ((m_thinkingAnim != null))
		{
			AnimationDrawable frameAnimation =
				 (AnimationDrawable) m_thinkingAnim.getDrawable();
			if ((null != frameAnimation))
			{			
				frameAnimation.stop();
				m_thinkingAnim.setVisibility(View.INVISIBLE);
			}
		}
		
		// Focus is offered back only when a human can play on this board.
		if ((!isDemo()) && (!m_inactiveBoard))
			setFocusable(true);		
		
		m_animateJumpsDone = 0;

		boolean useLinearStyle = true;
		boolean isHint = false;
		int fromIndex = -1;
		int toIndex = -1;
		
		if (m_animateMoveInfo[2] == 0)
		{
			if (m_animateMoveType == ANIMATION_TYPE_HINT)
				isHint = true;
			
			fromIndex = m_animateMoveInfo[0];
			toIndex = m_animateMoveInfo[1];
		}
		else
		{
			m_animateOriginal = m_animateMoveInfo[0];
			m_animateMoveTo = GetLandingSquareID(m_animateMoveInfo[0], m_animateMoveInfo[5]);
			
			if (m_animateMoveInfo[2] > 1)
				useLinearStyle = false;
			
			if (m_animateMoveType == ANIMATION_TYPE_HINT)
				isHint = true;
			
			fromIndex = m_animateMoveInfo[0];
			toIndex = m_animateMoveTo;
		}
		
		setupMoveAnim(useLinearStyle, true, isHint, fromIndex, toIndex);		
		
		return true;
	}
	

	/**
	 * Sets the animation type from the flags and starts the first leg. A linear move is STANDARD
	 * or HINT; a non-linear one is a part jump whose type says who drives the next leg:
	 * PART_JUMP_HINT and PART_JUMP_AI chain on their own, PART_JUMP_UI waits for a tap.
	 */
	public void setupMoveAnim(boolean useLinearStyle, boolean isAIMove, boolean isHint, int fromIndex, int toIndex)
	{
		m_animateMoveType = ANIMATION_TYPE_STANDARD;
		if (isHint)
			m_animateMoveType = ANIMATION_TYPE_HINT;
		
		if (!useLinearStyle)
		{
			if (isHint)
				m_animateMoveType = ANIMATION_TYPE_PART_JUMP_HINT;
			else
			if (isAIMove)
				m_animateMoveType = ANIMATION_TYPE_PART_JUMP_AI;
			else
				m_animateMoveType = ANIMATION_TYPE_PART_JUMP_UI;
		}

		setupAnimation_Auto(fromIndex, toIndex, 0, 0, 30, 15);
		
		//swish sound for short moves
		if (Math.abs(fromIndex - toIndex) <= 6)
		{
			// The test above compares square ID numbers: a step from 9 to 13 (difference 4) plays
			// the swish, while a jump from 9 over 14 to 18 (difference 9) does not.
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHECKERS_SWISH_SFX));
		}
	}
	
	
	/**
	 * Returns true after queuing another animation step for the current move and false when none
	 * is left. A hint gets one extra pause step, and an AI or hint part jump gets one step per
	 * remaining capture.
	 */
	@Override
	public boolean gameSpecificGetNextAnimation()
	{	
		switch (m_animateMoveType)
		{
		case ANIMATION_TYPE_STANDARD:
		{			
			break;
		}
		
		case ANIMATION_TYPE_HINT: //animate by pausing on square
		{
			if (!m_animateHintPauseDone)
			{
				// Marks the move so the standard commit path treats it as a finished hint and does
				// not play it.
				m_animateMoveInfo[0] = -1; 
				setupAnimation_Alpha(255, 255, 0, 20, 0, 20, false);
				m_animateHintPauseDone = true;					
				return true;
			}
			break;
		}
		
		case ANIMATION_TYPE_PART_JUMP_AI:
		case ANIMATION_TYPE_PART_JUMP_HINT:
		{
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHECKERS_PIECE_SFX));
			
			// Trace for three captures: playAIMove animates leg 1; here the count becomes 1 and
			// leg 2 jumps the capture at index 8; next it becomes 2, leg 3 uses index 11 and,
			// being last, the type returns to STANDARD or HINT, so the following call returns
			// false and the whole move is committed, or for a hint only shown.
			m_animateJumpsDone++;
			if (m_animateJumpsDone < m_animateMoveInfo[2])
			{
				//remove a piece and update present position using piece ID from move info
				int removedSq = m_animateMoveInfo[(m_animateJumpsDone * 3) + 5];
				
				int previousSq = m_animateMoveTo;

				m_animateMoveTo = GetLandingSquareID(previousSq, removedSq);
				
				if (m_animateJumpsDone + 1 == m_animateMoveInfo[2])
				{
					if (m_animateMoveType == ANIMATION_TYPE_PART_JUMP_HINT) //if a jumping hint animate return to hint mode
						m_animateMoveType = ANIMATION_TYPE_HINT;
					else
						m_animateMoveType = ANIMATION_TYPE_STANDARD;
				}
				
				GridSquareBase sqTo = getSquare(m_animateMoveTo);
				GridSquareBase sqFrom = getSquare(previousSq);
				GridSquareBase sqOriginal = getSquare(m_animateOriginal);

				
				// The first pair is the piece's current offset from its starting square, the
				// second the step from there to the next landing square.
				setupAnimation( sqFrom.posX - sqOriginal.posX, sqFrom.posY - sqOriginal.posY,
						sqTo.posX - sqFrom.posX,
						sqTo.posY - sqFrom.posY,
						0, 0, 30, 15);
				return true;
			}
		
			break;
		}
		}
		
				
		return false;
	}
	
	
	
	/**
	 * Commits the animated move once an animation ends and returns true only when the engine
	 * accepted it. STANDARD plays m_animateMoveInfo, notifies the activity, clears selection and
	 * hint state and schedules MESSAGE_CHECKERS_GAME_OVER 200 ms later if the game has ended. HINT
	 * and PART_JUMP_AI commit nothing. PART_JUMP_UI leaves the engine untouched and only moves the
	 * piece image to the new landing square.
	 */
	@Override
	public boolean gameSpecificMakeMove(boolean isUndo)
	{
		int currentPlayer = eng_getCurrentPlayer();		
		int[] pieceImages = GetPieces();
		
		switch (m_animateMoveType)
		{
		case ANIMATION_TYPE_STANDARD:
		{
			// -1 is the marker left by the hint pause step.
			if (m_animateMoveInfo[0] == -1) //hint after hint pause
				return false;
			
			boolean moveWasLegal = false;
			if (eng_playUserMove(m_animateMoveInfo))
			{
				moveWasLegal = true;

				// A replayed move is reported as viewed rather than played.
				if (!isMultiplayerViewOnlyMove)
				{
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHECKERS_MOVE_PLAYED));
				}
				else
				{
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHECKERS_MOVE_VIEWED));
				}
				
				isMultiplayerViewOnlyMove = false;
				mHighlightedID = -1;
				m_animateJumpsDone = 0;
				mTimeIntoMove = 0;

				m_hintSquare1 = -1;
				m_hintSquare2 = -1;
				
				if (m_animateMoveInfo[2] > 0)
				{
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHECKERS_PIECE_SFX));
				}				

				// Game over is tested after the engine has applied the move.
				if (isGameOver())
				{
					updateScoresAndStats();
					mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_CHECKERS_GAME_OVER), 200);
				}
								
		
				refreshBoardState(false);
			}
			
			return moveWasLegal;
		}
		
		
		case ANIMATION_TYPE_HINT:
		{
			return false;

		}
		
		case ANIMATION_TYPE_PART_JUMP_AI:
		{
			break;	
		}		
		
		case ANIMATION_TYPE_PART_JUMP_UI:
		{
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHECKERS_PIECE_SFX));
			
			// Advances the tracked landing square over the capture of the leg just chosen; the
			// engine still has the piece on its starting square, so its code is read from
			// m_animateOriginal.
			m_currentMidPointSquare = GetLandingSquareID(m_currentMidPointSquare, m_animateMoveInfo[5 + (3 * (m_animateJumpsDone - 1))]);		
			int whichPiece = eng_getPieceOnBoard(m_animateOriginal); //get piece type to use for floater						
			// The full redraw puts the piece back on its engine square, so the two floater calls
			// must follow it: one clears the start square, the other draws the piece on the
			// landing square.
			refreshBoardState(false);

			loadFloaterImage(m_animateOriginal, -1, (short)-1, Bitmap.Config.ARGB_8888); //clear old location	
			loadFloaterImage(m_currentMidPointSquare, pieceImages[whichPiece], (short)currentPlayer, Bitmap.Config.ARGB_8888); //add piece to new location

			break;	
		}			
		}	
		
		return false;
	}
	
	/**
	 * Drags never target a legal square here; moves come from taps and keys.
	 */
	@Override
	public boolean gameSpecificIsLegalDragTarget(int which)
	{
		return false;
	}	
	
	/**
	 * Maps m_pieceType 0 to 5 to an image set; any other value falls back to the first set.
	 */
	public int[] GetPieces()
	{
		int[] pieceImages = pieceImages_1;
		if (m_pieceType == 1)
			pieceImages = pieceImages_2;
		else
		if (m_pieceType == 2)
			pieceImages = pieceImages_3;
		else
		if (m_pieceType == 3)
			pieceImages = pieceImages_4;
		else
		if (m_pieceType == 4)
			pieceImages = pieceImages_5;
		else
		if (m_pieceType == 5)
			pieceImages = pieceImages_6;
		
		return pieceImages;
	}
	
	@Override
	public int gameSpecificDragFunction(short startSQ, short overSQ)
	{
		return 1;
	}
	
	
	@Override
	public int gameSpecificFinishDrag(short startSQ, short overSQ)
	{
		return 0;
	}
	
	@Override
	public int getMaxBitmaps()
	{
		return 100;
	}
	
	@Override
	public boolean inputNotAllowInEndGame()
	{
		return false;
	}
	
	/**
	 * Demo and inactive boards drop focus after a resize.
	 */
	@Override
	public void onSizeChangedSpecific(int width, int height)
	{
		if ((isDemo()) || (m_inactiveBoard))
			setFocusable(false);
	}
	
	@Override
	public void postRefreshGridPositionsSpecific(int width, int height)
	{
	}


	/**
	 * Records focus for the D-pad marker and, when the grid exists, viewAccessMode is 0 and the
	 * board is unlocked, redraws so the marker appears or goes.
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) 
	{
		mHasFocus = gainFocus;
		invalidate();
		
		if (gridDefinition == null)
			return;		
		
		int safeRead = viewAccessMode;
		if (safeRead == 0)
		{
			if (!isBoardLocked())
			{
				refreshBoardState(false);
			}
		}
	}	
	
	
	/**
	 * Moves the D-pad selector within the 8x8 board and selects with the centre key. Keys are
	 * consumed without effect unless viewAccessMode is 0, the key is going down and the game is
	 * running on an unlocked, active board. A key the board cannot use, such as left at column 1,
	 * goes to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (viewAccessMode != 0)
			return true;	
		
		int action = event.getAction();
		
		if (action != KeyEvent.ACTION_DOWN)
			return true;
		
		if ((isGameOver()) || (m_boardLocked) || (m_inactiveBoard))
			return true;		
		
		// Any key press during a hint search abandons the hint.
		if (isHintThinkingInProgress())
		{
			abandonAISearch();
		}
		
		if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ||
				(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) ||
				(keyCode == KeyEvent.KEYCODE_DPAD_UP) ||
		(keyCode == KeyEvent.KEYCODE_DPAD_DOWN))
		{
			//at the board edge the key is passed on to the base class
			if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT))
			{
				if (m_selectorX > 1)
				{
					m_selectorX--;
					// Only base images change when the selector moves, so pieces are not reloaded.
					updateBaseImagesOnly();
					return true;
				}
			}
			else
			if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT))
			{
				if (m_selectorX < 8)
				{
					m_selectorX++;
					updateBaseImagesOnly();
					return true;
				}
			}
			else
			if ((keyCode == KeyEvent.KEYCODE_DPAD_UP))
			{
				if (m_selectorY > 1)
				{
					m_selectorY--;
					updateBaseImagesOnly();
					return true;
				}
			}
			else
			if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN))
			{
				if (m_selectorY < 8)
				{
					m_selectorY++;
					updateBaseImagesOnly();
					return true;
				}
			}
		}
		else
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
		{
			GridSquareBase sq = gridDefinition[m_selectorY][m_selectorX];
			if (processSquareSelection(sq))
				return true;
		}
				
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Turns a tap into a square selection. Once the game is over, a tap on an active, unlocked,
	 * non-demo board asks the activity to finish the game. A tap on a cell that is not a playable
	 * square is shifted by one cell width or height toward a neighbour first; if nothing gets
	 * selected the selection and any partial jump are dropped.
	 */
	@Override
	public boolean selectPieceFromPointer(short x, short y)
	{
		if ((isGameOver()) && (!m_boardLocked) && (!m_inactiveBoard) && (!isDemo()))
		{
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHECKERS_FINISH_GAME));
		}
		
		if ((isGameOver()) || (m_boardLocked) || (m_inactiveBoard))
			return false;
				
		if (isHintThinkingInProgress())
		{
			abandonAISearch();
		}
			
		GridSquareBase sq = getSquareFromPointer(x, y);
		
		if ((sq != null) && (sq.id <= -1)) //not a board space
		{
			//move the pointer onto a neighbouring playable square
			short sizeX = sq.sizeX;
			short sizeY = sq.sizeY;
			
			int offsetX = x - sq.posX;
			int offsetY = y - sq.posY;
			
			// With 76-unit cells: offset (60, 70) moves down; (60, 20) moves right since 76 - 20 =
			// 56 <= 60; (10, 50) moves left since 76 - 50 = 26 is not below 10; and (10, 5) moves
			// up.
			if (offsetX > sizeX / 2)
			{
				//right
				if (offsetY > offsetX)
				{
					//down
					y = (short)(y + sizeY);
				}
				else
				if (sizeY - offsetY <= offsetX)
				{
					//diag right
					x = (short)(x + sizeX);
				}
				else
				{
					//up
					y = (short)(y - sizeY);
				}
			}
			else
			if (offsetY >= offsetX)
			{
				//left
				if (sizeY - offsetY < offsetX)
				{
					//down
					y = (short)(y + sizeY);
				}
				else
				{
					//diag left
					x = (short)(x - sizeX);
				}
			}
			else
			{
				//up
				y = (short)(y - sizeY);
			}
			
			// The shifted point is looked up again and the result used as it stands.
			sq = getSquareFromPointer(x, y);
		}
		
		if (processSquareSelection(sq))
		{
			return true;
		}
		else
		{
			m_animateJumpsDone = 0;
			mHighlightedID = -1;
			refreshBoardState(false);
		}
		
		return false;
	}
	
	
	/**
	 * Matches a tapped or D-pad square against the engine's current legal moves and returns true
	 * when it selected a piece, extended a jump or started a move. With a piece selected it tries
	 * to extend a multi-jump or make a simple move; with quick moves on, a square that starts or
	 * ends exactly one legal move plays it at once; otherwise a square that starts a legal move
	 * becomes the selection. Each scan overwrites m_animateMoveInfo, and the array last read
	 * before setupMoveAnim is the one later committed.
	 */
	public boolean processSquareSelection(GridSquareBase sq)
	{
		if ((sq != null) && (isHumanPieceMove()))
		{
			m_currentLegalMoveCount = eng_generateLegalMoves();

			if (mHighlightedID >= 0) //piece selected
			{
				//tap on the current landing square of a part-played jump
				if ((m_animateJumpsDone > 0) && (sq.id == m_currentMidPointSquare))
				{
					return true;
				}
				
				//tap on the selected piece again deselects it
				if ((mHighlightedID == sq.id) && (m_animateJumpsDone < 3))
				{
					mHighlightedID = -1;
					refreshBoardState(false);
					return true;
				}	
				
				//detect further jump possibility
				boolean furtherJumpSelected = false;
				
				// Looks for a move of the selected piece with more captures than made so far,
				// agreeing with every capture made so far, whose next capture is the tapped
				// square; the match is recorded in m_jumpMoves.
				for (int sub1 = 0; sub1 < m_currentLegalMoveCount; sub1++)
				{
					m_animateMoveInfo = eng_getMoveData(sub1);	
					
					if (mHighlightedID != m_animateMoveInfo[0])
						continue; //moved piece must match
					
					if (m_animateMoveInfo[2] <= m_animateJumpsDone)
						continue;
					
					boolean furtherJumpOk = true;
					for (int sub2 = 0; sub2 < m_animateJumpsDone; sub2++)
					{
						if (m_animateMoveInfo[5 + (sub2 * 3)] != m_jumpMoves[sub2])
						{
							furtherJumpOk = false; //jumps so far differ from this move
							break;
						}
					}
					if (!furtherJumpOk)
						continue;
					
					//a tap on the empty landing square counts as a tap on the piece being jumped
					GridSquareBase sq2 = sq;
					// By the reflection rule of GetLandingSquareID, if jumping from the tapped
					// empty square over the next capture lands on the current square, then the
					// tapped square is where this jump lands, so it is treated as a tap on the
					// captured piece.
					if ((sq.floaterTypeID == -1) && (GetLandingSquareID(sq.id, m_animateMoveInfo[5 + (m_animateJumpsDone * 3)]) == m_currentMidPointSquare))
					{
						sq2 = getSquare(m_animateMoveInfo[5 + (m_animateJumpsDone * 3)]);
					}
					
					if (m_animateMoveInfo[5 + (m_animateJumpsDone * 3)] == sq2.id)
					{
						m_jumpMoves[m_animateJumpsDone] = sq2.id;
						m_animateJumpsDone++;
						furtherJumpSelected = true;
						break;
					}
				}
				
				//count the moves still open after the jumps done so far
				int totalNow = 0;
				// totalNow counts the selected piece's moves that still agree with every capture
				// made; more than one means the jump cannot end yet.
				if (furtherJumpSelected)
				{
					for (int sub3 = 0; sub3 < m_currentLegalMoveCount; sub3++)
					{
						m_animateMoveInfo = eng_getMoveData(sub3);	
						
						if (mHighlightedID != m_animateMoveInfo[0])
							continue; //square 1 must match
											
						if (m_animateMoveInfo[2] >= m_animateJumpsDone)
						{
							boolean furtherJumpOk = true;
							for (int sub2 = 0; sub2 < m_animateJumpsDone; sub2++)
							{
								if (m_animateMoveInfo[5 + (sub2 * 3)] != m_jumpMoves[sub2])
								{
									furtherJumpOk = false;
									break;
								}
							}
							if (furtherJumpOk)
							{
								totalNow++;
							}
						}						
					}					
				}
				
				for (int sub1 = 0; sub1 < m_currentLegalMoveCount; sub1++)
				{
					m_animateMoveInfo = eng_getMoveData(sub1);
					
					if (mHighlightedID != m_animateMoveInfo[0])
						continue; //square 1 must match					
					
					m_animateMoveType = ANIMATION_TYPE_STANDARD;
					
					int animStart = -1;
					int animEnd = -1;
					boolean animLinear = true;
					boolean animateMove = false;												
					
					if ((m_animateMoveInfo[1] == sq.id) && (m_animateMoveInfo[2] == 0)) //simple move to the tapped square
					{
						animateMove = true;
						animStart = m_animateMoveInfo[0];
						animEnd = m_animateMoveInfo[1];
					}
					else					
					if ((furtherJumpSelected) && (m_animateMoveInfo[2] >= m_animateJumpsDone))
					{
						boolean furtherJumpOk = true;
						for (int sub2 = 0; sub2 < m_animateJumpsDone; sub2++)
						{
							if (m_animateMoveInfo[5 + (sub2 * 3)] != m_jumpMoves[sub2])
							{
								furtherJumpOk = false;
								break;
							}
						}
						if (furtherJumpOk)
						{
							animateMove = true;
							
							// The first capture fixes the square from which the animation offsets
							// are measured.
							if (m_animateJumpsDone - 1 == 0)
							{
								m_animateOriginal = mHighlightedID;
							}
							
							//advance one jump from the current landing square
							animStart = m_currentMidPointSquare;
							animEnd = GetLandingSquareID(m_currentMidPointSquare, m_animateMoveInfo[5 + ((m_animateJumpsDone - 1) * 3)]);
							
							// For two legal double jumps sharing a first capture: after the first
							// tap the count is 1 and totalNow 2, so the leg runs as PART_JUMP_UI;
							// after the second tap the count is 2 and totalNow 1, so the move
							// animates linearly and commits. A single-capture move completes on
							// its first tap the same way.
							if ((m_animateJumpsDone >= m_animateMoveInfo[2]) && (totalNow <= 1))
								animLinear = true;
							else
								animLinear = false;
						}
					}
					
					if (animateMove)
					{
						setupMoveAnim(animLinear, false, false, animStart, animEnd);
						return true;
					}
				}
			}
			
			int selectedMoveCount = 0;
			int selectedMoveIndex = -1;
			
			// With quick moves on, counts moves starting at the tapped square and, if there are
			// none, moves ending there.
			if (m_quickMoves)
			{
				for (int sub1 = 0; sub1 < m_currentLegalMoveCount; sub1++)
				{
					m_animateMoveInfo = eng_getMoveData(sub1);
					
					if (m_animateMoveInfo[0] == sq.id) //legal start match
					{
						selectedMoveCount++;
						selectedMoveIndex = sub1;
					}
				}
				
				if (selectedMoveCount == 0)
				{
					for (int sub1 = 0; sub1 < m_currentLegalMoveCount; sub1++)
					{
						m_animateMoveInfo = eng_getMoveData(sub1);
						
						if (m_animateMoveInfo[1] == sq.id) //legal end match
						{
							selectedMoveCount++;
							selectedMoveIndex = sub1;
						}
					}					
				}				
			}
			
			
			// A lone match is animated as an AI-style move, so a multi-jump chains all its legs
			// without further taps.
			if (selectedMoveCount == 1) //only one option, play it straight away
			{
				m_animateMoveInfo = eng_getMoveData(selectedMoveIndex);
				m_animateJumpsDone = 0;
				
				int animStart = -1;
				int animEnd = -1;
				boolean animLinear = false;				
				
				if (m_animateMoveInfo[2] == 0)
				{
					animStart = m_animateMoveInfo[0];
					animEnd = m_animateMoveInfo[1];
					animLinear = true;
				}
				else
				{
					m_animateOriginal = m_animateMoveInfo[0];
					m_animateMoveTo = GetLandingSquareID(m_animateMoveInfo[0], m_animateMoveInfo[5]);
					if (m_animateMoveInfo[2] > 1)
						animLinear = false;
					else
						animLinear = true;
					
					animStart = m_animateMoveInfo[0];
					animEnd = m_animateMoveTo; 
				}
				
				setupMoveAnim(animLinear, true, false, animStart, animEnd);
				return true;
			}
			
			// Otherwise the tapped square becomes the selection if any legal move starts there,
			// and the jump trackers restart from it.
			for (int sub1 = 0; sub1 < m_currentLegalMoveCount; sub1++)
			{
				m_animateMoveInfo = eng_getMoveData(sub1);	
				
				if (m_animateMoveInfo[0] == sq.id) //legal start match
				{
					m_animateJumpsDone = 0;
					mHighlightedID = sq.id;
					m_animateOriginal = sq.id;
					m_currentMidPointSquare = sq.id;
					
					refreshBoardState(false);
					return true;
				}			
			}
		}
		
		return false;
	}
	
	
	/**
	 * Redraws only the base layer: every cell's base image is cleared, then the selection, hint
	 * and last-move highlights and the D-pad marker are laid again, leaving piece images alone.
	 * The last-move squares are those set by the latest refreshBoardState.
	 */
	public void updateBaseImagesOnly()
	{
		m_currentLegalMoveCount = eng_generateLegalMoves();		

		for (int sub0 = 0; sub0 < gridDefinition.length; sub0++)
		{
			for (int sub1 = 0; sub1 < gridDefinition[sub0].length; sub1++)
			{
				loadBaseImage(gridDefinition[sub0][sub1].id, -1, Bitmap.Config.ARGB_8888); //clear			
			}
		}
		
		for (int sub1 = 0; sub1 < MAX_BOARD_SQUARES / 2; sub1++)
		{
			if (eng_getPieceOnBoard(sub1) != EPieceNone)
			{
				if (mHighlightedID == sub1) //selected 
					loadBaseImage(sub1, R.drawable.highlight_sq_b, Bitmap.Config.ARGB_8888);
			}
			
			// A hint square that is also selected keeps the selection highlight; elsewhere a hint
			// outranks the last-move highlight.
			if (((sub1 == m_hintSquare1) || (sub1 == m_hintSquare2)) && (mHighlightedID != sub1))
				loadBaseImage(sub1, R.drawable.highlight_hint, Bitmap.Config.ARGB_8888);
			else
			if ((sub1 == mLastMoveSquare1) || (sub1 == mLastMoveSquare2))
				loadBaseImage(sub1, R.drawable.highlight_last_move, Bitmap.Config.ARGB_8888);
		}			
		
		
		if ((mHasFocus) && (!isGameOver()))
			loadBaseImage(gridDefinition[m_selectorY][m_selectorX].id, R.drawable.highlight_dpad_light, Bitmap.Config.ARGB_8888);
		
		invalidate();		
	}
	
	
	
	/**
	 * In a demo every turn counts as AI; otherwise the type of the side to move decides.
	 */
	public boolean isAIMove()
	{
		if (isDemo())
			return true;
		
		int currentPlayer = eng_getCurrentPlayer();

		if (m_playerType[currentPlayer] == PLAYER_CPU)
			return true;
		
		return false;
	}
	
	
	
	/**
	 * True when either colour has no piece on any of the 32 squares.
	 */
	public boolean playerHasLostAllPieces()
	{
		int blackPieces = 0;
		int whitePieces = 0;

		for (int sub1 = 0; sub1 < MAX_BOARD_SQUARES / 2; sub1++)
		{
			int contents = eng_getPieceOnBoard(sub1);
			if ((contents == EBlackPawn) || (contents == EBlackKing))
				blackPieces++;
			else
			if ((contents == EWhitePawn) || (contents == EWhiteKing))
				whitePieces++;
		}
		
		if ((blackPieces == 0) || (whitePieces == 0))
			return true;
		
		return false;
	}
	
	/**
	 * Moves the engine to the given history position and redraws.
	 */
	public void repositionGameInReview(int moveID)
	{
		eng_jumpToGivenMove(moveID);		
		
		refreshBoardState(false);
	}	
	


	/**
	 * Undo. Does nothing unless viewAccessMode is 0 and there is history. A partly built jump is
	 * cancelled without touching the engine. Otherwise moves are taken back until a human is to
	 * move or no history remains, so against the AI one call removes the AI reply and the human
	 * move before it.
	 */
	public void rewindSingleMove(boolean allowResetSelection)
	{
		boolean canRewind = false;
		if ((viewAccessMode == 0) && (eng_getCurrentMoveInHistory() > 0))
			canRewind = true;
		if (!canRewind)
		{
			return;
		}
		
		if (m_animateJumpsDone > 0)
		{
			m_animateJumpsDone = 0;
			mHighlightedID = -1;
			refreshBoardState(false);
			return;
		}
		else
		{
			if (allowResetSelection)
			{
				m_animateJumpsDone = 0;
				mHighlightedID = -1;
			}
		}

		if (m_aiThinking)
			abandonAISearch();			
		
		//keep rewinding until it is a human move
		boolean firstFlag = true;
		// firstFlag is cleared after each pass, so the loop repeats until a break; setting
		// m_abandonSearch makes a search still running end without reporting.
		do
		{
			eng_rewindSingleMove();

			refreshBoardState(false);
			mHighlightedID = -1;
			m_animateJumpsDone = 0;					

			m_hintSquare1 = -1;
			m_hintSquare2 = -1;

			mPieceSelected = false;
			
			m_abandonSearch = true;
			
			resetDpadSelection();
			
			if (!isAIMove())
				break;
			
			int movesRemain = eng_getCurrentMoveInHistory();
			
			if ((!isAIMove()) || (movesRemain <= 0))
				break;
			
			firstFlag = false;
		}
		while (!firstFlag);		
	}	
	
	


	public void forceAIStop() //stop any thinking in progress, could be system hint or player driven
	{
		m_aiForceStop= true;
	}
	
	/**
	 * Unlike forceAIStop, the thread will not post MESSAGE_CHECKERS_AI_MOVE_FOUND, and the
	 * thinking animation is hidden at once.
	 */
	public void abandonAISearch()
	{
		m_abandonSearch = true;
		
		if ((m_thinkingAnim != null))
		{
			AnimationDrawable frameAnimation =
				 (AnimationDrawable) m_thinkingAnim.getDrawable();
			if ((null != frameAnimation))
			{			
				frameAnimation.stop();
				m_thinkingAnim.setVisibility(View.INVISIBLE);
			}
		}		
	}

	public boolean isAIThinking()
	{
		return m_aiThinking;
	}	
	
	
	/**
	 * During a user part jump the piece image sits on its landing square while the engine still
	 * has it at the start, and a full redraw here would move it back.
	 */
	@Override
	public void postAnimationRefreshBoardState(boolean forPieceMove)
	{
		if (m_animateMoveType != ANIMATION_TYPE_PART_JUMP_UI)
			refreshBoardState(forPieceMove);
	}
	
	

	private Button m_menuButton = null;
	private ImageButton m_endGameButton = null;
	private ImageButton m_undoButton = null;
	private Button m_endMoveButton = null;
	private TextView m_score1;
	private TextView m_score2;
	private TextView m_opening1;
	
	public void setTextView(TextView which)
	{
	}	

			

	/**
	 * Starts a fresh engine game with the current rules and draw setting, then clears selection,
	 * hint and jump state and centres the D-pad selector.
	 */
	public void setUpNewGame()
	{

		// The elapsed time is truncated to int to serve as the seed.
		eng_initNewGame((int)SystemClock.elapsedRealtime(), m_rules, m_allowDraw); //time based seed, game rules and draw setting
		m_hintSquare1 = -1;
		m_hintSquare2 = -1;				
		mHighlightedID = -1;
		m_animateJumpsDone = 0;
		mPieceSelected = false;
		
		m_selectorX = 4;
		m_selectorY = 4;	
		
		mTimeIntoMove = 0;
		
	}
	


	
	/**
	 * playerType picks the sides: -1 both CPU (a demo), 0 a human as side 0 against the CPU, 1 the
	 * reverse, 3 a multiplayer game between two humans who have yet to join, and any other value
	 * two humans on one device. A new game is started at the end.
	 */
	public void setUpNewMatch(int playerType, int AIStrength, int AIStyle, int rules)
	{
		if (playerType == -1)
		{
			m_playerType[0] = PLAYER_CPU;
			m_playerType[1] = PLAYER_CPU;
		}
		else
		if (playerType == 0)
		{
			m_playerType[0] = PLAYER_HUMAN;
			m_playerType[1] = PLAYER_CPU;					
		}
		else
		if (playerType == 1)
		{
			m_playerType[0] = PLAYER_CPU;
			m_playerType[1] = PLAYER_HUMAN;					
		}
		else
		if (playerType == 3) //multiplayer
		{
			m_playerType[0] = PLAYER_HUMAN;
			m_playerType[1] = PLAYER_HUMAN;
			m_multiplayerOrder[0] = 0;
			m_multiplayerOrder[1] = 1;
			m_multiplayerReady[0] = 0;
			m_multiplayerReady[1] = 0;
		}
		else
		{
			m_playerType[0] = PLAYER_HUMAN;
			m_playerType[1] = PLAYER_HUMAN;
		}

		// Outside multiplayer both order entries are 2, which isMultiplayerGame reads as not
		// multiplayer, and both sides count as ready.
		if (playerType != 3) //not multiplayer
		{
			m_multiplayerOrder[0] = 2;
			m_multiplayerOrder[1] = 2;	
			m_multiplayerReady[0] = 1;
			m_multiplayerReady[1] = 1;	
		}
		
		mMultiplayerMatchOver = 0;		
		
		m_AIStrength = AIStrength;
		m_AIStyle = AIStyle;
		m_rules = rules;

		setUpNewGame();		

						
	}


	
	public void unlockBoard()
	{
		m_boardLocked = false;
	}

	public void lockBoard()
	{
		m_boardLocked = true;
	}	
	
	public boolean isBoardLocked()
	{
		return m_boardLocked;
	}	

	/**
	 * A multiplayer end state set by the activity outranks the engine.
	 */
	@Override
	public boolean isGameOver()
	{
		if (isMultiplayerGame())
		{
			if (mMultiplayerMatchOver > 0)
				return true;
		}
		
		int result = eng_testGameState();
		if (result != EGameContinues)
			return true; //engine game over
		
		return false;
	}
	
	public boolean isMatchOver()
	{
		return isGameOver();
	}

	
	public boolean isHumanPlayer(int whichPlayer)
	{
		if (m_playerType[whichPlayer] != PLAYER_CPU)
			return true;
		
		return false;
	}
	
	public boolean isHumanPieceMove()
	{
		if ((!isGameOver()) && (!isAIMove()))
			return true;
		
		return false;
	}	
	

	
	/**
	 * Clears selection and jump state after a hint, redraws and hands focus back to the board.
	 */
	public void resetAfterHint()
	{
		m_animateJumpsDone = 0;
		mHighlightedID = -1;
		mPieceSelected = false;
		
		refreshBoardState(false);
		
		resetDpadSelection();
	}
	
	/**
	 * Demo games never take focus.
	 */
	public void resetDpadSelection()
	{
		if (isDemo())
			return;
		
		setFocusable(true);
		requestFocus();
	}



	public boolean isBoardInactive()
	{
		return m_inactiveBoard;
	}
	
	/**
	 * PLAYER_HUMAN is 0 and PLAYER_CPU 1, so a sum of 1 means exactly one CPU side, while
	 * isTwoPlayerGame tests for a sum of 0.
	 */
	public boolean isSinglePlayerGame()
	{
		if (m_playerType[0] + m_playerType[1] == 1)
			return true;
		
		return false;
	}	

	public boolean isDemo()
	{
		if ((m_playerType[0] == PLAYER_CPU) && (m_playerType[1] == PLAYER_CPU))
			return true;
		
		return false;
	}
	
	public boolean isTwoPlayerGame()
	{
		if (m_playerType[0] + m_playerType[1] == 0)
			return true;
		
		return false;
	}
	
	/**
	 * Order entries are 2,2 outside multiplayer and 0,1 within it, so a sum of 4 marks a game that
	 * is not multiplayer.
	 */
	public boolean isMultiplayerGame()
	{
		if (m_multiplayerOrder[0] + m_multiplayerOrder[1] == 4)
			return false;
		
		return true;
	}	
	
	/**
	 * Reads the move just before the current history position, overwriting m_animateMoveInfo; a
	 * from square of KResign marks a resignation.
	 */
	public boolean getLastMoveWasResign()
	{
		int prevMove = eng_getCurrentMoveInHistory() - 1;		
		if (prevMove < 0)
			return false;			
		
		m_animateMoveInfo = eng_getMoveFromHistory(prevMove);

		if (m_animateMoveInfo[0] == KResign)
			return true; //loser resigned
		
		return false;
	}	
	
	/**
	 * Encodes the whole history as text: for each move the from square, to square and capture
	 * count, then each captured square, every value shifted by 35 into one char, with '!' ending
	 * the move. A simple step from 9 to 13 gives chars 44, 48 and 35 then '!'. Since '!' is 33 it
	 * cannot clash with any value of 0 or more. An empty history gives "0", which
	 * loadMultiplayerMatchFromString reads as an empty game because its length is 1.
	 */
	public String getMultiplayerMatchString()
	{
		String storeSave = "";
		/**
		 *
		 aData[ 0 ] -        From
		 aData[ 1 ] -        To
		 aData[ 2 ] -        Jumps

		 subsequent data is captured pieces
		 aData[ 5 + ( 's' * 3 ) ] - piece square
		 */
		
		int totalMoves = eng_getTotalMovesInHistory();
		if (totalMoves == 0)
			return "0";
		
		for (int sub0 = 0; sub0 < totalMoves; sub0++)
		{
			mMoveData = eng_getMoveFromHistory(sub0);
			
			storeSave += (char)(mMoveData[0] + 35);
			storeSave += (char)(mMoveData[1] + 35);
			storeSave += (char)(mMoveData[2] + 35);
			
			for (int sub1 = 0; sub1 < mMoveData[2]; sub1++)
			{
				storeSave += (char)(mMoveData[5 + (sub1 * 3)] + 35); //ID captured
			}
			
			storeSave += "!"; //use this for end of move
		}		
		
		return storeSave;
	}


	
	/**
	 * Rebuilds a game by replaying the encoded moves through the engine from a new game; null or a
	 * string of at most one char gives an empty game and true. Characters after the last '!' are
	 * ignored, and a move the engine rejects returns false with the engine left at the moves
	 * replayed so far.
	 */
	public boolean loadMultiplayerMatchFromString(String matchString)
	{
		setUpNewGame();
		
		if (matchString == null)
			return true;		
		
		if (matchString.length() <= 1)
			return true;		
		
		m_animateMoveInfo = new int[35];
		
		int sub0 = matchString.indexOf('!', 0);
		
		int offset = 0;
		
		while (sub0 != -1)
		{
			if (sub0 - offset < 3)
				return false;
			
			m_animateMoveInfo[0] = matchString.charAt(offset + 0) - 35;
			m_animateMoveInfo[1] = matchString.charAt(offset + 1) - 35;
			m_animateMoveInfo[2] = matchString.charAt(offset + 2) - 35;
			
			int jumps = m_animateMoveInfo[2];
			// A segment must hold its stated captures before the '!', and at most (35 - 3) / 3 =
			// 10 captures are accepted to fit the 35-entry array.
			if ((jumps < 0) || (jumps > (m_animateMoveInfo.length - 3) / 3) || (offset + 3 + jumps > sub0))
				return false;
			
			for (int sub1 = 0; sub1 < m_animateMoveInfo[2]; sub1++)
			{
				m_animateMoveInfo[5 + (sub1 * 3)] = matchString.charAt(offset + 3 + sub1) - 35; //ID captured
			}
			
			if (!eng_playUserMove(m_animateMoveInfo))
			{
				return false;
			}
			
			offset = sub0 + 1;
			sub0 = matchString.indexOf('!', offset);
		}		
		
		return true;		
	}	
	
	/**
	 * Maps the end state to a winner index: 0 for home wins, 1 for opponent wins, 2 for draws and
	 * cancelled or expired multiplayer games, and -1 while play continues or for declined or
	 * expired invites.
	 */
	public int getWinner()
	{
		int winnerID = -1;
		switch (getGameOverState())
		{
		case EGameDraw: 
		case EGame_Cancelled_Multiplayer:
		case EGameExpired_Multiplayer:
		{
			winnerID = 2;			
			break;				
		}
		
		case EGameHomeWin:
		case EGameHomeWinOnResign:
		case EGameHomeWin_Cancelled_Multiplayer:
		{
			winnerID = 0;
			break;
		}
		
		case EGameOppWin:
		case EGameOppWinOnResign:
		case EGameOppWin_Cancelled_Multiplayer:
		{
			winnerID = 1;			
			break;
		}
		}
		
		return winnerID;
	}
	
	/**
	 * Game over while the board still takes taps; a tap then posts MESSAGE_CHECKERS_FINISH_GAME in
	 * selectPieceFromPointer.
	 */
	public boolean inGameOverPausedState()
	{
		return (isGameOver()) && (!m_boardLocked) && (!m_inactiveBoard) && (!isDemo()); 
	}

	
	public int getGameOverState()
	{
		if (isMultiplayerGame())
		{
			if (mMultiplayerMatchOver > 0)
				return mMultiplayerMatchOver;
		}
		
		return eng_testGameState();
	}	

	
	
	public void updateScoresAndStats()
	{
		if (isGameOver())
		{
		}			
	}
	
	

	public void setMultiplayerMatchOverState(int forWhat)
	{
		mMultiplayerMatchOver = forWhat;
	}
	
	/**
	 * Saving, like multiplayer interruption, needs only viewAccessMode 0; ordinary interruption
	 * also needs the board unlocked.
	 */
	public boolean IsGameSavableNow()
	{				
		if (viewAccessMode == 0)
			return true;
		
		return false; 
	}	
	
	public boolean IsGameInterruptibleNow()
	{				
		if (viewAccessMode == 0)
		{
			if (!isBoardLocked())
				return true;
		}
		
		return false; 
	}	
	
	public boolean IsGameInterruptibleNow_Multiplayer()
	{				
		if (viewAccessMode == 0)
			return true;
				
		return false; 
	}	

	

	/**
	 * Resigns for the human side to move by playing the first legal move whose from square is
	 * KResign, then returns. Nothing happens on an AI turn or once the game is over.
	 */
	public void playUserResignMove()
	{
		if (isHumanPieceMove())
		{
			int legalCount = eng_generateLegalMoves();
			
			for (int sub0 = 0; sub0 < legalCount; sub0++)
			{
				int[] moveData = eng_getMoveData(sub0);
				m_animateMoveInfo = moveData;

				if (moveData[0] == KResign)
				{
					if (eng_playUserMove(moveData))
					{
						mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHECKERS_MOVE_PLAYED));
						
						if (isGameOver())
						{
							updateScoresAndStats();
							mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_CHECKERS_GAME_OVER), 200);
							refreshBoardState(false);
						}						
					}
					
					
					return;
				}
			}
		}
	}

	
	/**
	 * Writes one version byte, ten big-endian ints (player types, AI strength and style, rules,
	 * multiplayer order, ready flags and match-over state), the move count, then the move buffer,
	 * and returns false on an I/O error. The count is the current history position, so moves past
	 * a position the engine was jumped back to are not saved.
	 */
	public boolean SaveCurrentGame(OutputStream matchFileWrite)
	{
		try
		{
			matchFileWrite.write(SAVE_VERSION_NUMBER_GAME);	

			
			matchFileWrite.write(intToByteArray(m_playerType[0]));
			matchFileWrite.write(intToByteArray(m_playerType[1]));
			matchFileWrite.write(intToByteArray(m_AIStrength));
			matchFileWrite.write(intToByteArray(m_AIStyle));
			matchFileWrite.write(intToByteArray(m_rules));
			matchFileWrite.write(intToByteArray(m_multiplayerOrder[0]));
			matchFileWrite.write(intToByteArray(m_multiplayerOrder[1]));		
			matchFileWrite.write(intToByteArray(m_multiplayerReady[0]));
			matchFileWrite.write(intToByteArray(m_multiplayerReady[1]));		
			matchFileWrite.write(intToByteArray(mMultiplayerMatchOver));
			
			int totalMoves = eng_getCurrentMoveInHistory();
			
			matchFileWrite.write(intToByteArray(totalMoves));
			
			// Each move fills an 11-byte record at sub0 * 11: from, to, capture count, then the
			// captured squares.
			for (int sub0 = 0; sub0 < totalMoves; sub0++)
			{
				int[] moveData = eng_getMoveFromHistory(sub0);	
				mMoveData = moveData; //alias to make code simpler
				mMoveHistory[(sub0 * 11) + 0] = (byte)mMoveData[0];
				mMoveHistory[(sub0 * 11) + 1] = (byte)mMoveData[1];
				mMoveHistory[(sub0 * 11) + 2] = (byte)mMoveData[2];
				for (int sub1 = 0; sub1 < mMoveData[2]; sub1++)
				{
					mMoveHistory[(sub0 * 11) + 3 + sub1] = (byte)mMoveData[5 + (sub1 * 3)]; //ID captured
				}
			}
			
			// The whole 44000-byte buffer is written, not only the used records, which is the size
			// RestoreSavedGame reads back.
			if (eng_getCurrentMoveInHistory() > 0)
				matchFileWrite.write(mMoveHistory);
			
		} catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	}	
	
	/**
	 * Reads the layout written by SaveCurrentGame and replays the moves into a new engine game. A
	 * version above SAVE_VERSION_NUMBER_GAME is refused; player types outside 0 and 1, a move
	 * count above the buffer's capacity, or a move the engine rejects during replay also return
	 * false.
	 */
	public boolean RestoreSavedGame(InputStream matchFileRead)
	{
		byte[] byteBuffer = new byte[4]; //32bit int reader
		byte[] versionBuffer = new byte[1]; //version		
	
		try
		{
			matchFileRead.read(versionBuffer);
			
			if (versionBuffer[0] > SAVE_VERSION_NUMBER_GAME)
			{
				return false;
			}			
			
			matchFileRead.read(byteBuffer);	
			m_playerType[0] = byteArrayToInt(byteBuffer);
			
			matchFileRead.read(byteBuffer);	
			m_playerType[1] = byteArrayToInt(byteBuffer);

			
			matchFileRead.read(byteBuffer);	
			m_AIStrength = byteArrayToInt(byteBuffer);
			
			matchFileRead.read(byteBuffer);	
			m_AIStyle = byteArrayToInt(byteBuffer);	
			
			matchFileRead.read(byteBuffer);	
			m_rules = byteArrayToInt(byteBuffer);
			
			// Version 3 and later store the multiplayer fields; older saves leave them at their
			// current values.
			if (versionBuffer[0] > 2)
			{
				matchFileRead.read(byteBuffer);	
				m_multiplayerOrder[0] = byteArrayToInt(byteBuffer);
				
				matchFileRead.read(byteBuffer);	
				m_multiplayerOrder[1] = byteArrayToInt(byteBuffer);
				
				matchFileRead.read(byteBuffer);	
				m_multiplayerReady[0] = byteArrayToInt(byteBuffer);
				
				matchFileRead.read(byteBuffer);	
				m_multiplayerReady[1] = byteArrayToInt(byteBuffer);
				
				matchFileRead.read(byteBuffer);	
				mMultiplayerMatchOver = byteArrayToInt(byteBuffer);
			}
			
			int totalMoves;
			
			matchFileRead.read(byteBuffer);	
			totalMoves = byteArrayToInt(byteBuffer);				

			
			// mMoveHistory.length / 11 is 4000 records.
			if ((m_playerType[0] < 0) || (m_playerType[1] < 0) || (m_playerType[0] > 1) || (m_playerType[1] > 1) ||
					(totalMoves < 0) || (totalMoves > mMoveHistory.length / 11))
				return false;
			
			if (totalMoves > 0)
				matchFileRead.read(mMoveHistory);			
			
			// The new game starts only after the header has been checked, so it uses the rules
			// just read.
			setUpNewGame();
			
			for (int sub0 = 0; sub0 < totalMoves; sub0++)
			{
				mMoveData[0] = mMoveHistory[(sub0 * 11) + 0];
				mMoveData[1] = mMoveHistory[(sub0 * 11) + 1];
				mMoveData[2] = mMoveHistory[(sub0 * 11) + 2];
				for (int sub1 = 0; sub1 < mMoveData[2]; sub1++)
				{
					mMoveData[5 + (sub1 * 3)] = mMoveHistory[(sub0 * 11) + 3 + sub1]; //ID captured
				}
				
				//play move again
				if (!eng_playUserMove(mMoveData))
					return false;
			}
			
			mPieceSelected = false;
			
		} catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	}	
	
	/**
	 * Rebinds the captured-piece and info views and redefines the grid for the chosen orientation
	 * without touching the engine game; with isOldVersionOrNull those views are dropped, so
	 * refreshBoardState skips the panels. reposition recomputes square positions from the current
	 * control size and redraws.
	 */
	public boolean reInitViewMidGame(ImageView[] m_takenArray1_v, ImageView[] m_takenArray2_v, LinearLayout info1, LinearLayout info2,
			boolean invertBoard, boolean reposition, boolean isOldVersionOrNull)
	{
		if (isOldVersionOrNull)
		{
			m_takenArray1 = null;
			m_takenArray2 = null;
			m_info1 = null;
			m_info2 = null;
		}
		else
		{		
			m_takenArray1 = m_takenArray1_v;
			m_takenArray2 = m_takenArray2_v;
			m_info1 = info1;
			m_info2 = info2;
		}
		
		short[][] defToUse = basicBoardIDs;
		if (invertBoard)
			defToUse = basicBoardIDs_Flip;
		
	
		defineGrid(defToUse, basicBoardEstateX, basicBoardEstateY);		
		
		if (reposition)
		{
			refreshGridPositions(mControlWidth, mControlHeight);
			refreshBoardState(false);
		}
		return true;
	}
	
	/**
	 * Has to run before any engine call: it loads the native library, allocates the 44000-byte
	 * save buffer, stores the views and display options, defines the grid and starts a default
	 * match of a human as side 0 against the CPU at strength 30 with style 0 and rules 0. The
	 * board is left locked until unlockBoard is called.
	 */
	public boolean initView(Handler g_mActivityHandler, Button menuButton_in, ImageButton endGameButton, ImageButton undoButton_in, ImageView thinkingAnim,
			ImageView[] takenArray1, ImageView[] takenArray2, 
			TextView opening1_in, LinearLayout info1, LinearLayout info2, Button g_endMoveButton_in, 
			boolean showOpenings, boolean showCoords, boolean hideUndo, boolean showAids, boolean quickMoves, boolean isSmallScreen, boolean invertBoard, boolean smallScreen,
			 boolean inactiveBoard, int boardType, int pieceType, int allowDrawState_in, boolean landscape)
	{
		InitGridBaseView(g_mActivityHandler);
		
		System.loadLibrary("checkersfree-engine");
		mMoveHistory = new byte[44000];
		
		m_boardLocked = true; //always lock on startup and require call to unlock

		m_takenArray1 = takenArray1;
		m_takenArray2 = takenArray2;
		
		m_menuButton = menuButton_in;
		m_endGameButton = endGameButton;
		m_undoButton = undoButton_in;
		m_endMoveButton = g_endMoveButton_in;
		
		m_info1 = info1;
		m_info2 = info2;
		
		m_landscape = landscape;
		
		m_showAids = showAids;
		m_quickMoves = quickMoves;
		m_thinkingAnim = thinkingAnim;
		
		m_inactiveBoard = inactiveBoard;
		
		m_boardType  = boardType;
		m_pieceType = pieceType;

		m_openings = showOpenings;
		m_coords = showCoords;
		m_hideUndo = hideUndo;
		m_smallScreen = smallScreen;
		m_allowDraw = allowDrawState_in;
		
		short[][] defToUse = basicBoardIDs; 
		if (invertBoard)
			defToUse = basicBoardIDs_Flip;
		
		m_opening1 = opening1_in;			
		
		defineGrid(defToUse, basicBoardEstateX, basicBoardEstateY);
		
		mViewInitialised = true;
		
		mKeepSelectionAfterPointerPress = true;		
		mTouchBooleanOnConsume = false;

		setUpNewMatch(0, 30, 0, 0);
		
		return true;
	}	
	
	
	/**
	 * Rebuilds the board display from engine state: background, pieces, highlights, coordinates,
	 * legal-move aids, captured pieces, turn shading, the opening name and button visibility. It
	 * also refreshes m_currentLegalMoveCount, which processSquareSelection reads.
	 */
	@Override
	public void refreshBoardState(boolean hideProgress)
	{
		clearGridSquareTempData();

		// Board styles 0 to 11 each have a background; any other value draws none.
		int boardType = -1;
		if (m_boardType == 0)
			boardType = R.drawable.board;
		else
		if (m_boardType == 1)
			boardType = R.drawable.alt_board;
		else
		if (m_boardType == 2)
			boardType = R.drawable.board_03;
		else
		if (m_boardType == 3)
			boardType = R.drawable.board_04;
		else
		if (m_boardType == 4)
			boardType = R.drawable.board_05;
		else
		if (m_boardType == 5)
			boardType = R.drawable.board_06;
		else
		if (m_boardType == 6)
			boardType = R.drawable.board_07;
		else
		if (m_boardType == 7)
			boardType = R.drawable.board_08;
		else
		if (m_boardType == 8)
			boardType = R.drawable.board_09;
		else
		if (m_boardType == 9)
			boardType = R.drawable.board_10;
		else
		if (m_boardType == 10)
			boardType = R.drawable.board_11;
		else
		if (m_boardType == 11)
			boardType = R.drawable.board_12;
								
		//main board splash background
		if (boardType != -1)
			loadBackgroundImage(boardType);
			
		m_currentLegalMoveCount = eng_generateLegalMoves();
		
		mLastMoveSquare1 = -1;
		mLastMoveSquare2 = -1;
		
		int lastRec = eng_getCurrentMoveInHistory() - 1;		
		// Last-move highlights appear only with aids on or on an inactive board, and never in a
		// demo.
		if ((lastRec >= 0) && (!isDemo()) && ((m_showAids) || (m_inactiveBoard)))
		{
			int[] moveData = eng_getMoveFromHistory(lastRec);
			mLastMoveSquare1 = moveData[0];
			mLastMoveSquare2 = moveData[1];
		}
		
		
		int[] pieceImages = GetPieces();
		
		for (int sub1 = 0; sub1 < MAX_BOARD_SQUARES / 2; sub1++)
		{
			int contents = eng_getPieceOnBoard(sub1);

			if (contents != EPieceNone)
			{
				loadFloaterImage(sub1, pieceImages[contents], (short)contents, Bitmap.Config.ARGB_8888);
				if (mHighlightedID == sub1) //selected 
					loadBaseImage(sub1, R.drawable.highlight_sq_b, Bitmap.Config.ARGB_8888);
			}
			
			if (((sub1 == m_hintSquare1) || (sub1 == m_hintSquare2)) && (mHighlightedID != sub1))
				loadBaseImage(sub1, R.drawable.highlight_hint, Bitmap.Config.ARGB_8888);
			else
			if ((sub1 == mLastMoveSquare1) || (sub1 == mLastMoveSquare2))
				loadBaseImage(sub1, R.drawable.highlight_last_move, Bitmap.Config.ARGB_8888);
			
			// Coordinates overlay each playable square when enabled, except in a demo.
			if ((m_coords) && (!isDemo()))
				loadOverlayImage(sub1, coords[31 - sub1], Bitmap.Config.ARGB_4444);
		}	
		
		// Aids for the selected piece: simple moves are marked only while no capture has been
		// made, and for each jump that agrees with the captures so far the next landing square is
		// marked and an arrow drawn on the piece to be taken.
		if ((m_showAids) && (!isDemo()) && (!isAIMove()) && (mHighlightedID != -1))
		{
			for (int sub1 = 0; sub1 < m_currentLegalMoveCount; sub1++)
			{
				mMoveData = eng_getMoveData(sub1);

				if (mMoveData[0] == mHighlightedID) //moved piece
				{
					if ((mMoveData[2] == 0) && (mMoveData[0] == m_currentMidPointSquare))
					{
						loadFloaterImage(mMoveData[1], R.drawable.highlight_legal_move, (short)-1, Bitmap.Config.ARGB_8888);
						continue;
					}
					
					boolean jumpOk = false;
					if (mMoveData[2] > m_animateJumpsDone) //still jumps left from logged move
					{
						jumpOk = true;
						for (int sub2 = 0; sub2 < m_animateJumpsDone; sub2++)
						{
							if (mMoveData[5 + (sub2 * 3)] != m_jumpMoves[sub2])
							{
								jumpOk = false; //jumps so far differ from this move
								break;
							}
						}
					}
					if (jumpOk)
					{
						loadFloaterImage(GetLandingSquareID(m_currentMidPointSquare, mMoveData[5 + (m_animateJumpsDone * 3)]), R.drawable.highlight_legal_move, (short)-1, Bitmap.Config.ARGB_8888);
						//show jump direction arrow
						loadExtraImage(mMoveData[5 + (m_animateJumpsDone * 3)], GetArrowToDisplay(m_currentMidPointSquare, mMoveData[5 + (m_animateJumpsDone * 3)]), Bitmap.Config.ARGB_8888);
					}
				}
			}
		}		
		

		//show taken pieces and update the player info
		if ((m_takenArray1 != null) && (m_takenArray2 != null))
		{
			// Captured pieces come from slots 0 to 11 and 16 to 27 of the engine array, one range
			// per panel; negative entries are empty and filled images are packed to the front of
			// each panel.
			int[] takenPieces = eng_getTakenPieces();
			
			//clear all array positions from last update
			for (int sub0 = 0; sub0 < 12; sub0++)
			{
				if (m_takenArray1[sub0] != null)
					m_takenArray1[sub0].setImageDrawable(null);
				if (m_takenArray2[sub0] != null)
					m_takenArray2[sub0].setImageDrawable(null);
			}
			
			
			int takenArrayPosition;

			takenArrayPosition = 0;
			for (int sub0 = 0; sub0 < 12; sub0++)
			{
				if (takenPieces[sub0] >= 0)
				{
					if (m_takenArray1[takenArrayPosition] != null)
					{
						m_takenArray1[takenArrayPosition].setImageResource(pieceImages[takenPieces[sub0]]);
						takenArrayPosition++;
					}
				}
			}

			
			takenArrayPosition = 0;
			for (int sub0 = 16; sub0 < 28; sub0++)
			{
				if (takenPieces[sub0] >= 0)
				{
					if (m_takenArray2[takenArrayPosition] != null)
					{
						m_takenArray2[takenArrayPosition].setImageResource(pieceImages[takenPieces[sub0]]);
						takenArrayPosition++;
					}
				}
			}
		}
		
		if ((m_info1 != null) && (m_info2 != null))
		{
			// The shadow goes on the panel of the side not to move: with side 0 to move, panel 1
			// is cleared and panel 2 shaded.
			if (eng_getCurrentPlayer() == 0)
			{
				m_info1.setBackgroundDrawable(null);
				if (!m_smallScreen)
				{
					if (m_landscape)
					{
						m_info2.setBackgroundResource(R.drawable.player_info_landscape_shadow);
					}
					else
						m_info2.setBackgroundResource(R.drawable.player_info_shadow);
				}
				else
				{
					m_info2.setBackgroundResource(R.drawable.player_info_lores_shadow);
				}
			}
			else
			{
				m_info2.setBackgroundDrawable(null);
				
				if (!m_smallScreen)
				{
					if (m_landscape)
					{
						m_info1.setBackgroundResource(R.drawable.player_info_landscape_shadow);
					}
					else
						m_info1.setBackgroundResource(R.drawable.player_info_shadow);
				}
				else
				{
					m_info1.setBackgroundResource(R.drawable.player_info_lores_shadow);
				}
			}
			
			// Opening names appear only under rules 0 once m_finishedAnimating is set; the engine
			// bytes are decoded as UTF-8 up to eng_getCharacterCount, and a first byte of 0 hides
			// the label.
			if ((m_openings) && (m_rules == 0) && (m_finishedAnimating))
			{
				m_opening1.setText(" ");
				
				m_opening1.setVisibility(View.VISIBLE);
				
				byte[] stringBytes = eng_getOpening();
				int byteCount = eng_getCharacterCount();
				String utf8EncodedString = null;
				if (stringBytes[0] != 0)
				{
					try 
					{
						utf8EncodedString = new String(stringBytes, 0, byteCount, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				
				if (utf8EncodedString != null)
					m_opening1.setText("Opening:\n" + utf8EncodedString);
				else
					m_opening1.setVisibility(View.INVISIBLE);
			}
			else
				m_opening1.setVisibility(View.INVISIBLE);
		}
		
		
		
		if (m_menuButton != null)
		{
			if (isGameOver())
				m_menuButton.setVisibility(View.INVISIBLE);
			else
				m_menuButton.setVisibility(View.VISIBLE);			
		}
		if (m_endGameButton != null)
		{
			if (isGameOver())
				m_endGameButton.setVisibility(View.VISIBLE);
			else
				m_endGameButton.setVisibility(View.INVISIBLE);
		}		
		if (m_undoButton != null)
		{
			boolean visi = false;
			// Undo is offered only outside multiplayer (order entries of 2), with history present,
			// in access mode 0 and unless hidden by option.
			if ((viewAccessMode == 0) && (eng_getCurrentMoveInHistory() > 0) && (!m_hideUndo) &&
					(m_multiplayerOrder[0] >= 2))
				visi = true;
			
			m_undoButton.setVisibility(visi ? View.VISIBLE : View.INVISIBLE);
			m_undoButton.setEnabled(visi);
		}
		
		if (m_endMoveButton != null)
		{
			boolean visi = false;
			// Ending a jump early is offered only under rules 1, with a piece selected and at
			// least one capture made.
			if ((mHighlightedID != -1) && (m_animateJumpsDone > 0) && (m_rules == 1))
				visi = true;
			
			m_endMoveButton.setVisibility(visi ? View.VISIBLE : View.INVISIBLE);
			m_endMoveButton.setEnabled(visi);
		}		
		
		if ((mHasFocus) && (!isGameOver()))
			loadBaseImage(gridDefinition[m_selectorY][m_selectorX].id, R.drawable.highlight_dpad_light, Bitmap.Config.ARGB_8888);
		
		invalidate();
	}	
	
	

	
	/**
	 * Home is side 0: a human on side 1 wins on an opponent win and a human on side 0 on a home
	 * win. The raw engine state is used, so multiplayer end states play no part.
	 */
	public boolean userWonVsAI()
	{
		if (isSinglePlayerGame())
		{
			int gameOverState = eng_testGameState(); //use raw engine game over state here			
			if ((m_playerType[1] == PLAYER_HUMAN) && ((gameOverState == EGameOppWin) || (gameOverState == EGameOppWinOnResign)))
				return true;
			if ((m_playerType[0] == PLAYER_HUMAN) && ((gameOverState == EGameHomeWin) || (gameOverState == EGameHomeWinOnResign)))
				return true;
		}
		return false;		
	}
	
	public boolean userLostVsAI()
	{
		if (isSinglePlayerGame())
		{
			int gameOverState = eng_testGameState(); //use raw engine game over state here			
			if ((m_playerType[0] == PLAYER_HUMAN) && ((gameOverState == EGameOppWin) || (gameOverState == EGameOppWinOnResign)))
				return true;
			if ((m_playerType[1] == PLAYER_HUMAN) && ((gameOverState == EGameHomeWin) || (gameOverState == EGameHomeWinOnResign)))
				return true;
		}
		return false;
	}
	
	public boolean userDrawVsAI()
	{
		if (isSinglePlayerGame())
		{
			int gameOverState = eng_testGameState(); //use raw engine game over state here			
			if ((gameOverState == EGameDraw))
				return true;
		}
		return false;		
	}	
	
	/**
	 * Returns the index of a side that still has to join, side 0 first; once both are ready, the
	 * order entry of the side to move.
	 */
	public int getMultiplayerTurn()
	{
		if (m_multiplayerReady[0] == 0)
			return 0; //player 1 may join
		
		if (m_multiplayerReady[1] == 0)
			return 1; //player 2 may join
		
		return m_multiplayerOrder[eng_getCurrentPlayer()];		
	}
	
	public boolean getMultiplayerBothPlayersReady()
	{
		if (m_multiplayerReady[0] + m_multiplayerReady[1] == 2)
			return true;
		else
			return false;
	}	
	
	public int getMultiplayerTurnIndex(int whichIndex)
	{
		return m_multiplayerOrder[whichIndex];
	}	
	
	public int getMultiplayerPlayerReady(int whichIndex)
	{
		return m_multiplayerReady[whichIndex];
	}	
	
	
	
	public void setMultiplayerPlayerReady(int playerIndex)
	{
		m_multiplayerReady[playerIndex] = 1;		
	}	

	
}
