/*
 * Holds one message's title, server URLs, send date, type and its acknowledgement and response
 * flags, and lets it travel between Android components as a Parcelable. writeToParcel and the
 * private Parcel constructor work as a pair: they must write and read the same fields in the same
 * order, or every later field is read from the wrong bytes. getDoesRequireResponse works out from
 * the two require/has flag pairs whether any action is still pending, and the activity and adapter
 * read these fields to decide what to show.
 */
package com.quatavik.callmy.v2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Message implements Parcelable {
	/**
	 * Server-side identifier; MessagesAdapter returns it as the list item id.
	 */
	private int _id;
	
	private String title;
	private String contentUrl;
	private String statusUrl;
	private String responseUrl;
	private String acknowledgeUrl;
	private String sosDetailsUrl;
	
	/**
	 * Boxed, so it can be null; writeToParcel sends null as 0, so a null read flag comes back
	 * false after a parcel round trip.
	 */
	private Boolean isRead;
	private Date dateSent;
	private int type;
	
	/**
	 * Paired with hasAcknowledged, as requireResponse is with hasResponded; getDoesRequireResponse
	 * counts a requirement only while its matching has-flag is still false.
	 */
	private boolean requireAcknowledgement;
	private boolean hasAcknowledged;
	
	private boolean requireResponse;
	private boolean hasResponded;
	
	/**
	 * Tell a response screen which fields to ask for; only the full name and the email address
	 * have stored answers alongside them.
	 */
	private boolean responseRequireFullName;
	private String responseFullName;
	private boolean responseRequireEmailAddress;
	private String responseEmailAddress;
	private boolean responseRequireComment;
	private boolean responseRequireLocation;

	public Message() {
	}

	// In read from parcel, order is very important
	private Message(Parcel in) {
		_id = in.readInt();
		title = in.readString();
		contentUrl = in.readString();
		statusUrl = in.readString();
		responseUrl = in.readString();
		acknowledgeUrl = in.readString();
		// Booleans travel as single bytes, 1 for true and 0 for false, mirroring the writeByte
		// calls.
		isRead = in.readByte() == 1;
		// The date travels as a Serializable, so the cast back to Date matches writeSerializable
		// in writeToParcel.
		dateSent = (Date)in.readSerializable();
		type = in.readInt();
		requireAcknowledgement = in.readByte() == 1;
		hasAcknowledged= in.readByte() == 1;
		requireResponse = in.readByte() == 1;
		hasResponded = in.readByte() == 1;
		responseRequireFullName = in.readByte() == 1;
		responseFullName = in.readString();
		responseRequireEmailAddress = in.readByte() == 1;
		responseEmailAddress = in.readString();
		responseRequireComment = in.readByte() == 1;
		responseRequireLocation = in.readByte() == 1;
		// Read last because writeToParcel writes it last, even though the field is declared among
		// the other URLs; a new field must go at the same position in both methods.
		sosDetailsUrl = in.readString();
	}

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		this._id = id;
	}

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public Date getDateSent() {
		return dateSent;
	}
	
	public Boolean getIsRead() {
		return isRead;
	}

	public void setIsRead(Boolean isRead) {
		this.isRead = isRead;
	}

	public void setDateSent(Date dateSent) {
		this.dateSent = dateSent;
	}

	/** Types:
	 *  0 - audio
	 *  1 - text
	 *  2 - image
	 */
	public int getType() {
		return type;
	}

	/** Types:
	 *  0 - audio
	 *  1 - text
	 *  2 - image
	 */
	public void setType(int type) {
		this.type = type;
	}

	public void setResponseRequireComment(boolean responseRequireComment) {
		this.responseRequireComment = responseRequireComment;
	}

	public void setResponseRequireEmailAddress(
			boolean responseRequireEmailAddress) {
		this.responseRequireEmailAddress = responseRequireEmailAddress;
	}

	public void setResponseRequireFullName(boolean responseRequireFullName) {
		this.responseRequireFullName = responseRequireFullName;
	}

	public void setResponseRequireLocation(boolean responseRequireLocation) {
		this.responseRequireLocation = responseRequireLocation;
	}

	public void setHasResponded(boolean hasResponded) {
		this.hasResponded = hasResponded;
	}

	public boolean getHasResponded() {
		return hasResponded;
	}
	
	public void setRequireResponse(boolean requireResponse) {
		this.requireResponse = requireResponse;
	}

	public void setHasAcknowledged(boolean hasAcknowledged) {
		this.hasAcknowledged = hasAcknowledged;
	}
	
	public boolean getHasAcknowledged() {
		return this.hasAcknowledged;
	}

	public void setRequireAcknowledgement(boolean requireAcknowledgement) {
		this.requireAcknowledgement = requireAcknowledgement;
	}

	/**
	 * True while an acknowledgement is required but not yet given, or a response is required but
	 * not yet sent. For example, requireAcknowledgement true with hasAcknowledged false gives true
	 * whatever the response flags hold; once both pending conditions are false it returns false.
	 */
	public Boolean getDoesRequireResponse() {
		return ((requireAcknowledgement && !hasAcknowledged)
				|| (requireResponse && !hasResponded));
	}
	
	public boolean getRequireAcknowledgement() {
		return this.requireAcknowledgement;
	}

	public boolean isResponseRequireComment() {
		return responseRequireComment;
	}

	public boolean isResponseRequireEmailAddress() {
		return responseRequireEmailAddress;
	}

	public boolean isResponseRequireFullName() {
		return responseRequireFullName;
	}

	public boolean isResponseRequireLocation() {
		return responseRequireLocation;
	}

	public String getContentUrl() {
		return contentUrl;
	}
	
	public void setContentUrl(String url) {
		contentUrl = url;
	}

	public String getStatusUrl() {
		return statusUrl;
	}

	public void setStatusUrl(String statusUrl) {
		this.statusUrl = statusUrl;
	}

	public String getResponseUrl() {
		return responseUrl;
	}

	public void setResponseUrl(String responseUrl) {
		this.responseUrl = responseUrl;
	}

	public String getAcknowledgeUrl() {
		return acknowledgeUrl;
	}

	public void setAcknowledgeUrl(String acknowledgeUrl) {
		this.acknowledgeUrl = acknowledgeUrl;
	}

	public String getResponseFullName() {
		return responseFullName;
	}

	public void setResponseFullName(String responseFullName) {
		this.responseFullName = responseFullName;
	}

	public String getResponseEmailAddress() {
		return responseEmailAddress;
	}

	public void setResponseEmailAddress(String responseEmailAddress) {
		this.responseEmailAddress = responseEmailAddress;
	}

	public String getSosDetailsUrl() {
		return sosDetailsUrl;
	}

	public void setSosDetailsUrl(String sosDetailsUrl) {
		this.sosDetailsUrl = sosDetailsUrl;
	}

	@Override
	public int describeContents() {
		// Zero declares that the parceled data holds no special objects such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_id);
		dest.writeString(title);
		dest.writeString(contentUrl);
		dest.writeString(statusUrl);
		dest.writeString(responseUrl);
		dest.writeString(acknowledgeUrl);
		// Boolean.TRUE.equals avoids unboxing a null isRead, and writes 0 for both null and false.
		dest.writeByte((byte) (Boolean.TRUE.equals(isRead) ? 1 : 0));
		dest.writeSerializable(dateSent);
		dest.writeInt(type);
		dest.writeByte((byte) (requireAcknowledgement ? 1 : 0));
		dest.writeByte((byte) (hasAcknowledged ? 1 : 0));
		dest.writeByte((byte) (requireResponse ? 1 : 0));
		dest.writeByte((byte) (hasResponded ? 1 : 0));
		dest.writeByte((byte) (responseRequireFullName ? 1 : 0));
		dest.writeString(responseFullName);
		dest.writeByte((byte) (responseRequireEmailAddress ? 1 : 0));
		dest.writeString(responseEmailAddress);
		dest.writeByte((byte) (responseRequireComment ? 1 : 0));
		dest.writeByte((byte) (responseRequireLocation ? 1 : 0));
		dest.writeString(sosDetailsUrl);
	}

	/**
	 * Required by the Parcelable contract; createFromParcel hands the parcel to the private
	 * constructor, which reads the fields in writeToParcel's order.
	 */
	public static final Creator<Message> CREATOR = new Creator<Message>() {
		@Override
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
}
