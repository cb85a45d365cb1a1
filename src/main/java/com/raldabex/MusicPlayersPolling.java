/*
 * Thread that pauses one second between passes, takes SystemState.musicPlayerRefreshList and calls
 * raldabex.slimSetStatus for each index. Results go back to SystemState. A negative index takes
 * the same call with its command time reset on success. After a failed last call the pause is 10
 * s. Any exception ends the thread.
 */
package com.raldabex;

import java.util.Vector;

class MusicPlayersPolling extends Thread{

	public void run(){
		int i,index;
		boolean error = false;
		raldabex.messageLog("Music Players Polling started");
		try{
			while(true){
				Thread.sleep(error ? 10000 : 1000);
				Vector<Integer> rv = SystemState.musicPlayerRefreshList();
				for(i=0;i<rv.size();i++){
					index = rv.elementAt(i);
					if(index > 0){
						if(raldabex.slimSetStatus(index)){
							error = false;
							SystemState.musicPlayerMarkCommandTime(index);
						}else{
							error = true;
							SystemState.musicPlayerSetCommandTime(index);
						}
					}else{
						if(raldabex.slimSetStatus(-index)){
							error = false;
							SystemState.musicPlayerResetCommandTime(-index);
						}else{
							error = true;
							SystemState.musicPlayerSetCommandTime(index);
						}
					}
				}
			}
		} catch (Exception e){
			raldabex.errorLog("Exception in Music Players Polling main loop");
		}
	}
}
