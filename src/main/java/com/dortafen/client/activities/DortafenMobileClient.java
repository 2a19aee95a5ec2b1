/*
 * Shows a setup screen that polls network and SIM state every 1.5 seconds while the activity is
 * resumed, and rebuilds its content whenever readiness changes. The content follows one of three
 * stages: ask the user to pick this app as the default home screen; register the SIM id with a
 * server; or offer a start button that opens Main. Registration runs in RegisterTask over a plain
 * socket, exchanging XML via XmlHandler, and on success it clears the "FirstStart" flag in the
 * "TMC" preferences so the next redraw shows the start stage. The flags ready, netReady and
 * simReady, the simid field and the pref store are shared by checkNet, drawRootView, the click
 * handlers and the task.
 */
package com.dortafen.client.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortafen.client.App;
import com.dortafen.client.R;
import com.dortafen.client.exceptionhandler.CustomExceptionHandler;
import com.dortafen.client.general.Utils;
import com.dortafen.client.general.XmlHandler;
import com.dortafen.client.objects.SuperActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * The activity handles clicks on the shared start button itself; every other button gets its own
 * anonymous listener.
 */
public class DortafenMobileClient extends SuperActivity implements OnClickListener {
	TextView initTextView, tv_desc, tv_net;

	Thread updatefeilds;

	ProgressDialog dlDialog;

	Context context;
	int port;
	LinearLayout root;

	
	Button third;

	String simid;

	Button okButton;
	ProgressDialog progressDialog;
	boolean exists;
	
	AlertDialog alertDialog;
	
	/**
	 * Created while the activity is constructed on the main thread, so the posted runnable runs on
	 * the UI thread and may touch views directly.
	 */
	private Handler mHandler = new Handler();
	 
    // Create runnable for posting
    private Runnable mUpdateTimeTask = new Runnable() {
       public void run() {
    	   checkNet();
    	   
           // Reschedules itself, so polling continues every 1500 ms until onPause or onResume
           // removes the callback.
           mHandler.postDelayed(this, 1500);
       }
    };
    
	ImageButton b_overflow;

	SharedPreferences pref;
	/**
	 * Counts 1, 2, 3 and then wraps: from 0 it becomes 1 (one dot); after reaching 3 it is reset
	 * to 0, so the next poll shows one dot again.
	 */
	int checkNetDots = 0;
	/**
	 * True only when both simReady and netReady are true; checkNet redraws the layout only when
	 * this value flips.
	 */
	boolean ready = false;
	boolean simReady = false;
	boolean netReady = false;
	Button startButton;
	Thread timerThread = null;
	boolean isRegisterRunning = false;
	/**
	 * Non-null while a registration is in flight, so that redraws of the registration stage do not
	 * start a second task; onPostExecute sets it back to null.
	 */
	RegisterTask regTask = null;
    

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Installs the handler for uncaught exceptions on every thread of the process, not only
		// this activity.
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
		context = this;

		Utils.addLog("Splash", "onCreate");
		
		// The "TMC" store holds FirstStart and the other flags that drawRootView and the
		// registration steps read and write.
		pref = getApplicationContext().getSharedPreferences("TMC", MODE_PRIVATE);
		
		// When the splash is disabled, Main is launched at once, but the rest of onCreate still
		// runs and builds this screen behind it.
		if(!App.showSplash){
			startMain(DortafenMobileClient.this);
		}
		else{
			stopServices();
		}
		// Window features must be requested before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		 

		setContentView(R.layout.splash);
		
		

		tv_desc = (TextView) findViewById(R.id.tv_descr);
		
		tv_net = (TextView) findViewById(R.id.tv_net);
		root = (LinearLayout) findViewById(R.id.add_root);
		
		b_overflow = (ImageButton)findViewById(R.id.b_overflow);
		
		b_overflow.setOnClickListener(new OnClickListener() {
			 @Override
		     public void onClick(View v) {
				 openOptionsMenu();
			 }
		});
		
		//Enheter med hårdvarumenyknapp behöver inte overflow knappen
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&  ViewConfiguration.get(this).hasPermanentMenuKey()) {
    		b_overflow.setVisibility(View.GONE);
    	}
		
		//Global LongClick i Nät rutan
		tv_net.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
            	AlertDialog.Builder alert = new AlertDialog.Builder(DortafenMobileClient.this);
            	alert.setTitle("Password Entry");
            	alert.setMessage("Enter password for device:");

            	// Set an EditText view to get user input 
            	final EditText input = new EditText(DortafenMobileClient.this);
            	input.setInputType(InputType.TYPE_CLASS_NUMBER);
            	
            	alert.setView(input);

            	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            	try {
            	String password = input.getText().toString();
            	Context context = getApplicationContext();
            	if(password.equals("ADMIN_PASSWORD")){
	            	Toast.makeText(context,"Correct password", Toast.LENGTH_SHORT).show();
	            	
	            	AlertDialog.Builder alert = new AlertDialog.Builder(DortafenMobileClient.this);
	            	alert.setTitle("Simcard Entry");
	            	alert.setMessage("Enter simcard for unit:");
	
	            	// Set an EditText view to get user input 
	            	final EditText input = new EditText(DortafenMobileClient.this);
	            	input.setInputType(InputType.TYPE_CLASS_NUMBER);
	            	
	            	alert.setView(input);
	
	            	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int whichButton) {
	            	try {
	            	String password = input.getText().toString();
	            	pref.edit().putBoolean("isSimidPassword", true).commit();
	            	pref.edit().putString("SimidPassword", password+"").commit();
	            	}
	            	catch (NumberFormatException nfe){
	            	}
	            	}
	            	});
	
	            	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int whichButton) {
	            	// back to screen 
	            	}
	            	});
	
	            	alert.show();
            	}
            	else{
            		Toast.makeText(context,"Incorrect password!", Toast.LENGTH_SHORT).show();
            	}
            	}
            	catch (NumberFormatException nfe){
            	}
            	}
            	});

            	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            	// back to screen 
            	}
            	});

            	alert.show();
            	return true;
            }
        });

		// The start button is created once and reused: drawRootView detaches it with
		// removeAllViews before re-adding it, so it never has two parents.
		startButton = new Button(context);
        startButton.setOnClickListener(this);
        
		startButton.setText("Väntar på nätverk och simkort..");
		
		
		// Sets the readiness flags before the first layout is drawn; if ready flips here, checkNet
		// already redraws, so drawRootView may run twice.
		checkNet();
		drawRootView();
		
	}
	
	public void checkNet(){
		// Remembers the previous readiness so a change can be detected at the end.
		boolean r = ready;
		checkNetDots++;
		String dots = "";
		for (int i = 0; i < checkNetDots; i++) {
			dots = dots+".";
        }
		String net;
		String sim;
		
		
		// A result of -1 from Utils.isOnline is treated as offline; any other value counts as
		// connected.
		if(Utils.isOnline(context) != -1){
			net = "<font color=green>Uppkopplad "+dots+"</font>";
			netReady = true;
		}
		else{
			net = "<font color=red>Ej uppkopplad "+dots+"</font>";
			net = net+(Utils.isFlightModeEnabled(context) ? "<br><font color=red>Fel: </font>Flygplansläge aktiverat!" : "");
			netReady = false;
		}
		
		String readySIM = Utils.getSimidFromTelephonyManager(context);
		// A null SIM id means the SIM is not ready; ready is cleared here and is also recomputed
		// below.
		if (readySIM == null) {
			sim = "<font color=red>Simkort ej redo "+dots+"</font>";
			ready = false;
			simReady = false;
		} else {
			try {
				simid = readySIM;
				sim = "<font color=green>" + simid + " "+dots+"</font>";
				simReady = true;
			} catch (Exception e) {
				simid = "NoSimcardInserted";
				sim = "<font color=red>Simkort ej redo "+dots+"</font>";
				simReady = false;
			}
		}
		
		if(simReady && netReady){
			ready = true;
		}
		else{
			ready = false;
		}

		tv_net.setText(Html.fromHtml(
    			"Status Nätverk: "+net+"<br>"+
    			"Status Simkort: "+sim));
		
		if(checkNetDots >= 3){
			checkNetDots = 0;
		}
		// The button's enabled state is refreshed on every poll, even when no redraw follows.
		startButton.setEnabled(ready);
		
		// Redrawing only on a change keeps the 1.5-second poll from rebuilding the views each
		// time.
		if(r != ready){
			drawRootView();
		}
		
	}
	
	/**
	 * Rebuilds root for the first matching stage, in priority order: not the default home screen,
	 * then FirstStart (default true), then ready to start.
	 */
	public void drawRootView() {
		
		Log.v("TMC", "DRAWROOTVIEW");
		boolean firstStart = pref.getBoolean("FirstStart", true);

		boolean standard = Utils.isStandardHome(context);

		// Clearing first means each call replaces the content instead of appending to it.
		root.removeAllViews();

		if (!standard) {
			Utils.addLog("Splash", "Visar standardhomeSplash");
			tv_desc.setText(Html
					.fromHtml("<p>Välkommen till <br><b>" + getString(R.string.app_name) + "</b></p><small>"
							+ "<p><b>Steg 1: Standardhemskärm</b><br><i>Steg 2: Registrering</i><br><i>Steg 3: Systeminställningar</i><br><i>Steg 4: Behörighetskontroll</i><br><i>Steg 5: Redo för start</i></p></small>"));
			TextView homeText = new TextView(context);

			homeText.setText(Html
					.fromHtml("<p>Du måste välja Dortafen Mobile Client som Standardåtgärd för att fortsätta.</p>"
							+ "<p>Tryck på telefonens Hem-knapp och markera <i>'Använd som standardåtgärd'</i> och välj sedan Dortafen Mobile Client.</p>"));
			homeText.setTextColor(Color.BLACK);
			root.addView(homeText);
			
			Button chooseHomeButton = new Button(context);
			chooseHomeButton.setText("Välj som hemskärm");
			chooseHomeButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					FakeHome.showChooser(DortafenMobileClient.this);

				}
			});
			root.addView(chooseHomeButton);
		}
		else if (firstStart) {
			Utils.addLog("Splash", "Visar firstStartSplash");
			
			tv_desc.setText(Html
					.fromHtml("<p>Välkommen till <br><b>" + getString(R.string.app_name) + "</b></p>" + "<small>"
							+ "<p><i>Steg 1: Standardhemskärm</i><br><b>Steg 2: Registrering</b><br><i>Steg 3: Systeminställningar</i><br><i>Steg 4: Behörighetskontroll</i><br><i>Steg 5: Redo för start</i></p></small>"));

			// Registration needs both a network and a SIM id, so the form is built only when
			// ready; otherwise hints are shown instead.
			if (ready) {
				root.addView(createFirstStart());
			} else {
				TextView tv2 = new TextView(context);
				tv2.setText(Html.fromHtml("<b>Väntar på nätverk och simkort..\n"+
						"När internetkoppling samt simkortet hittas går processen vidare.</b>"));
				root.addView(tv2);
				
				if (!netReady) {
				
					// Tries to switch mobile data on automatically at each redraw while offline;
					// the button offers a second method and shows a toast if it returns false.
					Utils.setMobileDataEnabled(context, true);
					
					Button mobileDataButton = new Button(context);
					mobileDataButton.setText("Aktivera mobil-data/paket-data");
					mobileDataButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							if(!Utils.setMobileDataEnabled2(context)){
							Toast.makeText(context, "Aktiveringen misslyckades. Aktivera själv genom enhetens inställningar, eller kontakta administratör.", Toast.LENGTH_LONG).show();
							}
						}
					});
					root.addView(mobileDataButton);
				
				}

				if (!simReady) {

					TextView simText = new TextView(context);
					simText.setText(Html.fromHtml("Simkortet kan inte läsas, Sitter simkortet i korrekt?"));
					root.addView(simText);
				}

			}

		}
		else {
			Utils.addLog("Splash", "Visar starta-dortafen-Splash");

			tv_desc.setText(Html
					.fromHtml("<p>Välkommen till <br><b>" + getString(R.string.app_name) + "</b></p>"
							+ "<p><small><b>Redo för start</b></small></p>"));

			if (ready) {
				startButton.setText("Starta Dortafen");
			} else {
				startButton.setText("Väntar på nätverk och simkort..");
			}
			startButton.setEnabled(ready);

			root.addView(startButton);

			// Offered when the network is up but the SIM cannot be read.
			if (!simReady && netReady) {
				Button button = new Button(context);
				button.setText("Gör om registrering");
				button.setEnabled(true);
				root.addView(button);
				
				button.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Clearing every preference resets FirstStart to its default of true, so
						// the redraw returns to the registration stage.
						pref.edit().clear().commit();
						drawRootView();
						
					}
				});
			}
		}
		
		
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Utils.addLog("Splash", "onStart");
		
	}

	@Override
	public void onNewIntent(Intent i){
		super.onNewIntent(i);  
		String action = i.getAction();
		Utils.addLog("Splash", "onNewIntent action:"+action);
		
		drawRootView();
		
		if(action != null){
			// Both search and assist intents send the same "ToggleZoom" broadcast; the null check
			// above keeps the equals call in the second branch from failing.
			if(Intent.ACTION_SEARCH.equals(i.getAction())){
				Intent intent = new Intent();
				intent.setAction("ToggleZoom");
				sendBroadcast(intent);
		    }
		    else if(i.getAction().equals(Intent.ACTION_ASSIST)){
		    	Intent intent = new Intent();
				intent.setAction("ToggleZoom");
				sendBroadcast(intent);
		    }
		}
		
	}
	
	@Override
	public void onResume(){
		 
	    super.onResume();  
		// The resume and pause notifications to App are paired, one in onResume and one in
		// onPause.
		App.activityResumed();
		
	    Utils.addLog("Splash", "onResume");

	    if(!App.showSplash){
			startMain(DortafenMobileClient.this);
		}
	    
	    drawRootView();
	    
	    // start it with just a 100ms delay
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);
	}
	
	@Override
	public void onPause()
	{
		Utils.addLog("Splash", "onPause");
		
		// Stops polling while paused, so checkNet does not update views that are not on screen.
		mHandler.removeCallbacks(mUpdateTimeTask);
		
	    super.onPause();
	    App.activityPaused();
	}
	
	public void startMain(final Context context){
		Intent intent = new Intent(context, Main.class);
		// setFlags replaces any existing flags with just no-animation.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(intent);
	}
	
	
	@Override
	public void onClick(View src) {
		
		if(src.equals(startButton)){

			boolean simOK = Utils.checkSimidFriendly(context);
			
			
			// The stored message result is reset to 0 whether or not the SIM check passes.
			pref.edit().putInt("lastNewMessageResult", 0).commit();
			
			// On a passing SIM check, the start time is recorded, the error count is reset and an
			// event is sent before Main opens.
			if (simOK) {
				App.lastStart = System.currentTimeMillis();
				App.resetErrorCount();
				App.sendEvent("Low", "Button Start Dortafen pressed.");
				Utils.addLog("Splash", "Användare klickar starta app, SIMID-kontroll korrekt");
				startMain(DortafenMobileClient.this);
			}
			else{
				
				Utils.addLog("Splash", "Användare klickar starta app, SIMID-kontroll ej korrekt! Rensar inställningar...");
				
				// A failed check forces the registration stage on the redraw below.
				pref.edit().putBoolean("FirstStart", true).commit();
				
			    CharSequence text = "SimID-kontroll misslyckades.\nKontrollerar registrering..";
			    int duration = Toast.LENGTH_SHORT;

			    Toast toast = Toast.makeText(context, text, duration);
			    toast.show();
				
				drawRootView();
			}
			
		}
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread.
	 * It returns null when the exchange completes, even if the server declines, and an error
	 * message only when an exception occurs.
	 */
	private class RegisterTask extends AsyncTask<String, String, String> {

		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible to the UI thread.
		 */
		boolean success = false;

		@Override
		protected void onPreExecute() {
			Utils.addLog("Splash", "RegisterTask Started ");
			// Reads the initTextView field at run time, so it updates whichever view
			// createFirstStart built last.
			initTextView.setText("Hämtar initeringsinformation..");
		}
		
		@Override
		protected String doInBackground(String...arg0) {
			Socket socket = null;
			try {
				String host = App.getHostFailsafe().getHost();
				Utils.addLog("Splash", "RegisterTask Host - " + host + "");
				
				InetAddress addr = InetAddress.getByName(host);

				// The port comes from a string resource, so a non-numeric value throws here and
				// ends in the generic catch.
				socket = new Socket(addr, Integer.parseInt(getResources().getString(R.string.host_port)));

				// Reads time out after 10 seconds; a stalled server therefore ends as an exception
				// and the user sees the network-error message.
				socket.setSoTimeout(10000);
				OutputStream out = socket.getOutputStream();
				InputStream in = socket.getInputStream();
				
				XmlHandler xmlh = new XmlHandler();
				// The server speaks first; its greeting is read and logged before the setup
				// request is written.
				HashMap<String, String> responseMap = xmlh.receiveXml(in);
				Utils.addLog("Splash", "RegisterTask response: " + responseMap.get("string"));
				
				String str = "<pg><setup><simid>" + simid + "</simid></setup></pg>";
				out.write(str.getBytes());
				Utils.addLog("Splash", "RegisterTask sending: " + str);
				responseMap = xmlh.receiveXml(in);
				// Success requires a "setup" key whose value equals "true" ignoring case; a
				// missing key or any other value leaves success false without an error message.
				if (responseMap.containsKey("setup")) {
					if (responseMap.get("setup").equalsIgnoreCase("true")){
						success = true;
					}
				}
				Utils.addLog("Splash", "RegisterTask success: " + success);

				// Close the socket so that any other software can use it

				socket.close();
				in.close();
				out.close();
				// The last-communication time is recorded in memory and in preferences only when
				// no exception occurred.
				Thread.sleep(200);
				App.UploaderSyncLastCom = System.currentTimeMillis();
				
				SharedPreferences.Editor editor = pref.edit();
				editor.putLong("lastcom", App.UploaderSyncLastCom);
				editor.commit();
				
			} catch (Exception exception) {
				Utils.addLog("Splash", "RegisterTask Error - " + exception.toString());
				exception.printStackTrace();
				// Closes the socket if it was opened, so a failed exchange does not leave the
				// connection open.
				if (socket != null)
					try { socket.close(); } catch (IOException e) { }
				
				// Unknown-host failures are counted by the host failsafe, which supplies the host
				// for each attempt.
				if(exception instanceof UnknownHostException){
					App.getHostFailsafe().addUnknownHostCount("Splash");			
				}
				
				exception.printStackTrace();
				return "Ett nätverksfel har inträffat.\nKontrollera att simkortet samt nätverket är redo och försök igen.";
			}
			return null;

		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null){
				Toast.makeText(DortafenMobileClient.this, result, Toast.LENGTH_LONG).show();
			}
			
			Utils.addLog("Splash", " FS: Finns i databasen: " + success);

			if (!success) {
				
				// The "Försök igen" label is what the OK button's listener checks to choose its
				// retry branch.
				okButton.setText("Försök igen");
				
				initTextView.setText("Detta simkortsnummer är ännu inte registrerat.\n" +
						"Tryck på knappen nedan när enheten är registrerad.\n");
				
				okButton.setEnabled(true);

			} else {
				okButton.setText("OK");
				initTextView.setText("Informationen är hämtad.\nTryck OK för att gå vidare.");
				okButton.setEnabled(true);
				
				App.setSimID(simid);
				
				// Clearing FirstStart makes the following redraw show the start stage instead of
				// registration.
				SharedPreferences.Editor editor = context.getSharedPreferences("TMC", MODE_PRIVATE).edit();
				editor.putBoolean("FirstStart", false);
				editor.commit();
				
				drawRootView();
				Utils.addLog("Splash", "Good to go");
			}
			
			// Cleared last, so the next createFirstStart call, such as a retry, can start a new
			// task.
			regTask = null;
		}
	}
	
	/**
	 * Called by drawRootView on each redraw of the registration stage; it also rewrites the
	 * default sound and debug flags every time.
	 */
	public LinearLayout createFirstStart() {
		Utils.addLog("FirstStart", "createFirstStart");
		
		port = Integer.parseInt(getString(R.string.host_port));

		pref = getSharedPreferences("TMC", MODE_PRIVATE);
		
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("cb_soundvib", true);
		editor.putBoolean("DebugAutoAnswer", false);
		editor.putBoolean("DebugToast", false);
		editor.putBoolean("DebugAdmin", false);
		editor.putBoolean("DebugPopup", true);
		editor.putBoolean("DebugSettings", false);
		editor.putBoolean("DebugProcessAdministrator", true);
		editor.commit();

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);

		// The SIM id is read again here, so registration uses the value current when the form is
		// built.
		simid = Utils.getSimidFromTelephonyManager(context);
		Utils.addLog("Splash", "FS: Started.. " + simid);
		
		initTextView = new TextView(this);
		initTextView.setTextColor(Color.BLACK);
		initTextView.setTextSize(18);
		initTextView.setText("Hämtar initeringsinformation..");
		
		TextView simIDText = new TextView(this);
		simIDText.setTextColor(Color.BLACK);
		simIDText.setText(Html.fromHtml("<p>Ditt simkorts-nummer:</p><p><big>"+simid+"</big></p>"));
		
		okButton = new Button(this);
		okButton.setText("OK");
		okButton.setWidth(200);
		// Stays disabled until onPostExecute enables it with either a retry or a confirm label.
		okButton.setEnabled(false);

		ll.addView(simIDText);
		ll.addView(initTextView);
		ll.addView(okButton);
		
		// Views built by an earlier call are replaced, but a running task keeps updating them
		// through the activity fields, which now point at the new views.
		if(regTask == null){
			regTask = new RegisterTask();
			regTask.execute();
		}
        
		
		
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The retry branch just redraws; because regTask is already null by then,
				// createFirstStart starts a fresh task.
				if(okButton.getText().equals("Försök igen")){
					
					Utils.addLog("Splash", "FS: Försöker igen");
					drawRootView();
				}
				else{
					
					// Repeats the writes that onPostExecute makes on success, so pressing OK
					// confirms registration and moves on to the start stage.
					App.setSimID(simid);
					SharedPreferences pref = getSharedPreferences("TMC", MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("FirstStart", false);
					editor.commit();
					
					drawRootView();
					Utils.addLog("FirstStart", "Good to go");
				}
				
			}
		});

		return ll;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		boolean result = super.onCreateOptionsMenu(menu);   
		
		// Items 3 and 5 carry intents; onOptionsItemSelected returns false for them, so Android
		// starts the attached intent itself.
		menu.add(0, 1, 0, "About").setIcon(android.R.drawable.ic_dialog_info);
		
		menu.add(0, 3, 0, "Epostklient").setIcon(android.R.drawable.sym_action_email).setIntent(getPackageManager().getLaunchIntentForPackage("com.google.android.gm"));
		menu.add(0, 5, 0, "Enhetsinställningar").setIcon(android.R.drawable.ic_menu_preferences).setIntent(new Intent(android.provider.Settings.ACTION_SETTINGS));
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    	
	    	// Only id 1 is handled explicitly; id 6 opens the GPS settings and falls through to
	    	// return true.
	    	switch (item.getItemId()) {
	        case 1:
	        	startActivity(new Intent(this, About.class));
	      	return true;
	        
		case 6:
			Utils.openGPSSettings(context);
			break;
			
	        default:
	            return false;
	    }

	  return true;
	
	}

	/**
	 * Required by the superclass; it does nothing here.
	 */
	@Override
	public void setContent(boolean showContent) {
		
	}

	@Override
	public void onBackKeyPressed() {
		
	}

}
