package com.dortafen.client;

import com.dortafen.client.general.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Test data: an order as dispatch sends it, with two booked passengers. */
public class Orders {

	public static final String	ANNA	= "08:15 Anna Andersson";
	public static final String	BERTIL	= "08:20 Bertil Berg";

	/** The check a passenger's passcode gives today. */
	public static String check(String passcode) throws Exception {
		return Utils.MD5_Hash(passcode + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
	}

	static String row(String text, String visible, String extra) {
		return "<row>" + extra + "<text>" + text + "</text><forecolortext>000000</forecolortext>"
				+ "<bgcolortext>FFFFFF</bgcolortext><boldtext>0</boldtext><visible>" + visible + "</visible></row>";
	}

	/** A current table timed at time1 (the trip), a current one at time2 and an earlier dispatch. */
	public static String order(String messageId, String time1, String time2) throws Exception {
		return "<order><destinationunitid>17</destinationunitid><clientmessageid>" + messageId + "</clientmessageid><tables>"
				+ "<table><current>1</current><border>1</border><time>" + time1 + "</time><rows>"
				+ row("Resa till Centralen", "1", "<navigateto>59.33,18.06</navigateto>")
				+ row(ANNA, "1", "<checkin>" + check("1234") + "</checkin>")
				+ row(BERTIL, "1", "<checkin>" + check("5678") + "</checkin>")
				+ row("Intern anteckning", "0", "")
				+ "</rows></table>"
				+ "<table><current>1</current><time>" + time2 + "</time><rows>" + row("Retur", "1", "") + "</rows></table>"
				+ "<table><current>0</current><rows>" + row("Gårdagens körning", "1", "") + "</rows></table>"
				+ "</tables></order>";
	}
}
