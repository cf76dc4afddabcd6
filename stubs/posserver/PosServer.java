/*
 * Working replacement for the POS cloud server, which cannot be had here (see README,
 * "Stand-ins"). It answers POST /Server/Token/EagleMethod, body "FUNC$" + JSON, with JSON
 * (retflag 0 on success, else retflag 1 and retmsg), from its own data file posdata.json, and
 * keeps receipts in memory. Its scan-pay step stands in for a billing service: a pay code is
 * unpaid unless a test's own call approves it.
 */
package posserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PosServer {

    private static final Set<String> approvedPayCodes = new HashSet<String>();

    private final HttpServer http;
    private final JSONObject data;
    private final Map<String, Receipt> receipts = new LinkedHashMap<String, Receipt>();
    private int receiptCount = 0;

    /** A sale in progress or done: its rows, member, payment and state. */
    private static class Receipt {
        String number;
        String posid;
        List<JSONObject> rows = new ArrayList<JSONObject>();
        JSONObject member;
        double paid;
        boolean finished;
        boolean cancelled;
        String selldate;
    }

    /** Starts on 127.0.0.1 at the given port (0 takes a free one). */
    public static PosServer start(int port, File dataFile) throws IOException, JSONException {
        return new PosServer(port, new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
    }

    /** The billing stand-in's only way to pay: a test approves the pay code it will scan. */
    public static synchronized void approvePayCode(String payCode) {
        approvedPayCodes.add(payCode);
    }

    private PosServer(int port, JSONObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/Server/Token/EagleMethod", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        JSONObject reply;
        try {
            int split = body.indexOf('$');
            reply = answer(body.substring(0, split), new JSONObject(body.substring(split + 1)));
        } catch (Exception e) {
            reply = refuse("请求格式错误:" + e.getMessage());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private synchronized JSONObject answer(String func, JSONObject params) throws JSONException {
        switch (func) {
            case "READCONFIG":
                return ok(new JSONObject(data.getJSONObject("config").toString()).put("bags", data.getJSONArray("bags")));
            case "POSCERTIFY": {
                Receipt receipt = new Receipt();
                receipt.posid = params.optString("posid");
                receipt.number = receipt.posid + new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date())
                        + String.format(Locale.ROOT, "%04d", ++receiptCount);
                receipts.put(receipt.number, receipt);
                return ok(new JSONObject().put("receipt", receipt.number));
            }
            case "CHECKPUR":
                return contains(data.getJSONArray("staff"), params.optString("operatorinfo"))
                        ? ok(new JSONObject()) : refuse("授权码无效！");
            case "SALESLIST": {
                JSONArray list = new JSONArray();
                for (Receipt receipt : receipts.values()) {
                    if (receipt.finished && receipt.posid.equals(params.optString("posid"))) {
                        list.put(new JSONObject().put("SELLDATE", receipt.selldate)
                                .put("RECEIPT", receipt.number).put("total", total(receipt)));
                    }
                }
                return ok(new JSONObject().put("saleslist", list));
            }
            case "MAKEPRINTFILE": {
                Receipt receipt = receipts.get(params.optString("receipt"));
                if (receipt == null || !receipt.finished) {
                    return refuse("小票未完成交易:" + params.optString("receipt"));
                }
                return ok(new JSONObject().put("PrintFileInfo", printText(receipt, params.optString("PrnType"))));
            }
        }
        Receipt receipt = receipts.get(params.optString("flow_no"));
        if (receipt == null) {
            return refuse("小票不存在:" + params.optString("flow_no"));
        }
        switch (func) {
            case "PAYREQUESTCERTIFY":
                return receipt.finished ? refuse("该小票已完成交易！") : ok(new JSONObject().put("Total", total(receipt)));
            case "CANCELTRADECERTIFY":
                if (receipt.paid == 0 && !receipt.finished) {
                    receipt.cancelled = true;
                    receipt.rows.clear();
                }
                return ok(new JSONObject().put("total", total(receipt)).put("pay_total", receipt.paid));
            case "FINISHCERTIFY":
                if (receipt.paid == 0) {
                    return refuse("小票尚未付款！");
                }
                receipt.finished = true;
                receipt.selldate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
                return ok(new JSONObject().put("receipt", receipt.number));
        }
        if (receipt.cancelled || receipt.paid != 0) {
            return refuse("小票已结束,不能修改:" + receipt.number);
        }
        switch (func) {
            case "BARCODECERTIFY": {
                JSONObject product = find(data.getJSONArray("products"), params.optString("barcode"), "barcode", "code");
                if (product == null) {
                    return refuse("商品不存在:" + params.optString("barcode"));
                }
                JSONObject row = new JSONObject().put("line_no", receipt.rows.size() + 1)
                        .put("code", product.getString("code")).put("barcode", product.getString("barcode"))
                        .put("name", product.getString("name")).put("amount", params.optDouble("amount", 1))
                        .put("unitprice", product.getDouble("price")).put("isplu", product.getString("isplu"));
                receipt.rows.add(row);
                price(receipt, row);
                return ok(new JSONObject(row.toString()));
            }
            case "VIPCERTIFY": {
                JSONObject member = find(data.getJSONArray("members"), params.optString("vipno"), "card");
                if (member == null) {
                    return refuse("会员卡不存在:" + params.optString("vipno"));
                }
                receipt.member = member;
                for (JSONObject row : receipt.rows) {
                    price(receipt, row);
                }
                return ok(new JSONObject().put("card_face", member.getString("card")).put("name", member.getString("name"))
                        .put("integral_all", member.getDouble("points")).put("list", new JSONArray(receipt.rows)));
            }
            case "MODIFYQTY": {
                int line = params.optInt("line_no");
                double qty = params.optDouble("qty");
                if (line < 1 || line > receipt.rows.size() || !(qty > 0)
                        || !receipt.rows.get(line - 1).getString("code").equals(params.optString("code"))) {
                    return refuse("修改数量失败:行号" + line);
                }
                receipt.rows.get(line - 1).put("amount", qty);
                price(receipt, receipt.rows.get(line - 1));
                return ok(new JSONObject().put("list", new JSONArray(receipt.rows)));
            }
            case "PAYCERTIFY": {
                if (Math.abs(params.optDouble("total") - total(receipt)) > 0.005) {
                    return refuse("付款金额与小票金额不符！");
                }
                boolean approved;
                synchronized (PosServer.class) {
                    approved = approvedPayCodes.contains(params.optString("ScanPayNo"));
                }
                if (approved) {
                    receipt.paid = total(receipt);
                }
                return ok(new JSONObject().put("trade_status", approved ? "TRADE_SUCCESS" : "WAIT_BUYER_PAY"));
            }
        }
        return refuse("不支持的方法:" + func);
    }

    /** Member price with a member card on the receipt, else the retail price. */
    private void price(Receipt receipt, JSONObject row) throws JSONException {
        JSONObject product = find(data.getJSONArray("products"), row.getString("code"), "code");
        double price = receipt.member != null ? product.getDouble("memberprice") : product.getDouble("price");
        row.put("sale_price", price).put("sum_sell", round(price * row.getDouble("amount")));
    }

    private static double total(Receipt receipt) throws JSONException {
        double total = 0;
        for (JSONObject row : receipt.rows) {
            total += row.getDouble("sum_sell");
        }
        return round(total);
    }

    private String printText(Receipt receipt, String prnType) throws JSONException {
        StringBuilder text = new StringBuilder(data.getJSONObject("config").getString("ShopName")).append('\n');
        if (prnType.length() > 0) {
            text.append("(").append(prnType).append(")\n");
        }
        text.append("小票号:").append(receipt.number).append('\n').append("时间:").append(receipt.selldate).append('\n');
        for (JSONObject row : receipt.rows) {
            text.append(row.getString("name")).append(' ').append(row.getDouble("amount")).append(" x ")
                    .append(row.getDouble("sale_price")).append(" = ").append(row.getDouble("sum_sell")).append('\n');
        }
        if (receipt.member != null) {
            text.append("会员卡:").append(receipt.member.getString("card")).append('\n');
        }
        return text.append("合计:").append(total(receipt)).append('\n').append("谢谢惠顾!\n\n\n").toString();
    }

    private static JSONObject find(JSONArray items, String value, String... keys) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            for (String key : keys) {
                if (items.getJSONObject(i).getString(key).equals(value)) {
                    return items.getJSONObject(i);
                }
            }
        }
        return null;
    }

    private static boolean contains(JSONArray items, String value) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static JSONObject ok(JSONObject reply) throws JSONException {
        return reply.put("retflag", 0);
    }

    private static JSONObject refuse(String message) {
        try {
            return new JSONObject().put("retflag", 1).put("retmsg", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
