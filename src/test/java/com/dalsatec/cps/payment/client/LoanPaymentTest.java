/*
 * Starts the CPS Payment Umbrella stub from stubs/ in a separate JVM on a free port, then drives
 * LoanPayment through main and through callBackend, and stops the process after every test has
 * run. The port, proxy settings and endpoint are set once in startup and shared through static
 * fields, so payment() works only after startup. Each test parses the JSON strings under
 * backendOutput and log_str for an accepted, a refused and a failed call.
 */
package com.dalsatec.cps.payment.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs the jobs against the stand-in CPS Payment Umbrella service of stubs/, started here
public class LoanPaymentTest {
	static Process standIn;
	static String endpoint;

	@BeforeClass
	public static void startStandIn() throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket is closed again so that the child
		// process can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/CPSPaymentUmbrellaStandIn.java", "" + port).redirectErrorStream(true).start();
		// Blocks until the child prints its first line; stderr is merged into this stream, so a
		// startup error shows up as the assertion message.
		String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		assertTrue(line, line != null && line.contains("listening"));
		// main sends to its fixed endpoint: as in the README, the JVM's proxy settings lead Axis to the stand-in
		System.setProperty("http.proxyHost", "localhost");
		// These properties stay set for the rest of the JVM, so every later call in this class
		// goes through the proxy.
		System.setProperty("http.proxyPort", "" + port);
		endpoint = "http://localhost:" + port + "/CPSPaymentUmbrellaEndpoint1";
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.destroy();
	}

	/**
	 * The amount fills both paymentamount and totalpaymentamount, and endpoint must already hold
	 * the port chosen at startup.
	 */
	static JSONObject payment(String amount) {
		return new JSONObject("{SSN:'987654321',CreditApplication:'CLA',CreditAccountNumber:'33334444555566',"
				+ "DebitApplication:'DDA',DebitAccountNumber:'1234',RoutingNumber:'021000021',IVRAppl:'K',channelID:'AR',"
				+ "userID:'',address1:'1 OAK & ELM ST',city:'RALEIGH',state:'NC',zipcode:'27601',firstname:'ANN',"
				+ "lastname:'O<NEIL',primaryphonenumber:'(000)000-0000',accountnumber:'33334444555566',accounttype:'CLA',"
				+ "paymentaccountnumber:'1234',paymentaccounttype:'SAVINGS',applyTo:'REGULAR',paymentamount:'" + amount
				+ "',fullname:'ANN O<NEIL',paymentfee:'0.00',paymenttype:'ACH',totalpaymentamount:'" + amount
				+ "',clientshortname:'BBT',password:'p',paymentsource:'TEL',username:'u',webServicesTimeout:'5000',"
				+ "webServicesEndpoint:'" + endpoint + "'}");
	}

	@Test
	public void mainSendsTheSamplePayment() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures everything main prints, so the test can search it for the retCode text.
		System.setOut(new PrintStream(printed, true));
		try {
			LoanPayment.main(new String[0]);
		} finally {
			// Restored in finally so that an exception from main doesn't leave System.out
			// redirected for later tests.
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("backend Output : {\"retCode\":\"0\""));
		assertTrue(printed.toString(), printed.toString().contains("Log String : {\"retCode\":\"0\""));
	}

	@Test
	public void acceptedPaymentAnswersItsCPSPaymentResponse() {
		// the names with & and < also show the payments-request XML escaped: else the service can't read it
		JSONObject result = new LoanPayment().callBackend(payment("125.50"));
		JSONObject output = new JSONObject(result.getString("backendOutput"));
		assertEquals("0", output.getString("retCode"));
		JSONObject status = output.getJSONObject("CPSPaymentResponse").getJSONObject("status");
		assertEquals("0", status.getString("statusCD"));
		// 125.50 matches the stub's digits pattern and is above zero, so StatusCD is 0.
		assertEquals("Payment of 125.50 to CLA account 33334444555566 accepted", status.getString("statusDesc"));
		assertEquals("Payment accepted", new JSONObject(result.getString("log_str")).getString("returnMessage"));
	}

	@Test
	public void refusedPaymentAnswersTheServiceStatus() {
		// An empty amount fails the stub's digits pattern, so the service answers StatusCD 1.
		JSONObject result = new LoanPayment().callBackend(payment(""));
		JSONObject output = new JSONObject(result.getString("backendOutput"));
		assertEquals("1", output.getString("retCode"));
		assertEquals("Payment refused", output.getString("returnMessage"));
		JSONObject log = new JSONObject(result.getString("log_str"));
		assertEquals("1", log.getString("PaymentResponseStatus"));
		assertEquals("Payment amount '' to CLA account 33334444555566 is not a positive number",
				log.getString("PaymentResponseStatusDesc"));
	}

	@Test
	public void failedCallAnswersMinusOne() {
		JSONObject input = payment("10.00");
		// Without SSN the call throws the JSONException that later appears as returnMessage with
		// retCode -1.
		input.remove("SSN");
		// the exception's text has quotes: backendOutput stays JSON all the same
		JSONObject output = new JSONObject(new LoanPayment().callBackend(input).getString("backendOutput"));
		assertEquals("-1", output.getString("retCode"));
		assertEquals("org.json.JSONException: JSONObject[\"SSN\"] not found.", output.getString("returnMessage"));
	}
}
