/*
 * Serves the docs index handler over real HTTP. For each test, a Vert.x server is started on a
 * free port with the handler under test, one GET is sent to /docs/ with the JDK HttpClient, and
 * the server is closed again. The one Vertx instance is created before all tests and closed after
 * them.
 */
package net.ixralia.core.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerRequest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.TimeUnit;

import net.ixralia.webmodule.server.handlers.AbstractIndexHandler;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DocsIndexHandlerTest {

	private static Vertx vertx;

	@BeforeClass
	public static void start() {
		vertx = Vertx.vertx();
	}

	@AfterClass
	public static void stop() {
		vertx.close();
	}

	private static HttpResponse<String> get(Handler<HttpServerRequest> handler) throws Exception {
		// listen(0) lets the OS choose a free port, and actualPort() reads it back. The test waits
		// at most 10 seconds for the server to bind.
		HttpServer server = vertx.createHttpServer().requestHandler(handler).listen(0).toCompletionStage()
				.toCompletableFuture().get(10, TimeUnit.SECONDS);
		try {
			return HttpClient.newHttpClient().send(
					HttpRequest.newBuilder(URI.create("http://localhost:" + server.actualPort() + "/docs/")).build(),
					HttpResponse.BodyHandlers.ofString());
		} finally {
			// The server is closed in finally, so a failed request does not leave the port bound
			// for the next test.
			server.close();
		}
	}

	@Test
	public void servesTheDocsPage() throws Exception {
		HttpResponse<String> response = get(new DocsIndexHandler());
		assertEquals(200, response.statusCode());
		assertTrue(response.headers().firstValue("Content-Type").orElseThrow().startsWith("text/html"));
		assertTrue(response.body(), response.body().contains("<h1>Api Docs</h1>"));
	}

	@Test
	public void missingTemplateAnswersAnError() throws Exception {
		// The anonymous subclass names a template the handler cannot load, and the handler must
		// answer with 500 instead of a page.
		HttpResponse<String> response = get(new AbstractIndexHandler() {
			@Override
			protected String getTemplateName() {
				return "Missing.ftl";
			}
		});
		assertEquals(500, response.statusCode());
	}
}
