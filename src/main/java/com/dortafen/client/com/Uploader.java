/*
 * Performs one TCP request-reply exchange with the dispatch server for one of four message kinds:
 * position, sync, accept or custom. The constructor builds the XML payload for the given
 * uploaderType up front and stamps a GMT time, and doProcess checks the SIM id before running
 * process on an AsyncTask. process opens a socket, reads a greeting, sends the payload only when
 * the greeting reports connected=true, and reads one reply. That reply is mapped to resync,
 * new-order, sync-confirmed or accept results that update the DataLayer, send broadcasts and may
 * open Main. socket, is and os hold the connection state that connect sets and disconnect clears.
 */
package com.dortafen.client.com;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.dortafen.client.App;
import com.dortafen.client.R;
import com.dortafen.client.activities.Main;
import com.dortafen.client.activities.Notify;
import com.dortafen.client.database.DataLayer;
import com.dortafen.client.general.Utils;
import com.dortafen.client.general.XmlHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

public class Uploader {

    /**
     * The "TMC" preference file supplies destination, signal strength, availability and the
     * DebugPopup switch, and receives the last own coordinates and last communication time.
     */
    SharedPreferences pref;

    private static final String TAG = "Uploader";

    private Context context;
    /**
     * Selects both the payload built in the constructor and the branches taken in process and
     * onPostExecute; values outside 0 to 3 leave data empty.
     */
    private int uploaderType = -1;

    private String simid;
    private String provider;
    private double accuracy;
    /**
     * Parsed from the host_port resource in the constructor, where a non-numeric value throws out
     * of construction.
     */
    private int port = 0;
    private Socket socket = null;
    private InputStream is = null;
    private OutputStream os = null;
    private String data = "";
    /**
     * GMT timestamp from construction time, reused for the result message and for the order rows
     * written to the DataLayer.
     */
    private String dateStr = "";
    private Location location = null;
    private static final int POSITION = 0;
    private static final int SYNC = 1;
    private static final int ACCEPT = 2;
    private static final int CUSTOM = 3;
    private String value;
    /**
     * dbstatus, dbmessage and dbsimid are filled only for SYNC; for other types dbstatus stays "",
     * so the resyncStatus 0 branch never resets the status.
     */
    private String dbstatus = "";
    private String dbmessage = "";
    private String dbsimid = "";
    /**
     * Stays null if hashing throws, in which case the sync payload carries the text "null".
     */
    private String md5;
    private DataLayer dl;

    /**
     * For POSITION the location must be non-null because it is dereferenced at once; locMode is
     * used only for POSITION, and value with customTag only for CUSTOM.
     */
    public Uploader(int uploaderType, Context context, Location location, int locMode, String value, String customTag) {
        pref = context.getSharedPreferences("TMC", Context.MODE_PRIVATE);

        this.uploaderType = uploaderType;
        this.simid = App.getSimID();
        this.context = context;
        this.port = Integer.parseInt(context.getString(R.string.host_port));
        this.value = value;
        dl = new DataLayer(this.context);

        // The default locale formats the digits, while the GMT zone keeps both timestamps
        // independent of the device time zone.
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));

        //Time in GMT
        Date date = new Date();
        dateStr = dateFormatGmt.format(date);

        if (uploaderType == POSITION) {
            this.location = location;

            this.provider = location.getProvider();
            this.accuracy = location.getAccuracy();
            String latitude = "" + location.getLatitude();
            String longitude = "" + location.getLongitude();
            String status = "" + locMode;
            // The last reported coordinates are persisted as strings before the payload is built.
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("MyLon", "" + longitude);
            editor.putString("MyLat", "" + latitude);
            editor.commit();
            // Defaults to 0 when the preference was never written.
            int nLedig = pref.getInt("ledig", 0);
            String strGPSTime = dateFormatGmt.format(new Date(location.getTime()));
            Utils.addLog(TAG, "Bygger:" + provider + " GPSTID:" + strGPSTime + ", ENHETSTID:" + dateStr);
            data = "<pg>" +
                    "<setid>" +
                    "<simid>" + simid + "</simid>" +
                    "</setid>" +

                    "<myposition>" +
                    "<simid>" + simid + "</simid>" +
                    "<latitude>" + latitude + "</latitude>" +
                    "<longitude>" + longitude + "</longitude>" +
                    "<destinationlatitude>" + pref.getString("destLatitude", "0") + "</destinationlatitude>" +
                    "<destinationlongitude>" + pref.getString("destLongitude", "0") + "</destinationlongitude>" +
                    "<availible>" + nLedig + "</availible>" +
                    "<accuracy>" + accuracy + "</accuracy>" +
                    "<gsm>" + pref.getString("SignalStrenght", "99") + "</gsm>" +
                    "<provider>" + provider + "</provider>" +
                    "<status>" + status + "</status>" +
                    "<gpstime>" + strGPSTime + "</gpstime>" +
                    "<gpscourse>" + location.getBearing() + "</gpscourse>" +
                    "<gpsspeed>" + location.getSpeed() + "</gpsspeed>" +
                    "</myposition>" +
                    "</pg>";
            // The payload is built and later sent regardless; a non-numeric coordinate only
            // triggers a broadcast asking for the location service to be restarted.
            if (!Utils.isNumeric(latitude) || !Utils.isNumeric(longitude)) {
                Utils.addLog(TAG, "Upload position: Fel på positionen? Startar om locationservice");
                Intent intent = new Intent();
                intent.setAction("StopStartLocationService");
                context.sendBroadcast(intent);
            }

        } else if (uploaderType == SYNC) {
            // The MD5 of status, message and SIM id concatenated lets the server tell whether its
            // copy of the local record matches.
            HashMap<String, String> hash = dl.selectAll();
            this.dbstatus = hash.get("Status");
            this.dbmessage = hash.get("Message");
            this.dbsimid = hash.get("Simid");
            try {
                this.md5 = Utils.MD5_Hash(this.dbstatus + this.dbmessage + this.dbsimid);
            } catch (Exception e) {
            }
            data = "<pg><sync><simid>" + simid + "</simid><md5>" + this.md5 + "</md5></sync></pg>";
        } else if (uploaderType == ACCEPT) {
            data = "<pg><accept><simid>" + simid + "</simid><status>1</status></accept></pg>";
        } else if (uploaderType == CUSTOM) {
            // customTag becomes the element name around value, so both open and close tags use it
            // verbatim.
            data = "<pg><custom><simid>" + simid + "</simid><"+customTag+">" + value + "</"+customTag+"></custom></pg>";
        }
    }

    /**
     * With an invalid SIM id no network work happens; a SimidInvalid broadcast is sent instead.
     */
    public void doProcess() {
        if (Utils.isSimidValid(this.simid)) {
            UploaderTask uploaderTask = new UploaderTask();
            uploaderTask.execute();
        } else {
            Utils.addLog(TAG, "SIMID is not valid!!! Cannot start...");
            Intent intent = new Intent();
            intent.setAction("SimidInvalid");
            context.sendBroadcast(intent);
        }
    }

    class UploaderTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Set when the task object is created, so the logged durations include time spent waiting
         * in the AsyncTask queue.
         */
        Long start = System.currentTimeMillis();

        @Override
        protected Boolean doInBackground(String... values) {
            return process();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if ((System.currentTimeMillis() - start) > 10) {
                this.cancel(true);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) { // on UI thread!
            // Only a true result records the per-type and global last-communication times on App.
            if (result) {
                String type = "";
                if (uploaderType == POSITION) {
                    App.UploaderPositionLastCom = System.currentTimeMillis();
                    type = "Position report";
                } else if (uploaderType == SYNC) {
                    App.UploaderSyncLastCom = System.currentTimeMillis();
                    type = "Sync";
                } else if (uploaderType == CUSTOM) {
                    App.UploaderCustomLastCom = System.currentTimeMillis();
                    type = "Custom";
                } else if (uploaderType == ACCEPT) {
                    App.UploaderAcceptLastCom = System.currentTimeMillis();
                    type = "Accept";
                }
                App.lastCom = System.currentTimeMillis();
                Utils.addLog(TAG, "Klar " + type + " Time: " + (System.currentTimeMillis() - start) + "ms");
            } else {
                Utils.addLog(TAG, "Failed Time: " + (System.currentTimeMillis() - start) + "ms");
            }
        }
    }

    /**
     * Returns true whenever connect opened all three fields and no exception escaped, including
     * when the greeting lacked connected=true and nothing was sent.
     */
    public boolean process() {
        try {
            XmlHandler handler = new XmlHandler();
            connect();
            // Each flag stays -1 when the reply carries no answer of its kind; 1 and 0 are the
            // answers set below.
            int OK_status = -1;
            int orderReceived = -1;
            int resyncStatus = -1;
            String ordertext = "";
            if (socket != null && os != null && is != null) {
                // First read is the server greeting; the raw text under "string" only feeds the
                // receive statistics here.
                HashMap<String, String> output = handler.receiveXml(is);
                String rx = "";
                if (output.get("string") != null) {
                    rx = output.get("string");
                    CommunicationStats.rxUploader += rx.length();
                }
                if (output.containsKey("connected")) {
                    if (output.get("connected").equalsIgnoreCase("true")) {
                        // Connected - do work here!
                        CommunicationStats.comsUploader++;
                        os.write(data.getBytes());
                        os.flush();
                        CommunicationStats.txUploader += data.length();
                        Utils.addLog(TAG, "Skickat data: " + data + "\nTill: " + socket.getInetAddress().toString() + ":" + port + " från " + socket.getLocalAddress() + ":" + socket.getLocalPort());
                        output.clear();
                        // A failed reply read is only logged; output stays cleared, so no result
                        // flag is set and the exchange still ends as a success.
                        try {
                            output = handler.receiveXml(is);
                        } catch (Exception e) {
                            Utils.addLog("ERROR", TAG + ": " + e.toString());
                        }
                        if (output.get("string") != null) {
                            rx = output.get("string");
                            CommunicationStats.rxUploader += rx.length();
                            Utils.addLog(TAG, "Tog emot: " + rx);
                        }

                        // Keys are tested in a fixed order, so only one of resync, neworder, sync
                        // or accept is acted on per reply.
                        if (output.containsKey("resync")) {
                            ordertext = rx;
                            // The offset 8 skips the opening tag; if the raw text lacks either
                            // tag, substring throws and the general catch ends the exchange with
                            // false.
                            ordertext = ordertext.substring(ordertext.indexOf("<resync>") + 8, ordertext.indexOf("</resync>"));
                            resyncStatus = 1;
                        } else if (output.containsKey("neworder")) {
                            ordertext = rx;
                            ordertext = ordertext.substring(ordertext.indexOf("<neworder>") + "<neworder>".length(), ordertext.indexOf("</neworder>"));
                            orderReceived = 1;
                        } else if (output.containsKey("sync")) {
                            if (output.get("sync").equalsIgnoreCase("true")) {
                                resyncStatus = 0;
                            }
                        } else if (output.containsKey("accept")) {
                            if (output.get("accept").equalsIgnoreCase("true")) {
                                OK_status = 1;
                            } else if (output.get("accept").equalsIgnoreCase("false")) {
                                OK_status = 0;
                            }
                        }
                    }
                }
                // The connection is closed before any database update, broadcast or activity
                // start.
                disconnect();
                String message = "";
                if (uploaderType == POSITION) {
                    message = "Position rapporterad med " + location.getProvider() + " och nogrannhet " + location.getAccuracy() + "m";
                    message += "\nPosition: " + location.getLatitude() + ", " + location.getLongitude();
                    message += "\nDestination: " + pref.getString("destLatitude", "0") + ", " + pref.getString("destLongitude", "0");
                } else if (uploaderType == SYNC) {
                    message += "Synk skickad";
                } else if (uploaderType == ACCEPT) {
                    message += "Accept skickad";
                } else if (uploaderType == CUSTOM) {
                    message = "Custom-meddelande skickat"+"\n"+value;
                }
                //Uppdatera databasen
                Utils.addLog(TAG, "Values: Accept OK:" + OK_status + " Received order:" + orderReceived + " Resync:" + resyncStatus);
                // An accepted answer sets the stored status to "2"; a rejected one sends NewOrder
                // so the order screen can be shown again.
                if (OK_status == 1) {
                    dl.setStatus("2");
                    message += ", Du har svarat Ja";
                } else if (OK_status == 0) {
                    message += ", Servern har inte registrerat ditt svar";
                    //om servern inte har registrerat ett accept hoppa in i order
                    Intent intent = new Intent();
                    intent.setAction("NewOrder");
                    context.sendBroadcast(intent);
                }
                if (orderReceived == 1) {
                    message += ", Order mottagen";
                    // The new order text is stored with flag "0" and the construction time, then
                    // RequestDirectSync asks for a follow-up sync.
                    dl.updateString(simid, ordertext, "0", dateStr);
                    Intent intent = new Intent();
                    intent.setAction("RequestDirectSync");
                    context.sendBroadcast(intent);
                }
                // A resync reply stores the server text with flag "1", shows a notification, and
                // opens Main unless DebugPopup is turned off (it defaults to on).
                if (resyncStatus == 1) {
                    dl.updateString(simid, ordertext, "1", dateStr);
                    message += ", Databasen var ur synk";
                    Notify.displayNotification(context);
                    if (pref.getBoolean("DebugPopup", true)) {
                        Intent popupIntent = new Intent(context, Main.class);
                        popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(popupIntent);
                    }
                } else if (resyncStatus == 0) {
                    // Only a SYNC exchange has a real dbstatus; when it was "0" the status is
                    // reset to "1" and the user is alerted as in the resync case.
                    if (dbstatus.equalsIgnoreCase("0")) {
                        dl.setStatus("1");//nolltställ indikator i databasen
                        Notify.displayNotification(context);
                        if (pref.getBoolean("DebugPopup", true)) {
                            Intent popupIntent = new Intent(context, Main.class);
                            popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(popupIntent);
                        }

                    }
                    message += ", Databasen är i synk";
                }
                long currentTimeMillis = System.currentTimeMillis();
                SharedPreferences.Editor editor = pref.edit();
                // Written on every exchange that reaches this point, separately from the App
                // timestamps set in onPostExecute.
                editor.putLong("lastcom", currentTimeMillis);
                editor.commit();
                message += "\n" + dateStr;
                Utils.addLog(TAG, "Done: " + message);
                Utils.showDebugToast(context, message);
                return true;
            } else {
                Utils.addLog(TAG, "Something NULL");
            }
            return false;
        } catch (UnknownHostException e) {
            Utils.addLog("ERROR", TAG + " UnknownHostException: " + e.toString() + "");
            e.printStackTrace();
            App.getHostFailsafe().addUnknownHostCount("Uploader");
        } catch (IOException e) {
            Utils.addLog("ERROR", TAG + " IOexc: " + e.toString());
            e.printStackTrace();
            disconnect();
        } catch (XmlPullParserException e) {
            Utils.addLog("ERROR", TAG + " XPPexc: " + e.toString());
            e.printStackTrace();
            disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            Utils.addLog("ERROR", TAG + " General: " + e.toString());
            disconnect();
        }
        return false;
    }

    private void connect() throws IOException {
        InetAddress serverAddress = InetAddress.getByName(App.getHostFailsafe().getHost());

        socket = new Socket(serverAddress, port);
        // The 10 s timeout limits each read on the streams; the Socket constructor connects
        // without that limit.
        socket.setSoTimeout(10000);
        os = socket.getOutputStream();
        is = socket.getInputStream();
        Utils.addLog(TAG, "Skapat socket till " + serverAddress + ":" + port + ", timeout:10s");
    }

    /**
     * The fields are cleared on both the normal and the error path, so a later check of socket, os
     * and is sees null.
     */
    private void disconnect() {
        try {
            if (os != null) {
                os.close();
            }
            if (is != null) {
                is.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException exc) {
            Log.v("ERROR", TAG + ": Disconnect: " + exc.toString());
            socket = null;
            exc.printStackTrace();
        }
        socket = null;
        is = null;
        os = null;
        Utils.addLog(TAG, "closed socket");
    }
}
