/*
 * Keeps an event element with the event name it was requested under and the operation mode, all as
 * passed to the constructor; the element is not copied.
 */
package com.melvatra.adapter.core.event;

import org.w3c.dom.Element;

/**
 * One event of a getEvents answer.
 */
public class EventInfo {

	private Element m_event;
	private String m_eventRequested;
	private String m_operationMode;

	public EventInfo(Element event, String eventRequested, String operationMode) {
		m_event = event;
		m_eventRequested = eventRequested;
		m_operationMode = operationMode;
	}

	public Element getEvent() {
		return m_event;
	}

	public String getEventRequested() {
		return m_eventRequested;
	}

	public String getOperationMode() {
		return m_operationMode;
	}
}
