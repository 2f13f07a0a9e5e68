/*
 * Edits up to five alternative names for one app, identified by the appId and appName extras.
 * Names stored for that appId in app.otherNames fill fields edtOther0 to edtOther4. Saving
 * collects the non-blank entries and replaces every stored name for the appId in the database on a
 * background task, returning RESULT_OK and finishing on success.
 */
package com.zallezo.clixa.acts;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zallezo.clixa.App;
import com.zallezo.clixa.AppUtil;
import com.zallezo.clixa.KeyValue;
import com.zallezo.clixa.R;
import com.zallezo.clixa.db.OtherNameDao;

import java.util.ArrayList;
import java.util.List;

public class OtherNameAct extends AppCompatActivity 
{
	/**
	 * These defaults are overwritten in onCreate from the intent extras, which must be present.
	 */
	private String appId = "0";
	private String appName = "Channel";
	private List<String> otherNames = new ArrayList<String>();
	private App app;
	private AlertDialog progressDialog;
	private AppUtil appUtil = new AppUtil();	
	
	/**
	 * Keeps the values whose key equals appId, in the order app.otherNames holds them.
	 */
	public List<String> getOtherNamesFor(String appId)
	{
		List<String> result = new ArrayList<String>();
		for(KeyValue kv : app.otherNames)
		{			
			if(appId.equals(kv.getKey()))
				result.add(kv.getValue());
		}
		return result;
	}
	
	/**
	 * Fields are found by resource name. Entries that are blank after trimming are skipped, and
	 * others are kept untrimmed; for example, "  " is dropped and " Foo" is saved as " Foo".
	 */
	public void saveOtherNames()
	{
		otherNames.clear();
		for(int i = 0; i < 5; i++)
		{
			String name = ((EditText)findViewById(getResources().getIdentifier("edtOther" + i, "id", getPackageName()))).getText().toString();
			if(!name.trim().isEmpty())
				otherNames.add(name);
		}
		progressDialog = appUtil.showProgressDialog(this, null, getString(R.string.saving_others));
		new SaveNamesTask().execute();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    app = ((App)getApplication());
	    setContentView(R.layout.oth_act);
	    appId = getIntent().getExtras().getString("appId");
	    appName = getIntent().getExtras().getString("appName");
	    setTitle(getString(R.string.other_names_title, appName));
	    ((TextView)findViewById(R.id.txtAddUpto)).setText(getString(R.string.add_upto, appName));
	    
	    otherNames = getOtherNamesFor(appId);
	    // Only the first five names get a field; any extra stored names are left out of the
	    // screen.
	    for(int i = 0; (i < 5 && i < otherNames.size()); i++)
	    {
	    	((EditText)findViewById(getResources().getIdentifier("edtOther" + i, "id", getPackageName()))).setText(otherNames.get(i));
	    }
	}
	 
	private class SaveNamesTask extends AsyncTask<Void, Void, Boolean> 
	{
		@Override
		protected Boolean doInBackground(Void... params) 
	    {
			// Deletes the old names and then inserts the new list, so the save replaces rather
			// than merges. Any exception returns false, and the DAO is closed in every case.
			OtherNameDao otherNameDao = new OtherNameDao(OtherNameAct.this);
			try
			{
				otherNameDao.open();
				otherNameDao.deleteOtherName(appId);
				for(String item : otherNames)
				{
					otherNameDao.insertOtherName(appId, item);
				}
				return true;
			}
			catch (Exception e)
			{
				Log.e("QR_ALEXA", "OtherNameAct.SaveOtherNamesTask", e);
				return false;
			}
			finally
			{
				otherNameDao.close();
			}
	    };
	    /**
	     * A failure dismisses the progress dialog and shows an error; a success finishes, and
	     * onPause then dismisses the dialog.
	     */
	    protected void onPostExecute(Boolean result) 
	    {
			if(result)
			{
				setResult(RESULT_OK, new Intent());
				finish();					
			}
			else
			{
				appUtil.dismissDialog(progressDialog);
				Toast.makeText(OtherNameAct.this, R.string.error_other_names, Toast.LENGTH_SHORT).show();
			}
	    }		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.other_names_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_save_names:
			{
				saveOtherNames();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Dismissing here keeps the progress dialog from outliving the activity when it finishes
		// or goes to the background.
		appUtil.dismissDialog(progressDialog);
	}  
}
