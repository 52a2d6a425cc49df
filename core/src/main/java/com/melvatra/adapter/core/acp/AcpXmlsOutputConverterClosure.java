/*
 * Declares an empty package-private class with no fields, constructors beyond the default, or
 * methods.
 */
package com.melvatra.adapter.core.acp;

class AcpXmlsOutputConverterClosure {
}
