/*
 * Client for a single task's REST resources, sent as HTTP GET requests with GWT's RequestBuilder.
 * The constructor fixes the path /tasks/{id}. Each call appends its own suffix and query, prefixes
 * root, sends the session id and a JSON Accept header, and attaches a callback that decodes the
 * JSON body into the result type. Failures to send are reported through the same handler, so
 * callers see both results and errors only through it. promiseApi wraps this object to return
 * futures instead.
 */
package net.ixralia.core.task.api.gwt.endpoint;

import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.URL;
import com.google.gwt.json.client.JSONValue;

import java.util.List;

import net.ixralia.core.api.AsyncHandler;
import net.ixralia.core.api.Stream;
import net.ixralia.core.commons.gwt.EndpointRequestCallback;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.core.task.api.ITaskAsync;
import net.ixralia.core.task.api.ITaskPromise;
import net.ixralia.core.task.api.TaskStatus;
import net.ixralia.core.task.api.gwt.serder.TaskStatusGwtSerDer;

public class TaskGwtEndpoint implements ITaskAsync {

	private String baseUri;
	private String sessionId;

	/**
	 * At least one task id is required and only the first is used; it is encoded as a single path
	 * segment, so an id "a/b" stays inside one segment instead of adding a level.
	 */
	public TaskGwtEndpoint(String sessionId, String... taskId) {
		this.sessionId = sessionId;
		String uri = "/tasks/{taskId}";
		uri = uri.replace("{taskId}", URL.encodePathSegment(taskId[0]));
		this.baseUri = uri;

	}

	/**
	 * Read on every request rather than at construction, so withRoot changes the prefix of all
	 * later calls; with withRoot("/x") a status call goes to "/x/tasks/abc?".
	 */
	private String root = "/api";

	/**
	 * Returns this so that the call can be chained after the constructor.
	 */
	public TaskGwtEndpoint withRoot(String rootUri) {
		this.root = rootUri;
		return this;
	}

	public void getCurrentLogs(Integer offset, final AsyncHandler<List<String>> callback) {
		String uri = baseUri;

		uri += "/_currentLogs";
		// The query starts with "?" and then "&offset=", so offset 5 on task "abc" yields
		// "/tasks/abc/_currentLogs?&offset=5"; a null offset is concatenated as the text "null".
		String query = "?";
		query += "&offset=" + URL.encodeQueryString("" + offset);
		uri += query;

		RequestBuilder request = new RequestBuilder(RequestBuilder.GET, root + uri);
		// Every request authenticates by sending the session id in this header.
		request.setHeader("X-BM-ApiKey", sessionId);
		request.setHeader("Accept", "application/json");

		// The subclass supplies only the conversion from the parsed JSON value to a list of
		// strings.
		request.setCallback(new EndpointRequestCallback<List<String>>(callback) {

			@Override
			protected List<String> handleResponse(JSONValue resp) {
				return new GwtSerDerUtils.ListSerDer<String>(GwtSerDerUtils.STRING).deserialize(resp);
			}

		});

		// send can throw RequestException synchronously; it is passed to callback.failure, so the
		// caller never has to catch it.
		try {
			request.send();
		} catch (RequestException re) {
			callback.failure(re);
		}
	}

	public void log(final AsyncHandler<Stream> callback) {
		String uri = baseUri;

		// The log request has an empty query string after "?".
		uri += "/_log?";

		RequestBuilder request = new RequestBuilder(RequestBuilder.GET, root + uri);
		request.setHeader("X-BM-ApiKey", sessionId);
		request.setHeader("Accept", "application/json");

		request.setCallback(new EndpointRequestCallback<Stream>(callback) {

			@Override
			protected Stream handleResponse(JSONValue resp) {
				return GwtSerDerUtils.STREAM.deserialize(resp);
			}

		});

		try {
			request.send();
		} catch (RequestException re) {
			callback.failure(re);
		}
	}

	public void status(final AsyncHandler<TaskStatus> callback) {
		String uri = baseUri;

		// Status is read from the task path itself, with only an empty query added.
		uri += "?";

		RequestBuilder request = new RequestBuilder(RequestBuilder.GET, root + uri);
		request.setHeader("X-BM-ApiKey", sessionId);
		request.setHeader("Accept", "application/json");

		request.setCallback(new EndpointRequestCallback<TaskStatus>(callback) {

			@Override
			protected TaskStatus handleResponse(JSONValue resp) {
				return new TaskStatusGwtSerDer().deserialize(resp);
			}

		});

		try {
			request.send();
		} catch (RequestException re) {
			callback.failure(re);
		}
	}

	/**
	 * Each call returns a new wrapper that delegates back to this endpoint, so it shares this
	 * endpoint's root and session.
	 */
	public ITaskPromise promiseApi() {
		return new TaskEndpointPromise(this);
	}
}
