/*
 * Provides the shared activity base for a family of games. It holds free builds behind a pulsing
 * please-wait overlay until they are unlocked, and it decides when to ask for a store rating. It
 * also manages the festive, permission, stats import/export and error dialogs, and loads a custom
 * background image. Subclasses supply the abstract hooks for layout, fonts, dialog styling,
 * version flags and stats storage, and call AfterOnCreate after onCreate, which creates the
 * mActivityHandler that timers and delayed popups post through. Dialog button listeners change
 * shared flags that saveSettings_Base and loadSettings_Base store under matching keys, and picker
 * results return by request code to onActivityResult.
 */
package uk.co.zalnovik.aifbase_core;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import uk.co.zalnovik.basegameutils.GooglePlusGameActivity_4;
import uk.co.zalnovik.fireballUI.HelperAPIs;

/**
 * Implementing Handler.Callback lets onCreate build mActivityHandler with this activity as its
 * callback, so every message posted here, from the wait-text timers to the rating and new-name
 * popups, arrives in handleMessage on the main thread.
 */
public abstract class AIFBase_Core extends GooglePlusGameActivity_4 implements Handler.Callback {
   /**
    * Message codes posted to mActivityHandler and dispatched in handleMessage.
    * MESSAGE_UPDATE_WAIT_TEXT and MESSAGE_CONTINUE_NO_ADS form one timer chain, and UnlockGame and
    * CancelWaitTextTimers remove both of them together.
    */
   protected static final int MESSAGE_SHOW_BASE_RATING_POPUP = 806;
   protected static final int MESSAGE_SHOW_NEW_NAME_POPUP = 807;
   protected static final int MESSAGE_UPDATE_WAIT_TEXT = 808;
   protected static final int MESSAGE_CONTINUE_NO_ADS = 809;
   /**
    * Delays in milliseconds. The wait text changes 4000 ms after TriggerWaitTextChangeTimer, and
    * the house-ads fallback is posted 6000 ms after that, so StartAppWithHouseAds runs about 10 s
    * after the trigger if the game is still locked.
    */
   protected static final int WAIT_TIME_MESSAGE_CHANGE = 4000;
   protected static final int WAIT_TIME_CONTINUE_NO_ADS = 6000;
   protected Handler mActivityHandler;
   /**
    * Set by storeImage to a file URI for the scaled PNG copy, and only after that copy has been
    * written without an exception.
    */
   protected Uri mCustomBackgroundPath;
   /**
    * Both revert URIs are stored as strings by saveSettings_Base and parsed back by
    * loadSettings_Base; null is stored as a null string.
    */
   protected Uri mRevert_CustomBackgroundPath;
   protected Uri mRevert_CustomCardBackPath;
   protected Activity mActivityContext;
   public String mDeviceLanguage;
   protected String mEngineVersion = null;
   protected int mTotalCrossPromAds = 12;
   protected int[] crossPromSlots;
   protected int[] crossPromButtons;
   protected int[] crossPromText;
   protected int[] crossPromTick;
   protected boolean isChristmasPeriod = false;
   protected String mSimCountry = "--";
   protected String mNetworkCountry = "--";
   /**
    * Stays null until a subclass fills it. Index 0 is read as the screen width by scaleToScreen,
    * and loadBackgroundCustomImage uses the larger of indexes 0 and 1, so it must be set before
    * either runs.
    */
   protected int[] mScreenSize = null;
   protected float mDensityScale = 1.0F;
   protected float mDensityScale_Core;
   protected int mConfigScreenSize = 0;
   protected boolean mInLandscape = false;
   protected int mConfigDensity = 160;
   /**
    * The previous bitmap is recycled at the start of loadBackgroundCustomImage, so no other code
    * may keep drawing it after a reload begins.
    */
   protected Bitmap mCustomBackground = null;
   /**
    * Set once in onCreate by CheckGooglePlayInstalled. While it is false, testShowRatingDialog
    * returns at once and the rating counter does not advance.
    */
   public boolean mGooglePlayStoreInstalled = false;
   /**
    * The value -1 means the overlay has not been built yet. LockGame creates the TextView once and
    * assigns a generated id; later calls only look it up and show it again.
    */
   private int mPleaseWait_ID = -1;
   /**
    * Holds an open import stream from onActivityResult until the load-confirm dialog answers.
    * Import hands it to loadStatsFromStream, and Cancel closes it and sets it to null.
    */
   private InputStream mImportStream = null;
   /**
    * Reset to 0 at the start of each getFileName call and then filled from the provider's
    * last-modified column when that column exists. A value of 0 therefore means the time is
    * unknown.
    */
   private long lastModifiedFromImport = 0L;
   public boolean mRunningForeground = false;
   public boolean mIsStopped = false;
   /**
    * Dialog ids passed to showDialog and built by onCreateDialog_Base. Any other id makes that
    * method return null, which leaves room for a subclass's own dialogs.
    */
   protected static final int BASE_DIALOG_XMAS = 702;
   protected static final int BASE_DIALOG_XMAS_REVERT = 703;
   protected static final int BASE_DIALOG_XMAS_BASIC = 704;
   protected static final int BASE_DIALOG_EXPLAIN_PERMISSION = 705;
   protected static final int BASE_DIALOG_RESTORE_STATS_QUESTION = 706;
   protected static final int BASE_DIALOG_PERMISSION_MISSING = 708;
   protected static final int BASE_DIALOG_RATING = 710;
   protected static final int BASE_DIALOG_ERROR_MESSAGE = 719;
   protected static final int BASE_DIALOG_WRONG_FILE_TYPE = 720;
   protected static final int BASE_DIALOG_NEW_NAME = 721;
   protected static final int BASE_DIALOG_STATS_NEW_SYSTEM_EXPLAIN = 717;
   protected static final int BASE_DIALOG_STATS_LOAD_ERROR = 716;
   protected static final int BASE_DIALOG_STATS_LOAD_CONFIRM = 718;
   protected static final int BASE_DIALOG_SAMSUNG_DIALOG_BUG = 722;
   protected static final int BASE_DIALOG_DEBUG_MODE = 723;
   /**
    * Permission request codes. All four get the same explanation and missing-permission text, and
    * only LOAD_STATS gets the restore-stats handling in onRequestPermissionsResult.
    */
   protected static final int MY_PERMISSIONS_REQUEST_SAVE_STATS = 401;
   protected static final int MY_PERMISSIONS_REQUEST_LOAD_STATS = 402;
   protected static final int MY_PERMISSIONS_REQUEST_SAVE_MATCH = 403;
   protected static final int MY_PERMISSIONS_REQUEST_LOAD_MATCH = 404;
   /**
    * Request codes for the document pickers started by the start*Intent methods; onActivityResult
    * switches on them.
    */
   protected static final int SAVE_STATS_FILE = 7001;
   protected static final int LOAD_STATS_FILE = 7002;
   protected static final int SAVE_OTHER_FILE = 7003;
   protected static final int LOAD_OTHER_FILE = 7004;
   /**
    * The picked file name is checked with contains, not endsWith, so "backup.stats.old" passes
    * while "stats.txt" fails.
    */
   protected static final String STATS_FILE_EXTENSION = ".stats";
   protected static final boolean DEBUG_MODE_OVERRIDE = false;
   private static final String AIF_FOLDER = "AI Factory Stats";
   /**
    * Call counts from testShowRatingDialog at which a rating prompt fires, before the package
    * multiplier is applied. The free list is used unless IsVersionPaid, and then the paid list
    * replaces it.
    */
   private static final int[] ratingMessageThresholds_Free = new int[]{2, 6, 15, 30, 60, 120, 240};
   private static final int[] ratingMessageThresholds_Paid = new int[]{3, 10, 25, 50, 100, 200, 400};
   protected boolean mOrientationChange = false;
   /**
    * Starts locked. Free builds stay locked until UnlockGame, and paid builds are unlocked in
    * AfterOnCreate.
    */
   protected boolean mGameLocked = true;
   protected boolean mFestiveMode;
   protected boolean mFestiveMode_Accepted;
   protected boolean mFestiveMode_Basic_Done;
   protected boolean mFestiveMode_DontAsk;
   protected boolean mRevertPopupDone;
   protected boolean mNewStatsSystemExplainDone;
   protected boolean mForceFloatingDialogsOff;
   protected boolean mForceFloatingDialogsOn;
   protected boolean mNeedToShowNewNamePopup;
   protected boolean mShownPermissionExplainFirstTime;
   protected String mPreviousPermission;
   protected int mPreviousPermissionIDExplained;
   /**
    * Advanced once per testShowRatingDialog call while a store is present. The rating dialog's Yes
    * button sets it to 100000, which is above the largest threshold that can arise (400 × 3 =
    * 1200), so no prompt matches after that.
    */
   protected int mRatingMessageCounterBase;
   /**
    * Set by showErrorDialog just before showDialog, and read when the error dialog is built to
    * form "text, blank line, Error: code".
    */
   protected String mErrorText = null;
   protected String mErrorCode = null;
   protected ReviewManager mReviewManager = null;
   /**
    * Filled by the listener that AfterOnCreate attaches to the ReviewManager request. It stays
    * null if that request fails or has not finished, and then handleMessage falls back to the
    * custom rating dialog.
    */
   protected ReviewInfo mReviewInfo = null;
   protected int mRevertTo1;
   protected int mRevertTo2;
   protected int mRevertTo3;
   protected int mRevertTo4;
   protected float mDpHeight_Core;
   protected float mDpWidth_Core;
   protected Random mRandy = new Random();
   protected String mVersionName = null;

   public abstract void BannerAdLoaded_Specific();

   public abstract void HideActionBar(boolean pFullScreen);

   public abstract void ShowActionBar(boolean pFull);

   public abstract void LockGame_Specific();

   public abstract void UnlockGame_Specific();

   public abstract Typeface GetFont();

   public abstract int GetDialogBackground();

   /**
    * By default the festive dialogs use the normal dialog background. Both festive image getters
    * return 0, which setImageResource treats as no image until a subclass overrides them.
    */
   public int GetDialogBackgroundXmas() {
      return this.GetDialogBackground();
   }

   public int GetDialogImageXmas() {
      return 0;
   }

   public int GetDialogImageXmas_Settings() {
      return 0;
   }

   public abstract int GetDialogStyle();

   public abstract String Get_AppName();

   public abstract String Get_AppName_OldAndNew(int index);

   public abstract String Get_AppTitle();

   public abstract ViewGroup Get_LayoutForPleaseWait();

   public abstract float Get_TextSizeForPleaseWait();

   public abstract int Get_ColourForPleaseWait();

   public abstract int GetRunCounter();

   /**
    * Gives the superclass's run counter the same value as the subclass's GetRunCounter.
    */
   @Override
   public int GetRunCounter_GPG() {
      return this.GetRunCounter();
   }

   protected abstract String Get_PublicKey_PaidVersion();

   protected abstract byte[] Get_Salt();

   protected abstract boolean areThereExistingInternalStatsLogged();

   protected abstract boolean attemptInternalStatsLoad();

   protected abstract String getRateMeText();

   protected abstract void responseToRestoreOldStats(boolean restore);

   public abstract View.OnClickListener getOnClickListener();

   public abstract void PlayButtonSFX();

   public abstract boolean Get_ScreenTransitions();

   /**
    * Drops both pending timer messages without unlocking the game or hiding the overlay. It does
    * nothing once onDestroy has set the handler to null.
    */
   public void CancelWaitTextTimers() {
      if (this.mActivityHandler != null) {
         if (this.isInDebugMode()) {
            Log.v("AIFACTORYLOG_INIT", "-------- CancelWaitTextTimers ---------");
         }

         this.mActivityHandler.removeMessages(MESSAGE_UPDATE_WAIT_TEXT);
         this.mActivityHandler.removeMessages(MESSAGE_CONTINUE_NO_ADS);
      }
   }

   /**
    * True only when HelperAPIs.getAndroidVersion() is between 15 and 20 inclusive and the build is
    * not the Amazon one. When it is false, loadBackgroundCustomImage applies the EXIF rotation
    * itself.
    */
   protected boolean allowCropping() {
      return HelperAPIs.getAndroidVersion() >= 15 && HelperAPIs.getAndroidVersion() < 21 && !this.IsAmazonVersion();
   }

   /**
    * The base class reports no external stats file, so onRequestPermissionsResult goes straight to
    * ShowGDPRorResumeApp unless a subclass overrides this.
    */
   public boolean checkIfExternalStatsFileExists() {
      return false;
   }

   protected void createPrivacyLink(ViewGroup root, TextView exampleText, boolean addAdSpacer, boolean groupHasFrameLayout, boolean popUpWindow) {
   }

   /**
    * The bitmap is scaled to the screen width while keeping its aspect ratio. For example, a
    * 2000×1000 image has aspect 2.0 and becomes 1080×540 when the width is 1080. This needs
    * mScreenSize to be set and a non-zero bitmap height.
    */
   public Bitmap scaleToScreen(Bitmap bitmap, boolean filter) {
      float aspect = (float)bitmap.getWidth() / (float)bitmap.getHeight();
      return Bitmap.createScaledBitmap(bitmap, this.mScreenSize[0], (int)((float)this.mScreenSize[0] / aspect), filter);
   }

   /**
    * Asks for write access only when read is already granted and write is not. The SAVE_STATS code
    * it reuses makes a grant return early in onRequestPermissionsResult, while a denial leads to
    * ShowGDPRorResumeApp.
    */
   protected void giveWritePermissionIfReadGranted() {
      if (ContextCompat.checkSelfPermission(this.mActivityContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this.mActivityContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
         ActivityCompat.requestPermissions(this.mActivityContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_SAVE_STATS);
      }

   }

   /**
    * Returns true and continues startup when the permission is held. Otherwise it starts a request
    * or an explanation and returns false, and the outcome arrives later through
    * onRequestPermissionsResult or the explanation dialog's Continue button.
    */
   protected boolean checkPermission(String permission, int requestCode) {
      if (ContextCompat.checkSelfPermission(this.mActivityContext, permission) != PackageManager.PERMISSION_GRANTED) {
         // The request is made directly only when the explanation has been shown before and the
         // system reports no rationale is due. On the first attempt, or whenever a rationale is
         // due, the permission and code are stored and the explanation dialog requests it instead.
         if (this.mShownPermissionExplainFirstTime && !ActivityCompat.shouldShowRequestPermissionRationale(this.mActivityContext, permission)) {
            ActivityCompat.requestPermissions(this.mActivityContext, new String[]{permission}, requestCode);
         } else {
            this.mPreviousPermission = permission;
            this.mPreviousPermissionIDExplained = requestCode;
            this.showDialog(BASE_DIALOG_EXPLAIN_PERMISSION);
         }

         return false;
      } else {
         this.ShowGDPRorResumeApp();
         return true;
      }
   }

   /**
    * Copies until read returns 0 or -1, using a 1024-byte buffer. Only the FileOutputStream opened
    * here is closed; the caller still owns inputStream.
    */
   public static void copyFile(InputStream inputStream, File file) throws IOException {
      OutputStream outputStream = new FileOutputStream(file);
      try {
         byte[] buffer = new byte[1024];
         int count;
         while ((count = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, count);
         }
      } catch (Throwable th) {
         // On any failure the output is closed, and a failure while closing is attached as
         // suppressed before the original throwable is rethrown, which is what try-with-resources
         // would do.
         try {
            outputStream.close();
         } catch (Throwable closeThrow) {
            th.addSuppressed(closeThrow);
         }
         throw th;
      }
      outputStream.close();
   }

   /**
    * Closes only the FileInputStream it opened. The caller's outputStream is neither flushed nor
    * closed here.
    */
   public static void copyFile(File file, OutputStream outputStream) throws IOException {
      InputStream inputStream = new FileInputStream(file);
      try {
         byte[] buffer = new byte[1024];
         int count;
         while ((count = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, count);
         }
      } catch (Throwable th) {
         try {
            inputStream.close();
         } catch (Throwable closeThrow) {
            th.addSuppressed(closeThrow);
         }
         throw th;
      }
      inputStream.close();
   }

   /**
    * Both streams are opened and closed by try-with-resources, and an existing file2 is
    * overwritten from the start.
    */
   public static void copyFile(File file, File file2) throws IOException {
      try (InputStream inputStream = new FileInputStream(file); OutputStream outputStream = new FileOutputStream(file2)) {
         byte[] buffer = new byte[1024];
         int count;
         while ((count = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, count);
         }
      }
   }

   /**
    * Returns 0, 90, 180 or 270 degrees for rotateBitmap-style use. A missing tag, a non-numeric
    * value, an unreadable file and the flip or transpose orientations all give 0; for example,
    * ORIENTATION_ROTATE_90 gives 90.
    */
   public static int getExifRotation(String path) {
      try {
         ExifInterface exif = new ExifInterface(path);
         String s = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
         if (TextUtils.isEmpty(s)) {
            return 0;
         }
         switch (Integer.parseInt(s)) {
            case ExifInterface.ORIENTATION_ROTATE_180:
               return 180;
            case ExifInterface.ORIENTATION_ROTATE_90:
               return 90;
            case ExifInterface.ORIENTATION_ROTATE_270:
               return 270;
            default:
               return 0;
         }
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Counts a package as installed only when it has a launch intent and that intent resolves to at
    * least one activity. Any exception is swallowed and gives false.
    */
   protected static boolean packageIsInstalled(String packageName, Context context) {
      boolean installed = false;
      try {
         PackageManager packageManager = context.getPackageManager();
         Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
         if (launchIntent != null && packageManager.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            installed = true;
         }
      } catch (Exception e) {
      }
      return installed;
   }

   /**
    * Makes no request itself. When the permission is missing it stores the permission and code and
    * shows the missing-permission dialog, whose Continue button goes through checkPermission.
    */
   protected boolean checkPermissionGranted(String permission, int requestCode) {
      if (ContextCompat.checkSelfPermission(this.mActivityContext, permission) == PackageManager.PERMISSION_GRANTED) {
         return true;
      } else {
         this.mPreviousPermission = permission;
         this.mPreviousPermissionIDExplained = requestCode;
         this.showDialog(BASE_DIALOG_PERMISSION_MISSING);
         return false;
      }
   }

   /**
    * Any of the four storage codes picks the paid or the free warning string. Any other code
    * returns the literal "not found".
    */
   protected String getPermissionExplanation(int requestCode) {
      String text = "not found";
      switch(requestCode) {
         case MY_PERMISSIONS_REQUEST_SAVE_STATS:
         case MY_PERMISSIONS_REQUEST_LOAD_STATS:
         case MY_PERMISSIONS_REQUEST_SAVE_MATCH:
         case MY_PERMISSIONS_REQUEST_LOAD_MATCH:
            if (this.IsVersionPaid()) {
               text = this.getString(R.string.permission_warning_paid);
            } else {
               text = this.getString(R.string.permission_warning);
            }
            break;
         default:
            return text;
      }

      return text;
   }

   /**
    * Unknown codes return "not found" without the do-not-ask-again check. For the storage codes,
    * an extra paragraph is appended when checkUserClicked_DoNotAskAgain holds.
    */
   protected String getPermissionMissingText(String permission, int requestCode) {
      String text = "not found";
      switch(requestCode) {
         case MY_PERMISSIONS_REQUEST_SAVE_STATS:
         case MY_PERMISSIONS_REQUEST_LOAD_STATS:
         case MY_PERMISSIONS_REQUEST_SAVE_MATCH:
         case MY_PERMISSIONS_REQUEST_LOAD_MATCH:
            text = this.getString(R.string.permission_missing);
            break;
         default:
            return text;
      }

      if (this.checkUserClicked_DoNotAskAgain(permission)) {
         text = text + "\n\n";
         text = text + this.getString(R.string.permission_missing_extra);
      }

      return text;
   }

   /**
    * True when the permission is still missing, the explanation has already been shown, and the
    * system no longer asks for a rationale, which is the state the platform reports after the user
    * chooses not to be asked again.
    */
   protected boolean checkUserClicked_DoNotAskAgain(String permission) {
      return ContextCompat.checkSelfPermission(this.mActivityContext, permission) != PackageManager.PERMISSION_GRANTED && this.mShownPermissionExplainFirstTime && !ActivityCompat.shouldShowRequestPermissionRationale(this.mActivityContext, permission);
   }

   /**
    * Must run after onCreate, because it posts through mActivityHandler. The orientationChange
    * flag stops the new-name popup and resumeUI from repeating on a rotation.
    */
   protected void AfterOnCreate(boolean flag, boolean orientationChange) {
      this.mOrientationChange = orientationChange;
      // Paid builds unlock before anything else, and LockGame does nothing for them, so they never
      // show the overlay.
      if (this.IsVersionPaid()) {
         this.UnlockGame();
      }

      // If the package check fails this calls finish(), but that only schedules closing, so the
      // rest of this method still runs.
      this.initGoogleServices();
      if (this.IsVersionPaid() && !orientationChange) {
         if (this.mNeedToShowNewNamePopup) {
            Handler handler = this.mActivityHandler;
            if (handler != null) {
               // The popup is posted 50 ms later instead of being shown inline. handleMessage then
               // calls showNewNamePopup, which checks the flag again and calls resumeUI if it was
               // cleared.
               handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_SHOW_NEW_NAME_POPUP), 50L);
            }
         } else {
            this.resumeUI();
         }
      }

      // On API 21 and later, in non-Amazon builds, the ReviewManager request is fetched ahead of
      // time. Its listener stores the result only on success, for handleMessage to use when a
      // rating prompt fires.
      if (Build.VERSION.SDK_INT >= 21 && !this.IsAmazonVersion()) {
         this.mReviewManager = ReviewManagerFactory.create(this);
         if (this.mReviewManager != null) {
            Task<ReviewInfo> request = this.mReviewManager.requestReviewFlow();
            if (request != null) {
               request.addOnCompleteListener((task) -> {
                  if (task.isSuccessful()) {
                     this.mReviewInfo = task.getResult();
                  }

               });
            }
         }
      }

      if (this.isInDebugMode()) {
         this.showDialog(BASE_DIALOG_DEBUG_MODE);
      }

   }

   /**
    * Amazon builds count the store as present so rating prompts can still fire. Other builds scan
    * the installed packages for the Play Store package name and stop at the first match.
    */
   void CheckGooglePlayInstalled() {
      if (this.IsAmazonVersion()) {
         this.mGooglePlayStoreInstalled = true;
      } else {
         PackageManager packageManager = this.getApplication().getPackageManager();
         List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES);
         Iterator<PackageInfo> iterator = packages.iterator();

         while(iterator.hasNext()) {
            PackageInfo info = iterator.next();
            if (info.packageName.equals("com.android.vending")) {
               this.mGooglePlayStoreInstalled = true;
               break;
            }
         }
      }

   }

   public void showNewStatsExplain() {
   }

   /**
    * The bitmap is scaled to the screen width and written as PNG to "custombackground.tmp" in the
    * app's external files directory, replacing any earlier copy. PNG is lossless, so the quality
    * value of 90 has no effect.
    */
   private void storeImage(Bitmap bitmap) {
      File externalFilesDir = this.getExternalFilesDir(null);
      File file = new File(externalFilesDir, "custombackground.tmp");

      try {
         bitmap = this.scaleToScreen(bitmap, true);
         FileOutputStream stream = new FileOutputStream(file);
         bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
         stream.close();
         // The path is recorded only after a successful write. On FileNotFoundException or
         // IOException the error is logged and the old path is kept.
         this.mCustomBackgroundPath = Uri.fromFile(file);
      } catch (FileNotFoundException e) {
         Log.d("AIFACTORYLOG", "File not found: " + e.getMessage());
      } catch (IOException e) {
         Log.d("AIFACTORYLOG", "Error accessing file: " + e.getMessage());
      }

   }

   @Override
   public Handler GetActivityHandler() {
      return this.mActivityHandler;
   }

   @Override
   public Activity GetMainActivityContext() {
      return this.mActivityContext;
   }

   /**
    * Replaces mCustomBackground with the image at uri, or leaves it null when uri is null. New
    * images, and stored images outside the app's own files directory, are downsampled, possibly
    * rotated and saved again by storeImage; a copy already inside that directory is decoded as it
    * is.
    */
   protected void loadBackgroundCustomImage(Uri uri, Boolean isNewImage) throws FileNotFoundException {
      if (this.mCustomBackground != null) {
         this.mCustomBackground.recycle();
      }

      this.mCustomBackground = null;
      if (uri != null) {
         // A URI that already lies inside the app's external files directory is the copy written
         // by storeImage, so it is decoded without any further processing.
         boolean processImage = isNewImage;
         if (!isNewImage) {
            File externalFilesDir = this.getExternalFilesDir(null);
            if (!uri.toString().contains(externalFilesDir.toString())) {
               processImage = true;
            }
         }

         if (processImage) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass decodes only the dimensions into options, and the stream has to be
            // opened again for the real decode.
            options.inJustDecodeBounds = true;
            try (InputStream boundsStream = this.getContentResolver().openInputStream(uri)) {
               BitmapFactory.decodeStream(boundsStream, null, options);
            } catch (Exception e) {
               e.printStackTrace();
               // A failure here returns with mCustomBackground null, because the previous bitmap
               // has already been recycled.
               return;
            }

            int largestSide = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
            // The sample size is the image's longest side divided by the screen's longest side,
            // with at least 1. For a 4000×3000 photo on a 1080×1920 screen, 4000 / 1920 = 2, which
            // stays at 2.
            options.inSampleSize = largestSide / (this.mScreenSize[1] > this.mScreenSize[0] ? this.mScreenSize[1] : this.mScreenSize[0]);
            if (options.inSampleSize < 1) {
               options.inSampleSize = 1;
            }

            // Round the sample size up to the next power of two
            if (options.inSampleSize > 2) {
               // The bands checked are (2,4], (4,8], (8,16], (16,32] and (32,64], and a value
               // above 64 is left unchanged. For example, 10000 / 1920 = 5 falls in (4,8] and
               // becomes 8.
               int lower = 2;
               int upper = 4;

               for(int i = 0; i < 5; ++i) {
                  if (options.inSampleSize > lower && options.inSampleSize <= upper) {
                     options.inSampleSize = upper;
                     break;
                  }

                  lower *= 2;
                  upper *= 2;
               }
            }

            // The second pass decodes the pixels with the chosen sample size. A
            // FileNotFoundException is passed on to the caller, while other IO errors are only
            // printed and leave the result as null.
            options.inJustDecodeBounds = false;
            try (InputStream imageStream = this.getContentResolver().openInputStream(uri)) {
               this.mCustomBackground = BitmapFactory.decodeStream(imageStream, null, options);
            } catch (FileNotFoundException e) {
               throw e;
            } catch (IOException e) {
               e.printStackTrace();
            }
            // The EXIF rotation is applied here only when cropping is not allowed, and only when a
            // real file path can be found through MediaStore; otherwise the image keeps its stored
            // orientation.
            if (!this.allowCropping()) {
               String realPath = this.getRealPathFromURI(this, uri);
               int rotation = 0;
               if (realPath != null) {
                  rotation = getExifRotation(realPath);
               }

               if (rotation != 0 && realPath != null) {
                  Matrix matrix = new Matrix();
                  matrix.postRotate((float)rotation);
                  this.mCustomBackground = Bitmap.createBitmap(this.mCustomBackground, 0, 0, this.mCustomBackground.getWidth(), this.mCustomBackground.getHeight(), matrix, true);
               }
            }

            // Saving the processed copy means the next load can find the file inside the app's
            // directory and skip the processing.
            if (this.mCustomBackground != null) {
               this.storeImage(this.mCustomBackground);
            }
         } else {
            // The stored copy is already scaled and rotated, so it is decoded at full size with no
            // options.
            try (InputStream imageStream = this.getContentResolver().openInputStream(uri)) {
               this.mCustomBackground = BitmapFactory.decodeStream(imageStream, null, null);
            } catch (FileNotFoundException e) {
               throw e;
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

      }
   }

   /**
    * Returns the provider's display name, or else the last segment of the URI path. As a side
    * effect it sets lastModifiedFromImport, which the LOAD_OTHER_FILE import reads right after
    * this call.
    */
   public String getFileName(Uri uri) {
      this.lastModifiedFromImport = 0L;
      String result = null;
      // Only content URIs are queried. For other schemes lastModifiedFromImport stays 0 and the
      // name comes from the path.
      if (uri.getScheme().equals("content")) {
         Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
         try {
            if (cursor != null && cursor.moveToFirst()) {
               result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
            if (cursor != null && cursor.moveToFirst()) {
               // Only document providers supply this column. When it is missing the index is -1,
               // and the time stays at the 0 set above.
               int columnIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
               if (columnIndex != -1) {
                  this.lastModifiedFromImport = cursor.getLong(columnIndex);
               }
            }
         } finally {
            if (cursor != null) {
               cursor.close();
            }
         }
      }

      // Fall back to the last path segment
      if (result == null) {
         // The fallback keeps whatever follows the last slash, so "/storage/docs/game.stats" gives
         // "game.stats", and a path without a slash is returned whole.
         result = uri.getPath();
         int cut = result.lastIndexOf('/');
         if (cut != -1) {
            result = result.substring(cut + 1);
         }
      }
      return result;
   }

   /**
    * Used only to find a file path for the EXIF rotation lookup.
    */
   public String getRealPathFromURI(Context context, Uri contentUri) {
      Cursor cursor = null;
      try {
         String[] proj = {MediaStore.Images.Media.DATA};
         cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
         if (cursor == null) {
            return null;
         }
         // Returns null when the provider gives no cursor, no data column or no row.
         int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
         if (column_index == -1 || !cursor.moveToFirst()) {
            return null;
         }
         return cursor.getString(column_index);
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }

   public abstract long GetPKID();

   /**
    * With no argument the action bar is hidden in full-screen mode.
    */
   public void HideActionBar() {
      this.HideActionBar(true);
   }

   public boolean IsAmazonUnderground() {
      return false;
   }

   public abstract boolean IsVersionPaid();

   /**
    * Free builds only: sets the lock, runs the subclass hook, and then shows the please-wait
    * overlay when the subclass provides a layout for it. Paid builds return without any change.
    */
   public void LockGame() {
      if (this.isInDebugMode()) {
         Log.v("AIFACTORYLOG_INIT", "-------- LockGame ---------");
      }

      if (!this.IsVersionPaid()) {
         this.mGameLocked = true;
         this.LockGame_Specific();
         if (this.Get_LayoutForPleaseWait() != null) {
            if (this.mPleaseWait_ID == -1) {
               // The overlay is created only once. It is a centred TextView in the subclass's
               // layout, using the subclass's text size in pixels, colour and font.
               TextView textView = new TextView(this);
               this.mPleaseWait_ID = View.generateViewId();
               textView.setId(this.mPleaseWait_ID);
               FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
               layoutParams.gravity = Gravity.CENTER;
               textView.setGravity(Gravity.CENTER);
               textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.Get_TextSizeForPleaseWait());
               textView.setTextColor(this.Get_ColourForPleaseWait());
               // 0x55000000 is black with an alpha of 0x55, about 33% opacity, so the game stays
               // visible behind the text.
               textView.setBackgroundColor(0x55000000);
               textView.setLayoutParams(layoutParams);
               textView.setText(R.string.please_wait);
               textView.setTypeface(this.GetFont());
               this.Get_LayoutForPleaseWait().addView(textView);
               // Pulses the text from 90% to 100% size about its centre, 600 ms each way,
               // reversing forever until UnlockGame cancels it.
               Animation animation = new ScaleAnimation(0.9F, 1.0F, 0.9F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
               animation.setDuration(600L);
               animation.setStartTime(0L);
               animation.setStartOffset(0L);
               animation.setFillBefore(false);
               animation.setFillAfter(false);
               animation.setRepeatCount(Animation.INFINITE);
               animation.setRepeatMode(Animation.REVERSE);
               textView.startAnimation(animation);
            } else if (this.findViewById(this.mPleaseWait_ID) != null) {
               this.findViewById(this.mPleaseWait_ID).setVisibility(View.VISIBLE);
            }
         }
      }

   }

   public void PostCloseXmasDialog() {
   }

   protected void ShowGDPRorResumeApp() {
   }

   protected void StartAppWithHouseAds() {
   }

   /**
    * Posts the first message of the wait-text chain, but only while a free build is locked. Each
    * call queues its own message, so calling it twice leads to two text updates and two fallback
    * messages.
    */
   public void TriggerWaitTextChangeTimer() {
      if (this.mGameLocked && !this.IsVersionPaid() && this.mActivityHandler != null) {
         if (this.isInDebugMode()) {
            Log.v("AIFACTORYLOG_INIT", "-------- Sending MESSAGE_UPDATE_WAIT_TEXT ---------");
         }

         this.mActivityHandler.sendMessageDelayed(this.mActivityHandler.obtainMessage(MESSAGE_UPDATE_WAIT_TEXT), WAIT_TIME_MESSAGE_CHANGE);
      }

   }

   public void UnlockGame() {
      if (this.isInDebugMode()) {
         Log.v("AIFACTORYLOG_INIT", "-------- UnlockGame ---------");
      }

      // handleMessage also checks mGameLocked, so a timer message that is already running or not
      // yet removed does nothing once this is false.
      this.mGameLocked = false;
      this.UnlockGame_Specific();
      if (this.Get_LayoutForPleaseWait() != null && this.mPleaseWait_ID != -1 && this.findViewById(this.mPleaseWait_ID) != null) {
         if (this.findViewById(this.mPleaseWait_ID).getAnimation() != null) {
            this.findViewById(this.mPleaseWait_ID).getAnimation().cancel();
         }

         // The animation is cancelled and detached before the view is set to GONE, so the hidden
         // view does not keep running the infinite pulse.
         this.findViewById(this.mPleaseWait_ID).setAnimation(null);
         this.findViewById(this.mPleaseWait_ID).setVisibility(View.GONE);
      }

      if (this.mActivityHandler != null) {
         this.mActivityHandler.removeMessages(MESSAGE_UPDATE_WAIT_TEXT);
         this.mActivityHandler.removeMessages(MESSAGE_CONTINUE_NO_ADS);
      }

   }

   /**
    * Does nothing until LockGame has created the overlay view. Otherwise it changes the text and
    * restarts the same pulse animation from the start.
    */
   public void UpdatePleaseWaitText(String text) {
      if (this.findViewById(this.mPleaseWait_ID) != null) {
         ((TextView)this.findViewById(this.mPleaseWait_ID)).setText(text);
         Animation animation = new ScaleAnimation(0.9F, 1.0F, 0.9F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
         animation.setDuration(600L);
         animation.setStartTime(0L);
         animation.setStartOffset(0L);
         animation.setFillBefore(false);
         animation.setFillAfter(false);
         animation.setRepeatCount(Animation.INFINITE);
         animation.setRepeatMode(Animation.REVERSE);
         this.findViewById(this.mPleaseWait_ID).setAnimation(null);
         this.findViewById(this.mPleaseWait_ID).startAnimation(animation);
      }

   }

   public boolean exportOtherFileToStream(OutputStream stream) {
      return false;
   }

   public boolean importOtherFileFromStream(InputStream stream, String fileName, long lastModified) {
      return false;
   }

   // Closes the activity unless the package name hashes to the expected id
   protected void initGoogleServices() {
      // The hash is built by shifting left one bit and ORing in each character code, and it must
      // equal GetPKID(). For the name "ab" this gives 97, then (97 << 1) | 98 = 226. Bits from
      // early characters move toward the top of the long, and past it for long names.
      long hash = 0L;
      String packageName = this.getPackageName();
      // Package names containing ".test" skip the check entirely.
      if (!packageName.contains(".test")) {
         for(int i = 0; i < packageName.length(); ++i) {
            hash <<= 1;
            hash |= (long)packageName.charAt(i);
         }

         if (this.GetPKID() != hash) {
            Log.e("AIFACTORYLOG", "Google Services Failed To Initialise");
            this.finish();
         }

      }
   }

   public boolean isInDebugMode() {
      return false;
   }

   /**
    * Returns true when the SIM country, the network country or either time-zone ID points to the
    * listed European countries, or when the checks are inconclusive. As a side effect it stores
    * the SIM and network country codes, or "--" when a code is not two letters.
    */
   protected boolean isInEEA() {
      ArrayList<String> countries = new ArrayList<>();
      countries.add("AT");
      countries.add("BE");
      countries.add("BG");
      countries.add("HR");
      countries.add("CY");
      countries.add("CZ");
      countries.add("DK");
      countries.add("EE");
      countries.add("FI");
      countries.add("FR");
      countries.add("DE");
      countries.add("GR");
      countries.add("HU");
      countries.add("IE");
      countries.add("IT");
      countries.add("LV");
      countries.add("LT");
      countries.add("LU");
      countries.add("MT");
      countries.add("NL");
      countries.add("PL");
      countries.add("PT");
      countries.add("RO");
      countries.add("SK");
      countries.add("SI");
      countries.add("ES");
      countries.add("SE");
      countries.add("ES");
      countries.add("GB");
      countries.add("IS");
      countries.add("LI");
      countries.add("NO");
      countries.add("CH");
      // Any failed or inconclusive check treats the user as inside the EEA
      boolean uncertain = true;

      String value;
      try {
         // The SIM step clears the uncertainty whenever it completes without throwing, whether or
         // not the code is a valid two-letter code.
         value = ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
         this.mSimCountry = value;
         if (value != null && this.mSimCountry.length() == 2) {
            this.mSimCountry = this.mSimCountry.toUpperCase();

            for(int i = 0; i < countries.size(); ++i) {
               if (countries.get(i).equalsIgnoreCase(this.mSimCountry)) {
                  Log.i("AIFACTORYLOG", "is EU User (sim)");
                  return true;
               }
            }

            uncertain = false;
         } else {
            this.mSimCountry = "--";
            uncertain = false;
         }
      } catch (Exception e) {
      }

      // An exception in the network step brings the uncertainty back. A successful read that does
      // not match leaves it as it was.
      try {
         TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
         // The network country is not read on CDMA phones, so on those devices mNetworkCountry
         // keeps its previous value.
         if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
            value = telephonyManager.getNetworkCountryIso();
            this.mNetworkCountry = value;
            if (value == null || this.mNetworkCountry.length() != 2) {
               this.mNetworkCountry = "--";
            } else {
               this.mNetworkCountry = this.mNetworkCountry.toUpperCase();

               for(int i = 0; i < countries.size(); ++i) {
                  if (countries.get(i).equalsIgnoreCase(this.mNetworkCountry)) {
                     Log.i("AIFACTORYLOG", "is EU User (net)");
                     return true;
                  }
               }
            }
         }
      } catch (Exception e) {
         uncertain = true;
      }

      try {
         // IDs shorter than 10 characters, such as "UTC" or "GMT", mark the result as uncertain
         // and so end in true. Longer IDs match on substrings: "Europe/Paris" matches "euro" and
         // "Etc/GMT+5" matches "etc".
         value = TimeZone.getDefault().getID().toLowerCase();
         if (value.length() < 10) {
            uncertain = true;
         } else {
            if (value.contains("euro") || value.contains("gb") || value.contains("gmt") || value.contains("greenwich") || value.contains("eire") || value.contains("etc")) {
               Log.i("AIFACTORYLOG", "is EU User (time)");
               return true;
            }
         }
      } catch (Exception e) {
         uncertain = true;
      }

      try {
         // Repeats the check with the Calendar's time zone, using the same length rule and the
         // same substrings.
         value = Calendar.getInstance().getTimeZone().getID().toLowerCase();
         if (value.length() < 10) {
            uncertain = true;
         } else {
            if (value.contains("euro") || value.contains("gb") || value.contains("gmt") || value.contains("greenwich") || value.contains("eire") || value.contains("etc")) {
               Log.i("AIFACTORYLOG", "is EU User (time)");
               return true;
            }
         }
      } catch (Exception e) {
         uncertain = true;
      }

      // False needs a SIM read that did not throw, a network step that did not throw, and two
      // time-zone IDs of 10 or more characters that match nothing. A device with a US SIM and
      // network in "America/Chicago" is one example.
      if (uncertain) {
         Log.i("AIFACTORYLOG", "is EU User (err)");
         return true;
      } else {
         return false;
      }
   }

   /**
    * Follows the same steps as isInEEA with "US" as the only country. Time-zone IDs containing
    * "america", "us/", "etc" or "gmt" count as a match, so "America/Sao_Paulo" returns true.
    */
   protected boolean isInUSA() {
      ArrayList<String> countries = new ArrayList<>();
      countries.add("US");
      // Any failed or inconclusive check treats the user as inside the USA
      boolean uncertain = true;

      String value;
      try {
         value = ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
         this.mSimCountry = value;
         if (value != null && this.mSimCountry.length() == 2) {
            this.mSimCountry = this.mSimCountry.toUpperCase();

            for(int i = 0; i < countries.size(); ++i) {
               if (countries.get(i).equalsIgnoreCase(this.mSimCountry)) {
                  Log.i("AIFACTORYLOG", "is USA User (sim)");
                  return true;
               }
            }

            uncertain = false;
         } else {
            this.mSimCountry = "--";
            uncertain = false;
         }
      } catch (Exception e) {
      }

      try {
         TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
         if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
            value = telephonyManager.getNetworkCountryIso();
            this.mNetworkCountry = value;
            if (value == null || this.mNetworkCountry.length() != 2) {
               this.mNetworkCountry = "--";
            } else {
               this.mNetworkCountry = this.mNetworkCountry.toUpperCase();

               for(int i = 0; i < countries.size(); ++i) {
                  if (countries.get(i).equalsIgnoreCase(this.mNetworkCountry)) {
                     Log.i("AIFACTORYLOG", "is USA User (net)");
                     return true;
                  }
               }
            }
         }
      } catch (Exception e) {
         uncertain = true;
      }

      try {
         value = TimeZone.getDefault().getID().toLowerCase();
         if (value.length() < 10) {
            uncertain = true;
         } else {
            if (value.contains("america") || value.contains("us/") || value.contains("etc") || value.contains("gmt")) {
               Log.i("AIFACTORYLOG", "is USA User (time)");
               return true;
            }
         }
      } catch (Exception e) {
         uncertain = true;
      }

      try {
         value = Calendar.getInstance().getTimeZone().getID().toLowerCase();
         if (value.length() < 10) {
            uncertain = true;
         } else {
            if (value.contains("america") || value.contains("us/") || value.contains("etc") || value.contains("gmt")) {
               Log.i("AIFACTORYLOG", "is USA User (time)");
               return true;
            }
         }
      } catch (Exception e) {
         uncertain = true;
      }

      if (uncertain) {
         Log.i("AIFACTORYLOG", "is USA User (err)");
         return true;
      } else {
         return false;
      }
   }

   public boolean isOtherFileNameExtensionOk(String fileName) {
      return false;
   }

   /**
    * Called with true by the festive dialogs' buttons; empty in the base class.
    */
   public void leaveIntroScreen(boolean pClosingEarly) {
   }

   public void loadLocalStatsFile() {
   }

   /**
    * Reads the base flags and counters under the same keys that saveSettings_Base writes. Defaults
    * apply on first run: most flags are false, and the counters and revert ids are 0.
    */
   public void loadSettings_Base(SharedPreferences preferences) {
      this.mFestiveMode = preferences.getBoolean("mFestiveMode", false);
      this.mFestiveMode_DontAsk = preferences.getBoolean("mFestiveMode_DontAsk", false);
      this.mFestiveMode_Basic_Done = preferences.getBoolean("mFestiveMode_Basic_Done", false);
      this.mRevertPopupDone = preferences.getBoolean("mRevertPopupDone", false);
      // The default here reuses mFestiveMode, which was read just above, so if the accepted key is
      // missing, a stored festive mode counts as accepted.
      this.mFestiveMode_Accepted = preferences.getBoolean("mFestiveMode_Accepted", this.mFestiveMode);
      this.mShownPermissionExplainFirstTime = preferences.getBoolean("mShownPermissionExplainFirstTime", false);
      this.mPreviousPermission = preferences.getString("mPreviousPermissionExplained", null);
      this.mPreviousPermissionIDExplained = preferences.getInt("mPreviousPermissionIDExplained", 0);
      this.mRatingMessageCounterBase = preferences.getInt("mRatingMessageCounterBase", 0);
      this.mNewStatsSystemExplainDone = preferences.getBoolean("mNewStatsSystemExplainDone", false);
      // The default depends on GetRunCounter(), so the subclass's counter must already be usable
      // when settings load.
      this.mNeedToShowNewNamePopup = preferences.getBoolean("mNeedToShowNewNamePopup", this.GetRunCounter() >= -1);
      this.mForceFloatingDialogsOff = preferences.getBoolean("mForceFloatingDialogsOff", false);
      this.mForceFloatingDialogsOn = preferences.getBoolean("mForceFloatingDialogsOn", false);
      // If the counter is still 0 it is read from the "ratingCounter" key, and that key's value is
      // used only when it is set.
      if (this.mRatingMessageCounterBase == 0) {
         this.mRatingMessageCounterBase = preferences.getInt("ratingCounter", 0);
      }

      this.mRevertTo1 = preferences.getInt("mRevertTo1", 0);
      this.mRevertTo2 = preferences.getInt("mRevertTo2", 0);
      this.mRevertTo3 = preferences.getInt("mRevertTo3", 0);
      this.mRevertTo4 = preferences.getInt("mRevertTo4", 0);

      // If parsing the background path throws, the card-back field is left as it was, because the
      // exception skips its reset and read.
      try {
         this.mRevert_CustomBackgroundPath = null;
         String path = preferences.getString("revert_customBackground", null);
         if (path != null) {
            this.mRevert_CustomBackgroundPath = Uri.parse(path);
         }

         this.mRevert_CustomCardBackPath = null;
         path = preferences.getString("revert_customCardBack", null);
         if (path != null) {
            this.mRevert_CustomCardBackPath = Uri.parse(path);
         }
      } catch (IllegalArgumentException e) {
         e.printStackTrace();
      }

   }

   /**
    * A false return means the load failed. onActivityResult and the confirm dialog then reload the
    * local stats file and show the import error.
    */
   public boolean loadStatsFromStream(InputStream stream, boolean flag) {
      return false;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      switch (requestCode) {
         case SAVE_STATS_FILE:
            if (resultCode == RESULT_OK && data != null) {
               try {
                  // Export goes ahead only if the chosen name contains ".stats". The opened stream
                  // is passed on, and closing it is left to saveStatsToStream.
                  if (this.getFileName(data.getData()).contains(STATS_FILE_EXTENSION)) {
                     this.saveStatsToStream(this.getContentResolver().openOutputStream(data.getData()));
                  } else {
                     this.showDialog(BASE_DIALOG_WRONG_FILE_TYPE);
                  }
               } catch (FileNotFoundException e) {
                  this.showErrorDialog("Error exporting stats.", "EXPORT_STATS");
               }
            }
            break;
         case LOAD_STATS_FILE:
            if (resultCode == RESULT_OK && data != null) {
               try {
                  if (this.getFileName(data.getData()).contains(STATS_FILE_EXTENSION)) {
                     // When stats already exist, the open stream is kept in mImportStream while
                     // dialog 718 asks for confirmation. Its Import button loads the stream and
                     // its Cancel button closes and drops it.
                     this.mImportStream = this.getContentResolver().openInputStream(data.getData());
                     if (this.mImportStream != null) {
                        if (this.userHasExistingStats()) {
                           this.showDialog(BASE_DIALOG_STATS_LOAD_CONFIRM);
                        } else if (!this.loadStatsFromStream(this.mImportStream, true)) {
                           this.loadLocalStatsFile();
                           this.showDialog(BASE_DIALOG_STATS_LOAD_ERROR);
                        }
                     }
                  } else {
                     // A name without ".stats" on import shows the load error rather than the
                     // wrong-file-type dialog that export uses.
                     this.showDialog(BASE_DIALOG_STATS_LOAD_ERROR);
                  }
               } catch (FileNotFoundException e) {
                  this.showDialog(BASE_DIALOG_STATS_LOAD_ERROR);
               }
            }
            break;
         case SAVE_OTHER_FILE:
            if (resultCode == RESULT_OK && data != null) {
               try {
                  // The subclass decides which names are acceptable; the base class rejects every
                  // name, so this path shows the wrong-file-type dialog.
                  if (this.isOtherFileNameExtensionOk(this.getFileName(data.getData()))) {
                     this.exportOtherFileToStream(this.getContentResolver().openOutputStream(data.getData()));
                  } else {
                     this.showDialog(BASE_DIALOG_WRONG_FILE_TYPE);
                  }
               } catch (FileNotFoundException e) {
                  this.showErrorDialog("Error exporting file.", "EXPORT_OTHER");
               }
            }
            break;
         case LOAD_OTHER_FILE:
            if (resultCode == RESULT_OK && data != null) {
               try {
                  this.mImportStream = this.getContentResolver().openInputStream(data.getData());
                  // getFileName has to run before the import call, because it fills
                  // lastModifiedFromImport, which is passed as the last-modified time.
                  String fileName = this.getFileName(data.getData());
                  if (this.mImportStream != null && !this.importOtherFileFromStream(this.mImportStream, fileName, this.lastModifiedFromImport)) {
                     this.showDialog(BASE_DIALOG_STATS_LOAD_ERROR);
                  }
               } catch (FileNotFoundException e) {
                  this.showDialog(BASE_DIALOG_STATS_LOAD_ERROR);
               }
            }
            break;
         default:
            break;
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.mActivityHandler = new Handler(this);
      this.mVersionName = "Not Set";

      try {
         this.mVersionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
      }

      Display display = this.getWindowManager().getDefaultDisplay();
      DisplayMetrics metrics = new DisplayMetrics();
      display.getMetrics(metrics);
      this.mDensityScale_Core = this.getResources().getDisplayMetrics().density;
      this.mDpHeight_Core = (float)metrics.heightPixels / this.mDensityScale_Core;
      this.mDpWidth_Core = (float)metrics.widthPixels / this.mDensityScale_Core;
      // These run on every creation, so a rotation repeats the store scan and the festive-date
      // check.
      this.CheckGooglePlayInstalled();
      this.setIsChristmasPeriod();
   }

   /**
    * Builds each base dialog from one of five layouts, applies the subclass's style, background
    * and bold font, and then attaches listeners. The listeners update shared flags and call
    * removeDialog, so the next showDialog rebuilds the dialog with current field values.
    */
   protected Dialog onCreateDialog_Base(final int dialogID) {
      Dialog dialog = null;
      switch (dialogID) {
         case BASE_DIALOG_XMAS:
            dialog = new Dialog(this, this.GetDialogStyle());
            dialog.setContentView(R.layout.dialog_xmas);
            dialog.setCancelable(false);
            // The image view is null-checked, so a subclass layout may leave it out.
            if (dialog.findViewById(R.id.ImageView01) != null) {
               ((ImageView)dialog.findViewById(R.id.ImageView01)).setImageResource(this.GetDialogImageXmas());
            }

            ((LinearLayout)dialog.findViewById(R.id.RootView)).setBackgroundResource(this.GetDialogBackgroundXmas());
            if (this.GetFont() != null) {
               ((TextView)dialog.findViewById(R.id.Text1)).setTypeface(this.GetFont(), Typeface.BOLD);
               ((TextView)dialog.findViewById(R.id.Text2)).setTypeface(this.GetFont(), Typeface.BOLD);
               ((Button)dialog.findViewById(R.id.NoButton)).setTypeface(this.GetFont(), Typeface.BOLD);
               ((Button)dialog.findViewById(R.id.YesButton)).setTypeface(this.GetFont(), Typeface.BOLD);
               ((Button)dialog.findViewById(R.id.MaybeButton)).setTypeface(this.GetFont(), Typeface.BOLD);
            }
            break;
         case BASE_DIALOG_XMAS_REVERT:
            dialog = new Dialog(this, this.GetDialogStyle());
            dialog.setContentView(R.layout.dialog_xmas_revert);
            dialog.setCancelable(false);
            if (dialog.findViewById(R.id.ImageView01) != null) {
               ((ImageView)dialog.findViewById(R.id.ImageView01)).setImageResource(this.GetDialogImageXmas());
            }

            ((LinearLayout)dialog.findViewById(R.id.RootView)).setBackgroundResource(this.GetDialogBackgroundXmas());
            if (this.GetFont() != null) {
               ((TextView)dialog.findViewById(R.id.Text1)).setTypeface(this.GetFont(), Typeface.BOLD);
               ((TextView)dialog.findViewById(R.id.Text2)).setTypeface(this.GetFont(), Typeface.BOLD);
               ((TextView)dialog.findViewById(R.id.Text3)).setTypeface(this.GetFont(), Typeface.BOLD);
               ((Button)dialog.findViewById(R.id.RevertButton)).setTypeface(this.GetFont(), Typeface.BOLD);
               ((Button)dialog.findViewById(R.id.KeepButton)).setTypeface(this.GetFont(), Typeface.BOLD);
            }
            break;
         case BASE_DIALOG_XMAS_BASIC:
            dialog = new Dialog(this, this.GetDialogStyle());
            dialog.setContentView(R.layout.dialog_xmas_basic);
            dialog.setCancelable(false);
            if (dialog.findViewById(R.id.ImageView01) != null) {
               ((ImageView)dialog.findViewById(R.id.ImageView01)).setImageResource(this.GetDialogImageXmas());
            }

            if (dialog.findViewById(R.id.ImageView02) != null) {
               ((ImageView)dialog.findViewById(R.id.ImageView02)).setImageResource(this.GetDialogImageXmas_Settings());
            }

            ((LinearLayout)dialog.findViewById(R.id.RootView)).setBackgroundResource(this.GetDialogBackgroundXmas());
            if (this.GetFont() != null) {
               ((TextView)dialog.findViewById(R.id.Text1)).setTypeface(this.GetFont(), Typeface.BOLD);
               ((TextView)dialog.findViewById(R.id.Text2)).setTypeface(this.GetFont(), Typeface.BOLD);
               ((Button)dialog.findViewById(R.id.MaybeButton)).setTypeface(this.GetFont(), Typeface.BOLD);
            }
            break;
         case BASE_DIALOG_EXPLAIN_PERMISSION:
         case BASE_DIALOG_PERMISSION_MISSING:
         case BASE_DIALOG_STATS_LOAD_ERROR:
         case BASE_DIALOG_STATS_NEW_SYSTEM_EXPLAIN:
         case BASE_DIALOG_ERROR_MESSAGE:
         case BASE_DIALOG_WRONG_FILE_TYPE:
         case BASE_DIALOG_NEW_NAME:
         case BASE_DIALOG_SAMSUNG_DIALOG_BUG:
         case BASE_DIALOG_DEBUG_MODE:
            dialog = new Dialog(this, this.GetDialogStyle());
            dialog.setContentView(R.layout.dialog_base_prompt);
            ((LinearLayout)dialog.findViewById(R.id.RootView)).setBackgroundResource(this.GetDialogBackground());
            dialog.setCancelable(false);
            if (this.GetFont() != null) {
               ((TextView)dialog.findViewById(R.id.Text)).setTypeface(this.GetFont(), Typeface.BOLD);
               ((TextView)dialog.findViewById(R.id.ContinueButton)).setTypeface(this.GetFont(), Typeface.BOLD);
            }
            break;
         case BASE_DIALOG_RESTORE_STATS_QUESTION:
         case BASE_DIALOG_STATS_LOAD_CONFIRM:
            dialog = new Dialog(this, this.GetDialogStyle());
            dialog.setContentView(R.layout.dialog_base_yesno);
            ((LinearLayout)dialog.findViewById(R.id.RootView)).setBackgroundResource(this.GetDialogBackground());
            dialog.setCancelable(false);
            if (this.GetFont() != null) {
               ((TextView)dialog.findViewById(R.id.Text)).setTypeface(this.GetFont(), Typeface.BOLD);
               ((TextView)dialog.findViewById(R.id.YesButton)).setTypeface(this.GetFont(), Typeface.BOLD);
               ((TextView)dialog.findViewById(R.id.NoButton)).setTypeface(this.GetFont(), Typeface.BOLD);
            }
            break;
         case BASE_DIALOG_RATING:
            dialog = new Dialog(this, this.GetDialogStyle());
            dialog.setContentView(R.layout.dialog_base_rating);
            // The rating dialog is the only base dialog that the back button can cancel; every
            // other dialog closes only through its buttons.
            dialog.setCancelable(true);
            String text = this.getRateMeText();
            if (this.IsVersionPaid()) {
               // For paid builds the word " Free" is removed from the subclass text, so "Enjoying
               // Chess Free?" becomes "Enjoying Chess?".
               text = text.replace(" Free", "");
            }

            ((TextView)dialog.findViewById(R.id.Text)).setText(text);
            ((TextView)dialog.findViewById(R.id.Text)).setTypeface(this.GetFont(), Typeface.BOLD);
            ((Button)dialog.findViewById(R.id.YesButton)).setTypeface(this.GetFont(), Typeface.BOLD);
            ((Button)dialog.findViewById(R.id.NoButton)).setTypeface(this.GetFont(), Typeface.BOLD);
            break;
         default:
            // Unknown ids return null before any listener is attached, so a subclass can handle
            // its own ids after calling this method.
            return null;
      }

      // Cancelling also removes the dialog, so the next showDialog builds a new one instead of
      // reusing the old one.
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
         public void onCancel(DialogInterface dialogInterface) {
            AIFBase_Core.this.removeDialog(dialogID);
         }
      });

      switch (dialogID) {
         case BASE_DIALOG_XMAS:
            ((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  AIFBase_Core.this.PlayButtonSFX();
                  // No stops future asking and leaves festive mode off, without calling
                  // switchOffFestiveMode.
                  AIFBase_Core.this.mFestiveMode_DontAsk = true;
                  AIFBase_Core.this.mFestiveMode = false;
                  AIFBase_Core.this.removeDialog(dialogID);
                  AIFBase_Core.this.leaveIntroScreen(true);
                  AIFBase_Core.this.PostCloseXmasDialog();
               }
            });
            ((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  AIFBase_Core.this.PlayButtonSFX();
                  // Yes records both the choice and the acceptance, which makes the revert dialog
                  // possible later, and calls switchToFestiveMode.
                  AIFBase_Core.this.mFestiveMode_DontAsk = true;
                  AIFBase_Core.this.mFestiveMode_Accepted = true;
                  AIFBase_Core.this.mFestiveMode = true;
                  AIFBase_Core.this.switchToFestiveMode();
                  AIFBase_Core.this.removeDialog(dialogID);
                  AIFBase_Core.this.leaveIntroScreen(true);
                  AIFBase_Core.this.PostCloseXmasDialog();
               }
            });
            ((Button)dialog.findViewById(R.id.MaybeButton)).setOnClickListener(new View.OnClickListener() {
               // Maybe records nothing, so showXMasModeDialog will ask again on the next chance.
               public void onClick(View view) {
                  AIFBase_Core.this.PlayButtonSFX();
                  AIFBase_Core.this.removeDialog(dialogID);
                  AIFBase_Core.this.leaveIntroScreen(true);
                  AIFBase_Core.this.PostCloseXmasDialog();
               }
            });
            break;
         case BASE_DIALOG_XMAS_REVERT:
            ((Button)dialog.findViewById(R.id.RevertButton)).setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  AIFBase_Core.this.PlayButtonSFX();
                  // Both revert buttons set mRevertPopupDone, so the revert question appears at
                  // most once. Revert also turns festive mode off through switchOffFestiveMode.
                  AIFBase_Core.this.mRevertPopupDone = true;
                  AIFBase_Core.this.mFestiveMode = false;
                  AIFBase_Core.this.switchOffFestiveMode();
                  AIFBase_Core.this.removeDialog(dialogID);
                  AIFBase_Core.this.PostCloseXmasDialog();
               }
            });
            ((Button)dialog.findViewById(R.id.KeepButton)).setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  AIFBase_Core.this.PlayButtonSFX();
                  AIFBase_Core.this.mRevertPopupDone = true;
                  AIFBase_Core.this.removeDialog(dialogID);
                  AIFBase_Core.this.PostCloseXmasDialog();
               }
            });
            break;
         case BASE_DIALOG_XMAS_BASIC:
            ((Button)dialog.findViewById(R.id.MaybeButton)).setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  AIFBase_Core.this.PlayButtonSFX();
                  // The basic dialog is only acknowledged here; it sets no festive mode and no
                  // do-not-ask flag.
                  AIFBase_Core.this.mFestiveMode_Basic_Done = true;
                  AIFBase_Core.this.removeDialog(dialogID);
                  AIFBase_Core.this.leaveIntroScreen(true);
               }
            });
            break;
         case BASE_DIALOG_EXPLAIN_PERMISSION:
            ((TextView)dialog.findViewById(R.id.Text)).setText(this.getPermissionExplanation(this.mPreviousPermissionIDExplained));
            ((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
               // Marking the explanation as shown means later checkPermission calls request the
               // permission directly. The request is made only if the stored permission is known
               // and still not granted.
               public void onClick(View view) {
                  AIFBase_Core.this.PlayButtonSFX();
                  AIFBase_Core.this.removeDialog(dialogID);
                  AIFBase_Core.this.mShownPermissionExplainFirstTime = true;
                  if (AIFBase_Core.this.mPreviousPermission != null && ContextCompat.checkSelfPermission(AIFBase_Core.this.mActivityContext, AIFBase_Core.this.mPreviousPermission) != PackageManager.PERMISSION_GRANTED) {
                     ActivityCompat.requestPermissions(AIFBase_Core.this.mActivityContext, new String[]{AIFBase_Core.this.mPreviousPermission}, AIFBase_Core.this.mPreviousPermissionIDExplained);
                  }

               }
            });
            break;
         case BASE_DIALOG_RESTORE_STATS_QUESTION:
            // The restore prompt adds an extra line when internal stats already exist. Both
            // answers continue startup through ShowGDPRorResumeApp after the subclass has handled
            // the choice.
            String question = this.getString(R.string.restore_stats_question);
            String extra = "";
            if (this.areThereExistingInternalStatsLogged()) {
               extra = this.getString(R.string.restore_stats_question_extra);
            }

            ((TextView)dialog.findViewById(R.id.Text)).setText(question + extra);
            ((TextView)dialog.findViewById(R.id.YesButton)).setText(R.string.store_stats_question_yes);
            ((TextView)dialog.findViewById(R.id.NoButton)).setText(R.string.no_thanks);
            ((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  AIFBase_Core.this.PlayButtonSFX();
                  AIFBase_Core.this.responseToRestoreOldStats(true);
                  AIFBase_Core.this.ShowGDPRorResumeApp();
                  AIFBase_Core.this.removeDialog(dialogID);
               }
            });
            ((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  AIFBase_Core.this.PlayButtonSFX();
                  AIFBase_Core.this.responseToRestoreOldStats(false);
                  AIFBase_Core.this.ShowGDPRorResumeApp();
                  AIFBase_Core.this.removeDialog(dialogID);
               }
            });
            break;
         case BASE_DIALOG_PERMISSION_MISSING:
            ((TextView)dialog.findViewById(R.id.Text)).setText(this.getPermissionMissingText(this.mPreviousPermission, this.mPreviousPermissionIDExplained));
            ((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
               // Continue runs the whole checkPermission flow again, which either resumes, because
               // the permission was granted meanwhile, or requests the permission or explains it
               // again.
               public void onClick(View view) {
                  AIFBase_Core.this.PlayButtonSFX();
                  AIFBase_Core.this.removeDialog(dialogID);
                  AIFBase_Core.this.checkPermission(AIFBase_Core.this.mPreviousPermission, AIFBase_Core.this.mPreviousPermissionIDExplained);
               }
            });
            break;
         case BASE_DIALOG_RATING:
            ((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  AIFBase_Core.this.PlayButtonSFX();
                  AIFBase_Core.this.openStoreURLForThisApp();
                  // Sets the counter past every threshold so that testShowRatingDialog never
                  // matches again after the user goes to the store.
                  AIFBase_Core.this.mRatingMessageCounterBase = 100000;
                  AIFBase_Core.this.removeDialog(dialogID);
               }
            });
            ((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  AIFBase_Core.this.PlayButtonSFX();
                  AIFBase_Core.this.removeDialog(dialogID);
               }
            });
            break;
         case BASE_DIALOG_STATS_LOAD_ERROR:
            ((TextView)dialog.findViewById(R.id.Text)).setText(R.string.import_error);
            ((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  AIFBase_Core.this.PlayButtonSFX();
                  AIFBase_Core.this.removeDialog(dialogID);
               }
            });
            break;
         case BASE_DIALOG_STATS_NEW_SYSTEM_EXPLAIN:
            ((TextView)dialog.findViewById(R.id.Text)).setText(R.string.new_stats_explain);
            ((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  AIFBase_Core.this.mNewStatsSystemExplainDone = true;
                  AIFBase_Core.this.PlayButtonSFX();
                  AIFBase_Core.this.removeDialog(dialogID);
               }
            });
            break;
         case BASE_DIALOG_STATS_LOAD_CONFIRM:
            ((TextView)dialog.findViewById(R.id.Text)).setText(R.string.load_confirm);
            ((TextView)dialog.findViewById(R.id.YesButton)).setText(R.string.base_import);
            ((TextView)dialog.findViewById(R.id.NoButton)).setText(R.string.base_cancel);
            ((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() {
               // Import removes the dialog first and then loads the stored stream. On failure it
               // reloads the local stats file and shows the import error.
               public void onClick(View view) {
                  AIFBase_Core.this.PlayButtonSFX();
                  AIFBase_Core.this.removeDialog(dialogID);
                  if (!AIFBase_Core.this.loadStatsFromStream(AIFBase_Core.this.mImportStream, true)) {
                     AIFBase_Core.this.loadLocalStatsFile();
                     AIFBase_Core.this.showDialog(BASE_DIALOG_STATS_LOAD_ERROR);
                  }

               }
            });
            ((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() {
               // Cancel discards the pending import without loading anything.
               public void onClick(View view) {
                  // A dialog restored after the activity is recreated has no stream to close.
                  if (AIFBase_Core.this.mImportStream != null) {
                     try {
                        AIFBase_Core.this.mImportStream.close();
                     } catch (IOException e) {
                        e.printStackTrace();
                     }
                  }
                  AIFBase_Core.this.mImportStream = null;
                  AIFBase_Core.this.PlayButtonSFX();
                  AIFBase_Core.this.removeDialog(dialogID);
               }
            });
            break;
         case BASE_DIALOG_ERROR_MESSAGE:
            ((TextView)dialog.findViewById(R.id.Text)).setText(this.mErrorText + "\n\n" + "Error: " + this.mErrorCode);
            ((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  AIFBase_Core.this.PlayButtonSFX();
                  AIFBase_Core.this.removeDialog(dialogID);
               }
            });
            break;
         case BASE_DIALOG_WRONG_FILE_TYPE:
            ((TextView)dialog.findViewById(R.id.Text)).setText(R.string.wrong_file_type);
            ((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  AIFBase_Core.this.PlayButtonSFX();
                  AIFBase_Core.this.removeDialog(dialogID);
               }
            });
            break;
         case BASE_DIALOG_NEW_NAME:
            // Indices 0 and 1 are the old names and 2 and 3 the new ones. They fill the format
            // string in the order old, old, new, new.
            String newName1 = this.Get_AppName_OldAndNew(2);
            String newName2 = this.Get_AppName_OldAndNew(3);
            String oldName1 = this.Get_AppName_OldAndNew(0);
            String oldName2 = this.Get_AppName_OldAndNew(1);
            String message = String.format(this.getString(R.string.new_names), oldName1, oldName2, newName1, newName2);
            ((TextView)dialog.findViewById(R.id.Text)).setText(message);
            ((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  // Clearing the flag, which saveSettings_Base persists, stops the popup from
                  // coming back, and resumeUI then continues startup.
                  AIFBase_Core.this.mNeedToShowNewNamePopup = false;
                  AIFBase_Core.this.PlayButtonSFX();
                  AIFBase_Core.this.removeDialog(dialogID);
                  AIFBase_Core.this.resumeUI();
               }
            });
            break;
         case BASE_DIALOG_SAMSUNG_DIALOG_BUG:
            ((TextView)dialog.findViewById(R.id.Text)).setText(R.string.samsung_bug_explain);
            ((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  // This dialog's Continue button also clears the new-name flag.
                  AIFBase_Core.this.mNeedToShowNewNamePopup = false;
                  AIFBase_Core.this.PlayButtonSFX();
                  AIFBase_Core.this.removeDialog(dialogID);
               }
            });
            break;
         case BASE_DIALOG_DEBUG_MODE:
            ((TextView)dialog.findViewById(R.id.Text)).setText("DEBUG MODE");
            ((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  AIFBase_Core.this.PlayButtonSFX();
                  AIFBase_Core.this.removeDialog(dialogID);
               }
            });
            break;
         default:
            break;
      }

      return dialog;
   }

   /**
    * Removes every pending callback and message and then drops the handler. Every posting site
    * checks for null, so later timer or popup requests are ignored.
    */
   @Override
   protected void onDestroy() {
      Log.i("AIFACTORYLOG", "ON DESTROY");
      super.onDestroy();
      if (this.mActivityHandler != null) {
         this.mActivityHandler.removeCallbacksAndMessages(null);
         this.mActivityHandler = null;
      }

   }

   @Override
   protected void onPause() {
      Log.i("AIFACTORYLOG", "ON PAUSE");
      this.mRunningForeground = false;
      super.onPause();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      if (grantResults.length > 0) {
         if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode != MY_PERMISSIONS_REQUEST_LOAD_STATS) {
               return;
            }

            this.giveWritePermissionIfReadGranted();
            if (this.checkIfExternalStatsFileExists()) {
               this.showDialog(BASE_DIALOG_RESTORE_STATS_QUESTION);
               return;
            }
         } else if (grantResults[0] != PackageManager.PERMISSION_DENIED) {
            return;
         }

         this.ShowGDPRorResumeApp();
      }

   }

   @Override
   protected void onResume() {
      Log.i("AIFACTORYLOG", "ON RESUME");
      this.mRunningForeground = true;
      super.onResume();
   }

   @Override
   protected void onStart() {
      super.onStart();
      this.mIsStopped = false;
   }

   @Override
   protected void onStop() {
      Log.i("AIFACTORYLOG", "ON STOP");
      super.onStop();
      this.mIsStopped = true;
   }

   @Override
   public boolean handleMessage(Message message) {
      switch(message.what) {
         case MESSAGE_SHOW_BASE_RATING_POPUP:
            // The rating popup uses the ReviewManager flow when its info was fetched in a
            // non-Amazon build. Otherwise it shows the custom rating dialog, whose Yes button
            // opens the store page.
            if (!this.IsAmazonVersion() && this.mReviewInfo != null && this.mReviewManager != null) {
               Log.i("ZALNOVIK", "RATERATERATE");
               this.mReviewManager.launchReviewFlow(this, this.mReviewInfo);
            } else {
               this.showDialog(BASE_DIALOG_RATING);
            }
            break;
         case MESSAGE_SHOW_NEW_NAME_POPUP:
            this.showNewNamePopup();
            break;
         case MESSAGE_UPDATE_WAIT_TEXT:
            // This check is repeated here because the message may arrive after UnlockGame; once
            // the game is unlocked nothing changes.
            if (!this.IsVersionPaid() && this.mGameLocked) {
               if (this.findViewById(this.mPleaseWait_ID) != null) {
                  Log.v("AIFACTORYLOG_INIT", "-------- MESSAGE_UPDATE_WAIT_TEXT ---------");
                  ((TextView)this.findViewById(this.mPleaseWait_ID)).setText(R.string.please_wait_long);
                  Animation animation = new ScaleAnimation(0.9F, 1.0F, 0.9F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                  animation.setDuration(600L);
                  animation.setStartTime(0L);
                  animation.setStartOffset(0L);
                  animation.setFillBefore(false);
                  animation.setFillAfter(false);
                  animation.setRepeatCount(Animation.INFINITE);
                  animation.setRepeatMode(Animation.REVERSE);
                  this.findViewById(this.mPleaseWait_ID).setAnimation(null);
                  this.findViewById(this.mPleaseWait_ID).startAnimation(animation);
               }

               if (this.mActivityHandler != null) {
                  if (this.isInDebugMode()) {
                     Log.v("AIFACTORYLOG_INIT", "-------- Sending MESSAGE_CONTINUE_NO_ADS ---------");
                  }

                  // This posts the second step of the chain, so the fallback runs 6000 ms after
                  // the longer wait text appears.
                  this.mActivityHandler.sendMessageDelayed(this.mActivityHandler.obtainMessage(MESSAGE_CONTINUE_NO_ADS), WAIT_TIME_CONTINUE_NO_ADS);
               }
            }
            break;
         case MESSAGE_CONTINUE_NO_ADS:
            if (this.isInDebugMode()) {
               Log.v("AIFACTORYLOG_INIT", "-------- MESSAGE_CONTINUE_NO_ADS ---------");
            }

            // The house-ads fallback runs only if the game is still locked and not paid when the
            // message arrives.
            if (!this.IsVersionPaid() && this.mGameLocked) {
               this.StartAppWithHouseAds();
            }
      }

      return false;
   }

   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
   }

   /**
    * Free builds only. The target package is this app's package name with its last four characters
    * removed; for example, "com.example.gamefree" gives "com.example.game".
    */
   public void openStoreURLForPaidApp() {
      if (!this.IsVersionPaid()) {
         String packageName = this.getApplicationContext().getPackageName();
         packageName = packageName.substring(0, packageName.length() - 4);
         String url = "market://details?id=" + packageName;
         if (this.IsAmazonVersion()) {
            url = "amzn://apps/android?p=" + packageName;
         }

         // The referrer's "=" and "&" are URL-encoded as %3D and %26, so the whole UTM string
         // stays one referrer parameter.
         url = url + "&referrer=utm_source%3D" + this.Get_AppName() + "%26utm_campaign%3Dprivacy";
         Intent intent = new Intent(Intent.ACTION_VIEW);
         intent.setData(Uri.parse(url));
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

         // Any failure to start the store, such as no app handling the scheme, is swallowed and
         // nothing happens.
         try {
            this.startActivity(intent);
         } catch (Exception e) {
         }

      }
   }

   /**
    * Opens this package's own store page; the Amazon scheme is used in Amazon builds.
    */
   public void openStoreURLForThisApp() {
      String packageName = this.getApplicationContext().getPackageName();
      String url = "market://details?id=" + packageName;
      if (this.IsAmazonVersion()) {
         url = "amzn://apps/android?p=" + packageName;
      }

      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      try {
         this.startActivity(intent);
      } catch (Exception e) {
      }

   }

   protected void prepareMoreGamesLayout() {
   }

   protected void processMoreGamesIconClick(int index) {
   }

   public void resumeUI() {
   }

   /**
    * Writes to the editor only, and the caller must commit or apply it. Passing null to putString
    * removes the revert keys, so they read back as null.
    */
   public void saveSettings_Base(SharedPreferences.Editor editor) {
      editor.putBoolean("mFestiveMode", this.mFestiveMode);
      editor.putBoolean("mFestiveMode_DontAsk", this.mFestiveMode_DontAsk);
      editor.putBoolean("mFestiveMode_Basic_Done", this.mFestiveMode_Basic_Done);
      editor.putBoolean("mRevertPopupDone", this.mRevertPopupDone);
      editor.putBoolean("mFestiveMode_Accepted", this.mFestiveMode_Accepted);
      editor.putBoolean("mShownPermissionExplainFirstTime", this.mShownPermissionExplainFirstTime);
      editor.putString("mPreviousPermissionExplained", this.mPreviousPermission);
      editor.putInt("mPreviousPermissionIDExplained", this.mPreviousPermissionIDExplained);
      editor.putInt("mRatingMessageCounterBase", this.mRatingMessageCounterBase);
      editor.putBoolean("mNewStatsSystemExplainDone", this.mNewStatsSystemExplainDone);
      editor.putBoolean("mNeedToShowNewNamePopup", this.mNeedToShowNewNamePopup);
      editor.putBoolean("mForceFloatingDialogsOff", this.mForceFloatingDialogsOff);
      editor.putBoolean("mForceFloatingDialogsOn", this.mForceFloatingDialogsOn);
      editor.putInt("mRevertTo1", this.mRevertTo1);
      editor.putInt("mRevertTo2", this.mRevertTo2);
      editor.putInt("mRevertTo3", this.mRevertTo3);
      editor.putInt("mRevertTo4", this.mRevertTo4);
      if (this.mRevert_CustomBackgroundPath != null) {
         editor.putString("revert_customBackground", this.mRevert_CustomBackgroundPath.toString());
      } else {
         editor.putString("revert_customBackground", null);
      }

      if (this.mRevert_CustomCardBackPath != null) {
         editor.putString("revert_customCardBack", this.mRevert_CustomCardBackPath.toString());
      } else {
         editor.putString("revert_customCardBack", null);
      }

   }

   public boolean saveStatsToStream(OutputStream stream) {
      return false;
   }

   /**
    * Sets the flag for 29 November through 2 January. It only ever sets the flag to true; for
    * example, 30 November gives true, while 3 January leaves it false.
    */
   protected void setIsChristmasPeriod() {
      Date now = new Date();
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(now);
      int month = calendar.get(Calendar.MONTH);
      int day = calendar.get(Calendar.DAY_OF_MONTH);
      // December, from 29 November, or up to 2 January
      if (month == Calendar.DECEMBER || month == Calendar.NOVEMBER && day >= 29 || month == Calendar.JANUARY && day <= 2) {
         this.isChristmasPeriod = true;
      }

   }

   @Override
   protected void showErrorDialog(String errorText, String errorCode) {
      if (this.mIsStopped) {
         return;
      }

      this.mErrorText = errorText;
      this.mErrorCode = errorCode;
      this.showDialog(BASE_DIALOG_ERROR_MESSAGE);
      this.trackerSend("Error", errorCode, null, 0);
   }

   /**
    * Checks the flag again when the delayed message arrives; if the popup is not needed, startup
    * continues through resumeUI.
    */
   public void showNewNamePopup() {
      if (this.mNeedToShowNewNamePopup) {
         this.showDialog(BASE_DIALOG_NEW_NAME);
      } else {
         this.resumeUI();
      }
   }

   /**
    * A basic request during the season shows the basic dialog once, and a full request shows the
    * full dialog until it is answered Yes or No. Outside those cases, a full request with festive
    * mode both on and accepted shows the revert dialog once, at any time of year. The return value
    * tells whether a dialog was shown.
    */
   protected boolean showXMasModeDialog(boolean basic) {
      int dialogID;
      if (this.isChristmasPeriod && !this.mFestiveMode_DontAsk && !this.mFestiveMode && basic && !this.mFestiveMode_Basic_Done) {
         dialogID = BASE_DIALOG_XMAS_BASIC;
      } else if (this.isChristmasPeriod && !this.mFestiveMode_DontAsk && !this.mFestiveMode && !basic) {
         dialogID = BASE_DIALOG_XMAS;
      } else {
         if (this.mRevertPopupDone || !this.mFestiveMode || basic || !this.mFestiveMode_Accepted) {
            return false;
         }

         dialogID = BASE_DIALOG_XMAS_REVERT;
      }

      this.showDialog(dialogID);
      return true;
   }

   /**
    * The system save picker suggests the given title. The result returns to onActivityResult as
    * SAVE_OTHER_FILE.
    */
   public void startExportFileIntent(String title) {
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("*/*");
      intent.putExtra(Intent.EXTRA_TITLE, title);
      this.startActivityForResult(intent, SAVE_OTHER_FILE);
   }

   /**
    * Suggests "<app title>.stats", so the default name passes the ".stats" check in
    * onActivityResult.
    */
   public void startExportStatsIntent() {
      String title = this.Get_AppTitle();
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("*/*");
      intent.putExtra(Intent.EXTRA_TITLE, title + STATS_FILE_EXTENSION);
      this.startActivityForResult(intent, SAVE_STATS_FILE);
   }

   /**
    * Any file type may be picked, and the subclass's importOtherFileFromStream decides whether it
    * is usable.
    */
   public void startImportFileIntent() {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("*/*");
      this.startActivityForResult(intent, LOAD_OTHER_FILE);
   }

   /**
    * The picked document returns to onActivityResult as LOAD_STATS_FILE, where the name must
    * contain ".stats".
    */
   public void startImportStatsIntent() {
      String title = this.Get_AppTitle();
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("*/*");
      intent.putExtra(Intent.EXTRA_TITLE, title + STATS_FILE_EXTENSION);
      this.startActivityForResult(intent, LOAD_STATS_FILE);
   }

   public void switchOffFestiveMode() {
   }

   public void switchToFestiveMode() {
   }

   public boolean testShowRatingDialog() {
      if (!this.mGooglePlayStoreInstalled) {
         return false;
      } else {
         // The paid thresholds are higher, so paid builds are prompted less often than free
         // builds.
         int[] thresholds = ratingMessageThresholds_Free;
         if (this.IsVersionPaid()) {
            thresholds = ratingMessageThresholds_Paid;
         }

         int multiplier = 1;
         String packageName = this.getApplicationContext().getPackageName();
         // The multiplier of 2 or 3 depends on which marker string the package name contains, and
         // other packages use 1.
         if (packageName.contains("zalnovik.rr")) {
            multiplier = 2;
         } else if (packageName.contains("zalnovik.fial")) {
            multiplier = 3;
         }

         // The counter advances once per call, but only when a store is present. A prompt fires
         // only when it lands exactly on a threshold times the multiplier. For a free
         // "zalnovik.rr" build that means the 4th, 12th, 30th ... 480th calls; for a paid
         // "zalnovik.fial" build, the 9th, 30th ... 1200th.
         ++this.mRatingMessageCounterBase;

         for(int i = 0; i < thresholds.length; ++i) {
            if (this.mRatingMessageCounterBase == thresholds[i] * multiplier) {
               if (this.mActivityHandler != null) {
                  // The prompt is posted 1000 ms later. True is returned on a threshold match even
                  // if the handler is gone and nothing is posted.
                  this.mActivityHandler.sendMessageDelayed(this.mActivityHandler.obtainMessage(MESSAGE_SHOW_BASE_RATING_POPUP), 1000L);
               }

               return true;
            }
         }
      }
      return false;
   }

   protected void trackerPageLog(String page) {
   }

   protected void trackerSend(String category, String action, String label, int value) {
   }

   /**
    * The base class always reports existing stats, so a ".stats" import goes through the confirm
    * dialog unless a subclass overrides this.
    */
   public boolean userHasExistingStats() {
      return true;
   }

   public AIFBase_Core() {
   }

   /**
    * Passes the layout id on to the superclass constructor.
    */
   public AIFBase_Core(int layout) {
      super(layout);
   }
}
