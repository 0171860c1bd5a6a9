/*
 * Renders the API docs index page from the Docs.ftl template, and adds an appName entry to the
 * page model after the base handler fills it.
 */
package net.ixralia.core.docs;

import io.vertx.core.http.HttpServerRequest;

import java.util.Map;

import net.ixralia.webmodule.server.handlers.AbstractIndexHandler;

public class DocsIndexHandler extends AbstractIndexHandler {

	protected String getTemplateName() {
		return "Docs.ftl";
	}

	@Override
	protected void loadPageModel(HttpServerRequest request, Map<String, Object> rootContext) {
		super.loadPageModel(request, rootContext);
		// Because this runs after the super call, it replaces any appName the base handler put in
		// the model.
		rootContext.put("appName", "Api Docs");
	}
}
