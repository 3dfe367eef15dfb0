/*
 * Runs one contact-management task, chosen by the action code, through up to three stages.
 * onSessionEnd builds the form, prompt or info screen for that task. onCommand and onStatus take
 * the user's input and send session requests with this page as the listener. handle then receives
 * each reply, updates the local contact list and configuration, and shows the outcome. The action
 * field can change during a task: an add switches to the search action 11 and back to 4 once a
 * single match is found. The pending and remaining fields count replies still outstanding when one
 * task sends several requests.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class BlockPage extends Controller
{
	/**
	 * Counts replies still due on the block-by-search path. processResponse decrements it for each
	 * successful action-6 reply, and the final alert waits until it drops to zero.
	 */
	public int pending=0;
	/**
	 * Null means the alert shows notifyMessage; once set, this text is shown instead.
	 */
	private String resultMessage=null;
	// Action codes: 1 block member, 2 unblock member, 3 block all, 4 add contact,
	// 5 edit nickname, 6 block by search, 9 edit profile, 10 contact info, 11 search before adding
	private short action = 0;
	private String address;
	private String displayName="";
	private String groupName;
	private int selectedMode=-1;

	private static int SLOT_COUNT=2;
	/**
	 * messages[1] is set only for action 6, and stays null when the address is already blocked.
	 */
	private String[] messages=new String[SLOT_COUNT]; // Slot 0 holds the confirmation message

	private FormItem addressInput;
	private FormItem nameInput;
	private FormItem groupChoice;
	/**
	 * Holds the count returned by deleteContact for action 3; the contact is removed locally only
	 * when the last reply brings it to zero.
	 */
	private int remaining;
	private FormItem displayInput;
	private FormItem presenceChoice;
	private FormItem moodChoice;
	/**
	 * These three values are staged in onStatus for action 9 and written to configuration only
	 * after the server confirms the update.
	 */
	private String displayNameValue;
	private int presenceIndex;
	private int moodIndex;
	/**
	 * Static, so every page shares one instance; it is added only to the contact info screen when
	 * setting 119 is off.
	 */
	private static Command editCommand=new Command(LocalizedStrings.getString(120),Command.ITEM,0);

	public BlockPage(MainController app, SessionListener par, short act, String user, String dispname, String groupname)
	{
		super(app, par);
		action=act;
		address = user;
		displayName = dispname;
		groupName = groupname;
		String[] stringArgs = new String[1];
		// The display name is truncated to the canvas width before it is formatted into the
		// confirmation text.
		stringArgs[0] = Prompt.truncateText(dispname,UiWindowManager.getCanvasWidth(),0);
		if (action==1)
		{
			messages[0]=LocalizedStrings.getFormattedString(1048,stringArgs);
		}
		if (action==2)
		{
			messages[0]=LocalizedStrings.getFormattedString(1049,stringArgs);
		}
		if (action==3)
		{
			messages[0]=LocalizedStrings.getFormattedString(1019,stringArgs);
		}
		if (action==6)
		{
			messages[0]=LocalizedStrings.getFormattedString(1019,stringArgs);
			if (game.session.contactList.isBlocked(address))
				messages[1]=null;
			else
				messages[1]=LocalizedStrings.getString(75);
		}
	}

	public final void onCommand(Command cmd, Item item, ItemList form)
	{
		if (cmd==ItemList.okCommand)
		{
			// Validates the typed address, resolves the name and group, then starts a user search;
			// the reply comes back through handle with action set to 11.
			if (action==4)
			{
				if (item!=null && item instanceof FormItem)
				{
					String user = addressInput.getText().trim();
					String errMessage=null;
					String errTitle=null;
					// Both error checks run before the empty test, but empty input only refocuses
					// the address field. When both errors apply, the second check's message and
					// title overwrite the first.
					if (AppConfig.isModeThree()&&game.session.contactList.isBlocked(user))
					{
						errMessage=LocalizedStrings.getString(53);
						errTitle=LocalizedStrings.getString(68);
					}
					if (AppConfig.isModeFive() && (AppConfig.sameAddress(user,AppConfig.getConfigString((short)101))))
					{
						errMessage=LocalizedStrings.getString(109);
						errTitle=LocalizedStrings.getString(77);
					}
					if (MiscUtils.isEmpty(user))
					{
						form.setSelectedItem(addressInput);
						return;
					}
					if (errMessage!=null)
					{
						UiWindowManager.show(Prompt.createInfoPrompt(errTitle, errMessage,ItemList.okCommand,this));
						return;
					}
					// Outside mode three, the address is replaced by the normalized input; with
					// setting 119 on, it is replaced whatever the mode.
					if (!AppConfig.isModeThree())
					{
						address = AppConfig.normalizeAddress(user);
					}
					// With setting 119 on, onSessionEnd creates no name field, so the display name
					// is derived: null in mode two, the address without its domain when 122 is on,
					// otherwise empty.
					if (AppConfig.isConfigEnabled((short)119))
					{
						address = AppConfig.normalizeAddress(user);
						if (AppConfig.isModeTwo())
						{
							displayName=null;
						}
						else
						{
							if (AppConfig.isConfigEnabled((short)122))
							{
								displayName=AppConfig.stripDomain(address);
							}
							else
							{
								displayName="";
							}
						}
					}
					else
					{
						String name=nameInput.getText().trim();
						if (!MiscUtils.isEmpty(name))
							displayName=name;
						else
							displayName="";
					}

					// groupChoice exists only when there are several groups; otherwise groupName
					// already holds the single group set when the form was built.
					if (groupChoice!=null)
						groupName=groupChoice.getChoice(groupChoice.indexOfSelected());
					// An address already in the chosen group is rejected here, before any request
					// is sent.
					if (game.session.contactList.isInGroup(address,groupName))
					{
						Prompt.showAlert(LocalizedStrings.getString(1011),AlertType.ERROR, parent);
						return;
					}
					UiWindowManager.show(Prompt.createPromptWithCommand(null, LocalizedStrings.getString(1035), null, this));
					// The action must change before the search is sent, so that processResponse
					// reads the reply as a search result. The search uses the raw input, not the
					// normalized address.
					action = 11;
					game.session.searchUsers("USER_ID", user, 1, "", -1, this, 0, true);
					return;
				}
			}
			else if (action==9)
			{
				// OK on the profile form goes through the same confirmed path as a prompt answer,
				// with behavior 0.
				onStatus("", 0, 0, true);
				return;
			}
		}
		else if (action==10 && cmd==editCommand)
		{
			String nickname = game.session.contactList.getNicknameByName(address);
			// The edit screen is a new action-5 page with this page as its parent. Calling its
			// onSessionEnd shows the nickname prompt at once.
			BlockPage aPage = new BlockPage(game,this,(short)5,address,nickname,groupName);
			aPage.onSessionEnd();
			return;
		}
		// Every other command, and OK for any other action, returns to the parent screen.
		parent.onSessionEnd();                              // Otherwise return to the parent screen
	}

	public final void prepareScreen()
	{

	}

	public final void onSessionEnd()
	{

		if (action==4)
		{
			// When the list is full, an error alert goes to the parent and no form is built.
			if (game.session.contactList.isListFull())
			{
				Prompt.showAlert(LocalizedStrings.getString(1008),AlertType.ERROR, parent);
				return;
			}
			else
			{
				int i=0;
				ItemList form = new ItemList(this);
				form.append(FormItem.createTitle(form, LocalizedStrings.getString(1000)));
				addressInput = (FormItem)Prompt.createTextEntry(form, LocalizedStrings.getString(1020), address);
				form.append(addressInput);
				if (!(AppConfig.isConfigEnabled((short)119)))
				{
					nameInput = (FormItem)Prompt.createTextEntry(form,LocalizedStrings.getString(1022),displayName);
					nameInput.setFlags(0);
					form.append(nameInput);
				}
				String[] groups=game.session.contactList.getGroupNames();
				if (groups.length>1)
				{
					int selectedGroup=0;
					String myNickname=game.session.getContactListId();
					// The group names are reordered around this user's contact list id. The group
					// matching groupName is preselected, or the first group if none matches; for
					// example, a match at groups[2] gives selectedGroup 2.
					groups=MiscUtils.sortWithFirst(groups,myNickname);

					if (!MiscUtils.isEmpty(groupName))
					{
						for (i=0;i<groups.length;i++)
						{
							if (groups[i].equals(groupName))
							{
								selectedGroup=i;
								break;
							}
						}
					}
					groupChoice = FormItem.createChoiceGroup(form, LocalizedStrings.getString(1088), 1,groups, null);
					groupChoice.setSelected(selectedGroup,true);
					form.append(groupChoice);
				}
				else
				{
					// With only one group no chooser is shown. This relies on getGroupNames
					// returning at least one name.
					groupName=groups[0]; // Use 1st group as default
				}
				form.addCommand(ItemList.okCommand);
				// OK is added as a command, while stop is the default.
				form.setDefaultCommand(ItemList.stopCommand);
				form.setSelectedItem(addressInput);
				UiWindowManager.show(form);
			}
		}
		else if (action==5)
		{
			Prompt aPrompt = new Prompt(game,this);
			// The prompt is prefilled with the current nickname, and its result returns through
			// onStatus with behavior 0 and action 5.
			String nickname = game.session.contactList.getNicknameByName(address);
			aPrompt.initLabeledInput(LocalizedStrings.getString(19),
											LocalizedStrings.getString(28),
									nickname, LocalizedStrings.getString(33),0,20,false,null,0,false,!AppConfig.isModeFive());
			aPrompt.onSessionEnd();
		}
		else if (action==9)
		{
			ItemList form = new ItemList(this);
			form.append(FormItem.createTitle(form, LocalizedStrings.getString(11)));
			form.addCommand(ItemList.okCommand);
			form.setDefaultCommand(ItemList.stopCommand);
			displayInput = FormItem.createTextField(form,LocalizedStrings.getString(1001), AppConfig.getConfigString((short)138));
			form.append(displayInput);
			form.setSelectedItem(displayInput);

			String label=LocalizedStrings.getString(1037);
			String[] choices=ContactList.getPresenceNames();
			int[] choiceIds=ContactList.getIconIds();
			AppConfig.getConfigInt((short)116);

			int presenceOption=AppConfig.getConfigInt((short)7);

			// The stored presence setting is a sort-order value, so the loop turns it back into a
			// list position; if no entry matches, the first choice is selected. For example,
			// sortOrder {2,0,1} and setting 0 give index 1.
			int[] sortOrder = AppConfig.getSortOrder();
			int index=0;
			for (int i=0;i<sortOrder.length;i++)
			{
				if (sortOrder[i]==presenceOption)
				{
					index=i;
					break;
				}
			}
			presenceChoice = FormItem.createChoiceGroup(form,label,1,choices,choiceIds);
			presenceChoice.setSelected(index,true);
			form.append(presenceChoice);

			String tmpLabel = LocalizedStrings.getString(98);
			String[] moodMessages = MiscUtils.splitSemicolons(LocalizedStrings.getString(1087));
			int[] ids = ContactList.moodIconIds;
			int option=AppConfig.getConfigInt((short)129);

			moodChoice = FormItem.createChoiceGroup(form,tmpLabel,1,moodMessages,ids);
			// Unlike presence, the stored mood setting is used directly as the choice index.
			moodChoice.setSelected(option,true);
			form.append(moodChoice);
			UiWindowManager.show(form);
		}
		else if (action==10)
		{
			int index = game.session.contactList.indexOf(address);
			ItemList infoList=Prompt.createInfoPrompt(LocalizedStrings.getString(1027), null, ItemList.okCommand, this);

			infoList.centerItems = false;


			if (!(AppConfig.isConfigEnabled((short)119)))
			{
				infoList.addCommand(editCommand);
			}
			String nickname = game.session.contactList.getNickname(index);
			if (!MiscUtils.isEmpty(nickname))
			{
				infoList.append(FormItem.createText(infoList, LocalizedStrings.getString(1022), false, true, -1, true, false));
				infoList.appendAll(FormItem.createWrappedItems(infoList, nickname, false, true, 255, false, true));
			}

			String name=game.session.contactList.getAltName(index);

			if (!MiscUtils.isEmpty(name))
			{
				infoList.append(FormItem.createText(infoList, LocalizedStrings.getString(1001), false, true, -1, true, false));
				infoList.appendAll(FormItem.createWrappedItems(infoList, name, false, true, 255, false, true));
			}

			// For an address not found in the list, index is -1 and the status section is left
			// out.
			if (index!=-1)
			{
				String stringIcon=game.session.contactList.getStatusText(game.session.contactList.isMarkedIndex(index),game.session.contactList.getStatus(index));
				int aliastype=game.session.contactList.getIconState(address);
				infoList.append(FormItem.createText(infoList, LocalizedStrings.getString(23), false, true, -1, true, false));
				infoList.append(FormItem.createImageWithLayout(infoList, aliastype, null,0,1, false, false, true));
				infoList.appendAll(FormItem.createWrappedItems(infoList, stringIcon, false, true, 255, false, false));
			}

			if (!AppConfig.isModeTwo())
			{
				int mood = game.session.contactList.getMoodIndex(address);
				// The mood text is picked by index from a semicolon-separated string; mood 0 is
				// shown without an icon.
				String aliasText = MiscUtils.splitSemicolons(LocalizedStrings.getString(1087))[mood];
				int aliastype = game.session.contactList.getMoodIconId(address);
				infoList.append(FormItem.createText(infoList,  LocalizedStrings.getString(98), false, true, -1, true, false));

				if (mood!=0)
				{
				infoList.append(FormItem.createImageWithLayout(infoList, aliastype, null,0,1, false, false, true));
				infoList.appendAll(FormItem.createWrappedItems(infoList, aliasText, false, true, 255, false, false));
				}
				else
				{
				infoList.appendAll(FormItem.createWrappedItems(infoList, aliasText, false, true, 255, false, true));
				}

			}

			infoList.append(FormItem.createText(infoList, LocalizedStrings.getString(13), false, true, -1, true, false));
			String deviceType=game.session.contactList.getClientType(index);
			boolean marked=game.session.contactList.isMarked(address);
			String categoryLabel=ContactList.getCategoryLabel(deviceType,marked);
			infoList.appendAll(FormItem.createWrappedItems(infoList,categoryLabel,false,true,255,false,true));

			String stringN=game.session.contactList.getAttribute(index,"N");
			// The N attribute is split on semicolons; the second part is shown before the first,
			// and both need at least two parts to be shown at all.
			String[] nameAttr = MiscUtils.split(stringN,';');
			if (nameAttr!=null)
			{
				if (nameAttr.length>=2)
				{
					if (!MiscUtils.isEmpty(nameAttr[1]))
					{
						infoList.append(FormItem.createText(infoList, LocalizedStrings.getString(1097), false, true, -1, true, false));
						infoList.appendAll(FormItem.createWrappedItems(infoList, nameAttr[1], false, true, 255, false, true));
					}
					if (!MiscUtils.isEmpty(nameAttr[0]))
					{
						infoList.append(FormItem.createText(infoList, LocalizedStrings.getString(1098), false, true, -1, true, false));
						infoList.appendAll(FormItem.createWrappedItems(infoList, nameAttr[0], false, true, 255, false, true));
					}
				}
			}

			String email =game.session.contactList.getAttribute(index,"EMAIL;INTERNET");

			if (!MiscUtils.isEmpty(email))
			{
				infoList.append(FormItem.createText(infoList, LocalizedStrings.getString(1099), false, true, -1, true, false));
				infoList.appendAll(FormItem.createWrappedItems(infoList, email, false, true, 255, false, true));
			}
			String label;
			if (AppConfig.isModeTwo())
			{
				label = LocalizedStrings.getString(56);
			}
			else
			{
				label = LocalizedStrings.getString(1021);
			}

			infoList.append(FormItem.createText(infoList, label, false, true, -1, true, false));
			infoList.appendAll(FormItem.createWrappedItems(infoList, AppConfig.normalizeAddress(address), false, true, 255, false, true));

			UiWindowManager.show(infoList);
		}
		else
		{
			Prompt aPrompt = new Prompt(game,this);
			Object stubItem =null;
			if (action==1)
			{
				stubItem=LocalizedStrings.getString(1026);
			}
			else if (action==3||action==6)
			{
				stubItem=LocalizedStrings.getString(1015);
			}
			else if (action==2)
			{
				stubItem=LocalizedStrings.getString(1084);
			}
			// Every action not handled above shows messages[0] as a confirmation, and the user's
			// answer arrives in onStatus.
			aPrompt.initMessage(null,messages[0],false,null,0,false);
			aPrompt.onSessionEnd();
		}
	}

	public final void handle(int code, String url, Response response, Object misc)throws Exception
	{
		// Local state is updated first, then the decoded reply goes to the session. The response
		// must be a BinaryResponse and misc an Integer.
		processResponse(code, url, response, misc);
		game.session.handle(code, url, ((BinaryResponse)response).decode(), misc);
	}

	private void processResponse(int code, String url, Response response, Object misc) throws Exception
	{
		BinaryResponse incoming = (BinaryResponse)response;

		// In action 6 a flag of 0 is treated as the block reply and 1 as a delete reply.
		int multipleFlag = ((Integer)misc).intValue();
		boolean notify=false;
		boolean groupAdded=false; // Indicate a group is added
		if (code==0)
		{
			String wvCode = incoming.getStatus();
			// 200 is passed to the parser as the fallback for a missing or non-numeric status.
			int codeNumber = MiscUtils.parseIntOr(wvCode,200);

			DebugLog.log("BlockMgr.WvCallback - code: "+wvCode+", codeNumber: "+codeNumber);
			// Besides normal success, action 3 also accepts 531, so the delete still completes
			// locally.
			if (AppConfig.isSuccessCode(wvCode) || action==3 && codeNumber==531)
			{
				String notifyMessage = "";
				if (action==1)
				{
					game.session.contactList.setBlocked(address,true);
					String nickname = game.session.contactList.getDisplayName(address);
					notifyMessage=LocalizedStrings.getFormattedString(1046,new String[]{nickname});
					notify=true;
				}
				if (action==2)
				{
					game.session.contactList.setBlocked(address,false);
					String nickname = game.session.contactList.getDisplayName(address);
					notifyMessage=LocalizedStrings.getFormattedString(1047,new String[]{nickname});
					notify=true;
				}
				if (action==3)
				{
					String nickname = game.session.contactList.getDisplayName(address);
					notifyMessage=LocalizedStrings.getFormattedString(1006,new String[]{nickname});
					notify=false;
					// Each reply lowers the count, and the method returns early until the last one
					// arrives; only then is the contact removed from the login flow and the
					// session.
					remaining--;
					if (remaining>0)
						return;
					if (game.loginFlow!=null)
					{
						game.loginFlow.removeContact(address);
					}

					game.session.removeContact(address);
					game.session.contactList.markDirty();
				}
				if (action==6)
				{
					if (resultMessage==null)
						resultMessage="";
					if (multipleFlag==0)
					{
						game.session.contactList.setBlocked(address,true);
						String nickname = game.session.contactList.getDisplayName(address);
						notifyMessage=LocalizedStrings.getFormattedString(1046,new String[]{nickname});
						if (resultMessage!="")
						{
							resultMessage=LocalizedStrings.getFormattedString(69,new String[]{nickname});
						}
						else
						{
							resultMessage=notifyMessage;
						}
						notify=true;
					}
					else if (multipleFlag==1)
					{
						String nickname = game.session.contactList.getDisplayName(address);
						if (game.loginFlow!=null)
						{
							game.loginFlow.removeContact(address);
						}
						notifyMessage=LocalizedStrings.getFormattedString(1006,new String[]{nickname});
						notify=true;
					}
					// The local removal and the final message wait until every block and delete
					// reply has been counted.
					pending--;
					if (pending>0)
						return;
					String nickname = game.session.contactList.getDisplayName(address);
					game.session.removeContact(address);

					if (resultMessage!="")
					{
						resultMessage=LocalizedStrings.getFormattedString(69,new String[]{nickname});
					}
					else
					{
						resultMessage=notifyMessage;
					}
				}
				if (action==11)
				{
					// US may hold a Vector of records whose first element is an address, or a
					// single String, which is wrapped into a one-record set. Any other value
					// leaves the set empty.
					Vector resultSet=new Vector();
					Object resultObj = incoming.getValue("US");
					if (resultObj instanceof Vector)
					{
						resultSet=(Vector)resultObj;
					}
					try
					{
						if (resultObj instanceof String)
						{
							resultSet=new Vector();
							Vector aRecord=new Vector();
							aRecord.addElement(resultObj);
							resultSet.addElement(aRecord);
						}
					}
					catch(Exception ex)
					{
						DebugLog.log("BlockMgr. Exception in parsing search result");
					}
					// a single match is added directly
					if (resultSet.size()==1)
					{
						String oldAddress=address;
						address=(String)((Vector)resultSet.elementAt(0)).elementAt(0);
						address=AppConfig.normalizeAddress(address);

						// A display name is filled in from the typed address only when it is still
						// empty (not null) and the found address is outside that domain.
						if ((!address.endsWith("@carrier.example"))&&displayName!=null&&displayName.length()==0)
						{
							displayName=AppConfig.stripDomain(oldAddress);
						}
						action=4;
						game.session.addNickname(groupName,displayName,address, this, 0, true);
						return;
					}
					resultMessage=LocalizedStrings.getString(1009);
				}

				if (action==4)
				{
					// A successful add updates the local list. With setting 119 on, the display
					// name is taken from the UN list of the reply.
					game.session.contactList.addToGroup(address,groupName);
					if (AppConfig.isModeThree())
					{
						game.session.contactList.setBlocked(address,false);
					}
					if (AppConfig.isConfigEnabled((short)119))
					{
						displayName=resolveUserAddress(incoming,address);
					}
					game.session.contactList.setNickname(address,displayName);
					game.session.requestPresenceFor(address);
					String name = game.session.contactList.getDisplayName(address);
					notifyMessage=LocalizedStrings.getFormattedString(1003, new String[]{name});
					game.session.contactList.markDirty();
					notify=true;
					groupAdded=true;
				}

				if (action==5)
				{
					game.session.contactList.setNickname(address,displayName);
					notifyMessage=LocalizedStrings.getFormattedString(1004,new String[]{displayName});
					game.session.contactList.markDirty();
					notify=true;
				}

				if (action==9)
				{
					notifyMessage=LocalizedStrings.getString(1095);
					AppConfig.setConfigString((short)138,displayNameValue);
					AppConfig.setConfigInt((short)7,presenceIndex);
					AppConfig.setConfigInt((short)129,moodIndex);
					game.session.requestPresenceFor(null);
					if (game.loginFlow!=null) game.loginFlow.refreshHeader();
				}

				// The login flow is refreshed only when notify is set, and the group is passed
				// only for a new contact.
				if (notify&&game.loginFlow!=null)
				{
					DebugLog.log("Refreshing parent window");
					if (groupAdded)
					{
						game.loginFlow.updateContact(address, groupName);
					}
					else
					{
						game.loginFlow.updateContact(address, null);
					}
					if (action==5)
					{
						game.loginFlow.markDirty();
					}
				}

				// The alert is held back while the transport is suspended or replies are still
				// outstanding; resultMessage, when set, replaces notifyMessage.
				if (!TransportEngine.suspended && pending<=0)
				{
					Prompt.showAlert(resultMessage==null?notifyMessage:resultMessage, AlertType.CONFIRMATION, parent);
				}
				return;
			}

			// For add and search, these two codes get the session's own error text; every other
			// failure falls through to showError.
			if (action==4 && (codeNumber==531||codeNumber==403))
			{
				if (!TransportEngine.suspended)
				{
					Prompt.showAlert(game.session.getErrorMessage(codeNumber, (short)2),AlertType.ERROR, parent);
				}
				return;
			}
			if (action==11 && (codeNumber==531||codeNumber==403))
			{
				if (!TransportEngine.suspended)
				{
					Prompt.showAlert(game.session.getErrorMessage(codeNumber, (short)2),AlertType.ERROR, parent);
				}
				return;
			}
		}
		if (!TransportEngine.suspended)
		{
			showError();
		}
	}

	private String resolveUserAddress(BinaryResponse incoming,String aAddress)
	{
		// Scans the UN list from its last record to its first. A record is either a plain contact
		// String, which has no name, or a Vector of name and contact. The first matching record
		// supplies the name. A missing or malformed list leaves the name empty, and the result is
		// normalized in every case.
		String result="";
		try
		{
			Vector groups = (Vector)incoming.getValue("UN");
			int i=groups.size();
			while (i!=0)
			{
				String aName="";
				String aContact="";
				Object rec = groups.elementAt(i-1);
				if (rec instanceof String)
				{
					aContact=(String)rec;
				}
				else
				{
					aName = (String)((Vector)rec).elementAt(0);
					aContact = (String)((Vector)rec).elementAt(1);
				}
				if (AppConfig.sameAddress(aContact,aAddress))
				{
					result=aName;
					break;
				}
				i--;
			}
		}
		catch(Exception ex)
		{
			// missing or malformed list: keep the empty name
		}
		result=AppConfig.normalizeAddress(result);
		return result;
	}

	public final void onStatus(String result, int selection, int behavior, boolean confirmed)
	{
		// An unconfirmed answer just returns to the parent. Behavior 0 commits the current action,
		// 100 runs block-by-search, and any other behavior treats result as a chosen address.
		if (confirmed)
		{
			if (behavior==0)
			{
				if (action==1)
				{
					UiWindowManager.show(Prompt.createPromptWithCommand(null, LocalizedStrings.getString(1035), null, this));
					game.session.blockContact(address,this,0,true);
					// These follow-up calls pass no listener, so only the blockContact reply
					// reaches handle.
					game.session.addNickname("~PEP1.0_blocklist","",address,null,0,false);
					game.session.hidePresenceFrom(address,false,null,0,false);
					return;
				}
				if (action==2)
				{
					UiWindowManager.show(Prompt.createPromptWithCommand(null, LocalizedStrings.getString(1035), null, this));
					game.session.unblockContact(address,this,0,true);
					game.session.removeNickname("~PEP1.0_blocklist","",address,null,0,false);
					game.session.showPresenceTo(address,false,null,0,false);
					return;
				}
				if (action==3)
				{
					UiWindowManager.show(Prompt.createPromptWithCommand(null, LocalizedStrings.getString(1035), null, this));
					// deleteContact returns how many replies to expect, and processResponse counts
					// them down in remaining.
					remaining=game.session.deleteContact("",address,this,0,true);
					return;
				}
				if (action==5)
				{
					displayName = result;
					UiWindowManager.show(Prompt.createPromptWithCommand(null, LocalizedStrings.getString(1035), null, this));
					game.session.addNickname(groupName, displayName, address,this,0,true);
					return;
				}
				if (action==4)
				{
					DebugLog.log("CommitData on ACTION_ADD should never occur in BlockMan");
					return;
				}
				if (action==9)
				{
					// An empty display name falls back to the configured address without its
					// domain.
					String nickname = displayInput.getText().trim();
					if (MiscUtils.isEmpty(nickname))
					{
						nickname=AppConfig.stripDomain(AppConfig.getConfigString((short)101));
					}
					int presence = presenceChoice.indexOfSelected();
					// This reverses the lookup in onSessionEnd: the selected position is mapped
					// through the sort order to the stored value, and -1 gives an empty presence
					// text.
					presenceIndex=AppConfig.getSortOrder()[presence];
					String presenceMsg=presenceIndex!=-1?AppConfig.presenceNames[presenceIndex]:"";
					moodIndex = moodChoice.indexOfSelected();
					String mood = AppConfig.moodNames[moodIndex];

					UiWindowManager.show(Prompt.createPromptWithCommand(null, LocalizedStrings.getString(1094), null, this));
					// Unchanged fields are blanked (presence and nickname to empty, mood to
					// NOMOOD) so the update carries only changes; when nothing is left to send,
					// control falls through to the parent.
					if (AppConfig.presenceNames[AppConfig.getConfigInt((short)7)]==AppConfig.presenceNames[presenceIndex])
					{
						presenceMsg="";
					}
					// displayNameValue keeps the stored name unless a different, non-empty
					// nickname was entered; it is saved once the update succeeds.
					displayNameValue=AppConfig.getConfigString((short)138);
					if (!nickname.equals(AppConfig.getConfigString((short)138)) && !MiscUtils.isEmpty(nickname))
					{
						displayNameValue=nickname;
					}
					else
					{
						nickname="";
					}

					if (AppConfig.getConfigInt((short)129)==moodIndex)
					{
						mood="NOMOOD";
					}
					if (!MiscUtils.isEmpty(presenceMsg)||!MiscUtils.isEmpty(nickname)||mood!="NOMOOD")
					{
						game.session.updatePresence("", presenceMsg, nickname, presenceMsg, mood,true,null,false ,false,true,this,0, false);
						return;
					}
				}
				parent.onSessionEnd();
				return;
			}
			if (behavior==100)
			{
				UiWindowManager.show(Prompt.createPromptWithCommand(null, LocalizedStrings.getString(1035), null, this));
				// Selection 1 blocks the address and deletes it. pending is the delete count plus
				// one for the block reply, so a count of 2 means three replies before the alert.
				if (selection==1)
				{
					game.session.blockContact(address,this,0,true);  // Block self address
					pending=game.session.deleteContact("",address,this,1,true);   // then block contacts
					pending++;
					return;
				}
				pending=game.session.deleteContact("",address,this,1,true);
				return;
			}
			// selectedMode keeps only the first selection it receives.
			if (selectedMode<0)
			{
				selectedMode=selection;
			}
			// The result is taken as an address, and a nickname prompt for it follows.
			address=AppConfig.normalizeAddress(result);
			Prompt aPrompt = new Prompt(game,this);
			String nickname = game.session.contactList.getNicknameByName(address);
			aPrompt.initLabeledInput(LocalizedStrings.getString(1000),
											LocalizedStrings.getString(28),
									nickname, LocalizedStrings.getString(33),0,20,false,null,0,false,true);
			aPrompt.onSessionEnd();
			return;
		}
		parent.onSessionEnd();
	}
}
