/*
 * Provides a paid-edition activity base on top of AIFBase_Core. Ad and interstitial hooks are
 * stubbed to inert defaults, and subclasses supply app data such as font, dialog styling, salt and
 * public key through abstract methods. On creation it may build a licence checker from the salt,
 * package name and device id and register MyLicenseCheckerCallback, whose denial path finishes the
 * activity. createPrivacyLink adds a version label and privacy link whose long press shows the
 * privacy-and-ads dialog; onCreateDialog_Base builds that dialog only when the core class returns
 * none for the id. The dialog's added choices flip the floating-dialog flags that
 * getUsingNonFloatingDialogs reads.
 */
package uk.co.zalnovik.aifbase;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import c.a.a.d.a.d_2;
import c.a.a.d.a.k;

import uk.co.zalnovik.aifbase_core.AIFBase_Core;
import uk.co.zalnovik.aifbase_paid.R;

public abstract class AIFBase extends AIFBase_Core implements Handler.Callback
{

    private static final String CONFIG_URL = "https://www.gamestudio.example/nethost/network.txt";

    /**
     * Constant true, returned by IsVersionPaid, so every subclass reports the paid edition unless
     * it overrides that method.
     */
    protected static final boolean VERSION_PAID = true;

    /**
     * Dialog id shown by the privacy link's long-press listener and matched in
     * onCreateDialog_Base; the core class is asked first for every id, so a clash there would hide
     * this dialog.
     */
    protected static final int BASE_DIALOG_PRIVACY_AND_ADS_LINK = 709;

    /**
     * Stays null unless the licence branch of onCreate runs, which is why onDestroy tests it
     * before use.
     */
    private c.a.a.d.a.c_2 mChecker;

    /**
     * Set only in the licence branch of onCreate, alongside mChecker.
     */
    private d_2 mLicenseCheckerCallback;

	protected boolean mGameLocked		= false;

    // set when we have a full screen add (popup ad) that is currently showing
	public boolean	mFullScreenAdShowing = false;

	protected int mAdHeight				= 0;

	public AIFBase()
	{
	}

	/**
	 * Forwards the layout id to the core constructor.
	 */
	public AIFBase(int pLayoutId)
	{
		super(pLayoutId);
	}

	/**
	 * Consulted once in onCreate, and only on non-Amazon builds; returning false skips building
	 * the checker, so mChecker stays null.
	 */
	public abstract boolean NeedsLicenceCheck();
	
	///////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Return whether this is a paid version of the application
	 */
	@Override
	public boolean IsVersionPaid()
	{
		return VERSION_PAID;
	}

    /**
	 * Override to return true if this version of the app is an Amazon Underground version
	 */
	@Override
	public boolean IsAmazonUnderground()
	{
		// Fixed false here; onCreate gates the licence check on IsAmazonVersion, a separate
		// method.
		return false;
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	
	public ViewGroup GetBaseLayoutForAdWarning()
	{
		// overiding class for Android should return an appropriate view so the Ad warning can be added to it
        return null;
	}

    ///////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Can be overriden to setup an SDKs Banner Ad system - default does nothing
	 * @param layout	The layout on which adds to be added 
	 * @param completedInit	If true, then we have already done the full init of the game
	 */
	protected void SetupBannerAd(ViewGroup layout,boolean completedInit)
	{
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Override in instantiated class to report whether banner ads are ready
	 * @return	True if banner ads are ready (false by default)
	 */
	protected boolean	BannerAdsReady()
	{
		// With false here and SetupBannerAd empty, this class shows no banner ads; a subclass
		// adding banners overrides both.
		return	false;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Not used in this paid version
	 */
	public void	ShowPopupAd(boolean fromMenu, boolean forceWarning, boolean warningDisplayed)
	{
		
	}

	///////////////////////////////////////////////////////////////////////////////////////////

    protected boolean isInterstitialReadyToShow()
    {
        // Interstitials are stubbed in this paid base: never ready, no identifier, and
        // attemptShowInterstitial does nothing.
        return false;
    }

    protected String getInterstitial()
    {
        return null;
    }

    protected void attemptShowInterstitial(boolean pQuitPressed, boolean pStoredCat1Exists, boolean pStoredCat2Exists, int pTimerSeconds)
    {

    }

    public boolean useAppLovin()
    {
        return true;
    }

    public boolean		getUsingNonFloatingDialogs()
    {
        // True exactly when mForceFloatingDialogsOff is set, which the second choice added by
        // addFloatingDialogChoices does and the first clears.
        if (mForceFloatingDialogsOff)
        {
            return true;
        }

        return false;
    }

    public boolean shouldAppPromotePaidVersion()
    {
        return true;
    }

    public void setTimeOfLastInterstitial(long newTime)
    {

    }

    public long getTimeOfLastInterstitial()
    {
        // Always 0 because setTimeOfLastInterstitial discards its argument; no interstitial timing
        // is kept here.
        return 0L;
    }

    public int getGameSpecificHardcodedPushes(String gameName)
    {
        return 0;
    }

    // Text shown in the rate-me dialog
    @Override
    protected abstract String getRateMeText();

    ///////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Public key used for the licence check of the paid version
     */
	@Override
	protected abstract String Get_PublicKey_PaidVersion();
		
	///////////////////////////////////////////////////////////////////////////////////////////
	

    protected int GetMoreGamesFrequency()
	{
		return 1000;
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Return true if we want to use data.
	 */
	protected boolean GetOkToUseData()
	{
		// Paid defaults: data use allowed, no paid-version link and no ad-block stop, each
		// overridable per game.
		return true;	
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Return true if we want to show a paid version link
	 */
	protected boolean GetShowPaidLink()
	{
		return false;
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Return true if we want to stop ad blocking
	 */
	protected boolean GetStopAdBlocking()
	{
		return false;
	}

    protected boolean GetAIFNETDownloadedThisSession()
    {
            return false;
    }

	///////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Called after the festive dialog has been closed. Does nothing by default.
	 */
	@Override
	public void PostCloseXmasDialog()
	{
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
		

    @Override
    public Handler GetActivityHandler()
    {
		// Returns the handler field inherited from the core class rather than creating one.
		return mActivityHandler;
	}


    @Override
    public Activity GetMainActivityContext()
    {
    	return mActivityContext;
    }

	///////////////////////////////////////////////////////////////////////////////////////////

    /**
	 * By default does nothing. Should be overiden in drived classes if we implement a banner ad function as it needs to remove the ad view 
	 * from a layout 
	 * @param completedInit	If true, then we have already done the full init of the game
     */
    protected void killAdViews(boolean completedInit)
	{

	}

	///////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public abstract boolean Get_ScreenTransitions();

	///////////////////////////////////////////////////////////////////////////////////////////
	
	// Override if you want to do something else when an activity leaves its intro screen
	@Override
    public void leaveIntroScreen(boolean pClosingEarly)
	{
		
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	
	protected	void AfterIntroScreenExit()
	{
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////

    protected void createPrivacyLink_Button(ViewGroup root,TextView exampleText,boolean addAdSpacer,boolean groupHasFrameLayout,boolean forClassicUI,int baseline)
    {}

    @Override
    protected void createPrivacyLink(ViewGroup root,TextView exampleText,boolean addAdSpacer,boolean groupHasFrameLayout, boolean popUpWindow)
	{
		// Add a link to the privacy policy if needed
		float	size = exampleText.getTextSize();
		// Also enlarges the caller's example view, since the next line writes the new size back to
		// it; calling this twice on the same view compounds the factor, e.g. 20 px becomes 24 px,
		// then 28.8 px.
		size *= 1.2f;	// Make text bigger than example
		exampleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);	// set by pixel to use the size working with
		int	textColour = exampleText.getCurrentTextColor();

        final float scale = getResources().getDisplayMetrics().density;
		
		// Converts 5 dp to pixels, rounded to nearest: density 2.0 gives (int)10.5 = 10 px,
		// density 1.5 gives 8 px.
		int spacing	= (int) (5.0f * scale + 0.5f);
		
		LinearLayout.LayoutParams params = null;
		FrameLayout.LayoutParams params1 = null;
		
		ViewGroup.LayoutParams groupParams = null;
		// The params class must match the root, because the container is added to root with them;
		// FrameLayout params for a frame root, LinearLayout params otherwise, both anchored
		// bottom-right.
		if	(groupHasFrameLayout == true)
		{
				// Root is FrameLayout
				groupParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				params1 = (FrameLayout.LayoutParams)groupParams;
				params1.gravity	 = Gravity.BOTTOM | Gravity.RIGHT;
				groupParams	= params1;
		}
		else
		{

				// Root is LinearLayout
				groupParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				params = (LinearLayout.LayoutParams)groupParams;
				params.gravity	 = Gravity.BOTTOM | Gravity.RIGHT;
				groupParams	= params;
		}
	
		// Horizontal row holding the version label then the privacy link, so the link sits to the
		// right of the version.
		LinearLayout container = new LinearLayout(this);
		container.setLayoutParams(groupParams);
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        // version text, added before the privacy policy link
        final TextView versionText	= new TextView(this);

		LinearLayout.LayoutParams params2	= new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		versionText.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		versionText.setClickable(true);
		versionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		versionText.setTextColor(textColour);
		versionText.setLayoutParams(params2);
		if	(addAdSpacer == true)
		{
			// The version label gets twice the link's right padding to keep the two apart; with
			// the ad spacer its bottom padding is a full spacing, e.g. 10 px at density 2.0,
			// otherwise spacing/3, i.e. 3 px.
			versionText.setPadding(0,0,2 * spacing,spacing);
		}
		else
		{
			versionText.setPadding(0,0,2 * spacing,spacing/3);
		}		

        String versionString = "";

        // The engine version appears only in the popup window and only when known, giving "v
        // <name> (<engine>)"; otherwise just "v <name>".
        if (popUpWindow && mEngineVersion != null)
        {
            versionString = "v " + mVersionName + " (" + mEngineVersion + ")";
        }
        else
        {
            versionString = "v " + mVersionName;
        }

		versionText.setText(versionString);
		container.addView(versionText);
		
		final TextView privacyLinkText	= new TextView(this);

		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params3.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		privacyLinkText.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		privacyLinkText.setClickable(true);
		privacyLinkText.setLongClickable(true);
		// A tap opens the privacy policy page and a long press opens the privacy-and-ads dialog;
		// both listeners are fields declared below this method.
		privacyLinkText.setOnClickListener(mClickListenerPrivacy);
		privacyLinkText.setOnLongClickListener(mLongClickListenerPrivacy);
		privacyLinkText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		privacyLinkText.setTextColor(textColour);
		privacyLinkText.setLayoutParams(params3);
		if	(addAdSpacer == true)
		{	
			privacyLinkText.setPadding(0,0,spacing,spacing);
		}
		else
		{
			privacyLinkText.setPadding(0,0,spacing,spacing/3);
		}		
		privacyLinkText.setText(R.string.privacy_policy);
		
		container.addView(privacyLinkText);
				
			root.addView(container);
		
	}	
	
    ///////////////////////////////////////////////////////////////////////////////////////////

    private final View.OnClickListener mClickListenerPrivacy = new View.OnClickListener()
    {
        @Override
        public void onClick(View pV)
        {
            // Uses an ACTION_VIEW intent so the system picks an app to show the policy page.
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.gamestudio.example/privacy_policy.htm")));
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////

    // press and hold the privacy policy link to open the privacy and ads dialog
    private final View.OnLongClickListener mLongClickListenerPrivacy = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View pV)
        {
            // Returning true consumes the long press, so the tap listener does not also fire.
            showDialog(BASE_DIALOG_PRIVACY_AND_ADS_LINK);
            return true;
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////

    public abstract boolean			DoPrivacyPolicy();

	///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Called after connecting to AIFNET. Default - do nothing
	 */
	public void		runAfterAIFNETConnect()
	{
		
	}
	
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected Dialog onCreateDialog_Base(int pId)
    {
        // The core class is asked first; any dialog it returns is used unchanged, so this class
        // attaches no listeners to it.
        Dialog dialog = super.onCreateDialog_Base(pId);

        if (dialog != null)
        {
            return dialog;
        }

        if (pId == BASE_DIALOG_PRIVACY_AND_ADS_LINK)
        {
            dialog = new Dialog(this, GetDialogStyle());
            dialog.setContentView(R.layout.dialog_privacy_and_ads_link);
            // Not cancelable, so the user leaves through the continue button or one of the
            // floating-dialog choices, each of which calls removeDialog.
            dialog.setCancelable(false);

            LinearLayout root = (LinearLayout) dialog.findViewById(R.id.RootView);
            root.setBackgroundResource(GetDialogBackground());

            // set up the font
            if (GetFont() != null)
            {
                // ContinueButton is cast to TextView here and to Button below; both casts hold
                // because Button extends TextView.
                TextView start = (TextView) dialog.findViewById(R.id.ContinueButton);

                start.setTypeface(GetFont(), Typeface.BOLD);
            }

            TextView tempText = (TextView) dialog.findViewById(R.id.Text1);

            // Text1's size is passed so the added choices match the dialog's body text.
            addFloatingDialogChoices(tempText.getTextSize(), root, BASE_DIALOG_PRIVACY_AND_ADS_LINK);
        }

        if (dialog != null)
        {
            // removeDialog drops the managed instance, so the next showDialog for this id runs
            // creation again and builds a fresh dialog.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface pDialog)
                {
                    removeDialog(pId);
                }
            });           

            // For any other id dialog is still null here, so this block is skipped and null is
            // returned.
            switch(pId)
            {
                case BASE_DIALOG_PRIVACY_AND_ADS_LINK:
                    {
                        Button dismissButton = (Button)dialog.findViewById(R.id.ContinueButton);
                        dismissButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View pV)
                            {
                                PlayButtonSFX();
                                removeDialog(pId);
                            }
                        });
                        break;
                    }
            }
        }

        return dialog;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    protected void onPrepareDialog_Base(int pId, Dialog pDialog)
    {

    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    private void addFloatingDialogChoices(float pTextSize, LinearLayout pParent, final int pDialogId)
    {
        // Appends two tappable labels and a spacer to the dialog root, in that order, below its
        // existing content.
        TextView buttonUseOS = new TextView(this);

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params1.gravity = Gravity.CENTER;
        buttonUseOS.setGravity(Gravity.CENTER);
        buttonUseOS.setClickable(true);
        buttonUseOS.setTextSize(TypedValue.COMPLEX_UNIT_PX, pTextSize);
        buttonUseOS.setTextColor(Color.BLACK);
        buttonUseOS.setLayoutParams(params1);
        // The cast applies before the division: 30.6 px text gives (int)30.6 = 30, then 15 px
        // padding.
        int spacing = (int)pTextSize/2;
        buttonUseOS.setPadding(0,spacing,0,spacing);
        buttonUseOS.setText(R.string.force_floating_dialog_on);

        buttonUseOS.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View pV)
            {
                PlayButtonSFX();

                // The two choices always set the force flags as opposites;
                // getUsingNonFloatingDialogs reads only the off flag.
                mForceFloatingDialogsOff = false;
                mForceFloatingDialogsOn = true;

                // Closes the dialog by the id passed in, the same way the continue button closes
                // it.
                removeDialog(pDialogId);
            }
        });

        pParent.addView(buttonUseOS);

        buttonUseOS = new TextView(this);

        params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params1.gravity = Gravity.CENTER;
        buttonUseOS.setGravity(Gravity.CENTER);
        buttonUseOS.setClickable(true);
        buttonUseOS.setTextSize(TypedValue.COMPLEX_UNIT_PX, pTextSize);
        buttonUseOS.setTextColor(Color.BLACK);
        buttonUseOS.setLayoutParams(params1);
        // Bottom padding only, since the first label's bottom padding already separates the two
        // labels.
        buttonUseOS.setPadding(0,0,0,spacing);
        buttonUseOS.setText(R.string.force_floating_dialog_off);

        buttonUseOS.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View pV)
            {
                PlayButtonSFX();

                mForceFloatingDialogsOff = true;
                mForceFloatingDialogsOn = false;

                removeDialog(pDialogId);
            }
        });

        pParent.addView(buttonUseOS);

        float spacerSize = 80;
        // 80 dp in pixels, e.g. 160 px at density 2.0, leaving a blank square under the choices.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,spacerSize, this.getResources().getDisplayMetrics());

        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(size,size);
        params2.gravity = Gravity.CENTER;

        FrameLayout spacer = new FrameLayout(this);
        spacer.setLayoutParams(params2);

        pParent.addView(spacer);
    }

    /////////////////////////////////////////////////////////////////////////

    @Override
    public void switchToFestiveMode()
    {
    }

    /////////////////////////////////////////////////////////////////////////

    @Override
    public void switchOffFestiveMode()
    {
    }

    /////////////////////////////////////////////////////////////////////////

    public abstract void SaveAppSettings();

    /////////////////////////////////////////////////////////////////////////

    @Override
    public abstract View.OnClickListener getOnClickListener();

    @Override
    public int GetDialogImageXmas_Settings()
    {
        // Zero for both festive images, settings and main dialog alike.
        return 0;
    }

    @Override
    public int GetDialogImageXmas()
    {
        return 0;
    }

    @Override
    public abstract void ShowActionBar(boolean pFull);

    @Override
    public abstract void HideActionBar(boolean pFullScreen);

    @Override
    public abstract void PlayButtonSFX();

    @Override
    public abstract Typeface GetFont();

    @Override
    public abstract int GetDialogBackground();

    @Override
    public int GetDialogBackgroundXmas()
    {
        // The festive background falls back to the normal dialog background.
        return GetDialogBackground();
    }

    @Override
    public abstract long GetPKID();

    @Override
    public abstract String Get_AppName();

    @Override
    public abstract int GetDialogStyle();

    @Override
    protected abstract byte[] Get_Salt();

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Core creation runs before any licence work.
        super.onCreate(savedInstanceState);

        // Licence work is skipped on Amazon builds and when NeedsLicenceCheck returns false; in
        // both cases mChecker stays null.
        if (IsAmazonVersion() == false)
        {
            if (NeedsLicenceCheck() == true)
            {
                // The device id, the salt from Get_Salt and the package name are the three values
                // passed to the innermost constructor, whose result is wrapped and given to the
                // checker with the paid public key.
                String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		
		/*
		 * Construct the licence checker with a policy.
		 */
                mChecker = new c.a.a.d.a.c_2(this, new k(this, new c.a.a.d.a.a(Get_Salt(),getPackageName(), deviceId)), Get_PublicKey_PaidVersion());

                mChecker.f(mLicenseCheckerCallback);
            }
        }
    }

    /**
     * Only dontAllow acts: allow and applicationError are empty, so an application error leaves
     * the app running just as a pass does.
     */
    private class MyLicenseCheckerCallback implements d_2
    {
        @Override
        public void allow(int policyReason)
        {


        }

        @Override
        public void dontAllow(int policyReason)
        {
            // 291 means retry, so only a real denial closes the app
            if	(policyReason != 291)
            {
                // Called with the activity context before finish closes the activity.
                mChecker.i(mActivityContext);

                finish();
            }
        }

        @Override
        public void applicationError(int errorCode)
        {
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDestroy()
    {
        // Core teardown runs first; the checker call follows only if onCreate built one.
        super.onDestroy();

        if (mChecker != null)
        {
            // release the licence checker to prevent leaks
            mChecker.n();
        }
    }
}
