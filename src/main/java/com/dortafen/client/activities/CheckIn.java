/*
 * Lists the passenger names held in App.acceptedOrders and App.checkedInOrders and lets the driver
 * check each one in, check it out or remove it from a long-press menu. A normal check-in needs a
 * passcode, typed in or read from a scanned ID card, and it succeeds only when md5 of that
 * passcode and today's date equals the value stored for the name in App.acceptedOrders. The force
 * toggle skips that test. Each accepted action sends a trip status update with the last sent GPS
 * position through RestHandler, changes the shared App maps, refreshes the passenger counter and
 * redraws the rows. The scanning flag links startBarcodeScanner, onPause and onActivityResult so
 * the screen stays open while the external scanner runs.
 */
package com.dortafen.client.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dortafen.client.App;
import com.dortafen.client.R;
import com.dortafen.client.com.RestHandler;
import com.dortafen.client.general.Utils;
import com.dortafen.client.location.LocationSettings;
import com.dortafen.client.objects.SuperActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Check in / Check out of passengers.
 *
 */
public class CheckIn extends SuperActivity {
    private ListView lv;
    /**
     * Snapshot of all names, taken once in onCreate; rows are never added or removed afterwards,
     * they only change colour as names move between the App maps.
     */
    private String[] checkList;
    private Button b_close;
    private ToggleButton tb_force_checkin;
    /**
     * Configuration orientation captured just before the scanner starts, compared in
     * onActivityResult to detect a rotation during the scan.
     */
    private int screenOrientation;
    private CustomListViewAdapter adapter;
    public TextView nbrOfPassengersTextView;
    private Context context;
    /**
     * When true, the first menu item checks in without a passcode and sends the forced flag; kept
     * equal to tb_force_checkin by its click handler and by onResume.
     */
    private boolean forceCheckin = false;
    private Toast mToast = null;

    /**
     * True while an activity started by startBarcodeScanner is open, so onPause does not finish
     * this screen; cleared in onActivityResult.
     */
    private boolean scanning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Stored before super.onCreate so the anonymous listeners and dialogs below can use the
        // activity as their context.
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkin);
        // Marks this screen as the current view; onDestroy resets it to an empty string.
        App.currentView = "checkin";

        // Accepted names come first, then checked-in ones; this array order fixes row positions,
        // which the long-click handler maps back to a name through getItem. A name in both maps
        // would get two rows.
        ArrayList<String> all = new ArrayList<String>();
        all.addAll(App.acceptedOrders.keySet());
        all.addAll(App.checkedInOrders.keySet());

        checkList = all.toArray(new String[all.size()]);
        adapter = new CustomListViewAdapter(checkList);

        lv = (ListView) findViewById(R.id.checkboxes);
        // Rows are not selectable or clickable; only a long-press triggers an action.
        lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
        lv.setClickable(false);

        lv.setAdapter(adapter);
        // Negative vertical padding pulls the first and last rows slightly past the list's edges.
        lv.setPadding(0, -10, 0, -10);

        lv.setOnItemLongClickListener(mMessageClickedHandler);

        nbrOfPassengersTextView = (TextView) findViewById(R.id.tv_passengers);
        // Runs once on opening, so a screen opened with both maps empty sends the checkout message
        // at once.
        updateNbrOfPassengers();

        b_close = (Button) findViewById(R.id.b_close);
        tb_force_checkin = (ToggleButton) findViewById(R.id.switch_force_checkin);
        // The toggle always starts off, so forced check-in has to be switched on again after each
        // opening.
        tb_force_checkin.setChecked(false);

        b_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackKeyPressed();
            }
        });
        tb_force_checkin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag and sets the toggle's checked state to match it, so the two
                // cannot drift apart.
                if (forceCheckin) {
                    forceCheckin = false;
                    tb_force_checkin.setChecked(false);
                } else {
                    forceCheckin = true;
                    tb_force_checkin.setChecked(true);
                }
            }
        });
    }
    /**
     * Posts fixed status text to the server; the shared listener only logs the outcome.
     */
    private void sendCheckinMessage() {
        RestHandler.sendMessage("Incheckad", onSendMessageListener);
    }

    private void sendCheckOutMessage() {
        RestHandler.sendMessage("Utcheckad", onSendMessageListener);
    }

    /**
     * The flag is set before either branch, so the store page and the scanner both keep this
     * activity alive through onPause.
     */
    private void startBarcodeScanner() {
        scanning = true;
        boolean installed = App.isPackageInstalled("com.google.zxing.client.android",
                context);

        if (!installed) {
            Toast.makeText(this, "Barcode scanner behöver installeras",
                    Toast.LENGTH_LONG).show();

            // When the scanner package is missing, its store page opens with request code 0, which
            // onActivityResult receives as well.
            Uri uri = Uri.parse("market://details?id="
                    + "com.google.zxing.client.android");
            startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), 0);

        } else {
            // Saved so that onActivityResult can tell whether the screen rotated while the scanner
            // was open.
            screenOrientation = getResources().getConfiguration().orientation;
            Log.d("onClick", "Scan button pressed");
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            try {
                // If no activity handles the scan intent, the failure is only logged and no toast
                // is shown.
                startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException e) {
                Log.e("Missing BarcodeScanner!", e.toString());
            }
        }
    }

    /**
     * A NullPointerException from the passcode test, such as for a name no longer in
     * acceptedOrders, is treated the same as a wrong passcode.
     */
    private void tryCheckin(String checkboxTextPassed, String checkboxPasscode) {
        boolean correctCheckin = false;

        try {
            correctCheckin = isCorrectCheckin(checkboxTextPassed, checkboxPasscode);
        } catch (NullPointerException e) {
            Log.e("Exception", e.getMessage().toString());
            correctCheckin = false;
        }
        // If checkbox is correct, i.e. user input is correct
        if (correctCheckin) {
            // Check in for this particular checkbox
            Toast.makeText(context, checkboxPasscode + " är rätt personnummer!",
                    Toast.LENGTH_SHORT).show();
            // A passcode match is always an unforced check-in.
            doCheckin(checkboxTextPassed, false);
        } else {
            Toast.makeText(context, checkboxPasscode + " är fel personnummer!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Coordinates stay empty strings until LocationSettings has a last sent position.
     */
    private void doCheckout(String checkboxText) {
        String longitude = "";
        String latitude = "";
        String orderNo = "";
        if (LocationSettings.lastSentPositionLocation != null) {
            longitude += String.valueOf(LocationSettings.lastSentPositionLocation
                    .getLongitude());
            latitude += String.valueOf(LocationSettings.lastSentPositionLocation
                    .getLatitude());
        }
        // The order number is taken from checkedInOrders first, then from acceptedOrders, and is
        // an empty string if the name is in neither.
        if (App.checkedInOrders.containsKey(checkboxText))
            orderNo = App.checkedInOrders.get(checkboxText);
        else if (App.acceptedOrders.containsKey(checkboxText))
            orderNo = App.acceptedOrders.get(checkboxText);
        // The status update is sent before App.doCheckout changes the maps, so the lookups above
        // still see the name.
        RestHandler.sendTripStatusUpdate(longitude, latitude, orderNo,
                checkboxText, "checkout", false);
        App.doCheckout(checkboxText);
        updateNbrOfPassengers();
        adapter.notifyDataSetChanged();
    }

    /**
     * Coordinates stay empty strings when no position has been sent yet; the order number passed
     * to the server is the name's value in acceptedOrders, read before App.doCheckin runs.
     */
    private void doCheckin(String checkboxText, boolean forcedCheckin) {
        String longitude = "";
        String latitude = "";
        if (LocationSettings.lastSentPositionLocation != null) {
            longitude += String.valueOf(LocationSettings.lastSentPositionLocation
                    .getLongitude());
            latitude += String.valueOf(LocationSettings.lastSentPositionLocation
                    .getLatitude());
        }
        RestHandler.sendTripStatusUpdate(longitude, latitude,
                App.acceptedOrders.get(checkboxText), checkboxText, "checkin",
                forcedCheckin);

        // The size test below runs after this call, so the check-in message goes out only when
        // checkedInOrders holds exactly one entry afterwards.
        App.doCheckin(checkboxText);

        // Update how many checkboxes checked or not
        updateNbrOfPassengers();

        // If this is the first person checked in, send checked in...
        if (App.checkedInOrders.size() == 1)
            sendCheckinMessage();

        // Update text in checklist
        adapter.notifyDataSetChanged();
    }

    // Remove passenger
    private void removePassenger(String checkboxText) {
        // Reported to the server as "removed", with the order value from acceptedOrders; the menu
        // only calls this for names in that map. App.doCheckout then updates the shared maps, and
        // the row turns red on redraw.
        String longitude = "";
        String latitude = "";
        if (LocationSettings.lastSentPositionLocation != null) {
            longitude += String.valueOf(LocationSettings.lastSentPositionLocation
                    .getLongitude());
            latitude += String.valueOf(LocationSettings.lastSentPositionLocation
                    .getLatitude());
        }
        RestHandler.sendTripStatusUpdate(longitude, latitude,
                App.acceptedOrders.get(checkboxText), checkboxText, "removed", false);
        App.doCheckout(checkboxText);

        // Update how many checkboxes checked or not
        updateNbrOfPassengers();
        // Update text in checklist
        adapter.notifyDataSetChanged();
    }

    // Unbook a passenger
    private void unbookPassenger(String checkboxText) {
        // Reports the trip as "unbooked", updates the maps through App.doCheckout, then posts a
        // message and shows a toast naming the passenger.
        String longitude = "";
        String latitude = "";
        if (LocationSettings.lastSentPositionLocation != null) {
            longitude += String.valueOf(LocationSettings.lastSentPositionLocation
                    .getLongitude());
            latitude += String.valueOf(LocationSettings.lastSentPositionLocation
                    .getLatitude());
        }
        RestHandler.sendTripStatusUpdate(longitude, latitude,
                App.acceptedOrders.get(checkboxText), "name", "unbooked", false);

        // Remove from lists
        App.doCheckout(checkboxText);
        sendUnbookedMessage(checkboxText);
        // Update how many checkboxes checked or not
        updateNbrOfPassengers();
        // Update text in checklist
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows checked-in over total; for example 2 checked in and 3 still accepted gives "2/5".
     */
    public void updateNbrOfPassengers() {
        int checkedIn = App.checkedInOrders.size();
        int accepted = App.acceptedOrders.size();
        int total = checkedIn + accepted;

        String text = "" + checkedIn + "/" + total;
        nbrOfPassengersTextView.setText(text);
        // This runs after every state change, so each action that leaves both maps empty sends the
        // checkout message again.
        if (accepted == 0 && checkedIn == 0) {
            sendCheckOutMessage();
        }
    }

    /**
     * md5 returns the hash only when it already equals the stored value and returns a marker
     * string otherwise, so this test is true only on a match. It throws when the name has no entry
     * in acceptedOrders.
     */
    private boolean isCorrectCheckin(String checkboxText, String checkboxPasscode)
            throws NullPointerException {
        String passcode = md5(checkboxPasscode, checkboxText);
        if (App.acceptedOrders.get(checkboxText).equals(passcode))
            return true;
        return false;
    }

    private void hideVirtualKeyboard() {
        // Hides the soft keyboard for the view that currently has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void sendUnbookedMessage(String text) {
        // Sent with the passenger name so the server side sees who was unbooked; the toast repeats
        // it on screen.
        String message = "Avbokad: " + text;
        RestHandler.sendMessage(message, onSendMessageListener);
        Toast.makeText(this, "Avbokad:" + text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens a four-item menu titled with the long-pressed row's name. When forced mode is on, the
     * first item is shown in red with the forced wording. Returning true consumes the long-press.
     */
    private AdapterView.OnItemLongClickListener mMessageClickedHandler = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView parent, View v, int position,
                long id) {

            AlertDialog.Builder customerDialog = new AlertDialog.Builder(parent.getContext());
            final String name = adapter.getItem(position).toString();
            String checkedInText = forceCheckin ? "<font color='red'>Tvinga incheckning</font>" : "Checka in";
            customerDialog.setTitle(name);
            customerDialog.setItems(
                    new CharSequence[] { Html.fromHtml(checkedInText),
                            "Checka ut", "Ta bort", "Avbryt" },
                    new DialogInterface.OnClickListener() {
                        // Menu item chosen
                        public void onClick(DialogInterface dialog, int which) {
                            // Membership is read when the item is chosen, not when the menu
                            // opened. The else-if means at most one flag is true; neither being
                            // true means the name has left both maps.
                            boolean inAcceptedOrders = false;
                            boolean inCheckedInOrders = false;
                            if (mToast != null) {
                                mToast.cancel();
                            }
                            if (App.acceptedOrders.containsKey(name)) {
                                inAcceptedOrders = true;
                            }
                            else if (App.checkedInOrders.containsKey(name)) {
                                inCheckedInOrders = true;
                            }
                            // which is the index into the menu items: 0 check in, 1 check out, 2
                            // remove. Index 3, the cancel item, matches no case, so the menu just
                            // closes.
                            switch (which) {
                            case 0: // Checka in
                                // Ask for the passcode
                                if (!forceCheckin) {
                                    // Get prompts.xml view
                                    LayoutInflater li = LayoutInflater.from(context);
                                    // The passcode prompt layout is inflated with no parent
                                    // because the dialog below takes it as its view.
                                    View promptsView = li.inflate(R.layout.prompts, null);
                                    AlertDialog.Builder custom_dialog = new AlertDialog.Builder(context);

                                    // Set prompts.xml to alertdialog builder
                                    custom_dialog.setView(promptsView);

                                    // Final so the OK, Enter-key and delayed keyboard callbacks
                                    // can all read the field.
                                    final EditText userInput = (EditText) promptsView
                                            .findViewById(R.id.editTextDialogUserInput);

                                    // Set dialog buttons
                                    custom_dialog.setCancelable(true).setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Try checkin with the entered passcode
                                                    String checkboxPasscode = userInput.getText().toString();
                                                    String checkboxTextPassed = name;

                                                    // The dialog closes itself after a positive-button
                                                    // click, so no dismiss is needed here.
                                                    tryCheckin(checkboxTextPassed, checkboxPasscode);
                                                }
                                            }).setNeutralButton("Scanna id",new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        Toast.makeText(context, "Scanna ID", Toast.LENGTH_SHORT).show();
                                                        // The name is kept in App.scannedItem because
                                                        // onActivityResult runs later, with no link to this
                                                        // dialog.
                                                        App.scannedItem = name;
                                                        startBarcodeScanner();
                                                    }
                                                }
                                            )
                                            .setNegativeButton("Avbryt",new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });

                                    // Create alert dialog
                                    final AlertDialog alertDialog = custom_dialog.create();
                                    // Show it
                                    alertDialog.show();

                                    // Open keyboard on the EditText
                                    userInput.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs 50 ms after show(), once the dialog window is
                                            // up, and asks the soft keyboard to open for the
                                            // passcode field.
                                            InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            keyboard.showSoftInput(userInput, 0);
                                        }
                                    }, 50);
                                    // Enter on key-down submits like the OK button, then dismisses
                                    // the dialog and hides the keyboard; returning true consumes
                                    // the key. DPAD_CENTER and every other key return false, so
                                    // the field handles them as usual.
                                    userInput.setOnKeyListener(new View.OnKeyListener() {
                                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                                switch (keyCode) {
                                                case KeyEvent.KEYCODE_DPAD_CENTER:
                                                    break;
                                                case KeyEvent.KEYCODE_ENTER:
                                                    // Try checkin with the entered passcode
                                                    String checkboxPasscode = userInput
                                                            .getText().toString();
                                                    String checkboxTextPassed = name;
                                                    tryCheckin(checkboxTextPassed,	checkboxPasscode);
                                                    // Hide alert dialog and keyboard
                                                    alertDialog.dismiss();
                                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    imm.hideSoftInputFromWindow(userInput.getWindowToken(),0);
                                                    return true;
                                                }
                                            }
                                            return false;
                                        }
                                    });
                                    // Forced checkin
                                } else {
                                    // Forced mode checks in only names still in acceptedOrders,
                                    // with the forced flag set; other names just get a status
                                    // toast and nothing is sent.
                                    if (inAcceptedOrders) {
                                        Toast.makeText(context,	"Checkar in resenär..", Toast.LENGTH_SHORT).show();
                                        doCheckin(name, true);
                                    // If the item is already checked in
                                    } else if (inCheckedInOrders) {
                                        Toast.makeText(context, "Redan incheckad",	Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(context,	"Redan utcheckad", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                break;
                            case 1: // Checka ut
                                // Only checked-in names can be checked out; an accepted name gets
                                // a "not checked in" toast instead.
                                if (inCheckedInOrders) {
                                    Toast.makeText(context,"Checkar ut resenär..", Toast.LENGTH_SHORT).show();
                                    doCheckout(name);
                                    // If it is accepted
                                } else if (inAcceptedOrders) {
                                    Toast.makeText(context, "Ej incheckad", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context,	"Redan utcheckad", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 2: // Ta bort
                                // Only names still in acceptedOrders can be removed; checked-in
                                // passengers are refused.
                                if (inAcceptedOrders) {
                                    Toast.makeText(context,"Tar bort resenär..", Toast.LENGTH_SHORT).show();
                                    removePassenger(name);
                                    adapter.notifyDataSetChanged();
                                    // If the item is already checked in
                                } else if (inCheckedInOrders) {
                                    Toast.makeText(context, "Kan ej ta bort incheckad resenär",Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context,	"Redan utcheckad / avbokad", Toast.LENGTH_SHORT).show();
                                }

                                break;
                            }
                        }
                    });
            customerDialog.create().show();
            return true;
        }
    };

    /**
     * Shared by every message post in this class; both callbacks only log.
     */
    private RestHandler.OnPostListener onSendMessageListener = new RestHandler.OnPostListener() {
        public void onFinish(String result) {
            Log.d("OnPostListener: ", "Finish");
        }

        public void onError(Exception e, String message) {
            Log.d("OnPostListener: ", "Error");
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Save list state
        state.putParcelable("LIST_INSTANCE_STATE",
                lv.onSaveInstanceState());
    }

    @Override
    public void onResume() {
        super.onResume();
        App.activityResumed();
        // Copies the toggle's current state into the flag on every resume, so both agree after
        // returning to the screen.
        if (tb_force_checkin.isChecked())
            forceCheckin = true;
        else
            forceCheckin = false;
    }

    @Override
    protected void onPause() {
         // Unless a scan is in progress, leaving the screen finishes it; the next opening rebuilds
         // the list from the current maps.
         Log.e("Finishing", "Finished");
        super.onPause();
        App.activityPaused();
        if (!scanning){
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // scanning is cleared first, so a later pause finishes the screen again. item is the name
        // stored by the "Scanna id" button.
        int currentOrientation = getResources().getConfiguration().orientation;
        scanning = false;
        String item = App.scannedItem;

        // When the screen rotated during the scan, the saved orientation is requested and then
        // portrait; the second request is the one that stays, leaving the screen in portrait.
        if (currentOrientation != screenOrientation) {
            setRequestedOrientation(screenOrientation);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                Log.d("BarCode content: ", contents);
                // Only a 10-character scan result is accepted; any other length gets the
                // unsupported-card toast.
                if (contents.length() == 10) {
                    Log.d("Length was 10", contents);
                    // The passcode is the four characters at indexes 2 to 5; for example
                    // "0123456789" gives "2345", which tryCheckin then hashes with today's date.
                    String passcode = contents.substring(2, 6);
                    // Check if checkbox already is checked
                    if (App.checkedInOrders.containsKey(item)) {
                        Toast.makeText(this, "Resenären är redan incheckad.", Toast.LENGTH_SHORT).show();
                    // Check If checkbox is displayed
                    } else if (App.acceptedOrders.containsKey(item)) {
                        tryCheckin(item, passcode);
                    } else {
                        Toast.makeText(this,"Ett fel inträffade", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            "Det går inte att scanna denna typ av ID-kort.",
                            Toast.LENGTH_LONG).show();
                }
            } else if (resultCode == RESULT_CANCELED) {
                // The cancellation toast sits near the top of the screen, offset 25 px sideways
                // and 400 px down.
                Toast toast = Toast.makeText(this, "Scanningen avbruten", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.TOP, 25, 400);
                toast.show();
            }
        }
    }

    /**
     * Adapter over the fixed name array; a row's id is its position, and its colour is read from
     * the App maps each time the row is drawn.
     */
    private class CustomListViewAdapter extends BaseAdapter {
        private String[] list;

        public CustomListViewAdapter(String[] itemList) {
            super();
            this.list = itemList;
        }

        @Override
        public int getCount() {
            return list.length;
        }

        @Override
        public Object getItem(int position) {
            return list[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; the platform's select_dialog_item layout is inflated only
            // when there is no view to reuse.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(CheckIn.this);
                view = inflater.inflate(
                        android.R.layout.select_dialog_item, parent,
                        false);
            }
            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            tv.setText(list[position]);
            // Text size in sp follows App.zoom: 0 gives 26, 1 gives 18, any other value gives 22.
            if (App.zoom == 0) {
                tv.setTextSize(26);
            } else if (App.zoom == 1) {
                tv.setTextSize(18);
            } else {
                tv.setTextSize(22);
            }
            tv.setPadding(5, 0, 5, 0);
            tv.setBackgroundColor(Color.WHITE);
            // The row background shows state: white for accepted, green for checked in, red when
            // the name is in neither map (checked out, removed or unbooked).
            if (App.acceptedOrders.containsKey(list[position])) {
                view.setBackgroundColor(Color.WHITE);
            } else if (App.checkedInOrders.containsKey(list[position])) {
                view.setBackgroundResource(R.drawable.btn_green);
            } else {
                view.setBackgroundResource(R.drawable.btn_red);
            }
            return view;
        }
    }

    /**
     * Hashes the passcode followed by today's date from the device clock, formatted yyyy-MM-dd, so
     * a value stored for another day cannot match. It returns the hash only when it equals the
     * value stored for item in acceptedOrders and "no match" otherwise. Any exception, including a
     * missing name, gives "md5 calculation error".
     */
    public static final String md5(final String passcode, String item) {
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
        String date = s.format(new Date());
        try {
            final String userpassPlusDate = passcode + date;
            // Create the hash value
            String hash = Utils.MD5_Hash(userpassPlusDate);
            if (App.acceptedOrders.get(item).equals(hash))
                return hash;
            else
                return "no match";
        } catch (Exception e) {
            Log.e("CheckIn md5 calculation", "error", e);
        }
        return "md5 calculation error";
    }

    @Override
    public void onBackKeyPressed() {
        // Back and the close button both just finish the activity; no state is saved.
        finish();
    }

    @Override
	public void onDestroy() {
        super.onDestroy();
        // Clears the view marker set in onCreate.
        App.currentView = "";
    }

	/**
	 * Overrides SuperActivity's content hook with no action.
	 */
	@Override
	public void setContent(boolean extraMessage) {
	}
}
