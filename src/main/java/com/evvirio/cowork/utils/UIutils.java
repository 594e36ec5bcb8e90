/*
 * Caches contact vCards and avatars for the UI, refreshes them through an XMPP service facade, and
 * turns smiley codes in text into inline images. getVCard compares the cached card's stored hash
 * with the hash in the contact's roster presence and asks the server only when no usable card is
 * cached or the hashes differ; refVCard always asks. After a fetch, both strip the avatar bytes
 * from the card, save the full bitmap under its hash, pass a copy scaled to the default icon to
 * VCardAvatarManager, record the hash per JID in default preferences, and store the card under the
 * JID's local part. The avatar getters read that cache and fall back to the default icon.
 */
package com.evvirio.cowork.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.widget.ImageView;

import com.evvirio.cowork.R;
import com.evvirio.cowork.vcard.avatar.VCardAvatarManager;
import com.qualatec.project.beem.service.aidl.IRoster;
import com.qualatec.project.beem.service.aidl.IXmppFacade;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

public class UIutils {

	/**
	 * Each row holds a drawable resource id written as a decimal string (parsed by addSmileySpans)
	 * and a regex whose escaped parenthesis matches a literal smiley code such as ":(0A".
	 */
	private static String[][] FilterUbbs = new String[][] {
			{ "2130837510", ":\\(00" }, { "2130837511", ":\\(01" },
			{ "2130837602", ":\\(02" }, { "2130837613", ":\\(03" },
			{ "2130837624", ":\\(04" }, { "2130837635", ":\\(05" },
			{ "2130837646", ":\\(06" }, { "2130837657", ":\\(07" },
			{ "2130837668", ":\\(08" }, { "2130837679", ":\\(09" },
			{ "2130837512", ":\\(0A" }, { "2130837523", ":\\(0B" },
			{ "2130837534", ":\\(0C" }, { "2130837545", ":\\(0D" },
			{ "2130837551", ":\\(0E" }, { "2130837552", ":\\(0F" },
			{ "2130837553", ":\\(0G" }, { "2130837554", ":\\(0H" },
			{ "2130837555", ":\\(0I" }, { "2130837556", ":\\(0J" },
			{ "2130837603", ":\\(0K" }, { "2130837604", ":\\(0L" },
			{ "2130837605", ":\\(0M" }, { "2130837606", ":\\(0N" },
			{ "2130837607", ":\\(0O" }, { "2130837608", ":\\(0P" },
			{ "2130837609", ":\\(0Q" }, { "2130837610", ":\\(0R" },
			{ "2130837611", ":\\(0S" }, { "2130837612", ":\\(0T" },
			{ "2130837614", ":\\(0U" }, { "2130837615", ":\\(0V" },
			{ "2130837616", ":\\(0W" }, { "2130837617", ":\\(0X" },
			{ "2130837618", ":\\(0Y" }, { "2130837619", ":\\(0Z" },
			{ "2130837620", ":\\(10" }, { "2130837621", ":\\(11" },
			{ "2130837622", ":\\(12" }, { "2130837623", ":\\(13" },
			{ "2130837625", ":\\(14" }, { "2130837626", ":\\(15" },
			{ "2130837627", ":\\(16" }, { "2130837628", ":\\(17" },
			{ "2130837629", ":\\(18" }, { "2130837630", ":\\(19" },
			{ "2130837631", ":\\(1A" }, { "2130837632", ":\\(1B" },
			{ "2130837633", ":\\(1C" }, { "2130837634", ":\\(1D" },
			{ "2130837636", ":\\(1E" }, { "2130837637", ":\\(1F" },
			{ "2130837638", ":\\(1G" }, { "2130837639", ":\\(1H" },
			{ "2130837640", ":\\(1I" }, { "2130837641", ":\\(1J" },
			{ "2130837642", ":\\(1K" }, { "2130837643", ":\\(1L" },
			{ "2130837644", ":\\(1M" }, { "2130837645", ":\\(1N" },
			{ "2130837647", ":\\(1O" }, { "2130837648", ":\\(1P" },
			{ "2130837649", ":\\(1Q" }, { "2130837650", ":\\(1R" },
			{ "2130837651", ":\\(1S" }, { "2130837652", ":\\(1T" },
			{ "2130837653", ":\\(1U" }, { "2130837654", ":\\(1V" },
			{ "2130837655", ":\\(1W" }, { "2130837656", ":\\(1X" },
			{ "2130837658", ":\\(1Y" }, { "2130837659", ":\\(1Z" },
			{ "2130837660", ":\\(20" }, { "2130837661", ":\\(21" },
			{ "2130837662", ":\\(22" }, { "2130837663", ":\\(23" },
			{ "2130837664", ":\\(24" }, { "2130837665", ":\\(25" },
			{ "2130837666", ":\\(26" }, { "2130837667", ":\\(27" },
			{ "2130837669", ":\\(28" }, { "2130837670", ":\\(29" },
			{ "2130837671", ":\\(2A" }, { "2130837672", ":\\(2B" },
			{ "2130837673", ":\\(2C" }, { "2130837674", ":\\(2D" },
			{ "2130837675", ":\\(2E" }, { "2130837676", ":\\(2F" },
			{ "2130837677", ":\\(2G" }, { "2130837678", ":\\(2H" },
			{ "2130837680", ":\\(2I" }, { "2130837681", ":\\(2J" },
			{ "2130837682", ":\\(2K" }, { "2130837683", ":\\(2L" },
			{ "2130837684", ":\\(2M" }, { "2130837685", ":\\(2N" },
			{ "2130837686", ":\\(2O" }, { "2130837687", ":\\(2P" },
			{ "2130837688", ":\\(2Q" }, { "2130837689", ":\\(2R" },
			{ "2130837513", ":\\(2S" }, { "2130837514", ":\\(2T" },
			{ "2130837515", ":\\(2U" }, { "2130837516", ":\\(2V" },
			{ "2130837517", ":\\(2W" }, { "2130837518", ":\\(2X" },
			{ "2130837519", ":\\(2Y" }, { "2130837520", ":\\(2Z" },
			{ "2130837521", ":\\(30" }, { "2130837522", ":\\(31" },
			{ "2130837524", ":\\(32" }, { "2130837525", ":\\(33" },
			{ "2130837526", ":\\(34" }, { "2130837527", ":\\(35" },
			{ "2130837528", ":\\(36" }, { "2130837529", ":\\(37" },
			{ "2130837530", ":\\(38" }, { "2130837531", ":\\(39" },
			{ "2130837532", ":\\(3A" }, { "2130837533", ":\\(3B" },
			{ "2130837535", ":\\(3C" }, { "2130837536", ":\\(3D" },
			{ "2130837537", ":\\(3E" }, { "2130837538", ":\\(3F" },
			{ "2130837539", ":\\(3G" }, { "2130837540", ":\\(3H" },
			{ "2130837541", ":\\(3I" }, { "2130837542", ":\\(3J" },
			{ "2130837543", ":\\(3K" }, { "2130837544", ":\\(3L" },
			{ "2130837546", ":\\(3M" }, { "2130837547", ":\\(3N" },
			{ "2130837548", ":\\(3O" }, { "2130837549", ":\\(3P" },
			{ "2130837550", ":\\(4Q" }, };

	private static String TAG = "UIutils";

	/**
	 * Returns the table itself, not a copy, so a caller's edits change what addSmileySpans
	 * matches.
	 */
	public static String[][] getFilterUbbs() {
		return FilterUbbs;
	}

	/**
	 * Only the four exact release strings listed give false; any other string, including an
	 * unlisted early one, gives true, and the avatar getters then use the cache.
	 */
	public static boolean isAndroid21() {
		if (Build.VERSION.RELEASE.equals("1.5")
				|| Build.VERSION.RELEASE.equals("1.6")
				|| Build.VERSION.RELEASE.equals("2.0")
				|| Build.VERSION.RELEASE.equals("2.0.1")) {
			return false;
		}
		return true;
	}

	/**
	 * 格式化头像大小 Format the avatar with the res resolution
	 */
	public static Bitmap formatAvatarSize(Bitmap tmpAvatar, Bitmap icon) {
		// A standard icon size in pixel for the avatar.
		int newWidth, newHeight;

		// The target size comes from the given icon, so a 300x300 avatar scaled against a 72x72
		// icon comes out 72x72, with aspect ratio not kept.
		newWidth = icon.getWidth();
		newHeight = icon.getHeight();

		return Bitmap.createScaledBitmap(tmpAvatar, newWidth, newHeight, true);
	}

	/**
	 * PNG is lossless, so the quality argument of 100 has no effect; the result is the whole
	 * encoded image.
	 */
	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	public static VCard refVCard(Context context, IXmppFacade mXmppFacade,
			String jid) {
		// If the fetch below throws, this empty card is what gets processed and saved.
		VCard vcard = new VCard();
		// A refresh asks the server: the cached card, which getContact answers first, goes.
		new File("/sdcard/CoWork/vcard/", StringUtils.parseName(jid) + ".vcard").delete();
		context.deleteFile(StringUtils.parseName(jid) + ".vcard");
		try {
			vcard = mXmppFacade.getContact(jid).getVCard();
		} catch (Exception e) {
		}

		Bitmap tmpAvatar = null;

		// set avatar value
		byte[] avatarByte = vcard.getAvatar();
		// The hash is read while the bytes are still in the card; a null or zero-length avatar
		// leaves SAHASH unset.
		if (avatarByte != null && avatarByte.length != 0) {
			vcard.setField("SAHASH", vcard.getAvatarHash());
			// get avatar pic
			tmpAvatar = BitmapFactory.decodeByteArray(avatarByte, 0,
					avatarByte.length);
		}
		
		Bitmap avatar;
		// When the bytes fail to decode, SAHASH is still set but the bytes stay in the saved card.
		if (tmpAvatar != null) {
			// get local icon size
			avatar = formatAvatarSize(
					tmpAvatar,
					((android.graphics.drawable.BitmapDrawable) context
							.getResources().getDrawable(R.drawable.c_icon))
							.getBitmap());
			// The image is stored apart under its hash, so the card saved below carries an empty
			// avatar.
			vcard.setAvatar(new byte[0]);
			Sharedutils.saveAvatar(context, tmpAvatar, vcard.getField("SAHASH"));
			VCardAvatarManager.getInstance(context).downloadAvatar(
					vcard.getField("SAHASH"), avatar);

			// Keyed by the full JID as passed, while the card and bitmap files use only the local
			// part from parseName, e.g. "alice" for "alice@host/res".
			saveAvatarID(context, jid, vcard.getField("SAHASH"));
		}
		Sharedutils.saveVCard(context, vcard, StringUtils.parseName(jid));
		return vcard;
	}

	/**
	 * Returns the cached card unless it must be refetched; on a refetch it runs the same store
	 * steps as refVCard.
	 */
	public static VCard getVCard(Context context, IXmppFacade mXmppFacade,
			String jid) {
		VCard vcard;
		VCard saveVCard = Sharedutils.loadVCard(context,
				StringUtils.parseName(jid));
		String avatarHash = null;
		// With no facade or roster, avatarHash stays null and the hash comparison below is
		// skipped.
		if (mXmppFacade != null) {
			try {
				IRoster mRoster = mXmppFacade.getRoster();
				if (mRoster != null)
					avatarHash = mRoster.getPresence(jid).getHash();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		boolean isUpAvatar = true;
		// A cached card counts as usable unless it is missing or lacks NAME, or both hashes exist
		// and differ; e.g. saved "abc" against presence "def" forces a fetch, while a null
		// presence hash keeps the cache.
		if (saveVCard == null || saveVCard.getField("NAME")==null) {
			isUpAvatar = false;
		}else if (avatarHash != null
				&& saveVCard.getField("SAHASH") != null) {
			if (!saveVCard.getField("SAHASH").equals(avatarHash)) {
				isUpAvatar = false;
			}
		}
		if (!isUpAvatar) {// 缓存中不存在该用户的vCard或头像已变更

			vcard = new VCard();
			// If the fetch throws, the cached card stays and is returned (an empty one when none).
			try {
				// A null facade also lands in the catch, through the NullPointerException this
				// call throws.
				vcard = mXmppFacade.getContact(jid).getVCard();
			} catch (Exception e) {
				return saveVCard != null ? saveVCard : vcard;
			}

			Bitmap tmpAvatar = null;

			// set avatar value
			byte[] avatarByte = vcard.getAvatar();
			if (avatarByte != null && avatarByte.length != 0) {
				// From here on the steps match refVCard: hash first, then decode, scale, strip
				// bytes, and save.
				vcard.setField("SAHASH", vcard.getAvatarHash());
				// get avatar pic
				tmpAvatar = BitmapFactory.decodeByteArray(avatarByte, 0,
						avatarByte.length);
			}
			Bitmap avatar;
			if (tmpAvatar != null) {
				// get local icon size
				avatar = formatAvatarSize(
						tmpAvatar,
						((android.graphics.drawable.BitmapDrawable) context
								.getResources().getDrawable(R.drawable.c_icon))
								.getBitmap());
				vcard.setAvatar(new byte[0]);
				Sharedutils.saveAvatar(context, tmpAvatar,
						vcard.getField("SAHASH"));
				VCardAvatarManager.getInstance(context).downloadAvatar(
						vcard.getField("SAHASH"), avatar);

				saveAvatarID(context, jid, vcard.getField("SAHASH"));
			}
			Sharedutils.saveVCard(context, vcard, StringUtils.parseName(jid));
			return vcard;
		} else {
			return saveVCard;
		}
	}

	/**
	 * Reads the cache only; the name must already be the JID's local part, because that is the key
	 * the other methods save under.
	 */
	public static VCard getVCard(Context context, String jidName) {
		return Sharedutils.loadVCard(context, jidName);
	}

	public static void getAvatar(Context context, String jid,
			ImageView avatarImageView) {
		Bitmap tmpAvatar = null;
		// On releases that isAndroid21 rejects, nothing is loaded and the default icon is shown.
		if (isAndroid21()) {
			tmpAvatar = Sharedutils.loadAvatar(context,
					StringUtils.parseName(jid));
		}
		if (tmpAvatar != null) {
			avatarImageView.setImageBitmap(tmpAvatar);
		} else {
			avatarImageView.setImageDrawable(context.getResources().getDrawable(
					R.drawable.c_icon));
		}
	}

	public static Bitmap getAvatar(Context context, IXmppFacade mXmppFacade,
			String jid, ImageView avatarImageView) {
		Log.i(TAG, "获取网络好友头像===" + jid);
		Bitmap tmpAvatar = null;
		if (isAndroid21()) {
			// Called for its side effect: a stale or missing cache is refreshed and the bitmap
			// saved before the load below reads it.
			getVCard(context, mXmppFacade, jid);
			tmpAvatar = Sharedutils.loadAvatar(context,
					StringUtils.parseName(jid));
		}
		if (tmpAvatar != null) {
			avatarImageView.setImageBitmap(tmpAvatar);
		} else {
			avatarImageView.setImageDrawable(context.getResources().getDrawable(
					R.drawable.c_icon));
			// Returns the default icon's bitmap so callers never get null from this overload.
			tmpAvatar = ((BitmapDrawable) context.getResources().getDrawable(
					R.drawable.c_icon)).getBitmap();
		}
		return tmpAvatar;
	}

	/**
	 * Returns null on rejected releases or when no avatar is cached.
	 */
	public static Bitmap getAvatar(Context context, String jid) {
		Bitmap tmpAvatar = null;
		if (isAndroid21()) {
			tmpAvatar = Sharedutils.loadAvatar(context,
					StringUtils.parseName(jid));
		}
		return tmpAvatar;
	}

	public static CharSequence addSmileySpans(Context mContext,
			CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);

		for (int i = 0; i < FilterUbbs.length; i++) {
			// Patterns are compiled again on every call, once per table row.
			Pattern patt = Pattern.compile(FilterUbbs[i][1]);
			// Match the pattern against the text
			Matcher matcher = patt.matcher(text);
			// Matching runs on the original text while spans go on the builder, so the code
			// characters stay in the string and the image only covers them; e.g. "hi :(0A" gets a
			// span over indices 3 to 7.
			while (matcher.find()) {
				// Every match decodes its own bitmap from the resource, so repeated smileys each
				// cost a decode.
				int resId = Integer.parseInt(FilterUbbs[i][0]);
				InputStream is = mContext.getResources().openRawResource(resId);
				Bitmap mBitmap = BitmapFactory.decodeStream(is);
				builder.setSpan(new ImageSpan(mContext, mBitmap),
						matcher.start(), matcher.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}

	/**
	 * Returns the card's SAHASH, which may need a network fetch through getVCard; an empty string
	 * means a rejected release or a card with no avatar hash.
	 */
	public static String getAvatar(Context context, IXmppFacade mXmppFacade,
			String curContactJID) {
		if (isAndroid21()) {
			VCard vCard = UIutils.getVCard(context, mXmppFacade, curContactJID);
			String avatarID = vCard.getField("SAHASH");
			if (avatarID != null) {
				return avatarID;
			}
		}
		return "";
	}

	/**
	 * Shares the default preferences file with other settings, with the JID string itself as the
	 * key.
	 */
	public static void saveAvatarID(Context context, String curContactJID,
			String avatarID) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = settings.edit();

		edit.putString(curContactJID, avatarID);

		// commit writes synchronously, so the hash can be read back right away by loadAvatarID.
		edit.commit();
	}

	public static String loadAvatarID(Context context, String curContactJID) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// An empty string means no hash has been saved for this JID.
		return settings.getString(curContactJID, "");

	}
}
