/*
 * Wraps a lexical item with its type and keyword index. Type 0 text is looked up
 * case-insensitively in events.Keywords (key -1 means no match); "$" names get key -2.
 */
package com.raldabex;

class Token {
	String data;
	int key;
	int type;

	Token (String data, int type) {
		key = -1;

		if (type == 0) {
			// "$" names are variables: stored lower case, type 4, no keyword lookup
			if (data.startsWith("$")) {
				this.type = 4;
				this.data = data.toLowerCase();
				key = -2;
				return;
			}

			this.data = data;
			this.type = type;

			// The first matching slot wins; null slots are skipped.
			for (int c = 0; c < events.Keywords.length; c++) {
				if (events.Keywords[c] != null)
					if (events.Keywords[c].equalsIgnoreCase(data)) {
						key = c;
						break;
					}
			}
		} else {
			this.data = data;
			this.type = type;
		}
	}
}
