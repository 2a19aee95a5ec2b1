/*
 * Runs the main order screen: it shows the order text stored under "AcceptedOrder", keeps the
 * error, update, GPS, message and check-in buttons in step with device and service state, and
 * reacts to broadcast actions from the background services. Startup goes onCreate, then init, then
 * runUpdateTask; when the services are not running, runUpdateTask hands off to checkStart, which
 * runs Utils.checkSimid, starts the services and sends pending exception files. UpdateTask reads
 * the database off the UI thread and rebroadcasts the order status as NewOrder or AcceptOrder to
 * this activity's own receiver. It then stores an accepted order, redraws through setContent and
 * scrolls to the nearest past time tag. Shared state lives in the preferences file and static App
 * fields, and boolean guards keep overlapping runs from piling up; the overridden finish clears
 * every preference, so a later FirstStart check reads its default of true.
 */
package com.dortafen.client.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortafen.client.App;
import com.dortafen.client.R;
import com.dortafen.client.com.RestHandler;
import com.dortafen.client.com.Uploader;
import com.dortafen.client.database.DataLayer;
import com.dortafen.client.exceptionhandler.CustomExceptionHandler;
import com.dortafen.client.exceptionhandler.ExceptionUtils;
import com.dortafen.client.general.NativeLayout;
import com.dortafen.client.general.NativeLayout.NativeListener;
import com.dortafen.client.general.Utils;
import com.dortafen.client.location.LocationSettings;
import com.dortafen.client.objects.MyScrollView;
import com.dortafen.client.objects.SuperActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Every button of the screen is routed through this class's single onClick; the overflow button,
 * content area and dialogs use anonymous listeners instead.
 */
public class Main extends SuperActivity implements OnClickListener{
	private static final String TAG = "Main";
		
	/*	Variables	*/			
	private Context c;
	private LinearLayout content, ll_top;
	/**
	 * pb_com and iv_com swap visibility in UpdateTask: the progress bar is shown while
	 * communication is online, the image while it is not.
	 */
	private ProgressBar pb_com;		
	private ImageView iv_com;		
	/**
	 * Created together with the activity on the main thread, so everything posted to it runs on
	 * the UI thread; background code such as checkForNewErrors and the scroll thread uses it to
	 * touch views.
	 */
	Handler handler = new Handler();		
	private SharedPreferences pref;	
	private ImageButton b_overflow;	
	private Button b_update, b_error, b_accept, b_prevOrder, b_sendCustom, b_gps, b_checkIn;
			
	private Animation animation;
	/**
	 * Non-null while an UpdateTask is pending or running; its onPostExecute sets this back to null
	 * so runUpdateTask can start the next one.
	 */
	UpdateTask updateTask = null;
	/**
	 * Set while a scroll thread is alive so repeated runScrollScrollView calls start only one
	 * thread at a time.
	 */
	boolean scrollerrunning = false;
	boolean updaterunning = false;
	/**
	 * Set in checkStart.onPreExecute and cleared at the end of its onPostExecute; while it is set,
	 * runUpdateTask only calls startServices instead of starting a second checkStart.
	 */
	boolean isCheckStartRunning = false;
	
	AlertDialog updateDialog = null;
	AlertDialog alertDialog = null;
	/**
	 * Re-entry guards for checkForNewUpdate and checkForNewErrors; the error guard is cleared only
	 * inside the posted UI runnable, so calls made before the main thread runs it return at once.
	 */
	boolean checkingUpdate = false;
	boolean checkingErrors = false;
	/**
	 * Makes launchErrorDialog write the offline exception file at most once per activity instance,
	 * however many times the dialog opens.
	 */
	private boolean sentConnectionError = false;
	/**
	 * Non-null while a message-count task is in flight; TryNewMessage broadcasts are ignored until
	 * its onPostExecute resets this.
	 */
	restHandlerTask restHandlerTask = null;
	
	private BroadcastReceiver broadcast = null;
	protected PowerManager.WakeLock mWakeLock;
	
	/**
	 * Last accepted order text; UpdateTask writes it from its background thread and returns it,
	 * and the detail and history dialogs pass it on as their "xml" extra.
	 */
	private String inputXml = "";
	
	private static final int POSITION = 0;
	private static final int SYNC = 1;
	private static final int ACCEPT = 2;
	/**
	 * CUSTOM is the type passed to Uploader when answering requestTextRec and requestTextRead
	 * broadcasts.
	 */
	private static final int CUSTOM = 3;
	
	/*	Lifecycle	*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		Utils.addLog("Lifecycle", "Main onCreate");
		// Installed before anything else so a crash anywhere in the app, including the deliberate
		// one in reportError, goes through CustomExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
		c = this;
		
		// Same preferences file that finish clears and that the services and other screens read,
		// so keys such as "AcceptedOrder" and "lastNewMessageResult" are shared with them.
		pref = c.getApplicationContext().getSharedPreferences(c.getString(R.string.sharedPreferences), MODE_PRIVATE);	
		
		//Load acceptedOrders and Checkedinorders HashMaps
		App.getHashMaps();

		//check if destinations are correctly saved in acceptedOrders and CheckedinOrders
		checkIfMapsIsReversed();

		// FirstStart defaults to true, so a missing key, for example after finish has cleared the
		// file, also ends the activity instead of building the screen.
		if (pref.getBoolean("FirstStart", true)) {
			finish();
		}
		else {
			App.showSplash = false;
			init();
			runUpdateTask(false);
			Utils.addLog("Main", "Init done! Started updateTask");
		}	
	}

	/**
	 * Must run after App.getHashMaps so both maps are loaded. A map counts as reversed when some
	 * value contains a colon while its key does not; each map is checked on its own and can call
	 * App.reverseMaps, so both loops may trigger it in one pass, and empty maps trigger nothing.
	 */
	private void checkIfMapsIsReversed() {
		String value;
		for (String key : App.acceptedOrders.keySet()) {
			value = App.acceptedOrders.get(key);
			if (value.contains(":") && !key.contains(":")) {
				App.reverseMaps();
				break;
			}
		}
		for (String key : App.checkedInOrders.keySet()) {
			value = App.checkedInOrders.get(key);
			if (value.contains(":") && !key.contains(":")) {
				App.reverseMaps();
				break;
			}
		}
	}
		
	/**
	 * With the services running, it starts at most one UpdateTask and then runs the error and
	 * update checks; without them, it starts the startup task once, and later calls only retry
	 * startServices. checkTimeDif is passed to UpdateTask to decide whether the communication
	 * indicator is refreshed.
	 */
	public void runUpdateTask(boolean checkTimeDif) {	
		boolean isServicerunning = Utils.isServiceRunning(c);
		Utils.addLog("Main", "runUpdateTask: checkTimeDif?=" + checkTimeDif + ", isServicerunning?=" + isServicerunning);
		if (isServicerunning) {				
			if (updateTask == null) {
				Utils.addLog("Main", "runUpdateTask: execute UpdateTask to update UI");
				updateTask = new UpdateTask(checkTimeDif);
				updateTask.execute();	
			}
			else
				Utils.addLog("Main", "runUpdateTask: updateTask already running");
			// The runnable is called directly, not posted, so both checks run on whatever thread
			// called runUpdateTask, which from checkStart is a background thread.
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					checkForNewErrors();
					checkForNewUpdate();						
				}
			};	
			r.run();
		} else {
			Utils.addLog("Main", "runUpdateTask: Services not running, executing Startup-process.");
			if (!isCheckStartRunning) 
				new checkStart().execute();
			else 
				startServices();
		}					
	}	
	
	/**
	 * Builds the screen once: wake lock, full-screen layout, view lookups, zoom sizes, initial
	 * content, listeners, the blinking animation and the broadcast receiver that drives the accept
	 * button and the dialogs.
	 */
	public void init(){
		//Begär Wakelock
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The dim wake lock keeps the screen on while the activity lives and is released only in
		// onDestroy.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
		        "Wake lock");
		
		if (mWakeLock != null)
			if (!mWakeLock.isHeld())
				mWakeLock.acquire();
		
		// requestWindowFeature has to come before setContentView, otherwise the platform refuses
		// it, so this order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.view);
	
		Bundle extras = getIntent().getExtras();		
		// A launch extra "illegalProcess" is wrapped between two string resources and shown as a
		// long toast; onNewIntent repeats this for intents delivered later.
		if (extras != null) {
			if (extras.containsKey("illegalProcess")) {
				String s = c.getString(R.string.illegalProcess1) + " " + extras.getString("illegalProcess") + " " + c.getString(R.string.illegalProcess2);
				showCustomToastLong(s);
			}
		}
		
		ll_top				= (LinearLayout) 	findViewById(R.id.top);		
		b_accept			= (Button) 			findViewById(R.id.b_top);
		b_prevOrder 		= (Button)			findViewById(R.id.b_prev_order);
		b_checkIn			= (Button) 			findViewById(R.id.b_check_in);
		b_sendCustom		= (Button) 			findViewById(R.id.b_send_custom);
		b_update 			= (Button) 			findViewById(R.id.b_update);
		b_error 			= (Button) 			findViewById(R.id.b_error);
		b_gps				= (Button)			findViewById(R.id.b_gps);
		pb_com 				= (ProgressBar) 	findViewById(R.id.pb_com);
		iv_com 				= (ImageView) 		findViewById(R.id.iv_com);
		iv_com.setVisibility(View.GONE);
		ll_top.setVisibility(View.GONE);
		// A maximum of 1 lets the bar serve as a plain on/off indicator.
		pb_com.setMax(1);	
		
		b_overflow = (ImageButton)findViewById(R.id.b_overflow);
		b_overflow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		
		// On devices with a hardware menu key the overflow button is hidden, since that key
		// already opens the options menu.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		    if(ViewConfiguration.get(this).hasPermanentMenuKey()){
		    	b_overflow.setVisibility(View.GONE);
		    }
		
		Display display = getWindowManager().getDefaultDisplay(); 
	    int width = display.getWidth();
	    int height = display.getHeight();
	    
	    // Height is capped at width, then i = width / 2.4 capped at 450 and App.wvZoom = height /
	    // 3 capped at 210. A 720x1280 portrait screen gives height 720, i = 300 and wvZoom 240,
	    // reduced to 210; a 480x800 screen gives i = 200 and wvZoom 160.
	    if (height >= width) {
	    	height = width;
	    }

	    int i = (int) (width / 2.4);
	    
	    if (i > 450) i = 450;
    	
	    App.wvZoom = height / 3;
	    if (App.wvZoom > 210) App.wvZoom = 210;
    
    	// Stored on every init, so the "zoomlevel" value always follows the current display width.
    	pref.edit().putInt("zoomlevel", i).commit();
    	    
	    /*
	     * Ladda innehåll
	     */
		content = (LinearLayout) findViewById(R.id.content);
		// An empty stored order shows a loading placeholder; otherwise setContent(false) builds
		// the layout, skipping the rebuild when "lastDisplayed" already holds the same text.
		inputXml = pref.getString("AcceptedOrder", "");
		if (inputXml.equals("")) 
			setContent("Laddar..");
		else 
			setContent(false);
				
		/*
		 * Registrera event
		 */				
		content.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				openDetailDialog();
				return true;
			}
		});
			
		// All seven buttons share this class's onClick, which tells them apart by comparing the
		// view.
		b_accept.setOnClickListener(this);
		b_sendCustom.setOnClickListener(this);
		b_prevOrder.setOnClickListener(this);
		b_checkIn.setOnClickListener(this);
		b_update.setOnClickListener(this);
		b_error.setOnClickListener(this);
		b_gps.setOnClickListener(this);
		
		// Sets the check-in count before the first UpdateTask finishes; onResume refreshes it
		// again.
		updateCheckinBtn();
		
		/*
		 * Animation
		 */
		animation = new AlphaAnimation(1, 0.5f);
		// A 400 ms fade between full and half opacity that repeats forever in reverse; NewOrder
		// and onStart start it on the accept button, AcceptOrder clears it.
		animation.setDuration(400); 
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		
		
		/*
		 * Register Action-events from Smartphone/GPS-service
		 */
			IntentFilter intentfilter = new IntentFilter();
			// Each action listed here must have a branch below; actions are compared ignoring
			// case, except the screen-on action.
			intentfilter.addAction("UpdateDb");
			intentfilter.addAction("connectionError");
			intentfilter.addAction("AcceptOrder");
			intentfilter.addAction("NewOrder");
			intentfilter.addAction("requestTextRec");
			intentfilter.addAction("requestTextRead");
			intentfilter.addAction("requestTextSendError");
			intentfilter.addAction("requestTextTimeout");
			intentfilter.addAction("restartApplication");
			intentfilter.addAction("DownloadNewVersion");
			intentfilter.addAction("SimidInvalid");
			intentfilter.addAction("ToggleZoom");			
			intentfilter.addAction("UpdateGUI");
			intentfilter.addAction("TryNewMessage");
			intentfilter.addAction(Intent.ACTION_SCREEN_ON);
	        broadcast = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {					
					String s = intent.getAction();
					Utils.addLog("Main", "action-Context>" + s);
					
					// Screen-on is registered but deliberately does nothing.
					if(s.equals(Intent.ACTION_SCREEN_ON)){
						// nothing to do
					} else if (s.equalsIgnoreCase("UpdateDb")) {
						runUpdateTask(true);
					} else if (s.equalsIgnoreCase("connectionError")) {
						// The ringtone may fail, so it sits in its own try, and the vibration and
						// error dialog still follow.
						try {
							 Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						     Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
						     r.play();						
						} catch (Exception e) {
							e.printStackTrace();
						}
						Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
						v.vibrate(500);
						
						launchErrorDialog();
					} else if (s.equalsIgnoreCase("TryNewMessage")) {
						// Only one message-count task runs at a time; later requests are just
						// logged until it finishes.
						if (restHandlerTask == null) {
							restHandlerTask = new restHandlerTask();
							restHandlerTask.execute();	
						} else {
			                Log.i("TMC", "Broadcast Try New Message - Already running");
						}
					}    					
					else if (s.equalsIgnoreCase("NewOrder")) {
						// A new order shows the top bar, makes the accept button clickable and
						// blinking, and stores 0 under "ledig"; AcceptOrder turns the button
						// green, stops the blink and disables it again.
						ll_top.setVisibility(View.VISIBLE);
						b_accept.setClickable(true);
						b_accept.setBackgroundResource(R.drawable.btn_light_red);
						b_accept.setText("Ny körning!");
						b_accept.startAnimation(animation);
						pref.edit().putInt("ledig", 0).commit();
					} else if (s.equalsIgnoreCase("AcceptOrder")) {
						b_accept.setBackgroundResource(R.drawable.btn_green);
						b_accept.setText("Ingen ny körning");
						b_accept.clearAnimation();
						b_accept.setClickable(false);					
						pref.edit().putInt("ledig", 0).commit();
					} else if (s.equalsIgnoreCase("requestTextRec")) {
						// Received and read notices both send the same "ok" answer through
						// Uploader.
						new Uploader(CUSTOM, Main.this, null, 0, "ok", "requestcallanswer").doProcess();
					} else if (s.equalsIgnoreCase("requestTextRead")) {
						new Uploader(CUSTOM, Main.this, null, 0, "ok", "requestcallanswer").doProcess();
					} else if (s.equalsIgnoreCase("requestTextSendError") || s.equalsIgnoreCase("requestTextTimeout")) {
						// nothing to do
					} else if (s.equalsIgnoreCase("SimidInvalid")) {
						Utils.addLog("Main", "Received broadcast SIMID-INVALID, Clear all preferences and exit!");
						// An invalid SIM id clears every preference and then calls finish, which
						// clears again and stops the services.
						pref.edit().clear().commit();
						finish();
					} else if (s.equalsIgnoreCase("DownloadNewVersion")) {
						launchUpdateDialog();
					} else if (s.equalsIgnoreCase("ToggleZoom")) {
						// nothing to do
					} else if (s.equalsIgnoreCase("UpdateGUI")) {
						runUpdateTask(true);
					}
				}
	        };
	        // From API 33 the receiver is registered as not exported, so other apps cannot send it
	        // these actions; older versions use the plain call.
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
	        	registerReceiver(broadcast, intentfilter, Context.RECEIVER_NOT_EXPORTED);
	        else
	        	registerReceiver(broadcast, intentfilter);       
	}
	
	/**
	 * Opens the shared Dialog activity in history mode with the current order text;
	 * openDetailDialog does the same in details mode.
	 */
	private void openHistoryDialog() {
		Intent i = new Intent(this, Dialog.class);
		String title = "Tidigare utskick";
		i.putExtra("title", title);
		i.putExtra("xml", inputXml);
		i.putExtra("type", NativeLayout.PREVIOUS);		
		i.putExtra("button", c.getString(R.string.back));
		startActivity(i);
	}

	/**
	 * A missing activity declaration only gets logged, so the check-in button then does nothing
	 * visible.
	 */
	private void launchCheckIn() {
		try {
			startActivity(new Intent(this, CheckIn.class));			
		} catch (ActivityNotFoundException e) {
			Log.e("launchCheckIn", "launchCheckIn Activity failed: ", e);
		}
	}

	private void openDetailDialog() {
		Intent i = new Intent(this, Dialog.class);
		String title = c.getString(R.string.btn_detailedInformation);
		i.putExtra("title", title);
		i.putExtra("xml", inputXml);
		i.putExtra("type", NativeLayout.DETAILS);		
		i.putExtra("button", c.getString(R.string.back));
		startActivity(i);
	}

	/**
	 * Walks the view tree depth first. A view with a tag is parsed as a "yyyy-MM-dd HH:mm:ss" time
	 * and mapped from epoch milliseconds to its getTop, which is relative to its direct parent;
	 * its children are not visited. Unparsable tags are skipped, and equal times keep the offset
	 * of the last view visited.
	 */
	public HashMap<Long, Integer> getViewTags(View v, HashMap<Long, Integer> map) {
		if (v.getTag() != null) {
			if (v.getTag()!=null) {
				int r = v.getTop();
				String s = (String)v.getTag();	
				// Parses with the device default locale and time zone, so the stored times are
				// compared against the device clock in scrollScrollView.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				try {
					Date date = format.parse(s);
					map.put(date.getTime(), r);	
				} catch (Exception e) { }
			}
		} else if (v instanceof ViewGroup){
			ViewGroup vg = (ViewGroup)v;
			for (int t = 0; t < vg.getChildCount(); t++) {
				View v2 = vg.getChildAt(t);
				getViewTags(v2, map);
			}
		}
		return map;
	}

	/**
	 * The thread only checks that the first child of content is a MyScrollView and posts the
	 * scroll to the UI thread; the flag is cleared right after posting, before the scroll itself
	 * has run.
	 */
	public void runScrollScrollView() {
		if (scrollerrunning) 
			return;
		scrollerrunning = true;
		Utils.addLog("scrollScrollView", "runScrollScrollView Check running");

		Thread t = new Thread() {
			public void run() {
				final View v = content.getChildAt(0);
				if (v instanceof MyScrollView) {
					try {
						handler.post(new Runnable() {
							@Override
							public void run() {
								MyScrollView s = (MyScrollView) v;
								int r = scrollScrollView(s);
								if (r != -1) {
									s.scrollTo(0, r);
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						Utils.addLog("scrollScrollView", "runScrollScrollView error " + e.toString());
					}
				}

				scrollerrunning = false;
			}
		};
		t.start();
	}
	
	/**
	 * Returns the y offset to scroll to, or -1 when scrolling is blocked or no suitable tag
	 * exists; any exception also ends in -1.
	 */
	public int scrollScrollView(MyScrollView s) {
		Utils.addLog("scrollScrollView", "scrollScrollView started");
		try {	

			// A getLastUsed value below 30 counts as recent user interaction, and the scroll is
			// skipped so the user's own position is kept.
			if (s.getLastUsed() < 30) {
				Utils.addLog("scrollScrollView", "User interaction blocked Scroll, used WV less than 30s ago");
				return -1;
			}
			// Within the first 60 000 ms after App.lastStart no automatic scroll is done.
			if ((System.currentTimeMillis() - App.lastStart) < 60000) {
				Utils.addLog("scrollScrollView", "Blocked Scroll, started App less than 60s ago");
				return -1;
			}
			
			HashMap<Long, Integer> map = getViewTags(s, new HashMap<Long, Integer>());
			if (map != null) {				
				if (map.size() < 1) {
					Utils.addLog("scrollScrollView", "No Time-tags found in message");
					return -1;
				}
				else {
					// now finding current time tag (1)
					long currentTime = System.currentTimeMillis();
					ArrayList<Long> list = new ArrayList<Long>();
					// Keys are sorted ascending, so the last key below the current time is the
					// latest past tag. With tags at 08:00, 10:00 and 14:00 and a clock of 12:00,
					// closest ends as 10:00.
					SortedSet<Long> sorted = new TreeSet<Long>(map.keySet());
				    for(Long i : sorted) list.add(i);
				    long closest = 0;
				    for (Long k : list) {
				    	if (k < currentTime) {
				    		closest = k;
				    	}
				    }
				    
				    // closest stays 0 when every tag lies in the future; a past tag is used only
				    // if it is at most 86 400 000 ms (24 h) old, otherwise -1 is returned.
				    if (closest == 0) {
				    	Utils.addLog("scrollScrollView", "Found no Time-tags to scroll to. Either too new, or doesnt exist" ); 
				    }
				    else if ( (currentTime - closest) <= (86400000 /* 24 h */) ) {
				    	// finally. scroll to the current time tag neatly (2)
						    Utils.addLog("scrollScrollView", "Scrolling to current Time-tag (" + map.get(closest) + ")" );
						    return map.get(closest);
				    }
				    else {				        				    	
				    	Utils.addLog("scrollScrollView", "Found outdated Time-tags (Older than 24h)");
				    }
				}
			}
		} catch (Exception e) {}
	    return -1;
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		Utils.addLog("Lifecycle", "Main onStart");	
		// finish is called here but onStart carries on, so the status check below still runs.
		if (pref.getBoolean("FirstStart", true)) {
			finish();
		}		
		
		// run is called directly, so the database read happens on the UI thread; status "2" shows
		// the top bar without blinking, any other value shows it blinking.
		new Runnable() {
			@Override
			public void run() {
				DataLayer dl = new DataLayer(Main.this);
				final String sel = dl.selectString("Status");				
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!sel.equalsIgnoreCase("2")) {
							//Ej godkänd körning
							ll_top.setVisibility(View.VISIBLE);
							b_accept.startAnimation(animation);
						} else {
							ll_top.setVisibility(View.VISIBLE);
							b_accept.clearAnimation();
						}
					}
				});				
			}
		}.run();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Configuration changes are handled by re-running the UI update with the communication
		// check.
		runUpdateTask(true);		
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Utils.addLog("Lifecycle", "Main onNewIntent " + intent.getAction());
		Bundle extras = intent.getExtras();		
		if (extras != null) {
			if (extras.containsKey("illegalProcess")) {
				String s = c.getString(R.string.illegalProcess1) + " " + extras.getString("illegalProcess") + " " + c.getString(R.string.illegalProcess2);
				showCustomToastLong(s);
			}
		}
		if (intent.getAction() != null) {
			// Search intents and assist intents currently lead to no action here.
			if (!Intent.ACTION_SEARCH.equals(intent.getAction())) {
				if (intent.getAction().equals(Intent.ACTION_ASSIST)) {

				}
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		App.activityPaused();
		// Any update dialog is dismissed when the screen pauses; the error dialog is left as is.
		if (updateDialog != null) updateDialog.dismiss();
		Utils.addLog("Lifecycle", "Main onPause");
		App.isMainActive = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		App.activityResumed();
		Utils.addLog("Lifecycle", "Main onResume");
		// The order text is reloaded from preferences so changes made by other screens while
		// paused are shown.
		content = (LinearLayout) findViewById(R.id.content);
		inputXml = pref.getString("AcceptedOrder", "");
		updateCheckinBtn();
		if (inputXml.equals("")) 
			setContent("Laddar..");
		else
			setContent(false);		

		// startServices runs before runUpdateTask, so the service check inside runUpdateTask
		// usually finds them running and goes straight to UpdateTask.
		startServices();	
		runUpdateTask(true); 
		App.isMainActive = true;
	}

	/**
	 * Shows checked-in orders over all orders: 2 checked in and 3 still accepted reads "2/5"; two
	 * empty maps read "0/0".
	 */
	private void updateCheckinBtn() {
		int checkedIn = App.checkedInOrders.size();
		String countText = checkedIn + "/" + (App.acceptedOrders.size() + checkedIn);
		b_checkIn.setText(countText);		
	}
	
	@Override
	public void finish() {
		Utils.addLog("Main", "Running Finish, Clearing settings..");
		// Clearing everything resets FirstStart to its default, so the next launch of this
		// activity finishes at once until the flag is stored again elsewhere.
		pref.edit().clear().commit();
		App.showSplash = true;
		stopServices();
		super.finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.addLog("Lifecycle","Main onDestroy");
		// The wake lock is released only if held, and the receiver unregistered only if init
		// created it, because onCreate skips init on a first start.
		if (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();
		if (broadcast != null)
			unregisterReceiver(broadcast);
		
		// The layout is only set by init, which runs when FirstStart is false; after finish has
		// cleared the preferences the flag reads true and the drawable cleanup is skipped.
		boolean firstStart = pref.getBoolean("FirstStart", true);
		if (!firstStart) {
			try {
				View rootView = findViewById(R.id.rootview);
				unbindDrawables(rootView);
				System.gc();			
			} catch (Exception e) {
				
			}	
		}
    }
	
	/*
	 * 	#####Ange hur knapparna ska fungera######
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(b_accept)) {	
			Intent i = new Intent(this, Notify.class);
			startActivity(i);			
		} else if (v.equals(b_sendCustom)) {
			startActivity(new Intent(this, ChatDialog.class));
			// Opening the chat resets the button and stores 0 as the last unread result, so the
			// next non-zero count from restHandlerTask raises a notification again.
			setButtonCustomMessagesCount(0);
			pref.edit().putInt("lastNewMessageResult", 0).commit();
			//Cancel notification 
			ChatDialog.cancelNotification(this);			
		}  
		else if (v.equals(b_prevOrder)) {	
			openHistoryDialog();
		}
		else if(v.equals(b_update)){
			launchUpdateDialog();
		}
		else if(v.equals(b_error)){
			launchErrorDialog();
		}
		else if(v.equals(b_gps)){
			// Shows the satellite count from LocationSettings as a toast.
			String satsinfix = "Din enhet ser just nu " + LocationSettings.getLastSatellitesInFix() + 
					" satelliter.";
			Utils.showToastToUser(c,satsinfix);

		}
		else if(v.equals(b_checkIn)){
			launchCheckIn();
		}
	}

	/**
	 * Counts the view itself plus all descendants: a layout holding one TextView counts 2.
	 */
	public int getViewCount(View v) {
		int count = 1;
		if (v instanceof ViewGroup){
			ViewGroup vg = (ViewGroup)v;
			for (int t = 0; t < vg.getChildCount(); t++) {
				View v2 = vg.getChildAt(t);
				count += getViewCount(v2);
			}
		}
		return count;
	}

	@Override
	public void setContent(boolean forceRedraw) {
		// Fewer than 3 views means content holds at most one child with no children of its own,
		// such as a placeholder TextView, so the order layout is always rebuilt in that case.
		int vc = getViewCount(content);
		if (vc < 3) {
			forceRedraw = true;
		}
        inputXml = pref.getString("AcceptedOrder", "");        
        
        if(!inputXml.equals("")){ 
        	String ss = pref.getString("lastDisplayed", " - ");
        	// "lastDisplayed" holds whatever was last shown; identical order text skips the
        	// rebuild unless it is forced, and a placeholder written by setContent(String) never
        	// matches order text.
        	if (!inputXml.equals(ss)) {        	
        		pref.edit().putString("lastDisplayed", inputXml).commit();        	
        		content.removeAllViews();
        		content.addView(NativeLayout.layoutFromString(NativeLayout.MAIN, inputXml, contentListener));
        	} 
        	else {
        		if (forceRedraw) {
        			pref.edit().putString("lastDisplayed", inputXml).commit();        	
            		content.removeAllViews();
            		content.addView(NativeLayout.layoutFromString(NativeLayout.MAIN, inputXml, contentListener));
            	}
        	}
        } else {
        	// " - " is also the default read above, so a later order is never taken as already
        	// displayed.
        	pref.edit().putString("lastDisplayed", " - ").commit();
        	setContent("Ingen order.");
        }
	}
	/**
	 * Replaces content with one black 24 sp text line and records that text as displayed.
	 */
	public void setContent(String s) {
		content.removeAllViews();
		TextView tv = new TextView(getBaseContext());
		tv.setText(s);
		tv.setTextSize(24);
		tv.setTextColor(Color.BLACK);
		content.addView(tv);
		pref.edit().putString("lastDisplayed", s).commit();
	}
	
	public void launchUpdateDialog(){
		updateDialog = new AlertDialog.Builder(this).create();
		// The version text comes from the "newVersionREST" preference and is empty when it is not
		// set.
		updateDialog.setTitle(c.getString(R.string.newupdate) + " " + pref.getString("newVersionREST", ""));
		updateDialog.setMessage(c.getString(R.string.newupdateDescr));
		updateDialog.setIcon(R.drawable.update);
		updateDialog.setButton2("Stäng", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		updateDialog.setButton("Uppdatera nu", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				Intent i = new Intent(Main.this, DownloadNewVersion.class);
				startActivity(i);
			}
		});
		updateDialog.show();
		
		/* Log event */
		App.sendEvent("Low", "Notified of update");
	}
	
	
	public void launchErrorDialog(){	
		
		// Returns while a dialog is already showing, so repeated connectionError broadcasts do not
		// stack dialogs.
		if (alertDialog != null) {
			if (alertDialog.isShowing()) {
				return;
			}
		}
		
		boolean gpsActive = Utils.isGPSActive(c);
		boolean autoTime = Utils.isAutotimeActive(c);					
		boolean uptimeTooBig = Utils.isUptimeBig();
		boolean isAirplaneActive = Utils.isFlightModeEnabled(c);
		boolean comOnline = Utils.isComOnline();
		
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(c.getString(R.string.errordialogtitle));

		LinearLayout ll = new LinearLayout(c);
		ll.setOrientation(LinearLayout.VERTICAL);
		ScrollView sv = new ScrollView(c);
		sv.addView(ll);

		// Each failing check adds one paragraph, and the GPS and time checks also add a button
		// that opens the related settings screen.
		if (!comOnline) {
			TextView tv2 = new TextView(c);
			String errorMessage = "-Din enhet har ingen internetkontakt.\nDetta gör att enheten inte kan kontakta Exempelbolaget och hämta körorders. Om problemet kvarstår,kontrollera enhetens inställningar, speciellt att MobilData är aktiverat.";
			tv2.setText(errorMessage);	
			ll.addView(tv2);

			// The exception is created only to be written to the exception file; it is not thrown.
			if (!sentConnectionError) {
				Exception e = new Exception("connectionErrorTEST");
				ExceptionUtils.writeExceptionToFile(getApplicationContext(), e);
				sentConnectionError = true;
			}
		}

		if (isAirplaneActive) {
			TextView tv2 = new TextView(c);
			String errorMessage = "-Flygplansläget är aktiverat på din enhet.\nDetta gör att enheten inte kan kontakta Exempelbolaget och hämta körorders. Inaktivera detta genom att hålla inne Power-knappen och välj 'Inaktivera Flygplansläge'.";
			tv2.setText(errorMessage);	
			ll.addView(tv2);			
		}

		if (uptimeTooBig) {
			TextView tv2 = new TextView(c);
			String errorMessage = "-Enheten har varit igång länge utan omstart.\nStäng av enheten efter avslutat pass och starta igen på morgonen.";
			tv2.setText(errorMessage);	
			ll.addView(tv2);	
		}

		if (!gpsActive || !LocationSettings.positioningNETWORK) {
			TextView tv2 = new TextView(c);
			tv2.setText("-Din enhets GPS eller nätverkspositioner är avaktiverade.\nAktivera Platsåtkomst, GPS-position samt Nätverks-position.");	
			ll.addView(tv2);
			
			Button openGPSSettings = new Button(c);
			openGPSSettings.setText("Aktivera GPS och Nätverksposition");
			openGPSSettings.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Utils.openGPSSettings(c);
					Toast.makeText (c, "Aktivera Platsåtkomst, GPS och Nätverksposition", Toast.LENGTH_LONG).show();
					// Network positioning is marked on and the error button hidden before the user
					// has changed anything, so the next checkForNewErrors does not flag it again.
					LocationSettings.positioningNETWORK = true;
					b_error.setVisibility(View.GONE);
					alertDialog.dismiss();
				}
			});
			ll.addView(openGPSSettings);
		}

		if (!autoTime) {
			TextView tv2 = new TextView(c);
			tv2.setText("-Din enhets automatiska nätverkstid är inte aktiverat.");	
			ll.addView(tv2);
			
			Button openTimeSettings = new Button(c);
			openTimeSettings.setText("Aktivera nätverkstid");
			openTimeSettings.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					b_error.setVisibility(View.GONE);
					Utils.openTimeSettings(c);
					alertDialog.dismiss();
				}
			});
			ll.addView(openTimeSettings);
		}
		alertDialog.setIcon(R.drawable.alert);
		alertDialog.setView(sv);
		// OK hides the error button and re-runs checkForNewErrors, which shows it again if any
		// check still fails.
		alertDialog.setButton(c.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				b_error.setVisibility(View.GONE);
				checkForNewErrors();
			}
		});
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				b_error.setVisibility(View.GONE);				
			}
		});
		alertDialog.show();		
	}
	
	/**
	 * Checks the REST source first and the SYNC source only if that finds nothing; the dialog
	 * opens only while App.shownUpdate is false, but the update button stays visible for as long
	 * as an update is found.
	 */
	public void checkForNewUpdate(){	
		if (checkingUpdate) 
			return;
	
		checkingUpdate = true;
		
		if (Utils.checkForNewUpdateREST(this)) {
			handler.post(new Runnable() {				
				@Override
				public void run() {
					if (!App.shownUpdate) {
						launchUpdateDialog();
						App.shownUpdate = true;
					}
					b_update.setVisibility(View.VISIBLE);
				}
			});
		} else if (Utils.checkForNewUpdateSYNC(this)) {
			handler.post(new Runnable() {				
				@Override
				public void run() {
					if (!App.shownUpdate) {
						launchUpdateDialog();
						App.shownUpdate = true;
					}
					b_update.setVisibility(View.VISIBLE);
				}
			});
		} else {
			handler.post(new Runnable() {				
				@Override
				public void run() {
					b_update.setVisibility(View.GONE);
				}
			});
		}
		
		// The checks run synchronously, so the guard only blocks calls made from another thread
		// while one is under way.
		checkingUpdate = false;
	}
		
	/**
	 * Device checks run on the calling thread and the button changes are posted to the UI thread;
	 * the error button is hidden only when all six conditions pass.
	 */
	public void checkForNewErrors(){
		
		if (checkingErrors) 
			return;
	
		checkingErrors = true;
		
		boolean gpsActive = Utils.isGPSActive(c);
		boolean autoTime = Utils.isAutotimeActive(c);					
		boolean airplaneActive = Utils.isFlightModeEnabled(c);
		boolean uptimeTooBig = Utils.isUptimeBig();
		boolean comOnline = Utils.isComOnline();
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if ( (gpsActive == true) && (autoTime == true) && LocationSettings.positioningNETWORK && (airplaneActive == false)  && (uptimeTooBig == false) && (comOnline == true)) {
					b_error.setVisibility(View.GONE);					
				} else {
					b_error.setVisibility(View.VISIBLE);
				}
				checkingErrors = false;
			}
		});
		
		//GPS feedback to driver on main screen on ICONS
		if(App.getPrefs().getBoolean("show_GPS_status_to_driver", false)){
			handler.post(new Runnable() {
				@Override
				public void run() {
					
					// A known location with fewer than 4 satellites shows a red icon and fewer
					// than 7 a yellow one; 5 satellites gives yellow. With no location yet the
					// icon is set green and hidden whatever the count.
					if( (LocationSettings.getLastSatellitesInFix() < 4) && (LocationSettings.getLastLocationTime() > 0) ){
						b_gps.setBackgroundResource(R.drawable.gpsred);
						b_gps.setVisibility(View.VISIBLE);
					}
					else if( (LocationSettings.getLastSatellitesInFix() < 7) && (LocationSettings.getLastLocationTime() > 0)){
						b_gps.setBackgroundResource(R.drawable.gpsyellow);
						b_gps.setVisibility(View.VISIBLE);
					}
					else{
						b_gps.setBackgroundResource(R.drawable.gpsgreen);
						b_gps.setVisibility(View.GONE);
					}
				}
			});
		}
		else{
			// With the feature turned off, a visible GPS icon is reset to green and hidden.
			if(b_gps.getVisibility() == View.VISIBLE){
				handler.post(new Runnable() {				
					@Override
					public void run() {
						b_gps.setBackgroundResource(R.drawable.gpsgreen);
						b_gps.setVisibility(View.GONE);
					}
				});
			}
		}
		
	}	
	
	@Override
	public void onBackKeyPressed() {
		// back key is ignored
	}
	
	/**
	 * Long-pressing an order row opens the details, a plain click does nothing, and navigation
	 * addresses go to Utils.showMapDialog.
	 */
	NativeListener contentListener = new NativeListener() {
		
		@Override
		public void onLongClickRow() {
			openDetailDialog();
		}
		
		@Override
		public void onClickRow() {	}
		
		@Override
		public void onClickNavigation(String address) {
			Utils.showMapDialog(Main.this, address);
		}
	};
	
	/**
	 * -1 leaves the button unchanged, 0 or any other value below 1 shows the default label, and a
	 * positive count either shows it on the button or, when App.currentView is "checkin", opens
	 * the chat directly and resets the count to 0.
	 */
	void setButtonCustomMessagesCount(int state) {
		if (state == -1) return;
		if (state > 0) {
			//New message
			if (App.currentView.equals("checkin")) {
				startActivity(new Intent(this, ChatDialog.class));
				setButtonCustomMessagesCount(0);
				pref.edit().putInt("lastNewMessageResult", 0).commit();
			} else {
				b_sendCustom.setText("Nytt meddelande (" + state + ")");
				b_sendCustom.setEnabled(true);
				b_sendCustom.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.btnshapep));
			}
		} else {
			//No new message
			b_sendCustom.setText("Skicka meddelande");
			b_sendCustom.setEnabled(true);
			b_sendCustom.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.defaultbutton));
		}
	}

    /*	Init ActionBar menu option	*/
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		boolean r = super.onCreateOptionsMenu(menu);
		// The zoom item handles its own click; its listener returns true, so onOptionsItemSelected
		// is not called for it.
		MenuItem toggleZoom = menu.add(Menu.NONE, 6, Menu.NONE, "Teckenstorlek")
				.setIcon(android.R.drawable.ic_menu_zoom).setOnMenuItemClickListener(
				new OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						toggleZoom();
						
						// The toast reports App.zoom as left by toggleZoom: 0, 1 and 2 each map to
						// their own size label.
						if (App.zoom == 0) {
							showCustomToastShort("Teckenstorlek: Stor");
						} else if (App.zoom == 1) {
							showCustomToastShort("Teckenstorlek: Liten");
						} else if (App.zoom == 2) {
							showCustomToastShort("Teckenstorlek: Medium");
						}
							
						return true;
					}
				});
		MenuItem about = menu.add(Menu.NONE, 1, Menu.NONE, "About")
				.setIcon(android.R.drawable.ic_dialog_info);
		MenuItem reportError = menu.add(Menu.NONE, 2, Menu.NONE, "Rapportera fel")
				.setIcon(android.R.drawable.ic_delete);
		// Items 3 to 5 only carry launch intents; onOptionsItemSelected returns false for them, so
		// the platform starts the attached intent.
		MenuItem openEmail = menu.add(Menu.NONE, 3, Menu.NONE, "Epostklient")
				.setIcon(android.R.drawable.sym_action_email)
				.setIntent(getPackageManager().getLaunchIntentForPackage("com.google.android.gm"));
		MenuItem openMap = menu.add(Menu.NONE, 4, Menu.NONE, "Karta")
				.setIcon(android.R.drawable.ic_menu_mapmode)
				.setIntent(getPackageManager().getLaunchIntentForPackage("com.google.android.apps.maps"));
		MenuItem openSettings = menu.add(Menu.NONE, 5, Menu.NONE, "Enhetsinställningar")
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setIntent(new Intent(Settings.ACTION_SETTINGS));
		return r;
	}
	
	/*	Set action from choice in ActionBar menu */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only About and error reporting are handled here; the other IDs return false.
		switch (item.getItemId()) {
		case 6:
			
			break;
		case 1:
			//Open about
			Intent aboutIntent = new Intent(this, About.class);
			startActivity(aboutIntent);
			return true;
		case 2:
			//Open report error
			AlertDialog.Builder description = new AlertDialog.Builder(this);
			final EditText input = new EditText(this);
			input.setText("");
			description.setView(input);
			description.setTitle(c.getString(R.string.describeError));
			description.setPositiveButton(c.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String value = input.getText().toString().trim();	
					reportError re = new reportError();
					re.execute(value);
					dialog.cancel();
				}
			});
			description.setNegativeButton("Ingen felbeskrivning", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String value = "";
					reportError re = new reportError();
					re.execute(value);
					dialog.cancel();
				}
			});
			description.show();
			  
			return true;
		// Returning false lets items with an attached intent start it.
		default:
			return false;
		}
		return false;
	}

	/**
	 * Both dialog buttons start this task, one with the trimmed typed text and one with an empty
	 * description.
	 */
	private class reportError extends AsyncTask<String, Integer, Integer> {
		ProgressDialog pd;

		protected void onPreExecute() {
			pd = new ProgressDialog(Main.this);
				pd.setMessage(c.getString(R.string.errorreportCollectandsend));
			pd.setTitle(c.getString(R.string.errorreportSending));
			pd.setCancelable(false);
			pd.show();
			App.sendEvent("Medium", "User sending error report");
		}

		protected Integer doInBackground(String... arg0) {
			Utils.addLog("Test", "Error! Description: " + arg0[0]);
			
			Utils.addLog("Test", "User sends an errorreport.");
			// showSplash is set before the crash so the app starts with the splash screen again.
			App.showSplash = true;
			int i = -1;

			// always throws; the crash handler then sends the log
			i = Integer.parseInt("User sent log: " + arg0[0]);
			
			return i;
		}

		protected void onPostExecute(Integer result) {

		}

		protected void onProgressUpdate(Integer... progress) {

		}
	}

	/**
	 * Runs the startup steps with progress text shown in a non-cancelable dialog, and ends the
	 * activity when the SIM id check fails.
	 */
	private class checkStart extends AsyncTask<String, String, String> {
		ProgressDialog pd = null;
		protected void onPreExecute() {
			isCheckStartRunning = true;
			// The screen orientation is fixed until onPostExecute sets it back to sensor mode, so
			// rotation cannot change the screen while startup runs.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			try {
				pd = new ProgressDialog(Main.this);
				pd.setTitle("Uppstart");
				pd.setMessage("Kontrollerar inställningar..");
				pd.setCancelable(false);
				pd.show();				
			} catch (Exception e) {

			}

			setContent("Startar..");
		}

		protected String doInBackground(String... arg0) {		
			//Kontrollera SIMID
			publishProgress("Kontrollerar ID..");
			// A null progress array is the signal for a failed SIM id check; onProgressUpdate then
			// finishes the activity, and the null result makes onPostExecute finish it too.
			if (Utils.checkSimid(Main.this) == false) {
				publishProgress((String[]) null);
				return null;
			}

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) { }
			publishProgress("Startar tjänster..");
			//Starta tjänster
			startServices();
			// Waits up to 10 s for the services; the start goes on without them after that.
			for (int i = 0; i < 20; i++) {				
				try {					
					Thread.sleep(500);
				} catch (InterruptedException e) {}
				if (Utils.isServiceRunning(c)) {
					break;
				}
			}	
			
			publishProgress("Uppdaterar gränssnitt..");
			//Uppdatera gränssnitt
			runUpdateTask(false);

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) { }

			//Skicka felrapporter
			if (ExceptionUtils.getExceptionFiles(Main.this).size() > 0) { 
				publishProgress("Skickar felrapporter..");
				ExceptionUtils.sendExceptionFiles(Main.this);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) { }
			}

			publishProgress("Klar, startar..");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) { }			

			return "Klar!";
		}

		@Override
		protected void onProgressUpdate(String... arg0) {
			// Null arrives only from the failed SIM id check; every other call carries one message
			// for the dialog.
			if (arg0 == null) {
				try {
					Utils.addLog("Main: Uppstart: ", "NULL, exiting...");
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
				} catch (Exception e) { }

				finish();
			}
			else {
				Utils.addLog("Main: Uppstart: ", "" + arg0[0]);
				pd.setMessage("" + arg0[0]);
			}
		}

		protected void onPostExecute(String result) {
			try {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
			} catch (Exception e) { }

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

			// A null result means the SIM id check failed; the update check and the guard reset
			// still run afterwards.
			if (result == null) {
				finish();
			}

			checkForNewUpdate();
			isCheckStartRunning = false;
		}
	}
	
	/**
	 * checkTime decides whether onPreExecute refreshes the communication indicator and, when
	 * offline, retries the services.
	 */
	private class UpdateTask extends AsyncTask <String, Void, String> {
		boolean checkTime = true;
		
		public UpdateTask(boolean check){
			this.checkTime = check;
		}
		@Override
		protected void onPreExecute() {
			Utils.addLog("UpdateTask", "Start a GUI Update");
			Log.e("TMC", "Standardhome = " + Utils.isStandardHome(Main.this));
			// When Utils.isStandardHome reports false the activity finishes before any update
			// runs.
			if (!Utils.isStandardHome(Main.this)) finish();
			//Kollar om vi har kontakt eller ej
			if (checkTime) {
				// Offline shows the image instead of the progress bar, sends a medium event and
				// retries startServices.
				if (Utils.isComOnline() == false) {
					pb_com.setVisibility(View.GONE);
					iv_com.setVisibility(View.VISIBLE);
					Utils.addLog("UpdateTask", "Kommunikationsdiff > 10min:  EJ KONTAKT MED SERVER");
					App.sendEvent("Medium", "No contact with Ernst for 10min (or more).");
					//Försök starta tjänsterna igen
					startServices();
				} else {
					pb_com.setVisibility(View.VISIBLE);
					iv_com.setVisibility(View.GONE);
					Utils.addLog("UpdateTask", "Kommunikationsdiff < 10min: vi har kontakt, OK");
				}									
			}			
		}
		
		@Override
		protected String doInBackground(String... arg0) {					
			Utils.addLog("UpdateTask", "Want to start GUI-update, Updaterunning:" + updaterunning);					
			// updaterunning stops overlapping database reads; when it is already set, the current
			// inputXml is returned unchanged.
			if (!updaterunning) {
				Utils.addLog("UpdateTask", "Run");
				updaterunning = true;
				DataLayer dl = new DataLayer(Main.this.getBaseContext());
				
				// Läs in de värden som finns i Databasen
				HashMap<String, String> map = dl.selectAll();
				// A table without a "Status" entry returns the current inputXml without changing
				// anything.
				String in = "";
				
				//Har vi ingen status i databasen? på något sätt??
				if (!map.containsKey("Status"))
					return inputXml;		
				//Har vi status?
				else {
				
					// Status "1" broadcasts NewOrder and "2" broadcasts AcceptOrder and cancels
					// the order notification; this activity's own receiver turns those broadcasts
					// into button changes, and "0" or other values send nothing.
					String status = map.get("Status");
					Utils.addLog("Test", "Status: " + status);
					
					//Status finns men är 0
					if(status.equalsIgnoreCase("0")) {
					}
					//Status finns och är 1
					else if (status.equalsIgnoreCase("1")) {
						Intent i = new Intent();
						i.setAction("NewOrder");
						sendBroadcast(i);				
					} 
					//Status finns och är 2
					else if (status.equalsIgnoreCase("2")) {
						Intent i = new Intent();
						i.setAction("AcceptOrder");
						sendBroadcast(i);				
						Notify.cancelNotification(Main.this);
					} 
					in = map.get("Message");
					
					//***// Set text 
					if(status.equalsIgnoreCase("2")) {
						// Only an accepted order, status "2", replaces the stored order text and
						// updates destination and unit ID from it; other statuses keep the
						// previous text.
						pref.edit().putString("AcceptedOrder", in).commit();
						inputXml = in;
						Utils.tryForDestination(inputXml, Main.this);
						App.setUnitID(Utils.tryForUnitID(in));
					}
				}				
			}			
			return inputXml;			
		}
		
		@Override
        protected void onPostExecute(String s ) {
			// Both setContent calls run when the result is empty; with stored text only the layout
			// rebuild runs.
			if (s == null || s.equals("")) setContent("Ingen order.");			
			setContent(false);
			runScrollScrollView();		
			// Both guards are reset here on the UI thread, after the redraw and scroll have been
			// started.
			updaterunning = false;
			updateTask = null;	
        }			
	}
	
	/**
	 * Checks if there is any unread messages, if so, it prompts the user and updates the message button.
	 */
	private class restHandlerTask extends AsyncTask<String, String, Integer> {
		/**
		 * Read from preferences on the UI thread before the background work starts, so both
		 * doInBackground and onPostExecute compare against the same previous count.
		 */
		int lastUnreadCount = 0;
		
		@Override
		protected void onPreExecute() {			
			lastUnreadCount = pref.getInt("lastNewMessageResult", 0);			
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// A new positive count that differs from the stored one notifies and is stored, 0 is
			// stored, and -1 falls back to the stored count; lastUnreadCount 2 with result 3
			// notifies and shows 3, while result 2 only shows 2 again.
			if (result > 0 && result != lastUnreadCount) {
				ChatDialog.displayNotification(Main.this);
				pref.edit().putInt("lastNewMessageResult", result).commit();
			} else if (result == 0) {
				pref.edit().putInt("lastNewMessageResult", result).commit();
			} else if (result == -1) {
				result = lastUnreadCount;
			}		
			setButtonCustomMessagesCount(result);
			restHandlerTask = null;
		}
		
		@Override
		protected Integer doInBackground(String... arg0) {
			
			// 1. Skicka felrapporter
			if (ExceptionUtils.getExceptionFiles(Main.this).size() > 0) {
				Utils.addLog("Main", "restHandlerTask - Found unreported stacktraces. Sending to server.");
				ExceptionUtils.sendExceptionFiles(Main.this);
			}
			
			// 2. Hämta antal nya meddelanden
			int result = RestHandler.getUnreadCount();
			
			// 3. Markera meddelandena som mottagna
			if (result > 0 && result != lastUnreadCount) {
				// Messages are marked as received only under the same condition that raises the
				// notification in onPostExecute.
				RestHandler.sendReceivedAllMessages();
			}
			
			// 4. Lämna ifrån dig värdet och bli klar, uppdatera gränssnitt
			return result;
		}		
	}
}
