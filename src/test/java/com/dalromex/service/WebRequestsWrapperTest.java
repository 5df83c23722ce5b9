package com.dalromex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;

import com.dalromex.AppTest;
import com.dalromex.model.Package;

public class WebRequestsWrapperTest extends AppTest {

	/**
	 * Set by whichever listener method runs last. It is read right after each call, so the test
	 * relies on the wrapper calling the listener before it returns.
	 */
	private WebService.Result result;

	private final WebServiceResultListener listener = new WebServiceResultListener() {
		@Override
		public void asyncLogonFinished(WebService.Result logonResult) {
			result = logonResult;
		}

		@Override
		public void asyncGetTariffFinished(WebService.Result getTariffResult) {
			result = getTariffResult;
		}
	};

	private Bundle tariff(String username, String destination, String token) {
		WebRequestsWrapper.getInstace().doGetTariff(listener, username, PASSWORD, destination, token);
		return result.resultData;
	}

	@Test
	public void tariffGivesTheRateTheLongestCallAndTheDestinationsPackage() {
		String username = account("3.00");
		WebRequestsWrapper.getInstace().doLogon(listener, "266", username, PASSWORD);
		// The logon's token is carried by every tariff request below.
		String token = result.resultData.getString(WebService.Result.TOKEN);

		Bundle uk = tariff(username, "00442071234567", token);
		assertEquals(0, result.resultCode);
		assertEquals("0.020", uk.getString("tariff"));
		assertEquals("0.00", uk.getString("tariffstart"));
		assertEquals("9000", uk.getString("maxduration"));
		// The UK destination has no package, so the Bundle holds none.
		assertNull(uk.getParcelable("package"));

		Bundle philippines = tariff(username, "+639171234567", token);
		assertEquals("0.150", philippines.getString("tariff"));
		assertEquals("1180", philippines.getString("maxduration"));
		Package bundle = philippines.getParcelable("package");
		assertEquals("Philippines 100", bundle.name);
		assertEquals(608, bundle.country);
		assertEquals("100 minutes to the Philippines", bundle.description);
		// Writing and reading the Bundle back needs Package's class loader to rebuild the
		// parcelable, and checks that name and country come through.
		Parcel parcel = Parcel.obtain();
		philippines.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Package passedOn = parcel.readBundle(Package.class.getClassLoader()).getParcelable("package");
		assertEquals("Philippines 100", passedOn.name);
		assertEquals(608, passedOn.country);

		// A token that was never issued gives result code 100 and the description "Unknown user".
		tariff(username, "00442071234567", "not-issued");
		assertEquals(100, result.resultCode);
		assertEquals("Unknown user", result.resultData.getString("description"));
	}
}
