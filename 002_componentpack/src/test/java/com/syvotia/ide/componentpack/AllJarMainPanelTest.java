package com.syvotia.ide.componentpack;

import static com.syvotia.ide.componentpack.MainPanelTest.choose;
import static com.syvotia.ide.componentpack.MainPanelTest.click;
import static com.syvotia.ide.componentpack.MainPanelTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.HeadlessException;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The panel for homes with componentpack-all.jar at the top (it is this module's MainPanel that
 * the class path holds first), with the test helpers of 001.
 */
public class AllJarMainPanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> actions = new ArrayList<String>();
    private final Logger jbeanLog = Logger.getLogger("com.syvotia.swing.JBean");
    private final Handler handler = new Handler() {
        public void publish(LogRecord record) {
            actions.add(record.getMessage());
        }

        public void flush() {
        }

        public void close() {
        }
    };
    private File home;

    @Before
    public void setUp() throws Exception {
        MainPanelTest.clearPreferences();
        jbeanLog.addHandler(handler);
        home = tmp.newFolder("home");
        Files.copy(Paths.get(System.getProperty("stub.jar")), new File(home, "componentpack-all.jar").toPath());
    }

    @After
    public void tearDown() throws Exception {
        jbeanLog.removeHandler(handler);
        MainPanelTest.clearPreferences();
    }

    @Test
    public void aFolderWithComponentpackAllJarIsTheHomeAndIsRememberedOthersAreRefused() throws Exception {
        MainPanel panel = new MainPanel();
        assertThrows(HeadlessException.class, () -> choose(panel, tmp.getRoot()));
        assertNull(panel.getComponentPackHome());

        choose(panel, home);
        assertEquals(home, panel.getComponentPackHome());
        assertEquals(Color.GREEN, find(panel, JLabel.class, MainPanel.getString("MainPanel.jLabel2.text")).getForeground());
        assertEquals(home, new MainPanel().getComponentPackHome());
    }

    @Test
    public void theHomeIsRestoredFromTheOldPreferencesNode() {
        Preferences.userRoot().node("com/syvotia/ide/netbeans").put("JComponentPackHome", home.getPath());
        assertEquals(home, new MainPanel().getComponentPackHome());
    }

    @Test
    public void licenseAndCodeButtonsHandTheirActionsToJBean() throws Exception {
        MainPanel panel = new MainPanel();
        choose(panel, home);
        click(panel, "MainPanel.jButton2.text");
        click(panel, "MainPanel.jButton3.text");
        click(panel, "MainPanel.jButton4.text");

        assertEquals(3, actions.size());
        assertTrue(actions.get(0), actions.get(0).startsWith("__request_license: License request refused"));
        assertTrue(actions.get(1), actions.get(1).startsWith("__input_license: License key refused"));
        assertTrue(actions.get(2), actions.get(2).startsWith("__generate_code:"));
    }

    @Test
    public void demoButtonsStartTheirDemosInANewJvmWithComponentpackAllJar() throws Exception {
        MainPanel panel = new MainPanel();
        choose(panel, home);
        String[][] demos = {
            {"MainPanel.jButton5.text", "com.syvotia.swing.JDataGridBean"},
            {"MainPanel.jButton7.text", "com.syvotia.swing.JDataTableBean"},
            {"MainPanel.jButton8.text", "com.syvotia.swing.demo.ComponentSetDemo"}};
        for (String[] demo : demos) {
            List<ProcessHandle> before = ProcessHandle.current().children().toList();
            click(panel, demo[0]);
            List<ProcessHandle> started = new ArrayList<ProcessHandle>(ProcessHandle.current().children().toList());
            started.removeAll(before);
            assertEquals(demo[1], 1, started.size());
            List<String> args = List.of(started.get(0).info().arguments().orElseThrow());
            started.get(0).destroy();
            assertEquals(List.of("-cp", "componentpack-all.jar", demo[1]), args.subList(args.size() - 3, args.size()));
        }
    }

    @Test
    public void withoutAHomeTheButtonsAskToSetTheHomeFirstAndHelpStillOpens() {
        MainPanel panel = new MainPanel();
        String[] buttons = {"MainPanel.jButton2.text", "MainPanel.jButton5.text", "MainPanel.jButton7.text",
            "MainPanel.jButton8.text"};
        for (String button : buttons) {
            // the message box can't be shown without a screen
            assertThrows(button, HeadlessException.class, () -> click(panel, button));
        }
        assertTrue(actions.isEmpty());
        assertNotNull(MainPanel.class.getResource(MainPanel.getString("usagePath")));
        assertThrows(HeadlessException.class, () -> find(panel, AbstractButton.class, "").doClick());
    }
}
