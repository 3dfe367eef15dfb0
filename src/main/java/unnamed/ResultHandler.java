/*
 * Callback for a result's text, id, response and extra data.
 */
package unnamed;

public interface ResultHandler {
    void onResult( String text, int id, Response response, Object data );
}
