/*
 * Lets the user pick a product home directory, finds componentpack.jar anywhere beneath it,
 * remembers the home in user preferences and then drives the library from buttons.
 * setComponentPackHome is the only place that sets componentPackHome and turns the status label
 * green. Every other action reads that home, or the class loader built from its
 * lib/componentpack.jar, or one supplied through setLibraryClassLoader. Actions either call
 * JBean.invokeAction in the library by reflection, start a bean or demo as a separate java process
 * with the home as working directory, or call a demo's main in this JVM. Hyperlinks and the
 * download label open pages in the system browser, and all texts and page locations come from one
 * resource bundle.
 */
package com.syvotia.ide.componentpack;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.openide.util.NbBundle;

/**
 * The product main panel.
 */
public final class MainPanel extends JPanel
{
    /**
     * Jar name that findLibraryFile searches for at any depth and that getLibraryFile expects
     * directly under lib; the command templates below spell the same name out again.
     */
    private final static String LIBRARY_NAME = "componentpack.jar";
    /**
     * Parent directory of the lib folder that holds the jar, or null until a valid home is chosen;
     * isRunCMD, runCMD and doFeedback branch on whether it is set.
     */
    private File componentPackHome;
    /**
     * Preferences key for the home path, read from this package's node and, failing that, from the
     * legacy node.
     */
    private final static String JCOMPONENTPACKHOME = "JComponentPackHome";

    //the action handler.
    private ActionHandler actionHandler;
    //the library class loader which found out the plugin jar file.
    private ClassLoader libraryClassLoader;

    //request a license action
    //used to share action mapping key with JBean
    private final static String REQUEST_LICENSE_ACTION = "__request_license";
    //input a license action
    //used to share action mapping key with JBean
    private final static String INPUT_LICENSE_ACTION = "__input_license";
    //generate code action
    //used to share action mapping key with JBean
    private final static String GENERATE_CODE_ACTION = "__generate_code";

    /** Creates new form MainPanel */
    public MainPanel()
    {
        // Must run first: the lines below touch jButton10, jEditorPane1, jLabel2 and jTextField1,
        // which are all created there.
        initComponents();

        // The button stays registered with the form listener, so making it visible again brings
        // back its addComponentPalette handler.
        jButton10.setVisible( false );
        /**
         * Get the product home from user preferences.
         */

        Preferences prefs = Preferences.userNodeForPackage( MainPanel.class );
        // A null default tells "never stored" apart from a stored path.
        String value = prefs.get( JCOMPONENTPACKHOME, null );

        // The legacy node is consulted only when the current node has no entry.
        if( value == null )
        {
            //fall back to the old preferences node
            String oldName = "com/syvotia/ide/netbeans";
            // The legacy node is absolute from the user root, not derived from a class.
            prefs = Preferences.userRoot().node( oldName );
            value = prefs.get( JCOMPONENTPACKHOME, null );
        }

        if( value != null )
        {
            // A path read from the legacy node is not copied into the current node, because the
            // restore below passes storePath false.
            File f = new File( value );

            //if saved library path is not invalid,
            //restore jlabel2 value
            if( f.exists() )
            {
                // Only a missing path is skipped. An existing directory that no longer contains
                // the jar, or a plain file, reaches findLibraryFile, gets null back and shows the
                // InvalidProductHome dialog while the panel is still being built.
                setComponentPackHome( f, false );
            }
        }

        //load the ide info panel
        String resourcePage = getString( "MainPanel.jEditorPane1.pageUrl" );
        // The bundle value is resolved against this class's package unless it starts with a slash;
        // a missing resource leaves the info pane empty.
        URL page = getClass().getResource( resourcePage );

        if( page != null )
        {
            try
            {
                // Loads the page synchronously into the pane; links in it are routed through the
                // form listener to doHyperlinkUpdate.
                jEditorPane1.setPage( page );
            }
            catch( IOException ex )
            {
                //show exception message
                log( ex );
            }
        }
    }

    /**
     * Get the action handler.
     * @return ActionHandler
     */
    public ActionHandler getActionHandler()
    {
        // The handler is consulted only by the add-library and add-palette buttons, which do
        // nothing while it is null.
        return actionHandler;
    }

    /**
     * Set the action handler.
     * @param actionHandler ActionHandler
     */
    public void setActionHandler( ActionHandler actionHandler )
    {
        this.actionHandler = actionHandler;
    }

    /**
     * Resolves the usage page from the bundle key the same way the info page is resolved, then
     * opens it in its own window.
     */
    private void doUsage()
    {
        String resourcePage = getString( "usagePath" );
        URL page = getClass().getResource( resourcePage );
        showUsage( page );
    }

    private void showUsage( final URL page )
    {
        // Opens a separate, non-modal top-level window titled from the bundle; each call creates a
        // new window.
        final JFrame f = new JFrame( getString( "usageText" ) );
        final JEditorPane ep = new JEditorPane();
        ep.setEditable( false );
        // Links in the usage window share the main pane's handling: a hand cursor on hover and the
        // system browser on click.
        ep.addHyperlinkListener( new HyperlinkListener()
                {
                    public void hyperlinkUpdate( HyperlinkEvent e )
                    {
                        doHyperlinkUpdate( e );
                    }
                }
        );

        f.setLayout( new BorderLayout() );
        f.add( new JScrollPane( ep ), BorderLayout.CENTER );
        f.pack();
        // Setting the size after pack replaces the packed size with a fixed 500 by 600 window.
        f.setSize( 500, 600 );

        //center it
        f.setLocationRelativeTo( this );

        f.setVisible( true );

        // Loading is deferred until after the frame is shown, so the window appears before the
        // page is fetched; a load failure is only logged and leaves the pane blank.
        SwingUtilities.invokeLater( new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            ep.setPage( page );
                        }
                        catch( IOException ex )
                        {
                            //show exception message
                            log( ex );
                        }
                    }
                }
        );
    }

    /**
     * Reads the download address from the bundle key DownloadPage; a malformed URI is logged and
     * no browser opens.
     */
    private void downloadProduct()
    {
        try
        {
            //get the download page
            URI uri = new URI( getString( "DownloadPage" ) );
            launch( uri );
        }
        catch( URISyntaxException ex )
        {
            log( ex );
        }
    }

    private void generateCode()
    {
        // The three action constants are keys that the library's JBean.invokeAction understands,
        // so their string values must match on both sides.
        invokeAction( GENERATE_CODE_ACTION );
    }

    private void inputLicense()
    {
        invokeAction( INPUT_LICENSE_ACTION );
    }

    private void requestLicense()
    {
        invokeAction( REQUEST_LICENSE_ACTION );
    }

    /**
     * Null until setComponentPackHome has accepted a directory; it is passed out to the action
     * handler indirectly through this panel.
     */
    public File getComponentPackHome()
    {
        return componentPackHome;
    }

    /**
     * Returns home/lib/componentpack.jar only if that exact file exists. For example, with the
     * home /opt/pack it checks /opt/pack/lib/componentpack.jar, and it returns null when the home
     * is unset or the jar sits elsewhere.
     */
    private File getLibraryFile()
    {
        if( componentPackHome != null )
        {
            File libDir = new File( componentPackHome, "lib" );
            File libraryFile = new File( libDir, LIBRARY_NAME );
            if( libraryFile.exists() )
            {
                return libraryFile;
            }
            return null;
        }
        else
        {
            return null;
        }
    }

    /**
     * Prefers the jar under the home and falls back to the loader given to setLibraryClassLoader.
     * It returns null when neither exists, which callers treat as "not configured".
     */
    private ClassLoader getLibraryClassLoader()
    {
        File libraryFile = getLibraryFile();
        if( libraryFile != null )
        {
            URL libraryUrl = null;
            try
            {
                // toURI before toURL escapes characters such as spaces, so the class loader can
                // open the path.
                libraryUrl = libraryFile.toURI().toURL();
            }
            catch( MalformedURLException ex )
            {
                log( ex );
            }

            if( libraryUrl != null )
            {
                URL[] urls = new URL[]
                                 {
                                     libraryUrl
                                 };
                // A fresh URLClassLoader, whose parent is the system class loader, is built on
                // every call. Classes loaded by isVersion, invokeAction and runSameProcess
                // therefore come from separate loaders and share no static state.
                return new URLClassLoader( urls );
            }
        }
        if( libraryClassLoader != null )
        {
            return libraryClassLoader;
        }
        return null;
    }

    /**
     * Used only while no jar is found under the home, because getLibraryClassLoader checks the
     * home first.
     */
    public void setLibraryClassLoader( ClassLoader cl )
    {
        this.libraryClassLoader = cl;
    }

    /**
     * Loads JBean from the library loader, creates an instance and calls its invokeAction(String)
     * with the key. Any failure, including a missing class or method or an exception thrown inside
     * the library call, is logged rather than shown; with no loader at all, the configure message
     * appears instead.
     */
    private void invokeAction( String action )
    {
        ClassLoader cl = getLibraryClassLoader();
        if( cl != null )
        {
            try
            {
                //call JBean.invokeAction through reflection
                Class c = cl.loadClass( "com.syvotia.swing.JBean" );
                // Requires JBean to have an accessible no-argument constructor; otherwise an
                // exception is thrown and logged below.
                Object o = c.newInstance();
                Method invokeAction = c.getMethod( "invokeAction",
                                                   new Class[]
                                                       {
                                                           String.class
                                                       } );
                // An exception thrown inside the library method arrives wrapped in
                // InvocationTargetException and ends up in the catch below.
                invokeAction.invoke( o, new Object[]
                                         {
                                             action
                                         } );
            }
            catch( Exception ex )
            {
                log( ex );
            }
        }
        else
        {
            showConfigureComponentPackMessage();
        }
    }

    /**
     * Variant used by the directory chooser, which persists the chosen home.
     */
    private void setComponentPackHome( File f )
    {
        setComponentPackHome( f, true );
    }

    /**
     * On failure it shows a dialog and returns before touching any state, so the previous home,
     * label colour and text field stay as they were.
     */
    private void setComponentPackHome( File f, boolean storePath )
    {
        File libraryFile = findLibraryFile( f );
        if( libraryFile == null )
        {
            JOptionPane.showMessageDialog( this, getString( "InvalidProductHome" ) );
            return;
        }
        // The home is the jar's grandparent, whichever directory the user picked. Picking /opt or
        // /opt/pack with the jar at /opt/pack/lib/componentpack.jar both yield /opt/pack.
        File productHomeDir = libraryFile.getParentFile().getParentFile();
        //save the path name
        if( storePath )
        {
            // Writes only to this package's node, never to the legacy node.
            Preferences prefs = Preferences.userNodeForPackage( MainPanel.class );
            prefs.put( JCOMPONENTPACKHOME, productHomeDir.getPath() );
        }

        // Green marks a valid home, replacing the red set in initComponents; nothing in this class
        // sets it back to red.
        jLabel2.setForeground( Color.GREEN );
        jTextField1.setText( productHomeDir.getPath() );
        // Assigned last, so the UI and preferences are already updated when the run and action
        // methods see the new home.
        componentPackHome = productHomeDir;
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents()
    {//GEN-BEGIN:initComponents
        jPanel1 = new JPanel();
        jLabel2 = new JLabel();
        jTextField1 = new JTextField();
        jButton1 = new JButton();
        jLabel3 = new JLabel();
        jButton2 = new JButton();
        jButton3 = new JButton();
        jButton4 = new JButton();
        jLabel4 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jEditorPane1 = new JEditorPane();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        jButton5 = new JButton();
        jButton7 = new JButton();
        jButton8 = new JButton();
        jLabel7 = new JLabel();
        jLabel9 = new JLabel();
        jButton9 = new JButton();
        jButton10 = new JButton();
        jButton11 = new JButton();
        jButton6 = new JButton();

        // One listener instance serves every button, the download label and the info pane, and
        // dispatches by event source.
        FormListener formListener = new FormListener();

        jPanel1.setOpaque( false );

        // Red until a valid home is accepted by setComponentPackHome.
        jLabel2.setForeground( new Color( 255, 0, 51 ) );
        org.openide.awt.Mnemonics.setLocalizedText( jLabel2, NbBundle.getMessage( MainPanel.class, "MainPanel.jLabel2.text" ) ); // NOI18N

        // Read-only; its text changes only through setComponentPackHome, so the chooser button is
        // the only way to edit the path.
        jTextField1.setEditable( false );

        org.openide.awt.Mnemonics.setLocalizedText( jButton1, NbBundle.getMessage( MainPanel.class, "MainPanel.jButton1.text" ) ); // NOI18N
        jButton1.addActionListener( formListener );

        org.openide.awt.Mnemonics.setLocalizedText( jLabel3, NbBundle.getMessage( MainPanel.class, "MainPanel.jLabel3.text" ) ); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText( jButton2, NbBundle.getMessage( MainPanel.class, "MainPanel.jButton2.text" ) ); // NOI18N
        jButton2.addActionListener( formListener );

        org.openide.awt.Mnemonics.setLocalizedText( jButton3, NbBundle.getMessage( MainPanel.class, "MainPanel.jButton3.text" ) ); // NOI18N
        jButton3.addActionListener( formListener );

        org.openide.awt.Mnemonics.setLocalizedText( jButton4, NbBundle.getMessage( MainPanel.class, "MainPanel.jButton4.text" ) ); // NOI18N
        jButton4.addActionListener( formListener );

        org.openide.awt.Mnemonics.setLocalizedText( jLabel4, NbBundle.getMessage( MainPanel.class, "MainPanel.jLabel4.text" ) ); // NOI18N

        jEditorPane1.setContentType( NbBundle.getMessage( MainPanel.class, "MainPanel.jEditorPane1.contentType" ) ); // NOI18N
        jEditorPane1.setEditable( false );
        jEditorPane1.addHyperlinkListener( formListener );
        jScrollPane1.setViewportView( jEditorPane1 );

        org.openide.awt.Mnemonics.setLocalizedText( jLabel5, NbBundle.getMessage( MainPanel.class, "MainPanel.jLabel5.text" ) ); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText( jLabel6, NbBundle.getMessage( MainPanel.class, "MainPanel.jLabel6.text" ) ); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText( jButton5, NbBundle.getMessage( MainPanel.class, "MainPanel.jButton5.text" ) ); // NOI18N
        jButton5.addActionListener( formListener );

        org.openide.awt.Mnemonics.setLocalizedText( jButton7, NbBundle.getMessage( MainPanel.class, "MainPanel.jButton7.text" ) ); // NOI18N
        jButton7.addActionListener( formListener );

        org.openide.awt.Mnemonics.setLocalizedText( jButton8, NbBundle.getMessage( MainPanel.class, "MainPanel.jButton8.text" ) ); // NOI18N
        jButton8.addActionListener( formListener );

        jLabel7.setForeground( new Color( 0, 0, 255 ) );
        org.openide.awt.Mnemonics.setLocalizedText( jLabel7, NbBundle.getMessage( MainPanel.class, "MainPanel.jLabel7.text" ) ); // NOI18N
        // The label works as a link: clicks open the download page, and enter and exit switch the
        // cursor.
        jLabel7.addMouseListener( formListener );

        org.openide.awt.Mnemonics.setLocalizedText( jLabel9, NbBundle.getMessage( MainPanel.class, "MainPanel.jLabel9.text" ) ); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText( jButton9, NbBundle.getMessage( MainPanel.class, "MainPanel.jButton9.text" ) ); // NOI18N
        jButton9.addActionListener( formListener );

        org.openide.awt.Mnemonics.setLocalizedText( jButton10, NbBundle.getMessage( MainPanel.class, "MainPanel.jButton10.text" ) ); // NOI18N
        jButton10.addActionListener( formListener );

        jButton11.setIcon( new ImageIcon( getClass().getResource( "/com/syvotia/ide/componentpack/resources/Help16.gif" ) ) ); // NOI18N
        jButton11.setFocusPainted( false );
        // An 18 by 18 preferred size keeps the help button just around its 16-pixel icon.
        jButton11.setPreferredSize( new Dimension( 18, 18 ) );
        jButton11.addActionListener( formListener );

        org.openide.awt.Mnemonics.setLocalizedText( jButton6, NbBundle.getMessage( MainPanel.class, "MainPanel.jButton6.text" ) ); // NOI18N
        jButton6.addActionListener( formListener );

        // Inner layout: a header row with the help button, the home row, then three indented
        // button rows, each under its own caption, and the info pane at the bottom.
        GroupLayout jPanel1Layout = new GroupLayout( jPanel1 );
        jPanel1.setLayout( jPanel1Layout );
        // Rows are left-aligned in one parallel group; button rows and the info pane are indented
        // by a fixed 10-pixel gap, and the path field is fixed at 268 pixels wide.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup( GroupLayout.Alignment.LEADING )
            .addGroup( jPanel1Layout.createSequentialGroup()
                       .addContainerGap()
                       .addGroup( jPanel1Layout.createParallelGroup( GroupLayout.Alignment.LEADING )
                                  .addGroup( jPanel1Layout.createSequentialGroup()
                                             .addComponent( jLabel2 )
                                             .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                                             .addComponent( jTextField1, GroupLayout.PREFERRED_SIZE, 268, GroupLayout.PREFERRED_SIZE )
                                             .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                                             .addComponent( jButton1 )
                                             .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                                             .addComponent( jLabel7 ) )
                                  .addComponent( jLabel3 )
                                  .addGroup( jPanel1Layout.createSequentialGroup()
                                             .addGap( 10, 10, 10 )
                                             .addComponent( jButton2 )
                                             .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                                             .addComponent( jButton3 )
                                             .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                                             .addComponent( jButton4 )
                                             .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                                             .addComponent( jButton6 )
                                             .addContainerGap() )
                                  .addGroup( jPanel1Layout.createSequentialGroup()
                                             .addComponent( jLabel5 )
                                             .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED, 257, Short.MAX_VALUE )
                                             .addComponent( jButton11, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE )
                                             .addContainerGap() )
                                  .addGroup( jPanel1Layout.createSequentialGroup()
                                             .addGap( 10, 10, 10 )
                                             .addComponent( jButton5 )
                                             .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                                             .addComponent( jButton7 )
                                             .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                                             .addComponent( jButton8 )
                                             .addContainerGap() )
                                  .addComponent( jLabel6 )
                                  .addGroup( jPanel1Layout.createSequentialGroup()
                                             .addGap( 10, 10, 10 )
                                             .addComponent( jButton9 )
                                             .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                                             .addComponent( jButton10 ) )
                                  .addComponent( jLabel9 )
                                  .addGroup( jPanel1Layout.createSequentialGroup()
                                             .addGap( 10, 10, 10 )
                                             .addComponent( jScrollPane1, GroupLayout.PREFERRED_SIZE, 380, GroupLayout.PREFERRED_SIZE ) )
                                  .addComponent( jLabel4 ) ) )
        );
        // Top to bottom: caption with help button, home row, license row, run row, library row, a
        // 12-pixel gap, the info caption and a 124-pixel-high info pane; the trailing gap absorbs
        // extra height.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup( GroupLayout.Alignment.LEADING )
            .addGroup( jPanel1Layout.createSequentialGroup()
                       .addContainerGap()
                       .addGroup( jPanel1Layout.createParallelGroup( GroupLayout.Alignment.LEADING )
                                  .addComponent( jLabel5 )
                                  .addComponent( jButton11, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE ) )
                       .addGap( 8, 8, 8 )
                       .addGroup( jPanel1Layout.createParallelGroup( GroupLayout.Alignment.BASELINE )
                                  .addComponent( jLabel2 )
                                  .addComponent( jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE )
                                  .addComponent( jButton1 )
                                  .addComponent( jLabel7 ) )
                       .addPreferredGap( LayoutStyle.ComponentPlacement.UNRELATED )
                       .addComponent( jLabel3 )
                       .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                       .addGroup( jPanel1Layout.createParallelGroup( GroupLayout.Alignment.BASELINE )
                                  .addComponent( jButton2 )
                                  .addComponent( jButton3 )
                                  .addComponent( jButton4 )
                                  .addComponent( jButton6 ) )
                       .addPreferredGap( LayoutStyle.ComponentPlacement.UNRELATED )
                       .addComponent( jLabel6 )
                       .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                       .addGroup( jPanel1Layout.createParallelGroup( GroupLayout.Alignment.BASELINE )
                                  .addComponent( jButton5 )
                                  .addComponent( jButton7 )
                                  .addComponent( jButton8 ) )
                       .addPreferredGap( LayoutStyle.ComponentPlacement.UNRELATED )
                       .addComponent( jLabel9 )
                       .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                       .addGroup( jPanel1Layout.createParallelGroup( GroupLayout.Alignment.BASELINE )
                                  .addComponent( jButton9 )
                                  .addComponent( jButton10 ) )
                       .addGap( 12, 12, 12 )
                       .addComponent( jLabel4 )
                       .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                       .addComponent( jScrollPane1, GroupLayout.PREFERRED_SIZE, 124, GroupLayout.PREFERRED_SIZE )
                       .addContainerGap( GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ) )
        );

        // The outer layout stretches the inner panel over the whole MainPanel in both directions.
        GroupLayout layout = new GroupLayout( this );
        this.setLayout( layout );
        layout.setHorizontalGroup(
            layout.createParallelGroup( GroupLayout.Alignment.LEADING )
            .addComponent( jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
        );
        layout.setVerticalGroup(
            layout.createParallelGroup( GroupLayout.Alignment.LEADING )
            .addComponent( jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
        );
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButton1;
    /**
     * Adds the component palette; hidden by the constructor.
     */
    private JButton jButton10;
    /**
     * Help icon that opens the usage window.
     */
    private JButton jButton11;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    private JButton jButton5;
    private JButton jButton6;
    private JButton jButton7;
    private JButton jButton8;
    private JButton jButton9;
    /**
     * Shows the info page loaded in the constructor; its links open in the browser.
     */
    private JEditorPane jEditorPane1;
    /**
     * Home caption whose colour shows whether a valid home is set.
     */
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    /**
     * Link-style label that opens the download page.
     */
    private JLabel jLabel7;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    /**
     * Displays the accepted home path.
     */
    private JTextField jTextField1;
    // End of variables declaration//GEN-END:variables

    private class FormListener implements ActionListener, MouseListener, HyperlinkListener
    {
        FormListener()
        {
        }

        public void actionPerformed( ActionEvent evt )
        {
            if( evt.getSource() == jButton1 )
            {
                MainPanel.this.jButton1ActionPerformed( evt );
            }
            else if( evt.getSource() == jButton2 )
            {
                MainPanel.this.jButton2ActionPerformed( evt );
            }
            else if( evt.getSource() == jButton3 )
            {
                MainPanel.this.jButton3ActionPerformed( evt );
            }
            else if( evt.getSource() == jButton4 )
            {
                MainPanel.this.jButton4ActionPerformed( evt );
            }
            else if( evt.getSource() == jButton5 )
            {
                MainPanel.this.jButton5ActionPerformed( evt );
            }
            else if( evt.getSource() == jButton7 )
            {
                MainPanel.this.jButton7ActionPerformed( evt );
            }
            else if( evt.getSource() == jButton8 )
            {
                MainPanel.this.jButton8ActionPerformed( evt );
            }
            else if( evt.getSource() == jButton9 )
            {
                MainPanel.this.jButton9ActionPerformed( evt );
            }
            else if( evt.getSource() == jButton10 )
            {
                MainPanel.this.jButton10ActionPerformed( evt );
            }
            else if( evt.getSource() == jButton11 )
            {
                MainPanel.this.jButton11ActionPerformed( evt );
            }
            else if( evt.getSource() == jButton6 )
            {
                MainPanel.this.jButton6ActionPerformed( evt );
            }
        }

        /**
         * Only jLabel7 has this listener attached as a mouse listener, so the other sources never
         * reach these methods.
         */
        public void mouseClicked( MouseEvent evt )
        {
            if( evt.getSource() == jLabel7 )
            {
                MainPanel.this.jLabel7MouseClicked( evt );
            }
        }

        public void mouseEntered( MouseEvent evt )
        {
            if( evt.getSource() == jLabel7 )
            {
                MainPanel.this.jLabel7MouseEntered( evt );
            }
        }

        public void mouseExited( MouseEvent evt )
        {
            if( evt.getSource() == jLabel7 )
            {
                MainPanel.this.jLabel7MouseExited( evt );
            }
        }

        /**
         * Press and release are required by MouseListener but need no handling.
         */
        public void mousePressed( MouseEvent evt )
        {
        }

        public void mouseReleased( MouseEvent evt )
        {
        }

        /**
         * Handles only the main info pane; the usage window uses its own anonymous listener, which
         * calls doHyperlinkUpdate directly.
         */
        public void hyperlinkUpdate( HyperlinkEvent evt )
        {
            if( evt.getSource() == jEditorPane1 )
            {
                MainPanel.this.jEditorPane1HyperlinkUpdate( evt );
            }
        }
    }

    /**
     * Directory chooser for the product home. It opens in the parent of the current home so
     * neighbouring installs are visible; cancelling leaves everything unchanged.
     */
    private void jButton1ActionPerformed( ActionEvent evt )//GEN-FIRST:event_jButton1ActionPerformed
    {//GEN-HEADEREND:event_jButton1ActionPerformed
        JFileChooser jfc = null;
        if( componentPackHome != null )
        {
            jfc = new JFileChooser( componentPackHome.getParentFile() );
        }
        else
        {
            jfc = new JFileChooser();
        }
        jfc.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
        jfc.setMultiSelectionEnabled( false );
        int option = jfc.showOpenDialog( this );
        if( option == JFileChooser.APPROVE_OPTION )
        {
            File f = jfc.getSelectedFile();
            // Goes through the storing overload, so an accepted directory is saved to preferences.
            setComponentPackHome( f );
        }
    }//GEN-LAST:event_jButton1ActionPerformed

    private void jButton2ActionPerformed( ActionEvent evt )//GEN-FIRST:event_jButton2ActionPerformed
    {//GEN-HEADEREND:event_jButton2ActionPerformed

        // Request-license action in the library, or the configure message when no library loader
        // is available.
        requestLicense();
    }//GEN-LAST:event_jButton2ActionPerformed

    private void jButton3ActionPerformed( ActionEvent evt )//GEN-FIRST:event_jButton3ActionPerformed
    {//GEN-HEADEREND:event_jButton3ActionPerformed

        // Input-license action, handled the same way as the request-license action.
        inputLicense();
    }//GEN-LAST:event_jButton3ActionPerformed

    private void jButton4ActionPerformed( ActionEvent evt )//GEN-FIRST:event_jButton4ActionPerformed
    {//GEN-HEADEREND:event_jButton4ActionPerformed
        // Code-generation action, handled the same way as the license actions.
        generateCode();
    }//GEN-LAST:event_jButton4ActionPerformed

    @Override
    protected void paintComponent( Graphics g )
    {
        super.paintComponent( g );
    }

    private void jEditorPane1HyperlinkUpdate( HyperlinkEvent evt )//GEN-FIRST:event_jEditorPane1HyperlinkUpdate
    {//GEN-HEADEREND:event_jEditorPane1HyperlinkUpdate
        doHyperlinkUpdate( evt );
    }//GEN-LAST:event_jEditorPane1HyperlinkUpdate

    /**
     * Shared by the info pane and the usage window. The cast to Component holds because both
     * sources are JEditorPanes.
     */
    private void doHyperlinkUpdate( HyperlinkEvent evt )
    {
        if( evt.getEventType() == HyperlinkEvent.EventType.ENTERED )
        {
            //change cursor
            Component c = ( Component )evt.getSource();
            // Hand cursor while over a link.
            c.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        }
        else if( evt.getEventType() == HyperlinkEvent.EventType.EXITED )
        {
            Component c = ( Component )evt.getSource();
            // A null cursor makes the component inherit its parent's cursor again.
            c.setCursor( null );
        }
        else if( evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED )
        {
            // Clicked links are not followed inside the pane; they open in the system browser
            // through launch.
            URL url = evt.getURL();
            try
            {
                launch( url.toURI() );
            }
            catch( URISyntaxException ex )
            {
                log( ex );
            }
        }
    }

    private void jButton5ActionPerformed( ActionEvent evt )//GEN-FIRST:event_jButton5ActionPerformed
    {//GEN-HEADEREND:event_jButton5ActionPerformed
        // Runs the data grid bean, as a separate process or in process depending on configuration.
        runJDataGridBean();
    }//GEN-LAST:event_jButton5ActionPerformed

    private void jButton7ActionPerformed( ActionEvent evt )//GEN-FIRST:event_jButton7ActionPerformed
    {//GEN-HEADEREND:event_jButton7ActionPerformed
        // Runs the data table bean; its decision order differs from the other two run methods.
        runJDataTableBean();
    }//GEN-LAST:event_jButton7ActionPerformed

    private void jButton8ActionPerformed( ActionEvent evt )//GEN-FIRST:event_jButton8ActionPerformed
    {//GEN-HEADEREND:event_jButton8ActionPerformed
        // Runs the component set demo with the template that matches the detected library.
        runComponentSetDemo();
    }//GEN-LAST:event_jButton8ActionPerformed

    private void jLabel7MouseClicked( MouseEvent evt )//GEN-FIRST:event_jLabel7MouseClicked
    {//GEN-HEADEREND:event_jLabel7MouseClicked
        //launch system web viewer to browser download page.
        downloadProduct();
    }//GEN-LAST:event_jLabel7MouseClicked

    private void jLabel7MouseEntered( MouseEvent evt )//GEN-FIRST:event_jLabel7MouseEntered
    {//GEN-HEADEREND:event_jLabel7MouseEntered
        // Hand cursor so the label reads as a link.
        jLabel7.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
    }//GEN-LAST:event_jLabel7MouseEntered

    private void jLabel7MouseExited( MouseEvent evt )//GEN-FIRST:event_jLabel7MouseExited
    {//GEN-HEADEREND:event_jLabel7MouseExited
        // Null restores the inherited cursor.
        jLabel7.setCursor( null );
    }//GEN-LAST:event_jLabel7MouseExited

    /**
     * Adding the library is delegated to the action handler, which receives this panel so it can
     * read the chosen home.
     */
    private void jButton9ActionPerformed( ActionEvent evt )//GEN-FIRST:event_jButton9ActionPerformed
    {//GEN-HEADEREND:event_jButton9ActionPerformed
        //add library to project
        if( actionHandler != null )
        {
            actionHandler.addLibrary( this );
        }
    }//GEN-LAST:event_jButton9ActionPerformed

    private void jButton10ActionPerformed( ActionEvent evt )//GEN-FIRST:event_jButton10ActionPerformed
    {//GEN-HEADEREND:event_jButton10ActionPerformed
        // Same delegation for the palette; it can only fire once jButton10 is made visible.
        if( actionHandler != null )
        {
            actionHandler.addComponentPalette( this );
        }
    }//GEN-LAST:event_jButton10ActionPerformed

    private void jButton11ActionPerformed( ActionEvent evt )//GEN-FIRST:event_jButton11ActionPerformed
    {//GEN-HEADEREND:event_jButton11ActionPerformed
        // Opens the usage window.
        doUsage();
    }//GEN-LAST:event_jButton11ActionPerformed

    private void jButton6ActionPerformed( ActionEvent evt )//GEN-FIRST:event_jButton6ActionPerformed
    {//GEN-HEADEREND:event_jButton6ActionPerformed

        // Feedback goes to the library when a home is set, otherwise to a web page.
        doFeedback();
    }//GEN-LAST:event_jButton6ActionPerformed

    /**
     * Converts to a URI and delegates; a URL that is not a valid URI is logged.
     */
    private void launch( URL url )
    {
        try
        {
            launch( url.toURI() );
        }
        catch( URISyntaxException ex )
        {
            log( ex );
        }
    }

    /**
     * Does nothing when the platform offers no Desktop support; browse failures are logged.
     */
    private void launch( URI uri )
    {
        if( Desktop.isDesktopSupported() )
        {
            try
            {
                Desktop.getDesktop().browse( uri );
            }
            catch( IOException ex )
            {
                log( ex );
            }
        }
    }

    /**
     * Each template is split on single spaces into arguments, and {0} is replaced by the java
     * executable. The result is for example [java, -Dapplication.defaultlaf=system, -cp,
     * lib/componentpack.jar, com.syvotia.swing.JDataGridBean], with the relative paths resolved
     * against the home as working directory.
     */
    private final static String RUN_JDATAGRIDBEAN_CMD =
        "{0} -Dapplication.defaultlaf=system -cp lib" + File.separator + "componentpack.jar com.syvotia.swing.JDataGridBean";

    private final static String RUN_JDATATABLEBEAN_CMD =
        "{0} -Dapplication.defaultlaf=system -cp lib" + File.separator + "componentpack.jar com.syvotia.swing.JDataTableBean";

    /**
     * Puts a separate demo jar from the home's demo folder on the class path next to the library,
     * joined with the platform path separator.
     */
    private final static String RUN_DATAGRIDDEMO_CMD =
        "{0} -cp lib" + File.separator + "componentpack.jar" + File.pathSeparator + "demo" + File.separator + "datagriddemo.jar DataGridDemo";

    private final static String RUN_COMPONENTSETDEMO_CMD =
        "{0} -cp lib" + File.separator + "componentpack.jar" + File.pathSeparator + "demo" + File.separator +
        "componentsetdemo.jar ComponentSetDemo";

    /**
     * These templates start demo classes that live inside the library jar itself, so no demo
     * folder is needed.
     */
    private final static String RUN_DATAGRIDDEMO_CMD_3_0 =
        "{0} -Dapplication.defaultlaf=system -cp lib" + File.separator + "componentpack.jar com.syvotia.swing.demo.datagrid.DataGridDemo";

    private final static String RUN_COMPONENTSETDEMO_CMD_3_0 =
        "{0} -Dapplication.defaultlaf=system -cp lib" + File.separator + "componentpack.jar com.syvotia.swing.demo.ComponentSetDemo";

    /**
     * Starts the demo through a Main entry class rather than ComponentSetDemo.
     */
    private final static String RUN_COMPONENTSETDEMO_CMD_3_2 =
        "{0} -Dapplication.defaultlaf=system -cp lib" + File.separator + "componentpack.jar com.syvotia.swing.demo.Main";

    /**
     * Same text as the unversioned grid and table templates, so both branches of runJDataGridBean
     * and runJDataTableBean start the same command.
     */
    private final static String RUN_JDATAGRIDBEAN_CMD_3_5 =
        "{0} -Dapplication.defaultlaf=system -cp lib" + File.separator + "componentpack.jar com.syvotia.swing.JDataGridBean";

    private final static String RUN_JDATATABLEBEAN_CMD_3_5 =
        "{0} -Dapplication.defaultlaf=system -cp lib" + File.separator + "componentpack.jar com.syvotia.swing.JDataTableBean";

    private final static String RUN_COMPONENTSETDEMO_CMD_3_5 =
        "{0} -Dapplication.defaultlaf=system -cp lib" + File.separator + "componentpack.jar com.syvotia.swing.demo.Main";

/**
 * Class names for in-process runs, loaded through the library loader and started by their static
 * main.
 */
private final static String JDATAGRIDBEAN = "com.syvotia.swing.JDataGridBean";
private final static String JDATATABLEBEAN = "com.syvotia.swing.JDataTableBean";
/**
 * Also serves as the marker class for isVersion3_0.
 */
private final static String DATAGRIDDEMO_DEMO = "com.syvotia.swing.demo.datagrid.DataGridDemo";

private final static String COMPONENTSETDEMO_DEMO = "com.syvotia.swing.demo.ComponentSetDemo";

    /**
     * Library variants are detected by whether a marker class loads; each probe builds a new class
     * loader.
     */
    private boolean isVersion3_5()
    {
        return isVersion( "com.syvotia.swing.TaskAction" );
    }

    private boolean isVersion3_2()
    {
        return isVersion( "com.syvotia.swing.demo.widget.WidgetDemoSet" );
    }

    public boolean isVersion3_0()
    {
        return isVersion( DATAGRIDDEMO_DEMO );
    }

    /**
     * Returns false both when no loader is available and when the class is absent, so with nothing
     * configured every probe is false.
     */
    private boolean isVersion( String className )
    {
        ClassLoader cl = getLibraryClassLoader();
        if( cl != null )
        {
            try
            {
                cl.loadClass( className );
                return true;
            }
            catch( ClassNotFoundException ex )
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * A set home takes priority and runs a separate process; the first matching marker, checked
     * 3.5 then 3.2 then 3.0, picks the template. For example, a jar containing TaskAction gets the
     * 3.5 template even if it also has the older markers. Without a home, a supplied loader runs
     * the demo in process.
     */
    private void runComponentSetDemo()
    {
        if( isRunCMD() )
        {
            if( isVersion3_5() )
            {
                runCMD( RUN_COMPONENTSETDEMO_CMD_3_5 );
            }
            else if( isVersion3_2() )
            {
                runCMD( RUN_COMPONENTSETDEMO_CMD_3_2 );
            }
            else if( isVersion3_0() )
            {
                runCMD( RUN_COMPONENTSETDEMO_CMD_3_0 );
            }
            else
            {
                runCMD( RUN_COMPONENTSETDEMO_CMD );
            }
        }
        else if( isRunSameProcess() )
        {
            // The in-process path always uses ComponentSetDemo, whichever variant of the library
            // the loader holds.
            runSameProcess( COMPONENTSETDEMO_DEMO );
        }
        else
        {
            showConfigureComponentPackMessage();
        }
    }

    /**
     * Same precedence as runComponentSetDemo, with only a 3.5 check before the default template.
     */
    private void runJDataGridBean()
    {
        if( isRunCMD() )
        {
            if( isVersion3_5() )
            {
                runCMD( RUN_JDATAGRIDBEAN_CMD_3_5 );
            }
            else
            {
                runCMD( RUN_JDATAGRIDBEAN_CMD );
            }
        }
        else if( isRunSameProcess() )
        {
            runSameProcess( JDATAGRIDBEAN );
        }
        else
        {
            showConfigureComponentPackMessage();
        }
    }

    /**
     * Tests the 3.5 marker before isRunCMD; runCMD then shows the configure message itself
     * whenever no home is set.
     */
    private void runJDataTableBean()
    {
        if( isVersion3_5() )
        {
            runCMD( RUN_JDATATABLEBEAN_CMD_3_5 );
        }
        else if( isRunCMD() )
        {
            runCMD( RUN_JDATATABLEBEAN_CMD );
        }
        else if( isRunSameProcess() )
        {
            runSameProcess( JDATATABLEBEAN );
        }
        else
        {
            showConfigureComponentPackMessage();
        }
    }

    /**
     * True as soon as a home is set, whether or not lib/componentpack.jar is still there.
     */
    private boolean isRunCMD()
    {
        return componentPackHome != null;
    }

    /**
     * Builds a class loader only to test that one can be obtained.
     */
    private boolean isRunSameProcess()
    {
        ClassLoader cl = getLibraryClassLoader();
        return cl != null;
    }

    /**
     * Starts the template as a new process with the home as working directory, so the relative lib
     * and demo paths resolve there.
     */
    private void runCMD( String cmdParam )
    {
        if( componentPackHome != null )
        {
            // Tries javaw.exe from the running JVM's bin directory first.
            String javaCmd = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "javaw.exe";
            // Where javaw.exe does not exist, as on non-Windows systems, the same bin path ending
            // in java is used instead.
            javaCmd = new File( javaCmd ).exists() ? javaCmd : javaCmd.replace( "javaw.exe", "java" );
            // Splitting happens before substitution, so a java path that contains spaces stays a
            // single argument.
            String[] cmd = cmdParam.split( " " );
            for( int i = 0; i < cmd.length; i++ )
            {
                // Only the {0} token changes; the other tokens have no braces or quotes and pass
                // through MessageFormat unchanged.
                cmd[i] = MessageFormat.format( cmd[i], new Object[]
                    { javaCmd } );
            }
            try
            {
                // Null environment means the child inherits this process's environment variables.
                Runtime.getRuntime().exec( cmd, null, componentPackHome );
            }
            catch( IOException ex )
            {
                log( ex );
            }
        }
        else
        {
            //show some error message.
            showConfigureComponentPackMessage();
        }
    }

    /**
     * Runs a demo's static main in this JVM on the event thread, using the library loader.
     */
    private void runSameProcess( final String demo )
    {
        SwingUtilities.invokeLater( new Runnable()
                {
                    public void run()
                    {
                        ClassLoader cl = getLibraryClassLoader();
                        if( cl != null )
                        {
                            UIManager.get( "ClassLoader" );

                            // Placing the loader under the ClassLoader key in the UIManager
                            // defaults lets Swing load UI delegate classes that live in the
                            // library jar.
                            UIManager.getDefaults().put( "ClassLoader", cl );

                            try
                            {
                                //use reflection to call the main method of the demo class
                                Class c = cl.loadClass( demo );
                                Class[] types = new Class[]
                                {
                                    String[].class
                                };
                                // main must be public and static taking String[], since it is
                                // invoked with a null target.
                                Method main = c.getMethod( "main", types );
                                // The single element is an empty String[], so main receives no
                                // arguments.
                                Object[] args = new Object[]
                                {
                                    new String[]
                                    {
                                    }
                                };
                                main.invoke( null, args );

                            }
                            catch( Exception ex )
                            {
                                log( ex );
                            }

                        }
                    }
                } );

    }

    public void showConfigureComponentPackMessage()
    {
        // Reuses the header caption text as the message, rather than a separate key.
        JOptionPane.showMessageDialog( this, getString( "MainPanel.jLabel5.text" ) );
    }

    /**
     * Depth-first search that returns the first file named LIBRARY_NAME. A subdirectory listed
     * before the jar is searched first, so with several copies the result follows listFiles order.
     */
    private File findLibraryFile( File dir )
    {
        // Also covers a path that does not exist, since isDirectory is false for it.
        if( !dir.isDirectory() )
        {
            return null;
        }

        File[] files = dir.listFiles();
        //the directory could not be read
        if( files == null )
        {
            return null;
        }
        for( File file : files )
        {
            if( file.isFile() && file.getName().equals( LIBRARY_NAME ) )
            {
                return file;
            }
            else if( file.isDirectory() )
            {
                File libraryFile = findLibraryFile( file );
                if( libraryFile != null )
                {
                    return libraryFile;
                }
            }
        }
        return null;
    }

    private final static String BUNDLE = "com/syvotia/ide/componentpack/Bundle";
    /**
     * Loaded once when the class initialises; a missing key makes getString throw
     * MissingResourceException.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle( BUNDLE );

    public static String getString( String key )
    {
        return bundle.getString( key );
    }

    public static void log( Exception ex )
    {
        // Logged at SEVERE with no message text, so only the exception and its stack trace appear.
        Logger.getLogger( MainPanel.class.getName() ).log( Level.SEVERE, null, ex );
    }

    /**
     * A set home is enough to choose the library path, even if the jar is gone; invokeAction then
     * shows the configure message when no loader can be built.
     */
    private void doFeedback()
    {
        if( componentPackHome != null )
        {
            //invoke the feedback action of the library
            invokeAction( "feedback" );
        }
        else
        {
            //open the feedback page in the browser.
            try
            {
                // Feedback address from the bundle key FeedbackPage; a malformed value is logged
                // and nothing opens.
                URI uri = new URI( getString( "FeedbackPage" ) );
                launch( uri );
            }
            catch( URISyntaxException ex )
            {
                log( ex );
            }
        }
    }
}
