/*
 * Process-wide publish–subscribe hub: handlers register for a notification type, and fireEvent or
 * fireEventFailure later calls the matching method on each handler registered for that type. One
 * lazily created instance holds a map from the type's string name to its handler list. Every
 * method that reads or changes the map is synchronized on that instance.
 */
package com.prilaria.android.mcc;

import java.util.ArrayList;
import java.util.HashMap;

public class MCCNotificationDispatch {


	public static interface MCCNotificationDispatchHandler {
		public void handleNotification(MCCNotificationType notificationType);
		public void handleNotificationFailure(MCCNotificationType notificationType);
	}

	public static enum MCCNotificationType {
		MCCNotificationTypeUser,
		MCCNotificationTypeJournal;

		/**
		 * Returns the constant's own name, which serves as the map key for its handlers.
		 */
		public String getStringValue() {
			String returnValue = null;
			switch (this) {
				case MCCNotificationTypeUser:
					returnValue = "MCCNotificationTypeUser";
					break;
				case MCCNotificationTypeJournal:
					returnValue = "MCCNotificationTypeJournal";
					break;
				default:
					break;
			}

			return returnValue;
		}
	}

    private static MCCNotificationDispatch s_instance = null;


	private HashMap<String, ArrayList<MCCNotificationDispatchHandler> > m_handlers;

	private MCCNotificationDispatch() {
		m_handlers = new HashMap<String, ArrayList<MCCNotificationDispatchHandler> >();
	}

    /**
     * Synchronized so two threads calling for the first time together still share one instance.
     */
    public static synchronized MCCNotificationDispatch getInstance(){
       	if(s_instance  == null){
       			s_instance = new MCCNotificationDispatch();
       	}
		return s_instance;
    }


	/**
	 * Adds a handler at most once per type, since a handler already in the list, judged by equals,
	 * is skipped. A new list is put into the map only when the handler is actually added.
	 */
	public synchronized void register(MCCNotificationDispatchHandler handler, MCCNotificationType notificationType) {
		ArrayList<MCCNotificationDispatchHandler> handlerList = null;
		if(!m_handlers.containsKey(notificationType.getStringValue())) {
			handlerList = new ArrayList<MCCNotificationDispatchHandler>();
		}
		else {
			handlerList = m_handlers.get(notificationType.getStringValue());
		}

		if(!handlerList.contains(handler)){
			handlerList.add(handler);

			m_handlers.put(notificationType.getStringValue(), handlerList);
		}
	}

	/**
	 * Does nothing for a type with no list; an emptied list stays in the map, so later fires just
	 * loop over nothing.
	 */
	public synchronized void unRegister(MCCNotificationDispatchHandler handler, MCCNotificationType notificationType) {
		if(m_handlers.containsKey(notificationType.getStringValue())) {
			m_handlers.get(notificationType.getStringValue()).remove(handler);
		}
	}

	/**
	 * Handlers run on the calling thread while holding this object's lock. The loop runs over a
	 * copy of the list, so a handler may register or unRegister itself during dispatch.
	 */
	public synchronized void fireEvent(MCCNotificationType notificationType) {
		if(m_handlers.containsKey(notificationType.getStringValue())) {
			ArrayList<MCCNotificationDispatchHandler> handlerList = new ArrayList<MCCNotificationDispatchHandler>(m_handlers.get(notificationType.getStringValue()));
			for(MCCNotificationDispatchHandler currHandler : handlerList) {
				currHandler.handleNotification(notificationType);
			}
		}
	}

	/**
	 * Works like fireEvent but calls handleNotificationFailure on each handler.
	 */
	public synchronized void fireEventFailure(MCCNotificationType notificationType) {
		if(m_handlers.containsKey(notificationType.getStringValue())) {
			ArrayList<MCCNotificationDispatchHandler> handlerList = new ArrayList<MCCNotificationDispatchHandler>(m_handlers.get(notificationType.getStringValue()));
			for(MCCNotificationDispatchHandler currHandler : handlerList) {
				currHandler.handleNotificationFailure(notificationType);
			}
		}
	}
}
