/*
 * Bridges Amazon Device Messaging callbacks into the shared push handling. A new registration ID
 * goes to PushMessagesHandler.register, and each incoming message intent goes to
 * PushMessagesHandler.processMessage. Unregistration and registration errors are only logged.
 */
package com.lantatra.amazon;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.jesusla.ane.Extension;
import com.lantatra.mobile.PushMessagesHandler;

public class ADMMessageHandler extends ADMMessageHandlerBase{

	/**
	 * Receiver hands ADM broadcasts to this handler class by passing the class to the base
	 * receiver constructor.
	 */
	public static class Receiver extends ADMMessageReceiver{
        public Receiver() {
            super(ADMMessageHandler.class);
        }

	}

	public ADMMessageHandler() {
		// Class.toString yields a name with a "class " prefix, here "class
		// com.lantatra.amazon.ADMMessageHandler".
		this(ADMMessageHandler.class.toString());
	}

	public ADMMessageHandler(String className) {
		super(className);
	}

	@Override
	protected void onRegistered(String newRegistrationId) {
		Extension.debug("ADMMessageHandler %s", newRegistrationId);
		PushMessagesHandler.register(this, newRegistrationId);

	}

	@Override
	protected void onUnregistered(String registrationId) {
		Extension.debug("onUnregistered %s", registrationId);
	}

	@Override
	protected void onRegistrationError(String errorId) {
		Extension.warn("onRegistrationError %s", errorId);
	}

	@Override
    protected void onMessage(Intent intent) {
        Extension.debug("ADMMessageHandler.onMessage() %s", intent.getExtras());
        PushMessagesHandler.processMessage(this, intent);
	}

}
