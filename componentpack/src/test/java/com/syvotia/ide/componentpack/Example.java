package com.syvotia.ide.componentpack;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The example: shows the componentpack-all.jar panel in a window.
 * Run it with: mvn -pl componentpack exec:java
 */
public class Example {

    public static void main(String[] args) {
        // The window is built and shown on the event dispatch thread. Closing it disposes the
        // window rather than exiting the JVM.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                JFrame frame = new JFrame("JComponentPack");
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.add(new MainPanel());
                frame.pack();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }
}
