/*
 * Serves each HTTP request an HTML page rendered by Freemarker. A subclass names the template and
 * may fill the model in loadPageModel. handle builds a fresh model map per request, lets the
 * subclass fill it, renders the template, and sends the page as UTF-8 HTML. Any exception in these
 * steps is logged and answered with status 500 and a short text body.
 */
package net.ixralia.webmodule.server.handlers;

import freemarker.template.Configuration;
import freemarker.template.Template;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Handler;
import io.vertx.core.http.HttpServerRequest;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers a request with the HTML page that Freemarker renders from {@link #getTemplateName()},
 * found on the class path beside the concrete handler's class.
 */
public abstract class AbstractIndexHandler implements Handler<HttpServerRequest> {

	private static final Logger logger = LoggerFactory.getLogger(AbstractIndexHandler.class);

	private final Configuration freemarker = new Configuration(Configuration.VERSION_2_3_34);

	protected AbstractIndexHandler() {
		// The empty base path resolves template names against the package of the runtime subclass,
		// because getClass() is the concrete handler.
		freemarker.setClassForTemplateLoading(getClass(), "");
		freemarker.setDefaultEncoding("UTF-8");
	}

	protected abstract String getTemplateName();

	/**
	 * Fills the model that the template reads.
	 */
	protected void loadPageModel(HttpServerRequest request, Map<String, Object> rootContext) {
	}

	@Override
	public void handle(HttpServerRequest request) {
		Map<String, Object> rootContext = new HashMap<>();
		try {
			loadPageModel(request, rootContext);
			Template template = freemarker.getTemplate(getTemplateName());
			// Rendering into memory first means a failed render sends nothing, so the error branch
			// can still set status 500 on an unsent response.
			StringWriter page = new StringWriter();
			template.process(rootContext, page);
			request.response().putHeader("Content-Type", "text/html; charset=utf-8").end(page.toString());
		} catch (Exception e) {
			logger.error("Cannot render {}", getTemplateName(), e);
			request.response().setStatusCode(HttpResponseStatus.INTERNAL_SERVER_ERROR.code()).end("Cannot render page");
		}
	}

}
