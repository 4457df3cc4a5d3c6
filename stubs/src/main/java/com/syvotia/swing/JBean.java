/*
 * Stand-in for com.syvotia.swing.JBean of the JComponentPack library, which can't be had here.
 * It shows (in a message box where there is a screen) and logs which action it was handed.
 * There is no license server: a license request and every license key entered are refused.
 */
package com.syvotia.swing;

import java.awt.GraphicsEnvironment;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class JBean {

    private static final String TITLE = "JComponentPack";

    public void invokeAction(String action) {
        boolean screen = !GraphicsEnvironment.isHeadless();
        String message;
        if ("__request_license".equals(action)) {
            message = "License request refused: there is no license server.";
        } else if ("__input_license".equals(action)) {
            if (screen) {
                JOptionPane.showInputDialog(null, "License key:", TITLE, JOptionPane.QUESTION_MESSAGE);
            }
            message = "License key refused: there is no license server.";
        } else {
            message = "JComponentPack action: " + action;
        }
        Logger.getLogger(JBean.class.getName()).info(action + ": " + message);
        if (screen) {
            JOptionPane.showMessageDialog(null, message, TITLE, JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
