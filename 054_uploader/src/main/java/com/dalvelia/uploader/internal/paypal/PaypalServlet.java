package com.dalvelia.uploader.internal.paypal;

import com.dalvelia.common.servlets.DalveliaHttpServlet;
import com.dalvelia.uploader.internal.repo.ValidFileFactory;
import com.dalvelia.uploader.internal.upl.HashUtil;
import com.dalvelia.uploader.internal.upl.tasks.Payment;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Pays the offer of a session with PayPal. A request without token (code, offer, sandbox, host)
 * starts the checkout and answers the address the browser is sent to; the request with the token
 * and payer that PayPal hands back on return completes it, and only a completed payment activates
 * the session.
 */
public class PaypalServlet extends DalveliaHttpServlet {

	/**
	 * The billing service.
	 */
	public interface IPaypal {
		/**
		 * @return the address the browser goes to for paying, which returns it to returnUrl
		 */
		String checkout(String code, String offer, boolean sandbox, String returnUrl) throws IOException;

		/**
		 * @return true when the payment of the checkout was made
		 */
		boolean complete(String token, String payer, String offer, boolean sandbox) throws IOException;
	}

	/**
	 * Stand-in for PayPal, which this installation can not reach: a checkout leads straight back
	 * and no payment is ever completed.
	 */
	protected static class Unpaid implements IPaypal {
		@Override
		public String checkout(String code, String offer, boolean sandbox, String returnUrl) {
			return returnUrl;
		}

		@Override
		public boolean complete(String token, String payer, String offer, boolean sandbox) {
			return false;
		}
	}

	protected static IPaypal paypal = new Unpaid();

	public static void setPaypal(IPaypal service) {
		paypal = service;
	}

	protected ValidFileFactory valFac = new ValidFileFactory();

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		String code = commands.get("code");
		String offer = commands.get("offer");
		boolean sandbox = "true".equals(commands.get("sandbox"));

		File sessionFolder = code == null ? null : new File(HashUtil.repo.pathCode(code));
		if (sessionFolder == null || !sessionFolder.exists()) {
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		String token = commands.get("token");
		if (token == null) {
			String url = paypal.checkout(code, offer, sandbox, commands.get("host"));
			resp.getOutputStream().write(url.getBytes());
			resp.setStatus(HttpServletResponse.SC_OK);
			return;
		}

		if (!paypal.complete(token, commands.get("payer"), offer, sandbox)) {
			resp.setStatus(HttpServletResponse.SC_PAYMENT_REQUIRED);
			return;
		}
		Payment.handleSuccessfullActivation(valFac, sessionFolder, resp, offer, "paypal", token);
		resp.setStatus(HttpServletResponse.SC_OK);
	}
}
