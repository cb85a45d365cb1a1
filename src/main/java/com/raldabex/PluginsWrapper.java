/*
 * Keeps a static registry of plugin objects and their numeric type codes, and routes keypad
 * requests to the right plugin. register stores a plugin only when its type is one of the codes
 * accepted by its switch. interceptUserKeys splits the plugin name from the request, looks up the
 * type, casts the stored object to the matching driver class and forwards the request. It also
 * offers lookups for per-plugin transmit queues and type codes, and factories that build certain
 * alarm plugins from the configured server type.
 */
package com.raldabex;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;

class PluginsWrapper
{
    /**
     * Maps a plugin name to its driver object. The object's runtime class must match the type code
     * stored under the same name in pluginsType, because interceptUserKeys casts it by that code.
     */
    private static Hashtable<String,Object> pluginsMap=new Hashtable<String,Object>();
    /**
     * Maps a plugin name to the type code given at registration. Only names accepted by register
     * appear here, so it also marks which plugins can take keypad requests.
     */
    private static Hashtable<String,Integer> pluginsType=new Hashtable<String,Integer>();
    /**
     * Maps a plugin name to its transmit queue. This class reads it and adds to existing queues;
     * it puts no queues into the map itself.
     */
    private static Hashtable<String,ArrayBlockingQueue<String>> pluginsIoQueueTx=new Hashtable<String,ArrayBlockingQueue<String>>();

    /**
     * Type codes are plain identifiers compared in switch statements. Their values are not in
     * order; for example, TYPE_MODBUS is 3 and TYPE_USERDRIVER is 100.
     */
    public static final int TYPE_DOMINO=8;
    public static final int TYPE_MYHOME=9;
    public static final int TYPE_MYHOMESDK=48;
    public static final int TYPE_NUVO=10;
    public static final int TYPE_ELSNERP03=11;
    public static final int TYPE_YAMAHARX=12;
    public static final int TYPE_RAYCONTROL=13;
    public static final int TYPE_ESCVP=14;
    public static final int TYPE_MNET=15;
    public static final int TYPE_CONTATTO=16;
    public static final int TYPE_POWERONE=17;
    public static final int TYPE_BAOS=18;
    public static final int TYPE_KNX=19;
    public static final int TYPE_AIRZONE=21;
    public static final int TYPE_TRIDONIC=22;
    public static final int TYPE_DUMMY=23;
    public static final int TYPE_ISMG=24;
    public static final int TYPE_DAIKIN=25;
    public static final int TYPE_WXONLINE=26;
    public static final int TYPE_AXISDEC=27;
    public static final int TYPE_GUARDALL=28;
    public static final int TYPE_TLAB=29;
    public static final int TYPE_CSX75=30;
    public static final int TYPE_FP2000=32;
    public static final int TYPE_HSYCOREMOTE=31;
    public static final int TYPE_ELMO=33;
    public static final int TYPE_BACNET=34;
    public static final int TYPE_ATS=35;
    public static final int TYPE_ATON=36;
    public static final int TYPE_GSM=37;
    public static final int TYPE_SYSTEM=38;
    public static final int TYPE_INIM=39;
    public static final int TYPE_WYRESTORM=40;
    public static final int TYPE_SIP=41;
    public static final int TYPE_NOTIFIER=42;
    public static final int TYPE_ARDUINO=43;
    public static final int TYPE_GALAXY=44;
    public static final int TYPE_GKBUS=45;
    public static final int TYPE_MODBUS=3;
    public static final int TYPE_MODBUSSERVER=46;
    public static final int TYPE_HEPHAIS=47;
    public static final int TYPE_PARADOX=49;
    public static final int TYPE_BENTEL=50;
    public static final int TYPE_TECNOALARM=51;
    public static final int TYPE_SSH=52;
    public static final int TYPE_HESA=53;
    public static final int TYPE_NETWORX=54;
    public static final int TYPE_USERDRIVER=100;

    // only the listed plugin types are kept for keypad interception
    static void register(String name, int type, Object plugin)
    {
        // Stays false for codes not listed below, such as TYPE_MODBUS or TYPE_SSH. A plugin with
        // such a code is not stored at all.
        boolean simpleplugin=false;

        // All cases fall through to the single assignment, so any listed code sets the flag.
        switch(type)
        {
            case TYPE_DOMINO:
            case TYPE_MYHOME:
            case TYPE_NUVO:
            case TYPE_YAMAHARX:
            case TYPE_RAYCONTROL:
            case TYPE_ESCVP:
            case TYPE_MNET:
            case TYPE_CONTATTO:
            case TYPE_KNX:
            case TYPE_AIRZONE:
            case TYPE_DAIKIN:
            case TYPE_GUARDALL:
            case TYPE_TLAB:
            case TYPE_CSX75:
            case TYPE_HSYCOREMOTE:
            case TYPE_FP2000:
            case TYPE_ELMO:
            case TYPE_BACNET:
            case TYPE_ATS:
            case TYPE_ATON:
            case TYPE_GSM:
            case TYPE_INIM:
            case TYPE_WYRESTORM:
            case TYPE_NOTIFIER:
            case TYPE_GALAXY:
            case TYPE_GKBUS:
            case TYPE_HEPHAIS:
            case TYPE_MYHOMESDK:
            case TYPE_PARADOX:
            case TYPE_BENTEL:
            case TYPE_TECNOALARM:
            case TYPE_HESA:
            case TYPE_DUMMY:
            case TYPE_USERDRIVER: simpleplugin=true;
        }

        if(simpleplugin)
            synchronized (pluginsMap)
            {
                // Both puts happen under pluginsMap's lock, so the object and its type are written
                // as a pair for other code holding that lock. Registering an existing name
                // replaces both entries.
                pluginsMap.put(name, plugin);
                pluginsType.put(name, (Integer)type);
            }
    }

    /**
     * Returns the reply of the plugin named at the front of rem, or null when no registered plugin
     * matches.
     */
    static String interceptUserKeys(String session, String name, String rem, String id, HashMap<String, String> context)
    {
        // Skips all parsing when nothing has been registered.
        if(pluginsType.size()>0)
        {
            Integer type;
            // Only the first dot matters; everything before it is the plugin name.
            int p=rem.indexOf('.');
            String rem2, ids;
            // p is -1 when there is no dot and 0 when rem starts with one. In both cases the whole
            // of rem is the name and id passes through unchanged.
            if(p<1)
            {
                rem2=rem;
                ids=id;
            }
            else
            {
                // Example: rem "knx1.light.3" and id "on" give the plugin name "knx1" and ids
                // "light.3.on".
                rem2=rem.substring(0, p);
                ids=rem.substring(p+1)+'.'+id;                        
            }
            
            // Returns null for a name that was never registered, which skips the switch and yields
            // null.
            type=pluginsType.get(rem2);

            if(type!=null)
                switch(type)
                {
                    // Each cast relies on the object registered under this name being of the class
                    // that matches its stored type code.
                    case TYPE_DOMINO: return ((Domino)pluginsMap.get(rem2)).keypad(ids);
                    case TYPE_MYHOME: return ((MyHome)pluginsMap.get(rem2)).keypad(ids);
                    case TYPE_NUVO: return ((com.raldabex.Nuvo)pluginsMap.get(rem2)).keypad(ids);
                    case TYPE_YAMAHARX: return ((com.raldabex.YamahaRX)pluginsMap.get(rem2)).keypad(ids);
                    case TYPE_RAYCONTROL: return ((com.raldabex.RayControl)pluginsMap.get(rem2)).keypad(ids);
                    case TYPE_ESCVP: return ((com.raldabex.EscVP)pluginsMap.get(rem2)).keypad(ids);
                    case TYPE_MNET: return ((com.raldabex.MNet)pluginsMap.get(rem2)).keypad(ids);
                    case TYPE_CONTATTO: return ((com.raldabex.Contatto)pluginsMap.get(rem2)).keypad(ids);
                    case TYPE_KNX: return ((com.raldabex.Knx)pluginsMap.get(rem2)).keypad(ids);
                    case TYPE_AIRZONE: return ((com.raldabex.Airzone)pluginsMap.get(rem2)).keypad(ids);
                    case TYPE_DUMMY: return ((DummyIO)pluginsMap.get(rem2)).keypad(ids);
                    case TYPE_DAIKIN: return ((com.raldabex.Daikin)pluginsMap.get(rem2)).keypad(ids);
                    // Some drivers also receive the session and caller name alongside the ids.
                    case TYPE_GUARDALL: return ((com.raldabex.Guardall)pluginsMap.get(rem2)).keypad(session, name, ids);
                    case TYPE_TLAB: return ((com.raldabex.Tlab)pluginsMap.get(rem2)).keypad(ids);
                    case TYPE_CSX75: return ((com.raldabex.CSX75)pluginsMap.get(rem2)).keypad(session, name, ids);
                    case TYPE_HSYCOREMOTE: return ((RIO)pluginsMap.get(rem2)).keypad(ids);
                    case TYPE_FP2000: return ((FP2000)pluginsMap.get(rem2)).keypad(ids);
                    case TYPE_ELMO: return ((ELMO)pluginsMap.get(rem2)).keypad(session, name, ids);
                    case TYPE_ATS: return ((ATS)pluginsMap.get(rem2)).keypad(session, name, ids);
                    case TYPE_ATON: return ((ATON)pluginsMap.get(rem2)).keypad(ids);
                    case TYPE_GSM: return ((GSM)pluginsMap.get(rem2)).keypad(ids);
                    case TYPE_INIM: return ((INIM)pluginsMap.get(rem2)).keypad(session, name, ids);
                    case TYPE_WYRESTORM: return ((Wyrestorm)pluginsMap.get(rem2)).keypad(ids);
                    case TYPE_NOTIFIER: return ((NOTIFIER)pluginsMap.get(rem2)).keypad(ids);
                    case TYPE_GALAXY: return ((com.raldabex.Galaxy)pluginsMap.get(rem2)).keypad(session, name, ids);
                    case TYPE_HEPHAIS: return ((Hephais)pluginsMap.get(rem2)).keypad(session, name, ids);
                    case TYPE_MYHOMESDK: return ((MyHomeSDK)pluginsMap.get(rem2)).keypad(ids);
                    case TYPE_GKBUS: return ((GKBus)pluginsMap.get(rem2)).keypad(ids);

                    // These drivers' return values are not used; the caller always gets "!ack".
                    case TYPE_PARADOX: { ((ParadoxDriver)pluginsMap.get(rem2)).keypad(session, name, ids); return "!ack"; }
                    case TYPE_BENTEL: { ((BentelDriver)pluginsMap.get(rem2)).keypad(session, name, ids); return "!ack"; }
                    case TYPE_TECNOALARM: { ((TecnoalarmDriver)pluginsMap.get(rem2)).keypad(session, name, ids); return "!ack"; }
                    case TYPE_HESA: return ((HESA)pluginsMap.get(rem2)).keypad(session, name, ids);
                    case TYPE_NETWORX: return ((Networx)pluginsMap.get(rem2)).keypad(session, name, ids);
                    case TYPE_USERDRIVER:
                        {   
                            // Without a context, the user driver gets the combined ids. With a
                            // context, it gets only the text after the first dot of rem, or null
                            // when rem has no dot, and id is not passed. Example: rem "drv.cmd"
                            // and id "x" give "cmd.x" in the first case and "cmd" in the second.
                            if(context==null)
                                return ((DriversWrapper)pluginsMap.get(rem2)).user(session, name, ids, null);
                            else
                                return ((DriversWrapper)pluginsMap.get(rem2)).user(session, name, (p==-1)?null:rem.substring(p+1), context);
                        }
                }
            
        }
        // Reached when nothing is registered, the name is unknown, or the type code has no case
        // above.
        return null;
    }

    static boolean checkIoQueueTx(String name)
    {
        // Tells whether a transmit queue exists for this plugin name.
        return pluginsIoQueueTx.containsKey(name);
    }

    static void interceptIoQueueTx(String name, String key, String value)
    {
        // The name must already have a queue, as reported by checkIoQueueTx; otherwise queue is
        // null and add throws NullPointerException.
        ArrayBlockingQueue<String> queue=pluginsIoQueueTx.get(name);

        // Entries are formatted as "key=value". ArrayBlockingQueue.add throws
        // IllegalStateException when the queue is full instead of waiting.
        queue.add(key+"="+value);
    }

    static ArrayBlockingQueue<String> getIoQueueTx(String name)
    {
        // Returns the map's own queue object, or null when the name has none.
        return pluginsIoQueueTx.get(name);
    }

    static int getPlugInType(String name)
    {
        // An unknown name makes get return null, and unboxing it throws NullPointerException. That
        // exception is caught here and turned into -1.
        try { return pluginsType.get(name); }
        catch(Exception e) { return -1; }
    }

    static Bentel getBentelPlugIn(String name)
    {
        // Builds a new Bentel on every call, only when the configured server type is "bentel",
        // ignoring case. Otherwise returns null.
        if(Configuration.ioServersGetTypeByName(name).equalsIgnoreCase("bentel"))
            return new Bentel(name);
        else
            return null;
    }

    static ParadoxEVO getParadoxEVOPlugIn(String name)
    {
        // Same pattern as above, matching the configured type "paradox".
        if(Configuration.ioServersGetTypeByName(name).equalsIgnoreCase("paradox"))
            return new ParadoxEVO(name);
        else
            return null;
    }

    static Tecnoalarm getTecnoalarmPlugIn(String name)
    {
        // Same pattern as above, matching the configured type "tecnoalarm".
        if(Configuration.ioServersGetTypeByName(name).equalsIgnoreCase("tecnoalarm"))
            return new Tecnoalarm(name);
        else
            return null;
    }
}
