package net.ixralia.core.docs;

import io.vertx.core.Vertx;

/**
 * Example host: serves {@link DocsIndexHandler} from a Vert.x HTTP server on the port named by the
 * {@code docs.port} system property (8080 when unset).
 */
public class DocsExample {

	public static void main(String[] args) {
		int port = Integer.getInteger("docs.port", 8080);
		Vertx.vertx().createHttpServer().requestHandler(new DocsIndexHandler()).listen(port)
				.onSuccess(server -> System.out.println("Docs at http://localhost:" + server.actualPort() + "/"))
				.onFailure(e -> {
					e.printStackTrace();
					System.exit(1);
				});
	}

}
