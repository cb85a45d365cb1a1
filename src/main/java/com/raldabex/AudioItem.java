/*
 * Holds one queued audio request for a target place: mode 0 plays a file by its absolute path, and
 * mode 1 speaks text with an optional voice.
 */
package com.raldabex;

import java.io.File;

class AudioItem {

	String where;
	int mode;
	File file;
	String voice;
	String text;

	AudioItem(String where, File file) {

		// File 

		this.where = new String(where);
		mode = 0;
		this.file = file.getAbsoluteFile();
		voice = null;
		text = null;

	}

	AudioItem(String where, String voice, String text) {

		// Tts 

		this.where = new String(where);
		mode = 1;
		this.voice = (voice==null?null:new String(voice));
		this.text = new String(text);
	}

}
