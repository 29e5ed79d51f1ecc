/*
 * Answers payment status and activation requests for a session, reading and writing its account
 * through a ValidFile that the injected factory creates from the session folder. A pay-check reply
 * gives valid seconds, offer and prepaid info, and can consume a prepaid offer when nothing is
 * valid. Beta activation checks a paycode, marks the offer paid and replies with the new valid
 * seconds.
 */
package com.dalvelia.uploader.internal.upl.tasks;

import com.dalvelia.auth.Authentication;
import com.dalvelia.uploader.internal.repo.Account;
import com.dalvelia.uploader.internal.repo.ValidFile;
import com.dalvelia.uploader.internal.repo.ValidFileFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class Payment {

	/**
	 * Creates the ValidFile for each request's session folder.
	 */
	protected ValidFileFactory valFac;
	
	
	public Payment(ValidFileFactory valFac) {
		super();
		this.valFac = valFac;
	}

	public void handlePayCheck(HttpServletResponse resp, File sessionFolder, Map<String, String>commands) throws IOException {
		
		// Mere presence of the payactivate key, whatever its value, allows prepaid activation.
		JSONObject response = computePaycheckResponse(sessionFolder, commands.containsKey("payactivate"));
		OutputStream out = resp.getOutputStream();
		out.write(response.toString().getBytes());
		resp.setStatus(HttpServletResponse.SC_OK);	
		
	}
	
	protected JSONObject computePaycheckResponse(File sessionFolder, boolean activate) throws IOException {
		
		ValidFile valFile = valFac.create(sessionFolder);
		Account acc = valFile.readValidFileContent();
		
		int validSeconds = Account.computeValidSeconds(acc);

		// when nothing is valid any more, an activation request consumes the prepaid offer
		if(validSeconds <= 0 && activate) {
			String prepaid = Account.computePrepaid(acc);
			if(prepaid.length() > 0) {
				// Reuses the stored offer and info with method "prepaid", then rereads the account
				// so the reply shows the new state.
				valFile.setPayed(acc.offer, "prepaid", acc.info);
				acc = valFile.readValidFileContent();
			}
		}

		JSONObject response = new JSONObject();
		// All three values come from the final account, whether or not activation took place.
		response.put("valid", Account.computeValidSeconds(acc));
		response.put("offer", Account.computeOffer(acc));
		response.put("prepaid", Account.computePrepaid(acc));
		
		return response;
	}


	public void handlePayActivate(HttpServletResponse resp, File sessionFolder, Map<String, String>commands) throws IOException {
		
		String payMethod = commands.get("paymethod");
		// Only beta pay methods are handled; for any other method nothing is written and no status
		// is set.
		if(ValidFile.isBeta(payMethod)) {
			String payCode = commands.get("paycode");
			Authentication auth = new Authentication();
			// Passes the paycode to Authentication.allowUser along with the fixed strings
			// "betatester" and "tester".
			boolean isValidPaycode = auth.allowUser("betatester", payCode, "tester");
			if(isValidPaycode) {
				handleSuccessfullActivation(valFac, sessionFolder, resp, commands.get("offer"), payMethod, payCode);
				resp.setStatus(HttpServletResponse.SC_OK);
			} else {
				// A rejected paycode gets 404 with an empty body.
				resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		}
	}
	
	public static void handleSuccessfullActivation(ValidFileFactory valFac, File sessionFolder, HttpServletResponse resp, String offer, String method, String info) throws IOException {

		// Writes {"valid": n} but sets no status; handlePayActivate sets 200 afterwards.
		int validSeconds = handleSuccessfullActivation(valFac, sessionFolder, offer, method, info);

		JSONObject response = new JSONObject();
		response.put("valid", validSeconds);

		OutputStream out = resp.getOutputStream();
		out.write(response.toString().getBytes());
	}
	
	public static int handleSuccessfullActivation(ValidFileFactory valFac, File sessionFolder, String offer, String method, String info) throws IOException {

		ValidFile valFile = valFac.create(sessionFolder);
		// setPayed stores the activation and returns the resulting valid seconds.
		int validSeconds = valFile.setPayed(offer, method, info);
		return validSeconds;
		
	}

}
