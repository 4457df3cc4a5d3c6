/*
 * Stand-in for com.syvotia.swing.JDataGridBean of the JComponentPack library, which can't be had here:
 * its main logs that it started and opens a plain window titled with its name.
 */
package com.syvotia.swing;

import java.util.logging.Logger;

import javax.swing.JFrame;

public class JDataGridBean {

    public static void main(String[] args) {
        Logger.getLogger(JDataGridBean.class.getName()).info("JDataGridBean started");
        JFrame frame = new JFrame("JDataGridBean");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setSize(400, 300);
        frame.setVisible(true);
    }
}
