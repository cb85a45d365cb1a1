package com.raldabex;

// Duemmegi MCP gateway protocol: not shown by the code and not known here, so this is the plain I/O server of Domino.
class Contatto extends Domino {

	Contatto() {
		super(PluginsWrapper.TYPE_CONTATTO);
	}

	@Override
	void hook(String key) {
		// Goes to the Contatto hook table instead of the Domino one the inherited hook() would
		// use; the key is the server name.
		HTTPServer.registerContattoHook(key, this);
	}
}
