/*
 * Tests the NetBeans window that hosts MainPanel: the Window menu entry from the module's layer,
 * the Add Library button that registers a "JComponentPack" library with LibraryManager, and how a
 * library added earlier serves a later window with no home. Windows are built through the private
 * constructor, as at a new start. A Recorder on the com.syvotia.swing logger gets the messages of
 * JBean and the demo classes from the loggers below it. Preferences and the library both persist,
 * so each test clears them before and after.
 */
package com.syvotia.ide.netbeans.componentpack;

import static com.syvotia.ide.componentpack.MainPanelTest.choose;
import static com.syvotia.ide.componentpack.MainPanelTest.click;
import static com.syvotia.ide.componentpack.MainPanelTest.find;
import static com.syvotia.ide.componentpack.MainPanelTest.makeHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.api.project.libraries.Library;
import org.netbeans.api.project.libraries.LibraryManager;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.XMLFileSystem;
import org.openide.util.NbBundle;

import com.syvotia.ide.componentpack.MainPanel;
import com.syvotia.ide.componentpack.MainPanelTest;

/**
 * The window, Add Library and the library found at the next start.
 */
public class MainTopComponentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** what the stand-in library logs: JBean's actions, the demos started */
    private MainPanelTest.Recorder library;

    @Before
    public void setUp() throws Exception {
        MainPanelTest.clearPreferences();
        // Loggers of JBean and the demos sit below this name, and their records reach its handlers
        // as well.
        library = new MainPanelTest.Recorder("com.syvotia.swing");
        // A library left by another test would change what Add Library does and what a window
        // without a home uses.
        removeLibrary();
    }

    @After
    public void tearDown() throws Exception {
        library.close();
        MainPanelTest.clearPreferences();
        removeLibrary();
    }

    private static void removeLibrary() throws Exception {
        // getLibrary returns null when no library of that name exists.
        Library lib = LibraryManager.getDefault().getLibrary("JComponentPack");
        if (lib != null) {
            LibraryManager.getDefault().removeLibrary(lib);
        }
    }

    /** a new window, as the module's getDefault() makes it (at the next start) */
    private static MainTopComponent create() throws Exception {
        // Calling the private constructor gives a fresh window instead of the shared one, with
        // state taken from preferences and libraries as at a new start.
        Constructor<MainTopComponent> c = MainTopComponent.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    private static Library addLibrary(File folder) throws Exception {
        // Sets the home in the window's panel and presses Add Library; the result is null if
        // nothing was registered.
        MainTopComponent tc = create();
        choose(find(tc, MainPanel.class, null), folder);
        click(tc, "MainPanel.jButton9.text");
        return LibraryManager.getDefault().getLibrary("JComponentPack");
    }

    private static List<URI> uris(String... uris) {
        List<URI> list = new ArrayList<URI>();
        for (String uri : uris) {
            list.add(URI.create(uri));
        }
        return list;
    }

    private static String jar(File file) {
        // Library class path entries are jar URLs to the archive root, e.g.
        // file:/t/home/lib/componentpack.jar becomes jar:file:/t/home/lib/componentpack.jar!/.
        return "jar:" + file.toURI() + "!/";
    }

    @Test
    public void theWindowMenuOpensTheWindow() throws Exception {
        // Reads the module's layer.xml directly: the menu shadow names its original file by
        // attribute, and that file's instanceCreate attribute yields the action.
        XMLFileSystem layer = new XMLFileSystem(MainTopComponent.class.getResource("layer.xml"));
        FileObject menuItem = layer.findResource("Menu/Window/com-syvotia-ide-netbeans-componentpack-OpenAction.shadow");
        FileObject instance = layer.findResource((String) menuItem.getAttribute("originalFile"));
        Action action = (Action) instance.getAttribute("instanceCreate");

        assertEquals(NbBundle.getMessage(MainTopComponent.class, "CTL_OpenAction"), action.getValue(Action.NAME));
        assertTrue(instance.getAttribute("delegate") instanceof OpenAction);
        // without a screen the window system only creates the window
        SwingUtilities.invokeAndWait(() -> action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null)));
        MainTopComponent tc = MainTopComponent.findInstance();
        assertEquals(NbBundle.getMessage(MainTopComponent.class, "CTL_MainTopComponent"), tc.getName());
        assertEquals(NbBundle.getMessage(MainTopComponent.class, "HINT_MainTopComponent"), tc.getToolTipText());
        assertNotNull(tc.getIcon());
        // The panel hands its button actions to the window.
        assertSame(tc, find(tc, MainPanel.class, null).getActionHandler());
    }

    @Test
    public void addLibraryTakesTheLibFolderAndTheVendorsAddressesWithoutLocalSourcesAndDocs() throws Exception {
        File home = makeHome(tmp.newFolder("home"));
        File other = new File(home, "lib/other.jar");
        // An empty extra jar in lib is expected in the class path too, next to componentpack.jar.
        other.createNewFile();

        Library lib = addLibrary(home);

        assertEquals("j2se", lib.getType());
        List<URI> classpath = lib.getURIContent("classpath");
        // Sorted because the order of jars in the class path is not fixed by the test setup.
        Collections.sort(classpath);
        assertEquals(uris(jar(new File(home, "lib/componentpack.jar")), jar(other)), classpath);
        // the stub library is a 3.0 library
        assertEquals(uris("http://www.componentvendor.example/src/componentpack/",
                "http://www.componentvendor.example/demosrc/componentpack/"), lib.getURIContent("src"));
        assertEquals(uris("http://www.componentvendor.example/docs/api/"), lib.getURIContent("javadoc"));
    }

    @Test
    public void addLibraryTakesLocalSourcesAndDocs() throws Exception {
        File home = makeHome(tmp.newFolder("home"));
        // Local src, demosrc and docs/api folders are expected in place of the web addresses.
        for (String file : Arrays.asList("src/A.java", "demosrc/B.java", "docs/api/index.html")) {
            new File(home, file).getParentFile().mkdirs();
            new File(home, file).createNewFile();
        }

        Library lib = addLibrary(home);

        assertEquals(Arrays.asList(new File(home, "src").toURI(), new File(home, "demosrc").toURI()), lib.getURIContent("src"));
        assertEquals(Collections.singletonList(new File(home, "docs/api").toURI()), lib.getURIContent("javadoc"));
    }

    @Test
    public void aHomeWithoutLibComponentpackJarGetsTheSingleJarOfTheOlderLayout() throws Exception {
        File home = tmp.newFolder("old");
        File pack = new File(home, "pack");
        pack.mkdir();
        // Only pack/componentpack.jar exists; no lib folder is made.
        Files.copy(Paths.get(System.getProperty("stub.jar")), new File(pack, "componentpack.jar").toPath());

        Library lib = addLibrary(home);

        // The class path still names componentpack-all.jar at the top of the home.
        assertEquals(uris(jar(new File(home, "componentpack-all.jar"))), lib.getURIContent("classpath"));
        assertEquals(uris("http://www.componentvendor.example/src/", "http://www.componentvendor.example/demo/src/"),
                lib.getURIContent("src"));
    }

    @Test
    public void addLibraryAsksBeforeOverwritingAndNeedsAHome() throws Exception {
        Library lib = addLibrary(makeHome(tmp.newFolder("home")));
        MainTopComponent tc = create();
        // A second window with a different home, while the first library is still registered.
        choose(find(tc, MainPanel.class, null), makeHome(tmp.newFolder("other")));

        // the question (and, without a home, the message) can't be shown without a screen
        assertThrows(HeadlessException.class, () -> click(tc, "MainPanel.jButton9.text"));
        // The overwrite question stayed unanswered, so the first library's class path is kept.
        assertEquals(lib.getURIContent("classpath"), LibraryManager.getDefault().getLibrary("JComponentPack").getURIContent("classpath"));
        removeLibrary();
        // Without the library and a stored home, the next window has no home, so Add Library only
        // shows a message.
        MainPanelTest.clearPreferences();
        assertThrows(HeadlessException.class, () -> click(create(), "MainPanel.jButton9.text"));
        assertNull(LibraryManager.getDefault().getLibrary("JComponentPack"));
    }

    @Test
    public void theLibraryAddedBeforeRunsTheDemosInProcessWithoutAHome() throws Exception {
        addLibrary(makeHome(tmp.newFolder("home")));
        // Clears the stored home, so the next window can rely only on the library added above.
        MainPanelTest.clearPreferences();

        MainTopComponent tc = create();
        assertNull(find(tc, MainPanel.class, null).getComponentPackHome());
        click(tc, "MainPanel.jButton5.text");
        // An empty task waited for on the event thread runs after anything the click queued there,
        // such as starting the demo.
        SwingUtilities.invokeAndWait(() -> { });

        // The demo ran in this JVM, so its start message reached this logger once.
        assertEquals(Collections.singletonList("JDataGridBean started"), library.messages);
    }

    @Test
    public void nbinstAddressesOfTheLibraryAreReadInTheUserdir() throws Exception {
        // The netbeans.user property must name the userdir; makeHome puts lib/componentpack.jar in
        // it.
        File userdir = new File(System.getProperty("netbeans.user"));
        makeHome(userdir);
        Map<String, List<URI>> contents = Collections.singletonMap("classpath", uris("jar:nbinst:///lib/componentpack.jar!/"));
        LibraryManager.getDefault().createURILibrary("j2se", "JComponentPack", contents);

        click(create(), "MainPanel.jButton4.text");

        // Generate Code ran once through the library, with no home chosen.
        assertEquals(1, library.messages.size());
        assertTrue(library.messages.get(0), library.messages.get(0).startsWith("__generate_code:"));
    }
}
