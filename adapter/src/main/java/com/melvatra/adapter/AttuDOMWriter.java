/*
 * DOM-to-XML writer that only forwards an optional encoding and the normalize flag to the core
 * writer.
 */
package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreDOMWriter;

public class AttuDOMWriter extends CoreDOMWriter {

	public AttuDOMWriter(String encoding, boolean shouldNormalize) {
		super(encoding, shouldNormalize);
	}
	public AttuDOMWriter(boolean shouldNormalize) {
		super(shouldNormalize);
	}

}
