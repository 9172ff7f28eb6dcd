/*
 * Runnable that shows a find hit in the frame's transaction view, doing nothing unless that panel
 * is the frame's current view.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.find.ModelNodeHit;

final class ShowHitRunnable implements Runnable {

  private ModelNodeHit hit;
  private SessionFrame frame;

  ShowHitRunnable(SessionFrame frame, ModelNodeHit hit) {
    this.frame = frame;
    this.hit = hit;
  }

  @Override
  final public void run() {
    if(frame.getCurrentViewPanel() == frame.transactionViewPanel) {
      frame.transactionViewPanel.showHit(hit);
    }
  }

}
