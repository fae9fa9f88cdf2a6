/*
 * Implements every IClientReceiver callback as an empty method, so a subclass overrides only the
 * notifications it handles and every other connection event or message is silently dropped. The
 * class is not abstract, so an instance can also serve directly as a receiver that ignores
 * everything. Each receiveMessage overload takes one concrete message type. Java chooses among
 * them by the compile-time type of the argument, so a caller holding a value typed only as Message
 * reaches receiveMessage(Message), not the overload for its runtime class.
 */
package com.ixlatra.service.ui.client;

import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ActionCompletedMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.BackupStoppedMessage;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.ComputerDisconnectedMessage;
import com.ixlatra.service.ui.message.ComputerUnauthorizedMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsResultMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RegisterResultMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStatsMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.ixlatra.service.ui.message.ShutdownMessage;
import com.ixlatra.service.ui.message.SourceBackupStatsMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;

/**
 * Provides an implementaiton of IClientReceiver so only the methods the derived class cares about have to be implemented.
 * 
 */
public class ClientReceiverAdaptor implements IClientReceiver {

    /**
     * Empty connection hook; a subclass that must act once the session exists has to override it,
     * since nothing here reacts to connecting.
     */
    public void connected() {
    }

    /**
     * Empty disconnect hook; without an override, losing the connection goes unnoticed by the
     * subclass.
     */
    public void disconnected() {
    }

    /**
     * Catch-all overload for arguments typed only as Message; overriding it does not intercept the
     * typed overloads below, each of which must be overridden on its own.
     */
    public void receiveMessage(Message message) {
    }

    /**
     * Handlers for reply types; any left empty discard the reply, so a subclass that issues the
     * matching request but does not override its handler never sees the answer.
     */
    public void receiveMessage(GetRootPathsResponseMessage message) {
    }

    public void receiveMessage(GetFreeSpaceResponseMessage message) {
    }

    /**
     * Scan events come as separate start, stop and stats messages, as do backup and restore events
     * below; overriding only the stats handler still leaves start and stop ignored.
     */
    public void receiveMessage(ScanStartedMessage message) {
    }

    public void receiveMessage(ScanStoppedMessage message) {
    }

    public void receiveMessage(ScanStatsMessage message) {
    }

    public void receiveMessage(AlertListMessage message) {
    }

    public void receiveMessage(BackupStartedMessage message) {
    }

    public void receiveMessage(BackupStoppedMessage message) {
    }

    public void receiveMessage(BackupCompletedMessage message) {
    }

    public void receiveMessage(BackupStatsMessage message) {
    }

    public void receiveMessage(SourceBackupStatsMessage message) {
    }

    /**
     * Browse, version and search results each have their own handler, so a file browser must
     * override every result type it asks for.
     */
    public void receiveMessage(GetChildrenPathsResultMessage message) {
    }

    public void receiveMessage(GetChildrenFileVersionsResultMessage message) {
    }

    public void receiveMessage(GetAllVersionsResultMessage message) {
    }

    public void receiveMessage(GetFileContentsResultMessage message) {
    }

    public void receiveMessage(SearchFileVersionsResultMessage message) {
    }

    public void receiveMessage(RestoreStartedMessage message) {
    }

    public void receiveMessage(RestoreStoppedMessage message) {
    }

    public void receiveMessage(RestoreStatsMessage message) {
    }

    public void receiveMessage(StatusResponseMessage message) {
    }

    public void receiveMessage(RegisterResultMessage message) {
    }

    /**
     * Computer connection changes arrive through three handlers, so tracking connectivity means
     * overriding both the connected and disconnected variants, plus the unauthorized one if that
     * state matters.
     */
    public void receiveMessage(ComputerConnectedMessage message) {
    }

    public void receiveMessage(ComputerDisconnectedMessage message) {
    }

    public void receiveMessage(ComputerUnauthorizedMessage message) {
    }

    public void receiveMessage(ComputersMessage message) {
    }

    public void receiveMessage(TargetComputerUsagesMessage message) {
    }

    public void receiveMessage(GetHistoryLogResponseMessage message) {
    }

    public void receiveMessage(BackupStatsSummaryMessage message) {
    }

    public void receiveMessage(LoginResponseMessage message) {
    }

    public void receiveMessage(ActionCompletedMessage message) {
    }

    public void receiveMessage(UpdateLicenseMessage message) {
    }

    /**
     * ShutdownMessage is ignored by default like the rest; a subclass that must close when the
     * service sends it has to override this handler.
     */
    public void receiveMessage(ShutdownMessage message) {
    }

    public void receiveMessage(UsersMessage message) {
    }

    public void receiveMessage(RemoveFriendResponseMessage msg) {
    }

    public void receiveMessage(SaveFriendResponseMessage msg) {
    }

    public void receiveMessage(AccountResponseMessage msg) {
    }

    public void receiveMessage(GetConfigResponseMessage msg) {
    }

    public void receiveMessage(UpdateConfigResponseMessage msg) {
    }

    public void receiveMessage(AddRestoreResponseMessage msg) {
    }

    public void receiveMessage(PingResponseMessage msg) {
    }

    public void receiveMessage(SaveDestinationResponseMessage msg) {
    }

    public void receiveMessage(RestoreJobsResponseMessage msg) {
    }

    public void receiveMessage(CopyJobResponseMessage msg) {
    }

}
