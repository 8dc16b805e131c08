/*
 * Plain event record with public fields that can be passed between components as a Parcelable.
 * writeToParcel and CREATOR must handle the six fields in the same order: category, timestamp,
 * key, label, value, params. Any change to one side must be mirrored on the other, or fields are
 * read into the wrong slots.
 */
package event;

import android.os.Parcel;
import android.os.Parcelable;

public class Event implements Parcelable {

	public Event() {
	}

	public String category;
	public long timestamp;
	public String key;
	public String label;
	public String value;
	public String params;

	public static final Creator<Event> CREATOR = new Creator<Event>() {
		public Event createFromParcel(Parcel source) {
			Event event = new Event();
			event.category = source.readString();
			event.timestamp = source.readLong();
			event.key = source.readString();
			event.label = source.readString();
			event.value = source.readString();
			event.params = source.readString();
			return event;
		}

		public Event[] newArray(int size) {
			return new Event[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		// Leaves out label and timestamp.
		return "Event [category=" + category + ",key=" + key + ",value=" + value + ",params=" + params + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(category);
		dest.writeLong(timestamp);
		dest.writeString(key);
		dest.writeString(label);
		dest.writeString(value);
		dest.writeString(params);
	}
}
