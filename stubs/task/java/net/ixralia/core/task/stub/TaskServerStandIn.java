package net.ixralia.core.task.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the product's task REST server, which is not part of this project. It keeps tasks
 * in memory and answers the task API from them: GET tasks/{taskId} (status), GET
 * tasks/{taskId}/_currentLogs?offset=N (log lines from N) and GET tasks/{taskId}/_log (the log).
 * A test puts a task in place with PUT tasks/{taskId} and a JSON body holding state, steps,
 * progress, result and logs (an array of lines). An unknown task answers 404.
 */
public class TaskServerStandIn extends HttpServlet {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final Map<String, ObjectNode> TASKS = new ConcurrentHashMap<>();

	private static String[] path(HttpServletRequest req) {
		String uri = req.getRequestURI();
		String[] segments = uri.substring(uri.indexOf("/tasks/") + "/tasks/".length()).split("/");
		segments[0] = URLDecoder.decode(segments[0], StandardCharsets.UTF_8);
		return segments;
	}

	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		TASKS.put(path(req)[0], (ObjectNode) JSON.readTree(req.getInputStream()));
		resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String[] path = path(req);
		ObjectNode task = TASKS.get(path[0]);
		if (task == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "unknown task " + path[0]);
			return;
		}
		List<String> logs = new ArrayList<>();
		task.path("logs").forEach(line -> logs.add(line.asText()));
		JsonNode answer;
		if (path.length == 1) {
			ObjectNode status = task.deepCopy();
			status.remove("logs");
			status.put("lastLogEntry", logs.isEmpty() ? null : logs.getLast());
			answer = status;
		} else if (path[1].equals("_currentLogs")) {
			String offset = req.getParameter("offset");
			int from = Math.min(logs.size(), offset == null ? 0 : Integer.parseInt(offset));
			answer = JSON.valueToTree(logs.subList(from, logs.size()));
		} else if (path[1].equals("_log")) {
			answer = JSON.valueToTree(logs);
		} else {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		resp.setContentType("application/json");
		resp.getWriter().write(JSON.writeValueAsString(answer));
	}

}
