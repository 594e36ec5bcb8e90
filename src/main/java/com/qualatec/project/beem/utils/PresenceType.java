/*
 * Converts both ways between Smack presence types and modes and the app's int codes, so presences
 * can travel through parcels and settings as ints. The type codes and status codes reuse the same
 * values: 100 is AVAILABLE as a type but STATUS_OFFLINE as a status. Each int must therefore be
 * read with the methods of its own set.
 */
package com.qualatec.project.beem.utils;

import org.jivesoftware.smack.packet.Presence;

/**
 * Int codes for Smack's presence types and the status codes of contacts: 100 is a contact with no
 * presence, 200 an unavailable one, the others are online modes.
 */
public final class PresenceType {

	public static final int AVAILABLE = 100;
	public static final int UNAVAILABLE = 200;
	public static final int SUBSCRIBE = 300;
	public static final int SUBSCRIBED = 400;
	public static final int UNSUBSCRIBE = 500;
	public static final int UNSUBSCRIBED = 600;
	public static final int ERROR = 701;

	public static final int STATUS_OFFLINE = 100;
	public static final int STATUS_UNAVAILABLE = 200;
	public static final int STATUS_AVAILABLE = 300;
	public static final int STATUS_CHAT = 400;
	public static final int STATUS_AWAY = 500;
	public static final int STATUS_XA = 600;
	public static final int STATUS_DND = 700;

	private PresenceType() {
	}

	public static int getPresenceType(Presence presence) {
		switch (presence.getType()) {
			case available:
				return AVAILABLE;
			case unavailable:
				return UNAVAILABLE;
			case subscribe:
				return SUBSCRIBE;
			case subscribed:
				return SUBSCRIBED;
			case unsubscribe:
				return UNSUBSCRIBE;
			case unsubscribed:
				return UNSUBSCRIBED;
			default:
				// Smack's error type, and any type not listed above, becomes ERROR.
				return ERROR;
		}
	}

	public static Presence.Type getPresenceTypeFrom(int type) {
		switch (type) {
			case AVAILABLE:
				return Presence.Type.available;
			case UNAVAILABLE:
				return Presence.Type.unavailable;
			case SUBSCRIBE:
				return Presence.Type.subscribe;
			case SUBSCRIBED:
				return Presence.Type.subscribed;
			case UNSUBSCRIBE:
				return Presence.Type.unsubscribe;
			case UNSUBSCRIBED:
				return Presence.Type.unsubscribed;
			default:
				// Any code not listed, ERROR included, maps back to Presence.Type.error.
				return Presence.Type.error;
		}
	}

	/**
	 * The status code of a presence (STATUS_*).
	 */
	public static int getStatusFromPresence(Presence presence) {
		// The checks run in order: null gives OFFLINE, then any type other than available gives
		// UNAVAILABLE, even subscribe or error, then a missing mode gives AVAILABLE. For example,
		// an available presence with mode away gives 500.
		if (presence == null) {
			return STATUS_OFFLINE;
		}
		if (presence.getType() != Presence.Type.available) {
			return STATUS_UNAVAILABLE;
		}
		Presence.Mode mode = presence.getMode();
		if (mode == null) {
			return STATUS_AVAILABLE;
		}
		switch (mode) {
			case chat:
				return STATUS_CHAT;
			case away:
				return STATUS_AWAY;
			case xa:
				return STATUS_XA;
			case dnd:
				return STATUS_DND;
			// Mode "available" lands here as well, giving STATUS_AVAILABLE.
			default:
				return STATUS_AVAILABLE;
		}
	}

	/**
	 * The presence mode of an online status code.
	 */
	public static Presence.Mode getPresenceModeFrom(int status) {
		switch (status) {
			case STATUS_CHAT:
				return Presence.Mode.chat;
			case STATUS_AWAY:
				return Presence.Mode.away;
			case STATUS_XA:
				return Presence.Mode.xa;
			case STATUS_DND:
				return Presence.Mode.dnd;
			// STATUS_AVAILABLE, STATUS_OFFLINE and STATUS_UNAVAILABLE all carry mode "available".
			// changeStatus pairs STATUS_UNAVAILABLE with an unavailable type.
			default:
				return Presence.Mode.available;
		}
	}
}
