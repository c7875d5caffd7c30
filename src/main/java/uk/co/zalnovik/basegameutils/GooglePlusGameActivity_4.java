/*
 * Runs Google Play Games sign-in for an activity and, on top of it, an optional Firebase
 * Authentication account and Firebase Realtime Database multiplayer state of users, invites, games
 * and messaging tokens. Control flows from onStart, which reads the shared-preference flags and
 * may call signInSilently, or from beginUserInitiatedSignIn through onActivityResult; both reach
 * onConnected, then onSignInSucceeded, then getCurrentPlayerSignedIn, then
 * firebaseAuthWithPlayGames, then loadUserDataFromDatabase, which attaches database listeners.
 * Every listener is attached through registerReferenceListener and recorded in
 * mReferencesWithListeners, so sign-out and account deletion can detach them all. Subclasses
 * supply view and string ids, the abstract configuration methods, and the empty hooks that run at
 * each stage.
 */
package uk.co.zalnovik.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import uk.co.zalnovik.fireballUI.HelperAPIs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract base activity: subclasses must implement the abstract handler, context, run-counter and
 * feature-switch methods, and override the id getters and hooks they need; every sign-in, database
 * and preference path below runs only when isGoogleCompatible() holds.
 */
public abstract class GooglePlusGameActivity_4  extends FragmentActivity
{
    public static final int RC_RESOLVE = 5000;
    public static final int RC_UNUSED = 5001;
    public static final int MAX_PLAYER_INFO = 20;
    /**
     * Caps the recent-opponent lists; saveRecentPlayers and loadRecentPlayers use it as the number
     * of preference slots, so with 3 the keys run from mRecentPlayers_Ids_0 to
     * mRecentPlayers_Ids_2.
     */
    public static final int MAX_RECENT_OPPONENTS = 3;

    public static final int DOWNLOAD_CHECK_TIME_INTERVAL = 10000;                                   ///10 seconds


    private static final int MATCH_WAITING_FOR_PLAYERS = 0;
    private static final int MATCH_IN_PROGRESS = 1;
    private static final int MATCH_ABANDONED = 2;
    private static final int MATCH_COMPLETED = 3;


    ///sections in the database
    public static final String USERS = "u";
    public static final String INVITES = "i";
    public static final String GAMES = "g";
    public static final String TOKENS = "t";

    ///for parts that we use for each entry in database
    public static final String UID = "uid";

    /**
     * Key under the tokens node for the device's ISO 3 language code, and the base default for
     * getOpenMatchBucketForNewMatch is OPEN.
     */
    public static final String LANGUAGE = "l";
    public static final String OPEN = "o";
    public static final String ONLINE = "on";




    ///Multiplayer switches
    protected boolean googlePlusCompatible = false;
    /**
     * Read only by isGoogleSwitchedOn, where it counts only while no account is signed in.
     */
    protected boolean googlePlusSwitchedOff = false;
    /**
     * Bitmask of the CLIENT_ flags below; getSignInOptions tests the CLIENT_GAMES bit to decide
     * whether the games-lite scope is requested.
     */
    protected int mRequestedClients = CLIENT_GAMES;
    public static final int CLIENT_GAMES = 0x01;
    public static final int CLIENT_APPSTATE = 0x04;
    public static final int CLIENT_SNAPSHOT = 0x08;

    ///Constructor for child classes
    public GooglePlusGameActivity_4()
    {
        // setRequestedClients runs after the field initializers, so the mask passed here replaces
        // the CLIENT_GAMES default.
        super();
        setRequestedClients(CLIENT_GAMES);
    }


    /**
     * Lets a subclass request a different client mask, such as CLIENT_GAMES | CLIENT_SNAPSHOT,
     * which equals 0x09.
     */
    public GooglePlusGameActivity_4(int requestedClients)
    {
        super();
        setRequestedClients(requestedClients);
    }


    ///Google Play Game Services Instances
    protected GoogleSignInClient mSignInClient = null;
    /**
     * Set in onCreate when Google-compatible; firebaseAuthWithPlayGames uses it to exchange the
     * Play Games server auth code for a Firebase user.
     */
    protected FirebaseAuth mFirebaseAuth = null;
    /**
     * Non-null exactly while a Google sign-in is held: set in onSignInSucceeded and cleared in
     * onSignInFailed and signOut; isSignedIn reads it.
     */
    protected GoogleSignInAccount mGoogleSignInAccount = null;
    protected FirebaseUser mFirebaseUser = null;
    protected AchievementsClient mAchievementsClient = null;
    protected LeaderboardsClient mLeaderboardsClient = null;
    protected SnapshotsClient mSnapshotClient = null;
    protected PlayersClient mPlayersClient = null;
    protected ImageManager mImageManager = null;
    /**
     * Filled by getCurrentPlayerSignedIn; loadPlayerProfileIconToView compares players against it
     * by reference to pick the cached own image.
     */
    protected Player mThisPlayer = null;
    protected String mThisPlayerName = null;
    /**
     * The Play Games player id taken from the Firebase user's provider data; every database path
     * under users, invites and tokens is keyed by it, so most database methods return early while
     * it is null.
     */
    protected String mThisPlayer_GPGId = null;
    protected Drawable mThisPlayerImage = null;
    protected Player mOpponentPlayer = null;
    protected Player mSearchForPlayer = null;


    /**
     * Hook that subclasses override to hold back onUserDataUpdated while invite changes arrive;
     * the base value false lets each invite change notify at once.
     */
    public boolean getStillLoadingMatchData()
    {
        return false;
    }


    /**
     * True only when the build is Google-compatible and a signed-in account is stored; it does not
     * check Firebase, for which isSignedIntoFirebase exists.
     */
    protected boolean isSignedIn()
    {
        if (isGoogleCompatible())
        {
            getSignInOptions();
            return mGoogleSignInAccount != null;
        }
        return false;
    }


    /**
     * Player caches keyed by player id; mPlayerImages holds the original drawables, and views
     * always receive mutated copies of them.
     */
    public HashMap<String, Player> mAllMatchPlayers = new HashMap<String, Player>();
    public HashMap<String, Player> mInvitePlayers = new HashMap<String, Player>();
    public HashMap<String, Drawable> mPlayerImages = new HashMap<String, Drawable>();


    /**
     * Parallel lists, most recent first: the index of an id in mRecentPlayers_Ids is the index of
     * its Player in mRecentPlayers_Players, so addRecentPlayerToList changes both in step.
     */
    public List<String> mRecentPlayers_Ids = new ArrayList<String>();
    public List<Player> mRecentPlayers_Players = new ArrayList<Player>();


    ///listeners currently attached to database references
    public HashMap<DatabaseReference, ValueEventListener> mReferencesWithListeners = new HashMap<DatabaseReference, ValueEventListener>();
    /**
     * Writes one numbered verbose line per tracked listener between banner lines; nothing is
     * logged between the banners when the map is empty.
     */
    public void logAllReferenceListeners(String message)
    {
        int count = 1;
        Log.v("Multiplayer", "///////////////////////// Listeners Logged:  " + message + "/////////////////////////////////");
        for (Map.Entry<DatabaseReference, ValueEventListener> entry : mReferencesWithListeners.entrySet())
        {
            DatabaseReference reference = entry.getKey();
            ValueEventListener listener = entry.getValue();
            Log.v("Multiplayer", String.valueOf(count) + ": " + reference.toString() + "         " + listener.toString());
            ++count;
        }
        Log.v("Multiplayer", "/////////////////////////////////////////////////////////////////////////////////////");
    }


    /**
     * Running total per reference of whatever amounts callers pass to addDataUsageToReference; the
     * base class only sums and logs them.
     */
    public HashMap<DatabaseReference, Long> mReferencesDataUse = new HashMap<DatabaseReference, Long>();
    /**
     * Adds to the stored total, starting from 0 for a new reference; for example 100 then 50 for
     * the same reference stores 150.
     */
    public void addDataUsageToReference(DatabaseReference reference, Long dataUse)
    {
        long total = (mReferencesDataUse.containsKey(reference) ? mReferencesDataUse.get(reference) : 0);
        mReferencesDataUse.put(reference, total + dataUse);
    }


    /**
     * Logs each reference with its accumulated total, numbered from 1 in the map's iteration
     * order.
     */
    public void logDataUsageOfReferences()
    {
        int count = 1;
        Log.v("Multiplayer", "///////////////////////// Reference Data Use /////////////////////////////////////");
        for (Map.Entry<DatabaseReference, Long> entry : mReferencesDataUse.entrySet())
        {
            DatabaseReference reference = entry.getKey();
            Long dataUse = entry.getValue();
            Log.v("Multiplayer", String.valueOf(count) + ": " + reference.toString() + "         " + dataUse.toString());
            ++count;
        }
        Log.v("Multiplayer", "/////////////////////////////////////////////////////////////////////////////////////");
    }


    /**
     * Configuration supplied by the subclass: UsesMultiplayer and UsesCloudSave gate the work in
     * onSignInSucceeded, IsAmazonVersion gates isGoogleCompatible, and GetRunCounter_GPG picks the
     * multiplayer default in onStart.
     */
    public abstract Handler GetActivityHandler();
    public abstract Activity GetMainActivityContext();
    public abstract int GetRunCounter_GPG();
    public abstract boolean IsAmazonVersion();
    public abstract boolean UsesCloudSave();
    public abstract boolean UsesMultiplayer();


    /**
     * The view and string id getters return -1 by default to mean no such view; the plus-one and
     * switch-off checks test for -1 before looking the view up.
     */
    public int getSignInButton_ViewID()
    {
        return -1;
    }


    public int getSwitchOffButton_ViewID()
    {
        return -1;
    }


    public int getSignOutButton_ViewID()
    {
        return -1;
    }


    public int getPlusOneButton_ViewID()
    {
        return -1;
    }


    public int getGooglePlusText_ViewID()
    {
        return -1;
    }


    public int getGooglePlusText1_StringID()
    {
        return -1;
    }


    public int getGooglePlusText2_StringID()
    {
        return -1;
    }


    /**
     * Hook run at the end of onSignInSucceeded when UsesCloudSave() is true.
     */
    public void loadFromCloud()
    {

    }


    /**
     * Called once the user node exists in loadUserDataFromDatabase; starts the invite listener and
     * then the match-loading hook.
     */
    public void loadOtherDatabaseData_Specific()
    {
        loadUserInvitesFromDatabase();
        loadMatchesForUser_Specific();
    }


    /**
     * Hook that the match-list listener calls after each rebuild of mMultiplayerMatchList.
     */
    public void loadMatchesForUser_Specific()
    {

    }


    ///load the player data for each of the recent opponent ids.
    public void loadOpponentPlayersFromRecent()
    {
        // Both lists are left unchanged when there are no saved ids, so any players already held
        // stay in place.
        if (mRecentPlayers_Ids == null)
        {
            return;
        }
        if (mRecentPlayers_Ids.size() == 0)
        {
            return;
        }
        // Pre-fills one null slot per id so each asynchronous result can be set at its own index
        // whatever order the loads finish in; a failed load leaves its slot null.
        mRecentPlayers_Players.clear();
        for (int j = 0; j < mRecentPlayers_Ids.size(); j++)
        {
            mRecentPlayers_Players.add(null);
        }
        // count is copied into the final indexToPutIt so each callback keeps the index of its own
        // id; for ids [A, B, C] the results go to slots 0, 1 and 2.
        int count = 0;
        for (String aUser : mRecentPlayers_Ids)
        {
            final String playerId = aUser;
            final int indexToPutIt = count;
            // mPlayersClient is created in onConnected, which calls this method only after
            // creating it.
            mPlayersClient.loadPlayer(playerId).addOnSuccessListener(
                    new OnSuccessListener<AnnotatedData<Player>>()
                    {
                        @Override
                        public void onSuccess(AnnotatedData<Player> annotatedResult)
                        {
                            Player aPlayer = annotatedResult.get();
                            // freeze() gives a copy that is kept after the annotated result is
                            // released; the same is done everywhere a Player is cached.
                            Player aPlayer_Copy = aPlayer.freeze();
                            mRecentPlayers_Players.set(indexToPutIt, aPlayer_Copy);
                        }
                    });
            ++count;
        }
    }

    ///load the player data for every player that has sent an invite.
    public void loadOpponentPlayersFromInvites()
    {
        // Does nothing until the invite listener has stored a list.
        if (mMultiplayerInviteList == null)
        {
            return;
        }
        if (mMultiplayerInviteList.i == null)
        {
            return;
        }
        String playerId;
        // Each key of the invite entries is passed as a player id, so each listed player is loaded
        // once into mInvitePlayers.
        for (Map.Entry<String, MultiplayerInvite> entry : mMultiplayerInviteList.i.entrySet())
        {
            playerId = entry.getKey();
            loadPlayerToHashMap(mInvitePlayers, playerId);
        }
    }


    ///To override if required
    public boolean loadPlayerToHashMap(HashMap<String, Player> aMap, final String gpgID)
    {
        // An id already present is skipped, including one stored as null after a failed or
        // cancelled load, so a failed id is not retried until the maps are reset; the method
        // returns false whether or not a load starts.
        if (!aMap.containsKey(gpgID))
        {
            // The callbacks write into the map object passed in; clearLocalMultiplayerData swaps
            // in new maps, so loads still pending at that point fill the old ones.
            mPlayersClient.loadPlayer(gpgID).addOnSuccessListener(
                    new OnSuccessListener<AnnotatedData<Player>>()
                    {
                        @Override
                        public void onSuccess(AnnotatedData<Player> annotatedResult)
                        {
                            Player aPlayer = annotatedResult.get();
                            Player aPlayer_Copy = aPlayer.freeze();
                            aMap.put(aPlayer_Copy.getPlayerId(), aPlayer_Copy);
                            onUserDataUpdated();
                            playerJoinedDuringGameplay(null, aPlayer_Copy.getPlayerId());
                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception e)
                        {
                            Log.e("Multiplayer", "Error while loading player.", e);
                            // Storing null marks the id as attempted, and the hooks still run so
                            // the UI can show the player as unavailable.
                            aMap.put(gpgID, null);
                            onUserDataUpdated();
                            playerJoinedDuringGameplay(null, gpgID);
                        }
                    })
                    .addOnCanceledListener(new OnCanceledListener()
                    {
                        @Override
                        public void onCanceled()
                        {
                            Log.e("Multiplayer", "loadPlayerToHashMap onCanceled");
                            aMap.put(gpgID, null);
                            onUserDataUpdated();
                        }
                    });

        }
        // The return value does not report whether a load was started or completed.
        return false;
    }


    /**
     * Replaces each collection with a new instance rather than clearing it, then drops the cached
     * user, match and invite data and calls the subclass hook; any listeners still attached are no
     * longer tracked afterwards, which is why signOutFirebase detaches them first.
     */
    protected void clearLocalMultiplayerData()
    {
        mAllMatchPlayers = new HashMap<String, Player>();
        mInvitePlayers = new HashMap<String, Player>();
        mPlayerImages = new HashMap<String, Drawable>();
        mReferencesWithListeners = new HashMap<DatabaseReference, ValueEventListener>();
        mReferencesDataUse = new HashMap<DatabaseReference, Long>();
        mMultiplayerUser_Temp = null;
        mMultiplayerMatchList = null;
        mMultiplayerInviteList = null;
        clearLocalMultiplayerData_Specific();
    }


    /**
     * Hook for subclasses to reset their own multiplayer state whenever the shared data is
     * cleared.
     */
    protected void clearLocalMultiplayerData_Specific()
    {

    }


    ///to override if required.
    public void onUserDataUpdated()
    {

    }


    /**
     * Hook run after each player load in loadPlayerToHashMap finishes, on success or failure, with
     * a null match id.
     */
    public void playerJoinedDuringGameplay(String gpgMatchId, String gpgId)
    {

    }



    /**
     * Sets the player's icon on the view and returns true when an image was set or a download was
     * started, and false for a null player, a view that already has a drawable with forceIt false,
     * or nothing available to show.
     */
    public boolean loadPlayerProfileIconToView(ImageView buttonImage, Player player, boolean forceIt, boolean convertToGrey)
    {
        if (player == null)
        {
            return false;
        }
        final ImageView viewToUpdate = buttonImage;

        // An existing drawable is kept unless forceIt is true, so repeated calls for the same view
        // do nothing.
        Drawable aDrawable = buttonImage.getDrawable();
        final String playerId = player.getPlayerId();
        if (aDrawable == null || forceIt)
        {
            // A reference comparison: only the very Player object held in mThisPlayer takes the
            // own-image branch.
            if (player == mThisPlayer)
            {
                // If the stored id no longer matches this player, the view is cleared rather than
                // showing an image from another account.
                if (mThisPlayer_GPGId != null && !mThisPlayer_GPGId.equals(player.getPlayerId()))
                {
                    buttonImage.setImageDrawable(null);
                    return true;
                }
                if (mThisPlayerImage != null)
                {
                    // Each view gets a new mutated drawable from the shared constant state, so
                    // tinting or bounds changes on one view don't reach the cached image or other
                    // views.
                    buttonImage.setImageDrawable(mThisPlayerImage.getConstantState().newDrawable().mutate());
                    return true;
                }
            }
            else
            {
                // A cached image for the id is copied onto the view straight away; otherwise the
                // icon URI is downloaded.
                if (mPlayerImages.get(playerId) != null)
                {
                    Drawable temp = mPlayerImages.get(playerId);
                    if (temp != null)
                    {
                        Drawable aDrawable_Copy = temp.getConstantState().newDrawable().mutate();
                        buttonImage.setImageDrawable(aDrawable_Copy);
                        return true;
                    }
                }
                else
                {
                    // With no icon URI the method falls through and returns false.
                    Uri imageUri = player.getIconImageUri();
                    if (imageUri != null)
                    {
                        // The view is captured as the final viewToUpdate, so a view reused for
                        // another player before the download ends still receives this player's
                        // image.
                        mImageManager.loadImage(new ImageManager.OnImageLoadedListener()
                        {
                            @Override
                            public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable)
                            {
                                // A false flag is only logged; any non-null drawable is still
                                // cached and shown.
                                if (!isRequestedDrawable)
                                {
                                    Log.e("Multiplayer", "player image wasn't loaded");
                                }
                                if (drawable != null)
                                {
                                    // Caches the original drawable under the player id so later
                                    // calls take the cached branch and skip the download.
                                    mPlayerImages.put(playerId, drawable);
                                    Drawable aDrawable_Copy = drawable.getConstantState().newDrawable().mutate();
                                    viewToUpdate.setImageDrawable(aDrawable_Copy);
                                }
                            }
                        }, imageUri);
                        // True means only that the download began; the view is updated later in
                        // the callback.
                        return true;
                    }
                }
            }
        }
        // Also reached when this player has no cached image and the stored id matches, since that
        // branch starts no download.
        return false;
    }


    /**
     * Checks the Firebase sign-in and the player id, then passes the match node games/<matchId> to
     * the subclass hook, which makes the actual change.
     */
    public void updateMatch_InviteDeclined(final String gpgMatchId)
    {
        if (!isSignedIntoFirebase() || mThisPlayer_GPGId == null)
        {
            Log.e("Multiplayer", "updateMatch_InviteDeclined: Not Signed In");
            return;
        }
        // The match node is built from the root reference, so the hook gets an absolute path
        // whatever its own state.
        updateMatch_InviteDeclined_Specific(getDatabaseReference().child(GAMES).child(gpgMatchId));
    }


    /**
     * Hook that receives games/<matchId>; the base does nothing.
     */
    public void updateMatch_InviteDeclined_Specific(DatabaseReference matchRef)
    {

    }


    /**
     * Same guard and path as the decline case, handing the node to the accepted-invite hook.
     */
    public void updateMatch_InviteAccepted(final String gpgMatchId)
    {
        if (!isSignedIntoFirebase() || mThisPlayer_GPGId == null)
        {
            Log.e("Multiplayer", "updateMatch_InviteAccepted: Not Signed In");
            return;
        }
        updateMatch_InviteAccepted_Specific(getDatabaseReference().child(GAMES).child(gpgMatchId));
    }


    /**
     * Hook that receives games/<matchId> for an accepted invite.
     */
    public void updateMatch_InviteAccepted_Specific(DatabaseReference matchRef)
    {

    }


    public void startGame()
    {

    }


    /**
     * Creates a match under games with a key from push(), links it to this player, lets the
     * subclass fill its data, invites the opponent, or without an opponent lists it in the open
     * bucket, and caches the opponent.
     */
    public void createGameInDatabase(final Player opponentPlayer)
    {
        if (!isSignedIntoFirebase() || mThisPlayer_GPGId == null)
        {
            Log.e("Multiplayer", "createGameInDatabase: Not Signed In");
            return;
        }
        // push() makes a new unique child key on the client without contacting the server, so the
        // id can be used at once in the writes below.
        DatabaseReference newMatchRef = getDatabaseReference().child(GAMES).push();
        String gpgMatchId = newMatchRef.getKey();
        // users/<playerId>/games/<matchId> = "1" records membership; the match-list listener reads
        // only these keys.
        getDatabaseReference().child(USERS).child(mThisPlayer_GPGId).child(GAMES).child(gpgMatchId).setValue(new String("1"));
        // The subclass writes the match contents before the invite is created.
        addNewGameDataToDatabase(gpgMatchId, newMatchRef, mThisPlayer_GPGId, opponentPlayer);
        // createInviteInDatabase does nothing when opponentPlayer is null.
        createInviteInDatabase(gpgMatchId, opponentPlayer);
        String opponentId = null;
        if (opponentPlayer != null)
        {
            opponentId = opponentPlayer.getPlayerId();
        }
        else
        {
            ///no opponent: list the match in the open bucket
            getDatabaseReference().child(getOpenMatchBucketForNewMatch()).child(gpgMatchId).setValue(mThisPlayer_GPGId);
        }
        // Keeps the first Player cached for an id; a later call with the same opponent does not
        // replace it.
        if (opponentPlayer != null && !mAllMatchPlayers.containsKey(opponentId))
        {
            mAllMatchPlayers.put(opponentId, opponentPlayer);
        }
    }


    ///To override if required
    public void addNewGameDataToDatabase(String gpgMatchId, DatabaseReference matchRef, String creatorId, Player opponentPlayer)
    {

    }


    /**
     * Writes invites/<opponentId>/i/<thisPlayerId> = invite for this match, so an opponent holds
     * at most one invite from a given sender and a new one replaces it.
     */
    public void createInviteInDatabase(final String gpgMatchId, final Player opponentPlayer)
    {
        if (!isSignedIntoFirebase() || mThisPlayer_GPGId == null)
        {
            Log.e("Multiplayer", "createInviteInDatabase: Not Signed In");
            return;
        }
        if (opponentPlayer != null)
        {
            // The invite object carries only the match id given to its constructor.
            MultiplayerInvite_Sending invite = new MultiplayerInvite_Sending(gpgMatchId);
            //First Add To Other Players Lists
            getDatabaseReference().child(INVITES).child(opponentPlayer.getPlayerId()).child(INVITES).child(mThisPlayer_GPGId).setValue(invite);
        }
    }


    /**
     * Builds games/<matchId> from the root without checking sign-in.
     */
    public DatabaseReference getMatchReference(String gpgMatchId)
    {
        return getDatabaseReference().child(GAMES).child(gpgMatchId);
    }


    /**
     * Removes the whole match node without a sign-in check; the players' links under users are
     * left as they are.
     */
    public void deleteMatchInDatabase(final String gpgMatchId)
    {
        DatabaseReference fireRef = getMatchReference(gpgMatchId);
        fireRef.removeValue();
    }


    public void deleteInviteInDatabase(final String gpgMatchId)
    {
        if (!isSignedIntoFirebase() || mThisPlayer_GPGId == null)
        {
            Log.e("Multiplayer", "deleteInviteInDatabase: Not Signed In");
            return;
        }
        // Invites are keyed by the sender's id, so the entry holding this match id is removed.
        if (mMultiplayerInviteList != null && mMultiplayerInviteList.i != null)
        {
            // Scans the locally loaded invite list, so only invites the listener has already
            // delivered can be found; any entry whose match id equals gpgMatchId is removed from
            // this player's own invites node.
            for (Map.Entry<String, MultiplayerInvite> invite : mMultiplayerInviteList.i.entrySet())
            {
                if (gpgMatchId.equals(invite.getValue().id))
                {
                    getDatabaseReference().child(INVITES).child(mThisPlayer_GPGId).child(INVITES).child(invite.getKey()).removeValue();
                }
            }
        }
    }



    /**
     * Needs a Google-compatible build, a Firebase user and a Google account.
     */
    public boolean isSignedIntoFirebase()
    {
        return (isSignedIn() && mFirebaseUser != null && mGoogleSignInAccount != null);
    }


    /**
     * True in the gap after Google sign-in and before firebaseAuthWithPlayGames has produced a
     * user, or when the Firebase step was not run.
     */
    public boolean isSignedIntoGoogleButNotFirebase()
    {
        return (isSignedIn() && mFirebaseUser == null && mGoogleSignInAccount != null);
    }


    /**
     * Returns null before Firebase sign-in completes and after signOutFirebase.
     */
    public String getFirebaseUserId()
    {
        if (mFirebaseUser != null)
        {
            return mFirebaseUser.getUid();
        }
        return null;
    }


    /**
     * Subclasses may return another bucket name to group open matches; the base uses OPEN.
     */
    public String getOpenMatchBucketForNewMatch()
    {
        return OPEN;
    }


    /**
     * Writes the same "1" membership marker that createGameInDatabase writes, for a match created
     * elsewhere.
     */
    public void addMatchToThisPlayersList(final String gpgMatchId, String gpgId)
    {
        if (!isSignedIntoFirebase() || mThisPlayer_GPGId == null)
        {
            Log.e("Multiplayer", "addMatchToThisPlayersList: Not Signed In");
            return;
        }

        // gpgId is used only for this null check; the entry is always written under this player's
        // own id.
        if (gpgId == null)
        {
            return;
        }

        // Writing again to an existing entry only sets it to "1" once more, so duplicates are
        // harmless.
        getDatabaseReference().child(USERS).child(mThisPlayer_GPGId).child(GAMES).child(gpgMatchId).setValue(new String("1"));
    }


    /**
     * Removing the key makes the match-list listener rebuild the list without this match.
     */
    public void removeMatchFromPlayersList(final String gpgMatchId)
    {
        if (!isSignedIntoFirebase() || mThisPlayer_GPGId == null)
        {
            Log.e("Multiplayer", "removeMatchFromPlayersList: Not Signed In");
            return;
        }

        getDatabaseReference().child(USERS).child(mThisPlayer_GPGId).child(GAMES).child(gpgMatchId).removeValue();
    }


    /**
     * Registered in onStart for local "NewToken" broadcasts and unregistered in onStop, so token
     * changes are only seen while the activity is started.
     */
    private BroadcastReceiver mTokenReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // With a Firebase user and player id the token is uploaded now; otherwise the flag is
            // saved for later.
            if (isSignedIntoFirebase() && mThisPlayer_GPGId != null)
            {
                sendFirebaseTokenToDatabase();
            }
            else
            {
                ///setting a flag so that we can send the ID as soon as signed in
                mMultiplayerTokenChanged = true;
                // Persisting the flag keeps it across restarts, since onStart reads it back from
                // preferences.
                saveMultiplayerToken();
            }
        }
    };


    /**
     * Fetches the current messaging token asynchronously and, if still signed in when it arrives,
     * stores the language and token under tokens/<playerId>, then clears both pending flags.
     */
    public void sendFirebaseTokenToDatabase()
    {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
        {
            @Override
            public void onComplete(Task<String> task)
            {
                // On failure the flags stay set, so a later call can retry.
                if (!task.isSuccessful())
                {
                    Log.w("Multiplayer", "getInstanceId failed", task.getException());
                    return;
                }
                // Checked again inside the callback because sign-out can happen while the token
                // request is pending.
                if (!isSignedIntoFirebase() || mThisPlayer_GPGId == null)
                {
                    return;
                }
                final String token = task.getResult();
                // tokens/<playerId>/l holds the device language.
                getDatabaseReference().child(TOKENS).child(mThisPlayer_GPGId).child(LANGUAGE).setValue(mDeviceLanguage);
                // Each token is a child key whose value the server sets to its own timestamp, so
                // several devices keep separate entries under one player.
                getDatabaseReference().child(TOKENS).child(mThisPlayer_GPGId).child(TOKENS).child(token).setValue(ServerValue.TIMESTAMP);
                // Both flags are cleared only after the writes are issued, then saved so onStart
                // does not see them as pending.
                mMultiplayerTokenChanged = false;
                mDeviceLanguageNeedsToBeSubmittedDatabase = false;
                saveMultiplayerToken();
            }
        });
    }


    /**
     * Base placeholders that return null and do nothing; subclasses may override them.
     */
    public byte[] onStateConflict(byte[] bytes, byte[] bytes1)
    {
        return null;
    }


    public void onStateLoaded(int i, int i1, byte[] bytes)
    {

    }


    ///shared preference for signing in at start
    private boolean mConnectOnStart = false;


    ///for if token changed
    private boolean mMultiplayerTokenChanged = false;


    ///for some UI settings we want to enable multiplayer when signing in.
    protected boolean mAutoEnableMultiplayer = false;


    ///shared preference for whether online multiplayer is enabled
    protected int mOnlineMultiplayerEnabled = 0;              //// 0 = Off, 1 = On, -1 = Unset.


    /**
     * The current device language and whether it still needs uploading; onStart sets the flag when
     * the language differs from the stored one.
     */
    protected String mDeviceLanguage;
    protected boolean mDeviceLanguageNeedsToBeSubmittedDatabase;


    /**
     * Stores the token flag, language and language flag in the GOOGLE_PLAY_GAMES_2 preferences;
     * commit writes synchronously before returning.
     */
    protected void saveMultiplayerToken()
    {
        // Every preference helper here uses this same file name, so all flags share one
        // preferences store.
        final String GOOGLE_PLAY_GAMES_DB = "GOOGLE_PLAY_GAMES_2";
        SharedPreferences settings = getSharedPreferences(GOOGLE_PLAY_GAMES_DB, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("mMultiplayerTokenChanged", mMultiplayerTokenChanged);
        editor.putString("mDeviceLanguage", mDeviceLanguage);
        editor.putBoolean("mDeviceLanguageNeedsToBeSubmittedDatabase", mDeviceLanguageNeedsToBeSubmittedDatabase);
        // commit blocks until the write is done, so the values are on disk before, for example,
        // onDestroy finishes.
        editor.commit();
    }


    /**
     * Stores only mOnlineMultiplayerEnabled, whose values are 0 off, 1 on and -1 unset.
     */
    protected void saveMultiplayerFlags()
    {
        final String GOOGLE_PLAY_GAMES_DB = "GOOGLE_PLAY_GAMES_2";
        SharedPreferences settings = getSharedPreferences(GOOGLE_PLAY_GAMES_DB, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("mOnlineMultiplayerEnabled", mOnlineMultiplayerEnabled);
        editor.commit();
    }


    /**
     * Writes the recent ids into fixed slots mRecentPlayers_Ids_0 to _2 and stores null in unused
     * slots, which removes those keys from the preferences.
     */
    protected void saveRecentPlayers()
    {
        final String GOOGLE_PLAY_GAMES_DB = "GOOGLE_PLAY_GAMES_2";
        SharedPreferences settings = getSharedPreferences(GOOGLE_PLAY_GAMES_DB, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        String currentString = null;
        // With two ids, slot 2 is set to null and slots 1 and 0 take ids 1 and 0, so a shorter
        // list never leaves an older id behind.
        for (int j = MAX_RECENT_OPPONENTS - 1; j >= 0; j--)
        {
            if (j < mRecentPlayers_Ids.size())
            {
                currentString = "mRecentPlayers_Ids_" + String.valueOf(j);
                editor.putString(currentString, mRecentPlayers_Ids.get(j));
            }
            else
            {
                currentString = "mRecentPlayers_Ids_" + String.valueOf(j);
                editor.putString(currentString, null);
            }
        }

        editor.commit();
    }


    /**
     * Builds the sign-in options from the games defaults, adds the games-lite scope when
     * CLIENT_GAMES is requested, and asks for a server auth code when a server client id is
     * supplied.
     */
    GoogleSignInOptions getSignInOptions()
    {
        // The same options are used for the sign-in client, the permission check in signInSilently
        // and the silent sign-in, so the scope sets match.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        if ((mRequestedClients & CLIENT_GAMES) != 0)
        {
            builder.requestScopes(Games.SCOPE_GAMES_LITE);
        }

        // Without a value here no server auth code is issued, and firebaseAuthWithPlayGames then
        // returns false, so Firebase sign-in needs this method overridden.
        if (getFirebaseServerAuthCode() != null)
        {
            builder.requestServerAuthCode(getFirebaseServerAuthCode());
        }

        return builder.build();
    }


    /**
     * Hook returning the server client id for requestServerAuthCode; the base null skips the auth
     * code.
     */
    protected String getFirebaseServerAuthCode()
    {
        return null;
    }


    /**
     * Called from the constructors; a change made later takes effect only in options built
     * afterwards.
     */
    protected void setRequestedClients(int requestedClients)
    {
        mRequestedClients = requestedClients;
    }


    /**
     * Returns false for the IsAmazonVersion build, otherwise true once
     * HelperAPIs.getAndroidVersion() reports 9 or more, caching the positive result in
     * googlePlusCompatible.
     */
    protected boolean isGoogleCompatible()
    {
        if (IsAmazonVersion())
        {
            return false;
        }
        // After the first positive check the version is not queried again.
        if (googlePlusCompatible)
        {
            return true;
        }
        if (HelperAPIs.getAndroidVersion() >= 9)
        {
            googlePlusCompatible = true;
            return true;
        }
        return false;
    }


    /**
     * A signed-in account always counts as switched on; when signed out, the googlePlusSwitchedOff
     * flag decides.
     */
    protected boolean isGoogleSwitchedOn()
    {
        if (isGoogleCompatible())
        {
            if (isSignedIn())
            {
                return true;
            }
            else
            {
                return !googlePlusSwitchedOff;
            }
        }
        else
        {
            return false;
        }
    }


    /**
     * Reads up to three saved ids in slot order and skips missing slots, so a list saved with two
     * ids loads with two.
     */
    protected void loadRecentPlayers()
    {
        final String GOOGLE_PLAY_GAMES_DB = "GOOGLE_PLAY_GAMES_2";
        SharedPreferences sharedPref = getSharedPreferences(GOOGLE_PLAY_GAMES_DB, Context.MODE_PRIVATE);

        // Clearing first keeps repeated calls from appending duplicates.
        mRecentPlayers_Ids.clear();
        String currentString = null;
        String recentPlayerId = null;
        for (int j = 0; j < MAX_RECENT_OPPONENTS; j++)
        {
            currentString = "mRecentPlayers_Ids_" + String.valueOf(j);
            recentPlayerId = sharedPref.getString(currentString, null);
            // Only the ids are restored here; Player objects are loaded later by
            // loadOpponentPlayersFromRecent once mPlayersClient exists.
            if (recentPlayerId != null)
            {
                mRecentPlayers_Ids.add(recentPlayerId);
            }
        }
    }

    /**
     * Moves the player to the front of both lists, removing an existing entry first or, when the
     * lists are full, dropping the last one.
     */
    public void addRecentPlayerToList(Player aPlayer)
    {
        if (aPlayer == null)
        {
            return;
        }
        String playerId = aPlayer.getPlayerId();
        int existingIndex = 0;
        // A known player is moved rather than duplicated: with [A, B, C], adding B removes B and
        // gives [B, A, C].
        if (mRecentPlayers_Ids.contains(playerId))
        {
            existingIndex = mRecentPlayers_Ids.indexOf(playerId);
            mRecentPlayers_Ids.remove(existingIndex);
            mRecentPlayers_Players.remove(existingIndex);
        }
        else
        {
            // A new player into a full list drops index 2: with [A, B, C], adding D gives [D, A,
            // B].
            if (mRecentPlayers_Ids.size() >= MAX_RECENT_OPPONENTS)
            {
                mRecentPlayers_Ids.remove(2);
                mRecentPlayers_Players.remove(2);
            }
        }
        // Both lists insert at index 0 together, which keeps them the same length and aligned.
        mRecentPlayers_Ids.add(0, playerId);
        mRecentPlayers_Players.add(0, aPlayer);
    }


    /**
     * Returns true if a Firebase user already exists or a credential sign-in was started, and
     * false when it was not attempted because of a profile error, a missing server auth code or a
     * null credential.
     */
    protected boolean firebaseAuthWithPlayGames(GoogleSignInAccount acct)
    {
        // Nothing new is loaded in this case; the caller is told sign-in already holds.
        if (mFirebaseUser != null)
        {
            Log.d("AIF_SIGNIN", "firebaseAuthWithPlayGames  Already signed in");
            return true;            ///already signed in
        }

        // mErrorWithProfile is reset to false in onSignInSucceeded before this method can be
        // reached from there.
        if (mErrorWithProfile)
        {
            return false;
        }

        // The auth code is present only when getSignInOptions asked for it.
        String serverAuthCode = acct.getServerAuthCode();
        if (serverAuthCode == null)
        {
            return false;
        }
        AuthCredential authCredential = PlayGamesAuthProvider.getCredential(serverAuthCode);
        if (authCredential == null)
        {
            return false;
        }
        // The listener is tied to this activity, so it is not delivered after the activity is
        // destroyed.
        mFirebaseAuth.signInWithCredential(authCredential)
                .addOnCompleteListener(this, new OnCompleteListener()
                {
                    @Override
                    public void onComplete(Task task)
                    {
                        if (task.isSuccessful())
                        {
                            Log.d("AIF_SIGNIN", "firebaseAuthWithPlayGames  SignInWithCredential:success");
                            // The current user is read after success, and the Play Games id comes
                            // from the provider entry rather than from the signed-in account.
                            mFirebaseUser = mFirebaseAuth.getCurrentUser();
                            if (mFirebaseUser != null)
                            {
                                // Stops at the first provider with the Play Games provider id; if
                                // none matches, mThisPlayer_GPGId stays as it was.
                                List<? extends UserInfo> providers = mFirebaseUser.getProviderData();
                                for (UserInfo aUser : providers)
                                {
                                    String aProviderName = aUser.getProviderId();
                                    if (aProviderName.equals("playgames.google.com"))
                                    {
                                        mThisPlayer_GPGId = aUser.getUid();
                                        break;
                                    }
                                }

                                // The Firebase display name is updated only when the loaded player
                                // is the same one Firebase reports and the names differ.
                                if (mThisPlayerName != null)
                                {
                                    if (mThisPlayer != null && mThisPlayer_GPGId != null && mThisPlayer_GPGId.equals(mThisPlayer.getPlayerId()))
                                    {
                                        String existingName = mFirebaseUser.getDisplayName();
                                        if (!mThisPlayerName.equals(existingName))
                                        {
                                            UserProfileChangeRequest profileUpdate = new UserProfileChangeRequest.Builder().setDisplayName(mThisPlayerName).build();
                                            mFirebaseUser.updateProfile(profileUpdate);
                                        }

                                    }
                                }
                            }
                            // justSignedIn true makes loadUserDataFromDatabase either run the
                            // first-time match check or update the UI and upload the token.
                            loadUserDataFromDatabase(true);
                        }
                        else
                        {
                            Log.w("AIF_SIGNIN", "firebaseAuthWithPlayGames  SignInWithCredential:failure", task.getException());
                            // A failed credential sign-in also ends the Google session, without
                            // signing back in.
                            signOut(false);
                        }
                    }
                });
        // True here means the request was issued; the outcome arrives in the callback above.
        return true;
    }


    /**
     * Hook run after a player search result is stored in mSearchForPlayer.
     */
    public void onSearchPlayerCompleted()
    {

    }


    /**
     * Handles the interactive sign-in and player search results; other request codes, such as
     * RC_UNUSED, get no handling here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled sign-in does nothing, so the UI stays in whatever state onSignInFailed or
        // prepareSignInButtons left it.
        if (requestCode == RC_SIGN_IN)
        {
            if (resultCode != RESULT_CANCELED)
            {
                // getResult(ApiException.class) below throws for a failed sign-in, moving control
                // into the catch block.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try
                {
                    Log.d("AIF_SIGNIN", "signInManually  Task Success");
                    if (mAutoEnableMultiplayer)
                    {
                        mOnlineMultiplayerEnabled = 1;
                        saveMultiplayerFlags();
                    }
                    // onConnected runs first, then the flag is saved so later onStart calls sign
                    // in silently.
                    onConnected(task.getResult(ApiException.class));
                    mConnectOnStart = true;
                    saveConnectOnStartSetting();
                }
                catch (ApiException apiException)
                {
                    Log.w("AIF_SIGNIN", "signInManually  Task Failure");

                    // Falls back to a fixed text when the exception has no message, so the dialog
                    // is never empty.
                    String message = apiException.getMessage();
                    if (message == null || message.isEmpty())
                    {
                        message = "Sign In Error";
                    }
                    // Runs the signed-out path and the UI reset before the dialog appears.
                    onDisconnected();
                    new AlertDialog.Builder(this)
                            .setMessage(message)
                            .setNeutralButton(android.R.string.ok, null)
                            .show();
                }
            }
        }
        else if (requestCode == RC_SEARCH_PLAYERS)
        {
            // Only RESULT_OK reads the extras; other non-cancel codes are ignored.
            if (resultCode != RESULT_CANCELED)
            {
                if (resultCode == RESULT_OK)
                {
                    // Retrieve the Player data from the Intent
                    ArrayList<Player> players = data.getParcelableArrayListExtra("player_search_results");
                    // Only the first search result is kept, frozen so it is kept after the
                    // intent's data.
                    Player player = players.get(0);
                    mSearchForPlayer = player.freeze();
                    onSearchPlayerCompleted();
                }
            }
        }
    }


    /**
     * Requests the search intent and starts it with RC_SEARCH_PLAYERS, so onActivityResult
     * receives the chosen player.
     */
    public void searchPlayer()
    {
        mPlayersClient.getPlayerSearchIntent()
                .addOnCompleteListener(new OnCompleteListener<Intent>()
                {
                    @Override
                    public void onComplete(Task<Intent> task)
                    {
                        // getResult() on a failed task throws instead of returning an intent.
                        Intent playerSearchIntent = task.getResult();
                        startActivityForResult(playerSearchIntent, RC_SEARCH_PLAYERS);
                    }
                });
    }


    /**
     * Shared end point of silent and interactive sign-in: builds the Play Games clients for the
     * account, then runs the success path.
     */
    private void onConnected(GoogleSignInAccount googleSignInAccount)
    {

        Log.d("AIF_SIGNIN", "onConnected(): connected to Google APIs");

        mAchievementsClient = Games.getAchievementsClient(this, googleSignInAccount);
        mLeaderboardsClient = Games.getLeaderboardsClient(this, googleSignInAccount);
        mSnapshotClient = Games.getSnapshotsClient(this, googleSignInAccount);
        mPlayersClient = Games.getPlayersClient(this, googleSignInAccount);
        // The image manager is created here, so icon loading works only after a sign-in has
        // connected.
        mImageManager = ImageManager.create(this);
        // Placed after mPlayersClient is set, because loading the recent players uses it.
        loadOpponentPlayersFromRecent();

        // onSignInSucceeded stores the account and starts the player and Firebase steps.
        onSignInSucceeded(googleSignInAccount);
    }


    /**
     * Shared failure path for silent and interactive sign-in.
     */
    private void onDisconnected()
    {
        Log.d("AIF_SIGNIN", "onDisconnected()");

        // The players client and image manager are not cleared here.
        mAchievementsClient = null;
        mLeaderboardsClient = null;
        mSnapshotClient = null;

        // onSignInFailed clears the stored account and shows the signed-out buttons.
        onSignInFailed();
    }


    /**
     * Tries to reuse the cached account and otherwise asks the sign-in client for a silent
     * sign-in; both paths end in onConnected or onDisconnected.
     */
    private void signInSilently()
    {
        GoogleSignInOptions signInOptions = getSignInOptions();
        // Returns the account cached by an earlier sign-in on this device, or null.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null)
        {
            Log.d("AIF_SIGNIN", "signInSilently  Account ID:" + account.getId());
            ///the auth code itself is a credential, so only its presence is logged
            Log.d("AIF_SIGNIN", "signInSilently  ServerAuthCode:" + (account.getServerAuthCode() != null ? "set" : "null"));
        }
        // The cached account is reused only if it already holds the requested permissions and has
        // a non-null server auth code, which firebaseAuthWithPlayGames also requires. Otherwise a silent
        // sign-in is requested, and its failure shows the signed-out UI.
        if (account != null && GoogleSignIn.hasPermissions(account, signInOptions.getScopeArray()) && account.getServerAuthCode() != null)
        {
            // Connection is reported before the log line, so the callbacks it starts run before it
            // is printed.
            onConnected(account);
            Log.d("AIF_SIGNIN", "signInSilently  hasPermissions");
        }
        else
        {
            Log.d("AIF_SIGNIN", "signInSilently  doesn't have permissions");
            // A new client is made with the current options rather than reusing mSignInClient.
            GoogleSignIn.getClient(this, signInOptions)
                    .silentSignIn()
                    .addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>()
                    {
                        @Override
                        public void onComplete(Task<GoogleSignInAccount> task)
                        {
                            if (task.isSuccessful())
                            {
                                Log.d("AIF_SIGNIN", "signInSilently  Task Success");
                                GoogleSignInAccount signedInAccount = task.getResult();
                                onConnected(signedInAccount);
                            }
                            else
                            {
                                Log.w("AIF_SIGNIN", "signInSilently  Task Fail ", task.getException());
                                onDisconnected();
                            }
                        }
                    });
        }
    }


    /**
     * Stores mConnectOnStart, which onStart reads to decide on a silent sign-in.
     */
    protected void saveConnectOnStartSetting()
    {
        final String GOOGLE_PLAY_GAMES_DB = "GOOGLE_PLAY_GAMES_2";
        SharedPreferences settings = getSharedPreferences(GOOGLE_PLAY_GAMES_DB, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("mConnectOnStart", mConnectOnStart);
        editor.commit();
    }


    /**
     * Hook for showing errors; the base shows nothing, and its callers continue the same way
     * whether or not a dialog appears.
     */
    protected void showErrorDialog(String errorText, String errorCode)
    {

    }


    /**
     * Hook run after this player's icon finishes loading.
     */
    protected void updateThisPlayerUI()
    {

    }


    /**
     * Listener for this player's own icon: stores the drawable, even when null, as
     * mThisPlayerImage and refreshes the UI.
     */
    private ImageManager.OnImageLoadedListener imageLoadListener = new ImageManager.OnImageLoadedListener()
    {

        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable)
        {
            if (!isRequestedDrawable)
            {
                Log.e("Multiplayer", "player image wasn't loaded");
            }

            // A null drawable clears the cached image, so loadPlayerProfileIconToView then shows
            // nothing for this player.
            mThisPlayerImage = drawable;
            updateThisPlayerUI();
        }
    };




    /**
     * Creates the sign-in client and Firebase Auth once per activity when Google-compatible, and
     * restores the recent-opponent ids.
     */
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        // On a build that is not compatible, mSignInClient and mFirebaseAuth stay null, and
        // signOut and beginUserInitiatedSignIn check compatibility before using them.
        if (isGoogleCompatible())
        {
            Log.d("AIF_SIGNIN", "onCreate  GoogleSignIn.getClient");
            // The options are built once here; a later change to the requested clients does not
            // reach this client.
            mSignInClient = GoogleSignIn.getClient(this, getSignInOptions());
            mFirebaseAuth = FirebaseAuth.getInstance();

            // Only the ids are restored here; the players themselves are loaded after connecting.
            loadRecentPlayers();
        }
    }


    /**
     * No sign-in work happens on resume; it is done in onStart.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }


    /**
     * Hook that the base class never calls.
     */
    public void multiplayerResume()
    {

    }


    /**
     * Restores the saved flags and the language state, registers the token receiver, and signs in
     * silently if the user signed in before.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        if (isGoogleCompatible())
        {
            final String GOOGLE_PLAY_GAMES_DB = "GOOGLE_PLAY_GAMES_2";
            SharedPreferences sharedPref = getSharedPreferences(GOOGLE_PLAY_GAMES_DB, Context.MODE_PRIVATE);

            // Defaults to false, so a fresh install waits for the user to sign in.
            mConnectOnStart = sharedPref.getBoolean("mConnectOnStart", false);

            // With no saved value, a negative run counter gives 0, or off, and any other counter
            // gives -1, or unset; -1 later makes loadUserDataFromDatabase run
            // checkForEmptyMatchList_BeforeSignIn.
            mOnlineMultiplayerEnabled = sharedPref.getInt("mOnlineMultiplayerEnabled", (GetRunCounter_GPG() < 0 ? 0 : -1));
            // Saving at once stores the default chosen above, so later starts read a stored value.
            saveMultiplayerFlags();
            mMultiplayerTokenChanged = sharedPref.getBoolean("mMultiplayerTokenChanged", false);
            // The stored language is read before being replaced by the current one, so the two can
            // be compared.
            String deviceLanguage = sharedPref.getString("mDeviceLanguage", "not set");
            mDeviceLanguageNeedsToBeSubmittedDatabase = sharedPref.getBoolean("mDeviceLanguageNeedsToBeSubmittedDatabase", true);
            // ISO 3 code of the current locale, such as "eng" for English.
            mDeviceLanguage = Locale.getDefault().getISO3Language();
            // A changed language, including the first run when "not set" is stored, marks the
            // language for upload with the next token send.
            if (!deviceLanguage.equals(mDeviceLanguage))
            {
                mDeviceLanguageNeedsToBeSubmittedDatabase = true;
            }

            // Paired with the unregister in onStop; both are under the same compatibility check,
            // so they stay balanced.
            LocalBroadcastManager.getInstance(this).registerReceiver(mTokenReceiver, new IntentFilter("NewToken"));

            // Silent sign-in runs only after the receiver is registered, so a token broadcast
            // during sign-in is not missed.
            if (mConnectOnStart)
            {
                signInSilently();
            }
        }
    }


    /**
     * Unregisters the token receiver and saves the connect-on-start flag.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (isGoogleCompatible())
        {
            // Matches the registration made in onStart.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mTokenReceiver);
            saveConnectOnStartSetting();
        }
    }


    /**
     * UI hooks: after sign-out completes, after Google sign-in with whether Firebase follows, and
     * after Firebase sign-in.
     */
    public void updateUIAfterSignOut()
    {

    }


    public void updateUIAfterGoogleSignIn(boolean signingIntoFirebaseToo)
    {

    }


    public void updateUIAfterFirebaseSignIn(boolean justSignedIn)
    {

    }


    /**
     * Stores the account, switches the buttons to the signed-in state, opens any screen requested
     * before sign-in, then starts the multiplayer and cloud-save steps.
     */
    public void onSignInSucceeded(GoogleSignInAccount thisAccount)
    {
        Log.d("AIF_SIGNIN", "onSignInSucceeded");
        // Set first, because isSignedIn, which the checks below use, depends on it.
        mGoogleSignInAccount = thisAccount;


        // Each view is changed only if the layout contains it, so subclasses without these views
        // pass through safely.
        if (findViewById(getGooglePlusText_ViewID()) != null)
        {
            ((TextView)findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText2_StringID());
        }

        if (findViewById(getSignInButton_ViewID()) != null)
        {
            findViewById(getSignInButton_ViewID()).setVisibility(View.GONE);
        }


        if (findViewById(getSignOutButton_ViewID()) != null)
        {
            findViewById(getSignOutButton_ViewID()).setVisibility(View.VISIBLE);
        }
        // The plus-one button is shown only when its id is not -1 and the view exists.
        if (getPlusOneButton_ViewID() != -1 && findViewById(getPlusOneButton_ViewID()) != null)
        {
            findViewById(getPlusOneButton_ViewID()).setVisibility(View.VISIBLE);
        }

        // The switch-off checkbox is greyed and disabled while signed in.
        if (getSwitchOffButton_ViewID() != -1 && findViewById(getSwitchOffButton_ViewID()) != null)
        {
            ((CheckBox)findViewById(getSwitchOffButton_ViewID())).setTextColor(Color.GRAY);
            ((CheckBox)findViewById(getSwitchOffButton_ViewID())).setEnabled(false);
        }
        // Hook run after the buttons are updated and before any screen opens.
        processGoogleLogging();
        // mMoveToAfterSignIn chooses the screen: 1 for achievements, 2 for all leaderboards, 3 for
        // the leaderboard named in mMoveToAfterSignIn_specific.
        if (mMoveToAfterSignIn == 1)
        {
            if (isSignedIn())
            {
                showAchievements();
            }
        }
        else if (mMoveToAfterSignIn == 2)
        {
            if (isSignedIn())
            {
                showAllLeaderboards();
            }
        }
        else if (mMoveToAfterSignIn == 3)
        {
            if (isSignedIn())
            {
                showLeaderboard(mMoveToAfterSignIn_specific);
            }
        }
        // Reset whatever the value was, so a request opens at most once.
        mMoveToAfterSignIn = -1;

        // The Firebase step needs the current player first, so getCurrentPlayerSignedIn decides
        // whether to start it.
        if (UsesMultiplayer())
        {
            // Clears any earlier profile error so firebaseAuthWithPlayGames may run again.
            mErrorWithProfile = false;
            // The decision is passed to the UI hook and to the player load so both use the same
            // value.
            boolean signInToFirebaseToo = shouldSignIntoFirebaseToo();
            updateUIAfterGoogleSignIn(signInToFirebaseToo);
            getCurrentPlayerSignedIn(mGoogleSignInAccount, signInToFirebaseToo);
        }
        // Cloud loading starts whether or not multiplayer setup has finished.
        if (UsesCloudSave())
        {
            loadFromCloud();
        }
    }


    /**
     * Hook deciding whether Google sign-in should continue into Firebase; the base always says no.
     */
    public boolean shouldSignIntoFirebaseToo()
    {
        return false;
    }


    /**
     * Hook run in onSignInSucceeded after the sign-in buttons change.
     */
    public void processGoogleLogging()
    {

    }


    /**
     * Clears the account and shows the signed-out text and buttons; clients and cached players are
     * left in place.
     */
    public void onSignInFailed()
    {
        Log.w("AIF_SIGNIN", "onSignInFailed");
        // Clearing this makes isSignedIn and isSignedIntoFirebase false at once.
        mGoogleSignInAccount = null;
        if (findViewById(getGooglePlusText_ViewID()) != null)
        {
            ((TextView)findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText1_StringID());
        }
        if (findViewById(getSignInButton_ViewID()) != null)
        {
            findViewById(getSignInButton_ViewID()).setVisibility(View.VISIBLE);
        }
        if (findViewById(getSignOutButton_ViewID()) != null)
        {
            findViewById(getSignOutButton_ViewID()).setVisibility(View.GONE);
        }
        if (getPlusOneButton_ViewID() != -1 && findViewById(getPlusOneButton_ViewID()) != null)
        {
            findViewById(getPlusOneButton_ViewID()).setVisibility(View.GONE);
        }
    }


    ///for font
    public Typeface mGoogleFont = null;


    /**
     * Sets fonts and click listeners on the sign-in and sign-out buttons and shows the state that
     * matches isSignedIn; nothing happens on a build that is not Google-compatible.
     */
    public void prepareSignInButtons(View.OnClickListener clickListener, Typeface typeFace, int textStyle)
    {
        if (isGoogleCompatible())
        {
            // The asset font is loaded once and cached for later calls.
            if (mGoogleFont == null)
            {
                mGoogleFont = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");
            }

            // The sign-in button uses the cached asset font; the sign-out button and the text view
            // use the caller's typeface and style.
            if (findViewById(getSignInButton_ViewID()) != null)
            {
                ((Button)findViewById(getSignInButton_ViewID())).setTypeface(mGoogleFont, Typeface.NORMAL);
            }
            if (findViewById(getSignInButton_ViewID()) != null)
            {
                findViewById(getSignInButton_ViewID()).setOnClickListener(clickListener);
            }
            // One listener serves both buttons, so it must tell them apart by view.
            if (findViewById(getSignOutButton_ViewID()) != null)
            {
                findViewById(getSignOutButton_ViewID()).setOnClickListener(clickListener);
                ((Button)findViewById(getSignOutButton_ViewID())).setTypeface(typeFace, textStyle);
            }

            // Applies the same visibility rules as onSignInSucceeded and onSignInFailed, for
            // screens built after sign-in has already happened or failed.
            if (isSignedIn())
            {
                Log.d("AIF_SIGNIN", "prepareSignInButtons - signed in");
                if (findViewById(getGooglePlusText_ViewID()) != null)
                {
                    ((TextView)findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText2_StringID());
                    ((TextView)findViewById(getGooglePlusText_ViewID())).setTypeface(typeFace, textStyle);
                }
                if (findViewById(getSignInButton_ViewID()) != null)
                {
                    findViewById(getSignInButton_ViewID()).setVisibility(View.GONE);
                }
                if (findViewById(getSignOutButton_ViewID()) != null)
                {
                    findViewById(getSignOutButton_ViewID()).setVisibility(View.VISIBLE);
                }
                if (getPlusOneButton_ViewID() != -1 && findViewById(getPlusOneButton_ViewID()) != null)
                {
                    findViewById(getPlusOneButton_ViewID()).setVisibility(View.VISIBLE);
                }
            }
            else
            {
                Log.d("AIF_SIGNIN", "prepareSignInButtons - signed out");
                if (findViewById(getGooglePlusText_ViewID()) != null)
                {
                    ((TextView)findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText1_StringID());
                    ((TextView)findViewById(getGooglePlusText_ViewID())).setTypeface(typeFace, textStyle);
                }
                if (findViewById(getSignInButton_ViewID()) != null)
                {
                    findViewById(getSignInButton_ViewID()).setVisibility(View.VISIBLE);
                }
                if (findViewById(getSignOutButton_ViewID()) != null)
                {
                    findViewById(getSignOutButton_ViewID()).setVisibility(View.GONE);
                }
                if (getPlusOneButton_ViewID() != -1 && findViewById(getPlusOneButton_ViewID()) != null)
                {
                    findViewById(getPlusOneButton_ViewID()).setVisibility(View.GONE);
                }

            }
        }
    }


    /**
     * Builds a new client from the last signed-in account, so it works even when
     * mAchievementsClient has been cleared; the result comes back with RC_UNUSED.
     */
    protected void showAchievements()
    {
        Games.getAchievementsClient(this, GoogleSignIn.getLastSignedInAccount(this)).getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>()
                {
                    @Override
                    public void onSuccess(Intent intent)
                    {
                        // onActivityResult has no branch for RC_UNUSED, so closing this screen
                        // starts nothing.
                        startActivityForResult(intent, RC_UNUSED);
                    }
                });
    }


    /**
     * Same pattern as showAchievements, opening the list of all leaderboards.
     */
    protected void showAllLeaderboards()
    {
        Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this)).getAllLeaderboardsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>()
                {
                    @Override
                    public void onSuccess(Intent intent)
                    {
                        startActivityForResult(intent, RC_UNUSED);
                    }
                });
    }


    /**
     * Opens one leaderboard by id; onSignInSucceeded passes mMoveToAfterSignIn_specific here.
     */
    protected void showLeaderboard(String id)
    {
        Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this)).getLeaderboardIntent(id)
                .addOnSuccessListener(new OnSuccessListener<Intent>()
                {
                    @Override
                    public void onSuccess(Intent intent)
                    {
                        startActivityForResult(intent, RC_UNUSED);
                    }
                });
    }


    /**
     * Signs out of Firebase and saves the multiplayer flags, recent ids and token state before the
     * activity goes.
     */
    @Override
    protected void onDestroy()
    {
        // Only the Firebase session ends here; the Google session stays, so mConnectOnStart can
        // still bring it back silently.
        if (isGoogleCompatible())
        {
            signOutFirebase();
        }
        // These saves run whether or not the build is Google-compatible.
        saveMultiplayerFlags();
        saveRecentPlayers();
        saveMultiplayerToken();
        super.onDestroy();
    }


    /**
     * Ends the Firebase session and then the Google one, clearing this player's cached state,
     * turning multiplayer off and disabling silent sign-in at the next start; with signingBackIn
     * true, interactive sign-in starts again once sign-out completes.
     */
    protected void signOut(boolean signingBackIn)
    {
        if (isGoogleCompatible())
        {
            Log.d("AIF_SIGNIN", "signOut");
            // Firebase is signed out first, which detaches listeners and clears multiplayer data
            // before the Google session ends.
            signOutFirebase();
            // The listener is tied to this activity; the updateUIAfterSignOut hook and any new
            // sign-in wait for the sign-out task.
            mSignInClient.signOut().addOnCompleteListener(this,
                    new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete(Task<Void> task)
                        {
                            updateUIAfterSignOut();
                            // deleteFirebaseUser passes true here after an account with no matches
                            // is deleted, so the user is asked to sign in again.
                            if (signingBackIn)
                            {
                                beginUserInitiatedSignIn(false);
                            }
                        }
                    });
            // These fields are cleared at once, before the asynchronous sign-out completes.
            mGoogleSignInAccount = null;
            mThisPlayer = null;
            mThisPlayerName = null;
            mThisPlayer_GPGId = null;
            mThisPlayerImage = null;
            // Sets multiplayer to off, not unset, so a later sign-in does not run the first-time
            // match check unless the flag is changed again.
            mOnlineMultiplayerEnabled = 0;
            saveMultiplayerFlags();
            // Saved right away so a restart before onStop still skips the silent sign-in.
            mConnectOnStart = false;
            saveConnectOnStartSetting();
        }
    }


    /**
     * Detaches all database listeners, clears local multiplayer data and signs out of Firebase
     * Auth; the Google session is untouched.
     */
    protected void signOutFirebase()
    {
        if (isGoogleCompatible())
        {
            Log.d("AIF_SIGNIN", "signOut silently");
            // Must come before clearLocalMultiplayerData, which replaces the listener map and
            // would lose track of the listeners still attached.
            removeAllReferenceListeners();
            clearLocalMultiplayerData();
            // Uses the shared FirebaseAuth instance, the same one that mFirebaseAuth holds.
            FirebaseAuth.getInstance().signOut();
            mFirebaseUser = null;
        }
    }


    /**
     * Starts the interactive sign-in screen; its result arrives in onActivityResult under
     * RC_SIGN_IN.
     */
    public void beginUserInitiatedSignIn(boolean autoEnableMultiplayer)
    {
        if (isGoogleCompatible())
        {
            // Read in onActivityResult: when true, a successful sign-in sets multiplayer to on.
            mAutoEnableMultiplayer = autoEnableMultiplayer;
            Log.d("AIF_SIGNIN", "beginUserInitiatedSignIn");
            // Local data is reset before the screen opens so nothing from an earlier account
            // carries over.
            clearLocalMultiplayerData();
            startActivityForResult(mSignInClient.getSignInIntent(), RC_SIGN_IN);
        }
    }

    ///If we want to move the user to achievements, leaderboards, etc after signing in through a menu item.
    public int mMoveToAfterSignIn = -1;
    /**
     * Leaderboard id used only when mMoveToAfterSignIn is 3.
     */
    public String mMoveToAfterSignIn_specific;


    /**
     * Hook that the base class never calls.
     */
    public void saveGameBeforeLogin()
    {

    }


    /**
     * Loads the current player, stores its name and starts its icon download, then runs the
     * Firebase step if asked; a failed load shows an error and signs out.
     */
    public void getCurrentPlayerSignedIn(GoogleSignInAccount signInAccount, final boolean signIntoFirebaseToo)
    {
        // true forces a reload instead of a cached copy; the signInAccount parameter is not used,
        // and the Firebase step reads mGoogleSignInAccount instead.
        mPlayersClient.getCurrentPlayer(true)
                .addOnCompleteListener(
                        new OnCompleteListener<AnnotatedData<Player>>()
                        {
                            @Override
                            public void onComplete(Task<AnnotatedData<Player>> task)
                            {
                                // Both a successful task and a non-null result are needed before
                                // the player is read.
                                if (task.isSuccessful() && task.getResult() != null)
                                {
                                    Log.d("AIF_SIGNIN", "getCurrentPlayerSignedIn  Complete");

                                    AnnotatedData<Player> playerAnnotatedData = task.getResult();
                                    // This Player is stored without freeze(), unlike the players
                                    // cached elsewhere.
                                    mThisPlayer = playerAnnotatedData.get();

                                    if (mThisPlayer != null)
                                    {
                                        mThisPlayerName = mThisPlayer.getDisplayName();
                                        Log.d("AIF_SIGNIN", "getCurrentPlayerSignedIn  Player not null");

                                        // The icon is loaded with the shared imageLoadListener,
                                        // which sets mThisPlayerImage.
                                        Uri imageUri = mThisPlayer.getIconImageUri();
                                        mImageManager.loadImage(imageLoadListener, imageUri);

                                        // Firebase sign-in needs the player first so
                                        // firebaseAuthWithPlayGames can compare its id and name.
                                        if (signIntoFirebaseToo)
                                        {
                                            firebaseAuthWithPlayGames(mGoogleSignInAccount);
                                        }
                                    }
                                    else
                                    {
                                        Log.w("AIF_SIGNIN", "getCurrentPlayerSignedIn  Player null");
                                    }
                                }
                                else
                                {
                                    // Error code "0" is passed when the task failed without an
                                    // exception.
                                    if (task.getException() != null)
                                    {
                                        showErrorDialog("Error Signing In With Google Play Games. Player data could not be retrieved.", task.getException().getMessage());
                                    }
                                    else
                                    {
                                        showErrorDialog("Error Signing In With Google Play Games. Player data could not be retrieved.", "0");
                                    }
                                    // Ends the Google session so the app is not left signed in
                                    // without player data.
                                    signOut(false);
                                }
                            }
                        });
    }


    //////////////////////////////////  Firebase Database Framework ////////////////////////////////////////

    public boolean m_delayDisconnect = false;
    public boolean m_exitAppAfterDisconnect = false;


    /**
     * Root reference, created lazily and cached; all data paths in this class are built from it.
     */
    protected DatabaseReference mDatabase = null;
    public DatabaseReference getDatabaseReference()
    {
        if (mDatabase == null)
        {
            mDatabase = FirebaseDatabase.getInstance().getReference();
        }
        return mDatabase;
    }

    /**
     * Last user record read from users/<playerId>; null before loading and after
     * clearLocalMultiplayerData.
     */
    public MultiplayerUser mMultiplayerUser_Temp = null;
    /**
     * Match ids from users/<playerId>/games, each mapped to "1"; rebuilt by the match-list
     * listener on every change.
     */
    public HashMap<String, String> mMultiplayerMatchList = null;
    /**
     * Last value read from invites/<playerId>; null until the invite listener delivers it.
     */
    public MultiplayerInviteList mMultiplayerInviteList = null;

    /**
     * Set once the user node is seen; createMatchListListener does nothing until it is true.
     */
    public boolean mUserInDatabase = false;
    /**
     * Latest value from .info/serverTimeOffset, which holds the estimated difference between
     * server and client clocks in milliseconds.
     */
    public double mServerTimeOffset = 0;
    /**
     * Counts createUserInDatabase calls during one load; reset in loadUserDataFromDatabase.
     */
    public int mCreateUserAttempts = 0;
    private DatabaseReference mLastConnectionRef = null;

    static final String TAG = "Multiplayer";
    protected static final int RC_SIGN_IN = 9001;
    protected static final int RC_SEARCH_PLAYERS = 9002;
    static final int RC_SELECT_PLAYERS = 10000;
    static final int RC_LOOK_AT_MATCHES = 10001;

    /**
     * mDownloadCounter and mDownloadTime are keyed by the same source name, holding the count and
     * the start time of the current window.
     */
    public HashMap<String, Integer> mDownloadCounter = new HashMap<>();   ///How many times we've downloaded each database reference in the current time interval.
    public HashMap<String, Long> mDownloadTime = new HashMap<String, Long>();

    /**
     * When true, firebaseAuthWithPlayGames returns false without trying.
     */
    public boolean mErrorWithProfile = false;
    public boolean isDoingTurn = false;


    /**
     * Counts reads per source in windows of DOWNLOAD_CHECK_TIME_INTERVAL ms and returns the count
     * once it reaches 10, calling the alert hook, and 0 otherwise.
     */
    public int registerDatabaseDownload(String source)
    {
        // uptimeMillis is used for the window because it only moves forward, unlike wall-clock
        // time.
        long timeNow =  SystemClock.uptimeMillis();

        // A new source, or one whose window started more than 10000 ms ago, starts a new window
        // with a count of 1 and returns 0.
        if (!mDownloadCounter.containsKey(source) || timeNow - mDownloadTime.get(source) > DOWNLOAD_CHECK_TIME_INTERVAL)
        {
            mDownloadCounter.put(source, 1);
            mDownloadTime.put(source, timeNow);
            return 0;
        }
        // Within a window, for example, reads 2 to 9 return 0, read 10 returns 10, and each later
        // read in that window returns its count and calls the alert again.
        int downloadCountNew = mDownloadCounter.get(source) + 1;
        mDownloadCounter.put(source, downloadCountNew);
        if (downloadCountNew >= 10)
        {
            sendDatabaseDownloadAlert(source, downloadCountNew);
            return downloadCountNew;
        }
        return 0;
    }


    /**
     * Hook called with the source name and count when reads are too frequent; the base does
     * nothing.
     */
    public void sendDatabaseDownloadAlert(String source, int downloadCount)
    {

    }


    /**
     * Runs when the multiplayer flag is unset: reads this player's games node once, then either
     * turns multiplayer on and loads the user, or turns it off and deletes the Firebase data and
     * account.
     */
    public void checkForEmptyMatchList_BeforeSignIn()
    {
        if (mThisPlayer_GPGId == null)
        {
            return;
        }
        // The listener works as a single read: each outcome removes it after its first callback.
        final DatabaseReference fireRefGames = getDatabaseReference().child(USERS).child(mThisPlayer_GPGId).child(GAMES);
        ValueEventListener gameListener = new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // A null snapshot counts as having no matches.
                boolean hasMatches = false;
                if (dataSnapshot != null)
                {
                    hasMatches =  dataSnapshot.getChildrenCount() > 0;
                }
                // With no matches, multiplayer is switched off and the Firebase data and account
                // are deleted with signingBackIn true. That path ends in signOut(true), which starts
                // a new sign-in.
                if (!hasMatches)
                {
                    mOnlineMultiplayerEnabled = 0;
                    saveMultiplayerFlags();
                    mUserInDatabase = false;
                    deleteFirebaseDataAndUser(true);
                }
                else
                {
                    mOnlineMultiplayerEnabled = 1;
                    saveMultiplayerFlags();
                    loadUserDataFromDatabase(true);
                }
                // Detached after the first result so later changes to the games node don't run
                // this choice again.
                removeReferenceListener(fireRefGames);
            }


            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                // A failed read does not delete anything; multiplayer is set on and loading goes
                // on as if matches existed.
                Log.w("AIF_SIGNIN", "checkForEmptyMatchList_BeforeSignIn  User load onCancelled", databaseError.toException());
                if (onMultiplayerUserListenerCancelled_ShowMessage())
                {
                    // Disconnects get their own title; both cases carry the code prefixed with
                    // INITIALLIST_.
                    if (databaseError.getCode() != DatabaseError.DISCONNECTED)                    ///not disconnect
                    {
                        showErrorDialog("Multiplayer Error", "INITIALLIST_" + String.valueOf(databaseError.getCode()));
                    }
                    else                ////disconnect error code
                    {
                        showErrorDialog("Multiplayer Disconnected", "INITIALLIST_" + String.valueOf(databaseError.getCode()));
                    }
                }

                // Removed before loadUserDataFromDatabase runs, so nothing is left attached to
                // this path.
                removeReferenceListener(fireRefGames);

                // Setting the flag to 1 before the call keeps loadUserDataFromDatabase from coming
                // back here.
                mOnlineMultiplayerEnabled = 1;
                saveMultiplayerFlags();
                loadUserDataFromDatabase(true);
            }
        };
        // If a listener is already registered for this path, registration is refused and no read
        // starts.
        registerReferenceListener(fireRefGames, gameListener);
    }


    /**
     * Attaches a listener to users/<playerId> that, once the record exists, updates the name and
     * last-online time, loads invites and matches and switches to the match-list listener, or
     * creates the record if it is missing.
     */
    public void loadUserDataFromDatabase(boolean justSignedIn)
    {
        Log.d("AIF_SIGNIN", "loadUserDataFromDatabase");
        if (mThisPlayer_GPGId == null)
        {
            return;
        }
        // Only a fresh sign-in runs the first-time check, the UI hook and the token upload.
        if (justSignedIn)
        {
            // An unset flag sends control to checkForEmptyMatchList_BeforeSignIn, which calls back
            // here with the flag set to 1 or deletes the account.
            if (mOnlineMultiplayerEnabled == -1)
            {
                checkForEmptyMatchList_BeforeSignIn();
                return;
            }
            // The UI hook and token upload run before the user record is read.
            updateUIAfterFirebaseSignIn(true);
            sendFirebaseTokenToDatabase();
        }
        // Registered on every call; a second registration for the same reference is refused and
        // logged.
        addServerTimerDelayListener();
        // Reset so each load allows its own attempts at creating the record.
        mCreateUserAttempts = 0;
        final DatabaseReference fireRef = getDatabaseReference().child(USERS).child(mThisPlayer_GPGId);
        ValueEventListener userListener = new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // Within a window the counter returns 0 until 10 reads, so this alert fires at the
                // same point as the one inside registerDatabaseDownload.
                if (registerDatabaseDownload("loadUserDataFromDatabase") > 5)
                {
                    sendDatabaseDownloadAlert(mMultiplayerUser_Temp == null ? "loadUser_UserNull" : "loadUser_UserExists", 1);
                }
                // A missing node gives null, which leads to the create branch below.
                mMultiplayerUser_Temp = dataSnapshot.getValue(MultiplayerUser.class);
                if (mMultiplayerUser_Temp != null)
                {
                    Log.d("AIF_SIGNIN", "User Listener  Data Changed");
                    // The stored name is synced to the Firebase display name only on the first
                    // snapshot after loading, while mUserInDatabase is still false.
                    if (!mUserInDatabase && mFirebaseUser != null)
                    {
                        String aName = mFirebaseUser.getDisplayName();
                        if (mMultiplayerUser_Temp.n != null && !mMultiplayerUser_Temp.n.equals(aName))
                        {
                            getDatabaseReference().child(USERS).child(mThisPlayer_GPGId).child(MultiplayerUser.USERNAME).setValue(aName);
                        }
                    }


                    // The last-online time is written once per load, not on every snapshot.
                    if (!mUserInDatabase)
                    {
                        getDatabaseReference().child(USERS).child(mThisPlayer_GPGId).child(MultiplayerUser.LAST_ONLINE).setValue(ServerValue.TIMESTAMP);

                    }

                    // Set before createMatchListListener, which returns early without it.
                    mUserInDatabase = true;
                    loadOtherDatabaseData_Specific();
                    // The user listener is detached once the record exists; ongoing changes come
                    // through the match-list and invite listeners.
                    removeReferenceListener(fireRef);
                    createMatchListListener();
                }
                else
                {
                    Log.d("AIF_SIGNIN", "User Listener  User doesn't exist in database");
                    // Gives up after four create attempts: the counter goes 0, 1, 2, 3, 4 across
                    // four empty snapshots, and the fifth detaches the listener.
                    if (mCreateUserAttempts > 3)
                    {
                        removeReferenceListener(fireRef);
                        return;
                    }
                    ++mCreateUserAttempts;
                    mUserInDatabase = false;
                    // Writing the record fires this listener again, which then sees the user and
                    // follows the branch above.
                    createUserInDatabase();
                }
            }


            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                Log.w("AIF_SIGNIN", "loadUserDataFromDatabase  User load onCancelled", databaseError.toException());
                if (onMultiplayerUserListenerCancelled_ShowMessage())
                {
                    if (databaseError.getCode() != DatabaseError.DISCONNECTED)                    ///not disconnect
                    {
                        showErrorDialog("Multiplayer Error", "USER_" + String.valueOf(databaseError.getCode()));
                    }
                    else                ////disconnect error code
                    {
                        showErrorDialog("Multiplayer Disconnected", "USER_" + String.valueOf(databaseError.getCode()));
                    }
                }
                // Only a permission error detaches the listener; after other errors it stays
                // attached and may fire again.
                if (databaseError.getCode() == DatabaseError.PERMISSION_DENIED)
                {
                    removeReferenceListener(fireRef);
                }

            }
        };
        // This reference is the key that removeReferenceListener(fireRef) uses above.
        registerReferenceListener(fireRef, userListener);
    }


    /**
     * Updates last-online to the server's timestamp; does nothing while not signed into Firebase
     * or without a player id.
     */
    public void updateMultiplayerLastOnline()
    {
        if (!isSignedIntoFirebase() || mThisPlayer_GPGId == null)
        {
            return;
        }
        getDatabaseReference().child(USERS).child(mThisPlayer_GPGId).child(MultiplayerUser.LAST_ONLINE).setValue(ServerValue.TIMESTAMP);
    }


    /**
     * Hook letting subclasses suppress the error dialogs from cancelled listeners; the base always
     * shows them.
     */
    public boolean onMultiplayerUserListenerCancelled_ShowMessage()
    {
        return true;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    public void addServerTimerDelayListener()
    {
        // Uses the special .info path, whose value the client updates to the estimated
        // server-minus-client clock offset.
        DatabaseReference serverTimeOffsetRef = FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset");
        ValueEventListener aListener = new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // Each update replaces the stored offset; the listener stays until all listeners
                // are removed.
                mServerTimeOffset = dataSnapshot.getValue(double.class);
            }


            @Override
            public void onCancelled(DatabaseError error)
            {

            }
        };
        // Tracked like the others, so removeAllReferenceListeners detaches it at sign-out.
        registerReferenceListener(serverTimeOffsetRef, aListener);
    }


    /**
     * Keeps at most one listener per reference: it adds and attaches a new one and returns true,
     * or logs and returns false when the map already holds the reference.
     */
    public boolean registerReferenceListener(DatabaseReference aReference, ValueEventListener aListener)
    {
        // The map key decides; a second listener for the same reference is never attached.
        if (!mReferencesWithListeners.containsKey(aReference))
        {
            mReferencesWithListeners.put(aReference, aListener);
            aReference.addValueEventListener(aListener);
            return true;
        }
        // The refused listener is not attached, so its callbacks never run.
        Log.e("Multiplayer", "Listener Already Exists: " + aReference.toString());
        return false;
    }


    /**
     * Detaches the stored listener and forgets the reference; returns false and logs when none is
     * tracked.
     */
    public boolean removeReferenceListener(DatabaseReference aReference)
    {
        if (mReferencesWithListeners.containsKey(aReference))
        {
            aReference.removeEventListener(mReferencesWithListeners.get(aReference));
            mReferencesWithListeners.remove(aReference);
            return true;
        }
        Log.e("Multiplayer", "Listener Doesn't Exist To Remove: " + aReference.toString());
        return false;
    }


    /**
     * Detaches every tracked listener, then empties the map; the map is not changed during the
     * loop, so iterating it is safe.
     */
    public void removeAllReferenceListeners()
    {
        DatabaseReference tempRef;
        ValueEventListener tempListener;
        for (Map.Entry<DatabaseReference, ValueEventListener> anEntry : mReferencesWithListeners.entrySet())
        {
            tempRef = anEntry.getKey();
            tempListener = anEntry.getValue();
            tempRef.removeEventListener(tempListener);
        }
        // Cleared after the loop rather than inside it, avoiding changes to the map while it is
        // being iterated.
        mReferencesWithListeners.clear();
    }


    /**
     * Writes a new user record at users/<playerId> using the Firebase display name; this needs
     * mFirebaseUser set, as it is when called from the user listener.
     */
    public void createUserInDatabase()
    {
        Log.d("AIF_SIGNIN", "createUserInDatabase");
        String aName = mFirebaseUser.getDisplayName();
        // The second argument is passed to the MultiplayerUser constructor as a fixed starting
        // value.
        MultiplayerUser newUser = new MultiplayerUser(aName, 1000);
        // setValue replaces the whole node; the active user listener then sees the new record.
        getDatabaseReference().child(USERS).child(mThisPlayer_GPGId).setValue(newUser);
    }

////////////////////////// Invites ////////////////////////////////////////////


    public void loadUserInvitesFromDatabase()
    {
        // Without a player id no invite listener is attached.
        if (mThisPlayer_GPGId == null)
        {
            return;
        }
        // The listener stays attached for the session, so every invite change is delivered here.
        final DatabaseReference fireRef = getDatabaseReference().child(INVITES).child(mThisPlayer_GPGId);
        ValueEventListener inviteListener = new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // Counted for monitoring only; the return value is ignored, so frequent invite
                // reads are never blocked.
                registerDatabaseDownload("loadUserInvitesFromDatabase");
                Log.d("AIF_SIGNIN", "Invites Listener  Invites changed");
                // The whole invite list is replaced on each change; an empty node gives null, and
                // loadOpponentPlayersFromInvites then does nothing.
                mMultiplayerInviteList = dataSnapshot.getValue(MultiplayerInviteList.class);
                loadOpponentPlayersFromInvites();
                // Subclasses can return true from getStillLoadingMatchData to delay this
                // notification while match data is loading.
                if (!getStillLoadingMatchData())
                {
                    onUserDataUpdated();
                }
            }


            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                Log.w("AIF_SIGNIN", "Invites Listener  Invites load onCancelled", databaseError.toException());

            }
        };
        registerReferenceListener(fireRef, inviteListener);
    }

////////////////////////////////////////////////////////////////////////////////////////


    public void createMatchListListener()
    {
        // Requires the user record to exist; loadUserDataFromDatabase sets the flag before calling
        // this.
        if (!mUserInDatabase)
        {
            return;
        }
        // The listener stays on users/<playerId>/games for the session; addMatchToThisPlayersList
        // and removeMatchFromPlayersList write here.
        final DatabaseReference fireRef = getDatabaseReference().child(USERS).child(mThisPlayer_GPGId).child(GAMES);
        ValueEventListener matchListListener = new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // The old map is cleared and dropped so a new one is built from each snapshot,
                // never merged with the previous one.
                if (mMultiplayerMatchList != null)
                {
                    mMultiplayerMatchList.clear();
                    mMultiplayerMatchList = null;
                }
                mMultiplayerMatchList = new HashMap<String, String>();
                // Only the keys are used; every stored value becomes "1".
                for (DataSnapshot postSnapshot: dataSnapshot.getChildren())
                {
                    String matchId = postSnapshot.getKey();
                    mMultiplayerMatchList.put(matchId, "1");
                }
                // Always true after the new map is made, so the hook runs on every change,
                // including an empty list.
                if (mMultiplayerMatchList != null)
                {
                    loadMatchesForUser_Specific();
                }
            }


            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                Log.w("AIF_SIGNIN", "mMultiplayerMatchList load onCancelled", databaseError.toException());
                if (onMultiplayerUserListenerCancelled_ShowMessage())
                {
                    if (databaseError.getCode() != DatabaseError.DISCONNECTED)                    ///not disconnect
                    {
                        showErrorDialog("Multiplayer Error", "USER_" + String.valueOf(databaseError.getCode()));
                    }
                    else                ////disconnect error code
                    {
                        showErrorDialog("Multiplayer Disconnected", "USER_" + String.valueOf(databaseError.getCode()));
                    }
                }
                // Like the user listener, only a permission error detaches it; the fresh reference
                // has the same path as fireRef.
                if (databaseError.getCode() == DatabaseError.PERMISSION_DENIED)
                {
                    removeReferenceListener(getDatabaseReference().child(USERS).child(mThisPlayer_GPGId).child(GAMES));
                }

            }
        };
        registerReferenceListener(fireRef, matchListListener);
    }


    /**
     * Detaches all listeners, then watches the user node: while it exists its token entry and node
     * are removed; once it is gone the Firebase account is deleted and the user signed out.
     */
    protected void deleteFirebaseDataAndUser(final boolean signingBackIn)
    {
        // Done first so no other listener reacts while the data is removed.
        removeAllReferenceListeners();
        // mThisPlayer_GPGId must be set here; both callers reach this only after the player id is
        // known.
        final DatabaseReference fireRef = getDatabaseReference().child(USERS).child(mThisPlayer_GPGId);
        ValueEventListener userListener = new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                mMultiplayerUser_Temp = dataSnapshot.getValue(MultiplayerUser.class);
                // While the user node exists, its token entry and the node itself are removed.
                // deleteFirebaseUser runs once a snapshot shows the user node absent.
                if (mMultiplayerUser_Temp != null)
                {
                    getDatabaseReference().child(TOKENS).child(mThisPlayer_GPGId).removeValue();
                    fireRef.removeValue();
                }
                else
                {
                    // This second removeAllReferenceListeners detaches this very listener, so the
                    // delete runs once.
                    mUserInDatabase = false;
                    removeAllReferenceListeners();
                    deleteFirebaseUser(signingBackIn);
                }
            }


            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                Log.w("AIF_SIGNIN", "loadUserDataFromDatabase  User load onCancelled", databaseError.toException());
                // When signingBackIn is true, the failure callback is skipped. A cancelled read
                // always signs out without signing back in.
                if (!signingBackIn)
                {
                    onFirebaseAccountDeleteFailure();
                }
                signOut(false);
            }
        };
        // Tracked through the shared map so the removal in the else branch can find and detach it.
        registerReferenceListener(fireRef, userListener);
    }


    /**
     * Deletes the Firebase account and then signs out, passing signingBackIn on; nothing happens
     * when there is no Firebase user.
     */
    protected void deleteFirebaseUser(final boolean signingBackIn)
    {
        // Without a Firebase user, no sign-out or callback follows.
        if (mFirebaseUser != null)
        {
            mFirebaseUser.delete().addOnCompleteListener(new OnCompleteListener<Void>()
            {
                @Override
                public void onComplete(Task<Void> task)
                {
                    // When signingBackIn is true, neither callback runs and signOut signs straight
                    // back in. Otherwise the outcome is reported and the user stays signed out.
                    if (!signingBackIn)
                    {
                        if (task.isSuccessful())
                        {
                            onFirebaseAccountDeleteSuccess();
                        }
                        else
                        {
                            onFirebaseAccountDeleteFailure();
                        }
                    }
                    // Any listeners registered since the delete started are detached before
                    // signing out.
                    removeAllReferenceListeners();
                    // signOut also signs out of Firebase and clears local data.
                    signOut(signingBackIn);
                }
            });
        }
    }


    /**
     * Hooks reporting the result of deleting the account; both are skipped when signingBackIn is
     * true.
     */
    public void onFirebaseAccountDeleteSuccess()
    {

    }


    public void onFirebaseAccountDeleteFailure()
    {

    }


}
