/*
 * Streams location fixes to a server as single UDP datagrams holding an XML-style position record,
 * rate-limited against the last send time kept in LocationSettings. sendPosition refreshes the
 * interval limit from preferences and the SIM id, then sendPacket drops null or repeated
 * coordinates. It either builds the packet and sends it on an AsyncTask, or, when the previous
 * send is too recent, arms a one-shot Timer that retries the same location five seconds later
 * through the Handler. The singleton shares server_port, simid and timeDiffLimit as statics, and
 * getInstance re-reads the port and SIM id on every call.
 */
package com.dortafen.client.com;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.dortafen.client.App;
import com.dortafen.client.R;
import com.dortafen.client.general.Utils;
import com.dortafen.client.location.LocationSettings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class UDPUploader {

    /**
     * Lazily created singleton; closeInstance clears it so the next getInstance builds a fresh
     * object with a new Handler.
     */
    private static UDPUploader udp;

    /**
     * Default of 2999 stays in effect whenever the host_stream_port resource fails to parse,
     * because getInstance swallows that exception.
     */
    private static int server_port = 2999;
    /**
     * May still be null after getInstance; sendPosition asks App again before each send.
     */
    private static String simid = null;

    public static final String TAG = "PositionStreamServiceUploader";

    /**
     * Port and SIM id are refreshed even when the instance already exists, so a changed resource
     * or SIM takes effect on the next call.
     */
    public static UDPUploader getInstance() {
        if (udp == null) {
            udp = new UDPUploader();
        }
        try{
            server_port = Integer.parseInt(App.getContext().getString(R.string.host_stream_port));
        }catch(Exception ex){}

        simid = App.getSimID();
        return udp;
    }

    /**
     * Cancels any pending resend before dropping the singleton; the static limit and the
     * LocationSettings send state survive.
     */
    public void closeInstance(){
        stopTimer();
        udp = null;
    }

    public boolean sendPosition(Location location) {
        // The preference value is scaled by 900 ms, so a stored 20 gives an 18000 ms minimum gap;
        // being static, the new limit also governs resends already scheduled.
        timeDiffLimit = App.getPrefs().getInt("UDP_send_limit", LocationSettings.mUDPSendLimit) * 900;
        if (simid == null){
            simid = App.getSimID();
        }
        if (simid != null){
            return sendPacket(simid, location);
        }else{
            return false;
        }
    }

    /**
     * Bound to the Looper of the thread that constructs the uploader, so timer-triggered resends
     * run sendPacket on that thread rather than on the Timer thread.
     */
    Handler handler = new Handler();
    Timer timer = null;
    /**
     * Holds 15000 only until the first sendPosition overwrites it from preferences.
     */
    static private long timeDiffLimit = 15000;      // milliseconds
    /**
     * Cancels any earlier timer so only the newest throttled location is retried, and gives up
     * once the fix is older than three limits; with a 15000 ms limit, a fix taken more than 45 s
     * ago is dropped.
     */
    private void scheduleResend(final String simid, final Location location) {
        stopTimer();
        if(System.currentTimeMillis() - location.getTime() > timeDiffLimit * 3){
            Utils.addLog(TAG, "scheduleResend, not resending - location is now older than " + (timeDiffLimit*3)/1000 + "s");
            return;
        }
        
        timer = new Timer();
        // One-shot task after 5000 ms; its only job is to hop onto the Handler thread.
        timer.schedule(new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.addLog(TAG, "Timer resending location...");
                        // Goes through all checks again, so if the gap is still too short it
                        // reschedules itself; the chain ends when the send goes through or the age
                        // check fails.
                        sendPacket(simid, location);
                    }
                });
            }
        }, 5000); // 5000ms=5 seconds
    }

    /**
     * Timer.cancel may be called repeatedly; the field is left non-null, so a later call simply
     * cancels the same timer again.
     */
    void stopTimer() {
        if (timer != null) timer.cancel();
    }

    /**
     * Returns true once the datagram is handed to the background task, before it is known whether
     * the send succeeded.
     */
    private boolean sendPacket(final String simid, final Location location) {

        if (location == null) {
            Utils.addLog(TAG, "Got NULL-location, will not send.");
            return false;
        }

        if ( LocationSettings.lastSentStreamLocation != null){
            // Exact double comparison with the last sent fix, so a fix with the same coordinates
            // but a new speed or time is not sent.
            if (location.getLatitude() == LocationSettings.lastSentStreamLocation.getLatitude() && location.getLongitude() == LocationSettings.lastSentStreamLocation.getLongitude()) {
                Utils.addLog(TAG, "Got same location again, will not send.");
                return false;
            }
        }


        // Cancelling before the rate check means a newer location replaces any pending resend
        // instead of queueing behind it.
        stopTimer();

        long currentTimeMillis = System.currentTimeMillis();

        // Example: last send 10 s ago with a 15 s limit gives tim 10000 < 15000, so the fix is
        // retried 5 s later instead of sent now.
        long tim = currentTimeMillis - LocationSettings.lastStreamLocationTime;
        if (tim < timeDiffLimit) {
            Utils.addLog(TAG, "Got locations to often, diff=" + (tim / 1000) + "s (Limit is=" + (timeDiffLimit / 1000) + "s), wait until sending.");
            scheduleResend(simid, location);
            return false;
        }

        final String latitude = "" + location.getLatitude();
        final String longitude = "" + location.getLongitude();
        final String speed = "" + location.getSpeed();
        final String bearing = "" + location.getBearing();
        final String gpstime = Utils.formatTime(location.getTime());
        final String unittime = Utils.formatTime(System.currentTimeMillis());
        final String accuracy = "" + location.getAccuracy();
        final String provider = location.getProvider();
        // Integer division truncates the fix age to whole seconds.
        final String age = "" + (System.currentTimeMillis() - location.getTime()) / 1000;

        final Bundle extras = location.getExtras() == null ? new Bundle() : location.getExtras();
        // Formatted as in-fix over total, falling back to "0/0" when the provider supplied no such
        // extras.
        final String satellites = "" + extras.getInt("currentSatellitesInFix", 0) + "/" + extras.getInt("currentSatellites", 0);

        final String packetString = "<pg><position>" +
                "<simid>" + simid + "</simid>" +
                "<longitude>" + longitude + "</longitude>" +
                "<latitude>" + latitude + "</latitude>" +
                "<gpstime>" + gpstime + "</gpstime>" +
                "<speed>" + speed + "</speed>" +
                "<accuracy>" + accuracy + "</accuracy>" +
                "<bearing>" + bearing + "</bearing>" +
                "<provider>" + provider + "</provider>" +
                "<unittime>" + unittime + "</unittime>" +
                "<age>" + age + "</age>" +
                "<satellites>" + satellites + "</satellites>" +
                "</position></pg>";

        // Send state is recorded before the datagram goes out, so a failed send still counts for
        // the duplicate and rate checks.
        LocationSettings.lastStreamLocationTime = currentTimeMillis;
        LocationSettings.lastSentStreamLocation = location;
        LocationSettings.lastSentStreamLocationString = packetString;
        SendWithUDP sendTask = new SendWithUDP();
        sendTask.execute(packetString);

        return true;
    }

    /**
     * Returns the packet text on success and null on any failure, which onPostExecute turns into a
     * log line.
     */
    private class SendWithUDP extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... values) {
            String packetString = "";
            DatagramSocket clientSocket = null;

            try {
                packetString = values[0];
                clientSocket = new DatagramSocket();

                // The host is resolved anew for each datagram; a resolution failure is reported to
                // the host failsafe counter below.
                InetAddress IPAddress = InetAddress.getByName(App.getHostFailsafe().getHost());
                final int packetLength = packetString.length();
                byte[] sendData = packetString.getBytes();
                Utils.addLog(TAG, "Sending UDP to " + IPAddress + ":" + server_port + " (" + App.getHostFailsafe().getHost() + ") lenght=" + packetLength);
                DatagramPacket sendPacket = new DatagramPacket(sendData, packetLength, IPAddress, server_port);
                clientSocket.send(sendPacket);
                // Traffic statistics count characters of the packet string.
                CommunicationStats.txStream += packetLength;
                CommunicationStats.comsStream++;
            } catch (UnknownHostException e) {
                Utils.addLog(TAG, "Error: (UnknownHostException) " + e.toString());
                App.getHostFailsafe().addUnknownHostCount("UDPUploader");
                e.printStackTrace();
                packetString = null;
            } catch (IOException e) {
                Utils.addLog(TAG, "Error: " + e.toString());
                e.printStackTrace();
                packetString = null;
            } finally {
                // Runs on both success and failure so each datagram gets its own short-lived
                // socket.
                if (clientSocket != null) clientSocket.close();
            }
            return packetString;
        }

        @Override
        protected void onPostExecute(String result) { // on UI thread!
            if (result != null) {
                Utils.addLog(TAG, "Success sending UDP-position " + result);
            } else {
                Utils.addLog(TAG, "Failiure sending UDP-position");
            }
        }

    }
}
