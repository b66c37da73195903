/*
 * Reuses the positive listener's onClick; only the position handed to the superclass differs.
 */
package app.grapple;

/**
 * Reports the second alert button, position 1 in the label list, to the alert's callback.
 */
final class NegativeButtonListener extends PositiveButtonListener {

  NegativeButtonListener(GrappleBridge host, String callback) {
     super(callback, 1);
  }
}
