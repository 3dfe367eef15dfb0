/*
 * Builds one ItemList screen for a Controller in one of several modes: choice list, emoticon grid,
 * text input, message, checklist, address prompt or timed alert. Each init method sets the mode,
 * the request code and the flags that onCommand later reads, and assigns screen, so one of them
 * must run after construction and before the screen is shown. onCommand turns the user's command
 * into an onStatus report to the parent SessionListener, then shows a confirmation alert or ends
 * the parent session. A compose prompt also opens child Prompts with itself as listener, and its
 * own onStatus writes their results into inputField. Static helpers build standalone screens and
 * alerts.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

public final class Prompt
    extends Controller {

    /**
     * Request code for the quick-text list opened from the compose screen; on success onStatus
     * appends the chosen text to inputField, and initListFull adds emoticonCommand only for this
     * code.
     */
    public static final int REQUEST_TYPE = 111;

    /**
     * Request code for the emoticon grid opened from the compose screen; onStatus maps the
     * reported index to an emoticon code and appends it to inputField.
     */
    public static final int REQUEST_INSERT = 112;

    /**
     * Set by onCommand when emoticonCommand is used; the list then skips ending its parent, and
     * the parent's onStatus removes the quick text at the reported index.
     */
    public static final int REQUEST_INSERTED = 113;

    /**
     * Screen for list, image-select, message and alert modes; onCommand reads its selectedItem and
     * getCommands replaces its header.
     */
    private ItemList promptList;

    /**
     * When true, a successful accept shows a confirmation alert bound to the parent instead of
     * ending the parent session directly.
     */
    private boolean showConfirm = false;

    /**
     * Returned unchanged in every onStatus call so one listener can tell its prompts apart; only
     * the emoticonCommand path changes it after init.
     */
    private int requestCode = 0;

    /**
     * Chooses which branch of onCommand handles the accept commands.
     */
    private int mode = 0;

    public static final int MODE_LIST = 0;

    public static final int MODE_INPUT = 1;

    public static final int MODE_MESSAGE = 2;

    public static final int MODE_CHECKBOX = 4;

    public static final int MODE_CHECKLIST = 5;

    public static final int MODE_PROMPT = 7;

    public static final int MODE_ALERT = 8;

    public static final int MODE_IMAGE_SELECT = 9;

    /**
     * Text of the confirmation alert in input, message and checklist modes; list modes show the
     * selected item's text instead.
     */
    private String confirmMessage;

    /**
     * Whether parent.onSessionEnd is called after cancel, or after accept when no confirmation is
     * shown.
     */
    private boolean finishOnDone = true;

    /**
     * AppConfig key, or -1 for none; when set, the initial value is read from config and an
     * accepted result is written there instead of being reported through onStatus.
     */
    private short targetKey;

    /**
     * When true, accepting an empty trimmed input does nothing at all, with no message.
     */
    private boolean required;

    /**
     * When true, accepted input must pass AppConfig.isValidAddress or an error alert is shown and
     * the prompt stays open.
     */
    private boolean validate = false;

    /**
     * Matched by identity in onCommand, so the instance added to the screen must be the one stored
     * here; defaults to ItemList.okCommand from the constructor.
     */
    private Command acceptCommand;

    /**
     * Second accept command in input mode; its result reaches onStatus with style 1 instead of 0.
     */
    private Command altOkCommand;

    /**
     * Handled by onCommand exactly like the cancel command.
     */
    private Command altCancelCommand;

    /**
     * Added only to REQUEST_TYPE lists; choosing an item with it reports REQUEST_INSERTED instead
     * of the list's own request code.
     */
    private Command emoticonCommand =
        new Command(LocalizedStrings.getString(1067), Command.SCREEN, 30);

    /**
     * Opens the quick-text list as a child prompt; created by initCompose.
     */
    private Command optionsCommand;

    /**
     * Opens the emoticon grid as a child prompt; created by initCompose.
     */
    private Command infoCommand;

    /**
     * Read by onCommand in input and prompt modes, and extended by onStatus when a child prompt
     * returns a result.
     */
    private FormItem inputField;

    /**
     * Multiple-choice group of checklist mode, read back in onCommand as a string of 0 and 1
     * flags.
     */
    private FormItem choiceGroup;

    /**
     * Single-choice variant of initListFull.
     */
    public final void initList(String title, String[] options, int[] indexes,
        int defaultIndex, boolean showConfirm, int requestCode,
        boolean finishOnDone, short targetKey) {
        initListFull(title, options, indexes, defaultIndex, showConfirm,
            requestCode, finishOnDone, targetKey, false);
    }

    public final void initSelection(String title, boolean showConfirm,
        int requestCode, boolean finishOnDone, short targetKey) {
        // Loads the emoticon tables on first use, before emoticonNames[0] and emoticonCount are
        // read below.
        if (MiscUtils.emoticonNames == null) {
            MiscUtils.initEmoticons();
        }
        this.showConfirm = showConfirm;
        this.requestCode = requestCode;
        mode = MODE_IMAGE_SELECT;
        this.finishOnDone = finishOnDone;
        this.targetKey = targetKey;
        // With a config key, the stored index picks the preselected emoticon; otherwise state
        // keeps whatever value it already had.
        if (this.targetKey != -1)
            state = AppConfig.getConfigInt(this.targetKey);

        promptList = new ItemList(this);
        promptList.centerItems = false;
        promptList.imageId = -1;
        // Header
        promptList.append(FormItem.createTitle(promptList,
            MiscUtils.emoticonNames[0] + " " +
                MiscUtils.getEmoticonCode(0)));

        boolean transparent = true;
        boolean selectable = true;
        boolean nolayout = false;
        // Each item's label holds its index as a decimal string, for example "3" for the fourth
        // emoticon, which onCommand parses back with Integer.parseInt.
        for (int i = 0; i < MiscUtils.emoticonCount; i++) {
            FormItem item = FormItem.createImageWithLayout(promptList,
                393216, null, i, MiscUtils.emoticonCount,
                selectable, nolayout, transparent);
            item.label = String.valueOf(i);
            item.priority = 3;
            item.translucent = true;
            promptList.append(item);
            if (i == state)
                promptList.setSelectedItem(item);
        }
        promptList.addCommand(ItemList.selectCommand);
        // backCommand is also the constructor's cancelCommand, so pressing it takes the cancel
        // branch of onCommand.
        promptList.setDefaultCommand(ItemList.backCommand);
        screen = promptList;
    }

    /**
     * Builds a titled option list; when targetKey is not -1 the stored config index overrides
     * defaultIndex as the preselected option.
     */
    public final void initListFull(String title, String[] options,
        int[] indexes, int defaultIndex, boolean showConfirm, int requestCode,
        boolean finishOnDone, short targetKey, boolean multi) {
        this.showConfirm = showConfirm;
        this.requestCode = requestCode;
        mode = MODE_LIST;
        this.finishOnDone = finishOnDone;
        // defaultIndex is stored first so the config lookup below can overwrite it.
        state = defaultIndex;
        this.targetKey = targetKey;
        if (this.targetKey != -1)
            state = AppConfig.getConfigInt(this.targetKey);

        promptList = new ItemList(this);
        promptList.centerItems = false;
        promptList.append(FormItem.createTitle(promptList, title));
        // Options are labelled 0 to n-1 by position, which onCommand reports as the chosen index.
        addChoicesChecked(promptList, options, indexes, state, multi);

        promptList.setDefaultCommand(super.cancelCommand);
        // With null options nothing is listed, and with an empty array only a placeholder appears;
        // in both cases only the cancel command is offered.
        if (options != null && options.length > 0) {
            promptList.addCommand(ItemList.selectCommand);
            if (this.requestCode == REQUEST_TYPE) {
                promptList.addCommand(emoticonCommand);
            }
        }
        screen = promptList;
    }

    public final void initMessage(String title, String message,
        boolean showConfirm, String confirmMessage, int requestCode,
        boolean finishOnDone) {
        this.showConfirm = showConfirm;
        this.requestCode = requestCode;
        this.confirmMessage = confirmMessage;
        this.finishOnDone = finishOnDone;
        mode = MODE_MESSAGE;
        // The stop command replaces cancelCommand before the screen is built, so the screen's
        // default command and onCommand's cancel check refer to the same object.
        super.cancelCommand = ItemList.stopCommand;
        promptList = createPrompt(title, message, super.cancelCommand, this);
        acceptCommand = ItemList.okCommand;
        promptList.addCommand(acceptCommand);
        screen = promptList;
    }

    /**
     * Like initMessage, but creates its own localized exit and OK commands and stores them so
     * onCommand can match them by identity.
     */
    public final void initInfo(String title, String message,
        boolean showConfirm, String confirmMessage, int requestCode,
        boolean finishOnDone) {
        this.showConfirm = showConfirm;
        this.requestCode = requestCode;
        this.confirmMessage = confirmMessage;
        this.finishOnDone = finishOnDone;
        mode = MODE_MESSAGE;
        super.cancelCommand = new Command(LocalizedStrings.getString(39),
            Command.EXIT, 9);
        promptList = createPrompt(title, message, super.cancelCommand, this);
        acceptCommand = new Command(LocalizedStrings.getString(40),
            Command.OK, 1);
        promptList.addCommand(acceptCommand);
        screen = promptList;
    }

    public final void initChecklist(String title, String description,
        boolean showConfirm, String confirmMessage, int requestCode,
        boolean finishOnDone, String[] labels, boolean[] premarked,
        int specialItem) {
        this.showConfirm = showConfirm;
        this.requestCode = requestCode;
        this.confirmMessage = confirmMessage;
        this.finishOnDone = finishOnDone;
        mode = MODE_CHECKLIST;
        acceptCommand = ItemList.okCommand;
        ItemList mainScreen = new ItemList(this);

        // Title and description are optional; empty or null ones add no items.
        if (!MiscUtils.isEmpty(title))
            mainScreen.append(FormItem.createTitle(mainScreen, title));

        if (!MiscUtils.isEmpty(description)) {
            FormItem[] items = FormItem.createWrappedItems(mainScreen,
                description, false, false, -1, false, false);
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    mainScreen.append(items[i]);
                }
            }
        }

        // Multiple-choice group
        choiceGroup = FormItem.createChoiceGroup(mainScreen, null,
            2, labels, null);

        // Premarks apply only when the array matches the labels one to one; otherwise the mismatch
        // is logged and the group keeps its initial marks.
        if (premarked != null && premarked.length == labels.length) {
            choiceGroup.setSelectedFlags(premarked);
        } else {
            DebugLog.log("Premarked array length wrong!");
        }
        mainScreen.append(choiceGroup);
        mainScreen.setSelectedItem(choiceGroup);

        screen = mainScreen;
        mainScreen.addCommand(acceptCommand);
        mainScreen.setDefaultCommand(super.cancelCommand);
    }

    public final void initInput(String title, String value, String okLabel,
        int constraints, int maxLength, boolean showConfirm,
        String confirmMessage, int requestCode, boolean finishOnDone,
        boolean required) {
        // Set before the shared builder, which never touches required.
        this.required = required;
        initInputFull(title, null, value, okLabel, constraints, maxLength,
            showConfirm, confirmMessage, requestCode, finishOnDone, null,
            (short)-1);
    }

    public final void initLabeledInput(String title, String label,
        String value, String okLabel, int constraints, int maxLength,
        boolean showConfirm, String confirmMessage, int requestCode,
        boolean finishOnDone, boolean required) {
        this.required = required;
        initInputFull(title, label, value, okLabel, constraints, maxLength,
            showConfirm, confirmMessage, requestCode, finishOnDone, null,
            (short)-1);
    }

    /**
     * A message entry with the smiley and quick-text commands and
     * "save as quick text" (reported as style 1).
     */
    public final void initCompose(String title, String okLabel, int maxLength,
        int requestCode) {
        // Input is required, and the extra label becomes altOkCommand, whose result onStatus
        // receives as style 1.
        this.required = true;
        initInputFull(title, null, "", okLabel, 0, maxLength, false, null,
            requestCode, false, LocalizedStrings.getString(38), (short)-1);
        ItemList mainScreen = (ItemList)screen;
        // The returned commands are stored so onCommand can recognize the two child-prompt buttons
        // by identity.
        infoCommand = mainScreen.addCommand(
            mainScreen.addSecondaryCommand(LocalizedStrings.getString(35)));
        optionsCommand = mainScreen.addCommand(
            mainScreen.addSecondaryCommand(LocalizedStrings.getString(1045)));
    }

    private void initInputFull(String title, String label, String value,
        String okLabel, int constraints, int maxLength, boolean showConfirm,
        String confirmMessage, int requestCode, boolean finishOnDone,
        String altLabel, short targetKey) {
        this.showConfirm = showConfirm;
        this.requestCode = requestCode;
        mode = MODE_INPUT;
        this.confirmMessage = confirmMessage;
        this.finishOnDone = finishOnDone;
        this.targetKey = targetKey;
        if (value == null) {
            value = "";
        }
        // Prefer the stored setting when editing a config value
        String text = value;
        // A stored config string wins; when the key is set but nothing is stored, the caller's
        // value is used.
        if (this.targetKey != -1 &&
            (text = AppConfig.getConfigString(this.targetKey)) == null) {
            text = value;
        }
        // The start text is cut to the field limit, so maxLength 10 keeps the first 10 characters
        // of a 14-character value.
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
        }
        ItemList mainScreen = new ItemList(this);
        if (!MiscUtils.isEmpty(title))
            mainScreen.append(FormItem.createTitle(mainScreen, title));

        inputField = FormItem.createTextFieldWithLimits(mainScreen, label,
            text, constraints, maxLength);
        mainScreen.append(inputField);
        mainScreen.setSelectedItem(inputField);
        // An empty okLabel keeps the current acceptCommand, which is ItemList.okCommand unless
        // changed before.
        if (!MiscUtils.isEmpty(okLabel))
            acceptCommand = mainScreen.newCommand(okLabel);
        mainScreen.addCommand(acceptCommand);
        if (altLabel != null) {
            altOkCommand = mainScreen.newCommand(altLabel);
            mainScreen.addCommand(altOkCommand);
        }
        mainScreen.setDefaultCommand(super.cancelCommand);
        screen = mainScreen;
    }

    public final void initAddressPrompt(int requestCode, String title,
        String value) {
        initTextPrompt(requestCode, title, LocalizedStrings.getString(1020),
            value, 0);
    }

    /**
     * inputType 0 uses AppConfig.addTransportFlag(1) as constraints with address validation, 1
     * uses constraints 0 without validation, and any other value uses constraints 1 with
     * validation.
     */
    public final void initTextPrompt(int requestCode, String title,
        String label, String value, int inputType) {
        validate = true;
        int constraints = 1;
        if (inputType == 0) {
            constraints = AppConfig.addTransportFlag(1);
        }
        if (inputType == 1) {
            constraints = 0;
            validate = false;
        }
        required = true;
        showConfirm = false;
        this.requestCode = requestCode;
        mode = MODE_PROMPT;
        confirmMessage = LocalizedStrings.getString(33);
        finishOnDone = false;
        targetKey = -1;
        // The value is cut to 50 characters to fit the field's 50-character limit set below.
        if (value == null) {
            value = "";
        } else if (value.length() > 50) {
            value = value.substring(0, 50);
        }
        ItemList mainScreen = new ItemList(this);
        mainScreen.append(FormItem.createTitle(mainScreen, title));
        inputField = FormItem.createTextFieldWithLimits(mainScreen, label,
            value, constraints, 50);
        mainScreen.append(inputField);
        mainScreen.setSelectedItem(inputField);
        screen = mainScreen;
        mainScreen.addCommand(acceptCommand);
        mainScreen.setDefaultCommand(super.cancelCommand);
    }

    /**
     * A prompt which shows an alert which will disappear of its own accord.
     */
    public final void initAlert(String title, String text, int imageId,
        AlertType alertType, int timeout, SessionListener listener) {
        mode = MODE_ALERT;
        promptList = new ItemList(this);
        if (title != null)
            promptList.append(FormItem.createTitle(promptList, title));

        if (imageId != -1)
            promptList.append(FormItem.createImageItem(promptList, imageId, "", true));

        if (text != null)
            promptList.appendAll(FormItem.createWrappedItems(promptList, text, false,
                false, -1, false, false));

        if (alertType == AlertType.ERROR) {
            promptList.addCommand(ItemList.okCommand);
        }

        // A timeout of -2 means the alert never times out; when AppConfig.isModeTwo holds, error
        // alerts also get no timeout.
        if (timeout != -2 &&
            !(AppConfig.isModeTwo() && alertType == AlertType.ERROR)) {
            promptList.setTimeout(timeout);
        }
        // The listener becomes parent, so dismissing the alert calls onSessionEnd on it.
        parent = listener;
        screen = promptList;
    }

    /**
     * Defaults: input not required, OK as accept, back as cancel; the init methods may replace
     * these.
     */
    public Prompt(MainController app, SessionListener listener) {
        super(app, listener);
        required = false;
        acceptCommand = ItemList.okCommand;
        super.cancelCommand = ItemList.backCommand;
    }

    /**
     * Nothing to do here, because every init method builds the screen up front.
     */
    public final void prepareScreen() {
    }

    /**
     * Checks the compose-screen buttons first, then cancel for every mode, then accept by mode;
     * any Throwable is logged and this prompt's session is ended.
     */
    public final void onCommand(Command cmd, Item item, ItemList container) {
        DebugLog.log("ACME_Prompt.acmeCommandAction cmd: " +
            cmd.getCommandType() + " " + cmd.getLabel());
        game.onUserActivity();
        try {
            if (cmd == infoCommand) {
                // The child reports back through this class's onStatus with REQUEST_INSERT.
                Prompt prompt = new Prompt(game, this);
                prompt.initSelection(LocalizedStrings.getString(1043),
                    false, REQUEST_INSERT, true, (short)-1);
                prompt.onSessionEnd();
            } else if (cmd == optionsCommand) {
                // Quick texts are loaded again on each press, so the list shows the current stored
                // set.
                String[] quickTexts = AppConfig.loadQuickTexts();

                Prompt prompt = new Prompt(game, this);
                prompt.initList(LocalizedStrings.getString(1045),
                    quickTexts, null, 0, false, REQUEST_TYPE, true, (short)-1);
                prompt.onSessionEnd();
            } else if (cmd == super.cancelCommand || cmd == altCancelCommand) {
                // Cancelled by user
                parent.onStatus(null, 0, requestCode, false);
                if (finishOnDone)
                    parent.onSessionEnd();
            } else if (mode == MODE_LIST || mode == MODE_IMAGE_SELECT) {
                if (cmd == List.SELECT_COMMAND ||
                    cmd == ItemList.selectCommand ||
                    cmd == emoticonCommand || cmd == okCommand) {
                    game.onResume();
                    FormItem option = (FormItem)promptList.selectedItem;
                    String content = option.getText();
                    int index = Integer.parseInt(option.label);
                    if (cmd == emoticonCommand)
                        requestCode = Prompt.REQUEST_INSERTED;
                    // Config-backed lists store the index and do not call onStatus.
                    if (targetKey != -1) {
                        AppConfig.setConfigInt(targetKey, index);
                    } else {
                        parent.onStatus(content, index, requestCode, true);
                    }
                    if (showConfirm)
                        showAlert(content, AlertType.CONFIRMATION, parent);
                    else {
                        // After emoticonCommand the list does not end its parent.
                        if (finishOnDone && requestCode != Prompt.REQUEST_INSERTED) {
                            parent.onSessionEnd();
                        }
                    }
                }
            } else if (mode == MODE_INPUT || mode == MODE_CHECKBOX ||
                mode == MODE_PROMPT) {
                if (cmd == acceptCommand || cmd == altOkCommand) {
                    game.onResume();
                    // The trimmed text must fit the field limit and be non-empty when required;
                    // otherwise the command is ignored with no message.
                    String result = inputField.getText().trim();
                    int maxChars = inputField.maxLength;
                    if (validate && !AppConfig.isValidAddress(result)) {
                        showAlert(LocalizedStrings.getString(1009),
                            AlertType.ERROR, this);
                    } else if (result.length() <= maxChars &&
                        (!required || result.length() != 0)) {
                        if (targetKey != -1) {
                            if (targetKey == 103 &&
                                !result.toLowerCase().startsWith("http://")) {
                                result = "http://" + result;
                            }

                            AppConfig.setConfigString(targetKey, result);
                        } else {
                            if (cmd == acceptCommand) {
                                parent.onStatus(result, 0, requestCode, true);
                            } else {
                                // Tell handler which option
                                // (label) user chose
                                parent.onStatus(result, 1, requestCode, true);
                            }
                        }
                        if (showConfirm)
                            showAlert(confirmMessage, AlertType.CONFIRMATION, parent);
                        else if (finishOnDone) {
                            parent.onSessionEnd();
                        }
                    }
                }
            } else if (mode == MODE_MESSAGE) {
                if (cmd == acceptCommand || cmd == List.SELECT_COMMAND) {
                    // return code to parent
                    game.onResume();
                    parent.onStatus(null, 0, requestCode, true);
                    if (showConfirm)
                        showAlert(confirmMessage, AlertType.CONFIRMATION, parent);
                    else if (finishOnDone)
                        parent.onSessionEnd();
                }
            } else if (mode == MODE_CHECKLIST) {
                if (cmd == acceptCommand) {
                    // return code to parent
                    game.onResume();
                    // selectionFlag becomes 1 when indexOfSelected returns an index of 0 or more.
                    int selectionFlag = 0;
                    if (choiceGroup.indexOfSelected() >= 0) {
                        selectionFlag = 1;
                    }
                    // One character per choice in order, so three choices with the first and third
                    // checked give "101".
                    StringBuffer selected = new StringBuffer();
                    int count = choiceGroup.getChoiceCount();
                    boolean[] selections = new boolean[count];
                    choiceGroup.countSelected(selections);
                    for (int i = 0; i < count; i++) {
                        if (selections[i]) {
                            selected.append("1");
                        } else {
                            selected.append("0");
                        }
                    }

                    parent.onStatus(selected.toString(), selectionFlag,
                        requestCode, true);

                    if (showConfirm) {
                        showAlert(confirmMessage, AlertType.CONFIRMATION, parent);
                    } else if (finishOnDone) {
                        parent.onSessionEnd();
                    }
                }
            } else if (mode == MODE_ALERT) {
                // Any command on an alert ends the session of the listener given to initAlert.
                parent.onSessionEnd();
            }
        } catch (Throwable t) {
            DebugLog.logException("Prompt::commandAction", t);
            this.onSessionEnd();
        }
    }

    /**
     * In image-select mode, an item with code 6 has its label parsed as an emoticon index, and the
     * matching name and code replace the header before the usual commands are returned.
     */
    public final Command[] getCommands(Item item, ItemList container) {
        if (mode == MODE_IMAGE_SELECT) {
            Item selection = item;
            if (selection != null && selection.code == 6) {
                int index = Integer.parseInt(selection.label);
                promptList.replaceAt(1, FormItem.createTitle(promptList,
                    MiscUtils.emoticonNames[index] + " " +
                        MiscUtils.getEmoticonCode(index)));
            }
        }
        return super.getCommands(item, container);
    }

    /**
     * Builds a titled screen of selectable wrapped text with only a default command; a null
     * command leaves no default.
     */
    public static final ItemList createPrompt(String title, String text,
        Command command, Callback handler) {
        ItemList mainScreen = new ItemList(handler);
        mainScreen.append(FormItem.createTitle(mainScreen, title));
        boolean truncate = false;
        boolean selectable = true;
        FormItem[] descriptionItems = FormItem.createWrappedItems(
            mainScreen, text, truncate, selectable, -1, false, false);
        if (descriptionItems != null) {
            mainScreen.appendAll(descriptionItems);
        }
        if (command != null)
            mainScreen.setDefaultCommand(command);
        return mainScreen;
    }

    public static final ItemList createPromptWithCommand(String title,
        String text, Command command, Callback handler) {
        ItemList list = new ItemList(handler);
        addPromptContent(list, title, text, command);
        return list;
    }

    /**
     * Clears the list's image, appends title, image item and optional wrapped text, and returns
     * the image item to the caller.
     */
    public static final FormItem addPromptContent(ItemList mainScreen,
        String title, String text, Command command) {
        mainScreen.clearImage();
        mainScreen.append(FormItem.createTitle(mainScreen, title));
        AppConfig.getConfigInt((short)106);
        AppConfig.getInstance();
        FormItem imageItem =
            FormItem.createImageItem(mainScreen, 65536, "", false);
        mainScreen.append(imageItem);
        if (text != null) {
            FormItem[] descriptionItems = FormItem.createWrappedItems(
                mainScreen, text, false, false, -1, false, false);
            mainScreen.appendAll(descriptionItems);
        }
        if (command != null)
            mainScreen.setDefaultCommand(command);
        return imageItem;
    }

    /**
     * Builds a two-command screen: okCommand is added and cancelCommand is the default.
     */
    public static final ItemList createDualPrompt(String title, String text,
        Command okCommand, Command cancelCommand, Callback callback) {
        ItemList mainScreen = new ItemList(callback);
        mainScreen.append(FormItem.createTitle(mainScreen, title));

        if (text != null) {
            FormItem[] descriptionItems = FormItem.createWrappedItems(
                mainScreen, text, false, false, -1, false, false);
            mainScreen.appendAll(descriptionItems);
        }
        mainScreen.addCommand(okCommand);
        mainScreen.setDefaultCommand(cancelCommand);
        return mainScreen;
    }

    /**
     * Returns a text field capped at 50 characters without appending it, so the caller must add it
     * to the list.
     */
    public static final Item createTextEntry(ItemList list, String prompt,
        String value) {
        int mode = AppConfig.addTransportFlag(1);
        if (value == null) {
            value = "";
        } else if (value.length() > 50) {
            value = value.substring(0, 50);
        }
        FormItem inputItem = FormItem.createTextFieldWithLimits(list,
            prompt, value, mode, 50);
        return inputItem;
    }

    /**
     * Adds the command as a plain command; the screen gets no default command.
     */
    public static final ItemList createInfoPrompt(String title, String text,
        Command command, Callback handler) {
        ItemList mainScreen = new ItemList(handler);
        mainScreen.append(FormItem.createTitle(mainScreen, title));
        if (text != null) {
            FormItem[] descriptionItems = FormItem.createWrappedItems(
                mainScreen, text, false, false, -1, false, false);
            mainScreen.appendAll(descriptionItems);
        }
        mainScreen.addCommand(command);
        return mainScreen;
    }

    /**
     * Shows an untitled alert with a duration of 1500.
     */
    public static final void showAlert(String contents, AlertType type,
        SessionListener parent) {
        showAlertTimed(null, contents, type, 1500, parent);
    }

    /**
     * The alert gets its own Prompt, bound to MainController.instance, and is shown at once.
     */
    public static final void showAlertTimed(String title, String contents,
        AlertType type, int duration, SessionListener parent) {
        Prompt toShow = new Prompt(MainController.instance, parent);
        toShow.initAlert(title, contents, -1, type, duration, parent);
        UiWindowManager.show(toShow.getScreen());
    }

    public static final ItemList createChoicePrompt(String title,
        String[] options, Command defaultCommand, Callback callback) {
        return createChoicePromptIndexed(title, options, null, defaultCommand,
            callback);
    }

    /**
     * The first option is preselected; labels, when given, must have an entry for each option.
     */
    public static final ItemList createChoicePromptIndexed(String title,
        String[] options, int[] labels, Command defaultCommand,
        Callback callback) {
        ItemList mainScreen = new ItemList(callback);
        mainScreen.append(FormItem.createTitle(mainScreen, title));
        addChoices(mainScreen, options, labels, 0);
        mainScreen.setDefaultCommand(defaultCommand);
        return mainScreen;
    }

    private static void addChoices(ItemList mainScreen, String[] options,
        int[] labels, int defaultIndex) {
        addChoicesChecked(mainScreen, options, labels, defaultIndex, false);
    }

    /**
     * Null options add nothing, an empty array adds one placeholder item, and otherwise each
     * option is labelled with its position; index options are used when labels are given, check
     * options otherwise.
     */
    private static void addChoicesChecked(ItemList mainScreen,
        String[] options, int[] labels, int defaultIndex, boolean multi) {
        if (options != null) {
            if (options.length == 0) {
                mainScreen.append(FormItem.createSimpleOption(mainScreen,
                    LocalizedStrings.getString(41)));
                return;
            }
            for (int i = 0; i < options.length; i++) {
                Item option = null;
                if (labels != null) {
                    option = FormItem.createIndexOption(mainScreen,
                        options[i], labels[i]);
                } else {
                    option = FormItem.createCheckOption(mainScreen,
                        options[i], multi);
                }
                option.label = String.valueOf(i);
                mainScreen.append(option);
                if (defaultIndex == i) {
                    mainScreen.setSelectedItem(option);
                }
            }
        }
    }

    /**
     * Fits text into availableWidth minus widthToRemove, measured with the default font.
     */
    public static final String truncateText(String text, int availableWidth,
        int widthToRemove) {
        Font f = AppConfig.getDefaultFont();
        String truncatedText =
            ItemList.truncateText(f, text, availableWidth - widthToRemove);
        return truncatedText;
    }

    /**
     * The argument's width budget is the space the template leaves besides "%1": with
     * availableWidth 120, template width 80 and "%1" width 12, the argument gets 120 - (80 - 12) =
     * 52.
     */
    public static final String formatText(int formatCode, String argument,
        int availableWidth, Font f) {
        String template = LocalizedStrings.getString(formatCode);
        // Don't allow template to be longer than result - subtract out
        // the placeholder.
        int templateWidth = f.stringWidth(template);
        int placeHolderWidth = f.stringWidth("%1");
        String truncatedArgument = truncateText(argument, availableWidth,
            templateWidth - placeHolderWidth);
        String[] arguments = new String[]
                                         {
            truncatedArgument
        };
        String result =
            LocalizedStrings.getFormattedString(formatCode, arguments);
        return result;
    }

    /**
     * Receives results from the child prompts opened by the compose screen and edits inputField to
     * match.
     */
    public final void onStatus(String selected, int style, int requestCode,
        boolean success) {
        if (requestCode == Prompt.REQUEST_INSERT && success) {
            String code = null;
            // Style 0 maps to the first code; style k maps through emoticonIds[k - 1], so style 3
            // uses emoticonCodes[emoticonIds[2]], and an index error there is only logged.
            if (style == 0) {
                code = " " + MiscUtils.emoticonCodes[0];
            } else if (style - 1 < MiscUtils.emoticonIds.length) {
                try {
                    code = " " +
                        MiscUtils.emoticonCodes[MiscUtils.emoticonIds[style - 1]];
                } catch (ArrayIndexOutOfBoundsException ex) {
                    DebugLog.logException("Failed adding emoticon shortcode " +
                        "to text entry", ex);
                }
            }
            String currentFieldText = inputField.getText();
            inputField.setTextAndCaret(currentFieldText + code);
            return;
        }
        // Quick text is appended as is, with no separating space.
        if (requestCode == Prompt.REQUEST_TYPE && success) {
            String currentFieldText = inputField.getText();
            inputField.setTextAndCaret(currentFieldText + selected);
        }
        // The reported style is the index of the quick text to remove; this prompt's session then
        // ends.
        if (requestCode == Prompt.REQUEST_INSERTED && success) {
            // "Delete" in the quick-text list
            AppConfig.removeQuickText(style);
            onSessionEnd();
        }
    }
}
