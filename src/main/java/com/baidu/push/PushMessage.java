/*
 * Models a push notification that is built either from a JSON string or from an Android Parcel,
 * and can be written back to a Parcel to pass between components. getMessage parses the JSON text
 * and fills only the fields that belong to the message's type. writeToParcel and CREATOR carry all
 * eight fields in one fixed order.
 */
package com.baidu.push;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage implements Parcelable {
	public static final int TYPE_URL = 1;
	public static final int TYPE_ACTION = 2;

	public int type;
	public String url;
	public String title;
	public String action;
	public String clazz;
	public String category;

	public long expired;
	public long createTime;

	/**
	 * Used by getMessage and CREATOR, which set the fields one by one after construction.
	 */
	private PushMessage() {

	}

	public PushMessage(int type, String url, String title, String action,
			String clazz, String category, long expired, long createTime) {
		super();
		this.type = type;
		this.url = url;
		this.title = title;
		this.action = action;
		this.clazz = clazz;
		this.category = category;

		this.expired = expired;
		this.createTime = createTime;
	}

	/**
	 * Returns null when the text is not JSON or lacks an integer type or a long expired, because
	 * msg is only created after both are read. createTime is never set here and stays 0. For
	 * TYPE_URL a missing title or url jumps out of the switch, and the message built so far is
	 * returned with those fields null. Unknown types return only type and expired.
	 */
	public static PushMessage getMessage(String message) {
		PushMessage msg = null;
		try {
			JSONObject json = new JSONObject(message);
			int type = json.getInt("type");
			long expired = json.getLong("expired");
			msg = new PushMessage();
			msg.type = type;
			msg.expired = expired;
			switch (type) {
			case TYPE_URL:
				msg.title = json.getString("title");
				msg.url = json.getString("url");
				break;
			case TYPE_ACTION:
				// optional fields stay null when absent
				try {
					msg.title = json.getString("title");
				} catch (JSONException e) {
				}
				try {
					msg.action = json.getString("action");
				} catch (JSONException e) {
				}
				try {
					msg.clazz = json.getString("class");
				} catch (JSONException e) {
				}
				try {
					msg.category = json.getString("category");
				} catch (JSONException e) {
				}
				break;

			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return msg;
		}
		return msg;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in the same order CREATOR reads them back; changing one order without
		// the other shifts every later field.
		dest.writeInt(type);
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(action);
		dest.writeString(clazz);
		dest.writeString(category);
		dest.writeLong(expired);
		dest.writeLong(createTime);
	}

	public static final Parcelable.Creator<PushMessage> CREATOR = new Parcelable.Creator<PushMessage>() {

		@Override
		public PushMessage[] newArray(int size) {
			return new PushMessage[size];
		}

		@Override
		public PushMessage createFromParcel(Parcel source) {
			PushMessage msg = new PushMessage();
			msg.type = source.readInt();
			msg.url = source.readString();
			msg.title = source.readString();
			msg.action = source.readString();
			msg.clazz = source.readString();
			msg.category = source.readString();

			msg.expired = source.readLong();
			msg.createTime = source.readLong();
			return msg;
		}
	};
}
