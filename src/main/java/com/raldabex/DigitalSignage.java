/*
 * Runs a set of signage displays, each a thread that cycles through an ordered list of file
 * images, blank slides and camera feeds, and shows every item either through web UI elements (mode
 * 0) or as commands to a stream service (mode 1). loadFiles reads digitalsign.ini, scans
 * www/<project>/img/DSImg/ for display folders and rebuilds the static dspls map; per-item
 * settings are read with user.varGet and written back with user.varSet. command() handles UI
 * events such as paging, reordering, editing, adding or deleting slides and assigning masters, and
 * returns a page name, "" or null. start() must succeed before command() does anything. A master's
 * thread also advances each of its slaves, and slave threads are never started.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Vector;

public abstract class DigitalSignage {

	private static String projectName;
	/**
	 * IMAGE_LINES and DISPLAY_LINES are the rows per UI page of images and of displays;
	 * DEFAULT_TIME is the seconds an item stays up when no time is stored.
	 */
	private static final int IMAGE_LINES = 4, DISPLAY_LINES = 7, DEFAULT_TIME = 15; 
	
	/**
	 * Insertion order matters: positions in values() serve as display numbers and UI row indexes.
	 */
	private static LinkedHashMap<String, Display> dspls;
	/**
	 * After ds.select.display this is the very Vector of selected_displ, so edits reach the
	 * running display thread's list.
	 */
	private static Vector<Image> imgs;
	private static Display selected_displ;
	
	private static abstract class DisplayController {
		
		/**
		 * Only masters are started, because each master's run loop also drives its slaves.
		 */
		static void start() {
			for (Display d : dspls.values())
				if (d.master == null)
					d.start();
		}
		static void stop() {
			// Settings are saved before the interrupt; the interrupt ends run() through the
			// InterruptedException thrown by sleep.
			for (Display d : dspls.values()) {
				d.save();				
				d.interrupt();
			}
		}
		/**
		 * Threads cannot be restarted, so loadFiles builds new Display objects; if loading fails,
		 * the displays stay stopped.
		 */
		public static void restart() {
			stop();
			if (loadFiles())
				start();
			else
				user.errorLog("DigitalSignage - error loading images");
		}
	}
	
	/**
	 * A file image whose text, visibility, time and index are stored under keys of the form
	 * ds.img.<path>.<field>!.
	 */
	static class Image {
		String path, text;
		boolean visibile;
		/**
		 * index is the position in the display's list; -1 means no position was stored.
		 */
		int time, index;
		
		Image() {
		}
		Image(String path) {
			this.path = path;
			
			text = user.varGet("ds.img."+path+".text!");
			if (text == null)
				text = "";
			String vis = user.varGet("ds.img."+path+".visibility!");
			// Visibility defaults to true; only a stored "false", in any case, hides the image.
			if (vis != null && vis.equalsIgnoreCase("false"))
				visibile = false;
			else
				visibile = true;
			String timeStr = user.varGet("ds.img."+path+".time!");
			// parseInt throws on null or non-numeric text, so an unset time falls back to
			// DEFAULT_TIME and an unset index to -1.
			try {
				time = Integer.parseInt(timeStr);
			} catch (Exception e) {
				time = DEFAULT_TIME;
			}
			String indexStr = user.varGet("ds.img."+path+".index!");
			try {
				index = Integer.parseInt(indexStr);
			} catch (Exception e) {
				index = -1;
			}
		}
		/**
		 * path is relative to DSImg, so "displays/lobby/a.png" gives "DSImg/displays/lobby/a.png".
		 */
		String getImagePath() {
			return "DSImg/"+path;
		}
		
		/**
		 * These change and store the index only; the caller must move the element in the Vector
		 * itself.
		 */
		public void moveDown() {
			index++;
			user.varSet("ds.img."+path+".index!", ""+index);
		}
		public void moveUp() {
			index--;
			user.varSet("ds.img."+path+".index!", ""+index);
		}
		
		public void setText(String text) {
			this.text = text;
			user.varSet("ds.img."+path+".text!", text);
		}
		public void setTime(int time) {
			this.time = time;
			user.varSet("ds.img."+imgs.get(edit_image_num).path+".time!", time+"");
		}
		public void setVisible(boolean v) {
			this.visibile = v;
			if (visibile)
				user.varSet("ds.img."+path+".visibility!", "true");
			else
				user.varSet("ds.img."+path+".visibility!", "false");
		}
		
	}
	/**
	 * A slide with no file; its state lives in varStr as index:time:text, and Display.updateVars
	 * stores the varStr of every blank.
	 */
	static class BlankImage extends Image {
		String varStr;
		
		public BlankImage(int index) {
			this.index = index;
			time = DEFAULT_TIME;
			text = "";
			visibile = true;
			
			// varStr is built at once so the new blank can be stored by the next updateVars.
			updateVar();
		}
		public BlankImage(String varStr) {
			this.varStr = varStr;
			
			// The limit of 3 keeps colons inside the text: "2:10:Hi: there" gives index 2, time 10
			// and text "Hi: there"; with no third field the text is "".
			String[] prms = varStr.split(":", 3);
			String index = prms[0], time = prms[1], text = (prms.length > 2 ? prms[2] : "");

			// A non-numeric index or time throws NumberFormatException to the caller.
			this.index = Integer.parseInt(index);
			this.time = Integer.parseInt(time);
			this.text = text;
			visibile = true;
		}
		
		@Override
		String getImagePath() {
			// Every blank shares one preview picture.
			return "DSImg/blankImg.png";
		}
		
		@Override
		public void moveDown() {
			index++;
			updateVar();
		}
		@Override
		public void moveUp() {
			index--;
			updateVar();
		}
		
		@Override
		public void setText(String text) {
			this.text = text;
			updateVar();
		}
		@Override
		public void setTime(int time) {
			this.time = time;
			updateVar();
		}
		
		private void updateVar() {
			varStr = index+":"+time+":"+text;
		}
	}
	/**
	 * A camera slide whose path holds the camera source; varStr is index:source:time:text:visible.
	 */
	static class CamImage extends Image {
		String varStr;
		
		public CamImage(int index) {
			this.index = index;
			path = "";
			time = DEFAULT_TIME;
			text = "";
			visibile = true;
			
			updateVar();
		}
		CamImage(String varStr) {
			this.varStr = varStr;
			
			String[] prms = varStr.split(":");
			
			String index = prms[0], source = prms[1], time = prms[2], text = prms[3], vis = prms[4];

			this.index = Integer.parseInt(index);
			this.path = source.replace("%3A", ":");
			this.time = Integer.parseInt(time);
			this.text = text.replace("%3A", ":");
			// Only the exact string "true" makes the camera visible.
			visibile = vis.equals("true");
		}
		
		@Override
		String getImagePath() {
			return "DSImg/camImg.png";
		}
		
		@Override
		public void moveDown() {
			index++;
			updateVar();
		}
		@Override
		public void moveUp() {
			index--;
			updateVar();
		}
		
		@Override
		public void setText(String text) {
			this.text = text;
			updateVar();
		}
		@Override
		public void setTime(int time) {
			this.time = time;
			updateVar();
		}
		@Override
		public void setVisible(boolean v) {
			visibile = v;
			updateVar();
		}
		
		public void setSource(String camSource) {
			this.path = camSource;
			updateVar();
		}
		
		private void updateVar() {
			varStr = index+":"+path.replace(":", "%3A")+":"+time+":"+text.replace(":", "%3A")+":"+visibile;	// a colon in the source or text is kept as %3A
		}
	}
	
	/**
	 * One thread per display; master holds the master's name, or null for a master, and slaves
	 * holds slave names. curr_image_idx starts at -1 so the first advance lands on item 0.
	 */
	static class Display extends Thread {
		int index;
		String name;
		Vector<Image> images;
		String master;
		Vector<String> slaves = null;
		int curr_image_idx = -1;
		
		public Display(String name, int index, Vector<Image> images) {
			this.name = name;
			this.index = index;
			this.images = images;
			String mast = user.varGet("ds.dspl."+name+".master!");
			// An empty or missing stored master makes this display a master.
			if (mast != null && !mast.equals(""))
				master = mast;
			else
				master = null;
			if (master == null) {
				String slvsStr = user.varGet("ds.dspl."+name+".slaves!");
				if (slvsStr != null) {
					// Slaves are stored colon-joined with a trailing colon, so "b:c:" gives [b,
					// c]; empty segments are skipped.
					String[] ss = slvsStr.split(":");
					slaves = new Vector<String>(ss.length);
					for (String s : ss)
						if (!s.equals(""))
							slaves.add(s);
				} else
					slaves = new Vector<String>();
			}
		}
		
		/**
		 * Writes the same format the constructor reads, clearing slaves for a slave and the master
		 * name for a master.
		 */
		public void save() {
			if (master == null) {
				user.varSet("ds.dspl."+name+".master!", "");
				StringBuffer slStr = new StringBuffer ();
				for (String s : slaves)
					slStr.append(s).append(":");
				user.varSet("ds.dspl."+name+".slaves!", slStr.toString());
			} else {
				user.varSet("ds.dspl."+name+".master!", master);
				user.varSet("ds.dspl."+name+".slaves!", "");
			}
		}
		
		/**
		 * Steps cyclically past hidden items, at most size steps, returning null when none is
		 * visible. With size 3, cursor 2 and item 0 hidden, it checks 0, then returns item 1. It
		 * locks the list because a master's thread also calls it on its slaves.
		 */
		private Image getNextImage() {
			synchronized (images) {
				for (int x = 0; x < images.size(); x++) {
					curr_image_idx = (curr_image_idx + 1) % images.size();
					if (images.get(curr_image_idx).visibile)
						return images.get(curr_image_idx);
				}
				return null;
			}
		}
		
		public void run() {
			
			user.messageLog("Digital Signage - Display "+name+" started");
			if (images.size() <= 0) // nessuna immagine in questo display
				return;
			
			try {
				while (true) {
					Image img = getNextImage();
					if (img != null) {
						showImage(name, img);
						// Each slave advances one item in step with its master and stays for the
						// master item's time, so a slave's own times are not used.
						if (master == null && slaves != null && slaves.size() > 0) {
							synchronized (dspls) {
								for (int sli = 0; sli < slaves.size(); sli++) {
									Display sl = dspls.get(slaves.get(sli));
									Image slImg = sl.getNextImage();
									if (slImg != null)
										showImage(sl.name, slImg);
								}
							}
						}
						// time is in seconds: 15 sleeps 15000 ms.
						sleep(img.time * 1000);
					} else // qui arrivo se images.size() > 0 ma è tutto invisible
						sleep(1000);
				}
			} catch (InterruptedException e) {
				user.messageLog("Digital Signage - Display "+name+" stopped");
			}
		}

		/**
		 * Mode 0 sets the web widgets ds.display.<name>.image, .cam and .text; mode 1 sends to the
		 * service named by the display name before '/', so "dec1/lobby" goes to "dec1.stream" with
		 * element ids like "dec1.lobby.image".
		 */
		private void showImage(String displName, Image img) {
			if (mode == 0) {
				if (img instanceof BlankImage) {
					user.uiSet("ds.display."+displName+".image", "visible", "false");
					user.uiSet("ds.display."+displName+".cam", "visible", "false");
				} else if (img instanceof CamImage) {
					user.uiSet("ds.display."+displName+".image", "visible", "false");
					user.uiSet("ds.display."+displName+".cam", "visible", "true");
					user.uiSet("ds.display."+displName+".cam", "camera", img.path);
				} else {
					user.uiSet("ds.display."+displName+".image", "visible", "true");
					user.uiSet("ds.display."+displName+".cam", "visible", "false");
					user.uiSet("ds.display."+displName+".image", "img", "../../"+projectName+"/img/DSImg/"+img.path);
				}
				user.uiSet("ds.display."+displName+".text", "value", img.text);
			} else {
				String ioServ = displName.substring(0, displName.indexOf('/')) + ".stream";
				displName = displName.replace("/", ".");
				if (img instanceof BlankImage) {
					user.ioSet(ioServ, "file["+displName+".image]:off");
					user.ioSet(ioServ, "cam["+displName+".image]:off");
				} else if (img instanceof CamImage) {
					user.ioSet(ioServ, "cam["+displName+".image]:on");
					user.ioSet(ioServ, "cam["+displName+".image]:"+img.path);
				} else {
					user.ioSet(ioServ, "file["+displName+".image]:on");
					user.ioSet(ioServ, "file["+displName+".image]:" + "www/"+projectName+"/img/DSImg/"+img.path);
				}
				// The ";;" ending matches the "TEXT;;" layout that loadFiles sends for text
				// elements.
				user.ioSet(ioServ, "text["+displName+".text]:" + img.text + ";;");
			}
		}
		
		/**
		 * setMaster first makes this display a master, dropping it from any former master and
		 * making sure slaves exists.
		 */
		public void addSlave(Display sl) {
			setMaster();
			if (!slaves.contains(sl.name))
				slaves.add(sl.name);
		}
		public void setMaster() {
			if (master != null)
				try {
					// A missing former master is ignored.
					dspls.get(master).slaves.remove(name);
				} catch (Exception e) {
				}
			master = null;
			if (slaves == null)
				slaves = new Vector<String>();
		}
		public void setSlaveOf(Display mst) {
			// A display cannot be its own master; it leaves its previous master before joining
			// mst, and mst becomes a master through addSlave.
			if (!mst.name.equals(name)) {
				if (master != null)
					try {
						dspls.get(master).slaves.remove(name);
					} catch (Exception e) {
					}
				master = mst.name;
				mst.addSlave(this);
			}
		}
		public void addBlank() {
			// The new item goes at the end, with an index equal to the old size, so index and
			// position agree.
			BlankImage bi = new BlankImage(images.size());
			images.add(bi);
			updateVars();
		}
		public void addCam() {
			CamImage ci = new CamImage(images.size());
			images.add(ci);
			updateVars();
		}
		public void updateVars() {
			StringBuffer camsVar = new StringBuffer(), blanksVar = new StringBuffer();
			for (Image im : images) {
				if (im instanceof CamImage)
					camsVar.append("@").append(((CamImage)im).varStr);
				else if (im instanceof BlankImage)
					blanksVar.append("@").append(((BlankImage)im).varStr);
			}
			user.varSet("ds.disp.cams."+name+"!", camsVar.toString());
			user.varSet("ds.disp.blanks."+name+"!", blanksVar.toString());
		}
		public void removeImg(int pos) {
			images.remove(pos);
			// Each later item shifts up one, so its index drops by one to match its new position.
			for (int i = pos; i < images.size(); i++)
				images.get(i).moveUp();
			updateVars();
		}
		
	}
	
	/**
	 * Zero-based current pages; used_pages and used_displ_pages are the page counts, the size
	 * divided by the rows and rounded up.
	 */
	private static int curr_page = 0, curr_displ_page = 0;
	private static int used_pages, used_displ_pages;
	/**
	 * Absolute position in imgs of the item open in the editor, used by the edit commands that
	 * follow.
	 */
	private static int edit_image_num;
	private static boolean started = false;
	
	/**
	 * 0 for web output, 1 for stream output, set by loadFiles.
	 */
	private static int mode;
	
	static void start(String projName) {
		// Once started this does nothing; after a failed load, started stays false so a later call
		// tries again.
		if (!started) {
			projectName = projName;
			if (loadFiles()) {
				DisplayController.start();
				user.messageLog("Digital Signage - All displays launched");
				started = true;
			} else {
				user.errorLog("DigitalSignage - error loading images");
			}
		}
	}
	
	private static void refreshDisplaysList() {
		int di, idx;
		for (di = 0; di < DISPLAY_LINES; di++) {
			// Row di shows display di + page * 7: page 1, row 2 shows display 9. Rows past the end
			// are hidden.
			if ((idx = (di + curr_displ_page * DISPLAY_LINES)) < dspls.size()) {
				Display d = dspls.values().toArray(new Display[] {})[idx];
				user.uiSet("ds.display.name."+di, "value", d.index+". "+d.name);
				if (d.master == null) {
					user.uiSet("ds.master."+di, "visible", "false");
					user.uiSet("ds.master."+di, "value", "m");
					user.uiSet("ds.set.master."+di, "color", "b");
					user.uiSet("ds.set.slave."+di, "color", "gr");
				} else {
					user.uiSet("ds.master."+di, "visible", "true");
					// A slave's row shows its master's display number.
					user.uiSet("ds.master."+di, "value", ""+dspls.get(d.master).index);
					user.uiSet("ds.set.slave."+di, "color", "b");
					user.uiSet("ds.set.master."+di, "color", "gr");
				}
				user.uiSet("display.line."+di, "visible", "true");
			} else {
				user.uiSet("display.line."+di, "visible", "false");
			}
		}
		// Shown one-based, e.g. "2/3".
		user.uiSet("ds.disp.page", "value", (curr_displ_page + 1)+"/"+used_displ_pages);
	}
	
	/**
	 * Needs selected_displ, which ds.select.display sets.
	 */
	private static void refreshImagesList() {
		int i, idx;
		for (i = 0; i < IMAGE_LINES; i++) {
			if ((idx = (i + curr_page * IMAGE_LINES)) < imgs.size()) {
				Image img = imgs.get(idx);
				user.uiSet("ds.image."+i, "img", img.getImagePath());
				user.uiSet("ds.image.name."+i, "value", img.getImagePath());
				String text = img.text;
				// Text over 22 characters is cut: a 30-character text shows its first 22 plus "
				// ...".
				if (text.length() > 22)
					text = text.substring(0, 22) + " ...";
				user.uiSet("ds.image.text."+i, "value", text);
				if (selected_displ.master == null)
					user.uiSet("ds.image.time."+i, "value", img.time+" sec");
				else
					user.uiSet("ds.image.time."+i, "value", "slave");
				
				// Blanks and cameras get a delete button in place of the visibility toggles.
				if (img instanceof BlankImage || img instanceof CamImage) {
					user.uiSet("ds.image.visibility.true."+i, "visible", "false");
					user.uiSet("ds.image.visibility.false."+i, "visible", "false");
					user.uiSet("ds.image.blank.delete."+i, "visible", "true");
				} else if (img.visibile) {
					user.uiSet("ds.image.visibility.true."+i, "visible", "true");
					user.uiSet("ds.image.visibility.false."+i, "visible", "false");
					user.uiSet("ds.image.blank.delete."+i, "visible", "false");
				} else {
					user.uiSet("ds.image.visibility.true."+i, "visible", "false");
					user.uiSet("ds.image.visibility.false."+i, "visible", "true");
					user.uiSet("ds.image.blank.delete."+i, "visible", "false");
				}
				user.uiSet("ds.image.block."+i, "visible", "true");
			} else {
				user.uiSet("ds.image.block."+i, "visible", "false");
			}
		}
		
		user.uiSet("ds.page", "value", (curr_page + 1)+"/"+used_pages);
		
	}
	
	static String command(String name, String param) {

		// Until start() succeeds every command returns null.
		if (!started)
			return null;
		
    	// Any value ending in "/close" is accepted with no action.
    	if (param.endsWith("/close"))
    		return "";
    	
		if (name.equals("ds.select.display")) {
			try {
				// param is the row on the current display page; a bad or out-of-range row returns
				// "".
				selected_displ = dspls.values().toArray(new Display[] {})[Integer.parseInt(param)+(curr_displ_page * DISPLAY_LINES)];
				imgs = selected_displ.images;
			} catch (Exception e) {
				return "";
			}
			curr_page = 0;
			// Rounds up: 9 images give 2, then 3 pages.
			used_pages = imgs.size()/IMAGE_LINES;
			if (used_pages * IMAGE_LINES < imgs.size())
				used_pages++;
			refreshImagesList();
			return "page:digitsign.list";
		}

		if (name.equals("ds.position.up")) {
			int pos; 
			try {
				pos = Integer.parseInt(param) + curr_page * IMAGE_LINES;
			} catch (Exception e) {
				user.errorLog("DigitalSignage - Invalid command: "+name+" = "+param);
				return null;
			}
			// Swaps with the item above and fixes both indexes: at pos 5 the item moves to 4, and
			// the item that was at 4 moves down to 5. The first item cannot move up.
			if (pos > 0 && pos < imgs.size()) {
				Image i = imgs.remove(pos);
				imgs.add(pos - 1, i);
				i.moveUp();
				i = imgs.get(pos);
				i.moveDown();
				selected_displ.updateVars();
			}
			
			refreshImagesList();
			
		} else if (name.equals("ds.position.down")) {
			int pos;
			try {
				pos = Integer.parseInt(param) + curr_page * IMAGE_LINES;
			} catch (Exception e) {
				user.errorLog("DigitalSignage - Invalid command: "+name+" = "+param);
				return "";
			}
			// The last item cannot move down.
			if (pos >= 0 && pos < imgs.size() - 1) {
				Image i = imgs.remove(pos);
				imgs.add(pos + 1, i);
				i.moveDown();
				i = imgs.get(pos);
				i.moveUp();
				selected_displ.updateVars();
			}
			
			refreshImagesList();
			
		} else if (name.equals("ds.scroll")) {
			// Paging wraps: with 3 pages, "prev" from page 0 gives (0 + 3 - 1) % 3 = 2; with no
			// pages the page stays 0.
			if (param.equals("next"))
				curr_page = used_pages > 0 ? (curr_page + 1) % used_pages : 0;
			else if (param.equals("prev"))
				curr_page = used_pages > 0 ? (curr_page + used_pages - 1) % used_pages : 0;
			
			refreshImagesList();
			
		} else if (name.equals("ds.disp.scroll")) {
			if (param.equals("next"))
				curr_displ_page = used_displ_pages > 0 ? (curr_displ_page + 1) % used_displ_pages : 0;
			else if (param.equals("prev"))
				curr_displ_page = used_displ_pages > 0 ? (curr_displ_page + used_displ_pages - 1) % used_displ_pages : 0;
			
			refreshDisplaysList();
			
		} else if (name.startsWith("ds.image.visibility.")) {
			// A non-numeric param throws NumberFormatException out of command. A name ending in
			// "true" means the shown-visible toggle was pressed, so the item is hidden.
			int i = Integer.parseInt(param);
			
			if (name.endsWith("true")) {
				Image im = imgs.get(i + curr_page * IMAGE_LINES);
				im.setVisible(false);
			} else {
				Image im = imgs.get(i + curr_page * IMAGE_LINES);
				im.setVisible(true);
			}
			// Needed for cameras, whose visibility is kept in varStr.
			selected_displ.updateVars();
			refreshImagesList();
			
		} else if (name.equals("ds.image.edit")) {
			try {
				edit_image_num = Integer.parseInt(param) + (curr_page * IMAGE_LINES);
			} catch (Exception e) {
				return "";
			}
			Image im = imgs.get(edit_image_num);
			user.uiSet("ds.edit.image", "img", im.getImagePath());
			user.uiSet("ds.edit.image.name", "value", im.path);
			user.uiSet("ds.edit.image.text", "value", im.text);
			user.uiSet("ds.edit.image.time", "value", ""+im.time);

			if (im.visibile) {
				user.uiSet("ds.edit.visibility.show", "color", "b");
				user.uiSet("ds.edit.visibility.hide", "color", "gr");
			} else {
				user.uiSet("ds.edit.visibility.show", "color", "gr");
				user.uiSet("ds.edit.visibility.hide", "color", "b");
			}

			// Slaves follow their master's timing, so the time editor is hidden for them.
			if (selected_displ.master == null) {
				user.uiSet("ds.time.container", "visible", "true");
			} else
				user.uiSet("ds.time.container", "visible", "false");
			
			if (im instanceof BlankImage) {
				user.uiSet("ds.file.container", "visible", "false");
				user.uiSet("ds.source.container", "visible", "false");
				user.uiSet("ds.visibility.container", "visible", "false");
			} else if (im instanceof CamImage) {
				user.uiSet("ds.file.container", "visible", "false");
				user.uiSet("ds.source.container", "visible", "true");
				user.uiSet("ds.visibility.container", "visible", "true");
				user.uiSet("ds.edit.cam.source", "value", im.path);
			} else {
				user.uiSet("ds.file.container", "visible", "true");
				user.uiSet("ds.source.container", "visible", "false");
			}
			return "page:digitsign.edit";
			
		} else if (name.equals("ds.edit.visibility")) {
			if (param.equals("show")) {
				Image im = imgs.get(edit_image_num);
				im.setVisible(true);
				user.uiSet("ds.edit.visibility.show", "color", "b");
				user.uiSet("ds.edit.visibility.hide", "color", "gr");
			} else if (param.equals("hide")) {
				Image im = imgs.get(edit_image_num);
				im.setVisible(false);
				user.uiSet("ds.edit.visibility.show", "color", "gr");
				user.uiSet("ds.edit.visibility.hide", "color", "b");
			} else {
				user.errorLog("DigitalSignage - Invalid command: "+name+" = "+param);
			}
			selected_displ.updateVars();
			refreshImagesList();
			
		} else if (name.equals("ds.edit.save")) {
			String[] prms = param.split("@");
			String text = "", timeStr = null, camSource = "";
			for (int i = 0; i < prms.length; i++) {
				if (prms[i].equals("ds.edit.image.text")) {
					if (prms.length > i+1)
						text = prms[i+1];
				} else if (prms[i].equals("ds.edit.image.time")) {
					if (prms.length > i+1)
						timeStr = prms[i+1];
				} else if (prms[i].equals("ds.edit.cam.source"))
					if (prms.length > i+1)
						camSource = prms[i+1];
			}

			Image im = imgs.get(edit_image_num);
			// A missing or non-numeric time keeps the current time.
			int time = im.time;
			try {
				time = Integer.parseInt(timeStr);
			} catch (Exception e) { }
			
			im.setText(text);
			im.setTime(time);
			if (im instanceof CamImage)
				((CamImage)im).setSource(camSource);
			selected_displ.updateVars();
			refreshImagesList();
			
			return "page:digitsign.list";
			
		} else if (name.equals("ds.edit.cancel")) {
			return "page:digitsign.list";
			
		} else if (name.equals("ds.set.master")) {
			int d;
			try {
				d = Integer.parseInt(param);			
			} catch (Exception e) {
				return null;
			}
			// These two commands only change the row's look; nothing is applied until
			// ds.save.displays.
			user.uiSet("ds.set.master."+d, "color", "b");
			user.uiSet("ds.set.slave."+d, "color", "gr");
			user.uiSet("ds.master."+d, "visible", "false");
			user.uiSet("ds.master."+d, "value", "m");
			
		} else if (name.equals("ds.set.slave")) {
			int d;
			try {
				d = Integer.parseInt(param);
			} catch (Exception e) {
				return null;
			}
			user.uiSet("ds.set.master."+d, "color", "gr");
			user.uiSet("ds.set.slave."+d, "color", "b");
			// Empties the field so a master number can be entered.
			user.uiSet("ds.master."+d, "value", "");
			user.uiSet("ds.master."+d, "visible", "true");
			
		} else if (name.equals("ds.reload")) {
			
			DisplayController.restart(); 
			
		} else if (name.equals("ds.save.displays")) {
			String[] prms = param.split("@");
			Display sl, mst;
			// param alternates ds.master.<row> and its value for the rows on this page, capped at
			// 7: with 10 displays on page 1, (10 - 7) * 2 = 6, so i is 1, 3 and 5, three rows. "m"
			// makes the row a master; any other value is a display number.
			for (int i = 1; i < (dspls.size() - curr_displ_page * DISPLAY_LINES)*2 && i < DISPLAY_LINES*2; i+=2) {
				int d = Integer.parseInt(prms[i-1].replace("ds.master.", ""));
				sl = dspls.values().toArray(new Display[] {})[d+curr_displ_page * DISPLAY_LINES];
				if (prms[i].equals("m")) {
					try {
						sl.setMaster();
					} catch (Exception e) {
						return null;
					}
				} else {
					try {
						// The number is a position in dspls, matching the "index. name" labels
						// because loadFiles numbers displays in map order.
						mst = dspls.values().toArray(new Display[] {})[Integer.parseInt(prms[i])];
						sl.setSlaveOf(mst);
					} catch (Exception e) {
						return null;
					}
				}
			}
			// restart saves the new master and slave settings and rebuilds the threads.
			DisplayController.restart();
			
		} else if (name.equals("ds.add.blank")) {
			
			selected_displ.addBlank();
			// Jumps to the last page so the new item is in view: 8 items plus 1 give 3 pages, so
			// page 2.
			used_pages = imgs.size()/IMAGE_LINES;
			if (used_pages * IMAGE_LINES < imgs.size())
				used_pages++;
			curr_page = used_pages - 1;
			
			refreshImagesList();
			return "page:digitsign.list";
			
		} else if (name.equals("ds.add.cam")) {
			
			selected_displ.addCam();
			used_pages = imgs.size()/IMAGE_LINES;
			if (used_pages * IMAGE_LINES < imgs.size())
				used_pages++;
			curr_page = used_pages - 1;
			
			refreshImagesList();
			return "page:digitsign.list";
			
		} else if (name.equals("ds.image.blank.delete")) {
			int pos; 
			try {
				pos = Integer.parseInt(param) + curr_page * IMAGE_LINES;
			} catch (Exception e) {
				user.errorLog("DigitalSignage - Invalid command: "+name+" = "+param);
				return "";
			}
			// The UI offers delete only for blanks and cameras; removeImg itself accepts any
			// position.
			selected_displ.removeImg(pos);
			used_pages = imgs.size()/IMAGE_LINES;
			if (used_pages * IMAGE_LINES < imgs.size())
				used_pages++;
			// Keeps the current page within range after the list shrinks.
			if (curr_page > used_pages - 1)
				curr_page = used_pages - 1;
			
			refreshImagesList();
			
		} else
			return null;
		
		return "";
	}
	
	/**
	 * Reads digitalsign.ini: "mode = stream" sets mode 1, any other mode value sets 0 and stops
	 * reading. Other non-comment lines describe stream layout elements; without a mode line, mode
	 * keeps its previous value.
	 */
	private static boolean loadFiles() {
		File folder, ini;
		
		ini = new File("digitalsign.ini");
		try {
			BufferedReader br = new BufferedReader(new FileReader(ini));
			String line;
			int lineNo = 1;
			while ((line = br.readLine()) != null) {
				// Lines are lowercased, so names and values in the ini are matched without regard
				// to case.
				line = line.trim().toLowerCase();
				if (line.startsWith("mode")) {
					String modeStr = line.split("=")[1].trim();
					if (modeStr.equals("stream"))
						mode = 1;
					else {
						mode = 0;
						break;
					}
				} else if (!line.equals("") && !line.startsWith("#")) {
					String[] pair = line.split("=");
					// The service is the text before the first '.', so "dec1.lobby.image" sends to
					// "dec1.stream".
					String disp = pair[0].trim(), ioServ = disp.substring(0, disp.indexOf('.'));
					// Attributes are ';'-separated name:value pairs, e.g. "width:800;height:600".
					String[] attrs = pair[1].trim().split(";");
					String width = null, height = null, top = null, left = null, font = null, size = null, style = null, color = null;
					for (int i = 0; i < attrs.length; i++) {
						String[] prm = attrs[i].split(":");
						if (prm[0].trim().equals("width"))
							width = prm[1].trim();
						else if (prm[0].trim().equals("height"))
							height = prm[1].trim();
						else if (prm[0].trim().equals("top"))
							top = prm[1].trim();
						else if (prm[0].trim().equals("left"))
							left = prm[1].trim();
						else if (prm[0].trim().equals("font"))
							font = prm[1].trim();
						else if (prm[0].trim().equals("size"))
							size = prm[1].trim();
						else if (prm[0].trim().equals("style"))
							style = prm[1].trim();
						else if (prm[0].trim().equals("color"))
							color = prm[1].trim();
					}
					StringBuffer ioValue = null;
					if (disp.endsWith(".image")) {
						// Image elements start on the blank picture with the given geometry.
						ioValue = new StringBuffer("file[").append(disp).append("]:www/").append(projectName).append("/img/DSImg/blankImg.png");
						if (width != null)
							ioValue.append(" width:").append(width);
						if (height != null)
							ioValue.append(" height:").append(height);
						if (top != null)
							ioValue.append(" top:").append(top);
						if (left != null)
							ioValue.append(" left:").append(left);
					} else if (disp.endsWith(".text")) {
						// Text elements start with the placeholder TEXT and the given font
						// settings.
						ioValue = new StringBuffer("text[").append(disp).append("]:TEXT;;");
						if (top != null)
							ioValue.append(" top:").append(top);
						if (left != null)
							ioValue.append(" left:").append(left);
						if (font != null)
							ioValue.append(" font:").append(font);
						if (size != null)
							ioValue.append(" size:").append(size);
						if (style != null)
							ioValue.append(" style:").append(style);
						if (color != null)
							ioValue.append(" color:").append(color);
					}
					if (ioValue != null)
						user.ioSet(ioServ + ".stream", ioValue.toString());
				}
				
				lineNo++;
			}
		} catch (FileNotFoundException e) {
			// Without an ini the web mode is used.
			mode = 0;
		} catch (Exception e) {
			user.errorLog("Digital Signage - error reading digitalsign.ini - "+e.getLocalizedMessage());
		}
		// Mode 0 reads DSImg/displays, where each subfolder is a display named after the folder;
		// mode 1 treats each DSImg folder as an output whose subfolders become displays named
		// "output/display".
		folder = new File("www/"+projectName+"/img/DSImg/");
		File[] outputs = null;
		if (mode == 0) {
			File webOut = new File(folder, "displays");
			if (webOut.exists()) {
				outputs = new File[1];
				outputs[0] = webOut;
			}
			user.messageLog("DigitalSignage - mode web started");
		} else {
			outputs = folder.listFiles();
			user.messageLog("DigitalSignage - mode stream started");
		}
		if (outputs != null) {
			dspls = new LinkedHashMap<String, Display>();
			int dIdx = 0;
			for (File out : outputs) {
				if (out.isDirectory()) {
					File[] displayFolders = out.listFiles();
					if (displayFolders != null) {
						for (File d : displayFolders) {
							if (d.isDirectory()) {
								String dispPath = out.getName()+"/"+d.getName(), dispName;
								if (mode == 0)
									dispName = d.getName();
								else
									dispName = dispPath;
								File[] images = d.listFiles();
								if (images != null) {
									Vector<Image> imgList = new Vector<Image>();
									Vector<Image> fileImgs = new Vector<Image>();
									for (File f : images) {
										// Dot files are skipped; each path is relative to DSImg,
										// like "displays/lobby/a.png".
										if (f.isFile() && !f.getName().startsWith(".")) {
											fileImgs.add(new Image(dispPath+"/"+f.getName()));
										}
									}
									// Sorts by stored index with unindexed images (-1) last, so
									// the in-range inserts below rebuild the saved order.
									Collections.sort(fileImgs, new Comparator<Image>() {
										public int compare(Image a, Image b) {
											int ka = a.index < 0 ? Integer.MAX_VALUE : a.index;
											int kb = b.index < 0 ? Integer.MAX_VALUE : b.index;
											return Integer.compare(ka, kb);
										}
									});
									// An index inside the current list inserts at that spot;
									// anything else appends and takes the end position.
									for (Image newImg : fileImgs) {
										if (newImg.index >= 0 && newImg.index < imgList.size())
											imgList.add(newImg.index, newImg);
										else {
											imgList.add(newImg);
											newImg.index = imgList.size()-1;
										}
									}
									
									// Cameras, then blanks, are inserted at their saved positions,
									// shifting later items down.
									String camsStr = user.varGet("ds.disp.cams."+dispName+"!");
									if (camsStr != null && !camsStr.equals("")) {
										String[] cams = camsStr.split("@");
										for (String cam : cams)
											if (!cam.equals("")) {
												CamImage camImg = new CamImage(cam);
												if (camImg.index >= 0 && camImg.index < imgList.size())
													imgList.add(camImg.index, camImg);
												else {
													imgList.add(camImg);
													camImg.index = imgList.size()-1;
												}
											}
									}
									
									String blanksStr = user.varGet("ds.disp.blanks."+dispName+"!");
									if (blanksStr != null && !blanksStr.equals("")) {
										String[] blanks = blanksStr.split("@");
										for (String blank : blanks)
											if (!blank.equals("")) {
												BlankImage blankImg = new BlankImage(blank);
												if (blankImg.index >= 0 && blankImg.index < imgList.size())
													imgList.add(blankImg.index, blankImg);
												else {
													imgList.add(blankImg);
													blankImg.index = imgList.size()-1;
												}
											}
									}
									
									// Renumbers so every index equals its final position.
									for (int ii = 0; ii < imgList.size(); ii++)
										imgList.get(ii).index = ii;
									// Displays are numbered in the order they are found.
									dspls.put(dispName, new Display(dispName, dIdx++, imgList));
									
								}
							}
						}
					} else {
						// An output folder that cannot be listed stops the whole load.
						user.errorLog("DigitalSignage - displays folders not found");
						return false;
					}
				}
			}
		} else {
			if (mode == 0)
				user.errorLog("DigitalSignage - folder 'displays' not found");
			else
				user.errorLog("DigitalSignage - decoder folders not found");
			return false;
		}
		
		// Rounds up: 8 displays give 2 pages.
		used_displ_pages = dspls.size()/DISPLAY_LINES;
		if (used_displ_pages * DISPLAY_LINES < dspls.size())
			used_displ_pages++;
		
		refreshDisplaysList();
		return true;
	}
}
