/*
 * Builds a scrollable Android view from a tag-delimited message string by splitting on literal
 * tags rather than running an XML parser. layoutFromString reads the unit and message ids and
 * rebuilds App.bookedOrders from checkin/text pairs when the message id changes. It then picks one
 * of three table builders by type. Each builder walks tables and rows through getTables and
 * getRows, filtering on the current and visible flags. Each row becomes a TextView that forwards
 * clicks and long presses to the caller's NativeListener. The state shared with the rest of the
 * app lives in App: the context, the zoom level, the last client message id, and the booked and
 * accepted order maps.
 */
package com.dortafen.client.general;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortafen.client.App;
import com.dortafen.client.R;
import com.dortafen.client.database.DataLayer;
import com.dortafen.client.objects.MyScrollView;

import java.util.ArrayList;

public class NativeLayout {

    // used for the layout calls
    public static final int MAIN = 0;
    /**
     * Layout type selectors for layoutFromString. MAIN and DETAILS show current tables, PREVIOUS
     * shows the non-current ones, and any other value renders the MAIN tables without a header.
     */
    public static final int DETAILS = 1;
    public static final int PREVIOUS = 2;
    public static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Builds a centered black header with 5 px padding and 10 px at the bottom. With goodLooking
     * the text is wrapped in <b> and passed through Html.fromHtml; otherwise it is set as plain
     * text.
     */
    private static TextView getHeader(Context c, String headerText, int size, boolean goodLooking) {
        TextView head = new TextView(c);
        if(goodLooking) {
            head.setText(Html.fromHtml("<b>"+headerText+"</b>"));
        }else {
            head.setText("" + headerText);
        }
        head.setTextSize(size);
        head.setGravity(Gravity.CENTER_HORIZONTAL);
        head.setTextColor(Color.BLACK);
        head.setPadding(5, 5, 5, 10);
        return head;
    }

    /**
     * The text, forecolortext, bgcolortext and boldtext elements are required: if one is missing,
     * the [1] index throws ArrayIndexOutOfBoundsException to the caller. navigatefrom and
     * navigateto are optional and fall back to empty strings. Colors come without the '#', so
     * <forecolortext>000000</forecolortext> becomes "#000000" for Color.parseColor, which throws
     * IllegalArgumentException on a value it cannot parse.
     */
    private static TextView getTextViewForRow(Context c, String row, final NativeListener listener) {
        final String f_strText = row.split("<text>")[1].split("</text>")[0];
        final String f_strFontColor = row.split("<forecolortext>")[1].split("</forecolortext>")[0];
        final String f_strBGColor = row.split("<bgcolortext>")[1].split("</bgcolortext>")[0];
        final String f_strBold = row.split("<boldtext>")[1].split("</boldtext>")[0];
        String temp;
        String tempTo;
        try{
            temp = row.split("<navigatefrom>")[1].split("</navigatefrom>")[0];
        } catch (Exception e){
            temp = "";
        }
        try{
            tempTo = row.split("<navigateto>")[1].split("</navigateto>")[0];
        } catch (Exception e){
            tempTo = "";
        }
        final String f_strNavigateFrom = temp;
        final String f_strNavigateTo = tempTo;
        TextView tv1 = new TextView(c);
        // Only the exact value "1" gives bold text with 10 px padding; any other value gives plain
        // text with 5 px padding.
        if (f_strBold.equals("1")) {
            tv1.setText(Html.fromHtml("<b>" + f_strText + "</b>"));
            tv1.setPadding(10, 10, 10, 10);
        } else {
            tv1.setText("" + f_strText);
            tv1.setPadding(5, 5, 5, 5);
        }
        tv1.setTextColor(Color.parseColor("#" + f_strFontColor));
        tv1.setBackgroundColor(Color.parseColor("#" + f_strBGColor));

        // When both are present, navigateto wins and navigatefrom is ignored.
        if (f_strNavigateTo.length() > 0) {
            // interpret as a link for navigating forward
            tv1.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            tv1.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    listener.onClickNavigation(f_strNavigateTo);
                }
            });

        } else if (f_strNavigateFrom.length() > 0) {
            // interpret as a link for navigating backward
            tv1.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            tv1.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    listener.onClickNavigation(f_strNavigateFrom);
                }
            });
        }

        // Zoom 0 gives the largest text (24), 1 the smallest (16) and 2 the middle size (20); any
        // other value leaves the default size.
        if (App.zoom == 1) {
            tv1.setTextSize(16);
        } else if (App.zoom == 2) {
            tv1.setTextSize(20);
        } else if (App.zoom == 0) {
            tv1.setTextSize(24);
        }
        // Do this AFTER the OnClick possibly has been assigned
        tv1.setOnLongClickListener(new OnLongClickListener() {
            // Returning true consumes the long press, so a linked row does not also fire its click
            // for the same touch.
            public boolean onLongClick(View v) {
                listener.onLongClickRow();
                return true;
            }

        });
        return tv1;
    }

    /**
     * When the table has a non-empty time element, adds an empty View whose tag holds that time
     * text. The callers add it before the table layout, so the marker sits directly ahead of its
     * table in the outer layout.
     */
    private static void addTableTag(Context c, LinearLayout orderLayoutR, String table) {
        String strTime;
        if (table.contains("<time>") && table.contains("</time>") && (!table.contains("<time></time>")))
            strTime = table.split("<time>")[1].split("</time>")[0];
        else
            strTime = "";
        if (!strTime.equals("")) {
            View timeTag = new View(c);
            // save time on tag
            timeTag.setTag(strTime);
            orderLayoutR.addView(timeTag);
        }
    }

    /**
     * Builds a 100 by 10 pixel blank View; the builders add one after every rendered table.
     */
    private static View addTableSpacer(Context c) {

        View spacer = new View(c);
        LinearLayout.LayoutParams flLp = new LinearLayout.LayoutParams(100,10);
        spacer.setLayoutParams(flLp);
        return spacer;
    }

    /**
     * A border value of 1 selects the normal drawable with 4 px padding and 0 the thin one with 2
     * px. With no border element the layout keeps no background.
     */
    private static void addBorderToTable(LinearLayout tableLayout, String table) {
        //add border to table if necessary
        if (table.contains("<border>1</border>")) {
            tableLayout.setPadding(4,4,4,4);
            tableLayout.setBackgroundResource(R.drawable.border);
        } else if (table.contains("<border>0</border>")) {
            tableLayout.setPadding(2,2,2,2);
            tableLayout.setBackgroundResource(R.drawable.borderthin);
        }
    }
    /**
     * For "<tables><table>A</table><table>B</table></tables>", splitting on "<table>" gives "",
     * "A</table>" and "B</table>". The empty leading part is skipped and the others are cut at
     * "</table>", giving A and B. An empty tables element returns an empty list, but a string with
     * no tables element at all throws ArrayIndexOutOfBoundsException.
     */
    private static ArrayList<String> getTables(String strData){
        ArrayList<String> tables = new ArrayList<>();
        //Traversera hierarkin |tables|table|rows|row|
        if (!strData.contains("<tables></tables>") && !strData.contains("<tables/>")) {
            String strTables1 = strData.split("<tables>")[1].split("</tables>")[0];

            String[] tableParts = strTables1.split("<table>");

            for (String tablePart : tableParts) {
                if (!tablePart.equals("")) {
                    tables.add(tablePart.split("</table>")[0]);
                }
            }
        }
        return tables;
    }
    /**
     * Applies the same split one level down. A blank table returns an empty list before splitting,
     * while a non-blank table with no rows element throws ArrayIndexOutOfBoundsException.
     */
    private static ArrayList<String> getRows(String table){
        ArrayList<String> rows = new ArrayList<>();
        if (!table.contains("<rows></rows>") && !table.contains("<rows/>")) {
            if(table.trim().length() < 1) return rows;

            String strRows1 = table.split("<rows>")[1].split("</rows>")[0];

            String[] rowParts = strRows1.split("<row>");

            for (String rowPart : rowParts) {
                if (!rowPart.equals("")) {
                    rows.add(rowPart.split("</row>")[0]);
                }
            }
        }
        return rows;
    }

    /**
     * Only <current>1</current> makes a table current; a missing flag is treated the same as 0.
     */
    private static boolean isTableCurrent(String table){
        //get current
        if (table.contains("<current>1</current>")) return true;
        else if (table.contains("<current>0</current>")) return false;
        return false;
    }

    /**
     * Only <visible>1</visible> shows a row, and only getTableMain checks this flag.
     */
    private static boolean isRowVisible(String row){

        if (row.contains("<visible>1</visible>")) return true;
        else if (row.contains("<visible>0</visible>")) return false;
        return false;
    }

    /**
     * Renders every non-current table with all its rows, without visibility filtering or time
     * markers.
     */
    private static LinearLayout getTablePrevious(Context c, String strData, final NativeListener listener) {
        LinearLayout orderLayoutR = new LinearLayout(c);
        orderLayoutR.setOrientation(LinearLayout.VERTICAL);

        ArrayList<String> tables = getTables(strData);
        for (String table : tables) {
            if(!isTableCurrent(table)) {
                LinearLayout tableLayout = new LinearLayout(c);
                tableLayout.setOrientation(LinearLayout.VERTICAL);
                //first step, add border (if there is any)
                addBorderToTable(tableLayout, table);
                //traverse rows
                ArrayList<String> rows = getRows(table);
                for (String row : rows) {
                    tableLayout.addView(getTextViewForRow(c, row, listener));
                }
                orderLayoutR.addView(tableLayout);
                orderLayoutR.addView(addTableSpacer(c));
            }
        }
        return orderLayoutR;
    }

    /**
     * Renders the current tables with all their rows, including rows MAIN hides, and without time
     * markers.
     */
    private static LinearLayout getTableDetailed(Context c, String strData, final NativeListener listener) {
        LinearLayout orderLayoutR = new LinearLayout(c);
        orderLayoutR.setOrientation(LinearLayout.VERTICAL);

        ArrayList<String> tables = getTables(strData);
        for (String table : tables) {
            if(isTableCurrent(table)) {
                LinearLayout tableLayout = new LinearLayout(c);
                tableLayout.setOrientation(LinearLayout.VERTICAL);
                //first step, add border (if there is any)
                addBorderToTable(tableLayout, table);
                //traverse rows
                ArrayList<String> rows = getRows(table);
                for (String row : rows) {
                    tableLayout.addView(getTextViewForRow(c, row, listener));
                }
                orderLayoutR.addView(tableLayout);
                orderLayoutR.addView(addTableSpacer(c));
            }
        }
        return orderLayoutR;
    }

    /**
     * The only builder that filters rows by visibility and adds time markers. A current table
     * whose rows are all hidden still gets its border and spacer.
     */
    private static LinearLayout getTableMain(Context c, String strData, final NativeListener listener) {
        LinearLayout orderLayoutR = new LinearLayout(c);
        orderLayoutR.setOrientation(LinearLayout.VERTICAL);

        //Traversera hierarkin |tables|table|rows|row|
        ArrayList<String> tables = getTables(strData);
        for (String table : tables) {
            if (isTableCurrent(table)) {
                addTableTag(c, orderLayoutR, table);

                LinearLayout tableLayout = new LinearLayout(c);
                tableLayout.setOrientation(LinearLayout.VERTICAL);
                //first step, add border (if there is any)
                addBorderToTable(tableLayout, table);
                //traverse rows
                ArrayList<String> rows = getRows(table);
                for (String row : rows) {
                    if (isRowVisible(row)) {
                        tableLayout.addView(getTextViewForRow(c, row, listener));
                    }
                }
                orderLayoutR.addView(tableLayout);
                orderLayoutR.addView(addTableSpacer(c));
            }
        }
        return orderLayoutR;
    }

    /**
     * Null data or data shorter than 10 characters yields a single "Ingen order." view. Longer
     * data must contain destinationunitid and clientmessageid elements, or the uncaught
     * ArrayIndexOutOfBoundsException reaches the caller.
     */
    public static MyScrollView layoutFromString(int type, String strData, final NativeListener listener) {

        Context c = App.getContext();
        if (strData != null && strData.length() >= 10) {

            MyScrollView scroller = new MyScrollView(c);

            LinearLayout orderLayout1 = new LinearLayout(c);
            orderLayout1.setOrientation(LinearLayout.VERTICAL);

            boolean switch_message = false;
            String unit= strData.split("<destinationunitid>")[1].split("</destinationunitid>")[0];
            String message= strData.split("<clientmessageid>")[1].split("</clientmessageid>")[0];

            // switch_message must be set before App.setClientMsgId overwrites the stored id;
            // swapping the two steps would make it always false.
            if (!App.getClientMsgId().equals(message)) {
                switch_message = true;
            }

            //check if this is a new message, we must reset parameters
            App.setClientMsgId(message);

            //Do not go through the checkin strings for every order refresh, only when the data is new
            if(switch_message) {
                //Every time a new clientmessageid is sent, all bookings are erased
                App.bookedOrders.clear();
                //Pair each checkin with the text that follows it
                try {
                    // checks[i] and texts[i] each hold what follows the i-th delimiter, so they
                    // pair up only when every checkin is immediately followed by a text element.
                    // For
                    // "<checkin>K1</checkin><text>T1</text><checkin>K2</checkin><text>T2</text>"
                    // the loop yields checks K1 and K2 and texts T1 and T2. Index 0, the part
                    // before the first tag, is skipped.
                    String[] checks = strData.split("<checkin>");
                    String[] texts = strData.split("</checkin><text>");
                    // Its result is used as the number of entries. If texts is shorter, the first
                    // loop throws and the catch below leaves bookedOrders empty for this message.
                    int n_checks = Utils.stringHasSubstring(strData, "<checkin>");

                    for (int i = 1; i <= n_checks; i++) {
                        texts[i] = texts[i].split("</text>")[0];
                        checks[i] = checks[i].split("</checkin>")[0];
                    }
                    //put in the checkins
                    for (int i = 1; i <= n_checks; i++) {
                        //Do not add previously added order OR accepted orders
                        if (!(App.bookedOrders.containsKey(texts[i]) || App.acceptedOrders.containsKey(texts[i]))) {

                            // A checkin that is not exactly 32 characters long is stored as 32
                            // zeros. Texts already in bookedOrders or App.acceptedOrders are
                            // skipped, so with duplicate texts the first checkin wins.
                            if (checks[i].length() != 32) {
                                checks[i] = "00000000000000000000000000000000";
                            }
                            if (!App.bookedOrders.containsKey(texts[i]))
                                App.bookedOrders.put(texts[i], checks[i]);
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException ae) {
                    Log.e(ae.toString(), "No checkin string found in message!");
                }
            }

            // The MAIN header is plain 14-size text naming the unit and message id; the other
            // types use a bold 24-size fixed title.
            if(type == MAIN) {
                orderLayout1.addView(getHeader(c,"Till enhet: "+ unit + " MeddelandeID: "+ message,14,false));
                orderLayout1.addView(getTableMain(c, strData, listener));
            }else if(type == DETAILS){
                orderLayout1.addView(getHeader(c,"Detaljerad information",24,true));
                orderLayout1.addView(getTableDetailed(c, strData, listener));
            }else if(type == PREVIOUS){
                orderLayout1.addView(getHeader(c,"Tidigare utskick",24,true));
                orderLayout1.addView(getTablePrevious(c, strData, listener));
            }else{
                // unknown type, fall back to the main tables without header
                orderLayout1.addView(getTableMain(c, strData, listener));
            }
            orderLayout1.setPadding(0,0,0,25);
            scroller.addView(orderLayout1);
            return scroller;
        }
        //No usable data
        else {

            MyScrollView scroller = new MyScrollView(c);
            TextView tv = new TextView(c);
            tv.setText("Ingen order.");
            tv.setTextSize(24);
            tv.setTextColor(Color.BLACK);
            scroller.addView(tv);
            return scroller;
        }
    }

    /**
     * Reads the stored "Message" string through a new DataLayer on each call. A null or short
     * value renders the "Ingen order." view.
     */
    public static MyScrollView layoutFromDatabase(int type, final NativeListener listener) {
        Context c = App.getContext();
        DataLayer dal = new DataLayer(c);
        String strData = dal.selectString("Message");
        return layoutFromString(type,strData, listener);
    }

    /**
     * onLongClickRow fires on a long press of any rendered row. onClickNavigation receives the
     * row's navigateto text, or its navigatefrom text when there is no navigateto.
     */
    public interface NativeListener {
        void onLongClickRow();
        void onClickRow();
        void onClickNavigation(String newNavigationUrl);
    }

}
