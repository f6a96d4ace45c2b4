// Stand-in for the MQ client class of this name (see README): the options are kept, not acted on.
package com.ibm.mq;

public class MQPutMessageOptions {
	public int options;
}
