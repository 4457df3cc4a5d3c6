package com.syvotia.logo;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Puts a product panel under the product logo. The logo and the favicon are
 * blank placeholder art.
 */
public final class PanelFactory {

	/**
	 * Holds static methods only and is never instantiated.
	 */
	private PanelFactory() {
	}

	/**
	 * wrap the component in a panel, under the product logo
	 *
	 * @param component the product panel
	 * @param showLogo show the logo above the component
	 * @param scrollable put the component in a scroll pane
	 * @return the panel holding the component
	 */
	public static JComponent wrap(JComponent component, boolean showLogo, boolean scrollable) {
		JPanel panel = new JPanel(new BorderLayout());
		if (showLogo) {
			// The logo is looked up next to this class, in the com/syvotia/logo package.
			panel.add(new JLabel(new ImageIcon(PanelFactory.class.getResource("logo.png"))), BorderLayout.NORTH);
		}
		// With scrollable set, the panel holds the scroll pane rather than the component itself.
		panel.add(scrollable ? new JScrollPane(component) : component, BorderLayout.CENTER);
		return panel;
	}

	public static ImageIcon getFavicon() {
		return new ImageIcon(PanelFactory.class.getResource("favicon.png"));
	}
}
