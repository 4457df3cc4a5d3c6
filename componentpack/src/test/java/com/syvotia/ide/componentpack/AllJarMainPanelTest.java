/*
 * Tests MainPanel with a home folder that holds componentpack-all.jar at its top instead of
 * lib/componentpack.jar, using the static helpers of MainPanelTest. choose calls the panel's
 * private setComponentPackHome by reflection, find and click locate components by their resource
 * text, and the demo helpers compare child processes from before and after a click. Preferences
 * are cleared before and after each test, so no home carries over from another test. Runs are
 * headless, so a message box the panel opens shows up as a HeadlessException.
 */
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
import java.util.List;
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
 * the class path holds first), with the test helpers of ide.
 */
public class AllJarMainPanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Collects what the stub JBean logs under its class name; it must be closed in tearDown, or
     * the handler stays on that logger and records later tests.
     */
    private MainPanelTest.Recorder jbean;
    private File home;

    @Before
    public void setUp() throws Exception {
        // The MainPanel constructor restores a remembered home, so stale preferences would give it
        // a home before choose is called.
        MainPanelTest.clearPreferences();
        jbean = new MainPanelTest.Recorder("com.syvotia.swing.JBean");
        home = tmp.newFolder("home");
        // The stub.jar system property must name the stub library jar; copying it as
        // componentpack-all.jar directly into home gives the single-jar layout under test.
        Files.copy(Paths.get(System.getProperty("stub.jar")), new File(home, "componentpack-all.jar").toPath());
    }

    @After
    public void tearDown() throws Exception {
        jbean.close();
        MainPanelTest.clearPreferences();
    }

    @Test
    public void aFolderWithComponentpackAllJarIsTheHomeAndIsRememberedOthersAreRefused() throws Exception {
        MainPanel panel = new MainPanel();
        // The temporary root holds only the home folder and no componentpack-all.jar, so the panel
        // refuses it with a message box; headless, that surfaces as HeadlessException and no home
        // is set.
        assertThrows(HeadlessException.class, () -> choose(panel, tmp.getRoot()));
        assertNull(panel.getComponentPackHome());

        choose(panel, home);
        assertEquals(home, panel.getComponentPackHome());
        // The label turns green once a valid home is set.
        assertEquals(Color.GREEN, find(panel, JLabel.class, MainPanel.getString("MainPanel.jLabel2.text")).getForeground());
        // A new panel has the home only if choose stored it in preferences.
        assertEquals(home, new MainPanel().getComponentPackHome());
    }

    @Test
    public void theHomeIsRestoredFromTheOldPreferencesNode() {
        // Only the old node is filled here, so the restored home can come from nowhere else.
        Preferences.userRoot().node("com/syvotia/ide/netbeans").put("JComponentPackHome", home.getPath());
        assertEquals(home, new MainPanel().getComponentPackHome());
    }

    @Test
    public void licenseAndCodeButtonsHandTheirActionsToJBean() throws Exception {
        MainPanel panel = new MainPanel();
        choose(panel, home);
        MainPanelTest.assertLicenseAndCodeButtonsReachJBean(panel, jbean.messages);
    }

    @Test
    public void demoButtonsStartTheirDemosInANewJvmWithComponentpackAllJar() throws Exception {
        MainPanel panel = new MainPanel();
        choose(panel, home);
        for (String[] demo : MainPanelTest.DEMOS) {
            List<String> args = MainPanelTest.startDemo(panel, demo[0]);
            // The last three arguments are the class path option, the jar name with no folder, and
            // the demo's main class.
            assertEquals(List.of("-cp", "componentpack-all.jar", demo[1]), args.subList(args.size() - 3, args.size()));
        }
    }

    @Test
    public void aDemoStartsAlsoWhenTheJavaRuntimeLiesInAFolderWithASpace() throws Exception {
        MainPanel panel = new MainPanel();
        choose(panel, home);
        // Points java.home at a link whose path contains a space; the helper restores java.home
        // afterwards.
        List<String> args = MainPanelTest.startDemoWithJavaInAFolderWithASpace(panel, MainPanelTest.DEMOS[0][0], tmp);
        assertEquals(MainPanelTest.DEMOS[0][1], args.get(args.size() - 1));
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
        // None of the refused clicks reached JBean.
        assertTrue(jbean.messages.isEmpty());
        assertNotNull(MainPanel.class.getResource(MainPanel.getString("usagePath")));
        // The button with empty text is the help button; opening the usage window needs a screen.
        assertThrows(HeadlessException.class, () -> find(panel, AbstractButton.class, "").doClick());
    }
}
