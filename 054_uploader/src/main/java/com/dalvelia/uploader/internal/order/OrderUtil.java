/*
 * Stores and loads customer orders as one XML file per order in an "orders" subfolder of the
 * customer's folder, with the XML format handled by OrderFileParser in both directions. Reads
 * share one lazily created SAX parser and use it under the class lock. createOrder activates one
 * fresh session folder per code before writing the new order file. countAvailCodes counts the
 * codes that have no account data yet and, once none are left, marks the order used up and
 * rewrites its file.
 */
package com.dalvelia.uploader.internal.order;

import com.dalvelia.uploader.internal.customer.Customer;
import com.dalvelia.uploader.internal.repo.Account;
import com.dalvelia.uploader.internal.repo.ValidFileFactory;
import com.dalvelia.uploader.internal.shared.UidUtil;
import com.dalvelia.uploader.internal.upl.tasks.Payment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class OrderUtil {

    public static final String OrderPath = "orders";
    /**
     * Shared by all reads; null until initParser runs, and it stays null if parser creation
     * failed.
     */
    protected static SAXParser sp = null;
    protected static ValidFileFactory valFac = new ValidFileFactory();

    /**
     * Synchronized so concurrent first readers build only one parser; once it is set, later calls
     * return at once.
     */
    protected static synchronized void initParser() {
        if (sp != null)
            return;
        SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            // These standard SAX features turn off external general and parameter entities, so
            // parsing an order file does not load outside content.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sp = spf.newSAXParser();
        } catch (Exception spe) {
            spe.printStackTrace();
        }
    }

    public static File getOrderPath(File cusPath) {
        return new File(cusPath + File.separator + OrderPath);
    }

    public static File getOrderFile(File orderPath, String orderId) {
        return new File(orderPath.getAbsolutePath() + File.separator + orderId + ".xml");
    }

    /**
     * Builds ids of the form "<current millis>-<0 to 9999>", such as "1700000000000-42", and draws
     * again until no "<id>.xml" exists in orderPath.
     */
    protected static String createOrderId(File orderPath) {
        String uid = null;
        do {
            long time = System.currentTimeMillis();
            Random gen = new Random();
            int random = gen.nextInt(10000);
            uid = time + "-" + random;
        } while (new File(orderPath.getAbsolutePath() + File.separator + uid + ".xml").exists());
        return uid;
    }

    public static void writeOrder(Customer cus, Order order) throws IOException {
        writeOrder(getOrderFile(getOrderPath(cus.getPath()), order.orderId), order);
    }

    /**
     * The FileOutputStream creates or truncates the file, and the stream is closed after writeFile
     * returns.
     */
    public static void writeOrder(File orderFile, Order order) throws IOException {
        FileOutputStream fOut = new FileOutputStream(orderFile);
        new OrderFileParser(order, orderFile.getName()).writeFile(fOut);
        fOut.close();
    }

    public static Order readOrder(Customer cus, File orderFile) throws IOException, SAXException {
        Order order = new Order(cus);
        FileInputStream in = new FileInputStream(orderFile);
        try {
            initParser();
            OrderFileParser dh = new OrderFileParser(order, orderFile.getName());
            // A SAXParser instance must not parse on two threads at once, so the shared parser
            // runs under the same class lock initParser uses.
            synchronized (OrderUtil.class) {
                sp.parse(in, dh);
            }
        } finally {
            in.close();
        }
        return order;
    }

    public static Order getOrder(Customer cus, String orderId) throws IOException, SAXException {
        File cusPath = cus.getPath();
        File orderPath = getOrderPath(cusPath);
        File orderFile = new File(orderPath + File.separator + orderId + ".xml");

        // Returns null rather than throwing when no file exists for orderId.
        if (!orderFile.exists())
            return null;
        return readOrder(cus, orderFile);
    }

    /**
     * Parses every file in the orders folder; a missing folder gives an immutable empty list.
     */
    public static List<Order> getOrders(Customer cus, boolean onlyUnprinted, boolean onlyUnused) throws IOException, SAXException {
        File cusPath = cus.getPath();
        File orderPath = OrderUtil.getOrderPath(cusPath);

        if (!orderPath.exists())
            return Collections.emptyList();

        List<Order> orders = new ArrayList<Order>();
        File[] orderFiles = orderPath.listFiles();

        for (int i = 0; i < orderFiles.length; i++) {
            Order order = readOrder(cus, orderFiles[i]);
            // With onlyUnused set, used-up orders are skipped; with onlyUnprinted set, orders that
            // have a print date are skipped; with both flags false, every order is kept.
            if (!(onlyUnused && order.usedup) && !(onlyUnprinted && order.printDate != null)) {
                orders.add(order);
            }
        }
        return orders;
    }

    public static Order createOrder(Customer cus, String offer,
            String pack, String payMethod, String payInfo, String defaultPersonalization)
            throws IOException {

        File cusPath = cus.getPath();
        File orderPath = OrderUtil.getOrderPath(cusPath);
        if (!orderPath.exists()) {
            orderPath.mkdir();
        }
        String orderId = OrderUtil.createOrderId(orderPath);

        // The pack string sets the code count: "1", "12" or "24"; any other value gives zero
        // codes, and the order is still written.
        int count = 0;
        if ("1".equals(pack)) {
            count = 1;
        } else if ("12".equals(pack)) {
            count = 12;
        } else if ("24".equals(pack)) {
            count = 24;
        }
        List<String> codes = new ArrayList<String>(count);
        for (int i = 0; i < count; i++) {
            // Each code is the name of a new uid folder, activated through Payment with this
            // order's offer and payment details.
            File sessionFolder = UidUtil.createUidFolder();
            Payment.handleSuccessfullActivation(valFac, sessionFolder, offer, payMethod, payInfo);
            codes.add(sessionFolder.getName());
        }

        Order order = new Order(cus, orderId, new Date(), offer, pack, payMethod, payInfo, codes, defaultPersonalization, false);
        OrderUtil.writeOrder(OrderUtil.getOrderFile(orderPath, orderId), order);

        return order;
    }

    /**
     * Counts codes for which Account.hasData is false. With 12 codes that all have data, sum is 0,
     * so usedup is set and the file rewritten; from then on this returns 0 without checking any
     * account.
     */
    public static int countAvailCodes(File cusPath, Order order) throws IOException {
        if (order.usedup)
            return 0;

        int sum = 0;
        for (int i = 0; i < order.codes.size(); i++) {
            if (!Account.hasData(order.codes.get(i))) {
                sum++;
            }
        }

        // The file is rewritten only when this call sets usedup; an order with no codes also
        // becomes used up on its first check.
        if (sum == 0) {//all codes used
            File orderPath = OrderUtil.getOrderPath(cusPath);
            order.usedup = true;
            OrderUtil.writeOrder(OrderUtil.getOrderFile(orderPath, order.orderId), order);
        }

        return sum;
    }
}
