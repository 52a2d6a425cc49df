package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.ErrorMessage;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.resource.ResourceException;

/**
 * Name filters of the metadata calls (machineMap, wsil): a regular expression
 * that must match the whole value.
 */
public class CorePattern {

	static boolean matches(String pattern, String value) throws ResourceException {
		try {
			// The whole value must match: pattern "ab" does not match value "abc". A bad pattern
			// becomes ResourceException JCA0172E.
			return Pattern.matches(pattern, value);
		} catch (PatternSyntaxException e) {
			throw new ResourceException(ErrorMessage.getErrorMessage("JCA0172E", pattern, e.getDescription()));
		}
	}
}
