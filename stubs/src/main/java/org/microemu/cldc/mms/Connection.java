// Stands in for the operator's MMS network (mms:// URLs): the same outbox as sms://.
package org.microemu.cldc.mms;

public class Connection extends org.microemu.cldc.sms.Connection {
}
