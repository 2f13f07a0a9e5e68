/*
 * Preference screen that shows the volume step summary, the EULA dialog, the about screen and a
 * subscription upgrade flow, with AppCompatDelegate receiving the content view, menu and lifecycle
 * calls. The upgrade path runs showUpgradeDialog, showPeriodDialog, startPurchase and
 * launchPurchase, which starts the buy intent under request code 15068. The result returns through
 * onActivityResult to handleBillingResult, and both ends of the flow finish in
 * reportPurchaseResult. Billing state (billingDisabled, billingReady, currentPurchase,
 * billingService and the begin/end operation pair) lives on the shared App object, while
 * pendingSku and skus carry values between the steps.
 */
package com.zallezo.clixa.acts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.zallezo.clixa.App;
import com.zallezo.clixa.AppUtil;
import com.zallezo.clixa.R;
import com.zallezo.clixa.acts.billing.BillingResult;
import com.zallezo.clixa.acts.billing.Purchase;
import com.zallezo.clixa.acts.billing.Security;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

public class SettingsAct extends PreferenceActivity {

	private ListPreference volStepPref;
	private App app;
	private AppCompatDelegate delegate;
	/**
	 * Index into skus chosen in the period dialog; it is reset to 0 each time that dialog opens.
	 */
	private int selectedPeriod = 0;
	/**
	 * Records EULA consent and reads response codes from billing bundles and intents.
	 */
	private AppUtil consent = new AppUtil();
	private String pendingSku;
	private String[] skus;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.settings);

		app = (App) this.getApplication();
		app.refreshIfReady();
		addPreferencesFromResource(R.xml.settings);
		
		volStepPref = ((ListPreference) findPreference("VOL_STEP"));
		// The listener fires only on a change, so the summary for the stored value is set
		// separately right after it.
		volStepPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int i = parseIntValue((String) newValue);
				// The value is both the plural quantity and the format argument, so "3" picks the
				// plural form for 3 and prints 3. Returning true lets the new value be saved.
				preference.setSummary(getResources().getQuantityString(R.plurals.vol_step_pts_smry, i, i));
				return true;
			}
		});
		int i = parseIntValue(volStepPref.getValue());
		volStepPref.setSummary(getResources().getQuantityString(R.plurals.vol_step_pts_smry, i, i));
		
		Preference eula = findPreference("EULA");
		eula.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				final View eulaView = LayoutInflater.from(SettingsAct.this).inflate(R.layout.eula_dlg, null);
				TextView eulaText = eulaView.findViewById(R.id.txtEula);
				eulaText.setText(Html.fromHtml(getString(R.string.eula_text)));
				// Makes links in the HTML text tappable.
				eulaText.setMovementMethod(LinkMovementMethod.getInstance());
				
				final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SettingsAct.this);
				alertBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						consent.setEulaAccepted(SettingsAct.this, true);
					}
				});
				alertBuilder.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						consent.setEulaAccepted(SettingsAct.this, false);
					}
				});
				alertBuilder.setView(eulaView);
				// Not cancelable, so the dialog closes only through Accept or Decline, and each of
				// those records the choice.
				alertBuilder.setCancelable(false);
				alertBuilder.setTitle(getString(R.string.eula_title));
				alertBuilder.show();
				
				return true;
			}
		});
		
		findPreference("ABOUT").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(SettingsAct.this, AboutAct.class));
				return true;
			}
		});

		findPreference("INSTANT").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showUpgradeDialog();
				return true;
			}
		});
	}

	/**
	 * Returns 0 when the text is not an integer, including null, and logs the error instead of
	 * throwing.
	 */
	private int parseIntValue(String s) {
		int result = 0;
		try {
			result = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			Log.e("QR_ALEXA", "SettingsAct.getIntValue", e);
		}
		return result;
	}

	/**
	 * Offers plans according to the current purchase: none gives monthly and yearly, a monthly one
	 * offers only yearly, and any other offers only monthly. skus is rebuilt in the same order as
	 * titles, so the chosen index maps straight to a sku. For example, with a monthly purchase,
	 * index 0 is clixa_yearly.
	 */
	private void showPeriodDialog() {
		// Matches the item checked by default, so pressing Continue without a tap picks the first
		// entry.
		selectedPeriod = 0;
		CharSequence[] titles;
		if (app.currentPurchase == null) {
			titles = new CharSequence[]{getString(R.string.monthly_fp), getString(R.string.annual_fp)};
			skus = new String[]{"clixa_monthly", "clixa_yearly"};
		} else if ("clixa_monthly".equals(app.currentPurchase.getSku())) {
			titles = new CharSequence[]{getString(R.string.annual_fp)};
			skus = new String[]{"clixa_yearly"};
		} else {
			titles = new CharSequence[]{getString(R.string.monthly_fp)};
			skus = new String[]{"clixa_monthly"};
		}
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(R.string.select_period).setSingleChoiceItems(titles, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedPeriod = which;
			}
		}).setPositiveButton(R.string.contnue, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 15068 must match the request code checked in onActivityResult.
				startPurchase(SettingsAct.this, skus[selectedPeriod], 15068, AppUtil.getXor3Text());
			}
		}).setNegativeButton(R.string.cancel, null);
		alertBuilder.create().show();
	}

	private void startPurchase(Activity activity, String sku, int requestCode, String developerPayload) {
		launchPurchase(activity, sku, "subs", requestCode, developerPayload);
	}

	private void launchPurchase(Activity activity, String sku, String itemType, int requestCode, String developerPayload) {
		// Evaluated in short-circuit order, so each failing check shows its own toast.
		// tryBeginOperation is reached only when billing is both enabled and connected.
		if (isBillingEnabled() && isBillingConnected() && app.tryBeginOperation()) {
			BillingResult result;
			try {
				Bundle bundle;
				if (app.currentPurchase == null) {
					bundle = app.billingService.getBuyIntent(3,
							getApplicationContext().getPackageName(), sku, itemType, developerPayload);
				} else {
					// an existing subscription is replaced by the chosen one
					bundle = app.billingService.getBuyIntentToReplaceSkus(5,
							getApplicationContext().getPackageName(), new ArrayList<>(Arrays.asList(app.currentPurchase.getSku())), sku, itemType, developerPayload);
				}
				// A non-zero code ends the operation at once and is reported as a failed result
				// with no purchase.
				int responseCode = consent.getResponseCode(bundle);
				if (responseCode != 0) {
					app.endOperation();
					reportPurchaseResult(new BillingResult(responseCode, null), null);
					return;
				} else {
					PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
					// Whatever is stored here is what handleBillingResult later passes as the
					// first argument to Purchase.
					pendingSku = itemType;
					// On success the operation stays open; handleBillingResult ends it when the
					// purchase screen returns.
					activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
			} catch (IntentSender.SendIntentException e) {
				app.endOperation();
				result = new BillingResult(-1004, null);
			} catch (RemoteException e) {
				app.endOperation();
				result = new BillingResult(-1001, null);
			}
			reportPurchaseResult(result, null);
		}
	}

	/**
	 * Shows a toast only for a successful purchase whose sku is clixa_monthly. Every call, whether
	 * it succeeded or not, ends with app.refreshIfReady.
	 */
	private void reportPurchaseResult(BillingResult requestResult, Purchase purchase) {
		if (requestResult.isSuccess() && purchase != null) {
			if (purchase.getSku().equals("clixa_monthly")) {
				Toast.makeText(this, R.string.purch_no_ads, Toast.LENGTH_LONG).show();
			}
		}
		app.refreshIfReady();
	}

	/**
	 * When billing is usable, ends the operation begun in launchPurchase and maps the returned
	 * intent to a BillingResult. No data and unparsable JSON both give -1002, a failed signature
	 * check -1003 and missing data or signature -1008. A non-zero response keeps its own code, a
	 * cancel gives -1005 and any other result code -1006. Only RESULT_OK with response 0 and a
	 * verified signature gives 0. The Purchase is kept whenever its data parsed, even if
	 * verification fails. Always returns true.
	 */
	private boolean handleBillingResult(int resultCode, Intent data) {
		if (isBillingEnabled() && isBillingConnected()) {
			app.endOperation();
			BillingResult purResult;
			Purchase purse = null;
			if (data == null) {
				purResult = new BillingResult(-1002, null);
			} else {
				int responseCode = consent.getResponseCode(data);
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				if (resultCode == Activity.RESULT_OK && responseCode == 0) {
					if (purchaseData != null && dataSignature != null) {
						try {
							purse = new Purchase(pendingSku, purchaseData, dataSignature);
							if (Security.verifyPurchase(app.signatureKey, purchaseData, dataSignature)) {
								purResult = new BillingResult(0, null);
							} else {
								purResult = new BillingResult(-1003, null);
							}
						} catch (JSONException e) {
							purResult = new BillingResult(-1002, null);
							purse = null;
						}
					} else {
						purResult = new BillingResult(-1008, null);
						purse = null;
					}
				} else if (resultCode == Activity.RESULT_OK) {
					purResult = new BillingResult(responseCode, null);
					purse = null;
				}
				//cancelled operation
				else if (resultCode == Activity.RESULT_CANCELED) {
					purResult = new BillingResult(-1005, null);
					purse = null;
				} else {
					purResult = new BillingResult(-1006, null);
					purse = null;
				}
			}
			reportPurchaseResult(purResult, purse);
		}
		return true;
	}

	/**
	 * Shows the no-billing toast when billing is disabled, and returns whether it is enabled.
	 */
	private boolean isBillingEnabled() {
		if (app.billingDisabled) {
			Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
		}
		return !app.billingDisabled;
	}

	/**
	 * Shows the same toast when the billing connection is not ready, and returns whether it is
	 * ready.
	 */
	private boolean isBillingConnected() {
		if (!app.billingReady) {
			Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
		}
		return app.billingReady;
	}

	/**
	 * Created on first use, so every override below shares one delegate.
	 */
	private AppCompatDelegate getAppDelegate() {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		getAppDelegate().addContentView(view, params);
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getAppDelegate().getMenuInflater();
	}

	@Override
	public void invalidateOptionsMenu() {
		getAppDelegate().invalidateOptionsMenu();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the billing request code is handled; other results are ignored.
		if (requestCode == 15068) {
			handleBillingResult(resultCode, data);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getAppDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getAppDelegate().onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getAppDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getAppDelegate().onPostResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getAppDelegate().onStop();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Keeps the delegate's title in step with the activity's title.
		getAppDelegate().setTitle(title);
	}

	@Override
	public void setContentView(int layoutResID) {
		getAppDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getAppDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getAppDelegate().setContentView(view, params);
	}

	/**
	 * First step of the upgrade flow. Continue opens the period choice, and Cancel just closes the
	 * dialog.
	 */
	private void showUpgradeDialog() {
		final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(R.string.upgrade).setMessage(R.string.subscription_info).setPositiveButton(R.string.contnue, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showPeriodDialog();
			}
		}).setNegativeButton(R.string.cancel, null);

		alertBuilder.create().show();
	}

}
