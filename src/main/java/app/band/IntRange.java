/*
 * Holds a pair of int bounds, low and high, that can be sent through an Android Parcel and sorted
 * by low. The Parcel constructor reads low then high, in the order writeToParcel writes them, so
 * the two must change together. contains, containsRange and overlaps treat both ends as inclusive,
 * and a range of 0 to 0 counts as unset.
 */
package app.band;

import android.os.Parcel;
import android.os.Parcelable;

public class IntRange implements Parcelable, Comparable<IntRange> {
    public static final Parcelable.Creator<IntRange> CREATOR = new Parcelable.Creator<IntRange>() {
        @Override
        public IntRange createFromParcel(Parcel in) {
            return new IntRange(in);
        }

        @Override
        public IntRange[] newArray(int size) {
            return new IntRange[size];
        }
    };
    public int high;
    public int low;

    public IntRange(int low, int high) {
        this.low = 0;
        this.high = 0;
        this.low = low;
        this.high = high;
    }

    public IntRange() {
        this.low = 0;
        this.high = 0;
    }

    public IntRange(Parcel in) {
        this.low = 0;
        this.high = 0;
        this.low = in.readInt();
        this.high = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.low);
        dest.writeInt(this.high);
    }

    public IntRange clone() {
        return new IntRange(this.low, this.high);
    }

    /**
     * Orders by low only, so 5..10 and 5..20 compare as 0 even though equals tells them apart.
     */
    @Override
    public int compareTo(IntRange other) {
        return compareLow(other);
    }

    public boolean isPoint() {
        return this.low == this.high;
    }

    public int compareLow(IntRange value) {
        if (this.low < value.low) {
            return -1;
        }
        if (this.low == value.low) {
            return 0;
        }
        return 1;
    }

    public boolean contains(int frequencyValue) {
        return this.low <= frequencyValue && frequencyValue <= this.high;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        IntRange value = (IntRange) obj;
        return this.high == value.high && this.low == value.low;
    }

    public boolean containsRange(IntRange range) {
        return this.low <= range.low && range.high <= this.high;
    }

    /**
     * Takes the absolute difference, so 10..4 gives 6 rather than a negative length.
     */
    public int length() {
        return Math.abs(this.high - this.low);
    }

    /**
     * True when either end of range falls inside this one or range covers this one; 5..10 and
     * 8..20 overlap through 8, 5..10 and 10..15 touch at 10, and 1..20 over 5..10 is caught by the
     * last test.
     */
    public boolean overlaps(IntRange range) {
        return contains(range.low) || contains(range.high) || range.containsRange(this);
    }

    public boolean hasSpan() {
        return this.low < this.high;
    }

    public boolean isUnset() {
        return this.low == 0 && this.high == 0;
    }

    public void set(int low, int high) {
        this.low = low;
        this.high = high;
    }

    public void setFrom(IntRange range) {
        set(range.low, range.high);
    }

    public void setHigh(int high) {
        this.high = high;
    }

    public String toString() {
        return String.format("[low = %d, high = %d]", Integer.valueOf(this.low), Integer.valueOf(this.high));
    }
}
