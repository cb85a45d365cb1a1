package drivers.mqttbroker;

import com.raldabex.driverBase;
import com.raldabex.userBase;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Questo driver permette di implementare un broker mqtt all'interno di raldabex.
 * Ogni connessione in ingresso viene gestita da un ThreadBroker eseguito nel pool di thread del driver.
 * 
 * E' possibile utilizzare la chiave "startupevents" per decidere se le scritture eseguite
 * durante il primo loop generano eventi oppure no.
 * 
 * E' possibile utilizzare la chiave "acceptunknown" per accettare e salvare nella memoria
 * i client che si connettono senza essere specificati nel file mqttbroker.ini.
 * 
 *	- Variabili di sistema supportate come parametro iniziale di definizione di un device (chiave = valore): 
 *    - localport: la porta sui cui si fa il listening, di default 1883.
 *    - user: il nome utente richiesto ai client senza utenza propria, se non specificato (insieme alla password) qualsiasi username andrà bene. 
 *    - password: la password richiesta ai client senza utenza propria, se non specificata (insieme allo user) qualsiasi password andrà bene.
 *    - startupevents: se impostato a false le scritture del primo loop non generano eventi, di default true.
 *    - acceptunknown: se impostato a true accetterà le connessioni con utenze ignote, di default false.
 *    - maxthreads: la quantità massima di thread creabili per gestire i clients, di default 64.
 * 
 *  N.B. Il file mqttbroker.ini contiene le utenze autorizzate; se viene modificato durante il runtime
 *  il driver viene riavviato. I caratteri speciali "\ : , =" all'interno dei campi vanno preceduti
 *  dal simbolo backslash.
 *  
 *  Formato di una riga del file mqttbroker.ini:
 *  
 *  			clientId:username=usrClient,password=pwdClient
 *  
 *  clientId: l'identificativo del client.
 *  username: è seguito dal nome utente.
 *  password: è seguito dalla password.
 */
@SuppressWarnings("all")
public class Driver extends driverBase {

	public static final int DEFAULTSOCKETPORT = 1883;
	public static final int DEFAULTMAXTHREADS = 64;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final int MAXCLIENTS = 1024;	
	public static final int MAXRETAIN = 1024;	
	public static final boolean SHUTDOWNWHENSLAVE = true;

	public static Driver INSTANCE;
	private final File iniFile = new File("mqttbroker.ini");
	private long iniFileTs;
	private boolean startupevents;
	private int port;
	private boolean acceptunknown;
	private int maxThreads;
	private String name;
	private String username;
	private String password;
	private ServerSocket welcomeSocket;
	private boolean firstLoop = true;
	private HashMap<String, MQTTClient> clientsInfo;
	private HashMap<String, RetainMessage> retMsgs;
	private ThreadPoolExecutor executor;
	private HashMap<String,ArrayList<String>> subscribers;

	/**
	 * 	init del driver: a seconda di come è configurato il file ini il programma cercherà un username+password
	 * in accordo con il client in questione. Se non verrà trovata la coppia di informazioni accettata non 
	 * verrà accettata dal broker.
	 * Un'ulteriore possibilità è di utilizzare il parametro in ingresso al driver "acceptunknown", in questo
	 * caso i clients senza l'utenza specificata nel file ini saranno accettati.
	 *
	 * @param name - nome del dispositivo nel file ini, usato per poter creare l'istanza del dispositivo
	 * @param config - lista key=value nel file ini
	 * @return boolean - true se l'inizializzazione è andata a buon fine, false altrimenti.
	 */
	public boolean init(String name, HashMap<String, String> config) {
		try {
			super.init(name);

			this.name = name;
			INSTANCE = this;
			try {
				String tempPort = config.get("localport");
				if (tempPort == null) { port = DEFAULTSOCKETPORT; }
				else { port = Integer.parseInt(tempPort); }
				welcomeSocket = new ServerSocket(port);
				welcomeSocket.setSoTimeout(3000);
			}
			catch (Exception e) { throw new Exception(name + ": serversocket error [" + name +"] on port " + port + " - " + e.getLocalizedMessage()); }

			String tempStartupEvents = config.get("startupevents");
			if (tempStartupEvents == null) { startupevents = true; }
			else { startupevents = Boolean.parseBoolean(tempStartupEvents); }
			
			acceptunknown = Boolean.parseBoolean(config.get("acceptunknown"));
			String tempMaxThreads = config.get("maxthreads");
			if (tempMaxThreads == null || Integer.parseInt(tempMaxThreads) < 1) { maxThreads = DEFAULTMAXTHREADS; }
			else { maxThreads = Integer.parseInt(tempMaxThreads); }
			username = config.get("user");
			password = config.get("password");
			
			if (username != null && password == null) { password = ""; }
			else if (password != null && username == null) { username = ""; }
			
			clientsInfo = new HashMap<String, MQTTClient>();
			retMsgs = new HashMap<String, RetainMessage>();
			subscribers = new HashMap<String, ArrayList<String>>();
			
			readAuthFile("mqttbroker.ini");
			
			executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(maxThreads);

			iniFileTs = iniFile.lastModified();
			messageLog("MQTTBROKER - driver started with ip: localhost | localport: " + port + " | startupevents: " + startupevents + " | acceptunknown: " + acceptunknown);
			return true;
		} catch(Exception ex) {
			errorLog("Initialization failed - " + ex.getLocalizedMessage());
			end();
			return false;
		}
	}

	/**
	 * Il loop attende le connessioni dei clienti e affida ognuna ad un ThreadBroker del pool.
	 * Al primo giro scrive sul canale "connection" che siamo online e imposta a 0 lo stato
	 * di connessione dei clienti non connessi.
	 * 
	 * @return boolean - true se il programma continua ad andare, false in caso di errore
	 * @throws Exception - se si è modificato il file ini
	 */
	public boolean loop() throws Exception {
		Socket connectionSocket = null;
		try {
			try {
				connectionSocket = welcomeSocket.accept();
				if(executor.getActiveCount() >= maxThreads) { // se tutti i thread sono occupati si disconnette il cliente connesso più vecchio
					deleteOldestThread();
				}
				while(clientsInfo.size() >= MAXCLIENTS) { // se si hanno troppi clienti in memoria si rimuove il più vecchio
					removeOldestClient();
				}
				while(retMsgs.size() >= MAXRETAIN) {
					removeOldestRetain();
				}
				ThreadBroker tbr = new ThreadBroker(connectionSocket, this);
				executor.execute(tbr);
				
			} catch (SocketTimeoutException s) {}

			if (firstLoop) {
				firstLoop = false;
				ioWrite("connection", "online");
				synchronized(this){			
					for (String clientId : clientsInfo.keySet()) {
						if (!isConnected(clientId)) // stato di connessione a 0 per i clienti non connessi
							ioWrite("client." + clientId.replace(" ", "_") + ".connected", "0");
					}
				}
			}
		} catch (Exception e) {
			errorLog("Loop failed - " + e.getLocalizedMessage());
			try {
				connectionSocket.close();
			} catch (Exception e1) {}
			return false;
		}

		if (iniFileTs != iniFile.lastModified()) {
			end();
			throw new Exception("mqttbroker.ini file modified - restarting");
		}

		return true;
	}

    /**
     * End del driver
     * - scrittura sul canale "connection" offline se non lo è già
     * - chiusura delle connessioni di tutti i clienti
     * - chiusura del welcomeSocket
     * - shutdown dell'executor, il pool di thread
     * 
     * @return boolean - sempre true
     */
	public synchronized boolean end() {
		// se connection precedentemente è offline non si fa nulla
		String conn = userBase.ioGet(name + ".connection");
		if (conn == null || !conn.equals("offline"))
			ioWrite("connection", "offline");
		if (clientsInfo != null)
			for (MQTTClient client: clientsInfo.values()) {
				client.closeConnection();
			}
		try {
			welcomeSocket.close();
		} catch (Exception e) {}
		if (executor != null)
			executor.shutdown();
		return true;
	}
	
	/**
	 * oppurtunità di scrivere all'interno del framework tramite il canale senza lanciare eventi
	 * l'unica utilità è per lo startup cioè quando si stabilisce per la prima volta 
	 * la connessione, se si desidera si possono ignorare gli eventi relativi a questa situazione.
	 * 
	 * per tutto il resto della durata della sessione gli eventi verranno utilizzati
	 */
	@Override
	protected void ioWrite(String name, String value) {
		if (firstLoop && !startupevents) {
			super.ioWriteNoEvents(name, value);
		} else {
			super.ioWrite(name, value);
		}
	}
	
	@Override
	public void ioWriteForced(String name, String value) {
		super.ioWriteForced(name, value);
	}

	/**
	 * Lettura del file di autenticazione che comprende le informazioni del client.
	 * Se il file non esiste viene creato vuoto.
	 * 
	 * @throws Exception 
	 * */
	public void readAuthFile(String filePath) throws Exception {
		BufferedReader br=null;
		File file=null;
		try {
			file = new File(filePath);
			br = new BufferedReader(new FileReader(file));
			String next;
			
			Pattern patternClient = Pattern.compile("[^\\\\]:|[^\\\\](\\\\\\\\)+:");										//pattern mediante il quale risolvere il clientId
			Pattern patternUserPass = Pattern.compile("[^\\\\],|[^\\\\](\\\\\\\\)+,");										//pattern mediante il quale risolvere il campo username+pass
			Pattern patternField = Pattern.compile("[^\\\\]=|[^\\\\](\\\\\\\\)+=");											//pattern mediante il quale risolvere i campi del client
			while ((next = br.readLine()) != null) { 
				Matcher matcher = patternClient.matcher(next);																//lettura client id
				boolean clientPatternFound = matcher.find();																//check se trova il clientId
				String[] fields = patternClient.split(next);																//split sul separatore del clientId
				String clientId = fields[0];																				//numero 0 ha il clientId
				MQTTClient client = new MQTTClient();
				if (fields.length > 1) {																					//la riga contiene username e password
					clientId += matcher.group().replaceAll(":$", "");
					clientId = replaceSpecialChars(clientId);
					
					matcher = patternUserPass.matcher(fields[1]);														//prende il username+pass restituendo campi successivi
					matcher.find();
					String[] credentials = patternUserPass.split(fields[1]);											//username e password
					
					String username = "";																				//default
					String password = "";																				//default password
					
					for (int i=0; i<credentials.length; i++) {
						String nextField = credentials[i];
						if (credentials.length > 1) { 
							nextField += matcher.group().replaceAll(",$", "");
						}
						matcher = patternField.matcher(nextField);
						matcher.find();
						String fieldCouple[] = patternField.split(nextField);
						fieldCouple[0] += matcher.group().replaceAll("=$", "");
						
						if (fieldCouple[0].equals("username")) {													//riempimento del campo username
							if (fieldCouple.length > 1) {
								username = fieldCouple[1];	
								username = replaceSpecialChars(username);
							}
						}
						else if (fieldCouple[0].equals("password")) {												//riempimento del campo password
							if (fieldCouple.length > 1) {
								password = fieldCouple[1];
								password = replaceSpecialChars(password);
							}
						}
					}
					client.setUsername(username); 																	//MQTTClient con valori dei campi del client all'interno
					client.setPassword(password);
				} else {
					if(clientPatternFound) {
						clientId += matcher.group().replaceAll(":$", "");
					}
					clientId = replaceSpecialChars(clientId);
				}
				clientsInfo.put(clientId, client);
			}
		} catch (FileNotFoundException e) {
			file.createNewFile();
		} catch (Exception e) {
			throw new Exception("exception while reading mqttbroker.ini - " + e.getLocalizedMessage());
		}
		finally {
			try{br.close();}catch(Exception e){}
		}
	}
	
	/**
	 * sostituisce nella stringa i caratteri speciali preceduti da backslash:
	 * 
	 * \: -> :
	 * \= -> =
	 * \, -> ,
	 * \\ -> \
	 * 
	 * @return result - la stringa con sostituiti i caratteri speciali
	 */
	public static String replaceSpecialChars(String s) {
		String result = s.replaceAll("\\\\:", ":");
		result        = result.replaceAll("\\\\=", "=");
		result        = result.replaceAll("\\\\,", ",");
		result        = result.replaceAll("\\\\\\\\", "\\\\");
		return result;
	}
	
	/**
	 * scrive il messaggio nell'errorlog
	 * 
	 * @param s - stringa da pubblicare
	 */
	public void printErrorLog(String s) {
		errorLog(s);
	}
	
	/**
	 * Connessioni al broker accettata se:
	 * - il client id è all'interno della struttura
	 * - se il client non è all'interno della struttura, "acceptunknown" impostato 
	 * su true come parametro iniziale del driver
	 * - se utilizza uno username+pwd ed effettivamente corrisponde
	 * 
	 * Situazione che comporta considerare non accettata la connessione:
	 * - quando un cliente ignoto usa un client id uguale, a meno di maiuscole e minuscole,
	 * ad uno già presente.
	 * 
	 * @param username - specificato durante la messa in connessione con in broker
	 * @param password - specificata durante la messa in connessione con il broker
	 * 
	 * @return boolean - true in caso l'autorizzazione vada a buon fine.
	 */
	public synchronized boolean authorizedToConnect(String clientId, String username, String password) {
		if (clientsInfo.containsKey(clientId)) {
			MQTTClient client = clientsInfo.get(clientId);
			String user = client.getUsername();
			String pass = client.getPassword();

			if (user != null && pass != null) {
				if (user.equals(username) && pass.equals(password))
					return true;
			}
			else if (this.username != null && this.password != null) {
				if (this.username.equals(username) && this.password.equals(password))
					return true;
			}
			else if (this.username == null && this.password == null)
				return true;
		} else if (acceptunknown) {
			if (containsEqualId(clientId)) {
				errorLog("Connection failed -  " + clientId + " : this id already exists");
				return false;
			}else if (this.username != null && this.password != null) {
				if (this.username.equals(username) && this.password.equals(password)) {
					clientsInfo.put(clientId, new MQTTClient());
					return true;
				}
			}
			else if (this.username == null && this.password == null) {
				clientsInfo.put(clientId, new MQTTClient());
				return true;
			}
		}

		//in altri casi è NON autorizzato.
		return false;
	}
	
    /**
     * indica che il cliente si è connesso
     * 
     * @param clientId - connessione del cliente con uno specifico id
     * @param socket - socket della connessione del client
     * @param clean - flag clean session, 1 se la sessione va ricreata
     * @param tr - thread di riferimento
     */
	public synchronized void setConnected(String clientId, Socket socket, int clean, ThreadBroker tr) {
		MQTTClient client = clientsInfo.get(clientId);
		client.setConnected(socket);
		client.prepareSession((clean==1));		
		client.setThread(tr);
		clientsInfo.put(clientId, client);
	}
	
	/**
	 * torna se è connesso o no
	 * 
	 * @param clientId - id del cliente
	 * @return boolean - true se è connesso
	 */
	public synchronized boolean isConnected(String clientId) {
		return !clientsInfo.get(clientId).isClosed();
	}
	
	/**
	 * controlla se era precedentemente connesso e chiude con cleansession a 0
	 * 
	 * @param clientId - il cliente connesso
	 */
	public synchronized void closeConnectionIfAlreadyConnected(String clientId) {
		MQTTClient client = clientsInfo.get(clientId);
		if (client.getSocket() != null) {
			ThreadBroker trdb = client.getThread();
			trdb.setCleanSession(0);
			client.closeConnection();
		}
	}
	
	/**
	 * invia al cliente il pacchetto di disconnessione
	 * 
	 * @param clientId - id del cliente
	 * @param response - pacchetto da inviare al cliente
	 */
    public synchronized void sendDisconnectPacket(String clientId, byte[] response) {
        try {
            DataOutputStream outToClient = new DataOutputStream(getSocket(clientId).getOutputStream());
            outToClient.write(response);
        }
        catch(Exception e) {}
    }
    
    /**
     * torna la HashMap dei clients
     * 
     * @return HashMap di clients all'interno della struttura
     */
    public synchronized HashMap<String, MQTTClient> getClientsInfo() {
    	return clientsInfo;
    }
    
	/**
	 * aggiorna il client, elimina quello con oldId e inserisce newId con valori del client passato.
	 * 
	 * @param oldId - vecchio clientId da eliminare
	 * @param newId - nuovo clientId
	 */
    public synchronized void updateClient(String oldId, String newId, MQTTClient client) {
    	removeClient(oldId);
		clientsInfo.put(newId, client);
		String conn = isConnected(newId) ? "1" :"0";
		ioWrite("client."+ newId.replace(" ", "_") + ".connected", conn);
    }
    
    /**
     * eliminazione di un cliente con tutta la sessione
     * 
     * @param clientId - il clientId attualmente presente
     */
    public synchronized void removeClient(String clientId) {
    	MQTTClient toRemove = clientsInfo.get(clientId);
    	if (toRemove != null) {
    		toRemove.closeConnection();
        	toRemove.deleteSession();
    		clientsInfo.remove(clientId);
    		removeClientFromTopics(clientId);
		}
	}
    
    /**
     * rimozione di un cliente dai topic
     * 
     * @param clientId - id del cliente da rimuovere
     */
    public void removeClientFromTopics(String clientId) {
		for (String topic: subscribers.keySet()) {
			ArrayList<String> subs = subscribers.get(topic);
			if (subs != null) {
				subs.remove(clientId);
				subscribers.put(topic, subs);
			}
		}
	}
    
    /**
     * torna valore di accept unknown
     *
     * @return boolean - indica se accetta i clienti ignoti o no
     */
    public boolean getAcceptUnknown() {
    	return acceptunknown;
    }

    /**
     * Attivazione commutazione se accettare o no i clienti ignoti (non dichiarati nel file inifile)
     * @param b - boolean iniziale
     */
	public void setAcceptUnknown(boolean b) {
		acceptunknown = b;
	}
	
    /**
     * update client in seguito al messaggio ricevuto
     *
     * @param clientId - update del client
     * @param packetType - tipologia di pacchetto
     */
	public synchronized void updateLastSeenTimestamp(String clientId, int packetType) {
		MQTTClient client = clientsInfo.get(clientId);
		client.updateLastSeenTimestamp(packetType);
		clientsInfo.put(clientId, client);
	}
	
    /**
     * torna il timestamp dell'ultimo pacchetto ricevuto dal cliente
     *
     * @param clientId - id del client
     * @return long - valore timestamp ultima volta
     */
	public synchronized long getLastSeenTimestamp(String clientId) {
		return clientsInfo.get(clientId).getLastSeenTimestamp();
	}
	
    /**
     * chiusura della connessione del cliente connesso più vecchio, o di uno casuale se non ce n'è uno
     */
	public synchronized void deleteOldestThread() {
		MQTTClient oldestClient = null;
		long oldestTmsp = System.currentTimeMillis();
		for (MQTTClient client : clientsInfo.values()) {
			if (!client.isClosed()) {
				long msgTmsp = client.getMsgTimestamp();
				if (msgTmsp!=0 && msgTmsp<oldestTmsp) {
					oldestTmsp = msgTmsp;
					oldestClient = client;
				}
			}
		}
		if (oldestClient == null) {
			Random random = new Random();
			int rand = random.nextInt(clientsInfo.size());

			oldestClient = (MQTTClient) (clientsInfo.values().toArray())[rand];
		}
		oldestClient.closeConnection();
	}
	
    /**
     * eliminazione della sessione del cliente
     *
     * @param clientId - connessione del cliente
     */
	public synchronized void deleteSession(String clientId) {
		MQTTClient client = clientsInfo.get(clientId);
		if (client != null) {
			client.deleteSession();
			clientsInfo.put(clientId, client);
			removeClientFromTopics(clientId);
		}
	}
	
	/**
	 * torna la sessione del client
	 * 
     * @param clientId - id del client
	 *     
     * @return MQTTClientSession - se esiste altrimenti valore null
	 */
	public synchronized MQTTClientSession getSession(String clientId) {
		MQTTClient client = clientsInfo.get(clientId);
		if (client != null)
			return client.getSession();
		return null;
	}
	
	/**
	 * salva il messaggio retain del topic, sostituendo quello precedente
	 * 
	 * @param len - lunghezza del pacchetto da pubblicare
	 * @param qos - quality of service
	 * @param packetId - id del pacchetto
	 * @param topic - topic del messaggio
	 * @param msg - messaggio da conservare
	 */
	public synchronized void addRetainMessage(int len, int qos, int packetId, String topic, String msg) {
		retMsgs.put(topic, new RetainMessage(len, qos, packetId, msg));
	}
	
	/**
	 * eliminazione del messaggio retenuto
	 * 
	 * @param topic - topic del messaggio
	 */
	public synchronized void deleteRetainMessage(String topic) {
		retMsgs.remove(topic);
	}
	
    /**
     * controlla se il topic pubblicato corrisponde al filtro, con le wildcard + e #
     *
     * @param publishTopic - /dato/velocita/w
     * @param OtherTopic - /dato/+/+
     * 
     * @return boolean - true se il topic corrisponde al filtro
     */
	public boolean isMatchOk(String publishTopic, String OtherTopic) {

		String[] levelsPublish = publishTopic.split("/", -1);
		String[] levelsOther = OtherTopic.split("/", -1);
		
		for (int i=0; i<levelsPublish.length; i++) {
			try {
				if (i==0 && (levelsOther[i].equals("+") || levelsOther[i].equals("#")) && levelsPublish[0].length()>0)
					if (levelsPublish[i].charAt(0) == '$')
						return false;
				if (levelsPublish[i].equals(levelsOther[i]) || levelsOther[i].equals("+")) {
					continue;
				}
				else if(levelsOther[i].equals("#"))
					return true;
				else
					return false;
			} catch (Exception e) {
				return false;
			}
		}
		if (levelsPublish.length == levelsOther.length)
			return true;
		return false;
	}
	
    /**
     * torna i sottoscrittori del topic sotto forma di hashmap in modo da assicurarsi di non avere ripetizioni
     *
     * @param publishTopic - nome corrispondente al topic
     * 
     * @return HashMap - clientId del sottoscrittore e qos da usare
     */
	public synchronized HashMap<String, Integer> obtainSubsToThisTopic(String publishTopic) {
		HashMap<String, Integer> subsToSend = new HashMap<String, Integer>();
		for (String topic : subscribers.keySet()) {
			if (isMatchOk(publishTopic, topic)) {
				for (String subId : subscribers.get(topic)) {
					MQTTClient client = clientsInfo.get(subId);
					if (client.getSession() != null) {
						int maxQos = client.getMaxQos(topic);
						if (subsToSend.containsKey(subId)) {	// si tiene il qos più basso
							if (maxQos < subsToSend.get(subId))
								subsToSend.put(subId, maxQos);
						}
						else {									// primo giro
							subsToSend.put(subId, maxQos);
						}
					}
				}
			}
		}
		return subsToSend;
	}
	
    /**
     * invia il messaggio a tutti i sottoscrittori del topic, con il qos calcolato per ognuno
     * 
     * @param len
     * @param qos
     * @param retain
     * @param dup
     * @param packetId
     * @param topic
     * @param msg
     */
	public void propagateMessage(int len, int qos, int retain, int dup, int packetId, String topic, String msg, ArrayList<Byte> propList) {
		
		HashMap<String, Integer> subs = obtainSubsToThisTopic(topic);
		
		for (String subscriberId : subs.keySet()) {
			try {
				int maxQosSub = subs.get(subscriberId);
				byte[] toSend = calculateQos(subscriberId, qos, len, maxQosSub, dup, 0, packetId, topic, msg, propList);
				DataOutputStream toWrite = new DataOutputStream(getSocket(subscriberId).getOutputStream());
				toWrite.write(toSend);
			}
			catch(Exception e) {}
		}
	}

    /**
     * aggiunge il messaggio alla sessione del cliente, indicizzato con il packetId
     *
     * @param clientId - id del cliente a cui si fa riferimento
     * @param packetId - il packetId del messaggio da mandare
     * @param msg - messaggio da mandare pubblicare
     */
	public synchronized void addMessageToSession(String clientId, int packetId, byte[] msg) {
		MQTTClient client = clientsInfo.get(clientId);
		client.addMessageToSession(String.valueOf(packetId), msg);
		clientsInfo.put(clientId, client);
	}
	
    /**
     * elimina il messaggio dalla sessione del cliente
     * 
     * @param clientId - id del cliente a cui si fa riferimento
     * @param packetId - il packetId del messaggio da eliminare
     */
	public synchronized void delMessageFromSession(String clientId, int packetId) {
		MQTTClient client = clientsInfo.get(clientId);
		client.delMessageFromSession(String.valueOf(packetId));
		clientsInfo.put(clientId, client);
	}
	
    /**
     * iscrive il cliente ai topic, se non è già iscritto, e salva le sottoscrizioni nella sua sessione
     * 
     * @param topics - ripiena struttura ArrayList di topic a cui ci si vuole iscrivere
     * @param clientId - id di cui si deve considerare il topic
     * @param maxQosList - valore QOS di ogni subscription 
     */
	public synchronized void addSubscriber(ArrayList<String> topics, String clientId, ArrayList<Integer> maxQosList) {
		MQTTClient client = clientsInfo.get(clientId);
		for (int i=0; i<topics.size(); i++) {
			String topic = topics.get(i);
			int maxQos = maxQosList.get(i);
			
			ArrayList<String> subs = subscribers.get(topic);					//vecchi sottoscrittori nel topic (struttura parallela clientInfo)
			
			if (subs==null) {
				subs = new ArrayList<String>();
			}
			if (!subs.contains(clientId)) {
				subs.add(clientId);													//aggiunta del client odierno
			}
			subscribers.put(topic, subs);											//aggiornamento struttura topic
			client.addSubscriptionToSession(topic, maxQos);							//sottoscrizione nella propria session
			this.ioWriteForced("client." + clientId.replace(" ", "_") + ".subscribe." + topic, "subscribed, " + maxQos);
		}
		clientsInfo.put(clientId, client);
	}
	
    /**
     * rimuove l'iscrizione del cliente al topic
     * 
     * @param topic - topic di cui disiscriversi
     * @param clientId - id presente nella struttura
     */
	public synchronized void removeSubscriber(String topic, String clientId) {
		ArrayList<String> subs = subscribers.get(topic);
		if (subs != null) {
			subs.remove(clientId);
			subscribers.put(topic, subs);
		}
		this.ioWriteForced("client." + clientId.replace(" ", "_") + ".subscribe." + topic, "unsubscribed");
	}
	
	/**
	 * invia un messaggio conservato all'interno della struttura dati retMsgs
	 * 
	 * @param clientId - il clientId valido che è presente nella struttura dati
	 * @param topics - i topic da fare il match del messaggio retain
	 */
	public void sendRetainMessage(String clientId, ArrayList<String> topics, ArrayList<Byte> propList) {
		Set<String> retTopics;
		synchronized(this) {
			retTopics = new HashSet<String>(retMsgs.keySet());
		}
		try{
			DataOutputStream toWrite = new DataOutputStream(getSocket(clientId).getOutputStream());

			for (String subTopic : topics) {
				for (String retTopic : retTopics) {
					if (isMatchOk(retTopic, subTopic)) {
						RetainMessage retMsg;
						int maxQosSub;
						synchronized(this) {
							retMsg = retMsgs.get(retTopic);
							maxQosSub = clientsInfo.get(clientId).getMaxQos(subTopic);
						}
						if (retMsg == null)
							continue;
						int len = retMsg.getLen();
						int qos = retMsg.getQos();
						int packetId = retMsg.getPacketId();
						String msg = retMsg.getMessage();
						byte[] toSend = calculateQos(clientId, qos, len, maxQosSub, 0, 1, packetId, retTopic, msg, propList);
						toWrite.write(toSend);
					}
				}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * invia nuovamente al cliente i messaggi presenti nella sessione, in ordine.
	 * 
	 * @param clientId - id di un cliente connesso e con la sessione presente.
	 */
	public void resendUnackMessages(String clientId) {
		MQTTClientSession session;
			synchronized(clientsInfo) {
				session = clientsInfo.get(clientId).getSession();
			}
		try{
			DataOutputStream toWrite = new DataOutputStream(getSocket(clientId).getOutputStream());
			ArrayList<MQTTPublishMessage> list = session.getOrderedMessages();
			for (MQTTPublishMessage msg : list) {
				byte[] byteMsg = msg.getMsg();
				byteMsg[0] |= 8;	// flag DUP
				toWrite.write(byteMsg);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * rimuove il cliente più vecchio in termini temporali
	 */
	public synchronized void removeOldestClient() {
		String clientToRemove = null;
		long oldestTmsp = System.currentTimeMillis();
		for (String key : clientsInfo.keySet()) {
			MQTTClient client = clientsInfo.get(key);
			long msgTmsp = client.getMsgTimestamp();
			if (msgTmsp==0 || msgTmsp<oldestTmsp) {
				oldestTmsp = msgTmsp;
				clientToRemove = key;
			}
			if (msgTmsp==0)
				break;
		}
		if (clientToRemove == null) {
			Random random = new Random();
			int rand = random.nextInt(clientsInfo.size());

			clientToRemove = (String) (clientsInfo.keySet().toArray())[rand];
		}
		removeClient(clientToRemove);
	}
	
	/**
	 * rimuove il messaggio retain più vecchio presente nella struttura
	 */
	public synchronized void removeOldestRetain() {
		String oldestTopic = null;
		long oldestTmsp = System.currentTimeMillis();
		for (String topic : retMsgs.keySet()) {
			RetainMessage msg = retMsgs.get(topic);
			long tmsp = msg.getTmsp();
			if (tmsp<oldestTmsp) {
				oldestTmsp = tmsp;
				oldestTopic = topic;
			}
		}
		if (oldestTopic == null) {
			Random random = new Random();
			int rand = random.nextInt(retMsgs.size());
			
			oldestTopic = (String) (retMsgs.keySet().toArray())[rand];
		}
		retMsgs.remove(oldestTopic);
	}

    /**
     * torna il nome di questo driver
     *
     * @return name - torna il nome del driver
     */
	public String getName() {
		return name;
	}
	
	/**
	 * controlla se nella lista dei client esiste un clientId uguale ignorando maiuscole e minuscole
	 * 
	 * @param c - il clientId usato per il controllo con ignorecase
	 * @return boolean - true se esiste già un clientId uguale
	 */
	public synchronized boolean containsEqualId(String c) {
		c = c.toLowerCase();
		for (String k : clientsInfo.keySet()) {
			if (k.toLowerCase().equals(c))
				return true;
		}
		return false;
	}
	
	/**
	 * torna il socket del cliente
	 *
	 * @param id - valore di chiave del dato
	 * @return Socket - oggetto di comunicazione con il cliente.
	 */
	public synchronized Socket getSocket(String id) {
		return clientsInfo.get(id).getSocket();
	}
	
	/**
	 * prepara il pacchetto da inviare usando il qos minore tra quello del messaggio e quello
	 * massimo della sottoscrizione.
	 * 
	 * nel qos 1 e nel qos 2 il server memorizza il messaggio nella session del client.
	 * 
	 * @param id - id del client
	 * @param qos - il quality of service del messaggio pubblicato
	 * @param len - la lunghezza del messaggio
	 * @param maxQosSub - il quality of service massimo della sottoscrizione
	 * @param dup - flag di messaggio duplicato
	 * @param retain - flag di messaggio retain
	 * @param packetId - id del pacchetto a cui si fa riferimento per il riinvio
	 * @param topic - topic su cui si deve oppurtunamente inviare
	 * @param msg - messaggio da mandare
	 * @return byte[] - array di byte del messaggio in stream
	 */
	public byte[] calculateQos(String id, int qos, int len, int maxQosSub, int dup,
			int retain, int packetId, String topic, String msg, ArrayList<Byte> propList) {
		byte[] toSend;
		ThreadBroker subscriber = clientsInfo.get(id).getThread();	// the packet in the subscriber's protocol version
		if (maxQosSub < qos) {
			if (maxQosSub == 0) {
				// con qos 0 il pacchetto non contiene i 2 byte del packetId
				toSend = subscriber.preparePropagation(len-2, maxQosSub, dup, retain, packetId, topic, msg, propList);
			}
			else {
				toSend = subscriber.preparePropagation(len, maxQosSub, dup, retain, packetId, topic, msg, propList);
				addMessageToSession(id, packetId, toSend);
			}
		} else {
			toSend = subscriber.preparePropagation(len, qos, dup, retain, packetId, topic, msg, propList);
			if (qos > 0)
				addMessageToSession(id, packetId, toSend);
		}
		return toSend;
	}
	
	/**
	 * Comando quando si andrà a scrivere su questo dato
	 * 
	 * @param name - valore di chiave del dato
	 * @param value - valore binario oppure etichetta da mandare
	 */
	public void command(String name, String value) {
		try {
			if (name.startsWith("publish.")) {
				String topic = name.substring(8);
				int len = 2;
				len += topic.getBytes().length;				// topic length
				len += value.getBytes().length;				// message length
				propagateMessage(len, 0, 0, 0, 0, topic, value, null);
				this.ioWriteForced("publish." + topic, value);
			}
		} catch (Exception ex) {}
	}
	
	/**
	 * set struttura dati clientsInfo
	 * 
	 * @param map - struttura dati clientsinfo pieno
	 */
	public void setClientsInfo(HashMap<String, MQTTClient> map) {
		this.clientsInfo = map;
	}
	
	/**
	 * torna struttura authList, struttura utilizzata se si vuole operare da un altro driver
	 * 
	 * @return HashMap di MQTTClient indicizzata con clientId
	 */
	public HashMap<String, MQTTClient> getAuthList() {
		return clientsInfo;
	}
	
	/**
	 * imposta struttura authList, struttura utilizzata se si vuole operare da un altro driver
	 * 
	 * @param list - struttura hashmap di MQTTClient indicizzata con clientId
	 */
	public void setAuthList(HashMap<String, MQTTClient> list) {
		this.clientsInfo = list;
	}
	
	/**
	 * imposta variabile username
	 * 
	 * @param user - username richiesto ai client senza utenza propria
	 */
	public void setUsername(String user) {
		this.username = user;
	}
	
	/**
	 * imposta variabile password
	 * 
	 * @param pass - password richiesta ai client senza utenza propria
	 */
	public void setPassword(String pass) {
		this.password = pass;
	}
}
