package brariza.framework.util;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * DOM helpers for deployment descriptors: reading from files and jars, writing back, walking
 * child elements, and temporary directories.
 */
public class DocUtils {

	/**
	 * Descriptors name DTDs on vendors' web sites. A build has no network, so every external
	 * entity resolves to nothing; the DOCTYPE itself stays on the document.
	 */
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	public static Document getDocumentFromFile(File file) {
		try {
			return newBuilder().parse(file);
		} catch (Exception e) {
			throw new RuntimeException("Can not parse " + file.getAbsolutePath(), e);
		}
	}

	public static Document takeJarResourceToDocument(File jar, String entryName) {
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(jar);
			JarEntry entry = jarFile.getJarEntry(entryName);
			if (entry == null)
				throw new RuntimeException(entryName + " is not in " + jar.getAbsolutePath());
			return newBuilder().parse(jarFile.getInputStream(entry));
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Closing the jar also closes the entry's stream.
			try {
				if (jarFile != null) jarFile.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Writes the document as it is, with its DOCTYPE and its encoding (UTF-8 when none was declared).
	 */
	public static void simplyWriteDocumentToFile(Document doc, File file) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			String encoding = doc.getXmlEncoding();
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding == null ? "UTF-8" : encoding);
			DocumentType doctype = doc.getDoctype();
			if (doctype != null) {
				if (doctype.getPublicId() != null)
					transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
				if (doctype.getSystemId() != null)
					transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
			}
			transformer.transform(new DOMSource(doc), new StreamResult(file));
		} catch (Exception e) {
			throw new RuntimeException("Can not write " + file.getAbsolutePath(), e);
		}
	}

	public static Element getFirstChildElement(Element parent, String name) {
		List children = getChildrenElements(parent, name);
		return children.isEmpty() ? null : (Element) children.get(0);
	}

	public static List getChildrenElements(Element parent) {
		return getChildrenElements(parent, null);
	}

	/**
	 * @return the direct child elements of parent with the given node name, or all of them when name is null
	 */
	public static List getChildrenElements(Element parent, String name) {
		List list = new ArrayList();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && (name == null || name.equals(node.getNodeName())))
				list.add(node);
		}
		return list;
	}

	public static String getTextFromElement(Element elt) {
		return elt.getTextContent().trim();
	}

	public static void setTextContent(Element elt, String text) {
		elt.setTextContent(text);
	}

	public static File createTempDirectory(String prefix, String suffix) {
		try {
			File dir = File.createTempFile(prefix, suffix);
			dir.delete();
			if (!dir.mkdirs())
				throw new IOException("Can not create " + dir.getAbsolutePath());
			return dir;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++)
				deleteTree(children[i]);
		}
		file.delete();
	}

	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
		return builder;
	}
}
