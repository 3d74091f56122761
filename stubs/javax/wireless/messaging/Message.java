package javax.wireless.messaging;

/**
 * STAND-IN for the phone's messaging API (WMA, no registry serves it): a message to send.
 */
public interface Message
{
}
