/*
 * Shows a full-width dialog window whose body is built from an XML string passed in the launching
 * intent, with an OK button whose label comes from the intent and an update button that opens
 * DownloadNewVersion. onCreate reads the title, type, xml and button extras, hides the plain text
 * and scroll views, and hands the XML and its type to NativeLayout. NativeLayout's navigation
 * callback opens a map dialog for an address, while row clicks are ignored. The window closes on
 * pause, on back or when the OK button is pressed.
 */
package com.dortafen.client.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dortafen.client.App;
import com.dortafen.client.R;
import com.dortafen.client.general.NativeLayout;
import com.dortafen.client.general.Utils;
import com.dortafen.client.objects.SuperActivity;

/**
 * Dialog view showing XML content, with an update button.
 *
 */
public class Dialog extends SuperActivity {

    /**
     * Shown or hidden by checkForNewUpdate; a click opens the download screen.
     */
    private Button b_update;

    private ScrollView sv;
    private TextView tv;
    SharedPreferences pref;

    private LinearLayout content;
    /**
     * Raw XML from the intent, kept after it is rendered.
     */
    String inputXML = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = getSharedPreferences("TMC", Context.MODE_PRIVATE);
        Bundle extras = getIntent().getExtras();
        setContentView(R.layout.notification);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Stretches the window to the parent's full width; FILL_PARENT is the older name for
        // MATCH_PARENT.
        params.width = ViewGroup.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(params);
        content = (LinearLayout) findViewById(R.id.content);
        tv = (TextView) findViewById(R.id.tv_order);
        sv = (ScrollView) findViewById(R.id.sv_order);
        setTitle(extras.getString("title"));

        b_update = (Button) findViewById(R.id.b_d_update);
        b_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchUpdateDialog();
            }
        });
        // Only the content container is used; the plain text and scroll views stay hidden.
        tv.setVisibility(View.GONE);
        sv.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
        int type = extras.getInt("type");

        inputXML = extras.getString("xml");
        setContentXML(inputXML, type);

        final Button b_ok = (Button) findViewById(R.id.b_send);
        b_ok.setText(extras.getString("button"));
        b_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setContentXML(String s, int type) {
        // Old views are removed first, so each call replaces the content rather than appending to
        // it.
        content.removeAllViews();
        View view = NativeLayout.layoutFromString(type, s, contentListener);
        content.addView(view);
    }

    /**
     * Row clicks and long clicks do nothing; only a navigation click acts, by showing a map dialog
     * for its address.
     */
    NativeLayout.NativeListener contentListener = new NativeLayout.NativeListener() {
        @Override
        public void onLongClickRow() {
        }

        @Override
        public void onClickRow() {
        }

        @Override
        public void onClickNavigation(String address) {
            Utils.showMapDialog(Dialog.this, address);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        App.activityPaused();
        // Finishing on pause means the window never comes back after the app goes to the
        // background.
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        View view = findViewById(R.id.rootview);
        // Passes the root view to unbindDrawables so its drawables are released when the window is
        // destroyed.
        unbindDrawables(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        App.activityResumed();
    }

    public void launchUpdateDialog() {
        startActivity(new Intent(this, DownloadNewVersion.class));
    }

    public void checkForNewUpdate() {
        // The REST check runs first and the SYNC check runs only when it finds nothing; either one
        // finding an update shows the button, otherwise it is hidden.
        if (Utils.checkForNewUpdateREST(this))
            b_update.setVisibility(View.VISIBLE);
        else if (Utils.checkForNewUpdateSYNC(this))
            b_update.setVisibility(View.VISIBLE);
        else
            b_update.setVisibility(View.GONE);
    }

    @Override
    public void onBackKeyPressed() {
        finish();
    }

	@Override
	public void setContent(boolean extraMessage) {
	}
}
