/*
 * Acts as the app's top-level controller: it builds the login, progress, error and menu screens,
 * sends request arrays through MobileClient.app, and reacts to the screens' commands.
 * onStateChanged stores each incoming argument array in currentActivity before acting on it. While
 * bit 0x4000 of that array's first Short is set, the screen-showing methods do nothing, so a login
 * can run with no UI. A low-priority background thread counts idle time and, after an idle prompt
 * and a second timeout, calls exitApp. init must run before the other methods, because it creates
 * the session and commands and first sets currentActivity.
 */
package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MainController extends ChatRequest implements SessionListener, Callback, Runnable
{
  public static Command loginCommand;
  public static Command menuCommand;
  public static Command idleCommand;
  public static Command infoCommand;
  public static Command okCommand;
  private static Command cancelCommand;
  private static Command defaultCommand;
  public static Command upgradeCommand;
  public static Command refreshCommand;

  /**
   * Screen selector read by createCurrentDisplay: 2 shows login progress with a stop button, 4
   * shows progress after the stop command, 10 is set while the provider menu is up, and any other
   * value is forced to 3 (the chat view).
   */
  public static int state = 0;
  private static String loginUser;
  private ItemList progressForm;
  private FormItem progressBar;
  private FormItem progressTitle;
  private FormItem[] progressText;
  private static String upgradeUrl;
  public static MainController instance = null;
  /** login flow */
  public ChatView loginFlow = null;
  /** the server connection (session) */
  public WvSession session;
  private Command reportCommand, logoutCommand;
  /**
   * Grows by 20 for each 20000 ms wait of the background thread and is compared with config 16;
   * onUserActivity resets it to 0.
   */
  public int idleTime = 0;
  private Thread backgroundThread, exitThread;
  /**
   * Takes priority in onSessionEnd, which shows it once and then clears it.
   */
  public static Screen pendingDisplay;

  public Command selectProviderCommand;
  public Command backCommand;

  /**
   * The argument array of the last state-1 message; slot 5 is sent by resetProgress and slot 6 by
   * menuCommand.
   */
  private Object[] loginActivity;
  /**
   * Bit 0x4000 of element 0 suppresses onSessionEnd, resetProgress, showError, showUpgradePrompt,
   * showConfirm and setProgress.
   */
  private Object[] currentActivity;
  public CirManager statusMonitor = null;

  public MainController(Display display)
  {
    // Stored statically so static helpers such as showAlertDialog can pass this controller as the
    // callback.
    instance = this;
  }

  private void showStartupDialog()
  {
    // createProgressDisplay replaces the progress fields, so the setProgress call below updates
    // this new dialog before it is shown.
    Screen dlg = createProgressDisplay(LocalizedStrings.getString(1086), false);
    setProgress(50, LocalizedStrings.getString(1085));
    UiWindowManager.show(dlg);
    session.getPresence(null, 672);
  }

  public final void exitApp()
  {
    if (MobileClient.midlet != null)
    {
      ((MobileClient)MobileClient.midlet).quit();
    }
  }

  public final int onPause()
  {
    TransportEngine engine = MobileClient.sessionManager.transport;
    DebugLog.log("pauseApp");
    UiWindowManager.show((Screen)null);
    // Same rule as destroyApp: state is saved unless the session is logged in but not active.
    if (!session.isLoggedIn() || session.isSessionActive())
    {
      session.persistState();
    }
    // The background thread is stopped as well, so a later onResume must restart it.
    engine.pauseEngine();
    stopBackgroundCheck();
    return 0;
  }

  public final void onResume()
  {
    TransportEngine engine = MobileClient.sessionManager.transport;
    DebugLog.log("resumeApp");
    // Only the suspended path restarts the background check; otherwise the engine restarts only
    // when the session is not idle.
    if( TransportEngine.suspended )
    {
      TransportEngine.suspended = false;
      engine.startEngine();
      startBackgroundCheck();
    }
    else if( !session.isSessionIdle() )
    {
      engine.startEngine();
    }
  }

  /**
   * can u go to bg
   * @return true if session is not trying to log in . we can only go to background in this case
   */
  public final boolean canGoToBackground()
  {
    // can go to bg only if not trying to login
    return !session.isLoggingIn();
  }

  public final void onUserActivity()
  {
    DebugLog.log("User Activity");
    idleTime = 0;
    // The session is told about activity only while the login flow's list is on screen.
    if ((loginFlow != null) && (loginFlow.isListActive()))
    {
      if (session != null )
      {
        session.onUserActive();
      }
    }

  }
  public final int getIdleTime()
  {
    return idleTime;
  }

  public final void onCommand(Command cmd, Item item, ItemList list)
  {
    // cmd must be non-null because it is dereferenced here; that also means command fields that
    // are still null never match in the comparisons below.
    DebugLog.log("OZCommunicator.ozCommandAction cmd: "+cmd.getCommandType()+" "+cmd.getLabel());
    onUserActivity();
    if (cmd == loginCommand) {
      // Resumes the engine before the login request is sent with the stored password for
      // loginUser.
      onResume();
      MobileClient.app.send(buildRequest(
          loginUser, session.connection.getStoredPassword(loginUser), false, buildArgs(this)));
    } else if (cmd == defaultCommand || cmd == cancelCommand || cmd == ItemList.backCommand) {
      onSessionEnd();
    } else if (cmd == ItemList.stopCommand) {
      session.cancelLogin();
      state = 4;
    } else if (cmd == ItemList.okCommand) {
      instance.createCurrentDisplay();
      onSessionEnd();
    } else if (cmd == selectProviderCommand) {
      // Setting config 127 to 2 makes goToLogin skip its provider-menu branch, which needs the
      // value 1, and continue with the current network index.
      AppConfig.setConfigInt((short) 127, 2);
      goToLogin(AppConfig.getConfigInt((short) 0));
    } else if (cmd == backCommand) {
      exitApp();
    } else if (cmd == menuCommand) {
      MobileClient.app.send((Object[])loginActivity[6]);
    } else if (cmd == upgradeCommand) {

      try {
        MobileClient.midlet.platformRequest(upgradeUrl);
        exitApp();
      } catch (ConnectionNotFoundException cnfe) {
        DebugLog.logException("OZCommunicator forced Upgrade URL platformRequest(tel: ", cnfe);
      }
    } else if (cmd == refreshCommand) {
      onSessionEnd();
      session.startServiceNegotiation();
    } else if (cmd == reportCommand) {
      BlockPage block = new BlockPage(this, loginFlow, (short) 9, "","","");
      block.onSessionEnd();
    } else if (cmd == logoutCommand) {
      loginFlow.onSessionEnd();
    } else if (cmd == infoCommand || cmd == okCommand) {
      start();
    } else if (cmd == ItemList.exitCommand) {
      exitApp();
    } else {
      // Any command not matched above falls back to redisplaying the current screen.
      onSessionEnd();
    }
  }

  public final Command[] getCommands(Item item, ItemList form)
  {
    return null;
  }

  public final void onSessionEnd()
  {
    if ((((Short)currentActivity[0]).intValue() & 0x4000) == 0)
    {

      if (session != null)
      {
        // When the session id is non-empty in presence mode, the startup dialog is shown and the
        // method returns at the next check; otherwise pendingDisplay or the screen chosen by state
        // is shown.
        boolean loggedOut=MiscUtils.isEmpty(session.getSessionId());
        if (!loggedOut && session.inPresenceMode)
        {
          showStartupDialog();
        }
        if (!MiscUtils.isEmpty(session.getSessionId()) && session.inPresenceMode)
        {
          return;
        }
      }
      if(pendingDisplay != null)
      {
        UiWindowManager.show(pendingDisplay);
        pendingDisplay = null;
      }
      else
      {
        Screen dlg=createCurrentDisplay();
        UiWindowManager.show(dlg);
      }
    }
  }

  public final Screen createCurrentDisplay()
  {
    Screen dlg = null;
    switch (state)
    {
      case 2: // login
        dlg = createProgressDisplay(
            LocalizedStrings.getFormattedString(
        1024, new String[]{ AppConfig.getConfigString((short) 101) }), true);
        break;
      case 4:
        dlg = createProgressDisplay(
            LocalizedStrings.getFormattedString(
        1025, new String[]{ AppConfig.getConfigString((short) 101) }), false);
        break;
      default:
        state = 3;
        // The chat view is built lazily and reused until showLoggedOutMessage or showResultError
        // clears it.
        if (loginFlow == null)
        {
          loginFlow = new ChatView(this, this);
        }
        dlg = loginFlow.getScreen();
        break;
    }
    return dlg;
  }
  public final Screen createProgressDisplay(String msg, boolean addStopButton)
  {
    DebugLog.log("getProgressDisplay");
    // Items are appended as title, gauge, blank spacer and then the wrapped status text;
    // setProgress later swaps only the text items.
    progressForm = new ItemList(this);
    progressTitle=Prompt.addPromptContent(progressForm,msg, "", (addStopButton) ? ItemList.stopCommand: null);
    progressBar = FormItem.createGauge(progressForm, (short) 0);
    progressForm.append(progressBar);
    progressForm.append(FormItem.createPlain(progressForm, " ", false, false));
    progressText = FormItem.createWrappedItems(progressForm, "", false, false, -1, false, false);
    progressForm.appendAll(progressText);
    return progressForm;
  }
  public final void showBusy(String prompt, int status)
  {
    // That call already shows the logged-out prompt, so the busy prompt shown below replaces it.
    showLoggedOutMessage(true);
    ItemList busy =Prompt.createDualPrompt(null, prompt, okCommand, ItemList.exitCommand, this);
    UiWindowManager.show(busy);
  }
  public final synchronized void resetProgress()
  {
    // Dropping these references makes later setProgress calls log a message instead of updating a
    // form that is gone.
    if (progressForm != null)
    {
      progressForm = null;
      progressText = null;
      progressBar = null;
    }
    if ((((Short)currentActivity[0]).intValue() & 0x4000) == 0)
    {
      MobileClient.app.send((Object[])loginActivity[5]);
    }
  }
  public final synchronized void showError(String message, String details)
  {
    if ((((Short)currentActivity[0]).intValue() & 0x4000) == 0)
    {
      if (!MiscUtils.isEmpty(details))
      {
        // Details are appended in parentheses, so "Failed" with "42" becomes "Failed (42)".
        message+=" ("+details+")";
      }
      ItemList errorPrompt =Prompt.createDualPrompt(null, message , MainController.infoCommand, ItemList.exitCommand, this);
      UiWindowManager.show(errorPrompt);
    }
  }
  public final synchronized void showUpgradePrompt(String message, String upgradeurl)
  {
    // The URL is stored even while the UI is suppressed, so a later upgradeCommand still opens the
    // latest one.
    upgradeUrl = upgradeurl;
    if ((((Short)currentActivity[0]).intValue() & 0x4000) == 0)
    {
      ItemList upgrade = Prompt.createInfoPrompt(null, message, MainController.upgradeCommand, this);
      UiWindowManager.show(upgrade);
    }
  }
  public final synchronized void showConfirm(String message, String resendurl)
  {
    upgradeUrl = resendurl;
    if ((((Short)currentActivity[0]).intValue() & 0x4000) == 0)
    {
      // Reuses upgradeCommand, so accepting opens resendurl through platformRequest, while
      // refreshCommand restarts service negotiation.
      ItemList confirm = Prompt.createDualPrompt(null, message, MainController.upgradeCommand, MainController.refreshCommand, this);
      UiWindowManager.show(confirm);
    }
  }


  public final void onResult(String msg, int id, Response resp, Object data)
  {
    setProgress(id, msg);

  }

  public final synchronized void setProgress(int progress, String status)
  {
    if ((((Short)currentActivity[0]).intValue() & 0x4000) == 0)
    {
      if (progressBar != null)
      {
        if (progressText != null)
        {
          // Old status items are removed first so that each call shows only the newest status
          // under the gauge.
          for (int i=0; i!=progressText.length; ++i)
          {
            progressForm.remove(progressText[i]);
          }
        }
        progressBar.setLevel((short)progress);
        progressText = FormItem.createWrappedItems(progressForm, status, false, false, -1, false, false);
        // A single leading space on the first wrapped line is dropped so the status lines up under
        // the gauge.
        if ((progressText != null) && (progressText[0].getText().charAt(0) == ' '))
        {
          progressText[0].setTextAndCaret(progressText[0].getText().substring(1));
        }
        progressForm.appendAll(progressText);
        // Values of 100 or more also stop the title animation.
        if (progress >= 100)
        {
          progressTitle.endAnimation(true);
        }
      }
      else
      {
        DebugLog.log("setProgressBar called on null progressBar");
      }
    }

  }
  public static final void setLoginUser(String user, String redirUrl)
  {
    // An empty redirect URL leaves the previously stored user in place.
    if (MiscUtils.isEmpty(redirUrl))
    {
      return;
    }
    MainController.loginUser = user;
  }

  public static final void showAlert(String msg, AlertType type)
  {
    // Shortcut with no title and a fixed 1500 delay.
    showAlertDialog(null, msg, type, 1500);
  }

  public static final void showAlertDialog(String title, String msg, AlertType type, int delay)
  {
    Prompt.showAlertTimed(title,msg, type, delay, instance);
  }


  public final void setState(int id)
  {
    state = id;
    // Changing state immediately redisplays through onSessionEnd, which still honours the 0x4000
    // check.
    onSessionEnd();
  }

  public final void onStatus(String txt, int msgType, int on_off, boolean saveDefault)
  {
  }

  public final void handle(int msgId, String data, Response resp, Object obj) throws Exception
  {
    switch (msgId)
    {
      default:
        // Every message id reaches this default and is only logged.
        DebugLog.log("OZCommunicator.rcvServerMsg Not implemented");
    }
  }
  public final void showLoggedOutMessage(boolean sInternal)
  {
    // Clearing loginFlow makes the next createCurrentDisplay build a fresh ChatView.
    loginFlow = null;
    session.stopSession(true);
    ItemList duplogin = Prompt.createDualPrompt(null, LocalizedStrings.getString(1005), okCommand, ItemList.exitCommand, this);
    UiWindowManager.show(duplogin);
  }
  public final void showResultError(Response resp)
  {
    loginFlow = null;
    session.stopSession(true);
    AppConfig.getInstance();
    AppConfig.getConfigInt((short) 106);
    AppConfig.getInstance();
    AppConfig.getConfigInt((short) 106);
    BinaryResponse binResp = (BinaryResponse)resp;
    // With a null response, both type and code passed to getErrorMessage are null.
    String type=(resp != null)?binResp.getType():null;
    ItemList failed = Prompt.createDualPrompt(null, session.getErrorMessage(type, (resp != null)?binResp.getCode():null, (short) 999), okCommand, ItemList.exitCommand, this);
    UiWindowManager.show(failed);
  }
  public final void startBackgroundCheck()
  {
    if( backgroundThread == null )
    {
      // The thread is created only when none exists and config 16 is positive.
      if(AppConfig.getConfigInt((short) 16) > 0)
      {
        backgroundThread = new Thread(this);
        backgroundThread.setPriority(Thread.MIN_PRIORITY);
        DebugLog.log("startGoToBackgroundCheckThread: "+backgroundThread.hashCode()+ " created");
        backgroundThread.start();
      }
    }
  }
  public final void stopBackgroundCheck()
  {
    if( backgroundThread != null )
    {
      // The field is cleared before notify so the woken thread sees null and leaves its loop
      // instead of waiting again.
      backgroundThread = null;
      synchronized(this)
      {
        notify();
      }
    }
  }
  public static final ItemList createMenuForm(Callback refresh,boolean credits, boolean home)
  {
    ItemList menuForm = new ItemList(refresh);
    menuForm.reset();
    menuForm.append(FormItem.createImageWithLayout(menuForm, 17629184, "", 0, 1, false, false, true));
    menuForm.appendAll(FormItem.createWrappedItems(menuForm, LocalizedStrings.getString(1103), false, true, -1, false, false));
    if (AppConfig.isModeTwo())
    {
      // Mode two selects a different image id from the other mode.
      menuForm.append(FormItem.createImageItem(menuForm, 17432576, "", true));
    }
    else
    {
      menuForm.append(FormItem.createImageItem(menuForm, 17235968, "", true));
    }

    // The version line joins localized string 101, a space and the MIDlet-Version application
    // property.
    StringBuffer version = new StringBuffer(LocalizedStrings.getString(101));
    version.append(" ");
    version.append(MobileClient.midlet.getAppProperty("MIDlet-Version"));
    menuForm.appendAll(FormItem.createWrappedItems(menuForm, version.toString(), false, true, -1, false, false));

    menuForm.appendAll(FormItem.createWrappedItems(menuForm, LocalizedStrings.getString(118), false, true, -1, false, false));
    menuForm.appendAll(FormItem.createWrappedItems(menuForm, LocalizedStrings.getString(119), false, true, -1, false, false));
    if (home)
    {
      menuForm.setDefaultCommand(ItemList.backCommand);
    }
    return menuForm;
  }

  public final void run()
  {
    Thread current = Thread.currentThread();
    // Work is chosen by which stored thread is running; a thread whose field was cleared before it
    // started matches neither and returns at once.
    if( current == backgroundThread ) runBackgroundCheck();
    else if( current == exitThread ) exitApp();
  }
  public final void runBackgroundCheck()
  {
    DebugLog.log("checkIfGoToBackground - starting - Idle trigger: "+ AppConfig.getConfigInt((short) 16));
    int waitTime = 20000;

    while( backgroundThread != null )
    {
      synchronized(this)
      {
        try
        {
          wait(waitTime);
        }
        catch (InterruptedException e)
        {
          DebugLog.logException("checkIfGoToBackground", e);
        }
      }
      // Checked again after waking, because stopBackgroundCheck notifies to end the thread early.
      if( backgroundThread == null ) break;
      DebugLog.log("checkIfGoToBackground - Idle trigger: "+AppConfig.getConfigInt((short) 16)+", current idle time: "+idleTime);
      // While suspended or logging in, idle time is not increased.
      if ( !TransportEngine.suspended && canGoToBackground() )
      {
        // Example with config 16 set to 60: after three 20 s waits idleTime is 60, the next wake
        // shows the idle prompt and shortens the wait to 15000, and if still idle on the following
        // wake the app exits.
        if (idleTime >= AppConfig.getConfigInt((short) 16) )
        {
          // a second timeout after the idle prompt sends the app to the background
          if( waitTime == 15000 )
          {
            DebugLog.log("checkIfGoToBackground - going to background");
            idleTime = 0;
            waitTime = 20000;
            exitApp();
          }
          else
          {
            DebugLog.log("We got idle timeout");
            ItemList idlePrompt = Prompt.createPrompt(null, LocalizedStrings.getString(58), idleCommand, this);
            UiWindowManager.show(idlePrompt);
            waitTime = 15000;
          }
        }
        else
        {
          // Activity after the prompt resets idleTime, so this branch also restores the 20000 wait
          // and cancels the pending exit.
          waitTime = 20000;
          idleTime += 20;
        }
      }
    }
    DebugLog.log("checkIfGoToBackground - exiting background check thread");
  }
  public final void goToLogin(int networkIndex)
  {
    DebugLog.log("OZCommunicator.goToLogin() providerindex = "+networkIndex);
    // The network is reselected only when the index differs from the current config 0 value.
    if (networkIndex != AppConfig.getConfigInt((short) 0))
    {
      AppConfig.selectNetwork(networkIndex);
    }
    MiscUtils.initEmoticons();

    if (AppConfig.getConfigInt((short) 127) == 1)
    {
      ItemList menuForm= new ItemList(this);
      menuForm.append(FormItem.createTitle(menuForm, LocalizedStrings.getString(72)));

      FormItem[] items=FormItem.createWrappedItems(menuForm, LocalizedStrings.getString(1074), false, false, -1, false, false);
      if (items!=null)
      {
        for (int i=0;i<items.length;i++)
        {
          menuForm.append(items[i]);
        }
      }
      // These commands are kept in fields so that onCommand can match them by identity.
      selectProviderCommand = menuForm.addCommand(menuForm.addStandardCommand(73));
      backCommand = menuForm.setDefaultCommand(menuForm.addHelpCommand(74));
      state = 10;
      UiWindowManager.show(menuForm);
    }
    else if (AppConfig.isConfigEnabled((short) 124) &&
         !MiscUtils.isEmpty(AppConfig.getConfigString((short) 101)) &&
         !MiscUtils.isEmpty(AppConfig.getConfigString((short) 102)))
    {
      DebugLog.log("Config.NETWORK_SETTINGS_INDEX_BRANDING = "+AppConfig.getConfigInt((short) 106));
      // The brand name is taken from networkNames at the index stored in config 106.
      String brand= AppConfig.networkNames[AppConfig.getConfigInt((short) 106)];
      Object [] brActivity=buildMainWindowArgs();
      Object [] authArgs=buildAuthArgs();
      MobileClient.app.send(connect((short) 1, AppConfig.getConfigString((short) 101),
          AppConfig.getConfigString((short) 102), brand,
                  AppConfig.isConfigEnabled((short) 118),
                  brActivity,authArgs));
    }
    else
    {
      MobileClient.app.send(buildAuthArgs());
    }
  }
  public final int init()
  {
    // Config must load first because the session, the command labels and the store sizes below
    // read it.
    AppConfig.initConfig();

    session = new WvSession(this, MobileClient.sessionManager );
    MobileClient.sessionManager.setSession(session);
    defaultCommand = ItemList.backCommand;
    cancelCommand = new Command(LocalizedStrings.getString(29), Command.SCREEN, 2);
    loginCommand = new Command(LocalizedStrings.getString(34), Command.OK, 2);
    idleCommand = new Command(LocalizedStrings.getString(30), Command.SCREEN, 1);
    menuCommand = new Command(LocalizedStrings.getString(33), Command.OK, 1);
    upgradeCommand = new Command(LocalizedStrings.getString(32), Command.OK, 1);
    refreshCommand = new Command(LocalizedStrings.getString(113), Command.OK, 1);
    okCommand= new Command(LocalizedStrings.getString(1028), Command.OK, 1);
    infoCommand= new Command(LocalizedStrings.getString(112), Command.OK, 1);
    SavedItemsScreen.store = new PersistentStore("HST", AppConfig.getConfigInt((short) 18), AppConfig.getConfigInt((short) 20), false);

    ActiveChats.init();
    ContactUtils.init();
    // Setting currentActivity last makes the 0x4000 checks in other methods safe from this point
    // on.
    currentActivity=buildArgs(this);
    return 0;
  }

  public final int start()
  {
    DebugLog.log("OZCommunicator.start");
    startBackgroundCheck();
    try
    {
      // When config 14 is enabled, config string 3 is cleared before login.
      if (AppConfig.isConfigEnabled((short) 14))
      {
        AppConfig.setConfigString((short) 3, null);
      }
      // Errors from login setup are logged, so start always returns 0.
      goToLogin(5);
    }
    catch(Exception ex)
    {
      DebugLog.log("IM.startedWithSessionID except: "+ex.getMessage());
      ex.printStackTrace();
    }
    return 0;
  }

  public final int destroyApp(boolean unconditional) throws MIDletStateChangeException
  {
    DebugLog.log("OZCommunicator.destroyApp()");
    if (session != null)
    {
      DebugLog.log("OZCommunicator.destroy() Found session, stopping it");
      // Config string 3 is cleared for a session that is logging in or logged in but not active.
      if (!session.isSessionActive() && (session.isLoggedIn() || session.isLoggingIn()))
      {
        AppConfig.setConfigString((short) 3, "");
      }
      if (!session.isLoggedIn() || session.isSessionActive())
      {
        session.persistState();
      }
      session.stopSession(false);
    }
    stopBackgroundCheck();
    loginFlow = null;
    // The chat and contact helpers are released only when the history store was created.
    if (SavedItemsScreen.store != null)
    {
      SavedItemsScreen.store.close();
      ActiveChats.release();
      ContactUtils.cleanup();
    }
    return 0;
  }

  public final int onStateChanged(Object[] args)
  {
    // Stored before dispatch, so the 0x4000 checks apply to this very message.
    currentActivity=args;
    short msg=((Short)args[0]).shortValue();
    SessionListener listener;
    DebugLog.log("OZI_AppControllerIntf:IM Controller: Set state to="+msg);
    if (msg == 0)
    {
      // State 0 hands the end of the session to the listener in args[1] and returns.
      listener=(SessionListener)args[1];
      listener.onSessionEnd();
      return 0;
    }
    else if (msg == 1)
    {
      state=2;
      // Only state 1 records loginActivity, whose slots resetProgress and menuCommand send later.
      loginActivity=args;
      onSessionEnd();
      session.startLogin((String)args[2]);
    }
    else if (msg == 16388)
    {
      // 16388 is 0x4004, so the 0x4000 bit is set: login starts with state 2 but no progress
      // screen is shown.
      state=2;
      session.startLogin((String)args[2]);
    }
    else if (msg == 2)
    {
      state=3;

      if (loginFlow==null)
      {
        loginFlow = new ChatView(this, this);
      }
      loginFlow.onSessionEnd();
    }
    else if (msg == 3)
    {
      ChatSender sender = new ChatSender(args);
      sender.send();
    }
    // Any other message is only recorded in currentActivity.
    return 0;
  }

  public final void refreshSession(String inviteGrpId, String rawMsg)
  {
    // Both arguments are ignored; the session is simply polled for data.
    session.pollForData();
  }
}
