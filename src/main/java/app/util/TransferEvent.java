/*
 * Marks the start and the finish of a transfer.
 */
package app.util;

public enum	TransferEvent {
	Start,
	Finish
}
