/*
 * Runs the main remote-control screen. Each button press sends the key named by the button's tag
 * through RokuSender and adds to a press count stored in shared preferences. On the free plan
 * (planType 0), that count decides when an interstitial loads and when a rating prompt appears;
 * the public waitForInterstitial and showRatingOrAd methods then wait for and show them. The
 * screen also signs the user in through the Amazon authorization library and links or unlinks the
 * account via LinkClient with an encrypted "userId|planType|email" string. It starts subscription
 * purchases through the billing service held by App, and their results return through
 * onActivityResult with request code 15075. App holds the state shared across these paths:
 * devices, account, plan type, billing flags and an operation guard taken before a buy intent.
 */
package com.zallezo.clixa.acts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.zallezo.clixa.App;
import com.zallezo.clixa.AppUtil;
import com.zallezo.clixa.R;
import com.zallezo.clixa.RokuFinder;
import com.zallezo.clixa.RokuSender;
import com.zallezo.clixa.acts.billing.BillingResult;
import com.zallezo.clixa.acts.billing.Purchase;
import com.zallezo.clixa.acts.billing.Security;
import com.zallezo.clixa.server.Crypter;
import com.zallezo.clixa.server.LinkClient;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

public class MainAct extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Set from getApplication in onCreate; the helpers below dereference it, so none of them may
	 * run before onCreate.
	 */
	public App app;
	
	/**
	 * Used both for the EULA accepted flag and for reading billing response codes out of bundles
	 * and intents.
	 */
	private AppUtil eulaPrefs = new AppUtil();
	private Menu optionsMenu = null;
	/**
	 * Orientation of the layout last inflated; onConfigurationChanged rebuilds the views only when
	 * the new orientation differs.
	 */
	private int savedOrientation;	
	/**
	 * Recorded when the buy intent is launched and later handed to the Purchase constructor in
	 * handlePurchaseActivity.
	 */
	private String pendingSku;
	/**
	 * Index-aligned with the labels in the period dialog; selectedPeriod picks the entry passed to
	 * startPurchase.
	 */
	private String[] skuIds;
	/**
	 * With the stored press count, the ad triggers on the 11th, 22nd, 33rd... press and the rating
	 * prompt on the 20th, 40th... press. Until incrementPressCount runs, pressCount is 0, so
	 * both checks pass.
	 */
	private boolean shouldShowAd() { return pressCount % 11 == 0; }
	/**
	 * Beyond the 20-press rule, this returns false for good once RATE_NO_ASK is stored as true,
	 * which the rating dialog's yes and no_ask buttons do.
	 */
	private boolean shouldShowRating() { return !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("RATE_NO_ASK", false) && (pressCount % 20 == 0); } 
	private TextView selectedRokuText;
	private Button signInButton;	
	
	private RequestContext authRequestContext;
	/**
	 * Only onAdFailedToLoad sets this, so a failed load ends the wait in waitForInterstitial just
	 * as a closed ad does.
	 */
	boolean interstitialLoaded;
	boolean interstitialClosed;
	InterstitialAd interstitialAd;
	
	/**
	 * Forwards only CONNECTIVITY_ACTION broadcasts; registered in onCreate and unregistered in
	 * onDestroy.
	 */
	BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if(intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
	            onConnectivityChanged();
	        }
	    }
	};	
 
	/**
	 * True when Wi-Fi is connected or the MOBILE_HOTSPOT setting is on; mobile data alone counts
	 * as offline unless that setting is enabled.
	 */
	private boolean isNetworkAvailable()
	{
		NetworkInfo wifiInfo = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifiConnected = wifiInfo != null && wifiInfo.isConnected();
		return isWifiConnected || PreferenceManager.getDefaultSharedPreferences(this).getBoolean("MOBILE_HOTSPOT", false);
	}

	private int pressCount = 0;
	
	/**
	 * Reloads REMOTE_COUNT before adding one, so the count survives restarts; commit writes
	 * synchronously. Example: stored 10 becomes 11, which makes shouldShowAd true.
	 */
	private void incrementPressCount()
	{
		pressCount = PreferenceManager.getDefaultSharedPreferences(this).getInt("REMOTE_COUNT", 0);
		pressCount++;
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("REMOTE_COUNT", pressCount).commit();
	}
	
	private void registerConnectivityReceiver()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		this.registerReceiver(connectivityReceiver, intentFilter);		
	}	
	
	/**
	 * Creates a fresh ad and resets both flags on every load, so a previous ad's failed or closed
	 * state cannot end the next wait.
	 */
	private void loadInterstitialAd()
	{
		interstitialLoaded = false;
		interstitialClosed = false;
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		// Only failure and close are tracked here; a successful load is detected later through
		// isLoaded in showInterstitialIfLoaded.
		interstitialAd.setAdListener(new AdListener() {				
			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				super.onAdFailedToLoad(errorCode);
				interstitialLoaded = true;
			}			
			@Override
			public void onAdClosed()
			{
				super.onAdClosed();
				interstitialClosed = true;
			}			
		});
	    AdRequest adRequest = new AdRequest.Builder().build();
	    interstitialAd.loadAd(adRequest);
	}	
	
	private void updateDevicesUi()
	{
		// optionsMenu stays null until onCreateOptionsMenu runs; item 0 is given the device-count
		// title.
		if(optionsMenu != null && optionsMenu.getItem(0) != null)
			optionsMenu.getItem(0).setTitle(getString(R.string.roku_devices_menu, app.devices.size()));
		if(app.deviceAdapter != null)
			app.deviceAdapter.notifyDataSetChanged();
	}

	/**
	 * Picks the portrait or landscape layout and looks the views up again, because setContentView
	 * discards the old ones and their text.
	 */
	private void setupLayout()
	{
		savedOrientation = getResources().getConfiguration().orientation;
		setContentView(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? R.layout.main_act_port : R.layout.main_act_land);
		selectedRokuText = findViewById(R.id.txtSelRoku);
		signInButton = findViewById(R.id.btnGH);
	}

	/**
	 * Non-cancelable, and its only button finishes the activity; it is shown whenever Play
	 * services cannot be used.
	 */
	private void showUnsupportedDialog()
	{
		new AlertDialog.Builder(this)
		.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		})
		.setMessage(R.string.dev_no_support)
		.setCancelable(false)
		.setTitle(R.string.google_play)
		.show();
	}

	private void updateSignInButton()
	{
		// A null accountEmail means signed out.
		signInButton.setText(app.accountEmail == null ? getString(R.string.sign_in_az) : getString(R.string.signed_in_az, app.accountEmail));
	}
	
	private void showInterstitialIfLoaded() {
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		}		
	}

	private void updateSelectedRokuLabel() {
		String selected = PreferenceManager.getDefaultSharedPreferences(this).getString("SEL_DEV_NAME", null);
		selectedRokuText.setText(selected == null ? getString(R.string.select_roku) : getString(R.string.selected_roku, selected));
	}

	private void showUpgradeDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.upgrade)
		.setMessage(R.string.subscription_info)
		.setPositiveButton(R.string.contnue, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{ 
				showPurchaseOptions();
			}
		})
		.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	/**
	 * Always requests the "subs" item type.
	 */
	private void startPurchase(Activity activity, String sku, int requestCode, String developerPayload)
	{
		startPurchaseOfType(activity, sku, "subs", requestCode, developerPayload);		
	}

	private void startPurchaseOfType(Activity activity, String sku, String type, int requestCode, String developerPayload)
	{
		// The checks short-circuit, so tryBeginOperation is only taken when billing and inventory
		// are ready. Every failure path below calls endOperation, while a launched intent keeps
		// the guard until handlePurchaseActivity.
		if(!isBillingReady() || !isInventoryReady() || !app.tryBeginOperation())
			return;
		try
		{
			Bundle buyIntentBundle;						
			// Billing API 3 for a new subscription, 5 to replace the current one
			if(app.currentPurchase == null)
			{
				buyIntentBundle = app.billingService.getBuyIntent(3, getApplicationContext().getPackageName(), sku, type, developerPayload);
			}
			else
			{
				buyIntentBundle = app.billingService.getBuyIntentToReplaceSkus(5, getApplicationContext().getPackageName(), new ArrayList<String>(Arrays.asList(app.currentPurchase.getSku())), sku, type, developerPayload);
			}
			int response = eulaPrefs.getResponseCode(buyIntentBundle);
			// A response of 0 means a buy intent is available; any other code is reported straight
			// away.
			if(response != 0)
			{
				app.endOperation();
				handlePurchaseResult(new BillingResult(response, null), null);
			}
			else
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				pendingSku = type;
				// The result comes back through onActivityResult with this requestCode.
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			}
		}
		catch (IntentSender.SendIntentException e)
		{
			app.endOperation();
			// Local negative codes mark failures before any response: -1004 when the intent cannot
			// be sent, -1001 when the service call throws.
			handlePurchaseResult(new BillingResult(-1004, null), null);
		}
		catch (RemoteException e)
		{
			app.endOperation();
			handlePurchaseResult(new BillingResult(-1001, null), null);
		}
	}
	
	/**
	 * Only a successful clixa_monthly purchase shows the purch_no_ads toast; every outcome,
	 * success or failure, then calls app.refreshIfReady.
	 */
	private void handlePurchaseResult(BillingResult result, Purchase purchase)
	{
		if(result.isSuccess() && purchase != null && purchase.getSku().equals("clixa_monthly"))
		{
			Toast.makeText(this, R.string.purch_no_ads, Toast.LENGTH_LONG).show();
		}
	
		app.refreshIfReady();
	}

	/**
	 * Always returns true. The checks run in order: null data gives -1002; a non-OK result or
	 * nonzero response gives its code; missing purchase data or signature gives -1008; a failed
	 * signature check gives -1003 with the parsed purchase; a JSON parse failure gives -1002;
	 * otherwise the result is 0.
	 */
	private boolean handlePurchaseActivity(int resultCode, Intent data)
	{
		if(!isBillingReady() || !isInventoryReady()) 
			return true;
		app.endOperation();
		BillingResult result;
		if(data == null)
		{
			handlePurchaseResult(new BillingResult(-1002, null), null);
			return true;
		}
		int responseCode = eulaPrefs.getResponseCode(data);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if(resultCode != Activity.RESULT_OK || responseCode != 0)
		{				
			// Examples: RESULT_OK with responseCode 1 gives BillingResult(1), RESULT_CANCELED
			// gives -1005, and any other result code gives -1006.
			result = resultCode == Activity.RESULT_OK ? new BillingResult(responseCode, null) : resultCode == Activity.RESULT_CANCELED ? new BillingResult(-1005, null) : new BillingResult(-1006, null);
			handlePurchaseResult(result, null);
			return true;
		}
		if(purchaseData == null || dataSignature == null)
		{
			handlePurchaseResult(new BillingResult(-1008, null), null);
			return true;
		}
		Purchase purchase;
		try
		{
			purchase = new Purchase(pendingSku, purchaseData, dataSignature);
			// Checks the purchase data against app.signatureKey; the Purchase is parsed first so a
			// rejected one can still be reported.
			boolean verified = Security.verifyPurchase(app.signatureKey, purchaseData, dataSignature);
			if(!verified)
			{
				handlePurchaseResult(new BillingResult(-1003, null), purchase);
				return true;
			}
		}
		catch (JSONException e)
		{
			handlePurchaseResult(new BillingResult(-1002, null), null);
			return true;
		}			
		handlePurchaseResult(new BillingResult(0, null), purchase);
		return true;
	}
	
	/**
	 * Reset to 0 each time the period dialog opens, matching its preselected item.
	 */
	private int selectedPeriod = 0;

	/**
	 * The yes and no_ask buttons both store RATE_NO_ASK; the no button stores nothing, so the
	 * prompt comes back on the next multiple of 20 presses.
	 */
	private void showRatingDialog()
	{
		new AlertDialog.Builder(this)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				PreferenceManager.getDefaultSharedPreferences(MainAct.this).edit().putBoolean("RATE_NO_ASK", true).commit();
				try
				{
					// Opens the store listing; if no app can handle the market URI, the exception
					// is caught and no_app is shown.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zallezo.clixa"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
					startActivity(intent);
				} 
				catch (Exception e)
				{
					Toast.makeText(MainAct.this, R.string.no_app, Toast.LENGTH_SHORT).show();
				}
			}
		})
		.setNeutralButton(R.string.no_ask, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				PreferenceManager.getDefaultSharedPreferences(MainAct.this).edit().putBoolean("RATE_NO_ASK", true).commit();
			}
		})
		.setNegativeButton(R.string.no, null)
		.setTitle(R.string.rating_title)
		.setMessage(R.string.rating_msg)
		.show();				
	}
	
	/**
	 * A user without a subscription sees both periods; a subscriber sees only the other one.
	 * Example: a clixa_monthly holder gets the single option clixa_yearly, which leads to a
	 * replace-SKU buy intent.
	 */
	private void showPurchaseOptions()
	{
		selectedPeriod = 0;
		CharSequence[] periods;
		if(app.currentPurchase == null)
		{
			periods = new CharSequence[] { getString(R.string.monthly_fp), getString(R.string.annual_fp) };
			skuIds = new String[] { "clixa_monthly", "clixa_yearly" };
		}
		else
		{
			boolean isMon = "clixa_monthly".equals(app.currentPurchase.getSku());
			periods = new CharSequence[] { isMon ? getString(R.string.annual_fp) : getString(R.string.monthly_fp) };
			skuIds = new String[] { isMon ? "clixa_yearly" : "clixa_monthly" };
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_period)
		.setSingleChoiceItems(periods, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int newId) { selectedPeriod = newId; }
		})		
		.setPositiveButton(R.string.contnue, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				// Request code 15075 is the one onActivityResult routes to handlePurchaseActivity.
				startPurchase(MainAct.this, skuIds[selectedPeriod], 15075, AppUtil.getXor3Text());
			}
		})
		.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	/**
	 * Runs on every onResume until accepted. The dialog cannot be cancelled, so the user must
	 * choose, and declining stores false and finishes the activity.
	 */
	private void showEulaIfNeeded()
	{
		if(!eulaPrefs.isEulaAccepted(this))
		{
			View eulaLayout = LayoutInflater.from(this).inflate(R.layout.eula_dlg, null);
			TextView eula = eulaLayout.findViewById(R.id.txtEula);
			eula.setText(Html.fromHtml(getString(R.string.eula_text)));
			eula.setMovementMethod(LinkMovementMethod.getInstance());
			new AlertDialog.Builder(this)
			.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					eulaPrefs.setEulaAccepted(MainAct.this, true);
				}
			})
			.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					eulaPrefs.setEulaAccepted(MainAct.this, false);
					finish();
				}
			})
			.setView(eulaLayout)
			.setCancelable(false)
			.setTitle(getString(R.string.eula_title))
			.show();
		}
	}
	
	/**
	 * Shows the no_bill toast when billing is disabled, so callers can just return.
	 */
	private boolean isBillingReady()
	{
		if(app.billingDisabled)
		{
			Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
		}
		return !app.billingDisabled;
	}	
	
	/**
	 * Returns false when Play services are unusable. A resolvable error shows the Play dialog with
	 * request code 1001; cancelling it, or a non-OK result in onActivityResult, leads to
	 * showUnsupportedDialog.
	 */
	private boolean checkPlayServices()
	{
		boolean res = true;
		try
		{
			GoogleApiAvailability playServices = GoogleApiAvailability.getInstance();
			int result = playServices.isGooglePlayServicesAvailable(this);
			if(result != ConnectionResult.SUCCESS)
			{
				res = false;
				if(playServices.isUserResolvableError(result))
					playServices.getErrorDialog(this, result, 1001, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showUnsupportedDialog();
						}}).show();
				else
					showUnsupportedDialog();
			}
		}
		catch(Exception e)
		{
			res = false;
			showUnsupportedDialog();
		}
		return res;
	}
	
	/**
	 * Same toast-and-return pattern as isBillingReady, driven by app.billingReady.
	 */
	private boolean isInventoryReady()
	{
		if(!app.billingReady)
		{
			Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
		}
		return app.billingReady;
	}	
	
	/**
	 * Click handler for the remote buttons, where each view's tag names the key to send. On a paid
	 * plan any pending ad is dropped; on the free plan a new ad loads on every 11th press.
	 */
	public void controlRoku(View view) 
	{
		incrementPressCount();
		if(app.planType != 0)
			interstitialAd = null;
		else if(shouldShowAd())
			loadInterstitialAd();
		warnIfOffline();
		RokuSender sender = new RokuSender(MainAct.this, true);
		sender.sendKey(view.getTag().toString());
	}

	public void warnIfOffline()
	{
		if(!isNetworkAvailable()) 
			Toast.makeText(MainAct.this, R.string.no_access, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Sleeps the calling thread, so it only waits when the free plan is active and no rating
	 * prompt is due.
	 */
	public void waitForInterstitial()
	{
		try
		{
			// Free plan: wait up to 10 seconds for the interstitial to finish loading
			if(app.planType == 0 && !shouldShowRating()) 
			{
				// Stops at 20 rounds of 500 ms, or earlier once the ad is closed, has failed to
				// load, or is null.
				for(int i = 0; interstitialAd != null && !interstitialClosed && !interstitialLoaded && i < 20; i++)
					Thread.sleep(500);
			}
		}
		catch (Exception e)
		{
			Log.e("QR_ALEXA", "MainAct.checkInterAd", e);
		}
	}	
	
	/**
	 * Window flags are changed on the UI thread, so the preference check and flag change are
	 * posted there.
	 */
	public void applyKeepScreenOn()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(PreferenceManager.getDefaultSharedPreferences(MainAct.this).getBoolean("PHONE_SCREEN_ON", false))
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	/**
	 * The rating prompt takes priority; on the free plan the ad is shown only if it has finished
	 * loading.
	 */
	public void showRatingOrAd()
	{
		if(shouldShowRating()) 
			showRatingDialog();
		else if(app.planType == 0) 
			showInterstitialIfLoaded();
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			// Guarded because unregistering a receiver that is not registered throws.
			unregisterReceiver(connectivityReceiver);
		}
		catch(Exception e)
		{
			Log.e("QR_ALEXA", "MainAct.onDestroy", e);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 15075 is the purchase flow and 1001 is the Play services resolution dialog; other codes
		// go to the superclass.
		if(requestCode == 15075)
			handlePurchaseActivity(resultCode, data);
		else if(requestCode == 1001)
		{
			if(resultCode != Activity.RESULT_OK)
				showUnsupportedDialog();
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Only an orientation change swaps layouts; the label and button text are refilled because
		// the new views start blank.
		if(savedOrientation != newConfig.orientation)
		{
			setupLayout();
			updateSelectedRokuLabel();
			updateSignInButton();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) 
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app = ((App)getApplication());
		// The authorize listener is registered before any request can be made; failure and cancel
		// callbacks post their toasts to the UI thread.
		authRequestContext = RequestContext.create(this);
		authRequestContext.registerListener(new AuthorizeListener() {
			
			@Override
			public void onSuccess(AuthorizeResult result)
			{
				// A successful authorization continues to fetchUserProfile, which saves the
				// account and links it.
				fetchUserProfile();
			}
			
			@Override
			public void onError(AuthError error)
			{
				runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						Toast.makeText(MainAct.this, R.string.signin_failed, Toast.LENGTH_SHORT).show();
					}
				});
			}
			
			@Override
			public void onCancel(AuthCancellation cancellation)
			{
				runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						Toast.makeText(MainAct.this, R.string.signin_canceled, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		// The views must exist before refreshing, since later UI updates use selectedRokuText and
		// signInButton.
		setupLayout();
		app.refreshIfReady();
		registerConnectivityReceiver();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		// Kept so updateDevicesUi can put the device count in the first item's title.
		optionsMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.mnuDevices:
			{
				Intent intent = new Intent(this, DeviceAct.class);
				startActivity(intent);
				return true;
			}
			case R.id.mnuChannels:
			{
				Intent intent = new Intent(this, ChannelAct.class);
				startActivity(intent);
				return true;
			}
			case R.id.mnuUpgrade:
			{
				showUpgradeDialog();
				return true;
			}
			case R.id.mnuSettings:
			{
				Intent intent = new Intent(this, SettingsAct.class);
				startActivity(intent);
				return true;
			}
			case R.id.mnuHelp:
			{
				Intent intent = new Intent(this, HelpAct.class);
				startActivity(intent);
				return true;
			}
			case R.id.mnuExit:
			{
				finish();
				return true;
			}
			default: return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Refreshes the device count just before the menu appears.
		updateDevicesUi();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Lets the request context deliver authorization results that arrived while the activity
		// was paused.
		authRequestContext.onResume();
		showEulaIfNeeded();
		checkPlayServices();
		warnIfOffline();
		applyKeepScreenOn();
		updateSelectedRokuLabel();
		updateSignInButton();
	}

	public void openDevices(View targetBtn)
	{
		startActivity(new Intent(this, DeviceAct.class));		
	}	

	/**
	 * On failure the saved account is cleared and the button returns to the sign-in text.
	 */
	public void onSignInResult(boolean success)
	{
		Toast.makeText(this, getString(success ? R.string.signin_success : R.string.signin_failed), Toast.LENGTH_SHORT).show();
		if(!success) { app.saveAccount(null, null); updateSignInButton(); }
	}

	/**
	 * Unlike onSignInResult, the account is cleared only on success.
	 */
	public void onSignOutResult(boolean success)
	{
		Toast.makeText(this, getString(success ? R.string.signout_success : R.string.signout_failed), Toast.LENGTH_SHORT).show();
		if(success) { app.saveAccount(null, null); updateSignInButton(); }
	}

	private void clearDevices()
	{
		warnIfOffline();
		app.devices.clear();
		updateDevicesUi();
	}
	
	/**
	 * Online means reload devices in the background; offline means clear the list and refresh the
	 * count.
	 */
	private void onConnectivityChanged()
	{
		if(isNetworkAvailable())
		{
			new DevicesLoadTask().execute();
		}
		else
			clearDevices();
	}

	/**
	 * Signed out starts authorization with the profile scope. Signed in asks for confirmation,
	 * signs out, and on success unlinks with the same encrypted string format used when linking.
	 */
	public void signInGH(View targetBtn)
	{
		if(app.accountEmail == null)
		{
			AuthorizeRequest request = new AuthorizeRequest.Builder(authRequestContext)
			.addScope(ProfileScope.profile())
			.build();
			AuthorizationManager.authorize(request);
		}
		else
		{
			new AlertDialog.Builder(this)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					AuthorizationManager.signOut(getApplicationContext(), new Listener<Void, AuthError>() {
						@Override
						public void onError(AuthError ae)
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Toast.makeText(MainAct.this, getString(R.string.signout_failed), Toast.LENGTH_SHORT).show();
								}
							});
							Log.e("QR_ALEXA", "Error clearing authorization state.", ae);
						}

						@Override
						public void onSuccess(Void v)
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									(new LinkClient()).unlink(MainAct.this, Crypter.encrypt(app.accountUserId + "|" + app.planType + "|" + app.accountEmail));									
								}
							});
						}
					});
				}
			})
			.setNegativeButton(R.string.no, null)
			.setTitle(R.string.sign_out_title)
			.setMessage(getString(R.string.sign_out_msg, app.accountEmail))
			.show();
		}
	}

	/**
	 * The account is saved before the link string is built, because that string reads
	 * app.accountUserId and app.accountEmail.
	 */
	private void fetchUserProfile()
	{
		User.fetch(this, new Listener<User, AuthError>() {
			public void onSuccess(final User user)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						app.saveAccount(user.getUserEmail(), user.getUserId());
						updateSignInButton();
						(new LinkClient()).link(MainAct.this, Crypter.encrypt(app.accountUserId + "|" + app.planType + "|" + app.accountEmail));
					}
				});
			}

			@Override
			public void onError(AuthError ae)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(MainAct.this, R.string.signin_failed, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
	
	/**
	 * Runs device discovery off the UI thread, then toasts the number found and refreshes the menu
	 * title and adapter.
	 */
	private class DevicesLoadTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPostExecute(Void result)
		{
			Toast.makeText(MainAct.this, 
					getResources().getString(R.string.roku_devices_toast, app.devices.size()), Toast.LENGTH_SHORT).show();
			updateDevicesUi();
		}

		@Override
		protected Void doInBackground(Void... result)
		{
			(new RokuFinder()).updateDevices(app);
			return null;
		}
	}	
}
