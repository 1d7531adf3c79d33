package com.dalsatec.backend;

import org.json.JSONObject;

// The call that the Dalsatec backend makes on each of its backend clients
public interface DalsatecBackendProxy {
	/**
	 * Each backend client answers its input JSON with a JSON result.
	 */
	JSONObject callBackend(JSONObject input);
}
