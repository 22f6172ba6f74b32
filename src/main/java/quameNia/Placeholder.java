/*
 * Declares an empty final class: it has no fields or methods, and cannot be subclassed.
 */
package quameNia;

public final class Placeholder {
}
