package com.dalvelia.uploader.internal.shared;

import com.dalvelia.common.servlets.DalveliaHttpServlet;
import com.dalvelia.uploader.internal.customer.Customer;
import com.dalvelia.uploader.internal.customer.CustomerUtil;
import com.dalvelia.uploader.internal.order.Order;
import com.dalvelia.uploader.internal.repo.Account;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shared orders of a customer (usr, pwd): the codes of its orders that patients have uploaded
 * data with, each with the order it belongs to.
 */
public class SharedServlet extends DalveliaHttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		String usr = commands.get("usr");
		String pwd = commands.get("pwd");
		if (usr == null || pwd == null) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		Customer cus;
		try {
			cus = CustomerUtil.resolveCustomer(usr, pwd);
		} catch (IllegalArgumentException iae) {
			resp.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
			return;
		}
		if (cus == null) {
			resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		List<Order> orders = cus.getOrders();
		if (orders == null) {
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		JSONArray shared = new JSONArray();
		for (Order order : orders) {
			for (String code : order.codes) {
				if (Account.hasData(code)) {
					shared.put(new JSONObject().put("code", code).put("order", order.orderId));
				}
			}
		}
		resp.getOutputStream().write(shared.toString().getBytes());
		resp.setStatus(HttpServletResponse.SC_OK);
	}
}
