// Stand-in for the MQ client class of this name (see README): a get always takes the oldest message.
package com.ibm.mq;

public class MQGetMessageOptions {
}
