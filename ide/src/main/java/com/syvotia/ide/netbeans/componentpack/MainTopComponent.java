package com.syvotia.ide.netbeans.componentpack;

import com.syvotia.ide.componentpack.ActionHandler;
import com.syvotia.ide.componentpack.MainPanel;
import com.syvotia.logo.PanelFactory;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.netbeans.api.project.libraries.Library;
import org.netbeans.api.project.libraries.LibraryManager;
import org.openide.filesystems.FileObject;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Top component which displays something.
 */
final class MainTopComponent extends TopComponent implements ActionHandler {

	/**
	 * Created lazily by getDefault; deserialization also resolves to this instance through
	 * ResolvableHelper.
	 */
	private static MainTopComponent instance;
	private static final String PREFERRED_ID = "MainTopComponent";

	/**
	 * Created in the constructor; it calls back into addLibrary and addComponentPalette through
	 * setActionHandler.
	 */
	private MainPanel mainPanel;

	/**
	 * Single jar taken from the home directory itself when lib does not contain componentpack.jar.
	 */
	private static final String LIBRARY_NAME = "componentpack-all.jar";
	/**
	 * Type and name passed to LibraryManager; findLibrary uses the same name to find an earlier
	 * install.
	 */
	private static final String ADD_LIBRARY_TYPE = "j2se"; //NOI18N
	private static final String ADD_LIBRARY_NAME = "JComponentPack";
	private static final String PALETTE_NAME = "JComponentPack";

	private MainTopComponent() {
		initComponents();
		setName(NbBundle.getMessage(MainTopComponent.class, "CTL_MainTopComponent"));
		setToolTipText(NbBundle.getMessage(MainTopComponent.class, "HINT_MainTopComponent"));
		mainPanel = new MainPanel();
		mainPanel.setActionHandler(this);
		add(PanelFactory.wrap(mainPanel, true, true), BorderLayout.CENTER);
		setIcon(PanelFactory.getFavicon().getImage());
		// Must run after mainPanel is assigned, since it sets the class loader on the panel.
		findLibrary();
	}

	/**
	 * 构建类路径
	 *
	 * @param componentPackHome
	 * @return
	 */
	private List<URI> buildClassPath(File componentPackHome) {
		// Example: with home /opt/cp and lib holding componentpack.jar, each entry listFiles
		// returns gets its own jar: URI; otherwise the list is the single
		// jar:file:/opt/cp/componentpack-all.jar!/.
		List<URI> list = new ArrayList<URI>();
		File libDir = new File(componentPackHome, "lib");
		File[] files = libDir.listFiles();
		if (isNewLibrary(files)) {
			for (File f : files) {
				URI uri = toLibraryUri(f);
				list.add(uri);
			}
		} else {
			File libraryFile = new File(componentPackHome, LIBRARY_NAME);
			URI uri = toLibraryUri(libraryFile);
			list.add(uri);
		}
		return list;
	}

	/**
	 * True only when lib exists and directly contains componentpack.jar.
	 */
	private boolean isNewLibrary(File[] files) {
		// no lib directory means the old single-jar layout
		if (files == null) {
			return false;
		}
		for (File f : files) {
			if (f.getName().equals("componentpack.jar")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * convert library file to jar URI
	 *
	 * @param libraryFile
	 * @return
	 */
	private URI toLibraryUri(File libraryFile) {
		URI libraryUri = null;
		try {
			// Turns the file URI into a jar archive root, e.g. file:/opt/cp/a.jar becomes
			// jar:file:/opt/cp/a.jar!/; on a syntax error null is returned and buildClassPath adds
			// that null.
			libraryUri = new URI("jar:" + libraryFile.toURI().toString() + "!/");
		} catch (URISyntaxException ex) {
			MainPanel.log(ex);
		}
		return libraryUri;
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {
		setLayout(new java.awt.BorderLayout());
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Gets default instance. Do not use directly: reserved for *.settings files
	 * only, i.e. deserialization routines; otherwise you could get a
	 * non-deserialized instance. To obtain the singleton instance, use
	 * {@link #findInstance}.
	 */
	public static synchronized MainTopComponent getDefault() {
		// Synchronized together with findInstance, so concurrent callers get one instance.
		if (instance == null) {
			instance = new MainTopComponent();
		}
		return instance;
	}

	/**
	 * Obtain the MainTopComponent instance. Never call {@link #getDefault}
	 * directly!
	 */
	public static synchronized MainTopComponent findInstance() {
		// Looks up the window by PREFERRED_ID; when it is absent or of another class, a warning is
		// logged and the singleton is returned.
		TopComponent win = WindowManager.getDefault().findTopComponent(PREFERRED_ID);

		if (win == null) {
			Logger.getLogger(MainTopComponent.class.getName()).warning(
					"Cannot find MainTopComponent component. It will not be located properly in the window system.");

			return getDefault();
		}

		if (win instanceof MainTopComponent) {
			return (MainTopComponent) win;
		}

		Logger.getLogger(MainTopComponent.class.getName()).warning(
				"There seem to be multiple components with the 'MainTopComponent' ID. That is a potential source of errors and unexpected behavior.");
		return getDefault();
	}

	@Override
	public int getPersistenceType() {
		// Keeps the window in saved state whether open or closed; what gets written is the helper
		// from writeReplace.
		return TopComponent.PERSISTENCE_ALWAYS;
	}

	@Override
	public void componentOpened() {
	}

	@Override
	public void componentClosed() {
	}

	/**
	 * replaces this in object stream
	 */
	@Override
	public Object writeReplace() {
		// The stream holds no panel state; readResolve hands back the shared instance.
		return new ResolvableHelper();
	}

	@Override
	protected String preferredID() {
		return PREFERRED_ID;
	}

	final static class ResolvableHelper implements Serializable {

		private static final long serialVersionUID = 1L;

		public Object readResolve() {
			return MainTopComponent.getDefault();
		}
	}

	/**
	 * find ComponentPack library installed before, if the library can be
	 * found, set its class loader into mainPanel.
	 */
	private void findLibrary() {
		LibraryManager lm = LibraryManager.getDefault();
		Library lib = lm.getLibrary(ADD_LIBRARY_NAME);
		if (lib != null) {
			// The classpath volume holds the jar: URIs written by addLibrary.
			List<URI> listUri = lib.getURIContent("classpath");
			listUri = convertAllToFile(listUri);
			URL[] urls = convertURL(listUri);
			// Parent is this module's loader, so classes it can reach stay visible alongside the
			// library jars.
			URLClassLoader cl = new URLClassLoader(urls, getClass().getClassLoader());
			mainPanel.setLibraryClassLoader(cl);
		}
	}

	/**
	 * convert url to file url
	 *
	 * @param listUri
	 * @return
	 */
	private List<URI> convertAllToFile(List<URI> listUri) {
		List<URI> newList = new ArrayList<URI>();
		for (URI uri : listUri) {
			URI newUri = convertToFile(uri);
			newList.add(newUri);
		}
		return newList;
	}

	/**
	 * convert url to file url, such as nbinst:/
	 *
	 * @param uri
	 * @return
	 */
	private URI convertToFile(URI uri) {
		File f = new File(System.getProperty("netbeans.user"));
		String userDirUri = f.toURI().toString();
		String s = uri.toString();
		if (s.contains("nbinst:///")) {
			s = s.replace("nbinst:///", userDirUri);
		}
		try {
			return new URI(s);
		} catch (URISyntaxException ex) {
			// If the rewritten text will not parse, the original URI is kept.
			return uri;
		}
	}

	private URL[] convertURL(List<URI> listUri) {
		List<URL> urlList = new ArrayList<URL>(listUri.size());
		for (URI uri : listUri) {
			try {
				// URIs that cannot become URLs are reported and skipped, so the array can be
				// shorter than the list.
				URL url = uri.toURL();
				urlList.add(url);
			} catch (MalformedURLException ex) {
				Exceptions.printStackTrace(ex);
			}
		}
		return urlList.toArray(new URL[urlList.size()]);
	}

	/*
	 * implements ActionHandler
	 */ @Override
	public void addLibrary(MainPanel mainPanel) {
		// A null home means the pack is not configured; the else branch asks the user to configure
		// it.
		File productHome = mainPanel.getComponentPackHome();
		if (productHome != null) {
			//Get the Library Manager
			LibraryManager lm = LibraryManager.getDefault();
			Library lib = lm.getLibrary(ADD_LIBRARY_NAME);
			if (lib != null) {
				// Any answer other than OK, including cancel or closing the dialog, leaves the
				// existing library untouched.
				int option = JOptionPane.showConfirmDialog(this, MainPanel.getString("OverwriteLibraryMessage"));
				if (option != JOptionPane.OK_OPTION) {
					return;
				}
			}
			if (lib != null) {
				try {
					// A failed removal aborts, so no new library is created and the old one stays.
					lm.removeLibrary(lib);
				} catch (IOException ex) {
					MainPanel.log(ex);
					return;
				} catch (java.lang.IllegalArgumentException illegalArgumentException) {
					MainPanel.log(illegalArgumentException);
					return;
				}
			}
			///////////////////Create New Library///////////////////
			Map<String, List<URI>> contents = new HashMap<String, List<URI>>();

			// ///////Library Contents//////////////////////////////////////
			List<URI> classpathList = buildClassPath(productHome);
			// findLibrary reads this volume back in a later constructor call.
			contents.put("classpath", classpathList);

			// //////SourceCode Contents///////////////////////////////////
			File demoSrcDir = null;

			//3.0 可以添加多个src路径
			if (mainPanel.isVersion3_0()) {
				// Version 3.0 keeps demo sources in demosrc at the top level; other versions use
				// demo/src.
				demoSrcDir = new File(productHome, "demosrc");
			} else {
				// get src path
				File demoDir = new File(productHome, "demo");
				demoSrcDir = new File(demoDir, "src");
			}

			//3.0 两个分开
			File srcDir = new File(productHome, "src");
			//判断源代码目录是否存在
			if (isNotEmptyDirectory(demoSrcDir) || isNotEmptyDirectory(srcDir)) {
				List<URI> srcList = new ArrayList<URI>(2);
				srcList.add(srcDir.toURI());

				if (demoSrcDir != null) {
					srcList.add(demoSrcDir.toURI());
				}
				contents.put("src", srcList);
			} else {
				try {
					//3.0 分开两个
					if (mainPanel.isVersion3_0()) {
						// Remote source locations are used when neither local directory has
						// content.
						URI src1 = new URI("http://www.componentvendor.example/src/componentpack/");
						URI src2 = new URI("http://www.componentvendor.example/demosrc/componentpack/");
						contents.put("src", Arrays.asList(src1, src2));
					} else {
						URI src1 = new URI("http://www.componentvendor.example/src/");
						URI src2 = new URI("http://www.componentvendor.example/demo/src/");
						contents.put("src", Arrays.asList(src1, src2));
					}
				} catch (URISyntaxException ex) {
					MainPanel.log(ex);
				}
			}
			// //////Java Doc API contains//////////////////////////////////////////
			URI javaDocUri = null;
			// get javadoc path
			File javaDocDir = new File(productHome, "docs");
			javaDocDir = new File(javaDocDir, "api");
			File javaDocIndexPage = new File(javaDocDir, "index.html");
			// Local javadoc is used only when docs/api/index.html exists.
			if (javaDocIndexPage.exists()) {
				javaDocUri = javaDocDir.toURI();
			} else {
				try {
					javaDocUri = new URI("http://www.componentvendor.example/docs/api/");
				} catch (URISyntaxException ex) {
					MainPanel.log(ex);
				}
			}
			// The javadoc volume is left out if the remote URI fails to parse.
			if (javaDocUri != null) {
				contents.put("javadoc", Collections.singletonList(javaDocUri));
			}
			try {
				// A failure is only logged; the user sees no message.
				lib = lm.createURILibrary(ADD_LIBRARY_TYPE, ADD_LIBRARY_NAME, contents);
			} catch (IOException ex) {
				MainPanel.log(ex);
			}
		} else {
			mainPanel.showConfigureComponentPackMessage();
		}
	}

	/**
	 * 判断目录是否存在且非空
	 *
	 * @param dir
	 * @return
	 */
	private boolean isNotEmptyDirectory(File dir) {
		// Short-circuits so list() is called only on an existing directory; an empty directory
		// counts the same as a missing one.
		return dir.exists() && dir.isDirectory() && dir.list().length > 0;
	}

	/*
	 * implements ActionHandler
	 */ @Override
	public void addComponentPalette(MainPanel mainPanel) {
		// A null home shows the same configure message as addLibrary.
		File productHome = mainPanel.getComponentPackHome();
		if (productHome == null) {
			mainPanel.showConfigureComponentPackMessage();
		}
	}

	/*
	 * not same directory level.
	 */
	private FileObject findPaletteDir(FileObject archiveRoot) {
		// Depth-first search through the children, returning the first match found or null after
		// all subtrees are searched.
		FileObject[] children = archiveRoot.getChildren();
		for (int i = 0; i < children.length; i++) {
			FileObject fo = children[i];
			if (fo.getName().equals("com/syvotia/ide/netbeans/componentpack/palette")) {
				return fo;
			} else {
				FileObject paletteDir = findPaletteDir(fo);
				if (paletteDir != null) {
					return paletteDir;
				}
			}
		}
		return null;
	}
}
