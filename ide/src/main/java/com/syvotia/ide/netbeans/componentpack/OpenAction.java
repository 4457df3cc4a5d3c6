/*
 * Opens the shared MainTopComponent window, then makes it the active window when the action fires.
 */
package com.syvotia.ide.netbeans.componentpack;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class OpenAction implements ActionListener {


    @Override
    public void actionPerformed(ActionEvent e) {

        MainTopComponent.findInstance().open();
        MainTopComponent.findInstance().requestActive();
    }
}
