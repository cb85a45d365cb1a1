package com.raldabex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NLP {
	/**
	 * These are selectors for tokenMatch only. They are not the section numbers used while
	 * loading, where areas is 1 and keywords is 2.
	 */
	private static final int TYPE_VERBS=0;
	private static final int TYPE_AREAS=2;
	private static final int TYPE_KEYWORDS=3;
	
	private File dictionaryFile;
	private long dictionaryFileTimestamp=0;
	private String language=null;
	private HashMap<String,java.util.ArrayList<String>> verbs,areas,keywords,commands;
	private String devicesDefaultCommand=null;	
	/**
	 * One cached pool is shared by all instances and is used only for event dispatch.
	 */
	private static final java.util.concurrent.Executor exec=java.util.concurrent.Executors.newCachedThreadPool();
	
	
	public NLP(String dictionaryFileName) {
	  dictionaryFile=new File(dictionaryFileName);
	}
	
	//
	// Initialization
	//
	public boolean init() {
		int line=1;
		int section=-1;
		
		devicesDefaultCommand=null;
		verbs=new HashMap<String,java.util.ArrayList<String>>();
		areas=new HashMap<String,java.util.ArrayList<String>>();		
		keywords=new HashMap<String,java.util.ArrayList<String>>();		
		commands=new HashMap<String,java.util.ArrayList<String>>();

		try {
		  if(dictionaryFile.canRead()) {
		    String name=dictionaryFile.getName();
		    // "nlpdictionary" is 13 characters, so index 13 is the separator and the language is
		    // what lies between it and ".txt". For "nlpdictionary_xx.txt" the language is "xx".
		    if(name.startsWith("nlpdictionary") && (name.charAt(13)=='_' || name.charAt(13)=='-') && name.endsWith(".txt"))
		      language=name.substring(14,name.length()-4);
   			BufferedReader fis=new BufferedReader(new InputStreamReader(new FileInputStream(dictionaryFile),"UTF-8"));
   			String fl;
   			while((fl=fis.readLine())!=null) { //file lines
   				try {
   			      int x; //index of 1st significant comment
   			      String l=textNormalizerBasic(((x=fl.indexOf('#'))>=0?fl.substring(0,x):fl)); //line via line text normalization, remove comments and spaces
   			      if(l.startsWith("(") && l.endsWith(")")) {
   			    	String sectionName=l.substring(1, l.length()-1).trim();
   			        if(sectionName.equals("verbs")) { //check section name on line
   			        	section=0;
   			        } else {
   				      if(sectionName.equals("areas")) {
   				        section=1;
   				      } else {
   				        if(sectionName.equals("keywords")) {
   				          section=2;
   				        } else {
   				          if(sectionName.equals("commands")) {
   				        	section=3;   
   				          } else {
   				        	section=-1;
   				        	errorLog("unsupported section name, line: "+line);
   				          }
   				        }
   				      }
   			        }
   			      } else {
   			        if(l.length()>0) { //dictionary entry lines, they have proper syntax and text normalization
	  			      // A line without ':' gives x=-1 and substring throws. The per-line catch
	  			      // logs a format error and skips only that line.
	  			      x=l.indexOf(':');
	  			      String id=l.substring(0,x).trim();
	  			      // Command entries keep trailing empty fields (limit -1) because their
	  			      // positions are fixed: 0 areas, 1 keywords, 2 group, 3 verbs, each a space
	  			      // separated list. Other sections drop trailing empties.
	  			      String[] right=(section!=3)?l.substring(x+1).split(";"):l.substring(x+1).split(";",-1);
	  			      java.util.ArrayList<String> tok=new java.util.ArrayList<String>();
	  			      for(int i=0; i<right.length; i++) {
	  			        tok.add(right[i].trim()); //add tokens to token group
	  			      }
	  			      switch(section) { //based on which section, put this token group into proper token group array, indexed by its id
	  			      	case 0:
	  			      		verbs.put(id,tok); //verbs dictionary
	  			      		break;
	  			      	case 1:
	  			      		areas.put(id,tok); //areas dictionary
	  			      		break;
	  			      	case 2:
  			      			keywords.put(id, tok); //keywords dictionary
  			      			break;	  			      	
  			      		case 3:
  			      			// A command whose whole value is "*" is the fallback, not a device. It
  			      			// is kept only when its id starts with "user ", so command() always
  			      			// takes the user branch for it, where the null value is never read.
  			      			if(tok.size()!=1 || !tok.get(0).equals("*")) {
   				      			commands.put(id, tok); //devices dictionary
   				      		} else { //dictionary default user command for devices
   				      			if(id.startsWith("user ")) {
   				      				devicesDefaultCommand=id;
   				      			}
   				      		}
  			      			break;
	  			      }
   			        }
   			      }
   				} catch(Exception e) {
   					errorLog("format error, line: "+line);
   				} //handle errors with this line and go back in loop to handle next line from file    				
   				// Every line is counted, including skipped ones, so logged line numbers match the
   				// file.
   				line++;
   			} //while loop on file lines
   			fis.close();
		  } //if can read dictionary file
		  // The timestamp is taken before the auto-complete rewrite, so a rewritten file normally
		  // shows a newer modification time and the next dictionaryFileCheckLoad reloads it with
		  // the added entries.
		  dictionaryFileTimestamp=dictionaryFile.lastModified();
		  if(dictionaryFileAutoComplete()) messageLog("missing keywords added"); else messageLog("ALERT: file changed");
		  return true;
		} catch(Exception e) {
			errorLog("initialization exception");
		  return false;
		}
	}
	
	//
	// Reload the dictionary if the file has changed
	//		
	public void dictionaryFileCheckLoad() {
		// Any difference, including an older time, triggers a full reload. init replaces all
		// dictionaries rather than merging.
		if(dictionaryFile.lastModified()!=dictionaryFileTimestamp) {
			init();
		}
	}
	
	//
	// Process input String for possible commands, returns the command result or "error"
	//
	public String process(final String session, final String userid, final String text, java.util.ArrayList<String> recursiveCommands, java.util.ArrayList<String> recursiveExecutedCommands) {
		HashMap<String,Integer> verbsMatch,areasMatch,keywordsMatch; //token matches into dictionary
		HashMap<String,String> commandsMatch=new HashMap<String,String>(); //matched commands
		int score,topScore=0; //score details
		String verb,topVerb=null; //verb details
		java.util.ArrayList<String> topCommand=null,topCommandGroup=null; //assume no best matched command
		
		try {
			String[] textTokens=textNormalizer(text).split(" ");
					
			//check command grouping in verbs order
			if(recursiveCommands==null) {
				java.util.ArrayList<Integer> v=verbsFinder(textTokens); //look at positions of different verbs in tokens
				// Several verb positions split the text into one subcommand per verb, and only the
				// last subcommand's result is returned.
				if(v!=null && v.size()>1) { //more than one possible verb found, break text into subcommands
					StringBuffer sb=new StringBuffer();
					String ret="error";
					// Verb-first phrasing: each subcommand starts at a verb. With "turn on" and
					// "turn off" as verbs, "turn on light turn off fan" becomes "turn on light"
					// and "turn off fan".
					if(v.get(0)==0) { //verb at start of sentence
						for(int j=0,i=0; i<textTokens.length; i++) {
							if(v.get(j)==i) { //verb found
								// j stops at the last verb position so v.get(j) never runs past
								// the list.
								if(j<v.size()-1) j++;
								if(sb.length()>0) ret=process(session,userid,sb.toString(),null,null); //flush
								sb=new StringBuffer(); //reset
							}
							if(sb.length()>0) sb.append(' ');
							sb.append(textTokens[i]);
						}
						if(sb.length()>0) ret=process(session,userid,sb.toString(),null,null); //flush
						return ret;
					} else { //verb at end of sentence
						for(int j=0,i=0; i<textTokens.length; i++) {
							if(v.get(j)==i) { //verb found
								if(j<v.size()-1) j++;
								if(sb.length()>0) {
									sb.append(' ');
									sb.append(textTokens[i]);
									ret=process(session,userid,sb.toString(),null,null); //flush
								}
								sb=new StringBuffer(); //reset
							} else {
								if(sb.length()>0) sb.append(' ');
								sb.append(textTokens[i]);
							}
						}
						if(sb.length()>0) ret=process(session,userid,sb.toString(),null,null); //flush
						return ret;
					}
				}
			}
						
			verbsMatch=tokenMatch(textTokens,TYPE_VERBS); 
			areasMatch=tokenMatch(textTokens,TYPE_AREAS);
			keywordsMatch=tokenMatch(textTokens,TYPE_KEYWORDS);
			// Commands are only scored when at least one verb and at least one area or keyword
			// matched. Otherwise control falls through to the default command.
			if(verbsMatch.size()>0 && (areasMatch.size()>0 || keywordsMatch.size()>0)) { //only if verbs match and an area or a keyword matches
				//calculate match scores for all devices commands candidates
				Iterator<String> keys=commands.keySet().iterator();  
				while(keys.hasNext()){
				   score=0;
				   boolean ambiguity=false;
				   verb=null;
				   String deviceId=keys.next();
				   java.util.ArrayList<String> deviceAttributes=commands.get(deviceId);
				   Iterator<Map.Entry<String,Integer>> entries=areasMatch.entrySet().iterator();
				   while(entries.hasNext()) {
					   Map.Entry<String,Integer> entry=entries.next();
					   // Attribute positions are 0 areas, 1 keywords, 3 verbs. An entry with fewer
					   // than four fields throws here and the whole request returns "error".
					   String[] va=deviceAttributes.get(0).split(" ");
					   for(int i=0; i<va.length; i++) {
						   if(entry.getKey().equals(va[i])) score+=entry.getValue().intValue();
					   }
				   }
				   entries=keywordsMatch.entrySet().iterator();
				   while(entries.hasNext()) {
					   Map.Entry<String,Integer> entry=entries.next();
					   String[] va=deviceAttributes.get(1).split(" ");
					   for(int i=0; i<va.length; i++) {
						   if(entry.getKey().equals(va[i])) score+=entry.getValue().intValue();
					   }
				   }
				   entries=verbsMatch.entrySet().iterator();
				   while(entries.hasNext()) {
					   Map.Entry<String,Integer> entry=entries.next();
					   String[] va=deviceAttributes.get(3).split(" ");
					   for(int i=0; i<va.length; i++) {
						   if(entry.getKey().equals(va[i])) {
							   // If two different matched verbs are both accepted by the same
							   // command, that command is ambiguous and is dropped from the
							   // candidates.
							   if(verb==null) verb=entry.getKey(); else ambiguity=true;
						   }
					   }
				   }
				   // The candidate value format is "score;group;verb", parsed back by splitting on
				   // ';'. An empty group gives "score;;verb", which still has three fields.
				   if(!ambiguity && score>0 && verb!=null) commandsMatch.put(deviceId,new StringBuilder().append(score).append(";").append(deviceAttributes.get(2)).append(";").append(verb).toString());
				}
				//examine device commands candidates, keep the highest scoring ones
				Iterator<Map.Entry<String,String>> entries=commandsMatch.entrySet().iterator();
				while(entries.hasNext()) {
				   Map.Entry<String,String> entry=entries.next();
				   String[] sa=entry.getValue().split(";");
				   score=Integer.parseInt(sa[0]);
				   // Ties collect every command at the top score, but topVerb stays the verb of
				   // the first one to reach it, and all tied commands run with that verb.
				   if(score>topScore) {
					   topScore=score;
					   topCommand=new java.util.ArrayList<String>();
					   topCommand.add(entry.getKey());
					   topCommandGroup=new java.util.ArrayList<String>();
					   topCommandGroup.add(sa[1]);
					   topVerb=sa[2];
				   } else {
					   if(score==topScore) {
						   topCommand.add(entry.getKey());
						   topCommandGroup.add(sa[1]);
					   }
				   }
				}				
				if(topCommand!=null && topCommand.size()==1) { //only one highest scoring command, execute command
					// In a recursive pass only commands still pending and not yet executed may
					// run, so the same command never fires twice for one request.
					if((recursiveCommands==null || recursiveCommands.contains(topCommand.get(0)))
	  					&& (recursiveExecutedCommands==null || !recursiveExecutedCommands.contains(topCommand.get(0)))) {
						commandLog(text+": "+topCommand.get(0)+", "+topScore+", "+topVerb,recursiveCommands!=null);
					
						String ret=command(session,userid,topCommand.get(0),topVerb,text);
						
						java.util.ArrayList<String> sortedCommands=null;
						java.util.ArrayList<String> executedCommands;
						if(recursiveCommands==null) {
							sortedCommands=commandsMatchSort(commandsMatch);
							executedCommands=new java.util.ArrayList<String>();
						} else {
							sortedCommands=recursiveCommands;
							executedCommands=recursiveExecutedCommands;
						}
						// This must run before removeAll below, because keywordsNotchFilter treats
						// the first topCommand.size() entries of sortedCommands as the commands
						// just executed and the rest as still pending.
						String notch=keywordsNotchFilter(text,keywordsMatch,sortedCommands,topCommand);
						sortedCommands.removeAll(topCommand);
						executedCommands.add(topCommand.get(0));												
						// The recursive result is ignored; the caller gets the result of the
						// command run here.
						if(notch!=null && sortedCommands.size()>0) process(session,userid,notch,sortedCommands,executedCommands);

						return ret;
					}
					return "error";
				} else {
					// Tied commands run together only when each has a group and all the groups
					// share at least one word. For example "lights kitchen" and "lights" share
					// "lights". An empty group on any of them means ambiguity.
					if(topCommand!=null && topCommand.size()>1) { //check if unique group exists, otherwise we would have ambiguity
						java.util.HashSet<String> group=null;
						boolean ambiguity=false; //assume no ambiguity
						for(int i=0; i<topCommand.size() && ambiguity==false; i++) {
							java.util.HashSet<String> gh=((topCommandGroup.get(i)).length()>0)?(new java.util.HashSet<String>(java.util.Arrays.asList(topCommandGroup.get(i).split(" ")))):(new java.util.HashSet<String>()); //convert to a HashSet
							if(gh.size()>0) { //group specified
								if(group!=null) { //group intersection with next group
									Object[] entries1=group.toArray();
									for(int j=0; j<entries1.length; j++) {
										if(!gh.contains(entries1[j])) group.remove(entries1[j]);
									}
									if(group.size()==0) ambiguity=true;
								} else { //first group
									group=gh;
								}
							} else { //no group specified at leaf
								ambiguity=true;
							}
						}
						if(!ambiguity) {						
							StringBuffer sb=new StringBuffer();
							String ret="error";
							for(int i=0; i<topCommand.size(); i++) {
								// If any tied command already ran in this request, none of them
								// runs and "error" is returned.
								if(recursiveExecutedCommands!=null && recursiveExecutedCommands.contains(topCommand.get(i)))
									return ret;
							}
							for(int i=0; i<topCommand.size(); i++) {
								if(recursiveCommands==null || recursiveCommands.contains(topCommand.get(i))) {
	  		 			           	sb.append(" ");
	  		 			           	sb.append(topCommand.get(i));
		  		 			        // ret ends up as the result of the last command run.
		  		 			        ret=command(session,userid,topCommand.get(i),topVerb,text);
								}
							}
							if(sb.length()>0) {
								commandLog(text+":"+sb.toString()+", "+topScore+", "+topVerb,recursiveCommands!=null);
								
								java.util.ArrayList<String> sortedCommands=null;
								java.util.ArrayList<String> executedCommands;
								if(recursiveCommands==null) {
									sortedCommands=commandsMatchSort(commandsMatch);
									executedCommands=new java.util.ArrayList<String>();
								} else { 
									sortedCommands=recursiveCommands;
									executedCommands=recursiveExecutedCommands;
								}
								String notch=keywordsNotchFilter(text,keywordsMatch,sortedCommands,topCommand);
								sortedCommands.removeAll(topCommand);
								executedCommands.addAll(topCommand);								
								if(notch!=null && sortedCommands.size()>0) {
									process(session,userid,notch,sortedCommands,executedCommands);
									return ret;
								}
							}
							return ret;
						} else { //ambiguity between multiple commands
							StringBuffer sb=new StringBuffer();
		    			    for(int i=0; i<topCommand.size(); i++) {
		    			        sb.append(" ");
		    			        sb.append(topCommand.get(i));
		    			    }
		    			    errorLog("command ambiguity: "+text+":"+sb.toString());
							return "error";
						}
					} //if more than one scoring command
				} //if one or more scoring commands
			} //if verbs and (areas or keywords) are present
			
			// The default command is only tried at top level. In this log line topScore and
			// topVerb may still be 0 and null.
			if(recursiveCommands==null) {
				if(devicesDefaultCommand!=null) {
					commandLog(text+": (default), "+topScore+", "+topVerb,recursiveCommands!=null);
					return command(session,userid,devicesDefaultCommand,null,text);
				} else {
					errorLog("no match: "+text);
				}
			}
			return "error";
		} catch(Exception e) {
			errorLog("processor exception: "+text);
		  	return "error";
		}
	}

	//
	//Filter keywords in request text based on recursive keywords of commands not in devices match but already executed in request
	//
	private String keywordsNotchFilter(final String text, HashMap<String,Integer> keywordsMatch, java.util.ArrayList<String> sortedCommands, java.util.ArrayList<String> topCommand) {
		try {
			// List keywords for possible notching
			java.util.ArrayList<String> notchKeywords=new java.util.ArrayList<String>();
			Iterator<String> keywordsIterator=keywordsMatch.keySet().iterator();
			while(keywordsIterator.hasNext()) {
				boolean found=false; 
				String keyword=keywordsIterator.next(); //for all matched keywords
				for(int i=0; i<topCommand.size(); i++) {
					// Relies on the executed commands being at the head of sortedCommands. A
					// keyword becomes a notch candidate when an executed command lists it among
					// its keywords (field 1).
					if(java.util.Arrays.asList(commands.get(sortedCommands.get(i)).get(1).split(" ")).contains(keyword)) { //for all executed commands
						found=true; //executed
						break;
					}
				}
				if(found) { //possibility for notch
					found=false;
					for(int i=topCommand.size(); i<sortedCommands.size(); i++) {
						if(java.util.Arrays.asList(commands.get(sortedCommands.get(i)).get(1).split(" ")).contains(keyword)) {
							found=true; //not on remaining unexecuted commands (if there are any)
							break;
						}
					}
					// A keyword shared with any pending command stays in the text, so the
					// recursive pass can still use it to pick that command.
					if(!found) notchKeywords.add(keyword); //no on pending commands, clear for notch
				}
			}
			//notch keywords
			java.util.ArrayList<String> textList=new java.util.ArrayList<String>(java.util.Arrays.asList(textNormalizer(text).split(" "))); //text tokens
			int textListOriginalSize=textList.size();
			for(int i=0; i<notchKeywords.size(); i++) { //take each keyword token equivalents
				java.util.ArrayList<String> keyswordsList=keywords.get(notchKeywords.get(i)); //get another equivalent in list
				for(int j=0; j<keyswordsList.size(); j++) {
					String[] keyworda=keyswordsList.get(j).split(" ");
					int x=0; //string equivalent word pointer that goes back and forth
					for(int k=0; k<textList.size() && x<keyworda.length; k++) {
						if(keyworda[x].equals(textList.get(k))) {
							x++;
							if(x>=keyworda.length) { //equivalent found, notch it away
								// Removes the x matched tokens that end at k, walking backwards so
								// earlier indices stay valid.
								for(int r=k; r>k-x; r--)
									textList.remove(r);
							}
						} else {
							x=0;
						}
					}						
				}
			}
			//if text was notched, assemble notched text and return it
			if(textList.size()!=textListOriginalSize && textList.size()>0) {
				StringBuffer sb=new StringBuffer();
				for(int i=0; i<textList.size(); i++) {
					if(i>0) sb.append(' ');
					sb.append(textList.get(i));
				}
				
				return sb.toString();
			}
			return null;
		} catch(Exception e) {
			return null;
		}
	}	
	
	//
	//Sort a HashMap of string keys and values containing scores of commands, into a simple sorted ArrayList string of commands, descending scoring order
	//
	private java.util.ArrayList<String> commandsMatchSort(HashMap<String,String> commandsMatch) throws Exception {
		// Insertion sort in descending score order; an equal score is placed after the entries
		// already present.
		java.util.ArrayList<String> sortedCommands=new java.util.ArrayList<String>();
		Iterator<String> commandsIterator=commandsMatch.keySet().iterator();
		while(commandsIterator.hasNext()) {
			String command=commandsIterator.next();
			int score=Integer.parseInt(commandsMatch.get(command).split(";")[0]);
			boolean added=false;
			for(int i=0; i<sortedCommands.size(); i++) {
				if(score>Integer.parseInt(commandsMatch.get(sortedCommands.get(i)).split(";")[0])) {
					sortedCommands.add(i,command);
					added=true;
					break;
				}
			}
			if(!added) sortedCommands.add(command);
		}
		// Only called when at least one candidate exists, so index 0 is valid.
		int maxScore=Integer.parseInt(commandsMatch.get(sortedCommands.get(0)).split(";")[0]);
		for(int i=sortedCommands.size()-1; i>0; i--) {
			// Keeps commands scoring at least 80% of the best, so a best of 50 keeps scores of 40
			// and above. Walks backwards so removal does not shift unvisited entries; index 0 is
			// never removed.
			if(Integer.parseInt(commandsMatch.get(sortedCommands.get(i)).split(";")[0])<maxScore*0.8) sortedCommands.remove(i);
		}
		return sortedCommands;
	}
	
	//
	// Score how well the text matches this dictionary's language
	//
	public int languageMatch(final String text) {
		HashMap<String,Integer> match=null;
		int score=0;
		
		try {
			String[] textTokens=textNormalizer(text).split(" ");
			// Each of the three types contributes at most 100, so the score ranges from 0 to 300,
			// with -1 on an exception.
			for(int i=0; i<3; i++) {
				switch(i) {
					case 0:
						match=tokenMatch(textTokens,TYPE_VERBS);
						break;
					case 1:
						match=tokenMatch(textTokens,TYPE_AREAS);
						break;
					case 2:
						match=tokenMatch(textTokens,TYPE_KEYWORDS);
						break;
				}
				Iterator<Integer> values=match.values().iterator();
				while(values.hasNext()) {
					score+=values.next().intValue();
				}
			}
			return score;
		} catch(Exception e) {
			return -1;
		}
	}
	
	//
	// Return loaded dictionary language
	//
	public String language() {
		return language;
	}
		
	//
	// Match array of tokens into token groups of various types on command dictionary
	//
	private HashMap<String,Integer> tokenMatch(String[] text, int tokenType) {
		int matchLength,matchLengthTotal=0,l,i,j,x;
		HashMap<String,Integer> results=new HashMap<String,Integer>();
		try {
			HashMap<String,java.util.ArrayList<String>> tokenGroup;
			switch(tokenType) {
				case TYPE_VERBS:
					tokenGroup=verbs;
					break;
				case TYPE_AREAS:
					tokenGroup=areas;
					break;
				case TYPE_KEYWORDS:
					tokenGroup=keywords;
					break;
				default:
					return null;
			}			
			Iterator<String> keys=tokenGroup.keySet().iterator();
			while(keys.hasNext()){
			   String key=keys.next(); //get a single key, by this single key, we will then lookup in the dictionary
			   matchLength=0;
			   java.util.ArrayList<String> tokens=tokenGroup.get(key); //get the various token groups for this key
			   for(i=0; i<tokens.size(); i++) { //take each token equivalents from this key
				   String[] tokena=tokens.get(i).split(" ");
				   x=0; //string equivalent word pointer that goes back and forth
				   l=0;
				   // Phrase words must appear consecutively in the text. The length counted is the
				   // sum of the matched word lengths in characters, and the longest phrase per key
				   // wins.
				   for(j=0; j<text.length && x<tokena.length; j++) {
					   if(tokena[x].equals(text[j])) {
						   l+=tokena[x].length();
						   x++;
						   if(x>=tokena.length && l>matchLength) matchLength=l;
					   	} else {
					   		x=0;
					   		l=0;
					   	}

				   }
			   }
			   if(matchLength>0) {
				   matchLengthTotal+=matchLength;
				   results.put(key,matchLength);
			   }
			}
			//calculate percentage of this token group
			Iterator<Map.Entry<String,Integer>> entries=results.entrySet().iterator();
			while(entries.hasNext()) {
				Map.Entry<String,Integer> entry=entries.next();
				// Turns lengths into whole percentages of all matches of this type, so 6 and 4
				// characters give 60 and 40, and the values add up to at most 100. When nothing
				// matched the loop body never runs, so a zero total is never divided by.
				entry.setValue(100*(int)entry.getValue()/matchLengthTotal);
			}
			return results;
		} catch(Exception e) {
			return new HashMap<String,Integer>();
		}
	}
	
	//
	// Find the index of verbs into a tokenized message. Used for command grouping in verbs order
	//
	private java.util.ArrayList<Integer> verbsFinder(String[] text) {
		int matchLength,l,i,j,x;
		int index=-1;
		java.util.ArrayList<Integer> verbsIndex=new java.util.ArrayList<Integer>();
		
		try {		
			Iterator<String> keys=verbs.keySet().iterator();
			while(keys.hasNext()){
			   String key=keys.next(); //get a single key, by this single key, we will then lookup in the dictionary
			   matchLength=0;
			   java.util.ArrayList<String> tokens=verbs.get(key); //get the various token groups for this key
			   for(i=0; i<tokens.size(); i++) { //take each token equivalents from this key
				   String[] tokena=tokens.get(i).split(" ");
				   x=0; //string equivalent word pointer that goes back and forth
				   l=0;
				   for(j=0; j<text.length && x<tokena.length; j++) {
					   if(tokena[x].equals(text[j])) {
						   l+=tokena[x].length();
						   x++;
						   if(x>=tokena.length && l>matchLength) {
							   matchLength=l;
							   // Records where the longest phrase of this verb key starts. There
							   // is one position per key, so two keys matching at the same word
							   // give a duplicate position.
							   index=j-tokena.length+1;
						   }
					   	} else {
					   		x=0;
					   		l=0;
					   	}

				   }
			   }
			   if(matchLength>0) {
				   verbsIndex.add(index);
			   }
			}
			// process relies on ascending order to cut the text into subcommands.
			java.util.Collections.sort(verbsIndex);
			return verbsIndex;
		} catch(Exception e) {
			return null;
		}
	}
	
	//
	// Normalize text for words matching
	//
	private static String textNormalizer(final String s) {
		StringBuffer sb=new StringBuffer();
		char c;
		int state=1; //0=not space, 1=is space, with that sequence supressing the string beginning and end space character
		if(s!=null) {
			for(int i=0; i<s.length(); i++) {
				c=Character.toLowerCase(s.charAt(i)); //change case
				// Everything except letters, digits and '%' becomes a separator, so "Set light:
				// 40%!" normalizes to "set light 40%".
				if(!Character.isLetterOrDigit(c) && c!='%') c=' '; //clear punctuation
				switch(state) {
					case 0:
						if(c==' ') state=1;
	    				sb.append(c); //print char
						break;
					case 1:
						if(c!=' ') {
							state=0;
							sb.append(c); //print char							
						}
						break;
				}
			}
			// In state 1 the buffer is empty or ends with a space, and that space is dropped.
			return (state==1 && sb.length()>0)?sb.substring(0, sb.length()-1):sb.toString(); //remove last space char
		} else {
			return null;
		}
	}
	
	//
	// Basic text normalization
	//
	private static String textNormalizerBasic(final String s) {
		// Unlike textNormalizer, punctuation is kept, since dictionary lines need '(', ')', ':'
		// and ';'. Only the plain space character is collapsed.
		StringBuffer sb=new StringBuffer();
		char c;
		int state=1; //0=not space, 1=is space, with that sequence supressing the string beginning and end space character
		if(s!=null) {
			for(int i=0; i<s.length(); i++) {
				c=Character.toLowerCase(s.charAt(i)); //change case
				switch(state) {
					case 0:
						if(c==' ') state=1;
	  		  		    sb.append(c); //print char
						break;
					case 1:
						if(c!=' ') {
							state=0;
						    sb.append(c); //print char							
						}
						break;
				}
			}
			return (state==1 && sb.length()>0)?sb.substring(0, sb.length()-1):sb.toString(); //remove last space char
		} else {
			return null;
		}
	}
	
	//
	// Dictionary file updater for missing devices keywords and areas or verbs
	//
	private boolean dictionaryFileAutoComplete() {
		// Every area, keyword or verb id named by a command but not defined gets an identity entry
		// "k : k". It is inserted right after the first header of its section, or appended in a
		// new section at the end.
		HashSet<String> newAreas=new HashSet<String>();
		HashSet<String> newKeywords=new HashSet<String>();
		HashSet<String> newVerbs=new HashSet<String>();
		List<String> newAreasSorted=null;
		List<String> newKeywordsSorted=null;
		List<String> newVerbsSorted=null;
		try {
			Iterator<String> keys=commands.keySet().iterator();
			while(keys.hasNext()){
			   String key=keys.next();
			   java.util.ArrayList<String> command=commands.get(key); //get a single key's command group
			   String[] commandAreas=command.get(0).split(" ");
			   for(int i=0; i<commandAreas.length; i++) {
				   if(commandAreas[i].length()>0 && !areas.containsKey(commandAreas[i])) newAreas.add(commandAreas[i]);
			   }
			   if(newAreas.size()>0) {
				   newAreasSorted=new java.util.ArrayList<String>(newAreas);
				   Collections.sort(newAreasSorted);
			   }
			   String[] commandKeywords=command.get(1).split(" ");
			   for(int i=0; i<commandKeywords.length; i++) {
				   if(commandKeywords[i].length()>0 && !keywords.containsKey(commandKeywords[i])) newKeywords.add(commandKeywords[i]);
			   }
			   if(newKeywords.size()>0) {
				   newKeywordsSorted=new java.util.ArrayList<String>(newKeywords);
				   Collections.sort(newKeywordsSorted);
			   }
			   String[] commandVerbs=command.get(3).split(" ");
			   for(int i=0; i<commandVerbs.length; i++) {
				   if(commandVerbs[i].length()>0 && !verbs.containsKey(commandVerbs[i])) newVerbs.add(commandVerbs[i]);
			   }
			   if(newVerbs.size()>0) {
				   newVerbsSorted=new java.util.ArrayList<String>(newVerbs);
				   Collections.sort(newVerbsSorted);
			   }
			}
			if(newAreasSorted!=null || newKeywordsSorted!=null || newVerbsSorted!=null) {
				// The dictionary is rewritten into a sibling file, which is then renamed over it.
				File newFile=new File(dictionaryFile.getParentFile(), (util.isWindows?"_":".~")+dictionaryFile.getName());
	   			BufferedReader fis=new BufferedReader(new InputStreamReader(new FileInputStream(dictionaryFile),"UTF-8"));
	   			BufferedWriter fos=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newFile),"UTF-8"));
	   			String fl;
	   			while((fl=fis.readLine())!=null) { //file lines
   				  fos.write(fl);
   				  fos.newLine();
  		   	      int x; //index of 1st significant comment
   			      String l=textNormalizerBasic(((x=fl.indexOf('#'))>=0?fl.substring(0,x):fl)); //line via line text normalization, remove comments and spaces
   			      if(l.startsWith("(") && l.endsWith(")")) {
   			    	String sectionName=l.substring(1, l.length()-1).trim();
   				    if(newVerbsSorted!=null && sectionName.equals("verbs")) {
			  	    	for(int i=0; i<newVerbsSorted.size(); i++) {
			  	    	    String k=newVerbsSorted.get(i);
			  		    	fos.write(k+" : "+k);
   							fos.newLine();
			  	    	}
			  	        // Nulling the list writes the entries once, under the first header only,
			  	        // and keeps them out of the appended sections below.
			  	        newVerbsSorted=null;
   				    } else {
   					  if(newAreasSorted!=null && sectionName.equals("areas")) {
   				    	for(int i=0; i<newAreasSorted.size(); i++) {
   				    	    String k=newAreasSorted.get(i);
   				    	    fos.write(k+" : "+k);
   							fos.newLine();
   				    	}
   				        newAreasSorted=null;
   					  } else {
   			            if(newKeywordsSorted!=null && sectionName.equals("keywords")) {
   			              	for(int i=0; i<newKeywordsSorted.size(); i++) {
   			              	    String k=newKeywordsSorted.get(i);
   			              	    fos.write(k+" : "+k);
   	   							fos.newLine();
   			              	}
   			                newKeywordsSorted=null;
   			            }
   					  }
   				    }
   			      }
	   			}
	   			if(newVerbsSorted!=null) {
    				fos.newLine();
    				fos.write("(verbs)");
    				fos.newLine();
 	    	    	for(int i=0; i<newVerbsSorted.size(); i++) {
	  	    	        String k=newVerbsSorted.get(i);
		  		        fos.write(k+" : "+k);
	 				    fos.newLine();
	  	    	    }
		  	      }
	   			if(newAreasSorted!=null) {
    				fos.newLine();
    				fos.write("(areas)");
    				fos.newLine();
 	    	    	for(int i=0; i<newAreasSorted.size(); i++) {
	  	    	        String k=newAreasSorted.get(i);
		  		        fos.write(k+" : "+k);
	 				    fos.newLine();
	  	    	    }
		  	      }
       			if(newKeywordsSorted!=null) {
	    				fos.newLine();
	    				fos.write("(keywords)");
	    				fos.newLine();
	 	    	    	for(int i=0; i<newKeywordsSorted.size(); i++) {
		  	    	        String k=newKeywordsSorted.get(i);
			  		        fos.write(k+" : "+k);
		 				    fos.newLine();
		  	    	    }
			  	}
  		  		fos.close();
  		  		fis.close();
  		  		// On Windows the original is deleted first, because File.renameTo there does not
  		  		// replace an existing file.
  		  		if(util.isWindows) dictionaryFile.delete();
  		  		newFile.renameTo(dictionaryFile);
  		  		dictionaryFile.setWritable(true,false); //everyone write
  		  		return true;
			} else {
				return false;
			}
		} catch(Exception e) {
			return false;
		}
	}
	
	//
	// Logging of NLP family messages
	//
	private void commandLog(String s, boolean recursive) {
		if(recursive) {
			raldabex.messageLog("NLP ["+dictionaryFile.getName()+"] COMMAND(R): "+s);
		} else {
			raldabex.messageLog("NLP ["+dictionaryFile.getName()+"] COMMAND: "+s);
		}
	}
	
	private void errorLog(String s) {
		raldabex.errorLog("NLP ["+dictionaryFile.getName()+"] ERROR: "+s);
	}
	
	private void messageLog(String s) {
		raldabex.messageLog("NLP ["+dictionaryFile.getName()+"]: "+s);
	}
	
	//
	// Command execution
	//
	private String command(String session, String userid, String id, String value, String text) {
		try {
			if(id.startsWith("user ")) {
				int virtualRemoteRet=0;
				boolean noLog=false;
				boolean noEvent=false;
				String retMessage="ack";
			    String[] sa=id.substring(5).split("=");
			    final String r=sa[0].trim(); //remote command
			    final String i; //remote command id argument
				if(sa[1].trim().equals("*")) { //route text
					i=textNormalizer(text); //normalize text command		    
				} else {
					if(sa[1].trim().equals("?")) { //route number obligatory
				    	i=numberFinder(text); //get number
				    	if(i==null) return "error"; //couldn't find a number
				    } else {
				    	i=sa[1].trim(); //route device set/verb
				    }
				}
		    	// A non-null reply from the plugin interceptor skips the user command handlers and
		    	// the event below.
		    	String userRet=PluginsWrapper.interceptUserKeys(session,userid,r,i,null);
		    	if(userRet==null) {
    		    	switch(Configuration.userCommandMode) {
    				case 1:
    					userRet=user.userCommand(r,i); //call main user command
    					break;
    				case 2:
    					userRet=user.userCommand(userid,r,i); //call main user command
    					break;
    				case 3:
    				case 4:
    					userRet=user.userCommand(session,userid,r,i); //call main user command
    					break;
    				default:
    					userRet=null;
   			    		virtualRemoteRet=user.virtualRemote(r,i); //call virtual remote command
   			    		if(virtualRemoteRet<0) noLog=true;
    			}
		    	String pluginRet=userCode.userCommand(session,userid,r,i); //call plugin user command
		    	// The plugin reply only replaces an empty or missing user reply.
		    	if(pluginRet!=null && (userRet==null || userRet.length()==0)) userRet=pluginRet;
		    } else {
		    	noEvent=true;
		    }
	    	if(userRet!=null) {
	    	  // A leading '!' in the reply suppresses logging and is stripped before the reply is
	    	  // checked.
	    	  if(userRet.startsWith("!")) {
		    	userRet=userRet.substring(1);
			    noLog=true;
			  }
	    	  if(userRet.equalsIgnoreCase("error")) { //error?
	    		retMessage="error";
	    	  } else {
	    		// A braced reply goes back as "ack{...}" and no event is raised.
	    		if(userRet.startsWith("{") && userRet.endsWith("}")) { //braced reply is passed back
	    		  noEvent=true;
	    		  retMessage="ack"+userRet;
		    	}
	    	  }
	    	}
	    	if(!noEvent) {
	    		final String s=(session==null)?null:(new String(session));
	    		final boolean b=noLog;
	    		// The event is logged as an error only when neither the user handler, the virtual
	    		// remote nor the event reported anything.
	    		final boolean ret=(userRet!=null || virtualRemoteRet!=0);
	    	    Runnable task=new Runnable() {
	    		  @Override
	    		  public void run() {
	    		    int eventsRet;
	    		    try {
		    		  eventsRet=events.eventsExec("USER"+r,0,0,i,s);
		    	  	  if(!b) raldabex.messageLog("NLP COMMAND ["+r+"]: "+i+((!ret && eventsRet==0)?" [ERROR]":" [OK]"));
	    		    } catch(Exception e) {
    				}
	    		  }
    	        };  
    	        // Events run on the shared pool, so the caller does not wait for them; exceptions
    	        // inside are dropped.
    	        exec.execute(task);
	    	}
	    	return retMessage;
			} else {
				if(value.equals("up") || value.equals("down")) {
					//check if device is dimmable
					try {
						// Function 11 devices step by 20 percentage points: "60%" up gives "80%",
						// "90%" up gives "100%", and "10%" down gives "off". If reading the state
						// fails, the plain "up" or "down" is sent.
						if(SystemState.deviceFunctionGet(id)==11) {
							int iostatevalue;
							String iostate=SystemState.ioGet(id);
							if(iostate.equals("off")) {
								iostatevalue=0;
							} else {
								if(iostate.endsWith("%")) {
									iostatevalue=Integer.parseInt(iostate.substring(0,iostate.length()-1));
								} else {
									iostatevalue=Integer.parseInt(iostate);
								}
							}
							iostatevalue+=value.equals("up")?20:-20;
							if(iostatevalue<=0) {
								value="off";
							} else {
								if(iostatevalue>=100) {
									value="100%"; 
								} else {
									value=new StringBuilder().append(iostatevalue).append("%").toString();
								}
							}
						}
					} catch(Exception e) {/*just execute the original command*/}
					SystemState.ioSet(id,value);
					return "ack";
				}
				if(value.equals("set")) {
					// "set" takes the single number in the text, so "set light to 40%" gives
					// "40%". No number gives "error".
					value=numberFinder(text);
					if(value!=null) {
						SystemState.ioSet(id,value);
						return "ack";
					}
					return "error";
				}
				SystemState.ioSet(id,value);
				return "ack";
			}
		} catch(Exception e) {
			return "error";
		}
	}
	
	//
	// Find number in text
	//
	private String numberFinder(String str) {
		// Accepts exactly one digit run, optionally followed by '%' with spaces allowed before it,
		// and any later digit rejects the text. "dim to 40 %" gives "40%", while "room 2 to 40"
		// and "40% 2" give null.
		StringBuffer sb=new StringBuffer();
		int state=0; //charset state automata
		try {
			for(int i=0; i<str.length(); i++) {
				char c=str.charAt(i);
				switch(state) {
					case 0: /*searching*/
						if(Character.isDigit(c)) {
							state=1;
							sb.append(c);
						}
						break;
					case 1: /*accumulating digits*/
						if(Character.isDigit(c)) {
							sb.append(c);
						} else {
							if(c=='%') {
								sb.append(c);
								state=3;
							} else {
								state=2;
							}
						}
						break;
					case 2: /*accumulating spaces without % symbol*/
						if(Character.isDigit(c)) return null; /*conforming number with spaces in the middle is not a number*/
						if(c=='%') {
							sb.append(c);
							state=3;
						} else {							
							if(c!=' ') state=3;
						}
						break;
					default: /*accumulating everything after % symbol*/
						if(Character.isDigit(c)) return null; /*conforming number with % symbol in the middle is not a number*/
						break;
				}
			}
			return (state==0)?null:sb.toString();
		} catch(Exception e) {
			return null;
		}
	}
}
