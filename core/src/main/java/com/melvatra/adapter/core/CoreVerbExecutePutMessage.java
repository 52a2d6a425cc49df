/*
 * Encodes a batch of inbound gateway responses as a "putMessages" verb, either into a DOM tree or
 * through a binary output converter. Each entry of the input vector is a CoreGWInboundResponse. An
 * entry with no response type becomes a serviceResponse carrying the request element's attributes,
 * plus a deep copy of the response element or an xaResponse built from the XA return code and
 * xids. An entry with a response type becomes a serviceException. Both encoders call the
 * superclass EncodeMyself first and then walk the vector in index order, so output order matches
 * input order.
 */
package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.AcpHelpers;
import com.melvatra.adapter.core.acp.AcpVerbExecute;
import com.melvatra.adapter.core.acp.AcpXmlsOutputConverter;
import com.melvatra.adapter.core.acp.Utils;

import java.util.Vector;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class CoreVerbExecutePutMessage extends AcpVerbExecute {
    private static final long notInUseSerialVersionUID = -6222984301965229307L;
    /**
     * Used both as the verb name given to the superclass and as the tag of the wrapper element
     * that holds every response.
     */
    private static final String iName = new String("putMessages");
    private static final String responseName = new String("serviceResponse");
    private static final String exceptionResponseName = new String("serviceException");
    private static final String exceptionElementName = new String("exceptionData");
    /**
     * Each element is cast to CoreGWInboundResponse without a check, so any other type makes
     * encoding fail with a ClassCastException.
     */
    private Vector m_input;

    public CoreVerbExecutePutMessage(int mode, int timeOut, Vector input) {
        super(iName, mode, timeOut, null);
        m_input = input;
    }

    /**
     * Copies every attribute of the original request element onto the new element.
     * setAttributeNode replaces an attribute that already has the same name.
     */
    private final void copyAttributes(CoreGWInboundResponse resp, Element el, Document doc) {
        NamedNodeMap map = resp.m_requestEl.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Attr attr = (Attr) map.item(i);
            // The attribute belongs to the request's document, so it must be imported into doc
            // before it can be attached; attaching it directly would raise a DOM wrong-document
            // error.
            attr = (Attr) doc.importNode(attr, false);
            el.setAttributeNode(attr);
        }
    }

    /**
     * Returns a detached serviceException element that the caller attaches. errorType is always
     * written, because callers use this only when m_responseType is non-null, while errorMessage
     * is written only when text is present.
     */
    private Element buildException(Document doc, CoreGWInboundResponse resp) {
        Element exceptionEl = doc.createElement(exceptionResponseName);
        copyAttributes(resp, exceptionEl, doc);
        if (resp.m_responseText != null)
            exceptionEl.setAttribute("errorMessage", resp.m_responseText);
        exceptionEl.setAttribute("errorType", resp.m_responseType);

        if (resp.m_responseThrowable != null) {
            // The exceptionData child is added only when a throwable exists, and it carries that
            // throwable's message and concrete class name.
            Element throwableEl = doc.createElement(exceptionElementName);
            exceptionEl.appendChild(throwableEl);
            throwableEl.setAttribute("text", resp.m_responseThrowable.getMessage());
            throwableEl.setAttribute("class", resp.m_responseThrowable.getClass().getName());
        }
        return exceptionEl;
    }

    /**
     * Returns a detached xaResponse with one xid child per entry of m_xid; a null m_xid gives an
     * element holding only the return code. Transaction id and branch qualifier bytes are written
     * as hexadecimal text.
     */
    protected Element buildXaResponse(Document doc, CoreGWInboundResponse resp) throws ResourceAdapterInternalException {
        Element xaResponseEl = doc.createElement("xaResponse");
        xaResponseEl.setAttribute("xaReturnCode", resp.m_xaReturnCode);
        if (resp.m_xid != null) {
            for (int i = 0, size = resp.m_xid.length; i < size; i++) {
                Element xidElement = doc.createElement("xid");
                xaResponseEl.appendChild(xidElement);
                AcpHelpers.SetAttr(xidElement, "formatID", resp.m_xid[i].getFormatId());
                xidElement.setAttribute("globalTransactionID", Utils.getHexadecimal(resp.m_xid[i].getGlobalTransactionId()));
                xidElement.setAttribute("branchQualifier", Utils.getHexadecimal(resp.m_xid[i].getBranchQualifier()));
            }
        }
        return xaResponseEl;
    }

    final protected void EncodeMyself(Element el) throws ResourceAdapterInternalException {
        super.EncodeMyself(el);
        Document doc = el.getOwnerDocument();
        Element putMessagesElement = doc.createElement(iName);
        el.appendChild(putMessagesElement);
        for (int i = 0; i < m_input.size(); i++) {
            CoreGWInboundResponse resp = (CoreGWInboundResponse) m_input.elementAt(i);
            // A null response type marks success; any non-null type routes the entry to the
            // exception branch.
            if (resp.m_responseType == null) {
                Element responseEl = doc.createElement(responseName);
                putMessagesElement.appendChild(responseEl);
                copyAttributes(resp, responseEl, doc);
                if (resp.m_responseEl != null) {
                    Element responseCopy;
                    try {
                        // Deep import copies the whole response subtree into this document; any
                        // failure is rethrown with only its message kept.
                        responseCopy = (Element) doc.importNode(resp.m_responseEl, true);
                    } catch (Exception e) {
                        throw new ResourceAdapterInternalException(e.getMessage());
                    }
                    responseEl.appendChild(responseCopy);
                } else if (resp.m_xaReturnCode != null)
                    responseEl.appendChild(buildXaResponse(doc, resp));

            } else {
                // An entry that has neither a response element nor an XA return code ends up as a
                // serviceResponse holding only the copied attributes.
                putMessagesElement.appendChild(buildException(doc, resp));
            }
        }
    }

    /**
     * Never attaches the built elements to the tree; each one is handed to the converter in output
     * order, and null is returned instead of an element.
     */
    protected Element BinaryEncodeMyself(Element outputEl, AcpXmlsOutputConverter outputConverter) throws Exception {
        super.EncodeMyself(outputEl);
        Document doc = outputEl.getOwnerDocument();
        Element putMessagesElement = doc.createElement(iName);

        // The outer element and then the putMessages wrapper are written before any entry,
        // matching the nesting the DOM path builds with appendChild.
        outputConverter.writeElement(outputEl, (Element)null);
        outputConverter.writeElement(putMessagesElement, (Element)null);

        for (int i = 0; i < m_input.size(); i++) {
            CoreGWInboundResponse resp = (CoreGWInboundResponse) m_input.elementAt(i);
            if (resp.m_responseType == null) {
                Element responseEl = doc.createElement(responseName);
                copyAttributes(resp, responseEl, doc);
                if (resp.m_responseEl != null) {
                    outputConverter.writeElement(responseEl, resp.m_responseEl);
                } else if (resp.m_xaReturnCode != null)
                    outputConverter.writeElement(responseEl, buildXaResponse(doc, resp));
                else
                    outputConverter.writeElement(responseEl);
            } else {
                outputConverter.writeElement(buildException(doc, resp));
            }
        }
        // These two zero bytes follow the last entry and are written even when m_input is empty.
        outputConverter.writeByte(0);
        outputConverter.writeByte(0);
        return null;
    }
}
