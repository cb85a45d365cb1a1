/*
 * Connects to an alarm control panel over a serial port and mirrors its state into io state, the
 * web UI and the security log. monitor() is the per-server thread body: it reads the options,
 * restores the saved UI log, and runs init() to handshake, size tables from the panel class and
 * read names. It then loops, draining queued text commands through processCommand() into
 * commandExecutor() and calling polling(). Each exchange goes through write(), which checksums and
 * byte-stuffs a frame, and read(), which unstuffs and verifies the reply. The inner objects cache
 * their last values so that ioWrite() fires only on changes.
 */
package com.raldabex;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Each instance serves one configured io server and keeps all panel state in its own fields. The
 * text tables and category lists are static and shared by every instance.
 */
public class ELMO
{
    /* *****************************************************
     * CONSTANTS
     ***************************************************** */
    public static final String[] WebObjects =
    {
        "elmo"
    };


    /**
     * Event texts. The row is the event code read from the panel log and the column is the
     * language field: 0 English, 1 Italian, 2 French, matching the locale chosen in monitor().
     * Rows holding "Ev. Code: N" give a readable fallback for codes with no text. polling() reads
     * EVENTS[event][language] inside a try, so a code past the last row still produces an entry,
     * just without an event name.
     */
    private static final String[][] EVENTS =
    {
        { "Ev. Code: 0", "Ev. Code: 0", "Ev. Code: 0" },
        { "Pre-alarm", "Preallarme", "Alerte Precoce" },
        { "Intrusion Alarm", "Allarme Intrusione", "Alarme Intrusion" },
        { "Tamper Alarm", "Allarme Manomissione", "Alarme Falsification" },
        { "Fire Alarm", "Allarme Incendio", "Alarme Incendie" },
        { "Aggrassion Alarm", "Allarme Aggressione", "Alarme Agression" },
        { "Medic Alarm", "Allarme Medico", "Alarme Medicale" },
        { "Aid Request", "Richiesta Soccorso", "Demande Sauver" },
        { "Gas Leak Alarm", "Allarme Fuga Gas", "Alarme evasion Gaz" },
        { "Flooding Alarm", "Allarme Allagamento", "Alarme Inondation" },
        { "Fire Detector Fault", "Guasto Antincendio", "Defectueux Feu" },
        { "Fault", "Guasto", "Defectueux" },
        { "Perimetral Violation", "Violazione Perimetrale",
            "Violation de Perimetre" },
        { "Security Exit Alarm", "Allarme Uscita Sicurezza",
            "Alarme Sortie de securite" },
        { "Opening (Set)", "Apertura (Set)", "Ouverture (Set)" },
        { "Closing (Set)", "Chiusura (Set)", "Fermeture (Set)" },
        { "Programmed Output Activation", "Attivazione Uscita Programmata",
            "Activer Annexe de Sortie" },
        { "Programmed Output Deactivation", "Disattivazione Uscita Programmata",
            "Desactiver Annexe de Sortie" },
        { "Power On (Set)", "Accensione (Set)", "Allumage (Set)" },
        { "Power Off (Set)", "Spegnimento (Set)", "Eteindre (Set)" },
        { "Mains fault", "Assenza Rete 230", "Reseau Absence 230" },
        { "Low Battery", "Batteria Scarica", "Batterie Decharger" },
        { "No Battery", "Batteria Assente", "Batterie Absent" },
        { "Arming", "Inserimento", "Insertion" },
        { "Arming Max Security", "Inserimento Max Sicurezza",
            "Insertion Maximale Securite" },
        { "Exit Delay Start", "Inizio Tempo Uscita", "Debut Time Out" },
        { "Key Point Arming", "Inserimento Punto Chiave",
            "Insertion Point Cle" },
        { "Communication Failure", "Comunicazione Fallita",
            "Communication echec" },
        { "System Access", "Accesso Sistema", "Systeme D'acces" },
        { "Power Supply Fault", "Guasto Alimentazione", "Defectueux Fournir" },
        { "Phone Line Fault", "Guasto linea telefonica",
            "Defectueux Ligne Telephonique" },
        { "Alarms Reset", "Reset Allarmi", "Reinitialiser Alarmes" },
        { "Setup Restore", "Ripristino Setup", "Restauration Setup" },
        { "Initialization", "Inizializzazione", "Initialisation" },
        { "Input Bypassed", "Esclusione Ingresso", "Exclusion Entree" },
        { "Input Disabled", "Disabilitazione Ingresso", "Desactiver Entree" },
        { "Output Activated", "Attivazione Uscita", "Activer Sortie" },
        { "No GSM Recording", "Assenza registrazione GSM",
            "Absence Inscription GSM" },
        { "Dialer StartUp", "Avvio Combinatore", "Initialisation Combineur" },
        { "Coercion Alarm", "Allarme Coercizione", "Alarme Coercition" },
        { "Keypad Tamper", "Manomissione Tastiera", "Falsification Clavier" },
        { "False Key", "Chiave Falsa", "Cle Faux" },
        { "System Tammper", "Manomissione Impianto", "Falsification Usine" },
        { "Mains Fault Input", "Ingresso No Rete 230",
            "Entree No Reseau 230" },
        { "Low Battery Input", "Ingresso Batteria Scarica",
            "Entree Batterie Decharger" },
        { "Set Max. Security", "Set Max. Sicurezza",
            "Set Maximale Securite" },
        { "Trigger AND", "Trigger AND", "Trigger AND" },
        { "Panic Alarm", "Allarme Panico", "Alarme Panique" },
        { "General Alarm Relay+", "Rele' Allarme Generale+",
            "Alarme Generale Relais+" },
        { "Tamper Relay+", "Rele' Manomissione+", "Relais Falsification+" },
        { "Fire Relay+", "Rele' Incendio+", "Relais Feu+" },
        { "Pre-alarm Relay+", "Rele' Preallarme+", "Relais Alerte Precoce+" },
        { "Gas/Flooding Relay+", "Rele' Allagamento/Gas+",
            "Relais Inondations/Gaz+" },
        { "Arming Relay+", "Rele' Inserimento+", "Relais Insertion+" },
        { "Aid Relay+", "Rele' Soccorso+", "Relais Sauver+" },
        { "Aggression Relay+", "Rele' Aggressione+", "Relais Agression+" },
        { "Int Sounders Relay+", "Rele' Sirene int+", "Relais Sirenes int+" },
        { "Alarm Mem. Relay+", "Rele' Mem. Allarme+",
            "Relais Mem. Allarme+" },
        { "Fault Relay+", "Rele' Guasto inc.+", "Relais Defectueux inc.+" },
        { "Part. Relay+", "Rele' Parzializz.+", "Relay Chocquant+" },
        { "Exit Delay Relay+", "Rele' Tempo Usc.+", "Relay Temps Sor.+" },
        { "Start TVCC1", "Start TVCC1", "Start TVCC1" },
        { "Start TVCC2", "Start TVCC2", "Start TVCC2" },
        { "Start TVCC3", "Start TVCC3", "Start TVCC3" },
        { "Line Cut", "Taglio Linea", "Ligne Coupe" },
        { "Line Short Circuit", "Corto Circuito Linea",
            "Court-circuit Ligne" },
        { "Tamper Trasponder", "Manomissione Trasponder",
            "Falsification Trasponder" },
        { "Remote Activation", "Attivazione Remota", "Activation a Distance" },
        { "Remote Deactivation", "Disattivazione Remota",
            "Desactiver a Distance" },
        { "Remote Assistance", "Inizio TeleAssistenza",
            "Initialiser Teleassistance" },
        { "Overtime Request", "Richiesta Straordinario",
            "Demande Extraordinaire" },
        { "Credit Check SMS", "SMS Controllo Credito",
            "SMS Controle de Credit" },
        { "Statistic Alarm", "Allarme Statistico", "Alarme Statistiques" },
        { "Reset AND T. inf.", "Reset AND T. inf.", "Reset AND T. inf." },
        { "Remote Control SMS", "SMS Tele-Controllo",
            "SMS Tele-Control" },
        { "Report Request SMS", "SMS Richiesta Rapporto",
            "SMS Demande Rapport" },
        { "Daylight Saving Time", "Ora Legale", "Heure D'ete" },
        { "Presence Simulation Activated",
            "Attiv. Simulazione Presenza", "Activation Simuler Presence" },
        { "Forced Arming", "Inserimento Forzato", "Marche Forcee" },
        { "Communication Line Break", "Interruzione Linea Comunicazione",
            "Interruption Ligne Communication" },
        { "Technologic N. 1", "Tecnologico N. 1",
            "Technologique N. 1" },
        { "Technologic N. 2", "Tecnologico N. 2",
            "Technologique N. 2" },
        { "Technologic N. 3", "Tecnologico N. 3",
            "Technologique N. 3" },
        { "Technologic N. 4", "Tecnologico N. 4",
            "Technologique N. 4" },
        { "Technologic N. 5", "Tecnologico N. 5",
            "Technologique N. 5" },
        { "Technologic N. 6", "Tecnologico N. 6",
            "Technologique N. 6" },
        { "Technologic N. 7", "Tecnologico N. 7",
            "Technologique N. 7" },
        { "Technologic N. 8", "Tecnologico N. 8",
            "Technologique N. 8" },
        { "Sensors Test Start", "Avvio Test Sensori",
            "Initialiser Capteurs Test" },
        { "Sensors Test OK", "Test Sensori OK", "Capteurs Test OK" },
        { "Output Activated", "Attivazione Uscita", "Activation Sortie" },
        { "Access Attempts Exceeded",
            "Superamento Tentativi Accesso", "Surmonter Tentatives Acces" },
        { "Gate Access ->", "Accesso Varco ->",
            "acces passage ->" },
        { "Gate Enabling", "Abilitazione Varco", "Activation passage" },
        { "Bypassed Input Alarm", "Allarme Ingresso Escluso",
            "Alarme Acces Desactivee" },
        { "Input Auto-bypass", "Autoesclusione Ingresso",
            "Auto-Desactivee Acces" },
        { "Arm/Dis. Usr. 0", "Ins/Dis. Ut. 0", "Ins/Dis. Ut. 0" },
        { "Arm/Dis. Usr. 1", "Ins/Dis. Ut. 1", "Ins/Dis. Ut. 1" },
        { "Arm/Dis. Usr. 2", "Ins/Dis. Ut. 2", "Ins/Dis. Ut. 2" },
        { "Arm/Dis. Usr. 3", "Ins/Dis. Ut. 3", "Ins/Dis. Ut. 3" },
        { "Arm/Dis. Usr. 4", "Ins/Dis. Ut. 4", "Ins/Dis. Ut. 4" },
        { "Arm/Dis. Usr. 5", "Ins/Dis. Ut. 5", "Ins/Dis. Ut. 5" },
        { "Arm/Dis. Usr. 6", "Ins/Dis. Ut. 6", "Ins/Dis. Ut. 6" },
        { "Arm/Dis. Usr. 7", "Ins/Dis. Ut. 7", "Ins/Dis. Ut. 7" },
        { "Arm/Dis. Usr. 8", "Ins/Dis. Ut. 8", "Ins/Dis. Ut. 8" },
        { "Arm/Dis. Usr. 9", "Ins/Dis. Ut. 9", "Ins/Dis. Ut. 9" },
        { "Radio Sensor Low Battery",
            "Batteria Scarica Sensore Radio", "Batterie Decharger Capteur Radio " },
        { "Radio Sensor No Supervision",
            "Mancata Supervisione Sensore Radio", "echec Surveillance Capteur Radio" },
        { "Raddio Sensor Fault", "Guasto Sensore Radio", "Defectueux Capteur Radio" },
        { "Radio Sounder Tamper", "Manomissione Sirena Radio",
            "Falsification Sirene Radio" },
        { "Radio Sounder Low Battery",
            "Batteria Scarica Sirena Radio", "Batterie Decharger Sirene Radio" },
        { "Radio Sounder No Supervision",
            "Mancata Supervisione Sirena Radio", "echec Surveillance Sirene Radio" },
        { "Radio Remote Control Low BAttery",
            "Batteria Scarica Telecomando Radio",
            "Batterie Decharger Telecommande Radio" },
        { "Antiscramble", "Antiscramble", "Antiscramble" },
        { "Outputs Test Run", "Test Uscite Eseguito",
            "Test Sortie Effectue" },
        { "Dialer Test Run", "Test Combinatore Eseguito",
            "Test Combineur Effectue" },
        { "Round Start", "Inizio Giro Ronda",
            "Initialiser Autour Patrouille" },
        { "Round Alarm", "Allarme Giro Ronda", "Alarme Autour Patrouille" },
        { "RF Interference", "Interferenza RF", "Ingerence RF" },
        { "Failure To Arm", "Mancato Inserimento", "echec Insertion" },
        { "Ev. Code: 120", "Ev. Code: 120", "Ev. Code: 120" },
        { "Ev. Code: 121", "Ev. Code: 121", "Ev. Code: 121" },
        { "Ev. Code: 122", "Ev. Code: 122", "Ev. Code: 122" },
        { "Ev. Code: 123", "Ev. Code: 123", "Ev. Code: 123" },
        { "Ev. Code: 124", "Ev. Code: 124", "Ev. Code: 124" },
        { "Ev. Code: 125", "Ev. Code: 125", "Ev. Code: 125" },
        { "Ev. Code: 126", "Ev. Code: 126", "Ev. Code: 126" },
        { "Periodic Test", "Test Periodico", "Test Periodico" },
        { "System Startup", "Avvio Sistema", "Initialiser Systeme" },
        { "Pre-Alarm Reset", "Reset Preallarme", "Reset Alerte Precoce" },
        { "Intrusion Alarm Reset", "Reset Allarme Intrusione", "Reset Alarme Intrusion" },
        { "Tamper Alarm Reset", "Reset Allarme Manomissione", "Reset Alarme Falsification" },
        { "FIre Alarm Reset", "Reset Allarme Incendio", "Reset Alarme Feu" },
        { "Aggression Alarm Reset", "Reset Allarme Aggressione", "Reset Alarme Agression" },
        { "Medic Alarm Reset", "Reset Allarme Medico", "Reset Medic-Alert" },
        { "Aid Request Reset", "Reset Richiesta Soccorso",
            "Reset Demande Sauver" },
        { "Gas Leak Alarm Reset", "Reset Allarme Fuga Gas",
            "Reset Alarme Fuite de gaz" },
        { "Flooding Alarm Reset", "Reset Allarme Allagamento",
            "Reset Alarme Inondation" },
        { "Fire Detector Fault Reset", "Reset Guasto Antincendio",
            "Reset Defectueux Feu" },
        { "Fault Reset", "Reset Guasto", "Reset Defectueux" },
        { "Perimetral Reset", "Reset Perimetrale", "Reset Perimetrique" },
        { "Security Exit Reset", "Reset Uscita Sicurezza",
            "Reset Sortie Securite" },
        { "Closing (Reset)", "Chiusura (Reset)", "Fermeture (Reset)" },
        { "Opening (Reset)", "Apertura (Reset)", "Ouverture (Reset)" },
        { "Ev. Code: 144", "Ev. Code: 144", "Ev. Code: 144" },
        { "Ev. Code: 145", "Ev. Code: 145", "Ev. Code: 145" },
        { "Switching off (Reset)", "Spegnimento (Reset)", "eteindre (Reset)" },
        { "Switching on (Reset)", "Accensione (Reset)", "Allumage (Reset)" },
        { "Mains Recovery", "Ripristino Rete 230", "Reseau de Recuperation 230" },
        { "Battery OK", "Batteria OK", "Batterie OK" },
        { "Battery Detected", "Batteria Presente", "Batteria Cette" },
        { "Disarming", "Disinserimento", "Desarmant" },
        { "Disarming Max Security", "Disinserimento Max Sicurezza", "Desarmant Maximale Securite" },
        { "Exit Delay Stop", "Fine Tempo Uscita", "Fin Time Out" },
        { "Key Point Disarming", "Disinserimento Punto Chiave", "Desarmant Point Cle" },
        { "Dialer lock", "Blocco Combinat.", "Bloquer Combinat." },
        { "System Access Stop", "Fine Accesso Sistema", "Systeme Acces Fin" },
        { "Power Supply Fault Recovery", "Ripristino Guasto Alimentazione",
            "Restauration Defectueux Fournir " },
        { "Phone Line Recovery", "Ripristino linea telefonica",
            "Restauration Ligne Telephonique" },
        { "Day Change", "Cambio Giorno", "Echange Journee" },
        { "Ev. Code: 160", "Ev. Code: 160", "Ev. Code: 160" },
        { "Permanent Data Modification", "Modifica Dati Permanente",
            "Modification Donnees Permanent" },
        { "Input Un-bypassed", "Inclusione Ingresso", "Inclusion Acces" },
        { "Input Enabled", "Abilitazione Ingresso", "Activation Acces" },
        { "Output Deactivated", "Disattivazione Uscita",
            "Desactivation Sortie" },
        { "GSM Recording Restoration", "Ripristino registrazione GSM",
            "Restauration Enregistrement GSM" },
        { "Ev. Code: 166", "Ev. Code: 166", "Ev. Code: 166" },
        { "Ev. Code: 167", "Ev. Code: 167", "Ev. Code: 167" },
        { "Keypad Tamper Reset", "Reset Manomissione Tastiera",
            "Reset Falsification Clavier" },
        { "Ev. Code: 169", "Ev. Code: 169", "Ev. Code: 169" },
        { "System Tamper Reset", "Reset Manomissione Impianto",
            "Reset Falsification Usine" },
        { "Mains Fault Input Reset", "Ripristino Ingresso No Rete 230",
            "Restauration Entree No Reseau 230" },
        { "Battery Input OK", "Ingresso Batteria OK", "Acces Batterie OK" },
        { "Max Security Reset", "Reset Max. Sicurezza",
            "Reset Maximale Securite" },
        { "Ev. Code: 174", "Ev. Code: 174", "Ev. Code: 174" },
        { "Ev. Code: 175", "Ev. Code: 175", "Ev. Code: 175" },
        { "General Alarm Ralay-", "Rele' Allarme Generale-",
            "Relay Alarme General-" },
        { "Tamper Relay-", "Rele' Manomissione-",
            "Relay Falsification-" },
        { "Fire Relay-", "Rele' Incendio-", "Relay Feu-" },
        { "Pre-Alarm Relay-", "Rele' Preallarme-",
            "Relay Alerte Precoce-" },
        { "Flooding/Gas Relay-", "Rele' Allagamento/Gas-",
            "Relay Inondations/Gaz-" },
        { "Arming Relay-", "Rele' Inserimento-",
            "Relay Insertion-" },
        { "Aid Relay-", "Rele' Soccorso-",
            "Relay Sauver-" },
        { "Aggression Relay-", "Rele' Aggressione-",
            "Relay Agression-" },
        { "Int Sounders Relay-", "Rele' Sirene int-",
            "Relay Sirenes int-" },
        { "Alarm Mem. Relay-", "Rele' Mem. Allarme-",
            "Relay Mem. Alarme-" },
        { "Fault Relay-", "Rele' Guasto inc.-",
            "Relay Defectueux inc.-" },
        { "Part. Relay-", "Rele' Parzializz.-",
            "Relay Chocquant-" },
        { "Exit Delay Relay-", "Rele' Tempo Usc.-",
            "Rele' Tempo Usc.-" },
        { "Stop TVCC1", "Stop TVCC1", "Stop TVCC1" },
        { "Stop TVCC2", "Stop TVCC2", "Stop TVCC2" },
        { "Stop TVCC3", "Stop TVCC3", "Stop TVCC3" },
        { "Line Cut Restore", "Ripristino Taglio Linea",
            "Restauration ligne Coupe" },
        { "Line Short Circuit Restore",
            "Ripristino Corto Circuito Linea", "Restauration Court-Circuit Ligne " },
        { "Transponder Tamper Restore", "Ripristino Manomissione Trasponder",
            "Restauration Falsification Trasponder" },
        { "Ev. Code: 195", "Ev. Code: 195", "Ev. Code: 195" },
        { "Ev. Code: 196", "Ev. Code: 196", "Ev. Code: 196" },
        { "Remote Assistance Termination", "Fine TeleAssistenza",
            "Fin Teleassistance" },
        { "Overtime Removed", "Eliminazione Straordinario",
            "elimination Extraordinaire" },
        { "Credit Check SMS Restore", "Ripristino SMS Controllo Credito",
            "Restauration SMS Controle Credit" },
        { "Statistic Alarm Reset", "Reset Allarme Statistico",
            "Reset Alarme Statistique" },
        { "Ev. Code: 201", "Ev. Code: 201", "Ev. Code: 201" },
        { "SMS Forwarding", "Inoltro SMS", "Avant SMS" },
        { "Ev. Code: 203", "Ev. Code: 203", "Ev. Code: 203" },
        { "Standard Time", "Ora Solare", "Heure Solaire" },
        { "Presence Simulation Deactivation",
            "Disatt. Simulazione presenza", "Desactivation Simulation Presence" },
        { "Ev. Code: 206", "Ev. Code: 206", "Ev. Code: 206" },
        { "Communication Line Break Restore",
            "Rip. Interruzione Linea Comunicazione",
            "Rip. Interruption Ligne Communication" },
        { "Technologic N. 1 Reset", "Reset Tecnologico N. 1",
            "Reset Technologique N. 1" },
        { "Technologic N. 2 Reset", "Reset Tecnologico N. 2",
            "Reset Technologique N. 2" },
        { "Technologic N. 3 Reset", "Reset Tecnologico N. 3",
            "Reset Technologique N. 3" },
        { "Technologic N. 4 Reset", "Reset Tecnologico N. 4",
            "Reset Technologique N. 4" },
        { "Technologic N. 5 Reset", "Reset Tecnologico N. 5",
            "Reset Technologique N. 5" },
        { "Technologic N. 6 Reset", "Reset Tecnologico N. 6",
            "Reset Technologique N. 6" },
        { "Technologic N. 7 Reset", "Reset Tecnologico N. 7",
            "Reset Technologique N. 7" },
        { "Technologic N. 8 Reset", "Reset Tecnologico N. 8",
            "Reset Technologique N. 8" },
        { "Perform Sensors Test", "Eseguire Test Sensori",
            "Faire Capteurs Test" },
        { "Sensors Test Failed", "Test Sensori Fallito",
            "Capteurs Test echec" },
        { "Output Deactivated", "Disattiv. Uscita", "Desactivation Sortie" },
        { "Keypad Lock Terminated", "Fine Blocco Tastiera",
            "Fin Verrouiller Clavier" },
        { "Gate Access <-", "Accesso Varco <-", "Acces Passage <-" },
        { "Gate Enabling Terminated", "Fine Abilitazione Varco",
            "Fin Activation Passage" },
        { "Bypassed Input Alarm Reset", "Reset Allarme Ingresso Escluso",
            "Reset Alarme Acces Exclusion" },
        { "Input Auto-bypass Reset", "Reset Autoesclusione Ingresso",
            "Reset Auto-Exclusion Acces" },
        { "Ev. Code: 224", "Ev. Code: 224", "Ev. Code: 224" },
        { "Ev. Code: 225", "Ev. Code: 225", "Ev. Code: 225" },
        { "Ev. Code: 226", "Ev. Code: 226", "Ev. Code: 226" },
        { "Ev. Code: 227", "Ev. Code: 227", "Ev. Code: 227" },
        { "Ev. Code: 228", "Ev. Code: 228", "Ev. Code: 228" },
        { "Ev. Code: 229", "Ev. Code: 229", "Ev. Code: 229" },
        { "Ev. Code: 230", "Ev. Code: 230", "Ev. Code: 230" },
        { "Ev. Code: 231", "Ev. Code: 231", "Ev. Code: 231" },
        { "Ev. Code: 232", "Ev. Code: 232", "Ev. Code: 232" },
        { "Ev. Code: 233", "Ev. Code: 233", "Ev. Code: 233" },
        { "Radio Sensor Battery OK",
            "Batteria Sensore Radio OK", "Batterie Capteur Radio OK" },
        { "Ev. Code: 235", "Ev. Code: 235", "Ev. Code: 235" },
        { "Radio Sensor Fault Restore",
            "Ripristino Guasto Sensore Radio", "Restauration Defectueux Capteur Radio" },
        { "Radio Sounder Tamper Restore", "Ripristino Manomissione Sirena Radio",
            "Restauration Falsification Sirene Radio" },
        { "Radio Sounder Battery OK",
            "Batteria Sirena Radio OK", "Batterie Sirene Radio OK" },
        { "Ev. Code: 239", "Ev. Code: 239", "Ev. Code: 239" },
        { "Radio Remote Control Battery OK",
            "Batteria Telecomando Radio OK", "Batterie Telecommande Radio OK" },
        { "Antiscramble Terminated", "Fine Antiscramble",
            "Fin Antiscramble" },
        { "Perform Output Test", "Eseguire Test Uscite",
            "Faire Test Sortie" },
        { "Perform Dialer Test", "Eseguire Test Combinatore",
            "Faire Test Combineur" },
        { "Round Terminated", "Fine Giro Ronda",
            "Fin Autour Patrouille" }
    };

    /**
     * Labels that polling() appends after an event name, each indexed by language like the EVENTS
     * rows. This one and the next three replace a user name in category 4 when the parameter is
     * 0xFFFF, 0xFFFE, 0xFFFC or 0xFFFB.
     */
    private static final String[] PROGRAM_TIMER =
    {
        "Program Timer", "Programm. Orario", "Programmation Heures"
    };
    private static final String[] REMOTE_CONTROL =
    {
        "Remote Control", "Controllo Remoto", "Controle a Distance"
    };
    private static final String[] ROUND =
    {
        "Round", "Giro Ronda", "Autour Patrouille"
    };
    private static final String[] PROX_CARD =
    {
        "Prox. Card", "Tessera Pross.", "Carte Pross."
    };

    /**
     * Shown in categories 4 and 6 when the parameter is 0, in place of a user name.
     */
    private static final String[] INSTALLER =
    {
        "Installer", "Installatore", "Installer"
    };
    /**
     * HOURS and MINUTES label the time that category 5 decodes from the high parameter byte.
     */
    private static final String[] HOURS =
    {
        "Hours", "Ore", "Heur"
    };
    private static final String[] MINUTES =
    {
        "Minutes", "Minuti", "Minute"
    };
    /**
     * Prefix for keypad parameters in categories 8 and 17, followed by the low parameter byte as
     * the keypad number.
     */
    private static final String[] KEYPAD =
    {
        "Keypad", "Tastiera", "Clavier"
    };
    /**
     * OUTPUT labels category 9 parameters and AREA labels category 10 parameters; both are
     * followed by the raw parameter value.
     */
    private static final String[] OUTPUT =
    {
        "Output", "Uscita", "Sortie"
    };
    private static final String[] AREA =
    {
        "Area", "Area", "Zone"
    };
    /**
     * Attempt labels for category 12 when the top two bits of the low parameter byte are 00 (PSTN)
     * or 01 (GSM); bit 0 picks main or secondary.
     */
    private static final String[] MAIN_NUM_ATTEMPT =
    {
        "Main number, Attempt", "Numero principale, Tentativo", "Numero Principal, Tentative"
    };
    private static final String[] SECOND_NUM_ATTEMPT =
    {
        "Secondary number, Attempt", "Numero secondario, Tentativo", "Numero Secondaire, Tentative"
    };
    /**
     * Category 13 prefix, followed by PSTN when the low parameter byte is 0 and by GSM otherwise.
     */
    private static final String[] REMOTE_ASSISTANCE =
    {
        "Remote Assistance", "Teleassistenza", "Telecare"
    };
    /**
     * Category 14 prefix; the number shown after it is the parameter minus max_inputs_num.
     */
    private static final String[] RADIO_SOUNDER =
    {
        "Radio Sounder", "Sirena Radio", "Sirene Radio"
    };
    /**
     * Category 15 texts for parameter values 0 to 6, in the order of the switch in polling(); any
     * other value leaves only the dash.
     */
    private static final String[] PANEL_STATUS =
    {
        "Panel Status", "Stato Centrale", "Etat Central"
    };
    private static final String[] INPUTS_STATUS =
    {
        "Input Status", "Stato Ingressi", "Etat Acces"
    };
    private static final String[] ALARMS_MEM =
    {
        "Alarms memory", "Memoria allarmi", "Memoire alarmi"
    };
    private static final String[] FAULTS =
    {
        "Faults", "Anomalie", "Anomalies"
    };
    private static final String[] OUTPUTS_STATUS =
    {
        "Output Status", "Stato Uscite", "Etat sortie"
    };
    private static final String[] BYPASSED_INPUTS =
    {
        "Bypassed Inputs", "Ingressi Esclusi", "Exclusion Entree"
    };
    private static final String[] PARTITIONS_STATUS =
    {
        "Partitions Status", "Stato settori", "Etat Secteurs"
    };
    /**
     * Category 16 texts for parameter values 0, 1 and 2.
     */
    private static final String[] REMINDER =
    {
        "Reminder", "Promemoria", "Rappel"
    };
    private static final String[] LOW_CREDIT =
    {
        "Low Credit", "Credito In Esaurimento", "Credit epuisement"
    };
    private static final String[] NO_CREDIT =
    {
        "No Credit", "Credito Esaurito", "Credit depense"
    };
    /**
     * Shown in the UI log by commandExecutor() for reply codes 5, 7 and 21 respectively.
     */
    private static final String[] COMMAND_UNAVAILABLE = {
        "Command unavailable",
        "Comando non disponibile",
        "Commande no disponible"
    };
    private static final String[] ACCESS_DENIED = {
        "Access denied",
        "Accesso negato",
        "Acces refuse",};

    private static final String[] COMMAND_ERROR = {
        "Command execution error",
        "Errore esecuzione comando",
        "Erreur execution commande",};

    // event codes grouped by how polling() decodes their parameter
    private static final int eventsCat[][] =
    {
        {
            1, 129, 2, 130, 3, 131, 4, 132, 5, 133, 7, 135, 8, 136, 9,
            137, 10, 138, 11, 139, 12, 140, 13, 141, 14, 142, 15,
            143, 18, 146, 19, 147, 26, 154, 34, 162, 35, 163, 43, 171,
            44, 172, 46, 64, 192, 65, 193, 66, 194, 72, 200, 80,
            208, 81, 209, 82, 210, 83, 211, 84, 212, 85, 213, 86,
            214, 87, 215, 217, 93, 221, 94, 222, 95, 223, 106, 234,
            107, 108, 236, 117
        },
        {
            6, 134
        },
        {
            112, 240
        },
        {
            23, 151, 24, 152, 28, 156, 45, 173, 77, 205
        },
        {
            70, 198
        },
        {
            39, 74, 92, 220, 116, 244
        },
        {
            202
        },
        {
            40, 168, 47
        },
        {
            16, 17, 36, 164, 67, 68
        },
        {
            25, 153
        },
        {
            27
        },
        {
            38
        },
        {
            69, 197
        },
        {
            109, 237, 110, 238, 111
        },
        {
            75
        },
        {
            71
        },
        {
            79, 207
        }
    };

    /**
     * Kind of target a text command resolves to. processCommand() picks it and commandExecutor()
     * selects the frame template from it.
     */
    private static enum Cmd
    {

        PANEL, INPUT, OUTPUT, AREA, PART
    };

    /* *****************************************************
     * LOGGING
     ***************************************************** */
    private static abstract class Logger
    {

        /**
         * Routes one message by mode. LOG and ERROR always reach the message or error log. EVENT
         * is written only when events or verbose logging is on, and VERBOSE only when verbose
         * logging is on. SECURITY always goes to the security log. The server name is appended in
         * brackets, except for SECURITY, where it leads the line.
         */
        static void log(Mode mode, String msg, String serverName)
        {
            switch (mode)
            {
                case LOG:
                    raldabex.messageLog("" + msg + " [" + serverName + "]");
                    break;

                case EVENT:
                    if (Configuration.eventsLog || Configuration.verboseLog)
                        raldabex.messageLog("" + msg + " [" + serverName + "]");
                    break;

                case VERBOSE:
                    if (Configuration.verboseLog)
                        raldabex.messageLog("" + msg + " [" + serverName + "]");
                    break;

                case ERROR:
                    raldabex.errorLog("" + msg + " [" + serverName + "]");
                    break;

                case SECURITY:
                    raldabex.securityLog("" + serverName + " - " + msg);
                    break;
            }
        }

        /**
         * Chosen by each caller; security entries are the decoded panel events and the online and
         * offline marks.
         */
        private static enum Mode
        {

            LOG, EVENT, VERBOSE, ERROR, SECURITY
        }
    }

    /* *****************************************************
     * FIELDS
     ***************************************************** */
    private String serverName;
    /**
     * Command queue for this server, taken from configuration in monitor(). Text commands such as
     * "a1.armed=1" are drained by the main loop before each poll.
     */
    private ArrayBlockingQueue<String> ioqtx;
    private String commPort;
    /**
     * Column index into EVENTS and into every label array. It is set in monitor() from the
     * configured language: 0 English, 1 Italian, 2 French.
     */
    private int language;
    /**
     * Formats UI log timestamps without a year; uiSet() also parses them back when it builds user
     * log parameters.
     */
    private DateFormat dateFormat;
    /**
     * Produces compact yyyyMMddHHmmss stamps for the userlogs parameters built in uiSet().
     */
    private DateFormat eventDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
    /**
     * UI log entries as HTML fragments, newest first, capped at logSize. loadLogs() restores them
     * and saveLogs() persists them after each new entry.
     */
    private Vector<String> logs;

    /* *****************************************************
     * OPTIONS
     ***************************************************** */
    private boolean guiSupport = true;
    /**
     * When set, uiSet() also publishes every log entry as a label and a timestamped parameter for
     * the userlogs widget.
     */
    private boolean userLogs = false;
    /**
     * Passed as the event flag of every ioWrite(); false writes state without triggering events.
     * It starts from the startupevents option and becomes true after startup, so values loaded by
     * init() and the first poll raise events only when that option asked for it.
     */
    private boolean genEvents = false;
    /**
     * Seconds the main loop waits for a queued command before polling again; the option rejects
     * values below 1.
     */
    private int pollinterval = 1;
    /**
     * When set, init() skips the log pointer reset, so the first polls read events the panel
     * stored while this server was offline.
     */
    private boolean offlineLogs = false;
    /**
     * Maximum number of UI log entries kept in memory and restored from storage.
     */
    private int logSize = 20;

    /**
     * Upper limits from the maxinput, maxgroup, maxoutput and maxuser options. init() lowers each
     * one to the panel capacity; they then decide how many objects are created and how many names
     * are read.
     */
    private int max_inputs_num_opt = Integer.MAX_VALUE;
    private int max_groups_num_opt = Integer.MAX_VALUE;
    private int max_outputs_num_opt = Integer.MAX_VALUE;
    private int max_users_num_opt = Integer.MAX_VALUE;

    /* *****************************************************
     * SETTINGS
     ***************************************************** */
    private int userNum = 0;
    /**
     * Hex digit string sent with the access request. init() appends an F when its length is odd;
     * null or empty skips the access step entirely.
     */
    private String password = null;

    /* *****************************************************
     * PROTOCOL REQUESTS
     ***************************************************** */
    private byte[] connect =
    {
        2, 1, 8, 0, 0, 0x21, 0, 0, 3
    },
            version_req =
    {
        2, 1, 8, 0, 0, 0x24, 0, 0, 3
    },
            status_req =
    {
        2, 1, 8, 0, 0, 0x3F, 0, 0, 3
    },
            bypass_req =
    {
        2, 1, 8, 0, 0, 0x2C, 0, 0, 3
    },
            group_names_req =
    {
        2, 4, 8, 0, 0, 0x3D, 9, 0, 0, 0, 0, 3
    },
            input_names_req =
    {
        2, 4, 8, 0, 0, 0x3D, 0xA, 0, 0, 0, 0, 3
    },
            user_names_req =
    {
        2, 4, 8, 0, 0, 0x3D, 0xB, 0, 0, 0, 0, 3
    },
            event_log_req =
    {
        2, 1, 8, 0, 0, 0x2B, 0, 0, 3
    },
            reset_log_ptr_req =
    {
        2, 1, 8, 0, 0, 0x26, 0, 0, 3
    };

    /* *****************************************************
     * PROTOCOL COMMAND
     ***************************************************** */
    private byte[] panel_cmd =
    {
        2, 0x15, 8, 0, 0, 0x2D, 0,
        1, 0, 1, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 3
    },
            group_cmd =
    {
        2, 0x15, 8, 0, 0, 0x2D, 0,
        9, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 3
    },
            area_cmd =
    {
        2, 0x15, 8, 0, 0, 0x2D, 0,
        9, 0, 0, 0, 9, 0, 0, 0, 9, 0,
        0, 0, 9, 0, 0, 0, 0, 0, 0, 0,
        0, 3
    },
            input_cmd =
    {
        2, 0x15, 8, 0, 0, 0x2D, 0,
        0xA, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 3
    },
            output_cmd =
    {
        2, 0x15, 8, 0, 0, 0x2D, 0,
        0xC, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 3
    };

    /* *****************************************************
     * HARDWARE SPECS
     ***************************************************** */
    private int max_inputs_num;
    /**
     * Panel capacities set in init() from the panel class byte. Besides capping the options, they
     * offset user and sounder numbers when event parameters are decoded.
     */
    private int max_groups_num;
    private int max_outputs_num;
    private int max_users_num;
    private int max_sounders_num;
    private int max_programs_num;
    private int max_keypads_num;
    /**
     * Cleared for panel classes whose events are not turned into text. The relay and tamper
     * handling in polling() still runs for those classes.
     */
    private boolean interpet_logs = true;

    /* *****************************************************
     * INPUTS
     ***************************************************** */
    private Vector<Input> inputs;

    /* *****************************************************
     * OUTPUTS
     ***************************************************** */
    private Vector<Output> outputs;

    /* *****************************************************
     * GROUPS
     ***************************************************** */
    private Vector<Group> groups;

    /* *****************************************************
     * USERS
     ***************************************************** */
    private Vector<User> users;

    /* *****************************************************
     * KEYPADS
     ***************************************************** */
    private Vector<Keypad> keypads;

    /* *****************************************************
     * OTHER
     ***************************************************** */
    private int faultMains = -1;
    /**
     * Last mains, tamper and battery fault bits published from the status reply. A value of -1
     * means not yet read, so the first poll always writes them.
     */
    private int panelTamper = -1;
    private int faultBattery = -1;
    /**
     * Relay tamper and alarm states, kept only from log events. init() publishes 0 for both before
     * any log is read.
     */
    private int rel_tamper = 0;
    private int rel_alarm = 0;
    /**
     * System-wide flags that the setSys methods derive from all inputs or groups; -1 forces the
     * first value through.
     */
    private int sys_alarm = -1;
    private int sys_tamper = -1;
    private int sys_armed = -1;
    private int sys_armed_max = -1;
    /**
     * Time of the last log entry; uiUpdate() blanks the log0 field 10 seconds after it.
     */
    private long logTime;
    /**
     * Maps an input number to the UI sessions showing that zone's detail panel, so the Input
     * setters can push label changes to them.
     */
    private HashMap<Integer, Vector<String>> zoneSessions = new HashMap<Integer, Vector<String>>();

    /* *****************************************************
     * CONSTRUCTOR
     ***************************************************** */
    public ELMO()
    {
    }

    /* *****************************************************************
     * MONITOR
     ***************************************************************** */
    void monitor(int ioIndex, ioMonitor me)
    {
        // initialization
        SystemState.ioServersInitializedSet(ioIndex, false);
        // Name, port and command queue are all looked up by the same index, so the configuration
        // vectors must be aligned per server.
        serverName = Configuration.ioServersName.elementAt(ioIndex);
        commPort = Configuration.ioServersComm.elementAt(ioIndex);
        ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);

        raldabex.messageLog("ioMonitor - started [" + serverName + "]");

        // settings
        try
        {
            // A missing or non-numeric user field leaves userNum at 0.
            userNum = Integer.parseInt(Configuration.ioServersUser.elementAt(ioIndex));
        }
        catch (Exception e)
        {
        }
        password = Configuration.ioServersPassword.elementAt(ioIndex);

        // options
        String[] options = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
        // Options are comma-separated key=value pairs with case-insensitive keys and values; a
        // bare key means true. For example "gui=false,pollinterval=5,startupevents" turns the GUI
        // off, polls every 5 seconds and enables startup events. Unknown keys are ignored
        // silently; malformed values are logged and the default is kept.
        for (int i = 0; i < options.length; i++)
        {
            String[] pair = options[i].split("=");
            if (pair.length < 1)
                continue;
            String param = pair[0].trim().toLowerCase();
            String value = (pair.length == 1) ? "true" : pair[1].trim().toLowerCase();
            if (param.equalsIgnoreCase("gui"))
            {
                if (value.equalsIgnoreCase("true"))
                    guiSupport = true;
                else if (value.equalsIgnoreCase("false"))
                    guiSupport = false;
                else
                    raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - gui ignored");
            }
            else if (param.equalsIgnoreCase("startupevents"))
            {
                if (value.equalsIgnoreCase("true"))
                    genEvents = true;
                else if (value.equalsIgnoreCase("false"))
                    genEvents = false;
                else
                    raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - startupevents ignored");
            }
            else if (param.equalsIgnoreCase("pollinterval"))
            {
                try
                {
                    int itvl = Integer.parseInt(value);
                    // Throwing here reuses the catch, so zero or negative intervals are logged
                    // like unparsable ones.
                    if (itvl < 1) throw new Exception();
                    pollinterval = itvl;
                }
                catch (Exception e)
                {
                    raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - pollinterval ignored");
                }
            }
            else if (param.equalsIgnoreCase("offlinelogs"))
            {
                if (value.equalsIgnoreCase("true"))
                    offlineLogs = true;
                else if (value.equalsIgnoreCase("false"))
                    offlineLogs = false;
                else
                    raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - offlinelogs ignored");
            }
            else if (param.equalsIgnoreCase("logsize"))
            {
                try
                {
                    int l = Integer.parseInt(value);
                    // For logsize and the max options zero is accepted and only negative values
                    // are refused.
                    if (l < 0) throw new Exception();
                    logSize = l;
                }
                catch (Exception e)
                {
                    raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - logsize ignored");
                }
            }
            else if (param.equalsIgnoreCase("maxinput"))
            {
                try
                {
                    int l = Integer.parseInt(value);
                    if (l < 0) throw new Exception();
                    max_inputs_num_opt = l;
                }
                catch (Exception e)
                {
                    raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - maxinput ignored");
                }
            }
            else if (param.equalsIgnoreCase("maxoutput"))
            {
                try
                {
                    int l = Integer.parseInt(value);
                    if (l < 0) throw new Exception();
                    max_outputs_num_opt = l;
                }
                catch (Exception e)
                {
                    raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - maxoutput ignored");
                }
            }
            else if (param.equalsIgnoreCase("maxgroup"))
            {
                try
                {
                    int l = Integer.parseInt(value);
                    if (l < 0) throw new Exception();
                    max_groups_num_opt = l;
                }
                catch (Exception e)
                {
                    raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - maxgroup ignored");
                }
            }
            else if (param.equalsIgnoreCase("maxuser"))
            {
                try
                {
                    int l = Integer.parseInt(value);
                    if (l < 0) throw new Exception();
                    max_users_num_opt = l;
                }
                catch (Exception e)
                {
                    raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - maxuser ignored");
                }
            }
            else if (param.equalsIgnoreCase("userlogs"))
            {
                if (value.equalsIgnoreCase("true"))
                    userLogs = true;
                else if (value.equalsIgnoreCase("false"))
                    userLogs = false;
                else
                    raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - userlogs ignored");
            }
        }

        // date formatting
        switch (Configuration.language)
        {
            // The configured language picks both the timestamp locale and the text column; any
            // value other than 1 or 2 falls back to English.
            case 1:
                dateFormat = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.ITALIAN);
                language = 1;
                break;
            case 2:
                dateFormat = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.FRENCH);
                language = 2;
                break;
            default:
                dateFormat = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.ENGLISH);
                language = 0;
                break;
        }

        // logs
        loadLogs();

        // register plugin
        if (guiSupport)
        {
            // Registers this instance for GUI calls such as keypad() and sets the zone list's
            // panel attribute to false.
            PluginsWrapper.register(serverName, 33, this);
            userBase.uiSet(serverName + ".zones.list", "panel", "false");
        }

        // connection, configuration and initial polling
        try
        {
            // The heartbeat is stamped before init() and after each name read inside it, because
            // init() makes one round trip per group, input and user.
            me.heartbeat = System.currentTimeMillis();
            init(me);
            // A failed first poll aborts startup like an init() error does, so the server is never
            // marked initialized without one complete state read.
            if (!polling())
                throw new Exception("first polling failed");

            // The server is marked initialized only after init() and the first poll succeed. The
            // startup user hook and the IOSTART events follow.
            SystemState.ioServersInitializedSet(ioIndex, true);
            try
            {
                userCode.IOStartupEvent(ioIndex);
            }
            catch (Exception e)
            {
                raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
            }

            // Index 0 fires plain IOSTART and other indexes append their number. Every server also
            // fires IOSTART followed by its name.
            if (ioIndex > 0)
                events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
            else
                events.eventsExec("IOSTART", 0, 0, null);
            events.eventsExec("IOSTART" + serverName, 0, 0, null);

            // The connection state is always written with events, unlike the initial object
            // values, whose event flag followed genEvents.
            ioWrite(true, "connection", "online");
            Logger.log(Logger.Mode.SECURITY, "RALDABEX - ONLINE", serverName);
            uiSet("log", "RALDABEX - ONLINE");
            if (guiSupport)
                updateZonesList();
            // From here on every state change raises events, whatever the startupevents option
            // said.
            genEvents = true;
        }
        catch (Exception e)
        {
            Logger.log(Logger.Mode.ERROR, "ioMonitor - Initializzation error - " + e.getLocalizedMessage(), serverName);
            // Setting quit skips the loop below, so control falls through to marking the server
            // offline.
            me.quit = true;
        }

        // loop
        me.heartbeat = System.currentTimeMillis();
        // Commands are applied between polls on this single thread, so panel exchanges never
        // overlap.
        String cmd = null;
        try
        {
            while (!me.quit)
            {
                // Waits up to pollinterval seconds for a command, then drains the queue without
                // waiting, so a burst of commands is sent before the next status poll.
                if ((cmd = ioqtx.poll(pollinterval, TimeUnit.SECONDS)) != null)
                {
                    do
                    {
                        processCommand(cmd);
                    }
                    while ((cmd = ioqtx.poll()) != null);
                }

                // The heartbeat advances only on a successful poll, so a panel that stops
                // answering lets it age while the loop keeps retrying.
                if (polling())
                    me.heartbeat = System.currentTimeMillis();
                // Runs on every iteration so the transient log0 field is cleared once it is older
                // than 10 seconds.
                uiUpdate();
            }
        }
        catch (Exception e)
        {
            Logger.log(Logger.Mode.ERROR, "ioMonitor - Exception - " + e.getLocalizedMessage(), serverName);
        }
        // Reached on quit or when any exception escapes the loop, including an interrupted queue
        // wait.
        SystemState.ioServersInitializedSet(ioIndex, false);
        raldabex.errorLog("ioMonitor - quit [" + serverName + "]");

        // offline
        if (SystemState.ioGet(serverName + ".connection") == null
                || !SystemState.ioGet(serverName + ".connection").equals("offline"))
        {
            // Offline is written only if the stored connection value is not already offline, which
            // avoids a duplicate security line and event.
            ioWrite(true, "connection", "offline");
            Logger.log(Logger.Mode.SECURITY, "RALDABEX - OFFLINE", serverName);
            uiSet("log", "RALDABEX - OFFLINE");
        }
    }

    /* *****************************************************
     * INITIALIZATION
     ***************************************************** */
    private void init(ioMonitor me) throws Exception
    {
        // Each step sends one frame and checks the reply. Indexes below count from the start byte,
        // and byte 5 is the first payload byte; read() removes the two extra bytes from version 2
        // replies, so the offsets are the same.
        Vector<Byte> resp;

        // connection
        resp = write(connect);
        StringBuilder conn = new StringBuilder();
        try
        {
            // Bytes 5 to 11 of the connect reply must spell CONNECT. A reply that is too short
            // throws from get() and is reported through the same message.
            for (int i = 5; i <= 11; i++)
                conn.append((char) resp.get(i).byteValue());
            if (!conn.toString().equals("CONNECT"))
                throw new Exception("resp = " + conn.toString());
        }
        catch (Exception e)
        {
            throw new Exception("Connection response error: " + e.getMessage(), e);
        }

        // version
        resp = write(version_req);
        conn = new StringBuilder();
        try
        {
            // Bytes 5 to 20 hold a 16-character panel description, used only in the log line.
            for (int i = 5; i <= 20; i++)
                conn.append((char) resp.get(i).byteValue());
        }
        catch (Exception e)
        {
            throw new Exception("Version response error: " + e.getMessage(), e);
        }
        // This is logged before the class check, so it appears even when the class turns out to be
        // unknown.
        Logger.log(Logger.Mode.EVENT, "ioMonitor - Connection established - Panel: " + conn.toString().trim(), serverName);
        me.heartbeat = System.currentTimeMillis();

        // panel specs
        int pClass = resp.get(21).byteValue() & 0xFF;
        // The class byte at index 21 of the version reply selects the capacity table. An unknown
        // class aborts init() before access is attempted.
        if (pClass == 0x14)
        {
            max_inputs_num = 48;
            max_groups_num = 8;
            max_outputs_num = 0;
            max_users_num = 16;
            max_sounders_num = 15;
            max_programs_num = 0;
            max_keypads_num = 0;
        }
        else if (pClass
                == 0x1F)
        {
            max_inputs_num = 48;
            max_groups_num = 16;
            max_outputs_num = 48;
            max_users_num = 64;
            max_sounders_num = 0;
            max_programs_num = 24;
            max_keypads_num = 8;
        }
        else if (pClass
                == 0x17 || pClass == 0x37)
        {
            max_inputs_num = 104;
            max_groups_num = 32;
            max_outputs_num = 104;
            max_users_num = 128;
            max_sounders_num = 15;
            max_programs_num = 24;
            max_keypads_num = 16;
        }
        else if (pClass
                == 0x18 || pClass == 0x38)
        {
            max_inputs_num = 128;
            max_groups_num = 32;
            max_outputs_num = 128;
            max_users_num = 256;
            max_sounders_num = 15;
            max_programs_num = 24;
            max_keypads_num = 32;
        }
        else if (pClass
                == 0x19 || pClass == 0x39)
        {
            max_inputs_num = 256;
            max_groups_num = 32;
            max_outputs_num = 256;
            max_users_num = 256;
            max_sounders_num = 15;
            max_programs_num = 24;
            max_keypads_num = 32;
        }
        else if (pClass
                == 0x1A || pClass == 0x3A)
        {
            max_inputs_num = 512;
            max_groups_num = 32;
            max_outputs_num = 512;
            max_users_num = 256;
            max_sounders_num = 15;
            max_programs_num = 24;
            max_keypads_num = 32;
        }
        else if (pClass
                == 0x27)
        {
            max_inputs_num = 16;
            max_groups_num = 8;
            max_outputs_num = 16;
            max_users_num = 10;
            max_sounders_num = 0;
            max_programs_num = 0;
            max_keypads_num = 3;
        }
        else if (pClass
                == 0x32)
        {
            max_inputs_num = 32;
            max_groups_num = 4;
            max_outputs_num = 32;
            max_users_num = 10;
            max_sounders_num = 0;
            max_programs_num = 8;
            max_keypads_num = 6;
        }
        else if (pClass
                == 0x29)
        {
            max_inputs_num = 104;
            max_groups_num = 4;
            max_outputs_num = 104;
            max_users_num = 64;
            max_sounders_num = 0;
            max_programs_num = 8;
            max_keypads_num = 12;
        }
        else if (pClass
                == 0x50 || pClass == 0x51)
        {
            max_inputs_num = 64;
            max_groups_num = 16;
            max_outputs_num = 64;
            max_users_num = 32;
            max_sounders_num = 15;
            max_programs_num = 16;
            max_keypads_num = 16;
        }
        else if (pClass
                == 0x5A)
        {
            max_inputs_num = 104;
            max_groups_num = 16;
            max_outputs_num = 104;
            max_users_num = 64;
            max_sounders_num = 16;
            max_programs_num = 4;
            max_keypads_num = 16;
        }
        else if (pClass
                == 0x5B)
        {
            max_inputs_num = 48;
            max_groups_num = 16;
            max_outputs_num = 48;
            max_users_num = 32;
            max_sounders_num = 16;
            max_programs_num = 4;
            max_keypads_num = 16;
        }
        else if (pClass
                == 0x70 || pClass == 0x40)
        {
            max_inputs_num = 1024;
            max_groups_num = 64;
            max_outputs_num = 1024;
            max_users_num = 1024;
            max_sounders_num = 96;
            max_programs_num = 32;
            max_keypads_num = 32;
            // For these classes events are still read from the log, but polling() does not turn
            // them into text.
            interpet_logs = false;
        }
        else if (pClass == 0x71)
        {
            max_inputs_num = 256;
            max_groups_num = 64;
            max_outputs_num = 256;
            max_users_num = 1024;
            max_sounders_num = 96;
            max_programs_num = 32;
            max_keypads_num = 32;
            interpet_logs = false;
        }
        else if (pClass == 0x72)
        {
            max_inputs_num = 128;
            max_groups_num = 64;
            max_outputs_num = 128;
            max_users_num = 1024;
            max_sounders_num = 96;
            max_programs_num = 32;
            max_keypads_num = 32;
            interpet_logs = false;
        }
        else
        {
            // The class is reported in hex, so a byte of 42 is logged as 2a.
            throw new Exception("Unknown panel class: " + Integer.toHexString(pClass));
        }

        // access
        if (password != null && !password.isEmpty())
        {
            // The password is sent as packed hex digits, two per byte, so an odd count is padded
            // with F. "12345" becomes "12345F" and is sent as 0x12 0x34 0x5F. The padding stays in
            // the field.
            if (password.length() % 2 == 1)
                password += "F";
            // The length byte counts the payload bytes from index 5: the command byte, two
            // user-number bytes and the password bytes. A four-digit password gives 5 and a
            // 13-byte frame: 8 header bytes, password at 8 and 9, two checksum bytes and the end
            // byte.
            int dataLen = 3 + password.length() / 2;
            // The user number goes big-endian into bytes 6 and 7.
            byte[] access_req =
            {
                2, (byte) dataLen, 8, 0, 0, 0x41, (byte) (userNum >>> 8), (byte) userNum
            };
            byte[] access_tail =
            {
                3
            };
            // Grows the frame to full size and puts the end byte last. The checksum slots stay
            // zero until write() fills them.
            byte[] pass = access_req;
            access_req = new byte[pass.length + dataLen];
            System.arraycopy(pass, 0, access_req, 0, pass.length);
            System.arraycopy(access_tail, 0, access_req, access_req.length - access_tail.length, access_tail.length);
            // Each pair of hex digits becomes one byte from index 8 on. A non-hex digit throws
            // NumberFormatException and aborts init().
            for (int i = 0; i < password.length() / 2; i++)
            {
                int n1 = Integer.parseInt(password.substring(i * 2, i * 2 + 1), 16);
                int n2 = Integer.parseInt(password.substring(i * 2 + 1, i * 2 + 2), 16);
                access_req[8 + i] = (byte) (n1 << 4 | n2);
            }
            resp = write(access_req);
            byte res = resp.get(5).byteValue();
            // Success is a one-byte payload equal to 6. A longer payload or any other code fails
            // the connection with the matching reason.
            if ((resp.get(1).byteValue() & 0xFF) > 1 || res != 6)
            {
                String err;
                if (res == 5)
                    err = "command unavailable";
                else if (res == 7)
                    err = "user/password error";
                else if (res == 21)
                    err = "NAK received";
                else
                    err = "unknown error";
                throw new Exception("Access error: " + err);
            }
        }

        // inputs num options
        if (max_inputs_num_opt > max_inputs_num)
            max_inputs_num_opt = max_inputs_num;
        // Options cannot exceed the capacity of the detected panel; with no option set, the full
        // capacity is used.
        if (max_outputs_num_opt > max_outputs_num)
            max_outputs_num_opt = max_outputs_num;
        if (max_groups_num_opt > max_groups_num)
            max_groups_num_opt = max_groups_num;
        if (max_users_num_opt > max_users_num)
            max_users_num_opt = max_users_num;

        // inputs/outputs/groups/users
        inputs = new Vector<Input>(max_inputs_num_opt);
        // Capacities are only initial sizes. The vectors are filled in number order below, so list
        // index n-1 holds object n, which is what bitmap decoding relies on.
        outputs = new Vector<Output>(max_outputs_num_opt);
        groups = new Vector<Group>(max_groups_num_opt);
        users = new Vector<User>(max_users_num_opt);

        // keypads
        keypads = new Vector<Keypad>(max_keypads_num);
        // All keypads of the panel class are created, since no option limits them, and each
        // publishes a tamper of 0.
        for (int i = 1; i <= max_keypads_num; i++)
            keypads.add(new Keypad(i));

        // relays and tamper (zero on startup, the real state is read from the events log)
        ioWrite(genEvents, "tamper", "0");
        // Published here at zero; polling() updates them only from relay events in the log.
        ioWrite(genEvents, "rel.tamper", "0");
        ioWrite(genEvents, "rel.alarm", "0");

        int i, c;
        StringBuilder name;

        // groups
        for (i = 1; i <= max_groups_num_opt; i++)
        {
            // The group number is written big-endian into bytes 7 and 8 of the shared request,
            // replacing the previous number.
            group_names_req[7] = (byte) (i >>> 8);
            group_names_req[8] = (byte) i;
            resp = write(group_names_req);
            name = new StringBuilder();
            // A reply whose byte 5 is above 0x15 is taken as text, and every byte from 5 up to the
            // one before the checksum becomes the name. Otherwise the name stays empty.
            if (resp.get(5).byteValue() > 0x15)
            {
                for (c = 5; c <= resp.size() - 4; c++)
                    name.append((char) resp.get(c).byteValue());
            }
            // Creating the group publishes its name under an a<area>.<partition> prefix derived
            // from the group number.
            groups.add(new Group(i, name.toString()));
            me.heartbeat = System.currentTimeMillis();
        }

        // inputs
        for (i = 1; i <= max_inputs_num_opt; i++)
        {
            input_names_req[7] = (byte) (i >>> 8);
            input_names_req[8] = (byte) i;
            resp = write(input_names_req);
            name = new StringBuilder();
            // Inputs without a name still get an object so bitmap indexes line up, but
            // updateZonesList() leaves them out.
            if (resp.get(5).byteValue() > 0x15)
            {
                for (c = 5; c <= resp.size() - 4; c++)
                    name.append((char) resp.get(c).byteValue());
            }
            inputs.add(new Input(i, name.toString()));
            me.heartbeat = System.currentTimeMillis();
        }

        // outputs
        for (i = 1; i <= max_outputs_num_opt; i++)
            outputs.add(new Output(i));

        // users
        for (i = 1; i <= max_users_num_opt; i++)
        {
            user_names_req[7] = (byte) (i >>> 8);
            user_names_req[8] = (byte) i;
            resp = write(user_names_req);
            name = new StringBuilder();
            if (resp.get(5).byteValue() > 0x15)
            {
                for (c = 5; c <= resp.size() - 4; c++)
                    name.append((char) resp.get(c).byteValue());
            }
            // Users are only named, never polled; polling() uses their names to describe events.
            users.add(new User(i, name.toString()));
            me.heartbeat = System.currentTimeMillis();
        }

        // reset log pointer
        if (!offlineLogs)
            write(reset_log_ptr_req);
    }

    /* *****************************************************
     * LOGS FROM STORAGE
     ***************************************************** */
    private void loadLogs()
    {
        // Rebuilds the log list from one persisted variable in which entries are separated by ';'
        // and a literal ';' is stored doubled. For "a;;b;c" the loop yields "a;b" and then "c". On
        // an exception, whatever was parsed so far is kept.
        try
        {
            StringBuilder sb = new StringBuilder();
            // The list is replaced even when nothing is stored, so uiSet() later finds it empty
            // rather than null.
            logs = new Vector<String>(logSize);
            // The key is built from the server name and is the same one saveLogs() writes.
            String persistentlog = SystemState.varGet("__raldabex__elmo." + serverName + ".log!");
            if (persistentlog != null)
            {
                for (int i = 0; i < persistentlog.length(); i++)
                {
                    char c = persistentlog.charAt(i);
                    // A ';' ends an entry unless the next character is also ';'.
                    if (c != ';')
                        sb.append(c);
                    else if (i + 1 >= persistentlog.length() || persistentlog.charAt(i + 1) != ';')
                    {
                        logs.add(sb.toString());
                        // Stops once logSize entries are read. Entries are stored newest first, so
                        // only older ones are dropped.
                        if (logs.size() >= logSize)
                            break;
                        sb = new StringBuilder();
                    }
                    else
                    {
                        // Keeps one ';' and skips its twin.
                        sb.append(c);
                        i++;
                    }
                }
                // The text after the last separator is the final entry; it is added only if room
                // remains and it is not empty.
                if (logs.size() < logSize && sb.length() > 0)
                    logs.add(sb.toString());
            }
        }
        catch (Exception e)
        {
            Logger.log(Logger.Mode.ERROR, "Error loading saved logs", serverName);
        }
    }

    /* *****************************************************
     * LOGS TO STORAGE
     ***************************************************** */
    private void saveLogs()
    {
        try
        {
            StringBuilder persistentlog = new StringBuilder();
            for (int i = 0; i < logs.size(); i++)
            {
                // Doubling ';' lets loadLogs() tell it apart from the separator.
                String line = logs.get(i).replace(";", ";;");
                // Empty entries are dropped, since an empty entry between separators would not
                // survive the round trip.
                if (line.length() > 0)
                {
                    if (persistentlog.length() > 0)
                        persistentlog.append(';');
                    persistentlog.append(line);
                }
            }
            // Written after every new log line, so restarts keep the list up to the last entry.
            SystemState.varSet("__raldabex__elmo." + serverName + ".log!", persistentlog.toString());
        }
        catch (Exception e)
        {
            Logger.log(Logger.Mode.ERROR, "Error saving logs", serverName);
        }
    }

    /* *****************************************************
     * UPDATE ZONES LIST
     ***************************************************** */
    private void updateZonesList()
    {
        StringBuilder values = new StringBuilder(), labels = new StringBuilder();
        // Sorts a copy, so the inputs vector itself keeps number order, which bitmap decoding
        // depends on.
        ArrayList<Input> set = new ArrayList<Input>(inputs);
        // Case-insensitive alphabetical order by name.
        Collections.sort(set, new Comparator<Input>()
        {
            @Override
            public int compare(Input first, Input second)
            {
                return first.name.toLowerCase().compareTo(second.name.toLowerCase());
            }
        });
        for (Input i : set)
        {
            // Unnamed inputs are left out of the list.
            if (i.name.length() == 0)
                continue;
            // Values and labels are built as parallel comma lists with a leading comma that is
            // stripped below. Values carry the input number that keypad() later resolves.
            values.append(",").append(i.idx);
            labels.append(",").append(i.getListLabel());
        }
        // If no input has a name, the widget is left unchanged.
        if (values.length() > 1)
        {
            userBase.uiSet(serverName + ".zones.list", "values", values.substring(1));
            userBase.uiSet(serverName + ".zones.list", "labels", labels.substring(1));
        }
    }

    /* *****************************************************
     * KEYPAD INPUT FROM GUI
     ***************************************************** */
    public String keypad(String session, String userId, String id)
    {
        // Returns "" when the call is handled or the GUI is off, and null when the id cannot be
        // processed.
        if (!guiSupport)
            return "";
        Logger.log(Logger.Mode.VERBOSE, "keypad - processing command: " + id, serverName);
        try
        {
            // The id ends with a value after the last dot: "zones.list.12" gives the name
            // zones.list and the value 12.
            int val_idx = id.lastIndexOf('.');
            String name = id.substring(0, val_idx);
            String value = id.substring(val_idx + 1);
            if (name.equals("zones.list"))
            {
                // The value is the input number, so its list index is value-1. An unknown number
                // throws and is logged below.
                final Input i = inputs.get(Integer.parseInt(value) - 1);
                if (i != null)
                {
                    userBase.uiSet(session, serverName + ".zone.sel.cont", "visible", "true");
                    userBase.uiSet(session, serverName + ".zone.sel.id", "value", Integer.toString(i.idx));
                    userBase.uiSet(session, serverName + ".zone.sel.name", "value", i.name);
                    userBase.uiSet(session, serverName + ".zone.sel.open.label", "visible", (i.open == 1 ? "true" : "false"));
                    userBase.uiSet(session, serverName + ".zone.sel.alarm.label", "visible", (i.alarm == 1 ? "true" : "false"));
                    userBase.uiSet(session, serverName + ".zone.sel.bypassed.label", "visible", (i.bypassed == 1 ? "true" : "false"));
                    userBase.uiSet(session, serverName + ".zone.sel.tamper.label", "visible", (i.tamper == 1 ? "true" : "false"));
                    // Remembers this session for the zone so the Input setters later update its
                    // open panel. The same session can be added more than once.
                    Vector<String> s = zoneSessions.get(i.idx);
                    if (s == null)
                        s = new Vector<String>();
                    s.add(session);
                    zoneSessions.put(i.idx, s);
                }
            }
            else if (name.equals("zone.sel"))
            {
                String currId;
                int idx;
                // Closing reads the selected zone id before clearing it, so this session can be
                // removed from that zone's list. The map entry is dropped when no session is left.
                if (value.equals("close"))
                {
                    currId = userBase.uiGet(session, serverName + ".zone.sel.id", "value");
                    userBase.uiSet(session, serverName + ".zone.sel.id", "value", "");
                    userBase.uiSet(session, serverName + ".zone.sel.cont", "visible", "false");
                    userBase.uiSet(session, serverName + ".zone.sel.name", "value", "--");
                    if (currId != null)
                    {
                        idx = Integer.parseInt(currId);
                        Vector<String> s = zoneSessions.get(idx);
                        if (s != null)
                        {
                            s.remove(session);
                            if (s.isEmpty())
                                zoneSessions.remove(idx);
                        }
                    }
                }
                else if (value.equals("bypass"))
                {
                    currId = userBase.uiGet(session, serverName + ".zone.sel.id", "value");
                    // Bypass and unbypass write the selected input's bypassed value into io state;
                    // nothing happens when no zone is selected.
                    if (currId != null && !currId.equals(""))
                        SystemState.ioSet(serverName + ".i" + currId + ".bypassed", "1");
                }
                else if (value.equals("unbypass"))
                {
                    currId = userBase.uiGet(session, serverName + ".zone.sel.id", "value");
                    if (currId != null && !currId.equals(""))
                        SystemState.ioSet(serverName + ".i" + currId + ".bypassed", "0");
                }
            }
            else
            {
                // Any other id is written as io state under this server's name: "a1.armed.1" sets
                // a1.armed to 1.
                SystemState.ioSet(serverName + "." + name, value);
            }
            return "";
        }
        catch (Exception e)
        {
            Logger.log(Logger.Mode.ERROR, "keypad - error processing command '" + id + "': " + e.getLocalizedMessage(), serverName);
            // Null signals the error to the caller after it is logged.
            return null;
        }
    }

    /* *****************************************************
     * POLLING
     ***************************************************** */
    private boolean polling()
    {
        // Returns true when the status reply and the bypass reply are full payloads and the event
        // log loop ends on event code 0. A short reply, whose byte 5 is a result code, or an
        // IOException returns false.
        int i, k, val, map, b;
        Vector<Byte> resp;

        try
        {
            // status request
            resp = write(status_req);
            // A payload longer than one byte is the state; a single byte is a result code, handled
            // in the else branch.
            if ((resp.get(1).byteValue() & 0xFF) > 1)
            {
                // length
                int inLen = resp.get(5).byteValue() & 0xFF;
                // Bytes 5 to 13 give the byte length of each bitmap section that follows from
                // index 14, in this order: open inputs, input alarms, outputs, dedicated outputs,
                // their memory, armed groups, partial groups, max-armed groups and faults. Each
                // section starts at 14 plus the lengths before it.
                int mInLen = resp.get(6).byteValue() & 0xFF;
                int outLen = resp.get(7).byteValue() & 0xFF;
                int dedOutLen = resp.get(8).byteValue() & 0xFF;
                int mDedOutLen = resp.get(9).byteValue() & 0xFF;
                int grLen = resp.get(10).byteValue() & 0xFF;
                int grParLen = resp.get(11).byteValue() & 0xFF;
                int grMaxLen = resp.get(12).byteValue() & 0xFF;
                int faultLen = resp.get(13).byteValue() & 0xFF;

                // opened
                for (i = 0; i < inLen; i++)
                {
                    // Bits run from bit 7 down, so bit 7 of section byte i is object i*8; a second
                    // byte of 0x80 marks input 9 (list index 8) open. Only bits 0 to 7 are read,
                    // so the byte's sign extension does not matter. Bits past the created objects
                    // throw from Vector.get and are skipped.
                    map = resp.get(14 + i).byteValue();
                    for (b = 7; b >= 0; b--)
                    {
                        val = (map >>> b) & 0x01;
                        try { inputs.get(i * 8 + 7 - b).setOpen(val); } catch (ArrayIndexOutOfBoundsException e) {}
                    }
                }

                // alarm
                for (i = 0; i < mInLen; i++)
                {
                    map = resp.get(14 + inLen + i).byteValue();
                    for (b = 7; b >= 0; b--)
                    {
                        val = (map >>> b) & 0x01;
                        try
                        {
                            inputs.get(i * 8 + 7 - b).setAlarm(val);
                            // The system alarm flag is re-evaluated for every bit; see
                            // setSysAlarm().
                            setSysAlarm(val);
                        }
                        catch (ArrayIndexOutOfBoundsException e)
                        {
                        }
                    }
                }

                // outputs
                for (i = 0; i < outLen; i++)
                {
                    map = resp.get(14 + inLen + mInLen + i).byteValue();
                    for (b = 7; b >= 0; b--)
                    {
                        val = (map >>> b) & 0x01;
                        try { outputs.get(i * 8 + 7 - b).setStatus(val); } catch (ArrayIndexOutOfBoundsException e) {}
                    }
                }

                // dedicated output state
                if (dedOutLen > 0)
                {
                    // Bits 0 and 1 of the single dedicated-output byte are published as the alarm
                    // and tamper outputs. They are written on every poll rather than only on
                    // change.
                    map = resp.get(14 + inLen + mInLen + outLen).byteValue();
                    val = map & 0x01;
                    ioWrite(genEvents, "out.alarm", "" + val);
                    val = (map >>> 1) & 0x01;
                    ioWrite(genEvents, "out.tamper", "" + val);
                }
                if (mDedOutLen > 0)
                {
                    // The memory byte has the same layout.
                    map = resp.get(14 + inLen + mInLen + outLen + dedOutLen).byteValue();
                    val = map & 0x01;
                    ioWrite(genEvents, "out.alarm.mem", "" + val);
                    val = (map >>> 1) & 0x01;
                    ioWrite(genEvents, "out.tamper.mem", "" + val);
                }

                // armed
                for (i = 0; i < grLen; i++)
                {
                    // Group bitmaps use the same bit order, and group n is list index n-1.
                    map = resp.get(14 + inLen + mInLen + outLen + dedOutLen + mDedOutLen + i).byteValue();
                    for (b = 7; b >= 0; b--)
                    {
                        val = (map >>> b) & 0x01;
                        try
                        {
                            groups.get(i * 8 + 7 - b).setArmed(val);
                            setSysArmed(val);
                        }
                        catch (ArrayIndexOutOfBoundsException e)
                        {
                        }
                    }
                }

                // partial
                for (i = 0; i < grParLen; i++)
                {
                    map = resp.get(14 + inLen + mInLen + outLen + dedOutLen + mDedOutLen + grLen + i).byteValue();
                    for (b = 7; b >= 0; b--)
                    {
                        val = (map >>> b) & 0x01;
                        try { groups.get(i * 8 + 7 - b).setPartial(val); } catch (ArrayIndexOutOfBoundsException e) {}
                    }
                }

                // armed max
                for (i = 0; i < grMaxLen; i++)
                {
                    map = resp.get(14 + inLen + mInLen + outLen + dedOutLen + mDedOutLen + grLen + grParLen + i).byteValue();
                    for (b = 7; b >= 0; b--)
                    {
                        val = (map >>> b) & 0x01;
                        try
                        {
                            groups.get(i * 8 + 7 - b).setArmedMax(val);
                            setSysArmedMax(val);
                        }
                        catch (ArrayIndexOutOfBoundsException e)
                        {
                        }
                    }
                }

                // faults
                if (faultLen > 0)
                {
                    // Bits 0, 1 and 2 of the first fault byte are mains, battery and panel tamper.
                    // Each is published only when it differs from the cached value.
                    map = resp.get(14 + inLen + mInLen + outLen + dedOutLen + mDedOutLen + grLen + grParLen + grMaxLen).byteValue();
                    val = map & 0x01;
                    if (faultMains != val)
                    {
                        faultMains = val;
                        ioWrite(genEvents, "fault.mains", "" + val);
                    }
                    val = (map >>> 1) & 0x01;
                    if (faultBattery != val)
                    {
                        faultBattery = val;
                        ioWrite(genEvents, "fault.battery", "" + val);
                    }
                    val = (map >>> 2) & 0x01;
                    if (panelTamper != val)
                    {
                        panelTamper = val;
                        ioWrite(genEvents, "panel.tamper", "" + val);
                    }
                }
            }
            else
            {
                // Codes 5, 7 and 21 are logged; any other short reply fails without a message.
                byte res = resp.get(5).byteValue();
                if (res == 5)
                    Logger.log(Logger.Mode.ERROR, "polling - command unavailable", serverName);
                else if (res == 7)
                    Logger.log(Logger.Mode.ERROR, "polling - access denied", serverName);
                else if (res == 21)
                    Logger.log(Logger.Mode.ERROR, "polling - NAK received", serverName);
                return false;
            }

            // bypass request
            resp = write(bypass_req);
            // The bypass reply has its own length at byte 5 and its bitmap from byte 6, with the
            // same bit order.
            if ((resp.get(1).byteValue() & 0xFF) > 1)
            {
                // inputs
                int inLen = resp.get(5).byteValue() & 0xFF;
                for (i = 0; i < inLen; i++)
                {
                    map = resp.get(6 + i).byteValue();
                    for (b = 7; b >= 0; b--)
                    {
                        val = (map >>> b) & 0x01;
                        try { inputs.get(i * 8 + 7 - b).setBypassed(val); } catch (ArrayIndexOutOfBoundsException e) {}
                    }
                }

                // Log events are read one per request until the panel returns a short reply or
                // event code 0.
                int event, par, day, month, year, hour, min, par_h, par_l;
                int day_h, day_l, month_h, month_l, year_h, year_l;
                int hour_h, hour_l, min_h, min_l;
                // events log
                do
                {
                    // Each request returns the next stored event. Byte 5 is the code, bytes 6 and
                    // 7 a big-endian parameter, and bytes 8 to 12 day, month, year, hour and
                    // minute as packed digits.
                    resp = write(event_log_req);
                    if ((resp.get(1).byteValue() & 0xFF) <= 1 || resp.get(5).byteValue() == 0)
                        break;

                    event = resp.get(5).byteValue() & 0xFF;
                    par_h = resp.get(6).byteValue() & 0xFF;
                    par_l = resp.get(7).byteValue() & 0xFF;
                    // For example, bytes 0x01 0x2C give parameter 300.
                    par = (par_h << 8) + par_l;
                    day = resp.get(8).byteValue();
                    // Each date byte holds two decimal digits in its nibbles, so a day byte of
                    // 0x25 yields 2 and 5.
                    day_h = (day >>> 4) & 0x0F;
                    day_l = day & 0x0F;
                    month = resp.get(9).byteValue();
                    month_h = (month >>> 4) & 0x0F;
                    month_l = month & 0x0F;
                    year = resp.get(10).byteValue();
                    year_h = (year >>> 4) & 0x0F;
                    year_l = year & 0x0F;
                    hour = resp.get(11).byteValue();
                    hour_h = (hour >>> 4) & 0x0F;
                    hour_l = hour & 0x0F;
                    min = resp.get(12).byteValue();
                    min_h = (min >>> 4) & 0x0F;
                    min_l = min & 0x0F;

                    // relays and tamper
                    if (event == 0x40 || event == 0x41)
                    { // zone tamper
                        // For zone tamper events the parameter is the input number. Out-of-range
                        // numbers are skipped before the system flag is touched.
                        try
                        {
                            inputs.get(par - 1).setTamper(1);
                            setSysTamper(1);
                        }
                        catch (ArrayIndexOutOfBoundsException e)
                        {
                        }
                    }
                    else if (event == 0xC0 || event == 0xC1)
                    { // zone tamper restore
                        try
                        {
                            inputs.get(par - 1).setTamper(0);
                            setSysTamper(0);
                        }
                        catch (ArrayIndexOutOfBoundsException e)
                        {
                        }
                    }
                    else if (event == 0x31)
                    { // relay tamper
                        // Relay states change only through these events and are published only
                        // when they change.
                        if (rel_tamper != 1)
                        {
                            rel_tamper = 1;
                            ioWrite(genEvents, "rel.tamper", "1");
                        }
                    }
                    else if (event == 0xB1)
                    { // relay tamper restore
                        if (rel_tamper != 0)
                        {
                            rel_tamper = 0;
                            ioWrite(genEvents, "rel.tamper", "0");
                        }
                    }
                    else if (event == 0x30)
                    { // relay alarm
                        if (rel_alarm != 1)
                        {
                            rel_alarm = 1;
                            ioWrite(genEvents, "rel.alarm", "1");
                        }
                    }
                    else if (event == 0xB0)
                    { // relay alarm restore
                        if (rel_alarm != 0)
                        {
                            rel_alarm = 0;
                            ioWrite(genEvents, "rel.alarm", "0");
                        }
                    }
                    else if (event == 0x28)
                    { // keypad tamper
                        // The keypad number is the low parameter byte.
                        try { keypads.get(par_l - 1).setTamper(1); } catch (ArrayIndexOutOfBoundsException e) {}
                    }
                    else if (event == 0xA8)
                    { // keypad tamper restore
                        try { keypads.get(par_l - 1).setTamper(0); } catch (ArrayIndexOutOfBoundsException e) {}
                    }

                    // interpet logs
                    if (interpet_logs)
                    {
                        StringBuilder date_log = new StringBuilder();
                        StringBuilder log = new StringBuilder();
                        // A day byte of 0xFF means the event has no date, so the entry starts with
                        // the event text. Otherwise it is prefixed as 20YY/MM/DD hh:mm.
                        if ((day & 0xFF) != 0xFF)
                            date_log.append("20").append(year_h).append(year_l).append("/").append(month_h).append(month_l).append("/")
                                    .append(day_h).append(day_l).append(" ").append(hour_h).append(hour_l).append(":").append(min_h).append(min_l).append(" ");

                        // A code beyond the table leaves the text empty, but the parameter part is
                        // still added.
                        try { log.append(EVENTS[event][language]); } catch (Exception ex) {}

                        // The first matching category, checked in order from 1 to 17, decides how
                        // the parameter is rendered. Codes in no category get no suffix.
                        if (isCategory(1, event))
                        {
                            log.append(" - ");
                            try { log.append(inputs.get(par - 1).name); } catch (ArrayIndexOutOfBoundsException e) {}
                        }
                        else if (isCategory(2, event))
                        {
                            log.append(" - ");
                            // Parameters below max_inputs_num name an input; higher ones are
                            // mapped to a user.
                            if (par < max_inputs_num)
                                try { log.append(inputs.get(par - 1).name); } catch (ArrayIndexOutOfBoundsException e) {}
                            else
                                try
                                {
                                    // The user offset skips the input and sounder ranges. With 48
                                    // inputs and 15 sounders, parameter 70 gives 70-48-15-1 = 6,
                                    // the seventh user.
                                    par = par - max_inputs_num - max_sounders_num - 1;
                                    log.append(users.get(par).name); //par is an user number
                                }
                                catch (ArrayIndexOutOfBoundsException e)
                                {
                                }
                        }
                        else if (isCategory(3, event))
                        {
                            log.append(" - ");
                            par = par - max_inputs_num - max_sounders_num - 1;
                            try { log.append(users.get(par).name); } catch (ArrayIndexOutOfBoundsException e) {}
                        }
                        else if (isCategory(4, event))
                        {
                            log.append(" - ");
                            // Four reserved values and 0 name a non-user source; any other value
                            // is a user number counted from 1.
                            if (par == 0xFFFF)
                                log.append(PROGRAM_TIMER[language]);
                            else if (par == 0xFFFE)
                                log.append(REMOTE_CONTROL[language]);
                            else if (par == 0xFFFC)
                                log.append(ROUND[language]);
                            else if (par == 0xFFFB)
                                log.append(PROX_CARD[language]);
                            else if (par == 0)
                                log.append(INSTALLER[language]);
                            else
                                try { log.append(users.get(par - 1).name); } catch (ArrayIndexOutOfBoundsException e) {}
                        }
                        else if (isCategory(5, event))
                        {
                            log.append(" - ");
                            // A zero high byte with a low byte below max_programs_num is a plain
                            // program number. Otherwise the high byte counts quarter hours, so 41
                            // gives 10 hours and 15 minutes.
                            if (par_h == 0 && par_l < max_programs_num)
                                log.append("Prog. N. ").append(par_l);
                            else
                            {
                                int h = par_h / 4;
                                int m = (par_h % 4) * 15;
                                log.append("Prog. N. ").append(par_l).append(", ").append(h).append(" ").append(HOURS[language]).append(" ").append(m).append(" ").append(MINUTES[language]);
                            }
                        }
                        else if (isCategory(6, event))
                        {
                            // Parameter 0 is shown as the installer; any other value is user
                            // number par.
                            log.append(" - ");
                            if (par == 0)
                                log.append(INSTALLER[language]);
                            else
                                try { log.append(users.get(par - 1).name); } catch (ArrayIndexOutOfBoundsException e) {}
                        }
                        else if (isCategory(7, event))
                        {
                            log.append(" - ");
                            log.append("SMS Num. ").append(par);
                        }
                        else if (isCategory(8, event))
                        {
                            log.append(" - ");
                            // High bytes 0x22 to 0x25 mark a keypad, numbered by the low byte and
                            // followed by a fixed bracketed tag. Other values are taken as a user
                            // number.
                            if (par_h == 0x22)
                                log.append(KEYPAD[language]).append(" N. ").append(par_l).append(" [Etr zenith]");
                            else if (par_h == 0x23)
                                log.append(KEYPAD[language]).append(" N. ").append(par_l).append(" [Nirva]");
                            else if (par_h == 0x24)
                                log.append(KEYPAD[language]).append(" N. ").append(par_l).append(" [Etr varco]");
                            else if (par_h == 0x25)
                                log.append(KEYPAD[language]).append(" N. ").append(par_l).append(" [Etr i8]");
                            else
                                try { log.append(users.get(par - 1).name); } catch (ArrayIndexOutOfBoundsException e) {}
                        }
                        else if (isCategory(9, event))
                        {
                            log.append(" - ");
                            // Categories 9, 10 and 11 show the raw parameter; the first two put an
                            // output or area label before it.
                            log.append(OUTPUT[language]).append(" N. ").append(par);
                        }
                        else if (isCategory(10, event))
                        {
                            log.append(" - ");
                            log.append(AREA[language]).append(" N. ").append(par);
                        }
                        else if (isCategory(11, event))
                        {
                            log.append(" - ");
                            log.append(par);
                        }
                        else if (isCategory(12, event))
                        {
                            log.append(" - ");
                            // A nonzero high byte is an SMS number. Otherwise the top two bits of
                            // the low byte choose: 10 and 11 give a PSTN or GSM number from the
                            // low six bits, so 0x85 shows PSTN Num. 5. 00 and 01 describe an
                            // attempt on PSTN or GSM, with bit 0 choosing main or secondary and
                            // bits 1 to 5 the attempt.
                            if (par_h != 0)
                                log.append("SMS Num. ").append(par_h);
                            else if ((par_l & 0xC0) == 0x80)
                                log.append("PSTN Num. ").append(par_l & 0x3F);
                            else if ((par_l & 0xC0) == 0xC0)
                                log.append("GSM Num. ").append(par_l & 0x3F);
                            else if ((par_l & 0xC0) == 0x00)
                            {
                                if ((par_l & 0x01) == 0)
                                    log.append("PSTN ").append(MAIN_NUM_ATTEMPT[language]).append(" ").append(((par_l >>> 1) & 0x1F)).append(1);
                                else
                                    log.append("PSTN ").append(SECOND_NUM_ATTEMPT[language]).append(" ").append(((par_l >>> 1) & 0x1F)).append(1);
                            }
                            else
                            {
                                if ((par_l & 0x01) == 0)
                                    log.append("GSM ").append(MAIN_NUM_ATTEMPT[language]).append(" ").append(((par_l >>> 1) & 0x1F)).append(1);
                                else
                                    log.append("GSM ").append(SECOND_NUM_ATTEMPT[language]).append(" ").append(((par_l >>> 1) & 0x1F)).append(1);
                            }
                        }
                        else if (isCategory(13, event))
                        {
                            log.append(" - ");
                            if (par_l == 0)
                                log.append(REMOTE_ASSISTANCE[language]).append(" PSTN");
                            else
                                log.append(REMOTE_ASSISTANCE[language]).append(" GSM");
                        }
                        else if (isCategory(14, event))
                        {
                            log.append(" - ");
                            // With 48 inputs, a parameter of 50 shows sounder 2.
                            log.append(RADIO_SOUNDER[language]).append(" N. ").append(par - max_inputs_num);
                        }
                        else if (isCategory(15, event))
                        {
                            log.append(" - ");
                            // Values outside 0 to 6 leave only the dash.
                            switch (par)
                            {
                                case 0:
                                    log.append(PANEL_STATUS[language]);
                                    break;
                                case 1:
                                    log.append(INPUTS_STATUS[language]);
                                    break;
                                case 2:
                                    log.append(ALARMS_MEM[language]);
                                    break;
                                case 3:
                                    log.append(FAULTS[language]);
                                    break;
                                case 4:
                                    log.append(OUTPUTS_STATUS[language]);
                                    break;
                                case 5:
                                    log.append(BYPASSED_INPUTS[language]);
                                    break;
                                case 6:
                                    log.append(PARTITIONS_STATUS[language]);
                                    break;
                            }
                        }
                        else if (isCategory(16, event))
                        {
                            log.append(" - ");
                            // Values other than 0, 1 and 2 leave only the dash.
                            switch (par)
                            {
                                case 0:
                                    log.append(REMINDER[language]);
                                    break;
                                case 1:
                                    log.append(LOW_CREDIT[language]);
                                    break;
                                case 2:
                                    log.append(NO_CREDIT[language]);
                                    break;
                            }
                        }
                        else if (isCategory(17, event))
                        {
                            log.append(" - ");
                            // Same keypad tagging as category 8, except that other values are
                            // taken as an input number.
                            if (par_h == 0x22)
                                log.append(KEYPAD[language]).append(" N. ").append(par_l).append(" [Etr zenith]");
                            else if (par_h == 0x23)
                                log.append(KEYPAD[language]).append(" N. ").append(par_l).append(" [Nirva]");
                            else if (par_h == 0x24)
                                log.append(KEYPAD[language]).append(" N. ").append(par_l).append(" [Etr varco]");
                            else if (par_h == 0x25)
                                log.append(KEYPAD[language]).append(" N. ").append(par_l).append(" [Etr i8]");
                            else
                                try { log.append(inputs.get(par - 1).name); } catch (ArrayIndexOutOfBoundsException e) {}
                        }

                        // write
                        uiSet("log", log.toString());
                        // The UI line carries no date because uiSet() adds its own timestamp; the
                        // security log line gets the panel's date.
                        date_log.append(log);
                        Logger.log(Logger.Mode.SECURITY, date_log.toString(), serverName);
                    }
                }
                while (true);

                // command unavailable, access denied or NAK
                if ((resp.get(1).byteValue() & 0xFF) <= 1)
                {
                    // A short final reply means reading the log failed. Known codes are logged and
                    // every short reply returns false, while a loop that ended on code 0 falls
                    // through to success.
                    byte res = resp.get(5).byteValue();
                    if (res == 5)
                    {
                        Logger.log(Logger.Mode.ERROR, "polling - command unavailable", serverName);
                        return false;
                    }
                    else if (res == 7)
                    {
                        Logger.log(Logger.Mode.ERROR, "polling - access denied", serverName);
                        return false;
                    }
                    else if (res == 21)
                    {
                        Logger.log(Logger.Mode.ERROR, "polling - NAK received", serverName);
                        return false;
                    }
                    return false;
                }
            }
            else
            {
                // Failure of the bypass request itself, with the same code handling as the status
                // request.
                byte res = resp.get(5).byteValue();
                if (res == 5)
                {
                    Logger.log(Logger.Mode.ERROR, "polling - command unavailable", serverName);
                    return false;
                }
                else if (res == 7)
                {
                    Logger.log(Logger.Mode.ERROR, "polling - access denied", serverName);
                    return false;
                }
                else if (res == 21)
                {
                    Logger.log(Logger.Mode.ERROR, "polling - NAK received", serverName);
                    return false;
                }
                return false;
            }
        }
        catch (IOException e)
        {
            // Comm errors are logged only in verbose mode. The caller sees false, and the
            // heartbeat stops advancing.
            Logger.log(Logger.Mode.VERBOSE, "polling - IOException: " + e.getLocalizedMessage(), serverName);
            return false;
        }

        return true;
    }

    /* *****************************************************
     * SYSTEM ALARM AND TAMPER
     ***************************************************** */
    private void setSysArmedMax(int val)
    {
        // System max-armed flag: any group at 1 sets it at once, but a 0 clears it only when no
        // group holds a nonzero value. Groups not yet read still hold -1 and count as nonzero, so
        // in the first poll the flag clears only after the last group reads 0.
        if (sys_armed_max == val)
            return;
        if (val == 1)
        {
            sys_armed_max = 1;
            ioWrite(genEvents, "armed.max", "1");
            return;
        }
        for (Group g : groups)
            if (g.armedMax != 0)
                return;
        sys_armed_max = 0;
        ioWrite(genEvents, "armed.max", "0");
    }

    /**
     * Same rule as setSysArmedMax(), applied to the groups' armed values.
     */
    private void setSysArmed(int val)
    {
        if (sys_armed == val)
            return;
        if (val == 1)
        {
            sys_armed = 1;
            ioWrite(genEvents, "armed", "1");
            return;
        }
        for (Group g : groups)
            if (g.armed != 0)
                return;
        sys_armed = 0;
        ioWrite(genEvents, "armed", "0");
    }

    /**
     * Same rule over the inputs' alarm values; an unread -1 blocks clearing.
     */
    private void setSysAlarm(int val)
    {
        if (sys_alarm == val)
            return;
        if (val == 1)
        {
            sys_alarm = 1;
            ioWrite(genEvents, "alarm", "1");
            return;
        }
        for (Input i : inputs)
            if (i.alarm != 0)
                return;
        sys_alarm = 0;
        ioWrite(genEvents, "alarm", "0");
    }

    /**
     * Same rule over the inputs' tamper values. These start at 0, so one restore clears the flag
     * when no other input is tampered.
     */
    private void setSysTamper(int val)
    {
        if (sys_tamper == val)
            return;
        if (val == 1)
        {
            sys_tamper = 1;
            ioWrite(genEvents, "tamper", "1");
            return;
        }
        for (Input i : inputs)
            if (i.tamper != 0)
                return;
        sys_tamper = 0;
        ioWrite(genEvents, "tamper", "0");
    }

    /* *****************************************************
     * EVENT CATEGORY
     ***************************************************** */
    private boolean isCategory(int category, int event)
    {
        // Category numbers start at 1 and map to rows of eventsCat; returns true when the event
        // code appears in that row.
        int[] evs = eventsCat[category - 1];
        for (int e : evs)
            if (e == event)
                return true;
        return false;
    }

    /* *****************************************************
     * COMMAND EXECUTOR
     ***************************************************** */
    private void processCommand(String cmd)
    {
        Logger.log(Logger.Mode.EVENT, "commandExecutor - processing command: " + cmd, serverName);
        // Lowercased first, so command names and values are case-insensitive, as is the logged
        // text in the catch.
        cmd = cmd.toLowerCase();
        try
        {
            String ev, val, prefix, func;
            int a, p, i, o, dot;
            // Text without '=' throws on ev_val[1], and the error is logged.
            String[] ev_val = cmd.split("=");
            ev = ev_val[0];
            val = ev_val[1];
            // Shapes handled: "o5=1" is output 5, "armed=1" the panel, "a2.armed=0" area 2,
            // "a2.3.armed.max=1" partition 3 of area 2, and "i12.bypassed=1" input 12.
            dot = ev.indexOf('.');
            if (dot == -1)
            { // object without function
                // Without a dot, a leading o means an output number. Any other name goes to the
                // panel branch, which rejects it unless it is a known function.
                if (ev.startsWith("o"))
                {
                    o = Integer.parseInt(ev.substring(1));
                    commandExecutor(Cmd.OUTPUT, o, 0, null, val);
                }
                else
                {
                    commandExecutor(Cmd.PANEL, 0, 0, ev, val);
                }
                return;
            }
            prefix = ev.substring(0, dot);
            func = ev.substring(dot + 1);
            // A prefix starting with a can still be a panel function: for "armed.max" the prefix
            // "armed" fails to parse after the a, so the whole name goes to the panel.
            if (prefix.startsWith("a"))
            { // object including area

                // area
                try
                {
                    a = Integer.parseInt(prefix.substring(1));
                }
                catch (NumberFormatException e)
                {
                    commandExecutor(Cmd.PANEL, 0, 0, ev, val);
                    return;
                }

                // partition
                dot = func.indexOf('.');
                // After the area number, a numeric segment selects a partition; anything else is
                // taken as the area's function.
                if (dot == -1)
                { // area without partition
                    commandExecutor(Cmd.AREA, a, 0, func, val);
                    return;
                }
                prefix = func.substring(0, dot);
                try
                {
                    p = Integer.parseInt(prefix);
                }
                catch (NumberFormatException e)
                {
                    commandExecutor(Cmd.AREA, a, 0, func, val);
                    return;
                }
                func = func.substring(dot + 1);
                commandExecutor(Cmd.PART, a, p, func, val);
            }
            else if (prefix.startsWith("i"))
            { // object including input
                // An i prefix must be followed by a number; otherwise the exception is logged.
                i = Integer.parseInt(prefix.substring(1));
                commandExecutor(Cmd.INPUT, i, 0, func, val);
            }
            else
            {
                // Names with no recognized prefix go to the panel branch, which throws for unknown
                // functions.
                commandExecutor(Cmd.PANEL, 0, 0, ev, val);
            }
        }
        catch (Exception e)
        {
            Logger.log(Logger.Mode.ERROR, "commandExecutor - error processing command '" + cmd + "': " + e.getLocalizedMessage(), serverName);
        }
    }

    /**
     * Fills one of the shared frame templates in place and sends it; only the bytes set below
     * change between calls, and the rest stays as declared. Invalid functions or values throw
     * before anything is sent. AREA frames carry four sub-commands, so four result bytes are
     * checked.
     */
    private void commandExecutor(Cmd type, int idx, int par, String func, String val) throws Exception
    {
        int i, cmdsNum = 1;
        byte[] cmd = null;
        byte res;

        if (type == Cmd.PANEL)
        {

            cmd = panel_cmd;
            // Panel action byte 6 uses 1 and 2 to arm and disarm, and 24 and 25 to set and clear
            // max security.
            if (func.equals("armed"))
            {
                if (val.equals("1"))
                    cmd[6] = 1;
                else if (val.equals("0"))
                    cmd[6] = 2;
                else
                    throw new Exception("invalid value");
            }
            else if (func.equals("armed.max"))
            {
                if (val.equals("1"))
                    cmd[6] = 24;
                else if (val.equals("0"))
                    cmd[6] = 25;
                else
                    throw new Exception("invalid value");
            }
            else
            {
                throw new Exception("invalid function");
            }
        }
        else if (type == Cmd.AREA)
        { // one command for each of the area's four partitions

            cmd = area_cmd;
            cmdsNum = 4;
            // Area n covers groups 4n-3 to 4n. Area 2 writes group numbers 5, 6, 7 and 8
            // big-endian into bytes 8-9, 12-13, 16-17 and 20-21.
            idx = (idx - 1) * 4 + 1;
            cmd[8] = (byte) (idx >>> 8);
            cmd[9] = (byte) idx;
            idx++;
            cmd[12] = (byte) (idx >>> 8);
            cmd[13] = (byte) idx;
            idx++;
            cmd[16] = (byte) (idx >>> 8);
            cmd[17] = (byte) idx;
            idx++;
            cmd[20] = (byte) (idx >>> 8);
            cmd[21] = (byte) idx;
            if (func.equals("armed"))
            {
                // The same action code goes into the action byte of each of the four blocks.
                if (val.equals("1"))
                    cmd[18] = cmd[14] = cmd[10] = cmd[6] = 1;
                else if (val.equals("0"))
                    cmd[18] = cmd[14] = cmd[10] = cmd[6] = 2;
                else
                    throw new Exception("invalid value");
            }
            else if (func.equals("armed.max"))
            {
                if (val.equals("1"))
                    cmd[18] = cmd[14] = cmd[10] = cmd[6] = 0x18;
                else if (val.equals("0"))
                    cmd[18] = cmd[14] = cmd[10] = cmd[6] = 0x19;
                else
                    throw new Exception("invalid value");
            }
            else
            {
                throw new Exception("invalid function");
            }
        }
        else if (type == Cmd.PART)
        {

            cmd = group_cmd;
            // Partition p of area a is group (a-1)*4+p, the inverse of the prefix built in Group,
            // so a2.3 is group 7.
            idx = (idx - 1) * 4 + par;
            cmd[8] = (byte) (idx >>> 8);
            cmd[9] = (byte) idx;
            if (func.equals("armed"))
            {
                if (val.equals("1"))
                    cmd[6] = 1;
                else if (val.equals("0"))
                    cmd[6] = 2;
                else
                    throw new Exception("invalid value");
            }
            else if (func.equals("armed.max"))
            {
                if (val.equals("1"))
                    cmd[6] = 0x18;
                else if (val.equals("0"))
                    cmd[6] = 0x19;
                else
                    throw new Exception("invalid value");
            }
            else
            {
                throw new Exception("invalid function");
            }
        }
        else if (type == Cmd.INPUT)
        {

            cmd = input_cmd;
            cmd[8] = (byte) (idx >>> 8);
            cmd[9] = (byte) idx;
            if (func.equals("bypassed"))
            {
                // Bypass uses the reverse mapping: value 1 sends action 2 and value 0 sends action
                // 1.
                if (val.equals("0"))
                    cmd[6] = 1;
                else if (val.equals("1"))
                    cmd[6] = 2;
                else
                    throw new Exception("invalid value");
            }
            else
            {
                throw new Exception("invalid function");
            }
        }
        else if (type == Cmd.OUTPUT)
        {

            // Output commands take no function; the number comes from the o prefix.
            cmd = output_cmd;
            cmd[8] = (byte) (idx >>> 8);
            cmd[9] = (byte) idx;
            if (val.equals("1"))
                cmd[6] = 1;
            else if (val.equals("0"))
                cmd[6] = 2;
            else
                throw new Exception("invalid value");
        }

        // write command
        Vector<Byte> resp = write(cmd);
        // Result codes start at byte 5, one per sub-command. The first failure is logged, shown in
        // the UI log, and ends the checks.
        for (i = 0; i < cmdsNum; i++)
        {
            res = resp.get(5 + i).byteValue();
            if (res == 5)
            {
                Logger.log(Logger.Mode.ERROR, "commandExecutor - command unavailable", serverName);
                uiSet("log", "RALDABEX - " + COMMAND_UNAVAILABLE[language]);
                return;
            }
            else if (res == 7)
            {
                // Access denial is logged at event level rather than as an error.
                Logger.log(Logger.Mode.EVENT, "commandExecutor - access denied", serverName);
                uiSet("log", "RALDABEX - " + ACCESS_DENIED[language]);
                return;
            }
            else if (res == 21)
            {
                Logger.log(Logger.Mode.ERROR, "commandExecutor - NAK received", serverName);
                uiSet("log", "RALDABEX - " + COMMAND_ERROR[language]);
                return;
            }
        }
        Logger.log(Logger.Mode.VERBOSE, "commandExecutor - command OK", serverName);
    }

    /* *****************************************************
     * RALDABEX IO METHODS
     ***************************************************** */
    private void ioWrite(boolean event, String name, String value)
    {
        // Publishes a value as <server>.<name> in io state, with or without events, and then
        // mirrors it to the UI through uiSet().
        String evName = serverName + "." + name;
        if (event)
            SystemState.ioWrite(evName, value);
        else
            SystemState.ioWriteNoEvents(evName, value);
        uiSet(name, value);
    }

    /**
     * Mirrors a value to the web UI by name. Log lines go to the log list, the connection flag
     * toggles the offline label, names set a text value, and 0 or 1 values switch a
     * label.1/label.0 pair. Any other value is ignored.
     */
    private void uiSet(String name, String value)
    {
        if (!guiSupport)
            return;
        if (name.equals("log"))
        {
            // log timestamp
            logTime = System.currentTimeMillis();

            // Log text is stored in upper case, as is its timestamp.
            value = value.toUpperCase();

            // generic log display
            String logEntry = "<div style=\"padding:3px\">" + dateFormat.format(logTime).toUpperCase() + "<br />" + value + "</div>";
            // Trims from the oldest end so that adding at the front keeps at most logSize entries.
            // When logSize is 0 the list is emptied, and the new entry still leaves one.
            while (logs.size() > 0 && logs.size() >= logSize)
                logs.remove(logs.size() - 1);
            logs.add(0, logEntry);
            StringBuilder text = new StringBuilder();
            StringBuilder labels = new StringBuilder();
            StringBuilder params = new StringBuilder();
            for (int i = 0; i < logs.size(); i++)
            {
                String l = logs.get(i);
                text.append(l);
                // An entry whose date cannot be parsed is skipped for the userlogs lists but is
                // still shown.
                if (userLogs)
                {
                    try
                    {
                        if (params.length() > 0)
                        {
                            labels.append(',');
                            params.append(',');
                        }
                        int br = l.indexOf("<br />");
                        // Each entry starts with the 25-character div opening tag, so the date
                        // runs from index 25 to the first line break. The event text lies between
                        // that 6-character break and the 6-character closing tag.
                        String labelDate = l.substring(25, br);
                        GregorianCalendar now = new GregorianCalendar();
                        GregorianCalendar cal = new GregorianCalendar();
                        // The stored date has no year, so the year is inferred: a month later than
                        // the current one is taken as last year, as for a December entry read in
                        // January.
                        cal.setTime(dateFormat.parse(labelDate));
                        if (now.get(Calendar.MONTH) < cal.get(Calendar.MONTH))
                            cal.set(Calendar.YEAR, now.get(Calendar.YEAR) - 1);
                        else
                            cal.set(Calendar.YEAR, now.get(Calendar.YEAR));
                        String paramDate = eventDateFormat.format(cal.getTime());
                        // Commas become HTML entities because labels and parameters are
                        // comma-separated lists.
                        String ev = l.substring(br + 6, l.length() - 6).replace(",", "&#44;");
                        String label = labelDate + "<br />" + ev;
                        String param = paramDate + " " + ev;
                        labels.append(label);
                        params.append(param);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            if (userLogs)
            {
                userBase.uiSet(serverName + ".userlogs", "parameters", params.toString());
                userBase.uiSet(serverName + ".userlogs", "labels", labels.toString());
            }
            userBase.uiSet(serverName + ".log", "value", text.toString());
            // log0 shows only the newest text and is blanked by uiUpdate(); log1 to log20 hold the
            // full entries, newest first.
            userBase.uiSet(serverName + ".log0", "value", value);
            for (int i = 0; i < logs.size() && i < 20; i++)
                userBase.uiSet(serverName + ".log" + (i + 1), "value", logs.get(i));

            // save
            saveLogs();
        }
        else if (name.equals("connection"))
        {
            // The label is visible whenever the connection value is anything other than online.
            if (value.equals("online"))
                userBase.uiSet(serverName + "." + name + ".label", "visible", "false");
            else
                userBase.uiSet(serverName + "." + name + ".label", "visible", "true");
        }
        else if (name.endsWith(".name"))
        {
            userBase.uiSet(serverName + "." + name, "value", value);
        }
        else if (value.equals("1"))
        {
            userBase.uiSet(serverName + "." + name + ".label.1", "visible", "true");
            userBase.uiSet(serverName + "." + name + ".label.0", "visible", "false");
        }
        else if (value.equals("0"))
        {
            userBase.uiSet(serverName + "." + name + ".label.1", "visible", "false");
            userBase.uiSet(serverName + "." + name + ".label.0", "visible", "true");
        }
    }

    private void uiUpdate()
    {
        if (!guiSupport)
            return;
        // Clears only log0; the log list and the numbered fields keep their entries.
        if (System.currentTimeMillis() > logTime + 10000)
            userBase.uiSet(serverName + ".log0", "value", "");
    }

    /* *****************************************************************
     * SERIAL CONNECTION
     ***************************************************************** */
    /* --------------- WRITE --------------- */
    private Vector<Byte> write(byte[] data) throws IOException
    {
        // checksum
        addChecksum(data);

        // access requests carry the password and are not dumped
        boolean hidePayload = data[5] == 0x41;

        // stuffing
        data = stuff(data);

        // The frame was checksummed in place before stuffing, so the checksum bytes are escaped
        // too. Access frames, recognized by command byte 0x41 at index 5, are never dumped, which
        // keeps the password out of the verbose log.
        if (Configuration.verboseLog && !hidePayload)
        {
            StringBuilder sb = new StringBuilder();
            for (byte b : data)
                sb.append(Integer.toHexString(b & 0xFF)).append(' ');
            Logger.log(Logger.Mode.VERBOSE, ">>> " + sb, serverName);
        }

        // cleaning and writing
        util.readComm(commPort, 0);
        // Pending input is discarded before sending so that the following read starts at this
        // command's reply. A short write raises an IOException.
        if (util.writeCommBytes(commPort, data) != data.length)
            throw new IOException("write comm error");

        // reading and returning
        return read();
    }

    /* --------------- READ --------------- */
    private Vector<Byte> read() throws IOException
    {
        // reading
        Vector<Byte> resp = new Vector<Byte>();
        // Set after a 0x10 escape byte so that the next byte is restored by subtracting 0x80.
        boolean dle = false;
        byte[] buf;
        buf = util.readCommBytes(commPort, 1);
        // A reply must start with the start byte 2; anything else fails the read.
        if (buf != null && buf.length == 1 && buf[0] == 2)
        {
            resp.add(buf[0]);
            StringBuilder sb = null;
            if (Configuration.verboseLog)
            {
                sb = new StringBuilder();
                sb.append(Integer.toHexString(buf[0] & 0xFF)).append(' ');
            }
            // Reads one byte at a time up to the end byte 3, which is kept. A missing byte aborts
            // with an IOException.
            while (true)
            {
                buf = util.readCommBytes(commPort, 1);
                if (buf == null || buf.length != 1)
                {
                    throw new IOException("read comm error 2");
                }
                if (Configuration.verboseLog)
                    sb.append(Integer.toHexString(buf[0] & 0xFF)).append(' ');
                if (buf[0] == 3)
                {
                    resp.add(buf[0]);
                    break;
                }
                else if (buf[0] == 0x10)
                {
                    // The escape byte itself is not stored.
                    dle = true;
                    continue;
                }
                else if (dle)
                {
                    // For example, 0x10 0x83 becomes 0x03, undoing stuff().
                    buf[0] = (byte) (buf[0] - 0x80);
                    dle = false;
                }
                resp.add(buf[0]);
            }
            if (Configuration.verboseLog)
                Logger.log(Logger.Mode.VERBOSE, "<<< " + sb, serverName);
            // The checksum is checked on the unstuffed bytes, and that check also strips the two
            // version bytes from version 2 replies.
            if (!checkCrcAndProtocolVersion(resp))
                throw new IOException("checksum error");
            return resp;
        }

        throw new IOException("read comm error 1");
    }

    /* --------------- ADD CHECKSUM --------------- */
    private void addChecksum(byte[] data)
    {
        // Sums the bytes from index 1 up to the last payload byte and stores the low 16 bits
        // big-endian in the two bytes before the end byte. In a 9-byte frame that covers bytes 1
        // to 5; a sum of 298 is stored as 0x01 0x2A.
        int ck = 0;
        for (int i = 1; i < data.length - 3; i++)
            ck = ck + (data[i] & 0xFF);
        data[data.length - 3] = (byte) (ck >>> 8);
        data[data.length - 2] = (byte) ck;
    }

    /* --------------- CHECK CHECKSUM --------------- */
    private boolean checkCrcAndProtocolVersion(Vector<Byte> data)
    {
        int ck = 0;
        // A length byte of 0xFF marks protocol version 2, which is checked with a bitwise CRC-16
        // using polynomial 0xA001 and a zero start value. Otherwise the plain 16-bit sum used by
        // addChecksum() applies. Both cover bytes 1 to size-4.
        if (data.get(1) == (byte) 0xFF)
        { // protocol version 2
            for (int i = 1; i < data.size() - 3; i++)
            {
                ck ^= data.get(i).byteValue() & 0xFF;
                for (int k = 0; k < 8; k++)
                    ck = ((ck & 1) != 0) ? (ck >> 1) ^ 0xA001 : (ck >> 1);
            }

            // remove protocol version bytes
            data.remove(5);
            // Two removals at index 5 drop the bytes at 5 and 6, so callers find the payload at
            // the same offsets as in version 1. The compare below counts from the end, so it is
            // not affected.
            data.remove(5);
        }
        else
        { // protocol version 1
            for (int i = 1; i < data.size() - 3; i++)
                ck = ck + (data.get(i).byteValue() & 0xFF);
        }
        // Compares the high and low checksum bytes stored just before the end byte.
        return data.get(data.size() - 3).byteValue() == (byte) (ck >>> 8) && data.get(data.size() - 2).byteValue() == (byte) ck;
    }

    /* --------------- STUFFING --------------- */
    private byte[] stuff(byte[] data)
    {
        // Start and end bytes are copied unchanged. Any 2, 3 or 0x10 between them becomes 0x10
        // followed by the byte plus 0x80, so frame markers appear only at the edges; a payload
        // byte 0x10 becomes 0x10 0x90 and grows the frame by one.
        Vector<Byte> escaped = new Vector<Byte>();
        escaped.add(data[0]);
        for (int i = 1; i < data.length - 1; i++)
            if (data[i] == 2)
            { // escaping STX
                escaped.add((byte) 0x10);
                escaped.add((byte) 0x82);
            }
            else if (data[i] == 3)
            { // escaping ETX
                escaped.add((byte) 0x10);
                escaped.add((byte) 0x83);
            }
            else if (data[i] == 0x10)
            { // escaping DLE
                escaped.add((byte) 0x10);
                escaped.add((byte) 0x90);
            }
            else
                escaped.add(data[i]);
        escaped.add(data[data.length - 1]);
        byte[] ret = new byte[escaped.size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = escaped.get(i).byteValue();
        return ret;
    }

    /* *****************************************************************
     * ioMONITOR INPUT CLASS
     ***************************************************************** */
    private class Input
    {

        /**
         * Input number counted from 1; its index in inputs is idx-1.
         */
        private final int idx;
        private final String name;
        private final String prefix;
        /**
         * -1 marks a state not yet read, so the first poll publishes every bit. Tamper starts at 0
         * because only log events change it.
         */
        private int open = -1;
        private int alarm = -1;
        private int tamper = 0;
        private int bypassed = -1;

        public Input(int idx, String name)
        {
            this.idx = idx;
            // Ends are trimmed and runs of whitespace collapse to one space, both for publishing
            // and for sorting the zone list.
            this.name = name.trim().replaceAll("\\s+", " ");
            prefix = "i" + idx + ".";
            // Publishes the name and a tamper of 0 under i<n>. at creation; these raise events
            // only when genEvents is set.
            ioWrite(genEvents, prefix + "name", this.name);
            ioWrite(genEvents, prefix + "tamper", "0");
        }

        /**
         * Builds the zone list row as HTML: a name cell, then one icon for each active state among
         * open, alarm, bypassed and tamper.
         */
        public String getListLabel()
        {
            StringBuilder imgs = new StringBuilder();
            if (open == 1)
                imgs.append("<img src=\"/$skin$/pic/elmo/elmo-dooropen.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
            if (alarm == 1)
                imgs.append("<img src=\"/$skin$/pic/elmo/elmo-alarm.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
            if (bypassed == 1)
                imgs.append("<img src=\"/$skin$/pic/elmo/elmo-block.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
            if (tamper == 1)
                imgs.append("<img src=\"/$skin$/pic/elmo/elmo-scissors.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
            String row = "<table cellpadding=\"0\" cellspacing=\"0\" style=\"table-layout:fixed; width:100%\"><tr>";
            row += "<td><div style=\"max-width:100%; text-overflow:ellipsis; overflow:hidden; white-space:nowrap; padding-right:10px\">" + name + "</div></td>";
            row += "<td style=\"text-align:right; width:100px; padding-right:5px\">" + imgs.toString() + "</td>";
            row += "</tr></table>";
            return row;
        }

        /**
         * Each setter does nothing on an unchanged value. Otherwise it publishes the value,
         * updates the matching label for every session showing this zone, and rebuilds the zone
         * list so the icons follow.
         */
        public void setTamper(int val)
        {
            if (tamper == val)
                return;
            tamper = val;
            ioWrite(genEvents, prefix + "tamper", "" + val);
            if (guiSupport)
            {
                final Vector<String> s = zoneSessions.get(idx);
                if (s != null)
                    for (String session : s)
                        userBase.uiSet(session, serverName + ".zone.sel.tamper.label", "visible", (val == 1 ? "true" : "false"));
                // Rebuilding sorts all inputs, so a poll in which many inputs change rebuilds the
                // list once per change.
                updateZonesList();
            }
        }

        public void setBypassed(int val)
        {
            if (bypassed == val)
                return;
            bypassed = val;
            ioWrite(genEvents, prefix + "bypassed", "" + val);
            if (guiSupport)
            {
                final Vector<String> s = zoneSessions.get(idx);
                if (s != null)
                    for (String session : s)
                        userBase.uiSet(session, serverName + ".zone.sel.bypassed.label", "visible", (val == 1 ? "true" : "false"));
                updateZonesList();
            }
        }

        public void setAlarm(int val)
        {
            if (alarm == val)
                return;
            alarm = val;
            ioWrite(genEvents, prefix + "alarm", "" + val);
            if (guiSupport)
            {
                final Vector<String> s = zoneSessions.get(idx);
                if (s != null)
                    for (String session : s)
                        userBase.uiSet(session, serverName + ".zone.sel.alarm.label", "visible", (val == 1 ? "true" : "false"));
                updateZonesList();
            }
        }

        public void setOpen(int val)
        {
            if (open == val)
                return;
            open = val;
            ioWrite(genEvents, prefix + "open", "" + val);
            if (guiSupport)
            {
                final Vector<String> s = zoneSessions.get(idx);
                if (s != null)
                    for (String session : s)
                        userBase.uiSet(session, serverName + ".zone.sel.open.label", "visible", (val == 1 ? "true" : "false"));
                updateZonesList();
            }
        }
    }

    /* *****************************************************************
     * ioMONITOR OUTPUT CLASS
     ***************************************************************** */
    private class Output
    {

        private final String prefix;
        private int status = -1;

        public Output(int idx)
        {
            // Outputs publish the bare o<n> name, the same shape as the o<n>=value commands that
            // processCommand() accepts.
            prefix = "o" + idx;
        }

        public void setStatus(int val)
        {
            if (status == val)
                return;
            status = val;
            ioWrite(genEvents, prefix, "" + val);
        }
    }

    /* *****************************************************************
     * ioMONITOR GROUP CLASS
     ***************************************************************** */
    private class Group
    {

        private final String prefix;
        private int armed = -1;
        private int armedMax = -1;
        private int partial = -1;

        public Group(int idx, String name)
        {
            // Groups are numbered in fours per area: group 6 gives (5/4)+1 = area 2 and (5%4)+1 =
            // partition 2, so the prefix is a2.2.
            int a = (idx - 1) / 4 + 1;
            int p = (idx - 1) % 4 + 1;
            prefix = "a" + a + "." + p + ".";
            ioWrite(genEvents, prefix + "name", name.trim().replaceAll("\\s+", " "));
        }

        public void setArmedMax(int val)
        {
            if (armedMax == val)
                return;
            armedMax = val;
            ioWrite(genEvents, prefix + "armed.max", "" + val);
        }

        public void setPartial(int val)
        {
            if (partial == val)
                return;
            partial = val;
            ioWrite(genEvents, prefix + "part", "" + val);
        }

        /**
         * Setters publish only changes; callers then update the system-wide flag.
         */
        public void setArmed(int val)
        {
            if (armed == val)
                return;
            armed = val;
            ioWrite(genEvents, prefix + "armed", "" + val);
        }
    }

    /* *****************************************************************
     * ioMONITOR USER CLASS
     ***************************************************************** */
    private class User
    {

        private final String name;
        private final String prefix;

        /**
         * Users keep only a name, which polling() uses when decoding events.
         */
        public User(int idx, String name)
        {
            this.name = name.trim().replaceAll("\\s+", " ");
            prefix = "usr" + idx + ".";
            ioWrite(genEvents, prefix + "name", this.name);
        }
    }

    /* *****************************************************************
     * ioMONITOR KEYPAD CLASS
     ***************************************************************** */
    private class Keypad
    {

        private final String prefix;
        private int tamper = 0;

        /**
         * Keypad tamper is published as kp<n>.tamper and is set and cleared only from log events.
         */
        public Keypad(int idx)
        {
            prefix = "kp" + idx + ".";
            ioWrite(genEvents, prefix + "tamper", "0");
        }

        public void setTamper(int val)
        {
            if (tamper == val)
                return;
            tamper = val;
            ioWrite(genEvents, prefix + "tamper", "" + val);
        }
    }
}
