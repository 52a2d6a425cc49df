/*
 * Holds the result of a gateway inbound request together with its request element, and its public
 * fields are read directly. Its three constructors fill in one of three shapes: an XA outcome
 * (return code and Xid array), a successful response element, or an error with text, type label
 * and throwable. Fields that a shape does not use stay null.
 */
package com.melvatra.adapter.core;

import javax.transaction.xa.Xid;

import org.w3c.dom.Element;

public class CoreGWInboundResponse
{
   
    public Element m_requestEl;
    public Element m_responseEl = null;
    public String m_responseText = null;
    public String m_responseType = null;
    public Throwable m_responseThrowable = null;
    public String m_xaReturnCode = null;
    public Xid [] m_xid = null;
    
    /**
     * Error codes are 1, 2, 3, 4 and 6; the error constructor turns each into the matching text
     * label.
     */
    public static final int errorTypeUnavaliable        = 1;
    private static final String errorTypeUnavaliableText =  new String("unavailable");
    public static final int errorTypeBadInput           = 2;
    private static final String errorTypeBadInputText    =  new String("badInput");
    public static final int errorTypeApplicationError   = 3;
    private static final String errorTypeApplicationErrorText   =  new String("applicationError");
    public static final int errorTypeGeneralError       = 4;
    private static final String errorTypeGeneralErrorText   =  new String("generalError");
    public static final int errorTypeNoServices         = 6;
    private static final String errorTypeNoServicesText   =  new String("noServices");

    /**
     * XA shape: the response element, text, type and throwable all stay null.
     */
    public CoreGWInboundResponse(Element requestEl, String xaReturnCode , Xid [] xid )
    {
        m_requestEl = requestEl;
        m_xaReturnCode= xaReturnCode;
        m_xid = xid;
    }
    public CoreGWInboundResponse(Element requestEl, Element responseEl)
    {
        m_requestEl = requestEl;
        m_responseEl = responseEl;
    }
    
   public CoreGWInboundResponse(Element requestEl, String responseString, int errorType, Throwable errorThrowable)
   {
       m_requestEl = requestEl;
       m_responseText = responseString;
       m_responseThrowable = errorThrowable;
       // Any code not listed, e.g. 5 or 0, falls through to the "generalError" label, the same as
       // code 4.
       switch ( errorType) {
           case errorTypeUnavaliable:
                m_responseType = errorTypeUnavaliableText;
                break;
            case errorTypeBadInput:
                m_responseType = errorTypeBadInputText;
                break;
            case errorTypeApplicationError:
                m_responseType = errorTypeApplicationErrorText;
                break;
            case errorTypeNoServices:
               m_responseType = errorTypeNoServicesText;
               break;
            case errorTypeGeneralError:
            default:
                m_responseType = errorTypeGeneralErrorText;
                break;
        }
   }

}
