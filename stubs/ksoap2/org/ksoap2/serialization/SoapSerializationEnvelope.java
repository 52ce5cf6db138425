/*
 * Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope, which no registry here
 * serves. It writes the SoapObject set as output, its properties as child elements (in the call's
 * namespace when dotNet is set, as an ASP.NET service expects them), and reads the answer's body
 * element into a SoapObject whose properties are its children's text.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    @Override
    protected void writeBody(StringBuilder out) {
        SoapObject request = (SoapObject) bodyOut;
        String prefix = dotNet ? "" : "n0:";
        out.append('<').append(prefix).append(request.name).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(request.namespace)).append("\">");
        for (PropertyInfo property : request.properties) {
            out.append('<').append(property.name).append('>');
            if (property.value != null) {
                out.append(escape(property.value.toString()));
            }
            out.append("</").append(property.name).append('>');
        }
        out.append("</").append(prefix).append(request.name).append('>');
    }

    @Override
    protected void readBody(Element content) {
        SoapObject response = new SoapObject(content.getNamespaceURI(), content.getLocalName());
        for (Node n = content.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                PropertyInfo property = new PropertyInfo();
                property.setName(n.getLocalName());
                property.setValue(n.getTextContent());
                response.addProperty(property);
            }
        }
        bodyIn = response;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
