package com.dalvelia.uploader.internal.repo;

import com.dalvelia.common.servlets.DalveliaHttpServlet;
import com.dalvelia.uploader.internal.upl.HashUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists the sessions of the repository for the administrator: code, creation, data and payment
 * dates, payment method and info, and the end of the access.
 */
public class RepoServlet extends DalveliaHttpServlet {

	protected ValidFileFactory valFac = new ValidFileFactory();

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		StringBuilder b = new StringBuilder();
		b.append("<html><head><link rel=\"stylesheet\" href=\"repo.css\"/></head><body>\n");
		b.append("<table>\n<tr><th>Code</th><th>Created</th><th>Data</th><th>Paid</th><th>Method</th><th>Info</th><th>Valid until</th></tr>\n");
		List<String> codes = HashUtil.repo.lstCodes();
		for (String code : codes) {
			Account acc = valFac.create(new File(HashUtil.repo.pathCode(code))).readValidFileContent();
			b.append("<tr><td>").append(code).append("</td>");
			if (acc != null) {
				b.append("<td>").append(date(format, acc.creation)).append("</td>");
				b.append("<td>").append(date(format, acc.dataDate)).append("</td>");
				b.append("<td>").append(date(format, acc.payDate)).append("</td>");
				b.append("<td>").append(text(acc.payMethod)).append("</td>");
				b.append("<td>").append(text(acc.info)).append("</td>");
				b.append("<td>").append(acc.expireDate == 0 ? "never expires" : date(format, acc.expireDate)).append("</td>");
			}
			b.append("</tr>\n");
		}
		b.append("</table>\n</body></html>\n");

		writeDefaultHeader(resp);
		resp.setContentType("text/html");
		resp.getOutputStream().write(b.toString().getBytes("UTF-8"));
		resp.setStatus(HttpServletResponse.SC_OK);
	}

	protected static String date(DateFormat format, long date) {
		return date == -1 ? "" : format.format(new Date(date));
	}

	protected static String text(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
