package net.ixralia.core.commons.gwt;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;

import net.ixralia.core.api.AsyncHandler;

/**
 * Hands the JSON body of a 2xx answer, read by {@link #handleResponse(JSONValue)}, to the handler's
 * success; any other status or a request error goes to its failure.
 */
public abstract class EndpointRequestCallback<T> implements RequestCallback {

	private final AsyncHandler<T> handler;

	public EndpointRequestCallback(AsyncHandler<T> handler) {
		this.handler = handler;
	}

	protected abstract T handleResponse(JSONValue value);

	@Override
	public void onResponseReceived(Request request, Response response) {
		int status = response.getStatusCode();
		if (status < 200 || status >= 300) {
			handler.failure(new RequestException(status + " " + response.getText()));
			return;
		}
		T value;
		try {
			String body = response.getText();
			value = handleResponse(body == null || body.isEmpty() ? null : JSONParser.parseStrict(body));
		} catch (RuntimeException e) {
			handler.failure(e);
			return;
		}
		handler.success(value);
	}

	@Override
	public void onError(Request request, Throwable exception) {
		handler.failure(exception);
	}

}
