/*
 * Shows the about text in the shared text layout, formatted with the installed version name that
 * is read from the package manager.
 */
package com.zallezo.clixa.acts;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zallezo.clixa.R;

/**
 * The app's name and version.
 */
public class AboutAct extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_act);
		// Stays empty if the lookup fails, so the text is still shown, only without a version.
		String version = "";
		try
		{
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (Exception e)
		{
			Log.e("QR_ALEXA", "AboutAct.onCreate", e);
		}
		((TextView)findViewById(R.id.txtContent)).setText(getString(R.string.about_text, version));
	}
}
