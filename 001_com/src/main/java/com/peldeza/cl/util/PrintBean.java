/*
 * Turns Axis2 ADB beans into XML text. toString wraps the bean's element in the body of a default
 * SOAP 1.2 envelope and renders it. toPrettyString and adbBeanToString pass that text through an
 * identity transform, with or without two-space indenting, and fall back to the raw XML after
 * logging an error. The print overloads write the indented form to a file, a Writer or a
 * PrintStream.
 */
package com.peldeza.cl.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.databinding.ADBBean;
import org.apache.axis2.databinding.ADBException;
import org.apache.log4j.Logger;

public class PrintBean {

    private static Logger logger = Logger.getLogger(PrintBean.class);

    private PrintBean() {
    }

    public static void print(ADBBean bean, String filename) throws ADBException, XMLStreamException, IOException {
        File file = new File(filename);
        // Overwrites any existing file at that path and writes in the platform default charset.
        FileWriter writer = new FileWriter(file);
        String xml = toPrettyString(bean);
        writer.write(xml);
        writer.close();
    }

    public static void print(ADBBean bean, Writer out) throws ADBException, XMLStreamException, IOException {
        String xml = toPrettyString(bean);
        out.append(xml);
        // Adds the platform line separator; the Writer is neither flushed nor closed here.
        out.append(System.getProperty("line.separator"));

    }

    public static void print(ADBBean bean, PrintStream out) throws ADBException, XMLStreamException, IOException {
        String xml = toPrettyString(bean);
        out.print(xml);
        out.println();
    }

    public static String toPrettyString(ADBBean bean) {
        String xml = "";
        try {
            xml = toString(bean);
            // If formatting throws, xml still holds the unformatted envelope and is returned after
            // logging; if toString throws, the empty string is returned.
            return formatXML(new StreamSource(new StringReader(xml)), true);
        } catch (Exception e) {
            logger.error("Can't pretty print bean", e);
        }
        return xml;
    }

    public static String adbBeanToString(ADBBean bean) {
        String xml = "";
        try {
            xml = toString(bean);
            return formatXML(new StreamSource(new StringReader(xml)), false);
        } catch (Exception e) {
            logger.error("Can't pretty print bean", e);
        }
        return xml;
    }

    public static String formatXML(Source src, boolean indent) throws TransformerFactoryConfigurationError,
            TransformerException {
        // A transformer made with no stylesheet copies the source unchanged, so this only
        // re-serialises the XML.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        if (indent) {
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // INDENT turns indenting on, and this namespaced property sets its width to 2 spaces.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        }
        StreamResult result = new StreamResult(new StringWriter());
        transformer.transform(src, result);
        return result.getWriter().toString();
    }

    public static String toString(ADBBean bean) throws XMLStreamException {
        QName parentQName = new QName("http://localhost/", bean.getClass().getSimpleName(), "ns1");
        SOAPFactory factory = OMAbstractFactory.getSOAP12Factory();
        OMElement element = bean.getOMElement(parentQName, factory);
        SOAPEnvelope envelope = factory.getDefaultEnvelope();
        envelope.getBody().addChild(element);
        // Consumes the envelope's tree while building the string, so the envelope is not read
        // again afterwards.
        return envelope.toStringWithConsume();
    }
}
