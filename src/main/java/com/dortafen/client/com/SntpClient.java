package com.dortafen.client.com;

import android.os.SystemClock;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.net.InetAddress;
import java.time.Duration;

/**
 * Asks an NTP server for the time. The exchange itself is commons-net's.
 */
public class SntpClient {

	private long	ntpTime;
	private long	ntpTimeReference;

	/**
	 * Returns true when the server answered; getNtpTime and getNtpTimeReference then hold the
	 * answer.
	 */
	public boolean requestTime(String host, int timeout) {
		NTPUDPClient client = new NTPUDPClient();
		client.setDefaultTimeout(Duration.ofMillis(timeout));
		try {
			client.open();
			TimeInfo info = client.getTime(InetAddress.getByName(host));
			long reference = SystemClock.elapsedRealtime();
			info.computeDetails();
			Long offset = info.getOffset();
			ntpTime = info.getReturnTime() + (offset == null ? 0 : offset);
			ntpTimeReference = reference;
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			client.close();
		}
	}

	/** The NTP time in milliseconds when the answer came. */
	public long getNtpTime() {
		return ntpTime;
	}

	/** SystemClock.elapsedRealtime() when the answer came. */
	public long getNtpTimeReference() {
		return ntpTimeReference;
	}
}
