/*
 * Timer task that, on each run, asks the PositionWatch's owner to check its timeouts.
 */
package app.grapple;

import java.util.TimerTask;

final class CheckTimeoutsTask extends TimerTask {

  private PositionWatch owner;

  CheckTimeoutsTask(PositionWatch owner) {
     super();

     this.owner = owner;
  }

  @Override
  public final void run() {
    owner.owner.checkTimeouts();
  }
}
