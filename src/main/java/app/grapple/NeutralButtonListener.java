/*
 * Same reporting as the positive listener, with the position set to 2 through the superclass
 * constructor.
 */
package app.grapple;

/**
 * Reports the third alert button, position 2 in the label list, to the alert's callback.
 */
final class NeutralButtonListener extends PositiveButtonListener {

  NeutralButtonListener(GrappleBridge host, String callback) {
     super(callback, 2);
  }
}
