/*
 * Stand-in for the JSR 75 PIM type javax.microedition.pim.ContactList, which no registry serves.
 * ContactStore only declares a field of this type; nothing calls a member of it.
 */
package javax.microedition.pim;

public interface ContactList {
}
