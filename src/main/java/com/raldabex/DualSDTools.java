/*
 * Mirrors selected directories and files from the running system onto a second SD card partition
 * mounted at ALT_ROOT_NAME, then reports the run to a registered driver. mirror returns at once
 * without a hook and skips a run while another is in progress. It mounts the partition if needed,
 * syncs DIRS recursively and FILES one by one, and unmounts after an error. It then passes elapsed
 * seconds and a status to the driver: the number of changes, -1 after any error, or -2 when the
 * partition cannot be mounted. copy skips files whose modification time already matches and
 * rewrites only differing blocks, while delete spares ESSENTIAL_FILES under the alternate root.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;

class DualSDTools {
	/**
	 * Mirrored paths go under this root by their absolute path, so "/etc/ssh" lands in
	 * "/mnt/alt/etc/ssh".
	 */
	static final String ALT_ROOT_NAME = "/mnt/alt";
	static final String ALT_DEVICE_NAME = "/dev/mmcblk1p2";
	/**
	 * Copied individually; a source that is missing while its copy exists makes copy throw, so the
	 * run counts as failed.
	 */
	static final String FILES[] = {
			"/etc/network/interfaces",
			"/etc/resolv.conf",
			"/etc/dhcpcd.conf",
			"/etc/wpa_supplicant/wpa_supplicant.conf"
			};
	/**
	 * "." is the working directory, mirrored to its own absolute path under the alternate root.
	 */
	static final String DIRS[] = {
			".",
			"/etc/ssh"
			};
	/**
	 * Resolved against the working directory, so they are protected at that absolute location
	 * under the alternate root.
	 */
	static final String ESSENTIAL_FILES[] = {
			"access.ini",
			"license.txt",
			"raldabex.ini",
			"raldabex.jar",
			"com/raldabex/user.class"
			};
	/**
	 * Only one hook is held at a time; mirror does nothing while it is null.
	 */
	private static Object driverHook = null;
	/**
	 * Set while a run is in progress so a concurrent caller returns immediately.
	 */
	private static Boolean semaphore = false;

	static void registerHook(Object driver) {
		driverHook = driver;
	}
	
	/**
	 * Clears the hook only when the same object is passed back.
	 */
	static void unregisterHook(Object driver) {
		if (driver.equals(driverHook)) {
			driverHook = null;
		}
	}
	
	static void mirror() {
	    if (driverHook != null) {
			synchronized(semaphore) {
				if (semaphore) {
					return;
				}
				else {
					semaphore = true;
				}
			}
	    	long now = System.nanoTime();
	    	int status = 0;
	    	// -1 is sticky, and other results add up: directories returning 3 and 0 plus two
	    	// copied files give 5.
	    	if (checkAndSetAltRoot()) {
				for (int i=0; i<DIRS.length; i++) {
					int ret = mirror(new File(DIRS[i]), new File(ALT_ROOT_NAME, new File(DIRS[i]).getAbsolutePath()));
					if (ret == -1) {
						status = -1;
					} else if (status != -1) {
						status += ret;
					}
				}
				for (int i=0; i<FILES.length; i++) {
					try {
						if (copy(new File(FILES[i]), new File(ALT_ROOT_NAME, FILES[i])) && status != -1) {
							status += 1;
						}
					} catch (Exception e) {status = -1;}
				}
	    	} else {
	    		// -2 means the device is absent or the mount did not take effect; nothing is
	    		// unmounted then.
	    		status = -2;
	    	}
	    	// After a successful run the partition stays mounted, and the next run recognises that
	    	// through /proc/mounts.
	    	if (status == -1) {
	    		unmountAltRoot();
	    	}
			if (driverHook instanceof drivers.ionopimax.Driver) {
				drivers.ionopimax.Driver driver =  (drivers.ionopimax.Driver) driverHook;
				// Nanoseconds are converted to rounded seconds, so 2.6e9 ns is reported as 3.
				driver.dualSdSyncWriteStatus(Math.round((System.nanoTime() - now) / 1000000000.0), status);
			}
			else if (driverHook instanceof drivers.strato.Driver) {
				drivers.strato.Driver driver =  (drivers.strato.Driver) driverHook;
				driver.dualSdSyncWriteStatus(Math.round((System.nanoTime() - now) / 1000000000.0), status);
			}			
			semaphore = false;
	    }
	}
	
	/**
	 * Returns false without the device, true if it is already mounted at the root, and otherwise
	 * prepares the directory, runs mount and confirms the result through /proc/mounts.
	 */
	private static boolean checkAndSetAltRoot() {
		try {
			if (!new File(ALT_DEVICE_NAME).exists()) {
				return false;
			}
			if (ALT_ROOT_NAME.equals(getDeviceMountpoint(ALT_DEVICE_NAME))) {
				return true;
			}
			File altRoot = new File(ALT_ROOT_NAME);
			if (altRoot.isDirectory()) {
				// Clears whatever was left in the bare mount-point directory while keeping the
				// directory itself.
				delete(altRoot, false);
			} else {
				Files.createDirectories(altRoot.toPath());
			}
			String[] cmda = {"mount", ALT_DEVICE_NAME, ALT_ROOT_NAME};
			Runtime rt = Runtime.getRuntime();
			Process proc = rt.exec(cmda);
			BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			// Both output streams are read to the end before waitFor.
			while (brerr.readLine() != null) {}
			while (brout.readLine() != null) {}
			proc.waitFor();
			brerr.close();
			brout.close();
			if (!ALT_ROOT_NAME.equals(getDeviceMountpoint(ALT_DEVICE_NAME))) {
				return false;
			}
			return true;
		} catch (Exception e) {return false;}
	}
	
	private static void unmountAltRoot() {
		try {
			String[] cmda = {"umount", ALT_ROOT_NAME};
			Runtime rt = Runtime.getRuntime();
			Process proc = rt.exec(cmda);
			BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			while (brerr.readLine() != null) {}
			while (brout.readLine() != null) {}
			proc.waitFor();
			brerr.close();
			brout.close();
		} catch (Exception e) {}
	}
	
	/**
	 * Returns the second field of the first /proc/mounts line whose first field is the device, so
	 * "/dev/mmcblk1p2 /mnt/alt ext4 rw 0 0" gives "/mnt/alt". Reaching the end of the file makes
	 * readLine return null, and the method returns null.
	 */
	private static String getDeviceMountpoint(String device) {
		File MOUNTS = new File("/proc/mounts");
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(MOUNTS));
			String[] line;
			do {
				line = reader.readLine().trim().split("\\s+");
			} while (!line[0].equals(device));
			return line[1];
		} catch (Exception e) {return null;
		} finally {
			try {reader.close();} catch (Exception e1) {}
		}
	}
		
	/**
	 * Collects the relative paths of both trees, makes each source entry match in the destination,
	 * then removes destination entries absent from the source. Returns the number of changes, or
	 * -1 on the first exception.
	 */
	private static int mirror(File source, File dest) {
		HashSet<Path> sourceFiles = new HashSet<Path>();
		HashSet<Path> destFiles = new HashSet<Path>();
		Path sourcePath = source.getAbsoluteFile().toPath().normalize();
		Path destPath = dest.getAbsoluteFile().toPath().normalize();
		String sourceFileName = "undefined";
		int filesSynced = 0;
		
		try {
			listFiles(sourcePath, sourcePath, sourceFiles);
			listFiles(destPath, destPath, destFiles);

			for (Path p : sourceFiles) {
				sourceFileName = p.toString();
				Path sp = sourcePath.resolve(p);
				if (Files.isSymbolicLink(sp)) {
					Path destLink = destPath.resolve(p);
					Path target = Files.readSymbolicLink(sp); 
					// An existing link with the same target is left untouched.
					if (Files.isSymbolicLink(destLink)) { // exists as symlink
						if (!Files.readSymbolicLink(destLink).equals(target)) {
							Files.deleteIfExists(destLink);
							Files.createSymbolicLink(destLink, target);
							filesSynced+=1;
						}
					} else if (Files.exists(destLink)) { // exists as non-link
						// A file or directory in the way is removed recursively before the link is
						// created.
						delete(destLink.toFile(), true);
						Files.createSymbolicLink(destLink, target);
						filesSynced+=1;
					} else {
						Files.createDirectories(destLink.getParent());
						Files.createSymbolicLink(destLink, target);
						filesSynced+=1;
					}
				} else if (!Files.isDirectory(sp)) {
					File destFile = new File(destPath.toFile(), p.toString());
					// A destination symlink is removed first so the copy becomes a real file
					// instead of writing through the link.
					if (Files.isSymbolicLink(destFile.toPath())) {
						Files.deleteIfExists(destFile.toPath());
						filesSynced+=1;
					}
					if (copy(sp.toFile(), destFile)) {
						filesSynced+=1;
					}
				}
			}
			sourceFileName = "undefined";
			// An empty or missing source tree lists nothing, and this guard then keeps it from
			// wiping the destination.
			if (sourceFiles.size() > 0) {
				for (Path p : destFiles) {
					sourceFileName = p.toString();
					if (!sourceFiles.contains(p)) {
						delete(new File(destPath.toFile(), p.toString()), true);
						filesSynced+=1;
					}
				}
			}
		} catch (Exception e) {
			raldabex.errorLog("Dual SD Sync Engine: Exception while synching " + sourceFileName + ": " + e);
			return -1;
		}
		return filesSynced;
	}
	
	/**
	 * Returns false when modification times already match. Otherwise it compares and rewrites in
	 * 64 KiB blocks, truncates to the source size, and copies the modification time and POSIX
	 * permissions before returning true. A 150 KiB file is checked at offsets 0, 64 KiB and 128
	 * KiB, the last block holding 22 KiB.
	 */
	private static boolean copy(File source, File dest) throws Exception {
	  final int FILE_BLOCK_SIZE = 64 * 1024;
	  FileChannel sourceChannel = null;
	  FileChannel destChannel = null;
	  ByteBuffer sourceBuffer = ByteBuffer.allocate(FILE_BLOCK_SIZE);
	  ByteBuffer destBuffer = ByteBuffer.allocate(FILE_BLOCK_SIZE);
	  // Modification time is the only change test; a missing destination reports 0, so it differs
	  // unless the source is missing too.
	  if (source.lastModified() == dest.lastModified()) { 
		  return false;
	  }
	  try{
		  File destDir = dest.getParentFile();
		  if (!destDir.isDirectory()) {
			  Files.createDirectories(destDir.toPath());
		  }
		  sourceChannel = FileChannel.open(source.toPath(), StandardOpenOption.READ);
		  // READ is needed as well so the existing destination bytes can be compared.
		  destChannel = FileChannel.open(dest.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.READ);
		  long sourceSize = sourceChannel.size();
		  if (sourceSize > 0) {
			  for (long p=0; p<sourceSize; p += FILE_BLOCK_SIZE) {
				  sourceBuffer.clear();
				  destBuffer.clear();
				  int sourceLen = sourceChannel.read(sourceBuffer, p);
				  int destLen = destChannel.read(destBuffer, p);
				  sourceBuffer.position(0);
				  destBuffer.position(0);
				  // A block is rewritten when the read lengths differ, for example when the
				  // destination is shorter and returns fewer bytes or -1, or when the buffer
				  // contents differ.
				  if (sourceLen != destLen || sourceBuffer.compareTo(destBuffer) != 0) {
					  sourceBuffer.position(0);
					  // The limit is set to the bytes actually read so only they are written at
					  // offset p.
					  sourceBuffer.limit(sourceLen);
					  if (destChannel.write(sourceBuffer, p) != sourceLen) {
						  throw new IOException("write error");
					  }
				  }
			  }
		  }
		  // Drops any tail left from a longer destination, including when the source is empty.
		  destChannel.truncate(sourceSize);
		  // Setting the time after writing lets the next run skip this unchanged file.
		  dest.setLastModified(source.lastModified());
		  Files.setPosixFilePermissions(dest.toPath(), Files.getPosixFilePermissions(source.toPath()));
	  } finally{
	    sourceChannel.close();
	    destChannel.close();
	  }
	  return true;
	}
	
	/**
	 * Deletes children first; with self false, f itself is kept. Essential files under the
	 * alternate root are never removed but still report true, so their parent directories fail to
	 * delete without an exception.
	 */
	private static boolean delete(File f, boolean self) throws Exception {
	  if (f.isDirectory()) {
		  File[] files = f.listFiles();
		  for (int i=0; i<files.length; i++) {
			  delete(files[i], true);
		  }
	  }
	  if (self) {
		  return isEssentialFile(f) ? true : f.delete();
	  } else {
		  return true;
	  }
	}
	
	private static boolean isEssentialFile(File f) throws Exception {
		for (int i=0; i<ESSENTIAL_FILES.length; i++) {
			// Exact path match, so "access.ini" with working directory /opt/app protects only
			// /mnt/alt/opt/app/access.ini.
			if (f.equals(new File(ALT_ROOT_NAME, new File(ESSENTIAL_FILES[i]).getAbsolutePath()))) {
				return true;
			}
		}
		return false;		
	}
	
	/**
	 * Adds every path below root relative to root, never root itself. It does not descend into
	 * symlinked directories, so a link appears as a single entry, and a missing root adds nothing.
	 */
	private static void listFiles(Path root, Path dir, HashSet<Path> files) throws Exception {
		if (!dir.equals(root)) {
			files.add(root.relativize(dir));
		}
		if (!Files.isSymbolicLink(dir) && Files.isDirectory(dir)) {
			File[] fa = dir.toFile().listFiles();
			for (int i=0; i<fa.length; i++) {
				listFiles(root, fa[i].toPath(), files);
			}
		}
	}
}
