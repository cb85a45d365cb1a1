/*
 * Holds two separate JavaScript engines, one for regular use and one for tests, each with its own
 * manager; nashorn.args is set before either engine is created.
 */
package com.raldabex;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

class ScriptEngineBundle 
{
	ScriptEngineManager engineManager;
	ScriptEngine engine;
	ScriptEngineManager engineManagerTest;
	ScriptEngine engineTest;

	
	ScriptEngineBundle() 
	{
		System.setProperty("nashorn.args", "--global-per-engine");
		
		engineManager = new ScriptEngineManager();
		engine = engineManager.getEngineByExtension("js");
		
		engineManagerTest = new ScriptEngineManager();
		engineTest = engineManagerTest.getEngineByExtension("js");
	}
}
