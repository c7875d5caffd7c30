package uk.co.zalnovik.checkers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

/**
 * View showing the checkers board and handling input on it.
 */
public class CheckersGridView extends GridBaseView3 {

	/**
	 * 32 of these cells are playable, numbered 0 to 31.
	 */
	public static final int MAX_BOARD_SQUARES = 64;
	
	/* Messaging constants */
	public static final int MESSAGE_CHECKERS_GAME_OVER = 101;
	public static final int MESSAGE_CHECKERS_MATCH_OVER = 102;
	public static final int MESSAGE_CHECKERS_AI_MOVE_FOUND = 105;
	public static final int MESSAGE_CHECKERS_PIECE_SFX = 103;
	public static final int MESSAGE_CHECKERS_READY_FOR_ACTION = 104;
	public static final int MESSAGE_CHECKERS_SWISH_SFX = 106;

    /* Constants */
    public final static byte SAVE_VERSION_NUMBER_GAME   = 2;

	/**
	 * Values returned by eng_testGameState. Home means side 0 and Opp means side 1.
	 */
	public final static int EGameContinues          =  0;
	public final static int EGameHomeWin            =  1;
	public final static int EGameOppWin             =  2;
	public final static int EGameDraw               =  3;
	public final static int EGameHomeWinOnResign    =  4;
	public final static int EGameOppWinOnResign     =  5;

	public final static int PLAYER_HUMAN               =  0;
	public final static int PLAYER_CPU                 =  1;

    /**
     * Piece codes from eng_getPieceOnBoard; they also index the pieceImages arrays.
     */
    public final static int EBlackPawn = 0;
    public final static int EWhitePawn = 1;
    public final static int EBlackKing = 2;
    public final static int EWhiteKing = 3;

    public final static int EPieceNone = 4;

	private final static int ANIMATION_TYPE_STANDARD    = 0;
	private final static int ANIMATION_TYPE_PART_JUMP_AI= 1;
	private final static int ANIMATION_TYPE_PART_JUMP_UI= 2;
	private final static int ANIMATION_TYPE_HINT        = 3;
	private final static int ANIMATION_TYPE_PART_JUMP_HINT= 4;

	/* Piece type states */
	public static final int pieceImages_1[] = { R.drawable.piece_b, R.drawable.piece_w, R.drawable.piece_bk, R.drawable.piece_wk };
	public static final int pieceImages_2[] = { R.drawable.alt_piece_b, R.drawable.alt_piece_w, R.drawable.alt_piece_bk, R.drawable.alt_piece_wk };
	public static final int pieceImages_3[] = { R.drawable.piece_b_03, R.drawable.piece_w_03, R.drawable.piece_bk_03, R.drawable.piece_wk_03 };
	public static final int pieceImages_4[] = { R.drawable.piece_b_04, R.drawable.piece_w_04, R.drawable.piece_bk_04, R.drawable.piece_wk_04 };
	public static final int pieceImages_5[] = { R.drawable.piece_b_05, R.drawable.piece_w_05, R.drawable.piece_bk_05, R.drawable.piece_wk_05 };
	public static final int pieceImages_6[] = { R.drawable.piece_b_06, R.drawable.piece_w_06, R.drawable.piece_bk_06, R.drawable.piece_wk_06 };
	
	/* State variables */
	public int[]		   m_playerType = new int [2];
	public int         m_AIStrength;
	public int		   m_AIStyle;
	public int         m_rules;

	/* Current turn all the possible moves */
	public int   m_currentLegalMoveCount;
	
	/* Stores the currently selected piece, if any */
	public int     m_selectorX;
	public int	   m_selectorY;

	/* Animation support */
	public int[]	m_animateMoveInfo;
	public int		m_animateOriginal;
	public int		m_animateMoveTo;
	public int		m_animateMoveType;
	public int		m_animateJumpsDone;

	public boolean m_animateHintPauseDone;

	/* Selection support */
	public int[]		m_jumpMoves = new int [10];
	
	public int 	m_currentMidPointSquare;

	/* Hint support */
    public int     m_hintSquare1;
    public int     m_hintSquare2;

	/* Game pause flag */
	public boolean		m_boardLocked = true;
	private Button 	m_undoButton = null;
    private Button     m_endMoveButton = null;

	private LinearLayout 		m_info1 = null;
	private LinearLayout 		m_info2 = null;
	private TextView 		m_score1 = null, m_score2 = null;

	/* AI support */
	public boolean		m_aiThinking = false;
	public boolean		m_aiForceStop = false;
	public boolean		m_abandonSearch = false;
	private Thread		m_currentAIThread = null;
    private ImageView   m_thinkingAnim;
    private boolean     m_showAids;
    private boolean     m_quickMoves;
    private boolean     m_inactiveBoard;
	private int         m_boardType;
	public int[] mMidThinkMove;
	public int[] mMidThinkMove_Prev;
	public long mlastMidThinkUpdateTime;
	private int        m_pieceType;

	/* Timing */
	public long mStartTime = 0;
	public long mTimeIntoMove = 0;
	public long mTargetThinkingTime = 0;

	/* Utility */
	public byte[]		mMoveHistory;
	public boolean mFirstTimeRender = true;
	public int[] mTempBoard = new int [100];
	public short[] currentPositions = new short [8];
	public final short[] shifts = { 1, 11, 10, 9, -1, -11, -10, -9 };

	/* Square IDs per grid cell; -1 marks the border, other negative IDs are squares pieces can't stand on */
	public final short[][] basicBoardIDs = {
		{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ -1, -32, 0, -33, 1, -2, 2, -3, 3, -1 },
		{ -1, 4, -4, 5, -5, 6, -6, 7, -7, -1 },
		{ -1, -8, 8, -9, 9, -10, 10, -11, 11, -1 },
		{ -1, 12, -12, 13, -13, 14, -14, 15, -15, -1 },
		{ -1, -16, 16, -17, 17, -18, 18, -19, 19, -1 },
		{ -1, 20, -20, 21, -21, 22, -22, 23, -23, -1 },
		{ -1, -24, 24, -25, 25, -26, 26, -27, 27, -1 },
		{ -1, 28, -28, 29, -29, 30, -30, 31, -31, -1 },
		{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 } };

	/* Same layout rotated for a flipped board */
	public final short[][] basicBoardIDs_Flip = {
		{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ -1, -31, 31, -30, 30, -29, 29, -28, 28, -1 },
		{ -1, 27, -27, 26, -26, 25, -25, 24, -24, -1 },
		{ -1, -23, 23, -22, 22, -21, 21, -20, 20, -1 },
		{ -1, 19, -19, 18, -18, 17, -17, 16, -16, -1 },
		{ -1, -15, 15, -14, 14, -13, 13, -12, 12, -1 },
		{ -1, 11, -11, 10, -10, 9, -9, 8, -8, -1 },
		{ -1, -7, 7, -6, 6, -5, 5, -4, 4, -1 },
		{ -1, 3, -3, 2, -2, 1, -33, 0, -32, -1 },
		{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 } };

	/* Relative cell widths */
	public final short[][] basicBoardEstateX = {
		{ 12, 76, 76, 76, 76, 76, 76, 76, 76, 12 },
		{ 12, 76, 76, 76, 76, 76, 76, 76, 76, 12 },
		{ 12, 76, 76, 76, 76, 76, 76, 76, 76, 12 },
		{ 12, 76, 76, 76, 76, 76, 76, 76, 76, 12 },
		{ 12, 76, 76, 76, 76, 76, 76, 76, 76, 12 },
		{ 12, 76, 76, 76, 76, 76, 76, 76, 76, 12 },
		{ 12, 76, 76, 76, 76, 76, 76, 76, 76, 12 },
		{ 12, 76, 76, 76, 76, 76, 76, 76, 76, 12 },
		{ 12, 76, 76, 76, 76, 76, 76, 76, 76, 12 },
		{ 12, 76, 76, 76, 76, 76, 76, 76, 76, 12 } };

	/* Relative cell heights */
	public final short[][] basicBoardEstateY = {
		{ 12, 12, 12, 12, 12, 12, 12, 12, 12, 12 },
		{ 76, 76, 76, 76, 76, 76, 76, 76, 76, 76 },
		{ 76, 76, 76, 76, 76, 76, 76, 76, 76, 76 },
		{ 76, 76, 76, 76, 76, 76, 76, 76, 76, 76 },
		{ 76, 76, 76, 76, 76, 76, 76, 76, 76, 76 },
		{ 76, 76, 76, 76, 76, 76, 76, 76, 76, 76 },
		{ 76, 76, 76, 76, 76, 76, 76, 76, 76, 76 },
		{ 76, 76, 76, 76, 76, 76, 76, 76, 76, 76 },
		{ 76, 76, 76, 76, 76, 76, 76, 76, 76, 76 },
		{ 12, 12, 12, 12, 12, 12, 12, 12, 12, 12 } };

	/* Constructors */
	public CheckersGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public CheckersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/* Lock state */
	public boolean isBoardLocked(){
		return m_boardLocked;
	}
	public void unlockBoard(){
		m_boardLocked = false;
	}
	
	public int 	mLastMoveSquare1 = -1, mLastMoveSquare2 = -1;
	
	@Override
	public void cleanUpGridBaseView(){
		/* Reset animation */
		clearAllDraggingAndAnimation();
		handlerCleanUp();
		
		clearAllBitmaps();

		/* Force the AI to stop */
		if(m_currentAIThread != null){
			// The search loop polls the stop flag; the reference is dropped before interrupting so
			// this thread is no longer tracked.
			forceAIStop();
			Thread zombie = m_currentAIThread;
			m_currentAIThread = null;
			zombie.interrupt();
			m_aiThinking = false;
		}
	
		/* Clean message queue */
		if(mActivityHandler != null){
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
		}
		
		/* Drop references to the activity's handler and buttons */
		mActivityHandler = null;
		// Once the handler is null, a search that ends later posts no message.
		m_undoButton = null;
        m_endMoveButton = null;
	}
	
	
	@Override
 	public void onSizeChangedSpecific(int width, int height) {
	
		/* No focus for Inactive board */
		if(isDemo() || m_inactiveBoard) {
			this.setFocusable(false);
		}

	}
		
	/**
	 * The native library must be loaded before setUpNewMatch, whose eng_initNewGame call depends
	 * on it. The history buffer holds 4000 moves of 11 bytes. Starts a blank game with the human
	 * as side 0 at difficulty 30.
	 */
	public boolean initView(Handler aActivityHandler, Button aUndoButton, ImageView aThinkingAnim, LinearLayout aInfo1, LinearLayout aInfo2, Button aEndMoveButton,
                            boolean aShowAids, boolean aQuickMoves, boolean aShowThinking, boolean aFlippedBoard, boolean aInactiveBoard, int aBoardType, int aPieceType) {
	
		/* Setup view basics */
		InitGridBaseView(aActivityHandler);

        /* Load the native library */
        System.loadLibrary("checkers-engine");

        /* Create the move history */
        mMoveHistory = new byte [44000];
		
		/* Initialise the game controller */
		m_boardLocked = true;
		m_undoButton = aUndoButton;
        m_endMoveButton = aEndMoveButton;
		
		/* Player info boxes */
		m_info1 = aInfo1;
		m_info2 = aInfo2;
        m_showAids = aShowAids;
        m_quickMoves = aQuickMoves;
        m_thinkingAnim = aThinkingAnim;
        m_inactiveBoard = aInactiveBoard;
		m_boardType = aBoardType;
		m_pieceType = aPieceType;
			
        /* Set position data */
		defineGrid(aFlippedBoard ? basicBoardIDs_Flip : basicBoardIDs, basicBoardEstateX, basicBoardEstateY);
		
		mViewInitialised = true;
		mKeepSelectionAfterPointerPress = true;
		mTouchBooleanOnConsume = false;
		
		/* Setup a blank game */
		setUpNewMatch(0, 30, 0, 0);

		return true;
	}

	/* Can be called during gameplay to flip the input configuration
	 * 
	 */
	public boolean reInitViewMidGame(boolean aFlippedBoard, boolean aActiveSetup){
		
		/* Set position data */
		defineGrid(aFlippedBoard ? basicBoardIDs_Flip : basicBoardIDs, basicBoardEstateX, basicBoardEstateY);
		
		if(aActiveSetup){
			refreshGridPositions(mControlWidth, mControlHeight);
			refreshBoardState(false);
		}
		
		return true;
	}



	public boolean IsGameInterruptibleNow(){
		
		// Only in access mode 0 and while the board is unlocked.
		return (viewAccessMode == 0) && !isBoardLocked();
	
	}

	@Override
	public int getMaxBitmaps(){
		// One bitmap slot per cell of the 10 by 10 grid.
		return 100;
	}
	
	/**
	 * aPlayAs: -1 is CPU against CPU, 0 puts the human on side 0, 1 puts the human on side 1, and
	 * any other value gives two humans.
	 */
	public void setUpNewMatch(int aPlayAs, int aDifficulty, int aStyle, int aRules){
	
		/* Initialise variables */		
		switch(aPlayAs){
			case -1:
				m_playerType[0] = PLAYER_CPU;
				m_playerType[1] = PLAYER_CPU;
				break;

			case 0:
				m_playerType[0] = PLAYER_HUMAN;
				m_playerType[1] = PLAYER_CPU;
				break;

			case 1:
				m_playerType[1] = PLAYER_HUMAN;
				m_playerType[0] = PLAYER_CPU;
				break;

			default:
				m_playerType[0] = PLAYER_HUMAN;
				m_playerType[1] = PLAYER_HUMAN;
				break;
		}
		
		m_AIStrength = aDifficulty;
		m_AIStyle    = aStyle;
		m_rules      = aRules;
		
		setUpNewGame();
	}

	/**
	 * Seeds the engine with milliseconds since boot, cut to an int, and uses the current m_rules.
	 */
	public void setUpNewGame(){
		
		/* Initialise the game */
		eng_initNewGame((int) SystemClock.elapsedRealtime(), m_rules);
				
		/* Reset the currently selected piece/board flags */
		m_hintSquare1 = -1;
		m_hintSquare2 = -1;
        mHighlightedID = -1;

        m_animateJumpsDone = 0;
        mPieceSelected = false;
        mTimeIntoMove = 0;

				
		/* Centre the d-pad selector */
		m_selectorX = 4;
		// The selector indexes the 10 by 10 grid with its border, so board cells are 1 to 8 on
		// each axis.
		m_selectorY = 4;
		
	}
	
	public boolean lastMoveWasAHint(){
		return (m_animateMoveType == ANIMATION_TYPE_HINT);
	}

	/**
	 * Called after each animation stage. Returns true when another stage was set up: the next hop
	 * of an AI or hint jump, or the pause that ends a hint.
	 */
	@Override
	public boolean gameSpecificGetNextAnimation(){
		
		boolean aResult = false;
		
		/* Need to set get the next stage of the animation
		 * to show, if there is one.
		 */
		if(m_animateMoveType == ANIMATION_TYPE_STANDARD){
			
			/* Do nothing */
			return aResult;
			
		}
		else if(	(m_animateMoveType == ANIMATION_TYPE_PART_JUMP_AI) ||
					(m_animateMoveType == ANIMATION_TYPE_PART_JUMP_HINT)){

			
			/* For partial moves, with more jumps to come
			 * only AI moves or Hints currently get here.
			 */
	        mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHECKERS_PIECE_SFX));

			m_animateJumpsDone ++;

			// m_animateMoveInfo[2] is the jump count. Example: two jumps start as a partial jump;
			// after hop one, 1 < 2, so hop two is set up.
			if(m_animateJumpsDone < m_animateMoveInfo[2]){

				int prevMoveTo = m_animateMoveTo;
				
				/* Need to get the next landing pos */
				m_animateMoveTo = GetLandingSquareID(prevMoveTo, m_animateMoveInfo[(5 + m_animateJumpsDone * 3)]);
			
				/* Decide if this is really still part of the move, or the final one. */
				if((m_animateJumpsDone + 1 ) == m_animateMoveInfo[2]){
				
					// Before the last hop the type goes back to STANDARD, so gameSpecificMakeMove
					// applies the whole AI move once it lands. A hint becomes HINT and is never
					// applied.
					if(m_animateMoveType == ANIMATION_TYPE_PART_JUMP_AI){
						m_animateMoveType = ANIMATION_TYPE_STANDARD;
					}
					else{
						m_animateMoveType = ANIMATION_TYPE_HINT;
					}
				} 
				
				/* Get the new target square */
				GridSquareBase newDestSquare = getSquare(m_animateMoveTo );
				GridSquareBase prevLargeSquare = getSquare(prevMoveTo);
				GridSquareBase startLargeSquare = getSquare(m_animateOriginal);
			
	            /* Start where the previous hop ended, relative to the original square */
	            int horizDelta = prevLargeSquare.posX - startLargeSquare.posX;
	            // The floater stays tied to the original square, so each hop is offset from it by
	            // the distance already travelled.
	            int vertDelta = prevLargeSquare.posY - startLargeSquare.posY;

				setupAnimation(horizDelta, vertDelta,
							   newDestSquare.posX - prevLargeSquare.posX, newDestSquare.posY - prevLargeSquare.posY,
							   0.0f, 0.0f, 30, 15);
						
				/* Force an invalidate to reset the drawing profile */
				aResult = true;
				
			} 
		}
		else if(	(m_animateMoveType == ANIMATION_TYPE_HINT ) && (!m_animateHintPauseDone)){
			/* Each animation must always finish with the
			 * state set to STANDARD.
			 */
			m_animateMoveInfo[0] = -1;
			// Start square -1 is what gameSpecificMakeMove reads as no move. This alpha stage
			// keeps full opacity for a short pause before the hint ends.
			setupAnimation_Alpha(255, 255, 0, 20, 0, 20, false);
			m_animateHintPauseDone = true;
			aResult = true;
			
		}
		
		return aResult;
	}


	public void updateScoresAndStats(){
	
		/* Only queries the game state */
		isGameOver();
	
	}

	/**
	 * A STANDARD animation commits the stored move to the engine. A user hop only moves the
	 * floater, because the engine hasn't applied the partial chain yet.
	 */
	@Override
	public boolean gameSpecificMakeMove(boolean duringDrag){
		
		boolean result = false;
		
		/* Key game stats */
		boolean aMoved = false;
		int currentPlayer = eng_getCurrentPlayer();
        int[] pieceImages = GetPieces();

        /* Process the animation */
		if(m_animateMoveType == ANIMATION_TYPE_STANDARD){
		
			/* Check if this "animation" was a hint, or movement */
			if(m_animateMoveInfo[0] != -1){

				/* Apply the move */
				if (eng_playUserMove(m_animateMoveInfo)) {

					/* Reset board state */
					mHighlightedID = -1;
					m_animateJumpsDone = 0;
					mTimeIntoMove = 0;

					/* Moved! */
					aMoved = true;

					/* Reset selection trackers */
					m_hintSquare1 = -1;
					m_hintSquare2 = -1;

					/* Trigger audio if jumped */
					if(m_animateMoveInfo[2] > 0){
						mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHECKERS_PIECE_SFX));
					}

					/* See if the game is over, in which case we
				 * notify the activity.
				 */
					if (isGameOver()) {

						/* Update stats */
						updateScoresAndStats();

						/* Notify the activity */
						mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_CHECKERS_GAME_OVER), 1000);
					}

					/* Refresh the display */
					refreshBoardState(false);
				}

				result = aMoved;
			}
		}
		else if(m_animateMoveType == ANIMATION_TYPE_PART_JUMP_UI){
		
			/* For partial moves, all moves get to this point. */
			
			/* Move the animation point */
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHECKERS_PIECE_SFX));

            /* Extract it based on the animation pos */
            m_currentMidPointSquare = GetLandingSquareID(m_currentMidPointSquare, m_animateMoveInfo[(5 + ((m_animateJumpsDone - 1) * 3))]);

            /* Ghost piece*/
            int movingPiece = eng_getPieceOnBoard(m_animateOriginal);
            // The refresh redraws the piece on its start square from the engine, so it is cleared
            // there and drawn on the mid point.
            refreshBoardState(false);

            /* Move piece */
            loadFloaterImage(m_animateOriginal, -1, (short) -1, Bitmap.Config.ARGB_8888);
            loadFloaterImage(m_currentMidPointSquare, pieceImages[movingPiece], (short) currentPlayer, Bitmap.Config.ARGB_8888);
		}
	
		/* Return the move state to show if a move was made */
		return result;
	}

	public void resetDpadSelection(){
		if(!isDemo()){
			/* Reset the dpad selection position to the start, after any dragging */
			this.setFocusable(true);
			this.requestFocus();
		}

	}



    /**
     * Works on human turns only and regenerates legal moves on each tap. Returns true when the tap
     * was used: a selection, a cancel, a hop or a full move.
     */
    public boolean processSquareSelection(GridSquareBase aSelectedSquare){

        /* Now handle the behaviour */
        boolean result = false;

        /* Only do this for human move phases */
        if((aSelectedSquare != null) && isHumanPieceMove()){

            /* Get the number of moves for this position */
            m_currentLegalMoveCount = eng_generateLegalMoves();

            boolean continueAction = false;

            /* Intercept clicks on starting point to finish the move */
            if(mHighlightedID >= 0){

                /*
                 * Intercept clicks on the landing point to continue the
                 * sequence
                 */
                if(m_animateJumpsDone > 0){

                    /* You need to pick the mid point again to continue */
                    if(aSelectedSquare.id == m_currentMidPointSquare){
                        /* Do nothing - just eat this selection */
                        return true;
                    }
                }

                /* Cancel if we are earlier in the chain */
                if(mHighlightedID == aSelectedSquare.id){
                    // From the third hop on, tapping the start square no longer cancels the chain.
                    if(m_animateJumpsDone < 3 ){
                        /* Cancel any selection to allow re/de-selection */
                        mHighlightedID = -1;
                        refreshBoardState(false);

                        return true;
                    }
                }

                /* See if all moves so far match, and we are selecting the destination of a jump sequence */
                int bonusMove = 0;
                // First pass: find a chain from the selected piece whose hops so far equal
                // m_jumpMoves and whose next jumped square was tapped. That hop is then recorded
                // and counted.
                for(int loop = 0 ; loop < m_currentLegalMoveCount ; loop++){
                    m_animateMoveInfo = eng_getMoveData(loop);

                    /* Consume moves matching the start square */
                    if(m_animateMoveInfo[0] == mHighlightedID){

                        /* Matches start - what about jumps? */
                        if(m_animateMoveInfo[2] > m_animateJumpsDone){

                            boolean matchesJumps = true;

                            /* How many jumps so far match, since the selected trace may be beyond the available moves. */
                            for(int jumpLoop = 0 ; jumpLoop < m_animateJumpsDone ; jumpLoop ++ ){
                                // Index 5 + 3k of a move holds the k-th jumped square; 0 is the
                                // start, 1 the end and 2 the jump count.
                                if(m_animateMoveInfo[ 5 + jumpLoop * 3 ] != m_jumpMoves[jumpLoop]){
                                    matchesJumps = false;
                                    break;
                                }
                            }

                            if(matchesJumps){

                                // Cells without a piece get a floater type of -1 from
                                // loadFloaterImage, so an empty tapped cell may be a landing
                                // square rather than the jumped piece.
                                GridSquareBase tempSelectedSquare = aSelectedSquare;

                                /* If you jumped use the pos after the jump */
                                if(aSelectedSquare.floaterTypeID == -1){

                                    /* Which mid point does it match? */
                                    int tempJumpPos = GetLandingSquareID(aSelectedSquare.id, m_animateMoveInfo[ 5 + m_animateJumpsDone * 3 ]);

                                    /* Is this the right one? */
                                    if(tempJumpPos == m_currentMidPointSquare){
                                        // Mirroring the tapped landing cell back across the jumped
                                        // square must give the current mid point. Example: mid
                                        // point 0, jumped 5, tap on 9 mirrors back to 0, so the
                                        // tap counts as choosing square 5.
                                        tempSelectedSquare = getSquare(m_animateMoveInfo[ 5 + m_animateJumpsDone * 3 ]);
                                    }
                                }

                                /* Now test if we hit the next waypoint */
                                if(m_animateMoveInfo[ 5 + m_animateJumpsDone * 3 ] == tempSelectedSquare.id){
                                    continueAction = true;

                                    /* Create record */
                                    m_jumpMoves[m_animateJumpsDone] = tempSelectedSquare.id;

                                    /* Number of jumps to expect */
                                    m_animateJumpsDone = m_animateJumpsDone + 1;
                                    break;

                                }
                            }
                        }
                    }
                }

                // Second pass counts the chains that still agree with the hops taken. More than
                // one means the user must pick how to go on, so the hop can't be final.
                if(continueAction){

                    /* Count number of possible moves following this */
                    for(int loop = 0 ; loop < m_currentLegalMoveCount ; loop++){
                        m_animateMoveInfo = eng_getMoveData(loop);

                        /* Consume moves matching the start square */
                        if(m_animateMoveInfo[0] == mHighlightedID){

                            /* Matches start - what about jumps? */
                            if(m_animateMoveInfo[2] >= m_animateJumpsDone){

                                boolean matchesJumps = true;

                                /* How many jumps so far match, since the selected trace may be beyond the available moves. */
                                for(int jumpLoop = 0 ; jumpLoop < m_animateJumpsDone ; jumpLoop ++ ){
                                    if(m_animateMoveInfo[ 5 + jumpLoop * 3 ] != m_jumpMoves[jumpLoop]){
                                        matchesJumps = false;
                                        break;
                                    }
                                }

                                if(matchesJumps){
                                    /* This is a potential match for the current set of selected moves. */
                                    bonusMove ++;
                                }
                            }
                        }
                    }
                }

                // Third pass builds the animation. A quiet move matches on its end square; a jump
                // hop runs from the mid point to the landing beyond the square just recorded.
                for(int loop = 0 ; loop < m_currentLegalMoveCount ; loop++){
                    m_animateMoveInfo = eng_getMoveData(loop);

                    /* Consume moves matching the start square */
                    if(m_animateMoveInfo[0] == mHighlightedID){

                        /* Assume a complete move, until we decide otherwise */
                        m_animateMoveType = ANIMATION_TYPE_STANDARD;
                        boolean finalMove = true;

                        /* Assume it won't match */
                        boolean matchesPos = false;
                        int startPoint = -1, endPoint = -1;

                        if((m_animateMoveInfo[1] == aSelectedSquare.id) && (m_animateMoveInfo[2] == 0)){

                            /* Quiet moves are simple to deal with */
                            startPoint = m_animateMoveInfo[0];
                            endPoint = m_animateMoveInfo[1];
                            matchesPos = true;
                        }
                        else if(continueAction){

                            /* Matches start - what about jumps? */
                            if(m_animateMoveInfo[2] >= m_animateJumpsDone){

                                boolean matchesJumps = true;

                                /* How many jumps so far match, since the selected trace may be beyond the available moves. */
                                for(int jumpLoop = 0 ; jumpLoop < m_animateJumpsDone ; jumpLoop ++ ){
                                    if(m_animateMoveInfo[ 5 + jumpLoop * 3 ] != m_jumpMoves[jumpLoop]){
                                        matchesJumps = false;
                                        break;
                                    }
                                }

                                if(matchesJumps){
                                    /* This is a potential match for the current set of selected moves. */


                                    if(m_animateJumpsDone - 1 == 0){
                                        // On the first hop the start square is kept, since later
                                        // hops and the floater still refer to it.
                                        m_animateOriginal = mHighlightedID;
                                    }

                                    matchesPos = true;
                                    startPoint = m_currentMidPointSquare;
                                    endPoint = GetLandingSquareID(startPoint,  m_animateMoveInfo[ 5 + ((m_animateJumpsDone - 1) * 3) ]);

                                    /* If it was the last part confirm it before we exit the identify stage */
                                    if((m_animateJumpsDone < m_animateMoveInfo[2]) || (bonusMove > 1)){
                                        // The hop ends the move only if this chain has no more
                                        // jumps and no other chain still fits. Example: two chains
                                        // share the first hop, bonusMove is 2, so the move stays
                                        // open.
                                        finalMove = false;
                                    }

                                }
                            }
                        }

                        /* If this is the one, set up the animation */
                        if(matchesPos){

                            setupMoveAnim(finalMove, false, false, startPoint, endPoint);

                            /* Indicate a valid move was found */
                            return true;
                        }

                    }
                }

            }

			
			/* Handle intercepts for quick move selection if selection not confirmed. */

			int matchCount = 0;
			int lastMatch = -1;
			
			// Quick moves try moves starting on the tapped cell, then moves ending on it. Exactly
			// one match is played straight away.
			if(m_quickMoves) {

                /* Key state */
                int listMatchCount = 0;

                /* Find Matching moves */
                for(int loop = 0 ; loop < m_currentLegalMoveCount ; loop++){
                    m_animateMoveInfo = eng_getMoveData(loop);

                    /* Find matching move */
                    if(m_animateMoveInfo[0] == aSelectedSquare.id){
                        lastMatch = loop;
                        listMatchCount++;
                    }
                }

                /* If nothing found, match on the destination square instead */
                if(listMatchCount == 0){
                    for(int loop = 0 ; loop < m_currentLegalMoveCount ; loop++){
                        m_animateMoveInfo = eng_getMoveData(loop);

                        /* Find matching move */
                        if(m_animateMoveInfo[1] == aSelectedSquare.id){
                            lastMatch = loop;
                            listMatchCount++;
                        }
                    }
                }

                matchCount = listMatchCount;
            }


			
			if(matchCount == 1){
				m_animateMoveInfo = eng_getMoveData(lastMatch);
				m_animateJumpsDone = 0;
				
				if(m_animateMoveInfo[2] == 0){
					setupMoveAnim(true, true, false, m_animateMoveInfo[0], m_animateMoveInfo[1]);
				}
				else{
					m_animateOriginal = m_animateMoveInfo[0];
					m_animateMoveTo = GetLandingSquareID(m_animateMoveInfo[0], m_animateMoveInfo[5]);
					// A jump animates only its first hop; later hops follow through
					// gameSpecificGetNextAnimation.
					setupMoveAnim(m_animateMoveInfo[2] <= 1, true, false, m_animateMoveInfo[0], m_animateMoveTo);
				}
				
				/* Indicate a valid move was found */
				return true;
			}
			else{
				
				/* Try and select source if available */						
				for(int loop = 0 ; loop < m_currentLegalMoveCount ; loop++){
					// Otherwise a cell with any legal move becomes the selection, with the mid
					// point set to it, since no hop has been made yet.
					m_animateMoveInfo = eng_getMoveData(loop);

					/* Find matching move */
					if(m_animateMoveInfo[0] == aSelectedSquare.id){
						
						m_animateJumpsDone = 0;

						mHighlightedID = aSelectedSquare.id;
						m_animateOriginal = mHighlightedID;
						
						/* Default midpoint to origin, in case they don't jump */
						m_currentMidPointSquare = mHighlightedID ;
						
						refreshBoardState(false);						
						
						/* We found a move, but not a complete one. */
						return true;
					}
					
				}
			}
				
		}
		

		/* No action */
		return result;
	}
	
	
	
	@Override
	public boolean selectPieceFromPointer(short aX, short aY) {

		boolean result = false;

		/* Get our cell */
		if (!isGameOver() && !m_boardLocked && !m_inactiveBoard) {

			/* Cancel any ongoing hint thinking and carry on */
			if (isHintThinkingInProgress()) {
				abandonAISearch();
			}
			
			/* Selection is allowed, based on cursor pos */
			GridSquareBase selectedSquare = getSquareFromPointer(aX, aY);
			
			/* If a square pieces can't stand on was hit, pick a neighbouring one instead. */
			if(selectedSquare != null && (selectedSquare.id <= -1)){
				
				short adjustedX = aX;
				short adjustedY = aY;
				
				/* Factors for position we tested */
				int sizeX = selectedSquare.sizeX;
				// The tap landed on a cell pieces can't stand on. Its diagonals split it into four
				// triangles, and the point moves one cell across the edge of the triangle it is
				// in. On a checkerboard that reaches a playable cell or the border.
				int sizeY = selectedSquare.sizeY;

				/* Work out offset in the square */
				int squareX = aX - selectedSquare.posX;
				int squareY = aY - selectedSquare.posY;
				
				/* Manipulate around */
				if(squareX > (selectedSquare.sizeX / 2)){
					
					/* Before top or bottom */
					if(squareY > squareX){
						adjustedY += sizeY;
					}
					else if((selectedSquare.sizeY - squareY) > squareX){
						adjustedY -= sizeY;
					}
					else{
						adjustedX += sizeX;
					}

				}
				else{
					
					/* Before top or bottom */
					if(squareY < squareX){
						adjustedY -= sizeY;
					}
					else if((selectedSquare.sizeY - squareY) < squareX){
						adjustedY += sizeY;
					}
					else{
						adjustedX -= sizeX;
					}
				}
				
				/* Find intermediate square */
				selectedSquare = getSquareFromPointer(adjustedX, adjustedY);
				
			}
			
			/* Process */
			if(processSquareSelection(selectedSquare)){
				result = true;
			}
			else{
				// A tap that did nothing drops the selection and any hops taken so far.
				m_animateJumpsDone = 0;
				mHighlightedID = -1;
				refreshBoardState(false);
			}
		}

		return result;
	}
	
	public int[] mMoveData = new int [35];
	
	/**
	 * Ends a jump chain early, using the hops taken so far with the mid point as the end square.
	 * The End Move button allows it only when m_rules is 1.
	 */
	public void acceptMoveSoFar(){
	
		/* Get the original destination */
		mMoveData[0] = mHighlightedID;
		mMoveData[1] = m_currentMidPointSquare;
		mMoveData[2] = m_animateJumpsDone;

		for(int loop = 0 ; loop < m_animateJumpsDone ; loop ++ ){
			mMoveData[5 + loop * 3] = m_jumpMoves[loop];
		}

		/* Play this move */
		eng_playUserMove(mMoveData);
		
		/* Refresh the board */
		m_animateJumpsDone = 0;
		mHighlightedID = -1;
		refreshBoardState(false);
		
	}

	/**
	 * Picks the animation type: final moves are STANDARD or HINT; unfinished ones are
	 * PART_JUMP_HINT, PART_JUMP_AI or PART_JUMP_UI, in that order of priority.
	 */
	public void setupMoveAnim(boolean aFinalMove, boolean aAutoMove, boolean aHint, int aFrom, int aTo){

		/* Set up the animation profile */
        m_animateMoveType = ANIMATION_TYPE_STANDARD;
		
		if(aHint){
			m_animateMoveType = ANIMATION_TYPE_HINT;
		}
		
        if(!aFinalMove){
			
			if(aHint){
				m_animateMoveType = ANIMATION_TYPE_PART_JUMP_HINT;
			}
			else if(aAutoMove){
	            m_animateMoveType = ANIMATION_TYPE_PART_JUMP_AI;
			}
	        else{
	        	m_animateMoveType = ANIMATION_TYPE_PART_JUMP_UI;
	        }	        
	    }


        int MOVE_SPEED = 30;
	
		setupAnimation_Auto(aFrom, aTo, 0.0f, 0.0f, MOVE_SPEED, 15);

		boolean shortHop = true;
		int diff = aFrom-aTo;
		if(diff < 0 ) diff = -diff;

		// Only single steps get the swish. Example: 0 to 5 differs by 5, but a jump 0 to 9 differs
		// by 9 and 1 to 8 by 7.
		if(diff > 6){
			shortHop = false;
		}
		
		if(shortHop){
			/* Send this one through too */
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_CHECKERS_SWISH_SFX));
		}
	}



	@Override
	public boolean gameSpecificIsLegalDragTarget(int highlighted){
		
		// Dragging is never a legal way to move; pieces move only by taps and keys.
		return false;
	}
	
	@Override
	public int gameSpecificDragFunction(short aX, short aY){
		
		return 1;
	}
	
	@Override
	public int gameSpecificFinishDrag(short aX, short aY){
		
		return 0;
	}

	public void resetAfterHint(){

        m_animateJumpsDone = 0;
        mHighlightedID = -1;
        mPieceSelected = false;

        refreshBoardState(false);

        /* Make sure D-pad selection is reset */
		resetDpadSelection();
	}

    public void repositionGameInReview(int aToMove){

        /* Jump the engine to the given move */
        eng_jumpToGivenMove(aToMove);

        /* Update the display */
        refreshBoardState(false);

    }

    /**
     * Mid chain, only the unapplied hops are dropped. Otherwise moves are undone until a human is
     * to move or the history is empty, so against the CPU its reply and the human move both go. In
     * a demo every move is undone.
     */
    public void rewindSingleMove(boolean aFromHint){

        boolean allowUndo = ((viewAccessMode == 0) && (eng_getCurrentMoveInHistory() > 0));


        /* Only when there is a move to undo */
        if(allowUndo) {

            if (m_animateJumpsDone > 0){

                /* Cancel any jumping */
                m_animateJumpsDone = 0;
                mHighlightedID = -1;

                refreshBoardState(false);

            }
            else{

                // A hint request also clears the selection before undoing.
                if(aFromHint){
                    m_animateJumpsDone = 0;
                    mHighlightedID = -1;
                }

                /* Undo moves until it is a human's turn again */

				do{

					/* Undo */
					eng_rewindSingleMove();

					/* Update the display */
					refreshBoardState(false);

					/* State */
					mHighlightedID = -1;
					m_animateJumpsDone = 0;
					m_hintSquare1 = -1;
					m_hintSquare2 = -1;
					mPieceSelected = false;

					/* Stop search */
					m_abandonSearch = true;

					/* Reset d-pad focus */
					resetDpadSelection();

				}while(isAIMove() && (eng_getCurrentMoveInHistory() > 0));

            }
        }

    }

    /**
     * Returns the engine state unchanged, one of the EGame values.
     */
    public int getGameOverState(){
		
		int gameState = eng_testGameState();
		
    	int result = EGameContinues;

    	if (gameState != EGameContinues) {
    		result = gameState;
    		
    	}
    	
    	return result;
    	
    }


	@Override
 	public boolean isGameOver(){
		
		boolean result = false;

        int gameState = eng_testGameState();

    	if (gameState != EGameContinues) {
    		result = true;
    	}
		
		return result;	
	}

    /* Check particulars. */
    public int getWinner(){
		
		// Returns side 0 for a home win and side 1 for an opponent win, using the PLAYER constants
		// as numbers. A draw gives 2; a live game gives -1.
		int result = -1;
		
        int gameState = eng_testGameState();

        switch(gameState){
        	
        	case EGameHomeWin:
        	case EGameHomeWinOnResign:{
             	result = PLAYER_HUMAN;
        	}break;
        	
        	case EGameOppWin:
        	case EGameOppWinOnResign:{
        		result = PLAYER_CPU;
        	}break;
        	
        	case EGameDraw:{
        		result = 2;
        	}break;

        }
    	
    	return result;	

    }
    
	/**
	 * A match is a single game, so this matches isGameOver.
	 */
	public boolean isMatchOver(){

		boolean result = false;
		
		if(isGameOver()){
			result = true;
		}

		return result;
	}
    
	public boolean isBoardInactive(){
		return m_inactiveBoard;
	}

		
	public boolean isDemo(){

		boolean result = false;
		
		// PLAYER_HUMAN and PLAYER_CPU are used here as side indexes 0 and 1.
		if ((m_playerType[PLAYER_HUMAN] == PLAYER_CPU)
				&& (m_playerType[PLAYER_CPU] == PLAYER_CPU)) {
			
			result = true;
		}
	
		return result;	
	}

	public boolean isSinglePlayerGame() {
		
		boolean result = false;
		
		// Player types add up to 1 when exactly one side is the CPU, and to 0 for two humans.
		if((m_playerType[PLAYER_HUMAN] + m_playerType[PLAYER_CPU]) == 1){
			result = true;
		}
		
		return result;	
	}

	public boolean isTwoPlayerGame() {
		
		boolean result = false;
		
		if((m_playerType[PLAYER_HUMAN] + m_playerType[PLAYER_CPU]) == 0){
			result = true;
		}
		
		return result;	
	}
	
	public boolean isHumanPlayer(int aIndex){
		
		boolean result = true;
		
		/* Use this character to determine if it was a
		 * human or AI move, for stats etc.
		 */	
		if (m_playerType[aIndex] == PLAYER_CPU) {
			result = false;
		}
			
		return result;
	}
	
	/**
	 * Always true in a demo; otherwise true when the side to move is CPU-controlled.
	 */
	public boolean isAIMove() {
		
		boolean result = true;
		
		/* Snap shot the current state */
		if (!isDemo()) {
			/* Use this character to determine if it was a
			 * human or AI move, for stats etc.
			 */
			int aPlayer = eng_getCurrentPlayer();
			
			if (m_playerType[aPlayer] != PLAYER_CPU) {
				result = false;
			}
		}	
		
		return result;
	}
	
	/* In place of isAIMove we can have isHumanMove... */	
	public boolean isHumanPieceMove(){
		
		/* If we haven't ended the game */
		return !isGameOver() && !isAIMove();

	}
	
	/**
	 * Holds only while a hint search runs on a human turn. A tap or key press in that state stops
	 * the search.
	 */
	public boolean isHintThinkingInProgress() {

		/* Is it thinking and is it a hint? */
		return (m_aiThinking && isHumanPieceMove() && (m_animateMoveType == ANIMATION_TYPE_HINT));
	}
		
	/**
	 * A finished game that is unlocked, active and not a demo is being reviewed.
	 */
	public boolean inGameOverPausedState(){
	
		boolean result = false;
		
		/* See if the game is over, but the
		 * flag that locks the board isn't set, indicating
		 * the game is being reviewed, but is finished.
		 */
		if(isGameOver() && !m_boardLocked && !m_inactiveBoard && !isDemo()){
			result = true;
		}
		
		return result;
		
	}

	
	public boolean isAIThinking(){
		return m_aiThinking;
	}
	
	public void forceAIStop(){
		m_aiForceStop = true;
	}

	public void abandonAISearch() {
		m_abandonSearch = true;

		if(m_thinkingAnim != null){
            // The thinking view's drawable must be an AnimationDrawable, or the cast fails.
            AnimationDrawable aFrameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
            if(aFrameAnimation != null){
                aFrameAnimation.stop();
                m_thinkingAnim.setVisibility(INVISIBLE);
            }
        }
	}	
	
	/* Check particulars. */
    public boolean userWonVsAI(){
		
		boolean result = false;
		
		if(isSinglePlayerGame()){
		
	        int gameState = eng_testGameState();
	        // A home win is a win for side 0 and an opponent win for side 1; the user won if that
	        // side is human.
	        if(((gameState == EGameOppWin) || (gameState == EGameOppWinOnResign)) && (m_playerType[PLAYER_CPU] == PLAYER_HUMAN)) {
	        	result = true;
	        }
	        else if(((gameState == EGameHomeWin) || (gameState == EGameHomeWinOnResign)) && (m_playerType[PLAYER_HUMAN] == PLAYER_HUMAN)) {
	        	result = true;
	        }
		}

		return result;	
    }
    
    public boolean userLostVsAI(){
    	
		boolean result = false;
		
		if(isSinglePlayerGame()){
		
	        int gameState = eng_testGameState();
	        if(((gameState == EGameHomeWin) || (gameState == EGameHomeWinOnResign)) && (m_playerType[PLAYER_CPU] == PLAYER_HUMAN)) {
	        	result = true;
	        }
	        else if(((gameState == EGameOppWin) || (gameState == EGameOppWinOnResign)) && (m_playerType[PLAYER_HUMAN] == PLAYER_HUMAN)) {
	        	result = true;
	        }
		}

		return result;	
	    
     }
    
    public boolean userDrawVsAI(){
    	
		boolean result = false;
		
		if(isSinglePlayerGame()){
		
	        int gameState = eng_testGameState();
	        if((gameState == EGameDraw)) {
	        	result = true;
	        }
		}

		return result;	    
    }

    /**
     * Searches on the CPU's turn, or on a human turn when a hint is asked for. The board markers
     * are wiped before the search starts.
     */
    public boolean findAIMove(boolean aForHint){

    	boolean result = false;

		if (isAIMove() || (!isAIMove() && aForHint)) {

			/* Wipe existing board markers */
			mHighlightedID = -1;
			m_animateJumpsDone = 0;
			m_hintSquare1 = -1;
			m_hintSquare2 = -1;
            mPieceSelected = false;
			m_animateMoveType = ANIMATION_TYPE_STANDARD;

			/* Do we need to invoke the normal one or a hint? */
			int aTempStrength = 15;
			// Hints search at a fixed strength of 15 and style 0, not at the match settings.
			int aTempStyle = 0;
			if(aForHint){
				
				/* Update back display */
				refreshBoardState(true);

				m_animateHintPauseDone = false;

				m_animateMoveType = ANIMATION_TYPE_HINT;
			}
			else{
				aTempStrength = m_AIStrength;
				aTempStyle = m_AIStyle;
			}

			/* Prevent focus of dpad selection */
			this.setFocusable(false);
			
			/* Start the thinking */
			final int strength_final = aTempStrength;
			final int style_final = aTempStyle;
			
			/* Turn on the thinking animation if appropriate */
			if((m_thinkingAnim != null) && (strength_final >= 10)){
				// The thinking animation shows only for strength 10 and up. Stopping before
				// starting makes it play again from the first frame.
				m_thinkingAnim.setVisibility(VISIBLE);

                AnimationDrawable aFrameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
                if(aFrameAnimation != null){
                    aFrameAnimation.stop();
                	aFrameAnimation.start();
                }
			}
			
            // The search runs in steps on this thread until the engine reports a move or a stop
            // flag is set. The UI learns of the result only through
            // MESSAGE_CHECKERS_AI_MOVE_FOUND.
            Thread t = new Thread() {
                @Override
                public void run() {
                	
                	/* Set search flags */
                	m_aiThinking = true;
                	m_aiForceStop = false;
                	m_abandonSearch = false;
                	
                	/* Activate search */
                    eng_generateAIMove_Start(strength_final, style_final);

                    /* Keep searching until a move is found or the search is stopped */
                    while(!eng_generateAIMove_Continue() && !m_aiForceStop && !m_abandonSearch){
                    }
                    
                    /* Notify the activity of our findings */
                	m_aiThinking = false;
                	m_aiForceStop = false;

                    Handler handler = mActivityHandler;
                    if(handler != null){

						/* If the search wasn't abandoned, notify the UI thread */
						if(!m_abandonSearch){
                            // An abandoned search posts nothing, so no stale move is played. A
                            // handler nulled by cleanup is skipped.
                            handler.sendMessage(handler.obtainMessage(MESSAGE_CHECKERS_AI_MOVE_FOUND));
                        }
                    }
					
					// Cleared on exit so the next search starts clear.
					m_abandonSearch = false;
                	
                }
            };
            
            /* Create a field to hold the thread until it finishes. */
            m_currentAIThread = t;
            
            t.start();
			
			result = true;
		}

		return result;
	}

	/**
	 * Fetches the move found by the last search with eng_getMoveData(-1). For a hint, its start
	 * and end squares become the hint markers.
	 */
	public boolean playAIMove(){

		/* Get the move the AI found */
        m_animateMoveInfo = eng_getMoveData(-1);

        /* Set up the animation profile */
		m_hintSquare1 = -1;
		m_hintSquare2 = -1;

        if(m_animateMoveType == ANIMATION_TYPE_HINT){
        	m_hintSquare1 = m_animateMoveInfo[0];
        	m_hintSquare2 = m_animateMoveInfo[1];
        }
                
		/* Turn off the thinking animation */
		if(m_thinkingAnim != null){
            AnimationDrawable aFrameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
            if(aFrameAnimation != null){
                aFrameAnimation.stop();
                m_thinkingAnim.setVisibility(INVISIBLE);
            }
        }

		// Focus was taken away when the search began; the board gets it back unless it is a demo
		// or inactive.
		if(!isDemo() && !m_inactiveBoard){
			/* Now allow auto focus for the main board again */
			this.setFocusable(true);
		}
		
		m_animateJumpsDone = 0;
		
		/* Quiet moves animate in one go, jumps hop by hop */
		if(m_animateMoveInfo[2] == 0){
	    	setupMoveAnim(true, true, (m_animateMoveType == ANIMATION_TYPE_HINT), m_animateMoveInfo[0], m_animateMoveInfo[1]);	
		}
		else{
			m_animateOriginal = m_animateMoveInfo[0];
			m_animateMoveTo = GetLandingSquareID(m_animateMoveInfo[0], m_animateMoveInfo[5]);
	    	setupMoveAnim(m_animateMoveInfo[2] <= 1, true, (m_animateMoveType == ANIMATION_TYPE_HINT), m_animateMoveInfo[0], m_animateMoveTo);
		}
		
		return true;
	}
	
	/* Returns landing square of a jump */
	public int GetLandingSquareID(int aFrom, int aJumpedPiece){
		
		/* Convert to actual grid co-ordinates */
		int xFrom = getSquare(aFrom).gridPosX;
		int yFrom = getSquare(aFrom).gridPosY;
		int xJumped = getSquare(aJumpedPiece).gridPosX;
		int yJumped = getSquare(aJumpedPiece).gridPosY;

		/* Infer landing target */
		int xTo = xJumped + (xJumped - xFrom);
		// The landing cell mirrors the start across the jumped cell. Example on the unflipped
		// layout: from 0 at column 2, row 1, over 5 at column 3, row 2, gives column 4, row 3,
		// which is square 9.
		int yTo = yJumped + (yJumped - yFrom);
	
		/* Return the target */
		if((xTo > 0) && (yTo > 0) && (xTo < 9) && (yTo < 9)){
			// Only columns and rows 1 to 8 are board cells; a landing past the edge returns -1.
			return gridDefinition[yTo][xTo].id;
		}

		return -1;
	}


	/**
	 * Picks the diagonal arrow from the start toward the jumped square; grid rows grow downward,
	 * so a positive row change means bottom.
	 */
	public int GetArrowToDisplay(int aFrom, int aJumpedPiece){
		
		/* Convert to actual grid co-ordinates */
		int xFrom = getSquare(aFrom).gridPosX;
		int yFrom = getSquare(aFrom).gridPosY;
		int xJumped = getSquare(aJumpedPiece).gridPosX;
		int yJumped = getSquare(aJumpedPiece).gridPosY;
			
		if((xJumped - xFrom) > 0){
			if((yJumped - yFrom) > 0){
				return R.drawable.arrow_br;
			}
			else{
				return R.drawable.arrow_tr;
			}
		}
		else{

			if((yJumped - yFrom) > 0){
				return R.drawable.arrow_bl;
			}
			else{
				return R.drawable.arrow_tl;
			}

		}
		
	}

	/* Converts an int to four big-endian bytes */
	public static final byte[] intToByteArray(int value) {
		// Big-endian: 258 gives 0, 0, 1, 2.
		return new byte[] {
				(byte)(value >>> 24),
				(byte)(value >>> 16),
				(byte)(value >>> 8),
				(byte)value};
	}

	/* Converts four big-endian bytes to an int */
	public final static int byteArrayToInt(byte [] b) {

		/* Build it */
	    return (b[0] << 24)
	            + ((b[1] & 0xFF) << 16)
	            + ((b[2] & 0xFF) << 8)
	            + (b[3] & 0xFF);

	}
	
	
    public boolean IsGameSavableNow(){
		
		return(viewAccessMode == 0);
		
	}

	/**
	 * Layout: a version byte, then player types, strength, style, rules and move count as 4-byte
	 * big-endian ints, then the whole 44000-byte history buffer if any moves were made.
	 */
	public boolean SaveCurrentGame(FileOutputStream aOutputStream){
		
        try {

	        /* First write the save version number */
	        aOutputStream.write(SAVE_VERSION_NUMBER_GAME);

        	/* Need to save the player info */
            aOutputStream.write(intToByteArray(m_playerType[0]));
            aOutputStream.write(intToByteArray(m_playerType[1]));
            aOutputStream.write(intToByteArray(m_AIStrength));
            aOutputStream.write(intToByteArray(m_AIStyle));
            aOutputStream.write(intToByteArray(m_rules));

            /* Total moves in history */
            int movesMade = eng_getCurrentMoveInHistory();

			/* Only the moves up to the current position are written */
            aOutputStream.write(intToByteArray(movesMade));

			/* Get each move */
            for(int loop = 0 ; loop < movesMade ; loop ++ ){

                // Each move fills an 11-byte slot: start, end, jump count, then up to 8 jumped
                // squares. Square numbers 0 to 31 fit in a signed byte.
                mMoveData = eng_getMoveFromHistory(loop);
				
				/* 11 bytes per move: from, to, jump count, then the jumped squares */
				mMoveHistory[loop * 11] = (byte) mMoveData[0];
				mMoveHistory[loop * 11 + 1] = (byte) mMoveData[1];
				mMoveHistory[loop * 11 + 2] = (byte) mMoveData[2];

				for(int jumpLoop = 0 ; jumpLoop < mMoveData[2] ; jumpLoop ++ ){
					mMoveHistory[loop * 11 + 3 + jumpLoop] = (byte) mMoveData[5 + jumpLoop * 3];
				}
				
            }
						
			// The whole buffer is written, so slots past the current move hold data left from
			// earlier saves or restores.
			if(eng_getCurrentMoveInHistory() > 0){
				aOutputStream.write(mMoveHistory);
			}
			
			/* Successful write */
			return true;
			
		} catch (IOException e) {
			e.printStackTrace();
		}

        /* Write failed */
        return false;
		
	}


    /**
     * Returns false for a newer version, out-of-range header values, a failed read or a stored
     * move the engine rejects. The game is rebuilt by replaying each move from a new game.
     */
    public boolean RestoreSavedGame(FileInputStream aInputStream){

        try {

            /* Read buffers */
            byte[] infoArray = new byte [4];

            /* Dig out the version number of the file, to see if we supports it */
            byte[] saveVersion = new byte [1];
            aInputStream.read(saveVersion);

            /* Is this a later or unknown version? */
            if(saveVersion[0] > SAVE_VERSION_NUMBER_GAME){
                // Version bytes above 2 are refused.
                assert(false);
                return false;
            }

            /* Read the player info */
            aInputStream.read(infoArray);
            m_playerType[0] = byteArrayToInt(infoArray);

            aInputStream.read(infoArray);
            m_playerType[1] = byteArrayToInt(infoArray);

            aInputStream.read(infoArray);
            m_AIStrength = byteArrayToInt(infoArray);

            aInputStream.read(infoArray);
            m_AIStyle = byteArrayToInt(infoArray);

            aInputStream.read(infoArray);
            m_rules = byteArrayToInt(infoArray);

            /* Validate read */
            aInputStream.read(infoArray);
            int totalMoves = byteArrayToInt(infoArray);

            // Rejects player types outside 0 to 1, and a move count outside 0 to the 4000 moves
            // that the 44000-byte history holds.
            if((m_playerType[0] < 0) || (m_playerType[1] < 0) || (m_playerType[0] > 1) || (m_playerType[1] > 1)  || (totalMoves < 0) || (totalMoves > mMoveHistory.length / 11)){
                return false;
            }


            if(totalMoves > 0){

                /* Load the move history */
                aInputStream.read(mMoveHistory);
            }


            // This runs after m_rules is read, so the new engine game uses the saved rules before
            // the moves are replayed.
            setUpNewGame();

            /* Apply the moves */
            for(int loop = 0 ; loop < totalMoves ; loop ++ ){

                /* Unpack the stored move */
                mMoveData[0] = mMoveHistory[loop * 11];
                mMoveData[1]  = mMoveHistory[loop * 11 + 1];
                mMoveData[2] = mMoveHistory[loop * 11 + 2];

                for(int jumpLoop = 0 ; jumpLoop < mMoveData[2] ; jumpLoop ++ ){
                    mMoveData[5 + jumpLoop * 3] = mMoveHistory[loop * 11 + 3 + jumpLoop];
                }

                /* Apply that move */
                if(!eng_playUserMove(mMoveData)){
                    /* Invalid file */
                    return false;
                }

            }


            /* Make sure it's settled */
            mPieceSelected = false;

            return true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

	/**
	 * Every key is consumed outside access mode 0. A key the board does not use goes to the base
	 * class: any key once the game is over or while the board is locked or inactive, a d-pad press
	 * at the board edge, or a centre press that does nothing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {

        boolean result = true;

		if(viewAccessMode != 0){
			return result;
		}

		if(msg.getAction() == KeyEvent.ACTION_DOWN){

            /* Keys are only handled while the game is live and the board is active */
            if(!isGameOver() && !m_boardLocked && !m_inactiveBoard){

                /* Cancel any ongoing hint thinking and carry on */
                if (isHintThinkingInProgress()) {
                    abandonAISearch();
                }

                if((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) || (keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)){

					/* Move the selector within the board */
                    if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
                        // The selector stays on board cells 1 to 8 and never enters the border.
                        if(m_selectorX > 1){
                            m_selectorX--;

                            /* Make sure it updates */
                            updateBaseImagesOnly();

							return result;
                        }
                    }
                    else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                        if(m_selectorX < 8){
                            m_selectorX++;

                            /* Make sure it updates */
                            updateBaseImagesOnly();

							return result;
                        }
                    }
                    else if(keyCode == KeyEvent.KEYCODE_DPAD_UP){
                        if(m_selectorY > 1){
                            m_selectorY--;

                            /* Make sure it updates */
                            updateBaseImagesOnly();

							return result;
                        }
                    }
                    else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
						if(m_selectorY < 8){
                            m_selectorY++;

                            /* Make sure it updates */
                            updateBaseImagesOnly();

							return result;
                        }
                    }
                }
                else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER){

                    /* Handle selection move from dpad */
                    if(processSquareSelection(gridDefinition[m_selectorY][m_selectorX])){
                        return result;
                    }

				}

                return super.onKeyDown(keyCode, msg);
            }
		}

		return super.onKeyDown(keyCode, msg);
	}
	
	public void setTextView(TextView newView){
		
	}

	
	/* Refresh after an animation, except mid-way through a user's jump sequence */
	@Override
	public void postAnimationRefreshBoardState(boolean aDuringDrag) {
	
		// After a user hop the engine still has the piece at its start; a full refresh here would
		// move it back.
		if(m_animateMoveType != ANIMATION_TYPE_PART_JUMP_UI){
			refreshBoardState(aDuringDrag);
		}
		
	}

	
	//********************************** Android Specific Stuff Below Here

	@Override
	public void postRefreshGridPositionsSpecific(int aWidth, int aHeight) {
		/* Do nothing */
	}


    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        mHasFocus = gainFocus;
        invalidate();

        if((gridDefinition != null) && (viewAccessMode == 0) && !isBoardLocked()){
            // The refresh adds or removes the d-pad highlight, but only during live, unlocked
            // play.
            refreshBoardState(false);
        }
    }

    /**
     * Redraws the cell highlights and the d-pad marker only. Piece floaters are kept, so selector
     * moves don't reload pieces.
     */
    public void updateBaseImagesOnly(){

		/* Get the number of moves for this position */
		m_currentLegalMoveCount = eng_generateLegalMoves();
	
		/* Clean out - note we are doing this instead of clearAllBitmaps to allow the Floats to persist */
		for(int loop = 0 ; loop < gridDefinition.length ; loop ++ ){
			for(int loop2 = 0 ; loop2 < gridDefinition[loop].length ; loop2 ++ ){
				// Every grid cell is cleared, border and unplayable cells included.
				loadBaseImage(gridDefinition[loop][loop2].id, -1, Bitmap.Config.ARGB_8888);
			}
		}
		
		/* Set up the board */
		for (int loop = 0; loop < 32; loop++) {
			
			int piece = eng_getPieceOnBoard(loop);
            if(piece != EPieceNone) {
				
				/* Single board highlighting */
				if(mHighlightedID == loop){
	                loadBaseImage(loop, R.drawable.highlight_sq_b, Bitmap.Config.ARGB_8888);
				}
			}
			
			/* Hint marker, unless this square is selected */
			if(((loop == m_hintSquare1) || (loop == m_hintSquare2)) && (mHighlightedID != loop)){
                loadBaseImage(loop, R.drawable.highlight_hint, Bitmap.Config.ARGB_8888);
			}
			else if((loop == mLastMoveSquare1) || (loop == mLastMoveSquare2)){
				
				/* Show last move highlight */
				loadBaseImage(loop, R.drawable.highlight_last_move, Bitmap.Config.ARGB_8888);
			}

		}
		
		/* Paint D-pad highlight if in focus */
		if(mHasFocus){
			if(!isGameOver()){
				loadBaseImage(gridDefinition[m_selectorY][m_selectorX].id, R.drawable.highlight_dpad_light, Bitmap.Config.ARGB_8888);
			}
		}

        invalidate();
    }


    public boolean playerHasLostAllPieces(){

        /* See if it's based on pieces */

		/* Set up the board */
		int p1Pieces = 0, p2Pieces = 0;
		for (int loop = 0; loop < 32; loop++) {

			int piece = eng_getPieceOnBoard(loop);
			if((piece == EBlackPawn) || (piece == EBlackKing)) {
                p1Pieces++;
            }
			else if((piece == EWhitePawn) || (piece == EWhiteKing)) {
                p2Pieces++;
            }
        }

        // True as soon as either colour, pawns and kings together, has nothing on the 32 squares.
        return (p1Pieces == 0) || (p2Pieces == 0);


    }

    
    /* Rebuild the whole board display from the engine state. */

    @Override
    public void refreshBoardState(boolean aDuringDrag){
		
		/* Clean out the temporary data */
		clearGridSquareTempData();

		/* Reset the background based on the board type */
		if(m_boardType == 0){
			loadBackgroundImage(R.drawable.board);
		}
		else if(m_boardType == 1){
			loadBackgroundImage(R.drawable.alt_board);
		}
		else if(m_boardType == 2){
			loadBackgroundImage(R.drawable.board_03);
		}
		else if(m_boardType == 3){
			loadBackgroundImage(R.drawable.board_04);
		}
		else if(m_boardType == 4){
			loadBackgroundImage(R.drawable.board_05);
		}
		else if(m_boardType == 5){
			loadBackgroundImage(R.drawable.board_06);
		}
		else if(m_boardType == 6){
			loadBackgroundImage(R.drawable.board_07);
		}

		/* Get the number of moves for this position */
		m_currentLegalMoveCount = eng_generateLegalMoves();

	
		/* Calculate last move for highlighting */
        mLastMoveSquare1 = -1;
        mLastMoveSquare2 = -1;
		int previousMoveID = eng_getCurrentMoveInHistory() - 1;

		/* Get the last move to show a highlight */
		if(previousMoveID >= 0){
			
			/* If it is a demo or aids not requested, don't show it */
			if((!isDemo()) && (m_showAids || m_inactiveBoard)){
				// The last move is marked only outside demos, and only with aids on or on an
				// inactive board.
				int[] moveData = eng_getMoveFromHistory(previousMoveID);
				
				mLastMoveSquare1 = moveData[0];
				mLastMoveSquare2 = moveData[1];	
			}
		}

		int [] pieceImages = GetPieces();

		/* Set up the board */
		for (int loop = 0; loop < 32; loop++) {
			
			int piece = eng_getPieceOnBoard(loop);
            if(piece != EPieceNone) {

				// Piece codes 0 to 3 index the piece image set; EPieceNone is skipped, since 4
				// would be out of range.
				loadFloaterImage(loop, pieceImages[piece], (short) piece, Bitmap.Config.ARGB_8888);

				/* Highlight the selected piece's square */
				if(mHighlightedID == loop){
					loadBaseImage(loop, R.drawable.highlight_sq_b, Bitmap.Config.ARGB_8888);
				}
				
			}
			
			/* Hint marker, unless this square is selected */
			if(((loop == m_hintSquare1) || (loop == m_hintSquare2)) && (mHighlightedID != loop)){
				loadBaseImage(loop, R.drawable.highlight_hint, Bitmap.Config.ARGB_8888);
			}
			else if((loop == mLastMoveSquare1) || (loop == mLastMoveSquare2)){
				
				/* Show last move highlight */
				loadBaseImage(loop, R.drawable.highlight_last_move, Bitmap.Config.ARGB_8888);
			}

		}

		/* Add highlights for potential jumps */
		if(m_showAids && !isDemo() && !isAIMove() && (mHighlightedID != -1)){
			
			for(int loop = 0 ; loop < m_currentLegalMoveCount ; loop++){
				mMoveData = eng_getMoveData(loop);
				
				if(mMoveData[0] == mHighlightedID){

					/* Quiet moves only while no jump has been started */
					if((mMoveData[2] == 0) && (mMoveData[0] == m_currentMidPointSquare)){
	                    // Quiet targets show only while no hop has been taken, that is while the
	                    // mid point is still the start square.
	                    loadFloaterImage(mMoveData[1], R.drawable.highlight_legal_move, (short)-1, Bitmap.Config.ARGB_8888);
					}
					else{
						/* If done more than 0, it will need to confirm to get the
						 * original chain.
						 */
						boolean matchesJumps = false;
						// Only chains longer than the hops taken and matching them get the next
						// landing square and an arrow over the piece to be jumped.
						if(mMoveData[2] > m_animateJumpsDone){
	
							matchesJumps = true;
															
							/* How many jumps so far match, since the selected trace may be beyond the available moves. */
							for(int jumpLoop = 0 ; jumpLoop < m_animateJumpsDone ; jumpLoop ++ ){
								if(mMoveData[ 5 + jumpLoop * 3 ] != m_jumpMoves[jumpLoop]){
									matchesJumps = false;
									break;
								}
							}
						
							if(matchesJumps){
				
								/* Highlight the landing square of the next jump */
			                    loadFloaterImage(GetLandingSquareID(m_currentMidPointSquare, mMoveData[m_animateJumpsDone * 3 + 5]), R.drawable.highlight_legal_move, (short)-1, Bitmap.Config.ARGB_8888);
			                 
			                    /* Arrow over the piece to be jumped */
			                	loadExtraImage(mMoveData[m_animateJumpsDone * 3 + 5], GetArrowToDisplay(m_currentMidPointSquare, mMoveData[m_animateJumpsDone * 3 + 5]), Bitmap.Config.ARGB_8888);
			                	
							}
						}
						
					}
				}
			}
		}
		
        /* Highlight the active player */
        if((m_info1 != null) && (m_info2 != null)){
        	
        	/* Infer from the current player */
        	if(eng_getCurrentPlayer() == 0){
        		
        		/* Highlight player */
        		m_info1.setBackgroundDrawable(null);
        		m_info2.setBackgroundResource(R.drawable.player_info_shadow_right);
        		
        	}
        	else{
        		
        		/* Highlight player */
        		m_info2.setBackgroundDrawable(null);
        		m_info1.setBackgroundResource(R.drawable.player_info_shadow_left);
        		
        	}
        	
        }

        /* Enable/disable the undo button */
        if(m_undoButton != null){
            // Undo is offered only in access mode 0 with at least one move in history.
            boolean enabled = (viewAccessMode == 0) && (eng_getCurrentMoveInHistory() > 0);
            m_undoButton.setVisibility(enabled ? VISIBLE : INVISIBLE);
            m_undoButton.setEnabled(enabled);
        }

        /* Enable/disable the end move button */
        if(m_endMoveButton != null){
            // The End Move button shows only under rules 1 and mid chain.
            boolean enabled = (mHighlightedID != -1) && (m_animateJumpsDone > 0) && (m_rules == 1);
            m_endMoveButton.setVisibility(enabled ? VISIBLE : INVISIBLE);
            m_endMoveButton.setEnabled(enabled);
        }

        /* Paint D-pad highlight if in focus */
        if(mHasFocus){
            if(!isGameOver()){
                loadBaseImage(gridDefinition[m_selectorY][m_selectorX].id, R.drawable.highlight_dpad_light, Bitmap.Config.ARGB_8888);
            }
        }

        invalidate();
    }

    /**
     * Piece types 1 to 5 pick sets 2 to 6; 0 and any other value use set 1.
     */
    public int[] GetPieces() {
        /* Piece type */
        int [] pieceImages = pieceImages_1;
        if (m_pieceType == 1) {
            pieceImages = pieceImages_2;
        }
        else if (m_pieceType == 2) {
            pieceImages = pieceImages_3;
        }
        else if (m_pieceType == 3) {
            pieceImages = pieceImages_4;
        }
        else if (m_pieceType == 4) {
            pieceImages = pieceImages_5;
        }
        else if (m_pieceType == 5) {
            pieceImages = pieceImages_6;
        }

        return pieceImages;
    }

    public native int eng_generateLegalMoves();
	/**
	 * Index 0 up to the last generated move count minus 1; -1 gives the move found by the AI
	 * search.
	 */
	public native int[] eng_getMoveData(int which);
	public native void eng_playAIMove();
	public native void eng_rewindSingleMove();

	public native int[] eng_getMoveFromHistory(int which);
	public native int eng_getCurrentPlayer();
	public native int eng_getCurrentMoveInHistory();
	public native int eng_getTotalMovesInHistory();
	public native int eng_testGameState();

	public native int eng_getPieceOnBoard(int sq);
	
	public native boolean eng_isMoveLegal(int[] moveData);
	/**
	 * Returns false for an illegal move; save replay relies on this.
	 */
	public native boolean eng_playUserMove(int[] moveData);
	public native int eng_getGameStage();
	public native boolean eng_generateAIMove_Start(int strengthLevel, int styleLevel);
	public native boolean eng_generateAIMove_Continue();
	public native boolean eng_initNewGame(int seed, int ruleType);
    public native void eng_jumpToGivenMove(int move);

}
