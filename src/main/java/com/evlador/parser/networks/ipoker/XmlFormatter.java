/*
 * Pretty-prints an XML string by parsing it and writing it back out through a JAXP transformer
 * with indentation turned on.
 */
package com.evlador.parser.networks.ipoker;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Indents an XML document.
 */
public class XmlFormatter {

	public String format(String xml) {
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			// With no stylesheet the factory gives an identity transformer, which copies the
			// parsed input unchanged except for the output settings.
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// INDENT alone leaves the width up to the processor, so this processor-specific key
			// asks for two spaces per level.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter writer = new StringWriter();
			transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			// Parse errors in malformed input surface here, wrapped unchecked so callers need not
			// declare them.
			throw new RuntimeException(e);
		}
	}
}
