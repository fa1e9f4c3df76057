package com.bellevex.motivtimetracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bellevex.network.LoginRefreshAsync;
import com.bellevex.network.PushtimeAsync;
import com.bellevex.utilities.Account;
import com.bellevex.utilities.NothingSelectedSpinnerAdapter;
import com.bellevex.utilities.PreferencesUtility;
import com.bellevex.utilities.Project;
import com.bellevex.utilities.TimerService;
import com.bellevex.utilities.User;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity that allow user to track time
 *
 */
public class TrackerActivity extends Activity {
	private static final String TAG = TrackerActivity.class.getSimpleName();
	//Notification object that will be in notification drawer
	private NotificationCompat.Builder mBuilder;
	//NotificationManager object
	private NotificationManager mNotificationManager;
	//id of the notification
	public static int NOTIF = 2;
	//TextView that will be showing time
	private TextView timerTextView;
	//Initially the timer is not running
	private boolean running = false;
	//initial spinner id is 0
	private int idSpinner = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tracker);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Typeface tfLight = Typeface.createFromAsset(getAssets(),
                "fonts/Lato-Light.ttf");
		Typeface tfRegular = Typeface.createFromAsset(getAssets(),
                "fonts/Lato-Regular.ttf");
		Typeface tfBold = Typeface.createFromAsset(getAssets(),
                "fonts/Lato-Bold.ttf");
		//Gets the TextView object showing the timer
		timerTextView = (TextView)findViewById(R.id.textTimer);
		timerTextView.setTypeface(tfBold);
		Button submit = (Button) findViewById(R.id.buttonSubmit);
		submit.setTypeface(tfLight);
		EditText txtNotes = (EditText)findViewById(R.id.editNotes);
		txtNotes.setGravity(Gravity.TOP);
		txtNotes.setTypeface(tfRegular);

		ImageButton play = (ImageButton)findViewById(R.id.buttonPlay);
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageButton b = (ImageButton) v;
				//If button is play (starting the timer) change the value of the button to stop
				if(b.getBackground().getConstantState()==  (getResources().getDrawable(R.drawable.play)).getConstantState()){
					running = true;
					showNotification();
					// The static flag is cleared before startService so it is already false when
					// the service starts.
					TimerService.shouldStop = false;         
					Intent intent = new Intent(getApplicationContext(), TimerService.class);
					// The service is handed the current display text so counting resumes from the
					// shown time instead of zero.
					intent.putExtra("Timer", timerTextView.getText().toString());
					startService(intent);
					b.setBackgroundResource(R.drawable.stop);
					b.setScaleType(ScaleType.FIT_XY);
				}
				//If the timer is running (so the value of the button is Stop), stop the timer
				//and change the button back to play
				else if(b.getBackground().getConstantState()==  (getResources().getDrawable(R.drawable.stop)).getConstantState()){
					TimerService.shouldStop = true;
					running = false;
					b.setBackgroundResource(R.drawable.play);
					b.setScaleType(ScaleType.FIT_XY);
					if(mNotificationManager!=null)
						mNotificationManager.cancel(NOTIF);
					
					// The running preference is cleared at once, so a restart before onPause does
					// not resume the timer.
					PreferencesUtility.setRunningPreference(TrackerActivity.this, "running", false);
				}
			}
		});

		//gets User object from the PreferencesUtility file
		User user = PreferencesUtility.getUserPreference(this,"user");
		String[] items;
		//if user does not have a project
		//sets According to that
		if(user.getProjects().size()>0){
			items = new String[user.getProjects().size()];
			for(int i=0;i<items.length;i++){
				items[i] = user.getProjects().get(i).getName();
			}
		}
		else{
			items = new String[]{"No projects"};
		}

		//Gets the reference to Spinner object
		final Spinner spinner = (Spinner) findViewById(R.id.spinnerProjects);
		//sets the listener of the event when an item of spinner is selected
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			//If an item is selected, set the idSpinner according to the selected value
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				idSpinner = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {

			}
		});

		spinner.setBackgroundResource(R.drawable.mybg);
		//setting ArrayAdapter for the Spinner
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.custom_spinner_child, items) ;
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(new NothingSelectedSpinnerAdapter(adapter,R.layout.project_spinner_row_nothing_selected, this));
		
		if(savedInstanceState!=null){
			//if there is an instanceState saved, extract the value accordingly
			running = savedInstanceState.getBoolean("Running");
			//if timer is running
			if(running){
				String timeSaved = savedInstanceState.getString("Time");  
				// The saved text must have three colon-separated integer parts, or split or
				// parseInt throws.
				String []time = timeSaved.split(":");
				int hours = Integer.parseInt(time[0]);
				int minutes = Integer.parseInt(time[1]);
				int seconds = Integer.parseInt(time[2]);
				
				// Re-formatting pads each field to two digits, e.g. "1:2:3" becomes "01:02:03".
				timerTextView.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
				showNotification();
				play.setBackgroundResource(R.drawable.stop);
				play.setScaleType(ScaleType.FIT_XY);
			}
			//if timer is not running
			else{
				String timeSaved = savedInstanceState.getString("Time");  
				String []time = timeSaved.split(":");
				int hours = Integer.parseInt(time[0]);
				int minutes = Integer.parseInt(time[1]);
				int seconds = Integer.parseInt(time[2]);
				
				timerTextView.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
				play.setBackgroundResource(R.drawable.play);
				play.setScaleType(ScaleType.FIT_XY);
				// A restored stopped state also writes the running preference as false so a later
				// fresh start does not resume the service.
				TimerService.shouldStop = true;
				PreferencesUtility.setRunningPreference(this, "running", false);
			}
		}
		else{
			String timer = PreferencesUtility.getTimerPreference(TrackerActivity.this);
			timerTextView.setText(timer);
			String notes = PreferencesUtility.getNotesPreference(TrackerActivity.this);
			txtNotes.setText(notes);
			// The preference stores a project index (spinner position minus one, -1 for none);
			// adding one maps it back to a spinner position, where 0 is the nothing-selected row.
			idSpinner = PreferencesUtility.getProjectPreference(TrackerActivity.this)+1;
			if(idSpinner!=-1)
				spinner.setSelection(idSpinner);
			running = PreferencesUtility.getRunningPreference(this, "running");
			if(running){
				play.setBackgroundResource(R.drawable.stop);
				play.setScaleType(ScaleType.FIT_XY);
				showNotification();
				// When the preference says a timer was running, the service is started again from
				// the saved time text.
				TimerService.shouldStop = false;         
				Intent intent = new Intent(getApplicationContext(), TimerService.class);
				intent.putExtra("Timer", timerTextView.getText().toString());
				startService(intent);
			}
			else{
				play.setBackgroundResource(R.drawable.play);
				play.setScaleType(ScaleType.FIT_XY);
				TimerService.shouldStop = true;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Returns RESULT_CANCELED, unlike the RESULT_OK returned by the home action.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		// These keys must match the ones read back in onCreate.
		outState.putBoolean("Running", running);
		outState.putString("Time", timerTextView.getText().toString());
		super.onSaveInstanceState(outState);
	}

	//Creates options menu 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tracker, menu);
		return true;
	}

	//If an option menu is selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//if reset menu is selected, reset all information to the first state
		if(item.getItemId()==R.id.action_reset){
			Spinner spinner = (Spinner) findViewById(R.id.spinnerProjects);
			// Position 0 is the nothing-selected row.
			spinner.setSelection(0);
			running = false;
			TimerService.shouldStop = true;
			ImageButton b = (ImageButton)findViewById(R.id.buttonPlay);
			b.setBackgroundResource(R.drawable.play);
			b.setScaleType(ScaleType.FIT_XY);
			EditText txtNotes = (EditText)findViewById(R.id.editNotes);
			txtNotes.setText("");
			TextView time = (TextView)findViewById(R.id.textTimer);
			time.setText(getResources().getString(R.string.timer));
			idSpinner=0;
			PreferencesUtility.setRunningPreference(this, "running", false);
			// -1 as the stored project index means no project selected.
			PreferencesUtility.setInfoPreferences(this, "00:00:00", -1, "");
			Toast.makeText(TrackerActivity.this, "Timer reset", android.widget.Toast.LENGTH_SHORT).show();
			if(mNotificationManager!=null)
				mNotificationManager.cancel(NOTIF);
		}
		//if back button is selected, finish the activity and returns to the main activity
		else if(item.getItemId()==android.R.id.home){
			Spinner spinner = (Spinner) findViewById(R.id.spinnerProjects);
			spinner.setSelection(0);
			running = false;
			TimerService.shouldStop = true;
			ImageButton b = (ImageButton)findViewById(R.id.buttonPlay);
			b.setBackgroundResource(R.drawable.play);
			b.setScaleType(ScaleType.FIT_XY);
			EditText txtNotes = (EditText)findViewById(R.id.editNotes);
			txtNotes.setText("");
			TextView time = (TextView)findViewById(R.id.textTimer);
			time.setText(getResources().getString(R.string.timer));
			idSpinner=0;
			PreferencesUtility.setRunningPreference(this, "running", false);
			PreferencesUtility.setInfoPreferences(this, "00:00:00", -1, "");
			// Only the home action sets the logout preference and returns RESULT_OK. The back key
			// returns RESULT_CANCELED, so the caller can tell the two apart.
			PreferencesUtility.setLogoutPreference(this, "logout", true);
			if(mNotificationManager!=null)
				mNotificationManager.cancel(NOTIF);
			setResult(RESULT_OK);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	//when submit button is pressed. User id, project, duration, date and notes will be submitted.
	@SuppressLint("SimpleDateFormat")
	public void onSubmit(View v){
		User user = PreferencesUtility.getUserPreference(this,"user");
		//if no projects
		if(user.getProjects().size()==0)
		{
			Toast.makeText(TrackerActivity.this, "No projects. Please create a project in tracker.example", android.widget.Toast.LENGTH_LONG).show();
		}
		else if(idSpinner-1==-1){
			Toast.makeText(TrackerActivity.this, "No project selected.", android.widget.Toast.LENGTH_LONG).show();
		}
		else{
			//gets all information, then execute the PushtimeAsync task
			EditText txtNotes = (EditText)findViewById(R.id.editNotes);
			String notes = txtNotes.getText().toString();
			TextView txtTime = (TextView)findViewById(R.id.textTimer);
			String[] time = txtTime.getText().toString().split(":");
			// The timer text is "HH:MM:SS" turned into seconds, e.g. "01:02:03" gives 3600 + 120 +
			// 3 = 3723. Text with fewer than three parts or non-digits throws.
			int duration = (Integer.parseInt(time[0])*3600+Integer.parseInt(time[1])*60+Integer.parseInt(time[2]));
			// Spinner positions are offset by one from project indices because of the
			// nothing-selected row.
			Project project = user.getProjects().get(idSpinner-1);
			String encId = user.getEncId();
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date();
			String dateAdded = dateFormat.format(date);
			
			if(mNotificationManager!=null)
				mNotificationManager.cancel(NOTIF);
			// The tracker is reset only in afterPushtime and only on success; on failure the
			// timer, notes and selection stay for another try.
			new PushtimeAsync(this, encId, project.getId(), duration, dateAdded, notes).execute();
		}
	}

	public void onRefresh(View v){
		Account account = PreferencesUtility.getAccountPreference(this, "account");
		new LoginRefreshAsync(this, account.getDomain(), account.getEmail(), account.getPassword()).execute();
	}

	public void afterRefresh(boolean result, User user){
		// The refreshed user is stored before the spinner is rebuilt, so onSubmit, which reads the
		// user from preferences, sees the same project list.
		PreferencesUtility.setUserPreference(this, "user", user);
		String[] items;
		//if user does not have a project
		//sets According to that
		if(user.getProjects().size()>0){
			items = new String[user.getProjects().size()];
			for(int i=0;i<items.length;i++){
				items[i] = user.getProjects().get(i).getName();
			}
		}
		else{
			items = new String[]{"No projects"};
		}

		//Gets the reference to Spinner object
		final Spinner spinner = (Spinner) findViewById(R.id.spinnerProjects);
		//sets the listener of the event when an item of spinner is selected
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			//If an item is selected, set the idSpinner according to the selected value
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				idSpinner = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {

			}
		});
		spinner.setBackgroundResource(R.drawable.mybg);
		//setting ArrayAdapter for the Spinner
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.custom_spinner_child, items) ;
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Setting a new adapter replaces the old project list, and positions again start with the
		// nothing-selected row at 0.
		spinner.setAdapter(new NothingSelectedSpinnerAdapter(adapter,R.layout.project_spinner_row_nothing_selected,this));
		Toast.makeText(TrackerActivity.this, "Refreshed project list", android.widget.Toast.LENGTH_SHORT).show();
	}

	/**
	 * Overload called with a message instead of a user, e.g. when the refresh fails.
	 */
	public void afterRefresh(boolean result, String message){
		Toast.makeText(TrackerActivity.this, message, android.widget.Toast.LENGTH_LONG).show();
	}

	//performed after the submission of timerecord
	public void afterPushtime(boolean result) {
		//if submission is successful
		if(result){
			Toast.makeText(TrackerActivity.this, "Submission successful", android.widget.Toast.LENGTH_LONG).show();
			Spinner spinner = (Spinner) findViewById(R.id.spinnerProjects);
			spinner.setSelection(0);
			running = false;
			TimerService.shouldStop = true;
			ImageButton b = (ImageButton)findViewById(R.id.buttonPlay);
			b.setBackgroundResource(R.drawable.play);
			b.setScaleType(ScaleType.FIT_XY);
			EditText txtNotes = (EditText)findViewById(R.id.editNotes);
			txtNotes.setText("");
			TextView time = (TextView)findViewById(R.id.textTimer);
			time.setText(getResources().getString(R.string.timer));
			PreferencesUtility.setRunningPreference(this, "running", false);
			PreferencesUtility.setInfoPreferences(this, "00:00:00", -1, "");
			if(mNotificationManager!=null)
				mNotificationManager.cancel(NOTIF);
		}
		else{
			Toast.makeText(TrackerActivity.this, "Error submitting. Did you track any time?", android.widget.Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	//BroadcastReceiver object that will stay open, waiting to be called by TimerService object
	private BroadcastReceiver receiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Bundle bundle = intent.getExtras();
			if(bundle !=null)
			{
				String timer = bundle.getString("Timer");
				timerTextView.setText(timer);
				// mBuilder and mNotificationManager are set only by showNotification; until then
				// only the text view is updated.
				if(mBuilder!=null && mNotificationManager!=null){
					mBuilder.setContentText(timer);
					mNotificationManager.notify(NOTIF, mBuilder.build());
				}
			}
		}
	};

	@Override
	protected void onResume() 
	{    
		super.onResume();
		// Registered in onResume and unregistered in onPause, so timer ticks reach this screen
		// only while it is in the foreground.
		registerReceiver(receiver, new IntentFilter("com.bellevex.utilities.receiver"));
	}
	@Override
	protected void onPause() 
	{
		TextView time = (TextView) findViewById(R.id.textTimer);
		EditText txtNotes = (EditText)findViewById(R.id.editNotes);
		// State is written on every pause so a fresh onCreate without a saved bundle can restore
		// it.
		PreferencesUtility.setRunningPreference(this, "running", running);
		// The spinner position is stored minus one, matching the plus one applied in onCreate.
		PreferencesUtility.setInfoPreferences(this, time.getText().toString(), idSpinner-1, txtNotes.getText().toString());
		super.onPause();
		unregisterReceiver(receiver);
	}
	@Override
	protected void onStop(){
		super.onStop();
	}

	@Override
	protected void onDestroy(){
		// The notification is removed with the activity, so it never outlives this screen's
		// destruction.
		if(mNotificationManager!=null)
			mNotificationManager.cancel(NOTIF); 
		super.onDestroy();
	}
	//Function that creates the notification drawer
	private void showNotification() {
		// The builder is rebuilt on every call, and the fixed id NOTIF makes each notify replace
		// the previous notification.
		mBuilder =
				new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle("Tracking time")
		.setContentText(timerTextView.getText().toString());
		// Creates an Intent for the Activity
		Intent resultIntent = new Intent(this, TrackerActivity.class);

		resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// CLEAR_TOP removes activities above an existing TrackerActivity in its task instead of
		// stacking them on top.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK            
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// FLAG_ONE_SHOT lets the notification tap be used once, and FLAG_UPDATE_CURRENT replaces
		// an existing matching pending intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				this,
				0,
				resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_ONE_SHOT
				);

		mBuilder.setContentIntent(pendingIntent);
		mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(NOTIF, mBuilder.build());
	}
}
