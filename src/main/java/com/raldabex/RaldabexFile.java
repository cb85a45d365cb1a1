/*
 * Finds a file under a root directory and loads its bytes and modification time, trying several
 * places in turn: the file on disk, a UI link target for names under www, a plugin's own www tree,
 * then the class path when raldabex.jar is absent, or else the jar itself. The static tables
 * filled by uiLink and registerWwwDir steer the second and third lookups, so they must be filled
 * before files are opened. A lookup that finds nothing leaves the modification time at zero, and
 * exists and getTimestamp report that as absent.
 */
package com.raldabex;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

public class RaldabexFile {

	/**
	 * File contents; stays null when readData is false or the lookup failed.
	 */
	private byte[] theData = null;
	private File theFile;
	/**
	 * Zero means not found; each successful branch sets it from the source it found.
	 */
	private long lastModified = 0;

	/**
	 * Resolved against the working directory; whether it exists decides between the class path
	 * lookup and the jar lookup.
	 */
	private static File jf = new File("raldabex.jar");
	private static String basePath;
	private static JarFile jar = null;
	
	/**
	 * Maps the first directory name under www to the plugin directory that serves it; null until
	 * the first registration.
	 */
	private static Hashtable<String, String> pluginsWwwDirs = null;
	/**
	 * Canonical path of www, computed once on the first plugin lookup.
	 */
	private static String wwwCanonicalPath = null;
	
	/**
	 * Maps a normalized prefix such as /ui/cam/ to a target directory stored without outer
	 * slashes.
	 */
	private static Hashtable<String, String> uiLinks = new Hashtable<String, String>();

	public RaldabexFile(String root, String name) {
		this(new File(root), name);
	}

	public RaldabexFile(File root, String name) {
		this(root, name, true);
	}

	/**
	 * With readData false only the location and timestamp are resolved, which is what getTimestamp
	 * uses. Any exception from the lookup clears both the file and the data.
	 */
	public RaldabexFile(File root, String name, boolean readData) {

		File file;
		if (name == null) {
			file = root;
		} else {
			file = new File(root, name);
		}

		try {

			RaldabexFileInternal(root, file, name, readData);

		} catch (Exception e) {

			theFile = null;
			theData = null;
		}

	}

	private void RaldabexFileInternal(File root, File file, String name, boolean readData) throws Exception {

		theFile = file;

		// Directories are accepted as they are, leaving data null and the timestamp at zero.
		if (theFile.isDirectory())
			return;

		boolean found = false;
		if (theFile.canRead()) {
			found = true;
		} else {
			if (root.getPath().equals("www")) {
				// may be a link ...
				String fn = file.getName();
				String pn = name.substring(0, name.length() - fn.length());
				String target = uiLinks.get(pn);
				if (target != null) {
					theFile = new File(target, fn);
					if(theFile.canRead()) {
						found = true;
					} else {
						// Restores the requested file so the later lookups use the original path.
						theFile = file;
					}
				}
			}
		}

		if (found) {

			// found, read it

			DataInputStream fis = new DataInputStream(new BufferedInputStream(
				new FileInputStream(theFile)
			));

			if (readData) {
				theData = new byte[(int) theFile.length()];
				fis.readFully(theData);
			}
			fis.close();

			lastModified = theFile.lastModified();
			return;
		}

		// verify if it's not in a different directory ...

		if (pluginsWwwDirs != null) {

			if (wwwCanonicalPath == null)
				wwwCanonicalPath = new File("www").getCanonicalPath();

			String fcp = file.getCanonicalPath();

			// Only files inside www can be redirected to a plugin.
			if (fcp.startsWith(wwwCanonicalPath)) {

				// Finds the end of the first path component after www, which is the key registered
				// by registerWwwDir.
				int sep = fcp.indexOf(File.separatorChar, wwwCanonicalPath.length() + 1);

				if (sep > 0) {

					String key = fcp.substring(wwwCanonicalPath.length() + 1, sep);

					String to = pluginsWwwDirs.get(key);

					if (to != null) {

						// Inserting before the trailing www moves the path into the plugin tree:
						// with www at /app/www and key cam mapped to cctv, /app/www/cam/a.html
						// becomes /app/plugins/cctv/www/cam/a.html, the same layout
						// getPluginsWwwDirs builds.
						StringBuffer sb = new StringBuffer(fcp);

						// to plugins/"plugins specific" root 
						sb.insert(wwwCanonicalPath.length() - 3, "plugins" + File.separatorChar + to + File.separatorChar);

						File redirectedFile = new File(sb.toString());

						if (redirectedFile.canRead()) {

							if (readData) {
								DataInputStream fis = new DataInputStream(new BufferedInputStream(
									new FileInputStream(redirectedFile)
								));

								theData = new byte[(int) redirectedFile.length()];
								fis.readFully(theData);

								fis.close();
							}

							lastModified = redirectedFile.lastModified();
							return;

						}

					}

				}

			}

		}

		// no raldabex.jar (the classes run from a class path): search the class path

		if (!jf.exists() && name != null) {
			URL u = RaldabexFile.class.getClassLoader().getResource((root.getPath() + (name.startsWith("/") ? "" : "/") + name).replace('\\', '/'));
			if (u == null) throw new FileNotFoundException("Not found in class path");
			URLConnection c = u.openConnection();
			if (readData) try (InputStream is = c.getInputStream()) { theData = is.readAllBytes(); }
			// Forces a nonzero time so exists reports true even when the connection gives no
			// modification time.
			lastModified = Math.max(c.getLastModified(), 1);
			return;
		}

		// search in the jar file

		jarInit();

		// Roots outside the jar's directory are not looked up, so the timestamp stays zero.
		if (root.getAbsolutePath().startsWith(basePath)) {
			// Turns the absolute root into a jar entry name, e.g. base /app, root /app/www and
			// name x.html give www/x.html.
			StringBuffer sb = new StringBuffer(root.getAbsolutePath().substring(basePath.length() + 1));
			if (name != null) {
				if (!name.startsWith("/")) {
					sb.append("/");
				}
				sb.append(name);
			}

			JarEntry e = jar.getJarEntry(sb.toString().replace('\\', '/'));

			if (e == null) {

				throw new FileNotFoundException("Not found in Jar");

			} else if (readData) {

				InputStream is = jar.getInputStream(e);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read = 0;
				while ((read = is.read(buffer)) != -1) {
					baos.write(buffer, 0, read);
				}

				if (baos.size() > 0) {
					theData = baos.toByteArray();
				} else {
					theData = new byte[0];
				}

				is.close();

			}

			// Jar entries all carry the jar file's own modification time.
			lastModified = jf.lastModified();

		}

	}

	public byte[] getBytes() {
		return theData;
	}

	public String getString() {
		return theData != null ? new String(theData) : null;
	}

	public File getFile() {
		return theFile;
	}

	public String getName() {
		return theFile.getName();
	}

	public long lastModified() {
		return lastModified;
	}

	public boolean exists() {
		if (lastModified != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * A null target removes the link, and a null source with a non-null target is ignored. For
	 * example uiLink("ui/cam", "/data/cam/") stores /ui/cam/ mapped to data/cam.
	 */
	static void uiLink(String source, String target) {
        if(target==null) {
            uiLinks.remove(source);
        } else if(source!=null) {
            target=target.replaceAll("^/+", "");
            target=target.replaceAll("/+$", "");
            if(!source.startsWith("/")) {
                source = "/" + source;
            }
            if(!source.endsWith("/")) {
                source = source + "/";
            }
            uiLinks.put(source, target);
        }
    }

	/**
	 * A later registration for the same www directory replaces the earlier one.
	 */
	static void registerWwwDir(String from, String to) {
		if(pluginsWwwDirs == null)
			pluginsWwwDirs = new Hashtable<String, String>();
		pluginsWwwDirs.put(from, to);
	}
	
	/**
	 * Lists existing plugin directories as plugins/<plugin>/www/<key>, skipping paths that are not
	 * directories; returns null when nothing is registered or on error.
	 */
	static Vector<File> getPluginsWwwDirs() {

		try {
		
			if(pluginsWwwDirs != null) {
			
				Vector<File> v = new Vector<File>();
				
				Enumeration<String> e = pluginsWwwDirs.keys();
				while(e.hasMoreElements()) {
					String key = e.nextElement();
					File dir = new File("plugins" + File.separator + pluginsWwwDirs.get(key) + File.separator + "www" + File.separator + key);
					if(dir.isDirectory()) v.add(dir);
				}
				return v;
				
			}
		
		} catch(Exception e) {
		}
		return null;

	}

	public static boolean exists(File root, String name) {
		if (getTimestamp(root, name) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs a full lookup without reading contents; 0 means not found.
	 */
	public static long getTimestamp(File root, String name) {
		RaldabexFile file = new RaldabexFile(root, name, false);
		return file.lastModified();
	}

	/**
	 * Opens the jar once and records its parent directory as the base for entry names.
	 */
	synchronized private void jarInit() throws Exception {
		if (jar == null) {
			jar = new JarFile(jf, false, ZipFile.OPEN_READ);
			basePath = jf.getCanonicalFile().getParent();
		}
	}

}
