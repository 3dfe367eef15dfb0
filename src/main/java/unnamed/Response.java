/*
 * Builds a response from raw bytes through BinaryResponse only when the first message is a
 * ClientMessage; otherwise it returns null.
 */
package unnamed;

public abstract class Response {
    public String text;

    public static final Response fromBytes(byte[] data, Message[] message) {
        if(message[0] instanceof ClientMessage) {
            return BinaryResponse.fromBytes(data);
        } else {
            DebugLog.log("ClientMsg.getRenderedMesage - return null");
            return null;
        }
    }
}
