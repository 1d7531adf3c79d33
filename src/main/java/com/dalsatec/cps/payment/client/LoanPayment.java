/*
 * Sends a loan payment request to a SOAP service and turns the reply into JSON strings for the
 * caller. callBackend copies account and identity fields from the input JSON onto a request object
 * and attaches an XML payment document built by getPaymentsRequest. It then points a JAX-RPC stub
 * at the endpoint and timeout taken from the same input and makes one call. The reply's status
 * code chooses between a success payload and a failure payload, and any exception yields retCode
 * -1. The finally block then adds log_str beside backendOutput, and main runs the whole flow once
 * on a fixed sample input.
 */
package com.dalsatec.cps.payment.client;

import com.bbt.www.schemas.BBT.CallCenterServices._1_0.CPSPaymentUmbrella.CPSPaymentUmbrellaReply;
import com.bbt.www.schemas.BBT.CallCenterServices._1_0.CPSPaymentUmbrella.CPSPaymentUmbrellaRequest;
import com.example.xmlns._1225396547753.CPSPaymentUmbrellaInterfaceEndpoint1BindingStub;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalsatec.backend.DalsatecBackendProxy;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-call state: apart from the logger, every value lives in locals of callBackend.
 */
public class LoanPayment implements DalsatecBackendProxy{
	/**
	 * Log4j hands back the one logger registered under "Backend", so all instances share it even
	 * though the field is not static.
	 */
	Logger logger = Logger.getLogger("Backend");
		
    /**
     * Manual run entry point that fills every key callBackend and getPaymentsRequest read, then
     * prints the two result entries; any exception raised here, including one from reading a
     * result key, is printed to standard error.
     */
    public static void main(String[] args){
		try{
			JSONObject input = new JSONObject();
			input.put("SSN", "123456789"); 
			input.put("CreditApplication", "CLA");
			input.put("CreditAccountNumber", "11111111111111");
			input.put("DebitApplication", "DDA");
			input.put("DebitAccountNumber", "123456789124");
			input.put("RoutingNumber", "021000021");
			input.put("IVRAppl", "K");
			input.put("channelID", "AR");
			input.put("userID", "");
			input.put("address1", "100 MAIN ST");
			input.put("city", "CHARLOTTE");
			input.put("state", "NC");
			input.put("zipcode", "00000-0000");
			input.put("firstname", "JOHN");
			input.put("lastname", "DOE");
			input.put("primaryphonenumber", "(000)000-0000");
			input.put("accountnumber", "11111111111111");
			input.put("accounttype", "CLA");
			input.put("paymentaccountnumber", "22222222222222");
			input.put("paymentaccounttype", "CHECKING");
			input.put("applyTo", "REGULAR");
			input.put("paymentamount", "472.03");
			input.put("fullname", "JOHN Q DOE");
			input.put("paymentfee", "0.00");
			input.put("paymenttype", "ACH");
			input.put("totalpaymentamount", "473.02");
			input.put("clientshortname", "BBT");
			input.put("password", "<password>");
			input.put("paymentsource", "TEL");
			input.put("username", "<username>");
			// Parsed as an int and passed to the stub as the timeout in milliseconds; a
			// non-numeric value makes callBackend return retCode -1 before any call is made.
			input.put("webServicesTimeout", "5000");
			input.put("webServicesEndpoint", "http://webservices.example:81/TIBCO_PH24IVR_TESTU/Processes/ProcessStarters/SOAPServiceStarters/CPSPaymentUmbrellaService.serviceagent/CPSPaymentUmbrellaEndpoint1" );
			
			// callBackend catches its own exceptions, so an output object comes back even when the
			// service call fails.
			JSONObject output  = new LoanPayment().callBackend(input);
			System.out.println("backend Output : "+output.getString("backendOutput"));
			System.out.println("Log String : "+output.getString("log_str"));
		} catch (Exception e){
			System.err.println("Failed to parse wsdl input or output. " + e.getMessage());
		}
	}

	/**
	 * Every input value is read with getString, which throws for a missing key; that throw, like a
	 * bad timeout, a network error or a non-numeric status code, lands in the catch and yields
	 * retCode -1. All request fields and the XML string are built before the stub, so input
	 * problems surface before the service is called.
	 */
	public JSONObject callBackend(JSONObject input) {
		JSONObject result = new JSONObject();
		// Declared outside the try so the catch can name the endpoint and timeout in its error
		// log; if reading them failed they are still null there.
		String endPoint = null;
		String wsTimeout = null;
		// Stays null unless a reply is processed, so on the exception path the finally block
		// passes null for log_str.
		String log_str = null;
		// Set only when a non-zero reply carries a nested payment status; otherwise string
		// concatenation writes them into log_str as the text "null".
		String paymentResponseStatusCD=null;
		String paymentResponseStatusDesc=null;

		try {
			CPSPaymentUmbrellaRequest req = new CPSPaymentUmbrellaRequest();
			req.setChannelInd(input.getString("channelID"));
			req.setCreditAccountNumber(input.getString("CreditAccountNumber"));
			req.setCreditApplication(input.getString("CreditApplication"));
			req.setDebitAccountNumber(input.getString("DebitAccountNumber"));
			req.setDebitApplication(input.getString("DebitApplication"));
			req.setIVRAppl(input.getString("IVRAppl"));
			req.setRoutingNumber(input.getString("RoutingNumber"));
			req.setSSN(input.getString("SSN"));
			req.setUserID(input.getString("userID"));
			// Endpoint and timeout come from the same input as the payment data, so each call can
			// target a different service address.
			endPoint = input.getString("webServicesEndpoint");
			wsTimeout = input.getString("webServicesTimeout");

			//Getting Paymentrequest string from input
			req.setPaymentString(getPaymentsRequest(input));

			CPSPaymentUmbrellaInterfaceEndpoint1BindingStub proxy = new CPSPaymentUmbrellaInterfaceEndpoint1BindingStub();
			// Setting the JAX-RPC endpoint property sends this call to the input's address instead
			// of the address built into the stub.
			proxy._setProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, endPoint);
			proxy.setTimeout(Integer.parseInt(wsTimeout));
			CPSPaymentUmbrellaReply res = proxy.CPSPaymentUmbrellaOperation(req);
			// The outer status code picks the branch: "0" parses to 0 and takes the success path,
			// while text that is not an integer throws and becomes retCode -1.
			int retCode = Integer.parseInt(res.getStatus().getStatusCD());
			logger.info(endPoint + " status : " + res.getStatus().getStatusDesc() + " Return code : " + retCode);

			if (retCode == 0) {
				ObjectMapper om = new ObjectMapper();
				// Jackson serialises the nested payment response bean as pretty-printed JSON; its
				// line breaks are stripped next so the text fits on one log line and inside
				// backendOutput.
				String jsonCPSPaymentResponse = om.writerWithDefaultPrettyPrinter().writeValueAsString(res.getCPSPaymentResponse());
				
				// "\r\n" is removed before "\n" so no stray "\r" is left behind where
				// two-character line endings were written; indentation spaces remain.
				jsonCPSPaymentResponse = jsonCPSPaymentResponse.replaceAll("\r\n", "");
				jsonCPSPaymentResponse = jsonCPSPaymentResponse.replaceAll("\n", "");

				logger.info("CPSPaymentResponse :" + jsonCPSPaymentResponse);
				// backendOutput holds JSON as a string, not a nested object; for status 0 it reads
				// {"retCode":"0","CPSPaymentResponse":{...}} with the serialised bean inlined.
				result.put("backendOutput", "{\"retCode\":\"0\",\"CPSPaymentResponse\":"+ jsonCPSPaymentResponse +"}");
				
				log_str = "{\"retCode\":\""+retCode+"\",\"returnMessage\":\""+res.getStatus().getStatusDesc()+"\"}";
			} else {
				// On a non-zero code only the outer status reaches the caller: code 12 with
				// description X gives {"retCode":"12","returnMessage":"X"}.
				result.put("backendOutput", "{\"retCode\":\"" + retCode + "\",\"returnMessage\":\"" + res.getStatus().getStatusDesc() + "\"}");
				
				// Both levels are checked because a failed reply may carry no payment response, or
				// one without a status.
				if(null != res.getCPSPaymentResponse()
				   && null != res.getCPSPaymentResponse().getStatus()){				
					paymentResponseStatusCD = res.getCPSPaymentResponse().getStatus().getStatusCD();
					paymentResponseStatusDesc = res.getCPSPaymentResponse().getStatus().getStatusDesc();
				}
				
				// The log entry adds the inner payment status code and description, which
				// backendOutput does not include.
				log_str = "{\"retCode\":\""+retCode+"\",\"returnMessage\":\""+ res.getStatus().getStatusDesc() +"\",\"PaymentResponseStatus\":\""+paymentResponseStatusCD+"\",\"PaymentResponseStatusDesc\":\""+paymentResponseStatusDesc+"\"}";
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("While calling the WS at " + endPoint + " with timeout [" + wsTimeout
					+ " ms], got exception - " + e.getMessage());
			try {
				// JSONObject.quote turns the exception text into a quoted, escaped JSON string, so
				// quotes or backslashes in the message keep backendOutput parseable; if this put
				// fails the error is dropped and the result lacks backendOutput.
				result.put("backendOutput", "{\"retCode\":\"-1\",\"returnMessage\":" + JSONObject.quote(e.toString()) + "}");
			} catch (JSONException e1) {
			}
		} finally{
			try {
				// Runs on every path, after the try or catch has had its chance to set
				// backendOutput.
				result.put("log_str", log_str);
			} catch (JSONException e) {
			}
		}
		return result;
	}

	// Escapes a value for use as XML element text
	private static String escapeXml(String value){
		// The ampersand is replaced first; doing it later would turn the "&lt;" produced for "<"
		// into "&amp;lt;". For example A<B becomes A&lt;B.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	// Getting Paymentrequest string from input
	private String getPaymentsRequest(JSONObject input){
		// The markers join tags with no whitespace, and "><" both closes one tag and opens the
		// next: "<" + "paymentsrequest" + "><" + "login" + "><" + "paymentsource" + ">" + "TEL" +
		// "</" + "paymentsource" + "><" gives
		// <paymentsrequest><login><paymentsource>TEL</paymentsource><.
		String lesserThanSign="<";
		String closingLesserThanSign="</";
		String combinedSign="><";
		String greaterThanSign=">";
		StringBuffer paymentReqSB = new StringBuffer("");
		// The root holds login, then transaction containing paymenttype, paymentfee,
		// totalpaymentamount, paymentprofile, paymentaccount and payment; each element opened
		// below is closed once before the final ">".
		paymentReqSB.append(lesserThanSign);
		paymentReqSB.append("paymentsrequest");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("login");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("paymentsource");
		paymentReqSB.append(greaterThanSign);
		// Each value passes through escapeXml, so a value such as A&B is sent as A&amp;B and
		// cannot break the markup.
		paymentReqSB.append(escapeXml(input.getString("paymentsource")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("paymentsource");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("clientshortname");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("clientshortname")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("clientshortname");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("username");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("username")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("username");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("password");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("password")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("password");
		paymentReqSB.append(greaterThanSign);
		// Here and at the other section ends, ">" followed by "</" closes the last field and then
		// its parent, e.g. </password></login><.
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("login");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("transaction");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("paymenttype");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("paymenttype")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("paymenttype");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("paymentfee");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("paymentfee")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("paymentfee");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("totalpaymentamount");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("totalpaymentamount")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("totalpaymentamount");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("paymentprofile");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("fullname");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("fullname")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("fullname");
		paymentReqSB.append(combinedSign);
		
		// This address and the one under customerprofile are built from the same address1, city,
		// state and zipcode keys, so both carry identical values.
		paymentReqSB.append("address");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("address1");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("address1")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("address1");
		paymentReqSB.append(combinedSign);

		paymentReqSB.append("city");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("city")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("city");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("state");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("state")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("state");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("zipcode");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("zipcode")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("zipcode");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("address");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("paymentprofile");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("paymentaccount");
		paymentReqSB.append(combinedSign);
		
		// Inside paymentaccount these tags take paymentaccountnumber and paymentaccounttype, while
		// the same tag names under customeraccount take accountnumber and accounttype; editing one
		// pair of keys leaves the other untouched.
		paymentReqSB.append("accountnumber");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("paymentaccountnumber")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("accountnumber");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("accounttype");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("paymentaccounttype")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("accounttype");
		paymentReqSB.append(combinedSign);

		paymentReqSB.append("routingnumber");
		paymentReqSB.append(greaterThanSign);
		// Reads the capitalised RoutingNumber key that callBackend also copies onto the request
		// object, so one input value fills both places.
		paymentReqSB.append(escapeXml(input.getString("RoutingNumber")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("routingnumber");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("paymentaccount");
		paymentReqSB.append(combinedSign);

		paymentReqSB.append("payment");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("customerprofile");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("personname");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("firstname");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("firstname")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("firstname");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("lastname");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("lastname")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("lastname");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("personname");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("address");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("address1");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("address1")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("address1");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("city");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("city")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("city");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("state");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("state")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("state");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("zipcode");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("zipcode")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("zipcode");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("address");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("primaryphonenumber");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("primaryphonenumber")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("primaryphonenumber");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("customerprofile");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("customeraccount");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("accountnumber");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("accountnumber")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("accountnumber");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("accounttype");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("accounttype")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("accounttype");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("customeraccount");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("applyTo");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("applyTo")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("applyTo");
		paymentReqSB.append(combinedSign);
		
		paymentReqSB.append("paymentamount");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(escapeXml(input.getString("paymentamount")));
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("paymentamount");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("payment");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(closingLesserThanSign);
		paymentReqSB.append("transaction");
		paymentReqSB.append(greaterThanSign);
		paymentReqSB.append(closingLesserThanSign);
		// The root closes with a bare ">" rather than "><", so the string ends with
		// </paymentsrequest> and no dangling "<".
		paymentReqSB.append("paymentsrequest");
		paymentReqSB.append(greaterThanSign);
		
		return paymentReqSB.toString();
	}
}
