/*
 * Feeds hand-built SMS PDUs to a running VoipVerification through an SMS_RECEIVED broadcast, then
 * reads its access-code field. A message from the number matching the stored username should fill
 * in the code, "4821". Another sender, or a user already marked verified, should leave the field
 * empty. receive starts a new VoipVerification for each message, so every check begins with an
 * empty field.
 */
package com.dalromex.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.dalromex.AppTest;
import com.qualanor.R;

public class VoipVerificationTest extends AppTest {

	private static final String OWN_NUMBER = "+447700900123";

	/** A GSM SMS-DELIVER PDU from an international number, with 7-bit text. */
	private static byte[] pdu(String sender, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The leading + is dropped and the digit count is written before the digits.
		String digits = sender.substring(1);
		pdu.write(0);
		pdu.write(0x04);
		pdu.write(digits.length());
		pdu.write(0x91);
		// Digits go in swapped pairs, with F padding an odd count. Worked example: "447700900123"
		// is 12 digits, split into 44 77 00 90 01 23 and written as 0x44 0x77 0x00 0x09 0x10 0x32.
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		pdu.writeBytes(new byte[] { 0, 0, 0x62, 0x21, 0x61, 0x01, 0, 0, 0 });
		// The length is the character count, not the byte count: 15 for "Your code: 4821".
		pdu.write(text.length());
		int packed = 0;
		int bits = 0;
		for (char c : text.toCharArray()) {
			// Packs each 7-bit character after the bits already held and writes a byte whenever
			// eight are collected. Worked example: 15 characters make 105 bits, which gives 13
			// full bytes in the loop and one byte holding the last bit.
			packed |= c << bits;
			for (bits += 7; bits >= 8; bits -= 8, packed >>>= 8) {
				pdu.write(packed & 0xff);
			}
		}
		if (bits > 0) {
			pdu.write(packed);
		}
		return pdu.toByteArray();
	}

	private String receive(String sender) {
		VoipVerification verification = device.start(new Intent(RuntimeEnvironment.getApplication(), VoipVerification.class));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu(sender, "Your code: 4821") }).putExtra("format", "3gpp"));
		device.pump();
		return text(verification, R.id.access_code);
	}

	@Test
	public void codeFromTheUsersOwnNumberFillsTheField() {
		// The username writes the country code with 00 where the sender has +. The two are
		// expected to count as the same number.
		prefs().setUsername("00447700900123");
		assertEquals("4821", receive(OWN_NUMBER));
	}

	@Test
	public void otherSendersAndVerifiedUsersAreLeftAlone() {
		prefs().setUsername("00447700900123");
		assertEquals("", receive("+447700900999"));
		prefs().setSignupVerified(true);
		// A verified user is expected to ignore even a code from their own number.
		assertEquals("", receive(OWN_NUMBER));
	}
}
