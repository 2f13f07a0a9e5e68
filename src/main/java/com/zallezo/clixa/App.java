/*
 * Application object holding process-wide state shared by the screens: discovered devices, voice
 * phrase tables, channel name maps and the subscription plan. On create it restores the saved
 * account, binds the in-app billing service and, once setup succeeds, loads owned subscriptions on
 * a worker thread. The result is posted back to set planType and send an account update. A busy
 * flag guarded by stateLock lets only one inventory load run, and a release asked for meanwhile is
 * deferred until endOperation. Device app lists arrive through onResult, and saved alternative
 * names are loaded from the database by a background task.
 */
package com.zallezo.clixa;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.zallezo.clixa.acts.DeviceAdapter;
import com.zallezo.clixa.acts.billing.BillingResult;
import com.zallezo.clixa.acts.billing.Inventory;
import com.zallezo.clixa.acts.billing.Purchase;
import com.zallezo.clixa.acts.billing.Security;
import com.zallezo.clixa.acts.billing.SkuDetails;
import com.zallezo.clixa.db.OtherNameDao;
import com.zallezo.clixa.server.Crypter;
import com.zallezo.clixa.server.LinkClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class App extends Application implements LinkClient.AppsListener {
	public List<RokuDevice> devices = new ArrayList<>();
	public DeviceAdapter deviceAdapter;
	/**
	 * Subscription level set in handleInventoryResult: 0 for none or invalid, 1 for the monthly
	 * product and 2 for the yearly one; it is part of every account update.
	 */
	public int planType = 0;
	public Purchase currentPurchase = null;
	/**
	 * Filled by initPhraseMaps; maps a spoken lower-case phrase to a command name, and several
	 * phrases can share one command.
	 */
	public Map<String, String> phraseToCommand;
	public Map<String, String> inputAliases;
	/**
	 * Maps each lower-cased alternative name to its key; rebuilt from otherNames each time
	 * OtherNamesLoadTask finishes.
	 */
	public Map<String, String> channelNames = new HashMap<>();
	/**
	 * Maps each lower-cased app name to its id and display name; cleared before each device query
	 * and filled by onResult.
	 */
	public Map<String, KeyValue> channels = new HashMap<>();
	public String accountEmail;
	public String accountUserId;
	public List<KeyValue> otherNames = new ArrayList<>();
	public IInAppBillingService billingService;
	public ServiceConnection serviceConnection;
	public int notificationId = 0;
	public AppUtil responseChecker = new AppUtil();
	public String signatureKey = null;
	/**
	 * Set only after the service reports subscription support; inventory loads check it before
	 * querying.
	 */
	public boolean billingReady = false;
	/**
	 * Once disconnectBilling sets this it is never cleared, so billing stays off for the rest of
	 * the process.
	 */
	public boolean billingDisabled = false;
	public final Object stateLock = new Object();
	/**
	 * busy marks a running inventory load and pendingShutdown a release requested meanwhile; both
	 * are read and written only under stateLock.
	 */
	public boolean busy = false;
	public boolean pendingShutdown = false;

	/**
	 * Adds each signature-verified purchase of the given type to inv, following continuation
	 * tokens across batches. Returns 0, the service's non-zero response code, -1002 when a batch
	 * lacks one of the three lists, or -1003 when any signature failed.
	 */
	private int queryPurchases(Inventory inv, String typeSku) throws RemoteException, JSONException {

		// Continue the query until there is no continuation
		// token or there is an error:
		String continuationToken = null;
		boolean sigOk = true;
		do {

			// Get one batch:
			Bundle purchases = billingService.a(3, getApplicationContext().getPackageName(), typeSku, continuationToken);

			// Check for validity:
			int rc = responseChecker.getResponseCode(purchases);
			if (rc != 0) {
				return rc;
			}
			if (!purchases.containsKey("INAPP_PURCHASE_ITEM_LIST")
					|| !purchases.containsKey("INAPP_PURCHASE_DATA_LIST")
					   || !purchases.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
				return -1002;
			}

			// Extract the information from this batch:
			ArrayList<String> dataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Data and signatures are paired by index; a failed check drops only that purchase and
			// the loop goes on.
			for (int i = 0; i < dataList.size(); i++) {
				String data = dataList.get(i);
				String signature = signatureList.get(i);
				if (Security.verifyPurchase(this.signatureKey, data, signature)) {
					inv.addPurchase(new Purchase(typeSku, data, signature));
				} else sigOk = false;
			}

			// Continuation token:
			continuationToken = purchases.getString("INAPP_CONTINUATION_TOKEN");

		} while (!TextUtils.isEmpty(continuationToken));

		// A bad signature is reported only after every batch is read, so the verified purchases
		// are already in inv.
		return sigOk?0:-1003;
	}

	/**
	 * Requests details for the owned skus of itemType plus the extra skus and adds them to inv;
	 * returns 0 on success or when there is nothing to ask for.
	 */
	private int queryItemDetails(String itemType, Inventory inv, List<String> moreSkus)
			throws RemoteException, JSONException {

		// Make a list with skus of interest: we add  to it all the skus we already own:
		ArrayList<String> skuList = new ArrayList<String>();
		// For owned [clixa_monthly] and extras [clixa_monthly, clixa_yearly] the list becomes
		// [clixa_monthly, clixa_yearly], since duplicates are skipped.
		skuList.addAll(inv.getSkusByType(itemType));

		// Add also the passed-in  extra skus to it:
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) {
					skuList.add(sku);
				}
			}
		}

		// if list of skus to query is empty, return 0 immediately
		if (skuList.size() == 0) {
			return 0;
		}

		// Prepare the list (bundle): This is how we pass the
		// data in
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);


		Bundle details = billingService.a(3, getApplicationContext().getPackageName(), itemType, querySkus);

		if (details.containsKey("DETAILS_LIST")) {
			for (String data : details.getStringArrayList("DETAILS_LIST")) {
				inv.addSkuDetails(new SkuDetails(itemType, data));
			}
			return 0;
		}

		int rc = responseChecker.getResponseCode(details);
		// A zero response code without DETAILS_LIST still counts as a failure and is reported as
		// -1002.
		if(rc == 0) return -1002;
		else return rc;
	}

	private Inventory loadInventory(boolean detailed, List<String> moreSkus) {
		return buildInventory(detailed, moreSkus, null);
	}

	/**
	 * Only subscriptions are queried, and details are fetched only when detailed is true and
	 * purchases loaded without error. A non-zero code or any exception ends the load early, and
	 * the partial inventory is returned rather than null.
	 */
	private Inventory buildInventory(boolean detailed, List<String> moreSubsSkus,
			List<String> moreItemSkus) {
		Inventory inv = new Inventory();
		// Each check shows a toast when it fails, and an empty inventory is returned.
		if (isBillingEnabled() && isBillingReady()) {
			try {

				if (queryPurchases(inv, "subs") != 0) {
					return inv;
				}
				if (detailed) {
					int r = queryItemDetails("subs", inv, moreSubsSkus);
					if (r != 0) {
						return inv;
					}
				}

			} catch (Exception e) {

			}
		}

		return inv;
	}

	/**
	 * On success refreshIfReady starts the subscription load, which needs billingReady to be set
	 * already.
	 */
	private void handleSetupResult(BillingResult result) {
		if (result.isSuccess()) {
			refreshIfReady();
		} else {
			Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();

		}
	}

	private void handleInventoryResult(BillingResult result, Inventory inventory) {
		if (!result.isSuccess() || inventory == null) {
			planType = 0;
		} else {
			// Monthly is checked before yearly, so owning both gives planType 1.
			if (inventory.getPurchase("clixa_monthly") != null) {
				currentPurchase = inventory.getPurchase("clixa_monthly");
				planType = 1;
			} else if (inventory.getPurchase("clixa_yearly") != null) {
				currentPurchase = inventory.getPurchase("clixa_yearly");
				planType = 2;
			}
			// The purchase only counts when it belongs to this app and is a valid, purchased subscription
			if (currentPurchase == null
					|| !AppUtil.getXor3Text().equals(currentPurchase.getPayload())
					   || !getPackageName().equals(currentPurchase.getPackageName())
					      || currentPurchase.getPurchaseState() != 0
							 || (!"clixa_monthly".equals(currentPurchase.getSku())
							    && !"clixa_yearly".equals(currentPurchase.getSku()))) {
				planType = 0;
			}
		}
		// The update is sent whatever the outcome, carrying the new planType.
		sendAccountUpdate(false);
	}

	/**
	 * The Handler is bound to the calling thread's looper, so the result comes back on that
	 * thread. If another load holds the busy flag, this request is dropped, not queued.
	 */
	private void refreshInventory(boolean detailed,
			final List<String> moreSubsSkus) {
		final Handler handler = new Handler();
		if (isBillingEnabled() && isBillingReady()) {
			if (tryBeginOperation()) {
				new Thread() {
					public void run() {
						// The result code is always success; failures only show up as a smaller
						// inventory.
						BillingResult result = new BillingResult(
								0,
								"Inventory refresh successful.");
						Inventory inventory = loadInventory(detailed, moreSubsSkus);

						// end operation
						endOperation();
						if (!billingDisabled) {
							final BillingResult finalResult = result;
							final Inventory finalInventory = inventory;
							handler.post(new Runnable() {
								public void run() {
									handleInventoryResult(finalResult,
											finalInventory);
								}
							});
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Shows a toast as a side effect each time billing is found disabled.
	 */
	private boolean isBillingEnabled() {
		if (billingDisabled) {
			Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
		}
		return !billingDisabled;
	}

	/**
	 * Restores the saved account so later account updates can be sent, and stores a default volume
	 * step of "5", as a string, when none is saved.
	 */
	private void loadPreferences() {
		accountEmail = PreferenceManager.getDefaultSharedPreferences(App.this).getString("AZ_EMAIL", null);
		accountUserId = PreferenceManager.getDefaultSharedPreferences(App.this).getString("AZ_USERID", null);
		if(PreferenceManager.getDefaultSharedPreferences(App.this).getBoolean("AZ_NOTE", true)) {
			if (!PreferenceManager.getDefaultSharedPreferences(App.this).getBoolean("AZ_NOTE", false)) {
				PreferenceManager.getDefaultSharedPreferences(App.this).edit().putBoolean("AZ_NOTE", true).commit();
			}
		}
		if (PreferenceManager.getDefaultSharedPreferences(App.this).getString("VOL_STEP", null) == null) {
			PreferenceManager.getDefaultSharedPreferences(App.this).edit().putString("VOL_STEP", "5").commit();
		}
	}

	private boolean isBillingReady() {
		if (!billingReady) {
			Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
		}
		return billingReady;
	}

	/**
	 * Unbinds the service if bound and sets billingDisabled, which makes onServiceConnected ignore
	 * a late connection and stops bindBillingService from binding again.
	 */
	private void disconnectBilling() {
		billingReady = false;
		if (serviceConnection != null) {
			this.getApplicationContext().unbindService(serviceConnection);
		}
		billingDisabled = true;
		serviceConnection = null;
		billingService = null;
	}

	// The key is stored reversed
	public static String getReversedKey() {
		String s1 = "js/TZ8GIPVPIdO6PawaoP3lYlCszdQ1keJEdaNyMwF+aJdfKyL+64iLulAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM";
		return (new StringBuffer(s1)).reverse().toString();
	}

	/**
	 * All keys are lower case. "playing" and "pausing" both give "Play", and inputAliases covers
	 * spoken spellings: "t. v." resolves to InputTuner and "hdmi for" to InputHDMI4.
	 */
	private void initPhraseMaps() {
		phraseToCommand = new HashMap<>();
		phraseToCommand.put("going back", "Back");
		phraseToCommand.put("going up", "Up");
		phraseToCommand.put("going home", "Home");
		phraseToCommand.put("stopping", "Home");
		phraseToCommand.put("going left", "Left");
		phraseToCommand.put("selecting", "Select");
		phraseToCommand.put("going right", "Right");
		phraseToCommand.put("replaying", "InstantReplay");
		phraseToCommand.put("going down", "Down");
		phraseToCommand.put("showing options", "Info");
		phraseToCommand.put("showing info", "Info");
		phraseToCommand.put("rewinding", "Rev");
		phraseToCommand.put("playing", "Play");
		phraseToCommand.put("pausing", "Play");
		phraseToCommand.put("fast forwarding", "Fwd");
		phraseToCommand.put("starting", "LAUNCH");
		phraseToCommand.put("turning on", "LAUNCH");
		phraseToCommand.put("launching", "LAUNCH");
		phraseToCommand.put("switching to", "SWITCH");
		phraseToCommand.put("changing to", "SWITCH");
		phraseToCommand.put("deleting", "Backspace");
		phraseToCommand.put("going to search", "Search");
		phraseToCommand.put("pressing enter", "Enter");
		phraseToCommand.put("finding the remote", "FindRemote");
		phraseToCommand.put("lowering the volume", "VolumeDown");
		phraseToCommand.put("muting the volume", "VolumeMute");
		phraseToCommand.put("raising the volume", "VolumeUp");
		phraseToCommand.put("powering off", "PowerOff");
		phraseToCommand.put("powering on", "PowerOn");
		phraseToCommand.put("going up a channel", "ChannelUp");
		phraseToCommand.put("going down a channel", "ChannelDown");
		inputAliases = new HashMap<>();
		inputAliases.put("tv", "InputTuner");
		inputAliases.put("t.v.", "InputTuner");
		inputAliases.put("t. v.", "InputTuner");
		inputAliases.put("tv tuner", "InputTuner");
		inputAliases.put("tuner", "InputTuner");
		inputAliases.put("hdmi 1", "InputHDMI1");
		inputAliases.put("hdmi 2", "InputHDMI2");
		inputAliases.put("hdmi 3", "InputHDMI3");
		inputAliases.put("hdmi 4", "InputHDMI4");
		inputAliases.put("hdmi one", "InputHDMI1");
		inputAliases.put("hdmi two", "InputHDMI2");
		inputAliases.put("hdmi three", "InputHDMI3");
		inputAliases.put("hdmi four", "InputHDMI4");
		inputAliases.put("hdmi for", "InputHDMI4");
		inputAliases.put("av 1", "InputAV1");
		inputAliases.put("av one", "InputAV1");
		inputAliases.put("audio video", "InputAV1");
	}

	private void refreshSubscriptions() {
		refreshInventory(true, null);
	}

	/**
	 * The signature key must be set before binding, because queryPurchases checks every purchase
	 * against it.
	 */
	private void connectBilling() {
		setSignatureKey(responseChecker.getServerUrl());
		bindBillingService();
	}

	/**
	 * Does nothing when billing is disabled or already ready. Setup outcomes reach
	 * handleSetupResult as 3 when no service resolves the intent, the service's own non-zero code,
	 * 0 on success, or -1001 on a remote failure.
	 */
	private void bindBillingService() {
		if (isBillingEnabled()) {
			if (!billingReady) {
				serviceConnection = new ServiceConnection() {
					@Override
					public void onServiceDisconnected(ComponentName name) {
						billingService = null;
					}

					@Override
					public void onServiceConnected(ComponentName name,
												   IBinder service) {
						if (!billingDisabled) {
							billingService = IInAppBillingService.Stub.a(service);
							String packageName = getApplicationContext()
									.getPackageName();
							try {

								int response = billingService.a(
										5, packageName,
										"subs");
								if (response != 0) {
									handleSetupResult(new BillingResult(response,
											null));

								} else {
									// Set before handleSetupResult, because refreshIfReady checks
									// it.
									billingReady = true;
									handleSetupResult(new BillingResult(0,
													null));
								}
							} catch (RemoteException e) {

								handleSetupResult(new BillingResult(
										-1001, null));
							}

						}
					}
				};
				Intent serviceIntent = new Intent(
						"com.android.vending.billing.InAppBillingService.BIND");
				// Pins the intent to the store package so it targets that one service.
				serviceIntent.setPackage("com.android.vending");


				if (!getApplicationContext().getPackageManager()
						.queryIntentServices(serviceIntent, 0).isEmpty()) {

					getApplicationContext().bindService(serviceIntent,
							serviceConnection, Context.BIND_AUTO_CREATE);
				} else {

					handleSetupResult(new BillingResult(3, null));
				}

			}
		}
	}

	/**
	 * If an inventory load is running, the disconnect is deferred to endOperation; otherwise it
	 * happens now.
	 */
	public void releaseBilling() {
		synchronized (stateLock) {
			if (busy) {
				pendingShutdown = true;
			} else {
				disconnectBilling();
			}
		}
	}

	// Collects the <app id="...">name</app> entries of the device's app list
	@Override
	public void onResult(String result) {
		try {
			if (result != null) {
				// 9 is the length of <app id=" and 6 of </app>. For <app id="12">News</app> the id
				// is "12" and the name "News", stored under "news"; the text is cut after each
				// entry, and the loop continues while another entry remains.
				int start = result.indexOf("<app id=\"");
				while (start >= 0) {
					String appId;
					String appName;
					start += 9;
					int end = result.indexOf("\"", start);
					appId = result.substring(start, end).trim();
					result = result.substring(end + 1);
					start = result.indexOf(">");
					end = result.indexOf("</app>", start + 1);
					appName = result.substring(start + 1, end).trim();
					result = result.substring(end + 6);
					start = result.indexOf("<app id=\"");
					channels.put(appName.toLowerCase(), new KeyValue(appId, appName));
				}
			}
		} catch (Exception ex) {
			// Malformed text stops the parse, and entries already read stay in channels.
			Log.e("QR_ALEXA", "App.fillChannels", ex);
		}
	}

	/**
	 * Keeps the fields and the saved preferences in step; passing nulls clears both.
	 */
	public void saveAccount(String email, String userId) {
		accountEmail = email;
		accountUserId = userId;
		PreferenceManager.getDefaultSharedPreferences(App.this).edit()
		 .putString("AZ_EMAIL", accountEmail)
		 .putString("AZ_USERID", accountUserId)
		 .commit();
	}

	/**
	 * Clears the saved account only when linked is false.
	 */
	public void clearAccount(boolean linked) {
		if (!linked) {
			saveAccount(null, null);
		}
	}

	/**
	 * Pairs with tryBeginOperation, and carries out a disconnect that releaseBilling deferred
	 * while the load ran.
	 */
	public void endOperation() {
		synchronized (stateLock) {
			busy = false;
			if (pendingShutdown) {
				disconnectBilling();
			}
		}
	}


	private void setSignatureKey(String signatureKey) {
		this.signatureKey = signatureKey;
	}

	/**
	 * Does nothing until both email and user id are known. Before encryption the text is
	 * "userId|planType|email": user 42 on the yearly plan with email x gives "42|2|x".
	 */
	public void sendAccountUpdate(boolean query) {
		if (accountEmail != null && accountUserId != null) {
			new LinkClient().refreshLink(App.this, Crypter.encrypt(accountUserId + "|" + planType + "|" + accountEmail), query);
		}
	}

	/**
	 * Clears channels first so the list rebuilt through onResult holds only the selected device's
	 * apps, and passes this App as the listener.
	 */
	public void connectSelectedDevice() {
		if(PreferenceManager.getDefaultSharedPreferences(App.this).getString("SEL_DEV_IP", null) != null) {
			channels.clear();
			new LinkClient().queryApps(this, PreferenceManager.getDefaultSharedPreferences(App.this).getString("SEL_DEV_IP", null));
		}
	}

	public void refreshIfReady() {
		if (billingReady) {
			refreshSubscriptions();
		}
	}

	/**
	 * Claims the busy flag under the lock; returns false if a load already holds it.
	 */
	public boolean tryBeginOperation() {
		boolean success = false;
		synchronized (stateLock) {
			if (!busy) {
				busy = true;
				success = true;
			}
		}
		return success;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		loadPreferences();
		connectBilling();
		initPhraseMaps();
		connectSelectedDevice();
		new OtherNamesLoadTask().execute();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		releaseBilling();
	}

	/**
	 * Reads alternative names from the database off the main thread, then replaces otherNames and
	 * rebuilds channelNames on the main thread.
	 */
	public class OtherNamesLoadTask extends AsyncTask<Void, Void, List<KeyValue>> {

		@Override
		protected List<KeyValue> doInBackground(Void... params) {
			// If opening or reading fails, this empty list is returned.
			List<KeyValue> otherNames = new ArrayList<>();
			try {
				OtherNameDao ds = new OtherNameDao(App.this);
				ds.open();
				otherNames = ds.getAllOtherNames();
				ds.close();
			} catch (Exception ex) {
				Log.e("QR_ALEXA", "App.FindOtherNamesTask", ex);
			}
			return otherNames;
		}

		@Override
		protected void onPostExecute(final List<KeyValue> result) {
			otherNames.clear();
			otherNames.addAll(result);
			channelNames.clear();
			for (KeyValue otherName : otherNames) {
				// Keys are the lower-cased names; when two names differ only in case, the later
				// one wins.
				channelNames.put(otherName.getValue().toLowerCase(), otherName.getKey());
			}
		}
	}
}
