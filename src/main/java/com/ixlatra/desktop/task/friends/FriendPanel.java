/*
 * An SWT task panel that lists the user's friends and lets them edit one friend at a time:
 * nickname, whether local backup space is offered, where that friend's backups are stored, and how
 * much space is allowed. Social network updates rebuild the list, and picking an entry binds the
 * form fields to that friend's UserModel. Edits are checked on each form event to enable saving
 * and to warn about possible data loss. Saving and removal change no model here; they send
 * FriendSubmitEvent or RemoveFriendEvent to registered listeners. The panel also observes backup
 * stats for the selected friend's source computers to show the space they use.
 */
package com.ixlatra.desktop.task.friends;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.User;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.actions.ShowFriendsAction;
import com.ixlatra.desktop.actions.ShowLocalRestore;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.Location;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupServerStatsModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.QuotaField;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.form.ModelFormFieldCheckbox;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.layout.MigFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class FriendPanel extends TaskPanel implements FormEvent.Listener {

	private static final Logger log = LoggerFactory.getLogger(FriendPanel.class.getName());
	private final SocialNetworkModel social;
	private final ConfigModel config;
	private final BackupStatsCollection allBackupStats;

	/**
	 * Kept in the same order as the entries of the friends list widget, because getSelected maps
	 * the widget's selection index straight into this list, so the two must always be rebuilt
	 * together.
	 */
	private final List<UserModel> users = new ArrayList<UserModel>();
	/**
	 * Id of the friend whose stats are held in backupStats, or null when none are held;
	 * updateStats compares it with the current selection to decide whether to subscribe again.
	 */
	private Integer selectedUserId = null;
	/**
	 * Stats models of the selected friend's source computers; the panel observes each one until
	 * setupBackupStats replaces them.
	 */
	private final List<BackupServerStatsModel> backupStats = new ArrayList<BackupServerStatsModel>();
	/**
	 * Forwarded unchanged in FriendSubmitEvent; revert sets it back to false whenever a friend's
	 * values are reloaded.
	 */
	private boolean confirmChangeLocation = false;
	private final CPGridFormBuilder form; 
	private final CPGridFormBuilder allFriendsForm;
	private final org.eclipse.swt.widgets.List friends;
	private final Link add;
	private final CPMigFormBuilder friendForm;
	private final ModelFormFieldText<UserModel> nickname;
	private final Label name;
	private final Label username;
	private final Label allowLabel;
	private final ModelFormFieldCheckbox<UserModel> allow;
	private final Button remove;
	private final StyleableGroup backupGroup;
	private final CPGridFormBuilder backupForm;
	private final Location location;
	private final QuotaField offeredSpace;
	private final Label spaceUsed;
	private final Button restore;	
	private final FriendHelp help;	
	private final Label fill;
	private final SubmitForm submitForm;
	private final FriendHelp noFriendsHelp;

	private boolean showing = false;
	private Label listTitle;
	private MigFormBuilder allowForm;
	private Label locationLabel;
	private GridFormBuilder allowedSpaceForm;
	private Button otherButton;

	public FriendPanel(Composite parent) {
		super(parent, "button_task_friends", false);
    	// Used by the restore button's listener to reach getSelected on the panel from inside its
    	// anonymous class.
    	final FriendPanel self = this;
		setBackgroundMode(SWT.INHERIT_DEFAULT);
		final AppModel app = AppModel.getInstance();
    	this.social = app.getSocial();
    	// Registers for social model changes so the friend list is rebuilt through
    	// handleModelUpdate(SocialNetworkModel).
    	social.addObserver(this);
    	
    	this.config = app.getConfigModel();
    	this.allBackupStats = app.getBackupStats();
    	this.form = new CPGridFormBuilder(this);

    	new GridLayoutDataBuilder(this).fill(true, true);

    	this.allFriendsForm = form.createForm(2);    	
			this.listTitle = allFriendsForm.createLabel("listTitle");
			this.friends = allFriendsForm.createList();
			friends.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Binds the fields to the newly picked friend; revert then reloads their
					// values, dropping any unsaved edits made for the previous friend.
					setFriendSelection(friends.getSelectionIndex());
					revert();
				}
			});
			this.friendForm = new CPMigFormBuilder(allFriendsForm.createChild());
	    		friendForm.addListeners(this);
				friendForm.createLabel("nickname");
				final Text nicknameText = friendForm.createTextInput();
				this.nickname = new ModelFormFieldText<UserModel>(nicknameText) {
					@Override
					protected String getValueFromModel(UserModel m) {
						return m.getDisplayName();
					}
				};
				friendForm.createLabel("name");
				this.name = friendForm.createLabel();
				friendForm.createLabel("email");
				this.username = friendForm.createLabel();
				// allow local space to your computer
	    		this.allowForm = friendForm.createForm();
		    		allowForm.addListeners(this);
	    			this.allowLabel = allowForm.createLabel();
	    			final Button allowCheckbox = allowForm.createCheckbox();
					this.allow = new ModelFormFieldCheckbox<UserModel>(allowCheckbox) {
						@Override
						protected Boolean getValueFromModel(UserModel model) {
							return model.isOffered();
						}
					};
					allow.getControl().addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							// Shows or hides the backup settings at once from the unsaved checkbox
							// value; revert and handleModelUpdate later set the same inclusion
							// through the layout.
							backupForm.setVisible(allow.getValue());
						}
					});
				this.remove = friendForm.createButton("removeFriend");
				remove.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						handleRemoveFriend();
					}
				});
			this.add = allFriendsForm.createLink("inviteFriend");
			add.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					// SWT puts the clicked anchor's href into event.text, and that text is opened
					// in the browser.
					ActionManager.run(new LaunchBrowserAction(event.text, true));
				}
			});			
			this.help = new FriendHelp(allFriendsForm.getComposite());
			// Help starts out shown and backupForm starts excluded, below; revert swaps the two
			// depending on the allow checkbox.
			allFriendsForm.layout(help).include(true);
			
			backupGroup = allFriendsForm.createStyleableGroup("backup");
			backupGroup.setTitleFont(CPFont.PORTLET_TITLE);
			backupGroup.setTitleColor(CPColor.PORTLET_TITLE);
			backupGroup.setBorderColor(CPColor.PORTLET_BORDER);
			backupGroup.setBorderWidth(1);
				backupForm = new CPGridFormBuilder(backupGroup);
					backupForm.addListeners(this);
					this.locationLabel = backupForm.createLabel("location.label");
					this.location = new Location(backupForm.getComposite(), false);
					location.addFormListeners(this);
					backupForm.createLabel("allowedSpace");
					this.allowedSpaceForm = backupForm.createForm(5);
						allowedSpaceForm.addListeners(this);
						final Button automaticButton = allowedSpaceForm.createRadioButton();
						allowedSpaceForm.createLabel("allowedSpaceAutomatic");
						this.otherButton = allowedSpaceForm.createRadioButton();
						final Text quotaText = allowedSpaceForm.createTextInput(30);
						(new TextFilter(quotaText)).setMinNum(1).setMaxNum(999);
						allowedSpaceForm.createLabel("allowedSpaceSize");
						// QuotaField joins the automatic radio button, the other radio button and
						// the size text into a single value; isBackupDataLost treats a value of -1
						// as unlimited.
						this.offeredSpace = new QuotaField(quotaText, automaticButton, otherButton);
					backupForm.createLabel("spaceUsed");
					this.spaceUsed = backupForm.createLabel();
					restore = backupForm.createButton("button.guestRestore");
					restore.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent event) {
							// get the id from the model, which will be selected
							ActionManager.run(new ShowLocalRestore(self.getSelected().getUserId()));
						}
					});
			allFriendsForm.layout(backupForm).include(false);
			this.fill = allFriendsForm.createLabel();
			this.submitForm = allFriendsForm.createSubmitRow("button.save");
			submitForm.addListeners(this);
			allFriendsForm.addListeners(this);
		help.setSubmitForm(submitForm);					

	    // Shown in place of allFriendsForm when there are no friends; showPanelElements switches
	    // between them.
	    this.noFriendsHelp = new FriendHelp(this);
	    form.layout(noFriendsHelp).include(false);
	    // The list is still empty here, so the no-friends help is shown until the first social
	    // update arrives.
	    showPanelElements();
 	}

	@Override
	public void layoutControls() {
		// Must run after construction, since it refers to controls created in the constructor;
		// onShow calls it on every show.
		form.layout().margin(15, 8, 15, 15).spacing(0);
		form.layout(allFriendsForm).align(SWT.DEFAULT, SWT.TOP).fill(true, true);
		form.layout(noFriendsHelp).align(SWT.DEFAULT, SWT.TOP).fill(true, false);
	
		allFriendsForm.layout().compact();
		allFriendsForm.layout(listTitle).span(2);
		allFriendsForm.layout(friends).size(120, 135);
			allFriendsForm.layout(add).align(SWT.CENTER, -1);
		allFriendsForm.layout(friendForm).align(SWT.DEFAULT, SWT.TOP).fill(true, false).span(1, 2);
		allFriendsForm.layout(backupForm).fill(true, false).span(2).indentY(30);
		allFriendsForm.layout(fill).fill(true, true).span(2);
		allFriendsForm.layout(submitForm).fill(true, false).span(2);
		allFriendsForm.layout(help).fill(true, false).span(2).indentY(30);
		
			friendForm.layout().set(CPMigLayout.createForm().spacing(CPMigLayout.SPACING_BUTTONS).margins("0 15px 0 0"));
			friendForm.layout(nickname.getControl()).growx();
			// On Mac the read-only name labels get a small indent so they line up with the text
			// input above.
			if (SystemProperties.isOs (Os.Macintosh)) {
				friendForm.layout(name).indent(4, 0);
				friendForm.layout(username).indent(4, 0);	
			}
			friendForm.layout(nickname.getControl()).growx();
			friendForm.layout(allowForm).span(2);
			friendForm.layout(remove).span(2).align("center");
				allowForm.layout().margin("0");
			backupForm.layout().columns(3).margin(CPLayout.Portlet.MARGINS);
			backupForm.layout(locationLabel).align(SWT.DEFAULT, SWT.TOP).indent(0, 5);
			backupForm.layout(location).fill(true, false).span(2);
			backupForm.layout(allowedSpaceForm).span(2);
			if (SystemProperties.isOs (Os.Macintosh)) {
				backupForm.layout(spaceUsed).indent(0, 0);	
			}
				// make sure the compact layout on Mac looks ok and doesn't cut off text
				int spacing = SystemProperties.isOs (Os.Macintosh) ? 0 : 5; 
				allowedSpaceForm.layout().compact().spacing(spacing, spacing);
				allowedSpaceForm.layout(otherButton).indent(20, -1);
			backupForm.layout(restore).align(SWT.RIGHT, -1);
		// Lays out again all descendants so the changed layout data takes effect.
		layout(true, true);
	}

	private void setFriendSelection(final int index) {
		// An index of -1 is out of range, so SWT clears the selection; getSelected then returns
		// null and the fields keep their previous models.
		friends.setSelection(index);
		final UserModel user = getSelected();
		if (user != null) {
			final String allowLabelText = getString("allow", user.getDisplayName());
			SWTUtil.setText(allowLabel, allowLabelText);
			final String title = backupGroup.getString("title", user.getDisplayName());
			backupGroup.setTitle(title);
			nickname.setModel(user);
			allow.setModel(user);
			offeredSpace.setModel(user);			
		}
	}

	private void updateStats() {
		final UserModel selected = getSelected();
		// Subscribes again when nothing is held yet or the held stats belong to a friend other
		// than the selected one.
		if (selected == null || selectedUserId == null || selected.getUserId() != selectedUserId) {
			setupBackupStats();
		}
		
		long usedBytes = 0;
		long lastBackupTime = -1;
		// Adds up manifest sizes of all non-empty stats, so two source computers holding 2 GB and
		// 3 GB show 5 GB used.
		for (final BackupServerStatsModel bs : backupStats) {
			if (bs != null && !bs.isEmpty()) {
				usedBytes += bs.getManifestSize();
				if (lastBackupTime < 1 || bs.getLastBackupTimestamp() < lastBackupTime) {
					lastBackupTime = bs.getLastBackupTimestamp();
				}
			}
		}		
		final String usedText = Formatter.getFileSizeString(usedBytes);
		spaceUsed.setText(usedText);		
    	layout(true, true);
	}

	private void setupBackupStats() {
		final UserModel selected = getSelected();
		for (final BackupServerStatsModel bs : backupStats) {
			// Observers are removed before clearing so the previous friend's stats no longer call
			// updateStats.
			bs.removeObserver(this);
		}
		backupStats.clear();
		selectedUserId = null;
		
		if (selected != null) {
			selectedUserId = selected.getUserId();
			final List<ComputerModel> allUserComputers = social.getUserComputers(selected.getUserId());
			for (final ComputerModel cm : allUserComputers) {
				// Only source computers count; each one's stats are looked up by GUID in the
				// shared collection.
				if (cm.isSource()) {
					final BackupServerStatsModel bs = allBackupStats.getSourceBackupStats(cm.getGuid());
					bs.addObserver(this);
					backupStats.add(bs);
				}
			}
		}
	}	
	
	public void handleEvent(MessageItem.Event.MessageItemShowPanelEvent event) {
		// nothing to do here, onShow handles the layout
	}	

	protected void handleRemoveFriend() {
		UserModel selected = getSelected();
		if (selected == null) {
			// The remove button is disabled when nothing is selected, so this branch is not
			// reached through the UI.
			assert false;
			return;
		}
		
		final String title = form.getString("warning.message.title");
		final String removeMessage = form.getString("removeMessage");
		final String confirm = getString("Global.confirm");
		final CPMessageBox mb = new CPMessageBox(getShell());
			mb.setTitle( title )
				.setMessage( removeMessage )
				.setConfirm( confirm )
				.setButtonStyle (MessageBox.ButtonStyle.OKCANCEL);
		mb.open();
		MessageBox.ButtonId result = mb.getResult();
		// Only a confirmed OK starts the removal, which is done by listeners of RemoveFriendEvent;
		// the submit row is set to loading first.
		if ( result == MessageBox.ButtonId.OK) {
			submitForm.setLoading();
			this.sendEvent(new Event.RemoveFriendEvent( this, selected.getUserId() ));
		}
	}	
	
	private void selectFriend(final int userId) {
		// get all the models from social model
		UserModel requestedUser = social.getUsers().getUser(userId);
		int index = users.indexOf(requestedUser);
		if (index >= 0) {
			// use that index to set the friend selection
			setFriendSelection(index);
			revert(); 
		} else {
			// A DebugException is created only so the warning log carries a stack trace.
			DebugException e = new DebugException("Unable to select user, not found. userId=" + userId);
			log.warn(e.toString(), e);
		}
		
	}	

	public void handleModelUpdate(SocialNetworkModel model ) {
		// An empty model is ignored, leaving the current list and selection in place.
		if (model.isEmpty()) {
			return;
		}
		final List<UserModel> userList = model.getUsers().getFriends();
		// The list counts as changed when its size differs or any position holds a different user
		// id; for example [5, 7] against [5, 9] is changed, while the same ids in the same order
		// leave list and observers untouched.
		boolean changed = users.size() != userList.size();
		for (int i = 0; !changed && i < users.size(); i++) {
			final UserModel current = users.get(i);
			final UserModel proposed = userList.get(i);
			changed |= current.getUserId() != proposed.getUserId();
		}
		if (changed) {
			// The selection is read before removeAll, because clearing the widget also clears its
			// selection.
			final UserModel selected = getSelected();
			for (final UserModel um : users) {
				um.removeObserver(this);
			}
			users.clear();
			users.addAll(userList);
			for (final UserModel u : users) {
				u.addObserver(this);
			}
			friends.removeAll();
			for (final UserModel um : users) {
				friends.add(um.getDisplayName());
			}
			showPanelElements();
			boolean friendsExist = friends.getItemCount() > 0;
			if (friendsExist) {
				// A previously selected friend who is still present is selected again at its new
				// position; revert then reloads the fields or, with no selection, shows the help.
				if (selected != null) {
					final int index = users.indexOf(selected);
					if (index >= 0) {
						setFriendSelection(index);
					}				
				} 
				revert();
			}
		}
		// Stats are subscribed again on every social update, even when the friend list did not
		// change.
		setupBackupStats();
		updateStats();
	}

	private void showPanelElements() {
		// Switches between the friend form and the no-friends help, and hides the editing fields
		// and disables removal while nothing is selected.
		boolean friendsExist = friends.getItemCount() > 0;
		boolean friendSelected = getSelected() != null;
		friendForm.setVisible(friendSelected);
		remove.setEnabled(friendSelected);
		form.layout(allFriendsForm).include(friendsExist);
		form.layout(noFriendsHelp).include(!friendsExist);
		layout(true, true);
	}	
	
	public void handleModelUpdate(final UserModel model) {		
		assert model != null;
		// The list entry is found by position in users and its text is rewritten only when the
		// display name differs.
		int index = users.indexOf(model);
		if (index >=0) {
			String currentName = friends.getItem(index);
			String modelName = model.getDisplayName();
			if (!currentName.equals(modelName)) {
				friends.setItem(index, model.getDisplayName());
			}
		}
		
		final UserModel selected = getSelected();
		// Changes to a user other than the selected one only refresh that user's list entry. With
		// no selection the fields below are left alone.
		if (selected == null || selected.getUserId() != model.getUserId()) {
			return;
		}
		
		nickname.update(false);
		allow.update(false);
		offeredSpace.update(false);
		name.setText(model.getFullName());
		username.setText(model.getUsername());
		final String allowLabelText = getString("allow", model.getDisplayName());
		SWTUtil.setText(allowLabel, allowLabelText);
		final String title = backupGroup.getString("title", model.getDisplayName());
		backupGroup.setTitle(title);
		// The backup settings follow the allow checkbox, and the help is shown in their place when
		// space is not offered.
		allFriendsForm.layout(backupForm).include(allow.getValue());
		allFriendsForm.layout(help).include(!allow.getValue());
		// Field values may have changed, so the save button state and data-loss warning are
		// computed again.
		handleFormChanged();
		layout(true, true);
	}

	public void handleModelUpdate( final BackupServerStatsModel model) {
		updateStats();
	}

	private UserModel getSelected() {
		// Relies on users matching the widget order; with no selection the index is -1 and null is
		// returned.
		final int index = friends.getSelectionIndex();
		if (index >= 0) {
			return users.get(index);
		}
		return null;
	}

	private void save() {		
		final Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();
		validate(errors);
		
		// Any validation error is shown and nothing is sent.
		if (errors.size() > 0) {
			submitForm.showErrors(errors);
			return;
		}
		
		final UserModel selected = getSelected();
		User user = null;
		// A User clone is made only when one of the three user fields was edited; otherwise user
		// stays null in the event.
		boolean changed = nickname.isModified();
		changed |= allow.isModified();
		changed |= offeredSpace.isModified();
		if (changed) {
			user = (User)selected.getUserObject().clone();
			user.setNickname(nickname.getValue());
			user.setOfferedBytes(offeredSpace.getValue());
			user.setOffered(allow.getValue());
		}
		
		UserConfig userConfig = null;
		// A config clone is made only when the location changed to a non-null path; clearing the
		// location alone produces no config.
		changed = isManifestPathModified() && location.getFile() != null; 
		if (changed) {
			// The config is cloned so the edited path is not written into the live configuration
			// before listeners handle the event.
			userConfig = (UserConfig)config.getConfig().socialNetwork.userConfigs.get(selected.getUserId()).clone();
			final String path = location.getFile();
			userConfig.manifestPath.setValue(path);
		}
		
		submitForm.setLoading();
		this.sendEvent(new Event.FriendSubmitEvent(this, selected.getUserId(), user, userConfig, confirmChangeLocation ));
	}

	private void validate(final Set<CPErrors.Error> errors) {
		if (!LangUtils.hasValue(nickname.getValue())) {
			errors.add(new CPErrors.Error(CPErrors.Global.BLANK_NAME));
		}
	}

	private void revert() {
		final UserModel selected = getSelected();
		showPanelElements();

		if (selected != null) { 
			// The checkbox is reloaded first so allow.getValue below reflects the model when
			// choosing between backup settings and help.
			allow.update(true);
			allFriendsForm.layout(backupForm).include(allow.getValue());
			allFriendsForm.layout(help).include(!allow.getValue());			
			nickname.update(true);
			offeredSpace.update(true);
			confirmChangeLocation = false;
			// An empty or missing manifest path clears the location field.
			final String manifestPath = config.getManifestPath(selected);
			if (LangUtils.hasValue(manifestPath)) {
				location.setFile(manifestPath);
			} else {
				location.setFile(null);
			}			
			// Refreshes the name and email labels and titles from the model, which
			// setFriendSelection does not do.
			handleModelUpdate(selected);
		} else {
			allFriendsForm.layout(backupForm).include(false);
			allFriendsForm.layout(help).include(true);			
		}
		handleFormChanged();
		// Stats are refreshed last so they match the friend now selected.
		updateStats();
	}

	private boolean isModified() {
		final UserModel selected = getSelected();
		if (selected == null) {
			return false;
		}
		boolean changed = nickname.isModified();
		changed |= allow.isModified();
		// All four fields are checked, including the manifest path, which save handles apart from
		// the user fields.
		changed |= isManifestPathModified();
		changed |= offeredSpace.isModified();
		return changed;
	}
	
	private boolean isManifestPathModified() {
		boolean manifestPathChanged = false;
		String formManifestPath = location.getFile();
		String modelMandifestPath = config.getManifestPath(getSelected());
		// first check to see if the user is trying to change the manifestPath
		if (LangUtils.hasValue(formManifestPath) ? !formManifestPath.equals(modelMandifestPath) : LangUtils.hasValue(modelMandifestPath)) {
			manifestPathChanged = true;
		}
		return manifestPathChanged;
	}

	public void showErrors(final Collection<CPErrors.Error> errors) {
		// Reloads the fields before showing the errors from a failed save.
		revert();
		submitForm.showErrors(errors);
	}

	@Override
	public Class getEventClass() {
		return Event.ShowPanelEvent.class;		
	}

	@Override
	public boolean hide() {
		// With unsaved edits the first hide shows a save warning and refuses; a later hide while
		// the warning is shown, or while the list is not visible, discards the edits and lets the
		// panel hide.
		if (isModified()) {
			if (!this.submitForm.isWarning() && allFriendsForm.getComposite().isVisible()) {
				submitForm.showWarning("save.warning");
				return false;
			}
			revert();
		}
		return true;
	}

	@Override
	public void onShow(IEvent event) {
		showing = true;
		// Each show starts with no selection, so the help is shown unless the event names a friend
		// to select.
		setFriendSelection(-1);
		revert();
		if (event instanceof ShowFriendsAction) {
			final ShowFriendsAction action = (ShowFriendsAction) event;
			// Only positive user ids from ShowFriendsAction lead to a selection.
			if (action.getUserId() != null && action.getUserId() > 0) {
				selectFriend(action.getUserId());
			}
		} else if (event instanceof Event.ShowPanelEvent) {
			final Event.ShowPanelEvent showFriendEvent = (Event.ShowPanelEvent) event;			
			if (showFriendEvent.getUserId() != null) {
				selectFriend(showFriendEvent.getUserId());
			}
		}
		super.onShow(event);
		layoutControls();
		showing = false;
	}
	
	public boolean isBackupDataLost() {
		final UserModel selected = getSelected();
		if (selected == null) {
			return false;
		}

		// An offered size of -1 counts as unlimited, so model 10 GB against form -1 is no shrink,
		// while model -1 against form 5 GB is a shrink.
		final long allocatedCapacity = selected.getOfferedBytes() == -1 ? Long.MAX_VALUE : selected
				.getOfferedBytes();
		final long changedCapacity = offeredSpace.getValue() == -1 ? Long.MAX_VALUE : offeredSpace.getValue();

		// Data may be lost when a friend who was offered space is unchecked, or when the allowed
		// space gets smaller.
		final boolean notOffered = !allow.getValue() && selected.isOffered();
		final boolean offeredBytesShrink = allocatedCapacity > changedCapacity;

		return notOffered || offeredBytesShrink;
	}	

	public void handleEvent(final FormEvent.SubmitEvent event) {
		// The save button is enabled only while isModified is true, so submitting an unchanged
		// form does nothing.
		if (submitForm.isSubmitEnabled()) {
			save();
		}
	}
	
	public void handleEvent(FormEvent.ModifyEvent event) {
		handleFormChanged();
	}
	
	private void handleFormChanged() {
		// Form listeners are added in the constructor before submitForm is assigned, so an early
		// call would find it null.
		if (submitForm != null) {
			submitForm.setEnabled(isModified());
			if (isBackupDataLost()) {
				submitForm.showWarning("warning.dataLost");
			} else {
				submitForm.reset();
			}
		}
	}

	public void handleEvent(final FormEvent.CancelEvent event) {
		revert();
	}
	
	/**
	 * Events this panel sends to its listeners; addListener below subscribes to all three by
	 * default.
	 */
	public interface Event {

		public static class RemoveFriendEvent extends com.renrilin.event.Event {
			private static final long serialVersionUID = 2979111395960274051L;
			private final int userId;
			
			public RemoveFriendEvent( final Object source, final int userId ) {
				super( source );
				this.userId = userId; 
			}
			
			public int getUserId() {
				return userId;
			}
				
		}		
		public static class FriendSubmitEvent extends com.renrilin.event.Event {
			private static final long serialVersionUID = -152933802900174094L;
			private final int userId;
			private final User user;
			private final UserConfig userProps;
			private final boolean confirmChangeLocation;
			
			public FriendSubmitEvent(final Object source, final int lUserId, final User userClone,
					final UserConfig userProps, final boolean confirmChangeLocation) {
				super(source);
				this.userId = lUserId;
				this.user = userClone;
				this.userProps = userProps;
				this.confirmChangeLocation = confirmChangeLocation;
			}

			public int getUserId() {
				return userId;
			}

			public User getUser() {
				return user;
			}

			public UserConfig getUserProps() {
				return userProps;
			}

			public boolean isConfirmChangeLocation() {
				return confirmChangeLocation;
			}
		}

		public static class ShowPanelEvent extends TaskEvent {
			private static final long serialVersionUID = -3056688261283131698L;
			private final Integer userId;
			
			/**
			 * With no user id, onShow shows the panel without selecting a friend.
			 */
			public ShowPanelEvent() {
				super(null);
				this.userId = null;   
			}
			
			public ShowPanelEvent( final Object source, int lUserId ) {
				super(source);
				this.userId = lUserId;   
			}

			public Integer getUserId() {
				return userId;
			}
		}

		public interface Listener {
			public void handleEvent(ShowPanelEvent event);
			public void handleEvent(FriendSubmitEvent event);
			public void handleEvent(RemoveFriendEvent event);
		}

	}

	@Override
	public void addListener(final IListener l, final Class... eventClassTypes) {
		// With no event classes given, the listener is subscribed to the show, submit and remove
		// events together.
		if (eventClassTypes.length > 0) {
			super.addListener(l, eventClassTypes);
		} else {
			super.addListener(l, Event.ShowPanelEvent.class, Event.FriendSubmitEvent.class, Event.RemoveFriendEvent.class);
		}
	}	
}
