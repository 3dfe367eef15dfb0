/*
 * Callback for a response with its id and text; may throw.
 */
package unnamed;

public interface ResponseHandler {
    public void handle(int id, String text, Response response, Object data) throws Exception;
}
