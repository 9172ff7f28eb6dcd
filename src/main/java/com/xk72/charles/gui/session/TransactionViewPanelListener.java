/*
 * Listens for a property change whose new value is an Integer index and selects that index in the
 * frame's transaction view panel.
 */
package com.xk72.charles.gui.session;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class TransactionViewPanelListener implements PropertyChangeListener {

  private SessionFrame frame;

  TransactionViewPanelListener(SessionFrame frame) {
    this.frame = frame;
  }

  @Override
  final public void propertyChange(PropertyChangeEvent evt) {
    int index = (Integer) evt.getNewValue();
    frame.transactionViewPanel.setSelectedIndex(index);
  }

}
