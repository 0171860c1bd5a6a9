/*
 * GWT client tests for the task endpoint, run against the task server that the test module mounts
 * under its base URL. Each network test first PUTs a task's JSON to tasks/<id> and then reads it
 * back through TaskGwtEndpoint, either with callbacks or through its promise API. Each later call
 * is made inside the previous callback, and the last one calls finishTest. delayTestFinish gives
 * each test 20 seconds to get there. testSerdersAndOverlays makes no requests and checks the
 * serializers and JS overlay types directly.
 */
package net.ixralia.core.task.api.gwt;

import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.junit.client.GWTTestCase;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.ixralia.core.api.AsyncHandler;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.core.task.api.ITaskPromise;
import net.ixralia.core.task.api.TaskRef;
import net.ixralia.core.task.api.TaskStatus;
import net.ixralia.core.task.api.gwt.endpoint.TaskGwtEndpoint;
import net.ixralia.core.task.api.gwt.js.JsTaskRef;
import net.ixralia.core.task.api.gwt.js.JsTaskStatus;
import net.ixralia.core.task.api.gwt.js.JsTaskStatusState;
import net.ixralia.core.task.api.gwt.serder.TaskRefGwtSerDer;
import net.ixralia.core.task.api.gwt.serder.TaskStatusGwtSerDer;
import net.ixralia.core.task.api.gwt.serder.TaskStatusStateGwtSerDer;

/**
 * Runs against the stand-in task server that the test module mounts (stubs/task).
 */
public class TaskGwtTest extends GWTTestCase {

	/**
	 * Task fixture with 10 steps, progress 4 and three log lines. The result field holds
	 * "partial", and the last log line, "l2", is what lastLogEntry reports.
	 */
	private static final String TASK = "{\"state\":\"InProgress\",\"steps\":10,\"progress\":4,\"result\":\"partial\","
			+ "\"logs\":[\"l0\",\"l1\",\"l2\"]}";

	@Override
	public String getModuleName() {
		return "net.ixralia.core.GwtTests";
	}

	private static TaskGwtEndpoint endpoint(String taskId) {
		String base = GWT.getModuleBaseURL();
		return new TaskGwtEndpoint("session", taskId).withRoot(base.substring(0, base.length() - 1));
	}

	/** Puts a task in place on the stand-in server, then runs the rest of the test. */
	private void put(String taskId, String json, Runnable then) {
		// This must be called before the asynchronous send. Otherwise the test method would return
		// and pass before the callback runs.
		delayTestFinish(20000);
		RequestBuilder put = new RequestBuilder(RequestBuilder.PUT,
				GWT.getModuleBaseURL() + "tasks/" + URL.encodePathSegment(taskId));
		put.setRequestData(json);
		put.setCallback(new RequestCallback() {
			@Override
			public void onResponseReceived(Request request, Response response) {
				// The PUT must answer 204 before the rest of the test runs; any other status fails
				// the test at this point.
				assertEquals(204, response.getStatusCode());
				then.run();
			}

			@Override
			public void onError(Request request, Throwable exception) {
				fail(exception.toString());
			}
		});
		try {
			put.send();
		} catch (RequestException e) {
			fail(e.toString());
		}
	}

	/**
	 * Adapts a lambda to AsyncHandler. Any failure callback fails the test with the exception
	 * text.
	 */
	private static <T> AsyncHandler<T> onSuccess(Consumer<T> then) {
		return new AsyncHandler<T>() {
			@Override
			public void success(T value) {
				then.accept(value);
			}

			@Override
			public void failure(Throwable e) {
				fail("unexpected failure " + e);
			}
		};
	}

	public void testStatusAndLogs() {
		// Storing "other" first and then "a/b" checks two things: that the endpoint picks the
		// right task among several, and that an id containing "/" works.
		put("other", "{\"state\":\"Success\",\"logs\":[]}", () -> put("a/b", TASK, () -> {
			TaskGwtEndpoint endpoint = endpoint("a/b");
			endpoint.status(onSuccess(status -> {
				// steps and progress come back as doubles, so the fixture's 10 and 4 are compared
				// as 10.0 and 4.0.
				assertEquals(Arrays.<Object>asList(TaskStatus.State.InProgress, 10.0, 4.0, "l2", "partial"), Arrays
						.<Object>asList(status.state, status.steps, status.progress, status.lastLogEntry, status.result));
				// The argument is a starting index into the logs: 1 gives ["l1","l2"], and in
				// testPromises 2 gives ["l2"].
				endpoint.getCurrentLogs(1, onSuccess(lines -> {
					assertEquals(Arrays.asList("l1", "l2"), lines);
					endpoint.log(onSuccess(log -> {
						// The full log arrives as a stream. GwtSerDerUtils.STREAM turns it into a
						// JSON array, which should hold all three lines starting with "l0".
						JSONArray lines2 = GwtSerDerUtils.STREAM.serialize(log).isArray();
						assertEquals(3, lines2.size());
						assertEquals("l0", lines2.get(0).isString().stringValue());
						finishTest();
					}));
				}));
			}));
		}));
	}

	public void testUnknownTaskFails() {
		delayTestFinish(20000);
		endpoint("missing").status(new AsyncHandler<TaskStatus>() {
			@Override
			public void success(TaskStatus value) {
				fail("no such task");
			}

			@Override
			public void failure(Throwable e) {
				// The failure message must begin with the HTTP status of the missing task, 404.
				assertTrue(e.getMessage(), e.getMessage().startsWith("404"));
				finishTest();
			}
		});
	}

	public void testPromises() {
		put("p1", TASK, () -> {
			ITaskPromise promise = endpoint("p1").promiseApi();
			// whenComplete receives the value and the error together. On success, error is null.
			promise.status().whenComplete((status, error) -> {
				assertNull(error);
				assertEquals(TaskStatus.State.InProgress, status.state);
				promise.getCurrentLogs(2).whenComplete((lines, error2) -> {
					assertEquals(Arrays.asList("l2"), lines);
					promise.log().whenComplete((log, error3) -> {
						assertEquals(3, GwtSerDerUtils.STREAM.serialize(log).isArray().size());
						// For an unknown task the promise completes with a null value and a
						// non-null failure, and nothing is thrown.
						endpoint("missing").promiseApi().getCurrentLogs(0).whenComplete((none, failure) -> {
							assertNull(none);
							assertNotNull(failure);
							finishTest();
						});
					});
				});
			});
		});
	}

	public void testSerdersAndOverlays() {
		TaskRef ref = new TaskRef();
		ref.id = "t-1";
		TaskRefGwtSerDer refs = new TaskRefGwtSerDer();
		// The serializer output is turned into JSON text and parsed again, so the check covers the
		// text form as well as the JSON objects.
		assertEquals("t-1", refs.deserialize(JSONParser.parseStrict(refs.serialize(ref).toString())).id);
		assertNull(refs.deserialize(JSONParser.parseStrict("[]")));

		TaskStatus status = new TaskStatus();
		status.state = TaskStatus.State.InError;
		status.steps = 3.0;
		status.progress = 1.5;
		status.lastLogEntry = "last";
		status.result = "oops";
		TaskStatusGwtSerDer statuses = new TaskStatusGwtSerDer();
		TaskStatus back = statuses.deserialize(JSONParser.parseStrict(statuses.serialize(status).toString()));
		assertEquals(Arrays.<Object>asList(TaskStatus.State.InError, 3.0, 1.5, "last", "oops"),
				Arrays.<Object>asList(back.state, back.steps, back.progress, back.lastLogEntry, back.result));

		TaskStatusStateGwtSerDer states = new TaskStatusStateGwtSerDer();
		List<TaskStatus.State> all = Arrays.asList(TaskStatus.State.values());
		// The enum has four constants. For each one, the loop checks the name used as the JSON
		// string, the round trip, and the value held by the JS overlay.
		assertEquals(4, all.size());
		for (TaskStatus.State state : all) {
			assertEquals(state.name(), states.serialize(state).isString().stringValue());
			assertEquals(state, states.deserialize(states.serialize(state)));
			assertEquals(state.name(), JsTaskStatusState.create(state).value());
		}
		assertNull(JsTaskStatusState.create(null));

		// The JS overlay setters take whole numbers, but the getters return doubles (5 becomes
		// 5.0). The state is compared through its string value.
		JsTaskRef jsRef = JsTaskRef.create();
		jsRef.setId("t-2");
		assertEquals("t-2", jsRef.getId());
		JsTaskStatus jsStatus = JsTaskStatus.create();
		jsStatus.setSteps(5);
		jsStatus.setProgress(2);
		jsStatus.setLastLogEntry("line");
		jsStatus.setResult("done");
		jsStatus.setState(JsTaskStatusState.Success());
		assertEquals(5.0, jsStatus.getSteps());
		assertEquals(2.0, jsStatus.getProgress());
		assertEquals("line", jsStatus.getLastLogEntry());
		assertEquals("done", jsStatus.getResult());
		assertEquals("Success", jsStatus.getState().value());
	}
}
