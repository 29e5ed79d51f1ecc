/*
 * Holds one customer's login data and audience list, filled by CustomerFileParser, and derives
 * per-customer views from the customer's folder. getAttrs combines the personalization images
 * found under that folder with the audiences into a JSON object for clients. Order queries and
 * purchases are handed to OrderUtil with this customer as owner.
 */
package com.dalvelia.uploader.internal.customer;

import com.dalvelia.uploader.internal.order.Order;
import com.dalvelia.uploader.internal.order.OrderUtil;
import com.dalvelia.utils.Base64;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Customer {

	protected String usr;
	protected String pwd;
	protected String defaultPersonalization;
	/**
	 * Null when the customer file has no non-empty audience element; a null list means the
	 * customer may not choose an audience.
	 */
	protected List<String> audiences;

	public boolean checkPwd(String pwd) {
		return this.pwd.equals(pwd);
	}

	public boolean checkAudience(String audience) {
		if (audience == null) {
			return false;
		}
		if (audiences == null) {
			return false;
		}
		return audiences.contains(audience);
	}
	
	public List<String> getAudiences() {
		return audiences;
	}
	
	public boolean mayChooseAudience() {
		if (audiences != null) {
			return true;
		}
		return false;
	}

	public File getPath() {
		return CustomerUtil.getCustomerPath(usr);
	}

	/**
	 * Produces {"pers":[{"name":...,"img":...}], "audis":[...]}. The "audis" key is present only
	 * when mayChooseAudience is true, and "pers" is empty when the personalization folder holds no
	 * matching files.
	 */
	public JSONObject getAttrs() {
		JSONObject attrs = new JSONObject();
		JSONArray personalizations = new JSONArray();
		attrs.put("pers", personalizations);
		List<Personalization> pers = Personalization.getPersonalizations(this.getPath());
		for (int i = 0; i < pers.size(); i++) {
			Personalization per = pers.get(i);
			JSONObject p = new JSONObject();
			p.put("name", per.name);
			p.put("img", wrapImg(per.imageType, per.image));
			personalizations.put(p);
		}
		if (mayChooseAudience()) {
			JSONArray audis = new JSONArray();
			attrs.put("audis", audis);
			for (int i = 0; i < audiences.size(); i++) {
				audis.put(audiences.get(i));
			}
			return attrs;
		} else {
			return attrs;
		}
	}

	/**
	 * Passes the prefix "data:image/<type>;base64," with the bytes to Base64.encode; for example,
	 * type "jpeg" gives the prefix "data:image/jpeg;base64,".
	 */
	private static String wrapImg(String imageType, byte[] image) {
		return new String(Base64.encode(
				"data:image/" + imageType + ";base64,",
				image, image.length));
	}
	
	public void setAttrs(JSONObject attrs) {
	}

	public List<Order> getOrders() {
		return getOrders(false, false);
	}
	
	/**
	 * Any Throwable from OrderUtil yields null, so callers must tell null (failure) apart from an
	 * empty list.
	 */
	public List<Order> getOrders(boolean onlyUnprinted, boolean onlyUnused) {
		try {
			return OrderUtil.getOrders(this, onlyUnprinted, onlyUnused);
		} catch (Throwable th) {
			return null;
		}
	}
	
	public Order getOrder(String orderId) {
		try {
			return OrderUtil.getOrder(this, orderId);
		} catch (Throwable th) {
			return null;
		}
	}
	
	/**
	 * Returns the new order id, or null when creating the order fails with an IOException.
	 */
	public String buyOrder(String offer, String pack, String payMethod, String payInfo) {
		try {
			Order order = OrderUtil.createOrder(this, offer, pack, payMethod, payInfo, defaultPersonalization);
			return order.orderId;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null for a null name or when no file matches. Several files matching the name make
	 * Personalization.getPersonalization throw.
	 */
	public String getPersonalizationImage(String personalization) {
		if (personalization == null) {
			return null;
		}
		
		Personalization pers = Personalization.getPersonalization(getPath(), personalization);
		if (pers == null) {
			return null;
		}
		return wrapImg(pers.imageType, pers.image);
		
	}
	
}
