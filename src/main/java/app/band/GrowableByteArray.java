/*
 * Keeps a byte buffer that grows as bytes are appended, with count marking how many leading bytes
 * of data are in use. add, addAll and addPrefix append and reallocate when capacity runs out,
 * growing by 12 below six bytes and by half otherwise. removeRange shifts the tail down and clear
 * zeroes the used bytes. modCount rises on each append but not on removal or clear. equals,
 * toString and the copy and sum helpers read only the first count bytes.
 */
package app.band;

public class GrowableByteArray {
    public static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Number of valid bytes; anything in data past this index is spare capacity.
     */
    public int count = 0;
    public int modCount = 0;
    public transient byte[] data;

    public GrowableByteArray(int initSize) {
        this.data = new byte[initSize];
        this.count = 0;
    }

    /**
     * Computes a new capacity from the given size: below 6 it adds 12 (4 gives 16), otherwise it
     * adds half (10 gives 15).
     */
    public final int growCapacity(int minCapacity) {
        int oldCapacity = minCapacity;
        return minCapacity < 6 ? minCapacity + 12 : oldCapacity + (oldCapacity >> 1);
    }

    public static final void checkNotNull(Object object, String detailMessage) {
        if (object == null) {
            throw new NullPointerException(detailMessage);
        }
    }

    public static final boolean isValidLength(byte[] bytes, int length) {
        return length >= 0 && length <= bytes.length;
    }

    public final boolean isValidIndex(int index) {
        return index >= 0 && index < this.count;
    }

    /**
     * start must be strictly below count, so a range starting at count is rejected; removeRange
     * returns before this check when start equals end.
     */
    public final boolean isValidRange(int start, int end) {
        return start >= 0 && start < this.count && end <= this.count && start <= end;
    }

    public byte get(int index) {
        if (!isValidIndex(index)) {
            throw new ArrayIndexOutOfBoundsException("Invalid index, array size is: " + this.count + " index is: " + index);
        }
        return this.data[index];
    }

    public boolean add(byte element) {
        int newSize;
        byte[] element_data = this.data;
        int s = this.count;
        // Grows only when full; with count 8 and capacity 8 the new array holds 12, and with count
        // 0 it holds 12.
        if (s == element_data.length) {
            if (s < 6) {
                newSize = s + 12;
            } else {
                newSize = s + (s >> 1);
            }
            byte[] newData = new byte[newSize];
            System.arraycopy(element_data, 0, newData, 0, s);
            this.data = newData;
            element_data = this.data;
        }
        element_data[s] = element;
        this.count = s + 1;
        this.modCount++;
        return true;
    }

    public boolean addAll(byte[] bytes) {
        if (bytes == null) {
            throw new NullPointerException("bytes [] == null");
        }
        byte[] element_data = this.data;
        int incomingSize = bytes.length;
        int s = this.count;
        int requiredSize = s + incomingSize;
        if (requiredSize > element_data.length) {
            // Passes requiredSize - 1 to growCapacity; with count 10, capacity 10 and 5 new bytes,
            // 14 grows to 14 + 7 = 21, enough for the 15 needed.
            int newSize = growCapacity(requiredSize - 1);
            byte[] newData = new byte[newSize];
            System.arraycopy(element_data, 0, newData, 0, s);
            this.data = newData;
            element_data = this.data;
        }
        System.arraycopy(bytes, 0, element_data, s, incomingSize);
        this.count = requiredSize;
        this.modCount++;
        return true;
    }

    /**
     * Appends the first length bytes of the given array after the current contents; length 0
     * leaves the contents unchanged but still bumps modCount.
     */
    public boolean addPrefix(byte[] bytes, int length) {
        if (bytes == null) {
            throw new NullPointerException("bytes [] == null");
        }
        if (!isValidLength(bytes, length)) {
            throw new ArrayIndexOutOfBoundsException("length = " + length + "exceeds bytes [] length = " + bytes.length);
        }
        byte[] element_data = this.data;
        int s = this.count;
        int requiredSize = s + length;
        if (requiredSize > element_data.length) {
            int newSize = growCapacity(requiredSize - 1);
            byte[] newData = new byte[newSize];
            System.arraycopy(element_data, 0, newData, 0, s);
            element_data = newData;
        }
        System.arraycopy(bytes, 0, element_data, s, length);
        // data is replaced only here, after the bytes are already in the target array.
        this.data = element_data;
        this.count = requiredSize;
        this.modCount++;
        return true;
    }

    /**
     * end is a byte count starting at start, not an end index; the sum wraps as a signed byte, so
     * bytes -56 and 100 give 44.
     */
    public byte sumRange(int start, int end) {
        if (this.count <= start) {
            throw new IllegalArgumentException("start = " + start + " exceeds the length of byte data = " + this.count);
        } else if (start + end > this.count) {
            throw new IllegalArgumentException("The range of bytes = " + (start + end) + " exceeds the length of byte data = " + this.count);
        } else {
            byte sum = 0;
            for (int index = 0; index < end; index++) {
                sum = (byte) (sum + this.data[start + index]);
            }
            return sum;
        }
    }

    /**
     * Zeroes only the used bytes and resets count, keeping the allocated capacity.
     */
    public boolean clear() {
        byte[] dataToClear = this.data;
        for (int i = 0; i < this.count; i++) {
            dataToClear[i] = 0;
        }
        this.count = 0;
        return true;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GrowableByteArray)) {
            return false;
        }
        GrowableByteArray that = (GrowableByteArray) o;
        if (that.size() != size()) {
            return false;
        }
        // Only the first size() bytes are compared, so spare capacity never affects equality.
        for (int i = 0; i < size(); i++) {
            if (this.data[i] != that.data[i]) {
                return false;
            }
        }
        return true;
    }

    public void copyTo(byte[] data) {
        copyRangeTo(data, 0, this.count);
    }

    /**
     * end is a byte count: copies end bytes from index start into data starting at 0, requiring
     * start + end within count and end within data's length.
     */
    public void copyRangeTo(byte[] data, int start, int end) {
        checkNotNull(data, "data [] cannot be null!");
        if (start + end > this.count) {
            throw new IllegalArgumentException("start exceeds the length of byte data");
        }
        if (end > data.length) {
            throw new IllegalArgumentException("The data to be copied exceeds the bounds of the buffer.");
        }
        byte[] bytes = this.data;
        System.arraycopy(bytes, start, data, 0, end);
    }

    /**
     * Removes indices start up to end exclusive; with count 10, removing 2..5 moves bytes 5..9 to
     * 2..6 and count becomes 7. Returns false without checking anything when start equals end.
     */
    public boolean removeRange(int start, int end, boolean overwriteBytes) {
        if (start == end) {
            return false;
        }
        if (!isValidRange(start, end)) {
            throw new ArrayIndexOutOfBoundsException("The range cannot exceed the array bounds, array size is: " + this.count);
        }
        int endIdx = this.count;
        byte[] buffer = this.data;
        System.arraycopy(buffer, end, buffer, start, endIdx - end);
        // Zeroes the vacated tail slots, here indices 7..9, so stale copies of moved bytes do not
        // remain past count.
        if (overwriteBytes) {
            int count = end - start;
            for (int i = endIdx - count; i < endIdx; i++) {
                buffer[i] = 0;
            }
        }
        this.count = endIdx - (end - start);
        return true;
    }

    public int size() {
        return this.count;
    }

    /**
     * Bytes print as signed ints, so 0xFF appears as -1.
     */
    public String toString() {
        if (this.count == 0) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        int i = 0;
        while (i < this.count) {
            int i2 = i + 1;
            if (i2 == this.count) {
                sb.append((int) this.data[i]);
            } else {
                sb.append((int) this.data[i]);
                sb.append(",");
            }
            i = i2;
        }
        sb.append("]");
        return sb.toString();
    }
}
