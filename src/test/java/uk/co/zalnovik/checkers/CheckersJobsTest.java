/*
 * Drives the whole app screen by screen, as a user would. Each test starts the activity with
 * StartRunner.start, clicks buttons and menu items by resource name, taps board squares, presses
 * keys, and waits either for the screen to settle or for a board condition. Results are read from
 * the views on screen, from CheckersGridView fields and engine calls, from files in private and
 * external storage, from shared preferences and from the intents the app starts. The helpers set
 * up games, play the human's moves from the engine's own legal list until a dialog shows, and
 * write records files in the layout the stats screen reads.
 */
package uk.co.zalnovik.checkers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.zalnovik.checkers.StartRunner.board;
import static uk.co.zalnovik.checkers.StartRunner.idleUntil;
import static uk.co.zalnovik.checkers.StartRunner.settle;
import static uk.co.zalnovik.checkers.StartRunner.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import uk.co.zalnovik.checkersfree.MultiplayerMessagingService;

/** Each job of the game, through CheckersActivity as the manifest starts it (behind the refused licence). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CheckersJobsTest {

    /**
     * Names of files in the app's private storage: the records the stats screen reads, and the
     * game that is saved on pause.
     */
    private static final String RECORDS = "checkers-saverecords.save", SAVE = "checkers-savegame.save";

    /** A click, then time for the screen change it starts. */
    private static void go(Activity activity, String id) {
        StartRunner.click(activity, id);
        settle(1500);
    }

    /**
     * Presses the back key, then allows the same 1500 ms that go does.
     */
    private static void back(Activity activity) {
        StartRunner.key(activity, "BACK");
        settle(1500);
    }

    /**
     * Looks a view up by its resource name, so tests can name views as strings. A name with no
     * view, or a view that is not on screen, gives false.
     */
    private static boolean shows(Activity activity, String id) {
        android.view.View view = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
        return view != null && view.isShown();
    }

    /**
     * The most recent dialog, or null when none has been made or it has been dismissed.
     * playToGameOver takes any dialog that is showing as the sign that the game has ended.
     */
    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static CheckersGridView boardView(Activity activity) {
        return activity.findViewById(R.id.checkers);
    }

    /**
     * Must be called from the new game menu, the screen that holds EasyButton. It opens the one
     * player settings, picks a side and a level, and starts the game.
     */
    private static void newOnePlayerGame(Activity activity, String playAs, String level) {
        go(activity, "EasyButton");
        StartRunner.click(activity, playAs);
        StartRunner.click(activity, level);
        go(activity, "NewGameSettings_ContinueButton");
    }

    /**
     * The board is free, the side to move is not the computer and play is still on; only then can
     * a tap be a move.
     */
    private static boolean humansTurn(CheckersGridView board) {
        return board.IsGameInterruptibleNow() && !board.isAIMove() && !board.isGameOver();
    }

    /** The human plays the engine's first legal move by taps, hop by hop, each when the board is free. */
    private static void humanMove(Activity activity) {
        CheckersGridView board = boardView(activity);
        // Fills the engine's legal list for the side to move, and entry 0 is played whatever it
        // is.
        board.eng_generateLegalMoves();
        int[] move = board.eng_getMoveData(0);
        // The history count before the move; when it grows, the move is done.
        int moves = board.eng_getCurrentMoveInHistory();
        StartRunner.square(activity, move[0]);
        // move[2] is the number of hops. 0 means a plain step with one landing, move[1]; otherwise
        // hop k lands on move[6 + 3k], so a two-hop jump taps move[6] and then move[9].
        for (int hop = 0; hop < Math.max(move[2], 1); hop++) {
            assertTrue(idleUntil(() -> board.IsGameInterruptibleNow()));
            // Stops early once the engine has recorded the move, so that no further tap falls into
            // the next turn.
            if (board.eng_getCurrentMoveInHistory() > moves) {
                return;
            }
            StartRunner.square(activity, move[2] == 0 ? move[1] : move[6 + 3 * hop]);
        }
        assertTrue(idleUntil(() -> board.eng_getCurrentMoveInHistory() > moves));
    }

    /**
     * The computer's replies are played while idleUntil waits; this loop taps only on the human's
     * turn.
     */
    private static void playToGameOver(Activity activity) {
        CheckersGridView board = boardView(activity);
        while (true) {
            // A dialog that shows ends the loop, before any check of whose turn it is.
            assertTrue(idleUntil(() -> dialog() != null || humansTurn(board)));
            if (dialog() != null) {
                return;
            }
            humanMove(activity);
        }
    }

    /**
     * The layout is one byte 1, then three ints for each of ten levels (wins, draws, losses) as
     * DataOutputStream writes them. A level missing from the array, or given as {}, is written as
     * zeros. That makes 1 + 10 × 3 × 4 = 121 bytes.
     */
    private static void writeRecords(File file, int[][] winsDrawsLosses) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        for (int level = 0; level < 10; level++) {
            for (int i = 0; i < 3; i++) {
                out.writeInt(level < winsDrawsLosses.length && winsDrawsLosses[level].length > 0 ? winsDrawsLosses[level][i] : 0);
            }
        }
        // The parent folders may not exist yet, above all on external storage.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes.toByteArray());
    }

    /** The records' copy on external storage, which the host here shows as mounted. */
    private static File sdRecords() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return new File(Environment.getExternalStorageDirectory(), "AI Factory Stats/Checkers.stats");
    }

    /**
     * Each pair is a button of the new game menu and a view that must show once its screen opens.
     * Back must then return to the menu, and a last back must reach the screen with ButtonPlay.
     */
    @Test
    public void theNewGameMenuOpensEachScreenAndBackReturnsToIt() throws Exception {
        Activity activity = start().get();
        go(activity, "ButtonPlay");
        String[][] buttons = {{"EasyButton", "NewGameSettings_ContinueButton"}, {"MediumButton", "NewGameSettings_ContinueButton"},
                {"SettingsButton", "Settings_CheckBox01"}, {"HardButton", "CrossProm_ExitButton"}, {"HelpButton", "Help_RulesButton"},
                {"StatsButton", "Stats_ResetButton"}};
        for (String[] button : buttons) {
            go(activity, button[0]);
            assertTrue(button[1], shows(activity, button[1]));
            back(activity);
            assertTrue(shows(activity, "EasyButton"));
        }
        back(activity);
        assertTrue(shows(activity, "ButtonPlay"));
    }

    /**
     * Picks black, level 5 and On, then checks what the board took from them: the player types,
     * strength 3 for level 5, rules 0 (the value CheckersGridViewTest calls FORCED) and the name
     * shown. The computer, as player 0, moves first, so the human's turn comes with one move in
     * history.
     */
    @Test
    public void newGameSettingsReachAGameThatUsesThem() throws Exception {
        Activity activity = start().get();
        go(activity, "ButtonPlay");
        go(activity, "EasyButton");
        StartRunner.click(activity, "PlayAsBlack");
        StartRunner.click(activity, "Difficulty5");
        StartRunner.click(activity, "On");
        go(activity, "NewGameSettings_ContinueButton");

        CheckersGridView board = boardView(activity);
        assertArrayEquals(new int[] {CheckersGridView.PLAYER_CPU, CheckersGridView.PLAYER_HUMAN}, board.m_playerType);
        assertEquals(3, board.m_AIStrength);
        assertEquals(0, board.m_rules);
        assertEquals("CPU level 5", text(activity, R.id.Name1));
        assertTrue(idleUntil(() -> board.eng_getCurrentMoveInHistory() == 1 && humansTurn(board)));
    }

    @Test
    public void aOnePlayerGameAgainstLevelOne() throws Exception {
        Activity activity = start().get();
        go(activity, "ButtonPlay");
        newOnePlayerGame(activity, "PlayAsWhite", "Difficulty1");
        CheckersGridView board = boardView(activity);
        String start = board(activity);

        StartRunner.square(activity, 21);
        StartRunner.square(activity, 17);
        // Two moves: the human's and the computer's reply.
        assertTrue(idleUntil(() -> board.eng_getCurrentMoveInHistory() == 2 && humansTurn(board)));
        // Undo must take back both moves and restore the start position.
        go(activity, "ButtonUndo");
        assertEquals(0, board.eng_getCurrentMoveInHistory());
        assertEquals(start, board(activity));

        // menuitem7 gives a hint: a square gets marked and nothing is played, so history stays at
        // 0.
        StartRunner.menu(activity, "menuitem7");
        assertTrue(idleUntil(() -> board.m_hintSquare1 >= 0));
        assertTrue(idleUntil(() -> humansTurn(board)));
        assertEquals(0, board.eng_getCurrentMoveInHistory());

        playToGameOver(activity);
        String winner = ((TextView) dialog().findViewById(R.id.Text1)).getText().toString();
        assertTrue(winner, winner.equals(activity.getString(R.string.player) + " win!")
                || winner.equals(activity.getString(R.string.cpu) + " wins!"));
        // Undoing from the game over dialog closes it and takes back at least one move, and the
        // same game is then played on to a second ending.
        int moves = board.eng_getCurrentMoveInHistory();
        StartRunner.click(activity, "UndoLastMove");
        assertTrue(board.eng_getCurrentMoveInHistory() < moves);
        assertTrue(dialog() == null);

        playToGameOver(activity);
        StartRunner.click(activity, "PlayAgain");
        // At most one move in history, since the new game may open with a computer move.
        assertTrue(idleUntil(() -> board.eng_getCurrentMoveInHistory() <= 1 && humansTurn(board)));
        playToGameOver(activity);
        StartRunner.click(activity, "MainMenu");
        settle(1500);
        assertTrue(shows(activity, "EasyButton"));

        // The first game reached game over twice, once before and once after the undo; the second
        // game reached it once. Level 1 must still show two games in all, with "-" counted as
        // zero.
        go(activity, "StatsButton");
        int played = 0;
        for (int id : new int[] {R.id.WinText01, R.id.DrawText01, R.id.LossText01}) {
            played += text(activity, id).equals("-") ? 0 : Integer.parseInt(text(activity, id));
        }
        assertEquals(2, played);
    }

    /**
     * The keys move the selector, pick a piece, then move the selector and pick the landing
     * square. As the string in twoPlayersMoveBothSidesByTaps shows, the board string lists squares
     * 0 to 31, four per row. The expected ending has 22 empty and 17 taken, which is the move 22
     * to 17, and the last rows otherwise as they started.
     */
    @Test
    public void theDpadMovesTheSelectorAndPlaysTheSelectedMove() throws Exception {
        Activity activity = start().get();
        go(activity, "ButtonPlay");
        newOnePlayerGame(activity, "PlayAsWhite", "Difficulty1");
        for (String key : new String[] {"DPAD_RIGHT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "DPAD_UP", "DPAD_LEFT", "DPAD_CENTER"}) {
            StartRunner.key(activity, key);
        }
        CheckersGridView board = boardView(activity);
        assertTrue(idleUntil(() -> board.eng_getCurrentMoveInHistory() == 2 && humansTurn(board)));
        assertTrue(board(activity), board(activity).endsWith(".b../bb.b/bbbb/bbbb"));
    }

    /**
     * MediumButton leads to a two player game whose first name is Player 1. Each side moves by
     * taps, and the board string must show both steps, 21 to 17 and 10 to 14.
     */
    @Test
    public void twoPlayersMoveBothSidesByTaps() throws Exception {
        Activity activity = start().get();
        go(activity, "ButtonPlay");
        go(activity, "MediumButton");
        go(activity, "NewGameSettings_ContinueButton");
        assertEquals("Player 1", text(activity, R.id.Name1));
        StartRunner.square(activity, 21);
        StartRunner.square(activity, 17);
        settle(1500);
        StartRunner.square(activity, 10);
        StartRunner.square(activity, 14);
        settle(1500);
        assertEquals("wwww/wwww/ww.w/..w./.b../b.bb/bbbb/bbbb", board(activity));
    }

    /**
     * Three level 2 games are left in three different ways, yet level 2 must show no win, one draw
     * and one loss: only two of the three choices leave a record.
     */
    @Test
    public void leavingAOnePlayerGameResignsDrawsOrAbandons() throws Exception {
        Activity activity = start().get();
        go(activity, "ButtonPlay");
        for (String choice : new String[] {"ResignButton", "DrawButton", "AbandonButton"}) {
            newOnePlayerGame(activity, "PlayAsWhite", "Difficulty2");
            back(activity);
            assertNotNull(dialog());
            go(activity, choice);
            assertTrue(shows(activity, "EasyButton"));
        }
        go(activity, "StatsButton");
        assertEquals("-", text(activity, R.id.WinText02));
        assertEquals("1", text(activity, R.id.DrawText02));
        assertEquals("1", text(activity, R.id.LossText02));
    }

    @Test
    public void aGameSavedOnPauseIsBackOnTheNextStartAndACorruptSaveIsReported() throws Exception {
        ActivityController<? extends Activity> first = start();
        Activity activity = first.get();
        go(activity, "ButtonPlay");
        newOnePlayerGame(activity, "PlayAsWhite", "Difficulty1");
        StartRunner.square(activity, 21);
        StartRunner.square(activity, 17);
        assertTrue(idleUntil(() -> boardView(activity).eng_getCurrentMoveInHistory() == 2 && humansTurn(boardView(activity))));
        String saved = board(activity);
        // The second activity must open on the same game, with the same board string and both
        // moves in history.
        ActivityController<? extends Activity> second = StartRunner.restart(first);
        go(second.get(), "ButtonPlay");
        assertEquals(saved, board(second.get()));
        assertEquals(2, boardView(second.get()).eng_getCurrentMoveInHistory());
        second.pause().stop().destroy();

        // A three-byte file put in place of the save. The next start must report it with the
        // corrupt_file text instead of opening a game.
        Files.write(RuntimeEnvironment.getApplication().getFileStreamPath(SAVE).toPath(), new byte[] {9, 9, 9});
        Activity third = start().get();
        go(third, "ButtonPlay");
        assertNotNull(dialog());
        assertEquals(third.getString(R.string.corrupt_file), ((TextView) dialog().findViewById(R.id.Text)).getText().toString());
    }

    @Test
    public void settingsAreKeptAcrossStartsAndRecommendOpensAShareChooser() throws Exception {
        ActivityController<? extends Activity> first = start();
        Activity activity = first.get();
        go(activity, "ButtonPlay");
        go(activity, "SettingsButton");
        // Read first, so the check after the restart holds whatever the default is.
        boolean aids = ((CheckBox) activity.findViewById(R.id.Settings_CheckBox04)).isChecked();
        StartRunner.click(activity, "Settings_CheckBox04");
        StartRunner.click(activity, "BoardArrowRight");
        StartRunner.click(activity, "BoardArrowRight");
        StartRunner.click(activity, "PieceArrowRight");
        // Recommend, then Continue, must start a chooser that wraps an ACTION_SEND intent.
        StartRunner.click(activity, "Settings_RecommendButton");
        StartRunner.click(activity, "ContinueButton");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // After the restart the checkbox must be flipped, and a new game's board must be drawn
        // with board_03 and alt_piece_b, as the arrow clicks above chose.
        Activity next = StartRunner.restart(first).get();
        go(next, "ButtonPlay");
        go(next, "SettingsButton");
        assertEquals(!aids, ((CheckBox) next.findViewById(R.id.Settings_CheckBox04)).isChecked());
        back(next);
        go(next, "MediumButton");
        go(next, "NewGameSettings_ContinueButton");
        // A bare Canvas on which Robolectric records the drawing calls, so the description names
        // each image drawn by its resource name.
        android.graphics.Canvas canvas = new android.graphics.Canvas();
        boardView(next).draw(canvas);
        String drawn = shadowOf(canvas).getDescription();
        assertTrue(drawn, drawn.contains("drawable/board_03"));
        assertTrue(drawn, drawn.contains("drawable/alt_piece_b"));
    }

    /**
     * The help screen opens on help_text, and the rules button swaps the same TextView to
     * rules_text. Back from there returns to help, not to the menu.
     */
    @Test
    public void helpAndItsRulesPage() throws Exception {
        Activity activity = start().get();
        go(activity, "ButtonPlay");
        go(activity, "HelpButton");
        assertEquals(activity.getString(R.string.help_text), text(activity, R.id.TextView02));
        go(activity, "Help_RulesButton");
        assertEquals(activity.getString(R.string.rules_text), text(activity, R.id.TextView02));
        back(activity);
        assertTrue(shows(activity, "Help_RulesButton"));
    }

    /**
     * The records are level 1 {3,1,0} and level 5 {1,0,3}. The expected rates are (wins + half the
     * draws) over games, rounded down: (3 + 0.5)/4 gives 87%, 1/4 gives 25%, and over all levels
     * (4 + 0.5)/8 gives 56%. Zero counts and unplayed levels show "-".
     */
    @Test
    public void statsShowTheRecordsAndResetAfterConfirmation() throws Exception {
        File sdCopy = sdRecords();
        writeRecords(RuntimeEnvironment.getApplication().getFileStreamPath(RECORDS), new int[][] {{3, 1, 0}, {}, {}, {}, {1, 0, 3}});
        Activity activity = start().get();
        go(activity, "ButtonPlay");
        go(activity, "StatsButton");
        assertEquals("3", text(activity, R.id.WinText01));
        assertEquals("1", text(activity, R.id.DrawText01));
        assertEquals("-", text(activity, R.id.LossText01));
        assertEquals("87%", text(activity, R.id.WinPCTText01));
        assertEquals("25%", text(activity, R.id.WinPCTText05));
        assertEquals("-", text(activity, R.id.WinPCTText02));
        assertEquals("Your rating: 82", text(activity, R.id.Rating));
        assertEquals("Overall win rate: 56%", text(activity, R.id.OverallPCT));

        // No leaves the records as they were. Yes clears them, after which the private file is
        // again a full 121 bytes and the external copy holds the same bytes.
        StartRunner.click(activity, "Stats_ResetButton");
        StartRunner.click(activity, "NoButton");
        assertEquals("3", text(activity, R.id.WinText01));
        StartRunner.click(activity, "Stats_ResetButton");
        go(activity, "YesButton");
        go(activity, "StatsButton");
        assertEquals("-", text(activity, R.id.WinText01));
        assertEquals("Your rating: ?", text(activity, R.id.Rating));
        assertEquals(121, RuntimeEnvironment.getApplication().getFileStreamPath(RECORDS).length());
        assertArrayEquals(Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath(RECORDS).toPath()),
                Files.readAllBytes(sdCopy.toPath()));
    }

    /**
     * Only the external copy is written, so the stats must come from it: level 3 {2,0,1} gives
     * 2/3, shown as 66%.
     */
    @Test
    public void theExternalCopyOfTheRecordsIsReadWhenTheInternalOneIsMissing() throws Exception {
        writeRecords(sdRecords(), new int[][] {{}, {}, {2, 0, 1}});
        Activity activity = start().get();
        go(activity, "ButtonPlay");
        go(activity, "StatsButton");
        assertEquals("2", text(activity, R.id.WinText03));
        assertEquals("1", text(activity, R.id.LossText03));
        assertEquals("66%", text(activity, R.id.WinPCTText03));
    }

    /**
     * Registers a launcher activity for the chess package, so that the app finds it among the
     * installed apps.
     */
    @Test
    public void moreGamesTicksInstalledGamesAndOpensTheirStorePage() throws Exception {
        ComponentName chess = new ComponentName("uk.co.zalnovik.chess", "uk.co.zalnovik.chess.Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(chess);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(chess, main);

        Activity activity = start().get();
        go(activity, "ButtonPlay");
        go(activity, "HardButton");
        int ticked = 0;
        // Twelve slots. A tick must show on exactly the Chess and Checkers entries, and a click on
        // the Chess image must open that game's store page.
        for (int slot = 1; slot <= 12; slot++) {
            String nn = String.format("%02d", slot);
            String name = text(activity, activity.getResources().getIdentifier("CrossPromText" + nn, "id", activity.getPackageName()));
            boolean tick = shows(activity, "CrossPromTick" + nn);
            assertEquals(name, name.equals("Chess") || name.equals("Checkers"), tick);
            ticked += tick ? 1 : 0;
            if (name.equals("Chess")) {
                StartRunner.click(activity, "CrossPromImage" + nn);
                assertEquals("market://details?id=uk.co.zalnovik.chess", shadowOf(activity).getNextStartedActivity().getDataString());
            }
        }
        assertEquals(2, ticked);
    }

    @Test
    public void theOptionsMenuInGameplayAndBackThroughTheScreens() throws Exception {
        ActivityController<? extends Activity> controller = start();
        Activity activity = controller.get();
        go(activity, "ButtonPlay");
        newOnePlayerGame(activity, "PlayAsWhite", "Difficulty1");
        // Each menu item and a view of the screen it opens; back must then return to the board
        // view.
        String[][] items = {{"menuitem4", "Settings_CheckBox01"}, {"menuitem3", "Help_RulesButton"}, {"menuitem9", "Stats_ResetButton"}};
        for (String[] item : items) {
            StartRunner.menu(activity, item[0]);
            settle(1500);
            assertTrue(item[1], shows(activity, item[1]));
            back(activity);
            assertTrue(shows(activity, "checkers"));
        }
        StartRunner.menu(activity, "menuitem7");
        assertTrue(idleUntil(() -> boardView(activity).m_hintSquare1 >= 0));
        assertTrue(idleUntil(() -> humansTurn(boardView(activity))));

        // With the music stream at 5, VOLUME_UP must raise it to 6 while the game screen is up.
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        StartRunner.key(activity, "VOLUME_UP");
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // After menuitem5, a pause must leave the save file behind.
        StartRunner.menu(activity, "menuitem5");
        controller.pause();
        assertTrue(activity.getFileStreamPath(SAVE).exists());
        controller.resume();

        // menuitem1 brings up the ways of leaving. AbandonButton returns to the menu and deletes
        // the save file.
        StartRunner.menu(activity, "menuitem1");
        settle(300);
        go(activity, "AbandonButton");
        assertTrue(shows(activity, "EasyButton"));
        assertFalse(activity.getFileStreamPath(SAVE).exists());
        back(activity);
        assertTrue(shows(activity, "ButtonPlay"));
    }

    /**
     * A new token from the messaging service must set mMultiplayerTokenChanged while the activity
     * runs. Once the activity is paused and stopped and the flag is reset, a later token must
     * leave the flag false.
     */
    @Test
    public void aNewTokenReachesTheRunningActivityAndNotAStoppedOne() throws Exception {
        ActivityController<? extends Activity> controller = start();
        SharedPreferences prefs = controller.get().getSharedPreferences("GOOGLE_PLAY_GAMES_2", 0);
        MultiplayerMessagingService service = Robolectric.buildService(MultiplayerMessagingService.class).create().get();
        service.onNewToken("token-2");
        settle(100);
        assertTrue(prefs.getBoolean("mMultiplayerTokenChanged", false));

        controller.pause().stop();
        prefs.edit().putBoolean("mMultiplayerTokenChanged", false).commit();
        service.onNewToken("token-3");
        settle(100);
        assertFalse(prefs.getBoolean("mMultiplayerTokenChanged", false));
    }
}
