/*
 * Renders an array of messages through the first element's getRenderedMessage when that element is
 * a ClientMessage, copying the array into a ClientMessage[] first. Otherwise it logs and returns
 * null.
 */
package unnamed;

public class Message {
    public static final byte[] renderMessages(Message[] message, short type) {
        DebugLog.log("ClientMsg.getRenderedMesage - aClientMsg.length = " + message.length);
        if(message[0] instanceof ClientMessage) {
            ClientMessage clientMsg = (ClientMessage) message[0];
            ClientMessage[] clientMsgs = new ClientMessage[message.length];
            System.arraycopy(message, 0, clientMsgs, 0, message.length);
            return clientMsg.getRenderedMessage(clientMsgs, type);
        } else {
            DebugLog.log("ClientMsg.getRenderedMesage - return null");
        }
        return null;
    }
}
