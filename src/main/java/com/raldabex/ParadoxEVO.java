/*
 * Turns area commands and virtual input states into SystemState.ioSet calls keyed by server name,
 * doing nothing while haEventCommandsDisabled returns true.
 */
package com.raldabex;

public class ParadoxEVO {
	
	String serverName = null;
		
	ParadoxEVO(String name) {
	  super();
	  // Keeps its own copy, used as the prefix of every key.
	  this.serverName = new String(name);
	}
	
    /**
     * mode is an ASCII character code: area 2, mode 0x41 and code "1234" set name + ".area.2" to
     * "arm.1234"; unknown modes set nothing.
     */
    public void execute(int area, int mode,  String code) {
        if (SystemState.haEventCommandsDisabled()) return;
        switch(mode) {
            case 0x53: // [S]
                SystemState.ioSet(serverName + ".area." + area,"stay." + code);
                break;
            case 0x49: // [I]
                SystemState.ioSet(serverName + ".area." + area,"instant." + code);
                break;
            case 0x46: // [F]
                SystemState.ioSet(serverName + ".area." + area,"force." + code);
                break;
            case 0x41: // [A]
                SystemState.ioSet(serverName + ".area." + area,"arm." + code);
                break;
            case 0x44: // [D]
                SystemState.ioSet(serverName + ".area." + area,"disarm." + code);
                break;
            default: // nop
                break;
        }
        return;
    }
    
    /**
     * Only states 0 and 1 are forwarded; other values are ignored.
     */
    public void setVirtualInput(int id, int state) {
        if (SystemState.haEventCommandsDisabled()) return;
        switch (state) {
           case 0: 
               SystemState.ioSet(serverName + ".input." + id,"0");
               break; 
           case 1: 
               SystemState.ioSet(serverName + ".input." + id,"1");
               break;          
           default:
               break; 
        }
    }
    

    }
