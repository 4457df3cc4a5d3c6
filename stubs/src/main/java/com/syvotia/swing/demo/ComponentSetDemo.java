/*
 * Stand-in for com.syvotia.swing.demo.ComponentSetDemo of the JComponentPack library, which can't be had here:
 * its main logs that it started and opens a plain window titled with its name.
 */
package com.syvotia.swing.demo;

import java.util.logging.Logger;

import javax.swing.JFrame;

public class ComponentSetDemo {

    public static void main(String[] args) {
        Logger.getLogger(ComponentSetDemo.class.getName()).info("ComponentSetDemo started");
        JFrame frame = new JFrame("ComponentSetDemo");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setSize(400, 300);
        frame.setVisible(true);
    }
}
