/*
 * Tests CheckersGridView and its engine calls with no game activity around them. A plain host
 * activity holds the view, and a handler records the what of every message the view sends. Each
 * test starts a fresh match with newMatch and then enters moves, either as taps on square centres
 * or straight through the eng_ methods. Results are read back from the engine: the piece on each
 * square, the player to move, the move history and the legal move list. Every wait goes through
 * StartRunner.idleUntil, and the test fails, listing the messages seen so far, when it does not
 * report success.
 */
package uk.co.zalnovik.checkers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import uk.co.zalnovik.fireballUI.GridSquareBase;

/** The board view and its native engine, driven as CheckersActivity drives them. */
@RunWith(RobolectricTestRunner.class)
public class CheckersGridViewTest {

    /**
     * Values passed to newMatch: TWO_PLAYERS as playAs, and FORCED or OPTIONAL as rules; the
     * capture tests below check what each of these rules allows.
     */
    private static final int TWO_PLAYERS = 2, FORCED = 0, OPTIONAL = 1;
    /**
     * The messages in arrival order. In these tests 1 comes after a move is played and 2 after a
     * hint; these are also the two values GridBaseView3.nextFrame sends when an animation ends,
     * with or without a move made.
     */
    private final List<Integer> mMessages = new ArrayList<>();
    private CheckersGridView mBoard;

    @Before
    public void showBoard() {
        // A bare activity, so only the view under test is on screen, laid out at 640 by 640
        // pixels.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        mBoard = new CheckersGridView(host, null);
        host.setContentView(mBoard, new ViewGroup.LayoutParams(640, 640));
        // For MESSAGE_CHECKERS_AI_MOVE_FOUND it also plays the move at once, so a search started
        // by findAIMove goes on to play its move without the test's help.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            mMessages.add(msg.what);
            if (msg.what == CheckersGridView.MESSAGE_CHECKERS_AI_MOVE_FOUND) {
                mBoard.playAIMove();
            }
            return true;
        });
        // Each widget is new and belongs to no layout, so none of them is on screen; the tests
        // read their results from the engine instead.
        mBoard.initView(handler, new Button(host), new ImageView(host), new LinearLayout(host), new LinearLayout(host),
                new Button(host), true, false, true, false, false, 0, 0);
        // Waits for the first layout: until the view has a width, the squares have no size for
        // tap() to aim at.
        idleUntil(() -> mBoard.getWidth() > 0);
    }

    /**
     * The same three calls for every test. With playAs 0 the first move is left to the taps, as
     * the first test shows.
     */
    private void newMatch(int playAs, int strength, int style, int rules) {
        mBoard.setUpNewMatch(playAs, strength, style, rules);
        mBoard.unlockBoard();
        mBoard.refreshBoardState(false);
    }

    /**
     * Presses and releases at the centre of the square's rectangle, then waits until the board can
     * be interrupted, so the next tap is never sent while a move is still under way.
     */
    private void tap(int square) {
        GridSquareBase at = mBoard.getSquare(square);
        float x = at.posX + at.sizeX / 2f, y = at.posY + at.sizeY / 2f;
        long now = SystemClock.uptimeMillis();
        mBoard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mBoard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idleUntil(() -> mBoard.IsGameInterruptibleNow());
    }

    /** A move by taps: the piece, then each square it lands on, hop by hop. */
    private void play(int from, int... landings) {
        tap(from);
        for (int landing : landings) {
            tap(landing);
        }
    }

    private void idleUntil(BooleanSupplier done) {
        assertTrue(mMessages.toString(), StartRunner.idleUntil(done));
    }

    /**
     * One character for each square from 0 to 31, using the engine's piece code as an index into
     * "bwBW." (0 b, 1 w, 2 B, 3 W, 4 empty), then the player to move. Two equal strings mean that
     * neither the board nor the turn has changed.
     */
    private String position() {
        StringBuilder out = new StringBuilder();
        for (int n = 0; n < 32; n++) {
            out.append("bwBW.".charAt(mBoard.eng_getPieceOnBoard(n)));
        }
        return out + " " + mBoard.eng_getCurrentPlayer();
    }

    /** From the start: white 6 can then take 9 and 17, landing on 13 and 22. */
    private void offerWhiteADoubleJump() {
        play(20, 16);
        play(11, 15);
        play(22, 17);
        play(9, 13);
        play(16, 9);
    }

    /**
     * Each legal move as from-toxcaptures, built from the first three entries of eng_getMoveData.
     * For example 17-10x1 is a single capture from 17 to 10, and a plain step ends in x0.
     */
    private List<String> legalMoves() {
        List<String> moves = new ArrayList<>();
        for (int i = 0, n = mBoard.eng_generateLegalMoves(); i < n; i++) {
            int[] move = mBoard.eng_getMoveData(i);
            moves.add(move[0] + "-" + move[1] + "x" + move[2]);
        }
        return moves;
    }

    /**
     * A tapped move for player 0, then a computer reply that must come from the legal list taken
     * before the search.
     */
    @Test
    public void aTouchMoveIsPlayedAndTheComputerRepliesWithALegalMove() {
        newMatch(0, 1, 0x20000, FORCED);
        play(21, 17);
        assertTrue(mMessages.contains(1));
        assertEquals(CheckersGridView.EBlackPawn, mBoard.eng_getPieceOnBoard(17));
        assertEquals(CheckersGridView.EPieceNone, mBoard.eng_getPieceOnBoard(21));
        assertEquals(1, mBoard.eng_getCurrentPlayer());

        // Taken before the search, while player 1 is to move, so the reply can be checked against
        // the moves open at that point.
        List<String> replies = legalMoves();
        mMessages.clear();
        assertTrue(mBoard.findAIMove(false));
        idleUntil(() -> mMessages.contains(1));
        assertTrue(mMessages.contains(CheckersGridView.MESSAGE_CHECKERS_AI_MOVE_FOUND));
        // History entries count from 0: entry 0 is the tapped move and entry 1 is the reply, which
        // leaves two moves in history and the turn back with player 0.
        int[] reply = mBoard.eng_getMoveFromHistory(1);
        assertTrue(replies.contains(reply[0] + "-" + reply[1] + "x" + reply[2]));
        assertEquals(2, mBoard.eng_getCurrentMoveInHistory());
        assertEquals(0, mBoard.eng_getCurrentPlayer());
    }

    @Test
    public void capturesJumpsCrowningUndoAndRefusedMoves() {
        // Forced capture: once white offers a piece, black's list holds only the capture.
        newMatch(TWO_PLAYERS, 1, 0, FORCED);
        play(21, 17);
        play(10, 14);
        assertEquals(List.of("17-10x1"), legalMoves());
        String before = position();
        // A plain step while a capture exists is refused: the position string, the turn included,
        // stays exactly as it was.
        play(22, 18);
        assertEquals(before, position());

        // A move not in the list is refused and changes nothing.
        int[] notLegal = new int[35];
        // Every entry other than from and to stays 0, so the array describes a plain step from 17
        // to 13.
        notLegal[0] = 17;
        notLegal[1] = 13;
        assertFalse(mBoard.eng_playUserMove(notLegal));
        assertEquals(before, position());
        // History still holds only the two moves played before, 21-17 and 10-14.
        assertEquals(2, mBoard.eng_getCurrentMoveInHistory());

        // Undo takes the last move back and gives the turn back.
        play(17, 10);
        // The capture changes the board, so the match after rewindSingleMove shows that the move
        // was taken back.
        assertNotEquals(before, position());
        mBoard.rewindSingleMove(false);
        assertEquals(before, position());

        // A double jump played hop by hop: white 6 takes 9 and 17.
        newMatch(TWO_PLAYERS, 1, 0, FORCED);
        offerWhiteADoubleJump();
        // Three taps: the piece, then 13 and 22. Both jumped pieces must be gone, and the turn
        // passes to player 0 only once the chain ends.
        play(6, 13, 22);
        assertEquals(CheckersGridView.EWhitePawn, mBoard.eng_getPieceOnBoard(22));
        assertEquals(CheckersGridView.EPieceNone, mBoard.eng_getPieceOnBoard(9));
        assertEquals(CheckersGridView.EPieceNone, mBoard.eng_getPieceOnBoard(17));
        assertEquals(0, mBoard.eng_getCurrentPlayer());

        // A man crowned by a jump stops there, though a king could jump on.
        newMatch(TWO_PLAYERS, 1, 0, FORCED);
        play(23, 19);
        play(10, 14);
        play(21, 17);
        play(14, 21);
        play(25, 16);
        play(8, 12);
        play(30, 25);
        // Two hops, 12 to 21 to 30. Square 30 lies in the row black starts on, so the man must
        // land there as EWhiteKing and the turn must pass.
        play(12, 21, 30);
        assertEquals(CheckersGridView.EWhiteKing, mBoard.eng_getPieceOnBoard(30));
        assertEquals(0, mBoard.eng_getCurrentPlayer());

        // With captures optional, a chain stopped after its first hop is accepted (End move).
        newMatch(TWO_PLAYERS, 1, 0, OPTIONAL);
        offerWhiteADoubleJump();
        // Only the first hop is tapped, so 17 keeps its black man; acceptMoveSoFar then ends the
        // move, which hands the turn to player 0.
        play(6, 13);
        mBoard.acceptMoveSoFar();
        assertEquals(CheckersGridView.EWhitePawn, mBoard.eng_getPieceOnBoard(13));
        assertEquals(CheckersGridView.EPieceNone, mBoard.eng_getPieceOnBoard(9));
        assertEquals(CheckersGridView.EBlackPawn, mBoard.eng_getPieceOnBoard(17));
        assertEquals(0, mBoard.eng_getCurrentPlayer());
    }

    @Test
    public void theSideWithNoMoveLosesWhenTheDemoGameEnds() {
        // Passes -1 as playAs; the loop below then calls findAIMove for whichever side is to move.
        newMatch(-1, 1, 0x20000, FORCED);
        mBoard.findAIMove(false);
        idleUntil(() -> {
            // Each message 1 is removed once it is handled, so every played move starts the next
            // search exactly once until the game is over.
            if (mMessages.remove((Integer) 1) && !mBoard.isGameOver()) {
                mBoard.findAIMove(false);
            }
            return mMessages.contains(CheckersGridView.MESSAGE_CHECKERS_GAME_OVER);
        });
        // The side left to move is the one with no legal move, and the expected game state is the
        // other player's number plus one.
        int loser = mBoard.eng_getCurrentPlayer();
        assertEquals(0, mBoard.eng_generateLegalMoves());
        assertEquals(loser == 0 ? 2 : 1, mBoard.eng_testGameState());
    }

    @Test
    public void aHintMarksTwoSquaresAndPlaysNothing() {
        newMatch(0, 1, 0x20000, FORCED);
        String before = position();
        // Passing true asks for a hint: the search ends with message 2 and plays nothing.
        assertTrue(mBoard.findAIMove(true));
        idleUntil(() -> mMessages.contains(2));
        assertTrue(mBoard.lastMoveWasAHint());
        // No capture is possible from the start position, so every legal move ends in x0 and the
        // two hint squares must be the from and the to of one of them.
        assertTrue(legalMoves().contains(mBoard.m_hintSquare1 + "-" + mBoard.m_hintSquare2 + "x0"));
        assertFalse(mMessages.contains(1));
        assertEquals(before, position());
        assertEquals(0, mBoard.eng_getCurrentMoveInHistory());
    }
}
