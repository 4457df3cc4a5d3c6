/*
 * Tests MainPanel with a product home made by copying the stub library jar to
 * lib/componentpack.jar, and provides static helpers that other test classes reuse. Recorder
 * attaches to a java.util.logging logger and keeps each message in arrival order. choose drives
 * the private setComponentPackHome and rethrows what it threw, find walks the component tree,
 * click presses a button found by its resource text, and startDemo finds the JVM a click started
 * by comparing child processes before and after. Preferences are cleared around each test because
 * the panel stores its home there. Runs are headless, so any message box the panel opens becomes a
 * HeadlessException.
 */
package com.syvotia.ide.componentpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the panel does, through its buttons, with a product home made from the stub library jar.
 */
public class MainPanelTest {

    /**
     * The panel stores its home path under this key, in both the package node and the old netbeans
     * node.
     */
    private static final String HOME_KEY = "JComponentPackHome";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** what the stub JBean was handed */
    private Recorder jbean;
    private File home;

    /** the messages that a logger of the stand-in library gets */
    public static final class Recorder extends Handler {
        /**
         * Public so tests can read it; publish appends in log order, so an index matches the order
         * of the clicks that caused it.
         */
        public final List<String> messages = new ArrayList<String>();
        /**
         * Kept so close can detach from the same logger.
         */
        private final Logger logger;

        public Recorder(String name) {
            logger = Logger.getLogger(name);
            // Recording starts as soon as the handler is added; a Handler's level defaults to ALL,
            // so every record reaching this logger is kept.
            logger.addHandler(this);
        }

        /**
         * Only the raw message is kept; the stubs build the full text themselves, so nothing is
         * lost to unformatted parameters.
         */
        public void publish(LogRecord record) {
            messages.add(record.getMessage());
        }

        public void flush() {
        }

        public void close() {
            // Loggers are shared for the whole JVM, so without this the handler would keep
            // collecting in later tests.
            logger.removeHandler(this);
        }
    }

    @Before
    public void setUp() throws Exception {
        clearPreferences();
        jbean = new Recorder("com.syvotia.swing.JBean");
        home = makeHome(tmp.newFolder("home"));
    }

    /** a product home: the stub library jar as lib/componentpack.jar */
    public static File makeHome(File folder) throws Exception {
        File lib = new File(folder, "lib");
        lib.mkdirs();
        // REPLACE_EXISTING lets makeHome run on a folder that already holds the jar, such as a
        // userdir used again.
        Files.copy(Paths.get(System.getProperty("stub.jar")), new File(lib, "componentpack.jar").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return folder;
    }

    @After
    public void tearDown() throws Exception {
        jbean.close();
        clearPreferences();
    }

    public static void clearPreferences() throws Exception {
        // Both nodes are cleared because the panel reads the home from either of them.
        Preferences.userNodeForPackage(MainPanel.class).remove(HOME_KEY);
        Preferences.userRoot().node("com/syvotia/ide/netbeans").remove(HOME_KEY);
    }

    /** the Browse... button hands the chosen folder to setComponentPackHome(File) */
    public static void choose(MainPanel panel, File folder) throws Exception {
        // The method is looked up among MainPanel's declared methods and made accessible, so it
        // need not be public.
        Method m = MainPanel.class.getDeclaredMethod("setComponentPackHome", File.class);
        m.setAccessible(true);
        try {
            m.invoke(panel, folder);
        } catch (java.lang.reflect.InvocationTargetException ex) {
            // Unwraps the reflective wrapper so assertThrows sees the panel's own exception, such
            // as the HeadlessException from a refusal message.
            throw (Exception) ex.getCause();
        }
    }

    /**
     * Depth-first search in component order that returns the first match; a null text matches any
     * component of the type, and null is returned when nothing matches.
     */
    public static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(textOf(child)))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String textOf(Component c) {
        // Only buttons and labels have text here; every other component gives null and so never
        // matches a non-null text.
        return c instanceof AbstractButton ? ((AbstractButton) c).getText() : c instanceof JLabel ? ((JLabel) c).getText() : null;
    }

    public static void click(Container panel, String key) {
        // The key is turned into the shown text first; if no button has that text, find returns
        // null and the click fails with a NullPointerException.
        find(panel, AbstractButton.class, MainPanel.getString(key)).doClick();
    }

    /** clicks Request License, Input License and Generate Code: JBean gets their actions, licenses are refused */
    public static void assertLicenseAndCodeButtonsReachJBean(Container panel, List<String> actions) {
        // The click order fixes the order of the recorded messages checked below.
        click(panel, "MainPanel.jButton2.text");
        click(panel, "MainPanel.jButton3.text");
        click(panel, "MainPanel.jButton4.text");

        // Exactly three, so no click logged twice and no other JBean action ran.
        assertEquals(3, actions.size());
        // JBean logs the action name, a colon and its message, so each entry starts with the
        // action it was handed.
        assertTrue(actions.get(0), actions.get(0).startsWith("__request_license: License request refused"));
        assertTrue(actions.get(1), actions.get(1).startsWith("__input_license: License key refused"));
        assertTrue(actions.get(2), actions.get(2).startsWith("__generate_code:"));
    }

    /**
     * Each row holds a demo button's resource key and the main class expected as the last argument
     * of the JVM it starts.
     */
    public static final String[][] DEMOS = {
        {"MainPanel.jButton5.text", "com.syvotia.swing.JDataGridBean"},
        {"MainPanel.jButton7.text", "com.syvotia.swing.JDataTableBean"},
        {"MainPanel.jButton8.text", "com.syvotia.swing.demo.ComponentSetDemo"}};

    /** clicks a demo button: the command line of the one JVM it started (which is then stopped) */
    public static List<String> startDemo(Container panel, String button) {
        // Snapshot of direct child processes before the click; the click must have started its
        // process by the time it returns.
        List<ProcessHandle> before = ProcessHandle.current().children().toList();
        click(panel, button);
        // Copied into a mutable list because toList is unmodifiable; removing the earlier children
        // leaves only those started by the click.
        List<ProcessHandle> started = new ArrayList<ProcessHandle>(ProcessHandle.current().children().toList());
        started.removeAll(before);
        assertEquals(button, 1, started.size());
        // Arguments exclude the executable; on a platform that does not report them, orElseThrow
        // fails the test.
        List<String> args = List.of(started.get(0).info().arguments().orElseThrow());
        // Stops the demo JVM so it does not outlive the test or show up in the next snapshot.
        started.get(0).destroy();
        return args;
    }

    /** clicks a demo button while the Java runtime lies in a folder with a space: a link to this one */
    public static List<String> startDemoWithJavaInAFolderWithASpace(Container panel, String button, TemporaryFolder tmp)
            throws Exception {
        String javaHome = System.getProperty("java.home");
        File link = new File(tmp.newFolder("java runtime"), "home");
        // The link is a folder named home inside a folder named "java runtime", so the java
        // command path contains a space.
        Files.createSymbolicLink(link.toPath(), Paths.get(javaHome));
        System.setProperty("java.home", link.getPath());
        try {
            return startDemo(panel, button);
        } finally {
            // Restored in finally so a failing demo does not leave java.home pointing at the
            // temporary link.
            System.setProperty("java.home", javaHome);
        }
    }

    @Test
    public void choosingAFolderAboveTheLibrarySetsAndRemembersTheHome() throws Exception {
        MainPanel panel = new MainPanel();
        // The chosen folder is the temporary root, one level above the home; the panel settles on
        // home, where lib/componentpack.jar is.
        choose(panel, home.getParentFile());

        assertEquals(home, panel.getComponentPackHome());
        // The first text field shows the home path.
        assertEquals(home.getPath(), find(panel, JTextField.class, null).getText());
        assertEquals(Color.GREEN, find(panel, JLabel.class, MainPanel.getString("MainPanel.jLabel2.text")).getForeground());
        assertEquals(home.getPath(), Preferences.userNodeForPackage(MainPanel.class).get(HOME_KEY, null));
    }

    @Test
    public void aFolderWithoutTheLibraryIsRefusedWithAMessage() throws Exception {
        MainPanel panel = new MainPanel();
        File empty = tmp.newFolder("empty");
        // A lib folder without componentpack.jar is still refused.
        new File(empty, "lib").mkdir();

        assertThrows(HeadlessException.class, () -> choose(panel, empty));
        assertNull(panel.getComponentPackHome());
        // A refused folder is not stored.
        assertNull(Preferences.userNodeForPackage(MainPanel.class).get(HOME_KEY, null));
    }

    @Test
    public void theRememberedHomeIsRestoredAlsoFromTheOldPreferencesNode() throws Exception {
        Preferences.userRoot().node("com/syvotia/ide/netbeans").put(HOME_KEY, home.getPath());
        // With only the old node set, the home comes from it.
        assertEquals(home, new MainPanel().getComponentPackHome());

        File other = makeHome(tmp.newFolder("other"));
        Preferences.userNodeForPackage(MainPanel.class).put(HOME_KEY, other.getPath());
        // With both nodes set, the package node wins: other, not home.
        assertEquals(other, new MainPanel().getComponentPackHome());
    }

    @Test
    public void licenseAndCodeButtonsHandTheirActionsToJBeanAndLicensesAreRefused() throws Exception {
        MainPanel panel = new MainPanel();
        choose(panel, home);
        assertLicenseAndCodeButtonsReachJBean(panel, jbean.messages);
    }

    @Test
    public void feedbackWithAHomeReachesTheFeedbackActionOfJBean() throws Exception {
        MainPanel panel = new MainPanel();
        choose(panel, home);
        // The feedback button, which reaches JBean once.
        click(panel, "MainPanel.jButton6.text");

        assertEquals(1, jbean.messages.size());
        assertTrue(jbean.messages.get(0), jbean.messages.get(0).startsWith("feedback:"));
    }

    @Test
    public void demoButtonsStartTheirDemosInANewJvmInTheHome() throws Exception {
        MainPanel panel = new MainPanel();
        choose(panel, home);
        for (String[] demo : DEMOS) {
            List<String> args = startDemo(panel, demo[0]);
            // The main class comes last, after the class path.
            assertEquals(demo[1], args.get(args.size() - 1));
            // the class path names the library jar of the home
            File classPath = new File(home, args.get(args.indexOf("-cp") + 1));
            assertTrue(classPath.getPath(), classPath.isFile());
        }
    }

    @Test
    public void aDemoStartsAlsoWhenTheJavaRuntimeLiesInAFolderWithASpace() throws Exception {
        MainPanel panel = new MainPanel();
        choose(panel, home);
        List<String> args = startDemoWithJavaInAFolderWithASpace(panel, DEMOS[0][0], tmp);
        assertEquals(DEMOS[0][1], args.get(args.size() - 1));
    }

    @Test
    public void theHelpButtonOpensTheUsagePage() {
        assertNotNull(MainPanel.class.getResource(MainPanel.getString("usagePath")));
        // the usage window can't be shown without a screen
        MainPanel panel = new MainPanel();
        // The usage page resource exists, yet showing its window needs a screen.
        assertThrows(HeadlessException.class, () -> find(panel, AbstractButton.class, "").doClick());
    }

    @Test
    public void withoutAHomeEachActionAsksToSetTheHomeFirst() {
        MainPanel panel = new MainPanel();
        String[] buttons = {"MainPanel.jButton2.text", "MainPanel.jButton3.text", "MainPanel.jButton4.text",
            "MainPanel.jButton5.text", "MainPanel.jButton7.text", "MainPanel.jButton8.text"};
        for (String button : buttons) {
            // A refused click must not start a demo JVM, so the child processes must stay the
            // same.
            List<ProcessHandle> before = ProcessHandle.current().children().toList();
            // the message box can't be shown without a screen
            assertThrows(button, HeadlessException.class, () -> click(panel, button));
            assertEquals(button, before, ProcessHandle.current().children().toList());
        }
        // No refused action reached JBean.
        assertTrue(jbean.messages.isEmpty());
    }
}
