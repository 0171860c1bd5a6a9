/*
 * Scans every plugin.xml on the class path for extension elements whose point attribute equals
 * pluginId, a dot and pointName, then instantiates the class named in each matching child element.
 * load gathers the instances with their priority, and the two public methods cast them to T: one
 * keeps discovery order, the other puts the highest priority first. Failures are logged and
 * skipped at three levels (listing manifests, reading one manifest, creating one class), so a bad
 * manifest or class is skipped and the rest still load.
 */
package net.ixralia.eclipse.common;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Creates the classes contributed to an extension point by the plug-in manifests
 * ({@code plugin.xml}) found on the class path.
 */
public class RunnableExtensionLoader {

	private static final Logger logger = LoggerFactory.getLogger(RunnableExtensionLoader.class);

	private record Contribution(Object instance, int priority) {
	}

	public <T> List<T> loadExtensions(String pluginId, String pointName, String element, String attribute) {
		// The cast is unchecked, so a contribution of the wrong type fails only where the caller
		// uses it as T.
		return load(pluginId, pointName, element, attribute).stream().map(c -> this.<T>cast(c.instance())).toList();
	}

	/**
	 * Same as {@link #loadExtensions(String, String, String, String)}, highest
	 * {@code priority} attribute first.
	 */
	public <T> List<T> loadExtensionsWithPriority(String pluginId, String pointName, String element,
			String attribute) {
		// Sorting an ordered stream is stable, so contributions of equal priority keep their
		// discovery order; a missing priority counts as 0.
		return load(pluginId, pointName, element, attribute).stream()
				.sorted(Comparator.comparingInt(Contribution::priority).reversed())
				.map(c -> this.<T>cast(c.instance())).toList();
	}

	@SuppressWarnings("unchecked")
	private <T> T cast(Object o) {
		return (T) o;
	}

	private List<Contribution> load(String pluginId, String pointName, String element, String attribute) {
		// Example: pluginId a.b and pointName hooks match only extensions with point="a.b.hooks".
		String point = pluginId + "." + pointName;
		// The same loader both lists the manifests and loads the classes, so each contributed
		// class must be visible to it.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = RunnableExtensionLoader.class.getClassLoader();
		}
		List<Contribution> found = new ArrayList<>();
		try {
			for (URL manifest : Collections.list(loader.getResources("plugin.xml"))) {
				try (InputStream in = manifest.openStream()) {
					// getElementsByTagName searches all descendants, so extension elements match
					// at any depth, and so do contribution elements nested within them.
					NodeList extensions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
							.getElementsByTagName("extension");
					for (int i = 0; i < extensions.getLength(); i++) {
						Element extension = (Element) extensions.item(i);
						if (point.equals(extension.getAttribute("point"))) {
							NodeList elements = extension.getElementsByTagName(element);
							for (int j = 0; j < elements.getLength(); j++) {
								create(loader, (Element) elements.item(j), attribute, found);
							}
						}
					}
				} catch (Exception e) {
					// A manifest that cannot be parsed is skipped, while contributions already
					// added from earlier manifests stay.
					logger.error("Cannot read {}", manifest, e);
				}
			}
		} catch (Exception e) {
			logger.error("Cannot list plugin.xml files", e);
		}
		return found;
	}

	private void create(ClassLoader loader, Element contribution, String attribute, List<Contribution> found) {
		String className = contribution.getAttribute(attribute);
		String priority = contribution.getAttribute("priority");
		try {
			// Needs a no-argument constructor that newInstance can call; otherwise the exception
			// is logged and the contribution is skipped.
			Object instance = loader.loadClass(className).getDeclaredConstructor().newInstance();
			// getAttribute returns an empty string for a missing priority, which becomes 0. A
			// priority that is not an integer throws NumberFormatException inside the try, so the
			// instance, though created, is dropped.
			found.add(new Contribution(instance, priority.isBlank() ? 0 : Integer.parseInt(priority.trim())));
		} catch (Exception | LinkageError e) {
			logger.error("Cannot load extension class '{}'", className, e);
		}
	}

}
