/*
 * Proxy handler that dispatches in a fixed order. Object methods are answered locally by identity.
 * Described REST methods run through their MethodCall with the endpoint and instance parameter
 * values given at construction. Remaining default methods run their own body, and any other method
 * throws.
 */
package net.ixralia.core.rest.http.jdk;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Optional;

/** Runs a {@link ServiceDefinition}: a described interface method is a REST call, anything else is our own behaviour (or an error). */
final class ServiceInvocationHandler implements InvocationHandler {

	/**
	 * The proxy passes null args for methods without arguments, so this empty array keeps
	 * MethodCall always receiving an array.
	 */
	private static final Object[] NO_ARGUMENTS = new Object[0];

	private final ServiceDefinition definition;
	private final Endpoint endpoint;
	private final String[] instanceParameters;

	ServiceInvocationHandler(ServiceDefinition definition, Endpoint endpoint, String[] instanceParameters) {
		this.definition = definition;
		this.endpoint = endpoint;
		this.instanceParameters = instanceParameters;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			return switch (method.getName()) {
			// Identity only: two proxies for the same endpoint are not equal.
			case "equals" -> proxy == args[0];
			case "hashCode" -> System.identityHashCode(proxy);
			// The proxy routes only equals, hashCode and toString from Object, so this branch is
			// toString.
			default -> definition.apiInterface().getName() + " client of " + endpoint.base();
			};
		}
		Optional<MethodCall> call = definition.call(method);
		if (call.isPresent()) {
			return call.get().execute(endpoint, instanceParameters, args != null ? args : NO_ARGUMENTS);
		}
		// Checked after the REST lookup, so a described default method is sent as a REST call
		// rather than run locally.
		if (method.isDefault()) {
			return InvocationHandler.invokeDefault(proxy, method, args);
		}
		throw new UnsupportedOperationException(method + " is not a REST method");
	}

}
