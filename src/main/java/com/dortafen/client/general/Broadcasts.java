/*
 * Sends parameterless app-wide signals: each of the six methods builds an empty Intent carrying
 * only an action string and broadcasts it through App.getContext(). A receiver gets the signal
 * only if its filter names that exact action.
 */
package com.dortafen.client.general;

import android.content.Intent;

import com.dortafen.client.App;

public class Broadcasts {

    public static void tryPosition(){
        Intent data = new Intent();
        data.setAction("tryPosition");
        App.getContext().sendBroadcast(data);
    }

    public static void requestSync(){
        Intent data = new Intent();
        data.setAction("requestSync");
        App.getContext().sendBroadcast(data);
    }

    /**
     * The action is capitalized as "SendProcesses", unlike "tryPosition" or "requestSync", and
     * action matching is case-sensitive.
     */
    public static void sendProcesses(){
        Intent data = new Intent();
        data.setAction("SendProcesses");
        App.getContext().sendBroadcast(data);
    }

    public static void updateGUI(){
        Intent data = new Intent();
        data.setAction("UpdateGUI");
        App.getContext().sendBroadcast(data);
    }

    public static void tryNewChatMessages(){
        Intent data = new Intent();
        data.setAction("TryNewMessage");
        App.getContext().sendBroadcast(data);
    }

    public static void connectionError(){
        Intent data = new Intent();
        data.setAction("connectionError");
        App.getContext().sendBroadcast(data);
    }
}
