/*
 * Runs a checkers game as one activity that swaps whole layouts for each screen: splash, new game
 * menu, new game settings, settings, help, rules, stats, cross-promotion and gameplay.
 * changeCurrentStage_Request saves or discards the current match and, when transitions are on,
 * lets the animated layout play its dismiss animation before changeCurrentStage_Final cleans up
 * the old screen, pushes it on a bounded back stack and builds the new one. The board view reports
 * moves, sounds and game over through ActivityHandler, which calls processNextGameStage, the
 * game-over dialog and processStatsAtEndOfGame. Settings are kept in SharedPreferences, per-level
 * win, draw and loss counts go to a records file on internal and, when mounted, external storage,
 * and the match itself is written by the board view into its own file.
 */
package uk.co.zalnovik.checkers;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.heyzap.sdk.HeyzapLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import uk.co.zalnovik.aifbase.AIFBase;
import uk.co.zalnovik.checkersfree.AIF_LinearLayout;
import uk.co.zalnovik.fireballUI.ActionBarAPIWrapper;
import uk.co.zalnovik.fireballUI.HelperAPIs;
import uk.co.zalnovik.onlinepromo.HelperService;

public class CheckersActivity extends AIFBase {
	/**
	 * Name of the SharedPreferences file that onCreate reads and saveCurrentGame rewrites in full;
	 * a different name would start every user from the defaults given to the getBoolean and getInt
	 * calls in onCreate.
	 */
	private static final String			CHECKERS_PREFS_NAME = "checkers-prefs";
	
	/**
	 * Ids passed to showDialog and removeDialog. onCreateDialog switches on the id twice, once to
	 * choose the layout and once to fill text and wire buttons, so a new id needs a case in both
	 * switches or it gets a null dialog or unwired buttons.
	 */
	private static final int			CHECKERS_DIALOG_GAME_OVER = 0;
	private static final int			CHECKERS_DIALOG_RECOMMEND_WARNING = 1;
	private static final int			CHECKERS_DIALOG_SPLAT_CONFIRM = 2;
	private static final int			CHECKERS_DIALOG_RATING = 3;
	private static final int			CHECKERS_DIALOG_SPLAT_CONFIRM_STATS = 6;
	private static final int			CHECKERS_DIALOG_RESET_STATS = 7;
	private static final int			CHECKERS_DIALOG_CORRUPT_FILE = 8;
	private static final int			CHECKERS_DIALOG_VERSION_POPUP_INTRO = 19;	
	
	
	/**
	 * Message codes handled by ActivityHandler next to the codes from CheckersGridView and
	 * AIF_LinearLayout; a message whose code matches no case falls to the default branch and does
	 * nothing.
	 */
	public static final int				MESSAGE_POPUP = 900;
	public static final int				MESSAGE_SHOW_NEW_FEATURE_INTRO = 995;
	public static final int				MESSAGE_SHOW_CORRUPT_MESSAGE = 997;
	public static final int				MESSAGE_RATING_MESSAGE = 998;
	
	// The maximum stack depth of the view history that this can ever attempt to preserve
	private static final int			MAX_STACK_ENTRIES = 20;
	
	private static final String			CONFIG_URL = "http://config.example/net/config.txt";
	
	/**
	 * Screen size buckets set in onCreate from the diagonal in inches: below 3.4 is small, above
	 * 4.5 is large, anything between is medium. Large screens keep the status bar by default and
	 * get a smaller Play button text.
	 */
	private static final int			SCREEN_SIZE_SMALL = 0;
	private static final int			SCREEN_SIZE_MEDIUM = 1;
	private static final int			SCREEN_SIZE_LARGE = 2;
	
	/**
	 * Aspect buckets set in onCreate from the ratio of the two screen size entries: 1.4 or less is
	 * short, 1.6 or more is long, the rest medium. Gameplay picks main_short_paid,
	 * main_medium_paid or main_long_paid from this bucket.
	 */
	private static final int			SCREEN_ASPECT_SHORT = 0;
	private static final int			SCREEN_ASPECT_MEDIUM = 1;
	private static final int			SCREEN_ASPECT_LONG = 2;
	
	/**
	 * Indices into sfxResourceIDs and SoundManager.mLoadedSFXIDs; onCreate loads the resources in
	 * array order, so these values must match the positions in sfxResourceIDs.
	 */
	private static final int			SFX_SELECT = 0;
	private static final int			SFX_PIECEDROP = 1;
	private static final int			SFX_PIECESLIDE = 2;
	
	/**
	 * Internal-storage files. The saved game is written by the board view inside saveCurrentGame
	 * and its existence decides whether Play opens gameplay or the new game menu; the records file
	 * holds the ten levels of statistics.
	 */
	private static final String			SAVED_GAME_NAME = "checkers-savegame.save";
	private static final String			SAVED_RECORDS_NAME = "checkers-saverecords.save";
	
	/**
	 * Screen states held in mAppState and on the view stack. -1 is not a state: requests use it to
	 * mean go back, and it is the first value pushed, so popping it finishes the activity.
	 */
	private static final int			CHECKERS_STATE_SPLASH = 0;		
	private static final int			CHECKERS_STATE_CROSSPROM = 1;	
	private static final int			CHECKERS_STATE_NEWGAME = 2;	
	private static final int			CHECKERS_STATE_NEWGAME_SETTINGS = 3;	
	private static final int			CHECKERS_STATE_SETTINGS = 4;
	private static final int			CHECKERS_STATE_HELP = 5;
	private static final int			CHECKERS_STATE_HELP2 = 6;		
	private static final int			CHECKERS_STATE_GAMEPLAY = 7;
	private static final int			CHECKERS_STATE_STATS = 9;
	
	/**
	 * First byte of every records file. restoreGame leaves the counters untouched when a file's
	 * first byte is greater than this, so raising it makes older builds ignore newer files.
	 */
	public final static byte			SAVE_VERSION_NUMBER_RECORDS = 1;
	
	// Turn on the next line for AMAZON Kindle version
	private static final boolean		VERSION_FOR_AMAZON = false;
	
	// Turn on the next line for PAID version
	private static final boolean		VERSION_PAID = true;
	private static final boolean		VERSION_VANILLA = false;
	
	/**
	 * File names for the copy of the records inside the AIF_FOLDER directory on external storage.
	 * saveCurrentGame writes one of them chosen by VERSION_FOR_AMAZON; restoreGame tries that same
	 * one first and the other second.
	 */
	private static final String			GAME_FILE_FREE = "CheckersFree.stats";
	private static final String			GAME_FILE_PAID = "Checkers.stats";
	private static final String			AIF_FOLDER = "AI Factory Stats";

	public static final byte	CROSSPROM_FREQUENCY = 5;
	
	/**
	 * Sound resources loaded in this order by onCreate, so position i becomes sound index i and
	 * must line up with SFX_SELECT, SFX_PIECEDROP and SFX_PIECESLIDE.
	 */
	private static final int	sfxResourceIDs[] = {
									R.raw.select,
									R.raw.piecedrop,
									R.raw.move
								};
		
	// Keep the order of these graphics as they are accessed directly into an array
	private static final int	boardButtons[] = {
    								R.drawable.src_board1, 	
    								R.drawable.src_board2, 		
    								R.drawable.src_board3, 		
    								R.drawable.src_board4, 		
    								R.drawable.src_board5, 		
    								R.drawable.src_board6, 	
    								R.drawable.src_board7,
    							}; 		
    							
	/**
	 * Piece set thumbnails for the settings screen. mPieceSelection indexes this array and
	 * pieceImagesB, pieceImagesW, firstPlayerALT, firstPlayerW and firstPlayerB, so all six arrays
	 * must keep the same length, six, and the same set order.
	 */
	private static final int	pieceButtons[] = {
    								R.drawable.src_piece1, 		
    								R.drawable.src_piece2, 		
    								R.drawable.src_piece3, 		
    								R.drawable.src_piece4, 		
    								R.drawable.src_piece5, 		
    								R.drawable.src_piece6,
    							}; 		
    							
	/**
	 * Piece images for the gameplay info panels: an entry from this array goes into Piece1 and the
	 * matching one from pieceImagesW into Piece2, both picked by mPieceSelection.
	 */
	private static final int	pieceImagesB[] = {
    								R.drawable.piece_b, 		
    								R.drawable.alt_piece_b, 		
    								R.drawable.piece_b_03, 
    								R.drawable.piece_b_04, 
									R.drawable.piece_b_05, 
									R.drawable.piece_b_06, 
    							}; 		
    							
	private static final int	pieceImagesW[] = {
    								R.drawable.piece_w, 		
    								R.drawable.alt_piece_w, 		
    								R.drawable.piece_w_03, 
    								R.drawable.piece_w_04, 
									R.drawable.piece_w_05, 
									R.drawable.piece_w_06, 	
								};
								
	/**
	 * Images for the three Play As buttons on the new game settings screen, indexed by
	 * mPieceSelection so the buttons show the piece set the user chose.
	 */
	private static final int	firstPlayerALT[] = {
    								R.drawable.src_both, 		
    								R.drawable.src_both_alt, 		
    								R.drawable.src_both_03, 
    								R.drawable.src_both_04, 
									R.drawable.src_both_05, 
									R.drawable.src_both_06, 
    							}; 		
    							
	private static final int	firstPlayerW[] = {
    								R.drawable.src_white, 		
    								R.drawable.src_white_alt, 		
    								R.drawable.src_white_03, 
    								R.drawable.src_white_04, 
									R.drawable.src_white_05, 
									R.drawable.src_white_06, 	
								};
								
	private static final int	firstPlayerB[] = {
    								R.drawable.src_black, 		
    								R.drawable.src_black_alt, 		
    								R.drawable.src_black_03, 
    								R.drawable.src_black_04, 
									R.drawable.src_black_05, 
									R.drawable.src_black_06, 
    							}; 
    							
	private static final int	ratingMessageThresholds[] = {
									2,
									6,
									15,
									30
								};		
								
	/**
	 * AI strength for each difficulty level 0 to 9, passed to setUpNewMatch with the style of the
	 * same index. Levels 0, 1 and 2 share strength 1 and are told apart only by styleArray, so
	 * getPlayerNameID can map each strength and style pair back to exactly one level.
	 */
	private static final int	difficultyArray[] = {
									1,
									1,
									1,
									2,
									3,
									5,
									7,
									11,
									15,
									23
								};
																
	/**
	 * Style value passed beside the strength for each level; only levels 0 and 1 carry a non-zero
	 * value. Each strength and style pair across the two arrays is distinct, which getPlayerNameID
	 * needs to name the level on the board.
	 */
	private static final int	styleArray[] = {
									0x00020000,
									0x00040000,
									0,
									0,
									0,
									0,
									0,
									0,
									0,
									0
								};

	/**
	 * Cell ids of the stats table, one per level 0 to 9. The stats screen loop indexes these four
	 * arrays by level, so each must hold exactly ten ids in level order.
	 */
	private static final int	winTextViews[] = {
									R.id.WinText01,
									R.id.WinText02,
									R.id.WinText03,
									R.id.WinText04,
									R.id.WinText05,
									R.id.WinText06,
									R.id.WinText07,
									R.id.WinText08,				
									R.id.WinText09,
									R.id.WinText10
								};
								
	private static final int	drawTextViews[] = {
									R.id.DrawText01,
									R.id.DrawText02,
									R.id.DrawText03,
									R.id.DrawText04,
									R.id.DrawText05,
									R.id.DrawText06,
									R.id.DrawText07,
									R.id.DrawText08,
									R.id.DrawText09,
									R.id.DrawText10
								};
								
	private static final int	lossTextViews[] = {
									R.id.LossText01,
									R.id.LossText02,
									R.id.LossText03,
									R.id.LossText04,
									R.id.LossText05,
									R.id.LossText06,
									R.id.LossText07,
									R.id.LossText08,
									R.id.LossText09,
									R.id.LossText10
								};
								
	private static final int	winPCTTextViews[] = {
									R.id.WinPCTText01,
									R.id.WinPCTText02,
									R.id.WinPCTText03,
									R.id.WinPCTText04,
									R.id.WinPCTText05,
									R.id.WinPCTText06,
									R.id.WinPCTText07,
									R.id.WinPCTText08,
									R.id.WinPCTText09,
									R.id.WinPCTText10
								};															
								
	// Variables
	private SoundManager			mSoundManager;
	private float					mScreenDensity;
	/**
	 * mActionBarCompatible and mActionBarActive are both set by setActionBarCompatable from the
	 * Android version. When active, onCreate applies the action bar theme and menus come from menu
	 * resources instead of items built in code.
	 */
	public boolean					mActionBarCompatible = false;
	public boolean					mActionBarActive = false;	
	/**
	 * Set true every time gameplay is entered. While true, processNextGameStage and the
	 * animation-start message reshow the action bar, and onOptionsItemSelected does not hide it
	 * after a choice.
	 */
	public boolean					mActionBarAlwaysShown = false;	
	/**
	 * Index into boardButtons, stepped by the settings arrows and wrapped at both ends so it
	 * always stays within the array; persisted as boardSelection.
	 */
	private int						mBoardSelection;
	/**
	 * Index into pieceButtons and the five piece arrays, wrapped the same way as mBoardSelection;
	 * persisted as pieceSelection.
	 */
	private int						mPieceSelection;
	/**
	 * Forced captures choice; every setUpNewMatch call passes 0 when it is on and 1 when it is
	 * off.
	 */
	private boolean					mForcedCaptures;
	private boolean					mScreenTransitions;
	private boolean					mFlip2PBoard;
	private boolean					mQuickMoves;
	private boolean					mShowThinking;
	private boolean					mShowAids;
	private boolean					mNewFeatureMessageDone_ShowThinking;
	/**
	 * Sound choice remembered between runs to preset the splash check box; both the splash Play
	 * button and the settings sound check box write it.
	 */
	private boolean					mLastIntroSoundChoice;
	private boolean					mDontShowStartApp;
	/**
	 * Progress marker for the new-feature dialog. Dismissing that dialog sets it to 2, and
	 * onCreate sets 2 when the run count is still negative, which holds only on the first run.
	 */
	private int						mVersionDialogDoneUpTo;
	private boolean					mHideStatusBar;
	/**
	 * Side chosen on new game settings: PlayAsWhite gives 0, PlayAsBlack gives 1, PlayAsBoth gives
	 * 2. With one human, 2 makes each new match pick the side from the number of games already
	 * played at the level.
	 */
	private int						mPlayAs;
	/**
	 * Difficulty level 0 to 9, indexing difficultyArray, styleArray and mStatsPerLevel; the
	 * Difficulty buttons set it and it is persisted.
	 */
	private int						mDifficulty;
	/**
	 * Number of humans: EasyButton sets 1, MediumButton sets 2. With 2 every new match is set up
	 * with side value 2, and the new game settings screen disables its side and level buttons.
	 */
	private int						mHumanPlayers;
	/**
	 * Cleared on entering gameplay. While false, testLeaveGame turns a back request from gameplay
	 * into a confirmation dialog; the dialog buttons set it before they leave.
	 */
	private boolean					mBackIsAllowed;
	/**
	 * Back stack of earlier states: entries 0 to mViewStackCurrent minus 1 are valid and the last
	 * is the most recent. pushViewStack drops entries once MAX_STACK_ENTRIES is reached.
	 */
	private int						mViewStackCurrent = 0;
	private int						mViewStackContents[] = new int[MAX_STACK_ENTRIES];
	/**
	 * Ten per-level counters created in onCreate before any read; restoreGame overwrites their
	 * fields and the reset dialog replaces every entry with a fresh one.
	 */
	private StatsForLevel			mStatsPerLevel[] = new StatsForLevel[10];
	private int						mGeneralScreenSize = SCREEN_SIZE_MEDIUM;
	private int						mGeneralScreenAspect = SCREEN_ASPECT_MEDIUM;
	/**
	 * Launch count read from preferences with -2 as the default and incremented once per onCreate,
	 * so it is -1 on the very first run and 0 on the second.
	 */
	private int						mRunCount;
	/**
	 * Last known ad network value. GetAdNetwork refreshes it from the bound service and
	 * saveCurrentGame persists it, so the stored value survives runs without a service.
	 */
	private int						mAdNetwork;
	private int						mAdAttemptNumber = 0;
	/**
	 * Persisted counter that the rating dialog's Yes button raises to 100000.
	 */
	private int						mRatingMessageCounter;
	/**
	 * Selects the second argument of GetBanner in the MESSAGE_POPUP case: 0, 1 and 2 request 1, 2
	 * and 3; any other value requests nothing.
	 */
	private int						AIFNET_popup_type = 0;
	/**
	 * Target stage held while the layout plays its dismiss animation. The
	 * MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END case hands it to changeCurrentStage_Final, where -1
	 * still means go back.
	 */
	private int 					mMoveToAfterDismissLayout;
	/**
	 * Set in onCreate when the Heyzap app is found; the splash screen hides its button when this
	 * is false.
	 */
	private boolean					mHeyzapInstalled = false; 
	/**
	 * Set once the user steps the board or piece choice and persisted; the board and piece
	 * analytics events at game over are sent only when it is true.
	 */
	private boolean					mChangedBoardorPieces;
	/**
	 * Persisted count of single-player games that ended on the board; resignations and forced
	 * draws return earlier and are not counted. After ten, the board and piece events fire on each
	 * later game.
	 */
	private int						mGamesCompleted_Analytics;
	private Random 		            mRandy = new Random();
	
	// Cached resolution of the screen
	private int						mScreenSize[] = null;
	private float					mDensityScale = 1.0f;
	
	// Version name as set in the manifest file
	private String					mVersionName = null;
	
	// The board gui for the game
	private CheckersGridView					mCheckersView = null;
		
	// Message handler
	private ActivityHandler					mActivityHandler = new ActivityHandler();
	
	// The font for the whole game
	private Typeface				mChessFont = null;	
	
	// Animation interpolators
	private Interpolator			mInterp_in = null;
	/**
	 * Both interpolators stay null below Android version 7 and are passed as null to
	 * setInterpolators in that case.
	 */
	private Interpolator			mInterp_out = null;	
			
	/**
	 * -1 until onCreate enters the splash; that -1 is the first value pushed, so returning to it
	 * ends the activity.
	 */
	private int						mAppState = -1;	
	/**
	 * The state being left, recorded at the top of changeCurrentStage_Final; gameplay setup and
	 * the cross-promotion exit button branch on it.
	 */
	private int						mAppState_Previous = -1;	
	/**
	 * Set in onPause and cleared in onResume; while true, processNextGameStage starts no AI search
	 * and does not reset the d-pad selection.
	 */
	private boolean					mIsPaused = false;
	
	// Service connection for online promo
	private boolean mIsBound = false;
	/**
	 * Null until the service connects and again after disconnection or unbinding, so GetAdNetwork,
	 * GetPopupAdPercentage and the popup message check it before each use.
	 */
	private HelperService mBoundService = null;

	/**
	 * Connection shared by doBindService and doUnbindService; its callbacks only set or clear
	 * mBoundService.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {

			// The binder is cast to the service's local binder type, which works only when the
			// service runs in this process.
			mBoundService = ((HelperService.LocalBinder)service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			
			mBoundService = null;
		}
	};
	
	/**
	 * Moves play on after any change to the board. It returns at once when there is no view or the
	 * board is inactive. With the action bar active in gameplay it refreshes the menu so the items
	 * match whose turn it is. A finished game opens the game-over dialog; otherwise, unless
	 * paused, an AI turn starts the search and a human turn resets the d-pad selection.
	 */
	protected void processNextGameStage() {
		
		if (mCheckersView != null && mCheckersView.isBoardInactive() == false) {
			
			if (mAppState == CHECKERS_STATE_GAMEPLAY && mActionBarActive == true) {
				
				ActionBarAPIWrapper.invalidateOptionsMenu(mActivityContext);
				if (mActionBarAlwaysShown == true) {
					
					ActionBarAPIWrapper.showActionBar(mActivityContext, false);
				}
			}
			
			if (mCheckersView.isGameOver() == false) {
				
				// While paused nothing starts; onResume clears the flag first and calls this again
				// on the human's turn.
				if (mIsPaused == false) {
										
					if (mCheckersView.isAIMove() == true) {
						
						mCheckersView.findAIMove(false);
					} else {
						
						mCheckersView.resetDpadSelection();
					}
				}
			} else {
				
				showDialog(CHECKERS_DIALOG_GAME_OVER);
			}
		}
	}
	
	/**
	 * Analytics tracker; every call below checks it for null first, so all tracking is skipped
	 * while it is null.
	 */
	EasyTracker tracker = null;
	
	/**
	 * Adds the result of a finished single-player game to the counters of the current level;
	 * two-player games and a missing view change nothing. Callers must call it once per finished
	 * game, since each call adds a result. A forced draw or a resignation is counted from the
	 * flags alone; otherwise the board's verdict is counted, the analytics counter grows and
	 * result and setting events are sent.
	 */
	protected void processStatsAtEndOfGame(boolean aUserResigned, boolean aForcedDraw, boolean aLeavingScreen) {

		if (mCheckersView == null || mCheckersView.isSinglePlayerGame() == false) {
			
			return;
		}
		
		// Checked before resignation, so a call with both flags set counts a draw, never a loss.
		if (aForcedDraw == true) {
			
			mStatsPerLevel[mDifficulty].mDraws++;
		} else if (aUserResigned == true) {
			
			mStatsPerLevel[mDifficulty].mLosses++;
		} else {
		
			if (mCheckersView.userWonVsAI() == true) {
				mStatsPerLevel[mDifficulty].mWins++;
				
				// Post a Heyzap check-in for win milestones
				if (CheckersActivity.packageIsInstalled("com.heyzap.android", mActivityContext) == true) {
					// Sum of wins over all ten levels, used only to choose between the two
					// first-win messages.
					int allWins = 0;
					for (int j=0;j<mStatsPerLevel.length;j++) {
						allWins += mStatsPerLevel[j].mWins;
					}
					// The first win at a level posts a message, and after that only every fifth
					// win does, for example wins 5, 10 and 15; on those, the no-losses wording is
					// used while the level has no losses.
					if (mStatsPerLevel[mDifficulty].mWins == 1) {
						if (allWins > 1)
							HeyzapLib.checkin(this, "I've beaten Level "+String.valueOf(mDifficulty+1)+" in Checkers! Won "+String.valueOf(allWins)+" times now! (http://short.example/checkers) (#GAMESTUDIO)");
						else
							HeyzapLib.checkin(this, "I've beaten Level "+String.valueOf(mDifficulty+1)+" in Checkers! (http://short.example/checkers) (#GAMESTUDIO)");
					} else if (mStatsPerLevel[mDifficulty].mWins % 5 == 0) {
						if (mStatsPerLevel[mDifficulty].mLosses == 0)
							HeyzapLib.checkin(this, "I've beaten Level "+String.valueOf(mDifficulty+1)+" in Checkers "+String.valueOf(mStatsPerLevel[mDifficulty].mWins)+" times, with no losses! (http://short.example/checkers) (#GAMESTUDIO)");
						else
							HeyzapLib.checkin(this, "I've beaten Level "+String.valueOf(mDifficulty+1)+" in Checkers "+String.valueOf(mStatsPerLevel[mDifficulty].mWins)+" times! (http://short.example/checkers) (#GAMESTUDIO)");
					}
				}
			}
			else if (mCheckersView.userLostVsAI() == true)
				mStatsPerLevel[mDifficulty].mLosses++;
			else if (mCheckersView.userDrawVsAI() == true)
				mStatsPerLevel[mDifficulty].mDraws++;
		
			// Counted for every game that reaches the board's verdict, whether or not one of the
			// three verdicts matched.
			mGamesCompleted_Analytics++;
			
			if (tracker != null) {
				if (mCheckersView.userWonVsAI() == true)
					tracker.trackEvent(mVersionName +" GameOver", "Win 1p", String.valueOf(mDifficulty), mDifficulty);
				else if (mCheckersView.userLostVsAI() == true)
					tracker.trackEvent(mVersionName +" GameOver", "Loss 1p", String.valueOf(mDifficulty), mDifficulty);			
				else if (mCheckersView.userDrawVsAI() == true)
					tracker.trackEvent(mVersionName +" GameOver", "Draw 1p", String.valueOf(mDifficulty), mDifficulty);
				// The same setting events are sent after every counted game, so the tracker sees
				// the settings in use at each game's end.
				tracker.trackEvent(mVersionName +" GameOver", "Forced Captures", String.valueOf(mForcedCaptures), mForcedCaptures == true ? 1 : 0);
				tracker.trackEvent(mVersionName +" GameOver", "SFX On", String.valueOf(mSoundManager.mSfxOn), mSoundManager.mSfxOn == true ? 1 : 0);
				tracker.trackEvent(mVersionName +" GameOver", "Board", String.valueOf(mBoardSelection), mBoardSelection);
				tracker.trackEvent(mVersionName +" GameOver", "Pieces", String.valueOf(mPieceSelection), mPieceSelection);
				tracker.trackEvent(mVersionName +" GameOver", "Play As", String.valueOf(mPlayAs), mPlayAs);
				tracker.trackEvent(mVersionName +" GameOver", "Screen Transitions", String.valueOf(mScreenTransitions), mScreenTransitions == true ? 1 : 0);
				tracker.trackEvent(mVersionName +" GameOver", "Show Aids", String.valueOf(mShowAids), mShowAids == true ? 1 : 0);
				int allGames = 0;
				for (int level=0;level<mStatsPerLevel.length;level++) {
					allGames += mStatsPerLevel[level].mWins + mStatsPerLevel[level].mDraws + mStatsPerLevel[level].mLosses;
				}
				// From the tenth counted game on, these three events are sent after every game,
				// but only if the user has ever changed the board or pieces.
				if (mGamesCompleted_Analytics >= 10) {
					if (mChangedBoardorPieces == true) {
						tracker.trackEvent(mVersionName +" GameOver", "Piece and Board 10 games", String.valueOf(mPieceSelection)+"_"+String.valueOf(mBoardSelection), mPieceSelection);
						tracker.trackEvent(mVersionName +" GameOver", "Board 10 games", String.valueOf(mBoardSelection), mBoardSelection);
						tracker.trackEvent(mVersionName +" GameOver", "Pieces 10 games", String.valueOf(mPieceSelection), mPieceSelection);
					}
				}
			}
		}
	}
	
	/**
	 * Builds the dialog for a CHECKERS_DIALOG id in two passes: the first picks the themed layout,
	 * whether back may cancel it, and the font; the second fills the text and wires the buttons.
	 * Every button handler ends with removeDialog, so the next showDialog builds a fresh dialog
	 * that reflects the current game. An id with no case returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// Final copy of the id for use in the click listeners
		final int dialogID = id;		
		switch (id)
		{
		case CHECKERS_DIALOG_GAME_OVER:
			dialog = new Dialog(this, R.style.PlaqueTheme);
			dialog.setContentView(R.layout.gameoverdialog);
			// Not cancelable, so back cannot close it and the user must pick undo, play again or
			// main menu.
			dialog.setCancelable(false);
			((TextView)dialog.findViewById(R.id.Text1)).setTypeface(mChessFont, Typeface.BOLD);
			((TextView)dialog.findViewById(R.id.Text2)).setTypeface(mChessFont, Typeface.BOLD);
			((Button)dialog.findViewById(R.id.UndoLastMove)).setTypeface(mChessFont, Typeface.BOLD);
			((Button)dialog.findViewById(R.id.PlayAgain)).setTypeface(mChessFont, Typeface.BOLD);
			((Button)dialog.findViewById(R.id.MainMenu)).setTypeface(mChessFont, Typeface.BOLD);
			break;
		// The corrupt-file and recommend dialogs share the one-button layout; only the text and
		// the Continue handler set in the second switch differ.
		case CHECKERS_DIALOG_CORRUPT_FILE:
		case CHECKERS_DIALOG_RECOMMEND_WARNING:
			dialog = new Dialog(this, R.style.PlaqueTheme);
			dialog.setContentView(R.layout.promptdialog);
			dialog.setCancelable(false);
			((TextView)dialog.findViewById(R.id.Text)).setTypeface(mChessFont, Typeface.BOLD);
			((Button)dialog.findViewById(R.id.ContinueButton)).setTypeface(mChessFont, Typeface.BOLD);
			break;
		// The two yes-or-no dialogs share a layout and may be cancelled with back, which leaves
		// the game as it was.
		case CHECKERS_DIALOG_SPLAT_CONFIRM:
		case CHECKERS_DIALOG_RESET_STATS:
			dialog = new Dialog(this, R.style.PlaqueTheme);
			dialog.setContentView(R.layout.yesnodialog);
			dialog.setCancelable(true);
			((TextView)dialog.findViewById(R.id.Text)).setTypeface(mChessFont, Typeface.BOLD);
			((Button)dialog.findViewById(R.id.YesButton)).setTypeface(mChessFont, Typeface.BOLD);
			((Button)dialog.findViewById(R.id.NoButton)).setTypeface(mChessFont, Typeface.BOLD);
			break;
		case CHECKERS_DIALOG_RATING:
			dialog = new Dialog(this, R.style.PlaqueTheme);
			dialog.setContentView(R.layout.ratingdialog);
			dialog.setCancelable(true);
			((TextView)dialog.findViewById(R.id.Text)).setTypeface(mChessFont, Typeface.BOLD);
			((Button)dialog.findViewById(R.id.YesButton)).setTypeface(mChessFont, Typeface.BOLD);
			((Button)dialog.findViewById(R.id.NoButton)).setTypeface(mChessFont, Typeface.BOLD);
			break;
		case CHECKERS_DIALOG_SPLAT_CONFIRM_STATS:
			dialog = new Dialog(this, R.style.PlaqueTheme);
			dialog.setContentView(R.layout.exitgamedialog);
			dialog.setCancelable(true);
			((TextView)dialog.findViewById(R.id.Text)).setTypeface(mChessFont, Typeface.BOLD);
			// Resign and Draw are styled only when VERSION_FOR_AMAZON is false; the Abandon and
			// Cancel buttons are styled in every build.
			if (VERSION_FOR_AMAZON == false) {
				((Button)dialog.findViewById(R.id.ResignButton)).setTypeface(mChessFont, Typeface.BOLD);
				((Button)dialog.findViewById(R.id.DrawButton)).setTypeface(mChessFont, Typeface.BOLD);
			}
			((Button)dialog.findViewById(R.id.AbandonButton)).setTypeface(mChessFont, Typeface.BOLD);
			((Button)dialog.findViewById(R.id.CancelButton)).setTypeface(mChessFont, Typeface.BOLD);
			break;
		case CHECKERS_DIALOG_VERSION_POPUP_INTRO:
			dialog = new Dialog(this, R.style.PlaqueTheme);
			dialog.setContentView(R.layout.newfeaturedialog);
			dialog.setCancelable(false);
			
			((TextView)dialog.findViewById(R.id.Text)).setTypeface(mChessFont, Typeface.BOLD);
			((Button)dialog.findViewById(R.id.ContinueButton)).setTypeface(mChessFont, Typeface.BOLD);
			
			break;
		} 

		switch (id)
		{
		case CHECKERS_DIALOG_GAME_OVER:
			{
				// The opponent's wins make player 1 the winner, and every other result keeps
				// player 0. A draw is shown as a draw and each win as a win. Any other value leaves
				// the layout's own text.
				int result = mCheckersView.getGameOverState();
				int winner = 0;
				int winnerID = getPlayerNameID(0, true);
				switch(result)
				{
					default:
						break;
					case CheckersGridView.EGameOppWin:
					case CheckersGridView.EGameOppWinOnResign:
						winner = 1;
						winnerID = getPlayerNameID(1, true);
						break;
				}
				switch(result)
				{
					case CheckersGridView.EGameHomeWin:
					case CheckersGridView.EGameOppWin:
					case CheckersGridView.EGameHomeWinOnResign:
					case CheckersGridView.EGameOppWinOnResign:
						// A single-player human winner is addressed as "win", any other winner,
						// including the AI or a numbered player, as "wins".
						if (mCheckersView.isHumanPlayer(winner) == true && mCheckersView.isSinglePlayerGame() == true)
						{
							((TextView)dialog.findViewById(R.id.Text1)).setText(getString(winnerID)+ " win!");						
						}
						else
						{
							((TextView)dialog.findViewById(R.id.Text1)).setText(getString(winnerID)+ " wins!");						
						}
						// The second line gives the reason: one text when a side has lost all its
						// pieces, the other for every other win.
						if (mCheckersView.playerHasLostAllPieces() == true)
						{
							((TextView)dialog.findViewById(R.id.Text2)).setText(getString(R.string.reason_1));	
						}
						else
						{
							((TextView)dialog.findViewById(R.id.Text2)).setText(getString(R.string.reason_2));	
						}
						break;
					case CheckersGridView.EGameDraw:
						((TextView)dialog.findViewById(R.id.Text1)).setText(R.string.draw);
						((TextView)dialog.findViewById(R.id.Text2)).setText(getString(R.string.reason_3));
						break;
				}
				((Button)dialog.findViewById(R.id.MainMenu)).setOnClickListener(new View.OnClickListener() { 
						public void onClick(View v) { 
						mSoundManager.playSound(SFX_SELECT);
						if (tracker != null) {
							tracker.trackEvent(mVersionName +" DialogResponse", "DIALOG_GAME_OVER", "MainMenu", 1);
						}
						// The game is counted before leaving, since leaving deletes the saved
						// match.
						processStatsAtEndOfGame(false, false, true);
							
						mBackIsAllowed = true;
						// One entry is dropped here and the -1 request pops another. After a match
						// started from the menus the stack ends with the new game menu and its
						// settings screen, so this drops the settings screen and lands on the
						// menu.
						popViewStack();
						changeCurrentStage_Request(-1, false);
						removeDialog(dialogID);
						}
					});						
				((Button)dialog.findViewById(R.id.UndoLastMove)).setVisibility(mCheckersView.eng_getCurrentMoveInHistory() > 0 ? View.VISIBLE : View.INVISIBLE);
				((Button)dialog.findViewById(R.id.UndoLastMove)).setOnClickListener(new View.OnClickListener() { 
					public void onClick(View v) { 
					mSoundManager.playSound(SFX_SELECT);
					if (tracker != null) {
						tracker.trackEvent(mVersionName +" DialogResponse", "DIALOG_GAME_OVER", "UndoLast", 1);
					}
					// After rewinding and redrawing, processNextGameStage starts the AI search
					// again if the rewound position is the AI's turn.
					mCheckersView.rewindSingleMove(false);
					mCheckersView.refreshBoardState(false);
					processNextGameStage();
					removeDialog(dialogID);
					}
				});						
				((Button)dialog.findViewById(R.id.PlayAgain)).setOnClickListener(new View.OnClickListener() { 
					public void onClick(View v) { 
					mSoundManager.playSound(SFX_SELECT);
					if (tracker != null) {
						tracker.trackEvent(mVersionName +" DialogResponse", "DIALOG_GAME_OVER", "PlayAgain", 1);
					}
					// Counted first so the side choice below sees the finished game.
					processStatsAtEndOfGame(false, false, false);
					// When playing as both colours against the AI, alternate sides by the number of games played
					int newMatchPlayAs = mPlayAs;
					if (mHumanPlayers == 1) {
						if (mPlayAs == 2) {
							// For example, after the fourth game at this level 4 % 2 gives side 0
							// and after the fifth 5 % 2 gives side 1, so the human alternates
							// colours.
							newMatchPlayAs = (mStatsPerLevel[mDifficulty].mWins + mStatsPerLevel[mDifficulty].mDraws + mStatsPerLevel[mDifficulty].mLosses) % 2;							
						}
					} else if (mHumanPlayers == 2) {
							newMatchPlayAs = 2;
					}
					// Forced captures on passes 0 and off passes 1, the same encoding as every
					// other setUpNewMatch call.
					mCheckersView.setUpNewMatch(newMatchPlayAs, difficultyArray[mDifficulty], styleArray[mDifficulty], mForcedCaptures == true ? 0 : 1);
					if (tracker != null) {
						if (mHumanPlayers == 1)
							tracker.trackEvent(mVersionName +" NewGame", "Play Again", "1P", 1);
						else
							tracker.trackEvent(mVersionName +" NewGame", "Play Again", "2P", 1);
					}
					
					// With Play As both in a single-player game, temporaryFlipBoard turns the
					// board when the human takes side 1 and rewrites both name labels; otherwise
					// only the board is redrawn.
					if (mCheckersView.isSinglePlayerGame() == true && mAppState == CHECKERS_STATE_GAMEPLAY && mPlayAs == 2) {
						temporaryFlipBoard(newMatchPlayAs == 1, true); 
					} else {
						mCheckersView.refreshBoardState(false);	
					}					
					processNextGameStage();
					removeDialog(dialogID);
					}
				});							
			}
			break;
		case CHECKERS_DIALOG_CORRUPT_FILE:
			((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.corrupt_file));		
			((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() { 
					public void onClick(View v) { 
					mSoundManager.playSound(SFX_SELECT);
					removeDialog(dialogID);
					}
			});							
			break;
		case CHECKERS_DIALOG_RECOMMEND_WARNING:
			((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.recommend_warning));		
			((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() { 
					public void onClick(View v) { 
					mSoundManager.playSound(SFX_SELECT);				
					if (tracker != null) {
						tracker.trackEvent(mVersionName +" Settings", "Recommend Button Accept", null, 1);
					}
					// Shares plain text through the chooser so the user picks the app that sends
					// it.
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,        getString(R.string.mail_subject));
			        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,           getString(R.string.mail_body));
			        emailIntent.setType("text/plain");
			        startActivity(Intent.createChooser(emailIntent, getString(R.string.mail_prompt)));
					removeDialog(dialogID);
					}
			});	
			break;
		case CHECKERS_DIALOG_SPLAT_CONFIRM:
			((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.splat_confirm));		
			((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() { 
					public void onClick(View v) { 
					mSoundManager.playSound(SFX_SELECT);
					mBackIsAllowed = true;
					popViewStack();
					changeCurrentStage_Request(-1, false);
					removeDialog(dialogID);
					}
			});	
			((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
				mSoundManager.playSound(SFX_SELECT);
				removeDialog(dialogID);
				}
			});		
			break;
		case CHECKERS_DIALOG_RATING:
			((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
					mSoundManager.playSound(SFX_SELECT);
					if (tracker != null) {
						tracker.trackEvent(mVersionName +" DialogResponse", "DIALOG_RATING", "Yes", 1);
					}
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Opens the store listing; if no activity can handle the intent the exception
					// is swallowed and the dialog still closes.
					String url = "market://details?id=uk.co.zalnovik.checkersfree";
					i.setData(Uri.parse(url));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try
					{
						startActivity(i);
					}
					catch (Exception e)
					{
					}
					// Raised after the user agrees to rate, whether or not the store opened.
					mRatingMessageCounter = 100000;
					removeDialog(dialogID);		
				}
			});	
			((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
				mSoundManager.playSound(SFX_SELECT);
				if (tracker != null) {
					tracker.trackEvent(mVersionName +" DialogResponse", "DIALOG_RATING", "No", 1);
				}
				removeDialog(dialogID);			
				}
			});		
			break;
		case CHECKERS_DIALOG_SPLAT_CONFIRM_STATS:
			((Button)dialog.findViewById(R.id.ResignButton)).setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
				// Resign counts a loss, Draw counts a draw and Abandon records nothing. Each then
				// drops one stack entry and requests -1, leaving gameplay for the screen below the
				// match, as the game-over Main Menu button does.
				mSoundManager.playSound(SFX_SELECT);
				mBackIsAllowed = true;
				if (tracker != null) {
					tracker.trackEvent(mVersionName +" DialogResponse", "DIALOG_SPLAT_CONFIRM_STATS", "Resign", 1);
				}
				processStatsAtEndOfGame(true, false, true);
				popViewStack();
				changeCurrentStage_Request(-1, false);
				removeDialog(dialogID);
				}
			});	
			((Button)dialog.findViewById(R.id.DrawButton)).setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
				mSoundManager.playSound(SFX_SELECT);
				mBackIsAllowed = true;
				if (tracker != null) {
					tracker.trackEvent(mVersionName +" DialogResponse", "DIALOG_SPLAT_CONFIRM_STATS", "Draw", 1);
				}
				processStatsAtEndOfGame(false, true, true);
				popViewStack();
				changeCurrentStage_Request(-1, false);
				removeDialog(dialogID);
				}
			});	
			((Button)dialog.findViewById(R.id.AbandonButton)).setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
				mSoundManager.playSound(SFX_SELECT);
				mBackIsAllowed = true;
				if (tracker != null) {
					tracker.trackEvent(mVersionName +" DialogResponse", "DIALOG_SPLAT_CONFIRM_STATS", "Abandon", 1);
				}
				popViewStack();
				changeCurrentStage_Request(-1, false);
				removeDialog(dialogID);
				}
			});	
			((Button)dialog.findViewById(R.id.CancelButton)).setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
				mSoundManager.playSound(SFX_SELECT);
				removeDialog(dialogID);
				}
			});	
			break;
		case CHECKERS_DIALOG_RESET_STATS:
			((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.reset_question));		
			((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() { 
					public void onClick(View v) { 
					mSoundManager.playSound(SFX_SELECT);
					// Every level gets fresh zero counters; saveCurrentGame(true) then writes
					// those zeros to each records copy, and the -1 request leaves the stats
					// screen.
					for (int i=0;i<10;i++)
					{
						mStatsPerLevel[i] = new StatsForLevel();
					}
					saveCurrentGame(true);
					changeCurrentStage_Request(-1, false);			
					removeDialog(dialogID);
					}
			});	
			((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
				mSoundManager.playSound(SFX_SELECT);
				removeDialog(dialogID);
				}
			});		
			break;
		case CHECKERS_DIALOG_VERSION_POPUP_INTRO:
			((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.new_feature_intro));		
			((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() { 
					public void onClick(View v) { 
					mSoundManager.playSound(SFX_SELECT);
					// Marks the intro as seen; the value is saved with the other preferences.
					mVersionDialogDoneUpTo = 2;
					removeDialog(dialogID);
					}
			});	
			break;
		} 
		
		return dialog;
	}
	
	/**
	 * Returns the string resource naming player 0 or 1. Two humans are numbered; otherwise a human
	 * gets the plain player string and the AI gets a cpu string. When aCourse is false the AI's
	 * string names its level, found by matching the view's strength and style against
	 * difficultyArray and styleArray, and no match leaves the short cpu string. Without a view it
	 * returns the plain player string.
	 */
	private int getPlayerNameID(int aPlayer, boolean aCourse)
	{
		int player1ID = R.string.player;
		int player2ID = R.string.player;
		int difficultyStringID = R.string.cpu;
		
		if (mCheckersView != null)
		{
			if (mCheckersView.m_playerType[0] == CheckersGridView.PLAYER_HUMAN && mCheckersView.m_playerType[1] == CheckersGridView.PLAYER_HUMAN)
			{
				player1ID = R.string.player1;
				player2ID = R.string.player2;
			}
			else
			{
				if (aCourse == false)
				{
					difficultyStringID = R.string.cpu_short;
					
					// Tried in level order until both values match; for example strength 1 with
					// style 0 fails levels 0 and 1 on the style and matches level 2, giving cpu_3,
					// while strength 23 matches level 9, cpu_10.
					if (mCheckersView.m_AIStrength == difficultyArray[0] && mCheckersView.m_AIStyle == styleArray[0])
					{
						difficultyStringID = R.string.cpu_1;
					}
					else if (mCheckersView.m_AIStrength == difficultyArray[1] && mCheckersView.m_AIStyle == styleArray[1])
					{
						difficultyStringID = R.string.cpu_2;
					}
					else if (mCheckersView.m_AIStrength == difficultyArray[2] && mCheckersView.m_AIStyle == styleArray[2])
					{
						difficultyStringID = R.string.cpu_3;
					}
					else if (mCheckersView.m_AIStrength == difficultyArray[3] && mCheckersView.m_AIStyle == styleArray[3])
					{
						difficultyStringID = R.string.cpu_4;
					}
					else if (mCheckersView.m_AIStrength == difficultyArray[4] && mCheckersView.m_AIStyle == styleArray[4])
					{
						difficultyStringID = R.string.cpu_5;
					}
					else if (mCheckersView.m_AIStrength == difficultyArray[5] && mCheckersView.m_AIStyle == styleArray[5])
					{
						difficultyStringID = R.string.cpu_6;
					}
					else if (mCheckersView.m_AIStrength == difficultyArray[6] && mCheckersView.m_AIStyle == styleArray[6])
					{
						difficultyStringID = R.string.cpu_7;
					}
					else if (mCheckersView.m_AIStrength == difficultyArray[7] && mCheckersView.m_AIStyle == styleArray[7])
					{
						difficultyStringID = R.string.cpu_8;
					}
					else if (mCheckersView.m_AIStrength == difficultyArray[8] && mCheckersView.m_AIStyle == styleArray[8])
					{
						difficultyStringID = R.string.cpu_9;
					}
					else if (mCheckersView.m_AIStrength == difficultyArray[9] && mCheckersView.m_AIStyle == styleArray[9])
					{
						difficultyStringID = R.string.cpu_10;
					}
				}
				
				if (mCheckersView.m_playerType[0] == CheckersGridView.PLAYER_HUMAN)
				{
					player1ID = R.string.player;
				}
				else
				{
					player1ID = difficultyStringID;
				}
				
				if (mCheckersView.m_playerType[1] == CheckersGridView.PLAYER_HUMAN)
				{
					player2ID = R.string.player;					
				}
				else
				{
					player2ID = difficultyStringID;
				}
			}		
			
			if (aPlayer == 0)
			{					
				return player1ID;
			}
			else
			{				
				return player2ID;
			}
		}
		else
		{
			return R.string.player;
		}
	}
	
	/**
	 * Rebuilt on every show. With the action bar, gameplay gets a reduced menu while the AI moves,
	 * the game is over or a hint is thinking, and the full menu otherwise; other stages get no
	 * items. Without the action bar, returning false suppresses the menu while the game cannot be
	 * interrupted, and an empty menu is returned while getLayoutState() is other than STATE_ACTIVE.
	 */
	@Override	
	public boolean onPrepareOptionsMenu(Menu menu) {
    
		// Rebuilt from empty on every call, so items from an earlier screen never remain.
		menu.clear();

		if (mActionBarActive == true) {
			
	    	MenuInflater inflater = getMenuInflater();
	    	
			switch (mAppState) {
				
			case CheckersActivity.CHECKERS_STATE_GAMEPLAY:
					
				// The reduced menu is used during the AI's turn, after the game ends and during a
				// hint search, when the full set of moves is not available to the user.
				if (mCheckersView.isAIMove() == true || mCheckersView.isGameOver() == true || mCheckersView.isHintThinkingInProgress() == true) {
					
			    	inflater.inflate(R.menu.menu_subset_paid, menu);
				} else {
										    
			    	inflater.inflate(R.menu.menu_full_paid, menu);
				}
				
		    	break;
			}
		} else {
			
		    // Dismiss the menu if game is going to be dismissed!
	    	if (mAppState == CHECKERS_STATE_GAMEPLAY && mCheckersView != null && mCheckersView.IsGameInterruptibleNow() == false) {
	    		
	    		return false;
	    	}

			// While the layout is animating, returning true with the cleared menu shows an empty
			// menu.
			if (findViewById(R.id.AIF_LinearLayout) != null && ((AIF_LinearLayout)(findViewById(R.id.AIF_LinearLayout))).getLayoutState() != AIF_LinearLayout.STATE_ACTIVE) {
				return true;
			}
			switch (mAppState) {
				
			case CheckersActivity.CHECKERS_STATE_SPLASH:
				{
					MenuItem item = menu.add(0, R.id.menuitem5, 0, getString(R.string.save_and_quit));
			        item.setIcon(R.drawable.ic_menu_close_clear_cancel);
				}					
				break;
			case CheckersActivity.CHECKERS_STATE_CROSSPROM:
				{
					MenuItem item = menu.add(0, R.id.menuitem5, 0, getString(R.string.save_and_quit));
			        item.setIcon(R.drawable.ic_menu_close_clear_cancel);
				}
				break;
			case CheckersActivity.CHECKERS_STATE_HELP:
			case CheckersActivity.CHECKERS_STATE_HELP2:
				{
					MenuItem item = menu.add(0, R.id.menuitem5, 0, getString(R.string.save_and_quit));
			        item.setIcon(R.drawable.ic_menu_close_clear_cancel);
				}
				break;
			case CheckersActivity.CHECKERS_STATE_NEWGAME:
			case CheckersActivity.CHECKERS_STATE_NEWGAME_SETTINGS:
			case CheckersActivity.CHECKERS_STATE_STATS:
				{
					MenuItem item = menu.add(0, R.id.menuitem5, 0, getString(R.string.save_and_quit));
			        item.setIcon(R.drawable.ic_menu_close_clear_cancel);
				}
				break;
			case CheckersActivity.CHECKERS_STATE_SETTINGS:
				{
					MenuItem item = menu.add(0, R.id.menuitem5, 0, getString(R.string.save_and_quit));
			        item.setIcon(R.drawable.ic_menu_close_clear_cancel);
				}
				break;
			case CheckersActivity.CHECKERS_STATE_GAMEPLAY:
					
				// Items appear only while the board can be interrupted and the game is not over;
				// the hint item is left out during the AI's turn or a running hint search.
				if (mCheckersView.IsGameInterruptibleNow() == true && mCheckersView.isGameOver() == false)
				{
					if (mCheckersView.isAIMove() == true || mCheckersView.isGameOver() == true || mCheckersView.isHintThinkingInProgress() == true)
					{
						MenuItem item = menu.add(0, R.id.menuitem1, 0, getString(R.string.new_game));
				        item.setIcon(R.drawable.ic_menu_add);
				        item = menu.add(0, R.id.menuitem4, 0, getString(R.string.settings));
				        item.setIcon(R.drawable.ic_menu_preferences);
				        item = menu.add(0, R.id.menuitem3, 0, getString(R.string.how_to_play));
				        item.setIcon(R.drawable.ic_menu_info_details);
				        item = menu.add(0, R.id.menuitem5, 0, getString(R.string.save_and_quit));
				        item.setIcon(R.drawable.ic_menu_close_clear_cancel); 
				        item = menu.add(0, R.id.menuitem9, 0, getString(R.string.stats));
				        item.setIcon(R.drawable.ic_menu_sort_by_size); 
					}
					else
					{
						MenuItem item = menu.add(0, R.id.menuitem1, 0, getString(R.string.new_game));
				        item.setIcon(R.drawable.ic_menu_add); 
				        item = menu.add(0, R.id.menuitem4, 0, getString(R.string.settings));
				        item.setIcon(R.drawable.ic_menu_preferences);
				        item = menu.add(0, R.id.menuitem7, 0, getString(R.string.hint));
				        item.setIcon(R.drawable.ic_menu_help);
				        item = menu.add(0, R.id.menuitem3, 0, getString(R.string.how_to_play));
				        item.setIcon(R.drawable.ic_menu_info_details);
				        item = menu.add(0, R.id.menuitem5, 0, getString(R.string.save_and_quit));
				        item.setIcon(R.drawable.ic_menu_close_clear_cancel); 
				        item = menu.add(0, R.id.menuitem9, 0, getString(R.string.stats));
				        item.setIcon(R.drawable.ic_menu_sort_by_size); 
					}
				}
				break;
			}
		}
        return true;
	}

	/**
	 * Without the action bar, installs a layout inflater factory that intercepts the platform's
	 * internal icon menu item view by class name, creates it, and then sets its text black with a
	 * white shadow. Any other view, or a failure to create one, returns null so normal inflation
	 * carries on.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (mActionBarActive == false) {
			
			this.getLayoutInflater().setFactory(new LayoutInflater.Factory(){

				@Override
				public View onCreateView(String name, Context context, AttributeSet attrs) {
					
					if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) { //$NON-NLS-1$
						
						try {
							
							LayoutInflater f = getLayoutInflater();
							
							final View view = f.createView(name, null, attrs);
							
							// Posted to the message queue, so the colour change runs after
							// createView has returned the view to the inflater.
							new Handler().post(new Runnable() {
								public void run () {
									
									if (view instanceof TextView) {
										
										((TextView)(view)).setTextColor(Color.BLACK);
										((TextView)(view)).setShadowLayer(1.5f, 1f, 1f, Color.WHITE);
									}
								}
							});
							
							return view;
						}
						catch (InflateException e) {
						}
						catch (ClassNotFoundException e) {
						}
					}
					
					return null;
				}}
			);
		}
		
		return super.onCreateOptionsMenu(menu); 
	}	
	
    /**
     * Handles both panel menu items and action bar items by id; unknown ids return false so the
     * platform may handle them.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    
		boolean handled = true;
		
		// Unless the bar is meant to stay visible, any choice other than menuitem999 hides the
		// action bar before the choice is acted on.
		if (mActionBarActive == true && mActionBarAlwaysShown == false && item.getItemId() != R.id.menuitem999) {
			
			ActionBarAPIWrapper.hideActionBar(mActivityContext);
		}
		
    	switch (item.getItemId()) {
    	case R.id.menuitem7:
    		
    		if (tracker != null) {
    			tracker.trackEvent(mVersionName +" Menu", getString(R.string.hint), null, 0);
    		}
    		
    		mSoundManager.playSound(SFX_SELECT);
    		
    		// Re-find the AI move using the hint setting.
			if (mCheckersView.isAIMove() == false && mCheckersView.isGameOver() == false && mCheckersView.isAIThinking() == false && mCheckersView.IsGameInterruptibleNow() == true) {
				
				mCheckersView.findAIMove(true);
			}
			
    		break;
    	case R.id.menuitem4:
    		
    		if (tracker != null) {
    			tracker.trackEvent(mVersionName +" Menu", getString(R.string.settings), null, 0);
			}
    		
    		mSoundManager.playSound(SFX_SELECT);
    		changeCurrentStage_Request(CHECKERS_STATE_SETTINGS, false);    		
    		break;
    	case R.id.menuitem1:
    		
    		if (tracker != null) {
    			tracker.trackEvent(mVersionName +" Menu", getString(R.string.new_game), null, 0);
			}
    		
    		mSoundManager.playSound(SFX_SELECT);
    		// testLeaveGame may open a confirmation dialog and return false. When it agrees, one
    		// entry is dropped and -1 pops another, so from a match started in the menus this
    		// lands on the new game menu.
    		if (testLeaveGame(-1) == true)
    		{
    			popViewStack();
    			changeCurrentStage_Request(-1, false);
    		}
    		break;
    	case R.id.menuitem2:
    		
    		if (tracker != null) {
    			tracker.trackEvent(mVersionName +" Menu", getString(R.string.more_games), null, 0);
			}
    		
    		mSoundManager.playSound(SFX_SELECT);
    		changeCurrentStage_Request(CHECKERS_STATE_CROSSPROM, false);    		
    		break;
    	case R.id.menuitem5:
    		
    		if (tracker != null) {
    			tracker.trackEvent(mVersionName +" Menu", getString(R.string.save_and_quit), null, 0);
			}
    		
    		mSoundManager.playSound(SFX_SELECT);
    		// finish leads to onPause, which saves settings, records and, when the board allows,
    		// the match.
    		finish();
    		break;
    	case R.id.menuitem9:
    		
    		if (tracker != null) {
    			tracker.trackEvent(mVersionName +" Menu", getString(R.string.stats), null, 0);
			}
    		
    		mSoundManager.playSound(SFX_SELECT);
    		changeCurrentStage_Request(CHECKERS_STATE_STATS, false);    		
    		break;
    	case R.id.menuitem3:
    		
    		if (tracker != null) {
    			tracker.trackEvent(mVersionName +" Menu", getString(R.string.how_to_play), null, 0);
			}
    		
    		mSoundManager.playSound(SFX_SELECT);
    		changeCurrentStage_Request(CHECKERS_STATE_HELP, false);    		
    		break;
    	default:
    		
    		handled = false;
    		break;
    	}
    	
		return handled;
	}

	void doBindService() {
		    // Establish a connection with the service.
		    bindService(new Intent(this, HelperService.class), mConnection, Context.BIND_AUTO_CREATE);
		    // Recorded at once, before the service has connected; mBoundService stays null until
		    // onServiceConnected runs.
		    mIsBound = true;
		}

		/**
		 * Does nothing when not bound; otherwise unbinds and clears the service reference so later
		 * calls use the stored values.
		 */
		void doUnbindService() {
		    if (mIsBound) {
		        // Detach our existing connection.
		        unbindService(mConnection);
		        mIsBound = false;
		        mBoundService = null;
		    }
		}
	
	// Refreshes the ad network value from the service when bound, otherwise returns the last known value
	int GetAdNetwork() {	
		if (mBoundService != null) {
			mAdNetwork = mBoundService.GetAdNetwork();
		}
		return mAdNetwork;
	}
	
	/**
	 * -1 when no service is bound; otherwise parameter 4 from the service.
	 */
	int GetPopupAdPercentage() {
		return mBoundService != null ? mBoundService.GetAIFNETParameter(4) : -1;
	}
	
	@Override
	public boolean dispatchTouchEvent (MotionEvent ev) {
		
		switch (mAppState) {
		// On the splash screen, down and up events that no view handled are forwarded to the Play
		// button, so tapping anywhere acts as Play, and the event is always reported handled.
		// While getLayoutState() is other than STATE_ACTIVE, events pass through unchanged.
		case CHECKERS_STATE_SPLASH:	{
			if (findViewById(R.id.AIF_LinearLayout) != null && ((AIF_LinearLayout)(findViewById(R.id.AIF_LinearLayout))).getLayoutState() != AIF_LinearLayout.STATE_ACTIVE) {
				return super.dispatchTouchEvent(ev);
			}
			boolean result = super.dispatchTouchEvent(ev);
			// Forwarding both the down and the up event gives the Play button a complete press, so
			// its click listener fires.
			if (!result && findViewById(R.id.ButtonPlay) != null && (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_UP)) {
				findViewById(R.id.ButtonPlay).dispatchTouchEvent(ev);
			}
			return true;
		}
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * In gameplay, digit keys first move focus to the board so it receives them. Back and the
	 * volume keys are always reported handled: back acts on key down only and goes back without
	 * animation once testLeaveGame agrees, and the volume keys adjust the music stream the game
	 * sounds use. Every other key goes to the normal dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		boolean handled = false;
		if (mAppState == CHECKERS_STATE_GAMEPLAY)
		{
			if (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9)
			{
				mCheckersView.requestFocus();
			}
			// Checked on the character as well as the key code, so a key that types a digit
			// through the keyboard map also reaches the board.
			if (event.getUnicodeChar() >= '0' && event.getUnicodeChar() <= '9')
			{
				mCheckersView.requestFocus();
			}
		}
		
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
    		
    		if (event.getAction() != KeyEvent.ACTION_UP) {
    			
    			// While the layout is animating, back is swallowed so a second transition cannot
    			// start on top of the first.
    			if (findViewById(R.id.AIF_LinearLayout) != null && ((AIF_LinearLayout)(findViewById(R.id.AIF_LinearLayout))).getLayoutState() != AIF_LinearLayout.STATE_ACTIVE) {
    				return true;
    			}
    			
    			if (testLeaveGame(-1) == true) {
    				
    				changeCurrentStage_Request(-1, true);
    			}
    		}
    		
    		handled = true;
    	}
    	else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
    		
    		if (event.getAction() != KeyEvent.ACTION_UP) {
    			if (mSoundManager != null) {
    				mSoundManager.increaseVolume();
    			}
    		}
    		
    		handled = true;
    	}
    	else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
    		
    		if (event.getAction() != KeyEvent.ACTION_UP) {
    			if (mSoundManager != null) {
    				mSoundManager.decreaseVolume();
    			}
    		}
    		
    		handled = true;
    	}
    	else {
    		
    		handled = super.dispatchKeyEvent(event);
    	}
    	
    	return handled;
	}
	
	/**
	 * Decides whether the current screen may be left. Outside gameplay it always agrees. In
	 * gameplay it refuses while the match is over or the board cannot be interrupted; otherwise it
	 * stops any dragging and animation, and for a back request (-1) that is not yet allowed it
	 * opens the two-player or single-player confirmation dialog and refuses, leaving the leaving
	 * to that dialog's buttons.
	 */
	public boolean testLeaveGame(int aMovingTo) {
		
	    if (mAppState == CHECKERS_STATE_GAMEPLAY) {
			
			if (mCheckersView.isMatchOver() == true || mCheckersView.IsGameInterruptibleNow() == false) {
				
				return false;
			}
			
	    	// Clean up any tweens that were going on first
			mCheckersView.clearAllDraggingAndAnimation();
			
			if (aMovingTo == -1 && mBackIsAllowed == false && mCheckersView.isMatchOver() == false) {
				
				if (mCheckersView.isSinglePlayerGame() == false) {
					
					showDialog(CHECKERS_DIALOG_SPLAT_CONFIRM);							
				} else {
					
					showDialog(CHECKERS_DIALOG_SPLAT_CONFIRM_STATS);							
				}
				
	    		return false;
			}
		}
	    
	    return true;
	}	
	
	/**
	 * Leaves the current stage, either to aNewStage or back with -1. From gameplay, a forward move
	 * saves the game when the board is interruptible, and if that save fails it deletes the save
	 * and abandons the move. Going back stores the records only and deletes the saved game, so the
	 * match is discarded. With transitions on and the animated layout present, the switch is
	 * deferred: the target goes into mMoveToAfterDismissLayout and the handler's MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END case
	 * completes it.
	 */
	public void changeCurrentStage_Request(int aNewStage, boolean aSkipAnim) {
		
    	// Make sure that menu is hidden
		closeOptionsMenu();
		// Menus and the action bar are closed first so none stays open over the next screen.
		if (mActionBarActive == true) {
			ActionBarAPIWrapper.hideActionBar(mActivityContext);
		}
		
		if (mCheckersView != null) {
			
			mCheckersView.handlerCleanUp();
		}
		
		// Check for saving of current game
		if (mAppState == CHECKERS_STATE_GAMEPLAY) {
			if (findViewById(R.id.adcontainer) != null) {
				((LinearLayout)findViewById(R.id.adcontainer)).setVisibility(LinearLayout.INVISIBLE);
			}
			
			if (aNewStage != -1) {
				if (mCheckersView.IsGameInterruptibleNow() == true) {
					
					// If the save fails the stale file is removed and the whole request is
					// abandoned, so the user stays on the board and no transition starts.
					if (saveCurrentGame(false) != true) {
						
						deleteFile(SAVED_GAME_NAME);
						return;
					}
				}
			}
			else {
    			
				// Going back writes only settings and records and then deletes the match file, so
				// the next Play with no save file opens the new game menu.
				saveCurrentGame(true);
				deleteFile(SAVED_GAME_NAME);
    		}
    	}
		
		// With transitions off, aSkipAnim set or no animated layout on screen, the switch happens
		// at once.
		if (aSkipAnim == false && mScreenTransitions == true) {

			if (findViewById(R.id.AIF_LinearLayout) != null) {
				
				mMoveToAfterDismissLayout = aNewStage;
				((AIF_LinearLayout)(findViewById(R.id.AIF_LinearLayout))).dismissLayout();
			} else {
				
				changeCurrentStage_Final(aNewStage);
			}
		} else {
			
			changeCurrentStage_Final(aNewStage);
		}
	}
	
	/**
	 * Clears click listeners, focus and images from the views of the screen named by aNewStage,
	 * which callers pass as the state being left, and drops the board view reference. -1 has no
	 * screen and is skipped. Finally the animated layout loses the activity handler and its
	 * animations, so it sends no more messages to the activity.
	 */
	public void cleanUpStage(int aNewStage) {
		
		if (aNewStage != -1) {
			
			if (mCheckersView != null) {
				
				mCheckersView.cleanUpGridBaseView();
				mCheckersView = null;
			}
			
			switch (aNewStage) {
			default:
				break;
			case CHECKERS_STATE_SPLASH:
				{
					(findViewById(R.id.ButtonPlay)).setOnClickListener(null);
					(findViewById(R.id.ButtonPlay)).clearFocus();
				}
				
				break;
			case CHECKERS_STATE_SETTINGS:
				{
					(findViewById(R.id.Board)).setOnClickListener(null);
					(findViewById(R.id.BoardArrowLeft)).setOnClickListener(null);
					(findViewById(R.id.BoardArrowRight)).setOnClickListener(null);
					(findViewById(R.id.Piece)).setOnClickListener(null);
					(findViewById(R.id.PieceArrowLeft)).setOnClickListener(null);
					(findViewById(R.id.PieceArrowRight)).setOnClickListener(null);		
					((ImageButton)findViewById(R.id.Piece)).setImageDrawable(null);
					((ImageButton)findViewById(R.id.Board)).setImageDrawable(null);									
					(findViewById(R.id.Settings_CheckBox01)).setOnClickListener(null);
					(findViewById(R.id.Settings_CheckBox02)).setOnClickListener(null);
					(findViewById(R.id.Settings_CheckBox03)).setOnClickListener(null);
					(findViewById(R.id.Settings_CheckBox04)).setOnClickListener(null);
					(findViewById(R.id.Settings_CheckBox05)).setOnClickListener(null);
					(findViewById(R.id.Settings_ExitButton)).setOnClickListener(null);
					(findViewById(R.id.Settings_RecommendButton)).setOnClickListener(null);					
					(findViewById(R.id.Board)).clearFocus();
					(findViewById(R.id.BoardArrowLeft)).clearFocus();
					(findViewById(R.id.BoardArrowRight)).clearFocus();
					(findViewById(R.id.Piece)).clearFocus();
					(findViewById(R.id.PieceArrowLeft)).clearFocus();
					(findViewById(R.id.PieceArrowRight)).clearFocus();					
					(findViewById(R.id.Settings_CheckBox01)).clearFocus();
					(findViewById(R.id.Settings_CheckBox02)).clearFocus();
					(findViewById(R.id.Settings_CheckBox03)).clearFocus();
					(findViewById(R.id.Settings_CheckBox04)).clearFocus();
					(findViewById(R.id.Settings_CheckBox05)).clearFocus();
					(findViewById(R.id.Settings_ExitButton)).clearFocus();
					(findViewById(R.id.Settings_RecommendButton)).clearFocus();
					
				}
				
				break;
			case CHECKERS_STATE_CROSSPROM:
				{
					// Walks the id arrays in their current shuffled order and empties every
					// holder, whatever order the screen was built with.
					for (int i=0;i<mTotalCrossPromAds;i++)	{
						if (findViewById(crossPromButtons_Random[i]) != null) {
							((ImageButton)findViewById(crossPromButtons_Random[i])).setImageDrawable(null);
							((ImageButton)findViewById(crossPromButtons_Random[i])).setOnClickListener(null);
							((ImageButton)findViewById(crossPromButtons_Random[i])).clearFocus();
						}
						((LinearLayout)findViewById(crossPromSlots_Random[i])).removeAllViews();
					}
					(findViewById(R.id.CrossProm_ExitButton)).setOnClickListener(null);
					(findViewById(R.id.CrossProm_ExitButton)).clearFocus();					
					if (findViewById(R.id.CrossProm_ViewAll) != null)
					{
						(findViewById(R.id.CrossProm_ViewAll)).setOnClickListener(null);
						(findViewById(R.id.CrossProm_ViewAll)).clearFocus();					
					}
				}
				
				break;
			case CHECKERS_STATE_NEWGAME:
				{
					(findViewById(R.id.EasyButton)).setOnClickListener(null);	
					(findViewById(R.id.MediumButton)).setOnClickListener(null);	
					(findViewById(R.id.SettingsButton)).setOnClickListener(null);	
					(findViewById(R.id.HardButton)).setOnClickListener(null);	
					(findViewById(R.id.HelpButton)).setOnClickListener(null);	
					(findViewById(R.id.StatsButton)).setOnClickListener(null);		
					(findViewById(R.id.EasyButton)).clearFocus();	
					(findViewById(R.id.MediumButton)).clearFocus();	
					(findViewById(R.id.SettingsButton)).clearFocus();	
					(findViewById(R.id.HardButton)).clearFocus();	
					(findViewById(R.id.HelpButton)).clearFocus();	
					(findViewById(R.id.StatsButton)).clearFocus();	
				}
				
				break;
			case CHECKERS_STATE_NEWGAME_SETTINGS:
				{
					
					(findViewById(R.id.PlayAsBoth)).setOnClickListener(null);	
					(findViewById(R.id.PlayAsWhite)).setOnClickListener(null);	
					(findViewById(R.id.PlayAsBlack)).setOnClickListener(null);	
					(findViewById(R.id.Difficulty1)).setOnClickListener(null);	
					(findViewById(R.id.Difficulty2)).setOnClickListener(null);	
					(findViewById(R.id.Difficulty3)).setOnClickListener(null);	
					(findViewById(R.id.Difficulty4)).setOnClickListener(null);	
					(findViewById(R.id.Difficulty5)).setOnClickListener(null);	
					(findViewById(R.id.Difficulty6)).setOnClickListener(null);	
					(findViewById(R.id.Difficulty7)).setOnClickListener(null);	
					(findViewById(R.id.Difficulty8)).setOnClickListener(null);	
					(findViewById(R.id.Difficulty9)).setOnClickListener(null);	
					(findViewById(R.id.Difficulty10)).setOnClickListener(null);													
					(findViewById(R.id.NewGameSettings_ContinueButton)).setOnClickListener(null);
					(findViewById(R.id.NewGameSettings_ExitButton)).setOnClickListener(null);
					
					(findViewById(R.id.PlayAsBoth)).clearFocus();	
					(findViewById(R.id.PlayAsWhite)).clearFocus();	
					(findViewById(R.id.PlayAsBlack)).clearFocus();	
					(findViewById(R.id.Difficulty1)).clearFocus();	
					(findViewById(R.id.Difficulty2)).clearFocus();	
					(findViewById(R.id.Difficulty3)).clearFocus();	
					(findViewById(R.id.Difficulty4)).clearFocus();	
					(findViewById(R.id.Difficulty5)).clearFocus();	
					(findViewById(R.id.Difficulty6)).clearFocus();	
					(findViewById(R.id.Difficulty7)).clearFocus();	
					(findViewById(R.id.Difficulty8)).clearFocus();	
					(findViewById(R.id.Difficulty9)).clearFocus();	
					(findViewById(R.id.Difficulty10)).clearFocus();		
					
					((ImageButton)findViewById(R.id.PlayAsBoth)).setImageDrawable(null);
					((ImageButton)findViewById(R.id.PlayAsWhite)).setImageDrawable(null);
					((ImageButton)findViewById(R.id.PlayAsBlack)).setImageDrawable(null);
					
					(findViewById(R.id.NewGameSettings_ContinueButton)).clearFocus();
					(findViewById(R.id.NewGameSettings_ExitButton)).clearFocus();
				}
				
				break;
			case CHECKERS_STATE_GAMEPLAY:
				{				
					(findViewById(R.id.ButtonUndo)).setOnClickListener(null);	
					(findViewById(R.id.ButtonFinish)).setOnClickListener(null);	
					((LinearLayout)findViewById(R.id.Info1)).setBackgroundDrawable(null);
					((LinearLayout)findViewById(R.id.Info2)).setBackgroundDrawable(null);
					((ImageView)findViewById(R.id.Thinking)).setImageDrawable(null);
					((ImageView)findViewById(R.id.Piece1)).setImageDrawable(null);
					((ImageView)findViewById(R.id.Piece2)).setImageDrawable(null);
					
					if (findViewById(R.id.adcontainer) != null) {
						((LinearLayout)findViewById(R.id.adcontainer)).removeAllViews();
					}
					
					findViewById(R.id.checkers).clearFocus();

					(findViewById(R.id.ButtonUndo)).clearFocus();
					(findViewById(R.id.ButtonFinish)).clearFocus();						
				}
				
				break;
			case CHECKERS_STATE_STATS:
				{	
					(findViewById(R.id.Stats_ExitButton)).setOnClickListener(null);	
					(findViewById(R.id.Stats_ExitButton)).clearFocus();	
					(findViewById(R.id.Stats_ResetButton)).setOnClickListener(null);	
					(findViewById(R.id.Stats_ResetButton)).clearFocus();	
				}
				
				break;
			case CHECKERS_STATE_HELP:
				{		
					(findViewById(R.id.Help_ExitButton)).setOnClickListener(null);	
					(findViewById(R.id.Help_RulesButton)).setOnClickListener(null);
					(findViewById(R.id.ScrollView)).clearFocus();
					(findViewById(R.id.Help_ExitButton)).clearFocus();	
					(findViewById(R.id.Help_RulesButton)).clearFocus();	
				}
				
				break;
			case CHECKERS_STATE_HELP2:
				{					
					(findViewById(R.id.Help_ExitButton)).setOnClickListener(null);	
					(findViewById(R.id.ScrollView)).clearFocus();
					(findViewById(R.id.Help_ExitButton)).clearFocus();	
				}
				
				break;
			}
			
			if (findViewById(R.id.AIF_LinearLayout) != null) {
				
				((AIF_LinearLayout) findViewById(R.id.AIF_LinearLayout)).setActivityHandler(null);
				((AIF_LinearLayout) findViewById(R.id.AIF_LinearLayout)).setAnimationsActive(false);
			}
		}
	}
	
	/**
	 * One listener for the buttons of every screen, switching on the view id; after any case,
	 * including an id it does not know, the select sound plays. Screen changes go through
	 * changeCurrentStage_Request, while settings toggles only change fields, which are written at
	 * the next save.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			switch (v.getId()) {				
			
			case R.id.CrossPromImage01:
			case R.id.CrossPromImage02:
			case R.id.CrossPromImage03:
			case R.id.CrossPromImage04:
			case R.id.CrossPromImage05:
			case R.id.CrossPromImage06:
			case R.id.CrossPromImage07:
			case R.id.CrossPromImage08:
			case R.id.CrossPromImage09:
			case R.id.CrossPromImage10:	
			case R.id.CrossPromImage11:	
			case R.id.CrossPromImage12:	
			{
					// Finds which shuffled slot was tapped; slot i shows game i, so the index
					// picks the package. A tap on slot 0 matches no test and keeps the initial 0.
					int index = 0;
					if (v.getId() == crossPromButtons_Random[1])
						index=1;					
					else if (v.getId() == crossPromButtons_Random[2])
						index=2;
					else if (v.getId() == crossPromButtons_Random[3])
						index=3;
					else if (v.getId() == crossPromButtons_Random[4])
						index=4;
					else if (v.getId() == crossPromButtons_Random[5])
						index=5;
					else if (v.getId() == crossPromButtons_Random[6])
						index=6;
					else if (v.getId() == crossPromButtons_Random[7])
						index=7;
					else if (v.getId() == crossPromButtons_Random[8])
						index=8;
					else if (v.getId() == crossPromButtons_Random[9])
						index=9;
					else if (v.getId() == crossPromButtons_Random[10])
						index=10;
					else if (v.getId() == crossPromButtons_Random[11])
						index=11;
					Intent i = new Intent(Intent.ACTION_VIEW);
					// The free edition is opened unless the paid package was found installed when
					// the screen was built.
					String url = "market://details?id=uk.co.zalnovik."+crossProm_Package[index]+"free";
					if (crossPromPaidInstalled[index] == true)
						url = "market://details?id=uk.co.zalnovik."+crossProm_Package[index];		
					if (tracker != null) {
						tracker.trackEvent("Cross Prom", "Icon click", url, 0);
					}
					i.setData(Uri.parse(url));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try
					{
						startActivity(i);
					}
					catch (Exception e)
					{
					}
				}
			break;				

			case R.id.Settings_CheckBox01:

				if (((CheckBox)v).isChecked() == true) {
					mSoundManager.mSfxOn = true;
				} else {
					mSoundManager.mSfxOn = false;
				}
				// The settings choice also becomes the preset for the splash check box next time.
				mLastIntroSoundChoice = mSoundManager.mSfxOn;
				
				break;
				
			case R.id.Settings_CheckBox02:

				if (((CheckBox)v).isChecked() == true) {
					
					mHideStatusBar = true;
					// FLAG_LAYOUT_NO_LIMITS is changed only without the action bar, matching what
					// onCreate does with the same setting.
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					if (mActionBarActive == false)
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				} else {
					
					mHideStatusBar = false;
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					if (mActionBarActive == false)
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				}
				
				break;

			case R.id.Settings_CheckBox05:

				if (((CheckBox)v).isChecked() == true)
				{					
					mQuickMoves = true;
				}
				else
				{					
					mQuickMoves = false;
				}
				
				break;
				
			case R.id.Settings_CheckBox04:

				if (((CheckBox)v).isChecked() == true)
				{					
					mShowAids = true;
				}
				else
				{					
					mShowAids = false;
				}
				
				break;
				
			case R.id.Settings_CheckBox03:

				if (((CheckBox)v).isChecked() == true) {
										
					mScreenTransitions = true;
				} else {
					
					mScreenTransitions = false;
				}
				
				// Applied to the live layout straight away, so the transition away from settings
				// already follows the new choice.
				if (findViewById(R.id.AIF_LinearLayout) != null) {
					
					((AIF_LinearLayout) findViewById(R.id.AIF_LinearLayout)).setAnimationsActive(mScreenTransitions);
				}
				
				break;

            case R.id.hzbutton:
                
                HeyzapLib.checkin(mActivityContext);
                
                break;
			
			case R.id.CrossProm_ExitButton:									

				// Reached from the splash, the exit goes forward: to gameplay if the saved game
				// file opens, else to the new game menu. From anywhere else it goes back;
				// cross-promotion is never pushed, so back returns to the screen before it.
				if (mAppState_Previous == CHECKERS_STATE_SPLASH) {
					
		    		// Check to see if save file exists (if it doesn't, go to the new game screen)
		    		try
					{
		    			openFileInput(SAVED_GAME_NAME).close();
		    			changeCurrentStage_Request(CHECKERS_STATE_GAMEPLAY, false);		    			
					}
					catch (IOException e)
					{
						changeCurrentStage_Request(CHECKERS_STATE_NEWGAME, false);
					}
				} else {

					changeCurrentStage_Request(-1, false);
				}
			
				break;

			case R.id.CrossProm_ViewAll:									

				// Opens a store search for the publisher's games; a launch failure is swallowed.
				Intent i = new Intent(Intent.ACTION_VIEW);
				String url = "market://search?q=pub:%22AI Factory Limited%22";
				i.setData(Uri.parse(url));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				if (tracker != null)
					tracker.trackEvent(mVersionName +" CrossProm", "Clicked", "Show All Games - text button", 1);											
				try
				{
					startActivity(i);
				}
				catch (Exception e)
				{
				}				
			
				break;

			case R.id.ButtonUndo:									

				// Undo and finish act only while the board is interruptible and the match is not
				// over; otherwise the tap only plays the sound.
				if (mCheckersView.IsGameInterruptibleNow() == true && mCheckersView.isMatchOver() == false) {
					
					// During a hint search, undo only cancels the search and leaves the moves
					// alone.
					if (mCheckersView.isHintThinkingInProgress() == true) {
						
						// In this case, just stop that
						mCheckersView.abandonAISearch();
					} else {
					
						// Any running search is stopped before the rewind so it cannot deliver a
						// move for the old position.
						mCheckersView.abandonAISearch();
						
						// Remove that move from the historical record
						mCheckersView.rewindSingleMove(false);
	
						processNextGameStage();
					}
				}
				
				break;

			case R.id.ButtonFinish:									

				if (mCheckersView.IsGameInterruptibleNow() == true && mCheckersView.isMatchOver() == false) {
					
					// Accepts the move made so far, then processNextGameStage hands the turn on.
					mCheckersView.acceptMoveSoFar();
					
					processNextGameStage();
				}
				
				break;
				
			case R.id.Help_ExitButton:									

				changeCurrentStage_Request(-1, false);
				
				break;
				
			case R.id.Help_RulesButton:									

				changeCurrentStage_Request(CHECKERS_STATE_HELP2, false);
				
				break;
				
			// EasyButton starts the one-player path and MediumButton the two-player path; both go
			// to the new game settings screen.
			case R.id.EasyButton:			
				mHumanPlayers = 1;
				changeCurrentStage_Request(CHECKERS_STATE_NEWGAME_SETTINGS, false);
				break;

			case R.id.MediumButton:			
				mHumanPlayers = 2;
				changeCurrentStage_Request(CHECKERS_STATE_NEWGAME_SETTINGS, false);
				break;

			case R.id.SettingsButton:			
				changeCurrentStage_Request(CHECKERS_STATE_SETTINGS, false);
				break;
			
			case R.id.HelpButton:			
				changeCurrentStage_Request(CHECKERS_STATE_HELP, false);
				break;
				
			case R.id.StatsButton:								
				changeCurrentStage_Request(CHECKERS_STATE_STATS, false);				
				break;
			// HardButton opens the cross-promotion screen.
			case R.id.HardButton:									

				changeCurrentStage_Request(CHECKERS_STATE_CROSSPROM, false);

				break;
				
			case R.id.Settings_ExitButton:									

				changeCurrentStage_Request(-1, false);
				
				break;

			case R.id.Settings_RecommendButton:									

				if (tracker != null) {
					tracker.trackEvent(mVersionName +" Settings", "Recommend Button", null, 1);
				}
				
				showDialog(CHECKERS_DIALOG_RECOMMEND_WARNING);
				
				break;

			case R.id.Stats_ExitButton:									

				changeCurrentStage_Request(-1, false);
				
				break;
				
			case R.id.Stats_ResetButton:									

				showDialog(CHECKERS_DIALOG_RESET_STATS);
				
				break;
				
			case R.id.PlayAsBoth:			
			case R.id.PlayAsWhite:			
			case R.id.PlayAsBlack:			

				((ImageButton)findViewById(R.id.PlayAsBoth)).setAlpha(128);
				((ImageButton)findViewById(R.id.PlayAsWhite)).setAlpha(128);
				((ImageButton)findViewById(R.id.PlayAsBlack)).setAlpha(128);

				((ImageButton)v).setAlpha(255);				
				if (v.getId() == R.id.PlayAsWhite)
					mPlayAs = 0;
				else if (v.getId() == R.id.PlayAsBlack)
					mPlayAs = 1;
				else
					mPlayAs = 2;
				
				break;
				
			case R.id.On:			
			case R.id.Off:			

				((ImageButton)findViewById(R.id.On)).setAlpha(128);
				((ImageButton)findViewById(R.id.Off)).setAlpha(128);

				((ImageButton)v).setAlpha(255);				
				// On sets forced captures, Off clears them; the choice takes effect at the next
				// setUpNewMatch.
				if (v.getId() == R.id.On)
					mForcedCaptures = true;
				else
					mForcedCaptures = false;
				
				break;
				
			case R.id.Difficulty1:			
			case R.id.Difficulty2:			
			case R.id.Difficulty3:			
			case R.id.Difficulty4:			
			case R.id.Difficulty5:			
			case R.id.Difficulty6:			
			case R.id.Difficulty7:			
			case R.id.Difficulty8:			
			case R.id.Difficulty9:			
			case R.id.Difficulty10:			
				
				((ImageButton)findViewById(R.id.Difficulty1)).setAlpha(128);
				((ImageButton)findViewById(R.id.Difficulty2)).setAlpha(128);
				((ImageButton)findViewById(R.id.Difficulty3)).setAlpha(128);
				((ImageButton)findViewById(R.id.Difficulty4)).setAlpha(128);
				((ImageButton)findViewById(R.id.Difficulty5)).setAlpha(128);
				((ImageButton)findViewById(R.id.Difficulty6)).setAlpha(128);
				((ImageButton)findViewById(R.id.Difficulty7)).setAlpha(128);
				((ImageButton)findViewById(R.id.Difficulty8)).setAlpha(128);
				((ImageButton)findViewById(R.id.Difficulty9)).setAlpha(128);
				((ImageButton)findViewById(R.id.Difficulty10)).setAlpha(128);
				((ImageButton)v).setAlpha(255);
				
				// Buttons map to levels 0 to 9 in order; only Difficulty10 reaches the final else.
				if (v.getId() == R.id.Difficulty1)
					mDifficulty = 0;			
				else if (v.getId() == R.id.Difficulty2)
					mDifficulty = 1;
				else if (v.getId() == R.id.Difficulty3)
					mDifficulty = 2;
				else if (v.getId() == R.id.Difficulty4)
					mDifficulty = 3;
				else if (v.getId() == R.id.Difficulty5)
					mDifficulty = 4;
				else if (v.getId() == R.id.Difficulty6)
					mDifficulty = 5;
				else if (v.getId() == R.id.Difficulty7)
					mDifficulty = 6;
				else if (v.getId() == R.id.Difficulty8)
					mDifficulty = 7;
				else if (v.getId() == R.id.Difficulty9)
					mDifficulty = 8;
				else
					mDifficulty = 9;
					
				break;
				
				
			case R.id.NewGameSettings_ContinueButton:			

				changeCurrentStage_Request(CHECKERS_STATE_GAMEPLAY, false);
				
				break;
				
			case R.id.NewGameSettings_ExitButton:			

				changeCurrentStage_Request(-1, false);
				
				break;				
				
			case R.id.BoardArrowLeft:			

				mChangedBoardorPieces = true;
				// Stepping left from 0 wraps to the last board, index 6 of the seven boards.
				mBoardSelection -= 1;
				if (mBoardSelection < 0)
					mBoardSelection = boardButtons.length - 1;	
				((ImageButton)findViewById(R.id.Board)).setImageResource(boardButtons[mBoardSelection]);
				
				break;
				
			case R.id.Board:			
			case R.id.BoardArrowRight:			
				
				mChangedBoardorPieces = true;
				// Stepping right from 6 wraps to 0; tapping the board image steps right as well.
				mBoardSelection += 1;
				if (mBoardSelection > boardButtons.length - 1)
					mBoardSelection = 0;
				((ImageButton)findViewById(R.id.Board)).setImageResource(boardButtons[mBoardSelection]);
							
				break;
				
			case R.id.PieceArrowLeft:			
				
				mChangedBoardorPieces = true;
				// Stepping left from 0 wraps to index 5 of the six piece sets.
				mPieceSelection -= 1;
				if (mPieceSelection < 0)
					mPieceSelection = pieceButtons.length - 1;	
				((ImageButton)findViewById(R.id.Piece)).setImageResource(pieceButtons[mPieceSelection]);
				
				break;
				
			case R.id.Piece:
			case R.id.PieceArrowRight:			
				
				mChangedBoardorPieces = true;
				// Stepping right from 5 wraps to 0; tapping the piece image steps right as well.
				mPieceSelection += 1;
				if (mPieceSelection > pieceButtons.length - 1)
					mPieceSelection = 0;
				((ImageButton)findViewById(R.id.Piece)).setImageResource(pieceButtons[mPieceSelection]);
							
				break;
			
			case R.id.ButtonPlay:			

				// The splash check box decides whether sound is on before the next screen is
				// built.
				mSoundManager.mSfxOn = ((CheckBox)findViewById(R.id.Intro_CheckBox)).isChecked();
				mLastIntroSoundChoice = mSoundManager.mSfxOn;
				
				// See if the save game exists for CHECKERS_STATE_GAMEPLAY
	    		try {
	    			
	    			// Opening and closing the file only tests that a saved game exists.
	    			openFileInput(SAVED_GAME_NAME).close();
	    			changeCurrentStage_Request(CHECKERS_STATE_GAMEPLAY, false);
				}
				catch (IOException e)
				{
					changeCurrentStage_Request(CHECKERS_STATE_NEWGAME, false);
				}
				
				break;				
			}
			
			// Generic click sound if SFX are on
			mSoundManager.playSound(SFX_SELECT);
		}
	};
	
	// These are relevant to the crosspromo screen only
	private int				mTotalCrossPromAds = 12;
	
	/**
	 * Position i is one game in the images, names and packages arrays; these three are never
	 * shuffled, only the id arrays below are.
	 */
	private int[] crossProm_Images = {R.drawable.chess_256, 		
			R.drawable.checkers_256, 
			R.drawable.backgammon_256, 	
			R.drawable.fourinaline_256, 
			R.drawable.reversi_256,
			R.drawable.solitaire_256,
			R.drawable.moveit_256,
			R.drawable.stickyblocks_256,
			R.drawable.sudoku_256,
			R.drawable.spades_256, 
			R.drawable.hearts_256, 
			R.drawable.ginrummy_256,	
		};
	
	private String[] crossProm_Name = {"Chess", 		
			"Checkers", 	
			"Backgammon",
			"Four in a Line",
			"Reversi",
			"Solitaire",
			"Move it!",
			"Sticky Blocks",
			"Sudoku",
			"Spades",
			"Hearts",
			"Gin Rummy",
		
	};
	
	/**
	 * Appended to the package prefix when testing for installed games and opening the store; the
	 * free edition adds "free".
	 */
	private String[] crossProm_Package = {"chess", 		
			"checkers", 	
			"backgammon", 
			"fial", 
			"rr",
			"solitaire",
			"moveit",
			"stickyblocks",
			"sudoku",
			"spades",
			"hearts",
			"ginrummy", 	
			};	
	
	// Need to keep these in the same order as the images above
	private int[] crossPromButtons_Random = {R.id.CrossPromImage01, 		
			R.id.CrossPromImage02, 	
			R.id.CrossPromImage03, 	
			R.id.CrossPromImage04, 	
			R.id.CrossPromImage05, 	
			R.id.CrossPromImage06, 	
			R.id.CrossPromImage07, 	
			R.id.CrossPromImage08, 	
			R.id.CrossPromImage09, 	
			R.id.CrossPromImage10, 	
			R.id.CrossPromImage11, 	
			R.id.CrossPromImage12, 
			};	
	
	/**
	 * Shuffled with crossPromButtons_Random in the same swaps, so position i always names one
	 * slot's button, text, tick and holder.
	 */
	private int[] crossPromText_Random = {R.id.CrossPromText01, 		
			R.id.CrossPromText02, 	
			R.id.CrossPromText03, 	
			R.id.CrossPromText04, 	
			R.id.CrossPromText05, 	
			R.id.CrossPromText06, 	
			R.id.CrossPromText07, 	
			R.id.CrossPromText08, 	
			R.id.CrossPromText09, 	
			R.id.CrossPromText10, 	
			R.id.CrossPromText11, 	
			R.id.CrossPromText12, 
			};			
	
	private int[] crossPromTick_Random = {R.id.CrossPromTick01, 		
			R.id.CrossPromTick02, 	
			R.id.CrossPromTick03, 	
			R.id.CrossPromTick04, 	
			R.id.CrossPromTick05, 	
			R.id.CrossPromTick06, 	
			R.id.CrossPromTick07, 	
			R.id.CrossPromTick08, 	
			R.id.CrossPromTick09, 	
			R.id.CrossPromTick10, 	
			R.id.CrossPromTick11, 	
			R.id.CrossPromTick12,
			};							
	
	private int[] crossPromSlots_Random = {R.id.CrossPromImage01_holder, 		
			R.id.CrossPromImage02_holder, 	
			R.id.CrossPromImage03_holder, 	
			R.id.CrossPromImage04_holder, 	
			R.id.CrossPromImage05_holder, 	
			R.id.CrossPromImage06_holder, 	
			R.id.CrossPromImage07_holder, 	
			R.id.CrossPromImage08_holder, 	
			R.id.CrossPromImage09_holder, 	
			R.id.CrossPromImage10_holder, 	
			R.id.CrossPromImage11_holder, 	
			R.id.CrossPromImage12_holder,
			};		
	
	
	/**
	 * Filled each time the cross-promotion screen is built. Its size comes from
	 * mTotalCrossPromAds, which must stay declared above this field because field initialisers run
	 * in order.
	 */
	private boolean[] crossPromPaidInstalled = new boolean[mTotalCrossPromAds];
	
	/**
	 * Treats a package as installed when it has a launch intent that resolves to at least one
	 * activity; any exception gives false. A package with no launcher activity therefore counts as
	 * not installed.
	 */
	protected static boolean packageIsInstalled(String package_name, Context context) {

		boolean result = false;
		
	    try	{
	    	
	    	PackageManager pm = context.getPackageManager();
	    	Intent pi = pm.getLaunchIntentForPackage(package_name);

	        if (pi != null)	{
	        	
	            List<ResolveInfo> list = pm.queryIntentActivities(pi, PackageManager.MATCH_DEFAULT_ONLY);
	            if (list.size() > 0) {
	            	
	            	result = true;
	            }
	        }
	    }
	    catch (Exception e)	{
	    	
	        result = false;
	    }
    
	    return result;
	}	
	
	/**
	 * Hides the action bar on any touch when it is supported, and returns false so the touched
	 * view still handles the event.
	 */
	private View.OnTouchListener mActionBarClearOnTouchListener = new View.OnTouchListener() { 

		@Override
		public boolean onTouch(View v, MotionEvent event) {
		
			if (mActionBarCompatible == true) {
				
				ActionBarAPIWrapper.hideActionBar(mActivityContext);
			}
			return false;
		}
	};
	
	/**
	 * Counters for one level, saved by saveCurrentGame as three 4-byte values. A non-static inner
	 * class, so each instance holds a reference to the activity.
	 */
	public class StatsForLevel
	{
		public int			mWins = 0;
		public int			mDraws = 0;
		public int			mLosses = 0;				

		StatsForLevel() {
		}
	}
	
	/**
	 * Messages are matched by number.
	 */
	class ActivityHandler extends Handler	{
		
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			// Case 2: after a hint move the board's hint state is reset.
			case 2:

				if (mCheckersView.lastMoveWasAHint() == true)
				{
					mCheckersView.resetAfterHint();
				}
				
				break;
				
			// Open leave-confirmation dialogs are removed first so none can act on the finished
			// game; in demo mode a new game starts instead and play continues.
			case CheckersGridView.MESSAGE_CHECKERS_GAME_OVER:

				if (mCheckersView.isDemo() == false)
				{
					removeDialog(CHECKERS_DIALOG_SPLAT_CONFIRM_STATS);
					removeDialog(CHECKERS_DIALOG_SPLAT_CONFIRM);
				
					showDialog(CHECKERS_DIALOG_GAME_OVER);						
				}
				else
				{
					mCheckersView.setUpNewGame();
					mCheckersView.refreshBoardState(false);
					processNextGameStage();				
				}
				break;
				
			// The AI search has found its move; the view may already be gone after a screen
			// change, hence the check.
			case CheckersGridView.MESSAGE_CHECKERS_AI_MOVE_FOUND:

				if (mCheckersView != null)
				{
					mCheckersView.playAIMove();
				}
				break;
				
			// Codes 0 and 1: save the match (except in demo mode), unlock the board and, unless
			// the game is over, continue with the next stage. The game-over case is left to its
			// own message.
			case 0:
			case 1:

				if (mCheckersView != null)
				{
					if (mCheckersView.isDemo() == false)
					{
						saveCurrentGame(false);
					}
					
					mCheckersView.unlockBoard();
					
					if (mCheckersView.isGameOver() == false)
					{
						processNextGameStage();
					}
				}
				
				break;

			// Sound effects from the board are silent in demo mode.
			case CheckersGridView.MESSAGE_CHECKERS_SWISH_SFX:

				if (mCheckersView != null && mCheckersView.isDemo() == false)
				{
					mSoundManager.playSound(SFX_PIECESLIDE);
				}
				
				break;
				
			case CheckersGridView.MESSAGE_CHECKERS_PIECE_SFX:

				if (mCheckersView != null && mCheckersView.isDemo() == false)
				{
					mSoundManager.playSound(SFX_PIECEDROP);
				}
				
				break;
				
			case MESSAGE_RATING_MESSAGE:
				showDialog(CHECKERS_DIALOG_RATING);

				break;

			case MESSAGE_SHOW_CORRUPT_MESSAGE:
				showDialog(CHECKERS_DIALOG_CORRUPT_FILE);

				break;
				
			case MESSAGE_SHOW_NEW_FEATURE_INTRO:
				showDialog(CHECKERS_DIALOG_VERSION_POPUP_INTRO);
				
				break;
				
			// Does nothing without a bound service.
			case MESSAGE_POPUP:

				if (mBoundService != null) {
					
					if (AIFNET_popup_type == 0) {
						mBoundService.GetBanner(1, 1);
					} else if (AIFNET_popup_type == 1) {
						mBoundService.GetBanner(1, 2);
					} else if (AIFNET_popup_type == 2) {
						mBoundService.GetBanner(1, 3);
					}
				}
				
				break;
			
			// The layout's enter animation has finished: the layout is told, the board is unlocked
			// and play resumed on gameplay and the splash, the action bar reshown in gameplay, and
			// the page view of the new state tracked.
			case AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START:

				if (findViewById(R.id.AIF_LinearLayout) != null) {
					
					((AIF_LinearLayout)(findViewById(R.id.AIF_LinearLayout))).animationEndMessageReceived();
				}
				
				if (mAppState == CHECKERS_STATE_GAMEPLAY || mAppState == CHECKERS_STATE_SPLASH) {
					
					mCheckersView.unlockBoard();
					mCheckersView.refreshBoardState(false);
					processNextGameStage();
				}
				
				if (mAppState == CHECKERS_STATE_GAMEPLAY && mActionBarAlwaysShown == true && mActionBarActive == true) {
					
					ActionBarAPIWrapper.invalidateOptionsMenu(mActivityContext);
					ActionBarAPIWrapper.showActionBar(mActivityContext, false);
				}
				
				if (tracker != null) {
					switch (mAppState) {
					case CheckersActivity.CHECKERS_STATE_SPLASH:
						tracker.trackPageView("CHECKERS_STATE_SPLASH");
						break;
					case CheckersActivity.CHECKERS_STATE_CROSSPROM:
						tracker.trackPageView("CHECKERS_STATE_CROSSPROM");
						break;
					case CheckersActivity.CHECKERS_STATE_NEWGAME:
						tracker.trackPageView("CHECKERS_STATE_NEWGAME");
						break;
					case CheckersActivity.CHECKERS_STATE_NEWGAME_SETTINGS:
						tracker.trackPageView("CHECKERS_STATE_NEWGAME_SETTINGS");
						break;
					case CheckersActivity.CHECKERS_STATE_SETTINGS:
						tracker.trackPageView("CHECKERS_STATE_SETTINGS");
						break;
					case CheckersActivity.CHECKERS_STATE_HELP:
						tracker.trackPageView("CHECKERS_STATE_HELP");
						break;
					case CheckersActivity.CHECKERS_STATE_HELP2:
						tracker.trackPageView("CHECKERS_STATE_HELP2");
						break;
					case CheckersActivity.CHECKERS_STATE_GAMEPLAY:
						tracker.trackPageView("CHECKERS_STATE_GAMEPLAY");
						break;
					case CheckersActivity.CHECKERS_STATE_STATS:
						tracker.trackPageView("CHECKERS_STATE_STATS");
						break;
					}
				}
				
				break;				
				
			case AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END:
				
				// -1 stored here still means go back, so changeCurrentStage_Final pops the stack.
				changeCurrentStage_Final(mMoveToAfterDismissLayout);
				
				break;				
				
			default:
				break;
			}
		}
	}	
	
	/**
	 * Wraps a SoundPool. initSounds must run before addSound and playSound, and mSfxOn silences
	 * both play methods without unloading anything.
	 */
	public class SoundManager
	{
		private SoundPool			mSoundPool;
		private AudioManager		mAudioManager;

		private int[]				mLoadedSFXIDs;
		
		private Context				mContext;	
		
		public boolean					mSfxOn;

		public void initSounds(Context theContext, int aTotalSounds)
		{
			 // Must run before addSound. The pool allows 4 streams on AudioManager.STREAM_MUSIC, the
			 // same stream the volume is read from below.
			 mContext = theContext;

			 // Set up the sound manager
			 mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			 mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			 
			 mLoadedSFXIDs = new int[aTotalSounds];
		}
		
		public void addSound(int index, int soundId)
		{
			mLoadedSFXIDs[index] = mSoundPool.load(mContext, soundId, 1);
		}
		
		public void playSound(int index)
		{
			if (mSfxOn == false)
				return;

			// Volume is the music stream level as a fraction of its maximum, for example 6 of 15
			// gives 0.4; the slide sound plays at a third of that, about 0.13.
			float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);         
			streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);                 
			
			if (index == SFX_PIECESLIDE)
			{
				streamVolume /= 3;
			}
			// Priority 1, no loop, normal rate, the same volume on both channels.
			mSoundPool.play(mLoadedSFXIDs[index], streamVolume, streamVolume, 1, 0, 1.0f);
		}
		
		public void playLoopedSound(int index)
		{
			if (mSfxOn == false)
				return;
			
			float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);            
		    streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		    // Loop count -1 repeats the sound until the pool stops it.
		    mSoundPool.play(mLoadedSFXIDs[index], streamVolume, streamVolume, 1, -1, 1.0f);
		}

		public void increaseVolume()
	    {
		    if (mAudioManager != null)
		    {
		       	mAudioManager.adjustStreamVolume (AudioManager.STREAM_MUSIC, 
		       			AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		    }
	    }
		 
		public void decreaseVolume()
		{
			if (mAudioManager != null)
			    {
				mAudioManager.adjustStreamVolume (AudioManager.STREAM_MUSIC, 
		       			AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			    }
		}
	}
	
	/**
	 * Prepares everything before the first screen: the action bar mode and window features come
	 * first, then version name, interpolators, Heyzap, screen buckets, sounds, fresh stats and
	 * every saved preference. The status bar flags follow the saved choice, the first run marks
	 * the new-feature dialog as seen, and the splash state is entered.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        
		mActivityContext = this;		
		mScreenDensity = getResources().getDisplayMetrics().density;
				
		// Must come before requestWindowFeature and setTheme, which the platform accepts only
		// before any content is set.
		setActionBarCompatable();
		if (mActionBarActive == false) {
			
			requestWindowFeature(Window.FEATURE_NO_TITLE); 
		}
		else
		{
			setTheme(R.style.ParchmentTheme_Holo);
		}
		
        mVersionName = "Not Set";
        
		try {

			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Used as the prefix of every analytics category; it stays "Not Set" if the package
			// cannot be found.
			mVersionName = pInfo.versionName;
						
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}
		
		// Set the interpolators
		if (HelperAPIs.getAndroidVersion() >= 7)
		{
			mInterp_in = AnimationUtils.loadInterpolator(this, R.anim.interp_in);
			mInterp_out = AnimationUtils.loadInterpolator(this, R.anim.interp_out);
		}

		// Heyzap is only set up on SDK versions above 6
		if (Build.VERSION.SDK.contentEquals("3") == false && Build.VERSION.SDK.contentEquals("4") == false && Build.VERSION.SDK.contentEquals("5") == false && Build.VERSION.SDK.contentEquals("6") == false) {

	    	HeyzapLib.setFlags(8388608);
	        mHeyzapInstalled = CheckersActivity.packageIsInstalled("com.heyzap.android", this);
	        if (mHeyzapInstalled == true) {
	        	
	        	HeyzapLib.load(this);
	        }
		}
        
        mScreenSize = HelperAPIs.getScreenSize(mActivityContext);
        mDensityScale = getResources().getDisplayMetrics().density;		

		// Ratio of the second size entry to the first; for example 800 over 480 is about 1.67,
		// long, and 1024 over 768 is 1.33, short.
		float aspectRatio = (float)mScreenSize[1]/(float)mScreenSize[0];
		mGeneralScreenAspect = SCREEN_ASPECT_MEDIUM;
		if (aspectRatio <= 1.4f) {
			
			mGeneralScreenAspect = SCREEN_ASPECT_SHORT;
		} else if (aspectRatio >= 1.6f) {
			
			mGeneralScreenAspect = SCREEN_ASPECT_LONG;
		}

		// Each side in inches is pixels over dots per inch; for example 480 by 800 at 240 dpi is 2
		// by 3.33 inches, a diagonal of about 3.89, medium.
		float inchesX = (float)mScreenSize[0] / getResources().getDisplayMetrics().xdpi;
		float inchesY = (float)mScreenSize[1] / getResources().getDisplayMetrics().ydpi;
		float diagonalInches = (float)Math.sqrt(inchesX * inchesX + inchesY * inchesY);
		
		mGeneralScreenSize = SCREEN_SIZE_MEDIUM;
		if (diagonalInches < 3.4f) {
			
			mGeneralScreenSize = SCREEN_SIZE_SMALL;
		} else if (diagonalInches > 4.5f) {
			
			mGeneralScreenSize = SCREEN_SIZE_LARGE;
		}
		
		// Initialise the sound manager and preload sfx
		mSoundManager = new SoundManager();
		
		if (mSoundManager != null) {
		
			mSoundManager.initSounds(this, sfxResourceIDs.length);
			for (int i=0;i<sfxResourceIDs.length;i++) {
			
				mSoundManager.addSound(i, sfxResourceIDs[i]);
			}
			// Created before any restore, since restoreGame writes into existing entries.
			for (int i=0;i<10;i++) {
				
				mStatsPerLevel[i] = new StatsForLevel();
			}
			SharedPreferences settings = getSharedPreferences(CHECKERS_PREFS_NAME, Context.MODE_PRIVATE);
			// Status bar hidden by default except on large screens.
			mHideStatusBar = settings.getBoolean("statusBar", mGeneralScreenSize != SCREEN_SIZE_LARGE);
			mScreenTransitions = settings.getBoolean("screenTransitions", true);
			mShowAids = settings.getBoolean("showAids", true);
			mFlip2PBoard = settings.getBoolean("flipBoard", true);
			mShowThinking = settings.getBoolean("showThinking", true);
			mSoundManager.mSfxOn = settings.getBoolean("sfx", true);
			mNewFeatureMessageDone_ShowThinking = settings.getBoolean("newfeature1", false);
			mLastIntroSoundChoice = settings.getBoolean("lastSoundChoice", true);
			mDontShowStartApp = settings.getBoolean("mDontShowStartApp", false);
			mVersionDialogDoneUpTo = settings.getInt("versionDialog", 0);
			mForcedCaptures = settings.getBoolean("forcedCaptures", false);
			mBoardSelection = settings.getInt("boardSelection", 0);
			mPieceSelection = settings.getInt("pieceSelection", 0);
			mPlayAs = settings.getInt("playAs", 2);
			mDifficulty = settings.getInt("difficulty", 0);
			mHumanPlayers = settings.getInt("humanPlayers", 1);
			mRunCount = settings.getInt("runCount", -2);
			mAdNetwork = settings.getInt("adNetwork", 2);
			mRatingMessageCounter = settings.getInt("ratingCounter", 0);		
			mChangedBoardorPieces = settings.getBoolean("changedBoardorPieces2", false);
			mGamesCompleted_Analytics = settings.getInt("mGamesCompleted_Analytics2", 0);
			mQuickMoves = settings.getBoolean("quickMoves", mRunCount == -2);	// Quick moves default to on for the first run
			// Incremented after the quick-moves default is read, so that default sees -2 only on
			// the first run.
			mRunCount++;
			
		    // Create the font
		    mChessFont = Typeface.createFromAsset(getAssets(), "TheanoOldStyle-Regular.ttf");
			
	    	if (mHideStatusBar == true) {
	    		
	    			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					if (mActionBarActive == false)
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	    	} else {
	    		
	    			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					if (mActionBarActive == false)
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	    	}

			// After the new-feature dialog, or on the first run, the marker is held at 2.
			if (mVersionDialogDoneUpTo >= 2 || mRunCount < 0)
			{
				mVersionDialogDoneUpTo = 2;
			}
						
			// The starting state of -1 is pushed onto the view stack first, so popping back down to
			// it finishes the activity.
			changeCurrentStage_Final(CHECKERS_STATE_SPLASH);
				
		} else {
			
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
	}
	
	@Override
	protected void onStop() {
        
		super.onStop();
	}
	
	/**
	 * Saves settings, records and, when the board allows, the match, then marks the activity
	 * paused. On the human's turn any search, such as a hint, is abandoned; an AI search is left
	 * running.
	 */
	@Override
	protected void onPause() {
		
		super.onPause();
	
		saveCurrentGame(false);
		
		mIsPaused = true;
		if (mCheckersView != null && mAppState == CHECKERS_STATE_GAMEPLAY) {
			if (!mCheckersView.isAIMove() && !mCheckersView.isGameOver())
				mCheckersView.abandonAISearch();
		}
	}
	
	/**
	 * On the splash, dialogs cached from earlier are removed. In gameplay, when paused on the
	 * human's turn, the flag is cleared first so processNextGameStage is not blocked, and play
	 * resumes.
	 */
	@Override
	protected void onResume() {

		if (mAppState == CHECKERS_STATE_SPLASH)
		{
			// Clean up any popups that may still have been in the cache from before
			removeDialog(CHECKERS_DIALOG_GAME_OVER);
			removeDialog(CHECKERS_DIALOG_RECOMMEND_WARNING);
			removeDialog(CHECKERS_DIALOG_SPLAT_CONFIRM);
			removeDialog(CHECKERS_DIALOG_RATING);
			removeDialog(CHECKERS_DIALOG_SPLAT_CONFIRM_STATS);
			removeDialog(CHECKERS_DIALOG_RESET_STATS);
			removeDialog(CHECKERS_DIALOG_VERSION_POPUP_INTRO);
		}
     		
		if (mCheckersView != null)
		{
			if (mIsPaused == true && mAppState == CHECKERS_STATE_GAMEPLAY)
			{
				if (mCheckersView.isAIMove() == false && mCheckersView.isGameOver() == false)
				{
					mIsPaused = false;
					processNextGameStage();
				}
			}
		}
		
		mIsPaused = false;
		super.onResume();
	}
	
	/**
	 * Cleans up the current screen, releases the sound pool, and removes pending handler messages
	 * so none reach an activity that is gone.
	 */
	@Override
	protected void onDestroy() {
		
		super.onDestroy();

		cleanUpStage(mAppState);
		
		if (mSoundManager != null && mSoundManager.mSoundPool != null) {
			mSoundManager.mSoundPool.release();
		}
		
		if (mActivityHandler != null) {
			mActivityHandler.removeCallbacksAndMessages(null);
			mActivityHandler = null;
		}
	}
	
	/**
	 * Big-endian: the highest byte first, so 258 becomes {0, 0, 1, 2}.
	 */
	public static final byte[] intToByteArray(int value) {
		
	    return new byte[] {
	            (byte)(value >>> 24),
	            (byte)(value >>> 16),
	            (byte)(value >>> 8),
	            (byte)value};
	}	

	/**
	 * Inverse of intToByteArray. The lower three bytes are masked to 0 to 255 while the top byte
	 * keeps its sign, so {0, 0, 1, 2} gives 258 and {-1, -1, -1, -1} gives -1.
	 */
	public static final int byteArrayToInt(byte [] b) {
		
	    return (b[0] << 24)
	            + ((b[1] & 0xFF) << 16)
	            + ((b[2] & 0xFF) << 8)
	            + (b[3] & 0xFF);
	}	

	
	/**
	 * Commits every preference and writes the records on each call; then, only in gameplay with a
	 * board view, writes the match unless aRecordsOnly is set or the view reports it cannot be
	 * saved now. Returns false only when the layout is animating in gameplay or the match save
	 * fails; errors while writing the records are printed and passed over.
	 */
	public boolean saveCurrentGame(boolean aRecordsOnly) {

		// Save preferences
		SharedPreferences settings = getSharedPreferences(CHECKERS_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean("statusBar", mHideStatusBar);
    	editor.putBoolean("screenTransitions", mScreenTransitions);
    	editor.putBoolean("showAids", mShowAids);
    	editor.putBoolean("quickMoves", mQuickMoves);
    	editor.putBoolean("flipBoard", mFlip2PBoard);
    	editor.putBoolean("showThinking", mShowThinking);
    	editor.putBoolean("sfx", mSoundManager.mSfxOn);
    	editor.putBoolean("newfeature1", mNewFeatureMessageDone_ShowThinking);
    	editor.putBoolean("forcedCaptures", mForcedCaptures);
    	editor.putBoolean("lastSoundChoice", mLastIntroSoundChoice);
    	editor.putInt("boardSelection", mBoardSelection);
    	editor.putInt("pieceSelection", mPieceSelection);
    	editor.putInt("playAs", mPlayAs);
    	editor.putInt("difficulty", mDifficulty);
    	editor.putInt("humanPlayers", mHumanPlayers);
    	editor.putInt("runCount", mRunCount);
    	editor.putInt("adNetwork", mAdNetwork);
    	editor.putInt("versionDialog", mVersionDialogDoneUpTo);
    	editor.putInt("ratingCounter", mRatingMessageCounter);
    	editor.putBoolean("mDontShowStartApp", mDontShowStartApp);
    	editor.putBoolean("changedBoardorPieces2", mChangedBoardorPieces);
    	editor.putInt("mGamesCompleted_Analytics2", mGamesCompleted_Analytics);
    	editor.commit();
        
		// Save the records to phone memory, and also to the SD card if it is writable
	    int fileNumber = 0;
	    boolean externalWritable;
	    // One internal copy, plus one on external storage when it is mounted writable; a read-only
	    // mount counts as unwritable.
	    int filesToDo = 1;
	    String state = Environment.getExternalStorageState();
	    
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	
	        externalWritable = true;
	        filesToDo = 2;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        
	    	externalWritable = false;
	    } else {
	    	
	        externalWritable = false;
	    }
	    
	    
		while (fileNumber < filesToDo) {
			
			try {
				
				FileOutputStream outStream = null;
				
				if (fileNumber == 0) {
					
					outStream = openFileOutput(SAVED_RECORDS_NAME, Context.MODE_PRIVATE);
				} else {
				
					File sdCard = Environment.getExternalStorageDirectory();			
					try {
						
				        File dir = new File (sdCard, AIF_FOLDER);	            
			        	// An existing folder or file is left as it is; the stream then replaces
			        	// the file's contents.
			        	dir.mkdir();
						File outputFile = new File (dir, VERSION_FOR_AMAZON == true ? GAME_FILE_FREE : GAME_FILE_PAID);	            
						outputFile.createNewFile();	   
			            outStream = new FileOutputStream(outputFile);	           
					
					} catch (IOException e) {
						
						outStream = null;
						e.printStackTrace();
					}
				}
								
				if (outStream != null) {
												
					try {
						
				        // One version byte, then wins, draws and losses for each of the ten levels
				        // as 4-byte big-endian ints: 1 + 10 × 12 = 121 bytes.
				        outStream.write(SAVE_VERSION_NUMBER_RECORDS);
				        for (int i=0;i<10;i++) {
				        	
				        	outStream.write(intToByteArray(mStatsPerLevel[i].mWins));
				        	outStream.write(intToByteArray(mStatsPerLevel[i].mDraws));
				        	outStream.write(intToByteArray(mStatsPerLevel[i].mLosses));
				        }
				        outStream.close();
					} catch (IOException e) {
						
						e.printStackTrace();
					}
				}
			}
			catch (FileNotFoundException e) {
				
				// Only the internal open can reach this catch, since the external open's own catch
				// takes a FileNotFoundException as an IOException; the loop then ends without
				// trying external storage.
				break;
			}
			
			// At end of loop, add 1 to access the next location
			fileNumber++;
		}

		// If game is not in interrupted state, don't try to save game. CheckersGridView::IsGameSavableNow()
    	if (mAppState == CHECKERS_STATE_GAMEPLAY && mCheckersView != null) {
    		
    		// Do not save while the layout is animating
    		if (findViewById(R.id.AIF_LinearLayout) != null && ((AIF_LinearLayout)(findViewById(R.id.AIF_LinearLayout))).getLayoutState() != AIF_LinearLayout.STATE_ACTIVE) {
				// In gameplay, nothing is written while the layout animates, and false is returned
				// even when only records were asked for.
				return false;
			}
    		
			if (mCheckersView.IsGameSavableNow() == true && aRecordsOnly == false) {
				try {
					
					FileOutputStream outStream = openFileOutput(SAVED_GAME_NAME, Context.MODE_PRIVATE);
					boolean saved = mCheckersView.SaveCurrentGame(outStream);
					outStream.close();
					
					if (saved == false) {
						
						return false;
					}
				}
				catch (IOException e) {
					
					return false;
				}
			}
		}
    		
		return true;
	}
	
	/**
	 * Reads the records from internal storage, or with aFromSD from external storage, trying the
	 * file chosen by VERSION_FOR_AMAZON first. A newer version byte leaves the counters unchanged.
	 * Then, in gameplay with a board view and aRecordsOnly false, it restores the match: a missing
	 * file returns false, and an unreadable one is deleted, the corrupt-file dialog is posted a
	 * second later, and false is returned. Otherwise true.
	 */
	public boolean restoreGame(boolean aRecordsOnly, boolean aFromSD) {
		
		// Load the records from internal memory, or from the SD card if requested
		try {
			
			FileInputStream inStream = null;
			
			if (aFromSD == true) {

				boolean externalReadable;

				String state = Environment.getExternalStorageState();
				
				if (Environment.MEDIA_MOUNTED.equals(state)) {
				    externalReadable = true;
				} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				    externalReadable = true;
				} else {
				    externalReadable = false;
				}
				
				if (externalReadable == true) {
					
					File sdCard = Environment.getExternalStorageDirectory();				
					String firstChoice = VERSION_FOR_AMAZON == true ? GAME_FILE_FREE : GAME_FILE_PAID;
					String secondChoice = VERSION_FOR_AMAZON == true ? GAME_FILE_PAID : GAME_FILE_FREE;
					
					try {
						
						File inputFile = new File (sdCard, AIF_FOLDER+"//"+firstChoice);
						inStream = new FileInputStream(inputFile);
						
					} catch (IOException e) {
						
						inStream = null;
						e.printStackTrace();
					}
					
					if (inStream == null) {
	
						try {
							
					        File inputFile = new File (sdCard, AIF_FOLDER+"//"+secondChoice);
					        inStream = new FileInputStream(inputFile);
							
						} catch (IOException e) {
							
							inStream = null;
							e.printStackTrace();
						}
					}
				}

				
			} else {
			
				// A missing internal file is caught below and leaves the counters as they were.
				inStream = openFileInput(SAVED_RECORDS_NAME);
			}
			
			if (inStream != null) {
								
				try {
			        
					byte temp[] = new byte[4];
		        	byte saveVersion[] = new byte [1];			        	
			        inStream.read(saveVersion);

			        // A higher version byte skips the counters but the stream is still closed.
			        if (saveVersion[0] > SAVE_VERSION_NUMBER_RECORDS)
					{
						assert(false);
					}	
			        else
			        {
				        for (int i=0;i<10;i++) {
				        				        	
							inStream.read(temp);
							mStatsPerLevel[i].mWins = byteArrayToInt(temp);
						
				        	inStream.read(temp);
							mStatsPerLevel[i].mDraws = byteArrayToInt(temp);
	
				        	inStream.read(temp);
							mStatsPerLevel[i].mLosses = byteArrayToInt(temp);
				        }
			        }
			        inStream.close();
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}
		}
		catch (FileNotFoundException e) {
			
	
		}

		// If game is not in interrupted state, don't try to load game. CheckersGridView::IsGameSavableNow()
    	if (mAppState == CHECKERS_STATE_GAMEPLAY && mCheckersView != null && aRecordsOnly == false) {
			try {
				
				FileInputStream inStream = openFileInput(SAVED_GAME_NAME);
				boolean restored = mCheckersView.RestoreSavedGame(inStream);
				inStream.close();
				
				if (restored == false) {
								
					// The saved game could not be restored, so delete it and tell the user
					deleteFile(SAVED_GAME_NAME);
					// Posted one second later rather than shown at once, so the dialog opens after
					// the gameplay screen is built.
					mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_SHOW_CORRUPT_MESSAGE), 1000);
					
					return false;
				}
			}
			catch (IOException e) {
				
				return false;
			}
		}
    		
		return true;
	}
	
	/**
	 * Adds this stage at the end of the view stack, if there is room
	 * @param aNew
	 */
	private void pushViewStack(int aNew) {

		if (mViewStackCurrent < MAX_STACK_ENTRIES)
		{
			mViewStackContents[mViewStackCurrent] = aNew;
			mViewStackCurrent++;
		}
	}
	
	/**
	 * Returns the most recent entry, or -1 when empty. The first push stores -1 as well, so both
	 * mean there is no earlier screen.
	 */
	private int popViewStack() {

		if (mViewStackCurrent > 0)
		{
			mViewStackCurrent--;
			return mViewStackContents[mViewStackCurrent];
		}
		
		return -1;
	}
	
	/**
	 * Action bar on Android version 11 and above, as HelperAPIs reports it, and off at 10 and
	 * below; active always follows compatible.
	 */
	public void setActionBarCompatable() {
		
		if (HelperAPIs.getAndroidVersion() <= 10) {
			
			mActionBarCompatible = false;
		} else {
			
			mActionBarCompatible = true;
		}
		
		if (mActionBarCompatible == true) {
			
			mActionBarActive = true;
		} else {
			
			mActionBarActive = false;
		}
	}	
	
	/**
	 * Performs the switch. For -1 it pops the stack and finishes the activity when that yields -1;
	 * for a forward move it sets the state and pushes the old one, except cross-promotion, which
	 * is never pushed. Entering gameplay from the new game menu also pushes its settings screen.
	 * It then cleans up the old screen, inflates and wires the new layout, and gives the animated
	 * layout the handler, transition setting and interpolators.
	 */
	public void changeCurrentStage_Final(int aNewStage) {

		mAppState_Previous = mAppState;
		
		if (aNewStage == -1) {

			// Get the previous screen from the stack
			mAppState = popViewStack();
			if (mAppState == -1) {
				
				finish();
				return;
			}
		} else {
			
			mAppState = aNewStage;
			
			// Add the old screen into the stack unless it was the cross-promotion screen
			if (mAppState_Previous != CHECKERS_STATE_CROSSPROM) {
				pushViewStack(mAppState_Previous);
			}
			
			if (aNewStage == CHECKERS_STATE_GAMEPLAY && mAppState_Previous == CHECKERS_STATE_NEWGAME) {
				pushViewStack(CHECKERS_STATE_NEWGAME_SETTINGS);
			}
		}		

		cleanUpStage(mAppState_Previous);
       	
    	WindowManager w = getWindowManager();
    	Display d = w.getDefaultDisplay();
    	int width = d.getWidth();
    	int height = d.getHeight();

		switch (mAppState) {
		case CHECKERS_STATE_SPLASH:
			
			// -----------------------------------------------------------
			// Follows the standard XML layout format
			
		    setContentView(R.layout.splash);	    
		    mCheckersView = (CheckersGridView)findViewById(R.id.checkers);
		    
			// Randomise the board and piece images, and initiate the view
			Random rand = new Random();
			int bidx = rand.nextInt(boardButtons.length);
			int pidx = rand.nextInt(pieceButtons.length);
			// Re-roll the last board and the later piece sets once
			if (bidx == 6)
				bidx = rand.nextInt(boardButtons.length);
			if (pidx > 2)
				pidx = rand.nextInt(pieceButtons.length);				

			mCheckersView.initView(mActivityHandler, null, null, null, null, null, mShowAids, false, false, false, false, bidx, pidx);
			mCheckersView.setUpNewMatch(-1, 14, 0, (mForcedCaptures == true ? 0 : 1));
			
    		// Records come from the internal file when it exists, otherwise from the external
    		// copy.
    		try
			{
    			openFileInput(SAVED_RECORDS_NAME).close();
    				        				        				        			    				        			            
		        restoreGame(true, false);		        
			}
			catch (IOException e)
			{			   
				restoreGame(true, true);
			}
			
		    ((Button)findViewById(R.id.ButtonPlay)).requestFocus();
		    
		    ((CheckBox)findViewById(R.id.Intro_CheckBox)).setChecked(mLastIntroSoundChoice);
		    
		    // Hide the Heyzap button on old SDK versions or when Heyzap is not installed
			if (Build.VERSION.SDK.contentEquals("3") == true || Build.VERSION.SDK.contentEquals("4") == true || Build.VERSION.SDK.contentEquals("5") == true || Build.VERSION.SDK.contentEquals("6") == true || mHeyzapInstalled == false) { 
				
				(findViewById(R.id.hzbutton)).setVisibility(View.INVISIBLE);
			} else {
				
				(findViewById(R.id.hzbutton)).setOnClickListener(mClickListener);
			}

			// Text sizes scale with the display: a 480-pixel width gives 20 px for the title, an
			// 800-pixel height gives 33 px for Play, or 25 px on large screens.
			int buttonTextSize = width / 24;
			int buttonTextSize2 = height / 24;
			
			if (mGeneralScreenSize == SCREEN_SIZE_LARGE) {
				buttonTextSize2 = height / 32;
			}
			
			((TextView)findViewById(R.id.TextView01)).setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
			((Button)findViewById(R.id.ButtonPlay)).setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize2);
			
			((CheckBox)findViewById(R.id.Intro_CheckBox)).setTypeface(mChessFont, Typeface.BOLD);
			((Button)findViewById(R.id.ButtonPlay)).setTypeface(mChessFont, Typeface.BOLD);

			// End standard XML format
			// -----------------------------------------------------------

			((Button)findViewById(R.id.ButtonPlay)).setOnClickListener(mClickListener);
			break;
			
		case CHECKERS_STATE_CROSSPROM:

		    setContentView(R.layout.crossprom_dynamic);

		    // A depth of 2 or less means only -1 and the splash lie below, so the exit reads
		    // continue rather than back.
		    if (mViewStackCurrent <= 2) {
		    	
		    	((TextView)findViewById(R.id.CrossProm_ExitButton)).setText(R.string.continue_message);
		    } else {
		    	
		    	((TextView)findViewById(R.id.CrossProm_ExitButton)).setText(R.string.back);		    	
		    }
		    
		    // Randomise the slot order, with its partner piece (image and text)
		    rand = new Random();
		    		    
		    // Twice as many swaps as there are slots, as random picks will sometimes clash
			for (int i=0;i<crossPromSlots_Random.length * 2;i++) {
		    
		    	// Each pass swaps the same two positions in all four id arrays. The arrays are
		    	// fields, so each visit shuffles the order left by the previous one.
		    	int a = rand.nextInt(crossPromSlots_Random.length);
		    	int b = rand.nextInt(crossPromSlots_Random.length);
		    	
		    	int temp = crossPromSlots_Random[a];
		    	crossPromSlots_Random[a] = crossPromSlots_Random[b];
		    	crossPromSlots_Random[b] = temp;

		    	temp = crossPromButtons_Random[a];
		    	crossPromButtons_Random[a] = crossPromButtons_Random[b];
		    	crossPromButtons_Random[b] = temp;

		    	temp = crossPromText_Random[a];
		    	crossPromText_Random[a] = crossPromText_Random[b];
		    	crossPromText_Random[b] = temp;

		    	temp = crossPromTick_Random[a];
		    	crossPromTick_Random[a] = crossPromTick_Random[b];
		    	crossPromTick_Random[b] = temp;
		    }
    		
			for (int i=0;i<mTotalCrossPromAds;i++)
    		{
    			ImageButton tempView = ((ImageButton)findViewById(crossPromButtons_Random[i]));
    			tempView.setImageResource(crossProm_Images[i]);
    			tempView.setOnClickListener(mClickListener);
    			
    			((TextView)findViewById(crossPromText_Random[i])).setText(crossProm_Name[i]);
    			((TextView)findViewById(crossPromText_Random[i])).setTypeface(mChessFont, Typeface.BOLD);
    			
    			// See if game is already installed
    			crossPromPaidInstalled[i] = false;
    			
    			// The paid package is tested first; the free one is checked only when the paid one
    			// is absent.
    			if (CheckersActivity.packageIsInstalled("uk.co.zalnovik."+crossProm_Package[i], this) == true)
    			{
    				crossPromPaidInstalled[i] = true;
    			}				 
    			if (crossPromPaidInstalled[i] == true || CheckersActivity.packageIsInstalled("uk.co.zalnovik."+crossProm_Package[i]+"free", this) == true)
    			{
					(findViewById(crossPromTick_Random[i])).setVisibility(View.VISIBLE);
    				// Installed games are dimmed to alpha 70 and ticked; others are fully opaque
    				// with no tick.
    				tempView.setAlpha(70);
    			}
    			else
    			{
    				(findViewById(crossPromTick_Random[i])).setVisibility(View.INVISIBLE);
					tempView.setAlpha(255);
    			}
    		}
			
			if (findViewById(R.id.TextView02) != null)
			{
				((TextView)findViewById(R.id.TextView02)).setTypeface(mChessFont, Typeface.BOLD);
			}
			if (findViewById(R.id.CrossProm_ViewAll) != null)
			{
				((TextView)findViewById(R.id.CrossProm_ViewAll)).setTypeface(mChessFont, Typeface.BOLD);			    
				(findViewById(R.id.CrossProm_ViewAll)).setOnClickListener(mClickListener);
			}
			((TextView)findViewById(R.id.CrossProm_ExitButton)).setTypeface(mChessFont, Typeface.BOLD);			    
			(findViewById(R.id.CrossProm_ExitButton)).setOnClickListener(mClickListener);
			(findViewById(R.id.CrossProm_ExitButton)).requestFocus();
		   	break;
		   	
		case CHECKERS_STATE_NEWGAME:
			
			// -----------------------------------------------------------
			// Follows the standard XML layout format

		    setContentView(R.layout.newgame);

			((Button)findViewById(R.id.EasyButton)).requestFocus();
			
			((Button)findViewById(R.id.EasyButton)).setTypeface(mChessFont, Typeface.BOLD);
			((Button)findViewById(R.id.MediumButton)).setTypeface(mChessFont, Typeface.BOLD);
			((Button)findViewById(R.id.SettingsButton)).setTypeface(mChessFont, Typeface.BOLD);
			((Button)findViewById(R.id.HardButton)).setTypeface(mChessFont, Typeface.BOLD);
			((Button)findViewById(R.id.HelpButton)).setTypeface(mChessFont, Typeface.BOLD);
			((Button)findViewById(R.id.StatsButton)).setTypeface(mChessFont, Typeface.BOLD);

			// End standard XML format
			// -----------------------------------------------------------
			
			(findViewById(R.id.EasyButton)).setOnClickListener(mClickListener);
			(findViewById(R.id.MediumButton)).setOnClickListener(mClickListener);
			(findViewById(R.id.SettingsButton)).setOnClickListener(mClickListener);
			(findViewById(R.id.HardButton)).setOnClickListener(mClickListener);
			(findViewById(R.id.HelpButton)).setOnClickListener(mClickListener);
			(findViewById(R.id.StatsButton)).setOnClickListener(mClickListener);
			
			break;			

		case CHECKERS_STATE_NEWGAME_SETTINGS:	
		
		    setContentView(R.layout.newgamesettings);

		    // With one player the current side and level are highlighted; with two, the side and
		    // level labels are greyed and all their buttons dimmed and disabled, since a
		    // two-player match always uses side 2.
		    if (mHumanPlayers == 1)
		    {
				((ImageButton)findViewById(R.id.PlayAsBoth)).setAlpha(mPlayAs == 2 ? 255 : 128);
				((ImageButton)findViewById(R.id.PlayAsWhite)).setAlpha(mPlayAs == 0 ? 255 : 128);
				((ImageButton)findViewById(R.id.PlayAsBlack)).setAlpha(mPlayAs == 1 ? 255 : 128);
				
				((ImageButton)findViewById(R.id.Difficulty1)).setAlpha(mDifficulty == 0 ? 255 : 128);
				((ImageButton)findViewById(R.id.Difficulty2)).setAlpha(mDifficulty == 1 ? 255 : 128);
				((ImageButton)findViewById(R.id.Difficulty3)).setAlpha(mDifficulty == 2 ? 255 : 128);
				((ImageButton)findViewById(R.id.Difficulty4)).setAlpha(mDifficulty == 3 ? 255 : 128);
				((ImageButton)findViewById(R.id.Difficulty5)).setAlpha(mDifficulty == 4 ? 255 : 128);
				((ImageButton)findViewById(R.id.Difficulty6)).setAlpha(mDifficulty == 5 ? 255 : 128);
				((ImageButton)findViewById(R.id.Difficulty7)).setAlpha(mDifficulty == 6 ? 255 : 128);
				((ImageButton)findViewById(R.id.Difficulty8)).setAlpha(mDifficulty == 7 ? 255 : 128);
				((ImageButton)findViewById(R.id.Difficulty9)).setAlpha(mDifficulty == 8 ? 255 : 128);
				((ImageButton)findViewById(R.id.Difficulty10)).setAlpha(mDifficulty == 9 ? 255 : 128);		    	
		    }
		    else
		    {				
				((TextView)findViewById(R.id.TextView02)).setTextColor(Color.GRAY);
				((TextView)findViewById(R.id.TextView03)).setTextColor(Color.GRAY);
				
				((ImageButton)findViewById(R.id.PlayAsBoth)).setAlpha(128);
				((ImageButton)findViewById(R.id.PlayAsWhite)).setAlpha(128);
				((ImageButton)findViewById(R.id.PlayAsBlack)).setAlpha(128);
				
				((ImageButton)findViewById(R.id.Difficulty1)).setAlpha(128);
				((ImageButton)findViewById(R.id.Difficulty2)).setAlpha(128);
				((ImageButton)findViewById(R.id.Difficulty3)).setAlpha(128);
				((ImageButton)findViewById(R.id.Difficulty4)).setAlpha(128);
				((ImageButton)findViewById(R.id.Difficulty5)).setAlpha(128);
				((ImageButton)findViewById(R.id.Difficulty6)).setAlpha(128);
				((ImageButton)findViewById(R.id.Difficulty7)).setAlpha(128);
				((ImageButton)findViewById(R.id.Difficulty8)).setAlpha(128);
				((ImageButton)findViewById(R.id.Difficulty9)).setAlpha(128);
				((ImageButton)findViewById(R.id.Difficulty10)).setAlpha(128);
				
				((ImageButton)findViewById(R.id.PlayAsBoth)).setEnabled(false);
				((ImageButton)findViewById(R.id.PlayAsWhite)).setEnabled(false);
				((ImageButton)findViewById(R.id.PlayAsBlack)).setEnabled(false);
				
				((ImageButton)findViewById(R.id.Difficulty1)).setEnabled(false);
				((ImageButton)findViewById(R.id.Difficulty2)).setEnabled(false);
				((ImageButton)findViewById(R.id.Difficulty3)).setEnabled(false);
				((ImageButton)findViewById(R.id.Difficulty4)).setEnabled(false);
				((ImageButton)findViewById(R.id.Difficulty5)).setEnabled(false);
				((ImageButton)findViewById(R.id.Difficulty6)).setEnabled(false);
				((ImageButton)findViewById(R.id.Difficulty7)).setEnabled(false);
				((ImageButton)findViewById(R.id.Difficulty8)).setEnabled(false);
				((ImageButton)findViewById(R.id.Difficulty9)).setEnabled(false);
				((ImageButton)findViewById(R.id.Difficulty10)).setEnabled(false);
		    }
		    
			((ImageButton)findViewById(R.id.On)).setAlpha(mForcedCaptures == true ? 255 : 128);
			((ImageButton)findViewById(R.id.Off)).setAlpha(mForcedCaptures == false ? 255 : 128);		
			
			((ImageButton)findViewById(R.id.PlayAsBoth)).setImageResource(firstPlayerALT[mPieceSelection]);
			((ImageButton)findViewById(R.id.PlayAsBlack)).setImageResource(firstPlayerW[mPieceSelection]);
			((ImageButton)findViewById(R.id.PlayAsWhite)).setImageResource(firstPlayerB[mPieceSelection]);
			
		    ((TextView)findViewById(R.id.TextView01)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.TextView02)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.TextView03)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.TextView04)).setTypeface(mChessFont, Typeface.BOLD);
			((Button)findViewById(R.id.NewGameSettings_ContinueButton)).setTypeface(mChessFont, Typeface.BOLD);
			((Button)findViewById(R.id.NewGameSettings_ExitButton)).setTypeface(mChessFont, Typeface.BOLD);
			
			(findViewById(R.id.NewGameSettings_ContinueButton)).requestFocus();
			(findViewById(R.id.PlayAsBoth)).setOnClickListener(mClickListener);
			(findViewById(R.id.PlayAsWhite)).setOnClickListener(mClickListener);
			(findViewById(R.id.PlayAsBlack)).setOnClickListener(mClickListener);
			(findViewById(R.id.On)).setOnClickListener(mClickListener);
			(findViewById(R.id.Off)).setOnClickListener(mClickListener);
			(findViewById(R.id.Difficulty1)).setOnClickListener(mClickListener);
			(findViewById(R.id.Difficulty2)).setOnClickListener(mClickListener);
			(findViewById(R.id.Difficulty3)).setOnClickListener(mClickListener);
			(findViewById(R.id.Difficulty4)).setOnClickListener(mClickListener);
			(findViewById(R.id.Difficulty5)).setOnClickListener(mClickListener);
			(findViewById(R.id.Difficulty6)).setOnClickListener(mClickListener);
			(findViewById(R.id.Difficulty7)).setOnClickListener(mClickListener);
			(findViewById(R.id.Difficulty8)).setOnClickListener(mClickListener);
			(findViewById(R.id.Difficulty9)).setOnClickListener(mClickListener);
			(findViewById(R.id.Difficulty10)).setOnClickListener(mClickListener);
			(findViewById(R.id.NewGameSettings_ContinueButton)).setOnClickListener(mClickListener);
			(findViewById(R.id.NewGameSettings_ExitButton)).setOnClickListener(mClickListener);

			break;			
			
		case CHECKERS_STATE_SETTINGS:	
			
		    setContentView(R.layout.settings);

			(findViewById(R.id.Settings_CheckBox01)).requestFocus();
			
		    (findViewById(R.id.Board)).setOnClickListener(mClickListener);
		    (findViewById(R.id.BoardArrowLeft)).setOnClickListener(mClickListener);
		    (findViewById(R.id.BoardArrowRight)).setOnClickListener(mClickListener);
		    (findViewById(R.id.Piece)).setOnClickListener(mClickListener);
		    (findViewById(R.id.PieceArrowLeft)).setOnClickListener(mClickListener);
		    (findViewById(R.id.PieceArrowRight)).setOnClickListener(mClickListener);		
		    
			(findViewById(R.id.Settings_CheckBox01)).setOnClickListener(mClickListener);		    
			(findViewById(R.id.Settings_CheckBox02)).setOnClickListener(mClickListener);
			(findViewById(R.id.Settings_CheckBox03)).setOnClickListener(mClickListener);
			(findViewById(R.id.Settings_CheckBox04)).setOnClickListener(mClickListener);		
			(findViewById(R.id.Settings_CheckBox05)).setOnClickListener(mClickListener);		    
			(findViewById(R.id.Settings_ExitButton)).setOnClickListener(mClickListener);		    					
			(findViewById(R.id.Settings_RecommendButton)).setOnClickListener(mClickListener);	
			
			((ImageButton)findViewById(R.id.Board)).setImageResource(boardButtons[mBoardSelection]);
			((ImageButton)findViewById(R.id.Piece)).setImageResource(pieceButtons[mPieceSelection]);			
			
			((CheckBox)findViewById(R.id.Settings_CheckBox01)).setChecked(mSoundManager.mSfxOn);
			((CheckBox)findViewById(R.id.Settings_CheckBox02)).setChecked(mHideStatusBar);
			((CheckBox)findViewById(R.id.Settings_CheckBox03)).setChecked(mScreenTransitions);			
			((CheckBox)findViewById(R.id.Settings_CheckBox04)).setChecked(mShowAids);
			((CheckBox)findViewById(R.id.Settings_CheckBox05)).setChecked(mQuickMoves);

			// Screens with the extra-large layout hide the status bar check box.
			if (findViewById(R.id.xlarge_layout_tag) != null) {
				
				((CheckBox)findViewById(R.id.Settings_CheckBox02)).setVisibility(CheckBox.INVISIBLE);
			}
			
		    ((Button)findViewById(R.id.Settings_ExitButton)).setTypeface(mChessFont, Typeface.BOLD);
		    ((Button)findViewById(R.id.Settings_RecommendButton)).setTypeface(mChessFont, Typeface.BOLD);
		    ((CheckBox)findViewById(R.id.Settings_CheckBox01)).setTypeface(mChessFont, Typeface.BOLD);
		    ((CheckBox)findViewById(R.id.Settings_CheckBox02)).setTypeface(mChessFont, Typeface.BOLD);
		    ((CheckBox)findViewById(R.id.Settings_CheckBox03)).setTypeface(mChessFont, Typeface.BOLD);
		    ((CheckBox)findViewById(R.id.Settings_CheckBox04)).setTypeface(mChessFont, Typeface.BOLD);
		    ((CheckBox)findViewById(R.id.Settings_CheckBox05)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.TextView01)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.TextView02)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.TextView03)).setTypeface(mChessFont, Typeface.BOLD);		    
			    
			break;			

		case CHECKERS_STATE_HELP:
			
		    setContentView(R.layout.help);

		    (findViewById(R.id.ScrollView)).requestFocus();
		    (findViewById(R.id.Help_ExitButton)).setOnClickListener(mClickListener);
		    (findViewById(R.id.Help_RulesButton)).setOnClickListener(mClickListener);
		    ((Button)findViewById(R.id.Help_ExitButton)).setTypeface(mChessFont, Typeface.BOLD);
		    ((Button)findViewById(R.id.Help_RulesButton)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.TextView01)).setTypeface(mChessFont);
		    ((TextView)findViewById(R.id.TextView02)).setTypeface(mChessFont);
		    // Turns addresses in the help text into tappable links.
		    Linkify.addLinks((TextView)findViewById(R.id.TextView02), Linkify.ALL);
		    
			break;

		case CHECKERS_STATE_HELP2:
			
		    setContentView(R.layout.help2);

		    (findViewById(R.id.ScrollView)).requestFocus();
		    (findViewById(R.id.Help_ExitButton)).setOnClickListener(mClickListener);
		    ((Button)findViewById(R.id.Help_ExitButton)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.TextView01)).setTypeface(mChessFont);
		    ((TextView)findViewById(R.id.TextView02)).setTypeface(mChessFont);
		    
			break;

		case CHECKERS_STATE_GAMEPLAY:
			
			// Back is blocked until a dialog button allows it; see testLeaveGame.
			mBackIsAllowed = false;

			if (mGeneralScreenAspect == SCREEN_ASPECT_SHORT) {
				
				setContentView(R.layout.main_short_paid);
			} else if (mGeneralScreenAspect == SCREEN_ASPECT_MEDIUM) {
				
				setContentView(R.layout.main_medium_paid);
			} else {
				
				setContentView(R.layout.main_long_paid);
			}
			
			boolean bFlipBoard = false;			
			// The board is flipped only for a single player who chose black.
			if (mPlayAs == 1 && mHumanPlayers == 1) {
				
				bFlipBoard = true;				
			}
			
			(findViewById(R.id.checkers)).requestFocus();
			
			LinearLayout info1 = (LinearLayout)findViewById(R.id.Info1);
			LinearLayout info2 = (LinearLayout)findViewById(R.id.Info2);
			((ImageView)findViewById(R.id.Thinking)).setImageResource(R.drawable.src_thinking_anim);
			((ImageView)findViewById(R.id.Thinking)).setVisibility(ImageView.INVISIBLE);

			mCheckersView = (CheckersGridView)findViewById(R.id.checkers);				
			mCheckersView.initView(mActivityHandler, 
					(Button)findViewById(R.id.ButtonUndo), 
					(ImageView)findViewById(R.id.Thinking), 
					info1, 
					info2, 
					(Button)findViewById(R.id.ButtonFinish), 
					mShowAids, 
					mQuickMoves,
					mShowThinking, 
					bFlipBoard,
					false,
					mBoardSelection, 
					mPieceSelection);

			((TextView)findViewById(R.id.Name1)).setTypeface(mChessFont, Typeface.BOLD);
			((TextView)findViewById(R.id.Name2)).setTypeface(mChessFont, Typeface.BOLD);
		    ((Button)findViewById(R.id.ButtonUndo)).setTypeface(mChessFont, Typeface.BOLD);
		    ((Button)findViewById(R.id.ButtonFinish)).setTypeface(mChessFont, Typeface.BOLD);				

		    (findViewById(R.id.ButtonUndo)).setOnClickListener(mClickListener);
		    (findViewById(R.id.ButtonFinish)).setOnClickListener(mClickListener);
			// Keeps the action bar visible through gameplay; processNextGameStage and the
			// animation-start message reshow it.
			mActionBarAlwaysShown = true;
			if (mActionBarActive == true && mActionBarAlwaysShown == false)
			{
				(findViewById(R.id.ButtonUndo)).setOnTouchListener(mActionBarClearOnTouchListener);	
				mCheckersView.setOnTouchListener(mActionBarClearOnTouchListener);					
			}
			
			((ImageView)findViewById(R.id.Piece1)).setImageResource(pieceImagesB[mPieceSelection]);			
			((ImageView)findViewById(R.id.Piece2)).setImageResource(pieceImagesW[mPieceSelection]);			

			// Coming from the new game settings, so start a fresh match
			if (mAppState_Previous == CHECKERS_STATE_NEWGAME_SETTINGS) {
				
				// Records are loaded first so the side choice below counts every game played at
				// the level.
				restoreGame(true, false);
				
				int newMatchPlayAs = mPlayAs;
				if (mHumanPlayers == 1) {
					
					if (mPlayAs == 2) {
						newMatchPlayAs = (mStatsPerLevel[mDifficulty].mWins + mStatsPerLevel[mDifficulty].mDraws + mStatsPerLevel[mDifficulty].mLosses) % 2; 	
					}
				} else if (mHumanPlayers == 2) {
					
						newMatchPlayAs = 2;
				}
				mCheckersView.setUpNewMatch(newMatchPlayAs, difficultyArray[mDifficulty], styleArray[mDifficulty], (mForcedCaptures == true ? 0 : 1));									
				if (tracker != null) {
					if (mHumanPlayers == 1)
						tracker.trackEvent(mVersionName + " NewGame", "Started", "1P", 1);
					else
						tracker.trackEvent(mVersionName + " NewGame", "Started", "2P", 1);
				}
				
			} else {
				// Resuming from the splash, or forward from cross-promotion, pushes the new game
				// menu and its settings so back from the resumed match leads to settings and then
				// to the menu.
				if (mAppState_Previous == CHECKERS_STATE_SPLASH || (mAppState_Previous == CHECKERS_STATE_CROSSPROM && aNewStage != -1)) {
					pushViewStack(CHECKERS_STATE_NEWGAME);
					pushViewStack(CHECKERS_STATE_NEWGAME_SETTINGS);
				}
				
				// A failed restore, including when there is no save file, starts a new match with
				// the same side rule.
				if (restoreGame(false, false) != true) {
					
					// No saved game could be restored, so set up a new match
					int newMatchPlayAs = mPlayAs;
					if (mHumanPlayers == 1) {
						if (mPlayAs == 2) {
							newMatchPlayAs = (mStatsPerLevel[mDifficulty].mWins + mStatsPerLevel[mDifficulty].mDraws + mStatsPerLevel[mDifficulty].mLosses) % 2;  	
						}
					} else if (mHumanPlayers == 2) {					
						newMatchPlayAs = 2;
					}

					mCheckersView.setUpNewMatch(newMatchPlayAs, difficultyArray[mDifficulty], styleArray[mDifficulty], (mForcedCaptures == true ? 0 : 1));									
				}
			}
			
			// temporaryFlipBoard also sets both name labels, so the else branch is needed only
			// when it is not called.
			if (mCheckersView.isSinglePlayerGame() == true && mAppState == CHECKERS_STATE_GAMEPLAY && mPlayAs == 2) {
				
				temporaryFlipBoard(mCheckersView.isHumanPlayer(1), false);
			} else {				
				
				((TextView)findViewById(R.id.Name1)).setText(getPlayerNameID(0, false));
				((TextView)findViewById(R.id.Name2)).setText(getPlayerNameID(1, false));
			}
			
			break;
			
		case CHECKERS_STATE_STATS:	
		
		    setContentView(R.layout.stats);

		    (findViewById(R.id.Stats_ExitButton)).setOnClickListener(mClickListener);
		    (findViewById(R.id.Stats_ResetButton)).setOnClickListener(mClickListener);
		    
		    ((TextView)findViewById(R.id.TextViewTitle01)).setTypeface(mChessFont, Typeface.BOLD);	
		    ((TextView)findViewById(R.id.TextView00)).setTypeface(mChessFont, Typeface.BOLD);	
		    ((TextView)findViewById(R.id.TextView01)).setTypeface(mChessFont, Typeface.BOLD);	
		    ((TextView)findViewById(R.id.TextView02)).setTypeface(mChessFont, Typeface.BOLD);	
		    ((TextView)findViewById(R.id.TextView03)).setTypeface(mChessFont, Typeface.BOLD);	
		    ((TextView)findViewById(R.id.TextView04)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.TextView05)).setTypeface(mChessFont, Typeface.BOLD);	
		    ((TextView)findViewById(R.id.TextView06)).setTypeface(mChessFont, Typeface.BOLD);	
		    ((TextView)findViewById(R.id.TextView07)).setTypeface(mChessFont, Typeface.BOLD);	
		    ((TextView)findViewById(R.id.TextView08)).setTypeface(mChessFont, Typeface.BOLD);	
		    ((TextView)findViewById(R.id.TextView09)).setTypeface(mChessFont, Typeface.BOLD);	
		    ((TextView)findViewById(R.id.TextView10)).setTypeface(mChessFont, Typeface.BOLD);		    
		    
		    ((TextView)findViewById(R.id.WinTextTitle)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.WinText01)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.WinText02)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.WinText03)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.WinText04)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.WinText05)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.WinText06)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.WinText07)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.WinText08)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.WinText09)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.WinText10)).setTypeface(mChessFont, Typeface.BOLD);

		    ((TextView)findViewById(R.id.DrawTextTitle)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.DrawText01)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.DrawText02)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.DrawText03)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.DrawText04)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.DrawText05)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.DrawText06)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.DrawText07)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.DrawText08)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.DrawText09)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.DrawText10)).setTypeface(mChessFont, Typeface.BOLD);

		    ((TextView)findViewById(R.id.LossTextTitle)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.LossText01)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.LossText02)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.LossText03)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.LossText04)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.LossText05)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.LossText06)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.LossText07)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.LossText08)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.LossText09)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.LossText10)).setTypeface(mChessFont, Typeface.BOLD);

		    ((TextView)findViewById(R.id.WinPCTTextTitle)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.WinPCTText01)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.WinPCTText02)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.WinPCTText03)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.WinPCTText04)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.WinPCTText05)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.WinPCTText06)).setTypeface(mChessFont, Typeface.BOLD);		    
		    ((TextView)findViewById(R.id.WinPCTText07)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.WinPCTText08)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.WinPCTText09)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.WinPCTText10)).setTypeface(mChessFont, Typeface.BOLD);
		    
		    ((TextView)findViewById(R.id.Rating)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.OverallPCT)).setTypeface(mChessFont, Typeface.BOLD);		    

		    ((TextView)findViewById(R.id.Stats_ExitButton)).setTypeface(mChessFont, Typeface.BOLD);
		    ((TextView)findViewById(R.id.Stats_ResetButton)).setTypeface(mChessFont, Typeface.BOLD);
		    (findViewById(R.id.Stats_ExitButton)).requestFocus();
		    
		    int allGames = 0;
		    int allDraws = 0;
		    int allWins = 0;
		    int rating = 10;
		    // Rating starts at 10 and adds, for each played level, (level + 1)² × 10 × (2W + D) /
		    // (2W + D + 2L). For example the third level with 3 wins, 1 draw and 2 losses adds 90
		    // × 7 / 11 = 57, rating 67.
		    for (int i=0;i<10;i++) {
		    	int totalGames = mStatsPerLevel[i].mWins + mStatsPerLevel[i].mLosses + mStatsPerLevel[i].mDraws;
		    	allGames += totalGames;
		    	allWins += mStatsPerLevel[i].mWins;
		    	allDraws += mStatsPerLevel[i].mDraws;
		    	if (totalGames > 0)
		    	{
		    		rating += ((i+1)*(i+1)*10)*(2*mStatsPerLevel[i].mWins + mStatsPerLevel[i].mDraws) / (2*mStatsPerLevel[i].mWins + mStatsPerLevel[i].mDraws + 2*mStatsPerLevel[i].mLosses);
		    	}
		    	
		    	int pct = -1;
		    	if (totalGames > 0)
		    	{
		    		// Draws count half a win: 3 wins and 1 draw in 6 games gives 350 / 6 = 58%.
		    		pct = (100*mStatsPerLevel[i].mWins + 50*mStatsPerLevel[i].mDraws)/totalGames;
		    	}
		    	
				if (mStatsPerLevel[i].mWins > 0)
				{
					((TextView)findViewById(winTextViews[i])).setText(String.valueOf(mStatsPerLevel[i].mWins));		
				}
				else
				{
					((TextView)findViewById(winTextViews[i])).setText("-");
				}
				
				if (mStatsPerLevel[i].mDraws > 0)
				{
					((TextView)findViewById(drawTextViews[i])).setText(String.valueOf(mStatsPerLevel[i].mDraws));					
				}
				else
				{
					((TextView)findViewById(drawTextViews[i])).setText("-");
				}
				
				if (mStatsPerLevel[i].mLosses > 0)
				{
					((TextView)findViewById(lossTextViews[i])).setText(String.valueOf(mStatsPerLevel[i].mLosses));					
				}
				else
				{
					((TextView)findViewById(lossTextViews[i])).setText("-");
				}
				
				if (pct >= 0)
				{
					((TextView)findViewById(winPCTTextViews[i])).setText(String.valueOf(pct)+"%");					
				}
				else
				{
					((TextView)findViewById(winPCTTextViews[i])).setText("-");					
				}
		    }
			((TextView)findViewById(R.id.Rating)).setText(getString(R.string.your_rating)+" ?");
			((TextView)findViewById(R.id.OverallPCT)).setText(getString(R.string.win_rate)+"  - ");
		    // With no games at all, the rating shows "?" and the win rate "-".
		    if (allGames > 0)
		    {
				int pct = (100*allWins + 50*allDraws)/allGames;
				((TextView)findViewById(R.id.Rating)).setText(getString(R.string.your_rating)+" "+String.valueOf(rating));
				((TextView)findViewById(R.id.OverallPCT)).setText(getString(R.string.win_rate)+" "+String.valueOf(pct)+"%");								
		    }		    
		    
			break;			
		}
		
		if (findViewById(R.id.AIF_LinearLayout) != null) {
			
			((AIF_LinearLayout) findViewById(R.id.AIF_LinearLayout)).setActivityHandler(mActivityHandler);
			((AIF_LinearLayout) findViewById(R.id.AIF_LinearLayout)).setAnimationsActive(mScreenTransitions);
			((AIF_LinearLayout) findViewById(R.id.AIF_LinearLayout)).setInterpolators(mInterp_in, mInterp_out);
		}
		
		if (mActionBarActive == true) {
			
			ActionBarAPIWrapper.hideActionBar(mActivityContext);
		}
	}

	/**
	 * Reorients the board mid-game and rewrites both name labels, since which side is the human
	 * changes the names shown.
	 */
	public void temporaryFlipBoard(boolean aFlipBoard, boolean aActiveSetup) {
		
		mCheckersView.reInitViewMidGame(aFlipBoard, aActiveSetup);
		((TextView)findViewById(R.id.Name1)).setText(getPlayerNameID(0, false));
		((TextView)findViewById(R.id.Name2)).setText(getPlayerNameID(1, false));
	}

	// The hooks of AIFBase, handed on to what this activity already has. The ones that answer
	// during super.onCreate (IsAmazonVersion, NeedsLicenceCheck, Get_Salt,
	// Get_PublicKey_PaidVersion) read no field that onCreate sets.
	public boolean IsAmazonVersion() {
		return VERSION_FOR_AMAZON;
	}

	public boolean NeedsLicenceCheck() {
		return true;
	}

	public boolean UsesMultiplayer() {
		return false;
	}

	public boolean UsesCloudSave() {
		return false;
	}

	protected byte[] Get_Salt() {
		return new byte[0];
	}

	protected String Get_PublicKey_PaidVersion() {
		return "";
	}

	public long GetPKID() {
		return 0;
	}

	public Typeface GetFont() {
		return mChessFont;
	}

	public void PlayButtonSFX() {
		mSoundManager.playSound(SFX_SELECT);
	}

	public boolean Get_ScreenTransitions() {
		return mScreenTransitions;
	}

	public View.OnClickListener getOnClickListener() {
		return mClickListener;
	}

	public void ShowActionBar(boolean pFull) {
		ActionBarAPIWrapper.showActionBar(mActivityContext, pFull);
	}

	public void HideActionBar(boolean pFull) {
		ActionBarAPIWrapper.hideActionBar(mActivityContext);
	}

	public int GetRunCounter() {
		return mRunCount;
	}

	public int GetDialogStyle() {
		return R.style.PlaqueTheme;
	}

	public int GetDialogBackground() {
		return R.drawable.dialog_background;
	}

	/**
	 * True when the internal records file exists.
	 */
	protected boolean areThereExistingInternalStatsLogged() {
		return getFileStreamPath(SAVED_RECORDS_NAME).exists();
	}

	/**
	 * Loads only the records from internal storage; no match is restored.
	 */
	protected boolean attemptInternalStatsLoad() {
		return restoreGame(true, false);
	}

	/**
	 * Only a true answer reads the external copy into the counters.
	 */
	protected void responseToRestoreOldStats(boolean restore) {
		if (restore == true) {
			restoreGame(true, true);
		}
	}

	public void SaveAppSettings() {
		// Writes settings and records but never the match.
		saveCurrentGame(true);
	}

	public String Get_AppName() {
		return getString(R.string.app_name);
	}

	public String Get_AppTitle() {
		return getString(R.string.app_name);
	}

	public String Get_AppName_OldAndNew(int index) {
		return getString(R.string.app_name);
	}

	public void BannerAdLoaded_Specific() {
	}

	public void LockGame_Specific() {
	}

	public void UnlockGame_Specific() {
	}

	public ViewGroup Get_LayoutForPleaseWait() {
		return null;
	}

	public float Get_TextSizeForPleaseWait() {
		return 0;
	}

	public int Get_ColourForPleaseWait() {
		return Color.WHITE;
	}

	protected String getRateMeText() {
		return "";
	}

	public boolean DoPrivacyPolicy() {
		return false;
	}
}
