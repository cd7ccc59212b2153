package dac.screens.yield;

/**
 * A value cell that the on-screen keypad edits: the keypad hands its target back to the listener
 * with the typed number, and the screen tells the targets apart by identity.
 */
public interface IXCField {
}
