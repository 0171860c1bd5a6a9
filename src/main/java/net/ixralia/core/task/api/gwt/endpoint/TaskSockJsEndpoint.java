/*
 * Performs the same three task reads as the HTTP endpoint, but sends each one as a GwtRestRequest
 * message over the bus returned by RestBusImpl.get(). Paths are built the same way: /tasks/{id}
 * plus a suffix under rootUri. The query values go in a map instead of being appended to the path.
 * The session id is given to GwtRestRequest.create, and a JSON Accept header is added to the
 * request headers. An AsyncHandlerAdapter subclass decodes each JSON response into the result
 * type. promiseApi wraps the endpoint to return futures.
 */
package net.ixralia.core.task.api.gwt.endpoint;

import com.google.gwt.http.client.URL;
import com.google.gwt.json.client.JSONValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixralia.core.api.AsyncHandler;
import net.ixralia.core.api.Stream;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.core.task.api.ITaskAsync;
import net.ixralia.core.task.api.ITaskPromise;
import net.ixralia.core.task.api.TaskStatus;
import net.ixralia.core.task.api.gwt.serder.TaskStatusGwtSerDer;
import net.ixralia.restbus.api.gwt.AsyncHandlerAdapter;
import net.ixralia.restbus.api.gwt.GwtRestRequest;
import net.ixralia.restbus.api.gwt.RestBusImpl;

public class TaskSockJsEndpoint implements ITaskAsync {

	/**
	 * Prefix for every path; it is read on each request, so withRoot affects all later calls.
	 */
	private String rootUri = "/api";
	private String baseUri;
	private String sessionId;

	/**
	 * Needs at least one task id and uses only the first, encoded as one path segment.
	 */
	public TaskSockJsEndpoint(String sessionId, String... taskId) {
		this.sessionId = sessionId;
		String uri = "/tasks/{taskId}";
		uri = uri.replace("{taskId}", URL.encodePathSegment(taskId[0]));
		this.baseUri = uri;

	}

	public TaskSockJsEndpoint withRoot(String rootUri) {
		this.rootUri = rootUri;
		return this;
	}

	public void getCurrentLogs(Integer offset, final AsyncHandler<List<String>> callback) {
		String uri = baseUri;

		uri += "/_currentLogs";
		Map<String, String> queryParams = new HashMap<String, String>();
		// The value is query-encoded before it goes into the map; offset 5 becomes "5", and a null
		// offset becomes "null".
		queryParams.put("offset", URL.encodeQueryString("" + offset));

		// The last argument is null because GET requests here carry no body.
		GwtRestRequest request = GwtRestRequest.create(sessionId, "GET", rootUri + uri, queryParams, null);
		request.getHeaders().put("Accept", "application/json");

		// Nothing here catches exceptions thrown by sendMessage, so a thrown one reaches the
		// caller rather than the handler.
		RestBusImpl.get().sendMessage(request, new AsyncHandlerAdapter<List<String>>(callback) {

			@Override
			protected List<String> handleResponse(JSONValue jsVal) {
				return new GwtSerDerUtils.ListSerDer<String>(GwtSerDerUtils.STRING).deserialize(jsVal);
			}

		});
	}

	public void log(final AsyncHandler<Stream> callback) {
		String uri = baseUri;

		uri += "/_log";
		// Log takes no query parameters, yet an empty map is still passed.
		Map<String, String> queryParams = new HashMap<String, String>();

		GwtRestRequest request = GwtRestRequest.create(sessionId, "GET", rootUri + uri, queryParams, null);
		request.getHeaders().put("Accept", "application/json");

		RestBusImpl.get().sendMessage(request, new AsyncHandlerAdapter<Stream>(callback) {

			@Override
			protected Stream handleResponse(JSONValue jsVal) {
				return GwtSerDerUtils.STREAM.deserialize(jsVal);
			}

		});
	}

	public void status(final AsyncHandler<TaskStatus> callback) {
		String uri = baseUri;

		// Status uses the bare task path, with no suffix and no "?" unlike the HTTP endpoint.
		Map<String, String> queryParams = new HashMap<String, String>();

		GwtRestRequest request = GwtRestRequest.create(sessionId, "GET", rootUri + uri, queryParams, null);
		request.getHeaders().put("Accept", "application/json");

		// The adapter turns the JSON response into a TaskStatus with TaskStatusGwtSerDer.
		RestBusImpl.get().sendMessage(request, new AsyncHandlerAdapter<TaskStatus>(callback) {

			@Override
			protected TaskStatus handleResponse(JSONValue jsVal) {
				return new TaskStatusGwtSerDer().deserialize(jsVal);
			}

		});
	}

	/**
	 * The wrapper calls back into this endpoint, so it uses the same transport, root and session.
	 */
	public ITaskPromise promiseApi() {
		return new TaskEndpointPromise(this);
	}

}
