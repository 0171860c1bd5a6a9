/*
 * Builds and caches, for each API interface, a map from method name to MethodCall, taken from the
 * descriptor that RestServiceApiDescriptorBuilder builds. The parameter names in the root path
 * template are passed to every MethodCall as its instance parameters.
 */
package net.ixralia.core.rest.http.jdk;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.ixralia.core.rest.RestServiceApiDescriptorBuilder;
import net.ixralia.core.rest.model.RestServiceApiDescriptor;

/**
 * The REST methods of a service API, read once per interface from its descriptor. When two
 * methods share a name, the first one wins.
 */
record ServiceDefinition(Class<?> apiInterface, Map<String, MethodCall> calls) {

	/**
	 * Shared by all threads; computeIfAbsent parses each interface once, and entries are never
	 * removed.
	 */
	private static final Map<Class<?>, ServiceDefinition> definitions = new ConcurrentHashMap<>();

	static ServiceDefinition of(Class<?> apiInterface) {
		return definitions.computeIfAbsent(apiInterface, ServiceDefinition::parse);
	}

	private static ServiceDefinition parse(Class<?> apiInterface) {
		RestServiceApiDescriptor api = new RestServiceApiDescriptorBuilder().build(apiInterface);
		// A null root path is read as "", so an interface without one has no instance parameters.
		List<String> instanceParameters = PathTemplate
				.parse(Optional.ofNullable(api.rootPath).orElse("")).parameterNames();
		// The merge function keeps the first call, so overloads do not make toUnmodifiableMap
		// throw on a duplicate key.
		Map<String, MethodCall> methods = Arrays.stream(api.methods)
				.collect(Collectors.toUnmodifiableMap(method -> method.interfaceMethod.getName(),
						method -> MethodCall.of(method, instanceParameters), (first, second) -> first));
		return new ServiceDefinition(apiInterface, methods);
	}

	/**
	 * The lookup uses the name only, so every overload of a described name runs the same call.
	 */
	Optional<MethodCall> call(Method method) {
		return Optional.ofNullable(calls.get(method.getName()));
	}

}
