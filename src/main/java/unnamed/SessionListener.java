/*
 * Callback contract that joins two handler interfaces and adds session-end and status
 * notifications.
 */
package unnamed;

public interface SessionListener extends ResponseHandler, ResultHandler
{
  void onSessionEnd();

  void onStatus(String str, int msgType, int error, boolean saveDefault);

}
