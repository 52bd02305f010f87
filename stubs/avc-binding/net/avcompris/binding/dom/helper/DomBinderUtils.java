/*
 * Stand-in for the DOM binder of the net.avcompris.binding library, which no registry here
 * serves: only the call that the plugin makes, done with the JDK's DOM and XPath.
 */
package net.avcompris.binding.dom.helper;

import java.io.File;
import java.lang.reflect.Proxy;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public abstract class DomBinderUtils {

	/**
	 * Parses the XML file and returns a proxy of the interface, bound to the node that the
	 * interface's @XPath selects, whose getters each return the value of their own @XPath; a file
	 * that cannot be read or parsed throws IllegalArgumentException.
	 */
	public static <T> T xmlContentToJava(final File xmlFile, final Class<T> clazz) {

		final XPath xpath = XPathFactory.newInstance().newXPath();

		final String expression = clazz.getAnnotation(net.avcompris.binding.annotation.XPath.class).value();

		final Node node;

		try {

			node = (Node) xpath.evaluate(expression, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile),
					XPathConstants.NODE);

		} catch (final Exception e) {

			throw new IllegalArgumentException("Cannot bind " + clazz.getName() + " to: " + xmlFile, e);
		}

		return clazz.cast(Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] { clazz }, (proxy, method, args) -> {

			final String value = xpath.evaluate(method.getAnnotation(net.avcompris.binding.annotation.XPath.class).value(), node);

			return int.class.equals(method.getReturnType()) ? Integer.valueOf(value) : value;
		}));
	}
}
