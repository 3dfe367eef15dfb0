package unnamed;

public class Message {
    public static final byte[] renderMessages(Message[] message, short type) {
        DebugLog.log("ClientMsg.getRenderedMesage - aClientMsg.length = " + message.length);
        if(message[0] instanceof ClientMessage) {
            ClientMessage clientMsg = (ClientMessage) message[0];
            byte[] ret = clientMsg.getRenderedMessage((ClientMessage[]) message, type);
            return ret;
        } else {
            DebugLog.log("ClientMsg.getRenderedMesage - return null");
        }
        return null;
    }
}
