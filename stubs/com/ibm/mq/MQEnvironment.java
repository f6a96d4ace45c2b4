// Stand-in for the MQ client class of this name (see README): it only holds the client settings.
// The stand-in's queue managers are folders on this machine, so these settings reach no server.
package com.ibm.mq;

import java.util.Hashtable;

public class MQEnvironment {
	public static String hostname;
	public static String channel;
	public static int port = 1414;
	public static Hashtable<String, Object> properties = new Hashtable<String, Object>();
}
