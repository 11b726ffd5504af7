// Stand-in for the phone's messaging API (a device), not real SMS
package javax.wireless.messaging;

public interface Message
{
}
