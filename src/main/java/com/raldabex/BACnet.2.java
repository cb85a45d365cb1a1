package com.raldabex;
import java.util.Enumeration;
import java.util.Hashtable;

@SuppressWarnings({"unused"})
public class BACnet {

	private static boolean tablesInitialized = false;
	private static Hashtable<Integer, String> BACnetObjectType = new Hashtable<Integer, String>();
	private static Hashtable<String, Integer> BACnetObjectTypeIndex = new Hashtable<String, Integer>();
	private static Hashtable<Integer, String> BACnetPropertyIdentifier = new Hashtable<Integer, String>();
	private static Hashtable<String, Integer> BACnetPropertyIdentifierIndex = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> BACnetWritePropertyType = new Hashtable<String, Integer>();
	private static Hashtable<Integer, int[]> BACnetObjectTypeProperties = new Hashtable<Integer, int[]>();


	BACnet() {
		if (tablesInitialized)
			return;

		// application tag used when writing each property
		BACnetWritePropertyType.put("accumulator.devicetype", 7);
		BACnetWritePropertyType.put("accumulator.presentvalue", 2);
		BACnetWritePropertyType.put("accumulator.pulserate", 2);
		BACnetWritePropertyType.put("accumulator.valuebeforechange", 2);
		BACnetWritePropertyType.put("accumulator.valueset", 2);

		BACnetWritePropertyType.put("analoginput.devicetype", 7);
		BACnetWritePropertyType.put("analoginput.covincrement", 4);
		BACnetWritePropertyType.put("analoginput.presentvalue", 4);

		BACnetWritePropertyType.put("analogoutput.devicetype", 7);
		BACnetWritePropertyType.put("analogoutput.covincrement", 4);
		BACnetWritePropertyType.put("analogoutput.presentvalue", 4);
		BACnetWritePropertyType.put("analogoutput.relinquishdefault", 4);

		BACnetWritePropertyType.put("analogvalue.covincrement", 4);
		BACnetWritePropertyType.put("analogvalue.presentvalue", 4);
		BACnetWritePropertyType.put("analogvalue.relinquishdefault", 4);

		BACnetWritePropertyType.put("averaging.attemptedsamples", 2);
		BACnetWritePropertyType.put("averaging.windowinterval", 2);
		BACnetWritePropertyType.put("averaging.windowsamples", 2);

		BACnetWritePropertyType.put("binaryinput.activetext", 7);
		BACnetWritePropertyType.put("binaryinput.devicetype", 7);
		BACnetWritePropertyType.put("binaryinput.inactivetext", 7);
		BACnetWritePropertyType.put("binaryinput.presentvalue", 9);

		BACnetWritePropertyType.put("binaryoutput.activetext", 7);
		BACnetWritePropertyType.put("binaryoutput.devicetype", 7);
		BACnetWritePropertyType.put("binaryoutput.inactivetext", 7);
		BACnetWritePropertyType.put("binaryoutput.presentvalue", 9);
		BACnetWritePropertyType.put("binaryoutput.relinquishdefault", 9);

		BACnetWritePropertyType.put("binaryvalue.activetext", 7);
		BACnetWritePropertyType.put("binaryvalue.inactivetext", 7);
		BACnetWritePropertyType.put("binaryvalue.presentvalue", 9);
		BACnetWritePropertyType.put("binaryvalue.relinquishdefault", 9);

		BACnetWritePropertyType.put("command.presentvalue", 2);

		BACnetWritePropertyType.put("lifesafetypoint.devicetype", 7);
		BACnetWritePropertyType.put("lifesafetypoint.mode", 9);
		BACnetWritePropertyType.put("lifesafetypoint.reliability", 9);
		BACnetWritePropertyType.put("lifesafetypoint.trackingvalue", 9);

		BACnetWritePropertyType.put("lifesafetyzone.devicetype", 7);
		BACnetWritePropertyType.put("lifesafetyzone.mode", 9);
		BACnetWritePropertyType.put("lifesafetyzone.reliability", 9);
		BACnetWritePropertyType.put("lifesafetyzone.trackingvalue", 9);

		BACnetWritePropertyType.put("loop.covincrement", 4);

		BACnetWritePropertyType.put("multistateinput.devicetype", 7);
		BACnetWritePropertyType.put("multistateinput.presentvalue", 2);

		BACnetWritePropertyType.put("multistateoutput.devicetype", 7);
		BACnetWritePropertyType.put("multistateoutput.presentvalue", 2);
		BACnetWritePropertyType.put("multistateoutput.relinquishdefault", 2);

		BACnetWritePropertyType.put("multistatevalue.presentvalue", 2);
		BACnetWritePropertyType.put("multistatevalue.relinquishdefault", 2);

		BACnetWritePropertyType.put("program.programchange", 9);

		BACnetWritePropertyType.put("pulseconverter.adjustvalue", 4);
		BACnetWritePropertyType.put("pulseconverter.covincrement", 4);
		BACnetWritePropertyType.put("pulseconverter.presentvalue", 4);

		BACnetWritePropertyType.put("accessdoor.dooralarmstate", 9);
		BACnetWritePropertyType.put("accessdoor.doorstatus", 9);
		BACnetWritePropertyType.put("accessdoor.lockstatus", 9);
		BACnetWritePropertyType.put("accessdoor.presentvalue", 9);
		BACnetWritePropertyType.put("accessdoor.relinquishdefault", 9);

		BACnetWritePropertyType.put("loadcontrol.enable", 1);
		BACnetWritePropertyType.put("loadcontrol.requestedshedlevel", 4);

		BACnetWritePropertyType.put("description", 7);


		BACnetObjectType.put(32,"accesscredential");
		BACnetObjectType.put(30,"accessdoor");
		BACnetObjectType.put(33,"accesspoint");
		BACnetObjectType.put(34,"accessrights");
		BACnetObjectType.put(35,"accessuser");
		BACnetObjectType.put(36,"accesszone");
		BACnetObjectType.put(23,"accumulator");
		BACnetObjectType.put(0,"analoginput");
		BACnetObjectType.put(1,"analogoutput");
		BACnetObjectType.put(2,"analogvalue");
		BACnetObjectType.put(18,"averaging");
		BACnetObjectType.put(3,"binaryinput");
		BACnetObjectType.put(4,"binaryoutput");
		BACnetObjectType.put(5,"binaryvalue");
		BACnetObjectType.put(39,"bitstringvalue");
		BACnetObjectType.put(6,"calendar");
		BACnetObjectType.put(40,"characterstringvalue");
		BACnetObjectType.put(7,"command");
		BACnetObjectType.put(37,"credentialdatainput");
		BACnetObjectType.put(41,"datepatternvalue");
		BACnetObjectType.put(42,"datevalue");
		BACnetObjectType.put(43,"datetimepatternvalue");
		BACnetObjectType.put(44,"datetimevalue");
		BACnetObjectType.put(8,"device");
		BACnetObjectType.put(9,"eventenrollment");
		BACnetObjectType.put(25,"eventlog");
		BACnetObjectType.put(10,"file");
		BACnetObjectType.put(26,"globalgroup");
		BACnetObjectType.put(11,"group");
		BACnetObjectType.put(45,"integervalue");
		BACnetObjectType.put(46,"largeanalogvalue");
		BACnetObjectType.put(21,"lifesafetypoint");
		BACnetObjectType.put(22,"lifesafetyzone");
		BACnetObjectType.put(28,"loadcontrol");
		BACnetObjectType.put(12,"loop");
		BACnetObjectType.put(13,"multistateinput");
		BACnetObjectType.put(14,"multistateoutput");
		BACnetObjectType.put(19,"multistatevalue");
		BACnetObjectType.put(38,"networksecurity");
		BACnetObjectType.put(15,"notificationclass");
		BACnetObjectType.put(47,"octetstringvalue");
		BACnetObjectType.put(48,"positiveintegervalue");
		BACnetObjectType.put(16,"program");
		BACnetObjectType.put(24,"pulseconverter");
		BACnetObjectType.put(17,"schedule");
		BACnetObjectType.put(29,"structuredview");
		BACnetObjectType.put(49,"timepatternvalue");
		BACnetObjectType.put(50,"timevalue");
		BACnetObjectType.put(20,"trendlog");
		BACnetObjectType.put(27,"trendlogmultiple");

		BACnetPropertyIdentifier.put(244,"absenteelimit");
		BACnetPropertyIdentifier.put(175,"acceptedmodes");
		BACnetPropertyIdentifier.put(245,"accessalarmevents");
		BACnetPropertyIdentifier.put(246,"accessdoors");
		BACnetPropertyIdentifier.put(247,"accessevent");
		BACnetPropertyIdentifier.put(248,"accesseventauthenticationfactor");
		BACnetPropertyIdentifier.put(249,"accesseventcredential");
		BACnetPropertyIdentifier.put(322,"accesseventtag");
		BACnetPropertyIdentifier.put(250,"accesseventtime");
		BACnetPropertyIdentifier.put(251,"accesstransactionevents");
		BACnetPropertyIdentifier.put(252,"accompaniment");
		BACnetPropertyIdentifier.put(253,"accompanimenttime");
		BACnetPropertyIdentifier.put(1,"ackrequired");
		BACnetPropertyIdentifier.put(0,"ackedtransitions");
		BACnetPropertyIdentifier.put(2,"action");
		BACnetPropertyIdentifier.put(3,"actiontext");
		BACnetPropertyIdentifier.put(254,"activationtime");
		BACnetPropertyIdentifier.put(255,"activeauthenticationpolicy");
		BACnetPropertyIdentifier.put(152,"activecovsubscriptions");
		BACnetPropertyIdentifier.put(4,"activetext");
		BACnetPropertyIdentifier.put(5,"activevtsessions");
		BACnetPropertyIdentifier.put(212,"actualshedlevel");
		BACnetPropertyIdentifier.put(176,"adjustvalue");
		BACnetPropertyIdentifier.put(6,"alarmvalue");
		BACnetPropertyIdentifier.put(7,"alarmvalues");
		BACnetPropertyIdentifier.put(193,"alignintervals");
		BACnetPropertyIdentifier.put(8,"all");
		BACnetPropertyIdentifier.put(9,"allwritessuccessful");
		BACnetPropertyIdentifier.put(10,"apdusegmenttimeout");
		BACnetPropertyIdentifier.put(11,"apdutimeout");
		BACnetPropertyIdentifier.put(12,"applicationsoftwareversion");
		BACnetPropertyIdentifier.put(13,"archive");
		BACnetPropertyIdentifier.put(256,"assignedaccessrights");
		BACnetPropertyIdentifier.put(124,"attemptedsamples");
		BACnetPropertyIdentifier.put(257,"authenticationfactors");
		BACnetPropertyIdentifier.put(258,"authenticationpolicylist");
		BACnetPropertyIdentifier.put(259,"authenticationpolicynames");
		BACnetPropertyIdentifier.put(260,"authenticationstatus");
		BACnetPropertyIdentifier.put(261,"authorizationmode");
		BACnetPropertyIdentifier.put(169,"autoslavediscovery");
		BACnetPropertyIdentifier.put(125,"averagevalue");
		BACnetPropertyIdentifier.put(338,"backupandrestorestate");
		BACnetPropertyIdentifier.put(153,"backupfailuretimeout");
		BACnetPropertyIdentifier.put(339,"backuppreparationtime");
		BACnetPropertyIdentifier.put(327,"basedevicesecuritypolicy");
		BACnetPropertyIdentifier.put(262,"belongsto");
		BACnetPropertyIdentifier.put(14,"bias");
		BACnetPropertyIdentifier.put(342,"bitmask");
		BACnetPropertyIdentifier.put(343,"bittext");
		BACnetPropertyIdentifier.put(126,"buffersize");
		BACnetPropertyIdentifier.put(15,"changeofstatecount");
		BACnetPropertyIdentifier.put(16,"changeofstatetime");
		BACnetPropertyIdentifier.put(127,"clientcovincrement");
		BACnetPropertyIdentifier.put(154,"configurationfiles");
		BACnetPropertyIdentifier.put(19,"controlledvariablereference");
		BACnetPropertyIdentifier.put(20,"controlledvariableunits");
		BACnetPropertyIdentifier.put(21,"controlledvariablevalue");
		BACnetPropertyIdentifier.put(177,"count");
		BACnetPropertyIdentifier.put(178,"countbeforechange");
		BACnetPropertyIdentifier.put(179,"countchangetime");
		BACnetPropertyIdentifier.put(22,"covincrement");
		BACnetPropertyIdentifier.put(180,"covperiod");
		BACnetPropertyIdentifier.put(128,"covresubscriptioninterval");
		BACnetPropertyIdentifier.put(349,"covuperiod");
		BACnetPropertyIdentifier.put(350,"covurecipients");
		BACnetPropertyIdentifier.put(263,"credentialdisable");
		BACnetPropertyIdentifier.put(264,"credentialstatus");
		BACnetPropertyIdentifier.put(265,"credentials");
		BACnetPropertyIdentifier.put(266,"credentialsinzone");
		BACnetPropertyIdentifier.put(155,"databaserevision");
		BACnetPropertyIdentifier.put(23,"datelist");
		BACnetPropertyIdentifier.put(24,"daylightsavingsstatus");
		BACnetPropertyIdentifier.put(267,"daysremaining");
		BACnetPropertyIdentifier.put(25,"deadband");
		BACnetPropertyIdentifier.put(26,"derivativeconstant");
		BACnetPropertyIdentifier.put(27,"derivativeconstantunits");
		BACnetPropertyIdentifier.put(28,"description");
		BACnetPropertyIdentifier.put(29,"descriptionofhalt");
		BACnetPropertyIdentifier.put(30,"deviceaddressbinding");
		BACnetPropertyIdentifier.put(31,"devicetype");
		BACnetPropertyIdentifier.put(156,"directreading");
		BACnetPropertyIdentifier.put(328,"distributionkeyrevision");
		BACnetPropertyIdentifier.put(329,"donothide");
		BACnetPropertyIdentifier.put(226,"dooralarmstate");
		BACnetPropertyIdentifier.put(227,"doorextendedpulsetime");
		BACnetPropertyIdentifier.put(228,"doormembers");
		BACnetPropertyIdentifier.put(229,"dooropentoolongtime");
		BACnetPropertyIdentifier.put(230,"doorpulsetime");
		BACnetPropertyIdentifier.put(231,"doorstatus");
		BACnetPropertyIdentifier.put(232,"doorunlockdelaytime");
		BACnetPropertyIdentifier.put(213,"dutywindow");
		BACnetPropertyIdentifier.put(32,"effectiveperiod");
		BACnetPropertyIdentifier.put(33,"elapsedactivetime");
		BACnetPropertyIdentifier.put(268,"entrypoints");
		BACnetPropertyIdentifier.put(133,"enable");
		BACnetPropertyIdentifier.put(34,"errorlimit");
		BACnetPropertyIdentifier.put(35,"eventenable");
		BACnetPropertyIdentifier.put(351,"eventmessagetexts");
		BACnetPropertyIdentifier.put(36,"eventstate");
		BACnetPropertyIdentifier.put(130,"eventtimestamps");
		BACnetPropertyIdentifier.put(37,"eventtype");
		BACnetPropertyIdentifier.put(83,"eventparameters");
		BACnetPropertyIdentifier.put(38,"exceptionschedule");
		BACnetPropertyIdentifier.put(269,"exitpoints");
		BACnetPropertyIdentifier.put(214,"expectedshedlevel");
		BACnetPropertyIdentifier.put(270,"expirytime");
		BACnetPropertyIdentifier.put(271,"extendedtimeenable");
		BACnetPropertyIdentifier.put(272,"failedattemptevents");
		BACnetPropertyIdentifier.put(273,"failedattempts");
		BACnetPropertyIdentifier.put(274,"failedattemptstime");
		BACnetPropertyIdentifier.put(39,"faultvalues");
		BACnetPropertyIdentifier.put(40,"feedbackvalue");
		BACnetPropertyIdentifier.put(41,"fileaccessmethod");
		BACnetPropertyIdentifier.put(42,"filesize");
		BACnetPropertyIdentifier.put(43,"filetype");
		BACnetPropertyIdentifier.put(44,"firmwarerevision");
		BACnetPropertyIdentifier.put(215,"fulldutybaseline");
		BACnetPropertyIdentifier.put(323,"globalidentifier");
		BACnetPropertyIdentifier.put(345,"groupmembers");
		BACnetPropertyIdentifier.put(346,"groupmembernames");
		BACnetPropertyIdentifier.put(45,"highlimit");
		BACnetPropertyIdentifier.put(46,"inactivetext");
		BACnetPropertyIdentifier.put(47,"inprocess");
		BACnetPropertyIdentifier.put(181,"inputreference");
		BACnetPropertyIdentifier.put(48,"instanceof");
		BACnetPropertyIdentifier.put(49,"integralconstant");
		BACnetPropertyIdentifier.put(50,"integralconstantunits");
		BACnetPropertyIdentifier.put(195,"intervaloffset");
		BACnetPropertyIdentifier.put(344,"isutc");
		BACnetPropertyIdentifier.put(330,"keysets");
		BACnetPropertyIdentifier.put(275,"lastaccessevent");
		BACnetPropertyIdentifier.put(276,"lastaccesspoint");
		BACnetPropertyIdentifier.put(277,"lastcredentialadded");
		BACnetPropertyIdentifier.put(278,"lastcredentialaddedtime");
		BACnetPropertyIdentifier.put(279,"lastcredentialremoved");
		BACnetPropertyIdentifier.put(280,"lastcredentialremovedtime");
		BACnetPropertyIdentifier.put(331,"lastkeyserver");
		BACnetPropertyIdentifier.put(173,"lastnotifyrecord");
		BACnetPropertyIdentifier.put(196,"lastrestartreason");
		BACnetPropertyIdentifier.put(157,"lastrestoretime");
		BACnetPropertyIdentifier.put(281,"lastusetime");
		BACnetPropertyIdentifier.put(166,"lifesafetyalarmvalues");
		BACnetPropertyIdentifier.put(52,"limitenable");
		BACnetPropertyIdentifier.put(182,"limitmonitoringinterval");
		BACnetPropertyIdentifier.put(53,"listofgroupmembers");
		BACnetPropertyIdentifier.put(54,"listofobjectpropertyreferences");
		BACnetPropertyIdentifier.put(56,"localdate");
		BACnetPropertyIdentifier.put(57,"localtime");
		BACnetPropertyIdentifier.put(58,"location");
		BACnetPropertyIdentifier.put(233,"lockstatus");
		BACnetPropertyIdentifier.put(282,"lockout");
		BACnetPropertyIdentifier.put(283,"lockoutrelinquishtime");
		BACnetPropertyIdentifier.put(131,"logbuffer");
		BACnetPropertyIdentifier.put(132,"logdeviceobjectproperty");
		BACnetPropertyIdentifier.put(134,"loginterval");
		BACnetPropertyIdentifier.put(183,"loggingobject");
		BACnetPropertyIdentifier.put(184,"loggingrecord");
		BACnetPropertyIdentifier.put(197,"loggingtype");
		BACnetPropertyIdentifier.put(59,"lowlimit");
		BACnetPropertyIdentifier.put(158,"maintenancerequired");
		BACnetPropertyIdentifier.put(60,"manipulatedvariablereference");
		BACnetPropertyIdentifier.put(170,"manualslaveaddressbinding");
		BACnetPropertyIdentifier.put(234,"maskedalarmvalues");
		BACnetPropertyIdentifier.put(284,"masterexemption");
		BACnetPropertyIdentifier.put(61,"maximumoutput");
		BACnetPropertyIdentifier.put(135,"maximumvalue");
		BACnetPropertyIdentifier.put(149,"maximumvaluetimestamp");
		BACnetPropertyIdentifier.put(62,"maxapdulenghtaccepted");
		BACnetPropertyIdentifier.put(285,"maxfailedattempts");
		BACnetPropertyIdentifier.put(63,"maxinfoframes");
		BACnetPropertyIdentifier.put(64,"maxmaster");
		BACnetPropertyIdentifier.put(65,"maxpresvalue");
		BACnetPropertyIdentifier.put(167,"maxsegmentsaccepted");
		BACnetPropertyIdentifier.put(159,"memberof");
		BACnetPropertyIdentifier.put(347,"memberstatusflags");
		BACnetPropertyIdentifier.put(286,"members");
		BACnetPropertyIdentifier.put(66,"minimumofftime");
		BACnetPropertyIdentifier.put(67,"minimumontime");
		BACnetPropertyIdentifier.put(68,"minimumoutput");
		BACnetPropertyIdentifier.put(136,"minimumvalue");
		BACnetPropertyIdentifier.put(150,"minimumvaluetimestamp");
		BACnetPropertyIdentifier.put(69,"minpresvalue");
		BACnetPropertyIdentifier.put(160,"mode");
		BACnetPropertyIdentifier.put(70,"modelname");
		BACnetPropertyIdentifier.put(71,"modificationdate");
		BACnetPropertyIdentifier.put(287,"musterpoint");
		BACnetPropertyIdentifier.put(288,"negativeaccessrules");
		BACnetPropertyIdentifier.put(332,"networkaccesssecuritypolicies");
		BACnetPropertyIdentifier.put(207,"nodesubtype");
		BACnetPropertyIdentifier.put(208,"nodetype");
		BACnetPropertyIdentifier.put(17,"notificationclass");
		BACnetPropertyIdentifier.put(137,"notificationthreshold");
		BACnetPropertyIdentifier.put(72,"notifytype");
		BACnetPropertyIdentifier.put(73,"numberofapduretries");
		BACnetPropertyIdentifier.put(289,"numberofauthenticationpolicies");
		BACnetPropertyIdentifier.put(74,"numberofstates");
		BACnetPropertyIdentifier.put(75,"objectidentifier");
		BACnetPropertyIdentifier.put(76,"objectlist");
		BACnetPropertyIdentifier.put(77,"objectname");
		BACnetPropertyIdentifier.put(78,"objectpropertyreference");
		BACnetPropertyIdentifier.put(79,"objecttype");
		BACnetPropertyIdentifier.put(290,"occupancycount");
		BACnetPropertyIdentifier.put(291,"occupancycountadjust");
		BACnetPropertyIdentifier.put(292,"occupancycountenable");
		BACnetPropertyIdentifier.put(293,"occupancyexemption");
		BACnetPropertyIdentifier.put(294,"occupancylowerlimit");
		BACnetPropertyIdentifier.put(295,"occupancylowerlimitenforced");
		BACnetPropertyIdentifier.put(296,"occupancystate");
		BACnetPropertyIdentifier.put(297,"occupancyupperlimit");
		BACnetPropertyIdentifier.put(298,"occupancyupperlimitenforced");
		BACnetPropertyIdentifier.put(161,"operationexpected");
		BACnetPropertyIdentifier.put(80,"optional");
		BACnetPropertyIdentifier.put(81,"outofservice");
		BACnetPropertyIdentifier.put(82,"outputunits");
		BACnetPropertyIdentifier.put(333,"packetreordertime");
		BACnetPropertyIdentifier.put(299,"passbackexemption");
		BACnetPropertyIdentifier.put(300,"passbackmode");
		BACnetPropertyIdentifier.put(301,"passbacktimeout");
		BACnetPropertyIdentifier.put(84,"polarity");
		BACnetPropertyIdentifier.put(302,"positiveaccessrules");
		BACnetPropertyIdentifier.put(185,"prescale");
		BACnetPropertyIdentifier.put(85,"presentvalue");
		BACnetPropertyIdentifier.put(86,"priority");
		BACnetPropertyIdentifier.put(87,"priorityarray");
		BACnetPropertyIdentifier.put(88,"priorityforwriting");
		BACnetPropertyIdentifier.put(89,"processidentifier");
		BACnetPropertyIdentifier.put(168,"profilename");
		BACnetPropertyIdentifier.put(90,"programchange");
		BACnetPropertyIdentifier.put(91,"programlocation");
		BACnetPropertyIdentifier.put(92,"programstate");
		BACnetPropertyIdentifier.put(93,"proportionalconstant");
		BACnetPropertyIdentifier.put(94,"proportionalconstantunits");
		BACnetPropertyIdentifier.put(96,"protocolobjecttypessupported");
		BACnetPropertyIdentifier.put(139,"protocolrevision");
		BACnetPropertyIdentifier.put(97,"protocolservicessupported");
		BACnetPropertyIdentifier.put(98,"protocolversion");
		BACnetPropertyIdentifier.put(186,"pulserate");
		BACnetPropertyIdentifier.put(99,"readonly");
		BACnetPropertyIdentifier.put(303,"reasonfordisable");
		BACnetPropertyIdentifier.put(100,"reasonforhalt");
		BACnetPropertyIdentifier.put(102,"recipientlist");
		BACnetPropertyIdentifier.put(140,"recordssincenotification");
		BACnetPropertyIdentifier.put(141,"recordcount");
		BACnetPropertyIdentifier.put(103,"reliability");
		BACnetPropertyIdentifier.put(104,"relinquishdefault");
		BACnetPropertyIdentifier.put(218,"requestedshedlevel");
		BACnetPropertyIdentifier.put(348,"requestedupdateinterval");
		BACnetPropertyIdentifier.put(105,"required");
		BACnetPropertyIdentifier.put(106,"resolution");
		BACnetPropertyIdentifier.put(202,"restartnotificationrecipients");
		BACnetPropertyIdentifier.put(340,"restorecompletiontime");
		BACnetPropertyIdentifier.put(341,"restorepreparationtime");
		BACnetPropertyIdentifier.put(187,"scale");
		BACnetPropertyIdentifier.put(188,"scalefactor");
		BACnetPropertyIdentifier.put(174,"scheduledefault");
		BACnetPropertyIdentifier.put(235,"securedstatus");
		BACnetPropertyIdentifier.put(334,"securitypdutimeout");
		BACnetPropertyIdentifier.put(335,"securitytimewindow");
		BACnetPropertyIdentifier.put(107,"segmentationsupported");
		BACnetPropertyIdentifier.put(108,"setpoint");
		BACnetPropertyIdentifier.put(109,"setpointreference");
		BACnetPropertyIdentifier.put(162,"setting");
		BACnetPropertyIdentifier.put(219,"shedduration");
		BACnetPropertyIdentifier.put(220,"shedleveldescriptions");
		BACnetPropertyIdentifier.put(221,"shedlevels");
		BACnetPropertyIdentifier.put(163,"silenced");
		BACnetPropertyIdentifier.put(171,"slaveaddressbinding");
		BACnetPropertyIdentifier.put(172,"slaveproxyenable");
		BACnetPropertyIdentifier.put(142,"starttime");
		BACnetPropertyIdentifier.put(222,"statedescription");
		BACnetPropertyIdentifier.put(110,"statetext");
		BACnetPropertyIdentifier.put(111,"statusflags");
		BACnetPropertyIdentifier.put(143,"stoptime");
		BACnetPropertyIdentifier.put(144,"stopwhenfull");
		BACnetPropertyIdentifier.put(209,"structuredobjectlist");
		BACnetPropertyIdentifier.put(210,"subordinateannotations");
		BACnetPropertyIdentifier.put(211,"subordinatelist");
		BACnetPropertyIdentifier.put(304,"supportedformats");
		BACnetPropertyIdentifier.put(305,"supportedformatclasses");
		BACnetPropertyIdentifier.put(336,"supportedsecurityalgorithms");
		BACnetPropertyIdentifier.put(112,"systemstatus");
		BACnetPropertyIdentifier.put(306,"threatauthority");
		BACnetPropertyIdentifier.put(307,"threatlevel");
		BACnetPropertyIdentifier.put(113,"timedelay");
		BACnetPropertyIdentifier.put(114,"timeofactivetimereset");
		BACnetPropertyIdentifier.put(203,"timeofdevicerestart");
		BACnetPropertyIdentifier.put(115,"timeofstatecountreset");
		BACnetPropertyIdentifier.put(204,"timesynchronizationinterval");
		BACnetPropertyIdentifier.put(116,"timesynchronizationrecipients");
		BACnetPropertyIdentifier.put(145,"totalrecordcount");
		BACnetPropertyIdentifier.put(308,"traceflag");
		BACnetPropertyIdentifier.put(164,"trackingvalue");
		BACnetPropertyIdentifier.put(309,"transactionnotificationclass");
		BACnetPropertyIdentifier.put(205,"trigger");
		BACnetPropertyIdentifier.put(117,"units");
		BACnetPropertyIdentifier.put(118,"updateinterval");
		BACnetPropertyIdentifier.put(337,"updatekeysettimeout");
		BACnetPropertyIdentifier.put(189,"updatetime");
		BACnetPropertyIdentifier.put(310,"userexternalidentifier");
		BACnetPropertyIdentifier.put(311,"userinformationreference");
		BACnetPropertyIdentifier.put(317,"username");
		BACnetPropertyIdentifier.put(318,"usertype");
		BACnetPropertyIdentifier.put(319,"usesremaining");
		BACnetPropertyIdentifier.put(119,"utcoffset");
		BACnetPropertyIdentifier.put(206,"utctimesynchronizationrecipients");
		BACnetPropertyIdentifier.put(146,"validsamples");
		BACnetPropertyIdentifier.put(190,"valuebeforechange");
		BACnetPropertyIdentifier.put(191,"valueset");
		BACnetPropertyIdentifier.put(192,"valuechangetime");
		BACnetPropertyIdentifier.put(151,"variancevalue");
		BACnetPropertyIdentifier.put(120,"vendoridentifier");
		BACnetPropertyIdentifier.put(121,"vendorname");
		BACnetPropertyIdentifier.put(326,"verificationtime");
		BACnetPropertyIdentifier.put(122,"vtclassessupported");
		BACnetPropertyIdentifier.put(123,"weeklyschedule");
		BACnetPropertyIdentifier.put(147,"windowinterval");
		BACnetPropertyIdentifier.put(148,"windowsamples");
		BACnetPropertyIdentifier.put(320,"zonefrom");
		BACnetPropertyIdentifier.put(165,"zonemembers");
		BACnetPropertyIdentifier.put(321,"zoneto");


		// property lists per object type; a 0 entry is property 0 (ackedtransitions)
		BACnetObjectTypeProperties.put(23,
				new int[] { 75, 77, 79, 85, 28, 31, 111, 36, 103, 81, 187, 117, 185, 65, 192, 190, 191, 184, 183,
						186, 45, 59, 182, 17, 113, 52, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(0,
				new int[] { 75, 77, 79, 85, 28, 31, 111, 36, 103, 81, 118, 117, 69, 65, 106, 22, 113, 17, 45, 59,
						25, 52, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(1,
				new int[] { 75, 77, 79, 85, 28, 31, 111, 36, 103, 81, 117, 69, 65, 106, 87, 104, 22, 113, 17, 45,
						59, 25, 52, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(2,
				new int[] { 75, 77, 79, 85, 28, 111, 36, 103, 81, 117, 87, 104, 22, 113, 17, 45, 59, 25, 52, 35,
						0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(18,
				new int[] { 75, 77, 79, 136, 150, 125, 151, 135, 149, 28, 124, 146, 78, 147, 148, 168 } );

		BACnetObjectTypeProperties.put(3,
				new int[] { 75, 77, 79, 85, 28, 31, 111, 36, 103, 81, 84, 46, 4, 16, 15, 115, 33, 114, 113, 17,
						6, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(4,
				new int[] { 75, 77, 79, 85, 28, 31, 111, 36, 103, 81, 84, 46, 4, 16, 15, 115, 33, 114, 66, 67,
						87, 104, 113, 17, 40, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(5,
				new int[] { 75, 77, 79, 85, 28, 111, 36, 103, 81, 46, 4, 16, 15, 115, 33, 114, 66, 67, 87, 104,
						113, 17, 6, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(6, new int[] { 75, 77, 79, 28, 85, 23, 168 } );

		BACnetObjectTypeProperties.put(7, new int[] { 75, 77, 79, 28, 85, 47, 9, 2, 3, 168 } );

		BACnetObjectTypeProperties.put(8,
				new int[] { 75, 77, 79, 112, 121, 120, 70, 44, 12, 58, 28, 98, 139, 97, 96, 76, 209, 62, 107, 167,
						122, 5, 57, 56, 119, 24, 10, 11, 73, 116, 64, 63, 30, 155, 154, 157, 153, 339, 341, 340, 338, 152,
						172, 170, 169, 171, 196, 203, 202, 206, 204, 193, 195, 168 } );

		BACnetObjectTypeProperties.put(9,
				new int[] { 75, 77, 79, 28, 37, 72, 83, 78, 36, 35, 0, 17, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(10, new int[] { 75, 77, 79, 28, 43, 42, 71, 13, 99, 41, 141, 168 } );

		BACnetObjectTypeProperties.put(11, new int[] { 75, 77, 79, 28, 53, 85, 168 } );

		BACnetObjectTypeProperties.put(21,
				new int[] { 75, 77, 79, 85, 164, 28, 31, 111, 36, 103, 81, 160, 175, 113, 17, 166, 7, 39, 35, 0,
						72, 130, 351, 163, 161, 158, 162, 156, 117, 159, 168 } );

		BACnetObjectTypeProperties.put(22,
				new int[] { 75, 77, 79, 85, 164, 28, 31, 111, 36, 103, 81, 160, 175, 113, 17, 166, 7, 39, 35, 0,
						72, 130, 351, 163, 161, 158, 165, 159, 168 } );

		BACnetObjectTypeProperties.put(12,
				new int[] { 75, 77, 79, 85, 28, 111, 36, 103, 81, 118, 82, 60, 19, 21, 20, 109, 108, 2, 93, 94,
						49, 50, 26, 27, 14, 61, 68, 88, 22, 113, 17, 34, 25, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(13,
				new int[] { 75, 77, 79, 85, 28, 31, 111, 36, 103, 81, 74, 110, 113, 17, 7, 39, 35, 0, 72, 130,
						351, 168 } );

		BACnetObjectTypeProperties.put(14,
				new int[] { 75, 77, 79, 85, 28, 31, 111, 36, 103, 81, 74, 110, 87, 104, 113, 17, 40, 35, 0, 72,
						130, 351, 168 } );

		BACnetObjectTypeProperties.put(19,
				new int[] { 75, 77, 79, 85, 28, 111, 36, 103, 81, 74, 110, 87, 104, 113, 17, 7, 39, 35, 0, 72,
						130, 351, 168 } );

		BACnetObjectTypeProperties.put(15, new int[] { 75, 77, 79, 28, 17, 86, 1, 102, 168 } );

		BACnetObjectTypeProperties.put(16, new int[] { 75, 77, 79, 92, 90, 100, 29, 91, 28, 48, 111, 103, 81, 168 } );

		BACnetObjectTypeProperties.put(24,
				new int[] { 75, 77, 79, 28, 85, 181, 111, 36, 103, 81, 117, 188, 176, 177, 189, 179, 178, 22, 180,
						17, 113, 45, 59, 25, 52, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(17,
				new int[] { 75, 77, 79, 85, 28, 32, 123, 38, 174, 54, 88, 111, 103, 81, 168 } );

		BACnetObjectTypeProperties.put(20,
				new int[] { 75, 77, 79, 28, 133, 142, 143, 132, 134, 128, 127, 144, 126, 131, 141, 145, 137, 140,
						173, 36, 17, 35, 0, 72, 130, 351, 168, 197, 193, 195, 205, 111, 103 } );

		BACnetObjectTypeProperties.put(30,
				new int[] { 75, 77, 79, 85, 28, 111, 36, 103, 81, 87, 104, 231, 233, 235, 228, 230, 227, 232, 229,
						226, 234, 158, 113, 17, 7, 39, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(25,
				new int[] { 75, 77, 79, 28, 111, 36, 103, 133, 142, 143, 144, 126, 131, 141, 145, 137, 140, 173,
						17, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(28,
				new int[] { 75, 77, 79, 28, 85, 222, 111, 36, 103, 218, 142, 219, 213, 133, 215, 214, 212, 221,
						220, 17, 113, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(29, new int[] { 75, 77, 79, 28, 208, 207, 211, 210, 168 } );

		BACnetObjectTypeProperties.put(27,
				new int[] { 75, 77, 79, 28, 111, 36, 103, 133, 142, 143, 132, 197, 134, 193, 195, 205, 144, 126,
						131, 141, 145, 137, 140, 173, 17, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(33,
				new int[] { 75, 77, 79, 28, 111, 36, 103, 81, 260, 255, 289, 258, 259, 261, 326, 282, 283, 273,
						272, 285, 274, 307, 298, 295, 291, 253, 247, 322, 250, 249, 248, 246, 88, 287, 321, 320, 17,
						309, 245, 251, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(36,
				new int[] { 75, 77, 79, 28, 323, 296, 111, 36, 103, 81, 290, 292, 176, 297, 294, 266, 277, 278,
						279, 280, 300, 301, 268, 269, 113, 17, 7, 35, 0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(35,
				new int[] { 75, 77, 79, 28, 323, 111, 103, 318, 317, 310, 311, 286, 159, 265, 168 } );

		BACnetObjectTypeProperties.put(34, new int[] { 75, 77, 79, 28, 323, 111, 103, 133, 288, 302, 252, 168 } );

		BACnetObjectTypeProperties.put(32,
				new int[] { 75, 77, 79, 28, 323, 111, 103, 264, 303, 257, 254, 270, 263, 267, 319, 244, 262, 256, 276,
						275, 281, 308, 306, 271, 284, 299, 293, 168 } );

		BACnetObjectTypeProperties.put(37, new int[] { 75, 77, 79, 85, 28, 111, 103, 81, 304, 305, 189, 168 } );

		BACnetObjectTypeProperties.put(40,
				new int[] { 75, 77, 79, 28, 85, 111, 36, 103, 81, 87, 104, 113, 17, 7, 39, 35, 0, 72, 130, 351,
						168 } );

		BACnetObjectTypeProperties.put(44, new int[] { 75, 77, 79, 28, 85, 111, 36, 103, 81, 87, 104, 344, 168 } );

		BACnetObjectTypeProperties.put(46,
				new int[] { 75, 77, 79, 28, 85, 111, 36, 103, 81, 117, 87, 104, 22, 113, 17, 45, 59, 25, 52, 35,
						0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(39,
				new int[] { 75, 77, 79, 28, 85, 343, 111, 36, 103, 81, 87, 104, 113, 17, 7, 342, 35, 0, 72, 130,
						351, 168 } );

		BACnetObjectTypeProperties.put(47, new int[] { 75, 77, 79, 28, 85, 111, 36, 103, 81, 87, 104, 168 } );

		BACnetObjectTypeProperties.put(50, new int[] { 75, 77, 79, 28, 85, 111, 36, 103, 81, 87, 104, 168 } );

		BACnetObjectTypeProperties.put(45,
				new int[] { 75, 77, 79, 28, 85, 111, 36, 103, 81, 117, 87, 104, 22, 113, 17, 45, 59, 25, 52, 35,
						0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(48,
				new int[] { 75, 77, 79, 28, 85, 111, 36, 103, 81, 117, 87, 104, 22, 113, 17, 45, 59, 25, 52, 35,
						0, 72, 130, 351, 168 } );

		BACnetObjectTypeProperties.put(42, new int[] { 75, 77, 79, 28, 85, 111, 36, 103, 81, 87, 104, 168 } );

		BACnetObjectTypeProperties.put(43, new int[] { 75, 77, 79, 28, 85, 111, 36, 103, 81, 344, 87, 104, 168 } );

		BACnetObjectTypeProperties.put(49, new int[] { 75, 77, 79, 28, 85, 111, 36, 103, 81, 87, 104, 168 } );

		BACnetObjectTypeProperties.put(41, new int[] { 75, 77, 79, 28, 85, 111, 36, 103, 81, 87, 104, 168 } );

		BACnetObjectTypeProperties.put(38,
				new int[] { 75, 77, 79, 28, 327, 332, 335, 333, 328, 330, 331, 334, 337, 336, 329, 168 } );


		// reverse lookup tables, from names to numeric identifiers
		Enumeration<Integer> e = BACnetObjectType.keys();
		while (e.hasMoreElements()) {
			Integer k = e.nextElement();
			BACnetObjectTypeIndex.put(BACnetObjectType.get(k), k);
		}
		Enumeration<Integer> e1 = BACnetPropertyIdentifier.keys();
		while (e1.hasMoreElements()) {
			Integer k = e1.nextElement();
			BACnetPropertyIdentifierIndex.put(BACnetPropertyIdentifier.get(k), k);
		}

		tablesInitialized = true;
	}
}
