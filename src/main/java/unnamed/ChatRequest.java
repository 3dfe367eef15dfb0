package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The application controller as seen by the MIDlet, and the builders of the
 * activities handed to it. An activity is an Object[] whose [0] is a Short
 * state message (bit 0x4000: no UI).
 */
public abstract class ChatRequest
{
  public abstract int init();

  public abstract int start();

  public abstract int destroyApp(boolean unconditional) throws MIDletStateChangeException;

  public abstract int onPause();

  public abstract int onStateChanged(Object[] args);

  /** a CIR arrived for the given session */
  public abstract void refreshSession(String sessionId, String data);

  public abstract int getIdleTime();

  public final void send(Object[] activity)
  {
    // Every activity goes through onStateChanged; send adds nothing of its own.
    onStateChanged(activity);
  }

  /** show the screen of the listener */
  public static final Object[] buildArgs(SessionListener listener)
  {
    // State 0 with the listener at [1]. ChatSender.parentOf reads the listener from there.
    return new Object[] { new Short((short) 0), listener };
  }

  public static final Object[] callbackFor(SessionListener listener)
  {
    return buildArgs(listener);
  }

  /**
   * [2] the password (startLogin), [5] sent once the login progress completes,
   * [6] sent by the menu command.
   */
  public static final Object[] connect(short code, String user, String password, String brand,
      boolean flag, Object[] next, Object[] auth)
  {
    // Layout: [0] code, [1] user, [2] password, [3] brand, [4] flag, [5] next, [6] auth.
    return new Object[] { new Short(code), user, password, brand, new Boolean(flag), next, auth };
  }

  public static final Object[] buildRequest(String user, String password, boolean flag, Object[] back)
  {
    // Config 106 indexes networkNames; a value outside the array throws
    // ArrayIndexOutOfBoundsException.
    String brand = AppConfig.networkNames[AppConfig.getConfigInt((short) 106)];
    // State 1 continues to the main window, with back kept at [6].
    return connect((short) 1, user, password, brand, flag, buildMainWindowArgs(), back);
  }

  /** open the main window */
  public static final Object[] buildMainWindowArgs()
  {
    return new Object[] { new Short((short) 2) };
  }

  /** the sign-in screen: user and password, signed in through MainController.loginCommand */
  public static final Object[] buildAuthArgs()
  {
    Controller signIn = new Controller(MainController.instance, MainController.instance)
    {
      private FormItem userField;
      private FormItem passwordField;

      public final void prepareScreen()
      {
        // Built once, so the fields keep their text across later prepareScreen calls.
        if (screen == null)
        {
          ItemList form = new ItemList(this);
          form.append(FormItem.createTitle(form, LocalizedStrings.getString(1028)));
          userField = (FormItem) Prompt.createTextEntry(form, LocalizedStrings.getString(1020),
              AppConfig.getConfigString((short) 101));
          form.append(userField);
          passwordField = FormItem.createTextFieldWithLimits(form, LocalizedStrings.getString(91), "", 65536, 50);
          form.append(passwordField);
          form.setSelectedItem(userField);
          form.addCommand(MainController.loginCommand);
          form.setDefaultCommand(ItemList.exitCommand);
          screen = form;
        }
      }

      public final void onCommand(Command cmd, Item item, ItemList list)
      {
        if (cmd == MainController.loginCommand)
        {
          // The user name is trimmed and the password stored as typed, both before setLoginUser
          // runs.
          String user = userField.getText().trim();
          AppConfig.setConfigString((short) 101, user);
          AppConfig.setConfigString((short) 102, passwordField.getText());
          MainController.setLoginUser(user, AppConfig.getConfigString((short) 103));
        }
        // Every command, login included, also goes on to the game controller.
        game.onCommand(cmd, item, list);
      }
    };
    return buildArgs(signIn);
  }

  /** a conversation screen; mode is the state to return to */
  public static final Object[] create(String chatId, String title, boolean saved, int mode)
  {
    return new Object[] { new Short((short) 3), chatId, title, new Boolean(saved), new Integer(mode) };
  }

  /** a conversation screen returning to the callback activity */
  public static final Object[] createSession(String chatId, String title, boolean saved, Object[] callback)
  {
    // [4] is an Object[] here but an Integer in create; ChatSender.parentOf tells them apart by
    // type.
    return new Object[] { new Short((short) 3), chatId, title, new Boolean(saved), callback };
  }

  /** the main window state */
  public static final int getDefaultMode()
  {
    // ActiveChats.addQuestion compares its uiState with this value.
    return 3;
  }
}
