/*
 * Resource exception that carries the parts of an error reported through the protocol: a name, an
 * originator, a text and indexed extra info strings.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.ResourceException;

public class AcpProtocolException extends ResourceException {

    private static final long notInUseSerialVersionUID = -2469541290773109968L;

    static final String redirectExceptionName = "server.redirect";

    String m_name;
    String m_originator;
    String m_text;
    String[] m_rgInfos;

    public AcpProtocolException(String name, String originator, String text, String[] rgInfos, String message) {
        super(message);
        m_name = name;
        m_originator = originator;
        m_text = text;
        m_rgInfos = rgInfos;
    }

    public String getName() {
        return m_name;
    }

    public String getOriginator() {
        return m_originator;
    }

    public String getText() {
        return m_text;
    }

    /**
     * An out-of-range index gives null instead of an exception.
     */
    public String getInfo(int i) {
        if ((i >= 0) && (i < m_rgInfos.length))
            return m_rgInfos[i];
        else
            return null;
    }

    public boolean isRedirectException() {
        // True only when the name equals server.redirect exactly, with case significant.
        return m_name.equals(redirectExceptionName);
    }

}
