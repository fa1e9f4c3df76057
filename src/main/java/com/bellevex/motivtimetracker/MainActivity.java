/*
 * Login screen for the tracker: onCreate reads the stored account and logout flag and, when an
 * account exists and the flag is false, opens TrackerActivity straight away while still building
 * the login form underneath. onLogin hands the three field values to LoginRefreshAsync.
 * afterLogin(boolean, User) acts only on success: it saves the account, user and a cleared logout
 * flag, then opens the tracker. afterLogin(boolean, String) acts only on failure. Results returned
 * by the tracker decide whether this screen stays open with the form or closes.
 */
package com.bellevex.motivtimetracker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bellevex.network.LoginRefreshAsync;
import com.bellevex.utilities.Account;
import com.bellevex.utilities.PreferencesUtility;
import com.bellevex.utilities.User;

public class MainActivity extends Activity {
	// tracker activity request code
	private static final int TRACKER_RETURN_CODE = 1;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// read stored account and logout state
		Account account = PreferencesUtility.getAccountPreference(this, "account");
		boolean isLoggedOut = PreferencesUtility.getLogoutPreference(this, "logout");
		
		// Auto-skip happens only when both a saved account exists and the user has not logged out.
		// A null account, as on first launch, always leaves the login form showing.
		if (account != null && !isLoggedOut) {
			PreferencesUtility.setLogoutPreference(this, "logout", false);
			// goto tracker screen
			Intent intent = new Intent(this, TrackerActivity.class);
			// The rest of onCreate still runs, so the styled form is ready if the tracker later
			// returns RESULT_OK.
			startActivityForResult(intent, TRACKER_RETURN_CODE);
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// set login button style
		Typeface tfLight = Typeface.createFromAsset(getAssets(), "fonts/Lato-Light.ttf");
		Button login = (Button)findViewById(R.id.buttonLogin);
		login.setTypeface(tfLight);
		
		// set edittext styles
		Typeface tfRegular = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
		EditText txtDomain = (EditText)findViewById(R.id.editDomain);
		// The bit flags are OR'd together so the domain field gets a URI-style keyboard inside the
		// text class.
		txtDomain.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_VARIATION_NORMAL );
		txtDomain.setTypeface(tfRegular);
		txtDomain.setPadding(5, 5, 5, 5);
		EditText txtEmail = (EditText)findViewById(R.id.editAddress);
		txtEmail.setTypeface(tfRegular);		
		txtEmail.setPadding(5, 5, 5, 5);
		EditText txtPassword = (EditText)findViewById(R.id.editPassword);
		txtPassword.setTypeface(tfRegular);	
		txtPassword.setPadding(5, 5, 5, 5);
		
		// set button styles
		Typeface tfBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
		Button tvRegister = (Button)findViewById(R.id.buttonRegister);
		tvRegister.setTypeface(tfBold);		
		Button tvForgot = (Button)findViewById(R.id.buttonForgot);
		tvForgot.setTypeface(tfBold);	
		
		// restore login input
        if (account != null) {
			// The password is never put back into its field, so a returning user must retype it
			// before logging in again.
			txtDomain.setText(account.getDomain());
			txtEmail.setText(account.getEmail());
        }
	}
	
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {
           case TRACKER_RETURN_CODE:
                   /* A result of OK from the tracker activity means the user
                    * logged out. A cancel means the back button was pressed,
                    * so finish this activity as well.
                    */
        		   if (resultCode == Activity.RESULT_OK) {
                            // Setting the flag makes the next onCreate show the form instead of
                            // jumping to the tracker; this activity stays open with the form
                            // visible.
                            PreferencesUtility.setLogoutPreference(this, "logout", true);
        		   } else if (resultCode == Activity.RESULT_CANCELED) {               	   
                            // Finishing here means Back from the tracker leaves the app instead of
                            // landing on the login form.
                            finish();
                   }
                   break;
        }
    }	
	
	public void onLogin(View v) {
		// retrieve input
		EditText txtDomain = (EditText)findViewById(R.id.editDomain);
		EditText txtEmail = (EditText)findViewById(R.id.editAddress);
		EditText txtPassword = (EditText)findViewById(R.id.editPassword);
		
		// check user credentials
		LoginRefreshAsync<MainActivity> async = new LoginRefreshAsync<MainActivity>(this, txtDomain.getText().toString(), txtEmail.getText().toString(), txtPassword.getText().toString());
		// The task runs asynchronously, so this method returns before the credentials are checked.
		async.execute();
	}
	
	public void onRegister(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://timesheets.example/v2/signup/freelancer"));
		startActivity(browserIntent);
	}

	public void onForgotPassword(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://timesheets.example/forgot-pw"));
		startActivity(browserIntent);
	}
	
	/**
	 * Only the true case does anything here; a false result with a User is ignored.
	 */
	public void afterLogin(boolean result, User user) {
		// if login successful
		if (result) {
			// Save account preference
			EditText txtDomain = (EditText)findViewById(R.id.editDomain);
			EditText txtEmail = (EditText)findViewById(R.id.editAddress);
			EditText txtPassword = (EditText)findViewById(R.id.editPassword);
			// The account is rebuilt from the fields' current text rather than from the values
			// passed to the task.
			Account account = new Account(txtDomain.getText().toString(), txtEmail.getText().toString(), txtPassword.getText().toString());
			PreferencesUtility.setAccountPreference(this, "account", account);
			Toast.makeText(this, "Login successful", Toast.LENGTH_SHORT).show();
			
			// save user info
			PreferencesUtility.setUserPreference(this, "user", user);
			// A cleared flag plus a saved account lets the next launch go straight to the tracker.
			PreferencesUtility.setLogoutPreference(this, "logout", false);
			
			// goto tracker screen
			Intent intent = new Intent(this, TrackerActivity.class);
			startActivityForResult(intent, TRACKER_RETURN_CODE);
		}
	}
	
	/**
	 * Failure path: the error text is shown as a short toast and the form stays as it is.
	 */
	public void afterLogin(boolean result, String error) {
		if (!result) {
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

}
