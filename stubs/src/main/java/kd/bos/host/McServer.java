// Stand-in for the host platform (not the platform itself): the management-center server that the mc.server.url
// system property names, on 127.0.0.1. It answers from the driver's "mc" input:
//   { "routes": { "<cloud number>": ["<route key>", ...] },
//     "dbInstances": { "<data center id>": [ {...}, ... ] },
//     "dbInstanceInfo": { "<data center id>": { "<route key>": {...} } } }
package kd.bos.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class McServer {
	private static HttpServer server;

	private McServer() {
	}

	/** Starts the server on a free port (stopping the one before) and points mc.server.url at it. */
	public static synchronized void start(JSONObject mc) {
		stop();
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		server.createContext("/", exchange -> answer(exchange, mc));
		server.start();
		System.setProperty("mc.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
			System.clearProperty("mc.server.url");
		}
	}

	private static void answer(HttpExchange exchange, JSONObject mc) throws IOException {
		JSONObject body = JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String path = exchange.getRequestURI().getPath();
		JSONObject response = new JSONObject();
		int status = 200;
		if ("/login/getdbroutebycloud".equals(path)) {
			JSONArray data = new JSONArray();
			JSONArray routes = section(mc, "routes").getJSONArray(body.getString("cloud"));
			if (routes != null) {
				routes.forEach(route -> data.add(new JSONObject().fluentPut("routeKey", route)));
			}
			response.fluentPut("errorcode", 100).fluentPut("data", data);
		} else if ("/kapi/app/mc/GetDbInstanceListService".equals(path)) {
			JSONArray data = section(mc, "dbInstances").getJSONArray(body.getString("dataCenterId"));
			response.fluentPut("errorcode", data == null ? 101 : 100).fluentPut("data", data == null ? new JSONArray() : data);
		} else if ("/kapi/app/mc/GetDbInstanceInfoService".equals(path)) {
			JSONObject center = section(mc, "dbInstanceInfo").getJSONObject(body.getString("DCID"));
			JSONObject data = center == null ? null : center.getJSONObject(body.getString("routeKey"));
			response.fluentPut("errorcode", data == null ? 101 : 100).fluentPut("data", data);
		} else {
			status = 404;
		}
		byte[] bytes = response.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static JSONObject section(JSONObject mc, String name) {
		JSONObject section = mc.getJSONObject(name);
		return section == null ? new JSONObject() : section;
	}
}
