/*
 * Stand-in for the Eclipse extension registry: reads every plugin.xml on the class path (each part
 * ships its own) and finds the classes they register, by extension point and id, as Eclipse does.
 */
package standin;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Plugins {
	private Plugins() {
	}

	/** The elements named tag, inside extensions of the given point, of every plugin.xml. */
	public static List<Element> elements(String point, String tag) {
		List<Element> found = new ArrayList<>();
		try {
			Enumeration<URL> urls = Plugins.class.getClassLoader().getResources("plugin.xml");
			while (urls.hasMoreElements()) {
				try (InputStream in = urls.nextElement().openStream()) {
					NodeList extensions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
							.getElementsByTagName("extension");
					for (int i = 0; i < extensions.getLength(); i++) {
						Element extension = (Element) extensions.item(i);
						if (!point.equals(extension.getAttribute("point")))
							continue;
						NodeList items = extension.getElementsByTagName(tag);
						for (int j = 0; j < items.getLength(); j++)
							found.add((Element) items.item(j));
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("plugin.xml could not be read", e);
		}
		return found;
	}

	/** The element named tag of that point whose attribute key has the given value, or null. */
	public static Element find(String point, String tag, String key, String value) {
		for (Element element : elements(point, tag))
			if (value.equals(element.getAttribute(key)))
				return element;
		return null;
	}

	/** A new instance of the class that an element names in its class attribute. */
	public static <T> T create(Element element, Class<T> type) {
		return create(element, "class", type);
	}

	/** A new instance of the class that an element names in the given attribute. */
	public static <T> T create(Element element, String attribute, Class<T> type) {
		try {
			return type.cast(Class.forName(element.getAttribute(attribute)).getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + element.getAttribute(attribute), e);
		}
	}
}
