/*
 * Turns incoming group-join confirmation messages into status-bar notifications. processPacket
 * looks for the joinGroup-confirm extension, uses the message body as the title and
 * "description:reason" as ticker and text, and attaches a PendingIntent from makeGroupInviteIntent
 * that opens the group invite screen with every extension field as extras. Packets without the
 * extension are ignored.
 */
package com.evvirio.cowork.xmpp.packet;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.evvirio.cowork.R;
import com.evvirio.cowork.ui.CGroupInviteUI;
import com.evvirio.cowork.xmpp.packet.extension.JoinGroupMsgExtension;
import com.qualatec.project.beem.BeemService;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class JoinGroupMsgPacketListener implements PacketListener {
	private final static String TAG = JoinGroupMsgPacketListener.class
			.getSimpleName();

	private BeemService beemService;

	public JoinGroupMsgPacketListener(BeemService beemService) {
		this.beemService = beemService;
	}

	@Override
	public void processPacket(Packet packet) {
		JoinGroupMsgExtension joinGroupMsg = (JoinGroupMsgExtension) packet
				.getExtension("joinGroup-confirm", "jabbe:iq:group");
		if (joinGroupMsg != null) {
			String groupDesc = joinGroupMsg.getGroupDesc();
			String reason = joinGroupMsg.getReason();
			// A null reason is replaced so the ticker reads "desc:" rather than "desc:null";
			// groupDesc has no such guard and String.valueOf turns a null into "null".
			if (reason == null) {
				reason = "";
			}
			String xmlns = "jabbe:iq:group";
			String groupId = joinGroupMsg.getGroupId();
			String userId = joinGroupMsg.getUserId();
			String nickName = joinGroupMsg.getNickName();
			String inviter = joinGroupMsg.getInviter();

			String title = ((Message) packet).getBody();
			CharSequence tickerText = new StringBuilder(String.valueOf(groupDesc)).append(":").append(reason).toString();

			PendingIntent intent = makeGroupInviteIntent(groupDesc, reason,
					xmlns, groupId, userId, nickName, inviter);

			Notification notification = new Notification(R.drawable.c_icon_unread_msg, tickerText, System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			notification.setLatestEventInfo(beemService, title, tickerText,
					intent);
			// The packet's hash code serves as notification id, so each confirmation normally gets
			// its own entry instead of replacing an earlier one.
			beemService.sendNotification(packet.hashCode(), notification);
		}
	}

	private PendingIntent makeGroupInviteIntent(String groupDesc, String reason,
			String xmlns, String groupId, String userId, String nickName,
			String inviter) {
			Intent inviteIntent = new Intent(beemService,CGroupInviteUI.class);
			inviteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			inviteIntent.putExtra("groupDesc", groupDesc);
			inviteIntent.putExtra("reason", reason);
			inviteIntent.putExtra("xmlns", xmlns);
			inviteIntent.putExtra("groupId", groupId);
			inviteIntent.putExtra("userId", userId);
			inviteIntent.putExtra("nickName", nickName);
			inviteIntent.putExtra("inviter", inviter);
			
			// Request code groupId.hashCode() with FLAG_UPDATE_CURRENT means a second invite for
			// the same group reuses the existing PendingIntent and overwrites its extras, while
			// different groups keep separate ones.
			return PendingIntent.getActivity(beemService, groupId.hashCode(), inviteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
