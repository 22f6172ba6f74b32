/*
 * Mutable holder for two ints, with public fields and no behavior.
 */
package quameNia;

public final class IntPair
{
    public int firstValue;
    public int secondValue;
}
