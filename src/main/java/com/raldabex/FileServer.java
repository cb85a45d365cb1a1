/*
 * Provides file operations confined to the process working directory: tree listings in a JSON-like
 * array form, text and byte reads, zipping folders, deleting, creating folders, text and multipart
 * uploads, unzipping, polling modification times, renaming, moving, copying and duplicating. Most
 * entry points first pass their path through pathSanityCheck, which throws for paths outside the
 * working directory, and their own catch turns that into null, false, -1 or 0. Uploads write to a
 * temporary name in the target folder and rename it into place. Changes also bump the parent
 * folder's modification time, so polling through modified notices them.
 */
package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

class FileServer {
	
	/**
	 * True when os.name contains "windows" in any case; it picks the temp-file prefix and decides
	 * whether a destination is deleted before rename or overwrite.
	 */
	public static final boolean isWindows = (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1);
	
	/**
	 * Byte budget shared by all sources of one copy call, and applied to a folder being
	 * duplicated.
	 */
	private static final long SIZE_LIMIT = 100000000; // 100 MByte
	
	
	// ls
	static String ls(String path, int depth) {
		// A depth of 0 means unlimited: -1 counts down to -2, -3 and so on, and never reaches 0 or
		// 1. Any other value gets 1 added, so depth counts levels below path. With depth 1 the
		// node becomes 2, the root lists its children at depth 1, and child folders appear with
		// empty contents.
		depth = (depth == 0) ? -1 : depth+1;
		// An empty path or "." is resolved to the canonical working directory, because the name
		// "." would otherwise be dropped by the dot-prefix rule below.
		if (path.length() != 0 && !path.equals(".")) {
			File f = new File(path);
			return ls(f, depth);
		}
		else try {
			return ls(new File(".").getCanonicalFile(), depth);
		}
		catch (Exception e) {return null;}
	}
	
	/**
	 * Builds one node: a folder as [name,"d",[children],"date",millis] and a file as
	 * [name,"f",size,"date",millis]. It returns null when the path check or any I/O fails, and an
	 * empty string for hidden names, lost+found or an exhausted depth.
	 */
	private static String ls(File path, int depth) {
		StringBuffer sb = new StringBuffer();
		try {
			pathSanityCheck(path, false);
			// Only reached when the public ls was given -1, which the adjustment above turns into
			// 0.
			if (depth == 0) return "";
			String name = path.getName();
			if (name.startsWith(".") || name.equals("lost+found")) return sb.toString();
			name = JSONObject.quote(name);
			if (path.isDirectory()) {
				sb.append("[");
				sb.append(name);
				sb.append(",\"d\",[");
				if (depth != 1) {
					File[] fa = path.listFiles();
					// If the folder cannot be listed, the exception from sorting makes this node
					// null.
					Arrays.sort(fa, FILES_COMPARE);
					String node = "";
					for (int i=0; i<fa.length; i++) {
						String newnode = ls(fa[i], depth-1);
						// Null children are dropped, but an empty string still counts. A comma
						// goes in before a child only when the text appended just before it was
						// non-empty.
						if (newnode != null) {
		   					if (node.length() > 0) sb.append(',');
		   					sb.append(node = newnode);
						}
					}
				}
				sb.append("],\"");
				long time = path.lastModified();
				// Formatted in the local time zone; the raw millisecond value follows, so clients
				// get both forms.
				sb.append((new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(time));
				sb.append("\",");
				sb.append(time);
				sb.append(']');
			}
	   		else if (path.isFile()) {
	   			sb.append("[");
	   			sb.append(name);
	   			sb.append(",\"f\",");
	   			sb.append(path.length());
	   			sb.append(",\"");
				long time = path.lastModified();
	   			sb.append((new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(time));
	   			sb.append("\",");
	   			sb.append(time);
	   			sb.append(']');
	   		}
		}
		catch (Exception e) {
			return null;
		}
   		return sb.toString();
	}
	
	/**
	 * Compares lowercased names, so "b.txt" sorts between "A.txt" and "C.txt"; names that differ
	 * only in case compare as equal.
	 */
	final static Comparator<File> FILES_COMPARE = new Comparator<File>() {
		public int compare(File f1, File f2) {
			return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
		}
	};
	
	
	// zip
	
	static void zip(ZipOutputStream out, File path, File basepath, String[] exclude) throws Exception {
		final int FILEBUFFER = 2048;
		
		// basename is the prefix stripped from entry names; a null basepath keeps full paths.
		String canonical = null, basename = (basepath != null) ? basepath.getPath(): "";
		// Only folders are walked. Plain files passed here, lost+found, dot-prefixed names other
		// than "." itself, and "~" names are skipped silently.
		try {if (!path.isDirectory() || path.getName().equals("lost+found") ||
				((path.getName().startsWith(".")) && !path.getName().equals(".")) ||
				path.getName().startsWith("~")) return;}
		catch (Exception e) {throw e;}
		
		canonical = path.getCanonicalPath();
		
		// An excluded folder is matched by canonical path and skipped with all its contents. For
		// example, "./logs" drops the working directory's logs folder however the walk reached it.
		if (canonical != null && exclude != null) {
			for (int i = 0; i < exclude.length; i++) {
				if (canonical.equals(new File(exclude[i]).getCanonicalPath())) return;
			}
		}
		File[] fa = path.listFiles();
		byte data[] = new byte[FILEBUFFER];
		for (int i = 0; i < fa.length; i++) {
			// Dot and tilde files, and entries whose path text is exactly "./raldabex.jar" or
			// begins "./hs_err_pid", are left out. Every other entry recurses, and the folder test
			// above then ignores non-folders.
			if (fa[i].isFile() && !fa[i].getName().startsWith(".") && !fa[i].getName().startsWith("~") &&
					!fa[i].getPath().equals("./raldabex.jar") && !fa[i].getPath().startsWith("./hs_err_pid")) {
				int counter = 0;
				BufferedInputStream source = new BufferedInputStream(new FileInputStream(fa[i]), FILEBUFFER);
				String entryname = fa[i].getPath();
				// Makes entry names relative: with basepath "data", the file "data/a/b.txt"
				// becomes "a/b.txt"; the +1 drops the separator.
				if (basename.length() > 0 && entryname.startsWith(basename)) entryname = entryname.substring(basename.length() + 1);
				out.putNextEntry(new ZipEntry(entryname));
				while ((counter = source.read(data, 0, FILEBUFFER)) != -1) out.write(data, 0, counter);
				source.close();
			}
			else zip(out, fa[i], basepath, exclude);
		}
	}
	
	/**
	 * Sums the lengths of the non-hidden plain files directly inside path, leaving out
	 * "./raldabex.jar"; a non-folder gives 0.
	 */
	static long zipSize(File path, String[] exclude) throws Exception {
		String canonical = null;
		long size = 0;
		if (path.isDirectory()) {
			// canonical is set only when path is the working directory itself, so the exclusion
			// list is consulted only then, and an excluded working directory yields 0.
			if (path.getCanonicalPath().equals((new File(".")).getCanonicalPath())) {
				canonical = path.getCanonicalPath();
			}
			if (canonical != null && exclude != null) {
				for (int i = 0; i < exclude.length; i++) {
					if (canonical.equals(new File(exclude[i]).getCanonicalPath())) return 0;
				}
			}
			File[] fa = path.listFiles();
			for (int i = 0; i < fa.length; i++) {
				if (fa[i].isFile() && !fa[i].getName().startsWith(".") && !fa[i].getPath().equals("./raldabex.jar")) {
					size = size + (fa[i].isFile() ? fa[i].length() : zipSize(fa[i], exclude));
				}
			}
			return size;
		}
		return size;
	}
	
	// open
	
	static String open(String path, int lines) {
		// Returns "Content:" followed by the read lines, each ending in CRLF. It returns an empty
		// string when the path is not a readable file, and null when the check or the read fails.
		// A lines value of 0 or less means no limit.
		StringBuffer sb = new StringBuffer();
		int linecounter = (lines > 0) ? lines : Integer.MAX_VALUE;
		try {
			File f = new File(path);
			pathSanityCheck(f, false);
			if (f.canRead() && f.isFile()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
				String line;
				sb.append("Content:");
				while ((line = in.readLine()) != null && linecounter-- > 0) {
					sb.append(line); sb.append("\r\n");
				}
				in.close();
			}
			return sb.toString();
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * A file comes back as raw bytes. A folder comes back as an in-memory zip whose entry names
	 * are relative to the folder's parent, so they keep the folder name, and ./logs and ./motion
	 * are left out. Any failure gives null.
	 */
	static byte[] byteOpen(String path) {
		try {
			File f = new File(path);
			pathSanityCheck(f, false);
			if (!f.canRead()) return null;
			if (f.isFile()) return (new RaldabexFile(".", path)).getBytes();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(bout));
			String[] exclude = {"./logs", "./motion"};
			zip(zout, f, f.getParentFile(), exclude);
			// Closing first flushes the buffered stream and writes the zip's central directory;
			// reading bout earlier would give an incomplete archive.
			zout.close();
			byte[] data = bout.toByteArray();
			return data;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	// delete
	
	static boolean delete(String path) {
		try {
			File f = new File(path);
			// The working directory itself passes this check. The parent's time is bumped before
			// deletion, even if the delete then fails.
			pathSanityCheck(f, false);
			setParentModified(f);
			return f.delete();
		}
		catch (Exception e) {
			return false;
		}
	}
	
	static boolean delete(String[] paths) {
		boolean ret = false;
		try {
			// The non-short-circuit |= tries every path; the result is true when at least one
			// deletion succeeded.
			for (int i = 0; i < paths.length; i++) ret |= delete(paths[i]);
			return ret;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	static boolean delete(String path, boolean recursive) {
		if (recursive) try {
			File f = new File(path);
			// The working directory itself is refused here. Children are removed depth-first
			// before the folder, and their results are ignored; the final delete fails if any
			// child remained.
			pathSanityCheck(f, true);
			if (f.isDirectory()) {
				File[] files = f.listFiles();
				for (int i = 0; i < files.length; i++) {
					delete(files[i].getAbsolutePath(), true);
				}
			}
			setParentModified(f);
			return f.delete();
		}
		catch (Exception e) {
			return false;
		}
		else return delete(path);
	}

	static boolean delete(String[] paths, boolean recursive) {
		boolean ret = false;
		try {
			// Same rule as above: every path is tried, and true means at least one succeeded.
			for (int i = 0; i < paths.length; i++) ret |= delete(paths[i], recursive);
			return ret;
		}
		catch (Exception e) {
			return false;
		}
	}

	// mkdir
	
	static boolean mkdir(String path) {
		try {
			File f = new File(path);
			// An existing folder counts as success. Only one level is created, so the parent must
			// already exist. A new folder is made writable for all users.
			pathSanityCheck(f, true);
			if (!f.isDirectory()) {
				if (!f.mkdir()) return false;
				f.setWritable(true, false);
				setParentModified(f);
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	// upload
	
	static int upload(String path, String data) {
		try {
			File destFile = new File(path);
			pathSanityCheck(destFile, false);
			File parent = destFile.getParentFile();
			// Only one missing level is created; a failed mkdir is not reported here, and it
			// surfaces when the temp file cannot be opened.
			if (parent != null && !parent.isDirectory()) {
				if (parent.mkdir()) {
					parent.setWritable(true, false);
					setParentModified(parent);
				}
			}
			// The temp file sits in the same folder, so the rename stays within it; the ".~"
			// prefix also hides it from ls and zip.
			File tempFile = new File(parent, (isWindows ? "_" : ".~") + destFile.getName());
			PrintWriter out = new PrintWriter(tempFile, "UTF-8");
			BufferedReader in = new BufferedReader(new StringReader(data));
			String line;
			boolean firstLine = true;
			// Line endings are rewritten with the platform separator, and there is no trailing
			// newline: "a\r\nb\n" becomes "a", separator, "b".
			while ((line = in.readLine()) != null) {
				if (firstLine == false) out.println(); else firstLine = false;
				out.print(line);
			}
			in.close();
			out.close();
			// File.renameTo does not replace an existing target on Windows, so the old file is
			// removed first.
			if (isWindows) destFile.delete();
			tempFile.renameTo(destFile);
			destFile.setWritable(true, false);
			setParentModified(destFile);
			fileEvents(path);
			// Returns the character count of the input, not the number of bytes written.
			return data.length();
		}
		catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Parses a multipart body with a state machine. State 0 collects the first line as the
	 * delimiter, prefixed with CRLF. State 1 collects headers up to the blank line, and state 2
	 * scans for the delimiter that ends the content. For example,
	 * "--B\r\n…filename=\"a.txt\"\r\n\r\nhello\r\n--B--\r\n" gives the delimiter "\r\n--B" and
	 * writes the 5 bytes of "hello" as a.txt.
	 */
	static int upload(String path, byte[] post, boolean expand, String session, String userid, String rem) {
		String boundary = "\r\n"; String header = "";
		int state = 0;
		int fileBegin = 0, fileEnd = 0;
		try {
			File destPath = new File(path);
			pathSanityCheck(destPath, false);
			for (int i = 0; i < post.length; i++) {
				switch (state) {
					case 0:
						if (post[i] == '\r') {
							// A CR without LF rejects the whole body with -1, and a CR as the last
							// byte throws, which also returns -1.
							if (post[i+1] == '\n') {state++; i++;} else return -1;
						}
						else boundary = boundary + (char)post[i];
						break;
					case 1:
						if (post[i] == '\r' && post[i+1] == '\n' && post[i+2] == '\r' && post[i+3] == '\n') {
							state++; fileBegin = i+4; i += 4;
						}
						else header = header  + (char)post[i];
						break;
					case 2:
						for (int p = 0; p < boundary.length(); p++) {
							if ((char)post[i+p] != boundary.charAt(p)) {state = 2; break;} else state = 3;
						}
						if (state == 3) {
							// fileEnd is the byte before the CRLF. The extra step plus the loop
							// increment skip that CRLF, so state 0 rereads the delimiter text as
							// the next part's delimiter.
							fileEnd = i - 1; i += 1;
							// A part with empty content is not written.
							if (fileBegin <= fileEnd) {
								int nb = header.indexOf("filename=\"");
								// A part without filename=" aborts with -1, and parts already
								// saved stay on disk.
								if (nb == -1) return -1;
								nb += 10;
								String filename = header.substring(nb, header.indexOf('\"', nb));
								int ps1 = filename.lastIndexOf('/');
								int ps2 = filename.lastIndexOf('\\');
								// Client folder names are cut after the last / or \, so
								// "C:\x\a.txt" becomes "a.txt".
								if (ps1 != -1 || ps2 != -1) filename = filename.substring(((ps1>=ps2 ? ps1 : ps2)+1));
								File tempFile = new File(destPath, (isWindows ? "_" : ".~") + filename);
								File destFile = new File(destPath, filename);
								pathSanityCheck(destFile, false);
								File parent = destFile.getParentFile();
								if (!parent.isDirectory()) {
									if (parent.mkdir()) {
										parent.setWritable(true, false);
										setParentModified(parent);
									}
								}
								// With expand set, a .zip or .hsp is unpacked instead of saved. If
								// unzip returns false, because of another extension or a failure,
								// the raw bytes are saved. Only saved files reach userCommand.
								if (!expand || !unzip(destFile, new ByteArrayInputStream(post, fileBegin, fileEnd-fileBegin+1))) {
									FileOutputStream fos = new FileOutputStream(tempFile);
									fos.write(post, fileBegin, fileEnd-fileBegin+1);
									fos.close();
									if (isWindows) destFile.delete();
									tempFile.renameTo(destFile);
									destFile.setWritable(true, false);
									setParentModified(destFile);
									fileEvents(destFile.getPath());
									if (session != null && userid != null && rem != null) {
										userCode.userCommand(session, userid, rem, filename);
									}
								}
							}
							state = 0; boundary = "\r\n"; header = "";
						}
						break;
				}
			}
			return post.length;
		}
		catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * For a .zip, it extracts into the zip's folder only the entries whose names start with the
	 * zip name minus ".zip", so "site.zip" keeps "site/…". For a .hsp, it extracts every entry
	 * relative to the working directory. Other names give false. A failed entry check aborts with
	 * false, and entries already written remain.
	 */
	static boolean unzip(File zipfile, ByteArrayInputStream data) {
		final int FILEBUFFER = 4096;
		byte[] buffer = new byte[FILEBUFFER];
		try {
			String zipname = zipfile.getName(), zipnamelower = zipname.toLowerCase();
			int filetype;
			if (zipnamelower.endsWith(".zip")) filetype = 1;
			else if (zipnamelower.endsWith(".hsp")) filetype = 2;
			else return false;
			String basepath, zipbasepath;
			if (filetype == 1) {
				basepath = zipfile.getParent();
				zipbasepath = zipname.substring(0, zipname.length() - 4);
			}
			else {
				basepath = ".";
				zipbasepath = null;
			}
			ZipInputStream zin = new ZipInputStream(data);
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				if (filetype == 2 || entry.getName().startsWith(zipbasepath)) {
					if (!entry.isDirectory()) {
						File entryfile = new File(basepath, entry.getName());
						pathSanityCheck(entryfile, false);
						// Creates any missing ancestor folders of the entry, top-down.
						FileServer.mkdir(entryfile.getParentFile());
						if (isWindows) entryfile.delete();
		   				FileOutputStream fos = new FileOutputStream(entryfile);
		   				int len;
		   				while ((len = zin.read(buffer)) > 0) fos.write(buffer, 0, len);
		   				fos.close();
		   				entryfile.setWritable(true, false);
		   				setParentModified(entryfile);
					}
				}
				zin.closeEntry();
			}
			zin.close();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	// modified
	
	static String modified(String[] path, long[] timestamp) {
		boolean enough = false;
		String ret = "";
		StringBuffer sb = new StringBuffer();
		try {
			long ts[] = new long[path.length];
			for (int s = 0; s < 10; s++) {
				for (int i = 0; i < path.length; i++) {
					if (path[i].equals("runts")) ts[i] = SystemState.runTimeStampGet();
					else if (path[i].equals("startts")) ts[i] = SystemState.startTimeStampGet();
					else {
						File f = new File(path[i]);
						// Paths are checked only in the first round; later rounds reuse the same
						// names.
						if (s == 0) pathSanityCheck(f, false);
						ts[i] = f.lastModified();
					}
					if (timestamp[i] != ts[i]) enough = true;
				}
				if (enough) break;
				Thread.sleep(1000);
			}
			sb.append(ts[0]);
			for (int i = 1; i < ts.length; i++) {
				sb.append(',');
				sb.append(ts[i]);
			}
			ret = sb.toString();
		}
		catch (Exception e) {
			return null;
		}
		return ret;
	}
	
	// rename
	
	static boolean rename(String from, String to) {
		try {
			File ffrom = new File(from);
			File fto = new File(to);
			// Both ends refuse the working directory itself, so it can neither be renamed nor
			// become a target.
			pathSanityCheck(ffrom, true);
			pathSanityCheck(fto, true);
			return ffrom.renameTo(fto);
		}
		catch (Exception e) {
			return false;
		}
	}
	
	// move
	
	static int move(String[] from, String to, boolean overwrite) {
		int n = 0;
		try {
			File[] ffrom = new File[from.length], fdest = new File[from.length];
			File fto = new File(to);
			pathSanityCheck(fto, false);
			if (fto.isDirectory() && fto.canWrite()) {
				for (int i = 0; i < ffrom.length; i++) {
					ffrom[i] = (new File(from[i])).getCanonicalFile();
					pathSanityCheck(ffrom[i], false);
					fdest[i] = (new File(fto, ffrom[i].getName())).getCanonicalFile();
					pathSanityCheck(fdest[i], false);
					if (ffrom[i].equals(fdest[i])) return -2; // cannot move a file onto itself
					if (!overwrite && fdest[i].exists()) return -1;
				}
				for (int i = 0; i < ffrom.length; i++) {
					try {
						// An existing destination is deleted recursively before the rename;
						// per-item failures are swallowed so the rest still move.
						if (fdest[i].exists()) delete(fdest[i].getCanonicalPath(), true); // remove the existing destination
						if (ffrom[i].renameTo(fdest[i])) n++;
					}
					catch (Exception e) {
					}
				}
				return n;
			}
		}
		catch (Exception e) {
		}
		return 0; // nothing moved, bad destination
	}
	
	// copy
	
	static int copy(String[] from, String to, boolean overwrite) {
		int n = 0;
		long size = 0;
		try {
			File[] ffrom = new File[from.length], fdest = new File[from.length];
			File fto = new File(to);
			pathSanityCheck(fto, false);
			if (fto.isDirectory() && fto.canWrite()) {
				for (int i = 0; i < ffrom.length; i++) {
					ffrom[i] = (new File(from[i])).getCanonicalFile();
					pathSanityCheck(ffrom[i], false);
					fdest[i] = (new File(fto, ffrom[i].getName())).getCanonicalFile();
					pathSanityCheck(fdest[i], false);
					if (ffrom[i].equals(fdest[i])) return -2; // cannot copy a file onto itself
					if (!overwrite && fdest[i].exists()) return -1; // file exists
					// Each source is measured against the budget that remains. Two 60 MB files
					// give 60 MB, then 60 MB again against a remaining 40 MB, for a total of 120
					// MB, so -3 is returned before anything is copied.
					long r = recursiveFileSize(ffrom[i].getPath(), SIZE_LIMIT - size);
					size += r;
					if (r < 0 || size > SIZE_LIMIT) return -3; // size limit exceeded
				}
				for (int i = 0; i < ffrom.length; i++) n += copy(ffrom[i], fdest[i]);
				return n;
			}
		}
		catch (Exception e) {
		}
		return 0; // nothing copied, bad destination
	}
	
	/**
	 * Returns the number of items created, counting a folder itself: a folder holding two files
	 * gives 3. A hidden source gives 0, as does any exception. A source that is neither file nor
	 * folder still counts 1.
	 */
	static int copy(File from, File to) throws Exception {
		int n = 1;
		try {
			if (from.isHidden()) return 0;
			if (from.isDirectory()) {
				// Refuses copying a folder into its own subtree, which would recurse without end;
				// the separator keeps "/a/bc" from counting as inside "/a/b".
				if (to.getCanonicalPath().startsWith(from.getCanonicalPath() + File.separator)) return 0;
				if (!to.isDirectory()) mkdir(to);
				File[] fa = from.listFiles();
				for (int i = 0; i < fa.length; i++) {
					n += copy(fa[i], new File(to, fa[i].getName()));
				}
				return n;
			}
			if (from.isFile()) {
				if (isWindows) to.delete();
				FileInputStream ins = new FileInputStream(from);
				FileOutputStream outs = new FileOutputStream(to);
				FileChannel in = ins.getChannel(), out = outs.getChannel();
				// Copies the whole file through the channels in one transfer, starting at offset
				// 0.
				in.transferTo(0, in.size(), out);
				ins.close(); outs.close();
				to.setWritable(true, false);
			}
			return n;
		}
		catch (Exception e) {
			return 0;
		}
	}
	
	// duplicate file or folder
	
	static int duplicate(String from, String to) {
		try {
			File ffrom = new File(from);
			File fto = new File(to);
			pathSanityCheck(ffrom, false);
			pathSanityCheck(fto, false);
			if (fto.exists()) return -1; // file exists
			else if (ffrom.isDirectory()) {
				if (recursiveFileSize(from, SIZE_LIMIT) >= 0) return copy(ffrom, fto);
				else return -3; // size limit exceeded
			}
			else if (!ffrom.isFile()) return 0; // nothing copied
			else return copy(ffrom, fto);
		}
		catch (Exception e) {
		}
		return 0;
	}
	
	/**
	 * Returns total bytes, or -2 once the running total passes limit, -1 on an exception such as
	 * an unlistable folder, and 0 for a missing path. Each child gets the remaining budget; a
	 * single file larger than limit is returned as its length, and the caller compares it.
	 */
	private static long recursiveFileSize(String pathname, long limit) {
		try {
			File f = new File(pathname);
			if (f.isDirectory()) {
				long r, size = 0;
				File[] fa = f.listFiles();
				for (int i = 0; i < fa.length; i++) {
					r = recursiveFileSize(fa[i].getPath(), limit - size);
					if (r < 0) return r;
					size += r;
					if (size > limit) return -2;
				}
				return size;
			}
			else if (!f.isFile()) return 0;
			else return f.length();
		}
		catch (Exception e) {
			return -1;
		}
	}
	
	private static void pathSanityCheck(File f, boolean rootExclusion) throws Exception {
		// rejects paths outside of the working directory, including partial name matches of the root
		File root = new File(".");
		String p, r;
		// Canonical paths resolve symbolic links through the file system, while the newer branch
		// normalizes "a/../b" textually without following links.
		if (raldabex.JAVA_VERSION <= 6) {
			p = f.getCanonicalPath();
			r = root.getCanonicalPath();
		}
		else {
			p = f.toPath().toAbsolutePath().normalize().toString();
			r = root.toPath().toAbsolutePath().normalize().toString();
		}
		// Avoids a doubled separator when the working directory is the file-system root.
		String rootPrefix = r.endsWith(File.separator) ? r : r + File.separator;
		if (!p.equals(r) && !p.startsWith(rootPrefix)) throw new SecurityException("FileServer - pathSanityCheck Violation");
		// rootExclusion also refuses the working directory itself.
		if (rootExclusion && p.equals(r)) throw new SecurityException("FileServer - pathSanityCheck Root Violation");
	}

	private static void setParentModified(File f) {
		try {
			// getAbsoluteFile gives a relative name such as "a.txt" a parent folder. Failures,
			// such as a path with no parent, are ignored.
			f.getAbsoluteFile().getParentFile().setLastModified(System.currentTimeMillis());
		}
		catch (Exception e) {};
	}

	/**
	 * Recursion climbs to a null parent first, so ancestors are created top-down; each new folder
	 * is made writable for all users, and no path check is applied.
	 */
	private static void mkdir(File f) {
		try {
			if (f != null) {
				mkdir(f.getParentFile());
				if (f.mkdir()) f.setWritable(true, false);
			}
		}
		catch (Exception e) {};
	}
	
	
	private static void fileEvents(String path) {
		// Matches any .txt path containing "events" anywhere, such as "conf/events.txt" or
		// "myevents/x.txt".
		if (path.endsWith(".txt") && path.contains("events")) events.eventsFileCheckLoad();
	}
	
}
