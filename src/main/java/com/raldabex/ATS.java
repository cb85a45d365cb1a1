package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ATS
{
  //do not edit this line
  public static final String[] WebObjects = { "ats" };

  //default parameters
  private static final String  ATS_INI_FILE        = "ats.ini";
  private static final long    BUFFER_FULL_RESEND_DELAY = 1; //in ms
  private static final int     MAX_AREA_NUMBER     = 16;  //area 0 not defined
  private int max_zone_num   = 256; //zone 0 not defined
  private int max_output_num = 255; //output 0 not defined
  private int max_ras_num    = 16;  //RAS 0 not defined
  private int max_dgp_num    = 16;  //DGP 0 not defined

  //default names (en, it, fr)
  private static final String[] EVENT_TYPE        = new String[] { "Event type", "Evento tipo", "Evenement type" };

  //events
  private static final HashMap<Integer, String[]> EVENTS;
  private static final HashMap<Integer, String[]> EVENTS_FE;
  private static final HashMap<Integer, String[]> EVENTS_FF;
  static
  {
    EVENTS = new HashMap<Integer, String[]>();
    EVENTS.put(00, new String[] { "Alarm - Zone %12%%Z%",                             "Allarme - Zona %12%%Z%",                               "Alarme - Zone %12%%Z%"                                 });
    EVENTS.put(01, new String[] { "Fault - Zone %12%%Z%",                             "Guasto - Zona %12%%Z%",                                "Echec - Zone %12%%Z%"                                  });
    EVENTS.put(02, new String[] { "Alarm restored - Zone %12%%Z%",                    "Allarme ripristinato - Zona %12%%Z%",                  "Alarme restaure - Zone %12%%Z%"                        });
    EVENTS.put(03, new String[] { "Fault restored - Zone %12%%Z%",                    "Guasto ripristinato - Zona %12%%Z%",                   "Echec restaure - Zone %12%%Z%"                         });
    EVENTS.put(04, new String[] { "Secure alarm - Zone %12%%Z%",                     "Allarme sicurezza - Zona %12%%Z%",                     "Alarme securite - Zone %12%%Z%"                        });
    EVENTS.put(05, new String[] { "Secure alarm restored - Zone %12%%Z%",            "Allarme sicurezza ripristinato - Zona %12%%Z%",        "Alarme securite restaure - Zone %12%%Z%"               });
    EVENTS.put(06, new String[] { "Zone isolated - Zone %12%%Z%",                    "Zona esclusa - Zona %12%%Z%",                          "Zone isole - Zone %12%%Z%"                             });
    EVENTS.put(07, new String[] { "Zone de-isolated - Zone %12%%Z%",                 "Zona reinclusa - Zona %12%%Z%",                        "Zone de-isole - Zone %12%%Z%"                          });
    EVENTS.put(8,  new String[] { "Code entered - RAS %3%, User %45%",                "Codice inserito - RAS %3%, Utente %45%",               "Code entre - RAS %3%, Utilisateur %45%"                });
    EVENTS.put(9,  new String[] { "Duress code entered - RAS %3%, User %45%",         "Codice coercizione inserito - RAS %3%, Utente %45%",   "Code contrainte entre - RAS %3%, Utilisateur %45%"     });
    EVENTS.put(10, new String[] { "Duress code restored - RAS %3%, User %45%",        "Codice coercizione ripristinato - RAS %3%, Utente %45%", "Code contrainte restaure - RAS %3%, Utilisateur %45%"});
    EVENTS.put(11, new String[] { "Armed - Area %3%%A%, User %45%",                   "Inserimento - Area %3%%A%, Utente %45%",               "Arme - Area %3%%A%, Utilisateur %45%"                  });
    EVENTS.put(12, new String[] { "Disarmed - Area %3%%A%, User %45%",                "Disinserimento - Area %3%%A%, Utente %45%",            "Desarme - Area %3%%A%, Utilisateur %45%"               });
    EVENTS.put(13, new String[] { "RAS offline - RAS %3%",                            "RAS disconnesso - RAS %3%",                            "RAS deconnecte - RAS %3%"                              });
    EVENTS.put(14, new String[] { "RAS online - RAS %3%",                             "RAS connesso - RAS %3%",                               "RAS connecte - RAS %3%"                                });
    EVENTS.put(15, new String[] { "DGP offline - DGP %3%",                            "DGP disconnesso - DGP %3%",                            "DGP connecte - DGP %3%"                                });
    EVENTS.put(16, new String[] { "DGP online - DGP %3%",                             "DGP connesso - DGP %3%",                               "DGP connecte - DGP %3%"                                });
    EVENTS.put(17, new String[] { "Summary point - Zone %12%%Z%",                    "Summary point - Zona %12%%Z%",                         "Summary point - Zone %12%%Z%"                          });
    EVENTS.put(18, new String[] { "Summary point restore - Zone %12%%Z%",            "Summary point ripristinato - Zona %12%%Z%",            "Summary point restaure - Zone %12%%Z%"                 });
    EVENTS.put(19, new String[] { "DGP mains fail - DGP %3%",                         "DGP guasto rete - DGP %3%",                            "DGP echec secteur - DGP %3%"                           });
    EVENTS.put(20, new String[] { "DGP mains restore - DGP %3%",                      "DGP ripristino rete - DGP %3%",                        "DGP restaure de secteur - DGP %3%"                     });
    EVENTS.put(21, new String[] { "DGP battery low - DGP %3%",                        "DGP batteria scarica - DGP %3%",                       "DGP batterie faible - DGP %3%"                         });
    EVENTS.put(22, new String[] { "DGP battery restore - DGP %3%",                    "DGP batteria ripristinata - DGP %3%",                  "DGP batterie restaure - DGP %3%"                       });
    EVENTS.put(23, new String[] { "DGP fuse fail - DGP %3%, Fuse %4%",                "DGP fusibile guasto - DGP %3%, Fusibile %4%",          "DGP fusible echec - DGP %3%, Fusible %4%"              });
    EVENTS.put(24, new String[] { "DGP fuse restore - DGP %3%",                       "DGP fusibile ripristinato - DGP %3%",                  "DGP fusible restaure - DGP %3%"                        });
    EVENTS.put(25, new String[] { "DGP siren monitor fail - DGP %3%, Siren %4%",      "DGP monitor sirena guasto - DGP %3%, Sirena %4%",      "DGP monitor sirene echec - DGP %3%, Sirene %4%"        });
    EVENTS.put(26, new String[] { "DGP siren monitor restore - DGP %3%",              "DGP monitor sirena ripristinato - DGP %3%",            "DGP monitor sirene restaure - DGP %3%"                 });
    EVENTS.put(27, new String[] { "DGP tamper - DGP %3%",                             "DGP manomissione - DGP %3%",                           "DGP alterer - DGP %3%"                                 });
    EVENTS.put(28, new String[] { "DGP tamper restore - DGP %3%",                     "DGP manomissione ripristinata - DGP %3%",              "DGP alterer restaure - DGP %3%"                        });
    EVENTS.put(29, new String[] { "DGP battery test start - DGP %3%",                 "DGP test batteria iniziato - DGP %3%",                 "DGP test batterie commence - DGP %3%"                  });
    EVENTS.put(30, new String[] { "DGP battery test end - DGP %3%",                   "DGP test batteria terminato - DGP %3%",                "DGP test batterie sur - DGP %3%"                       });
    EVENTS.put(31, new String[] { "DGP battery test fail - DGP %3%",                  "DGP test batteria fallito - DGP %3%",                  "DGP test batterie echec - DGP %3%"                     });
    EVENTS.put(32, new String[] { "DGP battery test restore - DGP %3%",               "DGP test batteria ripristinato - DGP %3%",             "DGP test batterie restaure - DGP %3%"                  });
    EVENTS.put(33, new String[] { "DGP CPU restart - DGP %3%",                        "DGP riavvio CPU - DGP %3%",                            "DGP CPU restart - DGP %3%"                             });
    EVENTS.put(35, new String[] { "DGP encryption error - DGP %3%",                   "DGP errore crittografia - DGP %3%",                    "DGP erreur chiffrement - DGP %3%"                      });
    EVENTS.put(36, new String[] { "DGP encryption error restore - DGP %3%",           "DGP errore crittografia ripristinato - DGP %3%",       "DGP erreur chiffrement restaure - DGP %3%"             });
    EVENTS.put(37, new String[] { "DGP DIP switch changed - DGP %3%",                 "DGP DIP switch cambiato - DGP %3%",                    "DGP DIP switch modifie - DGP %3%"                      });
    EVENTS.put(39, new String[] { "DGP de-polled - DGP %3%, User %45%",               "DGP de-polling - DGP %3%, Utente %45%",                "DGP de-polling - DGP %3%, Utilisateur %45%"            });
    EVENTS.put(40, new String[] { "DGP polled - DGP %3%, User %45%",                  "DGP polling - DGP %3%, Utente %45%",                   "DGP polling - DGP %3%, Utilisateur %45%"               });
    EVENTS.put(41, new String[] { "DGP isolated - DGP %3%, User %45%",                "DGP isolato - DGP %3%, Utente %45%",                   "DGP isole - DGP %3%, Utilisateur %45%"                 });
    EVENTS.put(42, new String[] { "DGP de-isolated - DGP %3%, User %45%",             "DGP reincluso - DGP %3%, Utente %45%",                 "DGP de-isole - DGP %3%, Utilisateur %45%"              });
    EVENTS.put(43, new String[] { "RAS tamper - RAS %3%",                             "RAS manomissione - RAS %3%",                           "RAS alterer - RAS %3%"                                 });
    EVENTS.put(44, new String[] { "RAS tamper restore - RAS %3%",                     "RAS manomissione ripristinata - RAS %3%",              "RAS alterer restaure - RAS %3%"                        });
    EVENTS.put(45, new String[] { "RAS code attempts - RAS %3%",                      "RAS tentativi codice - RAS %3%",                       "RAS tentatives code - RAS %3%"                         });
    EVENTS.put(46, new String[] { "RAS code attempts restore - RAS %3%",              "RAS tentativi codice ripristinati - RAS %3%",          "RAS tentatives code restaure - RAS %3%"                });
    EVENTS.put(47, new String[] { "RAS CPU restart - RAS %3%",                        "RAS riavvio CPU - RAS %3%",                            "RAS CPU restart - RAS %3%"                             });
    EVENTS.put(49, new String[] { "RAS encryption error - RAS %3%",                   "RAS errore crittografia - RAS %3%",                    "RAS erreur chiffrement - RAS %3%"                      });
    EVENTS.put(50, new String[] { "RAS encryption error restore - RAS %3%",           "RAS errore crittografia ripristinato - RAS %3%",       "RAS erreur chiffrement restaure - RAS %3%"             });
    EVENTS.put(51, new String[] { "RAS DIP switch changed - RAS %3%",                 "RAS DIP switch cambiato - RAS %3%",                    "RAS DIP switch modifie - RAS %3%"                      });
    EVENTS.put(53, new String[] { "RAS de-polled - RAS %3%, User %45%",               "RAS de-polled - RAS %3%, Utente %45%",                 "RAS de-polled - RAS %3%, Utilisateur %45%"             });
    EVENTS.put(54, new String[] { "RAS polled - RAS %3%, User %45%",                  "RAS polled - RAS %3%, Utente %45%",                    "RAS polled - RAS %3%, Utilisateur %45%"                });
    EVENTS.put(55, new String[] { "RAS isolated - RAS %3%, User %45%",                "RAS isolato - RAS %3%, Utente %45%",                   "RAS isole - RAS %3%, Utilisateur %45%"                 });
    EVENTS.put(56, new String[] { "RAS de-isolated - RAS %3%, User %45%",             "RAS reincluso - RAS %3%, Utente %45%",                 "RAS de-isole - RAS %3%, Utilisateur %45%"              });
    EVENTS.put(57, new String[] { "Area out of time zone - Area %3%%A%",              "Area fuori fuso orario - Area %3%%A%",                 "Area dehires fuseaux horaires - Area %3%%A%"           });
    EVENTS.put(58, new String[] { "Area within time zone - Area %3%%A%",              "Area dentro fuso orario - Area %3%%A%",                "Area dans fuseaux horaires - Area %3%%A%"              });
    EVENTS.put(59, new String[] { "Panel-link offline - Panel %3%",                   "Panel-link disconnesso - Panel %3%",                   "Panel-link deconnecte - Panel %3%"                     });
    EVENTS.put(60, new String[] { "Panel-link online - Panel %3%",                    "Panel-link connesso - Panel %3%",                      "Panel-link connecte - Panel %3%"                       });
    EVENTS.put(61, new String[] { "Panel-link substitution - Panel %3%",              "Sostituzione Panel-link - Panel %3%",                  "Remplacement panel-link - Panel %3%"                   });
    EVENTS.put(62, new String[] { "Panel-link substitution restore - Panel %3%",      "Sostituzione Panel-link ripristinata - Panel %3%",     "Remplacement panel-link restaure - Panel %3%"          });
    EVENTS.put(63, new String[] { "User duress - DGP %3%, User %45%",                 "Coercizione utente - DGP %3%, Utente %45%",            "Contrainte Utilisateur - DGP %3%, Utilisateur %45%"    });
    EVENTS.put(64, new String[] { "User duress restore - DGP %3%, User %45%",         "Coercizione utente ripristinata - DGP %3%, Utente %45%",          "Contrainte Utilisateur restaure - DGP %3%, Utilisateur %45%"});
    EVENTS.put(65, new String[] { "User tamper - DGP %3%, User %45%",                 "Manomissione utente - DGP %3%, Utente %45%",           "Alterer utilisateur - DGP %3%, Utilisateur %45%"       });
    EVENTS.put(66, new String[] { "User tamper restore - DGP %3%, User %45%",         "Manomissione utente ripristinata - DGP %3%, Utente %45%"         , "Alterer utilisateuer restaure - DGP %3%, Utilisateur %45%"});
    EVENTS.put(67, new String[] { "User battery low - DGP %3%, User %45%",            "Utente batteria scarica - DGP %3%, Utente %45%",       "Utilisateur batterie faible - DGP %3%, Utilisateur %45%"});
    EVENTS.put(68, new String[] { "User battery low restore - DGP %3%, User %45%",    "Utente batteria scarica ripristinata - DGP %3%, Utente %45%"     , "Utilisateur batterie faible restaure - DGP %3%, Utilisateur %45%"});
    EVENTS.put(69, new String[] { "Detector dirty - Zone %12%%Z%",                   "Rilevatore sporco - Zona %12%%Z%",                     "Detecteur sale - Zone %12%%Z%"                         });
    EVENTS.put(70, new String[] { "Detector dirty restore - Zone %12%%Z%",            "Rilevatore sporco ripristinato - Zona %12%%Z%",        "Detecteur sale restaure - Zone %12%%Z%"                });
    EVENTS.put(71, new String[] { "Detector supervision - Zone %12%%Z%",              "Supervisione rilevatore - Zona %12%%Z%",               "Detecteur surveillance - Zone %12%%Z%"                 });
    EVENTS.put(72, new String[] { "Detector supervision restore - Zone %12%%Z%",      "Supervisione rilevatore ripristinata - Zona %12%%Z%",  "Detecteur surveillance restaure - Zone %12%%Z%"        });
    EVENTS.put(73, new String[] { "Detector low battery - Zone %12%%Z%",              "Rilevatore batteria scarica - Zona %12%%Z%",           "Detecteur batterie faible - Zone %12%%Z%"              });
    EVENTS.put(74, new String[] { "Detector low battery restore - Zone %12%%Z%",      "Rilevatore batteria scarica ripristinato - Zona %12%%Z%",         "Detecteur batterie faible restaure - Zone %12%%Z%"});
    EVENTS.put(75, new String[] { "Card not in IUM",                                  "Scheda non in IUM",                                    "Carte aucun IUM"                                       });
    EVENTS.put(76, new String[] { "PIN not in IUM",                                   "PIN non in IUM",                                       "PIN aucun IUM"                                         });
    EVENTS.put(77, new String[] { "Area accessed after/during alarm - Area %3%%A%, User %45%", "Accesso area dopo/durante allarme - Area %3%%A%, Utente %45%"           , "Accede area apres/au cours de alarm - Area %3%%A%, Utilisateuer %45%"});
    EVENTS.put(78, new String[] { "Area secured automatically by TZ - Area %3%%A%, User %45%", "Area inserita automaticamente da TZ - Area %3%%A%, Utente %45%"           , "Area arme automatiquement par TZ - Area %3%%A%, Utilisateuer %45%"});
    EVENTS.put(79, new String[] { "Area opened automatically by TZ - Area %3%%A%, User %45%" , "Area aperta automaticamente da TZ - Area %3%%A%, Utente %45%"            , "Area ouvrir automatiquement par TZ - Area %3%%A%, Utilisateuer %45%"});
    EVENTS.put(80, new String[] { "Burglar cancel - Area %3%%A%, User %45%",          "Annullamento intrusione - Area %3%%A%, Utente %45%",   "Cambrioleur annular - Area %3%%A%, Utilisateuer %45%"  });
    EVENTS.put(81, new String[] { "Exit fault - Area %3%%A%, User %45%",              "Guasto uscita - Area %3%%A%, Utente %45%",             "Sortie echec - Area %3%%A%, Utilisateuer %45%"         });
    EVENTS.put(82, new String[] { "Confirmation alarm - Zone %12%%Z%, Area %3%%A%",  "Allarme conferma - Zona %12%%Z%, Area %3%%A%",         "Confirmation Alarme - Zone %12%%Z%, Area %3%%A%"       });
    EVENTS.put(83, new String[] { "Confirmation alarm restore - Zone %12%%Z%, Area %3%%A%",  "Allarme conferma ripristinata - Zona %12%%Z%, Area %3%%A%", "Confirmation Alarme restaure - Zone %12%%Z%, Area %3%%A%"});
    EVENTS.put(85, new String[] { "RF jamming fault - DGP %3%",                       "RF jamming - DGP %3%",                                 "RF jamming echec - DGP %3%"                            });
    EVENTS.put(86, new String[] { "RF jamming restore - DGP %3%",                     "RF jamming ripristinato - DGP %3%",                    "RF jamming restaure - DGP %3%"                         });
    EVENTS.put(87, new String[] { "RF detector sensor not prog - Zone %12%%Z%, DGP %3%", "Sensore RF non progammato - Zona %12%%Z%, DGP %3%", "RF detecteur capteur pas prog - Zone %12%%Z%, DGP %3%"});
    EVENTS.put(88, new String[] { "RF detector sensor prog - Zone %12%%Z%, DGP %3%",  "Sensore RF progammato - Zona %12%%Z%, DGP %3%",        "RF detecteur capteur prog - Zone %12%%Z%, DGP %3%"     });
    EVENTS.put(89, new String[] { "Confirm system alarm event",                       "Evento conferma allarme sistema",                      "Confirmer systeme alarme evenement"                    });
    EVENTS.put(90, new String[] { "Confirm system alarm restore event",               "Evento ripristino conferma allarme sistema",           "Confirmer systeme alarme evenement restaure"           });
    EVENTS.put(91, new String[] { "Input in mask/trouble - Zone %12%%Z%",            "Ingresso in maschera/problema - Zona %12%%Z%",         "Entree dans le masque/problemes - Zone %12%%Z%"        });
    EVENTS.put(92, new String[] { "Input mask/trouble restore - Zone %12%%Z%",        "Ingresso in maschera/problema ripristinato - Zona %12%%Z%", "Entree dans le masque / problemes restaure - Zone %12%%Z%"});
    EVENTS.put(93, new String[] { "Short supervision event - Zone %12%%Z%",           "Evento short supervision - Zone %12%%Z%",              "Evenement short supervision - Zone %12%%Z%"            });
    EVENTS.put(94, new String[] { "Short supervision restore - Zone %12%%Z%",         "Short supervision ripristinato - Zone %12%%Z%",        "Short supervision restaure - Zone %12%%Z%"             });
    EVENTS.put(95, new String[] { "Area armed PartSet - Area %3%%A%, User %45%",      "Area inserita PartSet - Area %3%%A%, Utente %45%",     "Area arme PartSet - Area %3%%A%, Utilisateuer %45%"    });
    EVENTS.put(96, new String[] { "Recent closing - Area %3%%A%, User %45%",          "Chiusura recente - Area %3%%A%, Utente %45%",          "Recent cloture - Area %3%%A%, Utilisateuer %45%"       });
    EVENTS.put(97, new String[] { "Swinger trouble - Zone %12%%Z%, Area %3%%A%",     "Swinger problema - Zona %12%%Z%, Area %3%%A%",         "Swinger problemes - Zone %12%%Z%, Area %3%%A%"         });


    EVENTS.put(128, new String[] { "Floor auto secured - Floor %1%, Lift %3%",        "Piano auto-inserito - Piano %1%, Ascensore %3%",        "Etage auto securise - Etage %1%, Ascenseur %3%"             });
    EVENTS.put(129, new String[] { "Floor auto access - Floor %1%, Lift %3%",         "Piano auto-accesso - Piano %1%, Ascensore %3%",         "Etage auto entree - Etage %1%, Ascenseur %3%"               });
    EVENTS.put(130, new String[] { "Floor manual secure - Floor %1%, Lift %3%, User %45%", "Piano inserimento manuale - Piano %1%, Ascensore %3%, Utente %45%", "Etage manuel securise - Etage %1%, Ascenseur %3%, Utilisateuer %45%" });
    EVENTS.put(131, new String[] { "Floor manual access - Floor %1%, Lift %3%, User %45%", "Piano accesso manuale - Piano %1%, Ascensore %3%, Utente %45%", "Etage manuel acces - Etage %1%, Ascenseur %3%, Utilisateuer %45%"    });
    EVENTS.put(132, new String[] { "Output active - Relay %1%",                        "Uscita attivo - Uscita %1%",                               "Sortie actif - Sortie %1%"                                  });
    EVENTS.put(133, new String[] { "Output reset - Relay %1%",                        "Uscita reset - Uscita %1%",                                "Sortie reset - Sortie %1%"                                  });
    EVENTS.put(134, new String[] { "Manual unlock - Door %1%, User %45%",             "Apertura manuale - Porta %1%, Utente %45%",                "Manuel ouvrir - Porte %1%, Utilisateuer %45%"               });
    EVENTS.put(135, new String[] { "Manual lock - Door %1%, User %45%",               "Chiusura manuale - Porta %1%, Utente %45%",                "Manuel bloquer - Porte %1%, Utilisateuer %45%"              });
    EVENTS.put(136, new String[] { "Auto unlock - Door %1%",                          "Apertura automatica - Porta %1%",                          "Auto ouvrir - Porte %1%"                                    });
    EVENTS.put(137, new String[] { "Auto lock - Door %1%",                            "Chiusura automatica - Porta %1%",                          "Auto bloquer - Porte %1%"                                   });
    EVENTS.put(138, new String[] { "Access denied: Invalid site code - Door %1%",     "Accesso negato: codice area invalido - Porta %1%",         "Acces refuse: Code de site non valide - Porte %1%"                   });
    EVENTS.put(139, new String[] { "Access denied: Void - Door %1%, User %45%",       "Accesso negato: Void - Porta %1%, Utente %45%",            "Acces refuse: Void - Porte %1%, Utilisateuer %45%"          });
    EVENTS.put(140, new String[] { "Access denied: Invalid door - Door %1%, User %45%", "Accesso negato: porta non valida - Porta %1%, Utente %45%",       "Acces refuse: porte nul - Porte %1%, Utilisateuer %45%"                   });
    EVENTS.put(141, new String[] { "Access denied: Invalid TZ - Door %1%, User %45%", "Accesso negato: TZ non valido - Porta %1%, Utente %45%", "Acces refuse: TZ nul - Porte %1%, Utilisateuer %45%"});
    EVENTS.put(142, new String[] { "Access denied: Soft passback - Door %1%, User %45%", "Accesso negato: Soft passback - Porta %1%, Utente %45%", "Acces refuse: Soft passback - Porte %1%, Utilisateuer %45%" });
    EVENTS.put(143, new String[] { "Access denied: Areas secure - Door %1%, User %45%", "Accesso negato: Area inserita - Porta %1%, Utente %45%",       "Acces refuse: Area arme - Porte %1%, Utilisateuer %45%"                   });
    EVENTS.put(144, new String[] { "Access denied: Hard passback - Door %1%, User %45%", "Accesso negato: Hard passback - Porta %1%, Utente %45%", "Acces refuse: Hard passback - Porte %1%, Utilisateuer %45%" });
    EVENTS.put(145, new String[] { "Access denied: Invalid PIN - Door %1%, User %45%", "Accesso negato: PIN non valido - Porta %1%, Utente %45%",       "Acces refuse: PIN nul - Porte %1%, Utilisateuer %45%"                   });
    EVENTS.put(146, new String[] { "Access granted - Door %1%, Reader %2%, User %45%", "Accesso concesso - Porta %1%, Lettore %2%, Utente %45%", "Acces accordee - Porte %1%, Lecteur %2%, Utilisateuer %45%" });
    EVENTS.put(147, new String[] { "Access granted: Region - Door %1%, Reader %2%, Region %3%, User %45%", "Accesso concesso: Regione - Porta %1%, Lettore %2%, Regione %3%, Utente %45%",  "Acces accordee: Region - Porte %1%, Lecteur %2%, Region %3%, Utilisateuer %45% "});
    EVENTS.put(148, new String[] { "Access granted: In - Door %1%, Region %3%, User %45%", "Accesso Concesso: Dentro - Porta %1%, Regione %3%, Utente %45%", "Acces accordee: Dans - Porte %1%, Region %3%, Utilisateuer %45%"});
    EVENTS.put(149, new String[] { "Access granted: Out - Door %1%, Region %3%, User %45%"  , "Accesso Concesso: Fuori - Porta %1%, Regione %3%, Utente %45%"    , "Acces accordee: Dehors - Porte %1%, Region %3%, Utilisateur %45%"  });
    EVENTS.put(150, new String[] { "Input open - Zone %12%%Z%",                       "Ingresso aperto - Zona %12%%Z%",                           "Entree ouvrir - Zone %12%%Z%"                               });
    EVENTS.put(151, new String[] { "Input closed - Zone %12%%Z%",                     "Ingresso chiuso - Zone %12%%Z%",                           "Entree fermer - Zone %12%%Z%"                               });
    EVENTS.put(152, new String[] { "Access denied: Dual custody - Door %1%, User %45%", "Accesso Negato: Custodia doppia - Porta %1%, Utente %45% ", "Acces refuse: garde double - Porte %1%, Utilisateur %45%" });
    EVENTS.put(153, new String[] { "Access granted: Floor - Floor %1%, Door %3%, User %45%", "Accesso concesso: Piano - Piano %1%, Porta %3%, Utente %45%", "Acces accordee: Etage - Etage %1%, Porte %3%, Utilisateur %45%"});
    EVENTS.put(154, new String[] { "Access denied: Invalid code - Door %1%",          "Accesso negato: Codice non valido - Porta %1%",            "Acces refuse: Code nul - Porte %1%"                         });
    EVENTS.put(155, new String[] { "Access granted: Job start - Door %1%, Job %23%, User %45%", "Accesso concesso: Lavoro iniziato - Porta %1%, Lavoro %23%, Utente %45%", "Acces accordee: Arr\uFFFDter emploi - Porte %1%, Emploi %23%, Utilisateur %45%"   });
    EVENTS.put(156, new String[] { "Access granted: Job stop - Door %1%, Job %23%, User %45%", "Accesso concesso: Termine lavoro - Porta %1%, Lavoro %23%, Utente %45%", "Acces accordee: debut emploi - Porte %1%, Emploi %23%, Utilisateur %45%"  });
    EVENTS.put(157, new String[] { "Access granted: Egress - Door %1%",               "Accesso concesso: Uscita - Porta %1%",                     "Acces accordee: Sortie - Porte %1%"                         });
    EVENTS.put(158, new String[] { "Card control alarm - Door %1%",                   "Allarme controllo carta - Porta %1%",                      "Carte de controle alarme - Porte %1%"                       });
    EVENTS.put(159, new String[] { "Code door open - Door %1%",                       "Codice porta aperta - Porta %1%",                          "Porte ouvert Code - Porte %1%"                              });
    EVENTS.put(160, new String[] { "Disable door - Door %1%",                         "Disabilita porta - Porta %1%",                             "Desactiver porte - Porte %1%"                               });
    EVENTS.put(161, new String[] { "Enable door - Door %1%",                          "Abilita porta - Porta %1%",                                "Activer porte - Porte %1%"                                  });
    EVENTS.put(162, new String[] { "Card/PIN - %1% %2% %3% %4% %5%",                  "Carta/PIN - %1% %2% %3% %4% %5%",                          "Carte/PIN - %1% %2% %3% %4% %5%"                            });
    EVENTS.put(163, new String[] { "Trace user - Door %1%, User %45%",                "Traccia utente - Porta %1%, Utente %45%",                  "Tracer utilisateur - Porte %1%, Utilisateur %45%"           });
    EVENTS.put(164, new String[] { "Trace door - Door %1%, User %45%",                "Traccia porta - Porta %1%, Utente %45%",                   "Tracer porte - Porte %1%, Utilisateur %45%"                 });
    EVENTS.put(165, new String[] { "Door open - Door %1%",                            "Porta aperta - Porta %1%",                                 "Porte ouvrir - Porte %1%"                                   });
    EVENTS.put(166, new String[] { "Door closed - Door %1%",                          "Porta chiusa - Porta %1%",                                 "Porte ferme - Porte %1%"                                    });
    EVENTS.put(167, new String[] { "Door forced - Door %1%",                          "Porta forzata - Porta %1%",                                "Porte force - Porte %1%"                                    });
    EVENTS.put(168, new String[] { "Door forced restore - Door %1%",                  "Porta forzata ripristinata - Porta %1%",                   "Porte force restaure - Porte %1%"                           });
    EVENTS.put(169, new String[] { "Door open too long - Door %1%",                   "Porta aperta a lungo - Porta %1%",                         "Porte ouverte longtemps - Porte %1%"                        });
    EVENTS.put(170, new String[] { "Door open too long restore - Door %1%",           "Porta aperta a lung ripristinata - Porta %1%",             "Porte ouverte longtemps restaure - Porte %1%"               });
    EVENTS.put(171, new String[] { "Disable door readers - Door %1%",                 "Disabilita lettore porta - Porta %1%",                     "Desactiver lecteurs porte - Porte %1%"                      });
    EVENTS.put(172, new String[] { "Enable door readers - Door %1%",                  "Abilita lettore porta - Porta %1%",                        "Activer lecteurs porte - Porte %1%"                         });
    EVENTS.put(173, new String[] { "Lift floor landed - Floor %1%",                   "Piano ascensore atterrato - Piano %1%",                    "Etage Ascenseur debarque - Etage %1%"                       });
    EVENTS.put(174, new String[] { "Door unsecure - Door %1%",                        "Porta non protetta - Porta %1%",                           "Porte non securisee - Porte %1%"                            });
    EVENTS.put(175, new String[] { "Door secure - Door %1%",                          "Porta protetta - Porta %1%",                               "Porte securisee - Porte %1%"                                });
    EVENTS.put(176, new String[] { "HLL offline - DGP %3%",                           "HLL disconnesso - DGP %3%",                                "HLL deconnecte - DGP %3%"                                   });
    EVENTS.put(177, new String[] { "HLL online - DGP %3%",                            "HLL connesso - DGP %3%",                                   "HLL connecte - DGP %3%"                                     });
    EVENTS.put(180, new String[] { "HLL low battery restore - DGP %3%",               "HLL batteria scarica ripristinata - DGP %3%",              "HLL batterie faible restaure - DGP %3%"                     });
    EVENTS.put(181, new String[] { "HLL low battery - DGP %3%",                       "HLL batteria scarica - DGP %3%",                           "HLL batterie faible - DGP %3%"                              });
    EVENTS.put(182, new String[] { "HLL tamper restore - DGP %3%",                    "HLL manomissione ripristinata - DGP %3%",                  "HLL alterer restaure - DGP %3%"                             });
    EVENTS.put(183, new String[] { "HLL tamper - DGP %3%",                            "HLL manomissione - DGP %3%",                               "HLL alterer - DGP %3%"                                      });
    EVENTS.put(184, new String[] { "HLL fuse fail restore - DGP %3%",                 "HLL fusibile guasto ripristinato - DGP %3%",               "HLL fusible echec restaure - DGP %3%"                       });
    EVENTS.put(185, new String[] { "HLL fuse fail - DGP %3%",                         "HLL fusibile guasto - DGP %3%",                            "HLL fusible echec - DGP %3%"                                });
    EVENTS.put(186, new String[] { "HLL mains fail restore - DGP %3%",                "HLL guasto di rete ripristinato - DGP %3%",                "HLL secteur echec restaure - DGP %3%"                       });
    EVENTS.put(187, new String[] { "HLL mains fail - DGP %3%",                        "HLL guasto di rete - DGP %3%",                             "HLL secteur echec - DGP %3%"                                });
    EVENTS.put(192, new String[] { "Menu entered - RAS %3%, User %45%",               "Ingresso menu - RAS %3%, Utente %45%",                     "Entree Menu - RAS %3%, Utilisateur %45%"                    });
    EVENTS.put(193, new String[] { "Menu exited - RAS %3%, User %45%",                "Uscita menu - RAS %3%, Utente %45%",                       "Sortie Menu - RAS %3%, Utilisateur %45%"                    });
    EVENTS.put(194, new String[] { "Input in local alarm - Zone %12%%Z%",             "Ingresso in allarme locale - Zona %12%%Z%",                "Entree alarme locale - Zone %12%%Z%"                        });
    EVENTS.put(195, new String[] { "Input in local alarm restore - Zone %12%%Z%",     "Ingresso in allarme locale ripristinato - Zona %12%%Z%",   "Entree alarme locale restaure - Zone %12%%Z%"               });
    EVENTS.put(196, new String[] { "Input delay started - Zone %12%%Z%",              "Ritardo di ingresso iniziato - Zona %12%%Z%",              "Retard entree commence - Zone %12%%Z%"                      });
    EVENTS.put(199, new String[] { "Suspicion button act - Zone %12%%Z%",             "Azione pulsante sospetta - Zone %12%%Z%",                  "Acte bouton suspicion - Zone %12%%Z%"                       });
    EVENTS.put(200, new String[] { "Answer dial-in call",                             "Risposta chiamata dial-in",                                "Reponse dial-in appel"                                      });
    EVENTS.put(201, new String[] { "Dial for service - User %45%",                    "Comporre per servizio - Utente %45%",                      "Composez pour service - Utilisateur %45%"                   });
    EVENTS.put(202, new String[] { "Dial Back Triggered",                             "Dial Back attivato",                                       "Dial Back active"                                           });
    EVENTS.put(203, new String[] { "User added - Zone %12%%Z%, RAS %3%, User %45%",   "Utente aggiunto - Zona %12%%Z%, RAS %3%, Utente %45%",     "Utilisateur ajoute - Zone %12%%Z%, RAS %3%, Utilisateur %45%"});
    EVENTS.put(204, new String[] { "User deletede - Zone %12%%Z%, RAS %3%, User %45%", "Utente cancellato - Zona %12%%Z%, RAS %3%, Utente %45%",   "Utilisateur deletede - Zone %12%%Z%, RAS %3%, Utilisateur %45%"});
    EVENTS.put(205, new String[] { "Door group added - Zone %12%%Z%, RAS %3%, User %45%", "Gruppo porta aggiunto - Zona %12%%Z%, RAS %3%, Utente %45%", "Groupe porte ajoutee - Zone %12%%Z%, RAS %3%, Utilisateur %45%"});
    EVENTS.put(206, new String[] { "Floor group added - Zone %12%%Z%, RAS %3%, User %45%", "Gruppo piano aggiunto - Zone %12%%Z%, RAS %3%, Utente %45%", "Groupe etage ajoute - Zone %12%%Z%, RAS %3%, Utilisateur %45%"});
    EVENTS.put(207, new String[] { "Holiday added - Zone %12%%Z%, RAS %3%, User %45%",  "Vacanza aggiunta - Zona %12%%Z%, RAS %3%, Utente %45%",   "Location ajoutee - Zone %12%%Z%, RAS %3%, Utilisateur %45%" });
    EVENTS.put(208, new String[] { "Time zone added - Zone %12%%Z%, RAS %3%, User %45%", "Fuso orario aggiunto - Zona %12%%Z%, RAS %3%, Utente %45%", "Fuseau horaire ajoute - Zone %12%%Z%, RAS %3%, Utilisateur %45%"        });
    EVENTS.put(209, new String[] { "Soak test start",                                 "Avvio soak test",                                          "Soak test a commence"                                       });
    EVENTS.put(210, new String[] { "Soak test end",                                   "Fine soak test",                                           "Soak test termine"                                          });
    EVENTS.put(211, new String[] { "Input alarmed whilst in soak test - Zone %12%%Z%", "Allarme ingresso durante soak test - Zona %12%%Z%",       "Input alarmed whilst in soak test - Zone %12%%Z%"                });
    EVENTS.put(212, new String[] { "Input restored whilst in soak test - Zone %12%%Z%","Ingresso ripristinato durante soak test - Zona %12%%Z%",  "Input restored whilst in soak test - Zone %12%%Z%"                });
    EVENTS.put(213, new String[] { "Input in alarm whilst in exit - Zone %12%%Z%",    "Ingresso allarme durante uscita - Zona %12%%Z%",           "Entree dans tout l'alarme en sortie - Zone %12%%Z%"               });
    EVENTS.put(214, new String[] { "Input alarm restore whilst in exit - Zone %12%%Z%","Allarme ingresso durante uscita ripristinato - Zone %12%%Z%", "Entree d'alarme restauration tandis que dans la sortie - Zone %12%%Z%"});
    EVENTS.put(215, new String[] { "Area secured whilst in exit time - Area %3%%A%, User %45%", "Area inserita durante tempo di uscita - Area %3%%A%, Utente %45%", "Tout en zone securisee dans le temps de sortie - Zone %3%, Utilisateur %45%"});
    EVENTS.put(216, new String[] { "Area accessed whilst in exit time - Area %3%%A%, User %45%", "Area disinserita durante tempo di uscita - Area %3%%A%, Utente %45%", "Zone accessible tout le temps de sortie - Zone %3%, Utilisateur %45%"});
    EVENTS.put(218, new String[] { "All armed event",                                  "Inserimento totale",                                       "Evenement tout armes"                                       });
    EVENTS.put(219, new String[] { "Installer level access to event logs - User %45%","Installer level access to event logs - Utente %45%"      , "Installer level access to event logs - Utilisateur %45%" });
    EVENTS.put(220, new String[] { "User stopped voice reporting - RAS %3%, User %45%", "Utente ha fermato segnalazione vocale - RAS %3%, Utente %45%", "Utilisateur cesse de declarer Voix - RAS %3%, Utilisateur %45%"});
    EVENTS.put(221, new String[] { "Too less HSU behind door - Door %1%",             "Poco HSU dietro la porta - porta %1%",                     "Peu HSU derriere la porte - Porte %1%"                      });
    EVENTS.put(222, new String[] { "Too less HSU behind door restore - Door %1%",     "Poco HSU dietro la porta ripristinato - porta %1%",        "Peu HSU derriere la porte restaure - Porte %1%"             });
    EVENTS.put(223, new String[] { "Too less HSU behind door, warning outputs activated - Door %1%", "Poco HSU dietro la porta, uscite avviso attivate - Porta %1%", "Peu HSU derriere la porte, sorties d'avertissement active - Porte %1%"});
    EVENTS.put(224, new String[] { "Too less HSU behind door, warning outputs stopped - Door %1%", "Poco HSU dietro la porta, uscite avviso fermate - Porta %1%", "Peu HSU derriere la porte, sorties d'avertissement arr\uFFFDte - Porte %1%"});
    EVENTS.put(225, new String[] { "Access denided: Too less HSU - Door %1%, User %45%", "Accesso negato: Poco HSU - Porta %1%, Utente %45%",          "Acces denided: Peu HSU - Porte %1%, Utilisateur %45%"       });
    EVENTS.put(252, new String[] { "Answer for super controller - Cmd %1%, User %23%", "Risposta per super controller - Cmd %1%, Utente %23%", "Reponse pour super controller - Cmd %1%, Utilisateur %23%"});

    EVENTS_FE = new HashMap<Integer, String[]>();
    EVENTS_FE.put(0, new String[] { "No dial tone - CS %4%",                           "Nessun segnale di linea - CS %4%",                        "Pas de tonalite - CS %4%"                               });
    EVENTS_FE.put(1, new String[] { "Redial %3% - CS %4%",                             "Ricomposizione %3% - CS %4%",                             "Recomposition %3% - CS %4%"                             });
    EVENTS_FE.put(2, new String[] { "Protocol retransmit - CS %4%",                    "Protocollo ritrasmissione - CS %4%",                      "Protocole retransmission - CS %4%"                      });
    EVENTS_FE.put(3, new String[] { "Protocol no handshake ACK - CS %4%",              "Protocollo no handshake ACK - CS %4%",                    "Protocole no handshake ACK - CS %4%"                    });
    EVENTS_FE.put(4, new String[] { "Protocol no kiss off - CS %4%",                   "Protocollo no kiss off - CS %4%",                         "Protocole no kiss off - CS %4%"                         });
    EVENTS_FE.put(5, new String[] { "Modem No DCD - CS %4%",                           "Modem no DCD - CS %4%",                                   "Modem no DCD - CS %4%"                                  });
    EVENTS_FE.put(6, new String[] { "Modem No AT - CS %4%",                            "Modem No AT - CS %4%",                                    "Modem No AT - CS %4%"                                   });
    EVENTS_FE.put(7, new String[] { "Modem DCD fail - CS %4%",                         "Modem DCD guasto - CS %4%",                               "Modem DCD echec - CS %4%"                               });
    EVENTS_FE.put(8, new String[] { "Modem no originate DCD - CS %4%",                 "Modem no originate DCD - CS %4%",                         "Modem no originate DCD - CS %4%"                        });

    EVENTS_FF = new HashMap<Integer, String[]>();
    EVENTS_FF.put(0,  new String[] { "Film low - Cam %2%",                             "Pellicola quasi terminata - Cam %2%",                     "Film low - Cam %2%"                                     });
    EVENTS_FF.put(1,  new String[] { "Film out - Cam %2%",                             "Pellicola terminata - Cam %2%",                           "Film out - Cam %2%"                                     });
    EVENTS_FF.put(2,  new String[] { "Film low restore - Cam %2%",                     "Pellicola ripristinata - Cam %2%",                        "Film low restaure - Cam %2%"                            });
    EVENTS_FF.put(3,  new String[] { "Film out restore - Cam %2%",                     "Pellicola ripristinata - Cam %2%",                        "Film out restaure - Cam %2%"                            });
    EVENTS_FF.put(4,  new String[] { "CPU restart",                                    "Riavvio CPU",                                            "CPU restart"                                            });
    EVENTS_FF.put(5,  new String[] { "Courier in - Zone %23%%Z%",                      "Corriere in - Zona %23%%Z%",                              "Courrier de - Zone %23%%Z%"                             });
    EVENTS_FF.put(6,  new String[] { "Dead mans alarm",                                "Dead mans alarm",                                         "Dead mans alarm"                                        });
    EVENTS_FF.put(7,  new String[] { "Camera pop enable",                              "Fotocamera pop abilitata",                                "Pop camera active"                                      });
    EVENTS_FF.put(8,  new String[] { "Camera pop disable",                             "Fotocamera pop disabilitata",                             "Pop camera desactive"                                   });
    EVENTS_FF.put(9,  new String[] { "Access test started",                            "Test accesso iniziato",                                   "Test d'acces a commence"                                });
    EVENTS_FF.put(10, new String[] { "Access test over",                               "Test accesso terminato",                                  "Test d'acces termine"                                   });
    EVENTS_FF.put(11, new String[] { "Access test failed",                             "Test accesso fallito",                                    "Test d'acces echec"                                     });
    EVENTS_FF.put(12, new String[] { "Access test completed",                          "Test accesso completato",                                 "Test d'acces termine"                                   });
    EVENTS_FF.put(13, new String[] { "Secure test started",                            "Test sicurezza iniziato",                                 "Test securise commence"                                 });
    EVENTS_FF.put(14, new String[] { "Secure test over",                               "Test sicurezza terminato",                                "Test securise sur"                                      });
    EVENTS_FF.put(15, new String[] { "Secure test failed",                             "Test sicurezza fallito",                                  "Test securise echech"                                   });
    EVENTS_FF.put(16, new String[] { "Secure test completed",                          "Test sicurezza compleatato",                              "Test securise termine"                                  });
    EVENTS_FF.put(17, new String[] { "Local alarm acknowledged",                       "Allarme locale riconosciuto",                             "Alarme locale reconnu"                                  });
    EVENTS_FF.put(20, new String[] { "Delay button active",                            "Pulsante delay attivo",                                   "Bouton Delay actif"                                     });
    EVENTS_FF.put(21, new String[] { "Line down",                                      "Linea interrotta",                                        "Ligne interrompue"                                      });
    EVENTS_FF.put(22, new String[] { "Line up",                                        "Linea attiva",                                            "Ligne active"                                           });
    EVENTS_FF.put(23, new String[] { "Network down",                                   "Rete interrotta",                                         "Reseau en panne"                                        });
    EVENTS_FF.put(24, new String[] { "Auto reset",                                     "Auto reset",                                              "Auto reset"                                             });
    EVENTS_FF.put(25, new String[] { "Time changed",                                   "Orario modificato",                                       "Heure modifiee"                                         });
    EVENTS_FF.put(26, new String[] { "Auto test call",                                 "Auto test call",                                          "Auto test call"                                         });
    EVENTS_FF.put(27, new String[] { "Ring in test call",                              "Ring in test call",                                       "Ring in test call"                                      });
    EVENTS_FF.put(28, new String[] { "Service in",                                     "Servizio in",                                             "Service in"                                             });
    EVENTS_FF.put(29, new String[] { "Service out",                                    "Service out",                                             "Service out"                                            });
    EVENTS_FF.put(32, new String[] { "Service requested",                              "Servizio richiesto",                                      "Service demande"                                        });
    EVENTS_FF.put(33, new String[] { "Line fault monitor fail",                        " Errore monitor guasto linea",                            "Moniteur faute de ligne echoue"                         });
    EVENTS_FF.put(34, new String[] { "Line fault monitor restored",                    "Monitor guasto linea ripristinato",                       "Moniteur faute de ligne restaure"                       });
    EVENTS_FF.put(35, new String[] { "Remote dial in",                                 "Dial in remoto",                                          "Eloigne dial in"                                        });
    EVENTS_FF.put(36, new String[] { "Management software connected",                  "Software di gestione connesso",                           "Logiciel de gestion connecte"                           });
    EVENTS_FF.put(37, new String[] { "Direct connect via J5 port",                     "Connessione diretta via porta J5",                        "Connexion directe via port J5"                          });
    EVENTS_FF.put(38, new String[] { "Remote/direct disconnection",                    "Disconnessione remota/diretta",                           "Deconnexion eloigne/directe"                            });
    EVENTS_FF.put(39, new String[] { "Program mode entered",                           "Modalita di programmazione entrata",                      "Mode programme entre"                                   });
    EVENTS_FF.put(40, new String[] { "Program mode exited",                            "Modalita di programmazione uscita",                       "Mode programme sorti"                                   });
    EVENTS_FF.put(41, new String[] { "Film low restored",                              "Pellicola ripristinata",                                  "Film low restored"                                      });
    EVENTS_FF.put(42, new String[] { "Cancel code",                                    "Codice annullato",                                        "Code anuler"                                            });
    EVENTS_FF.put(43, new String[] { "Radio unit (NCL) fail",                          "Unita Radio (NCL) guasta",                                "Unite de radio (NCL) echec"                             });
    EVENTS_FF.put(44, new String[] { "Radio unit (NCL) restored",                      "Unita Radio (NCL) ripristinata",                          "Unite de radio (NCL) restaure"                          });
    EVENTS_FF.put(45, new String[] { "Radio host fail",                                "Radio host guasto",                                       "Radio host echec"                                       });
    EVENTS_FF.put(46, new String[] { "Radio host restored",                            "Radio host ripristinato",                                 "Radio host restaure"                                    });
    EVENTS_FF.put(47, new String[] { "Radio ACK fail",                                 "Errore ACK radio",                                        "Echec Radio ACK"                                        });
    EVENTS_FF.put(48, new String[] { "Radio ACK restored",                             "ACK radio ripristinato",                                  "Radio ACK restaure"                                     });
    EVENTS_FF.put(49, new String[] { "Radio out of range",                             "Radio fuori campo",                                       "Radio hors de portee"                                   });
    EVENTS_FF.put(50, new String[] { "Radio in range",                                 "Radio in campo",                                          "Radio dans la gamme"                                    });
    EVENTS_FF.put(51, new String[] { "MonCo commanded panel",                          "MonCo commanded panel",                                   "MonCo commanded panel"                                  });
    EVENTS_FF.put(52, new String[] { "MonCo commanded panel restored",                 "MonCo commanded panel restaurato",                        "MonCo commanded panel restaure"                         });
    EVENTS_FF.put(53, new String[] { "Remote unsuccessful",                            "Remote unsuccessful",                                     "Remote unsuccessful"                                    });
    EVENTS_FF.put(54, new String[] { "Engineering reset OK",                           "Reset tecnico OK",                                        "Reset ingenierie OK"                                    });
    EVENTS_FF.put(55, new String[] { "Dial manual test message",                       "Dial manual test message",                                "Dial manual test message"                               });
    EVENTS_FF.put(56, new String[] { "Event log substitution",                         "Sostituzione log eventi",                                 "Substitution journal des evenements"                    });
    EVENTS_FF.put(57, new String[] { "Computer attempts failed",                       "Tentativi computer non riusciti",                         "Tentatives ordinateur echoue"                           });
    EVENTS_FF.put(58, new String[] { "ISDN device fail",                               "Dispositivo ISDN guasto",                                 "Peripherique ISDN echoue"                               });
    EVENTS_FF.put(59, new String[] { "ISDN device restore",                            "Dispositivo ISDN ripristinato",                           "Peripherique ISDN restaure"                             });
    EVENTS_FF.put(60, new String[] { "Voice device fail",                              "Dispositivo vocale guasto",                               "Dispositif de voix echec"                               });
    EVENTS_FF.put(61, new String[] { "Voice device restore",                           "Dispositivo vocale ripristinato",                         "Dispositif de voix restaure"                            });
    EVENTS_FF.put(62, new String[] { "Audio device fail",                              "Dispositivo audio guasto",                                "Peripherique audio echec"                               });
    EVENTS_FF.put(63, new String[] { "Audio device restore",                           "Dispositivo audio ripristinato",                          "Peripherique audio restaure"                            });
    EVENTS_FF.put(64, new String[] { "Operator modified central station communication", "Modificata comunicazione stazione centrale",           "Exploitant a modifie communication gare centrale"       });
    EVENTS_FF.put(65, new String[] { "Operator modified central station",              "Modificata stazione centrale",                            "Exploitant a modifie gare centrale"                     });
    EVENTS_FF.put(66, new String[] { "ATS1806 config changed",                         "ATS1806 config cambiata",                                 "ATS1806 config change"                                  });
    EVENTS_FF.put(68, new String[] { "ATS7300 GSM module fail",                        "Modulo GSM ATS7300 guasto",                               "Module ATS7300 GSM echec"                               });
    EVENTS_FF.put(69, new String[] { "ATS7300 GSM module restore",                     "Modulo GSM ATS7300 ripristinato",                         "Module ATS7300 GSM restaure"                            });
    EVENTS_FF.put(70, new String[] { "Eng. reset code requested",                      "Reset tecnico codice richiesto",                          "Reset ingenierie code demande"                          });
    EVENTS_FF.put(72, new String[] { "Management software connected",                  "Software di gestione connesso",                           "Logiciel de gestion connecte"                           });
    EVENTS_FF.put(73, new String[] { "Management software disconnected",               "Software di gestione disconnesso",                        "Logiciel de gestion deconnectee"                        });
    EVENTS_FF.put(74, new String[] { "Service completed",                              "Servizio completato",                                     "Service termine"                                        });
    EVENTS_FF.put(75, new String[] { "ATS1806 hardware fail",                          "ATS1806 guasto hardware",                                 "ATS1806 materiel echech"                                });
    EVENTS_FF.put(76, new String[] { "ATS1806 hardware restore",                       "ATS1806 hardware ripristinato",                           "ATS1806 materiel restaure"                              });
    EVENTS_FF.put(77, new String[] { "ATS1806 link fail",                              "ATS1806 collegamento guasto",                             "ATS1806 lien echec"                                     });
    EVENTS_FF.put(78, new String[] { "ATS1806 link restore",                           "ATS1806 collegamento ripristino",                         "ATS1806 lien restaure"                                  });
    EVENTS_FF.put(79, new String[] { "ATS1806 receiver fail - Receiver %2%",           "Ricevitore ATS1806 guasto - Ricevitore %2%",              "ATS1806 recepteur echec - Recepteur %2%"                });
    EVENTS_FF.put(80, new String[] { "ATS1806 receiver restore - Receiver %2%",        "Ricevitore ATS1806 ripristinato - Ricevitore %2%",        "ATS1806 recepteur restaure - Recepteur %2%"             });
    EVENTS_FF.put(81, new String[] { "ATS1806 no ack detected",                        "ATS1806 ack non rilevato",                                "ATS1806 pas detecte ack"                                });
    EVENTS_FF.put(82, new String[] { "ATS1806 retry attempt - CS %2%, Attempt %3%",    "ATS1806 nuovo tentativo - CS %2%, Tentativo %3%",         "ATS1806 nouvelle tentative - CS %2%, Tentative %3%"     });
    EVENTS_FF.put(83, new String[] { "Engineer walk test - Zone %2% tested",           "Walk test tecnico - Zona %2% tastata",                    "Ingenieur walk test - Zone %2% teste"                   });
    EVENTS_FF.put(84, new String[] { "RAS tamper auto isolate - RAS %3%",              "Manomissione RAS auto isolamento - RAS %3%",              "Sabotage RAS auto isoler - RAS %3%"                     });
    EVENTS_FF.put(85, new String[] { "RAS tamper de-isolate - RAS %3%",                "Manomissione RAS reincluione - RAS %3%",                  "Sabotage RAS de-isoler - RAS %3%"                       });
    EVENTS_FF.put(86, new String[] { "DGP tamper auto isolate - DGP %3%",              "Manomissione DGP auto isolamento - DGP %3%",              "Sabotage DGP auto isoler - DGP %3%"                     });
    EVENTS_FF.put(87, new String[] { "DGP tamper de-isolate - DGP %3%",                "Manomissione DGP reincluionee - DGP %3%",                 "Sabotage DGP de-isoler - DGP %3%"                       });
    EVENTS_FF.put(88, new String[] { "Engineer walk test - Zone %2% not tested",       "Walk test tecnico - Zona %2% non testata",                "Ingenieur walk test - Zone %2% pas teste"               });
    EVENTS_FF.put(89, new String[] { "Engineer walk test started",                     "Walk test tecnico iniziato",                              "Ingenieur walk test a commence"                         });
    EVENTS_FF.put(90, new String[] { "Engineer walk test failed",                      "Walk test tecnico fallito",                               "Ingenieur walk test a echoue"                           });
    EVENTS_FF.put(91, new String[] { "Engineer walk test completed",                   "Walk test tecnico completato",                            "Ingenieur walk test completee"                          });
    EVENTS_FF.put(92, new String[] { "Single knock event - Zone %23%%Z%",              "Evento single knock - Zona %23%%Z%",                      "Evenement single knock - Zone %23%%Z%"                  });
    EVENTS_FF.put(93, new String[] { "Area entry timer started - Area %2%%A%",         "Area timer ingresso iniziato - Area %2%%A%",              "Area temporisation d'entree commence - Area %2%%A%"     });
    EVENTS_FF.put(94, new String[] { "Failure to communicate (FTC) fail - CS %4%",     "Errore di comunicazione (FTC) fallito - CS %4%",          "Defaut de communication (FTC) echec - CS %4%"           });
    EVENTS_FF.put(95, new String[] { "Failure to communicate (FTC) restore - CS %4%",  "Errore di comunicazione (FTC) ripristinato - CS %4%",     "Defaut de communication (FTC) restaure - CS %4%"        });
    EVENTS_FF.put(96, new String[] { "User walk test - Zone %2% tested",               "Walk test utente - Zona %2% tested",                      "Utilisateur walk test - Zone %2% teste"                 });
    EVENTS_FF.put(97, new String[] { "User walk test - Zone %2% not tested",           "Walk test utente - Zona %2% non testate",                 "Utilisateur walk test - Zone %2% pas teste"             });
    EVENTS_FF.put(98, new String[] { "User walk test started",                         "Walk test utente iniziato",                               "Utilisateur walk test a commence"                       });
    EVENTS_FF.put(99, new String[] { "User walk test failed",                          "User Walk test fallito",                                  "Utilisateur walk test a echoue"                         });
   EVENTS_FF.put(100, new String[] { "User walk test completed",                      "User walk test completato",                               "Utilisateur walk test termine"                          });
   EVENTS_FF.put(101, new String[] { "Overriding system condition - Type %2%, User %45%", "Condizione sistema sovrascritta - Tipo %2%, Utente %45%", "Redefinition condition du systeme - Type %2%, Utilisateur %45%"});
  }


  //data
  private String  serverName;         //server name
  private ArrayBlockingQueue<String> ioqtx;                //transmision queue
  private String  commPort;           //comm port name
  private int     language;           //language: 0 - EN, 1 - IT, 2 - FR
  private boolean guiSupport = true;  //gui panel
  private boolean genEvents = false;  //generate ioWrite events
  private int pollinterval = 5;       //poll interval (seconds)
  private int logSize = 20;           //max number of log entries

  //default commands
  private byte[] connection_ctrl_open_connection = { 0x5E, 0x20, 0x00, 0x01, 0x06, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
  private byte[] recall_node_type                = { 0x5E, 0x20, 0x00, 0x7A, 0x00, 0x00, 0x00 };
  private byte[] req_version_number              = { 0x5E, 0x20, 0x00, 0x23, 0x01, 0x00, 0x00, 0x00 };
  private byte[] req_db_input                    = { 0x5E, 0x20, 0x00, 0x25, 0x05, 0x30, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
  private byte[] req_db_area                     = { 0x5E, 0x20, 0x00, 0x25, 0x03, 0x31, 0x00, 0x00, 0x00, 0x00 };
  private byte[] req_db_output                   = { 0x5E, 0x20, 0x00, 0x25, 0x03, 0x3B, 0x00, 0x00, 0x00, 0x00 };
  private byte[] req_db_ras                      = { 0x5E, 0x20, 0x00, 0x25, 0x03, 0x32, 0x00, 0x00, 0x00, 0x00 };
  private byte[] req_db_dgp                      = { 0x5E, 0x20, 0x00, 0x25, 0x03, 0x33, 0x00, 0x00, 0x00, 0x00 };
  private byte[] req_db_time                     = { 0x5E, 0x20, 0x00, 0x25, 0x01, 0x18, 0x00, 0x00 };
  private byte[] req_area_status                 = { 0x5E, 0x20, 0x00, 0x60, 0x02, 0x00, 0x00, 0x00, 0x00 };
  private byte[] req_zone_status                 = { 0x5E, 0x20, 0x00, 0x09, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
  private byte[] req_output_status               = { 0x5E, 0x20, 0x00, 0x66, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
  private byte[] req_ras_status                  = { 0x5E, 0x20, 0x00, 0x62, 0x02, 0x00, 0x00, 0x00, 0x00 };
  private byte[] req_dgp_status                  = { 0x5E, 0x20, 0x00, 0x64, 0x02, 0x00, 0x00, 0x00, 0x00 };
  private byte[] poll_all_buffers                = { 0x5E, 0x23, 0x00, 0x00, 0x00 };
  private byte[] cmd_reset_system                = { 0x5E, 0x20, 0x00, 0x02, 0x01, 0x0A, 0x00, 0x00 };
  private byte[] cmd_arm_area                    = { 0x5E, 0x20, 0x00, 0x02, 0x02, 0x09, 0x00, 0x00, 0x00 };
  private byte[] cmd_forced_arm_area             = { 0x5E, 0x20, 0x00, 0x02, 0x02, 0x06, 0x00, 0x00, 0x00 };
  private byte[] cmd_disarm_area                 = { 0x5E, 0x20, 0x00, 0x02, 0x02, 0x05, 0x00, 0x00, 0x00 };
  private byte[] cmd_isolate_zone                = { 0x5E, 0x20, 0x00, 0x02, 0x03, 0x03, 0x00, 0x00, 0x00, 0x00 };
  private byte[] cmd_deisolate_zone              = { 0x5E, 0x20, 0x00, 0x02, 0x03, 0x04, 0x00, 0x00, 0x00, 0x00 };
  private byte[] cmd_reset_zone                  = { 0x5E, 0x20, 0x00, 0x02, 0x03, 0x01, 0x00, 0x00, 0x00, 0x00 };
  private byte[] cmd_activate_output             = { 0x5E, 0x20, 0x00, 0x03, 0x02, 0x02, 0x00, 0x00, 0x00 };
  private byte[] cmd_deactivate_output           = { 0x5E, 0x20, 0x00, 0x03, 0x02, 0x01, 0x00, 0x00, 0x00 };

  private long logTime; //time of last logged message
  private boolean setK; //K (re)transmition
  private HashMap<Integer, Zone> zones = new HashMap<Integer, Zone>();      //geographic zones status
  private HashMap<Integer, Area> areas = new HashMap<Integer, Area>();      // areas status
  private HashMap<Integer, Output> outputs = new HashMap<Integer, Output>();//outputs status
  private HashMap<Integer, Ras> ras = new HashMap<Integer, Ras>();          //keypads status
  private HashMap<Integer, Dgp> dgps = new HashMap<Integer, Dgp>();         //expanders status

  private int sys_armed = -1; //system armed state
  private int sys_alarm = -1; //system alarm state

  private DateFormat dateFormat; //log date format
  private Vector<String> logs; //logs
  private HashMap<Integer, Vector<String>> areaSessions = new HashMap<Integer, Vector<String>>(); //area x keypad session

  //commands
  private enum Cmd { PANEL, ZONE, AREA, OUTPUT }


  private class CommException extends Exception {
    private static final long serialVersionUID = 1L;
    public CommException(String msg){     super(msg); }
  }

  private class CommandFailedException extends Exception {
    private static final long serialVersionUID = 1L;
    public CommandFailedException(String msg){     super(msg); }
  }

  private class ClosedConnectionException extends Exception {
    private static final long serialVersionUID = 1L;
    public ClosedConnectionException(String msg){     super(msg); }
  }

  private class CommandNotSupportedException extends Exception {
    private static final long serialVersionUID = 1L;
    public CommandNotSupportedException(String msg){     super(msg); }
  }

  private static class Response {
    private enum Type { ACK, DATA, NODATA }

    private final Type type;
    private final Vector<Byte> data;
    public Response(Type type, Vector<Byte> data){
      this.type = type;
      this.data = data;
    }
  }

  private abstract static class Logger {
    private enum Mode { LOG, EVENT, VERBOSE, ERROR, SECURITY }

    static void log(Mode mode, String msg, String serverName){
      switch(mode){
      case LOG:   raldabex.messageLog(msg + " [" + serverName + "]"); break;
      case EVENT: if(Configuration.eventsLog || Configuration.verboseLog) raldabex.messageLog(msg + " [" + serverName + "]");
        break;
      case VERBOSE: if(Configuration.verboseLog) raldabex.messageLog(msg + " [" + serverName + "]"); break;
      case ERROR:   raldabex.errorLog(msg + " [" + serverName + "]"); break;
      case SECURITY:  raldabex.securityLog(serverName + " - " + msg); break;
      }
    }
  }

  void monitor(final int ioIndex, ioMonitor me){
    SystemState.ioServersInitializedSet(ioIndex, false);
    serverName = Configuration.ioServersName.elementAt(ioIndex);
    commPort   = Configuration.ioServersComm.elementAt(ioIndex);
    ioqtx      = Configuration.ioQueueTx.elementAt(ioIndex);
    raldabex.messageLog("ioMonitor - started [" + serverName + "]");

    //server options
    String[] options = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
    for(int i = 0; i < options.length; ++i){
      String[] pair = options[i].split("=");

      if(pair.length >= 1){
        String param = pair[0].trim().toLowerCase();
        String value = (pair.length == 1) ? "true" : pair[1].trim().toLowerCase();

        if(param.equalsIgnoreCase("gui")){ //gui support
          if(value.equalsIgnoreCase("true")) guiSupport = true;
          else if(value.equalsIgnoreCase("false")) guiSupport = false;
          else raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - gui ignored");
        }else if(param.equalsIgnoreCase("startupevents")){ //generate startup events
          if(value.equalsIgnoreCase("true")) genEvents = true;
          else if(value.equalsIgnoreCase("false")) genEvents = false;
          else raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - startupevents ignored");
        }else if(param.equalsIgnoreCase("pollinterval")){ //poll interval
          try{
            int itvl = Integer.parseInt(value);
            if(itvl < 1) throw new Exception();
            pollinterval = itvl;
          }catch(Exception e){
            raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - pollinterval ignored");
          }
        }else if(param.equalsIgnoreCase("maxzone")){ //reduce max number of zones to scan
          try{
            int mz = Integer.parseInt(value);
            if(mz < 1 || mz > max_zone_num) throw new Exception();
            max_zone_num = mz;
          }catch(Exception e){
            raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - maxzone ignored");
          }
        }else if(param.equalsIgnoreCase("maxoutput")){ //reduce max number of outputs to scan
          try{
            int mo = Integer.parseInt(value);
            if(mo < 1 || mo > max_output_num) throw new Exception();
            max_output_num = mo;
          }catch(Exception e){
            raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - maxoutput ignored");
          }
        }else if(param.equalsIgnoreCase("maxras")){ //reduce max number of RASs to scan
          try{
            int mr = Integer.parseInt(value);
            if(mr < 1 || mr > max_ras_num) throw new Exception();
            max_ras_num = mr;
          }catch(Exception e){
            raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - maxras ignored");
          }
        }else if(param.equalsIgnoreCase("logsize")){ //log size
          try{
            int l = Integer.parseInt(value);
            if(l < 0) throw new Exception();
            logSize = l;
          }catch(Exception e){
            raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - logsize ignored");
          }
        }
      }
    }

    //language
    switch(Configuration.language){
    case 1: dateFormat = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.ITALIAN); language = 1; break;
    case 2: dateFormat = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.FRENCH); language = 2; break;
    default: dateFormat = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.ENGLISH); language = 0; break;
    }

    loadLogs();

    if(guiSupport){
      PluginsWrapper.register(serverName, 35, this); //register plugin
      userBase.uiSet(serverName + ".zones.list",  "panel", "false");
      userBase.uiSet(serverName + ".areas.list",  "panel", "false");
    }

    try{
      me.heartbeat = System.currentTimeMillis();
      init(me);           //initialize devices
      polling(me, false); //initial polling
      if(!me.quit){
        SystemState.ioServersInitializedSet(ioIndex, true);
        ioWrite(true, "connection", "online");
        Logger.log(Logger.Mode.SECURITY, "RALDABEX - ONLINE", serverName);
        uiSet("log", "RALDABEX - ONLINE");

        try{ userCode.IOStartupEvent(ioIndex); }
        catch(Exception e){ raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e); }

        if(ioIndex > 0) events.eventsExec("IOSTART" + ioIndex, 0, 0, null); //IOSTART<n> event startup
        else events.eventsExec("IOSTART", 0, 0, null);                      //IOSTART event startup
        events.eventsExec("IOSTART" + serverName, 0, 0, null);              //IOSTART<serverName> event startup
        if(guiSupport){
          updateZonesList();
          updateAreasList();
        }
        genEvents = true;
      }
    }
    catch(Exception e){
      Logger.log(Logger.Mode.ERROR, "ioMonitor - Initializzation error - " + e.getLocalizedMessage(), serverName);
      me.quit = true;
    }

    me.heartbeat = System.currentTimeMillis();
    String cmd = null;

    try{
      while(!me.quit){
        if((cmd = ioqtx.poll(pollinterval, TimeUnit.SECONDS)) != null){
          do{ processCommand(cmd); }
          while((cmd = ioqtx.poll()) != null);
        }

        polling(me, true);
        uiUpdate();
      }
    }catch(Exception e){
      Logger.log(Logger.Mode.ERROR, "ioMonitor - Exception - " + e.getLocalizedMessage(), serverName);
    }

    SystemState.ioServersInitializedSet(ioIndex, false);
    raldabex.errorLog("ioMonitor - quit [" + serverName + "]");

    if(SystemState.ioGet(serverName + ".connection") == null || !SystemState.ioGet(serverName + ".connection").equals("offline")){
      ioWrite(true, "connection", "offline");
      Logger.log(Logger.Mode.SECURITY, "RALDABEX - OFFLINE", serverName);
      uiSet("log", "RALDABEX - OFFLINE");
    }
  }

  private void init(ioMonitor me) throws Exception {
    byte[] syncs = new byte[] { 0x5E, 0x5E, 0x5E };

    //SYNC
    if(util.writeCommBytes(commPort, syncs) != 3) throw new IOException("write comm error (SYNC)");
    //controller open connection
    Response resp = write(connection_ctrl_open_connection);
    if(resp.type != Response.Type.ACK) throw new Exception("Open connection response error");

    me.heartbeat = System.currentTimeMillis();
    //recall node type
    resp = write(recall_node_type);
    if(resp.type == Response.Type.DATA && resp.data.get(3) == 0x7A){
      String type;
      switch(resp.data.get(5)){
      case 0x00:
        type = "V8 Challenger TS Panel";
        break;
      case 0x01:
        type = "Network Master CPU Card";
        break;
      case 0x02:
        type = "Network Master PSTN / DL Line Card";
        break;
      case 0x03:
        type = "Network Master DDS Line Card";
        break;
      case 0x04:
        type = "Network Master Link / Concentrator";
        break;
      case 0x05:
        type = "Network Master RNG Line Card (X25 Mobile Data)";
        break;
      case 0x06:
        type = "V9 Panel-Link ATS";
        break;
      case 0x07:
        type = "V8 TS0810 / TS0817";
        break;
      case 0x08:
        type = "TS0817D Dedicated V9 ATS";
        break;
      case 0x09:
        type = "TS0870P Smart Card Programmer";
        break;
      case 0x20:
        type = "ATS";
        break;
      case 0x21:
        type = "ATS1201 Analog DGP";
        break;
      case 0x22:
        type = "ATS 4 Door Controller";
        break;
      case 0x23:
        type = "ATS RAS";
        break;
      default:
        type = "Unknown";
      }

      me.heartbeat = System.currentTimeMillis();
      //req. version number
      req_version_number[5] = resp.data.get(5);
      resp = write(req_version_number);
      if(resp.type == Response.Type.DATA && resp.data.get(3) == 0x24){
        String version = "";
        for(int i = 6; i <= 17; ++i) version += (char)(resp.data.get(i) & 0xFF);

        Logger.log(Logger.Mode.EVENT, "ioMonitor - Connection established - Node Type: " + type + ", version: " + version, serverName);
        me.heartbeat = System.currentTimeMillis();

        //scanning outputs
        Logger.log(Logger.Mode.VERBOSE, "ioMonitor - scanning outputs", serverName);
        for(int i = 1; i <= max_output_num; ++i){
          req_db_output[6] = req_db_output[7] = (byte)i;
          resp = write(req_db_output);
          if(resp.type == Response.Type.DATA){
            if(!(resp.data.get(3) == 0x3B)) throw new Exception("response error: output " + i);
            outputs.put(i, new Output(i));
          }
          me.heartbeat = System.currentTimeMillis();
        }

        //scanning zones
        Logger.log(Logger.Mode.VERBOSE, "ioMonitor - scanning zones", serverName);
        for(int i = 1; i <= max_zone_num; ++i){
          req_db_input[6] = req_db_input[8] = (byte)i;
          req_db_input[7] = req_db_input[9] = (byte)(i >>> 8);
          resp = write(req_db_input);
          if(resp.type == Response.Type.DATA){
            if(!(resp.data.get(3) == 0x30)) throw new Exception("response error: zone " + i);
            byte b1 = (byte)resp.data.get(5);
            byte b2 = (byte)resp.data.get(6);
            int idx = ((b2 & 0xFF) << 8) + (b1 & 0xFF);
            b1 = (byte)resp.data.get(8);
            b2 = (byte)resp.data.get(9);
            int ars = ((b2 & 0xFF) << 8) + (b1 & 0xFF);

            zones.put(idx, new Zone(idx));
            for(int a = 0; a < MAX_AREA_NUMBER; ++a) if(((ars >>> a) & 1) == 1 && !areas.containsKey(a + 1)) areas.put(a + 1, new Area(a + 1));
          }
          me.heartbeat = System.currentTimeMillis();
        }

        //scanning areas
        Logger.log(Logger.Mode.VERBOSE, "ioMonitor - scanning areas", serverName);
        for(int a : areas.keySet()){
          req_db_area[6] = req_db_area[7] = (byte)a;
          resp = write(req_db_area);
          if(resp.type != Response.Type.DATA || resp.data.get(3) != 0x31) throw new Exception("response error: area " + a);
          me.heartbeat = System.currentTimeMillis();
        }

        //scanning RASs
        Logger.log(Logger.Mode.VERBOSE, "ioMonitor - scanning RASs", serverName);
        for(int i = 1; i <= max_ras_num; ++i){
          req_db_ras[6] = req_db_ras[7] = (byte)i;
          resp = write(req_db_ras);
          if(resp.type == Response.Type.DATA){
            if(!(resp.data.get(3) == 0x32)) throw new Exception("response error: RAS " + i);
            ras.put(i, new Ras(i));
          }
          me.heartbeat = System.currentTimeMillis();
        }

        //scanning DGPs
        Logger.log(Logger.Mode.VERBOSE, "ioMonitor - scanning DGPs", serverName);
        for(int i = 1; i <= max_dgp_num; ++i){
          req_db_dgp[6] = req_db_dgp[7] = (byte)i;
          resp = write(req_db_dgp);
          if(resp.type == Response.Type.DATA){
            if(!(resp.data.get(3) == 0x33)) throw new Exception("response error: DGP " + i);
            dgps.put(i, new Dgp(i));
          }
          me.heartbeat = System.currentTimeMillis();
        }

        loadIniFile();
      }else throw new Exception("Version num. response error");
    }else throw new Exception("Node type response error");
  }

  private void loadIniFile(){
    Logger.log(Logger.Mode.EVENT, "ioMonitor - loading '" + ATS_INI_FILE + "'", serverName);
    int lineNo = 1;
    BufferedReader br = null;
    try{
      File f = new File(ATS_INI_FILE);
      try{ br = new BufferedReader(new FileReader(f)); }
      catch(FileNotFoundException e){
        Logger.log(Logger.Mode.EVENT, "ioMonitor - file '" + ATS_INI_FILE + "' not found", serverName);
        br = null;
        return;
      }

      String line;
      while((line = br.readLine()) != null){
        try{
          line = line.trim();
          if(line.startsWith(serverName + ".zone.")){ //serverName + ".zone.xxx = name"
            String id_name[] = line.split("=");
            int idx = Integer.parseInt(id_name[0].trim().replace(serverName + ".zone.", ""));
            String name = id_name[1].trim();
            Zone z = zones.get(idx);
            if(z != null) z.setName(name);
          }
          else if(line.startsWith(serverName + ".area.")){ //serverName + ".area.xxx = name"
            String id_name[] = line.split("=");
            int idx = Integer.parseInt(id_name[0].trim().replace(serverName + ".area.", ""));
            String name = id_name[1].trim();
            Area a = areas.get(idx);
            if(a != null) a.setName(name);
          }
        }
        catch(Exception e){
          Logger.log(Logger.Mode.ERROR, "ioMonitor - error in '" + ATS_INI_FILE + "', line " + lineNo + ": " + e.getMessage(), serverName);
        }
        ++lineNo;
      }
    }
    catch(Exception e){
      Logger.log(Logger.Mode.ERROR, "ioMonitor - error loading '" + ATS_INI_FILE + "'", serverName);
    }
    finally{ try{ br.close(); }catch(Exception e2){} }
  }

  private void loadLogs(){
    try{
      StringBuilder sb = new StringBuilder();
      logs = new Vector<String>(logSize);
      String persistentlog = SystemState.varGet("__raldabex__ats." + serverName + ".log!");

      if(persistentlog != null){
        for(int i = 0; i < persistentlog.length(); ++i){
          char c = persistentlog.charAt(i);

          if(c != ';') sb.append(c);
          else if(i + 1 < persistentlog.length() && persistentlog.charAt(i + 1) == ';'){
            sb.append(c);
            ++i;
          }
          else{
            logs.add(sb.toString());

            if(logs.size() >= logSize) break;
            sb = new StringBuilder();
          }
        }

        if(logs.size() < logSize && sb.length() > 0) logs.add(sb.toString());
      }
    }
    catch(Exception e2){
      Logger.log(Logger.Mode.ERROR, "Error loading saved logs", serverName);
    }
  }

  private void saveLogs(){
    try{
      StringBuilder persistentlog = new StringBuilder();

      for(int i = 0; i < logs.size(); ++i){
        String line = logs.get(i).replace(";", ";;");
        if(line.length() > 0){
          if(persistentlog.length() > 0) persistentlog.append(';');
          persistentlog.append(line);
        }
      }

      SystemState.varSet("__raldabex__ats." + serverName + ".log!", persistentlog.toString());
    }
    catch(Exception e){
      Logger.log(Logger.Mode.ERROR, "Error saving logs", serverName);
    }
  }

  private Response write(byte[] data) throws CommException, CommandFailedException, ClosedConnectionException, CommandNotSupportedException {
    //set K
    if(setK) data[1] |= 0x10;
    else data[1] &= 0xEF;
    addCRC(data);
    data = stuff(data);

    return write(data, 0);
  }

  private Response write(byte[] data, int attempt) throws CommException, CommandFailedException, ClosedConnectionException, CommandNotSupportedException {
    if(attempt > 2) throw new CommException("max attempts exceeded");

    util.readComm(commPort, 0); //comm clear
    if(util.writeCommBytes(commPort, data) != data.length) throw new CommException("write comm error");

    Vector<Byte> resp = new Vector<Byte>();
    byte[] b = util.readCommBytes(commPort, 1);
    if(b == null || b.length != 1 || b[0] != (byte)0x5E) throw new CommException("read comm error 1");

    resp.add(b[0]);
    b = util.readCommBytes(commPort, 2);
    if(b == null || b.length != 2) throw new CommException("read comm error 2");

    resp.add(b[0]);
    resp.add(b[1]);
    int ctrl = b[0] & 0xF;
    if(ctrl == 0x0){
      b = util.readCommBytes(commPort, 2);
      if(b == null || b.length != 2) throw new CommException("read comm error 3");

      resp.add(b[0]);
      resp.add(b[1]);
      int len = b[1] & 0xFF;
      boolean checkSYNC = false;
      for(int i = 0; i < len + 2; ){
        b = util.readCommBytes(commPort, 1);
        if(b == null || b.length != 1) throw new CommException("read comm error 4");

        if(checkSYNC){
          if(b[0] == (byte)0xFF){
            checkSYNC = false;
            continue;
          }else throw new CommException("SYNC error");
        }
        resp.add(b[0]);
        ++i;
        if(b[0] == (byte)0x5E) checkSYNC = true;
      }
      if(!checkCRC(resp)) throw new CommException("CRC error");
      return new Response(Response.Type.DATA, resp);
    }else if(ctrl == 0x1){
      util.readComm(commPort, 2);
      setK = false;
      return new Response(Response.Type.ACK, null);
    }else if(ctrl == 0x2){
      util.readComm(commPort, 2); //com clear
      try{ Thread.sleep(BUFFER_FULL_RESEND_DELAY); }
      catch(InterruptedException e){}
      return write(data, attempt + 1);
    }else if(ctrl == 0x3){
      util.readComm(commPort, 2); //com clear
      throw new CommandFailedException("command failed");
    }else if(ctrl == 0x5){
      util.readComm(commPort, 2); //com clear
      setK = false;
      return new Response(Response.Type.NODATA, null);
    }else if(ctrl == 0x6){
      util.readComm(commPort, 2); //com clear
      throw new ClosedConnectionException("offline");
    }else if(ctrl == 0x7){
      util.readComm(commPort, 2); //com clear
      throw new CommandNotSupportedException("command not supported");
    }else if(ctrl == 0x8){
      util.readComm(commPort, 2); //com clear
      return write(data, attempt + 1);
    }else if(ctrl == 0x9){
      util.readComm(commPort, 2); //com clear
      throw new ClosedConnectionException("logged off");
    }else throw new CommException("unknown pppp value");
  }

  private byte[] stuff(byte[] data){
    Vector<Byte> v = new Vector<Byte>();
    v.add(data[0]);
    for(int i = 1; i < data.length; ++i){
      v.add(data[i]);
      if(data[i] == (byte)0x5E) v.add((byte)0xFF);
    }

    byte[] ret = new byte[v.size()];
    for(int i = 0; i < ret.length; ++i){ ret[i] = v.get(i); }
    return ret;
  }

  private void addCRC(byte[] data){
    int crc = 0xFFFF;
    for(int i = 1; i < data.length - 2; ++i){
      crc ^= ((int)data[i] & 0xFF);
      for(int x = 0; x < 8; ++x){
        if((crc & 0x1) > 0){
          crc >>= 1;
          crc ^= 0xA001;
        }
        else crc >>= 1;
      }
    }
    data[data.length - 2] = (byte)crc;
    data[data.length - 1] = (byte)(crc >>> 8);
  }

  private boolean checkCRC(Vector<Byte> resp){
    int crc = 0xFFFF;
    for(int i = 1; i < resp.size() - 2; ++i){
      crc ^= ((int)resp.get(i) & 0xFF);
      for(int x = 0; x < 8; ++x){
        if((crc & 0x1) > 0){
          crc >>= 1;
          crc ^= 0xA001;
        }
        else crc >>= 1;
      }
    }

    if(resp.get(resp.size() - 2) == (byte)crc && resp.get(resp.size() - 1) == (byte)(crc >>> 8)) return true;
    else return false;
  }

  public String keypad(String session, String userId, String id){
    if(!guiSupport) return ""; //gui disabled
    Logger.log(Logger.Mode.VERBOSE, "keypad - processing command: " + id, serverName);

    try{
      int val_idx = id.lastIndexOf('.');
      String name = id.substring(0, val_idx);
      String value = id.substring(val_idx + 1);

      if(name.equals("zones.list")){ //virtual panel - zone list
        Zone zone = zones.get(Integer.parseInt(value));

        if(zone != null){
          userBase.uiSet(session, serverName + ".zone.sel.cont", "visible", "true");
          userBase.uiSet(session, serverName + ".zone.sel.id", "value", Integer.toString(zone.idx));
          userBase.uiSet(session, serverName + ".zone.sel.name", "value", zone.getListName());
        }
        return "";
      }else if(name.equals("zone.sel")){ //virtual panel - zone selection
        if(value.equals("close")){
          userBase.uiSet(session, serverName + ".zone.sel.id", "value", "");
          userBase.uiSet(session, serverName + ".zone.sel.cont", "visible", "false");
          userBase.uiSet(session, serverName + ".zone.sel.name", "value", "--");
          return "";
        }else if(value.equals("bypass")){
          String zoneId = userBase.uiGet(session, serverName + ".zone.sel.id", "value");

          if(zoneId != null && !zoneId.equals("")) SystemState.ioSet(serverName + ".z" + zoneId + ".isolated", "1");
          return "";
        }else if(value.equals("unbypass")){
          String zoneId = userBase.uiGet(session, serverName + ".zone.sel.id", "value");

          if(zoneId != null && !zoneId.equals("")){
            SystemState.ioSet(serverName + ".z" + zoneId + ".isolated", "0");
            return "";
          }
        }

        return "";
      }else if(name.equals("areas.list")){ //virtual panel - area list
        Area area = areas.get(Integer.parseInt(value));

        if(area != null){
          userBase.uiSet(session, serverName + ".area.sel.cont", "visible", "true");
          userBase.uiSet(session, serverName + ".area.sel.id", "value", Integer.toString(area.idx));
          userBase.uiSet(session, serverName + ".area.sel.name", "value", area.getListName());
          userBase.uiSet(session, serverName + ".area.sel.open.label",     "visible", area.open == 1 ? "true" : "false");
          userBase.uiSet(session, serverName + ".area.sel.alarm.label",    "visible", area.alarm == 1 || area.local_alarm == 1 ? "true" : "false");
          userBase.uiSet(session, serverName + ".area.sel.isolated.label", "visible", area.isolated == 1 ? "true" : "false");
          userBase.uiSet(session, serverName + ".area.sel.warning.label",  "visible", area.warning == 1 ? "true" : "false");
          userBase.uiSet(session, serverName + ".area.sel.armed.label",    "visible", area.armed == 1 ? "true" : "false");

          Vector<String> sessions = areaSessions.get(area.idx);
          if(sessions == null) sessions = new Vector<String>();
          sessions.add(session);
          areaSessions.put(area.idx, sessions);
        }

        return "";
      }else if(name.equals("area.sel")){ //virtual panel - area selection
        if(value.equals("close")){
          String currId = userBase.uiGet(session, serverName + ".area.sel.id", "value");
          userBase.uiSet(session, serverName + ".area.sel.id", "value", "");
          userBase.uiSet(session, serverName + ".area.sel.cont", "visible", "false");
          userBase.uiSet(session, serverName + ".area.sel.name", "value", "--");

          if(currId != null && !currId.equals("")){
            int idx = Integer.parseInt(currId);
            Vector<String> sessions = areaSessions.get(idx);

            if(sessions != null){
              sessions.remove(session);
              if(sessions.isEmpty()) areaSessions.remove(idx);
            }
          }
        }else if(value.equals("unlock")){
          String areaId = userBase.uiGet(session, serverName + ".area.sel.id", "value");
          if(areaId != null && !areaId.equals("")) SystemState.ioSet(serverName + ".a" + areaId + ".armed", "0");
        }else if(value.equals("lock")){
          String areaId = userBase.uiGet(session, serverName + ".area.sel.id", "value");
          if(areaId != null && !areaId.equals("")) SystemState.ioSet(serverName + ".a" + areaId + ".armed", "1");
        }else if(value.equals("force")){
          String areaId = userBase.uiGet(session, serverName + ".area.sel.id", "value");
          if(areaId != null && !areaId.equals("")) SystemState.ioSet(serverName + ".a" + areaId + ".armed", "force");
        }

        return "";
      }else{
        SystemState.ioSet(serverName + "." + name, value);
        return "";
      }
    }
    catch(Exception e){
      Logger.log(Logger.Mode.ERROR, "keypad - error processing command '" + id + "': " + e.getLocalizedMessage(), serverName);
      return null;
    }
  }

  private void polling(ioMonitor me, boolean checkCmdQueue) throws ClosedConnectionException, CommandNotSupportedException {
    String cmd;
    boolean ok = true;
    boolean rep = false;
    Response resp;

    try{
      for(int a : areas.keySet()){ //poll areas
        req_area_status[5] = req_area_status[6] = (byte)a;
        resp = write(req_area_status);
        if(resp.type == Response.Type.DATA && resp.data.get(3) == 0x61)
          areas.get((int)resp.data.get(5) & 0xFF).setStatus(resp.data.get(6));
        else ok = false;

        if(checkCmdQueue){ //execute pending action
          if((cmd = ioqtx.poll()) != null){
            processCommand(cmd);
            rep = true;
          }
        }
        if(ok) me.heartbeat = System.currentTimeMillis();
      }

      for(int z : zones.keySet()){ //poll zones
        req_zone_status[5] = req_zone_status[7] = (byte)z;
        req_zone_status[6] = req_zone_status[8] = (byte)(z >>> 8);
        resp = write(req_zone_status);
        if(resp.type == Response.Type.DATA && resp.data.get(3) == 0xA){
          int idx = (resp.data.get(5) & 0xFF) + ((resp.data.get(6) & 0xFF) << 8);
          zones.get(idx).setStatus(resp.data.get(7));
        }else ok = false;

        if(checkCmdQueue){ //execute pending action
          if((cmd = ioqtx.poll()) != null){
            processCommand(cmd);
            rep = true;
          }
        }
        if(ok) me.heartbeat = System.currentTimeMillis();
      }

      for(int o : outputs.keySet()){ //poll outputs
        req_output_status[5] = req_output_status[7] = (byte)o;
        req_output_status[6] = req_output_status[8] = (byte)(o >>> 8);
        resp = write(req_output_status);
        if(resp.type == Response.Type.DATA && resp.data.get(3) == 0x67){
          int idx = (resp.data.get(5) & 0xFF) + ((resp.data.get(6) & 0xFF) << 8);
          outputs.get(idx).setStatus(resp.data.get(7));
        }else ok = false;

        if(checkCmdQueue){ //execute pending action
          if((cmd = ioqtx.poll()) != null){
            processCommand(cmd);
            rep = true;
          }
        }
        if(ok) me.heartbeat = System.currentTimeMillis();
      }

      for(int r : ras.keySet()){ //poll RAS
        req_ras_status[5] = req_ras_status[6] = (byte)r;
        resp = write(req_ras_status);
        if(resp.type == Response.Type.DATA && resp.data.get(3) == 0x63)
          ras.get((int)resp.data.get(5) & 0xFF).setStatus(resp.data.get(6));
        else ok = false;

        if(checkCmdQueue){ //execute pending action
          if((cmd = ioqtx.poll()) != null){
            processCommand(cmd);
            rep = true;
          }
        }
        if(ok) me.heartbeat = System.currentTimeMillis();
      }

      for(int d : dgps.keySet()){ //poll DGP
        req_dgp_status[5] = req_dgp_status[6] = (byte)d;
        resp = write(req_dgp_status);
        if(resp.type == Response.Type.DATA && resp.data.get(3) == 0x65)
          dgps.get((int)resp.data.get(5) & 0xFF).setStatus(resp.data.get(6), resp.data.get(7));
        else ok = false;

        if(checkCmdQueue){ //execute pending action
          if((cmd = ioqtx.poll()) != null){
            processCommand(cmd);
            rep = true;
          }
        }
        if(ok) me.heartbeat = System.currentTimeMillis();
      }

      //poll events
      while((resp = write(poll_all_buffers)).type == Response.Type.DATA){
        if(resp.data.get(3) == 0xF){
          setK = true;
          processEvent(resp.data);
        }
        else ok = false;

        if(ok) me.heartbeat = System.currentTimeMillis();
      }
    }
    catch(CommandFailedException e){
      Logger.log(Logger.Mode.VERBOSE, "polling error - " + e.getMessage(), serverName);
    }
    catch(CommException e){
      Logger.log(Logger.Mode.VERBOSE, "polling error - " + e.getMessage(), serverName);
    }

    if(rep) polling(me, checkCmdQueue);
  }

  private void processEvent(Vector<Byte> data){
    int time = (data.get(5) & 0xFF) | ((data.get(6) & 0xFF) << 8) | ((data.get(7) & 0xFF) << 16) | ((data.get(8) & 0xFF) << 24);
    int day  = time & 0x1F;
    int month  = (time >>> 5) & 0xF;
    int year = ((time >>> 9) & 0x3F) + 1990;
    int sec  = (time >>> 15) & 0x3F;
    int min  = (time >>> 21) & 0x3F;
    int hr   = (time >>> 27) & 0x1F;

    int type  = data.get(9) & 0xFF;
    int data1 = data.get(10) & 0xFF;
    int data2 = data.get(11) & 0xFF;
    int data3 = data.get(12) & 0xFF;
    int data4 = data.get(13) & 0xFF;
    int data5 = data.get(14) & 0xFF;
    String event = null;

    String[] texts;
    if(type == 0xFE) texts = EVENTS_FE.get(data1);
    else if(type == 0xFF) texts = EVENTS_FF.get(data1);
    else texts = EVENTS.get(type);
    if(texts != null) event = texts[language];

    if(event == null)
      event = EVENT_TYPE[language] + ": " + Integer.toHexString(type).toUpperCase() + " [" + data1 + ", " + data2 + ", " + data3 + ", " + data4 + ", " + data5 + "]";
    else{
      if(event.contains("%Z%")){
        if(event.contains("%12%%Z%")){ //zone (12)
          int idx = (data1) | (data2 << 8);
          event = event.replace("%12%", "" + idx);

          Zone z = zones.get(idx);
          if(z != null && z.name != null) event = event.replace("%Z%", " (" + z.name + ")");
          else event = event.replace("%Z%", "");
        }else if(event.contains("%23%%Z%")){ //zone (23)
          int idx = (data2) | (data3 << 8);
          event = event.replace("%23%", "" + idx);

          Zone z = zones.get(idx);
          if(z != null && z.name != null) event = event.replace("%Z%", " (" + z.name + ")");
          else event = event.replace("%Z%", "");
        }
      }
      if(event.contains("%A%")){
        if(event.contains("%2%%A%")){ //area (2)
          event = event.replace("%2%", "" + data2);

          Area a = areas.get(data2);
          if(a != null && a.name != null) event = event.replace("%A%", " (" + a.name + ")");
          else event = event.replace("%A%", "");
        }else if(event.contains("%3%%A%")){ //area (3)
          event = event.replace("%3%", "" + data3);

          Area a = areas.get(data3);
          if(a != null && a.name != null) event = event.replace("%A%", " (" + a.name + ")");
          else event = event.replace("%A%", "");
        }
      }

      event = event.
          replace("%1%", "" + data1).
          replace("%2%", "" + data2).
          replace("%3%", "" + data3).
          replace("%4%", "" + data4).
          replace("%5%", "" + data5).
          replace("%12%", "" + (data1 | (data2 << 8))).
          replace("%23%", "" + (data2 | (data3 << 8))).
          replace("%45%", "" + (data4 | (data5 << 8)));
      }

      String log = year + "/" + month + "/" + day + " " + hr + ":" + min + ":" + sec + " " + event;
      uiSet("log", event);
      Logger.log(Logger.Mode.SECURITY, log, serverName);
  }

  private void processCommand(String cmd){
    Logger.log(Logger.Mode.VERBOSE, "commandExecutor - processing command: " + cmd, serverName);
    cmd = cmd.toLowerCase();
    int idx = 0; //target number
    try{
      String[] ev_val = cmd.split("=");
      String ev  = ev_val[0];
      String val = ev_val[1];
      Cmd type;
      String function;
      String value;

      int dot = ev.indexOf('.');
      if(dot == -1){
        type = Cmd.PANEL;
        function = ev;
        value = val;
      }else{
        String prefix = ev.substring(0, dot);
        String func = ev.substring(dot + 1);

        if(prefix.startsWith("a")){
          type = Cmd.AREA;
          idx = Integer.parseInt(prefix.substring(1));
          function = func;
          value = val;
        }else if(prefix.startsWith("z")){
          type = Cmd.ZONE;
          idx = Integer.parseInt(prefix.substring(1));
          function = func;
          value = val;
        }else if(prefix.startsWith("o")){
          type = Cmd.OUTPUT;
          idx = Integer.parseInt(prefix.substring(1));
          function = func;
          value = val;
        }else throw new Exception("unknown command");
      }

      commandExecutor(type, idx, function, value);
      Logger.log(Logger.Mode.VERBOSE, "commandExecutor - command '" + cmd + "' executed ", serverName);
    }catch(Exception e){
      Logger.log(Logger.Mode.ERROR, "commandExecutor - error processing command '" + cmd + "': " + e.getLocalizedMessage(), serverName);
    }
  }

  private void commandExecutor(Cmd type, int idx, String function, String value) throws Exception {
    Response resp;

    if(type == Cmd.PANEL){ //panel
      if(function.equals("armed")){ //ioset=<serverName>.armed=1/0
        for(int a : areas.keySet()) commandExecutor(Cmd.AREA, a, function, value); //inefficient to be optimized

        return;
      }else if(function.equals("alarm")){ //ioset=<serverName>.alarm=reset
        if(value.equals("reset")) resp = write(cmd_reset_system);
        else throw new Exception("unknown value");
      }else if(function.equals("clock")){ //ioset=<serverName>.clock=read
        if(value.equals("read")){
          resp = write(req_db_time);
          if(resp.type == Response.Type.DATA && resp.data.get(3) == 0x18 && resp.data.get(4) == 0x4){
            int val = (resp.data.get(5) & 0xFF) | ((resp.data.get(6) & 0xFF) << 8) | ((resp.data.get(7) & 0xFF) << 16) | ((resp.data.get(8) & 0xFF) << 24);
            int day  = val & 0x1F;
            int month  = (val >>> 5) & 0xF;
            int year = ((val >>> 9) & 0x3F) + 1990;
            int sec  = (val >>> 15) & 0x3F;
            int min  = (val >>> 21) & 0x3F;
            int hour   = (val >>> 27) & 0x1F;
            String clock = year + "-" + (month < 10 ? "0" + month : month) + "-" + (day < 10 ? "0" + day : day) + " " +  (hour < 10 ? "0" + hour : hour) + ":" + (min < 10 ? "0" + min : min) + ":" + (sec < 10 ? "0" + sec : sec);

            ioWrite(genEvents, "clock", clock);
            return;
          }
        }else throw new Exception("unknown value");
      }else throw new Exception("unknown function");
    }else if(type == Cmd.AREA){ //area
      if(function.equals("armed")){ //ioset=<serverName>.a<n>.armed=1/0/force
        if(value.equals("0")){
          cmd_disarm_area[6] = (byte)idx;
          resp = write(cmd_disarm_area);
        }else if(value.equals("1")){
          cmd_arm_area[6] = (byte)idx;
          resp = write(cmd_arm_area);
        }else if(value.equals("force")){
          cmd_forced_arm_area[6] = (byte)idx;
          resp = write(cmd_forced_arm_area);
        }else throw new Exception("unknown value");
      }else throw new Exception("unknown function");
    }else if(type == Cmd.ZONE){ //zone
      if(function.equals("isolated")){
        if(value.equals("0")){
          cmd_deisolate_zone[6] = (byte)idx;
          cmd_deisolate_zone[7] = (byte)(idx >>> 8);
          resp = write(cmd_deisolate_zone);
        } else if(value.equals("1")){
          cmd_isolate_zone[6] = (byte)idx;
          cmd_isolate_zone[7] = (byte)(idx >>> 8);
          resp = write(cmd_isolate_zone);
        }else throw new Exception("unknown value");
      }else if(function.equals("alarm")){ //ioset=<serverName>.z<n>.alarm=reset
        if(value.equals("reset")){
          cmd_reset_zone[6] = (byte)idx;
          cmd_reset_zone[7] = (byte)(idx >>> 8);
          resp = write(cmd_reset_zone);
        } else throw new Exception("unknown value");
      }else throw new Exception("unknown function");
    }else if(type == Cmd.OUTPUT){ //output
      if(function.equals("active")){ //ioset=<serverName>.o<n>.active=1/0
        if(value.equals("0")){
          cmd_deactivate_output[6] = (byte)idx;
          resp = write(cmd_deactivate_output);
        }else if(value.equals("1")){
          cmd_activate_output[6] = (byte)idx;
          resp = write(cmd_activate_output);
        }else throw new Exception("unknown value");
      }else throw new Exception("unknown function");
    }else throw new Exception("unknown command type");

    if(resp.type != Response.Type.ACK) throw new Exception("response error");
  }

  private void setSysArmed(int val){
    if(sys_armed != val){
      if(val != 1){
        for(Area a : areas.values()) if(a.armed != 0) return;
        sys_armed = 0;
        ioWrite(genEvents, "armed", "0");
      }else{
        sys_armed = 1;
        ioWrite(genEvents, "armed", "1");
      }
    }
  }

  private void setSysAlarm(int val){
    if(sys_alarm != val){
      if(val != 1){
        for(Area a : areas.values()) if(a.alarm != 0) return;
        sys_alarm = 0;
        ioWrite(genEvents, "alarm", "0");
      }else{
        sys_alarm = 1;
        ioWrite(genEvents, "alarm", "1");
      }
    }
  }

  private void ioWrite(boolean event, String name, String value){
    if(event) SystemState.ioWrite(serverName + "." + name, value);
    else SystemState.ioWriteNoEvents(serverName + "." + name, value);

    uiSet(name, value);
  }

  private void uiSet(String name, String value){
    if(!guiSupport) return;

    if(name.equals("log")){
      logTime = System.currentTimeMillis();
      value = value.toUpperCase();
      String logEntry = "<div style=\"padding:3px\">" + dateFormat.format(logTime).toUpperCase() + "<br />" + value + "</div>";

      while(!logs.isEmpty() && logs.size() >= logSize) logs.remove(logs.size() - 1);
      if(logSize > 0) logs.add(0, logEntry);

      StringBuilder text = new StringBuilder();
      for(int i = 0; i < logs.size(); ++i) text.append(logs.get(i));
      userBase.uiSet(serverName + ".log", "value", text.toString());
      userBase.uiSet(serverName + ".log0", "value", value);

      for(int i = 0; i < logs.size() && i < 20; ++i)
        userBase.uiSet(serverName + ".log" + (i + 1), "value", logs.get(i));

      saveLogs();
    }else if(name.equals("connection")){
      if(value.equals("online")) userBase.uiSet(serverName + "." + name + ".label", "visible", "false");
      else userBase.uiSet(serverName + "." + name + ".label", "visible", "true");
    }else if(name.endsWith(".name"))
      userBase.uiSet(serverName + "." + name, "value", value);
    else if(name.equals("armed.areas.display"))
      userBase.uiSet(serverName + "." + name,  "value", value);
    else if(value.equals("1")){
      user.uiSet(serverName + "." + name + ".label.1", "visible", "true");
      user.uiSet(serverName + "." + name + ".label.0", "visible", "false");
    }else if(value.equals("0")){
      user.uiSet(serverName + "." + name + ".label.1", "visible", "false");
      user.uiSet(serverName + "." + name + ".label.0", "visible", "true");
    }
  }

  private void uiUpdate(){
    if(!guiSupport) return;

    if(logTime != -1 && System.currentTimeMillis() > logTime + 5000){ //clear last log entry display after 5 seconds
      logTime = -1;
      userBase.uiSet(serverName + ".log0", "value", "");
    }
  }

  private void updateZonesList(){
    StringBuilder values = new StringBuilder();
    StringBuilder labels = new StringBuilder();
    ArrayList<Zone> set = new ArrayList<Zone>(zones.values());

    Collections.sort(set, new Comparator<Zone>(){
      @Override
      public int compare(Zone first, Zone second){
        return first.getListName().toLowerCase().compareTo(second.getListName().toLowerCase());
      }
    });

    for(Zone zone : set){
      values.append(",").append(zone.idx);
      labels.append(",").append(zone.getListLabel());
    }

    if(values.length() > 1){
      userBase.uiSet(serverName + ".zones.list", "values", values.substring(1));
      userBase.uiSet(serverName + ".zones.list", "labels", labels.substring(1));
    }
  }

  private void updateAreasList(){
    StringBuilder values = new StringBuilder();
    StringBuilder labels = new StringBuilder();
    ArrayList<Area> set = new ArrayList<Area>(areas.values());

    Collections.sort(set, new Comparator<Area>(){
      @Override
      public int compare(Area first, Area second){
        return first.getListName().toLowerCase().compareTo(second.getListName().toLowerCase());
      }
    });

    for(Area area : set){
      values.append(",").append(area.idx);
      labels.append(",").append(area.getListLabel());
    }

    if(values.length() > 1){
      userBase.uiSet(serverName + ".areas.list", "values", values.substring(1));
      userBase.uiSet(serverName + ".areas.list", "labels", labels.substring(1));
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // ATS components

  private class Zone {
    private final int idx;
    private final String prefix;

    private String name;
    private int state1 = -1;
    private int state2 = -1;

    public Zone(int idx){
      this.idx = idx;
      this.prefix = "z" + idx + ".";
    }

    public String getListName(){
      return name == null ? "Zone " + Integer.toString(idx + 1000).substring(1) : name;
    }

    public String getListLabel(){
      String row = "<table cellpadding=\"0\" cellspacing=\"0\" style=\"table-layout:fixed; width:100%\"><tr>";

      row += "<td><div style=\"max-width:100%; text-overflow:ellipsis; overflow:hidden; white-space:nowrap; padding-right:10px\">" + getListName() + "</div></td>";
      if(state1 == 7) row += "<td style=\"text-align:right; width:20px; padding-right:5px\"><img src=\"/$skin$/pic/ats/ats-block.png\" alt=\"\" width=\"20px\" height=\"20px\" style=\"vertical-align:-4px;\"></td>";
      else row += "<td style=\"text-align:right; width:20px; padding-right:5px\"></td>";

      row += "</tr></table>";
      return row;
    }

    public void setName(String name){
      this.name = name;
      ioWrite(genEvents, prefix + "name", name);
    }

    public void setStatus(byte status){
      String stateName;

      int val = status & 0x7;
      if(state1 != val){
        state1 = val;
        switch(val){
        case 1: stateName = "tamper"; break;
        case 2: stateName = "alarm";  break;
        case 3: stateName = "closed"; break;
        case 4: stateName = "night";  break;
        case 5: stateName = "local";  break;
        case 7: stateName = "isolated"; break;
        default:
          stateName = "unknown";
        }
        ioWrite(genEvents, prefix + "state1", stateName);
        if(guiSupport) updateZonesList();
      }

      val = (status >>> 5) & 0x7;
      if(state2 != val){
        state2 = val;
        switch(val){
        case 0: stateName = "short"; break;
        case 1: stateName = "open"; break;
        case 2: stateName = "active";  break;
        case 3: stateName = "closed"; break;
        case 4: stateName = "masked";  break;
        default:
          stateName = "unknown";
        }
        ioWrite(genEvents, prefix + "state2", stateName);
      }
    }
  }

  private class Area {
    private final int idx;
    private final String prefix;

    private String name;
    private int alarm = -1;
    private int open = -1;
    private int isolated = -1;
    private int exit = -1;
    private int entry = -1;
    private int local_alarm = -1;
    private int warning = -1;
    private int armed = -1;

    public Area(int idx){
      this.idx = idx;
      this.prefix = "a" + idx + ".";
    }

    public String getListLabel(){
      StringBuilder imgs = new StringBuilder();

      if(open == 1) imgs.append("<img src=\"/$skin$/pic/ats/ats-dooropen.png\" alt=\"\" width=\"20px\" height=\"20px\" style=\"vertical-align:-4px;\">");
      if(alarm == 1 || local_alarm == 1) imgs.append("<img src=\"/$skin$/pic/ats/ats-alarm.png\" alt=\"\" width=\"20px\" height=\"20px\" style=\"vertical-align:-4px;\">");
      if(isolated == 1) imgs.append("<img src=\"/$skin$/pic/ats/ats-block.png\" alt=\"\" width=\"20px\" height=\"20px\" style=\"vertical-align:-4px;\">");
      if(warning == 1) imgs.append("<img src=\"/$skin$/pic/ats/ats-alert.png\" alt=\"\" width=\"20px\" height=\"20px\" style=\"vertical-align:-4px;\">");
      if(armed == 1) imgs.append("<img src=\"/$skin$/pic/ats/ats-lock.png\" alt=\"\" width=\"20px\" height=\"20px\" style=\"vertical-align:-4px;\">");

      String row = "<table cellpadding=\"0\" cellspacing=\"0\" style=\"table-layout:fixed; width:100%\"><tr>";
      row += "<td><div style=\"max-width:100%; text-overflow:ellipsis; overflow:hidden; white-space:nowrap; padding-right:10px\">" + getListName() + "</div></td>";
      row += "<td style=\"text-align:right; width:100px; padding-right:5px\">" + imgs.toString() + "</td>";
      row += "</tr></table>";
      return row;
    }

    public String getListName(){
      return name == null ? "Area " + Integer.toString(idx + 1000).substring(1) : name;
    }

    public void setName(String name){
      this.name = name;
      ioWrite(genEvents, prefix + "name", name);
    }

    public void setStatus(byte status){
      int val = status & 0x1;
      if(alarm != val){
        alarm = val;
        ioWrite(genEvents, prefix + "alarm", "" + val);
        setSysAlarm(val);
        if(guiSupport){
          Vector<String> sessions = areaSessions.get(idx);
          if(sessions != null)
            for(String session : sessions)
              userBase.uiSet(session, serverName + ".area.sel.alarm.label", "visible", val == 1 ? "true" : "false");
          updateAreasList();
        }
      }

      val = (status >>> 1) & 0x1;
      if(open != val){
        open = val;
        ioWrite(genEvents, prefix + "open", "" + val);
        if(guiSupport){
          Vector<String> sessions = areaSessions.get(idx);
          if(sessions != null)
            for(String session : sessions)
              userBase.uiSet(session, serverName + ".area.sel.open.label", "visible", val == 1 ? "true" : "false");
          updateAreasList();
        }
      }

      val = (status >>> 2) & 0x1;
      if(isolated != val){
        isolated = val;
        ioWrite(genEvents, prefix + "isolated", "" + val);
        if(guiSupport){
          Vector<String> sessions = areaSessions.get(idx);
          if(sessions != null)
            for(String session : sessions)
              userBase.uiSet(session, serverName + ".area.sel.isolated.label", "visible", val == 1 ? "true" : "false");
          updateAreasList();
        }
      }

      val = (status >>> 3) & 0x1;
      if(exit != val){
        exit = val;
        ioWrite(genEvents, prefix + "exit", "" + val);
      }

      val = (status >>> 4) & 0x1;
      if(entry != val){
        entry = val;
        ioWrite(genEvents, prefix + "entry", "" + val);
      }

      val = (status >>> 5) & 0x1;
      if(local_alarm != val){
        local_alarm = val;
        ioWrite(genEvents, prefix + "alarm.local", "" + val);
        if(guiSupport){
          Vector<String> sessions = areaSessions.get(idx);
          if(sessions != null)
            for(String session : sessions)
              userBase.uiSet(session, serverName + ".area.sel.alarm.label", "visible", val == 1 ? "true" : "false");
          updateAreasList();
        }
      }

      val = (status >>> 6) & 0x1;
      if(warning != val){
        warning = val;
        ioWrite(genEvents, prefix + "warning", "" + val);
        if(guiSupport){
          Vector<String> sessions = areaSessions.get(idx);
          if(sessions != null)
            for(String session : sessions)
              userBase.uiSet(session, serverName + ".area.sel.warning.label", "visible", val == 1 ? "true" : "false");
          updateAreasList();
        }
      }

      val = (status >>> 7) & 0x1;
      if(armed != val){
        armed = val;
        ioWrite(genEvents, prefix + "armed", "" + val);
        setSysArmed(val);
        if(guiSupport){
          Vector<String> sessions = areaSessions.get(idx);
          if(sessions != null)
            for(String session : sessions)
              userBase.uiSet(session, serverName + ".area.sel.armed.label", "visible", val == 1 ? "true" : "false");
          updateAreasList();
        }
      }
    }
  }

  private class Output {
    private final String prefix;
    private int active = -1;
    private int inverted = -1;

    public Output(int idx){
      this.prefix = "o" + idx + ".";
    }

    public void setStatus(byte status){
      int val = status & 0x1;
      if(active != val){
        active = val;
        ioWrite(genEvents, prefix + "active", "" + val);
      }

      val = (status >>> 1) & 0x1;
      if(inverted != val){
        inverted = val;
        ioWrite(genEvents, prefix + "inverted", "" + val);
      }
    }
  }

  private class Ras {
    private final String prefix;
    private int offline = -1;
    private int tamper = -1;
    private int isolated = -1;
    private int inhibited = -1;

    public Ras(int idx){
      this.prefix = "ras" + idx + ".";
    }

    public void setStatus(byte status){
      int val = (status >>> 1) & 0x1;
      if(offline != val){
        offline = val;
        ioWrite(genEvents, prefix + "offline", "" + val);
      }

      val = (status >>> 2) & 0x1;
      if(tamper != val){
        tamper = val;
        ioWrite(genEvents, prefix + "tamper", "" + val);
      }

      val = (status >>> 3) & 0x1;
      if(isolated != val){
        isolated = val;
        ioWrite(genEvents, prefix + "isolated", "" + val);
      }

      val = (status >>> 4) & 0x1;
      if(inhibited != val){
        inhibited = val;
        ioWrite(genEvents, prefix + "inhibited", "" + val);
      }
    }
  }

  private class Dgp {
    private final String prefix;
    private int offline = -1;
    private int tamper = -1;
    private int isolated = -1;
    private int inhibited = -1;
    private int battery_missing = -1;
    private int battery_test = -1;
    private int battery_low = -1;
    private int mains_fail = -1;
    private int battery_test_fail = -1;
    private int fuse_fail = -1;
    private int siren_fail = -1;

    public Dgp(int idx){
      this.prefix = "dgp" + idx + ".";
    }

    public void setStatus(byte status1, byte status2){
      int val = (status1 >>> 1) & 0x1;
      if(offline != val){
        offline = val;
        ioWrite(genEvents, prefix + "offline", "" + val);
      }

      val = (status1 >>> 2) & 0x1;
      if(isolated != val){
        isolated = val;
        ioWrite(genEvents, prefix + "isolated", "" + val);
      }

      val = (status1 >>> 3) & 0x1;
      if(inhibited != val){
        inhibited = val;
        ioWrite(genEvents, prefix + "inhibited", "" + val);
      }

      val = status2 & 0x1;
      if(battery_missing != val){
        battery_missing = val;
        ioWrite(genEvents, prefix + "battery.missing", "" + val);
      }

      val = (status2 >>> 1) & 0x1;
      if(battery_test != val){
        battery_test = val;
        ioWrite(genEvents, prefix + "battery.test", "" + val);
      }

      val = (status2 >>> 2) & 0x1;
      if(battery_low != val){
        battery_low = val;
        ioWrite(genEvents, prefix + "battery.low", "" + val);
      }

      val = (status2 >>> 3) & 0x1;
      if(mains_fail != val){
        mains_fail = val;
        ioWrite(genEvents, prefix + "mains.fail", "" + val);
      }

      val = (status2 >>> 4) & 0x1;
      if(battery_test_fail != val){
        battery_test_fail = val;
        ioWrite(genEvents, prefix + "battery.test.fail", "" + val);
      }

      val = (status2 >>> 5) & 0x1;
      if(fuse_fail != val){
        fuse_fail = val;
        ioWrite(genEvents, prefix + "fuse.fail", "" + val);
      }

      val = (status2 >>> 6) & 0x1;
      if(siren_fail != val){
        siren_fail = val;
        ioWrite(genEvents, prefix + "siren.fail", "" + val);
      }

      val = (status2 >>> 7) & 0x1;
      if(tamper != val){
        tamper = val;
        ioWrite(genEvents, prefix + "tamper", "" + val);
      }
    }
  }
}
