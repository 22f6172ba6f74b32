/*
 * Keeps a PIM contact list reference that clearContacts drops by setting it to null.
 */
package quameNia;

import javax.microedition.pim.ContactList;

public final class ContactStore {
	
	private ContactList contacts;
	
	public final void clearContacts() {
		this.contacts = null;
	}
}
