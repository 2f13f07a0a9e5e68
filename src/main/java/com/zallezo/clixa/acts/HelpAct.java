/*
 * Fills the shared text layout with the fixed help string and loads nothing else.
 */
package com.zallezo.clixa.acts;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zallezo.clixa.R;

/**
 * Help text: what the remote does and the voice phrases it understands.
 */
public class HelpAct extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_act);
		((TextView)findViewById(R.id.txtContent)).setText(R.string.help_text);
	}
}
