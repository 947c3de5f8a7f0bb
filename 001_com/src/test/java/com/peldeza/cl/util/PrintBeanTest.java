/*
 * Exercises the XML printing helpers with a small ADB bean: compact output without line breaks, an
 * indented form, and the same indented text printed to a file, a Writer and a PrintStream. A
 * second test checks the fixed XML that the raw return-status exception builds.
 */
package com.peldeza.cl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gw.peldeza.RawXMLReturnStatusException;
import com.peldeza.cl.datatype.BaseServiceDatatype;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.databinding.ADBDataSource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrintBeanTest {

    /** An ADB bean written the way WSDL2Java writes a service's datatypes. */
    public static class Course extends BaseServiceDatatype {
        private static final long serialVersionUID = 1L;

        @Override
        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            // Wrapping the bean in an ADBDataSource makes Axiom call back into serialize when the
            // element is written, so both paths produce the same XML.
            return factory.createOMElement(new ADBDataSource(this, parentQName));
        }

        @Override
        public void serialize(QName parentQName, XMLStreamWriter writer) throws javax.xml.stream.XMLStreamException {
            // Delegates with false, so no type attribute is written.
            serialize(parentQName, writer, false);
        }

        @Override
        public void serialize(QName parentQName, XMLStreamWriter writer, boolean serializeType)
                throws javax.xml.stream.XMLStreamException {
            // The element's name, prefix and namespace all come from the caller's QName, so the
            // Course element with prefix ns1 in the expected text is chosen by PrintBean, not by
            // the bean.
            writer.writeStartElement(parentQName.getPrefix(), parentQName.getLocalPart(), parentQName.getNamespaceURI());
            // Declaring the namespace right after the start tag puts xmlns:ns1 on the root
            // element, which the exact compact match depends on.
            writer.writeNamespace(parentQName.getPrefix(), parentQName.getNamespaceURI());
            writer.writeStartElement("name");
            writer.writeCharacters("java");
            writer.writeEndElement();
            writer.writeEndElement();
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testCompactAndPrettyXml() throws Exception {
        String compact = PrintBean.adbBeanToString(new Course());
        assertTrue(compact.contains("<ns1:Course xmlns:ns1=\"http://localhost/\"><name>java</name></ns1:Course>"));
        // Compact output must be a single line.
        assertFalse(compact.contains("\n"));
        // The pretty form starts the root element on a new line, indented by four spaces.
        assertTrue(PrintBean.toPrettyString(new Course()).contains("\n    <ns1:Course"));

        File file = new File(folder.getRoot(), "course.xml");
        PrintBean.print(new Course(), file.getPath());
        StringWriter writer = new StringWriter();
        PrintBean.print(new Course(), writer);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintBean.print(new Course(), new PrintStream(bytes, true, "UTF-8"));
        String pretty = PrintBean.toPrettyString(new Course());
        // The file receives the pretty text exactly, while the Writer and PrintStream forms add
        // one platform line separator after it.
        assertEquals(pretty, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(pretty + System.lineSeparator(), writer.toString());
        assertEquals(pretty + System.lineSeparator(), bytes.toString("UTF-8"));
    }

    @Test
    public void testReturnStatusException() {
        // The element is returnStatus, with type E and the exception message as desc, and no
        // whitespace between the tags.
        assertEquals("<returnStatus><type>E</type><desc>boom</desc></returnStatus>",
                new RawXMLReturnStatusException("boom").getOMElement().toString());
    }
}
